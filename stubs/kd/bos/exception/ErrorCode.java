// Stand-in for the host platform: an error code with its message pattern.
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
