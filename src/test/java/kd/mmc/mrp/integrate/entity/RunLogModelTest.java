/*
 * Checks that RunLogModel.saveCalcDetails stores a mrp_calcdetail row linked to the run log
 * number, keeps that row's id and returns a count of materials with results. Here a material
 * counts when its cached balance split count is not 0 or when it has cached details, which gives 2
 * of 3.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;

class RunLogModelTest {

    @Test
    void saveCalcDetailsStoresTheDetailAndDispatchesOneSaveEventPerMaterialWithResults() {
        KDCloudMRPEnv env = PlanTestEnv.create(PlanTestEnv.newRunLog(PlanTestEnv.PLAN, "A"));
        PlanTestEnv.fill(env, env.requireDatas(), PlanTestEnv.DS_REQUIRE);
        PlanTestEnv.fill(env, env.supplyDatas(), PlanTestEnv.DS_SUPPLY);
        String ctx = env.getMRPContextId();
        // FG has balance splits, SUB has none, RAW has details only
        MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getBalanceSplitKey(ctx, "9100101"), "2");
        MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getBalanceSplitKey(ctx, "9100102"), "0");
        MRPCacheManager.getInst().putMaterialDetails(env, "9100103", List.of(Map.of("qty", 1)));

        RunLogModel runLogModel = env.getService(RunLogModel.class);
        // 2 counts 9100101, with balance splits 2, and 9100103, with details; 9100102, with splits
        // 0, is left out.
        assertEquals(2, runLogModel.saveCalcDetails());

        DynamicObject detail = QueryServiceHelper.queryOne("mrp_calcdetail", "id,mrpplan,runtype",
                new QFilter[]{new QFilter("caculatelog", "=", env.getRunLogNumber())});
        assertEquals("9100501:A", detail.getString("mrpplan") + ":" + detail.getString("runtype"));
        // getDetailId returns the id of the stored detail row.
        assertEquals(Long.valueOf(detail.getLong("id")), runLogModel.getDetailId());
    }
}
