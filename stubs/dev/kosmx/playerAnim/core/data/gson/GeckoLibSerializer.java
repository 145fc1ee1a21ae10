// Stand-in for PlayerAnimator's GeckoLibSerializer: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.core.data.gson;

import com.google.gson.JsonObject;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.util.ArrayList;
import java.util.List;

public final class GeckoLibSerializer {
    private GeckoLibSerializer() {}
    /**
     * Reads only length and loop; bones and keyframes are ignored, whereas PlayerAnimator's
     * serializer builds them.
     */
    public static List<KeyframeAnimation> deserialize(JsonObject json) {
        List<KeyframeAnimation> list = new ArrayList<>();
        JsonObject animations = json != null && json.has("animations") ? json.getAsJsonObject("animations") : new JsonObject();
        for (var entry : animations.entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            int endTick = clip.has("animation_length") ? (int) Math.ceil(clip.get("animation_length").getAsDouble() * 20) : 0;
            boolean loop = clip.has("loop") && clip.get("loop").isJsonPrimitive()
                    && (clip.get("loop").getAsJsonPrimitive().isBoolean() ? clip.get("loop").getAsBoolean() : !"false".equals(clip.get("loop").getAsString()));
            list.add(new KeyframeAnimation(entry.getKey(), endTick, loop));
        }
        return list;
    }
}
