/*
 * Adds a player's mental-attack stat to base damage, where non-players add nothing and both terms
 * are floored at zero: base 10 with mentalAttack −3 gives 10, and with 4 gives 14.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ThoughtDamageHelper {
    private ThoughtDamageHelper() {
    }

    public static int bonus(Entity source) {
        return source instanceof Player player
                ? Math.max(0, ModAttachments.getData(player).mentalAttack())
                : 0;
    }

    public static int total(Entity source, int baseDamage) {
        return total(baseDamage, bonus(source));
    }

    public static int total(int baseDamage, int mentalAttack) {
        return Math.max(0, baseDamage) + Math.max(0, mentalAttack);
    }
}
