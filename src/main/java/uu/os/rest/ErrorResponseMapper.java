/*
 * Converts a uu.os.lang.RuntimeException into an ErrorResponse and back, carrying its id, code,
 * status, messages and simple-typed fields. write turns the exception's own messages, then each
 * cause in its chain, into ErrorMessage entries, and exports declared fields as ErrorAttribute
 * values when a matching public getter and setter exist. read creates an exception through its
 * public no-argument constructor and passes it to initializeException, which restores the fields
 * and applies each attribute through a public setter found by name. getGetter, getSetter and
 * getMethod return null instead of throwing when an accessor cannot be used.
 */
package uu.os.rest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

import uu.os.lang.Message;
import uu.os.lang.UnexpectedException;
import uu.os.log.LoggerFactory;
import uu.os.rest.ErrorResponse.ErrorAttribute;
import uu.os.rest.ErrorResponse.ErrorMessage;
import uu.os.uri.URI;

/**
 * Maps runtime exceptions to error response.
 * 
 *
 */
public class ErrorResponseMapper {

    /**
     * Logger.
     */
    private static final Logger log = LoggerFactory.create(ErrorResponseMapper.class);

    /**
     * Maps the exception to a error response.
     *
     * @param exception     thrown exception
     * @param withStacktrace whether or not stacktrace should be included
     * @return the response
     */
    public static ErrorResponse write(uu.os.lang.RuntimeException exception, boolean withStacktrace) {
        ErrorResponse response = new ErrorResponse();
        // getId() must not be null here, because toString is called on it; initializeException
        // parses it back with UUID.fromString.
        response.setId(exception.getId().toString());
        response.setCode(exception.getCode());
        response.setStatus(exception.getStatus());
        List<ErrorMessage> messages = new ArrayList<ErrorResponse.ErrorMessage>();
        // The exception's own messages come first, then one entry per cause, outermost first: a
        // chain exception -> A -> B yields the exception's messages, then A, then B.
        for (Message message : exception.getMessages()) {
            messages.add(createMessage(message));
        }
        Throwable cause = exception;
        while ((cause = cause.getCause()) != null) {
            messages.add(createMessage(cause));
        }
        response.setErrorMessages(messages);

        List<ErrorAttribute> attributes = new ArrayList<ErrorResponse.ErrorAttribute>();
        // getDeclaredFields covers only the concrete class, so fields declared in superclasses are
        // not exported as attributes.
        for (Field field : exception.getClass().getDeclaredFields()) {
            ErrorAttribute attribute = createAttribute(exception, field);
            if (attribute != null) {
                attributes.add(attribute);
            }
        }
        // When no field qualifies, attributes stay unset in the response; initializeException
        // accepts a null attribute list.
        if (attributes.size() > 0) {
            response.setAttributes(attributes);
        }

        return response;
    }

    /**
     * Reads the exception from an {@link ErrorResponse} object.
     *
     * @param <T>           subtype of RuntimeException
     * @param response      Error response
     * @param type          exception type. must provide a default constructor.
     * @return exception
     */
    public static <T extends uu.os.lang.RuntimeException> T read(ErrorResponse response, Class<T> type) {
        T exception = null;
        try {
            // getConstructor finds only a public no-argument constructor; a missing one, or one
            // that throws, becomes an UnexpectedException that carries the response.
            Constructor<T> constructor = type.getConstructor();
            exception = constructor.newInstance();
        } catch (Exception e) {
            throw new UnexpectedException("Deserialization of {0} failed.", e, response);
        }
        initializeException(response, exception);
        return exception;

    }

