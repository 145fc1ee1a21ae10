/*
 * Keeps item combiner menus, such as anvils and smithing tables, valid when QiPouchWorld reports
 * the player's use of that position as a remote pouch interaction.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemCombinerMenu.class)
public abstract class QiPouchItemCombinerValidityMixin {

    @Shadow
    @Final
    protected ContainerLevelAccess access;

    @Inject(method = "stillValid", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$allowRemotePouchCombiner(Player player,
                                                               CallbackInfoReturnable<Boolean> callback) {
        // Without a level and position, the access yields the false default and the normal
        // distance check runs. A true result skips that check and keeps the menu open.
        boolean pouchBlock = access.evaluate(
                (level, pos) -> QiPouchWorld.isRemoteInteraction(player, level, pos),
                false
        );
        if (pouchBlock) {
            callback.setReturnValue(true);
        }
    }
}
