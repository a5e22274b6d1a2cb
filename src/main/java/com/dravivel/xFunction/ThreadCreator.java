/*
 * Loops forever: it blocks in nextCall, then starts one new Java thread for each queued call. As a
 * daemon it does not keep the JVM alive.
 */
package com.dravivel.xFunction;

/**
 * Serves gate calls made on native threads that the JVM does not know: the gate queues the call
 * and waits, and this daemon thread starts a Java thread that runs it and hands the result back.
 */
class ThreadCreator extends Thread {

    ThreadCreator() {
        setDaemon(true);
    }

    public void run() {
        while (true) {
            final long call = nextCall();
            new Thread() {
                public void run() {
                    runCall(call);
                }
            }.start();
        }
    }

    /** Waits for the next queued call. */
    private static native long nextCall();

    private static native void runCall(long call);
}
