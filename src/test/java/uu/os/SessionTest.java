/*
 * Tests the shared Session and AuthTokenProvider beans together: each login stores a token that
 * later REST calls send, and role lookups follow the current user, while a realm login made on top
 * of a session keeps the first user as initiator. Logouts pop back to the previous token, or clear
 * every token when called with true. Failures surface as AuthenticationException with a code, an
 * HTTP status or a wrapped cause.
 */
package uu.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import uu.os.env.ContextProvider;
import uu.os.rest.GETMethod;
import uu.os.rest.RemoteClient;
import uu.os.rest.spi.AuthTokenProvider;
import uu.os.security.Session;
import uu.os.security.exception.AuthenticationException;
import uu.os.uri.URI;

public class SessionTest {

    private static final URI TERRITORY = URI.create("ues:DEMO");

    private final String url = Loopback.REST_URL;

    private final Session session = ContextProvider.getContext().getBean(Session.class);

    private final AuthTokenProvider tokens = ContextProvider.getContext().getBean(AuthTokenProvider.class);

    @After
    public void logoutAll() {

        session.logout(true);
    }

    @Test
    public void loginGivesTokenForEveryCallAndRoles() {

        session.login("alice", "secret");
        String token = tokens.getAuthToken();
        assertNotNull(token);
        // With the echo handler in place, the returned map is expected to hold the Authorization
        // header of the request, which must equal the stored token.
        Loopback.handler = Loopback::echo;
        assertEquals(token, RemoteClient.create(url, "any").prepare(GETMethod.class, "get").execute(Map.class).get("Authorization"));
        assertEquals(URI.create("ues:PERSONAL:alice"), session.getPersonalRole());
        assertEquals(URI.create("ues:DEMO:alice"), session.getAccessRole(TERRITORY));
    }

    @Test
    public void loginInRealmOnTopOfSessionAndLogout() {

        session.login("alice", "secret");
        String first = tokens.getAuthToken();
        // A realm login names the user as access code 1, then @ and the realm, so "bob@x" in realm
        // "corp" becomes bob@x@corp, while alice stays the initiator.
        session.login("corp", "bob@x", "pwd");
        assertEquals(URI.create("ues:PERSONAL:bob@x@corp"), session.getPersonalRole());
        assertEquals(URI.create("ues:PERSONAL:alice"), session.getInitiatorPersonalRole());
        assertEquals(URI.create("ues:DEMO:bob@x@corp"), session.getAccessRole(TERRITORY));
        assertEquals(URI.create("ues:DEMO:alice"), session.getInitiatorAccessRole(TERRITORY));

        // A single logout only undoes the realm login, so the token goes back to alice's first
        // token rather than being cleared.
        session.logout();
        assertEquals(first, tokens.getAuthToken());
        session.login("alice", "secret");
        // Removing the token by hand drops the session token without a logout call.
        tokens.removeToken();
        assertNull(tokens.getAuthToken());
        // Two logins stacked on each other are both dropped by one logout(true).
        session.login("alice", "secret");
        session.login("alice", "secret");
        session.logout(true);
        assertNull(tokens.getAuthToken());
    }

    @Test
    public void wrongCredentialsFail() {

        // A failed login with no session in place is expected to give the invalid-credentials
        // code.
        try {
            session.login("alice", "wrong");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(AuthenticationException.INVALID_CREDENTIALS, e.getCode());
        }
        session.login("alice", "secret");
        try {
            // logged in, the request has a body and is streamed: the JDK drops the body of a 401
            session.login("alice", "wrong");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(401, e.getStatus());
        }
    }

    @Test
    public void loginWithPasswordFile() throws Exception {

        // The two keys hold access code 1 and access code 2, here alice and secret.
        Loopback.write("passwd.properties", "accessCode1=alice\naccessCode2=secret\n");
        session.login(new File("passwd.properties"));
        assertEquals(URI.create("ues:PERSONAL:alice"), session.getPersonalRole());
        try {
            session.login(new File("missing.properties"));
            fail();
        } catch (AuthenticationException e) {
            assertTrue(e.getMessage().contains("missing.properties does not exist"));
        }
        // Unlike the missing file above, this path is expected to fail while it is loaded, so the
        // message names the load failure and the cause is a FileNotFoundException.
        try {
            session.login(Loopback.HOME);
            fail();
        } catch (AuthenticationException e) {
            assertEquals("Loading of password file " + Loopback.HOME + " failed.", e.getMessage());
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }

    @Test
    public void bearerTokenIsCheckedAndNamesClient() throws Exception {

        JWSObject jwt = new JWSObject(new JWSHeader(JWSAlgorithm.HS256),
                new Payload(Collections.<String, Object> singletonMap("uu.os/process/applicationuri", "ues:APP:CLIENT")));
        // The 32-byte key gives the 256 bits that the nimbus MACSigner needs for HS256.
        jwt.sign(new MACSigner(new byte[32]));
        // The client is read from the payload claim uu.os/process/applicationuri.
        session.login("Bearer " + jwt.serialize());
        assertEquals(URI.create("ues:APP:CLIENT"), session.getClient());
        try {
            session.login("Bearer not-a-jwt");
            fail();
        } catch (AuthenticationException e) {
            assertEquals(401, e.getStatus());
        }
        // Once a malformed Bearer token is stored directly, no client can be read from it, so
        // getClient is expected to give null.
        tokens.storeAuthToken("Bearer not-a-jwt");
        assertNull(session.getClient());
    }
}
