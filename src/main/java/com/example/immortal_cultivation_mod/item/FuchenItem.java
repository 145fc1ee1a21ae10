/*
 * Implements a sword item with two skills run from server ticks: a heavy spin that hits nearby
 * enemies in timed pulses, and a right-click bind that holds one target under an effect and
 * damages it once per second. Starting a skill writes per-entity state into static maps keyed by
 * UUID, and the public tick(LivingEntity) hook advances both, so it needs to be called each server
 * tick for the spinner and the bound target. Binding is also stored as a boolean in the stack's
 * custom data, which the GeckoLib controller reads to hold the wrap pose. Ending a binding clears
 * that flag, discards the plume entity and tells clients to end the pose. Three toggle maps
 * alternate between paired animation names.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.NpcSpellcasting;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A single item instance serves every stack, so state for each use lives in the static maps keyed
 * by entity UUID rather than in instance fields.
 */
public class FuchenItem extends SwordItem implements GeoItem {

    /**
     * Key of the boolean inside the stack's custom-data tag that marks the stack as binding; when
     * binding ends the key is removed, not set to false.
     */
    private static final String BINDING_TAG = "ImmortalCultivationFuchenBinding";

    /**
     * Five pulses four ticks apart: the first lands at the start tick and the rest at +4, +8, +12
     * and +16, which is why heavyAttackDurationTicks reports 17.
     */
    private static final int SPIN_COUNT = 5;
    private static final int SPIN_INTERVAL_TICKS = 4;
    /**
     * Percentage passed to WeaponSkillAttack.damage for each pulse, about 21.43, so five pulses
     * total about 107.1 percent.
     */
    private static final float SPIN_DAMAGE_PERCENT = 150.0F / 7.0F;
    /**
     * Used both to inflate the search box and as the spherical cut-off between the two body
     * centers.
     */
    private static final double SPIN_RADIUS = 3.0D;
    /**
     * Damage comes every 20 ticks, starting 20 ticks after binding, so 60 ticks gives 60 / 20 = 3
     * hits, at +20, +40 and +60.
     */
    private static final int BIND_DURATION_TICKS = 60;
    private static final int BIND_COOLDOWN_TICKS = 200;
    /**
     * Percentage for each once-per-second bind hit, about 17.14; three hits total about 51.4
     * percent.
     */
    private static final float BIND_DAMAGE_PERCENT_PER_SECOND = 120.0F / 7.0F;
    /**
     * Reach in blocks, used both by the ray cast in findBindTarget and by the box-distance check
     * in interactLivingEntity.
     */
    private static final double BIND_REACH = 5.0D;

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("animation.fuchen.idle");
    private static final RawAnimation ATTACK_ANIMATION_A = RawAnimation.begin().thenPlay("animation.fuchen.attack");
    /**
     * Each A and B pair plays the same clip under separate trigger names; the toggle maps switch
     * between them on successive triggers.
     */
    private static final RawAnimation ATTACK_ANIMATION_B = RawAnimation.begin()
            .thenPlay("animation.fuchen.attack")
            .thenWait(0);
    private static final RawAnimation SPIN_ANIMATION_A = RawAnimation.begin().thenPlay("animation.fuchen.spin");
    private static final RawAnimation SPIN_ANIMATION_B = RawAnimation.begin()
            .thenPlay("animation.fuchen.spin")
            .thenWait(0);
    private static final RawAnimation WRAP_ANIMATION_A = RawAnimation.begin().thenPlayAndHold("animation.fuchen.wrap");
    private static final RawAnimation WRAP_ANIMATION_B = RawAnimation.begin().thenPlayAndHold("animation.fuchen.wrap");
    /**
     * Base held state that the controller selects while the stack's binding flag is set; it is
     * separate from the triggered wrap clips.
     */
    private static final RawAnimation BINDING_STATE_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.fuchen.wrap");
    private static final RawAnimation RELEASE_ANIMATION = RawAnimation.begin().thenPlay("animation.fuchen.release");

