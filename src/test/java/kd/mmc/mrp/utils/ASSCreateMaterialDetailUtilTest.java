/*
 * Checks that allocating an order's supply to its requirements caches the order's CPS data, and
 * that building the low-level-code sort object reads that data back onto a child row. The first
 * half runs allocationQty and inspects the ORDER_CPS_QTY map in the store. The second half links a
 * SUB row to the same order and bill keys, then checks the date the row receives.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;

class ASSCreateMaterialDetailUtilTest {

    /**
     * Midnight of the date in the JVM default zone; every date here is built this way, so equal
     * days compare equal as Date values.
     */
    private static Date day(String date) {
        return Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void allocationCachesTheOrdersCpsForItsRequirementAndTheParentReadsItBack() {
        // A store under a fresh random id is empty, so the single cached entry counted below can
        // only come from this allocation.
        MRPRedisStore dStore = MRPCacheManager.getDStore(UUID.randomUUID().toString());
        // SUB order 9400811 / 9400812, covered by 06-12, supplies line 9100711 of bill 9100701
        JSONObject order = JSON.parseObject("{cmaterial: '9100102', billid: '9400811', billentryid: '9400812'}");
        order.put("cpsdate", day("2025-06-12"));
        JSONArray requires = JSON.parseArray("[{billid: '9100701', billentryid: '9100711', demandqty: 20, reqpriority: '1'}]");
        // Fills the store's ORDER_CPS_QTY map from the 20-unit requirement and the order's
        // cpsdate.
        ASSCreateMaterialDetailUtil.allocationQty(dStore, requires, order);

        // one triple {CPS qty, CPS date, require CPS qty}, kept as Java objects
        Map<String, Object> cached = dStore.mapGetAll(ASSCreateMaterialDetailUtil.ORDER_CPS_QTY);
        assertEquals(1, cached.size());
        // The value is an Object[], not JSON, because the store keeps the Java objects as they
        // were put.
        Object[] triple = (Object[]) cached.values().iterator().next();
        assertTrue(triple[0] instanceof BigDecimal && triple[2] instanceof BigDecimal);
        assertEquals(day("2025-06-12"), triple[1]);

        // the FG demand's SUB row supplied by that order (supply date 06-08) takes the order's CPS date
        JSONObject top = JSON.parseObject("{cmaterial: '9100101', cparentbomid: 'B1', crequireqty: 10, cleadtime: 2, isshortage: true}");
        top.put("crequiredate", day("2025-06-20"));
        JSONObject sub = JSON.parseObject("{cmaterial: '9100102', cbomid: 'B1', creplacedata: '0', creplacepriority: '0', cusage: 2,"
                + " crequireqty: 20, csupplyqty: 20, supplybillid: '9400811', supplybillentryid: '9400812',"
                + " billid: '9100701', billentryid: '9100711'}");
        sub.put("crequiredate", day("2025-06-18"));
        sub.put("csupplydate", day("2025-06-08"));
        JSONArray topList = new JSONArray();
        topList.add(top);
        // Only the constructor runs here, so it must set ccpsdate on the child. The SUB row
        // carries the order keys 9400811/9400812 and the bill keys 9100701/9100711 used in the
        // allocation, so it takes the cached 06-12 instead of its own supply date 06-08.
        new ASSSortByLLCObject(dStore, top, "B1", topList, BigDecimal.TEN, Collections.singletonList(sub), false, false, false);
        assertEquals(day("2025-06-12"), sub.getDate("ccpsdate"));
    }
}
