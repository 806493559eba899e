/*
 * Implements Session and AuthTokenProvider using two remote clients: one for login and role
 * queries, one for bearer-token handshakes. Every login form ends in login(String). A password
 * file yields access codes, access codes yield a Basic header, and that header is exchanged for
 * the token the server returns. A bearer token is checked by a handshake and then kept as given.
 * Tokens sit on a per-thread stack whose top is the current token. logout() pops one token and so
 * restores the previous login, while logout(true) and removeToken empty the stack.
 */
package uu.os.security.internal;

import com.nimbusds.jose.JWSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Stack;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

import uu.os.env.Environment;
import uu.os.log.LoggerFactory;
import uu.os.rest.GETMethod;
import uu.os.rest.POSTMethod;
import uu.os.rest.RemoteClient;
import uu.os.rest.spi.AuthTokenProvider;
import uu.os.security.Session;
import uu.os.security.exception.AuthenticationException;
import uu.os.uri.URI;

@Component("uu-os-security-SessionClient")
public class SessionClient implements Session, AuthTokenProvider{
    /**
     * Service paths bound to the two remote clients in initialize.
     */
    private static final String PATH="ues/core/security/session/UESSession";
    private static final String HANDSHAKE_PATH="ues/platform/security/authn/UESHandshakeService";
    /**
     * Matches any token that starts with "bearer" in any letter case, for example "Bearer abc" or
     * "BEARER xyz".
     */
    private static final String JWT_TOKEN_PATTERN = "^[bB][eE][aA][rR][eE][rR].*";
    /**
     * Payload claim read by getClient for the application URI.
     */
    private static final String JWT_APPLICATION_CLAIM = "uu.os/process/applicationuri"; 
    
    /**
     * A child thread started after a token was stored gets the parent's very Stack object, so
     * pushes and pops in either thread affect both; for this reason every access locks
     * authTokenStorage.
     */
    private final ThreadLocal<Stack<String>> authTokenStorage = new InheritableThreadLocal<Stack<String>>();
    
    //providers
    @Inject
    private RemoteClient sessionClient;
    
    @Inject
    public RemoteClient handshakeClient;
    
    private Logger log = LoggerFactory.create(SessionClient.class);

    /**
     * Both clients must be bound to their paths before any login or query; this runs after
     * injection.
     */
    @PostConstruct
    public void initialize(){
        sessionClient.initialize(PATH);
        handshakeClient.initialize(HANDSHAKE_PATH);
    }
    
    @Override
    public void login(File passwdFile){
        // A relative path is resolved against Environment.getUUHome(), so "conf/passwd" becomes
        // "conf/passwd" under that directory.
        if (!passwdFile.isAbsolute()) {
            passwdFile = new File(Environment.getUUHome().getPath(), passwdFile.getPath());
        }
        
        if (!passwdFile.exists()){
            throw new AuthenticationException(401,null,"Password file {0} does not exist.", passwdFile);
        }
        
        // The file is in Java properties format; the keys accessCode1 and accessCode2 are read,
        // and a missing key gives null.
        Properties credentials = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(passwdFile);
            credentials.load(in);
        }catch (Exception e){
            throw new AuthenticationException(401,null,"Loading of password file {0} failed.", e, passwdFile);
        }finally {
            if (in != null) {
                try {
                    in.close();
                }catch (IOException ioe){
                    log.warn(MessageFormat.format("Closing of input stream for password file {0} failed.",passwdFile), ioe);
                }
            }
        }
        
