/*
 * Defines the cultivation mod's pill, identity token, protective pendant and poison items, plus
 * static server-side helpers for player identity, pendant revival, food poisoning, timed qi
 * recovery and weapon care stones. Identity and its progress counters live in the player's
 * persistent NBT. Counters grow, and an identity can be earned, only while the stored identity is
 * wandering_cultivator, so each player earns at most one identity this way. Qi pills seed recovery
 * keys that tickQiRecovery counts down and clears. Grindstones write a bonus percent and hit count
 * into a weapon's custom data; adjustSharpenedDamage spends those charges and weaponBuffTooltip
 * reads them.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class IdentityItems {
    /**
     * Persistent-data keys for an active qi pill: ticks left in the window and qi added at each
     * 20-tick step. Both are removed when the countdown ends.
     */
    private static final String RECOVERY_TICKS = "immortal_cultivation_mod.qi_recovery_ticks";
    private static final String RECOVERY_RATE = "immortal_cultivation_mod.qi_recovery_rate";
    /**
     * Weapon custom-data keys for a grindstone buff: bonus percent, charges left, and the game
     * time of the last hit that spent a charge.
     */
    private static final String BUFF_PERCENT = "immortal_cultivation_mod.sharpen_percent";
    private static final String BUFF_HITS = "immortal_cultivation_mod.sharpen_hits";
    private static final String BUFF_LAST_HIT = "immortal_cultivation_mod.sharpen_last_hit";

    /**
     * Persistent-data key for the player's identity string. ensurePlayerIdentity normalizes it,
     * and copyPlayerIdentity carries it to a copied player.
     */
    public static final String PLAYER_IDENTITY = "ImmortalCultivationPlayerIdentity";
    /**
     * Method-proficiency key that recordSuccessfulForging raises by one per forge. At
     * CRAFT_PROFICIENCY_REQUIRED or more it earns artifact_cultivator.
     */
    public static final String FORGING_PROFICIENCY = "craft_forging";

    /**
     * Progress counters that only grow while the player is a wandering_cultivator.
     * copyPlayerIdentity copies them to a new player.
     */
    private static final String SWORD_SWINGS = "ImmortalCultivationSwordSwings";
    private static final String SABER_SWINGS = "ImmortalCultivationSaberSwings";
    private static final String MELEE_SWINGS = "ImmortalCultivationMeleeSwings";
    private static final String NPC_KILLS = "ImmortalCultivationNpcKills";
    /**
     * Swing state from the previous call, which trackWeaponSwing uses to detect the start of a new
     * swing. These two keys are not copied by copyPlayerIdentity.
     */
    private static final String WAS_SWINGING = "ImmortalCultivationWasSwinging";
    private static final String LAST_SWING_TIME = "ImmortalCultivationLastSwingTime";
    /**
     * All thresholds are compared with >=. So the 1000th qualifying swing, the 50th kill or a
     * proficiency of 10 triggers the change.
     */
    private static final int WEAPON_SWINGS_REQUIRED = 1000;
    private static final int NPC_KILLS_REQUIRED = 50;
    private static final int CRAFT_PROFICIENCY_REQUIRED = 10;
    /**
     * Boolean custom-data flag that marks a food item as poisoned.
     */
    private static final String POISONED_FOOD = "immortal_cultivation_mod.lethal_poison";

    private IdentityItems() {
    }

    /**
     * Pill that sets food level and saturation to 20 when used and reports the consumption to
     * FateCrafting.
     */
    public static final class BiguPillItem extends LegacyPillItem {
        public BiguPillItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Only the server changes food data and the stack. The client just returns
            // sidedSuccess, so both sides treat the use as successful.
            if (!level.isClientSide) {
                if (player instanceof ServerPlayer serverPlayer) FateCrafting.consumedPill(serverPlayer, stack);
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0F);
                consumeOne(player, stack);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    /**
     * Pill that opens a 100-tick qi recovery window. The qi added at each step comes from
     * FateCrafting.pillRate, given the stack and this item's base rate.
     */
    public static final class QiRecoveryPillItem extends Item {
        private final int qiPerSecond;

        public QiRecoveryPillItem(Properties properties, int qiPerSecond) {
            super(properties);
            this.qiPerSecond = qiPerSecond;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                // Using another pill resets the window to 100 and overwrites the rate, so pills do
                // not stack. If tickQiRecovery runs once per tick, a window spans five multiples
                // of 20 and so grants qi five times.
                serverPlayer.getPersistentData().putInt(RECOVERY_TICKS, 100);
                serverPlayer.getPersistentData().putInt(RECOVERY_RATE, FateCrafting.pillRate(stack, qiPerSecond));
                FateCrafting.consumedPill(serverPlayer, stack);
                consumeOne(player, stack);
                // The message shows the base qiPerSecond, not the value returned by pillRate.
                serverPlayer.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.qi_recovery_started", qiPerSecond), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    /**
     * Sets the player's identity outright, with no wandering_cultivator check. The stack is never
     * consumed.
     */
    public static final class IdentityTokenItem extends Item {
        private final String identity;

        public IdentityTokenItem(Properties properties, String identity) {
            super(properties);
            this.identity = identity;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (!level.isClientSide) {
                player.getPersistentData().putString(PLAYER_IDENTITY, identity);
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.identity_set",
                        Component.translatable("screen.immortal_cultivation_mod.npc.identity." + identity)), true);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    /**
     * GeckoLib-rendered curio. tryUseProtectivePendant consumes one of these to keep a player
     * alive.
     */
    public static final class ProtectivePendantItem extends Item implements GeoItem, ICurioItem {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        public ProtectivePendantItem(Properties properties) {
            super(properties);
        }

        @Override
        public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
            // The renderer is built lazily on the first request and then reused by this provider.
            consumer.accept(new GeoRenderProvider() {
                private ProtectiveJadePendantItemRenderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                    if (renderer == null) renderer = new ProtectiveJadePendantItemRenderer();
                    return renderer;
                }
            });
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public boolean canEquip(SlotContext slotContext, ItemStack stack) {
            return "waist_accessory".equals(slotContext.identifier());
        }
    }

    /**
     * Has only a tooltip of its own. poisonHeldFood uses it from the off hand.
     */
    public static final class LethalPoisonItem extends Item {
        public LethalPoisonItem(Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.lethal_poison"));
        }
    }

    /**
     * Keys missing on the original are left untouched on the copy rather than written as zero. The
     * swing-detection state is not carried over.
     */
    public static void copyPlayerIdentity(Player original, Player copy) {
        if (original.getPersistentData().contains(PLAYER_IDENTITY)) {
            copy.getPersistentData().putString(PLAYER_IDENTITY, original.getPersistentData().getString(PLAYER_IDENTITY));
        }
        copyIntProgress(original, copy, SWORD_SWINGS);
        copyIntProgress(original, copy, SABER_SWINGS);
        copyIntProgress(original, copy, MELEE_SWINGS);
        copyIntProgress(original, copy, NPC_KILLS);
    }

    /**
     * Normalizes the stored value, falls back to wandering_cultivator when the result is blank,
     * and writes it back. Because isWanderingCultivator calls this, the key is present after any
     * identity check.
     */
    public static String ensurePlayerIdentity(Player player) {
        CompoundTag tag = player.getPersistentData();
        String identity = NpcProfile.normalizeIdentity(tag.getString(PLAYER_IDENTITY));
        if (identity.isBlank()) identity = "wandering_cultivator";
        tag.putString(PLAYER_IDENTITY, identity);
        return identity;
    }

    /**
     * Swing tracking runs on every call so the swing state stays current. The skill check runs
     * only when tickCount is a multiple of 20 and no swing identity was just earned. Any change is
     * synced once.
     */
    public static void tickIdentityProgress(ServerPlayer player) {
        boolean identityChanged = trackWeaponSwing(player);
        if (!identityChanged && player.tickCount % 20 == 0) identityChanged = tryEarnSkillIdentity(player);
        if (identityChanged) ServerEvents.syncPlayerData(player);
    }

    /**
     * Kills are counted only while the player is wandering. From the 50th kill on,
     * setEarnedIdentity is tried and the sync happens only if it succeeds.
     */
    public static void recordNpcKill(ServerPlayer player) {
        if (!isWanderingCultivator(player)) return;
        int kills = increment(player.getPersistentData(), NPC_KILLS);
        if (kills >= NPC_KILLS_REQUIRED && setEarnedIdentity(player, "demonic_cultivator")) {
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * Proficiency is added for any identity. The sync is unconditional because the attachment data
     * changed even when no identity was earned.
     */
    public static void recordSuccessfulForging(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player)
                .withAddedMethodProficiency(FORGING_PROFICIENCY, 1);
        ModAttachments.setData(player, data);
        tryEarnSkillIdentity(player);
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Returns true only when this swing earned a new identity.
     */
    private static boolean trackWeaponSwing(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        boolean swinging = player.swinging;
        int swingTime = player.swingTime;
        // A new swing begins when swinging starts or the swing timer has reset since the last tick
        boolean startedSwing = swinging && (!tag.getBoolean(WAS_SWINGING) || swingTime < tag.getInt(LAST_SWING_TIME));
        // State is stored before any early return, so detection stays correct on later ticks
        // whether or not this swing counts. Example: last stored time 5 while swinging, now 0,
        // means a new swing.
        tag.putBoolean(WAS_SWINGING, swinging);
        tag.putInt(LAST_SWING_TIME, swingTime);
        // Players with another identity keep updating the swing state but never count swings.
        if (!startedSwing || !isWanderingCultivator(player)) return false;

        // swingingArm can be null, and the main hand is assumed then.
        InteractionHand hand = player.swingingArm == null ? InteractionHand.MAIN_HAND : player.swingingArm;
        ItemStack weapon = player.getItemInHand(hand);
        if (!QiInfusedWeapon.isWeapon(weapon)) return false;

        // Every weapon swing counts toward body_cultivator. Saber is tested before sword, so a
        // path that matches both counts only as a saber swing.
        int meleeSwings = increment(tag, MELEE_SWINGS);
        if (isSaberWeapon(weapon)) {
            int saberSwings = increment(tag, SABER_SWINGS);
            if (saberSwings >= WEAPON_SWINGS_REQUIRED && setEarnedIdentity(player, "saber_cultivator")) return true;
        } else if (isSwordWeapon(weapon)) {
            int swordSwings = increment(tag, SWORD_SWINGS);
            if (swordSwings >= WEAPON_SWINGS_REQUIRED && setEarnedIdentity(player, "sword_cultivator")) return true;
        }
        // Reached when no weapon identity was set on this swing. setEarnedIdentity re-checks the
        // identity, so body_cultivator cannot replace an identity that is already set.
        return meleeSwings >= WEAPON_SWINGS_REQUIRED && setEarnedIdentity(player, "body_cultivator");
    }

    /**
     * Forging is checked before the spell, so a player who qualifies for both becomes
     * artifact_cultivator.
     */
    private static boolean tryEarnSkillIdentity(ServerPlayer player) {
        if (!isWanderingCultivator(player)) return false;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.methodProficiency(FORGING_PROFICIENCY) >= CRAFT_PROFICIENCY_REQUIRED) {
            return setEarnedIdentity(player, "artifact_cultivator");
        }
        if (data.spellProficiency("kongshi_shu") >= CRAFT_PROFICIENCY_REQUIRED) {
            return setEarnedIdentity(player, "corpse_cultivator");
        }
        return false;
    }

    /**
     * Writes the identity and notifies the player only while they are still wandering_cultivator.
     * Returns whether the identity changed.
     */
    private static boolean setEarnedIdentity(ServerPlayer player, String identity) {
        if (!isWanderingCultivator(player)) return false;
        player.getPersistentData().putString(PLAYER_IDENTITY, identity);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.identity_set",
                Component.translatable("screen.immortal_cultivation_mod.npc.identity." + identity)), true);
        return true;
    }

    private static boolean isWanderingCultivator(Player player) {
        return "wandering_cultivator".equals(ensurePlayerIdentity(player));
    }

    /**
     * Used for swing counting. It accepts the vanilla sword tag or a registry path containing
     * sword, equal to jian, or ending in _jian.
     */
    private static boolean isSwordWeapon(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return stack.is(ItemTags.SWORDS) || path.contains("sword") || path.equals("jian") || path.endsWith("_jian");
    }

    /**
     * Path-only test: dao, a dao_ prefix, a _dao suffix, or containing saber.
     */
    private static boolean isSaberWeapon(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.equals("dao") || path.startsWith("dao_") || path.endsWith("_dao") || path.contains("saber");
    }

    /**
     * A missing key reads as 0, so the first call stores 1. At Integer.MAX_VALUE the value is
     * returned unchanged instead of wrapping.
     */
    private static int increment(CompoundTag tag, String key) {
        int value = tag.getInt(key);
        if (value < Integer.MAX_VALUE) {
            value++;
            tag.putInt(key, value);
        }
        return value;
    }

    private static void copyIntProgress(Player original, Player copy, String key) {
        if (original.getPersistentData().contains(key)) {
            copy.getPersistentData().putInt(key, original.getPersistentData().getInt(key));
        }
    }

    /**
     * Searches the main inventory first, then curios. On success it uses one pendant outside
     * creative mode, sets health to 1, clears all effects, adds HEAL with amplifier 4 and notifies
     * the client. It returns false, changing nothing, when no pendant is found.
     */
    public static boolean tryUseProtectivePendant(ServerPlayer player) {
        ItemStack pendant = ItemStack.EMPTY;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.is(ModItems.PROTECTIVE_JADE_PENDANT.get())) {
                pendant = candidate;
                break;
            }
        }
        if (pendant.isEmpty()) {
            // findFirstCurio yields only the first pendant. If that one is outside
            // waist_accessory, the filter drops it and no other curio is tried.
            pendant = CuriosApi.getCuriosInventory(player)
                    .flatMap(handler -> handler.findFirstCurio(ModItems.PROTECTIVE_JADE_PENDANT.get()))
                    .filter(result -> "waist_accessory".equals(result.slotContext().identifier()))
                    .map(SlotResult::stack)
                    .orElse(ItemStack.EMPTY);
        }
        if (pendant.isEmpty()) return false;
        if (!player.getAbilities().instabuild) pendant.shrink(1);
        player.setHealth(1.0F);
        // Effects are cleared before HEAL is added, so the new effect is not removed.
        player.removeAllEffects();
        player.addEffect(new MobEffectInstance(MobEffects.HEAL, 200, 4, false, true, true));
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundProtectivePendantActivationPayload());
        return true;
    }

    /**
     * Needs food in the main hand and poison in the off hand. Example: five food items become one
     * poisoned item in hand, four placed back in the inventory, and one poison used.
     */
    public static boolean poisonHeldFood(ServerPlayer player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return false;
        ItemStack food = player.getMainHandItem();
        ItemStack poison = player.getOffhandItem();
        if (food.get(DataComponents.FOOD) == null || !poison.is(ModItems.LETHAL_POISON.get())) return false;
        // Flagging a one-item copy keeps the rest of the stack unpoisoned.
        ItemStack poisonedFood = food.copyWithCount(1);
        CompoundTag root = poisonedFood.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // Food that is already poisoned is refused before any item is moved or consumed.
        if (root.getBoolean(POISONED_FOOD)) return false;
        root.putBoolean(POISONED_FOOD, true);
        poisonedFood.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(root));
        if (food.getCount() > 1) {
            ItemStack remainder = food.copy();
            remainder.shrink(1);
            player.setItemInHand(InteractionHand.MAIN_HAND, poisonedFood);
            player.getInventory().placeItemBackInInventory(remainder);
        } else {
            player.setItemInHand(InteractionHand.MAIN_HAND, poisonedFood);
        }
        consumeOne(player, poison);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.food_poisoned"), true);
        return true;
    }

    /**
     * Adds SHIDU for 60 ticks at amplifier 4 only when the consumed stack carries the poison flag.
     */
    public static void applyPoisonedFoodEffect(LivingEntity entity, ItemStack consumed) {
        CompoundTag root = consumed.getOrDefault(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY
        ).copyTag();
        if (root.getBoolean(POISONED_FOOD)) {
            entity.addEffect(new MobEffectInstance(ModEffects.SHIDU, 60, 4, false, true, true));
        }
    }

    /**
     * Decrements the remaining ticks on every call but grants qi only when tickCount is a multiple
     * of 20, capped at the level's max qi plus bonus. Example: 30 qi, max 100, rate 20 gives 50;
     * at 90 qi it gives 100.
     */
    public static void tickQiRecovery(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        int ticks = tag.getInt(RECOVERY_TICKS);
        if (ticks <= 0) return;
        tag.putInt(RECOVERY_TICKS, ticks - 1);
        if (player.tickCount % 20 != 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // A negative total clamps to 0. With a max of 0, the grant and the sync are skipped while
        // the countdown still runs.
        int maxQi = Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        if (maxQi > 0) {
            ModAttachments.setData(player, data.withQi(Math.min(maxQi, data.qi() + tag.getInt(RECOVERY_RATE))));
            ServerEvents.syncPlayerData(player);
        }
        // ticks is the value before this call's decrement, so 1 means the window has just ended.
        if (ticks <= 1) {
            tag.remove(RECOVERY_TICKS);
            tag.remove(RECOVERY_RATE);
        }
    }

    /**
     * An off-hand stone works on the main-hand weapon. Yangjian stones repair a percent of max
     * durability. Grindstones replace any buff with a percent bonus for 20 charges. A successful
     * use costs the stone one durability point.
     */
    public static boolean useWeaponCareStone(ServerPlayer player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return false;
        ItemStack weapon = player.getMainHandItem();
        ItemStack stone = player.getOffhandItem();
        if (!QiInfusedWeapon.isWeapon(weapon) || stone.isEmpty()) return false;
        StoneAction action = stoneAction(stone);
        if (action == null) return false;
        if (action.swordOnly() && !isSword(weapon)) return false;
        if (action.saberOnly() && !isSaber(weapon)) return false;
        if (action.repair()) {
            // Unbreakable or undamaged weapons are refused before any stone durability is spent.
            if (!weapon.isDamageableItem() || !weapon.isDamaged()) return false;
            // Integer division with a floor of 1 point. Example: max 250 at 5% gives 1250 / 100 =
            // 12.
            int repair = Math.max(1, weapon.getMaxDamage() * action.percent() / 100);
            weapon.setDamageValue(Math.max(0, weapon.getDamageValue() - repair));
        } else {
            // Clearing the last-hit time ensures the first hit of the new buff spends a charge.
            CompoundTag tag = weapon.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.putInt(BUFF_PERCENT, action.percent());
            tag.putInt(BUFF_HITS, 20);
            tag.remove(BUFF_LAST_HIT);
            weapon.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        damageStone(stone);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod" + (action.repair() ? ".weapon_repaired" : ".weapon_sharpened"),
                action.percent()), true);
        return true;
    }

    /**
     * While charges remain, damage is multiplied by 1 + percent/100, and at most one charge is
     * spent per game tick, so targets hit in the same tick share it. Example: 8 damage at 10%
     * gives 8.8. The hit that spends the last charge is still boosted.
     */
    public static float adjustSharpenedDamage(ItemStack weapon, LivingEntity target, float damage) {
        CompoundTag tag = weapon.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int percent = tag.getInt(BUFF_PERCENT);
        int hits = tag.getInt(BUFF_HITS);
        if (percent <= 0 || hits <= 0) return damage;
        long gameTime = target.level().getGameTime();
        if (!tag.contains(BUFF_LAST_HIT) || tag.getLong(BUFF_LAST_HIT) != gameTime) {
            if (--hits <= 0) {
                tag.remove(BUFF_PERCENT);
                tag.remove(BUFF_HITS);
                tag.remove(BUFF_LAST_HIT);
            } else {
                tag.putInt(BUFF_HITS, hits);
                tag.putLong(BUFF_LAST_HIT, gameTime);
            }
            weapon.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return damage * (1.0F + percent / 100.0F);
    }

    /**
     * Returns an empty component unless both the hit count and the percent are positive.
     */
    public static Component weaponBuffTooltip(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int hits = tag.getInt(BUFF_HITS);
        int percent = tag.getInt(BUFF_PERCENT);
        return hits > 0 && percent > 0
                ? Component.translatable("tooltip.immortal_cultivation_mod.sharpened", percent, hits)
                : Component.empty();
    }

    /**
     * Low, middle and high stones give 1, 5 and 10 percent. Any other item gives null, which
     * useWeaponCareStone rejects.
     */
    private static StoneAction stoneAction(ItemStack stack) {
        if (stack.is(ModItems.LOW_YANGJIAN_STONE.get())) return new StoneAction(1, true, false, false);
        if (stack.is(ModItems.MIDDLE_YANGJIAN_STONE.get())) return new StoneAction(5, true, false, false);
        if (stack.is(ModItems.HIGH_YANGJIAN_STONE.get())) return new StoneAction(10, true, false, false);
        if (stack.is(ModItems.LOW_SWORD_GRINDSTONE.get())) return new StoneAction(1, false, true, false);
        if (stack.is(ModItems.MIDDLE_SWORD_GRINDSTONE.get())) return new StoneAction(5, false, true, false);
        if (stack.is(ModItems.HIGH_SWORD_GRINDSTONE.get())) return new StoneAction(10, false, true, false);
        if (stack.is(ModItems.LOW_SABER_GRINDSTONE.get())) return new StoneAction(1, false, false, true);
        if (stack.is(ModItems.MIDDLE_SABER_GRINDSTONE.get())) return new StoneAction(5, false, false, true);
        if (stack.is(ModItems.HIGH_SABER_GRINDSTONE.get())) return new StoneAction(10, false, false, true);
        return null;
    }

    /**
     * Grindstone eligibility uses only the registry path, unlike isSwordWeapon, which also accepts
     * the sword tag and the jian names.
     */
    private static boolean isSword(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.contains("sword") || "taomu_sword".equals(path) || "copper_coin_sword".equals(path);
    }

    /**
     * Accepts exactly dao or a path containing saber, which is narrower than isSaberWeapon.
     */
    private static boolean isSaber(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return "dao".equals(path) || path.contains("saber");
    }

    /**
     * Adds one damage point and removes one item from the stack when the new value would reach max
     * damage. Example: max 64 at damage 63 consumes the stone. A stone with max damage 0 is
     * consumed on each use.
     */
    private static void damageStone(ItemStack stone) {
        int nextDamage = stone.getDamageValue() + 1;
        if (nextDamage >= stone.getMaxDamage()) stone.shrink(1);
        else stone.setDamageValue(nextDamage);
    }

    /**
     * Creative mode (instabuild) leaves the stack intact.
     */
    private static void consumeOne(Player player, ItemStack stack) {
        if (!player.getAbilities().instabuild) stack.shrink(1);
    }

    /**
     * repair selects durability repair. Otherwise the action is a damage buff, optionally limited
     * to swords or sabers.
     */
    private record StoneAction(int percent, boolean repair, boolean swordOnly, boolean saberOnly) {
    }

}
