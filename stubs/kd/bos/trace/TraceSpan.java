/*
 * Stand-in for the platform's tracing span. There is no tracing back end, so closing it records
 * nothing.
 */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
