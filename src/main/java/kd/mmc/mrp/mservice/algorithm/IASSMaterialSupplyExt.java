/*
 * Declares one optional hook returning ids of materials that cannot supply. By default it returns
 * a new empty set.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IASSMaterialSupplyExt {

    /**
     * 获取提前期+供应能力检查时不可以供货的物料
     */
    default Set<Long> getMaterialNotSupplyByLtAndSupCap(IMRPEnvProvider ctx){
        return new HashSet<>(0);
    }
}
