package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.mservice.algorithm.IASSMaterialSupplyExt;
import kd.mmc.mrp.utils.ASSUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class KDCloudASSEnv extends KDCloudMRPEnv {

    private static final Log logger = LogFactory.getLog(KDCloudASSEnv.class);

    private static final int LOOP_LIMIT = 999;

    public KDCloudASSEnv(DynamicObject runLog) {
        super(runLog);
    }

    private long[] ltMaterials = new long[0];

    private long[] onlyLtMaterials = new long[0];

    private long[] supCapMaterials = new long[0];

    private Long materialGroup;

    private final Map<String, BigDecimal> cpMap = new HashMap<>(2);

    private final Set<String> assRangeSet = new HashSet<>(8);

    private final Map<Long, Set<Long>> demandMap = new HashMap<>(2);

    private DynamicObject localRunLog = null;

    @Override
    public int initRuntimeEnv() {
        int result = super.initRuntimeEnv();
        initMaterials();
        initAssRange();
        initdemandGroup();
        initMaterialCapacity();
        initMaterialGroup();
        return result;
    }

    private void initMaterialGroup() {
        PlanModel model = getService(PlanModel.class);
        DynamicObject plan = model.getPlan();
        DynamicObject createOrg = plan.getDynamicObject("createorg");
        long createOrgId = createOrg == null ? 0L : createOrg.getLong("id");
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", createOrgId);
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Map<String, Object> materialGroupStandard = (Map<String, Object>) mrpParam.get("materialgroupstandard");
        if (materialGroupStandard == null){
            this.materialGroup = 0L;
        } else {
            this.materialGroup = Long.valueOf(materialGroupStandard.get("id").toString());
        }

    }

    private void initdemandGroup() {

        PlanModel model = getService(PlanModel.class);

        DynamicObjectCollection orgentryentity = (DynamicObjectCollection)model.getPlanDataByParam("orgentryentity", new DynamicObjectCollection());

        Map<Long, Set<Long>> demandGMap = orgentryentity.stream().collect(Collectors.groupingBy(o ->o.getDynamicObject("entrydemandgroup").getLong("id"),
                Collectors.mapping(o -> o.getLong("entrydemandorg.id"), Collectors.toSet())));

        demandMap.putAll(demandGMap);
    }

    public Set<String> getAssRangeSet() {
        return this.assRangeSet;
    }

    public Map<Long, Set<Long>> getDemandMap(){
        return this.demandMap;
    }

    public Map<String, BigDecimal> getCpMap() {
        return this.cpMap;
    }


    public Long getMaterialGroup(){
        return this.materialGroup;
    }

    public boolean isLT() {
        PlanModel model = getService(PlanModel.class);
        Boolean isLT = (Boolean)model.getPlanDataByParam("isltsupply", Boolean.FALSE);
        return isLT == null ? false : isLT.booleanValue();
    }

    public boolean isOnlyLT() {
        PlanModel model = getService(PlanModel.class);
        Boolean isOnlyLT = (Boolean)model.getPlanDataByParam("isonlylt", Boolean.FALSE);
        return isOnlyLT == null ? false : isOnlyLT.booleanValue();
    }

    private boolean isAssCycle(){
        PlanModel model = getService(PlanModel.class);
        Boolean isAssCycle = (Boolean)model.getPlanDataByParam("isasscycle", Boolean.FALSE);
        return isAssCycle == null ? false:isAssCycle.booleanValue();
    }

    public int getAssCycle() {

        if(!isAssCycle()){
            return 0;
        }
        PlanModel model = getService(PlanModel.class);
        Integer assCycle = (Integer)model.getPlanDataByParam("asscycle", 0);
        return assCycle == null ? 0 : assCycle.intValue();
    }


    private Map<String, BigDecimal> initMaterialCapacity(){



        Set<Object> supplyCapacitys = getSupplyCapacity();

        Map<Long, Set<Long>> demandMap = getDemandMap();

        for (Map.Entry<Long, Set<Long>> longSetEntry : demandMap.entrySet()) {
            QFilter qf1 = new QFilter("id", "in", supplyCapacitys);
            QFilter qf4 = new QFilter("status", "=", "C");
            QFilter qf5 = new QFilter("enable", "=", "1");
            QFilter qf6 = new QFilter("createorg", "in", longSetEntry.getValue());
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_supcapacity", "entryentity.material material,entryentity.capacityqty capacityqty", new QFilter[]{qf1, qf4, qf5, qf6}, null);
            dataSet = dataSet.groupBy(new String[]{"material"}).sum("capacityqty").finish();
            for (Row row : dataSet) {
                cpMap.put(String.format("%s\u0001%s", longSetEntry.getKey(), row.getLong("material")), row.getBigDecimal("capacityqty"));
            }
            dataSet.close();


        }
        return cpMap;
    }

    private Set<Long> getMaterialType(){
        PlanModel model = getService(PlanModel.class);
        DynamicObjectCollection col = (DynamicObjectCollection)model.getPlanDataByParam("materialtype", new DynamicObjectCollection());
        Set<Long> set = new HashSet<Long>(16);
        for (DynamicObject obj : col) {
            set.add(obj.getLong("fbasedataid_id"));
        }

        return set;
    }

    private Set<Long> getMaterialTypeOnlyLT(){
        PlanModel model = getService(PlanModel.class);
        DynamicObjectCollection col = (DynamicObjectCollection)model.getPlanDataByParam("materialtypeonlylt", new DynamicObjectCollection());
        Set<Long> set = new HashSet<Long>(16);
        for (DynamicObject obj : col) {
            set.add(obj.getLong("fbasedataid_id"));
        }

        return set;
    }

    public boolean isKeyPart() {

        if (localRunLog != null) {
            return localRunLog.getBoolean("iskeypart");
        }
        DynamicObject runLog = getRunLog();
        localRunLog = BusinessDataServiceHelper.loadSingleFromCache(runLog.getPkValue(), "mrp_assmaterial_log");
        return localRunLog.getBoolean("iskeypart");

    }

    public boolean isPurchaseOpt() {
        if (localRunLog != null){
            return localRunLog.getBoolean("ispurchaseopt");
        }
        DynamicObject runLog = getRunLog();
        localRunLog = BusinessDataServiceHelper.loadSingleFromCache(runLog.getPkValue(), "mrp_assmaterial_log");
        return localRunLog.getBoolean("ispurchaseopt");
    }

    public String getSrcRunLogNumber(){
        if (localRunLog != null){
            return localRunLog.getString("srcnumber");
        }
        DynamicObject runLog = getRunLog();
        localRunLog = BusinessDataServiceHelper.loadSingleFromCache(runLog.getPkValue(), "mrp_assmaterial_log");
        return localRunLog.getString("srcnumber");
    }

    public DynamicObject getASSRunLog(){
        if (localRunLog != null){
            return localRunLog;
        }
        DynamicObject runLog = getRunLog();
        return BusinessDataServiceHelper.loadSingleFromCache(runLog.getPkValue(), "mrp_assmaterial_log");
    }

    public DynamicObject getSrcRunLog(){
        if (localRunLog == null){
            DynamicObject runLog = getRunLog();
            localRunLog = BusinessDataServiceHelper.loadSingleFromCache(runLog.getPkValue(), "mrp_assmaterial_log");
        }
        String srcnumber = localRunLog.getString("srcnumber");
        return BusinessDataServiceHelper.loadSingleFromCache("mrp_assmaterial_log", new QFilter("number", "=", srcnumber).toArray());
    }


    public boolean isSupplyCapacity() {
        PlanModel model = getService(PlanModel.class);
        Boolean isSupplyCapacity = (Boolean)model.getPlanDataByParam("issupplycapacity", Boolean.FALSE);
        return isSupplyCapacity == null ? false : isSupplyCapacity.booleanValue();
    }

    public Set<Object> getSupplyCapacity() {
        PlanModel model = getService(PlanModel.class);
        DynamicObjectCollection col = (DynamicObjectCollection)model.getPlanDataByParam("supplycapacity", new DynamicObjectCollection());

        Set<Object> set = new HashSet<>(16);
        for (DynamicObject obj : col) {
            set.add(obj.get("fbasedataid_id"));
        }
        return set;
    }



    public boolean isLtMaterial(String materialIdStr){
        long materialId = Long.parseLong(materialIdStr);
        return Arrays.binarySearch(ltMaterials, materialId) >= 0;
    }

    public boolean isOnlyLtMaterial(String materialIdStr){
        long materialId = Long.parseLong(materialIdStr);
        return Arrays.binarySearch(onlyLtMaterials, materialId) >= 0;
    }


    public boolean isSupCapMaterialSet(String materialIdStr){
        long materialId = Long.parseLong(materialIdStr);
        return Arrays.binarySearch(supCapMaterials, materialId) >= 0;
    }


    public long[] getSupCapMaterials() {
        return supCapMaterials;
    }

    @Override
    public boolean isSpecialPlan() {
        return true;
    }

    private void initAssRange(){
        PlanModel model = getService(PlanModel.class);
        DynamicObject plan = model.getPlan();
        DynamicObject createOrg = plan.getDynamicObject("createorg");
        long createOrgId = createOrg == null ? 0L : createOrg.getLong("id");
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", createOrgId);
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        String materialAssRange = (String) mrpParam.get("materialassrange");
        if(StringUtils.isBlank(materialAssRange)){
            return;
        }

        String[] split = materialAssRange.split(",");
        for (String materialAttr : split) {
            if (StringUtils.isNotBlank(materialAttr)){
                this.assRangeSet.add(materialAttr);
            }
        }
    }




    private void initMaterials(){


        IASSMaterialSupplyExt extPlugin =
                ExtPluginUtil.getProxyPlugin(null, IASSMaterialSupplyExt.class,
                        "MRP_ASS_MATERIAL_SUPPLY_EXT", null);
        Set<Long> excludeMaterial = null;
        if (extPlugin == null){
            excludeMaterial = new HashSet<>(0);
        }else {
            excludeMaterial = extPlugin.getMaterialNotSupplyByLtAndSupCap(this);
        }

        if (this.isOnlyLT()){
            QFilter qf1 = new QFilter("material.status", "=", "C");
            QFilter qf2 = new QFilter("material.enable", "=", "1");

            Set<Long> allMaterialType = getAllMaterialType(getMaterialTypeOnlyLT());
            QFilter qf3 = new QFilter("group", "in", allMaterialType);

            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_materialgroupdetail","material",
                    new QFilter[] { qf1, qf2, qf3 }, null);
            dataSet = dataSet.distinct();
            List<Long> materialList = new ArrayList<>();
            for (Row row : dataSet) {
                long materialId = MRPUtil.convert(row.getLong("material"), 0L);
                if (excludeMaterial != null && excludeMaterial.contains(materialId)){
                    continue;
                }
                materialList.add(materialId);
            }
            dataSet.close();

            this.onlyLtMaterials = materialList.stream().mapToLong(Long::longValue).toArray();
            Arrays.sort(this.onlyLtMaterials);

        }



        if (this.isLT()){
            QFilter qf1 = new QFilter("material.status", "=", "C");
            QFilter qf2 = new QFilter("material.enable", "=", "1");
            Set<Long> allMaterialType = getAllMaterialType(getMaterialType());
            QFilter qf3 = new QFilter("group", "in", allMaterialType);

            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_materialgroupdetail","material", new QFilter[] { qf1, qf2, qf3 }, null);
            dataSet = dataSet.distinct();
            List<Long> materialList = new ArrayList<>();
            for (Row row : dataSet) {
                Long materialId = MRPUtil.convert(row.getLong("material"), 0L);
                if (excludeMaterial != null && excludeMaterial.contains(materialId)){
                    continue;
                }
                if(isOnlyLtMaterial(materialId.toString())){
                    continue;
                }
                materialList.add(materialId);
            }
            dataSet.close();
            this.ltMaterials = materialList.stream().mapToLong(Long::longValue).toArray();
            Arrays.sort(this.ltMaterials);
        }

        if(this.isSupplyCapacity()){
            QFilter qf1 = new QFilter("status", "=", "C");

            QFilter qf2 = new QFilter("enable", "=", "1");
            QFilter qf3 = new QFilter("entryentity.assessment", "=", "A");
            QFilter qf4 = new QFilter("id", "in", getSupplyCapacity());
            QFilter qf5 = new QFilter("createorg", "in", getRequirorgs().stream().map(Long::parseLong).collect(
                    Collectors.toSet()));
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_supcapacity", "entryentity.material material",
                    new QFilter[]{qf1, qf2, qf3, qf4, qf5}, null);

            dataSet = dataSet.distinct();
            List<Long> supCapMateiralList = new ArrayList<>();
            for (Row row : dataSet) {
                Long materialId = MRPUtil.convert(row.getLong("material"), 0L);
                if (excludeMaterial != null && excludeMaterial.contains(materialId)){
                    continue;
                }
                String materialIdStr = materialId.toString();
                if (isOnlyLtMaterial(materialIdStr) || isLtMaterial(materialIdStr)){
                    continue;
                }
                supCapMateiralList.add(materialId);

            }
            dataSet.close();

            this.supCapMaterials = supCapMateiralList.stream().mapToLong(Long::longValue).toArray();
            Arrays.sort(this.supCapMaterials);

        }

    }

    private Set<Long> getAllMaterialType(Set<Long> materialTypeSet){

        /* 加载所有已审核且可用的物料分组 */
        QFilter[] filters = new QFilter[] {
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };

        String selectFields = "id, parent";
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroup", selectFields, filters, null);
        Map<Long, List<Long>> materialTypeMap = new HashMap<>(64);
        for (Row row : dataSet) {

            Long id = row.getLong("id");
            Long parent = row.getLong("parent") == null? 0 : row.getLong("parent");
            List<Long> subTypeList = materialTypeMap.computeIfAbsent(parent, v -> new ArrayList<>());
            subTypeList.add(id);
        }
        dataSet.close();

        Set<Long> allMaterialTypeSet = new HashSet<>(materialTypeSet);
        for (Long materialTypeId : materialTypeSet) {
            findSubMaterialType(materialTypeId, materialTypeMap, allMaterialTypeSet);
        }

        return allMaterialTypeSet;
    }

    private void findSubMaterialType(Long parentTypeId, Map<Long, List<Long>> materialTypeMap, Set<Long> allMaterialTypeSet) {
        List<Long> subTypeList = materialTypeMap.get(parentTypeId);
        if (subTypeList == null || subTypeList.isEmpty()) {
            return;
        }
        allMaterialTypeSet.addAll(subTypeList);
        for (Long subTypeId : subTypeList) {
            this.findSubMaterialType(subTypeId, materialTypeMap, allMaterialTypeSet);
        }
    }

    @Override
    public void prePurChasePartOpt(List<DataBalanceTable.RSMapping> rsMappings) {
        super.prePurChasePartOpt(rsMappings);
        this.fillTopReqSourceBillNo(rsMappings);
        this.fillChildIsIncReq(rsMappings);
        Boolean oriFcstSupAdjust = (Boolean) this.getCfgValue(EnvCfgItem.ORIGINAL_FCST_SUPPLY_ADJUSTMENT);
        for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
            transAssPlanSupply(rsMapping, oriFcstSupAdjust);
        }
    }

    @Override
    public void endPurChasePartOpt(List<DataBalanceTable.RSMapping> rsMappings) {
        super.endPurChasePartOpt(rsMappings);
        for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
            markInnerPurchase(rsMapping);
        }
    }

    private void fillTopReqSourceBillNo(List<DataBalanceTable.RSMapping> rsMappings) {
        Set<String> noSet = new HashSet<>(rsMappings.size());
        for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
            RequireRowData require = rsMapping.getRequire();
            String adjustSourceBillNo = require.getString(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName());
            if (StringUtils.isNotBlank(adjustSourceBillNo)) {
                noSet.add(adjustSourceBillNo);
            }
            String dependSourceNo = require.getString(DefaultField.RequireField.__REPLACE_KEY__.getName());
            if (StringUtils.isNotBlank(dependSourceNo)) {
                noSet.add(dependSourceNo);
            }
        }
        Map<String, String> cacheMap;
        if (noSet.isEmpty()) {
            cacheMap = new HashMap<>(0);
        } else {
            String cacheKey = ASSUtil.buildTopReqSourceBillNoCacheKey(this);
            @SuppressWarnings("resource")
            MRPRedisStore dStore = MRPCacheManager.getDStore(this.getMRPContextId());

            cacheMap = dStore.mapMGet(cacheKey, noSet.toArray(new String[0]));
        }

        Map<String, String> localMap = new HashMap<>(rsMappings.size());
        Set<String> noFoundSet = new HashSet<>(rsMappings.size());

        int loopCnt = 0;
        do {
            for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
                RequireRowData require = rsMapping.getRequire();
                String adjustSourceBillNo = require.getString(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName());
                String dependSourceNo = require.getString(DefaultField.RequireField.__REPLACE_KEY__.getName());
                String no = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
                String exceptionNumber = require.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
                String topReqSourceBillNo;
                if ((StringUtils.isBlank(adjustSourceBillNo) && StringUtils.isBlank(dependSourceNo))
                        || (StringUtils.isNotBlank(exceptionNumber) && MRPUtil.hasException(exceptionNumber))) {
                    topReqSourceBillNo = require.getString(DefaultField.RequireField.__REQUIRE_SOURCE__.getName());
                    require.update(DefaultField.RequireField.__TOP_REQ_SOURCE_BILL_NO__.getName(), topReqSourceBillNo);
                } else {
                    topReqSourceBillNo = cacheMap.get(no);
                    if (topReqSourceBillNo == null) {
                        topReqSourceBillNo = localMap.get(no);
                    }
                    require.update(DefaultField.RequireField.__TOP_REQ_SOURCE_BILL_NO__.getName(), topReqSourceBillNo);
                }
                if (topReqSourceBillNo == null) {
                    noFoundSet.add(no);
                    continue;
                }
                noFoundSet.remove(no);

                String ptoDependSourceNo = require.getString(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName());
                if (StringUtils.isNotBlank(ptoDependSourceNo)) {
                    localMap.put(ptoDependSourceNo, topReqSourceBillNo);
                }

                List<RowData> supplys = rsMapping.getSupplys();
                for (RowData supply : supplys) {
                    String supplyAdjustSourceBillNo = supply
                        .getString(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName());
                    if (StringUtils.isNotBlank(supplyAdjustSourceBillNo)) {
                        localMap.put(supplyAdjustSourceBillNo, topReqSourceBillNo);
                    }
                }
            }
            loopCnt++;
        } while (!noFoundSet.isEmpty() && loopCnt < LOOP_LIMIT);
    }

    private void fillChildIsIncReq(List<DataBalanceTable.RSMapping> rsMappings) {
        Set<String> noSet = new HashSet<>(rsMappings.size());
        for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
            RequireRowData require = rsMapping.getRequire();
            String adjustSourceBillNo = require.getString(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName());
            if (StringUtils.isNotBlank(adjustSourceBillNo)) {
                noSet.add(adjustSourceBillNo);
            }
            String dependSourceNo = require.getString(DefaultField.RequireField.__REPLACE_KEY__.getName());
            if (StringUtils.isNotBlank(dependSourceNo)) {
                noSet.add(dependSourceNo);
            }
        }
        Map<String, Boolean> cacheMap;
        if (noSet.isEmpty()) {
            cacheMap = new HashMap<>(0);
        } else {
            String cacheKey = ASSUtil.buildChildIsIncReqCacheKey(this);
            @SuppressWarnings("resource")
            MRPRedisStore dStore = MRPCacheManager.getDStore(this.getMRPContextId());
            cacheMap = dStore.mapMGet(cacheKey, noSet.toArray(new String[0]));
        }

        Map<String, Boolean> localMap = new HashMap<>(rsMappings.size());
        Set<String> noFoundSet = new HashSet<>(rsMappings.size());

        int loopCnt = 0;
        do {
            for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
                RequireRowData require = rsMapping.getRequire();
                String adjustSourceBillNo = require.getString(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName());
                String dependSourceNo = require.getString(DefaultField.RequireField.__REPLACE_KEY__.getName());
                String no = StringUtils.isNotBlank(dependSourceNo) ? dependSourceNo : adjustSourceBillNo;
                String exceptionNumber = require.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
                Boolean childIsIncReq;
                if ((StringUtils.isBlank(adjustSourceBillNo)
                    && StringUtils.isBlank(dependSourceNo))
                    || (StringUtils.isNotBlank(exceptionNumber)
                        && MRPUtil.hasException(exceptionNumber))) {
                    childIsIncReq = MRPUtil.convert(
                        require.getBoolean(DefaultField.RequireField.ISINCREMENT.getName()), Boolean.FALSE);
                    require.update(DefaultField.RequireField.__CHILD_IS_INC_REQ__.getName(), childIsIncReq);
                } else {
                    childIsIncReq = cacheMap.get(no);
                    if (childIsIncReq == null) {
                        childIsIncReq = localMap.get(no);
                    }
                    require.update(DefaultField.RequireField.__CHILD_IS_INC_REQ__.getName(), childIsIncReq);
                }
                if (childIsIncReq == null) {
                    noFoundSet.add(no);
                    continue;
                }
                noFoundSet.remove(no);

                String ptoDependSourceNo = require
                    .getString(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName());
                if (StringUtils.isNotBlank(ptoDependSourceNo)) {
                    localMap.put(ptoDependSourceNo, childIsIncReq);
                }

                List<RowData> supplys = rsMapping.getSupplys();
                for (RowData supply : supplys) {
                    String supplyAdjustSourceBillNo = supply
                        .getString(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName());
                    if (StringUtils.isNotBlank(supplyAdjustSourceBillNo)) {
                        localMap.put(supplyAdjustSourceBillNo, childIsIncReq);
                    }
                }
            }
            loopCnt++;
        } while (!noFoundSet.isEmpty() && loopCnt < LOOP_LIMIT);
    }

    private void markInnerPurchase(DataBalanceTable.RSMapping rsMapping) {
        List<RowData> supplys = rsMapping.getSupplys();
        if (supplys == null || supplys.isEmpty()) {
            return;
        }
        RequireRowData require = rsMapping.getRequire();
        String attr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
        boolean isInner = MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(attr);
        PlanModel planModel = getService(PlanModel.class);
        Set<String> purDemandGroupSet = new HashSet<>(16);
        if (isInner) {
            isInner = false;
            Queue<Integer> queue = new LinkedList<>();
            queue.add(require.getRowIdx());
            while (!queue.isEmpty()) {
                Integer idx = queue.poll();
                RequireRowData reqRow = this.requireDatas().fetchRow(idx);
                String internalUuid =
                    MRPUtil.convert(reqRow.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()),
                        "");
                if (StringUtils.isNotBlank(internalUuid)) {
                    String[] parts = internalUuid.split("\u0001");
                    for (String part : parts) {
                        if (part.contains("#")) {
                            String[] idxParts = part.split("#");
                            int nextIdx = Integer.parseInt(idxParts[0]);
                            if (nextIdx >= 0) {
                                queue.add(nextIdx);
                            }
                        }
                    }
                    continue;
                }
                String nextAttr = MRPUtil.convert(reqRow.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
                if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(nextAttr)) {
                    isInner = true;
                    String reqOrgId =
                        MRPUtil.convert(reqRow.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), "0");
                    String demandGroupId = planModel.getDemandGroupByOrg(reqOrgId);
                    purDemandGroupSet.add(demandGroupId);
                }
            }
        }
        if (isInner) {
            String reqOrgId =
                MRPUtil.convert(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), "0");
            String demandGroupId = planModel.getDemandGroupByOrg(reqOrgId);
            if (purDemandGroupSet.contains(demandGroupId)) {
                for (RowData supply : supplys) {
                    supply.update(DefaultField.SupplyField.__INNER_PURCHASE__.getName(), true);
                }
            }
        }
    }

    private void transAssPlanSupply(DataBalanceTable.RSMapping rsMapping, Boolean oriFcstSupAdjust) {
        RequireRowData requireRowData = rsMapping.getRequire();
        String materialId = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName()), "0");
        String materialAttr =
            MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialAttr)
            || !(isLtMaterial(materialId) || isOnlyLtMaterial(materialId))) {
            return;
        }
        BigDecimal qty =
            MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()),
                requireRowData.getBigDecimal(DefaultField.RequireField.QTY.getName()));
        List<RowData> supplys = rsMapping.getSupplys();
        BigDecimal spQty = BigDecimal.ZERO;
        if (supplys != null){
            for (RowData supply : supplys) {
                spQty = spQty.add(supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
            }
        } else {
            supplys = new ArrayList<>(1);
            rsMapping.setSupplys(supplys);
        }
        qty = qty.subtract(spQty);
        if (BigDecimal.ZERO.compareTo(qty) >= 0) {
            return;
        }
        RowData orderSp = DataMatchUtils.requireToSupply(this, rsMapping.getRequire(), qty);
        updateLtInfo(requireRowData, materialId, orderSp, oriFcstSupAdjust);
        orderSp = supplyDatas().fetchRow(supplyDatas().fill(orderSp));
        supplyDatas().lock(Collections.singleton(orderSp.getRowIdx()), rsMapping.getRequire().getRowIdx());
        supplys.add(orderSp);
        rsMapping.setMt(DataBalanceTable.MatchType.EQUAL);
    }



    private void updateLtInfo(RequireRowData requireRowData, String materialId, RowData orderSp,
        Boolean oriFcstSupAdjust) {

        String orgId = requireRowData.getString(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        Long requireDate = requireRowData.getLong(DefaultField.RequireField.DATE.getName());

        int leadTime = MRPUtil.getLeadTime(this, materialId, orgId);
        long planDate = this.getPlanDate().getTime();
        Calendar ins = Calendar.getInstance();
        ins.setTimeInMillis(planDate);
        ins.add(Calendar.DATE, leadTime);
        // 计算供应日期时，增加计划订货周期
        ins.add(Calendar.DATE, getAssCycle());
        String type = ResManager.loadKDString("计划供应", "ASSDataBalanceResolver_2", "mmc-mrp-mservice-calcnode",
                new Object[0]);
        Long date = MRPUtil.getNetRequireDateTimeByCalendar(this, requireDate, requireRowData);
        requireRowData.update(DefaultField.RequireField.DATE.getName(), date);
        orderSp.update(DefaultField.SupplyField.DATE.getName(), date);
        orderSp.update(DefaultField.CommonField.__MODEL_NUMBER__.getAlias(), type);
        orderSp.update(DefaultField.SupplyField.BILLNUMBER.getName(),
            String.format("%s-%s-%s", type, DateUtils.formatDate(ins.getTime()), UUID.randomUUID()));
        orderSp.update(DefaultField.SupplyField.BILL_ENTITY.getName(), "mrp_assplansupply");


        if (isOnlyLtMaterial(materialId)){
            if(oriFcstSupAdjust){
                // 原计划供应调整
                // 物料供应订货单日期后推到最短可提前订货日期
                if (requireDate.compareTo(ins.getTimeInMillis()) < 0) {
                    orderSp.update(DefaultField.SupplyField.DATE.getName(), ins.getTimeInMillis());
                }
            }else {
                // 追加需求调整
                // 只有追加需求的需求单需要调整供应日期
                Boolean childIsIncReq = MRPUtil.convert(requireRowData
                                .getBoolean(DefaultField.RequireField.__CHILD_IS_INC_REQ__.getName()), Boolean.FALSE);
                // 追加需求
                if (childIsIncReq
                        // 物料供应订货单日期后推到最短可提前订货日期
                        && requireDate.compareTo(ins.getTimeInMillis()) < 0) {
                    orderSp.update(DefaultField.SupplyField.DATE.getName(), ins.getTimeInMillis());
                }
            }
        }else if (isLtMaterial(materialId) && requireDate.compareTo(ins.getTimeInMillis()) < 0) {
            orderSp.update(DefaultField.SupplyField.DATE.getName(), ins.getTimeInMillis());
        }


    }




}
