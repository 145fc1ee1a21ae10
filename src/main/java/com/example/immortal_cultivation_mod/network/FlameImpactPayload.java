/*
 * Carries one flame shot's surface impact from the server to nearby clients for rendering. prepare
 * checks the shot, its player owner, the hit and the chunk, then builds the payload. It picks the
 * destruction radius or the blast radius depending on whether the owner may break blocks. send
 * delivers the payload to players within range in the same dimension. The client passes it to
 * FlameImpactRenderer only when the client's level is in that dimension. The compact constructor
 * validates and clamps fields both when prepare builds a payload and when the codec decodes one,
 * so a malformed packet fails during decoding.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.flame.FlameImpactRenderer;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Broadcasts one server-authored flame surface impact to nearby rendering clients. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public record FlameImpactPayload(ResourceLocation dimension, UUID impactId, String flame, Vec3 center,
        float radius, float charge, long seed, int terrainState, boolean terrainDamaged)
        implements CustomPacketPayload {
    /**
     * Upper bound for the clamped radius. For example, a radius of 75 becomes 60, and 0.4 is
     * raised to the lower bound of 1.
     */
    public static final float MAX_RADIUS = 60.0F;
    /**
     * Range in blocks around the impact center within which players are sent the packet.
     */
    public static final double OBSERVER_RADIUS = 192.0D;
    public static final Type<FlameImpactPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "flame_impact"));
    /**
     * Field order here must match the read order below. The flame id is limited to 32 characters
     * on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlameImpactPayload> CODEC = StreamCodec.of((b, p) -> {
        b.writeResourceLocation(p.dimension);
        b.writeUUID(p.impactId);
        b.writeUtf(p.flame, 32);
        b.writeVec3(p.center);
        b.writeFloat(p.radius);
        b.writeFloat(p.charge);
        b.writeLong(p.seed);
        b.writeVarInt(p.terrainState);
        b.writeBoolean(p.terrainDamaged);
    }, b -> new FlameImpactPayload(
            b.readResourceLocation(), b.readUUID(), b.readUtf(32), b.readVec3(),
            b.readFloat(), b.readFloat(), b.readLong(), b.readVarInt(), b.readBoolean()));

    /**
     * Because decoding also calls this constructor, a packet with a null, non-finite or unknown
     * field throws while decoding instead of reaching the renderer.
     */
    public FlameImpactPayload {
        Objects.requireNonNull(dimension, "Impact dimension");
        Objects.requireNonNull(impactId, "Impact identity");
        Objects.requireNonNull(flame, "Impact flame");
        if (!finiteCenter(center) || !Float.isFinite(radius) || !Float.isFinite(charge)) {
            throw new IllegalArgumentException("Non-finite flame impact geometry");
        }
        // The flame id must survive a round trip through FlameKind.fromId unchanged. Any id for
        // which fromId returns a kind with a different id is rejected.
        if (!FlameKind.fromId(flame).id().equals(flame)) {
            throw new IllegalArgumentException("Unknown flame impact kind");
        }
        // terrainState is a raw block-state id from Block.getId, and it must fall inside the
        // current registry's size.
        if (terrainState < 0 || terrainState >= Block.BLOCK_STATE_REGISTRY.size()) {
            throw new IllegalArgumentException("Unknown flame impact terrain state");
        }
        // Clamping happens after the finiteness checks. For example, charge 1.7 becomes 1.0 and
        // radius 0.2 becomes 1.0.
        radius = Math.clamp(radius, 1.0F, MAX_RADIUS);
        charge = Math.clamp(charge, 0.0F, 1.0F);
    }

    @Override
    public Type<FlameImpactPayload> type() {
        return TYPE;
    }

    /** Builds the impact for a block hit by a live, owned shot, or empty when it does not qualify. */
    public static Optional<FlameImpactPayload> prepare(
            FlameShotEntity shot, HitResult hit, Vec3 center) {
        // Every failed condition returns empty rather than throwing. These include a non-block
        // hit, a non-server level, a non-player owner, a removed or uncharged shot, an owner who
        // is dead, removed, spectating or in another level, and an unloaded or out-of-height
        // block.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK
                || !(shot.level() instanceof ServerLevel level)
                || !(shot.getOwner() instanceof ServerPlayer owner)
                || shot.isRemoved() || !Float.isFinite(shot.charge()) || shot.charge() <= 0.0F
                || !finiteCenter(center) || !owner.isAlive() || owner.isRemoved()
                || owner.isSpectator() || owner.level() != level
                || !level.hasChunkAt(blockHit.getBlockPos())
                || level.isOutsideBuildHeight(blockHit.getBlockPos())) {
            return Optional.empty();
        }
        // Terrain damage requires both the owner's build ability and the flame-vessel
        // block-breaking setting. The same flag decides which radius the impact uses.
        boolean damaged = owner.getAbilities().mayBuild
                && BlockBreakingSettings.enabled(
                        owner, BlockBreakingSettings.Category.FLAME_VESSELS);
        float radius = damaged ? shot.destructionRadius() : shot.blastRadius();
        // Checking here means a zero, negative or non-finite shot radius yields empty. Otherwise
        // the constructor would throw on a non-finite radius or clamp a small one up to 1.
        if (!Float.isFinite(radius) || radius <= 0.0F) {
            return Optional.empty();
        }
        UUID identity = shot.getUUID();
        // The seed is derived from the shot's UUID, so every receiving client gets the same value:
        // the high 64 bits XOR the low 64 bits rotated left by 17.
        long seed = identity.getMostSignificantBits()
                ^ Long.rotateLeft(identity.getLeastSignificantBits(), 17);
        return Optional.of(new FlameImpactPayload(
                level.dimension().location(), identity, shot.kind().id(), center, radius,
                shot.charge(), seed, Block.getId(level.getBlockState(blockHit.getBlockPos())), damaged));
    }

    /** Sends the authored impact only to clients in its dimension and observation radius. */
    public static void send(ServerLevel level, FlameImpactPayload payload) {
        // A payload for a different dimension than the given level is not sent at all.
        if (!level.dimension().location().equals(payload.dimension)) {
            return;
        }
        // Passing null as the excluded player means nobody in range is skipped, including the
        // owner.
        PacketDistributor.sendToPlayersNear(level, null, payload.center.x, payload.center.y,
                payload.center.z, OBSERVER_RADIUS, payload);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> {
            // The dist check keeps ClientHandler and the client classes it uses from being loaded
            // on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> ClientHandler.accept(payload));
            }
        });
    }

    /**
     * Rejects null, NaN or infinite coordinates, and any axis beyond 30,000,000 in absolute value.
     */
    private static boolean finiteCenter(Vec3 center) {
        return center != null && Double.isFinite(center.x)
                && Double.isFinite(center.y) && Double.isFinite(center.z)
                && Math.abs(center.x) <= 30_000_000.0D
                && Math.abs(center.y) <= 30_000_000.0D
                && Math.abs(center.z) <= 30_000_000.0D;
    }

    private static final class ClientHandler {
        private static void accept(FlameImpactPayload payload) {
            ClientLevel level = Minecraft.getInstance().level;
            // The client may have changed dimension after the server sent this, so impacts for any
            // other dimension are dropped.
            if (level != null && level.dimension().location().equals(payload.dimension)) {
                FlameImpactRenderer.accept(payload);
            }
        }
    }
}
