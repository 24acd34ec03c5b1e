package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.cache.MRPCacheManager;

class ASSSortByLLCObjectTest {

    static Date day(String date) {
        return Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The top demand: 10 FG due 06-20 with lead time 2, no supply of its own, made by BOM B1. */
    static JSONObject top() {
        JSONObject json = new JSONObject();
        json.put("cmaterial", "9100101");
        json.put("reqsourcebillno", "PTE-SO-1");
        json.put("cparentbomid", "B1");
        json.put("crequireqty", new BigDecimal("10"));
        json.put("crequiredate", day("2025-06-20"));
        json.put("cleadtime", 2);
        json.put("isshortage", true);
        json.put("csupplytypef7", "mrp_assplansupply");
        return json;
    }

    /** A component row of B1: required qty and date, and the purchase supply matched to it. */
    static JSONObject child(String material, String replaceData, String priority, String usage, String reqQty,
            String reqDate, String supDate) {
        JSONObject json = new JSONObject();
        json.put("cmaterial", material);
        json.put("reqsourcebillno", "PTE-SO-1");
        json.put("cbomid", "B1");
        json.put("creplacedata", replaceData);
        json.put("creplacepriority", priority);
        json.put("cusage", new BigDecimal(usage));
        json.put("crequireqty", new BigDecimal(reqQty));
        json.put("crequiredate", day(reqDate));
        json.put("csupplyqty", new BigDecimal(reqQty));
        json.put("csupplydate", day(supDate));
        json.put("csupplytypef7", "pm_purorderbill");
        return json;
    }

    static ASSSortByLLCObject sort(JSONObject top, List<JSONObject> children) {
        JSONArray topList = new JSONArray();
        topList.add(top);
        return new ASSSortByLLCObject(MRPCacheManager.getDStore(UUID.randomUUID().toString()), top, "B1", topList,
                new BigDecimal("10"), children, false, false, false);
    }

    @Test
    void theTopDemandIsCoveredAsFarAsItsScarcestMaterialAndWhenItsLatestArrives() {
        JSONObject top = top();
        // SUB (2 per FG): 12 on 06-10 and 8 on 06-19, the latter after the component date 06-18
        JSONObject sub1 = child("9100102", "0", "0", "2", "12", "2025-06-18", "2025-06-10");
        JSONObject sub2 = child("9100102", "0", "0", "2", "8", "2025-06-18", "2025-06-19");
        // RAW (1.5 per FG): 15 on 06-15
        JSONObject raw = child("9100103", "0", "0", "1.5", "15", "2025-06-18", "2025-06-15");
        ASSSortByLLCObject sorted = sort(top, Arrays.asList(sub1, sub2, raw));

        // SUB covers 20 / 2 = 10 FG by 06-19 + 2 = 06-21, RAW 15 / 1.5 = 10 FG by 06-17: the latest counts
        assertEquals(day("2025-06-21"), sorted.getEntry().getDate("cpsdate"));
        assertEquals(0, new BigDecimal("10").compareTo(sorted.getEntry().getBigDecimal("demandqty")));
        // in time for the FG date (supply + lead time <= 06-20): SUB 12 / 2 = 6 FG, RAW 10 FG; the minimum counts
        assertEquals(0, new BigDecimal("6").compareTo(top.getBigDecimal("crequirecpsqty")));
        assertEquals(day("2025-06-21"), top.getDate("ccpsdate"));
        assertEquals(day("2025-06-12"), sub1.getDate("pcpsdate"));
        assertEquals(0, new BigDecimal("12").compareTo(sub1.getBigDecimal("crequirecpsqty")));
        assertEquals(0, new BigDecimal("8").compareTo(sub2.getBigDecimal("cshortageqty")));
        assertEquals(Arrays.asList(top, sub1, sub2, raw), sorted.getSubEntrys());
    }

    @Test
    void theAlternativesOfAReplaceGroupAddUp() {
        JSONObject top = top();
        // replace group R9: 8 SUB (2 per FG) on 06-10 first, then 9 RAW (1.5 per FG) on 06-16
        JSONObject sub = child("9100102", "R9", "1", "2", "8", "2025-06-18", "2025-06-10");
        JSONObject raw = child("9100103", "R9", "2", "1.5", "9", "2025-06-18", "2025-06-16");
        ASSSortByLLCObject sorted = sort(top, Arrays.asList(sub, raw));

        // 8 / 2 = 4 FG by 06-12 plus 9 / 1.5 = 6 FG by 06-18: all 10 FG, by the later date
        assertEquals(day("2025-06-18"), sorted.getEntry().getDate("cpsdate"));
        assertEquals(0, new BigDecimal("10").compareTo(top.getBigDecimal("crequirecpsqty")));
    }
}
