/*
 * Records talisman marks in both directions: each marked entity's persistent data holds a compound
 * keyed by caster UUID strings, and each caster's holds a compound keyed by target UUID strings.
 * mark writes both sides, then draws a ring of dust particles and plays a chime; removeMark
 * deletes both entries and sprays a short burst. isMarkedBy reads only the target side and
 * targetsMarkedBy only the caster side, so the two stay in step only when changes go through mark
 * and removeMark.
 */
package com.example.immortal_cultivation_mod.spiritual;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.joml.Vector3f;

/** Persistent talisman marks linking a caster to the targets it marked. */
public final class TalismanMarkSystem {
    public static final double RANGE = 300.0D;
    private static final String TARGET_MARK_OWNERS = "immortal_cultivation_mod:talisman_mark_owners";
    private static final String CASTER_MARK_TARGETS = "immortal_cultivation_mod:talisman_mark_targets";
    private static final DustParticleOptions MARK_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.34F), 0.72F);
    private static final DustParticleOptions MARK_CYAN = new DustParticleOptions(new Vector3f(0.48F, 0.94F, 1.0F), 0.58F);

    private TalismanMarkSystem() {
    }

    public static void mark(ServerPlayer caster, LivingEntity target) {
        // getCompound hands back a fresh empty tag when the key is absent, so the put below is
        // what attaches a newly created compound to the entity.
        CompoundTag markers = target.getPersistentData().getCompound(TARGET_MARK_OWNERS);
        markers.putBoolean(caster.getUUID().toString(), true);
        target.getPersistentData().put(TARGET_MARK_OWNERS, markers);

        CompoundTag targets = caster.getPersistentData().getCompound(CASTER_MARK_TARGETS);
        targets.putBoolean(target.getUUID().toString(), true);
        caster.getPersistentData().put(CASTER_MARK_TARGETS, targets);
        // Marking a mob stops it from despawning, so the caster's stored UUID keeps pointing at an
        // entity that still exists.
        if (target instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        emitAppliedSeal(caster.serverLevel(), target);
    }

    public static boolean isMarkedBy(ServerPlayer caster, LivingEntity target) {
        return target.getPersistentData().getCompound(TARGET_MARK_OWNERS).getBoolean(caster.getUUID().toString());
    }

    /**
     * Keys come back in the tag's own key order, and any key that fails to parse as a UUID is
     * skipped instead of aborting the whole list.
     */
    public static List<UUID> targetsMarkedBy(ServerPlayer caster) {
        CompoundTag targets = caster.getPersistentData().getCompound(CASTER_MARK_TARGETS);
        List<UUID> result = new ArrayList<>();
        for (String key : targets.getAllKeys()) {
            try {
                result.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    public static void removeMark(ServerPlayer caster, LivingEntity target) {
        CompoundTag markers = target.getPersistentData().getCompound(TARGET_MARK_OWNERS);
        markers.remove(caster.getUUID().toString());
        // An emptied compound is removed outright rather than stored back, so the entity keeps no
        // empty tag. Removing a mark that was never set still runs both sides and still shows the
        // broken-seal effect.
        if (markers.isEmpty()) {
            target.getPersistentData().remove(TARGET_MARK_OWNERS);
        } else {
            target.getPersistentData().put(TARGET_MARK_OWNERS, markers);
        }
        CompoundTag targets = caster.getPersistentData().getCompound(CASTER_MARK_TARGETS);
        targets.remove(target.getUUID().toString());
        if (targets.isEmpty()) {
            caster.getPersistentData().remove(CASTER_MARK_TARGETS);
        } else {
            caster.getPersistentData().put(CASTER_MARK_TARGETS, targets);
        }
        emitBrokenSeal(caster.serverLevel(), target);
    }

    private static void emitAppliedSeal(ServerLevel level, LivingEntity target) {
        double centerY = target.getY() + target.getBbHeight() * 0.78D;
        // Places 24 dots 15 degrees apart on a circle of radius 0.42 in the X–Y plane at 78% of
        // body height; indices 0, 3, …, 21 (8 dots) are cyan, the other 16 gold.
        for (int index = 0; index < 24; index++) {
            double angle = (6.2831855F * index) / 24.0D;
            double radius = 0.42D;
            level.sendParticles(index % 3 == 0 ? MARK_CYAN : MARK_GOLD,
                target.getX() + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius, target.getZ(),
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), centerY, target.getZ(), 10,
            0.20D, 0.25D, 0.20D, 0.015D);
        // A null player makes the sound play for everyone nearby, including the caster.
        level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS, 0.75F, 1.55F);
    }

    private static void emitBrokenSeal(ServerLevel level, LivingEntity target) {
        // The burst sits 0.25 blocks above the top of the target's bounding box.
        double y = target.getY() + target.getBbHeight() + 0.25D;
        level.sendParticles(MARK_GOLD, target.getX(), y, target.getZ(), 18,
            0.32D, 0.32D, 0.32D, 0.055D);
        level.sendParticles(ParticleTypes.WAX_OFF, target.getX(), y, target.getZ(), 8,
            0.22D, 0.22D, 0.22D, 0.04D);
    }
}
