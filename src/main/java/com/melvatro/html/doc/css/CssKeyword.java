package com.melvatro.html.doc.css;

import com.melvatro.html.parser.HtmlTags;
import com.melvatro.util.LoggingResourceBase;

/**
 * Base of the styler: the tag constants, and a log that prints messages up to its level.
 */
public abstract class CssKeyword implements HtmlTags {

  protected short logLevel;

  protected void log(int level, String message) {
    if (level <= logLevel) {
      LoggingResourceBase.printLog(level, logLevel, "CSS", message);
    }
  }
}
