package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.immortal_cultivation_mod.ModTestSupport;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A blood drop carries its amount as a long behind a one-count display stack. */
class BloodDropTest {
    private static ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    @Test
    void mobTakingTheDisplayStackLeavesTheRestOfTheDrop() {
        BloodDropEntity drop = new BloodDropEntity(level, 0.5D, 64.0D, 0.5D, 5L);
        level.addFreshEntity(drop);

        // A mob that picks up a dropped item shrinks its stack by what it took, then discards it.
        drop.getItem().shrink(1);
        drop.discard();

        assertFalse(drop.isRemoved(), "four blood are still on the ground");
        assertEquals(4L, drop.getAmount());
        assertEquals(1, drop.getItem().getCount());
    }
}
