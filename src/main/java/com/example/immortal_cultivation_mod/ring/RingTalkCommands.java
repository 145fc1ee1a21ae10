/*
 * Runs chat sessions with the ring elder. `/ring_talk start` checks that a ring, an enabled config
 * and a non-blank key all exist before opening a session. While a session exists, the player's
 * chat is intercepted and queued (at most eight messages). Queued messages go to RingAiService one
 * at a time, only when the service reports it is ready, and every server tick retries this
 * dispatch. Sessions are stored per server, then per player UUID, and are removed on end, logout
 * and server stop. Removal also cancels outstanding AI work for that elder.
 */
package com.example.immortal_cultivation_mod.ring;

import com.example.immortal_cultivation_mod.item.MysteriousRingItem;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class RingTalkCommands {
    /**
     * A Session's object identity acts as its token: deferred work compares it with the current
     * map entry, so work for a replaced or cleared session stops.
     */
    static final class Session {
        private final UUID elder;
        final ArrayDeque<String> messages = new ArrayDeque<>();
        Session(UUID elder) { this.elder = elder; }
        UUID elder() { return elder; }
    }

    /**
     * Keyed by the server instance so sessions never carry over into another server; the stop
     * handler drops the whole entry.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new ConcurrentHashMap<>();

    private RingTalkCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("ring_talk")
                .then(Commands.literal("start").executes(c -> start(c.getSource().getPlayerOrException())))
                .then(Commands.literal("end").executes(c -> end(c.getSource().getPlayerOrException()))));
    }

    public static int start(ServerPlayer player) {
        ItemStack ring = MysteriousRingItem.findConversationRing(player, null);
        if (ring.isEmpty()) { tell(player, "sleeping"); return 0; }
        RingAiConfig.Settings settings = RingAiConfig.get();
        if (!settings.enabled()) { tell(player, "disabled"); return 0; }
        if (RingAiConfig.key(settings).isBlank()) { tell(player, "missing_key"); return 0; }
        begin(player, MysteriousRingItem.elderId(player, ring));
        tell(player, "session_start");
        return 1;
    }

    static Session begin(ServerPlayer player, UUID elder) {
        Session existing = session(player);
        // Starting again with the same elder keeps the session and its queued messages. A
        // different elder clears the old session first, which also cancels its requests.
        if (existing != null && existing.elder().equals(elder)) return existing;
        clear(player);
        Session next = new Session(elder);
        SESSIONS.computeIfAbsent(player.server, unused -> new ConcurrentHashMap<>()).put(player.getUUID(), next);
        return next;
    }

    static Session session(ServerPlayer player) {
        Map<UUID, Session> sessions = SESSIONS.get(player.server);
        return sessions == null ? null : sessions.get(player.getUUID());
    }

    /**
     * Reference equality on purpose: a new Session for the same player counts as a different
     * session.
     */
    static boolean active(ServerPlayer player, Session session) { return session == session(player); }

    public static int end(ServerPlayer player) {
        boolean active = clear(player);
        tell(player, active ? "session_end" : "session_inactive");
        return active ? 1 : 0;
    }

    private static boolean clear(ServerPlayer player) {
        Map<UUID, Session> perServer = SESSIONS.get(player.server);
        Session removed = perServer == null ? null : perServer.remove(player.getUUID());
        if (removed == null) return false;
        removed.messages.clear();
        // Cancels any request the service still has running for this elder.
        RingAiService.cancel(player, removed.elder());
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        Session session = session(player);
        if (session == null) return;
        // Highest priority, and cancelled, so the message never reaches public chat or
        // lower-priority listeners.
        event.setCanceled(true);
        String text = event.getRawText();
        // Deferred to the server thread. The session is checked again there because it may have
        // ended or been replaced in the meantime.
        player.server.execute(() -> {
            if (!active(player, session)) return;
            if (!enqueue(session, text)) { tell(player, "queue_full"); return; }
            player.sendSystemMessage(Component.translatable("ring.ai.you", text));
            dispatch(player, session);
        });
    }

    static boolean enqueue(Session session, String text) {
        // At most eight messages wait per session; a ninth is rejected and the player is told the
        // queue is full.
        if (session.messages.size() >= 8) return false;
        session.messages.addLast(text);
        return true;
    }

    private static void dispatch(ServerPlayer player, Session session) {
        // Sends at most one message per call, and only when the service is ready for this elder.
        // The supplier lets the service check whether the session is still current when its reply
        // arrives.
        if (!active(player, session) || session.messages.isEmpty() || !RingAiService.ready(player, session.elder())) return;
        String next = session.messages.removeFirst();
        RingAiService.ask(player, session.elder(), next, () -> active(player, session));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Map<UUID, Session> perServer = SESSIONS.get(event.getServer());
        if (perServer == null) return;
        // Drains each queue one message per tick once the service is free again; players not found
        // in the player list are skipped.
        perServer.forEach((id, session) -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            if (player != null) dispatch(player, session);
        });
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every session of the stopped server at once; no per-session cancel runs here.
        SESSIONS.remove(event.getServer());
    }

    private static void tell(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("ring.ai." + key));
    }
}
