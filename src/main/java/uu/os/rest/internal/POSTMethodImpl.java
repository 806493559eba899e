/*
 * POST variant of a remote method: each of the eight execute overloads narrows to execute(URI,
 * Object, responseType), which calls the shared RemoteMethodImpl.execute with HTTP POST. A missing
 * main entity or payload is filled with null, so callers can send a body, target an entity, do
 * both, or do neither.
 */
package uu.os.rest.internal;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import uu.os.rest.POSTMethod;
import uu.os.rest.spi.AuthTokenProvider;
import uu.os.uri.URI;

public class POSTMethodImpl extends RemoteMethodImpl implements POSTMethod {

    public POSTMethodImpl(
            ExtendableRestTemplate restTemplate,
            AuthTokenProvider authTokenProvider,
            String serviceUrl,
            String methodName,
            String mainEntityParamName) {

        super(restTemplate, authTokenProvider, serviceUrl, methodName, mainEntityParamName);
    }

    @Override
    public <T> T execute(Class<T> responseType) {

        // execute(null, null, Class) resolves to execute(URI, Object, Class), the only
        // three-argument overload taking a Class.
        return execute(null, null, responseType);
    }

    @Override
    public <T> T execute(ParameterizedTypeReference<T> responseType) {

        return execute(null, null, responseType);
    }

    /**
     * A caller whose payload has the static type URI gets execute(URI, Class) instead, because the
     * more specific overload wins at compile time, and the value is sent as the main entity.
     */
    @Override
    public <T> T execute(Object payload, Class<T> responseType) {

        return execute(null, payload, responseType);
    }

    @Override
    public <T> T execute(Object payload, ParameterizedTypeReference<T> responseType) {

        return execute(null, payload, responseType);
    }

    @Override
    public <T> T execute(URI mainEntity, Class<T> responseType) {

        return execute(mainEntity, null, responseType);
    }

    @Override
    public <T> T execute(URI mainEntity, ParameterizedTypeReference<T> responseType) {

        return execute(mainEntity, null, responseType);
    }

    @Override
    public <T> T execute(URI mainEntity, Object payload, Class<T> responseType) {

        return super.execute(HttpMethod.POST, mainEntity, payload, responseType);
    }

    @Override
    public <T> T execute(URI mainEntity, Object payload, ParameterizedTypeReference<T> responseType) {

        return super.execute(HttpMethod.POST, mainEntity, payload, responseType);
    }
}
