/*
 * Unchecked exception for a denied operation. It carries a status, an error code, a message with
 * parameters and an optional cause. NOT_AUTHORIZED is one code that can be passed as that error
 * code.
 */
package uu.os.security.exception;

public class AuthorizationException extends uu.os.lang.RuntimeException {
    private static final long serialVersionUID = -5074918048128873831L;

    public static final String NOT_AUTHORIZED = "UU.OS/E05401.M08";
    
    public AuthorizationException() {
        
    }
    
    public AuthorizationException(int status, String code, String message, Exception exception, Object... parameters) {
        super(status, code, message, exception, parameters);
    }
    
    public AuthorizationException(int status, String code, String message, Object... parameters) {
        super(status, code, message, parameters);
    }
}
