/*
 * Wires the MRP service implementations in at startup: start() gives each static service field of
 * MrpInitializer (MRP stop-calculation, PLS stop-calculation, plan order and CPS report) a new
 * instance, so code reading those fields afterwards gets these objects.
 */
package kd.mmc.mrp.mservice.appstart;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.mmc.mrp.mservice.CPSRptServiceSdkImpl;
import kd.mmc.mrp.mservice.MRPStopCalcServiceSdkImpl;
import kd.mmc.mrp.mservice.PLSStopCalcServiceSdkImpl;
import kd.mmc.mrp.mservice.PlanOrderServiceSdkImpl;
import kd.sdk.mmc.mrp.MrpInitializer;

public class MrpAppStarter implements AppStarter, Service {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void start() {
		// Every call to start replaces the instances already held with fresh ones.
		MrpInitializer.iMRPStopCalcServiceSdk = new MRPStopCalcServiceSdkImpl();
		MrpInitializer.iPLSStopCalcServiceSdk = new PLSStopCalcServiceSdkImpl();
		MrpInitializer.iPlanOrderServiceSdk = new PlanOrderServiceSdkImpl();
		MrpInitializer.cPSRptServiceSdk = new CPSRptServiceSdkImpl();
	}

	@Override
	public void stop() {
		
	}

	@Override
	public boolean isStarted() {
		return false;
	}

}
