// Stand-in for Minecraft's AdvancementProgress: only what this project calls, with plain behaviour.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> done = new HashSet<>();
    private boolean complete;
    public boolean isDone() { return complete; }
    /**
     * Here one grant completes it; Minecraft needs all criteria.
     */
    public boolean grantProgress(String criterion) { complete = true; return done.add(criterion); }
    public boolean revokeProgress(String criterion) { complete = false; return done.remove(criterion); }
}
