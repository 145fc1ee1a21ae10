/*
 * Keeps at most one special flame inside the item's custom data as a record of its kind id and a
 * UUID, and turns that record into actions on the server. capture moves a nearby SpiritFlameEntity
 * into an empty vessel and discards the entity, carrying its UUID along. release spawns a new
 * entity with that UUID and clears the record. Holding use charges a shot: onUseTick rechecks qi
 * every tick and fires automatically at full charge, releaseUsing fires early at partial charge,
 * and both route through shoot, which spends qi and sets the item cooldown. Sneak-use releases the
 * flame instead, and the name and tooltip read the same record through flame.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Vessel able to hold one captured Spirit Flame. */
public final class FlameVesselItem extends Item {
    /** Custom data key under which the stored flame record lives. */
    public static final String DATA = "immortal_cultivation_mod.flame_vessel";
    /**
     * Base cooldown in ticks after any shot; shoot adds the charge fraction times 20, rounded, so
     * a full charge gives 40.
     */
    public static final int SHOT_COOLDOWN = 20;
    /**
     * Use length at which onUseTick fires a full-charge shot; chargeFraction also reaches 1 here
     * (4 + 86 = 90).
     */
    public static final int FULL_CHARGE_TICKS = 90;
    /**
     * Ticks of use before charge VFX, the first charge sound and the flame_charged observation
     * start.
     */
    public static final int CHARGE_VFX_DELAY_TICKS = 6;

    public FlameVesselItem(Item.Properties properties) {
        // One per stack, which also backs the count check in capture.
        super(properties.stacksTo(1));
    }

    /** @return the one specialized flame stored in this vessel, if its portable record is valid. */
    public static FlameKind flame(ItemStack stack) {
        if (!(stack.getItem() instanceof FlameVesselItem)) return null;
        // copyTag gives a private copy, so reading never edits the component; a missing component
        // or key yields empty tags and an empty kind string.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag tag = root.getCompound(DATA);
        // The stored string is compared with the parsed kind's id below, so only an exact round
        // trip of a special kind is returned, otherwise null.
        FlameKind kind = FlameKind.fromId(tag.getString("kind"));
        // Strict parsing prevents an unknown identifier from masquerading as a default flame.
        return kind.special() && kind.id().equals(tag.getString("kind")) ? kind : null;
    }

    /** @return the stable identity assigned when the current flame entered this vessel, if any. */
    public static UUID identity(ItemStack stack) {
        // Unlike flame, this does not check the item type; it returns null when no UUID was
        // stored.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(DATA);
        return tag.hasUUID("id") ? tag.getUUID("id") : null;
    }

    public static void fill(ItemStack stack, FlameKind kind, UUID identity) {
        // Edits a copy of the whole custom data tag, so other keys on the stack survive and only
        // the DATA entry changes.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A null or non-special kind empties the vessel; fill(stack, null, null) is how release
        // clears it.
        if (kind == null || !kind.special()) {
            root.remove(DATA);
        } else {
            CompoundTag tag = new CompoundTag();
            tag.putString("kind", kind.id());
            // Reuse the given identity; mint a new one only when none is supplied.
            tag.putUUID("id", identity == null ? UUID.randomUUID() : identity);
            root.put(DATA, tag);
        }
        // Writing a new CustomData back is what changes the stack; the copied tag alone would not.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    private static boolean permitted(ServerPlayer player, ItemStack stack, BlockPos block) {
        // Build, protection and world-border checks so the vessel cannot bypass them.
        return player.isAlive() && !player.isSpectator() && player.getAbilities().mayBuild
                && (stack == player.getMainHandItem() || stack == player.getOffhandItem())
                && player.serverLevel().hasChunkAt(block) && player.serverLevel().isInWorldBounds(block)
                && player.serverLevel().getWorldBorder().isWithinBounds(block)
                && player.serverLevel().mayInteract(player, block) && player.mayUseItemAt(block, Direction.UP, stack);
    }

