/*
 * Once given a writer and a positive period, this thread writes a newline and flushes it every
 * period milliseconds until it is stopped. setPrintWriter must be called before start(), or run
 * returns at once.
 */
package com.calnera.fcs.fcs;

import java.io.PrintWriter;

//This is used for the side effect of printing to the client so the connection does not timeout
class KeepAliveThread extends Thread {
    private boolean _localStop = false;
    private PrintWriter out = null;
    private long period = 0;

    public KeepAliveThread(long time) {
        period = time;
    }

    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    /**
     * Sets the stop flag and interrupts any sleep so the loop exits promptly, then blocks until
     * run has returned.
     */
    public void stopThread() {
        _localStop = true;
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        if (out == null)
            return;
        if (period <= 0)
            return;
        while (!_localStop) {
            try {
                out.print("\n");
                out.flush();
                this.sleep(period);
            } catch (Exception e) {
                _localStop = true;
            }
        }
    }
}
