package uu.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import uu.os.lang.Message;
import uu.os.lang.UnexpectedException;
import uu.os.qos.QoSLimitException;
import uu.os.rest.ErrorResponse;
import uu.os.rest.ErrorResponseMapper;
import uu.os.rest.GETMethod;
import uu.os.rest.RemoteClient;
import uu.os.rest.exception.MainEntityException;
import uu.os.rest.exception.RequestTooLargeException;
import uu.os.rest.exception.UnhandledRemoteException;
import uu.os.security.exception.AuthenticationException;
import uu.os.security.exception.AuthorizationException;

public class ErrorTest {

    private static final String URL = Loopback.REST_URL;

    /** The method name is the status to answer with, the query the body. */
    private static uu.os.lang.RuntimeException call(int status, String body) {

        Loopback.handler = exchange -> Loopback.answer(exchange, status,
                body.startsWith("{") ? "application/json" : "text/plain", body.getBytes());
        try {
            RemoteClient.create(URL, "svc").prepare(GETMethod.class, String.valueOf(status)).execute(Map.class);
        } catch (uu.os.lang.RuntimeException e) {
            return e;
        }
        throw new AssertionError("no exception for " + status);
    }

    private static String error(String code) {

        return "{\"code\":\"" + code + "\",\"errorMessages\":[{\"code\":\"" + code
                + "\",\"localizedMessage\":\"Denied {0}.\",\"parameters\":[\"x\"]}],\"attributes\":[{\"name\":\"limit\",\"value\":5}]}";
    }

    @Test
    public void errorResponsesBecomeTypedExceptions() {

        uu.os.lang.RuntimeException e = call(401, error("test/e1"));
        assertTrue(e instanceof AuthenticationException);
        assertEquals("TEST/E1 401 test/e1: Denied x.", e.getCode() + " " + e.getStatus() + " " + e.getMessage());
        assertTrue(call(403, error("TEST/E2")) instanceof AuthorizationException);
        assertTrue(call(413, error("TEST/E3")) instanceof RequestTooLargeException);
        assertTrue(call(429, error("TEST/E4")) instanceof QoSLimitException);
        assertTrue(call(404, error(MainEntityException.ENTITY_DOES_NOT_EXIST)) instanceof MainEntityException);

        UnhandledRemoteException unhandled = (UnhandledRemoteException) call(500, error(MainEntityException.ENTITY_DOES_NOT_EXIST));
        assertEquals(5, unhandled.getAttribute("limit"));
        assertEquals("Internal Server Error", call(500, "oops").getMessage());
        e = call(403, "");
        assertTrue(e instanceof AuthorizationException);
        assertEquals("Forbidden", e.getMessage());

        Loopback.handler = exchange -> {
            exchange.sendResponseHeaders(500, 0);
            exchange.close();
        };
        try {
            RemoteClient.create(URL, "svc").prepare(GETMethod.class, "empty").execute(Map.class);
            fail();
        } catch (UnhandledRemoteException empty) {
            assertEquals("Internal Server Error", empty.getMessage());
        }
        unhandled = (UnhandledRemoteException) call(500, "{\"code\":\"X\",\"attributes\":[{\"name\":\"gone\",\"value\":null}]}");
        assertTrue(unhandled.getAttributeNames().contains("gone"));
    }

    public static class LimitException extends uu.os.lang.RuntimeException {

        private static final long serialVersionUID = 1L;

        private String resource;

        private int limit;

        public LimitException() {

        }

        public LimitException(String resource, int limit) {

            super(429, "TEST/E5", "Limit of {0} reached for {1}.", limit, resource);
            this.resource = resource;
            this.limit = limit;
        }

        public String getResource() {

            return resource;
        }

        public void setResource(String resource) {

            this.resource = resource;
        }

        public int getLimit() {

            return limit;
        }

        public void setLimit(int limit) {

            this.limit = limit;
        }
    }

    @Test
    public void mapperWritesAndReadsExceptionBack() {

        LimitException original = new LimitException("db", 5);
        ErrorResponse response = ErrorResponseMapper.write(original, false);
        LimitException copy = ErrorResponseMapper.read(response, LimitException.class);

        assertEquals(original.getId(), copy.getId());
        assertEquals("TEST/E5 429 db 5", copy.getCode() + " " + copy.getStatus() + " " + copy.getResource() + " " + copy.getLimit());
        Message message = copy.getMessages().get(0);
        assertEquals("TEST/E5", message.getCode());
        assertEquals(Arrays.asList("5", "db"), message.getParameters());
        assertEquals(original.getMessage(), message.toString().replace(":  ", ": "));

        try {
            ErrorResponseMapper.read(response, UnexpectedException.class);
            fail();
        } catch (UnexpectedException e) {
            assertTrue(e.getMessage().startsWith(UnexpectedException.UNDEFINED_CODE + ": Deserialization of " + response + " failed."));
        }

        response = ErrorResponseMapper.write(new uu.os.lang.RuntimeException(500, "TEST/E6", "Outer.", new uu.os.lang.RuntimeException()), false);
        assertEquals(2, response.getErrorMessages().size());
    }
}
