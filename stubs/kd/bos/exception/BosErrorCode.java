// Stand-in for the host platform: the error codes the code raises.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode render = new ErrorCode("render", "{0}");

    public static final ErrorCode operationFailed = new ErrorCode("operationFailed", "{0}");
}
