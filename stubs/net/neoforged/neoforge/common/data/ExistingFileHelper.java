// Stand-in for NeoForge's ExistingFileHelper: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common.data;

/**
 * Empty here, so it checks no files.
 */
public class ExistingFileHelper {
}
