/*
 * The environment of one calculation run in this JVM. The constructor gives the run a new context
 * id, creates its service registry (class -> service) and registers the RunLogModel, which stamps
 * the run log. initRuntimeEnv then registers, in this order, CacheDatas and PlanModel (each
 * initialised), the work calendars, and the data models: MtPlanInfoModel, RequireDataModel and
 * BomDataModel when the plan has a demand model, SupplyDataModel when it has a supply model, and
 * the ResDataModelCollection. The run configuration is loaded once, on first use. One log recorder
 * serves the whole run.
 *
 * Most plan questions are answered by the registered PlanModel, RunLogModel, MtPlanInfoModel and
 * data models. The environment itself holds the run-wide maps (surplus mappings, local and custom
 * parameters, allocation and reservation caches) and the balance table. Events are run in this
 * JVM: runTask stamps the event and hands it to its response resolver; there is no event manager
 * and nothing is left pending, so wait4Response returns at once.
 */
package kd.mmc.mrp.integrate;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.date.MFTPeriodAdjustSettings;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * Plan and master-data questions are answered by looking up a model in the service registry and
 * delegating to it, so those getters need the matching model to be registered first; only
 * RunLogModel exists after construction, and the rest appear in initRuntimeEnv. The usual order of
 * calls is constructor, initRuntimeEnv, the steps and events, clearRuntimeEnv, then tearDown.
 * Several threads can share one environment, each bound through createCallableConfigurator, so the
 * maps are concurrent, shutdown and the current material are volatile, and the lazily built
 * configuration, log recorder, calendar manager and balance table are created under this object's
 * lock.
 */
public class KDCloudMRPEnv extends AbstractMRPEnv {

    /**
     * Turns material plan info into column values and writes them into a table
     * (ResDataModel.loadMaterialPlanInfo).
     */
    public interface IMaterialPlanInfoApply {
        HashMap<String, Object> toMap(Map<String, Object> info);

        void apply(HashMap<Integer, Map<String, Object>> colVals);
    }

    /**
     * Created before anything else, since RunLogModel reads it in its constructor.
     */
    private final String mrpContextId = UUID.randomUUID().toString();

    /**
     * Models add themselves here from their constructors, which is why initRuntimeEnv can discard
     * every object it builds. ConcurrentHashMap rejects null keys and values, so addService turns
     * a null value into a removal.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private final DynamicObject runLog;

    /**
     * Volatile so that a shutdown set on one thread, by setShutdown or onMasterLost, is seen by
     * testEnvStatus running on another.
     */
    private volatile boolean shutdown = false;

    /**
     * Null until the first getCfgValue or initRuntimeEnv; created and loaded under the lock in
     * getSysConfig.
     */
    private KDCloudSysConfigProvider sysConfig;

    /**
     * Built once by createLogRecorder and then shared by every step of the run.
     */
    private KDCloudLogRecorder logRecorder;

    /**
     * Replaced on each initWorkCalendars call; dateManager creates an empty one if no calendars
     * have been built yet.
     */
    private MRPWorkCalendarManager calendarManager;

    /**
     * Created lazily by calcBalanceDetails; clearRuntimeEnv sets it back to null, so the next call
     * starts an empty table.
     */
    private DataBalanceTable balanceTable;

    /**
     * Run-wide maps are handed out live by their getters, so callers change them in place;
     * clearRuntimeEnv empties them but keeps the same map objects.
     */
    private final Map<Long, List<DataBalanceTable.RSMapping>> rsMappings = new ConcurrentHashMap<>();

    private final Map<String, Object> localParams = new ConcurrentHashMap<>();

    private final Map<String, String> customParams = new ConcurrentHashMap<>();

    private final Map<String, Map<String, ByQtyStruct>> product2MAllocateQty = new ConcurrentHashMap<>();

    private final Map<String, List<Map<String, Object>>> reserveCacheData = new ConcurrentHashMap<>();

    /**
     * Volatile, and held once for the whole environment rather than per thread, so the last caller
     * of setCurrentResolveMaterial wins.
     */
    private volatile String currentResolveMaterial;

