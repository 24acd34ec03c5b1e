/*
 * Serves three report queries for a plan. Each public method builds an empty parameter object of
 * its own type and hands it, with the plan id and the caller's params, to the matching utility's
 * initParam. If the message buffer that comes back is not empty, the method stops and returns an
 * error map. Otherwise it runs the matching utility query, caches the resulting data set with the
 * default cache hint, and returns only the cache ids, so callers read rows through the cache
 * rather than getting them directly. No state is shared between calls; each result is a fresh map.
 */
package kd.mmc.mrp.mservice.cps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.mmc.mrp.mservice.api.cps.CPSRptService;
import kd.mmc.mrp.mservice.cps.model.CPSResultQueryParam;
import kd.mmc.mrp.mservice.cps.model.CPSShortageQueryParam;
import kd.mmc.mrp.mservice.cps.model.CpsDetailQueryParam;
import kd.mmc.mrp.mservice.cps.utils.CapRtpUtils;
import kd.mmc.mrp.mservice.cps.utils.CpsDetailUtils;
import kd.mmc.mrp.mservice.cps.utils.CpsShortageUtils;

public class CPSRptServiceImpl implements CPSRptService {

	@Override
	public Map<String, String> queryCPSResult(Long planId, Map<String, Object> params) {
		StringBuilder errorMsg = new StringBuilder();
		CPSResultQueryParam queryParam = new CPSResultQueryParam();
		// The returned builder replaces the local one, so the error check reads whatever buffer
		// initParam hands back. Any text in it stops the method before any query runs.
		errorMsg = CapRtpUtils.initParam(planId, errorMsg, params, queryParam);
		// A capacity of 3 fits the largest map built here: success plus two cache ids.
		Map<String, String> resultMap = new HashMap<>(3);
		if (errorMsg.length() > 0) {
			resultMap.put("success", "false");
			resultMap.put("errormsg", errorMsg.toString());
			return resultMap;
		}
		DataSet dataSet = CapRtpUtils.queryCPSResult(queryParam, null, null);
		CachedDataSet cache = dataSet.cache(CacheHint.getDefault());
		// A second, separate query and cache are made, so this method is the only one that returns
		// two ids.
		DataSet detailDataSet = CapRtpUtils.queryCPSResultDetail(queryParam, null, null);
		CachedDataSet detailCacheDataSet = detailDataSet.cache(CacheHint.getDefault());
		resultMap.put("success", "true");
		resultMap.put("resultCacheId", cache.getCacheId());
		resultMap.put("detailCacheId", detailCacheDataSet.getCacheId());
		return resultMap;
	}

	@Override
	public Map<String, String> queryCPSShortageResult(Long planId, Map<String, Object> params) {
		StringBuilder errorMsg = new StringBuilder();
		CPSShortageQueryParam queryParam = new CPSShortageQueryParam();
		errorMsg = CpsShortageUtils.initParam(planId, errorMsg, params, queryParam);
		Map<String, String> resultMap = new HashMap<>(3);
		if (errorMsg.length() > 0) {
			resultMap.put("success", "false");
			resultMap.put("errormsg", errorMsg.toString());
			return resultMap;
		}
		DataSet shortageDataSet = CpsShortageUtils.queryCPSShortageResult(queryParam,null,null);
		CachedDataSet shortageCacheDataSet = shortageDataSet.cache(CacheHint.getDefault());
		resultMap.put("success", "true");
		resultMap.put("shortageCacheId", shortageCacheDataSet.getCacheId());
		return resultMap;
	}

	@Override
	public Map<String, String> queryCPSDetailResult(Long planId, Map<String, Object> params) {
		StringBuilder errorMsg = new StringBuilder();
		CpsDetailQueryParam queryParam = new CpsDetailQueryParam();
		errorMsg = CpsDetailUtils.initParam(planId, errorMsg, params, queryParam);
		Map<String, String> resultMap = new HashMap<>(3);
		if (errorMsg.length() > 0) {
			resultMap.put("success", "false");
			resultMap.put("errormsg", errorMsg.toString());
			return resultMap;
		}
		DataSet detailDataSet = CpsDetailUtils.queryCPSDetailResult(queryParam, null, null);
		CachedDataSet detailCacheDataSet = detailDataSet.cache(CacheHint.getDefault());
		resultMap.put("success", "true");
		// This uses the same "detailCacheId" key as queryCPSResult, though the data comes from
		// CpsDetailUtils, so a caller must know which method built the map.
		resultMap.put("detailCacheId", detailCacheDataSet.getCacheId());
		return resultMap;
	}

	

}
