/*
 * Wraps one MRP calculation log record for the current run. The constructor stamps the record with
 * the run's context id and node id, then registers the model as a service in the CalEnv so other
 * code can fetch it. Getters read fields of the wrapped record, while the plan date, plan offset,
 * history run log and detail id are computed on first use and then kept in fields. saveCalcDetails
 * uses the PlanModel service from the same env to insert a detail record, and optionally a
 * replace-optimum record, before dispatching a save-process-data event.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.DispatchMRPSaveProcessDataEvent;
import kd.mmc.mrp.integrate.KDCloudMRPSDKEnv;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

/**
 * 表mrp_caculate_log的模型，相关操作可以到此
 */
public class RunLogModel {

	private DynamicObject runLog;
	private CalEnv env;
	private IMRPSDKEnv mrpSdkEnv;
	private Date planDate;
	private Long startTs;
	/**
	 * Null means the history run log has not been resolved yet; 0 means no usable history log was
	 * found.
	 */
	private Long hisRunLogId;
	private String hisRunLogNumber;
	private Long detailId;

	public RunLogModel(CalEnv env, final DynamicObject runLog) {
		super();
		this.runLog = runLog;
		this.runLog.set("mrpid", env.getMRPContextId());
        this.runLog.set("machineid", MRPRuntimeConsts.NODE_ID);
		this.env = env;
		this.mrpSdkEnv = new KDCloudMRPSDKEnv(env);
		env.addService(RunLogModel.class, this);
	}