    /**
     * Capture exactly one nearby, visible-line-connected flame body. Existing contents are
     * never overwritten, stacked items cannot capture, and the center clip prevents
     * capturing a flame through a wall.
     */
    public static boolean capture(ServerPlayer player, ItemStack stack, SpiritFlameEntity flame) {
        // 36.0 is a squared distance, so the flame must be within 6 blocks; the vessel must be
        // empty and hold exactly one item.
        if (flame(stack) != null || !(stack.getItem() instanceof FlameVesselItem)
                || stack.getCount() != 1 || !flame.isAlive() || !flame.kind().special()
                || flame.level() != player.level() || player.distanceToSqr(flame) > 36.0
                || !permitted(player, stack, flame.blockPosition())) return false;
        // Aims at a point 0.45 above the flame's feet, the same offset release uses for its
        // particles.
        Vec3 center = flame.position().add(0.0, 0.45, 0.0);
        BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(), center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A blocked clip is still accepted when it stops within 0.3 blocks of the center (0.3
        // squared is 0.09), e.g. on a surface touching the flame.
        if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceToSqr(center) > 0.09) return false;

        FlameKind kind = flame.kind();
        // The entity's own UUID becomes the stored identity, so release can bring back the same
        // identity.
        fill(stack, kind, flame.getUUID());
        // The entity is removed only after its record has been written into the stack.
        flame.discard();
        DaoGuidanceObservations.record(player, "flame_captured");
        // Trail runs from the flame center to a point 0.3 blocks in front of the eyes.
        transferParticles(player.serverLevel(), center, player.getEyePosition().add(player.getLookAngle().scale(0.3)), kind);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BOTTLE_FILL_DRAGONBREATH,
                SoundSource.PLAYERS, 0.7F, 1.2F);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.flame_vessel.capture", kind.displayName()), true);
        // The stack was edited in place, so the inventory is marked changed.
        player.getInventory().setChanged();
        return true;
    }

    /** @return whether the contained flame was placed back into the world. */
    public static boolean release(ServerPlayer player, ItemStack stack, Vec3 target) {
        FlameKind kind = flame(stack); BlockPos block = BlockPos.containing(target);
        // Besides range and permission, both the target block and the block above must have no
        // collision shape, leaving room for the flame body.
        if (kind == null || player.distanceToSqr(target) > 36.0 || !permitted(player, stack, block)
                || !player.level().getBlockState(block).getCollisionShape(player.level(), block).isEmpty()
                || !player.level().getBlockState(block.above()).getCollisionShape(player.level(), block.above()).isEmpty()) return false;
        SpiritFlameEntity flame = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), player.level());
        flame.setKind(kind);
        // Restores the captured UUID; without one the new entity keeps its own.
        UUID id = identity(stack); if (id != null) flame.setUUID(id);
        flame.setPos(target);
        if (!player.serverLevel().addFreshEntity(flame)) return false;
        // Clear only after the entity exists, so a failed spawn cannot destroy the flame.
        fill(stack, null, null);
        DaoGuidanceObservations.record(player, "flame_released");
        transferParticles(player.serverLevel(), player.getEyePosition(), target.add(0.0, 0.45, 0.0), kind);
        player.serverLevel().playSound(null, block, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6F, 0.8F);
        player.getInventory().setChanged();
        return true;
    }

    /** Particle trail between two points in the flame's particle type. */
    public static void transferParticles(ServerLevel level, Vec3 from, Vec3 to, FlameKind kind) {
        Vec3 delta = to.subtract(from);
        // About six points per block, clamped to 8..36; e.g. a 3-block gap gives 18 samples and,
        // since the loop includes both ends, 19 particles, while 10 blocks would give 60 and
        // clamps to 36.
        int samples = Math.clamp((int) (delta.length() * 6.0), 8, 36);
        for (int i = 0; i <= samples; i++) {
            Vec3 point = from.add(delta.scale(i / (double) samples));
            level.sendParticles(FlameParticles.type(kind), point.x, point.y, point.z,
                    1, 0.03, 0.03, 0.03, 0.015);
        }
    }

    /** Launch the contained flame as an uncharged projectile. */
    public static boolean shoot(ServerPlayer player, ItemStack stack) {
        return shoot(player, stack, 0.0F);
    }

    /**
     * Checks, cost and spawning come first; qi and cooldown are charged only once the shot entity
     * exists.
     */
    private static boolean shoot(ServerPlayer player, ItemStack stack, float chargeFraction) {
        FlameKind kind = flame(stack);
        if (kind == null || player.isSpectator() || !player.isAlive()
                || (stack != player.getMainHandItem() && stack != player.getOffhandItem())) return false;
        // The cooldown is keyed by item type, so it covers every vessel the player carries.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return false;

        int cost = chargedShotCost(kind, chargeFraction);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Creative players pay no qi.
        if (!player.isCreative() && data.qi() < cost) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.flame_vessel.qi", cost), true);
            return false;
        }

        FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), player.level());
        shot.setOwner(player); shot.setKind(kind); shot.setCharge(chargeFraction);
        Vec3 eye = player.getEyePosition();
        // Spawn at the hand, but never start it behind a wall.
        Vec3 desired = chargeFraction > 0.0F ? chargeOrigin(player, chargeFraction * FULL_CHARGE_TICKS)
                : eye.add(player.getLookAngle().scale(0.35)).add(0.0, -0.1, 0.0);
        BlockHitResult wall = player.level().clip(new ClipContext(eye, desired, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // When the path from the eyes is blocked, the spawn is pulled back 0.08 along the look
        // direction from the hit point.
        Vec3 spawn = wall.getType() == HitResult.Type.MISS ? desired
                : wall.getLocation().subtract(player.getLookAngle().scale(0.08));
        // setPos places the feet, so lowering by half the box height centers the shot on the
        // chosen point.
        shot.setPos(spawn.add(0.0, -shot.getBbHeight() * 0.5, 0.0));
        // Uncharged shots fly at 1.4; charged ones take their speed from ChargedFlameShape.
        // Inaccuracy is 0.4 either way.
        shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F,
                chargeFraction > 0 ? ChargedFlameShape.flightSpeed(chargeFraction, 0) : 1.4F, 0.4F);
        // On spawn failure nothing has been spent yet.
        if (!player.serverLevel().addFreshEntity(shot)) return false;
        DaoGuidanceObservations.record(player, "flame_shot");
        if (chargeFraction > 0.0F) DaoGuidanceObservations.record(player, "giant_shot");

        if (!player.isCreative()) {
            // The attachment is replaced with the reduced qi and then synced to the player's
            // client.
            ModAttachments.setData(player, data.withQi(data.qi() - cost));
            ServerEvents.syncPlayerData(player);
        }
        // E.g. a half charge adds Math.round(10.0) = 10, giving a 30-tick cooldown.
        player.getCooldowns().addCooldown(stack.getItem(), SHOT_COOLDOWN + Math.round(chargeFraction * 20.0F));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6F + chargeFraction * 0.5F, 1.1F - chargeFraction * 0.4F);
        return true;
    }

    /** One tenth of the max qi of the flame's damage cultivation level, rounded up. */
    public static int shotCost(FlameKind kind) {
        int maximumQi = CultivationLevels.getLevelDef(kind.damageCultivationLevel()).maxQi();
        // Ceiling division done in long so maxQi near Integer.MAX_VALUE cannot overflow; e.g. 95
        // gives (95 + 9) / 10 = 10 and 100 gives 10.
        return (int) ((maximumQi + 9L) / 10L);
    }

    /** Charge from 0 to 1, starting after a short delay into the use. */
    public static float chargeFraction(int usedTicks) {
        // Charge stays 0 for the first 4 ticks, then grows linearly; e.g. 47 ticks used gives 43 /
        // 86 = 0.5.
        return Math.clamp((usedTicks - 4) / 86.0F, 0.0F, 1.0F);
    }

    public static int chargedShotCost(FlameKind kind, float fraction) {
        // Cost scales from 1x to 3x the base; with a base of 10, a 0.5 fraction costs ceil(10 *
        // 2.0) = 20 and a full charge costs 30.
        return (int) Math.ceil(shotCost(kind) * (1.0F + 2.0F * Math.clamp(fraction, 0.0F, 1.0F)));
    }

    public static boolean canAffordCharge(FlameKind kind, int usedTicks, int qi, boolean creative) {
        // No flame means no charge; creative mode ignores qi.
        return kind != null && (creative || qi >= chargedShotCost(kind, chargeFraction(usedTicks)));
    }

    /** Client VFX waits inside the charge window so a quick tap does not flash a charged sphere. */
    public static boolean chargeEffectsReady(FlameKind kind, int usedTicks, int qi, boolean creative) {
        return usedTicks >= CHARGE_VFX_DELAY_TICKS && canAffordCharge(kind, usedTicks, qi, creative);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity user) {
        // A very long duration, so the use only ends by release, by auto-fire or by stopUsingItem;
        // ticks used are 72000 minus ticksLeft.
        return 72000;
    }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksLeft) {
        // The same stack must still be in use. A release before 5 ticks gives fraction 0 and fires
        // an uncharged shot at base cost.
        if (user instanceof ServerPlayer player && player.getUseItem() == stack)
            shoot(player, stack, chargeFraction(getUseDuration(stack, user) - ticksLeft));
    }

    @Override public void onUseTick(Level level, LivingEntity user, ItemStack stack, int ticksLeft) {
        FlameKind kind = flame(stack);
        // Ends the use if the vessel was emptied or the user died or became a spectator
        // mid-charge.
        if (kind == null || !user.isAlive() || user.isSpectator()) {
            user.stopUsingItem();
            return;
        }
        int used = getUseDuration(stack, user) - ticksLeft;
        // Qi checks, auto-fire and sounds run only on the server.
        if (level instanceof ServerLevel serverLevel && user instanceof ServerPlayer player) {
            // The cost grows each tick with the charge, so charging stops on the first tick the
            // player can no longer pay for the current fraction.
            if (!canAffordCharge(kind, used, ModAttachments.getData(player).qi(), player.isCreative())) {
                player.stopUsingItem();
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.flame_vessel.qi",
                        chargedShotCost(kind, chargeFraction(used))), true);
                return;
            }
            // Recorded on every tick from the VFX delay onward, not once.
            if (used >= CHARGE_VFX_DELAY_TICKS) DaoGuidanceObservations.record(player, "flame_charged");
            if (used >= FULL_CHARGE_TICKS) {
                // Fully charged: launch automatically.
                if (player.getUseItem() == stack) shoot(player, stack, 1.0F);
                player.stopUsingItem();
                return;
            }
            // Cues at ticks 6, 30, 70 and 87. Tick 70 picks the louder pair, and volume and pitch
            // rise with use; e.g. at 30 both add 30/180, about 0.17.
            if (used == CHARGE_VFX_DELAY_TICKS || used == 30 || used == 70 || used == 87) {
                SoundEvent sound = used == 70
                        ? (kind == FlameKind.NETHER ? SoundEvents.GHAST_SCREAM
                        : SoundEvents.BEACON_POWER_SELECT)
                        : (kind == FlameKind.NETHER ? SoundEvents.SOUL_ESCAPE.value()
                        : SoundEvents.BEACON_AMBIENT);
                serverLevel.playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS,
                        0.25F + used / 180.0F, 0.55F + used / 180.0F);
            }
        }
    }

    /** Charge position beside the using hand, pushed forward by the charged radius. */
    public static Vec3 chargeOrigin(LivingEntity user, float visibleTicks) {
        Vec3 look = user.getLookAngle();
        // Right vector is look crossed with world up; looking straight up or down makes it near
        // zero, so +X is used instead.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-3) right = new Vec3(1, 0, 0);
        else right = right.normalize();
        // Right side for a right-handed main arm, mirrored when the charge comes from the off
        // hand.
        int side = user.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        if (user.getUsedItemHand() == InteractionHand.OFF_HAND) side = -side;
        return user.getEyePosition()
                .add(look.scale(0.75 + ChargedFlameShape.radius(visibleTicks) * 1.15))
                .add(right.scale(side * 0.22)).add(0.0, -0.2, 0.0);
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack vessel = player.getItemInHand(hand);
        // An empty vessel passes, so the click goes on to other handling.
        if (flame(vessel) == null) return InteractionResultHolder.pass(vessel);
        // Plain use starts charging; sneak-use releases the flame.
        if (!player.isShiftKeyDown()) {
            if (!player.isAlive() || player.isSpectator()
                    || player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(vessel);
            // Only the base, uncharged cost is checked here and only on the server; onUseTick
            // checks the rising cost later.
            if (!level.isClientSide && !player.isCreative()
                    && ModAttachments.getData(player).qi() < shotCost(flame(vessel))) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.flame_vessel.qi", shotCost(flame(vessel))), true);
                return InteractionResultHolder.fail(vessel);
            }
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(vessel);
        }
        // The client reports success, and the release itself runs on the server.
        if (level.isClientSide) return InteractionResultHolder.success(vessel);
        if (player instanceof ServerPlayer serverPlayer) {
            Vec3 eye = player.getEyePosition();
            Vec3 end = eye.add(player.getLookAngle().scale(4.0));
            BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            // A block hit places the flame 0.6 out along the hit face's normal. Otherwise the look
            // vector with y zeroed, times 2, is added to the feet plus 0.2 up, which lands nearer
            // than 2 blocks when looking steeply up or down.
            Vec3 center = hit.getType() == HitResult.Type.BLOCK
                    ? hit.getLocation().add(hit.getDirection().getNormal().getX() * 0.6,
                    hit.getDirection().getNormal().getY() * 0.6, hit.getDirection().getNormal().getZ() * 0.6)
                    : player.position().add(player.getLookAngle().multiply(2.0, 0.0, 2.0)).add(0.0, 0.2, 0.0);
            boolean released = release(serverPlayer, vessel, center);
            return released ? InteractionResultHolder.consume(vessel) : InteractionResultHolder.fail(vessel);
        }
        return InteractionResultHolder.fail(vessel);
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Clicking a block acts like using the vessel in the air; with no player it passes.
        return player == null ? InteractionResult.PASS : use(context.getLevel(), player, context.getHand()).getResult();
    }

    @Override public InteractionResult interactLivingEntity(ItemStack stack, Player player,
            LivingEntity entity, InteractionHand hand) {
        // Passing leaves entity interactions to other handlers.
        return InteractionResult.PASS;
    }

    @Override public Component getName(ItemStack stack) {
        FlameKind kind = flame(stack);
        return kind == null ? super.getName(stack) : Component.translatable(
                "item.immortal_cultivation_mod.flame_vessel.filled", kind.displayName());
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        FlameKind kind = flame(stack);
        if (kind == null) {
            tooltip.add(Component.translatable(
                    "tooltip.immortal_cultivation_mod.flame_vessel.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Kind name in the flame's own color, followed by stat lines.
        tooltip.add(kind.displayName().copy().withStyle(style -> style.withColor(kind.color())));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.power",
                kind.power()).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.stability",
                kind.stability()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.grade",
                kind.maxGrade()).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.heat",
                kind.minTemperature(), kind.maxTemperature()).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.combat",
                damageText(kind.shotDamage()), damageText(kind.contactDamagePerSecond()))
                .withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.bonus."
                + kind.id()).withStyle(ChatFormatting.DARK_AQUA));
        // Shows the base cost and the full-charge cost side by side.
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.flame_vessel.controls",
                shotCost(kind), chargedShotCost(kind, 1.0F)).withStyle(ChatFormatting.GRAY));
    }

    private static String damageText(float value) {
        // Locale.ROOT keeps a dot as separator, and a trailing ".0" is dropped; e.g. 4.0 shows as
        // "4", 2.5 stays "2.5".
        String text = String.format(Locale.ROOT, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
