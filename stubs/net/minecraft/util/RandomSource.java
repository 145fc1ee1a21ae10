// Stand-in for Minecraft's RandomSource: a java.util.Random-backed source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }
    static RandomSource createNewThreadLocalInstance() { return create(); }
    static RandomSource createThreadSafe() { return create(); }
    Random random();
    default RandomSource fork() { return create(nextLong()); }
    default void setSeed(long seed) { random().setSeed(seed); }
    default int nextInt() { return random().nextInt(); }
    default int nextInt(int bound) { return random().nextInt(bound); }
    /**
     * When lo >= hi this stub returns lo, where Minecraft's RandomSource throws
     * IllegalArgumentException.
     */
    default int nextInt(int lo, int hi) { return lo >= hi ? lo : lo + random().nextInt(hi - lo); }
    default int nextIntBetweenInclusive(int lo, int hi) { return lo + random().nextInt(hi - lo + 1); }
    default long nextLong() { return random().nextLong(); }
    default boolean nextBoolean() { return random().nextBoolean(); }
    default float nextFloat() { return random().nextFloat(); }
    default double nextDouble() { return random().nextDouble(); }
    default double nextGaussian() { return random().nextGaussian(); }
    default double triangle(double c, double w) { return c + w * (nextDouble() - nextDouble()); }
    default void consumeCount(int n) { for (int i = 0; i < n; i++) nextInt(); }

    record JavaRandom(Random random) implements RandomSource {}
}
