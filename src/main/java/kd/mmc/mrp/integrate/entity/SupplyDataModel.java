/*
 * Builds the supply side of an MRP run from a resource-register record. The record's field set
 * drives a SupplymentDataTable whose column index map is filled in three layers. First come the
 * register's own fields, then standard supply columns added only when missing, then calculation
 * and system columns that are always appended. The constructor runs these steps in a fixed order
 * and then registers the instance in the CalEnv so other components can fetch it. Afterwards,
 * loadSupplyMaterialExtProps fills material plan attributes and require-type match flags, either
 * for the whole table or for a single row.
 */
package kd.mmc.mrp.integrate.entity;

import static kd.mmc.mrp.model.enums.DefaultField.SupplyField.*;
import static kd.mmc.mrp.model.enums.DefaultField.CommonField.__MODEL_ID__;
import static kd.mmc.mrp.model.enums.DefaultField.CommonField.__MODEL_NUMBER__;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.ConsistentUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Supply-specific ResDataModel: one instance per calculation environment, holding the loaded
 * register record, its field mappings and the supply table.
 */
public class SupplyDataModel extends ResDataModel {

	private String mrpContextId;
	
	private long resRegId;
	
	/**
	 * Nullable; when null, no resource-to-supply mapping is loaded and r2s stays null.
	 */
	private Long r2sTransId;
	
	private DynamicObject supplyModel;
	
	private SupplymentDataTable supplyDatas;
	
	/**
	 * Resource-to-supply field mappings; getR2s returns null when the constructor got a null
	 * r2sTransId.
	 */
	private List<FieldMapping> r2s;
	
	private Set<String> supplyFields;
	
	/**
	 * Out-to-supply field mappings; an empty list, never null, when the register has no
	 * outtosupply reference.
	 */
	private List<FieldMapping> po2s;
	
	/**
	 * Order matters: init must set supplyFields before initTableCols reads it, and the table must
	 * exist before the instance is published to env.
	 */
	public SupplyDataModel(long resRegId, Long r2sTransId, CalEnv env) {
		super(env);
		this.resRegId = resRegId;
		this.mrpContextId = env.getMRPContextId();
		this.r2sTransId = r2sTransId;
		init();
		initTableCols();
		// Registered under its own class key, so later env.getService(SupplyDataModel.class)
		// lookups get this instance with its table already built.
		env.addService(SupplyDataModel.class, this);
	}
	
	private void init() {
		supplyModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
		supplyFields = buildFields(supplyModel);
		// Must follow buildFields, because checkPo2SRelation passes supplyFields into
		// buildModelRelation.
		po2s = checkPo2SRelation();
	}

	@Override
	public MRPEvent getEvent() {
		// A new event is built on every call, tagged with the current MRP context id.
		MRPEvent event = new MRPDataFetchEvent4Supply();
		event.setMrpContextId(mrpContextId);
		return event;
	}

	@Override
	public String getCacheKey() {
		// A constant key, so every supply model shares one cache entry name.
		return "SUPPLY_MODELS";
	}

	@Override
	public DynamicObject getModel() {
		return supplyModel;
	}

	@Override
	public SupplymentDataTable getTable() {
		return supplyDatas;
	}

	@Override
	public Set<String> getFields() {
		return supplyFields;
	}

