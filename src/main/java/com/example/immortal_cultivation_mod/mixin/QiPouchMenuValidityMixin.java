/*
 * Applies the same remote pouch exception to the static stillValid helper that block-bound
 * container menus call, and vetoes clicks that QiPouchWorld flags as moving the open pouch. Both
 * hooks run at HEAD. The validity hook can only force true and leaves every other case to the
 * original check. The click hook cancels the whole click, so no slot changes at all.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
public abstract class QiPouchMenuValidityMixin {

    @Inject(method = "stillValid", at = @At("HEAD"), cancellable = true)
    private static void immortalCultivation$allowRemotePouchMenu(ContainerLevelAccess access,
                                                                 Player player,
                                                                 Block targetBlock,
                                                                 CallbackInfoReturnable<Boolean> callback) {
        // targetBlock is not consulted here: any position QiPouchWorld accepts counts, and an
        // access with no level or position yields false.
        boolean pouchBlock = access.evaluate(
                (level, pos) -> QiPouchWorld.isRemoteInteraction(player, level, pos),
                false
        );
        if (pouchBlock) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$keepOpenPouchOutOfItsOwnWorld(int slotId,
                                                                  int button,
                                                                  ClickType clickType,
                                                                  Player player,
                                                                  CallbackInfo callback) {
        // Passes the menu itself with the raw slot id, button and click type, so every kind of
        // click reaching clicked is judged by QiPouchWorld.
        if (QiPouchWorld.blocksSessionPouchMove(
                player,
                (AbstractContainerMenu) (Object) this,
                slotId,
                button,
                clickType
        )) {
            callback.cancel();
        }
    }
}
