/*
 * Adapts a CssStyler to the ValueResolver interface by passing each property through the styler's
 * shorthand expansion. resolveValue then converts either the single result or each entry of a
 * result map keyed by property name. resolveWrapped expands the value held inside a
 * WrappedCssValue and wraps every result again instead of converting it.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.WrappedCssValue;
import com.melvatro.css.util.ValueResolver;
import com.melvatro.css.CssValue;

import java.util.HashMap;
import java.util.Set;

public class CssValueWrapper implements ValueResolver {

    private CssStyler delegate;

    public CssValueWrapper(CssStyler delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object resolveValue(String name, CssValue cssValue) {
        // The expansion is either one CssValue or a HashMap from longhand name to CssValue; any
        // other result, including null, is returned unchanged.
        Object shorthand = delegate.expandShorthand(name, cssValue);
        if (shorthand instanceof CssValue) {
            // A single result converts the original cssValue under the original name.
            return delegate.convertValue(name, cssValue);
        } else if (shorthand instanceof HashMap) {
            Set<String> keySet = ((HashMap) shorthand).keySet();
            // Replacing values of existing keys does not change the map's structure, so this
            // keySet loop does not throw ConcurrentModificationException.
            for (String key : keySet) {
                CssValue v = (CssValue) ((HashMap) shorthand).get(key);
                ((HashMap) shorthand).put(key, delegate.convertValue(key, v));
            }
        }
        return shorthand;

    }

    @Override
    public Object resolveWrapped(String name, CssValue v) {
        if (v instanceof WrappedCssValue) {
            // expand the inner value and re-wrap every resulting value
            CssValue p = ((WrappedCssValue) v).getWrapped();
            Object shorthand = delegate.expandShorthand(name, p);
            // A null expansion returns the original wrapper v unchanged.
            if (shorthand != null) {
                if (shorthand instanceof HashMap) {
                    Set<String> keySet = ((HashMap) shorthand).keySet();
                    for (String key : keySet) {
                        Object part = ((HashMap) shorthand).get(key);
                        ((HashMap) shorthand).put(key, new WrappedCssValue((CssValue) part));
                    }
                    return shorthand;
                } else {
                    return new WrappedCssValue((CssValue) shorthand);
                }
            }
            return v;
        } else {
            // Values that are not wrapped are expanded here but not converted.
            return delegate.expandShorthand(name, v);
        }
    }
}
