/*
 * Maps type names from signatures and layouts to shared ArgType descriptors, and converts values
 * between Java objects and the byte images that Arguments hold. getArgType caches one descriptor
 * per pointer depth and name, builds pointer types on top of their base type, and queues structure
 * classes with StructureLayout. check_and_calc turns a Java object into bytes for a call, and
 * toObject turns bytes back into a Java object. describe emits the one-char-per-code descriptor
 * that the native side reads. Codes 1 to 10 are the names in ptName, 20 is a structure, 21 a
 * callback and 30 a pointer.
 */
package com.dravivel.xFunction;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The type of an argument, a structure field or a callback parameter: its type code, the Java class
 * of its values and the size of its value in an Argument. One instance per type name and pointer
 * depth.
 */
class ArgType {

    /** Names of the primitive and string types; the type code of entry i is i + 1. */
    static final String[] ptName = { "void", "char", "short", "int", "long",
            "float", "double", "CSTRING", "UNICODESTRING", "BSTR" };

    /**
     * Wrapper classes that Java objects are checked against, indexed like ptName; all three string
     * types take String.
     */
    private static final Class[] ptClass = { Void.class, Character.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class,
            String.class, String.class, String.class };

    /**
     * Primitive classes for callback parameters and structure fields, indexed like ptName.
     */
    private static final Class[] argClass = { void.class, char.class,
            short.class, int.class, long.class, float.class, double.class,
            String.class, String.class, String.class };

    static final Class voidClass = void.class;

    private static Map known = new Hashtable();

    /**
     * A plain 4-byte int at depth 0, built directly rather than through getArgType, so it never
     * enters the cache.
     */
    private static final ArgType fiction = new ArgType(4, Integer.class, 4,
            "int", 0);

    /** 2 char ... 10 BSTR, 20 structure, 21 callback, 30 pointer */
    int type;

    /** The class of a value: a wrapper class, String, or the structure or callback class */
    Class baseClass;

    /** Bytes of the value in an Argument; 0 for a structure */
    int size;

    String name;

    /**
     * Number of '*' after the name; 0 for a non-pointer type.
     */
    int pDepth;

    /** For a pointer, the type pointed to */
    ArgType ptr;

    private ArgType(int type, Class baseClass, int size, String name,
            int pDepth) {
        this.type = type;
        this.baseClass = baseClass;
        this.size = size;
        this.name = name;
        this.pDepth = pDepth;
    }

    static ArgType getArgType(String name) throws IllegalSignatureException {
        return getArgType(name, 0);
    }

    /** A primitive or string type name, or the full class name of a Structure or Callback subclass. */
    static synchronized ArgType getArgType(String name, int pDepth)
            throws IllegalSignatureException {
        // The depth comes first in the key, so int* is cached as "1int".
        String key = pDepth + name;
        ArgType res = (ArgType) known.get(key);
        if (res != null)
            return res;
        // A pointer type is built from the type one level shallower, recursively, so int** also
        // caches int* and int. It keeps the innermost base class and a 4-byte value.
        if (pDepth > 0) {
            ArgType ptr = getArgType(name, pDepth - 1);
            res = new ArgType(30, ptr.baseClass, 4, name, pDepth);
            res.ptr = ptr;
        } else {
            // The loop starts at 1, so "void" never matches here and ends in the unknown-type
            // exception below. The 8-byte types are long (i 4) and double (i 6).
            for (int i = 1; i < ptName.length; i++)
                if (ptName[i].equals(name))
                    res = new ArgType(i + 1, ptClass[i], i == 4 || i == 6 ? 8
                            : 4, name, 0);
            if (res == null) {
                Class c = null;
                try {
                    // A name that is not a loadable class leaves c null and is reported below as
                    // an unknown type.
                    c = Class.forName(name);
                } catch (ClassNotFoundException e) {
                }
                if (c != null && Structure.class.isAssignableFrom(c)) {
                    res = new ArgType(20, c, 0, name, 0);
                    // The layout is only queued here. Building it now would parse the field types
                    // before this type is cached at the end of the method, so a field pointing
                    // back to this structure would re-enter this branch endlessly.
                    StructureLayout.defer(c);
                } else if (c != null && Callback.class.isAssignableFrom(c))
                    res = new ArgType(21, c, 4, name, 0);
                else
                    throw new IllegalSignatureException("Unknown type '"
                            + name + "'");
            }
        }
        // Only successful lookups are cached; an unknown name throws again on every request.
        known.put(key, res);
        return res;
    }

