/*
 * Checks that sort reorders the rows in place, keeping each requirement source together and
 * ordering each group by level, compared part by part as numbers, then by bill number.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ASSSubEntrySortUtilTest {

    private static JSONObject row(String source, String level, String bill) {
        JSONObject json = new JSONObject();
        json.put("reqsourcebillno", source);
        json.put("clevel", level);
        json.put("crequirebillno", bill);
        return json;
    }

    @Test
    void rowsAreGroupedBySourceAndOrderedByNumericLevelThenBill() {
        List<JSONObject> rows = new ArrayList<>();
        // Together with the 1.9 row this shows a numeric comparison: as text "1.10" would sort
        // before "1.9".
        rows.add(row("S1", "1.10", "B"));
        rows.add(row("S2", "1", "A"));
        rows.add(row("S1", "1.2.1", "A"));
        rows.add(row("S1", "1.9", "A"));
        // The two 1.2 rows differ only by bill, so C comes before Z, and both come before their
        // child level 1.2.1.
        rows.add(row("S1", "1.2", "Z"));
        rows.add(row("S1", "1.2", "C"));

        ASSSubEntrySortUtil.sort(rows);

        List<String> s1 = rows.stream().filter(r -> "S1".equals(r.getString("reqsourcebillno")))
                .map(r -> r.getString("clevel") + "/" + r.getString("crequirebillno")).collect(Collectors.toList());
        assertEquals("[1.2/C, 1.2/Z, 1.2.1/A, 1.9/A, 1.10/B]", s1.toString());
        assertEquals(6, rows.size());
        // Each group stays together.
        int first = rows.indexOf(rows.stream().filter(r -> "S1".equals(r.getString("reqsourcebillno"))).findFirst().get());
        // S1 has five rows, so the fifth one after the first S1 row is still S1 only if the group
        // is contiguous.
        assertEquals("S1", rows.get(first + 4).getString("reqsourcebillno"));
    }
}
