/*
 * Checks that the upgrade hook makes a material plan created by org 1 usable by org 100000 but not
 * by org 200000. The helper counts the plans that the base-data control filter lets an org use.
 * The test saves one plan, confirms that org 100000 cannot use it yet, runs the hook and counts
 * again.
 */
package kd.mmc.mrp.mservice.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

class ReCalcMaterialPlanCtrlUpgradeServiceTest {

    private static int usableBy(long org) {
        // Counts the rows that the org's base-data filter admits, so the count is 1 when the saved
        // plan is usable by the org and 0 when it is not.
        return QueryServiceHelper.query("mrp_materialplan", "id",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("mrp_materialplan", org)}).size();
    }

    @Test
    void theRecalculationPlanBecomesUsableByTheRootOrg() {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("mrp_materialplan");
        plan.set("id", 2157497166455669760L);
        plan.set("createorg", 1L);
        ORM.create().save(plan);
        // This baseline of 0 shows that the later count of 1 comes from the upgrade and not from
        // the save.
        assertEquals(0, usableBy(100000L));

        UpgradeResult result = new ReCalcMaterialPlanCtrlUpgradeService().afterExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertEquals(1, usableBy(100000L));
        // The upgrade opens the plan to org 100000 only, so another org still counts 0.
        assertEquals(0, usableBy(200000L));
    }
}
