// Stand-in for Curios's SlotResult: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
