/*
 * An Argument subclass whose value bytes are an address. The constructor is package-private, so
 * only package code makes one.
 */
package com.dravivel.xFunction;

/**
 * An argument whose value is the address of another argument's bytes in native memory, made by
 * Argument.createPointer, by Argument.create for a pointer type, or returned by native code.
 */
public class Pointer extends Argument {

    /** The argument pointed to, kept reachable while this pointer is. */
    Argument objArg;

    Pointer() {
    }
}
