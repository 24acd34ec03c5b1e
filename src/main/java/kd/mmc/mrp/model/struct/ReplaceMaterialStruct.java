/*
 * One material of a replacement group: material and auxiliary property, priority (null when the
 * BOM gives none), method, ratio settings, the replacement materials keyed "mid" or "mid\u0001aux"
 * (values stay null until a requirement row is attached) and the attached requirement row.
 * equals/hashCode are not overridden: the struct is used as a map key by identity.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

import kd.mmc.mrp.model.table.RequireRowData;

public class ReplaceMaterialStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String material;

    private Long materialAuxproperty;

    private Integer priority;

    private String replaceMethod;

    private boolean ratioSplit;

    private BigDecimal replaceRatio;

    private HashMap<String, RequireRowData> repMaterials;

    private boolean markMainMaterial;

    private String groupRepClass;

    private RequireRowData requireRowData;

    public ReplaceMaterialStruct() {
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public Long getMaterialAuxproperty() {
        return materialAuxproperty;
    }

    public void setMaterialAuxproperty(Long materialAuxproperty) {
        this.materialAuxproperty = materialAuxproperty;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public boolean isRatioSplit() {
        return ratioSplit;
    }

    public void setRatioSplit(boolean ratioSplit) {
        this.ratioSplit = ratioSplit;
    }

    public BigDecimal getReplaceRatio() {
        return replaceRatio;
    }

    public void setReplaceRatio(BigDecimal replaceRatio) {
        this.replaceRatio = replaceRatio;
    }

    public HashMap<String, RequireRowData> getRepMaterials() {
        return repMaterials;
    }

    public void setRepMaterials(HashMap<String, RequireRowData> repMaterials) {
        this.repMaterials = repMaterials;
    }

    public boolean isMarkMainMaterial() {
        return markMainMaterial;
    }

    public void setMarkMainMaterial(boolean markMainMaterial) {
        this.markMainMaterial = markMainMaterial;
    }

    public String getGroupRepClass() {
        return groupRepClass;
    }

    public void setGroupRepClass(String groupRepClass) {
        this.groupRepClass = groupRepClass;
    }

    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    public void setRequireRowData(RequireRowData requireRowData) {
        this.requireRowData = requireRowData;
    }
}
