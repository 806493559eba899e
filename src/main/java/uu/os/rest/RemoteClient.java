package uu.os.rest;

import uu.os.env.ContextProvider;

/**
 * Base class for REST clients.
 * 
 *
 */
public abstract class RemoteClient {

    /**
     * Create a new remote client on the given service path, using the remote client bean of the
     * current context.
     *
     * @param servicePath path to service to be overridden in runtime context
     * @return remote client
     */
    public static RemoteClient create(String servicePath) {
        // Each create call gets the RemoteClient bean from the current context and initializes it;
        // whether that bean is a fresh instance or shared depends on how the context defines it.
        RemoteClient rc = ContextProvider.getContext().getBean(RemoteClient.class);
        rc.initialize(servicePath);
        return rc;
        
    }

    /**
     * Create a new remote client on the given service path.
     * 
     * @param baseUrl base url to overwrite context base url
     * @param servicePath path to service to be overridden in runtime context
     * @return remote client
     */
    public static RemoteClient create(String baseUrl, String servicePath) {
        RemoteClient rc = ContextProvider.getContext().getBean(RemoteClient.class);
        rc.initialize(baseUrl, servicePath);
        return rc;
    }

    /**
     * Create a new remote client on the given service path.
     * 
     * @param baseUrl base url to overwrite context base url
     * @param pathPrefix path prefix to overwrite servicePath
     * @param servicePath path to service to be overridden in runtime context
     * @return remote client
     */
    public static RemoteClient create(String baseUrl, String pathPrefix, String servicePath) {
        RemoteClient rc = ContextProvider.getContext().getBean(RemoteClient.class);
        // The three create overloads map onto the first three initialize overloads; the
        // four-argument form with mainEntityParamName has no create shortcut.
        rc.initialize(baseUrl, pathPrefix, servicePath);
        return rc;
    }
    
    public abstract void initialize(String servicePath);
    
    public abstract void initialize(String baseUrl, String servicePath);

    public abstract void initialize(String baseUrl, String pathPrefix, String servicePath);

    /**
     * An implementation must accept every overload, because create calls them directly on the
     * bean.
     */
    public abstract void initialize(String baseUrl, String pathPrefix, String servicePath, String mainEntityParamName);
    
    /**
     * Prepare a new remote method. A remote client MUST be initialized to use this method.
     * 
     * @param <T> type of returned rest method
     * @param type type of returned rest method
     * @param path path of the resource
     * @return rest method
     */
    public abstract <T extends RemoteMethod> T prepare(Class<T> type, String path);
    
    public abstract String getUrl();
    
}