	/**
	 * Resolves at most once: the id is read from the MRP cache under the history run log key for
	 * this context. A null, empty or zero value gives 0. A cached id whose record no longer exists
	 * also gives 0, and in both cases hisRunLogNumber stays null.
	 */
	private void initHisRunLog() {
		if (hisRunLogId != null) {
			return;
		}
		String cacheValue = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getHisCalcRunLogNumberKey(
				env.getMRPContextId()));
		if (cacheValue == null || DynamicObjDataUtil.isNullStringOr0Long(cacheValue)) {
			hisRunLogId = 0L;
		} else {
			hisRunLogId = Long.parseLong(cacheValue);
			DynamicObject obj = null;
			// The existence check lets a stale cached id fall back to 0 instead of loading a
			// record that is gone.
			if (QueryServiceHelper.exists("mrp_caculate_log", hisRunLogId)) {
				obj = BusinessDataServiceHelper.loadSingle(hisRunLogId, "mrp_caculate_log");
			}
			if (obj == null) {
				hisRunLogId = 0L;
			} else {
				hisRunLogNumber = obj.getString("number");
			}
		}
	}

	public Long getHisRunLogId() {
		this.initHisRunLog();
		return hisRunLogId;
	}

	public String getHisRunLogNumber() {
		this.initHisRunLog();
		return hisRunLogNumber;
	}

	public IMRPSDKEnv getMrpSdkEnv() {
		return mrpSdkEnv;
	}

	public DynamicObject getRunLog() {
		return runLog;
	}

	public Long getPlanId() {
		return runLog.getLong("plangram");
	}

	public String getPlanNumber() {
		return runLog.getString("programnumber");
	}

	public String getPlanEntity() {
		String planEntity = runLog.getString("plangramentity");
		// An empty entity name falls back to mrp_planprogram.
		return StringUtils.isEmpty(planEntity) ? "mrp_planprogram" : planEntity;
	}

	public boolean isAllowPast() {
		return runLog.getBoolean("isallowdateinpast");
	}

	public String getRunLogNumber() {
		return runLog.getString("number");
	}

	public boolean isCalcNetDemand() {
		return false;
	}

	public boolean isRelaceFirst() {
		return false;
	}

	public String getNumber() {
		return runLog.getString("number");
	}

	public String getRunType() {
		return runLog.getString("runtype");
	}

	public Object getPkValue() {
		return runLog.getPkValue();
	}

	public String getRunModeName() {
		return runLog.getString("operatmode");
	}

	public String getRunMode() {
		return runLog.getString("operatmodekey");
	}

	public String getRunLogPlanOrgId() {
		return runLog.getDynamicObject("createorg").getString("id");
	}

	public Date getPlanDate() {
		if (planDate == null) {
			// The normalized plan date is cached, so later changes to plandate on the record are
			// not picked up.
			planDate = MRPUtil.normalize(runLog.getDate("plandate"));
		}
		return planDate;
	}

	public Long getPlanTs() {
		if (startTs == null) {
			Date startDate = runLog.getDate("startdate");
			// The offset in milliseconds from the normalized plan date to the start date. For
			// example, a plan date at 00:00 and a start at 08:30 the same day give 30600000.
			startTs = startDate.getTime() - getPlanDate().getTime();
		}
		return startTs;
	}

	public String getRunLogPlanOrgName() {
		return runLog.getDynamicObject("createorg").getString("name");
	}

	@Deprecated
	public void checkSnap() {
	}

	public Long getDetailId() {
		if (detailId == null) {
			// Looked up by run log number on first call. saveCalcDetails replaces the cached value
			// with the id of the record it inserts.
			DynamicObject detail = env.getORM().queryOne("mrp_calcdetail", "id",
					new QFilter[] { new QFilter("caculatelog", "=", getRunLogNumber()) });
			detailId = detail.getLong("id");
		}
		return detailId;
	}

	public int saveCalcDetails() {
		return saveCalcDetails(null, null);
	}

	public int saveCalcDetails(String detailEntityKey, String modelId) {
		// A PlanModel must already be registered in the same env before this is called.
		PlanModel planModel = (PlanModel) env.getService(PlanModel.class);
		DynamicObject calcDetails = this.genNewDynamicObject(
				detailEntityKey == null ? "mrp_calcdetail" : detailEntityKey);
		calcDetails.set("caculatelog", this.getNumber());
		String planType = planModel.getPlanType();
		// For pom plans, both the plan number and the id are stored; any other plan type stores
		// only the id in mrpplan.
		if ("pom_planprogram".equals(planType)) {
			calcDetails.set("plantype", planModel.getPlanNumber());
			calcDetails.set("planvalue", planModel.getPlanId());
		} else {
			calcDetails.set("mrpplan", planModel.getPlanId());
		}

		calcDetails.set("createtime", System.currentTimeMillis());
		calcDetails.set("runtype", this.getRunType());
		// The history number is read from the field without calling initHisRunLog. It is written
		// only if getHisRunLogId or getHisRunLogNumber ran earlier and found a record.
		if (calcDetails.containsProperty("hisrunlognumber") && StringUtils.isNotBlank(hisRunLogNumber)) {
			calcDetails.set("hisrunlognumber", hisRunLogNumber);
		}
		this.env.getORM().insert(calcDetails);

		// The id is read after the insert so the event and later getDetailId calls refer to the
		// new record.
		detailId = calcDetails.getLong("id");

		DispatchMRPSaveProcessDataEvent iDispatchEvent = new DispatchMRPSaveProcessDataEvent(env, detailId,
				modelId == null ? "detail" : modelId);
		// The flag defaults to false when the plan does not set it.
		if ((Boolean) planModel.getPlanDataByParam("isreplaceoptimum", Boolean.valueOf(false))) {
			DynamicObject replaceOpt = this.genNewDynamicObject("mrp_repalce_globaloptimum");
			replaceOpt.set("caculatelog", this.getNumber());
			replaceOpt.set("createtime", System.currentTimeMillis());
			this.env.getORM().insert(replaceOpt);
			iDispatchEvent.setReplaceOptId(replaceOpt.getLong("id"));
		}

		// The return value is whatever dispatchEvent reports.
		return iDispatchEvent.dispatchEvent();
	}

	private DynamicObject genNewDynamicObject(String entityId) {
		return this.env.getORM().newDynamicObject(entityId);
	}

	public Long getRunLogPlanScope() {
		return runLog.getLong("planscope_id");
	}
}
