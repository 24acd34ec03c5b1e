/*
 * Stand-in for the platform's application parameters, read from the entity store: entity
 * bos_app_param holds one row per parameter (appid, org, name, value); a row without org applies
 * to every org, and an org's own row wins. A reference value is handed out as a map of its id,
 * number and name, as the platform does.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (boolean ownOrg : new boolean[]{false, true}) {
            QFilter org = ownOrg ? new QFilter("org", "=", appParam.getOrgId()) : new QFilter("org", "is null", null);
            for (DynamicObject row : QueryServiceHelper.query("bos_app_param", "name,value,value.id,value.number,value.name",
                    new QFilter[]{new QFilter("appid", "=", appParam.getAppId()), org})) {
                Object value = row.get("value");
                if (row.get("value.id") != null && !(value instanceof String)) {
                    Map<String, Object> ref = new HashMap<>();
                    ref.put("id", row.get("value.id"));
                    ref.put("number", row.get("value.number"));
                    ref.put("name", row.get("value.name"));
                    value = ref;
                }
                params.put(row.getString("name"), value);
            }
        }
        return params;
    }
}
