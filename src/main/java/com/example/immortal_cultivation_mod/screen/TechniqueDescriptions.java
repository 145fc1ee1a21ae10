/*
 * Picks the translated text shown as a spell's or cultivation method's description. When
 * ClientData.chinesePoemDescriptions() is on, a poem key is used if the loaded language defines
 * it, else a fallback template filled with the technique's name. When it is off, spells use their
 * description key and methods a special-effect key chosen by methodEffectKey. The element helper
 * formats element names for the description screen's metadata and for the spell fallback.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class TechniqueDescriptions {
    private static final String SCREEN_PREFIX = "screen.immortal_cultivation_mod.description.";

    private TechniqueDescriptions() {
    }

    /**
     * The poem key is the base key plus ".poem"; I18n.exists checks the currently loaded language,
     * so a missing poem falls back to a template given the spell's name and element.
     */
    public static Component spell(ModSpells.SpellDef spell) {
        String baseKey = "spell.immortal_cultivation_mod." + spell.translationKey() + ".description";
        if (!ClientData.chinesePoemDescriptions()) {
            return Component.translatable(baseKey);
        }

        String poemKey = baseKey + ".poem";
        if (I18n.exists(poemKey)) {
            return Component.translatable(poemKey);
        }
        return Component.translatable(
                SCREEN_PREFIX + "spell_poem_fallback",
                spell.name(),
                element(spell.element())
        );
    }

    /**
     * Unknown ids give the unknown-method text in either mode. Poem keys are built from
     * method.id(), not from the name key, and the fallback template gets the translated method
     * name.
     */
    public static Component method(String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) {
            return Component.translatable("screen.immortal_cultivation_mod.unknown_method");
        }
        if (ClientData.chinesePoemDescriptions()) {
            String poemKey = "method_poem.immortal_cultivation_mod." + method.id();
            if (I18n.exists(poemKey)) {
                return Component.translatable(poemKey);
            }
            return Component.translatable(
                    SCREEN_PREFIX + "method_poem_fallback",
                    Component.translatable(method.nameKey())
            );
        }
        return Component.translatable(methodEffectKey(methodId));
    }

    /**
     * null, blank, "any" and "none" all mean no element and show the translated none text; any
     * other value is shown as its raw string, untranslated.
     */
    public static Component element(String element) {
        if (element == null || element.isBlank() || "any".equals(element) || "none".equals(element)) {
            return Component.translatable(SCREEN_PREFIX + "none");
        }
        return Component.literal(element);
    }

    /**
     * Checks run in order and the first match wins, so a method flagged bloodDemon gets the blood
     * demon key even when one of the id tests would also match. Unknown ids and methods that match
     * nothing share the none key.
     */
    public static String methodEffectKey(String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) {
            return "method_special.immortal_cultivation_mod.none";
        }
        if (method.bloodDemon()) {
            return "method_special.immortal_cultivation_mod.blood_demon";
        }
        if (CultivationMethods.isReincarnationTrueArt(methodId)) {
            return "method_special.immortal_cultivation_mod.reincarnation_true_art";
        }
        if (CultivationMethods.isTuntianDemonArt(methodId)) {
            return "method_special.immortal_cultivation_mod.tuntian_demon_art";
        }
        if (CultivationMethods.isPokongJue(methodId)) {
            return "method_special.immortal_cultivation_mod.pokong_jue";
        }
        if (CultivationMethods.isChangqingJue(methodId)) {
            return "method_special.immortal_cultivation_mod.changqing_jue";
        }
        if (CultivationMethods.isFentianLifeRenewal(methodId)) {
            return "method_special.immortal_cultivation_mod.fentian_life_renewal";
        }
        if (CultivationMethods.isHantiBingqin(methodId)) {
            return "method_special.immortal_cultivation_mod.hanti_bingqin";
        }
        if (CultivationMethods.isCuiguLianshenJue(methodId)) {
            return "method_special.immortal_cultivation_mod.cuigu_lianshen_jue";
        }
        if (CultivationMethods.isJiuyouLianshiJue(methodId)) {
            return "method_special.immortal_cultivation_mod.jiuyou_lianshi_jue";
        }
        if (CultivationMethods.isDariBatiJue(methodId)) {
            return "method_special.immortal_cultivation_mod.dari_bati_jue";
        }
        if (CultivationMethods.isGangtingXiaokongLu(methodId)) {
            return "method_special.immortal_cultivation_mod.gangting_xiaokong_lu";
        }
        if (CultivationMethods.isXuanyueSuifengJue(methodId)) {
            return "method_special.immortal_cultivation_mod.xuanyue_suifeng_jue";
        }
        if (CultivationMethods.isHanlanNingyuanJing(methodId)) {
            return "method_special.immortal_cultivation_mod.hanlan_ningyuan_jing";
        }
        return "method_special.immortal_cultivation_mod.none";
    }
}
