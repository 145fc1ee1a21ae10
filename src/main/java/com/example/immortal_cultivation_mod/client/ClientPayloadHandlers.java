/*
 * Every handler takes its payload and an IPayloadContext and wraps its work in
 * context.enqueueWork. This moves the work off the network thread onto the client main thread,
 * where screens and ClientData's unsynchronized statics are touched. Handlers that open a screen
 * replace whatever screen is showing. Handlers that update an open screen first check its type,
 * and where given its NPC id, so a late payload cannot change an unrelated screen. The Lingzhou
 * carry is the only handler here that replies to the server.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.hud.JindanTribulationOverlay;
import com.example.immortal_cultivation_mod.client.hud.MysteriousRingDialogueOverlay;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.DisguiseMaskPayloads;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.example.immortal_cultivation_mod.screen.DebugStatEditorScreen;
import com.example.immortal_cultivation_mod.screen.DisguiseMaskSkinScreen;
import com.example.immortal_cultivation_mod.screen.JindanBreakthroughScreen;
import com.example.immortal_cultivation_mod.screen.LearningMatchScreen;
import com.example.immortal_cultivation_mod.screen.LingqiTrajectoryScreen;
import com.example.immortal_cultivation_mod.screen.NpcDataScreen;
import com.example.immortal_cultivation_mod.screen.NpcInteractionScreen;
import com.example.immortal_cultivation_mod.screen.NpcRelationshipDebugScreen;
import com.example.immortal_cultivation_mod.screen.RestrictionPuzzleScreen;
import com.example.immortal_cultivation_mod.screen.SpiritRootSelectionScreen;
import com.example.immortal_cultivation_mod.screen.WantedOrderScreen;
import com.example.immortal_cultivation_mod.screen.XuanjinScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client side of the clientbound payloads. Each handler moves onto the main thread, stores what
 * the payload carries in ClientData or the client systems, and opens the screen it names.
 */
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    // ---- ModPayloads ----

    public static void handleSyncCultivationData(ModPayloads.ClientboundSyncCultivationDataPayload payload, IPayloadContext context) {
        // The assignment and status update run together in one main-thread task, so render code
        // never sees the new record with the old shield.
        context.enqueueWork(() -> {
            // The whole record is replaced; ClientData.isPlayerMeditating answers for the local
            // player from this field.
            ClientData.cultivationData = payload.data();
            ClientData.setPlayerStatus(payload.shieldAmount(), payload.livingCorpse());
            // Runs after the new record and status are stored.
            ThoughtInputGuard.onThoughtSync();
        });
    }

    public static void handleOpenJindanBreakthrough(ModPayloads.ClientboundOpenJindanBreakthroughPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new JindanBreakthroughScreen(false)));
    }

    public static void handleOpenEnlightenment(ModPayloads.ClientboundOpenEnlightenmentPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new SpiritRootSelectionScreen(payload.roots(),
                payload.grade(), payload.bodyType())));
    }

    /**
     * A debug profile opens (or refreshes) the relationship editor; otherwise an open screen for
     * the same NPC is refreshed, and a profile flagged OpenMenu opens the interaction screen.
     */
    public static void handleNpcProfile(ModPayloads.ClientboundNpcProfilePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            NpcClientData data = NpcClientData.from(payload.data());
            // The debug flag is checked first, so a debug profile opens the editor even when
            // openMenu is also set.
            if (payload.data().getBoolean("DebugRelationship")) {
                // For the same entity, the open editor is updated in place instead of being
                // rebuilt.
                if (minecraft.screen instanceof NpcRelationshipDebugScreen screen && screen.npcEntityId() == data.entityId()) {
                    screen.updateNpcData(data);
                } else {
                    minecraft.setScreen(new NpcRelationshipDebugScreen(data));
                }
            } else if (data.openMenu()) {
                minecraft.setScreen(new NpcInteractionScreen(data));
            } else if (minecraft.screen instanceof NpcDataScreen screen && screen.npcEntityId() == data.entityId()) {
                screen.updateNpcData(data);
            }
        });
    }

    public static void handleRingDialogue(ModPayloads.ClientboundRingDialoguePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MysteriousRingDialogueOverlay.enqueue(payload.message(), payload.elder(), payload.durationTicks()));
    }

    /** Shown like a totem of undying, with the pendant as the item. */
    public static void handleProtectivePendantActivation(ModPayloads.ClientboundProtectivePendantActivationPayload payload,
                                                         IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // With no local player there is nothing to animate or play the sound from, so the
            // event is ignored.
            if (minecraft.player == null) return;
            // displayItemActivation plays the floating item animation that vanilla uses for the
            // totem of undying.
            minecraft.gameRenderer.displayItemActivation(new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get()));
            minecraft.player.playSound(SoundEvents.TOTEM_USE, 1.0F, 1.0F);
        });
    }

    public static void handleOpenWantedOrder(ModPayloads.ClientboundOpenWantedOrderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new WantedOrderScreen(payload.skinId(),
                payload.wantedName(), payload.realm(), payload.rewardKey(), payload.rewardCount())));
    }

    public static void handleJindanTribulation(ModPayloads.ClientboundJindanTribulationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> JindanTribulationOverlay.handleEvent(payload.event(), payload.duration(), payload.strength()));
    }

    public static void handleSpellCooldown(ModPayloads.ClientboundSpellCooldownPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The cooldown is stored as an absolute end tick on the level's game clock, so a
            // payload arriving with no level is dropped.
            if (minecraft.level != null) {
                ClientData.startSpellCooldown(payload.spellId(), payload.ticks(), minecraft.level.getGameTime());
            }
        });
    }

    public static void handleInterruptSpellPreparation(ModPayloads.ClientboundInterruptSpellPreparationPayload payload,
                                                       IPayloadContext context) {
        // Clearing the charging flag also stops ModKeyMappings from sending a cast when the cast
        // key is later released.
        context.enqueueWork(ClientData::interruptSpellPreparation);
    }

    public static void handleDebugEyeState(ModPayloads.ClientboundDebugEyeStatePayload payload, IPayloadContext context) {
        // A disabling update also clears DebugEyeClient through ClientData.
        context.enqueueWork(() -> ClientData.setDebugEyeEnabled(payload.enabled()));
    }

    public static void handleJindanFlightSpeed(ModPayloads.ClientboundJindanFlightSpeedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> JindanFlightEffects.updateSpeed(payload.speed(), payload.changedLayers()));
    }

    public static void handleJindanFlightDive(ModPayloads.ClientboundJindanFlightDivePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> JindanFlightEffects.triggerDive(payload.impact(), payload.intensity()));
    }

    public static void handleJindanFlightControl(ModPayloads.ClientboundJindanFlightControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The flag is stored in ClientData for readers there and also passed to
            // JindanFlightEffects.
            ClientData.setJindanFlightControlActive(payload.active());
            JindanFlightEffects.setControlActive(payload.active());
        });
    }

    /** Restriction insight is played on the match board; spells and methods trace the Lingqi trajectory. */
    public static void handleOpenLearningGame(ModPayloads.ClientboundOpenLearningGamePayload payload, IPayloadContext context) {
        // The exact string match on a literal also handles a null type; any other type, null
        // included, opens the trajectory screen.
        context.enqueueWork(() -> Minecraft.getInstance().setScreen("restriction_insight".equals(payload.learningType())
                ? new LearningMatchScreen(payload.learningType(), payload.targetId(), payload.requiredPoints(),
                        payload.difficulty(), payload.talent(), payload.assisted(), payload.token())
                : new LingqiTrajectoryScreen(payload.learningType(), payload.targetId(), payload.requiredPoints(),
                        payload.difficulty(), payload.talent(), payload.assisted(), payload.token())));
    }

    public static void handleOpenDebugStatEditor(ModPayloads.ClientboundOpenDebugStatEditorPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new DebugStatEditorScreen(payload.targetId(), payload.page())));
    }

    public static void handleRestrictionHints(ModPayloads.ClientboundRestrictionHintsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientData.setRestrictionHints(payload.hints()));
    }

    public static void handlePlayerMeditation(ModPayloads.ClientboundPlayerMeditationPayload payload, IPayloadContext context) {
        // Covers other players; the local player's meditation comes from the cultivation record.
        context.enqueueWork(() -> ClientData.setPlayerMeditating(payload.playerId(), payload.meditating()));
    }

    // ---- Other payload classes ----

    public static void handleCombatState(CombatPayloads.ClientboundCombatStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The flag is stored before the controller hears of the change, along with whether
            // combat was broken.
            ClientData.updateCombatState(payload.active());
            ClientCombatController.onCombatStateUpdated(payload.active(), payload.broken());
        });
    }

    public static void handleSwordComboAnimation(CombatPayloads.ClientboundSwordComboAnimationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> SwordComboAnimations.play(payload.playerId(), payload.slashIndex()));
    }

    public static void handleOpenRestrictionPuzzle(RestrictionPayloads.ClientboundOpenPuzzle payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new RestrictionPuzzleScreen(payload.tablePos(),
                payload.token(), payload.firstLayer(), payload.attemptedLayers(), payload.difficulty(), payload.moveLimit(),
                payload.instabilityInterval(), payload.artifact(), payload.hintsRemaining(), payload.values(),
                payload.targets(), payload.flags(), payload.links())));
    }

    public static void handleRestrictionPuzzleState(RestrictionPayloads.ClientboundPuzzleState payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Applies only while a puzzle screen is open; otherwise the state is dropped. The
            // token is passed along with the new state.
            if (Minecraft.getInstance().screen instanceof RestrictionPuzzleScreen screen) {
                screen.applyServerState(payload.token(), payload.values(), payload.movesUsed(), payload.result(),
                        payload.instabilityShifted(), payload.hintsRemaining(), payload.hintUsed());
            }
        });
    }

    public static void handleOpenDisguiseMaskPicker(DisguiseMaskPayloads.ClientboundOpenSkinPicker payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(
                new DisguiseMaskSkinScreen(payload.mainHand(), payload.selectedSkin())));
    }

    /**
     * Moves the local player by the ship's sideways displacement; when grounded, y is the deck
     * height to stand on, otherwise a vertical displacement. The sequence is acknowledged so the
     * server stops counting this carry as missing.
     */
    public static void handleLingzhouCarry(LingzhouPayloads.ClientboundShipCarry payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            // When grounded, y is an absolute deck height: a y of 64.5 puts the player at 64.5.
            // Otherwise it is an offset: a y of 0.2 from 70 gives 70.2. x and z are always added
            // as offsets.
            double y = payload.grounded() ? payload.y() : player.getY() + payload.y();
            player.setPos(player.getX() + payload.x(), y, player.getZ() + payload.z());
            if (payload.grounded()) {
                // Marks the player as standing on the deck for this tick before the deck height is
                // handed to LingzhouClientEvents.
                player.setOnGround(true);
                LingzhouClientEvents.stabilizeSupportedPlayer(y);
            }
            if (payload.inheritMotion()) {
                // Only the horizontal displacement is added to velocity; vertical motion is not
                // inherited.
                player.setDeltaMovement(player.getDeltaMovement().add(new Vec3(payload.x(), 0.0D, payload.z())));
            }
            // The acknowledgement echoes the ship's entity id and sequence and is sent only after
            // the move is applied. No ack is sent when there is no local player.
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipCarryAck(payload.entityId(), payload.sequence()));
        });
    }

    public static void handleLingzhouPilotState(LingzhouPayloads.ClientboundPilotState payload, IPayloadContext context) {
        context.enqueueWork(() -> LingzhouClientEvents.handlePilotState(payload.shipId(), payload.active()));
    }

    public static void handleXuanjinView(XuanjinPayloads.View view, IPayloadContext context) {
        context.enqueueWork(() -> XuanjinScreen.accept(view));
    }
}
