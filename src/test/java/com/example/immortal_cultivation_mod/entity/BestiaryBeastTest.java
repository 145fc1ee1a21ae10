/*
 * Saves a tortoise beast while it is in a defensive action and loads the data into a fresh
 * tortoise. The test then checks that the copy starts with no action and can bite a zombie beside
 * it. All entities share one overworld that is built once.
 */
package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bestiary beasts keep their saved state across a reload, but not a move that was running. */
class BestiaryBeastTest {
    /**
     * Shared by the whole class; nothing added to it here is removed.
     */
    private static ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    @Test
    void tortoiseSavedInItsShellLoadsOutOfItAndCanMelee() {
        CultivationBestiaryBeastEntity tortoise = ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get().create(level);
        tortoise.setPos(0.5D, 64.0D, 0.5D);
        level.addFreshEntity(tortoise);
        // A snowball flying at the tortoise makes it raise its defensive shell.
        Snowball snowball = new Snowball(EntityType.SNOWBALL, level);
        // The snowball starts four blocks east of the tortoise and moves one block per tick west,
        // straight at it.
        snowball.setPos(4.5D, 64.5D, 0.5D);
        snowball.setDeltaMovement(-1.0D, 0.0D, 0.0D);
        level.addFreshEntity(snowball);
        assertTrue(tortoise.reactToIncomingAttack());
        assertEquals(CultivationBestiaryBeastEntity.ACTION_QUATERNARY, tortoise.action());

        CultivationBestiaryBeastEntity loaded = ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get().create(level);
        // saveWithoutId writes the first tortoise's state while it is still in its shell, and load
        // reads that state into a new entity.
        loaded.load(tortoise.saveWithoutId(new CompoundTag()));
        loaded.setPos(0.5D, 64.0D, 0.5D);
        level.addFreshEntity(loaded);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1.5D, 64.0D, 0.5D);
        level.addFreshEntity(zombie);

        assertEquals(CultivationBestiaryBeastEntity.ACTION_NONE, loaded.action());
        assertTrue(loaded.doHurtTarget(zombie), "the reloaded tortoise is out of its shell and can bite");
    }
}
