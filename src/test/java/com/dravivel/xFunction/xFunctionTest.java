/*
 * Checks that xFunction binds a native function from a named shared library using a C-like
 * signature string, then calls it with an Object array through invoke. Every call goes through the
 * call helper, which builds a new binding each time. Structure subclasses describe their native
 * field order through defineLayout. Argument wraps a value whose pointer, from createPointer, lets
 * native code write back, which getValue then reads. The libraries named here are the GNU/Linux
 * libc and libm.
 */
package com.dravivel.xFunction;

import junit.framework.TestCase;

public class xFunctionTest extends TestCase {

    static final String LIBC = "libc.so.6";

    /**
     * Building a new binding per call means that library-loading and signature errors are thrown
     * from here as well as from invoke.
     */
    static Object call(String lib, String sig, Object[] args) throws Exception {
        return new xFunction(lib, sig).invoke(args);
    }

    public static class Div extends Structure {
        public int quot, rem;

        public String defineLayout() {
            return "int quot, int rem";
        }
    }

    public static class InAddr extends Structure {
        public int s_addr;

        public String defineLayout() {
            return "int s_addr";
        }
    }

    public static class Tm extends Structure {
        public int sec, min, hour, mday, mon, year, wday, yday, isdst;
        public long gmtoff;
        public Pointer zone;

        public String defineLayout() {
            // Fields follow C struct tm order, plus the glibc tm_gmtoff and tm_zone members; the
            // zone C string stays a raw Pointer.
            return "int sec, int min, int hour, int mday, int mon, int year, int wday, int yday,"
                    + " int isdst, long gmtoff, CSTRING* zone";
        }
    }

    public void testNumbers() throws Exception {
        assertEquals(new Integer(5), call(LIBC, "int abs(int)", new Object[] { new Integer(-5) }));
        // The value -5000000000 does not fit in an int, so it is wrapped in Argument to be sent as
        // a long.
        assertEquals(new Long(5000000000L),
                call(LIBC, "long labs(long)", new Object[] { new Argument(-5000000000L) }));
        assertEquals(new Double(1024), call("libm.so.6", "double pow(double, double)",
                new Object[] { new Double(2), new Double(10) }));
        // A void return comes back as null.
        assertNull(call(LIBC, "void srand(int)", new Object[] { new Integer(1) }));
    }

    public void testStrings() throws Exception {
        assertEquals(new Integer(5), call(LIBC, "int strlen(CSTRING)", new Object[] { "hello" }));
        // The 32-character buffer gives strcpy a writable destination, and the copied text is then
        // visible through getValue.
        Argument dest = new Argument("", Argument.CSTRING, 32);
        assertEquals("copied", call(LIBC, "CSTRING strcpy(CSTRING, CSTRING)",
                new Object[] { dest, "copied" }));
        assertEquals("copied", dest.getValue());
        assertEquals(System.getenv("PATH"), call(LIBC, "CSTRING getenv(CSTRING)", new Object[] { "PATH" }));
        // A NULL char* result maps to null.
        assertNull(call(LIBC, "CSTRING getenv(CSTRING)", new Object[] { "NO_SUCH_VARIABLE" }));
        assertEquals("No such file or directory",
                call(LIBC, "CSTRING strerror(int)", new Object[] { new Integer(2) }));
    }

    public void testCallByReference() throws Exception {
        Argument exp = new Argument(0);
        // frexp splits 8 into 0.5 times 2 to the power 4, so 0.5 is returned and 4 is written
        // through the int pointer.
        assertEquals(new Double(0.5), call("libm.so.6", "double frexp(double, int*)",
                new Object[] { new Double(8), exp.createPointer() }));
        assertEquals(new Integer(4), exp.getValue());
    }

    public void testStructures() throws Exception {
        // A structure return type is named by its binary class name, using $ for a nested class.
        Div d = (Div) call(LIBC, "com.dravivel.xFunction.xFunctionTest$Div div(int, int)",
                new Object[] { new Integer(7), new Integer(2) });
        assertEquals(3, d.quot);
        assertEquals(1, d.rem);
        InAddr a = new InAddr();
        a.s_addr = ConvPrim.byteArrayToInt(new byte[] { 127, 0, 0, 1 });
        assertEquals("127.0.0.1", call(LIBC,
                "CSTRING inet_ntoa(com.dravivel.xFunction.xFunctionTest$InAddr)", new Object[] { a }));
        Argument tm = new Argument(new Tm());
        String tmName = "com.dravivel.xFunction.xFunctionTest$Tm";
        // 86400*365 + 3*3600 is one 365-day year plus three hours after the epoch, so gmtime_r
        // fills year 71 (counted from 1900), mday 1 and hour 3.
        call(LIBC, tmName + "* gmtime_r(long*, " + tmName + "*)",
                new Object[] { new Long(86400L * 365 + 3 * 3600), tm.createPointer() });
        Tm t = (Tm) tm.getValue();
        assertEquals(71, t.year);
        assertEquals(1, t.mday);
        assertEquals(3, t.hour);
    }

    public void testErrors() throws Exception {
        try {
            new xFunction("libnosuch.so", "int f()");
            fail();
        } catch (xFunctionException e) {
        }
        try {
            new xFunction(LIBC, "int no_such_function()");
            fail();
        } catch (xFunctionException e) {
        }
        // The strings break one rule each: no name, unclosed list, empty parameter, trailing text,
        // wrong closing bracket.
        String[] bad = { "int (int)", "int abs(int", "int abs(, int)", "int abs(int) x", "int abs(int]" };
        for (int i = 0; i < bad.length; i++)
            try {
                new xFunction(LIBC, bad[i]);
                fail(bad[i]);
            } catch (IllegalSignatureException e) {
            }
        xFunction abs = new xFunction(LIBC, "int abs(int)");
        // The three cases are wrong arity, a long where an int is declared, and a String for an
        // int.
        Object[][] wrong = { {}, { new Argument(1L) }, { "1" } };
        for (int i = 0; i < wrong.length; i++)
            try {
                abs.invoke(wrong[i]);
                fail();
            } catch (TypesDifferentException e) {
            }
    }
}
