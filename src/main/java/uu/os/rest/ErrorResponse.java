package uu.os.rest;

import java.util.List;

/**
 * JSON body of an error response.
 */
public class ErrorResponse {

    private String id;

    private String code;

    private int status;

    private String message;

    private List<ErrorMessage> errorMessages;

    private List<ErrorAttribute> attributes;

    public String getId() {

        return id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public String getCode() {

        return code;
    }

    public void setCode(String code) {

        this.code = code;
    }

    public int getStatus() {

        return status;
    }

    public void setStatus(int status) {

        this.status = status;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public List<ErrorMessage> getErrorMessages() {

        return errorMessages;
    }

    public void setErrorMessages(List<ErrorMessage> errorMessages) {

        this.errorMessages = errorMessages;
    }

    public List<ErrorAttribute> getAttributes() {

        return attributes;
    }

    public void setAttributes(List<ErrorAttribute> attributes) {

        this.attributes = attributes;
    }

    /**
     * One message of an error.
     */
    public static class ErrorMessage {

        private String code;

        private String localizedMessage;

        private List<String> parameters;

        public String getCode() {

            return code;
        }

        public void setCode(String code) {

            this.code = code;
        }

        public String getLocalizedMessage() {

            return localizedMessage;
        }

        public void setLocalizedMessage(String localizedMessage) {

            this.localizedMessage = localizedMessage;
        }

        public List<String> getParameters() {

            return parameters;
        }

        public void setParameters(List<String> parameters) {

            this.parameters = parameters;
        }
    }

    /**
     * A named value of the exception behind an error.
     */
    public static class ErrorAttribute {

        private String name;

        private Class<?> type;

        private Object value;

        public String getName() {

            return name;
        }

        public void setName(String name) {

            this.name = name;
        }

        public Class<?> getType() {

            return type;
        }

        public void setType(Class<?> type) {

            this.type = type;
        }

        public Object getValue() {

            return value;
        }

        public void setValue(Object value) {

            this.value = value;
        }
    }
}
