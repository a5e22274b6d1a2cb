/*
 * A small pooled tokenizer that yields one item per parseSignature call and records the first
 * error with its position. The position, the item count and whether a parenthesized list is open
 * all live in the instance. Callers therefore take a parser from getParser, call init, loop on
 * parseSignature while it returns true, check error, and give the parser back with freeParser.
 */
package com.dravivel.xFunction;

import java.util.Stack;

/**
 * Reads a signature ("int compare(CSTRING, CSTRING)"), a structure layout ("int quot, int rem") or
 * a lone type ("int*"), one item per parseSignature call: a type name, its pointer depth and an
 * optional name. The first item may be followed by a parenthesized list, items by commas.
 */
class xParser {

    /**
     * Reused parsers; getParser pops under the pool's lock.
     */
    private static Stack pool = new Stack();

    String baseType;

    int pDepth;

    String name;

    boolean error;

    String errorInfo;

    int errorPos;

    private String sig;

    private int pos;

    /**
     * Items read so far. The first call reads an item directly; later calls need a separator
     * first.
     */
    private int items;

    private boolean inArgs;

    static xParser getParser() {
        synchronized (pool) {
            return pool.isEmpty() ? new xParser() : (xParser) pool.pop();
        }
    }

    static void freeParser(xParser parser) {
        pool.push(parser);
    }

    void init(String sig) {
        this.sig = sig;
        pos = 0;
        items = 0;
        inArgs = false;
        error = false;
        errorInfo = null;
        errorPos = 0;
    }

    /**
     * Reads the next item. False at the end of the text, or on a malformed one, which sets error,
     * errorInfo and errorPos.
     */
    boolean parseSignature() {
        // Once error is set, every call returns false, so the caller's loop ends and it can read
        // the error.
        if (error)
            return false;
        if (items > 0) {
            skip();
            // A '(' is accepted only right after a first item with a name, as in "int compare(".
            // An empty list "()" falls through to the ')' branch.
            if (peek() == '(' && items == 1 && !inArgs && name != null) {
                inArgs = true;
                pos++;
                skip();
                if (peek() != ')')
                    return item();
            }
            // Closing the list ends the items, and only the end of the text may follow, so "int
            // f(int) x" fails.
            if (peek() == ')' && inArgs) {
                inArgs = false;
                pos++;
                skip();
            } else if (peek() == ',') {
                pos++;
                return item();
            }
            if (peek() != 0)
                return fail("unexpected character");
            // Reaching the end of the text with the list still open, as in "int f(int", is an
            // error.
            return inArgs ? fail("')' expected") : false;
        }
        return item();
    }

    private boolean item() {
        skip();
        baseType = ident();
        if (baseType == null)
            return fail("type expected");
        pDepth = 0;
        // Stars may be separated by spaces, so "int * *p" has depth 2 and name p.
        for (skip(); peek() == '*'; skip()) {
            pDepth++;
            pos++;
        }
        // The name is optional; it is null when the item has none.
        name = ident();
        items++;
        return true;
    }

    private String ident() {
        int start = pos;
        // Dots are accepted so that full class names such as a.b.C or Outer$Inner read as one
        // identifier ($ is a Java identifier part).
        while (pos < sig.length()
                && (Character.isJavaIdentifierPart(sig.charAt(pos)) || sig
                        .charAt(pos) == '.'))
            pos++;
        return pos > start ? sig.substring(start, pos) : null;
    }

    private void skip() {
        while (pos < sig.length() && Character.isWhitespace(sig.charAt(pos)))
            pos++;
    }

    private char peek() {
        return pos < sig.length() ? sig.charAt(pos) : 0;
    }

    boolean fail(String info) {
        error = true;
        errorInfo = info;
        errorPos = pos;
        return false;
    }
}
