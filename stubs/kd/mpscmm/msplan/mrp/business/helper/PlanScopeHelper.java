/*
 * Stand-in for the sibling planning module's plan-scope switch: whether the plan-scope feature is
 * on, read from the setting msplan.planscope.enable (a system property or environment variable);
 * off when it is not "true".
 */
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.util.ConfigurationUtil;

public class PlanScopeHelper {

    public static boolean isEnablePlanScope() {
        return Boolean.parseBoolean(ConfigurationUtil.getString("msplan.planscope.enable"));
    }
}
