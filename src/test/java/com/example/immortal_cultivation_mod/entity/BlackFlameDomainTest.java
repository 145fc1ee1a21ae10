package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A black flame domain freezes a weak target for its death sequence and lets it go when the domain ends. */
class BlackFlameDomainTest {
    private static ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    @Test
    void domainThatEndsMidSequenceRestoresItsTargetsFlags() {
        BlackFlameDomainEntity domain = ModEntities.BLACK_FLAME_DOMAIN.get().create(level);
        // The zombie stands one block from the domain so it is inside it when the tick at 80 lands
        // its hit.
        domain.setPos(0.0D, 64.0D, 0.0D);
        level.addFreshEntity(domain);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1.0D, 64.0D, 0.0D);
        level.addFreshEntity(zombie);

        // tick 80: the domain is active and its once-a-second hit starts the zombie's death sequence
        domain.tickCount = 79;
        domain.tick();
        assertTrue(zombie.isInvulnerable() && zombie.isNoAi(), "the pending target is frozen");

        // Ending the domain before the death sequence finishes is the case under test. Discarding
        // it alone must give back the invulnerability, AI and gravity that the freeze took.
        domain.discard();

        assertFalse(zombie.isInvulnerable(), "the target is not left invulnerable");
        assertFalse(zombie.isNoAi(), "the target gets its AI back");
        assertFalse(zombie.isNoGravity(), "the target falls again");
    }
}
