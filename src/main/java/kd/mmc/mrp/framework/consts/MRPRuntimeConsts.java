/*
 * Runtime constants of the planning engine: the id of this JVM node and the builders of the
 * run-cache keys. Every writer and reader of a cache entry uses these builders. Group keys join
 * their parts with \u0001 and splitDataKey splits them back exactly.
 */
package kd.mmc.mrp.framework.consts;

import java.util.UUID;
import java.util.regex.Pattern;

public final class MRPRuntimeConsts {

    /** Identifies this JVM node; made once per JVM. */
    public static final String NODE_ID = UUID.randomUUID().toString();

    private static final String SEPARATOR = "\u0001";

    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(SEPARATOR);

    private MRPRuntimeConsts() {
    }

    /**
     * The parts joined by \u0001; null parts become "null".
     */
    public static String getGroupKey(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * The parts of a group key, empty parts included; the inverse of getGroupKey.
     */
    public static String[] splitDataKey(String key) {
        return SEPARATOR_PATTERN.split(key, -1);
    }

    public static String getReplaceKey(String bomId, String replacePlanId) {
        return getGroupKey(bomId, replacePlanId);
    }

    public static String getBalanceSplitKey(String ctxId, String material) {
        return getGroupKey(ctxId, "balance_split", material);
    }

    public static String getHisCalcRunLogNumberKey(String ctxId) {
        return getGroupKey(ctxId, "his_calc_runlog_number");
    }

    public static String getIsDependRequireDataSourceKey(String ctxId) {
        return getGroupKey(ctxId, "is_depend_require_datasource");
    }

    public static String getSelectBillDataKey(String ctxId, String resId) {
        return getGroupKey(ctxId, "select_bill_data", resId);
    }

    public static String getMetaDynamicInfoKey(String ctxId, String key) {
        return getGroupKey(ctxId, "meta_dynamic_info", key);
    }

    public static String getSelectMaterialOrgKey(String ctxId) {
        return getGroupKey(ctxId, "select_material_org");
    }

    public static String getSelectMaterialPlanScopeKey(String ctxId, String material) {
        return getGroupKey(ctxId, "select_material_planscope", material);
    }

    public static String getDynamicDeleteDataKey(String ctxId, Integer llc, String billEntity) {
        return getGroupKey(ctxId, "dynamic_delete_data", String.valueOf(llc), billEntity);
    }

    public static String getRequireConfigKey(String ctxId) {
        return getGroupKey(ctxId, "require_config");
    }

    public static String getDependRequireLLCRelationKey(String ctxId) {
        return getGroupKey(ctxId, "depend_require_llc_relation");
    }

    public static String getRequireVitCodeKey(String ctxId) {
        return getGroupKey(ctxId, "require_vit_code");
    }

    public static String getConsistentRecordValue(String ctxId, Integer hash) {
        return getGroupKey(ctxId, "consistent_record", String.valueOf(hash));
    }

    public static String getDependSupplyKey(String ctxId, String product) {
        return getGroupKey(ctxId, "depend_supply", product);
    }
}
