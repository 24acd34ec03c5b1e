/*
 * Value types of the run configuration items; the configuration provider parses each stored
 * parameter text by its item's type.
 */
package kd.mmc.mrp.model.enums;

public enum ConfigItemDataType {
    VT_INT,
    VT_LONG,
    VT_BIGDECIMAL,
    VT_STRING,
    VT_BOOLEAN
}
