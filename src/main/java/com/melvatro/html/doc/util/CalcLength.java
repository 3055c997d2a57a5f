/*
 * Evaluates a calc() length by recursive descent over its flat list of terms. sum() reads products
 * joined by + or -, product() reads operands joined by * or /, and operand() reads one of three
 * things: a parenthesised sum, a negated operand, or a plain Length resolved with the caller's
 * reference and font sizes. Each toFloat call makes one Evaluator with its own cursor over the
 * shared terms array, so the CalcLength itself keeps no evaluation state.
 */
package com.melvatro.html.doc.util;

/**
 * A calc() length: operands (lengths, numbers as fixed values) and {@link Operator}s in written
 * order, evaluated when resolved, with * and / before + and - and with parentheses.
 */
public class CalcLength extends Length {
    private final Length[] terms;

    public CalcLength(Length[] terms) {
        // Because the base kind is Fixed with value 0, isFixed() is true for every calc length and
        // getValue() gives 0. The real result only comes from the overridden toFloat.
        super(Kind.Fixed, 0, null);
        this.terms = terms;
    }

    @Override
    public boolean isComputed() {
        return true;
    }

    @Override
    public boolean isZero() {
        // A calc result depends on the reference and the fonts, so it is never treated as zero in
        // advance, even when it would evaluate to 0.
        return false;
    }

    @Override
    public float toFloat(float reference, float fontSize, float rootFontSize, float pixelsPerPoint) {
        return new Evaluator(reference, fontSize, rootFontSize, pixelsPerPoint).sum();
    }

    private class Evaluator {
        final float reference, fontSize, rootFontSize, pixelsPerPoint;
        /**
         * Index of the next unread term. sum, product and operand all advance it as they consume
         * terms.
         */
        int pos;

        Evaluator(float reference, float fontSize, float rootFontSize, float pixelsPerPoint) {
            this.reference = reference;
            this.fontSize = fontSize;
            this.rootFontSize = rootFontSize;
            this.pixelsPerPoint = pixelsPerPoint;
        }

        String op() {
            // Only an Operator at the cursor yields a symbol. A plain length, or the end of the
            // terms, gives null, and null stops every operator loop.
            return pos < terms.length && terms[pos] instanceof Operator ? ((Operator) terms[pos]).op : null;
        }

        float sum() {
            float v = product();
            // The operators associate to the left: for 10 - 4 - 3 the loop computes (10 - 4) - 3 =
            // 3.
            for (String op = op(); "+".equals(op) || "-".equals(op); op = op()) {
                pos++;
                float w = product();
                v = "+".equals(op) ? v + w : v - w;
            }
            return v;
        }

        float product() {
            float v = operand();
            for (String op = op(); "*".equals(op) || "/".equals(op); op = op()) {
                pos++;
                float w = operand();
                // Dividing by zero gives 0 instead of infinity or NaN, so the terms 10 / 0 give 0.
                v = "*".equals(op) ? v * w : (w == 0 ? 0 : v / w);
            }
            return v;
        }

        float operand() {
            if (pos >= terms.length) {
                return 0;
            }
            // A missing closing parenthesis is tolerated: the inner sum then runs to the end of
            // the terms.
            if ("(".equals(op())) {
                pos++;
                float v = sum();
                if (")".equals(op())) {
                    pos++;
                }
                return v;
            }
            // A leading minus is unary, so - 5px * 2 resolves as (-5) * 2 = -10.
            if ("-".equals(op())) {
                pos++;
                return -operand();
            }
            Length t = terms[pos++];
            // A null term, or a stray operator where an operand belongs, counts as 0 and is still
            // consumed, so the cursor always moves forward.
            return t == null || t instanceof Operator ? 0 : t.toFloat(reference, fontSize, rootFontSize, pixelsPerPoint);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalcLength && java.util.Arrays.equals(terms, ((CalcLength) o).terms);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(terms);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("calc(");
        for (int i = 0; i < terms.length; i++) {
            // Terms are joined by single spaces, so the three terms 10px, * and 2 print as
            // calc(10px * 2).
            sb.append(i > 0 ? " " : "").append(terms[i]);
        }
        return sb.append(')').toString();
    }

    /** An operator or parenthesis among the terms. */
    public static class Operator extends Length {
        /**
         * Stored trimmed, so " * " and "*" compare equal and match the symbols the Evaluator tests
         * for.
         */
        final String op;

        public Operator(String op) {
            // With kind Undefined, an operator answers isNull() true and resolves to 0 through the
            // base toFloat.
            super(Kind.Undefined, 0, null);
            this.op = op.trim();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Operator && op.equals(((Operator) o).op);
        }

        @Override
        public int hashCode() {
            return op.hashCode();
        }

        @Override
        public String toString() {
            return op;
        }
    }
}
