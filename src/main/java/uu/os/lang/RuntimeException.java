package uu.os.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base class of every exception of the library. It carries an id, a code, an HTTP status and the
 * messages that describe it.
 */
public class RuntimeException extends java.lang.RuntimeException {

    private static final long serialVersionUID = -3495262447329870343L;

    /**
     * Code of an error that has no code of its own.
     */
    public static final String UNDEFINED_CODE = "UU.OS/E00000.M00";

    private UUID id = UUID.randomUUID();

    private String code;

    private int status;

    private List<Message> messages = new ArrayList<Message>();

    public RuntimeException() {

        super();
    }

    public RuntimeException(int status, String code, String message, Object... parameters) {

        this(status, code, message, null, parameters);
    }

    public RuntimeException(int status, String code, String message, Throwable cause, Object... parameters) {

        super(cause);
        this.status = status;
        this.code = code;
        messages.add(new Message(code, message, parameters));
    }

    public UUID getId() {

        return id;
    }

    public void setId(UUID id) {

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

    public List<Message> getMessages() {

        return messages;
    }

    public void setMessages(List<Message> messages) {

        this.messages = messages;
    }

    /**
     * Replaces the messages with the given text under the exception's code.
     */
    public void setMessage(String message) {

        messages = new ArrayList<Message>();
        messages.add(new Message(code, message));
    }

    /**
     * @return the messages in the "CODE: text" form, one a line, or null when there are none
     */
    @Override
    public String getMessage() {

        if (messages == null || messages.isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Message message : messages) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(message);
        }
        return result.toString();
    }
}
