package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;

/** A restriction puzzle at layer 55, whose unstable node shifts on every tenth counted move. */
class RestrictionPuzzleTest {
    @Test
    void reachingTheTargetsOnAnInstabilityMoveSolvesThePuzzle() {
        // The fixed seed makes the board, its targets and its node flags the same on every run.
        RestrictionPuzzleLogic.Puzzle puzzle = RestrictionPuzzleLogic.create(RandomSource.create(55L), 54, 1);
        assertEquals(10, puzzle.instabilityInterval());
        // Hints walk the board back to its targets without counting moves.
        while (!puzzle.isSolved()) assertNotNull(puzzle.hintMove());
        // The first node without FLAG_LOCKED is used, so the seeded board must have at least one
        // free node.
        int node = 0;
        while ((puzzle.flags(node) & RestrictionPuzzleLogic.FLAG_LOCKED) != 0) node++;
        // Ten counted moves step one free node off its target and back five times; the tenth lands on the targets.
        RestrictionPuzzleLogic.MoveOutcome outcome = null;
        // Odd moves step +1 and even moves -1, so after move 10 the node's net change is zero.
        // That tenth move is also the one the interval of 10 falls on.
        for (int move = 1; move <= 10; move++) outcome = puzzle.move(node, move % 2 == 1 ? 1 : -1);
        assertTrue(outcome.solved());
    }
}
