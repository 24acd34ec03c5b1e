/*
 * States of a PLS execution step, each with a stored code and a multilingual label; the step log
 * stores and compares the labels. The four labels shared with MRPExecuteStatus reuse its texts. No
 * text for WARN exists in the module, so its label is the neutral placeholder "WARN" (open), and
 * its code "E" is this module's own choice.
 */
package kd.mmc.mrp.model.enums.status;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

public enum PLSExecuteStatus {
    RUNNING("D", new MultiLangEnumBridge("运行中", "MRPExecuteStatus_0", "mmc-mrp-mservice")),
    FINISHED("A", new MultiLangEnumBridge("已完成", "MRPExecuteStatus_1", "mmc-mrp-mservice")),
    ERROR_STOP("B", new MultiLangEnumBridge("异常终止", "MRPExecuteStatus_2", "mmc-mrp-mservice")),
    MANU_STOP("C", new MultiLangEnumBridge("手工终止", "MRPExecuteStatus_3", "mmc-mrp-mservice")),
    WARN("E", new MultiLangEnumBridge("WARN", "PLSExecuteStatus_4", "mmc-mrp-mservice"));

    private final String value;
    private final MultiLangEnumBridge alias;

    PLSExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias.loadKDString();
    }
}
