package com.melvatro.css;

/**
 * A parsed CSS value. toString() gives its CSS text.
 */
public abstract class CssValue {
}
