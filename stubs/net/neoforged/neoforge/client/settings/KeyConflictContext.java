// Stand-in for NeoForge's KeyConflictContext: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;
    /**
     * Unlike NeoForge, GUI is never active.
     */
    @Override public boolean isActive() { return this != GUI; }
    @Override public boolean conflicts(IKeyConflictContext other) { return this == UNIVERSAL || other == UNIVERSAL || this == other; }
}
