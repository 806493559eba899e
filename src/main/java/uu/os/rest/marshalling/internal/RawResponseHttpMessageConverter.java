/*
 * Reads JSON or plain-text HTTP bodies into RawResponse objects. Each object holds the headers,
 * the whole body as text and a shared ObjectMapper. The body is decoded with the charset from
 * Content-Type, or UTF-8 if there is none. The mapper is built once in initialize after injection,
 * so reading depends on that step. Writing a RawResponse always fails.
 */
package uu.os.rest.marshalling.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

import uu.os.rest.RawResponse;
import uu.os.rest.marshalling.ObjectMapperFactory;
import uu.os.rest.marshalling.spi.CustomMessageConverter;

@Component("uu-os-rest-marshalling-ExtendedResponseHttpMessageConverter")
public class RawResponseHttpMessageConverter extends AbstractHttpMessageConverter<RawResponse> implements CustomMessageConverter<RawResponse> {
    @Inject
    private ObjectMapperFactory omf;
    
    /**
     * Built once from the factory and passed to every RawResponse this converter reads; it is null
     * before initialize.
     */
    private ObjectMapper om;
    
    public RawResponseHttpMessageConverter() {
        // A read goes ahead only when supports accepts the class and the content type is JSON,
        // plain text or absent.
        super(MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN);
    }
    
    @PostConstruct
    public void initialize(){
        this.om = omf.create();
    }
    
    @Override
    protected boolean supports(Class<?> clazz) {
        // Accepts RawResponse and any subclass of it.
        return RawResponse.class.isAssignableFrom(clazz);
    }

    @Override
    protected RawResponse readInternal(Class<? extends RawResponse> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        HttpHeaders headers = inputMessage.getHeaders();
        Charset charset = getContentTypeCharset(inputMessage.getHeaders().getContentType());
        // The whole body is buffered as one string; an empty body gives "".
        String body = StreamUtils.copyToString(inputMessage.getBody(), charset);
        return new RawResponse(headers, body, om);
    }
    
    @Override
    protected void writeInternal(RawResponse response, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // canWrite still accepts RawResponse, so the refusal happens here, when writing starts.
        throw new UnsupportedOperationException("Sending RawResponse object as payload is not allowed.");
    }
    
    /**
     * For example, "text/plain;charset=ISO-8859-1" gives ISO-8859-1, while a missing content type
     * or one without a charset gives UTF-8.
     */
    private Charset getContentTypeCharset(MediaType contentType) {
        if (contentType != null && contentType.getCharSet() != null) {
            return contentType.getCharSet();
        }
        else {
            return Charset.forName("UTF-8");
        }
    }
}
