/*
 * Stand-in for the sibling planning module's plan-scope switch: whether the plan-scope feature is
 * on. Off unless the host turns it on.
 */
package kd.mpscmm.msplan.mrp.business.helper;

public class PlanScopeHelper {

    private static volatile boolean enablePlanScope = false;

    public static boolean isEnablePlanScope() {
        return enablePlanScope;
    }

    public static void setEnablePlanScope(boolean enable) {
        enablePlanScope = enable;
    }
}
