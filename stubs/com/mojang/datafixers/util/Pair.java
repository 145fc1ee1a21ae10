// Stand-in for DataFixerUpper's Pair: only what this project calls, with plain behaviour.
package com.mojang.datafixers.util;

/**
 * Prints Pair[first=.., second=..] here; DataFixerUpper prints (first, second).
 */
public record Pair<F, S>(F first, S second) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
    public F getFirst() { return first; }
    public S getSecond() { return second; }
}
