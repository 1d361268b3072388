// Stand-in for the arity arithmetic engine, which no registry here serves: only eval, written
// from what this app's keypads type once grouping is stripped.
package org.javia.arity;

public class Symbols {
    private String text;
    private int pos;

    /**
     * Evaluates numbers with + and − (also U+2212), × or * and ÷ or / binding tighter, a leading
     * sign and a postfix %. x% is x/100, except where it ends a term that is added or subtracted:
     * there it is that share of all to its left, so "100+18%" is 118. Throws on text it cannot
     * read.
     */
    public double eval(String expression) {
        text = expression.replace('\u2212', '-').replace('\u00d7', '*').replace('\u00f7', '/').replace(" ", "");
        pos = 0;
        double value = sum();
        if (pos < text.length()) {
            throw new IllegalArgumentException("Cannot read: " + expression);
        }
        return value;
    }

    private double sum() {
        double value = term();
        while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            char op = text.charAt(pos++);
            double term = term();
            if (text.charAt(pos - 1) == '%') {
                term = value * term;
            }
            value = op == '+' ? value + term : value - term;
        }
        return value;
    }

    private double term() {
        double value = factor();
        while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
            char op = text.charAt(pos++);
            double factor = factor();
            value = op == '*' ? value * factor : value / factor;
        }
        return value;
    }

    private double factor() {
        if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            return text.charAt(pos++) == '-' ? -factor() : factor();
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        double value = Double.parseDouble(text.substring(start, pos));
        if (pos < text.length() && text.charAt(pos) == '%') {
            pos++;
            value /= 100;
        }
        return value;
    }
}
