/*
 * Maps a damage target to its cultivation realm tier, the number the damage scaling compares
 * against the estimated attack tier. Players read it from their attachment data, some NPCs and
 * beasts from their own realm field, some entity classes use fixed tiers, and all other targets
 * get -1 so they are left unscaled. It also turns a tier into a display name for the debug report.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Reads the cultivation realm tier of damage targets; -1 for targets without one. */
public final class ExternalPowerTargets {
    private ExternalPowerTargets() {}

    public static int realm(LivingEntity target) {
        // Player tiers come from the cultivation level stored in their attachment data, converted
        // by getRealmIndex.
        if (target instanceof Player p) return CultivationLevels.getRealmIndex(ModAttachments.getData(p).cultivationLevel());
        if (target instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        if (target instanceof PhantomVeilFoxEntity fox) return CultivationLevels.getRealmIndex(fox.cultivationRealm());
        if (target instanceof FrostspineCaveBearEntity bear) return CultivationLevels.getRealmIndex(bear.cultivationRealm());
        if (target instanceof ThunderhornRockBadgerEntity badger) return CultivationLevels.getRealmIndex(badger.cultivationRealm());
        if (target instanceof VaultGuardianEntity guardian) return CultivationLevels.getRealmIndex(guardian.cultivationRealm());
        // These entity classes have fixed tiers instead of a stored realm.
        if (target instanceof CrimsonSkyFlameFloodDragonEntity || target instanceof BloodApeDemonGeneralEntity) return 4;
        if (target instanceof CrimsonScaleFlameLizardEntity) return 3;
        if (target instanceof KongmingBeetleEntity) return 2;
        if (target instanceof AzureSpiritSilkwormEntity) return 1;
        // Stages map to tiers in groups of three, rounding up. Stage 0 gives 0, stages 1 to 3 give
        // 1, and stage 4 gives 2.
        if (target instanceof XuanjinZhengEntity zheng) return (XuanjinRules.stage(zheng.seal()).realmStage() + 2) / 3;
        // The tier is chosen only by the beast's kind, ranging from 1 to 3.
        if (target instanceof CultivationBestiaryBeastEntity beast) return switch (beast.kind()) {
            case SPIRIT_DEVOURING_RAT, IRON_SCALE_SCORPION -> 1;
            case WIND_FEATHER_CLIFF_DEER, STONE_DEVOURING_TORTOISE -> 2;
            case EMBER_FEATHER_FIRE_OWL -> 3;
        };
        // Callers treat -1 as having no realm and skip the hit.
        return -1;
    }

    /**
     * Tiers 0 to 9 have names, and anything else, including -1, falls to the default label.
     */
    public static String name(int tier) {
        return switch (tier) {
            case 0 -> "Mortal";
            case 1 -> "练气";
            case 2 -> "筑基";
            case 3 -> "金丹";
            case 4 -> "元婴";
            case 5 -> "化神";
            case 6 -> "炼虚";
            case 7 -> "合体";
            case 8 -> "大乘";
            case 9 -> "渡劫";
            default -> "Extreme / special";
        };
    }
}
