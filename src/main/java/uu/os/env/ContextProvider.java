package uu.os.env;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the library: the one Spring context of the components under uu.os, created on first use.
 */
public class ContextProvider {

    private static ApplicationContext context;

    public static synchronized ApplicationContext getContext() {

        if (context == null) {
            context = new AnnotationConfigApplicationContext("uu.os");
        }
        return context;
    }
}
