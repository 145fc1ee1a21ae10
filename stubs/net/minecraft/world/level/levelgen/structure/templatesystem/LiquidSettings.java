// Stand-in for Minecraft's LiquidSettings: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    IGNORE_WATERLOGGING, APPLY_WATERLOGGING
}
