// Stand-in for Minecraft's Fluid: only what this project calls, with plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);
    private final java.util.function.Supplier<BlockState> legacyBlock;
    protected Fluid(java.util.function.Supplier<BlockState> legacyBlock) { this.legacyBlock = legacyBlock; }
    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSame(Fluid other) { return other == this; }
    BlockState legacyBlock() { return legacyBlock.get(); }
}
