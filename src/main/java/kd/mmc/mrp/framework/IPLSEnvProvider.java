/*
 * Extends the MRP environment with order-model data, scheme-model setup, a cycle value, a query
 * filter and a scheme id.
 */
package kd.mmc.mrp.framework;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public interface IPLSEnvProvider extends IMRPEnvProvider {
    int getOrderModelData();
    int initSchemeModel();
    int getCycle();
    @SdkDeprecated
    void setFilter(QFilter filter);
    @SdkDeprecated
    long getPlsSchemeId();
}
