/*
 * Maps plan order states to stored one-letter codes, and parseString turns a stored code back into
 * a constant.
 */
package kd.mmc.mrp.model.enums.status;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Description 计划订单(含零星)的状态枚举类
 */
public enum PlanOrderStatus {
	/**
	 * 暂存
	 */
    SAVED("A"),
	/**
	 * 已提交
	 */
    SUBMITED("B"),
	/**
	 * 已审核
	 */
    AUDITED("C"),
	/**
	 * 已关闭
	 */
    CLOSED("D");

    private String value;

    PlanOrderStatus(String value) {
        this.value = value;
    }

    /**
     * 表示对应数据库里数据格式的Value
     */
    @SdkDeprecated
    public String getValue() {
        return value;
    }
    /**
     * Scans every constant and compares codes, so "D" gives CLOSED. A null or unknown code such as
     * "X" matches nothing and falls back to SAVED instead of failing.
     */
    public static PlanOrderStatus parseString(String value) {
        for (PlanOrderStatus status : PlanOrderStatus.values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return PlanOrderStatus.SAVED;
    }
}
