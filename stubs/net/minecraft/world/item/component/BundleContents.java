// Stand-in for Minecraft's BundleContents: only what this project calls, with plain behaviour.
package net.minecraft.world.item.component;

/**
 * Empty here; Minecraft's BundleContents holds the bundle's item stacks.
 */
public class BundleContents {
}
