package uu.os.lang;

/**
 * Failure that the caller is not expected to handle, such as a broken configuration or an I/O
 * error.
 */
public class UnexpectedException extends RuntimeException {

    private static final long serialVersionUID = 2260335436218880612L;

    public UnexpectedException(String message, Throwable cause, Object... parameters) {

        super(500, UNDEFINED_CODE, message, cause, parameters);
    }

    public UnexpectedException(Throwable cause) {

        this(String.valueOf(cause), cause);
    }
}
