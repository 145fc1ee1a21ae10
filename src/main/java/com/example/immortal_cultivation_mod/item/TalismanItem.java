/*
 * Talisman item of a fixed Tier that keeps a per-stack Quality and optional drawing scores in the
 * stack's custom-data tag. Each writer copies the existing tag, adds its own key and sets a new
 * CustomData, so quality and drawing data sit side by side without overwriting each other; both
 * writers ignore stacks that are not talismans. The tooltip reads them back and shows tier,
 * quality (MID when absent) and, if present, the drawing scores.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class TalismanItem extends Item {
    private static final String QUALITY_TAG = "immortal_cultivation_mod:talisman_quality";
    private static final String DRAWING_DATA_TAG = "immortal_cultivation_mod:talisman_drawing";
    /**
     * Weights out of their sum of 100, used by rollCraftedQuality; changing one shifts the ranges
     * of every quality after it.
     */
    public static final int LOW_QUALITY_WEIGHT = 40;
    public static final int MID_QUALITY_WEIGHT = 35;
    public static final int HIGH_QUALITY_WEIGHT = 20;
    public static final int SUPREME_QUALITY_WEIGHT = 5;

    public enum Tier {
        /**
         * Each tier carries a translation suffix and an RGB tooltip colour.
         */
        ONE("one", 0xB7B7B7), TWO("two", 0x55C878), THREE("three", 0x58A8E8),
        FOUR("four", 0xB77AE8), FIVE("five", 0xE8B84F), SIX("six", 0xE8874F),
        SEVEN("seven", 0xE85D5D), EIGHT("eight", 0xF0E8C0), ANCIENT("ancient", 0xC89B53);

        private final String id; private final int color;
        Tier(String id, int color) { this.id = id; this.color = color; }
        public String translationKey() { return "talisman_tier.immortal_cultivation_mod." + id; }
        public int color() { return color; }
    }

    public enum Quality {
        /**
         * The numeric id is what gets stored in the stack tag, so it must stay stable for byId to
         * map saved stacks back.
         */
        LOW(0, "low", 0xAAAAAA), MID(1, "mid", 0x55C878), HIGH(2, "high", 0x58A8E8),
        SUPREME(3, "supreme", 0xE8B84F);
        private final int id; private final String name; private final int color;
        Quality(int id, String name, int color) { this.id = id; this.name = name; this.color = color; }
        public int id() { return id; }
        public String translationKey() { return "talisman_quality.immortal_cultivation_mod." + name; }
        public int color() { return color; }
        /**
         * Linear search; an unknown stored id falls back to MID rather than failing, e.g. a stored
         * 7 reads as MID.
         */
        public static Quality byId(int id) {
            for (Quality quality : values()) if (quality.id == id) return quality;
            return MID;
        }
    }

    private final Tier tier;

    public TalismanItem(Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
    }

    public Tier tier() { return tier; }

    /**
     * True only once a quality has been written, letting callers tell a rolled MID from the MID
     * default that quality returns.
     */
    public static boolean hasStoredQuality(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains(QUALITY_TAG); }

    public static Quality quality(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(QUALITY_TAG) ? Quality.byId(tag.getInt(QUALITY_TAG)) : Quality.MID;
    }

    /**
     * Non-talisman stacks are left unchanged; the tag is a copy, so the change takes effect only
     * through the stack.set call.
     */
    public static void setQuality(ItemStack stack, Quality quality) {
        if (!(stack.getItem() instanceof TalismanItem)) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(QUALITY_TAG, quality.id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Weighted pick: draw falls in 0..99, where 0–39 gives LOW, 40–74 MID, 75–94 HIGH and 95–99
     * SUPREME. E.g. draw 80: not below 40, 80−40=40 is not below 35, 40−35=5 is below 20, so HIGH.
     */
    public static void rollCraftedQuality(ItemStack stack, RandomSource random) {
        int totalWeight = LOW_QUALITY_WEIGHT + MID_QUALITY_WEIGHT + HIGH_QUALITY_WEIGHT + SUPREME_QUALITY_WEIGHT;
        // Math.max keeps the bound at least 1, as nextInt throws on a zero bound if every weight
        // were set to 0.
        int draw = random.nextInt(Math.max(1, totalWeight));
        Quality quality;
        if (draw < LOW_QUALITY_WEIGHT) quality = Quality.LOW;
        else if ((draw -= LOW_QUALITY_WEIGHT) < MID_QUALITY_WEIGHT) quality = Quality.MID;
        else if ((draw -= MID_QUALITY_WEIGHT) < HIGH_QUALITY_WEIGHT) quality = Quality.HIGH;
        else quality = Quality.SUPREME;
        setQuality(stack, quality);
    }

    /**
     * Replaces any earlier drawing record as a whole; each score is clamped to 0..100, e.g. 130 is
     * stored as 100 and −5 as 0, and a null formula id is stored as "".
     */
    public static void setDrawingData(ItemStack stack, String formulaId, int paper, int ink,
                                      int accuracy, int qiControl, int finalScore) {
        if (!(stack.getItem() instanceof TalismanItem)) return;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag data = new CompoundTag();
        data.putString("formula", formulaId == null ? "" : formulaId);
        data.putInt("paper_quality", clampPercent(paper));
        data.putInt("ink_purity", clampPercent(ink));
        data.putInt("drawing_accuracy", clampPercent(accuracy));
        data.putInt("qi_control", clampPercent(qiControl));
        data.putInt("final_score", clampPercent(finalScore));
        // The seal flag is written true on every call; the tooltip adds the seal line only when it
        // is set.
        data.putBoolean("law_seal", true);
        root.put(DRAWING_DATA_TAG, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    private static int clampPercent(int value) { return Math.max(0, Math.min(100, value)); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tier line comes from the item, not stack data, so every stack of one item shows the
        // same tier.
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman.tier", Component.translatable(tier.translationKey())).withColor(tier.color()));
        Quality quality = quality(stack);
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman.quality", Component.translatable(quality.translationKey())).withColor(quality.color()));
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Drawing lines appear only after setDrawingData has written its compound.
        if (root.contains(DRAWING_DATA_TAG)) {
            CompoundTag data = root.getCompound(DRAWING_DATA_TAG);
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman.craft_score", data.getInt("final_score")).withColor(0xB58A3E));
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman.craft_details",
                    data.getInt("paper_quality"), data.getInt("ink_purity"), data.getInt("drawing_accuracy"), data.getInt("qi_control")).withColor(0x756F63));
            if (data.getBoolean("law_seal")) tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.talisman.law_seal").withColor(0xA12A21));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
