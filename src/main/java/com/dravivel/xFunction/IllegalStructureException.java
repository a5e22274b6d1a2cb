/*
 * Signals a Structure whose class cannot be instantiated, whose layout fails to parse, or whose
 * layout names a missing field or unknown type.
 */
package com.dravivel.xFunction;

public class IllegalStructureException extends xFunctionException {

    public IllegalStructureException(String message) {
        super(message);
    }

    public IllegalStructureException(String message, String errorInfo,
            String signature, int errorPos) {
        super(message, errorInfo, signature, errorPos);
    }
}
