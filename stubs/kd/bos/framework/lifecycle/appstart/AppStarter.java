/*
 * Stand-in for the platform's application start hook: the host calls start() once the
 * application's classes are loaded.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
