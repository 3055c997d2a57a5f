/*
 * Inverts a code-to-character table into a lookup from character to code.
 */
package com.melvatro.util;

import java.util.HashMap;

/**
 * Maps Unicode characters to the codes of a single-byte encoding.
 */
public class CharMap {

    private final HashMap<Character, Integer> codes = new HashMap<>();

    /**
     * @param unicodeOfCode the Unicode character of each code (index = code); 0 marks an unused
     *                      code
     */
    public CharMap(char[] unicodeOfCode) {
        for (int code = 0; code < unicodeOfCode.length; code++) {
            // The containsKey test keeps the lowest code when a character appears twice: 'A' at 65
            // and at 200 encodes as 65.
            if (unicodeOfCode[code] != 0 && !codes.containsKey(unicodeOfCode[code])) {
                codes.put(unicodeOfCode[code], code);
            }
        }
    }

    /** @return the code of c, or 0 if the encoding has no code for it */
    public int encode(char c) {
        Integer code = codes.get(c);
        // A character mapped to code 0 is indistinguishable from an unmapped one.
        return code == null ? 0 : code;
    }
}
