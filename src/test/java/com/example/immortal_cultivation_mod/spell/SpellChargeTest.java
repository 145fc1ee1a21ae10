/*
 * Charges a prepared fireball on the client by holding the cast key, and checks what the server
 * lets the charge be worth. One client LocalPlayer and one server FakePlayer share a profile, and
 * ClientData mirrors the server's data so the spell wheel can show the known fireball. A click on
 * the wheel prepares the fireball; the key is then tapped once and held 40 client ticks once, each
 * release sending a cast. Two fireballs with their scales and the qi paid are checked, then a cast
 * claiming charge 2.0 straight after preparing is sent by hand.
 */
package com.example.immortal_cultivation_mod.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A prepared spell charged by holding the cast key and released at the charge the server allows. */
class SpellChargeTest {
    @AfterAll
    static void leaveTheClient() {
        // Puts the environment back on the server side and clears the sender, undoing what the
        // test set up.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        PacketDistributor.setCurrentServerPlayer(null);
    }

    @Test
    void heldFireballCastsLargerAndDearerAndAnUnearnedChargeIsRefused() throws Exception {
        // Support starts inside the test here, before the client objects below are built.
        ModTestSupport.start();
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "charger");
        minecraft.setConnection(connection);
        // The client level is stored on Minecraft too, not only given to the LocalPlayer.
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, connection, profile);
        ServerLevel level = new MinecraftServer().overworld();
        ServerPlayer player = new FakePlayer(level, profile);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期").withQi(1_000)
                .withKnownSpells(List.of("fireball")));
        PacketDistributor.setCurrentServerPlayer(player);
        PacketDistributor.setCurrentClientPlayer(minecraft.player);
        // The wheel reads ClientData, so it must hold the same data the server player has.
        ClientData.cultivationData = ModAttachments.getData(player);
        minecraft.setScreen(new SpellWheelScreen());
        // Clicks 80 pixels above the wheel's centre with the left button, where the fireball entry
        // is expected; that click is what prepares it.
        minecraft.screen.mouseClicked(minecraft.screen.width / 2.0, minecraft.screen.height / 2.0 - 80, 0);
        KeyMapping cast = ModKeyMappings.CAST_PREPARED_SPELL.get();

        // A tap with no ticks held, then a 40-tick hold.
        for (int held : new int[] {0, 40}) {
            // 100 ticks between casts keep the two releases well apart in game time.
            level.setGameTime(level.getGameTime() + 100);
            cast.setDown(true);
            for (int tick = 0; tick < held; tick++) {
                // Each client tick with the key down counts toward the charge, and game time moves
                // on with it so the server sees how long it was held.
                ModKeyMappings.onClientTick(new ClientTickEvent.Post());
                level.setGameTime(level.getGameTime() + 1);
            }
            cast.setDown(false);
            // One more client tick after the key is let go sends the cast.
            ModKeyMappings.onClientTick(new ClientTickEvent.Post());
        }
        List<Float> scales = StreamSupport.stream(level.getAllEntities().spliterator(), false)
                .filter(e -> e instanceof FireballProjectileEntity).map(e -> ((FireballProjectileEntity) e).getChargeScale()).toList();
        assertEquals(2, scales.size());
        // The tap casts at scale 1.0, while the 40-tick hold reaches full charge.
        assertEquals(1.0F, scales.get(0));
        assertTrue(SpellCharge.isFull(scales.get(1)), "40 ticks held charge it fully");
        // The tap cost 10 qi and the full charge 20: 1000 − 10 − 20 = 970.
        assertEquals(1_000 - 10 - 20, ModAttachments.getData(player).qi());
        // After the release no charging is left on the client.
        assertFalse(ClientData.preparedCharging());

        level.setGameTime(level.getGameTime() + 100);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundPrepareSpellPayload("fireball"));
        // A cast claiming charge 2.0 right after preparing, with no held ticks behind it.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("fireball", 2.0F));
        // Qi staying at 970 shows this cast took no qi at all.
        assertEquals(970, ModAttachments.getData(player).qi(), "two ticks of preparation allow no more than 1.05");
    }
}
