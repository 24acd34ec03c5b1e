/*
 * The CPS report service: the result, shortage and detail reports of one calculation log, each
 * returned as a map of "success", an error text or the cache ids of the report's data sets.
 */
package kd.mmc.mrp.mservice.api.cps;

import java.util.Map;

public interface CPSRptService {

    Map<String, String> queryCPSResult(Long planId, Map<String, Object> params);

    Map<String, String> queryCPSShortageResult(Long planId, Map<String, Object> params);

    Map<String, String> queryCPSDetailResult(Long planId, Map<String, Object> params);
}
