/*
 * Declares one abstract method with no default. Given the environment, a ReplaceStruct and a
 * required quantity, it returns a BigDecimal for each ReplaceMaterialStruct.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;

public interface IMRPReplaceExt {

    /**
     * 获取替代结果
     * @param ctx 计算环境
     * @param replaceStruct 替代信息、行数据
     * @param reqQty 需求数量
     */
    Map<ReplaceMaterialStruct, BigDecimal> getReplaceAllocationRatio(IMRPEnvProvider ctx, ReplaceStruct replaceStruct, BigDecimal reqQty);
}
