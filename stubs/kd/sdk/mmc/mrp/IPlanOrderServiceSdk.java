/*
 * Stand-in for the SDK's plan-order release contract.
 */
package kd.sdk.mmc.mrp;

import java.util.List;
import java.util.Map;

public interface IPlanOrderServiceSdk {

    void cancelDropPlanOrder(List<Long> targetOrderIds);

    Map<String, Object> dropPlanOrder(List<Long> orderIds);
}
