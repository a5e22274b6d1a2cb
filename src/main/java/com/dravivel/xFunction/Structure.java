/*
 * Converts objects of a user-defined class to and from the byte image that a C struct would have,
 * field by field through the cached StructureLayout. prepare must be called first to fetch the
 * layout. toByteArray then reads each public field reflectively, converts it through
 * Argument.create0, and narrows or widens those bytes to the field's width in the image.
 * fromByteArray creates a new instance and reverses the process.
 */
package com.dravivel.xFunction;

import java.util.List;

/**
 * Base class of structures handed to native code. A subclass returns its layout from defineLayout,
 * such as "int quot, int rem", declares a public field of each name, and has a public constructor
 * without arguments, by which structures read back from native memory are made.
 */
public abstract class Structure {

    public abstract String defineLayout();

    /**
     * Set by prepare; null until then.
     */
    private StructureLayout layout;

    /** Finds or builds the layout of this structure's class. */
    void prepare() throws IllegalStructureException {
        layout = StructureLayout.getLayout(getClass());
    }

    /** The native image of this structure; the field Arguments are kept in anchors. */
    byte[] toByteArray(List anchors) throws IllegalStructureException {
        byte[] res = new byte[layout.size];
        for (int i = 0; i < layout.types.length; i++) {
            ArgType t = layout.types[i];
            byte[] val;
            try {
                Object obj = layout.fields[i].get(this);
                // A null string, pointer or callback is never handed to create0. The zero bytes of
                // the fresh image already stand for the null address.
                if (obj == null && t.isAddress())
                    continue; // a null address stays 0
                Argument arg = Argument.create0(t, obj);
                // Kept so that the memory behind strings and other addresses stays alive while the
                // image is in use.
                anchors.add(arg);
                val = arg.value;
            } catch (Exception e) {
                // Any failure, including a type mismatch from create0 or a reflective access
                // error, is reported with the field's name.
                throw new IllegalStructureException("Field '"
                        + layout.fields[i].getName() + "': " + e.getMessage());
            }
            if (t.type == 2 || t.type == 3) { // char and short keep 1 and 2 bytes
                // An Argument holds char and short in a 4-byte int slot, so the value is read back
                // as an int and cut to the field's width.
                int v = ConvPrim.byteArrayToInt(val);
                val = t.type == 2 ? new byte[] { (byte) v } : ConvPrim
                        .toByteArray(new short[] { (short) v });
            } else if (t.isAddress()) // zero-extended to the host pointer size
                val = ConvPrim.toByteArray(ConvPrim.byteArrayToInt(val) & 0xFFFFFFFFL);
            // Copies exactly the field's width to its offset; padding bytes stay 0.
            System.arraycopy(val, 0, res, layout.offsets[i], layout.sizes[i]);
        }
        return res;
    }

    /** A new instance of c with its fields read from a native image. */
    static Structure fromByteArray(Class c, byte[] image) {
        try {
            Structure res = (Structure) c.newInstance();
            res.prepare();
            StructureLayout l = res.layout;
            for (int i = 0; i < l.types.length; i++) {
                byte[] val = new byte[l.sizes[i]];
                System.arraycopy(image, l.offsets[i], val, 0, val.length);
                // Addresses are 8 bytes wide in the image but 4 bytes in an Argument, so the value
                // is cut back to an int before toObject.
                if (l.types[i].isAddress())
                    val = ConvPrim.toByteArray((int) ConvPrim.byteArrayToLong(val));
                l.fields[i].set(res, l.types[i].toObject(val));
            }
            return res;
        } catch (Exception e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
    }
}
