// Stand-in for NeoForge's KeyModifier: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;
    // No modifier key is held in the stand-in, so only NONE is active.
    public boolean isActive(IKeyConflictContext context) { return this == NONE; }
}
