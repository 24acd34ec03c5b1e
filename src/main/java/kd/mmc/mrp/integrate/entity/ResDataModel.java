/*
 * Base of the data models of a run (requirement, supply, BOM). A model is built from a resource
 * register record: its field list gives the first columns of the model's table, and the field
 * transfer records give FieldMappings. The helpers here fill material plan info into a loaded
 * table and read the require-type match flags of a material in an org.
 *
 * Keys chosen here, since the module does not show them: a resource register lists its fields in
 * the entry "entryentity", one field label per row in "fieldflag"; a transfer row may carry
 * "validcondition" (a condition formula), "ismetrics", "isllcmetrics", "isrequiremergemetrics",
 * "converttype", "flexmetricvalue", "isnullvaluematch" and "isincludematch" next to the
 * "sourcefieldflag", "destfieldflag", "calculateexc" and "calculateexc_tag" the module reads
 * elsewhere; the require type is the base data "bd_requiretype" with the flags "istrackmatch",
 * "isinvisolation", "isreserve", "iswbsmatch" and "isprojectmatch".
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ParseException;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class ResDataModel {

    private static final String REQUIRE_TYPE_ENTITY = "bd_requiretype";

    protected CalEnv env;

    /**
     * Require type id to its match flags, read once per model.
     */
    private final Map<Long, boolean[]> requireTypeParams = new HashMap<>();

    protected ResDataModel(CalEnv env) {
        this.env = env;
    }

    public abstract MRPEvent getEvent();

    public abstract String getCacheKey();

    public abstract DynamicObject getModel();

    public abstract AbstractResModelDataTable getTable();

    public abstract Set<String> getFields();

    /**
     * The register's field labels in row order, without blanks and duplicates; empty for a null
     * register.
     */
    protected Set<String> buildFields(DynamicObject resourceRegister) {
        Set<String> fields = new LinkedHashSet<>();
        if (resourceRegister == null) {
            return fields;
        }
        DynamicObjectCollection rows = resourceRegister.getDynamicObjectCollection("entryentity");
        if (rows == null) {
            return fields;
        }
        for (DynamicObject row : rows) {
            String field = row.getString("fieldflag");
            if (StringUtils.isNotBlank(field)) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /**
     * Lays out a table's columns: the register's fields upper-cased in order, then every default
     * column not there yet, then the common ID, model id and model number columns.
     */
    protected static void layoutColumns(Map<String, Integer> colIdx, Set<String> fields, Enum<?>[] defaults) {
        for (String field : fields) {
            colIdx.putIfAbsent(field.toUpperCase(Locale.ENGLISH), colIdx.size());
        }
        for (Enum<?> field : defaults) {
            colIdx.putIfAbsent(field.name(), colIdx.size());
        }
        colIdx.putIfAbsent(DefaultField.CommonField.ID.name(), colIdx.size());
        colIdx.putIfAbsent(DefaultField.CommonField.__MODEL_ID__.name(), colIdx.size());
        colIdx.putIfAbsent(DefaultField.CommonField.__MODEL_NUMBER__.name(), colIdx.size());
    }

    /**
     * One FieldMapping per transfer row. Labels are upper-cased, as the tables' column labels are.
     * With onlyModelFields set, rows whose target is not one of the model's fields are left out;
     * otherwise every row with a target is kept. A formula that does not parse aborts with
     * FORMULA_PARSE_FAILED carrying the formula text.
     */
    protected List<FieldMapping> buildModelRelation(DynamicObjectCollection transferEntries, Set<String> fields,
            boolean onlyModelFields) {
        List<FieldMapping> mappings = new ArrayList<>();
        if (transferEntries == null) {
            return mappings;
        }
        Set<String> upperFields = new LinkedHashSet<>();
        if (fields != null) {
            for (String field : fields) {
                upperFields.add(field.toUpperCase(Locale.ENGLISH));
            }
        }
        for (DynamicObject row : transferEntries) {
            String to = row.getString("destfieldflag");
            if (StringUtils.isBlank(to)) {
                continue;
            }
            to = to.trim().toUpperCase(Locale.ENGLISH);
            if (onlyModelFields && !upperFields.contains(to)) {
                continue;
            }
            FieldMapping mapping = new FieldMapping();
            mapping.setTo(to);
            String from = row.getString("sourcefieldflag");
            if (StringUtils.isNotBlank(from)) {
                mapping.setFrom(from.trim().toUpperCase(Locale.ENGLISH));
            }
            String valueFormula = getValueFormulaText(row);
            if (StringUtils.isNotBlank(valueFormula)) {
                mapping.setFormulaValue(valueFormula);
                mapping.setValueFormula(parse(valueFormula));
            }
            String validFormula = getText(row, "validcondition");
            if (StringUtils.isNotBlank(validFormula)) {
                mapping.setValidFormula(parse(validFormula));
            }
            mapping.setMetrics(getFlag(row, "ismetrics"));
            mapping.setLLCMetrics(getFlag(row, "isllcmetrics"));
            mapping.setRequireMergeMetrics(getFlag(row, "isrequiremergemetrics"));
            mapping.setConverttype(getText(row, "converttype"));
            mapping.setFlexMetricValue(getText(row, "flexmetricvalue"));
            mapping.setNullValueMatch(getFlag(row, "isnullvaluematch"));
            mapping.setIncludeMatch(getFlag(row, "isincludematch"));
            mappings.add(mapping);
        }
        return mappings;
    }

    /**
     * The formula of a transfer row: calculateexc, or else the "expression" of the JSON held in
     * calculateexc_tag.
     */
    private String getValueFormulaText(DynamicObject row) {
        String formula = getText(row, "calculateexc");
        if (StringUtils.isNotBlank(formula)) {
            return formula;
        }
        String tag = getText(row, "calculateexc_tag");
        if (StringUtils.isBlank(tag)) {
            return null;
        }
        JSONObject jo = JSON.parseObject(tag);
        return jo == null ? null : jo.getString("expression");
    }

    private static Expr parse(String formula) {
        try {
            return new Expr(formula);
        } catch (ParseException e) {
            throw new MRPBizException(e, new ErrorCode("FORMULA_PARSE_FAILED", formula));
        }
    }

    private static String getText(DynamicObject row, String field) {
        return row.containsProperty(field) ? row.getString(field) : null;
    }

    private static boolean getFlag(DynamicObject row, String field) {
        return row.containsProperty(field) && row.getBoolean(field);
    }

    /**
     * Makes sure the run has its material plan info model.
     */
    protected void initMaterialPlanInfos() {
        if (env.getService(MtPlanInfoModel.class) == null) {
            new MtPlanInfoModel(env);
        }
    }

    /**
     * For each row of the table, looks up the plan info of its material in its org and turns it
     * into column values with applier.toMap. When the table has the match-flag columns, the flags
     * of the row's require type (the requireTypeCol value, else the one of the material's
     * manufacturing strategy) are added. All values go to applier.apply in one call, keyed by row
     * index. Rows without material, org or plan info get nothing.
     */
    protected void loadMaterialPlanInfo(AbstractResModelDataTable table, String materialCol, String orgCol,
            String requireTypeCol, KDCloudMRPEnv.IMaterialPlanInfoApply applier) {
        initMaterialPlanInfos();
        MtPlanInfoModel planInfoModel = env.getService(MtPlanInfoModel.class);
        Map<String, Integer> colIdx = table.getColIdx();
        String trackCol = DefaultField.SupplyField.IS_TRACK_MATCH.getName();
        String wbsCol = DefaultField.SupplyField.IS_WBS_MATCH.getName();
        String projectCol = DefaultField.SupplyField.IS_PROJECT_MATCH.getName();
        boolean withFlags = requireTypeCol != null && colIdx.containsKey(trackCol) && colIdx.containsKey(wbsCol)
                && colIdx.containsKey(projectCol);
        HashMap<Integer, Map<String, Object>> colVals = new HashMap<>();
        int size = table.size();
        for (int i = 0; i < size; i++) {
            Object material = table.getValue(materialCol, i);
            Object org = table.getValue(orgCol, i);
            if (material == null || org == null) {
                continue;
            }
            String materialId = String.valueOf(material);
            String orgId = String.valueOf(org);
            Map<String, Object> info = planInfoModel.getMaterialPlanInfo(materialId, orgId, new HashMap<>());
            if (info == null) {
                continue;
            }
            HashMap<String, Object> values = applier.toMap(info);
            if (withFlags) {
                Long requireTypeId = MRPUtil.convert(table.getValue(requireTypeCol, i), 0L);
                if (requireTypeId <= 0L) {
                    requireTypeId = getRequireTypeId(getManustrategyId(materialId, orgId));
                }
                boolean[] param = getRequireTypeParam(env, requireTypeId);
                values.put(trackCol, param[0]);
                values.put(wbsCol, param[3]);
                values.put(projectCol, param[4]);
            }
            colVals.put(i, values);
        }
        applier.apply(colVals);
    }

    protected Long getManustrategyId(String materialId, String orgId) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        return cacheDatas.getManustrategyId(materialId, orgId);
    }

    protected Long getRequireTypeId(Long manustrategyId) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        return cacheDatas.getStrategyRequireTypeCache(manustrategyId);
    }

    /**
     * Match flags of a require type: [0] track number, [1] inventory isolation, [2] reservation,
     * [3] WBS, [4] project. An unknown or empty require type gives all false.
     */
    protected boolean[] getRequireTypeParam(CalEnv env, Long requireTypeId) {
        Long id = requireTypeId == null ? 0L : requireTypeId;
        boolean[] param = requireTypeParams.get(id);
        if (param != null) {
            return param.clone();
        }
        param = new boolean[5];
        if (id > 0L) {
            DynamicObject requireType = BusinessDataServiceHelper.loadSingleFromCache(id, REQUIRE_TYPE_ENTITY);
            if (requireType != null) {
                param[0] = getFlag(requireType, "istrackmatch");
                param[1] = getFlag(requireType, "isinvisolation");
                param[2] = getFlag(requireType, "isreserve");
                param[3] = getFlag(requireType, "iswbsmatch");
                param[4] = getFlag(requireType, "isprojectmatch");
            }
        }
        requireTypeParams.put(id, param);
        return param.clone();
    }
}
