// Stand-in for Minecraft's ItemFrame: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    public ItemStack getItem() { return item; }
    /**
     * Keeps the stack as given; Minecraft stores a one-item copy.
     */
    public void setItem(ItemStack stack) { item = stack; }
}
