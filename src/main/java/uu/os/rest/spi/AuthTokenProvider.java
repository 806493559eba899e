/*
 * Contract for storing, reading and removing the current authorization token.
 */
package uu.os.rest.spi;

public interface AuthTokenProvider {
    
    public void storeAuthToken(String authToken);
    
    public String getAuthToken();
    
    public void removeToken();
}
