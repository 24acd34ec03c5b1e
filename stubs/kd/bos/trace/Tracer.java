/*
 * Stand-in for the platform's tracer: hands out spans that record nothing.
 */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String name, String operation) {
        return new TraceSpan();
    }
}
