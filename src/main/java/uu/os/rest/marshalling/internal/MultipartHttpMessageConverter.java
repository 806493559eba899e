/*
 * Form and multipart converter whose part converters are each injected CustomMessageConverter,
 * followed by a string converter.
 */
package uu.os.rest.marshalling.internal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

import uu.os.rest.marshalling.spi.CustomMessageConverter;

@Component("uu-os-rest-marshalling-MultipartHttpMessageConverter")
public class MultipartHttpMessageConverter extends FormHttpMessageConverter implements CustomMessageConverter<MultiValueMap<String, ?>>{ 
    
    @Inject
    private List<CustomMessageConverter<?>> converters;

    @PostConstruct
    public void inject(){
        List<HttpMessageConverter<?>> msgConv = new ArrayList<HttpMessageConverter<?>>();
        // List order sets priority, because the first part converter that accepts a part's type
        // writes it; the string converter is appended last.
        msgConv.addAll(converters);
        msgConv.add(new StringHttpMessageConverter());
        // Replaces the default part converters that FormHttpMessageConverter installs.
        this.setPartConverters(msgConv);
    }
}
