/*
 * Carries the text, resource key and resource project of an enum label and loads the label
 * through the resource manager on each call.
 */
package kd.mmc.mrp.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String resKey;
    private final String project;

    public MultiLangEnumBridge(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resKey, project);
    }
}
