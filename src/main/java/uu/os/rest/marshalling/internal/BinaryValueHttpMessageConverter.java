/*
 * Converts BinaryValue objects to and from raw HTTP bodies. Writing builds a multipart/form-data
 * body by hand: a random boundary is generated, the content type is replaced with one that carries
 * it, and each attribute becomes its own part before the closing boundary. The attributes are the
 * custom subclass getters, then name, content type, encoding, size, and finally the data stream.
 * Reading does not parse multipart at all. Its metadata comes either from a base64 JSON header or
 * from the Content-Disposition, Content-Type and Content-Length headers, and the response body
 * stream itself becomes the value's data.
 */
package uu.os.rest.marshalling.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Component;

import uu.os.env.ContextProvider;
import uu.os.lang.BinaryValue;
import uu.os.lang.UnexpectedException;
import uu.os.log.LoggerFactory;
import uu.os.rest.internal.PassThroughHttpRequestFactory;
import uu.os.rest.marshalling.ObjectMapperFactory;
import uu.os.rest.marshalling.spi.CustomMessageConverter;

/**
 * Component used for binary fields which are part of REST messages. Message
 * body is marshalled as multipart body. Each part of the body contains actual
 * value {@link uu.os.lang.BinaryValue#data} and several meta values (e.g.
 * {@link uu.os.lang.BinaryValue#name}, {@link uu.os.lang.BinaryValue#contentType}
 * , etc.).
 *
 */
@Component("uu-os-rest-marshalling-BinaryValueHttpMessageConverter")
public class BinaryValueHttpMessageConverter implements CustomMessageConverter<BinaryValue>, HttpMessageConverter<BinaryValue> {

