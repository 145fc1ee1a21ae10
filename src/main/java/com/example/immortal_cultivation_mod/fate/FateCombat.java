/*
 * Applies weapon-mutation combat effects on the server through event handlers. The mutation id
 * comes from the custom data of the attacker's main-hand item, and only for player or mob melee
 * damage; in every other case it is the empty string, so each switch falls through to its default.
 * incoming runs before damage lands and scales the amount by one multiplier per mutation. afterHit
 * runs after damage is dealt: it updates combo state (ComboTarget, ComboHits, LastWeaponHit) in
 * the attacker's LuckSystem data and then applies on-hit effects. Because of that order, incoming
 * only sees combo state from earlier hits.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Combat effects of weapon mutations.  Fate modifies, never cancels, combat outcomes. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateCombat {
    /**
     * Fixed modifier id, so erosion can replace its own armor modifier and restoreArmor can remove
     * exactly that one.
     */
    private static final ResourceLocation EROSION = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod","fortune_armor_erosion");
    private FateCombat() {}
    /**
     * Only these two damage types count, so projectiles, magic and other damage never trigger
     * mutations.
     */
    private static boolean melee(DamageSource source){return source.is(DamageTypes.PLAYER_ATTACK)||source.is(DamageTypes.MOB_ATTACK);} 
    /**
     * getString returns an empty string when the key is absent. The item is read at event time, so
     * swapping weapons mid-fight changes which mutation applies.
     */
    public static String mutation(DamageSource source){return melee(source)&&source.getEntity() instanceof LivingEntity attacker?FateCrafting.tags(attacker.getMainHandItem()).getString(FateCrafting.MUTATION):"";}
    /**
     * Only guan_ling pierces, by 10% of the hit: 20 damage pierces 2.
     */
    public static float shieldPiercing(DamageSource source,float amount){return "guan_ling".equals(mutation(source))?amount*0.10f:0;}
    /**
     * For example, 10 damage with po_zhen becomes 12 against barriers, while an unmutated weapon
     * keeps 10.
     */
    public static float barrierDamage(DamageSource source,float amount){String id=mutation(source);float m=switch(id){case "po_zhen"->1.20f;case "lie_ling"->1.15f;case "beng_yue"->1.10f;default->1f;};return amount*m;}
    /**
     * A case-sensitive substring test on the registry path: a path such as "stone_guardian" counts
     * as a structure.
     */
    private static boolean structure(LivingEntity target){String p=BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath();return p.contains("formation")||p.contains("ritual")||p.contains("glyph")||p.contains("guardian");}
    /**
     * Runs at highest priority, so the scaled amount is what later handlers see. Each case sets a
     * fixed multiplier, so bonuses never stack, except lian_feng, which adds to 1.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event){if(!(event.getSource().getEntity() instanceof LivingEntity attacker)||event.getEntity().level().isClientSide)return;String id=mutation(event.getSource());LivingEntity target=event.getEntity();float multiplier=1f;long time=target.level().getGameTime();CompoundTag data=LuckSystem.data(attacker);boolean heavy=attacker instanceof ServerPlayer player&&CombatStateManager.isHeavyAttackInProgress(player);
        // Applies no damage bonus. An 8% multiplicative armor cut lasts 2 ticks and is refreshed
        // on every hit, but only against targets that have armor.
        switch(id){case "feng_rui"->{if(target.getArmorValue()>0)erosion(target,0.08,time+2);}
        case "zhan_hun"->{String path=BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath();if(path.contains("soul")||path.contains("ghost")||path.contains("yuanshen"))multiplier=1.15f;}
        // Bonus against the undead tag, or against a CultivationNpc whose identity string contains
        // "demonic".
        case "mie_xie"->{if(target.getType().is(EntityTypeTags.UNDEAD)||target instanceof CultivationNpc npc&&npc.npcIdentity().contains("demonic"))multiplier=1.12f;}
        case "po_zhen"->{if(structure(target))multiplier=1.20f;}
        // Also counts a player target that has any shield amount left.
        case "lie_ling"->{if(structure(target)||(target instanceof ServerPlayer player&&PlayerShieldManager.totalAmount(player)>0))multiplier=1.15f;}
        // Wide (at least 1.5 blocks), heavily armored (15 or more) or structure targets.
        case "beng_yue"->{if(target.getBbWidth()>=1.5f||target.getArmorValue()>=15||structure(target))multiplier=1.10f;}
        // Rewards interrupting: an NPC that is casting, or a player preparing a spell or heavy
        // attack, or a player riding something.
        case "duan_shi"->{if(target instanceof CultivationNpc npc&&npc.npcCastingTicks()>0||target instanceof ServerPlayer player&&(CombatStateManager.isPreparingSpell(player)||CombatStateManager.isPreparingHeavyAttack(player)||player.getVehicle()!=null))multiplier=1.12f;}
        // Needs the same target hit within the last 40 ticks; otherwise break keeps 1. The bonus
        // is 2% per recorded hit, capped at 10%: ComboHits 3 gives 1.06, and 5 gives 1.10.
        case "lian_feng"->{if(!(data.hasUUID("ComboTarget")&&data.getUUID("ComboTarget").equals(target.getUUID())&&time-data.getLong("LastWeaponHit")<=40))break;multiplier+=Math.min(0.10f,data.getInt("ComboHits")*0.02f);} // Increase only; never discard the player's baseline damage.
        // zhui_ming needs health under a quarter of max (below 5 of 20). xu_shi needs 100 or more
        // ticks since the last weapon hit; with no recorded hit, getLong returns 0, so the first
        // strike usually qualifies.
        case "zhui_ming"->{if(target.getHealth()<target.getMaxHealth()*0.25f)multiplier=1.10f;}case "xu_shi"->{if(time-data.getLong("LastWeaponHit")>=100)multiplier=1.12f;}default->{}}
        event.setAmount(event.getAmount()*multiplier);}
    /**
     * The old modifier is removed first, so the newest amount replaces it instead of clashing on
     * the same id. ADD_MULTIPLIED_TOTAL with -0.08 scales total armor by 0.92. The expiry goes
     * into the target's LuckSystem data, and an entity with no armor attribute is left untouched.
     */
    private static void erosion(LivingEntity target,double amount,long expire){AttributeInstance armor=target.getAttribute(Attributes.ARMOR);if(armor==null)return;armor.removeModifier(EROSION);armor.addTransientModifier(new AttributeModifier(EROSION,-amount,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));LuckSystem.data(target).putLong("ErosionUntil",expire);}
    /**
     * Skips zero damage and client levels. An empty mutation returns before any combo state is
     * written, so unmutated weapons never touch it. A hit on the same target within 40 ticks
     * raises ComboHits, capped at 5; any other hit resets it to 1. previous is captured before
     * being overwritten, for can_ying.
     */
    @SubscribeEvent public static void afterHit(LivingDamageEvent.Post event){if(!(event.getSource().getEntity() instanceof LivingEntity attacker)||event.getNewDamage()<=0||!(event.getEntity().level() instanceof ServerLevel level))return;String id=mutation(event.getSource());if(id.isBlank())return;LivingEntity target=event.getEntity();long time=level.getGameTime();CompoundTag data=LuckSystem.data(attacker);boolean sameTarget=data.hasUUID("ComboTarget")&&data.getUUID("ComboTarget").equals(target.getUUID())&&time-data.getLong("LastWeaponHit")<=40;data.putInt("ComboHits",sameTarget?Math.min(5,data.getInt("ComboHits")+1):1);long previous=data.getLong("LastWeaponHit");data.putLong("LastWeaponHit",time);data.putUUID("ComboTarget",target.getUUID());
        // po_jia uses the already-updated ComboHits, so the first hit erodes 2% for 100 ticks and
        // the fifth 10%. zhen_mai has a 6% chance to apply FROZEN_QI for 20 ticks.
        switch(id){case"po_jia"->erosion(target,Math.min(0.10,data.getInt("ComboHits")*0.02),time+100);case"zhen_mai"->{if(attacker.getRandom().nextFloat()<0.06f)target.addEffect(new MobEffectInstance(ModEffects.FROZEN_QI,20));}
            // Heals the smaller of 0.5% of max health and 1% of damage dealt: with 20 max health
            // and 30 damage, that is min(0.1, 0.3) = 0.1.
            case"shi_xue"->attacker.heal(Math.min(attacker.getMaxHealth()*0.005f,event.getNewDamage()*0.01f));
            // Drains up to 10 qi from a player or CultivationNpc target. Only a player attacker
            // gains it, capped at level max qi plus bonus; for other attackers the qi is simply
            // lost.
            case"yin_ling"->{int stolen=0;if(target instanceof ServerPlayer player){ModAttachments.CultivationData targetData=ModAttachments.getData(player);stolen=Math.min(10,targetData.qi());ModAttachments.setData(player,targetData.withQi(targetData.qi()-stolen));}else if(target instanceof CultivationNpc npc){stolen=Math.min(10,npc.npcQi());NpcProfile.spendQi(npc.asNpcMob(),npc.npcArchetype(),stolen);}if(stolen>0&&attacker instanceof ServerPlayer player){ModAttachments.CultivationData attackerData=ModAttachments.getData(player);int max=CultivationLevels.getLevelDef(attackerData.cultivationLevel()).maxQi()+attackerData.maxQiBonus();ModAttachments.setData(player,attackerData.withQi(Math.min(max,attackerData.qi()+stolen)));}}
            // Iterates a copy because effects are removed inside the loop. On a 6% chance it
            // halves the first finite beneficial effect found, keeping at least 1 tick (600
            // becomes 300), then stops.
            case"po_fa"->{if(attacker.getRandom().nextFloat()<0.06f)for(MobEffectInstance effect:List.copyOf(target.getActiveEffects())){if(effect.getEffect().value().getCategory()==MobEffectCategory.BENEFICIAL&&!effect.isInfiniteDuration()){target.removeEffect(effect.getEffect());target.addEffect(new MobEffectInstance(effect.getEffect(),Math.max(1,effect.getDuration()/2),effect.getAmplifier()));break;}}}
            // Passes the target-to-attacker vector to knockback, which pushes the target away from
            // the attacker, and only during a heavy attack.
            case"zhen_shan"->{if(attacker instanceof ServerPlayer player&&CombatStateManager.isHeavyAttackInProgress(player))target.knockback(0.5,attacker.getX()-target.getX(),attacker.getZ()-target.getZ());}
            // Shows cloud particles when the previous mutated hit was less than 12 ticks earlier.
            case"can_ying"->{if(time-previous<12)level.sendParticles(ParticleTypes.CLOUD,attacker.getX(),attacker.getY()+1,attacker.getZ(),8,0.25,0.6,0.25,0.02);}
            // Requires a heavy attack or an airborne attacker, then a 5% roll. Nearby non-allied
            // entities take 5% of the damage as indirect magic, which melee() rejects, so these
            // hits never chain into further mutation effects.
            case"ling_bao"->{boolean heavy=attacker instanceof ServerPlayer player&&CombatStateManager.isHeavyAttackInProgress(player);if((heavy||!attacker.onGround())&&attacker.getRandom().nextFloat()<0.05f){level.sendParticles(ParticleTypes.EXPLOSION,target.getX(),target.getY()+0.7,target.getZ(),1,0,0,0,0);for(LivingEntity entity:level.getEntitiesOfClass(LivingEntity.class,target.getBoundingBox().inflate(1.5),e->e!=attacker&&e!=target&&!attacker.isAlliedTo(e)))entity.hurt(attacker.damageSources().indirectMagic(attacker,attacker),event.getNewDamage()*0.05f);}}
            default->{}}}
    /**
     * Reads ErosionUntil from the persistent "icmFate" compound each server tick. Once game time
     * reaches it, the modifier and the key are both removed, so cleanup happens once.
     */
    @SubscribeEvent public static void restoreArmor(EntityTickEvent.Post event){if(!(event.getEntity() instanceof LivingEntity entity)||entity.level().isClientSide)return;CompoundTag data=entity.getPersistentData().getCompound("icmFate");if(!data.contains("ErosionUntil")||entity.level().getGameTime()<data.getLong("ErosionUntil"))return;AttributeInstance armor=entity.getAttribute(Attributes.ARMOR);if(armor!=null)armor.removeModifier(EROSION);data.remove("ErosionUntil");}
    /**
     * Lowest priority, so it runs after the other death handlers. Killing with hui_feng reduces
     * the player's attack cooldowns by 10.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void kill(LivingDeathEvent event){if(event.getSource().getEntity() instanceof ServerPlayer player&&"hui_feng".equals(mutation(event.getSource())))ModPayloads.ModPayloadsHandler.reduceAttackCooldowns(player,10);}
}
