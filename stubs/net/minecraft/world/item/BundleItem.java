// Stand-in for Minecraft's BundleItem: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

public class BundleItem extends Item {
    public BundleItem(Properties properties) { super(properties); }
}