	private void initTableCols() {
		Set<String> cols = new HashSet<>();
		if (r2sTransId != null) {
			DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(r2sTransId, "mrp_billfieldtransfer");
			DynamicObjectCollection entry = r2sTrans.getDynamicObjectCollection("entryentity");
			// Passes false as the last argument, whereas checkPo2SRelation passes true for the
			// out-to-supply mapping; each mapping's target field becomes a table column.
			r2s = buildModelRelation(entry, supplyFields, false);
			for (FieldMapping r : r2s) {
				cols.add(r.getTo());
			}
		}
		// 创建一个动态的虚拟字段用于保存物料多维度值
		String defFlexmetric = getDefFlexmetric();
		// getDefFlexmetric returns null when combination dimensions are off, so no flex-metric
		// column is requested.
		if(StringUtils.isNotBlank(defFlexmetric))
			cols.add(defFlexmetric);
		
		// 日期 默认必传
		cols.add(DefaultField.SupplyField.DATE.getName());
		
		cols.add(__RESERVE_REQUIRE_KEY_.getName());
		cols.add(__SPLIT_SRC_ID__.name());

		// 供应商一致性控制时加入供应商列
		if (ConsistentUtil.isConsistSupplier(env)) {
			cols.add(SUPPLIER.getName());
		}
		// 创建table
		supplyDatas = new SupplymentDataTable(env, cols);
		// The register's fields take indices 0..n-1 in the set's iteration order, with keys
		// upper-cased; columns added later use the enum names as given.
		Iterator<String> its = supplyFields.iterator();
		int index = 0;
		while (its.hasNext()) {
			supplyDatas.getColIdx().put(its.next().toUpperCase(), index ++);
		}
		// New indices continue from the map's current size. For example, with 10 register fields
		// at indices 0–9, a missing USABLESTOQTY gets index 10.
		int size = supplyDatas.getColIdx().size();
		
		// From here to ISVARIANT a column is added only when absent, so a field the register
		// already supplies keeps its original index.
		if (!supplyDatas.getColIdx().containsKey(USABLESTOQTY.getName())) {
			supplyDatas.getColIdx().put(USABLESTOQTY.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(ISSTORAGEDATA.getName())) {
			supplyDatas.getColIdx().put(ISSTORAGEDATA.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(WAREHOUSE.getName())) {
			supplyDatas.getColIdx().put(WAREHOUSE.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(STOCKLOT.getName())) {
			supplyDatas.getColIdx().put(STOCKLOT.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(STOCKTYPE.getName())) {
			supplyDatas.getColIdx().put(STOCKTYPE.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(STOCKSTATUS.getName())) {
			supplyDatas.getColIdx().put(STOCKSTATUS.getName(), size++);
		}

		if (!supplyDatas.getColIdx().containsKey(SUPPLYORGNAME.getName())) {
			supplyDatas.getColIdx().put(SUPPLYORGNAME.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(WAREHOUSENAME.getName())) {
			supplyDatas.getColIdx().put(WAREHOUSENAME.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(LOCATIONNAME.getName())) {
			supplyDatas.getColIdx().put(LOCATIONNAME.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(SUPPLYOPERATOR.getName())) {
			supplyDatas.getColIdx().put(SUPPLYOPERATOR.getName(), size++);
		}

		if (!supplyDatas.getColIdx().containsKey(WAREHOUSENUMBER.getName())) {
			supplyDatas.getColIdx().put(WAREHOUSENUMBER.getName(), size++);
		}

		if (!supplyDatas.getColIdx().containsKey(POSTPROCESSTIME.getName())) {
			supplyDatas.getColIdx().put(POSTPROCESSTIME.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(SUPPLANTAG.getName())) {
			supplyDatas.getColIdx().put(SUPPLANTAG.getName(), size++);
		}
		//配置属性
		if (!supplyDatas.getColIdx().containsKey(CONFIGPROPERTIES.getName())) {
			supplyDatas.getColIdx().put(CONFIGPROPERTIES.getName(), size++);
		}
		//辅助属性
		if (!supplyDatas.getColIdx().containsKey(MATERIALFLEXPROPS.getName())) {
			supplyDatas.getColIdx().put(MATERIALFLEXPROPS.getName(), size++);
		}
	
		if(!supplyDatas.getColIdx().containsKey(ORIGINQTY.getName())) {
			supplyDatas.getColIdx().put(ORIGINQTY.getName(), size++);
		}
		
		//动态多维度字段
		if (!supplyDatas.getColIdx().containsKey(FLEXMETRICID.getName())) {
			supplyDatas.getColIdx().put(FLEXMETRICID.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(FLEXMETRICVALUE.getName())) {
			supplyDatas.getColIdx().put(FLEXMETRICVALUE.getName(), size++);
		}
		if (!supplyDatas.getColIdx().containsKey(ISVARIANT.getName())) {
			supplyDatas.getColIdx().put(ISVARIANT.getName(), size++);
		}
		
		/**
		 * 系统字段
		 */
		// ID 字段
		supplyDatas.getColIdx().put(CommonField.ID.name(), size++);
		// 计算过程中使用的字段
		supplyDatas.getColIdx().put(__INV_TAG__.name(), size++);
		supplyDatas.getColIdx().put(__IS_NEW_PLANORDER__.name(), size++);
		supplyDatas.getColIdx().put(__IS_ADJUST__.name(), size++);
		supplyDatas.getColIdx().put(__ADJUST_FLAG__.name(), size++);
		supplyDatas.getColIdx().put(__ADJUST_QTY__.name(), size++);
		supplyDatas.getColIdx().put(__ADJUST_PLAN_DATE__.name(), size++);
		supplyDatas.getColIdx().put(__SUPPLY_PRIORITY__.name(), size++);
		// 分割供给的原始供给ID
		supplyDatas.getColIdx().put(__SPLIT_SRC_ID__.name(), size++);
		// 已经分割过？
		supplyDatas.getColIdx().put(__IS_SPLITED__.name(), size++);
		// 是否已被库存层级占用
		supplyDatas.getColIdx().put(_IS_INV_LEVEL_OCCUPIED_.name(), size++);
		supplyDatas.getColIdx().put(__INV_REQUIRE_KEY_.name(), size++);
		supplyDatas.getColIdx().put(__HAS_WHOLE_ADJUST__.name(), size++);
		supplyDatas.getColIdx().put(__WHOLE_ADJUST_FIRST_SPLIT__.name(), size++);
		supplyDatas.getColIdx().put(__IS_OCCUPIED__.name(), size++);
		//模型编码和模型id
		supplyDatas.getColIdx().put(__MODEL_NUMBER__.name(), size++);
		supplyDatas.getColIdx().put(__MODEL_ID__.name(), size++);
		supplyDatas.getColIdx().put(BILL_ENTITY.getName(),size++);
		supplyDatas.getColIdx().put(__IS_REPLACE__.getName(),size++);
		supplyDatas.getColIdx().put(__PRIORITY_LEVEL__.getName(),size++);
		supplyDatas.getColIdx().put(__EXCEPTIONNUMBER__.getName(),size++);
		supplyDatas.getColIdx().put(__EXCEPTIONMESSAGE__.getName(),size++);
		
		//报废处理
		supplyDatas.getColIdx().put(__WASTE_STORAGE_RATIO__.getName(),size++);
		supplyDatas.getColIdx().put(__WASTE_STORAGE_DEAL_TIME__.getName(),size++);
		supplyDatas.getColIdx().put(__WASTE_CHANGED__.getName(),size++);
		
		//是否内部转储
		supplyDatas.getColIdx().put(__ISCENTERTRANS__.getName(),size++);
		
		// 预留需求的关键值
		supplyDatas.getColIdx().put(__RESERVE_REQUIRE_KEY_.getName(),size++);
		supplyDatas.getColIdx().put(__REQUIRE_IDX__.getName(),size++);
		supplyDatas.getColIdx().put(__INV_CHANGED__.getName(), size++);
		// 当前物料属性为计划委外是否生成了采购委外供给
		supplyDatas.getColIdx().put(__IS_COP_SUPPLY__.getName(), size++);
		supplyDatas.getColIdx().put(__MANUAL_CREATE_COP__.getName(), size++);
		//库存要素（批号）、需求要素是否匹配
		supplyDatas.getColIdx().put(INV_IS_TRACK_MATCH.getName(), size++);
		//批号、seq、track、电子信息是否匹配
		supplyDatas.getColIdx().put(IS_TRACK_MATCH.getName(), size++);
		//WBS是否匹配
		supplyDatas.getColIdx().put(IS_WBS_MATCH.getName(), size++);
		//项目是否匹配
		supplyDatas.getColIdx().put(IS_PROJECT_MATCH.getName(), size++);
		// 是否预留或强需求相关的库存数量
		supplyDatas.getColIdx().put(_IS_RESERVE_SUPPLY_.getName(), size++);
		//是否不限需求的预留库存
		supplyDatas.getColIdx().put(_IS_WEAK_RESERVE_SUPPLY_.getName(), size++);
		supplyDatas.getColIdx().put(__BALANCE_CALC_SEQ__.getName(), size++);
		supplyDatas.getColIdx().put(__MARK_SUPPLY_OPT__.getName(), size++);
		
		supplyDatas.getColIdx().put(ADJUST_SOURCE_BILLNO.getName(), size++);
		supplyDatas.getColIdx().put(INNERSUPPLYORG.getName(), size++);
		
		supplyDatas.getColIdx().put(DYNAMIC_PLANSCOPE.getName(), size++);
		
		supplyDatas.getColIdx().put(__VIRTUAL_SUPPLY__.getName(), size++);
		
		supplyDatas.getColIdx().put(__INTERNALE_SRC_QTY__.getName(), size++);
		supplyDatas.getColIdx().put(__INNER_PURCHASE__.getName(), size++);

		// 设置不为空的列
		supplyDatas.getNotNullableColMap().put(MATERIAL.getName(), Long.class);
		supplyDatas.getNotNullableColMap().put(BILLID.getName(), Long.class);
		supplyDatas.getNotNullableColMap().put(QTY.getName(), BigDecimal.class);
		supplyDatas.getNotNullableColMap().put(SUPPLYORGUNIT.getName(), Long.class);
		supplyDatas.getNotNullableColMap().put(DATE.getName(), Long.class);
	}

	private String getDefFlexmetric() {
		// Requires a PlanModel service already registered in env; the iscombiznationdim parameter
		// is converted with false as the default.
		PlanModel planModel = (PlanModel) env.getService(PlanModel.class);
		Boolean iscombiznationdim = MRPUtil.convert(planModel.getPlanDataByParam("iscombiznationdim"), false);
		if(!iscombiznationdim) return null;
		return FLEXMETRICID.getName();
	}

	public List<FieldMapping> getPo2s() {
		return po2s;
	}

	private List<FieldMapping> checkPo2SRelation() {
		// A register without an outtosupply reference yields an empty mapping list.
		if (supplyModel.get("outtosupply") == null) {
			return new ArrayList<>();
		}
		DynamicObject outToSupply = supplyModel.getDynamicObject("outtosupply");
		// Reloads the referenced transfer record by its id to read its entryentity rows.
		outToSupply = BusinessDataServiceHelper.loadSingle(outToSupply.get("id"), "mrp_billfieldtransfer");
		DynamicObjectCollection relations = outToSupply.getDynamicObjectCollection("entryentity");
		return buildModelRelation(relations, supplyFields, true);
	}

	public List<FieldMapping> getR2s() {
		return r2s;
	}

	/**
	 * 按 MATERIAL、SUPPLYORGUNIT 加载供给的物料扩展属性（物料属性、计划员、计划标签、后处理时间）
	 * */
	public void loadSupplyMaterialExtProps() {
		// Shadows the field but refers to the same table object returned by getTable.
		SupplymentDataTable supplyDatas = this.getTable();
		// Initialises the material plan info before any lookup, as the single-row variant also
		// does.
		initMaterialPlanInfos();
		
		// The callback converts each plan-info map into supply column values via infoToMap, and
		// writes the integer-keyed column value maps back into the table.
		KDCloudMRPEnv.IMaterialPlanInfoApply applier = new KDCloudMRPEnv.IMaterialPlanInfoApply() {
			
			@Override
			public HashMap<String, Object> toMap(Map<String, Object> info) {
				return SupplyDataModel.this.infoToMap(info);
			}
			
			@Override
			public void apply(HashMap<Integer, Map<String, Object>> colVals) {
				supplyDatas.applyColValues(colVals);
			}
		};
		
		// Lookups are keyed by the material and supply-org columns; the entry require-type column
		// name is also passed.
		loadMaterialPlanInfo(supplyDatas
				,DefaultField.SupplyField.MATERIAL.getName()
				,DefaultField.SupplyField.SUPPLYORGUNIT.getName()
				,DefaultField.SupplyField.ENTRYREQUIRETYPE.getName(),applier);
	}
	
	/**
	 * Maps plan-info keys to supply column names: materialattr and postprocessingtime as ints,
	 * operator and plantags as longs.
	 */
	public HashMap<String, Object> infoToMap(Map<String, Object> info) {
		HashMap<String, Object> ret = new HashMap<>();
		ret.put(DefaultField.SupplyField.MATERIALATTR.getName(),MRPUtil.getInt(info, "materialattr"));
		Long operator = MRPUtil.getLong(info, "operator");
		ret.put(DefaultField.SupplyField.SUPPLYOPERATOR.getName(), operator);
		ret.put(DefaultField.SupplyField.SUPPLANTAG.getName(),MRPUtil.getLong(info, "plantags"));
		ret.put(DefaultField.SupplyField.POSTPROCESSTIME.getName(),MRPUtil.getInt(info, "postprocessingtime"));
		return ret;
	}
	
	/**
	 * 按 MATERIAL、SUPPLYORGUNIT 加载单行供给的物料扩展属性及要求类型的匹配标志
	 * */
	public void loadSupplyMaterialExtProps(RowData rowData) {
		MtPlanInfoModel planInfo = (MtPlanInfoModel) this.env.getService(MtPlanInfoModel.class);
		initMaterialPlanInfos();
		// String.valueOf turns a null cell into the text "null", which is passed on as the id.
		String materialId = String.valueOf(rowData.getValue(DefaultField.SupplyField.MATERIAL.getName()));
		String orgId = String.valueOf(rowData.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
		// The row's extended values (level argument 1) are copied into a new HashMap before the
		// lookup.
		Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId, new HashMap<>(InvPlanUtil.getExtendValMap(env, rowData, 1)));
        // When no plan info is found, the row is left unchanged, including all match flags.
        if(info != null) {
    		rowData.update(DefaultField.SupplyField.MATERIALATTR.getName(),MRPUtil.getInt(info, "materialattr"));
    		Long operator = MRPUtil.getLong(info, "operator");
    		rowData.update(DefaultField.SupplyField.SUPPLYOPERATOR.getName(), operator);
    		rowData.update(DefaultField.SupplyField.SUPPLANTAG.getName(),MRPUtil.getLong(info, "plantags"));
    		rowData.update(DefaultField.SupplyField.POSTPROCESSTIME.getName(),MRPUtil.getInt(info, "postprocessingtime"));
    		//供给的要求类型,优先根据单据取，如果没有取主表的
    	    String requireTypeStr = String.valueOf(rowData.getValue(DefaultField.SupplyField.ENTRYREQUIRETYPE.getName()));
    		// Computed on every row, although it is only used when the row has no entry require
    		// type.
    		Long manustrategy = this.getManustrategyId(materialId,orgId);
    		Long requireTypeId = 0L;
    		if(requireTypeStr != null && !"null".equals(requireTypeStr)) {	
    			// Long.valueOf throws NumberFormatException if the cell holds non-numeric text.
    			requireTypeId = Long.valueOf(requireTypeStr);
    		}else {
    			requireTypeId = this.getRequireTypeId(manustrategy);
    		}
    		// Only flags 0, 1, 3 and 4 of the returned array are read here.
    		boolean[] param = this.getRequireTypeParam(this.env, requireTypeId);
    		boolean isTrackMatch = param[0];
    		boolean isInvIsolation = param[1];
    		boolean isWbsMatch = param[3];
    		boolean isProMatch = param[4];
    		rowData.update(DefaultField.SupplyField.IS_TRACK_MATCH.getName(),isTrackMatch);
    		rowData.update(DefaultField.SupplyField.IS_WBS_MATCH.getName(),isWbsMatch);
    		rowData.update(DefaultField.SupplyField.IS_PROJECT_MATCH.getName(),isProMatch);
    		// ISSTORAGEDATA is converted with a default of 0; any nonzero value marks an inventory
    		// row, which takes the isolation flag as its inventory match.
    		if(MRPUtil.convert(rowData.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()),0) != 0) {
    			rowData.update(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(),isInvIsolation);
    		}else {
    			// 非库存数据默认视为匹配
    			rowData.update(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(),true);
    		}
        }
	}
}
