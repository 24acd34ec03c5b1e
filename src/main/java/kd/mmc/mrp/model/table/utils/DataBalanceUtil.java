/*
 * Rules of the supply/demand balance used outside the balance step: whether a supply agrees with
 * a requirement on the material-control dimensions, the bookkeeping of dependent requirements,
 * and the plan scope of requirements and supplies.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

public class DataBalanceUtil {

    private DataBalanceUtil() {
    }

    /**
     * True when, for every requirement-to-supply mapping flagged as a dimension (isMetrics), the
     * requirement's from-value equals the supply's to-value (numbers by value). A mapping with
     * isNullValueMatch also accepts an empty value on either side; one with isIncludeMatch also
     * accepts a supply value that is one of the requirement's comma-separated values. Results are
     * kept in cache under the hash of the compared values.
     */
    public static boolean isMatch(IMRPEnvProvider p, RequireRowData require, RowData supply,
            Map<Integer, Boolean> cache) {
        List<FieldMapping> dims = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<FieldMapping> mappings = p.r2s();
        if (mappings != null) {
            for (FieldMapping m : mappings) {
                if (m.isMetrics() && m.getFrom() != null && m.getTo() != null) {
                    dims.add(m);
                    values.add(m.getTo());
                    values.add(text(require.getValue(m.getFrom().toUpperCase(Locale.ENGLISH))));
                    values.add(text(supply.getValue(m.getTo().toUpperCase(Locale.ENGLISH))));
                }
            }
        }
        Integer key = values.hashCode();
        Boolean cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            return cached;
        }
        boolean match = true;
        for (int i = 0; i < dims.size() && match; i++) {
            FieldMapping m = dims.get(i);
            String rv = (String) values.get(i * 3 + 1);
            String sv = (String) values.get(i * 3 + 2);
            match = rv.equals(sv) || (m.isNullValueMatch() && (isEmpty(rv) || isEmpty(sv)))
                || (m.isIncludeMatch() && Arrays.asList(rv.split(",")).contains(sv));
        }
        if (cache != null) {
            cache.put(key, match);
        }
        return match;
    }

    /** A comparable text: numbers without trailing zeros, null as "". */
    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Number) {
            return MRPUtil.toBigDecimal(v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    private static boolean isEmpty(String v) {
        return StringUtils.isBlank(v) || "0".equals(v);
    }

    /**
     * Marks row as a dependent requirement and fills what it needs from the parent: the parent
     * material, and the parent's top requirement date. Without a parent the row's own date stands
     * in for the top and origin dates where they are empty. Returns the row.
     */
    public static RequireRowData fillDependentRequire(RequireRowData parent, RequireRowData row,
            IMRPEnvProvider ctx) {
        Object date = row.getValue(RequireField.DATE.getName());
        if (parent != null) {
            row.update(RequireField.__PARENT_MATERIAL__.getName(), parent.getValue(RequireField.MATERIAL.getName()));
            Object top = parent.getValue(RequireField.TOP_REQUIRE_DATE.getName());
            row.update(RequireField.TOP_REQUIRE_DATE.getName(), top != null ? top : parent.getValue(
                RequireField.DATE.getName()));
        } else if (row.getValue(RequireField.TOP_REQUIRE_DATE.getName()) == null) {
            row.update(RequireField.TOP_REQUIRE_DATE.getName(), date);
        }
        if (row.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null) {
            row.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), date);
        }
        row.update(RequireField.__ISDEPENDENT__.getName(), Boolean.TRUE);
        return row;
    }

    /** The org whose plan scope governs the requirement: its supply org, else its production org. */
    public static Long getPlanScopeRequireOrg(RequireRowData require) {
        Long supplyOrg = MRPUtil.convert(require.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        return supplyOrg > 0L ? supplyOrg
            : MRPUtil.convert(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
    }

    /**
     * The plan scope of a supply: its dynamic plan scope when set, else (with plan scopes on) the
     * scope of its warehouse in its supply org, else the scope of the requirement org's supply
     * set-up; 0 when none. With flag, a scope the material's cached scope relation (cacheKey) does
     * not mark as enabled gives 0.
     */
    public static Long getSupplyPlanScope(IMRPEnvProvider env, SupplyStruct ss, Long requireOrg, String material,
            boolean flag, String cacheKey, RowData supply) {
        Long scope = MRPUtil.convert(supply.getValue(SupplyField.DYNAMIC_PLANSCOPE.getName()), 0L);
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        if (scope <= 0L && cacheDatas != null && PlanScopeHelper.isEnablePlanScope()) {
            Long supplyOrg = MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), requireOrg);
            Long warehouse = MRPUtil.convert(supply.getValue(SupplyField.WAREHOUSE.getName()), 0L);
            scope = MRPUtil.convert(cacheDatas.getPlanScope4orgAndWarehouse(supplyOrg, warehouse), 0L);
        }
        if (scope <= 0L && ss != null) {
            scope = MRPUtil.convert(ss.getPlanScope(), 0L);
        }
        if (flag && scope > 0L && cacheDatas != null && cacheKey != null
            && cacheDatas.getPlanScopeCache(cacheKey, scope.toString(), true) == null) {
            return 0L;
        }
        return scope;
    }

    /**
     * Whether a cached material plan-scope value is active: any text other than empty, "0" or
     * "false" (the writer of these values is not in the module).
     */
    public static boolean materialPlanScopeIsEnable(String cacheValue) {
        return StringUtils.isNotBlank(cacheValue) && !"0".equals(cacheValue.trim())
            && !"false".equalsIgnoreCase(cacheValue.trim());
    }
}
