/*
 * Holds the filter and display options for the shortage report.
 * CPSRptServiceImpl.queryCPSShortageResult creates it empty, passes it with the plan id and caller
 * params to CpsShortageUtils.initParam, and then to CpsShortageUtils.queryCPSShortageResult. It
 * repeats the six filter fields of CPSResultQueryParam and adds a child-material filter plus four
 * string options: SUMMARY, LAYERED, FILTER_SHOWTYPE and GROYPTYPE. Nothing here checks which
 * values those options accept, and nothing is validated or defaulted.
 */
package kd.mmc.mrp.mservice.cps.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class CPSShortageQueryParam implements Serializable {
	private DynamicObject FILTER_LOG;
	private DynamicObject FILTER_REQUIREORG;
	private String FILTER_BILLTYPE;
	private String FILTER_BILLNO;
	private Integer FILTER_ROWNO;
	private DynamicObject FILTER_MATERIAL;
	private DynamicObject FILTER_CHILDMATERIAL;
	/**
	 * This is a String rather than a boolean, so any text, including null, passes unchanged to the
	 * query.
	 */
	private String SUMMARY;
	private String LAYERED;
	private String FILTER_SHOWTYPE;
	/**
	 * The field is declared last, but its accessors come first. It is reached only through
	 * getGROYPTYPE and setGROYPTYPE, under this exact spelling.
	 */
	private String GROYPTYPE;
	
	public String getGROYPTYPE() {
		return GROYPTYPE;
	}
	public void setGROYPTYPE(String gROYPTYPE) {
		GROYPTYPE = gROYPTYPE;
	}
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
	public String getSUMMARY() {
		return SUMMARY;
	}
	public void setSUMMARY(String sUMMARY) {
		SUMMARY = sUMMARY;
	}
	public String getLAYERED() {
		return LAYERED;
	}
	public void setLAYERED(String lAYERED) {
		LAYERED = lAYERED;
	}
	public String getFILTER_SHOWTYPE() {
		return FILTER_SHOWTYPE;
	}
	public void setFILTER_SHOWTYPE(String fILTER_SHOWTYPE) {
		FILTER_SHOWTYPE = fILTER_SHOWTYPE;
	}

	
	
}
