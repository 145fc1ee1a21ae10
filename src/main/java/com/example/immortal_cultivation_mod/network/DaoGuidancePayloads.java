/*
 * Defines and registers the four network messages of the dao guidance feature. Two go from server
 * to client and carry the player's chapter state or a short notice; two go from client to server
 * and carry a chapter to track or a named action. Each record's compact constructor trims strings
 * through safe and clamps numbers, so locally built and decoded payloads keep the same bounds. The
 * sync message uses the hand-written writeSync/readSync pair because it carries a variable-length
 * list of ChapterState, while the others use composite codecs. Handler queues every received
 * message as main-thread work before it touches client display or server guidance state.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceExpansion;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Custom payloads for the dao guidance system. */
public final class DaoGuidancePayloads {
    /**
     * Upper bound on chapters in one sync message: the sync constructor truncates the list to it,
     * and readSync clamps the decoded count to it, so neither side builds more than 64 entries.
     */
    private static final int MAX_CHAPTERS = 64;

    private DaoGuidancePayloads() {}

    public record ChapterState(String id, boolean discovered, boolean complete,
                               int objectiveIndex, int progress) {
        /**
         * Normalizes each chapter entry. The id is cut to 64 characters, with null or blank
         * becoming "", and a negative objectiveIndex or progress is raised to 0, so progress -3 is
         * stored as 0.
         */
        public ChapterState {
            id = safe(id, 64);
            objectiveIndex = Math.max(0, objectiveIndex);
            progress = Math.max(0, progress);
        }
    }

