// Stand-in for the host platform's unchecked business exception, carrying an ErrorCode.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        this(new ErrorCode("###", message));
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
