/*
 * Key builder for the cached plan-scope relation of an (org, material) pair; the writer and every
 * reader of that cache entry use this function.
 */
package kd.mmc.mrp.common.consts;

public final class PlanScopeRelationConst {

    private PlanScopeRelationConst() {
    }

    public static String getRedisPlanScopeRelationKey(String orgId, String materialId) {
        return "planscope_relation\u0001" + orgId + "\u0001" + materialId;
    }
}
