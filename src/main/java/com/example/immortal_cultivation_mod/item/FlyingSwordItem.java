package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An iron-grade sword a cultivator can send flying; FlyingSwordEntity carries it when it leaves the
 * hand or the sword case.
 */
public class FlyingSwordItem extends SwordItem {
    public FlyingSwordItem(Properties properties) {
        // 3 and -2.4 are the vanilla sword's damage bonus and attack speed, applied on the iron
        // tier.
        super(Tiers.IRON, properties.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F)));
    }

    /** Using the held sword shoots it along the look, out of the hand, if it is linked to one of the player's Qi Pouches. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Stuck, a shot sword can only come back through its pouch's recall, which needs the link.
        QiPouchStorage.Link link = QiPouchStorage.linkedPouch(stack);
        // A missing link and a pouch owned by another player both refuse the throw; the message is
        // sent only from the server.
        if (link == null || !link.ownerId().equals(player.getUUID())) {
            if (!level.isClientSide) player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.flying_sword_unlinked"), true);
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide) {
            // Only the server spawns the entity, at eye height; the client just mirrors the
            // shrink.
            FlyingSwordEntity sword = new FlyingSwordEntity(level, player, player.getEyePosition());
            // The entity carries a one-count copy, so the thrown sword keeps the stack's
            // components, including the pouch link.
            sword.setItem(stack.copyWithCount(1));
            Vec3 look = player.getLookAngle();
            // Speed 2.5 with zero inaccuracy, so the sword flies exactly along the look.
            sword.shoot(look.x, look.y, look.z, 2.5F, 0.0F);
            level.addFreshEntity(sword);
        }
        // The stack shrinks on both sides, so the client's hand empties at once.
        stack.shrink(1);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
