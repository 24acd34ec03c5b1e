/*
 * Stand-in for the platform's cross-application service calls. Two services of other
 * applications are reached from this module: the automatic manufacturing-version choice
 * (answered from the pdm_manuversion records of the entity store) and the snapshot table lookup
 * (answered from the msplan_snaptable records: dataversion, tablename, snaptablename,
 * createtime).
 */
package kd.bos.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service + "/" + method;
        switch (name) {
            case "bd/mpdm/IAutoSetManuVersionService/getBatchManuVersion":
                return getBatchManuVersion((List<Map<String, Object>>) args[0]);
            case "mpscmm/msplan/IMMCDataSyncService/queryLatestSnapTableName":
                return queryLatestSnapTableName(args[0], args[2]);
            default:
                throw new KDBizException(new ErrorCode("SERVICE_NOT_FOUND", "%s"), name);
        }
    }

    /**
     * The newest snapshot table recorded for the data version and source table; ok is false when
     * none is recorded.
     */
    private static Map<String, Object> queryLatestSnapTableName(Object versionId, Object tableName) {
        Iterator<Row> latest = QueryServiceHelper.queryDataSet(DispatchServiceHelper.class.getName(), "msplan_snaptable",
                "snaptablename", new QFilter[]{new QFilter("dataversion", "=", versionId),
                        new QFilter("tablename", "=", tableName)}, "createtime desc", 1).iterator();
        Map<String, Object> result = new HashMap<>();
        result.put("ok", latest.hasNext());
        if (latest.hasNext()) {
            result.put("tableName", latest.next().getString("snaptablename"));
        }
        return result;
    }

    /**
     * Per query: the enabled manufacturing versions of the material in the org that are valid on
     * the BOM date (effectdate/expdate, when set), keyed org → material → versions.
     */
    private static Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            Date bomDate = (Date) param.get("bomdate");
            Set<DynamicObject> versions = new LinkedHashSet<>();
            for (DynamicObject version : QueryServiceHelper.query("pdm_manuversion",
                    "id,supstockorgid,supwarehouseid,suplocationid,workcenter,bom,effectdate,expdate",
                    new QFilter[]{new QFilter("material", "=", param.get("material")),
                            new QFilter("createorg", "=", param.get("bizorg")), new QFilter("enable", "=", "1")})) {
                Date from = version.getDate("effectdate");
                Date to = version.getDate("expdate");
                if (bomDate == null || ((from == null || !from.after(bomDate)) && (to == null || to.after(bomDate)))) {
                    versions.add(version);
                }
            }
            result.computeIfAbsent(param.get("bizorg"), k -> new HashMap<>()).put(param.get("material"), versions);
        }
        return result;
    }
}
