/*
 * Raised by the argument checks and conversions in ArgType and xFunction.invoke.
 */
package com.dravivel.xFunction;

/** A Java object or an Argument that does not fit the type it is given for. */
public class TypesDifferentException extends xFunctionException {

    public TypesDifferentException(String message) {
        super(message);
    }
}
