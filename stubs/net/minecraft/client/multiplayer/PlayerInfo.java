// Stand-in for Minecraft's PlayerInfo: only what this project calls, with plain behaviour.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.SkinManager;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin = SkinManager.DEFAULT;
    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) { this.profile = profile; }
    public GameProfile getProfile() { return profile; }
    /**
     * Default until set; Minecraft loads it.
     */
    public PlayerSkin getSkin() { return skin; }
    public void setSkin(PlayerSkin skin) { this.skin = skin; }
}
