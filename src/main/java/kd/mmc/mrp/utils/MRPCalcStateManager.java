/*
 * Coordinates the master and workers of one MRP calculation through a distributed cache keyed by
 * the context id. One key holds a single termination state, one holds the worker's reported
 * exception, and one holds the master's last heartbeat in epoch milliseconds. Workers poll for a
 * master termination or a stale heartbeat. The master polls for worker or manual termination and
 * refreshes its heartbeat. Each detected event goes to the CallBack, after which polling stops. A
 * static runners set shared across the JVM keeps a single jmap histogram thread alive while any
 * calculation is registered.
 */
package kd.mmc.mrp.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContextCreator;
import kd.bos.eye.api.memobj.Meminfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/***
 * 基于分布式缓存的MRP计算状态管理器
 */
public class MRPCalcStateManager {

    private final String mrpContextId;

    /**
     * The cache is static and shared by every instance; only the context id in each key separates
     * calculations.
     */
    static private DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    private final String stateKey;
    private final String exceptionKey;
    private final String keepAliveKey;

    private final static String STATE_TERMINATED = "terminated";
    private final static String STATE_MASTER_TERMINATED = "master_terminated";
    private final static String STATE_MANUTERMINATED = "manu_terminated";

    public interface CallBack {
        void workerTerminated();
        void masterTerminated();
        void masterLost();
        void manuTerminated();
    }

    private CallBack callback;

    /**
     * Keys are built once here; the callback is later invoked from Timer threads, not from the
     * constructing thread.
     */
    public MRPCalcStateManager(String mrpContextId, CallBack callback) {
        this.mrpContextId = mrpContextId;
        this.stateKey = makeStateKey();
        this.exceptionKey = makeExceptionKey();
        this.keepAliveKey = makeKeepAliveKey();
        this.callback = callback;
    }

    /**
     * This static twin of makeStateKey lets setManuTerminated flag a calculation from just its id,
     * so it must produce the same string as the instance version.
     */
    private static String makeStateKey(String mrpContextId) {
        return "mrpcalc-state-" + mrpContextId;
    }

    private String makeStateKey() {
        return "mrpcalc-state-" + mrpContextId;
    }

    private String makeExceptionKey() {
        return "mrpcalc-exception-" + mrpContextId;
    }

    private String makeKeepAliveKey() {
        return "mrpcalc-keepalive-" + mrpContextId;
    }


    private int masterCheckPeriod = 10000;
    private int workerCheckPeriod = 10000;
    private int masterKeepAlivePeriod = 30000;
    /**
     * With a 30 s heartbeat, a 78 s timeout tolerates two missed beats (60 s) and declares the
     * master lost at the third (90 s).
     */
    private long masterKeepAliveTimeout = 78000l;

    private Timer timer = null;
    private Timer keepAliveTimer = null;

    public void startWorkerCheckThread() {

        this.timer = new Timer();
        // The first check runs 10 s after start and then every 10 s.
        this.timer.scheduleAtFixedRate(workerTimeTask, workerCheckPeriod, workerCheckPeriod);
    }

    public void startMasterCheckThread() {

        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(masterTimeTask, masterCheckPeriod, masterCheckPeriod);
        this.keepAliveTimer = new Timer();
        // The first timed heartbeat comes after 10 ms, but setKeepAlive also runs right away so
        // the key exists immediately; isMasterLost treats a missing key as lost.
        this.keepAliveTimer.scheduleAtFixedRate(keepAliveTimeTask, 10, masterKeepAlivePeriod);
        setKeepAlive();
    }


    /**
     * Synchronized with a null check, so calls from the worker task and from outside are harmless
     * when repeated. Removing the id from runners can let the memory thread end once the set is
     * empty.
     */
    public synchronized void stopWorkerThread() {
        if (this.timer != null) {
            runners.remove(mrpContextId);
            this.timer.cancel();
            this.timer = null;
        }
    }

    public synchronized void stopMasterWorker() {

        if (this.timer != null) {
            runners.remove(mrpContextId);
            this.timer.cancel();
            this.timer = null;
            // The heartbeat timer is only cancelled here, together with the check timer, matching
            // startMasterCheckThread, which starts both.
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
        }
    }

