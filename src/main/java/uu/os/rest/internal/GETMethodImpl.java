/*
 * GET variant of a remote method: every execute overload ends in the shared
 * RemoteMethodImpl.execute with HTTP GET and no payload. The overloads without a main entity pass
 * null for it, leaving the handling of a missing entity to the superclass.
 */
package uu.os.rest.internal;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import uu.os.rest.GETMethod;
import uu.os.rest.spi.AuthTokenProvider;
import uu.os.uri.URI;

public class GETMethodImpl extends RemoteMethodImpl implements GETMethod {

    public GETMethodImpl(
            ExtendableRestTemplate restTemplate,
            AuthTokenProvider authTokenProvider,
            String serviceUrl,
            String methodName,
            String mainEntityParamName) {

        super(restTemplate, authTokenProvider, serviceUrl, methodName, mainEntityParamName);
    }

    @Override
    public <T> T execute(Class<T> responseType) {

        // The null resolves to execute(URI, Class), the only two-argument overload taking a Class.
        return execute(null, responseType);
    }

    @Override
    public <T> T execute(ParameterizedTypeReference<T> responseType) {

        return execute(null, responseType);
    }

    @Override
    public <T> T execute(URI mainEntity, Class<T> responseType) {

        return super.execute(HttpMethod.GET, mainEntity, null, responseType);
    }

    @Override
    public <T> T execute(URI mainEntity, ParameterizedTypeReference<T> responseType) {

        return super.execute(HttpMethod.GET, mainEntity, null, responseType);
    }
}
