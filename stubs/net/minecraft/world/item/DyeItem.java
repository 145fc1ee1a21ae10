// Stand-in for Minecraft's DyeItem: an item that carries a dye colour.
package net.minecraft.world.item;

public class DyeItem extends Item {
    private final DyeColor dyeColor;
    public DyeItem(DyeColor dyeColor, Item.Properties properties) { super(properties); this.dyeColor = dyeColor; }
    public DyeColor getDyeColor() { return dyeColor; }
}
