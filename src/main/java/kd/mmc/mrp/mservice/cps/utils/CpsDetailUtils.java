/*
 * Builds the CPS detail report dataset for one calculation log. A CpsDetailQueryParam is filled
 * either from a service parameter map (initParam, which checks and loads each value) or from a
 * report FilterInfo (initQueryParams, which copies values as given). getQFilter turns that object
 * into query filters, and queryCPSDetailResult runs them against the detail and shortage entities.
 * It unions the two, adds each material's base unit and the level-0 totals per bill entry, then
 * filters by material and sorts. FILTER_LOG must be set before querying, because getQFilter reads
 * its number without a null check.
 */
package kd.mmc.mrp.mservice.cps.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.mservice.cps.model.CpsDetailQueryParam;

public class CpsDetailUtils {

    /**
     * Returns rows of both sources under one set of aliases, each carrying e_unit from bd_material
     * and the level-0 totals of its bill entry (e_topmaterial, e_cpsqty, e_topconfiguredcode and
     * the others), ordered by bill, entry and level.
     */
    public static DataSet queryCPSDetailResult(CpsDetailQueryParam queryParam, Object ds, ReportQueryParam reportParam){

        // 配置明细查询参数
        QFilter[] qFilter = getQFilter(queryParam);

        // CPS 明细
        String detailSQL = getDetailSQL();
        // One filter array serves both entities because both keep their rows under entryentity
        // with the same field names.
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(CpsDetailUtils.class.getName(),
                "mrp_cps_detail", detailSQL, qFilter, null);
        // A substring match, so an exceptionnumber such as "1010" is dropped as well as "101". The
        // shortage rows get the same two exclusions so both halves of the union agree.
        detailDataSet = detailDataSet.where("exceptionnumber not like '%101%'");
        detailDataSet = detailDataSet.where("exceptionnumber not like '%87%'");

        // CPS 缺料
        String shortageSQL = getShortageSQL();
        DataSet shortageDataSet = QueryServiceHelper.queryDataSet(CpsDetailUtils.class.getName(),
                "mrp_cps_shortage", shortageSQL, qFilter, null);
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%101%'");
        shortageDataSet = shortageDataSet.where("exceptionnumber not like '%87%'");

        // 合计明细
        DataSet detailTopDataSet =
                detailDataSet.where("e_level = '0'").select("e_billid e_billid1,e_billentryid e_billentryid1," +
                        "e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty,e_lot e_toplot");

        // 合计缺料
        shortageDataSet = shortageDataSet.updateField("e_supplybilltype",
                String.format("case when e_supplybilltype = '' then " +
                        "(case when e_supplyqty > 0 then '%s' else '' end) " +
                        "else e_supplybilltype end", ResManager.loadKDString("齐套建议计划", "CPSDetailRptQuery_0", "mmc-mrp-report")));
        // The shortage rows have just had an empty e_supplybilltype replaced by the localized
        // label when e_supplyqty is above 0; with 0 or less it stays empty. Level-0 rows carry the
        // top material, and the bill and entry ids are renamed with a trailing 1 so they do not
        // clash with the detail columns in the later join.
        DataSet shortageTopDataSet =
                shortageDataSet.where("e_level = '0'").select("e_billid e_billid1,e_billentryid e_billentryid1," +
                        "e_material e_topmaterial,e_requireqty,e_configuredcode,e_tracknumber,e_auxpty,e_lot e_toplot");

        // 合计 = 合计明细 + 合计缺料
        DataSet topUnionDataSet = detailTopDataSet.union(shortageTopDataSet);

        // 合计结果
        DataSet topDataSet = topUnionDataSet
                .groupBy(new String[]{"e_billid1","e_billentryid1"})
                .max("e_toplot")
                .max("e_topmaterial")
                .sum("e_requireqty","e_cpsqty")
                .max("e_configuredcode", "e_topconfiguredcode")
                .max("e_tracknumber", "e_toptracknumber")
                .max("e_auxpty", "e_topauxpty")
                .finish();

        // 齐套率明细结果
        DataSet union = detailDataSet.union(shortageDataSet);

        // 根据物料id取基本单位
        Set<Long> materialSet = new HashSet<>(16);
        // Iterates a copy so that union can still be used in the join below. The set collapses
        // repeated material ids into one bd_material lookup.
        union.copy().forEach(r ->{
            materialSet.add(r.getLong("e_material"));
        });
        // Only the base unit is needed, aliased e_unit. The id column also ends up in the joined
        // result.
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(CpsDetailUtils.class.getName(), "bd_material",
                "id,baseunit e_unit",
                new QFilter[]{new QFilter("id", "in", materialSet)}, null);
        // A left join, so a row whose material is not found keeps every column and gets a null
        // e_unit.
        DataSet dataSet = union.leftJoin(materialDataSet)
                .on("e_material", "id")
                .select(union.getRowMeta().getFieldNames(), materialDataSet.getRowMeta().getFieldNames())
                .finish();

        // topDataSet groups the level-0 rows of both sources by bill and entry, keeping the
        // largest top lot, and sums e_requireqty into e_cpsqty. For example, detail requireqty 10
        // and shortage requireqty 4 for the same bill and entry give e_cpsqty 14, whatever their
        // lots. Matching here uses bill and entry, so every level of that entry receives the
        // totals once.
        DataSet finish = dataSet.leftJoin(topDataSet)
                .on("e_billid", "e_billid1")
                .on("e_billentryid", "e_billentryid1")
                .select(dataSet.getRowMeta().getFieldNames(), topDataSet.getRowMeta().getFieldNames()).finish();

        // Material filters run after the joins because e_topmaterial exists only once the totals
        // are attached. This keeps every row of a bill entry whose level-0 material matches,
        // children included.
        if (queryParam.getFILTER_MATERIAL() != null) {
            finish = finish.where("e_topmaterial = " + queryParam.getFILTER_MATERIAL().getPkValue());
        }
        // Compares against the row's own material, so only matching component rows remain.
        if (queryParam.getFILTER_CHILDMATERIAL() != null) {
            finish = finish.where("e_material = " + queryParam.getFILTER_CHILDMATERIAL().getPkValue());
        }

        // 按单据、分录、层级排序
        return finish.orderBy(new String[]{"e_billid", "e_billentryid", "e_level"});
    }

