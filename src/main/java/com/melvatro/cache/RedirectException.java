/*
 * Carries the resolved target of a redirect out of a provider as an IOException.
 */
package com.melvatro.cache;

import java.io.IOException;

/**
 * Thrown by a resource provider when the server sends the resource elsewhere; the cache then
 * looks the new location up.
 */
public class RedirectException extends IOException {
    public final String location;

    public RedirectException(String location) {
        super("redirected to " + location);
        this.location = location;
    }
}
