// Stand-in for NeoForge's Event: only what this project calls, with plain behaviour.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
