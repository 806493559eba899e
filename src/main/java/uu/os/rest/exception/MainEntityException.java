/*
 * Runtime exception for a main entity that does not exist; the message constructor fixes HTTP 400
 * and the ENTITY_DOES_NOT_EXIST code, filling parameters into the message.
 */
package uu.os.rest.exception;

import org.springframework.http.HttpStatus;

public class MainEntityException extends uu.os.lang.RuntimeException {

    private static final long serialVersionUID = 8479498244051931877L;

    public static final String ENTITY_DOES_NOT_EXIST = "UU.OS/E05207.M00";

    public MainEntityException() {

        super();
    }

    public MainEntityException(String message, Object... parameters) {

        super(HttpStatus.BAD_REQUEST.value(), ENTITY_DOES_NOT_EXIST, message, parameters);
    }
}
