/*
 * Material attribute used by the batch policy as the fallback when a requirement carries none. Its
 * code is numeric text (callers pass it to Integer.valueOf); the code is this module's own choice,
 * as none is visible in the module.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialAttribute {
    OTHER("0");

    private final String value;

    MaterialAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
