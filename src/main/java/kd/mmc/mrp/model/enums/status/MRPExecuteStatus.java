/*
 * Lists the states of an MRP execution record, and each state pairs a stored one-letter code with
 * a multilingual label. The codes do not follow declaration order: RUNNING stores D while FINISHED
 * stores A, so compare codes by constant and not by position.
 */
package kd.mmc.mrp.model.enums.status;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description MRP执行记录的状态枚举类
 */
public enum MRPExecuteStatus {
    /**
     * 运行中
     */
    RUNNING("D", new MultiLangEnumBridge("运行中", "MRPExecuteStatus_0", "mmc-mrp-mservice")),
    /**
     * 已完成
     */
    FINISHED("A", new MultiLangEnumBridge("已完成", "MRPExecuteStatus_1", "mmc-mrp-mservice")),
    /**
     * 异常终止
     */
    ERROR_STOP("B", new MultiLangEnumBridge("异常终止", "MRPExecuteStatus_2", "mmc-mrp-mservice")),
    /**
     * 手工终止
     */
    MANU_STOP("C", new MultiLangEnumBridge("手工终止", "MRPExecuteStatus_3", "mmc-mrp-mservice"));

    private String value;
    private MultiLangEnumBridge alias;
    MRPExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    /**
     * 表示对应数据库里数据格式的Value
     */
    @SdkDeprecated
    public String getValue() {
        return value;
    }
    /**
     * 表示对应多语言枚举，根据页面语言匹配展示方式
     */
    public String getAlias(){
        // The text is produced by the stored bridge's loadKDString on each call, not held as a
        // fixed string in this enum.
        return alias.loadKDString();
    }

}
