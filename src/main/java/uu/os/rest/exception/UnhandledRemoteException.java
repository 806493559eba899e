/*
 * Wraps a remote error response that no specific exception type claimed, so callers still see its
 * status, id, message and named attributes. The constructor first lets ErrorResponseMapper copy
 * the response's common fields into this exception, then copies the response's attribute list into
 * a name-to-value map, which getAttributeNames and getAttribute read.
 */
package uu.os.rest.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import uu.os.rest.ErrorResponse;
import uu.os.rest.ErrorResponse.ErrorAttribute;
import uu.os.rest.ErrorResponseMapper;

public class UnhandledRemoteException extends uu.os.lang.RuntimeException {

    private static final long serialVersionUID = 993175515011505620L;

    /**
     * Transient, so the attribute map is not written when the exception is serialized.
     */
    private transient Map<String, Object> attributes;

    public UnhandledRemoteException(ErrorResponse response) {

        super();

        ErrorResponseMapper.initializeException(response, this);

        attributes = new HashMap<String, Object>();
        // This local list shadows the field; this.attributes below is the map. A later attribute
        // with the same name overwrites an earlier one.
        List<ErrorAttribute> attributes = response.getAttributes();
        if (attributes != null && attributes.size() > 0) {
            for (ErrorAttribute attribute : attributes) {
                this.attributes.put(attribute.getName(), attribute.getValue());
            }
        }
    }

    public Set<String> getAttributeNames() {

        return attributes.keySet();
    }

    public Object getAttribute(String name) {

        return attributes.get(name);
    }

    @Override
    public String toString() {

        // Example output for status 404: the class name, then (404/Not Found) [id]: and the
        // localized message.
        HttpStatus status = HttpStatus.valueOf(getStatus());

        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append("(").append(status.value()).append("/");
        buf.append(status.getReasonPhrase());
        buf.append(") [").append(getId()).append("]: ");
        buf.append(getLocalizedMessage());
        return buf.toString();
    }
}
