// Stand-in for Minecraft's ProfilerFiller: only what this project calls, with plain behaviour.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void push(String name) {}
    default void pop() {}
    default void startTick() {}
    default void endTick() {}
}
