/*
 * Turns a dotted destination, an optional name and an optional action type into a token array.
 * Segments '*' and '>' map to shared wildcard tokens, and each action type maps to one prebuilt
 * token.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

import com.tibco.tibems.tibemsd.security.Action;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Token {

    static final String STRING_STAR = "*";
    static final String STRING_GT = ">";
    static final Pattern DOT = Pattern.compile("\\.");

    public static final GtToken GT = new GtToken();
    public static final StarToken STAR = new StarToken();
    public static final EndToken END = new EndToken();
    /**
     * Filled by the static block below, which must follow this declaration so that the map exists
     * when the block runs.
     */
    private static Map<Action.Type, Token> actionMap = new EnumMap<Action.Type, Token>(Action.Type.class);

    static {
        for (Action.Type t : Action.Type.values()) {
            actionMap.put(t, new ActionToken(t));
        }
    }

    static Token forString(String s) {
        if (s.equals(STRING_GT)) {
            return Token.GT;
        }
        if (s.equals(STRING_STAR)) {
            return Token.STAR;
        }
        return new StringToken(s);
    }

    static Token forName(String s) {
        return new NameToken(s);
    }

    static Token forAction(Action.Type action) {
        return actionMap.get(action);
    }

    public static Token[] parse(String path, String name, Action.Type action, boolean intern) {
        Token[] ret = parse(path, name, action);
        if (intern) {
            for (Token t : ret) {
                t.unique();
            }
        }
        return ret;
    }

    public static Token[] parse(String path, String name, Action.Type action) {

        // A limit of -1 keeps empty segments: "a..b" gives a, "", b, and "a." gives a, "".
        String[] a = DOT.split(path, -1);
        int size = a.length;
        if (name != null) {
            size++;
        }
        if (action != null) {
            size++;
        }
        int i;
        // For path "a.b" with both a name and an action, size is 4: a, b, then the name token,
        // then the action token.
        Token[] ret = new Token[size];
        for (i = 0; i < a.length; i++) {
            ret[i] = Token.forString(a[i]);
        }
        if (name != null) {
            ret[i++] = Token.forName(name);
        }
        if (action != null) {
            ret[i++] = Token.forAction(action);
        }
        return ret;
    }


    protected Token() {
    }

    /**
     * The base version returns the token itself.
     */
    Token unique() {
        return this;
    }
}
