/*
 * Declares one abstract boolean match check on a RowData within an environment, with no default
 * implementation.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RowData;

public interface IMRPMaterialAuxPropExt {

    /**
     * 判断辅助属性是否匹配
     */
    boolean isAuxPropMatch(IMRPEnvProvider env, RowData material);
}
