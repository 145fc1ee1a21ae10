/*
 * Declares the mod's key mappings as lazily built values and polls them once per client tick. The
 * tick handler always ticks the tribulation overlay. It then returns while there is no player or
 * connection, then drains each key's queued clicks into a screen or a serverbound payload. Spell
 * casting spans ticks: a press starts the charge, every tick the key is held raises the scale, and
 * the first tick it is up sends the cast. The nested Registration class registers the same twelve
 * mappings on the mod bus, which must happen before the tick handler's get calls find them bound.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.hud.JindanTribulationOverlay;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.CultivationSettingsScreen;
import com.example.immortal_cultivation_mod.screen.DaoGuidanceScreen;
import com.example.immortal_cultivation_mod.screen.DebugEyeScreen;
import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;
import com.example.immortal_cultivation_mod.screen.TechniqueDescriptionScreen;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.util.Lazy;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The mod's key mappings and what the in-game keys do. SPIRITUAL_SENSE is read by
 * SpiritualSenseClient. The wheel picks the prepared spell, the cast key releases it and the
 * selection key shows its description (the wheel while none is prepared).
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class ModKeyMappings {
    private static final String CATEGORY = "key.categories.immortal_cultivation_mod";

    /**
     * Default keys are GLFW key codes of type KEYSYM; players can rebind them.
     */
    public static final Lazy<KeyMapping> OPEN_STAT_MENU = key("open_stat_menu", 75); // K
    public static final Lazy<KeyMapping> MEDITATE = key("meditate", 86); // V
    public static final Lazy<KeyMapping> CAST_PREPARED_SPELL = key("cast_prepared_spell", 82); // R
    public static final Lazy<KeyMapping> INJECT_QI = key("inject_qi", 71); // G
    public static final Lazy<KeyMapping> OPEN_DAO_GUIDANCE = key("open_dao_guidance", 74); // J
    public static final Lazy<KeyMapping> OPEN_SPELL_SELECTION = key("open_spell_selection", 89); // Y
    public static final Lazy<KeyMapping> OPEN_SPELL_WHEEL = key("open_spell_wheel", 90); // Z
    public static final Lazy<KeyMapping> SPIRITUAL_SENSE = key("spiritual_sense", 88); // X
    public static final Lazy<KeyMapping> TOGGLE_COMBAT_MODE = key("toggle_combat_mode", 66); // B
    public static final Lazy<KeyMapping> DEBUG_EYE = key("debug_eye", 297); // F8
    public static final Lazy<KeyMapping> OPEN_COSMIC_VOID_PORTAL = key("open_cosmic_void_portal", 79); // O
    public static final Lazy<KeyMapping> SWORD_CASE = key("sword_case", 72); // H

    private ModKeyMappings() {
    }

    /**
     * Lazy delays building the KeyMapping until the first get call. The IN_GAME conflict context
     * keeps the keys from firing while a screen is open.
     */
    private static Lazy<KeyMapping> key(String name, int keyCode) {
        return Lazy.of(() -> new KeyMapping("key.immortal_cultivation_mod." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, keyCode, CATEGORY));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs ahead of the early return, so the overlay keeps ticking even without a player or
        // connection.
        JindanTribulationOverlay.tick();
        if (minecraft.player == null || minecraft.getConnection() == null) return;
        // consumeClick returns true once per queued press, so the while loop acts on every press
        // since the last tick rather than just one.
        while (OPEN_STAT_MENU.get().consumeClick()) {
            minecraft.setScreen(new CultivationSettingsScreen());
        }
        while (OPEN_DAO_GUIDANCE.get().consumeClick()) {
            minecraft.setScreen(new DaoGuidanceScreen());
        }
        while (MEDITATE.get().consumeClick()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleMeditationPayload());
        }
        while (INJECT_QI.get().consumeClick()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundInjectQiPayload());
        }
        while (OPEN_COSMIC_VOID_PORTAL.get().consumeClick()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundOpenCosmicVoidPortalPayload());
        }
        // The sword case swaps the held weapon with its next one; sneaking, it releases or recalls them all.
        while (SWORD_CASE.get().consumeClick()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundSwordCasePayload(minecraft.player.isShiftKeyDown()));
        }
        while (TOGGLE_COMBAT_MODE.get().consumeClick()) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundToggleManualCombatPayload());
        }
        while (OPEN_SPELL_WHEEL.get().consumeClick()) {
            minecraft.setScreen(new SpellWheelScreen());
        }
        while (OPEN_SPELL_SELECTION.get().consumeClick()) {
            String prepared = SpellWheelScreen.preparedSpell();
            // An empty prepared spell opens the wheel to choose one; otherwise its description
            // opens.
            minecraft.setScreen(prepared.isEmpty() ? new SpellWheelScreen() : TechniqueDescriptionScreen.spell(null, prepared));
        }
        // A spell needing preparation charges while the key is held (the server may interrupt it)
        // and is cast at the charge reached when the key is released; any other is cast at once.
        String spell = SpellWheelScreen.preparedSpell();
        // The prepared spell is read once, so the press handling and the release cast below use
        // the same id.
        while (CAST_PREPARED_SPELL.get().consumeClick()) {
            // An empty id that needs no preparation sends nothing.
            if (!ModSpells.requiresPreparation(spell)) {
                if (!spell.isEmpty()) PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload(spell, SpellCharge.NORMAL));
            } else if (!ClientData.preparedCharging()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundPrepareSpellPayload(spell));
                // The charge starts locally at the normal scale without waiting for the server.
                ClientData.chargePreparedSpell(SpellCharge.NORMAL);
            }
        }
        // Each tick the key is held adds the undead charge multiplier divided by 40, then clamps
        // the result. With a multiplier of 1, that is 0.025 per tick, or 1.0 added over 40 ticks
        // before clamping.
        if (ClientData.preparedCharging() && CAST_PREPARED_SPELL.get().isDown()) {
            ClientData.chargePreparedSpell(SpellCharge.clamp(ClientData.preparedChargeScale()
                    + UndeadAbilitySystem.spellChargeSpeedMultiplier(minecraft.player) / 40.0F));
        } else if (ClientData.preparedCharging()) {
            // The first tick the key is up while charging casts at the scale reached, then resets
            // the charge so the cast is sent only once.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCastSpellPayload(spell, ClientData.preparedChargeScale()));
            ClientData.interruptSpellPreparation();
        }
        // The first press asks the server to switch the eye on; once it is on, the key opens the
        // details screen, whose own key press switches it off again.
        while (DEBUG_EYE.get().consumeClick()) {
            // While the eye is on, presses open the details screen instead of asking the server
            // again.
            if (ClientData.debugEyeEnabled()) {
                minecraft.setScreen(new DebugEyeScreen());
            } else {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
            }
        }
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            // Each get call builds the mapping if needed; the event binds it so the tick handler's
            // presses register.
            event.register(OPEN_STAT_MENU.get());
            event.register(MEDITATE.get());
            event.register(CAST_PREPARED_SPELL.get());
            event.register(INJECT_QI.get());
            event.register(OPEN_DAO_GUIDANCE.get());
            event.register(OPEN_SPELL_SELECTION.get());
            event.register(OPEN_SPELL_WHEEL.get());
            event.register(SPIRITUAL_SENSE.get());
            event.register(TOGGLE_COMBAT_MODE.get());
            event.register(DEBUG_EYE.get());
            event.register(OPEN_COSMIC_VOID_PORTAL.get());
            event.register(SWORD_CASE.get());
        }
    }
}
