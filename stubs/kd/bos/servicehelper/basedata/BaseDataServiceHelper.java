/*
 * Stand-in for the platform's base-data control, on the entity store. An org may use the
 * records it created, records created by no org (shared), and records whose use range names it;
 * the use-range rows live in entity bos_basedata_userange (entitynumber, tablename, dataid,
 * useorg, istreetype) and are written by presetCtrlOrgUseRangData.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static final String USE_RANGE = "bos_basedata_userange";

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), false);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,createorg", null)) {
            long creator = row.getLong("createorg");
            if (creator == 0L || orgIds.contains(creator)) {
                ids.add(row.getLong("id"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query(USE_RANGE, "dataid",
                new QFilter[]{new QFilter("entitynumber", "=", entity), new QFilter("useorg", "in", orgIds)})) {
            ids.add(row.getLong("dataid"));
        }
        return new QFilter("id", "in", ids);
    }

    public static void clearCache(DynamicObject data) {
        // Reads go to the store itself, so there is no cached copy to clear.
    }

    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName,
            Map<Long, Long> dataOrgMap, boolean isTreeType) {
        ORM orm = ORM.create();
        StringBuilder log = new StringBuilder();
        for (Map.Entry<Long, Long> dataOrg : dataOrgMap.entrySet()) {
            QFilter[] same = {new QFilter("entitynumber", "=", entity), new QFilter("dataid", "=", dataOrg.getKey()),
                    new QFilter("useorg", "=", dataOrg.getValue())};
            if (QueryServiceHelper.exists(USE_RANGE, same)) {
                continue;
            }
            DynamicObject range = BusinessDataServiceHelper.newDynamicObject(USE_RANGE);
            range.set("entitynumber", entity);
            range.set("tablename", tableName);
            range.set("dataid", dataOrg.getKey());
            range.set("useorg", dataOrg.getValue());
            range.set("istreetype", isTreeType);
            orm.insert(range);
            log.append(entity).append(':').append(dataOrg.getKey()).append("->").append(dataOrg.getValue()).append(';');
        }
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(log.toString());
        return result;
    }
}
