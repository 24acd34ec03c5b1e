/*
 * Thrown by new Expr(text) when the text is not a valid formula; the message names the position
 * of the fault.
 */
package kd.mmc.mrp.framework.fomula;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
