/*
 * Lists the two apply modes for MFT period adjustment.
 */
package kd.mmc.mrp.model.date;

/**
 * 生产提前期调整应用方式等相关设置
 */

 public enum MFTPeriodApplyEnum {
     ByMaterial,
     ByPlan  
}
