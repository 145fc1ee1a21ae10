// Stand-in for NeoForge's ItemModelProvider: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.model.generators;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ItemModelProvider {
    protected final PackOutput output; protected final String modid; protected final ExistingFileHelper existingFileHelper;
    private final Set<ResourceLocation> models = new LinkedHashSet<>();
    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) { this.output = output; this.modid = modid; this.existingFileHelper = existingFileHelper; }
    protected abstract void registerModels();
    /**
     * Only records the item's key; NeoForge builds an item/generated model using the item texture
     * as layer0.
     */
    public void basicItem(Item item) { models.add(BuiltInRegistries.ITEM.getKey(item)); }
    public Set<ResourceLocation> getModels() { return models; }
}
