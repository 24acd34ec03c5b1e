/*
 * Stand-in for the platform's request context. Outside the platform there is no sign-in, so the
 * one context of the process has no current user (id 0). It travels with events, so it is
 * Serializable.
 */
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 0L;
    }
}
