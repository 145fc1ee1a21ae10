/*
 * Spawns a Lianqi cultivator NPC into a server level, ticks it once, and checks that its realm,
 * name, skin and stats agree with the CultivationLevels definition for that realm. A second test
 * saves that NPC and rewrites the realm in the saved NPC compound to a much higher one. It then
 * loads the tag into a new entity, ticks it, and expects the new realm's max health, above 1024,
 * with the NPC at full health.
 */
package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A cultivator NPC spawned into the world gets its NpcProfile on its first tick, stats set from its realm. */
class NpcSpawnTest {
    private static ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    /**
     * Creates, places and adds the NPC, then ticks it once; both tests rely on that single tick.
     */
    private static LianqiCultivatorEntity spawnLianqi() {
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().create(level);
        npc.setPos(0.5D, 64.0D, 0.5D);
        // addFreshEntity must accept the NPC, or the test stops here.
        assertTrue(level.addFreshEntity(npc));
        npc.tick();
        return npc;
    }

    @Test
    void spawnedLianqiCultivatorGetsARealmNameSkinAndTheRealmsStats() {
        LianqiCultivatorEntity npc = spawnLianqi();

        String realm = npc.npcRealm();
        // The realm must be one of the three Lianqi stages; the realm string is shown if it is
        // not.
        assertTrue(List.of("练气前期", "练气中期", "练气后期").contains(realm), realm);
        CultivationLevels.LevelDef def = CultivationLevels.getLevelDef(realm);
        // Max health, armor and both Qi values are compared with the realm's LevelDef, and current
        // Qi must equal max Qi, so the NPC starts with a full pool.
        assertEquals(def.maxHp(), npc.getMaxHealth(), 0.001F);
        assertEquals(npc.getMaxHealth(), npc.getHealth(), 0.001F, "a new NPC starts at full health");
        assertEquals(def.armor(), npc.getAttributeValue(Attributes.ARMOR), 0.001D);
        assertEquals(def.maxQi(), npc.npcMaxQi());
        assertEquals(def.maxQi(), npc.npcQi());

        assertFalse(npc.npcName().isBlank());
        assertTrue(npc.hasCustomName());
        assertEquals(npc.npcName(), npc.getCustomName().getString());
        // The skin id must be the texture of some cultivator skin, and the following check ties
        // that same skin to the NPC's gender.
        assertTrue(NpcSkinCatalog.CULTIVATOR_SKINS.stream().anyMatch(s -> s.texture().equals(npc.getNpcSkinId())),
                "cultivators wear a cultivator skin, got " + npc.getNpcSkinId());
        assertTrue(NpcSkinCatalog.CULTIVATOR_SKINS.stream()
                .anyMatch(s -> s.texture().equals(npc.getNpcSkinId()) && s.gender().equals(npc.npcGender())));
    }

    @Test
    void savedNpcOfARealmAboveVanillasHealthCapLoadsWithItsFullRealmHealth() {
        LianqiCultivatorEntity saved = spawnLianqi();
        CompoundTag tag = saved.saveWithoutId(new CompoundTag());
        // NPC data sits under ImmortalCultivationNpc in the saved tag, so changing Realm there
        // changes what the loaded entity reads.
        tag.getCompound("ImmortalCultivationNpc").putString("Realm", "元婴后期");

        LianqiCultivatorEntity loaded = ModEntities.LIANQI_CULTIVATOR.get().create(level);
        loaded.load(tag);
        // The load is followed by one tick, the same step that follows a spawn.
        loaded.tick();

        // 元婴后期's max HP lies above the vanilla max_health limit of 1024 that the mod raises.
        float realmHealth = CultivationLevels.getLevelDef("元婴后期").maxHp();
        assertTrue(realmHealth > 1024.0F);
        assertEquals(realmHealth, loaded.getMaxHealth(), 0.001F);
        assertEquals(realmHealth, loaded.getHealth(), 0.001F, "an NPC at full health stays full after its realm rises");
    }
}
