/*
 * Holds one callback parameter's type and its byte offset within the packed argument block.
 * fromByteArray slices that many bytes out of the block and builds the Java value the callback
 * method receives.
 */
package com.dravivel.xFunction;

/** One argument of a callback: its type and where its bytes start among the packed arguments. */
class CLField {

    ArgType type;

    private int offset;

    CLField(ArgType type, int offset) {
        this.type = type;
        this.offset = offset;
    }

    int getSize() {
        return type.size;
    }

    int getOffset() {
        return offset;
    }

    /** The Java object that the callback method receives for this argument. */
    Object fromByteArray(byte[] packed) {
        byte[] val = new byte[getSize()];
        System.arraycopy(packed, offset, val, 0, val.length);
        return type.toObject(val);
    }
}
