/*
 * Names the main, minimum and maximum part kinds of a benchmark replacement group, each mapped to
 * a one-letter code through getValue.
 */
package kd.mmc.mrp.model.enums.replace;

/**
 * 标杆件替代组类型
 */
public enum GroupRepType {
    /**
     * 主件
     */
    MAIN_CPS("A"),

    /**
     * 最小件号
     */
    MIN_CPS("B"),

    /**
     * 最大件号
     */
    MAX_CPS("C");

    private String value;

    GroupRepType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
