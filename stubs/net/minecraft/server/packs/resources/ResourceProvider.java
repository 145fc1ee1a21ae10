// Stand-in for Minecraft's ResourceProvider: only what this project calls, with plain behaviour.
package net.minecraft.server.packs.resources;

/**
 * Declares no methods, unlike Minecraft's.
 */
public interface ResourceProvider {
}
