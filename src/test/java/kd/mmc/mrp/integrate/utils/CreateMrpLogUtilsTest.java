/*
 * Checks that CreateMrpLogUtils.createMrpLog builds an unsaved run log for a plan and org, filled
 * with the org, run type, plan program, status flags and plan tags. A data version sets hisno to
 * the active history entry, and a null version leaves it unset. Once saved, the log starts an
 * environment through MRPIntegrateFactory whose run log number and plan id match.
 */
package kd.mmc.mrp.integrate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

class CreateMrpLogUtilsTest {

    @Test
    void theLogOfAPlanAndOrgIsBuiltUnsavedAndStartsARunOnceStored() {
        PlanTestEnv.load();
        // The true, false and true flags in this call come back as isllc, isbomcheck and
        // isallowdateinpast in the joined string below.
        DynamicObject log = CreateMrpLogUtils.createMrpLog(PlanTestEnv.PLAN, PlanTestEnv.ORG, true, 0L, false, true, 0L);
        assertFalse(ORM.create().exists("mrp_caculate_log", log.getPkValue()));
        assertEquals("PTE-ORG1|A|MRP|9100501|PTE-PLAN|mrp_planprogram|D|true|false|true|C|true",
                String.join("|", log.getDynamicObject("createorg").getString("number"), log.getString("runtype"),
                        log.getString("plantype"), log.getString("plangram"), log.getString("programnumber"),
                        log.getString("plangramentity"), log.getString("calculatestatus"), log.getString("isllc"),
                        log.getString("isbomcheck"), log.getString("isallowdateinpast"), log.getString("status"),
                        log.getString("iscommon")));
        assertEquals(List.of(PlanTestEnv.PLAN_TAG), log.getDynamicObjectCollection("plantags").stream()
                .map(tag -> tag.getLong("fbasedataid_id")).collect(Collectors.toList()));

        DynamicObject versioned = CreateMrpLogUtils.createMrpLog(PlanTestEnv.PLAN, PlanTestEnv.ORG, false,
                PlanTestEnv.DATA_VERSION, false, false, 0L);
        assertEquals(PlanTestEnv.HIS_ENTRY_ACTIVE, versioned.get("hisno"));
        // no version at all: no history entry is looked up
        assertNull(CreateMrpLogUtils.createMrpLog(PlanTestEnv.PLAN, PlanTestEnv.ORG, false, null, false, false, null)
                .get("hisno"));

        // createMrpLog left the log unstored, so it is saved before an environment is built on it.
        ORM.create().save(log);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(log);
        // initRuntimeEnv runs before the run log number and plan id are read.
        env.initRuntimeEnv();
        assertEquals(log.getString("number"), env.getRunLogNumber());
        assertEquals("9100501", env.getPlanId());
    }
}
