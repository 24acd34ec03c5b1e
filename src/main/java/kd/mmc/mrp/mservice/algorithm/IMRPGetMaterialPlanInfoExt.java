package kd.mmc.mrp.mservice.algorithm;

/**
 * 获取物料计划信息时扩展，用于查询实体扩展的字段
 *
 */
public interface IMRPGetMaterialPlanInfoExt {

    /**
     * 扩展查询字段
     */
    String getMaterialPlanExtQueryField();
}
