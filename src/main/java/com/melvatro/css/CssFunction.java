package com.melvatro.css;

import java.util.Arrays;

/**
 * A function value such as rgb(1,2,3) or calc(100% - 2em). The arguments are flat: commas are
 * dropped, and calc operators and parentheses are CssDisplay keywords ("+", "-", "*", "/", "(", ")").
 */
public class CssFunction extends CssValue {

  public final String name;
  public final CssValue[] args;

  public CssFunction(String name, CssValue[] args) {
    this.name = name;
    this.args = args;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssFunction && ((CssFunction) o).name.equals(name) && Arrays.equals(((CssFunction) o).args, args);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + Arrays.hashCode(args);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      sb.append(i > 0 ? " " : "").append(args[i]);
    }
    return sb.append(')').toString();
  }
}
