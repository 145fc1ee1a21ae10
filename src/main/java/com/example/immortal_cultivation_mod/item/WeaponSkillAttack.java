/*
 * Snapshots a weapon's base attack plus injected qi when captured, gives skill damage as a
 * percentage of that power, and charges the injected qi to the original stack no more than once.
 * withWeapon installs a thread-local context just for one hit callback, restoring any outer
 * context afterwards. Damage handlers on the same thread can then check whether a source belongs
 * to the active skill and get the captured copy rather than the held item.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

/** Captures a weapon for a skill hit so damage dealt during that hit resolves against the captured copy. */
public final class WeaponSkillAttack {
    private record Context(WeaponSkillAttack attack, ServerPlayer owner, DamageSource source) {}
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    private final ItemStack original, weapon; private final float power, injectedQi; private boolean paid;

    private WeaponSkillAttack(ItemStack stack) {
        original = stack; weapon = stack.copy();
        injectedQi = QiInfusedWeapon.injectedQiDamage(stack);
        power = (float) Math.max(0.0D, QiInfusedWeapon.baseAttackDamage(stack)) + injectedQi;
    }
    public static WeaponSkillAttack capture(ItemStack stack) { return new WeaponSkillAttack(stack); }
    /**
     * For example, power 20 and percent 150 give 30; a negative percent gives 0.
     */
    public float damage(float percent) { return power * Math.max(0.0F, percent) / 100.0F; }
    public void consumeInjectedQi() {
        if (paid) return; paid = true; QiInfusedWeapon.consumeInjectedQiDamage(original, injectedQi);
    }
    public boolean withWeapon(ServerPlayer owner, DamageSource source, BooleanSupplier hit) {
        // The previous context is saved and restored in finally, so nested skill hits unwind
        // correctly even if the callback throws.
        var previous = ACTIVE.get(); ACTIVE.set(new Context(this, owner, source));
        try { return hit.getAsBoolean(); }
        finally { if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous); }
    }
    public static boolean isCurrentSource(DamageSource source) { var c = ACTIVE.get(); return c != null && c.source == source; }
    public static ItemStack sourceWeapon(ServerPlayer player, DamageSource source) {
        // The owner and source are matched by reference; anything else falls back to the player's
        // current main-hand item.
        var c = ACTIVE.get(); return c != null && c.owner == player && c.source == source ? c.attack.weapon : player.getMainHandItem();
    }
}
