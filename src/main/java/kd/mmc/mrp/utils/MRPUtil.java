/*
 * Static helpers shared by the MRP engine: loose value conversion, dates and the work calendar,
 * unit precision, exception codes on rows, ids and planned-order numbers, lot-size data of a
 * material, history bills to drop and the adjust strategy of a bill type.
 */
package kd.mmc.mrp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.util.ConfigurationUtil;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class MRPUtil {

    /** Separator of the codes in an exception-number text. */
    private static final String EXCEPTION_SEPARATOR = ",";

    /** Plan-info keys (of MtPlanInfoModel.getMaterialPlanInfo) read here. */
    private static final String LEAD_TIME = "leadtime";
    private static final String INTERVAL_PERIOD = "intervalperiod";

    private MRPUtil() {
    }

    /**
     * Scale and rounding of a unit's quantities.
     */
    public static class UnitPrecisionParam {
        public int scale;
        public RoundingMode roundingMode;
    }

    /**
     * v converted to the runtime type of def (Long, Integer, BigDecimal, String, Boolean, Date or
     * another Number type). null, the text "null" and values that cannot be converted give def; a
     * null def or a def of type Object gives v unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object v, T def) {
        if (v == null || "null".equals(v)) {
            return def;
        }
        if (def == null || def.getClass() == Object.class) {
            return (T) v;
        }
        Class<?> type = def.getClass();
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (type == String.class) {
            return (T) String.valueOf(v);
        }
        if (type == Boolean.class) {
            Boolean b = toBoolean(v);
            return b == null ? def : (T) b;
        }
        if (type == Date.class) {
            return v instanceof Number ? (T) new Date(((Number) v).longValue()) : def;
        }
        BigDecimal num = toNumber(v);
        if (num == null) {
            return def;
        }
        Object ret;
        if (type == Long.class) {
            ret = num.longValue();
        } else if (type == Integer.class) {
            ret = num.intValue();
        } else if (type == BigDecimal.class) {
            ret = num;
        } else if (type == Double.class) {
            ret = num.doubleValue();
        } else if (type == Float.class) {
            ret = num.floatValue();
        } else if (type == Short.class) {
            ret = num.shortValue();
        } else {
            return def;
        }
        return (T) ret;
    }

    /** v as a number: numbers, numeric text, dates (epoch ms) and Booleans (1/0); else null. */
    public static BigDecimal toNumber(Object v) {
        try {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Number) {
                return new BigDecimal(v.toString());
            }
            if (v instanceof Date) {
                return BigDecimal.valueOf(((Date) v).getTime());
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (v instanceof CharSequence || v instanceof Character) {
                String s = v.toString().trim();
                return s.isEmpty() ? null : new BigDecimal(s);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toNumber(v).signum() != 0;
        }
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Number or numeric text as BigDecimal; null and anything else give ZERO. */
    public static BigDecimal toBigDecimal(Object v) {
        return convert(v, BigDecimal.ZERO);
    }

    /** The product, with a null factor counted as zero. */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return a == null || b == null ? BigDecimal.ZERO : a.multiply(b);
    }

    public static Integer getInt(Map<String, Object> map, String key) {
        BigDecimal num = map == null || map.get(key) == null ? null : toNumber(map.get(key));
        return num == null ? null : num.intValue();
    }

    public static Long getLong(Map<String, Object> map, String key) {
        BigDecimal num = map == null || map.get(key) == null ? null : toNumber(map.get(key));
        return num == null ? null : num.longValue();
    }

    public static Set<Integer> array2Set(List<Integer> list) {
        return list == null ? new LinkedHashSet<>() : new LinkedHashSet<>(list);
    }

    /** The same day at 00:00:00.000; null gives null. */
    public static Date normalize(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static SimpleDateFormat createSimpleDateFormat() {
        return new SimpleDateFormat("yyyyMMdd");
    }

    /** Multi-node mode is on when the configuration key mrp.calc.bymq is "true". */
    public static boolean isByMQ() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("mrp.calc.bymq"));
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static Long genLongId() {
        return ID.genLongId();
    }

    /**
     * A planned-order number for the org: the next number queued by the provider for the org, else
     * a new one made of "PO-" and a new id (the module shows no numbering rule).
     */
    public static String genPONum(IMRPEnvProvider ctx, String orgId) {
        ArrayBlockingQueue<String> queue = ctx.getPoNumQueue(orgId);
        String num = queue == null ? null : queue.poll();
        return num != null ? num : "PO-" + ID.genLongId();
    }

    /**
     * Whether the bill is one of the bills to drop for this low-level code. The third argument is
     * a bill entity, or a data-source id that is first mapped to its source bill entity.
     */
    public static boolean isRemoveHisBill(CalEnv env, Long billId, String modelIdOrBillEntity, int llc) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        if (billId == null || billId == 0L || StringUtils.isBlank(modelIdOrBillEntity) || cacheDatas == null) {
            return false;
        }
        String billEntity = DynamicObjDataUtil.isNullStringOr0Long(modelIdOrBillEntity) ? modelIdOrBillEntity
            : cacheDatas.getBillTypeByResId(modelIdOrBillEntity);
        return StringUtils.isNotBlank(billEntity) && cacheDatas.getDeleteBillsByLlc(llc, billEntity).contains(billId);
    }

    /**
     * True when the text holds a real exception code: a comma-separated part that is neither
     * empty, "0" nor "null".
     */
    public static boolean hasException(String exceptionNumber) {
        if (exceptionNumber == null) {
            return false;
        }
        for (String part : exceptionNumber.split(EXCEPTION_SEPARATOR)) {
            String code = part.trim();
            if (!code.isEmpty() && !"0".equals(code) && !"null".equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** The old codes with code added after a comma, unless it is already there. */
    public static String appendExceptionNumber(Object old, String code) {
        String text = convert(old, "");
        if (!hasException(text)) {
            return code;
        }
        for (String part : text.split(EXCEPTION_SEPARATOR)) {
            if (part.trim().equals(code)) {
                return text;
            }
        }
        return text + EXCEPTION_SEPARATOR + code;
    }

    /** The old message with "-" and msg appended (the form the tables write). */
    public static String appendExceptionMsg(Object old, String msg) {
        return convert(old, "") + "-" + msg;
    }

    /**
     * Scale and rounding of the unit, from its precision (default 4) and precision account
     * (default "1"). The module does not give the account codes: "2" is taken as rounding down,
     * "3" as rounding up and anything else as rounding half up.
     */
    public static UnitPrecisionParam getUnitPrecisionParam(Object unitId, IMRPEnvProvider ctx) {
        Map<Integer, String> unit = ctx == null ? null : ctx.getUnit(unitId);
        if (unit == null) {
            unit = new HashMap<>(0);
        }
        UnitPrecisionParam param = new UnitPrecisionParam();
        param.scale = convert(unit.get(1), 4);
        String account = convert(unit.get(2), "1");
        param.roundingMode = "2".equals(account) ? RoundingMode.DOWN
            : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return param;
    }

    /**
     * The quantity to start with so that qty remains after the yield: qty / yield at the unit's
     * precision. A yield that is not positive leaves qty as it is; flag is not used.
     */
    public static BigDecimal calcYield(BigDecimal yield, Object unitId, BigDecimal qty, IMRPEnvProvider ctx,
            boolean flag) {
        if (qty == null || yield == null || yield.signum() <= 0) {
            return qty;
        }
        UnitPrecisionParam param = getUnitPrecisionParam(unitId, ctx);
        return qty.divide(yield, param.scale, param.roundingMode);
    }

    private static Map<String, Object> getPlanInfo(IMRPEnvProvider ctx, String materialId, String orgId) {
        return ctx.getMaterialPlanInfo(materialId, orgId, new HashMap<>(0));
    }

    /** Lead time in days: plan-info key "leadtime" of the material in the org, 0 when absent. */
    public static int getLeadTime(IMRPEnvProvider ctx, String materialId, String orgId) {
        Map<String, Object> info = getPlanInfo(ctx, materialId, orgId);
        return info == null ? 0 : convert(info.get(LEAD_TIME), 0);
    }

    /**
     * Batch cycle interval in days: plan-info key "intervalperiod" of the row's material in its
     * production org, read through the environment bound to this thread; 0 when absent.
     */
    public static int getIntervalperiod(RequireRowData require) {
        IMRPEnvProvider ctx = MRPCalcManager.get();
        if (ctx == null) {
            return 0;
        }
        Map<String, Object> info = getPlanInfo(ctx, require.getString(RequireField.MATERIAL.getName()),
            require.getString(RequireField.PRODUCTIONORGUNIT.getName()));
        return info == null ? 0 : Math.max(convert(info.get(INTERVAL_PERIOD), 0), 0);
    }

    /** The time at which BOM versions are judged: the requirement's date, else the plan date. */
    public static Long getExpendBomTime(IMRPEnvProvider ctx, RowData require) {
        Long date = convert(require.getValue(RequireField.DATE.getName()), 0L);
        if (date > 0L) {
            return date;
        }
        return ctx.getPlanDate() == null ? System.currentTimeMillis() : ctx.getPlanDate().getTime();
    }

    /**
     * The net requirement date: the requirement date moved onto the work calendar of the row's
     * orgs (the lead time is applied by the callers themselves).
     */
    public static Long getNetRequireDateTimeByCalendar(IMRPEnvProvider ctx, Long requireDate, RequireRowData row) {
        return requireDate == null ? null : toWorkCalendar(ctx, new Date(requireDate), row).getTime();
    }

    /** The date moved onto the work calendar of the mapping requirement's orgs. */
    public static Date getDateByCalendar(Date date, RSMapping mapping, IMRPEnvProvider provider) {
        return toWorkCalendar(provider, date, mapping.getRequire());
    }

    private static Date toWorkCalendar(CalEnv env, Date date, RowData require) {
        Date day = normalize(date);
        String productOrg = require.getString(RequireField.PRODUCTIONORGUNIT.getName());
        String supplyOrg = require.getString(RequireField.SUPPLYORGUNIT.getName());
        if (DynamicObjDataUtil.isNullStringOr0Long(supplyOrg)) {
            supplyOrg = productOrg;
        }
        MRPWorkCalendarManager manager = env.dateManager();
        OrgBasedCalendarModel calendar = manager == null ? null : manager.get(supplyOrg, productOrg);
        if (calendar == null) {
            return day;
        }
        // Days that share a work-day number belong to one work day: go back to the first of them.
        int seq = calendar.getWorkDaySeq(day);
        for (int i = 0; i < 366; i++) {
            Date prev = addDays(day, -1);
            if (calendar.getWorkDaySeq(prev) != seq) {
                break;
            }
            day = prev;
        }
        return day;
    }

    /**
     * Dates the mapping's requirement for one order of a split. The caller has already moved date
     * on for this order, so index and intervalperiod are not applied again.
     */
    public static void updateDates(int index, Date date, int intervalperiod, RSMapping mapping,
            IMRPEnvProvider provider) {
        if (date != null) {
            mapping.getRequire().update(RequireField.DATE.getName(), date.getTime());
        }
    }

    /**
     * Ties the target's requirement to a batch order: its order number and order id. The order
     * mapping itself is not read (no further rule is in the module).
     */
    public static void batchRichUpdateFields(RSMapping target, RSMapping order, String poNum, Long poId) {
        target.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        target.getRequire().update(RequireField.__PO_ID__.getName(), poId);
    }

    /**
     * The plan's adjust strategy for the detail's supply bill type (key supplybillf7). The module
     * gives no default, so a bill type without one gets the strategy parseString gives for no code.
     */
    public static BillSplitStrategy getStrategy(IMRPEnvProvider ctx, Map<String, Object> detail) {
        Map<String, BillSplitStrategy> strategys = ctx.strategys();
        BillSplitStrategy strategy = strategys == null ? null : strategys.get(convert(detail.get("supplybillf7"), ""));
        return strategy != null ? strategy : BillSplitStrategy.parseString(null);
    }
}
