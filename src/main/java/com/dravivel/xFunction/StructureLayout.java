/*
 * Computes and caches, per Structure subclass, the field types, reflective Field handles, byte
 * offsets and sizes of its native image. A layout is built by instantiating the class, parsing its
 * defineLayout text into types and public fields, and placing each field at the next multiple of
 * its alignment. Nested structures are laid out first, and the total is rounded up to the widest
 * alignment. ArgType queues structure classes through defer, and processDeferred builds them later
 * under the ArgType lock.
 */
package com.dravivel.xFunction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The native image of a Structure subclass as the host C compiler lays it out: natural alignment,
 * char 1 and short 2 bytes, an address the host pointer size (8 on x86-64 and ARM64).
 */
class StructureLayout {

    /**
     * Width of every address field in a structure image, unlike the 4-byte address slot in an
     * Argument.
     */
    static final int ADDRESS_SIZE = 8;

    /**
     * Keyed by Class. A class whose layout fails to build is not stored, so it is retried on the
     * next request.
     */
    private static Map layouts = new Hashtable();

    /** Structure classes named while parsing; processDeferred builds their layouts. */
    private static List deferred = new ArrayList();

    ArgType[] types;

    Field[] fields;

    int[] offsets;

    int[] sizes;

    /**
     * Bytes of the whole image, padded to a multiple of align.
     */
    int size = 0;

    /**
     * Largest field alignment; an enclosing structure aligns this structure to it.
     */
    private int align = 1;

    static StructureLayout getLayout(Class c) throws IllegalStructureException {
        StructureLayout res = (StructureLayout) layouts.get(c);
        if (res == null) {
            res = new StructureLayout(c);
            layouts.put(c, res);
        }
        return res;
    }

    /** Called by ArgType, under its lock, for each new structure type. */
    static void defer(Class c) {
        deferred.add(c);
    }

    /** Builds the layouts of the structures named so far, so that a structure may point to itself. */
    static void processDeferred() throws IllegalStructureException {
        // Takes the same lock as getArgType, so no class can be queued while the list drains.
        // Building a layout may queue further classes, and the loop handles them too.
        synchronized (ArgType.class) {
            while (!deferred.isEmpty())
                getLayout((Class) deferred.remove(0));
        }
    }

    private StructureLayout(Class c) throws IllegalStructureException {
        String layout;
        try {
            // A throwaway instance supplies the layout text, so the class needs an accessible
            // no-argument constructor.
            layout = ((Structure) c.newInstance()).defineLayout();
        } catch (Exception e) {
            throw new IllegalStructureException("Can't create " + c.getName()
                    + ": " + e);
        }
        xParser parser = xParser.getParser();
        parser.init(layout);
        List typeList = new ArrayList();
        List fieldList = new ArrayList();
        try {
            // Every item needs a name that matches a public field. Types resolve through
            // getArgType, so a nested structure type is queued there as well.
            while (parser.parseSignature()) {
                if (parser.name == null)
                    parser.fail("field name expected");
                else {
                    typeList.add(ArgType.getArgType(parser.baseType,
                            parser.pDepth));
                    fieldList.add(c.getField(parser.name));
                }
            }
        } catch (IllegalSignatureException e) {
            throw new IllegalStructureException(e.getMessage());
        } catch (NoSuchFieldException e) {
            throw new IllegalStructureException("No public field '"
                    + parser.name + "' in " + c.getName());
        }
        if (parser.error)
            throw new IllegalStructureException("Can't parse layout.",
                    parser.errorInfo, layout, parser.errorPos);
        xParser.freeParser(parser);
        int n = typeList.size();
        types = new ArgType[n];
        fields = new Field[n];
        offsets = new int[n];
        sizes = new int[n];
        for (int i = 0; i < n; i++) {
            ArgType t = types[i] = (ArgType) typeList.get(i);
            fields[i] = (Field) fieldList.get(i);
            int a;
            // A nested structure takes its inner image size and alignment; every other field is
            // aligned to its own size.
            if (t.type == 20) {
                StructureLayout inner = getLayout(t.baseClass);
                sizes[i] = inner.size;
                a = inner.align;
            } else {
                // char 1, short 2, addresses ADDRESS_SIZE, long and double 8, int and float 4.
                sizes[i] = t.type == 2 ? 1 : t.type == 3 ? 2
                        : t.isAddress() ? ADDRESS_SIZE : t.size;
                a = sizes[i];
            }
            // Rounds up to a multiple of a, e.g. size 5 with a = 4 gives 8.
            size = (size + a - 1) / a * a;
            offsets[i] = size;
            size += sizes[i];
            align = Math.max(align, a);
        }
        // Trailing padding. For example, a char then a short gives offsets 0 and 2, size 4 and
        // align 2.
        size = (size + align - 1) / align * align;
    }
}
