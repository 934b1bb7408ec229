// Stand-in for the host platform: an error with a code; its message is the code's pattern
// filled with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args), cause);
    }
}
