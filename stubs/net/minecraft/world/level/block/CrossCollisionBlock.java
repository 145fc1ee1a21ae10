// Stand-in for Minecraft's CrossCollisionBlock: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CrossCollisionBlock extends Block {
    public CrossCollisionBlock(BlockBehaviour.Properties properties) { super(properties); }
}
