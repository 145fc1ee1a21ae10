package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A fireball a player fires hurts and ignites what it hits, by the damage FireballProjectileEntity computes. */
class ProjectileHitTest {
    private static ServerLevel level;

    @BeforeAll
    static void startMod() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    /**
     * The given roots decide which spell elements earn the root bonus. The player is added to the
     * level so the fireball has a living owner.
     */
    private static FakePlayer shooter(List<String> roots) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "caster"));
        ModAttachments.setData(player, ModAttachments.CultivationData.createDefault().withSpiritRoots(roots, "天"));
        level.addFreshEntity(player);
        return player;
    }

    private static Zombie target() {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(3.0D, 64.0D, 0.0D);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void fireballFromAFireRootedPlayerDealsDoubleChargedDamageIgnitesAndIsSpent() {
        FakePlayer player = shooter(List.of("火"));
        Zombie zombie = target();
        float before = zombie.getHealth();
        FireballProjectileEntity fireball = new FireballProjectileEntity(level, player);
        // Charge scale multiplies the final damage: 10 base × 2 for 火 × 0.25 = 5.
        fireball.setChargeScale(0.25F);
        level.addFreshEntity(fireball);

        // onHit is called directly, skipping flight, so the target check is asserted on its own
        // first.
        assertTrue(fireball.canHitEntity(zombie));
        fireball.onHit(new EntityHitResult(zombie));

        // base 10, doubled for a spell of the shooter's root element (火), times the charge scale 0.25
        assertEquals(before - 5.0F, zombie.getHealth(), 0.001F);
        assertTrue(zombie.isOnFire(), "a fireball that hurts sets the target on fire");
        // 80 ticks is four seconds of burning at 20 ticks a second.
        assertEquals(80, zombie.getRemainingFireTicks());
        assertTrue(fireball.isRemoved(), "the fireball is spent on impact");
    }

    @Test
    void fireballWithoutRootBonusDealsBaseDamageAndNeverHitsItsShooter() {
        FakePlayer player = shooter(List.of("水"));
        Zombie zombie = target();
        float before = zombie.getHealth();
        // No setChargeScale here, and 水 earns no fireball bonus. The expected loss is the plain
        // 10.
        FireballProjectileEntity fireball = new FireballProjectileEntity(level, player);

        // A fireball never counts its own shooter as a target.
        assertFalse(fireball.canHitEntity(player));
        fireball.onHit(new EntityHitResult(zombie));

        assertEquals(before - 10.0F, zombie.getHealth(), 0.001F);
    }
}