    /**
     * Adds one level of indirection, e.g. int at depth 0 gives int*. The name has already resolved
     * once, so the checked exception is not expected.
     */
    static ArgType getPointerArgType(ArgType t) {
        try {
            return getArgType(t.name, t.pDepth + 1);
        } catch (IllegalSignatureException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
    }

    /** The type of the Argument that holds the bytes a Pointer made by create0 points to. */
    static ArgType getFictionArgType() {
        return fiction;
    }

    /** Reads a lone type such as "int*" or "CSTRING". */
    static ArgType parseArgType(String sig) throws IllegalSignatureException {
        xParser parser = xParser.getParser();
        parser.init(sig);
        // Rejects a second item. A first item with a name fails at once ("int x"); otherwise a
        // further comma-separated item is sought ("int, int"). An empty text makes the first call
        // return false with error set.
        if (parser.parseSignature()
                && (parser.name != null || parser.parseSignature()))
            parser.fail("one type expected");
        if (parser.error)
            throw new IllegalSignatureException("Can't parse type.",
                    parser.errorInfo, sig, parser.errorPos);
        ArgType res = getArgType(parser.baseType, parser.pDepth);
        xParser.freeParser(parser);
        return res;
    }

    /**
     * The bytes of obj as an Argument of this type holds them. Strings and the targets of pointers
     * become Arguments of their own, kept in anchors; for a pointer the result is the bytes of
     * what it points to.
     */
    byte[] check_and_calc(Object obj, List anchors)
            throws TypesDifferentException, IllegalStringConversionException {
        if (isStringType() || type == 30) {
            Argument arg = Argument.create0(type == 30 ? ptr : this, obj);
            anchors.add(arg);
            return arg.value;
        }
        // The check is against the wrapper class, so an Integer given for a long is rejected
        // rather than widened.
        if (!baseClass.isInstance(obj))
            throw new TypesDifferentException(baseClass.getName()
                    + " expected for type " + name);
        try {
            // Codes are ptName index plus 1. short (3) and int (4) both go through intValue into 4
            // bytes.
            switch (type) {
            case 2: // char
                return new Argument(((Character) obj).charValue()).value;
            case 5: // long
                return ConvPrim.toByteArray(((Long) obj).longValue());
            case 6: // float
                return ConvPrim.toByteArray(((Float) obj).floatValue());
            case 7: // double
                return ConvPrim.toByteArray(((Double) obj).doubleValue());
            case 20: // structure
                ((Structure) obj).prepare();
                return ((Structure) obj).toByteArray(anchors);
            case 21: // callback
                return new Argument((Callback) obj).value;
            default: // short, int
                return ConvPrim.toByteArray(((Number) obj).intValue());
            }
        } catch (xFunctionException e) {
            // Failures from prepare, structure conversion or Argument construction all surface as
            // a type mismatch.
            throw new TypesDifferentException(e.getMessage());
        }
    }

    /** The Java object for a value in an Argument's layout: a Pointer for a pointer, null for a null string. */
    Object toObject(byte[] val) {
        // A pointer's bytes are wrapped unchanged; the target is not read.
        if (type == 30) {
            Pointer res = new Pointer();
            res.type = this;
            res.value = val;
            return res;
        }
        // Four zero bytes in a string slot are the null address and give null without a read.
        if (isStringType() && ConvPrim.byteArrayToInt(val) == 0)
            return null;
        try {
            return Argument.createFromPacked(val, this).getValue();
        } catch (GettingPointerValueException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
    }

    /** Appends this type to a descriptor for the C side: its code; for a structure, its field count and fields. */
    void describe(StringBuffer desc) throws IllegalStructureException {
        // Each code becomes a single char. A structure writes 20, then its field count as a char,
        // then each field's descriptor, nested structures recursively; e.g. a struct of two ints
        // gives 20, 2, 4, 4.
        desc.append((char) type);
        if (type == 20) {
            StructureLayout layout = StructureLayout.getLayout(baseClass);
            desc.append((char) layout.types.length);
            for (int i = 0; i < layout.types.length; i++)
                layout.types[i].describe(desc);
        }
    }

    boolean isStringType() {
        return type >= 8 && type <= 10;
    }

    /** Strings, callbacks and pointers: their value is a 4-byte address. */
    boolean isAddress() {
        // Codes 8 to 10, 21 and 30. A structure (20) is stored inline instead.
        return type > 7 && type != 20;
    }

    boolean isFloat() {
        return type == 6 || type == 7;
    }

    /** The class of a callback method's parameter or a structure's field of this type. */
    Class getArgClass() {
        if (type == 30)
            return Pointer.class;
        // Codes 1 to 10 index argClass by code minus 1; structures and callbacks use their own
        // class.
        return type >= 20 ? baseClass : argClass[type - 1];
    }
}
