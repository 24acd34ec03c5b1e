package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.replace.CpsReplaceType;
import kd.mmc.mrp.model.enums.replace.ReplaceStrategy;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.BenchMarkUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.mservice.GenOrderBomService;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

public class BOMStructDataTable extends AbstractResModelDataTable implements Serializable {
    private static final long serialVersionUID = 1L;




    //BOM-可使用组织
    private Map<Long, Set<Long>> shareCache = new HashMap<>();

    //key-数据实体+控制策略 val-key-创建组织 val-BOM主键
    private Map<String, Map<Long, Set<Long>>> ctrlStrategyCache = new HashMap<>(2);

    //供需组织范围
    private Set<Long> requireOrgs;

    //计算低阶码的字段
    private Set<String> llcMetricsCols;

    //低阶码-物料
    private List<Set<String>> llc = new ArrayList<>();

    private Set<String> requireMaterials = new HashSet<>();

    private Map<String, Set<String>> mergeGroups = new HashMap<>();

    private Map<Set<String>, Integer> materialGroup2LLC = new HashMap<>();

    private Map<Set<String>, Boolean> benchMarkMaterialGroup = new HashMap<>();

    private Map<String, Integer> material2LLC = new HashMap<>();

    private Map<String, Integer> material2OrigLLC = new HashMap<>();

    /**
     * 对标组中的替换方
     */
    private Map<Long, Set<String>> benchMarkReplacePlan = new HashMap<>();

    /**
     * 低阶码不在同一层的替代方案
     */
    private Set<Long> notSameLevelReps = new HashSet<>(2);

    private Map<String, Set<String>> origMergeGroups = new HashMap<>();

    private Map<String, Set<String>> dependMergeGroups = new HashMap<>();

    private Set<String> sended = new HashSet<>();

    private HashMap<String, ReplaceStruct> mainMaterialGroup = new HashMap<>(0);

    private MRPORGUtil orgUtil = new MRPORGUtil();

    /**
     * 超级BOM集合
     */
    private GridData superBomDatas;

    //超级BOM索引
    private Map<Long, Integer> entryId2SuperBom = new HashMap<>();

    private final Set<String> alreadyDynamicRestoreBOMMaterial = new HashSet<>(16);

    private HashMap<Integer, Map<String, Object>> tinyRowUpdates = new HashMap<>();

    private MRPRedisStore cache;

    public GridData getSuperBomDatas() {
        return superBomDatas;
    }

    @Override
    public String getLogo(Object[] row) {
        MtPlanInfoModel planInfoModel = (MtPlanInfoModel) runParam.getService(MtPlanInfoModel.class);
        //单据号
        Object value = row[getColIdx().get(DefaultField.BOMField.BOMNUMBER.getName())];
        //行号
        Object seq = row[getColIdx().get(DefaultField.BOMField.BOMENTRYSEQ.getName())];
        //子项物料
        Object material = row[getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName())];
        String name= value==null?null:String
                .format(ResManager.loadKDString("", "BOMStructDataTable_5", "", new Object[0]),
                        value.toString(), seq==null?0:seq);
        if (name==null){
            value = row[getColIdx().get(DefaultField.BOMField.BOMID.getName())];
            name=value==null?null:String.format("BOMID(%s)-", value.toString());
        }
        if (material != null){
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name = name + String.format(
                    ResManager.loadKDString("", "BOMStructDataTable_6", "", new Object[0]),
                    number);
        }
        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = DefaultField.BOMField.getAlias4Name(name);
        if (alias==null){
            alias=name;
        }

