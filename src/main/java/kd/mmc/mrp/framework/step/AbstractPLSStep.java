/*
 * Step base that logs with PLS statuses and has no sub-step handling. createStepLog creates only
 * the step's own entry, and execute runs innerExecute alone, ignoring whatever getSubSteps
 * returns. A PLSWarnException does not stop the step: the step is marked WARN with the exception
 * message and execute returns normally, so the caller continues. Other throwables are logged as
 * MANU_STOP or ERROR_STOP and rethrown. The finally block records data amount, minutes and
 * progress and calls doFinally.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.exception.PLSWarnException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.PLSExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractPLSStep implements IMRPStep {
    protected IMRPEnvProvider ctx;
    protected IMRPExecuteLogRecorder lr;
    protected int dataAmount = 0;
    protected int stepIdx = 0;
    //进度
    private int percent = 0;
    protected String stepDesc = null;

    @SdkDeprecated
    protected AbstractPLSStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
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
    }

    @Override
    public final void execute() {
        long start = System.currentTimeMillis();
        try {
            lr.updateStepLog("entryresult", PLSExecuteStatus.RUNNING.getAlias());
            try {
                innerExecute();
            } catch (Throwable t) {
                PLSExecuteStatus status = PLSExecuteStatus.ERROR_STOP;
                if (t instanceof MRPManuStopException) {
                    status = PLSExecuteStatus.MANU_STOP;
                }
                // A warning is the only throwable swallowed here; anything else, including a
                // manual stop, is logged with its stack trace and rethrown.
                if (!(t instanceof PLSWarnException)) {
                    lr.updateStepLog("entryresult", status.getAlias());
                    lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(t));
                    throw t;
                }
                lr.updateStepLog("entryresult", PLSExecuteStatus.WARN.getAlias());
                // Warnings put the plain message in both detail fields instead of a stack trace.
                lr.updateStepLog("entrydetailmsg", t.getMessage());
                lr.updateStepLog("entrydetailmsg_tag", t.getMessage());
            }
            // WARN is already set and is not RUNNING, so this check keeps it rather than replacing
            // it with FINISHED.
            String status = lr.getLogEntryStatus();
            if (status == null || status.isEmpty() || status.equalsIgnoreCase(PLSExecuteStatus.RUNNING.getAlias())) {
                lr.updateStepLog("entryresult", PLSExecuteStatus.FINISHED.getAlias());
            }
        } finally {
            // 记录数据
            lr.updateStepLog("entryprocessdata", dataAmount);
            // 记录运算日志
            long timespend = System.currentTimeMillis() - start;
            // Milliseconds to minutes: 30000 ms becomes 0.5.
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
        String fixedStepDesc = this.getStepDesc(Locale.CHINESE);
        return stepDesc == null ? fixedStepDesc : stepDesc;
    }
}
