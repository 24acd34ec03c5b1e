package kd.mmc.mrp.framework.fomula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.impl.DataLoader;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

class ExprTest {

    /**
     * Stores a copy of the fixture's plan under the given id whose entity priority factor carries
     * the condition; returns a new run log on it.
     */
    private static long planWithCondition(long planId, String condition) {
        PlanTestEnv.load();
        try (InputStream in = PlanTestEnv.class.getResourceAsStream("plan-env.json")) {
            JSONObject plan = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("mrp_planprogram").getJSONObject(0);
            plan.put("id", planId);
            plan.put("number", "PTE-PLAN-" + planId);
            for (String entry : new String[]{"orgentryentity", "scentryentity"}) {
                for (int i = 0; i < plan.getJSONArray(entry).size(); i++) {
                    plan.getJSONArray(entry).getJSONObject(i).remove("id");
                }
            }
            plan.getJSONArray("pentryentity").getJSONObject(1).put("pentryfruncondition", condition);
            JSONObject data = new JSONObject();
            data.put("mrp_planprogram", new JSONArray(List.of(plan)));
            DataLoader.load(new StringReader(data.toJSONString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PlanTestEnv.newRunLog(planId, "A");
    }

    @Test
    void thePlanPriorityConditionIsParsedOnceAndEvaluatedOnRequirementRows() {
        KDCloudMRPEnv env = PlanTestEnv.create(
                planWithCondition(9500001L, "(QTY > 4 or BILLNUMBER = 'PTE-SO-2') and MATERIAL = 9100101"));
        Expr condition = env.getPriorityRelations().get(PlanTestEnv.ORG + "pentryentity")
                .getRequirePrioritys().get(0).getDefineByCol("fpriority1").getCondition();

        RequirementDataTable requires = env.requireDatas();
        PlanTestEnv.fill(env, requires, PlanTestEnv.DS_REQUIRE);
        List<String> matched = new ArrayList<>();
        for (int i = 0; i < requires.size(); i++) {
            ExprContext ctx = new ExprContext();
            ctx.addPreDefinedParam("require", requires.fetchRow(i));
            if (Boolean.TRUE.equals(condition.evaluate(ctx))) {
                matched.add(requires.getValue("BILLNUMBER", i) + ":" + requires.getValue("QTY", i));
            }
        }
        // FG 10 (PTE-SO-1) passes on quantity, FG 4 on its bill number; SUB 5 is another material.
        matched.sort(null);
        assertEquals(List.of("PTE-SO-1:10.0", "PTE-SO-2:4.0"), matched);
    }

    @Test
    void aConditionThatDoesNotParseStopsThePlanWithFormulaParseFailed() {
        KDCloudMRPEnv env = PlanTestEnv.createUninitialised(planWithCondition(9500002L, "(QTY > 4"));
        MRPBizException e = assertThrows(MRPBizException.class, env::initRuntimeEnv);
        assertEquals("FORMULA_PARSE_FAILED", e.getErrorCode().getCode());
        assertEquals("(QTY > 4", e.getMessage());
        assertInstanceOf(ParseException.class, e.getCause());
    }
}
