/*
 * Co-product types of a BOM row (BOM field COPTYPE). fromValue gives null for any other code, which
 * marks an ordinary row. The codes are this module's own choice: no code is visible in the module,
 * so stored BOM data must use these.
 */
package kd.mmc.mrp.common.enums;

public enum CopTypeEnum {
    /**
     * Co-product.
     */
    COPRODUCT("1"),
    /**
     * By-product.
     */
    BYPRODUCT("2");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
