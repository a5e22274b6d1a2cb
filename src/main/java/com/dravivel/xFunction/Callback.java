package com.dravivel.xFunction;

/**
 * Base class for classes which provide necessary interface for using the class
 * as a callback. The subclass should declare the method described by the
 * signature returned from <code>defineSignature</code>.
 */
public abstract class Callback {

    // initialize native data and start the thread creator
    static {
        // nativesInit is native itself, so it can only run after the library is loaded.
        System.loadLibrary("xFunction");
        nativesInit();
        (new ThreadCreator()).start();
    }

    /**
     * This function should return a string with the signature of the
     * callback method.
     */
    public abstract String defineSignature();

    /*
     * Allocate a gate for this callback and return its address.
     */
    private static native int lockGate(Callback obj, int refSize, int isFloat);

    private static native void freeGate(int gateAddr);

    /**
     * Free the gate, if allocated. This function should be called when this
     * Callback is not going to be used by native agent anymore.
     */
    public final void free() {
        // Calling free twice is harmless. The reset to 0 lets a later lockGate allocate a fresh
        // gate.
        if (gateAddr == 0)
            return;
        freeGate(gateAddr);
        gateAddr = 0;
    }

    private int gateAddr = 0;

    /**
     * If the gate was not allocated yet, do it. Return the address after
     * possible allocation.
     */
    protected final int lockGate() {
        // At most one gate per instance, until free is called.
        if (gateAddr != 0)
            return gateAddr;
        // layout is null if the constructor caught an exception. Argument(Callback) calls check()
        // before lockGate, so that path throws IllegalCallbackException first.
        gateAddr = lockGate(this, layout.size, layout.isFloat);
        if (gateAddr == 0)
            throw new Error(
                    "xFunction fatal error: allocating gate for the callback failed");
        return gateAddr;
    }

    private CallbackLayout layout;

    private IllegalCallbackException lastException;

    /** This call creates CallbackLayout object */
    protected Callback() {
        // The failure is stored rather than thrown; check() rethrows it later.
        try {
            layout = CallbackLayout.getLayout(this);
            lastException = null;
        } catch (IllegalCallbackException e) {
            lastException = e;
        }
    }

    /**
     * Check whether the callback is legal. If it is not exception is raised
     * appropriately.
     */
    protected void check() throws IllegalCallbackException {
        if (lastException != null)
            throw lastException;
    }

    /*
     * This function is called from gates. It passes the arguments in native
     * format to the layout, which invokes the callback method.
     */
    private long invokeLong(byte byteArr[]) {
        return layout.invokeLong(this, byteArr);
    }

    /*
     * This function is called from gates for callbacks returning floating
     * point values (float, double).
     */
    private double invokeDouble(byte byteArr[]) {
        return layout.invokeDouble(this, byteArr);
    }

    /*
     * This function initializes some global structures of native library which
     * allow to process callback invocations.
     */
    private native static void nativesInit();

}
