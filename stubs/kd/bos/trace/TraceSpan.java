// Stand-in for the host platform: a trace span, closed when its work ends.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
