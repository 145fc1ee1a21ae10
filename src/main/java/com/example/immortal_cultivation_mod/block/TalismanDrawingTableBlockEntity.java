/*
 * Runs a four-slot talisman drawing table that turns paper and ink into a talisman whose quality
 * blends trace accuracy, material quality and qi control. A normal draw has two steps:
 * beginDrawing checks the inputs, spends one paper and one ink, and stores a per-player
 * DrawingAttempt holding the material qualities. draw then scores the trace, takes that attempt
 * and places the result. An instant draw skips the first step for mastered formulas, spends
 * materials only on success and may stack output up to 16. Every outcome goes through
 * finishAttempt, whose code, accuracy and quality data(index) exposes; only the item slots are
 * saved, not attempts or results.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.TalismanDrawingPatterns;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.TalismanMaterialItem;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class TalismanDrawingTableBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {
    /**
     * Indices into items; SLOT_COUNT sizes that list and is the reported container size, so it
     * must cover the highest slot index.
     */
    public static final int PAPER_SLOT = 0;
    public static final int INK_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int FORMULA_SLOT = 3;
    public static final int SLOT_COUNT = 4;
    /**
     * Only instant draws can add to a non-empty output slot, and only while the stack stays at or
     * below this count.
     */
    public static final int OUTPUT_STACK_LIMIT = 16;

    /**
     * Outcome codes stored in lastResult and read through data(1); RESULT_NONE is the value before
     * any attempt because lastResult starts at 0.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_INVALID_FORMULA = 2;
    public static final int RESULT_NOT_LEARNED = 3;
    public static final int RESULT_PAPER_TOO_WEAK = 4;
    public static final int RESULT_INK_TOO_WEAK = 5;
    public static final int RESULT_PROFICIENCY_TOO_LOW = 6;
    public static final int RESULT_NOT_ENOUGH_QI = 7;
    public static final int RESULT_INACCURATE_DRAWING = 8;
    public static final int RESULT_OUTPUT_BLOCKED = 9;
    /** Instant drawing requires the formula to be mastered first. */
    public static final int RESULT_NOT_MASTERED = 10;
    public static final int RESULT_DRAWING_NOT_STARTED = 11;

    /**
     * The four weights sum to 1.0, so inputs all at 100 give a score of 100. Example: accuracy 80,
     * paper 60, ink 50, control 70 gives 48 + 9 + 7.5 + 7 = 71.5, rounded to 72, which is HIGH.
     */
    private static final float DRAWING_QUALITY_WEIGHT = 0.60F;
    private static final float PAPER_QUALITY_WEIGHT = 0.15F;
    private static final float INK_QUALITY_WEIGHT = 0.15F;
    private static final float QI_CONTROL_WEIGHT = 0.10F;
    /**
     * The controller name and trigger name must match between registerControllers and each
     * triggerAnim call, or the trigger plays nothing.
     */
    private static final String DRAW_CONTROLLER = "drawing";
    private static final String DRAW_TRIGGER = "draw";
    private static final RawAnimation DRAW_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.talisman_drawing_table.draw");

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /** Server-only in-progress drawing attempts, keyed by player. */
    private final Map<UUID, DrawingAttempt> activeDrawings = new HashMap<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Incremented on every finishAttempt so a repeat of the same result code can still be told
     * apart from the previous one.
     */
    private int resultNonce;
    private int lastResult;
    private int lastAccuracy;
    private int lastQuality;

    public TalismanDrawingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TALISMAN_DRAWING_TABLE.get(), pos, state);
    }

    /** Validates the inputs and starts a drawing attempt, consuming one paper and one ink. */
    public void beginDrawing(ServerPlayer player, String recipeId) {
        // Only the server handles drawing, and only for a player who can still use this table.
        if (level == null || level.isClientSide || !stillValid(player)) {
            return;
        }
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            rejectBeginning(player, RESULT_INVALID_FORMULA);
            return;
        }
        UUID playerId = player.getUUID();
        DrawingAttempt current = activeDrawings.get(playerId);
        // A repeated begin for the same formula does nothing, so materials are not spent twice. A
        // different formula drops the old attempt, and the paper and ink spent on it are lost.
        if (current != null && current.recipeId().equals(recipe.id())) {
            return;
        }
        activeDrawings.remove(playerId);

        if (!recipe.id().equals(TalismanFormulaItem.recipeId(getItem(FORMULA_SLOT)))) {
            rejectBeginning(player, RESULT_NOT_LEARNED);
            return;
        }
        ItemStack paper = getItem(PAPER_SLOT);
        ItemStack ink = getItem(INK_SLOT);
        if (!TalismanRecipes.acceptsPaper(recipe, paper)) {
            rejectBeginning(player, RESULT_PAPER_TOO_WEAK);
            return;
        }
        if (!TalismanRecipes.acceptsInk(recipe, ink)) {
            rejectBeginning(player, RESULT_INK_TOO_WEAK);
            return;
        }
        var data = ModAttachments.getData(player);
        // Creative-mode (instabuild) players skip the proficiency and qi checks and, below, keep
        // their paper and ink.
        if (!player.getAbilities().instabuild && TalismanRecipes.masterTier(data) < recipe.masterTier()) {
            rejectBeginning(player, RESULT_PROFICIENCY_TOO_LOW);
            return;
        }
        // Beginning needs an empty output slot, even though draw checks the output again at
        // completion.
        if (!getItem(OUTPUT_SLOT).isEmpty()) {
            rejectBeginning(player, RESULT_OUTPUT_BLOCKED);
            return;
        }
        if (!player.getAbilities().instabuild && data.qi() < recipe.qiCost()) {
            rejectBeginning(player, RESULT_NOT_ENOUGH_QI);
            return;
        }

        // The seed mixes player, position, game time and formula; the ink gets the seed rotated
        // left 13 bits rather than the paper's exact value.
        int seed = playerId.hashCode() ^ worldPosition.hashCode() ^ (int) level.getGameTime() ^ recipe.id().hashCode();
        ForgingSystem.ensurePurity(paper, seed);
        ForgingSystem.ensurePurity(ink, Integer.rotateLeft(seed, 13));
        // Qualities are read before shrink(1), because taking the last item leaves an empty stack
        // with nothing to read.
        int paperQuality = effectiveMaterialQuality(paper, recipe.minPaperTier());
        int inkQuality = effectiveMaterialQuality(ink, recipe.minInkTier());
        if (!player.getAbilities().instabuild) {
            paper.shrink(1);
            ink.shrink(1);
        }
        // Storing the qualities lets draw score the talisman after the materials have left the
        // slots.
        activeDrawings.put(playerId, new DrawingAttempt(recipe.id(), paperQuality, inkQuality));
        triggerAnim(DRAW_CONTROLLER, DRAW_TRIGGER);
        setChanged();
        // Pushes the changed paper and ink counts to the open menu straight away.
        player.containerMenu.broadcastChanges();
    }

    /** Abandons the player's current attempt; paper and ink spent at the start are not returned. */
    public void cancelDrawing(ServerPlayer player) {
        activeDrawings.remove(player.getUUID());
    }

    /**
     * Any failed begin also drops a previous attempt, including when the formula id is unknown.
     */
    private void rejectBeginning(ServerPlayer player, int result) {
        activeDrawings.remove(player.getUUID());
        finishAttempt(result, 0, 0, player);
    }

    /**
     * Finishes a drawing from the client's encoded trace and qi control. The order of the checks
     * decides which failure code is reported. Checks up to the accuracy test report zero accuracy;
     * the later ones report the computed accuracy.
     */
    public void draw(ServerPlayer player, String recipeId, List<Integer> encodedTrace, int qiControl, boolean instant) {
        if (level == null || level.isClientSide || !stillValid(player)) {
            return;
        }
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            activeDrawings.remove(player.getUUID());
            finishAttempt(RESULT_INVALID_FORMULA, 0, 0, player);
            return;
        }
        var data = ModAttachments.getData(player);
        boolean mastered = TalismanRecipes.isMastered(data, recipe.id());
        // This early rejection leaves any stored attempt in place, unlike the unknown-formula path
        // above.
        if (instant && !mastered) {
            finishAttempt(RESULT_NOT_MASTERED, 0, 0, player);
            return;
        }
        DrawingAttempt drawingAttempt = null;
        ItemStack paper = ItemStack.EMPTY;
        ItemStack ink = ItemStack.EMPTY;
        // Instant draws read and check the live slots. Normal draws instead need the formula item
        // and the stored attempt from beginDrawing.
        if (instant) {
            paper = getItem(PAPER_SLOT);
            ink = getItem(INK_SLOT);
            if (!TalismanRecipes.acceptsPaper(recipe, paper)) {
                finishAttempt(RESULT_PAPER_TOO_WEAK, 0, 0, player);
                return;
            }
            if (!TalismanRecipes.acceptsInk(recipe, ink)) {
                finishAttempt(RESULT_INK_TOO_WEAK, 0, 0, player);
                return;
            }
        } else {
            if (!recipe.id().equals(TalismanFormulaItem.recipeId(getItem(FORMULA_SLOT)))) {
                activeDrawings.remove(player.getUUID());
                finishAttempt(RESULT_NOT_LEARNED, 0, 0, player);
                return;
            }
            // remove takes the attempt out even when a later check fails, so after an inaccurate
            // or blocked draw the player must begin again, and the materials already spent are
            // gone.
            drawingAttempt = activeDrawings.remove(player.getUUID());
            if (drawingAttempt == null || !drawingAttempt.recipeId().equals(recipe.id())) {
                finishAttempt(RESULT_DRAWING_NOT_STARTED, 0, 0, player);
                return;
            }
        }
        if (!player.getAbilities().instabuild && TalismanRecipes.masterTier(data) < recipe.masterTier()) {
            finishAttempt(RESULT_PROFICIENCY_TOO_LOW, 0, 0, player);
            return;
        }

        // Instant draws count as perfect tracing; otherwise accuracy comes from comparing the
        // trace with the formula's pattern.
        int accuracy = instant ? 100 : TalismanDrawingPatterns.score(recipe.id(), encodedTrace);
        if (accuracy < minimumDrawingAccuracy(recipe.strengthTier())) {
            finishAttempt(RESULT_INACCURATE_DRAWING, accuracy, 0, player);
            return;
        }
        ItemStack currentOutput = getItem(OUTPUT_SLOT);
        // A normal draw needs an empty output. An instant draw may add to an existing stack that
        // is still below OUTPUT_STACK_LIMIT, and the full stacking test follows once the result is
        // built.
        if (!currentOutput.isEmpty() && (!instant || currentOutput.getCount() >= OUTPUT_STACK_LIMIT)) {
            finishAttempt(RESULT_OUTPUT_BLOCKED, accuracy, 0, player);
            return;
        }
        if (!player.getAbilities().instabuild && data.qi() < recipe.qiCost()) {
            finishAttempt(RESULT_NOT_ENOUGH_QI, accuracy, 0, player);
            return;
        }

        int paperQuality;
        int inkPurity;
        if (instant) {
            int seed = player.getUUID().hashCode() ^ worldPosition.hashCode() ^ (int) level.getGameTime() ^ recipe.id().hashCode();
            ForgingSystem.ensurePurity(paper, seed);
            ForgingSystem.ensurePurity(ink, Integer.rotateLeft(seed, 13));
            paperQuality = effectiveMaterialQuality(paper, recipe.minPaperTier());
            inkPurity = effectiveMaterialQuality(ink, recipe.minInkTier());
        } else {
            paperQuality = drawingAttempt.paperQuality();
            inkPurity = drawingAttempt.inkQuality();
        }
        // Client-sent control is clamped to 0..100, and instant draws use 100. Example: accuracy
        // 100, paper 60, ink 60 and control 100 give 60 + 9 + 9 + 10 = 88, which is SUPREME.
        int control = instant ? 100 : Mth.clamp(qiControl, 0, 100);
        int score = Mth.clamp(Math.round(accuracy * DRAWING_QUALITY_WEIGHT
                + paperQuality * PAPER_QUALITY_WEIGHT
                + inkPurity * INK_QUALITY_WEIGHT
                + control * QI_CONTROL_WEIGHT), 1, 100);
        var quality = qualityFor(score);
        ItemStack result = recipe.result();
        TalismanItem.setQuality(result, quality);
        TalismanItem.setDrawingData(result, recipe.id(), paperQuality, inkPurity, accuracy, control, score);
        // Checked only after quality and drawing data are set on the result, because stacking
        // needs equal components. A talisman of a different quality or material data therefore
        // blocks the output slot even if the count would fit.
        if (!currentOutput.isEmpty() && (!ItemStack.isSameItemSameComponents(currentOutput, result)
                || currentOutput.getCount() + result.getCount() > OUTPUT_STACK_LIMIT)) {
            finishAttempt(RESULT_OUTPUT_BLOCKED, accuracy, 0, player);
            return;
        }

        var updated = data;
        if (!player.getAbilities().instabuild) {
            if (instant) {
                paper.shrink(1);
                ink.shrink(1);
            }
            // Proficiency gain is max(1, strengthTier × 4 + accuracy / 20) with integer division;
            // tier 3 at accuracy 85 gives 12 + 4 = 16.
            updated = updated.withQi(data.qi() - recipe.qiCost())
                    .withAddedMethodProficiency("craft_talisman", Math.max(1, recipe.strengthTier() * 4 + accuracy / 20));
        }
        // The success count is read from the data before this draw, which makes the
        // mastery-crossing test below exact.
        int successesBefore = TalismanRecipes.successCount(data, recipe.id());
        int masterySuccesses = TalismanRecipes.masterySuccesses(recipe);
        // Only traced draws count toward mastery; instant draws never raise the success count.
        if (!instant) {
            updated = updated.withAddedMethodProficiency(TalismanRecipes.successKey(recipe.id()), 1);
        }
        // A reference check: a creative-mode instant draw leaves data untouched, and then nothing
        // is stored or synced.
        if (updated != data) {
            ModAttachments.setData(player, updated);
            ServerEvents.syncPlayerData(player);
        }
        // The message shows only on the draw that first reaches the mastery count; later successes
        // do not repeat it.
        if (!instant && successesBefore < masterySuccesses && successesBefore + 1 >= masterySuccesses) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.talisman_mastery.unlocked",
                    recipe.result().getHoverName()), true);
        }
        placeResult(result);
        if (instant) {
            triggerAnim(DRAW_CONTROLLER, DRAW_TRIGGER);
        }
        setChanged();
        playSuccessEffects(quality);
        finishAttempt(RESULT_SUCCESS, accuracy, quality.id(), player);
    }

    /**
     * Adds to or fills the output slot without checking anything itself, so it relies on draw's
     * earlier item, component and count checks.
     */
    private void placeResult(ItemStack result) {
        ItemStack current = items.get(OUTPUT_SLOT);
        if (current.isEmpty()) {
            items.set(OUTPUT_SLOT, result);
        } else {
            current.grow(result.getCount());
        }
    }

    /**
     * Each tier above the formula's minimum adds 8 to the stack's purity, and the result is
     * clamped to 1..100; purity 70 at tier 3 against minimum 1 gives 86.
     */
    private static int effectiveMaterialQuality(ItemStack stack, int minimumTier) {
        return Mth.clamp(ForgingSystem.purity(stack) + (TalismanMaterialItem.tier(stack) - minimumTier) * 8, 1, 100);
    }

    /**
     * Tiers below 1 use the tier-1 threshold of 45, and tiers above 6 use 70.
     */
    private static int minimumDrawingAccuracy(int strengthTier) {
        return switch (Mth.clamp(strengthTier, 1, 6)) {
            case 1 -> 45;
            case 2 -> 50;
            case 3 -> 55;
            case 4 -> 60;
            case 5 -> 65;
            default -> 70;
        };
    }

    /**
     * Score bands: 1–49 LOW, 50–69 MID, 70–87 HIGH, 88–100 SUPREME.
     */
    private static TalismanItem.Quality qualityFor(int score) {
        if (score < 50) {
            return TalismanItem.Quality.LOW;
        }
        if (score < 70) {
            return TalismanItem.Quality.MID;
        }
        if (score < 88) {
            return TalismanItem.Quality.HIGH;
        }
        return TalismanItem.Quality.SUPREME;
    }

    /**
     * Records the outcome for the menu. Failure paths pass quality 0, while success passes
     * quality.id(), clamped to 0..3.
     */
    private void finishAttempt(int result, int accuracy, int quality, ServerPlayer player) {
        lastResult = result;
        lastAccuracy = Mth.clamp(accuracy, 0, 100);
        lastQuality = Mth.clamp(quality, 0, 3);
        resultNonce++;
        setChanged();
        player.containerMenu.broadcastChanges();
    }

    private void playSuccessEffects(TalismanItem.Quality quality) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        double x = worldPosition.getX() + 0.5D;
        double y = worldPosition.getY() + 1.05D;
        double z = worldPosition.getZ() + 0.5D;
        // Particle count and sound pitch rise with quality.id(), so higher grades look and sound
        // stronger.
        int count = 14 + quality.id() * 7;
        serverLevel.sendParticles(ParticleTypes.ENCHANT, x, y, z, count, 0.38D, 0.18D, 0.38D, 0.04D);
        serverLevel.sendParticles(ParticleTypes.FLAME, x, y + 0.12D, z, 6 + quality.id() * 2, 0.18D, 0.12D, 0.18D, 0.01D);
        serverLevel.playSound(null, worldPosition, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS,
                0.8F, 1.15F + quality.id() * 0.08F);
    }

    /**
     * Index 0 is the nonce, 1 the result code, 2 accuracy and 3 quality; any other index reads 0.
     */
    public int data(int index) {
        return switch (index) {
            case 0 -> resultNonce;
            case 1 -> lastResult;
            case 2 -> lastAccuracy;
            case 3 -> lastQuality;
            default -> 0;
        };
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.immortal_cultivation_mod.talisman_drawing_table");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TalismanDrawingMenu(containerId, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        for (var stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        this.items.set(slot, stack);
        // The stack is stored first and then trimmed in place to the container's stack limit.
        if (stack.getCount() > getMaxStackSize(stack)) {
            stack.setCount(getMaxStackSize(stack));
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Usable within 8 blocks of the block centre (64 is that distance squared) or through a
        // QiPouchWorld remote interaction, and only while this object is still the block entity at
        // its position.
        return level != null
                && level.getBlockEntity(worldPosition) == this
                && (player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D
                || QiPouchWorld.isRemoteInteraction(player, level, worldPosition));
    }

    @Override
    public void clearContent() {
        // Clearing the table also discards any in-progress attempts.
        activeDrawings.clear();
        items.clear();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first makes slots missing from the tag load as empty instead of keeping old
        // stacks.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle state stops the controller, so the draw animation runs only when triggered by
        // name.
        controllers.add(new AnimationController<>(this, DRAW_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim(DRAW_TRIGGER, DRAW_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Holds the formula id and the material qualities captured when the paper and ink were spent,
     * for use by the matching draw call.
     */
    private record DrawingAttempt(String recipeId, int paperQuality, int inkQuality) {
    }
}
