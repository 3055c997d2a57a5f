/*
 * Forwards progress updates to an optional listener. With a null listener every setProgress call
 * does nothing, so callers need no check of their own.
 */
package com.melvatro.util;

import com.melvatro.ProgressListener;

/**
 * Reports the progress of a conversion to a ProgressListener.
 */
public class PageSetup {

    private final ProgressListener listener;

    public PageSetup(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * @param percent the part of the work done, 0 to 100
     * @param msg a note on the step, or null
     */
    public void setProgress(int percent, String msg) {
        if (listener != null) {
            listener.progressUpdated(percent, msg);
        }
    }
}
