/*
 * Stand-in for the sibling planning module's query description of one data source: the entity to
 * read (mt), the select list (oql), the filters, and the formula or constant columns added after
 * the query (destination name -> expression).
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {

    private String mt;
    private String oql;
    private QFilter[] qFilters;
    private Map<String, String> exprFields = new LinkedHashMap<>();

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public String getOql() {
        return oql;
    }

    public void setOql(String oql) {
        this.oql = oql;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public Map<String, String> getExprFields() {
        return exprFields;
    }
}
