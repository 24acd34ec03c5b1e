/*
 * Stand-in for the platform's lock factory: every data mutex shares one lock table.
 */
package kd.bos.mutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
