/*
 * Item for a formula scroll that, when used on the server, records the named talisman recipe as
 * learned in the player's cultivation data. The recipe id comes from the id fixed at construction
 * or, when that is blank, from a string in the stack's custom data. The name, tooltip and use all
 * resolve the id through recipeId and then look it up in TalismanRecipes. Learning writes a
 * formula key into the method-proficiency map, stores the replaced data, then calls the
 * player-data sync.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Formula scroll; using it teaches the player the talisman recipe it names. */
public final class TalismanFormulaItem extends Item {
    /**
     * Custom-data key, read only when the item has no intrinsic id; nothing in this class writes
     * it.
     */
    private static final String RECIPE_TAG = "immortal_cultivation_mod:talisman_formula";
    /**
     * An empty string means no fixed recipe; the constructor turns null into "" so recipeId can
     * call isBlank without a null check.
     */
    private final String intrinsicRecipeId;

    /**
     * Generic scroll with no built-in recipe, whose recipe must then come from custom data.
     */
    public TalismanFormulaItem(Properties properties) { this(properties, ""); }
    public TalismanFormulaItem(Properties properties, String recipeId) {
        super(properties);
        this.intrinsicRecipeId = recipeId == null ? "" : recipeId;
    }

    /**
     * An unknown or null id yields the generic TALISMAN_FORMULA item rather than failing; a known
     * id is passed on as the table's own id string.
     */
    public static ItemStack create(String recipeId) {
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) return new ItemStack(ModItems.TALISMAN_FORMULA.get());
        return new ItemStack(ModItems.talismanFormulaFor(recipe.id()));
    }

    /**
     * Other items, or a formula stack without the key, end with "", because CompoundTag.getString
     * returns an empty string for a missing entry; byId("") then finds nothing, since no recipe
     * has an empty id.
     */
    public static String recipeId(ItemStack stack) {
        if (stack.getItem() instanceof TalismanFormulaItem formula) {
            if (!formula.intrinsicRecipeId.isBlank()) return formula.intrinsicRecipeId;
            return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(RECIPE_TAG);
        }
        return "";
    }

    /**
     * Uses the default item name when the id resolves to no recipe, otherwise fills the named
     * translation with the output talisman's hover name.
     */
    @Override public Component getName(ItemStack stack) {
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId(stack));
        if (recipe == null) return super.getName(stack);
        return Component.translatable("item.immortal_cultivation_mod.talisman_formula.named", recipe.result().getHoverName());
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId(stack));
        if (recipe != null) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman_formula.requirements").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("  ").append(Component.translatable("tooltip.immortal_cultivation_mod.talisman_formula.master_tier", recipe.masterTier())).withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.literal("  ").append(Component.translatable("tooltip.immortal_cultivation_mod.talisman_formula.paper_tier", recipe.minPaperTier())).withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.literal("  ").append(Component.translatable("tooltip.immortal_cultivation_mod.talisman_formula.ink_tier", recipe.minInkTier())).withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.literal("  ").append(Component.translatable("tooltip.immortal_cultivation_mod.talisman_formula.pattern", Component.translatable(TalismanRecipes.patternNameKey(recipe)))).withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman_formula.qi_cost", recipe.qiCost()).withStyle(ChatFormatting.RED));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns success without touching data; the check and write below run only on
        // the logical server.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId(stack));
        // Fails for an unresolved recipe or a non-server player, since the attachment data and
        // sync below need a ServerPlayer.
        if (recipe == null || !(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.fail(stack);
        ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
        String key = TalismanRecipes.formulaKey(recipe.id());
        // Presence of the key is what counts as learned, the same key TalismanRecipes.isLearned
        // checks, so a repeat use only shows a message.
        if (data.methodProficiencies().containsKey(key)) {
            serverPlayer.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.talisman_formula.already_learned", recipe.result().getHoverName()), true);
            return InteractionResultHolder.success(stack);
        }
        // The map is copied, the copy updated and handed to withMethodProficiencies, so this
        // method never writes into the map read from data.
        Map<String, Integer> learned = new HashMap<>(data.methodProficiencies());
        // The value 1 only marks presence; the learned check reads containsKey, not the number.
        learned.put(key, Integer.valueOf(1));
        ModAttachments.setData(serverPlayer, data.withMethodProficiencies(learned));
        ServerEvents.syncPlayerData(serverPlayer);
        serverPlayer.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.talisman_formula.learned", recipe.result().getHoverName()), true);
        return InteractionResultHolder.success(stack);
    }
}
