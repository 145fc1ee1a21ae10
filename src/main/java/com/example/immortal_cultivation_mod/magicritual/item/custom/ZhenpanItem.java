/*
 * Lets an item hold one magic-center configuration in its custom data and move it around the
 * world. Sneak-using the item on a center packs it into the stack and removes the block.
 * Sneak-using it elsewhere places the stored center back down. A plain use summons a short-lived
 * temporary copy of the stored center without consuming it, paid for with spirit stones and the
 * player's qi. Summoned copies are tracked on the stack as expiring records, and teleport copies
 * are paired with one another. Every tag helper reads the custom data as a copy, edits it, and
 * writes the whole tag back.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class ZhenpanItem extends Item implements GeoItem {
    /**
     * The single stored configuration; the list form under the next key is only read, with its
     * first entry used and its second promoted when the first is cleared.
     */
    private static final String STORED_CENTER_TAG = "StoredMagicCenter";
    private static final String STORED_CENTERS_TAG = "StoredMagicCenters";
    private static final String TELEPORT_LINK_RECORD_TAG = "TeleportLinkRecord";
    /**
     * Records of summoned temporary centers, always written as a list; the single-compound key
     * below is only read as a fallback and is removed on every write.
     */
    private static final String ACTIVE_TEMPORARY_CENTERS_TAG = "ActiveTemporaryMagicCenters";
    private static final String ACTIVE_TEMPORARY_CENTER_TAG = "ActiveTemporaryMagicCenter";
    private static final String ACTIVE_TEMPORARY_EXPIRES_AT_TAG = "ExpiresAt";
    private static final String ACTIVE_TEMPORARY_DIMENSION_TAG = "Dimension";
    private static final String ACTIVE_TEMPORARY_POS_TAG = "Pos";
    private static final String ACTIVE_TEMPORARY_ID_TAG = "CenterId";
    /**
     * Key in the player's persistent data; when it is absent, qiFirst falls back to the server
     * config value.
     */
    private static final String QI_FIRST_PAYMENT_TAG = "immortal_cultivation_mod.formation_plate_qi_first";
    /**
     * Upper bound on the radius of any center this item packs, places or summons.
     */
    private static final int PORTABLE_RADIUS = 5;
    /**
     * Teleport copies may have two live records at once so they can form a pair; every other type
     * allows one.
     */
    private static final int MAX_ACTIVE_TEMPORARY_TELEPORT_CENTERS = 2;
    /**
     * Base lifetime of a summoned center, 20 seconds at 20 ticks per second; fuel cost is also
     * priced over this span only.
     */
    private static final int TEMPORARY_DURATION_TICKS = 400;
    private static final int TEMPORARY_COST_MULTIPLIER = 10;
    /**
     * Summoning by air-use reaches twice the player's normal block interaction range.
     */
    private static final double TEMPORARY_REACH_MULTIPLIER = 2.0D;
    private static final RawAnimation SPIN_ANIMATION = RawAnimation.begin().thenLoop("animation.zhenpan.spin");

    /**
     * GeckoLib animation state for this item, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ZhenpanItem(Properties properties) {
        super(properties);
    }

    public static void setQiFirst(Player player, boolean qiFirst) {
        if (player != null) {
            player.getPersistentData().putBoolean(QI_FIRST_PAYMENT_TAG, qiFirst);
        }
    }

    /**
     * Copies the payment preference only when the source player has one set, so a player who never
     * chose keeps following the server config.
     */
    public static void copyPersistentData(Player original, Player copy) {
        if (original == null || copy == null) {
            return;
        }

        CompoundTag source = original.getPersistentData();
        if (source.contains(QI_FIRST_PAYMENT_TAG)) {
            copy.getPersistentData().putBoolean(QI_FIRST_PAYMENT_TAG, source.getBoolean(QI_FIRST_PAYMENT_TAG));
        }
    }

    private static boolean qiFirst(Player player) {
        CompoundTag data = player.getPersistentData();
        return data.contains(QI_FIRST_PAYMENT_TAG)
                ? data.getBoolean(QI_FIRST_PAYMENT_TAG)
                : ModServerConfig.zhenpanQiFirst();
    }

    /**
     * Client side only reports success; all real work runs on the server. Without sneaking,
     * clicking a center consumes the click, and clicking anything else summons a temporary center.
     * With sneaking, clicking a center packs it, and clicking elsewhere places the stored one.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (context.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // The cast holds because the client side returned above.
        ServerLevel level = (ServerLevel) context.getLevel();
        ItemStack zhenpan = context.getItemInHand();

        // Clicking a center never summons onto it; the click is consumed here even for types other
        // than teleport.
        if (!player.isShiftKeyDown()) {
            BlockEntity blockEntity = level.getBlockEntity(context.getClickedPos());
            if (blockEntity instanceof MagicCenterBlockEntity clickedCenter) {
                if (clickedCenter.isTemporary()) {
                    player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.temporary_locked"), true);
                    return InteractionResult.SUCCESS;
                }
                if (MagicCenterTypeRegistry.TELEPORT.equals(clickedCenter.getCenterTypeId())) {
                    // Clearing the stack's teleport link record when a permanent teleport center
                    // is clicked; the player is then directed to the code menu.
                    clearTeleportLinkRecord(zhenpan);
                    player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport.use_code_menu"), true);
                }
                return InteractionResult.SUCCESS;
            }
        }

        if (player.isShiftKeyDown()) {
            if (level.getBlockEntity(context.getClickedPos()) instanceof MagicCenterBlockEntity) {
                return packCenter(level, player, zhenpan, context.getClickedPos()) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            // Sneaking with a stored center and no center under the cursor places the stored one
            // next to the clicked block.
            if (hasStoredCenter(zhenpan)) {
                BlockPos placement = resolvePlacementPos(level, context.getClickedPos(), context.getClickedFace());
                return placeStoredCenter(level, player, zhenpan, placement) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.no_center"), true);
            return InteractionResult.FAIL;
        }

        BlockPos placement = resolvePlacementPos(level, context.getClickedPos(), context.getClickedFace());
        return summonTemporaryCenter(level, player, zhenpan, placement) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /**
     * Air-use path: ray-picks a block at double reach and summons there, so a temporary center can
     * be cast further away than a normal click. Sneaking passes, which leaves sneak actions to
     * useOn.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack zhenpan = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(zhenpan);
        }

        // Example: a range of 4.5 gives a reach of 9.0; the floor of 1.0 keeps a zero or negative
        // range from producing an empty pick.
        double temporaryReach = Math.max(1.0D, player.blockInteractionRange() * TEMPORARY_REACH_MULTIPLIER);
        HitResult target = player.pick(temporaryReach, 0.0F, false);
        if (target instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            // The client reports success without placing anything; the server repeats the pick and
            // acts.
            if (level.isClientSide) {
                return InteractionResultHolder.success(zhenpan);
            }
            ServerLevel serverLevel = (ServerLevel) level;
            BlockPos placement = resolvePlacementPos(serverLevel, hit.getBlockPos(), hit.getDirection());
            boolean summoned = summonTemporaryCenter(serverLevel, player, zhenpan, placement);
            return summoned ? InteractionResultHolder.success(zhenpan) : InteractionResultHolder.fail(zhenpan);
        }

        if (!level.isClientSide) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.look_at_block"), true);
        }
        return InteractionResultHolder.fail(zhenpan);
    }

    /**
     * Checks run in order: the stack is empty, the block is permanent, the player may manage it,
     * and the position is editable. Only then is the configuration captured. The block is removed
     * only after the tag is stored, so a failed store leaves the center in the world.
     */
    private static boolean packCenter(ServerLevel level, Player player, ItemStack zhenpan, BlockPos centerPos) {
        if (hasStoredCenter(zhenpan)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.full"), true);
            return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(centerPos);
        if (blockEntity instanceof MagicCenterBlockEntity center) {
            if (center.isTemporary()) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.temporary_locked"), true);
                return false;
            }
            if (!CenterTargetPolicy.canManageControllers(center, player)) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.center.not_authorized"), true);
                return false;
            }
            if (!level.mayInteract(player, centerPos) || !player.mayUseItemAt(centerPos, Direction.UP, zhenpan)) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.blocked"), true);
                return false;
            }

            // The radius is clamped on the live center before its tag is built, e.g. a radius of 8
            // is packed as 5.
            center.setRadius(Math.min(PORTABLE_RADIUS, center.getRadius()));
            var portable = center.createPortableConfigurationTag(level.registryAccess());
            // Writing the clamped radius explicitly so the stored tag always carries it.
            portable.putInt("Radius", center.getRadius());
            if (!setStoredCenter(zhenpan, portable)) {
                return false;
            }
            center.removeForPacking();
            level.playSound(null, centerPos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.7F, 1.35F);
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.packed"), true);
            return true;
        }

        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.no_center"), true);
        return false;
    }

    /**
     * Rebuilds the stored center at the given position. A missing Radius reads as 0 and is passed
     * through normalizeRadius.
     */
    private static boolean placeStoredCenter(ServerLevel level, Player player, ItemStack zhenpan, BlockPos placement) {
        var portable = storedCenter(zhenpan);
        if (portable == null) {
            return false;
        }
        int storedRadius = MagicCenterBlockEntity.normalizeRadius(Math.min(PORTABLE_RADIUS, portable.getInt("Radius")));
        MagicCenterBlockEntity center = createCenter(level, player, zhenpan, placement, portable, storedRadius);
        if (center == null) {
            return false;
        }
        // Lets the placed center reconcile any teleport link carried in its configuration before
        // the stack forgets it.
        center.reconcileTeleportLinkAfterPlacement();
        // The stored copy is cleared only after a successful placement, so a blocked spot keeps
        // the configuration on the item.
        clearStoredCenter(zhenpan);
        level.playSound(null, placement, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.8F, 0.85F);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.placed"), true);
        return true;
    }

    /**
     * Summons a temporary center from the stored configuration, which stays on the item. The block
     * is created first because the fuel cost comes from the placed center's configuration, and it
     * is removed without drops if payment fails.
     */
    private static boolean summonTemporaryCenter(ServerLevel level, Player player, ItemStack zhenpan, BlockPos placement) {
        var portable = storedCenter(zhenpan);
        if (portable == null) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.empty"), true);
            return false;
        }

        // Reading the records also prunes expired ones and writes the pruned list back to the
        // stack.
        List<CompoundTag> activeTemporaryCenters = activeTemporaryCenters(zhenpan, level.getGameTime());
        boolean teleportTemporary = isTeleportPortable(portable);
        int activeLimit = teleportTemporary ? MAX_ACTIVE_TEMPORARY_TELEPORT_CENTERS : 1;
        if (activeTemporaryCenters.size() >= activeLimit) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.temporary_active"), true);
            return false;
        }

        MagicCenterBlockEntity existingTemporaryTeleport = null;
        // A second teleport copy pairs with the first. If the first can no longer be found, all
        // records are dropped so the new one stands alone.
        if (teleportTemporary && !activeTemporaryCenters.isEmpty()) {
            existingTemporaryTeleport = resolveTemporaryTeleportCenter(level, activeTemporaryCenters.getFirst());
            if (existingTemporaryTeleport == null) {
                activeTemporaryCenters.clear();
                writeActiveTemporaryCenters(zhenpan, activeTemporaryCenters);
            }
        }

        MagicCenterBlockEntity center = createCenter(level, player, zhenpan, placement, portable, PORTABLE_RADIUS);
        if (center == null) {
            return false;
        }

        int durationFlagCount = center.countDurationFlags();
        // Each duration flag adds 60 ticks, e.g. two flags give 400 + 120 = 520 ticks.
        long durationTicks = TEMPORARY_DURATION_TICKS + durationFlagCount * 60L;
        int costPerMinute = Math.max(0, center.getCurrentFuelCostPerMinute());
        // Ceiling of the per-minute cost over 400 ticks, with 1200 ticks per minute. For example,
        // 50 per minute gives (20000 + 1199) / 1200 = 17, and the multiplier makes that 170.
        long originalCost = (costPerMinute * (long) TEMPORARY_DURATION_TICKS + 20L * 60L - 1L) / (20L * 60L);
        // The long product is capped so the cast to int cannot overflow.
        int cost = (int) Math.min(Integer.MAX_VALUE, originalCost * TEMPORARY_COST_MULTIPLIER);
        PaymentResult payment = paySummonCost(player, cost);
        if (payment == null) {
            center.removeWithoutDrops();
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.zhenpan.insufficient",
                    cost), true);
            return false;
        }

        long expiresAt = level.getGameTime() + durationTicks;
        center.markTemporary(expiresAt);
        // Both sides drop any old pairing before the first copy links to the new one.
        if (existingTemporaryTeleport != null) {
            existingTemporaryTeleport.unlinkTeleportPair();
            center.unlinkTeleportPair();
            existingTemporaryTeleport.linkTeleportPair(center);
        }
        // The record is added only after payment and marking, so a failed summon leaves the list
        // as pruned.
        activeTemporaryCenters.add(activeTemporaryCenterRecord(level, center, expiresAt));
        writeActiveTemporaryCenters(zhenpan, activeTemporaryCenters);
        level.playSound(null, placement, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.9F, 1.2F);
        // A 10-tick cooldown on the item after each successful summon.
        player.getCooldowns().addCooldown(zhenpan.getItem(), 10);
        player.displayClientMessage(
                Component.translatable(
                        "message.immortal_cultivation_mod.zhenpan.summoned",
                        durationTicks / 20L,
                        payment.stoneValueSpent(),
                        payment.qiSpent()),
                true);
        return true;
    }

    /**
     * Places a center block and applies the configuration, returning null on any failure. The
     * caller's tag is copied before its radius is overwritten, so packed data on the stack is left
     * untouched.
     */
    private static MagicCenterBlockEntity createCenter(
            ServerLevel level,
            Player player,
            ItemStack zhenpan,
            BlockPos placement,
            net.minecraft.nbt.CompoundTag portable,
            int requestedRadius) {
        int radius = MagicCenterBlockEntity.normalizeRadius(Math.min(PORTABLE_RADIUS, requestedRadius));
        BlockState state = ModBlocks.MAGIC_CENTER_BLOCK.get().defaultBlockState()
                .setValue(MagicCenterBlock.RADIUS, radius);
        if (!canPlace(level, player, zhenpan, placement, state)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.zhenpan.blocked"), true);
            return null;
        }
        // Flag 3 both updates neighbours and sends the change to clients.
        if (!level.setBlock(placement, state, 3)) {
            return null;
        }

        BlockEntity blockEntity = level.getBlockEntity(placement);
        if (blockEntity instanceof MagicCenterBlockEntity center) {
            var sanitized = portable.copy();
            sanitized.putInt("Radius", radius);
            center.applyPortableConfigurationTag(sanitized, level.registryAccess());
            return center;
        }
        // A block that did not produce a center entity is taken back out rather than left
        // half-configured.
        level.removeBlock(placement, false);
        return null;
    }

    /**
     * The spot must be inside the world, replaceable, editable by this player and item, and free
     * of entity collisions for the block's shape.
     */
    private static boolean canPlace(ServerLevel level, Player player, ItemStack zhenpan, BlockPos placement, BlockState state) {
        return level.isInWorldBounds(placement)
                && level.getBlockState(placement).canBeReplaced()
                && level.mayInteract(player, placement)
                && player.mayUseItemAt(placement, Direction.UP, zhenpan)
                && level.isUnobstructed(state, placement, CollisionContext.empty());
    }

    /**
     * A replaceable block such as tall grass is placed into directly; otherwise the neighbour on
     * the clicked face is used.
     */
    private static BlockPos resolvePlacementPos(Level level, BlockPos clickedPos, Direction clickedFace) {
        return level.getBlockState(clickedPos).canBeReplaced() ? clickedPos : clickedPos.relative(clickedFace);
    }

    /**
     * Creative players, a zero cost, or an infinite stone anywhere in the inventory make a summon
     * free. Otherwise the whole payment is planned before anything is taken, so a null result
     * leaves stones and qi unchanged. Qi is deducted at the end and synced to the client.
     */
    private static PaymentResult paySummonCost(Player player, int requestedCost) {
        int cost = Math.max(0, requestedCost);
        if (cost == 0 || player.getAbilities().instabuild) {
            return new PaymentResult(0, 0);
        }

        StoneInventory stones = countStones(player.getInventory());
        if (stones.infinite()) {
            return new PaymentResult(0, 0);
        }

        int stoneValueSpent = 0;
        int qiSpent = 0;
        int remaining = cost;
        int availableQi = Math.max(0, ModAttachments.getData(player).qi());

        if (qiFirst(player)) {
            // Qi first: e.g. cost 170 with 50 qi spends all 50, and stones must then cover 120.
            qiSpent = Math.min(availableQi, remaining);
            remaining -= qiSpent;
            StonePlan stonePlan = planStones(stones, remaining);
            stoneValueSpent = stonePlan.value();
            // The stone plan can overpay, so the remainder is clamped at zero.
            remaining = Math.max(0, remaining - stoneValueSpent);
            if (remaining > 0) {
                return null;
            }

            consumeStone(player.getInventory(), ModItems.HIGH_SPIRIT_STONE.get(), stonePlan.high());
            consumeStone(player.getInventory(), ModItems.MEDIUM_SPIRIT_STONE.get(), stonePlan.medium());
            consumeStone(player.getInventory(), ModItems.SPIRIT_STONE.get(), stonePlan.low());
        } else {
            // Stones first: whatever the plan cannot cover falls to qi.
            StonePlan stonePlan = planStones(stones, remaining);
            stoneValueSpent = stonePlan.value();
            remaining = Math.max(0, remaining - stoneValueSpent);
            qiSpent = Math.min(availableQi, remaining);
            remaining -= qiSpent;
            if (remaining > 0) {
                return null;
            }

            consumeStone(player.getInventory(), ModItems.HIGH_SPIRIT_STONE.get(), stonePlan.high());
            consumeStone(player.getInventory(), ModItems.MEDIUM_SPIRIT_STONE.get(), stonePlan.medium());
            consumeStone(player.getInventory(), ModItems.SPIRIT_STONE.get(), stonePlan.low());
        }

        // Reading the data again before writing it, then pushing it to the client for server
        // players.
        if (qiSpent > 0) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModAttachments.setData(player, data.withQi(data.qi() - qiSpent));
            if (player instanceof ServerPlayer serverPlayer) {
                ServerEvents.syncPlayerData(serverPlayer);
            }
        }
        return new PaymentResult(stoneValueSpent, qiSpent);
    }

    /**
     * Sums stack counts across every inventory slot. An infinite stone only sets the flag and is
     * never counted.
     */
    private static StoneInventory countStones(Inventory inventory) {
        int low = 0;
        int medium = 0;
        int high = 0;
        boolean infinite = false;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ModItems.INFINITE_SPIRIT_STONE.get())) {
                infinite = true;
            } else if (stack.is(ModItems.HIGH_SPIRIT_STONE.get())) {
                high += stack.getCount();
            } else if (stack.is(ModItems.MEDIUM_SPIRIT_STONE.get())) {
                medium += stack.getCount();
            } else if (stack.is(ModItems.SPIRIT_STONE.get())) {
                low += stack.getCount();
            }
        }
        return new StoneInventory(low, medium, high, infinite);
    }

    /**
     * Greedy plan in units worth 100, 10 and 1. Example: a need of 7 with one medium and three low
     * stones takes three low stones, leaves 4, then adds the medium stone, for a value of 13. Only
     * one larger stone is ever added, so a bigger shortfall stays uncovered and the caller sees
     * value below the need.
     */
    private static StonePlan planStones(StoneInventory stones, int requestedValue) {
        int remaining = Math.max(0, requestedValue);
        int high = Math.min(stones.high(), remaining / 100);
        remaining -= high * 100;
        int medium = Math.min(stones.medium(), remaining / 10);
        remaining -= medium * 10;
        int low = Math.min(stones.low(), remaining);
        remaining -= low;
        // Cover any shortfall with one larger stone, overpaying if necessary.
        if (remaining > 0) {
            if (medium < stones.medium()) {
                medium++;
            } else if (high < stones.high()) {
                high++;
            }
        }
        return new StonePlan(low, medium, high, low + medium * 10 + high * 100);
    }

    /**
     * Takes stones slot by slot until the count is met; the counts come from a plan built on
     * countStones, so they are present.
     */
    private static void consumeStone(Inventory inventory, net.minecraft.world.item.Item item, int requestedCount) {
        int remaining = requestedCount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }
        // Marks the inventory dirty so shrunk stacks are saved and synced.
        inventory.setChanged();
    }

    private static void clearTeleportLinkRecord(ItemStack zhenpan) {
        CompoundTag root = zhenpan.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.remove(TELEPORT_LINK_RECORD_TAG);
        zhenpan.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static boolean hasStoredCenter(ItemStack zhenpan) {
        return storedCenter(zhenpan) != null;
    }

    /**
     * Tag type 10 is a compound and 9 is a list. A copy is returned, so callers may edit it
     * without touching the stack.
     */
    private static CompoundTag storedCenter(ItemStack zhenpan) {
        CompoundTag root = zhenpan.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.contains(STORED_CENTER_TAG, 10)) {
            return root.getCompound(STORED_CENTER_TAG).copy();
        }
        if (root.contains(STORED_CENTERS_TAG, 9)) {
            ListTag list = root.getList(STORED_CENTERS_TAG, 10);
            if (!list.isEmpty()) {
                return list.getCompound(0).copy();
            }
        }
        return null;
    }

    /**
     * Refuses to overwrite an existing configuration, and drops the list form so the new single
     * entry is the one read back.
     */
    private static boolean setStoredCenter(ItemStack zhenpan, CompoundTag centerTag) {
        if (hasStoredCenter(zhenpan)) {
            return false;
        }
        CompoundTag root = zhenpan.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.remove(STORED_CENTERS_TAG);
        root.put(STORED_CENTER_TAG, centerTag.copy());
        zhenpan.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return true;
    }

    /**
     * An unparsable type string yields null and so counts as not teleport.
     */
    private static boolean isTeleportPortable(CompoundTag portable) {
        ResourceLocation type = ResourceLocation.tryParse(portable.getString("CenterType"));
        return MagicCenterTypeRegistry.TELEPORT.equals(type);
    }

    /**
     * Keeps only records whose expiry lies strictly after the given time, e.g. expiry 1000 at time
     * 1000 is dropped. The single-compound fallback is consulted only when the list yields
     * nothing.
     */
    private static List<CompoundTag> activeTemporaryCenters(ItemStack zhenpan, long gameTime) {
        CompoundTag root = zhenpan.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        List<CompoundTag> activeCenters = new ArrayList<>();
        if (root.contains(ACTIVE_TEMPORARY_CENTERS_TAG, 9)) {
            ListTag list = root.getList(ACTIVE_TEMPORARY_CENTERS_TAG, 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag active = list.getCompound(index);
                if (active.getLong(ACTIVE_TEMPORARY_EXPIRES_AT_TAG) > gameTime) {
                    activeCenters.add(active.copy());
                }
            }
        }
        if (activeCenters.isEmpty() && root.contains(ACTIVE_TEMPORARY_CENTER_TAG, 10)) {
            CompoundTag legacy = root.getCompound(ACTIVE_TEMPORARY_CENTER_TAG);
            if (legacy.getLong(ACTIVE_TEMPORARY_EXPIRES_AT_TAG) > gameTime) {
                activeCenters.add(legacy.copy());
            }
        }
        writeActiveTemporaryCenters(zhenpan, activeCenters);
        return activeCenters;
    }

    /**
     * The position, dimension and center id let resolveTemporaryTeleportCenter find this exact
     * block later.
     */
    private static CompoundTag activeTemporaryCenterRecord(ServerLevel level, MagicCenterBlockEntity center, long expiresAt) {
        CompoundTag active = new CompoundTag();
        active.putLong(ACTIVE_TEMPORARY_EXPIRES_AT_TAG, expiresAt);
        active.putString(ACTIVE_TEMPORARY_DIMENSION_TAG, level.dimension().location().toString());
        active.putLong(ACTIVE_TEMPORARY_POS_TAG, center.getBlockPos().asLong());
        active.putUUID(ACTIVE_TEMPORARY_ID_TAG, center.getCenterId());
        return active;
    }

    /**
     * Type 4 is a long. The target chunk is loaded so the block entity can be read even when it is
     * far away. The result is accepted only if it is still temporary, still a teleport, and has
     * the recorded id, so a replaced block is not mistaken for the original.
     */
    private static MagicCenterBlockEntity resolveTemporaryTeleportCenter(ServerLevel currentLevel, CompoundTag active) {
        if (!active.contains(ACTIVE_TEMPORARY_POS_TAG, 4) || !active.hasUUID(ACTIVE_TEMPORARY_ID_TAG)) {
            return null;
        }

        ResourceLocation dimension = ResourceLocation.tryParse(active.getString(ACTIVE_TEMPORARY_DIMENSION_TAG));
        if (dimension == null) {
            return null;
        }

        ServerLevel targetLevel = currentLevel.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (targetLevel == null) {
            return null;
        }

        BlockPos targetPos = BlockPos.of(active.getLong(ACTIVE_TEMPORARY_POS_TAG));
        targetLevel.getChunkAt(targetPos);
        BlockEntity blockEntity = targetLevel.getBlockEntity(targetPos);
        if (blockEntity instanceof MagicCenterBlockEntity target
                && target.isTemporary()
                && MagicCenterTypeRegistry.TELEPORT.equals(target.getCenterTypeId())
                && active.getUUID(ACTIVE_TEMPORARY_ID_TAG).equals(target.getCenterId())) {
            return target;
        }
        return null;
    }

    /**
     * An empty list removes the key entirely rather than storing an empty list.
     */
    private static void writeActiveTemporaryCenters(ItemStack zhenpan, List<CompoundTag> activeCenters) {
        CompoundTag root = zhenpan.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.remove(ACTIVE_TEMPORARY_CENTER_TAG);
        if (activeCenters.isEmpty()) {
            root.remove(ACTIVE_TEMPORARY_CENTERS_TAG);
        } else {
            ListTag list = new ListTag();
            for (CompoundTag active : activeCenters) {
                list.add(active.copy());
            }
            root.put(ACTIVE_TEMPORARY_CENTERS_TAG, list);
        }
        zhenpan.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Removes the configuration in use. When only the list form exists and it has a second entry,
     * that entry becomes the new single stored center; entries past the second are dropped.
     */
    private static void clearStoredCenter(ItemStack zhenpan) {
        CompoundTag root = zhenpan.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag legacySecond = null;
        if (!root.contains(STORED_CENTER_TAG, 10) && root.contains(STORED_CENTERS_TAG, 9)) {
            ListTag legacy = root.getList(STORED_CENTERS_TAG, 10);
            if (legacy.size() > 1) {
                legacySecond = legacy.getCompound(1).copy();
            }
        }
        root.remove(STORED_CENTER_TAG);
        root.remove(STORED_CENTERS_TAG);
        if (legacySecond != null) {
            root.put(STORED_CENTER_TAG, legacySecond);
        }
        zhenpan.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Supplies a renderer that is created on first request and reused afterwards.
     */
    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private ZhenpanItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) {
                    renderer = new ZhenpanItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * One controller with no transition time that keeps looping the spin animation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "zhenpan_spin", 0, animationState ->
                animationState.setAndContinue(SPIN_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Stone counts by tier, plus whether an infinite stone was seen.
     */
    private record StoneInventory(int low, int medium, int high, boolean infinite) {
    }

    /**
     * Stones to take per tier and their combined value, which may exceed the request.
     */
    private record StonePlan(int low, int medium, int high, int value) {
    }

    /**
     * Amounts actually spent, shown in the summon message.
     */
    private record PaymentResult(int stoneValueSpent, int qiSpent) {
    }
}
