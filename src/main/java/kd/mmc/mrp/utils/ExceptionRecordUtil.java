/*
 * Runs a Supplier<Void> and catches any Throwable, Errors included, logging it as an error and
 * returning true. The return value therefore means failure, not success. The one-argument form
 * logs under "MRPRunner".
 */
package kd.mmc.mrp.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionRecordUtil {

    private final static Log logger = LogFactory.getLog(ExceptionRecordUtil.class);


    public static boolean executeTryCatchRecordLog(Supplier<Void> creator) {

        return executeTryCatchRecordLog(creator, "MRPRunner");

    }

    public static boolean executeTryCatchRecordLog(Supplier<Void> creator, String logMsg) {

        boolean isFail = false;

        try {

            creator.get();

        } catch (Throwable t) {

            isFail = true;

            logger.error(logMsg, t);

        }

        return isFail;
    }

}
