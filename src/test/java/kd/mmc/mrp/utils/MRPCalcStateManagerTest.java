/*
 * Checks how MRPCalcStateManager instances that share a context id signal one another. A master
 * check thread reports a manual stop or a worker failure, and a worker check thread reports a
 * stale master heartbeat. Each event reaches the recording callback, and the test thread waits for
 * it on a queue with a timeout. Each test stops the thread it started in finally.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

class MRPCalcStateManagerTest {

    /**
     * A blocking queue because the callbacks run on the check threads while the test thread polls.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    private final MRPCalcStateManager.CallBack recorder = new MRPCalcStateManager.CallBack() {
        public void workerTerminated() {
            calls.add("workerTerminated");
        }

        public void masterTerminated() {
            calls.add("masterTerminated");
        }

        public void masterLost() {
            calls.add("masterLost");
        }

        public void manuTerminated() {
            calls.add("manuTerminated");
        }
    };

    /** The check periods are seconds long; the test shortens them to keep the run quick. */
    private MRPCalcStateManager manager(String ctxId) throws Exception {
        MRPCalcStateManager manager = new MRPCalcStateManager(ctxId, recorder);
        // Set by reflection before any check thread starts, so each thread uses the short period
        // from its first round.
        for (String period : new String[]{"masterCheckPeriod", "workerCheckPeriod"}) {
            Field field = MRPCalcStateManager.class.getDeclaredField(period);
            field.setAccessible(true);
            field.setInt(manager, 20);
        }
        return manager;
    }

    private String next() throws InterruptedException {
        // Returns null after five seconds without a call, so a missing callback fails assertEquals
        // instead of hanging the test.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void aManualStopReachesTheMaster() throws Exception {
        String ctxId = UUID.randomUUID().toString();
        MRPCalcStateManager master = manager(ctxId);
        master.startMasterCheckThread();
        try {
            // A static call keyed only by the context id, so the stop reaches the master through
            // the shared state and not through the manager object.
            MRPCalcStateManager.setManuTerminated(ctxId);
            assertEquals("manuTerminated", next());
        } finally {
            // Stops the check thread even when the assertion fails, so it does not keep running
            // into later tests.
            master.stopMasterWorker();
        }
    }

    @Test
    void aWorkersExceptionReachesTheMasterAndTheFirstOneWins() throws Exception {
        String ctxId = UUID.randomUUID().toString();
        MRPCalcStateManager master = manager(ctxId);
        // A second instance with the same context id stands in for a worker that shares state with
        // the master.
        MRPCalcStateManager worker = manager(ctxId);
        master.startMasterCheckThread();
        try {
            worker.setTerminated("first failure");
            // This second report does not replace the first, which is the message the master
            // returns below.
            worker.setTerminated("second failure");
            assertEquals("workerTerminated", next());
            assertEquals("first failure", master.getTerminatedException());
        } finally {
            master.stopMasterWorker();
        }
    }

    @Test
    void aStaleHeartbeatMeansTheMasterIsLost() throws Exception {
        String ctxId = UUID.randomUUID().toString();
        MRPCalcStateManager worker = manager(ctxId);
        // No heartbeat has been stored yet for this fresh context id, so the worker already counts
        // the master as lost.
        assertTrue(worker.isMasterLost());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                .put("mrpcalc-keepalive-" + ctxId, String.valueOf(System.currentTimeMillis() - 79000L));
        worker.startWorkerCheckThread();
        try {
            assertEquals("masterLost", next());
        } finally {
            worker.stopWorkerThread();
        }
    }
}
