package kd.mmc.mrp.mservice.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.mservice.algorithm.PurchaseOptService.Demand;
import kd.mmc.mrp.mservice.algorithm.PurchaseOptService.Supply;

class PurchaseOptServiceTest {

    private static BigDecimal qty(int n) {
        return BigDecimal.valueOf(n);
    }

    @Test
    void demandsDrawEarlierSuppliesThenStockThenLaterOnes() {
        List<Demand> demands = new ArrayList<>(Arrays.asList(
                new Demand("d-low", qty(5), 1, 100L),
                new Demand("d-high", qty(12), 9, 200L)));
        List<Supply> supplies = new ArrayList<>(Arrays.asList(
                new Supply("s-early", qty(4), 1, 50L, false),
                new Supply("s-ontime", qty(3), 5, 200L, false),
                new Supply("s-ontime-low", qty(3), 1, 200L, false),
                new Supply("stock", qty(4), 0, null, true),
                new Supply("s-late", qty(10), 1, 300L, false)));

        Map<String, Map<String, BigDecimal>> result = PurchaseOptService.purchaseOptCalc(demands, supplies);

        // The higher priority demand goes first: same-date supplies by priority, then the earlier
        // one, then stock, and the rest from the later supply.
        Map<String, BigDecimal> high = result.get("d-high");
        assertEquals(qty(3), high.get("s-ontime"));
        assertEquals(qty(3), high.get("s-ontime-low"));
        assertEquals(qty(4), high.get("s-early"));
        assertEquals(qty(2), high.get("stock"));
        assertEquals(4, high.size());
        // Nothing dated is left before day 100: the rest of the stock, then the later supply.
        Map<String, BigDecimal> low = result.get("d-low");
        assertEquals(qty(2), low.get("stock"));
        assertEquals(qty(3), low.get("s-late"));
        assertEquals(qty(7), supplies.get(4).getQty());
    }
}
