/*
 * Unchecked exception for failed authentication. It carries a status, an error code, a message
 * with parameters and an optional cause. INVALID_CREDENTIALS is one code that can be passed as
 * that error code.
 */
package uu.os.security.exception;

public class AuthenticationException extends uu.os.lang.RuntimeException {
    private static final long serialVersionUID = 6438652717511446474L;
    
    public static final String INVALID_CREDENTIALS = "UU.OS/E05400.M03";
    
    public AuthenticationException() {
        
    }
    
    public AuthenticationException(int status, String code, String message, Exception exception, Object... parameters) {
        super(status, code, message, exception, parameters);
    }
    
    public AuthenticationException(int status, String code, String message, Object... parameters) {
        super(status, code, message, parameters);
    }
}
