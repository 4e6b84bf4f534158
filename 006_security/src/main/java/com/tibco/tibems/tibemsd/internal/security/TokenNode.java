/*
 * Stores token paths in a trie and finds the stored path that matches a concrete token sequence,
 * with '>' matching a run of string tokens and '*' matching one. Each stored path ends in a child
 * keyed by END; putNode returns that leaf, and remove prunes it along with any ancestors left
 * empty. A GarbageCollector attached to a leaf is told when the leaf is replaced or removed.
 * validate and dump walk the whole tree.
 */
package com.tibco.tibems.tibemsd.internal.security;

import com.tibco.tibems.tibemsd.internal.security.token.StringToken;
import com.tibco.tibems.tibemsd.internal.security.token.Token;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

class TokenNode {
    private TokenNode parent;
    private Token name;
    /**
     * Created lazily by getHash, so null means the node has no children.
     */
    private Map<Token, TokenNode> hash = null;
    private GarbageCollector gc;

    interface GarbageCollector {
        void collectTokenNode(TokenNode n);
    }

    TokenNode(TokenNode parent, Token name, GarbageCollector gc) {
        this.parent = parent;
        this.name = name;
        this.gc = gc;
    }

    private Map<Token, TokenNode> getHash() {
        if (hash == null) {
            hash = new HashMap<Token, TokenNode>();
        }
        return hash;
    }

    TokenNode matches(Token[] tokens) {
        return matches(tokens, 0);
    }

    /**
     * Alternatives are tried in a fixed order: '>' first, then the exact token, then '*'. The
     * first one that reaches an END leaf wins, so with "a.>" and "a.b" stored, the tokens a, b
     * return the "a.>" leaf.
     */
    private TokenNode matches(Token[] tokens, int pos) {
        TokenNode ret = null;
        if (hash == null) {
            return null;
        }
        if (pos >= tokens.length) {
            return hash.get(Token.END);
        }

        // '>' swallows all remaining string tokens
        TokenNode n = null;
        if (tokens[pos] instanceof StringToken && (n = hash.get(Token.GT)) != null) {
            int i;
            // Stops at the first token that is not a StringToken, so '>' consumes at least one
            // token and never swallows any other kind.
            for (i = pos; i < tokens.length && tokens[i] instanceof StringToken; i++) {
            }

            ret = n.matches(tokens, i);
            if (ret != null) {
                return ret;
            }
        }


        if ((n = hash.get(tokens[pos])) != null && (ret = n.matches(tokens, pos + 1)) != null) {
            return ret;
        }


        if (tokens[pos] instanceof StringToken &&
                !tokens[pos].equals(Token.GT)) {
            if ((n = hash.get(Token.STAR)) != null && (ret = n.matches(tokens, pos + 1)) != null) {
                return ret;
            }
        }


        return null;
    }

    TokenNode putNode(Token[] tokens, GarbageCollector gc) {
        return put(tokens, 0, gc);
    }

    private TokenNode put(Token[] tokens, int pos, GarbageCollector gc) {
        TokenNode oldTN;

        // Ensures the map exists, because the code below uses the field directly.
        getHash();

        if (pos >= tokens.length) {
            TokenNode n = new TokenNode(this, Token.END, gc);
            // An existing leaf for the same path is replaced, and its collector is notified.
            if ((oldTN = hash.put(Token.END, n)) != null) {
                oldTN.gc();
            }
            return n;
        }

        TokenNode n = hash.get(tokens[pos]);
        if (n == null) {
            // Interior nodes carry no collector; only the END leaf gets one.
            n = new TokenNode(this, tokens[pos], null);
            hash.put(tokens[pos], n);
        }
        return n.put(tokens, pos + 1, gc);
    }

    void remove() {
        // The root has no parent, so pruning stops there; a removed node has its name cleared,
        // which makes a second call do nothing.
        if (parent == null || name == null) {
            return;
        }
        if (parent.hash != null) {
            parent.hash.remove(name);
        }
        gc();
        if (parent.isEmpty()) {
            parent.remove();
        }
        parent = null;
        name = null;
    }

    private void gc() {
        if (gc != null) {
            gc.collectTokenNode(this);
        }
        // Cleared so that a node notifies its collector at most once.
        gc = null;
    }

    boolean isEmpty() {
        return (hash == null || hash.isEmpty());
    }

    /**
     * Returns the count of END leaves below this node and throws if a back pointer or name is
     * wrong, if an interior node has no children, or if an END leaf has any.
     */
    long validate(TokenNode parent) throws Exception {
        if (this.parent != parent) {
            throw new Exception("Parent pointer does not match");
        }
        if (parent != null) {
            if (isEmpty()) {
                throw new Exception("Empty node in hash tree");
            }
            if (name == null) {
                throw new Exception("name is null when parent is not");
            }
            if (parent.hash == null) {
                throw new Exception("Node is child of parent with no hash table");
            }
            if (parent.hash.get(name) != this) {
                throw new Exception("parent value for this name does not match");
            }
        } else {
            if (name != null) {
                throw new Exception("parent is null when name is not");
            }
        }
        long cnt = 0;
        if (!isEmpty()) {
            for (Map.Entry<Token, TokenNode> me : hash.entrySet()) {
                if (me.getKey().equals(Token.END)) {
                    cnt++;
                    if (!me.getValue().isEmpty()) {
                        throw new Exception("Non-empty node named END");
                    }
                } else {
                    cnt += me.getValue().validate(this);
                }
            }
        }
        return cnt;
    }

    void dump(PrintStream s, String dotPath) {
        if (!isEmpty()) {
            for (Map.Entry<Token, TokenNode> me : hash.entrySet()) {
                if (me.getKey().equals(Token.END)) {
                    s.println(dotPath);

                } else {
                    // The root adds no leading dot, so the stored path a then b prints as "a.b".
                    me.getValue().dump(s, dotPath + (parent == null ? "" : ".") + me.getKey());
                }
            }
        }
    }

    GarbageCollector getGc() {
        return gc;
    }
}