	/** Characters used for boundary creation. */
	private final static byte[] BOUNDARY_CHARS = new byte[] { '-', '_', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
			'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	/** Header with metadata description. */
	private static final String METADATA_HEADER = "uu_os_binary_data_info";

	/** Multipart POST header with filename information. */
	private static final String CD_HEADER_NAME = "Content-Disposition";
	/**
	 * read looks for this text as a substring of each Content-Disposition value and takes what
	 * follows it, up to the next ';'.
	 */
	private static final String CD_HEADER_FILENAME = "filename=";

	/** Holds data for {@link #getSupportedMediaTypes()} method. */
	private List<MediaType> supportedMediaTypes;

	/** Used for multipart body boundary generation. */
	private final Random rnd = new Random();

	/**
	 * Used only to record which custom attribute failed before the failure is rethrown.
	 */
	private Logger log;

	/**
	 * Prepares new instance of the component.
	 */
	public BinaryValueHttpMessageConverter() {
		this.supportedMediaTypes = new ArrayList<MediaType>();
		this.supportedMediaTypes.add(MediaType.MULTIPART_FORM_DATA);
		// ALL makes the converter advertise every media type; canRead and canWrite still narrow
		// what it actually accepts.
		this.supportedMediaTypes.add(MediaType.ALL);

		this.log = LoggerFactory.create(getClass());
	}

	@Override
	public List<MediaType> getSupportedMediaTypes() {
		return Collections.unmodifiableList(supportedMediaTypes);
	}

	@Override
	public boolean canRead(Class<?> clazz, MediaType mediaType) {
		// Matches only the exact BinaryValue class, not subclasses, and any media type except
		// plain application/json; a null media type is accepted.
		return BinaryValue.class.equals(clazz) && !MediaType.APPLICATION_JSON.equals(mediaType);
	}

	@Override
	public boolean canWrite(Class<?> clazz, MediaType mediaType) {
		// Subclasses are accepted for writing, but the media type must equal multipart/form-data
		// exactly, so a type that already carries parameters does not match.
		return BinaryValue.class.isAssignableFrom(clazz) && MediaType.MULTIPART_FORM_DATA.equals(mediaType);
	}

	@Override
	public final BinaryValue read(Class<? extends BinaryValue> clazz, HttpInputMessage inputMessage) throws IOException {
		BinaryValue result = null;

		// process metadata if provided
		byte[] binaryMetadata = getBinaryMetadata(inputMessage);
		// When the metadata header exists, it fully describes the value and the other headers are
		// ignored. The JSON is parsed with a factory mapper, so the BinaryValue deserializer from
		// JSONBinaryValueModule applies.
		if (binaryMetadata != null) {
			ObjectMapper om = ContextProvider.getContext().getBean(ObjectMapperFactory.class).create();
			result = om.readValue(binaryMetadata, BinaryValue.class);
		} else {
			HttpHeaders headers = inputMessage.getHeaders();
			result = new BinaryValue();

			cdHeadersLookup: if (headers.get(CD_HEADER_NAME) != null) {
				for (String headerPart : headers.get(CD_HEADER_NAME)) {
					if (headerPart.contains(CD_HEADER_FILENAME)) {
						// For 'attachment; filename="a b.txt"; x=1' this yields '"a b.txt"', and
						// the quoted form is then reduced to 'a b.txt' by taking the text between
						// the first two quotes. Only the first header value that contains
						// filename= is used; the labeled break skips the rest.
						String name = headerPart.split(CD_HEADER_FILENAME)[1].split(";")[0].trim();

						if (name.matches("^\".*\"$")) {
							result.setName(name.split("\"")[1]);
						} else {
							result.setName(name);
						}

						break cdHeadersLookup;
					}
				}
			}

			if (headers.getContentType() != null) {
				result.setContentType(headers.getContentType().toString());
			}

			// HttpHeaders returns -1 when Content-Length is absent, so size is -1 in that case.
			result.setSize(headers.getContentLength());
		}

		((PassThroughHttpRequestFactory.PassThroughHttpResponse) inputMessage).enablePassThrough();
		result.setData(inputMessage.getBody());

		return result;
	}

	@Override
	public void write(BinaryValue value, MediaType contentType, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
		// generate new multipart boundary
		byte[] boundary = generateMultipartBoundary();
		// The boundary holds only ASCII letters, digits, '-' and '_', so decoding it as US-ASCII
		// loses nothing.
		Map<String, String> parameters = Collections.singletonMap("boundary", new String(boundary, "US-ASCII"));
		MediaType ct = new MediaType(MediaType.MULTIPART_FORM_DATA, parameters);

		// change content type to newly generated multipart form data
		outputMessage.getHeaders().setContentType(ct);

		// get output stream used for writing data, then start writing
		OutputStream out = outputMessage.getBody();

		// Parts are written in a fixed order: subclass attributes first, then name, contentType,
		// encoding, size and finally data. Each part is opened by writeBoundary and then filled by
		// writeStringValue or writeBinaryValue.
		writeCustomAttributes(value, boundary, out);

		if (value.getName() != null) {
			writeBoundary(boundary, out);
			// In stream-handler mode the name is sent as fileName and the data as dataHandler, the
			// same field names JSONBinaryValueModule uses for that mode.
			if (value.shouldSerializeAsStreamHandler()) {
				writeStringValue("fileName", value.getName(), out);
			} else {
				writeStringValue("name", value.getName(), out);
			}
		}

		if (value.getContentType() != null) {
			writeBoundary(boundary, out);
			writeStringValue("contentType", value.getContentType(), out);
		}

		if (value.getEncoding() != null) {
			writeBoundary(boundary, out);
			writeStringValue("encoding", value.getEncoding(), out);
		}

		writeBoundary(boundary, out);
		// size is always sent, even when no data follows. It is not a String, so its part gets no
		// text/plain Content-Type line.
		writeStringValue("size", value.getSize(), out);

		if (value.getData() != null) {
			writeBoundary(boundary, out);
			// The finally block closes the data stream even when copying fails, so the input
			// stream is released after every write attempt.
			try {
				if (value.shouldSerializeAsStreamHandler()) {
					writeBinaryValue("dataHandler", value.getName(), value.getData(), out);
				} else {
					writeBinaryValue("data", value.getName(), value.getData(), out);
				}
			} finally {
				// input stream must be closed after writing
				value.getData().close();
			}
		}

		// Writes the closing delimiter after the last part.
		writeEnd(boundary, outputMessage.getBody());
	}

	/**
	 * Writes value of a custom attributes defined for the {@link BinaryValue}
	 * type (in the form of Java bean with getter methods - as specified by Java
	 * bean).
	 *
	 * @param dto
	 *            - DTO to be serialized.
	 * @param boundary
	 *            - Multipart body boundary.
	 * @param out
	 *            - Destination output stream.
	 * @throws IOException
	 *             Thrown if problem occurs during writing to output stream.
	 */
	private void writeCustomAttributes(BinaryValue dto, byte[] boundary, OutputStream out) throws IOException {
		Class<?> dtoClass = dto.getClass();
		// The plain BinaryValue has no extra attributes; write itself emits its known fields.
		if (dtoClass.equals(BinaryValue.class)) {
			return;
		}

		// Only fields declared on the runtime class are examined, not those of intermediate
		// superclasses. Each one is written only if a public no-argument getter exists for it.
		for (Field field : dtoClass.getDeclaredFields()) {
			String fieldName = field.getName();
			Class<?> fieldType = field.getType();

			// Getter names follow the bean convention: field 'count' maps to getCount, with a
			// fallback to isCount for boolean or Boolean fields; a field with neither getter is
			// skipped.
			String getterName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
			Method getter = null;
			try {
				getter = dtoClass.getMethod(getterName);
			} catch (Exception e) {
				if (Boolean.class.isAssignableFrom(fieldType) || fieldType.equals(boolean.class)) {
					getterName = "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
					try {
						getter = dtoClass.getMethod(getterName);
					} catch (Exception e1) {
						continue;
					}
				} else {
					continue;
				}
			}

			// check whether field is defined according to Java bean definition
			if (Modifier.isPublic(getter.getModifiers())) {
				if (getter.getParameterTypes().length > 0) {
					continue;
				}
			} else {
				continue;
			}

			// read value of field
			Object value = null;
			try {
				value = getter.invoke(dto);
			} catch (Exception e) {
				// A failing getter aborts the whole write after logging which attribute could not
				// be read.
				log.error(MessageFormat.format("Cannot read attribute {0} of type {1} from binary value type {2}.", fieldName, fieldType, dto.getClass()));
				throw new UnexpectedException(e);
			}
			// A null attribute produces no part at all.
			if (value == null) {
				continue;
			}

			writeBoundary(boundary, out);
			// dates are written in ISO format
			if (value instanceof Date) {
				// Dates are formatted with Joda's ISO dateTime pattern
				// (yyyy-MM-dd'T'HH:mm:ss.SSSZZ); all other values use toString().
				DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
				String isoDateValue = dtf.print(((Date) value).getTime());

				writeStringValue(fieldName, isoDateValue, out);
			} else {
				writeStringValue(fieldName, value.toString(), out);
			}
		}
	}

	/**
	 * Writes string value to output stream.
	 *
	 * @param name
	 *            Name used for string value.
	 * @param value
	 *            String value to be written to output stream.
	 * @param os
	 *            Destination output stream.
	 * @throws IOException
	 *             Thrown if problem occurs during writing to output stream.
	 */
	private void writeStringValue(String name, Object value, OutputStream os) throws IOException {
		// A part consists of the header lines, a blank line, the value in UTF-8 and a CRLF. For
		// size 5 that is the Content-Disposition line with name="size", an empty line, then '5'
		// and CRLF.
		os.write(("Content-Disposition: form-data; name=\"" + name + "\";").getBytes("US-ASCII"));
		writeNewLine(os);

		if (value instanceof String) {
			os.write("Content-Type: text/plain; charset=UTF-8".getBytes("US-ASCII"));
			writeNewLine(os);
		}

		writeNewLine(os);
		os.write(value.toString().getBytes("UTF-8"));
		writeNewLine(os);
	}

	/**
	 * Writes binary data to output stream.
	 *
	 * @param name
	 *            Name under which data will be written.
	 * @param dataName
	 *            Filename used for data.
	 * @param data
	 *            Data to be written.
	 * @param os
	 *            Output stream used for writing data.
	 * @throws IOException
	 *             Thrown if problem occurs during writing to output stream.
	 */
	private void writeBinaryValue(String name, String dataName, InputStream data, OutputStream os) throws IOException {
		os.write(("Content-Disposition: form-data; name=\"" + name + "\";").getBytes("US-ASCII"));
		if (dataName != null) {
			os.write((" filename=\"" + dataName.replace("\"", "%22") + "\"").getBytes("UTF-8"));
		}
		writeNewLine(os);

		os.write("Content-Type: application/octet-stream".getBytes("US-ASCII"));
		writeNewLine(os);
		writeNewLine(os);

		// Streams the whole input to the output without holding it in memory; closing the input is
		// left to write.
		IOUtils.copy(data, os);

		writeNewLine(os);
	}

	/**
	 * Extracts binary data description from message headers.
	 *
	 * @param inputMessage
	 *            Input message to be processed.
	 * @return Returns binary data description.
	 */
	private byte[] getBinaryMetadata(HttpInputMessage inputMessage) {
		HttpHeaders headers = inputMessage.getHeaders();
		String metadataHeader = null;

		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Header names are compared case-insensitively, and only the first value of the first
			// matching header is decoded.
			if (header.getKey().equalsIgnoreCase(METADATA_HEADER)) {
				metadataHeader = header.getValue().get(0);
				break;
			}
		}

		if (metadataHeader != null) {
			// The header carries base64 text whose decoded bytes are the JSON that read parses.
			return Base64.decodeBase64(metadataHeader);
		}

		return null;
	}

