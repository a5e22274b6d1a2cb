/*
 * Signals that getValue was called on a Pointer, which has no Java value.
 */
package com.dravivel.xFunction;

/** Thrown by getValue of a Pointer: a pointer has no Java value of its own. */
public class GettingPointerValueException extends xFunctionException {

    public GettingPointerValueException() {
        super("A pointer has no value; read the argument it points to");
    }
}
