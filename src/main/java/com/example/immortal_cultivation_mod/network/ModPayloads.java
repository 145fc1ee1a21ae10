/*
 * Declares each custom packet of the mod as a record with its own id and stream codec, and wires
 * them all up in register: clientbound ones go to ClientPayloadHandlers, and serverbound ones pass
 * through ModPayloadsHandler.onServer onto the server thread. The nested handler holds two
 * in-memory per-player maps. One holds open learning sessions, which begin creates and which
 * completeLearning or cancelLearning closes only when the client echoes the session's token. The
 * other holds spell cooldowns, stored as game-time end ticks and sent to the client as lengths.
 * Casting runs castSpell, which builds a deferred action through castPath and runs it only after
 * the cooldown, preparation and qi checks pass. Enlightenment ends the exchange that
 * LegacyPillItem starts, by reading the roll that the pill left in the player's persistent data.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.achievement.NoobAchievement;
import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;
import com.example.immortal_cultivation_mod.entity.AbsorbCultivationProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CosmicVoidPortalEntity;
import com.example.immortal_cultivation_mod.entity.DuanliuKongdunProjectileEntity;
import com.example.immortal_cultivation_mod.entity.KongshiProjectileEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SuokongProjectileEntity;
import com.example.immortal_cultivation_mod.entity.YihenCiProjectileEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.fate.FateTechniques;
import com.example.immortal_cultivation_mod.item.FateSpellScrollItems;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.RestrictionInsightItem;
import com.example.immortal_cultivation_mod.item.SwordCaseItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenpanItem;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.BodyCultivation;
import com.example.immortal_cultivation_mod.spell.ChangqingTechniques;
import com.example.immortal_cultivation_mod.spell.CultivationShieldSpells;
import com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.DongtianJieling;
import com.example.immortal_cultivation_mod.spell.ElementalTechniques;
import com.example.immortal_cultivation_mod.spell.GangtingTechniques;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HantiBingqin;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.ShixuChiliu;
import com.example.immortal_cultivation_mod.spell.SolarTechniques;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;
import com.example.immortal_cultivation_mod.spell.Weiya;
import com.example.immortal_cultivation_mod.spell.WindStep;
import com.example.immortal_cultivation_mod.spell.XuanyueTechniques;
import com.example.immortal_cultivation_mod.spell.YufengJue;
import com.example.immortal_cultivation_mod.system.OuterSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's core payloads: player data sync, learning sessions, the debug eye, NPC dialogue and
 * the settings the client toggles. Server-side handling lives in ModPayloadsHandler; clientbound
 * payloads are handed to ClientPayloadHandlers.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class ModPayloads {
    /**
     * Persistent-data key of the stored debug-eye flag; toggleDebugEye writes it and
     * isDebugEyeEnabled reads it behind the operator check.
     */
    private static final String DEBUG_EYE_TAG = "ImmortalCultivationDebugEyeEnabled";

    private ModPayloads() {
    }

    /**
     * Every id lives in the mod namespace, so each path must be unique across the payloads
     * registered below.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    /**
     * Wire format: a varint count, then each string at the default maximum length; readStrings
     * reads the same layout.
     */
    private static void writeStrings(RegistryFriendlyByteBuf buf, List<String> values) {
        buf.writeVarInt(values.size());
        for (String value : values) buf.writeUtf(value);
    }

    /** At most 16 entries are read, so a forged count cannot force a large allocation. */
    private static List<String> readStrings(RegistryFriendlyByteBuf buf) {
        // A negative count clamps to 0 and anything above 16 to 16, so the list never exceeds 16
        // entries.
        int size = Mth.clamp(buf.readVarInt(), 0, 16);
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(buf.readUtf());
        // Returns an unmodifiable list, so payload records cannot be altered after decoding.
        return List.copyOf(values);
    }

    // ---- Clientbound ----

    /**
     * The whole cultivation record, sent by ServerEvents.syncPlayerData, with the player's shield
     * total and living-corpse state, which live outside the record.
     */
    public record ClientboundSyncCultivationDataPayload(ModAttachments.CultivationData data, float shieldAmount,
                                                        boolean livingCorpse) implements CustomPacketPayload {
        /**
         * Stream codec layout: the record as NBT through its Codec, then the shield total as a
         * float and the living-corpse flag as a boolean.
         */
        public static final Type<ClientboundSyncCultivationDataPayload> TYPE = payloadType("sync_cultivation_data");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSyncCultivationDataPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // If the Codec fails to encode, an empty compound is sent instead of throwing,
                    // and the client then falls back to the default record.
                    buf.writeNbt(ModAttachments.CultivationData.CODEC.encodeStart(NbtOps.INSTANCE, p.data())
                            .result().orElseGet(CompoundTag::new));
                    buf.writeFloat(p.shieldAmount());
                    buf.writeBoolean(p.livingCorpse());
                },
                buf -> {
                    Tag tag = buf.readNbt();
                    // Constructor arguments are evaluated left to right, so the NBT is read before
                    // the float and the boolean, matching the write order; a missing or unparsable
                    // tag yields createDefault rather than an error.
                    return new ClientboundSyncCultivationDataPayload(tag == null
                            ? ModAttachments.CultivationData.createDefault()
                            : ModAttachments.CultivationData.CODEC.parse(NbtOps.INSTANCE, tag).result()
                                    .orElseGet(ModAttachments.CultivationData::createDefault),
                            buf.readFloat(), buf.readBoolean());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the Golden Core formation challenge (ServerEvents.tryBreakthrough). */
    public record ClientboundOpenJindanBreakthroughPayload() implements CustomPacketPayload {
        public static final Type<ClientboundOpenJindanBreakthroughPayload> TYPE = payloadType("open_jindan_breakthrough");
        /**
         * A unit codec writes no bytes and decodes to this one shared instance, so the payload
         * carries nothing but its type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenJindanBreakthroughPayload> STREAM_CODEC =
                StreamCodec.unit(new ClientboundOpenJindanBreakthroughPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the first enlightenment with the roots, grade and body type the server rolled (LegacyPillItem). */
    public record ClientboundOpenEnlightenmentPayload(List<String> roots, String grade, String bodyType)
            implements CustomPacketPayload {
        public static final Type<ClientboundOpenEnlightenmentPayload> TYPE = payloadType("open_enlightenment");
        /**
         * Grade is capped at 16 chars and body type at 32; writeUtf throws when a value is longer,
         * and readUtf rejects a longer one.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenEnlightenmentPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    writeStrings(buf, p.roots());
                    buf.writeUtf(p.grade(), 16);
                    buf.writeUtf(p.bodyType(), 32);
                },
                buf -> new ClientboundOpenEnlightenmentPayload(readStrings(buf), buf.readUtf(16), buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** An NPC's profile as NpcClientData.from reads it; OpenMenu and DebugRelationship pick the screen. */
    public record ClientboundNpcProfilePayload(CompoundTag data) implements CustomPacketPayload {
        public static final Type<ClientboundNpcProfilePayload> TYPE = payloadType("npc_profile");
        /**
         * readNbt can return null and the tag need not be a compound; both cases become an empty
         * compound.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundNpcProfilePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeNbt(p.data()),
                buf -> new ClientboundNpcProfilePayload(buf.readNbt() instanceof CompoundTag tag ? tag : new CompoundTag()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A ring dialogue line: the full text Component, the elder flag, and how many ticks it stays
     * up. The Component goes through ComponentSerialization.STREAM_CODEC, which is why the buffer
     * must be registry-aware.
     */
    public record ClientboundRingDialoguePayload(Component message, boolean elder, int durationTicks) implements CustomPacketPayload {
        public static final Type<ClientboundRingDialoguePayload> TYPE = payloadType("ring_dialogue");
        /**
         * The message is encoded first, so the decoder must read it before the boolean and the
         * varint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRingDialoguePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    ComponentSerialization.STREAM_CODEC.encode(buf, p.message());
                    buf.writeBoolean(p.elder());
                    buf.writeVarInt(p.durationTicks());
                },
                buf -> new ClientboundRingDialoguePayload(ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readBoolean(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Plays the pendant's totem-like activation on the saved player's screen. */
    public record ClientboundProtectivePendantActivationPayload() implements CustomPacketPayload {
        public static final Type<ClientboundProtectivePendantActivationPayload> TYPE = payloadType("protective_pendant_activation");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundProtectivePendantActivationPayload> STREAM_CODEC =
                StreamCodec.unit(new ClientboundProtectivePendantActivationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A wanted-order screen: four strings at the default length limit, then the reward count as a
     * varint, read back in the same order.
     */
    public record ClientboundOpenWantedOrderPayload(String skinId, String wantedName, String realm, String rewardKey,
                                                    int rewardCount) implements CustomPacketPayload {
        public static final Type<ClientboundOpenWantedOrderPayload> TYPE = payloadType("open_wanted_order");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenWantedOrderPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.skinId());
                    buf.writeUtf(p.wantedName());
                    buf.writeUtf(p.realm());
                    buf.writeUtf(p.rewardKey());
                    buf.writeVarInt(p.rewardCount());
                },
                buf -> new ClientboundOpenWantedOrderPayload(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                        buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One JindanTribulationOverlay event (its EVENT_* codes), with a duration and a strength. */
    public record ClientboundJindanTribulationPayload(int event, int duration, float strength) implements CustomPacketPayload {
        /**
         * Event and duration go as varints and strength as a float, in that order.
         */
        public static final Type<ClientboundJindanTribulationPayload> TYPE = payloadType("jindan_tribulation");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundJindanTribulationPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.event());
                    buf.writeVarInt(p.duration());
                    buf.writeFloat(p.strength());
                },
                buf -> new ClientboundJindanTribulationPayload(buf.readVarInt(), buf.readVarInt(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A cooldown's length in ticks, not its end time, since the client does not share the server's clock. */
    public record ClientboundSpellCooldownPayload(String spellId, int ticks) implements CustomPacketPayload {
        /**
         * The spell id uses the default length limit; setCooldown sends 0 ticks to clear a
         * cooldown on the client.
         */
        public static final Type<ClientboundSpellCooldownPayload> TYPE = payloadType("spell_cooldown");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSpellCooldownPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.spellId());
                    buf.writeVarInt(p.ticks());
                },
                buf -> new ClientboundSpellCooldownPayload(buf.readUtf(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; its arrival alone tells the client to drop a preparation in progress.
     */
    public record ClientboundInterruptSpellPreparationPayload() implements CustomPacketPayload {
        public static final Type<ClientboundInterruptSpellPreparationPayload> TYPE = payloadType("interrupt_spell_preparation");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundInterruptSpellPreparationPayload> STREAM_CODEC =
                StreamCodec.unit(new ClientboundInterruptSpellPreparationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The flag sent is always isDebugEyeEnabled's result, so a non-operator is told false whatever
     * is stored.
     */
    public record ClientboundDebugEyeStatePayload(boolean enabled) implements CustomPacketPayload {
        public static final Type<ClientboundDebugEyeStatePayload> TYPE = payloadType("debug_eye_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundDebugEyeStatePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBoolean(p.enabled()), buf -> new ClientboundDebugEyeStatePayload(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent through syncJindanFlightSpeed; speed goes as a float and changedLayers as a varint.
     */
    public record ClientboundJindanFlightSpeedPayload(float speed, int changedLayers) implements CustomPacketPayload {
        public static final Type<ClientboundJindanFlightSpeedPayload> TYPE = payloadType("jindan_flight_speed");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundJindanFlightSpeedPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.speed());
                    buf.writeVarInt(p.changedLayers());
                },
                buf -> new ClientboundJindanFlightSpeedPayload(buf.readFloat(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** impact is false when a dive starts and true when it lands. */
    public record ClientboundJindanFlightDivePayload(boolean impact, float intensity) implements CustomPacketPayload {
        /**
         * Intensity goes as a float after the impact flag.
         */
        public static final Type<ClientboundJindanFlightDivePayload> TYPE = payloadType("jindan_flight_dive");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundJindanFlightDivePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBoolean(p.impact());
                    buf.writeFloat(p.intensity());
                },
                buf -> new ClientboundJindanFlightDivePayload(buf.readBoolean(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent through syncJindanFlightControlState with a single boolean.
     */
    public record ClientboundJindanFlightControlPayload(boolean active) implements CustomPacketPayload {
        public static final Type<ClientboundJindanFlightControlPayload> TYPE = payloadType("jindan_flight_control");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundJindanFlightControlPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBoolean(p.active()), buf -> new ClientboundJindanFlightControlPayload(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Starts a learning minigame: restriction insight plays the match board, spells and methods
     * the Lingqi trajectory. The token ties the completion or cancel reply to this session.
     */
    public record ClientboundOpenLearningGamePayload(String learningType, String targetId, int requiredPoints,
                                                     float difficulty, float talent, boolean assisted, long token)
            implements CustomPacketPayload {
        /**
         * The token is written as a full 8-byte long; it is a random 64-bit value, so a varint
         * would often be longer.
         */
        public static final Type<ClientboundOpenLearningGamePayload> TYPE = payloadType("open_learning_game");
        /**
         * Field order on the wire: type, target, required points, difficulty, talent, assisted,
         * token; the decoder reads them in the same sequence.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenLearningGamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.learningType());
                    buf.writeUtf(p.targetId());
                    buf.writeVarInt(p.requiredPoints());
                    buf.writeFloat(p.difficulty());
                    buf.writeFloat(p.talent());
                    buf.writeBoolean(p.assisted());
                    buf.writeLong(p.token());
                },
                buf -> new ClientboundOpenLearningGamePayload(buf.readUtf(), buf.readUtf(), buf.readVarInt(),
                        buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the debug stat editor on a page (0..6) for the target player. */
    public record ClientboundOpenDebugStatEditorPayload(UUID targetId, int page) implements CustomPacketPayload {
        /**
         * The UUID goes as two longs; page goes as a varint and is not clamped by this codec.
         */
        public static final Type<ClientboundOpenDebugStatEditorPayload> TYPE = payloadType("open_debug_stat_editor");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenDebugStatEditorPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUUID(p.targetId());
                    buf.writeVarInt(p.page());
                },
                buf -> new ClientboundOpenDebugStatEditorPayload(buf.readUUID(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A restriction-hint count, sent before the stat editor opens and after each debug change to
     * the hints.
     */
    public record ClientboundRestrictionHintsPayload(int hints) implements CustomPacketPayload {
        public static final Type<ClientboundRestrictionHintsPayload> TYPE = payloadType("restriction_hints");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRestrictionHintsPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.hints()), buf -> new ClientboundRestrictionHintsPayload(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tells nearby clients whether a player meditates, for the meditation pose. */
    public record ClientboundPlayerMeditationPayload(UUID playerId, boolean meditating) implements CustomPacketPayload {
        /**
         * Sent to the player and everyone tracking them, so each client can set the pose on the
         * right entity.
         */
        public static final Type<ClientboundPlayerMeditationPayload> TYPE = payloadType("player_meditation");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerMeditationPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUUID(p.playerId());
                    buf.writeBoolean(p.meditating());
                },
                buf -> new ClientboundPlayerMeditationPayload(buf.readUUID(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Serverbound ----

    /** Learn the spell of a scroll the player carries. */
    public record ServerboundLearnSpellPayload(String spellId) implements CustomPacketPayload {
        /**
         * Spell ids are capped at 64 chars both ways; readUtf(64) rejects a longer id.
         */
        public static final Type<ServerboundLearnSpellPayload> TYPE = payloadType("learn_spell");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundLearnSpellPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(p.spellId(), 64), buf -> new ServerboundLearnSpellPayload(buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cast the spell prepared on the wheel, at the charge it was held to (1.0 for one needing no preparation). */
    public record ServerboundCastSpellPayload(String spellId, float chargeScale) implements CustomPacketPayload {
        public static final Type<ServerboundCastSpellPayload> TYPE = payloadType("cast_spell");
        /**
         * writeUtf returns the buffer, so the float is chained straight after the id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCastSpellPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(p.spellId(), 64).writeFloat(p.chargeScale()),
                buf -> new ServerboundCastSpellPayload(buf.readUtf(64), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The cast key went down on a spell that is charged before release. */
    public record ServerboundPrepareSpellPayload(String spellId) implements CustomPacketPayload {
        public static final Type<ServerboundPrepareSpellPayload> TYPE = payloadType("prepare_spell");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPrepareSpellPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(p.spellId(), 64), buf -> new ServerboundPrepareSpellPayload(buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Activate (or first learn) the method of a manual the player carries. */
    public record ServerboundActivateMethodPayload(String methodId) implements CustomPacketPayload {
        public static final Type<ServerboundActivateMethodPayload> TYPE = payloadType("activate_method");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundActivateMethodPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(p.methodId(), 64), buf -> new ServerboundActivateMethodPayload(buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Ends a learning game; the token must match the open session and the score is compared with
     * its required points.
     */
    public record ServerboundCompleteLearningGamePayload(long token, int score) implements CustomPacketPayload {
        public static final Type<ServerboundCompleteLearningGamePayload> TYPE = payloadType("complete_learning_game");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCompleteLearningGamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeLong(p.token());
                    buf.writeVarInt(p.score());
                },
                buf -> new ServerboundCompleteLearningGamePayload(buf.readLong(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Abandons a learning game; a token that does not match the open session is ignored.
     */
    public record ServerboundCancelLearningGamePayload(long token) implements CustomPacketPayload {
        public static final Type<ServerboundCancelLearningGamePayload> TYPE = payloadType("cancel_learning_game");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCancelLearningGamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeLong(p.token()), buf -> new ServerboundCancelLearningGamePayload(buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A negative qualityScale is a failed formation. */
    public record ServerboundCompleteJindanChallengePayload(float qualityScale, int pressure, int rotations)
            implements CustomPacketPayload {
        /**
         * Quality goes as a float and pressure and rotations as varints; the handler is
         * ServerEvents.completeJindanBreakthrough.
         */
        public static final Type<ServerboundCompleteJindanChallengePayload> TYPE = payloadType("complete_jindan_challenge");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCompleteJindanChallengePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.qualityScale());
                    buf.writeVarInt(p.pressure());
                    buf.writeVarInt(p.rotations());
                },
                buf -> new ServerboundCompleteJindanChallengePayload(buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * An operator's stat change for a target player; delta may be negative, and a negative varint
     * takes five bytes.
     */
    public record ServerboundDebugAdjustStatPayload(UUID targetId, String stat, int delta) implements CustomPacketPayload {
        public static final Type<ServerboundDebugAdjustStatPayload> TYPE = payloadType("debug_adjust_stat");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundDebugAdjustStatPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUUID(p.targetId());
                    buf.writeUtf(p.stat(), 64);
                    buf.writeVarInt(p.delta());
                },
                buf -> new ServerboundDebugAdjustStatPayload(buf.readUUID(), buf.readUtf(64), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A blank spell id clears the stele. */
    public record ServerboundSetSteleSpellPayload(BlockPos pos, String spellId) implements CustomPacketPayload {
        /**
         * The position goes as a packed long; the id is capped at 64 chars.
         */
        public static final Type<ServerboundSetSteleSpellPayload> TYPE = payloadType("set_stele_spell");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetSteleSpellPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos());
                    buf.writeUtf(p.spellId(), 64);
                },
                buf -> new ServerboundSetSteleSpellPayload(buf.readBlockPos(), buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** An NPC screen action for NpcProfile.handleAction; index is -1 when the action takes none. */
    public record ServerboundNpcActionPayload(int entityId, String action, int index) implements CustomPacketPayload {
        /**
         * entityId is the network id, resolved in the sender's own level when handled.
         */
        public static final Type<ServerboundNpcActionPayload> TYPE = payloadType("npc_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundNpcActionPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId());
                    buf.writeUtf(p.action(), 64);
                    buf.writeVarInt(p.index());
                },
                buf -> new ServerboundNpcActionPayload(buf.readVarInt(), buf.readUtf(64), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; the server flips the stored flag.
     */
    public record ServerboundToggleDebugEyePayload() implements CustomPacketPayload {
        public static final Type<ServerboundToggleDebugEyePayload> TYPE = payloadType("toggle_debug_eye");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundToggleDebugEyePayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundToggleDebugEyePayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Only the gender is passed on by the registered handler; roots, grade and body type are taken
     * from the roll the server stored.
     */
    public record ServerboundCompleteEnlightenmentPayload(List<String> roots, String grade, String bodyType, String gender)
            implements CustomPacketPayload {
        public static final Type<ServerboundCompleteEnlightenmentPayload> TYPE = payloadType("complete_enlightenment");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCompleteEnlightenmentPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    writeStrings(buf, p.roots());
                    buf.writeUtf(p.grade(), 16);
                    buf.writeUtf(p.bodyType(), 32);
                    buf.writeUtf(p.gender(), 16);
                },
                buf -> new ServerboundCompleteEnlightenmentPayload(readStrings(buf), buf.readUtf(16), buf.readUtf(32),
                        buf.readUtf(16)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; the server flips the meditation state.
     */
    public record ServerboundToggleMeditationPayload() implements CustomPacketPayload {
        public static final Type<ServerboundToggleMeditationPayload> TYPE = payloadType("toggle_meditation");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundToggleMeditationPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundToggleMeditationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; the server hands the player to QiInfusedWeapon.inject.
     */
    public record ServerboundInjectQiPayload() implements CustomPacketPayload {
        public static final Type<ServerboundInjectQiPayload> TYPE = payloadType("inject_qi");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundInjectQiPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundInjectQiPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; the server hands the player to CosmicVoidPortalEntity.openFor.
     */
    public record ServerboundOpenCosmicVoidPortalPayload() implements CustomPacketPayload {
        public static final Type<ServerboundOpenCosmicVoidPortalPayload> TYPE = payloadType("open_cosmic_void_portal");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundOpenCosmicVoidPortalPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundOpenCosmicVoidPortalPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The sword case on the back: swap the held weapon with its next one, or release (or recall) them all. */
    public record ServerboundSwordCasePayload(boolean releaseAll) implements CustomPacketPayload {
        public static final Type<ServerboundSwordCasePayload> TYPE = payloadType("sword_case");
        /**
         * A single boolean that picks between swapping and releasing all.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSwordCasePayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeBoolean(p.releaseAll()), buf -> new ServerboundSwordCasePayload(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One of the settings screen's server-side toggles, named by a SETTING_* id. */
    public record ServerboundSettingPayload(String setting, boolean enabled) implements CustomPacketPayload {
        /**
         * All four ids fit the 32-char limit of this codec; applySetting ignores any other id.
         */
        public static final String AUTO_CHANNEL = "auto_channel";
        public static final String JINDAN_CREATIVE_FLIGHT = "jindan_creative_flight";
        public static final String FORMATION_PLATE_QI_FIRST = "formation_plate_qi_first";
        public static final String QI_USE_PARTICLES = "qi_use_particles";
        public static final Type<ServerboundSettingPayload> TYPE = payloadType("cultivation_setting");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSettingPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeUtf(p.setting(), 32);
                    buf.writeBoolean(p.enabled());
                },
                buf -> new ServerboundSettingPayload(buf.readUtf(32), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Helpers used by the rest of the mod ----

    /** The stored flag counts only for operators, so a client cannot switch the eye on for itself. */
    public static boolean isDebugEyeEnabled(ServerPlayer player) {
        // Permission level 2 is required; when it is lost, the stored flag stays but reads as off.
        return player.hasPermissions(2) && player.getPersistentData().getBoolean(DEBUG_EYE_TAG);
    }

    public static void syncDebugEyeState(ServerPlayer player) {
        // Sends the effective state, not the raw stored flag.
        PacketDistributor.sendToPlayer(player, new ClientboundDebugEyeStatePayload(isDebugEyeEnabled(player)));
    }

    public static void openDebugStatEditor(ServerPlayer viewer, ServerPlayer target, int page) {
        // Only operators get the editor; for anyone else nothing is sent.
        if (!viewer.hasPermissions(2)) return;
        // Sent before the editor opens, so the hint count has arrived when the screen appears.
        PacketDistributor.sendToPlayer(viewer, new ClientboundRestrictionHintsPayload(RestrictionInsightItem.hintCount(target)));
        PacketDistributor.sendToPlayer(viewer, new ClientboundOpenDebugStatEditorPayload(target.getUUID(), page));
    }

    public static void syncJindanFlightSpeed(ServerPlayer player, float speed, int changedLayers) {
        // A thin sender for the flight speed; the client acts on it.
        PacketDistributor.sendToPlayer(player, new ClientboundJindanFlightSpeedPayload(speed, changedLayers));
    }

    public static void syncJindanFlightDive(ServerPlayer player, boolean impact, float intensity) {
        // A thin sender for dive start or impact.
        PacketDistributor.sendToPlayer(player, new ClientboundJindanFlightDivePayload(impact, intensity));
    }

    public static void syncJindanFlightControlState(ServerPlayer player, boolean active) {
        // A thin sender that switches the client's flight control on or off.
        PacketDistributor.sendToPlayer(player, new ClientboundJindanFlightControlPayload(active));
    }

    /** An NPC lesson; a session already running is replaced, since the NPC released the player for it. */
    public static void beginNpcLearning(ServerPlayer player, int entityId, String type, String id, String teacherRealm) {
        // The old session is dropped without cancelLearning, so
        // MysteriousRingItem.onLearningFailed is not called for it.
        ModPayloadsHandler.SESSIONS.remove(player.getUUID());
        ModPayloadsHandler.begin(player, type, id, ModPayloadsHandler.SOURCE_NPC, entityId, teacherRealm);
    }

    /** Opens the lesson, replacing any session still running. */
    public static boolean beginDunwuSteleLearning(ServerPlayer player, String spellId) {
        // Stele lessons use the stele source, which completeLearning sends to its default branch
        // without taking a scroll.
        return ModPayloadsHandler.begin(player, "spell", spellId, ModPayloadsHandler.SOURCE_STELE, -1, "");
    }

    public static boolean beginRestrictionInsightLearning(ServerPlayer player) {
        // Restriction insight takes a fixed LEARNING_GOAL, with difficulty and talent left at 1.0.
        return ModPayloadsHandler.begin(player, ModPayloadsHandler.RESTRICTION_INSIGHT, "restriction_insight",
                ModPayloadsHandler.SOURCE_ITEM, -1, "");
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register under the same version string, so any change to a wire format
        // here needs a new string.
        PayloadRegistrar r = event.registrar("1");
        // Clientbound payloads are handed straight to ClientPayloadHandlers, one method each.
        r.playToClient(ClientboundSyncCultivationDataPayload.TYPE, ClientboundSyncCultivationDataPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleSyncCultivationData(p, c));
        r.playToClient(ClientboundOpenJindanBreakthroughPayload.TYPE, ClientboundOpenJindanBreakthroughPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleOpenJindanBreakthrough(p, c));
        r.playToClient(ClientboundOpenEnlightenmentPayload.TYPE, ClientboundOpenEnlightenmentPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleOpenEnlightenment(p, c));
        r.playToClient(ClientboundNpcProfilePayload.TYPE, ClientboundNpcProfilePayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleNpcProfile(p, c));
        r.playToClient(ClientboundRingDialoguePayload.TYPE, ClientboundRingDialoguePayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleRingDialogue(p, c));
        r.playToClient(ClientboundProtectivePendantActivationPayload.TYPE, ClientboundProtectivePendantActivationPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleProtectivePendantActivation(p, c));
        r.playToClient(ClientboundOpenWantedOrderPayload.TYPE, ClientboundOpenWantedOrderPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleOpenWantedOrder(p, c));
        r.playToClient(ClientboundJindanTribulationPayload.TYPE, ClientboundJindanTribulationPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleJindanTribulation(p, c));
        r.playToClient(ClientboundSpellCooldownPayload.TYPE, ClientboundSpellCooldownPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleSpellCooldown(p, c));
        r.playToClient(ClientboundInterruptSpellPreparationPayload.TYPE, ClientboundInterruptSpellPreparationPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleInterruptSpellPreparation(p, c));
        r.playToClient(ClientboundDebugEyeStatePayload.TYPE, ClientboundDebugEyeStatePayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleDebugEyeState(p, c));
        r.playToClient(ClientboundJindanFlightSpeedPayload.TYPE, ClientboundJindanFlightSpeedPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleJindanFlightSpeed(p, c));
        r.playToClient(ClientboundJindanFlightDivePayload.TYPE, ClientboundJindanFlightDivePayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleJindanFlightDive(p, c));
        r.playToClient(ClientboundJindanFlightControlPayload.TYPE, ClientboundJindanFlightControlPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleJindanFlightControl(p, c));
        r.playToClient(ClientboundOpenLearningGamePayload.TYPE, ClientboundOpenLearningGamePayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleOpenLearningGame(p, c));
        r.playToClient(ClientboundOpenDebugStatEditorPayload.TYPE, ClientboundOpenDebugStatEditorPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleOpenDebugStatEditor(p, c));
        r.playToClient(ClientboundRestrictionHintsPayload.TYPE, ClientboundRestrictionHintsPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handleRestrictionHints(p, c));
        r.playToClient(ClientboundPlayerMeditationPayload.TYPE, ClientboundPlayerMeditationPayload.STREAM_CODEC,
                (p, c) -> ClientPayloadHandlers.handlePlayerMeditation(p, c));

        // Each serverbound handler goes through onServer, so its body runs on the server thread
        // and only for a ServerPlayer sender.
        r.playToServer(ServerboundLearnSpellPayload.TYPE, ServerboundLearnSpellPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.learnSpell(player, p.spellId())));
        r.playToServer(ServerboundCastSpellPayload.TYPE, ServerboundCastSpellPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.castSpell(player, p.spellId(), p.chargeScale())));
        // Preparation goes straight to CombatStateManager; the later cast payload is what checks
        // it through finishSpellPreparation.
        r.playToServer(ServerboundPrepareSpellPayload.TYPE, ServerboundPrepareSpellPayload.STREAM_CODEC, (p, c) -> ModPayloadsHandler.onServer(c,
                player -> com.example.immortal_cultivation_mod.combat.CombatStateManager.beginSpellPreparation(player, p.spellId())));
        r.playToServer(ServerboundActivateMethodPayload.TYPE, ServerboundActivateMethodPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.activateMethod(player, p.methodId())));
        r.playToServer(ServerboundCompleteLearningGamePayload.TYPE, ServerboundCompleteLearningGamePayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.completeLearning(player, p.token(), p.score())));
        r.playToServer(ServerboundCancelLearningGamePayload.TYPE, ServerboundCancelLearningGamePayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.cancelLearning(player, p.token())));
        // The challenge result goes to ServerEvents, which decides whether the formation
        // succeeded.
        r.playToServer(ServerboundCompleteJindanChallengePayload.TYPE, ServerboundCompleteJindanChallengePayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ServerEvents.completeJindanBreakthrough(
                        player, p.qualityScale(), p.pressure(), p.rotations())));
        r.playToServer(ServerboundDebugAdjustStatPayload.TYPE, ServerboundDebugAdjustStatPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.debugAdjustStat(player, p.targetId(), p.stat(), p.delta())));
        r.playToServer(ServerboundSetSteleSpellPayload.TYPE, ServerboundSetSteleSpellPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.setSteleSpell(player, p.pos(), p.spellId())));
        r.playToServer(ServerboundNpcActionPayload.TYPE, ServerboundNpcActionPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> {
                    // The id is looked up in the sender's level; an entity that is missing or is
                    // not a PathfinderMob is ignored.
                    if (player.level().getEntity(p.entityId()) instanceof PathfinderMob mob) {
                        NpcProfile.handleAction(mob, player, p.action(), p.index());
                    }
                }));
        r.playToServer(ServerboundToggleDebugEyePayload.TYPE, ServerboundToggleDebugEyePayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, ModPayloadsHandler::toggleDebugEye));
        // Only the chosen gender is forwarded.
        r.playToServer(ServerboundCompleteEnlightenmentPayload.TYPE, ServerboundCompleteEnlightenmentPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.completeEnlightenment(player, p.gender())));
        r.playToServer(ServerboundToggleMeditationPayload.TYPE, ServerboundToggleMeditationPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, ModPayloadsHandler::toggleMeditation));
        // The player is passed straight to the weapon code through a method reference.
        r.playToServer(ServerboundInjectQiPayload.TYPE, ServerboundInjectQiPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, QiInfusedWeapon::inject));
        r.playToServer(ServerboundOpenCosmicVoidPortalPayload.TYPE, ServerboundOpenCosmicVoidPortalPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, CosmicVoidPortalEntity::openFor));
        r.playToServer(ServerboundSwordCasePayload.TYPE, ServerboundSwordCasePayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> SwordCaseItem.handleAction(player, p.releaseAll())));
        r.playToServer(ServerboundSettingPayload.TYPE, ServerboundSettingPayload.STREAM_CODEC,
                (p, c) -> ModPayloadsHandler.onServer(c, player -> ModPayloadsHandler.applySetting(player, p.setting(), p.enabled())));
    }

    /** Server side of the serverbound payloads, plus the per-player spell cooldowns. */
    public static final class ModPayloadsHandler {
        /**
         * The source of a session decides how completeLearning grants it: npc, item and manual
         * have their own branches, and scroll and stele fall to the spell grant.
         */
        static final String SOURCE_NPC = "npc";
        static final String SOURCE_STELE = "stele";
        static final String SOURCE_SCROLL = "scroll";
        static final String SOURCE_MANUAL = "manual";
        static final String SOURCE_ITEM = "item";
        /**
         * Type marker of restriction-insight sessions, which begin treats apart from spells and
         * methods.
         */
        static final String RESTRICTION_INSIGHT = "restriction_insight";
        /**
         * Points needed at difficulty 1.0 and talent 1.0, before begin's clamp to 1,000..50,000.
         */
        private static final int BASE_LEARNING_POINTS = 5_000;
        /**
         * At most one session per player UUID; it is held only in memory and is read and written
         * from the server thread.
         */
        static final Map<UUID, LearningSession> SESSIONS = new HashMap<>();
        /** Spell id to the game time its cooldown ends, per player. */
        private static final Map<UUID, Map<String, Long>> COOLDOWNS = new HashMap<>();

        private ModPayloadsHandler() {
        }

        /**
         * entityId is -1 except for NPC lessons; token must be echoed by the client to complete or
         * cancel.
         */
        record LearningSession(String type, String targetId, String source, int entityId, long token,
                               int requiredPoints, long startedAt) {
        }

        /**
         * Server work for one packet, given the sending player.
         */
        interface ServerAction {
            void run(ServerPlayer player);
        }

        static void onServer(IPayloadContext context, ServerAction action) {
            // Network handlers may run off the main thread; enqueueWork runs the action on it, and
            // a sender that is not a ServerPlayer is dropped.
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) action.run(player);
            });
        }

        // ---- Spell cooldowns ----

        /** Remaining ticks of every running cooldown, by spell id. */
        public static Map<String, Long> debugSpellCooldowns(ServerPlayer player) {
            // A TreeMap gives the ids in sorted order.
            Map<String, Long> result = new TreeMap<>();
            long now = player.level().getGameTime();
            COOLDOWNS.getOrDefault(player.getUUID(), Map.of()).forEach((id, end) -> {
                // Expired end times stay in the map and are skipped here, so a missing key means
                // the spell is ready.
                if (end > now) result.put(id, end - now);
            });
            return result;
        }

        /** Starts a spell's full cooldown for a technique that ended outside the cast path. */
        public static void startExternalSpellCooldown(ServerPlayer player, String spellId) {
            // Normalized so that an alias shares its canonical id's cooldown entry.
            String id = ModSpells.normalizeId(spellId);
            setCooldown(player, id, ModSpells.cooldownTicks(id));
        }

        /** Shortens every running cooldown by the given seconds. */
        public static void reduceAttackCooldowns(ServerPlayer player, int seconds) {
            // Each remaining time drops by seconds*20 ticks; 100 ticks less 3 seconds leaves 40,
            // while 50 less 60 floors at 0, which clears the entry.
            debugSpellCooldowns(player).forEach((id, remaining) ->
                    setCooldown(player, id, (int) Math.max(0L, remaining - seconds * 20L)));
        }

        /** Techniques that charge their own qi (shields, sustained fields, fate arts, the frost glide), so the cast path does not. */
        private static final Set<String> SELF_PAID = Set.of("xuanyan_huti", "liufeng_xiejin", "xuesha_hushen",
                "jingling_fanzhao", "yuangang_hujie", "shixu_chiliu", "weiya", FateTechniques.THEFT, FateTechniques.AVOID,
                FateTechniques.SIGHT, FateTechniques.BLESSING, FateTechniques.MISFORTUNE_WARD, "suishuang_lingxiao");

        /**
         * Undead abilities keep their own checks and cooldowns; a spell must be known and off cooldown,
         * and a prepared one is released only at a charge its preparation allows, paying qi for that charge.
         */
        static void castSpell(ServerPlayer player, String rawId, float chargeScale) {
            // Undead abilities skip every check below.
            if (UndeadAbilitySystem.isPlayerAbility(rawId)) {
                UndeadAbilitySystem.castPlayerAbility(player, rawId);
                return;
            }
            String id = ModSpells.normalizeId(rawId);
            ModSpells.SpellDef spell = ModSpells.get(id);
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Reads as spell == null || (not known && not innate); an unknown or unlearned spell
            // is dropped with no message.
            if (spell == null || !data.knownSpells().contains(id) && !ModSpells.isInnateKnown(id, data)) return;
            // The charge is clamped before it feeds the action and the qi cost.
            float scale = com.example.immortal_cultivation_mod.spell.SpellCharge.clamp(chargeScale);
            // castPath only builds the action; nothing happens in the world until getAsBoolean
            // runs in the last branch.
            BooleanSupplier cast = castPath(player, id, scale);
            // Null when the spell is ready; otherwise the remaining ticks.
            Long remaining = debugSpellCooldowns(player).get(id);
            // Checks run in order and stop at the first that fails, each showing its own
            // action-bar message: no cast path, cooldown, preparation, qi, then the cast itself.
            if (cast == null) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spell_cannot_cast", spell.name()), true);
            } else if (remaining != null) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spell_on_cooldown",
                        spell.name(), (remaining + 19) / 20), true);
            } else if (!com.example.immortal_cultivation_mod.combat.CombatStateManager.finishSpellPreparation(player, id, chargeScale)) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spell_cannot_cast", spell.name()), true);
            } else if (!SELF_PAID.contains(id) && !ServerEvents.spendSpellQiOrBlood(player, data,
                    com.example.immortal_cultivation_mod.spell.SpellCharge.qiCost(spell.qiCost(), scale))) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"), true);
            } else if (!cast.getAsBoolean()) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spell_cannot_cast", spell.name()), true);
            } else {
                // The wind shield, the domain and the frost glide start their cooldown themselves when they stop; the fate arts keep their own.
                if (!CultivationShieldSpells.handlesOwnCooldown(id) && !"suishuang_lingxiao".equals(id) && !FateTechniques.isTechnique(id)) {
                    setCooldown(player, id, ModSpells.cooldownTicks(id));
                }
                MysteriousRingItem.onSpellCast(player, id);
                com.example.immortal_cultivation_mod.spell.GangtingXiaokongLu.onTechniqueCast(player, id);
                // Each successful cast grows the spell's proficiency, twice as fast with the enlightenment leaf.
                ModAttachments.CultivationData after = ModAttachments.getData(player);
                // The proficiency gain per cast comes from the player's accessories.
                int gain = com.example.immortal_cultivation_mod.item.CultivationAccessoryItem.proficiencyMultiplier(player);
                ModAttachments.setData(player, after.withAddedSpellProficiency(id, gain));
                // Old and new values are passed so the ring can react to the step.
                MysteriousRingItem.onSpellProficiencyIncreased(player, after.spellProficiency(id), after.spellProficiency(id) + gain);
                // One sync covers the cast, the qi and the proficiency change.
                ServerEvents.syncPlayerData(player);
            }
        }

        /** How a player releases each spell at the given charge, aimed along the look; null when it has no player cast. */
        private static BooleanSupplier castPath(ServerPlayer p, String id, float scale) {
            // A no-op callback for the spawned entities that the family casts accept.
            Consumer<Entity> hook = entity -> { };
            // Technique families are tried before the switch, so an id that a family claims never
            // reaches the cases below.
            if (SolarTechniques.isTechnique(id)) return () -> SolarTechniques.cast(p, id, scale, hook);
            if (GangtingTechniques.isTechnique(id)) return () -> GangtingTechniques.cast(p, id, scale, hook);
            if (XuanyueTechniques.isTechnique(id)) return () -> XuanyueTechniques.cast(p, id, scale, hook);
            if (ChangqingTechniques.isTechnique(id)) return () -> ChangqingTechniques.cast(p, id, scale, hook);
            if (HanlanTechniques.isTechnique(id)) return () -> HanlanTechniques.cast(p, id, scale, hook);
            if (ElementalTechniques.isTechnique(id)) return () -> ElementalTechniques.cast(p, null, id, scale, hook);
            if (HealingTechniques.isTechnique(id)) return () -> HealingTechniques.cast(p, null, id);
            if (FateTechniques.isTechnique(id)) return () -> FateTechniques.start(p, id);
            return switch (id) {
                case "xuanyan_huti" -> () -> CultivationShieldSpells.castXuanyanHuti(p);
                case "liufeng_xiejin" -> () -> CultivationShieldSpells.castLiufengXiejin(p);
                case "xuesha_hushen" -> () -> CultivationShieldSpells.castXueshaHushen(p);
                case "jingling_fanzhao" -> () -> CultivationShieldSpells.castJinglingFanzhao(p);
                case "yuangang_hujie" -> () -> CultivationShieldSpells.castYuangangHujie(p);
                case "shixu_chiliu" -> () -> ShixuChiliu.toggle(p);
                // The toggle's own outcome is not consulted; the cast always counts as successful.
                case "weiya" -> () -> {
                    Weiya.toggle(p);
                    return true;
                };
                case "dongtian_jieling" -> () -> DongtianJieling.cast(p);
                case "cuigu_lianshen" -> () -> BodyCultivation.cast(p);
                case "dielang_shield" -> () -> DielangShield.activateNext(p);
                case "fireball" -> () -> CultivatorSpellExecution.fireball(p, null, scale);
                case "ignite_flare" -> () -> CultivatorSpellExecution.igniteFlare(p, null, scale);
                case "lingzhi_bullet" -> () -> CultivatorSpellExecution.lingzhiBullet(p, null, scale);
                case "wind_blade" -> () -> CultivatorSpellExecution.windBlade(p, null, scale);
                case "sliding_water" -> () -> CultivatorSpellExecution.slidingWater(p, null, scale);
                case "smoke_art" -> () -> CultivatorSpellExecution.smokeArt(p, null, scale);
                case "dingshen" -> () -> CultivatorSpellExecution.dingshen(p, null, scale);
                case "yinlei_jue" -> () -> CultivatorSpellExecution.lightning(p, null, false, scale);
                case "wulei_zhengfa" -> () -> CultivatorSpellExecution.lightning(p, null, true, scale);
                case "zhenshan_palm" -> () -> CultivatorSpellExecution.zhenshanPalm(p, scale);
                case "jinhuo_xinliao" -> () -> CultivatorSpellExecution.jinhuoXinliao(p, null, scale);
                case "jinmang_chuansha" -> () -> CultivatorSpellExecution.jinmangChuansha(p, null);
                case "liuguang_jianying" -> () -> CultivatorSpellExecution.liuguangJianying(p, scale);
                case "suigui_xingyun" -> () -> CultivatorSpellExecution.suiguiXingyun(p, null, scale);
                case "light_beam_attack" -> () -> CultivatorSpellExecution.lightBeamVolley(p, null);
                case "regeneration" -> () -> CultivatorSpellExecution.applyRegeneration(p);
                case "qi_gathering" -> () -> CultivatorSpellExecution.applyQiGathering(p);
                case "cleanse" -> () -> CultivatorSpellExecution.applyCleanse(p);
                // As an NPC's lingbeng: 45 seconds plus 5 a realm.
                case "lingbeng" -> () -> CultivatorSpellExecution.applyLingbeng(p, 20 * (45 + Math.max(0,
                        CultivationLevels.getRealmIndex(ModAttachments.getData(p).cultivationLevel())) * 5));
                case "wind_step" -> () -> WindStep.activateNpc(p);
                // As long as an NPC rides it.
                case "yufeng_jue" -> () -> {
                    // The player's ride lasts 600 ticks.
                    YufengJue.activateTimed(p, 600);
                    return true;
                };
                case "suishuang_lingxiao" -> () -> HantiBingqin.toggleFrostFlight(p);
                // The beam markers last 320 ticks.
                case "beam" -> () -> {
                    NativeSpellEffects.beamSpell(p.serverLevel(), p, 320);
                    return true;
                };
                case "spirit_sight" -> () -> selfEffect(p, ModEffects.SPIRIT_SIGHT, id);
                case "earth_escape" -> () -> selfEffect(p, ModEffects.EARTH_ESCAPE, id);
                case "xuying_ta" -> () -> selfEffect(p, ModEffects.XUYING_TA, id);
                case "fengya" -> () -> selfEffect(p, ModEffects.FENGYA, id);
                case "suokong_shu" -> () -> shoot(p, new SuokongProjectileEntity(p.level(), p));
                case "yihen_ci" -> () -> shoot(p, new YihenCiProjectileEntity(p.level(), p));
                case "duanliu_kongdun" -> () -> shoot(p, new DuanliuKongdunProjectileEntity(p.level(), p));
                case "kongshi_shu" -> () -> shoot(p, new KongshiProjectileEntity(p.level(), p));
                case "absorb_cultivation" -> () -> shoot(p, new AbsorbCultivationProjectileEntity(p.level(), p));
                // No player cast path, which castSpell reports as cannot cast.
                default -> null;
            };
        }

        /** A state of the caster's own, lasting until the spell may be cast again. */
        private static boolean selfEffect(ServerPlayer p, Holder<MobEffect> effect, String id) {
            // The effect lasts exactly the cooldown length, at amplifier 0, not ambient, with
            // particles and icon shown; the result is addEffect's own.
            return p.addEffect(new MobEffectInstance(effect, ModSpells.cooldownTicks(id), 0, false, true, true));
        }

        /** Along the look at a fireball's speed, as the NPC path launches a spell with no target. */
        private static boolean shoot(ServerPlayer p, Projectile projectile) {
            // The aim follows the player's pitch and yaw exactly: speed 1.5, no pitch offset and
            // no spread.
            projectile.shootFromRotation(p, p.getXRot(), p.getYRot(), 0.0F, 1.5F, 0.0F);
            // The cast succeeds only if the level accepts the new entity.
            return p.level().addFreshEntity(projectile);
        }

        private static void setCooldown(ServerPlayer player, String spellId, int ticks) {
            Map<String, Long> cooldowns = COOLDOWNS.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
            // A length of zero or less clears the entry instead of storing a past end time.
            if (ticks <= 0) cooldowns.remove(spellId);
            else cooldowns.put(spellId, player.level().getGameTime() + ticks);
            // The client gets the length, floored at 0, which tells it to clear.
            PacketDistributor.sendToPlayer(player, new ClientboundSpellCooldownPayload(spellId, Math.max(0, ticks)));
        }

        // ---- Learning ----

        /**
         * Opens a learning game; a session still open (its screen may have closed unanswered) is
         * replaced, and its token goes stale. Required points grow with the gap between
         * the target's realm and the player's, shrink under a teacher of the target's realm or
         * higher, and are divided by talent (spirit root grade, halved for a foreign element).
         */
        static boolean begin(ServerPlayer player, String type, String targetId, String source, int entityId,
                             String teacherRealm) {
            // Game time feeds both the token and the session's start stamp.
            long now = player.level().getGameTime();
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int requiredPoints;
            float difficulty = 1.0F;
            float talent = 1.0F;
            if (RESTRICTION_INSIGHT.equals(type)) {
                requiredPoints = RestrictionInsightItem.LEARNING_GOAL;
            } else {
                String level;
                String element;
                if ("spell".equals(type)) {
                    ModSpells.SpellDef spell = ModSpells.get(targetId);
                    level = spell == null ? "" : spell.requiredLevel();
                    element = spell == null ? "" : spell.element();
                } else {
                    CultivationMethods.MethodDef method = CultivationMethods.get(targetId);
                    level = method == null ? "" : method.limitLevel();
                    element = method == null ? "" : method.element();
                }
                // Realm indices below 1, such as for an unknown or empty level, count as 1.
                int targetRealm = Math.max(1, CultivationLevels.getRealmIndex(level));
                // Only a target above the player adds difficulty: target 3 against player 1 gives
                // 1 + 0.5*2 = 2.0, and a target at or below the player stays at 1.0.
                difficulty += 0.5F * Math.max(0, targetRealm - CultivationLevels.getRealmIndex(data.cultivationLevel()));
                // A teacher at or above the target realm cuts difficulty by a quarter, so 2.0
                // becomes 1.5; a blank realm means no teacher.
                if (!teacherRealm.isBlank() && CultivationLevels.getRealmIndex(teacherRealm) >= targetRealm) difficulty *= 0.75F;
                talent = talent(data, element);
                // With difficulty 1.5 and talent 0.8 this is round(5000*1.5/0.8) = 9375; talent
                // 0.4 gives 18750, and the result is clamped to 1,000..50,000.
                requiredPoints = Mth.clamp(Math.round(BASE_LEARNING_POINTS * difficulty / talent), 1_000, 50_000);
            }
            // Mixing game time into a random long makes each session's token unlikely to match an
            // earlier one, so replies from older sessions fail the match.
            long token = player.getRandom().nextLong() ^ now;
            // put replaces any open session, whose token then no longer matches.
            SESSIONS.put(player.getUUID(), new LearningSession(type, targetId, source, entityId, token, requiredPoints, now));
            MysteriousRingItem.onLearningStarted(player);
            PacketDistributor.sendToPlayer(player, new ClientboundOpenLearningGamePayload(type, targetId, requiredPoints,
                    difficulty, talent, NoobAchievement.hasReward(player), token));
            return true;
        }

        private static float talent(ModAttachments.CultivationData data, String element) {
            // Grade 天 gives 1.0 down to 黄 at 0.4; no grade or an unknown one gives 0.3.
            float grade = switch (data.spiritRootGrade()) {
                case "天" -> 1.0F;
                case "地" -> 0.8F;
                case "玄" -> 0.6F;
                case "黄" -> 0.4F;
                default -> 0.3F;
            };
            // A blank, "any" or "none" element never halves talent.
            boolean neutral = element == null || element.isBlank() || "any".equalsIgnoreCase(element)
                    || "none".equalsIgnoreCase(element);
            // A foreign element halves the grade, so 黄 gives 0.2; the result stays in 0.1..1.0.
            return Mth.clamp(neutral || SpiritRoots.matchesAny(data.spiritRoots(), element) ? grade : grade * 0.5F, 0.1F, 1.0F);
        }

        static void completeLearning(ServerPlayer player, long token, int score) {
            LearningSession session = SESSIONS.get(player.getUUID());
            // A stale or forged token is ignored, and the open session stays as it was.
            if (session == null || session.token() != token) return;
            // Removed before any grant, so a repeated reply cannot grant twice.
            SESSIONS.remove(player.getUUID());
            // A score below the requirement ends the session as a failure with no grant.
            if (score < session.requiredPoints()) {
                MysteriousRingItem.onLearningFailed(player);
                return;
            }
            // Steles and scrolls fall through to default, where only scrolls spend an item.
            switch (session.source()) {
                case SOURCE_NPC -> NpcProfile.completeNpcLearning(player, session.entityId(), session.type(), session.targetId());
                case SOURCE_ITEM -> RestrictionInsightItem.completeLearning(player);
                case SOURCE_MANUAL -> grantMethod(player, session.targetId());
                default -> {
                    // The scroll is spent only if the spell was actually granted and the player is
                    // not in creative mode.
                    if (grantSpell(player, session.targetId()) && SOURCE_SCROLL.equals(session.source())
                            && !player.getAbilities().instabuild) {
                        consumeScroll(player, session.targetId());
                    }
                }
            }
            // Runs for any score that passes, whatever the branch above did.
            MysteriousRingItem.onLearningSucceeded(player);
        }

        static void cancelLearning(ServerPlayer player, long token) {
            LearningSession session = SESSIONS.get(player.getUUID());
            // Only the matching session is closed; a wrong token changes nothing.
            if (session != null && session.token() == token) {
                SESSIONS.remove(player.getUUID());
                MysteriousRingItem.onLearningFailed(player);
            }
        }

        /** Checks everything again, since the player may have changed while the game ran. */
        private static boolean grantSpell(ServerPlayer player, String spellId) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            // Also refuses a spell that the player has meanwhile learned, holds innately or no
            // longer meets the level for.
            if (spell == null || data.knownSpells().contains(spellId) || ModSpells.isInnateKnown(spellId, data)
                    || !ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
                return false;
            }
            // A new list is built rather than changing the record's own.
            List<String> known = new ArrayList<>(data.knownSpells());
            known.add(spellId);
            ModAttachments.setData(player, data.withKnownSpells(known));
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.spell_learned", spell.name()));
            ServerEvents.syncPlayerData(player);
            return true;
        }

        /** A method keeps a proficiency entry once learned, so switching away does not forget it. */
        private static void grantMethod(ServerPlayer player, String methodId) {
            CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
            if (method == null) return;
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // A proficiency entry of 0 is added only when none exists, so an earlier proficiency
            // survives the switch.
            if (!data.methodProficiencies().containsKey(methodId)) data = data.withAddedMethodProficiency(methodId, 0);
            // The method becomes active whether it is new or already known.
            ModAttachments.setData(player, data.withActiveCultivationMethod(methodId));
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.method_activated",
                    Component.translatable(method.nameKey())));
            ServerEvents.syncPlayerData(player);
        }

        /** Fate scrolls are left to FateSpellScrollItems, which takes them once the spell is known. */
        private static void consumeScroll(ServerPlayer player, String spellId) {
            // Only the main inventory is searched, and one item comes off the first matching
            // stack.
            for (ItemStack stack : player.getInventory().items) {
                if (stack.getItem() instanceof ModItems.SpellScrollItem scroll
                        && !(scroll instanceof FateSpellScrollItems.FateSpellScrollItem)
                        && ModSpells.normalizeId(scroll.spellId()).equals(spellId)) {
                    stack.shrink(1);
                    return;
                }
            }
        }

        private static boolean carriesScroll(ServerPlayer player, String spellId) {
            // Unlike consumeScroll, this also counts fate scrolls, so they can open a lesson.
            return player.getInventory().items.stream().anyMatch(stack -> stack.getItem() instanceof ModItems.SpellScrollItem scroll
                    && ModSpells.normalizeId(scroll.spellId()).equals(spellId));
        }

        private static boolean carriesManual(ServerPlayer player, String methodId) {
            // Method ids are compared as given, without normalization.
            return player.getInventory().items.stream().anyMatch(stack ->
                    stack.getItem() instanceof ModItems.CultivationMethodItem manual && manual.methodId().equals(methodId));
        }

        static void learnSpell(ServerPlayer player, String rawId) {
            String spellId = ModSpells.normalizeId(rawId);
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            // Creative players need no scroll; anyone else must carry one for this spell.
            if (spell == null || !player.getAbilities().instabuild && !carriesScroll(player, spellId)) return;
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // A spell already known or innate is dropped silently.
            if (data.knownSpells().contains(spellId) || ModSpells.isInnateKnown(spellId, data)) return;
            if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.spell_requirement",
                        CultivationLevels.displayName(spell.requiredLevel())), true);
                return;
            }
            // Creative players learn at once, with no game.
            if (player.getAbilities().instabuild) {
                grantSpell(player, spellId);
            } else if (!begin(player, "spell", spellId, SOURCE_SCROLL, -1, "")) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.learning_busy"), true);
            }
        }

        /** A method already learned is simply made active; a new one needs its manual and a lesson. */
        static void activateMethod(ServerPlayer player, String methodId) {
            // Unknown method ids are ignored.
            if (CultivationMethods.get(methodId) == null) return;
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Re-activating the current method does nothing and sends no sync.
            if (methodId.equals(data.activeCultivationMethod())) return;
            // A method with a proficiency entry has been learned before, so it is activated
            // directly; creative players skip the lesson too.
            if (data.methodProficiencies().containsKey(methodId) || player.getAbilities().instabuild) {
                grantMethod(player, methodId);
            } else if (carriesManual(player, methodId) && !begin(player, "method", methodId, SOURCE_MANUAL, -1, "")) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.learning_busy"), true);
            }
        }

        // ---- Debug ----

        static void toggleDebugEye(ServerPlayer player) {
            // For a non-operator the new value is always false, so the toggle can only switch the
            // eye off.
            boolean enabled = player.hasPermissions(2) && !player.getPersistentData().getBoolean(DEBUG_EYE_TAG);
            player.getPersistentData().putBoolean(DEBUG_EYE_TAG, enabled);
            // The client learns the effective state first, then the diagnostics are synced.
            syncDebugEyeState(player);
            DebugEyeDiagnostics.sync(player);
        }

        /** Operators only; restriction hints are kept on the player, the attack stats in the cultivation record. */
        static void debugAdjustStat(ServerPlayer player, UUID targetId, String stat, int delta) {
            // Only operators; the target must be online, or nothing changes.
            if (!player.hasPermissions(2)) return;
            // The target is looked up among online players by UUID.
            ServerPlayer target = player.getServer().getPlayerList().getPlayer(targetId);
            if (target == null) return;
            if ("restriction_hints".equals(stat)) {
                // adjustHintCount returns the new total, which goes back to the viewer's editor
                // rather than to the target.
                int hints = RestrictionInsightItem.adjustHintCount(target, delta);
                PacketDistributor.sendToPlayer(player, new ClientboundRestrictionHintsPayload(hints));
                return;
            }
            // Every other stat id goes to the record's own debugAdjustStat; the target's client is
            // then synced.
            ModAttachments.setData(target, ModAttachments.getData(target).debugAdjustStat(stat, delta));
            ServerEvents.syncPlayerData(target);
        }

        static void setSteleSpell(ServerPlayer player, BlockPos pos, String rawId) {
            // Only an operator within 8 blocks of the block's centre (64 is 8 squared) may change
            // it.
            if (!player.hasPermissions(2) || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0D) return;
            if (!(player.level().getBlockEntity(pos) instanceof GeoRockBlockEntity stele)) return;
            // A blank id becomes "" and clears the stele; any other id is normalized and must name
            // a known spell.
            String spellId = rawId.isBlank() ? "" : ModSpells.normalizeId(rawId);
            if (!spellId.isEmpty() && ModSpells.get(spellId) == null) return;
            stele.setSteleSpellId(spellId);
            BlockState state = player.level().getBlockState(pos);
            // The same state is passed as old and new, with flag 3, so clients receive the block's
            // changed data.
            player.level().sendBlockUpdated(pos, state, state, 3);
        }

        // ---- Cultivation ----

        /**
         * The first enlightenment only: sets the roots and grade the enlightenment pill rolled and the
         * chosen gender, and lifts a mortal to the first Qi Refining stage, and stores the rolled body
         * type, which binds or ends an outer system. The roll is used up; without one nothing happens.
         */
        static void completeEnlightenment(ServerPlayer player, String gender) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // getCompound gives an empty compound when no roll is stored, which yields no roots
            // and ends the call.
            CompoundTag roll = player.getPersistentData().getCompound(LegacyPillItem.ENLIGHTENMENT_ROLL_TAG);
            // Removed before the checks, so each confirmation spends the roll even when it then
            // returns.
            player.getPersistentData().remove(LegacyPillItem.ENLIGHTENMENT_ROLL_TAG);
            // Roots go through sanitizeRootList, and the grade and body type are sanitized as
            // well, before any of them is stored.
            List<String> cleanRoots = SpiritRoots.sanitizeRootList(
                    roll.getList("Roots", Tag.TAG_STRING).stream().map(Tag::getAsString).toList());
            // Ends here if the player already has roots or the roll held none.
            if (!data.spiritRoots().isEmpty() || cleanRoots.isEmpty()) return;
            data = data.withSpiritRoots(cleanRoots, SpiritRoots.sanitizeGrade(roll.getString("Grade")))
                    .withBodyType(BodyTypes.sanitize(roll.getString("BodyType")));
            // Only a mortal is raised to 练气前期; a higher level is left as it is.
            if (CultivationLevels.isMortal(data.cultivationLevel())) data = data.withCultivationLevel("练气前期");
            ModAttachments.setData(player, data);
            // The gender is normalized and kept in persistent data, outside the cultivation
            // record.
            player.getPersistentData().putString(NpcProfile.PLAYER_GENDER_TAG, NpcProfile.normalizePlayerGender(gender));
            ServerEvents.syncPlayerData(player);
            // Runs after the record and the client are updated, so the outer system sees the new
            // body type.
            OuterSystemManager.onBodyTypeChanged(player);
        }

        static void toggleMeditation(ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Flips the stored state, whatever the client believes it to be.
            boolean meditating = !data.isMeditating();
            ModAttachments.setData(player, data.withMeditating(meditating));
            ServerEvents.syncPlayerData(player);
            // Trackers and the player get the new state, so the pose shows on every client that
            // can see them.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new ClientboundPlayerMeditationPayload(player.getUUID(), meditating));
        }

        static void applySetting(ServerPlayer player, String setting, boolean enabled) {
            switch (setting) {
                case ServerboundSettingPayload.AUTO_CHANNEL -> QiInfusedWeapon.setAutoChannel(player, enabled);
                case ServerboundSettingPayload.JINDAN_CREATIVE_FLIGHT -> JindanCreativeFlight.setEnabled(player, enabled);
                case ServerboundSettingPayload.FORMATION_PLATE_QI_FIRST -> ZhenpanItem.setQiFirst(player, enabled);
                case ServerboundSettingPayload.QI_USE_PARTICLES -> MethodQiParticleEffects.setQiUseParticlesEnabled(player, enabled);
                // Unknown setting ids are ignored.
                default -> {
                }
            }
        }
    }
}
