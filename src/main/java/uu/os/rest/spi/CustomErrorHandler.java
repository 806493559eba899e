/*
 * Contract for handlers that declare the error codes they take and process the matching error
 * responses.
 */
package uu.os.rest.spi;

import uu.os.rest.ErrorResponse;

public interface CustomErrorHandler {
    
    public String[] getSupportedErrorCodes();
    
    public void handleError(ErrorResponse error);
}
