/*
 * Gives BinaryValue a custom JSON form in Jackson. A Spring-managed SimpleModule registers a
 * serializer that reads the value's data stream fully, base64-encodes it and writes a flat
 * BinaryValueWrapper. It also registers a deserializer that reads that wrapper back and turns the
 * base64 string into an in-memory stream. Both use a fresh mapper from ObjectMapperFactory for the
 * wrapper, so the shared settings apply, and neither calls itself again because the wrapper is not
 * a BinaryValue. The wrapper has two field sets: name/contentType/encoding/data, or
 * fileName/dataHandler in stream-handler mode.
 */
package uu.os.rest.marshalling.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

import uu.os.env.ContextProvider;
import uu.os.lang.BinaryValue;
import uu.os.rest.marshalling.ObjectMapperFactory;

/**
 * This class is used to customize Jackson JSON serialization/deserialization of
 * {@link BinaryValue} type. Values are processed through a simple wrapper of
 * {@link BinaryValue} which contains the actual data as base 64 encoded string
 * value.
 */
@Component("uu-os-rest-marshalling-JSONBinaryValueModule")
public class JSONBinaryValueModule extends SimpleModule {

	private static final long serialVersionUID = 3017940582793777367L;

	/**
	 * Serializers are added after Spring constructs the bean. They must be in place before the
	 * module is registered with a mapper, because registration copies them into that mapper.
	 */
	@PostConstruct
	public void init() {
		this.addSerializer(BinaryValue.class, new BinaryValueSerializer());
		this.addDeserializer(BinaryValue.class, new BinaryValueDeserializer());
	}

	/**
	 * Implementation of {@link JsonSerializer} interface used for serializing
	 * {@link BinaryValue} fields.
	 */
	private static final class BinaryValueSerializer extends StdScalarSerializer<BinaryValue> {

		/**
		 * Prepares new instance of the component.
		 */
		public BinaryValueSerializer() {
			super(BinaryValue.class);
		}

		@Override
		public void serialize(BinaryValue value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
			BinaryValueWrapper wrapper = new BinaryValueWrapper();

			// Stream-handler mode sends only fileName, size and dataHandler, leaving out content
			// type and encoding. Under NON_NULL inclusion the unused string fields are omitted,
			// while the primitive size is always written.
			if (value.shouldSerializeAsStreamHandler()) {
				wrapper.setFileName(value.getName());
				wrapper.setSize(value.getSize());
				wrapper.setDataHandler(serializeData(value.getData()));
			} else {
				wrapper.setName(value.getName());
				wrapper.setContentType(value.getContentType());
				wrapper.setEncoding(value.getEncoding());
				wrapper.setSize(value.getSize());
				wrapper.setData(serializeData(value.getData()));
			}

			// Writing through the given generator places the wrapper object inside the surrounding
			// JSON document.
			ObjectMapper mapper = ContextProvider.getContext().getBean(ObjectMapperFactory.class).create();
			mapper.writeValue(jgen, wrapper);
		};

		/**
		 * Serializes raw binary data into string form. Raw data from provided
		 * input stream are base 64 encoded.
		 *
		 * @param in
		 *            - Input stream from which raw data are read.
		 * @return Returns base 64 encoded raw data from input stream.
		 * @throws IOException
		 *             Thrown if there is problem with reading data from input
		 *             stream.
		 */
		private String serializeData(InputStream in) throws IOException {
			if (in == null) {
				return null;
			}

			try {
				// The entire stream is loaded into memory before encoding. It is closed afterward
				// even if reading fails, and a failure on close is only printed.
				byte[] rawData = IOUtils.toByteArray(in);
				return Base64.encodeBase64String(rawData);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Implementation of {@link JsonDeserializer} interface used for
	 * deserializing {@link BinaryValue} fields.
	 */
	private static final class BinaryValueDeserializer extends StdScalarDeserializer<BinaryValue> {

		private static final long serialVersionUID = -2386031428764598002L;

		/**
		 * Prepares new instance of the component.
		 */
		public BinaryValueDeserializer() {
			super(BinaryValue.class);
		}

		@Override
		public BinaryValue deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			ObjectMapper mapper = ContextProvider.getContext().getBean(ObjectMapperFactory.class).create();

			BinaryValueWrapper wrapper = mapper.readValue(jsonParser, BinaryValueWrapper.class);
			BinaryValue value = new BinaryValue();
			// name wins over fileName and data wins over dataHandler, so either form written by
			// the serializer reads back into the same fields. A missing size becomes 0, because
			// the wrapper field is a primitive long.
			if (wrapper.getName() != null) {
				value.setName(wrapper.getName());
			} else {
				value.setName(wrapper.getFileName());
			}
			value.setContentType(wrapper.getContentType());
			value.setEncoding(wrapper.getEncoding());
			value.setSize(wrapper.getSize());
			if (wrapper.getData() != null) {
				value.setData(deserializeData(wrapper.getData()));
			} else {
				value.setData(deserializeData(wrapper.getDataHandler()));
			}

			return value;
		}

		/**
		 * Deserializes binary data from string.
		 *
		 * @param data
		 *            - Base 64 encoded data as string.
		 * @return Returns input stream with raw binary data.
		 */
		private InputStream deserializeData(String data) {
			if (data == null) {
				return null;
			}
			// The decoded bytes are wrapped in a ByteArrayInputStream, so the data lives entirely
			// in memory.
			byte[] rawData = Base64.decodeBase64(data);
			return new ByteArrayInputStream(rawData);
		}

	}

	/**
	 * Simple wrapper of {@link BinaryValue} type. Only difference is that data
	 * are represented as simple string field.
	 */
	private static class BinaryValueWrapper {
		private String name;
		private String fileName;
		private String contentType;
		private String encoding;
		private long size;
		private String data;
		private String dataHandler;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getContentType() {
			return contentType;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getDataHandler() {
			return dataHandler;
		}

		public void setDataHandler(String dataHandler) {
			this.dataHandler = dataHandler;
		}

	}

}
