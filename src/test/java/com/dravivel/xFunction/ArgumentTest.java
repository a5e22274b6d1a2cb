/*
 * JUnit checks of Argument round trips. Primitives and strings come back as the Java values they
 * were made from, and Argument.create resolves type names or rejects mismatched values and
 * malformed names. A Pointer has no value of its own, and a nested Structure survives conversion
 * to its native image and back. The small Structure subclasses give one nested layout to measure
 * and two broken layouts that must fail.
 */
package com.dravivel.xFunction;

import junit.framework.TestCase;

public class ArgumentTest extends TestCase {

    public static class Inner extends Structure {
        public char c;
        public short s;

        public String defineLayout() {
            return "char c, short s";
        }
    }

    public static class Outer extends Structure {
        public int i;
        public String text;
        public Inner inner = new Inner();
        public double d;

        public String defineLayout() {
            // Nested types are named by their full binary class name, with $ for the inner class,
            // because ArgType resolves them through Class.forName.
            return "int i, CSTRING text, com.dravivel.xFunction.ArgumentTest$Inner inner, double d";
        }
    }

    public static class MissingField extends Structure {
        public String defineLayout() {
            // Names a field the class lacks, so building the layout fails on getField.
            return "int nothere";
        }
    }

    public static class UnknownType extends Structure {
        public int a;

        public String defineLayout() {
            // A dotted name that is not a loadable class: rejected as an unknown type and rethrown
            // as IllegalStructureException.
            return "nosuch.Type a";
        }
    }

    public void testPrimitives() throws Exception {
        assertEquals(new Integer(-5), new Argument(-5).getValue());
        assertEquals(new Character('z'), new Argument('z').getValue());
        assertEquals(new Short((short) -300), new Argument((short) -300).getValue());
        assertEquals(new Long(1L << 40), new Argument(1L << 40).getValue());
        assertEquals(new Float(1.5f), new Argument(1.5f).getValue());
        assertEquals(new Double(-2.25), new Argument(-2.25).getValue());
    }

    public void testStrings() throws Exception {
        assertEquals("abc", new Argument("abc", Argument.CSTRING).getValue());
        assertEquals("\u0141\u00e9", new Argument("\u0141\u00e9", Argument.UNICODESTRING).getValue());
        assertEquals("bstr", new Argument("bstr", Argument.BSTR).getValue());
        assertEquals("", new Argument("", Argument.CSTRING, 32).getValue());
        // more buffers than a process may have mappings
        for (int i = 0; i < 100000; i++)
            new Argument("x", Argument.CSTRING);
        try {
            // A String with type code 1 must be refused.
            new Argument("abc", 1);
            fail();
        } catch (IllegalStringConversionException e) {
        }
    }

    public void testCreate() throws Exception {
        assertEquals(new Integer(5), Argument.create("int", new Integer(5)).getValue());
        assertEquals("text", Argument.create("UNICODESTRING", "text").getValue());
        assertTrue(Argument.create("int*", new Integer(5)) instanceof Pointer);
        assertTrue(Argument.create("com.dravivel.xFunction.ArgumentTest$Inner", new Inner())
                .getValue() instanceof Inner);
        // Each pair is a valid type with a value of the wrong class: a String for int, null for
        // CSTRING, a String for the target of double*, a String for a structure.
        String[][] wrong = { { "int", "5" }, { "CSTRING", null }, { "double*", "5" },
                { "com.dravivel.xFunction.ArgumentTest$Inner", "5" } };
        for (int i = 0; i < wrong.length; i++)
            try {
                Argument.create(wrong[i][0], wrong[i][1]);
                fail(wrong[i][0]);
            } catch (TypesDifferentException e) {
            }
        // Malformed or unknown type texts: empty, a name after the type, a stray character, two
        // types, a class that cannot be loaded, and void, which ArgType does not resolve.
        String[] bad = { "", "int x", "int#", "int, int", "no.such.Type", "void" };
        for (int i = 0; i < bad.length; i++)
            try {
                Argument.create(bad[i], new Integer(5));
                fail(bad[i]);
            } catch (IllegalSignatureException e) {
            }
    }

    public void testPointer() throws Exception {
        Argument arg = new Argument(7L);
        Pointer p = arg.createPointer();
        // Two pointers to the same Argument carry the same address, and making them leaves the
        // value unchanged.
        assertEquals(ConvPrim.byteArrayToInt(p.value),
                ConvPrim.byteArrayToInt(arg.createPointer().value));
        assertEquals(new Long(7), arg.getValue());
        try {
            p.getValue();
            fail();
        } catch (GettingPointerValueException e) {
        }
    }

    public void testStructure() throws Exception {
        Outer o = new Outer();
        o.i = 9;
        o.text = "t";
        o.inner.c = 'q';
        o.inner.s = 300;
        o.d = 3.5;
        // By StructureLayout, i sits at 0 and text at 8. inner starts at 16, with c at 16 and s at
        // 18. d is aligned to 24, for 32 bytes in all.
        Argument arg = new Argument(o);
        // int 4, pad 4, address 8, {char, pad, short} 4, pad 4, double 8
        assertEquals(32, arg.value.length);
        // getValue builds a new Outer from the image, so each assertion checks a round trip,
        // including the string read back through its address.
        Outer r = (Outer) arg.getValue();
        assertEquals(9, r.i);
        assertEquals("t", r.text);
        assertEquals('q', r.inner.c);
        assertEquals(300, r.inner.s);
        assertEquals(3.5, r.d, 0);
        // Both must fail while their layout is built inside the Argument constructor.
        Structure[] bad = { new MissingField(), new UnknownType() };
        for (int i = 0; i < bad.length; i++)
            try {
                new Argument(bad[i]);
                fail();
            } catch (IllegalStructureException e) {
            }
    }
}
