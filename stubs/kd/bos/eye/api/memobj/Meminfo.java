/*
 * Stand-in for the platform monitor's memory-histogram entry: a plain bean.
 */
package kd.bos.eye.api.memobj;

public class Meminfo {

    private int instances;
    private long bytes;
    private String clsName;

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getClsName() {
        return clsName;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }
}
