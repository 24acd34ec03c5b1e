/*
 * Holds the filters for the detail report. CPSRptServiceImpl.queryCPSDetailResult creates it
 * empty, passes it with the plan id and caller params to CpsDetailUtils.initParam, and then to
 * CpsDetailUtils.queryCPSDetailResult. It shares the filter fields of CPSShortageQueryParam up to
 * the child-material filter, leaves out the summary and display options, and adds a supplier
 * filter. Unlike the other two parameter classes, it does not implement Serializable.
 */
package kd.mmc.mrp.mservice.cps.model;

import kd.bos.dataentity.entity.DynamicObject;

public class CpsDetailQueryParam {
	private DynamicObject FILTER_LOG;
	private DynamicObject FILTER_REQUIREORG;
	private String FILTER_BILLTYPE;
	private String FILTER_BILLNO;
	private Integer FILTER_ROWNO;
	private DynamicObject FILTER_MATERIAL;
	private DynamicObject FILTER_CHILDMATERIAL;
	/**
	 * As with the other DynamicObject filters, the class never sets this field itself, so it stays
	 * null unless initParam or a caller sets it.
	 */
	private DynamicObject FILTER_SUPPLIER;
	
	public DynamicObject getFILTER_LOG() {
		return FILTER_LOG;
	}
	public void setFILTER_LOG(DynamicObject fILTER_LOG) {
		FILTER_LOG = fILTER_LOG;
	}
	public DynamicObject getFILTER_REQUIREORG() {
		return FILTER_REQUIREORG;
	}
	public void setFILTER_REQUIREORG(DynamicObject fILTER_REQUIREORG) {
		FILTER_REQUIREORG = fILTER_REQUIREORG;
	}
	public String getFILTER_BILLTYPE() {
		return FILTER_BILLTYPE;
	}
	public void setFILTER_BILLTYPE(String fILTER_BILLTYPE) {
		FILTER_BILLTYPE = fILTER_BILLTYPE;
	}
	public String getFILTER_BILLNO() {
		return FILTER_BILLNO;
	}
	public void setFILTER_BILLNO(String fILTER_BILLNO) {
		FILTER_BILLNO = fILTER_BILLNO;
	}
	public Integer getFILTER_ROWNO() {
		return FILTER_ROWNO;
	}
	public void setFILTER_ROWNO(Integer fILTER_ROWNO) {
		FILTER_ROWNO = fILTER_ROWNO;
	}
	public DynamicObject getFILTER_MATERIAL() {
		return FILTER_MATERIAL;
	}
	public void setFILTER_MATERIAL(DynamicObject fILTER_MATERIAL) {
		FILTER_MATERIAL = fILTER_MATERIAL;
	}
	public DynamicObject getFILTER_CHILDMATERIAL() {
		return FILTER_CHILDMATERIAL;
	}
	public void setFILTER_CHILDMATERIAL(DynamicObject fILTER_CHILDMATERIAL) {
		FILTER_CHILDMATERIAL = fILTER_CHILDMATERIAL;
	}
	public DynamicObject getFILTER_SUPPLIER() {
		return FILTER_SUPPLIER;
	}
	public void setFILTER_SUPPLIER(DynamicObject fILTER_SUPPLIER) {
		FILTER_SUPPLIER = fILTER_SUPPLIER;
	}
	

	


}
