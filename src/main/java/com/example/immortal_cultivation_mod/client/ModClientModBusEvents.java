/*
 * Connects the mod's client-side visuals and screens to NeoForge's startup events. register adds
 * six listeners to the mod event bus, and the loader calls each one at its own loading stage. Each
 * listener writes into an outside registry: a DimensionSpecialEffects object for one dimension id,
 * four HUD layers, entity and block-entity renderers, particle providers, menu-to-screen
 * factories, and, in client setup, block render layers and Curios accessory renderers. The class
 * keeps no state of its own, so everything it sets up lives in those registries. register has to
 * run before the loader fires these events, because a listener added after its event has fired
 * never receives it. Client setup also hooks other client classes and screen handlers onto the
 * game bus, so this class feeds two buses.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.flame.FlameShotRenderer;
import com.example.immortal_cultivation_mod.client.flame.SpiritFlameBlockRenderer;
import com.example.immortal_cultivation_mod.client.flame.SpiritFlameRenderer;
import com.example.immortal_cultivation_mod.client.flame.VesselFlameParticle;
import com.example.immortal_cultivation_mod.client.hud.DaoGuidanceOverlay;
import com.example.immortal_cultivation_mod.client.hud.JindanTribulationOverlay;
import com.example.immortal_cultivation_mod.client.hud.MysteriousRingDialogueOverlay;
import com.example.immortal_cultivation_mod.client.hud.QiBarOverlay;
import com.example.immortal_cultivation_mod.client.particle.BlackFlameVfxParticles;
import com.example.immortal_cultivation_mod.client.particle.DingGoldenSteamParticle;
import com.example.immortal_cultivation_mod.client.particle.DragonVfxParticles;
import com.example.immortal_cultivation_mod.client.particle.EnvironmentParticle;
import com.example.immortal_cultivation_mod.client.particle.JindanShockwaveParticles;
import com.example.immortal_cultivation_mod.client.particle.MethodQiParticle;
import com.example.immortal_cultivation_mod.client.particle.SolarVfxParticles;
import com.example.immortal_cultivation_mod.client.renderer.AsteroidRenderer;
import com.example.immortal_cultivation_mod.client.renderer.AzureSpiritSilkwormRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BlackFlameDomainRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BlackTortoiseHeartguardMirrorCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.Blindfold2CurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BlindfoldCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.BloodApeDemonGeneralRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ClothSheathCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CoffinCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CoinMaskCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CosmicVoidPortalRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CrimsonScaleFlameLizardRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CrimsonSkyFlameFloodDragonRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CultivationBestiaryBeastRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CultivationGarmentRenderer;
import com.example.immortal_cultivation_mod.client.renderer.CultivatorCorpseRenderer;
import com.example.immortal_cultivation_mod.client.renderer.DaofuCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.DeadSkeletonBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.DisguiseMaskCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ElementalTechniqueAreaRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ElementalTechniqueProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.EmptyEntityRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FanrenNpcRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FireballTalismanProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FlagCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FlyingNeedleRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FlyingSwordRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FortuneCharmCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FrostspineCaveBearRenderer;
import com.example.immortal_cultivation_mod.client.renderer.FuchenBindingPlumeRenderer;
import com.example.immortal_cultivation_mod.client.renderer.GeoRockBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.HotelNpcRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JadePendantCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JindanCloneRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JindanCultivatorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.JindanEntityRenderer;
import com.example.immortal_cultivation_mod.client.renderer.KongmingBeetleRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LianqiCultivatorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LingzhouCoreBlockRenderer;
import com.example.immortal_cultivation_mod.client.renderer.LingzhouShipRenderer;
import com.example.immortal_cultivation_mod.client.renderer.MagicRitualGlyphRenderer;
import com.example.immortal_cultivation_mod.client.renderer.MedicineCabinetRenderer;
import com.example.immortal_cultivation_mod.client.renderer.MethodTechniqueAreaRenderer;
import com.example.immortal_cultivation_mod.client.renderer.NoobHatCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.PetalTechniqueRenderer;
import com.example.immortal_cultivation_mod.client.renderer.PhantomVeilFoxCloneRenderer;
import com.example.immortal_cultivation_mod.client.renderer.PhantomVeilFoxRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ProtectiveJadePendantCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.RestrictionTableRenderer;
import com.example.immortal_cultivation_mod.client.renderer.RigidSheathCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ScaledFireballRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ShanbengSealRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ShihunfanGhostRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ShihunfanRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SolarTechniqueModelRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SoulRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SpellTriggerProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SpiritualLightRenderer;
import com.example.immortal_cultivation_mod.client.renderer.StrawHatCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SwordCaseCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SwordTechniqueMarkRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SwordTechniqueProjectileRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SystemManifestRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TalismanActivationRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TalismanDrawingTableRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TalismanWardRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ThrowingKnifeRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ThunderhornRockBadgerRenderer;
import com.example.immortal_cultivation_mod.client.renderer.TianyunFenchengMeteorRenderer;
import com.example.immortal_cultivation_mod.client.renderer.VaultGuardianRenderer;
import com.example.immortal_cultivation_mod.client.renderer.WantengVineRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XiujianCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XuanjinZhengRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XuyingShadowRenderer;
import com.example.immortal_cultivation_mod.client.renderer.YaoguangFlashRenderer;
import com.example.immortal_cultivation_mod.client.renderer.YinhunGongCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhenhunBellCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhenshanPalmRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhongyiCurioRenderer;
import com.example.immortal_cultivation_mod.client.renderer.ZhujiCultivatorRenderer;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorScreen;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.DingScreen;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreScreen;
import com.example.immortal_cultivation_mod.screen.MedicineDrawerMenu;
import com.example.immortal_cultivation_mod.screen.MedicineDrawerScreen;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.screen.QiPouchScreen;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;
import com.example.immortal_cultivation_mod.screen.RestrictionTableScreen;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingScreen;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * There are no fields and every method is static. Each method is either the entry point (register)
 * or a listener that turns one loading event into a batch of registry entries, so there is nothing
 * to construct or share between calls.
 */
