/*
 * Tracks one remaining whole-order balance quantity that demands draw down in turn. It also keeps
 * a total, and for each demand index the quantity left after that demand.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 相同 物料 + 属性维 中的根整单平衡数量的数据结构,相同 物料 + 属性维 中的根整单平衡数量逐层打平
 */
public class ByQtyStruct {

    // 按整单平衡剩余数量
    private BigDecimal qty;

    public ByQtyStruct(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * 扣除该需求平衡的数量
     *
     * @param rQty 该需求产生的平衡零星数量
     * @return 返回扣减后的剩余数量
     */
    public BigDecimal subQty(BigDecimal rQty) {
        // Returns the new remainder with no lower bound. Starting at 10, subQty(4) returns 6, and
        // subQty(8) then returns -2.
        this.qty = qty.subtract(rQty);
        return this.qty;
    }

    // 按整单平衡合计数量
    private BigDecimal sumqty;

    // 该零星件按每个需求扣除零星件结果
    private Map<Integer, BigDecimal> requireRemainQty = new HashMap<>(2);

    /**
     * Null until setSumqty is called, because the constructor sets only qty.
     */
    public BigDecimal getSumqty() {
        return sumqty;
    }

    public void setSumqty(BigDecimal sumqty) {
        this.sumqty = sumqty;
    }

    /**
     * @param requireIdx 对应需求序号
     * @return 该需求中零星件平衡后数量
     */
    public BigDecimal getCurRemainQtyByIdx(Integer requireIdx) {
        return this.requireRemainQty.getOrDefault(requireIdx, BigDecimal.ZERO);
    }

    /**
     * 给定当前需求的零星剩余数量
     *
     * @param requireIdx 当前需求的序号
     * @param qty        当前零星剩余数量
     */
    public void setCurRemainQtyByIdx(Integer requireIdx, BigDecimal qty) {
        this.requireRemainQty.put(requireIdx, qty);
    }
}