    public static void initializeException(ErrorResponse response,  uu.os.lang.RuntimeException exception) {
        if (response.getId() != null) {
            // A malformed id makes UUID.fromString throw IllegalArgumentException, which is not
            // caught here.
            exception.setId(UUID.fromString(response.getId()));
        }
        if (response.getCode() != null) {
            exception.setCode(response.getCode());
        }
        // Unlike id and code, status is copied even when the response has none set.
        exception.setStatus(response.getStatus());

        List<ErrorResponse.ErrorMessage> messages = response.getErrorMessages();
        if (messages != null && messages.size() > 0) {
            List<Message> exceptionMessages = new ArrayList<Message>();
            for (ErrorMessage message : messages) {
                List<String> parameters = message.getParameters();
                String msgCode = message.getCode() != null ? message.getCode() : exception.getCode();
                if (parameters != null) {
                    exceptionMessages.add(new Message(msgCode, message.getLocalizedMessage(),
                            parameters.toArray(new Object[parameters.size()])));
                } else {                    
                    // Messages without parameters get an empty argument array rather than null.
                    exceptionMessages.add(new Message(msgCode, message.getLocalizedMessage(), new Object[0]));                    
                }
            }
            exception.setMessages(exceptionMessages);
        }
        // This runs after setMessages, so a non-empty top-level message from the response is the
        // last message value set on the exception.
        if(response.getMessage() != null && !response.getMessage().isEmpty()) {
            exception.setMessage(response.getMessage());   
        }
        List<ErrorAttribute> attributes = response.getAttributes();
        if (attributes != null) {
            for (ErrorAttribute attribute : attributes) {
                // The setter is first looked up by the declared attribute type, then by the
                // runtime class of the value, e.g. Integer when the declared type differs. A null
                // value has no runtime class, so its attribute is then left unset.
                Method setter = getSetter(exception, attribute.getName(), attribute.getType());
                if (setter == null && attribute.getValue() != null) {
                    setter = getSetter(exception, attribute.getName(), attribute.getValue().getClass());
                }
                if (setter != null) {
                    try {
                        // invoke throws if the value does not fit the parameter, e.g. a Long
                        // passed to an int setter; the error is logged and the loop moves on,
                        // leaving that attribute unset.
                        setter.invoke(exception, attribute.getValue());
                    } catch (Exception e) {
                        log.error(MessageFormat.format(
                                "Cannot set attribute {0} on exception {1}. "
                                        + "Deserialization of exception is incomplete.",
                                attribute.getName(), exception.getClass()), e);
                    }
                } else {
                    log.error(MessageFormat.format(
                            "Cannot find setter for attribute {0} on exception {1}. "
                                    + "Deserialization of exception is incomplete.",
                            attribute.getName(), exception.getClass()));
                }
            }
        }
    }

    private static Method getGetter(uu.os.lang.RuntimeException exception, String attributeName, Class<?> type) {
        // The first character is upper-cased: field "retryCount" of type int gives
        // "getRetryCount", and of type boolean or Boolean gives "isRetryCount". An empty name
        // fails at charAt(0).
        String getterName = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
        getterName = (Boolean.class.isAssignableFrom(type) || type.equals(boolean.class) ? "is" : "get") + getterName;
        Method getter = getMethod(exception, getterName, null);
        // The return type must equal the field type exactly, so an int field whose getter returns
        // Integer is not exported.
        if (getter == null || !getter.getReturnType().equals(type)) {
            return null;
        } else {
            return getter;
        }
    }

    private static Method getSetter(uu.os.lang.RuntimeException exception, String attributeName, Class<?> type) {
        // The setter must return void, so a setter that returns the exception for chaining is
        // rejected.
        String setterName = "set" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
        Method setter = getMethod(exception, setterName, type);
        if (setter == null || !setter.getReturnType().equals(void.class)) {
            return null;
        } else {
            return setter;
        }
    }

    private static Method getMethod(uu.os.lang.RuntimeException exception, String methodName, Class<?> type) {
        Method method = null;
        try {
            if (type == null) {
                // Class.getMethod searches public methods, including inherited ones; passing a
                // null type selects the no-argument lookup used for getters.
                method = exception.getClass().getMethod(methodName);
            } else {
                method = exception.getClass().getMethod(methodName, type);
            }
        } catch (Exception e) {
            // A missing accessor is logged as a warning. write looks up accessors for every field
            // that passes the type filter, so a field without them logs a warning on each call.
            log.warn(MessageFormat.format("Cannot access method {0} on exception {1}. "
                    + "Serialization/deserialization of exception may be incomplete.", methodName, exception.getClass()),
                    e);
            return null;
        }
        int modifiers = method.getModifiers();
        if (!Modifier.isPublic(modifiers)) {
            return null;
        } else {
            return method;
        }
    }

