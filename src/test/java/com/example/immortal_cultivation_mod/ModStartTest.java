/*
 * Boots the mod through the loader and checks that startup reported no errors. It then checks one
 * known id in each registry the mod fills, plus an entity attribute set, a command, the game-bus
 * subscriber, the config count and a mixin. Each registry check names the registry and the missing
 * id when it fails.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;

/** Starts the mod through the loader, as NeoForge would, and finds its parts registered. */
class ModStartTest {
    @Test
    void startRegistersAnEntryOfEachRegistryUnderTheIdTheFilesUse() throws Exception {
        // The start is shared through ModTestSupport, so this result may come from a start made by
        // an earlier test class.
        StandInLoader.Result result = ModTestSupport.start();
        assertTrue(result.errors().isEmpty(), () -> "failures: " + result.errors());

        // There is one sample id per registry key. Each id is checked with the mod namespace in
        // front, so "feature" must contain "immortal_cultivation_mod:void_ruin".
        Map<String, String> expected = Map.ofEntries(
                Map.entry("attachment_types", "cultivation_data"),
                Map.entry("attribute", "grudge"),
                Map.entry("sound_event", "fireball_cast"),
                Map.entry("item", "xiujian"),
                Map.entry("block", "cu_tie_xiaoding"),
                Map.entry("block_entity_type", "magic_center_be"),
                Map.entry("entity_type", "soul"),
                Map.entry("mob_effect", "daze"),
                Map.entry("menu", "medicine_drawer"),
                Map.entry("creative_mode_tab", "immortal_cultivation_tab"),
                Map.entry("feature", "void_ruin"),
                Map.entry("point_of_interest_type", "spirit_vein_center_poi"),
                Map.entry("particle_type", "vessel_flame_crimson"),
                Map.entry("recipe_serializer", "wool_stripping"),
                Map.entry("loot_condition_type", "fortune_chance"),
                Map.entry("payloads", "learn_spell toServer"));
        expected.forEach((registry, id) -> assertTrue(
                result.registered().get(registry).contains("immortal_cultivation_mod:" + id), registry + " lacks " + id));
        assertTrue(result.registered().get("entity_attributes").contains("immortal_cultivation_mod:lianqi_cultivator"));
        // Commands are checked by their bare name, without the namespace.
        assertTrue(result.registered().get("commands").contains("xuanjin"));
        assertTrue(result.subscribers().contains("event.ServerEvents@GAME"));
        // Exactly two configs must be registered on the mod container.
        assertEquals(2, result.container().getConfigs().size());
        assertTrue(result.mixins().get("mixins").contains("EntityGravityMixin"));
    }
}
