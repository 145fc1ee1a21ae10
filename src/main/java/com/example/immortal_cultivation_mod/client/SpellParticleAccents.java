/*
 * Spawns small client-side particle accents for spell trails and impacts, choosing a particle type
 * and tint from the spell id and its element. trail and burst only pick velocity, count and a
 * clamped spread size, then hand off to emit. emit skips distant, paused or minimal-particle cases
 * and draws from a per-tick budget shared by all calls.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class SpellParticleAccents {
    /**
     * The level is held weakly, and tick starts at Long.MIN_VALUE so the first call always resets
     * the budget.
     */
    private static WeakReference<ClientLevel> world = new WeakReference<>(null); private static long tick = Long.MIN_VALUE; private static int remaining;
    private SpellParticleAccents() {}

    static void trail(String id, Vec3 pos, Vec3 dir, long age, double radius) {
        // A trail fires only when game time plus age is a multiple of 3, so trails of different
        // ages spawn on different ticks.
        ClientLevel level = Minecraft.getInstance().level; if (level != null && Math.floorMod(level.getGameTime() + age, 3) == 0)
            emit(id, pos, dir.scale(-.07), 2, Math.min(1.8, Math.max(.1, radius)));
    }
    /**
     * A burst pushes 10 particles gently along the surface normal, with spread clamped to .2..2.5.
     */
    static void burst(String id, Vec3 pos, Vec3 normal, double radius) { emit(id, pos, normal.scale(.035), 10, Math.min(2.5, Math.max(.2, radius))); }

    private static void emit(String id, Vec3 center, Vec3 velocity, int count, double size) {
        Minecraft mc = Minecraft.getInstance(); ClientLevel level = mc.level;
        // 2304 is 48 squared, so sources more than 48 blocks from the player are skipped.
        if (level == null || mc.player == null || mc.isPaused() || !Double.isFinite(size) || center.distanceToSqr(mc.player.position()) > 2304
                || mc.options.particles().get() == ParticleStatus.MINIMAL) return;
        // Per-tick particle budget, reset when the level or game time changes
        if (world.get() != level || tick != level.getGameTime()) {
            world = new WeakReference<>(level); tick = level.getGameTime();
            // With a budget of 32, three bursts use 30 particles and a fourth gets only 2.
            remaining = mc.options.particles().get() == ParticleStatus.DECREASED ? 10 : 32;
        }
        // Effect ids are mapped onto spell ids for the definition lookup, and unknown ids pass
        // through unchanged.
        String spell = switch (id) {
            case "puddle", "water1", "water2", "water3" -> "sliding_water"; case "ice1", "ice2" -> "bingzhui_yu";
            case "beam" -> "beam"; case "ball" -> "light_beam_attack"; case "flying_sword" -> "liuguang_jianying";
            default -> id; };
        ModSpells.SpellDef spellDef = ModSpells.get(spell); String element = spellDef == null ? "" : spellDef.element();
        boolean blood = element.contains("血") || spell.startsWith("xue"), lightning = element.contains("雷") || spell.contains("lei");
        // The first matching test wins, so a void match outranks any element tested below it.
        SimpleParticleType type = spell.contains("kong") || element.contains("暗") ? ModParticles.SPELL_VOID.get()
            : element.contains("火") || spell.equals("fireball") ? ModParticles.AMBIENT_EMBER.get()
            : element.contains("冰") || element.contains("水") || id.startsWith("ice") || id.startsWith("water") || id.equals("puddle") ? ModParticles.AMBIENT_FROST.get()
            : element.contains("木") ? ModParticles.AMBIENT_LEAF.get()
            : element.contains("土") || spell.equals("zhenshan_palm") ? ModParticles.AMBIENT_ASH.get()
            : lightning || spell.contains("jian") || spell.equals("lingbeng") ? ModParticles.SPELL_SPARK.get()
            : ModParticles.AMBIENT_SPIRIT.get();
        // Both the loop count and the shared budget shrink on each pass, so the loop stops at
        // whichever runs out first.
        for (int i = 0; i < count && remaining > 0; ++i, --remaining) {
            // The offset is uniform in a cube of side size centred on the source.
            RandomSource r = level.random; Vec3 offset = new Vec3(r.nextDouble() - .5, r.nextDouble() - .5, r.nextDouble() - .5).scale(size);
            // Velocity gains 4% of the offset, which spreads particles outward, plus a small
            // upward lift.
            Vec3 at = center.add(offset), v = velocity.add(offset.scale(.04)).add(0, .008, 0);
            Particle particle = mc.particleEngine.createParticle(type, at.x, at.y, at.z, v.x, v.y, v.z);
            // Lifetime is 18 to 32 ticks, and the blood tint wins over lightning when both apply.
            if (particle != null) { particle.setLifetime(18 + r.nextInt(15)); if (blood) particle.setColor(1, .1F, .18F); else if (lightning) particle.setColor(.8F, .5F, 1); }
        }
    }
}
