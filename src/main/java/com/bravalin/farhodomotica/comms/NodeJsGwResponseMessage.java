/*
 * Maps the ms text of a gateway reply to a Type constant. Most names must match exactly, but ERROR
 * and TIMEOUT match as prefixes, so TIMEOUT followed by extra detail still classifies as TIMEOUT.
 */
package com.bravalin.farhodomotica.comms;

public class NodeJsGwResponseMessage {

    protected static final String NODATA = "NODATA";
    protected static final String SERVCH = "SERVCH";
    protected static final String ERROR = "ERROR";
    protected static final String DELIVERED = "DELIVERED";
    protected static final String BUSY1 = "BUSY1";
    protected static final String BUSY2 = "BUSY2";
    protected static final String TIMEOUT = "TIMEOUT";
    protected static final String RETURN = "RETURN";


    /**
     * Checks run in a fixed order and the first match wins; null or any unmatched text gives
     * UNKNOWN, which the handler returns as a final answer.
     */
    public static Type getType(String type) {
        if (type == null) {
            return Type.UNKNOWN;
        }

        if (type.equals(NODATA))
            return Type.NODATA;

        if (type.equals(SERVCH))
            return Type.SERVCH;

        if (type.startsWith(ERROR))
            return Type.ERROR;

        if (type.equals(DELIVERED))
            return Type.DELIVERED;

        if (type.equals(BUSY1))
            return Type.BUSY1;

        if (type.equals(BUSY2))
            return Type.BUSY2;

        if (type.startsWith(TIMEOUT))
            return Type.TIMEOUT;

        if (type.equals(RETURN))
            return Type.RETURN;

        return Type.UNKNOWN;
    }

    /**
     * UNKNOWN has no matching wire string and comes only from the fallbacks in getType.
     */
    public enum Type {
        NODATA,
        SERVCH,
        ERROR,
        DELIVERED,
        BUSY1,
        BUSY2,
        TIMEOUT,
        RETURN,
        UNKNOWN
    }
}
