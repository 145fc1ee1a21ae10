// Stand-in for NeoForge's NeoForge: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus("game");
}
