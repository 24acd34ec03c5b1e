/*
 * Replacement method of a BOM replacement group (BOM field REPLACEMETHOD). The code is this
 * module's own choice (one letter like its neighbours): no code is visible in the module, so stored
 * BOM data must use it.
 */
package kd.mmc.mrp.model.enums.replace;

public enum ReplaceMethod {
    /**
     * Substitution.
     */
    SUBSTITUTE("A");

    private final String value;

    ReplaceMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
