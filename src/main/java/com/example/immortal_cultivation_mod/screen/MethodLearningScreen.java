/*
 * Method intro screen whose primary button asks the server to activate the shown method, offered
 * only when the method is registered and not already active.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** 功法介绍页。未激活的功法可通过主按钮激活。 */
public class MethodLearningScreen extends TechniqueDescriptionScreen {
private final boolean active;

public MethodLearningScreen(String methodId) {
	super(Kind.METHOD, methodId, null);
	// Read once from client data at construction, so the screen keeps this state while it is open.
	active = methodId.equals(ClientData.cultivationData.activeCultivationMethod());
}

@Override
@Nullable
protected Component primaryActionLabel() {
	return CultivationMethods.get(techniqueId) != null && !active
			? Component.translatable("screen.immortal_cultivation_mod.activate_method_button")
			: null;
}

@Override
protected void performPrimaryAction() {
	PacketDistributor.sendToServer(new ModPayloads.ServerboundActivateMethodPayload(techniqueId));
	// Closes right after sending, without waiting for the server's reply.
	onClose();
}

@Override
@Nullable
protected Component statusText() {
	return active ? Component.translatable("screen.immortal_cultivation_mod.method_active") : null;
}
}
