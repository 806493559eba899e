/*
 * Runtime exception for a request body over the size limit; the sizing constructor sets status
 * 413, no error code, and puts the limit into the message.
 */
package uu.os.rest.exception;

public class RequestTooLargeException extends uu.os.lang.RuntimeException {

    private static final long serialVersionUID = -7272494797084349831L;

    public RequestTooLargeException() {

        super();
    }

    public RequestTooLargeException(long sizeLimit) {

        super(413, null, "Request exceeded maximum allowed size of {0} bytes.", sizeLimit);
    }
}
