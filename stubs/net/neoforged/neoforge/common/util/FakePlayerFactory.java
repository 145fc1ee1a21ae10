// Stand-in for NeoForge's FakePlayerFactory: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new HashMap<>();
    public static FakePlayer get(ServerLevel level, GameProfile username) { return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(username, u -> new FakePlayer(level, u)); }
}
