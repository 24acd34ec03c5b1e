/*
 * Error codes of the planning run. Each message is a String.format pattern taking the listed
 * arguments as %1$s, %2$s, ... The module holds no message texts for these errors, so each pattern
 * is the neutral form "<CODE>: <placeholders>" (the texts are open).
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.exception.ErrorCode;

public final class Errors {

    private Errors() {
    }

    /** Argument: run-log number. */
    public static ErrorCode getFailedRequestMutex() {
        return new ErrorCode("FAILED_REQUEST_MUTEX", "FAILED_REQUEST_MUTEX: %1$s");
    }

    /** Argument: message text. */
    public static ErrorCode getMaterialReplaceError() {
        return new ErrorCode("MATERIAL_REPLACE_ERROR", "MATERIAL_REPLACE_ERROR: %1$s");
    }

    /** Arguments: group size, materials text, replace-plan numbers text. */
    public static ErrorCode getBenchMarkReplaceGroupError() {
        return new ErrorCode("BENCH_MARK_REPLACE_GROUP_ERROR", "BENCH_MARK_REPLACE_GROUP_ERROR: %1$s, %2$s, %3$s");
    }

    /** No arguments. */
    public static ErrorCode getOverflowMaxLlc() {
        return new ErrorCode("OVERFLOW_MAX_LLC", "OVERFLOW_MAX_LLC");
    }

    /** Argument: message text. */
    public static ErrorCode getBomCycleError() {
        return new ErrorCode("BOM_CYCLE_ERROR", "BOM_CYCLE_ERROR: %1$s");
    }

    /** Arguments: BOM number, replace-plan name. */
    public static ErrorCode getBomReplaceStructError() {
        return new ErrorCode("BOM_REPLACE_STRUCT_ERROR", "BOM_REPLACE_STRUCT_ERROR: %1$s, %2$s");
    }

    /** Argument: plan number. */
    public static ErrorCode getUnapprovedPlan() {
        return new ErrorCode("UNAPPROVED_PLAN", "UNAPPROVED_PLAN: %1$s");
    }

    /** Argument: plan number. */
    public static ErrorCode getPlanAdjustStrategyIsnullError() {
        return new ErrorCode("PLAN_ADJUST_STRATEGY_IS_NULL", "PLAN_ADJUST_STRATEGY_IS_NULL: %1$s");
    }

    /** Argument: org name. */
    public static ErrorCode getPlanScopeEmptyError() {
        return new ErrorCode("PLAN_SCOPE_EMPTY", "PLAN_SCOPE_EMPTY: %1$s");
    }

    /** Argument: org name. */
    public static ErrorCode getPlanScopeNoDataError() {
        return new ErrorCode("PLAN_SCOPE_NO_DATA", "PLAN_SCOPE_NO_DATA: %1$s");
    }

    /** Argument: org name. */
    public static ErrorCode getInvSupplyStrategyEmptyError() {
        return new ErrorCode("INV_SUPPLY_STRATEGY_EMPTY", "INV_SUPPLY_STRATEGY_EMPTY: %1$s");
    }
}
