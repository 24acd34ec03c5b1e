/*
 * Runtime contract for one MRP calculation: a context id, a shutdown flag, the work calendar
 * manager, typed configuration values and a factory for log recorders.
 */
package kd.mmc.mrp.framework;

import kd.bos.orm.ORM;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

public interface CalEnv {
    @SdkDeprecated
    default <T> T getService(Class<?> key){
        return null;
    }
    default void addService(Class<?> key,Object value){
    }
    default void replaceService(Object value){

    }

    String getMRPContextId();

    void setShutdown();

    boolean isShutdown();

    MRPWorkCalendarManager dateManager();

    <T> T getCfgValue(EnvCfgItem item);

    IMRPExecuteLogRecorder createLogRecorder();
    default ORM getORM(){
        // The default creates a new ORM on every call.
        return ORM.create();
    }
    default boolean isSpecialPlan(){
        return false;
    }
    default IMRPSDKEnv getMrpSdkEnv() {
        // Reads the SDK environment from the registered RunLogModel. The default getService
        // returns null and addService stores nothing, so this yields null unless both are
        // overridden.
        RunLogModel runLogModel = getService(RunLogModel.class);
        return runLogModel != null ? runLogModel.getMrpSdkEnv() : null;
    }
}
