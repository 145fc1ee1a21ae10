// Stand-in for Minecraft's ServerAdvancementManager: only what this project calls, with plain behaviour.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
