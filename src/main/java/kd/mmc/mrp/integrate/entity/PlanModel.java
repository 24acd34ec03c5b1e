/*
 * Loads the approved plan record for one calculation run and turns it into in-memory lookup
 * structures that other services read through the shared CalEnv. The constructor registers the
 * instance, and init must run once before most getters. init reloads the plan, applies optional
 * batch parameters, resolves the inventory-level record and rejects unapproved plans. It then
 * builds a SupplyStruct per demand org from one of two layouts: node-detail records under the
 * plan's "mul" object, or the plan's org entry rows with their supply strategies and networks.
 * Most other getters read plan fields directly or fill a lazy cache on first call.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.common.util.SupplypriorityComparotor;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ParseException;
import kd.mmc.mrp.model.PriorityLevelFieldSrcDefine;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.date.MFTPeriodAdjustSettings;
import kd.mmc.mrp.model.date.MFTPeriodApplyEnum;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.StockSetUpEnum;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;
import kd.mmc.mrp.model.enums.status.MRPPlanModelStatus;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DynamicPriorityLevelDataTable;
import kd.mmc.mrp.utils.CPSUpdateUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PlanModel implements IResDataInfo {
    /**
     * The record every getter reads; init loads it and setPlan can replace it, but caches already
     * filled from the previous record are not rebuilt.
     */
    protected DynamicObject plan;
    /**
     * Every org id met during init: demand orgs plus the storage, warehouse, material and supply
     * orgs from their entries; duplicates collapse in the set.
     */
    private HashSet<String> orgs = new HashSet<>();
    /**
     * Only demand orgs, one per org entry row or node-detail record.
     */
    private HashSet<String> requirorgs = new HashSet<>();
    /**
     * Demand orgs plus orgs from default, typed or supply-network entries; storage and material
     * orgs are added only to orgs.
     */
    private HashSet<String> supplyorgs = new HashSet<>();
    /**
     * Demand org id to its SupplyStruct; init also stores one extra entry under the plan's
     * creating org id followed by "pentryentity", which holds the plan-level priority settings.
     */
    private HashMap<String, SupplyStruct> priorityRelations = new HashMap<>(); //OrgId - Struct
    /**
     * Filled by initCenterWarehouseAwareSupplyOrgs; the two ids are joined by the \001 character,
     * and a missing location becomes an empty string.
     */
    private HashMap<String, List<InvWareHouseStruct>> centerWarehouse
            = new HashMap<>(); //centerWarehouseId + centerLocationId - InvWareHouseStruct
    /**
     * Built lazily by getStrategys; each rearentryentity row stores its split strategy under both
     * its bill type id and its resource id, so a later row with the same key overwrites an earlier
     * one.
     */
    private HashMap<String, BillSplitStrategy> strategys;
    /**
     * Cascade-adjust flags keyed by resource id, plus bill-type fallbacks taken only from rows
     * whose resource id is zero or negative; filled together with strategys.
     */
    private HashMap<String, Boolean> isCascadeAdjust;
    /**
     * Returned as is by getAttr2BillType; initAttr2BillType adds nothing, so the map holds only
     * what callers put into the returned instance.
     */
    private HashMap<Integer, String> attr2BillType = new HashMap<>();
    /**
     * Filled only in the org-entry layout by initDemandGroup; lookups for orgs that are not
     * present fall back to "0".
     */
    private Map<String, String> org2demandGroup = new HashMap<>(2);
    /**
     * Resource id to the issptorequiremark flag of its scentryentity row, filled at the end of
     * initOrgFilters.
     */
    private Map<String, Boolean> isSpToRequireRes = new HashMap<>(2);
    private CalEnv env;
    /**
     * Cached scentryentity collection; init sorts it in place with SupplypriorityComparotor, so
     * every later reader sees that order.
     */
    private DynamicObjectCollection resPrioritys;
    /**
     * Resource ids of requirement rows whose participation flag is set; filled on the first call
     * to getEnabledRequires.
     */
    private HashSet<String> enabledRequires;
    /**
     * Resource ids of supply rows whose participation flag is set; filled on the first call to
     * getEnabledSupplys and used to filter getSupplyPrioritys.
     */
    private HashSet<String> enabledSupplys;
    /**
     * Plan tag ids cached on the first call to getAllPlanTags.
     */
    private List<Long> allPlanTags;
    /**
     * Upper-cased destination field flag to upper-cased source field flag, loaded once from the
     * plan's wipbillfields record.
     */
    private Map<String, String> wipSupply2Require = new HashMap<>();
    private boolean isSpecialPlan = false;

    /** 计划方案是否启用计划分域*/
    private boolean isEnablePlanScope = false;

    /**
     * Registers itself in env under PlanModel.class so other services can look it up; no plan data
     * is loaded until init runs.
     */
    public PlanModel(CalEnv env) {
        this.env = env;
        env.addService(PlanModel.class, this);
    }

    public void init() {
        init(null);
    }

    /**
     * 批创建版本参数MAP
     */
    public void init(Map<String, Object> params) {
        // RunLogModel and CacheDatas must already be registered in env; the plan is reloaded from
        // the entity name and plan id that the run log holds.
        RunLogModel runLogModel = (RunLogModel) env.getService(RunLogModel.class);
        CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
        Long planId = runLogModel.getPlanId();
        String planEntity = runLogModel.getPlanEntity();
        plan = cacheDatas.reloadDataById(planEntity, planId);
        //批创建版本的参数更新
        if (params != null) {
            // Batch parameters are written into the loaded plan before any check runs, so the
            // approval test and the org filters see the updated values.
            updatePlan(plan, params);
        }
        // Runs before the approval check, so a plan that fails the inventory-level rule is
        // rejected before its status is even looked at.
        setDefaultInvlevel();
        // Any status other than approved aborts init with the plan number in the error.
        if (!MRPPlanModelStatus.APPROVED.getValue().equals(plan.getString("status"))) {
            throw new MRPBizException(Errors.getUnapprovedPlan(), plan.getString("number"));
        }
        // Must be set before initOrgFilters, because getInvSupplyStrategy reads it for each org
        // entry row.
        this.isEnablePlanScope = PlanScopeHelper.isEnablePlanScope()
                && this.planGramHasPropertyContainEntryFields("entryplanscope");
        if(params != null){
            // With batch parameters, CPSUpdateUtil turns them into per-row maps keyed by org entry
            // row id, which initOrgFilters applies to each loaded supply strategy.
            initOrgFilters(CPSUpdateUtil.getInvstrategyParams(params));
        }else{
            initOrgFilters();
        }
        initAttr2BillType();
        // Sorts the cached scentryentity collection in place after initOrgFilters;
        // initSpToRequireMark only fills a map, so the earlier unsorted order does not change its
        // result.
        getResPrioritys().sort(new SupplypriorityComparotor());
    }

    /**
     * 批创建版本，该部分特殊参数赋值
     */
    private void updatePlan(DynamicObject plan, Map<String, Object> params) {
        CPSUpdateUtil.beginUpdate(plan, params);
    }

    public boolean isSpecialPlan() {
        return isSpecialPlan;
    }

    public boolean isEnablePlanScope(){
        return  this.isEnablePlanScope;
    }

    /**
     * With the inventory-level switch on and the plan running reorder point or max-min inventory,
     * the record resolved by getInvLevel is loaded into the plan's invlevel field; with the switch
     * off, the run is accepted only when the environment says MRP or MPS.
     */
    private void setDefaultInvlevel() {
        //如果未启用库存水位参数，则不能只运行再订货点或最大最小库存
        Boolean cfgValue = (Boolean) env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        // The log recorder is created on every path, before the switch is tested.
        env.createLogRecorder();
        // cfgValue is unboxed here, so the config item must yield a Boolean rather than null.
        if (cfgValue) {
            final boolean reorderPoint = isReorderPoint();
            final boolean maxMinInventory = isMaxMinInventory();
            if (reorderPoint || maxMinInventory) {
                Long invLevel = getInvLevel();
                // getInvLevel gives null when the plan entity has no invlevel property or no
                // default record matches; in those cases the plan's invlevel field is left
                // unchanged.
                if (invLevel != null && invLevel > 0) {
                    DynamicObject invLevelObj = BusinessDataServiceHelper.loadSingle(
                            invLevel, "msplan_invlevel");
                    plan.set("invlevel", invLevelObj);
                }
            }
        } else {
            // The run kind comes from the environment object itself, cast to IMRPEnvProvider, not
            // from the plan's ismrp or ismps fields.
            IMRPEnvProvider ctx = (IMRPEnvProvider) env;
            if (!ctx.isMRP() && !ctx.isMPS() ) {
                throw new KDBizException(ResManager.loadKDString("未启用库存水位计算参数，不能只运行再订货点或最大最小库存计算。",
                        "PlanModel_1", "mmc-mrp-mservice", new Object[0]));
            }
        }
    }
    @SdkDeprecated
    public List<Long> getAllPlanTags() {
        if (allPlanTags != null) {
            return allPlanTags;
        }
        List<Long> list = new ArrayList<>(0);
        Object value = getPlanDataByParam("plantags");
        if (value instanceof DynamicObjectCollection) {
            list = new ArrayList<>(((DynamicObjectCollection) value).size());
            for (DynamicObject data : (DynamicObjectCollection) value) {
                Long planTagId = data.getLong("fbasedataid_id");
                list.add(planTagId);
            }
        }
        allPlanTags = list;
        return list;
    }
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        String cm = plan.getString("computemode");
        return PriorityLevelCalcMode.parse(cm);
    }

    public PriorityLevelApplyType getPriorityLevelApplyType() {
        String appmode = (String) plan.get("appmode");
        return PriorityLevelApplyType.parse(appmode);
    }

    public Object getTolerOfForward() {
        return plan.get("earlytoler");
    }

    public Object getTolerOfDelay() {
        return plan.get("delaytoler");
    }

    public int getPlanOutLook() {
        return plan.getInt("planoutlook");
    }

    public Object advanceAdjustPeriod() {
        return plan.get("allowleadtime");
    }

    public Object delayAdjustPeriod() {
        return plan.get("allowdelaytime");
    }

    /**
     * 需求单据超出计划变更后的处理
     */
    public int requireDelayPeriod() {
        // "1", compared case-insensitively, means requirement dates are not updated and yields -1;
        // any other value returns the day field. Example: outofdate "2" with day 5 returns 5, so
        // callers must treat -1 as a marker rather than a period.
        if ("1".equalsIgnoreCase(plan.getString("outofdate"))) {
            //不更新
            return -1;
        } else {
            //更新
            return plan.getInt("day");
        }
    }
    /**
     * 供给单据超出计划变更后的处理
     */
    public int supplyDelayPeriod() {
        // Same rule for supply documents: scoutofdate "1" gives -1, otherwise scday is returned.
        if ("1".equalsIgnoreCase(plan.getString("scoutofdate"))) {
            //不更新
            return -1;
        } else {
            //更新
            return plan.getInt("scday");
        }
    }

    public Long getCompOrgId() {
        // Returns 0 for every plan.
        return 0L;
    }

    public String getPlanOrgId() {
        //计划的创建组织
        return plan.getDynamicObject("createorg").getString("id");
    }
    /**
     * 是否计算损耗率
     */
    public boolean isScrapRation() {
        return plan.getBoolean("islossrate");
    }
    /**
     * 是否计算产出率
     */
    public boolean isYield() {
        return plan.getBoolean("isyield");
    }
    /**
     * 是否考虑替代
     */
    public boolean isReplace() {
        return plan.getBoolean("isreplace");
    }
    /**
     * 调整后执行效果设置
     */
    public String getAdjustEffectSet() {
        return plan.getString("adjusteffectset");
    }
    @SdkDeprecated
    public boolean isMRP() {
        return plan.getBoolean("ismrp");
    }
    @SdkDeprecated
    public boolean isMPS() {
        return plan.getBoolean("ismps");
    }
    
    @SdkDeprecated
    public boolean isReorderPoint() {
        return plan.getBoolean("isreorderpoint");
    }
    /**
     * 是否运行最大最小库存
     */
    public boolean isMaxMinInventory() {
        return plan.getBoolean("hiloinv");
    }

    /**
     * -1 marks "not resolved yet"; after the first resolution it holds the resolved id or null.
     */
    private Long invLevelId = -1L;

    /**
     * On first use with the switch on, the plan's invlevel record is taken, or a default is looked
     * up when it is empty, and that result is cached; a cached null is returned on later calls
     * without querying again. With the switch off, null is returned every time and nothing is
     * cached.
     */
    public Long getInvLevel() {
        Boolean cfgValue = (Boolean) env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (cfgValue) {
            if (invLevelId != null && invLevelId == -1) {
                IDataEntityType dataEntityType = plan.getDataEntityType();
                // A plan entity without an invlevel property returns null without caching, so this
                // property check repeats on every call.
                boolean exist = dataEntityType.getProperties().containsKey("invlevel");
                if (!exist) {
                    return null;
                }
                DynamicObject invDyn = plan.getDynamicObject("invlevel");
                if (invDyn == null) {
                    //查询默认的库存水位参数
                    invLevelId = getDefaultInvlevelId();
                } else {
                    invLevelId = invDyn.getLong("id");
                }
                return invLevelId;
            } else {
                return invLevelId;
            }
        } else {
            return null;
        }
    }
    /**
     * 获取库存水位的默认值：本组织创建的优先，其次按控制策略（"5"优先于"6"中包含本组织的）
     */
    private Long getDefaultInvlevelId()
    {
        // ctrlView is only used by the org tree lookups for control strategy "6".
        String ctrlView = MRPORGUtil.getCtrlViewByEntityType("msplan_invlevel");
        Long planOrgId = Long.parseLong(getPlanOrgId());
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter typeFilter = new QFilter("type", "=", "A");
        Long resultId = null;
        // Scans approved ("C"), enabled, type "A" records in query order. A record created by the
        // plan org returns at once; otherwise the latest "5" record wins, and a "6" record counts
        // only while no candidate has been found. Example: rows [6 covering the org, 5] give the
        // "5" id; rows [5, 6] also keep the "5" id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlanModel",
                "msplan_invlevel", "id,createorg,ctrlstrategy", new QFilter[] { statusFilter, enableFilter, typeFilter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A null createorg becomes 0, which then acts as the root for the superior and
                // subordinate lookups below.
                Long createorg = 0L;
                if (row.get("createorg") != null) {
                    createorg = row.getLong("createorg");
                }
                if (planOrgId.equals(createorg)) {
                    return row.getLong("id");
                }
                if (row.get("ctrlstrategy") != null
                        && "5".equals(row.getString("ctrlstrategy"))) {
                    resultId = row.getLong("id");
                }
                if (resultId == null &&
                        row.get("ctrlstrategy") != null
                                && "6".equals(row.getString("ctrlstrategy"))) {
                    // Under strategy "6" the record applies when the plan org is a superior or a
                    // subordinate of the creating org in the control view.
                    Set<Long> orgSet = new HashSet<>(16);
                    List<Long> superOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView, createorg);
                    List<Long> orgList = new ArrayList<>(2);
                    orgList.add(createorg);
                    List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlView, orgList, true);
                    addScopeOrgs(orgSet, superOrgs);
                    addScopeOrgs(orgSet, subOrgs);
                    if (orgSet.contains(planOrgId)) {
                        resultId = row.getLong("id");
                    }
                }
            }
        }
        return resultId;
    }
    /**
     * Copies every org of the list into the set; duplicates collapse because the target is a set.
     */
    private void addScopeOrgs(Set<Long> orgSet, List<Long> scopeOrgs) {
        for (Long org: scopeOrgs) {
            orgSet.add(org);
        }
    }
    /**
     * 超期需求数据处理：保留，转账，跳过，需求日期修改
     */
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return OORBillResolveStrategy.parse(plan.getString("outofrange"));
    }

    /**
     * 是否计算标准件
     */
    public boolean isStandardPart() {
        return plan.getBoolean("iscommon");
    }
    /**
     * 是否计算自制件
     */
    public boolean isSpecialPart() {
        return plan.getBoolean("iscustomize");
    }
    /**
     * 是否计算可选件
     */
    public boolean isChoosablePart() {
        return plan.getBoolean("isselection");
    }
    /**
     * 是否计算非设置件
     */
    public boolean isUnrecongnisePart() {
        return plan.getBoolean("isnotsetup");
    }

    /**
     * 是否考虑在途调拨单
     */
    public boolean isCenterWarehouse() {
        // Plan entities without iscenterwarehouse count as false, so layouts lacking the field
        // still work.
        return planGramHasProperty("iscenterwarehouse") ? plan.getBoolean("iscenterwarehouse") : false;
    }

    /**
     * 是否运行占用配套
     */
    public boolean isReserve() {
        // Plan entities without isreserve count as false.
        return planGramHasProperty("isreserve") ? plan.getBoolean("isreserve") : false;
    }

    /**
     * 指定释放方式
     */
    public String getReleaseMode() {
        // Gives an empty string when the plan entity has no releasemode property; the cast expects
        // a string value.
        return (String) getPlanDataByParam("releasemode", "");
    }

    /**
     * 预留策略
     */
    public String getOcpWeakReserve() {
        return (String) getPlanDataByParam("ocpweakreserve", "");
    }

    /**
     * Checks only the top-level properties of the plan entity, not fields that live inside its
     * entries.
     */
    private boolean planGramHasProperty(String prop) {
        DataEntityPropertyCollection depc = plan.getDataEntityType().getProperties();
        return depc.containsKey(prop);
    }

    /**
     * getAllFields of MainEntityType also includes entry fields; any other entity type yields
     * false.
     */
    private boolean planGramHasPropertyContainEntryFields(String prop) {
        if(plan.getDataEntityType() instanceof MainEntityType){
            return ((MainEntityType)plan.getDataEntityType()).getAllFields().containsKey(prop);
        }
        return false;
    }

    /**
     * 方案参数兼容：方案无此属性时返回null
     */
    public Object getPlanDataByParam(String param) {
        return getPlanDataByParam(param, null);
    }

    /**
     * 方案参数兼容：方案无此属性时返回默认值
     */
    public Object getPlanDataByParam(String param, Object defaultValue) {
        // A null plan, as before init, yields the default instead of failing.
        if (plan == null) {
            return defaultValue;
        }
        if (planGramHasProperty(param)) {
            return plan.get(param);
        } else {
            return defaultValue;
        }
    }

    /**
     * Every rearentryentity row must name a bill type, otherwise the whole build fails with the
     * plan number; rows lacking a supplyres_id property add nothing to either map.
     */
    private void initStrategys() {
        strategys = new HashMap<>(10);
        isCascadeAdjust = new HashMap<>(10);
        DynamicObjectCollection entrys = plan.getDynamicObjectCollection("rearentryentity");
        for (DynamicObject e : entrys) {
            DynamicObject billType = e.getDynamicObject("entryentitytype");
            if(billType == null){
                throw new KDBizException(Errors.getPlanAdjustStrategyIsnullError(),plan.getString("number"));
            }
            String bt = billType.getString("id");
            BillSplitStrategy bs = BillSplitStrategy.parseString(e.getString("adjuststrategy"));
            /*
             * 按分录行配置，以此行的数据为准，级联调整不合并
             */
                if (e.containsProperty("supplyres_id")) {
                    Long modelId = e.getLong("supplyres_id");
                    strategys.put(bt, bs);
                    strategys.put(modelId.toString(), bs);
                    // 级联调整
                    isCascadeAdjust.put(modelId.toString(), e.getBoolean("recalcsubs"));
                    if (modelId <= 0) {
                        isCascadeAdjust.putIfAbsent(bt, e.getBoolean("recalcsubs"));
                    }
                }

        }
    }

    /**
     * Built on first call; isCascadeAdjust reads the map filled here, so getStrategys must have
     * run before it is used.
     */
    public HashMap<String, BillSplitStrategy> getStrategys() {
        if (strategys == null) {
            initStrategys();
        }
        return strategys;
    }

    /**
     * Looks up the resource id first; if that misses and the id is neither empty nor "0", the
     * resource is mapped to its bill type through CacheDatas and the bill-type flag is used. Any
     * missing entry gives false.
     */
    public boolean isCascadeAdjust(String modelId) {
        Boolean isCascade = isCascadeAdjust.get(modelId);
        if (isCascade == null && !DynamicObjDataUtil.isNullStringOr0Long(modelId)) {
            CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
            String billEntity = cacheDatas.getBillTypeByResId(modelId);
            isCascade = isCascadeAdjust.get(billEntity);
        }
        return isCascade != null && isCascade ? true : false;
    }

    /**
     * Empty body, so attr2BillType is not filled during init.
     */
    private void initAttr2BillType() {

    }

    public HashMap<Integer, String> getAttr2BillType() {
        return this.attr2BillType;
    }
    @SdkDeprecated
    public HashSet<String> getOrgs() {
        return orgs;
    }
    @SdkDeprecated
    public HashSet<String> getRequirorgs() {
        return requirorgs;
    }
    public HashSet<String> getSupplyorgs() {
        return supplyorgs;
    }
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return priorityRelations;
    }

    /**
     * Walks the demand org's supply types in map order: the first default type becomes the
     * fallback, and the first type with any supply org listing the material wins and stops the
     * walk. The demand org must exist in priorityRelations. Example: types {T1 default, T2 listing
     * M1} return T2 for M1 and T1 for M9; with no default and no match, null is returned.
     */
    public SupplyOrgTypeStruct getSupplyOrgTypeRelations(String requireOrg, String mId) {
        // 先根据需求组织获取对应的供给关系
        SupplyStruct supplyStruct = priorityRelations.get(requireOrg);
        String type = "";
        boolean isExist = false;
        for (Map.Entry<String, SupplyOrgTypeStruct> entry : supplyStruct.getOrgSupplys().entrySet()) {
            String typeId = entry.getKey();
            SupplyOrgTypeStruct supplyOrgTypeStruct = entry.getValue();
            if ("".equals(type) && supplyOrgTypeStruct.getIsDefault()) {
                type = typeId;
            }
            for (Map.Entry<String, OrgSupplyStruct> entry1 : supplyOrgTypeStruct.getMap().entrySet()) {
                OrgSupplyStruct orgSupplyStruct = entry1.getValue();
                if (orgSupplyStruct.getMaterialIds().contains(mId)) {
                    type = typeId;
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                break;
            }
        }
        return supplyStruct.getOrgSupplys().get(type);
    }
    public HashMap<String, List<InvWareHouseStruct>> getCenterWarehouse() {
        return centerWarehouse;
    }

    private void initOrgFilters() {
    	this.initOrgFilters(null);
    }

    /**
     * Chooses the layout with getIsNew, then fills one SupplyStruct per demand org: bodtime, stock
     * setup, stock types and statuses, storage-org entries, warehouse ranges, material settings,
     * supply-org types and priority settings. After the loop it adds the plan-level priority
     * entry, then the center-warehouse map, then the resource flags.
     */
    private void initOrgFilters(Map<Long, Map<String, Object>> params) {
        ORM.create();
        CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
        boolean isnew = getIsNew();//判断是老MRP模式还是万象模式，true是万象模式
        // Collects supply orgs that gained a center warehouse; they are processed after all orgs
        // so their warehouse lists are complete when the map is built.
        List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs = new ArrayList<>();
        if(isnew) {
            // orgrangid_tag holds a base64-serialized collection of org ids; an empty or missing
            // value leaves the id list empty for the demandorg filter.
            Object orgrangid = plan.get("orgrangid_tag");//需求计算的组织范围
            List<Long> list = new ArrayList<>(8);
            List<QFilter> qlist = new ArrayList<>(8);
            String mulid = plan.getDynamicObject("mul").getString("id");
            QFilter qFilter_enable = new QFilter("enable","=","1");
            QFilter qFilter_par = new QFilter("parentdnyid","=",mulid);
            qlist.add(qFilter_enable);
            qlist.add(qFilter_par);
            if(orgrangid != null &&!orgrangid.toString().isEmpty()){
                list.addAll((Collection)SerializationUtils.deSerializeFromBase64(orgrangid.toString()));
            }

            qlist.add(new QFilter("demandorg", "in", list));
            // Enabled node-detail records under the plan's mul object for the listed demand orgs;
            // each record becomes one demand org keyed by its stockdemandorg id, so two records
            // for the same org leave only the later SupplyStruct in priorityRelations.
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mrp_nodedetails",qlist.toArray(new QFilter[qlist.size()]));
            Iterator<Map.Entry<Object, DynamicObject>> iterator = objectDynamicObjectMap.entrySet().iterator();
            Map.Entry<Object,DynamicObject> mapEntry;
            DynamicObject dynamicObject_next;
            while(iterator.hasNext()){
                mapEntry = iterator.next();
                dynamicObject_next = mapEntry.getValue();
                SupplyStruct struct = new SupplyStruct();
                String orgId = dynamicObject_next.getDynamicObject("stockdemandorg").getString("id");
                this.orgs.add(String.valueOf(orgId));
                this.requirorgs.add(String.valueOf(orgId));
                this.supplyorgs.add(String.valueOf(orgId));
                this.priorityRelations.put(String.valueOf(orgId), struct);
                DynamicObjectCollection entrys = dynamicObject_next.getDynamicObjectCollection("stocksorgentrentryentity");
                //现存量取值方式
                struct.setBodtime(dynamicObject_next.getInt("bodtime"));
                //现存量仓库、仓库类型、仓库状态设置
                String stocksetup = dynamicObject_next.getString("stocksetup");
                struct.setStockSetUp(stocksetup);
                MulBasedataDynamicObjectCollection stocktypes =  (MulBasedataDynamicObjectCollection)dynamicObject_next.get("stocktype");//仓库类型
                MulBasedataDynamicObjectCollection stockstatus = (MulBasedataDynamicObjectCollection)dynamicObject_next.get("stockstatus");//仓库状态
                // Node records hold stock types and statuses as multi-select base data, and every
                // selected id is kept; the org-entry layout instead keeps only rows flagged ismrp.
                if (stocktypes != null && stocktypes.size() != 0) {
                    for (DynamicObject stocktype : stocktypes) {
                        struct.getStockTypes().add(stocktype.getString("fbasedataid_id"));
                    }
                }
                if (stockstatus != null && stockstatus.size() != 0) {
                    for (DynamicObject stockstatu : stockstatus) {
                        struct.getStockStatus().add(stockstatu.getString("fbasedataid_id"));
                    }
                }
                // Storage-org rows run before the warehouse and material loops so that
                // setInvStruct finds these entries and extends them; orgs first met later get zero
                // priority and ratio, and a repeated storage org replaces its earlier entry.
                for (int j = 0; j < entrys.size(); j++) {
				    DynamicObject e = entrys.get(j);
				    String supplyOrgId = e.getDynamicObject("storageorg").getString("id");
				    this.orgs.add(supplyOrgId);
				    InvSupplyStruct inv = new InvSupplyStruct();
				    inv.setPriority(e.getBigDecimal("priority"));
				    inv.setRatio(e.getBigDecimal("stockscale"));
                    struct.getInvSupplys().put(supplyOrgId, inv);
                }

                //仓库供应范围单据体
                for (DynamicObject e : dynamicObject_next.getDynamicObjectCollection("stocksetupentryentity")) {
					InvWareHouseStruct ware = new InvWareHouseStruct();
					String supplyOrgId = e.getDynamicObject("stockorg").getString("id");
					this.orgs.add(supplyOrgId);
					String wareHouseId = e.getDynamicObject("stocknumber") == null ? null
							: e.getDynamicObject("stocknumber").getString("id");
					String locationId = e.getDynamicObject("stockindex") == null ? null
							: e.getDynamicObject("stockindex").getString("id");
					ware.setPriority(e.getBigDecimal("supplypriority"));
					ware.setWarehouseId(wareHouseId);
					ware.setLocationId(locationId);
					ware.setWasteWH(e.getBoolean("wastewarehouse"));//是否报废仓库体
					InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);

					// A supply org's center warehouse is its first warehouse row with priority
					// zero or below, unless stocksetup equals the IS_NOT_MRP_WAREHOUSE value;
					// later such rows only join the warehouse list. Example: priorities 0, 2, -1
					// make the first row the center, and only the priority 2 row later lands in
					// centerWarehouse.
					if (!inv.isContainsCenterWarehouse() && BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0
							&& !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)) {
						inv.setContainsCenterWarehouse(true);
						inv.setCenterWarehouseId(ware.getWarehouseId());
						inv.setCenterLocationId(ware.getLocationId());
						centerWarehouseAwareSupplyOrgs.add(inv);
					}
					inv.getInvWareHouses().add(ware);
				}
                //物料设置
                entrys = dynamicObject_next.getDynamicObjectCollection("materialsetup");
                initMaterialSet(entrys, struct);

                // Default and typed supply entries are read only when the node record has a
                // demandorg value.
                DynamicObject netDyn = dynamicObject_next.getDynamicObject("demandorg");
                if(netDyn != null){
                    // No stored id exists for the default type here, so a fresh global id is
                    // generated once per node record and shared by all of its default supply rows.
                    String defTypeId =  getGlobalId();
                    //初始化默认供给
                    //供给单据体
                    entrys = dynamicObject_next.getDynamicObjectCollection("defaultsupply");
                    for(int j = 0; j < entrys.size(); j++) {
                        DynamicObject e = entrys.get(j);
                        String supplyOrgId = e.getDynamicObject("defaultsupplyorg").getString("id");
                        this.orgs.add(supplyOrgId);
                        this.supplyorgs.add(supplyOrgId);
                        // All default rows of one record share one SupplyOrgTypeStruct, each row
                        // adding or replacing its supply org; no material ids are attached (the
                        // false flag), so getSupplyOrgTypeRelations can use this type only as the
                        // fallback.
                        SupplyOrgTypeStruct defsots = struct.getOrgSupplys().get(defTypeId);
                        if(defsots == null) {
                            defsots = new SupplyOrgTypeStruct();
                        }
                        defsots.setIsDefault(Boolean.TRUE);
                        initSupplyOrgType_new(defsots,dynamicObject_next, e.getString("defaultsupplyrule"), e.getBigDecimal("supplyratio"), defTypeId, supplyOrgId,false,
                        		e.containsProperty("transdays")?e.getInt("transdays"):0);
                        struct.getOrgSupplys().put(defTypeId, defsots);
                    }

                    entrys = dynamicObject_next.getDynamicObjectCollection("supplyorgentryentity");

                    // Typed rows are grouped by ssupplyorggroup: the first row of a group creates
                    // a non-default struct, and every row adds its supply org with the materials
                    // listed for that group in materialentryentity.
                    for (int j = 0; j < entrys.size(); j++) {
                        DynamicObject e = entrys.get(j);
                        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
                        this.orgs.add(supplyOrgId);
                        this.supplyorgs.add(supplyOrgId);
                        String typeId = e.getDynamicObject("ssupplyorggroup").getString("id");
                        SupplyOrgTypeStruct sots = struct.getOrgSupplys().get(typeId);
                        if(sots == null) {
                            sots = new SupplyOrgTypeStruct();
                            sots.setIsDefault(Boolean.FALSE);
                            initSupplyOrgType_new(sots, dynamicObject_next, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId,true,
                            		e.containsProperty("transdays")?e.getInt("transdays"):0);
                            struct.getOrgSupplys().put(typeId, sots);
                        } else {
                            initSupplyOrgType_new(sots, dynamicObject_next, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId,true,
                            		e.containsProperty("transdays")?e.getInt("transdays"):0);
                        }
                    }
                }
                //需求组优先级
                initReqiurePrioritySettings(dynamicObject_next, struct);
            }
        } else {
        	// Org-entry layout: each orgentryentity row is one demand org with its own supply
        	// strategy. When isoutofrangewarehouse is set, the stored stock setup becomes "1" for
        	// every org, while the center-warehouse test below still reads the strategy's own
        	// value.
        	boolean isoutofrangewarehouse = (Boolean)this.getPlanDataByParam("isoutofrangewarehouse", false);
            DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentryentity");
            for (DynamicObject org :orgs) {
                SupplyStruct struct = new SupplyStruct();
                DynamicObject rOrg = org.getDynamicObject("entrydemandorg");
                String orgId = rOrg.getString("id");
                this.orgs.add(orgId);
                this.requirorgs.add(orgId);
                this.supplyorgs.add(orgId);
                this.priorityRelations.put(orgId, struct);
                // May throw when the strategy or plan-scope data is missing; with batch parameters
                // the map stored under this org entry row id updates the loaded strategy before
                // its fields are read.
                DynamicObject is = getInvSupplyStrategy(org, struct);
                if (params != null) {
                    CPSUpdateUtil.updateSupplyStrategy(is, params.get(org.getLong("id")));
                }
                DynamicObjectCollection entrys = is.getDynamicObjectCollection("entryentity");
                //现存量取值方式
                struct.setBodtime(is.getInt("bodtime"));
                //现存量仓库、仓库类型、仓库状态设置
                String stocksetup = is.getString("stocksetup");
                struct.setStockSetUp(isoutofrangewarehouse?"1":stocksetup);
                // Only stock type rows flagged ismrp and holding a type are kept; status rows in
                // entryentity2 follow the same rule with ismrp1.
                for (DynamicObject entry : is.getDynamicObjectCollection("stockstypeentity")) {
                    DynamicObject stocktype = entry.getDynamicObject("stocktype");
                    boolean isMrp = entry.getBoolean("ismrp");
                    if(isMrp){
                        if (stocktype!= null) {
                            struct.getStockTypes().add(stocktype.getString("id"));
                        }
                    }
                }
                for (DynamicObject entry : is.getDynamicObjectCollection("entryentity2")) {
                    DynamicObject stockstatus = entry.getDynamicObject("stocktype1");
                    boolean isMrp = entry.getBoolean("ismrp1");
                    if(isMrp){
                        if (stockstatus != null) {
                            struct.getStockStatus().add(stockstatus.getString("id"));
                        }
                    }
                }
                for (int j = 0; j < entrys.size(); j++) {
                    DynamicObject e = entrys.get(j);
                    String supplyOrgId = e.getDynamicObject("storageorg").getString("id");
                    this.orgs.add(supplyOrgId);
                    InvSupplyStruct inv = new InvSupplyStruct();
                    inv.setPriority(e.getBigDecimal("priority"));
                    inv.setRatio(e.getBigDecimal("stockscale"));
                    struct.getInvSupplys().put(supplyOrgId, inv);
                }

                //仓库供应范围单据体
                for (DynamicObject e : is.getDynamicObjectCollection("stocksetupentry")) {
                    InvWareHouseStruct ware = new InvWareHouseStruct();
                    String supplyOrgId = e.getDynamicObject("stockorg").getString("id");
                    this.orgs.add(supplyOrgId);
                    String wareHouseId = e.getDynamicObject("stocknumber") == null ? null:e.getDynamicObject("stocknumber").getString("id");
                    String locationId = e.getDynamicObject("stockindex") == null ? null:e.getDynamicObject("stockindex").getString("id");
                    ware.setPriority(e.getBigDecimal("supplypriority"));
                    ware.setWarehouseId(wareHouseId);
                    ware.setLocationId(locationId);
                    ware.setWasteWH(e.getBoolean("wastewarehouse"));//是否报废仓库体
                    InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);
                    if(!inv.isContainsCenterWarehouse()
                            && BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0
                            && !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)
                            ) {
                        inv.setContainsCenterWarehouse(true);
                        inv.setCenterWarehouseId(ware.getWarehouseId());
                        inv.setCenterLocationId(ware.getLocationId());
                        centerWarehouseAwareSupplyOrgs.add(inv);
                    }
                    inv.getInvWareHouses().add(ware);
                }
                //物料设置
                entrys = is.getDynamicObjectCollection("materialsetup");
                initMaterialSet(entrys, struct);
                // With a supply network, its defsupplytype decides which supply type is marked
                // default, and every orgentry row is grouped by supplyorgtype through
                // setSupplyOrgTypeStruct.
                DynamicObject netDyn = org.getDynamicObject("entrysupplynet");
                if (netDyn != null) {
                    long netId = netDyn.getLong("id");
                    DynamicObject sn = cacheDatas.reloadDataById("mrp_definitionsupply", Long.valueOf(netId));
                    String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");
                    //供给单据体
                    entrys = sn.getDynamicObjectCollection("orgentry");
                    for (DynamicObject e : entrys) {
                        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
                        this.orgs.add(supplyOrgId);
                        this.supplyorgs.add(supplyOrgId);
                        setSupplyOrgTypeStruct(struct.getOrgSupplys(), defTypeId, sn, e);
                    }
                }
                initReqiurePrioritySettings(org, struct);
                // Demand groups are recorded only in this layout, so the node-detail layout leaves
                // every org in group "0".
                this.initDemandGroup(org);
            }
        }

        SupplyStruct struct = new SupplyStruct();
        // The key is the plan org id followed by "pentryentity", which differs from every plain
        // org id key in the map.
        this.priorityRelations.put(getPlanOrgId() + "pentryentity", struct);
        initPlanPrioritySettings(plan, struct);
        //准备中心仓库可用的供给组织
        initCenterWarehouseAwareSupplyOrgs(centerWarehouseAwareSupplyOrgs);
        //初始化是否优先使用弱占用资源的参数
        initSpToRequireMark();
    }

    /**
     * 获取需求分群信息
     */
    private void initDemandGroup(DynamicObject orgEntry) {
        // rgId stays "0" when the row has no entrydemandgroup property or value; rows without a
        // demand org are skipped.
        DynamicObject rOrg = orgEntry.getDynamicObject("entrydemandorg");
        String rgId = "0";
        if (orgEntry.containsProperty("entrydemandgroup")) {
            DynamicObject rGroup = orgEntry.getDynamicObject("entrydemandgroup");
            rgId = (rGroup != null) ? rGroup.getString("id") : rgId;
        }
        if (rOrg != null) {
            org2demandGroup.put(rOrg.getString("id"), rgId);
        }
    }

    /**
     * 获取需求分群信息
     */
    public String getDemandGroupByOrg(String org) {
        return org2demandGroup.getOrDefault(org, "0");
    }

    /**
     * Rows without a resource are skipped, a missing flag property counts as false, and a resource
     * listed twice keeps its last row's flag.
     */
    private void initSpToRequireMark() {
        DynamicObjectCollection spEntrys = getResPrioritys();
        for (DynamicObject entry : spEntrys) {
            DynamicObject res = entry.getDynamicObject("resourceregisters");
            if (res != null) {
                boolean issptorequiremark = entry.containsProperty("issptorequiremark")
                        ? entry.getBoolean("issptorequiremark") : false;
                String resId = res.getString("id");
                isSpToRequireRes.put(resId, issptorequiremark);
            }
        }
    }

    /**
     * Unknown resource ids give false.
     */
    public boolean isToRequireSpMark(String modelId) {
        Boolean isSpToRequire = isSpToRequireRes.get(modelId);
        return isSpToRequire != null && isSpToRequire ? true : false;
    }

    /**
     * When defTypeId is null, each type created here is marked default, because the null parameter
     * is replaced by that call's type id. Example: default A with rows of types A, B, A gives A
     * default, B not, and the third row adds its org to A.
     */
    private void setSupplyOrgTypeStruct(
            Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct,
            String defTypeId, DynamicObject sn, DynamicObject e) {
        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
        String typeId = e.getDynamicObject("supplyorgtype").getString("id");
        SupplyOrgTypeStruct sots = type2SupplyOrgTypeStruct.get(typeId);
        if(sots == null) {
            sots = new SupplyOrgTypeStruct();
            if(defTypeId == null) {
                defTypeId = typeId;
            }
            if(typeId.equals(defTypeId)) {
                sots.setIsDefault(Boolean.TRUE);
            } else {
                sots.setIsDefault(Boolean.FALSE);
            }

            // transdays is read directly, so every orgentry row must carry it; the node-detail
            // path checks for the property first.
            initSupplyOrgType(sots, sn, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId,e.getInt("transdays"));
            type2SupplyOrgTypeStruct.put(typeId, sots);
        } else {
            initSupplyOrgType(sots, sn, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId,e.getInt("transdays"));
        }
    }
    /**
     * 计算供给网络各个类型的供给
     */
    public Map<String, SupplyOrgTypeStruct> initSupplyNetWork(DynamicObject sn) {
        // Builds a fresh map on every call; only getDefSupplyOrgTypeStruct caches a result from
        // it.
        Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct = new HashMap<>(2);
        //默认供给类型
        String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");//供给单据体

        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("orgentry");

        for(DynamicObject e : entrys) {
            this.setSupplyOrgTypeStruct(type2SupplyOrgTypeStruct, defTypeId, sn, e);
        }

        return type2SupplyOrgTypeStruct;
    }
    private final Map<String, SupplyOrgTypeStruct> defSupplyOrgTypeStructCache
            = new HashMap<>(4);
    private int [] prioritys;
    private MFTPeriodAdjustSettings settings;
    /**
     * Caches by network id, including a non-default pick: when no type is default, the last type
     * visited is kept, and a network without rows caches null, so later calls skip the reload.
     */
    public SupplyOrgTypeStruct getDefSupplyOrgTypeStruct(Long netId) {
        if(defSupplyOrgTypeStructCache.containsKey(netId.toString())) {
            return defSupplyOrgTypeStructCache.get(netId.toString());
        }


        CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
        DynamicObject sn = cacheDatas.reloadDataById("mrp_definitionsupply", netId);
        Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct
                = this.initSupplyNetWork(sn);
        SupplyOrgTypeStruct sots = null;
        for(Map.Entry<String, SupplyOrgTypeStruct> entry
                : type2SupplyOrgTypeStruct.entrySet()) {
            sots = entry.getValue();
            if(sots.getIsDefault()) {
                defSupplyOrgTypeStructCache.put(netId.toString(), sots);
                return sots;
            }
        }
        defSupplyOrgTypeStructCache.put(netId.toString(), sots);

        return sots;
    }

    /**
     * 供给关系存在供给网络的时候，优先获取供给网络的关联关系
     * 供给网络中不包在关联关系时，获取组织的供给关系
     */
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supply_network, String orgId, String mid) {
        SupplyOrgTypeStruct defSupplyOrgTypeStruct = null;
        // A positive network id is tried first; a null result, or a missing or non-positive id,
        // falls back to the demand org's own relations for the material.
        if(supply_network != null && supply_network > 0) {
            defSupplyOrgTypeStruct = this.getDefSupplyOrgTypeStruct(supply_network);
        }
        if(defSupplyOrgTypeStruct == null) {
            defSupplyOrgTypeStruct = this.getSupplyOrgTypeRelations(orgId, mid);
        }

        return defSupplyOrgTypeStruct;
    }

    /**
     * Run type "F" always uses the row's entryinvstrategy, even with plan scope on. With plan
     * scope, the strategy id comes from an active (effectuate_type "A") record for the demand org
     * and scope; no record or an id of 0 aborts with the org name. Either way the strategy is
     * reloaded through CacheDatas.
     */
    private DynamicObject getInvSupplyStrategy(DynamicObject orgEntry, SupplyStruct struct) {
        CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
        RunLogModel runLogModel = (RunLogModel) env.getService(RunLogModel.class);
        String runType = runLogModel.getRunType();
        DynamicObject invStrategy = orgEntry.getDynamicObject("entryinvstrategy");
        DynamicObject rOrg = orgEntry.getDynamicObject("entrydemandorg");
        // 1.若有开启分域计划参数且运行类型不是"F"，则从planEntry的entryplanscope里获取分域数据
        if (isEnablePlanScope() && !"F".equals(runType)) {
            DynamicObject planScope = orgEntry.getDynamicObject("entryplanscope");
            // 若为空，抛计划分域属性为空
            if(planScope == null){
                throw new MRPBizException(Errors.getPlanScopeEmptyError(),rOrg.getString("name"));
            }
            // 根据组织、计划分域查询单一有效的供需策略
            QFilter qFilterOrg = new QFilter("createorg", "=", rOrg.getPkValue());
            QFilter qFilterType = new QFilter("planscope", "=",
                    planScope.getPkValue());
            QFilter qFilter = new QFilter("effectuate_type", "=", "A");
            Long id = 0L;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "msplan_planscope_whs", "inv_supply_strategy",
                    new QFilter[]{qFilter, qFilterOrg, qFilterType}, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    id = row.getLong(0);
                }
            }
            // 若为空抛计划分域数据为空
            if(id <= 0){
                throw new MRPBizException(Errors.getPlanScopeNoDataError(), rOrg.getString("name"));
            }
            invStrategy = cacheDatas.reloadDataById("mrp_stocksupply_policy",id);
            // The scope id is stored on the struct only on this path; the plain strategy path
            // leaves it unset.
            struct.setPlanScope(planScope.getLong("id"));
        // 2.否则从planEntry的entryinvstrategy里获取供需策略
        } else {
            // 需求组织供需策略非空校验
            if (invStrategy == null) {
                throw new MRPBizException(Errors.getInvSupplyStrategyEmptyError(),rOrg.getString("name"));
            }
            invStrategy = cacheDatas.reloadDataById("mrp_stocksupply_policy", invStrategy.getLong("id"));
        }
        return invStrategy;
    }

    /**
     * 获取全局唯一id
     */
    private String getGlobalId() {
        // Returns a new id on every call.
        return String.valueOf(DB.genGlobalLongId());
    }

    /**
     * 判断是否为万象模式
     */
    private boolean getIsNew() {
        // The node-detail layout needs both a "mul" property on the plan entity and a non-null
        // value in it.
        final Object containMul = getPlanDataByParam("mul");
        if (containMul != null){
            DynamicObject mul = plan.getDynamicObject("mul");
            if (mul != null){
                return true;
            }
        }
        return false;
    }

    /**
     * Supply orgs sharing a center warehouse and location share one list; entries with priority
     * zero or below, the center row among them, are left out. Example: priorities 0, 3, 5 under
     * warehouse W1 with no location put the 3 and 5 entries under "W1\001".
     */
    private void initCenterWarehouseAwareSupplyOrgs(
            List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs) {
        for(InvSupplyStruct iss : centerWarehouseAwareSupplyOrgs) {
            final String key
                    = String.format("%s\001%s", iss.getCenterWarehouseId(), iss.getCenterLocationId() == null ? "" : iss.getCenterLocationId());
            List<InvWareHouseStruct> centerWhs
                    = centerWarehouse.computeIfAbsent(key, k -> new ArrayList<>(iss.getInvWareHouses().size() - 1));
            for(InvWareHouseStruct iwhs : iss.getInvWareHouses()) {
                if(BigDecimal.ZERO.compareTo(iwhs.getPriority()) >= 0) continue;
                centerWhs.add(iwhs);
            }
        }
    }

    private void initSupplyOrgType(
            SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule, BigDecimal ratio, String typeId, String supplyOrgId, int transDays) {
        // One OrgSupplyStruct per supply org in a type; a supply org repeated within the same type
        // replaces its earlier entry, and materials are re-read from materialentry for that type.
        OrgSupplyStruct oss = new OrgSupplyStruct();
        BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);
        oss.setRatio(ratio);
        oss.setStrategy(bs);
        oss.setTransDays(transDays);//供给时差
        this.setMaterialIds(sn, oss, typeId);
        sots.getMap().put(supplyOrgId, oss);
    }
    private void initSupplyOrgType_new(
    		SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule, BigDecimal ratio, String typeId, String supplyOrgId, boolean isSetMaterial, int transDays) {
    	OrgSupplyStruct oss = new OrgSupplyStruct();
    	BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);
    	oss.setRatio(ratio);
    	oss.setStrategy(bs);
    	oss.setTransDays(transDays);//供给时差
    	// Default supply rows pass false, so their struct carries no material ids.
    	if(isSetMaterial) {
    		this.setMaterialIds_new(sn, oss, typeId);
    	}
    	sots.getMap().put(supplyOrgId, oss);
    }
    /**
     * Each row attaches a MaterialStruct to its org's InvSupplyStruct, creating one with zero
     * priority and ratio when the org had no storage row; warehouse and location may be null, and
     * a repeated material under one org replaces its earlier setting.
     */
    private void initMaterialSet(DynamicObjectCollection entrys, SupplyStruct struct) {
        for (DynamicObject e : entrys) {
            String supplyOrgId = e.getDynamicObject("materialorg").getString("id");
            this.orgs.add(supplyOrgId);
            String materialId = e.getDynamicObject("materiel").getString("id");
            DynamicObject warehouse = e.getDynamicObject("stock");
            String warehouseId = warehouse == null ? null : warehouse.getString("id");
            DynamicObject location = e.getDynamicObject("stockindexs");
            String locationId = location == null ? null : location.getString("id");
            InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);
            MaterialStruct m = new MaterialStruct();
            m.setWarehouseId(warehouseId);
            m.setLocationId(locationId);
            m.setPriority(e.getBigDecimal("prioritylevel"));
            m.setRatio(e.getBigDecimal("stockratio"));
            inv.getMaterials().put(materialId, m);
        }
    }

    /**
     * Get-or-create: new entries start with zero priority and ratio so later comparisons see
     * numbers rather than null.
     */
    private InvSupplyStruct setInvStruct(SupplyStruct struct, String supplyOrgId) {
        InvSupplyStruct inv = struct.getInvSupplys().get(supplyOrgId);
        if (inv == null) {
            inv = new InvSupplyStruct();
            inv.setPriority(BigDecimal.ZERO);
            inv.setRatio(BigDecimal.ZERO);
            struct.getInvSupplys().put(supplyOrgId, inv);
        }
        return inv;
    }

    /**
     * Scans all material rows of the network on each call and keeps those whose supply type
     * matches; the same rows are read again for every supply org.
     */
    private void setMaterialIds(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject e = entrys.get(i);
            String materialId = e.getDynamicObject("material").getString("id");
            String type = e.getDynamicObject("supplytype").getString("id");
            if (type.equals(typeId)) {
                oss.getMaterialIds().add(materialId);
            }
        }
    }

    private void setMaterialIds_new(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject e = entrys.get(i);
            String materialId = e.getDynamicObject("materialnumber").getString("id");
            String type = e.getDynamicObject("msupplyorggroup").getString("id");
            if (type.equals(typeId)) {
                oss.getMaterialIds().add(materialId);
            }
        }
    }

    /**
     * Called once per demand org row after its supply data is built, with the node record or org
     * entry row as the source.
     */
    protected void initReqiurePrioritySettings(DynamicObject orgRow, SupplyStruct priorityStruct) {
    	//子类实现
    }

    /**
     * Skipped entirely when the plan has a prioritymodel value. Otherwise each distinct priority
     * type referenced in pentryentity yields one PrioritySettingDatas, and a factor of that type
     * is kept only when a plan row exists for the same type and element type.
     */
    protected void initPlanPrioritySettings(DynamicObject planOrg, SupplyStruct struct) {
        Object priority_model = getPlanDataByParam("prioritymodel");
        if(priority_model != null) return;

        CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
        PrioritySettingDatas requirePriority;
        DynamicObjectCollection settings = planOrg.getDynamicObjectCollection("pentryentity");
        Map<String, DynamicObject> id2pt = new HashMap<>(4);
        Map<String, DynamicObject> type2Relation = new HashMap<>(4);
        for (DynamicObject relation : settings) {
            DynamicObject pt = relation.getDynamicObject("pentrytypename");
            if(pt == null) continue;
            String id = pt.getString("id");
            if (!id2pt.containsKey(id)) {
                pt = cacheDatas.reloadDataById(
                        "mrp_priority_type",
                        pt.getLong("id"));
                id2pt.put(id, pt);
            }
            // Keyed "typeId-elementType"; a later row with the same pair replaces the earlier one.
            type2Relation.put(String.format("%s-%s", id, relation.getString("pentryelementtype")), relation);
        }
        for (Map.Entry<String, DynamicObject> entry : id2pt.entrySet()) {
            requirePriority = new PrioritySettingDatas();
            struct.getRequirePrioritys().add(requirePriority);
            PriorityLevelFieldSrcDefine define;

            DynamicObject pt = entry.getValue();
            String id = pt.getString("id");

            DynamicPriorityLevelDataTable priotityTable = new DynamicPriorityLevelDataTable(env, id);
            requirePriority.setRefTbl(priotityTable);

            requirePriority.setRelations(new ArrayList<>());
            DynamicObjectCollection pentrys = pt.getDynamicObjectCollection("entryentity");
            // colCount numbers index columns within one priority type and advances only for DATE,
            // ENTITY and NUMBER factors. Example: factors DATE then ENTITY give fcombounit0,
            // fstartdate0, fenddate0, then fpriority1.
            int colCount = 0;
            for (DynamicObject factor : pentrys) {
                PriorityEntryFieldType ft = PriorityEntryFieldType.parseString(factor.getString("elementtype"));
                if(ft == null) continue;
                DynamicObject relation = type2Relation.get(String.format("%s-%s", id, ft.getValue()));
                if(relation == null) continue;
                define = new PriorityLevelFieldSrcDefine();
                define.setFieldType(ft);
                define.setFullName(relation.getString("pentrydemandlogo"));
                // An unparsable condition aborts init with FORMULA_PARSE_FAILED carrying the
                // expression text.
                if (!StringUtils.isEmpty(relation.getString("pentryfruncondition"))) {
                    try {
                        define.setCondition(new Expr(relation.getString("pentryfruncondition")));
                    } catch (ParseException e) {
                        throw new MRPBizException(e, new ErrorCode("FORMULA_PARSE_FAILED", relation.getString("pentryfruncondition")));
                    }
                }

                switch (ft) {
                    case DATE:
                        String cycle = "fcombounit" + colCount;
                        String start = "fstartdate" + colCount;
                        String end = "fenddate" + colCount;
                        priotityTable.addIndexCol(cycle);
                        priotityTable.addIndexCol(start);
                        priotityTable.addIndexCol(end);
                        define.setPlanOutlook(getPlanOutLook());
                        define.setPriorityStep(factor.getInt("autoprioritystep"));
                        define.setDateStep(factor.getInt("autodatestep"));
                        define.setRelatedFieldNames(cycle, start, end);
                        colCount++;
                        break;
                    case ENTITY:
                        String priority = "fpriority" + colCount;
                        priotityTable.addIndexCol(priority);
                        define.setRelatedFieldNames(priority);
                        define.setEntityName(factor.getDynamicObject("elementobject").getString("id"));
                        colCount++;
                        break;
                    case NUMBER:
                        String material = "fmaterial" + colCount;
                        String start1 = "fstartnumber" + colCount;
                        String end1 = "fendnumber" + colCount;
                        priotityTable.addIndexCol(material);
                        priotityTable.addIndexCol(start1);
                        priotityTable.addIndexCol(end1);
                        define.setRelatedFieldNames(material, start1, end1);
                        colCount++;
                        break;
                    // Other factor types get no index columns but are still added as relations.
                    default:
                        break;
                }
                requirePriority.getRelations().add(define);
            }
            //缓存配置数据
            requirePriority.refresh();
        }
    }


    /**
     * Returns the plan's own collection rather than a copy of it, which is why the sort in init
     * reorders it in place.
     */
    public DynamicObjectCollection getResPrioritys() {
        if(resPrioritys == null) {
        	this.resPrioritys = plan.getDynamicObjectCollection("scentryentity");// 优先级
        }
        return resPrioritys;
    }

    /**
     * Distinct supplypriority values of enabled supply rows, sorted descending and cached on first
     * call. Example: enabled priorities 3, 1, 3, 5 give {5, 3, 1}; every scentryentity row must
     * have a resource.
     */
    public int[] getSupplyPrioritys() {
        if(prioritys != null) return prioritys;

        HashSet<String> enabledSupplys = getEnabledSupplys();

        DynamicObjectCollection resPrioritys = getResPrioritys();
        Set<Integer> unique = new HashSet<>();
        for (int i = 0; i < resPrioritys.size(); i++) {
            DynamicObject p = resPrioritys.get(i);
            if (enabledSupplys.contains(p.getDynamicObject("resourceregisters").getString("id"))) {
                unique.add(p.getInt("supplypriority"));
            }
        }
        List<Integer> all = new ArrayList<>(unique);
        all.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2) * -1;
            }
        });
        prioritys = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            prioritys[i] = all.get(i);
        }
        return prioritys;
    }

    /**
     * An empty id returns 0, an id without a matching row returns null, so callers unboxing to int
     * must handle that; the first row in the sorted order matching case-insensitively wins.
     */
    public Integer getSupplyPrioritys(String resDataId) {
        // 欠料或者其他未设定资源优先级处理
        if (StringUtils.isEmpty(resDataId)) {
            return 0;
        }
        DynamicObjectCollection resPrioritys = getResPrioritys();
        for (int i = 0; i < resPrioritys.size(); i++) {
            DynamicObject p = resPrioritys.get(i);
            if (resDataId.equalsIgnoreCase(p.getDynamicObject("resourceregisters").getString("id"))) {
                return p.getInt("supplypriority");
            }
        }
        return null;
    }

    /**
     * True when any storage org of the demand org has a center warehouse; an unknown org gives
     * false.
     */
    public boolean isOnWayTransfer(String orgId) {
        SupplyStruct ss = this.getPriorityRelations().get(orgId);
        if(ss == null || ss.getInvSupplys() == null) return false;
        for(Map.Entry<String, InvSupplyStruct> item: ss.getInvSupplys().entrySet()) {
            if(item.getValue().isContainsCenterWarehouse()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cached on first call, so changes to entryentity afterwards are not picked up.
     */
    public HashSet<String> getEnabledRequires() {
        if (enabledRequires == null) {
            enabledRequires = new HashSet<>();
            // 定义周期参与运算的需求
            recordDataQueryIds(enabledRequires,
                    plan.getDynamicObjectCollection("entryentity"),
                    "entryismrpoperat", "resourceregister");
        }
        return enabledRequires;
    }

    public HashSet<String> getEnabledSupplys() {
        if (enabledSupplys == null) {
            enabledSupplys = new HashSet<>();
            // 定义周期参与运算的供给
            recordDataQueryIds(enabledSupplys,
                    plan.getDynamicObjectCollection("scentryentity"),
                    "entryisscmrpoperat", "resourceregisters");

        }
        return enabledSupplys;
    }

    /**
     * Only rows whose flag is true are recorded, and such rows must have a resource.
     */
    private void recordDataQueryIds(HashSet<String> record, DynamicObjectCollection settings, String enableTagField, String resRelateField) {
        for (DynamicObject e : settings) {
            if(e.getBoolean(enableTagField)) {
                String id = e.getDynamicObject(resRelateField).getString("id");
                record.add(id);
            }
        }
    }

    @Override
    public long getRequireResId() {
        // demandmodel must be set on the plan.
        return plan.getDynamicObject("demandmodel").getLong("id");
    }
    @Override
    public long getSupplyResId() {
        return plan.getDynamicObject("supplymodel").getLong("id");
    }
    @Override
    public long getBomResId() {
        // The BOM resource comes from the demand model's relativeresource_id, not from its own
        // plan field.
        return plan.getDynamicObject("demandmodel").getLong("relativeresource_id");
    }
    @Override
    public long getR2STransId() {
        return plan.getDynamicObject("relativetransfer").getLong("id");
    }

    @SdkDeprecated
	public Long getPlanId() {
		return plan.getLong("id");
	}
	
	public String getPlanNumber() {
		return plan.getString("number");
	}
	public String getPlanType() {
		return plan.getDataEntityType().getName();
	}

    public DynamicObject getPlan() {
        return this.plan;
    }
    public void setPlan(DynamicObject planObject) {
        this.plan = planObject;
    }
    /**
     * Joins the run kinds in the fixed order MRP, MPS, reorder point, max-min, separated by "/"; a
     * null plan gives an empty string. Example: ismrp and hiloinv set give "MRP/" followed by the
     * localized max-min label.
     */
    public static String getPlanType(DynamicObject plangram) {
        if (plangram == null){
            return "";
        }
        List<String> list = new ArrayList<String>(4);
        if (plangram.getBoolean("ismrp")) {
            list.add("MRP");
        }
        if (plangram.getBoolean("ismps")) {
            list.add("MPS");
        }
        if (plangram.getBoolean("isreorderpoint")) {
            list.add(ResManager.loadKDString("再订货点", "PlanModel_2", "mmc-mrp-mservice", new Object[0]));
        }
        if (plangram.getBoolean("hiloinv")) {
            list.add(ResManager.loadKDString("最大最小库存", "PlanModel_3", "mmc-mrp-mservice", new Object[0]));
        }
		String s = list.toString();
		return s.replace("[", "").replace("]", "").replace(", ", "/");
    }
    public Map<String, String> getWipSupply2Require() {
        // Loaded only while the map is empty, so an empty entry collection leads to a reload on
        // every call; once filled, the map is not refreshed.
        if (plan.containsProperty("wipbillfields")) {
            DynamicObject billField = plan.getDynamicObject("wipbillfields");
            if (billField != null && wipSupply2Require.isEmpty()) {
                CacheDatas cacheDatas = (CacheDatas) env.getService(CacheDatas.class);
                billField = cacheDatas.reloadDataById(
                        billField.getDataEntityType().getName(),
                        billField.getPkValue());
                DynamicObjectCollection col = billField.getDynamicObjectCollection("entryentity");
                col.forEach(entry -> {
                    wipSupply2Require.put(entry.getString("destfieldflag").toUpperCase(), entry.getString("sourcefieldflag").toUpperCase());
                });
            }
        }
        return wipSupply2Require;
    }

    private Map<String, Map<String, String>> planParams;

    /**
     * Keyed by mattr with five string settings per key; returns null when the plan has no
     * planparam value, and the lookup repeats on each call until a value is found.
     */
    public Map<String, Map<String, String>> getPlanBizParam() {
        if (planParams == null) {
            DynamicObject params = (DynamicObject) getPlanDataByParam("planparam");
            if (params != null) {
                planParams = new HashMap<>(5);
                DynamicObjectCollection dateEntry = params.getDynamicObjectCollection("dateentry");
                for (DynamicObject entry : dateEntry) {
                    Map<String, String> settings = new HashMap<>(5);
                    planParams.put(entry.getString("mattr"), settings);
                    settings.put("cdatefrom", entry.getString("cdatefrom"));//制造日期来源
                    settings.put("advperiod", entry.getString("advperiod"));//允许提前天数
                    settings.put("ckperiod", entry.getString("ckperiod"));//拣货策略（相关基础资料）
                    settings.put("preperiod", entry.getString("preperiod"));//拣货超前天数
                    settings.put("endperiod", entry.getString("endperiod"));//日期超期天数
                }
            }
        }
        return planParams;
    }
    public MFTPeriodAdjustSettings getAdjustSettings() {
        // Built once: adjustment is enabled unless ignoreadvdays is true, advtype "B" applies by
        // plan and anything else by material, and advdays defaults to 0.
        if (settings == null) {
            settings = new MFTPeriodAdjustSettings();
            settings.setMFTPeriodAdjustEnabled(!(Boolean)getPlanDataByParam("ignoreadvdays", Boolean.FALSE));
            settings.setApplySettings("B".equals(getPlanDataByParam("advtype", "A")) ? MFTPeriodApplyEnum.ByPlan : MFTPeriodApplyEnum.ByMaterial);
            settings.setFixedPeriods((Integer)getPlanDataByParam("advdays", 0));
        }
        return settings;
    }
}
