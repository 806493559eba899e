/*
 * Converts whole HTTP bodies to and from a single URI, for JSON or plain text. Reading decodes the
 * body with the content-type charset (UTF-8 by default). It strips one pair of surrounding double
 * quotes and maps a nil marker object to null. Whatever is left goes to URI.create. Writing sends
 * the bare toString() text.
 */
package uu.os.rest.marshalling.internal;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

import uu.os.rest.marshalling.spi.CustomMessageConverter;
import uu.os.uri.URI;

@Component("uu-os-rest-marshalling-URIHttpMessageConverter")
public class URIHttpMessageConverter extends AbstractHttpMessageConverter<URI> implements CustomMessageConverter<URI> {
    
    public URIHttpMessageConverter() {
        super(MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return URI.class.isAssignableFrom(clazz);
    }

    @Override
    protected URI readInternal(Class<? extends URI> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        Charset charset = getContentTypeCharset(inputMessage.getHeaders().getContentType());
        String uriStr = StreamUtils.copyToString(inputMessage.getBody(), charset);
        // Accepts both JSON string form and bare text; for example, a body of "x" in quotes
        // becomes x.
        if (uriStr.startsWith("\"") && uriStr.endsWith("\"")) {
            //strip quotes
            uriStr = uriStr.substring(1, uriStr.length() - 1);
        }
        // Checked after stripping, and only this exact spelling matches; a version with added
        // whitespace goes to URI.create.
        if (uriStr.equals( "{\"nil\":\"true\"}")) {
            return null;
        }
        return URI.create(uriStr);
    }

    @Override
    protected void writeInternal(URI uri, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // Written without quotes even under a JSON content type; the read side accepts this bare
        // form.
        String uriStr = uri.toString();
        // Falls back to UTF-8 when the headers carry no charset.
        Charset charset = getContentTypeCharset(outputMessage.getHeaders().getContentType());
        StreamUtils.copy(uriStr, charset, outputMessage.getBody());
    }
    
    private Charset getContentTypeCharset(MediaType contentType) {
        if (contentType != null && contentType.getCharSet() != null) {
            return contentType.getCharSet();
        }
        else {
            return Charset.forName("UTF-8");
        }
    }
}
