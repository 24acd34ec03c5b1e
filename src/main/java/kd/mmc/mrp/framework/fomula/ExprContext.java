/*
 * Named values an Expr is evaluated against. A name is looked up as given first and then without
 * regard to case.
 */
package kd.mmc.mrp.framework.fomula;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExprContext {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public ExprContext() {
    }

    public void addPreDefinedParam(String name, Object value) {
        params.put(name, value);
    }

    public boolean containsParam(String name) {
        return findKey(name) != null;
    }

    public Object getParam(String name) {
        String key = findKey(name);
        return key == null ? null : params.get(key);
    }

    /**
     * All values in the order they were added; Expr searches them for a field of a plain name.
     */
    Iterable<Object> values() {
        return params.values();
    }

    private String findKey(String name) {
        if (params.containsKey(name)) {
            return name;
        }
        for (String key : params.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
