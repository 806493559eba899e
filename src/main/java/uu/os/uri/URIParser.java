package uu.os.uri;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Knows the URI types that JSON marshalling handles.
 */
@Component("uu-os-uri-URIParser")
public class URIParser {

    public List<Class<? extends URI>> getSupportedTypes() {

        return Collections.<Class<? extends URI>> singletonList(URI.class);
    }
}
