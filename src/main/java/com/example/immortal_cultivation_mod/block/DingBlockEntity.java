/*
 * The ding's forge and container, shared by the server ticker, DingMenu and the renderer.
 * startForging checks the fire, the recipe or shard reforge, the fire's strength and the Qi, then
 * snapshots the materials. serverTick then checks the fire, samples and cools the heat, and
 * advances progress until complete or fail empties the material slots and stop clears the batch.
 * Disk saves hold the full forge state, while client sync carries only the lid, the running flag
 * and the finish time, which updateDingAnimation turns into clips. The lid follows the set of
 * players who have the container open.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Forge state of a ding. Slot 0 holds the jade slip, slots 1 to 30 the materials (only the first
 * materialSlotCount accept input; higher slots keep items saved under older, larger layouts) and
 * slot 31 the product. A started batch snapshots its ingredients, then melts for maxProgressTicks
 * server ticks while the owner pays Qi for heat pulses; heat is sampled every 20 game ticks and
 * the average decides the mold's quality.
 */
public class DingBlockEntity extends GeoRockBlockEntity implements Container, MenuProvider {
    public static final int SLIP_SLOT = 0;
    public static final int OUTPUT_SLOT = 31;
    public static final int SLOT_COUNT = 32;
    /**
     * The number of values data(index) exposes, indices 0 to 8.
     */
    public static final int DATA_COUNT = 9;
    /**
     * Paid once by the starter when a batch begins, on top of any pulse costs.
     */
    private static final int START_QI_COST = 100;
    private static final int PULSE_HEAT = 250;
    /**
     * Heat lost on every forging tick, so 20 ticks lose 700, nearly three pulses' worth.
     */
    private static final int COOLING_PER_TICK = 35;
    /**
     * Batch length in server ticks, 5 seconds at 20 ticks per second; reset on every start.
     */
    private static final int DEFAULT_PROGRESS_TICKS = 100;
    /**
     * Added to the game time at completion to give the finish-clip window that clients check.
     */
    private static final int FINISH_ANIMATION_TICKS = 18;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * UUIDs of the server-side viewers; the set makes a repeated open by one player count once. It
     * is not saved, so it starts empty after a reload.
     */
    private final Set<UUID> viewers = new HashSet<>();
    /**
     * Copies of the material stacks taken at start. complete builds its result and its success
     * chance from these, not from the live slots.
     */
    private final List<ItemStack> ingredients = new ArrayList<>();
    private boolean forging;
    private int temperature;
    private int targetTemperature;
    private int progressTicks;
    /**
     * Loading raises this to at least 1, so progress can always reach it.
     */
    private int maxProgressTicks = DEFAULT_PROGRESS_TICKS;
    /**
     * Sample count and sum, taken every 20 game ticks; their quotient is the average heat passed
     * to createMold.
     */
    private long temperatureSamples;
    private long temperatureTotal;
    /**
     * The fire id captured at start; it also stands in for fire lookups once nothing burns below.
     */
    private String activeFireType = "normal_fire";
    /**
     * Empty before any batch; otherwise the recipe id or WeaponShardSystem.REFORGE. stop leaves it
     * set.
     */
    private String recipeId = "";
    /**
     * The player who started the batch. stop clears it; the visuals, the forging record and the
     * Luck step look it up.
     */
    @Nullable
    private UUID owner;
    private boolean lidOpen;
    /**
     * The game time up to which the finish clip plays; saved and synced.
     */
    private long finishAnimationUntil;
    /**
     * The cached clip queue, with the lid and heat state it was built for in the two fields below.
     */
    private RawAnimation animation;
    private boolean animationOpen;
    private boolean animationHeated;

