package kd.mmc.mrp.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;

class MRPRedisStoreTest {

    @Test
    void theCpsFiguresOfAnOrderComeBackAsBigDecimalDateBigDecimal() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        MRPRedisStore store = MRPCacheManager.getDStore(env.getMRPContextId());
        Date cpsDate = new Date(1750204800000L);
        JSONObject supply = new JSONObject();
        supply.put("cmaterial", "9100103");
        supply.put("billid", "9100703");
        supply.put("billentryid", "9100714");
        supply.put("cpsdate", cpsDate);
        JSONObject require = new JSONObject();
        require.put("billid", "9100701");
        require.put("billentryid", "9100711");
        require.put("demandqty", new BigDecimal("10"));
        ASSCreateMaterialDetailUtil.allocationQty(store, new JSONArray(List.of(require)), supply);

        // The reader casts the cached array back to BigDecimal, Date, BigDecimal.
        JSONObject detail = new JSONObject();
        detail.put("cmaterial", "9100103");
        detail.put("supplybillid", "9100703");
        detail.put("supplybillentryid", "9100714");
        detail.put("billid", "9100701");
        detail.put("billentryid", "9100711");
        detail.put("crequireqty", new BigDecimal("10"));
        ASSSortByLLCObject sorted = new ASSSortByLLCObject(store, new JSONObject(), "0",
                new JSONArray(List.of(detail)), BigDecimal.TEN, new ArrayList<>(), false, false, false);
        JSONObject sub = sorted.getSubEntrys().get(0);
        assertSame(cpsDate, sub.get("ccpsdate"));
        assertEquals(BigDecimal.ZERO, sub.get("crequirecpsqty"));
    }

    @Test
    void mapsAndBooleansStayTypedAndReadsGiveNewOrEmptyResults() {
        KDCloudMRPEnv env = PlanTestEnv.create();
        MRPRedisStore store = MRPCacheManager.getDStore(env.getMRPContextId());
        assertSame(store, MRPCacheManager.getDStore(env.getMRPContextId()));

        // FlexFieldDataTable keeps per material a Map of flex field -> Boolean "affects plan".
        Map<String, Boolean> settings = new HashMap<>();
        settings.put("color", Boolean.TRUE);
        settings.put("size", Boolean.FALSE);
        Map<String, Object> byMaterial = new HashMap<>();
        byMaterial.put(String.valueOf(PlanTestEnv.FG), settings);
        store.mapMSet("materialExtPropSettings", byMaterial);
        assertEquals(Set.of("color"),
                new FlexFieldDataTable(env, true).reloadMterialExtendPropSettings(store, String.valueOf(PlanTestEnv.FG)));

        // mapMGet hands out a new map the caller may fill (FlexFieldDataTable adds database rows).
        Map<String, Object> read = store.mapMGet("materialExtPropSettings", String.valueOf(PlanTestEnv.FG), "absent");
        assertEquals(Set.of(String.valueOf(PlanTestEnv.FG)), read.keySet());
        read.put("other", "x");
        assertEquals(0, store.mapMGet("materialExtPropSettings", "other").size());

        assertEquals(0, MRPCacheManager.getInst().getSubDataMap(env, "absent").size());
        assertFalse(MRPCacheManager.getInst().getMaterialDetails2(env, String.valueOf(PlanTestEnv.FG)).hasNext());
    }
}
