/*
 * Named values for a formula; the module puts a requirement row in (BOMStructDataTable) and
 * evaluates nothing itself.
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
}
