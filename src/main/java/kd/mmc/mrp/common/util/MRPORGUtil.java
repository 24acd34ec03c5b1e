/*
 * Org rules for base data used by a run: the org view that governs base-data control, and which
 * demand orgs may use a given BOM. An org may use a BOM when the platform's base-data filter of
 * the BOM's entity for that org admits the record (created by the org, shared, or in its use
 * range).
 */
package kd.mmc.mrp.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MRPORGUtil {

    /**
     * Org view of base-data control. The module does not name one per entity, so every entity is
     * taken to be controlled in this single view.
     */
    public static final String BASEDATA_CTRL_VIEW = "10";

    public static String getCtrlViewByEntityType(String entityNumber) {
        return BASEDATA_CTRL_VIEW;
    }

    /**
     * The orgs among requireOrgs that may use BOM bomId of entity billEntity.
     */
    public Set<Long> getRelationOrg(Long createOrg, Long bomId, String billEntity, String ctrlStrategy,
            Set<Long> requireOrgs) {
        Map<Long, Set<Long>> createOrg2BomIds = new HashMap<>(1);
        createOrg2BomIds.put(createOrg, Collections.singleton(bomId));
        return batchGetRelationOrg(createOrg2BomIds, billEntity, ctrlStrategy, requireOrgs).get(bomId);
    }

    /**
     * The same per BOM id: every given BOM id is a key of the result, mapped to the orgs among
     * requireOrgs that may use it. The control strategy is left to the base-data filter, which
     * already encodes who may use a record.
     */
    public Map<Long, Set<Long>> batchGetRelationOrg(Map<Long, Set<Long>> createOrg2BomIds, String billEntity,
            String ctrlStrategy, Set<Long> requireOrgs) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Set<Long> bomIds = new HashSet<>(16);
        for (Set<Long> ids : createOrg2BomIds.values()) {
            bomIds.addAll(ids);
        }
        for (Long bomId : bomIds) {
            result.put(bomId, new HashSet<>(4));
        }
        if (bomIds.isEmpty() || requireOrgs == null) {
            return result;
        }
        for (Long org : requireOrgs) {
            QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter(billEntity, org),
                new QFilter("id", "in", bomIds)};
            for (DynamicObject row : QueryServiceHelper.query(billEntity, "id", filters)) {
                Set<Long> orgs = result.get(row.getLong("id"));
                if (orgs != null) {
                    orgs.add(org);
                }
            }
        }
        return result;
    }
}
