/*
 * Registers Jackson handling for every URI type the injected parser reports: values are written as
 * JSON strings from toString() and read back through URI.create. Registration happens in init,
 * after injection, so the module has no URI mappings until that has run. One serializer and one
 * deserializer instance are shared by all types.
 */
package uu.os.rest.marshalling.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

import uu.os.uri.URI;
import uu.os.uri.URIParser;

@Component("uu-os-rest-marshalling-JSONURIModule")
public class JSONURIModule extends SimpleModule {
    private static final long serialVersionUID = 5441810120693399398L;
    
    /**
     * Source of the supported types; it is null until injection, which is why registration waits
     * for init.
     */
    @Inject
    private URIParser uriParser;
    
    @PostConstruct
    public void init() {
        // Neither class holds state, so one instance of each can serve every registered type.
        URIDeserializer deserializer = new URIDeserializer();
        URISerializer serializer = new URISerializer();
        for (Class<? extends URI> clazz : uriParser.getSupportedTypes()) {
            // Each type is registered by its own class, so a URI subtype missing from
            // getSupportedTypes gets no mapping here.
            addSerializer(clazz, serializer);
            addDeserializer(clazz, deserializer);
        }
    }
    
    private static final class URISerializer<T extends URI> extends StdScalarSerializer<T> {
        
        public URISerializer() {
            // The boolean overload accepts a plain Class<?>, which lets URI.class serve as the
            // handled type for a serializer typed by T.
            super(URI.class, false);
        }
        
        public void serialize(T value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // The URI becomes a plain JSON string, the same text that URI.create parses on the way
            // back in.
            jgen.writeString(value.toString());
        }
    }
    
    
    private static final class URIDeserializer<T extends URI> extends StdScalarDeserializer<T> {

        private static final long serialVersionUID = 154754934088859994L;
        
        public URIDeserializer() {
            super(URI.class);
        }
    
        @Override
        public T deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            // For a string token this is its content; for a start-object token it is "{".
            String uriStr = jsonParser.getText();
            // A start-object token here yields null instead of a parse attempt, so an object value
            // in place of a URI string becomes null; the object is skipped.
            if (uriStr.equals("{")) {
                jsonParser.skipChildren();
                return null;
            }
            // Under erasure this cast is not checked here, so the URI.create result is returned as
            // it is.
            return (T)URI.create(uriStr);
        }
    }
}
