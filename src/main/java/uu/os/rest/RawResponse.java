package uu.os.rest;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;
import java.util.Map;

import uu.os.lang.UnexpectedException;

/**
 * wrapper for response headers and the entity body.
 *
 */
public class RawResponse {

    private Map<String, List<String>> headers;
    private String body;
    private ObjectMapper om;

    /**
     * ctor.
     *
     * @param headers response headers
     * @param body response body
     * @param om om to use for parsing
     */
    public RawResponse(Map<String, List<String>> headers, String body, ObjectMapper om) {
        super();
        this.headers = headers;
        this.body = body;
        this.om = om;
    }

    /**
     * @return response headers
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * @return entity body
     */
    public String getBody() {
        return body;
    }

    /**
     * get an entity using a given om. Wraps any exception as unexpected exception.
     *
     * @param type class
     * @param paramTypes generic parameter types
     * @return parsed value
     */
    public <T> T getEntity(Class<T> type, Class<?> ... paramTypes) {
        // A null or empty body gives null without calling the mapper.
        if (body != null && !body.isEmpty()) {
            try {
                // With parameter types, the generic type is built first, e.g. List with String
                // gives List<String>; otherwise the raw class is read.
                if (paramTypes != null && paramTypes.length > 0) {
                    JavaType genType = TypeFactory.defaultInstance().constructParametricType(type, paramTypes);
                    return om.readValue(body, genType);
                } else {
                    return om.readValue(body, type);
                }
            } catch (Exception e) {
                // Every parsing failure, including a null mapper, becomes an UnexpectedException.
                throw new UnexpectedException("Deserialization of entity failed.", e);
            }
        } else {
            return null;
        }

    }
}
