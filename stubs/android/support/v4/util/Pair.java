/*
 * Replacement for the support library's Pair, which no registry here serves:
 * only the constructor and the two fields that the bridge uses.
 */
package android.support.v4.util;

/**
 * Unlike the support library's Pair, this one has no equals, hashCode or create().
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
