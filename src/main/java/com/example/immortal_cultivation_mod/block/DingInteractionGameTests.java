/*
 * Runs in-world game tests checking that clicks on the overhanging body of a ding open its menu
 * through ScaledDingInteractionSupport. A User wraps a fake ServerPlayer, and placeEye positions
 * it. bodyHit casts a horizontal ray toward the block and gets the surface point from
 * findNearestScaledDing, and interact then receives that point as the claimed click. The first
 * test sweeps facings and scales, and the second checks walls, reach, off-hull points and NaN.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template name fate_test is used as written rather than with the class
 * name prepended.
 */
@GameTestHolder("immortal_cultivation_ding_models")
@PrefixGameTestTemplate(false)
public final class DingInteractionGameTests {
    private static final BlockPos FORGE = new BlockPos(3, 2, 3);

    @GameTest(template = "fate_test")
    public static void sanyangBodyClicksOpenItsMenuAtNativeAndEnlargedSizes(GameTestHelper h) {
        // Keeps the FORGE column but sits 16 blocks below the build limit. At scale 5 the eye is
        // 1.55 × 5 = 7.75 blocks above the anchor, which still fits under that limit.
        BlockPos anchor = h.absolutePos(FORGE).atY(h.getLevel().getMaxBuildHeight() - 16);
        try (User user = new User(h)) {
            user.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // The 4 horizontal facings times 3 scales give 12 placements, each one replacing
                // the last in the same cell.
                for (int scale : new int[] {1, 2, 5}) {
                    BlockState state = ModBlocks.CHI_JIN_SANYANG_DING.get().defaultBlockState()
                            .setValue(DingBlock.FACING, facing)
                            .setValue(DingBlock.SCALE, scale);
                    h.getLevel().setBlockAndUpdate(anchor, state);
                    DingBlockEntity ding = (DingBlockEntity) h.getLevel().getBlockEntity(anchor);
                    BlockHitResult hit = bodyHit(h, user.player, anchor, state);
                    // assertTrue throws when the check fails, so the hit.getLocation() calls below
                    // run only when a hit at the anchor exists.
                    h.assertTrue(hit != null && hit.getBlockPos().equals(anchor),
                            "Client ray finds the overhanging body at " + facing + " / " + scale);
                    boolean accepted = ScaledDingInteractionSupport.interact(user.player, anchor, hit.getLocation());
                    Vec3 eye = user.player.getEyePosition();
                    Vec3 end = hit.getLocation().add(hit.getLocation().subtract(eye).normalize().scale(0.08));
                    BlockHitResult normalHit = h.getLevel().clip(new ClipContext(
                            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, user.player));
                    h.assertTrue(accepted, "Server accepts the same nearby body hit at " + facing + " / " + scale
                            + "; distance=" + eye.distanceTo(hit.getLocation()) + "; vanilla="
                            + normalHit.getType() + " " + normalHit.getBlockPos()
                            + "; anchor=" + anchor + "; surface=" + hit.getLocation());
                    // The menu pattern variable binds only when a DingMenu is open. The check also
                    // requires the 20 material slots and the open lid.
                    h.assertTrue(user.player.containerMenu instanceof DingMenu menu
                            && menu.usesForge(ding)
                            && menu.materialSlotCount() == 20
                            && ding.isLidOpen(),
                            "Actual right-click opens the correct 20-slot forge and its lid");
                    user.player.closeContainer();
                    // Confirms the lid is closed again before the next facing or scale is placed.
                    h.assertTrue(!ding.isLidOpen(), "Closing the real menu releases its lid viewer");
                }
            }
        } finally {
            // Runs even when an assertion throws. The second argument is the isMoving flag.
            h.getLevel().removeBlock(anchor, false);
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void nativeSanyangBodyClicksStillRespectWallsReachAndActualGeometry(GameTestHelper h) {
        h.setBlock(FORGE, ModBlocks.CHI_JIN_SANYANG_DING.get());
        BlockPos anchor = h.absolutePos(FORGE);
        BlockState state = h.getLevel().getBlockState(anchor);
        try (User user = new User(h)) {
            BlockHitResult hit = bodyHit(h, user.player, anchor, state);
            h.assertTrue(hit != null, "Native-size overhanging body is detectable");
            Vec3 start = user.player.getEyePosition();
            // Puts stone one block up and two blocks north of the anchor, on the side the eye
            // looks from.
            BlockPos wall = anchor.offset(0, 1, -2);
            h.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            h.assertTrue(!ScaledDingInteractionSupport.interact(user.player, anchor, hit.getLocation())
                            && user.player.containerMenu == user.player.inventoryMenu,
                    "A wall blocks an otherwise valid body hit");
            h.getLevel().setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
            // The claimed point is one block east and 0.2 south of the eye. It is within reach but
            // off the hull.
            h.assertTrue(!ScaledDingInteractionSupport.interact(user.player, anchor, start.add(1.0, 0.0, 0.2)),
                    "A nearby claimed point outside the actual hull cannot open the menu");
            // NaN compares false against any bound, so this case requires that such a point is
            // refused.
            h.assertTrue(!ScaledDingInteractionSupport.interact(user.player, anchor, new Vec3(Double.NaN, 0.0, 0.0)),
                    "Invalid coordinates cannot open the menu");
            // Moving the eye 10 blocks further north puts the same hull point beyond the player's
            // interaction range.
            placeEye(user.player, start.add(0.0, 0.0, -10.0));
            h.assertTrue(!ScaledDingInteractionSupport.interact(user.player, anchor, hit.getLocation()),
                    "A valid surface outside interaction reach cannot open the menu");
            placeEye(user.player, start);
            h.assertTrue(ScaledDingInteractionSupport.interact(user.player, anchor, hit.getLocation())
                            && user.player.containerMenu instanceof DingMenu,
                    "The same body click opens normally after the wall is removed");
        }
        h.succeed();
    }

    /**
     * Places the eye 1.5 blocks north of the shape's northmost extent, at 1.55 × scale above the
     * anchor (3.1 at scale 2). It returns the hit found along a due-south ray of interaction-range
     * length, which the callers treat as possibly null.
     */
    private static BlockHitResult bodyHit(GameTestHelper h, ServerPlayer player, BlockPos anchor, BlockState state) {
        int scale = state.getValue(DingBlock.SCALE);
        // bounds() is relative to the anchor, so minZ is negative when the body overhangs the
        // north face.
        AABB bounds = state.getShape(h.getLevel(), anchor).bounds();
        Vec3 start = new Vec3(
                anchor.getX() + 0.5,
                anchor.getY() + 1.55D * scale,
                anchor.getZ() + bounds.minZ - 1.5D);
        placeEye(player, start);
        Vec3 aim = new Vec3(anchor.getX() + 0.5D, start.y, anchor.getZ() + 0.5D);
        // The end point lies exactly one interaction range from the eye. Its squared length is
        // passed as the search limit.
        Vec3 end = start.add(aim.subtract(start).normalize().scale(player.blockInteractionRange()));
        // At scale 1, a vanilla outline clip to the anchor centre must miss, which shows ordinary
        // picking cannot see the body.
        if (scale == 1) {
            BlockHitResult vanilla = h.getLevel().clip(new ClipContext(
                    start, aim, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            h.assertTrue(vanilla.getType() == HitResult.Type.MISS,
                    "The native body lies above the anchor cell and reproduces the original vanilla ray miss");
        }
        return ScaledDingInteractionSupport.findNearestScaledDing(
                h.getLevel(), start, end, CollisionContext.of(player), start.distanceToSqr(end));
    }

    private static void placeEye(ServerPlayer player, Vec3 eye) {
        // setPos takes the feet position, so subtracting the eye height puts getEyePosition
        // exactly at the requested point.
        player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
    }

    private static final class User implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        User(GameTestHelper h) {
            player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                    new GameProfile(UUID.randomUUID(), "sanyang-clicks"), ClientInformation.createDefault());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(new ChannelHandler[] {connection});
            // Constructing the listener attaches it to the player as its connection, and menu
            // opening and closing go through that connection.
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                // Outgoing packets are dropped; the fake player only needs a listener attached.
                @Override
                public void send(Packet<?> packet) {
                }
            };
        }

        @Override
        public void close() {
            // Closes the container before discarding the player, so an open ding menu releases its
            // lid while the player still exists.
            player.closeContainer();
            player.discard();
            channel.close();
        }
    }
}
