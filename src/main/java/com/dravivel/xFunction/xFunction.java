/*
 * Binds a native function by library and C-like signature and calls it with Java values. The
 * constructor parses the signature into a return type and argument ArgTypes, encodes them as a
 * descriptor string through ArgType.describe, and resolves the function through the native lookup.
 * invoke then checks or converts each argument into an Argument, hands the function, descriptor
 * and Arguments to the native call, and converts the returned bytes by the return type.
 */
package com.dravivel.xFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A function of a native shared library, named by a signature such as
 * "double pow(double, double)", and called through libffi.
 */
public class xFunction {

    static {
        System.loadLibrary("xFunction");
    }

    /**
     * Native handle from lookup, set once at the end of the constructor.
     */
    private long func;

    /** null for void */
    private ArgType retType;

    private ArgType[] argTypes;

    /** The return and argument types for the C side, as ArgType.describe writes them. */
    private String desc;

    /** Opens library with dlopen ("libm.so.6", a path) and finds the function that the signature names. */
    public xFunction(String library, String signature)
            throws xFunctionException {
        xParser parser = xParser.getParser();
        parser.init(signature);
        // The first item is the return type and must carry the function name. Later items are
        // parameter types, whose names are ignored.
        if (parser.parseSignature() && parser.name == null)
            parser.fail("function name expected");
        String type = parser.baseType;
        int depth = parser.pDepth;
        String name = parser.name;
        List types = new ArrayList();
        while (parser.parseSignature())
            types.add(ArgType.getArgType(parser.baseType, parser.pDepth));
        if (parser.error)
            throw new IllegalSignatureException("Can't parse signature.",
                    parser.errorInfo, signature, parser.errorPos);
        xParser.freeParser(parser);
        // Only a plain void return leaves retType null, which desc records as code 0. Every other
        // return type goes through getArgType.
        if (!ArgType.ptName[0].equals(type) || depth != 0)
            retType = ArgType.getArgType(type, depth);
        argTypes = new ArgType[types.size()];
        types.toArray(argTypes);
        StringBuffer sb = new StringBuffer();
        if (retType == null)
            sb.append((char) 0);
        else
            retType.describe(sb);
        for (int i = 0; i < argTypes.length; i++)
            argTypes[i].describe(sb);
        desc = sb.toString();
        // The lookup comes last, so a malformed signature or unknown type throws before the
        // library is opened.
        func = lookup(library, name);
    }

    /**
     * Calls the function. Each element of args is an Argument of the signature's type, or a Java
     * object that is converted to it. Returns null for void, the Java value for a number or a
     * string, a new Structure for a structure and a Pointer for a pointer.
     */
    public Object invoke(Object[] args) throws xFunctionException {
        if (args.length != argTypes.length)
            throw new TypesDifferentException(argTypes.length
                    + " arguments expected");
        Argument[] arr = new Argument[args.length];
        for (int i = 0; i < args.length; i++) {
            // A plain Java object is converted to the declared type. An Argument must carry that
            // very ArgType instance; instances are shared per name and depth, so identity
            // comparison suffices.
            if (!(args[i] instanceof Argument))
                arr[i] = Argument.create0(argTypes[i], args[i]);
            else if (((Argument) args[i]).type == argTypes[i])
                arr[i] = (Argument) args[i];
            else
                throw new TypesDifferentException("Argument " + (i + 1)
                        + " is not of type " + argTypes[i].name);
        }
        byte[] res = call(func, desc, arr);
        if (res == null)
            return null;
        // Strings come back as their text, so they are decoded here rather than through toObject,
        // which would read them as a 4-byte address.
        switch (retType.type) {
        case 8: // C string
            return ConvPrim.ASCII2String(res);
        case 9: // unicode string
            return ConvPrim.Unicode2String(res);
        case 10: // BSTR
            return ConvPrim.BSTR2String(res);
        default:
            return retType.toObject(res);
        }
    }

    private static native long lookup(String library, String name)
            throws xFunctionException;

    /** Calls func with the getAsByteArray bytes of args; the result's bytes, the text of a string. */
    private static native byte[] call(long func, String desc, Argument[] args);
}
