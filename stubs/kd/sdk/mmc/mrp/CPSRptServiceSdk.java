/*
 * Stand-in for the SDK's CPS report service contract.
 */
package kd.sdk.mmc.mrp;

import java.util.Map;

public interface CPSRptServiceSdk {

    Map<String, String> queryCPSResult(Long planId, Map<String, Object> params);

    Map<String, String> queryCPSShortageResult(Long planId, Map<String, Object> params);

    Map<String, String> queryCPSDetailResult(Long planId, Map<String, Object> params);
}
