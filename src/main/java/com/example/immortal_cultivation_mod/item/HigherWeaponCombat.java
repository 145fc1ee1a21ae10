/*
 * Runs the active skills and on-hit passives of the higher weapons on the server, using static
 * maps and lists as state shared across ticks. `cast` resolves one skill: it checks the cost,
 * deals damage, applies controls and launches waves or starfalls that `tick` then moves forward
 * each server tick. A melee swing is handled in three steps. `attack` records a `Strike` for the
 * current game tick, `incoming` changes the damage amount, and `damaged` applies the after-hit
 * effects, which only run if the strike tick matches. The `skillDamage` flag stops damage dealt by
 * skills from triggering those melee passives, and the stop events clear all stored state.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.DeadRuinProtection;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoItem;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class HigherWeaponCombat {

    /**
     * Snapshot of a melee swing taken in `attack`. `tick` is the game time, so the later damage
     * events only use it when they fire in that same tick.
     */
    private record Strike(long tick, boolean charged, boolean critical, boolean sprinting) {
    }

    /**
     * Movement control on one entity until game time `until`. `bind` is true only for a bind on a
     * non-boss, `hooked` caps horizontal speed, and `anchor` is the position that bound players
     * are pulled back to.
     */
    private record Control(long until, boolean bind, boolean hooked, Vec3 anchor) {
    }

    /**
     * Flow buff from three quick jian hits. `speed` and `attackSpeed` are multiplied-total
     * modifier amounts that stay in force until game time `until`.
     */
    private record TimedBuff(long until, double speed, double attackSpeed) {
    }

    /**
     * Latest swing per player. Weak keys let the entries go once the player object is no longer
     * referenced.
     */
    private static final Map<ServerPlayer, Strike> STRIKES = new WeakHashMap<>();
    /**
     * Active controls keyed by the controlled entity. `tick` enforces and expires them, and
     * `incoming` removes binds that are broken by outside hits.
     */
    private static final Map<LivingEntity, Control> CONTROLS = new WeakHashMap<>();
    /**
     * Flowing-blade buff per player, read and expired in `tick`.
     */
    private static final Map<ServerPlayer, TimedBuff> BUFFS = new WeakHashMap<>();
    /**
     * Projectile waves moved 1.5 blocks per server tick in `tick`.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Pending seven-star strikes; each runs for 52 ticks after it is created.
     */
    private static final List<Starfall> STARFALLS = new ArrayList<>();

    /**
     * A silk-whip bind: who binds, who is bound, the exact stack that must stay in the main hand,
     * the visual plume, and the captured skill attack used for the pulse at tick 20.
     */
    private record SilkBind(ServerPlayer owner, LivingEntity target, ItemStack stack,
                            FuchenBindingPlumeEntity plume, WeaponSkillAttack attack, long started, long until) {
    }

    /**
     * At most one silk bind per target. `startSilkBinding` also clears any bind held by the same
     * owner first.
     */
    private static final Map<LivingEntity, SilkBind> SILK_BINDS = new WeakHashMap<>();
    // Target of the binding's own damage pulse, so that pulse does not break the bind.
    private static LivingEntity bindingPulseTarget;

    /**
     * Fire placed by a charged flame wave. It is removed once `expires` passes, or earlier if the
     * owner's block-breaking setting is turned off.
     */
    private record PlacedFire(ServerPlayer owner, long expires) {}

    /**
     * Placed fires per level, so `tick` can put out each one in its own level.
     */
    private static final Map<ServerLevel, Map<BlockPos, PlacedFire>> FIRES = new WeakHashMap<>();
    /**
     * True while skill damage is being applied. `incoming`, `damaged` and `knockback` skip their
     * melee passives during that time, so a skill hit does not count as a swing.
     */
    private static boolean skillDamage;

    private HigherWeaponCombat() {
    }

    /**
     * A valid target is alive, not the player, not a spectator and not a combat ally. Other
     * players only count if the player is allowed to harm them.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && !target.isSpectator()
                && !NpcProfile.areCombatAllies(player, target)
                && (!(target instanceof Player other) || player.canHarmPlayer(other));
    }

    /**
     * Bosses are the vanilla dragon and wither, anything in the `c:bosses` entity tag, and three
     * of this mod's entities. Binds never immobilize bosses, and the soul hook only slows them.
     */
    static boolean boss(LivingEntity target) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return target instanceof EnderDragon
                || target instanceof WitherBoss
                || target.getType().is(TagKey.create(
                Registries.ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath("c", "bosses")))
                || (id.getNamespace().equals("immortal_cultivation_mod")
                && Set.of("blood_ape_demon_general", "jindan_vault_guardian", "crimson_sky_flame_flood_dragon")
                .contains(id.getPath()));
    }

    private static boolean visible(ServerPlayer player, LivingEntity target) {
        return player.hasLineOfSight(target);
    }

    /**
     * First gathers living entities in a cube of half-size `radius`, then keeps only enemies
     * inside the sphere that are also in the player's line of sight.
     */
    private static List<LivingEntity> nearby(ServerPlayer p, Vec3 center, double radius) {
        return p.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> enemy(p, e) && e.distanceToSqr(center) <= radius * radius && visible(p, e));
    }

    /**
     * Casts the look ray up to `range` and stops it at the first solid block. It then picks the
     * enemy nearest to the player whose box, grown by 0.35, crosses the shortened ray, or returns
     * null if none does.
     */
    private static LivingEntity aimed(ServerPlayer p, double range) {
        Vec3 start = p.getEyePosition();
        Vec3 direction = p.getLookAngle();
        BlockHitResult block = p.level().clip(new ClipContext(start, start.add(direction.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The entity search length stops at the block hit, so targets behind walls are skipped.
        double length = block.getLocation().distanceTo(start);
        return p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().expandTowards(direction.scale(length)).inflate(1.0),
                        e -> enemy(p, e) && e.getBoundingBox().inflate(0.35)
                                .clip(start, start.add(direction.scale(length))).isPresent())
                .stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
    }

    /**
     * Raw damage with a plain player-attack source. It is used for the passive splash hits, so the
     * amount is not scaled.
     */
    private static boolean damage(ServerPlayer p, LivingEntity target, float amount) {
        return damage(p, target, p.damageSources().playerAttack(p), amount);
    }

    /**
     * Every skill and passive hit goes through here. It returns false without hurting the target
     * if the target is no enemy, cannot be seen, or a forcefield takes the hit along the
     * eye-to-target path.
     */
    private static boolean damage(ServerPlayer p, LivingEntity target, DamageSource source, float amount) {
        if (!enemy(p, target) || !visible(p, target)) {
            return false;
        }
        if (ForcefieldCenterBehavior.interceptAttackPath(
                p, p.getEyePosition(), target.getBoundingBox().getCenter(), amount)) {
            return false;
        }
        // Saves the old flag and restores it in `finally`, so nested hurt calls and thrown errors
        // still leave `skillDamage` as it was before.
        boolean previous = skillDamage;
        skillDamage = true;
        try {
            return target.hurt(source, amount);
        } finally {
            skillDamage = previous;
        }
    }

    /**
     * Scaled skill damage. `percent` is passed to `attack.damage` to get the amount, and the hit
     * runs inside `attack.withWeapon` using the same source.
     */
    private static boolean damage(ServerPlayer p, LivingEntity target, WeaponSkillAttack attack, float percent) {
        DamageSource source = p.damageSources().playerAttack(p);
        return attack.withWeapon(p, source, () -> damage(p, target, source, attack.damage(percent)));
    }

    /**
     * Knocks the target away along the direction from player to target. The vertical `up` value is
     * added as a fixed amount, not scaled by `power`.
     */
    private static void push(ServerPlayer p, LivingEntity target, double power, double up) {
        Vec3 direction = target.position().subtract(p.position()).normalize();
        target.push(direction.x * power, up, direction.z * power);
        // Marks the entity so its new velocity is sent to clients.
        target.hurtMarked = true;
    }

    /**
     * Returns false when `ThoughtControlGuard` resists a bind. In that case no control is stored
     * and nothing is interrupted. Non-bind controls (the hook) are never checked against it.
     */
    private static boolean control(ServerPlayer owner, LivingEntity target, int ticks,
                                   boolean bind, boolean hooked) {
        if (bind && ThoughtControlGuard.resistForDuration(
                target, "higher_weapon_bind", owner, ticks)) {
            return false;
        }
        // A bind on a boss is stored as an ordinary slow, so `tick` does not freeze it and
        // `incoming` does not break it.
        boolean immobilize = bind && !boss(target);
        CONTROLS.put(target, new Control(target.level().getGameTime() + ticks, immobilize,
                hooked, target.position()));
        // These are multiplied-total amounts: -1.0 gives movement speed times 0, hooked -0.1 gives
        // times 0.9, and the plain slow -0.35 gives times 0.65. Passing the same id again replaces
        // the earlier value.
        modifier(target, Attributes.MOVEMENT_SPEED, "higher_weapon_control",
                immobilize ? -1.0 : hooked ? -0.1 : -0.35);
        target.stopUsingItem();
        if (target instanceof ServerPlayer p) {
            CombatStateManager.interruptSpellPreparation(p);
        }
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        return true;
    }

    /**
     * Ends a control early. A silk bind on the same target is also torn down: its plume is
     * removed, the stack data is cleared and the pose is reset.
     */
    private static void clearControl(LivingEntity target) {
        CONTROLS.remove(target);
        modifier(target, Attributes.MOVEMENT_SPEED, "higher_weapon_control", 0.0);
        SilkBind silk = SILK_BINDS.remove(target);
        if (silk != null) {
            finishSilkBinding(silk);
        }
    }

    /**
     * Keeps at most one modifier per id on the attribute. A value of 0 removes it, and any other
     * value replaces it. Entities without the attribute are skipped.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute,
                                 String name, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        ResourceLocation id = HigherWeaponItem.id(name);
        AttributeModifier current = instance.getModifier(id);
        // Called every server tick, so an identical modifier is left in place.
        if (current != null && current.amount() == value) {
            return;
        }
        // Removes the old modifier before adding, because adding a modifier whose id is already
        // present would clash.
        instance.removeModifier(id);
        if (value != 0.0) {
            instance.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Spreads `count` particles evenly from `from` to `to`, with both ends included. For count 10
     * the steps are i/9. The `max` guard keeps count 1 from dividing by zero.
     */
    private static void line(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            Vec3 at = from.lerp(to, (double) i / Math.max(1, count - 1));
            level.sendParticles(particle, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Runs the spec's skill. Each case checks its target or conditions before calling `spend`, so
     * no qi or cooldown is used on a miss, and any failed check returns before the animation.
     * Specs without a skill reach the animation and swing through the default case.
     */
    public static void cast(ServerPlayer p, ItemStack stack, HigherWeaponItem item, boolean charged) {
        HigherWeaponSpec spec = item.spec;
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        switch (spec) {
            case BLACK_IRON_JIAN -> {
                LivingEntity target = aimed(p, 5.0);
                // Thrust at the first enemy within 5 blocks: costs 25 qi and 60 cooldown.
                if (target == null || !spend(p, stack, item, attack, 25, 60)) return;
                // Lowers armor by 10 percent only for this one hit. The `finally` block clears it
                // even if the damage throws.
                modifier(target, Attributes.ARMOR, "piercing_thrust", -0.10);
                try {
                    damage(p, target, attack, 150.0F);
                } finally {
                    modifier(target, Attributes.ARMOR, "piercing_thrust", 0.0);
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.THRUST,
                        p.getEyePosition().add(0, -0.25, 0), target.getBoundingBox().getCenter(), 0.4);
            }
            case BLACK_IRON_GREATSWORD -> {
                if (!spend(p, stack, item, attack, 45, 120)) return;
                // Cleave hits only enemies in front: a dot product above 0.35 means within about
                // 70 degrees of the look vector. Only targets that are actually hurt get pushed
                // and bound for 12 ticks.
                for (LivingEntity e : nearby(p, p.position(), 3.0)) {
                    if (e.position().subtract(p.position()).normalize().dot(p.getLookAngle()) > 0.35
                            && damage(p, e, attack, 152.38095F)) {
                        push(p, e, 1.2, 0.25);
                        control(p, e, 12, true, false);
                    }
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.CLEAVE, p.position(),
                        p.position().add(p.getLookAngle()), 3.0);
            }
            case MOON_CRESCENT_HALBERD -> {
                if (!spend(p, stack, item, attack, 50, 100)) return;
                // A lunge is added only when the player is already moving forward horizontally
                // (horizontal velocity dotted with the look direction above 0.015).
                if (p.getDeltaMovement().dot(p.getLookAngle().multiply(1, 0, 1)) > 0.015) {
                    Vec3 forward = p.getLookAngle().multiply(1, 0, 1).normalize();
                    p.push(forward.x * 0.8, 0.05, forward.z * 0.8);
                    p.hurtMarked = true;
                }
                for (LivingEntity e : nearby(p, p.position(), 4.0)) {
                    if (damage(p, e, attack, 550.0F / 4.75F)) push(p, e, 0.9, 0.2);
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.SWEEP, p.position(),
                        p.position().add(p.getLookAngle()), 4.0);
            }
            case SPIRIT_SILK_WHIP -> {
                LivingEntity target = aimed(p, 8.0);
                if (target == null || !spend(p, stack, item, attack, 30, 120)) return;
                // The bind starts only if no forcefield takes the path. The visual below is sent
                // either way.
                if (!ForcefieldCenterBehavior.interceptAttackPath(
                        p, p.getEyePosition(), target.getBoundingBox().getCenter(), attack.damage(20.0F))) {
                    startSilkBinding(p, stack, target, attack);
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.SILK,
                        p.getEyePosition().add(0, -0.4, 0), target.getBoundingBox().getCenter(), 0.3);
            }
            case SOUL_HOOK -> {
                if (!spend(p, stack, item, attack, 35, 100)) return;
                launch(p, attack, 12.0, 80.0F, 1, ParticleTypes.SOUL, 0.25, WaveKind.HOOK);
            }
            case WIND_FEATHER_FAN -> {
                // Sprinting gives a 5-block gust that pushes enemies away. Standing still fires a
                // wind wave that can pierce two targets.
                if (p.isSprinting()) {
                    if (!spend(p, stack, item, attack, 45, 140)) return;
                    for (LivingEntity e : nearby(p, p.position(), 5.0)) {
                        damage(p, e, attack, 50.0F);
                        push(p, e, 1.8, 0.35);
                    }
                    HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.GUST, p.position(),
                            p.position().add(p.getLookAngle()), 5.0);
                } else {
                    if (!spend(p, stack, item, attack, 20, 50)) return;
                    launch(p, attack, 14.0, 600.0F / 4.4F, 2, ParticleTypes.CLOUD, 0.7, WaveKind.WIND);
                }
            }
            case THUNDERWOOD_SWORD -> {
                LivingEntity target = aimed(p, 15.0);
                if (target == null) return;
                // Rain is checked at the caster's position. It lowers the cost from 55 to 45 qi
                // and raises the percent from 2800/17 to 3800/17.
                boolean rain = p.serverLevel().isRainingAt(p.blockPosition());
                if (!spend(p, stack, item, attack, rain ? 45 : 55, 120)) return;
                damage(p, target, attack, (rain ? 3_800.0F : 2_800.0F) / 17.0F);
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.THUNDER_SEAL,
                        p.position().add(0, 0.025, 0), p.position().add(p.getLookAngle()), 1.6);
                p.serverLevel().playSound(null, target.blockPosition(),
                        SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.5f, 1.2f);
            }
            case FLAME_PATTERN_DAO -> {
                // The charged version costs 70 qi instead of 40 and uses a longer, wider wave.
                // Only that version places fire as it moves.
                if (!spend(p, stack, item, attack, charged ? 70 : 40, 80)) return;
                launch(p, attack, charged ? 13.0 : 9.0, (charged ? 3_500.0F : 2_400.0F) / 19.0F, 8,
                        ParticleTypes.FLAME, charged ? 1.5 : 0.9, charged ? WaveKind.FLAME_CHARGED : WaveKind.FLAME);
            }
            case EARTHBREAKER_HAMMER -> {
                BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(),
                        p.getEyePosition().add(p.getLookAngle().scale(5.0)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
                // Needs a block within 5 blocks and the look pointing down (y below -0.1), so a
                // slam against a wall or while looking level does nothing.
                if (hit.getType() != HitResult.Type.BLOCK || p.getLookAngle().y >= -0.1
                        || !spend(p, stack, item, attack, 70, 160)) return;
                for (LivingEntity e : nearby(p, hit.getLocation(), 5.0)) {
                    if (damage(p, e, attack, 700.0F / 5.4F)) {
                        push(p, e, 0.25, 0.85);
                        control(p, e, 10, true, false);
                    }
                }
                HigherWeaponPayloads.send(p, hit.getLocation(), false);
                BlockState state = p.level().getBlockState(hit.getBlockPos());
                p.serverLevel().sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, state),
                        hit.getLocation().x, hit.getLocation().y + 0.2, hit.getLocation().z,
                        45, 2.0, 0.15, 2.0, 0.2);
                p.serverLevel().playSound(null, p.blockPosition(),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7f, 0.7f);
            }
            case SEVEN_STAR_SWORD -> {
                CompoundTag tag = HigherWeaponItem.data(stack);
                int stars = SevenStarPattern.charges(stack);
                if (p.isShiftKeyDown()) {
                    // The shift version needs all 7 stars and a target within 20 blocks. It resets
                    // the stars to 0 and schedules a `Starfall` centered where the target stands
                    // at cast time.
                    if (!SevenStarPattern.requireCharges(p, stack, 7)) return;
                    LivingEntity target = aimed(p, 20.0);
                    if (target == null) {
                        p.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.seven_star.need_target"), true);
                        return;
                    }
                    if (!spend(p, stack, item, attack, 250, 400)) return;
                    // The data is read again after `spend`, so a copy taken before `spend` ran is
                    // not saved back over the stack.
                    tag = HigherWeaponItem.data(stack);
                    tag.putInt("Stars", 0);
                    HigherWeaponItem.save(stack, tag);
                    STARFALLS.add(new Starfall(p, p.serverLevel(), target.position(), p.serverLevel().getGameTime(), attack));
                    HigherWeaponPayloads.send(p, target.position(), true);
                } else {
                    // Without shift it costs 3 stars and fires a star wave that can pierce 16
                    // targets. `stars` was read before spending, so 5 stars become 2.
                    if (!SevenStarPattern.requireCharges(p, stack, 3) || !spend(p, stack, item, attack, 80, 80)) return;
                    tag = HigherWeaponItem.data(stack);
                    tag.putInt("Stars", stars - 3);
                    HigherWeaponItem.save(stack, tag);
                    launch(p, attack, 20.0, 2_400.0F / 16.0F, 16, ParticleTypes.END_ROD, 0.45, WaveKind.STAR);
                }
            }
            default -> {
            }
        }
        // Refreshes the star display after either seven-star branch has changed the count.
        if (spec == HigherWeaponSpec.SEVEN_STAR_SWORD) {
            SevenStarPattern.showCharges(p, stack);
        }
        HigherWeaponPayloads.animate(p, spec, charged);
        p.swing(InteractionHand.MAIN_HAND, true);
        if (item instanceof HigherWeaponGeoItem geo) {
            geo.triggerAnim(p, GeoItem.getOrAssignId(stack, p.serverLevel()), "main", "attack");
        }
    }

    /**
     * Charges qi and cooldown through the item first. The injected qi in `attack` is used up only
     * when that succeeds.
     */
    private static boolean spend(ServerPlayer player, ItemStack stack, HigherWeaponItem item,
                                 WeaponSkillAttack attack, int qi, int cooldown) {
        if (!item.spend(player, stack, qi, cooldown)) {
            return false;
        }
        attack.consumeInjectedQi();
        return true;
    }

    /**
     * Sets up a 30-tick silk bind. The plume lives 31 ticks, and the target id and end time are
     * written to the stack data.
     */
    private static void startSilkBinding(ServerPlayer owner, ItemStack stack, LivingEntity target,
                                         WeaponSkillAttack attack) {
        // Iterates over a copy, because `clearControl` removes entries from `SILK_BINDS`. Any bind
        // by this owner, or on this target, ends before the new one starts.
        for (SilkBind previous : new ArrayList<>(SILK_BINDS.values())) {
            if (previous.owner == owner || previous.target == target) {
                clearControl(previous.target);
            }
        }
        // If the target resists the bind, no plume, record or pose is created.
        if (!control(owner, target, 30, true, false)) {
            return;
        }
        FuchenBindingPlumeEntity plume = FuchenBindingPlumeEntity.create(
                owner.serverLevel(), owner, target, 31);
        if (plume != null) {
            owner.serverLevel().addFreshEntity(plume);
        }
        long now = owner.level().getGameTime();
        // `now + 30` matches the 30-tick control passed above, so the bind and the freeze end in
        // the same tick.
        SILK_BINDS.put(target, new SilkBind(owner, target, stack, plume, attack, now, now + 30L));
        CompoundTag tag = HigherWeaponItem.data(stack);
        tag.putInt("SilkBindingTarget", target.getId());
        tag.putLong("SilkBindingUntil", now + 30L);
        HigherWeaponItem.save(stack, tag);
        // Pose codes -5 and -6 go to the player and all clients tracking them, to start and stop
        // the binding pose.
        bindingPose(owner, true);
    }

    /**
     * Undoes what `startSilkBinding` set up: removes the plume, clears the two stack keys and
     * sends the end pose.
     */
    private static void finishSilkBinding(SilkBind silk) {
        if (silk.plume != null) {
            silk.plume.discard();
        }
        CompoundTag tag = HigherWeaponItem.data(silk.stack);
        tag.remove("SilkBindingTarget");
        tag.remove("SilkBindingUntil");
        HigherWeaponItem.save(silk.stack, tag);
        bindingPose(silk.owner, false);
    }

    private static void bindingPose(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(
                        player.getUUID(), active ? -5 : -6));
    }

    /**
     * Checks each silk bind every tick and ends it through `clearControl`. It ends if the owner or
     * target is gone, the target is no longer an enemy, they are in different levels, the same
     * stack is not in the main hand, time is up, they are more than 10 blocks apart, there is no
     * line of sight, the target is protected, or its control has already been removed.
     */
    private static void tickSilkBindings() {
        for (SilkBind silk : new ArrayList<>(SILK_BINDS.values())) {
            long now = silk.owner.level().getGameTime();
            // The stack test uses `!=`, so the same stack object must stay in the main hand. An
            // equal copy ends the bind.
            if (!silk.owner.isAlive() || silk.owner.isRemoved() || !enemy(silk.owner, silk.target)
                    || silk.target.isRemoved() || silk.target.level() != silk.owner.level()
                    || silk.owner.getMainHandItem() != silk.stack || now >= silk.until
                    || silk.owner.distanceToSqr(silk.target) > 100.0
                    || !visible(silk.owner, silk.target)
                    || ThoughtControlGuard.hasProtection(silk.target)
                    || !CONTROLS.containsKey(silk.target)) {
                clearControl(silk.target);
                continue;
            }
            // Exactly one pulse, 20 ticks after start. `bindingPulseTarget` is set around it so
            // `incoming` does not treat the pulse as an outside hit.
            if (now - silk.started == 20L) {
                LivingEntity previous = bindingPulseTarget;
                bindingPulseTarget = silk.target;
                try {
                    damage(silk.owner, silk.target, silk.attack, 20.0F);
                } finally {
                    bindingPulseTarget = previous;
                }
            }
        }
    }

    /**
     * Draws 24 particles in a ring at 15-degree steps, 0.9 above the feet. Each ray is clipped by
     * blocks, so particles stop at walls instead of showing through them.
     */
    private static void ring(ServerPlayer p, double radius, ParticleOptions particle) {
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0 * i / 24.0;
            Vec3 end = p.position().add(Math.cos(angle) * radius, 0.9, Math.sin(angle) * radius);
            BlockHitResult hit = p.level().clip(new ClipContext(p.position().add(0, 0.9, 0), end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 at = hit.getLocation();
            p.serverLevel().sendParticles(particle, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Wave behavior. The name must match a `HigherWeaponPayloads.Visual` constant, because `tick`
     * looks it up with `valueOf`.
     */
    private enum WaveKind { WIND, HOOK, FLAME, FLAME_CHARGED, STAR }

    /**
     * A moving strip of damage. It starts 0.2 below eye height along the look vector at cast time,
     * moves forward each tick, and loses one pierce for each target it reaches.
     */
    private static final class Wave {
        final ServerPlayer owner;
        final ServerLevel level;
        Vec3 position;
        final Vec3 direction;
        double remaining;
        final float percent;
        final WeaponSkillAttack attack;
        int pierces;
        final ParticleOptions particle;
        final double width;
        final WaveKind kind;
        /**
         * UUIDs already reached by this wave, so a target is struck at most once across all its
         * ticks.
         */
        final Set<UUID> hit = new HashSet<>();

        Wave(ServerPlayer p, WeaponSkillAttack attack, double range, float percent, int pierces,
             ParticleOptions particle, double width, WaveKind kind) {
            owner = p;
            level = p.serverLevel();
            position = p.getEyePosition().add(0, -0.2, 0);
            direction = p.getLookAngle();
            remaining = range;
            this.attack = attack;
            this.percent = percent;
            this.pierces = pierces;
            this.particle = particle;
            this.width = width;
            this.kind = kind;
        }
    }

    private record Starfall(ServerPlayer owner, ServerLevel level, Vec3 center, long start, WeaponSkillAttack attack) {
    }

    /**
     * Adds a wave only while fewer than 256 are active. Past that, a new wave is not added.
     */
    private static void launch(ServerPlayer p, WeaponSkillAttack attack, double range, float percent,
                               int pierces, ParticleOptions particle,
                               double width, WaveKind kind) {
        if (WAVES.size() < 256) {
            WAVES.add(new Wave(p, attack, range, percent, pierces, particle, width, kind));
        }
    }

    /**
     * Runs at highest priority to record the swing before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getMainHandItem().getItem() instanceof HigherWeaponItem) {
            // The swing counts as charged above 0.9 attack strength. It counts as critical when
            // falling in the air while not in water and not sprinting. Sprinting is stored
            // separately for the greatsword.
            STRIKES.put(p, new Strike(p.level().getGameTime(), p.getAttackStrengthScale(0.5f) > 0.9f,
                    p.fallDistance > 0 && !p.onGround() && !p.isInWater() && !p.isSprinting(), p.isSprinting()));
        }
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // Any hit on a bound target other than the binding's own pulse breaks the bind.
        if ((bindingPulseTarget != event.getEntity()
                || !WeaponSkillAttack.isCurrentSource(event.getSource()))
                && CONTROLS.containsKey(event.getEntity())
                && CONTROLS.get(event.getEntity()).bind) {
            clearControl(event.getEntity());
        }
        // Passives apply only to direct melee by a player holding a higher weapon, and never
        // during skill damage.
        if (skillDamage || !(event.getSource().getEntity() instanceof ServerPlayer p)
                || event.getSource().getDirectEntity() != p
                || !(p.getMainHandItem().getItem() instanceof HigherWeaponItem item)) {
            return;
        }
        Strike strike = STRIKES.get(p);
        // A strike from an earlier tick is ignored, so indirect damage later on gets no melee
        // bonus.
        if (strike == null || strike.tick != p.level().getGameTime()) {
            return;
        }
        float amount = event.getAmount();
        LivingEntity target = event.getEntity();
        // Adjusts the incoming amount. Greatsword gets +4 when sprinting. Whip gets ×1.12/0.88
        // (about ×1.27) from 3 or more blocks away, since the squared distance is at least 9. Dao
        // gets +3 on burning targets.
        switch (item.spec) {
            case BLACK_IRON_GREATSWORD -> {
                if (strike.sprinting) {
                    amount += 4.0F;
                    p.causeFoodExhaustion(0.6F);
                }
            }
            case SPIRIT_SILK_WHIP -> {
                if (p.distanceToSqr(target) >= 9.0) {
                    amount *= 1.12F / 0.88F;
                }
            }
            case FLAME_PATTERN_DAO -> {
                if (target.isOnFire()) {
                    amount += 3.0F;
                }
                if (strike.charged) {
                    target.igniteForSeconds(3.0F);
                }
            }
            case EARTHBREAKER_HAMMER -> {
                // Armor adds 1 percent each, capped at 20 percent: armor 10 gives ×1.1, and armor
                // 25 gives ×1.2.
                amount *= 1.0F + Math.min(0.2F, target.getArmorValue() * 0.01F);
            }
            case SEVEN_STAR_SWORD -> {
                // Each star adds 2 percent: 5 stars give ×1.10.
                amount *= 1.0F + 0.02F * SevenStarPattern.charges(p.getMainHandItem());
            }
            default -> {
            }
        }
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (skillDamage || event.getNewDamage() <= 0.0F || !(event.getSource().getEntity() instanceof ServerPlayer p)
                || event.getSource().getDirectEntity() != p
                || !(p.getMainHandItem().getItem() instanceof HigherWeaponItem item)) {
            return;
        }
        // Removes the strike, so each swing triggers its after-hit effects at most once even if
        // several entities are hurt in that tick.
        Strike strike = STRIKES.remove(p);
        if (strike == null || strike.tick != p.level().getGameTime()) {
            return;
        }
        ItemStack stack = p.getMainHandItem();
        CompoundTag tag = HigherWeaponItem.data(stack);
        LivingEntity target = event.getEntity();
        long now = p.level().getGameTime();
        switch (item.spec) {
            case BLACK_IRON_JIAN -> {
                // Hits count as a chain while within 80 ticks of `FlowStart`, and the first hit of
                // a chain sets that start. On the third hit the count goes back to 0 and the
                // 60-tick buff starts. A later hit still inside the window counts as 1 and starts
                // a new chain.
                int hits = now - tag.getLong("FlowStart") <= 80 ? tag.getInt("FlowHits") + 1 : 1;
                if (hits == 1) {
                    tag.putLong("FlowStart", now);
                }
                tag.putInt("FlowHits", hits >= 3 ? 0 : hits);
                if (hits >= 3) {
                    BUFFS.put(p, new TimedBuff(now + 60, 0.15, 0.10));
                }
            }
            case MOON_CRESCENT_HALBERD -> {
                if (strike.charged) {
                    // A charged halberd hit splashes up to 3 other enemies within 2 blocks of the
                    // target for 70 percent of the spec's base damage.
                    nearby(p, target.position(), 2.0).stream().filter(e -> e != target).limit(3)
                            .forEach(e -> damage(p, e, item.spec.damage * 0.7F));
                }
            }
            case SOUL_HOOK -> {
                if (strike.critical) {
                    // A critical hook swing slows the target for 80 ticks through the hooked
                    // control.
                    control(p, target, 80, false, true);
                }
            }
            case WIND_FEATHER_FAN -> {
                if (strike.charged) {
                    nearby(p, target.position(), 1.5).stream().filter(e -> e != target).limit(2)
                            .forEach(e -> damage(p, e, 5.5F));
                }
            }
            case THUNDERWOOD_SWORD -> {
                // Charges build from 0 to 5 over five hits. The sixth hit releases them: 12 damage
                // to the target and to up to 2 enemies within 4 blocks, each linked by a spark
                // line. The count is then set back to 0.
                int charges = tag.getInt("ThunderCharges");
                if (charges >= 5) {
                    tag.putInt("ThunderCharges", 0);
                    // Clears hurt immunity from the melee hit just landed, so the extra 12 is not
                    // blocked.
                    target.invulnerableTime = 0;
                    damage(p, target, 12.0F);
                    nearby(p, target.position(), 4.0).stream().filter(e -> e != target).limit(2)
                            .forEach(e -> {
                                damage(p, e, 12.0F);
                                line(p.serverLevel(), target.getBoundingBox().getCenter(),
                                        e.getBoundingBox().getCenter(), ParticleTypes.ELECTRIC_SPARK, 10);
                            });
                } else {
                    tag.putInt("ThunderCharges", charges + 1);
                }
            }
            case SEVEN_STAR_SWORD -> {
                int before = SevenStarPattern.charges(stack);
                tag.putInt("Stars", Math.min(7, before + 1));
                if (before == 6) {
                    p.serverLevel().playSound(null, p.blockPosition(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45f, 1.4f);
                    p.serverLevel().sendParticles(ParticleTypes.END_ROD,
                            p.getX(), p.getY() + 1.2, p.getZ(), 7, 0.3, 0.3, 0.3, 0.01);
                }
            }
            default -> {
            }
        }
        HigherWeaponItem.save(stack, tag);
        if (item.spec == HigherWeaponSpec.SEVEN_STAR_SWORD) {
            SevenStarPattern.showCharges(p, stack);
            p.serverLevel().sendParticles(ParticleTypes.END_ROD,
                    target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    2, 0.15, 0.15, 0.15, 0.01);
        }
        if (item instanceof HigherWeaponGeoItem geo) {
            geo.triggerAnim(p, GeoItem.getOrAssignId(stack, p.serverLevel()), "main", "attack");
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Per-player upkeep every tick: expire the flow buff, then set or clear the flow and
        // seven-star modifiers.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            TimedBuff buff = BUFFS.get(p);
            long now = p.level().getGameTime();
            if (buff != null && buff.until <= now) {
                BUFFS.remove(p);
                buff = null;
            }
            // Holding the seven-star sword adds 1 percent movement speed per star, as a
            // multiplied-total amount. Holding anything else clears it.
            double stars = p.getMainHandItem().getItem() instanceof HigherWeaponItem i
                    && i.spec == HigherWeaponSpec.SEVEN_STAR_SWORD
                    ? SevenStarPattern.charges(p.getMainHandItem()) * 0.01 : 0.0;
            modifier(p, Attributes.MOVEMENT_SPEED, "flowing_blade", buff == null ? 0.0 : buff.speed);
            modifier(p, Attributes.ATTACK_SPEED, "flowing_blade", buff == null ? 0.0 : buff.attackSpeed);
            modifier(p, Attributes.MOVEMENT_SPEED, "seven_stars", stars);
        }
        // Uses the iterator so that expired controls can be removed while looping.
        var controls = CONTROLS.entrySet().iterator();
        while (controls.hasNext()) {
            var entry = controls.next();
            LivingEntity e = entry.getKey();
            Control c = entry.getValue();
            // Controls end at death, at expiry, or when a bind meets thought-control protection.
            // The speed modifier is cleared at that point.
            if (!e.isAlive() || e.level().getGameTime() >= c.until
                    || c.bind && ThoughtControlGuard.hasProtection(e)) {
                modifier(e, Attributes.MOVEMENT_SPEED, "higher_weapon_control", 0.0);
                controls.remove();
                continue;
            }
            // A bind removes horizontal velocity and stops pathing. Players are pulled back to the
            // anchor if they drift more than 0.1 blocks (0.01 squared), because velocity alone
            // does not hold them.
            if (c.bind) {
                e.setDeltaMovement(0.0, e.getDeltaMovement().y, 0.0);
                if (e instanceof Mob m) {
                    m.getNavigation().stop();
                }
                if (e instanceof ServerPlayer
                        && e.position().subtract(c.anchor).horizontalDistanceSqr() > 0.01) {
                    e.teleportTo(c.anchor.x, e.getY(), c.anchor.z);
                }
            }
            if (c.hooked) {
                // Cap horizontal speed while hooked.
                Vec3 v = e.getDeltaMovement();
                double h = v.horizontalDistance();
                if (h > 0.35) {
                    e.setDeltaMovement(v.x * 0.35 / h, v.y, v.z * 0.35 / h);
                }
            }
            // Shows control particles every fifth tick of the entity's own age: soul for hooked,
            // end rod for the rest.
            if (e.level() instanceof ServerLevel level && (e.tickCount % 5 == 0)) {
                level.sendParticles(c.hooked ? ParticleTypes.SOUL : ParticleTypes.END_ROD,
                        e.getX(), e.getY() + 0.8, e.getZ(), 2, 0.3, 0.3, 0.3, 0.01);
            }
        }
        tickSilkBindings();
        // Each wave moves at most 1.5 blocks per tick. A range of 14 lasts 10 ticks, with the last
        // step being 0.5 blocks.
        var waves = WAVES.iterator();
        while (waves.hasNext()) {
            Wave w = waves.next();
            // A wave is dropped if its owner dies or changes level.
            if (!w.owner.isAlive() || w.owner.level() != w.level) {
                waves.remove();
                continue;
            }
            // The step is clipped at blocks, so hits and the visual stop at the wall.
            Vec3 end = w.position.add(w.direction.scale(Math.min(1.5, w.remaining)));
            BlockHitResult block = w.level.clip(new ClipContext(w.position, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, w.owner));
            end = block.getLocation();
            Vec3 endPoint = end;
            List<LivingEntity> targets = w.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(w.position, end).inflate(w.width),
                    e -> enemy(w.owner, e) && !w.hit.contains(e.getUUID())
                            && e.getBoundingBox().inflate(w.width).clip(w.position, endPoint).isPresent());
            // Nearest targets are struck first, so a wave with few pierces left hits the closest
            // enemies.
            targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(w.position)));
            for (LivingEntity e : targets) {
                if (w.pierces <= 0) {
                    break;
                }
                // A target is marked and uses up a pierce even if the damage is blocked.
                w.hit.add(e.getUUID());
                w.pierces--;
                if (damage(w.owner, e, w.attack, w.percent)) {
                    // The hook slows bosses for 40 ticks. Against targets taller than 2.5 or wider
                    // than 1.5 it pulls the owner toward them instead. Smaller targets are yanked
                    // toward the owner with a slight lift.
                    if (w.kind == WaveKind.HOOK) {
                        if (boss(e)) {
                            control(w.owner, e, 40, false, false);
                        } else if (e.getBbHeight() > 2.5 || e.getBbWidth() > 1.5) {
                            Vec3 v = e.position().subtract(w.owner.position()).normalize().scale(1.2);
                            w.owner.setDeltaMovement(v);
                            w.owner.hurtMarked = true;
                        } else {
                            e.setDeltaMovement(w.owner.position().subtract(e.position())
                                    .normalize().scale(1.4).add(0, 0.15, 0));
                            e.hurtMarked = true;
                        }
                    }
                    if (w.kind == WaveKind.FLAME || w.kind == WaveKind.FLAME_CHARGED) {
                        e.igniteForSeconds(3.0f);
                    }
                }
            }
            HigherWeaponPayloads.send(w.owner, HigherWeaponPayloads.Visual.valueOf(w.kind.name()),
                    w.position, end, w.width);
            // Fire is placed only by charged flame waves, and only if the owner's weapon
            // block-breaking setting allows it.
            if (w.kind == WaveKind.FLAME_CHARGED
                    && BlockBreakingSettings.enabled(w.owner, BlockBreakingSettings.Category.WEAPONS)) {
                BlockPos ground = BlockPos.containing(end).below();
                // Starts one block below the end point and steps down at most 3 more blocks
                // through air, to find ground within 4 blocks.
                for (int i = 0; i < 3 && w.level.getBlockState(ground).isAir(); i++) {
                    ground = ground.below();
                }
                // Fire goes on the air block above solid ground, and only where the owner may
                // interact and use items and no sect or ruin lock applies.
                BlockPos fire = ground.above();
                if (w.level.getBlockState(fire).isAir()
                        && w.level.getBlockState(ground).isSolidRender(w.level, ground)
                        && w.level.mayInteract(w.owner, fire)
                        && w.owner.mayUseItemAt(fire, Direction.UP, w.owner.getMainHandItem())
                        && !SmallSectProtection.isLocked(w.level, fire)
                        && !DeadRuinProtection.isLocked(w.level, fire)) {
                    w.level.setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
                    FIRES.computeIfAbsent(w.level, k -> new HashMap<>()).put(fire.immutable(),
                            new PlacedFire(w.owner, w.level.getGameTime() + 30L));
                }
            }
            // The position moves only after the hits and visuals for this step have run on the old
            // segment.
            w.remaining -= 1.5;
            w.position = end;
            // A wave ends when its range or pierces run out, or when it hits a block.
            if (w.remaining <= 0 || w.pierces <= 0 || block.getType() == HitResult.Type.BLOCK) {
                waves.remove();
            }
        }
        // Runs each starfall by its age in ticks since the cast.
        var falls = STARFALLS.iterator();
        while (falls.hasNext()) {
            Starfall f = falls.next();
            if (!f.owner.isAlive() || f.owner.isRemoved() || f.owner.level() != f.level) {
                falls.remove();
                continue;
            }
            long age = f.owner.level().getGameTime() - f.start;
            // Star strikes fall at ages 10, 16, 22, 28, 34, 40 and 46. These give indexes 0 to 6,
            // one for each of the seven pattern points, with pitch rising 0.08 per index.
            if (age >= 10 && age < 52 && (age - 10) % 6 == 0) {
                int index = (int) (age - 10) / 6;
                Vec3 at = SevenStarPattern.point(f.center, index);
                f.level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.15, at.z, 5, 0.12, 0.15, 0.12, 0.025);
                f.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.35f, 1.0f + index * 0.08f);
                for (LivingEntity e : nearby(f.owner, at, 2.0)) {
                    e.invulnerableTime = 0;
                    damage(f.owner, e, f.attack, 73.333336F);
                }
            }
            // At age 52 a final burst hits enemies within 5 blocks of the center, then the
            // starfall is removed.
            if (age >= 52) {
                for (LivingEntity e : nearby(f.owner, f.center, 5.0)) {
                    e.invulnerableTime = 0;
                    damage(f.owner, e, f.attack, 183.33333F);
                }
                f.owner.serverLevel().sendParticles(ParticleTypes.EXPLOSION, f.center.x, f.center.y + 1, f.center.z, 1, 0, 0, 0, 0);
                falls.remove();
            }
        }
        // Keeps a placed fire until it expires, or until the owner's setting is turned off.
        for (var entry : FIRES.entrySet()) {
            entry.getValue().entrySet().removeIf(f -> {
                if (entry.getKey().getGameTime() < f.getValue().expires()
                        && BlockBreakingSettings.enabled(
                        f.getValue().owner(), BlockBreakingSettings.Category.WEAPONS)) {
                    return false;
                }
                // The block is cleared only if it is still fire, so a block placed there since is
                // left alone.
                if (entry.getKey().getBlockState(f.getKey()).is(Blocks.FIRE)) {
                    entry.getKey().setBlock(f.getKey(), Blocks.AIR.defaultBlockState(), 3);
                }
                return true;
            });
        }
    }


    /**
     * Ends silk binds while the server is stopping and entities still exist, so plumes are removed
     * and the stack keys are cleared.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (SilkBind silk : new ArrayList<>(SILK_BINDS.values())) {
            clearControl(silk.target);
        }
    }

    /**
     * Drops all stored state after the server stops, so nothing carries into the next run in the
     * same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STRIKES.clear();
        CONTROLS.clear();
        BUFFS.clear();
        WAVES.clear();
        STARFALLS.clear();
        FIRES.clear();
        SILK_BINDS.clear();
    }

    /**
     * Not applied during skill damage, so skill pushes keep their set strength.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (skillDamage) {
            return;
        }
        // The attacker is taken from the victim's last hurt-by mob. A sprinting greatsword holder
        // raises the knockback by 30 percent.
        LivingEntity attacker = event.getEntity().getLastHurtByMob();
        if (attacker instanceof ServerPlayer player && player.isSprinting()
                && player.getMainHandItem().is(ModItems.BLACK_IRON_GREATSWORD.get())) {
            event.setStrength(event.getStrength() * 1.3f);
        }
    }
}
