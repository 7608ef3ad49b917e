// Stand-in for the host platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
