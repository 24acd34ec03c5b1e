/*
 * Stand-in for the platform's application-parameter key: application id and org.
 */
package kd.bos.entity.param;

/**
 * Null or empty org text gives null orgId.
 */
public class AppParam {

    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String orgId) {
        this(appId, orgId == null || orgId.isEmpty() ? null : Long.valueOf(orgId));
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
