/*
 * Checked exception for an aborted conversion. Because it is an IOException, it passes through I/O
 * signatures, and it must be caught before plain IOException to be told apart.
 */
package com.melvatro;

import java.io.IOException;

/**
 * Thrown when a running conversion has been asked to stop.
 */
public class ForcedTerminationException extends IOException {

    public ForcedTerminationException() {
        super("forced termination");
    }

    /** The conversion stops for the given reason (an HTTP error with melvatro.enable.http.errors). */
    public ForcedTerminationException(String reason) {
        super(reason);
    }
}
