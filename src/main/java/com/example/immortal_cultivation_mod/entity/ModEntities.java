/*
 * Declares one deferred registry of entity types in the immortal_cultivation_mod namespace, with
 * one holder per type. Each type is built from a constructor reference or a lambda, a spawn
 * category and a hitbox size in blocks. Nothing is built when these fields initialise: register
 * hands the registry to the mod event bus, and each supplier runs when that registry fires. Entity
 * constructors such as FrostCryProjectileEntity's call get() on these holders, so they can only
 * run after registration has finished.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every entity type of the mod; the mob attributes are created in ModEntityEvents and the renderers
 * in ModClientModBusEvents.
 */
public class ModEntities {
    /**
     * Every holder below goes into this one DeferredRegister. Ids come out as
     * immortal_cultivation_mod plus the name, for example immortal_cultivation_mod:jindan.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "immortal_cultivation_mod");

    /**
     * A quarter-block box, 0.25 wide and 0.25 tall. MISC keeps it out of every mob spawn cap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbsorbCultivationProjectileEntity>> ABSORB_CULTIVATION_PROJECTILE = ENTITY_TYPES.register("absorb_cultivation_projectile",
            () -> EntityType.Builder.<AbsorbCultivationProjectileEntity>of(AbsorbCultivationProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("absorb_cultivation_projectile"));
    /**
     * asteroid has the largest MISC box here, 3 blocks wide and 3 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AsteroidEntity>> ASTEROID = ENTITY_TYPES.register("asteroid",
            () -> EntityType.Builder.<AsteroidEntity>of(AsteroidEntity::new, MobCategory.MISC).sized(3.0F, 3.0F).build("asteroid"));
    /**
     * CREATURE category, so natural spawning counts it with passive animals. The box is 0.6 wide
     * and 0.4 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AzureSpiritSilkwormEntity>> AZURE_SPIRIT_SILKWORM = ENTITY_TYPES.register("azure_spirit_silkworm",
            () -> EntityType.Builder.<AzureSpiritSilkwormEntity>of(AzureSpiritSilkwormEntity::new, MobCategory.CREATURE).sized(0.6F, 0.4F).build("azure_spirit_silkworm"));
    /**
     * A flat box, 1 wide and 0.5 tall, in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackFlameDomainEntity>> BLACK_FLAME_DOMAIN = ENTITY_TYPES.register("black_flame_domain",
            () -> EntityType.Builder.<BlackFlameDomainEntity>of(BlackFlameDomainEntity::new, MobCategory.MISC).sized(1.0F, 0.5F).build("black_flame_domain"));
    /**
     * MONSTER, 1.6 wide and 3 tall. This is the tallest box among the MONSTER types here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodApeDemonGeneralEntity>> BLOOD_APE_DEMON_GENERAL = ENTITY_TYPES.register("blood_ape_demon_general",
            () -> EntityType.Builder.<BloodApeDemonGeneralEntity>of(BloodApeDemonGeneralEntity::new, MobCategory.MONSTER).sized(1.6F, 3.0F).build("blood_ape_demon_general"));
    /**
     * A quarter-block MISC box like the small projectiles.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloodDropEntity>> BLOOD_DROP = ENTITY_TYPES.register("blood_drop",
            () -> EntityType.Builder.<BloodDropEntity>of(BloodDropEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("blood_drop"));
    /**
     * A standing box, 2 wide and 3 tall, for a MISC entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CosmicVoidPortalEntity>> COSMIC_VOID_PORTAL = ENTITY_TYPES.register("cosmic_void_portal",
            () -> EntityType.Builder.<CosmicVoidPortalEntity>of(CosmicVoidPortalEntity::new, MobCategory.MISC).sized(2.0F, 3.0F).build("cosmic_void_portal"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrimsonDragonScaleProjectileEntity>> CRIMSON_DRAGON_SCALE_PROJECTILE = ENTITY_TYPES.register("crimson_dragon_scale_projectile",
            () -> EntityType.Builder.<CrimsonDragonScaleProjectileEntity>of(CrimsonDragonScaleProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("crimson_dragon_scale_projectile"));
    /**
     * A 0.5 box, twice the width of the quarter-block shots.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrimsonFlameFireballEntity>> CRIMSON_FLAME_FIREBALL = ENTITY_TYPES.register("crimson_flame_fireball",
            () -> EntityType.Builder.<CrimsonFlameFireballEntity>of(CrimsonFlameFireballEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("crimson_flame_fireball"));
    /**
     * MONSTER, 1.2 wide and 0.9 tall, a low and long box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrimsonScaleFlameLizardEntity>> CRIMSON_SCALE_FLAME_LIZARD = ENTITY_TYPES.register("crimson_scale_flame_lizard",
            () -> EntityType.Builder.<CrimsonScaleFlameLizardEntity>of(CrimsonScaleFlameLizardEntity::new, MobCategory.MONSTER).sized(1.2F, 0.9F).build("crimson_scale_flame_lizard"));
    /**
     * MONSTER, 3 wide and 2.5 tall. This is the widest box of any MONSTER type registered here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrimsonSkyFlameFloodDragonEntity>> CRIMSON_SKY_FLAME_FLOOD_DRAGON = ENTITY_TYPES.register("crimson_sky_flame_flood_dragon",
            () -> EntityType.Builder.<CrimsonSkyFlameFloodDragonEntity>of(CrimsonSkyFlameFloodDragonEntity::new, MobCategory.MONSTER).sized(3.0F, 2.5F).build("crimson_sky_flame_flood_dragon"));
    /**
     * A thin box, 1 wide and only 0.2 tall, in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBeastFirePatchEntity>> CULTIVATION_BEAST_FIRE_PATCH = ENTITY_TYPES.register("cultivation_beast_fire_patch",
            () -> EntityType.Builder.<CultivationBeastFirePatchEntity>of(CultivationBeastFirePatchEntity::new, MobCategory.MISC).sized(1.0F, 0.2F).build("cultivation_beast_fire_patch"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBeastProjectileEntity>> CULTIVATION_BEAST_PROJECTILE = ENTITY_TYPES.register("cultivation_beast_projectile",
            () -> EntityType.Builder.<CultivationBeastProjectileEntity>of(CultivationBeastProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("cultivation_beast_projectile"));
    /**
     * MONSTER with a player-sized box, 0.6 wide and 1.8 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivatorCorpseEntity>> CULTIVATOR_CORPSE = ENTITY_TYPES.register("cultivator_corpse",
            () -> EntityType.Builder.<CultivatorCorpseEntity>of(CultivatorCorpseEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).build("cultivator_corpse"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DingshenProjectileEntity>> DINGSHEN_PROJECTILE = ENTITY_TYPES.register("dingshen_projectile",
            () -> EntityType.Builder.<DingshenProjectileEntity>of(DingshenProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("dingshen_projectile"));
    /**
     * A 1 by 1 MISC box. It is a separate type from duanliu_kongdun_projectile below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DuanliuKongdunDomeEntity>> DUANLIU_KONGDUN_DOME = ENTITY_TYPES.register("duanliu_kongdun_dome",
            () -> EntityType.Builder.<DuanliuKongdunDomeEntity>of(DuanliuKongdunDomeEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("duanliu_kongdun_dome"));
    /**
     * The quarter-block projectile paired by name with duanliu_kongdun_dome.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DuanliuKongdunProjectileEntity>> DUANLIU_KONGDUN_PROJECTILE = ENTITY_TYPES.register("duanliu_kongdun_projectile",
            () -> EntityType.Builder.<DuanliuKongdunProjectileEntity>of(DuanliuKongdunProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("duanliu_kongdun_projectile"));
    /**
     * A flat box, 1 wide and 0.5 tall, the same size as method_technique_area.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ElementalTechniqueAreaEntity>> ELEMENTAL_TECHNIQUE_AREA = ENTITY_TYPES.register("elemental_technique_area",
            () -> EntityType.Builder.<ElementalTechniqueAreaEntity>of(ElementalTechniqueAreaEntity::new, MobCategory.MISC).sized(1.0F, 0.5F).build("elemental_technique_area"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ElementalTechniqueProjectileEntity>> ELEMENTAL_TECHNIQUE_PROJECTILE = ENTITY_TYPES.register("elemental_technique_projectile",
            () -> EntityType.Builder.<ElementalTechniqueProjectileEntity>of(ElementalTechniqueProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("elemental_technique_projectile"));
    /**
     * CultivationBestiaryBeastEntity types cannot use a plain constructor reference, because each
     * lambda passes its own BestiaryBeastKind. This one passes EMBER_FEATHER_FIRE_OWL, with a box
     * 0.8 wide and 1.0 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBestiaryBeastEntity>> EMBER_FEATHER_FIRE_OWL = ENTITY_TYPES.register("ember_feather_fire_owl",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>of((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL), MobCategory.MONSTER).sized(0.8F, 1.0F).build("ember_feather_fire_owl"));
    /**
     * A 0.5 cube in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EscapedYuanyingCoreEntity>> ESCAPED_YUANYING_CORE = ENTITY_TYPES.register("escaped_yuanying_core",
            () -> EntityType.Builder.<EscapedYuanyingCoreEntity>of(EscapedYuanyingCoreEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("escaped_yuanying_core"));
    /**
     * CREATURE with a player-sized box. LianqiCultivatorEntity extends FanrenNpcEntity but still
     * needs its own type below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FanrenNpcEntity>> FANREN_NPC = ENTITY_TYPES.register("fanren_npc",
            () -> EntityType.Builder.<FanrenNpcEntity>of(FanrenNpcEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("fanren_npc"));
    /**
     * A 0.5 box, larger than the quarter-block shots.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FireballProjectileEntity>> FIREBALL_PROJECTILE = ENTITY_TYPES.register("fireball_projectile",
            () -> EntityType.Builder.<FireballProjectileEntity>of(FireballProjectileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("fireball_projectile"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FireballTalismanProjectileEntity>> FIREBALL_TALISMAN_PROJECTILE = ENTITY_TYPES.register("fireball_talisman_projectile",
            () -> EntityType.Builder.<FireballTalismanProjectileEntity>of(FireballTalismanProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("fireball_talisman_projectile"));
    /**
     * FlameShotEntity is imported from the flame package but registered in this same list, with a
     * quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlameShotEntity>> FLAME_SHOT = ENTITY_TYPES.register("flame_shot",
            () -> EntityType.Builder.<FlameShotEntity>of(FlameShotEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("flame_shot"));
    /**
     * A quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlyingNeedleEntity>> FLYING_NEEDLE = ENTITY_TYPES.register("flying_needle",
            () -> EntityType.Builder.<FlyingNeedleEntity>of(FlyingNeedleEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("flying_needle"));
    /**
     * A 0.5 cube in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlyingSwordEntity>> FLYING_SWORD = ENTITY_TYPES.register("flying_sword",
            () -> EntityType.Builder.<FlyingSwordEntity>of(FlyingSwordEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("flying_sword"));
    /**
     * MONSTER with a 1.6 cube box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostspineCaveBearEntity>> FROSTSPINE_CAVE_BEAR = ENTITY_TYPES.register("frostspine_cave_bear",
            () -> EntityType.Builder.<FrostspineCaveBearEntity>of(FrostspineCaveBearEntity::new, MobCategory.MONSTER).sized(1.6F, 1.6F).build("frostspine_cave_bear"));
    /**
     * The type that FrostCryProjectileEntity's shooter constructor fetches with get().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostCryProjectileEntity>> FROST_CRY_PROJECTILE = ENTITY_TYPES.register("frost_cry_projectile",
            () -> EntityType.Builder.<FrostCryProjectileEntity>of(FrostCryProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("frost_cry_projectile"));
    /**
     * A 1 by 1 MISC box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FuchenBindingPlumeEntity>> FUCHEN_BINDING_PLUME = ENTITY_TYPES.register("fuchen_binding_plume",
            () -> EntityType.Builder.<FuchenBindingPlumeEntity>of(FuchenBindingPlumeEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("fuchen_binding_plume"));
    /**
     * A bestiary lambda passing SPIRIT_DEVOURING_RAT. The registry id and the kind name differ, so
     * look up by the holder, not by string. The box is 0.6 wide and 0.5 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBestiaryBeastEntity>> GREEN_PATTERNED_SPIRIT_DEVOURING_RAT = ENTITY_TYPES.register("green_patterned_spirit_devouring_rat",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>of((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.SPIRIT_DEVOURING_RAT), MobCategory.MONSTER).sized(0.6F, 0.5F).build("green_patterned_spirit_devouring_rat"));
    /**
     * CREATURE with a player-sized box, like the other NPC types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HotelNpcEntity>> HOTEL_NPC = ENTITY_TYPES.register("hotel_npc",
            () -> EntityType.Builder.<HotelNpcEntity>of(HotelNpcEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("hotel_npc"));
    /**
     * The type for IceFxAnchorEntity, which passes 30 ticks to TimedMarkerEntity. A 0.1 cube,
     * shared only with temporary_terrain.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IceFxAnchorEntity>> ICE_FX_ANCHOR = ENTITY_TYPES.register("ice_fx_anchor",
            () -> EntityType.Builder.<IceFxAnchorEntity>of(IceFxAnchorEntity::new, MobCategory.MISC).sized(0.1F, 0.1F).build("ice_fx_anchor"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IgniteFlareProjectileEntity>> IGNITE_FLARE_PROJECTILE = ENTITY_TYPES.register("ignite_flare_projectile",
            () -> EntityType.Builder.<IgniteFlareProjectileEntity>of(IgniteFlareProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("ignite_flare_projectile"));
    /**
     * A bestiary lambda passing STONE_DEVOURING_TORTOISE, with a box 1.4 wide and 1.0 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBestiaryBeastEntity>> INK_ARMORED_STONE_DEVOURING_TORTOISE = ENTITY_TYPES.register("ink_armored_stone_devouring_tortoise",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>of((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.STONE_DEVOURING_TORTOISE), MobCategory.MONSTER).sized(1.4F, 1.0F).build("ink_armored_stone_devouring_tortoise"));
    /**
     * JindanEntity extends PathfinderMob yet is registered as MISC, so it never counts toward a
     * natural spawn cap. The box is a 0.5 cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JindanEntity>> JINDAN = ENTITY_TYPES.register("jindan",
            () -> EntityType.Builder.<JindanEntity>of(JindanEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("jindan"));
    /**
     * MISC with a player-sized box. JindanCloneEntity passes 600 ticks to FadingCloneEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JindanCloneEntity>> JINDAN_CLONE = ENTITY_TYPES.register("jindan_clone",
            () -> EntityType.Builder.<JindanCloneEntity>of(JindanCloneEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("jindan_clone"));
    /**
     * A separate type from lianqi_cultivator even though JindanCultivatorEntity extends that
     * class. Both are CREATURE with a 0.6 by 1.8 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JindanCultivatorEntity>> JINDAN_CULTIVATOR = ENTITY_TYPES.register("jindan_cultivator",
            () -> EntityType.Builder.<JindanCultivatorEntity>of(JindanCultivatorEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("jindan_cultivator"));
    /**
     * Uses the same PhantomVeilFoxEntity constructor as phantom_veil_fox and
     * zhuji_phantom_veil_fox. Here the three differ only in id and size; this one is a 0.9 cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhantomVeilFoxEntity>> JINDAN_PHANTOM_VEIL_FOX = ENTITY_TYPES.register("jindan_phantom_veil_fox",
            () -> EntityType.Builder.<PhantomVeilFoxEntity>of(PhantomVeilFoxEntity::new, MobCategory.MONSTER).sized(0.9F, 0.9F).build("jindan_phantom_veil_fox"));
    /**
     * VaultGuardianEntity takes a boolean. This type passes true with a box 1.4 wide and 2.9 tall,
     * while zhuji_vault_guardian passes false with 1.2 by 2.5.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VaultGuardianEntity>> JINDAN_VAULT_GUARDIAN = ENTITY_TYPES.register("jindan_vault_guardian",
            () -> EntityType.Builder.<VaultGuardianEntity>of((type, level) -> new VaultGuardianEntity(type, level, true), MobCategory.MONSTER).sized(1.4F, 2.9F).build("jindan_vault_guardian"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JinmangChuanshaProjectileEntity>> JINMANG_CHUANSHA_PROJECTILE = ENTITY_TYPES.register("jinmang_chuansha_projectile",
            () -> EntityType.Builder.<JinmangChuanshaProjectileEntity>of(JinmangChuanshaProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("jinmang_chuansha_projectile"));
    /**
     * MONSTER, 0.9 wide and 0.6 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KongmingBeetleEntity>> KONGMING_BEETLE = ENTITY_TYPES.register("kongming_beetle",
            () -> EntityType.Builder.<KongmingBeetleEntity>of(KongmingBeetleEntity::new, MobCategory.MONSTER).sized(0.9F, 0.6F).build("kongming_beetle"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KongmingCrystalProjectileEntity>> KONGMING_CRYSTAL_PROJECTILE = ENTITY_TYPES.register("kongming_crystal_projectile",
            () -> EntityType.Builder.<KongmingCrystalProjectileEntity>of(KongmingCrystalProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("kongming_crystal_projectile"));
    /**
     * The type that KongshiProjectileEntity's shooter constructor fetches with get().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KongshiProjectileEntity>> KONGSHI_PROJECTILE = ENTITY_TYPES.register("kongshi_projectile",
            () -> EntityType.Builder.<KongshiProjectileEntity>of(KongshiProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("kongshi_projectile"));
    /**
     * The type for LianqiCultivatorEntity. Each type builds exactly one class, so subclasses such
     * as JindanCultivatorEntity need entries of their own.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LianqiCultivatorEntity>> LIANQI_CULTIVATOR = ENTITY_TYPES.register("lianqi_cultivator",
            () -> EntityType.Builder.<LianqiCultivatorEntity>of(LianqiCultivatorEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("lianqi_cultivator"));
    /**
     * The type that LightningProjectileEntity's three-argument constructor fetches with get().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LightningProjectileEntity>> LIGHTNING_PROJECTILE = ENTITY_TYPES.register("lightning_projectile",
            () -> EntityType.Builder.<LightningProjectileEntity>of(LightningProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("lightning_projectile"));
    /**
     * LightBeamProjectileEntity has only the constructor taking a type and a level, which is the
     * one referenced here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LightBeamProjectileEntity>> LIGHT_BEAM_PROJECTILE = ENTITY_TYPES.register("light_beam_projectile",
            () -> EntityType.Builder.<LightBeamProjectileEntity>of(LightBeamProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("light_beam_projectile"));
    /**
     * The type that LingzhiBulletProjectileEntity's shooter constructor fetches with get().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LingzhiBulletProjectileEntity>> LINGZHI_BULLET_PROJECTILE = ENTITY_TYPES.register("lingzhi_bullet_projectile",
            () -> EntityType.Builder.<LingzhiBulletProjectileEntity>of(LingzhiBulletProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("lingzhi_bullet_projectile"));
    /**
     * LingzhouShipEntity comes from the lingzhou package. Its box is 3 wide but only 1 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LingzhouShipEntity>> LINGZHOU_SHIP = ENTITY_TYPES.register("lingzhou_ship",
            () -> EntityType.Builder.<LingzhouShipEntity>of(LingzhouShipEntity::new, MobCategory.MISC).sized(3.0F, 1.0F).build("lingzhou_ship"));
    /**
     * The type that LiuguangJianyingProjectileEntity's shooter constructor fetches with get().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LiuguangJianyingProjectileEntity>> LIUGUANG_JIANYING_PROJECTILE = ENTITY_TYPES.register("liuguang_jianying_projectile",
            () -> EntityType.Builder.<LiuguangJianyingProjectileEntity>of(LiuguangJianyingProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("liuguang_jianying_projectile"));
    /**
     * A flat box, 1 wide and 0.5 tall, the same as elemental_technique_area.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MethodTechniqueAreaEntity>> METHOD_TECHNIQUE_AREA = ENTITY_TYPES.register("method_technique_area",
            () -> EntityType.Builder.<MethodTechniqueAreaEntity>of(MethodTechniqueAreaEntity::new, MobCategory.MISC).sized(1.0F, 0.5F).build("method_technique_area"));
    /**
     * A quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PetalTechniqueEntity>> PETAL_TECHNIQUE = ENTITY_TYPES.register("petal_technique",
            () -> EntityType.Builder.<PetalTechniqueEntity>of(PetalTechniqueEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("petal_technique"));
    /**
     * The holder name and the id leave out the projectile suffix that the class name carries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhantomFoxfireProjectileEntity>> PHANTOM_FOXFIRE = ENTITY_TYPES.register("phantom_foxfire",
            () -> EntityType.Builder.<PhantomFoxfireProjectileEntity>of(PhantomFoxfireProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("phantom_foxfire"));
    /**
     * A 1.0 cube, the largest of the three PhantomVeilFoxEntity types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhantomVeilFoxEntity>> PHANTOM_VEIL_FOX = ENTITY_TYPES.register("phantom_veil_fox",
            () -> EntityType.Builder.<PhantomVeilFoxEntity>of(PhantomVeilFoxEntity::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("phantom_veil_fox"));
    /**
     * MONSTER with a 0.9 cube box, the same as jindan_phantom_veil_fox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhantomVeilFoxCloneEntity>> PHANTOM_VEIL_FOX_CLONE = ENTITY_TYPES.register("phantom_veil_fox_clone",
            () -> EntityType.Builder.<PhantomVeilFoxCloneEntity>of(PhantomVeilFoxCloneEntity::new, MobCategory.MONSTER).sized(0.9F, 0.9F).build("phantom_veil_fox_clone"));
    /**
     * A bestiary lambda passing IRON_SCALE_SCORPION, with a box 1.2 wide and 0.7 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBestiaryBeastEntity>> RED_BACKED_IRON_SCALE_SCORPION = ENTITY_TYPES.register("red_backed_iron_scale_scorpion",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>of((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.IRON_SCALE_SCORPION), MobCategory.MONSTER).sized(1.2F, 0.7F).build("red_backed_iron_scale_scorpion"));
    /**
     * A box 2 wide and 1 tall in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShanbengSealEntity>> SHANBENG_SEAL = ENTITY_TYPES.register("shanbeng_seal",
            () -> EntityType.Builder.<ShanbengSealEntity>of(ShanbengSealEntity::new, MobCategory.MISC).sized(2.0F, 1.0F).build("shanbeng_seal"));
    /**
     * A standing box, 1 wide and 2 tall, in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShihunfanEntity>> SHIHUNFAN = ENTITY_TYPES.register("shihunfan",
            () -> EntityType.Builder.<ShihunfanEntity>of(ShihunfanEntity::new, MobCategory.MISC).sized(1.0F, 2.0F).build("shihunfan"));
    /**
     * MONSTER with a player-sized box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShihunfanGhostEntity>> SHIHUNFAN_GHOST = ENTITY_TYPES.register("shihunfan_ghost",
            () -> EntityType.Builder.<ShihunfanGhostEntity>of(ShihunfanGhostEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).build("shihunfan_ghost"));
    /**
     * A 1 by 1 MISC box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShihunfanSoulWaveEntity>> SHIHUNFAN_SOUL_WAVE = ENTITY_TYPES.register("shihunfan_soul_wave",
            () -> EntityType.Builder.<ShihunfanSoulWaveEntity>of(ShihunfanSoulWaveEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("shihunfan_soul_wave"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlidingWaterProjectileEntity>> SLIDING_WATER_PROJECTILE = ENTITY_TYPES.register("sliding_water_projectile",
            () -> EntityType.Builder.<SlidingWaterProjectileEntity>of(SlidingWaterProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("sliding_water_projectile"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SmokeProjectileEntity>> SMOKE_PROJECTILE = ENTITY_TYPES.register("smoke_projectile",
            () -> EntityType.Builder.<SmokeProjectileEntity>of(SmokeProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("smoke_projectile"));
    /**
     * A 0.5 cube in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SolarTechniqueModelEntity>> SOLAR_TECHNIQUE_MODEL = ENTITY_TYPES.register("solar_technique_model",
            () -> EntityType.Builder.<SolarTechniqueModelEntity>of(SolarTechniqueModelEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("solar_technique_model"));
    /**
     * MISC, yet with the player-sized 0.6 by 1.8 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulEntity>> SOUL = ENTITY_TYPES.register("soul",
            () -> EntityType.Builder.<SoulEntity>of(SoulEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("soul"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpellTriggerProjectileEntity>> SPELL_TRIGGER_PROJECTILE = ENTITY_TYPES.register("spell_trigger_projectile",
            () -> EntityType.Builder.<SpellTriggerProjectileEntity>of(SpellTriggerProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("spell_trigger_projectile"));
    /**
     * A quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritualLightEntity>> SPIRITUAL_LIGHT = ENTITY_TYPES.register("spiritual_light",
            () -> EntityType.Builder.<SpiritualLightEntity>of(SpiritualLightEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("spiritual_light"));
    /**
     * SpiritFlameEntity is imported from the flame package, with a 0.5 cube box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritFlameEntity>> SPIRIT_FLAME = ENTITY_TYPES.register("spirit_flame",
            () -> EntityType.Builder.<SpiritFlameEntity>of(SpiritFlameEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("spirit_flame"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritSilkProjectileEntity>> SPIRIT_SILK_PROJECTILE = ENTITY_TYPES.register("spirit_silk_projectile",
            () -> EntityType.Builder.<SpiritSilkProjectileEntity>of(SpiritSilkProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("spirit_silk_projectile"));
    /**
     * A 0.5 box, larger than most projectiles here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StarfallProjectileEntity>> STARFALL_PROJECTILE = ENTITY_TYPES.register("starfall_projectile",
            () -> EntityType.Builder.<StarfallProjectileEntity>of(StarfallProjectileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("starfall_projectile"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SuokongProjectileEntity>> SUOKONG_PROJECTILE = ENTITY_TYPES.register("suokong_projectile",
            () -> EntityType.Builder.<SuokongProjectileEntity>of(SuokongProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("suokong_projectile"));
    /**
     * A 0.5 cube. It is a separate type from sword_technique_projectile.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SwordTechniqueMarkEntity>> SWORD_TECHNIQUE_MARK = ENTITY_TYPES.register("sword_technique_mark",
            () -> EntityType.Builder.<SwordTechniqueMarkEntity>of(SwordTechniqueMarkEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("sword_technique_mark"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SwordTechniqueProjectileEntity>> SWORD_TECHNIQUE_PROJECTILE = ENTITY_TYPES.register("sword_technique_projectile",
            () -> EntityType.Builder.<SwordTechniqueProjectileEntity>of(SwordTechniqueProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("sword_technique_projectile"));
    /**
     * MISC with a player-sized box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SystemManifestEntity>> SYSTEM_MANIFEST = ENTITY_TYPES.register("system_manifest",
            () -> EntityType.Builder.<SystemManifestEntity>of(SystemManifestEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("system_manifest"));
    /**
     * A 0.5 cube in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TalismanActivationEntity>> TALISMAN_ACTIVATION = ENTITY_TYPES.register("talisman_activation",
            () -> EntityType.Builder.<TalismanActivationEntity>of(TalismanActivationEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("talisman_activation"));
    /**
     * A quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TalismanMessageEntity>> TALISMAN_MESSAGE = ENTITY_TYPES.register("talisman_message",
            () -> EntityType.Builder.<TalismanMessageEntity>of(TalismanMessageEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("talisman_message"));
    /**
     * A 1 by 1 MISC box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TalismanWardEntity>> TALISMAN_WARD = ENTITY_TYPES.register("talisman_ward",
            () -> EntityType.Builder.<TalismanWardEntity>of(TalismanWardEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("talisman_ward"));
    /**
     * A 0.1 cube, the same minimal size as ice_fx_anchor.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TemporaryTerrainEntity>> TEMPORARY_TERRAIN = ENTITY_TYPES.register("temporary_terrain",
            () -> EntityType.Builder.<TemporaryTerrainEntity>of(TemporaryTerrainEntity::new, MobCategory.MISC).sized(0.1F, 0.1F).build("temporary_terrain"));
    /**
     * A quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrowingKnifeEntity>> THROWING_KNIFE = ENTITY_TYPES.register("throwing_knife",
            () -> EntityType.Builder.<ThrowingKnifeEntity>of(ThrowingKnifeEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("throwing_knife"));
    /**
     * MONSTER, 1.2 wide and 1.0 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThunderhornRockBadgerEntity>> THUNDERHORN_ROCK_BADGER = ENTITY_TYPES.register("thunderhorn_rock_badger",
            () -> EntityType.Builder.<ThunderhornRockBadgerEntity>of(ThunderhornRockBadgerEntity::new, MobCategory.MONSTER).sized(1.2F, 1.0F).build("thunderhorn_rock_badger"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThunderRockProjectileEntity>> THUNDER_ROCK_PROJECTILE = ENTITY_TYPES.register("thunder_rock_projectile",
            () -> EntityType.Builder.<ThunderRockProjectileEntity>of(ThunderRockProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("thunder_rock_projectile"));
    /**
     * A 2 by 2 MISC box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TianyunFenchengMeteorEntity>> TIANYUN_FENCHENG_METEOR = ENTITY_TYPES.register("tianyun_fencheng_meteor",
            () -> EntityType.Builder.<TianyunFenchengMeteorEntity>of(TianyunFenchengMeteorEntity::new, MobCategory.MISC).sized(2.0F, 2.0F).build("tianyun_fencheng_meteor"));
    /**
     * A quarter-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VaultSpiritSpikeEntity>> VAULT_SPIRIT_SPIKE = ENTITY_TYPES.register("vault_spirit_spike",
            () -> EntityType.Builder.<VaultSpiritSpikeEntity>of(VaultSpiritSpikeEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("vault_spirit_spike"));
    /**
     * A standing box, 1 wide and 2 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WantengVineEntity>> WANTENG_VINE = ENTITY_TYPES.register("wanteng_vine",
            () -> EntityType.Builder.<WantengVineEntity>of(WantengVineEntity::new, MobCategory.MISC).sized(1.0F, 2.0F).build("wanteng_vine"));
    /**
     * 1 wide but only 0.25 tall, a flat horizontal box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WeaponQiSlashEntity>> WEAPON_QI_SLASH = ENTITY_TYPES.register("weapon_qi_slash",
            () -> EntityType.Builder.<WeaponQiSlashEntity>of(WeaponQiSlashEntity::new, MobCategory.MISC).sized(1.0F, 0.25F).build("weapon_qi_slash"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WindBladeProjectileEntity>> WIND_BLADE_PROJECTILE = ENTITY_TYPES.register("wind_blade_projectile",
            () -> EntityType.Builder.<WindBladeProjectileEntity>of(WindBladeProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("wind_blade_projectile"));
    /**
     * A bestiary lambda passing WIND_FEATHER_CLIFF_DEER, with a box 1.0 wide and 1.6 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultivationBestiaryBeastEntity>> WIND_FEATHER_CLIFF_DEER = ENTITY_TYPES.register("wind_feather_cliff_deer",
            () -> EntityType.Builder.<CultivationBestiaryBeastEntity>of((type, level) -> new CultivationBestiaryBeastEntity(type, level, BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER), MobCategory.MONSTER).sized(1.0F, 1.6F).build("wind_feather_cliff_deer"));
    /**
     * A 0.5 cube in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<XinliaoFireballEntity>> XINLIAO_FIREBALL = ENTITY_TYPES.register("xinliao_fireball",
            () -> EntityType.Builder.<XinliaoFireballEntity>of(XinliaoFireballEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("xinliao_fireball"));
    /**
     * CREATURE with a player-sized box, like the NPC types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<XuanjinZhengEntity>> XUANJIN_ZHENG = ENTITY_TYPES.register("xuanjin_zheng",
            () -> EntityType.Builder.<XuanjinZhengEntity>of(XuanjinZhengEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("xuanjin_zheng"));
    /**
     * A 1 by 1 MISC box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<XuanyanShieldPlateEntity>> XUANYAN_SHIELD_PLATE = ENTITY_TYPES.register("xuanyan_shield_plate",
            () -> EntityType.Builder.<XuanyanShieldPlateEntity>of(XuanyanShieldPlateEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("xuanyan_shield_plate"));
    /**
     * MISC with a player-sized box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<XuyingShadowEntity>> XUYING_SHADOW = ENTITY_TYPES.register("xuying_shadow",
            () -> EntityType.Builder.<XuyingShadowEntity>of(XuyingShadowEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).build("xuying_shadow"));
    /**
     * A 0.5 cube in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YaoguangFlashEntity>> YAOGUANG_FLASH = ENTITY_TYPES.register("yaoguang_flash",
            () -> EntityType.Builder.<YaoguangFlashEntity>of(YaoguangFlashEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("yaoguang_flash"));
    /**
     * A quarter-block projectile box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YihenCiProjectileEntity>> YIHEN_CI_PROJECTILE = ENTITY_TYPES.register("yihen_ci_projectile",
            () -> EntityType.Builder.<YihenCiProjectileEntity>of(YihenCiProjectileEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("yihen_ci_projectile"));
    /**
     * A 2 by 2 MISC box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZhenshanPalmEntity>> ZHENSHAN_PALM = ENTITY_TYPES.register("zhenshan_palm",
            () -> EntityType.Builder.<ZhenshanPalmEntity>of(ZhenshanPalmEntity::new, MobCategory.MISC).sized(2.0F, 2.0F).build("zhenshan_palm"));
    /**
     * CREATURE with a player-sized box, like lianqi_cultivator and jindan_cultivator.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZhujiCultivatorEntity>> ZHUJI_CULTIVATOR = ENTITY_TYPES.register("zhuji_cultivator",
            () -> EntityType.Builder.<ZhujiCultivatorEntity>of(ZhujiCultivatorEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("zhuji_cultivator"));
    /**
     * A 0.8 cube, the smallest of the three PhantomVeilFoxEntity types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhantomVeilFoxEntity>> ZHUJI_PHANTOM_VEIL_FOX = ENTITY_TYPES.register("zhuji_phantom_veil_fox",
            () -> EntityType.Builder.<PhantomVeilFoxEntity>of(PhantomVeilFoxEntity::new, MobCategory.MONSTER).sized(0.8F, 0.8F).build("zhuji_phantom_veil_fox"));
    /**
     * Passes false to VaultGuardianEntity, with a smaller box than the jindan variant: 1.2 by 2.5.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VaultGuardianEntity>> ZHUJI_VAULT_GUARDIAN = ENTITY_TYPES.register("zhuji_vault_guardian",
            () -> EntityType.Builder.<VaultGuardianEntity>of((type, level) -> new VaultGuardianEntity(type, level, false), MobCategory.MONSTER).sized(1.2F, 2.5F).build("zhuji_vault_guardian"));

    /**
     * Call this once with the mod event bus. Until the registry has fired, no holder above can be
     * resolved with get().
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
