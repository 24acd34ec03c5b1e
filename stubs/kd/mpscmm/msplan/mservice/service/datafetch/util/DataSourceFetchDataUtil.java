/*
 * Stand-in for the sibling planning module's data-source reader. A data source
 * (mrp_resource_dataconfig) names a field transfer (mrp_billfieldtransfer) whose source bill
 * (srcbill) is the entity to read and whose entry rows map source fields (sourcefieldflag) or
 * formulas (calculateexc_tag JSON "expression", else calculateexc) to destination fields
 * (destfieldflag). The query selects every source field under its destination name; a formula that
 * is a field path is selected the same way, any other formula (a constant or an expression over
 * destination columns) is added after the query. The filters are the data source's own condition
 * (text field filter_tag holding a serialised QFilter) plus the master ids (id in ...) and the
 * extra filter.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {

    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIds) {
        return getQueryModuleByModel(modelId, masterIds, null);
    }

    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIds, QFilter filter) {
        DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(modelId, "mrp_resource_dataconfig");
        DynamicObject transfer = BusinessDataServiceHelper.loadSingleFromCache(
            mrpDs.getDynamicObject("billfieldtransfer").getPkValue(), "mrp_billfieldtransfer");
        Object srcBill = transfer.get("srcbill");
        String mt = srcBill instanceof DynamicObject ? ((DynamicObject) srcBill).getString("id") : (String) srcBill;
        Map<String, IDataEntityProperty> allFields = getAllEntityProp(MetadataServiceHelper.getDataEntityType(mt));

        FetchDataQueryModule module = new FetchDataQueryModule();
        Map<String, String> selects = new LinkedHashMap<>();
        for (DynamicObject mapping : transfer.getDynamicObjectCollection("entryentity")) {
            String dest = mapping.getString("destfieldflag");
            if (StringUtils.isBlank(dest) || selects.containsKey(dest) || module.getExprFields().containsKey(dest)) {
                continue;
            }
            String src = mapping.getString("sourcefieldflag");
            if (StringUtils.isBlank(src)) {
                src = getFormula(mapping, mt);
                if (StringUtils.isBlank(src)) {
                    continue;
                }
                if (!src.matches("[A-Za-z_][A-Za-z0-9_.]*") || src.matches("(?i)true|false|null")) {
                    module.getExprFields().put(dest, src);
                    continue;
                }
            }
            selects.put(dest, transMaterial(null, null, allFields, src));
        }
        StringBuilder oql = new StringBuilder();
        for (Map.Entry<String, String> select : selects.entrySet()) {
            oql.append(oql.length() == 0 ? "" : ",").append(select.getValue()).append(' ').append(select.getKey());
        }
        List<QFilter> filters = new ArrayList<>();
        String condition = mrpDs.getString("filter_tag");
        if (StringUtils.isNotBlank(condition)) {
            filters.add(QFilter.fromSerializedString(condition));
        }
        if (masterIds != null) {
            filters.add(new QFilter("id", "in", masterIds));
        }
        if (filter != null) {
            filters.add(filter);
        }
        module.setMt(mt);
        module.setOql(oql.length() == 0 ? "id" : oql.toString());
        module.setqFilters(filters.toArray(new QFilter[0]));
        return module;
    }

    /** The formula of a mapping row without source field, the source entity prefix removed. */
    private static String getFormula(DynamicObject mapping, String mt) {
        String tag = mapping.getString("calculateexc_tag");
        String formula = StringUtils.isBlank(tag) ? mapping.getString("calculateexc")
            : JSON.parseObject(tag).getString("expression");
        if (StringUtils.isBlank(formula)) {
            return null;
        }
        formula = formula.trim().replace(mt + ".", "");
        if (formula.length() > 1 && formula.startsWith("\"") && formula.endsWith("\"")) {
            formula = "'" + formula.substring(1, formula.length() - 1).replace("'", "''") + "'";
        }
        return formula;
    }

    /** Adds the formula and constant columns that the query did not give. */
    public static DataSet getDataSetByModel(FetchDataQueryModule module, DataSet ds) {
        for (Map.Entry<String, String> expr : module.getExprFields().entrySet()) {
            if (ds.getRowMeta().getFieldIndex(expr.getKey(), false) < 0) {
                ds = ds.addField(expr.getValue(), expr.getKey());
            }
        }
        return ds;
    }

    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIds) {
        FetchDataQueryModule module = getQueryModuleByModel(modelId, masterIds);
        DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), module.getMt(),
            module.getOql(), module.getqFilters(), null);
        return getDataSetByModel(module, ds);
    }

    /** Every field of the entity and of its entries, by field key. */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType type) {
        return type == null ? new LinkedHashMap<>() : new LinkedHashMap<>(type.getAllFields());
    }

    /**
     * The query path of a field key: an entry field gets its entry path in front (qty becomes
     * entryentity.qty); header fields, paths that start with an entry and unknown keys stay as
     * they are.
     */
    public static String transMaterial(Object a, Object b, Map<String, IDataEntityProperty> allFields,
            String fieldPath) {
        if (fieldPath == null) {
            return null;
        }
        String path = fieldPath.trim();
        int dot = path.indexOf('.');
        IDataEntityProperty prop = allFields == null ? null : allFields.get(dot < 0 ? path : path.substring(0, dot));
        String parent = prop == null || prop.getParent() == null ? null : prop.getParent().getName();
        int first = parent == null ? -1 : parent.indexOf('.');
        return first < 0 ? path : parent.substring(first + 1) + "." + path;
    }
}
