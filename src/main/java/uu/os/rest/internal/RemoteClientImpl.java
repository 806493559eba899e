/*
 * Prototype-scoped remote client bound to one service URL. An initialize overload must run before
 * prepare, since it builds the URL, reads the trust flags and applies TLS settings to this
 * client's rest template. The one-argument initialize finds the server URL and path prefix in
 * configuration under a key prefix derived from the service path, falling back to shorter
 * prefixes. prepare creates GET, POST, DELETE or generic method objects that share the rest
 * template, URL and main-entity parameter name, each with an AuthTokenProvider bean from the
 * application context.
 */
package uu.os.rest.internal;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.context.annotation.Scope;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.stereotype.Component;

import uu.os.env.ConfigurationProvider;
import uu.os.env.ContextProvider;
import uu.os.rest.DELETEMethod;
import uu.os.rest.GETMethod;
import uu.os.rest.POSTMethod;
import uu.os.rest.RemoteClient;
import uu.os.rest.RemoteMethod;
import uu.os.rest.spi.AuthTokenProvider;

@Component("uu-os-rest-RemoteClient")
@Scope("prototype")
public class RemoteClientImpl extends RemoteClient {

    /**
     * The template is prototype-scoped, so TLS settings made in trustSelfSignedSSL reach only this
     * client and the methods it prepares.
     */
    @Inject
    private ExtendableRestTemplate restTemplate;

    private boolean trustServerCertificate;

    private boolean trustServerHostname;

    private String url;

    private String mainEntityParamName;


    @Override
    public void initialize(String servicePath) {

        // Example: "/ues/core/foo" gives the prefix "uu.os.foo", so the server URL is looked up as
        // uu.os.foo.server-url, then uu.os.server-url, uu.server-url and server-url.
        String paramKeyPrefix = getParameterKeyPrefix(servicePath);
        String baseUrl = getConfigParam(paramKeyPrefix, "server-url");
        String pathPrefix = getConfigParam(paramKeyPrefix, "server-path-prefix");
        initialize(baseUrl, pathPrefix, servicePath);
    }

    @Override
    public void initialize(String baseUrl, String servicePath) {

        initialize(baseUrl, null, servicePath);
    }

    @Override
    public void initialize(String baseUrl, String pathPrefix, String servicePath) {

        initialize(baseUrl, pathPrefix, servicePath, null);
    }

    /**
     * The trust flags are read from configuration even when the URL is passed in directly.
     */
    @Override
    public void initialize(String baseUrl, String pathPrefix, String servicePath, String mainEntityParamName) {

        url = buildServiceUrl(baseUrl, pathPrefix, servicePath);
        String paramKeyPrefix = getParameterKeyPrefix(servicePath);
        // Boolean.parseBoolean treats an absent value as false and accepts "true" in any letter
        // case.
        trustServerCertificate = getConfigParamBoolean(paramKeyPrefix, "trust-server-cert");
        trustServerHostname = getConfigParamBoolean(paramKeyPrefix, "trust-server-hostname");
        this.mainEntityParamName = mainEntityParamName;
        // Must come after the flag reads, because it acts on both fields.
        trustSelfSignedSSL();
    }

    @Override
    public <T extends RemoteMethod> T prepare(Class<T> method, String name) {

        // Looked up on each prepare call instead of being injected once.
        AuthTokenProvider authTokenProvider = ContextProvider.getContext().getBean(AuthTokenProvider.class);

        // The checks run in this order, so a type extending more than one of these interfaces gets
        // the first match; any other RemoteMethod type gets a plain RemoteMethodImpl.
        if (GETMethod.class.isAssignableFrom(method)) {
            return (T) new GETMethodImpl(restTemplate, authTokenProvider, url, name, mainEntityParamName);
        } else if (POSTMethod.class.isAssignableFrom(method)) {
            return (T) new POSTMethodImpl(restTemplate, authTokenProvider, url, name, mainEntityParamName);
        } else if (DELETEMethod.class.isAssignableFrom(method)) {
            return (T) new DELETEMethodImpl(restTemplate, authTokenProvider, url, name, mainEntityParamName);
        } else {
            return (T) new RemoteMethodImpl(restTemplate, authTokenProvider, url, name, mainEntityParamName);
        }
    }


    protected ExtendableRestTemplate getRestTemplate() {

        return restTemplate;
    }

