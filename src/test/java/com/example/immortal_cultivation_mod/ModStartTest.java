package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;

/** Starts the mod through the loader, as NeoForge would, and finds its parts registered. */
class ModStartTest {
    @Test
    void startRegistersTheModsParts() throws Exception {
        StandInLoader.Result result = StandInLoader.start(false);

        assertTrue(result.errors().isEmpty(), () -> "failures: " + result.errors());
        assertTrue(result.registered().get("attachment_types").contains("immortal_cultivation_mod:cultivation_data"));
        assertTrue(result.registered().get("item").contains("immortal_cultivation_mod:bihuo_jue_scroll"));
        assertTrue(result.registered().get("particle_type").size() > 1);
        assertTrue(result.registered().get("recipe_serializer").contains("immortal_cultivation_mod:wool_stripping"));
        assertTrue(result.subscribers().contains("combat.CombatKnockback@GAME"));
        assertEquals(2, result.container().getConfigs().size());
        assertTrue(result.mixins().get("mixins").contains("EntityGravityMixin"));
    }
}
