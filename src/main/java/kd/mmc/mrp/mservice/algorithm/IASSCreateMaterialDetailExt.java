/*
 * Declares optional hooks, each taking the calculation environment. They supply extra MRP detail
 * fields to query and extra field values for detail, supplier sub-entry and header updates. Every
 * default returns a new empty, mutable collection rather than null, so an implementation overrides
 * only the hooks it needs.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IASSCreateMaterialDetailExt {

    /**
     * 需要额外查询的mrp明细字段
     */
    default Set<String> getExtQueryMrpDetailFields(IMRPEnvProvider ctx){
        return new HashSet<>(0);
    }

    /**
     * 明细扩展字段更新
     */
    default List<Object[]> getExtEntryInsertFields(IMRPEnvProvider ctx){
        return new ArrayList<>(0);
    }

    /**
     * 供方扩展字段更新
     */
    default List<Object[]> getExtSubEntryInsertFields(IMRPEnvProvider ctx){
        return new ArrayList<>(0);
    }

    /**
     * 表头扩展字段更新
     */
    default List<Object[]> getExtTopInfoFields(IMRPEnvProvider ctx){
        return new ArrayList<>(0);
    }
}
