/*
 * Reports whether a record with runtype ASS and calculatestatus D still exists in
 * mrp_assmaterial_log for a plan. When no such record exists but lock info was found, it releases
 * the plan's edit data lock on mrp_materialplan.
 */
package kd.mmc.mrp.utils;

import java.util.Map;

import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ASSRunnerUtil {

    /**
     * 物料供需预测表（新版）中是否存在
     * mrp_assmaterial_log数据，runtype=ASS且calculatestatus=D
     * 不存在时释放该计划的编辑锁
     * @param planId 计划方案id
     * @return 是否存在运算中的记录
     */
    public static boolean isExistASSRunning(Long planId){
        if(planId == null){
            return false;
        }

        Map<String, String> lockMap = MutexFactory.createDataMutex().getLockInfo(String.valueOf(planId), "mmc.mrp", "mrp_materialplan");

        // 只查询计算状态为计算中的ASS运算记录
        QFilter qFilter = new QFilter("plangram", "=", planId);
        qFilter.and(new QFilter("calculatestatus", "=", "D"));
        qFilter.and(new QFilter("runtype", "=", "ASS"));
        boolean isExist = QueryServiceHelper.exists("mrp_assmaterial_log", new QFilter[]{qFilter});
        // The lock is released only when no record matches and getLockInfo returned a non-null
        // map; in every other case the lock is left untouched.
        if(!isExist && lockMap != null){
            MutexFactory.createDataMutex().release(planId.toString(), "mrp_materialplan", "edit");
        }
        return isExist;
    }
}
