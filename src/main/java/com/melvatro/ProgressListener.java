package com.melvatro;

/**
 * Receives the progress of a conversion (see MELVATRO.monitorProgressWith).
 */
public interface ProgressListener {

    /**
     * @param percent the part of the work done, 0 to 100
     * @param message a note on the step, e.g. the page in work, or null
     */
    void progressUpdated(int percent, String message);
}
