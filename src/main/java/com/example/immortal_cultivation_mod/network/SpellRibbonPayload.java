/*
 * Sends short-lived spell ribbon effects from the server to nearby clients. cast chooses the start
 * point, direction, attached entity, lifetime in ticks and radius for each spell name it handles,
 * then calls send. send drops names outside SpellRibbonShapes.SPELLS (other than "fire_burst") and
 * broadcasts the payload to players within 112 blocks of the start point. On the client, the
 * handler added in register queues SpellRibbonRenderer.accept on the main thread. The codec reads
 * fields back in the same order it writes them.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.effect.SpellRibbonShapes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public record SpellRibbonPayload(ResourceLocation dimension, String spell, Vec3 position, Vec3 direction, int entityId, int duration, float radius) implements CustomPacketPayload {
    public static final Type<SpellRibbonPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "spell_ribbon"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpellRibbonPayload> CODEC = StreamCodec.of((buf, p) -> {
        buf.writeResourceLocation(p.dimension);
        // The 64-character limit is used on both write and read, so a longer spell name fails to
        // encode, and the two limits must change together.
        buf.writeUtf(p.spell, 64);
        buf.writeVec3(p.position);
        buf.writeVec3(p.direction);
        // A fixed four-byte int is used here, and cast passes -1 for ribbons that are not tied to
        // an entity.
        buf.writeInt(p.entityId);
        buf.writeVarInt(p.duration);
        buf.writeFloat(p.radius);
    }, buf -> new SpellRibbonPayload(buf.readResourceLocation(), buf.readUtf(64), buf.readVec3(), buf.readVec3(), buf.readInt(), buf.readVarInt(), buf.readFloat()));
    @Override public Type<SpellRibbonPayload> type() { return TYPE; }
    /**
     * The payload is decoded off the main thread, so enqueueWork moves rendering onto the client
     * main thread. The dist check keeps the renderer call from running on a dedicated server.
     */
    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) { event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> { if (FMLEnvironment.dist == Dist.CLIENT) context.enqueueWork(() -> SpellRibbonRenderer.accept(payload)); }); }
    public static void send(ServerLevel level, String spell, Vec3 pos, Vec3 direction, int entity, int ticks, float radius) {
        // Unknown spell names return without sending anything.
        if (!SpellRibbonShapes.SPELLS.contains(spell) && !"fire_burst".equals(spell)) return;
        // Passing null as the player means no one near pos is excluded.
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, 112, new SpellRibbonPayload(level.dimension().location(), spell, pos, direction, entity, ticks, radius));
    }
    public static void cast(LivingEntity caster, String spell, Vec3 before) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        if (spell.equals("leishan")) {
            // Two ribbons are sent. The first starts one block above the old position and points
            // along the move: with before at (0,64,0) and the caster now at (3,64,4), the
            // direction is (3,0,4). The second starts above the new position and follows the look
            // vector.
            send(level, spell, before.add(0,1,0), caster.position().subtract(before), -1, 18, 1.0F);
            send(level, spell, caster.position().add(0,1,0), caster.getLookAngle(), -1, 18, 1.0F);
        } else if (spell.equals("yinlei_jue") || spell.equals("wulei_zhengfa")) {
            send(level, spell, caster.position(), new Vec3(0,0,1), caster.getId(), 14, 0.65F);
        } else if (spell.equals("ignite_flare")) {
            // Starts 0.8 blocks ahead of the eyes along the look vector and 0.3 blocks lower.
            send(level, spell, caster.getEyePosition().add(caster.getLookAngle().scale(0.8)).add(0,-0.3,0), new Vec3(0,0,1), -1, 12, 0.25F);
        } else if (spell.equals("shengxi_baofa")) {
            send(level, spell, caster.position(), caster.getLookAngle(), caster.getId(), 30, 1.0F);
        }
    }
}
