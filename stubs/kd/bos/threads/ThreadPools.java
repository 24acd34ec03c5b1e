/*
 * Stand-in for the platform's thread pools. Outside the platform there is one process and no
 * pool to share, so a task runs at once on the calling thread (with the caller's request
 * context); it is never dropped, and a failure is logged, not thrown.
 */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            logger.error(taskName, t);
        }
    }
}
