// Stand-in for Minecraft's LootParams: only what this project calls, with plain behaviour.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;
    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) { this.level = level; this.params = params; this.luck = luck; }
    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }
    public boolean hasParam(LootContextParam<?> param) { return params.containsKey(param); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;
        public Builder(ServerLevel level) { this.level = level; }
        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(LootContextParam<T> param, T value) { params.put(param, value); return this; }
        public <T> Builder withOptionalParameter(LootContextParam<T> param, T value) { if (value == null) params.remove(param); else params.put(param, value); return this; }
        /**
         * Gives null for a missing parameter, where Minecraft throws.
         */
        public <T> T getParameter(LootContextParam<T> param) { @SuppressWarnings("unchecked") T v = (T) params.get(param); return v; }
        public <T> T getOptionalParameter(LootContextParam<T> param) { return getParameter(param); }
        public Builder withLuck(float luck) { this.luck = luck; return this; }
        /**
         * Ignores the parameter set, so required parameters are never checked; Minecraft throws
         * when one is missing.
         */
        public LootParams create(Object paramSet) { return new LootParams(level, new HashMap<>(params), luck); }
    }
}
