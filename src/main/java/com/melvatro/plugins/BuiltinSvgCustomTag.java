/*
 * getInstance starts each tag at 300 x 150 and overrides either side from a plain numeric width or
 * height attribute of the root svg tag. paint is not overridden here.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an SVG renderer, used when Batik is not on the class path: it keeps the size the
 * document gives the svg element (its width and height in px, else HTML's 300 x 150) and draws
 * nothing.
 */
public class BuiltinSvgCustomTag extends CustomTag {
    /**
     * A value must be digits with optional px and end in a quote, space, '/' or '>', so
     * width="100%" or "2em" keeps the default. The required leading whitespace keeps stroke-width
     * from matching.
     */
    private static final Pattern SIZE = Pattern.compile("\\s(width|height)\\s*=\\s*[\"']?\\s*([0-9]*\\.?[0-9]+)\\s*(px)?[\"'\\s/>]");

    @Override
    public CustomTag getInstance(String template, Object context) {
        BuiltinSvgCustomTag tag = new BuiltinSvgCustomTag();
        tag.width = 300;
        tag.height = 150;
        int start = template.indexOf("<svg");
        int end = start < 0 ? -1 : template.indexOf('>', start);
        if (end >= 0) {
            Matcher m = SIZE.matcher(template.substring(start, end + 1));
            while (m.find()) {
                float value = Float.parseFloat(m.group(2));
                if ("width".equals(m.group(1))) {
                    tag.width = value;
                } else {
                    tag.height = value;
                }
            }
        }
        return tag;
    }
}
