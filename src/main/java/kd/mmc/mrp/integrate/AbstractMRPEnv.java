/*
 * Supplies an engine environment in which every provider method of IPLSEnvProvider answers with a
 * neutral default and keeps no state. Object lookups and tables return null, flags return false,
 * counts and periods return 0, array lookups return empty arrays, and actions do nothing. A
 * concrete environment extends it and overrides only the calls its planning run needs. Any caller
 * that reaches an inherited default must cope with null results and with features reported as
 * switched off. Nothing here depends on call order, because no method reads or writes a field.
 */
package kd.mmc.mrp.integrate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.IPLSEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * @des:提供给算法引擎的运行环境信息，默认实现均为空，子类覆盖需要用到的函数
 */
public abstract class AbstractMRPEnv implements IPLSEnvProvider {

	/**
	 * Debug mode stays off unless a subclass turns it on; no other method in this class reads this
	 * flag.
	 */
	@Override
	public boolean isDebugMode() {
		return false;
	}

	/**
	 * 
	 * @title：IPLSEnvProvider.getCompOrgId()
	 * @des:数据隔离组织id 
	 * @return Long
	 */
	@Override
	public Long getCompOrgId() {
		// The default gives no isolating organization, so callers must treat a null id as no
		// organization given.
		return null;
	}

	/**
	 * 
	 * @title：IPLSEnvProvider.restore(String ctxId)
	 * @des:恢复环境数据 
	 * @param ctxId
	 * @return void
	 */
	@Override
	public void restore(String ctxId) {

	}

	/**
	 * 
	 * @title：IPLSEnvProvider.isAllowPast()
	 * @des:是否允许生产计划建议时间小于当前时间
	 * @return boolean
	 */
	@Override
	public boolean isAllowPast() {
		// The default is not allowed, so a subclass must override this to permit past suggestion
		// dates.
		return false;
	}

	/**
	 * No split strategies by default; the map is null, not empty, so callers must check it before
	 * looking up a key.
	 */
	@Override
	public HashMap<String, BillSplitStrategy> strategys() {
		return null;
	}

	/** 优先级计算方式 */
	@Override
	public PriorityLevelApplyType getPriorityLevelApplyType() {
		// A null apply type means no type has been chosen; callers must handle the absence.
		return null;
	}

	// 获取优先级计算模式
	@Override
	public PriorityLevelCalcMode getPriorityLevelCalcMode() {
		// The calculation mode is null in the same way as the apply type, so both must be
		// overridden together for priority logic to have input.
		return null;
	}

	/**
	 * 
	 * @title：getTolerOfForward
	 * @des:提前多少天约束 
	 * @return Object
	 */
	@Override
	public Object getTolerOfForward() {
		// Both tolerance bounds are typed Object and are null here, so a caller reading them as
		// numbers must handle a missing bound.
		return null;
	}

	/**
	 * 
	 * @title：getTolerOfDelay
	 * @des:滞后多少天约束 
	 * @return Object
	 */
	@Override
	public Object getTolerOfDelay() {
		// Same null default as the forward tolerance.
		return null;
	}

	/**
	 * 
	 * @title：getPlanOutLook
	 * @des:计划范围
	 * @return int
	 */
	@Override
	public int getPlanOutLook() {
		// As a primitive int the outlook can never be absent; 0 is the value subclasses replace.
		return 0;
	}

	/**
	 * 
	 * @title：advanceAdjustPeriod
	 * @des:提前整期
	 * @return Object
	 */
	@Override
	public Object advanceAdjustPeriod() {
		return null;
	}

	/**
	 * 
	 * @title：delayAdjustPeriod
	 * @des:滞后推迟整期
	 * @return Object
	 */
	@Override
	public Object delayAdjustPeriod() {
		return null;
	}

	/**
	 * 
	 * @title：requireDelayPeriod
	 * @des:需求滞后期
	 * @return int
	 */
	@Override
	public int requireDelayPeriod() {
		// Requirement and supply lag both default to 0 periods, so this provider adds no shift of
		// its own.
		return 0;
	}

	/**
	 * 
	 * @title：supplyDelayPeriod
	 * @des:供应滞后期
	 * @return int
	 */
	@Override
	public int supplyDelayPeriod() {
		return 0;
	}

	/**
	 * All five field-mapping lists (b2r, both r2s overloads, r2po, b2po) are null by default, and
	 * the r2s overload ignores its isDepentReq flag.
	 */
	@Override
	public List<FieldMapping> b2r() {
		return null;
	}

