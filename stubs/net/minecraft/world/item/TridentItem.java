// Stand-in for Minecraft's TridentItem: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

/**
 * Only the constructor is kept; Minecraft's TridentItem also handles throwing.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
