/*
 * Turns server-side gameplay into named guidance actions and passes them to DaoGuidanceSystem.
 * tick polls what the player holds, the Curios slots, the open menu, the cultivation attachment
 * and nearby spirit flames, and records an action for each match. Because it keys on current
 * state, a condition that stays true is recorded again on every call. Two event handlers add
 * crafting a flame vessel and finishing the use of a pill. notice maps already-prefixed action
 * names to hint or accessory messages, and observed compares a stored action counter against a
 * target.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.example.immortal_cultivation_mod.hair.HairMenu;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import top.theillusivec4.curios.api.CuriosApi;

/** Server-side gameplay observers that feed the shared guidance system. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DaoGuidanceObservations {
    private DaoGuidanceObservations() {
    }

    /**
     * Callers pass bare names such as "pill_used"; the "guide_" prefix added here is what observed
     * later requires.
     */
    public static void record(ServerPlayer player, String action) {
        DaoGuidanceSystem.record(player, "guide_" + action);
    }

    /**
     * Unlike record, this expects names that already carry the "guide_" prefix. The two switches
     * are independent: an action can produce a hint, an accessory notice or neither, but none of
     * these names matches both.
     */
    public static void notice(ServerPlayer player, String action) {
        String hint = switch (action) {
            case "guide_special_forge" -> "forge_recorded";
            case "guide_restriction_cycle" -> "cycle_complete";
            case "guide_weapon_trial_started" -> "trial_coming";
            case "guide_core_failed" -> "core_failed";
            case "guide_core_ready" -> "core_ready";
            case "guide_control_pressure" -> "thought_resisting";
            case "guide_thought_restored" -> "thought_restoring";
            case "guide_life_started" -> "life_started";
            case "guide_life_choice" -> "life_choice";
            case "guide_life_settled" -> "life_finished";
            case "guide_flame_seen" -> "new_flame";
            case "guide_reforge_ready" -> "reforge_ready";
            default -> "";
        };
        // A blank result means the action has no hint, so no call is made.
        if (!hint.isBlank()) {
            DaoGuidanceSystem.hint(player, hint);
        }
        var accessory = switch (action) {
            case "guide_ring_triggered" -> ModItems.SHIELD_BREAKER_RING.get();
            case "guide_pendant_triggered" -> ModItems.BLOOD_FANG_PENDANT.get();
            case "guide_leaf_triggered" -> ModItems.ENLIGHTENMENT_LEAF.get();
            default -> null;
        };
        if (accessory != null) {
            DaoGuidanceSystem.notice(player, "accessory_triggered", accessory.getDescription());
        }
    }

    /**
     * Reads the count stored under "Observed". A missing entry reads 0, and any name without the
     * prefix gives false whatever its count. For example, with guide_life_event = 2 and a target
     * of 3 the result is false; a third record makes it true.
     */
    public static boolean observed(CompoundTag state, String action, int target) {
        return action.startsWith("guide_") && state.getCompound("Observed").getInt(action) >= target;
    }

    public static void tick(ServerPlayer player) {
        // The copy lets the offhand stacks be appended without changing the inventory's own list;
        // the stacks themselves are the same objects. Armor slots are not scanned.
        var items = new ArrayList<>(player.getInventory().items);
        items.addAll(player.getInventory().offhand);
        for (var stack : items) {
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.getItem() instanceof FlameVesselItem) {
                record(player, "vessel_obtained");
                // A vessel that holds a flame also counts as a flame sighting and discovers the
                // giant_fireball chapter.
                if (FlameVesselItem.flame(stack) != null) {
                    record(player, "flame_seen");
                    DaoGuidanceSystem.discover(player, "giant_fireball");
                }
            }
            if (WeaponRestrictionSystem.isWeapon(stack)) {
                DaoGuidanceSystem.discover(player, "weapon_growth");
            }
            if (stack.getItem() instanceof AlchemyPillItem || stack.getItem() instanceof LegacyPillItem) {
                record(player, "pill_obtained");
            }
            if (WeaponShardSystem.populated(stack)) {
                record(player, "shard_obtained");
            }
            if (WeaponRestrictionSystem.isEquipment(stack)) {
                // A cycle counts only when the tier's layer progress equals MAX_LAYERS_PER_TIER
                // exactly.
                if (WeaponRestrictionSystem.tierProgress(stack) == WeaponRestrictionSystem.MAX_LAYERS_PER_TIER) {
                    record(player, "restriction_cycle");
                }
                if (WeaponTribulation.active(stack)
                        && (stack == player.getMainHandItem() || stack == player.getOffhandItem())) {
                    record(player, "weapon_trial_held");
                }
            }
        }
        // Only the group sharing the first populated shard's source UUID is checked. It is
        // complete when its size equals that shard's "parts" and every "index" differs. Each stack
        // must also have a count of 1, the same parts value and the same "weapon" tag. For
        // example, with parts 3, single shards with indices 0, 1 and 2 pass, while 0, 1, 1 fails
        // the distinct check.
        items.stream().filter(WeaponShardSystem::populated).findFirst().ifPresent(first -> {
            var source = WeaponShardSystem.data(first).getUUID("source");
            var set = items.stream().filter(s -> WeaponShardSystem.populated(s)
                    && source.equals(WeaponShardSystem.data(s).getUUID("source"))).toList();
            var payload = WeaponShardSystem.data(first);
            if (set.size() == payload.getInt("parts")
                    && set.stream().map(s -> WeaponShardSystem.data(s).getInt("index")).distinct().count() == set.size()
                    && set.stream().allMatch(s -> s.getCount() == 1 && WeaponShardSystem.data(s).getInt("parts") == payload.getInt("parts"))
                    && set.stream().allMatch(s -> payload.get("weapon").equals(WeaponShardSystem.data(s).get("weapon")))) {
                record(player, "shards_complete");
                var withStones = new ArrayList<>(set);
                // Spirit stones from the whole scan are added to the complete set, and canReforge
                // decides on the combined list.
                withStones.addAll(items.stream().filter(ForgingSystem::isRecipeSpiritStone).toList());
                if (WeaponShardSystem.canReforge(withStones)) {
                    record(player, "reforge_ready");
                }
            }
        });
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> handler.getCurios().values().forEach(slots -> {
            for (var i = 0; i < slots.getStacks().getSlots(); i++) {
                // An empty slot yields the path of its empty item, which matches no case and is
                // skipped.
                var path = BuiltInRegistries.ITEM.getKey(slots.getStacks().getStackInSlot(i).getItem()).getPath();
                var action = switch (path) {
                    case "fortune_guard_coin" -> "coin_equipped";
                    case "shield_breaker_ring" -> "ring_equipped";
                    case "blood_fang_pendant" -> "pendant_equipped";
                    case "enlightenment_leaf" -> "leaf_equipped";
                    default -> "";
                };
                if (!action.isBlank()) {
                    DaoGuidanceSystem.discover(player, "accessories");
                    record(player, "accessory_equipped");
                    // All four accessories record the generic action and discover the chapter, but
                    // only the coin also records its own action.
                    if (action.equals("coin_equipped")) {
                        record(player, action);
                    }
                }
            }
        }));
        if (player.containerMenu instanceof HairMenu) {
            record(player, "hair_opened");
        }
        var data = ModAttachments.getData(player);
        // A player at this level records core_failed on every call. core_ready needs progress at
        // or above the total needed and qi at or above the level's maxQi plus the bonus.
        if (data.cultivationLevel().equals("半步金丹")) {
            record(player, "core_failed");
            if (data.cultivationProgress() >= CultivationLevels.getTotalQiNeeded(data.cultivationLevel())
                    && data.qi() >= CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus()) {
                record(player, "core_ready");
            }
        }
        // The entity search runs only when tickCount is a multiple of 40. It counts a living
        // spirit flame within a box grown by 8 blocks each way, and only if the player has line of
        // sight to it.
        if (player.tickCount % 40 == 0 && !player.serverLevel().getEntitiesOfClass(SpiritFlameEntity.class,
                player.getBoundingBox().inflate(8), e -> e.isAlive() && player.hasLineOfSight(e)).isEmpty()) {
            record(player, "flame_seen");
        }
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        // Crafting a vessel is credited at once, in addition to tick seeing it in the inventory
        // later.
        if (event.getEntity() instanceof ServerPlayer player && event.getCrafting().getItem() instanceof FlameVesselItem) {
            record(player, "vessel_obtained");
        }
    }

    @SubscribeEvent
    public static void consumed(LivingEntityUseItemEvent.Finish event) {
        // This fires when the use finishes, so a pill use that is stopped before it finishes
        // records nothing.
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getItem().getItem() instanceof LegacyPillItem
                || event.getItem().getItem() instanceof AlchemyPillItem)) {
            record(player, "pill_used");
        }
    }
}
