/*
 * Part of the stand-in for the platform's DataSet engine: the value rules shared by rows,
 * expressions, grouping, joins and sorting. Numbers of any type compare by value, also against
 * numeric text; a Boolean compares loosely with 1/0/"1"/"0"/"true"/"false"; a Date compares with
 * a Date or epoch milliseconds by time and with text through its "yyyy-MM-dd HH:mm:ss" form;
 * other values compare as text.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Values {

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** Text form: dates as yyyy-MM-dd HH:mm:ss, decimals without exponent. */
    static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** The value as BigDecimal (numbers and numeric text); null for null; throws otherwise. */
    static BigDecimal toBig(Object v) {
        if (v == null) {
            return null;
        }
        BigDecimal b = toBigOrNull(v);
        if (b == null) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        return b;
    }

    static BigDecimal toBigOrNull(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (isIntegral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (isIntegral(v)) {
            return ((Number) v).longValue();
        }
        return toBig(v).longValue();
    }

    /** Boolean, number (not 0 = true), "1"/"true" = true; null for null. */
    static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        Boolean b = toBoolOrNull(v);
        return b != null && b;
    }

    private static Boolean toBoolOrNull(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBig(v).signum() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        return null;
    }

    /** Truth of a predicate value; null is false. */
    static boolean truth(Object v) {
        return Boolean.TRUE.equals(toBoolean(v));
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    static Timestamp toTimestamp(Object v) {
        Date d = toDate(v);
        return d == null ? null : new Timestamp(d.getTime());
    }

    /** Loose equality of two values; null equals nothing. */
    static boolean looseEquals(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    /** Loose order of two non-null values (see the header). */
    static int compare(Object a, Object b) {
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolOrNull(a);
            Boolean y = toBoolOrNull(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Date && b instanceof Number) {
            return toBig(((Date) a).getTime()).compareTo(toBig(b));
        }
        if (a instanceof Number && b instanceof Date) {
            return toBig(a).compareTo(toBig(((Date) b).getTime()));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toBigOrNull(a);
            BigDecimal y = toBigOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    /** Order for sorting: nulls first. */
    static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /**
     * A key under which loosely equal values meet (numbers by value, dates by time). With
     * numericText, numeric text also meets the equal number (used by joins).
     */
    static Object key(Object v, boolean numericText) {
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof Number || numericText && v instanceof String) {
            BigDecimal b = toBigOrNull(v);
            if (b != null) {
                return b.signum() == 0 ? BigDecimal.ZERO : b.stripTrailingZeros();
            }
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    static List<Object> keys(Object[] row, int[] idx, boolean numericText) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(key(row[i], numericText));
        }
        return k;
    }
}
