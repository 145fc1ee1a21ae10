/*
 * Computes a caster's final spell damage. Players add their magic attack, then scale it by
 * spirit-root affinity and, for thunder spells, by a thunder multiplier. Cultivation NPCs add
 * their attack damage and double it when a spirit root matches the spell. Any living caster with
 * the spell-damage-boost effect gets a final ×1.5.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import java.util.Arrays;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class SpellDamageHelper {
    public static float damage(Entity owner, float baseDamage, ModSpells.SpellDef spell) {
        float damage = baseDamage;

        if (owner instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            damage += (float) data.magicAttack();

            if (spell != null) {
                damage *= SpiritRoots.damageMultiplier(data, spell);

                // An element may list several comma-separated parts, and any trimmed part equal to
                // 雷 applies the thunder multiplier.
                if (spell.element().split(",").length > 0 && Arrays.stream(spell.element().split(",")).map(String::trim).anyMatch(part -> "雷".equals(part))) {
                    damage *= GangtingXiaokongLu.thunderPowerMultiplier(player);
                }
            }
        } else if (owner instanceof PathfinderMob mob && mob instanceof CultivationNpc npc) {
            damage += (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
            if (spell != null && SpiritRoots.matchesAny(NpcProfile.spiritRootIds(mob, npc.npcArchetype()), spell.element())) {
                damage *= 2.0F;
            }
        }

        // This applies last, so it scales the whole total: base 10 plus 4 magic attack with no
        // other multiplier becomes 21.
        if (owner instanceof LivingEntity living && living.hasEffect(ModEffects.SPELL_DAMAGE_BOOST)) {
            damage *= 1.5F;
        }
        return damage;
    }
}
