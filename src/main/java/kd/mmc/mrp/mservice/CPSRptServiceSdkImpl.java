/*
 * Implements CPSRptServiceSdk by forwarding each query, with the plan id and parameter map
 * unchanged, to a new CPSRptServiceImpl and returning its map as is. Because an instance is
 * created per call, no state is kept between calls.
 */
package kd.mmc.mrp.mservice;

import java.util.Map;

import kd.mmc.mrp.mservice.cps.CPSRptServiceImpl;
import kd.sdk.mmc.mrp.CPSRptServiceSdk;

/**
 *  CPS结果查询
 *
 */
public class CPSRptServiceSdkImpl implements CPSRptServiceSdk {

    @Override
    public Map<String, String> queryCPSResult(Long planId, Map<String, Object> params) {
        return new CPSRptServiceImpl().queryCPSResult(planId, params);
    }

    @Override
    public Map<String, String> queryCPSShortageResult(Long planId, Map<String, Object> params) {
        return new CPSRptServiceImpl().queryCPSShortageResult(planId, params);
    }

    @Override
    public Map<String, String> queryCPSDetailResult(Long planId, Map<String, Object> params) {
        return new CPSRptServiceImpl().queryCPSDetailResult(planId, params);
    }
    
}
