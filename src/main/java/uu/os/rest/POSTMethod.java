package uu.os.rest;

import org.springframework.core.ParameterizedTypeReference;

import uu.os.uri.URI;

/**
 * POST rest method.
 * 
 *
 */
public interface POSTMethod extends RemoteMethod {

    <T> T execute(URI uri, Object body, Class<T> returnType);

    <T> T execute(URI uri, Object body, ParameterizedTypeReference<T> returnType);

    <T> T execute(URI uri, Class<T> returnType);

    <T> T execute(URI uri, ParameterizedTypeReference<T> returnType);
    
    <T> T execute(Object body, Class<T> returnType);

    <T> T execute(Object body, ParameterizedTypeReference<T> returnType);

    <T> T execute(Class<T> returnType);

    <T> T execute(ParameterizedTypeReference<T> returnType);

}
