// Stand-in for Minecraft's FeatureFlagSet: only what this project calls, with plain behaviour.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static FeatureFlagSet of() { return new FeatureFlagSet(); }
}
