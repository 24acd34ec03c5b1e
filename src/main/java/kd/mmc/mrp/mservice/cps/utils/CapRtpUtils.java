/*
 * Builds the two levels of the CPS result report from one calculation log. initParam, fed by a
 * service parameter map, or initQueryParams, fed by report filter values, fills a
 * CPSResultQueryParam, and getQFilter turns it into filters shared by the queries. queryCPSResult
 * reads entry rows of mrp_cps_detail and mrp_cps_shortage, unions them and rolls them up to one
 * row per demand bill row and material, with a status letter. queryCPSResultDetail reads the same
 * entities for one selected bill row, or for every bill row the summary returns, and rolls them up
 * per material and level. Each detail/shortage pair of select builders uses the same aliases in
 * the same order so that the unions line up.
 */
package kd.mmc.mrp.mservice.cps.utils;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.mservice.cps.model.CPSResultQueryParam;

/**
 * Holds only static helpers and keeps no state between calls; every DataSet is built fresh inside
 * the call that returns it.
 */
public class CapRtpUtils {


    /**
     * 获取查询数据集
     * @param queryParam 过滤条件
     * @param selectedRow 选中行信息
     * @param param 查询参数
     * @return 报表数据集
     */
    public static DataSet queryCPSResult(CPSResultQueryParam queryParam, Object selectedRow, ReportQueryParam param) {


        // One filter array serves both entities, so every field path that getQFilter adds must
        // exist in mrp_cps_detail and in mrp_cps_shortage.
        QFilter[] qFilter = CapRtpUtils.getQFilter(queryParam);
        String detailSQL = CapRtpUtils.getDetailSQL();
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CapRtpUtils.class.getName(),
                "mrp_cps_detail", detailSQL, qFilter, null);
        // Entry rows whose exception number contains either substring are dropped. The shortage
        // query below repeats the same pair of filters, so both halves of the union exclude the
        // same rows.
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");

        //取低阶物料最大的预计完工日期作为高阶物料的完工日期
        DataSet detailCopy = detailDataSet.copy();
        // Only lower-level rows (llc other than '0') feed the date, and each bill row gets the
        // latest supply date of its components as e_cpsdate1. Example: components dated day 3 and
        // day 9 under one bill row give day 9.
        DataSet select = detailCopy.where("llc != '0'")
                .select("e_billid,e_billentryid,e_cpsdate e_cpsdate1");
        select = select.groupBy(new String[]{"e_billid", "e_billentryid"}).max("e_cpsdate1").finish();
        // From here the detail side keeps only top-level rows. The join places the component
        // maximum beside each one. A row with no components gets a null e_cpsdate1 and keeps its
        // own date.
        detailDataSet = detailDataSet.where("llc = '0'");
        detailDataSet = detailDataSet.leftJoin(select)
                .on("e_billid", "e_billid")
                .on("e_billentryid", "e_billentryid")
                .select(detailDataSet.getRowMeta().getFieldNames(), new String[]{"e_cpsdate1"})
                .finish();
        detailDataSet = detailDataSet.updateField("e_cpsdate", "case when e_cpsdate1 != null then e_cpsdate1 else e_cpsdate end");
        // The helper column is removed so that the row meta matches the shortage select list again
        // before the union.
        detailDataSet = detailDataSet.removeFields(new String[]{"e_cpsdate1"});

        String shortageSQL = CapRtpUtils.getShortageSQL();
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(CapRtpUtils.class.getName(),
                "mrp_cps_shortage", shortageSQL, qFilter, null);
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");
        // Shortage rows are also limited to level '0', so the union holds only top-level lines.
        shortageDataSet = shortageDataSet.where("llc = '0'");

        DataSet union = detailDataSet.union(shortageDataSet);
        // ishandle becomes a number: true gives 0 and false gives 1. The later max is therefore 1
        // when any unioned row of the group was not handled.
        union = union.updateField("ishandle","case when ishandle then 0 else 1 end");

