package com.dravivel.xFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one native call argument: its ArgType plus its value as bytes in native layout. String
 * arguments also own a native buffer, which finalize frees.
 */
public class Argument {

    static {
        // Loading native shared library in order to have some helper
        // functions
        System.loadLibrary("xFunction");
    }

    protected Argument() {
    }

    /** Create an argument from an integer value */
    public Argument(int v) {
        try {
            type = ArgType.getArgType("int");
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        value = ConvPrim.toByteArray(v);
    }

    /** Create an argument from a char value */
    public Argument(char v) {
        try {
            type = ArgType.getArgType("char");
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        // Only the low byte of the char is kept. For example, U+0141 is stored as 0x41, widened to
        // a 4-byte int.
        value = ConvPrim.toByteArray(v & 0xFF);
    }

    /** Create an argument from a short value */
    public Argument(short v) {
        try {
            type = ArgType.getArgType("short");
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        value = ConvPrim.toByteArray(v);
    }

    /** Create an argument from a long value */
    public Argument(long v) {
        try {
            type = ArgType.getArgType("long");
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        value = ConvPrim.toByteArray(v);
    }

    /** Create an argument from a float value */
    public Argument(float v) {
        try {
            type = ArgType.getArgType("float");
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        value = ConvPrim.toByteArray(v);
    }

    /** Create an argument from a double value */
    public Argument(double v) {
        try {
            type = ArgType.getArgType("double");
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        value = ConvPrim.toByteArray(v);
    }

    /** could be CSTRING, UNICODESTRING or BSTR */
    public final static int UNICODESTRING = 20;

    public final static int CSTRING = 30;

    public final static int BSTR = 40;

    /** Construct an argument usind a java String */
    public Argument(String ob, int strType)
            throws IllegalStringConversionException {
        // Sizes include the terminator, and BSTR adds a 4-byte length prefix. For "abc" this gives
        // CSTRING 4, UNICODESTRING 8 and BSTR 12.
        int maxSize = ob.length() + 1;
        if (strType == UNICODESTRING)
            maxSize *= 2;
        else if (strType == BSTR) {
            maxSize = maxSize * 2 + 4;
        }
        constructStrArg(ob, strType, maxSize);
    }

    /** Construct an argument usind a java String */
    public Argument(String ob, int strType, int maxSize)
            throws IllegalStringConversionException {
        constructStrArg(ob, strType, maxSize);
    }

    /** Construct an argument usind a Structure. See Strucutre class */
    public Argument(Structure ob) throws IllegalStructureException {
        ob.prepare();
        Class structClass = ob.getClass();
        /*
         * Obtain argument type, which will be OBJECTREF in this case
         */
        try {
            type = ArgType.getArgType(structClass.getName());
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        // The list filled by toByteArray is held by this argument for its lifetime.
        anchors = new ArrayList();
        value = ob.toByteArray(anchors);
    }

    /** Create an argument which represents a CallBack */
    public Argument(Callback ob) throws IllegalCallbackException {
        ob.check();
        Class callbackClass = ob.getClass();
        /*
         * Obtain argument type, which will be CALLBACK in this case
         */
        try {
            type = ArgType.getArgType(callbackClass.getName());
        } // unexpected exception
        catch (xFunctionException e) {
            throw new Error("xFunction internal error: unexpected exception: "
                    + e);
        }
        // The value is the gate address. The gate is allocated on first use, and later Arguments
        // for the same Callback reuse it.
        value = ConvPrim.toByteArray(ob.lockGate());
    }

    protected static native int allocate(int sz, byte[] data, int len);

    protected static native void free(int pointer);

    // after locking the given object for the first time, the appropriate field
    // should be set
    protected static native int lockByteArray(byte[] ob);

    /**
     * A nonzero pointer marks value as locked. refresh and release do nothing while it is 0.
     */
    protected void lock() {
        pointer = lockByteArray(value);
    }

    protected static native int refreshByteArray(byte[] ob, int lockId);

    protected void refresh() {
        if (pointer != 0) {
            // refreshByteArray may hand back a different lock id, so pointer is reassigned.
            pointer = refreshByteArray(value, pointer);
        }
    }

    protected static native void releaseByteArray(byte[] ob, int lockId);

    protected void release() {
        if (pointer != 0) {
            releaseByteArray(value, pointer);
        }
    }

    protected byte[] value;

    protected int pointer = 0;

    protected int buf_pointer = 0;

    protected int buf_size = 0;

    /** Type of this argument */
    protected ArgType type;

    protected List anchors;

    /**
     * Return the value of argument. If this value is immediate (passed by
     * value), the result will be of corresponding java wrapper type, e.g.
     * Integer for int, etc.
     * 
     * If this argument is a pointer, GettingPointerValueException will be
     * thrown.
     */
    public Object getValue() throws GettingPointerValueException {
        // Refresh first, so bytes changed by native code through a pointer to this argument are
        // read back.
        refresh();
        switch (type.type) {
        case 4: // int
            return new Integer(ConvPrim.byteArrayToInt(value));
        case 3: // short
            return new Short((short) ConvPrim.byteArrayToInt(value));
        case 5: // long
            return new Long(ConvPrim.byteArrayToLong(value));
        case 2: // char
            return new Character((char) (ConvPrim.byteArrayToInt(value) & 0xFF));
        case 6: // float
            return new Float(ConvPrim.byteArrayToFloat(value));
        case 7: // double
            return new Double(ConvPrim.byteArrayToDouble(value));
        case 8: // C string
            // For string types, value holds the native address of the text. derefString copies the
            // text out.
            return ConvPrim.ASCII2String(derefString(ConvPrim
                    .byteArrayToInt(value), CSTRING));
        case 9: // unicode string
            return ConvPrim.Unicode2String(derefString(ConvPrim
                    .byteArrayToInt(value), UNICODESTRING));
        case 10: // BSTR
            return ConvPrim.BSTR2String(derefString(ConvPrim
                    .byteArrayToInt(value), BSTR));
        case 20: // structure
            return Structure.fromByteArray(type.baseClass, value);
        case 21: // callback
            return null;
        case 30: // pointer
            throw new GettingPointerValueException();
        default:
            throw new Error("xFunction internal error: unknown case");
        }
    }

    /**
     * Create a <code>Pointer</code> for this argument, which can later be used
     * as a pointer in for passing it to the called routine, for result or
     * for computation of call-by-reference argument value
     */
    public Pointer createPointer() {
        Pointer res = new Pointer();
        res.type = ArgType.getPointerArgType(type);
        // The array is locked at most once, so repeated calls yield pointers to the same native
        // address.
        if (pointer == 0)
            lock();
        res.value = ConvPrim.toByteArray(pointer);
        // Referencing this argument keeps it reachable, so its finalize cannot release the locked
        // array while the Pointer is alive.
        res.objArg = this;
        return res;
    }

    static Argument create0(ArgType type, Object obj)
            throws TypesDifferentException, IllegalStringConversionException {
        // An existing Pointer is returned unchanged. Any other object is converted by the pointer
        // type, wrapped in a locked Argument, and that argument's address becomes the pointer
        // value.
        if (type.type == 30) { // pointer
            if (obj instanceof Pointer) {
                return (Pointer) obj;
            }
            Pointer res = new Pointer();
            res.type = type;
            ArgType inttype = ArgType.getFictionArgType();
            res.anchors = new ArrayList();
            byte[] val = res.type.check_and_calc(obj, res.anchors);
            Argument arg = new Argument(val, inttype);
            arg.lock();
            res.objArg = arg;
            res.value = ConvPrim.toByteArray(arg.pointer);
            return res;
        } else if (type.isStringType()) {
            if (!(obj instanceof String))
                throw new TypesDifferentException("String expected");
            String str = (String) obj;
            int strType;
            int maxSize;
            // Same sizes as the public String constructor.
            if (type.type == 8) { // C string
                strType = CSTRING;
                maxSize = str.length() + 1;
            } else if (type.type == 9) { // unicode string
                strType = UNICODESTRING;
                maxSize = 2 * (str.length() + 1);
            } else {
                strType = BSTR;
                maxSize = 2 * (str.length() + 1) + 4;
            }
            Argument res = new Argument();
            res.constructStrArg(str, strType, maxSize);
            return res;
        } else {
            Argument res = new Argument();
            res.type = type;
            res.anchors = new ArrayList();
            res.value = res.type.check_and_calc(obj, res.anchors);
            return res;
        }
    }

    /**
     * Create new Argument object of the type described by the given signature
     * from the given java object.
     */
    public static Argument create(String sig, Object obj)
            throws IllegalSignatureException, TypesDifferentException,
            IllegalStringConversionException {
        ArgType type = ArgType.parseArgType(sig);
        return create0(type, obj);
    }

    /** Construct an argument from byte array and type information */
    Argument(byte[] val, ArgType type) {
        this.value = val;
        this.type = type;
    }

    /**
     * Construct an argument from byte array and optimize. Used in Callback
     * implementation
     */
    static Argument createFromPacked(byte[] val, ArgType type) {
        // char and short go through the typed constructors, so their value is 4 bytes, matching
        // the byteArrayToInt reads in getValue.
        if (type.type == 30) // pointer
            throw new Error("xFunction internal error: unexpected argument type");
        if (type.type == 2) // char
            return new Argument((char) (val[0] & 0xFF));
        else if (type.type == 3) // short
            return new Argument(ConvPrim.byteArrayToShort(val));
        else
            return new Argument(val, type);
    }

    private void constructStrArg(String ob, int strType, int maxSize)
            throws IllegalStringConversionException {
        byte[] barr;
        // Rounds up to a multiple of 4. For example, 5 becomes 8, and 8 stays 8.
        maxSize = (maxSize + 3) & ~3;
        switch (strType) {
        case UNICODESTRING:
            try {
                type = ArgType.getArgType("UNICODESTRING");
            } // unexpected exception
            catch (xFunctionException e) {
                throw new Error(
                        "xFunction internal error: unexpected exception "
                                + e.toString());
            }
            barr = ConvPrim.String2Unicode(ob);
            break;
        case CSTRING:
            try {
                type = ArgType.getArgType("CSTRING");
            } // unexpected exception
            catch (xFunctionException e) {
                throw new Error(
                        "xFunction internal error: unexpected exception "
                                + e.toString());
            }
            barr = ConvPrim.String2ASCII(ob);
            break;
        case BSTR:
            try {
                type = ArgType.getArgType("BSTR");
            } // unexpected exception
            catch (xFunctionException e) {
                throw new Error(
                        "xFunction internal error: unexpected exception "
                                + e.toString());
            }
            barr = ConvPrim.String2BSTR(ob);
            break;
        default:
            // An unknown string type throws before any native buffer is allocated.
            throw new IllegalStringConversionException("Unknown string type");
        }

        buf_size = maxSize;
        buf_pointer = allocate(buf_size, barr, barr.length);
        // For BSTR, the value points past the 4-byte length prefix, at the first character.
        value = ConvPrim.toByteArray(strType == BSTR ? buf_pointer + 4
                : buf_pointer);
    }

    /**
     * Both steps are guarded by zero checks, so arguments that never allocated or locked make no
     * native calls.
     */
    protected void finalize() {
        if (buf_pointer != 0)
            free(buf_pointer);
        release();
    }

    /**
     * Get the binary representation of this argument, refreshed from native
     * memory if it is locked.
     */
    byte[] getAsByteArray() {
        refresh();
        return value;
    }

    /** Read the specified string from specified pointer into a byte array */
    protected static native byte[] derefString(int pointer, int strType);
}
