/*
 * Authentication and identity for the current caller. Login accepts access codes with an optional
 * realm, a ready token or a password file. The role queries return URIs, and access roles are
 * looked up per territory. Logout takes a flag for ending every login at once.
 */
package uu.os.security;

import java.io.File;

import uu.os.uri.URI;

public interface Session {
    
    public void login(String accessCode1, String accessCode2);
    
    public void login(String securityRealm, String accessCode1, String accessCode2);
    
    public void login(String authToken);
    
    public void login(File passwdFile);
    
    public URI getPersonalRole();
    
    public URI getInitiatorPersonalRole();
    
    public URI getAccessRole(URI territoryUri);
    
    public URI getInitiatorAccessRole(URI territoryUri);
    
    public URI getClient(); 
    
    public void logout();
    
    public void logout(boolean all);
}
