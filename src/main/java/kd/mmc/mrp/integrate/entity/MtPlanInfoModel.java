/*
 * Material data of a run: number and name of a material, and its plan info in an org. Plan info
 * comes from the material plan records ("mpdm_materialplan", which the module already queries by
 * "masterid" and "materialattr"). Among the records the org may use, one created by the org itself
 * wins, else the newest. Unless the run configuration MATERIAL_PLAN_INFO_SETTINGS is "IGNORE",
 * only approved ("C") and enabled ("1") records count. Results are kept for the run, including
 * "none".
 *
 * Plan info keys (the record's fields, chosen here since the module does not show the entity):
 * id, masterid, createorg, materialattr, operator, plantags, postprocessingtime, leadtime,
 * intervalperiod.
 * The constructor registers the model as the run's MtPlanInfoModel service.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;

public class MtPlanInfoModel {

    private static final String PLAN_INFO_ENTITY = "mpdm_materialplan";

    private static final String[] PLAN_INFO_FIELDS = {"id", "masterid", "createorg", "materialattr", "operator",
            "plantags", "postprocessingtime", "leadtime", "intervalperiod"};

    /**
     * Marks a looked-up material and org that have no plan info.
     */
    private static final Map<String, Object> NONE = new HashMap<>(0);

    private final CalEnv env;

    private final Map<String, String[]> materialDatas = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> planInfos = new ConcurrentHashMap<>();

    public MtPlanInfoModel(CalEnv env) {
        this.env = env;
        env.addService(MtPlanInfoModel.class, this);
    }

    /**
     * [0] number, [1] name of the material; empty texts when it is unknown. Never null.
     */
    public String[] getMaterialDataById(String materialId) {
        if (!isId(materialId)) {
            return new String[]{"", ""};
        }
        String[] data = materialDatas.get(materialId);
        if (data == null) {
            data = new String[]{"", ""};
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,number,name",
                    new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(materialId.trim()))});
            if (material != null) {
                data[0] = nvl(material.getString("number"));
                data[1] = nvl(material.getString("name"));
            }
            materialDatas.put(materialId, data);
        }
        return data.clone();
    }

    /**
     * Plan info of the material in the org, or null when there is none. The extra dimension values
     * do not select among records: a material plan record holds no such dimension. The caller gets
     * its own copy.
     */
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendVals) {
        if (!isId(materialId) || !isId(orgId)) {
            return null;
        }
        String key = materialId + '\u0001' + orgId;
        Map<String, Object> info = planInfos.get(key);
        if (info == null) {
            info = queryPlanInfo(Long.valueOf(materialId.trim()), Long.valueOf(orgId.trim()));
            planInfos.put(key, info);
        }
        return info == NONE ? null : new HashMap<>(info);
    }

    private Map<String, Object> queryPlanInfo(Long materialId, Long orgId) {
        QFilter materialFilter = new QFilter("masterid", QCP.equals, materialId);
        if (!"IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
            materialFilter.and(new QFilter("status", QCP.equals, "C"));
            materialFilter.and(new QFilter("enable", QCP.equals, "1"));
        }
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(PLAN_INFO_ENTITY, orgId);
        Map<String, Object> found = NONE;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), PLAN_INFO_ENTITY,
                String.join(",", PLAN_INFO_FIELDS), new QFilter[]{materialFilter, orgFilter}, "id desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                boolean own = orgId.equals(row.getLong("createorg"));
                if (found == NONE || own) {
                    found = new HashMap<>(PLAN_INFO_FIELDS.length);
                    for (String field : PLAN_INFO_FIELDS) {
                        found.put(field, row.get(field));
                    }
                }
                if (own) {
                    break;
                }
            }
        }
        return found;
    }

    private static boolean isId(String id) {
        if (StringUtils.isBlank(id) || "null".equals(id)) {
            return false;
        }
        try {
            return Long.parseLong(id.trim()) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
