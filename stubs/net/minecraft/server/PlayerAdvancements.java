// Stand-in for Minecraft's PlayerAdvancements: only what this project calls, with plain behaviour.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) { return progress.computeIfAbsent(holder, h -> new AdvancementProgress()); }
    /**
     * Only the criterion is recorded here. The game also gives rewards and announces completion.
     */
    public boolean award(AdvancementHolder holder, String criterion) { return getOrStartProgress(holder).grantProgress(criterion); }
    public boolean revoke(AdvancementHolder holder, String criterion) { return getOrStartProgress(holder).revokeProgress(criterion); }
}
