package com.example.immortal_cultivation_mod.flame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A refined flame seed. Used on a block face it awakens one spirit flame essence of its kind in
 * the free space there, which a flame vessel can then capture.
 */
public class FlameSeedItem extends Item {
    private final FlameKind kind;

    public FlameSeedItem(Item.Properties properties, FlameKind kind) {
        super(properties);
        this.kind = kind;
    }

    public FlameKind kind() {
        return kind;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // The essence goes in the space next to the clicked face, not in the clicked block.
        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        ItemStack stack = context.getItemInHand();
        // Checked on both sides so the client fails the same way; a use with no player skips the
        // permission check.
        if (player != null && !player.mayUseItemAt(target, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // The client reports success without changing anything; only the server places the essence
        // and consumes the seed.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // One essence per block: a flame already standing there blocks the seed.
        if (!level.getBlockState(target).canBeReplaced()
                || !level.getEntitiesOfClass(SpiritFlameEntity.class, new AABB(target).inflate(0.4)).isEmpty()
                || SpiritFlameEntity.spawn(level, Vec3.atBottomCenterOf(target), kind) == null) {
            return InteractionResult.FAIL;
        }
        // Creative players keep the seed; a use with no player still consumes it.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }
}
