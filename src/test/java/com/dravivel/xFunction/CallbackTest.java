/*
 * JUnit checks of Java callbacks passed to native code. qsort calls a Compare comparator, and
 * pthread_create runs a Start callback on a native thread. Callbacks whose class lacks the named
 * method or returns the wrong type are refused. free may be called twice without stopping later
 * use of the same instance.
 */
package com.dravivel.xFunction;

import java.lang.ref.WeakReference;

import junit.framework.TestCase;

public class CallbackTest extends TestCase {

    public static class Compare extends Callback {
        /**
         * Multiplies the comparison, so -1 sorts in descending order.
         */
        int sign;

        Compare(int sign) {
            this.sign = sign;
        }

        public String defineSignature() {
            return "int compare(CSTRING, CSTRING)";
        }

        int compare(String a, String b) {
            return sign * (a.charAt(0) - b.charAt(0));
        }
    }

    public static class Start extends Callback {
        /**
         * Set by start on whichever thread the native code calls it from, and read after
         * pthread_join.
         */
        int arg;
        Thread thread;

        public String defineSignature() {
            return "int start(int)";
        }

        int start(int arg) {
            this.arg = arg;
            thread = Thread.currentThread();
            return 0;
        }
    }

    public static class NoMethod extends Callback {
        public String defineSignature() {
            return "int nothere(int)";
        }
    }

    public static class WrongReturn extends Callback {
        public String defineSignature() {
            return "int f(int)";
        }

        /**
         * Returns long where the signature says int, so binding must be refused.
         */
        long f(int a) {
            return a;
        }
    }

    static String sort(String text, Object comparator) throws Exception {
        // The same Argument is passed in and read after the call, since qsort sorts its bytes in
        // place. The count is the text length and the element size 1.
        Argument base = new Argument(text, Argument.CSTRING);
        new xFunction("libc.so.6", "void qsort(CSTRING, long, long, "
                + "com.dravivel.xFunction.CallbackTest$Compare)").invoke(new Object[] { base,
                new Long(text.length()), new Long(1), comparator });
        return (String) base.getValue();
    }

    public void testQsort() throws Exception {
        assertEquals("abcd", sort("dcba", new Compare(1)));
        // a second instance of the class runs its own method
        assertEquals("dcba", sort("abcd", new Argument(new Compare(-1))));
    }

    public void testNativeThread() throws Exception {
        Start start = new Start();
        // thread receives the new thread's id through the pointer passed as pthread_create's first
        // argument; 42 becomes start's int argument.
        Argument thread = new Argument(0L);
        assertEquals(new Integer(0), xFunctionTest.call(xFunctionTest.LIBC,
                "int pthread_create(long*, long, com.dravivel.xFunction.CallbackTest$Start, int)",
                new Object[] { thread.createPointer(), new Long(0), start, new Integer(42) }));
        xFunctionTest.call(xFunctionTest.LIBC, "int pthread_join(long, long)",
                new Object[] { thread.getValue(), new Long(0) });
        assertEquals(42, start.arg);
        assertNotSame(Thread.currentThread(), start.thread);
    }

    public void testIllegalCallback() {
        Callback[] bad = { new NoMethod(), new WrongReturn() };
        for (int i = 0; i < bad.length; i++)
            try {
                new Argument(bad[i]);
                fail();
            } catch (IllegalCallbackException e) {
            }
    }

    public void testFree() throws Exception {
        Compare c = new Compare(1);
        assertEquals("ab", sort("ba", c));
        // Freed twice, then used again: the same instance must still sort.
        c.free();
        c.free();
        assertEquals("xy", sort("yx", c));
        c.free();
        // the first instance of a class is not kept by its cached layout
        Callback first = new Callback() {
            public String defineSignature() {
                return "int f(int)";
            }

            int f(int a) {
                return a;
            }
        };
        // After first is cleared, only this weak reference remains, so the object can be collected
        // unless something else, such as a cached layout, holds it. gc is retried up to 10 times.
        WeakReference ref = new WeakReference(first);
        first = null;
        for (int i = 0; i < 10 && ref.get() != null; i++)
            System.gc();
        assertNull(ref.get());
    }
}