    /**
     * Creates an error message from message.
     *
     * @param message message
     * @return error message
     */
    private static ErrorMessage createMessage(Message message) {
        ErrorMessage result = new ErrorMessage();
        result.setCode(message.getCode());
        // Every occurrence of "code:" is removed from toString: code "E1" with text "E1:Not found"
        // gives "Not found".
        String strippedMsg = message.toString().replace(message.getCode() + ":", "");
        result.setLocalizedMessage(strippedMsg);
        List<Object> parameters = message.getParameters();
        if (parameters != null) {
            List<String> stringParameters = new ArrayList<String>();
            for (Object parameter : parameters) {
                // Parameters are stored as strings with null kept, so read rebuilds them as String
                // values, not as their original types.
                stringParameters.add(parameter != null ? parameter.toString() : null);
            }
            result.setParameters(stringParameters);
        }
        return result;
    }

    /**
     * Creates an error message from cause.
     *
     * @param throwable cause
     * @return error message
     */
    private static ErrorMessage createMessage(Throwable throwable) {
        ErrorMessage result = new ErrorMessage();

        // Causes that are uu.os.lang.RuntimeException keep their code; any other throwable gets
        // UNDEFINED_CODE and its raw message.
        if (throwable instanceof uu.os.lang.RuntimeException) {
            result.setCode(((uu.os.lang.RuntimeException) throwable).getCode());
            // An exception without messages has a null message, which stays null.
            String strippedMsg = throwable.getMessage() != null ? throwable.getMessage().replace(result.getCode() + ":", "") : null;
            result.setLocalizedMessage(strippedMsg);

        } else {
            result.setCode(uu.os.lang.RuntimeException.UNDEFINED_CODE);
            result.setLocalizedMessage(throwable.getMessage());
        }

        return result;
    }

    private static ErrorAttribute createAttribute(uu.os.lang.RuntimeException exception, Field field) {
        int modifiers = field.getModifiers();
        // Transient and static fields are not part of the exception's state, and a final field
        // cannot be reassigned by a setter on read.
        if (Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
            return null;
        }
        Class<?> fieldType = field.getType();
        // Only String, Byte, Integer, Long, Double, Boolean, Date and URI fields and the
        // primitives boolean, byte, int, long and double are exported; short, float, char, enums
        // and collections are dropped.
        if (!String.class.isAssignableFrom(fieldType) && !Byte.class.isAssignableFrom(fieldType)
                && !Integer.class.isAssignableFrom(fieldType) && !Long.class.isAssignableFrom(fieldType)
                && !Double.class.isAssignableFrom(fieldType) && !Date.class.isAssignableFrom(fieldType)
                && !Boolean.class.isAssignableFrom(fieldType) && !URI.class.isAssignableFrom(fieldType)
                && !fieldType.equals(boolean.class) && !fieldType.equals(byte.class) && !fieldType.equals(int.class)
                && !fieldType.equals(long.class) && !fieldType.equals(double.class)) {
            return null;
        }

        String fieldName = field.getName();
        Method getter = getGetter(exception, fieldName, fieldType);
        Method setter = getSetter(exception, fieldName, fieldType);
        // Both accessors are required, so that every exported attribute can be restored by
        // initializeException.
        if (getter == null || setter == null) {
            return null;
        }

        ErrorAttribute attribute = new ErrorAttribute();
        attribute.setName(fieldName);
        attribute.setType(fieldType);
        try {
            // Primitive values come back boxed; the stored field type is what initializeException
            // uses first when it looks up the setter.
            attribute.setValue(getter.invoke(exception));
        } catch (Exception e) {
            log.error(MessageFormat.format(
                    "Cannot read attribute {0} on exception {1}. Serialization of exception is incomplete.", fieldName,
                    exception.getClass()), e);
            return null;
        }

        return attribute;
    }
}
