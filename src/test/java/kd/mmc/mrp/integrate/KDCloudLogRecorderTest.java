/*
 * Exercises KDCloudLogRecorder against the stored run log entity mrp_caculate_log. initMRPRunLog
 * is called first to store the log; step and sub-step entries are then created and updated and
 * written by saveStepLog, and deleteRunLog removes the log from both store and cache. The steps
 * helper reloads the stored log and joins each entry as seq:name:processdata:result.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KDCloudLogRecorderTest {

    private static String steps(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "mrp_caculate_log").getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("entrystepseq") + ":" + e.getString("entrystepname") + ":" + e.get("entryprocessdata")
                        + ":" + e.get("entryresult"))
                .collect(Collectors.joining(", "));
    }

    @Test
    void stepsAndSubStepsAreWrittenToTheStoredRunLog() {
        ORM orm = ORM.create();
        DynamicObject runLog = orm.newDynamicObject("mrp_caculate_log");
        runLog.set("number", "LOG-REC-1");
        KDCloudLogRecorder recorder = new KDCloudLogRecorder(orm, runLog);
        // The id is read only after initMRPRunLog, which stores the log.
        recorder.initMRPRunLog();
        Object id = runLog.getPkValue();

        recorder.createStepLog(3, "fetch");
        // Each sub-step names its parent step's seq and is stored with a compound seq such as 3-1.
        recorder.createSubStepLog(1, "requires", 3);
        recorder.createSubStepLog(2, "supplies", 3);
        // Index 1 lands on the second sub-step, 3-2, as the stored result shows, so the index
        // counts from zero.
        recorder.updateSubStepLog(1, "entryprocessdata", 7);
        // This 300-character message is stored cut to 250 characters, as checked after saving.
        recorder.updateStepLog("entrydetailmsg", "x".repeat(300));
        recorder.updateStepLog("entryresult", "A");
        // getLogIdx reads 3 after one step and two sub-steps.
        assertEquals(3, recorder.getLogIdx());
        recorder.saveStepLog(true);

        // Entries given no process data read 0, and the result set through updateStepLog shows on
        // the step alone.
        assertEquals("3:fetch:0:A, 3-1:requires:0:null, 3-2:supplies:7:null", steps(id));
        assertEquals(250, BusinessDataServiceHelper.loadSingle(id, "mrp_caculate_log")
                .getDynamicObjectCollection("entryentity").get(0).getString("entrydetailmsg").length());

        recorder.deleteRunLog();
        assertFalse(orm.exists("mrp_caculate_log", id));
        // Deleting clears the cached copy as well as the stored row.
        assertNull(BusinessDataServiceHelper.loadSingleFromCache(id, "mrp_caculate_log"));
    }

    @Test
    void aRunLogWithAPresetIdIsStoredByTheSavePath() {
        ORM orm = ORM.create();
        DynamicObject runLog = orm.newDynamicObject("mrp_caculate_log");
        // With an id set before initMRPRunLog, the log is still stored and can be loaded by that
        // id.
        long id = orm.genLongId("mrp_caculate_log");
        runLog.set("id", id);
        runLog.set("number", "LOG-REC-2");
        new KDCloudLogRecorder(orm, runLog).initMRPRunLog();
        assertEquals("LOG-REC-2", BusinessDataServiceHelper.loadSingle(id, "mrp_caculate_log").getString("number"));
    }
}
