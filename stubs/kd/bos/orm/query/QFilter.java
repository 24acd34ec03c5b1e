/*
 * Stand-in for the platform's query filter: "property operator value", with further filters
 * chained by "and" (the chain is kept as nests of this filter; and() changes this filter and
 * returns it). toString() renders the chain as text for the DataSet filter expression: strings
 * quoted, numbers bare, dates 'yyyy-MM-dd HH:mm:ss', in-lists in parentheses, "A AND B".
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** A copy of the chained filters, in order. */
    public List<QFilterNest> getNests(boolean withChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(condition());
        for (QFilterNest nest : nests) {
            String inner = nest.filter.toString();
            if (!nest.filter.nests.isEmpty()) {
                inner = "(" + inner + ")";
            }
            sb.append(' ').append(nest.op.toUpperCase()).append(' ').append(inner);
        }
        return sb.toString();
    }

    private String condition() {
        String op = cp == null ? "" : cp.trim();
        String lower = op.toLowerCase();
        if ("is null".equals(lower) || "is not null".equals(lower)) {
            return property + " " + lower;
        }
        if ("in".equals(lower) || "not in".equals(lower)) {
            StringBuilder sb = new StringBuilder();
            for (Object v : items(value)) {
                sb.append(sb.length() == 0 ? "" : ",").append(literal(v));
            }
            return property + " " + lower + " (" + sb + ")";
        }
        return property + " " + op + " " + literal(value);
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "null";
        }
        if (v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String text = v instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) v) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    /** JSON text of the filter and its chain, read back by fromSerializedString. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", jsonValue(value));
        JSONArray list = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject();
            n.put("op", nest.op);
            n.put("filter", nest.filter.toJson());
            list.add(n);
        }
        json.put("nests", list);
        return json;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            JSONObject date = new JSONObject();
            date.put("@date", new SimpleDateFormat(DATE_FORMAT).format((Date) v));
            return date;
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            JSONArray list = new JSONArray();
            for (Object item : items(v)) {
                list.add(jsonValue(item));
            }
            return list;
        }
        return v;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), javaValue(json.get("value")));
        JSONArray list = json.getJSONArray("nests");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject n = list.getJSONObject(i);
                filter.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("filter"))));
            }
        }
        return filter;
    }

    private static Object javaValue(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Map) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(String.valueOf(((Map<?, ?>) v).get("@date")));
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(javaValue(item));
            }
            return list;
        }
        return v;
    }

    /** One filter of the chain and the operator joining it ("and"). */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
