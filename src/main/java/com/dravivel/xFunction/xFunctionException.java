/*
 * Root of the package's checked exceptions; the four-argument form folds a parser's error details
 * into one message.
 */
package com.dravivel.xFunction;

/** Base class of the exceptions of this package. */
public class xFunctionException extends Exception {

    public xFunctionException(String message) {
        super(message);
    }

    /** A parse error: what was expected, in which signature and where. */
    public xFunctionException(String message, String errorInfo,
            String signature, int errorPos) {
        // E.g. parsing an empty type gives "Can't parse type. type expected at position 0 of ''".
        super(message + " " + errorInfo + " at position " + errorPos
                + " of '" + signature + "'");
    }
}