        return alias;
    }

    @Deprecated
    public BOMStructDataTable() {
        superBomDatas = new GridData("");
        index.put(DefaultField.CommonField.MATERIAL.name(), new ColumnDatas());
        index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
    }

    public BOMStructDataTable(CalEnv param, Set<String> indexCols, Set<String> llcMetricsCols) {
        super(param, indexCols);
        index.put(DefaultField.BOMField.PARENT.name(), new ColumnDatas());
        index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
        this.llcMetricsCols = llcMetricsCols;
        cache = MRPCacheManager.getDStore(runParam.getMRPContextId());
        boolean isEnable = (Boolean) param.getCfgValue(EnvCfgItem.ENABLE_BOM_COMPRESS_STORAGE);
        if (isEnable){
            srcDatas = new GridData("MEM-COMPRESS", (IMRPEnvProvider) runParam);
            superBomDatas = new GridData("MEM-COMPRESS", (IMRPEnvProvider) runParam);
        }else {
            superBomDatas = new GridData((IMRPEnvProvider) runParam);
        }
    }

    public void setLLCMetrics(Set<String> llcMetricsCols) {
        this.llcMetricsCols = llcMetricsCols;
    }

    public Set<String> getLLCMetrics() {
        return this.llcMetricsCols;
    }

    public Set<String> getRequireMaterials() {
        return requireMaterials;
    }

    public void setRequireMaterials(Set<String> requireMaterials) {
        this.requireMaterials = requireMaterials;
    }

    public void restoreDatas(List<Object[]> datas) {
        restoreDatas(datas.iterator());
    }

    /**
     * 批量初始化对象
     */

    public void restoreDatas(Iterator<Object[]> datas) {
        boolean isDynamicBOM = (Boolean) runParam.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
        int j = srcDatas.getDatas().size()-1;
        while (datas.hasNext()) {
            j++;
            Object[] row = datas.next();
            srcDatas.getDatas().add(row);
            Object[] expandRow = row;
            boolean isZipRow = isZipRow(row);
            if (isZipRow){
                if (isDynamicBOM){
                    int idx = getZipRowColIdx(DefaultField.BOMField.ENTRYID.getName());
                    row[0] = getCol(DefaultField.BOMField.ENTRYID.getName()).getFirstNoCheck(row[idx]);
                }
                expandRow = fetchRow(j).getValues();
            }
            for (Map.Entry<String, ColumnDatas> entry : index.entrySet()) {
                Integer idx = colIdx.get(entry.getKey());
                if (idx == null) {
                    continue;
                }
                index.get(entry.getKey()).put((Comparable) expandRow[idx], j);
            }
            if (!isZipRow){
                refreshShareSettings(expandRow);
            }
        }
        batchRefreshShareSettings();
    }



    /**
     * 判断当前使用的BOM主法，是否可用
     * @param bomFid
     * @param orgId
     * @return
     */
    public boolean isUsableBom(Long bomFid,Long orgId){
        Set<Long> value = shareCache.get(bomFid);
        return value!=null && value.contains(orgId);
    }

    public Map<Long, Set<Long>> getShareCache() {
        return shareCache;
    }

    public void setShareCache(Map<Long, Set<Long>> shareCache) {
        this.shareCache = shareCache;
    }

    /**
     * 补充列值，按原值中没有初始值才会写入的原则，进行补数。
     */
    @Override
    public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
        for (int i = 0; i < size(); i++) {
            Map<String, Object> ext = colVals.get(i);
            if (null == ext) {
                continue;
            }
            Object[] row = srcDatas.getDatas().get(i);
            if  (isZipRow(row)){
                continue;
            }
            for (Map.Entry<String, Object> entry : ext.entrySet()) {
                Integer col = colIdx.get(entry.getKey());
                if (null == col) {
                    continue;
                }
                ColumnDatas cd = index.get(entry.getKey());
                Object attr = ext.get(entry.getKey());
                Object oldVal = row[col];
                if (oldVal != null && !(oldVal instanceof Number && ((Number) oldVal).intValue() == 0)) {
                    continue;
                }
                if (attr != null) {
                    row[col] = attr;
                }
                if (null != cd && attr != null){
                    cd.remove(oldVal, i);
                    cd.put((Comparable) attr, i);
                }
            }
        }
    }

    /**
     * 补充基础数据ID、BOX编码,以及补充对象实体编码
     * @param row
     * @param modelId
     * @param resDataName : 模型单据编码
     * @param resDataId : 模型单据ID
     */
    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId){
        if (resDataId!=null){
            row[getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        }
        if (resDataName!=null){
            row[getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        }
        row[getColIdx().get(DefaultField.BOMField.__METRICS_KEY__.name())] = getMetricsKey(row);
        if (modelId!=null){
            row[getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.name())] = modelId;
        }
        row[getColIdx().get(DefaultField.BOMField.CHILDQTY.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDQTY.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDNUMERATOR.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDNUMERATOR.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDDENOMINATOR.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDDENOMINATOR.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDFIXEDSCRAP.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDFIXEDSCRAP.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDSCRAPRATE.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDSCRAPRATE.getName())]);

        if (row[getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] == null) {
            row[getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] = 0L;
        }
        if (row[getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] == null) {
            row[getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] = 0;
        }
        String purpose = String.valueOf(row[getColIdx().get(DefaultField.BOMField.PURPOSE.getName())]);
        if ("".equals(purpose)) {
            row[getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName())] = true;
        }
    }

    /**
     * 计算子项构建需求网络的字段值，号匹配的关键字段值
     * @param row
     * @return
     */
    private String getMetricsKey(Object[] row) {
        StringBuilder keyBuf = new StringBuilder();
        for(String col : llcMetricsCols) {
            keyBuf.append(String.valueOf(row[getColIdx().get(col)]));
        }
        return keyBuf.toString();
    }

    //根据BOM配置信息生成订单BOM
    public void genOrderBomByConfig() {
        Map<Long, Set<Long>> org2configs = new HashMap<>(8);
        Map<String, String> valMap = MRPCacheManager.getInst().getSubDataMap(runParam,
                MRPRuntimeConsts.getRequireConfigKey(runParam.getMRPContextId()));
        if (valMap != null) {
            for (Map.Entry<String, String> entry : valMap.entrySet()) {
                for (String value : JSON.parseArray(entry.getValue(), String.class)) {
                    String[] str = value.split("-");
                    Set<Long> configs = org2configs.computeIfAbsent(Long.parseLong(str[1]), k -> new HashSet<>(16));
                    configs.add(Long.parseLong(str[0]));
                }
            }
        }
        Set<Long> entryId2Use = new HashSet<>(entryId2SuperBom.size());
        boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(runParam.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), false);
        if (!mrp_consider_pro_version_to_bom) {
            GenOrderBomService.genOrderBomByConfigCode((IMRPEnvProvider) runParam,
                    org2configs,
                    superBomDatas.getDatas(),
                    entryId2SuperBom,
                    entryId2Use, this, colIdx);
        }
        for (Map.Entry<Long, Integer> entry : entryId2SuperBom.entrySet()) {
            if (!entryId2Use.contains(entry.getKey())) {
                Object[] bomData = superBomDatas.getDatas().get(entry.getValue());
                fill(bomData);
            }
        }
        //释放内存
        superBomDatas.getDatas().clear();
        superBomDatas = null;
        entryId2SuperBom.clear();
        entryId2SuperBom = null;
    }

    public void initDependentReqStruct(IMRPEnvProvider ctx) {
        RequireDataModel requireDataModel = (RequireDataModel) ctx.getService(RequireDataModel.class);
        Set<String> billNos = requireDataModel.getMaterialFlexNos();
        if ((billNos == null || billNos.isEmpty())) {
            return;
        }
        origMergeGroups=new HashMap<>(mergeGroups);
        QFilter qFilter = new QFilter("number", "", billNos );
        Set<Long> idSet = new HashSet<>(16);
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(BOMStructDataTable.class.getName()
                        , "msplan_flexmetricdefine",
                        "id,sourceentity,targetentity", new QFilter[]{qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String sourceentity = row.getString("sourceentity");
                String targetentity = row.getString("targetentity");
                if ("bd_material".equals(sourceentity) && "bd_material".equals(targetentity)) {
                    idSet.add(row.getLong(""));
                }
            }
        }
        if (!idSet.isEmpty()) {

            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idSet.toArray(new Long[0]), mainEntityType);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection materialColl = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject material : materialColl) {
                    if (material.getLong("source_bd_id") == 0) {
                        continue;
                    }
                    Long materialId = material.getLong("source_bd_id");
                    Set<String> currentReplaceId = new HashSet<>(materialColl.size());
                    currentReplaceId.add(materialId.toString());
                    DynamicObjectCollection replaceColl = material.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject replace : replaceColl) {
                        if (replace.getLong("target_bd_id") == 0) {
                            continue;
                        }
                        Long replaceId = replace.getLong("target_bd_id");
                        currentReplaceId.add(replaceId.toString());
                    }
                    for (String replaceMid : currentReplaceId ) {
                        mergeGroup(mergeGroups, replaceMid, currentReplaceId);
                        //独立需求 -柔性可替代
                        mergeGroup(dependMergeGroups, replaceMid, currentReplaceId);
                    }


                }
            }
        }
    }

    private void mergeGroup(Map<String, Set<String>> mergeGroups, String replaceMid, Set<String> currentReplaceId) {
        if (mergeGroups.get(replaceMid) == null){
            mergeGroups.put(replaceMid,currentReplaceId);
        }else {
            Set<String> mSets = new HashSet<>(currentReplaceId);
            mSets.addAll(mergeGroups.get(replaceMid));
            mergeGroups.put(replaceMid,mSets);
        }
    }

    //低阶码刷新操作
    public void refreshLLC(boolean isRefreshReplaceGroup, Collection<String> selectMids){
        ColumnDatas keyCol = getCol(DefaultField.BOMField.__METRICS_KEY__.name());

        //物料-层级节点
        HashMap<String, TNode> nodes = new HashMap<>();
        Map<String, Set<String>> mGroups = new HashMap<>(16);

        List<Set<String>> groups = new ArrayList<>(10);

        Set<Long> enableBenchReplace = new HashSet<>(2);
        Map<Long, Map<Integer,String>> jumpReplace2Material = new HashMap<>(2);
        Map<Long, Map<Integer,Integer>> jumpReplace2BomIdx = new HashMap<>(2);

        Set<Long> virMaterials = new HashSet<>(2);
        Set<Long> selfBenchReplace = null;
        Map<String , IntBitSet> repMaterial2bomIdxs = new HashMap<>(2);
        if (isRefreshReplaceGroup) {
            Set<Long> replaceMaterials = null;
            boolean enableSelf = MRPUtil.convert(runParam.getCfgValue(EnvCfgItem.ENABLE_NORMAL_REPLACE_FOR_BENCH_MARK_IS_SELF), true);
            if (selectMids != null && !selectMids.isEmpty()) {
                replaceMaterials = new HashSet<>(2);
            }
            selfBenchReplace = new HashSet<>(2);
            for (int rowIdx = 0; rowIdx < getSrcDatas().getDatas().size(); rowIdx++) {
                Long cId = MRPUtil.convert(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx), 0L);
                Long replaceId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
                if (replaceMaterials != null && replaceId > 0L && !MRPUtil.convert(getValue(DefaultField.BOMField.ISJUMP.getName(), rowIdx), false)) {
                    replaceMaterials.add(cId);
                }
                //标准替代，需要通过对标方案是同一物料判断是否需要共享阶层
                if (enableSelf && isReplaceByBenchMark(rowIdx, replaceId, false)) {
                    selfBenchReplace.add(replaceId);
                }
            }

            virMaterials = getVirMaterialByPlan(replaceMaterials);
            selfBenchReplace = enableSelf ? getBenchIsSelfReplacePlan(selfBenchReplace) : new HashSet<>(0);
            for (int rowIdx = 0; rowIdx < getSrcDatas().getDatas().size(); rowIdx++) {
                String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                Long replaceId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
                Integer priority = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), rowIdx), 0);
                boolean isJump = isJumpBom(rowIdx, virMaterials);
                if (replaceId != null && replaceId > 0L) {
                    Set<String> group = mGroups.computeIfAbsent(String.valueOf(replaceId), k -> new HashSet<>(5));
                    group.add(cId);
                    //标准替代且生替与标替是同一个方案的，不需要共享阶层，直接忽略不存在分组关系
                    if (isReplaceByBenchMark(rowIdx, replaceId, false) && !selfBenchReplace.contains(replaceId)) {
                        enableBenchReplace.add(replaceId);
                    } else if (!isJump) {
                        IntBitSet bitSetBom = repMaterial2bomIdxs.computeIfAbsent(cId, k -> BitSetFactory.createIntBitSet());
                        bitSetBom.set(rowIdx);
                    }
                    if (isJump) {
                        Map<Integer, String> p2m = jumpReplace2Material.computeIfAbsent(replaceId, k -> new HashMap<>(2));
                        Map<Integer, Integer> bomIdxs = jumpReplace2BomIdx.computeIfAbsent(replaceId, k -> new HashMap<>(2));
                        if (p2m.get(priority) == null || isMainReplaceM(rowIdx)) {
                            p2m.put(priority, cId);
                            bomIdxs.put(priority, rowIdx);
                        }
                    }
                }
            }
            groups = mergeGroupList(mGroups.values());
            for (Set<String> group : groups) {
                for (String mId : group) {
                    mergeGroups.put(mId, group);
                }
            }
        }
        CacheDatas cacheDatas = (CacheDatas) runParam.getService(CacheDatas.class);
        List<Integer> copLists = new ArrayList<>(16);

        for (Iterator<?> iter = keyCol.iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            for (Integer rowIdx : keyCol.get(key)) {
                String pId = String.valueOf(getValue(DefaultField.BOMField.MATERIAL.getName(), rowIdx));
                String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                if (pId.equals(cId)) {
                    continue;
                }
                if (isCoproduct(rowIdx)) {
                    copLists.add(rowIdx);
                    continue;
                }
                if (DynamicObjDataUtil.isNullStringOr0Long(cId)) {
                    Long featuretype = MRPUtil.convert(getValue(DefaultField.BOMField.FEATURETYPE.getName(), rowIdx), 0L);
                    if (featuretype > 0L) {
                        Set<Long> childs = cacheDatas.getChildByFeatureType(featuretype);
                        for (Long cid : childs) {
                            if (pId.equals(cid.toString())) {
                                continue;
                            }
                            buildStruct(nodes, pId, cid.toString(), rowIdx);
                        }
                    }
                    continue;
                }
                buildStruct(nodes, pId, cId, rowIdx);
            }
        }
        for (Integer rowIdx : copLists) {
            String pId = String.valueOf(getValue(DefaultField.BOMField.MATERIAL.getName(), rowIdx));
            String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
            buildStruct(nodes, pId, cId, rowIdx);
        }
        if (cacheDatas.isSelectBillPlan()) {
            String cacheValue = MRPCacheManager.getInst().getData(runParam,
                    MRPRuntimeConsts.getDependRequireLLCRelationKey(runParam.getMRPContextId()));
            if (cacheValue != null) {
                Map<String,Set<String>> p2childs = JSON.parseObject(cacheValue,new TypeReference<Map<String,Set<String>>>(){});
                for (Map.Entry<String,Set<String>> entry : p2childs.entrySet()) {
                    String pId = entry.getKey();
                    for (String cId : entry.getValue()) {
                        addVirtBomStruct(nodes, pId, cId);
                    }
                }
            }
        }

        reCalcToVitMaterialLlc(nodes);

        reCalcToDependRequireLlc(nodes);

        Set<String> check = new HashSet<>(16);
        List<TNode> cycleChecker = new ArrayList<>();

        //构建与共享场景的信息交互对象
        BomDataModel bomDataModel = (BomDataModel)runParam.getService(BomDataModel.class);
        List<String> msgList = new ArrayList<>(10);
        for (Set<String> group : groups) {
            check.clear();
            cycleChecker.clear();
            for (String m1 : group) {
                for (String m2 : group) {
                    if (StringUtils.equals(m1, m2)) {
                        continue;
                    }
                    TNode n1 = nodes.get(m1);
                    TNode n2 = nodes.get(m2);
                    if (n1 == null||n2==null) {
                        continue;
                    }
                    String key1 = String.format("", m1, m2);
                    String key2 = String.format("", m2, m1);
                    if (check.contains(key1) || check.contains(key2)){
                        continue;
                    }
                    MRPBizException bizException = null;
                    if (TNode.isAncestor(n1, n2, cycleChecker)) {
                        cycleChecker.add(n1);
                        String msg = appendReplaceErrorMsg(cycleChecker, group, m2);
                        bizException = new MRPBizException(Errors.getMaterialReplaceError(), msg);
                    } else if (TNode.isAncestor(n2, n1, cycleChecker)) {
                        cycleChecker.add(n2);
                        String msg = appendReplaceErrorMsg(cycleChecker, group, m1);
                        bizException = new MRPBizException(Errors.getMaterialReplaceError(), msg);
                    }
                    check.add(key1);
                    check.add(key2);
                    if (bizException != null) {
                        msgList.add(bizException.getMessage());
                        addNotSameLevelReps(repMaterial2bomIdxs, group);
                    }
                    if (msgList.size() >= 5000) {
                        bomDataModel.writeMRPExceptionInfoBatch(msgList);
                        msgList.clear();
                    }
                    break;
                }
                if (!cycleChecker.isEmpty()) {
                    break;
                }
            }
        }
        if (!msgList.isEmpty()) {
            bomDataModel.writeMRPExceptionInfoBatch(msgList);
            msgList.clear();
        }
        if (isRefreshReplaceGroup && (!enableBenchReplace.isEmpty() || !jumpReplace2Material.isEmpty() || !notSameLevelReps.isEmpty())) {
            Set<String>[] bitmap = getLLcBitMap(selectMids, nodes);
            int l = 0;
            for (Set<String> s : bitmap) {
                if (s != null) {
                    for (String mid : s) {
                        material2OrigLLC.put(mid, l);
                    }
                    l++;
                }
            }
            for (Map.Entry<Long, Map<Integer,Integer>> entry : jumpReplace2BomIdx.entrySet()){
                for (Integer row : entry.getValue().values()){
                    if (!isMainReplaceM(row)){
                        updateValue(DefaultField.BOMField.ISREPLACEPLANMM.getName(), row, true);
                    }
                }
            }
            groups = benchmarkReplaceHandle(enableBenchReplace, selfBenchReplace, groups, nodes, jumpReplace2Material, virMaterials, mGroups);
            calcLlc(groups, selectMids, nodes);
        } else {
            calcLlc(groups, selectMids, nodes);
        }
    }

    /**
     * 虚拟件物料沿用所配置物料的子项结构
     */
    private void reCalcToVitMaterialLlc(HashMap<String, TNode> nodes) {
        Map<String, String> vitMatMap = MRPCacheManager.getInst().getSubDataMap(runParam,
                MRPRuntimeConsts.getRequireVitCodeKey(runParam.getMRPContextId()));
        Map<String, TNode> vitnodes = new HashMap<>(vitMatMap.size());
        for (Map.Entry<String, String> vitMatEntry : vitMatMap.entrySet()) {
            for (String value : JSON.parseArray(vitMatEntry.getValue(), String.class)) {
                String[] str = value.split("-");
                String vitMatId = str[0];
                String conMatId = str[1];
                TNode tNode = nodes.get(conMatId);
                if (tNode == null) {
                    continue;
                }
                TNode vitMatNod = new TNode(vitMatId);
                for (TNode child : tNode.getChildren()) {
                    vitMatNod.addChild(child);
                }
                vitnodes.put(vitMatId, vitMatNod);
            }
        }
        nodes.putAll(vitnodes);
    }

    private void addNotSameLevelReps(Map<String, IntBitSet> repMaterial2bomIdxs, Set<String> group) {
        for (String mid : group) {
            IntBitSet addBitSet = repMaterial2bomIdxs.get(mid);
            if (addBitSet != null) {
                for (Iterator<Integer> its = addBitSet.iterator(); its.hasNext(); ) {
                    Integer rowIdx = its.next();
                    Long repId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
                    if (repId > 0L) {
                        notSameLevelReps.add(repId);
                    }
                }
            }
        }
    }

    /**
     * 非标替组的替代组物料，低阶码拉齐至组内最低阶码
     * @param groups
     * @param nodes
     */
    private void afterHandleReplaceGroupLLC(List<Set<String>> groups, HashMap<String, TNode> nodes) {
        for (Set<String> group : groups){
            if (!isBenchMarkMaterialReplaceGroup(group)){
                Integer lowLLc = getGroupLowLLc(nodes, group);
                if (lowLLc != null){
                    for (String mid : group){
                        TNode n1 = nodes.get(mid);
                        if (n1 != null && n1.getLevel() < lowLLc){
                            TNode.sink(lowLLc - n1.getLevel(), n1);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取替代组内物料的最低阶码
     * @param nodes
     * @param group
     * @return
     */
    private Integer getGroupLowLLc(HashMap<String, TNode> nodes, Set<String> group) {
        Integer lowLLc = null;
        for (String mid : group){
            TNode n1 = nodes.get(mid);
            if (n1 != null){
                lowLLc = lowLLc == null ? n1.getLevel() : Math.max(lowLLc, n1.getLevel());
            }
        }
        return lowLLc;
    }

    /**
     * 按独立需求构建的虚拟BOM关系重新计算低阶码
     * @param nodes
     */
    private void reCalcToDependRequireLlc(HashMap<String, TNode> nodes) {
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(runParam, "independ_to_require_allrowkeys");
        Set<String> cIds = new HashSet<>(2);
        for (String value : map.values()) {
            cIds.addAll(JSON.parseArray(value, String.class));
        }
        for (String cId : cIds) {
            map = MRPCacheManager.getInst().getSubDataMap(runParam, "independ_to_require" + cId);
            Set<String> pIds = new HashSet<>(2);
            for (String value : map.values()){
                pIds.addAll(JSON.parseArray(value,String.class));
            }
            for (String pId : pIds) {
                addVirtBomStruct(nodes, pId, cId);
            }

        }
    }

    private void addVirtBomStruct(HashMap<String, TNode> nodes, String pId, String cId) {
        Set<String> rg = mergeGroups.get(cId);
        if (rg != null && rg.contains(pId)){
            return;
        }
        //虚拟BOM结构出现循环时不抛异常，只记录异常信息
        buildStruct(nodes, pId, cId, -1, false);
    }

    private void calcLlc(List<Set<String>> groups, Collection<String> selectMids, HashMap<String, TNode> nodes) {
        afterHandleReplaceGroupLLC(groups, nodes);
        Set<String>[] bitmap = getLLcBitMap(selectMids, nodes);
        llc = new ArrayList<>();
        material2LLC.clear();
        for (Set<String> s : bitmap) {
            if (s != null) {
                for (String mid : s) {
                    material2LLC.put(mid, llc.size());
                }
                llc.add(s);
            }
        }
    }

    private Set<String>[] getLLcBitMap(Collection<String> selectMids, HashMap<String, TNode> nodes) {
        Set<String>[] bitmap = new Set[1000];
        if (selectMids != null && !selectMids.isEmpty()) {
            for (String mid : selectMids) {
                addLlcByMid(nodes, bitmap, mid);
            }
        } else {
            for (Map.Entry<String, TNode> entry : nodes.entrySet()) {
                addLlc(entry.getValue(), bitmap, entry.getKey());
            }
        }
        return bitmap;
    }

    //对标替代-重设阶层
    private List<Set<String>> benchmarkReplaceHandle(Set<Long> enableBenchReplace, Set<Long> selfBenchReplace, List<Set<String>> groups, HashMap<String, TNode> nodes
            , Map<Long, Map<Integer, String>> jumpReplace2Material, Set<Long> virMaterials, Map<String, Set<String>> r2mGroups) {
        Map<Long, Map<String, Set<String>>> replace2benchmark = new HashMap<>(16);
        Set<Long> noBenchMarkReplaces = new HashSet<>(enableBenchReplace);
        List<Tuple2<Set<String>, Set<String>>> replaceAndBenchmarkList = initBenchMarkSet(replace2benchmark, noBenchMarkReplaces, enableBenchReplace, jumpReplace2Material, virMaterials, r2mGroups);
        BomDataModel bomDataModel = (BomDataModel)runParam.getService(BomDataModel.class);
        if (!replaceAndBenchmarkList.isEmpty()) {

            boolean isLoop = true;
            Map<Set<String>, Set<Long>> group2replace = new HashMap<>(2);
            int preIdx = 0;
            while (isLoop && preIdx < 10) {//避免死循环
                isLoop = false;
                preIdx++;
                Map<String, TNode> visited = new HashMap<>(nodes.size());
                for (TNode node : nodes.values()) {
                    if (node != null && node.getParents().isEmpty()) {
                        TNode.deepCopy(node, visited);
                    }
                }
                Set<String> allReplaceMaterials = mergeBenchMarkGroup(groups ,replaceAndBenchmarkList, visited, preIdx);
                groups = againMergeGroups(groups);

                //满足条件的标替决策物料分组
                Set<String> usePids = new HashSet<>(2);
                //标替决策物料与后续物料分组
                Map<Set<String>, Set<String>> benchMaterialGroup2Material = new HashMap<>();
                group2replace.clear();
                int criticalValue = MRPUtil.convert(runParam.getCfgValue(EnvCfgItem.BENCH_MARK_MATERIAL_CRITICAL_VALUE),4);
                //开启标准替代逻辑 自身对标
                    List<Integer> selfBomIdxs = new ArrayList<>(2);
                    for (int rowIdx = 0; rowIdx < size(); rowIdx++) {
                        Long replaceId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
                        String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                        Map<String, Set<String>> benchmarkMap = replace2benchmark.get(replaceId);
                        boolean isBenchRep = enableBenchReplace.contains(replaceId);
                        boolean isNotSameLevelRep = notSameLevelReps.contains(replaceId);
                        Set<String> group = mergeGroups.get(cId);
                        boolean isSelfbench = selfBenchReplace != null && selfBenchReplace.contains(replaceId) && isReplaceByBenchMark(rowIdx, replaceId, false);
                        if ((isBenchRep || isNotSameLevelRep) && group != null) {
                            Set<String> orgAndBenchMark = benchmarkMap == null ? null : benchmarkMap.get(cId);
                            if (noBenchMarkReplaces.contains(replaceId)) {
                                orgAndBenchMark = null;
                            }
                            isLoop = doMarkBenchReplaceGroupByBomIdx(rowIdx, benchMaterialGroup2Material, group2replace, visited, nodes, usePids, orgAndBenchMark, criticalValue, false) || isLoop;
                        } else {
                            if (isSelfbench && group != null) {
                                selfBomIdxs.add(rowIdx);
                            }
                        }
                    }
                    for (Integer rowIdx : selfBomIdxs) {
                        Set<String> orgAndBenchMark = new HashSet<>(2);
                        String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                        orgAndBenchMark.add(String.format("", 0L, cId));
                        isLoop = doMarkBenchReplaceGroupByBomIdx(rowIdx, benchMaterialGroup2Material, group2replace, visited, nodes, usePids, orgAndBenchMark, criticalValue, true) || isLoop;
                    }
                for (String rMId : allReplaceMaterials) {
                    Set<String> group = mergeGroups.get(rMId);
                    //合并组内的物料保留一个线路就可以了
                    if (group != null && usePids.add(rMId)) {
                        Set<String> leafMids = getLeafMids(benchMaterialGroup2Material, group, visited);
                        //开启共享阶层是，候选对标方不参与构建Bom
                        isLoop = recurCalcBenchMarkCll(rMId, leafMids, visited, group, usePids, nodes) || isLoop;
                    }
                }
            }
            MtPlanInfoModel planInfoModel = (MtPlanInfoModel) runParam.getService(MtPlanInfoModel.class);
            for (Map.Entry<Set<String>, Set<Long>> entry : group2replace.entrySet()) {
                StringBuilder mMsg = new StringBuilder();
                StringBuilder rMsg = new StringBuilder();
                for(String mid:entry.getKey()){
                    String[] strings = planInfoModel.getMaterialDataById(mid);
                    if (mMsg.length() > 0) {
                        mMsg.append('\uff0c');
                    }
                    mMsg.append(strings[0]);
                }
                for (Long repId : entry.getValue()) {
                    DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache( "mpdm_replaceplan",
                            "id,number", new QFilter[]{new QFilter("", "=", repId)});
                    if (replacePlan!=null){
                        if (rMsg.length() > 0) {
                            rMsg.append('\uff0c');
                        }
                        rMsg.append(replacePlan.getString("number"));
                    }
                }
                MRPBizException bizException = new MRPBizException(Errors.getBenchMarkReplaceGroupError(),entry.getKey().size(), mMsg.toString(), rMsg.toString());
                bomDataModel.writeMRPExceptionInfo(bizException.getMessage());
            }
        }
        return groups;
    }

    /**
     *  共享阶层是，合并对标方案链条上物料与方案主件所属组
     * @param rowIdx
     * @param benchMaterialGroup2Material
     * @param group2replace
     * @param visited
     * @param nodes
     * @param usePids
     * @param orgAndBenchMark
     * @param criticalValue
     * @param isCheck
     * @return
     */
    private boolean doMarkBenchReplaceGroupByBomIdx(Integer rowIdx, Map<Set<String>, Set<String>> benchMaterialGroup2Material, Map<Set<String>,
            Set<Long>> group2replace, Map<String, TNode> visited, HashMap<String, TNode> nodes, Set<String> usePids, Set<String> orgAndBenchMark, int criticalValue, boolean isCheck) {
        Long replaceId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
        String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
        Set<String> group = mergeGroups.get(cId);
        boolean havException = false;
        if (!isCheck || isBenchMarkMaterialReplaceGroup(group)) {
            if (orgAndBenchMark != null) {
                updateValue(DefaultField.BOMField.BENCHMARK.getName(), rowIdx, JSON.toJSONString(orgAndBenchMark));
            }
            benchMarkMaterialGroup.put(group, Boolean.TRUE);
            benchMarkReplacePlan.put(replaceId, group);
            if (group.size() >= criticalValue) {
                //满足条件平台则日志提示
                group2replace.computeIfAbsent(group, k -> new HashSet<>(2)).add(replaceId);
            }
            if (usePids.add(cId)) {
                Set<String> leafMids = getLeafMids(benchMaterialGroup2Material, group, visited);
                havException = recurCalcBenchMarkCll(cId, leafMids, visited, group, usePids, nodes);
            }
        }
        return havException;
    }

    /**
     * 共享阶层组中材料存在交集，则认为是同一个物料组，对这些物料组进行合并，无法再进行合并时退出循环
     * @param groups
     * @param replaceAndBenchmarkList
     * @param visited
     * @param preIdx
     * @return
     */
    private Set<String> mergeBenchMarkGroup(List<Set<String>> groups ,List<Tuple2<Set<String>, Set<String>>> replaceAndBenchmarkList, Map<String, TNode> visited, int preIdx) {
        boolean isMerge = true;
        Map<Set<String>, Set<String>> repMaterials2childs = new HashMap<>(replaceAndBenchmarkList.size());
        Map<Set<String>, Set<String>> repMaterials2linkMaterials = new HashMap<>(replaceAndBenchmarkList.size());
        boolean isSaveBenchRecord = MRPUtil.convert(runParam.getCfgValue(EnvCfgItem.RECORD_BENCH_MERGE_PROCESS),  Boolean.FALSE);
        List<Long> mGroupIds = null;
        if (isSaveBenchRecord){
            mGroupIds = saveBenchMarkmGroup(replaceAndBenchmarkList, repMaterials2childs, repMaterials2linkMaterials, visited, preIdx);
        }
        RunLogModel runLogModel = (RunLogModel)runParam.getService(RunLogModel.class);
        Map<Integer,Long> idx2newGroupId = new HashMap<>(2);
        Map<Integer,Long> idx2processId = new HashMap<>(2);
        Map<Integer,Integer> idx2RoundSeq = new HashMap<>(2);

        List<DynamicObject> benchProcessEntryList = new ArrayList<>(7);

        List<DynamicObject> benchGroupList = new ArrayList<>(7);
        int newSeq = replaceAndBenchmarkList.size();
        StringBuilder sb = new StringBuilder();
        int batch = (Integer) runParam.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        Set<Integer> removeIdxs = new HashSet<>(2);
        while (isMerge) {
            isMerge = false;
            for (int i = 0; i < replaceAndBenchmarkList.size(); i++) {
                if (removeIdxs.contains(i)) {
                    continue;
                }
                Tuple2<Set<String>, Set<String>> tuple1 = replaceAndBenchmarkList.get(i);

                Set<String> replaceMaterials1 = tuple1.t1;
                Set<String> benchmarkMaterials1 = tuple1.t2;
                Set<String> childs1 = repMaterials2childs.computeIfAbsent(
                        replaceMaterials1
                        ,k -> getBenchReplaceChildMaterial(replaceMaterials1,benchmarkMaterials1, visited)
                );
                Set<String> linkMaterials1 = repMaterials2linkMaterials.computeIfAbsent(
                        replaceMaterials1
                        ,k -> getBenchMarkLinkMaterials(replaceMaterials1, benchmarkMaterials1, childs1,visited)
                );
                for (int j = i + 1; j < replaceAndBenchmarkList.size(); j++) {
                    if (removeIdxs.contains(j)) {
                        continue;
                    }
                    Tuple2<Set<String>, Set<String>> tuple2 = replaceAndBenchmarkList.get(j);
                    Set<String> replaceMaterials2 = tuple2.t1;
                    Set<String> benchmarkMaterials2 = tuple2.t2;
                    Set<String> childs2 = repMaterials2childs.computeIfAbsent(
                            replaceMaterials2
                            ,k -> getBenchReplaceChildMaterial(replaceMaterials2,benchmarkMaterials2, visited)
                    );
                    Set<String> linkMaterials2 = repMaterials2linkMaterials.computeIfAbsent(
                            replaceMaterials2
                            ,k -> getBenchMarkLinkMaterials(replaceMaterials2, benchmarkMaterials2,childs2, visited)
                    );
                    List<String> intersection1 = getIntersectCollect(linkMaterials1, childs2);
                    List<String> intersection2 = getIntersectCollect(linkMaterials2, childs1);
                    if(intersection1.isEmpty()||intersection2.isEmpty()){
                        continue;
                    }
                    removeIdxs.add(j);
                    isMerge = true;
                    replaceMaterials1.addAll(replaceMaterials2);
                    benchmarkMaterials1.addAll(benchmarkMaterials2);
                    childs1.addAll(childs2);
                    Long aftermergegroup = isSaveBenchRecord? MRPUtil.genLongId() : 0L;
                    linkMaterials1.addAll(getBenchMarkLinkMaterials(replaceMaterials1, benchmarkMaterials1, childs1, visited,aftermergegroup));
                    repMaterials2linkMaterials.put(replaceMaterials1,linkMaterials1);
                    if (isSaveBenchRecord) {
                        Long processId = getProcessId(i, idx2processId);
                        Integer roundSeq = idx2RoundSeq.getOrDefault(i, 1);
                        DynamicObject processEntryObj = BusinessDataServiceHelper.newDynamicObject("mrp_benchmprocessentry");
                        Long processEntryId = MRPUtil.genLongId();
                        processEntryObj.set("", processEntryId);
                        processEntryObj.set("pid", processId);
                        processEntryObj.set("seqno", String.format("%s_Round_%s", preIdx, roundSeq));
                        processEntryObj.set("seqint", roundSeq);
                        Long mergegroupId = idx2newGroupId.getOrDefault(i, mGroupIds.get(i));
                        Long mergedgroupId = idx2newGroupId.getOrDefault(j, mGroupIds.get(j));
                        processEntryObj.set("mergegroup",mergegroupId);
                        processEntryObj.set("mergedgroup",mergedgroupId);
                        processEntryObj.set("aftermergegroup", aftermergegroup);
                        BenchMarkUtil.setLargeTextValueByCol(processEntryObj, "groupintersectid", sb, ",", intersection1);
                        BenchMarkUtil.setLargeTextValueByCol(processEntryObj, "bygroupintersectid", sb, ",", intersection2);
                        benchProcessEntryList.add(processEntryObj);
                        BenchMarkUtil.batchSaveObj(benchProcessEntryList, batch, false);
                        idx2newGroupId.put(i,  aftermergegroup);
                        idx2RoundSeq.put(i, roundSeq + 1);


                        String runLogNumber = runLogModel.getRunLogNumber();
                        DynamicObject benchmarkmgroup = saveSingleBenchMarkmGroup(sb, tuple1,
                                aftermergegroup, runLogNumber, String.format("%s_Group_%s", preIdx, ++newSeq),
                                processEntryId, repMaterials2childs,repMaterials2linkMaterials, visited);
                        benchGroupList.add(benchmarkmgroup);
                        BenchMarkUtil.batchSaveObj(benchGroupList, batch, false);
                    }
                }
            }
        }
        BenchMarkUtil.batchSaveObj(benchProcessEntryList, batch, true);
        BenchMarkUtil.batchSaveObj(benchGroupList, batch, true);
        if (isSaveBenchRecord) {
            saveProcessHeadList(idx2processId, batch, runLogModel.getRunLogNumber(), preIdx);
            Map<String, String> mId2Number = new HashMap<>(16);
            //保存涉及物料分组
            BenchMarkUtil.batchHandleMGroup(mId2Number, 100, runLogModel.getRunLogNumber());
            //保存共享路径
            BenchMarkUtil.batchHandleProcessRecord(mId2Number, 100, runLogModel.getRunLogNumber());
        }
        Set<String> allReplaceMaterials = new HashSet<>(16);
        for (int i = 0; i < replaceAndBenchmarkList.size(); i++) {
            if (removeIdxs.contains(i)) {
                continue;
            }
            Tuple2<Set<String>, Set<String>> tuple = replaceAndBenchmarkList.get(i);
            Set<String> replaceMaterials = tuple.t1;
            Set<String> linkMaterials = repMaterials2linkMaterials.get(replaceMaterials);
            allReplaceMaterials.addAll(replaceMaterials);
            if (linkMaterials != null) {
                groups.add(linkMaterials);
            }
        }
        if (!removeIdxs.isEmpty()) {
            //移除已被合并的分组
            batchRemove(replaceAndBenchmarkList, removeIdxs);
        }
        return allReplaceMaterials;
    }

    private <T> void batchRemove(List<T> list, Set<Integer> indices) {
        // 1. 将索引集合转换为列表并降序排序
        List<Integer> sortedIndexes = new ArrayList<>(indices);
        sortedIndexes.sort(Collections.reverseOrder());

        // 2. 从后往前依次移除元素（避免索引偏移）
        for (int index : sortedIndexes) {
            // 检查索引是否在有效范围内（防止越界）
            if (index >= 0 && index < list.size()) {
                list.remove(index);
            }
        }
    }

    private void saveProcessHeadList(Map<Integer, Long> idx2processId, int batch, String runLog, int preIdx) {
        List<DynamicObject> processHeadList = new ArrayList<>(idx2processId.size());
        for (Map.Entry<Integer, Long> entry : idx2processId.entrySet()) {
            String number = String.format("%s_%s_Group_%s", runLog, preIdx, entry.getKey() + 1);
            DynamicObject processHead = BusinessDataServiceHelper.newDynamicObject("mrp_benchmprocessrecord");

            processHead.set("", entry.getValue());
            processHead.set("runlognumber", runLog);
            processHead.set("number", number);
            processHead.set("creator", RequestContext.get().getCurrUserId());
            processHead.set("createtime", new Date());
            processHeadList.add(processHead);
            BenchMarkUtil.batchSaveObj(processHeadList, batch, false);
        }
        BenchMarkUtil.batchSaveObj(processHeadList, batch, true);
    }

    private Long getProcessId(int i, Map<Integer, Long> idx2processId) {
        return idx2processId.computeIfAbsent(i, k -> ID.genLongId());
    }

    private List<Long> saveBenchMarkmGroup(List<Tuple2<Set<String>, Set<String>>> replaceAndBenchmarkList,
                                      Map<Set<String>, Set<String>> repMaterials2childs,
                                      Map<Set<String>, Set<String>> repMaterials2linkMaterials,
                                      Map<String, TNode> visited, int preIdx) {
        List<Long> mGroupIds = new ArrayList<>(replaceAndBenchmarkList.size());
        RunLogModel runLogModel = (RunLogModel)runParam.getService(RunLogModel.class);
        long[] ids = ID.genLongIds(replaceAndBenchmarkList.size());
        int batch = (Integer) runParam.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        List<DynamicObject> list = new ArrayList<>(Math.min(batch,replaceAndBenchmarkList.size()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < replaceAndBenchmarkList.size(); i++) {
            long id = ids[i];
            mGroupIds.add(id);
            Tuple2<Set<String>, Set<String>> tuple1  = replaceAndBenchmarkList.get(i);
            DynamicObject benchmarkmgroup = saveSingleBenchMarkmGroup(sb, tuple1, id,
                    runLogModel.getRunLogNumber(), String.format("%s_Group_%s", preIdx, i + 1), 0L, repMaterials2childs,repMaterials2linkMaterials, visited);
            list.add(benchmarkmgroup);
            BenchMarkUtil.batchSaveObj(list, batch, false);
        }
        BenchMarkUtil.batchSaveObj(list, batch, true);
        return mGroupIds;
    }

    private DynamicObject saveSingleBenchMarkmGroup(StringBuilder sb, Tuple2<Set<String>, Set<String>> tuple1,
                                                    Long id, String runLog, String number, Long mergeprocessseq,
                                                    Map<Set<String>, Set<String>> repMaterials2childs,
                                                    Map<Set<String>, Set<String>> repMaterials2linkMaterials, Map<String, TNode> visited) {
        DynamicObject benchmarkmgroup = BusinessDataServiceHelper.newDynamicObject("mrp_benchmarkmgroup");
        benchmarkmgroup.set("", id);
        benchmarkmgroup.set("runlognumber", runLog);
        benchmarkmgroup.set("creator", RequestContext.get().getCurrUserId());
        benchmarkmgroup.set("createtime", new Date());
        Set<String> replaceMaterials1 = tuple1.t1;
        Set<String> benchmarkMaterials1 = tuple1.t2;
        benchmarkmgroup.set("number", number);
        benchmarkmgroup.set("mergeprocessseq",mergeprocessseq);
        BenchMarkUtil.setLargeTextValueByCol(benchmarkmgroup, "benchreplacemidgroup", sb,",", replaceMaterials1);
        BenchMarkUtil.setLargeTextValueByCol(benchmarkmgroup, "benchmarkmidgroup", sb, ",", benchmarkMaterials1);
        Set<String> replacePlanIds = getReplacePlanIdByMaterial(replaceMaterials1);
        BenchMarkUtil.setLargeTextValueByCol(benchmarkmgroup, "replaceplanidgroup", sb, ",", replacePlanIds);
        Set<String> childs1 = repMaterials2childs.computeIfAbsent(replaceMaterials1, k -> getBenchReplaceChildMaterial(replaceMaterials1, benchmarkMaterials1, visited));
        BenchMarkUtil.setLargeTextValueByCol(benchmarkmgroup, "relybenchmidgroup", sb, ",", childs1);
        Set<String> linkMaterials1 = repMaterials2linkMaterials.computeIfAbsent(replaceMaterials1, k -> getBenchMarkLinkMaterials(replaceMaterials1, benchmarkMaterials1, childs1, visited, id));
        BenchMarkUtil.setLargeTextValueByCol(benchmarkmgroup, "benchlinkmidgroup", sb, ",", linkMaterials1);
        return benchmarkmgroup;
    }

    private Set<String> getReplacePlanIdByMaterial(Set<String> replaceMaterials) {
        Set<String> replaceIds = new HashSet<>(4);
        ColumnDatas childCol = getCol(DefaultField.BOMField.CHILDMATERIAL.getName());
        for (String mid : replaceMaterials) {
            for(Integer idx : childCol.get(mid)){
                Long repId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), idx), 0L);
                if (repId > 0L) {
                    replaceIds.add(repId.toString());
                }
            }
        }
        return replaceIds;
    }

    private Set<String> getBenchMarkLinkMaterials(Set<String> replaceMaterials, Set<String> benchmarkMaterials, Set<String> childs, Map<String, TNode> visited) {
        return getBenchMarkLinkMaterials(replaceMaterials, benchmarkMaterials, childs, visited, 0L);
    }

    private Set<String> getBenchMarkLinkMaterials(Set<String> replaceMaterials, Set<String> benchmarkMaterials, Set<String> childs, Map<String, TNode> visited, Long id) {
        Set<String> linkMaterials = new HashSet<>(16);
        for (String mid : benchmarkMaterials){
            linkMaterials.addAll(findPathsToTarget(mid, replaceMaterials,visited, childs, id));
        }
        linkMaterials.addAll(replaceMaterials);
        linkMaterials.addAll(benchmarkMaterials);
        return linkMaterials;
    }

    private List<String> getIntersectCollect(Set<String> t1, Set<String> t2) {
       List<String> intersection = t1.stream() .filter(t2 :: contains) .collect(Collectors.toList());
        return intersection;
    }

    private List<Set<String>> againMergeGroups(List<Set<String>> groups) {
        groups = mergeGroupList(groups);
        mergeGroups.clear();
        for (Set<String> group : groups) {
            for (String mId : group) {
                mergeGroups.put(mId, group);
            }
        }
        return groups;
    }

    private Set<String> getLeafMids(Map<Set<String>, Set<String>> benchMaterialGroup2Material, Set<String> group, Map<String, TNode> visited) {
        Set<String> leafMids = benchMaterialGroup2Material.get(group);
        if (leafMids == null) {
            leafMids = new HashSet<>(group);
            for (Iterator<String> leafItes = leafMids.iterator(); leafItes.hasNext(); ) {
                String leaf = leafItes.next();
                Queue<String> queue = new LinkedList<>();
                queue.add(leaf);
                while (!queue.isEmpty()) {
                    String pId = queue.poll();
                    TNode pNode = visited.get(pId);
                    if (pNode != null) {
                        for (TNode cNode : pNode.getChildren()) {
                            String cId = cNode.toString();
                            if (group.contains(cId)) {
                                leafItes.remove();
                                queue.clear();
                                break;
                            }
                            queue.add(cId);
                        }
                    }
                }
            }
            benchMaterialGroup2Material.put(group, leafMids);
        }
        return leafMids;
    }

    /**
     * 获取替代方与对标方及其所有下级物料的集合
     * @param replaceMaterials
     * @param benchmarkMaterials
     * @param visited
     * @return
     */
    private Set<String> getBenchReplaceChildMaterial(Set<String> replaceMaterials, Set<String> benchmarkMaterials, Map<String, TNode> visited) {
        Set<String> allMids = new HashSet<>(replaceMaterials);
        allMids.addAll(benchmarkMaterials);
        Set<String> childs = new HashSet<>(2);
        Queue<String> queue = new LinkedList<>(allMids);
        while (!queue.isEmpty()) {
            String pId = queue.poll();
            if (childs.add(pId)) {
                TNode pNode = visited.get(pId);
                if (pNode != null) {
                    for (TNode cNode : pNode.getChildren()) {
                        queue.add(cNode.toString());
                    }
                }
            }
        }
        return childs;
    }

    private Set<String> findPathsToTarget(String start, Set<String> target, Map<String, TNode> visited, Set<String> childs, Long id) {
        boolean isSavePath = id > 0L;
        int seq = 1;
        int batch = (Integer) runParam.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        List<Object[]> insertParams = new ArrayList<>(batch);
        String insertEntrySql = BenchMarkUtil.getInsertSql();
        Set<String> linkMaterials = new HashSet<>(2);
        Queue<List<String>> queue = new LinkedList<>();
        List<String> startList = new ArrayList<>(1);
        startList.add(start);
        queue.offer(startList);

        while (!queue.isEmpty()) {
            List<String> path = queue.poll();
            String currentNode = path.get(path.size() - 1);

            if (target.contains(currentNode)) {
                // 找到目标节点，保存完整路径
                if (linkMaterials.addAll(path) && isSavePath) {
                    Object[] v = BenchMarkUtil.getInertEntryValues(id, path, seq++, getBenchReplaceChildMaterial(Collections.singleton(currentNode),new HashSet<>(0),visited));
                    insertParams.add(v);
                    BenchMarkUtil.batchSaveEntry(insertEntrySql, insertParams, batch, false);
                }
            }
            TNode cNode = visited.get(currentNode);
            if (cNode != null) {
                //获取替代组
                for (TNode pNode : cNode.getParents()) {
                    String pid = pNode.toString();
                    Set<String> rg = mergeGroups.get(pid);
                    if (rg == null || rg.isEmpty()) {
                        rg = new HashSet<>(2);
                        rg.add(pid);
                    }
                    for (String p : rg) {
                        //如果某个物料已在关联物料中，不需要继续向上遍历
                        List<String> newPath = new ArrayList<>(path);
                        if (linkMaterials.contains(p)) {
                            if (linkMaterials.addAll(newPath) && isSavePath) {
                                if (!newPath.contains(p)){
                                    newPath.add(p);
                                }
                                Object[] v = BenchMarkUtil.getInertEntryValues(id, newPath, seq++, getBenchReplaceChildMaterial(Collections.singleton(p),new HashSet<>(0),visited));
                                insertParams.add(v);
                                BenchMarkUtil.batchSaveEntry(insertEntrySql, insertParams, batch, false);
                            }
                        } else if (childs.contains(p)) {
                            newPath.add(p);
                            queue.offer(newPath);
                        }
                    }
                }
            }
        }
        BenchMarkUtil.batchSaveEntry(insertEntrySql, insertParams, batch, true);
        return linkMaterials;
    }

    private List<Tuple2<Set<String>, Set<String>>> initBenchMarkSet(Map<Long, Map<String, Set<String>>> replace2benchmark,
            Set<Long> noBenchMarkReplaces, Set<Long> enableBenchReplace,
            Map<Long, Map<Integer, String>> jumpReplace2Material, Set<Long> virMaterials, Map<String, Set<String>> r2mGroups) {
        List<Tuple2<Set<String>, Set<String>>> replaceAndBenchmarkList = new ArrayList<>(10);
        Map<String, Set<String>> replace2AllBenchmark = new HashMap<>(16);
        QFilter qFilter = new QFilter("enable", "=",  "1");
        qFilter.and("status", "=",  "");
        qFilter.and("replaceplanno", "", enableBenchReplace);
        String selectFields = "replaceplanno, replacematerial.masterid replacematerial, benchmarkmaterial benchmarkmaterial, interassistorg interassistorg";

        Map<String, Object> dataVersionMap = SnapshotDataIntegrateUtils.getDataVersionInfoByCtx(runParam);
        Long versionId = MRPUtil.convert(dataVersionMap.get("dataversion"), 0L);
        Long hisnoId = MRPUtil.convert(dataVersionMap.get("hisno"), 0L);
        //按数据版本查询对标方案快照数据
        try (DataSet dataSet = SnapshotDataUtils.queryDataSet(this.getClass().getSimpleName(), versionId, hisnoId, "mpdm_benchmark", selectFields, new QFilter[]{qFilter})) {
            for(Row row : dataSet){
                String replacematerial = row.getString("replacematerial");
                String benchmarkmaterial = row.getString("benchmarkmaterial");
                Long replaceplan = row.getLong("replaceplanno");
                Long internalorg = MRPUtil.convert(row.getLong("interassistorg"), 0L);
                Map<String, Set<String>> benchmark = replace2benchmark.computeIfAbsent(replaceplan, k -> new HashMap<>(4));
                benchmark.computeIfAbsent(replacematerial, k -> new HashSet<>(2)).add(String.format("", internalorg, benchmarkmaterial));
                Set<String> allBenchmark = replace2AllBenchmark.computeIfAbsent(replacematerial, k -> new HashSet<>(2));
                allBenchmark.add(benchmarkmaterial);
                Map<Integer, String> jumpMid = jumpReplace2Material.get(replaceplan);
                if (jumpMid != null){
                    jumpMid.entrySet().removeIf(kv -> kv.getValue().equals(replacematerial));
                }
                noBenchMarkReplaces.remove(replaceplan);
                notSameLevelReps.remove(replaceplan);
            }
        }
        if (!jumpReplace2Material.isEmpty()) {
            ColumnDatas mCol = getCol(DefaultField.BOMField.MATERIAL.getName());
            for (Map.Entry<Long, Map<Integer, String>> entry : jumpReplace2Material.entrySet()) {
                enableBenchReplace.add(entry.getKey());
                //组合清除
                noBenchMarkReplaces.remove(entry.getKey());
                notSameLevelReps.remove(entry.getKey());
                Map<String, Set<String>> benchmark = replace2benchmark.computeIfAbsent(entry.getKey(), k -> new HashMap<>(4));
                for (String replacematerial : entry.getValue().values()) {
                    Set<String> benchMaterials = benchmark.computeIfAbsent(replacematerial, k -> new HashSet<>(2));
                    Set<String> allBenchmark = replace2AllBenchmark.computeIfAbsent(replacematerial, k -> new HashSet<>(2));
                    if (ReplaceUtil.isVirRequireMatchSupply(runParam)) {
                        benchMaterials.add(String.format("", 0L, replacematerial));
                        allBenchmark.add(replacematerial);
                        continue;
                    }
                    Queue<String> queue = new LinkedList<>();
                    queue.offer(replacematerial);
                    while (!queue.isEmpty()) {
                        String m = queue.poll();
                        for(Integer rowIdx: mCol.get(new BigDecimal(m))) {
                            String nextId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                            if (isJumpBom(rowIdx, virMaterials)){
                                queue.offer(nextId);
                                continue;
                            }
                            benchMaterials.add(String.format("", 0L, nextId));
                            allBenchmark.add(nextId);
                        }
                    }
                }
            }
        }
        addDefaultBenchMarkMaterialBySelf(noBenchMarkReplaces, replace2AllBenchmark, replace2benchmark, r2mGroups);
        addDefaultBenchMarkMaterialBySelf(notSameLevelReps, replace2AllBenchmark, replace2benchmark, r2mGroups);
        List<Set<String>> groups = new ArrayList<>(replace2benchmark.size());
        for (Map.Entry<Long, Map<String, Set<String>>> entry : replace2benchmark.entrySet()) {
            Set<String> replaceMaterials = new HashSet<>(16);
            for (String mid : entry.getValue().keySet()) {
                Set<String> rg = mergeGroups.get(mid);
                if (rg == null || rg.isEmpty()) {
                    replaceMaterials.add(mid);
                } else {
                    replaceMaterials.addAll(rg);
                }

            }
            groups.add(replaceMaterials);
        }

        groups = mergeGroupList(groups);
        for (Set<String> replaceMaterials : groups) {
            Set<String> tempBenchmark = new HashSet<>(16);
            for (String rMid : replaceMaterials) {
                tempBenchmark.addAll(replace2AllBenchmark.getOrDefault(rMid, new HashSet<>(0)));
            }
            Set<String> allBenchmark = new HashSet<>(16);
            for (String mid : tempBenchmark) {
                Set<String> rg = mergeGroups.get(mid);
                if (rg == null || rg.isEmpty()) {
                    allBenchmark.add(mid);
                } else {
                    allBenchmark.addAll(rg);
                }
            }
            replaceAndBenchmarkList.add(new Tuple2(replaceMaterials, allBenchmark));
        }
        return replaceAndBenchmarkList;
    }

    /**
     * 标准替代-未配置对标方案的替代组物料自己对标
     * @param enableBenchReplace
     * @param replace2AllBenchmark
     * @param replace2benchmark
     * @param r2mGroups
     */
    private void addDefaultBenchMarkMaterialBySelf(Set<Long> enableBenchReplace, Map<String, Set<String>> replace2AllBenchmark, Map<Long, Map<String, Set<String>>> replace2benchmark, Map<String, Set<String>> r2mGroups) {
        for (Long repId : enableBenchReplace) {
            Map<String, Set<String>> benchmark = replace2benchmark.computeIfAbsent(repId, k -> new HashMap<>(4));
            Set<String> mGroups = r2mGroups.get(repId.toString());
            if (mGroups != null) {
                for (String replacematerial : mGroups) {
                    Set<String> benchMaterials = benchmark.computeIfAbsent(replacematerial, k -> new HashSet<>(2));
                    Set<String> allBenchmark = replace2AllBenchmark.computeIfAbsent(replacematerial, k -> new HashSet<>(2));
                    if (benchMaterials.isEmpty()) {
                        benchMaterials.add(String.format("", 0L, replacematerial));
                        allBenchmark.add(replacematerial);
                    }
                }
            }
        }
    }

    private boolean recurCalcBenchMarkCll(String mId, Set<String> benchMarkMids, Map<String, TNode> visited, Set<String> group, Set<String> usePids, HashMap<String, TNode> nodes) {
        boolean isContainBenchMark = benchMarkMids.contains(mId);
        TNode pNode = visited.get(mId);
        boolean havException = false;
        if (pNode != null) {
            for (TNode cNode : pNode.getChildren()) {
                String cId = cNode.toString();
                if (isContainBenchMark) {
                    havException = benchMarkBuildStruct(mId, cId, benchMarkMids, nodes) || havException;
                } else if (group.contains(cId)) {
                    if (usePids.add(cId)) {
                        havException = recurCalcBenchMarkCll(cId, benchMarkMids, visited, group, usePids, nodes) || havException;
                    }
                } else {
                    havException = benchMarkBuildStruct(mId, cId, benchMarkMids, nodes) || havException;
                }
            }
        }
        return havException;
    }

    private boolean benchMarkBuildStruct(String mId, String cId, Set<String> benchMarkMids, HashMap<String, TNode> nodes) {
        boolean havException = false;
        for (String benchmark : benchMarkMids) {
            if (!mId.equals(benchmark)) {
                try {
                    buildStruct(nodes, benchmark, cId, -1);
                }catch (MRPBizException e){
                    havException = true;
                }
            }
        }
        return havException;
    }

    private Set<Long> getVirMaterialByPlan(Set<Long> selectMids) {
        Set<Long> mids = new HashSet<>(2);
        PlanModel planModel = (PlanModel) runParam.getService(PlanModel.class);
        if (planModel != null){
            List<Long> orgIds = new ArrayList<>(planModel.getRequirorgs().size());
            for (String org : planModel.getRequirorgs()){
                orgIds.add(Long.parseLong(org));
            }
            QFilter fl = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgIds, false);
            QFilter attrFilter = new QFilter("materialattr", "=", MaterialAttrEnum.PHANTOMPART.getValue());
            if (selectMids != null){
                attrFilter.and("masterid", "", selectMids);
            }
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_materialplan",
                    "id, masterid", new QFilter[]{attrFilter, fl}, null)) {
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    mids.add(row.getLong("masterid"));
                }
            }
        }
        return mids;
    }

    private Set<Long> getBenchIsSelfReplacePlan(Set<Long> selfBenchReplace) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "");
        String selectFields = "replaceplanno";
        Set<Long> replacePlans;
        if (selfBenchReplace != null){
            replacePlans = selfBenchReplace;
        }else {
            replacePlans = new HashSet<>(4);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mpdm_benchmark", selectFields, new QFilter[]{qFilter}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long replaceplan = row.getLong("replaceplanno");
                    replacePlans.add(replaceplan);
                }
            }
        }
        PlanModel planModel = (PlanModel) runParam.getService(PlanModel.class);
        //不需要对标方案设置物料是是自身的方案，需要查询对标中，替代方是否存在不是自身的
        boolean disableBenchmark = (boolean) planModel.getPlanDataByParam("disablebenchmark", false);
        if (disableBenchmark) {
            return replacePlans;
        }
        qFilter.and("replaceplanno", "", replacePlans);
        selectFields = "replaceplanno, replacematerial.masterid replacematerial, benchmarkmaterial benchmarkmaterial";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mpdm_benchmark", selectFields, new QFilter[]{qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long replaceplan = row.getLong("replaceplanno");
                Long replacematerial = row.getLong("replacematerial");
                Long benchmarkmaterial = row.getLong("benchmarkmaterial");
                //方案替代方与对标方不是同一个物料，不能自身对标
                if (!Objects.equals(replacematerial, benchmarkmaterial)) {
                    replacePlans.remove(replaceplan);
                }
            }
        }
        return replacePlans;
    }

    private boolean isJumpBom(Integer rowIdx, Set<Long> virMaterials) {
        Long cId = MRPUtil.convert(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx), 0L);
        return MRPUtil.convert(getValue(DefaultField.BOMField.ISJUMP.getName(), rowIdx), false) || virMaterials.contains(cId);
    }

    //是否按对标方式替代
    private boolean isReplaceByBenchMark(Integer rowIdx,Long replaceId, boolean checkReplace) {
        String cpsType = String.valueOf(getValue(DefaultField.BOMField.CPSREPLACETYPE.getName(),rowIdx));
        if (checkReplace) {
            return benchMarkReplacePlan.containsKey(replaceId) && CpsReplaceType.BENCH_MARK_CPS.getValue().equals(cpsType);
        }
        return replaceId > 0L && CpsReplaceType.BENCH_MARK_CPS.getValue().equals(cpsType);
    }

    //相交的组做合并处理
    public  <T> List<Set<T>> mergeGroupList(Collection<Set<T>> mGroups){
        List<Set<T>> groups = new ArrayList<>(mGroups.size());
        for(Set<T> group : mGroups){
            group = new HashSet<>(group);
            if (groups.isEmpty()){
                groups.add(group);
                continue;
            }
            Set<T> merge = new HashSet<>(group);
            List<Set<T>> copyGroups = new ArrayList<>(10);
            for (int i = 0; i < groups.size(); i++){
                Set<T> old = groups.get(i);
                boolean isInteracted = false;
                for (T mId : group) {
                    if (old.contains(mId)){
                        isInteracted =true;
                        break;
                    }
                }
                if(isInteracted){
                    merge.addAll(old);
                }else {
                    copyGroups.add(old);
                }

            }
            if (copyGroups.size()!= groups.size()){//集合中存在相交的情况
                copyGroups.add(merge);
                groups = copyGroups;
            }else {
                groups.add(group);
            }

        }
        return groups;
    }

    private boolean isCoproduct(Integer rowIdx) {
        CopTypeEnum copTypeEnum = rowIdx >= 0
                ? CopTypeEnum.fromValue(String.valueOf(getValue(DefaultField.BOMField.COPTYPE.getName(), rowIdx)))
                : null;
        return copTypeEnum != null;
    }

    private void addLlc(TNode node, Set<String>[] bitmap, String mid) {
        int level = node.getLevel();
        if (level > 999) {
            throw new MRPBizException(Errors.getOverflowMaxLlc());
        }
        Set<String> ids = bitmap[level];
        if (ids == null) {
            ids = new HashSet<>();
            bitmap[level] = ids;
        }
        ids.add(mid);
    }

    private void addLlcByMid(HashMap<String, TNode> nodes, Set<String>[] bitmap, String mid) {
        TNode node = nodes.get(mid);
        if (node == null) {
            return;
        }
        addLlc(node, bitmap, mid);
        for (TNode child : node.getChildren()) {
            addLlcByMid(nodes, bitmap, child.toString());
        }
    }

    public String appendReplaceErrorMsg(List<TNode> cycleChecker, Set<String> group, String cId) {
        List<String> mIds = new ArrayList<>(cycleChecker.size());
        for (TNode n : cycleChecker) {
            mIds.add(n.toString());
        }
        return String.format("", appendMaterialMsg(new ArrayList<>(group)), appendErrorMsg(cId, -1, mIds));
    }

    public String appendMaterialMsg(List<String> mids) {
        int one = 1;
        int zero = 0;
        MtPlanInfoModel planInfoModel = (MtPlanInfoModel) runParam.getService(MtPlanInfoModel.class);
        StringBuilder error = new StringBuilder();
        for (String id : mids) {
            if (error.length() > 0) {
                error.append(" -> ");
            }
            String[] pm = planInfoModel.getMaterialDataById(id);
            error.append(ResManager.loadKDString("", "BOMStructDataTable_7", "", new Object[0]))
                    .append(pm[one]).append('\uff08').append(pm[zero]).append('\uff09');
        }
        return error.toString();
    }

    public String appendErrorMsg(String cId, int rowIdx, List<String> mIds) {
        CacheDatas cacheDatas = (CacheDatas) runParam.getService(CacheDatas.class);
        int one = 1;
        int zero = 0;
        StringBuilder error = new StringBuilder();
        String p = cId;
        for (String c : mIds) {
            //父项到子项所在的BOM行
            List<Integer> rows = getCol(DefaultField.BOMField.MATERIAL.getName()).get(new BigDecimal(p));
            ColumnDatas col = getCol(DefaultField.BOMField.CHILDMATERIAL.getName());
            col.setFilter(MRPUtil.array2Set(rows));
            rows = col.get(new BigDecimal(c));
            error.append("");
            for (Integer idx : rows) {
                String[] org = cacheDatas.getOrgById(String.valueOf(getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), idx)));
                String msg = String.format(ResManager.loadKDString("", "BOMStructDataTable_8", "", new Object[0]),
                        getValue(DefaultField.BOMField.BOMNUMBER.getName(), idx), org[one], org[zero]);
                error.append(msg).append('\uff0c');
            }
            error.deleteCharAt(error.length() - 1);
            error.append("");
            p = c;
        }
        if (rowIdx >= 0) {
            error.append("");
            String[] org = cacheDatas.getOrgById(String.valueOf(getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), rowIdx)));
            String msg = String.format(ResManager.loadKDString("", "BOMStructDataTable_4", "", new Object[0]),
                    getValue(DefaultField.BOMField.BOMNUMBER.getName(), rowIdx), org[one], org[zero]);
            error.append(msg);
            error.append("");
        } else {
            error.setLength(error.length() - 3);
        }
        return error.toString();
    }

    private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx) {
        buildStruct(nodes, pId, cId, rowIdx, true);
    }

    private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx, boolean throwException) {
        if (pId.equals(cId)) {
            return;
        }
        List<TNode> cycleChecker = new ArrayList<>();
        BomDataModel bomDataModel = (BomDataModel) runParam.getService(BomDataModel.class);
        TNode pn;
        TNode cn;
        if (nodes.containsKey(pId)) {
            pn = nodes.get(pId);
            if (nodes.containsKey(cId)) {
                cn = nodes.get(cId);
                int cLevel = cn.getLevel();
                int pLevel = pn.getLevel();
                //检查BOM结构是否存在循环
                if (pLevel > cLevel && TNode.isAncestor(pn, cn, cycleChecker)) {
                    List<String> mIds = new ArrayList<>(cycleChecker.size());
                    for (TNode n : cycleChecker) {
                        mIds.add(n.toString());
                    }
                    List<String> all = new ArrayList<>(2);
                    all.add(pId);
                    all.add(cId);
                    String msg = String.format("", appendMaterialMsg(all), appendErrorMsg(cId, rowIdx, mIds));
                    MRPBizException bizException = new MRPBizException(Errors.getBomCycleError(), msg);
                    if (throwException && (rowIdx < 0 || !isCoproduct(rowIdx))) {
                        throw bizException;
                    }
                    bomDataModel.writeMRPExceptionInfo(bizException.getMessage());
                    return;
                }
            } else {
                cn = new TNode(cId);
            }
        } else {
            pn = new TNode(pId);
            if (nodes.containsKey(cId)) {
                cn = nodes.get(cId);
            } else {
                cn = new TNode(cId);
            }
        }
        pn.addChild(cn);
        nodes.put(cId, cn);
        nodes.put(pId, pn);
    }

    private boolean isReplaceM(Integer index) {
        return MRPUtil.convert(getValue(DefaultField.BOMField.ISREPLACE.getName(), index), false);
    }

    private boolean isMainReplaceM(Integer index) {
        return MRPUtil.convert(getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName(), index), false);
    }

    public void initReplaceInfo(boolean isFlexPropMatch) {
        PlanModel planModel = (PlanModel) runParam.getService(PlanModel.class);
        if (!planModel.isReplace() || ReplaceUtil.isByRatioSplitReplaceRequire(runParam)) {
            return;
        }
        HashMap<String, List<String>> idxs = new HashMap<>();
        HashMap<String, Integer> mainIdxs = new HashMap<>();
        HashMap<String, Integer> defIdxs = new HashMap<>();
        Map<String, Integer> rep2minPriority = new HashMap<>();
        StringBuilder materialFlex = new StringBuilder();
        //按BOM+替代方案+优先级分组
        for (int i = 0; i < getSrcDatas().getDatas().size(); i++) {
            String replacePlan = String.valueOf(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), i));
            String bomId = String.valueOf(getValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), i));
            if (DynamicObjDataUtil.isNullStringOr0Long(bomId)) {
                bomId = String.valueOf(getValue(DefaultField.BOMField.BOMID.getName(), i));
            }
            String priority = String.valueOf(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), i));
            if (replacePlan.equals("null") || replacePlan.equals("0") || bomId.equals("null")
                    || bomId.equals("0") || priority.equals("null")) {
                continue;
            }
            String replacestra = String.valueOf(getValue(DefaultField.BOMField.REPLACESTRA.getName(), i));
            if (ReplaceStrategy.MANUAL.getValue().equals(replacestra)) {
                continue;
            }
            String key = MRPRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan, priority});
            List<String> list = idxs.computeIfAbsent(key, k -> new ArrayList<>(1));
            String materialAndAuxKey = getMaterialAndAuxKey(materialFlex, isFlexPropMatch, i);
            if (isMainReplaceM(i)) {
                mainIdxs.put(key, i);
            } else {
                list.add(materialAndAuxKey);
            }
            defIdxs.putIfAbsent(key, i);
            Integer p1 = rep2minPriority.getOrDefault(MRPRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan}), Integer.MAX_VALUE);
            if (p1.compareTo(MRPUtil.convert(priority, Integer.MAX_VALUE)) > 0) {
                p1 = MRPUtil.convert(priority, Integer.MAX_VALUE);
            }
            rep2minPriority.put(MRPRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan}), p1);
        }
        for (Map.Entry<String, List<String>> entry : idxs.entrySet()) {
            String[] split = MRPRuntimeConsts.splitDataKey(entry.getKey());
            List<String> value = entry.getValue();
            Integer mainIdx = mainIdxs.get(entry.getKey());
            boolean noMainMaterial = false;
            if (mainIdx == null) {
                //没有主料时取组内第一个物料作为主料
                noMainMaterial = true;
                mainIdx = defIdxs.get(entry.getKey());
                if (mainIdx == null || value.isEmpty()) {
                    continue;
                }
            }
            String mainM;
            Long mainAuxproperty;
            if (noMainMaterial) {
                String nextKey = value.remove(0);
                String[] str1 = nextKey.split("");
                mainM = str1[0];
                if (str1.length > 1) {
                    mainAuxproperty = Long.parseLong(str1[1]);
                } else {
                    mainAuxproperty = 0L;
                }
            } else {
                mainM = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), mainIdx));
                mainAuxproperty = MRPUtil.convert(getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), mainIdx), 0L);
            }
            ReplaceStruct replaceStruct = mainMaterialGroup.computeIfAbsent(MRPRuntimeConsts.getReplaceKey(split[0], split[1]), k -> new ReplaceStruct());
            replaceStruct.setReplaceMethod(String.valueOf(getValue(DefaultField.BOMField.REPLACEMETHOD.getName(), mainIdx)));
            replaceStruct.setReplaceStra(String.valueOf(getValue(DefaultField.BOMField.REPLACESTRA.getName(), mainIdx)));
            replaceStruct.setBOMId(split[0]);
            replaceStruct.setId(split[1]);
            replaceStruct.setBenchMarkReplace(replaceStruct.isBenchMarkReplace()
                    || isReplaceByBenchMark(mainIdx, Long.parseLong(split[1]), true)
                    || notSameLevelReps.contains(Long.parseLong(split[1])));
            replaceStruct.addGroupMaterials(benchMarkReplacePlan.get(Long.parseLong(replaceStruct.getId())));
            ReplaceMaterialStruct mainStruct = new ReplaceMaterialStruct();
            mainStruct.setMaterial(mainM);
            mainStruct.setMaterialAuxproperty(mainAuxproperty);
            String priority = String.valueOf(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), mainIdx));
            if (!"null".equals(priority)) {
                mainStruct.setPriority(Integer.valueOf(priority));
            }
            mainStruct.setReplaceMethod(String.valueOf(getValue(DefaultField.BOMField.REPLACEMETHOD.getName(), mainIdx)));
            boolean isratiosplit = MRPUtil.convert(getValue(DefaultField.BOMField.ISRATIOSPLIT.getName(), mainIdx), false);
            mainStruct.setRatioSplit(isratiosplit);
            BigDecimal replaceratio = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACERATIO.getName(), mainIdx), BigDecimal.ZERO);
            mainStruct.setReplaceRatio(replaceratio);
            mainStruct.setRepMaterials(listToMap(value));
            mainStruct.setMarkMainMaterial(!noMainMaterial || value.isEmpty());
            mainStruct.setGroupRepClass(MRPUtil.convert(getValue(DefaultField.BOMField.GROUPREPCLASS.getName(), mainIdx), ""));
            Integer p1 = rep2minPriority.getOrDefault(MRPRuntimeConsts.getGroupKey(new String[]{split[0], split[1]}), mainStruct.getPriority());
            //最高优先级的分组作为主替代物料，其余作为替代物料
            if (p1.equals(mainStruct.getPriority())) {
                replaceStruct.setMainReplaceM(mainStruct);
                continue;
            }
            List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
            if (repList == null) {
                repList = new ArrayList<>();
            }
            repList.add(mainStruct);
            replaceStruct.setReplaceMs(repList);
        }
    }

    private String getMaterialAndAuxKey(StringBuilder materialFlex, boolean isFlexPropMatch, int i) {
        materialFlex.setLength(0);
        String mainM = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), i));
        materialFlex.append(mainM);
        if (isFlexPropMatch) {
            materialFlex.append('\u0001')
                    .append(MRPUtil.convert(getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L));
        }
        return materialFlex.toString();
    }

    private HashMap<String, RequireRowData> listToMap(List<String> value) {
        HashMap<String, RequireRowData> rowDataHashMap = new HashMap<>();
        if (value == null) {
            return rowDataHashMap;
        }
        for (String key : value) {
            rowDataHashMap.put(key, null);
        }
        return rowDataHashMap;
    }

    public HashMap<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }

    public void setMainMaterialGroup(HashMap<String, ReplaceStruct> mainMaterialGroup) {
        this.mainMaterialGroup = mainMaterialGroup;
    }

    public List<Set<String>> getLLC() {
        return llc;
    }

    public Integer searchBOM(List<Integer> boms, RowData requireData){
        ExprContext ctx = new ExprContext();
        ctx.addPreDefinedParam("requireData", requireData);
        Long supplyOrg = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (supplyOrg <= 0L) {
            supplyOrg = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }
        Long org = supplyOrg <= 0L ? MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L) : supplyOrg;
        int idx = getColIdx().get(DefaultField.BOMField.COPTYPE.getName());
        if (!boms.isEmpty()) {
            List<Integer> newBoms = new ArrayList<>(boms);
            //分离出副产品的数据
            for (Iterator<Integer> its = newBoms.iterator(); its.hasNext(); ) {
                Integer bom = its.next();
                Object v = fetchRow(bom).get(idx);
                CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
                if (copTypeEnum != null) {
                    its.remove();
                }
            }
            if (newBoms.isEmpty()) {
                return -1;
            }
            BomDataModel bomDataModel = (BomDataModel) runParam.getService(BomDataModel.class);
            Long bomTime = MRPUtil.getExpendBomTime((IMRPEnvProvider) runParam, requireData);
            newBoms.sort((o1, o2) -> {
                int oIdx = getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName());
                Long org1 = MRPUtil.convert(fetchRow(o1).get(oIdx), 0L);
                Long org2 = MRPUtil.convert(fetchRow(o2).get(oIdx), 0L);
                if (org.equals(org1) && !org.equals(org2)) {
                    return -1;
                } else if (!org.equals(org1) && org.equals(org2)) {
                    return 1;
                } else {
                    int i = getColIdx().get(DefaultField.BOMField.BOMVERSION.getName());
                    Long v1 = MRPUtil.convert(fetchRow(o1).get(i), 0L);
                    Long v2 = MRPUtil.convert(fetchRow(o2).get(i), 0L);
                    int value = bomDataModel.compareBomVersionPriority(v1, v2, bomTime);
                    return value;
                }
            });
            idx = getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName());
            for (Integer bom : newBoms) {
                //排除掉超级BOM
                Boolean isSuperBom = MRPUtil.convert(fetchRow(bom).get(idx), false);
                if (!isSuperBom) {
                    return bom;
                }
            }
            return newBoms.get(0);
        }
        return -1;
    }

    @Override
    protected Object[][] splitRow(Object[] row) {
        refreshShareSettings(row);
        Integer idx = getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName());
        Boolean isSuperBom = MRPUtil.convert(row[idx], Boolean.FALSE);
        boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(runParam.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), false);
        //超级BOM需收集后拆分子BOM
        if (!mrp_consider_pro_version_to_bom && isSuperBom != null && isSuperBom) {
            idx = getColIdx().get(DefaultField.BOMField.ENTRYID.getName());
            entryId2SuperBom.put(MRPUtil.convert(row[idx], 0L),getSuperBomDatas().getDatas().size());
            getSuperBomDatas().getDatas().add(row);
            return new Object[0][];
        }
        return new Object[][]{row};
    }

    private void refreshShareSettings(Object[] row) {
        Long superBomId = MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.__SUPER_BOMID__.getName())], 0L);
        Long bomId = superBomId > 0L ? superBomId : MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.BOMID.getName())], 0L);
        Long orgId = Long.valueOf(String.valueOf(row[getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())]));
        row[getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())] = orgId;
        String bt = MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.getName())], "");
        String ctrlstrategy = MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.CTRLSTRATEGY.getName())], "");
        initRequireOrgs();
        if (bt == null || ctrlstrategy == null || requireOrgs == null || requireOrgs.isEmpty() || shareCache.containsKey(bomId)) {
            return;
        }
        if ("1".equals(ctrlstrategy) || "2".equals(ctrlstrategy) || "6".equals(ctrlstrategy)) {
            //按创建组织收集，后续批量获取可共享组织
            String key = bt + '\u0001' + ctrlstrategy;
            Map<Long, Set<Long>> createOrg2Pks = ctrlStrategyCache.computeIfAbsent(key, k -> new HashMap<>(2));
            Set<Long> pks = createOrg2Pks.computeIfAbsent(orgId, k -> new HashSet<>(16));
            pks.add(bomId);
        } else {
            shareCache.put(bomId, orgUtil.getRelationOrg(orgId, bomId, bt, ctrlstrategy, requireOrgs));
        }
    }


    private void initRequireOrgs() {
        if (runParam != null && requireOrgs == null) {
            PlanModel planModel = (PlanModel) runParam.getService(PlanModel.class);
            requireOrgs = new HashSet<>();
            for (String rOrgId : planModel.getRequirorgs()) {
                requireOrgs.add(Long.valueOf(rOrgId));
            }
        }
    }

    public void batchRefreshShareSettings() {
        //做一次BOM可用的校验
        if (!this.ctrlStrategyCache.isEmpty()) {
            initRequireOrgs();
            for (Map.Entry<String, Map<Long, Set<Long>>> entry : this.ctrlStrategyCache.entrySet()) {
                String[] strs = entry.getKey().split("");
                Map<Long, Set<Long>> result = orgUtil.batchGetRelationOrg(entry.getValue(), strs[0], strs[1], requireOrgs);
                for (Map.Entry<Long, Set<Long>> entryRes : result.entrySet()){
                    shareCache.put(entryRes.getKey(), entryRes.getValue());
                }
            }
            ctrlStrategyCache.clear();
        }
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        int srcRowIdx = rowIdx;

        Object[] values = getSrcDatas().getDatas().get(rowIdx);
        //压缩行指向原始行，取原始行后用压缩行的字段覆盖
        while (isZipRow(values)){
            rowIdx = (int) values[0];
            values = getSrcDatas().getDatas().get(rowIdx);
        }
        if (srcRowIdx != rowIdx){
            values = values.clone();
            Object[] tinyRow = getSrcDatas().getDatas().get(srcRowIdx);
            values[colIdx.get(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName())] = tinyRow[1];
            values[colIdx.get(DefaultField.BOMField.CHILDNUMERATOR.getName())] = tinyRow[2];
            values[colIdx.get(DefaultField.BOMField.CHILDDENOMINATOR.getName())] = tinyRow[3];
            values[colIdx.get(DefaultField.BOMField.CHILDQTY.getName())] = tinyRow[4];
            values[colIdx.get(DefaultField.BOMField.CHILDMATERIAL.getName())] = tinyRow[5];
            values[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())] = tinyRow[6];
            values[colIdx.get(DefaultField.BOMField.__SUPER_BOMID__.getName())] = tinyRow[7];
            values[colIdx.get(DefaultField.BOMField.BOMID.getName())] = tinyRow[8];
            values[colIdx.get(DefaultField.BOMField.CONFIGUREDCODE.getName())] = tinyRow[9];
            values[colIdx.get(DefaultField.BOMField.MATERIAL.getName())] = tinyRow[10];
            values[colIdx.get(DefaultField.BOMField.ENTRYID.getName())] = tinyRow[11];
            Map<String, Object> updates = tinyRowUpdates.get(srcRowIdx);
            if (updates != null){
                Object[] ref = values;
                updates.forEach( (k,v) ->{
                    ref[colIdx.get(k)] = v;
                });
            }
        }
        return new RowData(srcDatas, getColIdx(), values, rowIdx, ResType.BOM);
    }


    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        List<RowData> datas = new ArrayList<>(rows.size());
        for (Iterator<Integer> its = rows.iterator(); its.hasNext(); ) {
            Integer next = its.next();
            datas.add(fetchRow(next));
        }
        return datas;
    }

    @Override
    public Object getValue(String colLabel, int rowIdx) {
        Integer idx = colIdx.get(colLabel);
        if (idx == null) {
            return null;
        }
        if (isZipRow(rowIdx)){
            RowData row = fetchRow(rowIdx);
            return row.get(idx);
        }
        return srcDatas.getDatas().get(rowIdx)[idx];
    }

    @Override
    public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
        Object old;
        if (isZipRow(rowIdx)){
            Object[] tinyRow = srcDatas.getDatas().get(rowIdx);
            int idx = getZipRowColIdx(colLabel);
            if (idx>0){
                old = tinyRow[idx];
                tinyRow[idx] = newVal;
            }else {
                Map<String, Object> updates = tinyRowUpdates.getOrDefault(rowIdx, new HashMap<>(4));
                if (!updates.containsKey(colLabel)){
                    RowData bomData = fetchRow(rowIdx);
                    old = bomData.getValue(colLabel);
                    if (!Objects.equals(old, newVal)){
                        updates.put(colLabel, newVal);
                        tinyRowUpdates.put(rowIdx, updates);
                    }
                }else {
                    old = updates.put(colLabel, newVal);
                }
            }
        }else {
            Integer col = colIdx.get(colLabel);
            old = srcDatas.getDatas().get(rowIdx)[col];
            srcDatas.getDatas().updateValue(rowIdx, col, newVal);
        }
        ColumnDatas column = index.get(colLabel);
        if (column != null){
            column.remove(old, rowIdx);
            column.put((Comparable) newVal, rowIdx);
        }
    }

    @Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData) {
        return super.isValidDate(runParam, rowData);
    }

    @Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId, String resDataId) {
        boolean isFilterPurData = MRPUtil.convert(runParam.getCfgValue(EnvCfgItem.FILTER_PURCHASEDPART_BOMDATA), false);
        if (isFilterPurData) {
            Integer idx = colIdx.get(DefaultField.BOMField.MATERIALATTR.getName());
            //采购件的BOM数据，控制策略为7时过滤
            if (idx == null || !MaterialAttrEnum.PURCHASEDPART.getValue().equals(String.valueOf(rowData[idx]))) {
                return true;
            }
            Integer ctrIdx = colIdx.get(DefaultField.BOMField.CTRLSTRATEGY.getName());
            return ctrIdx == null || !"7".equals(String.valueOf(rowData[ctrIdx]));
        }
        return super.isValidDate(runParam, rowData, modelId, resDataId);
    }


    @Override
    public void clear() {
        super.clear();
        if (superBomDatas != null) {
            superBomDatas.getDatas().clear();
        }
        if (entryId2SuperBom != null) {
            entryId2SuperBom.clear();
        }
        alreadyDynamicRestoreBOMMaterial.clear();
        tinyRowUpdates.clear();
    }

    public boolean isInReplaceGroup(String mId) {
        return mergeGroups.containsKey(mId);
    }

    public boolean isDependReplaceGroup(String mId){
        return dependMergeGroups.containsKey(mId)&&!origMergeGroups.containsKey(mId);
    }

    public boolean isBenchMarkMaterialReplaceGroup(Set<String> group) {
        return benchMarkMaterialGroup.getOrDefault(group, Boolean.FALSE);
    }

    //是否已添加到分层
    public boolean isSendedByReplaceGroup(String mId) {
        boolean isSended = sended.contains(mId);
        if (!isSended) {
            if (material2LLC.containsKey(mId)){
                Set<String> ids = mergeGroups.get(mId);
                Integer lowLLc = materialGroup2LLC.get(ids);
                if (lowLLc == null){
                    for (String id : ids) {
                        if (material2LLC.get(id) != null) {
                            lowLLc = lowLLc == null ? material2LLC.get(id) : Math.max(lowLLc, material2LLC.get(id));
                        }
                    }
                    materialGroup2LLC.put(ids,lowLLc);
                }
                isSended = lowLLc == null || !lowLLc.equals(material2LLC.get(mId));
            }
        }
        return isSended;
    }


    public Integer getMaterialLLc(String material, int defLLc) {
        return material2LLC.getOrDefault(material,defLLc);
    }

    public Integer getMaterialOrigLLc(String material, int defLLc) {
        if (material2OrigLLC.containsKey(material)){
            return material2OrigLLC.getOrDefault(material,defLLc);
        }
        return material2LLC.getOrDefault(material,defLLc);
    }

    public Map<String, Integer> getMaterial2LLC() {
        return material2LLC;
    }

    public void setMaterial2LLC(Map<String, Integer> material2LLC) {
        this.material2LLC = material2LLC;
    }

    public Map<String, Integer> getMaterial2OrigLLC() {
        return material2OrigLLC;
    }

    public void setMaterial2OrigLLC(Map<String, Integer> material2OrigLLC) {
        this.material2OrigLLC = material2OrigLLC;
    }

    public Set<String> getReplaceGroupAndTagSended(String mId) {
        Set<String> ids = mergeGroups.get(mId);
        sended.addAll(ids);
        return ids;
    }

    public void addMergeGroup(Collection<Set<String>> groups) {
        for(Set<String> group: groups){
            for(String mId : group) {
                mergeGroups.put(mId,group);
            }
        }
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {
        // 如果当前行为副产品数据，那么子项物料为必录
        int idx= getColIdx().get(DefaultField.BOMField.ISCOPDATA.getName());
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            idx = getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName());
            if (MRPUtil.convert(rowData[idx], 0L) <= 0L) {
                return false;
            }
            //控制子项类型和子项数量类型，默认为空
            idx = getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
            rowData[idx] = "";
            idx = getColIdx().get(DefaultField.BOMField.CHILDAMTTYPE.getName());
            rowData[idx] = "";
        }
        return super.setDefaultData(rowData);
    }

    @Override
    protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
        int idx = getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
        String childType = MRPUtil.convert(row[idx], "");
        if ("".equals(childType) && DefaultField.BOMField.CHILDMATERIAL.getName().equals(notNullCol)) {
            return true;
        }
        return super.isIgnoreNullValue(notNullCol, row);
    }

    public Set<String> getAlreadyDynamicRestoreBOMMaterial() {
        return alreadyDynamicRestoreBOMMaterial;
    }

    /**
     * 行数据压缩填充：origIdx不为-1时，只保存原始行索引及可变字段
     * @param row
     * @param origIdx
     * @return
     */
    public int zipFill(Object[] row, int origIdx) {
        int rowIdx = srcDatas.getDatas().size() ;
        for (Map.Entry<String, Integer> entry : colIdx.entrySet()) {
            if (index.containsKey(entry.getKey())) {
                index.get(entry.getKey()).put((Comparable) row[colIdx.get(entry.getKey())], rowIdx);
            }
        }
        if (origIdx == -1){
            srcDatas.getDatas().add(row);
        }else {
            Object[] tinyRow = new Object[]{
                    origIdx, //0
                    row[colIdx.get(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName())], //1
                    row[colIdx.get(DefaultField.BOMField.CHILDNUMERATOR.getName())], //2
                    row[colIdx.get(DefaultField.BOMField.CHILDDENOMINATOR.getName())], //3
                    row[colIdx.get(DefaultField.BOMField.CHILDQTY.getName())], //4
                    row[colIdx.get(DefaultField.BOMField.CHILDMATERIAL.getName())], //5
                    row[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())], //6
                    row[colIdx.get(DefaultField.BOMField.__SUPER_BOMID__.getName())], //7
                    row[colIdx.get(DefaultField.BOMField.BOMID.getName())], //8
                    row[colIdx.get(DefaultField.BOMField.CONFIGUREDCODE.getName())],//9
                    row[colIdx.get(DefaultField.BOMField.MATERIAL.getName())], //10
                    row[colIdx.get(DefaultField.BOMField.ENTRYID.getName())] //11
            };
            srcDatas.getDatas().add(tinyRow);
        }
        return srcDatas.getDatas().size() - 1;
    }

    public boolean isZipRow(int rowIdx){
        Object[] row = srcDatas.getDatas().get(rowIdx);
        return isZipRow(row);
    }

    private boolean isZipRow(Object[] row) {
        return row.length < 30;
    }

    private int getZipRowColIdx(String colLabel){
        int idx = -1;
        if (DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName().equals(colLabel)){
            idx = 1;
        }
        else if (DefaultField.BOMField.CHILDNUMERATOR.getName().equals(colLabel)){
            idx = 2;
        }
        else if (DefaultField.BOMField.CHILDDENOMINATOR.getName().equals(colLabel)){
            idx = 3;
        }
        else if (DefaultField.BOMField.CHILDQTY.getName().equals(colLabel)){
            idx = 4;
        }
        else if (DefaultField.BOMField.CHILDMATERIAL.getName().equals(colLabel)){
            idx = 5;
        }
        else if (DefaultField.BOMField.CHILDTYPE.getName().equals(colLabel)){
            idx = 6;
        }
        else if (DefaultField.BOMField.__SUPER_BOMID__.getName().equals(colLabel)){
            idx = 7;
        }
        else if (DefaultField.BOMField.BOMID.getName().equals(colLabel)){
            idx = 8;
        }
        else if (DefaultField.BOMField.CONFIGUREDCODE.getName().equals(colLabel)){
            idx = 9;
        }
        else if (DefaultField.BOMField.MATERIAL.getName().equals(colLabel)){
            idx = 10;
        }
        else if (DefaultField.BOMField.ENTRYID.getName().equals(colLabel)){
            idx = 11;
        }
        return idx;
    }
}