	/**
	 * Generates multipart request boundary.
	 *
	 * @return Returns generated boudary.
	 */
	private byte[] generateMultipartBoundary() {
		// nextInt(11) returns 0 to 10, so the boundary is 30 to 40 characters long, each character
		// drawn uniformly from the 64 entries of BOUNDARY_CHARS.
		byte[] boundary = new byte[this.rnd.nextInt(11) + 30];

		for (int i = 0; i < boundary.length; i++) {
			boundary[i] = BOUNDARY_CHARS[this.rnd.nextInt(BOUNDARY_CHARS.length)];
		}

		return boundary;
	}

	/**
	 * Writes new line characters to output stream.
	 *
	 * @param out
	 *            Output stream to be used for writing new line characters.
	 * @throws IOException
	 *             Thrown if problem occurs during writing to output stream.
	 */
	private void writeNewLine(OutputStream out) throws IOException {
		// Every multipart line ends with CRLF.
		out.write('\r');
		out.write('\n');
	}

	/**
	 * Writes multipart form-data body boundary to output stream.
	 *
	 * @param boundary
	 *            Boundary to be written.
	 * @param out
	 *            Output stream used for write operations.
	 * @throws IOException
	 *             Thrown if problem occurs during writing to output stream.
	 */
	private void writeBoundary(byte[] boundary, OutputStream out) throws IOException {
		// Each part starts with '--', the boundary and CRLF.
		out.write('-');
		out.write('-');
		out.write(boundary);

		writeNewLine(out);
	}

	/**
	 * Writes multipart form-data closing boundary.
	 *
	 * @param boundary
	 *            Boundary to be written.
	 * @param out
	 *            Output stream used for writing.
	 * @throws IOException
	 *             Thrown if problem occurs during writing to output stream.
	 */
	private void writeEnd(byte[] boundary, OutputStream out) throws IOException {
		out.write('-');
		out.write('-');
		// The closing delimiter adds a trailing '--' after the boundary, giving '--B--'.
		out.write(boundary);
		out.write('-');
		out.write('-');

		writeNewLine(out);
	}

}