    /**
     * Active spins keyed by attacker UUID, one per attacker, so a new startHeavyAttack replaces
     * any spin already running.
     */
    private static final Map<UUID, SpinState> SPIN_ATTACKS = new HashMap<>();
    /**
     * Active bindings keyed by the bound target's UUID, so a target holds at most one binding; an
     * owner's bindings are found by scanning the values.
     */
    private static final Map<UUID, BindState> BOUND_TARGETS = new HashMap<>();
    /**
     * merge stores true when the key is absent and inverts the stored value otherwise, so
     * successive calls for one entity return true, false, true and so on.
     */
    private static final Map<UUID, Boolean> ATTACK_TRIGGER_TOGGLES = new HashMap<>();
    private static final Map<UUID, Boolean> SPIN_TRIGGER_TOGGLES = new HashMap<>();
    private static final Map<UUID, Boolean> WRAP_TRIGGER_TOGGLES = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Forces a stack size of 1 and iron-tier durability, with attribute modifiers built from the
     * iron tier plus 4 attack damage and -2.4 attack speed. Registering as a synced animatable
     * lets the server-side triggerAnim calls reach clients.
     */
    public FuchenItem(Item.Properties properties) {
        super(
                Tiers.IRON,
                properties.stacksTo(1)
                        .durability(Tiers.IRON.getUses())
                        .attributes(SwordItem.createAttributes(Tiers.IRON, 4.0F, -2.4F))
        );
        GeoItem.registerSyncedAnimatable(this);
    }

    /**
     * Right-click in the air ray-casts for a target and hands it to interactLivingEntity, so
     * clicking air and clicking an entity share one bind path. Off-hand use passes, and an active
     * cooldown fails before any ray cast.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(stack);
        }

        LivingEntity target = findBindTarget(player);
        if (target == null) {
            return InteractionResultHolder.pass(stack);
        }
        InteractionResult result = interactLivingEntity(stack, player, target, hand);
        // SUCCESS and CONSUME both consume the action; PASS or FAIL from the bind falls back to
        // pass.
        return result.consumesAction() ? InteractionResultHolder.sidedSuccess(stack, level.isClientSide) : InteractionResultHolder.pass(stack);
    }

    /**
     * Checks run from cheapest to costliest, and only the server changes state. The client returns
     * SUCCESS once reach and cooldown pass, while the server then applies its own strength and
     * forcefield checks.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || target == player || player.isAlliedTo(target)) {
            return InteractionResult.PASS;
        }
        // Distance runs from the player's mid-height to the nearest point of the target's box, so
        // a large target can be bound from more than 5 blocks from its center.
        if (distanceToBounds(player, target) > BIND_REACH) {
            return InteractionResult.PASS;
        }
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResult.FAIL;
        }
        if (player.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Targets at least as strong as the wielder cannot be bound
            if (physicalStrength(target) >= physicalStrength(serverPlayer)) {
                // CONSUME here spends the click with no effect, no qi cost and no cooldown.
                return InteractionResult.CONSUME;
            }

            // Captured before the forcefield check so that qi is consumed on both paths; the
            // captured attack later supplies the per-second damage.
            WeaponSkillAttack skillAttack = WeaponSkillAttack.capture(stack);
            // When the forcefield intercepts the path from the eyes to the target's center, the
            // bind is spent: qi is used, the swing shows and the full cooldown applies, but no
            // binding is made. The damage argument is floored at 1.
            if (ForcefieldCenterBehavior.interceptAttackPath(
                    serverPlayer,
                    serverPlayer.getEyePosition(),
                    target.getBoundingBox().getCenter(),
                    (float) Math.max(1.0D, serverPlayer.getAttributeValue(Attributes.ATTACK_DAMAGE))
            )) {
                skillAttack.consumeInjectedQi();
                serverPlayer.swing(hand, true);
                serverPlayer.getCooldowns().addCooldown(this, BIND_COOLDOWN_TICKS);
                return InteractionResult.CONSUME;
            }
            skillAttack.consumeInjectedQi();

            long gameTime = serverPlayer.serverLevel().getGameTime();
            // A player holds at most one binding, so any earlier ones end, with a release
            // animation, before the new one starts.
            finishBindingsOwnedBy(serverPlayer, true);
            // If another player already binds this target, that binding is finished first so the
            // new state takes the map slot cleanly.
            BindState previous = BOUND_TARGETS.get(target.getUUID());
            if (previous != null) {
                finishBinding(target, previous);
            }

            // The effect lasts exactly the bind duration, at amplifier 0, not ambient, with
            // visible particles and icon.
            target.addEffect(new MobEffectInstance(ModEffects.DINGSHEN, BIND_DURATION_TICKS, 0, false, true, true));

            // The plume outlives the bind by 5 ticks; finishBinding discards it early by UUID, and
            // a null plume only means there is nothing to discard.
            FuchenBindingPlumeEntity plume = FuchenBindingPlumeEntity.create(
                    serverPlayer.serverLevel(),
                    serverPlayer,
                    target,
                    BIND_DURATION_TICKS + 5
            );
            UUID plumeId = null;
            if (plume != null) {
                serverPlayer.serverLevel().addFreshEntity(plume);
                plumeId = plume.getUUID();
            }

            // The animatable ID ties this exact stack to its BindState, so inventoryTick can tell
            // whether the stack still has a live binding.
            long animatableId = GeoItem.getOrAssignId(stack, serverPlayer.serverLevel());
            setBinding(stack, true);
            // Example at game time 1000: first damage at 1020, expiry at 1060, 3 hits remaining.
            BOUND_TARGETS.put(target.getUUID(), new BindState(
                    serverPlayer.getUUID(),
                    plumeId,
                    animatableId,
                    stack,
                    gameTime + 20L,
                    gameTime + BIND_DURATION_TICKS,
                    BIND_DURATION_TICKS / 20,
                    skillAttack
            ));

            // A player's first wrap stores true and plays wrap_a; the next plays wrap_b, and they
            // alternate after that.
            boolean alternateWrap = WRAP_TRIGGER_TOGGLES.merge(serverPlayer.getUUID(), true, (oldValue, defaultValue) -> !oldValue);
            triggerItemAnimation(serverPlayer, animatableId, alternateWrap ? "wrap_a" : "wrap_b");
            broadcastBindingPose(serverPlayer, true);
            serverPlayer.swing(hand, true);
            serverPlayer.getCooldowns().addCooldown(this, BIND_COOLDOWN_TICKS);
            return InteractionResult.CONSUME;
        }

        return InteractionResult.CONSUME;
    }

    /**
     * The binding flag on the stack is not tied to the static map, so when no binding for this
     * owner and stack ID remains, the flag is removed here and the controller falls back to idle.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player)) {
            return;
        }

        long animatableId = GeoItem.getOrAssignId(stack, serverLevel);
        if (isBinding(stack) && !hasActiveBinding(player.getUUID(), animatableId)) {
            setBinding(stack, false);
        }
    }

    /**
     * A player's first call stores true and plays attack_b; later calls alternate attack_a and
     * attack_b.
     */
    public static void playNormalAttackAnimation(ServerPlayer player) {
        boolean alternate = ATTACK_TRIGGER_TOGGLES.merge(player.getUUID(), true, (oldValue, defaultValue) -> !oldValue);
        triggerItemAnimation(player, alternate ? "attack_b" : "attack_a");
    }

