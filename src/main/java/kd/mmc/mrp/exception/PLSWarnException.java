/*
 * A warning raised by a PLS step: the step does not stop but records the warning status and this
 * exception's message. Unchecked.
 */
package kd.mmc.mrp.exception;

public class PLSWarnException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PLSWarnException(String message) {
        super(message);
    }
}
