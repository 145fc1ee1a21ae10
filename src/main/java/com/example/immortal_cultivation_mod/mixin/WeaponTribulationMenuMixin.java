/*
 * Cancels container clicks that would move an item for which WeaponTribulation.active is true.
 * Three stacks are checked: the carried stack, the inventory item picked by a SWAP click's button,
 * and the clicked slot's item. In any menu other than the player's own inventory screen, and for
 * CLONE clicks anywhere, touching such an item cancels the click. In the inventory screen, only
 * putting such an item into a slot not backed by the player inventory is blocked.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class WeaponTribulationMenuMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void protectTrialItem(
            int slotId, int button, ClickType action, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        boolean carriedActive = WeaponTribulation.active(menu.getCarried());
        // For SWAP the button is an inventory index rather than a mouse button, so it is
        // range-checked before the inventory is read.
        boolean swappedActive = action == ClickType.SWAP && button >= 0
                && button < player.getInventory().getContainerSize()
                && WeaponTribulation.active(player.getInventory().getItem(button));
        boolean protectedStack = carriedActive || swappedActive;
        // slotId can be negative, e.g. for a click outside the window, hence the range check
        // before getSlot.
        if (slotId >= 0 && slotId < menu.slots.size()) {
            protectedStack |= WeaponTribulation.active(menu.getSlot(slotId).getItem());
        }
        // CLONE is refused even in the inventory screen because it would copy the protected item.
        if (protectedStack && (action == ClickType.CLONE
                || !(menu instanceof InventoryMenu))) {
            ci.cancel();
            return;
        }
        // In the player inventory, keep trial items out of non-inventory slots (armor, crafting grid).
        if (menu instanceof InventoryMenu && slotId >= 0 && slotId < menu.slots.size()
                && menu.getSlot(slotId).container != player.getInventory()
                && (swappedActive || carriedActive
                && (action == ClickType.PICKUP || action == ClickType.QUICK_CRAFT))) {
            ci.cancel();
        }
    }
}
