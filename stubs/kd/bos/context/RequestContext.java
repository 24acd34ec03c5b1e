/*
 * Stand-in for the platform's request context: the current user of the calling thread, carried
 * along with events (so it is Serializable). A new thread starts with the context of the process.
 */
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final RequestContext ROOT = new RequestContext();

    private static final InheritableThreadLocal<RequestContext> CURRENT =
            new InheritableThreadLocal<RequestContext>() {
                @Override
                protected RequestContext initialValue() {
                    return ROOT;
                }
            };

    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
