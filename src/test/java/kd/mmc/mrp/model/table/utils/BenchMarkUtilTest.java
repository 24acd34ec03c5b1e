/*
 * Tests BenchMarkUtil's storage helpers for benchmark merge data. Id lists are written into large
 * text fields, and objects are saved in batches that flush once the batch size is reached or when
 * forced. Group entries are inserted through the util's SQL. The batch handlers then replace the
 * stored material and plan ids with numbers. The objects depend on one another's generated primary
 * keys, so the save order matters: step, then group, then a process record that points at the
 * step.
 */
package kd.mmc.mrp.model.table.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.PlanTestEnv;

class BenchMarkUtilTest {

    private static final String RUN = "PTE-BM-RUN";
    private static final String FG = String.valueOf(PlanTestEnv.FG);
    private static final String SUB = String.valueOf(PlanTestEnv.SUB);
    /**
     * Material ids are passed to the helpers as Strings.
     */
    private static final String RAW = String.valueOf(PlanTestEnv.RAW);

    @Test
    void savedGroupsEntriesAndMergeStepsGetMaterialNumbersForTheirIds() {
        PlanTestEnv.load();
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan");
        plan.set("id", 9280871L);
        plan.set("number", "PTE-RP");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // One StringBuilder is passed to every setLargeTextValueByCol call and is reused for each
        // field.
        StringBuilder sb = new StringBuilder();
        // a merge step and a merge group as BOMStructDataTable records them: FG replaced, benchmarked
        // against RAW through SUB
        DynamicObject step = BusinessDataServiceHelper.newDynamicObject("mrp_benchmprocessentry");
        BenchMarkUtil.setLargeTextValueByCol(step, "groupintersectid", sb, ",", List.of(FG, RAW));
        BenchMarkUtil.setLargeTextValueByCol(step, "bygroupintersectid", sb, ",", List.of(SUB));
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("mrp_benchmarkmgroup");
        group.set("runlognumber", RUN);
        BenchMarkUtil.setLargeTextValueByCol(group, "benchreplacemidgroup", sb, ",", List.of(FG));
        BenchMarkUtil.setLargeTextValueByCol(group, "benchmarkmidgroup", sb, ",", List.of(RAW));
        BenchMarkUtil.setLargeTextValueByCol(group, "relybenchmidgroup", sb, ",", List.of(SUB, RAW));
        BenchMarkUtil.setLargeTextValueByCol(group, "benchlinkmidgroup", sb, ",", List.of(FG, SUB, RAW));
        BenchMarkUtil.setLargeTextValueByCol(group, "replaceplanidgroup", sb, ",", List.of("9280871"));
        List<DynamicObject> buffer = new ArrayList<>(List.of(step));
        BenchMarkUtil.batchSaveObj(buffer, 2, false);
        // One object is under the batch size of 2, so nothing is saved yet and the step has no
        // primary key.
        assertNull(step.getPkValue());
        buffer.add(group);
        // With the group added, the buffer reaches the batch size and is saved.
        BenchMarkUtil.batchSaveObj(buffer, 2, false);
        // the process record whose entry the step is (one table, two entities)
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mrp_benchmprocessrecord");
        record.set("runlognumber", RUN);
        // The record's entry takes the step's generated id, so the step must have been saved
        // before this line.
        record.getDynamicObjectCollection("entryentity").addNew().set("id", step.getPkValue());
        buffer.add(record);
        BenchMarkUtil.batchSaveObj(buffer, 2, true);
        // The final true flushes whatever is left, however small, and leaves the buffer empty.
        assertEquals(0, buffer.size());

        // the path runs from the benchmark material (RAW) to the replaced one (FG)
        List<Object[]> entries = new ArrayList<>();
        Long groupId = (Long) group.getPkValue();
        // Path RAW, SUB, FG, with SUB as the material relied on. The first path member becomes the
        // benchmark material and the last the replaced material.
        entries.add(BenchMarkUtil.getInertEntryValues(groupId, List.of(RAW, SUB, FG), 1, Set.of(SUB)));
        BenchMarkUtil.batchSaveEntry(BenchMarkUtil.getInsertSql(), entries, 100, true);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(group.getPkValue(), "mrp_benchmarkmgroup");
        DynamicObject entry = saved.getDynamicObjectCollection("entryentity").get(0);
        // The stored link path id tag lists the path in reverse: FG, SUB, RAW.
        assertEquals(FG + ":" + RAW + ":" + FG + "," + SUB + "," + RAW, entry.get("benchreplacematerial") + ":"
                + entry.get("benchmaterial") + ":" + entry.get("linkpathid_tag"));

        // Both handlers run with an empty map and a batch size of 1 for this run's number, and
        // they fill the number fields from the stored ids.
        BenchMarkUtil.batchHandleMGroup(new HashMap<>(), 1, RUN);
        BenchMarkUtil.batchHandleProcessRecord(new HashMap<>(), 1, RUN);
        saved = BusinessDataServiceHelper.loadSingle(group.getPkValue(), "mrp_benchmarkmgroup");
        entry = saved.getDynamicObjectCollection("entryentity").get(0);
        // Group fields join numbers with a full-width comma. The entry's link path puts each
        // number on its own line, separated by carriage return and line feed.
        assertEquals("PTE-FG\uff0cPTE-SUB\uff0cPTE-RAW|PTE-SUB\uff0cPTE-RAW|PTE-RP"
                + "|PTE-FG\r\nPTE-SUB\r\nPTE-RAW|PTE-SUB",
                saved.get("benchlinkmgroup") + "|" + saved.get("relybenchmgroup") + "|" + saved.get("replaceplangroup")
                        + "|" + entry.get("linkpath") + "|" + entry.get("relymaterials"));
        step = BusinessDataServiceHelper.loadSingle(step.getPkValue(), "mrp_benchmprocessentry");
        // The step's two intersect fields get their numbers too, FG and RAW in the order the ids
        // were stored.
        assertEquals("PTE-FG\uff0cPTE-RAW|PTE-SUB", step.get("groupintersect") + "|" + step.get("bygroupintersect"));
    }
}
