package uu.os.env;

import java.io.File;

/**
 * Where the library finds its files.
 */
public class Environment {

    /**
     * @return the folder named by the system property uu.home
     */
    public static File getUUHome() {

        return new File(System.getProperty("uu.home"));
    }
}