    private IMRPCalcNetDemandPlugin calcNetDemandPlugin;

    private QFilter plsFilter;

    public KDCloudMRPEnv(DynamicObject runLog) {
        this.runLog = runLog;
        // RunLogModel registers itself here, so the run-log getters already work after
        // construction, while the plan getters still find no PlanModel.
        new RunLogModel(this, runLog);
    }

    /* ---------------- services, context, configuration ---------------- */

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<?> key) {
        // A key with no entry gives null; the cast is unchecked, so a wrong T fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) services.get(key);
    }

    @Override
    public void addService(Class<?> key, Object value) {
        if (value == null) {
            services.remove(key);
        } else {
            services.put(key, value);
        }
    }

    @Override
    public void replaceService(Object value) {
        // The key is the runtime class of value, so this only replaces an entry stored under
        // exactly that class. A subclass instance gets its own key, and a lookup by the base class
        // still returns the old object. A null value throws when getClass is called on it.
        services.put(value.getClass(), value);
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public <T> T getCfgValue(EnvCfgItem item) {
        // The configuration is loaded on the first call, so the first reader pays for the load.
        return getSysConfig().getCfgValue(item);
    }

    /**
     * Synchronized with a null check so two threads cannot both load it; the field is set only
     * after load returns, so a load that throws leaves it null and the next call tries again.
     */
    private synchronized KDCloudSysConfigProvider getSysConfig() {
        if (sysConfig == null) {
            KDCloudSysConfigProvider provider = new KDCloudSysConfigProvider();
            provider.load();
            sysConfig = provider;
        }
        return sysConfig;
    }

    @Override
    public synchronized IMRPExecuteLogRecorder createLogRecorder() {
        if (logRecorder == null) {
            // One recorder per environment, writing through this environment's ORM against the run
            // log given to the constructor.
            logRecorder = new KDCloudLogRecorder(getORM(), runLog);
        }
        return logRecorder;
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    private RunLogModel runLogModel() {
        return getService(RunLogModel.class);
    }

    private PlanModel planModel() {
        return getService(PlanModel.class);
    }

    /* ---------------- set-up and tear-down ---------------- */

    /**
     * Registers the run's services (see the class comment) and returns how many are registered.
     */
    @Override
    public int initRuntimeEnv() {
        // The constructor has already registered RunLogModel, so a new one is built only if that
        // entry was removed since; repeated calls never replace a live one.
        if (runLogModel() == null) {
            new RunLogModel(this, runLog);
        }
        // Loads the configuration now rather than leaving it to the first getCfgValue call.
        getSysConfig();
        new CacheDatas(this).init();
        PlanModel planModel = new PlanModel(this);
        planModel.init();
        // PlanModel must already be registered, because initWorkCalendars reads it from the
        // registry; if this call came earlier, it would find no plan and build no calendars.
        initWorkCalendars();

        new MtPlanInfoModel(this);
        // The plan object must be non-null here, since its fields are read without a check.
        DynamicObject plan = planModel.getPlan();
        if (plan.getDynamicObject("demandmodel") != null) {
            new RequireDataModel(planModel.getRequireResId(), this);
            new BomDataModel(planModel.getBomResId(), this);
        }
        if (plan.getDynamicObject("supplymodel") != null) {
            DynamicObject transfer = plan.getDynamicObject("relativetransfer");
            // With no relativetransfer on the plan the supply model gets a null transfer id;
            // otherwise the id comes from PlanModel.
            Long r2sTransId = transfer == null ? null : planModel.getR2STransId();
            new SupplyDataModel(planModel.getSupplyResId(), r2sTransId, this);
        }
        new ResDataModelCollection(this);
        // This counts registry entries, not the models built by this call. RunLogModel from the
        // constructor is included; the calendars are not, since they live in calendarManager.
        return services.size();
    }

    /**
     * Builds the calendars of the plan's orgs and returns their number.
     */
    @Override
    public int initWorkCalendars() {
        // A fresh manager on every call. Each org's calendar is requested once to build it, and
        // the count is one per org iterated.
        MRPWorkCalendarManager manager = new MRPWorkCalendarManager(this);
        int count = 0;
        PlanModel planModel = planModel();
        // Without a registered PlanModel the result is 0, and an empty manager is still installed.
        if (planModel != null) {
            for (String org : planModel.getOrgs()) {
                manager.get(org, null);
                count++;
            }
        }
        calendarManager = manager;
        return count;
    }

    @Override
    public synchronized MRPWorkCalendarManager dateManager() {
        // Covers callers that reach calendars before initWorkCalendars has run; such a manager
        // starts with no calendars built.
        if (calendarManager == null) {
            calendarManager = new MRPWorkCalendarManager(this);
        }
        return calendarManager;
    }

    /**
     * Stops the run with a manual-stop exception when it was shut down here or stopped by hand
     * from elsewhere (MRPCalcStateManager).
     */
    @Override
    public void testEnvStatus() {
        // The external stop state is only queried while the run is not yet shut down; once the
        // flag is set, every later call throws without querying it.
        if (!shutdown && new MRPCalcStateManager(mrpContextId, null).isManuTerminated()) {
            setShutdown();
        }
        if (shutdown) {
            // The message carries the run-log number, so RunLogModel must be registered when a
            // stop is reported.
            throw new MRPManuStopException(getRunLogNumber());
        }
    }

    /**
     * Empties the run's tables and run-wide maps; the services and the configuration stay.
     */
    @Override
    public void clearRuntimeEnv() {
        // Each table is reached through its model and is null when the plan had no such model,
        // hence the checks.
        RequirementDataTable requireTable = requireDatas();
        if (requireTable != null) {
            requireTable.clear();
        }
        SupplymentDataTable supplyTable = supplyDatas();
        if (supplyTable != null) {
            supplyTable.clear();
        }
        BOMStructDataTable bomTable = bomDatas();
        if (bomTable != null) {
            bomTable.clear();
        }
        // Takes the same lock as calcBalanceDetails, so a concurrent caller gets either the old
        // table or a fresh one, never a half-reset state.
        synchronized (this) {
            balanceTable = null;
        }
        rsMappings.clear();
        localParams.clear();
        customParams.clear();
        product2MAllocateQty.clear();
        reserveCacheData.clear();
        currentResolveMaterial = null;
    }

    /**
     * End of the run: clears it, drops its run cache and unbinds it from this thread.
     */
    @Override
    public void tearDown() {
        // The run is cleared before its cache is released and before this thread is unbound.
        clearRuntimeEnv();
        MRPCacheManager.getInst().release(mrpContextId);
        // Only unbinds when this environment is the one bound to the current thread; tearing down
        // from another thread leaves that thread's binding alone.
        if (MRPCalcManager.get() == this) {
            MRPCalcManager.tearDown();
        }
    }

    @Override
    public void onMasterLost() {
        // Only sets the flag; the run stops at the next testEnvStatus call, which throws
        // MRPManuStopException.
        setShutdown();
    }

    /**
     * Binds the environment to a worker thread (init) and unbinds it again (restore).
     */
    @Override
    public IMRPCallableConfigurator createCallableConfigurator() {
        // A worker calls init before its task and restore after it. Unlike tearDown, restore
        // unbinds the thread unconditionally.
        return new IMRPCallableConfigurator() {
            @Override
            public void init() {
                MRPCalcManager.setup(KDCloudMRPEnv.this);
            }

            @Override
            public void restore() {
                MRPCalcManager.tearDown();
            }
        };
    }

    /* ---------------- events ---------------- */

    @Override
    public void runTask(MRPEvent event) {
        // An id the sender already set is kept, and only a missing one is filled in;
        // AbstractDispatchMRPSaveEvent sets it itself through saveEventSetPublicParams.
        if (event.getMrpContextId() == null) {
            event.setMrpContextId(mrpContextId);
        }
        event.setReplyNodeId(MRPRuntimeConsts.NODE_ID);
        event.setPublishTime(System.currentTimeMillis());
        // The resolver runs synchronously on the calling thread, so a dispatch loop finishes
        // handling each event before it creates the next.
        event.onResponse();
    }

    /**
     * Nothing can be pending, because runTask returns only after the resolver has finished.
     */
    @Override
    public void wait4Response() {
    }

    /**
     * No event manager: the run does not go through a message queue.
     */
    @Override
    public IMRPEventManager getMQManager() {
        // Because this is null, AbstractDispatchMRPSaveEvent leaves the event-manager id of its
        // save events unset.
        return null;
    }

    /**
     * The results are saved by the save step, which brings its own saver; the environment has
     * none.
     */
    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        return null;
    }

    @Override
    public IMRPDataFetcher createDataFetcher() {
        return new KDCloudDataFetcher(this);
    }

    /* ---------------- run log ---------------- */

    @Override
    public String getRunLogNumber() {
        // Like the other run-log getters, this needs RunLogModel in the registry; a removed entry
        // gives a NullPointerException here.
        return runLogModel().getRunLogNumber();
    }

    @Override
    public String getPlanId() {
        // String.valueOf on a null Long gives the text "null", not null; getPlsSchemeId handles
        // the same value as 0.
        return String.valueOf(runLogModel().getPlanId());
    }

    @Override
    public String getPlanOrgId() {
        PlanModel planModel = planModel();
        // Before initRuntimeEnv registers the plan, this falls back to the org stored on the run
        // log.
        return planModel != null ? planModel.getPlanOrgId() : runLogModel().getRunLogPlanOrgId();
    }

    @Override
    public int saveCalcDetails() {
        return runLogModel().saveCalcDetails();
    }

    @Override
    public String getRunMode() {
        return runLogModel().getRunMode();
    }

    @Override
    public String getRunModeName() {
        return runLogModel().getRunModeName();
    }

    @Override
    public String getRunLogPlanOrgId() {
        return runLogModel().getRunLogPlanOrgId();
    }

    @Override
    public String getRunLogPlanOrgName() {
        return runLogModel().getRunLogPlanOrgName();
    }

    @Override
    public Date getPlanDate() {
        return runLogModel().getPlanDate();
    }

    @Override
    public Long getPlanTs() {
        return runLogModel().getPlanTs();
    }

    @Override
    public Long getDetailId() {
        return runLogModel().getDetailId();
    }

    @Override
    public boolean isAllowPast() {
        return runLogModel().isAllowPast();
    }

    @Override
    public boolean isCalcNetDemand() {
        return runLogModel().isCalcNetDemand();
    }

    @Override
    public boolean isRelaceFirst() {
        return runLogModel().isRelaceFirst();
    }

    /* ---------------- plan ---------------- */

    @Override
    public Long getCompOrgId() {
        return planModel().getCompOrgId();
    }

    @Override
    public HashMap<String, BillSplitStrategy> strategys() {
        return planModel().getStrategys();
    }

    @Override
    public boolean isCascadeAdjustEnabled(String uk) {
        PlanModel planModel = planModel();
        planModel.getStrategys();
        return planModel.isCascadeAdjust(uk);
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        return planModel().getPriorityLevelApplyType();
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        return planModel().getPriorityLevelCalcMode();
    }

    @Override
    public Object getTolerOfForward() {
        return planModel().getTolerOfForward();
    }

    @Override
    public Object getTolerOfDelay() {
        return planModel().getTolerOfDelay();
    }

    @Override
    public int getPlanOutLook() {
        return planModel().getPlanOutLook();
    }

    @Override
    public Object advanceAdjustPeriod() {
        return planModel().advanceAdjustPeriod();
    }

    @Override
    public Object delayAdjustPeriod() {
        return planModel().delayAdjustPeriod();
    }

    @Override
    public int requireDelayPeriod() {
        return planModel().requireDelayPeriod();
    }

    @Override
    public int supplyDelayPeriod() {
        return planModel().supplyDelayPeriod();
    }

    @Override
    public boolean isScrapRation() {
        return planModel().isScrapRation();
    }

    @Override
    public boolean isYield() {
        return planModel().isYield();
    }

    @Override
    public boolean isReplace() {
        return planModel().isReplace();
    }

    @Override
    public boolean isMRP() {
        return planModel().isMRP();
    }

    @Override
    public boolean isMPS() {
        return planModel().isMPS();
    }

    @Override
    public boolean isReorderPoint() {
        return planModel().isReorderPoint();
    }

    @Override
    public boolean isStandardPart() {
        return planModel().isStandardPart();
    }

    @Override
    public boolean isSpecialPart() {
        return planModel().isSpecialPart();
    }

    @Override
    public boolean isChoosablePart() {
        return planModel().isChoosablePart();
    }

    @Override
    public boolean isUnrecongnisePart() {
        return planModel().isUnrecongnisePart();
    }

    @Override
    public String getAdjustEffectSet() {
        return planModel().getAdjustEffectSet();
    }

    @Override
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return planModel().getPriorityRelations();
    }

    /**
     * Demand-org ids of the plan; empty before the plan is loaded.
     */
    @Override
    public HashSet<String> getRequirorgs() {
        PlanModel planModel = planModel();
        // A new empty set on each call, so a caller that adds to it cannot change the plan.
        return planModel == null ? new HashSet<>(0) : planModel.getRequirorgs();
    }

    @Override
    public boolean isOnWayTransfer(String orgId) {
        return planModel().isOnWayTransfer(orgId);
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return planModel().getOORDataResolveStrategy();
    }

    @Override
    public int[] getSupplyPrioritys() {
        return planModel().getSupplyPrioritys();
    }

    @Override
    public Integer getSupplyPrioritys(String resDataId) {
        return planModel().getSupplyPrioritys(resDataId);
    }

    @Override
    public Object getPlanDataByParam(String param) {
        return planModel().getPlanDataByParam(param);
    }

    @Override
    public List<Long> getAllPlanTags() {
        return planModel().getAllPlanTags();
    }

    @Override
    public Map<String, Map<String, String>> getPlanBizParam() {
        return planModel().getPlanBizParam();
    }

    @Override
    public MFTPeriodAdjustSettings getAdjustSettings() {
        return planModel().getAdjustSettings();
    }

    /* ---------------- master data ---------------- */

    @Override
    public String[] getMaterialDataById(String id) {
        MtPlanInfoModel model = getService(MtPlanInfoModel.class);
        // MtPlanInfoModel is registered by initRuntimeEnv; before that the lookup gives null and
        // this call throws.
        return model.getMaterialDataById(id);
    }

    @Override
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
        // No extended dimensions: delegates with an empty map.
        return getMaterialPlanInfo(materialId, orgId, new HashMap<>(0));
    }

    @Override
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId,
            Map<String, Object> extendDimVals) {
        MtPlanInfoModel model = getService(MtPlanInfoModel.class);
        Map<String, Object> info = model.getMaterialPlanInfo(materialId, orgId, extendDimVals);
        // Copied into a new HashMap, so adding or removing keys does not touch the model's map;
        // the values themselves are shared, and a null result passes through as null.
        return info == null ? null : new HashMap<>(info);
    }

    @Override
    public String[] getOrgById(String orgId) {
        CacheDatas cacheDatas = getService(CacheDatas.class);
        return cacheDatas.getOrgById(orgId);
    }

    @Override
    public HashMap<Integer, String> getUnit(Object unitId) {
        CacheDatas cacheDatas = getService(CacheDatas.class);
        return cacheDatas.getUnit(unitId);
    }

    @Override
    public String[] getPlanTagInfo(String id) {
        CacheDatas cacheDatas = getService(CacheDatas.class);
        return cacheDatas.getPlanTagInfo(id);
    }

    /* ---------------- data models and tables ---------------- */

    @Override
    public RequirementDataTable requireDatas() {
        RequireDataModel model = getService(RequireDataModel.class);
        // Null before initRuntimeEnv or when the plan has no demand model; the same rule holds for
        // the supply and BOM tables below.
        return model == null ? null : model.getTable();
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        SupplyDataModel model = getService(SupplyDataModel.class);
        return model == null ? null : model.getTable();
    }

    @Override
    public BOMStructDataTable bomDatas() {
        BomDataModel model = getService(BomDataModel.class);
        return model == null ? null : model.getTable();
    }

    /**
     * The run's balance table, created on first use; clearRuntimeEnv drops it.
     */
    @Override
    public synchronized DataBalanceTable calcBalanceDetails() {
        // Created on first use under the lock shared with clearRuntimeEnv.
        if (balanceTable == null) {
            balanceTable = new DataBalanceTable();
        }
        return balanceTable;
    }

    @Override
    public List<FieldMapping> r2s() {
        SupplyDataModel model = getService(SupplyDataModel.class);
        return model == null ? null : model.getR2s();
    }

    @Override
    public List<FieldMapping> r2s(boolean isDepentReq) {
        // The flag is ignored; both overloads return the same list.
        return r2s();
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows,
            String requiretypeId) {
        ResDataModelCollection collection = getService(ResDataModelCollection.class);
        return collection.sortByPriority(table, orgId, rows, requiretypeId);
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows,
            String requiretypeId, boolean checkCenterWarehouse) {
        // checkCenterWarehouse is ignored; the four-argument sort decides the order.
        return sortByPriority(table, orgId, rows, requiretypeId);
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        SupplyDataModel model = getService(SupplyDataModel.class);
        // Without a supply model there is nothing to load, so this does nothing; the same holds
        // for the row variant below.
        if (model != null) {
            model.loadSupplyMaterialExtProps();
        }
    }

    @Override
    public void loadSupplyMaterialExtProps(RowData rowData) {
        SupplyDataModel model = getService(SupplyDataModel.class);
        if (model != null) {
            model.loadSupplyMaterialExtProps(rowData);
        }
    }

    /* ---------------- run-wide state ---------------- */

    @Override
    public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return rsMappings;
    }

    /**
     * A null value removes the key.
     */
    @Override
    public void putLocalParam(String key, Object obj) {
        // Same rule as addService: the concurrent map takes no null values, so null removes the
        // key.
        if (obj == null) {
            localParams.remove(key);
        } else {
            localParams.put(key, obj);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLocalParams(String key) {
        // An unknown key gives null; the cast to T is unchecked and fails at the caller if T is
        // wrong.
        return (T) localParams.get(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T removeLocalParam(String key) {
        // Returns the removed value, or null if the key had none.
        return (T) localParams.remove(key);
    }

    @Override
    public void putCustomParams(String key, String value) {
        // A null value removes the key, as in putLocalParam.
        if (value == null) {
            customParams.remove(key);
        } else {
            customParams.put(key, value);
        }
    }

    @Override
    public String getCustomParams(String key) {
        return customParams.get(key);
    }

    @Override
    public Map<String, Map<String, ByQtyStruct>> getProduct2MAllocateQty() {
        return product2MAllocateQty;
    }

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCacheData;
    }

    @Override
    public void setCurrentResolveMaterial(String materialId) {
        currentResolveMaterial = materialId;
    }

    @Override
    public String getCurrentResolveMaterial() {
        return currentResolveMaterial;
    }

    @Override
    public void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin plugin) {
        calcNetDemandPlugin = plugin;
    }

    @Override
    public IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin() {
        return calcNetDemandPlugin;
    }

    /* ---------------- PLS members ---------------- */

    /**
     * An MRP run loads no PLS order models.
     */
    @Override
    public int getOrderModelData() {
        return 0;
    }

    /**
     * An MRP run sets up no PLS scheme models.
     */
    @Override
    public int initSchemeModel() {
        return 0;
    }

    /**
     * An MRP run has no PLS cycle.
     */
    @Override
    public int getCycle() {
        return 0;
    }

    @Override
    public void setFilter(QFilter filter) {
        this.plsFilter = filter;
    }

    /**
     * Not part of the overridden API; returns whatever setFilter stored last, and null until then.
     */
    public QFilter getFilter() {
        return plsFilter;
    }

    /**
     * The scheme of a PLS run is the run's plan program.
     */
    @Override
    public long getPlsSchemeId() {
        Long planId = runLogModel().getPlanId();
        // A run log without a plan id gives 0; a plan id of 42 gives 42L.
        return planId == null ? 0L : planId;
    }
}
