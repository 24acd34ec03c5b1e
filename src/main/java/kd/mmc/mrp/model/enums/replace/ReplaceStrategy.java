/*
 * Replacement strategy of a BOM replacement group (BOM field REPLACESTRA); rows with MANUAL are left
 * out of the automatic replacement groups. The code is this module's own choice: no code is visible
 * in the module, so stored BOM data must use it.
 */
package kd.mmc.mrp.model.enums.replace;

public enum ReplaceStrategy {
    /**
     * Manual replacement.
     */
    MANUAL("C");

    private final String value;

    ReplaceStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
