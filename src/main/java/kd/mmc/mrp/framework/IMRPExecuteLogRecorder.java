/*
 * Records an MRP run log along with its step and sub-step entries. The run log is created first.
 * Steps are then opened by index, and sub-steps are opened under a parent step index. Updates to
 * the run, step and sub-step logs are keyed by field name.
 */
package kd.mmc.mrp.framework;

import java.util.Date;

import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 实体式的运行日志记录类
 * 表式的运行日志参考 KDCloudLogRecorder
 */
public interface IMRPExecuteLogRecorder {
    /**
     * An interface field is implicitly public static final, so every implementation shares this
     * single ThreadLocal. Each thread sees only the wrapper it set, and the value stays bound to a
     * pooled thread until removed.
     */
    ThreadLocal<KDCloudLogRecorder.Wrapper> LOCAL = new ThreadLocal<KDCloudLogRecorder.Wrapper>();
    /**
     * 创建运行日志（包含预运算和运算日志）
     */
    void initMRPRunLog();
    /**
     * 更新当前运行日志字段
     * @param key 更新key
     * @param value 更新value
     */
    void updateRunLog(String key, Object value);
    /**
     * 开始步骤记录
     * @param stepIndex 步骤序号
     * @param stepName 步骤名称
     */
    void createStepLog(int stepIndex, String stepName);
    /**
     * 获取最后写入的行号
     */
    int getLogIdx();

    /**
     * 保存步骤日志（内部实现为追加行）
     * @param success 是否成功
     */
    @SdkDeprecated
    void saveStepLog(boolean success);
    /**
     * 更新步骤日志
     * @param key 更新key
     * @param value 更新value
     */
    @SdkDeprecated
    void updateStepLog(String key, Object value);
    /**
     * 开始子步骤记录
     * @param stepIndex 父步骤序号
     * @param subStepName 子步骤名称
     * @param formIndex 子步骤序号
     */
    void createSubStepLog(int stepIndex, String subStepName, int formIndex);
    /**
     * 更新子步骤日志
     * @param subStepIndex 子步骤序号
     * @param key 更新key
     * @param value 更新value
     */
    void updateSubStepLog(int subStepIndex, String key, Object value);

    Date getLogStartDate();

    String getLogEntryStatus();

    void deleteRunLog();
}
