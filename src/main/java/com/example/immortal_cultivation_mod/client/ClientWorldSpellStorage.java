/*
 * Builds a client-side folder for spell lists that is separate for each world and each player.
 * storageKey builds an identity string from the current world or server and the player's UUID, and
 * hashes it into a UUID string. directory places that string under the game's config folder.
 */
package com.example.immortal_cultivation_mod.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

final class ClientWorldSpellStorage {
    private ClientWorldSpellStorage() {
    }

    // Stable per-world, per-player key derived from the world identity and the player's UUID.
    static String storageKey() {
        Minecraft minecraft = Minecraft.getInstance();
        String worldIdentity;
        if (minecraft.getSingleplayerServer() != null) {
            // The save path is made absolute and normalized, so the same save folder gives the
            // same key however the path was written.
            worldIdentity = "local:" + minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        } else if (minecraft.getCurrentServer() != null) {
            worldIdentity = "server:" + minecraft.getCurrentServer().ip;
        } else if (minecraft.getConnection() != null) {
            // When there is no server entry, the key uses the live connection's remote address.
            worldIdentity = "remote:" + String.valueOf(minecraft.getConnection().getConnection().getRemoteAddress());
        } else {
            worldIdentity = "disconnected";
        }
        String playerIdentity = minecraft.player == null ? "unknown" : minecraft.player.getUUID().toString();
        // nameUUIDFromBytes gives a name-based UUID of fixed length, and the same world and player
        // strings always give the same key.
        return UUID.nameUUIDFromBytes((worldIdentity + "|" + playerIdentity).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * storageKey is recomputed on each call, so the path follows whatever world, connection and
     * player are current at that moment.
     */
    static Path directory() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config")
                .resolve("immortal_cultivation_mod")
                .resolve("world_spell_lists")
                .resolve(storageKey());
    }
}
