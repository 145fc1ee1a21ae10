// Stand-in for PlayerAnimator's PlayerAnimationAccess: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.impl.event.Event;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    @FunctionalInterface
    public interface AnimationRegister { void registerAnimation(AbstractClientPlayer player, AnimationStack animationStack); }

    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT = new Event<>();
    private static final Map<AbstractClientPlayer, AnimationStack> STACKS = new WeakHashMap<>();
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    /**
     * Creates the stack on first request and fires the register listeners then, whereas
     * PlayerAnimator builds it, and fires them, when the player is constructed.
     */
    public static synchronized AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
        AnimationStack stack = STACKS.get(player);
        if (stack == null) {
            stack = new AnimationStack();
            STACKS.put(player, stack);
            for (AnimationRegister listener : REGISTER_ANIMATION_EVENT.getListeners()) listener.registerAnimation(player, stack);
        }
        return stack;
    }

    public static synchronized PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, p -> new PlayerAssociatedAnimationData());
    }

    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> data = new HashMap<>();
        public IAnimation get(ResourceLocation id) { return data.get(id); }
        public void set(ResourceLocation id, IAnimation animation) { if (animation == null) data.remove(id); else data.put(id, animation); }
    }
}
