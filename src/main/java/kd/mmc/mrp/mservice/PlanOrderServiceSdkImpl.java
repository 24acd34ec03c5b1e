/*
 * Exposes plan-order drop and cancel-drop through IPlanOrderServiceSdk, creating a new
 * PlanOrderServiceImpl per call. cancelDropPlanOrder forwards to canelDropPlanOrder, and
 * dropPlanOrder returns the implementation's map unchanged.
 */
package kd.mmc.mrp.mservice;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.mservice.planorder.PlanOrderServiceImpl;
import kd.sdk.mmc.mrp.IPlanOrderServiceSdk;

/**
 * 计划订单投放SDK
 *
 */
public class PlanOrderServiceSdkImpl implements IPlanOrderServiceSdk {

    @Override
    public void cancelDropPlanOrder(List<Long> targetOrderIds) {
        new PlanOrderServiceImpl().canelDropPlanOrder(targetOrderIds);
    }

    @Override
    public Map<String, Object> dropPlanOrder(List<Long> orderIds) {
        return new PlanOrderServiceImpl().dropPlanOrder(orderIds);
    }

}
