/*
 * Unchecked, so API methods can throw it without declaring it.
 */
package com.melvatro;

/**
 * Thrown when an API method is called with invalid arguments or in the wrong order.
 */
public class InvokeException extends RuntimeException {

    public InvokeException(String message) {
        super(message);
    }
}
