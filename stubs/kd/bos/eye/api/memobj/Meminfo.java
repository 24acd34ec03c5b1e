/*
 * Stand-in for the platform monitor's memory-histogram entry: a plain bean.
 */
package kd.bos.eye.api.memobj;

public class Meminfo {

    private int instances;
    private long bytes;
    private String clsName;

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }
}
