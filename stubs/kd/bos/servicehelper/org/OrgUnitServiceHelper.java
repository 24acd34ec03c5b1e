/*
 * Stand-in for the platform's org-structure service, read from the entity store: entity
 * bos_org_structure holds one row per org and view (view, org, parent) and entity
 * bos_org_biz_relation the business relations between orgs (fromorg, toorg, toviewtype,
 * isdefault).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private static Map<Long, Long> parents(String viewType) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[]{new QFilter("view", "=", viewType)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }

    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parents(viewType);
        Set<Long> superiors = new LinkedHashSet<>();
        for (Long parent = parents.get(orgId); parent != null && parent != 0L && superiors.add(parent); ) {
            parent = parents.get(parent);
        }
        return new ArrayList<>(superiors);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents(viewType);
        Set<Long> found = new LinkedHashSet<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Map.Entry<Long, Long> link : parents.entrySet()) {
                if (level.contains(link.getValue()) && found.add(link.getKey())) {
                    next.add(link.getKey());
                }
            }
            level = next;
        }
        return new ArrayList<>(found);
    }

    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        String orgField = "toorg".equals(param.getDirectViewType()) ? "fromorg" : "toorg";
        String otherField = "toorg".equals(param.getDirectViewType()) ? "toorg" : "fromorg";
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", otherField + ",isdefault",
                new QFilter[]{new QFilter(orgField, "=", param.getOrgId()),
                        new QFilter("toviewtype", "=", param.getToViewType())})) {
            Map<String, Object> relation = new HashMap<>();
            relation.put("orgId", row.getLong(otherField));
            relation.put("isDefault", row.getBoolean("isdefault"));
            data.add(relation);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
