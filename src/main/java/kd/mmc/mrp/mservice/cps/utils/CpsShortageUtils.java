/*
 * Builds the capacity-shortage report DataSet from two calculation-result entities, mrp_cps_detail
 * and mrp_cps_shortage. Both are read with one shared filter and the same column aliases, then
 * cleaned, split into plan, inventory and in-transit quantities, unioned, and enriched with the
 * material base unit. The rows are then grouped either per material (summary) or per material and
 * level (layered), and joined to per-entry top-level data. Optional report head filters are
 * applied last. initParam and initQueryParams fill the CPSShortageQueryParam that
 * queryCPSShortageResult reads, so one of them must run first.
 */
package kd.mmc.mrp.mservice.cps.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.mservice.cps.model.CPSShortageQueryParam;

public class CpsShortageUtils {
    /**
     * Runs the whole pipeline; queryParam must already hold FILTER_LOG. The obj argument is not
     * read here, and a null param returns the result before any head filters or sorting are
     * applied.
     */
    public static DataSet queryCPSShortageResult(CPSShortageQueryParam queryParam, Object obj, ReportQueryParam param) {
        DataSet detailSummary;
        QFilter[] qFilter = getQFilter(queryParam);
        String detailSQL = getDetailSQL();
        // The filter array from getQFilter is reused for both entity queries, so every property it
        // names must exist in both mrp_cps_detail and mrp_cps_shortage.
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CpsShortageUtils.class.getName(), "mrp_cps_detail", detailSQL, qFilter, null);
        // Drops rows whose exception-number text contains either substring; because this is a like
        // match, any longer number that contains these digits is dropped too.
        DataSet detailDataSet2 = detailDataSet.where("exceptionnumber not like '%101%'");
        DataSet detailDataSet3 = detailDataSet2.where("exceptionnumber not like '%87%'");
        // In detail rows, the plan quantity is the supply quantity only when editreason is PLAN
        // and is 0 otherwise. For example, a PLAN row with supply 40 gets e_planqty 40, and any
        // other row gets 0.
        DataSet detailDataSet4 = detailDataSet3.updateField("e_planqty", "case when editreason = 'PLAN' then e_supplyqty else 0 end");
        // Non-PLAN supply goes to e_invqty when ishandle is true and to e_wayqty otherwise. PLAN
        // rows put 0 in both, so each supply quantity lands in exactly one of the plan, inventory
        // or in-transit columns.
        DataSet detailDataSet5 = detailDataSet4.addFields(new String[]{"case when editreason = 'PLAN' then 0 else (case when ishandle then e_supplyqty else 0 end) end", "case when editreason = 'PLAN' then 0 else (case when ishandle then 0 else e_supplyqty end) end"}, new String[]{"e_invqty", "e_wayqty"});
        String shortageSQL = getShortageSQL();
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(CpsShortageUtils.class.getName(), "mrp_cps_shortage", shortageSQL, qFilter, null);
        DataSet shortageDataSet2 = shortageDataSet.where("exceptionnumber not like '%101%'");
        DataSet shortageDataSet3 = shortageDataSet2.where("exceptionnumber not like '%87%'");
        // Here plan quantity is recomputed from the shortage columns built in getShortageSQL. With
        // srcdemandqty 100, adjustqty 30 and supplyqty 20: e_requireqty is 100, e_shortageqty is
        // -30, and since 20 is not 0, e_planqty = 100 - 30 - 20 = 50. If supplyqty were 0 (or
        // null), the result would be 100 - 30 = 70.
        DataSet shortageDataSet4 = shortageDataSet3.updateField("e_planqty", "case when NullToZero(e_planqty) = 0 then e_requireqty - abs(e_shortageqty) else e_requireqty - abs(e_shortageqty) - e_planqty end");
        // The remaining supply beyond the plan quantity goes to inventory or in-transit by
        // ishandle. Continuing the example, e_supplyqty 70 minus e_planqty 50 gives 20, placed in
        // e_invqty when ishandle is true and in e_wayqty otherwise.
        DataSet shortageDataSet5 = shortageDataSet4.addFields(new String[]{"case when ishandle then e_supplyqty - e_planqty else 0 end", "case when ishandle then 0 else e_supplyqty - e_planqty end"}, new String[]{"e_invqty", "e_wayqty"});
        // Level "0" rows are the top of each bill entry. Their ids are renamed with a 1 suffix so
        // the later join on e_billid/e_billentryid has no column-name clash.
        DataSet detailTopDataSet = detailDataSet5.where("e_level = '0'").select("e_billid e_billid1,e_billentryid e_billentryid1,e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty,e_lot");
        DataSet shortageTopDataSet = shortageDataSet5.where("e_level = '0'").select("e_billid e_billid1,e_billentryid e_billentryid1,e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty,e_lot");
        DataSet topUnionDataSet = detailTopDataSet.union(shortageTopDataSet);
        // The required quantities of top rows from both sources are summed into e_cpsqty per bill
        // and entry, and the lot and the descriptive top fields are picked with max.
        DataSet topDataSet = topUnionDataSet.groupBy(new String[]{"e_billid1", "e_billentryid1"}).max("e_lot").max("e_topmaterial").sum("e_requireqty", "e_cpsqty").max("e_configuredcode", "e_topconfiguredcode").max("e_tracknumber", "e_toptracknumber").max("e_auxpty", "e_topauxpty").finish();
        // The union relies on both SQL strings and the added fields yielding the same columns in
        // the same order. A column added or reordered in only one of getDetailSQL and
        // getShortageSQL breaks this step.
        DataSet union = detailDataSet5.union(shortageDataSet5);
        // The row metadata is captured before grouping so the reducer can emit rows with the same
        // schema as its input.
        RowMeta rowMeta = union.getRowMeta();
        // Top-level rows of each bill entry take the latest supply date of their lower-level rows
        DataSet union2 = union.groupBy(new String[]{"e_billid", "e_billentryid"}).reduceGroup(new ReduceGroupFunction() {
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            // Copies every row into an array while keeping the latest non-null supply date seen on
            // rows with a level other than "0". A second pass then writes that date onto the
            // group's level "0" rows. With lower rows dated the 3rd and the 9th, the top row gets
            // the 9th; with no dated lower rows it gets null.
            public Iterator<Object[]> reduce(Iterator<Row> it) {
                ArrayList<Object[]> arrays = new ArrayList<>(8);
                Date date = null;
                while (it.hasNext()) {
                    Object[] arr = new Object[rowMeta.getFieldCount()];
                    Row row = it.next();
                    for (int i = 0; i < rowMeta.getFields().length; i++) {
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }
                    if (!"0".equals(row.getString("e_level")) && row.getDate("e_supplydate") != null && (date == null || date.before(row.getDate("e_supplydate")))) {
                        date = row.getDate("e_supplydate");
                    }
                    arrays.add(arr);
                }
                for (Object[] arr : arrays) {
                    if ("0".equals(arr[rowMeta.getFieldIndex("e_level")])) {
                        arr[rowMeta.getFieldIndex("e_supplydate")] = date;
                    }
                }
                return arrays.iterator();
            }
        });
        // A copy is iterated so that union2 itself is still available for the join below. The ids
        // collected here limit the material lookup to materials present in the report.
        Set<Long> materialSet = new HashSet<>(16);
        union2.copy().forEach(row -> {
            materialSet.add(row.getLong("e_material"));
        });
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(CpsShortageUtils.class.getName(), "bd_material", "id,baseunit e_unit", new QFilter[]{new QFilter("id", "in", materialSet)}, null);
        // A left join keeps rows whose material has no bd_material match; those rows get a null
        // e_unit.
        DataSet dataSet = union2.leftJoin(materialDataSet).on("e_material", "id").select(union2.getRowMeta().getFieldNames(), materialDataSet.getRowMeta().getFieldNames()).finish();
        String groyptype = queryParam.getGROYPTYPE();
        // Boolean flags become 1/0 so that max() in the grouping methods gives 1 if any merged row
        // was flagged. The show-type filter below tests e_iskeypart = 1 against these numbers.
        DataSet dataSet2 = dataSet.updateFields(new String[]{"e_iskeypart", "e_existkeypart", "e_isreplace", "e_ismainreplace"}, new String[]{"case when e_iskeypart then 1 else 0 end", "case when e_existkeypart then 1 else 0 end", "case when e_isreplace then 1 else 0 end", "case when e_ismainreplace then 1 else 0 end"});
        // Only groyptype "A" groups per material; any other value, including null, gives the
        // layered grouping with e_level kept.
        if ("A".equals(groyptype)) {
            detailSummary = group4Summary(dataSet2);
        } else {
            detailSummary = group4Layered(dataSet2);
        }
        // Each grouped row gets its entry's top material, top codes and e_cpsqty through the
        // renamed id columns from topDataSet.
        DataSet finish = detailSummary.leftJoin(topDataSet).on("e_billid", "e_billid1").on("e_billentryid", "e_billentryid1").select(detailSummary.getRowMeta().getFieldNames(), topDataSet.getRowMeta().getFieldNames()).finish();
        // Show type A keeps only rows with a negative shortage quantity, and B also requires the
        // key-part flag. Any other value keeps all rows.
        if ("A".equals(queryParam.getFILTER_SHOWTYPE())) {
            finish = finish.filter("e_shortageqty<0");
        } else if ("B".equals(queryParam.getFILTER_SHOWTYPE())) {
            finish = finish.filter("e_shortageqty<0 and e_iskeypart = 1");
        }
        if (!"A".equals(groyptype)) {
            finish = finish.orderBy(new String[]{"e_billid", "e_billentryid", "e_level"});
        } else {
            finish = finish.orderBy(new String[]{"e_billid", "e_billentryid"});
        }
        // These id comparisons run after grouping and ordering, on the pk of the material objects
        // stored in queryParam.
        if (queryParam.getFILTER_MATERIAL() != null) {
            finish = finish.where("e_topmaterial = " + queryParam.getFILTER_MATERIAL().getPkValue());
        }
        if (queryParam.getFILTER_CHILDMATERIAL() != null) {
            finish = finish.where("e_material = " + queryParam.getFILTER_CHILDMATERIAL().getPkValue());
        }
        if (param == null) {
            return finish;
        }
        return headFilter(finish, param);
    }

    /**
     * Merges all levels of a bill entry's material into one row: quantities are summed and the
     * other fields take their maximum.
     */
    private static DataSet group4Summary(DataSet dataSet) {
        return dataSet.groupBy(new String[]{"e_lognumber", "e_requireorg", "e_billtype", "e_billtypef7", "e_billno", "e_billrow", "e_billid", "e_billentryid", "e_material", "e_materialattr"}).max("e_unit").max("e_configuredcode").max("e_tracknumber").max("e_auxpty").sum("e_requireqty").max("e_requiredate").sum("e_supplyqty").sum("e_invqty").sum("e_wayqty").sum("e_planqty").max("e_supplydate").sum("e_shortageqty").max("e_origindemanddate").max("e_iskeypart").max("e_existkeypart").max("e_replaceplan").max("e_replacepriority").max("e_isreplace").max("e_ismainreplace").finish();
    }

    /**
     * Same aggregation as group4Summary, with e_level in the key, so the same material at
     * different levels stays on separate rows.
     */
    private static DataSet group4Layered(DataSet dataSet) {
        return dataSet.groupBy(new String[]{"e_lognumber", "e_requireorg", "e_billtype", "e_billtypef7", "e_billno", "e_billrow", "e_billid", "e_billentryid", "e_material", "e_materialattr", "e_level"}).max("e_unit").max("e_configuredcode").max("e_tracknumber").max("e_auxpty").sum("e_requireqty").max("e_requiredate").sum("e_supplyqty").sum("e_invqty").sum("e_wayqty").sum("e_planqty").max("e_supplydate").sum("e_shortageqty").max("e_origindemanddate").max("e_iskeypart").max("e_existkeypart").max("e_replaceplan").max("e_replacepriority").max("e_isreplace").max("e_ismainreplace").finish();
    }

    /**
     * Turns the report's head filters into one AND-joined filter string. Material filters are
     * first resolved to id lists, and date filters are applied straight away. If any filter yields
     * no condition, the whole result is emptied. A sort field from queryParam is applied at the
     * end.
     */
    public static DataSet headFilter(DataSet set, ReportQueryParam queryParam) {
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        String s = "";
        boolean flag = false;
        ArrayList<Long> eTopmaterialList = new ArrayList<>();
        ArrayList<Long> eMaterialList = new ArrayList<>();
        // Ids are read from a copy so that set can still be filtered afterwards. The two lists
        // become id constraints that keep the material lookups in getMaterialSql within the
        // report's rows.
        DataSet copySet = set.copy();
        Iterator<Row> it = copySet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            Long eTopmaterial = row.getLong("e_topmaterial");
            eTopmaterialList.add(eTopmaterial);
            Long eMaterial = row.getLong("e_material");
            eMaterialList.add(eMaterial);
        }
        QFilter eTopmaterialFilter = new QFilter("id", "in", eTopmaterialList);
        QFilter eMaterialFilter = new QFilter("id", "in", eMaterialList);
        if (!headFilters.isEmpty()) {
            Iterator<QFilter> it2 = headFilters.iterator();
            while (it2.hasNext()) {
                String partSql = "";
                QFilter qFilter = it2.next();
                String field = qFilter.getProperty();
                // The attribute filter's own text is used unchanged as the condition.
                if ("e_materialattr".equals(field)) {
                    partSql = qFilter.toString();
                } else if ("e_topmaterial".equals(field)) {
                    partSql = getMaterialSql(qFilter, "bd_material", "e_topmaterial", eTopmaterialFilter);
                } else if ("e_material".equals(field)) {
                    partSql = getMaterialSql(qFilter, "bd_material", "e_material", eMaterialFilter);
                } else {
                    // Date filters change set directly and add nothing to s, so they take effect
                    // even if a later filter empties the result.
                    if ("e_requiredate".equals(field)) {
                        set = timeAndDateFilter(set, qFilter);
                        continue;
                    } else if ("e_supplydate".equals(field)) {
                        set = timeAndDateFilter(set, qFilter);
                        continue;
                    } else if ("e_shortageqty".equals(field)) {
                        // The value is rebuilt as a BigDecimal so the comparison is numeric. Its
                        // text must parse as a number, otherwise new BigDecimal throws
                        // NumberFormatException.
                        String cp = qFilter.getCP();
                        Object value = qFilter.getValue();
                        String property = qFilter.getProperty();
                        String val = value.toString();
                        BigDecimal bigDecimal = new BigDecimal(val);
                        QFilter bigDecimalQFilter = new QFilter(property, cp, bigDecimal);
                        partSql = bigDecimalQFilter.toString();
                    }
                }
                // An empty partSql comes from a field not handled above or from a material filter
                // that matched no ids. The loop stops, and the flag empties the result below.
                if ("".equals(partSql)) {
                    flag = true;
                    break;
                } else if (!"".equals(s)) {
                    s = s + " AND " + partSql;
                } else {
                    s = partSql;
                }
            }
        }
        if (flag) {
            // A head filter without a matching condition yields no rows
            set = set.filter("e_topmaterial = 0 ");
        } else if (!"".equals(s)) {
            set = set.filter(s);
        }
        // The sort text from queryParam is passed as a single orderBy expression.
        if (queryParam.getSortInfo() != null) {
            return set.orderBy(new String[]{queryParam.getSortInfo()});
        }
        return set;
    }

    /**
     * Resolves a material head filter into an id list on the report column filed. Null-check
     * operators return early as "filed <operator>". Other filters are matched against the material
     * number together with materialFilter, so ids 11 and 12 give "e_material in (11,12)". If
     * nothing matches, it returns an empty string.
     */
    public static String getMaterialSql(QFilter qFilter, String entityName, String filed, QFilter materialFilter) {
        StringBuilder partSql = new StringBuilder();
        if (qFilter.getCP().contains("null")) {
            return filed + " " + qFilter.getCP();
        }
        // This changes the caller's QFilter in place: the property and every nested filter's
        // property are set to number, and the nests are re-added to the front joined with and.
        qFilter.__setProperty("number");
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (nests != null) {
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter filter = qFilterNest.getFilter();
                filter.__setProperty("number");
                qFilter.addFirstNest(filter, "and");
            }
        }
        // qFilter.and(materialFilter) limits the lookup to ids that occur in the report rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id", qFilter.and(materialFilter).toArray());
        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        List<String> strings = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            strings.add(next.getString("id"));
        }
        if (!strings.isEmpty()) {
            partSql.append(filed).append(" in (");
            // A single id is appended alone. For several ids each one is followed by a comma, and
            // the last comma is cut off, so ids 11 and 12 give "11,12" rather than "11,12,".
            if (strings.size() == 1) {
                partSql.append(strings.get(0));
            } else {
                for (String string : strings) {
                    partSql.append(string).append(',');
                }
                partSql.setLength(partSql.length() - 1);
            }
            partSql.append(')');
        }
        return partSql.toString();
    }

    /**
     * Changes the column to String for matching and back to Timestamp afterwards, so later steps
     * still see dates. An "=" filter becomes a like match on the value text; any other operator is
     * read as a >= / < range.
     */
    private static DataSet timeAndDateFilter(DataSet set, QFilter qFilter) {
        String cp = qFilter.getCP();
        Object value = qFilter.getValue();
        String property = qFilter.getProperty();
        String val = value.toString();
        set = FilterDUtils.changFiledDataType(set, property, String.class);
        if (cp.equals("=")) {
            QFilter dateFilter = new QFilter(property, "like", "%" + val + "%");
            set = set.filter(dateFilter.toString());
        } else {
            // Parses the filter's text form. For "p >= A AND p < B", the start is the text between
            // ">=" and "AND" and the end is the text after the first "<". A text without these
            // markers throws ArrayIndexOutOfBoundsException.
            String startStr = qFilter.toString().split(">=")[1].split("AND")[0];
            String endStr = qFilter.toString().split("<")[1];
            Date startDate = FilterDUtils.getDate(startStr);
            Date endDate = FilterDUtils.getDate(endStr);
            QFilter dateFilter = new QFilter(property, ">=", startDate).and(new QFilter(property, "<", endDate));
            set = set.filter(dateFilter.toString());
        }
        set = FilterDUtils.changFiledDataType(set, property, Timestamp.class);
        return set;
    }

    /**
     * FILTER_LOG must be set, because its number is read without a null check. The entryentity.id
     * != 0 condition keeps only rows that have an actual entry. Further conditions are added only
     * for the parameters that are present.
     */
    private static QFilter[] getQFilter(CPSShortageQueryParam filter) {
        List<QFilter> qfList = new ArrayList<>();
        DynamicObject runlog = filter.getFILTER_LOG();
        qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
        qfList.add(new QFilter("entryentity.id", "!=", 0L));
        if (filter.getFILTER_REQUIREORG() != null) {
            qfList.add(new QFilter("entryentity.requireorg", "=", filter.getFILTER_REQUIREORG().getPkValue()));
        }
        // A null bill type and an empty-string bill type are both treated as no filter.
        if (filter.getFILTER_BILLTYPE() != null && !"".equals(filter.getFILTER_BILLTYPE())) {
            qfList.add(new QFilter("entryentity.demandbilltype", "=", filter.getFILTER_BILLTYPE()));
        }
        if (filter.getFILTER_BILLNO() != null && !"".equals(filter.getFILTER_BILLNO())) {
            qfList.add(new QFilter("entryentity.billno", "=", filter.getFILTER_BILLNO()));
        }
        if (filter.getFILTER_ROWNO() != null) {
            qfList.add(new QFilter("entryentity.billentryseq", "=", filter.getFILTER_ROWNO()));
        }
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * Column list for the detail entity. The material comes from supmaterial, and e_shortageqty is
     * supply minus demand, so demand 100 and supply 80 give -20. The e_planqty taken here is
     * replaced later in queryCPSShortageResult.
     */
    private static String getDetailSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.supmaterial e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.demandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.supplyqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.ishandle ishandle,entryentity.editreason editreason,");
        sql.append("entryentity.supplyqty - entryentity.demandqty e_shortageqty,entryentity.supplyqty e_planqty,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,");
        sql.append("entryentity.replacepriority e_replacepriority,entryentity.ismainreplace e_ismainreplace,");
        sql.append("entryentity.lot e_lot");
        return sql.toString();
    }

    /**
     * Checks each external parameter and appends a localized message to errorMsg for every
     * problem; it does not stop at the first one. It returns the same builder, so the caller
     * should check its length before querying. A missing log is still stored as null in
     * queryParam.
     */
    public static StringBuilder initParam(Long planId, StringBuilder errorMsg, Map<String, Object> params, CPSShortageQueryParam queryParam) {
        if (planId == null) {
            String s = ResManager.loadKDString("计划运算号为空。", "CPSRptServiceImpl_0", "mmc-mrp-mservice", new Object[0]);
            errorMsg.append(s);
        }
        DynamicObject logInfo = QueryServiceHelper.queryOne("mrp_caculate_log", "id,number", new QFilter[]{new QFilter("id", "=", planId)});
        if (logInfo == null) {
            String s = ResManager.loadKDString("计划运算号参数错误。", "CPSRptServiceImpl_1", "mmc-mrp-mservice", new Object[0]);
            errorMsg.append(s);
        }
        queryParam.setFILTER_LOG(logInfo);
        if (params != null) {
            Object filter_requireorg = params.get("filter_requireorg");
            if (filter_requireorg != null) {
                // Only a Long passes this check; an Integer id is rejected with the message.
                if (!(filter_requireorg instanceof Long)) {
                    String s = ResManager.loadKDString("需求组织参数错误。", "CPSRptServiceImpl_2", "mmc-mrp-mservice", new Object[0]);
                    errorMsg.append(s);
                } else {
                    Long requireOrgId = (Long) filter_requireorg;
                    DynamicObject requireOrgInfo = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter[]{new QFilter("id", "=", requireOrgId)});
                    if (requireOrgInfo == null) {
                        String s = ResManager.loadKDString("需求组织参数错误。", "CPSRptServiceImpl_2", "mmc-mrp-mservice", new Object[0]);
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_REQUIREORG(requireOrgInfo);
                }
            }
            Object filter_billtype = params.get("filter_billtype");
            if (filter_billtype != null) {
                queryParam.setFILTER_BILLTYPE(filter_billtype.toString());
            }
            Object filter_billno = params.get("filter_billno");
            if (filter_billno != null) {
                queryParam.setFILTER_BILLNO(filter_billno.toString());
            }
            Object filter_rowno = params.get("filter_rowno");
            if (filter_rowno != null) {
                // The row number must arrive as an Integer; a Long value is reported as an error.
                if (!(filter_rowno instanceof Integer)) {
                    String s = ResManager.loadKDString("需求单据行号参数错误。", "CPSRptServiceImpl_3", "mmc-mrp-mservice", new Object[0]);
                    errorMsg.append(s);
                } else {
                    queryParam.setFILTER_ROWNO((Integer) filter_rowno);
                }
            }
            Object filter_material = params.get("filter_material");
            if (filter_material != null) {
                if (!(filter_material instanceof Long)) {
                    String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice", new Object[0]);
                    errorMsg.append(s);
                } else {
                    Long materialId = (Long) filter_material;
                    DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,number", new QFilter[]{new QFilter("id", "=", materialId)});
                    if (material == null) {
                        String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice", new Object[0]);
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_MATERIAL(material);
                }
            }
            Object filter_childmaterial = params.get("filter_childmaterial");
            if (filter_childmaterial != null) {
                if (!(filter_childmaterial instanceof Long)) {
                    String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice", new Object[0]);
                    errorMsg.append(s);
                } else {
                    Long materialId = (Long) filter_childmaterial;
                    DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,number", new QFilter[]{new QFilter("id", "=", materialId)});
                    if (material == null) {
                        String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice", new Object[0]);
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_CHILDMATERIAL(material);
                }
            }
            // Group type and show type are stored as text without a check. queryCPSShortageResult
            // treats only "A" specially, so other values take the default branches.
            Object groyptype = params.get("groyptype");
            if (groyptype != null) {
                queryParam.setGROYPTYPE(groyptype.toString());
            }
            Object filter_showtype = params.get("filter_showtype");
            if (filter_showtype != null) {
                queryParam.setFILTER_SHOWTYPE(filter_showtype.toString());
            }
        }
        return errorMsg;
    }

    /**
     * Fills queryParam from the report filter form without collecting any errors. filter_log is
     * always copied, even when empty, and empty-string bill type or bill number values are
     * skipped.
     */
    public static void initQueryParams(FilterInfo filter, CPSShortageQueryParam queryParam) {
        queryParam.setFILTER_LOG(filter.getDynamicObject("filter_log"));
        if (filter.getValue("filter_requireorg") != null) {
            queryParam.setFILTER_REQUIREORG(filter.getDynamicObject("filter_requireorg"));
        }
        if (filter.getValue("filter_billtype") != null && !"".equals(filter.getString("filter_billtype"))) {
            queryParam.setFILTER_BILLTYPE(filter.getString("filter_billtype"));
        }
        if (filter.getValue("filter_billno") != null && !"".equals(filter.getString("filter_billno"))) {
            queryParam.setFILTER_BILLNO(filter.getString("filter_billno"));
        }
        if (filter.getValue("filter_rowno") != null) {
            queryParam.setFILTER_ROWNO(filter.getInt("filter_rowno"));
        }
        if (filter.getValue("filter_material") != null) {
            queryParam.setFILTER_MATERIAL(filter.getDynamicObject("filter_material"));
        }
        if (filter.getValue("filter_childmaterial") != null) {
            queryParam.setFILTER_CHILDMATERIAL(filter.getDynamicObject("filter_childmaterial"));
        }
        if (filter.getValue("summary") != null) {
            queryParam.setSUMMARY(filter.getString("summary"));
        }
        if (filter.getValue("layered") != null) {
            queryParam.setLAYERED(filter.getString("layered"));
        }
        if (filter.getValue("filter_showtype") != null) {
            queryParam.setFILTER_SHOWTYPE(filter.getString("filter_showtype"));
        }
        if (filter.getValue("groyptype") != null) {
            queryParam.setGROYPTYPE(filter.getString("groyptype"));
        }
    }

    /**
     * Column list for the shortage entity, with the same aliases and order as getDetailSQL as the
     * union requires. Supply is srcdemandqty minus adjustqty and shortage is the negative
     * adjustment, so 100 and 30 give e_supplyqty 70 and e_shortageqty -30.
     */
    private static String getShortageSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.material e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.srcdemandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.ishandle ishandle,entryentity.editreason editreason,");
        sql.append("0 - entryentity.adjustqty e_shortageqty,entryentity.supplyqty e_planqty,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,");
        sql.append("entryentity.replacepriority e_replacepriority,entryentity.ismainreplace e_ismainreplace,");
        sql.append("entryentity.lot e_lot");
        return sql.toString();
    }
}
