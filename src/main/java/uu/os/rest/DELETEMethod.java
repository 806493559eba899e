package uu.os.rest;

import org.springframework.core.ParameterizedTypeReference;

import uu.os.uri.URI;

/**
 * DELETE rest method.
 * 
 *
 */
public interface DELETEMethod extends RemoteMethod {

    <T> T execute(URI uri, Class<T> returnType);

    <T> T execute(URI uri, ParameterizedTypeReference<T> returnType);

    <T> T execute(Class<T> returnType);

    <T> T execute(ParameterizedTypeReference<T> returnType);

}
