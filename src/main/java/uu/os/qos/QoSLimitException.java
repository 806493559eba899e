package uu.os.qos;

/**
 * Base class for QoS limit exceptions.
 *
 */
public class QoSLimitException extends uu.os.lang.RuntimeException {

    /**
     * Needed by Serializable
     */
    private static final long serialVersionUID = -4624888211148019250L;

}
