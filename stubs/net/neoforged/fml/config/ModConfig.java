// Stand-in for NeoForge's ModConfig: only what this project calls, with plain behaviour.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
