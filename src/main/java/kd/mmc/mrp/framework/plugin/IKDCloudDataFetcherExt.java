/*
 * Hook that returns the query filters to use when fetching one entity's data.
 */
package kd.mmc.mrp.framework.plugin;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 扩展数据获取时使用的过滤条件
 */
public interface IKDCloudDataFetcherExt {
    QFilter[] getQfilter(IMRPEnvProvider env, String entity, QFilter[] filters);
}
