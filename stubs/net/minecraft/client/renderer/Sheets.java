// Stand-in for Minecraft's Sheets: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;

public class Sheets {
    public static final ResourceLocation CHEST_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/chest.png");
    public static final Material CHEST_LOCATION = chest("normal");
    public static final Material CHEST_LOCATION_LEFT = chest("normal_left");
    public static final Material CHEST_LOCATION_RIGHT = chest("normal_right");
    public static final Material CHEST_TRAP_LOCATION = chest("trapped");
    public static final Material CHEST_TRAP_LOCATION_LEFT = chest("trapped_left");
    public static final Material CHEST_TRAP_LOCATION_RIGHT = chest("trapped_right");
    private static Material chest(String name) { return new Material(CHEST_SHEET, ResourceLocation.withDefaultNamespace("entity/chest/" + name)); }
}
