/*
 * Stand-in for the platform's operation-context set-up of background threads. There is no
 * operation context outside the platform, so there is nothing to create.
 */
package kd.bos.context;

public class OperationContextCreator {

    public static void getOrCreateForBos() {
    }
}