        //按单据行汇总表头信息
        DataSet headDataSet = union.groupBy(new String[]{"e_lognumber",
                        "e_requireorg", "e_billtype", "e_billtypef7", "e_billid", "e_billentryid",
                        "e_billno","e_billrow"})
                .max("e_lot")
                .max("e_startdate")
                .max("e_origindemanddate")
                .finish();

        // 为了保留原需求单号和单据行的信息，再次增加两个隐藏列
        headDataSet = headDataSet.addFields(new String[]{"e_billid", "e_billentryid"},
                new String[]{"e_billid1", "e_billentryid1"});
        // The key columns are carried as e_billid1 and e_billentryid1 and the originals are
        // removed. The join below can then match on them without two fields named e_billid in its
        // output.
        headDataSet = headDataSet.removeFields(new String[]{"e_billid", "e_billentryid"});

        // Produces one row per bill row and material. Quantities from detail and shortage rows are
        // summed and the other fields take the max, so e_cpsdate is the latest completion date of
        // the group.
        DataSet finish = union.groupBy(new String[]{"e_billid", "e_billentryid", "e_material"})
                .max("e_configuredcode")
                .max("e_tracknumber")
                .max("e_auxpty")
                .sum("e_cpsqty")
                .max("e_requiredate")
                .sum("e_cancpsqty")
                .max("e_cpsdate")
                .max("ishandle")
                .finish();
        // The status is chosen in order: C when nothing can be covered, D when coverage is
        // partial, B when coverage is full but some row is unhandled, otherwise A. Example:
        // e_cpsqty 10 with e_cancpsqty 6 gives D; 10 and 10 with an ishandle max of 1 gives B.
        finish = finish.addField("case when e_cancpsqty = 0 then 'C' else " +
                        "(case when e_cancpsqty < e_cpsqty then 'D' else " +
                        "(case when ishandle = 1 then 'B' else 'A' end) end) end",
                "e_status");

        // 关联物料表获取单位字段
        Set<Long> materialSet = new HashSet<>(16);
        // The ids are read from a copy so that finish itself is still unread for the join. Rows
        // whose material has no match keep a null e_unit through the left join.
        finish.copy().forEach(row -> materialSet.add(row.getLong("e_material")));
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(CapRtpUtils.class.getName(), "bd_material",
                "id,baseunit e_unit", new QFilter[]{new QFilter("id", "in", materialSet)}, null);

        DataSet dataSet = finish.leftJoin(materialDataSet).on("e_material", "id").
                select(finish.getRowMeta().getFieldNames(),
                        materialDataSet.getRowMeta().getFieldNames()).finish();
        //关联单据行的表头信息


        finish = dataSet.leftJoin(headDataSet).on("e_billid", "e_billid1")
                .on("e_billentryid", "e_billentryid1")
                .select(dataSet.getRowMeta().getFieldNames(),
                        headDataSet.getRowMeta().getFieldNames())
                .finish();

        //简单过滤
        if (queryParam.getFILTER_STATUS() != null) {
            // FILTER_STATUS is a comma-separated list of status letters. initQueryParams never
            // passes an empty string here, but initParam passes any non-null value through.
            String status = queryParam.getFILTER_STATUS();
            String[] split = status.split(",");
            StringBuilder s = new StringBuilder();
            s.append("e_status in ");
            s.append('(');
            // Example: the input A,'B' builds e_status in ('A','B'). Quotes inside each value are
            // removed so that a value cannot close its literal early.
            for (int i = 0; i < split.length; i++) {
                // 去掉引号，避免破坏过滤表达式
                s.append('\'').append(split[i].replace("'", ""));
                // The last value gets only a closing quote; every other value gets a closing quote
                // and a comma.
                if (i == split.length - 1) {
                    s.append('\'');
                } else {
                    s.append("',");
                }
            }
            s.append(')');
            // Filtering after the joins means e_status and the header columns are already present,
            // and the summary rows are not aggregated again.
            finish = finish.filter(s.toString());
        }

