package kd.mmc.mrp.model.table.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.Fraction;
import kd.mmc.mrp.model.struct.ReplaceData;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 替换料方案工具类
 */
public class ReplaceUtil {

    private static final Log logger = LogFactory.getLog(ReplaceUtil.class);

    private static final String MRP_REPLACE_LOG = "mrp_replace_log";

    private static final String MAINENTRYENTITY = "mainentryentity";
    private static final String REQENTRYENTITY = "reqentryentity";

    /**
     * 计算替代品需求数量，
     * 数量 = 主替代品需求数量 *（替代品子件用量/主替代品子件用量）
     *
     * @param qty          主替代品需求数量
     * @param mainChildQty 主替代品单位用量
     * @param repRow       替代品 需求数据行
     * @return BigDecimal
     */
    public static BigDecimal calcReplaceMaterialQty(BigDecimal qty,
                                                    BigDecimal mainChildQty,
                                                    RequireRowData repRow,
                                                    IMRPEnvProvider ctx) {
        BigDecimal childQty = MRPUtil.toBigDecimal(repRow.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(repRow.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return MRPUtil.multiply(qty, childQty).divide(mainChildQty,unitPrecisionParam.scale,unitPrecisionParam.roundingMode);
    }

    /**
     * 对替代方案做初始化，
     * 设置替代料的需求行数据到 替代方案对象中
     *
     * @param replaceStruct 替代方案结构对象
     * @param row           需求数据行
     */
    public static void initRequireData4Replace(ReplaceStruct replaceStruct,
                                               RequireRowData row) {
        initRequireData4Replace(replaceStruct, row, false);
    }

    /**
     * 对替代方案做初始化，
     * 设置替代料的需求行数据到 替代方案对象中
     *
     * @param replaceStruct 替代方案结构对象
     * @param row           需求数据行
     */
    public static void initRequireData4Replace(ReplaceStruct replaceStruct,
                                               RequireRowData row,
                                               boolean isFlexPropMatch) {
        if (replaceStruct == null) {
            return;
        }
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        if (!isMatchReplaceMaterialStruct(mStruct, row, isFlexPropMatch)) {
            List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
            if (structs == null) {
                return;
            }
            for (ReplaceMaterialStruct struct : structs) {
                if (isMatchReplaceMaterialStruct(struct, row, isFlexPropMatch)) {
                    break;
                }
            }
        }
    }

    /**
     * 是否匹配替代结构（主替代、或者替代结构）
     *
     * @param mStruct
     * @param row
     * @return boolean
     */
    private static boolean isMatchReplaceMaterialStruct(ReplaceMaterialStruct mStruct,
                                                        RequireRowData row,
                                                        boolean isFlexPropMatch) {
        int replacepriority = MRPUtil.convert(
                row.getInteger(DefaultField.RequireField.REPLACEPRIORITY.getName())
                , 0).intValue();
        String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long mFlexId = MRPUtil.convert(
                row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName())
                , 0L);
        String key = isFlexPropMatch ?
                String.format("%s\u0001%s", mId, mFlexId) :
                mId;

        boolean isMatch = false;
        if (mStruct != null
                && mId.equals(mStruct.getMaterial())
                && replacepriority == mStruct.getPriority()
                && (!isFlexPropMatch || mFlexId.equals(mStruct.getMaterialAuxproperty()))) {
            // 判断改替代料 是否是 主替代料
            mStruct.setRequireRowData(row);
            isMatch = true;
        } else if (mStruct != null) {
            HashMap<String, RequireRowData> mStructs = mStruct.getRepMaterials();
            if (mStructs != null && mStructs.containsKey(key)) {
                if (replacepriority == mStruct.getPriority()) {
                    mStructs.put(key, row);
                    isMatch = true;
                }
            }
        }
        return isMatch;
    }

    /**
     * 根据物料及辅助属性 设置该物料的替代关系结构数据
     *
     * @param replaceStruct
     * @param row
     */
    public static void initRequireData4ReplaceByAuxProperty(IMRPEnvProvider ctx,
                                                            ReplaceStruct replaceStruct,
                                                            RequireRowData row) {
        initRequireData4Replace(replaceStruct, row, true);
    }

    /**
     * 判断需求行是否与替代结构中的主替代料匹配，主替代料丢失时返回 false
     */
    public static boolean isNoReplaceMaterialAndMainMaterial(IMRPEnvProvider ctx,
                                                             ReplaceStruct replaceStruct,
                                                             RequireRowData row) {
        boolean isFlexPropMatch = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        int replacepriority = MRPUtil.convert(
                row.getInteger(DefaultField.RequireField.REPLACEPRIORITY.getName())
                , 0).intValue();
        String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long mFlexId = MRPUtil.convert(
                row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName())
                , 0L);
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();

        if (mStruct == null) {
            //主替代料丢失时，不处理
            return false;
        }

        return (isFlexPropMatch ?
                mId.equals(mStruct.getMaterial())
                        && mFlexId.equals(mStruct.getMaterialAuxproperty())
                        && replacepriority == mStruct.getPriority()
                : mId.equals(mStruct.getMaterial())
                && replacepriority == mStruct.getPriority());
    }