    /**
     * Any living wielder holding this item in the main hand can spin; only players also get the
     * spin animation. Returns false without side effects on the client or when another item is in
     * the main hand.
     */
    public static boolean startHeavyAttack(LivingEntity attacker) {
        if (!(attacker.level() instanceof ServerLevel)) {
            return false;
        }
        if (!(attacker.getMainHandItem().getItem() instanceof FuchenItem)) {
            return false;
        }

        long gameTime = ((ServerLevel) attacker.level()).getGameTime();
        ItemStack weapon = attacker.getMainHandItem();
        WeaponSkillAttack skillAttack = WeaponSkillAttack.capture(weapon);
        skillAttack.consumeInjectedQi();
        // nextPulseTick equals the current tick, so the first pulse fires on the first tick() call
        // at or after this game time.
        SPIN_ATTACKS.put(attacker.getUUID(), new SpinState(gameTime, 0, weapon, skillAttack));
        if (attacker instanceof ServerPlayer player) {
            boolean alternate = SPIN_TRIGGER_TOGGLES.merge(player.getUUID(), true, (oldValue, defaultValue) -> !oldValue);
            triggerItemAnimation(player, alternate ? "spin_b" : "spin_a");
        }
        return true;
    }

    /**
     * Matches the spin schedule: pulses at ticks 0, 4, 8, 12 and 16 span 17 ticks.
     */
    public static int heavyAttackDurationTicks() {
        return 17;
    }

