/*
 * Signals a wrong PDF password. As an IOException, it must be caught before IOException.
 */
package com.melvatro;

import java.io.IOException;

/**
 * Thrown when an encrypted PDF document cannot be opened with the given password.
 */
public class InvalidPasswordException extends IOException {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