    private final TimerTask workerTimeTask = new TimerTask() {

        @Override
        public void run() {

            ExceptionRecordUtil.executeTryCatchRecordLog(() ->  {
                // Explicit termination is checked before heartbeat age, so a master that
                // terminated and then stopped beating is reported as masterTerminated, not
                // masterLost.
                if (isMasterTerminated()) {
                    callback.masterTerminated();
                    stopWorkerThread();
                }
                else if (isMasterLost()) {
                    callback.masterLost();
                    stopWorkerThread();
                }
                return null;
            }, "MRPCalcStateManager");
        }
    };


    private final TimerTask masterTimeTask = new TimerTask() {

        @Override
        public void run() {

            ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                if (isWorkerTerminated()) {
                    callback.workerTerminated();
                    runners.remove(mrpContextId);
                    // Only the check timer is cancelled here; the heartbeat timer keeps running
                    // until stopMasterWorker. Since the state key holds one value, at most one of
                    // these two branches fires per run.
                    timer.cancel();
                }

                if (isManuTerminated()) {
                    callback.manuTerminated();
                    runners.remove(mrpContextId);
                    timer.cancel();
                }
                return null;
            }, "MRPCalcStateManager");
        }
    };

    private final TimerTask keepAliveTimeTask = new TimerTask() {

        @Override
        public void run() {

            ExceptionRecordUtil.executeTryCatchRecordLog(() ->  {
                setKeepAlive();
                return null;
            },"MRPCalcStateManager");
        }
    };



    /**
     * 设置Master进程心跳
     */
    private void setKeepAlive() {
        // The heartbeat is stored as the decimal string of epoch milliseconds, which isMasterLost
        // parses back.
        cache.put(keepAliveKey, "" + System.currentTimeMillis());
    }

    /***
     * 判断Master进程是否在规定时间内无心跳
     */
    public boolean isMasterLost() {
        String value = (String) cache.get(keepAliveKey);
        if (value == null)
            return true;
        long timestamp = Long.parseLong(value);
        // Example: a heartbeat at 1,000,000 read at 1,079,000 is 79,000 ms old, more than 78,000,
        // so the master counts as lost.
        return (System.currentTimeMillis() - timestamp) > masterKeepAliveTimeout;
    }

    /***
     * 判断Master进程是否发送了Master Terminated通知
     */
    public boolean isMasterTerminated() {
        String value = (String) cache.get(stateKey);
        return STATE_MASTER_TERMINATED.equals(value);
    }

    /***
     * 判断Worker进程是否发送了Terminated通告
     */
    public boolean isWorkerTerminated() {
        String value = (String) cache.get(stateKey);
        return STATE_TERMINATED.equals(value);
    }

    /**
     * 获取Worker进程向MRPCalcStateManager上报的异常
     */
    public String getTerminatedException() {
        return (String) cache.get(exceptionKey);
    }

    /***
     * Worker向MRPCalcStateManager上报Terminate通告
     */
    public void setTerminated(String exception) {
        // Writes only when no state exists yet, so the first termination wins. Later reports,
        // their exception text, and any existing master or manual state are left untouched.
        if (cache.get(stateKey) == null) {
            cache.put(stateKey, STATE_TERMINATED);
            if (exception != null)
                cache.put(exceptionKey, exception);
        }
    }

    /***
     * Master向MRPCalcStateManager上报Terminate消息，请求终止整个MRP计算
     */
    public void setMasterTerminated() {
        // Unlike setTerminated, this overwrites any state already present, including a worker's
        // termination.
        cache.put(stateKey, STATE_MASTER_TERMINATED);
    }

    public boolean isManuTerminated() {
        String value = (String) cache.get(stateKey);
        return STATE_MANUTERMINATED.equals(value);
    }

    public static void setManuTerminated(String mrpContextId) {
        cache.put(makeStateKey(mrpContextId), STATE_MANUTERMINATED);
    }

    /**
     * A static set of active context ids, filled by startMemoryCheckThread and emptied by the stop
     * methods and the master task; the memory thread runs while it is non-empty.
     */
    private static Set<String> runners = Collections.synchronizedSet(new HashSet<>());


    /**
     * 启动Full GC线程，每个进程内只允许启动一个Full GC线程，由静态的runners集合控制
     */
    public void startMemoryCheckThread(long sleepTime) {

        // If another calculation already registered, this one just joins the set; the single
        // thread keeps the first caller's sleepTime.
        synchronized (runners) {
            if (! runners.isEmpty()) {
                runners.add(mrpContextId);
                return;
            }

            runners.add(mrpContextId);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each pass sleeps, then runs a histogram, and checks the set only afterwards. An
                // interrupted sleep is logged and the loop continues.
                while (! runners.isEmpty()) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        logger.error("mrprunner-gc-thread-failed", e);
                    }
                    doFullGC();
                }
            }
        }).start();


    }

    private final static Log logger = LogFactory.getLog(MRPCalcStateManager.class);
    private final static Pattern pattern = Pattern.compile("[\\S]+");
    private final static String MAGIC = "/";
    /**
     * -1 means the process id is not yet resolved; after the first lookup the value is cached for
     * every later call.
     */
    private static int PID = -1;

    /**
     * 做一次Full GC
     */
    public static void doFullGC() {

        OperationContextCreator.getOrCreateForBos();


        if (PID < 0) {

            try {

                final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

                final String name = runtime.getName();
                // The runtime name usually has the form pid@host, so "12345@host" yields 12345.
                // Any parsing failure sets PID to 0 and skips this run.
                PID = Integer.parseInt(name.substring(0, name.indexOf('@')));

            } catch (Exception e) {

                logger.error("mrprunner-get-pid-error:", e);

                PID = 0;

                return;
            }
        }

        // jmap -histo:live counts only reachable objects, and in HotSpot that forces a full
        // collection first, which is what this method relies on.
        String params = " -histo:live ";

        try {

            final String cmdPath = ConfigurationUtil.getString("JAVA_HOME");
            String cmd;

            // "/opt/jdk/" becomes "/opt/jdk/bin/jmap -histo:live 123", while "/opt/jdk" gets the
            // separator inserted first.
            if (cmdPath.endsWith(MAGIC)) {
                cmd = cmdPath + "bin/jmap" + params + PID;
            } else {
                cmd = cmdPath + MAGIC + "bin/jmap" + params + PID;
            }
            final Process process = Runtime.getRuntime().exec(cmd);
            // Only the histogram on standard output is read; the other two pipes are closed at
            // once, so they hold no handle and a full error pipe cannot stall the tool.
            process.getOutputStream().close();
            process.getErrorStream().close();

            try (InputStream inputStream = process.getInputStream();
                 InputStreamReader isr = new InputStreamReader(inputStream);
                 BufferedReader br = new BufferedReader(isr)) {

                String line;
                boolean startinfo = false;
                while ((line = br.readLine()) != null) {

                    // Lines up to the dashed separator are the histogram header; each line after
                    // it is a row.
                    if (line.contains("--------------")) {
                        startinfo = true;
                        continue;
                    }
                    if (startinfo) {
                        // Rows look like "1: 5000 120000 [B", with rank, instances, bytes and
                        // class name as the four whitespace-separated tokens. The closing "Total"
                        // line has no colon and is skipped.
                        if (!line.contains("Total") || line.contains(":")) {
                            final Matcher matcher = pattern.matcher(line);
                            int index = 1;
                            final Meminfo info = new Meminfo();
                            while (matcher.find()) {
                                if (index == 2) {
                                    info.setInstances(Integer.parseInt(matcher.group()));
                                }
                                if (index == 3) {
                                    info.setBytes(Long.parseLong(matcher.group()));
                                }
                                if (index == 4) {
                                    info.setClsName(matcher.group());
                                }
                                index++;
                            }
                        }
                    }
                }

            }

        } catch (final Throwable iex) {

            // Any failure here, such as a null JAVA_HOME, an exec error or a number too large for
            // parseInt, is only logged, so the calling thread's loop keeps going.
            logger.error("mrprunner-fullgc-error:", iex);
        }
    }

}
