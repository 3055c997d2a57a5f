package com.melvatro;

import java.io.IOException;

/**
 * Thrown when a running conversion has been asked to stop.
 */
public class ForcedTerminationException extends IOException {

    public ForcedTerminationException() {
        super("forced termination");
    }
}
