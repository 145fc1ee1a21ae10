// Stand-in for PlayerAnimator's AnimationCodecs: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.minecraftApi.codec;

import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.gson.GeckoLibSerializer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnimationCodecs {
    private AnimationCodecs() {}
    /**
     * Ignores format and always uses the GeckoLib reader; PlayerAnimator picks a reader by format.
     */
    public static List<IPlayable> deserialize(String format, InputStream stream) throws IOException {
        if (stream == null) return new ArrayList<>();
        return new ArrayList<>(GeckoLibSerializer.deserialize(JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject()));
    }
}
