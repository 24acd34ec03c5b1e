/*
 * Names the keys for local parameters of an MRP calculation. These cover standard substitution,
 * benchmark parent materials, center warehouse matching, recalculated balances and batch order
 * generation.
 */
package kd.mmc.mrp.model.enums;

/**
 * The constants carry no fields or methods, so a name and its ordinal are all each one holds.
 * Renaming a constant changes name(), and reordering the constants changes their ordinals.
 */
public enum LocalParamField {

    /**
     *标准替代算法是否末级替代
     */
    __IS_REPLACE_LAST_MATCH__,

    /**
     * 非基准物料是否末级匹配
     */
    __IS_NOT_BENCH_LAST_MATCH__,

    /**
     * 无基准物料下级净需求量
     */
    NO_BENCH_NETDEMAND_QTYS,

    /**
     * 基准物料同级的上下级对应关系
     */
    CHILD_BENCH_NETDEMAND_QTYS,

    /**
     * 忽略过滤前移超范围订单是否可以运算
     * */
    __IS_SKIP_REQUIRE__,

    /**
     * 是否支持产品替代
     */
    __MRP_PRODUCT_SUBSTITUTE__,

    /**
     * 第一次运算时，是否已经数据平衡
     */
    __IS_FIRST_DATA_BALANCE__,

    /**
     * 是否中心仓匹配
     */
    __IS_CENTER_WAREHOUSE_MATCH__,
    /**
     * 是否级联整体替代计算的标志
     */
    __IS_WHOLE_REPLACE_CALC__,
    /**
     * 标识是否是基准母件下的正常投放物料
     */
    __IS_BENCH_MARK_NORMAL_MATCH__,
    /**
     * 需求不求源
     */
    __VIR_REQUIRE_NOT_JUMP__,
    /**
     * 基准母件生成相关需求
     */
    __BENCH_MARK_CREATE_DEPENDENTREQUIRE__,
    /**
     * 基准母件分组数量
     */
    BENCH_MARK_GROUPNO,
    /**
     * 一致记录
     */
    CONSIST_RECORD_KEYS,
    /**
     * 是否随基准母件的结余计算
     */
    IS_BENCH_MARK_BALANCE,
    /**
     * 计算完成后立即保存协同单据
     */
    IMMEDIATELY_SAVE_COLLABORATE_BILLS,
    /**
     * 基准母件下层计划物料id的,分隔的多个物料id
     */
    MPS_MATERIAL_PLANINFO_IDS,
    /**
     * 本次替代引起重新计算的物料是否做重新结余
     */
    IS_RE_CALC_BALANCE,
    /**
     * 上次替代引起重新计算的物料是否做重新结余
     */
    IS_LAST_RE_CALC_BALANCE,
    /**
     * 批量订单转换批次数
     */
    POLICY_BATCH_ORDER_GEN_COUNT,
    /**
     * 创建批量订单时，实际转换的订单
     */
    POLICY_BATCH_LIMIT_ORDER_RECORD,
}
