/*
 * Stand-in for the platform's org-relation query parameter: a plain bean.
 */
package kd.bos.org.model;

/**
 * An org id and two view-type texts, each null until set.
 */
public class OrgRelationParam {

    private Long orgId;
    private String toViewType;
    private String directViewType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
