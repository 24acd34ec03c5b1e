/*
 * Full environment for one MRP run. It extends CalEnv with plan settings, field mappings between
 * BOM, requirement, supply and planned-order data, and the in-memory demand, supply, BOM and
 * balance tables. It also holds the steps that build, load, save and clear these. An
 * implementation holds this shared state for the run: the create methods fill the tables that the
 * matching accessors return, and the save methods write results out. Many defaults return empty
 * collections, null, false or zero, so a caller sees nothing there unless an implementation
 * overrides them.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.MFTPeriodAdjustSettings;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.mservice.algorithm.IMRPReplaceExt;
import kd.mmc.mrp.vo.MergeCycleVo;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public interface IMRPEnvProvider extends CalEnv {
    @SdkDeprecated
    String getRunLogNumber();

    @SdkDeprecated
    default DynamicObject getRunLog() {
        // The default returns a new, empty DynamicObject rather than null, so callers get an
        // object with no run log data in it.
        return new DynamicObject();
    }

    boolean isDebugMode();

    String getPlanOrgId();
    //当前运行参数的公司
    Long getCompOrgId();
    String getPlanId();
    boolean isAllowPast();

    int initRuntimeEnv();
    int initWorkCalendars();
    void testEnvStatus();

    HashMap<String, BillSplitStrategy> strategys();
    /**
     * 获取--优先级应用方式
     */
    PriorityLevelApplyType getPriorityLevelApplyType();
    /**
     * 获取--优先级计算方式
     */
    PriorityLevelCalcMode getPriorityLevelCalcMode();

    Object getTolerOfForward();
    Object getTolerOfDelay();
    int getPlanOutLook();
    Object advanceAdjustPeriod();
    Object delayAdjustPeriod();
    int requireDelayPeriod();
    int supplyDelayPeriod();
    List<FieldMapping> b2r();
    List<FieldMapping> r2s(boolean targtetSs);
    List<FieldMapping> r2s();
    List<FieldMapping> r2po();
    List<FieldMapping> b2po();
    List<FieldMapping> requireFields();
    List<FieldMapping> bomFields();
    RequirementDataTable requireDatas();
    SupplymentDataTable supplyDatas();
    BOMStructDataTable bomDatas();
    DataBalanceTable calcBalanceDetails();
    ExtendDataTable orgRelationDatas();
    ExtendDataTable materialExtDatas();
    boolean isCalcNetDemand();
    boolean isScrapRation();
    boolean isYield();
    boolean isReplace();
    boolean isRelaceFirst();
    boolean isGenReservation();
    void runTask(MRPEvent event);
    void wait4Response();
    /**
     * The default ignores noForward and waits just as the no-argument form does.
     */
    default void wait4Response(boolean noForward) {
        wait4Response();
    }
    IMRPEventManager getMQManager();
    IMRPDataSaveResolver createMappingSaver();
    IMRPDataFetcher createDataFetcher();
    void clearUnRelatedReservations();

    BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder logRecorder);
    int createRequireDatas(IMRPExecuteLogRecorder logRecorder);
    int createSupplyDatas(IMRPExecuteLogRecorder logRecorder);
    void restoreTableDatas(String srcEntityNumber, String dstEntityNumber, String propName, List<Object[]> datas, boolean observer);
    ExtendDataTable createOrgRelationDatas();
    ExtendDataTable createMaterialExtDatas();
    void restore(final String key);
    void restoreBOM();
    HashMap<String, SupplyStruct> getPriorityRelations();
    IMRPCallableConfigurator createCallableConfigurator();
    void loadRequireMaterialExtProps();
    void loadSupplyMaterialExtProps();
    void loadBOMMaterialExtProps();
    void loadRequireMaterialExtProps(RequireRowData rowData);
    /**
     * The default ignores repeat and loads the extension properties once through the
     * single-argument overload.
     */
    default void loadRequireMaterialExtProps(RequireRowData rowData , boolean repeat){
    	loadRequireMaterialExtProps(rowData);
    }
    void loadSupplyMaterialExtProps(RowData rowData);
    default void preLoadSysConfiguration() {
    }
    @SdkDeprecated
    int saveCalcDetails();
    /**
     * The default saves nothing and reports zero.
     */
    default int saveInvCalcDetails() {return 0;}
    String getRunMode();
    String getRunModeName();
    String getRunLogPlanOrgId();
    void clearRuntimeEnv();
    void requirementMerge();
    /**
     * 获取执行方案日期
     */
    @SdkDeprecated
    Date getPlanDate();
    /**
     * 获取执行方案时间戳
     */
    Long getPlanTs();
    String getRunLogPlanOrgName();
    List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String requiretypeId);
    List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String requiretypeId, boolean checkCenterWarehouse);
    int createMaterialTableDatas();

    /**
     * 返回 false时, 本期不会运算采购件数据
     */
    boolean isMRP();

    /**
     * 返回 false时, 本期不会运算制造件数据
     */
    boolean isMPS();

    /**
     * 返回 false时, 本期不会运算订货点数据
     */
    boolean isReorderPoint();

    /**
     * 返回 false时，不会运算标准件数据
     */
    boolean isStandardPart();
    boolean isSpecialPart();

    /**
     * 返回 false时，不会运算可选件数据
     */
    boolean isChoosablePart();

    /**
     * 返回 false时，不会运算不区分件数据
     */
    boolean isUnrecongnisePart();

    String[] getMaterialDataById(String id);

    String[] getOrgById(String id);

    @Deprecated
    String getMaterialAttr(String id,String key);
    MergeDataTable createMergeTable(String moId);
    public String getAdjustEffectSet(); //获取当前调整影响参数设置
    public HashMap<Integer,String> getUnit(Object unitId);//获取物料基本信息
    public HashSet<String> getRequirorgs();
    /**
     * The default builds a new empty map on each call, so anything a caller puts into it is lost.
     * The other map-returning defaults below behave the same way.
     */
    public default Map<String, DynamicObject> getColBill2DynamicObj() {
        return new HashMap<>(0);
    }
    List<RowData[]> createCollaborateSupply(List<RequireRowData> requires);
    int savePurForecast();
    int saveRuntimeData();
    String getRelatedSupplyBillType(int billNoIndex);
    public void tearDown();
    public boolean isOnWayTransfer(String orgId);

    public OORBillResolveStrategy getOORDataResolveStrategy();

    /**
     * 透传字段信息参数查询
     */
    MRPCooperateParamStruct getMRPCooperateParamStruct(Long ctlOrgId, String planOrgId);

    void putCustomParams(String paramKey, String paramValue);
    String getCustomParams(String paramKey);
    IMRPEnvProvider copy();
    int[] getSupplyPrioritys();
    Integer getSupplyPrioritys(String key);
    void setCurrentResolveMaterial(String id);
    String getCurrentResolveMaterial();
    void onMasterLost();
    Long getDetailId();

    @Deprecated
    Map<String, Object> getMaterialPlanInfo(String materialId, String materialOrg);
    Map<String, Object> getMaterialPlanInfo(String materialId, String materialOrg, Map<String, Object> params);
    //需求策略为空的时候，按每个物料的运算方案授权来过滤
    default Set<String> getEnableMaterialIds(){
        return new HashSet<>();
    }
    /**
     * 获取当前方案一些数据
     */
    default Object getPlanDataByParam(String param) {
        return null;
    }

    default List<Long> getAllPlanTags() {
        return new ArrayList<>(0);
    }

    default String[] getPlanTagInfo(String id) {
        return new String[0];
    }

    default Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
        return new HashMap<>();
    }

    default Map<String, BigDecimal> getRichQtyMap() {
        return new HashMap<>();
    }

    default Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return new HashMap<>();
    }

    /**
     * Requires a ResDataModelCollection with a requirement model to be registered as a service.
     * The match plug-in comes from that requirement model.
     */
    default IMRPDataMatchPlugin getMatchResolver() {
        ResDataModelCollection rdc = this.getService(ResDataModelCollection.class);
        return rdc.getRequire().getMatchResolver();
    }

    default IMRPDataSourceResolver getDataSourceResolver() {
        ResDataModelCollection rdc = this.getService(ResDataModelCollection.class);
        // When no collection or requirement model is registered, this falls back to an anonymous
        // resolver. It accepts every row and adds no algorithm filter, and its other methods keep
        // the interface defaults.
        if (rdc == null || rdc.getRequire() == null) {
            return new IMRPDataSourceResolver() {
                @Override
                public boolean isValidRowData(String resTypeId, String resDataTypeId, Row row) {
                    return true;
                }

                @Override
                public String getAlgoFilterStr(String uk, String ukCol) {
                    return null;
                }
            };
        }
        return rdc.getRequire().getDataSourceResolver();
    }

    default FlexFieldDataTable getFlexDataTable() {
        // Creates a new FlexFieldDataTable bound to this provider on each call, so repeated calls
        // never share one table.
        return new FlexFieldDataTable(this, false);
    }

    default int saveSimulateDatas() {
        return 0;
    }

    default Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return new HashMap<>(0);
    }

    default Map<String, Set<String>> getRemovePlanOrders() {
        return new HashMap<>(0);
    }

    default Map<String, Integer> getPo2BomIdx() {
        return new HashMap<>(0);
    }

    /**
     * The default discards the value, and removeLocalParam and getLocalParams return null by
     * default. Local params persist only when all three are overridden together.
     */
    default void putLocalParam(String key, Object obj) {};

    default <T> T removeLocalParam(String key) {
        return null;
    }

    default <T> T getLocalParams(String key) {
        return null;
    }

    /**
     * The default setter drops the plug-in and the getter returns null, so both must be overridden
     * for a set plug-in to be seen.
     */
    default void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin mrpCalcNetDemandPlugin) {
    }

    default IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin() {
        return null;
    }
    default Map<String, RequireRowData> getInvPlanKey2Require(){
        return new HashMap<>(0);
    }

    default Map<String, BigDecimal> getPoNum2InvRequireQty(){
        return new HashMap<>(0);
    }
    default Map<String, Map<String, BigDecimal>> getSupplyOccupyQty() {
        return new HashMap<>(0);
    }

    /**
     * The default returns null rather than an empty queue for any supply org.
     */
    default ArrayBlockingQueue<String> getPoNumQueue(String supplyOrg) {
        return null;
    }

    /**
     * The default generation batch is zero.
     */
    default int getGenBatch() {
        return 0;
    }

    default IMRPReplaceExt getMrpReplaceExtPlugin() {
        return null;
    }

    /**
     * Cascade adjustment is off for every key by default.
     */
    default boolean isCascadeAdjustEnabled(String uk) {
        return false;
    }
    default Map<String, Map<String,String>> getPlanBizParam(){
        return new HashMap<>(0);
    }

    /**
     * The default builds new settings on each call, with the settings class's own initial values.
     */
    default MFTPeriodAdjustSettings getAdjustSettings() {
        return new MFTPeriodAdjustSettings();
    }

    default Map<String, Map<String, ByQtyStruct>> getProduct2MAllocateQty() {
        return new HashMap<>(0);
    }

    default Map<String, BigDecimal> getBenchReserveNetDemandQtys() {
        return new HashMap<>(0);
    }

    /**
     * The default drops the given map, so getBenchReserveNetDemandQtys still returns a new empty
     * map.
     */
    default void setBenchReserveNetDemandQtys(Map<String, BigDecimal> reserveNetDemandMaps) {
    }

    /**
     * Paired hooks taking the same RSMapping list. Both defaults do nothing with the mappings.
     */
    default void prePurChasePartOpt(List<DataBalanceTable.RSMapping> rsMappings) {
    }

    default void endPurChasePartOpt(List<DataBalanceTable.RSMapping> rsMappings) {
    }
}
