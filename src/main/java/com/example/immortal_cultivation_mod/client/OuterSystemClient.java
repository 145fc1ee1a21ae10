/*
 * Client entry points for outer system messages. sync records a system's active flag in
 * ClientData, and openBoot shows the boot screen. openOrUpdate sends a state tag to the life
 * simulation screen or the generic system screen, updating the open screen in place when it
 * already matches.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.screen.LifeSimulationScreen;
import com.example.immortal_cultivation_mod.screen.SystemBootScreen;
import com.example.immortal_cultivation_mod.screen.SystemScreen;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class OuterSystemClient {
    private OuterSystemClient() {}

    public static void sync(String systemId, boolean active) {
        ClientData.updateOuterSystem(systemId, active);
    }

    public static void openBoot(String systemId) {
        Minecraft.getInstance().setScreen(new SystemBootScreen(systemId));
    }

    public static void openOrUpdate(CompoundTag state) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the life simulation id picks the dedicated screen. Any other or absent Type falls
        // through to SystemScreen.
        if (OuterSystemType.LIFE_SIMULATION.id().equals(state.getString("Type"))) {
            if (minecraft.screen instanceof LifeSimulationScreen screen) screen.updateState(state);
            else minecraft.setScreen(new LifeSimulationScreen(state));
            return;
        }
        if (minecraft.screen instanceof SystemScreen screen) screen.updateState(state);
        else minecraft.setScreen(new SystemScreen(state));
    }
}
