/*
 * Builds and sends one REST call to a remote method. The constructor fixes the service URL, the
 * method name and the JSON content-type and accept headers. Callers then adjust headers and query
 * parameters through the setters. Each execute call turns the stored state into a URL through
 * buildMethodUrl and a request through prepareRequest, then hands both to RestTemplate.exchange.
 * Headers and parameters live in instance fields, so every execute call on the same object reuses
 * what earlier calls set, including an authorization header once it has been fetched.
 */
package uu.os.rest.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import uu.os.lang.UnexpectedException;
import uu.os.rest.RemoteMethod;
import uu.os.rest.spi.AuthTokenProvider;
import uu.os.uri.URI;

/**
 * Default implementation of {@link RemoteMethod} interface.
 */
public class RemoteMethodImpl implements RemoteMethod {

	/** Spring REST template used for method invocation. */
	private RestTemplate restTemplate;

	/** Used to get caller's authentication token. */
	private AuthTokenProvider authTokenProvider;

	/** URL where REST service is running. */
	private String serviceUrl;

	/** Remote method being invoked. */
	private String methodName;

	/** HTTP request headers. */
	private HttpHeaders headers;

	/** Query method parameters. */
	private Map<String, String> parameters;

	/** Name of main entity query parameter. */
	private String mainEntityParamName;

	/**
	 * Full constructor of {@link RemoteMethod} interface default
	 * implementation.
	 *
	 * @param restTemplate -
	 *            value of {@link #restTemplate}.
	 * @param authTokenProvider -
	 *            value of {@link #authTokenProvider}.
	 * @param serviceUrl -
	 *            value of {@link #serviceUrl}.
	 * @param methodName -
	 *            value of {@link #methodName}.
	 * @param mainEntityParamName -
	 *            value of {@link #mainEntityParamName}
	 */
	public RemoteMethodImpl(RestTemplate restTemplate, AuthTokenProvider authTokenProvider, String serviceUrl, String methodName,
			String mainEntityParamName) {
		this.restTemplate = restTemplate;
		this.authTokenProvider = authTokenProvider;
		this.serviceUrl = serviceUrl;
		this.methodName = methodName;

		// initialize headers
		this.headers = new HttpHeaders();
		// Query parameters are kept in a HashMap, so a repeated name keeps only its last value,
		// and the order in which names appear in the URL is not fixed.
		this.parameters = new HashMap<String, String>();
		this.headers.put("content-type", Arrays.asList(MediaType.APPLICATION_JSON_VALUE));
		this.headers.put("accept", Arrays.asList(MediaType.APPLICATION_JSON_VALUE, MediaType.ALL_VALUE));

		this.mainEntityParamName = mainEntityParamName;
	}

	@Override
	public void setAuthToken(String authToken) {
		// Replaces any earlier authorization value, so prepareRequest will no longer ask the token
		// provider.
		this.headers.put("authorization", Arrays.asList(authToken));
	}

	@Override
	public void addParameter(String name, String value) {
		this.parameters.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		// The name is lower-cased and put replaces earlier values, so adding the same header twice
		// keeps only the second value.
		this.headers.put(name.toLowerCase(), Arrays.asList(value));

	}

	@Override
	public void enableMultipart() {
		this.headers.put("content-type", Arrays.asList(MediaType.MULTIPART_FORM_DATA_VALUE));
	}

	@Override
	public void enableStreaming() {
		this.headers.put("accept", Arrays.asList(MediaType.APPLICATION_OCTET_STREAM_VALUE));
	}

	@Override
	public <T> T execute(HttpMethod method, URI mainEntity, Object payload, Class<T> responseType) {
		// The URL is rebuilt on every call from the current parameters, so parameters added after
		// one call are included in the next one.
		String url = buildMethodUrl(serviceUrl, methodName, mainEntity, parameters);

		HttpEntity<Object> request = prepareRequest(payload);

		ResponseEntity<T> response = null;
		try {
			response = restTemplate.exchange(java.net.URI.create(url), method, request, responseType);
		} catch (ResourceAccessException exception) {
			// Only a TLS handshake failure becomes an UnexpectedException with a configuration
			// hint; any other connection failure is rethrown unchanged.
			if (exception.getCause() instanceof SSLHandshakeException) {
				throw new UnexpectedException("There was problem with validation of server certificate. Server certificate must be signed by trusted "
						+ "certification authority. In case of self-signed certificates (to be used only for testing purposes), validation can be "
						+ "disabled by setting parameters \"uu.trust-server-cert\" and \"uu.trust-server-hostname\" in configuration file "
						+ "uu-client.properties to \"true\".", exception);
			} else {
				throw exception;
			}
		}

		return response.getBody();
	}

