/*
 * Declares one abstract method, with no default, that builds a query parameter map from a RowData
 * and a BigDecimal quantity.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.model.table.RowData;

public interface IMRPGetManuVersionExt {


    /**
     * 获取生产版本查询参数
     */
    Map<String, Object> getManuVersionQueryParam(RowData data, BigDecimal qty);

}
