// Stand-in for Minecraft's ProjectileWeaponItem: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Unlike Minecraft, this declares no abstract projectile methods.
     */
    public ProjectileWeaponItem(Properties properties) { super(properties); }
}
