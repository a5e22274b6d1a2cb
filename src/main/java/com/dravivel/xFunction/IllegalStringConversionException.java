/*
 * Signals a String that cannot become the requested string type.
 */
package com.dravivel.xFunction;

public class IllegalStringConversionException extends xFunctionException {

    public IllegalStringConversionException(String message) {
        super(message);
    }
}
