/*
 * Builds MRP adjustment suggestion records of entity mrp_adjustsuggest from each material's cached
 * supply details, then fills in supplier and purchaser for suggestions that point at purchase
 * orders. innerExecuteImpl drives the run: it takes the allowed adjustment codes per bill type and
 * the plan tags (as getResultType builds them), the material ids and their base units (as
 * genMaterialBaseUnit builds them), and calls genEdcAdjustData once per material. That call
 * filters the details and adds new objects to a shared set, which is handed to the save consumer
 * in batches. It also fills a shared map from purchase order id to suggestion ids.
 * innerExecuteImpl then reads those orders in batches and runs batched SQL updates, logging
 * timings as it goes.
 */
package kd.mmc.mrp.framework.mq.event.edc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPEdcAdjustCalcUtil {

    private static final String SUPPLYBILLF7 = "supplybillf7";

    /**
     * Detail key that holds the id of the supply bill; for purchase orders it is also the key of
     * the order-to-suggestion map.
     */
    private static final String SUPPLYBILLID = "supplybillid";

    private static final String MATERIALATTR = "materialattr";

    /**
     * Entity number of the purchase order. It is compared with the detail's bill type and is also
     * the entity queried when supplier and purchaser are filled in.
     */
    private static final String PM_PURORDERBILL = "pm_purorderbill";

    /**
     * batch save size
     */
    private static final int batchSize = 5000;

    /**
     * IN 条件批量大小
     */
    private static final int IN_THRESHOLD = 500;

    /**
     * 调整建议计算具体逻辑
     *
     * @param ctx            运算缓存
     * @param seq            entry seq
     * @param getTimeUse     记录运行耗时
     * @param logRec         日志层
     * @param getResultType  获取具体的资源类型实体
     * @param getMaterialIds 获取具体的物料 id 集合
     * @param genUnit        计算单位缓存
     * @param saveData       save data
     */
    public static void innerExecuteImpl(IMRPEnvProvider ctx,
                                        int seq,
                                        Supplier<Long> getTimeUse,
                                        Supplier<IMRPExecuteLogRecorder> logRec,
                                        Function<IMRPEnvProvider, Map<String, Set<String>>> getResultType,
                                        Supplier<Set<String>> getMaterialIds,
                                        Function<Set<String>, Map<Long, Long>> genUnit,
                                        Consumer<Set<DynamicObject>> saveData) {

        // The recorder is fetched once and reused for the progress update after every material and
        // for the final summary.
        IMRPExecuteLogRecorder logRecorder = logRec.get();
        // Keys are bill entity numbers mapped to allowed adjustment codes, plus the reserved key
        // "plantags". genEdcAdjustData reads that key without a null check, so the function must
        // supply it.
        Map<String, Set<String>> resultMap = getResultType.apply(ctx);
        // 获取运算物料批次
        Set<String> materialIds = getMaterialIds.get();

        long t1 = System.currentTimeMillis();
        // 获取物料的基本单位
        Map<Long, Long> materialBaseUnit = genUnit.apply(materialIds);
        // baseTime covers only the base unit lookup. It is repeated in every progress message and
        // in the final summary.
        Long baseTime = System.currentTimeMillis() - t1;

        // Filled by genEdcAdjustData. It maps each purchase order id to the ids of the suggestions
        // generated from it, and is read after the loop to back-fill supplier and purchaser.
        Map<Long, Set<Long>> purchase2EdcIds = new HashMap<>(16);
        // Shared buffer of unsaved suggestions. genEdcAdjustData hands it to saveData each time it
        // reaches batchSize, and the remainder is saved after the loop.
        Set<DynamicObject> edcSet = new HashSet<>(16);

        int evtCount = 0;
        // 事件个数
        int materialCount = materialIds.size();
        t1 = System.currentTimeMillis();

        // Each material id counts as one calculation event. With 10 ids, the log after the third
        // reads 3 done and 7 remaining.
        for (String materialIdStr : materialIds) {
            // 获取物料详细缓存信息列表
            Iterator<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails2(ctx, String.valueOf(materialIdStr));

            // 生成调整建议数据
            genEdcAdjustData(ctx, seq, saveData, materialDetails,
                materialBaseUnit, purchase2EdcIds, resultMap, edcSet);

            evtCount++;

            logRecorder.updateStepLog("entrydetailmsg",
                    String.format(ResManager.loadKDString("查询相关物料计量单位信息耗时为%1$s(ms)，已执行完计算事件为%2$s，剩余计算事件为%3$s。", "MRPEdcAdjustCalcUtil_0", "mmc-mrp-mservice", new Object[0]),
                        baseTime,
                        evtCount,
                        (materialCount - evtCount))
            );
        }

        if (!edcSet.isEmpty()) {
            // Saves whatever is left below batchSize after the last material. Without this step,
            // the final partial batch would never reach saveData.
            saveData.accept(edcSet);
        }

        // 计算事件耗时（单位：ms）
        Long eventTime = (System.currentTimeMillis() - t1) - getTimeUse.get();

        // 查询建议采购订单详细信息
        long t2 = System.currentTimeMillis();
        if (!purchase2EdcIds.isEmpty()) {
            // Batch size for the purchase order id IN filter, taken from the environment
            // configuration.
            int batch = (Integer) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
            int count = 0;
            Iterator<Long> iterator = purchase2EdcIds.keySet().iterator();
            // 本批次查询的采购订单 id
            Set<Long> porderIds = new HashSet<>(1);
            List<Object[]> params = new ArrayList<>(purchase2EdcIds.size());
            // Updates go through the "scm" route. Each parameter row is supplier, purchaser,
            // suggestion id, in the order the placeholders need.
            DBRoute dbRoute = new DBRoute("scm");
            String sqlStmt = "update t_mrp_adjustsuggest set fsupplier = ?, fpurchaser = ? where fid = ?";
            while (true) {
                // 按批次收集采购订单 id
                count = 0;
                porderIds.clear();
                // Pulls ids until batch is reached or the keys run out. With 1200 ids and batch
                // 500, the rounds collect 500, 500 and 200.
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    count++;
                    porderIds.add(id);
                    if (count == batch) {
                        break;
                    }
                }

                // Only the current batch of order ids is queried, which keeps the IN list no
                // larger than batch.
                QFilter idFilter = new QFilter("id", "in", porderIds);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(PM_PURORDERBILL,
                    PM_PURORDERBILL, "id, supplier, operator",
                    new QFilter[]{idFilter}, null)) {

                    for (Row row : dataSet) {
                        long supplierId = 0L;
                        if (row.get("supplier") != null) {
                            supplierId = row.getLong("supplier");
                        }

                        long operatorId = 0L;
                        if (row.get("operator") != null) {
                            operatorId = row.getLong("operator");
                        }

                        // An order with neither a positive supplier nor a positive operator
                        // produces no update, so the suggestion keeps its current values.
                        if (supplierId <= 0 && operatorId <= 0) {
                            continue;
                        }

                        // Each order may be linked to several suggestions, and one update row is
                        // added per suggestion.
                        Set<Long> edcIds = purchase2EdcIds.get(row.getLong("id"));
                        if (edcIds == null) {
                            continue;
                        }

                        for (Long edcId : edcIds) {
                            // 设置建议更新的字段执行批量更新
                            params.add(new Object[]{
                                supplierId,
                                operatorId,
                                edcId
                            });

                            // Flushes at exactly batchSize rows. executeBatch clears the list, so
                            // it can never grow past that size.
                            if (params.size() == batchSize) {
                                executeBatch(params, dbRoute, sqlStmt);
                            }
                        }
                    }
                }

                // A round that collected fewer than batch ids means the keys are exhausted, so
                // pending rows are flushed and the loop ends. When the key count is an exact
                // multiple of batch, one more round runs with an empty id set before this exit is
                // reached.
                if (count < batch) {
                    executeBatch(params, dbRoute, sqlStmt);
                    break;
                }
            }
        }

        // 查询相关采购订单信息耗时（单位：ms）
        Long purchaseTime = (System.currentTimeMillis() - t2);
        // Final summary: unit lookup time, purchase order time, material count, event time net of
        // save time, and save time.
        logRecorder.updateStepLog("entrydetailmsg",
                String.format(ResManager.loadKDString("查询相关物料计量单位信息耗时为%1$s(ms)，查询相关采购订单信息耗时为%2$s(ms)，已执行完计算事件为%3$s，计算事件耗时为%4$s(ms)，保存数据耗时为%5$s(ms)。", "MRPEdcAdjustCalcUtil_2", "mmc-mrp-mservice", new Object[0]),
                    baseTime,
                    purchaseTime,
                    evtCount,
                    eventTime,
                    getTimeUse.get())
        );
    }

    /**
     * 批量执行更新语句
     */
    public static void executeBatch(List<Object[]> params, DBRoute dbRoute, String sqlStmt) {
        // Does nothing on an empty list. After a run it clears the list, so the caller can keep
        // adding to the same list without resending rows.
        if (!params.isEmpty()) {
            DB.executeBatch(dbRoute, sqlStmt, params);
            params.clear();
        }
    }

    /**
     * Returns a map from material id to base unit id, read from bd_material. An empty input
     * returns an empty map with no query. Every id must parse as a long, or Long.valueOf throws
     * NumberFormatException.
     */
    public static Map<Long, Long> genMaterialBaseUnit(Set<String> materialIds) {
        Map<Long, Long> map = new HashMap<>(materialIds.size());
        if (materialIds.isEmpty()) {
            return map;
        }

        List<Long> mIdList = new ArrayList<>(materialIds.size());
        for (String materialId : materialIds) {
            mIdList.add(Long.valueOf(materialId));
        }

        // Queries in chunks of IN_THRESHOLD ids. For 1200 ids, subList takes 0–500, 500–1000 and
        // 1000–1200, so the last chunk is the 200 left over.
        for (int from = 0; from < mIdList.size(); from += IN_THRESHOLD) {
            int to = Math.min(from + IN_THRESHOLD, mIdList.size());
            QFilter qFilter = new QFilter("id", "in", new HashSet<>(mIdList.subList(from, to)));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.mmc.mrp.controlnode.framework.step.adjust.MRPEdcAdjustCalcUtil",
                    "bd_material",
                    "id, baseunit",
                    new QFilter[]{qFilter},
                    null)) {
                for (Row row : dataSet) {
                    // Materials not found in bd_material simply have no entry, and
                    // genEdcAdjustData then stores base unit 0 for them.
                    map.put(row.getLong("id"), row.getLong("baseunit"));
                }
            }
        }

        return map;
    }

    /**
     * 转换调整建议
     */
    public static String toAdjustSuggest(String adjustSuggest) {
        // Converts a localized label to the numeric code stored on the record: advance "2", cancel
        // "0", delay "1", no adjustment "3". Any other label, including an empty one, returns an
        // empty string, which matches no configured code.
        String adjust = "";
        if (ResManager.loadKDString("建议提前", "MRPEdcAdjustCalcUtil_3", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)) {
            adjust = "2";// 提前

        } else if (ResManager.loadKDString("建议取消", "MRPEdcAdjustCalcUtil_5", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)) {
            adjust = "0";// 取消

        } else if (ResManager.loadKDString("建议延后", "MRPEdcAdjustCalcUtil_4", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)) {
            adjust = "1";// 延后

        } else if (ResManager.loadKDString("不调整", "MRPEdcAdjustCalcUtil_7", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)) {
            adjust = "3";// 不调整
        }

        return adjust;
    }

    /**
     * Supplies the new record id used by genNewDynamicObject.
     */
    private static Long genLongId() {
        return ID.genLongId();
    }

    /**
     * Consumes the iterator for one material and appends to edcSet and purchase2EdcIds, both owned
     * by the caller. seq is this call's own copy, so line numbering starts from the passed value
     * on every call. A null iterator adds nothing.
     */
    public static void genEdcAdjustData(IMRPEnvProvider ctx,
                                        int seq,
                                        Consumer<Set<DynamicObject>> func,
                                        Iterator<Map<String, Object>> materialDetails,
                                        Map<Long, Long> unitMap,
                                        Map<Long, Set<Long>> purchase2EdcIds,
                                        Map<String, Set<String>> resultMap,
                                        Set<DynamicObject> edcSet) {
        Date currentTime = new Date();
        // Every record built in this call shares the same creator and create time.
        long creatorId = RequestContext.get().getCurrUserId();
        // 获取计划方案中的计划标识
        Set<String> planTags = resultMap.get("plantags");

        if (materialDetails != null) {
            while (materialDetails.hasNext()) {
                Map<String, Object> materialDetail = materialDetails.next();
                String adjustSuggest = "";
                if (materialDetail.get("adjustsuggest") != null) {
                    adjustSuggest = MRPUtil.convert(materialDetail.get("adjustsuggest"), "");
                }
                String specialMatAdjustType = MRPUtil.convert(materialDetail.get("specialmatadjusttype"), "");
                // 调整建议非提前、非取消、非延后且非特殊物料调整时，不需要生成调整建议，直接跳过
                if (!(ResManager.loadKDString("建议提前", "MRPEdcAdjustCalcUtil_3", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)
                    || ResManager.loadKDString("建议延后", "MRPEdcAdjustCalcUtil_4", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)
                    || ResManager.loadKDString("建议取消", "MRPEdcAdjustCalcUtil_5", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)
                    || "1".equals(specialMatAdjustType) || "2".equals(specialMatAdjustType))) {

                    continue;
                }

                // 配套物料需求不生成调整建议
                if (materialDetail.get("copsupply") != null && "1".equals(String.valueOf(materialDetail.get("copsupply")))) {
                    continue;
                }

                // 方案设置了计划标识时只处理标识匹配的供应，
                // 未设置时只处理无计划标识的供应
                String supplantag = "0";
                // A missing supply plan tag defaults to "0", which counts as untagged in the check
                // below.
                if (materialDetail.get("cache_supplantag") != null) {
                    supplantag = MRPUtil.convert(materialDetail.get("cache_supplantag"), "0");
                }

                // If the plan lists tags, the supply tag must be one of them, compared as strings
                // of the tag ids. If the plan lists none, only tag "0" passes. For example, with
                // tags {"101"}, a detail tagged "0" is skipped.
                if (!((!planTags.isEmpty() && planTags.contains(supplantag))
                    || (planTags.isEmpty() && "0".equals(supplantag)))) {
                    continue;
                }

                // 将调整建议类型转为数字
                String realAdjust = toAdjustSuggest(adjustSuggest);
                // 获取资源类型
                String billType = "";
                if (materialDetail.get(SUPPLYBILLF7) != null) {
                    billType = MRPUtil.convert(materialDetail.get(SUPPLYBILLF7), "");
                }

                // 仅当业务单据调整建议符合策略时才生成 建议调整。
                // 特殊物料的调整建议类型生成时不和业务单据建议类型比较
                if ((resultMap.get(billType) != null && resultMap.get(billType).contains(realAdjust))
                    || "1".equals(specialMatAdjustType)
                    || "2".equals(specialMatAdjustType)) {
                    // 构建调整建议数据
                    DynamicObject edc = genNewDynamicObject();
                    // The id generated in genNewDynamicObject is read back here so it can be
                    // recorded against the purchase order below.
                    Long id = edc.getLong("id");
                    edc.set("adjustsuggest", realAdjust);
                    DynamicObject runLog = ctx.getRunLog();
                    Long caculateLogNum = runLog.getLong("id");
                    edc.set("plannum", caculateLogNum);
                    StringBuilder lineSeq = new StringBuilder();
                    if (runLog.getString("number") != null) {
                        // The entry sequence is run log number, a dash, then seq. For run number R
                        // and seq 5, the result is "R-5", and the next record gets "R-6". Without
                        // a run number the field is an empty string, but seq still advances.
                        lineSeq.append(runLog.getString("number")).append('-').append(seq++);
                    }
                    edc.set("entryseq", lineSeq.toString());

                    long supplyorg = 0;
                    if (materialDetail.get("supplyorg") != null) {
                        // Long.parseLong on the string form throws if the cached value is not a
                        // plain integer. Absent values default to 0.
                        supplyorg = Long.parseLong(materialDetail.get("supplyorg").toString());
                    }
                    edc.set("supplyorg", supplyorg);

                    long materiel = 0;
                    if (materialDetail.get("material") != null) {
                        materiel = Long.parseLong(materialDetail.get("material").toString());
                    }
                    edc.set("materiel", materiel);

                    String materialattr = "";
                    if (materialDetail.get(MATERIALATTR) != null) {
                        materialattr = MRPUtil.convert(materialDetail.get(MATERIALATTR), "");
                    }
                    edc.set(MATERIALATTR, materialattr);

                    Long auxprop = 0L;
                    if (materialDetail.get("supplyauxpty") != null) {
                        auxprop = MRPUtil.convert(materialDetail.get("supplyauxpty"), 0L);
                    }
                    edc.set("auxprop", auxprop);

                    // 记录采购订单与调整建议的对应关系，之后回写供应商和采购员
                    if (PM_PURORDERBILL.equals(billType) && materialDetail.get(SUPPLYBILLID) != null) {
                        Long supplybillid = MRPUtil.convert(materialDetail.get(SUPPLYBILLID), 0L);
                        Set<Long> edcIds = purchase2EdcIds.computeIfAbsent(supplybillid, k -> new HashSet<>(16));
                        edcIds.add(id);
                    }

                    edc.set("billtype", billType);

                    String billno = "";
                    if (materialDetail.get("supplybillno") != null) {
                        billno = MRPUtil.convert(materialDetail.get("supplybillno"), "");
                    }
                    edc.set("billno", billno);

                    int entryseq = 0;
                    if (materialDetail.get("supplybillentryseq") != null) {
                        entryseq = MRPUtil.convert(materialDetail.get("supplybillentryseq"), 0);
                    }
                    edc.set("lineno", entryseq);

                    String billid = "";
                    if (materialDetail.get(SUPPLYBILLID) != null) {
                        billid = materialDetail.get(SUPPLYBILLID).toString();
                    }
                    edc.set("billid", billid);

                    String entryid = "";
                    if (materialDetail.get("supplybillentryid") != null) {
                        entryid = materialDetail.get("supplybillentryid").toString();
                    }
                    edc.set("lineid", entryid);

                    BigDecimal oqty = BigDecimal.ZERO;
                    if (materialDetail.get("adjustqty") != null) {
                        oqty = MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
                    }

                    // 建议取消时数量取当前的数量，增量需求需特殊处理
                    if (ResManager.loadKDString("建议取消", "MRPEdcAdjustCalcUtil_5", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)
                        && oqty.compareTo(BigDecimal.ZERO) == 0
                        && materialDetail.get("supplyqty") != null) {
                        oqty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
                    }

                    // The same fallback applies to every zero quantity unless the special type is
                    // "2". So a type-"2" detail keeps 0 unless it is a cancel; for example, adjust
                    // quantity 0 with supply quantity 30 gives 30 for type "1" but 0 for a
                    // type-"2" delay.
                    if (!"2".equals(specialMatAdjustType) && oqty.compareTo(BigDecimal.ZERO) == 0
                        && materialDetail.get("supplyqty") != null) {
                        oqty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
                    }

                    edc.set("qty", oqty);

                    Long baseUnit = 0L;
                    // The base unit is looked up by the parsed material id, and a missing entry
                    // gives 0.
                    if (unitMap.get(materiel) != null) {
                        baseUnit = unitMap.get(materiel);
                    }
                    edc.set("baseunit", baseUnit);

                    long schduler = 0L;
                    if (materialDetail.get("supplyoperator") != null) {
                        schduler = MRPUtil.convert(materialDetail.get("supplyoperator"), 0L);
                    }
                    edc.set("schduler", schduler);

                    Date origindate = null;
                    if (materialDetail.get("supplydate") != null) {
                        // Dates are cached as epoch milliseconds.
                        origindate = new Date(MRPUtil
                            .convert(materialDetail.get("supplydate"), 0L));
                    }
                    edc.set("origindate", origindate);

                    Date suggestDate = null;
                    // 对于计划类型为建议取消，不设置具体的调整日期
                    if (!ResManager.loadKDString("建议取消", "MRPEdcAdjustCalcUtil_5", "mmc-mrp-mservice", new Object[0]).equals(adjustSuggest)
                        && materialDetail.get("adjustdate") != null) {
                        suggestDate = new Date(MRPUtil
                            .convert(materialDetail.get("adjustdate"), 0L));
                    }

                    // The application parameter is loaded for the plan organization once per
                    // generated record. Its fieldname value, when present, replaces the default
                    // "物料明细.交货日期" label.
                    AppParam appParam = new AppParam("0MBBBZ1L5IAW", Long.valueOf(ctx.getPlanOrgId()));
                    Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                    String adjustResource = ResManager.loadKDString("物料明细.交货日期", "MRPEdcAdjustCalcUtil_6", "mmc-mrp-mservice", new Object[0]);
                    if (mrpParam.get("fieldname") != null) {
                        adjustResource = MRPUtil.convert(mrpParam.get("fieldname"), "");
                    }

                    // The adjustment date type is set only on purchase order suggestions and is
                    // left unset for every other bill type.
                    if (PM_PURORDERBILL.equals(billType)) {
                        edc.set("adjustdatetype", adjustResource);
                    }

                    BillSplitStrategy adjustType = MRPUtil.getStrategy(ctx, materialDetail);
                    edc.set("adjuststrategy", adjustType.getValue());
                    edc.set("suggestdate", suggestDate);
                    // Suggested date and adjust date start out equal, and both are null for
                    // cancels.
                    edc.set("adjustdate", suggestDate);

                    // New suggestions always start unreleased.
                    edc.set("releasestatus", Boolean.FALSE);

                    edc.set("creator", creatorId);
                    edc.set("createtime", currentTime);

                    Long suptracknumber = 0L;
                    if (materialDetail.get("suptracknumber") != null) {
                        suptracknumber = MRPUtil.convert(materialDetail.get("suptracknumber"), 0L);
                    }
                    edc.set("tracknumber", suptracknumber);

                    Long configuredcode = 0L;
                    if (materialDetail.get("configuredcode") != null) {
                        configuredcode = MRPUtil.convert(materialDetail.get("configuredcode"), 0L);
                    }
                    edc.set("configuredcode", configuredcode);

                    Long supplyproject = 0L;
                    if (materialDetail.get("supplyproject") != null) {
                        supplyproject = MRPUtil.convert(materialDetail.get("supplyproject"), 0L);
                    }
                    edc.set("project", supplyproject);

                    Long supplywbs = 0L;
                    if (materialDetail.get("supplywbs") != null) {
                        supplywbs = MRPUtil.convert(materialDetail.get("supplywbs"), 0L);
                    }
                    edc.set("wbs", supplywbs);

                    // Values taken from the demand side of the detail (tracknumber, demandproject,
                    // demandwbs) are stored under the req-prefixed fields. The supply-side values
                    // go to the unprefixed fields above.
                    Long demandtracknumber = 0L;
                    if (materialDetail.get("tracknumber") != null) {
                        demandtracknumber = MRPUtil.convert(materialDetail.get("tracknumber"), 0L);
                    }
                    edc.set("reqtracknumber", demandtracknumber);

                    Long demandproject = 0L;
                    if (materialDetail.get("demandproject") != null) {
                        demandproject = MRPUtil.convert(materialDetail.get("demandproject"), 0L);
                    }
                    edc.set("reqproject", demandproject);

                    Long demandwbs = 0L;
                    if (materialDetail.get("demandwbs") != null) {
                        demandwbs = MRPUtil.convert(materialDetail.get("demandwbs"), 0L);
                    }
                    edc.set("reqwbs", demandwbs);

                    edc.set("specialmatadjusttype", specialMatAdjustType);

                    edcSet.add(edc);

                    // When the shared set reaches batchSize it is passed to the consumer. Anything
                    // still held after the last material is saved by innerExecuteImpl.
                    if (edcSet.size() == MRPEdcAdjustCalcUtil.batchSize) {
                        func.accept(edcSet);
                    }
                }
            }
        }
    }

    /**
     * Creates an empty mrp_adjustsuggest object and gives it one new id, used for both id and
     * masterid.
     */
    public static DynamicObject genNewDynamicObject() {
        DynamicObject edc = BusinessDataServiceHelper.newDynamicObject("mrp_adjustsuggest");
        long id = genLongId();
        edc.set("id", id);
        edc.set("masterid", id);
        return edc;
    }

    /**
     * Reads the plan scheme's resource entries into a map from bill entity number to allowed
     * adjustment codes. It adds the scheme's plan tag ids under the key "plantags", which
     * innerExecuteImpl and genEdcAdjustData expect.
     */
    public static Map<String, Set<String>> getResultType(IMRPEnvProvider ctx) {
        PlanModel plan = (PlanModel) ctx.getService(PlanModel.class);
        DynamicObject planProgram = plan.getPlan();
        // 获取计划方案中的资源类型
        DynamicObjectCollection planColl = planProgram.getDynamicObjectCollection("rearentryentity");
        Map<String, Set<String>> map = new HashMap<>(planColl.size());
        // 获取各资源类型对应的调整建议类型
        for (DynamicObject entry : planColl) {
            String entity = "";
            if (entry.getDynamicObject("entryentitytype") != null) {
                entity = entry.getDynamicObject("entryentitytype").getString("number");
            }
            String resultType = "";
            if (entry.getString("resulttype") != null) {
                resultType = entry.getString("resulttype");
            }

            // Entries with no entity type are dropped. A null result type becomes an empty string
            // and therefore an empty code set.
            if (!StringUtils.isEmpty(entity)) {
                Set<String> set = new HashSet<>(4);
                // Splits on commas and skips blank parts. A result type of "0,2," gives {"0","2"}.
                String[] adjusts = resultType.split(",");
                for (String adjust : adjusts) {
                    if (!StringUtils.isBlank(adjust)) {
                        set.add(adjust);
                    }
                }
                map.put(entity, set);
            }
        }

        // 获取计划标识
        DynamicObjectCollection planTagColl = planProgram.getDynamicObjectCollection("plantags");
        Set<String> planTags = new HashSet<>(planTagColl.size());
        for (DynamicObject planTagRow : planTagColl) {
            DynamicObject plantag = planTagRow.getDynamicObject("fbasedataid");
            // Tag ids are stored as strings because cached supply tags are compared as strings.
            planTags.add(plantag.getString("id"));
        }
        map.put("plantags", planTags);

        return map;
    }

}
