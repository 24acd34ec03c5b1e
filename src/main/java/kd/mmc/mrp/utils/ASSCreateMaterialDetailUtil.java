/*
 * Prepares collaborative-planning demand and supply rows, held as fastjson objects, and writes
 * them out as material-detail entry and sub-entry rows. The per-row helpers change each JSON row
 * in place: dates, lead time, shortage flags, the independent-demand flag and the material group.
 * findTopJson and fillTopInfo follow rows back through collaborative orders to the top-level
 * demand, reading cached top info from the MRP Redis store. allocationQty spreads available CPS
 * quantity over sorted requirements and writes the result to that store under ORDER_CPS_QTY.
 * saveDetail inserts all rows in batches under a sharding hint keyed by the save id, with extra
 * columns taken from an optional extension plugin; updateDetailAmount then counts the saved rows
 * into the step log.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.Tuple;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.mservice.algorithm.IASSCreateMaterialDetailExt;

/**
 * <p>协同计划产生需求及物料明细工具类</p>
 */
public class ASSCreateMaterialDetailUtil {
    private static final Log logger = LogFactory.getLog(ASSCreateMaterialDetailUtil.class);

    //协同MRP步骤默认物料组标准
    public static final long DEFAULT_MATERIAL_GROUP_STANDARD = 730148448254487552L;
    //协同MRP步骤默认重算CPS计划
    public static final long RE_CALC_CPS_PLAN = 2157497166455669760L;

    //MRP缓存键名-产生CPS时缓存相关需求单的可用CPS
    public static final String ORDER_CPS_QTY = "order_cps_qty";
    //MRP缓存键名-顶层需求信息
    public static final String TOP_INFO = "TOP_INFO";
    //影响计划的物料
    public static final String AFFECT_PLAN_MATERIALS = "affect_plan_materials";

    //每次插入数据条数
    private static final int BATCH_INSERT_COUNT = 5000;

    //子需求来源单据编号
    public static final String CHILD_REQ_SRC_NO = "childReqSrcNo";

    /**
     * 查找顶层需求信息及其父项BOM
     *
     * @param topList 需求信息集合
     */
    public static Tuple<JSONObject, String> findTopJson(JSONArray topList) {
        // Returns null rather than a tuple for a null or empty list, so callers must check for
        // null before reading the result.
        if (topList == null || topList.isEmpty()) {
            return null;
        }
        // First pass indexes every row whose supply is a collaborative order by its supply bill
        // id, so that a row demanded by such an order can find the row that supplies it. If two
        // rows share a supply bill id, the later one wins.
        Map<String, JSONObject> collSupJsonMap = new HashMap<>(topList.size());
        for (int i = 0; i < topList.size(); i++) {
            JSONObject json = topList.getJSONObject(i);
            String supEntityType = getSupEntityType(json);
            if ("mrp_collaborativeorder".equals(supEntityType)) {
                String collId = json.getString("supplybillid");
                collSupJsonMap.put(collId, json);
            }
        }
        JSONObject json;
        // Second pass: the first row with a non-blank parent BOM id decides the result, and later
        // rows are not examined.
        for (int i = 0; i < topList.size(); i++) {
            json = topList.getJSONObject(i);
            String bomId = json.getString("cparentbomid");
            if (StringUtils.isNotBlank(bomId)) {
                String demandBillF7 = json.getString("demandbillf7");
                // Walks upward while the current row's demand comes from a collaborative order,
                // jumping each time to the row that supplies that order. Example: row A is
                // demanded by order 7, and row B supplies order 7 but is demanded by another bill
                // type. The walk stops at B and returns B together with A's BOM id.
                while ("mrp_collaborativeorder".equals(demandBillF7)) {
                    String collId = json.getString("billid");
                    // If no row in the list supplies the order, the walk logs an error and stops,
                    // and the row reached so far is returned.
                    if (!collSupJsonMap.containsKey(collId)) {
                        logger.error("",
                                json.getString("reqsourcebillno"),
                                json.getString("cmaterial"),
                                collId);
                        break;
                    }
                    json = collSupJsonMap.get(collId);
                    demandBillF7 = json.getString("demandbillf7");
                }
                // The BOM id always comes from the first row that had a parent BOM, even when the
                // walk has moved json on to a different row.
                return Tuple.create(json, bomId);
            }
        }
        // No row has a parent BOM. The code then takes some collaborative-order supply row, chosen
        // by HashMap iteration order rather than list position, or else the first row of the list.
        // In both cases the BOM part is an empty string.
        if (!collSupJsonMap.isEmpty()) {
            JSONObject topJson = collSupJsonMap.entrySet().iterator().next().getValue();
            return Tuple.create(topJson, "");
        } else {
            return Tuple.create(topList.getJSONObject(0), "");
        }
    }

    /**
     * 获取供应单据实体编号:优先取供应来源单据实体，否则取供应类型F7。
     * @param json 缓存的需求JSON对象
     * @return 供应单据实体编号
     */
    public static String getSupEntityType(JSONObject json) {
        // The supply source entity takes precedence; the F7 value is returned as it is, even when
        // it is blank or null. fillTopInfo and saveDetailImpl apply the same rule inline.
        String supSrcEntity = json.getString("csupplysourceentity");
        if (StringUtils.isNotBlank(supSrcEntity)) {
            return supSrcEntity;
        } else {
            return json.getString("csupplytypef7");
        }
    }

    /**
     * 根据MRP请求产生及更新供需明细的独立需求
     *
     * @param json 物料明细JSON对象
     */
    public static void reCalcIndependRequire(JSONObject json) {
        // A missing flag converts to FALSE, so the result is true only when mrpindependrequire is
        // true and istoindependrequire is not. For example, true with null gives true, and true
        // with true gives false.
        Boolean mrpIndependRequire = MRPUtil.convert(json.get("mrpindependrequire"), Boolean.FALSE);
        Boolean isToIndependRequire = MRPUtil.convert(json.get("istoindependrequire"), Boolean.FALSE);
        json.put("independrequire", mrpIndependRequire && !isToIndependRequire);
    }