    /**
     * Looks up prefix.name, then drops the last dotted segment of the prefix and retries, ending
     * with the bare name, and returns null if none is set. Example: prefix "uu.os.foo" and name
     * "trust-server-cert" try uu.os.foo.trust-server-cert, uu.os.trust-server-cert,
     * uu.trust-server-cert, then trust-server-cert.
     */
    protected String getConfigParam(String paramPrefix, String parameterName) {

        String keyPrefix = paramPrefix;
        String keySuffix = "." + parameterName;
        String key = null;
        String value = null;
        do {
            key = keyPrefix + keySuffix;
            value = ConfigurationProvider.getParameter(key);
            if (value == null) {
                if (keyPrefix.contains(".")) {
                    keyPrefix = keyPrefix.substring(0, keyPrefix.lastIndexOf("."));
                } else {
                    keyPrefix = "";
                    keySuffix = parameterName;
                }
            }
        } while (value == null && !key.equals(parameterName));

        return value;
    }

    protected boolean getConfigParamBoolean(String paramPrefix, String parameterName) {

        String strParam = getConfigParam(paramPrefix, parameterName);
        return Boolean.parseBoolean(strParam);
    }

    protected String buildServiceUrl(String baseUrl, String pathPrefix, String path) {

        // baseUrl must be non-empty, since charAt on an empty builder throws.
        StringBuilder url = new StringBuilder(baseUrl);

        if (pathPrefix != null && !pathPrefix.isEmpty()) {
            if (url.charAt(url.length() - 1) == '/' ^ pathPrefix.startsWith("/")) {
                url.append(pathPrefix);
            } else if (url.charAt(url.length() - 1) == '/' && pathPrefix.startsWith("/")) {
                url.append(pathPrefix.substring(1));
            } else {
                url.append("/").append(pathPrefix);
            }
        }

        // The service path is joined by the same rule; it has no null check, so it must be given.
        if (url.charAt(url.length() - 1) == '/' ^ path.startsWith("/")) {
            url.append(path);
        } else if (url.charAt(url.length() - 1) == '/' && path.startsWith("/")) {
            url.append(path.substring(1));
        } else {
            url.append("/").append(path);
        }
        return url.toString();
    }

    protected String getParameterKeyPrefix(String servicePath) {

        // Example: "/ues/platform/x" becomes "uu.os.x", and "/UES/App" becomes "uu.app". Any
        // prefix starting with the letters "ues" has them replaced by "uu".
        String keyPrefix = servicePath.replace("/", ".").toLowerCase();

        if (keyPrefix.startsWith(".")) {
            keyPrefix = keyPrefix.substring(1);
        }

        if (keyPrefix.startsWith("ues.platform")) {
            keyPrefix = keyPrefix.replaceFirst("ues.platform", "uu.os");
        } else if (keyPrefix.startsWith("ues.core")) {
            keyPrefix = keyPrefix.replaceFirst("ues.core", "uu.os");
        } else if (keyPrefix.startsWith("ues")) {
            keyPrefix = keyPrefix.replaceFirst("ues", "uu");
        }
        return keyPrefix;
    }

    /**
     * These setters only change the flags; the template sees the change when trustSelfSignedSSL
     * runs next.
     */
    protected void setTrustServerCertificate(boolean trustServerCertificate) {

        this.trustServerCertificate = trustServerCertificate;
    }

    protected void setTrustServerHostname(boolean trustServerHostname) {

        this.trustServerHostname = trustServerHostname;
    }

    /**
     * Disables server certificate and/or hostname verification when configured to do so.
     */
    protected void trustSelfSignedSSL() {

        try {
            // Stays null when the certificate flag is off, and that null is still passed to the
            // request factory below.
            SSLSocketFactory socketFactory = null;
            if (trustServerCertificate) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                X509TrustManager tm = new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {

                        return null;
                    }
                };
                // Null key managers and a null random source make the context use its defaults for
                // those parts.
                ctx.init(null, new TrustManager[] { tm }, null);
                socketFactory = ctx.getSocketFactory();
            }

            // Stays null when the hostname flag is off, and is passed on as null as well.
            HostnameVerifier hostnameVerifier = null;
            if (trustServerHostname) {
                hostnameVerifier = new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {

                        return true;
                    }
                };
            }

            // Only a PassThroughHttpRequestFactory, as installed by ExtendableRestTemplate.init,
            // receives the settings; any other factory leaves them unapplied.
            ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
            if (requestFactory instanceof PassThroughHttpRequestFactory) {
                ((PassThroughHttpRequestFactory) requestFactory).setSslSocketFactory(socketFactory);
                ((PassThroughHttpRequestFactory) requestFactory).setHostnameVerifier(hostnameVerifier);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getUrl() {

        // Null until an initialize overload has run.
        return url;
    }
}
