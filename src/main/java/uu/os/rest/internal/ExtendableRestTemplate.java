/*
 * Prototype-scoped RestTemplate that starts with UTF-8 string and byte-array converters, then
 * after injection adds every CustomMessageConverter bean, installs ExtendableErrorHandler and
 * switches to a PassThroughHttpRequestFactory with request body buffering off. The prototype scope
 * gives each injection point its own instance.
 */
package uu.os.rest.internal;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import uu.os.rest.marshalling.spi.CustomMessageConverter;

@Component("uu-os-rest-ExtendableRestTemplate")
@Scope("prototype")
public class ExtendableRestTemplate extends RestTemplate {

    @Inject
    private List<CustomMessageConverter<?>> msgConverters;

    @Inject
    private ExtendableErrorHandler errorHandler;

    public ExtendableRestTemplate() {

        // Passing the list to the superclass constructor makes these two converters replace
        // RestTemplate's usual converter list rather than extend it.
        super(getDefaultConverters());
    }

    @PostConstruct
    public void init() {

        // Custom converters are appended after the defaults, so for a type both can handle, the
        // string or byte-array converter is tried first.
        if (msgConverters != null && msgConverters.size() > 0)
            getMessageConverters().addAll(msgConverters);

        setErrorHandler(errorHandler);

        PassThroughHttpRequestFactory requestFactory = new PassThroughHttpRequestFactory();
        // Turns off buffering of the request body in the factory; RemoteClientImpl later relies on
        // this factory type to apply its TLS settings.
        requestFactory.setBufferRequestBody(false);
        setRequestFactory(requestFactory);
    }

    private static List<HttpMessageConverter<?>> getDefaultConverters() {

        List<HttpMessageConverter<?>> defConv = new ArrayList<HttpMessageConverter<?>>();
        defConv.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        defConv.add(new ByteArrayHttpMessageConverter());
        return defConv;
    }
}
