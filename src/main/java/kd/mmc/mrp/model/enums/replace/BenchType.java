/*
 * Classifies how a demand node relates to a benchmark relationship, and each constant carries a
 * fixed one-letter code that getValue returns.
 */
package kd.mmc.mrp.model.enums.replace;

/**
 * 标杆件类型
 */
public enum BenchType {

    /**
     * 同时存在独立替代关系和标杆件关系时，此项为节点对应的替代关系为标杆件替代
     */
    BENCH_REPLACE_MATERIAL("A"),

    /**
     * 有标杆件关系，且节点不是一个独立的替代件
     */
    BENCH_LINK_MATERIAL("B"),

    /**
     * 传入的需求数据节点就是标杆件数据
     */
    BENCH_MATERIAL("C");

    private final String value;

    BenchType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
