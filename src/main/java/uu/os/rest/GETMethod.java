package uu.os.rest;

import org.springframework.core.ParameterizedTypeReference;

import uu.os.uri.URI;

/**
 * GET rest method.
 * 
 *
 */
public interface GETMethod extends RemoteMethod {

    <T> T execute(URI uri, Class<T> returnType);

    <T> T execute(URI uri, ParameterizedTypeReference<T> returnType);

    <T> T execute(Class<T> returnType);

    <T> T execute(ParameterizedTypeReference<T> returnType);

}
