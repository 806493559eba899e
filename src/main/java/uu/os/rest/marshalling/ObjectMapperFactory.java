/*
 * Supplies freshly configured Jackson ObjectMappers. Each create() call builds a new mapper,
 * registers every Module bean Spring injects (such as the BinaryValue module), and applies the
 * shared JSON settings, so all callers read and write JSON the same way.
 */
package uu.os.rest.marshalling;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Component for creation of object mapper instances. Object mappers are used to
 * process JSON data during marshalling.
 *
 * Created instances contain modules registered with Spring. This
 * way, Spring components can extend {@link Module} and customize
 * serialization/deserialization process.
 *
 */
@Component("uu-os-rest-marshalling-ObjectMapperFactory")
public class ObjectMapperFactory {

	@Inject
	private List<Module> modules;

	/**
	 * Creates new object mapper instance. Modules registered with Spring are
	 * added to it.
	 *
	 * @return Returns object mapper instance.
	 */
	public ObjectMapper create() {
		ObjectMapper om = new ObjectMapper();

		// The modules list is filled by injection, so create() works only on the Spring-managed
		// instance; the modules are registered before the features below are set.
		om.registerModules(modules);

		// unknown properties are filtered out
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// none of date values are serialized as timestamp
		om.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// ignore null value properties when serializing JSON
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		return om;
	}

}
