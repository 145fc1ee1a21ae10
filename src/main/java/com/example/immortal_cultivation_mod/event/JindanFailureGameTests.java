/*
 * Game tests for the half-step Golden Core rule, each building throwaway server players through
 * the nested Player helper and driving CultivationLevels, ServerEvents, JindanTribulation and
 * ModAttachments directly. One test checks the level table: cost, realm and stage order, next
 * stage and stats. The others cover a real death during an active tribulation, then an NBT codec
 * round trip and a clone copy. They also show that a canceled death or a death outside a
 * tribulation changes nothing, and that a retry from half-step is gated on progress. Every player
 * is opened in try-with-resources, so its tribulation is cleared and the entity discarded even
 * when an assertion throws.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Failure, persistence, clone and retry coverage for the half-step Golden Core rule. */
@PrefixGameTestTemplate(false)
@GameTestHolder("immortal_cultivation_mod")
public final class JindanFailureGameTests {
    /**
     * Fake player wired to a Connection over an EmbeddedChannel, so server code that expects a
     * connected player can run with no real network.
     */
    private static final class Player implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        Player(GameTestHelper h) {
            player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(), new GameProfile(UUID.randomUUID(), "core-failure"), ClientInformation.createDefault());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The anonymous listener overrides send as a no-op, so any packet the code under test
            // emits is dropped.
            new ServerGamePacketListenerImpl(player.server, connection, player, CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) { }
            };
            // Converts the relative position (3, 2, 3) inside the test structure into world
            // coordinates before placing the player.
            BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
            player.setPos(pos.getX(), pos.getY(), pos.getZ());
        }

        /**
         * Clears the tribulation first, so a test that fails mid-way still leaves no active
         * tribulation for this player before the entity is removed.
         */
        @Override public void close() { JindanTribulation.clear(player); player.discard(); channel.close(); }
    }

    @GameTest(template = "fate_test")
    public static void halfStepRequirementsAndOrderingRemainCorrect(GameTestHelper h) {
        String half = "半步金丹";
        String late = "筑基后期";
        // 160,000 is double the late Foundation Establishment requirement, so that requirement
        // must be exactly 80,000.
        h.assertTrue(CultivationLevels.getTotalQiNeeded(half) == CultivationLevels.getTotalQiNeeded(late) * 2L
                && CultivationLevels.getTotalQiNeeded(half) == 160_000L, "Half-step progress costs double late Foundation Establishment");
        // Realm index 2 with a stage index below early Golden Core means half-step sits between
        // the two realms.
        h.assertTrue(!CultivationLevels.isMortal(half) && CultivationLevels.getRealmIndex(half) == 2
                && CultivationLevels.getStageIndex(half) < CultivationLevels.getStageIndex("金丹前期"), "Half-step remains below full Golden Core, never falls back to mortal");
        // Both half-step and late Foundation Establishment advance to early Golden Core, so
        // half-step is reached only through a failed tribulation.
        h.assertTrue(CultivationLevels.getNextStage(half).equals("金丹前期")
                && CultivationLevels.getNextStage(late).equals("金丹前期"), "Only failed tribulation grants half-step; normal stage progression is unchanged");
        h.assertTrue(CultivationLevels.getLevelDef(half).maxHp() == CultivationLevels.getLevelDef(late).maxHp(), "Half-step retains Foundation Establishment stats");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void realTribulationDeathCreatesPersistentCrackedCore(GameTestHelper h) {
        // p is the player who dies; clone stands in as the respawned player who receives the
        // restored data.
        try (Player p = new Player(h); Player clone = new Player(h)) {
            // Nonzero progress, qi, meditation and an age penalty of 290 give the failure path
            // state it must reset or keep in range.
            ModAttachments.CultivationData before = ModAttachments.getData(p.player).withCultivationLevel("金丹前期").withCultivationProgress(12_345L).withQi(999).withMeditating(true).withAgePenalty(290);
            ModAttachments.setData(p.player, before);
            ServerEvents.setJindanQuality(p.player, "jipin");
            JindanTribulation.start(p.player, "jipin");
            // Health is zeroed and die() is called with a lightning source, so the full death path
            // and its listeners run rather than a direct handler call.
            p.player.setHealth(0.0F);
            p.player.die(h.getLevel().damageSources().lightningBolt());

            ModAttachments.CultivationData after = ModAttachments.getData(p.player);
            h.assertTrue("半步金丹".equals(after.cultivationLevel())
                    && after.cultivationProgress() == 0L && !after.isMeditating() && !JindanTribulation.isActive(p.player), "Actual tribulation death applies half-step failure before respawn copy");
            // The age penalty must stay under the new level's max age, or the lifespan check could
            // reset the player and wipe out the half-step result.
            h.assertTrue(after.agePenalty() < CultivationLevels.getLevelDef(after.cultivationLevel()).maxAge(), "Downgrade cannot immediately trigger lifespan reset and erase half-step failure");
            h.assertTrue(ServerEvents.getJindanQuality(p.player).equals("liedan"), "Tribulation death changes quality to Cracked Core");
            // Encoding to NBT and parsing back mirrors a save and load of the attachment.
            Tag serialized = ModAttachments.CultivationData.CODEC.encodeStart(NbtOps.INSTANCE, after).getOrThrow();
            ModAttachments.CultivationData restored = ModAttachments.CultivationData.CODEC.parse(NbtOps.INSTANCE, serialized).getOrThrow();
            ModAttachments.setData(clone.player, restored);
            // Fires the clone event with wasDeath true, old player p and new player clone, so the
            // persistent-data copy that carries the quality is exercised.
            ServerEvents.onPlayerClone(new PlayerEvent.Clone(clone.player, p.player, true));
            h.assertTrue("半步金丹".equals(ModAttachments.getData(clone.player).cultivationLevel())
                    && ServerEvents.getJindanQuality(clone.player).equals("liedan"), "Saved attachment and cloned persistent data retain half-step and cracked quality");
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void protectedDeathAndOrdinaryDeathDoNotCreateHalfStep(GameTestHelper h) {
        try (Player p = new Player(h)) {
            String golden = "金丹前期";
            ModAttachments.setData(p.player, ModAttachments.getData(p.player).withCultivationLevel(golden));
            ServerEvents.setJindanQuality(p.player, "shangpin");
            JindanTribulation.start(p.player, "shangpin");
            // The event is canceled before it reaches the handler, so this checks that
            // onPlayerDeath honors cancellation and leaves the trial running.
            LivingDeathEvent event = new LivingDeathEvent(p.player, h.getLevel().damageSources().magic());
            event.setCanceled(true);
            ServerEvents.onPlayerDeath(event);
            h.assertTrue(JindanTribulation.isActive(p.player) && golden.equals(ModAttachments.getData(p.player).cultivationLevel()), "Canceled death leaves active trial and realm intact");
            // With the tribulation cleared, failOnDeath must return false and leave the realm and
            // the shangpin quality untouched.
            JindanTribulation.clear(p.player);
            h.assertTrue(!JindanTribulation.failOnDeath(p.player) && golden.equals(ModAttachments.getData(p.player).cultivationLevel())
                    && ServerEvents.getJindanQuality(p.player).equals("shangpin"), "Death outside tribulation does not downgrade Golden Core");
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void halfStepCanRetryOnlyAfterDoubleRequirement(GameTestHelper h) {
        try (Player p = new Player(h)) {
            // Qi of 1,000,000 keeps qi from limiting the test; progress of 159,999 is exactly one
            // short of the doubled 160,000 requirement.
            ModAttachments.CultivationData data = ModAttachments.getData(p.player)
                    .withCultivationLevel("半步金丹").withQi(1_000_000)
                    .withCultivationProgress(159_999L)
                    .withActiveCultivationMethod("pokong_jue");
            ModAttachments.setData(p.player, data);
            ServerEvents.setJindanQuality(p.player, "liedan");
            ServerEvents.tryBreakthrough(p.player);
            // The pending-breakthrough flag in persistent data shows whether tryBreakthrough
            // opened the challenge.
            h.assertTrue(!p.player.getPersistentData().getBoolean("ImmortalCultivationPendingJindanBreakthrough"), "Insufficient half-step progress cannot begin retry");

            ModAttachments.setData(p.player, data.withCultivationProgress(160_000L));
            ServerEvents.tryBreakthrough(p.player);
            h.assertTrue(p.player.getPersistentData().getBoolean("ImmortalCultivationPendingJindanBreakthrough"), "Full double requirement opens Golden Core challenge again");
            // Completing the breakthrough moves the player to early Golden Core and starts a new
            // tribulation.
            ServerEvents.completeJindanBreakthrough(p.player, 1.0F, 0, 1);
            h.assertTrue(JindanTribulation.isActive(p.player) && "金丹前期".equals(ModAttachments.getData(p.player).cultivationLevel()),
                    "Half-step retry starts a fresh Golden Core tribulation");
            // Snapshot taken so the next call can be shown to change no cultivation data while the
            // tribulation is active.
            ModAttachments.CultivationData current = ModAttachments.getData(p.player);
            ServerEvents.tryBreakthrough(p.player);
            h.assertTrue(ModAttachments.getData(p.player).equals(current), "Active tribulation cannot be bypassed by further breakthrough");
        }
        h.succeed();
    }
}
