/*
 * Implements a whip weapon whose attacks run on the server and are driven from outside through
 * performNormalAttack, performHeavyAttack, hitFromQiLine and createQiContactPop. A normal swing
 * hands its damage to WeaponQiSlashEntity.releaseWhip. A heavy swing hits every valid target in a
 * forward cone, launches each one and records it in the static WALL_IMPACTS map, which
 * tickWallImpact reads on later ticks to add bonus damage when the target hits a wall. Combo
 * stacks, their expiry tick and the animation variant flags are kept in the player's persistent
 * NBT, so tickCombo must run every player tick to expire them. Animations play through one
 * GeckoLib controller named "main".
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A sword-based item whose attack logic is all static and keyed on the wielding player, so state
 * belongs to players and targets, not to the item instance.
 */
public class WhipItem extends SwordItem implements GeoItem {
    private static final double NORMAL_RANGE = 8.0;
    private static final double HEAVY_RANGE = 16.0;
    /**
     * Each hit that lands moves the combo expiry to the current tick plus this value, so a hit
     * must land within 40 ticks of the last one to keep the stacks.
     */
    private static final int COMBO_WINDOW_TICKS = 40;
    private static final int MAX_COMBO_STACKS = 5;
    /**
     * Keys in the player's persistent NBT; all of them are written and cleared by the static
     * helpers below.
     */
    private static final String COMBO_STACKS_TAG = "ImmortalCultivationWhipComboStacks";
    private static final String COMBO_UNTIL_TAG = "ImmortalCultivationWhipComboUntil";
    private static final String ANIMATION_VARIANT_TAG = "ImmortalCultivationWhipAnimationVariant";
    private static final String BACK_ANIMATION_VARIANT_TAG = "ImmortalCultivationWhipBackAnimationVariant";
    private static final String ANIMATION_RETURN_AT_TAG = "ImmortalCultivationWhipAnimationReturnAt";
    /**
     * triggerCrackAnimation adds these two delays together, so the back animation is scheduled 8
     * ticks after each crack.
     */
    private static final int ATTACK_ANIMATION_TICKS = 4;
    private static final int ANIMATION_RETURN_DELAY_TICKS = 4;
    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("animation.whip.idle");
    /**
     * The two crack animations, and likewise the two back animations below, are identical but are
     * registered under separate trigger names; each trigger alternates between its pair.
     */
    private static final RawAnimation CRACK_ANIMATION_A = createAttackAnimation();
    private static final RawAnimation CRACK_ANIMATION_B = createAttackAnimation();
    private static final RawAnimation BACK_ANIMATION_A = createBackAnimation();
    private static final RawAnimation BACK_ANIMATION_B = createBackAnimation();
    private static final ResourceLocation COMBO_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "whip_combo_speed"
    );
    private static final ResourceKey<DamageType> WHIP_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "whip")
    );
    private static final TagKey<Block> WHIP_BREAKABLE_BLOCKS = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "whip_breakable")
    );
    /**
     * Pending wall impacts keyed by the target's UUID, so each target holds at most one and a
     * newer heavy hit replaces the older entry. Entries are removed only by tickWallImpact.
     */
    private static final Map<UUID, WallImpact> WALL_IMPACTS = new ConcurrentHashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public WhipItem(Properties properties) {
        super(Tiers.IRON, properties.stacksTo(1)
                .durability(Tiers.IRON.getUses())
                .attributes(SwordItem.createAttributes(Tiers.IRON, 5.0F, -2.6F)));
        // Registers the item so that animations triggered on the server through triggerAnim reach
        // clients.
        GeoItem.registerSyncedAnimatable(this);
    }

    public static boolean performNormalAttack(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof WhipItem)) {
            return false;
        }

        // The animation is triggered before the slash is released, so it still plays when
        // releaseWhip fails.
        triggerCrackAnimation(player);
        float qiDamage = QiInfusedWeapon.injectedQiDamage(stack);
        float comboMultiplier = comboDamageMultiplier(player);
        // With base damage 6, qi damage 2 and 3 combo stacks, this is (6 + 2) * 1.3 = 10.4. Combo
        // progress and qi use are not handled here; they depend on hitFromQiLine being called with
        // firstHit.
        float damage = (float) (QiInfusedWeapon.baseAttackDamage(stack) + qiDamage) * comboMultiplier;
        if (!WeaponQiSlashEntity.releaseWhip(player, damage, qiDamage, NORMAL_RANGE)) {
            return false;
        }

        playCrack(player, false);
        return true;
    }

    /**
     * Returns true once the swing starts, even when nothing is hit; qi, durability and combo only
     * change if at least one target took damage.
     */
    public static boolean performHeavyAttack(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof WhipItem)) {
            return false;
        }

        triggerCrackAnimation(player);
        Vec3 direction = horizontalLook(player);
        List<LivingEntity> targets = targetsInHeavyCone(player, direction);
        float qiDamage = QiInfusedWeapon.injectedQiDamage(stack);
        float comboMultiplier = comboDamageMultiplier(player);
        DamageSource source = damageSource(player);
        long gameTime = player.serverLevel().getGameTime();
        boolean hit = false;

        for (LivingEntity target : targets) {
            // Twice the normal damage, then passed through forging and weapon-restriction
            // adjustments; for example, (6 + 2) * 2 * 1.2 = 19.2 before those adjustments.
            float damage = adjustedDamage(stack, target, (float) (QiInfusedWeapon.baseAttackDamage(stack) + qiDamage) * 2.0F * comboMultiplier);
            // Inflates the raw damage so the target's armor acts as if it were 30% weaker.
            float armorAdjusted = armorPenetratingRawDamage(target, damage, 0.30F);
            if (!CombatStateManager.hurtAsHeavy(player, target, source, armorAdjusted)) {
                continue;
            }
            hit = true;
            applyWeaponEffects(stack, target);
            launchTarget(player, target, direction);
            // The bonus is half the adjusted damage, with a minimum of 1. It can only trigger from
            // the tick after the launch up to 24 ticks later.
            WALL_IMPACTS.put(target.getUUID(), new WallImpact(player.getUUID(), Math.max(1.0F, damage * 0.50F), gameTime, gameTime + 24L));
            CombatStateManager.recordHostileAction(player, target);
        }

        breakWeakBlocks(player, direction);
        spawnHeavyVfx(player.serverLevel(), player, direction);
        playCrack(player, true);
        finishAttack(player, stack, qiDamage, hit);
        return true;
    }

    /**
     * Has to run every player tick: it schedules the return animation, and it clears the combo
     * when the player swaps off the whip or the expiry tick has passed. A missing expiry reads as
     * 0, so that case clears as well.
     */
    public static void tickCombo(ServerPlayer player) {
        long gameTime = player.serverLevel().getGameTime();
        boolean holdingWhip = player.getMainHandItem().getItem() instanceof WhipItem;
        long comboUntil = player.getPersistentData().getLong(COMBO_UNTIL_TAG);
        tickAnimationReturn(player, holdingWhip, gameTime);
        if (!holdingWhip || comboUntil < gameTime) {
            clearCombo(player);
        }
    }

    /**
     * Has to run every entity tick. Dead targets and expired entries are dropped. The launch tick
     * itself is skipped, so only a horizontal collision on a later tick counts as hitting a wall.
     */
    public static void tickWallImpact(LivingEntity target) {
        WallImpact impact = WALL_IMPACTS.get(target.getUUID());
        if (impact == null || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        long gameTime = level.getGameTime();
        if (!target.isAlive() || gameTime > impact.expiresAt()) {
            WALL_IMPACTS.remove(target.getUUID());
            return;
        }
        if (gameTime <= impact.launchedAt() || !target.horizontalCollision) {
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(impact.ownerId());
        // The entry is removed before the owner is checked, so the impact fires at most once, even
        // when the owner has logged off or died.
        WALL_IMPACTS.remove(target.getUUID());
        if (owner == null || !owner.isAlive()) {
            return;
        }

        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
        target.addEffect(new MobEffectInstance(ModEffects.DAZE, 30, 0, false, true, true));
        // Slowness at amplifier 10, together with the zeroed motion, pins the target in place for
        // the 30-tick daze.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 10, false, true, true));
        CombatStateManager.hurtAsHeavy(owner, target, damageSource(owner), armorPenetratingRawDamage(target, impact.bonusDamage(), 0.30F));
        spawnQiBurst(level, owner, target.getBoundingBox().getCenter(), 50, 0.65);
        level.playSound(null, target.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.75F, 1.35F);
    }

    /**
     * Returns the targets nearest first. A target counts when its center lies within 16 blocks
     * horizontally and 6 blocks vertically of a point one block above the player's feet, and
     * within about 78 degrees of the look direction (a dot product of at least 0.20). The player
     * must also have line of sight to it.
     */
    private static List<LivingEntity> targetsInHeavyCone(ServerPlayer player, Vec3 direction) {
        AABB search = player.getBoundingBox().inflate(HEAVY_RANGE, 6.0, HEAVY_RANGE);
        Vec3 origin = player.position().add(0.0, 1.0, 0.0);
        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity target : player.serverLevel().getEntitiesOfClass(LivingEntity.class, search, candidate -> canHit(player, candidate))) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
            Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
            double distance = horizontal.length();
            // A horizontal distance of 0.01 or less is skipped because the offset cannot be
            // normalised into a direction.
            if (distance <= 0.01 || distance > HEAVY_RANGE || Math.abs(offset.y) > 6.0) {
                continue;
            }
            if (direction.dot(horizontal.scale(1.0 / distance)) < 0.20) {
                continue;
            }
            if (player.hasLineOfSight(target)) {
                targets.add(target);
            }
        }
        targets.sort(Comparator.comparingDouble(player::distanceToSqr));
        return targets;
    }

    /**
     * Shared filter for every hit path: excludes the player, dead entities, allies and anything
     * the player cannot attack.
     */
    private static boolean canHit(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && !player.isAlliedTo(target) && player.canAttack(target);
    }

    /**
     * Damage from one qi-line hit, using an ordinary hurt call rather than the heavy-hit path.
     * Only a call with firstHit set consumes qi and durability and advances the combo, so the
     * caller decides which hit of a swing counts.
     */
    public static boolean hitFromQiLine(ServerPlayer player, LivingEntity target, float rawDamage, float qiDamage, boolean firstHit) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof WhipItem) || !canHit(player, target)) {
            return false;
        }
        float damage = adjustedDamage(stack, target, rawDamage);
        if (!target.hurt(damageSource(player), damage)) {
            return false;
        }
        applyWeaponEffects(stack, target);
        applyNormalKnockback(player, target);
        CombatStateManager.recordHostileAction(player, target);
        if (firstHit) {
            finishAttack(player, stack, qiDamage, true);
        }
        return true;
    }

    public static void createQiContactPop(ServerPlayer player, Vec3 center) {
        ServerLevel level = player.serverLevel();
        double radius = 1.75;
        AABB area = new AABB(center, center).inflate(radius);
        DamageSource baseSource = damageSource(player);
        // Reuses the whip damage type but sets the source position to the pop center, so the
        // damage comes from that point rather than from the player.
        DamageSource pulseSource = new DamageSource(baseSource.typeHolder(), player, player, center);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate -> canHit(player, candidate)
                && candidate.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius)) {
            // Clears invulnerability frames so the pop still lands right after another hit on the
            // same target.
            target.invulnerableTime = 0;
            if (!target.hurt(pulseSource, 10.0F)) {
                continue;
            }
            Vec3 push = target.getBoundingBox().getCenter().subtract(center);
            // A target centered exactly on the pop has no direction to be pushed in, so it takes
            // the damage without knockback.
            if (push.lengthSqr() > 0.00001) {
                push = push.normalize().scale(0.35);
                target.push(push.x, 0.16, push.z);
                target.hurtMarked = true;
            }
            CombatStateManager.recordHostileAction(player, target);
        }

        spawnQiBurst(level, player, center, 36, 0.55);
        List<SimpleParticleType> particles = MethodQiParticleEffects.particlesForPlayer(player);
        // Count 0 makes each particle move along the given vector, so this spreads 24 particles in
        // a flat ring, cycling through the player's particle types.
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0 * i / 24.0;
            level.sendParticles(particles.get(i % particles.size()), center.x, center.y, center.z, 0,
                    Math.cos(angle) * 0.42, 0.03, Math.sin(angle) * 0.42, 1.0);
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65F, 1.65F);
    }

    /**
     * Forging adjusts the damage first, and the weapon-restriction system then works on that
     * result.
     */
    private static float adjustedDamage(ItemStack stack, LivingEntity target, float damage) {
        damage = ForgingSystem.adjustWeaponDamage(stack, target, damage);
        return WeaponRestrictionSystem.adjustWeaponDamage(stack, target, damage);
    }

    private static void applyWeaponEffects(ItemStack stack, LivingEntity target) {
        ForgingSystem.applyWeaponHitEffects(stack, target);
        WeaponRestrictionSystem.applyWeaponHitEffects(stack, target);
    }

    private static void applyNormalKnockback(ServerPlayer player, LivingEntity target) {
        Vec3 direction = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
        // Normalising a zero offset gives a zero vector, so a target standing on the player is
        // pushed along the player's look direction instead.
        if (direction.lengthSqr() < 0.001) {
            direction = horizontalLook(player);
        }
        target.push(direction.x * 0.32, 0.08, direction.z * 0.32);
        target.hurtMarked = true;
    }

    private static void launchTarget(ServerPlayer player, LivingEntity target, Vec3 fallback) {
        Vec3 direction = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
        if (direction.lengthSqr() < 0.001) {
            direction = fallback;
        }
        // Replaces the horizontal motion with a strong outward launch and lifts the target by at
        // least 0.90, or by its current vertical speed plus 0.65 when that is higher.
        target.setDeltaMovement(direction.x * 2.15, Math.max(0.90, target.getDeltaMovement().y + 0.65), direction.z * 2.15);
        target.hurtMarked = true;
    }

    /**
     * Scans a box 33 by 33 blocks wide and 8 blocks tall (8712 positions) around the player. It
     * keeps blocks in a forward wedge and breaks those in the whip_breakable tag.
     */
    private static void breakWeakBlocks(ServerPlayer player, Vec3 direction) {
        if (!BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.WEAPONS)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        int radius = (int) Math.ceil(HEAVY_RANGE);
        BlockPos min = origin.offset(-radius, -2, -radius);
        BlockPos max = origin.offset(radius, 5, radius);
        Vec3 center = player.position().add(0.0, 0.9, 0.0);
        for (BlockPos mutable : BlockPos.betweenClosed(min, max)) {
            Vec3 offset = Vec3.atCenterOf(mutable).subtract(center);
            double forward = offset.x * direction.x + offset.z * direction.z;
            if (forward < 0.0 || forward > HEAVY_RANGE) {
                continue;
            }
            double lateralX = offset.x - direction.x * forward;
            double lateralZ = offset.z - direction.z * forward;
            // The wedge widens with distance: at forward 0 it is 1 block wide, and at forward 16
            // it is 1 + 16 * 0.62 = 10.92.
            double maxWidth = 1.0 + forward * 0.62;
            if (lateralX * lateralX + lateralZ * lateralZ > maxWidth * maxWidth || Math.abs(offset.y) > 2.2 + forward * 0.18) {
                continue;
            }
            BlockState state = level.getBlockState(mutable);
            if (!isWeakBlock(state)) {
                continue;
            }
            // The position is copied because betweenClosed reuses one mutable BlockPos, and the
            // break runs inside a lambda.
            BlockPos pos = mutable.immutable();
            BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS, player, () ->
                    SpellDestruction.breakBlock(level, pos, false, player));
        }
    }

    private static boolean isWeakBlock(BlockState state) {
        return state.is(WHIP_BREAKABLE_BLOCKS);
    }

    // Binary-searches the raw damage that, against full armor, deals what the reduced armor would let through.
    public static float armorPenetratingRawDamage(LivingEntity target, float damage, float penetration) {
        // Zero armor, penetration or damage needs no compensation, so the damage is returned
        // unchanged.
        float armor = target.getArmorValue();
        if (armor <= 0.0F || penetration <= 0.0F || damage <= 0.0F) {
            return damage;
        }
        float toughness = (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float desired = damageAfterArmor(damage, armor * (1.0F - penetration), toughness);
        float low = damage;
        // The bisection starts between the original damage and a generous upper bound. Eighteen
        // halvings shrink that range by a factor of about 262000. Returning high gives a value
        // that reaches at least the desired damage. For example, with armor 10, toughness 0,
        // damage 10 and 30% penetration, the desired damage is 9.2 and the result is about 11.2.
        float high = Math.max(damage * 12.0F, damage + armor * 5.0F);
        for (int i = 0; i < 18; i++) {
            float mid = (low + high) * 0.5F;
            if (damageAfterArmor(mid, armor, toughness) < desired) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }

    /**
     * Uses the same shape as Minecraft's armor reduction: effective armor falls as damage rises,
     * stays between 20% of the armor and 20, and each point removes 4%.
     */
    private static float damageAfterArmor(float damage, float armor, float toughness) {
        float effectiveArmor = Mth.clamp(armor - (damage / (2.0F + toughness / 4.0F)), armor * 0.20F, 20.0F);
        return damage * (1.0F - effectiveArmor / 25.0F);
    }

    /**
     * Called only when something was hit. It spends the qi damage that was used, takes one
     * durability and adds a combo stack.
     */
    private static void finishAttack(ServerPlayer player, ItemStack stack, float qiDamage, boolean hit) {
        if (!hit) {
            return;
        }
        if (qiDamage > 0.0F) {
            QiInfusedWeapon.consumeInjectedQiDamage(stack, qiDamage);
        }
        stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        advanceCombo(player);
    }

    /**
     * Each stack adds 10%, so the multiplier peaks at 1.5 with 5 stacks. An expired combo is
     * cleared here too, which keeps a stale count from boosting the first hit after a pause.
     */
    private static float comboDamageMultiplier(ServerPlayer player) {
        long gameTime = player.serverLevel().getGameTime();
        if (player.getPersistentData().getLong(COMBO_UNTIL_TAG) < gameTime) {
            clearCombo(player);
            return 1.0F;
        }
        int stacks = Mth.clamp(player.getPersistentData().getInt(COMBO_STACKS_TAG), 0, MAX_COMBO_STACKS);
        return 1.0F + stacks * 0.10F;
    }

    private static void advanceCombo(ServerPlayer player) {
        // The first hit after a reset gives 1 stack, and the count never rises above 5.
        int stacks = Mth.clamp(player.getPersistentData().getInt(COMBO_STACKS_TAG) + 1, 1, MAX_COMBO_STACKS);
        player.getPersistentData().putInt(COMBO_STACKS_TAG, stacks);
        player.getPersistentData().putLong(COMBO_UNTIL_TAG, player.serverLevel().getGameTime() + COMBO_WINDOW_TICKS);
        applyComboSpeed(player, stacks);
    }

    private static void clearCombo(ServerPlayer player) {
        player.getPersistentData().remove(COMBO_STACKS_TAG);
        player.getPersistentData().remove(COMBO_UNTIL_TAG);
        applyComboSpeed(player, 0);
    }

    /**
     * The existing modifier is removed first because the same id cannot be added twice. Each stack
     * adds 5% to final attack speed, up to 25%, and stacks of 0 leave the modifier removed.
     */
    private static void applyComboSpeed(ServerPlayer player, int stacks) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) {
            return;
        }
        if (attackSpeed.getModifier(COMBO_SPEED_MODIFIER) != null) {
            attackSpeed.removeModifier(COMBO_SPEED_MODIFIER);
        }
        if (stacks > 0) {
            attackSpeed.addTransientModifier(new AttributeModifier(
                    COMBO_SPEED_MODIFIER,
                    Math.min(MAX_COMBO_STACKS, stacks) * 0.05,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Looks up the mod's whip damage type and throws if it is not registered.
     */
    private static DamageSource damageSource(ServerPlayer player) {
        Holder<DamageType> type = player.serverLevel().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(WHIP_DAMAGE);
        return new DamageSource(type, player);
    }

    /**
     * Falls back to +Z when the player looks almost straight up or down and the horizontal look
     * vector is close to zero.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 direction = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (direction.lengthSqr() < 0.001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.normalize();
    }

    /**
     * Draws 16 particle rows ahead of the player, widening with distance. The first row has a
     * half-width of 1.18 and 7 points; the last has 9.88 and 41 points. A sine of the sideways
     * offset bends each row.
     */
    private static void spawnHeavyVfx(ServerLevel level, ServerPlayer player, Vec3 direction) {
        List<SimpleParticleType> particles = MethodQiParticleEffects.particlesForPlayer(player);
        Vec3 right = new Vec3(-direction.z, 0.0, direction.x);
        Vec3 origin = player.position().add(0.0, 1.0, 0.0);
        for (int distance = 1; distance <= 16; distance++) {
            double halfWidth = 0.60 + distance * 0.58;
            int samples = Math.max(3, (int) Math.ceil(halfWidth * 2.0));
            for (int i = -samples; i <= samples; i++) {
                double side = halfWidth * i / samples;
                Vec3 point = origin.add(direction.scale(distance)).add(right.scale(side));
                SimpleParticleType particle = particles.get(Math.floorMod(distance * 31 + i, particles.size()));
                level.sendParticles(particle, point.x, point.y + Math.sin(side * 0.7) * 0.30, point.z, 1,
                        0.06, 0.06, 0.06, 0.025);
            }
        }
        spawnQiBurst(level, player, origin.add(direction.scale(3.0)), 42, 0.58);
    }

    private static void spawnQiBurst(ServerLevel level, ServerPlayer player, Vec3 center, int count, double speed) {
        List<SimpleParticleType> particles = MethodQiParticleEffects.particlesForPlayer(player);
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // Stepping by 7 modulo count spreads the vertical components between -0.55 and 0.55,
            // and the horizontal part is sized so each direction has length 1 before scaling by
            // speed.
            double vertical = -0.55 + 1.10 * ((i * 7) % count) / Math.max(1, count - 1);
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical));
            Vec3 velocity = new Vec3(Math.cos(angle) * horizontal, vertical, Math.sin(angle) * horizontal).scale(speed);
            level.sendParticles(particles.get(i % particles.size()), center.x, center.y, center.z, 0,
                    velocity.x, velocity.y, velocity.z, 1.0);
        }
    }

    private static void playCrack(ServerPlayer player, boolean heavy) {
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), SoundEvents.TRIDENT_THROW,
                SoundSource.PLAYERS, heavy ? 1.8F : 1.25F, heavy ? 0.55F : 1.35F);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                heavy ? 1.1F : 0.32F, heavy ? 1.25F : 1.85F);
    }

    /**
     * Flips the stored variant on each swing and schedules the back animation that
     * tickAnimationReturn will play.
     */
    private static void triggerCrackAnimation(ServerPlayer player) {
        boolean alternate = !player.getPersistentData().getBoolean(ANIMATION_VARIANT_TAG);
        player.getPersistentData().putBoolean(ANIMATION_VARIANT_TAG, alternate);
        player.getPersistentData().putLong(ANIMATION_RETURN_AT_TAG,
                player.serverLevel().getGameTime() + ATTACK_ANIMATION_TICKS + ANIMATION_RETURN_DELAY_TICKS);
        triggerItemAnimation(player, alternate ? "crack_a" : "crack_b");
    }

    private static RawAnimation createAttackAnimation() {
        return RawAnimation.begin().thenPlayAndHold("animation.whip.attack");
    }

    private static RawAnimation createBackAnimation() {
        return RawAnimation.begin().thenPlay("animation.whip.back");
    }

    /**
     * A stored value of 0 means no return is pending. Putting the whip away drops any pending
     * return, so the back animation never plays on another item.
     */
    private static void tickAnimationReturn(ServerPlayer player, boolean holdingWhip, long gameTime) {
        long returnAt = player.getPersistentData().getLong(ANIMATION_RETURN_AT_TAG);
        if (!holdingWhip) {
            player.getPersistentData().remove(ANIMATION_RETURN_AT_TAG);
            return;
        }
        if (returnAt <= 0L || gameTime < returnAt) {
            return;
        }
        player.getPersistentData().remove(ANIMATION_RETURN_AT_TAG);
        boolean alternate = !player.getPersistentData().getBoolean(BACK_ANIMATION_VARIANT_TAG);
        player.getPersistentData().putBoolean(BACK_ANIMATION_VARIANT_TAG, alternate);
        triggerItemAnimation(player, alternate ? "back_a" : "back_b");
    }

    /**
     * Resets only the animation keys; the combo keys are untouched.
     */
    public static void clearAnimationState(ServerPlayer player) {
        player.getPersistentData().remove(ANIMATION_RETURN_AT_TAG);
        player.getPersistentData().remove(ANIMATION_VARIANT_TAG);
        player.getPersistentData().remove(BACK_ANIMATION_VARIANT_TAG);
    }

    private static void triggerItemAnimation(ServerPlayer player, String animation) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof WhipItem item)) {
            return;
        }
        // "main" has to match the controller name registered in registerControllers, and the
        // animation plays on the stack the player currently holds in the main hand.
        item.triggerAnim(player, GeoItem.getOrAssignId(stack, player.serverLevel()), "main", animation);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is created only the first time it is requested, and then reused.
        consumer.accept(new GeoRenderProvider() {
            private WhipItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new WhipItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle animation loops by default with no transition ticks, and the four named
        // animations play only when triggered.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(IDLE_ANIMATION))
                .triggerableAnim("crack_a", CRACK_ANIMATION_A)
                .triggerableAnim("crack_b", CRACK_ANIMATION_B)
                .triggerableAnim("back_a", BACK_ANIMATION_A)
                .triggerableAnim("back_b", BACK_ANIMATION_B));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Owner who launched the target, the bonus damage to deal, the launch tick, and the last tick
     * on which a wall hit still counts.
     */
    private record WallImpact(UUID ownerId, float bonusDamage, long launchedAt, long expiresAt) {
    }
}