    /**
     * Checks the raw parameters and fills queryParam with the objects it loads. Each problem
     * appends a localized message to errorMsg and processing continues, so several problems can be
     * reported at once. The same errorMsg instance is returned.
     */
    public static StringBuilder initParam(Long planId, StringBuilder errorMsg, Map<String, Object> params, CpsDetailQueryParam queryParam) {
        if (planId == null) {
            String s = ResManager.loadKDString("计划运算号为空。", "CPSRptServiceImpl_0", "mmc-mrp-mservice");
            errorMsg.append(s);
        }

        // The calculation log is loaded by its id. getQFilter later filters by the log's number.
        DynamicObject logInfo = BusinessDataServiceHelper.loadSingleFromCache("mrp_caculate_log",new QFilter[]{new QFilter("id", "=", planId)});
        if(logInfo == null){
            String s = ResManager.loadKDString("计划运算号参数错误。", "CPSRptServiceImpl_1", "mmc-mrp-mservice");
            errorMsg.append(s);
        }
        queryParam.setFILTER_LOG(logInfo);

        // With a null map, only the calculation log is set.
        if(params != null){
            Object filter_requireorg = params.get("filter_requireorg");
            if(filter_requireorg != null){
                // Only a Long counts as an organization id. An Integer such as 5 fails this check
                // and is reported as a bad parameter.
                if(!(filter_requireorg instanceof Long)){
                    String s = ResManager.loadKDString("需求组织参数错误。", "CPSRptServiceImpl_2", "mmc-mrp-mservice");
                    errorMsg.append(s);
                }else {
                    Long requireOrgId = (Long) filter_requireorg;
                    DynamicObject requireOrgInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_org",new QFilter[]{new QFilter("id", "=", requireOrgId)});
                    if(requireOrgInfo == null){
                        String s = ResManager.loadKDString("需求组织参数错误。", "CPSRptServiceImpl_2", "mmc-mrp-mservice");
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_REQUIREORG(requireOrgInfo);
                }
            }

            Object filter_billtype = params.get("filter_billtype");
            if(filter_billtype != null){
                // Any non-null value is accepted through toString, with no type check.
                queryParam.setFILTER_BILLTYPE(filter_billtype.toString());
            }

            Object filter_billno = params.get("filter_billno");
            if(filter_billno != null){
                queryParam.setFILTER_BILLNO(filter_billno.toString());
            }

            Object filter_rowno = params.get("filter_rowno");
            if(filter_rowno != null){
                // The row number must be an Integer. A Long such as 3L is reported as an error and
                // is not stored.
                if(filter_rowno instanceof Integer){
                    queryParam.setFILTER_ROWNO((Integer) filter_rowno);
                }else{
                    String s = ResManager.loadKDString("需求单据行号参数错误。", "CPSRptServiceImpl_3", "mmc-mrp-mservice");
                    errorMsg.append(s);
                }
            }

            Object filter_material = params.get("filter_material");
            if(filter_material != null){
                // Same rule as the organization: a Long id that must also exist in bd_material.
                if(!(filter_material instanceof Long)){
                    String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice");
                    errorMsg.append(s);
                }else {
                    Long materialId = (Long) filter_material;
                    DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material",new QFilter[]{new QFilter("id", "=", materialId)});
                    if(material == null){
                        String s = ResManager.loadKDString("物料参数设置错误。", "CPSRptServiceImpl_4", "mmc-mrp-mservice");
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_MATERIAL(material);
                }
            }

            Object filter_childmaterial = params.get("filter_childmaterial");
            if(filter_childmaterial != null){
                // The child material is checked the same way. It is used only by the post-join
                // filter in queryCPSDetailResult, not by getQFilter.
                if(!(filter_childmaterial instanceof Long)){
                    String s = ResManager.loadKDString("子物料参数设置错误。", "CPSRptServiceImpl_5", "mmc-mrp-mservice");
                    errorMsg.append(s);
                }else {
                    Long materialId = (Long) filter_childmaterial;
                    DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material",new QFilter[]{new QFilter("id", "=", materialId)});
                    if(material == null){
                        String s = ResManager.loadKDString("子物料参数设置错误。", "CPSRptServiceImpl_5", "mmc-mrp-mservice");
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_CHILDMATERIAL(material);
                }
            }

            Object filter_supplier = params.get("filter_supplier");
            if(filter_supplier != null){
                // The supplier id must be a Long found in bd_supplier. getQFilter then filters
                // entries by its primary key.
                if(!(filter_supplier instanceof Long)){
                    String s = ResManager.loadKDString("供应商参数设置错误。", "CPSRptServiceImpl_6", "mmc-mrp-mservice");
                    errorMsg.append(s);
                }else {
                    Long supplierId = (Long) filter_supplier;
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",new QFilter[]{new QFilter("id", "=", supplierId)});
                    if(supplier == null){
                        String s = ResManager.loadKDString("供应商参数设置错误。", "CPSRptServiceImpl_6", "mmc-mrp-mservice");
                        errorMsg.append(s);
                    }
                    queryParam.setFILTER_SUPPLIER(supplier);
                }
            }
        }
        return errorMsg;
    }

    /**
     * Select list for mrp_cps_detail. The supply-side columns (supmaterial, supconfigcode and
     * others) are exposed under the same e_ aliases the shortage list uses.
     */
    private static String getDetailSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.supmaterial e_material,");
        sql.append("entryentity.supmaterialattr e_materialattr,entryentity.supconfigcode e_configuredcode,");
        sql.append("entryentity.suptracknumber e_tracknumber,entryentity.supplyauxpty e_auxpty,");
        sql.append("entryentity.demandqty e_requireqty,entryentity.demanddate e_requiredate,");
        sql.append("entryentity.supplyqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.supplybilltype e_supplybilltype,entryentity.supplybillno e_supplybillno,");
        sql.append("entryentity.supplybillentryseq e_supplybillrow,");
        // The shortage is computed per row. For example, demandqty 10 and supplyqty 7 give
        // e_shortageqty -3.
        sql.append("entryentity.supplyqty - entryentity.demandqty e_shortageqty,entryentity.supplydetail e_supplydetail,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.isreseve e_isreseve,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.supplybillf7 e_supplybilltypef7,entryentity.supplybillid e_supplybillid,");
        sql.append("entryentity.supplybillentryid e_supplybillentryid,entryentity.supplier e_supplier,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,");
        sql.append("entryentity.replacepriority e_replacepriority,entryentity.ismainreplace e_ismainreplace,");
        sql.append("entryentity.invtype e_invtype, entryentity.invstatus e_invstatus,");
        sql.append("entryentity.lot e_lot");
        return sql.toString();
    }

    /**
     * Select list for mrp_cps_shortage. It keeps the same aliases in the same order as
     * getDetailSQL, which the union in queryCPSDetailResult relies on. Material, configured code,
     * track number and aux property come from the demand-side fields here.
     */
    private static String getShortageSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("caculatelog e_lognumber,entryentity.requireorg e_requireorg,");
        sql.append("entryentity.demandbilltype e_billtype,");
        sql.append("entryentity.billid e_billid,entryentity.billentryid e_billentryid,");
        sql.append("entryentity.billno e_billno,entryentity.billentryseq e_billrow,");
        sql.append("entryentity.llc e_level,entryentity.material e_material,");
        sql.append("entryentity.materialattr e_materialattr,entryentity.configuredcode e_configuredcode,");
        sql.append("entryentity.tracknumber e_tracknumber,entryentity.demandauxpty e_auxpty,");
        sql.append("entryentity.srcdemandqty e_requireqty,entryentity.demanddate e_requiredate,");
        // Supply is derived from the adjusted quantity. For example, srcdemandqty 10 and adjustqty
        // 4 give e_supplyqty 6 and, on the shortage line below, e_shortageqty -4.
        sql.append("entryentity.srcdemandqty - entryentity.adjustqty e_supplyqty,entryentity.supplydate e_supplydate,");
        sql.append("entryentity.supplybilltype e_supplybilltype,entryentity.supplybillno e_supplybillno,");
        sql.append("entryentity.supplybillentryseq e_supplybillrow,");
        sql.append("0-entryentity.adjustqty e_shortageqty,entryentity.supplydetail e_supplydetail,");
        sql.append("entryentity.origindemanddate e_origindemanddate,entryentity.exceptionnumber exceptionnumber,");
        sql.append("entryentity.iskeypart e_iskeypart,entryentity.existkeypart e_existkeypart,");
        sql.append("entryentity.isreseve e_isreseve,entryentity.demandbillf7 e_billtypef7,");
        sql.append("entryentity.supplybillf7 e_supplybilltypef7,entryentity.supplybillid e_supplybillid,");
        sql.append("entryentity.supplybillentryid e_supplybillentryid,entryentity.supplier e_supplier,");
        sql.append("entryentity.replaceplan e_replaceplan,entryentity.isreplace e_isreplace,");
        sql.append("entryentity.replacepriority e_replacepriority,entryentity.ismainreplace e_ismainreplace,");
        sql.append("entryentity.invtype e_invtype, entryentity.invstatus e_invstatus,");
        sql.append("entryentity.lot e_lot");
        return sql.toString();
    }

    /**
     * Builds the shared filters from the parameter object. A null FILTER_LOG throws here, because
     * its number is read directly.
     */
    private static QFilter[] getQFilter(CpsDetailQueryParam filter){
        List<QFilter> qfList = new ArrayList<>();
        DynamicObject runlog = filter.getFILTER_LOG();
        qfList.add(new QFilter("caculatelog", "=", runlog.getString("number")));
        // Excludes rows whose entry id is 0.
        qfList.add(new QFilter("entryentity.id", "!=", 0L));

        if(filter.getFILTER_REQUIREORG() != null){
            qfList.add(new QFilter("entryentity.requireorg", "=", filter.getFILTER_REQUIREORG().getPkValue()));
        }

        // An empty string counts as no filter for bill type and bill number. Material filters are
        // not added here; they are applied after the joins.
        if(filter.getFILTER_BILLTYPE() != null && !"".equals(filter.getFILTER_BILLTYPE())){
            qfList.add(new QFilter("entryentity.demandbilltype", "=", filter.getFILTER_BILLTYPE()));
        }

        if(filter.getFILTER_BILLNO() != null && !"".equals(filter.getFILTER_BILLNO())){
            qfList.add(new QFilter("entryentity.billno", "=", filter.getFILTER_BILLNO()));
        }

        if(filter.getFILTER_ROWNO() != null){
            qfList.add(new QFilter("entryentity.billentryseq", "=", filter.getFILTER_ROWNO()));
        }

        if(filter.getFILTER_SUPPLIER() != null){
            qfList.add(new QFilter("entryentity.supplier", "=", filter.getFILTER_SUPPLIER().getPkValue()));
        }

        return qfList.toArray(new QFilter[0]);
    }

    /**
     * @Description 初始化参数
     * @param filter
     * @param queryParam
     */
    public static void initQueryParams(FilterInfo filter,CpsDetailQueryParam queryParam){
        // Unlike initParam, values are copied straight from the report filter with no type checks
        // or lookups. The log is always set, even when it is null.
        queryParam.setFILTER_LOG(filter.getDynamicObject("filter_log"));
        if(filter.getValue("filter_requireorg") != null){
            queryParam.setFILTER_REQUIREORG(filter.getDynamicObject("filter_requireorg"));
        }
        // An empty bill type or bill number leaves the parameter unset, which matches the
        // empty-string check in getQFilter.
        if(filter.getValue("filter_billtype") != null
                && !"".equals(filter.getString("filter_billtype"))){
            queryParam.setFILTER_BILLTYPE(filter.getString("filter_billtype"));
        }
        if(filter.getValue("filter_billno") != null
                && !"".equals(filter.getString("filter_billno"))){
            queryParam.setFILTER_BILLNO(filter.getString("filter_billno"));
        }
        if(filter.getValue("filter_rowno") != null){
            queryParam.setFILTER_ROWNO(filter.getInt("filter_rowno"));
        }
        if(filter.getValue("filter_material") != null){
            queryParam.setFILTER_MATERIAL(filter.getDynamicObject("filter_material"));
        }
        if(filter.getValue("filter_childmaterial") != null){
            queryParam.setFILTER_CHILDMATERIAL(filter.getDynamicObject("filter_childmaterial"));
        }
        if(filter.getValue("filter_supplier") != null){
            queryParam.setFILTER_SUPPLIER(filter.getDynamicObject("filter_supplier"));
        }
    }
}
