/*
 * Assigns each higher weapon spec an animation type. Each type carries a negative packet id, a
 * clip name and a flag for two-armed use. fromPacket turns an id back into its type. play
 * broadcasts the type's id with the player's UUID to the player and everyone tracking them, using
 * the combat sword-combo payload.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.item.HigherWeaponSpec;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Maps higher weapons to custom arm-swing animation packet ids.
 */
public final class WeaponUseAnimations {
    private WeaponUseAnimations() {}

    public enum Type {
        SWORD(-20, "weapon_skill_sword", false),
        SABER(-21, "weapon_skill_saber", false),
        GREATSWORD(-22, "weapon_skill_greatsword", true),
        SPEAR(-23, "weapon_skill_spear", true),
        HALBERD(-24, "weapon_skill_halberd", true),
        HAMMER(-25, "weapon_skill_hammer", true),
        FAN(-26, "weapon_skill_fan", false),
        WHIP(-27, "weapon_skill_whip", false),
        HOOK(-28, "weapon_skill_hook", false),
        BANNER(-29, "weapon_skill_banner", true),
        FUCHEN(-30, "weapon_skill_fuchen", true),
        KNIFE(-31, "weapon_skill_knife", false);

        /**
         * The ids run from -20 to -31, one per constant with no repeats, so fromPacket can match
         * on the first hit.
         */
        public final int packetId;
        public final String clip;
        public final boolean bothArms;

        Type(int packetId, String clip, boolean bothArms) {
            this.packetId = packetId; this.clip = clip; this.bothArms = bothArms;
        }
    }

    /**
     * This switch expression has no default, so the compiler requires a case for every spec.
     * Adding a spec constant fails to compile until it is mapped here.
     */
    public static Type type(HigherWeaponSpec spec) {
        return switch (spec) {
            case BLACK_IRON_JIAN, THUNDERWOOD_SWORD, SEVEN_STAR_SWORD -> Type.SWORD;
            case BLACK_IRON_GREATSWORD -> Type.GREATSWORD;
            case FLAME_PATTERN_DAO -> Type.SABER;
            case MOON_CRESCENT_HALBERD -> Type.HALBERD;
            case EARTHBREAKER_HAMMER -> Type.HAMMER;
            case WIND_FEATHER_FAN -> Type.FAN;
            case SPIRIT_SILK_WHIP -> Type.WHIP;
            case SOUL_HOOK -> Type.HOOK;
        };
    }

    /**
     * Returns null for any id outside the table. For example, -19 or -32 yields null.
     */
    public static Type fromPacket(int id) {
        for (Type type : Type.values()) if (type.packetId == id) return type;
        return null;
    }

    /**
     * sendToPlayersTrackingEntityAndSelf also sends to the acting player, so the swing plays on
     * their own client too.
     */
    public static void play(ServerPlayer player, Type type) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), type.packetId));
    }
}
