/*
 * Carries the filter values for queryCPSResult in CPSRptServiceImpl. An instance starts with every
 * field null, is passed with the plan id and caller params to CapRtpUtils.initParam, and is then
 * passed to CapRtpUtils.queryCPSResult. The accessors only store and return values, so any field
 * may still be null when the query runs. For serialization to succeed, each value stored must
 * itself be serializable.
 */
package kd.mmc.mrp.mservice.cps.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class CPSResultQueryParam implements Serializable{
	private DynamicObject FILTER_LOG;
	private DynamicObject FILTER_REQUIREORG;
	private String FILTER_BILLTYPE;
	private String FILTER_BILLNO;
	/**
	 * This is a boxed Integer, so an unset row number stays null instead of defaulting to 0.
	 */
	private Integer FILTER_ROWNO;
	private DynamicObject FILTER_MATERIAL;
	private String FILTER_STATUS;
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
	public String getFILTER_STATUS() {
		return FILTER_STATUS;
	}
	public void setFILTER_STATUS(String fILTER_STATUS) {
		FILTER_STATUS = fILTER_STATUS;
	}

	

	

	
}
