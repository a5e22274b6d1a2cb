package com.dravivel.xFunction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class gets signature for the callback and prepares an invocation layout
 * on the base of it. The invocation layout consist of the name of the method
 * that must be called and a sequence of <code>CLField</code>s describing
 * fields of arguments array supplied to the method.
 */
class CallbackLayout {

    /* layout size. This value is used in lockGate() function */
    protected int size;

    /*
     * Whether the return type is float. This value is used in lockGate()
     * function
     */
    protected int isFloat;

    private int argNum;

    private CLField[] arr;

    private String funcName;

    private ArgType retType;

    /*
     * contains mappings Class -> CallbackLayout. This mapping helps to avoid
     * parsing more than once signatures defined via Callback.defineSignature
     * method.
     */
    private static Map knownCallbacks = new Hashtable(16);

    private Method method;

    // This function should be called if the layout is not built yet
    private CallbackLayout(Callback cb) throws IllegalCallbackException {
        String sig = cb.defineSignature();
        Class clazz = cb.getClass();
        parseSignature(sig);
        Class[] argClasses = new Class[argNum];
        // size is the total byte length of all argument fields. It is passed to lockGate.
        size = 0;
        for (int i = 0; i < argNum; i++) {
            argClasses[i] = arr[i].type.getArgClass();
            size += arr[i].getSize();
        }
        try {
            // getDeclaredMethod only finds methods declared in this exact class, not inherited
            // ones. setAccessible lets a private method be used.
            method = clazz.getDeclaredMethod(funcName, argClasses);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalCallbackException("Can't find method '" + funcName
                    + "' with the specified parameters types in class "
                    + clazz.getName());
        } catch (SecurityException e) {
            throw new IllegalCallbackException("Can't access method '"
                    + funcName + "': Security exception occured");
        }
        Class rClass = method.getReturnType();
        // void counts as primitive here, so void methods pass this check.
        if (!rClass.isPrimitive()) {
            throw new IllegalCallbackException(
                    "Return type should be primitive for callbacks, please correct method '"
                            + funcName + "'.");
        }
        // A void signature requires a void method. Otherwise the method's return class must equal
        // the signature type's class exactly.
        if ((retType == null && !rClass.equals(ArgType.voidClass))
                || (retType != null && !retType.getArgClass().equals(rClass))) {
            String expClassName;
            if (retType == null)
                expClassName = "void";
            else
                expClassName = retType.getArgClass().getName();
            throw new IllegalCallbackException("Return type of method '"
                    + funcName + "' should be '" + expClassName + "'");
        }
        if (retType != null && retType.isFloat())
            isFloat = 1;
        else
            isFloat = 0;
    }

    /** Get corresponding Layout from the Callback */
    protected static CallbackLayout getLayout(Callback cb)
            throws IllegalCallbackException {
        CallbackLayout res;
        Class clazz = cb.getClass();
        // The lock makes concurrent first constructions of one class build and store only one
        // layout, since the constructor runs under it.
        synchronized (knownCallbacks) {
            res = (CallbackLayout) knownCallbacks.get(clazz);
            if (res == null) {
                res = new CallbackLayout(cb);
                knownCallbacks.put(clazz, res);
            }
        }
        return res;
    }

    /*
     * Use this method to invoke corresponding method of callback and pass the
     * result to native agent. The supplied byte array contains all arguments in
     * native format. These arguments are extracted to an array for laying
     * eventually to the method.
     */
    protected long invokeLong(Callback cb, byte byteArr[]) {
        // Each field decodes its argument from its own offset in byteArr. Integral results are
        // widened to long, and void returns 0. An exception from the callback method itself also
        // ends up as an Error.
        Object[] args = new Object[argNum];
        Object res;
        for (int i = 0; i < argNum; i++) {
            args[i] = arr[i].fromByteArray(byteArr);
        }
        try {
            res = method.invoke(cb, args);
            if (retType != null) {
                if (retType.isFloat()) {
                    // This Error is not an Exception, so the catch below lets it pass unwrapped.
                    throw new Error(
                            "xFunction internal error: unexpected return type");
                } else
                    return ((Number) res).longValue();
            }
        } catch (Exception e) {
            throw new Error("xFunction internal error: unexpected exception "
                    + e);
        }
        return 0;
    }

    /*
     * Use this method to invoke corresponding method of callback and pass the
     * result to native agent. The supplied byte array contains all arguments in
     * native format. These arguments are extracted to an array for laying
     * eventually to the method.
     */
    protected double invokeDouble(Callback cb, byte byteArr[]) {
        Object[] args = new Object[argNum];
        Object res;
        for (int i = 0; i < argNum; i++) {
            args[i] = arr[i].fromByteArray(byteArr);
        }
        try {
            res = method.invoke(cb, args);
            // As in invokeLong, this Error passes through the catch unchanged.
            if (retType != null && retType.isFloat()) {
                return ((Number) res).doubleValue();
            } else
                throw new Error(
                        "xFunction internal error: unexpected return type");
        } catch (Exception e) {
            throw new Error("xFunction internal error: unexpected exception "
                    + e);
        }
    }

    private void parseSignature(String sig) throws IllegalCallbackException {
        xParser parser = xParser.getParser();
        List list = null;
        parser.init(sig);
        // The first call reads the return type and method name. A false result counts as failure
        // only when error is set.
        if (!parser.parseSignature() && parser.error)
            throw new IllegalCallbackException("Can't parse signature.",
                    parser.errorInfo, sig, parser.errorPos);
        /*
         * First part of signature is return type.
         */
        try {
            // Entry 0 of ptName is the void type.
            if (ArgType.ptName[0].equals(parser.baseType)) {
                /* "void" type */
                if (parser.pDepth != 0)
                    throw new IllegalCallbackException(
                            "Pointers to 'void' are not alowed as return value. " +
                                    "You should use pointers to 'int' instead.");
                else
                    retType = null;
            } else {
                retType = ArgType.getArgType(parser.baseType, parser.pDepth);
            }
            funcName = parser.name;
            /*
             * Then follow argument types, i.e. a sequence of pairs "base type",
             * nDepth
             */
            CLField prevField = null;
            while (parser.parseSignature()) {
                ArgType curType = ArgType.getArgType(parser.baseType,
                        parser.pDepth);
                // Fields are packed back to back. For example, sizes 4 then 8 give offsets 0 and
                // 4, and a third field starts at 12.
                CLField curField = new CLField(curType, prevField == null ? 0
                        : prevField.getOffset() + prevField.getSize());
                if (list == null)
                    list = new ArrayList();
                list.add(curField);
                prevField = curField;
            }
        } catch (IllegalSignatureException e) {
            throw new IllegalCallbackException(e.getMessage());
        }
        // The loop also ends when parsing fails; error tells that apart from the end of the
        // signature.
        if (parser.error) {
            throw new IllegalCallbackException("Can't parse signature.",
                    parser.errorInfo, sig, parser.errorPos);
        }
        xParser.freeParser(parser);
        if (list != null) {
            argNum = list.size();
            arr = new CLField[argNum];
            Iterator e = list.iterator();
            for (int i = 0; i < argNum; i++)
                arr[i] = (CLField) e.next();
        } else
            arr = new CLField[0];
        try {
            // Failures here are reported as IllegalCallbackException with the same message.
            StructureLayout.processDeferred();
        } catch (IllegalStructureException e) {
            throw new IllegalCallbackException(e.getMessage());
        }
    }

}
