/*
 * Checks how SnapshotDataIntegrateUtils finds the data version and history entry of a stored run
 * log, by run number or by environment, giving an empty map or null for runs without them. It also
 * checks how a versioned run reads bills: from the live table while no snapshot exists, and from
 * the snapshot once one is loaded. A second test checks that the latest snapshot table for a
 * version and table is the one with the newest createtime.
 */
package kd.mmc.mrp.integrate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.DataLoader;
import kd.mmc.mrp.PlanTestEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

class SnapshotDataIntegrateUtilsTest {

    @Test
    void aRunLogIsLinkedToItsDataVersionAndHistoryEntry() throws Exception {
        PlanTestEnv.load();
        DynamicObject log = CreateMrpLogUtils.createMrpLog(PlanTestEnv.PLAN, PlanTestEnv.ORG, false,
                PlanTestEnv.DATA_VERSION, false, false, 0L);
        ORM.create().save(log);
        String number = log.getString("number");

        Map<String, Long> ids = new HashMap<>();
        ids.put("versionId", PlanTestEnv.DATA_VERSION);
        ids.put("hisEntryId", PlanTestEnv.HIS_ENTRY_ACTIVE);
        assertEquals(ids, SnapshotDataIntegrateUtils.getDsIdsByRunLogNumber(number));
        assertEquals(Long.valueOf(PlanTestEnv.DATA_VERSION), SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(number));
        // An unknown run number gives an empty map, and a stored run without a version gives a
        // null version id.
        assertEquals(Map.of(), SnapshotDataIntegrateUtils.getDsIdsByRunLogNumber("PTE-NO-SUCH-RUN"));
        assertNull(SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber("PTE-RUN-A"));

        KDCloudMRPEnv env = (KDCloudMRPEnv) MRPIntegrateFactory.createMRPEnv(log);
        env.initRuntimeEnv();
        // Keyed by dataversion and hisno here, unlike the versionId and hisEntryId keys of
        // getDsIdsByRunLogNumber.
        assertEquals(Map.of("dataversion", PlanTestEnv.DATA_VERSION, "hisno", PlanTestEnv.HIS_ENTRY_ACTIVE),
                SnapshotDataIntegrateUtils.getDataVersionInfoByCtx(env));
        // without a snapshot of the bills at the version, the versioned run reads the live bills
        LinkedHashSet<String> cols = new LinkedHashSet<>(List.of("MATERIAL"));
        // 3 is the number of rows the unversioned fetch also returns in the data fetcher test.
        assertEquals(3, env.createDataFetcher().fetchDatas(String.valueOf(PlanTestEnv.DS_REQUIRE), cols).getData().count("MATERIAL", false));
        // with one, it reads the bills as they were at the version: here PTE-SO-1 alone
        DataLoader.load(new StringReader("{\"pte_srcbill@" + PlanTestEnv.DATA_VERSION + "\": [{\"id\": 9100791,"
                + " \"billno\": \"PTE-SO-1\", \"billtype\": \"D\", \"org\": {\"@ref\": \"bos_org\", \"id\": 9100001},"
                + " \"runlog\": \"\", \"entryentity\": [{\"id\": 9100792, \"seq\": {\"@int\": 1},"
                + " \"material\": {\"@ref\": \"bd_material\", \"id\": 9100101}, \"qty\": 10.0,"
                + " \"bizdate\": {\"@date\": \"2025-06-20\"}, \"unit\": {\"@ref\": \"bd_measureunits\", \"id\": 9100011}}]}]}"));
        // The snapshot is loaded into an entity named pte_srcbill@ followed by the version id,
        // holding one bill with one entry line, so one row is read.
        assertEquals(1, env.createDataFetcher().fetchDatas(String.valueOf(PlanTestEnv.DS_REQUIRE), cols).getData().count("MATERIAL", false));
    }

    @Test
    void theLatestSnapshotTableIsTheNewestRecordedForTheVersionAndTable() throws Exception {
        // The two snapshot rows share version and table name and differ only in snapshot name and
        // createtime, a day apart.
        DataLoader.load(new StringReader("{\"msplan_snaptable\": ["
                + "{\"id\": 9100961, \"dataversion\": 9100901, \"tablename\": \"t_pte_srcbill\","
                + " \"snaptablename\": \"t_pte_srcbill_s1\", \"createtime\": {\"@date\": \"2025-06-01 09:00:00\"}},"
                + "{\"id\": 9100962, \"dataversion\": 9100901, \"tablename\": \"t_pte_srcbill\","
                + " \"snaptablename\": \"t_pte_srcbill_s2\", \"createtime\": {\"@date\": \"2025-06-02 09:00:00\"}}]}"));
        // t_pte_srcbill_s2 was created a day after s1, so it is the latest.
        assertEquals("t_pte_srcbill_s2",
                SnapshotDataIntegrateUtils.queryLatestSnapTableName(PlanTestEnv.DATA_VERSION, "scm", "t_pte_srcbill"));
        // A version with no snapshot rows gives null.
        assertNull(SnapshotDataIntegrateUtils.queryLatestSnapTableName(9100999L, "scm", "t_pte_srcbill"));
    }
}
