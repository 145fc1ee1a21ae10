package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.ImmortalCultivationMod;
import com.example.immortal_cultivation_mod.achievement.NoobAchievement;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.DefensePiercingProjectile;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.BlackTortoiseHeartguardMirrorItem;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HeavyIronBracerItem;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.ManifestedWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.RestrictionInsightItem;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenpanItem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.BodyCultivation;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.CultivationShieldSpells;
import com.example.immortal_cultivation_mod.spell.DariBatiJue;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.FentianLifeRenewal;
import com.example.immortal_cultivation_mod.spell.GangtingXiaokongLu;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.HantiBingqin;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;
import com.example.immortal_cultivation_mod.spell.ShixuChiliu;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.example.immortal_cultivation_mod.spell.Weiya;
import com.example.immortal_cultivation_mod.spell.XuanyueSuifengJue;
import com.example.immortal_cultivation_mod.spell.YufengJue;
import com.example.immortal_cultivation_mod.worldgen.HotelStructureManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player's cultivation on the server: syncing, Qi and blood spending, Thoughts, meditation,
 * breakthroughs and the Golden Core quality, plus the per-tick work of the cultivation systems.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ServerEvents {
    /**
     * Persistent-data keys; the prefix keeps them apart from other data on the player.
     */
    private static final String JINDAN_QUALITY = "ImmortalCultivationJindanQuality";
    private static final String PENDING_JINDAN = "ImmortalCultivationPendingJindanBreakthrough";
    private static final String LAST_QI_USE = "ImmortalCultivationLastQiUse";
    /** A player who spent Qi within this many ticks still shows as using it. */
    private static final int QI_USE_WINDOW = 40;
    /**
     * Fixed ids, so re-applying replaces the modifier instead of stacking it.
     */
    private static final ResourceLocation REALM_HEALTH =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "realm_health");
    private static final ResourceLocation REALM_ARMOR =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "realm_armor");
    private static final ResourceLocation PATCHOULI_GUIDE =
            ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final ResourceLocation PATCHOULI_BOOK =
            ResourceLocation.fromNamespaceAndPath("patchouli", "book");
    private static final ResourceLocation MAGIC_RITUAL_GUIDE =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "guide_book");

    private ServerEvents() {
    }

    /**
     * Applies the realm's health and armor (as modifiers over the base, so a set base value
     * stays) and sends the whole cultivation record to the player's client.
     */
    public static void syncPlayerData(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        CultivationLevels.LevelDef def = CultivationLevels.getLevelDef(data.cultivationLevel());
        // Raises the attribute ceilings first; otherwise high realm values would be clamped.
        ImmortalCultivationMod.raiseMaxHealthAttributeLimit();
        ImmortalCultivationMod.raiseArmorAttributeLimit();
        // The bonus is the realm's health above the vanilla base of 20, plus the player's bonus,
        // floored at 0. Example: realm 100 and bonus 10 give +90.
        setModifier(player.getAttribute(Attributes.MAX_HEALTH), REALM_HEALTH, Math.max(0, def.maxHp() - 20 + data.maxHpBonus()));
        setModifier(player.getAttribute(Attributes.ARMOR), REALM_ARMOR, def.armor());
        // Lowering the maximum does not lower current health by itself.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        // A player without a connection still gets the attributes, but no packet is sent.
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundSyncCultivationDataPayload(data,
                    PlayerShieldManager.totalAmount(player), CultivationAccessoryItem.isLivingCorpse(player)));
        }
    }

    private static void setModifier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) return;
        AttributeModifier current = attribute.getModifier(id);
        // Skips the work when the amount is unchanged.
        if (current != null && current.amount() == amount) return;
        // A zero amount removes the modifier rather than keeping a no-op one.
        if (amount == 0) attribute.removeModifier(id);
        else attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Thoughts stay within 0..max. Reaching zero (or touching zero again) brings exhaustion;
     * any Thought left releases the controls already on the player.
     */
    public static void adjustThoughts(Player player, int delta) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Example: max 10, current 8 and delta +5 clamp to 10.
        int thoughts = Math.max(0, Math.min(data.maxThoughts(), data.thoughts() + delta));
        if (thoughts != data.thoughts()) ModAttachments.setData(player, data.withThoughts(thoughts));
        // Exhaustion also comes from a zero delta while at zero. A gain that leaves zero (max 0)
        // triggers neither branch.
        if (thoughts == 0 && delta <= 0) {
            ThoughtControlGuard.applyExhaustion(player);
        } else if (thoughts > 0) {
            ThoughtControlGuard.releaseRecoveredControls(player);
        }
        // Syncs on every call, even when nothing changed.
        if (player instanceof ServerPlayer serverPlayer) syncPlayerData(serverPlayer);
    }

    public static int maxQi(ModAttachments.CultivationData data) {
        // Floored so a negative bonus cannot make the pool negative.
        return Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
    }

    /** Blood-demon cultivators keep a blood pool as deep as their Qi pool. */
    public static int getMaxBlood(Player player) {
        return maxQi(ModAttachments.getData(player));
    }

    /** Qi pays first; a blood-demon cultivator covers the rest with blood. */
    public static boolean canAffordQiOrBlood(ModAttachments.CultivationData data, int cost) {
        // Summed as long so Qi plus blood cannot overflow int.
        long available = data.qi() + (CultivationMethods.isBloodDemon(data.activeCultivationMethod()) ? data.blood() : 0);
        // A zero or negative cost is always affordable.
        return cost <= 0 || available >= cost;
    }

    /** Spends the cost from the given data, which should be the player's current record. */
    public static boolean spendQiOrBlood(Player player, ModAttachments.CultivationData data, int cost) {
        if (cost <= 0) return true;
        if (!canAffordQiOrBlood(data, cost)) return false;
        // Example: 30 Qi and cost 50 take 30 Qi and 20 blood. Without the blood-demon method the
        // check above already requires Qi to cover the cost, so blood is untouched.
        int fromQi = Math.min(data.qi(), cost);
        ModAttachments.setData(player, data.withQi(data.qi() - fromQi).withBlood(data.blood() - (cost - fromQi)));
        // Stamps the game time that isDrawingOrUsingQi reads.
        player.getPersistentData().putLong(LAST_QI_USE, player.level().getGameTime());
        // Only the Qi share is reported, not the blood share.
        SpiritSealSystem.onQiSpent(player, fromQi);
        return true;
    }

    /** A spell cost takes the one-use pill discount, which is spent only when the cast is paid. */
    public static boolean spendSpellQiOrBlood(Player player, ModAttachments.CultivationData data, int cost) {
        double discount = AlchemyEffects.spellDiscount(player);
        // Example: cost 40 and discount 0.25 round to 30.
        int discounted = (int) Math.round(cost * (1.0 - discount));
        if (!spendQiOrBlood(player, data, discounted)) return false;
        // The discount is spent only after payment succeeds, including when it brought the cost to
        // 0.
        if (discount > 0) AlchemyEffects.spendSpellDiscount(player);
        return true;
    }

    /** Per-second upkeep of a held technique. */
    public static boolean spendSustainedQiOrBlood(Player player, ModAttachments.CultivationData data, int cost) {
        return spendQiOrBlood(player, data, cost);
    }

    public static boolean isDrawingOrUsingQi(LivingEntity entity) {
        if (!(entity instanceof Player player)) return false;
        long lastUse = player.getPersistentData().getLong(LAST_QI_USE);
        return ModAttachments.getData(player).isMeditating()
                || lastUse > 0 && player.level().getGameTime() - lastUse <= QI_USE_WINDOW;
    }

    /**
     * Spirit Qi in the air around the player: a base by dimension, 3 for each spirit ore within
     * 4 blocks and 40 near a spirit vein center.
     */
    public static int ambientQiValue(Player player) {
        Level level = player.level();
        // Base Qi is 4 in the Nether, 15 in the End and 8 elsewhere.
        int value = level.dimension() == Level.NETHER ? 4 : level.dimension() == Level.END ? 15 : 8;
        // Being above y 120 adds 4.
        if (player.getY() > 120) value += 4;
        BlockPos origin = player.blockPosition();
        boolean vein = false;
        int ores = 0;
        // Scans a 13x9x13 box, 1521 blocks, on every call. A vein centre anywhere in it counts;
        // ore counts only within Manhattan distance 8.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-6, -4, -6), origin.offset(6, 4, 6))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(ModBlocks.SPIRIT_VEIN_CENTER.get())) vein = true;
            else if (state.is(ModBlocks.SPIRIT_ORE.get()) && pos.distManhattan(origin) <= 8) ores++;
        }
        // Ore is capped at 10 blocks, so at most +30. Example: overworld at y 64, 4 ores and a
        // vein give 8 + 12 + 40 = 60.
        return value + Math.min(10, ores) * 3 + (vein ? 40 : 0);
    }

    public static String getJindanQuality(Player player) {
        // Empty when no quality was ever set.
        return player.getPersistentData().getString(JINDAN_QUALITY);
    }

    public static void setJindanQuality(Player player, String quality) {
        player.getPersistentData().putString(JINDAN_QUALITY, quality);
    }

    /**
     * Ready means full progress for the stage, a full Qi pool and a method that still leads on.
     * The step into Golden Core opens the formation challenge instead of rolling; a major realm
     * otherwise takes a breakthrough pill. An active tribulation blocks every attempt.
     */
    public static void tryBreakthrough(ServerPlayer player) {
        // The pending flag holds while the formation screen is open, so further attempts cannot
        // reopen it.
        if (JindanTribulation.isActive(player) || player.getPersistentData().getBoolean(PENDING_JINDAN)) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        String level = data.cultivationLevel();
        String next = CultivationLevels.getNextStage(level);
        // The last stage has no next stage, and mortals cannot break through.
        if (next == null || CultivationLevels.isMortal(level)) return;
        // max(1, ...) still asks for at least 1 Qi when the pool is 0.
        if (data.cultivationProgress() < CultivationLevels.getTotalQiNeeded(level) || data.qi() < Math.max(1, maxQi(data))
                || CultivationMethods.isAtOrPastLimit(data.activeCultivationMethod(), level)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.breakthrough_not_ready"), true);
            return;
        }
        // Recorded only once every readiness check has passed.
        DaoGuidanceObservations.record(player, "breakthrough_attempt");
        // This step takes no pill and no roll; completeJindanBreakthrough settles it when the
        // screen reports back.
        if ("金丹前期".equals(next)) {
            player.getPersistentData().putBoolean(PENDING_JINDAN, true);
            PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundOpenJindanBreakthroughPayload());
            return;
        }
        if (CultivationLevels.needsBreakthroughPill(level)) {
            // Takes the first pill in the main inventory. The pill is used up before the roll, so
            // a failed attempt still costs it.
            ItemStack pill = player.getInventory().items.stream()
                    .filter(stack -> stack.is(ModItems.BREAKTHROUGH_PILL.get())).findFirst().orElse(ItemStack.EMPTY);
            if (pill.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.breakthrough_needs_pill"), true);
                return;
            }
            pill.shrink(1);
        }
        if (player.getRandom().nextFloat() < CultivationLevels.getBreakthroughFailChance(data.luck(), level)) {
            // A failed attempt scatters half the stage's progress and the gathered Qi.
            ModAttachments.setData(player, data.withCultivationProgress(data.cultivationProgress() / 2).withQi(data.qi() / 2));
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.breakthrough_failed"));
            MysteriousRingItem.onBreakthroughFailure(player);
            syncPlayerData(player);
            return;
        }
        // Health is refilled after advance has synced, so it fills to the new maximum.
        advance(player, data, next);
        player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.breakthrough_success",
                CultivationLevels.displayName(next)));
        player.setHealth(player.getMaxHealth());
    }

    private static void advance(ServerPlayer player, ModAttachments.CultivationData data, String next) {
        // Progress starts over at the new stage, and meditation stops.
        ModAttachments.setData(player, data.withCultivationLevel(next).withCultivationProgress(0L).withMeditating(false));
        // data still holds the old stage, which is passed as the level left behind.
        MysteriousRingItem.onBreakthroughSuccess(player, data.cultivationLevel(), next);
        syncPlayerData(player);
    }

    /**
     * Result of the Golden Core formation screen: a negative scale is a failed formation, which
     * costs half the progress; a success (scale 1.0 for a flawless core up to 1.75) forms the
     * core at the matching quality and starts its tribulation.
     */
    public static void completeJindanBreakthrough(ServerPlayer player, float qualityScale, int pressure, int rotations) {
        // Only valid after tryBreakthrough set the flag. The flag is cleared first, so a result
        // can be applied once.
        if (!player.getPersistentData().getBoolean(PENDING_JINDAN) || JindanTribulation.isActive(player)) return;
        player.getPersistentData().remove(PENDING_JINDAN);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Unlike an ordinary failure, this keeps the gathered Qi.
        if (qualityScale < 0) {
            ModAttachments.setData(player, data.withCultivationProgress(data.cultivationProgress() / 2));
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.breakthrough_failed"));
            MysteriousRingItem.onBreakthroughFailure(player);
            syncPlayerData(player);
            return;
        }
        // A lower scale is better: 1.0 gives jipin, 1.2 shangpin, 1.4 zhongpin and 1.6 xiapin.
        String quality = qualityScale <= 1.1F ? "jipin" : qualityScale <= 1.3F ? "shangpin"
                : qualityScale <= 1.5F ? "zhongpin" : "xiapin";
        // Only the worst band triggers this.
        if (qualityScale > 1.5F) MysteriousRingItem.onBreakthroughAttemptPoor(player);
        // Quality is stored before advancing, and the tribulation starts after.
        setJindanQuality(player, quality);
        advance(player, data, "金丹前期");
        JindanTribulation.start(player, quality);
    }

    /** Any spirit stone restores Qi to ritual plates: 1, 10 or 100; the infinite one never runs out. */
    public static int magicRitualSpiritStoneRestoreAmount(ResourceLocation itemId) {
        // Items from other namespaces restore nothing.
        if (itemId == null || !"immortal_cultivation_mod".equals(itemId.getNamespace())) return 0;
        return switch (itemId.getPath()) {
            case "spirit_stone" -> 1;
            case "medium_spirit_stone" -> 10;
            // The infinite stone restores as much as a high one; isInfiniteMagicRitualSpiritStone
            // says it is not used up.
            case "high_spirit_stone", "infinite_spirit_stone" -> 100;
            default -> 0;
        };
    }

    public static boolean isInfiniteMagicRitualSpiritStone(ResourceLocation itemId) {
        return itemId != null && "immortal_cultivation_mod".equals(itemId.getNamespace())
                && "infinite_spirit_stone".equals(itemId.getPath());
    }

    /** The Patchouli book of formations; empty when Patchouli is not installed. */
    @SuppressWarnings("unchecked")
    public static ItemStack createMagicRitualGuide() {
        Item book = BuiltInRegistries.ITEM.get(PATCHOULI_GUIDE);
        DataComponentType<?> component = BuiltInRegistries.DATA_COMPONENT_TYPE.get(PATCHOULI_BOOK);
        // The item registry answers air for an unknown id, so air is checked along with null.
        if (book == null || book == Items.AIR || component == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(book);
        // The cast assumes Patchouli's component holds a ResourceLocation.
        stack.set((DataComponentType<ResourceLocation>) component, MAGIC_RITUAL_GUIDE);
        return stack;
    }

    /**
     * The protective jade pendant saves its owner after the tribulation dolls and before Luck;
     * failing it, a worn soul anchor pearl holds the soul in the body, which rises as a living corpse.
     */
    @SubscribeEvent
    public static void onLethalDamage(LivingDeathEvent event) {
        // The pendant is tried first. The pearl is tried only when the player is not already a
        // living corpse. An earlier cancellation skips both, so nothing is spent twice.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && (IdentityItems.tryUseProtectivePendant(player) || !CultivationAccessoryItem.isLivingCorpse(player)
                && CultivationAccessoryItem.hasSoulAnchorPearl(player) && CultivationAccessoryItem.tryBecomeLivingCorpse(player))) {
            event.setCanceled(true);
        }
    }

    /**
     * Dying during the Golden Core tribulation cracks the core; a canceled death is no death.
     * The killer's kill records are kept here too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // LOWEST priority, so this runs only when no listener has saved the entity.
        if (event.isCanceled()) return;
        // Kill credit goes to the attacker NpcProfile finds behind the source.
        if (NpcProfile.damageAttacker(event.getSource()) instanceof ServerPlayer killer) {
            if (event.getEntity() instanceof CultivationNpc) IdentityItems.recordNpcKill(killer);
            if (event.getEntity() instanceof PathfinderMob mob) NpcProfile.grantWantedReward(mob, killer);
            MysteriousRingItem.onEntityKilled(killer, event.getEntity());
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        JindanTribulation.failOnDeath(player);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.isMeditating()) ModAttachments.setData(player, data.withMeditating(false));
        // A formation screen left open at death no longer counts.
        player.getPersistentData().remove(PENDING_JINDAN);
        if (CultivationAccessoryItem.isLivingCorpse(player)) CultivationAccessoryItem.clearLivingCorpse(player);
        NoobAchievement.recordDeath(player);
    }

    /** The attachment copies itself; the persistent-data state of each system is carried here. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player copy = event.getEntity();
        // Copied only when set, so a player without a quality stays without one.
        if (original.getPersistentData().contains(JINDAN_QUALITY)) setJindanQuality(copy, getJindanQuality(original));
        QiInfusedWeapon.copyPersistentData(original, copy);
        ZhenpanItem.copyPersistentData(original, copy);
        JindanCreativeFlight.copyPersistentData(original, copy);
        BodyCultivation.copyPersistentData(original, copy);
        NoobAchievement.copyPersistentData(original, copy);
        RestrictionInsightItem.copyHints(original, copy);
        IdentityItems.copyPlayerIdentity(original, copy);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            JindanCreativeFlight.resetControlSync(player);
            syncPlayerData(player);
            ModPayloads.syncDebugEyeState(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            JindanCreativeFlight.resetControlSync(player);
            syncPlayerData(player);
            // Health is filled after the sync has set the realm maximum.
            player.setHealth(player.getMaxHealth());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Attributes and data are sent again after a dimension change.
        if (event.getEntity() instanceof ServerPlayer player) syncPlayerData(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CombatStateManager.onLogout(player);
            // A tribulation does not survive logging out.
            JindanTribulation.clear(player);
        }
    }

    /**
     * Friendly fire of a cultivation NPC and a spar partner's hit before the countdown ends are
     * dropped; a reflected projectile, a sharpened weapon
     * and an undead attacker's buffs scale the raw hit before any other listener reduces it, and
     * an undead target judges its staggers on that raw hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.level().isClientSide) return;
        // The partner test applies only to a living attacker in a spar pair during the countdown;
        // non-combat NPC damage is dropped on its own.
        if (NpcProfile.isNonCombatNpcDamage(source, target) || NpcProfile.damageAttacker(source) instanceof LivingEntity partner
                && NpcProfile.isSparPair(target, partner) && NpcProfile.isSparCountdown(target)) {
            event.setCanceled(true);
            return;
        }
        // Reflection is applied first, so the later steps scale the reflected amount.
        float amount = CultivationShieldSpells.reflectedDamage(source, event.getAmount());
        if (source.getEntity() instanceof LivingEntity attacker) {
            // Sharpening counts only for direct melee.
            if (UndeadAbilitySystem.isDirectMelee(source, attacker)) {
                amount = IdentityItems.adjustSharpenedDamage(attacker.getMainHandItem(), target, amount);
            }
            amount = UndeadAbilitySystem.adjustOutgoingDamage(attacker, target, source, amount);
        }
        // The target's undead adjustment comes last, on the attacker-adjusted hit.
        event.setAmount(UndeadAbilitySystem.adjustIncomingDamage(target, source, amount));
    }

    /** The cultivation methods' own bonuses and reductions, between the raw hit and the shields. */
    @SubscribeEvent
    public static void onIncomingDamageMethods(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.level().isClientSide) return;
        float amount = DariBatiJue.adjustIncomingDamage(target, source, event.getAmount());
        amount = GangtingXiaokongLu.adjustIncomingDamage(target, source, amount);
        event.setAmount(XuanyueSuifengJue.adjustIncomingDamage(target, source, amount));
    }

    /**
     * Last of the incoming listeners: a held block stops the hit; then the domain, the shield
     * spells, the heartguard mirror and the talisman shields soak up what is left (a guan_ling
     * share passes them all, and a hit from the shield-breaker ring's wearer shatters them), the
     * absorbed part wearing posture like a block. What gets through meets the attacker's armor
     * penetration or a piercing projectile's bypass.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamageShields(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        float amount = event.getAmount();
        // A hit of zero or less reaches neither blocks nor shields.
        if (target.level().isClientSide || amount <= 0.0F) return;
        ServerPlayer player = target instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        // A block cancels the whole hit, so no shield or posture is spent.
        if (player != null && CombatStateManager.blockIncomingAttack(player, source, amount)) {
            MysteriousRingItem.onBlockedAttack(player, amount);
            event.setCanceled(true);
            return;
        }
        // A shield-breaker hit treats the whole amount as piercing. Otherwise FateCombat decides
        // the piercing share.
        float piercing = breakShields(source.getEntity(), target, player) ? amount : FateCombat.shieldPiercing(source, amount);
        // Only the non-piercing part meets the domain, then the wave shield.
        float shielded = DielangShield.absorb(target, CultivationShieldSpells.absorbDomain(target, source, amount - piercing));
        if (player != null) {
            shielded = CultivationShieldSpells.absorbPersonal(player, source, shielded);
            shielded = BlackTortoiseHeartguardMirrorItem.protectFromIncomingDamage(player, source, shielded);
            shielded = UtilityTalismanItem.absorbTalismanShields(player, shielded);
            // Posture wears by what the shields soaked. Example: 20 in, 5 piercing and 3 left
            // gives 12.
            CombatStateManager.addBlockedPosture(player, amount - piercing - shielded);
        }
        // The stronger of the two armor bypasses applies.
        event.setAmount(WhipItem.armorPenetratingRawDamage(target, shielded + piercing, Math.max(XuanyueSuifengJue.armorPenetration(source.getEntity()),
                DefensePiercingProjectile.defenseBypass(source))));
    }

    /**
     * The shield-breaker ring: a hit from its wearer on a shielded target shatters the wave shield,
     * the shield spells and the heartguard mirror, and passes whatever shield is left.
     */
    private static boolean breakShields(Entity attacker, LivingEntity target, ServerPlayer player) {
        // A target without shields leaves the ring idle; a non-player can only hold the wave
        // shield.
        boolean shielded = DielangShield.hasShield(target) || player != null && PlayerShieldManager.totalAmount(player) > 0.0F;
        if (!shielded || !(attacker instanceof LivingEntity wearer) || !CultivationAccessoryItem.hasShieldBreaker(wearer)) return false;
        DielangShield.clear(target);
        if (player != null) {
            CultivationShieldSpells.clear(player);
            BlackTortoiseHeartguardMirrorItem.clear(player);
        }
        // The observation is recorded only for player wearers.
        if (wearer instanceof ServerPlayer ringWearer) DaoGuidanceObservations.record(ringWearer, "ring_triggered");
        return true;
    }

    /**
     * A hit that would bring a spar partner to 1 health settles the spar instead. Life force of
     * the Changqing method is the last guard, judged on the damage after armor; a hit that would
     * still leave the player near death lets the ring teleport them away.
     */
    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        // Example: 5 health and a 4.5 hit leave 0.5, which settles the spar and zeroes the hit.
        if (NpcProfile.damageAttacker(event.getSource()) instanceof LivingEntity partner
                && target.getHealth() - event.getNewDamage() <= 1.0F && NpcProfile.isSparPair(target, partner)) {
            NpcProfile.finishSpar(target, partner);
            event.setNewDamage(0.0F);
        }
        if (target instanceof ServerPlayer player) {
            // Runs after the spar check, so a settled spar passes 0 here.
            event.setNewDamage(ChangqingJue.absorbWithLifeForce(player, event.getNewDamage()));
            // The teleport judges the hit left after life force.
            if (MysteriousRingItem.tryEmergencyTeleport(player, event.getSource(), event.getNewDamage())) event.setNewDamage(0.0F);
        }
    }

    /**
     * Posture, combat state, the ring's remarks and the methods' on-hit effects follow each hit
     * that landed; a Dao companion turns on whoever hurt its player.
     */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide) return;
        LivingEntity attacker = NpcProfile.damageAttacker(event.getSource());
        float damage = event.getNewDamage();
        // A fully blocked hit still counts as hostile.
        if (attacker != null && (damage > 0.0F || event.getBlockedDamage() > 0.0F)) {
            CombatStateManager.recordHostileAction(attacker, target);
        }
        if (target instanceof ServerPlayer player) {
            CombatStateManager.applyPostDamage(player, event.getSource(), damage, event.getBlockedDamage());
            MysteriousRingItem.onPlayerDamaged(player, attacker, event.getSource(), damage);
            // Self-inflicted damage does not turn the companion.
            if (attacker != null && attacker != player && damage > 0.0F) NpcProfile.defendDaoCompanion(player, attacker);
        }
        if (attacker instanceof ServerPlayer player) {
            MysteriousRingItem.onPlayerDamagedEnemy(player, target, damage);
            DariBatiJue.onMeleeDamageApplied(player, target, event.getSource(), damage);
            GangtingXiaokongLu.onDamageApplied(player, target, event.getSource(), damage);
        }
        if (attacker != null && UndeadAbilitySystem.isDirectMelee(event.getSource(), attacker)) {
            XuanyueSuifengJue.onMeleeDamageApplied(attacker, target, event.getSource(), damage);
        }
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The shield multiplier applies before the undead adjustment.
            event.setStrength(event.getStrength() * CultivationShieldSpells.knockbackMultiplier(player));
        }
        UndeadAbilitySystem.adjustKnockback(event.getEntity(), event);
    }

    /**
     * A living corpse is not healed by ordinary healing, only through its undead abilities; undead
     * poisons and fires cut the healing of everyone else.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        if (entity instanceof ServerPlayer player && CultivationAccessoryItem.blocksHealing(player)) event.setCanceled(true);
        else event.setAmount(event.getAmount() * UndeadAbilitySystem.healingMultiplier(entity));
    }

    /** Summoned copies and no-loot undead leave nothing behind. */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (UndeadAbilitySystem.suppressDrops(event.getEntity())) event.setCanceled(true);
    }

    /**
     * A teleport item used in combat is channelled instead of used at once. Food with poison in
     * the off hand is poisoned, a weapon with a care stone there is repaired or sharpened, and
     * Blood or a blood crystal feeds the blood pool (a living corpse's grudge); sneaking uses the
     * whole stack.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItemStack();
        // One for Blood, five for a blood crystal, zero for anything else.
        int bloodPerItem = stack.is(ModItems.BLOOD.get()) ? 1 : stack.is(ModItems.BLOOD_CRYSTAL.get()) ? 5 : 0;
        // Short-circuits: the first handler that takes the click wins, and teleport interception
        // comes first.
        if (CombatStateManager.interceptTeleportUse(player, event.getHand(), stack)
                || IdentityItems.poisonHeldFood(player, event.getHand())
                || IdentityItems.useWeaponCareStone(player, event.getHand())
                || CultivationAccessoryItem.consumeBloodItem(player, stack, bloodPerItem, player.isShiftKeyDown())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    @SubscribeEvent
    public static void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!event.getEntity().level().isClientSide) IdentityItems.applyPoisonedFoodEffect(event.getEntity(), event.getItem());
    }

    /** Containers of a locked dead ruin stay shut. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player
                && DeadRuinProtection.preventProtectedInteraction(level, event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    /** Creative players break a block on the click itself, so a locked dead ruin is guarded at both steps. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player
                && DeadRuinProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player
                && DeadRuinProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    /** Blocks placed in a locked dead ruin are remembered so they can be broken again. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // LOWEST priority so cancellations by other listeners are seen; a cancelled placement is
        // not recorded.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiPlace) {
            // Multi-block placements record every replaced position.
            multiPlace.getReplacedBlockSnapshots().forEach(snapshot -> DeadRuinProtection.recordPlacedBlock(level, snapshot.getPos()));
        } else {
            DeadRuinProtection.recordPlacedBlock(level, event.getPos());
        }
    }

    /**
     * Per-tick work on other entities: held projectiles, loose artifacts, living-entity marks,
     * whisk bindings, spirit seals, the wave shield's look and the undead's abilities.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        // The else-if chain gives each entity a single branch.
        if (entity instanceof Projectile projectile) {
            CultivationShieldSpells.interceptProjectile(projectile);
        } else if (entity instanceof ItemEntity item) {
            ManifestedWeaponItem.recoverDropped(item);
            // Recovery can remove the item, and a removed one is skipped.
            if (!item.isRemoved()) QiPouchStorage.tickLinkedItemEntity(item);
        } else if (entity instanceof LivingEntity living) {
            UndeadAbilitySystem.tickEntityState(living);
            WhipItem.tickWallImpact(living);
            HanlanNingyuanJing.tickDampVfx(living);
            FireballTalismanProjectileEntity.tickTalismanEffects(living);
            FuchenItem.tick(living);
            SpiritSealSystem.tick(living);
            // The shield visual refreshes once a second.
            if (living.tickCount % 20 == 0 && DielangShield.hasShield(living)) {
                // The client check above means this is the server's level.
                NativeSpellEffects.waterShield((ServerLevel) living.level(), living, DielangShield.stacks(living));
            }
            // Only entities that are both pathfinders and cultivation NPCs.
            if (living instanceof PathfinderMob npc && living instanceof CultivationNpc) XuanyueSuifengJue.tickNpc(npc);
            if (UndeadControl.hasUndeadPowers(living)) UndeadAbilitySystem.tickUndead(living);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // A removed player gets no tick work.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isRemoved()) return;
        JindanTribulation.tick(player);
        CombatStateManager.tick(player);
        CombatStateManager.lockMovement(player);
        JindanCreativeFlight.tick(player);
        CultivationShieldSpells.tick(player);
        ChangqingJue.tick(player);
        ShixuChiliu.tick(player);
        DariBatiJue.tick(player);
        GangtingXiaokongLu.tick(player);
        XuanyueSuifengJue.tick(player);
        Weiya.tick(player);
        YufengJue.tick(player);
        HantiBingqin.tick(player);
        FentianLifeRenewal.tick(player);
        MethodQiParticleEffects.tick(player);
        BlackTortoiseHeartguardMirrorItem.tick(player);
        MysteriousRingItem.tick(player);
        IdentityItems.tickIdentityProgress(player);
        IdentityItems.tickQiRecovery(player);
        CultivationAccessoryItem.tickPlayer(player);
        HeavyIronBracerItem.syncOffhandCompanion(player);
        QiInfusedWeapon.tickAutoChannel(player);
        UtilityTalismanItem.tickPlayer(player);
        ManifestedWeaponItem.tickPlayer(player);
        QiPouchWorld.tickPlayer(player);
        NoobAchievement.tick(player);
        // Qi is gathered once a second, and only while alive.
        if (player.tickCount % 20 == 0 && player.isAlive()) gatherQi(player);
        // Ruin and hotelkeeper checks run every 5 seconds.
        if (player.tickCount % 100 == 0) {
            DeadRuinProtection.ensureNear(player);
            HotelStructureManager.ensureHotelkeeperNear(player);
        }
    }

    /**
     * Once a second: Qi flows back slowly on its own and much faster while meditating, where the
     * ambient Qi also feeds the stage's progress (when the method still allows it).
     */
    private static void gatherQi(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Mortals neither regain nor gather Qi.
        if (CultivationLevels.isMortal(data.cultivationLevel())) return;
        int maxQi = maxQi(data);
        int ambient = ambientQiValue(player);
        boolean meditating = data.isMeditating();
        ModAttachments.CultivationData updated = data;
        // Regeneration runs only below the maximum and stops while a shield spell blocks it.
        if (data.qi() < maxQi && !CultivationShieldSpells.blocksNaturalQiRegen(player)) {
            // Example: ambient 20 and max 1000 give 2 + 5 + 5 = 12 while meditating, and 1 + 1 = 2
            // otherwise.
            int regen = meditating ? 2 + ambient / 4 + maxQi / 200 : 1 + maxQi / 1000;
            // The percent is applied in integers: a 50% bonus turns 12 into 18.
            regen = regen * (100 + WeaponRestrictionSystem.heldQiRegenBonusPercent(player)) / 100;
            regen = ChangqingJue.adjustQiRegen(player, SpiritSealSystem.adjustNaturalQiRegen(player, regen));
            updated = updated.withQi(Math.min(maxQi, data.qi() + regen));
        }
        long needed = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
        // Progress still grows with a full Qi pool while meditating, up to the stage's
        // requirement.
        if (meditating && data.cultivationProgress() < needed
                && CultivationMethods.canGainProgress(data.activeCultivationMethod(), data.cultivationLevel())) {
            // 10 plus ambient before pill effects.
            int gain = AlchemyEffects.cultivationGain(player, 10 + ambient);
            // Capped at the requirement so the stage never overfills.
            updated = updated.withCultivationProgress(Math.min(needed, data.cultivationProgress() + gain));
            // The method run while meditating grows in proficiency with each gain.
            if (!data.activeCultivationMethod().isEmpty()) {
                updated = updated.withAddedMethodProficiency(data.activeCultivationMethod(),
                        CultivationAccessoryItem.proficiencyMultiplier(player));
            }
        }
        // Written and synced only when a branch above replaced the record.
        if (updated != data) {
            ModAttachments.setData(player, updated);
            syncPlayerData(player);
        }
    }
}
