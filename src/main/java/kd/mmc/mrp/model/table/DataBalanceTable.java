/*
 * State of the requirement/supply balance: the mappings still to be processed. An RSMapping ties
 * one requirement row to its matched supplies and quantities. Mappings are compared by identity
 * (equals/hashCode are not overridden), so removing a mapping from the collection removes that
 * very object.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DataBalanceTable {

    private final Collection<RSMapping> unVisitedMappings = new LinkedList<>();

    /**
     * The live collection of mappings the balance still has to process.
     */
    public Collection<RSMapping> getUnVisitedMappings() {
        return unVisitedMappings;
    }

    /**
     * How a mapping's supplies were matched.
     */
    public enum MatchType {
        EQUAL
    }

    /**
     * One requirement-to-supply mapping. clone gives the copy its own copy of the requirement row
     * and new lists (same elements) for supplies, child mappings and planned orders.
     */
    public static class RSMapping implements Cloneable {

        private RequireRowData require;

        private List<RowData> supplys;

        private BigDecimal rQty;

        /** Null when the mapping is not virtual. */
        private BigDecimal virtualQty;

        /** Null until the first merge pass. */
        private BigDecimal beforeMergedQty;

        private boolean calDetail = true;

        private boolean genPlanOrder = true;

        private boolean createDepentRequire = true;

        private List<RSMapping> childMappings;

        private List<?> poList;

        private MatchType mt;

        public RSMapping(RequireRowData require) {
            this.require = require;
        }

        public RequireRowData getRequire() {
            return require;
        }

        public List<RowData> getSupplys() {
            return supplys;
        }

        public void setSupplys(List<RowData> supplys) {
            this.supplys = supplys;
        }

        public BigDecimal getrQty() {
            return rQty;
        }

        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        public BigDecimal getVirtualQty() {
            return virtualQty;
        }

        public void setVirtualQty(BigDecimal virtualQty) {
            this.virtualQty = virtualQty;
        }

        public BigDecimal getBeforeMergedQty() {
            return beforeMergedQty;
        }

        public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
            this.beforeMergedQty = beforeMergedQty;
        }

        /** False: the mapping's details are not expanded. */
        public void setCalDetail(boolean calDetail) {
            this.calDetail = calDetail;
        }

        /** False: the mapping does not force a planned order of its own. */
        public void setGenPlanOrder(boolean genPlanOrder) {
            this.genPlanOrder = genPlanOrder;
        }

        /** False: no dependent (BOM child) requirements are created. */
        public void setCreateDepentRequire(boolean createDepentRequire) {
            this.createDepentRequire = createDepentRequire;
        }

        public List<RSMapping> getChildMappings() {
            return childMappings;
        }

        public List<?> getPoList() {
            return poList;
        }

        public MatchType getMt() {
            return mt;
        }

        public void setMt(MatchType mt) {
            this.mt = mt;
        }

        @Override
        public RSMapping clone() {
            try {
                RSMapping copy = (RSMapping) super.clone();
                copy.require = require == null ? null : require.clone();
                copy.supplys = supplys == null ? null : new ArrayList<>(supplys);
                copy.childMappings = childMappings == null ? null : new ArrayList<>(childMappings);
                copy.poList = poList == null ? null : new ArrayList<>(poList);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
