/*
 * Requirement side of a run, built from the plan's demand model (a resource-register record). The
 * constructor lays out the RequirementDataTable: the register's fields first (upper-cased, in
 * register order), then every standard requirement column that is still missing, then the common
 * model columns. MATERIAL is indexed; MATERIAL, QTY and DATE must be filled. The constructor then
 * registers the instance in the CalEnv.
 *
 * Keys chosen here, since the module does not show them: on the register, "outputtype" and
 * "outputcollaborativeorder" name the entities of the output planned order and collaborative
 * order (as text, or as a reference whose id is the entity key), and "flexmetrics" is a
 * multi-select of the flex-metric definitions (msplan_flexmetricdefine) to use; on the run log,
 * "issinglecalc" marks a single-material calculation.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPDataMatchPlugin;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

public class RequireDataModel extends ResDataModel {

    private final long resRegId;

    private DynamicObject requireModel;

    private Set<String> requireFields;

    private RequirementDataTable requireDatas;

    public RequireDataModel(long resRegId, CalEnv env) {
        super(env);
        this.resRegId = resRegId;
        this.requireModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
        this.requireFields = buildFields(requireModel);
        initTableCols();
        env.addService(RequireDataModel.class, this);
    }

    private void initTableCols() {
        Set<String> indexCols = new LinkedHashSet<>();
        indexCols.add(DefaultField.RequireField.MATERIAL.getName());
        requireDatas = new RequirementDataTable(env, indexCols);
        layoutColumns(requireDatas.getColIdx(), requireFields, DefaultField.RequireField.values());

        requireDatas.getNotNullableColMap().put(DefaultField.RequireField.MATERIAL.getName(), Long.class);
        requireDatas.getNotNullableColMap().put(DefaultField.RequireField.QTY.getName(), BigDecimal.class);
        requireDatas.getNotNullableColMap().put(DefaultField.RequireField.DATE.getName(), Long.class);
    }

    public long getResRegId() {
        return resRegId;
    }

    @Override
    public MRPEvent getEvent() {
        MRPEvent event = new MRPEvent();
        event.setMrpContextId(env.getMRPContextId());
        return event;
    }

    @Override
    public String getCacheKey() {
        return "REQUIRE_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return requireModel;
    }

    @Override
    public RequirementDataTable getTable() {
        return requireDatas;
    }

    @Override
    public Set<String> getFields() {
        return requireFields;
    }

    /**
     * Numbers of the flex-metric definitions chosen on the demand model; empty when none.
     */
    public Set<String> getMaterialFlexNos() {
        Set<String> numbers = new LinkedHashSet<>();
        if (requireModel == null || !requireModel.containsProperty("flexmetrics")) {
            return numbers;
        }
        DynamicObjectCollection rows = requireModel.getDynamicObjectCollection("flexmetrics");
        if (rows == null) {
            return numbers;
        }
        for (DynamicObject row : rows) {
            DynamicObject define = row.getDynamicObject("fbasedataid");
            if (define != null && StringUtils.isNotBlank(define.getString("number"))) {
                numbers.add(define.getString("number"));
            }
        }
        return numbers;
    }

    public boolean isIs_single_calc() {
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        DynamicObject runLog = runLogModel.getRunLog();
        return runLog.containsProperty("issinglecalc") && runLog.getBoolean("issinglecalc");
    }

    public String getOutputType() {
        return getEntityKey("outputtype");
    }

    public String getOutputCollaborativeorder() {
        return getEntityKey("outputcollaborativeorder");
    }

    /**
     * The requirement/supply match plug-in of the run; none is configured in the module.
     */
    public IMRPDataMatchPlugin getMatchResolver() {
        return null;
    }

    /**
     * The data-source plug-in of the run; none is configured in the module, so the data fetcher
     * adds no algorithm filter.
     */
    public IMRPDataSourceResolver getDataSourceResolver() {
        return null;
    }

    private String getEntityKey(String field) {
        if (requireModel == null || !requireModel.containsProperty(field)) {
            return null;
        }
        Object value = requireModel.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        return value == null || StringUtils.isBlank(value.toString()) ? null : value.toString();
    }
}
