/*
 * Describes one configurable HTTP call: the auth token, parameters, headers and multipart or
 * streaming mode are set first, then execute sends the given method to a URI with an optional body
 * and returns the requested type.
 */
package uu.os.rest;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import uu.os.uri.URI;

/**
 * Abstract REST-Remote-Method.
 * 
 *
 */
public interface RemoteMethod {

    void setAuthToken(String authToken);

    void addParameter(String name, String value);

    void addHeader(String name, String value);

    void enableMultipart();

    void enableStreaming();

    <T> T execute(HttpMethod method, URI uri, Object body, Class<T> returnType);

    <T> T execute(HttpMethod method, URI uri, Object body, ParameterizedTypeReference<T> returnType);

}
