// Stand-in for Minecraft's AbstractArrow: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    /**
     * Fixed at 2 here; Minecraft lets it be set.
     */
    private double baseDamage = 2.0D;

    private ItemStack pickupItem = ItemStack.EMPTY;
    private ItemStack firedFromWeapon = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) { this(type, level); setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ()); setOwner(owner); this.pickupItem = pickupItem.copy(); if (firedFromWeapon != null) this.firedFromWeapon = firedFromWeapon.copy(); }

    public double getBaseDamage() { return baseDamage; }
    @Override public ItemStack getWeaponItem() { return firedFromWeapon; }
}
