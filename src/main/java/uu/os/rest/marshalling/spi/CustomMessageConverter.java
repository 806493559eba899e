/*
 * Marks HTTP message converters so they can be injected together as one list.
 */
package uu.os.rest.marshalling.spi;

import org.springframework.http.converter.HttpMessageConverter;

public interface CustomMessageConverter<T> extends HttpMessageConverter<T>{
}
