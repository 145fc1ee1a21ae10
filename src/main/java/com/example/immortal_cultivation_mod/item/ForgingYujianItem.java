/*
 * Builds the hover tooltip for an item that carries a forging recipe. It fetches the recipe for
 * the stack with ForgingSystem.recipe and, when there is one, adds numbered lines for each
 * required material, then the spirit stone requirement, the average temperature and, if set, the
 * required fire type. Counts are split into one line per stack-sized batch, so the list matches
 * how the inputs would fill slots. The base item's tooltip lines are appended afterwards whether
 * or not a recipe exists.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ForgingYujianItem extends Item {
    public ForgingYujianItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        // A null recipe adds no forging lines; only the superclass lines follow.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(stack);
        if (recipe != null) {
            tooltip.add(Component.translatable(
                    "tooltip.immortal_cultivation_mod.forging_yujian.materials"
            ).withStyle(ChatFormatting.GRAY));
            List<Map.Entry<Item, Integer>> entries =
                    new ArrayList<>(recipe.required().entrySet());
            // Sorting by description id gives a fixed order instead of the map's iteration order,
            // and the numbering below follows it.
            entries.sort(Comparator.comparing(entry ->
                    entry.getKey().getDescriptionId()));
            // The index is shared by the material loop and the spirit stone loop, so the numbering
            // runs on across both lists.
            int index = 1;
            for (var entry : entries) {
                ItemStack example = new ItemStack(entry.getKey());
                int remaining = entry.getValue();
                while (remaining > 0) {
                    // Items that ForgingSystem allows to stack take up to a full stack per line,
                    // others one line per item. Example: 130 of a stackable item with max stack 64
                    // gives ×64, ×64, ×2; 3 of a non-stackable item gives three lines with no
                    // count.
                    int amount = ForgingSystem.canStackInForgingRecipe(example)
                            ? Math.min(remaining, example.getMaxStackSize())
                            : 1;
                    tooltip.add(Component.literal("  " + index++ + ". ")
                            .append(Component.translatable(
                                    entry.getKey().getDescriptionId()))
                            .append(amount > 1
                                    ? Component.literal(" ×" + amount)
                                    : Component.empty())
                            .withStyle(ChatFormatting.DARK_AQUA));
                    remaining -= amount;
                }
            }
            // Stones are batched by the SPIRIT_STONE item's max stack but labelled as any spirit
            // stone; a count of 0 adds no lines.
            int stones = recipe.spiritStoneCount();
            ItemStack stoneExample = new ItemStack(
                    com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get()
            );
            while (stones > 0) {
                int amount = Math.min(stones, stoneExample.getMaxStackSize());
                tooltip.add(Component.literal("  " + index++ + ". ")
                        .append(Component.translatable(
                                "tooltip.immortal_cultivation_mod"
                                        + ".forging_yujian.any_spirit_stone"
                        ))
                        .append(amount > 1
                                ? Component.literal(" ×" + amount)
                                : Component.empty())
                        .withStyle(ChatFormatting.DARK_AQUA));
                stones -= amount;
            }
            tooltip.add(Component.translatable(
                    "tooltip.immortal_cultivation_mod.forging_yujian.temp",
                    recipe.averageTemp()
            ).withStyle(ChatFormatting.RED));
            // The fire type string becomes the suffix of a translation key, so the line is skipped
            // when it is blank.
            if (!recipe.requiredFireType().isBlank()) {
                tooltip.add(Component.translatable(
                        "tooltip.immortal_cultivation_mod.forging_yujian.required_fire",
                        Component.translatable(
                                "tooltip.immortal_cultivation_mod.forged.fire."
                                        + recipe.requiredFireType()
                        )
                ).withStyle(ChatFormatting.DARK_RED));
            }
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
