/*
 * Supplies NeoForge with the entity setup data it asks for while the mod loads. Three handlers do
 * this. The first gives each custom entity type its default attribute set. The second registers
 * natural spawn placement for the spawnable subset of those types. The third attaches the GRUDGE
 * attribute to the player and four vanilla zombie-family types. Each entity type is read through
 * .get() on a ModEntities holder, so the handlers rely on those types being registered before
 * these events fire.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attribute.ModAttributes;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.EscapedYuanyingCoreEntity;
import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;
import com.example.immortal_cultivation_mod.entity.JindanCloneEntity;
import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxCloneEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxTier;
import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.entity.SystemManifestEntity;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.entity.XuyingShadowEntity;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Binding to the MOD bus matters: all three events are posted on the mod event bus, so handlers on
 * the game bus would never run. Handlers must stay static because the class is registered as a
 * subscriber, not an instance.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public class ModEntityEvents {

    /**
     * Maps each entity type to the built attribute set its instances start with. A custom living
     * entity type left out here gets no default attributes, and spawning it fails when its
     * attributes are looked up.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.XUANJIN_ZHENG.get(), XuanjinZhengEntity.createAttributes().build());
        event.put(ModEntities.LIANQI_CULTIVATOR.get(), LianqiCultivatorEntity.createAttributes().build());
        event.put(ModEntities.ZHUJI_CULTIVATOR.get(), ZhujiCultivatorEntity.createAttributes().build());
        event.put(ModEntities.JINDAN_CULTIVATOR.get(), JindanCultivatorEntity.createAttributes().build());
        event.put(ModEntities.FANREN_NPC.get(), FanrenNpcEntity.createAttributes().build());
        event.put(ModEntities.HOTEL_NPC.get(), HotelNpcEntity.createAttributes().build());
        event.put(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), CrimsonScaleFlameLizardEntity.createAttributes().build());
        event.put(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), CrimsonSkyFlameFloodDragonEntity.createAttributes().build());
        event.put(ModEntities.BLOOD_APE_DEMON_GENERAL.get(), BloodApeDemonGeneralEntity.createAttributes().build());
        // The two vault guardian types share one entity class but call different builders. Their
        // stats are fixed by the entity type registered here, not by the class.
        event.put(ModEntities.ZHUJI_VAULT_GUARDIAN.get(), VaultGuardianEntity.createZhujiAttributes().build());
        event.put(ModEntities.JINDAN_VAULT_GUARDIAN.get(), VaultGuardianEntity.createJindanAttributes().build());
        event.put(ModEntities.ESCAPED_YUANYING_CORE.get(), EscapedYuanyingCoreEntity.createAttributes().build());
        event.put(ModEntities.AZURE_SPIRIT_SILKWORM.get(), AzureSpiritSilkwormEntity.createAttributes().build());
        event.put(ModEntities.KONGMING_BEETLE.get(), KongmingBeetleEntity.createAttributes().build());
        event.put(ModEntities.THUNDERHORN_ROCK_BADGER.get(), ThunderhornRockBadgerEntity.createAttributes().build());
        event.put(ModEntities.FROSTSPINE_CAVE_BEAR.get(), FrostspineCaveBearEntity.createAttributes().build());
        // The five bestiary species share CultivationBestiaryBeastEntity, and each gets its own
        // builder. A new species on this class therefore needs its own builder and its own line
        // here.
        event.put(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(),
                CultivationBestiaryBeastEntity.ratAttributes().build());
        event.put(ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(),
                CultivationBestiaryBeastEntity.scorpionAttributes().build());
        event.put(ModEntities.WIND_FEATHER_CLIFF_DEER.get(),
                CultivationBestiaryBeastEntity.deerAttributes().build());
        event.put(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(),
                CultivationBestiaryBeastEntity.tortoiseAttributes().build());
        event.put(ModEntities.EMBER_FEATHER_FIRE_OWL.get(),
                CultivationBestiaryBeastEntity.owlAttributes().build());
        // The three fox types share one builder keyed by tier. The unprefixed PHANTOM_VEIL_FOX
        // takes the YUANYING tier, so renaming or re-tiering must keep these three lines
        // consistent with the spawn registrations below.
        event.put(ModEntities.ZHUJI_PHANTOM_VEIL_FOX.get(),
                PhantomVeilFoxEntity.createAttributes(PhantomVeilFoxTier.ZHUJI).build());
        event.put(ModEntities.JINDAN_PHANTOM_VEIL_FOX.get(),
                PhantomVeilFoxEntity.createAttributes(PhantomVeilFoxTier.JINDAN).build());
        event.put(ModEntities.PHANTOM_VEIL_FOX.get(),
                PhantomVeilFoxEntity.createAttributes(PhantomVeilFoxTier.YUANYING).build());
        // The fox clone uses its own attribute builder, not the tiered fox one, so it does not
        // inherit stats from whichever fox tier produced it.
        event.put(ModEntities.PHANTOM_VEIL_FOX_CLONE.get(), PhantomVeilFoxCloneEntity.createAttributes().build());
        event.put(ModEntities.CULTIVATOR_CORPSE.get(), CultivatorCorpseEntity.createAttributes().build());
        event.put(ModEntities.XUYING_SHADOW.get(), XuyingShadowEntity.createAttributes().build());
        event.put(ModEntities.SOUL.get(), SoulEntity.createAttributes().build());
        event.put(ModEntities.SHIHUNFAN_GHOST.get(), ShihunfanGhostEntity.createAttributes().build());
        // JINDAN_CLONE and JINDAN are distinct types with separate builders, and each needs its
        // own entry.
        event.put(ModEntities.JINDAN_CLONE.get(), JindanCloneEntity.createAttributes().build());
        event.put(ModEntities.JINDAN.get(), JindanEntity.createAttributes().build());
        event.put(ModEntities.SYSTEM_MANIFEST.get(), SystemManifestEntity.createAttributes().build());
    }

    /**
     * Each registration combines a placement type, a heightmap and a predicate. The heightmap
     * picks the surface height, and MOTION_BLOCKING_NO_LEAVES ignores leaves, so mobs land under
     * tree canopies rather than on them. REPLACE discards any earlier placement for the same type
     * instead of combining predicates. Types such as the vault guardians, clones, souls and
     * SYSTEM_MANIFEST get no placement here.
     */
    @SubscribeEvent
    public static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // 炼气/筑基/金丹修士：地面生成，使用默认怪物生成规则
        event.register(ModEntities.LIANQI_CULTIVATOR.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Mob::checkMobSpawnRules passes spawner spawns and otherwise only requires that the block
        // below allows spawning. It applies no light-level test.
        event.register(ModEntities.ZHUJI_CULTIVATOR.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Same rule as the other cultivators. Changing one tier's predicate leaves the other two
        // unchanged.
        event.register(ModEntities.JINDAN_CULTIVATOR.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // 凡人/客栈 NPC：不附加任何额外生成条件
        event.register(ModEntities.FANREN_NPC.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, spawnType, pos, random) -> true,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Same always-true predicate as the mortal NPC.
        event.register(ModEntities.HOTEL_NPC.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, spawnType, pos, random) -> true,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // 妖兽：地面生成，部分使用各自的生成规则
        event.register(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mob::checkMobSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Type-specific predicates must match the spawn predicate signature (type, level, spawn
        // type, position, random). Whatever the referenced method checks replaces the default mob
        // rule for this type.
        event.register(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CrimsonSkyFlameFloodDragonEntity::checkDragonSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The silkworm uses its own spawn check in place of the default rule.
        event.register(ModEntities.AZURE_SPIRIT_SILKWORM.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                AzureSpiritSilkwormEntity::checkAzureSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The beetle uses its own spawn check in place of the default rule.
        event.register(ModEntities.KONGMING_BEETLE.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                KongmingBeetleEntity::checkKongmingSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // checkSpawnRules here resolves to the badger class's static method. Its generic entity
        // type must fit this entity type, or the method reference will not compile.
        event.register(ModEntities.THUNDERHORN_ROCK_BADGER.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ThunderhornRockBadgerEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The bear's checkSpawnRules resolves on its own class, just as the badger's does.
        event.register(ModEntities.FROSTSPINE_CAVE_BEAR.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                FrostspineCaveBearEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // 图鉴妖兽：共用 CultivationBestiaryBeastEntity 的生成规则
        event.register(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CultivationBestiaryBeastEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // All five bestiary species, including the owl, share one predicate. Any species-specific
        // condition must therefore be decided inside that method, using the entity type passed to
        // it.
        event.register(ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CultivationBestiaryBeastEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Same shared bestiary predicate.
        event.register(ModEntities.WIND_FEATHER_CLIFF_DEER.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CultivationBestiaryBeastEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Same shared bestiary predicate. The owl below differs only in placement type, not in
        // predicate.
        event.register(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CultivationBestiaryBeastEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // 火羽鸮为飞行生物，使用 NO_RESTRICTIONS 放置类型
        event.register(ModEntities.EMBER_FEATHER_FIRE_OWL.get(),
                SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CultivationBestiaryBeastEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // 三档幻纱狐共用 PhantomVeilFoxEntity::checkSpawnRules
        event.register(ModEntities.ZHUJI_PHANTOM_VEIL_FOX.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PhantomVeilFoxEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // All three fox tiers share one predicate and identical placement. Any difference in where
        // tiers spawn has to come from that method or from spawn lists.
        event.register(ModEntities.JINDAN_PHANTOM_VEIL_FOX.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PhantomVeilFoxEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // The unprefixed type is the YUANYING-tier fox from the attribute map above.
        event.register(ModEntities.PHANTOM_VEIL_FOX.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PhantomVeilFoxEntity::checkSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * 向玩家与僵尸类原版生物添加 grudge 属性。
     */
    @SubscribeEvent
    public static void addAttributes(EntityAttributeModificationEvent event) {
        // add with no value gives GRUDGE its attribute default on these types. On entities not
        // listed here, the attribute lookup returns null, so code reading GRUDGE must handle its
        // absence.
        event.add(EntityType.PLAYER, ModAttributes.GRUDGE);
        // The plain zombie gets GRUDGE at its default value.
        event.add(EntityType.ZOMBIE, ModAttributes.GRUDGE);
        // The zombie villager is registered separately because each entity type has its own
        // attribute set.
        event.add(EntityType.ZOMBIE_VILLAGER, ModAttributes.GRUDGE);
        // The husk gets its own entry for the same reason.
        event.add(EntityType.HUSK, ModAttributes.GRUDGE);
        // The drowned is the last zombie-family type here, and any further type needs its own
        // line.
        event.add(EntityType.DROWNED, ModAttributes.GRUDGE);
    }

}