public class ModClientModBusEvents {
    /**
     * addListener with a method reference works out the event class from the referenced method's
     * parameter type, so each listener is only called for its own event. Every event below except
     * the game-bus hooks in onClientSetup is posted on the mod bus, so the bus passed in here has
     * to be that bus for any of these methods to run.
     */
    public static void register(IEventBus eventBus) {
        // The order of these addListener calls does not decide the order in which the listeners
        // run. Each event type is fired by the loader at its own point in startup.
        eventBus.addListener(ModClientModBusEvents::registerGuiLayers);
        eventBus.addListener(ModClientModBusEvents::registerRenderers);
        eventBus.addListener(ModClientModBusEvents::registerParticleProviders);
        eventBus.addListener(ModClientModBusEvents::registerMenuScreens);
        // Client setup fires after the registries are populated, which is why onClientSetup can
        // call get() on block and item holders and also use that moment to attach its game-bus
        // listeners.
        eventBus.addListener(ModClientModBusEvents::onClientSetup);
        eventBus.addListener(ModClientModBusEvents::registerDimensionSpecialEffects);
    }

    /**
     * A dimension picks its special effects by id: the "effects" field of a dimension type JSON
     * names a ResourceLocation, and the client looks that id up in the table this event fills.
     */
    private static void registerDimensionSpecialEffects(RegisterDimensionSpecialEffectsEvent event) {
        // fromNamespaceAndPath joins the two strings into the id
        // immortal_cultivation_mod:cosmic_void, which a dimension type has to reference exactly
        // for this effects object to be used. A single instance is created here and reused for
        // every dimension that names this id.
        event.register(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "cosmic_void"), new CosmicVoidDimensionEffects());
    }

    /**
     * HUD layers are drawn in list order, so each registration call also fixes where its overlay
     * sits in the stack relative to vanilla layers and to the other overlays.
     */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // registerAbove slots the qi bar directly after the vanilla food-level layer, so it is
        // drawn right after the hunger bar and before any layer that comes later in the list.
        event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, QiBarOverlay.HUD_ID, QiBarOverlay.INSTANCE);
        // registerAboveAll appends to the end of the layer list, so these three calls stack in
        // call order: the dialogue overlay is drawn first, the tribulation overlay over it, and
        // the Dao guidance overlay over both. Reordering these lines changes which overlay covers
        // which.
        event.registerAboveAll(MysteriousRingDialogueOverlay.HUD_ID, MysteriousRingDialogueOverlay.INSTANCE);
        event.registerAboveAll(JindanTribulationOverlay.HUD_ID, JindanTribulationOverlay.INSTANCE);
        event.registerAboveAll(DaoGuidanceOverlay.HUD_ID, DaoGuidanceOverlay.INSTANCE);
    }

    /**
     * Each call maps an entity type or block-entity type to a factory that the game calls later
     * with a context object to build the renderer. The get() calls resolve the deferred registry
     * holders, which are filled by the time this event fires. The event's generic signature ties
     * each factory's entity class to the type it is registered for, so a mismatch fails to compile
     * rather than at runtime.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The spirit flame exists both as an entity and as a block entity; the two SPIRIT_FLAME
        // holders come from different registries and each gets its own renderer class.
        event.registerEntityRenderer(ModEntities.SPIRIT_FLAME.get(), SpiritFlameRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SPIRIT_FLAME.get(), SpiritFlameBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.FLAME_SHOT.get(), FlameShotRenderer::new);
        // The vanilla ItemEntityRenderer is typed for ItemEntity, so this line only compiles
        // because the blood-drop entity type's class is an ItemEntity subtype; it is drawn the way
        // dropped items are.
        event.registerEntityRenderer(ModEntities.BLOOD_DROP.get(), ItemEntityRenderer::new);

        event.registerEntityRenderer(ModEntities.ASTEROID.get(), AsteroidRenderer::new);
        event.registerEntityRenderer(ModEntities.LINGZHOU_SHIP.get(), LingzhouShipRenderer::new);
        event.registerEntityRenderer(ModEntities.FIREBALL_PROJECTILE.get(), ScaledFireballRenderer::new);
        event.registerEntityRenderer(ModEntities.FIREBALL_TALISMAN_PROJECTILE.get(), FireballTalismanProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_ACTIVATION.get(), TalismanActivationRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_FLAME_DOMAIN.get(), BlackFlameDomainRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRITUAL_LIGHT.get(), SpiritualLightRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_WARD.get(), TalismanWardRenderer::new);
        event.registerEntityRenderer(ModEntities.COSMIC_VOID_PORTAL.get(), CosmicVoidPortalRenderer::new);

        // The one-argument ThrownItemRenderer constructor uses scale 1.0 and no full-bright
        // lighting, and draws the item stack the entity supplies through the ItemSupplier
        // interface, which every entity given this renderer has to implement.
        event.registerEntityRenderer(ModEntities.TALISMAN_MESSAGE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_FLAME_FIREBALL.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_DRAGON_SCALE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRIT_SILK_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.IGNITE_FLARE_PROJECTILE.get(), EmptyEntityRenderer::new);
        // The vanilla NoopRenderer draws nothing, so the light beam has no model drawn by its
        // entity renderer.
        event.registerEntityRenderer(ModEntities.LIGHT_BEAM_PROJECTILE.get(), NoopRenderer::new);
        // This variant of the vanilla constructor takes a scale and a full-bright flag: 0.32 draws
        // the supplied item at 32% of the default 1.0 size, and true renders it at maximum light
        // whatever the surrounding light level is. The same lambda is repeated for other small
        // projectiles further down.
        event.registerEntityRenderer(ModEntities.LINGZHI_BULLET_PROJECTILE.get(), context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.JINMANG_CHUANSHA_PROJECTILE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ELEMENTAL_TECHNIQUE_PROJECTILE.get(), ElementalTechniqueProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SPELL_TRIGGER_PROJECTILE.get(), SpellTriggerProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SOLAR_TECHNIQUE_MODEL.get(), SolarTechniqueModelRenderer::new);
        event.registerEntityRenderer(ModEntities.ELEMENTAL_TECHNIQUE_AREA.get(), ElementalTechniqueAreaRenderer::new);
        event.registerEntityRenderer(ModEntities.METHOD_TECHNIQUE_AREA.get(), MethodTechniqueAreaRenderer::new);
        event.registerEntityRenderer(ModEntities.TEMPORARY_TERRAIN.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.XUANYAN_SHIELD_PLATE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.YAOGUANG_FLASH.get(), YaoguangFlashRenderer::new);
        event.registerEntityRenderer(ModEntities.WANTENG_VINE.get(), WantengVineRenderer::new);
        event.registerEntityRenderer(ModEntities.SHANBENG_SEAL.get(), ShanbengSealRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_BLADE_PROJECTILE.get(), context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.SMOKE_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SLIDING_WATER_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ABSORB_CULTIVATION_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DINGSHEN_PROJECTILE.get(), context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.KONGSHI_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHTNING_PROJECTILE.get(), context -> new ThrownItemRenderer(context, 0.32F, true));

        event.registerEntityRenderer(ModEntities.FROST_CRY_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LIUGUANG_JIANYING_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DUANLIU_KONGDUN_PROJECTILE.get(), context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.YIHEN_CI_PROJECTILE.get(), context -> new ThrownItemRenderer(context, 0.32F, true));
        event.registerEntityRenderer(ModEntities.SUOKONG_PROJECTILE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.XINLIAO_FIREBALL.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.STARFALL_PROJECTILE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.TIANYUN_FENCHENG_METEOR.get(), TianyunFenchengMeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.PETAL_TECHNIQUE.get(), PetalTechniqueRenderer::new);

        // 剑法系统
        event.registerEntityRenderer(ModEntities.SWORD_TECHNIQUE_PROJECTILE.get(), SwordTechniqueProjectileRenderer::new);
        // Sword marks, flying swords, throwing knives and needles each get a dedicated renderer
        // class, while the ice effect anchor and the dome registered next use EmptyEntityRenderer,
        // the same class as other entries that have no dedicated renderer.
        event.registerEntityRenderer(ModEntities.SWORD_TECHNIQUE_MARK.get(), SwordTechniqueMarkRenderer::new);
        event.registerEntityRenderer(ModEntities.FLYING_SWORD.get(), FlyingSwordRenderer::new);
        event.registerEntityRenderer(ModEntities.THROWING_KNIFE.get(), ThrowingKnifeRenderer::new);
        event.registerEntityRenderer(ModEntities.FLYING_NEEDLE.get(), FlyingNeedleRenderer::new);
        event.registerEntityRenderer(ModEntities.ICE_FX_ANCHOR.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.DUANLIU_KONGDUN_DOME.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.ZHENSHAN_PALM.get(), ZhenshanPalmRenderer::new);
        event.registerEntityRenderer(ModEntities.XUYING_SHADOW.get(), XuyingShadowRenderer::new);

        // 摄魂术/拘魂术
        event.registerEntityRenderer(ModEntities.SOUL.get(), SoulRenderer::new);
        // The soul banner, its ghost and the binding plume have renderer classes of their own; the
        // soul wave is mapped to EmptyEntityRenderer like other entities without a dedicated
        // renderer.
        event.registerEntityRenderer(ModEntities.SHIHUNFAN.get(), ShihunfanRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIHUNFAN_SOUL_WAVE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIHUNFAN_GHOST.get(), ShihunfanGhostRenderer::new);
        event.registerEntityRenderer(ModEntities.FUCHEN_BINDING_PLUME.get(), FuchenBindingPlumeRenderer::new);

        // 武器气劈斩（无渲染）
        event.registerEntityRenderer(ModEntities.WEAPON_QI_SLASH.get(), EmptyEntityRenderer::new);

        // NPC
        event.registerEntityRenderer(ModEntities.LIANQI_CULTIVATOR.get(), LianqiCultivatorRenderer::new);
        // The cultivator tiers each get their own renderer class, unlike the bestiary beasts
        // below, which share one.
        event.registerEntityRenderer(ModEntities.ZHUJI_CULTIVATOR.get(), ZhujiCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN_CULTIVATOR.get(), JindanCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.FANREN_NPC.get(), FanrenNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.HOTEL_NPC.get(), HotelNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), CrimsonScaleFlameLizardRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), CrimsonSkyFlameFloodDragonRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_APE_DEMON_GENERAL.get(), BloodApeDemonGeneralRenderer::new);
        event.registerEntityRenderer(ModEntities.XUANJIN_ZHENG.get(), XuanjinZhengRenderer::new);
        event.registerEntityRenderer(ModEntities.ESCAPED_YUANYING_CORE.get(), EmptyEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.AZURE_SPIRIT_SILKWORM.get(), AzureSpiritSilkwormRenderer::new);
        event.registerEntityRenderer(ModEntities.KONGMING_BEETLE.get(), KongmingBeetleRenderer::new);
        event.registerEntityRenderer(ModEntities.THUNDERHORN_ROCK_BADGER.get(), ThunderhornRockBadgerRenderer::new);
        event.registerEntityRenderer(ModEntities.FROSTSPINE_CAVE_BEAR.get(), FrostspineCaveBearRenderer::new);
        // These bestiary beasts all use CultivationBestiaryBeastRenderer. The constructor
        // reference builds a separate instance for each entity type, but only the context is
        // passed, so anything that differs between beasts has to be worked out inside that class
        // from the entity being drawn.
        event.registerEntityRenderer(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_FEATHER_CLIFF_DEER.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.EMBER_FEATHER_FIRE_OWL.get(), CultivationBestiaryBeastRenderer::new);
        event.registerEntityRenderer(ModEntities.CULTIVATION_BEAST_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get(), EmptyEntityRenderer::new);
        // The Zhuji and Jindan fox variants pass an extra float to PhantomVeilFoxRenderer, 0.78
        // and 0.90, while the plain fox on the next line uses the one-argument constructor; what
        // that argument controls is defined in PhantomVeilFoxRenderer.
        event.registerEntityRenderer(ModEntities.ZHUJI_PHANTOM_VEIL_FOX.get(), context -> new PhantomVeilFoxRenderer(context, 0.78F));
        event.registerEntityRenderer(ModEntities.JINDAN_PHANTOM_VEIL_FOX.get(), context -> new PhantomVeilFoxRenderer(context, 0.90F));
        event.registerEntityRenderer(ModEntities.PHANTOM_VEIL_FOX.get(), PhantomVeilFoxRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_VEIL_FOX_CLONE.get(), PhantomVeilFoxCloneRenderer::new);
        event.registerEntityRenderer(ModEntities.PHANTOM_FOXFIRE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.KONGMING_CRYSTAL_PROJECTILE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.THUNDER_ROCK_PROJECTILE.get(), ThrownItemRenderer::new);
        //遗迹守卫子弹
        event.registerEntityRenderer(ModEntities.VAULT_SPIRIT_SPIKE.get(), ThrownItemRenderer::new);
        // Both vault guardian tiers share VaultGuardianRenderer; any visual difference between
        // them has to come from the entity, since only the context is passed here.
        event.registerEntityRenderer(ModEntities.ZHUJI_VAULT_GUARDIAN.get(), VaultGuardianRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN_VAULT_GUARDIAN.get(), VaultGuardianRenderer::new);
        // 修仙者遗体
        event.registerEntityRenderer(ModEntities.CULTIVATOR_CORPSE.get(), CultivatorCorpseRenderer::new);
        // The Jindan clone, the Jindan entity and the system manifest each get their own renderer
        // class.
        event.registerEntityRenderer(ModEntities.JINDAN_CLONE.get(), JindanCloneRenderer::new);
        event.registerEntityRenderer(ModEntities.JINDAN.get(), JindanEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.SYSTEM_MANIFEST.get(), SystemManifestRenderer::new);
        // 方块实体渲染器
        event.registerBlockEntityRenderer(ModBlockEntities.GEO_ROCK.get(), GeoRockBlockRenderer::new);
        // The ding block entity is drawn by the same GeoRockBlockRenderer class as the geo rock
        // above, each type getting its own instance from the constructor reference.
        event.registerBlockEntityRenderer(ModBlockEntities.DING.get(), GeoRockBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.LINGZHOU_CORE.get(), LingzhouCoreBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RESTRICTION_TABLE.get(), RestrictionTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TALISMAN_DRAWING_TABLE.get(), TalismanDrawingTableRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.MEDICINE_CABINET.get(), MedicineCabinetRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DEAD_SKELETON.get(), DeadSkeletonBlockRenderer::new);
        // The magic-ritual package has its own class named ModBlockEntities, which clashes with
        // the one already imported from the block package, so it is written out with its full
        // package name. The center and circle block entities share MagicRitualGlyphRenderer.
        event.registerBlockEntityRenderer(com.example.immortal_cultivation_mod.magicritual.block.custom.ModBlockEntities.MAGIC_CENTER_BE.get(), MagicRitualGlyphRenderer::new);
        event.registerBlockEntityRenderer(com.example.immortal_cultivation_mod.magicritual.block.custom.ModBlockEntities.MAGIC_CIRCLE_BE.get(), MagicRitualGlyphRenderer::new);
    }

    /**
     * registerSpriteSet gives each factory the SpriteSet loaded from that particle type's JSON
     * definition under the mod's particles assets, so every type registered here needs such a file
     * listing its textures. The factories are called whenever a particle of that type is spawned
     * on the client.
     */
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // All eight vessel-flame types use one provider class; the FlameKind passed alongside the
        // sprites is the only thing that tells them apart.
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_CRIMSON.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.CRIMSON));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_EARTH.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.EARTH));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_WOOD.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.WOOD));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_SOLAR.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.SOLAR));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_NETHER.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.NETHER));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_THUNDER.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.THUNDER));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_DRAGON.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.DRAGON));
        event.registerSpriteSet(ModParticles.VESSEL_FLAME_HEAVENLY.get(), sprites -> new VesselFlameParticle.Provider(sprites, FlameKind.HEAVENLY));
        // EnvironmentParticle and DingGoldenSteamParticle register their own types through the
        // event, so which particle types they cover is decided inside those classes rather than
        // here.
        EnvironmentParticle.register(event);
        DingGoldenSteamParticle.register(event);
        // Each method-qi type is registered with its own color int through the helper below, so
        // all twelve share MethodQiParticle.Provider and differ only in this value. Every literal
        // here is a six-digit hex value with no bits above the low 24.
        registerMethodQiParticle(event, ModParticles.METHOD_QI_METAL.get(), 0xF4D35E);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_WOOD.get(), 0x55C96B);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_WATER.get(), 0x3D9CFF);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_FIRE.get(), 0xFF572E);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_EARTH.get(), 0xC58A3A);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_THUNDER.get(), 0xA967FF);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_ICE.get(), 0x9BEFFF);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_WIND.get(), 0x9CE7BD);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_LIGHT.get(), 0xFFF4B0);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_DARK.get(), 0x6D3A91);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_BLOOD.get(), 0xD71920);
        registerMethodQiParticle(event, ModParticles.METHOD_QI_NEUTRAL.get(), 0xFFD66B);
        // Dragon, solar, black-flame and Jindan shockwave providers take only the SpriteSet, so a
        // constructor reference fits the factory shape directly with no extra arguments.
        event.registerSpriteSet(ModParticles.DRAGON_EMBER.get(), DragonVfxParticles.EmberProvider::new);
        event.registerSpriteSet(ModParticles.DRAGON_SCALE_SPARK.get(), DragonVfxParticles.ScaleSparkProvider::new);
        event.registerSpriteSet(ModParticles.DRAGON_FIRE_SIGIL.get(), DragonVfxParticles.FireSigilProvider::new);
        event.registerSpriteSet(ModParticles.SOLAR_EMBER.get(), SolarVfxParticles.SolarEmberProvider::new);
        event.registerSpriteSet(ModParticles.SOLAR_CORE.get(), SolarVfxParticles.SolarCoreProvider::new);
        event.registerSpriteSet(ModParticles.SOLAR_SIGIL.get(), SolarVfxParticles.SolarSigilProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_CORE.get(), BlackFlameVfxParticles.CoreProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_EDGE.get(), BlackFlameVfxParticles.EdgeProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_ASH.get(), BlackFlameVfxParticles.AshProvider::new);
        event.registerSpriteSet(ModParticles.BLACK_FLAME_SPARK.get(), BlackFlameVfxParticles.SparkProvider::new);
        event.registerSpriteSet(ModParticles.JINDAN_SONIC_RING.get(), JindanShockwaveParticles.SonicRingProvider::new);
        event.registerSpriteSet(ModParticles.JINDAN_SMASH_RING.get(), JindanShockwaveParticles.SmashRingProvider::new);
    }

    /**
     * The parameter type is SimpleParticleType, so this helper only accepts particle types that
     * carry no options; the ModParticles method-qi holders have to resolve to that class for the
     * calls above to compile.
     */
    private static void registerMethodQiParticle(RegisterParticleProvidersEvent event, net.minecraft.core.particles.SimpleParticleType type, int color) {
        // The lambda captures the effectively final color, so each call yields a separate factory
        // holding its own color, and every particle it creates gets that same value.
        event.registerSpriteSet(type, sprites -> new MethodQiParticle.Provider(sprites, color));
    }

    /**
     * Each call ties a menu type to a factory the client uses to build the matching screen when
     * the server opens that menu, passing the menu object, the player's inventory and the title.
     */
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // The cast narrows the menu to the class the screen's constructor takes. It succeeds only
        // if DEBUG_WEAPON_EDITOR creates DebugWeaponEditorMenu instances; any other menu class
        // would make the cast throw ClassCastException when the screen opens. The same holds for
        // each cast below.
        event.register(ModScreens.DEBUG_WEAPON_EDITOR.get(),
                (menu, inventory, title) -> new DebugWeaponEditorScreen((DebugWeaponEditorMenu) menu, inventory, title));

        event.register(ModScreens.QI_POUCH.get(),
                (menu, inventory, title) -> new QiPouchScreen((QiPouchMenu) menu, inventory, title));
        event.register(ModScreens.DING.get(),
                (menu, inventory, title) -> new DingScreen((DingMenu) menu, inventory, title));
        event.register(ModScreens.RESTRICTION_TABLE.get(),
                (menu, inventory, title) -> new RestrictionTableScreen((RestrictionTableMenu) menu, inventory, title));
        event.register(ModScreens.TALISMAN_DRAWING.get(),
                (menu, inventory, title) -> new TalismanDrawingScreen((TalismanDrawingMenu) menu, inventory, title));
        event.register(ModScreens.MEDICINE_DRAWER.get(),
                (menu, inventory, title) -> new MedicineDrawerScreen((MedicineDrawerMenu) menu, inventory, title));
        event.register(ModScreens.LINGZHOU_CORE.get(),
                (menu, inventory, title) -> new LingzhouCoreScreen((LingzhouCoreMenu) menu, inventory, title));
        // A plain constructor reference with no cast compiles only because the CENTER_FUEL menu
        // type's generic parameter already matches the menu class CenterFuelScreen's constructor
        // takes.
        event.register(ModScreens.CENTER_FUEL.get(), com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelScreen::new);
    }

    /**
     * FMLClientSetupEvent is dispatched to mods in parallel, so the body is split: table writes go
     * into enqueueWork, while the listener hookups after it run straight away on the thread that
     * dispatches the event.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs this task on the main thread after the parallel dispatch, so the
        // render-layer and Curios tables are not written while other mods' setup code is running
        // alongside.
        event.enqueueWork(() -> {
            // 方块渲染层
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIUJIN_SAND.get(), RenderType.cutout());
            // The cutout layer drops fully transparent texels instead of drawing them as opaque,
            // which these plants, dusts, lines, fires and marks need; without it they fall back to
            // the solid layer.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NUOMI_PLANT.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LINGMU.get(), RenderType.cutout());
            // The leaves use cutoutMipped instead of cutout so their texture is mipmapped at a
            // distance, as vanilla leaves are.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LINGMU_LEAVES.get(), RenderType.cutoutMipped());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NUOMI_DUST.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MODOU_LINE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LING_FIRE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ZHEN_FIRE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.STAR_MARK.get(), RenderType.cutout());

            // Curios 渲染器
            CuriosRendererRegistry.register(ModItems.COFFIN.get(), CoffinCurioRenderer::new);
            // Each Curios registration ties an item to a supplier that builds the renderer drawn
            // on the wearer while that item sits in a Curios slot; a constructor reference works
            // as the supplier for renderers with a no-argument constructor.
            CuriosRendererRegistry.register(ModItems.FLAG.get(), FlagCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.CLOTH_SHEATH.get(), ClothSheathCurioRenderer::new);
            // The sword sheath and the Dao sheath share RigidSheathCurioRenderer; each
            // registration has its own supplier.
            CuriosRendererRegistry.register(ModItems.SWORD_SHEATH.get(), RigidSheathCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.DAO_SHEATH.get(), RigidSheathCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.SWORD_CASE.get(), SwordCaseCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.XIUJIAN.get(), XiujianCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.COIN_MASK.get(), CoinMaskCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.BLINDFOLD.get(), BlindfoldCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.BLINDFOLD2.get(), Blindfold2CurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.STRAW_HAT.get(), StrawHatCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.NOOB_HAT.get(), NoobHatCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.JADE_PENDANT.get(), JadePendantCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.DAOFU_CHESTPLATE.get(), DaofuCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.ZHONGYI.get(), ZhongyiCurioRenderer::new);
            // Garment renderers need a string argument, so a lambda replaces the constructor
            // reference. Each string is the lowercase form of its ModItems field name, giving
            // every garment its own key into CultivationGarmentRenderer.
            CuriosRendererRegistry.register(ModItems.DOUPENG.get(), () -> new CultivationGarmentRenderer("doupeng"));
            CuriosRendererRegistry.register(ModItems.SHENYI.get(), () -> new CultivationGarmentRenderer("shenyi"));
            CuriosRendererRegistry.register(ModItems.HECHANG.get(), () -> new CultivationGarmentRenderer("hechang"));
            CuriosRendererRegistry.register(ModItems.YUNJIAN.get(), () -> new CultivationGarmentRenderer("yunjian"));
            CuriosRendererRegistry.register(ModItems.CULTIVATION_FAPAO.get(), () -> new CultivationGarmentRenderer("cultivation_fapao"));
            CuriosRendererRegistry.register(ModItems.YUANLING_PAO.get(), () -> new CultivationGarmentRenderer("yuanling_pao"));
            CuriosRendererRegistry.register(ModItems.HUFU.get(), () -> new CultivationGarmentRenderer("hufu"));
            CuriosRendererRegistry.register(ModItems.JIANGPA.get(), () -> new CultivationGarmentRenderer("jiangpa"));
            CuriosRendererRegistry.register(ModItems.FUTOU.get(), () -> new CultivationGarmentRenderer("futou"));
            CuriosRendererRegistry.register(ModItems.WUSHA_HAT.get(), () -> new CultivationGarmentRenderer("wusha_hat"));
            CuriosRendererRegistry.register(ModItems.SONG_WUSHA_HAT.get(), () -> new CultivationGarmentRenderer("song_wusha_hat"));
            CuriosRendererRegistry.register(ModItems.CHANFU_JIN.get(), () -> new CultivationGarmentRenderer("chanfu_jin"));
            CuriosRendererRegistry.register(ModItems.EMBROIDERED_FOREHEAD_BAND.get(), () -> new CultivationGarmentRenderer("embroidered_forehead_band"));
            CuriosRendererRegistry.register(ModItems.VEILED_DOULI.get(), () -> new CultivationGarmentRenderer("veiled_douli"));
            CuriosRendererRegistry.register(ModItems.FANGKOU_QIAOJIAN_LV.get(), () -> new CultivationGarmentRenderer("fangkou_qiaojian_lv"));
            CuriosRendererRegistry.register(ModItems.MIANSHA.get(), () -> new CultivationGarmentRenderer("miansha"));
            CuriosRendererRegistry.register(ModItems.DISGUISE_MASK.get(), DisguiseMaskCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.PROTECTIVE_JADE_PENDANT.get(), ProtectiveJadePendantCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get(), BlackTortoiseHeartguardMirrorCurioRenderer::new);
            // The coin, both dolls, both pearls and the leaf are drawn with the same
            // FortuneCharmCurioRenderer class; only the registered item differs between these
            // lines.
            CuriosRendererRegistry.register(ModItems.FORTUNE_GUARD_COIN.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.TRIBULATION_DOLL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.PURIFIED_TRIBULATION_DOLL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.WATER_AVOIDING_PEARL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.SOUL_ANCHOR_PEARL.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.ENLIGHTENMENT_LEAF.get(), FortuneCharmCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.ZHENHUN_BELL.get(), ZhenhunBellCurioRenderer::new);
            CuriosRendererRegistry.register(ModItems.YINHUN_GONG.get(), YinhunGongCurioRenderer::new);
        });
        // The client's game-bus listeners that no subscriber annotation joins, joined once here.
        SpiritualSenseClient.register();
        // These calls sit outside the enqueueWork task, so they run during the setup event itself
        // rather than in the queued main-thread task.
        ClientCombatController.register();
        OverworldCosmicSkyRenderer.register();
        TemporalSlowflowClient.register();
        BlackFlameClient.register();
        LingzhouClientEvents.register();
        JindanFlightEffects.register();
        ScaledDingInteractionClient.register();
        SwordComboAnimations.register();
        // NeoForge.EVENT_BUS is the game bus, not the mod bus passed to register. The inventory
        // tab and the creative subtabs each listen both when a screen is initialised and when it
        // renders, with the event class taken from each method's parameter type.
        NeoForge.EVENT_BUS.addListener(InventorySystemTab::onScreenInit);
        NeoForge.EVENT_BUS.addListener(InventorySystemTab::onScreenRender);
        NeoForge.EVENT_BUS.addListener(CreativeSubtabs::onScreenInit);
        NeoForge.EVENT_BUS.addListener(CreativeSubtabs::onScreenRenderPre);
        // The screen fade listens both when a screen opens and after it renders, so the two
        // listeners have to stay registered together.
        NeoForge.EVENT_BUS.addListener(ClientScreenFade::onOpening);
        NeoForge.EVENT_BUS.addListener(ClientScreenFade::onRenderPost);
    }
}
