// Stand-in for Minecraft's FluidState: only what this project calls, with plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid type;
    public FluidState(Fluid type) { this.type = type; }
    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    /**
     * Any non-empty fluid counts as a full source of amount 8, where Minecraft tracks flowing
     * levels.
     */
    public boolean isSource() { return !isEmpty(); }
    public int getAmount() { return isEmpty() ? 0 : 8; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return net.minecraft.tags.TagLoader.contains(tag, type); }
    public BlockState createLegacyBlock() { return type.legacyBlock(); }
}
