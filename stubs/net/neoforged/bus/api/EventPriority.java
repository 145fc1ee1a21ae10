// Stand-in for NeoForge's EventPriority: only what this project calls, with plain behaviour.
package net.neoforged.bus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
