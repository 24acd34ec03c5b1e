/*
 * Stand-in for the platform's service life-cycle contract.
 */
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
