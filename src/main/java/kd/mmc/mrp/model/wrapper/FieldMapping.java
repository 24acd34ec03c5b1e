/*
 * Describes how one field is carried from a source name to a target name. It holds two Expr
 * formulas, several metric flags, a convert-type string, formula and flex-metric value strings,
 * and two matching switches. It is a passive bean: setters store values unchanged and getters
 * return them, with no checks or links between fields, so any combination is accepted, including
 * both formulas being null. Booleans start as false and references as null.
 */
package kd.mmc.mrp.model.wrapper;

import kd.mmc.mrp.framework.fomula.Expr;

public class FieldMapping {
    private String from;
    private String to;
    private Expr validFormula;
    private Expr valueFormula;
    private boolean isMetrics;
    private boolean isLLCMetrics;
    private boolean isRequireMergeMetrics;
    private String converttype;
    /**
     * This string is stored apart from the Expr fields above, and nothing in this class keeps it
     * consistent with them.
     */
    private String formulaValue;
    private String flexMetricValue;
    private boolean isNullValueMatch = false;
    private boolean isIncludeMatch = false;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Expr getValidFormula() {
        return validFormula;
    }

    public void setValidFormula(Expr validFormula) {
        this.validFormula = validFormula;
    }

    public Expr getValueFormula() {
        return valueFormula;
    }

    public void setValueFormula(Expr valueFormula) {
        this.valueFormula = valueFormula;
    }

    public boolean isMetrics() {
        return isMetrics;
    }

    /**
     * The boolean setters drop the "is" prefix, so they pair with the isXxx getters as JavaBean
     * properties named metrics, LLCMetrics, requireMergeMetrics, nullValueMatch and includeMatch.
     */
    public void setMetrics(boolean metrics) {
        isMetrics = metrics;
    }

    public boolean isLLCMetrics() {
        return isLLCMetrics;
    }

    public void setLLCMetrics(boolean LLCMetrics) {
        isLLCMetrics = LLCMetrics;
    }

    public boolean isRequireMergeMetrics() {
        return isRequireMergeMetrics;
    }

    public void setRequireMergeMetrics(boolean requireMergeMetrics) {
        isRequireMergeMetrics = requireMergeMetrics;
    }

    public String getConverttype() {
        return converttype;
    }

    public void setConverttype(String converttype) {
        this.converttype = converttype;
    }

    public String getFormulaValue() {
        return formulaValue;
    }

    public String getFlexMetricValue() {
        return flexMetricValue;
    }

    public void setFlexMetricValue(String flexMetricValue) {
        this.flexMetricValue = flexMetricValue;
    }

    public void setFormulaValue(String formulaValue) {
        this.formulaValue = formulaValue;
    }

    public boolean isNullValueMatch() {
        return isNullValueMatch;
    }

    public void setNullValueMatch(boolean nullValueMatch) {
        isNullValueMatch = nullValueMatch;
    }

    public boolean isIncludeMatch() {
        return isIncludeMatch;
    }

    public void setIncludeMatch(boolean includeMatch) {
        isIncludeMatch = includeMatch;
    }
}
