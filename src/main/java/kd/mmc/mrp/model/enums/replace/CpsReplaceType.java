/*
 * Chooses between independent replacement mode and benchmark calculation mode, and each mode
 * exposes a fixed one-letter code through getValue.
 */
package kd.mmc.mrp.model.enums.replace;

public enum CpsReplaceType {
    /**
     * 独立替代关系模式，标杆件相关字段传入的默认值
     */
    NO_CPS("A"),

    /**
     * 标杆件计算模式，标杆件计算相关字段需要根据标杆件关系传入合适值
     */
    BENCH_MARK_CPS("B");

    private String value;

    CpsReplaceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
