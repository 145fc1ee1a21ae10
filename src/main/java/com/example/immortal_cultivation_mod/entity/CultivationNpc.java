/*
 * Gives mob classes one shared view of an NPC's profile, cultivation state, casting and
 * relationships. Most profile getters pass the mob from asNpcMob() and the archetype string to a
 * matching NpcProfile static helper. Implementers must supply the archetype and skin id. The
 * cultivation-state and casting defaults store nothing, so a class only tracks these if it
 * overrides them.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.List;

import net.minecraft.world.entity.PathfinderMob;

public interface CultivationNpc {
    String npcArchetype();

    String getNpcSkinId();

    void setNpcSkinId(String skinId);

    /**
     * Unless overridden, the state always reads 0 and setNpcCultivationState discards its
     * argument.
     */
    default int npcCultivationState() {
        return 0;
    }

    default void setNpcCultivationState(int state) {
    }

    /**
     * By default no cast is tracked: begin and end do nothing, and npcCastingTicks stays 0.
     */
    default void beginNpcCast(int ticks) {
    }

    default void endNpcCast() {
    }

    default int npcCastingTicks() {
        return 0;
    }

    /**
     * Implementers must extend PathfinderMob, or this cast throws ClassCastException. Every
     * NpcProfile-backed getter below calls it, so each of them would fail too.
     */
    default PathfinderMob asNpcMob() {
        return (PathfinderMob) this;
    }

    default String npcName() {
        return NpcProfile.name(asNpcMob(), npcArchetype());
    }

    default String npcIdentity() {
        return NpcProfile.identity(asNpcMob(), npcArchetype());
    }

    default String npcGender() {
        return NpcProfile.gender(asNpcMob(), npcArchetype());
    }

    default String npcPersonality() {
        return NpcProfile.personality(asNpcMob(), npcArchetype());
    }

    default String npcRealm() {
        return NpcProfile.realm(asNpcMob(), npcArchetype());
    }

    default long npcCultivationProgress() {
        return NpcProfile.cultivationProgress(asNpcMob(), npcArchetype());
    }

    default int npcQi() {
        return NpcProfile.qi(asNpcMob(), npcArchetype());
    }

    default int npcMaxQi() {
        return NpcProfile.maxQi(asNpcMob(), npcArchetype());
    }

    default int npcThoughts() {
        return NpcProfile.thoughts(asNpcMob(), npcArchetype());
    }

    default int npcMaxThoughts() {
        return NpcProfile.maxThoughts(asNpcMob(), npcArchetype());
    }

    default String npcSpiritRoots() {
        return NpcProfile.spiritRootsDisplay(asNpcMob(), npcArchetype());
    }

    default String npcCultivationMethod() {
        return NpcProfile.methodDisplay(asNpcMob(), npcArchetype());
    }

    default List<String> npcSpells() {
        return NpcProfile.spells(asNpcMob(), npcArchetype());
    }

    /**
     * Relationship values are looked up on the mob by fixed keys and do not use the archetype.
     */
    default int npcFriendship() {
        return NpcProfile.relationshipValue(asNpcMob(), "Friendship");
    }

    default int npcTrust() {
        return NpcProfile.relationshipValue(asNpcMob(), "Trust");
    }

    default int npcAffection() {
        return NpcProfile.relationshipValue(asNpcMob(), "Affection");
    }

    default int npcHatred() {
        return NpcProfile.relationshipValue(asNpcMob(), "Hatred");
    }
}
