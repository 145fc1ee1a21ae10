/*
 * Tests projectile and courier entities by calling their hit and tick methods directly in one
 * shared overworld. A shooter with chosen spirit roots fires a fireball whose onHit is applied to
 * a zombie, and the test checks the resulting health, fire and removal. A talisman courier is
 * ticked until it removes itself while the recipient's chat lines are recorded.
 */
package com.example.immortal_cultivation_mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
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

    private static FakePlayer shooter(List<String> roots) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "caster"));
        // The given roots set the shooter's element; the 火 shooter gets the doubled damage and the
        // 水 shooter does not.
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
        fireball.setChargeScale(0.25F);
        level.addFreshEntity(fireball);

        // onHit is called directly, so canHitEntity is checked on its own first.
        assertTrue(fireball.canHitEntity(zombie));
        fireball.onHit(new EntityHitResult(zombie));

        // base 10, doubled for a spell of the shooter's root element (火), times the charge scale 0.25
        assertEquals(before - 5.0F, zombie.getHealth(), 0.001F);
        assertTrue(zombie.isOnFire(), "a fireball that hurts sets the target on fire");
        // 80 fire ticks is four seconds at 20 ticks per second.
        assertEquals(80, zombie.getRemainingFireTicks());
        assertTrue(fireball.isRemoved(), "the fireball is spent on impact");
    }

    @Test
    void fireballWithoutRootBonusDealsBaseDamageAndNeverHitsItsShooter() {
        FakePlayer player = shooter(List.of("水"));
        Zombie zombie = target();
        float before = zombie.getHealth();
        // No setChargeScale call here, and the base 10 comes through whole, so the zombie ends at
        // its starting health minus 10.
        FireballProjectileEntity fireball = new FireballProjectileEntity(level, player);

        assertFalse(fireball.canHitEntity(player));
        fireball.onHit(new EntityHitResult(zombie));

        assertEquals(before - 10.0F, zombie.getHealth(), 0.001F);
    }

    @Test
    void talismanCourierDeliversItsMessageToTheRecipientExactlyOnce() {
        List<String> received = new ArrayList<>();
        FakePlayer sender = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "sender"));
        // Recording subclass: each system message the recipient gets is added to received instead
        // of being sent.
        FakePlayer recipient = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "recipient")) {
            @Override
            public void sendSystemMessage(Component message) {
                received.add(message.getString());
            }
        };
        // The two players stand 30 blocks apart at z 100, away from the zombies placed near the
        // origin.
        sender.setPos(0.0D, 64.0D, 100.0D);
        recipient.setPos(30.0D, 64.0D, 100.0D);
        // Both join the server's player list before the courier is spawned.
        level.getServer().getPlayerList().placeNewPlayer(sender);
        level.getServer().getPlayerList().placeNewPlayer(recipient);
        assertTrue(TalismanMessageEntity.spawn(level, sender, recipient, "hello", false));
        // The courier spawns next to the sender, within 2 blocks of its bounding box.
        TalismanMessageEntity courier = level.getEntitiesOfClass(TalismanMessageEntity.class,
                sender.getBoundingBox().inflate(2.0D)).getFirst();

        // At most 200 ticks; the loop stops once the courier removes itself, and a second delivery
        // would add a second entry that fails the list comparison.
        for (int tick = 0; tick < 200 && !courier.isRemoved(); tick++) courier.tick();

        assertEquals(List.of("[传音] sender：hello"), received);
    }
}
