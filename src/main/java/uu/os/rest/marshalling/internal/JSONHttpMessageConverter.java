/*
 * Makes Spring's Jackson-based JSON converter use a mapper from ObjectMapperFactory, so JSON HTTP
 * bodies get the registered modules and the shared settings.
 */
package uu.os.rest.marshalling.internal;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;

import uu.os.rest.marshalling.ObjectMapperFactory;
import uu.os.rest.marshalling.spi.CustomMessageConverter;

/**
 * Extension of Spring {@link MappingJackson2HttpMessageConverter} whose
 * underlying object mapper is created with the help of
 * {@link ObjectMapperFactory}.
 */
@Component("uu-os-rest-marshalling-JSONHttpMessageConverter")
public class JSONHttpMessageConverter extends MappingJackson2HttpMessageConverter implements CustomMessageConverter<Object> {

	@Inject
	private ObjectMapperFactory omf;

	@PostConstruct
	public void initialize() {
		// Runs after omf has been injected and replaces the parent converter's default mapper.
		super.setObjectMapper(this.omf.create());
	}

}
