/*
 * Material attributes that the planning code tests for. getValue is the stored attribute code as
 * text (material plan info holds it as an int). The codes are this module's own choice: no code is
 * visible in the module, so stored data must use these.
 */
package kd.mmc.mrp.common.enums;

public enum MaterialAttrEnum {
    PURCHASEDPART("1"),
    PHANTOMPART("2"),
    COLLABORATIVEPART("3");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