	@Override
	public List<FieldMapping> r2s(boolean isDepentReq) {
		return null;
	}

	@Override
	public List<FieldMapping> r2s() {
		return null;
	}

	@Override
	public List<FieldMapping> r2po() {
		return null;
	}

	@Override
	public List<FieldMapping> b2po() {
		return null;
	}

	/**
	 * 
	 * @title：requireFields
	 * @des:需求数据表结构
	 * @return List<FieldMapping>
	 */
	@Override
	public List<FieldMapping> requireFields() {
		// The requirement and BOM table structures are null until a subclass describes them.
		return null;
	}

	/**
	 * 
	 * @title：bomFields
	 * @des:BOM数据表结构
	 * @return List<FieldMapping>
	 */
	@Override
	public List<FieldMapping> bomFields() {
		return null;
	}

	/**
	 * 
	 * @title：requireDatas
	 * @des:获取需求数据
	 * @return RequirementDataTable
	 */
	@Override
	public RequirementDataTable requireDatas() {
		// The three data tables are null by default, and the matching create methods below also
		// produce nothing (0 rows or null).
		return null;
	}

	/**
	 * 
	 * @title：supplyDatas
	 * @des:获取供应数据
	 * @return SupplymentDataTable
	 */
	@Override
	public SupplymentDataTable supplyDatas() {
		return null;
	}

	/**
	 * 
	 * @title：bomDatas
	 * @des:获取BOM数据
	 * @return BOMStructDataTable
	 */
	@Override
	public BOMStructDataTable bomDatas() {
		return null;
	}

	@Override
	public DataBalanceTable calcBalanceDetails() {
		// Balance details are null by default.
		return null;
	};

	/**
	 * 
	 * @title：dateManager
	 * @des: 日期管理器，用不同方式获取日期
	 * @return MRPWorkCalendarManager
	 */
	@Override
	public MRPWorkCalendarManager dateManager() {
		// No working-calendar manager by default, so callers that need derived dates get null.
		return null;
	}

	/**
	 * 
	 * @title：orgRelationDatas
	 * @des:获取组织转置关系
	 * @return ExtendDataTable
	 */
	@Override
	public ExtendDataTable orgRelationDatas() {
		// Organization relations and material extension data are both null tables by default.
		return null;
	}

	/**
	 * 
	 * @title：materialExtDatas
	 * @des:获取物料扩展属性数据
	 * @return ExtendDataTable
	 */
	@Override
	public ExtendDataTable materialExtDatas() {
		return null;
	}

	/**
	 * 
	 * @title：isCalcNetDemand
	 * @des:是否计算需求净需求
	 * @return boolean
	 */
	@Override
	public boolean isCalcNetDemand() {
		// All calculation switches here (net demand, scrap, yield, replacement, replacement-first,
		// reservation passing) default to false, so a bare environment computes none of them.
		return false;
	}

	/**
	 * 
	 * @title：isScrapRation
	 * @des:是否计算损耗
	 * @return boolean
	 */
	@Override
	public boolean isScrapRation() {
		return false;
	}

	/**
	 * 
	 * @title：isYield
	 * @des:是否计算良品率
	 * @return boolean
	 */
	@Override
	public boolean isYield() {
		return false;
	}

	/**
	 * 
	 * @title：isReplace
	 * @des:是否计算替代 
	 * @return boolean
	 */
	@Override
	public boolean isReplace() {
		return false;
	}

	/**
	 * 
	 * @title：isRelaceFirst
	 * @des:替代优于需求提前期
	 * @return boolean
	 */
	@Override
	public boolean isRelaceFirst() {
		return false;
	}

	/**
	 * 
	 * @title：isGenReservation
	 * @des:是否将预留单据传递
	 * @return boolean
	 */
	@Override
	public boolean isGenReservation() {
		return false;
	}

	/**
	 * Does nothing by default; reservations are left as they are.
	 */
	@Override
	public void clearUnRelatedReservations() {

	}