    /**
     * 根据替代需求 在 替代结构中找到 对应项
     *
     * @param ctx
     * @param replaceStruct
     * @param row
     * @param isFlexPropMatch
     */
    public static ReplaceMaterialStruct getReplaceMaterialStructByReplaceRequire(IMRPEnvProvider ctx,
                                                                                 ReplaceStruct replaceStruct,
                                                                                 RequireRowData row,
                                                                                 boolean isFlexPropMatch) {

        int replacepriority = MRPUtil.convert(
                row.getInteger(DefaultField.RequireField.REPLACEPRIORITY.getName())
                , 0).intValue();
        String mId = String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName()));
        Long mFlexId = MRPUtil.convert(
                row.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName())
                , 0L);

        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();

        List<ReplaceMaterialStruct> structList = new ArrayList<>(replaceStruct.getReplaceMs().size() + 1);
        structList.add(mStruct);
        structList.addAll(replaceStruct.getReplaceMs());
        for (ReplaceMaterialStruct struct : structList) {
            boolean isMatch = isFlexPropMatch ?
                    mId.equals(struct.getMaterial())
                            && mFlexId.equals(struct.getMaterialAuxproperty())
                            && replacepriority == struct.getPriority()
                    : mId.equals(struct.getMaterial())
                    && replacepriority == struct.getPriority();
            if (isMatch) {//判断该需求是否匹配此替代结构
                return struct;
            }
        }
        return null;
    }

    /**
     * 根据需求行 获取需求行上的替代关系结构数据
     *
     * @param requireData
     * @return
     */
    public static ReplaceStruct getReplaceStructByRequire(RowData requireData) {
        Object value = requireData.getValue(DefaultField.RequireField.__REPLACE_STRUCT__.getName());
        if (value != null) {
            if (value instanceof String) {
                String json = (String) value;
                return SerializableUtils.fromSerializedString(json, ReplaceStruct.class);
            } else if (value instanceof ReplaceStruct) {
                return (ReplaceStruct) value;
            }
        }
        return null;
    }

    /**
     * 获取该需求下的所有替代方案涉及的物料
     * 主方案 + 组替代方案，排除重复物料
     *
     * @param requireData
     * @return
     */
    public static Set<String> getReplaceMaterialCol(RowData requireData) {

        Set<String> res = new HashSet<>(16);
        if (requireData == null) {
            return res;
        }
        ReplaceStruct replaceStruct = getReplaceStructByRequire(requireData);

        if (replaceStruct == null) {
            return res;
        }
        return getReplaceMaterialCol(replaceStruct);
    }

    /**
     * 获取替代结构 上的所有替代物料
     * 主方案 + 组替代方案，排除重复物料
     *
     * @param replaceStruct 替代结构
     */
    public static Set<String> getReplaceMaterialCol(ReplaceStruct replaceStruct) {
        Set<String> res = new HashSet<>(16);
        ReplaceMaterialStruct mStruct = replaceStruct.getMainReplaceM();
        addReplaceStructMaterials(mStruct, res);
        List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();
        if (structs == null) {
            return res;
        }
        for (ReplaceMaterialStruct struct : structs) {
            addReplaceStructMaterials(struct, res);
        }
        return res;
    }

    /**
     * 添加 替代结构 上的替代物料到物料结合中
     *
     * @param mStruct
     * @param res
     */
    private static void addReplaceStructMaterials(ReplaceMaterialStruct mStruct, Set<String> res) {
        if (mStruct != null) {
            res.add(mStruct.getMaterial());
            if (mStruct.getRepMaterials() != null) {
                for (String key : mStruct.getRepMaterials().keySet()) {
                    String[] strs = key.split("\u0001");
                    res.add(strs[0]);
                }
            }
        }
    }

    /**
     * 原样返回供给行索引集合
     *
     * @param supplyTbl     供给清单 对象
     * @param supplys       供给行 索引集合
     * @param replaceStruct 方案
     * @return supplys
     */
    @Deprecated
    public static List<Integer> sortByReplace(SupplymentDataTable supplyTbl,
                                              List<Integer> supplys,
                                              ReplaceStruct replaceStruct) {
        return supplys;
    }

    /**
     * 返回空集合
     *
     * @param supplyTbl     供给清单 对象
     * @param requireData   需求数据行
     * @param unFullRequires 该需求上未满足的替代需求集合
     *
     * @return List【RequireRowData】
     */
    @Deprecated
    public static List<RequireRowData> replaceOp(List<RequireRowData> unFullRequires,
                                                 SupplymentDataTable supplyTbl,
                                                 RequireRowData requireData,
                                                 IMRPEnvProvider ctx){
        return new ArrayList<>(0);
    }

    /**
     * 根据 替代物料数量 替代结构，生成本次替代操作日志
     *  @param ctx             环境
     * @param replaceStruct   替代结构
     * @param newChildren     新的替代方案数据
     * @return List【DynamicObject】需要保存的动态对象
     */
    @Deprecated
    public static List<DynamicObject> createReplaceLog(IMRPEnvProvider ctx,
                                                       ReplaceStruct replaceStruct,
                                                       List<RequireRowData> newChildren){
        return createReplaceLog(ctx, replaceStruct, newChildren, BigDecimal.ZERO);
    }

    /**
     *
     * @param repMap 替代物料map
     * @param key 需求key
     * @param replaceDatas 处理结果
     * @param rowData 需求数据
     */
    @Deprecated
    public static void replaceMaterialHandle(Map<String, Set<String>> repMap, String key,
                                             Map<String, ReplaceData> replaceDatas, RequireRowData rowData){

    }

    /**
     * 根据 替代物料数量 替代结构，生成本次替代操作日志
     *
     * @param ctx             环境
     * @param replaceStruct   替代结构
     * @param newChildren     新的替代方案数据
     * @param sumRqty         替换前需求数量
     * @return List【DynamicObject】需要保存的动态对象
     */
    @SuppressWarnings("Duplicates")
    public static List<DynamicObject> createReplaceLog(IMRPEnvProvider ctx,
                                                       ReplaceStruct replaceStruct,
                                                       List<RequireRowData> newChildren,
                                                       BigDecimal sumRqty){
        boolean isFlexPropMatch = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        Map<String, ReplaceData> replaceDatas = new LinkedHashMap<>(newChildren.size());
        Map<String, Integer> repkey2Idx = new HashMap<>(newChildren.size());
        for (RequireRowData rowData : newChildren) {
            String key = getKeyByReplaceRequire(isFlexPropMatch, rowData);
            ReplaceData data = new ReplaceData();
            data.setMaterial(String.valueOf(rowData.getValue(RequireField.MATERIAL.getName())));
            data.setReplaceMethod(
                MRPUtil.convert(rowData.getValue(RequireField.REPLACEMETHOD.getName()), ""));
            data.setReplaceStra(
                MRPUtil.convert(rowData.getValue(RequireField.REPLACESTRA.getName()), ""));
            data.setRequireRowData(rowData);
            replaceDatas.put(key, data);
        }

        recordRequireIdxByReplaceMaterialStruct(isFlexPropMatch, mainStruct, repkey2Idx);
        if (replaceStruct.getReplaceMs() != null) {
            for (ReplaceMaterialStruct struct : replaceStruct.getReplaceMs()) {
                recordRequireIdxByReplaceMaterialStruct(isFlexPropMatch, struct, repkey2Idx);
            }
        }

        return handleReplaceLog(ctx, replaceDatas, mainStruct, sumRqty, repkey2Idx);
    }

    private static void recordRequireIdxByReplaceMaterialStruct(boolean isFlexPropMatch,
                                                                ReplaceMaterialStruct struct,
                                                                Map<String, Integer> repkey2Idx) {
        if (struct.getRequireRowData() != null
            && struct.getRequireRowData().getRowIdx() >= 0) {
            repkey2Idx.put(getKeyByReplaceRequire(isFlexPropMatch, struct.getRequireRowData()),
                struct.getRequireRowData().getRowIdx());
        }
        if (struct.getRepMaterials() != null) {
            for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                if (entry.getValue() != null
                    && entry.getValue().getRowIdx() >= 0) {
                    repkey2Idx.put(getKeyByReplaceRequire(isFlexPropMatch, entry.getValue()),
                        entry.getValue().getRowIdx());
                }
            }
        }
    }

    private static String getKeyByReplaceRequire(boolean isFlexPropMatch, RequireRowData rowData) {
        String mid = String.valueOf(rowData.getValue(RequireField.MATERIAL.getName()));
        if (isFlexPropMatch) {
            mid = String.format("%s\u0001%s", mid, MRPUtil.convert(rowData
                    .getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L));
        }
        String priority = String.valueOf(rowData.getValue(RequireField.REPLACEPRIORITY.getName()));
        return MRPRuntimeConsts.getGroupKey(mid, priority);
    }


    /**
     * 根据 替代物料数量 替代结构，
     * 生成本次替代操作日志
     *
     * @param ctx             环境
     * @param replaceDatas    替代数据集合（累加好的数据）
     * @param mainStruct      替代结构
     * @return List 需要保存的动态对象
     */
    @Deprecated
    public static List<DynamicObject> handleReplaceLog(IMRPEnvProvider ctx,
                                                       Map<String, ReplaceData> replaceDatas,
                                                       ReplaceMaterialStruct mainStruct){
        return handleReplaceLog(ctx, replaceDatas, mainStruct, BigDecimal.ZERO, new HashMap(0));
    }

    /**
     * 根据 替代物料数量 替代结构，
     * 生成本次替代操作日志
     *
     * @param ctx             环境
     * @param replaceDatas    替代数据集合（累加好的数据）
     * @param mainStruct      替代结构
     * @param sumRqty         替换前需求数量
     * @return List 需要保存的动态对象
     */
    @SuppressWarnings({ "Duplicates", "unchecked", "rawtypes" })
    public static List<DynamicObject> handleReplaceLog(IMRPEnvProvider ctx,
                                                       Map<String, ReplaceData> replaceDatas,
                                                       ReplaceMaterialStruct mainStruct,
                                                       BigDecimal sumRqty,
                                                       Map<String, Integer> repkey2Idx){
        if (replaceDatas.isEmpty()) {
            return Collections.emptyList();
        }
        RequireRowData mainRequireData = mainStruct.getRequireRowData();

        Long unitId = MRPUtil.convert(mainRequireData.getValue(RequireField.BASEUNIT.getName()), 0L);

        Long auxpty = MRPUtil.convert(mainRequireData.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);

        List<DynamicObject> saves = new ArrayList<>(replaceDatas.size());
        ReplaceData replaceData;
        RequireRowData rowData;
        List<RequireRowData> dataList;
        String[] key;
        HashMap<String, RequireRowData> map = mainStruct.getRepMaterials();
        Fraction ratio;
        BigDecimal qty;
        Long repUnitId;
        String sourceno;
        Long requireorg;
        Long replace;
        String benchMarkGroupNo = MRPUtil.convert(ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name()), "");
        Object isBenchMarkBalance = ctx.getLocalParams(LocalParamField.IS_BENCH_MARK_BALANCE.name());

        for (Map.Entry<String, ReplaceData> entry : replaceDatas.entrySet()) {
            replaceData = entry.getValue();
            key = MRPRuntimeConsts.splitDataKey(entry.getKey());
            rowData = replaceData.getRequireRowData();
            dataList = replaceData.getDataList();
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(MRP_REPLACE_LOG);
            data.set("runlogno", ctx.getRunLogNumber());
            data.set("runlog", ctx.getRunLog().getPkValue());

            data.set("material", Long.valueOf(replaceData.getMaterial()));
            data.set("repmaterial", Long.valueOf(key[0]));
            data.set("bomnumber", String.valueOf(rowData.getValue(RequireField.PARENT_BOMNUMBER.getName())));
            ratio = getMainReplaceRatio(rowData);
            qty = MRPUtil.toBigDecimal(rowData.getValue(RequireField.QTY.getName()));
            data.set("requireqty", ratio.multiply(qty, 10, RoundingMode.HALF_UP));
            data.set("repqty", qty);
            data.set("sumrqty", sumRqty);
            repUnitId = MRPUtil.convert(rowData.getValue(RequireField.BASEUNIT.getName()), 0L);
            data.set("requnit", repUnitId);
            data.set("unit", repUnitId);
            sourceno = String.valueOf(rowData.getValue(RequireField.__REQUIRE_SOURCE__.getName()));
            data.set("sourceno", StringUtils.equals(sourceno, "null")?"":sourceno);
            data.set("billid", rowData.getString(RequireField.BILLID.getName()));
            data.set("billentryid", rowData.getString(RequireField.BILLENTRYID.getName()));
            replace = MRPUtil.convert(rowData.getValue(RequireField.REPLACEPLAN.getName()), 0L);
            data.set("replace", replace);
            data.set("replacestra", replaceData.getReplaceStra());
            data.set("replacemethod", replaceData.getReplaceMethod());
            Long repauxpty = MRPUtil.convert(rowData.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
            data.set("repauxpty", repauxpty);
            data.set("auxpty", repauxpty);
            requireorg = MRPUtil.convert(rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
            data.set("requireorg", requireorg);
            data.set("reppriority", MRPUtil.convert(rowData.getValue(RequireField.REPLACEPRIORITY.getName()), -1));
            data.set("isreplaceplanmm",
                MRPUtil.convert(
                    rowData.getValue(RequireField.ISREPLACEPLANMM.getName())
                    , false));

            data.set("replaceratio", MRPUtil.convert(rowData.getValue(RequireField.REPLACERATIO.getName()), BigDecimal.ZERO));
            data.set("isratiosplit", MRPUtil.convert(rowData.getValue(RequireField.ISRATIOSPLIT.getName()), false));
            data.set("grouprepclass", MRPUtil.convert(rowData.getValue(RequireField.GROUPREPCLASS.getName()), ""));
            data.set("cpsreplacetype", MRPUtil.convert(rowData.getValue(RequireField.CPSREPLACETYPE.getName()), ""));
            if (MRPUtil.convert(isBenchMarkBalance, false)) {
                data.set("benchmarkgroup", benchMarkGroupNo);
            } else {
                data.set("replace_packageno", benchMarkGroupNo);
            }
            data.set("dependsourceno", MRPUtil.convert(rowData.getValue(RequireField.__REPLACE_KEY__.getName()), ""));
            String benchMarkStr = rowData.getString(RequireField.BENCHMARK.getName());
            Long benchmaterial = 0L;
            if (benchMarkStr != null){
                Set<String> set = new HashSet<>(JSON.parseArray(benchMarkStr,String.class));
                for (String str : set){
                    if (StringUtils.isNotBlank(str)){
                        String[] split = str.split("\u0001");
                        if (split.length > 1) {
                            benchmaterial = Long.parseLong(split[1]);
                        }
                    }
                }
            }
            data.set("benchmaterial", benchmaterial);
            data.set("isbyqty", MRPUtil.convert(rowData.getValue(RequireField.ISBYQTY.getName()), false));
            if (isByQtySub(rowData)) {
                ByQtyStruct byQtyStruct = getByQtyStruct(ctx, rowData);
                if (byQtyStruct != null){
                    BigDecimal byqty = byQtyStruct.getSumqty();
                    data.set("byqty", byqty);
                    BigDecimal unallocatedqty = byQtyStruct.getCurRemainQtyByIdx(repkey2Idx.getOrDefault(entry.getKey(),-1));
                    data.set("allocatedqty", byqty.subtract(unallocatedqty));
                    data.set("unallocatedqty", unallocatedqty);
                }
            }
            data.set("qtynumerator", MRPUtil.convert(rowData.getValue(RequireField.__CHILDNUMERATOR__.getName()), BigDecimal.ZERO));
            data.set("qtydenominator", MRPUtil.convert(rowData.getValue(RequireField.__CHILDDENOMINATOR__.getName()), BigDecimal.ZERO));
            buildEntry(map==null ? new ArrayList<>(0) : map.values(), dataList, data, ratio.multiply(qty, 10, RoundingMode.HALF_UP), unitId, repUnitId, mainStruct.getMaterial(), key[0], ctx, mainRequireData, rowData);
            saves.add(data);
        }
        return saves;
    }

    public static void buildEntry(Collection<RequireRowData> mDataList,
                                  Collection<RequireRowData> dataList,
                                  DynamicObject data,
                                  BigDecimal qty,
                                  Long unitId,
                                  Long repUnitId,
                                  String mid,
                                  String reqMid,
                                  IMRPEnvProvider ctx,
                                  RequireRowData mainRequireData,
                                  RequireRowData rowData) {

    }

    /**
     * 淘汰掉 替代方案中 需求数据行为 null 的替代项
     * <br/>
     * 没有主替代或者替代列表为 null 时抛出异常
     *
     * @param replaceStruct
     */
    public static void removeInvalidationData(ReplaceStruct replaceStruct) {
        if (replaceStruct == null) {
            return;
        }
        ReplaceMaterialStruct mainReplaceM = replaceStruct.getMainReplaceM();
        List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
        if (mainReplaceM == null
                || repList == null) {
            // 如果没有主替代或者 替代列表为null，抛出异常，阻止程序继续向下执行
            DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(replaceStruct.getBOMId()),
                    "pdm_mftbom", "id,number");
            String bomNumber = bom == null ? " " : bom.getString("number");
            DynamicObject replace = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(replaceStruct.getId()),
                    "mpdm_replaceplan", "id,number,name");
            String replaceName = replace == null ? " " : replace.getString("name");
            throw new KDBizException(Errors.getBomReplaceStructError(), bomNumber, replaceName);
        }
        HashMap<String, RequireRowData> map = mainReplaceM.getRepMaterials();
        if (map != null) {
            map.entrySet().removeIf(entry -> entry.getValue() == null);
        }
        repList.removeIf(replaceMaterialStruct -> replaceMaterialStruct.getRequireRowData() == null);
        for (ReplaceMaterialStruct struct : repList) {
            HashMap<String, RequireRowData> reqMap = struct.getRepMaterials();
            if (reqMap != null) {
                reqMap.entrySet().removeIf(entry -> entry.getValue() == null);
            }
        }
    }

    /**
     * 空实现
     *
     * @param newChildren   新的替代方案数据
     * @param replaceStruct 替代结构
     * @param qty           主替代需求数量
     * @param ctx           环境
     */
    public static void restorePlanOrder(List<RequireRowData> newChildren,
                                        ReplaceStruct replaceStruct,
                                        BigDecimal qty,
                                        IMRPEnvProvider ctx) {

    }

    /**
     * 获取替代方案唯一标识
     *
     * @param ctx
     * @param requireData
     * @return
     */
    public static String getReplaceKey(IMRPEnvProvider ctx, RequireRowData requireData) {
        boolean isFlexPropMatch = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        String mId = String.valueOf(requireData.getValue(RequireField.MATERIAL.getName()));
        Long aux = MRPUtil.convert(requireData.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
        return isFlexPropMatch ? String.format("%s\u0001%s", mId, aux) : mId;
    }

    /**
     * @param ctx    环境
     * @param supply 供给数据行
     */
    public static String getSupplyReplaceKey(IMRPEnvProvider ctx, RowData supply) {
        boolean isFlexPropMatch = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        String mId = String.valueOf(supply.getValue(SupplyField.MATERIAL.getName()));
        Long aux = MRPUtil.convert(supply.getValue(SupplyField.MATERIALFLEXPROPS.getName()), 0L);
        return isFlexPropMatch ? String.format("%s\u0001%s", mId, aux) : mId;
    }

    /**
     * @param ctx    环境
     * @param struct 替代物料结构
     */
    public static String getReplaceKey(IMRPEnvProvider ctx, ReplaceMaterialStruct struct) {
        boolean isFlexPropMatch = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        return isFlexPropMatch ? String.format("%s\u0001%s", struct.getMaterial(),
                struct.getMaterialAuxproperty()) : struct.getMaterial();
    }

    public static List<RequireRowData> restorePlanOrderByReplaceLog(List<RequireRowData> newChildren,
                                                                    ReplaceStruct replaceStruct,
                                                                    BigDecimal qty,
                                                                    IMRPEnvProvider ctx) {
        List<RequireRowData> result = new ArrayList<>(16);
        ReplaceMaterialStruct mainStruct = replaceStruct.getMainReplaceM();
        RequireRowData requireData = mainStruct.getRequireRowData();
        HashMap<String, RequireRowData> mainAuxDatas = mainStruct.getRepMaterials();
        if (mainAuxDatas == null) {
            mainAuxDatas = new HashMap<>(0);
        }
        HashMap<String, BigDecimal> mainReqQtys = new HashMap<>(mainAuxDatas.size() + 1);
        String repKey = getReplaceKey(ctx, requireData);
        mainReqQtys.put(repKey, qty);
        BigDecimal mQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.__CHILDQTY__.getName()));
        for (Map.Entry<String, RequireRowData> entry : mainAuxDatas.entrySet()) {
            BigDecimal auxQty = calcReplaceMaterialQty(qty, mQty, entry.getValue(), ctx);
            mainReqQtys.put(entry.getKey(), auxQty);
        }

        HashMap<String, RequireRowData> replaceRows = new HashMap<>(16);
        BigDecimal rowQty;
        BigDecimal mainQty;
        String replaceKey;
        List<RequireRowData> repResult = new ArrayList<>(16);
        for (RequireRowData rowData : newChildren) {
            replaceKey = getReplaceKey(ctx, rowData);
            rowQty = MRPUtil.toBigDecimal(rowData.getValue(RequireField.QTY.getName()));
            mainQty = mainReqQtys.get(replaceKey);
            if (mainQty == null) {
                replaceRows.put(replaceKey, rowData);
                repResult.add(rowData);
                continue;
            }
            mainQty = mainQty.subtract(rowQty);
            mainReqQtys.put(replaceKey, mainQty);
            result.add(rowData);
        }

        // 未出现在替代需求行中的替代物，都需要创建出一行0数量的需求行
        List<ReplaceMaterialStruct> structs = replaceStruct.getReplaceMs();

        for (ReplaceMaterialStruct struct : structs) {
            // 替代方案中的替代物 如果在 替代需求行中没有找到，需要 补 0数量行
            replaceKey = getReplaceKey(ctx, struct.getRequireRowData());
            RequireRowData rowData = replaceRows.get(replaceKey);
            HashMap<String, RequireRowData> reps = struct.getRepMaterials();
            if (rowData == null) {
                addReplaceRequire(struct.getRequireRowData(), BigDecimal.ZERO, "", repResult, ctx);
                if (reps != null) {
                    for (Map.Entry<String, RequireRowData> entry : reps.entrySet()) {
                        if (entry.getValue() != null) {
                            addReplaceRequire(entry.getValue(), BigDecimal.ZERO, "", repResult, ctx);
                        }
                    }
                }
            }
        }
        // 如果最后空空如也，那就直接补主替代行到结果中
        if (result.isEmpty()) {
            addReplaceRequire(mainStruct.getRequireRowData(), BigDecimal.ZERO, "", result, ctx);
            if (mainStruct.getRepMaterials() != null) {
                for (Map.Entry<String, RequireRowData> entry : mainStruct.getRepMaterials().entrySet()) {
                    if (entry.getValue() != null) {
                        addReplaceRequire(entry.getValue(), BigDecimal.ZERO, "", result, ctx);
                    }
                }
            }
        }
        // 补0数量 替代件，到最后面
        result.addAll(repResult);
        return result;
    }

    /**
     * 添加 替代需求 并填充依赖字段数据 信息
     *
     * @param requireRowData 替代需求数据
     * @param rowQty         替换需求数量
     * @param replaceMs      替代物料
     * @param result         需求集合
     */
    private static void addReplaceRequire(RequireRowData requireRowData,
                                          BigDecimal rowQty,
                                          String replaceMs,
                                          List<RequireRowData> result,
                                          IMRPEnvProvider ctx) {
        RequireRowData copy = requireRowData.clone();
        copy.update(RequireField.QTY.getName(), BigDecimal.ZERO);
        copy.update(RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
        copy.update(RequireField.__REPLACE_QTY__.getName(), rowQty);
        copy.update(RequireField.__REPLACE_MATERIAL__.getName(), replaceMs);

        result.add(DataBalanceUtil.fillDependentRequire(null, copy, ctx));
    }

    /**
     * 是否是新协同
     *
     * @param sup
     * @return
     */
    @SuppressWarnings("Duplicates")
    public static boolean isNewCollaborate(RowData sup) {
        String billEntity = sup.getString(SupplyField.BILL_ENTITY.getName());
        String module = sup.getString(CommonField.__MODEL_NUMBER__.name());
        return StringUtils.equalsIgnoreCase(billEntity, "mrp_collaborativeorder")
                && (StringUtils.startsWith(module, ResManager.loadKDString("新创建", "ReplaceUtil_0", "mmc-mrp-mservice"))
                || StringUtils.startsWith(module, ResManager.loadKDString("新建", "ReplaceUtil_1", "mmc-mrp-mservice")));
    }

    /**
     * 是否按比例替代 拆分替代需求
     *
     * @return
     */
    public static boolean isByRatioSplitReplaceRequire(CalEnv ctx) {
        PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
        String replaceSplit = (String) planModel.getPlanDataByParam("replaceratiosplit", "A");
        //获取单据类型是否为替代拆分原始需求为 "按比例拆分"
        return "B".equals(replaceSplit);
    }

    /**
     * 虚拟件 是否参考 供给字段供需平衡
     *
     * @param ctx 环境
     * @return
     */
    public static boolean isVirRequireMatchSupply(CalEnv ctx) {
        return (Boolean) getPlanFiledValueByCfgItem(ctx, EnvCfgItem.VIRTUAL_PART_CONSIDER_SUPPLY_FIELDKEY, false);
    }

    /**
     * 删除跳档订单无需求时 是否删除订单
     *
     * @param ctx 环境
     * @return
     */
    public static boolean isDeleteJumpOrder(CalEnv ctx) {
        return (Boolean) getPlanFiledValueByCfgItem(ctx, EnvCfgItem.DELETE_JUMP_ORDER_FIELDKEY, true);
    }

    /**
     * 获取方案字段值
     *
     * @param ctx         环境
     * @param cfgItem     环境参数属性
     * @param defaultFlag 默认值
     * @return
     */
    public static Object getPlanFiledValueByCfgItem(CalEnv ctx, EnvCfgItem cfgItem, Object defaultFlag) {
        String fieldKey = MRPUtil.convert(ctx.getCfgValue(cfgItem), "");
        if ("NONE".equalsIgnoreCase(fieldKey) || kd.bos.util.StringUtils.isEmpty(fieldKey)) {
            return defaultFlag;
        }
        PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
        return planModel.getPlanDataByParam(fieldKey, defaultFlag);
    }

    /**
     * 是否为 按数量替代的替代料
     * <br/>
     * 1.首先替代方案正确配置了 按数量替代的替代策略，
     * <br/>
     * 2.当前物料需求是由替代方案上的替代物 生成的，
     * 为自身不是 主替代物，只是为替代物
     *
     * @param requireData 主替代 或 替代件
     * @return
     */
    public static boolean isByQtySub(RequireRowData requireData) {
        boolean isbyqty = MRPUtil.convert(requireData.getValue(RequireField.ISBYQTY.getName()), false);
        if (isbyqty) {
            // 判断是否是主替代，
            boolean isDepend = MRPUtil.convert(requireData.getValue(RequireField.__ISDEPENDENT__.getName()), false);
            if (isDepend){
                //主替代时，替代方式应该为 替代
                String replacemethod = requireData.getString(RequireField.REPLACEMETHOD.getName());
                return ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod);
            }
            return true;
        }
        return false;
    }

    /**
     * 获取按数量替代 的 物料替换剩余数量表
     *
     * @param ctx        环境
     * @param requireData 需求数据行
     * @return
     */
    private static Map<String, ByQtyStruct> getProduct2MAllocateQty(IMRPEnvProvider ctx, RequireRowData requireData) {
        Long product = MRPUtil.convert(requireData.getValue(RequireField.__PARENT_MATERIAL__.getName()), 0L);
        if (product <= 0L) {
            product = MRPUtil.convert(requireData.getValue(RequireField.PRODUCT.getName()), 0L);
        }
        Integer srcIdx =  MRPUtil.convert(requireData.getValue(RequireField.__IS_SRC_INTERNAL_.getName()),-1);
        srcIdx = srcIdx >= 0 ? srcIdx : requireData.getRowIdx();
        Long requireOrg = MRPUtil.convert(ctx.requireDatas().getValue(RequireField.SUPPLYORGUNIT.getName(),srcIdx), 0L);
        if (requireOrg <= 0L) {
            requireOrg = MRPUtil.convert(ctx.requireDatas().getValue(RequireField.PRODUCTIONORGUNIT.getName(),srcIdx), 0L);
        }
        String key = String.format("%s\u0001%s", requireOrg, product);
        return ctx.getProduct2MAllocateQty().getOrDefault(key, new HashMap<>(0));
    }

    /**
     * 获取需求物料的按数量替代结构
     *
     * @param ctx
     * @param requireData
     * @return
     */
    public static ByQtyStruct getByQtyStruct(IMRPEnvProvider ctx, RequireRowData requireData) {
        String material = String.valueOf(requireData.getValue(RequireField.MATERIAL.getName()));
        Map<String, ByQtyStruct> repMaterialQty = getProduct2MAllocateQty(ctx, requireData);
        return repMaterialQty.get(material);
    }

    /**
     * 获取 主替代物 在 替换方案中 原始的 替换比例，
     * 取不到有效比例时返回 1
     *
     * @return
     */
    public static Fraction getMainReplaceRatio(RequireRowData requireData) {
        Object ratio = requireData.getValue(RequireField.__MAIN_REPLACE_RATIO__.getName());
        if (ratio instanceof Fraction) {
            return (Fraction) ratio;
        } else if (ratio instanceof JSONObject) {
            JSONObject jsonRatio = (JSONObject) ratio;
            BigInteger numerator = jsonRatio.getBigInteger("numerator");
            BigInteger denominator = jsonRatio.getBigInteger("denominator");
            if (numerator != null && denominator != null && !denominator.equals(BigInteger.ZERO)){
                return new Fraction(numerator, denominator);
            }
        }
        return Fraction.ONE;
    }
}
