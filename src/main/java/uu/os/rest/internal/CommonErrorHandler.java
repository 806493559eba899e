/*
 * Fallback handler that turns a parsed remote error response into a thrown exception chosen mainly
 * by HTTP status. It declares the wildcard code, so ExtendableErrorHandler uses it for any code
 * without a dedicated handler. Statuses 401, 403, 413 and 429 map to fixed exception types; other
 * 4xx responses whose code is one of the main-entity codes become MainEntityException; the rest
 * become UnhandledRemoteException. handleError never returns normally.
 */
package uu.os.rest.internal;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import uu.os.qos.QoSLimitException;
import uu.os.rest.ErrorResponse;
import uu.os.rest.ErrorResponseMapper;
import uu.os.rest.exception.MainEntityException;
import uu.os.rest.exception.RequestTooLargeException;
import uu.os.rest.exception.UnhandledRemoteException;
import uu.os.rest.spi.CustomErrorHandler;
import uu.os.security.exception.AuthenticationException;
import uu.os.security.exception.AuthorizationException;

@Component("uu-os-rest-CommonErrorHandler")
public class CommonErrorHandler implements CustomErrorHandler {

    private static final String[] ERR_CODES = new String[] { "*" };

    /**
     * Used as a regular expression with String.matches, so the whole code must equal one
     * alternative, and each dot matches any character.
     */
    private static final String MAIN_ENTITY_ERROR_CODES = "UU.OS/E05300.M00|UU.OS/E05207.M00|UU.OS/E05205.M00|UU.OS/E05205.M02|UU.OS/E05205.M04";

    @Override
    public String[] getSupportedErrorCodes() {

        return ERR_CODES;
    }

    @Override
    public void handleError(ErrorResponse response) {

        int status = response.getStatus();
        switch (status) {
        case 401: {
            throw ErrorResponseMapper.read(response, AuthenticationException.class);
        }
        case 403: {
            throw ErrorResponseMapper.read(response, AuthorizationException.class);
        }
        case 413: {
            throw ErrorResponseMapper.read(response, RequestTooLargeException.class);
        }
        case 429: {
            throw ErrorResponseMapper.read(response, QoSLimitException.class);
        }
        default: {
            // Example: status 404 with code UU.OS/E05207.M00 yields MainEntityException, while
            // status 500 with the same code falls through to UnhandledRemoteException.
            if (HttpStatus.Series.valueOf(status).equals(HttpStatus.Series.CLIENT_ERROR)
                    && response.getCode() != null
                    && response.getCode().matches(MAIN_ENTITY_ERROR_CODES)) {
                throw ErrorResponseMapper.read(response, MainEntityException.class);
            }
            throw new UnhandledRemoteException(response);
        }
        }
    }
}