	@Override
	public <T> T execute(HttpMethod method, URI mainEntity, Object payload, ParameterizedTypeReference<T> responseType) {
		// Same flow as the Class-based execute, but the response type is a
		// ParameterizedTypeReference, so generic types such as lists keep their element type.
		String url = buildMethodUrl(serviceUrl, methodName, mainEntity, parameters);

		HttpEntity<Object> request = prepareRequest(payload);

		ResponseEntity<T> response = null;
		try {
			response = restTemplate.exchange(java.net.URI.create(url), method, request, responseType);
		} catch (ResourceAccessException exception) {
			if (exception.getCause() instanceof SSLHandshakeException) {
				throw new UnexpectedException("There was problem with validation of server certificate. Server certificate must be signed by trusted "
						+ "certification authority. In case of self-signed certificates (to be used only for testing purposes), validation can be "
						+ "disabled by setting parameters \"uu.trust-server-cert\" and \"uu.trust-server-hostname\" in configuration file "
						+ "uu-client.properties to \"true\".", exception);
			} else {
				throw exception;
			}
		}

		return response.getBody();
	}

	/**
	 * Creates string representation of URL for this method's invocation.
	 *
	 * @param serviceUrl
	 *            - Base URL for REST service.
	 * @param methodName
	 *            - Name of remote method.
	 * @param mainEntity
	 *            - Value of main entity query parameter.
	 * @param parameters
	 *            - Query parameters to be added.
	 *
	 * @return Returns URL for REST method.
	 */
	protected String buildMethodUrl(String serviceUrl, String methodName, URI mainEntity, Map<String, String> parameters) {
		StringBuilder result = new StringBuilder(serviceUrl);

		if (serviceUrl.charAt(serviceUrl.length() - 1) == '/' ^ methodName.startsWith("/")) {
			result.append(methodName);
		} else if ((serviceUrl.charAt(serviceUrl.length() - 1) == '/') && methodName.startsWith("/")) {
			result.append(methodName.substring(1));
		} else {
			result.append("/").append(methodName);
		}

		// The '?' is always added; when no query follows, the final deleteCharAt removes it.
		result.append("?");

		if (mainEntity != null) {
			if (mainEntityParamName != null) {
				result.append(mainEntityParamName);
			} else {
				result.append("uesuri");
			}
			result.append("=");
			try {
				// Values are form-encoded in UTF-8, so a space becomes '+' and '&' becomes %26;
				// parameter names are appended as given, without encoding.
				result.append(URLEncoder.encode(mainEntity.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new UnexpectedException("Encoding of query parameter \"uesuri\" with value \"{0}\" failed.", e, mainEntity);
			}
			result.append("&");
		}

		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			result.append(parameter.getKey());
			// A null value yields a bare name with no '=', for example "flag&" before trimming.
			if (parameter.getValue() != null) {
				result.append("=");
				try {
					result.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new UnexpectedException("Encoding of query parameter \"{0}\" with value \"{1}\" failed.", e, parameter.getKey(),
							parameter.getValue());
				}
			}
			result.append("&");
		}

		// Removes the trailing separator: the last '&' when anything was added, otherwise the '?'.
		// With one parameter a = "x y", the result ends in "get?a=x+y".
		result.deleteCharAt(result.length() - 1);

		return result.toString();
	}

	/**
	 * Prepares request to be sent to REST server.
	 *
	 * @param payload
	 *            Request body payload.
	 * @return Returns prepared request.
	 */
	private HttpEntity<Object> prepareRequest(Object payload) {
		// The provider is asked only while no authorization header exists; once a token is stored,
		// it stays in the shared headers for every later call on this object. A null token leaves
		// the request without authorization.
		if (!headers.containsKey("authorization")) {
			String authToken = authTokenProvider.getAuthToken();
			if (authToken != null) {
				setAuthToken(authToken);
			}
		}

		return new HttpEntity<Object>(payload, headers);
	}

}
