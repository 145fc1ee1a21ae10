// Stand-in for PlayerAnimator's PlayerAnimationRegistry: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.IPlayable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, IPlayable> ANIMATIONS = new ConcurrentHashMap<>();
    private PlayerAnimationRegistry() {}
    /**
     * Always null here; PlayerAnimator fills its registry from resources.
     */
    public static IPlayable getAnimation(ResourceLocation identifier) { return ANIMATIONS.get(identifier); }
}
