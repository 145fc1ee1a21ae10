package com.example.immortal_cultivation_mod.worldgen;

/**
 * Marks Mineshaft corridor pieces that belong to abandoned spirit mines.
 */
public interface AbandonedSpiritMinePiece {
    /**
     * Prefixed name keeps it from clashing with members of the vanilla piece classes.
     */
    boolean immortalCultivation$isAbandonedSpiritMine();
}
