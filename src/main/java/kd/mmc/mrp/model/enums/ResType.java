/*
 * Kinds of resource rows held by the data tables. Declared in this order so that the ordinal equals
 * the resolver's resource type id: requirement 0, supply 1, BOM 2.
 */
package kd.mmc.mrp.model.enums;

public enum ResType {
    REQUIRE,
    SUPPLY,
    BOM,
    RESERVE
}
