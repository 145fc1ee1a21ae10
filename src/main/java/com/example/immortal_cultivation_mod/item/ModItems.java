/*
 * Declares the mod's items in one DeferredRegister. Each static field queues a supplier under a
 * registry name, and the objects are built only after register(IEventBus) attaches ITEMS to the
 * mod bus and the item register event fires. Talismans go through talisman(), which also queues a
 * matching formula item and records it in a map that talismanFormulaFor reads. A static block
 * queues a wool strip for every dye colour except red, and the three qi recovery aliases reuse an
 * existing handle. The nested Item subclasses override use or useOn; learning screens open only on
 * the client, while the stat editor, seal, pouch and time tool act on the server.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.block.DunwuSteleBlock;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameSeedItem;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipItem;
import com.example.immortal_cultivation_mod.network.DebugTimePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.MethodLearningScreen;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.screen.ScrollLearningScreen;
import com.example.immortal_cultivation_mod.screen.SteleSpellEditorScreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every item of the mod that is not registered beside its own system (alchemy, hair, fate scrolls);
 * those add theirs to ITEMS too.
 */
public class ModItems {
    /**
     * Entries queued here are built only when the item register event fires, so calling get() on
     * any field before then fails. AlchemyContent and HairContent queue their own items into this
     * same register.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("immortal_cultivation_mod");
    /** The per-recipe talisman formula items, keyed by talisman recipe id; filled by talisman(). */
    private static final Map<String, DeferredItem<Item>> TALISMAN_FORMULAS = new LinkedHashMap<>();

