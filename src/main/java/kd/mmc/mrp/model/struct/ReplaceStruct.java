/*
 * One replacement group of a BOM (key: BOM id + replace plan id): method and strategy, whether it
 * is a benchmark replacement, the benchmark group's materials, the main material and the
 * replacement materials. A bean with no-arg constructor and accessors, so its JSON form can be read
 * back.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReplaceStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String replaceMethod;

    private String replaceStra;

    private String bOMId;

    private String id;

    private boolean benchMarkReplace;

    private Set<String> groupMaterials = new HashSet<>();

    private ReplaceMaterialStruct mainReplaceM;

    /** Null until set. */
    private List<ReplaceMaterialStruct> replaceMs;

    public ReplaceStruct() {
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public String getReplaceStra() {
        return replaceStra;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public String getBOMId() {
        return bOMId;
    }

    public void setBOMId(String bOMId) {
        this.bOMId = bOMId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isBenchMarkReplace() {
        return benchMarkReplace;
    }

    public void setBenchMarkReplace(boolean benchMarkReplace) {
        this.benchMarkReplace = benchMarkReplace;
    }

    public Set<String> getGroupMaterials() {
        return groupMaterials;
    }

    public void setGroupMaterials(Set<String> groupMaterials) {
        this.groupMaterials = groupMaterials;
    }

    /**
     * Adds the materials of the benchmark group; null (not a benchmark plan) adds nothing.
     */
    public void addGroupMaterials(Set<String> materials) {
        if (materials != null) {
            groupMaterials.addAll(materials);
        }
    }

    public ReplaceMaterialStruct getMainReplaceM() {
        return mainReplaceM;
    }

    public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
        this.mainReplaceM = mainReplaceM;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
        this.replaceMs = replaceMs;
    }
}
