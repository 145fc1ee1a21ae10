/*
 * Turns finished alchemy batches into pill stacks and reads their dose data back for tooltips and
 * other callers. create stores formula, quality, stability, conflict, positive elements and
 * positive effect doses under one custom-data key, tagged with DoseVersion 3. effects reads those
 * doses back, converting ones saved under older versions. When a pill has no saved data, effects
 * falls back to the formula's default doses. tooltip builds hover text from effects and the stored
 * fields, with a separate fixed-text path for legacy pills.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PillData {
    /**
     * Name of the compound inside the stack's custom data that holds every pill field; create
     * writes it and raw reads it.
     */
    public static final String KEY = "CultivationPill";

    public static ItemStack create(AlchemyChemistry.Batch batch) {
        // A failed batch yields the same number of ashes with no pill data at all.
        if (batch.failed()) return new ItemStack(ModItems.ASHES.get(), batch.count());
        ItemStack stack = new ItemStack(AlchemyContent.pill(batch.formula()), batch.count());
        CompoundTag data = new CompoundTag();
        // Version 3 is the newest format, so effects applies no conversion to doses saved with it.
        data.putInt("DoseVersion", 3);
        data.putString("Formula", batch.formula());
        data.putString("Quality", batch.quality());
        data.putDouble("Stability", batch.stability());
        data.putDouble("Conflict", batch.conflict());
        CompoundTag elements = new CompoundTag();
        CompoundTag effects = new CompoundTag();
        // Zero or negative elements and doses are left out, so an absent key and a zero mean the
        // same thing when read back.
        batch.elements().forEach((element, amount) -> { if (amount > 0) elements.putDouble(element.name(), amount); });
        batch.effects().forEach((effect, dose) -> { if (dose.amount() <= 0) return; CompoundTag value = new CompoundTag(); value.putDouble("Amount", dose.amount()); value.putInt("Ticks", dose.ticks()); effects.put(effect.name(), value); });
        data.put("Elements", elements);
        data.put("Effects", effects);
        CompoundTag root = new CompoundTag();
        root.put(KEY, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    /**
     * Returns an empty compound when the stack has no custom data or no pill key, which callers
     * treat as no saved data. copyTag works on a copy, so edits to the result do not reach the
     * stack.
     */
    public static CompoundTag raw(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(KEY); }

    public static Map<AlchemyChemistry.Effect, AlchemyChemistry.Dose> effects(ItemStack stack) {
        if (!(stack.getItem() instanceof AlchemyPillItem pill)) return Map.of();
        CompoundTag data = raw(stack);
        if (data.isEmpty()) return AlchemyChemistry.formula(pill.formula).effects();
        EnumMap<AlchemyChemistry.Effect, AlchemyChemistry.Dose> result = new EnumMap<>(AlchemyChemistry.Effect.class);
        CompoundTag list = data.getCompound("Effects");
        // Walks every effect rather than the saved keys, so unknown names in the tag are ignored.
        // A missing effect reads as amount 0 and is then dropped.
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            CompoundTag value = list.getCompound(effect.name());
            double amount = value.getDouble("Amount");
            int ticks = value.getInt("Ticks");
            // A missing DoseVersion reads as 0, so such doses go through both conversions in
            // order: percentAmount first, then the rebalance.
            if (data.getInt("DoseVersion") < 2) amount=AlchemyChemistry.percentAmount(effect,amount);
            if (data.getInt("DoseVersion") < 3) amount = rebalanceOldDose(pill.formula, effect, amount);
            // A dose is kept only if it is finite, positive and at most 100000, with a duration
            // from 0 to 72000 ticks (one hour at 20 ticks per second). Out-of-range tag values are
            // skipped.
            if (Double.isFinite(amount) && amount>0 && amount<=100000 && ticks>=0 && ticks<=72000) result.put(effect, new AlchemyChemistry.Dose(amount, ticks));
        }
        return result;
    }

    // Rescales a dose stored with an older base amount to the formula's current base amount.
    private static double rebalanceOldDose(String formulaId, AlchemyChemistry.Effect effect, double oldAmount) {
        // oldBase is the amount an older format used for this formula and effect, with 0 marking
        // pairs that had none. Example: a huichun HEALTH dose saved as 30 against old base 60
        // becomes half of the formula's current HEALTH amount.
        double oldBase = switch(formulaId) { case "qingling"->effect==AlchemyChemistry.Effect.QI?10:effect==AlchemyChemistry.Effect.CULTIVATION?1:0; case "huichun"->effect==AlchemyChemistry.Effect.HEALTH?60:0; case "bingxin"->effect==AlchemyChemistry.Effect.FIRE_RESIST?25:0; case "guyuan"->effect==AlchemyChemistry.Effect.DEFENSE?10:0; case "chiyan"->effect==AlchemyChemistry.Effect.FIRE_DAMAGE?15:effect==AlchemyChemistry.Effect.COLD_RESIST?20:0; case "huiling"->effect==AlchemyChemistry.Effect.QI?50:0; case "juling"->effect==AlchemyChemistry.Effect.CULTIVATION_GAIN||effect==AlchemyChemistry.Effect.QI?20:0; case "yangshen"->effect==AlchemyChemistry.Effect.SENSE?30:0; case "xumai"->effect==AlchemyChemistry.Effect.EMERGENCY_REGEN?90:0; case "ningqi"->effect==AlchemyChemistry.Effect.NEXT_QI_SPELL?20:0; default->0; };
        // Unlisted pairs keep their amount unchanged, which also keeps the division below from
        // using a zero base.
        if (oldBase <= 0) return oldAmount;
        // Relies on the current formula still defining this effect whenever oldBase is positive.
        return oldAmount * (AlchemyChemistry.formula(formulaId).effects().get(effect).amount() / oldBase);
    }
    /**
     * Whole values print without decimals and others with two: 3.0 gives 3, and 2.5 gives 2.50.
     */
    public static String number(double value) { return value==(long)value?Long.toString((long)value):String.format(Locale.ROOT,"%.2f",value); }
    /**
     * Activation effects show their amount as a trigger chance, and other effects show the plain
     * amount. A positive duration is added in seconds, so 100 ticks becomes / 5s.
     */
    public static Component effectLine(AlchemyChemistry.Effect effect, AlchemyChemistry.Dose dose){ if(AlchemyChemistry.activation(effect))return Component.translatable("alchemy.effect."+effect.name()).append(": ").append(Component.translatable("alchemy.trigger_chance",number(dose.amount()))).append(dose.ticks()>0?" / "+number(dose.ticks()/20d)+"s":""); return Component.translatable("alchemy.effect."+effect.name()).append(": "+number(dose.amount())).append(percent(effect)?"%":"").append(dose.ticks()>0?" / "+number(dose.ticks()/20d)+"s":""); }
    /**
     * Returns true for every effect, so every non-activation line gets a percent sign.
     */
    public static boolean percent(AlchemyChemistry.Effect effect){return true;}
    public static void tooltip(ItemStack stack, List<Component> lines) {
        // Legacy pills bypass the dose data entirely and always show common quality.
        if (stack.getItem() instanceof LegacyPillItem) { legacyTooltip(stack, lines); qualityLine("common",lines); return; }
        CompoundTag data = raw(stack);
        effects(stack).forEach((effect,dose)->lines.add(effectLine(effect,dose).copy().withStyle(effectColor(effect))));
        // The hint line is added once if any shown effect is a recovery effect.
        if(effects(stack).keySet().stream().anyMatch(AlchemyChemistry::recovery))lines.add(Component.translatable("alchemy.percent_max_hint").withStyle(ChatFormatting.GRAY));
        CompoundTag elements = data.getCompound("Elements");
        // Elements are listed in enum order, and only when above zero.
        for (AlchemyChemistry.Element element : AlchemyChemistry.Element.values()) if (elements.getDouble(element.name())>0) lines.add(Component.translatable("alchemy.element."+element.name()).append(": "+number(elements.getDouble(element.name()))).withStyle(elementColor(element)));
        // Pills without saved data show common quality and no stability line.
        qualityLine(data.isEmpty()?"common":data.getString("Quality"),lines);
        if (!data.isEmpty()) lines.add(Component.translatable("alchemy.stability").append(": "+number(data.getDouble("Stability"))).withStyle(ChatFormatting.AQUA));
    }

    private static void qualityLine(String quality,List<Component>lines){lines.add(Component.translatable("alchemy.quality").append(": ").append(Component.translatable("alchemy.quality."+quality)).withStyle(ChatFormatting.GOLD));}

    private static void legacyTooltip(ItemStack stack, List<Component> lines) {
        // Picks text by registry path. Any other legacy item gets no effect lines, only the
        // quality line added by tooltip.
        switch(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()){
            case "body_tempering_pill"->{legacyLine(lines,"body_tempering",ChatFormatting.GREEN,1);legacyLine(lines,"body_tempering_limit",ChatFormatting.GRAY,10);}
            case "bigu_pill"->{legacyLine(lines,"hunger",ChatFormatting.GREEN,100);legacyLine(lines,"saturation",ChatFormatting.GREEN,100);}
            case "blood_qi_pill"->{legacyLine(lines,"blood_qi",ChatFormatting.GREEN,5);legacyLine(lines,"blood_qi_hint",ChatFormatting.GRAY);}
            case "breakthrough_pill"->{legacyLine(lines,"breakthrough",ChatFormatting.GOLD);legacyLine(lines,"breakthrough_hint",ChatFormatting.GRAY);}
            case "enlightenment_pill"->{legacyLine(lines,"enlightenment",ChatFormatting.AQUA);legacyLine(lines,"enlightenment_hint",ChatFormatting.GRAY);}
        }
    }
    /**
     * args fill the translation's placeholders, such as the numeric amounts passed in from
     * legacyTooltip.
     */
    private static void legacyLine(List<Component>lines,String key,ChatFormatting color,Object...args){lines.add(Component.translatable("alchemy.legacy."+key,args).withStyle(color));}
    private static ChatFormatting effectColor(AlchemyChemistry.Effect effect){return switch(effect){case TOXICITY->ChatFormatting.RED;case QI,QI_MULTIPLIER,NEXT_QI_SPELL,SENSE,CLEAR_MIND,MIND_SHIELD->ChatFormatting.AQUA;case CULTIVATION,CULTIVATION_GAIN,BREAKTHROUGH->ChatFormatting.GOLD;default->ChatFormatting.GREEN;};}
    /**
     * The switch names every element and has no default, so adding an element breaks compilation
     * until it is mapped here.
     */
    private static ChatFormatting elementColor(AlchemyChemistry.Element element){return switch(element){case METAL,EARTH->ChatFormatting.GOLD;case WOOD,WIND->ChatFormatting.GREEN;case WATER,ICE->ChatFormatting.AQUA;case FIRE->ChatFormatting.RED;case THUNDER,DARK->ChatFormatting.LIGHT_PURPLE;case LIGHT->ChatFormatting.YELLOW;};}
}
