/*
 * The priority factors of one priority type for one demand org, with the table of that type's
 * priority-level detail. refresh, called once all factors are added, caches which factor each
 * detail column belongs to.
 */
package kd.mmc.mrp.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.table.DynamicPriorityLevelDataTable;

public class PrioritySettingDatas {

    private DynamicPriorityLevelDataTable refTbl;

    private List<PriorityLevelFieldSrcDefine> relations;

    private final Map<String, PriorityLevelFieldSrcDefine> col2Define = new HashMap<>();

    public PrioritySettingDatas() {
    }

    public void setRefTbl(DynamicPriorityLevelDataTable refTbl) {
        this.refTbl = refTbl;
    }

    public List<PriorityLevelFieldSrcDefine> getRelations() {
        return relations;
    }

    public void setRelations(List<PriorityLevelFieldSrcDefine> relations) {
        this.relations = relations;
    }

    /**
     * Rebuilds the column-to-factor lookup from the current relations.
     */
    public void refresh() {
        col2Define.clear();
        if (relations == null) {
            return;
        }
        for (PriorityLevelFieldSrcDefine define : relations) {
            String[] names = define.getRelatedFieldNames();
            if (names == null) {
                continue;
            }
            for (String name : names) {
                col2Define.put(name, define);
            }
        }
    }
}
