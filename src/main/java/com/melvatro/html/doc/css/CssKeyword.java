/*
 * Common base of the CSS classes: subclasses inherit the HtmlTags constants and the logging that
 * the constructor sets up with fixed arguments.
 */
package com.melvatro.html.doc.css;

import com.melvatro.html.parser.HtmlTags;
import com.melvatro.util.LoggingResourceBase;

/**
 * Base of the styler: the tag constants, the log level and the log.
 */
public abstract class CssKeyword extends LoggingResourceBase implements HtmlTags {

  protected CssKeyword() {
    super((short) 0, "CSS");
  }
}
