/*
 * Applies alchemy pill doses to living entities and keeps their timed effects as a list of
 * compound records in the entity's persistent NBT. consume reads a pill's effect map and does one
 * of three things per effect: applies it at once, arms an emergency regeneration, or stores a
 * timed record. tickLiving advances each record once per call, spreads health and cultivation
 * resources over the record's duration, and drops expired or malformed entries. bonus reads the
 * strongest live record of an effect, and the damage, knockback, movement speed and spell hooks
 * scale their values with it. A tooltip handler lists a plant item's alchemical properties.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class AlchemyEffects {
    /**
     * Persistent-data key of the ListTag of dose records; each record holds Effect (the enum
     * name), Amount, Ticks and Elapsed, and recovery effects also hold RecoveryTotal.
     */
    public static final String ACTIVE = "CultivationPillDoses";
    /**
     * Flag that stays set while an emergency regeneration dose waits for low health; REGEN_DOSE
     * holds its precomputed RecoveryTotal and Ticks.
     */
    private static final String REGEN_ARMED = "CultivationPillEmergencyRegen";
    private static final String REGEN_DOSE = "CultivationPillEmergencyDose";
    /**
     * One fixed modifier id lets syncSpeed replace the pill speed modifier instead of stacking a
     * new one on each update.
     */
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "pill_speed");

    /**
     * Returns true only when the pill was taken. It returns false on the client, for a non-pill or
     * empty stack, for a dead entity, during the cooldown, or when the pill carries no effects.
     */
    public static boolean consume(LivingEntity entity, ItemStack stack) {
        if (entity.level().isClientSide || !(stack.getItem() instanceof AlchemyPillItem)
                || stack.isEmpty() || !entity.isAlive()) return false;
        long now = entity.level().getGameTime();
        // The cooldown stamp is written as now + 20 below, so a second pill within 20 game ticks
        // of the first is refused.
        if (entity.getPersistentData().getLong("NextCultivationPill") > now) return false;
        var effects = PillData.effects(stack);
        if (effects.isEmpty()) return false;
        // Records added or replaced in the loop are stored back under ACTIVE after every effect
        // has been processed.
        ListTag active = entity.getPersistentData().getList(ACTIVE, Tag.TAG_COMPOUND);
        effects.forEach((effect, dose) -> {
            // For effects that activation flags, the dose amount is a percent chance. With amount
            // 35, a roll in [0,100) below 35 applies it, so about 35% of the time. Amounts of 100
            // or more always apply.
            if (AlchemyChemistry.activation(effect)
                    && entity.getRandom().nextDouble() * 100 >= Math.min(100, dose.amount())) return;
            // Cleansing and vanilla-status effects act once and return, so they never enter the
            // active list.
            if (effect == AlchemyChemistry.Effect.CLEAR_FIRE) { entity.clearFire(); return; }
            if (effect == AlchemyChemistry.Effect.DETOX) {
                entity.removeEffect(MobEffects.POISON);
                entity.removeEffect(MobEffects.WITHER);
                return;
            }
            if (effect == AlchemyChemistry.Effect.CLEAR_MIND) {
                entity.removeEffect(MobEffects.CONFUSION);
                return;
            }
            if (effect == AlchemyChemistry.Effect.TOXICITY) {
                // Poison lasts at least 20 ticks, even when the dose carries zero or negative
                // ticks.
                entity.addEffect(new MobEffectInstance(MobEffects.POISON, Math.max(20, dose.ticks()), 0));
                return;
            }
            if (effect == AlchemyChemistry.Effect.NIGHT_VISION) {
                entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, dose.ticks(), 0));
                return;
            }
            if (effect == AlchemyChemistry.Effect.WATER_BREATHING) {
                entity.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, dose.ticks(), 0));
                return;
            }
            if (effect == AlchemyChemistry.Effect.IRON_BONES) {
                // Iron bones gives Resistance at amplifier 2 and Slowness at amplifier 1 for the
                // same span.
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                        dose.ticks(),
                        2));
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dose.ticks(), 1));
                return;
            }
            // The two shield branches do not return. After the current debuffs are cleared, the
            // dose falls through and is stored as a timed record, which effectApplicable checks to
            // block new debuffs while the record lasts.
            if (effect == AlchemyChemistry.Effect.MIND_SHIELD) {
                entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                entity.removeEffect(MobEffects.WEAKNESS);
            }
            if (effect == AlchemyChemistry.Effect.WITHER_SHIELD) {
                entity.removeEffect(MobEffects.WITHER);
            }
            if (effect == AlchemyChemistry.Effect.EMERGENCY_REGEN) {
                // Emergency regeneration is only armed here. RecoveryTotal is fixed now from
                // current max health, so amount 50 on 20 max health stores 10 health. A dose
                // without ticks gets 900. A later emergency pill overwrites the pending compound.
                entity.getPersistentData().putBoolean(REGEN_ARMED, true);
                CompoundTag pending = new CompoundTag();
                pending.putDouble("RecoveryTotal", recoveryAmount(entity, AlchemyChemistry.Effect.HEALTH,
                        dose.amount()));
                pending.putInt("Ticks", dose.ticks() > 0 ? dose.ticks() : 900);
                entity.getPersistentData().put(REGEN_DOSE, pending);
                return;
            }
            // Zero-tick doses act immediately through restore with the converted amount, and no
            // record is kept. restore ignores effects it does not handle, so those are simply
            // dropped.
            if (dose.ticks() == 0) { restore(entity, effect, recoveryAmount(entity, effect, dose.amount())); return; }
            // Earlier records of the same effect are removed first, so a new dose restarts the
            // effect instead of adding a parallel record.
            for (int i = active.size() - 1; i >= 0; i--) {
                if (active.getCompound(i).getString("Effect").equals(effect.name())) active.remove(i);
            }
            CompoundTag tag = new CompoundTag();
            tag.putString("Effect", effect.name());
            tag.putDouble("Amount", dose.amount());
            tag.putInt("Ticks", dose.ticks());
            tag.putInt("Elapsed", 0);
            active.add(tag);
            // Recovery effects store the absolute total at intake, computed from the entity's
            // maximum at that moment. tickLiving prefers this value over Amount.
            if (AlchemyChemistry.recovery(effect)) tag.putDouble("RecoveryTotal", recoveryAmount(entity, effect, dose.amount()));
        });
        entity.getPersistentData().put(ACTIVE, active);
        if (entity instanceof ServerPlayer serverPlayer)
            DaoGuidanceObservations.record(serverPlayer, "pill_used");
        entity.getPersistentData().putLong("NextCultivationPill", now + 20);
        // Updating speed here makes a SPEED dose take effect on the same tick it is swallowed.
        syncSpeed(entity);
        if (entity instanceof ServerPlayer serverPlayer) ServerEvents.syncPlayerData(serverPlayer);
        return true;
    }

    /**
     * Returns the strongest live dose as a fraction, so Amount 40 gives 0.4. Expired records
     * (Elapsed >= Ticks) are ignored. The result is capped at 0.8 for the three resistance effects
     * and 3.0 for all others, and non-finite or negative results become 0.
     */
    public static double bonus(LivingEntity entity, AlchemyChemistry.Effect effect) {
        if (!entity.isAlive()) return 0;
        double best = 0;
        ListTag active = entity.getPersistentData().getList(ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag tag = active.getCompound(i);
            if (tag.getString("Effect").equals(effect.name()) && tag.getInt("Elapsed") < tag.getInt("Ticks"))
                best = Math.max(best, tag.getDouble("Amount") / 100);
        }
        if (!Double.isFinite(best)) return 0;
        double cap = effect == AlchemyChemistry.Effect.DEFENSE
                || effect == AlchemyChemistry.Effect.FIRE_RESIST
                || effect == AlchemyChemistry.Effect.COLD_RESIST ? 0.8 : 3.0;
        return Math.max(0, Math.min(cap, best));
    }

    /**
     * Scales a cultivation gain by the pill bonus. Base 10 with bonus 0.5 gives round(15.0) = 15,
     * and the result is never negative.
     */
    public static int cultivationGain(Player player, int base) {
        return Math.max(0, (int) Math.round(base * (1.0
                + bonus(player, AlchemyChemistry.Effect.CULTIVATION_GAIN))));
    }

    /**
     * PlayerTickEvent.Post fires on both logical sides, so only server players are advanced.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tickPlayer(player);
    }

    public static void tickPlayer(ServerPlayer player) {
        tickLiving(player);
    }

    /**
     * Records count down in calls of this method, so a dose's Ticks are game ticks only if it runs
     * once per tick per entity. When the entity is dead, all pill state and the speed modifier are
     * cleared instead.
     */
    public static void tickLiving(LivingEntity entity) {
        if (entity.level().isClientSide) return;
        ListTag active = entity.getPersistentData().getList(ACTIVE, Tag.TAG_COMPOUND);
        if (!entity.isAlive()) {
            entity.getPersistentData().remove(ACTIVE);
            entity.getPersistentData().remove(REGEN_ARMED);
            entity.getPersistentData().remove(REGEN_DOSE);
            syncSpeed(entity);
            return;
        }
        // An armed emergency dose turns into a healing dose once health drops below 20%.
        if (entity.getPersistentData().getBoolean(REGEN_ARMED)
                && entity.getHealth() < entity.getMaxHealth() * 0.2f) {
            entity.getPersistentData().remove(REGEN_ARMED);
            // If the pending compound is missing its values, the fallbacks are 20% of the current
            // max health and 900 ticks.
            CompoundTag pending = entity.getPersistentData().getCompound(REGEN_DOSE);
            CompoundTag regen = new CompoundTag();
            regen.putString("Effect", AlchemyChemistry.Effect.HEALTH.name());
            regen.putDouble("Amount", 20);
            regen.putDouble("RecoveryTotal",
                    pending.contains("RecoveryTotal") ? pending.getDouble("RecoveryTotal")
                            : entity.getMaxHealth() * 0.2);
            regen.putInt("Ticks", pending.contains("Ticks") ? pending.getInt("Ticks") : 900);
            regen.putInt("Elapsed", 0);
            active.add(regen);
            entity.getPersistentData().remove(REGEN_DOSE);
        }
        boolean changed = false;
        // The loop runs backward so that remove(i) does not shift records that are still
        // unvisited.
        for (int i = active.size() - 1; i >= 0; i--) {
            CompoundTag dose = active.getCompound(i);
            int duration = dose.getInt("Ticks"), elapsed = dose.getInt("Elapsed");
            double recovery = dose.contains("RecoveryTotal") ? dose.getDouble("RecoveryTotal")
                    : dose.getDouble("Amount");
            AlchemyChemistry.Effect effect;
            // A record whose effect name matches no enum constant is discarded instead of
            // throwing.
            try { effect = AlchemyChemistry.Effect.valueOf(dose.getString("Effect")); }
            catch (IllegalArgumentException invalid) { active.remove(i); continue; }
            // The record is dropped without acting in any of these cases: duration outside 1 to
            // 72000 ticks, elapsed out of range, or a recovery value that is negative, non-finite
            // or above 1e22.
            if (duration <= 0 || duration > 72_000 || elapsed < 0 || elapsed >= duration
                    || !Double.isFinite(recovery) || recovery < 0 || recovery > 1e22) {
                active.remove(i);
                continue;
            }
            int next = elapsed + 1;
            // Health heals a fractional share each tick. For example, 10 health over 200 ticks
            // heals 0.05 per tick.
            if (effect == AlchemyChemistry.Effect.HEALTH) { restore(entity, effect, recovery / duration); changed = true; }
            else if (effect == AlchemyChemistry.Effect.QI
                    || effect == AlchemyChemistry.Effect.SENSE
                    || effect == AlchemyChemistry.Effect.CULTIVATION) {
                // Integer resources release whole units by taking the difference of floors, and
                // the shares add up exactly to floor(recovery). Recovery 10 over 3 ticks gives 3,
                // then 6 - 3 = 3, then 10 - 6 = 4.
                double total = Math.floor(recovery * next / (double) duration)
                        - Math.floor(recovery * elapsed / (double) duration);
                if (total > 0) { restore(entity, effect, total); changed = true; }
            }
            // An observation is recorded each tick a record is live. The one-shot spell and melee
            // charges are left out here and are recorded when they are spent.
            if (entity instanceof ServerPlayer serverPlayer
                    && effect != AlchemyChemistry.Effect.NEXT_QI_SPELL
                    && effect != AlchemyChemistry.Effect.NEXT_MELEE) {
                DaoGuidanceObservations.record(serverPlayer, "pill_effect");
            }
            dose.putInt("Elapsed", next);
            if (next >= duration) active.remove(i);
        }
        entity.getPersistentData().put(ACTIVE, active);
        syncSpeed(entity);
        // Player data is sent only on ticks where a restore happened and tickCount is a multiple
        // of 20.
        if (changed && entity.tickCount % 20 == 0 && entity instanceof ServerPlayer serverPlayer)
            ServerEvents.syncPlayerData(serverPlayer);
    }

    /**
     * Health is healed directly for any living entity. For NPCs and players, the amount is
     * truncated and clamped to the gap below the resource's maximum. With qi at 180 of 200, a
     * baseAmount of 50 restores 20.
     */
    private static void restore(LivingEntity entity, AlchemyChemistry.Effect effect, double baseAmount) {
        if (effect == AlchemyChemistry.Effect.HEALTH) {
            entity.heal((float) baseAmount);
            return;
        }
        if (entity instanceof PathfinderMob mob
                && entity instanceof CultivationNpc) {
            String role = ((CultivationNpc) entity).npcArchetype();
            int amount;
            long longAmount;
            switch (effect) {
                case QI -> {
                    amount = (int) Math.min(baseAmount, Math.max(0,
                            NpcProfile.maxQi(mob, role) - NpcProfile.qi(mob, role)));
                    NpcProfile.restoreQi(mob, role, amount);
                }
                case SENSE -> {
                    amount = (int) Math.min(baseAmount, Math.max(0,
                            NpcProfile.maxThoughts(mob, role) - NpcProfile.thoughts(mob, role)));
                    NpcProfile.adjustThoughts(mob, role, amount);
                }
                case CULTIVATION -> {
                    // Cultivation progress is capped at the total needed for the NPC's current
                    // realm, so a pill never pushes past that threshold.
                    longAmount = (long) Math.min(baseAmount, Math.max(0L,
                            CultivationLevels.getTotalQiNeeded(NpcProfile.realm(mob, role)) -
                                    NpcProfile.cultivationProgress(mob, role)));
                    NpcProfile.restoreCultivationProgress(mob, role, longAmount);
                }
                default -> {}
            }
            return;
        }
        if (entity instanceof ServerPlayer serverPlayer) {
            ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
            switch (effect) {
                // A player's qi ceiling is the level's maxQi plus maxQiBonus, the same maximum
                // that recoveryAmount uses.
                case QI -> ModAttachments.setData(serverPlayer, data.withQi(data.qi()
                        + (int) Math.min(baseAmount, Math.max(0, CultivationLevels
                        .getLevelDef(data.cultivationLevel()).maxQi()
                        + data.maxQiBonus() - data.qi()))));
                case SENSE -> ModAttachments.setData(serverPlayer,
                        data.withThoughts(data.thoughts() + (int) Math.min(baseAmount,
                                Math.max(0, data.maxThoughts() - data.thoughts()))));
                case CULTIVATION -> ModAttachments.setData(serverPlayer,
                        data.withCultivationProgress(data.cultivationProgress()
                                + (long) Math.min(baseAmount, Math.max(0L,
                                CultivationLevels.getTotalQiNeeded(data.cultivationLevel())
                                        - data.cultivationProgress()))));
                case HEALTH -> serverPlayer.heal((float) baseAmount);
                default -> {}
            }
        }
    }

    /**
     * Turns a percent into an absolute amount using the entity's maximum, and returns the percent
     * unchanged for non-recovery effects. 25% QI for a player with level maxQi 300 and bonus 100
     * gives 100. Non-health effects on entities that are neither an NPC nor a player give 0.
     */
    public static double recoveryAmount(LivingEntity entity, AlchemyChemistry.Effect effect,
                                        double percent) {
        if (!AlchemyChemistry.recovery(effect)) return percent;
        double maximum = 0;
        if (effect == AlchemyChemistry.Effect.HEALTH
                || effect == AlchemyChemistry.Effect.EMERGENCY_REGEN) {
            maximum = entity.getMaxHealth();
        } else if (entity instanceof PathfinderMob mob
                && entity instanceof CultivationNpc) {
            String role = ((CultivationNpc) entity).npcArchetype();
            maximum = switch (effect) {
                case QI -> NpcProfile.maxQi(mob, role);
                case SENSE -> NpcProfile.maxThoughts(mob, role);
                case CULTIVATION -> CultivationLevels
                        .getTotalQiNeeded(NpcProfile.realm(mob, role));
                default -> 0;
            };
        } else if (entity instanceof ServerPlayer serverPlayer) {
            ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
            maximum = switch (effect) {
                case QI -> CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                        + (double) data.maxQiBonus();
                case SENSE -> data.maxThoughts();
                case CULTIVATION -> CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
                default -> 0;
            };
        }
        return Math.max(0, maximum) * percent / 100.0;
    }

    /**
     * The method returns early when the modifier already carries the current bonus.
     * ADD_MULTIPLIED_TOTAL with 0.5 multiplies final speed by 1.5. The modifier is removed once
     * the bonus reaches 0, as it does after expiry or death.
     */
    private static void syncSpeed(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        double amount = bonus(entity, AlchemyChemistry.Effect.SPEED);
        AttributeModifier existing = speed.getModifier(SPEED_ID);
        if (existing != null && existing.amount() == amount) return;
        speed.removeModifier(SPEED_ID);
        if (amount > 0) speed.addTransientModifier(new AttributeModifier(SPEED_ID, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Attacker bonuses add to the multiplier, and target resistances each multiply it. Take attack
     * 0.5 and fire damage 0.2 on a fire hit against defense 0.4: the multiplier is (1 + 0.5 + 0.2)
     * × 0.6 = 1.02. The 0.8 cap keeps each resistance factor at 0.2 or more.
     */
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) return;
        double multiplier = 1;
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            multiplier += bonus(attacker, AlchemyChemistry.Effect.ATTACK);
            if (event.getSource().is(DamageTypeTags.IS_FIRE))
                multiplier += bonus(attacker, AlchemyChemistry.Effect.FIRE_DAMAGE);
        }
        LivingEntity target = event.getEntity();
        multiplier *= 1 - bonus(target, AlchemyChemistry.Effect.DEFENSE);
        if (event.getSource().is(DamageTypeTags.IS_FIRE))
            multiplier *= 1 - bonus(target, AlchemyChemistry.Effect.FIRE_RESIST);
        if (event.getSource().is(DamageTypeTags.IS_FREEZING))
            multiplier *= 1 - bonus(target, AlchemyChemistry.Effect.COLD_RESIST);
        event.setAmount((float) (event.getAmount() * multiplier));
    }

    /**
     * True while any record of the effect has Elapsed below Ticks. Unlike bonus, it ignores the
     * amount and whether the entity is alive.
     */
    public static boolean hasActive(LivingEntity entity, AlchemyChemistry.Effect effect) {
        ListTag active = entity.getPersistentData().getList(ACTIVE, Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag dose = active.getCompound(i);
            if (dose.getString("Effect").equals(effect.name())
                    && dose.getInt("Ticks") > dose.getInt("Elapsed")) return true;
        }
        return false;
    }

    /**
     * Drops every record of the effect, which is how the one-shot charges are consumed.
     */
    private static void removeActive(Player player, AlchemyChemistry.Effect effect) {
        ListTag active = player.getPersistentData().getList(ACTIVE, Tag.TAG_COMPOUND);
        for (int i = active.size() - 1; i >= 0; i--) {
            if (active.getCompound(i).getString("Effect").equals(effect.name())) active.remove(i);
        }
        player.getPersistentData().put(ACTIVE, active);
    }

    /**
     * Fraction taken off the next qi spell, capped at 0.95 so a spell never becomes free.
     */
    public static double spellDiscount(Player player) {
        return hasActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)
                ? Math.min(0.95, bonus(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)) : 0;
    }

    /**
     * Consumes the spell charge, and records an observation only when a charge was actually live.
     */
    public static void spendSpellDiscount(Player player) {
        if (hasActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)
                && player instanceof ServerPlayer serverPlayer) {
            DaoGuidanceObservations.record(serverPlayer, "pill_effect");
        }
        removeActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL);
    }

    /**
     * Only a player's melee hit with positive damage qualifies. Damage is multiplied by 1 + bonus,
     * so bonus 1.5 means 2.5 times the damage. The first qualifying hit consumes the charge.
     */
    @SubscribeEvent
    public static void meleeDamage(LivingDamageEvent.Pre event) {
        // Writing the test as !(damage > 0) also rejects NaN damage.
        if (!(event.getNewDamage() > 0) || !event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || !hasActive(player, AlchemyChemistry.Effect.NEXT_MELEE)) return;
        event.setNewDamage((float) (event.getNewDamage()
                * (1 + bonus(player, AlchemyChemistry.Effect.NEXT_MELEE))));
        DaoGuidanceObservations.record(player, "pill_effect");
        removeActive(player, AlchemyChemistry.Effect.NEXT_MELEE);
    }

    /**
     * While a shield record is live, the matching debuff is refused: Slowness and Weakness under
     * the mind shield, Wither under the wither shield.
     */
    @SubscribeEvent
    public static void effectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        Holder<MobEffect> instanceEffect = event.getEffectInstance().getEffect();
        if ((hasActive(target, AlchemyChemistry.Effect.MIND_SHIELD)
                && (instanceEffect.equals(MobEffects.MOVEMENT_SLOWDOWN)
                || instanceEffect.equals(MobEffects.WEAKNESS)))
                || (hasActive(target, AlchemyChemistry.Effect.WITHER_SHIELD)
                && instanceEffect.equals(MobEffects.WITHER))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * Knockback strength is scaled by 1 - bonus, with the bonus capped at 1. A resistance of 100%
     * or more cancels knockback fully and never turns the strength negative.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        LivingEntity p = event.getEntity();
        if (p.level().isClientSide) return;
        event.setStrength((float) (event.getStrength()
                * (1 - Math.min(1, bonus(p, AlchemyChemistry.Effect.KNOCKBACK_RESIST)))));
    }

    /**
     * Handles only items in the mod's namespace that have an entry in PLANTS. Elements are listed
     * in enum order, each with its own tint, and zero values are skipped. Effects follow as
     * percentages from percentAmount, with toxicity tinted like fire. Strength, stability and the
     * plant's traits come last.
     */
    @SubscribeEvent
    public static void plantTooltip(ItemTooltipEvent event) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (!id.getNamespace().equals("immortal_cultivation_mod")) return;
        AlchemyChemistry.Plant plant = AlchemyChemistry.PLANTS.get(id.getPath());
        if (plant == null) return;
        var lines = event.getToolTip();
        // color is never reassigned, so every line added here is tinted.
        boolean color = true;
        for (AlchemyChemistry.Element element : AlchemyChemistry.Element.values()) {
            double value = plant.elements().getOrDefault(element, 0.0);
            if (value == 0) continue;
            MutableComponent line = Component.translatable("alchemy.element." + element.name())
                    .append(": " + PillData.number(value));
            lines.add(plantLine(line, color, switch (element) {
                case FIRE -> 0xCC9C88;
                case WOOD -> 0x9DBE93;
                case EARTH, METAL -> 0xC3B58C;
                case WATER, ICE -> 0x91BBC9;
                case THUNDER, DARK -> 0xB2A0C7;
                case WIND -> 0xA3C6BC;
                case LIGHT -> 0xD0C69E;
            }));
        }
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            double value = plant.effects().getOrDefault(effect, 0.0);
            if (value == 0) continue;
            MutableComponent line = Component.translatable("alchemy.effect." + effect.name())
                    .append(": +" + PillData.number(
                            AlchemyChemistry.percentAmount(effect, value)) + "%");
            lines.add(plantLine(line, color, effect == AlchemyChemistry.Effect.TOXICITY
                    ? 0xCC9C88 : 0xA7BFA0));
        }
        lines.add(plantLine(Component.translatable("alchemy.strength")
                .append(": " + PillData.number(plant.strength())), color, 0xADB4BC));
        lines.add(plantLine(Component.translatable("alchemy.stability")
                .append(": " + PillData.number(plant.stability())), color, 0xADB4BC));
        for (AlchemyChemistry.Trait trait : AlchemyChemistry.Trait.values()) {
            if (plant.traits().contains(trait)) {
                lines.add(plantLine(Component.translatable("alchemy.trait." + trait.name()), color,
                        0xC9B78D));
            }
        }
    }

    /**
     * Applies the RGB tint to the line when color is set, and otherwise returns the line
     * unchanged.
     */
    private static MutableComponent plantLine(MutableComponent line, boolean color, int rgb) {
        return color ? line.withStyle(style -> style.withColor(rgb)) : line;
    }
}
