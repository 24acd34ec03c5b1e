/*
 * Supply set-up of one demand org: on-hand reading time, stock set-up, the stock types and statuses
 * taken into account, the inventory supply per supply org, the supply org types (in insertion
 * order: the first default type wins), the requirement priority settings and the plan scope. The
 * collections are created here and are never null.
 */
package kd.mmc.mrp.model.struct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.PrioritySettingDatas;

public class SupplyStruct {

    private int bodtime;

    private String stockSetUp;

    private final Set<String> stockTypes = new HashSet<>();

    private final Set<String> stockStatus = new HashSet<>();

    private final Map<String, InvSupplyStruct> invSupplys = new LinkedHashMap<>();

    private final Map<String, SupplyOrgTypeStruct> orgSupplys = new LinkedHashMap<>();

    private final List<PrioritySettingDatas> requirePrioritys = new ArrayList<>();

    private Long planScope;

    public SupplyStruct() {
    }

    public void setBodtime(int bodtime) {
        this.bodtime = bodtime;
    }

    public void setStockSetUp(String stockSetUp) {
        this.stockSetUp = stockSetUp;
    }

    public Set<String> getStockTypes() {
        return stockTypes;
    }

    public Set<String> getStockStatus() {
        return stockStatus;
    }

    public Map<String, InvSupplyStruct> getInvSupplys() {
        return invSupplys;
    }

    public Map<String, SupplyOrgTypeStruct> getOrgSupplys() {
        return orgSupplys;
    }

    public List<PrioritySettingDatas> getRequirePrioritys() {
        return requirePrioritys;
    }

    /**
     * Null until set.
     */
    public Long getPlanScope() {
        return planScope;
    }

    public void setPlanScope(long planScope) {
        this.planScope = planScope;
    }
}
