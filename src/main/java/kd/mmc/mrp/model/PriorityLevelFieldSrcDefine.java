/*
 * One factor of a priority type as configured on the plan: its field type, the demand label, an
 * optional condition, the date-factor steps and the detail columns it is looked up by (one name,
 * or three for date and number factors).
 */
package kd.mmc.mrp.model;


import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;

public class PriorityLevelFieldSrcDefine {

    private PriorityEntryFieldType fieldType;

    private String fullName;

    private Expr condition;

    private int planOutlook;

    private int priorityStep;

    private int dateStep;

    private String[] relatedFieldNames;

    private String entityName;

    public PriorityLevelFieldSrcDefine() {
    }

    public void setFieldType(PriorityEntryFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCondition(Expr condition) {
        this.condition = condition;
    }

    public void setPlanOutlook(int planOutlook) {
        this.planOutlook = planOutlook;
    }

    public void setPriorityStep(int priorityStep) {
        this.priorityStep = priorityStep;
    }

    public void setDateStep(int dateStep) {
        this.dateStep = dateStep;
    }

    public String[] getRelatedFieldNames() {
        return relatedFieldNames;
    }

    public void setRelatedFieldNames(String... relatedFieldNames) {
        this.relatedFieldNames = relatedFieldNames;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
