package uu.os.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import uu.os.lang.UnexpectedException;

/**
 * Reads the client settings from uu-client.properties in the UU home folder, once a folder.
 */
public class ConfigurationProvider {

    public static final String CONFIGURATION_FILE = "uu-client.properties";

    private static File loadedFile;

    private static Properties parameters;

    /**
     * @param key key of the parameter
     * @return its value, or null when the file has no such key
     */
    public static synchronized String getParameter(String key) {

        File file = new File(Environment.getUUHome(), CONFIGURATION_FILE);
        if (!file.equals(loadedFile)) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UnexpectedException("Reading of configuration file {0} failed.", e, file);
            }
            parameters = properties;
            loadedFile = file;
        }
        return parameters.getProperty(key);
    }
}
