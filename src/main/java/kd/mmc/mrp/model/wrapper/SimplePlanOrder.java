/*
 * Carries a light plan-order record. It holds ids and numbers, an exception number and message, a
 * quantity, adjust and supply dates held as Long values, an adjust flag, and several dimension
 * values typed as Object: aux property, org unit, track number, project, supplier, plan scope and
 * WBS. Accessors store and return references with no validation. clone builds a copy field by
 * field instead of relying on Object.clone.
 */
package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

/**
 * 简单的计划订单，记录计划订单的调整日期和数量。
 */
public class SimplePlanOrder implements Cloneable{
    private String id;
    private String number;
    private String oldNumber;
    private String exceptionNumber;
    private String exceptionMsg;
    /**
     * Null until set, since no constructor or setter supplies a default.
     */
    private BigDecimal qty;
    /**
     * The dates are boxed Long values, so they may be null, and unboxing a null one in arithmetic
     * or comparison throws NullPointerException.
     */
    private Long adjustDate;
    private Long supplyDate;
    /**
     * This is a boxed Integer, so it may be null. Auto-unboxing it into an int throws
     * NullPointerException.
     */
    private Integer adjustFlag;

    /**
     * These dimension values are typed as Object, so any value, including null, is accepted
     * without type checks.
     */
    private Object auxProperty;
    private Object productOrgUnit;
    private Object trackNumber;
    private Object project;
    private Object supplier;
    private Object planScope;

    private Object wbs;

    public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Object planScope) {
        this.planScope = planScope;
    }

    public Object getAuxProperty() {
        return auxProperty;
    }

    public void setAuxProperty(Object auxProperty) {
        this.auxProperty = auxProperty;
    }

    public Object getProductOrgUnit() {
        return productOrgUnit;
    }

    public void setProductOrgUnit(Object productOrgUnit) {
        this.productOrgUnit = productOrgUnit;
    }

    public Object getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Object trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Object getProject() {
        return project;
    }

    public void setProject(Object project) {
        this.project = project;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExceptionNumber() {
        return exceptionNumber;
    }

    public void setExceptionNumber(String exceptionNumber) {
        this.exceptionNumber = exceptionNumber;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getAdjustDate() {
        return adjustDate;
    }

    public void setAdjustDate(Long adjustDate) {
        this.adjustDate = adjustDate;
    }

    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(Integer adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    public Object getWbs() {
        return wbs;
    }

    public void setWbs(Object wbs) {
        this.wbs = wbs;
    }

    @Override
    public SimplePlanOrder clone(){
        SimplePlanOrder ret = new SimplePlanOrder();
        ret.id = this.id;
        ret.number = this.number;
        ret.oldNumber = this.oldNumber;
        ret.adjustDate = this.adjustDate;
        ret.adjustFlag = this.adjustFlag;
        ret.exceptionMsg = this.exceptionMsg;
        ret.exceptionNumber = this.exceptionNumber;
        ret.supplyDate = this.supplyDate;
        ret.auxProperty=this.auxProperty;
        ret.productOrgUnit=this.productOrgUnit;
        ret.trackNumber=this.trackNumber;
        ret.project=this.project;
        ret.wbs=this.wbs;
        ret.qty=this.qty;
        ret.supplier=this.supplier;
        ret.planScope=this.planScope;
        return ret;
    }

}