        login(credentials.getProperty("accessCode1"),credentials.getProperty("accessCode2"));
    }
    
    @Override
    public void login(String accessCode1, String accessCode2){
        login(null,accessCode1,accessCode2);
    }
    
    @Override
    public void login(String securityRealm, String accessCode1, String accessCode2){
        String credentials = null;
        // With a realm, every "@" in accessCode1 is escaped so that the first plain "@" marks
        // where the realm begins; for example, "a@b", realm "r" and "p" give "a\@b@r:p". A null
        // accessCode1 throws NullPointerException here.
        if (securityRealm !=null && !securityRealm.isEmpty()) {    
            credentials = accessCode1.replace("@", "\\@") + "@" + securityRealm + ":" + accessCode2;
        }else {
            credentials = accessCode1 + ":" + accessCode2;
        }
        // For example, "a:p" becomes "Basic YTpw".
        String token = "Basic " + Base64.encodeBase64String(credentials.getBytes());
        login(token);
    }
    
    @Override
    public void login(String authToken){
        // The handshake result is not used; if the call returns normally, the bearer token itself
        // is stored.
        if (authToken.matches(JWT_TOKEN_PATTERN)){
            GETMethod method = handshakeClient.prepare(GETMethod.class, "handshake");
            method.setAuthToken(authToken);
            method.execute(Boolean.class);
        }else {
            // The Basic token authenticates this call, and the currently stored token (null if
            // none) is passed as its argument.
            POSTMethod method = sessionClient.prepare(POSTMethod.class, "login");
                    method.setAuthToken(authToken);
            // All double quotes are removed from the response, so a JSON string reply becomes the
            // raw token.
            authToken = method.execute(getAuthToken(), String.class).replaceAll("\"", "");
        }
        // Pushed rather than replaced: the previous token stays beneath it and comes back after
        // logout().
        storeAuthToken(authToken);
    }
    
    @Override
    public URI getPersonalRole(){
        GETMethod method = sessionClient.prepare(GETMethod.class, "getPersonalRole");
        return method.execute(URI.class);
    }
    
    @Override
    public URI getInitiatorPersonalRole(){
        GETMethod method = sessionClient.prepare(GETMethod.class, "getInitiatorPersonalRole");
        return method.execute(URI.class);
    }
    
    @Override
    public URI getAccessRole(URI territoryUri){
        // Each role query is a remote GET; the two access-role queries pass the territory URI as
        // the call argument.
        GETMethod method = sessionClient.prepare(GETMethod.class, "getAccessRole");
        return method.execute(territoryUri, URI.class);
    }
    
    @Override
    public URI getInitiatorAccessRole(URI territoryUri){
        GETMethod method = sessionClient.prepare(GETMethod.class, "getInitiatorAccessRole");
        return method.execute(territoryUri, URI.class);
    }
    
    @Override
    public URI getClient(){
        String authToken = getAuthToken();
        // Only bearer tokens can name a client; a Basic token, or no token, gives null.
        if (authToken !=null && authToken.matches(JWT_TOKEN_PATTERN)){
            try {
                // substring(7) drops the seven-character "Bearer " prefix; a token of just
                // "Bearer" throws here and ends in the catch.
                JWSObject jwso = JWSObject.parse(authToken.substring(7));
                Object clientUri = jwso.getPayload().toJSONObject().get(JWT_APPLICATION_CLAIM);
                // A missing claim gives null; a claim that is not a string fails the cast and is
                // also caught.
                if (clientUri == null){
                    return null;
                }
                return URI.create((String)clientUri);
            }catch (Exception e){
                // Parse and cast failures are logged and turned into null instead of being thrown.
                log.error("Evaluation of authenticated application failed.", e);
                return null;
            }
        }else {
            //Using HTTP Basic or no authentication
            return null;
        }
    }
    
    @Override
    public void logout(){
       // By default only the newest login is dropped.
       logout(false);
    }
    
    @Override
    public void logout(boolean all){
        synchronized(authTokenStorage){
            Stack<String> authTokens = authTokenStorage.get();
            // With no stored token, logout does nothing.
            if (authTokens == null || authTokens.isEmpty()){
                return;
            }else {
                if (all) {
                    authTokens.clear();
                }else {
                    // Pop exposes the previous token, if there is one, as the current token again.
                    authTokens.pop();
                }
            }
        }
    }
    
    @Override
    public void storeAuthToken(String authToken){
        synchronized(authTokenStorage){
            Stack<String> authTokens = authTokenStorage.get();
            if (authTokens == null){
                // The stack is created on the first store in a thread that has none of its own or
                // inherited.
                authTokens = new Stack<String>();
                authTokenStorage.set(authTokens);
            }
            authTokens.push(authToken);
        }
    }
    
    @Override
    public String getAuthToken(){
        synchronized(authTokenStorage){
            Stack<String> authTokens = authTokenStorage.get();
            if (authTokens !=null && !authTokens.isEmpty()){
                // Returns the newest token without removing it.
                return authTokens.peek();
            }
            return null;
        }
    }
    
    @Override
    public void removeToken(){
        synchronized(authTokenStorage){
            Stack<String> authTokens = authTokenStorage.get();
            // Empties the whole stack, like logout(true), and keeps the empty stack bound to the
            // thread.
            if (authTokens == null || authTokens.isEmpty()){
                return;
            }else {
                authTokens.clear();
            }
        }
    }
}
