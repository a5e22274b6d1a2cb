/*
 * Signals a signature or type text that cannot be parsed or names an unknown type; the
 * four-argument form adds where.
 */
package com.dravivel.xFunction;

public class IllegalSignatureException extends xFunctionException {

    public IllegalSignatureException(String message) {
        super(message);
    }

    public IllegalSignatureException(String message, String errorInfo, String signature,
            int errorPos) {
        super(message, errorInfo, signature, errorPos);
    }
}
