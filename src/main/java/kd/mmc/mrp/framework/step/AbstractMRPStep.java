/*
 * Base for one logged calculation step. The controller first calls createStepLog, which stores the
 * step index and progress percent and creates log entries for the step and each sub-step. execute
 * must come after it, since it writes through the recorder created there. execute marks the step
 * running, runs innerExecute and then each sub-step in order. A manual-stop exception is recorded
 * as MANU_STOP and any other throwable as ERROR_STOP with its stack trace, then rethrown. Whatever
 * happens, the finally block writes the data amount, elapsed minutes and progress, saves the log
 * and calls doFinally.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 运算步骤抽象类
 */
public abstract class AbstractMRPStep implements IMRPStep {
    protected IMRPEnvProvider ctx;
    protected IMRPExecuteLogRecorder lr;
    /**
     * Set by subclasses during innerExecute; it is logged as processed data and also decides
     * whether the associated form is recorded.
     */
    protected int dataAmount = 0;
    protected int stepIdx = 0;
    //进度
    private int percent = 0;
    /**
     * When set through setStepDescByNodeName, overrides the Chinese-locale description.
     */
    protected String stepDesc = null;

    @SdkDeprecated
    protected AbstractMRPStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    @SdkDeprecated
    public IMRPEnvProvider getMRPContext() {
        return this.ctx;
    }

    // 初始化阶段创建log(供主控制器使用)
    @Override
    public final void createStepLog(int stepIdx, int percent) {
        this.stepIdx = stepIdx;
        this.percent = percent;
        this.lr = this.ctx.createLogRecorder();
        lr.createStepLog(stepIdx, getStepDesc());
        // Sub-step entries are indexed from 0 in list order, the same indexes executeWithSubs uses
        // when updating them.
        List<IMRPSubStep> subs = this.getSubSteps();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                IMRPSubStep sub = subs.get(i);
                lr.createSubStepLog(i, sub.getDesc(), stepIdx);
            }
        }
    }

    // 执行运算步骤
    @Override
    public final void execute() {
        long start = System.currentTimeMillis();
        try {
            lr.updateStepLog("entryresult", MRPExecuteStatus.RUNNING.getAlias());
            try {
                executeWithSubs();
            } catch (Throwable t) {
                MRPExecuteStatus status = MRPExecuteStatus.ERROR_STOP;
                if (t instanceof MRPManuStopException) {
                    status = MRPExecuteStatus.MANU_STOP;
                }
                lr.updateStepLog("entryresult", status.getAlias());
                lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(t));
                throw t;
            }
            // The status is read back so that a result innerExecute already set (anything but
            // empty or RUNNING) is kept rather than overwritten with FINISHED.
            String status = lr.getLogEntryStatus();
            if (status == null || status.isEmpty() || status.equalsIgnoreCase(MRPExecuteStatus.RUNNING.getAlias())) {
                lr.updateStepLog("entryresult", MRPExecuteStatus.FINISHED.getAlias());
            }
        } finally {
            // 记录数据
            lr.updateStepLog("entryprocessdata", dataAmount);
            // 关联数据
            String associateForm = this.getAssociateForm();
            // The form link is stored only when the step produced data and a form name is given.
            if (dataAmount > 0 && StringUtils.isNotBlank(associateForm)) {
                lr.updateStepLog("associateform", associateForm);
            }
            // 记录运算日志
            long timespend = System.currentTimeMillis() - start;
            // Elapsed milliseconds converted to minutes: 90000 ms gives 90000 / 1000 / 60 = 1.5.
            double workhour = (double) timespend / 1000d / 60d;
            lr.updateStepLog("entryoperatmin", workhour);
            // 记录运算进度
            lr.updateRunLog("calculatepro", percent);
            // 保存运算日志
            lr.saveStepLog(true);
            this.doFinally();
        }
    }

    // 步骤的具体执行逻辑
    protected abstract void innerExecute();

    // 支持子步骤的执行
    private void executeWithSubs() {
        this.innerExecute();// 主步骤执行
        List<IMRPSubStep> subs = this.getSubSteps();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                IMRPSubStep sub = subs.get(i);
                // Each sub-step's data amount is logged as soon as it finishes; an exception in
                // one sub-step skips the rest and is handled in execute.
                IMRPResult result = sub.execute();
                lr.updateSubStepLog(i, "entryprocessdata", result.getDataAmount());
            }
        }
    }

    @Override
    public List<IMRPSubStep> getSubSteps() {
        // 默认不提供子步骤
        return null;
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        this.stepDesc = nodeName;
    }

    @Override
    public String getStepDesc() {
        // The locale description is computed even when a node name overrides it.
        String fixedStepDesc = this.getStepDesc(Locale.CHINESE);
        return stepDesc == null ? fixedStepDesc : stepDesc;
    }
}
