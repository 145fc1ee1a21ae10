/*
 * Wires the ritual dagger and the center screen to the server. A client event opens a selection
 * screen. The serverbound handlers check the sender and then place a block or change a
 * MagicCenterBlockEntity. The clientbound handlers store the server's replies in two volatile
 * fields that the screen reads. Every serverbound handler defers its work with enqueueWork so it
 * runs on the server thread. The placement handlers work out their target from the player's own
 * look, while the settings handler checks the sent position against distance and permissions.
 */
package com.example.immortal_cultivation_mod.magicritual.network;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.TeleportCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundCenterAccessPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundTeleportDestinationsPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundCenterSettingsPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCenterPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCirclePayload;
import com.example.immortal_cultivation_mod.magicritual.ui.CircleSelectionScreen;
import com.example.immortal_cultivation_mod.magicritual.ui.RadiusSelectionScreen;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Formation payloads: the ritual dagger draws circles and centers at the looked-at block (chosen
 * in CircleSelectionScreen / RadiusSelectionScreen), and the center menu edits its settings.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class MagicRitualPayloads {
    /** Latest access lists and teleport destinations the server sent, for the center screen. */
    public static volatile ClientboundCenterAccessPayload clientAccess;
    /**
     * The handlers below write it inside enqueueWork on the client thread; volatile makes each new
     * payload visible to whichever thread reads it.
     */
    public static volatile ClientboundTeleportDestinationsPayload clientDestinations;

    private MagicRitualPayloads() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All five payloads share the version string "1", which both sides must register alike.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(ServerboundPlaceCenterPayload.TYPE, ServerboundPlaceCenterPayload.STREAM_CODEC,
                MagicRitualPayloads::handlePlaceCenter);
        registrar.playToServer(ServerboundPlaceCirclePayload.TYPE, ServerboundPlaceCirclePayload.STREAM_CODEC,
                MagicRitualPayloads::handlePlaceCircle);
        registrar.playToServer(ServerboundCenterSettingsPayload.TYPE, ServerboundCenterSettingsPayload.STREAM_CODEC,
                MagicRitualPayloads::handleSettings);
        registrar.playToClient(ClientboundCenterAccessPayload.TYPE, ClientboundCenterAccessPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Stores the reply only on a physical client, on its main thread through
                    // enqueueWork, for the screen to read later.
                    if (FMLEnvironment.dist == Dist.CLIENT) context.enqueueWork(() -> clientAccess = payload);
                });
        registrar.playToClient(ClientboundTeleportDestinationsPayload.TYPE,
                ClientboundTeleportDestinationsPayload.STREAM_CODEC, (payload, context) -> {
                    if (FMLEnvironment.dist == Dist.CLIENT) context.enqueueWork(() -> clientDestinations = payload);
                });
    }

    private static void handlePlaceCenter(ServerboundPlaceCenterPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only odd radii inside [MIN_RADIUS, MAX_RADIUS] are accepted as sent.
            if (context.player() instanceof ServerPlayer player
                    && payload.radius() == MagicCenterBlockEntity.normalizeRadius(payload.radius())) {
                BlockState state = ModBlocks.MAGIC_CENTER_BLOCK.get().defaultBlockState()
                        .setValue(MagicCenterBlock.RADIUS, payload.radius());
                BlockPos pos = place(player, state);
                // The owner is set only when placement succeeded and a MagicCenterBlockEntity
                // exists at that spot.
                if (pos != null && player.level().getBlockEntity(pos) instanceof MagicCenterBlockEntity center) {
                    center.setOwnerUuid(player.getUUID());
                }
            }
        });
    }

    private static void handlePlaceCircle(ServerboundPlaceCirclePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            for (CircleType type : CircleType.values()) {
                // Matches the sent string against each type's serialized name. An unknown name
                // places nothing and gets no reply.
                if (type.getSerializedName().equals(payload.circleType())) {
                    place(player, ModBlocks.MAGIC_CIRCLE_BLOCK.get().defaultBlockState()
                            .setValue(MagicCircleBlock.CIRCLE_TYPE, type));
                }
            }
        });
    }

    /** Places the state at the block the dagger holder looks at, as a block placement would. */
    private static BlockPos place(ServerPlayer player, BlockState state) {
        // Prefers the main hand. Otherwise the off hand is tested below, and with no dagger in
        // either hand nothing is placed.
        ItemStack dagger = player.getMainHandItem().is(ModItems.RITUAL_DAGGER.get())
                ? player.getMainHandItem() : player.getOffhandItem();
        // The target is picked on the server from the player's current look within interaction
        // reach, ignoring fluids, so the payload carries no position. A miss returns null.
        if (!dagger.is(ModItems.RITUAL_DAGGER.get())
                || !(player.pick(player.blockInteractionRange(), 0.0F, false) instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        ServerLevel level = player.serverLevel();
        // A replaceable block such as grass is overwritten in place. Otherwise the block goes on
        // the face that was hit, so hitting the top of stone at y 64 places at y 65.
        BlockPos pos = level.getBlockState(hit.getBlockPos()).canBeReplaced()
                ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        // Each check must pass in turn: inside world bounds, still replaceable, allowed by
        // mayInteract and mayUseItemAt, and not blocked by an entity's collision box. Last comes
        // setBlock with flag 3, which updates neighbours and sends the change to clients. Any
        // failure returns null.
        if (!level.isInWorldBounds(pos) || !level.getBlockState(pos).canBeReplaced()
                || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, dagger)
                || !level.isUnobstructed(state, pos, CollisionContext.empty()) || !level.setBlock(pos, state, 3)) {
            return null;
        }
        return pos;
    }

    private static void handleSettings(ServerboundCenterSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // 64 is a squared distance, so the player must be within 8 blocks of the block's
            // middle. The center must also exist and pass canEdit, otherwise nothing changes and
            // nothing is sent.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.distanceToSqr(Vec3.atCenterOf(payload.pos())) > 64.0D
                    || !(player.level().getBlockEntity(payload.pos()) instanceof MagicCenterBlockEntity center)
                    || !CenterTargetPolicy.canEdit(center, player)) {
                return;
            }
            String value = payload.value();
            // Parsed once for every action; anything other than "true" in any letter case becomes
            // false.
            boolean flag = Boolean.parseBoolean(value);
            // Worked out before the switch but applied only to the controller actions; a refused
            // change still gets the access reply below.
            boolean managers = CenterTargetPolicy.canManageControllers(center, player);
            switch (payload.action()) {
                case "enabled" -> center.setEnabled(flag);
                case "particles" -> center.setParticlesEnabled(flag);
                case "hostile_mobs" -> center.setAllowHostileMobs(flag);
                case "passive_mobs" -> center.setAllowPassiveMobs(flag);
                case "glyph_color" -> {
                    try {
                        // A leading # is stripped and the rest is read as hex, so "#FF8800"
                        // becomes 16746496. Text that fails to parse, including hex beyond the int
                        // range such as FFFFFFFF, is dropped without a reply.
                        center.setGlyphColor(Integer.parseInt(value.replace("#", ""), 16));
                    } catch (NumberFormatException ignored) {
                    }
                }
                case "radius" -> {
                    try {
                        // Whitespace is trimmed first, and the parsed number goes to setRadius.
                        center.setRadius(Integer.parseInt(value.trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                case "name" -> center.setCustomNameText(value);
                case "blacklist_add" -> center.addBlacklistedPlayer(value);
                case "blacklist_remove" -> center.removeBlacklistedPlayer(value);
                case "controller_add" -> { if (managers) center.addController(value); }
                case "controller_remove" -> { if (managers) center.removeController(value); }
                case "teleport_add" -> {
                    // A code that is not added gets its reason back.
                    MagicCenterBlockEntity.TeleportLinkResult result = center.addTeleportDestination(value);
                    if (result != MagicCenterBlockEntity.TeleportLinkResult.ADDED) {
                        // The key ends in link_ followed by the result's constant name in lower
                        // case.
                        player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.teleport.link_"
                                + result.name().toLowerCase(Locale.ROOT)));
                    }
                }
                case "teleport_select" -> center.selectTeleportDestination(value);
                case "teleport_remove" -> center.removeTeleportDestination(value);
                case "teleport_mode" -> center.cycleTeleportLinkMode();
                case "teleport_channel" -> TeleportCenterBehavior.beginChannel(center, player);
                default -> {
                    // Unknown actions leave the center unchanged and return before any reply is
                    // sent.
                    return;
                }
            }
            // Only teleport, blacklist and controller actions get a reply; the other actions send
            // nothing back.
            if (payload.action().startsWith("teleport_")) {
                PacketDistributor.sendToPlayer(player, new ClientboundTeleportDestinationsPayload(payload.pos(),
                        center.getTeleportCode(), center.getSelectedTeleportDestinationCode(),
                        center.getTeleportDestinationInfo()));
            } else if (payload.action().startsWith("blacklist_") || payload.action().startsWith("controller_")) {
                // The payload's codecs cap the lists at 64 and 16 entries.
                PacketDistributor.sendToPlayer(player, new ClientboundCenterAccessPayload(payload.pos(),
                        center.getBlacklistedPlayers().stream().limit(64).toList(),
                        center.getControllerWhitelist().stream().limit(16).toList()));
            }
        });
    }

    /** Right-clicking a block with the ritual dagger picks a circle, or a center radius when sneaking. */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
    public static final class ClientEvents {
        private ClientEvents() {}

        @SubscribeEvent
        public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
            // The event fires on both sides and for both hands. Only a main-hand dagger click on
            // the client, on a block without a MagicCenterBlockEntity, opens a screen, so clicking
            // a center keeps its normal handling.
            if (!event.getLevel().isClientSide || event.getHand() != InteractionHand.MAIN_HAND
                    || !event.getItemStack().is(ModItems.RITUAL_DAGGER.get())
                    || event.getLevel().getBlockEntity(event.getPos()) instanceof MagicCenterBlockEntity) {
                return;
            }
            if (event.getEntity().isShiftKeyDown()) RadiusSelectionScreen.open(); else CircleSelectionScreen.open();
            // Cancelling with SUCCESS stops the block and item use that would otherwise follow
            // this click.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }
}
