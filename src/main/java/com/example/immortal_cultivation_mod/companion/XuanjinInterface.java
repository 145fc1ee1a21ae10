/*
 * Runs a per-player server session for the companion screen: open creates or extends a session and
 * pushes a snapshot payload, and action checks the session id, then changes view, selects a
 * technique, refreshes or runs a companion command. Each accepted step pushes expiry 80 ticks
 * ahead; the post-tick listener and logout end sessions that expire or lose permission and clear
 * the pending free confirmation. castSelected casts the selected technique only while no session
 * is open.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinInterface {
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Tick of the last castSelected attempt that passed the permission and throttle checks.
     */
    private static final Map<ServerPlayer, Long> LAST_CAST = new WeakHashMap<>();
    public static final Set<String> TECHNIQUES = Set.of("eyes", "claw", "reach", "voice", "devour", "tails", "vortex", "swallow", "return", "refine", "dash");
    /**
     * Seal level needed to select a technique; unknown ids need 6.
     */
    public static int requiredSeal(String id) { return switch (id) { case "eyes" -> 1; case "claw", "reach" -> 2; case "voice" -> 4; case "devour" -> 5; default -> 6; }; }
    /**
     * A missing entry defaults to Long.MIN_VALUE / 2 so now minus it cannot overflow; true only
     * when execute reports 1.
     */
    public static boolean castSelected(ServerPlayer p) { if (!allowed(p) || !XuanjinCompanion.isToken(p.getMainHandItem(), p) || SESSIONS.containsKey(p)) return false; long now = p.level().getGameTime(); if (now - LAST_CAST.getOrDefault(p, Long.MIN_VALUE / 2) < 4) return false; LAST_CAST.put(p, now); String selected = XuanjinCompanion.state(p).getString("SelectedTechnique"); if (!TECHNIQUES.contains(selected)) { XuanjinCompanion.tell(p, "gui.select_first"); return false; } return XuanjinCompanion.execute(p, selected) == 1; }
    /**
     * A successful command in this set closes the screen.
     */
    private static final Set<String> CASTS = Set.of("manifest", "possess", "eyes", "claw", "reach", "voice", "devour", "tails", "vortex", "swallow", "return", "refine", "dash");
    /**
     * Throttle ticks start at Long.MIN_VALUE / 2 so the first refresh or command passes.
     */
    private static final class Session { final UUID id = UUID.randomUUID(); long expires; long lastAction = Long.MIN_VALUE / 2; long lastRefresh = Long.MIN_VALUE / 2; Component feedback = Component.empty(); int messages; boolean executing; }
    private XuanjinInterface() {}
    /**
     * Dead players, spectators and a freed companion get no interface.
     */
    public static boolean allowed(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && XuanjinCompanion.carrying(p) && !XuanjinCompanion.state(p).getBoolean("Freed"); }
    /**
     * An existing session keeps its id and is only extended; while it is executing, the payload
     * goes without the open flag.
     */
    public static UUID open(ServerPlayer p) { if (!allowed(p)) return null; Session previous = SESSIONS.get(p); if (previous != null) { previous.expires = p.level().getGameTime() + 80; send(p, previous, !previous.executing, false); return previous.id; } Session s = new Session(); s.expires = p.level().getGameTime() + 80; SESSIONS.put(p, s); send(p, s, true, false); return s.id; }
    /**
     * Up to three messages join with newlines; a fourth replaces them and restarts the count at 1.
     */
    public static boolean feedback(ServerPlayer p, Component message) { Session s = SESSIONS.get(p); if (s == null) return false; if (s.messages++ >= 3) { s.feedback = message; s.messages = 1; } else s.feedback = s.feedback.getString().isEmpty() ? message : Component.empty().append(s.feedback).append("\n").append(message); return true; }
    /**
     * Absent keys read as zero, empty or false; Now lets the client compare the stored Until
     * ticks.
     */
    public static CompoundTag snapshot(ServerPlayer p) { CompoundTag source = XuanjinCompanion.state(p), out = new CompoundTag(); long now = p.level().getGameTime(); for (String key : new String[]{"Seal", "Trust", "Freedom", "Energy"}) out.putInt(key, source.getInt(key)); out.putInt("GuiTab", source.getInt("GuiTab")); out.putInt("GuiPage", source.getInt("GuiPage")); out.putString("SelectedTechnique", source.getString("SelectedTechnique")); out.putFloat("Health", source.getFloat("Health")); for (String key : new String[]{"ManifestUntil", "PossessUntil", "RecoverUntil", "FreeConfirmUntil", "VortexUntil"}) out.putLong(key, source.getLong(key)); for (String id : XuanjinCompanion.COMMANDS) out.putLong("Cooldown." + id, source.getLong("Cooldown." + id)); out.putBoolean("VortexReady", source.getBoolean("VortexReady")); out.putFloat("Absorbed", source.getFloat("Absorbed")); out.putBoolean("Active", XuanjinCompanion.actor(p) != null); out.putLong("Now", now); out.putInt("Realm", CultivationLevels.getStageIndex(ModAttachments.getData(p).cultivationLevel())); out.putInt("Qi", ModAttachments.getData(p).qi()); return out; }
    private static void send(ServerPlayer p, Session s, boolean open, boolean close) { if (!(p instanceof FakePlayer)) PacketDistributor.sendToPlayer(p, new XuanjinPayloads.View(s.id, snapshot(p), s.feedback, open, close)); }
    /**
     * A matching close always succeeds, even after expiry, and sends nothing; other actions on an
     * expired or disallowed session send a close and fail.
     */
    public static boolean action(ServerPlayer p, UUID id, String action) { Session s = SESSIONS.get(p); long now = p.level().getGameTime(); if (s == null || !s.id.equals(id)) return false; if (action.equals("close")) { XuanjinCompanion.state(p).remove("FreeConfirmUntil"); SESSIONS.remove(p); return true; } if (s.expires < now || !allowed(p)) { XuanjinCompanion.state(p).remove("FreeConfirmUntil"); send(p, s, false, true); SESSIONS.remove(p); return false; }
        // view_1_1 gives tab 1 page 1, while view_2_1 keeps page 0 since only tab 1 has pages; no
        // payload is sent.
        if (action.matches("view_[012]_[01]")) { int tab = action.charAt(5) - '0', page = action.charAt(7) - '0'; CompoundTag state = XuanjinCompanion.state(p); state.putInt("GuiTab", tab); state.putInt("GuiPage", tab == 1 ? page : 0); s.expires = now + 80; return true; }
        // select_claw works only when Seal is at least 2.
        if (action.startsWith("select_")) { String technique = action.substring(7); CompoundTag state = XuanjinCompanion.state(p); if (!TECHNIQUES.contains(technique) || state.getInt("Seal") < requiredSeal(technique)) return false; state.putString("SelectedTechnique", technique); s.expires = now + 80; s.feedback = Component.translatable("xuanjin.gui.selected_hint", Component.translatable("xuanjin.action." + technique)); send(p, s, false, false); return true; }
        if (action.equals("refresh")) { if (now - s.lastRefresh < 10) return false; s.lastRefresh = now; s.expires = now + 80; send(p, s, false, false); return true; }
        // Known commands and cancel_free pass at most once per 4 ticks; feedback is cleared so
        // only this command's messages show.
        if (!XuanjinCompanion.COMMANDS.contains(action) && !action.equals("cancel_free")) return false; if (now - s.lastAction < 4) return false; s.lastAction = now; s.expires = now + 80; s.feedback = Component.empty(); s.messages = 0;
        if (action.equals("cancel_free")) { XuanjinCompanion.state(p).remove("FreeConfirmUntil"); send(p, s, false, false); return true; }
        // executing is reset in finally even if execute throws; the done message is added only
        // when the command gave none.
        s.executing = true; int result; try { result = XuanjinCompanion.execute(p, action); } finally { s.executing = false; } if (result == 1 && s.feedback.getString().isEmpty()) s.feedback = Component.translatable("xuanjin.gui.done", Component.translatable("xuanjin.action." + action)); boolean close = !allowed(p) || (result == 1 && CASTS.contains(action)); send(p, s, false, close); if (close) SESSIONS.remove(p); return result == 1; }
    /**
     * An idle screen closes about 80 ticks after its last accepted step.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) { if (!(event.getEntity() instanceof ServerPlayer p)) return; Session s = SESSIONS.get(p); if (s == null) return; if (!allowed(p) || s.expires < p.level().getGameTime()) { send(p, s, false, true); SESSIONS.remove(p); XuanjinCompanion.state(p).remove("FreeConfirmUntil"); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { SESSIONS.remove(p); LAST_CAST.remove(p); XuanjinCompanion.state(p).remove("FreeConfirmUntil"); } }
}
