// Stand-in for Minecraft's SoundEvent: only what this project calls, with plain behaviour.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    public SoundEvent(ResourceLocation location, float range) { this.location = location; this.range = range; }
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range); }
    public ResourceLocation getLocation() { return location; }
    /**
     * Ignores volume, unlike Minecraft, where a volume above 1 widens a variable range.
     */
    public float getRange(float volume) { return range; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