    /**
     * TALISMAN_FORMULAS is declared above the talisman fields. Static initialisers run in text
     * order, so the map already exists when these talisman() calls add to it; declared below them,
     * it would still be null here and class initialisation would fail.
     */
    public static final DeferredItem<UtilityTalismanItem> QINGCHEN_TALISMAN = talisman("qingchen_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.CLEAN_DUST, TalismanItem.Tier.ONE));
    /**
     * Utility talismans take a UtilityTalismanItem.Kind and a tier; the first three here are tier
     * ONE.
     */
    public static final DeferredItem<UtilityTalismanItem> WEIGUANG_TALISMAN = talisman("weiguang_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.DIM_LIGHT, TalismanItem.Tier.ONE));
    public static final DeferredItem<UtilityTalismanItem> LIANSHENG_TALISMAN = talisman("liansheng_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.MUFFLE_SOUND, TalismanItem.Tier.ONE));
    /**
     * Attack talismans carry a FireballTalismanProjectileEntity.AttackType instead of a Kind, so
     * all of them, not only the fireball, choose their effect from that one projectile enum.
     */
    public static final DeferredItem<AttackTalismanItem> FIREBALL_TALISMAN = talisman("fireball_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.FIREBALL, TalismanItem.Tier.ONE));
    public static final DeferredItem<AttackTalismanItem> FENGREN_TALISMAN = talisman("fengren_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.WIND_BLADE, TalismanItem.Tier.ONE));
    /**
     * Tier TWO starts here and runs through XIUFU_TALISMAN, eight entries against five at tier
     * ONE.
     */
    public static final DeferredItem<AttackTalismanItem> XINGHUO_TALISMAN = talisman("xinghuo_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.SPARK, TalismanItem.Tier.TWO));
    public static final DeferredItem<UtilityTalismanItem> BOJIN_HUFU = talisman("bojin_hufu", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.THIN_GOLD_SHIELD, TalismanItem.Tier.TWO));
    public static final DeferredItem<AttackTalismanItem> CHANSI_KUN_TALISMAN = talisman("chansi_kun_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.BINDING_SILK, TalismanItem.Tier.TWO));
    public static final DeferredItem<UtilityTalismanItem> DUANTU_SHENXING_TALISMAN = talisman("duantu_shenxing_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.SHORT_DIVINE_TRAVEL, TalismanItem.Tier.TWO));
    public static final DeferredItem<UtilityTalismanItem> CHUANYIN_TALISMAN = talisman("chuanyin_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.VOICE_MESSAGE, TalismanItem.Tier.TWO));
    /**
     * ZHENSHI and FENGYAN are plain TalismanItem with only a tier: no Kind or AttackType is passed
     * for them.
     */
    public static final DeferredItem<TalismanItem> ZHENSHI_TALISMAN = talisman("zhenshi_talisman", () -> new TalismanItem(new Item.Properties(), TalismanItem.Tier.TWO));
    public static final DeferredItem<TalismanItem> FENGYAN_TALISMAN = talisman("fengyan_talisman", () -> new TalismanItem(new Item.Properties(), TalismanItem.Tier.TWO));
    public static final DeferredItem<UtilityTalismanItem> XIUFU_TALISMAN = talisman("xiufu_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.REPAIR_ITEM, TalismanItem.Tier.TWO));
    /**
     * Tier THREE runs through HUABING_TALISMAN, eight entries.
     */
    public static final DeferredItem<UtilityTalismanItem> BIXIE_ANHUN_TALISMAN = talisman("bixie_anhun_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.CALM_SOUL, TalismanItem.Tier.THREE));
    public static final DeferredItem<UtilityTalismanItem> ZHENRAO_TALISMAN = talisman("zhenrao_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.STABILIZE_DISTURBANCE, TalismanItem.Tier.THREE));
    public static final DeferredItem<AttackTalismanItem> BAOFENG_TALISMAN = talisman("baofeng_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.BLAST_WIND, TalismanItem.Tier.THREE));
    public static final DeferredItem<AttackTalismanItem> HUOYU_FENXIE_TALISMAN = talisman("huoyu_fenxie_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.FIRE_PRISON, TalismanItem.Tier.THREE));
    public static final DeferredItem<AttackTalismanItem> WULEI_XIAOFA_TALISMAN = talisman("wulei_xiaofa_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.FIVE_THUNDER, TalismanItem.Tier.THREE));
    public static final DeferredItem<UtilityTalismanItem> BIAOJI_TALISMAN = talisman("biaoji_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.MARK_ENTITY, TalismanItem.Tier.THREE));
    public static final DeferredItem<UtilityTalismanItem> DUNKONG_TALISMAN = talisman("dunkong_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.VOID_ESCAPE, TalismanItem.Tier.THREE));
    public static final DeferredItem<UtilityTalismanItem> HUABING_TALISMAN = talisman("huabing_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.MANIFEST_WEAPON, TalismanItem.Tier.THREE));
    /**
     * Tiers FOUR, FIVE and SIX hold three, one and three talismans. In all, talisman() queues 28
     * talismans here, and so 28 formula items.
     */
    public static final DeferredItem<UtilityTalismanItem> JINGUANG_HUTI_TALISMAN = talisman("jinguang_huti_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.GOLDEN_BODY_SHIELD, TalismanItem.Tier.FOUR));
    public static final DeferredItem<AttackTalismanItem> FENGLING_TALISMAN = talisman("fengling_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL, TalismanItem.Tier.FOUR));
    public static final DeferredItem<AttackTalismanItem> POZHANG_KAISHAN_TALISMAN = talisman("pozhang_kaishan_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.BARRIER_BREAKER, TalismanItem.Tier.FOUR));
    public static final DeferredItem<UtilityTalismanItem> QIANLI_CHUANXUN_TALISMAN = talisman("qianli_chuanxun_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.THOUSAND_LI_MESSAGE, TalismanItem.Tier.FIVE));
    public static final DeferredItem<AttackTalismanItem> XUANYAN_FENJIE_TALISMAN = talisman("xuanyan_fenjie_talisman", () -> new AttackTalismanItem(new Item.Properties(), FireballTalismanProjectileEntity.AttackType.BLACK_FLAME, TalismanItem.Tier.SIX));
    public static final DeferredItem<UtilityTalismanItem> WUYUE_BIE_TALISMAN = talisman("wuyue_bie_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.FIVE_MOUNTAINS_WARD, TalismanItem.Tier.SIX));
    /**
     * This is the last talisman() call. A talisman added later that is registered through
     * ITEMS.register directly gets no formula entry, and talismanFormulaFor then returns the
     * generic TALISMAN_FORMULA for its id.
     */
    public static final DeferredItem<UtilityTalismanItem> JINKONG_TALISMAN = talisman("jinkong_talisman", () -> new UtilityTalismanItem(new Item.Properties(), UtilityTalismanItem.Kind.FORBIDDEN_AIR, TalismanItem.Tier.SIX));
    /**
     * Papers and inks are TalismanMaterialItem with a Kind and an integer. Across this class
     * papers use 1 to 5 and inks 1 to 8, each value once per kind; papers 4 and 5 and inks 4 to 8
     * are queued near the end of the list.
     */
    public static final DeferredItem<TalismanMaterialItem> ORDINARY_YELLOW_TALISMAN_PAPER = ITEMS.register("ordinary_yellow_talisman_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 1));
    public static final DeferredItem<TalismanMaterialItem> LINGSANG_TALISMAN_PAPER = ITEMS.register("lingsang_talisman_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 2));
    public static final DeferredItem<TalismanMaterialItem> RED_VEINED_MULBERRY_PAPER = ITEMS.register("red_veined_mulberry_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 3));
    /**
     * Inks 1 to 3 sit here, next to papers 1 to 3; the higher inks come later in name order, not
     * value order.
     */
    public static final DeferredItem<TalismanMaterialItem> MUNDANE_CINNABAR_INK = ITEMS.register("mundane_cinnabar_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 1));
    public static final DeferredItem<TalismanMaterialItem> SPIRITUAL_CINNABAR_INK = ITEMS.register("spiritual_cinnabar_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 2));
    public static final DeferredItem<TalismanMaterialItem> MYSTERIOUS_SPIRIT_INK = ITEMS.register("mysterious_spirit_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 3));
    /**
     * The generic formula gets no recipe id, unlike the per-talisman formulas, and
     * talismanFormulaFor returns it for any id that has no map entry.
     */
    public static final DeferredItem<TalismanFormulaItem> TALISMAN_FORMULA = ITEMS.register("talisman_formula",
            () -> new TalismanFormulaItem(new Item.Properties().stacksTo(1)));
    /**
     * Each manual carries the id that use() passes to MethodLearningScreen. Here it is the
     * registry name without "_method", but that does not hold everywhere (DARI_BATI_METHOD passes
     * "dari_bati_jue"), so read ids here rather than derive them.
     */
    public static final DeferredItem<CultivationMethodItem> BASIC_BREATHING_METHOD = ITEMS.register("basic_breathing_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "basic_breathing"));
    public static final DeferredItem<CultivationMethodItem> POKONG_JUE_METHOD = ITEMS.register("pokong_jue_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "pokong_jue"));
    public static final DeferredItem<CultivationMethodItem> CHANGQING_JUE_METHOD = ITEMS.register("changqing_jue_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "changqing_jue"));
    public static final DeferredItem<CultivationMethodItem> CUIGU_LIANSHEN_METHOD = ITEMS.register("cuigu_lianshen_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "cuigu_lianshen"));
    public static final DeferredItem<CultivationMethodItem> HANTI_BINGQIN_METHOD = ITEMS.register("hanti_bingqin_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "hanti_bingqin"));
    public static final DeferredItem<CultivationMethodItem> REINCARNATION_TRUE_ART_METHOD = ITEMS.register("reincarnation_true_art_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "reincarnation_true_art"));
    public static final DeferredItem<CultivationMethodItem> TUNTIAN_DEMON_ART_METHOD = ITEMS.register("tuntian_demon_art_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "tuntian_demon_art"));
    public static final DeferredItem<CultivationMethodItem> CLEAR_HEART_METHOD = ITEMS.register("clear_heart_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "clear_heart"));
    /**
     * Registry name and method id are the same string, with no "_method" suffix.
     */
    public static final DeferredItem<CultivationMethodItem> CORPSE_REFINING_SECRET = ITEMS.register("corpse_refining_secret",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "corpse_refining_secret"));
    /**
     * Spell scrolls stack to 1 and pass a spell id to ScrollLearningScreen; every scroll in this
     * class uses its registry name minus "_scroll" as that id.
     */
    public static final DeferredItem<SpellScrollItem> FIREBALL_SCROLL = ITEMS.register("fireball_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "fireball"));
    public static final DeferredItem<SpellScrollItem> WIND_BLADE_SCROLL = ITEMS.register("wind_blade_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "wind_blade"));
    public static final DeferredItem<SpellScrollItem> WULEI_ZHENGFA_SCROLL = ITEMS.register("wulei_zhengfa_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "wulei_zhengfa"));
    public static final DeferredItem<SpellScrollItem> ZHENSHAN_PALM_SCROLL = ITEMS.register("zhenshan_palm_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "zhenshan_palm"));
    public static final DeferredItem<SpellScrollItem> SHIXU_CHILIU_SCROLL = ITEMS.register("shixu_chiliu_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "shixu_chiliu"));
    public static final DeferredItem<SpellScrollItem> KONGSHI_SHU_SCROLL = ITEMS.register("kongshi_shu_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "kongshi_shu"));
    /** The huiling formula's pill keeps the old qi recovery pill id (AlchemyContent.pill). */
    public static final DeferredItem<AlchemyPillItem> QI_RECOVERY_PILL = ITEMS.register("qi_recovery_pill",
            () -> new AlchemyPillItem("huiling"));
    /**
     * Built from IdentityItems rather than the alchemy pill classes; with no stacksTo it keeps the
     * default stack size of 64.
     */
    public static final DeferredItem<IdentityItems.BiguPillItem> BIGU_PILL = ITEMS.register("bigu_pill",
            () -> new IdentityItems.BiguPillItem(new Item.Properties()));
    /**
     * The four LegacyPillItem entries are built identically; only their registry names tell them
     * apart.
     */
    public static final DeferredItem<LegacyPillItem> BREAKTHROUGH_PILL = ITEMS.register("breakthrough_pill",
            () -> new LegacyPillItem(new Item.Properties()));
    public static final DeferredItem<LegacyPillItem> BLOOD_QI_PILL = ITEMS.register("blood_qi_pill",
            () -> new LegacyPillItem(new Item.Properties()));
    public static final DeferredItem<LegacyPillItem> BODY_TEMPERING_PILL = ITEMS.register("body_tempering_pill",
            () -> new LegacyPillItem(new Item.Properties()));
    public static final DeferredItem<LegacyPillItem> ENLIGHTENMENT_PILL = ITEMS.register("enlightenment_pill",
            () -> new LegacyPillItem(new Item.Properties()));
    /**
     * The lethal poison keeps the default stack size.
     */
    public static final DeferredItem<IdentityItems.LethalPoisonItem> LETHAL_POISON = ITEMS.register("lethal_poison",
            () -> new IdentityItems.LethalPoisonItem(new Item.Properties()));
    /**
     * Identity tokens take an identity id that need not match the item name: the family token
     * passes "clan_heir", the royal token "royal". Both stack to 1.
     */
    public static final DeferredItem<IdentityItems.IdentityTokenItem> FAMILY_TOKEN = ITEMS.register("family_token",
            () -> new IdentityItems.IdentityTokenItem(new Item.Properties().stacksTo(1), "clan_heir"));
    public static final DeferredItem<IdentityItems.IdentityTokenItem> ROYAL_TOKEN = ITEMS.register("royal_token",
            () -> new IdentityItems.IdentityTokenItem(new Item.Properties().stacksTo(1), "royal"));
    /**
     * This IdentityItems pendant is a separate entry from JADE_PENDANT, which is a JadePendantItem
     * registered further down.
     */
    public static final DeferredItem<IdentityItems.ProtectivePendantItem> PROTECTIVE_JADE_PENDANT = ITEMS.register("protective_jade_pendant",
            () -> new IdentityItems.ProtectivePendantItem(new Item.Properties().stacksTo(1)));
    /**
     * Hotel foods carry their FoodProperties: braised pork and roast duck both give 8 nutrition
     * with saturation modifier 0.8, the steamed bun 5 with 0.6.
     */
    public static final DeferredItem<HotelFoodItem> BRAISED_PORK = ITEMS.register("braised_pork",
            () -> new HotelFoodItem(new Item.Properties(), new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build()));
    public static final DeferredItem<HotelFoodItem> ROAST_DUCK = ITEMS.register("roast_duck",
            () -> new HotelFoodItem(new Item.Properties(), new FoodProperties.Builder().nutrition(8).saturationModifier(0.8F).build()));
    public static final DeferredItem<HotelFoodItem> STEAMED_BUN = ITEMS.register("steamed_bun",
            () -> new HotelFoodItem(new Item.Properties(), new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()));
    /**
     * Container foods stack to 16 and also name the item handed back (here Items.BOWL) and the use
     * animation: noodles eat, wine drinks.
     */
    public static final DeferredItem<ContainerFoodItem> NOODLE_BOWL = ITEMS.register("noodle_bowl",
            () -> new ContainerFoodItem(new Item.Properties().stacksTo(16), new FoodProperties.Builder().nutrition(8).saturationModifier(0.7F).build(), Items.BOWL, UseAnim.EAT));
    /**
     * alwaysEdible lets wine be consumed on a full hunger bar, even though it gives only 1
     * nutrition with modifier 0.1; it hands back Items.GLASS_BOTTLE.
     */
    public static final DeferredItem<ContainerFoodItem> WINE = ITEMS.register("wine",
            () -> new ContainerFoodItem(new Item.Properties().stacksTo(16), new FoodProperties.Builder().nutrition(1).saturationModifier(0.1F).alwaysEdible().build(), Items.GLASS_BOTTLE, UseAnim.DRINK));
    /**
     * Garments pass their registry name again as the first argument and a slot name as the second.
     * The slots used in this class are head_accessory, boots, inner_clothes, outer_clothes and
     * cloak. Both are plain strings, so renaming the registry entry alone does not change them.
     */
    public static final DeferredItem<CultivationGarmentItem> MIANSHA = ITEMS.register("miansha",
            () -> new CultivationGarmentItem("miansha", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> JIANGPA = ITEMS.register("jiangpa",
            () -> new CultivationGarmentItem("jiangpa", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> FUTOU = ITEMS.register("futou",
            () -> new CultivationGarmentItem("futou", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> WUSHA_HAT = ITEMS.register("wusha_hat",
            () -> new CultivationGarmentItem("wusha_hat", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> SONG_WUSHA_HAT = ITEMS.register("song_wusha_hat",
            () -> new CultivationGarmentItem("song_wusha_hat", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> CHANFU_JIN = ITEMS.register("chanfu_jin",
            () -> new CultivationGarmentItem("chanfu_jin", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> EMBROIDERED_FOREHEAD_BAND = ITEMS.register("embroidered_forehead_band",
            () -> new CultivationGarmentItem("embroidered_forehead_band", "head_accessory"));
    public static final DeferredItem<CultivationGarmentItem> VEILED_DOULI = ITEMS.register("veiled_douli",
            () -> new CultivationGarmentItem("veiled_douli", "head_accessory"));
    /**
     * The only garment for the boots slot.
     */
    public static final DeferredItem<CultivationGarmentItem> FANGKOU_QIAOJIAN_LV = ITEMS.register("fangkou_qiaojian_lv",
            () -> new CultivationGarmentItem("fangkou_qiaojian_lv", "boots"));
    /**
     * inner_clothes has two garments, shenyi and hufu; outer_clothes has three.
     */
    public static final DeferredItem<CultivationGarmentItem> SHENYI = ITEMS.register("shenyi",
            () -> new CultivationGarmentItem("shenyi", "inner_clothes"));
    public static final DeferredItem<CultivationGarmentItem> HUFU = ITEMS.register("hufu",
            () -> new CultivationGarmentItem("hufu", "inner_clothes"));
    public static final DeferredItem<CultivationGarmentItem> YUNJIAN = ITEMS.register("yunjian",
            () -> new CultivationGarmentItem("yunjian", "outer_clothes"));
    public static final DeferredItem<CultivationGarmentItem> CULTIVATION_FAPAO = ITEMS.register("cultivation_fapao",
            () -> new CultivationGarmentItem("cultivation_fapao", "outer_clothes"));
    public static final DeferredItem<CultivationGarmentItem> YUANLING_PAO = ITEMS.register("yuanling_pao",
            () -> new CultivationGarmentItem("yuanling_pao", "outer_clothes"));
    /**
     * The two cloak garments close this run.
     */
    public static final DeferredItem<CultivationGarmentItem> DOUPENG = ITEMS.register("doupeng",
            () -> new CultivationGarmentItem("doupeng", "cloak"));
    public static final DeferredItem<CultivationGarmentItem> HECHANG = ITEMS.register("hechang",
            () -> new CultivationGarmentItem("hechang", "cloak"));
    /**
     * Accessories stack to 1 and take a CultivationAccessoryItem.Kind whose constant name matches
     * the registry name.
     */
    public static final DeferredItem<CultivationAccessoryItem> WATER_AVOIDING_PEARL = ITEMS.register("water_avoiding_pearl",
            () -> new CultivationAccessoryItem(new Item.Properties().stacksTo(1), CultivationAccessoryItem.Kind.WATER_AVOIDING_PEARL));
    public static final DeferredItem<CultivationAccessoryItem> SOUL_ANCHOR_PEARL = ITEMS.register("soul_anchor_pearl",
            () -> new CultivationAccessoryItem(new Item.Properties().stacksTo(1), CultivationAccessoryItem.Kind.SOUL_ANCHOR_PEARL));
    public static final DeferredItem<CultivationAccessoryItem> SHIELD_BREAKER_RING = ITEMS.register("shield_breaker_ring",
            () -> new CultivationAccessoryItem(new Item.Properties().stacksTo(1), CultivationAccessoryItem.Kind.SHIELD_BREAKER_RING));
    public static final DeferredItem<CultivationAccessoryItem> BLOOD_FANG_PENDANT = ITEMS.register("blood_fang_pendant",
            () -> new CultivationAccessoryItem(new Item.Properties().stacksTo(1), CultivationAccessoryItem.Kind.BLOOD_FANG_PENDANT));
    public static final DeferredItem<CultivationAccessoryItem> ENLIGHTENMENT_LEAF = ITEMS.register("enlightenment_leaf",
            () -> new CultivationAccessoryItem(new Item.Properties().stacksTo(1), CultivationAccessoryItem.Kind.ENLIGHTENMENT_LEAF));
    /**
     * Fortune artifacts are kinds MIRROR, PRECISE_MIRROR and COIN; FORTUNE_LAMP further down is a
     * BlockItem, not one of these.
     */
    public static final DeferredItem<FortuneArtifactItem> FORTUNE_MIRROR = ITEMS.register("fortune_mirror",
            () -> new FortuneArtifactItem(new Item.Properties().stacksTo(1), FortuneArtifactItem.Kind.MIRROR));
    public static final DeferredItem<FortuneArtifactItem> PRECISE_FORTUNE_MIRROR = ITEMS.register("precise_fortune_mirror",
            () -> new FortuneArtifactItem(new Item.Properties().stacksTo(1), FortuneArtifactItem.Kind.PRECISE_MIRROR));
    public static final DeferredItem<FortuneArtifactItem> FORTUNE_GUARD_COIN = ITEMS.register("fortune_guard_coin",
            () -> new FortuneArtifactItem(new Item.Properties().stacksTo(1), FortuneArtifactItem.Kind.COIN));
    /**
     * The boolean tells the ordinary doll (false) from the purified one (true); class and
     * properties are otherwise the same.
     */
    public static final DeferredItem<TribulationDollItem> TRIBULATION_DOLL = ITEMS.register("tribulation_doll",
            () -> new TribulationDollItem(new Item.Properties().stacksTo(1), false));
    public static final DeferredItem<TribulationDollItem> PURIFIED_TRIBULATION_DOLL = ITEMS.register("purified_tribulation_doll",
            () -> new TribulationDollItem(new Item.Properties().stacksTo(1), true));
    /**
     * From here to ZHONGYI each item has its own class and stacks to 1, except FLYING_NEEDLE,
     * PHANTOM_VEIL_FUR, RESTRICTION_INSIGHT, THROWING_KNIFE, WANTED_ORDER and WEAPON_SHARD, which
     * keep the default 64.
     */
    public static final DeferredItem<BlackTortoiseHeartguardMirrorItem> BLACK_TORTOISE_HEARTGUARD_MIRROR = ITEMS.register("black_tortoise_heartguard_mirror",
            () -> new BlackTortoiseHeartguardMirrorItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<BlindfoldItem> BLINDFOLD = ITEMS.register("blindfold",
            () -> new BlindfoldItem(new Item.Properties().stacksTo(1)));
    /**
     * BLINDFOLD2 is its own class and entry, separate from BLINDFOLD.
     */
    public static final DeferredItem<Blindfold2Item> BLINDFOLD2 = ITEMS.register("blindfold2",
            () -> new Blindfold2Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ClothSheathItem> CLOTH_SHEATH = ITEMS.register("cloth_sheath",
            () -> new ClothSheathItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<CoinMaskItem> COIN_MASK = ITEMS.register("coin_mask",
            () -> new CoinMaskItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<DaofuChestplateItem> DAOFU_CHESTPLATE = ITEMS.register("daofu_chestplate",
            () -> new DaofuChestplateItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<DisguiseMaskItem> DISGUISE_MASK = ITEMS.register("disguise_mask",
            () -> new DisguiseMaskItem(new Item.Properties().stacksTo(1)));
    /**
     * The vessel comes from the flame package, like the FlameSeedItem entries below.
     */
    public static final DeferredItem<FlameVesselItem> FLAME_VESSEL = ITEMS.register("flame_vessel",
            () -> new FlameVesselItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<FlyingNeedleItem> FLYING_NEEDLE = ITEMS.register("flying_needle",
            () -> new FlyingNeedleItem(new Item.Properties()));
    public static final DeferredItem<FuchenItem> FUCHEN = ITEMS.register("fuchen",
            () -> new FuchenItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<GreatCreationShardItem> GREAT_CREATION_SHARD = ITEMS.register("great_creation_shard",
            () -> new GreatCreationShardItem(new Item.Properties().stacksTo(1)));
    /**
     * Uses the one-argument HeavyIronBracerItem constructor; YAOYUAN_FIST_BONE further down uses
     * the form that also takes 2600 and 20.0F.
     */
    public static final DeferredItem<HeavyIronBracerItem> HEAVY_IRON_BRACER = ITEMS.register("heavy_iron_bracer",
            () -> new HeavyIronBracerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<MysteriousRingItem> MYSTERIOUS_RING = ITEMS.register("mysterious_ring",
            () -> new MysteriousRingItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<NeijiaChestplateItem> NEIJIA_CHESTPLATE = ITEMS.register("neijia_chestplate",
            () -> new NeijiaChestplateItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<NoobHatItem> NOOB_HAT = ITEMS.register("noob_hat",
            () -> new NoobHatItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<PhantomVeilFurItem> PHANTOM_VEIL_FUR = ITEMS.register("phantom_veil_fur",
            () -> new PhantomVeilFurItem(new Item.Properties()));
    public static final DeferredItem<RestrictionInsightItem> RESTRICTION_INSIGHT = ITEMS.register("restriction_insight",
            () -> new RestrictionInsightItem(new Item.Properties()));
    public static final DeferredItem<ShihunfanItem> SHIHUNFAN = ITEMS.register("shihunfan",
            () -> new ShihunfanItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<StrawHatItem> STRAW_HAT = ITEMS.register("straw_hat",
            () -> new StrawHatItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<SwordCaseItem> SWORD_CASE = ITEMS.register("sword_case",
            () -> new SwordCaseItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ThrowingKnifeItem> THROWING_KNIFE = ITEMS.register("throwing_knife",
            () -> new ThrowingKnifeItem(new Item.Properties()));
    public static final DeferredItem<TieguShanItem> TIEGU_SHAN = ITEMS.register("tiegu_shan",
            () -> new TieguShanItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<WantedOrderItem> WANTED_ORDER = ITEMS.register("wanted_order",
            () -> new WantedOrderItem(new Item.Properties()));
    public static final DeferredItem<WeaponShardItem> WEAPON_SHARD = ITEMS.register("weapon_shard",
            () -> new WeaponShardItem(new Item.Properties()));
    public static final DeferredItem<WhipItem> WHIP = ITEMS.register("whip",
            () -> new WhipItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<XiujianItem> XIUJIAN = ITEMS.register("xiujian",
            () -> new XiujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<YuanhunBottleItem> YUANHUN_BOTTLE = ITEMS.register("yuanhun_bottle",
            () -> new YuanhunBottleItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ZhenhunBellItem> ZHENHUN_BELL = ITEMS.register("zhenhun_bell",
            () -> new ZhenhunBellItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ZhongyiItem> ZHONGYI = ITEMS.register("zhongyi",
            () -> new ZhongyiItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<OuterSystemItem> SYSTEM = ITEMS.register("system",
            () -> new OuterSystemItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<LingzhouShipItem> LINGZHOU = ITEMS.register("lingzhou",
            () -> new LingzhouShipItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<FlyingSwordItem> FLYING_SWORD = ITEMS.register("flying_sword",
            () -> new FlyingSwordItem(new Item.Properties().stacksTo(1)));
    /**
     * JingtieSpearItem adds its own iron-tier attributes to these properties, so only the stack
     * size is set here; attributes set here would be overwritten by that call.
     */
    public static final DeferredItem<JingtieSpearItem> JINGTIE_SPEAR = ITEMS.register("jingtie_spear",
            () -> new JingtieSpearItem(new Item.Properties().stacksTo(1)));
    /**
     * The manifested sword stacks to 1 like the other single weapons.
     */
    public static final DeferredItem<ManifestedWeaponItem> MANIFESTED_TALISMAN_SWORD = ITEMS.register("manifested_talisman_sword",
            () -> new ManifestedWeaponItem(new Item.Properties().stacksTo(1)));
    /**
     * Two debug chestplates share class and properties and differ only in registry name.
     */
    public static final DeferredItem<HeavyIronBracerChestplateItem> HEAVY_IRON_BRACER_CHESTPLATE_DEBUG = ITEMS.register("heavy_iron_bracer_chestplate_debug",
            () -> new HeavyIronBracerChestplateItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<HeavyIronBracerChestplateItem> YAOYUAN_FIST_BONE_CHESTPLATE_DEBUG = ITEMS.register("yaoyuan_fist_bone_chestplate_debug",
            () -> new HeavyIronBracerChestplateItem(new Item.Properties().stacksTo(1)));
    /**
     * Same class as HEAVY_IRON_BRACER, but built through the constructor that takes two more
     * values, 2600 and 20.0F.
     */
    public static final DeferredItem<HeavyIronBracerItem> YAOYUAN_FIST_BONE = ITEMS.register("yaoyuan_fist_bone",
            () -> new HeavyIronBracerItem(new Item.Properties().stacksTo(1), 2600, 20.0F));
    /**
     * The sheath kind is SWORD or DAO; CLOTH_SHEATH above is a separate class, not one of these
     * kinds.
     */
    public static final DeferredItem<RigidSheathItem> SWORD_SHEATH = ITEMS.register("sword_sheath",
            () -> new RigidSheathItem(new Item.Properties().stacksTo(1), RigidSheathItem.Kind.SWORD));
    public static final DeferredItem<RigidSheathItem> DAO_SHEATH = ITEMS.register("dao_sheath",
            () -> new RigidSheathItem(new Item.Properties().stacksTo(1), RigidSheathItem.Kind.DAO));
    /**
     * Only the red strip has a field. The other colours are queued by the static block below and
     * get no handle in this class, so other code must find them in the item registry by name.
     */
    public static final DeferredItem<WoolStripItem> RED_WOOL_STRIP = ITEMS.register("red_wool_strip",
            () -> new WoolStripItem(new Item.Properties(), DyeColor.RED));
    static {
        // The shop prices and rarities name a strip of every dye colour.
        for (DyeColor color : DyeColor.values()) {
            // Red is skipped because RED_WOOL_STRIP already queued "red_wool_strip", and queuing
            // the same name twice in ITEMS is rejected as a duplicate.
            if (color != DyeColor.RED) {
                // getName() gives the lowercase id, e.g. "light_blue" for LIGHT_BLUE, giving
                // "light_blue_wool_strip". Each loop pass has its own effectively final colour, so
                // each supplier keeps its own colour. Of the 16 dye colours this queues 15,
                // between RED_WOOL_STRIP and BLACK_IRON_JIAN in registration order.
                ITEMS.register(color.getName() + "_wool_strip", () -> new WoolStripItem(new Item.Properties(), color));
            }
        }
    }
    /**
     * Higher weapons take their HigherWeaponSpec first and the properties second, the reverse of
     * most constructors here, and set no stack size.
     */
    public static final DeferredItem<HigherWeaponItem> BLACK_IRON_JIAN = ITEMS.register("black_iron_jian",
            () -> new HigherWeaponItem(HigherWeaponSpec.BLACK_IRON_JIAN, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> BLACK_IRON_GREATSWORD = ITEMS.register("black_iron_greatsword",
            () -> new HigherWeaponItem(HigherWeaponSpec.BLACK_IRON_GREATSWORD, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> WIND_FEATHER_FAN = ITEMS.register("wind_feather_fan",
            () -> new HigherWeaponItem(HigherWeaponSpec.WIND_FEATHER_FAN, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> THUNDERWOOD_SWORD = ITEMS.register("thunderwood_sword",
            () -> new HigherWeaponItem(HigherWeaponSpec.THUNDERWOOD_SWORD, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> FLAME_PATTERN_DAO = ITEMS.register("flame_pattern_dao",
            () -> new HigherWeaponItem(HigherWeaponSpec.FLAME_PATTERN_DAO, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> SEVEN_STAR_SWORD = ITEMS.register("seven_star_sword",
            () -> new HigherWeaponItem(HigherWeaponSpec.SEVEN_STAR_SWORD, new Item.Properties()));
    /**
     * Plain swords. createAttributes adds the given damage to the tier's bonus, so TAOMU_SWORD
     * gets 3 + 0 for wood, the same as a vanilla wooden sword, with -2.4 speed like vanilla
     * swords.
     */
    public static final DeferredItem<SwordItem> TAOMU_SWORD = ITEMS.register("taomu_sword",
            () -> new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    /**
     * Stone tier with 3 and -2.4, matching a vanilla stone sword's numbers.
     */
    public static final DeferredItem<SwordItem> COPPER_COIN_SWORD = ITEMS.register("copper_coin_sword",
            () -> new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    /**
     * DAO gets 4 plus iron's bonus of 2, one point more than a vanilla iron sword. Its -2.6 speed
     * leaves 1.4 attacks a second on the player's base of 4.0, instead of 1.6.
     */
    public static final DeferredItem<SwordItem> DAO = ITEMS.register("dao",
            () -> new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 4, -2.6F))));
    /**
     * Each flame seed maps to one FlameKind and stacks to 1; WOOD_FLAME_HEART is the same class
     * despite its different name pattern.
     */
    public static final DeferredItem<FlameSeedItem> CRIMSON_FLAME_SEED = ITEMS.register("crimson_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.CRIMSON));
    public static final DeferredItem<FlameSeedItem> EARTH_FLAME_SEED = ITEMS.register("earth_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.EARTH));
    public static final DeferredItem<FlameSeedItem> WOOD_FLAME_HEART = ITEMS.register("wood_flame_heart",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.WOOD));
    public static final DeferredItem<FlameSeedItem> SOLAR_FLAME_SEED = ITEMS.register("solar_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.SOLAR));
    public static final DeferredItem<FlameSeedItem> NETHER_FLAME_SEED = ITEMS.register("nether_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.NETHER));
    public static final DeferredItem<FlameSeedItem> THUNDER_FLAME_SEED = ITEMS.register("thunder_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.THUNDER));
    public static final DeferredItem<FlameSeedItem> DRAGON_FLAME_SEED = ITEMS.register("dragon_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.DRAGON));
    public static final DeferredItem<FlameSeedItem> HEAVENLY_FLAME_SEED = ITEMS.register("heavenly_flame_seed",
            () -> new FlameSeedItem(new Item.Properties().stacksTo(1), FlameKind.HEAVENLY));
    /**
     * ForgingYujianItem entries are all built the same way and stack to 1; only their registry
     * names differ. A second, alphabetical run of them follows the later higher weapons.
     */
    public static final DeferredItem<ForgingYujianItem> CHI_JIN_SANYANG_DING_YUJIAN = ITEMS.register("chi_jin_sanyang_ding_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> CRIMSON_FLAME_SEED_YUJIAN = ITEMS.register("crimson_flame_seed_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FEIJIAN_YUJIAN = ITEMS.register("feijian_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> JINGTIE_SPEAR_YUJIAN = ITEMS.register("jingtie_spear_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> DAO_YUJIAN = ITEMS.register("dao_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> ZHENHUN_BELL_YUJIAN = ITEMS.register("zhenhun_bell_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> YINHUN_GONG_YUJIAN = ITEMS.register("yinhun_gong_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FOG_REVEALING_MIRROR_YUJIAN = ITEMS.register("fog_revealing_mirror_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> YINYANG_COMPASS_YUJIAN = ITEMS.register("yinyang_compass_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> YUANHUN_BOTTLE_YUJIAN = ITEMS.register("yuanhun_bottle_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> DRAGON_FLAME_SEED_YUJIAN = ITEMS.register("dragon_flame_seed_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    /**
     * DeferredSpawnEggItem takes the entity type holder rather than the type, so the egg can be
     * built before the type resolves. The two ints are the egg's base and spot colours as
     * 0xRRGGBB.
     */
    public static final DeferredItem<DeferredSpawnEggItem> LIANQI_CULTIVATOR_SPAWN_EGG = ITEMS.register("lianqi_cultivator_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.LIANQI_CULTIVATOR, 0x4A6FA5, 0xE8D9A8, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> THUNDERHORN_ROCK_BADGER_SPAWN_EGG = ITEMS.register("thunderhorn_rock_badger_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.THUNDERHORN_ROCK_BADGER, 0x5B5048, 0x7F95FF, new Item.Properties()));
    /**
     * Plain Item entries override nothing. Some of them stack to 1 (FOG_REVEALING_MIRROR,
     * LOTTERY_TICKET, YINHUN_GONG); the rest keep 64.
     */
    public static final DeferredItem<Item> ASHES = ITEMS.register("ashes",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> BLOOD = ITEMS.register("blood",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> BLOOD_CRYSTAL = ITEMS.register("blood_crystal",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> CHI_LIN = ITEMS.register("chi_lin",
            () -> new Item(new Item.Properties()));
    /**
     * COFFIN breaks this run of plain items with its own class.
     */
    public static final DeferredItem<CoffinItem> COFFIN = ITEMS.register("coffin",
            () -> new CoffinItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> COPPER_COIN = ITEMS.register("copper_coin",
            () -> new Item(new Item.Properties()));
    /**
     * Both debug tools stack to 1; their classes are at the end of this file.
     */
    public static final DeferredItem<DebugStatEditorItem> DEBUG_STAT_EDITOR = ITEMS.register("debug_stat_editor",
            () -> new DebugStatEditorItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<DebugTimeControllerItem> DEBUG_TIME_CONTROLLER = ITEMS.register("debug_time_controller",
            () -> new DebugTimeControllerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> EMBER_FEATHER = ITEMS.register("ember_feather",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<FlagItem> FLAG = ITEMS.register("flag",
            () -> new FlagItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> FLAME_RADIANCE_BONE = ITEMS.register("flame_radiance_bone",
            () -> new Item(new Item.Properties()));
    /**
     * A plain Item despite having a matching FOG_REVEALING_MIRROR_YUJIAN entry above.
     */
    public static final DeferredItem<Item> FOG_REVEALING_MIRROR = ITEMS.register("fog_revealing_mirror",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> HIGH_SABER_GRINDSTONE = ITEMS.register("high_saber_grindstone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HIGH_SWORD_GRINDSTONE = ITEMS.register("high_sword_grindstone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HIGH_YANGJIAN_STONE = ITEMS.register("high_yangjian_stone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HUO_XI_BLOOD = ITEMS.register("huo_xi_blood",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> IRON_SCALE_PLATE = ITEMS.register("iron_scale_plate",
            () -> new Item(new Item.Properties()));
    /**
     * The GeckoLib-drawn pendant, limited to the waist_accessory slot by its canEquip.
     */
    public static final DeferredItem<JadePendantItem> JADE_PENDANT = ITEMS.register("jade_pendant",
            () -> new JadePendantItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> JINDAN_YAODAN = ITEMS.register("jindan_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> KONGMING_STONE = ITEMS.register("kongming_stone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LINGJIAO_SCALE = ITEMS.register("lingjiao_scale",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LOTTERY_TICKET = ITEMS.register("lottery_ticket",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> LOW_SABER_GRINDSTONE = ITEMS.register("low_saber_grindstone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LOW_SWORD_GRINDSTONE = ITEMS.register("low_sword_grindstone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LOW_YANGJIAN_STONE = ITEMS.register("low_yangjian_stone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> MIDDLE_SABER_GRINDSTONE = ITEMS.register("middle_saber_grindstone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> MIDDLE_SWORD_GRINDSTONE = ITEMS.register("middle_sword_grindstone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> MIDDLE_YANGJIAN_STONE = ITEMS.register("middle_yangjian_stone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> MINERAL_MARROW = ITEMS.register("mineral_marrow",
            () -> new Item(new Item.Properties()));
    /**
     * Stacks to 1, and QiPouchItem.use hands the held stack itself to the menu, so each pouch is
     * the whole stack the menu works on.
     */
    public static final DeferredItem<QiPouchItem> QI_POUCH = ITEMS.register("qi_pouch",
            () -> new QiPouchItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> RED_STRING = ITEMS.register("red_string",
            () -> new Item(new Item.Properties()));
    /**
     * Spell model items are plain Items; a second group follows further down.
     */
    public static final DeferredItem<Item> SPELL_MODEL_EARTH_SPEAR = ITEMS.register("spell_model_earth_spear",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_ICE_SPIKE = ITEMS.register("spell_model_ice_spike",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_METAL_BLADE = ITEMS.register("spell_model_metal_blade",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_METAL_NEEDLE = ITEMS.register("spell_model_metal_needle",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_MOUNTAIN_CLIFF = ITEMS.register("spell_model_mountain_cliff",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_MOUNTAIN_PILLAR = ITEMS.register("spell_model_mountain_pillar",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_MOUNTAIN_SPIRE = ITEMS.register("spell_model_mountain_spire",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_SOLAR_HALO = ITEMS.register("spell_model_solar_halo",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_SOLAR_ORB = ITEMS.register("spell_model_solar_orb",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_THORNS = ITEMS.register("spell_model_thorns",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_WANFENG_METAL_BLOOM = ITEMS.register("spell_model_wanfeng_metal_bloom",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_WATER_CRESCENT = ITEMS.register("spell_model_water_crescent",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_WAVE = ITEMS.register("spell_model_wave",
            () -> new Item(new Item.Properties()));
    /**
     * SWORD_MOLD and WEAPON_MOLD here, and SABER_MOLD and SPEAR_MOLD further down, share MoldItem;
     * ForgingSystem.temper, not this class, decides which weapon each yields.
     */
    public static final DeferredItem<MoldItem> SWORD_MOLD = ITEMS.register("sword_mold",
            () -> new MoldItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> THUNDER_PATTERNED_ROCK_PLATE = ITEMS.register("thunder_patterned_rock_plate",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<MoldItem> WEAPON_MOLD = ITEMS.register("weapon_mold",
            () -> new MoldItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> WIND_FEATHER = ITEMS.register("wind_feather",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> XUANDUAN_IRON_SHARD = ITEMS.register("xuanduan_iron_shard",
            () -> new Item(new Item.Properties()));
    /**
     * Stacks to 1, so the stack XuanjinCompanion.isToken checks in use() is a single seal.
     */
    public static final DeferredItem<XuanjinSealItem> XUANJIN_SEAL = ITEMS.register("xuanjin_seal",
            () -> new XuanjinSealItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> YANJIAO_HORN = ITEMS.register("yanjiao_horn",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> YINHUN_GONG = ITEMS.register("yinhun_gong",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> YUANYING_YAODAN = ITEMS.register("yuanying_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ZHUJI_YAODAN = ITEMS.register("zhuji_yaodan",
            () -> new Item(new Item.Properties()));
    /**
     * Four more higher weapons, queued in text order after the plain items.
     */
    public static final DeferredItem<HigherWeaponItem> EARTHBREAKER_HAMMER = ITEMS.register("earthbreaker_hammer",
            () -> new HigherWeaponItem(HigherWeaponSpec.EARTHBREAKER_HAMMER, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> MOON_CRESCENT_HALBERD = ITEMS.register("moon_crescent_halberd",
            () -> new HigherWeaponItem(HigherWeaponSpec.MOON_CRESCENT_HALBERD, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> SOUL_HOOK = ITEMS.register("soul_hook",
            () -> new HigherWeaponItem(HigherWeaponSpec.SOUL_HOOK, new Item.Properties()));
    public static final DeferredItem<HigherWeaponItem> SPIRIT_SILK_WHIP = ITEMS.register("spirit_silk_whip",
            () -> new HigherWeaponItem(HigherWeaponSpec.SPIRIT_SILK_WHIP, new Item.Properties()));
    /**
     * Second run of ForgingYujianItem entries, in alphabetical order of name.
     */
    public static final DeferredItem<ForgingYujianItem> AMPLIFIER_FLAG_YUJIAN = ITEMS.register("amplifier_flag_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> BLACK_IRON_GREATSWORD_YUJIAN = ITEMS.register("black_iron_greatsword_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> BLACK_IRON_JIAN_YUJIAN = ITEMS.register("black_iron_jian_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> BLACK_TORTOISE_HEARTGUARD_MIRROR_YUJIAN = ITEMS.register("black_tortoise_heartguard_mirror_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> BLANK_FORMATION_FLAG_YUJIAN = ITEMS.register("blank_formation_flag_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> BLOOD_FANG_PENDANT_YUJIAN = ITEMS.register("blood_fang_pendant_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> DISGUISE_MASK_YUJIAN = ITEMS.register("disguise_mask_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> DURATION_FLAG_YUJIAN = ITEMS.register("duration_flag_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> EARTHBREAKER_HAMMER_YUJIAN = ITEMS.register("earthbreaker_hammer_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FLAME_PATTERN_DAO_YUJIAN = ITEMS.register("flame_pattern_dao_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FLYING_NEEDLE_YUJIAN = ITEMS.register("flying_needle_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FORTUNE_GUARD_COIN_YUJIAN = ITEMS.register("fortune_guard_coin_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FORTUNE_LAMP_YUJIAN = ITEMS.register("fortune_lamp_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FORTUNE_MIRROR_YUJIAN = ITEMS.register("fortune_mirror_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> FUCHEN_YUJIAN = ITEMS.register("fuchen_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> HASTE_FLAG_YUJIAN = ITEMS.register("haste_flag_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> HEAVY_IRON_BRACER_YUJIAN = ITEMS.register("heavy_iron_bracer_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> JADE_PENDANT_YUJIAN = ITEMS.register("jade_pendant_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    /**
     * The four lingzhou core entries follow name order (high, low, medium, sect), not any rank.
     */
    public static final DeferredItem<ForgingYujianItem> LINGZHOU_CORE_HIGH_YUJIAN = ITEMS.register("lingzhou_core_high_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> LINGZHOU_CORE_LOW_YUJIAN = ITEMS.register("lingzhou_core_low_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> LINGZHOU_CORE_MEDIUM_YUJIAN = ITEMS.register("lingzhou_core_medium_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> LINGZHOU_CORE_SECT_YUJIAN = ITEMS.register("lingzhou_core_sect_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> LINGZHOU_YUJIAN = ITEMS.register("lingzhou_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> MOON_CRESCENT_HALBERD_YUJIAN = ITEMS.register("moon_crescent_halberd_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> PRECISE_FORTUNE_MIRROR_YUJIAN = ITEMS.register("precise_fortune_mirror_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> PURIFIED_TRIBULATION_DOLL_YUJIAN = ITEMS.register("purified_tribulation_doll_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> QI_POUCH_YUJIAN = ITEMS.register("qi_pouch_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> QI_RETURN_FLAG_YUJIAN = ITEMS.register("qi_return_flag_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SEVEN_STAR_SWORD_YUJIAN = ITEMS.register("seven_star_sword_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SHIELD_BREAKER_RING_YUJIAN = ITEMS.register("shield_breaker_ring_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SHIHUNFAN_YUJIAN = ITEMS.register("shihunfan_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SOUL_HOOK_YUJIAN = ITEMS.register("soul_hook_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SPIRIT_GATHERING_FLAG_YUJIAN = ITEMS.register("spirit_gathering_flag_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SPIRIT_SILK_WHIP_YUJIAN = ITEMS.register("spirit_silk_whip_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> SWORD_CASE_YUJIAN = ITEMS.register("sword_case_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> THROWING_KNIFE_YUJIAN = ITEMS.register("throwing_knife_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> THUNDERWOOD_SWORD_YUJIAN = ITEMS.register("thunderwood_sword_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> TIEGU_SHAN_YUJIAN = ITEMS.register("tiegu_shan_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> TRIBULATION_DOLL_YUJIAN = ITEMS.register("tribulation_doll_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> WATER_AVOIDING_PEARL_YUJIAN = ITEMS.register("water_avoiding_pearl_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> WHIP_YUJIAN = ITEMS.register("whip_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> WIND_FEATHER_FAN_YUJIAN = ITEMS.register("wind_feather_fan_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ForgingYujianItem> ZHENPAN_YUJIAN = ITEMS.register("zhenpan_yujian",
            () -> new ForgingYujianItem(new Item.Properties().stacksTo(1)));
    /**
     * Second run of spell scrolls, alphabetical, again using the registry name minus "_scroll" as
     * the spell id.
     */
    public static final DeferredItem<SpellScrollItem> BAIHUA_ZANG_SCROLL = ITEMS.register("baihua_zang_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "baihua_zang"));
    public static final DeferredItem<SpellScrollItem> BEAM_SCROLL = ITEMS.register("beam_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "beam"));
    public static final DeferredItem<SpellScrollItem> BINGZHUI_YU_SCROLL = ITEMS.register("bingzhui_yu_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "bingzhui_yu"));
    public static final DeferredItem<SpellScrollItem> CANGLANG_CHONG_SCROLL = ITEMS.register("canglang_chong_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "canglang_chong"));
    public static final DeferredItem<SpellScrollItem> CHIYAN_LONGJUAN_SCROLL = ITEMS.register("chiyan_longjuan_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "chiyan_longjuan"));
    public static final DeferredItem<SpellScrollItem> CLEANSE_SCROLL = ITEMS.register("cleanse_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "cleanse"));
    public static final DeferredItem<SpellScrollItem> DIELANG_SHIELD_SCROLL = ITEMS.register("dielang_shield_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "dielang_shield"));
    public static final DeferredItem<SpellScrollItem> DINGSHEN_SCROLL = ITEMS.register("dingshen_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "dingshen"));
    public static final DeferredItem<SpellScrollItem> DIYAN_QIANG_SCROLL = ITEMS.register("diyan_qiang_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "diyan_qiang"));
    public static final DeferredItem<SpellScrollItem> DUANLIU_KONGDUN_SCROLL = ITEMS.register("duanliu_kongdun_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "duanliu_kongdun"));
    public static final DeferredItem<SpellScrollItem> EARTH_ESCAPE_SCROLL = ITEMS.register("earth_escape_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "earth_escape"));
    public static final DeferredItem<SpellScrollItem> GUSHI_SHIELD_SCROLL = ITEMS.register("gushi_shield_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "gushi_shield"));
    public static final DeferredItem<SpellScrollItem> HANYU_FENGDI_SCROLL = ITEMS.register("hanyu_fengdi_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "hanyu_fengdi"));
    public static final DeferredItem<SpellScrollItem> HUTI_QI_SCROLL = ITEMS.register("huti_qi_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "huti_qi"));
    public static final DeferredItem<SpellScrollItem> IGNITE_FLARE_SCROLL = ITEMS.register("ignite_flare_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "ignite_flare"));
    public static final DeferredItem<SpellScrollItem> JINFENG_ZHI_SCROLL = ITEMS.register("jinfeng_zhi_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "jinfeng_zhi"));
    public static final DeferredItem<SpellScrollItem> JINGJI_TUSHENG_SCROLL = ITEMS.register("jingji_tusheng_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "jingji_tusheng"));
    public static final DeferredItem<SpellScrollItem> JINGLING_FANZHAO_SCROLL = ITEMS.register("jingling_fanzhao_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "jingling_fanzhao"));
    public static final DeferredItem<SpellScrollItem> JINHUO_XINLIAO_SCROLL = ITEMS.register("jinhuo_xinliao_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "jinhuo_xinliao"));
    public static final DeferredItem<SpellScrollItem> JINMANG_CHUANSHA_SCROLL = ITEMS.register("jinmang_chuansha_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "jinmang_chuansha"));
    public static final DeferredItem<SpellScrollItem> LEISHAN_SCROLL = ITEMS.register("leishan_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "leishan"));
    public static final DeferredItem<SpellScrollItem> LIGHT_BEAM_ATTACK_SCROLL = ITEMS.register("light_beam_attack_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "light_beam_attack"));
    public static final DeferredItem<SpellScrollItem> LINGBENG_SCROLL = ITEMS.register("lingbeng_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "lingbeng"));
    public static final DeferredItem<SpellScrollItem> LINGZHI_BULLET_SCROLL = ITEMS.register("lingzhi_bullet_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "lingzhi_bullet"));
    public static final DeferredItem<SpellScrollItem> LIUFENG_XIEJIN_SCROLL = ITEMS.register("liufeng_xiejin_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "liufeng_xiejin"));
    public static final DeferredItem<SpellScrollItem> LIUGUANG_JIANYING_SCROLL = ITEMS.register("liuguang_jianying_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "liuguang_jianying"));
    public static final DeferredItem<SpellScrollItem> LUOHUA_CHANSHEN_SCROLL = ITEMS.register("luohua_chanshen_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "luohua_chanshen"));
    public static final DeferredItem<SpellScrollItem> MICHEN_ZHANG_SCROLL = ITEMS.register("michen_zhang_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "michen_zhang"));
    public static final DeferredItem<SpellScrollItem> MULING_SHENGXI_SCROLL = ITEMS.register("muling_shengxi_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "muling_shengxi"));
    public static final DeferredItem<SpellScrollItem> POKONG_JIANHEN_SCROLL = ITEMS.register("pokong_jianhen_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "pokong_jianhen"));
    public static final DeferredItem<SpellScrollItem> QI_GATHERING_SCROLL = ITEMS.register("qi_gathering_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "qi_gathering"));
    public static final DeferredItem<SpellScrollItem> REGENERATION_SCROLL = ITEMS.register("regeneration_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "regeneration"));
    public static final DeferredItem<SpellScrollItem> SANJIAN_ZHUIMING_SCROLL = ITEMS.register("sanjian_zhuiming_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "sanjian_zhuiming"));
    public static final DeferredItem<SpellScrollItem> SHANBENG_YIN_SCROLL = ITEMS.register("shanbeng_yin_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "shanbeng_yin"));
    public static final DeferredItem<SpellScrollItem> SHENGXI_BAOFA_SCROLL = ITEMS.register("shengxi_baofa_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "shengxi_baofa"));
    public static final DeferredItem<SpellScrollItem> SHUIREN_LIANZHAN_SCROLL = ITEMS.register("shuiren_lianzhan_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "shuiren_lianzhan"));
    public static final DeferredItem<SpellScrollItem> SIFANG_JIE_SCROLL = ITEMS.register("sifang_jie_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "sifang_jie"));
    public static final DeferredItem<SpellScrollItem> SLIDING_WATER_SCROLL = ITEMS.register("sliding_water_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "sliding_water"));
    public static final DeferredItem<SpellScrollItem> SMOKE_ART_SCROLL = ITEMS.register("smoke_art_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "smoke_art"));
    public static final DeferredItem<SpellScrollItem> SPIRIT_SIGHT_SCROLL = ITEMS.register("spirit_sight_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "spirit_sight"));
    public static final DeferredItem<SpellScrollItem> SUIGUI_XINGYUN_SCROLL = ITEMS.register("suigui_xingyun_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "suigui_xingyun"));
    public static final DeferredItem<SpellScrollItem> TIANFENG_ZHUI_SCROLL = ITEMS.register("tianfeng_zhui_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "tianfeng_zhui"));
    public static final DeferredItem<SpellScrollItem> TIANGUANG_GUANSHA_SCROLL = ITEMS.register("tianguang_guansha_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "tianguang_guansha"));
    public static final DeferredItem<SpellScrollItem> TIANYUN_FENCHENG_SCROLL = ITEMS.register("tianyun_fencheng_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "tianyun_fencheng"));
    public static final DeferredItem<SpellScrollItem> WANREN_CHUANXIN_SCROLL = ITEMS.register("wanren_chuanxin_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "wanren_chuanxin"));
    public static final DeferredItem<SpellScrollItem> WANTENG_JIAOSHA_SCROLL = ITEMS.register("wanteng_jiaosha_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "wanteng_jiaosha"));
    public static final DeferredItem<SpellScrollItem> WIND_STEP_SCROLL = ITEMS.register("wind_step_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "wind_step"));
    public static final DeferredItem<SpellScrollItem> WULEI_HONGDING_SCROLL = ITEMS.register("wulei_hongding_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "wulei_hongding"));
    public static final DeferredItem<SpellScrollItem> XUANYAN_HUTI_SCROLL = ITEMS.register("xuanyan_huti_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "xuanyan_huti"));
    public static final DeferredItem<SpellScrollItem> XUE_GUIYUAN_SHU_SCROLL = ITEMS.register("xue_guiyuan_shu_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "xue_guiyuan_shu"));
    public static final DeferredItem<SpellScrollItem> XUESHA_HUSHEN_SCROLL = ITEMS.register("xuesha_hushen_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "xuesha_hushen"));
    public static final DeferredItem<SpellScrollItem> XUYING_TA_SCROLL = ITEMS.register("xuying_ta_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "xuying_ta"));
    public static final DeferredItem<SpellScrollItem> YANBAO_DAN_SCROLL = ITEMS.register("yanbao_dan_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yanbao_dan"));
    public static final DeferredItem<SpellScrollItem> YAOGUANG_SHAN_SCROLL = ITEMS.register("yaoguang_shan_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yaoguang_shan"));
    public static final DeferredItem<SpellScrollItem> YIHEN_CI_SCROLL = ITEMS.register("yihen_ci_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yihen_ci"));
    public static final DeferredItem<SpellScrollItem> YINGXI_SCROLL = ITEMS.register("yingxi_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yingxi"));
    public static final DeferredItem<SpellScrollItem> YINLEI_JUE_SCROLL = ITEMS.register("yinlei_jue_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yinlei_jue"));
    public static final DeferredItem<SpellScrollItem> YUANGANG_HUJIE_SCROLL = ITEMS.register("yuangang_hujie_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yuangang_hujie"));
    public static final DeferredItem<SpellScrollItem> YUFENG_JUE_SCROLL = ITEMS.register("yufeng_jue_scroll",
            () -> new SpellScrollItem(new Item.Properties().stacksTo(1), "yufeng_jue"));
    /**
     * Second run of manuals. The three blood demon manuals still follow the registry name, but
     * several later ones do not.
     */
    public static final DeferredItem<CultivationMethodItem> BLOOD_DEMON_HUASHEN_METHOD = ITEMS.register("blood_demon_huashen_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "blood_demon_huashen"));
    public static final DeferredItem<CultivationMethodItem> BLOOD_DEMON_JINDAN_METHOD = ITEMS.register("blood_demon_jindan_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "blood_demon_jindan"));
    public static final DeferredItem<CultivationMethodItem> BLOOD_DEMON_YUANYING_METHOD = ITEMS.register("blood_demon_yuanying_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "blood_demon_yuanying"));
    /**
     * Passes "dari_bati_jue", not "dari_bati", as the method id.
     */
    public static final DeferredItem<CultivationMethodItem> DARI_BATI_METHOD = ITEMS.register("dari_bati_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "dari_bati_jue"));
    public static final DeferredItem<CultivationMethodItem> FENTIAN_LIFE_RENEWAL_METHOD = ITEMS.register("fentian_life_renewal_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "fentian_life_renewal"));
    /**
     * GANGTING, HANLAN and XUANYUE likewise pass ids ending in "_lu", "_jing" and "_jue" rather
     * than the bare name.
     */
    public static final DeferredItem<CultivationMethodItem> GANGTING_XIAOKONG_METHOD = ITEMS.register("gangting_xiaokong_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "gangting_xiaokong_lu"));
    public static final DeferredItem<CultivationMethodItem> HANLAN_NINGYUAN_METHOD = ITEMS.register("hanlan_ningyuan_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "hanlan_ningyuan_jing"));
    public static final DeferredItem<CultivationMethodItem> XUANYUE_SUIFENG_METHOD = ITEMS.register("xuanyue_suifeng_method",
            () -> new CultivationMethodItem(new Item.Properties().stacksTo(1), "xuanyue_suifeng_jue"));
    /**
     * Higher materials: celestial silkworm paper takes 5 and jade paper below takes 4, so value
     * order does not follow text order.
     */
    public static final DeferredItem<TalismanMaterialItem> CELESTIAL_SILKWORM_TALISMAN_PAPER = ITEMS.register("celestial_silkworm_talisman_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 5));
    /**
     * Inks 4 to 8 are in name order: dao marrow 8, gold-veined 4, heavenly 7, jade marrow 5,
     * spirit marrow 6.
     */
    public static final DeferredItem<TalismanMaterialItem> DAO_MARROW_INK = ITEMS.register("dao_marrow_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 8));
    public static final DeferredItem<TalismanMaterialItem> GOLD_VEINED_SPIRIT_INK = ITEMS.register("gold_veined_spirit_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 4));
    public static final DeferredItem<TalismanMaterialItem> HEAVENLY_SPIRIT_MYSTIC_INK = ITEMS.register("heavenly_spirit_mystic_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 7));
    public static final DeferredItem<TalismanMaterialItem> JADE_MARROW_TALISMAN_INK = ITEMS.register("jade_marrow_talisman_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 5));
    public static final DeferredItem<TalismanMaterialItem> JADE_TALISMAN_PAPER = ITEMS.register("jade_talisman_paper",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 4));
    public static final DeferredItem<TalismanMaterialItem> SPIRIT_MARROW_TREASURE_INK = ITEMS.register("spirit_marrow_treasure_ink",
            () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 6));
    /**
     * Second run of spawn eggs, with 0xRRGGBB base and spot colours as above.
     */
    public static final DeferredItem<DeferredSpawnEggItem> AZURE_SPIRIT_SILKWORM_SPAWN_EGG = ITEMS.register("azure_spirit_silkworm_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.AZURE_SPIRIT_SILKWORM, 0x7FB8E0, 0xE8F4FF, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> BLOOD_APE_DEMON_GENERAL_SPAWN_EGG = ITEMS.register("blood_ape_demon_general_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BLOOD_APE_DEMON_GENERAL, 0x5A1A1A, 0xC03030, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> CRIMSON_SCALE_FLAME_LIZARD_SPAWN_EGG = ITEMS.register("crimson_scale_flame_lizard_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CRIMSON_SCALE_FLAME_LIZARD, 0x8C2A14, 0xF08A24, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> CRIMSON_SKY_FLAME_FLOOD_DRAGON_SPAWN_EGG = ITEMS.register("crimson_sky_flame_flood_dragon_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON, 0xA01E1E, 0xFFC040, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> FANREN_NPC_SPAWN_EGG = ITEMS.register("fanren_npc_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.FANREN_NPC, 0x8A6A4A, 0xD8C8A8, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> FROSTSPINE_CAVE_BEAR_SPAWN_EGG = ITEMS.register("frostspine_cave_bear_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.FROSTSPINE_CAVE_BEAR, 0xCFE4EE, 0x4A6A80, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> HOTEL_NPC_SPAWN_EGG = ITEMS.register("hotel_npc_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.HOTEL_NPC, 0x6A3A2A, 0xE0C090, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> JINDAN_CULTIVATOR_SPAWN_EGG = ITEMS.register("jindan_cultivator_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JINDAN_CULTIVATOR, 0xC8A040, 0xFFF0B0, new Item.Properties()));
    /**
     * Both vault guardian eggs share base colour 0x5A5A6A and differ only in spot colour.
     */
    public static final DeferredItem<DeferredSpawnEggItem> JINDAN_VAULT_GUARDIAN_SPAWN_EGG = ITEMS.register("jindan_vault_guardian_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JINDAN_VAULT_GUARDIAN, 0x5A5A6A, 0xD8B040, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> KONGMING_BEETLE_SPAWN_EGG = ITEMS.register("kongming_beetle_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.KONGMING_BEETLE, 0x3A4A5A, 0x9FE0FF, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> ZHUJI_CULTIVATOR_SPAWN_EGG = ITEMS.register("zhuji_cultivator_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ZHUJI_CULTIVATOR, 0x3A7A5A, 0xD0E8C0, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> ZHUJI_VAULT_GUARDIAN_SPAWN_EGG = ITEMS.register("zhuji_vault_guardian_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ZHUJI_VAULT_GUARDIAN, 0x5A5A6A, 0x8FB0C0, new Item.Properties()));
    /**
     * Plain materials again; BLANK_FORMATION_FLAG, YINYANG_COMPASS and ZHENSHI_SEAL_HELMET stack
     * to 1, the rest keep 64.
     */
    public static final DeferredItem<Item> BLANK_FORMATION_FLAG = ITEMS.register("blank_formation_flag",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> CHIYAN_BONE = ITEMS.register("chiyan_bone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> COLD_MARROW = ITEMS.register("cold_marrow",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DACHENG_BEAST_MEAT = ITEMS.register("dacheng_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DACHENG_YAODAN = ITEMS.register("dacheng_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DAMAGED_FORGING_FURNACE_CORE = ITEMS.register("damaged_forging_furnace_core",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DUJIE_BEAST_MEAT = ITEMS.register("dujie_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> DUJIE_YAODAN = ITEMS.register("dujie_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> FLOWING_SPIRIT_CRYSTAL = ITEMS.register("flowing_spirit_crystal",
            () -> new Item(new Item.Properties()));
    /**
     * ModBlocks.FORTUNE_LAMP.get() runs only when this supplier runs during item registration,
     * after blocks are registered. Calling it outside the supplier, at class load, would fail
     * because the block does not exist yet.
     */
    public static final DeferredItem<BlockItem> FORTUNE_LAMP = ITEMS.register("fortune_lamp",
            () -> new BlockItem(ModBlocks.FORTUNE_LAMP.get(), new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> FROSTSPINE_HIDE = ITEMS.register("frostspine_hide",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HETI_BEAST_MEAT = ITEMS.register("heti_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HETI_YAODAN = ITEMS.register("heti_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HUASHEN_BEAST_MEAT = ITEMS.register("huashen_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> HUASHEN_YAODAN = ITEMS.register("huashen_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> INK_ARMOR_PLATE = ITEMS.register("ink_armor_plate",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> JINDAN_BEAST_MEAT = ITEMS.register("jindan_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LIANQI_BEAST_MEAT = ITEMS.register("lianqi_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LIANQI_YAODAN = ITEMS.register("lianqi_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LIANXU_BEAST_MEAT = ITEMS.register("lianxu_beast_meat",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LIANXU_YAODAN = ITEMS.register("lianxu_yaodan",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LINGMU_CLASP = ITEMS.register("lingmu_clasp",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LINGMU_FLAGPOLE = ITEMS.register("lingmu_flagpole",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NUOMI = ITEMS.register("nuomi",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NUOMI_SEED = ITEMS.register("nuomi_seed",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NUOMI_ZHOU = ITEMS.register("nuomi_zhou",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> PATTERNED_CLOTH = ITEMS.register("patterned_cloth",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> PROFOUND_IRON_ARMOR_CORE = ITEMS.register("profound_iron_armor_core",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ROCK_BADGER_HIDE = ITEMS.register("rock_badger_hide",
            () -> new Item(new Item.Properties()));
    /**
     * The other two MoldItem entries, with the same properties as SWORD_MOLD and WEAPON_MOLD.
     */
    public static final DeferredItem<MoldItem> SABER_MOLD = ITEMS.register("saber_mold",
            () -> new MoldItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<MoldItem> SPEAR_MOLD = ITEMS.register("spear_mold",
            () -> new MoldItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> SPELL_MODEL_METAL_BROAD_BLADE = ITEMS.register("spell_model_metal_broad_blade",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_METAL_HOOK_BLADE = ITEMS.register("spell_model_metal_hook_blade",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_METAL_SPEAR = ITEMS.register("spell_model_metal_spear",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_MOUNTAIN_SEAL = ITEMS.register("spell_model_mountain_seal",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_VINES = ITEMS.register("spell_model_vines",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPELL_MODEL_XUANYAN_PLATE = ITEMS.register("spell_model_xuanyan_plate",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> SPIRIT_GUIDING_GEAR = ITEMS.register("spirit_guiding_gear",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> THUNDER_HORN = ITEMS.register("thunder_horn",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> XUESHA_HIDE = ITEMS.register("xuesha_hide",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> YAOYUAN_BONE = ITEMS.register("yaoyuan_bone",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> YINYANG_COMPASS = ITEMS.register("yinyang_compass",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> YUANYING_BEAST_MEAT = ITEMS.register("yuanying_beast_meat",
            () -> new Item(new Item.Properties()));
    /**
     * A plain Item, not an ArmorItem, so this class gives it no wearing behaviour.
     */
    public static final DeferredItem<Item> ZHENSHI_SEAL_HELMET = ITEMS.register("zhenshi_seal_helmet",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> ZHENWEN_JADE = ITEMS.register("zhenwen_jade",
            () -> new Item(new Item.Properties()));
    /**
     * The last field that queues an entry; the aliases below add none.
     */
    public static final DeferredItem<Item> ZHUJI_BEAST_MEAT = ITEMS.register("zhuji_beast_meat",
            () -> new Item(new Item.Properties()));

    /**
     * The low, middle and high recovery pills were merged into the one qi recovery pill; their old
     * ids are aliases of it (AlchemyContent.aliases).
     */
    public static final DeferredItem<AlchemyPillItem> LOW_QI_RECOVERY_PILL = QI_RECOVERY_PILL;
    /**
     * LOW, MIDDLE and HIGH hold the same handle object as QI_RECOVERY_PILL, so get() gives the
     * same Item and no extra name is queued; a stack check against any of the four gives the same
     * answer.
     */
    public static final DeferredItem<AlchemyPillItem> MIDDLE_QI_RECOVERY_PILL = QI_RECOVERY_PILL;
    public static final DeferredItem<AlchemyPillItem> HIGH_QI_RECOVERY_PILL = QI_RECOVERY_PILL;

    /** Registers a talisman and its formula scroll, whose id is the talisman's id plus "_formula". */
    private static <T extends TalismanItem> DeferredItem<T> talisman(String id, Supplier<T> talisman) {
        // The formula is queued first, under id + "_formula", and gets the talisman id as its
        // recipe id; the map keeps insertion order. For example, "fireball_talisman" queues
        // "fireball_talisman_formula" and maps "fireball_talisman" to it.
        TALISMAN_FORMULAS.put(id, ITEMS.register(id + "_formula", () -> new TalismanFormulaItem(new Item.Properties().stacksTo(1), id)));
        // The talisman itself is queued second, and its handle becomes the field's value.
        return ITEMS.register(id, talisman);
    }

    /** The formula scroll of a talisman recipe; unknown ids give the generic formula. */
    public static Item talismanFormulaFor(String recipeId) {
        // Looks up by the talisman id used in talisman(). A missing id gives null, as does a null
        // key, and both fall back to the generic formula. Both branches call get(), so this works
        // only after item registration.
        DeferredItem<Item> formula = TALISMAN_FORMULAS.get(recipeId);
        return formula == null ? TALISMAN_FORMULA.get() : formula.get();
    }

    /**
     * Calling this static method first initialises the class, so every field above has queued its
     * entry before this body runs.
     */
    public static void register(IEventBus eventBus) {
        // Loading these classes runs their static registrations into ITEMS, BLOCKS and MENUS.
        AlchemyContent.init();
        HairContent.init();
        // ITEMS is attached to the bus last, after AlchemyContent and HairContent have added their
        // entries.
        ITEMS.register(eventBus);
    }

    /** A spell scroll: using it opens the learning screen for its spell. */
    public static class SpellScrollItem extends Item {
        /**
         * Fixed at construction; use() hands it to the learning screen.
         */
        private final String spellId;

        public SpellScrollItem(Properties properties, String spellId) {
            super(properties);
            this.spellId = spellId;
        }

        /**
         * Exposes the id to other code; nothing here checks it against a list of spells.
         */
        public String spellId() {
            return spellId;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the client opens the screen; the server side just acknowledges the use.
            if (level.isClientSide) Minecraft.getInstance().setScreen(new ScrollLearningScreen(spellId));
            // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the
            // server. The held stack is returned unchanged, so the scroll is not used up.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }

    /**
     * The operators' debug tool: used in the air it opens the stat editor on its holder; used while
     * sneaking on a Dunwu stele (sneaking skips the stele's own learning use) it opens the stele's
     * spell editor, whose change the server accepts only from an operator.
     */
    public static class DebugStatEditorItem extends Item {
        public DebugStatEditorItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only the server acts: it calls ModPayloads with the user in both player arguments
            // and 0.
            if (player instanceof ServerPlayer serverPlayer) ModPayloads.openDebugStatEditor(serverPlayer, serverPlayer, 0);
            // The stack is never consumed, and the client also reports success, so the arm swings
            // there.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            Level level = context.getLevel();
            // The clicked block must be a DunwuSteleBlock and its block entity a
            // GeoRockBlockEntity. The second test also binds stele for reading its spell id.
            if (!(level.getBlockState(context.getClickedPos()).getBlock() instanceof DunwuSteleBlock)
                    || !(level.getBlockEntity(context.getClickedPos()) instanceof GeoRockBlockEntity stele)) {
                // PASS lets the game go on to this item's use(), so clicking any other block opens
                // the stat editor instead.
                return InteractionResult.PASS;
            }
            // The screen opens at the stele's position with its current spell id; the server does
            // nothing else here.
            if (level.isClientSide) Minecraft.getInstance().setScreen(new SteleSpellEditorScreen(context.getClickedPos(), stele.steleSpellId()));
            // Consuming the click on both sides keeps use() from also running for this click.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    /** A cultivation method manual: using it opens the learning screen for its method. */
    public static class CultivationMethodItem extends Item {
        /**
         * Fixed at construction; use() hands it to MethodLearningScreen.
         */
        private final String methodId;

        public CultivationMethodItem(Properties properties, String methodId) {
            super(properties);
            this.methodId = methodId;
        }

        public String methodId() {
            return methodId;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // As with SpellScrollItem, the screen opens only on the client and the manual is not
            // used up.
            if (level.isClientSide) Minecraft.getInstance().setScreen(new MethodLearningScreen(methodId));
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }

    /**
     * The Xuanjin seal lantern: the first use binds it to its holder (XuanjinCompanion.bind keeps
     * the realm and one-token rules); using the holder's bound seal opens the companion menu.
     */
    public static class XuanjinSealItem extends Item {
        public XuanjinSealItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack seal = player.getItemInHand(hand);
            if (player instanceof ServerPlayer serverPlayer) {
                // Read before bind, because bind can turn this seal into the holder's token. On
                // the first use bound is false, so binding happens without a menu; a later use
                // finds bound true.
                boolean bound = XuanjinCompanion.isToken(seal, serverPlayer);
                // bind runs on every server use, since && evaluates it first. The menu opens only
                // when the seal was already the holder's token before this use and bind returns
                // true.
                if (XuanjinCompanion.bind(serverPlayer, seal) && bound) XuanjinCompanion.menu(serverPlayer);
            }
            // The seal is returned unchanged on both sides.
            return InteractionResultHolder.sidedSuccess(seal, level.isClientSide);
        }
    }

    /** The Qi pouch: using it reveals its purity on first opening and opens the pouch menu for this pouch. */
    public static class QiPouchItem extends Item {
        public QiPouchItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // The same ItemStack object is used for the purity check, the menu and the result.
            ItemStack pouch = player.getItemInHand(hand);
            if (player instanceof ServerPlayer serverPlayer) {
                // Runs before the menu opens, so the menu sees the purity already set.
                QiPouchStorage.ensurePurity(pouch, serverPlayer);
                // The menu gets the held pouch stack itself; the container id comes from the
                // server. The title is the translation key shown.
                serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, opener) -> new QiPouchMenu(containerId, inventory, pouch),
                        Component.translatable("container.immortal_cultivation_mod.qi_pouch")));
            }
            // The pouch stays in hand unchanged as far as this method goes.
            return InteractionResultHolder.sidedSuccess(pouch, level.isClientSide);
        }
    }

    /** The operators' time tool: using it opens the time screen at the level's day time. */
    public static class DebugTimeControllerItem extends Item {
        public DebugTimeControllerItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Only server-side players with permission level 2 get the packet; anyone else gets no
            // effect but still the success result.
            if (player instanceof ServerPlayer serverPlayer && serverPlayer.hasPermissions(2)) {
                // getDayTime is the running count that includes past days, e.g. 30000 for noon of
                // the second day rather than 6000.
                PacketDistributor.sendToPlayer(serverPlayer, new DebugTimePayloads.ClientboundOpenTimeScreen(serverPlayer.serverLevel().getDayTime()));
            }
            // The tool is not consumed on either side.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }
    }

    /** A forged mold: used while aimed at water it is quenched (water tempering) into its weapon. */
    public static class MoldItem extends Item {
        public MoldItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack mold = player.getItemInHand(hand);
            // SOURCE_ONLY makes the ray stop at water source blocks, so looking at flowing water
            // alone does not count.
            BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
            // A miss, a non-water block, or another fluid such as a lava source returns PASS and
            // leaves the mold in hand.
            if (hit.getType() != HitResult.Type.BLOCK || !level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
                return InteractionResultHolder.pass(mold);
            }
            // temper is given the held mold and returns the weapon stack; nothing here checks
            // isClientSide, so it runs on both sides.
            ItemStack weapon = ForgingSystem.temper(mold);
            // An empty result means this mold yields nothing and the mold stays. Otherwise the
            // weapon replaces the held stack, which is the single mold since molds stack to 1.
            return weapon.isEmpty() ? InteractionResultHolder.pass(mold) : InteractionResultHolder.sidedSuccess(weapon, level.isClientSide);
        }
    }
}
