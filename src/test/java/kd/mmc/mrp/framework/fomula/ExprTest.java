/*
 * Checks that a condition formula that fails to parse stops environment initialisation. A copy of
 * plan 9500002 gets an unbalanced condition, and initRuntimeEnv must throw an MRPBizException with
 * code FORMULA_PARSE_FAILED, the raw formula text as its message and a ParseException as its
 * cause.
 */
package kd.mmc.mrp.framework.fomula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class ExprTest {

    @Test
    void aConditionThatDoesNotParseStopsThePlanWithFormulaParseFailed() {
        KDCloudMRPEnv env = PlanTestEnv.createUninitialised(PlanTestEnv.copyPlan(9500002L,
                plan -> plan.getJSONArray("pentryentity").getJSONObject(1).put("pentryfruncondition", "(QTY > 4")));
        MRPBizException e = assertThrows(MRPBizException.class, env::initRuntimeEnv);
        assertEquals("FORMULA_PARSE_FAILED", e.getErrorCode().getCode());
        assertEquals("(QTY > 4", e.getMessage());
        assertInstanceOf(ParseException.class, e.getCause());
    }
}
