// Stand-in for Minecraft's SkinManager: only what this project calls, with plain behaviour.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public static final PlayerSkin DEFAULT = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null, PlayerSkin.Model.WIDE, true);
    /**
     * Same default skin for every profile, unlike Minecraft.
     */
    public PlayerSkin getInsecureSkin(GameProfile profile) { return DEFAULT; }
}