        return finish;
    }

    /**
     * FILTER_LOG must be set before this is called, because its number selects the calculation
     * log. With a selected summary row the result covers that one bill row; otherwise it covers
     * every bill row the summary returns.
     */
    public static DataSet queryCPSResultDetail(CPSResultQueryParam queryParam, Object selectedRow, ReportQueryParam param) {

        DynamicObject runlog = queryParam.getFILTER_LOG();
        QFilter qf = new QFilter("caculatelog", "=", runlog.getString("number"));
        if (selectedRow != null) {
            // selectedRow is cast to a DynamicObject and must hold the summary's e_billid and
            // e_billentryid fields.
            DynamicObject obj = (DynamicObject) selectedRow;
            qf.and(new QFilter("entryentity.billid", "=", obj.getString("e_billid")));
            qf.and(new QFilter("entryentity.billentryid", "=", obj.getString("e_billentryid")));
        } else {
            // Without a selection the summary query runs again with the same filters, status
            // filter included. Its bill ids and entry ids go into two separate sets, and each set
            // is matched on its own, so an entry id is not paired with its own bill id.
            DataSet summaryDataSet = queryCPSResult(queryParam, selectedRow, param);
            Set<String> ids = new HashSet<>();
            Set<String> entryIds = new HashSet<>();

            for (Row row : summaryDataSet) {
                ids.add(row.getString("e_billid"));
                entryIds.add(row.getString("e_billentryid"));
            }
            qf.and(new QFilter("entryentity.billid", "in", ids));
            qf.and(new QFilter("entryentity.billentryid", "in", entryIds));
            //重置自定义参数
            if (param != null) {
                // Empties the report's custom parameter map after the ids are collected, and only
                // when a param object was given.
                param.getCustomParam().clear();
            }
        }

        String detailSQL = CapRtpUtils.getSecondDetailRpt();

        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CapRtpUtils.class.getName(),
                "mrp_cps_detail", detailSQL, new QFilter[]{qf}, null);
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");
        // Rows whose editreason is PLAN put their whole supply into s_planqty. The other rows
        // split their supply by ishandle, into s_invqty when handled and into s_wayqty when not.
        // Example: supplyqty 5, not PLAN and handled gives plan 0, inv 5 and way 0.
        detailDataSet = detailDataSet.updateField("s_planqty", "case when editreason = 'PLAN' then s_supplyqty else 0 end");
        detailDataSet = detailDataSet.addFields(new String[]{
                        "case when editreason = 'PLAN' then 0 else (case when ishandle then s_supplyqty else 0 end) end",
                        "case when editreason = 'PLAN' then 0 else (case when ishandle then 0 else s_supplyqty end) end"},
                new String[]{"s_invqty", "s_wayqty"});

        String shortageSQL = CapRtpUtils.getSecondShortageSQL();
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(CapRtpUtils.class.getName(),
                "mrp_cps_shortage", shortageSQL, new QFilter[]{qf}, null);
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");
        // On shortage rows s_shortageqty is 0 minus adjustqty, and s_planqty starts as the entry's
        // supplyqty. Example: requireqty 10, adjustqty 4 and supplyqty 0 give 10-4=6; with
        // supplyqty 2 the result is 10-4-2=4.
        shortageDataSet = shortageDataSet.updateField("s_planqty", "case when NullToZero(s_planqty) = 0 then s_requireqty - abs(s_shortageqty) else s_requireqty - abs(s_shortageqty) - s_planqty end");
        // These expressions use the s_planqty just computed. Example: with s_supplyqty 6 and plan
        // 4, a handled row gets inv 2 and way 0.
        shortageDataSet = shortageDataSet.addFields(new String[]{
                        "case when ishandle then s_supplyqty - s_planqty else 0 end",
                        "case when ishandle then 0 else s_supplyqty - s_planqty end"},
                new String[]{"s_invqty", "s_wayqty"});

        // Both select lists use the same aliases in the same order, and the extra fields are added
        // in the same order too; the union relies on this.
        DataSet union = detailDataSet.union(shortageDataSet);

        // 将字段s_iskeypart,s_existkeypart,s_isreplace,s_ismainreplace转换为数值以便于后续聚合（当复数的物料数量进行聚合过后,该字段也是1）
        union = union.updateFields(new String[]{"s_iskeypart", "s_existkeypart", "s_isreplace", "s_ismainreplace"},
                new String[]{"case when s_iskeypart then 1 else 0 end",
                        "case when s_existkeypart then 1 else 0 end",
                        "case when s_isreplace then 1 else 0 end",
                        "case when s_ismainreplace then 1 else 0 end"});

        // Level (llc) and material attribute are part of the key, so a component appears once per
        // bill row and level. The flags converted above become 1 if any grouped row had them set.
        DataSet finish = union.groupBy(new String[]{"s_billno", "s_billtypef7", "s_billid", "s_billentryid", "s_billrow",
                        "s_material", "s_materialattr", "llc", "s_lot"})
                .max("s_configuredcode")
                .max("s_tracknumber")
                .max("s_auxpty")
                .sum("s_requireqty")
                .max("s_requiredate")
                .sum("s_supplyqty")
                .sum("s_invqty")
                .sum("s_wayqty")
                .sum("s_planqty")
                .max("s_supplydate")
                .sum("s_shortageqty")
                .max("s_origindemanddate")
                .max("s_iskeypart")
                .max("s_existkeypart")
                .max("s_replaceplan")
                .max("s_replacepriority")
                .max("s_isreplace")
                .max("s_ismainreplace")
                .finish();
        // The reducer emits rows with exactly this meta, so each array must be filled in field
        // order.
        RowMeta rowMeta = finish.getRowMeta();
        // The reducer receives the rows of one bill row at a time. The date it finds there is
        // written into every qualifying top-level row of that bill row.
        finish = finish.groupBy(new String[]{"s_billid", "s_billentryid"}).reduceGroup(new ReduceGroupFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                ArrayList<Object[]> arrays = new ArrayList<>(8);
                // Holds the latest component supply date seen so far in the bill row.
                Date date = null;
                Date topDate = null;
                while (iterator.hasNext()) {
                    // Each row becomes one Object[], copied by field name, so the array order
                    // follows rowMeta.
                    Object[] arr = new Object[rowMeta.getFieldCount()];
                    Row row = iterator.next();
                    for (int i = 0; i < rowMeta.getFields().length; i++) {
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }


                    // Only rows with llc other than '0' can raise date, and rows with a null
                    // supply date are skipped.
                    if (!"0".equals(row.getString("llc"))) {
                        if (row.getDate("s_supplydate") != null) {
                            if (date == null || date.before(row.getDate("s_supplydate"))) {
                                date = row.getDate("s_supplydate");
                            }
                        }
                    }
                    // The first supply date read, whatever its level, is kept apart as the
                    // fallback for a bill row whose components have no date. Example: a top-level
                    // row dated day 5 read first, then a component dated day 3, gives day 3.
                    if(topDate == null){
                        topDate = row.getDate("s_supplydate");
                    }
                    arrays.add(arr);
                }


                // Top-level rows whose requireqty plus shortageqty is above zero take date (or,
                // without a component date, the fallback) as their supply date; the others keep
                // their own. Example: 10 and 2 give 12, so the date is replaced; 10 and -10 give
                // 0, so it is kept.
                for (Object[] arr : arrays) {
                    if ("0".equals(arr[rowMeta.getFieldIndex("llc")]) &&
                            (new BigDecimal(arr[rowMeta.getFieldIndex("s_requireqty")].toString()).add(
                            new BigDecimal(arr[rowMeta.getFieldIndex("s_shortageqty")].toString()))).compareTo(BigDecimal.ZERO) > 0) {
                        arr[rowMeta.getFieldIndex("s_supplydate")] = date != null ? date : topDate;

                    }
                }

                return arrays.iterator();
            }
        });

        // 关联物料表获取单位字段
        Set<Long> materialSet = new HashSet<>(16);
        // Material ids are again read from a copy so that finish can still be joined afterwards.
        finish.copy().forEach(row -> materialSet.add(row.getLong("s_material")));
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(CapRtpUtils.class.getName(), "bd_material",
                "id,baseunit s_unit", new QFilter[]{new QFilter("id", "in", materialSet)}, null);

        DataSet dataSet = finish.leftJoin(materialDataSet).on("s_material", "id").
                select(finish.getRowMeta().getFieldNames(),
                        materialDataSet.getRowMeta().getFieldNames()).finish();
        // Without a selection the rows are ordered by bill id and entry id, with ascending llc
        // inside each bill row. With a selection only the llc order is needed.
        if (selectedRow == null) {
            return dataSet.orderBy(new String[]{"s_billid", "s_billentryid", "llc asc"});
        }
        return dataSet.orderBy(new String[]{"llc asc"});


    }

    /**
     * 获取CPS情况SQL语句
     * @return SQL语句
     */
    private static String getDetailSQL() {
        // Detail rows report the supplying material (supmaterial), with demandqty as the required
        // quantity and supplyqty as the coverable quantity. createtime becomes the start date. The
        // alias order must match getShortageSQL.
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.supmaterial e_material,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.demandqty e_cpsqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.supplyqty e_cancpsqty,entryentity.ishandle ishandle,");
        sql.append("createtime e_startdate,entryentity.llc llc,entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,entryentity.supplydate e_cpsdate,");
        sql.append("entryentity.lot e_lot");
        return sql.toString();
    }

    /**
     * 获取CPS情况缺料取SQL语句
     * @return SQL语句
     */
    static String getShortageSQL() {
        // Shortage rows report the demand material and srcdemandqty. The coverable quantity is
        // srcdemandqty minus adjustqty, so 10 and 4 give 6. e_startdate is null here, so the
        // header start date can only come from detail rows.
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.material e_material,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.srcdemandqty e_cpsqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty e_cancpsqty,entryentity.ishandle ishandle,");
        sql.append("null e_startdate,entryentity.llc llc,entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,entryentity.supplydate e_cpsdate,");
        sql.append("entryentity.lot e_lot");
        return sql.toString();
    }
    /**
     * 获取CPS情况明细SQL语句
     * @return SQL语句
     */
    private static String getSecondDetailRpt() {
        // s_shortageqty is supplyqty minus demandqty, so 10 and 7 give -3. s_planqty starts as
        // supplyqty and is rewritten in queryCPSResultDetail.
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.billno s_billno,entryentity.billentryseq s_billrow,");
        sql.append("entryentity.billid s_billid,entryentity.billentryid s_billentryid,entryentity.demandbillf7 s_billtypef7,");
        sql.append("entryentity.supmaterial s_material,entryentity.configuredcode s_configuredcode,");
        sql.append("entryentity.tracknumber s_tracknumber,entryentity.demandauxpty s_auxpty,");
        sql.append("entryentity.demandqty s_requireqty,entryentity.demanddate s_requiredate,");
        sql.append("entryentity.supplyqty s_supplyqty,entryentity.supplydate s_supplydate,");
        sql.append("entryentity.ishandle ishandle,entryentity.supmaterialattr s_materialattr,");
        sql.append("entryentity.supplyqty - entryentity.demandqty s_shortageqty,entryentity.supplyqty s_planqty,");
        sql.append("entryentity.editreason editreason,entryentity.llc llc,");
        sql.append("entryentity.origindemanddate s_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart s_iskeypart,entryentity.existkeypart s_existkeypart,");
        sql.append("entryentity.replaceplan s_replaceplan,entryentity.isreplace s_isreplace,");
        sql.append("entryentity.replacepriority s_replacepriority,entryentity.ismainreplace s_ismainreplace,");
        sql.append("entryentity.lot s_lot");
        return sql.toString();
    }

    /**
     * 获取CPS情况缺料取SQL语句
     * @return SQL语句
     */
    private static String getSecondShortageSQL() {
        // Here s_shortageqty is 0 minus adjustqty, which is negative for a positive adjustment;
        // queryCPSResultDetail therefore takes its abs. The aliases follow getSecondDetailRpt in
        // the same order.
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.billno s_billno,entryentity.billentryseq s_billrow,");
        sql.append("entryentity.billid s_billid,entryentity.billentryid s_billentryid,entryentity.demandbillf7 s_billtypef7,");
        sql.append("entryentity.material s_material,entryentity.configuredcode s_configuredcode,");
        sql.append("entryentity.tracknumber s_tracknumber,entryentity.demandauxpty s_auxpty,");
        sql.append("entryentity.srcdemandqty s_requireqty,entryentity.demanddate s_requiredate,");
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty s_supplyqty,entryentity.supplydate s_supplydate,");
        sql.append("entryentity.ishandle ishandle,entryentity.materialattr s_materialattr,");
        sql.append("0-entryentity.adjustqty s_shortageqty,entryentity.supplyqty s_planqty,");
        sql.append("entryentity.editreason editreason,entryentity.llc llc,");
        sql.append("entryentity.origindemanddate s_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart s_iskeypart,entryentity.existkeypart s_existkeypart,");
        sql.append("entryentity.replaceplan s_replaceplan,entryentity.isreplace s_isreplace,");
        sql.append("entryentity.replacepriority s_replacepriority,entryentity.ismainreplace s_ismainreplace,");
        sql.append("entryentity.lot s_lot");
        return sql.toString();
    }


    /**
     * 获取查询过滤条件
     * @param filter 参数过滤实体
     */
    private static QFilter[] getQFilter(CPSResultQueryParam filter) {
        // The log number filter is always added. The optional filters are added only when set, and
        // an empty bill type or bill number counts as unset.
        List<QFilter> qfList = new ArrayList<>();
        // FILTER_LOG must not be null here, because its number is read directly.
        DynamicObject runlog = filter.getFILTER_LOG();
        qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
        // Requires a non-zero entry id, so only rows with an existing entry are returned.
        qfList.add(new QFilter("entryentity.id", "!=", 0L));
        if (filter.getFILTER_REQUIREORG() != null) {
            qfList.add(new QFilter("entryentity.requireorg", "=", filter.getFILTER_REQUIREORG().getPkValue()));
        }
        if (filter.getFILTER_BILLTYPE() != null && !"".equals(filter.getFILTER_BILLTYPE())) {
            qfList.add(new QFilter("entryentity.demandbilltype", "=", filter.getFILTER_BILLTYPE()));
        }

        if (filter.getFILTER_BILLNO() != null && !"".equals(filter.getFILTER_BILLNO())) {
            qfList.add(new QFilter("entryentity.billno", "=", filter.getFILTER_BILLNO()));
        }
        if (filter.getFILTER_ROWNO() != null) {
            qfList.add(new QFilter("entryentity.billentryseq", "=", filter.getFILTER_ROWNO()));
        }

        if (filter.getFILTER_MATERIAL() != null) {
            // The filter uses entryentity.material. On detail rows the reported material is
            // supmaterial, so those rows are still matched by their demand material.
            qfList.add(new QFilter("entryentity.material", "=", filter.getFILTER_MATERIAL().getPkValue()));
        }
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * 初始化参数
     * @param filter 参数实体
     * @param queryParam 查询参数实体
     */
    public static void initQueryParams(FilterInfo filter, CPSResultQueryParam queryParam) {
        // FILTER_LOG is copied even when it is unset. The other filters are set only when present,
        // so queryParam keeps any earlier value for the absent ones.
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
        if (filter.getValue("filter_status") != null && !"".equals(filter.getString("filter_status"))) {
            queryParam.setFILTER_STATUS(filter.getString("filter_status"));
        }
    }

    /**
     * 根据入参解析参数
     *
     * @param planId      计划运行号
     * @param errorMsg    错误信息
     * @param params      参数
     * @param queryParam  查询参数实体
     * @return 错误信息实体
     *
     */
    public static StringBuilder initParam(Long planId, StringBuilder errorMsg, Map<String, Object> params,
                                          CPSResultQueryParam queryParam) {
        // Each failed check appends its message and processing continues, so errorMsg can collect
        // several messages. A null planId still goes on to the log lookup.
        if (planId == null) {
            String s = ResManager.loadKDString("计划运算号为空。", "CPSRptServiceImpl_0", "mmc-mrp-mservice",
                    new Object[0]);
            errorMsg.append(s);
        }
        // When no log matches, the lookup returns null, which the next check reports; the result
        // is stored in FILTER_LOG either way.
        DynamicObject logInfo = BusinessDataServiceHelper.loadSingleFromCache("mrp_caculate_log",
                new QFilter[]{new QFilter("id", "=", planId)});
        if (logInfo == null) {
            String s = ResManager.loadKDString("计划运算号参数错误。", "CPSRptServiceImpl_1", "mmc-mrp-mservice",
                    new Object[0]);
            errorMsg.append(s);
        }
        queryParam.setFILTER_LOG(logInfo);
        if (params != null) {
            //设置需求组织
            Object filter_requireorg = params.get("filter_requireorg");
            if (filter_requireorg != null) {
                // Org and material ids must arrive as Long and row numbers as Integer. Any other
                // type only adds a message and leaves the filter unset; for example, 3L for
                // filter_rowno is rejected.
                if (!(filter_requireorg instanceof Long)) {
                    String s = ResManager.loadKDString("需求组织参数错误。", "CPSRptServiceImpl_2", "mmc-mrp-mservice",
                            new Object[0]);
                    errorMsg.append(s);
                } else {
                    Long requireOrgId = (Long) filter_requireorg;
                    DynamicObject requireOrgInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                            new QFilter[]{new QFilter("id", "=", requireOrgId)});
                    if (requireOrgInfo == null) {
                        String s = ResManager.loadKDString("需求组织参数错误。", "CPSRptServiceImpl_2", "mmc-mrp-mservice",
                                new Object[0]);
                        errorMsg.append(s);
                    }
                    // A Long id with no matching org still sets FILTER_REQUIREORG, but to null,
                    // and getQFilter then skips that filter.
                    queryParam.setFILTER_REQUIREORG(requireOrgInfo);
                }
            }

            Object filter_billtype = params.get("filter_billtype");
            if (filter_billtype != null) {
                // Bill type, bill number and status take the toString of any non-null value,
                // without the empty-string check that initQueryParams applies.
                queryParam.setFILTER_BILLTYPE(filter_billtype.toString());
            }

            Object filter_billno = params.get("filter_billno");
            if (filter_billno != null) {
                queryParam.setFILTER_BILLNO(filter_billno.toString());
            }

            Object filter_rowno = params.get("filter_rowno");
            if (filter_rowno != null) {
                if (filter_rowno instanceof Integer) {
                    queryParam.setFILTER_ROWNO((Integer) filter_rowno);
                } else {
                    String s = ResManager.loadKDString("需求单据行号参数错误。", "CPSRptServiceImpl_3", "mmc-mrp-mservice",
                            new Object[0]);
                    errorMsg.append(s);
                }
            }

            Object filter_material = params.get("filter_material");
            if (filter_material != null) {
                if (!(filter_material instanceof Long)) {
                    String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice",
                            new Object[0]);
                    errorMsg.append(s);
                } else {
                    Long materialId = (Long) filter_material;
                    DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                            new QFilter[]{new QFilter("id", "=", materialId)});
                    if (material == null) {
                        String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice",
                                new Object[0]);
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_MATERIAL(material);
                }
            }
            Object filter_status = params.get("filter_status");
            if (filter_status != null) {
                queryParam.setFILTER_STATUS(filter_status.toString());
            }
        }
        // Returns the same builder that was passed in, now holding any messages.
        return errorMsg;
    }


}
