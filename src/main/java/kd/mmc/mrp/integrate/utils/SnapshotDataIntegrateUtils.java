/*
 * Links MRP run logs to data snapshot versions. It reads the version id and history entry id from
 * a run log number or from the run log of a calculation environment. It asks the msplan data sync
 * service for the latest snapshot table name. It turns a DataSet into DynamicObjects through
 * DynamicObjectParser, built by reflection so that either constructor signature works. The chosen
 * constructor, and whether it takes an ORMHint, are kept in static fields that are resolved once
 * under the class lock.
 */
package kd.mmc.mrp.integrate.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.integrate.entity.RunLogModel;

/**
 * @description: 快照数据处理工具类，解决兼容问题
 */
public class SnapshotDataIntegrateUtils {

    /**
     * Set once on first use of the parser overload of wrap and shared by all threads afterwards.
     */
    private static Constructor<DynamicObjectParser> parserCreator;

    /**
     * Looks the log up by number through the cache. It returns null when no log matches or the log
     * has no data version.
     */
    public static Long getVersionIdByRunLogNumber(String runLogNum) {
        DynamicObject runlog = BusinessDataServiceHelper.loadSingleFromCache("mrp_caculate_log", "id, dataversion",
                new QFilter[]{new QFilter("number", "=", runLogNum)});
        if (runlog == null) {
            return null;
        }
        DynamicObject dataVersion = runlog.getDynamicObject("dataversion");
        return dataVersion == null ? null : dataVersion.getLong("id");
    }

    /**
     * Always returns a map, which is empty when no log matches. Otherwise both keys are present,
     * and either value may be null.
     */
    public static Map<String, Long> getDsIdsByRunLogNumber(String runLogNum) {
        Map<String, Long> idMap = new HashMap<>(2);
        DynamicObject runlog = BusinessDataServiceHelper.loadSingleFromCache("mrp_caculate_log", "id, dataversion,hisno",
                new QFilter[]{new QFilter("number", "=", runLogNum)});
        if (runlog == null) {
            return idMap;
        }
        DynamicObject dataVersion = runlog.getDynamicObject("dataversion");
        DynamicObject hisno = runlog.getDynamicObject("hisno");

        idMap.put("versionId", (dataVersion == null ? null : dataVersion.getLong("id")));
        idMap.put("hisEntryId", (hisno == null ? null : hisno.getLong("id")));
        return idMap;
    }

    public static String queryLatestSnapTableName(Long versionId, String dbRouteKey, String tableName) {
        Map<String, Object> result;
        // With a null version the service is not called, and the empty map makes the method return
        // null.
        if (versionId != null) {
            result = (Map) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "queryLatestSnapTableName",
                    new Object[]{versionId, dbRouteKey, tableName});
        }else {
            result = new HashMap<>();
        }

        // A table name is returned only when the service reports ok as Boolean TRUE; any other
        // reply yields null.
        if (Boolean.TRUE.equals(result.get("ok"))) {
            String tablename = String.valueOf(result.get("tableName"));
            return tablename;
        }
        return null;
    }

    /**
     * Returns its input unchanged. The parser overload passes its DataSet through here before
     * building the parser.
     */
    public static DataSet wrap(DataSet cds) {
        return cds;
    }

    /**
     * Stays true unless the fallback below finds only the four-argument constructor.
     */
    private static Boolean isWithHintParam = true;

    public static DynamicObjectCollection wrap(DataSet cds, String etStr, Map<String, IDataEntityType> entityTypeCache, int top) {
        Throwable error = null;
        synchronized (SnapshotDataIntegrateUtils.class) {
            // Only the first successful caller performs the reflective lookup; later calls reuse
            // the cached constructor.
            if (parserCreator == null) {
                try {
                    parserCreator = DynamicObjectParser.class.getConstructor(DataSet.class, String.class, Map.class, ORMOptimization.class, ORMHint.class);
                } catch (Throwable e) {
                    /*
                     * 没有带 ORMHint 参数的构造函数时，回退到不带 ORMHint 的构造函数
                     */
                    if (e instanceof NoSuchMethodException) {
                        // Used only when the ORMHint constructor does not exist. Any other lookup
                        // failure is recorded as the error instead.
                        try {
                            parserCreator = DynamicObjectParser.class.getConstructor(DataSet.class, String.class, Map.class, ORMOptimization.class);
                            isWithHintParam = false;
                        } catch (Throwable sub) {
                            error = sub;
                        }
                    } else {
                        error = e;
                    }
                }
            }

            // On failure parserCreator stays null, so the next call tries the lookup again.
            if (error != null) {
                throw new KDBizException(error, new ErrorCode("FAILED_TO_INIT_CONSTRUCTOR",
                        "failed to init constructor of DynamicObjectParser.class"));
            }
        }
        // Any failure here, including one raised while parsing, is rethrown with the
        // FAILED_TO_INIT_PARSER code. top is handed to parse unchanged.
        try {
            DynamicObjectParser parser;
            if (isWithHintParam) {
                // The hint passed in is a new default ORMHint.
                ORMHint hint = new ORMHint();
                parser = parserCreator.newInstance(wrap(cds), etStr, entityTypeCache, new ORMOptimization(), hint);
            } else {
                parser = parserCreator.newInstance(wrap(cds), etStr, entityTypeCache, new ORMOptimization());
            }
            return parser.parse(top);
        } catch (Throwable e) {
            throw new KDBizException(e, new ErrorCode("FAILED_TO_INIT_PARSER", "failed to create parser"));
        }
    }

    /**
     * Reads the current run log from the environment's RunLogModel service. Both map values are
     * always non-null: a missing property or an unrecognized value becomes 0.
     */
    public static Map<String, Object> getDataVersionInfoByCtx(CalEnv ctx) {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        DynamicObject runLog = runLogModel.getRunLog();
        // 快照版本
        Object dataversion = runLog.containsProperty("dataversion") ? runLog.get("dataversion") : null;
        Object hisno = runLog.containsProperty("hisno") ? runLog.get("hisno") : null;
        Long versionId = getF7Id(dataversion);
        Long hisnoId = getF7Id(hisno);
        Map<String, Object> map = new HashMap<>(2);
        map.put("dataversion", versionId);
        map.put("hisno", hisnoId);
        return map;
    }

    /**
     * Accepts a loaded base data object, a Long or any other Number, and returns 0 for everything
     * else. For example, Integer 12 gives 12L, while null or the String "12" gives 0.
     */
    private static Long getF7Id(Object obj) {
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof Number) {
            return ((Number) obj).longValue();
        } else {
            return 0L;
        }
    }
}
