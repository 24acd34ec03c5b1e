/*
 * One supply org type of a demand org's supply network: whether it is the default type, and the
 * supply orgs of the type (supply org id -> its supply settings, in insertion order).
 */
package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

public class SupplyOrgTypeStruct {

    private Boolean isDefault = Boolean.FALSE;

    private final Map<String, OrgSupplyStruct> map = new LinkedHashMap<>();

    public SupplyOrgTypeStruct() {
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Map<String, OrgSupplyStruct> getMap() {
        return map;
    }
}