	/***
	 * 生成环境所需要的基础数据</br> 如BOM/需求/供应/物料属性数据等
	 * 
	 * @param lr
	 */
	@Override
	public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
		// Every create step returns null or 0 and every restore or load step is empty, so a
		// subclass must override each one it relies on; the log recorder argument is unused.
		return null;
	}

	@Override
	public int createRequireDatas(IMRPExecuteLogRecorder lr) {
		return 0;
	}

	@Override
	public int createSupplyDatas(IMRPExecuteLogRecorder lr) {
		return 0;
	}

	/**
	 * All arguments are ignored; no table data is restored.
	 */
	@Override
	public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire) {

	}

	@Override
	public ExtendDataTable createOrgRelationDatas() {
		return null;
	}

	@Override
	public ExtendDataTable createMaterialExtDatas() {
		return null;
	}

	@Override
	public void restoreBOM() {

	}

	@Override
	public HashMap<String, SupplyStruct> getPriorityRelations() {
		// Priority relations are null, not an empty map.
		return null;
	}

	/**
	 * 
	 * @title：loadRequireMaterialExtProps
	 * @des: 加载需求物料属性
	 * @return void
	 */
	@Override
	public void loadRequireMaterialExtProps() {
	}

	/**
	 * 
	 * @title：loadSupplyMaterialExtProps
	 * @des:加载供应物料属性
	 * @return void
	 */
	@Override
	public void loadSupplyMaterialExtProps() {

	}

	/**
	 * 
	 * @title：loadBOMMaterialExtProps
	 * @des:加载bom数据物料属性
	 * @return void
	 */
	@Override
	public void loadBOMMaterialExtProps() {

	}

	/**
	 * 
	 * @title：loadRequireMaterialExtProps
	 * @des:在线求解加载物料属性
	 * @param rowData
	 * @return void
	 */
	@Override
	public void loadRequireMaterialExtProps(RequireRowData rowData) {

	}

	/**
	 * 
	 * @title：loadSupplyMaterialExtProps
	 * @des:在线求解加载物料属性
	 * @param rowData
	 * @return void
	 */
	@Override
	public void loadSupplyMaterialExtProps(RowData rowData) {

	}

	/**
	 * 
	 * @title：requirementMerge
	 * @des:需求数据合并
	 * @return void
	 */
	@Override
	public void requirementMerge() {

	}

	/**
	 * Both sortByPriority overloads return null rather than the input rows, so a caller must not
	 * assume the original order comes back.
	 */
	@Override
	public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String requiretypeId) {
		return null;
	}

	/**
	 * 
	 * @title：sortByPriority
	 * @des：按供应优先级排序
	 * @return List<Integer>
	 */
	@Override
	public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String requiretypeId, boolean checkCenterWarehouse) {
		// checkCenterWarehouse is ignored in this default, as are the table, organization and
		// requirement type.
		return null;
	}

	/**
	 * 
	 * @title：createMaterialTableDatas
	 * @des: 创建物料数据列表
	 * @return int 返回列表数
	 */
	@Override
	public int createMaterialTableDatas() {

		// Reports 0 created rows.
		return 0;
	}

	/**
	 * 
	 * @title：isMRP
	 * @des:是否是MRP 运算
	 * @return boolean
	 */
	@Override
	public boolean isMRP() {
		// isMRP, isMPS and isReorderPoint all return false, so a bare environment reports no run
		// type.
		return false;
	}

	@Override
	public boolean isMPS() {
		return false;
	}

	/**
	 * 
	 * @title：isReorderPoint
	 * @des:是否是再订货点算法
	 * @return boolean
	 */
	@Override
	public boolean isReorderPoint() {
		return false;
	}

	/**
	 * 
	 * @title：isStandardPart
	 * @des:是否是标准件 
	 * @return boolean
	 */
	@Override
	public boolean isStandardPart() {
		// The part-kind checks (standard, special, choosable, unrecognised) all answer false.
		return false;
	}

	/**
	 * 
	 * @title：isSpecialPart
	 * @des:判断是否为专用件 
	 * @return boolean
	 */
	@Override
	public boolean isSpecialPart() {
		return false;
	}

	/**
	 * 
	 * @title：isChoosablePart
	 * @des: 判断是否为可选组件
	 * @return boolean
	 */
	@Override
	public boolean isChoosablePart() {
		return false;
	}

	@Override
	public boolean isUnrecongnisePart() {
		return false;
	}

	@Override
	public String[] getMaterialDataById(String id) {
		// Unlike the object lookups, both array lookups return an empty array, so callers can test
		// the length without a null check.
		return new String[0];
	}

	@Override
	public String[] getOrgById(String orgId) {
		return new String[0];
	}

	/**
	 * 
	 * @title：getMaterialAttr
	 * @des:物料特征
	 * @param id
	 * @param orgId
	 * @return String
	 */
	@Override
	public String getMaterialAttr(String id, String orgId) {
		// Returns null for any id and organization.
		return null;
	}

	/**
	 * 
	 * @title：createMergeTable
	 * @des:创建一个默认合并表结构 
	 * @param ruleId
	 * @return MergeDataTable
	 */
	@Override
	public MergeDataTable createMergeTable(String ruleId) {
		// Returns null for any ruleId, so no merge table is built.
		return null;
	}

	@Override
	public String getAdjustEffectSet() {
		return null;
	}

	/**
	 * 
	 * @title：getUnit
	 * @des:获取单位 
	 * @param unitId
	 * @return HashMap<Integer,String>
	 */
	@Override
	public HashMap<Integer, String> getUnit(Object unitId) {
		// Returns null for any unit id.
		return null;
	}

	@Override
	public HashSet<String> getRequirorgs() {
		return null;
	}

	/**
	 * 
	 * @title：createCollaborateSupply
	 * @des:创建协同供应单 
	 * @param requires
	 * @return List<RowData[]>
	 */
	@Override
	public List<RowData[]> createCollaborateSupply(List<RequireRowData> requires) {
		// The requirement list is ignored and no collaborative supply rows are produced.
		return null;
	}

	@Override
	public int savePurForecast() {
		// Both save calls report 0 saved records.
		return 0;
	}

	@Override
	public int saveRuntimeData() {
		return 0;
	}

	/**
	 * 获取供应单据类型
	 *
	 * @param mAttr
	 * @return
	 */
	@Override
	public String getRelatedSupplyBillType(int mAttr) {
		// Returns null for every material attribute value.
		return null;
	}

	/**
	 * 库存组织是否启用在途调拨
	 *
	 * @param orgId
	 * @return
	 */
	@Override
	public boolean isOnWayTransfer(String orgId) {
		// Reports in-transit transfer as disabled for every organization.
		return false;
	}

	/**
	 * 售卖计划解析策略
	 */
	@Override
	public OORBillResolveStrategy getOORDataResolveStrategy() {
		// The resolve strategy and the cooperation parameters are both null by default.
		return null;
	}

	/**
	 * 获取协同供应计算参数
	 */
	@Override
	public MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String materialAttr) {
		return null;
	}

	/**
	 * 
	 * @title：putCustomParams
	 * @des:模式自定义参数
	 * @return void
	 */
	@Override
	public void putCustomParams(String key, String value) {

	}

	/**
	 * 
	 * @title：getCustomParams
	 * @des:模式自定义参数
	 * @return String
	 */
	@Override
	public String getCustomParams(String key) {
		// putCustomParams stores nothing, so this returns null even for a key just put; a subclass
		// must override both methods together.
		return null;
	}

	@Override
	public IMRPEnvProvider copy() {
		// Returns null instead of a new environment.
		return null;
	}

	/**
	 * 默认供应优先级，用于排序
	 *
	 * @return
	 */
	@Override
	public int[] getSupplyPrioritys() {
		// The default priority list is empty, so sorting by it has no ranks to use.
		return new int[0];
	}

	/**
	 * 供应单优先级
	 *
	 * @return
	 */
	@Override
	public Integer getSupplyPrioritys(String resDataId) {
		return null;
	}

	/**
	 * 当前正在解析的物料
	 *
	 * @param materialId
	 */
	@Override
	public void setCurrentResolveMaterial(String materialId) {

	}

	/**
	 * 当前正在解析的物料
	 *
	 * @return
	 */
	@Override
	public String getCurrentResolveMaterial() {
		// setCurrentResolveMaterial keeps nothing, so this getter returns null whatever was set.
		return null;
	}

	/**
	 * 获取当前执行的子任务id
	 */
	@Override
	public Long getDetailId() {
		// No current subtask id by default.
		return null;
	}

	/**
	 * 获取物料计划信息
	 *
	 * @param materialId
	 * @param orgId
	 * @return
	 */
	@Override
	public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
		// Both getMaterialPlanInfo overloads return null, and extendDimVals is ignored.
		return null;
	}

	/**
	 * 获取物料参数
	 *
	 * @param materialId
	 * @param orgId
	 * @param extendDimVals 属性维度使用到的属性值
	 * @return
	 */
	@Override
	public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals) {
		return null;
	}


}
