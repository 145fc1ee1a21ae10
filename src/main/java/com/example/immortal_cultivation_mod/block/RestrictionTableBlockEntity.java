/*
 * Holds one piece of equipment and runs a server-side puzzle session that, when solved, adds the
 * chosen restriction counts to it. startPuzzle records the player, a random token, the pending
 * additions and a generated puzzle, then sends the puzzle to that player's client. Later move,
 * hint and cancel requests must present the same player and token. Each outcome is answered with a
 * state packet, and solving, exhausting, cancelling or failing ends the session through
 * clearSession. While a session is active the slot refuses removal and replacement, and serverTick
 * fails the session if the player leaves. The entity also serves the table's menu, reports tier
 * data, evolves the item or starts its tribulation, and loops a GeckoLib idle animation.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.achievement.NoobAchievement;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.RestrictionInsightItem;
import com.example.immortal_cultivation_mod.item.RestrictionPuzzleLogic;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class RestrictionTableBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {
    public static final int WEAPON_SLOT = 0;
    public static final int SLOT_COUNT = 1;
    /**
     * Qi charged for each manual puzzle move. Hint moves skip chargeQi and cost a hint instead.
     */
    public static final int MOVE_QI_COST = 300;

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("animation.restriction_table.idle");

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Owner of the running session, or null when no session exists. A non-null value locks the
     * weapon slot and blocks evolveWeapon.
     */
    private UUID activePlayer;
    /**
     * Random per-session value that the client echoes back, so requests aimed at an older session
     * fail isActiveFor.
     */
    private long activeToken;
    /**
     * One count per RestrictionType value. It is only replaced by copies of equal length, so its
     * length stays fixed and startPuzzle can check client arrays against it.
     */
    private int[] pendingAdditions = new int[WeaponRestrictionSystem.RestrictionType.values().length];
    private RestrictionPuzzleLogic.Puzzle activePuzzle;

    public RestrictionTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESTRICTION_TABLE.get(), pos, state);
    }

    /**
     * Runs once every 20 game ticks, and only while a session exists.
     */
    public static void serverTick(Level level, BlockPos pos, RestrictionTableBlockEntity table) {
        if (table.activePlayer == null || level.getGameTime() % 20L != 0L) return;
        ServerPlayer player = level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(table.activePlayer);
        // The player counts as gone when offline, in another dimension or more than 8 blocks from
        // the block centre (64 is the squared distance). An offline player is not penalised; the
        // session is just cleared.
        if (player == null || player.level() != level || player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D) {
            if (player != null) table.failPuzzle(player);
            table.clearSession();
        }
    }

    public void startPuzzle(ServerPlayer player, int[] additions) {
        // The distance check here is separate from stillValid, so a remote interaction that
        // satisfies stillValid still cannot start a puzzle from afar.
        if (level == null || level.isClientSide || !stillValid(player) || activePlayer != null
                || player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) > 64.0D
                || additions == null || additions.length != pendingAdditions.length) {
            return;
        }

        ItemStack weapon = getItem(WEAPON_SLOT);
        // The sum of all requested additions becomes the number of layers the puzzle attempts.
        int total = Arrays.stream(additions).sum();
        if (!WeaponRestrictionSystem.validAdditions(weapon, additions)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.restriction.invalid_selection"), true);
            return;
        }

        activePlayer = player.getUUID();
        // XORing the random value with the game time and the packed position makes the token
        // differ between sessions and tables. It is only compared for equality and never decoded.
        activeToken = player.getRandom().nextLong() ^ level.getGameTime() ^ worldPosition.asLong();
        // Copied so later changes to the caller's array cannot alter the additions that will be
        // applied on success.
        pendingAdditions = Arrays.copyOf(additions, additions.length);
        activePuzzle = RestrictionPuzzleLogic.create(
                player.getRandom(),
                WeaponRestrictionSystem.totalLayers(weapon),
                total,
                NoobAchievement.hasReward(player)
        );
        // The puzzle layout, the weapon's item id and the player's hint count go to the client in
        // one packet. Links are flattened into triples.
        setChanged();
        PacketDistributor.sendToPlayer(player, new RestrictionPayloads.ClientboundOpenPuzzle(
                worldPosition,
                activeToken,
                activePuzzle.firstLayer(),
                activePuzzle.attemptedLayers(),
                activePuzzle.difficulty().ordinal(),
                activePuzzle.moveLimit(),
                activePuzzle.instabilityInterval(),
                BuiltInRegistries.ITEM.getKey(weapon.getItem()),
                RestrictionInsightItem.hintCount(player),
                activePuzzle.valuesList(),
                activePuzzle.targetsList(),
                activePuzzle.flagsList(),
                flattenLinks(activePuzzle.links())
        ));
    }

    public void movePuzzle(ServerPlayer player, long token, int node, int direction) {
        if (!isActiveFor(player, token) || activePuzzle == null) return;
        // Illegal moves are rejected before any qi is charged, so they cost nothing.
        if (!activePuzzle.canMove(node, direction)) {
            sendState(player, RestrictionPayloads.RESULT_INVALID_MOVE, false, false);
            return;
        }
        // Qi is taken before the move is applied. If it cannot be paid, the puzzle is left
        // unchanged.
        if (!chargeQi(player, MOVE_QI_COST)) {
            sendState(player, RestrictionPayloads.RESULT_NOT_ENOUGH_QI, false, false);
            return;
        }

        RestrictionPuzzleLogic.MoveOutcome outcome = activePuzzle.move(node, direction);
        resolveMove(player, outcome, false);
    }

    public void hintPuzzle(ServerPlayer player, long token) {
        if (!isActiveFor(player, token) || activePuzzle == null) return;
        // Checking the count first gives a cheap early answer. consumeHint is still checked
        // afterwards, because only a successful consumption lets the hint outcome be resolved.
        if (RestrictionInsightItem.hintCount(player) <= 0) {
            sendState(player, RestrictionPayloads.RESULT_NO_HINTS, false, false);
            return;
        }
        RestrictionPuzzleLogic.HintMove hint = activePuzzle.hintMove();
        // When the puzzle offers no hint move, no hint is consumed.
        if (hint == null) {
            sendState(player, RestrictionPayloads.RESULT_NO_HINT_MOVE, false, false);
            return;
        }
        if (!RestrictionInsightItem.consumeHint(player)) {
            sendState(player, RestrictionPayloads.RESULT_NO_HINTS, false, false);
            return;
        }
        resolveMove(player, hint.outcome(), true);
    }

    /**
     * Shared ending for manual and hint moves. Solved applies the pending additions, exhausted
     * fails the puzzle, and anything else just reports the move.
     */
    private void resolveMove(ServerPlayer player, RestrictionPuzzleLogic.MoveOutcome outcome, boolean hintUsed) {
        if (outcome.solved()) {
            // Even a solved puzzle counts as a failure, with full penalties, if the weapon refuses
            // the additions.
            if (!WeaponRestrictionSystem.addRestrictions(getItem(WEAPON_SLOT), pendingAdditions)) {
                int failure = failPuzzle(player);
                sendState(player, failure, false, hintUsed);
                clearSession();
                return;
            }
            DaoGuidanceObservations.record(player, "restriction_added");
            setChanged();
            playSuccessEffects();
            sendState(player, RestrictionPayloads.RESULT_SOLVED, outcome.instabilityShifted(), hintUsed);
            clearSession();
            return;
        }

        // Exhausted means the puzzle cannot continue. The failure tier comes from the current
        // mismatch, not from the move itself.
        if (outcome.exhausted()) {
            int failure = failPuzzle(player);
            sendState(player, failure, outcome.instabilityShifted(), hintUsed);
            clearSession();
            return;
        }

        sendState(player, RestrictionPayloads.RESULT_MOVED, outcome.instabilityShifted(), hintUsed);
    }

    public void cancelPuzzle(ServerPlayer player, long token) {
        // Cancelling is treated as failing, so the player pays the penalty for the current
        // mismatch.
        if (!isActiveFor(player, token)) return;
        failPuzzle(player);
        clearSession();
    }

    public void evolveWeapon(ServerPlayer player) {
        if (activePlayer != null || !stillValid(player)) return;
        ItemStack stack = getItem(WEAPON_SLOT);
        // Items that WeaponRestrictionSystem accepts as weapons leave the table when their
        // tribulation starts. Other equipment evolves in place.
        if (WeaponRestrictionSystem.isWeapon(stack)) {
            if (WeaponTribulation.start(player, stack)) {
                // setItem ignores calls during a session; the early return above ensures none is
                // active here.
                setItem(WEAPON_SLOT, ItemStack.EMPTY);
                setChanged();
            }
            return;
        }
        if (WeaponRestrictionSystem.evolve(stack)) {
            setChanged();
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.restriction.evolved"), true);
        }
    }

    /**
     * Values read by the menu: 0 is the tier, 1 is the tier progress, 2 is 1 while a session is
     * running. Any other index gives 0.
     */
    public int data(int index) {
        ItemStack weapon = getItem(WEAPON_SLOT);
        return switch (index) {
            case 0 -> WeaponRestrictionSystem.tier(weapon);
            case 1 -> WeaponRestrictionSystem.tierProgress(weapon);
            case 2 -> activePlayer == null ? 0 : 1;
            default -> 0;
        };
    }

    /**
     * The block entity must still be the one at this position, so requests sent after the block is
     * broken or replaced are ignored.
     */
    private boolean isActiveFor(ServerPlayer player, long token) {
        return level != null
                && level.getBlockEntity(worldPosition) == this
                && activePlayer != null
                && activePlayer.equals(player.getUUID())
                && activeToken == token
                && player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Creative players pay nothing. Otherwise the first pass only checks affordability: it adds
     * the player's qi to restore value times count for each spirit stone stack, and an infinite
     * stone covers any cost.
     */
    private boolean chargeQi(ServerPlayer player, int cost) {
        if (player.getAbilities().instabuild) return true;

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        long available = data.qi();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && available < cost; slot++) {
            ItemStack stack = inventory.getItem(slot);
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            int restore = ServerEvents.magicRitualSpiritStoneRestoreAmount(itemId);
            if (restore <= 0) continue;
            if (ServerEvents.isInfiniteMagicRitualSpiritStone(itemId)) {
                available = cost;
                break;
            }
            available += (long) restore * stack.getCount();
        }
        // Nothing is spent unless the whole cost can be covered.
        if (available < cost) return false;

        int qiSpent = Math.min(cost, data.qi());
        if (qiSpent > 0) ModAttachments.setData(player, data.withQi(data.qi() - qiSpent));

        // Whatever the player's own qi did not cover is paid with spirit stones.
        int remaining = cost - qiSpent;
        // Stones are taken from the lowest slot upward, one at a time, and surplus restore value
        // is not returned. Example: cost 300 with 100 qi leaves 200; stones restoring 120 each
        // reduce it to 80, then to -40, so two stones are used.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            int restore = ServerEvents.magicRitualSpiritStoneRestoreAmount(itemId);
            // An infinite stone pays the rest without being consumed.
            if (ServerEvents.isInfiniteMagicRitualSpiritStone(itemId) && remaining > 0) {
                remaining = 0;
                break;
            }
            while (restore > 0 && !stack.isEmpty() && remaining > 0) {
                stack.shrink(1);
                remaining -= restore;
            }
        }
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Does nothing once the session is cleared, so call it before clearSession.
     */
    private void sendState(ServerPlayer player, int result, boolean instabilityShifted, boolean hintUsed) {
        if (activePuzzle == null) return;
        PacketDistributor.sendToPlayer(player, new RestrictionPayloads.ClientboundPuzzleState(
                activeToken,
                activePuzzle.valuesList(),
                activePuzzle.movesUsed(),
                result,
                instabilityShifted,
                RestrictionInsightItem.hintCount(player),
                hintUsed
        ));
    }

    /**
     * Picks a penalty tier from the share of mismatched values. Creative players, or a missing
     * puzzle, get the minor result code with no penalties, effects or message.
     */
    private int failPuzzle(ServerPlayer player) {
        if (activePuzzle == null || player.getAbilities().instabuild) return RestrictionPayloads.RESULT_FAILED_MINOR;
        double mismatch = activePuzzle.mismatchRatio();
        int result;
        int qiLoss;
        int stones;
        float healthFraction;
        double durabilityFraction;
        // Thresholds: below 0.20 is minor, below 0.48 is major, 0.48 and up is catastrophic. For
        // example, a mismatch of 0.30 gives 600 qi, 2 stones, 5% health and 3% durability.
        if (mismatch < 0.20D) {
            result = RestrictionPayloads.RESULT_FAILED_MINOR;
            qiLoss = 150; stones = 1; healthFraction = 0.0F; durabilityFraction = 0.0D;
        } else if (mismatch < 0.48D) {
            result = RestrictionPayloads.RESULT_FAILED_MAJOR;
            qiLoss = 600; stones = 2; healthFraction = 0.05F; durabilityFraction = 0.03D;
        } else {
            result = RestrictionPayloads.RESULT_FAILED_CATASTROPHIC;
            qiLoss = 1200; stones = 3; healthFraction = 0.15F; durabilityFraction = 0.10D;
        }

        drainAvailableQi(player, qiLoss);
        consumeSpiritStones(player, stones);
        if (healthFraction > 0.0F) {
            // Damage is at least 2 but capped so the request leaves at least 1 health. With 20 max
            // health the major tier asks 20 * 0.05 = 1, raised to 2; at 1.5 health only 0.5 is
            // dealt.
            float wanted = Math.max(2.0F, player.getMaxHealth() * healthFraction);
            float safeDamage = Math.min(wanted, Math.max(0.0F, player.getHealth() - 1.0F));
            if (safeDamage > 0.0F) player.hurt(player.damageSources().magic(), safeDamage);
        }
        damageArtifact(durabilityFraction);
        // Only a catastrophic failure at EXTREME difficulty can strip a layer, with a 20% roll.
        // The result changes only if a layer was actually removed.
        if (result == RestrictionPayloads.RESULT_FAILED_CATASTROPHIC
                && activePuzzle.difficulty() == RestrictionPuzzleLogic.Difficulty.EXTREME
                && player.getRandom().nextFloat() < 0.20F
                && WeaponRestrictionSystem.removeOneRestrictionLayer(getItem(WEAPON_SLOT), player.getRandom())) {
            result = RestrictionPayloads.RESULT_FAILED_LAYER_DAMAGED;
        }
        playFailureEffects(result);
        player.displayClientMessage(Component.translatable(resultMessage(result)), true);
        setChanged();
        return result;
    }

    /**
     * Removes at most the qi the player has, so qi never drops below zero. No spirit stones are
     * used here.
     */
    private void drainAvailableQi(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int spent = Math.min(amount, data.qi());
        if (spent > 0) {
            ModAttachments.setData(player, data.withQi(data.qi() - spent));
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * Each round removes one stone from the slot whose stone restores least. Ties go to the lower
     * slot, and infinite stones are skipped. It stops early when no stone remains.
     */
    private void consumeSpiritStones(ServerPlayer player, int count) {
        Inventory inventory = player.getInventory();
        for (int consumed = 0; consumed < count; consumed++) {
            int bestSlot = -1;
            int lowestRestore = Integer.MAX_VALUE;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                int restore = ServerEvents.magicRitualSpiritStoneRestoreAmount(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                if (restore > 0 && !ServerEvents.isInfiniteMagicRitualSpiritStone(BuiltInRegistries.ITEM.getKey(stack.getItem())) && restore < lowestRestore) {
                    bestSlot = slot;
                    lowestRestore = restore;
                }
            }
            if (bestSlot < 0) return;
            inventory.getItem(bestSlot).shrink(1);
        }
    }

    /**
     * Adds ceil(max * fraction), at least 1, but caps damage at max - 1 so the item is not broken.
     * Example: max 250 at 0.03 gives ceil(7.5) = 8.
     */
    private void damageArtifact(double fraction) {
        ItemStack weapon = getItem(WEAPON_SLOT);
        if (fraction <= 0.0D || !weapon.isDamageableItem()) return;
        int damage = Math.max(1, (int) Math.ceil(weapon.getMaxDamage() * fraction));
        weapon.setDamageValue(Math.min(weapon.getMaxDamage() - 1, weapon.getDamageValue() + damage));
    }

    private void playSuccessEffects() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 1.1D;
        double z = worldPosition.getZ() + 0.5D;
        serverLevel.sendParticles(ParticleTypes.ENCHANT, x, y, z, 60, 0.8D, 0.55D, 0.8D, 0.15D);
        serverLevel.sendParticles(ParticleTypes.END_ROD, x, y, z, 24, 0.45D, 0.50D, 0.45D, 0.04D);
        serverLevel.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0F, 1.15F);
    }

    private void playFailureEffects(int result) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 1.0D;
        double z = worldPosition.getZ() + 0.5D;
        // Minor failures show 12 smoke particles only. Worse results show 36, add soul flames and
        // play an explosion sound.
        int count = result == RestrictionPayloads.RESULT_FAILED_MINOR ? 12 : 36;
        serverLevel.sendParticles(ParticleTypes.SMOKE, x, y, z, count, 0.55D, 0.45D, 0.55D, 0.04D);
        if (result != RestrictionPayloads.RESULT_FAILED_MINOR) {
            serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 18, 0.45D, 0.45D, 0.45D, 0.04D);
            serverLevel.playSound(null, worldPosition, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.65F, 1.4F);
        }
    }

    private static String resultMessage(int result) {
        // Any code not listed, including the minor result, maps to the minor message.
        String suffix = switch (result) {
            case RestrictionPayloads.RESULT_FAILED_MAJOR -> "failed_major";
            case RestrictionPayloads.RESULT_FAILED_CATASTROPHIC -> "failed_catastrophic";
            case RestrictionPayloads.RESULT_FAILED_LAYER_DAMAGED -> "failed_layer";
            default -> "failed_minor";
        };
        return "message.immortal_cultivation_mod.restriction." + suffix;
    }

    private void clearSession() {
        activePlayer = null;
        activeToken = 0;
        // Zeroed in place, which keeps the array length that startPuzzle checks.
        Arrays.fill(pendingAdditions, 0);
        activePuzzle = null;
        setChanged();
    }

    /**
     * Each link becomes three entries in order: first, second, polarity. The result is an
     * immutable list of 3 * size values.
     */
    private static List<Integer> flattenLinks(List<RestrictionPuzzleLogic.Link> links) {
        List<Integer> values = new ArrayList<>(links.size() * 3);
        for (RestrictionPuzzleLogic.Link link : links) {
            values.add(link.first());
            values.add(link.second());
            values.add(link.polarity());
        }
        return List.copyOf(values);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.immortal_cultivation_mod.restriction_table");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new RestrictionTableMenu(containerId, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        // Checks only the first slot; SLOT_COUNT is 1.
        return items.getFirst().isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // All removal paths return nothing during a session, so the weapon being modified cannot
        // be taken out mid-puzzle.
        if (activePlayer != null) return ItemStack.EMPTY;
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (activePlayer != null) return ItemStack.EMPTY;
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (activePlayer != null) return;
        items.set(slot, stack);
        // The stack is stored first and then trimmed to one item, so the caller's stack object
        // itself is changed.
        if (stack.getCount() > 1) stack.setCount(1);
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only equipment, only in the weapon slot, and only when no session is running.
        return slot == WEAPON_SLOT && activePlayer == null && WeaponRestrictionSystem.isEquipment(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid within 8 blocks of the block centre, or when QiPouchWorld reports a remote
        // interaction with this table.
        return level != null
                && level.getBlockEntity(worldPosition) == this
                && (player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D
                || QiPouchWorld.isRemoteInteraction(player, level, worldPosition));
    }

    @Override
    public void clearContent() {
        if (activePlayer != null) return;
        items.clear();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the item is written; session fields are not saved.
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        // Any session still in memory is dropped on load, without penalties.
        clearSession();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with no transition time that keeps the idle loop playing.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
