/*
 * Adapts a CssResolver to the ValueResolver interface by expanding a value first, then resolving
 * or rewrapping what the expansion produced.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.CssValue;
import com.melvatro.css.WrappedCssValue;
import com.melvatro.css.util.ValueResolver;

import java.util.HashMap;
import java.util.Set;

public class CssResolverWrapper implements ValueResolver {

    private CssResolver delegate;

    public CssResolverWrapper(CssResolver delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object resolve(String name, CssValue value) {
        Object result = delegate.expand(name, value);
        // A single expanded value means no split happened, so the original value, not the
        // expansion result, is resolved under the same name; any other result, such as null, is
        // returned as is.
        if (result instanceof CssValue) {
            return delegate.resolve(name, value);
        }
        if (result instanceof HashMap) {
            // resolve each expanded part under its own property name
            for (String key : (Set<String>)((HashMap)result).keySet()) {
                // Replacing values of existing keys is not a structural change, so putting while
                // iterating the key set does not throw ConcurrentModificationException.
                CssValue item = (CssValue)((HashMap)result).get(key);
                ((HashMap)result).put(key,delegate.resolve(key, item));
            }
        }
        return result;
    }

    @Override
    public Object resolveWrapped(String name, CssValue value) {
        // For a wrapped value, a null expansion returns the original wrapper and each map entry or
        // single result is wrapped again; an unwrapped value is only expanded, never resolved.
        if (value instanceof WrappedCssValue) {
            // expand the inner value and wrap the results again
            CssValue inner = (CssValue) ((WrappedCssValue) value).getWrapped();
            Object result = delegate.expand(name, inner);
            if (result != null) {
                if (result instanceof HashMap) {
                    for (String key : (Set<String>) ((HashMap) result).keySet()) {
                        Object item = ((HashMap) result).get(key);
                        ((HashMap) result).put(key, new WrappedCssValue((CssValue) item));
                    }
                    return result;
                }
                return new WrappedCssValue((CssValue) result);
            } else {
                return value;
            }
        } else {
            return delegate.expand(name, value);
        }

    }

}
