// Stand-in for NeoForge's IKeyConflictContext: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
    boolean conflicts(IKeyConflictContext other);
}
