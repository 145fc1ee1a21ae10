/*
 * Sends cast_spell and prepare_spell payloads as a logged-in fake player and checks what the
 * server does with them. Each test builds its own server, places a FakePlayer in its player list,
 * sets the player's realm, qi, luck and known spells through the attachment data, and makes that
 * player the packet sender. Assertions then look at effects, qi left after each cost, entities in
 * the overworld, proficiency counts, luck data and the player's position. clearSender runs after
 * every test so no test inherits the last one's sender.
 */
package com.example.immortal_cultivation_mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.YihenCiProjectileEntity;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** cast_spell sent as the spell key sends it, for spells a player learns from a scroll, and the proficiency use grows. */
class SpellCastTest {
    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
    }

    @AfterEach
    void clearSender() {
        // Without this reset a later test could send as a player from a finished test's server.
        PacketDistributor.setCurrentServerPlayer(null);
    }

    @Test
    void knownSelfSpellAndProjectileSpellAreCastAndPaidFor() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "caster"));
        // Joins the player to the server so packets sent as it are handled for a player in the
        // world.
        server.getPlayerList().placeNewPlayer(player);
        // The realm string, qi and learned spells are all set at once; the spells listed here are
        // the only ones the player knows.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基后期").withQi(1_000)
                .withKnownSpells(List.of("wind_step", "yihen_ci")));
        PacketDistributor.setCurrentServerPlayer(player);

        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("wind_step", 1.0F));
        assertTrue(player.hasEffect(ModEffects.WIND_STEP));
        // Wind step costs 15 qi here: 1000 − 15 = 985.
        assertEquals(1_000 - 15, ModAttachments.getData(player).qi());

        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("yihen_ci", 1.0F));
        // The cast spawns a projectile whose owner is the caster, found by scanning every entity
        // in the overworld.
        assertTrue(StreamSupport.stream(server.overworld().getAllEntities().spliterator(), false)
                .anyMatch(e -> e instanceof YihenCiProjectileEntity p && p.getOwner() == player));
        // Yihen ci costs 140 more: 1000 − 15 − 140 = 845.
        assertEquals(1_000 - 15 - 140, ModAttachments.getData(player).qi());
    }

    @Test
    void castsAndMeditationGrowProficiencyTwiceAsFastWithTheLeaf() {
        MinecraftServer server = new MinecraftServer();
        // A fresh player per pass, first without and then with the leaf, so each pass counts from
        // zero.
        for (boolean leaf : new boolean[] {false, true}) {
            ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "adept"));
            server.getPlayerList().placeNewPlayer(player);
            // The leaf goes into slot 0 of the charm curio slot.
            if (leaf) CuriosApi.getCuriosInventory(player).orElseThrow()
                    .setEquippedCurio("charm", 0, new ItemStack(ModItems.ENLIGHTENMENT_LEAF.get()));
            ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期").withQi(1_000)
                    .withKnownSpells(List.of("wind_step")).withActiveCultivationMethod("changqing_jue").withMeditating(true));
            PacketDistributor.setCurrentServerPlayer(player);
            for (int cast = 0; cast < 10; cast++) {
                // Each cast comes 300 ticks after the last, spacing the ten casts apart so that
                // all of them count.
                server.overworld().setGameTime(server.overworld().getGameTime() + 300);
                PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("wind_step", 1.0F));
            }
            // Twenty player ticks while meditating give one point of method proficiency without
            // the leaf and two with it.
            for (int tick = 0; tick < 20; tick++) player.tick();
            int multiplier = leaf ? 2 : 1;
            // Ten casts give 10 proficiency without the leaf and 20 with it.
            assertEquals(10 * multiplier, ModAttachments.getData(player).spellProficiency("wind_step"));
            assertEquals(multiplier, ModAttachments.getData(player).methodProficiency("changqing_jue"));
            // The guidance observation that the leaf took effect is recorded in the leaf pass
            // only.
            assertEquals(leaf, DaoGuidanceObservations.observed(
                    player.getPersistentData().getCompound(DaoGuidanceSystem.ROOT_TAG), "guide_leaf_triggered", 1));
        }
    }

    @Test
    void theftInterruptedByAHitCanBeCastAgainAfterOneMinute() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer caster = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "thief"));
        ServerPlayer target = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "mark"));
        server.getPlayerList().placeNewPlayer(caster);
        server.getPlayerList().placeNewPlayer(target);
        // The target stands three blocks along +z, and the caster looks at its eyes so the spell
        // aims at it.
        target.moveTo(caster.getX(), caster.getY(), caster.getZ() + 3, 0, 0);
        caster.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        // The target's luck is 80 and the caster's 50.
        ModAttachments.setData(target, ModAttachments.getData(target).withLuck(80));
        ModAttachments.setData(caster, ModAttachments.getData(caster).withCultivationLevel("金丹后期").withQi(5_000)
                .withLuck(50).withKnownSpells(List.of("jietian_duoyun_shu")));
        PacketDistributor.setCurrentServerPlayer(caster);

        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("jietian_duoyun_shu", 1.0F));
        // From full health, a magic hit for half of it breaks the channel, so no Channel entry
        // stays in the caster's luck data.
        caster.setHealth(caster.getMaxHealth());
        caster.hurt(caster.damageSources().magic(), caster.getMaxHealth() / 2);
        assertFalse(LuckSystem.data(caster).contains("Channel"));
        // 20 × 60 = 1200 ticks, one minute at 20 ticks a second.
        server.overworld().setGameTime(server.overworld().getGameTime() + 20 * 60);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("jietian_duoyun_shu", 1.0F));
        // The second cast, a minute later, is accepted and starts a new channel.
        assertTrue(LuckSystem.data(caster).contains("Channel"));
    }

    @Test
    void avoidanceBelowItsRealmIsRefusedWithAMessage() {
        MinecraftServer server = new MinecraftServer();
        List<Component> messages = new ArrayList<>();
        // Captures every client message in order instead of showing it.
        ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "novice")) {
            @Override public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }
        };
        server.getPlayerList().placeNewPlayer(player);
        // This realm is below the one avoidance needs, though qi is ample and the spell is known.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基中期").withQi(5_000)
                .withKnownSpells(List.of("bijie_shu")));
        PacketDistributor.setCurrentServerPlayer(player);

        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("bijie_shu", 1.0F));
        // List equality proves exactly one message was sent, with the spell_cannot_cast key.
        assertEquals(List.of("message.immortal_cultivation_mod.spell_cannot_cast"),
                messages.stream().map(m -> ((TranslatableContents) m.getContents()).getKey()).toList());
    }

    @Test
    void lightningDashAimedAtTheGroundAheadLandsOnIt() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "bolt"));
        server.getPlayerList().placeNewPlayer(player);
        // A stone strip at y 63 from z −1 to 16 gives ground to stand on at y 64 along the whole
        // dash.
        for (int z = -1; z <= 16; z++) server.overworld().setBlock(new BlockPos(0, 63, z), Blocks.STONE.defaultBlockState(), 3);
        player.moveTo(0.5D, 64.0D, 0.5D, 0, 0);
        // Faces +z, at the ground ten blocks ahead.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(0.5D, 64.0D, 10.5D));
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基后期").withQi(1_000)
                .withKnownSpells(List.of("leishan")));
        PacketDistributor.setCurrentServerPlayer(player);

        // Leishan is prepared first and then cast.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundPrepareSpellPayload("leishan"));
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("leishan", 1.0F));
        assertTrue(player.getZ() > 5.0D, "the dash moves the caster ahead");
        // Ending at y 64 within a millionth means the dash lands on the stone's top face, not
        // inside it.
        assertEquals(64.0D, player.getY(), 1.0E-6D, "and lands it on the ground, not inside it");
    }
}
