/*
 * Signals a Callback whose class does not fit its signature. The four-argument form adds a parse
 * error's details.
 */
package com.dravivel.xFunction;

public class IllegalCallbackException extends xFunctionException {

    public IllegalCallbackException(String message) {
        super(message);
    }

    public IllegalCallbackException(String message, String errorInfo, String signature,
            int errorPos) {
        super(message, errorInfo, signature, errorPos);
    }
}
