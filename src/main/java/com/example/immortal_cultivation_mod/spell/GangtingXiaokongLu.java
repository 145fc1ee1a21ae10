/*
 * Runs a momentum resource, held between 0 and 100, for players whose active cultivation method
 * passes CultivationMethods.isGangtingXiaokongLu. tick builds or drains momentum from movement,
 * counts consecutive moving ticks in persistent NBT, and turns the stored value into speed and
 * knockback-resistance modifiers, air steering and particles. Damage and cast hooks feed the same
 * value: heavy incoming hits drain it, projectiles can be dodged at high momentum, melee combos
 * and moving wind or thunder casts add to it. Other code reads it through momentum, the multiplier
 * getters and maybeChainLightning; the value itself lives in the cultivation attachment, while
 * timers and counters live under the NBT keys below.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class GangtingXiaokongLu {

    /**
     * CONTINUOUS_MOVEMENT counts consecutive moving ticks. LAST_STAGGER_DRAIN is one game-time
     * stamp shared by the daze drain in tick and the heavy-hit drain in adjustIncomingDamage, so
     * either drain delays the other. LAST_LIGHTNING_CHAIN allows at most one chain per game tick.
     */
    private static final String CONTINUOUS_MOVEMENT = "immortal_cultivation_mod:gangting_continuous_movement";
    private static final String LAST_STAGGER_DRAIN = "immortal_cultivation_mod:gangting_last_stagger_drain";
    private static final String LAST_COMBO_HIT = "immortal_cultivation_mod:gangting_last_combo_hit";
    private static final String COMBO_HITS = "immortal_cultivation_mod:gangting_combo_hits";
    private static final String LAST_LIGHTNING_CHAIN = "immortal_cultivation_mod:gangting_last_lightning_chain";

    /**
     * Fixed modifier ids let updateModifier find and replace the same modifier on every update
     * instead of stacking new ones.
     */
    private static final ResourceLocation MOVEMENT_MODIFIER = id("gangting_movement_speed");
    private static final ResourceLocation KNOCKBACK_MODIFIER = id("gangting_knockback_resistance");

    private GangtingXiaokongLu() {
    }

    /**
     * The tickCount modulo checks assume one call per player tick. Momentum changes every 5 ticks
     * while the method is active, and decays every 20 ticks while it is not.
     */
    public static void tick(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Off-method players lose the modifiers and the movement counter, but leftover momentum
        // still bleeds off by 1 every 20 ticks, so 10 momentum reaches 0 after 200 ticks.
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            clearModifiers(player);
            player.getPersistentData().remove(CONTINUOUS_MOVEMENT);
            if (player.tickCount % 20 == 0 && CultivationMethods.fengleiMomentum(data) > 0.0F) {
                ModAttachments.setData(player,
                        CultivationMethods.withFengleiMomentum(data, CultivationMethods.fengleiMomentum(data) - 1.0F));
            }
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        boolean fastFlight = player.getAbilities().flying || player.isFallFlying();
        // Moving means at least 0.055 blocks per tick horizontally, sprinting, or creative flight
        // or elytra at a total speed of at least 0.08 (0.0064 squared). Because the flight case
        // uses total speed, purely vertical flight also counts.
        boolean moving = horizontalSpeed >= 0.055
                || player.isSprinting()
                || (fastFlight && velocity.lengthSqr() >= 0.0064);
        // The counter rises by one per moving tick, caps at 1200, and drops to 0 on any still
        // tick; 60 ticks is the threshold used below.
        int continuous = moving
                ? Math.min(1200, player.getPersistentData().getInt(CONTINUOUS_MOVEMENT) + 1)
                : 0;
        player.getPersistentData().putInt(CONTINUOUS_MOVEMENT, continuous);

        // Example per 5-tick step: sprinting in combat gives 0.3 + 0.14 + 0.1 = 0.54, and fast
        // flight adds another 0.24. Standing still out of combat gives -0.9 - 0.12 = -1.02, and
        // the result is clamped to 0..100.
        if (player.tickCount % 5 == 0) {
            float momentum = CultivationMethods.fengleiMomentum(data);
            float change;
            if (moving) {
                change = 0.3F;
                if (player.isSprinting()) {
                    change += 0.14F;
                }
                if (fastFlight && velocity.length() >= 0.3) {
                    change += 0.24F;
                }
                if (CombatStateManager.isInCombat(player)) {
                    change += 0.1F;
                }
            } else {
                change = CombatStateManager.isInCombat(player) ? -0.6F : -0.9F;
            }
            // Out of combat, the first 60 ticks of movement lose 0.12, so a fresh walk gains only
            // 0.18 per step instead of 0.3.
            if (!CombatStateManager.isInCombat(player) && continuous < 60) {
                change -= 0.12F;
            }
            float next = Mth.clamp(momentum + change, 0.0F, 100.0F);
            // Near-zero changes skip the write; for example, idling at 0 clamps back to 0 and
            // leaves the attachment untouched. After a write, data is re-read so the code below
            // sees the new value.
            if (Math.abs(next - momentum) >= 0.005F) {
                ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data, next));
                data = ModAttachments.getData(player);
            }
        }

        float momentum = CultivationMethods.fengleiMomentum(data);
        // Knockback resistance needs the 60-tick passive, but the speed modifier depends on
        // momentum alone.
        applyAttributes(player, momentum, moving && continuous >= 60);

        // 赶路加成只在持续行动超过 3 秒后启动，避免短距离移动立刻获得推进。
        if (continuous >= 60) {
            improveAirMovement(player, momentum, horizontalSpeed);
            emitPassiveVfx(player, momentum, velocity);
        }

        // While dazed or posture-broken, momentum loses 15 at most once per 20 game ticks, and
        // this check sees any drain adjustIncomingDamage made more recently.
        if ((player.hasEffect(ModEffects.DAZE) || CombatStateManager.isPostureBroken(player))
                && player.serverLevel().getGameTime() >= player.getPersistentData().getLong(LAST_STAGGER_DRAIN) + 20L) {
            player.getPersistentData().putLong(LAST_STAGGER_DRAIN, player.serverLevel().getGameTime());
            consumeMomentum(player, 15.0F);
        }
    }

    /**
     * Only acts while airborne, out of water and moving at least 0.06 horizontally. Each call adds
     * a push along the horizontal look direction, with 28% of that push applied vertically. At
     * momentum 0 the push is 0.0035 with a speed cap of 0.55; at 100 it is 0.008 with a cap of
     * 1.55. The cap also scales down any faster velocity from other sources.
     */
    private static void improveAirMovement(ServerPlayer player, float momentum, double horizontalSpeed) {
        if (player.onGround() || player.isInWaterOrBubble() || horizontalSpeed < 0.06) {
            return;
        }
        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal direction to normalize, so nothing is
        // added.
        if (horizontalLook.lengthSqr() < 0.00001) {
            return;
        }
        horizontalLook = horizontalLook.normalize();
        double acceleration = 0.0035 + momentum * 0.000045;
        Vec3 next = player.getDeltaMovement().add(horizontalLook.x * acceleration,
                look.y * acceleration * 0.28,
                horizontalLook.z * acceleration);
        double cap = 0.55 + momentum * 0.01;
        if (next.length() > cap) {
            next = next.normalize().scale(cap);
        }
        player.setDeltaMovement(next);
        // Marks the velocity change so it is sent to the client rather than kept only on the
        // server.
        player.hasImpulse = true;
    }

    /**
     * Particle tiers: every 3 ticks, two wind motes circle the player; at 50 or more, thunder and
     * spark bursts every 5 ticks, with larger counts at 75 and 100; on the ground, a ring every 10
     * ticks; at 75 or more, afterimage columns trail behind along the velocity.
     */
    private static void emitPassiveVfx(ServerPlayer player, float momentum, Vec3 velocity) {
        ServerLevel level = player.serverLevel();
        if (player.tickCount % 3 == 0) {
            double phase = player.tickCount * 0.34;
            // The phase advances 0.34 radians per tick, and the second mote is offset by pi and
            // 0.18 higher, so the pair sits on opposite sides of a 0.28 radius circle.
            for (int side = 0; side < 2; side++) {
                double angle = phase + side * Math.PI;
                level.sendParticles(ModParticles.METHOD_QI_WIND.get(),
                        player.getX() + Math.cos(angle) * 0.28,
                        player.getY() + 0.12 + side * 0.18,
                        player.getZ() + Math.sin(angle) * 0.28,
                        1, 0.02, 0.02, 0.02, 0.018);
            }
        }

        if (momentum >= 50.0F && player.tickCount % 5 == 0) {
            level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(),
                    player.getX(), player.getY() + player.getBbHeight() * 0.72, player.getZ(),
                    momentum >= 100.0F ? 5 : 2, 0.38, 0.28, 0.38, 0.035);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    player.getX(), player.getY() + player.getBbHeight() * 0.7, player.getZ(),
                    momentum >= 75.0F ? 3 : 1, 0.32, 0.24, 0.32, 0.05);
        }

        if (player.onGround() && player.tickCount % 10 == 0) {
            emitFootRing(level, player.position().add(0.0, 0.06, 0.0), momentum >= 100.0F ? 1.25 : 0.82);
        }

        if (momentum >= 75.0F && velocity.lengthSqr() > 0.02 && player.tickCount % 2 == 0) {
            Vec3 direction = velocity.normalize();
            // Two images at 75 and four at 100, spaced 0.48 blocks apart against the direction of
            // travel. Each image has four rows that alternate wind and thunder.
            for (int image = 1; image <= (momentum >= 100.0F ? 4 : 2); image++) {
                Vec3 base = player.position().subtract(direction.scale(image * 0.48));
                for (int row = 0; row < 4; row++) {
                    level.sendParticles(row % 2 == 0 ? ModParticles.METHOD_QI_WIND.get() : ModParticles.METHOD_QI_THUNDER.get(),
                            base.x, base.y + 0.22 + row * player.getBbHeight() / 4.5, base.z,
                            1, 0.18, 0.04, 0.18, 0.0);
                }
            }
        }
    }

    private static void emitFootRing(ServerLevel level, Vec3 center, double radius) {
        // 18 points at 20 degree steps; indices 0, 5, 10 and 15 are sparks and the rest are wind.
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0;
            level.sendParticles(i % 5 == 0 ? ParticleTypes.ELECTRIC_SPARK : ModParticles.METHOD_QI_WIND.get(),
                    center.x + Math.cos(angle) * radius,
                    center.y,
                    center.z + Math.sin(angle) * radius,
                    1, 0.0, 0.0, 0.0, 0.025);
        }
    }

    /**
     * Returns the damage to apply. For projectiles, it may return 0 as a dodge: this sidesteps the
     * player, adds 6 momentum and plays effects. Otherwise it returns the amount unchanged and may
     * drain 10 momentum on a heavy hit.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (!(target instanceof ServerPlayer player) || amount <= 0.0F) {
            return amount;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            return amount;
        }
        float momentum = CultivationMethods.fengleiMomentum(data);
        Vec3 movement = player.getDeltaMovement();
        double horizontalSpeed = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        if (source.getDirectEntity() instanceof Projectile
                && momentum >= 50.0F
                && horizontalSpeed >= 0.12) {
            // The dodge chance rises linearly from 5% at 50 momentum to 18% at 100; for example,
            // 75 gives 0.05 + 0.5 * 0.13 = 11.5%.
            float chance = Mth.lerp((momentum - 50.0F) / 50.0F, 0.05F, 0.18F);
            if (player.getRandom().nextFloat() < chance) {
                // Rotating the movement 90 degrees in the horizontal plane gives a sideways
                // direction. The sign is picked at random and the push scaled to 0.18, with a
                // 0.035 lift.
                Vec3 side = new Vec3(-movement.z, 0.0, movement.x);
                if (side.lengthSqr() > 0.00001) {
                    side = side.normalize().scale(player.getRandom().nextBoolean() ? 0.18 : -0.18);
                    player.push(side.x, 0.035, side.z);
                }
                addMomentum(player, 6.0F);
                player.serverLevel().sendParticles(ModParticles.METHOD_QI_WIND.get(),
                        player.getX(), player.getY() + player.getBbHeight() * 0.55, player.getZ(),
                        18, 0.45, 0.55, 0.45, 0.10);
                player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        player.getX(), player.getY() + player.getBbHeight() * 0.55, player.getZ(),
                        8, 0.38, 0.48, 0.38, 0.10);
                player.serverLevel().playSound(null, player.blockPosition(),
                        SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.55F, 1.65F);
                return 0.0F;
            }
        }
        // A hit counts as heavy at 12% of max health, so 2.4 damage for a 20-health player. The
        // drain uses a 10-tick gap on the stamp it shares with the daze drain in tick.
        if (amount >= player.getMaxHealth() * 0.12F) {
            long now = player.serverLevel().getGameTime();
            if (now >= player.getPersistentData().getLong(LAST_STAGGER_DRAIN) + 10L) {
                player.getPersistentData().putLong(LAST_STAGGER_DRAIN, now);
                consumeMomentum(player, 10.0F);
            }
        }
        return amount;
    }

    /**
     * Only direct player attacks count. A hit within 35 ticks of the previous one extends the
     * combo up to 8, otherwise it restarts at 1; the first hit ever also starts at 1, since the
     * stored time defaults to 0. The gain is 1 + hits * 0.35, so 1.35 for the first hit and 3.8
     * for the eighth.
     */
    public static void onDamageApplied(ServerPlayer player, LivingEntity target, DamageSource source, float damage) {
        if (damage <= 0.0F || !source.is(DamageTypes.PLAYER_ATTACK)) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        long previous = player.getPersistentData().getLong(LAST_COMBO_HIT);
        int hits = now - previous <= 35L
                ? Math.min(8, player.getPersistentData().getInt(COMBO_HITS) + 1)
                : 1;
        player.getPersistentData().putLong(LAST_COMBO_HIT, now);
        player.getPersistentData().putInt(COMBO_HITS, hits);
        addMomentum(player, 1.0F + hits * 0.35F);

        // Data is re-read so this hit's gain counts toward the 25 threshold. The push strength is
        // windForceMultiplier minus 1, giving 0.018 horizontal at 25 momentum and 0.063 at 100.
        if (CultivationMethods.fengleiMomentum(ModAttachments.getData(player)) >= 25.0F) {
            Vec3 away = target.position().subtract(player.position());
            if (away.lengthSqr() > 0.00001) {
                double strength = windForceMultiplier(player) - 1.0;
                target.push(away.normalize().x * strength * 0.18,
                        0.025,
                        away.normalize().z * strength * 0.18);
            }
        }
    }

    /**
     * Unknown spell ids and other methods are ignored. The element string is split on commas and
     * trimmed, and any token equal to either of the two tags below qualifies.
     */
    public static void onTechniqueCast(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null || !CultivationMethods.isGangtingXiaokongLu(ModAttachments.getData(player).activeCultivationMethod())) {
            return;
        }
        boolean windOrThunder = Arrays.stream(spell.element().split(",")).map(String::trim).anyMatch(element ->
                "风".equals(element) || "雷".equals(element));
        if (!windOrThunder) {
            return;
        }
        // This moving test is looser than the one in tick: sprinting, creative flight, or a
        // horizontal speed of at least 0.1.
        boolean moving = player.isSprinting()
                || player.getAbilities().flying
                || player.getDeltaMovement().horizontalDistanceSqr() >= 0.01;
        if (moving) {
            addMomentum(player, 5.0F);
        }
    }

    /**
     * Needs at least 50 momentum, and momentum reads 0 for non-players and for other methods. The
     * chance is 20%, 35% at 75, and 55% at 100. The chain jumps to the living combat enemy nearest
     * the struck target within 5 blocks, excluding the player and the struck target, and deals 45%
     * of the source damage.
     */
    public static void maybeChainLightning(LivingEntity owner, LivingEntity struck, float sourceDamage) {
        if (!(owner instanceof ServerPlayer player) || sourceDamage <= 0.0F || !struck.isAlive()) {
            return;
        }
        float momentum = momentum(player);
        if (momentum < 50.0F) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (player.getPersistentData().getLong(LAST_LIGHTNING_CHAIN) == now) {
            return;
        }
        float chance = momentum >= 100.0F ? 0.55F : (momentum >= 75.0F ? 0.35F : 0.2F);
        if (player.getRandom().nextFloat() >= chance) {
            return;
        }
        LivingEntity chained = player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        struck.getBoundingBox().inflate(5.0),
                        target -> target != player && target != struck && target.isAlive()
                                && NpcProfile.isCombatEnemy(player, target)).stream()
                .min(Comparator.comparingDouble(struck::distanceToSqr))
                .orElse(null);
        // If the forcefield intercepts the path, the chain is dropped without setting the per-tick
        // stamp.
        if (chained == null || ForcefieldCenterBehavior.interceptAttackPath(player,
                struck.getBoundingBox().getCenter(), chained.getBoundingBox().getCenter(),
                sourceDamage * 0.45F)) {
            return;
        }
        // The stamp is written before hurt, so a chain re-entered in the same tick from this
        // damage is stopped by the check above.
        player.getPersistentData().putLong(LAST_LIGHTNING_CHAIN, now);
        chained.hurt(player.damageSources().indirectMagic(player, player), sourceDamage * 0.45F);
        ElementalSpellVfx.line(player.serverLevel(), struck.getBoundingBox().getCenter(),
                chained.getBoundingBox().getCenter(), ParticleTypes.ELECTRIC_SPARK, 0.18);
        ElementalSpellVfx.line(player.serverLevel(), struck.getBoundingBox().getCenter(),
                chained.getBoundingBox().getCenter(), ModParticles.METHOD_QI_THUNDER.get(), 0.30);
    }

    /**
     * Gains apply only while the method is active and are clamped to 100.
     */
    public static void addMomentum(ServerPlayer player, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            return;
        }
        float next = Mth.clamp(CultivationMethods.fengleiMomentum(data) + amount, 0.0F, 100.0F);
        ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data, next));
    }

    /**
     * Unlike addMomentum there is no method check, so drains clamp at 0 for anyone.
     */
    public static void consumeMomentum(ServerPlayer player, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float next = Mth.clamp(CultivationMethods.fengleiMomentum(data) - amount, 0.0F, 100.0F);
        ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data, next));
    }

    /**
     * Returns 0 for non-server-players and for other methods, which makes each multiplier below
     * fall back to 1.0.
     */
    public static float momentum(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return 0.0F;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        return CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())
                ? CultivationMethods.fengleiMomentum(data) : 0.0F;
    }

    /**
     * 1.15 from 75 momentum and 1.25 at 100.
     */
    public static float thunderPowerMultiplier(LivingEntity entity) {
        float momentum = momentum(entity);
        if (momentum >= 100.0F) {
            return 1.25F;
        }
        return momentum >= 75.0F ? 1.15F : 1.0F;
    }

    public static float windRadiusMultiplier(LivingEntity entity) {
        return momentum(entity) >= 100.0F ? 1.20F : 1.0F;
    }

    /**
     * 1.10 from 25, 1.22 from 75, 1.35 at 100; onDamageApplied uses the part above 1 as its push
     * strength.
     */
    public static float windForceMultiplier(LivingEntity entity) {
        float momentum = momentum(entity);
        if (momentum >= 100.0F) {
            return 1.35F;
        }
        if (momentum >= 75.0F) {
            return 1.22F;
        }
        return momentum >= 25.0F ? 1.10F : 1.0F;
    }

    /**
     * Speed rises by 10% of the total per 25-momentum tier, so 60 momentum gives 0.20, meaning 20%
     * faster. Knockback resistance gets +0.20 only with the passive active and a horizontal speed
     * of at least 0.12 (0.0144 squared).
     */
    private static void applyAttributes(ServerPlayer player, float momentum, boolean passiveActive) {
        double speed = momentum >= 100.0F ? 0.40
                : momentum >= 75.0F ? 0.30
                : momentum >= 50.0F ? 0.20
                        : momentum >= 25.0F ? 0.10 : 0.0;
        updateModifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_MODIFIER, speed,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_MODIFIER,
                passiveActive && player.getDeltaMovement().horizontalDistanceSqr() >= 0.0144 ? 0.20 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * An amount of 0 makes updateModifier remove the modifier without adding a new one.
     */
    private static void clearModifiers(ServerPlayer player) {
        updateModifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_MODIFIER, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        updateModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_MODIFIER, 0.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Leaves an existing modifier alone when its amount is within 0.0001 of the target, so
     * unchanged ticks cause no churn. Otherwise it removes the old one and adds a transient
     * replacement unless the new amount is near zero.
     */
    private static void updateModifier(LivingEntity entity,
                                       Holder<Attribute> attribute,
                                       ResourceLocation id,
                                       double amount,
                                       AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001) {
            return;
        }
        if (existing != null) {
            instance.removeModifier(id);
        }
        if (Math.abs(amount) > 0.0001) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Builds ids in the mod namespace for the modifier constants.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
