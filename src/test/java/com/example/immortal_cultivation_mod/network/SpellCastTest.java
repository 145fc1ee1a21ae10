package com.example.immortal_cultivation_mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.YihenCiProjectileEntity;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** cast_spell sent as the spell key sends it, for spells a player learns from a scroll. */
class SpellCastTest {
    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
    }

    @AfterEach
    void clearSender() {
        PacketDistributor.setCurrentServerPlayer(null);
    }

    @Test
    void knownSelfSpellAndProjectileSpellAreCastAndPaidFor() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "caster"));
        server.getPlayerList().placeNewPlayer(player);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基后期").withQi(1_000)
                .withKnownSpells(List.of("wind_step", "yihen_ci")));
        PacketDistributor.setCurrentServerPlayer(player);

        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("wind_step"));
        assertTrue(player.hasEffect(ModEffects.WIND_STEP));
        assertEquals(1_000 - 15, ModAttachments.getData(player).qi());

        PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload("yihen_ci"));
        assertTrue(StreamSupport.stream(server.overworld().getAllEntities().spliterator(), false)
                .anyMatch(e -> e instanceof YihenCiProjectileEntity p && p.getOwner() == player));
        assertEquals(1_000 - 15 - 140, ModAttachments.getData(player).qi());
    }
}
