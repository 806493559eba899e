package uu.os.lang;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/**
 * A coded message whose text takes its parameters in the {0} form of {@link MessageFormat}.
 */
public class Message {

    private String code;

    private String message;

    private Object[] parameters;

    public Message(String code, String message, Object... parameters) {

        this.code = code;
        this.message = message;
        this.parameters = parameters;
    }

    public String getCode() {

        return code;
    }

    public List<Object> getParameters() {

        return parameters != null ? Arrays.asList(parameters) : null;
    }

    /**
     * @return "CODE: text", the text with its parameters put in
     */
    @Override
    public String toString() {

        String text = message;
        if (message != null && parameters != null && parameters.length > 0) {
            text = MessageFormat.format(message, parameters);
        }
        return code != null ? code + ": " + text : text;
    }
}
