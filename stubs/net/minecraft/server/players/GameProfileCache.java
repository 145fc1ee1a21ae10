// Stand-in for Minecraft's GameProfileCache: profiles remembered by name and id.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new HashMap<>();
    private final Map<UUID, GameProfile> byId = new HashMap<>();
    public void add(GameProfile profile) { byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); byId.put(profile.getId(), profile); }
    /**
     * Only added profiles are found here, while Minecraft's cache may fetch unknown names online.
     */
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
