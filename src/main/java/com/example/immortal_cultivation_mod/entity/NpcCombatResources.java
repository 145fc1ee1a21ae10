/*
 * Manages an NPC's combat consumables and last-resort abilities. These are pills and utility
 * talismans drawn from its stored inventory by purpose, a safe blink destination, a timed talisman
 * shield that soaks damage, per-tick pill qi regeneration, blood burning for qi, and artifact
 * detonation. Cooldowns and shield state live in the cultivation profile under
 * "ResourceReady.<purpose>", "TalismanShield" and "ShieldUntil", while pill timing reads the
 * persistent "NextCultivationPill" value. Healing takes two steps: healingPill reserves a one-item
 * copy, and finishHealingPill later finds a matching stack and consumes it. use refuses HEALTH.
 * The absorb listener runs at lowest priority, so the shield sees damage after higher-priority
 * listeners have scaled it.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatResources {
    /**
     * The constant's name becomes the cooldown key suffix, for example "ResourceReady.SHIELD".
     */
    public enum Purpose {ESCAPE, SHIELD, CLEANSE, QI, HEALTH}

    private NpcCombatResources() {
    }

    /**
     * The cast assumes the NPC is a CultivationNpc; every caller here passes one through.
     */
    private static String archetype(PathfinderMob npc) {
        return ((CultivationNpc) npc).npcArchetype();
    }

    /**
     * Checks the same control effects as the combat reactions plus SPIRIT_SEAL, and blocks every
     * resource in this class.
     */
    private static boolean sealed(PathfinderMob npc) {
        return npc.hasEffect(ModEffects.DINGSHEN) || npc.hasEffect(ModEffects.SPIRIT_SEAL) || npc.hasEffect(ModEffects.FROZEN) || npc.hasEffect(ModEffects.FROZEN_QI) || npc.hasEffect(ModEffects.DAZE);
    }

    /**
     * Only reports whether some stack could serve the purpose; nothing is consumed or put on
     * cooldown.
     */
    public static boolean available(PathfinderMob npc, Purpose purpose, Vec3 destination) {
        if (sealed(npc)) {
            return false;
        }
        for (ItemStack stack : NpcProfile.inventory(npc)) {
            if (usable(npc, stack, purpose, destination)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The per-purpose cooldown is checked first and applies to every stack. Pills are matched by
     * their alchemy effects, and every other purpose needs a utility talisman.
     */
    private static boolean usable(PathfinderMob npc, ItemStack stack, Purpose purpose, Vec3 destination) {
        if (stack.isEmpty()) {
            return false;
        }
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = npc.level().getGameTime();
        if (profile.getLong("ResourceReady." + purpose) > now) {
            return false;
        }
        if (purpose == Purpose.HEALTH) {
            AlchemyChemistry.Dose health = PillData.effects(stack).get(AlchemyChemistry.Effect.HEALTH);
            // The NPC must be under 80% health, so an NPC with 50 max health must be below 40. The
            // shared pill cooldown must also be over, and no health effect may already be running.
            return health != null && health.amount() > 0.0D && npc.getHealth() < npc.getMaxHealth() * 0.8D
                && npc.getPersistentData().getLong("NextCultivationPill") <= now && !AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.HEALTH);
        }
        if (purpose == Purpose.QI) {
            // Qi pills are used only below half of maximum qi, when the pill cooldown is over, and
            // when no qi effect is active.
            return PillData.effects(stack).containsKey(AlchemyChemistry.Effect.QI) && npc.getPersistentData().getLong("NextCultivationPill") <= now
                && !AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.QI) && NpcProfile.qi(npc, archetype(npc)) < NpcProfile.maxQi(npc, archetype(npc)) * 0.5D;
        }
        if (!(stack.getItem() instanceof UtilityTalismanItem talisman)) {
            return false;
        }
        return switch (purpose) {
            // Void escape is usable only if a blink spot exists, which runs the full destination
            // scan for each candidate stack. Short travel needs a destination and no existing
            // speed effect.
            case ESCAPE -> talisman.kind() == UtilityTalismanItem.Kind.VOID_ESCAPE
                ? blinkDestination(npc) != null
                : talisman.kind() == UtilityTalismanItem.Kind.SHORT_DIVINE_TRAVEL && destination != null && !npc.hasEffect(MobEffects.MOVEMENT_SPEED);
            // A shield talisman is never spent while an unexpired shield is still up.
            case SHIELD -> shield(npc) <= 0.0F && (talisman.kind() == UtilityTalismanItem.Kind.THIN_GOLD_SHIELD || talisman.kind() == UtilityTalismanItem.Kind.GOLDEN_BODY_SHIELD);
            case CLEANSE -> talisman.kind() == UtilityTalismanItem.Kind.CLEAN_DUST && (npc.isOnFire() || npc.hasEffect(MobEffects.BLINDNESS) || npc.hasEffect(MobEffects.DARKNESS))
                || talisman.kind() == UtilityTalismanItem.Kind.CALM_SOUL && (npc.hasEffect(MobEffects.DARKNESS) || npc.hasEffect(MobEffects.CONFUSION));
            default -> false;
        };
    }

    /**
     * Returns a one-item copy of the first usable pill and leaves the inventory untouched.
     */
    static ItemStack healingPill(PathfinderMob npc) {
        if (sealed(npc)) {
            return ItemStack.EMPTY;
        }
        for (ItemStack candidate : NpcProfile.inventory(npc)) {
            if (usable(npc, candidate, Purpose.HEALTH, null)) {
                return candidate.copyWithCount(1);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Between reserving and finishing, health, cooldowns or the inventory may have changed. So the
     * stack is matched by item and components, and the usable check is repeated.
     */
    static boolean finishHealingPill(PathfinderMob npc, ItemStack reserved) {
        if (!(npc.level() instanceof ServerLevel) || sealed(npc) || reserved.isEmpty()) {
            return false;
        }
        List<ItemStack> inventory = NpcProfile.inventory(npc);
        for (ItemStack stack : inventory) {
            if (ItemStack.isSameItemSameComponents(stack, reserved) && usable(npc, stack, Purpose.HEALTH, null)) {
                if (!AlchemyEffects.consume(npc, stack)) {
                    return false;
                }
                // The list entry is shrunk in place and written back, because otherwise the stored
                // inventory would keep the pill.
                stack.shrink(1);
                CompoundTag profile = NpcProfile.cultivationProfile(npc);
                NpcProfile.writeInventory(npc, profile, inventory);
                // Healing uses a 100-tick cooldown, longer than the 40 ticks that use applies to
                // other purposes.
                profile.putLong("ResourceReady.HEALTH", npc.level().getGameTime() + 100L);
                npc.playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
                return true;
            }
        }
        return false;
    }

    /**
     * Spends the first usable stack for the purpose and returns whether anything was used. A
     * failed pill or a missing blink spot returns false without shrinking the stack.
     */
    public static boolean use(PathfinderMob npc, Purpose purpose, Vec3 destination) {
        if (purpose == Purpose.HEALTH || !(npc.level() instanceof ServerLevel level) || sealed(npc)) {
            return false;
        }
        List<ItemStack> inventory = NpcProfile.inventory(npc);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = level.getGameTime();
        for (ItemStack stack : inventory) {
            if (!usable(npc, stack, purpose, destination)) {
                continue;
            }
            if (purpose == Purpose.QI) {
                if (!AlchemyEffects.consume(npc, stack)) {
                    return false;
                }
            } else {
                UtilityTalismanItem.Kind kind = ((UtilityTalismanItem) stack.getItem()).kind();
                switch (kind) {
                    case VOID_ESCAPE -> {
                        Vec3 jump = blinkDestination(npc);
                        if (jump == null) {
                            return false;
                        }
                        // Navigation is stopped and velocity and fall distance are cleared, so the
                        // NPC does not keep walking or falling after the jump, nor carry stored
                        // fall damage.
                        npc.getNavigation().stop();
                        npc.teleportTo(jump.x, jump.y, jump.z);
                        npc.setDeltaMovement(Vec3.ZERO);
                        npc.fallDistance = 0.0F;
                    }
                    case SHORT_DIVINE_TRAVEL -> {
                        // Speed at amplifier 7 and Jump at amplifier 2 last 600 ticks. usable has
                        // already ensured the destination is not null.
                        npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 7));
                        npc.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 2));
                        npc.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.2D);
                    }
                    case THIN_GOLD_SHIELD, GOLDEN_BODY_SHIELD -> {
                        // Example with 100 max health: a thin gold shield holds 201 for 300 ticks,
                        // while a golden body shield holds 601 for 500 ticks.
                        profile.putFloat("TalismanShield", (kind == UtilityTalismanItem.Kind.THIN_GOLD_SHIELD ? 200 : 600) + npc.getMaxHealth() * 0.01F);
                        profile.putLong("ShieldUntil", now + (kind == UtilityTalismanItem.Kind.THIN_GOLD_SHIELD ? 300 : 500));
                    }
                    case CLEAN_DUST -> {
                        npc.clearFire();
                        npc.removeEffect(MobEffects.BLINDNESS);
                        npc.removeEffect(MobEffects.DARKNESS);
                    }
                    case CALM_SOUL -> {
                        npc.removeEffect(MobEffects.DARKNESS);
                        npc.removeEffect(MobEffects.CONFUSION);
                    }
                    default -> {
                        return false;
                    }
                }
            }
            stack.shrink(1);
            NpcProfile.writeInventory(npc, profile, inventory);
            // Every non-health purpose then shares the same 40-tick cooldown.
            profile.putLong("ResourceReady." + purpose, now + 40L);
            level.sendParticles(purpose == Purpose.SHIELD ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.CLOUD, npc.getX(), npc.getY() + 1.0D, npc.getZ(), 24, 0.7D, 0.8D, 0.7D, 0.03D);
            return true;
        }
        return false;
    }

    static Vec3 blinkDestination(PathfinderMob npc) {
        if (sealed(npc)) {
            return null;
        }
        LivingEntity target = npc.getTarget();
        // Flees directly away from a visible target, or otherwise along the look direction. Both
        // are flattened to the horizontal plane, and +X is used when nothing horizontal remains,
        // for example when looking straight down.
        Vec3 direction = target != null && npc.hasLineOfSight(target) ? npc.position().subtract(target.position()) : npc.getLookAngle();
        direction = new Vec3(direction.x, 0.0D, direction.z).normalize();
        if (direction.lengthSqr() < 0.1D) {
            direction = new Vec3(1.0D, 0.0D, 0.0D);
        }
        for (int turn = 0; turn < 9; turn++) {
            // Nine headings run from -80 to +80 degrees in 20-degree steps, starting at -80, so
            // the straight-ahead heading is tried fifth. Each heading tries distances 20, 16 and
            // 12 and height offsets +2 down to -3, which is up to 162 spots. The first spot that
            // passes all checks wins.
            double angle = (turn - 4) * Math.PI / 9.0D;
            // Rotates the horizontal direction about the vertical axis by the angle.
            Vec3 side = new Vec3(direction.x * Math.cos(angle) - direction.z * Math.sin(angle), 0.0D, direction.x * Math.sin(angle) + direction.z * Math.cos(angle));
            for (int distance = 20; distance >= 12; distance -= 4) {
                for (int vertical = 2; vertical >= -3; vertical--) {
                    Vec3 destination = npc.position().add(side.scale(distance)).add(0.0D, vertical, 0.0D);
                    BlockPos feet = BlockPos.containing(destination);
                    // A spot is rejected if its chunk is unloaded or it lies outside the border,
                    // lacks a sturdy floor, has fluid at the feet or floor, or sits on magma. It
                    // is also rejected if the body would collide, the place is dangerous or cut
                    // off by a forcefield, or the line from the eyes to eye height at the spot
                    // hits a block.
                    if (!npc.level().hasChunkAt(feet) || !npc.level().getWorldBorder().isWithinBounds(feet)
                        || !npc.level().getBlockState(feet.below()).isFaceSturdy(npc.level(), feet.below(), Direction.UP)
                        || !npc.level().getFluidState(feet).isEmpty() || !npc.level().getFluidState(feet.below()).isEmpty()
                        || npc.level().getBlockState(feet.below()).is(Blocks.MAGMA_BLOCK)
                        || !npc.level().noCollision(npc, npc.getBoundingBox().move(destination.subtract(npc.position())))
                        || CenterEffectSupport.isDangerousPosition(npc, destination)
                        || CenterEffectSupport.isForcefieldRouteBlocked(npc, npc.position(), destination)
                        || npc.level().clip(new ClipContext(npc.getEyePosition(), destination.add(0.0D, npc.getEyeHeight(), 0.0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc)).getType() != HitResult.Type.MISS) {
                        continue;
                    }
                    return destination;
                }
            }
        }
        return null;
    }

    /**
     * Once ShieldUntil has passed, the stored amount stays in the tag but reads as 0.
     */
    public static float shield(LivingEntity entity) {
        if (!(entity instanceof PathfinderMob npc) || !(entity instanceof CultivationNpc)) {
            return 0.0F;
        }
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        return profile.getLong("ShieldUntil") > entity.level().getGameTime() ? profile.getFloat("TalismanShield") : 0.0F;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void absorb(LivingIncomingDamageEvent event) {
        // shield returns more than zero only for a PathfinderMob, which is why the later cast
        // holds. Example: a shield of 201 against a 300 hit absorbs 201, passes 99, and leaves 0.
        float remaining = shield(event.getEntity());
        if (remaining <= 0.0F || event.getAmount() <= 0.0F) {
            return;
        }
        float absorbed = Math.min(remaining, event.getAmount());
        PathfinderMob npc = (PathfinderMob) event.getEntity();
        NpcProfile.cultivationProfile(npc).putFloat("TalismanShield", remaining - absorbed);
        event.setAmount(event.getAmount() - absorbed);
    }

    static void tick(PathfinderMob npc) {
        AlchemyEffects.tickLiving(npc);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = npc.level().getGameTime();
        // A PillNext of 0 means nothing is scheduled. While PillUntil has not passed, PillRate qi
        // is restored once every 20 ticks.
        if (profile.getLong("PillUntil") >= now && profile.getLong("PillNext") > 0 && profile.getLong("PillNext") <= now) {
            NpcProfile.restoreQi(npc, archetype(npc), profile.getInt("PillRate"));
            profile.putLong("PillNext", now + 20L);
        }
        // While a shield is up, shield particles appear every 10 ticks.
        if (shield(npc) > 0.0F && now % 10L == 0L && npc.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, npc.getX(), npc.getY() + 1.0D, npc.getZ(), 6, 0.6D, 0.8D, 0.6D, 0.01D);
        }
    }

    static boolean burnEssence(PathfinderMob npc) {
        if (NpcProfile.isSparring(npc) || sealed(npc)) {
            return false;
        }
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = npc.level().getGameTime();
        boolean learned = NpcProfile.learnedSpellIds(npc, archetype(npc)).contains("xue_guiyuan_shu") || profile.getString("Method").equals("blood_demon_huashen");
        int maxQi = NpcProfile.maxQi(npc, archetype(npc));
        float healthCost = Math.max(1.0F, npc.getMaxHealth() * 0.04F);
        // Requires the blood spell or method, an expired cooldown, and Age above 5. Health must
        // exceed the cost, and qi must be at most 35% of maximum.
        if (!learned || profile.getLong("BloodBurnReady") > now || profile.getInt("Age") <= 5 || npc.getHealth() <= healthCost || NpcProfile.qi(npc, archetype(npc)) > maxQi * 0.35D) {
            return false;
        }
        // Example with 60 max health and 100 max qi: the NPC loses 5 Age and 2.4 health, gains 35
        // qi, and cannot repeat this for 200 ticks.
        profile.putInt("Age", profile.getInt("Age") - 5);
        npc.setHealth(npc.getHealth() - healthCost);
        NpcProfile.restoreQi(npc, archetype(npc), Math.max(1, (int) (maxQi * 0.35D)));
        profile.putLong("BloodBurnReady", now + 200L);
        revealFrenzy(npc);
        return true;
    }

    static boolean detonateArtifact(PathfinderMob npc, LivingEntity target) {
        // The target must be visible and within 5 blocks, since the squared distance limit is 25.
        if (NpcProfile.isSparring(npc) || sealed(npc) || !npc.hasLineOfSight(target) || npc.distanceToSqr(target) > 25.0D) {
            return false;
        }
        ItemStack weapon = npc.getMainHandItem();
        double storedQi = QiInfusedWeapon.getQi(weapon);
        if (weapon.isEmpty() || !QiInfusedWeapon.supportsOutwardQi(weapon) || storedQi <= 0.0D) {
            return false;
        }
        // Any living ally within 6 blocks blocks the detonation entirely.
        if (!npc.level().getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(6.0), entity -> entity != npc && entity.isAlive() && NpcProfile.areCombatAllies(npc, entity)).isEmpty()) {
            return false;
        }
        // Stored qi is read before the artifact is consumed. Example: attack 5 and 30 stored qi
        // give min(20, 18) = 18 damage.
        float damage = (float) Math.min(npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 4.0D, storedQi * 0.6D);
        if (damage <= 0.0F || !NpcProfile.consumeEquippedArtifact(npc)) {
            return false;
        }
        revealFrenzy(npc);
        ((ServerLevel) npc.level()).sendParticles(ParticleTypes.EXPLOSION_EMITTER, npc.getX(), npc.getY() + 1.0D, npc.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        for (LivingEntity enemy : npc.level().getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(5.0), entity -> NpcProfile.isCombatEnemy(npc, entity) && npc.hasLineOfSight(entity))) {
            // Falloff is 1 minus distance/7, but never below 0.25. An enemy 3.5 blocks away takes
            // half damage, 9 in the example above. The NPC itself then takes a quarter of the base
            // damage.
            float falloff = (float) Math.max(0.25D, 1.0F - npc.distanceTo(enemy) / 7.0F);
            enemy.hurt(npc.damageSources().mobAttack(npc), damage * falloff);
        }
        npc.hurt(npc.damageSources().magic(), damage * 0.25F);
        return true;
    }

    private static void revealFrenzy(PathfinderMob npc) {
        // Marks the NPC as visibly frenzied for 80 ticks; both blood burning and detonation set
        // this.
        npc.getPersistentData().putLong("NpcVisibleFrenzyUntil", npc.level().getGameTime() + 80L);
        ((ServerLevel) npc.level()).sendParticles(ParticleTypes.DAMAGE_INDICATOR, npc.getX(), npc.getY() + 1.0D, npc.getZ(), 24, 0.7D, 0.8D, 0.7D, 0.15D);
    }
}