    /**
     * Server-only hook for each entity; bound-target and spinner handling run independently, so
     * both can apply to the same entity in one tick.
     */
    public static void tick(LivingEntity living) {
        if (living.level().isClientSide) {
            return;
        }
        tickBoundTarget(living);
        tickSpinAttack(living);
    }

    /**
     * Drops all per-entity state; bindings owned by a player end without the release animation,
     * though the stop-pose packet is still sent when there were any.
     */
    public static void clear(LivingEntity living) {
        SPIN_ATTACKS.remove(living.getUUID());
        if (living instanceof ServerPlayer player) {
            finishBindingsOwnedBy(player, false);
        }
        ATTACK_TRIGGER_TOGGLES.remove(living.getUUID());
        SPIN_TRIGGER_TOGGLES.remove(living.getUUID());
        WRAP_TRIGGER_TOGGLES.remove(living.getUUID());
    }

    /**
     * The spin is cancelled if the attacker died or holds a different stack object, compared by
     * identity. Otherwise a pulse fires once its tick is reached, damaging and emitting particles,
     * and the counter decides whether to schedule the next pulse 4 ticks later or end the spin.
     */
    private static void tickSpinAttack(LivingEntity attacker) {
        SpinState state = SPIN_ATTACKS.get(attacker.getUUID());
        if (state == null) {
            return;
        }
        if (!attacker.isAlive()
                || attacker.getMainHandItem() != state.weapon
                || !(attacker.getMainHandItem().getItem() instanceof FuchenItem)
                || !(attacker.level() instanceof ServerLevel level)) {
            SPIN_ATTACKS.remove(attacker.getUUID());
            return;
        }

        long gameTime = level.getGameTime();
        if (gameTime < state.nextPulseTick) {
            return;
        }

        strikeNearbyEnemies(attacker, state);
        emitSpinParticles(attacker);
        state.completedSpins++;
        if (state.completedSpins >= SPIN_COUNT) {
            SPIN_ATTACKS.remove(attacker.getUUID());
        } else {
            state.nextPulseTick = gameTime + SPIN_INTERVAL_TICKS;
        }
    }

