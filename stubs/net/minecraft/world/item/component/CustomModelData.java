// Stand-in for Minecraft's CustomModelData: only what this project calls, with plain behaviour.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
    public static final CustomModelData DEFAULT = new CustomModelData(0);
}
