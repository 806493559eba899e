package uu.os.log;

import org.slf4j.Logger;

/**
 * Gives the loggers of the library.
 */
public class LoggerFactory {

    public static Logger create(Class<?> type) {

        return org.slf4j.LoggerFactory.getLogger(type);
    }
}
