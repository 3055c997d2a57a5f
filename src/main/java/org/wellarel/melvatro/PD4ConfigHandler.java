/*
 * Loads a properties file into an ordered map and later calls facade methods by reflection, one
 * call per entry. init must run before apply: it fills settings in the order the keys appear in
 * the file and takes out the applyLate entry. apply then looks, for each key, for a public method
 * of that name whose parameter count and types fit the value. It converts the comma-separated
 * parts and invokes the method, and fails with IllegalArgumentException when no overload fits.
 */
package org.wellarel.melvatro;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Applies the settings of the file named by the system property melvatro.config.file to each new
 * facade. The file is in properties format; each key names a public facade method and the value
 * gives its arguments, comma-separated (the last one takes the rest of the line), e.g.
 * <pre>
 * setHtmlWidth=800
 * setPageSize=A5            (a PD4Constants name, or WIDTHxHEIGHT in points)
 * setPageInsets=20,30,20,30 (top, left, bottom, right)
 * generateOutlines=true
 * adjustHtmlWidth=
 * applyLate=true            (apply just before the input is read instead of in the constructor)
 * </pre>
 * Settings are applied in file order. A subclass named by melvatro.config.handler.class may
 * replace init and apply.
 */
public class PD4ConfigHandler {
    /**
     * Set by init from the applyLate entry. Any value other than true, in any case, leaves it
     * false.
     */
    public boolean applyLate;

    /**
     * The LinkedHashMap keeps the file order, which the hash table inside Properties does not.
     */
    private final Map<String, String> settings = new LinkedHashMap<String, String>();

    public PD4ConfigHandler() {
    }

    public void init(MELVATRO facade, String file) throws IOException {
        // Properties.load stores each pair through put, so overriding put captures the entries in
        // file order. A key repeated in the file keeps its first position and its last value.
        Properties props = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                settings.put((String) key, (String) value);
                return super.put(key, value);
            }
        };
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        // Removed here so that apply does not look for a facade method named applyLate.
        String late = settings.remove("applyLate");
        applyLate = late != null && Boolean.parseBoolean(late.trim());
    }

    public void apply(MELVATRO facade) {
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (!invoke(facade, e.getKey(), e.getValue())) {
                throw new IllegalArgumentException("config: no facade method " + e.getKey() + " takes [" + e.getValue() + "]");
            }
        }
    }

    private boolean invoke(MELVATRO facade, String name, String value) {
        for (Method m : facade.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // A method without parameters matches only an empty value, and a method with
            // parameters only a non-empty one. Example: "adjustHtmlWidth=" calls
            // adjustHtmlWidth().
            if (!m.getName().equals(name) || (types.length == 0) != (value.trim().length() == 0)) {
                continue;
            }
            // The limit leaves the rest of the line in the last part: "a,b,c" for two parameters
            // gives "a" and "b,c". For a single parameter the whole trimmed value is converted, so
            // a one-argument Insets setter still gets all four numbers.
            String[] parts = value.split(",", Math.max(1, types.length));
            // Skips an overload whose parameter count differs from the number of parts, for
            // example "1,2" against a three-parameter method.
            if (parts.length != types.length && types.length > 0) {
                continue;
            }
            Object[] args = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(types[i], types.length == 1 ? value.trim() : parts[i].trim());
                }
            } catch (Exception ex) {
                continue; // another overload may take it
            }
            try {
                m.invoke(facade, args);
            } catch (InvocationTargetException ex) {
                // An exception thrown by the facade method itself is not retried with other
                // overloads; it is reported together with the key and value.
                throw new IllegalArgumentException("config: " + name + "=" + value + ": " + ex.getCause(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            return true;
        }
        return false;
    }

    private static Object convert(Class<?> type, String value) throws Exception {
        if (type == String.class) {
            return value;
        } else if (type == int.class) {
            return Integer.valueOf(value);
        } else if (type == float.class) {
            return Float.valueOf(value);
        } else if (type == boolean.class) {
            // Only true or false, in any case, is accepted, so a typo fails the conversion instead
            // of turning into false.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.valueOf(value);
        } else if (type == URL.class) {
            return new URL(value);
        } else if (type == Dimension.class) {
            // An x after the first character means WIDTHxHEIGHT, for example "595x842". Otherwise
            // the value names a public static field of PD4Constants in upper case, so "a5" finds
            // A5.
            int x = value.toLowerCase().indexOf('x');
            if (x > 0) {
                return new Dimension(Integer.parseInt(value.substring(0, x).trim()), Integer.parseInt(value.substring(x + 1).trim()));
            }
            return PD4Constants.class.getField(value.toUpperCase()).get(null);
        } else if (type == Insets.class) {
            // Needs four numbers in top, left, bottom, right order. Fewer numbers throw, which
            // invoke treats as a mismatch, and extra numbers are ignored.
            String[] s = value.split(",");
            return new Insets(Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()),
                    Integer.parseInt(s[2].trim()), Integer.parseInt(s[3].trim()));
        }
        throw new IllegalArgumentException("unsupported type " + type.getName());
    }
}
