/*
 * Base controller for one planning calculation. run stores the environment and takes a data mutex
 * on the plan; taking the mutex also registers the context with MRPCalcManager. It then optionally
 * sets up MQ, registers this runner, asks the subclass for its steps and hands them to calc. If
 * anything in run throws, the lock and context are released before rethrowing. On normal return
 * the lock stays held until releaseMutex is called. Static helpers let other code drop a plan's
 * lock and flag that plan's running calculations as manually terminated.
 */
package kd.mmc.mrp.framework.runner;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description: 运营计算领域抽象的总控制器
 */
public abstract class AbstractMRPRunner implements IMRPRunner {
    private static final Log logger = LogFactory.getLog(AbstractMRPRunner.class);
    protected IMRPEnvProvider ctx;

    /**
     * Lazily filled by getIP and reused afterwards; not synchronized, so two threads may both
     * perform the first lookup.
     */
    private static String ipAddress = null;

    public static String getIP() {
        if (ipAddress != null) {
            return ipAddress;
        }
        ipAddress = NetAddressUtils.getLocalIpAddress();
        return ipAddress;
    }

    @Override
    @SdkDeprecated
    public final void run(IMRPEnvProvider ctx) {
        logger.warn(String.format("runlog: %s, ctxid: %s, mrprunner-main-inst, ip: %s", ctx.getRunLogNumber(),
                ctx.getMRPContextId(), getIP()));
        this.ctx = ctx;
        // Called outside the try so that a failed lock request never reaches releaseMutex, which
        // would release a lock this run did not obtain.
        requireMutex();
        try {
            if (MRPUtil.isByMQ()) {
                initMRPControllerMQ();
            }
            // Keyed by context ID so that other code can find this runner through
            // MRPCalcManager.getRunner.
            MRPCalcManager.registRunner(ctx.getMRPContextId(), this);

            List<IMRPStep> steps = prepareCalcSteps();

            calc(steps);
        } catch (Throwable t) {
            // 释放互斥锁
            this.releaseMutex();
            // Catching Throwable covers errors as well as exceptions; the original throwable
            // propagates unchanged after cleanup.
            throw t;
        }
    }

    // 准备运营计算步骤
    protected abstract List<IMRPStep> prepareCalcSteps();

    // 初始化mq配置
    public abstract void initMRPControllerMQ();

    // 由子类实现具体运营计算逻辑
    protected abstract void calc(List<IMRPStep> steps);

    // 设置运营计算互斥锁
    protected void requireMutex() {
        String planId = this.ctx.getPlanId();// 运算计划ID
        String planEntity = this.getPlanEntity();
        // The lock is keyed by plan ID under the plan entity name taken from the run log, so a
        // second run on the same plan fails here while the first still holds it.
        boolean result = MutexFactory.createDataMutex().require(planId, "mmc.mrp", planEntity, "edit", true);
        if (!result) {
            // The run log created for this attempt is deleted before throwing, so a rejected run
            // leaves no log behind.
            ctx.createLogRecorder().deleteRunLog();
            throw new MRPBizException(Errors.getFailedRequestMutex(), ctx.getRunLogNumber());// 获取运算互斥锁失败
        }
        MRPCalcManager.setContext(this.ctx);// 需要保证互斥锁申请成功后才注册上下文
    }

    // 释放运营互斥锁
    public static void clearMutexByPlanId(String planId) {
        // Defaults the entity name to mrp_planprogram, while releaseMutex uses the entity from
        // RunLogModel; a plan locked under another entity needs the two-argument form.
        clearMutexByPlanId(planId, "mrp_planprogram");
    }

    public static void clearMutexByPlanId(String planId, String entityName) {
        if (StringUtils.isEmpty(planId)) {
            return;
        }
        MutexFactory.createDataMutex().release(planId, entityName, "edit");
        // After the lock is released, every calculation log of this plan still marked RUNNING has
        // its context ID flagged as manually terminated; planId is parsed as a long, so a
        // non-numeric ID throws NumberFormatException.
        DynamicObjectCollection logs = ORM.create().query("mrp_caculate_log", "id, mrpid",
                new QFilter[]{new QFilter("plangram", "=", Long.valueOf(planId)),
                        new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getValue())});
        for (DynamicObject log : logs) {
            String ctxId = log.getString("mrpid");
            MRPCalcStateManager.setManuTerminated(ctxId);
        }
    }

    // 释放运营互斥锁
    public void releaseMutex() {
        // Removes only the context entry; the runner registered in run stays in MRPCalcManager
        // until destroyRunner is called.
        MRPCalcManager.removeContext(this.ctx.getMRPContextId());
        String planId = this.ctx.getPlanId();
        String planEntity = this.getPlanEntity();
        MutexFactory.createDataMutex().release(planId, planEntity, "edit");
    }

    // 通过env获取计划单据
    private String getPlanEntity() {
        RunLogModel runLogModel = (RunLogModel) ctx.getService(RunLogModel.class);
        return runLogModel.getPlanEntity();
    }

    public static final String RESPONSE_DATA_COUNT = "RESPONSE_DATA_COUNT";
    public static final String DETAIL_COUNT = "DETAIL_COUNT";
    public static final String DEPENDENT_COUNT = "DEPENDENT_COUNT";
    public static final String REQUIRE_COUNT = "REQUIRE_COUNT";
    public static final String SUPPLY_COUNT = "SUPPLY_COUNT";
}
