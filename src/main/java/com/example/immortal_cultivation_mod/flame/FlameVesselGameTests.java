/*
 * Game tests that drive the flame seeds, the flame vessel item, and the spirit-flame and
 * flame-shot entities through a real ServerPlayer in the fate_test structure, then assert on Qi,
 * cooldowns, entity counts and saved item or entity data. Tests that need a player open a User,
 * which clears a block region, builds a survival ChargingPlayer with a packet listener that
 * discards outgoing packets, and places it two blocks in front of the shared target at local (3,
 * 2, 3). Qi is written directly through ModAttachments before each action. Flames and shots are
 * found by entity queries around the target or within eight blocks of the player, so tests discard
 * what they spawn in finally blocks; otherwise a later query could count leftovers. Charging is
 * simulated either through ChargingPlayer.releaseAfter or by calling use, onUseTick and
 * releaseUsing directly with remaining-tick values.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameVesselGameTests {

    /**
     * ServerPlayer subclass that can end item use as if the button had been held for a chosen
     * number of ticks. It writes the protected useItemRemaining counter inherited from the
     * living-entity base class, which the vanilla release path reads to work out how long the item
     * was used.
     */
    private static final class ChargingPlayer extends ServerPlayer {

        /**
         * Each instance gets a fresh random UUID, so UUID-based lookups and owner checks never
         * match a player from another test, and it gets default client settings.
         */
        ChargingPlayer(GameTestHelper helper) {
            super(helper.getLevel().getServer(),
                    helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "flame-vessel-test"),
                    ClientInformation.createDefault());
        }

        /**
         * Held time is the use duration minus the remaining ticks. With a 72_000-tick duration and
         * heldTicks = 90, useItemRemaining becomes 71_910 before releaseUsingItem fires the item's
         * release logic. This only works while an item is in use, because getUseItem supplies the
         * duration.
         */
        void releaseAfter(int heldTicks) {
            useItemRemaining = getUseItem().getUseDuration(this) - heldTicks;
            releaseUsingItem();
        }
    }

    /**
     * Test fixture that owns one fake player and its embedded network channel; try-with-resources
     * closes both even when an assertion throws.
     */
    private static final class User implements AutoCloseable {
        final ChargingPlayer player;
        final EmbeddedChannel channel;

        User(GameTestHelper helper) {
            // Clear the working area so leftover blocks beside the shared fate_test structure cannot interfere.
            for (BlockPos local : BlockPos.betweenClosed(new BlockPos(2, 2, 0), new BlockPos(6, 6, 6))) {
                helper.setBlock(local, Blocks.AIR);
            }
            // The player is created only after the area is cleared, so its fixed position at local
            // (3, 2, 1) is never inside a leftover block.
            player = new ChargingPlayer(helper);
            // An EmbeddedChannel gives the Connection a live in-memory pipeline without opening a
            // socket.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The vanilla listener constructor registers itself as the player's connection, so the
            // instance does not need to be kept. Overriding send to do nothing drops every packet
            // the server would push to the nonexistent client.
            new ServerGamePacketListenerImpl(
                    player.server,
                    connection,
                    player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                }
            };
            // Survival is the baseline; tests that switch to creative, adventure or spectator
            // either set survival again themselves or rely on the next User.
            player.setGameMode(GameType.SURVIVAL);
            // Standing at local z = 1 puts the player two blocks from the target column at z = 3,
            // close enough for capture range checks and with room for a wall at z = 2.
            player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 1))));
        }

        @Override
        public void close() {
            // The player is discarded before the channel is closed, so nothing tied to the player
            // is left in the level after the test.
            player.discard();
            channel.close();
        }
    }

    /**
     * Simulates right-clicking the top face of the support block: the hit point is the block
     * centre raised by 0.5, which is the centre of its upper face, and the face is UP, so the item
     * places into support.above(). It calls ItemStack.useOn directly, so the test covers the
     * item's own checks rather than the server's interaction manager.
     */
    private static InteractionResult useHeldSeedOn(User user, BlockPos support) {
        return user.player.getMainHandItem().useOn(new UseOnContext(
                user.player,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(support).add(0, 0.5, 0), Direction.UP, support, false)));
    }

    @GameTest(template = "fate_test")
    public static void everyFlameSeedSpawnsCapturableEssenceAndSurvivesVesselSave(GameTestHelper helper) {
        // seeds and kinds are parallel arrays: index i pairs each seed item with the flame kind it
        // must spawn, and expectedModelIndices gives that kind's filled vessel model.
        Item[] seeds = {
                ModItems.CRIMSON_FLAME_SEED.get(), ModItems.EARTH_FLAME_SEED.get(),
                ModItems.WOOD_FLAME_HEART.get(), ModItems.SOLAR_FLAME_SEED.get(),
                ModItems.NETHER_FLAME_SEED.get(), ModItems.THUNDER_FLAME_SEED.get(),
                ModItems.DRAGON_FLAME_SEED.get(), ModItems.HEAVENLY_FLAME_SEED.get()
        };
        FlameKind[] kinds = {
                FlameKind.CRIMSON, FlameKind.EARTH, FlameKind.WOOD, FlameKind.SOLAR,
                FlameKind.NETHER, FlameKind.THUNDER, FlameKind.DRAGON, FlameKind.HEAVENLY
        };
        int[] expectedModelIndices = {1, 2, 3, 4, 5, 6, 7, 8};
        // Fails fast if a flame kind is added or removed, because the parallel arrays below would
        // then no longer cover the catalog.
        helper.assertTrue(FlameKind.values().length == 9,
                "The stable catalog contains mortal fire and all eight captured flame kinds");
        // Collects every spawned flame so the finally block can discard any that were not captured
        // when an assertion fails partway through.
        List<SpiritFlameEntity> spawned = new ArrayList<>();
        try (User user = new User(helper)) {
            BlockPos target = helper.absolutePos(new BlockPos(3, 2, 3));
            BlockPos support = target.below();
            // A stone support is placed so seed use has a solid top face to hit at the target
            // position.
            helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            // The box reaches 0.4 beyond the target block, enough to include a flame spawned there
            // while excluding neighbouring blocks.
            AABB area = new AABB(target).inflate(0.4);
            for (int index = 0; index < seeds.length; index++) {
                // Each iteration relies on the previous capture having removed its flame; a
                // leftover would make the later one-flame count check ambiguous.
                helper.assertTrue(helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area).isEmpty(),
                        "Seed fixture has no existing flame before " + kinds[index]);
                // A stack of two shows consumption as a drop to exactly one. A single item would
                // end as an empty stack, which would not distinguish one consumed item from more.
                ItemStack seed = new ItemStack(seeds[index], 2);
                user.player.setItemInHand(InteractionHand.MAIN_HAND, seed);
                InteractionResult result = useHeldSeedOn(user, support);
                List<SpiritFlameEntity> flames = helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area);
                spawned.addAll(flames);
                helper.assertTrue(result.consumesAction() && seed.getCount() == 1 && flames.size() == 1,
                        "Actual survival seed use spawns one essence and consumes one " + kinds[index]);
                // The UUID is read before capture so the test can check that the vessel stores the
                // same identity rather than a new one.
                SpiritFlameEntity flame = flames.getFirst();
                UUID identity = flame.getUUID();
                helper.assertTrue(flame.kind() == kinds[index],
                        "Registered seed awakens its matching flame kind");

                // A fresh empty vessel is put in the main hand because capture rejects vessels
                // that are not held; see the unheld case in the capture-rejection test.
                ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
                user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
                helper.assertTrue(FlameVesselItem.capture(user.player, vessel, flame) && flame.isRemoved(),
                        "Seed essence can be captured into a held vessel");
                helper.assertTrue(FlameVesselItem.flame(vessel) == kinds[index]
                                && identity.equals(FlameVesselItem.identity(vessel))
                                && FlameVesselItem.flame(vessel).modelIndex() == expectedModelIndices[index],
                        "Capture transfers kind, original UUID, and explicit filled model index");
                // save returns a generic Tag; the cast assumes an item stack serializes to a
                // compound, which parseOptional then reads back through the same registry access.
                CompoundTag saved = (CompoundTag) vessel.save(helper.getLevel().registryAccess());
                ItemStack loaded = ItemStack.parseOptional(helper.getLevel().registryAccess(), saved);
                helper.assertTrue(FlameVesselItem.flame(loaded) == kinds[index]
                                && identity.equals(FlameVesselItem.identity(loaded))
                                && FlameVesselItem.flame(loaded).modelIndex() == expectedModelIndices[index],
                        "Serialized vessel keeps seed kind, UUID, and explicit model index");
            }
        } finally {
            // Entity::discard also runs on flames that were already removed by capture, so the
            // whole list can be cleared without checking each state.
            spawned.forEach(Entity::discard);
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void flameSeedsKeepCreativeStacksAndRejectOccupiedOrProtectedTargets(GameTestHelper helper) {
        // target and area are declared outside the try so the finally block can clean up the
        // target even if User setup or an assertion fails.
        BlockPos target = helper.absolutePos(new BlockPos(3, 2, 3));
        AABB area = new AABB(target).inflate(0.4);
        try (User user = new User(helper)) {
            BlockPos support = target.below();
            helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            ItemStack seed = new ItemStack(ModItems.THUNDER_FLAME_SEED.get(), 2);
            user.player.setItemInHand(InteractionHand.MAIN_HAND, seed);
            // Creative mode is set after the item is placed in hand and before use, so the first
            // use must spawn a flame while leaving the count at 2.
            user.player.setGameMode(GameType.CREATIVE);
            InteractionResult result = useHeldSeedOn(user, support);
            List<SpiritFlameEntity> flames = helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area);
            helper.assertTrue(result.consumesAction() && seed.getCount() == 2 && flames.size() == 1
                            && flames.getFirst().kind() == FlameKind.THUNDER,
                    "Creative seed use spawns matching essence without consuming the seed");
            SpiritFlameEntity flame = flames.getFirst();

            // The second use aims at the same support while the thunder flame still stands there;
            // it must return FAIL, keep both seeds and leave exactly one flame.
            helper.assertTrue(useHeldSeedOn(user, support) == InteractionResult.FAIL
                            && seed.getCount() == 2 && flame.isAlive()
                            && helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area).size() == 1,
                    "An existing essence prevents duplicate placement and preserves stack and source");
            // The existing flame is removed so the next cases test only the solid-block and
            // build-permission rules.
            flame.discard();

            user.player.setGameMode(GameType.SURVIVAL);
            // Stone now fills the target cell above the support, so placement fails because the
            // space is not empty, even in survival, where a success would have consumed a seed.
            helper.getLevel().setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
            helper.assertTrue(useHeldSeedOn(user, support) == InteractionResult.FAIL
                            && seed.getCount() == 2
                            && helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area).isEmpty(),
                    "Solid targets reject seed placement without consumption or an essence");

            // The target is cleared again so the adventure case fails only because of build
            // permission.
            helper.getLevel().setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
            user.player.setGameMode(GameType.ADVENTURE);
            // The assertion first confirms adventure mode cleared mayBuild, then accepts any
            // result that does not consume the action, not only FAIL.
            helper.assertTrue(!user.player.getAbilities().mayBuild
                            && !useHeldSeedOn(user, support).consumesAction()
                            && seed.getCount() == 2
                            && helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area).isEmpty(),
                    "Adventure build protection preserves seed stack and entity count");
        } finally {
            // Removes any flame and stone left at the target whichever assertion failed, so the
            // shared fate_test area is clean for other tests.
            helper.getLevel().getEntitiesOfClass(SpiritFlameEntity.class, area).forEach(Entity::discard);
            helper.getLevel().setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
        }
        helper.succeed();
    }

    /**
     * The 40-tick timeout covers the two-tick delay before the release phase runs.
     */
    @GameTest(template = "fate_test", timeoutTicks = 40)
    public static void everyFlameTransfersIdentityWithoutDuplicationAndSurvivesSave(GameTestHelper helper) {
        // User is not opened with try-with-resources because the delayed release lambda must still
        // use the player after this method returns. The catch block closes it only if setup
        // throws, and the lambda's try-with-resources closes it otherwise.
        User user = new User(helper);
        ArrayList<ItemStack> vessels = new ArrayList<>();
        ArrayList<UUID> identities = new ArrayList<>();
        try {
            // offset moves each spawn 0.15 blocks along x, so consecutive flames do not share a
            // position.
            int offset = 0;
            // The special filter skips every kind for which special() is false; only special kinds
            // are spawned and captured here.
            for (FlameKind kind : FlameKind.values()) {
                if (!kind.special()) {
                    continue;
                }
                ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
                user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
                Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 3)))
                        .add(offset++ * 0.15, 0.1, 0);
                SpiritFlameEntity flame = SpiritFlameEntity.spawn(helper.getLevel(), pos, kind);
                // Magic damage of 100_000 would kill an ordinary entity; hurt must return false
                // for the special flame, and the null check covers a failed spawn.
                helper.assertTrue(flame != null && !flame.hurt(helper.getLevel().damageSources().magic(), 100_000),
                        "Special flame cannot be killed by damage");
                UUID id = flame.getUUID();
                helper.assertTrue(FlameVesselItem.capture(user.player, vessel, flame), "Empty held vessel captures " + kind);
                helper.assertTrue(flame.isRemoved()
                                && FlameVesselItem.flame(vessel) == kind
                                && id.equals(FlameVesselItem.identity(vessel)),
                        "Capture atomically transfers kind and original UUID");
                // Each vessel goes through a save/parse round trip, and the parsed copy is what
                // gets released later, so the release phase works only from serialized data.
                ItemStack loaded = ItemStack.parseOptional(helper.getLevel().registryAccess(),
                        (CompoundTag) vessel.save(helper.getLevel().registryAccess()));
                helper.assertTrue(FlameVesselItem.flame(loaded) == kind
                                && id.equals(FlameVesselItem.identity(loaded)),
                        "Vessel survives item serialization");
                // vessels and identities stay index-aligned so the release loop can look each
                // released entity up by its original UUID.
                vessels.add(loaded);
                identities.add(id);
            }
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
        // A few ticks later, release each reloaded vessel and check that the essence keeps its identity and kind.
        helper.runAfterDelay(2, () -> {
            try (User ignored = user) {
                for (int index = 0; index < vessels.size(); index++) {
                    ItemStack vessel = vessels.get(index);
                    // The expected kind is read from the vessel before release, because a
                    // successful release must empty it.
                    FlameKind expectedKind = FlameVesselItem.flame(vessel);
                    user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
                    // Releases target local z = 4, spaced 0.15 blocks apart, away from the capture
                    // spot at z = 3.
                    Vec3 releasePos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 4)))
                            .add(index * 0.15, 0.1, 0);
                    helper.assertTrue(FlameVesselItem.release(user.player, vessel, releasePos) && FlameVesselItem.flame(vessel) == null,
                            "Release empties vessel only after entity spawn succeeds");
                    // Looking the entity up by the stored UUID proves release reused the captured
                    // identity; a newly generated UUID would make this lookup return null.
                    Entity entity = helper.getLevel().getEntity(identities.get(index));
                    helper.assertTrue(entity instanceof SpiritFlameEntity released && released.kind() == expectedKind,
                            "Released essence keeps original UUID and kind");
                    // saveWithoutId and load on a separate new entity imitate a chunk save and
                    // reload, checking that kind and UUID both come back.
                    CompoundTag saved = entity.saveWithoutId(new CompoundTag());
                    SpiritFlameEntity reloaded = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), helper.getLevel());
                    reloaded.load(saved);
                    helper.assertTrue(reloaded.kind() == expectedKind && reloaded.getUUID().equals(entity.getUUID()),
                            "Entity state survives server-save serialization");
                    // The vessel was emptied by the first release, so a second release from the
                    // same stack must return false rather than spawn a copy.
                    helper.assertTrue(!FlameVesselItem.release(user.player, vessel, releasePos),
                            "Repeated release cannot duplicate essence");
                    entity.discard();
                }
                helper.succeed();
            }
        });
    }

    @GameTest(template = "fate_test")
    public static void captureRejectsFullUnheldRemoteBlockedAndSpectatorVessels(GameTestHelper helper) {
        // The player stays at local (3, 2, 1) while the flame is at (3, 2, 3), so capture starts
        // within range and with a clear line before each rejection case changes one condition.
        try (User user = new User(helper)) {
            ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
            Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 3))).add(0, 0.1, 0);
            SpiritFlameEntity flame = SpiritFlameEntity.spawn(helper.getLevel(), pos, FlameKind.CRIMSON);

            // The vessel is not yet in any hand, so capture must fail even though the flame is in
            // range.
            helper.assertTrue(!FlameVesselItem.capture(user.player, vessel, flame),
                    "Unheld vessel cannot capture from inventory or forged packets");
            user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
            // Filling with SOLAR and a random UUID makes the held vessel full. The call with nulls
            // after the assertion empties it again for the remaining cases.
            FlameVesselItem.fill(vessel, FlameKind.SOLAR, UUID.randomUUID());
            helper.assertTrue(!FlameVesselItem.capture(user.player, vessel, flame) && flame.isAlive(),
                    "Full vessel cannot overwrite or destroy essence");
            FlameVesselItem.fill(vessel, null, null);

            // The game mode is set back to survival right after the spectator check, so only one
            // condition differs from the passing setup at a time.
            user.player.setGameMode(GameType.SPECTATOR);
            helper.assertTrue(!FlameVesselItem.capture(user.player, vessel, flame), "Spectators cannot capture");
            user.player.setGameMode(GameType.SURVIVAL);

            // Moving the flame 10 blocks along z puts it far out of reach; it is moved back before
            // the wall case.
            flame.setPos(pos.add(0, 0, 10));
            helper.assertTrue(!FlameVesselItem.capture(user.player, vessel, flame), "Remote capture rejected");
            flame.setPos(pos);

            // Two stacked stone blocks at local z = 2 stand between the player at z = 1 and the
            // flame at z = 3, blocking the line at both foot and head height.
            BlockPos wall = helper.absolutePos(new BlockPos(3, 3, 2));
            helper.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            helper.getLevel().setBlockAndUpdate(wall.below(), Blocks.STONE.defaultBlockState());
            helper.assertTrue(!FlameVesselItem.capture(user.player, vessel, flame),
                    "Flames cannot be captured through solid walls");
            // After all the rejections the vessel must still be empty and the flame alive, which
            // shows that a failed capture changes neither side.
            helper.assertTrue(FlameVesselItem.flame(vessel) == null && flame.isAlive(),
                    "Rejected captures preserve source and empty vessel");
            flame.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void shotsSpendQiOnceKeepEssenceAndRespectCooldown(GameTestHelper helper) {
        try (User user = new User(helper)) {
            FlameKind[] kinds = {
                    FlameKind.CRIMSON, FlameKind.EARTH, FlameKind.WOOD, FlameKind.SOLAR,
                    FlameKind.NETHER, FlameKind.THUNDER, FlameKind.DRAGON, FlameKind.HEAVENLY
            };
            // Costs are parallel to kinds. The test expects each to equal
            // FlameVesselItem.shotCost, for example CRIMSON at 50 and HEAVENLY at 4_000.
            int[] costs = {50, 150, 300, 500, 800, 1_500, 2_500, 4_000};
            // Shots are matched by owner inside an 8-block box around the player, so projectiles
            // from other sources nearby are not counted.
            Supplier<List<FlameShotEntity>> ownShots = () -> helper.getLevel().getEntitiesOfClass(
                    FlameShotEntity.class,
                    user.player.getBoundingBox().inflate(8),
                    shot -> shot.getOwner() == user.player);
            try {
                for (int index = 0; index < kinds.length; index++) {
                    FlameKind kind = kinds[index];
                    int cost = costs[index];
                    helper.assertTrue(FlameVesselItem.shotCost(kind) == cost,
                            "Shot cost is ten percent of its flame grade's base maximum Qi: " + kind);

                    ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
                    UUID identity = UUID.randomUUID();
                    FlameVesselItem.fill(vessel, kind, identity);
                    // A snapshot of the vessel's custom data is taken after filling; every later
                    // step compares against it to show that firing never changes or empties the
                    // stored essence.
                    CompoundTag savedData = vessel.get(DataComponents.CUSTOM_DATA).copyTag();
                    user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
                    user.player.setGameMode(GameType.SURVIVAL);
                    // Clears any cooldown left from the previous kind's final shot, so each kind
                    // starts able to fire.
                    user.player.getCooldowns().removeCooldown(vessel.getItem());

                    // Qi set to cost - 1, for example 49 for CRIMSON, is the largest amount that
                    // must still be refused.
                    ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(cost - 1));
                    helper.assertTrue(!FlameVesselItem.shoot(user.player, vessel)
                                    && ModAttachments.getData(user.player).qi() == cost - 1
                                    && ownShots.get().isEmpty()
                                    && !user.player.getCooldowns().isOnCooldown(vessel.getItem())
                                    && savedData.equals(vessel.get(DataComponents.CUSTOM_DATA).copyTag()),
                            "One Qi below the cost preserves Qi, vessel data and cooldown without spawning: " + kind);

                    // Exactly cost Qi must be enough to fire, and the assertion below then expects
                    // Qi to reach 0, meaning the cost is deducted once.
                    ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(cost));
                    helper.assertTrue(FlameVesselItem.shoot(user.player, vessel),
                            "The exact Qi budget fires a real projectile: " + kind);
                    List<FlameShotEntity> shots = ownShots.get();
                    helper.assertTrue(ModAttachments.getData(user.player).qi() == 0
                                    && shots.size() == 1 && shots.getFirst().kind() == kind
                                    && user.player.getCooldowns().isOnCooldown(vessel.getItem())
                                    && FlameVesselItem.flame(vessel) == kind
                                    && identity.equals(FlameVesselItem.identity(vessel))
                                    && savedData.equals(vessel.get(DataComponents.CUSTOM_DATA).copyTag()),
                            "One successful shot spends the exact cost once and keeps the original essence: " + kind);

                    // Qi is refilled to the full cost so the only reason left for refusal is the
                    // cooldown started by the previous shot.
                    ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(cost));
                    helper.assertTrue(!FlameVesselItem.shoot(user.player, vessel)
                                    && ModAttachments.getData(user.player).qi() == cost
                                    && ownShots.get().size() == 1
                                    && savedData.equals(vessel.get(DataComponents.CUSTOM_DATA).copyTag()),
                            "Cooldown blocks a second affordable shot without charging Qi or spawning: " + kind);
                    // The cooldown is cleared so the creative shot below tests the Qi exemption
                    // rather than the cooldown.
                    user.player.getCooldowns().removeCooldown(vessel.getItem());

                    user.player.setGameMode(GameType.CREATIVE);
                    ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(0));
                    // In creative with 0 Qi the shot must succeed and Qi stay at 0. The owned shot
                    // count rises from 1 to 2 because the survival shot is still alive.
                    helper.assertTrue(FlameVesselItem.shoot(user.player, vessel)
                                    && ModAttachments.getData(user.player).qi() == 0
                                    && ownShots.get().size() == 2
                                    && ownShots.get().stream().allMatch(shot -> shot.kind() == kind)
                                    && savedData.equals(vessel.get(DataComponents.CUSTOM_DATA).copyTag()),
                            "Creative mode fires the matching flame without Qi or essence consumption: " + kind);
                    // The creative shot has started a new cooldown, which blocks an immediate
                    // second creative shot.
                    helper.assertTrue(!FlameVesselItem.shoot(user.player, vessel)
                                    && ownShots.get().size() == 2
                                    && ModAttachments.getData(user.player).qi() == 0,
                            "Creative shots also respect the shared cooldown: " + kind);
                    // Discards this kind's shots so the next kind's count checks start from zero.
                    ownShots.get().forEach(Entity::discard);
                }
            } finally {
                ownShots.get().forEach(Entity::discard);
                // Clears the cooldown on the vessel item even if an assertion threw mid-loop.
                user.player.getCooldowns().removeCooldown(ModItems.FLAME_VESSEL.get());
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void vesselChargesUntilReleaseAndCapsPowerForEveryFlame(GameTestHelper helper) {
        try (User user = new User(helper)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            for (FlameKind kind : FlameKind.values()) {
                if (!kind.special()) {
                    continue;
                }
                ItemStack vessel = new ItemStack(item);
                UUID identity = UUID.randomUUID();
                FlameVesselItem.fill(vessel, kind, identity);
                // The off hand is used to show charging works from either hand, not only the main
                // hand.
                user.player.setItemInHand(InteractionHand.OFF_HAND, vessel);

                // These held durations test the multiplier limits: 0 and 4 ticks give 1, 47 gives
                // 2, and 90 and 100 give 3, so holding longer than 90 ticks does not raise power
                // further.
                for (int held : new int[]{0, 4, 47, 90, 100}) {
                    int expectedMultiplier = held <= 4 ? 1 : held == 47 ? 2 : 3;
                    // Qi is set to exactly the scaled cost, for example SOLAR at 500 held 47 ticks
                    // needs 1_000, so the later check that Qi reaches 0 shows one scaled charge.
                    int cost = FlameVesselItem.shotCost(kind) * expectedMultiplier;
                    // Each held value starts without the cooldown left by the previous release.
                    user.player.getCooldowns().removeCooldown(item);
                    ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(cost));
                    // Starting use must take the action and begin item use without spending Qi
                    // yet, because the full Qi is still present afterwards.
                    helper.assertTrue(item.use(helper.getLevel(), user.player, InteractionHand.OFF_HAND)
                                    .getResult().consumesAction()
                                    && user.player.isUsingItem()
                                    && ModAttachments.getData(user.player).qi() == cost,
                            "Starting offhand charge retains Qi and starts item use: " + kind);
                    helper.assertTrue(helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                            user.player.getBoundingBox().inflate(8), shot -> shot.getOwner() == user.player).isEmpty(),
                            "Holding use does not fire early");
                    // releaseAfter sets the remaining ticks so the item sees exactly held ticks of
                    // charging before it fires.
                    user.player.releaseAfter(held);
                    List<FlameShotEntity> shots = helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                            user.player.getBoundingBox().inflate(8), shot -> shot.getOwner() == user.player);
                    try {
                        helper.assertTrue(shots.size() == 1
                                        && shots.getFirst().kind() == kind
                                        && shots.getFirst().powerMultiplier() == expectedMultiplier
                                        && ModAttachments.getData(user.player).qi() == 0
                                        && !user.player.isUsingItem()
                                        && user.player.getCooldowns().isOnCooldown(item)
                                        && identity.equals(FlameVesselItem.identity(vessel)),
                                "Release fires exactly one scaled shot, charges once and retains essence: "
                                        + kind + "/" + held);
                        // A second release after use has already ended must not fire again; the
                        // count stays at the one shot from the first release.
                        user.player.releaseUsingItem();
                        helper.assertTrue(helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                                        user.player.getBoundingBox().inflate(8),
                                        shot -> shot.getOwner() == user.player).size() == 1,
                                "Repeated release cannot duplicate a shot");
                    } finally {
                        shots.forEach(Entity::discard);
                    }
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void chargedVesselRechecksQiHeldStackAndLivingStateAtRelease(GameTestHelper helper) {
        try (User user = new User(helper)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            // Six scenarios each break one condition between starting the charge and releasing it;
            // everything else is reset at the top of each pass.
            for (int scenario = 0; scenario < 6; scenario++) {
                ItemStack vessel = new ItemStack(item);
                FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
                user.player.setGameMode(GameType.SURVIVAL);
                user.player.setHealth(user.player.getMaxHealth());
                user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
                user.player.getCooldowns().removeCooldown(item);
                // 150 Qi is exactly the cost of a full CRIMSON charge, since the 50 base cost
                // times multiplier 3 at 90 held ticks is 150.
                ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(150));
                item.use(helper.getLevel(), user.player, InteractionHand.MAIN_HAND);

                switch (scenario) {
                    // Dropping Qi to 149 after the charge started makes the release one Qi short.
                    case 0 -> ModAttachments.setData(user.player,
                            ModAttachments.getData(user.player).withQi(149));
                    // A copy replaces the held stack, so the stack in hand at release is no longer
                    // the instance the charge started on.
                    case 1 -> user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel.copy());
                    // Emptying the vessel mid-charge leaves it with no flame to fire.
                    case 2 -> FlameVesselItem.fill(vessel, null, null);
                    case 3 -> user.player.setGameMode(GameType.SPECTATOR);
                    case 4 -> user.player.setHealth(0);
                    case 5 -> user.player.stopUsingItem();
                    default -> {
                    }
                }
                // Qi is read after the scenario change, so scenario 0 is compared against 149
                // rather than 150.
                int before = ModAttachments.getData(user.player).qi();
                // Some scenarios may already have ended item use; in that case releaseUsing is
                // called directly with 71910 remaining ticks, which is 90 held under the 72_000 -
                // held convention used below.
                if (user.player.isUsingItem()) {
                    user.player.releaseAfter(90);
                } else {
                    item.releaseUsing(vessel, helper.getLevel(), user.player, 71910);
                }
                // Every invalid case must leave Qi unchanged, start no cooldown, and spawn no
                // owned shot.
                helper.assertTrue(ModAttachments.getData(user.player).qi() == before
                                && !user.player.getCooldowns().isOnCooldown(item)
                                && helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                                user.player.getBoundingBox().inflate(8),
                                shot -> shot.getOwner() == user.player).isEmpty(),
                        "Invalid or unaffordable release spends nothing and creates no projectile: " + scenario);
            }

            // A full creative charge still fires without spending Qi.
            user.player.setHealth(user.player.getMaxHealth());
            user.player.setGameMode(GameType.CREATIVE);
            ItemStack vessel = new ItemStack(item);
            FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
            user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
            // Qi is set to 0 so any deduction or refusal in creative would fail the assertions
            // below.
            ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(0));
            item.use(helper.getLevel(), user.player, InteractionHand.MAIN_HAND);
            // 90 held ticks is a full charge, so the single shot must report charge 1.0.
            user.player.releaseAfter(90);
            List<FlameShotEntity> shots = helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                    user.player.getBoundingBox().inflate(8), shot -> shot.getOwner() == user.player);
            try {
                helper.assertTrue(shots.size() == 1
                                && shots.getFirst().charge() == 1.0F
                                && ModAttachments.getData(user.player).qi() == 0,
                        "Creative charging keeps the Qi exemption");
            } finally {
                shots.forEach(Entity::discard);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void flarePlacesMatchingFireAndProtectionCanCancel(GameTestHelper helper) {
        try (User user = new User(helper)) {
            FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.getLevel());
            shot.setOwner(user.player);
            shot.setKind(FlameKind.WOOD);
            BlockPos support = helper.absolutePos(new BlockPos(3, 2, 4));
            helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            BlockPos pos = support.above();

            Consumer<BlockEvent.EntityPlaceEvent> protection = event -> {
                if (event.getEntity() == user.player && event.getPos().equals(pos)) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(protection);
            try {
                helper.assertTrue(!shot.placeFire(pos, Direction.UP)
                                && helper.getLevel().getBlockState(pos).isAir(),
                        "Cancelled placement rolls back projectile fire");
            } finally {
                NeoForge.EVENT_BUS.unregister(protection);
            }

            helper.assertTrue(shot.placeFire(pos, Direction.UP)
                            && helper.getLevel().getBlockState(pos).is(FlameKind.WOOD.block()),
                    "Flare creates vessel's actual forge fire");
            helper.assertTrue(!shot.placeFire(pos, Direction.UP), "Flare cannot overwrite occupied blocks");

            user.player.getAbilities().mayBuild = false;
            BlockPos other = pos.east();
            helper.getLevel().setBlockAndUpdate(other.below(), Blocks.STONE.defaultBlockState());
            helper.assertTrue(!shot.placeFire(other, Direction.UP), "Adventure/build protection prevents fire");

            CompoundTag tag = shot.saveWithoutId(new CompoundTag());
            FlameShotEntity loaded = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), helper.getLevel());
            loaded.load(tag);
            helper.assertTrue(loaded.kind() == FlameKind.WOOD, "Projectile saves its flame kind");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void survivalVesselRecipeAndInvalidDataStaySafe(GameTestHelper helper) {
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                ItemStack.EMPTY, new ItemStack(Items.COPPER_INGOT), ItemStack.EMPTY,
                new ItemStack(Items.GLASS), ItemStack.EMPTY, new ItemStack(Items.GLASS),
                ItemStack.EMPTY, new ItemStack(Items.GLASS), ItemStack.EMPTY));
        RecipeHolder<CraftingRecipe> recipe = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow();
        ItemStack vessel = recipe.value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(recipe.id().equals(ResourceLocation.fromNamespaceAndPath(
                        "immortal_cultivation_mod", "flame_vessel"))
                        && vessel.is(ModItems.FLAME_VESSEL.get())
                        && vessel.getMaxStackSize() == 1
                        && FlameVesselItem.flame(vessel) == null,
                "Survival recipe creates one empty nonstacking vessel");

        CompoundTag tag = new CompoundTag();
        CompoundTag unknown = new CompoundTag();
        unknown.putString("kind", "missing_fire");
        tag.put("immortal_cultivation_mod.flame_vessel", unknown);
        tag.putString("unrelated", "preserved");
        vessel.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        helper.assertTrue(FlameVesselItem.flame(vessel) == null, "Unknown flame IDs cannot activate arbitrary fire");
        FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
        FlameVesselItem.fill(vessel, null, null);
        helper.assertTrue(vessel.get(DataComponents.CUSTOM_DATA).copyTag().getString("unrelated").equals("preserved"),
                "Release preserves unrelated item metadata");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void fullChargeAutoLaunchesOnceAfterCoreExposure(GameTestHelper helper) {
        try (User user = new User(helper)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            ItemStack vessel = new ItemStack(item);
            FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
            user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
            // 300 Qi is twice the 150 full-charge cost, so the later check for 150 remaining shows
            // the cost was paid exactly once.
            ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(300));

            item.use(helper.getLevel(), user.player, InteractionHand.MAIN_HAND);
            // 71911 remaining ticks means 89 held under the 72_000 - held convention, one tick
            // short of full charge, so use must continue with no shot yet.
            item.onUseTick(helper.getLevel(), user.player, vessel, 71911);
            helper.assertTrue(user.player.isUsingItem() && helper.getLevel().getEntitiesOfClass(
                            FlameShotEntity.class, user.player.getBoundingBox().inflate(8),
                            shot -> shot.getOwner() == user.player).isEmpty(),
                    "Final core exposure happens before launch");

            // Further use ticks and a release after full charge must not fire a second shot.
            item.onUseTick(helper.getLevel(), user.player, vessel, 71910);
            // The 71910 tick above reached 90 held ticks, the full charge; this tick and the
            // release that follows must not add a second shot.
            item.onUseTick(helper.getLevel(), user.player, vessel, 71909);
            user.player.releaseUsingItem();

            List<FlameShotEntity> shots = helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                    user.player.getBoundingBox().inflate(8), shot -> shot.getOwner() == user.player);
            try {
                helper.assertTrue(shots.size() == 1 && shots.getFirst().charge() == 1.0F
                                && !user.player.isUsingItem()
                                && ModAttachments.getData(user.player).qi() == 150,
                        "Full 4.5-second charge fires and pays once; subsequent use/release cannot duplicate it");
                // Speed below 0.6 blocks per tick shows the charged shot starts slowly.
                helper.assertTrue(shots.getFirst().getDeltaMovement().length() < 0.6,
                        "Charged projectile launches slowly before acceleration");
            } finally {
                shots.forEach(Entity::discard);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void chargeEffectsWaitSixTicksAndRequireCurrentShotQi(GameTestHelper helper) {
        // Pure checks on the static charge helpers, so no player or User is needed.
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) {
                continue;
            }
            // Held values 0 to 5 must show no effects even with unlimited Qi and the creative flag
            // set; 6 ticks is the first allowed value.
            for (int held = 0; held < 6; held++) {
                helper.assertTrue(
                        !FlameVesselItem.chargeEffectsReady(kind, held, Integer.MAX_VALUE, true),
                        "Even creative charges show no effects before 0.3 seconds");
            }
            // 6 is the first ready tick, 47 is mid-charge, and 89 and 90 are just below and at
            // full charge.
            for (int held : new int[] { 6, 47, 89, 90 }) {
                // The cost comes from the same chargedShotCost and chargeFraction helpers the item
                // uses, so the pair cost and cost - 1 checks the exact affordability threshold at
                // each held value.
                int cost = FlameVesselItem.chargedShotCost(kind, FlameVesselItem.chargeFraction(held));
                helper.assertTrue(FlameVesselItem.chargeEffectsReady(kind, held, cost, false)
                                && !FlameVesselItem.chargeEffectsReady(kind, held, cost - 1, false)
                                && FlameVesselItem.chargeEffectsReady(kind, held, 0, true),
                        "VFX use current charge cost for every flame; creative keeps its Qi exemption");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void unaffordableChargeStopsBeforeEffectsAndCannotFireOnRelease(GameTestHelper helper) {
        try (User user = new User(helper)) {
            FlameVesselItem item = ModItems.FLAME_VESSEL.get();
            ItemStack vessel = new ItemStack(item);
            FlameVesselItem.fill(vessel, FlameKind.CRIMSON, UUID.randomUUID());
            user.player.setItemInHand(InteractionHand.MAIN_HAND, vessel);

            // For each held value the charge starts at 150 Qi, and then Qi drops to one below that
            // point's charge cost before the use tick runs.
            for (int held : new int[] { 6, 47, 90 }) {
                ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(150));
                item.use(helper.getLevel(), user.player, InteractionHand.MAIN_HAND);
                int qi = FlameVesselItem.chargedShotCost(FlameKind.CRIMSON,
                        FlameVesselItem.chargeFraction(held)) - 1;
                ModAttachments.setData(user.player, ModAttachments.getData(user.player).withQi(qi));
                // Passing 72_000 - held as the remaining ticks makes onUseTick see the charge at
                // exactly held ticks.
                item.onUseTick(helper.getLevel(), user.player, vessel, 72_000 - held);
                helper.assertTrue(!user.player.isUsingItem(), "Server stops unaffordable charge immediately");
                // The late release uses the same remaining ticks, so any shot it fired would be
                // priced at the same unaffordable cost.
                item.releaseUsing(vessel, helper.getLevel(), user.player, 72_000 - held);
                helper.assertTrue(ModAttachments.getData(user.player).qi() == qi
                                && !user.player.getCooldowns().isOnCooldown(item)
                                && helper.getLevel().getEntitiesOfClass(FlameShotEntity.class,
                                user.player.getBoundingBox().inflate(8),
                                shot -> shot.getOwner() == user.player).isEmpty(),
                        "Aborted charge spends no Qi, starts no cooldown, and cannot fire on late release");
            }
        }
        helper.succeed();
    }
}
