package uu.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

import uu.os.env.ContextProvider;
import uu.os.rest.DELETEMethod;
import uu.os.rest.GETMethod;
import uu.os.rest.POSTMethod;
import uu.os.rest.RawResponse;
import uu.os.rest.RemoteClient;
import uu.os.rest.RemoteMethod;
import uu.os.rest.spi.AuthTokenProvider;
import uu.os.uri.URI;

public class RemoteClientTest {

    private static final String URL = Loopback.REST_URL;

    private final AuthTokenProvider tokens = ContextProvider.getContext().getBean(AuthTokenProvider.class);

    @After
    public void removeToken() {

        tokens.removeToken();
    }

    @Test
    public void createTakesServerFromConfigurationAndJoinsParts() {

        assertEquals(Loopback.STUB_URL + "/ues/core/demo/Service", RemoteClient.create("ues/core/demo/Service").getUrl());
        RemoteClient client = RemoteClient.create("/ues/demo/Service");
        assertEquals(URL + "/api/ues/demo/Service", client.getUrl());
        Loopback.handler = Loopback::echo;
        assertEquals("/api/ues/demo/Service/get", client.prepare(GETMethod.class, "get").execute(Map.class).get("path"));
        assertEquals("http://host/prefix/svc", RemoteClient.create("http://host/", "/prefix/", "/svc").getUrl());
        assertEquals("http://host/svc", RemoteClient.create("http://host", "svc").getUrl());
    }

    @Test
    public void methodsSendParametersHeadersAndTokenAndReadResults() {

        Loopback.handler = exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/uri")) {
                Loopback.answer(exchange, 200, "application/json", "\"ues:T:B\"".getBytes());
            } else if (exchange.getRequestURI().getPath().endsWith("/uris")) {
                Loopback.answer(exchange, 200, "application/json", "{\"a\":{\"x\":1},\"b\":\"ues:T:B\"}".getBytes());
            } else {
                Loopback.echo(exchange);
            }
        };
        tokens.storeAuthToken("token-1");
        RemoteClient client = RemoteClient.create(URL, "svc");

        GETMethod get = client.prepare(GETMethod.class, "find");
        get.addParameter("q", "a b");
        get.addHeader("X-Test", "yes");
        Map<?, ?> got = get.execute(URI.create("ues:T:A"), Map.class);
        assertEquals("GET /svc/find uesuri=ues%3AT%3AA&q=a+b token-1 yes",
                got.get("method") + " " + got.get("path") + " " + got.get("query") + " " + got.get("Authorization") + " " + got.get("X-Test"));

        Map<String, String> posted = client.prepare(POSTMethod.class, "create").execute(Collections.singletonMap("k", "v"),
                new ParameterizedTypeReference<Map<String, String>>() {});
        assertEquals("POST {\"k\":\"v\"} application/json", posted.get("method") + " " + posted.get("body") + " " + posted.get("Content-Type"));

        assertEquals("DELETE", client.prepare(DELETEMethod.class, "remove").execute(Map.class).get("method"));
        assertEquals("PUT", client.prepare(RemoteMethod.class, "put").execute(HttpMethod.PUT, null, "x", Map.class).get("method"));
        assertEquals(URI.create("ues:T:B"), client.prepare(GETMethod.class, "uri").execute(URI.class));
        Map<String, URI> uris = client.prepare(GETMethod.class, "uris").execute(new ParameterizedTypeReference<Map<String, URI>>() {});
        assertEquals("{a=null, b=ues:T:B}", uris.toString());
    }

    @Test
    public void rawResponseKeepsHeadersAndBody() {

        Loopback.handler = Loopback::echo;
        RawResponse raw = RemoteClient.create(URL, "svc").prepare(GETMethod.class, "raw").execute(RawResponse.class);
        assertEquals("application/json", raw.getHeaders().get("Content-Type").get(0));
        assertTrue(raw.getBody().startsWith("{\"method\":\"GET\""));
        assertEquals("/svc/raw", raw.getEntity(Map.class).get("path"));
    }

    @Test
    public void multiValueMapGoesAsMultipartForm() {

        Loopback.handler = Loopback::echo;
        POSTMethod post = RemoteClient.create(URL, "svc").prepare(POSTMethod.class, "form");
        post.enableMultipart();
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("title", "report");
        Map<?, ?> got = post.execute(form, Map.class);
        assertTrue(got.get("Content-Type").toString().startsWith("multipart/form-data;boundary="));
        assertTrue(got.get("body").toString().contains("Content-Disposition: form-data; name=\"title\""));
    }
}
