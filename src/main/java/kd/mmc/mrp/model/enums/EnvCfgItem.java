/*
 * Items of the run configuration (table mrp_runconfig, matched by number = constant name). Each
 * item has a value type and a default; items whose value a caller unboxes have a non-null default.
 * The "..._FIELDKEY" items name a plan field; "NONE" means the caller's own default applies.
 */
package kd.mmc.mrp.model.enums;

public enum EnvCfgItem {
    /** Supply table uses the row-compressed grid. */
    ENABLE_SUPPLY_COMPRESS_STORAGE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /** Requirement table uses the row-compressed grid. */
    ENABLE_REQUIRE_COMPRESS_STORAGE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /** BOM table stores repeated rows as tiny rows. */
    ENABLE_BOM_COMPRESS_STORAGE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /** Tiny BOM rows resolve their original row by entry id when restored. */
    DYNAMIC_BOM_RESTORE(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    MRP_CONSIDER_PRO_VERSION_TO_BOM(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    ENABLE_NORMAL_REPLACE_FOR_BENCH_MARK_IS_SELF(ConfigItemDataType.VT_BOOLEAN, Boolean.TRUE),
    BENCH_MARK_MATERIAL_CRITICAL_VALUE(ConfigItemDataType.VT_INT, 4),
    RECORD_BENCH_MERGE_PROCESS(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    /** Batch size for saving; must be greater than 0. */
    PLAN_ORDER_SAVE_BATCH(ConfigItemDataType.VT_INT, 1000),
    FILTER_PURCHASEDPART_BOMDATA(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    ENABLE_MATERIAL_EXT_PROPS(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    VIRTUAL_PART_CONSIDER_SUPPLY_FIELDKEY(ConfigItemDataType.VT_STRING, "NONE"),
    DELETE_JUMP_ORDER_FIELDKEY(ConfigItemDataType.VT_STRING, "NONE"),
    REMOVE_ZERO_SUPPLY_FIELDKEY(ConfigItemDataType.VT_STRING, "NONE"),
    /** "1" turns detail logging on. */
    RECORD_DETAIL_LOG(ConfigItemDataType.VT_STRING, "0"),
    /** "REQUIRE_ADJUST" is recognised; any other value is the normal mode. */
    SAFE_INV_REQUIRE_APPLY_MODE(ConfigItemDataType.VT_STRING, "NONE"),
    ORIGINAL_FCST_SUPPLY_ADJUSTMENT(ConfigItemDataType.VT_BOOLEAN, Boolean.FALSE),
    INV_LEVEL_CALC(ConfigItemDataType.VT_BOOLEAN, Boolean.TRUE),
    /** "IGNORE" skips the status/enable filter on material plan info; any other value applies it. */
    MATERIAL_PLAN_INFO_SETTINGS(ConfigItemDataType.VT_STRING, "NONE"),
    /** "IGNORE" skips the status/enable filter on material inventory info. */
    MATERIAL_INV_INFO_SETTINGS(ConfigItemDataType.VT_STRING, "NONE"),
    /** Batch size; must be greater than 0. */
    MRP_MATERIAL_PLANINFO_BATCH(ConfigItemDataType.VT_INT, 1000),
    /** Cap on generated batch orders; 0 or less means no cap. */
    POLICY_BATCH_ORDER_GEN_LIMIT(ConfigItemDataType.VT_INT, 0);

    private final ConfigItemDataType valueType;
    private final Object defaultValue;

    EnvCfgItem(ConfigItemDataType valueType, Object defaultValue) {
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public ConfigItemDataType getValueType() {
        return valueType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
