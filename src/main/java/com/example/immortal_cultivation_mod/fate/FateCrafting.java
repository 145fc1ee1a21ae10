/*
 * Rolls rare fortune bonuses for forged items, crafted pills and dropped purity materials, stores
 * them in the stack's custom data component and shows them in tooltips. Each roll hands
 * DebugEyeDiagnostics.roll the base chance, that chance scaled by LuckRules.rareMultiplier of the
 * player's luck, and a random double. Per-stack flags (icmFortuneForged, icmFortuneAlchemy,
 * icmFortunePurity) are set even when nothing succeeds, so a stack is never rolled twice.
 * FateCombat reads the mutation id stored here, and pillRate and consumedPill read back pill
 * quality and pattern.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Fortune rolls for forging, alchemy and dropped material purity, plus their tooltips. Strong results are rare. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateCrafting {
    /**
     * Base per-roll probabilities: 0.035 means 3.5% before luck scaling.
     */
    public static final double QUALITY_CHANCE=0.035, MUTATION_CHANCE=0.008, PATTERN_CHANCE=0.002, EXTRA_PILL_CHANCE=0.012;
    public static final String MUTATION="icmFortuneMutation", PILL="icmPillQuality", PATTERN="icmNaturalPillPattern";
    /**
     * Picked uniformly, so each of the 20 ids has a 1 in 20 chance. An id only has an effect where
     * FateCombat has a matching case.
     */
    public static final String[] MUTATIONS={"feng_rui","po_jia","guan_ling","lie_ling","zhen_mai","duan_shi","zhui_ming","shi_xue","yin_ling","zhan_hun","mie_xie","po_fa","po_zhen","zhen_shan","beng_yue","lian_feng","xu_shi","hui_feng","can_ying","ling_bao"};
    private FateCrafting(){}
    /**
     * Returns a copy, so any change must be written back with save.
     */
    public static CompoundTag tags(ItemStack stack){return stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();}
    public static void save(ItemStack stack,CompoundTag tags){stack.set(DataComponents.CUSTOM_DATA,CustomData.of(tags));}
    /**
     * A successful quality roll lifts quality to the next tier above its current value: 72 becomes
     * 85, while 100 has no higher tier and stays. When the forging compound is absent, an empty
     * one is used and written back.
     */
    public static void afterForge(ServerPlayer player,ItemStack result,boolean weapon){if(result.isEmpty())return;CompoundTag tags=tags(result);if(tags.getBoolean("icmFortuneForged"))return;tags.putBoolean("icmFortuneForged",true);double luck=LuckRules.rareMultiplier(LuckSystem.luck(player));CompoundTag forge=tags.getCompound("immortal_cultivation_mod.forging");if(DebugEyeDiagnostics.roll(player,"forge_quality",QUALITY_CHANCE,QUALITY_CHANCE*luck,player.getRandom().nextDouble()))for(int q:new int[]{50,70,85,95,100})if(q>forge.getInt("quality")){forge.putInt("quality",q);forge.putString("quality_name",ForgingSystem.qualityName(q));break;}
        // Only weapons can mutate, and a mutation costs the player 2 luck.
        if(weapon&&DebugEyeDiagnostics.roll(player,"forge_mutation",MUTATION_CHANCE,MUTATION_CHANCE*luck,player.getRandom().nextDouble())){tags.putString(MUTATION,MUTATIONS[player.getRandom().nextInt(MUTATIONS.length)]);LuckSystem.change(player,-2);}tags.put("immortal_cultivation_mod.forging",forge);save(result,tags);}
    /**
     * Any item in this mod's namespace whose path ends in "_pill" counts as a pill.
     */
    public static boolean pill(ItemStack stack){ResourceLocation key=BuiltInRegistries.ITEM.getKey(stack.getItem());return key.getNamespace().equals("immortal_cultivation_mod")&&key.getPath().endsWith("_pill");}
    /**
     * afterAlchemy saves tags into result before the copy is made, so bonus pills carry the same
     * quality. If the inventory is full, they are dropped.
     */
    @SubscribeEvent public static void crafted(PlayerEvent.ItemCraftedEvent event){if(!(event.getEntity() instanceof ServerPlayer player)||!pill(event.getCrafting()))return;ItemStack result=event.getCrafting();int extra=afterAlchemy(player,result);if(extra>0){ItemStack gift=result.copyWithCount(extra);if(!player.getInventory().add(gift))player.drop(gift,false);}}
    /**
     * Quality rises by one, capped at 3. A natural pattern costs 2 luck. The return value is the
     * number of extra pills: 1 or 0.
     */
    public static int afterAlchemy(ServerPlayer player,ItemStack pill){CompoundTag tags=tags(pill);if(tags.getBoolean("icmFortuneAlchemy"))return 0;tags.putBoolean("icmFortuneAlchemy",true);double luck=LuckRules.rareMultiplier(LuckSystem.luck(player));if(DebugEyeDiagnostics.roll(player,"pill_quality",QUALITY_CHANCE,QUALITY_CHANCE*luck,player.getRandom().nextDouble()))tags.putInt(PILL,Math.min(3,tags.getInt(PILL)+1));if(DebugEyeDiagnostics.roll(player,"pill_pattern",PATTERN_CHANCE,PATTERN_CHANCE*luck,player.getRandom().nextDouble())){tags.putBoolean(PATTERN,true);LuckSystem.change(player,-2);}save(pill,tags);return DebugEyeDiagnostics.roll(player,"extra_pill",EXTRA_PILL_CHANCE,EXTRA_PILL_CHANCE*luck,player.getRandom().nextDouble())?1:0;}
    /**
     * Adds 15% per quality level: base 20 at quality 2 gives round(20 × 1.3) = 26.
     */
    public static int pillRate(ItemStack pill,int baseRate){return Math.round(baseRate*(1f+.15f*tags(pill).getInt(PILL)));}
    public static void consumedPill(ServerPlayer player,ItemStack pill){DaoGuidanceObservations.record(player,"pill_used"); // Use is observed before any effect is applied.
    if(pill.getItem() instanceof LegacyPillItem) DaoGuidanceObservations.record(player,"pill_effect");
    // Clamps quality to 0–3 and heals 0.5% of max health per level: 20 max health at quality 3
    // heals 0.3.
    CompoundTag tags=tags(pill);int quality=Math.max(0,Math.min(3,tags.getInt(PILL)));if(quality>0)player.heal(player.getMaxHealth()*.005f*quality);
        // A pattern restores max/50 qi, at least 1, capped at max: 500 max qi restores 10.
        if(tags.getBoolean(PATTERN)){ModAttachments.CultivationData data=ModAttachments.getData(player);int max=CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()+data.maxQiBonus();ModAttachments.setData(player,data.withQi(Math.min(max,data.qi()+Math.max(1,max/50))));}}
    /**
     * Lowest priority, so it sees the final drop list. The luck offset uses integer division
     * toward zero: luck 75 gives 2, 45 gives 0, 30 gives -2. Fixed-purity items are skipped.
     * Undetermined purity stores the offset for later. Determined purity is shifted and clamped to
     * 1–100.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void drops(LivingDropsEvent event){if(!(event.getSource().getEntity() instanceof ServerPlayer player))return;int luck=(LuckSystem.luck(player)-50)/10;for(ItemEntity entity:event.getDrops()){ItemStack stack=entity.getItem();if(!ForgingSystem.isPurityMaterial(stack)||ForgingSystem.hasFixedPurity(stack))continue;CompoundTag tags=tags(stack);if(tags.getBoolean("icmFortunePurity"))continue;if(!ForgingSystem.hasDeterminedPurity(stack)){tags.putInt("immortal_cultivation_mod.pending_purity_luck",luck);tags.putBoolean("icmFortunePurity",true);save(stack,tags);continue;}int old=ForgingSystem.purity(stack);tags=tags(stack);tags.putInt("immortal_cultivation_mod.purity",Math.max(1,Math.min(100,ForgingSystem.purity(stack)+luck)));tags.putBoolean("icmFortunePurity",true);save(stack,tags);DebugEyeDiagnostics.note(player,"purity",stack.getHoverName(),old,ForgingSystem.purity(stack),luck);}}
    /**
     * Adds one gray line each for the mutation, pill quality and pattern, using translation keys
     * built from the stored values.
     */
    @SubscribeEvent public static void tooltip(ItemTooltipEvent event){CompoundTag tags=tags(event.getItemStack());if(tags.contains(MUTATION))event.getToolTip().add(Component.translatable("luck.immortal_cultivation_mod.mutation."+tags.getString(MUTATION)).withStyle(ChatFormatting.GRAY));if(tags.getInt(PILL)>0)event.getToolTip().add(Component.translatable("luck.immortal_cultivation_mod.pill_quality",tags.getInt(PILL)).withStyle(ChatFormatting.GRAY));if(tags.getBoolean(PATTERN))event.getToolTip().add(Component.translatable("luck.immortal_cultivation_mod.pill_pattern").withStyle(ChatFormatting.GRAY));}
}