    /**
     * 协同供应调整：1.覆盖提前期 2.特定供应类型标记为缺料
     *
     * @param ctx  计算环境
     * @param json 物料明细JSON对象
     */
    public static void adjustSupply(IMRPEnvProvider ctx, JSONObject json) {
        String materialId = json.getString("cmaterial");
        // The lead time is looked up by material and supply org and always overwrites any
        // cleadtime already on the row.
        int leadTime = MRPUtil.getLeadTime(ctx, materialId, json.getString("csupplyorg"));
        json.put("cleadtime", leadTime);
        // Both texts go through the resource manager, so the comparison below matches the
        // localized supply-type names stored in csupplytype.
        String itf = ResManager.loadKDString("", "ASSCreateMaterialDetailUtil_0",
                "", new Object[0]);
        String newXt = ResManager
                .loadKDString("新建协同计划单", "ASSCreateMaterialDetailUtil_1", "",
                        new Object[0]);
        // This step only ever sets isshortage to true; a row that matches neither text keeps
        // whatever isshortage value it already had.
        if (itf.equals(json.getString("csupplytype")) || newXt.equals(json.getString("csupplytype"))) {
            json.put("isshortage", true);
        }
    }

    /**
     * 填充顶层需求信息：优先取缓存中的顶层需求信息，缓存中没有时取关联协同订单或自身的需求信息
     *
     * @param jsonList  物料明细集合
     * @param ctx       计算环境
     * @param extPlugin 扩展插件
     */
    public static void fillTopInfo(List<JSONObject> jsonList, IMRPEnvProvider ctx,
                                   IASSCreateMaterialDetailExt extPlugin) {
        // First pass indexes collaborative-order supply rows by supply bill id, using the same
        // source-entity-over-F7 rule as getSupEntityType.
        Map<String, JSONObject> collJsonMap = new HashMap<>(jsonList.size());
        for (JSONObject json : jsonList) {
            String supplySourceEntity = json.getString("csupplysourceentity");
            String supplyTypeF7 = json.getString("csupplytypef7");
            String supplyType = StringUtils.isNotBlank(supplySourceEntity) ? supplySourceEntity : supplyTypeF7;
            if ("mrp_collaborativeorder".equals(supplyType)) {
                String supplyBillId = json.getString("supplybillid");
                collJsonMap.put(supplyBillId, json);
            }
        }
        // Second pass collects every lookup number. A row uses its dependsourceno when that is
        // non-blank, else its adjustsourcebillno. When the row's demand is a collaborative order
        // whose supplying row is in the list, the numbers are taken from that supplying row
        // instead.
        Set<String> cacheKeySet = new HashSet<>(jsonList.size());
        for (JSONObject json : jsonList) {
            String adjustSourceBillNo = json.getString("adjustsourcebillno");
            String dependSourceNo = json.getString("dependsourceno");
            String no = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
            String demandBillF7 = json.getString("demandbillf7");
            if ("mrp_collaborativeorder".equals(demandBillF7)) {
                String billId = json.getString("billid");
                JSONObject collJson = collJsonMap.get(billId);
                if (collJson != null) {
                    adjustSourceBillNo = collJson.getString("adjustsourcebillno");
                    dependSourceNo = collJson.getString("dependsourceno");
                    no = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
                }
            }
            if (StringUtils.isNotBlank(no)) {
                cacheKeySet.add(no);
            }
        }
        Map<String, Map<String, Object>> topInfoMap;
        // Redis is skipped when no row has a number; the empty map then sends every row to the
        // fallback branch below.
        if (cacheKeySet.isEmpty()) {
            topInfoMap = new HashMap<>(0);
        } else {
            MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
            // One batch get for all numbers at once against the store of the current MRP context.
            topInfoMap = dStore.mapMGet(TOP_INFO, cacheKeySet.toArray(new String[0]));
        }
        // Third pass recomputes exactly the number used in the second pass, so the two passes must
        // stay in step. It also keeps collJson so that the fallback can read from the supplying
        // row.
        for (JSONObject jsonObj : jsonList) {
            String adjustSourceBillNo = jsonObj.getString("adjustsourcebillno");
            String dependSourceNo = jsonObj.getString("dependsourceno");
            String no = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
            JSONObject collJson = null;
            String demandBillF7 = jsonObj.getString("demandbillf7");
            if ("mrp_collaborativeorder".equals(demandBillF7)) {
                String billId = jsonObj.getString("billid");
                collJson = collJsonMap.get(billId);
                if (collJson != null) {
                    //需求来自协同订单时，取该协同订单供应上的单据编号
                    adjustSourceBillNo = collJson.getString("adjustsourcebillno");
                    dependSourceNo = collJson.getString("dependsourceno");
                    no = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
                }
            }
            // A blank or uncached number simply misses the map and goes to the fallback.
            Map<String, Object> topInfo = topInfoMap.get(no);
            if (topInfo != null) {
                // Cached top info uses the keys requireorg, material and demanddate, which differ
                // from the row's own field names.
                jsonObj.put("toprequireorg", topInfo.get("requireorg"));
                jsonObj.put("topmaterial", topInfo.get("material"));
                jsonObj.put("topdemanddate", topInfo.get("demanddate"));
                if (extPlugin != null) {
                    // Each extension field is an Object[]: element 0 is the key in the source map
                    // and element 1 is the target key on the row. The plugin is asked again for
                    // every row.
                    List<Object[]> extTopInfoFields = extPlugin.getExtTopInfoFields(ctx);
                    if (extTopInfoFields != null && !extTopInfoFields.isEmpty()) {
                        for (Object[] extField : extTopInfoFields) {
                            jsonObj.put((String) extField[1], topInfo.get((String) extField[0]));
                        }
                    }
                }
            } else {
                // Fallback: top info is copied from the supplying collaborative-order row if one
                // was found, else from the row itself. This branch reads cmaterial and
                // crequiredate rather than the cache's key names.
                JSONObject topSourceJson = collJson != null ? collJson : jsonObj;
                jsonObj.put("toprequireorg", topSourceJson.get("requireorg"));
                jsonObj.put("topmaterial", topSourceJson.get("cmaterial"));
                jsonObj.put("topdemanddate", topSourceJson.get("crequiredate"));
                if (extPlugin != null) {
                    List<Object[]> extTopInfoFields = extPlugin.getExtTopInfoFields(ctx);
                    if (extTopInfoFields != null && !extTopInfoFields.isEmpty()) {
                        for (Object[] extField : extTopInfoFields) {
                            jsonObj.put((String) extField[1], topSourceJson.get((String) extField[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 将物料分组更新到明细
     *
     * @param jsonList 物料明细JSON对象
     * @param materialGroupStandard 物料分组标准
     */
    public static void fillMaterialGroup(List<JSONObject> jsonList, long materialGroupStandard) {
        // A null or empty list returns before any query is made.
        if (jsonList == null || jsonList.isEmpty()) {
            return;
        }

        Set<Long> materialIdSet = new HashSet<>(jsonList.size());
        for (JSONObject json : jsonList) {
            // cmaterial is unboxed to a primitive long, so every row must carry it; a missing
            // value throws NullPointerException here and again in the second loop.
            long materialId = json.getLong("cmaterial");
            materialIdSet.add(materialId);
        }
        // One query covers all distinct materials of the list, restricted to the given group
        // standard.
        QFilter[] filters = new QFilter[]{
                new QFilter("material", "", materialIdSet),
                new QFilter("standard", "=", materialGroupStandard)};
        DataSet dataSet = QueryServiceHelper.queryDataSet(ASSCreateMaterialDetailUtil.class.getName(),
                "bd_materialgroupdetail", "material, group", filters, null);
        Map<Long, Long> materialGroupMap = new HashMap<>(jsonList.size());
        for (Row row : dataSet) {
            Long material = row.getLong("material");
            Long group = row.getLong("group");
            // If a material has several group rows under the standard, the last row read wins.
            materialGroupMap.put(material, group);
        }
        dataSet.close();
        for (JSONObject json : jsonList) {
            long materialId = json.getLong("cmaterial");
            // A material with no group under the standard is written as 0, not null.
            json.put("cmaterialgroup", MRPUtil.convert(materialGroupMap.get(materialId), 0L));
        }
    }

    /**
     * 计算采购件（含内部采购）的缺料标识
     *
     * @param json 物料明细JSON对象
     */
    public static void calcPurShortage(JSONObject json) {
        String attr = json.getString("cmaterialattr");
        boolean isPurchase = MaterialAttrEnum.PURCHASEDPART.getValue().equals(attr);
        Boolean innerPurchase = MRPUtil.convert(json.getBoolean("cinnerpurchase"), Boolean.FALSE);
        Boolean outputShortage = MRPUtil.convert(json.getBoolean("coutputshortage"), Boolean.FALSE);
        // The flag needs both conditions: the material is a purchased part or an inner purchase,
        // and output shortage is true. Null flags count as false. For example, a purchased part
        // with coutputshortage null gives false.
        boolean purShortage = (isPurchase || innerPurchase) && outputShortage;
        json.put("cpurshortage", purShortage);
    }

    /**
     * 根据调整单调整供应日期
     *
     * @param json 物料明细JSON对象
     */
    public static void adjustSupplyDate(JSONObject json) {
        // 存在供应调整单且有调整日期时，以调整日期覆盖供应日期
        Date adjustDate = json.getDate("cadjustdate");
        String supplyAdjustSourceBillNo = json.getString("supplyadjustsourcebillno");
        // Both values are needed: a date without a bill number, or a bill number without a date,
        // leaves csupplydate unchanged.
        if (adjustDate != null && StringUtils.isNotBlank(supplyAdjustSourceBillNo)) {
            // 调整单相关
            json.put("csupplydate", adjustDate);
        }
    }

    /**
     * 计算辅助属性是否影响计划
     *
     * @param json 物料明细JSON对象
     */
    public static void calcAuxPropertyAffectPlan(JSONObject json, Set<Long> affectPlanMaterials) {
        // cmaterial is unboxed to long, so it must be present. The flag is true only when that
        // material id is in the given set.
        long materialId = json.getLong("cmaterial");
        json.put("cdemandauxptyplan", affectPlanMaterials.contains(materialId));
    }

    /**
     * 根据调整单调整订单需求日期
     *
     * @param json 物料明细JSON对象
     */
    public static void adjustOrderRequireDate(JSONObject json) {
        // 存在调整单且有调整日期时，以调整日期覆盖需求日期
        Date adjustDate = json.getDate("cadjustdate");
        String adjustSourceBillNo = json.getString("adjustsourcebillno");
        // Same rule as adjustSupplyDate, but keyed on the demand-side adjustment bill number and
        // writing crequiredate instead of csupplydate.
        if (adjustDate != null && StringUtils.isNotBlank(adjustSourceBillNo)) {
            // 调整单相关
            json.put("crequiredate", adjustDate);
        }
    }

    /**
     * 分配CPS至需求信息
     */
    public static void allocationQty(MRPRedisStore dStore, JSONArray requireArray, JSONObject entry) {
        // Sorting works on a converted list, so the element order of requireArray itself is not
        // changed.
        List<JSONObject> requireList = requireArray.toJavaList(JSONObject.class);

        // Order is higher numeric reqpriority first; a blank priority counts as -1 and sorts after
        // 0 and every positive value. Ties go to the earlier demand date, then the smaller demand
        // quantity. Example: priorities "2", "", "5" sort as 5, 2, blank. A non-numeric priority
        // makes Integer.valueOf throw NumberFormatException.
        Collections.sort(requireList, (JSONObject o1, JSONObject o2) -> {
            // 优先级
            String p1 = o1.getString("reqpriority");
            String p2 = o2.getString("reqpriority");
            Integer pp1 = 0;
            Integer pp2 = 0;
            if (StringUtils.isBlank(p1)) {
                pp1 = -1;
            } else {
                pp1 = Integer.valueOf(p1);
            }
            if (StringUtils.isBlank(p2)) {
                pp2 = -1;
            } else {
                pp2 = Integer.valueOf(p2);
            }
            int priority = pp1.compareTo(pp2);
            if (priority != 0) {
                return -priority;
            }

            // 需求日期
            Date date1 = o1.getDate("demanddate");
            Date date2 = o2.getDate("demanddate");
            // If either date is missing, the date step is skipped and quantity decides the order.
            if (date1 != null && date2 != null) {
                priority = date1.compareTo(date2);
                if (priority != 0) {
                    return priority;
                }
            }

            // 需求数量
            BigDecimal qty1 = MRPUtil.convert(o1.getBigDecimal("demandqty"), BigDecimal.ZERO);
            BigDecimal qty2 = MRPUtil.convert(o2.getBigDecimal("demandqty"), BigDecimal.ZERO);
            priority = qty1.compareTo(qty2);
            return priority;
        });

        String materialId = entry.getString("cmaterial");
        String supplyId = entry.getString("billid");
        String supplyEntryId = entry.getString("billentryid");
        Map<String, Object[]> qtyMap = new HashMap<>(requireArray.size());

        // Two separate available quantities are read from the entry, both defaulting to zero. Each
        // is used up on its own across the sorted requirements.
        BigDecimal cpsQty = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
        Date cpsDate = entry.getDate("cpsdate");
        BigDecimal requireCpsQty = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);

        // Greedy allocation in sorted order: each requirement takes up to its demand from what
        // remains. Example: 100 available and demands 60, 70, 30 give allocations 60, 40 and 0,
        // leaving 0.
        for (JSONObject requireJson : requireList) {
            String requireId = requireJson.getString("billid");
            String requireEntryId = requireJson.getString("billentryid");
            BigDecimal demandQty = requireJson.getBigDecimal("demandqty");
            // A null demand counts as zero, so that requirement gets zero and the remaining
            // quantity is not touched.
            demandQty = demandQty == null ? BigDecimal.ZERO : demandQty;

            String key = String.format("", materialId,
                    supplyId, supplyEntryId, requireId, requireEntryId);

            BigDecimal cacheCpsQty;
            // When the remainder equals the demand, the else branch still allocates the full
            // demand and sets the remainder to exactly zero.
            if (cpsQty.compareTo(demandQty) > 0) {
                cacheCpsQty = demandQty;
                cpsQty = cpsQty.subtract(demandQty);
            } else {
                cacheCpsQty = cpsQty;
                cpsQty = BigDecimal.ZERO;
            }

            BigDecimal cacheRequireCpsQty;
            if (requireCpsQty.compareTo(demandQty) > 0) {
                cacheRequireCpsQty = demandQty;
                requireCpsQty = requireCpsQty.subtract(demandQty);
            } else {
                cacheRequireCpsQty = requireCpsQty;
                requireCpsQty = BigDecimal.ZERO;
            }

            // Any reader of ORDER_CPS_QTY must use this element order: allocated CPS quantity, CPS
            // date, allocated requirement CPS quantity.
            Object[] arr = new Object[]{cacheCpsQty, cpsDate, cacheRequireCpsQty};
            qtyMap.put(key, arr);
        }

        // The store is written only when something was computed, and all pairs go in a single
        // multi-set.
        if (!qtyMap.isEmpty()) {
            dStore.mapMSet(ORDER_CPS_QTY, qtyMap);
        }
    }

    /**
     * 获取需查询的供需明细扩展字段
     *
     * @param ctx 计算环境
     * @return 字段编号
     */
    public static Set<String> extQueryMrpDetailFields(IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        // Returns the plugin's own set when it is non-empty, otherwise a new empty set, so callers
        // never receive null.
        if (extPlugin != null) {
            Set<String> extQueryMrpDetailFields = extPlugin.getExtQueryMrpDetailFields(ctx);
            if (extQueryMrpDetailFields != null && !extQueryMrpDetailFields.isEmpty()) {
                return extQueryMrpDetailFields;
            }
        }
        return new HashSet<>(0);
    }

    /**
     * 获取供需明细主分录要插入的扩展字段
     *
     * @param ctx 计算环境
     * @return 新增字段编号
     */
    private static List<Object[]> extEntryInsertFields(IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        // Each element is an Object[]. appendExtFields reads element 0 as the column name, and
        // appendExtParams reads element 1 as the JSON key and element 2 as the default value.
        if (extPlugin != null) {
            List<Object[]> extEntryInsertFields = extPlugin.getExtEntryInsertFields(ctx);
            if (extEntryInsertFields != null && !extEntryInsertFields.isEmpty()) {
                return extEntryInsertFields;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取供需明细子分录要插入的扩展字段
     *
     * @param ctx 计算环境
     * @return 新增字段编号
     */
    private static List<Object[]> extSubEntryInsertFields(IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        // Same element shape as the entry fields, but for the sub-entry table.
        if (extPlugin != null) {
            List<Object[]> extSubEntryInsertFields = extPlugin.getExtSubEntryInsertFields(ctx);
            if (extSubEntryInsertFields != null && !extSubEntryInsertFields.isEmpty()) {
                return extSubEntryInsertFields;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 保存供需明细
     *
     * @param ctx       计算环境
     * @param dataList  供需数据集合
     * @param pk        保存的id
     * @param extPlugin 扩展插件
     */
    public static void saveDetail(IMRPEnvProvider ctx, List<ASSSortByLLCObject> dataList, Object pk,
                                  IASSCreateMaterialDetailExt extPlugin) {
        // The hint is set for the duration of the whole insert and closed by try-with-resources,
        // so every statement in saveDetailImpl runs with the save id as the sharding condition on
        // t_mrp_materialdetail.
        try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("t_mrp_materialdetail", new HintCondition[]{
                new HintCondition("", FilterType.eq, pk)})) {
            saveDetailImpl(ctx, dataList, pk, extPlugin);
        }
    }

    /**
     * 保存供需明细
     *
     * @param ctx       计算环境
     * @param dataList  供需数据集合
     * @param pk        保存的id
     * @param extPlugin 扩展插件
     */
    private static void saveDetailImpl(IMRPEnvProvider ctx, List<ASSSortByLLCObject> dataList, Object pk,
                                       IASSCreateMaterialDetailExt extPlugin) {
        //初始化sql信息
        boolean isAssCtx = ctx instanceof KDCloudASSEnv;
        // Both column and placeholder lists are built from fixed text plus the plugin's extension
        // fields. The plugin must return the same fields in the same order here and on every later
        // call for this context, or columns, placeholders and parameter arrays stop lining up.
        StringBuilder beforeEntrySql = new StringBuilder();
        beforeEntrySql.append("insert into t_mrp_materialdetailentry (");
        beforeEntrySql.append("fid,fentryid,foperatorid,frequireorgid,freqsourcebillno,");
        beforeEntrySql.append("frequirematerial,frequireqty,frequiredate,freqpriority,frequiretypeid,");
        beforeEntrySql.append("frequirebilltypef7,frequirebilltype,fisincrement,finvcpsqty,fonwaycpsqty,");
        beforeEntrySql.append("ftotalcpsqty,fcpsdate,fleadtime,fllc,fisspecial,");
        beforeEntrySql.append("");
        beforeEntrySql.append("fsupplydetail_tag,findependrequire,fdemandcategory,frequirebillno,frequireseq,");
        beforeEntrySql.append("fproductline,fproductfamily,fproductseries,fproductmodel,freinvcpsqty,");
        beforeEntrySql.append("");
        beforeEntrySql.append("ftotalcpsqty2,fconfiguredcode,fdemandauxpty,ftracknumber,fdemandproject,");
        beforeEntrySql.append("flot");
        appendExtFields(beforeEntrySql, true, ctx, extPlugin);
        beforeEntrySql.append(") values (");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?,?,?,?,?,");
        beforeEntrySql.append("?");
        appendExtPlaceholders(beforeEntrySql, true, ctx, extPlugin);
        beforeEntrySql.append(")");
        beforeEntrySql.toString().replace("t_mrp_materialdetailentry", "t_mrp_materialdetailafe");

        // The fixed sub-entry column list has 64 columns, matching the 64 fixed placeholders below
        // and fixedSubEntryParamSize.
        StringBuilder beforeSubEntrySql = new StringBuilder();
        beforeSubEntrySql.append("insert into t_mrp_materialdetailsen (");
        beforeSubEntrySql.append("fentryid,fdetailid,fcrequirebillno,fcrequireseq,fclevel,");
        beforeSubEntrySql.append("fcmaterialid,fcmaterialattr,fcrequiredate,fcrequireqty,fcsupplydate,");
        beforeSubEntrySql.append("fcsupplyqty,fcsupplytypef7,fcsupplytype,fcsupplybillno,fcsupplybillseq,");
        beforeSubEntrySql.append("fcsupplydetail,fcsupplyorgid,fcisshortage,fcshortagetype,fcshortageqty,");
        beforeSubEntrySql.append("fcleadtime,fccpstype,fcreplacedataid,fcreplacepriority,fccpsqty,");
        beforeSubEntrySql.append("fccpsdate,fcllc,fcbomid,fcparentbomid,fciskeypart,");
        beforeSubEntrySql.append("fcusage,fcreqpriority,fcsupplyeenumstype,fcexistkeypart,fcrequireorgid,");
        beforeSubEntrySql.append("fcbillid,fcbillentryid,fcsupplybillid,fcsupplybillentryid,fcadjustsourcebillno,");
        beforeSubEntrySql.append("fcsupadjustsourcebillno,fcreqsourcebillno,fcdemandgroup,fcrequirebilltype,fcrequirebilltypef7,");
        beforeSubEntrySql.append(
                "fcisincreq,fptodependsourceno,fdependsourceno,fseq,fcrequirecpsqty,");
        beforeSubEntrySql.append("fcmaterialgroup,fcpurshortage,ftoprequireorgid,ftopmaterialid,ftopdemanddate,");
        beforeSubEntrySql
                .append("fpcpsdate,fpcpscalc,fcconfiguredcode,fcdemandauxpty,fctracknumber,");
        beforeSubEntrySql.append("fcsuptracknumber,fcdemandproject,fcsupplyproject,fcdemandauxptyplan");
        appendExtFields(beforeSubEntrySql, false, ctx, extPlugin);
        beforeSubEntrySql.append(") values (");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?,?,");
        beforeSubEntrySql.append("?,?,?,?");
        appendExtPlaceholders(beforeSubEntrySql, false, ctx, extPlugin);
        beforeSubEntrySql.append(")");
        beforeSubEntrySql.toString().replace("t_mrp_materialdetailsen", "t_mrp_materialdetailafse");

        // Row ids are generated from the entity types of the entry and sub-entry of
        // mrp_materialdetail_before.
        IDataEntityType entryDt = ORM.create()
                .newDynamicObject("mrp_materialdetail_before.entryentity").getDataEntityType();
        IDataEntityType subEntryDt = ORM.create()
                .newDynamicObject("mrp_materialdetail_before.entryentity.subentryentity").getDataEntityType();
        // One id per data object is generated up front. entryIds[i] is both the key of entry i and
        // the parent key written into that entry's sub-entries.
        long[] entryIds = getIds(entryDt, dataList.size());
        List<Object[]> entrys = new ArrayList<>(16);
        List<Object[]> subEntrys = new ArrayList<>(16);
        int entryCount = 0, subEntryCount = 0;
        DBRoute route = DBRoute.of("");
        //构建入库参数
        for (int i = 0; i < dataList.size(); i++) {
            ASSSortByLLCObject object = dataList.get(i);
            JSONObject entry = object.getEntry();
            // The plugin is queried again for every row, and its list size extends the fixed 46
            // slots.
            List<Object[]> extEntryFields = extEntryInsertFields(ctx, extPlugin);
            //供需明细主分录
            int fixedEntryParamSize = 46;
            int entryParamSize = fixedEntryParamSize;
            if (extEntryFields != null && !extEntryFields.isEmpty()) {
                entryParamSize = entryParamSize + extEntryFields.size();
            }
            Object[] entryObject = new Object[entryParamSize];
            // Slot positions must follow the column order of beforeEntrySql. The fixed slots are
            // filled out of index order, but every index from 0 to 45 is set in both branches.
            entryObject[0] = pk;
            entryObject[1] = entryIds[i];
            entryObject[2] = MRPUtil.convert(entry.getLong("requireoperator"), 0L);
            entryObject[3] = MRPUtil.convert(entry.getLong("requireorg"), 0L);
            entryObject[4] = MRPUtil.convert(entry.getString("reqsourcebillno"), "");
            entryObject[5] = MRPUtil.convert(entry.getLong("cmaterial"), 0L);
            entryObject[6] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
            // Dates are converted to java.sql.Timestamp for JDBC; a missing date becomes SQL null
            // rather than a default value.
            entryObject[7] = entry.getDate("crequiredate") == null ? null : new Timestamp(entry.getDate("crequiredate").getTime());
            entryObject[8] = MRPUtil.convert(entry.getString("creqpriority"), "");
            entryObject[9] = MRPUtil.convert(entry.getLong("requiretype"), 0L);
            entryObject[10] = MRPUtil.convert(entry.getString("demandbillf7"), "");
            entryObject[11] = MRPUtil.convert(entry.getString("demandbilltype"), "");
            entryObject[12] = MRPUtil.convert(entry.getBoolean("isincrement"), Boolean.FALSE);
            entryObject[17] = MRPUtil.convert(entry.getInteger("cleadtime"), 0);
            entryObject[18] = MRPUtil.convert(entry.getString(""), "");
            entryObject[19] = MRPUtil.convert(entry.getBoolean("isspecial"), Boolean.FALSE);
            // Only the collaborative-planning environment writes CPS quantities and the CPS date;
            // other environments store zeros and a null date.
            if (isAssCtx) {
                entryObject[13] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[14] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[15] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[16] = entry.getDate("cpsdate") == null ? null : new Timestamp(entry.getDate("cpsdate").getTime());
                entryObject[20] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[21] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[22] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
            } else {
                entryObject[13] = BigDecimal.ZERO;
                entryObject[14] = BigDecimal.ZERO;
                entryObject[15] = BigDecimal.ZERO;
                entryObject[16] = null;
                entryObject[20] = BigDecimal.ZERO;
                entryObject[21] = BigDecimal.ZERO;
                entryObject[22] = BigDecimal.ZERO;
            }
            entryObject[23] = MRPUtil.convert(entry.getString("billid"), "");
            entryObject[24] = MRPUtil.convert(entry.getString("billentryid"), "");
            // The whole requirement array is stored as one JSON string, or an empty string when it
            // is absent.
            entryObject[25] = entry.getJSONArray("requireArray") == null ? ""
                    : entry.getJSONArray("requireArray").toJSONString();
            entryObject[26] = MRPUtil.convert(entry.getBoolean("independrequire"), Boolean.FALSE);
            entryObject[27] = MRPUtil.convert(entry.get("demandcategory"), 0L);
            entryObject[28] = MRPUtil.convert(entry.get("crequirebillno"), "");
            entryObject[29] = MRPUtil.convert(entry.get("crequireseq"), 0);
            entryObject[30] = MRPUtil.convert(entry.getLong("productline"), 0L);
            entryObject[31] = MRPUtil.convert(entry.getLong("productfamily"), 0L);
            entryObject[32] = MRPUtil.convert(entry.getLong("productseries"), 0L);
            entryObject[33] = MRPUtil.convert(entry.getLong("productmodel"), 0L);
            if (isAssCtx) {
                entryObject[34] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[35] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[36] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[37] = entry.getDate("cpsdate") == null ? null : new Timestamp(entry.getDate("cpsdate").getTime());
                entryObject[38] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[39] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
                entryObject[40] = MRPUtil.convert(entry.getBigDecimal(""), BigDecimal.ZERO);
            } else {
                entryObject[34] = BigDecimal.ZERO;
                entryObject[35] = BigDecimal.ZERO;
                entryObject[36] = BigDecimal.ZERO;
                entryObject[37] = null;

                entryObject[38] = BigDecimal.ZERO;
                entryObject[39] = BigDecimal.ZERO;
                entryObject[40] = BigDecimal.ZERO;
            }
            entryObject[41] = MRPUtil.convert(entry.getLong("cconfiguredcode"), 0L);
            entryObject[42] = MRPUtil.convert(entry.getLong("cdemandauxpty"), 0L);
            entryObject[43] = MRPUtil.convert(entry.getLong("ctracknumber"), 0L);
            entryObject[44] = MRPUtil.convert(entry.getLong("cdemandproject"), 0L);
            entryObject[45] = MRPUtil.convert(entry.getString(""), "");
            // 拓展字段赋值
            appendExtParams(fixedEntryParamSize, entryObject, entry, true, ctx, extPlugin);
            // By now the slots from 46 onward hold the extension values, in the plugin's field
            // order, each converted with that field's default.
            entrys.add(entryObject);
            // The threshold check runs after the row is added and before the counter is
            // incremented, so each flushed batch already includes the current row.
            if (entryCount == BATCH_INSERT_COUNT) {
                DB.executeBatch(route, beforeEntrySql.toString(), entrys);
                entrys.clear();
                entryCount = 0;
            }
            entryCount++;
            //供需明细子分录
            List<JSONObject> subEntryList = object.getSubEntrys();
            // Ids are fetched separately for each entry's sub-entries; the count equals that
            // entry's sub-entry list size.
            long[] subEntryIds = getIds(subEntryDt, subEntryList.size());
            //对子分录排序
            ASSSubEntrySortUtil.sort(subEntryList);
            // The list was sorted in place just above, before slots are filled, so fseq (index 48)
            // follows the sorted order.
            for (int j = 0; j < subEntryList.size(); j++) {
                JSONObject subEntry = subEntryList.get(j);
                List<Object[]> extSubEntryFields = extSubEntryInsertFields(ctx, extPlugin);
                int fixedSubEntryParamSize = 64;
                int subEntryParamSize = fixedSubEntryParamSize;
                if (extSubEntryFields != null && !extSubEntryFields.isEmpty()) {
                    subEntryParamSize = subEntryParamSize + extSubEntryFields.size();
                }
                Object[] subEntryObject = new Object[subEntryParamSize];
                // Links the sub-entry to its parent entry row through the parent's pre-generated
                // id.
                subEntryObject[0] = entryIds[i];
                subEntryObject[1] = subEntryIds[j];
                subEntryObject[2] = MRPUtil.convert(subEntry.getString("crequirebillno"), "");
                subEntryObject[3] = MRPUtil.convert(subEntry.getString("crequireseq"), "");
                subEntryObject[4] = MRPUtil.convert(subEntry.getString("clevel"), "");
                subEntryObject[5] = MRPUtil.convert(subEntry.getLong("cmaterial"), 0L);
                subEntryObject[6] = MRPUtil.convert(subEntry.getString("cmaterialattr"), "");
                subEntryObject[7] = subEntry.getDate("crequiredate") == null ? null
                        : new Timestamp(subEntry.getDate("crequiredate").getTime());
                subEntryObject[8] = MRPUtil.convert(subEntry.getBigDecimal("crequireqty"), BigDecimal.ZERO);
                subEntryObject[9] = subEntry.getDate("csupplydate") == null ? null
                        : new Timestamp(subEntry.getDate("csupplydate").getTime());
                subEntryObject[10] = MRPUtil.convert(subEntry.getBigDecimal("csupplyqty"), BigDecimal.ZERO);
                // Same source-entity-over-F7 precedence as getSupEntityType.
                if (StringUtils.isNotBlank(subEntry.getString("csupplysourceentity"))) {
                    subEntryObject[11] = MRPUtil.convert(subEntry.getString("csupplysourceentity"), "");
                } else {
                    subEntryObject[11] = MRPUtil.convert(subEntry.getString("csupplytypef7"), "");
                }
                subEntryObject[12] = MRPUtil.convert(subEntry.getString("csupplytype"), "");
                subEntryObject[13] = MRPUtil.convert(subEntry.getString("csupplybillno"), "");
                subEntryObject[14] = MRPUtil.convert(subEntry.getString("csupplybillseq"), "");
                subEntryObject[15] = MRPUtil.convert(subEntry.getString("csupplydetail"), "");
                subEntryObject[16] = MRPUtil.convert(subEntry.getLong("csupplyorg"), 0L);
                subEntryObject[17] = MRPUtil.convert(subEntry.getString("cisshortage"), "");
                subEntryObject[18] = MRPUtil.convert(subEntry.getString("cshortagetype"), "");
                subEntryObject[19] = MRPUtil.convert(subEntry.getBigDecimal("cshortageqty"), BigDecimal.ZERO);
                subEntryObject[20] = MRPUtil.convert(subEntry.getInteger("cleadtime"), 0);
                subEntryObject[21] = MRPUtil.convert(subEntry.getString("ccpstype"), "");
                subEntryObject[22] = MRPUtil.convert(subEntry.getLong("creplacedata"), 0L);
                subEntryObject[23] = MRPUtil.convert(subEntry.getInteger("creplacepriority"), 0);
                // As for entries, the CPS quantity and date are kept only in the
                // collaborative-planning environment.
                if (isAssCtx) {
                    subEntryObject[24] = MRPUtil.convert(subEntry.getBigDecimal(""), BigDecimal.ZERO);
                    subEntryObject[25] = subEntry.getDate("ccpsdate") == null ? null
                            : new Timestamp(subEntry.getDate("ccpsdate").getTime());
                } else {
                    subEntryObject[24] = BigDecimal.ZERO;
                    subEntryObject[25] = null;
                }
                subEntryObject[26] = MRPUtil.convert(subEntry.getString(""), "");
                subEntryObject[27] = MRPUtil.convert(subEntry.getString("cbomid"), "");
                subEntryObject[28] = MRPUtil.convert(subEntry.getString("cparentbomid"), "");
                subEntryObject[29] = MRPUtil.convert(subEntry.getBoolean("ciskeypart"), Boolean.FALSE);
                // A missing usage defaults to one rather than zero.
                subEntryObject[30] = MRPUtil.convert(subEntry.getBigDecimal("cusage"), BigDecimal.ONE);
                subEntryObject[31] = MRPUtil.convert(subEntry.getInteger("creqpriority"), 0);
                subEntryObject[32] = MRPUtil.convert(subEntry.getString("csupplyeenumstype"), "");
                subEntryObject[33] = MRPUtil.convert(subEntry.getBoolean("existkeypart"), Boolean.FALSE);
                subEntryObject[34] = MRPUtil.convert(subEntry.getLong("requireorg"), 0L);
                subEntryObject[35] = MRPUtil.convert(subEntry.getString("billid"), "");
                subEntryObject[36] = MRPUtil.convert(subEntry.getString("billentryid"), "");
                subEntryObject[37] = MRPUtil.convert(subEntry.getString("supplybillid"), "");
                subEntryObject[38] = MRPUtil.convert(subEntry.getString("supplybillentryid"), "");
                subEntryObject[39] = MRPUtil.convert(subEntry.getString("adjustsourcebillno"), "");
                subEntryObject[40] = MRPUtil.convert(subEntry.getString("supplyadjustsourcebillno"), "");
                subEntryObject[41] = MRPUtil.convert(subEntry.getString("creqsourcebillno"), "");
                subEntryObject[42] = MRPUtil.convert(subEntry.getLong("cdemandgroup"), 0L);
                subEntryObject[43] = MRPUtil.convert(subEntry.getString("demandbilltype"), "");
                subEntryObject[44] = MRPUtil.convert(subEntry.getString("demandbillf7"), "");
                subEntryObject[45] = MRPUtil.convert(subEntry.getBoolean("cisincreq"), Boolean.FALSE);
                subEntryObject[46] = MRPUtil.convert(subEntry.get("ptodependsourceno"), "");
                subEntryObject[47] = MRPUtil.convert(subEntry.get("dependsourceno"), "");
                // Zero-based position of the sub-entry within its sorted list.
                subEntryObject[48] = j;
                if (isAssCtx) {
                    subEntryObject[49] = MRPUtil.convert(subEntry.get("crequirecpsqty"), BigDecimal.ZERO);
                } else {
                    subEntryObject[49] = BigDecimal.ZERO;
                }
                subEntryObject[50] = MRPUtil.convert(subEntry.getLong("cmaterialgroup"), 0L);
                subEntryObject[51] = MRPUtil.convert(subEntry.getBoolean("cpurshortage"), Boolean.FALSE);
                subEntryObject[52] = MRPUtil.convert(subEntry.getLong("toprequireorg"), 0L);
                subEntryObject[53] = MRPUtil.convert(subEntry.getLong("topmaterial"), 0L);
                subEntryObject[54] = subEntry.getDate("topdemanddate") == null ? null
                        : new Timestamp(subEntry.getDate("topdemanddate").getTime());
                subEntryObject[55] = subEntry.getDate("pcpsdate") == null ? null
                        : new Timestamp(subEntry.getDate("pcpsdate").getTime());
                subEntryObject[56] = MRPUtil.convert(subEntry.getBoolean(""), Boolean.FALSE);
                subEntryObject[57] = MRPUtil.convert(subEntry.getLong("cconfiguredcode"), 0L);
                subEntryObject[58] = MRPUtil.convert(subEntry.getLong("cdemandauxpty"), 0L);
                subEntryObject[59] = MRPUtil.convert(subEntry.getLong("ctracknumber"), 0L);
                subEntryObject[60] = MRPUtil.convert(subEntry.getLong("csuptracknumber"), 0L);
                subEntryObject[61] = MRPUtil.convert(subEntry.getLong("cdemandproject"), 0L);
                subEntryObject[62] = MRPUtil.convert(subEntry.getLong("csupplyproject"), 0L);
                subEntryObject[63] = MRPUtil.convert(subEntry.getBoolean("cdemandauxptyplan"), Boolean.FALSE);
                // 拓展字段
                appendExtParams(fixedSubEntryParamSize, subEntryObject, subEntry, false, ctx, extPlugin);
                // Entries and sub-entries are flushed on separate counters, so sub-entry rows may
                // be sent to the database before the entry rows they point to.
                subEntrys.add(subEntryObject);
                //达到批量条数时先行入库
                if (subEntryCount == BATCH_INSERT_COUNT) {
                    DB.executeBatch(route, beforeSubEntrySql.toString(), subEntrys);
                    subEntrys.clear();
                    subEntryCount = 0;
                }
                subEntryCount++;
            }
        }
        //保存剩余的供需明细
        if (!entrys.isEmpty()) {
            // After the loop, whatever is still buffered is inserted: entries first, then
            // sub-entries.
            DB.executeBatch(route, beforeEntrySql.toString(), entrys);
            entrys.clear();
        }
        if (!subEntrys.isEmpty()) {
            DB.executeBatch(route, beforeSubEntrySql.toString(), subEntrys);
            subEntrys.clear();
        }
    }

    /**
     * Appends ",column" for each plugin field after the fixed column list, and adds nothing when
     * the plugin supplies none.
     */
    private static void appendExtFields(StringBuilder sql, boolean isEntry, IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        List<Object[]> extFields;
        if (isEntry) {
            extFields = extEntryInsertFields(ctx, extPlugin);
        } else {
            extFields = extSubEntryInsertFields(ctx, extPlugin);
        }
        if (extFields.isEmpty()) {
            return;
        }
        for (Object[] fields : extFields) {
            sql.append(",").append(fields[0]);
        }
    }

    /**
     * Adds one ",?" per extension field, so the placeholder count matches the columns added by
     * appendExtFields.
     */
    private static void appendExtPlaceholders(StringBuilder sql, boolean isEntry, IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        List<Object[]> extFields;
        if (isEntry) {
            extFields = extEntryInsertFields(ctx, extPlugin);
        } else {
            extFields = extSubEntryInsertFields(ctx, extPlugin);
        }
        if (extFields.isEmpty()) {
            return;
        }
        for (int i = 0; i < extFields.size(); i++) {
            sql.append(",?");
        }
    }

    /**
     * Fills the extension slots starting at index, reading element 1 as the JSON key and element 2
     * as the default. The array has room only because callers size it from the same plugin list.
     */
    private static void appendExtParams(int index, Object[] entryObject, JSONObject json, boolean isEntry, IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        List<Object[]> extFields;
        if (isEntry) {
            extFields = extEntryInsertFields(ctx, extPlugin);
        } else {
            extFields = extSubEntryInsertFields(ctx, extPlugin);
        }
        if (extFields.isEmpty()) {
            return;
        }
        for (Object[] field : extFields) {
            entryObject[index++] = MRPUtil.convert(json.get((String) field[1]), field[2]);
        }
    }

    /**
     * 批量获取id
     *
     * @param dt   实体类型
     * @param size 数量
     * @return 返回值
     */
    private static long[] getIds(IDataEntityType dt, int size) {
        // All ids for one list are generated in a single call.
        return ORM.create().genLongIds(dt, size);
    }

    /**
     * 更新运行日志中明细总数
     */
    public static void updateDetailAmount(IMRPEnvProvider ctx, IMRPExecuteLogRecorder lr, boolean isReCalc) {
        // A recalculation uses the source run log number and casts ctx to KDCloudASSEnv, so
        // isReCalc set to true needs that environment or a ClassCastException is thrown.
        String runLogNumber = ctx.getRunLogNumber();
        if (isReCalc) {
            KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;
            runLogNumber = assCtx.getSrcRunLogNumber();
        }
        QFilter filter = new QFilter("billno", "=", runLogNumber);
        String selectFields = "entryentity.subentryentity.id detailid";
        // A recalculation counts rows in the after entity; a first run counts rows in the before
        // entity, whose types saveDetailImpl uses for its ids.
        String entityName = isReCalc ? "mrp_materialdetail_after" : "mrp_materialdetail_before";
        DataSet dataSet = QueryServiceHelper.queryDataSet(ASSCreateMaterialDetailUtil.class.getName(),
                entityName, selectFields, filter.toArray(), null);
        // Counts the sub-entry ids of all entries under that run log number.
        int count = dataSet.count("detailid", false);
        dataSet.close();
        String msg = String.format(ResManager
                .loadKDString("", "ASSCreateMaterialDetailUtil_2", "",
                        new Object[0]), count);
        // The formatted message is put into the step log, and the log is saved immediately.
        lr.updateStepLog("entrydetailmsg", msg);
        lr.saveStepLog(false);
    }
}
