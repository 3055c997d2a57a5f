package com.melvatro.css;

/**
 * A problem found while parsing CSS; the parser skipped the offending part and went on.
 */
public class CssParseError {

  private final String message;
  private final int offset;

  public CssParseError(String message, int offset) {
    this.message = message;
    this.offset = offset;
  }

  /**
   * The message with its line and column in source and the text of that line.
   */
  public String format(String source) {
    int line = 1, start = 0, end = offset;
    if (source == null || offset > source.length()) {
      return message + " (offset " + offset + ")";
    }
    for (int i = 0; i < offset; i++) {
      if (source.charAt(i) == '\n') {
        line++;
        start = i + 1;
      }
    }
    while (end < source.length() && source.charAt(end) != '\n' && source.charAt(end) != '\r') {
      end++;
    }
    String text = source.substring(start, end).trim();
    if (text.length() > 80) {
      text = text.substring(0, 80) + "...";
    }
    return "line " + line + ", column " + (offset - start + 1) + ": " + message + (text.isEmpty() ? "" : " [" + text + "]");
  }

  @Override
  public String toString() {
    return message + " (offset " + offset + ")";
  }
}
