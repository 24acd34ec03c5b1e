/*
 * Supply settings of one supply org within a supply org type: ratio, supply rule, transit days and
 * the materials the row applies to.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

public class OrgSupplyStruct {

    private BigDecimal ratio;

    private BillSupplyStrategy strategy;

    private int transDays;

    private final Set<String> materialIds = new HashSet<>();

    public OrgSupplyStruct() {
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BillSupplyStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(BillSupplyStrategy strategy) {
        this.strategy = strategy;
    }

    public void setTransDays(int transDays) {
        this.transDays = transDays;
    }

    public Set<String> getMaterialIds() {
        return materialIds;
    }
}