    public DingBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DING.get(), pos, state);
    }

    public int materialSlotCount() {
        // Falls back to 10 slots when the state's block is not a DingBlock.
        return getBlockState().getBlock() instanceof DingBlock ding ? ding.materialSlots() : 10;
    }

    /** 0 heat, 1 target, 2 progress, 3 max progress, 4 running flag, 5-7 fire range and cost, 8 capacity. */
    public int data(int index) {
        // Every value is computed fresh on each call; an index outside 0 to 8 gives 0.
        return switch (index) {
            case 0 -> temperature;
            case 1 -> targetTemperature;
            case 2 -> progressTicks;
            case 3 -> maxProgressTicks;
            case 4 -> forging ? 1 : 0;
            case 5 -> lowestFireTemp();
            case 6 -> highestFireTemp();
            case 7 -> fireCost();
            case 8 -> materialSlotCount();
            default -> 0;
        };
    }

    public boolean isForging() {
        return forging;
    }

    public boolean isLidOpen() {
        return lidOpen;
    }

    public boolean isFinishingAnimation() {
        // Always false without a level; otherwise true only before the stored finish time.
        return level != null && level.getGameTime() < finishAnimationUntil;
    }

    // ---- fire below ----

    /** The fire id under the ding, or null when nothing there gives heat. */
    @Nullable
    public String fireTypeBelow() {
        // A block entity that is not yet in a level has no fire.
        if (level == null) return null;
        BlockState below = level.getBlockState(worldPosition.below());
        // Spirit flames are checked first and report their own kind's id.
        if (below.getBlock() instanceof SpiritFlameBlock flame) return flame.kind().id();
        if (below.is(ModBlocks.ZHEN_FIRE.get())) return "zhen_fire";
        if (below.is(ModBlocks.LING_FIRE.get())) return "ling_fire";
        // All the vanilla heat sources share one id. Because && binds tighter than ||, LIT is read
        // only from furnace-type blocks, which have that property.
        if (below.is(Blocks.FIRE) || below.is(Blocks.SOUL_FIRE) || below.is(Blocks.LAVA)
                || CampfireBlock.isLitCampfire(below)
                || below.getBlock() instanceof AbstractFurnaceBlock && below.getValue(BlockStateProperties.LIT)) {
            return "normal_fire";
        }
        return null;
    }

    public boolean hasFireBelow() {
        return fireTypeBelow() != null;
    }

    private String currentFire() {
        String fire = fireTypeBelow();
        // Falls back to the batch's saved fire, so the range and cost still resolve after the fire
        // below goes out.
        return fire != null ? fire : activeFireType;
    }

    public int lowestFireTemp() {
        String fire = currentFire();
        // Ling and zhen fires have a floor of 0; every other id takes its floor from
        // FlameKind.fromId.
        return "ling_fire".equals(fire) || "zhen_fire".equals(fire) ? 0 : FlameKind.fromId(fire).minTemperature();
    }

    public int highestFireTemp() {
        return FlameKind.temperatureCeiling(currentFire());
    }

    public int fireCost() {
        String fire = currentFire();
        // The two block fires have fixed costs; any other fire uses its FlameKind cost.
        if ("ling_fire".equals(fire)) return 20;
        if ("zhen_fire".equals(fire)) return 40;
        return FlameKind.fromId(fire).qiCost();
    }

    /** Realm band of a heat: 0 Qi Refining, 1 Foundation, 2 Golden Core and above. */
    private static int heatRealm(int heat) {
        // For example, 4499 is band 0, 5000 is band 1 and 6500 is band 2.
        return heat >= 6_500 ? 2 : heat >= 4_500 ? 1 : 0;
    }

    // ---- forging ----

    private List<ItemStack> materials() {
        // Only slots up to capacity count, and they are copied, so neither the callers nor the
        // ingredient snapshot share stacks with the slots.
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 1; slot <= materialSlotCount(); slot++) {
            if (!items.get(slot).isEmpty()) result.add(items.get(slot).copy());
        }
        return result;
    }

    @Nullable
    private ForgingSystem.ForgingRecipe activeRecipe() {
        // An empty id, meaning no batch was ever started, gives no recipe.
        return recipeId.isEmpty() ? null : ForgingSystem.recipeById(recipeId);
    }

    private boolean reforging() {
        return WeaponShardSystem.REFORGE.equals(recipeId);
    }

    public void startForging(ServerPlayer player) {
        // Does nothing while a batch runs, before placement, or on the client.
        if (forging || level == null || level.isClientSide) return;
        String fire = fireTypeBelow();
        if (fire == null) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.ding.no_fire"), true);
            return;
        }
        List<ItemStack> inputs = materials();
        // The slip's recipe wins; a shard reforge is tried only when the slip gives none.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(items.get(SLIP_SLOT));
        boolean reforge = recipe == null && WeaponShardSystem.canReforge(inputs);
        if (reforge) recipe = ForgingSystem.recipeById(WeaponShardSystem.REFORGE);
        // A reforge skips the recipe's material check, since canReforge has already accepted the
        // inputs.
        if (recipe == null || !(reforge || ForgingSystem.hasRequiredMaterials(recipe, inputs))) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.ding.missing_materials"), true);
            return;
        }
        if (!ForgingSystem.canUseFire(recipe, fire, inputs)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.ding.fire_too_weak"), true);
            return;
        }
        // Qi is checked and paid last, so a refusal above costs nothing.
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() < START_QI_COST) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.ding.no_qi"), true);
            return;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - START_QI_COST));
        forging = true;
        recipeId = recipe.id();
        activeFireType = fire;
        owner = player.getUUID();
        targetTemperature = ForgingSystem.targetTemperature(recipe, inputs);
        // Heat starts at the fire's floor, for example 0 under a ling or zhen fire.
        temperature = lowestFireTemp();
        progressTicks = 0;
        maxProgressTicks = DEFAULT_PROGRESS_TICKS;
        temperatureSamples = 0L;
        temperatureTotal = 0L;
        ingredients.clear();
        ingredients.addAll(inputs);
        changed();
        // Only an owner who has this forge's menu open gets the forging visual.
        if (ownerViewing()) sendVisual(true);
    }

    /** One paid burst of heat: 250 degrees for the fire's Qi cost, capped at the fire's ceiling. */
    public void heatPulse(ServerPlayer player) {
        if (!forging) return;
        int cost = fireCost();
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() < cost) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.ding.no_qi"), true);
            return;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - cost));
        // The payer need not be the owner. Example: with a floor of 500 and a ceiling of 2000,
        // heat 300 becomes max(300, 500) + 250 = 750, and heat 1900 stops at 2000.
        temperature = Math.min(highestFireTemp(), Math.max(temperature, lowestFireTemp()) + PULSE_HEAT);
        changed();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DingBlockEntity ding) {
        // Runs only while a batch is active; getTicker already keeps the client out.
        if (!ding.forging) return;
        String fire = ding.fireTypeBelow();
        if (fire == null) {
            // The fire went out: the batch fails, which burns the materials of a non-reforge
            // batch.
            ding.fail();
            return;
        }
        // A batch saved under another fire, or whose fire can no longer reach its target's realm,
        // stops without melting anything.
        if (!fire.equals(ding.activeFireType)
                || heatRealm(FlameKind.temperatureCeiling(fire)) < heatRealm(ding.targetTemperature)) {
            ding.stop();
            return;
        }
        // Clamped first, so a shifted fire range cannot leave heat outside it at the sample below.
        ding.temperature = Math.clamp(ding.temperature, ding.lowestFireTemp(), ding.highestFireTemp());
        // Samples follow the game time, so any 100-tick batch takes exactly 5 samples, whatever
        // tick it started on.
        if (level.getGameTime() % 20L == 0L) {
            ding.temperatureSamples++;
            ding.temperatureTotal += ding.temperature;
        }
        // Cooling comes after the sample and never drops heat below the fire's floor.
        ding.temperature = Math.max(ding.lowestFireTemp(), ding.temperature - COOLING_PER_TICK);
        ding.progressTicks++;
        // Progress advances whatever the heat; heat affects only the average passed to createMold.
        if (ding.progressTicks >= ding.maxProgressTicks) {
            ding.complete();
            return;
        }
        // Only marks the block entity for saving; no block update goes out on ordinary ticks.
        ding.setChanged();
        if (ding.ownerViewing()) ding.sendVisual(true);
    }

    private void complete() {
        ForgingSystem.ForgingRecipe recipe = activeRecipe();
        ItemStack result;
        // A reforge always produces its result, with no success roll.
        if (reforging()) {
            result = WeaponShardSystem.reforge(ingredients, level.registryAccess());
        } else if (recipe == null
                || level.random.nextDouble() * 100.0 >= ForgingSystem.forgingSuccessChancePercent(ingredients)) {
            // A failed roll: with a 70% chance, any nextDouble() × 100 of 70.0 or more gives
            // ashes.
            result = new ItemStack(ModItems.ASHES.get());
        } else {
            // Average of the sampled heat; with no samples taken, the current heat is used
            // instead.
            double average = temperatureSamples > 0L ? (double) temperatureTotal / temperatureSamples : temperature;
            result = ForgingSystem.createMold(recipe, ingredients, average, activeFireType,
                    targetTemperature, level.random);
            // The forging is recorded only when the owner is online.
            if (ownerPlayer() instanceof ServerPlayer forger) com.example.immortal_cultivation_mod.item.IdentityItems.recordSuccessfulForging(forger);
        }
        // The forger's Luck may lift the quality of what came out, and mutate a weapon.
        if (!result.is(ModItems.ASHES.get()) && ownerPlayer() instanceof ServerPlayer forger) {
            // The flag is true for reforges and for recipes without direct output; recipe is read
            // only when not reforging.
            com.example.immortal_cultivation_mod.fate.FateCrafting.afterForge(forger, result, reforging() || !recipe.directOutput());
        }
        // Only slots up to capacity are emptied; the slip and any higher slots stay.
        for (int slot = 1; slot <= materialSlotCount(); slot++) items.set(slot, ItemStack.EMPTY);
        output(result);
        // Set before stop so that the sync in stop carries the finish time to clients.
        finishAnimationUntil = level.getGameTime() + FINISH_ANIMATION_TICKS;
        stop();
    }

    /** The fire went out: a normal batch burns to ashes (wood flame salvages part of it), a shard reforge keeps everything. */
    private void fail() {
        // A shard reforge keeps its slots untouched and only stops.
        if (!reforging()) {
            ForgingSystem.ForgingRecipe recipe = activeRecipe();
            for (int slot = 1; slot <= materialSlotCount(); slot++) {
                ItemStack stack = items.get(slot);
                // Each stack keeps the count that woodFlameSalvageCount allows; with no recipe,
                // nothing is salvaged.
                int salvage = recipe == null || stack.isEmpty() ? 0
                        : ForgingSystem.woodFlameSalvageCount(recipe, activeFireType, stack);
                // copyWithCount keeps the stack's components and changes only its size.
                items.set(slot, salvage > 0 ? stack.copyWithCount(salvage) : ItemStack.EMPTY);
            }
            output(new ItemStack(ModItems.ASHES.get()));
        }
        stop();
    }

    private void output(ItemStack result) {
        // An empty result leaves the output slot alone.
        if (result.isEmpty()) return;
        ItemStack current = items.get(OUTPUT_SLOT);
        if (current.isEmpty()) {
            items.set(OUTPUT_SLOT, result);
        } else if (ItemStack.isSameItemSameComponents(current, result)
                && current.getCount() + result.getCount() <= current.getMaxStackSize()) {
            // Merges only with an identical item and components within the stack limit; for
            // example, 62 ashes plus 5 would exceed 64, so the 5 are dropped.
            current.grow(result.getCount());
        } else {
            // Whatever does not fit is dropped as an item entity above the ding's centre.
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                    worldPosition.getZ() + 0.5, result);
        }
    }

    private void stop() {
        // Remembered so the visual-off packet goes out only when a batch actually ended.
        boolean wasForging = forging;
        forging = false;
        progressTicks = 0;
        ingredients.clear();
        changed();
        if (wasForging) sendVisual(false);
        // Cleared after sendVisual, which needs the owner to find the player.
        owner = null;
    }

    // ---- forging pose ----

    @Nullable
    private ServerPlayer ownerPlayer() {
        if (owner == null || !(level instanceof ServerLevel serverLevel)) return null;
        // Null when the owner is offline.
        return serverLevel.getServer().getPlayerList().getPlayer(owner);
    }

    private boolean ownerViewing() {
        ServerPlayer player = ownerPlayer();
        // The owner must be in a menu on this very forge, not just in any ding menu.
        return player != null && player.containerMenu instanceof DingMenu menu && menu.usesForge(this);
    }

    private void sendVisual(boolean active) {
        ServerPlayer player = ownerPlayer();
        if (player == null || !(level instanceof ServerLevel serverLevel)) return;
        // Sent to every player in the ding's dimension, with both the owner's dimension and the
        // ding's.
        PacketDistributor.sendToPlayersInDimension(serverLevel, new ForgingVisualPayload(player.getUUID(),
                player.level().dimension().location(), level.dimension().location(), worldPosition, active));
    }

    /** Called when a player's menu on this forge closes; only the batch owner's pose stops. */
    public void menuClosed(Player player) {
        // A non-owner closing the menu changes nothing.
        if (forging && player.getUUID().equals(owner)) sendVisual(false);
    }

    // ---- lid and animation ----

    @Override
    public void startOpen(Player player) {
        // Server only; the lid reaches clients through the update tag.
        if (level != null && level.isClientSide) return;
        viewers.add(player.getUUID());
        setLid(true);
    }

    @Override
    public void stopOpen(Player player) {
        if (level != null && level.isClientSide) return;
        viewers.remove(player.getUUID());
        // The lid closes only when the last viewer leaves.
        setLid(!viewers.isEmpty());
    }

    private void setLid(boolean open) {
        // Syncs only on a real change, so reopening an already open lid sends nothing.
        if (lidOpen != open) {
            lidOpen = open;
            changed();
        }
    }

    /**
     * The clip queue for the current lid and heat state. The same instance comes back while
     * nothing changes, so render frames do not restart a clip.
     */
    public RawAnimation updateDingAnimation() {
        // A lidless ding never reports open.
        boolean lidded = getBlockState().getBlock() instanceof DingBlock ding && ding.hasLid();
        boolean open = lidded && lidOpen;
        boolean heated = hasFireBelow() || forging;
        // Unchanged state returns the cached instance.
        if (animation != null && open == animationOpen && heated == animationHeated) return animation;
        String rest = heated ? "ignite" : "idle";
        if (open) {
            // Opening plays once and holds the last frame for as long as the lid stays open.
            animation = RawAnimation.begin().then("open", Animation.LoopType.HOLD_ON_LAST_FRAME);
        } else if (animationOpen) {
            // The close clip runs once, and only right after an open state, before the resting
            // loop takes over.
            animation = RawAnimation.begin().then("close", Animation.LoopType.PLAY_ONCE).thenLoop(rest);
        } else {
            animation = RawAnimation.begin().thenLoop(rest);
        }
        animationOpen = open;
        animationHeated = heated;
        return animation;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Called on every animation frame; the caching in updateDingAnimation keeps a clip from
        // restarting.
        controllers.add(new AnimationController<>(this, "ding", 0,
                state -> state.setAndContinue(updateDingAnimation())));
    }

    // ---- sync and save ----

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 3 notifies neighbours and sends the block to clients, which produces the update
            // packet below.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built from scratch rather than from the save data, so the inventory and forge numbers
        // never reach clients this way.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("MeshLidOpen", lidOpen);
        tag.putBoolean("Forging", forging);
        tag.putLong("FinishAnimationUntil", finishAnimationUntil);
        return tag;
    }

    /** Update tags carry only visual state, so the client inventory is left untouched. */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        lidOpen = tag.getBoolean("MeshLidOpen");
        forging = tag.getBoolean("Forging");
        finishAnimationUntil = tag.getLong("FinishAnimationUntil");
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        // Routed through handleUpdateTag so that a data packet also leaves the client inventory
        // alone.
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saves all 32 slots, including those above capacity.
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putBoolean("forging", forging);
        tag.putInt("temperature", temperature);
        tag.putInt("targetTemperature", targetTemperature);
        tag.putInt("progressTicks", progressTicks);
        tag.putInt("maxProgressTicks", maxProgressTicks);
        tag.putLong("temperatureSamples", temperatureSamples);
        tag.putLong("temperatureTotal", temperatureTotal);
        tag.putString("activeFireType", activeFireType);
        tag.putString("recipe", recipeId);
        // Left out when there is no owner; loading reads a missing key as null.
        if (owner != null) tag.putUUID("owner", owner);
        ListTag snapshot = new ListTag();
        // Saving the snapshot lets a batch resumed after a reload finish with its original
        // ingredients.
        for (ItemStack stack : ingredients) snapshot.add(stack.save(registries));
        tag.put("ingredients", snapshot);
        tag.putLong("FinishAnimationUntil", finishAnimationUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Cleared first, so slots missing from the tag end up empty.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        forging = tag.getBoolean("forging");
        temperature = tag.getInt("temperature");
        targetTemperature = tag.getInt("targetTemperature");
        progressTicks = tag.getInt("progressTicks");
        // A missing key gives the default; a stored value below 1 is raised to 1.
        maxProgressTicks = tag.contains("maxProgressTicks") ? Math.max(1, tag.getInt("maxProgressTicks")) : DEFAULT_PROGRESS_TICKS;
        temperatureSamples = tag.getLong("temperatureSamples");
        temperatureTotal = tag.getLong("temperatureTotal");
        activeFireType = tag.contains("activeFireType") ? tag.getString("activeFireType") : "normal_fire";
        recipeId = tag.getString("recipe");
        // A missing key means no owner.
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ingredients.clear();
        for (Tag entry : tag.getList("ingredients", Tag.TAG_COMPOUND)) {
            // Entries that fail to parse are skipped.
            ItemStack.parse(registries, entry).ifPresent(ingredients::add);
        }
        finishAnimationUntil = tag.getLong("FinishAnimationUntil");
    }

    // ---- container ----

    @Override
    public int getContainerSize() {
        // Always 32, whatever the capacity, so saved higher slots stay reachable.
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        // Marks a change only when something was taken.
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack without marking a change.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /** Slot 0 takes only slips with a recipe, the material slots up to capacity take anything, the rest nothing. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // A slip without a recipe is refused.
        if (slot == SLIP_SLOT) return ForgingSystem.recipe(stack) != null;
        // The output slot and slots above capacity refuse items by this check.
        return slot >= 1 && slot <= materialSlotCount();
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the player stays within 8 blocks of the ding.
        return Container.stillValidBlockEntity(this, player, 8.0F);
    }

    @Override
    public void clearContent() {
        // Empties every slot but leaves the forge state as it is.
        items.clear();
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu gets this block entity directly as its container.
        return new DingMenu(containerId, inventory, this);
    }
}
