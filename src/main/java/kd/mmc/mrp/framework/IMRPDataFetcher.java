/*
 * Fetches an entity's rows into a DynamicRowSet, leaving out the ignored fields and optionally
 * applying a filter expression and resetting ids. The DataSet variant returns null unless
 * implemented.
 */
package kd.mmc.mrp.framework;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IMRPDataFetcher {
	public DynamicRowSet fetchDatas(String entityId, Set<String> ignoreFields);

	public DynamicRowSet fetchDatas(String entityId, Set<String> ignoreFields, String filterExp, boolean isResetId);

	public default DataSet queryDatas(String entityId, Set<String> ignoreFields, String filterExp, boolean isRestId){
		return null;
	}
}