    public record ClientboundDaoGuidanceSyncPayload(String trackedChapter, List<ChapterState> chapters,
                                                    String caveTargetDimension, int caveTargetX,
                                                    int caveTargetZ)
            implements CustomPacketPayload {
        public static final Type<ClientboundDaoGuidanceSyncPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                        "dao_guidance_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDaoGuidanceSyncPayload> STREAM_CODEC =
                StreamCodec.of(DaoGuidancePayloads::writeSync, DaoGuidancePayloads::readSync);

        public ClientboundDaoGuidanceSyncPayload {
            trackedChapter = safe(trackedChapter, 64);
            // Keeps at most the first MAX_CHAPTERS entries and stores an immutable copy, so later
            // changes to the caller's list do not reach the payload. For example, 70 chapters
            // yield the first 64, and a null list becomes empty. List.copyOf throws if any element
            // is null.
            chapters = chapters == null ? List.of() : List.copyOf(chapters.subList(0,
                    Math.min(MAX_CHAPTERS, chapters.size())));
            caveTargetDimension = safe(caveTargetDimension, 128);
            // A blank dimension, which safe turns into "", means there is no cave target, so the
            // coordinates are forced to 0 whatever the caller passed. Two target-less payloads
            // with the same chapters therefore compare equal.
            if (caveTargetDimension.isBlank()) {
                caveTargetX = 0;
                caveTargetZ = 0;
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundDaoGuidanceNoticePayload(String kind, String id, String nextId)
            implements CustomPacketPayload {
        public static final Type<ClientboundDaoGuidanceNoticePayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                        "dao_guidance_notice"));
        /**
         * Writes kind, id and nextId in that order and reads them back in the same order into the
         * constructor, which trims them again on the receiving side.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDaoGuidanceNoticePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ClientboundDaoGuidanceNoticePayload::kind,
                        ByteBufCodecs.STRING_UTF8, ClientboundDaoGuidanceNoticePayload::id,
                        ByteBufCodecs.STRING_UTF8, ClientboundDaoGuidanceNoticePayload::nextId,
                        ClientboundDaoGuidanceNoticePayload::new);

        public ClientboundDaoGuidanceNoticePayload {
            kind = safe(kind, 32);
            id = safe(id, 96);
            nextId = safe(nextId, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundTrackDaoGuidancePayload(String chapterId) implements CustomPacketPayload {
        public static final Type<ServerboundTrackDaoGuidancePayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                        "track_dao_guidance"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundTrackDaoGuidancePayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8,
                        ServerboundTrackDaoGuidancePayload::chapterId,
                        ServerboundTrackDaoGuidancePayload::new);

        public ServerboundTrackDaoGuidancePayload {
            chapterId = safe(chapterId, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundDaoGuidanceActionPayload(String action) implements CustomPacketPayload {
        public static final Type<ServerboundDaoGuidanceActionPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                        "dao_guidance_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundDaoGuidanceActionPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8,
                        ServerboundDaoGuidanceActionPayload::action,
                        ServerboundDaoGuidanceActionPayload::new);

        public ServerboundDaoGuidanceActionPayload {
            action = safe(action, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire layout: tracked chapter, chapter count as a varint, then for each chapter its id,
     * discovered, complete, objectiveIndex and progress, then dimension and the X and Z
     * coordinates as fixed ints. readSync reads in exactly this order, so changing one side alone
     * shifts every later field. The string limits match the lengths the constructors trim to.
     */
    private static void writeSync(RegistryFriendlyByteBuf buffer,
                                  ClientboundDaoGuidanceSyncPayload payload) {
        buffer.writeUtf(payload.trackedChapter(), 64);
        buffer.writeVarInt(payload.chapters().size());
        for (ChapterState chapter : payload.chapters()) {
            buffer.writeUtf(chapter.id(), 64);
            buffer.writeBoolean(chapter.discovered());
            buffer.writeBoolean(chapter.complete());
            buffer.writeVarInt(chapter.objectiveIndex());
            buffer.writeVarInt(chapter.progress());
        }
        buffer.writeUtf(payload.caveTargetDimension(), 128);
        buffer.writeInt(payload.caveTargetX());
        buffer.writeInt(payload.caveTargetZ());
    }

    private static ClientboundDaoGuidanceSyncPayload readSync(RegistryFriendlyByteBuf buffer) {
        String tracked = buffer.readUtf(64);
        // Clamps the decoded count into 0..64, so a negative count gives an empty list and no
        // count can size the list beyond the cap.
        int count = Math.min(MAX_CHAPTERS, Math.max(0, buffer.readVarInt()));
        List<ChapterState> chapters = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates arguments left to right, so these reads follow the write order: id,
            // discovered, complete, objectiveIndex, progress.
            chapters.add(new ChapterState(buffer.readUtf(64), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt()));
        }
        // The dimension and both coordinates are read after the chapter loop, matching their
        // position at the end of writeSync.
        return new ClientboundDaoGuidanceSyncPayload(tracked, chapters,
                buffer.readUtf(128), buffer.readInt(), buffer.readInt());
    }

    /**
     * Returns "" for null or blank input, otherwise the first maximum characters. For example,
     * safe("abcdef", 4) gives "abcd", and a non-blank value keeps any leading or trailing spaces.
     */
    private static String safe(String value, int maximum) {
        if (value == null || value.isBlank()) return "";
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // All four payloads are registered under protocol version "1", two in each direction,
            // each paired with its codec and handler.
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(ClientboundDaoGuidanceSyncPayload.TYPE,
                    ClientboundDaoGuidanceSyncPayload.STREAM_CODEC, Handler::handleSync);
            registrar.playToClient(ClientboundDaoGuidanceNoticePayload.TYPE,
                    ClientboundDaoGuidanceNoticePayload.STREAM_CODEC, Handler::handleNotice);
            registrar.playToServer(ServerboundTrackDaoGuidancePayload.TYPE,
                    ServerboundTrackDaoGuidancePayload.STREAM_CODEC, Handler::handleTrack);
            registrar.playToServer(ServerboundDaoGuidanceActionPayload.TYPE,
                    ServerboundDaoGuidanceActionPayload.STREAM_CODEC, Handler::handleAction);
        }

        private static void handleSync(ClientboundDaoGuidanceSyncPayload payload,
                                       IPayloadContext context) {
            // Work is queued only on a physical client, so the client-side guidance code is not
            // called when this runs in a dedicated server process.
            if (FMLEnvironment.dist.isClient()) {
                context.enqueueWork(() -> DaoGuidanceClient.accept(payload));
            }
        }

        private static void handleNotice(ClientboundDaoGuidanceNoticePayload payload,
                                         IPayloadContext context) {
            if (FMLEnvironment.dist.isClient()) {
                context.enqueueWork(() -> DaoGuidanceClient.notice(payload));
            }
        }

        private static void handleTrack(ServerboundTrackDaoGuidancePayload payload,
                                        IPayloadContext context) {
            // Runs on the main thread, and it changes tracking only when the sender is a
            // ServerPlayer. The chapter id has already been cut to 64 characters by the
            // constructor.
            context.enqueueWork(() -> {
                Player entity = context.player();
                if (entity instanceof ServerPlayer player) {
                    DaoGuidanceSystem.track(player, payload.chapterId());
                }
            });
        }

        private static void handleAction(ServerboundDaoGuidanceActionPayload payload,
                                         IPayloadContext context) {
            context.enqueueWork(() -> {
                Player entity = context.player();
                if (!(entity instanceof ServerPlayer player)) return;
                // Actions that DaoGuidanceExpansion counts as readings are acknowledged and
                // handled no further; every other action must pass the check below to be recorded.
                if (DaoGuidanceExpansion.isReading(payload.action())) {
                    DaoGuidanceSystem.acknowledge(player, payload.action());
                    return;
                }
                // Because && binds tighter than ||, "open_stats" is always recorded, "equip_spell"
                // only if the player knows at least one spell, and "open_flag_gui" only while the
                // open menu is a CenterFuelMenu. Any other string is ignored, so "equip_spell"
                // with no known spells does nothing.
                if ("open_stats".equals(payload.action())
                        || "equip_spell".equals(payload.action())
                                && !ModAttachments.getData(player).knownSpells().isEmpty()
                        || "open_flag_gui".equals(payload.action())
                                && player.containerMenu instanceof CenterFuelMenu) {
                    DaoGuidanceSystem.record(player, payload.action());
                }
            });
        }
    }
}