    /**
     * Collects candidates in the inflated box, then keeps those whose mid-height center is within
     * 3 blocks of the attacker's and that the attacker can see. Each hit goes through
     * CombatStateManager as a heavy hit with an indirect-magic source naming the attacker as both
     * direct and causing entity.
     */
    private static boolean strikeNearbyEnemies(LivingEntity attacker, SpinState state) {
        ServerLevel level = (ServerLevel) attacker.level();
        AABB area = attacker.getBoundingBox().inflate(SPIN_RADIUS);
        Vec3 center = attacker.position().add(0.0D, attacker.getBbHeight() * 0.5D, 0.0D);
        double radiusSqr = SPIN_RADIUS * SPIN_RADIUS;
        boolean damaged = false;
        // Computed once per pulse from the attack captured when the spin started.
        float pulseDamage = state.attack.damage(SPIN_DAMAGE_PERCENT);
        var damageSource = attacker.damageSources().indirectMagic(attacker, attacker);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate != attacker
                        && candidate.isAlive()
                        && !candidate.isSpectator()
                        && canSpinHit(attacker, candidate))) {
            Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            if (targetCenter.distanceToSqr(center) > radiusSqr) {
                continue;
            }
            if (!attacker.hasLineOfSight(target)) {
                continue;
            }

            // Resetting invulnerability lets pulses four ticks apart each land instead of being
            // absorbed by the invulnerability left from the previous hit.
            target.invulnerableTime = 0;
            boolean landed = CombatStateManager.hurtAsHeavy(attacker, target, damageSource, pulseDamage);
            damaged |= landed;
            // NPC wielders also release a spell on each target that took damage.
            if (landed && attacker instanceof PathfinderMob npc) {
                NpcSpellcasting.releaseLingbeng(npc, target);
            }
        }
        return damaged;
    }

    /**
     * Mob attackers hit only targets their profile marks as enemies, while any other attacker,
     * such as a player, hits anything not marked as an ally. So an entity that is neither is hit
     * by players but not by mobs.
     */
    private static boolean canSpinHit(LivingEntity attacker, LivingEntity target) {
        return attacker instanceof Mob
                ? NpcProfile.isCombatEnemy(attacker, target)
                : !NpcProfile.areCombatAllies(attacker, target);
    }

    /**
     * Particle types come from the owner; 36 particles are split among them, so 3 types give 12
     * each and more than 36 types still give 1 each.
     */
    private static void emitSpinParticles(LivingEntity attacker) {
        ServerLevel level = (ServerLevel) attacker.level();
        List<SimpleParticleType> particleTypes = MethodQiParticleEffects.particlesForOwner(attacker, "");
        int particlesPerType = Math.max(1, 36 / particleTypes.size());
        // The look vector is flattened to the horizontal plane; looking straight up or down leaves
        // almost zero length, so the yaw supplies the direction instead.
        Vec3 forward = attacker.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (forward.lengthSqr() < 1.0E-6D) {
            forward = Vec3.directionFromRotation(0.0F, attacker.getYRot()).multiply(1.0D, 0.0D, 1.0D);
        }
        forward = forward.normalize();
        // right is forward turned 90 degrees about the vertical axis, so the ring spans right and
        // up and faces forward.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        Vec3 center = attacker.position()
                .add(0.0D, attacker.getBbHeight() * 0.58D, 0.0D)
                .add(forward.scale(1.55D));
        // Phase grows 0.42 radians per tick, so with pulses 4 ticks apart each ring starts 1.68
        // radians further round.
        double phase = level.getGameTime() * 0.42D;
        double radius = 1.45D;
        // Ring of particles in the vertical plane in front of the attacker
        for (SimpleParticleType particleType : particleTypes) {
            for (int i = 0; i < particlesPerType; i++) {
                double angle = phase + Math.PI * 2.0D * i / particlesPerType;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                Vec3 radial = right.scale(cos * radius).add(0.0D, sin * radius, 0.0D);
                Vec3 velocity = radial.normalize().scale(0.045D).add(forward.scale(0.025D));
                Vec3 position = center.add(radial);
                // With a count of 0, sendParticles treats the offsets as a velocity scaled by the
                // last argument, so each particle drifts outward along its radius and slightly
                // forward.
                level.sendParticles(particleType, position.x, position.y, position.z, 0,
                        velocity.x, velocity.y, velocity.z, 1.0D);
            }
        }
    }

    /**
     * Ends the binding on death, expiry or no hits left; otherwise it deals one hit once
     * nextDamageTick is reached. Expiry is start+60 and hits fall at +20, +40 and +60; the check
     * uses >, so the third hit at +60 still lands and then finishes the binding.
     */
    private static void tickBoundTarget(LivingEntity target) {
        BindState state = BOUND_TARGETS.get(target.getUUID());
        if (state == null) {
            return;
        }

        long gameTime = target.level().getGameTime();
        if (!target.isAlive() || gameTime > state.expiresAt || state.hitsRemaining <= 0) {
            finishBinding(target, state);
            return;
        }
        if (gameTime < state.nextDamageTick) {
            return;
        }

        ServerLevel level = (ServerLevel) target.level();
        // Damage is credited to the owner, so an owner who is not online ends the binding early.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
        if (owner == null) {
            finishBinding(target, state);
            return;
        }

        target.hurt(owner.damageSources().indirectMagic(owner, owner), state.attack.damage(BIND_DAMAGE_PERCENT_PER_SECOND));
        state.hitsRemaining--;
        // Advanced by a fixed 20 from the previous schedule, not from the current tick, so hits
        // stay on the +20, +40, +60 grid.
        state.nextDamageTick += 20L;
        if (state.hitsRemaining <= 0) {
            finishBinding(target, state);
        }
    }

    /**
     * Public hook to end a target's binding early through finishBinding, like a natural end.
     */
    public static void releaseBoundTarget(LivingEntity target) {
        BindState state = BOUND_TARGETS.get(target.getUUID());
        if (state != null && !target.level().isClientSide) {
            finishBinding(target, state);
        }
    }

    /**
     * remove(key, value) succeeds only while this exact state is still mapped, so a stale
     * reference cannot end a newer binding and a repeated call does nothing. Release visuals play
     * only for an online owner with no other binding left.
     */
    private static void finishBinding(LivingEntity target, BindState state) {
        if (!BOUND_TARGETS.remove(target.getUUID(), state)) {
            return;
        }
        ServerLevel level = (ServerLevel) target.level();
        discardBindingPlume(level, state.plumeId);
        setBinding(state.boundStack, false);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
        if (owner != null && !hasActiveBinding(state.ownerId)) {
            triggerItemAnimation(owner, state.animatableId, "release");
            broadcastBindingPose(owner, false);
        }
    }

    /**
     * removeIf collects the owner's entries, so discarding plumes and clearing flags happens after
     * the map no longer lists them. The release animation uses the last collected state in HashMap
     * iteration order. Returns before sending anything, even the stop-pose packet, if the owner
     * had no bindings.
     */
    private static void finishBindingsOwnedBy(ServerPlayer owner, boolean playRelease) {
        ArrayList<BindState> removedStates = new ArrayList<>();
        BOUND_TARGETS.entrySet().removeIf(entry -> {
            BindState bound = entry.getValue();
            if (!bound.ownerId.equals(owner.getUUID())) {
                return false;
            }
            removedStates.add(bound);
            return true;
        });
        if (removedStates.isEmpty()) {
            return;
        }
        for (BindState state : removedStates) {
            discardBindingPlume(owner.serverLevel(), state.plumeId);
            setBinding(state.boundStack, false);
        }
        if (playRelease) {
            BindState latest = removedStates.get(removedStates.size() - 1);
            triggerItemAnimation(owner, latest.animatableId, "release");
        }
        broadcastBindingPose(owner, false);
    }

    /**
     * Linear scans over all bindings; the two-argument form also requires the stack's animatable
     * ID to match.
     */
    private static boolean hasActiveBinding(UUID ownerId) {
        return BOUND_TARGETS.values().stream().anyMatch(state -> state.ownerId.equals(ownerId));
    }

    private static boolean hasActiveBinding(UUID ownerId, long animatableId) {
        return BOUND_TARGETS.values().stream().anyMatch(state -> state.ownerId.equals(ownerId) && state.animatableId == animatableId);
    }

    /**
     * Null or foreign stacks count as not binding, which covers the controller being given no
     * stack.
     */
    private static boolean isBinding(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof FuchenItem)) {
            return false;
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(BINDING_TAG);
    }

    private static void setBinding(ItemStack stack, boolean binding) {
        if (stack == null || !(stack.getItem() instanceof FuchenItem)) {
            return;
        }
        // copyTag returns a copy, so the edited tag has to be wrapped in a new CustomData and set
        // back on the stack for the change to stick.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (binding) {
            tag.putBoolean(BINDING_TAG, true);
        } else {
            tag.remove(BINDING_TAG);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Discards only an entity that is still a plume; a null ID or an entity no longer in this
     * level is ignored.
     */
    private static void discardBindingPlume(ServerLevel level, UUID plumeId) {
        if (plumeId == null) {
            return;
        }
        Entity visual = level.getEntity(plumeId);
        if (visual instanceof FuchenBindingPlumeEntity) {
            visual.discard();
        }
    }

    /**
     * Attack-damage attribute value, 0 when the entity has none, plus the physical-attack
     * attachment for players; used only to compare the target against the wielder.
     */
    private static double physicalStrength(LivingEntity entity) {
        AttributeInstance attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        double strength = attackDamage == null ? 0.0D : attackDamage.getValue();
        if (entity instanceof Player player) {
            strength += ModAttachments.getData(player).physicalAttack();
        }
        return strength;
    }

    /**
     * Clamps the origin onto the target box on each axis to find its nearest point. Example:
     * origin x 0 and a box spanning x 2 to 3 gives x 2, so only the 2-block gap counts on that
     * axis.
     */
    private static double distanceToBounds(Player player, LivingEntity target) {
        Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
        AABB bounds = target.getBoundingBox();
        double x = Math.max(bounds.minX, Math.min(origin.x, bounds.maxX));
        double y = Math.max(bounds.minY, Math.min(origin.y, bounds.maxY));
        double z = Math.max(bounds.minZ, Math.min(origin.z, bounds.maxZ));
        return origin.distanceTo(new Vec3(x, y, z));
    }

    /**
     * Casts a ray from the eyes along the look vector, cut short at the first solid block so
     * entities behind walls are not picked. The search box is the player's box swept along the ray
     * plus 1 block. Candidates are resolved to a living entity via ModelBonePartEntity, so a
     * pickable part selects the entity it resolves to.
     */
    private static LivingEntity findBindTarget(Player player) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 maximumEnd = start.add(look.scale(BIND_REACH));

        HitResult blockHit = player.level().clip(new ClipContext(
                start,
                maximumEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? maximumEnd : blockHit.getLocation();
        AABB search = player.getBoundingBox()
                .expandTowards(end.subtract(start))
                .inflate(1.0D);

        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player.level(),
                player,
                start,
                end,
                search,
                candidate -> {
                    var living = ModelBonePartEntity.resolveLiving(candidate);
                    return living != null
                            && living != player
                            && living.isAlive()
                            && candidate.isPickable()
                            && !living.isSpectator();
                }
        );
        return hit == null ? null : ModelBonePartEntity.resolveLiving(hit.getEntity());
    }

    /**
     * Uses the main-hand stack's animatable ID, and does nothing if the main hand no longer holds
     * this item.
     */
    private static void triggerItemAnimation(ServerPlayer player, String animation) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof FuchenItem)) {
            return;
        }
        triggerItemAnimation(player, GeoItem.getOrAssignId(stack, player.serverLevel()), animation);
    }

    /**
     * Triggers on the registered item instance's "main" controller; the animatable ID picks which
     * stack animates.
     */
    private static void triggerItemAnimation(ServerPlayer player, long animatableId, String animation) {
        if (ModItems.FUCHEN.get() instanceof FuchenItem item) {
            item.triggerAnim(player, animatableId, "main", animation);
        }
    }

    // -5 starts the binding pose on clients, -6 ends it
    private static void broadcastBindingPose(ServerPlayer player, boolean binding) {
        // Sent to the player and everyone tracking them, as the sword combo animation payload
        // carrying this item's bind start or stop code.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), binding ? CombatPayloads.FUCHEN_BIND_ANIMATION_START : CombatPayloads.FUCHEN_BIND_ANIMATION_STOP)
        );
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is built on first request and reused after that.
        consumer.accept(new GeoRenderProvider() {
            private FuchenItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) {
                    renderer = new FuchenItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base animation is chosen on each evaluation from the stack's binding flag, holding
        // the wrap pose while it is set and looping idle otherwise. The clips registered below are
        // triggered by name on this same controller.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            ItemStack stack = state.getData(DataTickets.ITEMSTACK);
            return state.setAndContinue(isBinding(stack) ? BINDING_STATE_ANIMATION : IDLE_ANIMATION);
        })
                .triggerableAnim("attack_a", ATTACK_ANIMATION_A)
                .triggerableAnim("attack_b", ATTACK_ANIMATION_B)
                .triggerableAnim("spin_a", SPIN_ANIMATION_A)
                .triggerableAnim("spin_b", SPIN_ANIMATION_B)
                .triggerableAnim("wrap_a", WRAP_ANIMATION_A)
                .triggerableAnim("wrap_b", WRAP_ANIMATION_B)
                .triggerableAnim("release", RELEASE_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Mutable schedule for one spin; weapon is kept so a stack swap can be detected by identity.
     */
    private static final class SpinState {
        private long nextPulseTick;
        private int completedSpins;
        private final ItemStack weapon;
        private final WeaponSkillAttack attack;

        private SpinState(long nextPulseTick, int completedSpins, ItemStack weapon, WeaponSkillAttack attack) {
            this.nextPulseTick = nextPulseTick;
            this.completedSpins = completedSpins;
            this.weapon = weapon;
            this.attack = attack;
        }
    }

    /**
     * One binding, keyed by target UUID in the map. boundStack is kept so its flag can be cleared
     * even after it leaves the owner's hand; nextDamageTick and hitsRemaining are the only fields
     * that change.
     */
    private static final class BindState {
        private final UUID ownerId;
        private final UUID plumeId;
        private final long animatableId;
        private final ItemStack boundStack;
        private long nextDamageTick;
        private final long expiresAt;
        private int hitsRemaining;
        private final WeaponSkillAttack attack;

        private BindState(UUID ownerId, UUID plumeId, long animatableId, ItemStack boundStack,
                          long nextDamageTick, long expiresAt, int hitsRemaining, WeaponSkillAttack attack) {
            this.ownerId = ownerId;
            this.plumeId = plumeId;
            this.animatableId = animatableId;
            this.boundStack = boundStack;
            this.nextDamageTick = nextDamageTick;
            this.expiresAt = expiresAt;
            this.hitsRemaining = hitsRemaining;
            this.attack = attack;
        }
    }
}
