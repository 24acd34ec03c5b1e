/*
 * Thrown when a running calculation has been stopped by hand; the steps record the manual-stop
 * status for it. Unchecked.
 */
package kd.mmc.mrp.exception;

public class MRPManuStopException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MRPManuStopException(String message) {
        super(message);
    }
}
