/*
 * Talisman item whose `Kind` chooses what happens on use. `use` checks targets on both sides (the
 * DIM_LIGHT kind checks on release instead). On the server, `activateAndConsume` spawns a
 * `TalismanActivationEntity`, sets a cooldown and takes one item. `applyActivatedEffect` later
 * applies the effect for that kind. Shields and luck wards live as timed compound lists in the
 * player's persistent data, pruned against level game time; `tickPlayer` must run every tick for
 * expiry, the evil-spirit ward, thought regen and muffling.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.SpiritualLightEntity;
import com.example.immortal_cultivation_mod.entity.TalismanActivationEntity;
import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;
import com.example.immortal_cultivation_mod.spiritual.TalismanMarkSystem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class UtilityTalismanItem extends TalismanItem {
    /**
     * The `*_UNTIL` keys store the absolute game time at which each effect ends, and each check
     * compares that value with the current level game time.
     */
    private static final String QUIET_UNTIL = "immortal_cultivation_mod:talisman_quiet_until";
    private static final String EVIL_WARD_UNTIL = "immortal_cultivation_mod:talisman_evil_ward_until";
    private static final String THOUGHT_REGEN_UNTIL = "immortal_cultivation_mod:talisman_thought_regen_until";
    /**
     * Each shield entry holds Amount, Max and Expires, and entries are appended, so the list is
     * ordered oldest first.
     */
    private static final String SHIELD_ENTRIES = "immortal_cultivation_mod:talisman_shields";
    /**
     * Source id handed to `PlayerShieldManager`, so every talisman shield is merged into one bar
     * value.
     */
    private static final String SHIELD_BAR_SOURCE = "talisman_shields";
    /**
     * Each luck ward entry holds the Bonus it actually added and the Expires tick after which that
     * bonus is taken back.
     */
    private static final String LUCK_WARD_ENTRIES = "immortal_cultivation_mod:five_mountains_luck";
    /**
     * A DIM_LIGHT use must be held at least this many ticks before releasing it tries to anchor
     * the light to a block.
     */
    private static final int LIGHT_ANCHOR_HOLD_TICKS = 8;
    /**
     * Only DIM_LIGHT reports this use duration; `releaseUsing` subtracts the remaining time from
     * it to get how long the item was held.
     */
    private static final int LIGHT_USE_DURATION = 72000;
    private static final int EVIL_WARD_TICKS = 6000;
    private static final int THOUGHT_REGEN_TICKS = 3600;
    private static final int FIVE_MOUNTAINS_TICKS = 12000;
    /**
     * Cap on simultaneous Five Mountains wards, counting both live wards and activations still
     * waiting to apply.
     */
    private static final int MAX_FIVE_MOUNTAINS_STACKS = 3;

    /**
     * Fixed per item instance; every instance method branches on it.
     */
    private final Kind kind;

    public UtilityTalismanItem(Item.Properties properties, Kind kind, Tier tier) {
        super(properties, tier);
        this.kind = kind;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Only the Five Mountains ward adds an extra tooltip line on top of the base talisman
        // tooltip.
        if (kind == Kind.FIVE_MOUNTAINS_WARD) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.five_mountains_luck")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Sums Bonus over the stored entries without checking Expires, so the total reflects the list
     * as last pruned by `liveLuckEntries`; negative bonuses count as zero and a missing list gives
     * 0.
     */
    public static int activeLuckBonus(Player player) {
        ListTag entries = player.getPersistentData().getList(LUCK_WARD_ENTRIES, 10);
        int total = 0;
        for (int index = 0; index < entries.size(); index++) {
            total += Math.max(0, entries.getCompound(index).getInt("Bonus"));
        }
        return total;
    }

    /**
     * Carries the ward list over to a replacement player only when the original holds one; the
     * list is copied so the two players never share entries.
     */
    public static void copyLuckWard(Player original, Player replacement) {
        if (original.getPersistentData().contains(LUCK_WARD_ENTRIES, 9)) {
            replacement.getPersistentData().put(
                    LUCK_WARD_ENTRIES,
                    original.getPersistentData().getList(LUCK_WARD_ENTRIES, 10).copy()
            );
        }
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Light talismans do nothing on click; holding starts, and the effect fires from
        // `releaseUsing`.
        if (kind == Kind.DIM_LIGHT) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        // Message kinds only open the composer screen on the server; no item is consumed and no
        // cooldown is set here.
        if (kind.isMessage()) {
            if (player instanceof ServerPlayer serverPlayer) {
                TalismanPayloads.openMessageComposer(
                        serverPlayer,
                        kind == Kind.THOUSAND_LI_MESSAGE
                );
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        LivingEntity markedTarget = null;
        // The target is ray-traced on both sides, so a miss fails on the client as well and
        // nothing is consumed.
        if (kind == Kind.MARK_ENTITY) {
            markedTarget = findMarkedTarget(level, player);
            if (markedTarget == null) {
                if (!level.isClientSide) {
                    player.displayClientMessage(
                            Component.translatable(
                                    "message.immortal_cultivation_mod.talisman.mark.no_target"
                            ),
                            true
                    );
                }
                return InteractionResultHolder.fail(stack);
            }
        }
        // Repair needs a damaged, damageable item in the hand not holding the talisman; otherwise
        // the talisman is kept.
        if (kind == Kind.REPAIR_ITEM && !isRepairableHeldItem(player, hand)) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.immortal_cultivation_mod.talisman.repair.no_target"
                        ),
                        true
                );
            }
            return InteractionResultHolder.fail(stack);
        }
        BlockPos voidEscapeTarget = null;
        // The destination search runs only on the server. On failure the player still pays the
        // failure qi cost and gets a 10-tick cooldown, but the talisman is not consumed.
        if (kind == Kind.VOID_ESCAPE
                && level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer serverPlayer) {
            voidEscapeTarget = VoidEscapeTalismanLogic.findDestination(serverLevel, serverPlayer);
            if (voidEscapeTarget == null) {
                VoidEscapeTalismanLogic.consumeFailureQi(serverPlayer);
                player.getCooldowns().addCooldown(this, 10);
                return InteractionResultHolder.fail(stack);
            }
        }
        // Only the server activates; the client falls through to `sidedSuccess` so the hand swing
        // still plays.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            // Checked before consuming, so a ward that would exceed the stack cap or reach the
            // luck cap leaves the item in hand.
            if (kind == Kind.FIVE_MOUNTAINS_WARD
                    && !canQueueFiveMountainsWard(serverLevel, serverPlayer)) {
                return InteractionResultHolder.fail(stack);
            }
            activateAndConsume(serverLevel, serverPlayer, stack, voidEscapeTarget, markedTarget);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clicking a block with a light talisman also starts holding it instead of running the
        // normal block-use path.
        if (kind == Kind.DIM_LIGHT && context.getPlayer() != null) {
            context.getPlayer().startUsingItem(context.getHand());
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
        return super.useOn(context);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Zero for every other kind, so only DIM_LIGHT can be held.
        return kind == Kind.DIM_LIGHT ? LIGHT_USE_DURATION : 0;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        if (kind != Kind.DIM_LIGHT || !(level instanceof ServerLevel serverLevel)
                || !(user instanceof ServerPlayer player)) {
            return;
        }
        // Example: released with `timeLeft` 71990 gives 72000 − 71990 = 10 held ticks, which is at
        // least 8, so an anchor is sought. The clamp keeps the count from going negative.
        int heldTicks = Math.max(0, getUseDuration(stack, user) - timeLeft);
        BlockPos anchor = null;
        if (heldTicks >= LIGHT_ANCHOR_HOLD_TICKS) {
            // Picks up to 6 blocks ahead, ignoring fluids; the anchor is the block touching the
            // hit face, and on a miss it stays null.
            HitResult hit = player.pick(6.0, 0.0F, false);
            if (hit instanceof BlockHitResult blockHit) {
                anchor = blockHit.getBlockPos().relative(blockHit.getDirection());
            }
        }
        activateAndConsume(serverLevel, player, stack, anchor, null);
    }

    /**
     * Shared activation step: the spawned entity carries the kind and targets, and the effect
     * itself is applied later through `applyActivatedEffect`. Creative players (`instabuild`) keep
     * the stack but still get the 10-tick cooldown.
     */
    private void activateAndConsume(
            ServerLevel level,
            ServerPlayer player,
            ItemStack stack,
            @Nullable BlockPos targetPos,
            @Nullable LivingEntity targetEntity
    ) {
        TalismanActivationEntity.spawn(level, player, kind, targetPos, targetEntity);
        player.getCooldowns().addCooldown(this, 10);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    /**
     * Overload for kinds without an entity target; −1 means no entity.
     */
    public static void applyActivatedEffect(
            ServerLevel level,
            ServerPlayer player,
            Kind kind,
            @Nullable BlockPos targetPos
    ) {
        applyActivatedEffect(level, player, kind, targetPos, -1);
    }

    public static void applyActivatedEffect(
            ServerLevel level,
            ServerPlayer player,
            Kind kind,
            @Nullable BlockPos targetPos,
            int targetEntityId
    ) {
        // Deadlines are stored as the current game time plus a fixed duration.
        long now = level.getGameTime();
        switch (kind) {
            case CLEAN_DUST -> {
                player.clearFire();
                player.removeEffect(MobEffects.BLINDNESS);
                player.removeEffect(MobEffects.DARKNESS);
                ring(level, player, ParticleTypes.CLOUD, 0.55, 16);
            }
            case DIM_LIGHT -> SpiritualLightEntity.spawn(level, player, targetPos);
            case MUFFLE_SOUND -> {
                // Muffling lasts 500 ticks; `tickPlayer` and `isMuffleActive` read this deadline.
                player.getPersistentData().putLong(QUIET_UNTIL, now + 500L);
                ring(level, player, ParticleTypes.SMOKE, 2.5, 18);
            }
            // Strength scales slightly with max health. Example: 20 max health gives 200 + 0.2 =
            // 200.2 shield for 300 ticks.
            case THIN_GOLD_SHIELD -> addShield(player, 200.0F + player.getMaxHealth() * 0.01F, 300);
            case CALM_SOUL -> {
                // Sets two separate deadlines; `tickPlayer` enforces both the effect removal and
                // the thought regeneration while they are in the future.
                player.getPersistentData().putLong(EVIL_WARD_UNTIL, now + EVIL_WARD_TICKS);
                player.getPersistentData().putLong(THOUGHT_REGEN_UNTIL, now + THOUGHT_REGEN_TICKS);
                player.removeEffect(MobEffects.DARKNESS);
                player.removeEffect(MobEffects.CONFUSION);
                ring(level, player, ParticleTypes.ENCHANTED_HIT, 1.0, 18);
            }
            case SHORT_DIVINE_TRAVEL -> {
                // Amplifier 7 is Speed VIII and amplifier 2 is Jump Boost III, both for 600 ticks.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 7));
                player.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 2));
                ring(level, player, ParticleTypes.CLOUD, 1.5, 18);
            }
            case STABILIZE_DISTURBANCE -> TalismanWardEntity.spawnSuppression(level, player);
            // Same formula as the thin shield with a larger base and longer duration: 20 max
            // health gives 600.2 shield for 500 ticks.
            case GOLDEN_BODY_SHIELD -> addShield(player, 600.0F + player.getMaxHealth() * 0.01F, 500);
            case FIVE_MOUNTAINS_WARD -> {
                if (addFiveMountainsLuck(player, now)) {
                    // Only a ward that actually granted luck spawns the mountain ward entity.
                    TalismanWardEntity.spawnMountains(level, player, FIVE_MOUNTAINS_TICKS);
                }
            }
            case REPAIR_ITEM -> repairHeldItem(level, player);
            case MARK_ENTITY -> {
                // The entity is looked up again by id and re-validated as alive and within 300
                // blocks, because it may have died or moved since `use` picked it.
                Entity entity = targetEntityId < 0 ? null : level.getEntity(targetEntityId);
                if (entity instanceof LivingEntity target
                        && target.isAlive()
                        && player.distanceToSqr(target) <= 300.0 * 300.0) {
                    TalismanMarkSystem.mark(player, target);
                    player.displayClientMessage(
                            Component.translatable(
                                    "message.immortal_cultivation_mod.talisman.mark.applied",
                                    target.getDisplayName()
                            ),
                            true
                    );
                }
            }
            case VOID_ESCAPE -> VoidEscapeTalismanLogic.teleport(level, player, targetPos);
            case MANIFEST_WEAPON -> ManifestedWeaponItem.manifest(level, player);
            case FORBIDDEN_AIR -> TalismanWardEntity.spawnForbiddenAir(level, player, player.position());
            default -> {
            }
        }
        // This sound plays for every kind, including those the switch leaves untouched.
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS,
                0.55F,
                1.25F
        );
    }

    @Nullable
    private static LivingEntity findMarkedTarget(Level level, Player player) {
        // The ray ends at the first block hit, or 300 blocks along the look vector on a miss, so
        // targets behind walls are not picked.
        double range = 300.0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        net.minecraft.world.phys.HitResult blockHit = player.pick(range, 0.0F, false);
        Vec3 end = blockHit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? eye.add(look.scale(range))
                : blockHit.getLocation();

        // The search box is the player's box swept along the ray and grown by 1, which bounds the
        // candidates `getEntityHitResult` tests against the segment.
        AABB bounds = player.getBoundingBox()
                .expandTowards(end.subtract(eye))
                .inflate(1.0);
        // Candidates pass through `ModelBonePartEntity`, so a hit on a model part counts as its
        // living owner. Parts whose parent is the player, spectators and non-pickable entities are
        // excluded.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                level,
                player,
                eye,
                end,
                bounds,
                candidate -> ModelBonePartEntity.resolveLiving(candidate) != null
                        && candidate.isPickable()
                        && ModelBonePartEntity.resolveParent(candidate) != player
                        && !candidate.isSpectator()
        );
        return hit == null ? null : ModelBonePartEntity.resolveLiving(hit.getEntity());
    }

    private static boolean isRepairableHeldItem(Player player, InteractionHand talismanHand) {
        // At use time only the opposite hand is checked, because the talisman itself occupies
        // `talismanHand`.
        InteractionHand targetHand = talismanHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        ItemStack target = player.getItemInHand(targetHand);
        return target.isDamageableItem() && target.isDamaged();
    }

    private static void repairHeldItem(ServerLevel level, ServerPlayer player) {
        // At activation time the main hand is preferred, and the off hand is used when the main
        // item is not a valid target. Talismans are never repaired.
        ItemStack target = repairTarget(player.getMainHandItem())
                ? player.getMainHandItem()
                : player.getOffhandItem();
        if (!repairTarget(target)) {
            return;
        }
        // Restores the item fully rather than by a fixed amount.
        target.setDamageValue(0);
        level.sendParticles(
                ParticleTypes.ENCHANTED_HIT,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.55,
                player.getZ(),
                22,
                0.42,
                0.55,
                0.42,
                0.035
        );
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.ANVIL_USE,
                SoundSource.PLAYERS,
                0.55F,
                1.65F
        );
    }

    private static boolean repairTarget(ItemStack stack) {
        return !stack.isEmpty()
                && !(stack.getItem() instanceof TalismanItem)
                && stack.isDamageableItem()
                && stack.isDamaged();
    }

    private static void addShield(ServerPlayer player, float amount, int durationTicks) {
        long now = player.serverLevel().getGameTime();
        // Pruning first keeps expired entries from being written back along with the new one.
        ListTag shields = liveShieldEntries(player, now);
        CompoundTag entry = new CompoundTag();
        // Amount and Max start equal and are clamped to zero or more, so a new shield shows as a
        // full segment of the bar.
        entry.putFloat("Amount", Math.max(0.0F, amount));
        entry.putFloat("Max", Math.max(0.0F, amount));
        entry.putLong("Expires", now + durationTicks);
        shields.add(entry);
        player.getPersistentData().put(SHIELD_ENTRIES, shields);
        syncShieldBar(player, shields);
        player.displayClientMessage(Component.literal("护盾 +" + Math.round(amount)), true);
        ring(player.serverLevel(), player, ParticleTypes.ENCHANTED_HIT, 1.15, 22);
    }

    /**
     * 消耗符箓盾，并返回穿透护盾后仍需真实生命承受的伤害。
     */
    public static float absorbTalismanShields(ServerPlayer player, float incomingDamage) {
        // Zero or negative damage is returned unchanged without touching or pruning shields.
        if (incomingDamage <= 0.0F) {
            return incomingDamage;
        }
        ListTag current = liveShieldEntries(player, player.serverLevel().getGameTime());
        if (current.isEmpty()) {
            return incomingDamage;
        }

        float remaining = incomingDamage;
        ListTag kept = new ListTag();
        // Drains shields in list order, oldest first. Example: shields 50 and 100 with 80 damage:
        // the first absorbs 50 and is dropped, the second absorbs 30 and keeps 70, and 0 damage is
        // returned.
        for (int index = 0; index < current.size(); index++) {
            CompoundTag entry = current.getCompound(index);
            float amount = Math.max(0.0F, entry.getFloat("Amount"));
            if (remaining > 0.0F) {
                float absorbed = Math.min(remaining, amount);
                remaining -= absorbed;
                amount -= absorbed;
            }
            // The small threshold drops entries left with float rounding residue instead of
            // keeping near-empty shields.
            if (amount > 0.0001F) {
                entry.putFloat("Amount", amount);
                kept.add(entry);
            }
        }
        putOrRemove(player.getPersistentData(), SHIELD_ENTRIES, kept);
        syncShieldBar(player, kept);
        // Feedback plays only when at least some damage was absorbed.
        if (remaining < incomingDamage) {
            player.serverLevel().sendParticles(
                    ParticleTypes.ENCHANTED_HIT,
                    player.getX(),
                    player.getY() + player.getBbHeight() * 0.55,
                    player.getZ(),
                    8,
                    0.45,
                    0.55,
                    0.45,
                    0.02
            );
            player.serverLevel().playSound(
                    null,
                    player.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS,
                    0.45F,
                    1.45F
            );
        }
        // The result is never negative, even if a stored Amount was odd.
        return Math.max(0.0F, remaining);
    }

    private static ListTag liveShieldEntries(ServerPlayer player, long now) {
        CompoundTag persistent = player.getPersistentData();
        ListTag current = persistent.getList(SHIELD_ENTRIES, 10);
        ListTag kept = new ListTag();
        boolean changed = false;
        for (int index = 0; index < current.size(); index++) {
            CompoundTag entry = current.getCompound(index);
            // Entries that have expired or whose Amount is not positive (including NaN, which
            // fails the `> 0` test) are dropped.
            if (entry.getLong("Expires") <= now || !(entry.getFloat("Amount") > 0.0F)) {
                changed = true;
                continue;
            }
            // Kept entries are copies, so callers can edit them before writing the list back.
            CompoundTag copy = entry.copy();
            // An entry without a numeric Max gets its current Amount as Max, which counts as a
            // change needing a bar resync.
            if (!copy.contains("Max", 99)) {
                copy.putFloat("Max", copy.getFloat("Amount"));
                changed = true;
            }
            kept.add(copy);
        }
        // The pruned list is always written back; the bar is resent only when something changed,
        // so steady ticks send nothing.
        putOrRemove(persistent, SHIELD_ENTRIES, kept);
        if (changed) {
            syncShieldBar(player, kept);
        }
        return kept;
    }

    private static void syncShieldBar(ServerPlayer player, ListTag shields) {
        float amount = 0.0F;
        float max = 0.0F;
        for (int index = 0; index < shields.size(); index++) {
            CompoundTag entry = shields.getCompound(index);
            float current = Math.max(0.0F, entry.getFloat("Amount"));
            amount += current;
            // Each entry adds at least its own Amount to the max, so the bar is never shown more
            // than full.
            max += Math.max(current, entry.getFloat("Max"));
        }
        // An empty or drained list clears this source from the shield bar instead of sending a
        // zero value.
        if (amount <= 0.0F || max <= 0.0F) {
            PlayerShieldManager.clear(player, SHIELD_BAR_SOURCE);
            return;
        }
        PlayerShieldManager.set(player, SHIELD_BAR_SOURCE, amount, max);
    }

    private static boolean addFiveMountainsLuck(ServerPlayer player, long now) {
        // Prunes with penalty first, so expired wards are charged before the stack count is taken.
        ListTag wards = liveLuckEntries(player, now, true);
        if (wards.size() >= MAX_FIVE_MOUNTAINS_STACKS) {
            player.displayClientMessage(Component.literal("五岳辟厄符已达到 3 层上限"), true);
            return false;
        }

        // The first ward grants 10 luck, the second 7 and the third 3, matching the schedule
        // `canQueueFiveMountainsWard` predicts.
        int bonus = wards.isEmpty() ? 10 : wards.size() == 1 ? 7 : 3;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Capped so luck does not pass 100. Example: luck 95 with one active ward gives min(7, 5)
        // = 5.
        bonus = Math.min(bonus, 100 - data.luck());
        if (bonus <= 0) {
            // 幸运已达上限，不再叠加。
            return false;
        }

        // The entry records the bonus actually granted, so expiry takes back exactly that amount.
        ModAttachments.setData(player, data.withLuck(data.luck() + bonus));
        CompoundTag entry = new CompoundTag();
        entry.putInt("Bonus", bonus);
        entry.putLong("Expires", now + FIVE_MOUNTAINS_TICKS);
        wards.add(entry);
        player.getPersistentData().put(LUCK_WARD_ENTRIES, wards);
        player.displayClientMessage(Component.literal("五岳护运：幸运 +" + bonus), true);
        return true;
    }

    private static boolean canQueueFiveMountainsWard(ServerLevel level, ServerPlayer player) {
        int active = liveLuckEntries(player, level.getGameTime(), true).size();
        // Pending wards are activation entities of this kind within 6 blocks that belong to this
        // player and have not yet applied their effect.
        int pending = level.getEntitiesOfClass(
                TalismanActivationEntity.class,
                player.getBoundingBox().inflate(6.0),
                paper -> paper.kind() == Kind.FIVE_MOUNTAINS_WARD
                        && !paper.effectApplied()
                        && paper.ownerUuid()
                        .filter(player.getUUID()::equals)
                        .isPresent()
        ).size();
        int pendingBonus = 0;
        // Predicts the bonus the pending wards will add, using the same 10/7/3 order. Example: one
        // active and one pending gives 7; at luck 93 that reaches 100, so the use is refused
        // without a message.
        for (int i = active; i < active + pending; i++) {
            pendingBonus += i == 0 ? 10 : i == 1 ? 7 : 3;
        }
        if (ModAttachments.getData(player).luck() + pendingBonus >= 100) {
            return false;
        }
        // Pending activations count toward the cap, so quick repeated uses cannot queue more than
        // three wards.
        if (active + pending < MAX_FIVE_MOUNTAINS_STACKS) {
            return true;
        }
        player.displayClientMessage(Component.literal("五岳辟厄符已达到 3 层上限"), true);
        return false;
    }

    private static ListTag liveLuckEntries(
            ServerPlayer player,
            long now,
            boolean applyExpiredPenalty
    ) {
        CompoundTag persistent = player.getPersistentData();
        ListTag current = persistent.getList(LUCK_WARD_ENTRIES, 10);
        ListTag kept = new ListTag();
        int removedBonus = 0;
        int permanentLoss = 0;
        for (int index = 0; index < current.size(); index++) {
            CompoundTag entry = current.getCompound(index);
            // With the penalty on, each expired ward removes its own Bonus plus 5 permanent luck.
            // Example: two expired wards of 10 and 7 lower luck by 17 + 10 = 27, and the message
            // reports 10. Every caller passes true.
            if (entry.getLong("Expires") <= now) {
                if (applyExpiredPenalty) {
                    removedBonus += Math.max(0, entry.getInt("Bonus"));
                    permanentLoss += 5;
                }
                continue;
            }
            kept.add(entry.copy());
        }
        // The pruned list is written back before luck is adjusted, so expired entries are never
        // charged twice.
        putOrRemove(persistent, LUCK_WARD_ENTRIES, kept);
        if (removedBonus > 0 || permanentLoss > 0) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModAttachments.setData(
                    player,
                    data.withLuck(data.luck() - removedBonus - permanentLoss)
            );
            player.displayClientMessage(
                    Component.literal("五岳借运已尽：永久幸运 -" + permanentLoss),
                    true
            );
        }
        return kept;
    }

    private static void putOrRemove(CompoundTag persistent, String key, ListTag values) {
        // An empty list removes the key, so no empty lists are left in persistent data.
        if (values.isEmpty()) {
            persistent.remove(key);
        } else {
            persistent.put(key, values);
        }
    }

    public static boolean isMuffleActive(Player player) {
        // A missing key reads as 0, so muffling is inactive until first set.
        return player.getPersistentData().getLong(QUIET_UNTIL) > player.level().getGameTime();
    }

    public static boolean suppressesEvilSpirits(Player player) {
        return player.getPersistentData().getLong(EVIL_WARD_UNTIL) > player.level().getGameTime();
    }

    public static void tickPlayer(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        // Shields are pruned every tick, and the bar is also resent every 20 ticks even when
        // nothing expired.
        ListTag shields = liveShieldEntries(player, now);
        if (player.tickCount % 20 == 0) {
            syncShieldBar(player, shields);
        }
        // Luck wards are pruned every tick, so expiry penalties apply as soon as a ward runs out.
        liveLuckEntries(player, now, true);
        // While the Calm Soul ward is active, darkness and confusion are removed again every tick,
        // not only at activation.
        if (suppressesEvilSpirits(player)) {
            player.removeEffect(MobEffects.DARKNESS);
            player.removeEffect(MobEffects.CONFUSION);
        }
        if (player.getPersistentData().getLong(THOUGHT_REGEN_UNTIL) > now
                && player.tickCount % 20 == 0) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Each 20-tick pulse restores 1% of max thoughts, at least 1. Example: max 250 gives 2
            // per pulse.
            int amount = Math.max(1, data.maxThoughts() / 100);
            if (data.thoughts() < data.maxThoughts()) {
                ModAttachments.setData(player, data.withThoughts(data.thoughts() + amount));
            }
        }
        // Every 10 ticks, mobs within 12 blocks that target the player from more than 2.5 blocks
        // away drop their target; mobs closer than that keep attacking.
        if (player.tickCount % 10 == 0 && isMuffleActive(player)) {
            for (Mob mob : player.serverLevel().getEntitiesOfClass(
                    Mob.class,
                    player.getBoundingBox().inflate(12.0),
                    nearbyMob -> nearbyMob.getTarget() == player
                            && nearbyMob.distanceToSqr(player) > 2.5 * 2.5
            )) {
                mob.setTarget(null);
            }
        }
    }

    private static void ring(
            ServerLevel level,
            LivingEntity center,
            ParticleOptions particle,
            double radius,
            int count
    ) {
        for (int index = 0; index < count; index++) {
            // Particles are spaced evenly around the circle at half the entity's height. Example:
            // 16 particles are 22.5 degrees apart.
            double angle = Math.PI * 2.0 * index / count;
            double x = center.getX() + Math.cos(angle) * radius;
            double z = center.getZ() + Math.sin(angle) * radius;
            level.sendParticles(
                    particle,
                    x,
                    center.getY() + center.getBbHeight() * 0.5,
                    z,
                    1,
                    0.02,
                    0.05,
                    0.02,
                    0.005
            );
        }
    }

    public enum Kind {
        CLEAN_DUST,
        DIM_LIGHT,
        MUFFLE_SOUND,
        THIN_GOLD_SHIELD,
        CALM_SOUL,
        SHORT_DIVINE_TRAVEL,
        VOICE_MESSAGE,
        STABILIZE_DISTURBANCE,
        GOLDEN_BODY_SHIELD,
        FIVE_MOUNTAINS_WARD,
        THOUSAND_LI_MESSAGE,
        REPAIR_ITEM,
        MARK_ENTITY,
        VOID_ESCAPE,
        MANIFEST_WEAPON,
        FORBIDDEN_AIR;

        public boolean isMessage() {
            // Message kinds skip activation entirely and only open the composer in `use`.
            return this == VOICE_MESSAGE || this == THOUSAND_LI_MESSAGE;
        }

        public static Kind byId(int id) {
            Kind[] values = values();
            // `floorMod` wraps any id into range. Example: −1 maps to FORBIDDEN_AIR and 16 maps to
            // CLEAN_DUST.
            return values[Math.floorMod(id, values.length)];
        }
    }
}
