/*
 * Loads the mod's ritual patterns from the test classpath through its own reload listener, then
 * checks how a blank center reacts when struck with the ritual dagger. Setup posts
 * AddReloadListenerEvent, finds CenterRitualManager.INSTANCE among the listeners and runs it on
 * this thread over a ResourceManager that walks the data folder. Each test builds a frost
 * formation of four circles, may add a stray circle, posts a left-click event with the dagger, and
 * then checks the center's type and whether its circles remain.
 */
package com.example.immortal_cultivation_mod.magicritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.center.CenterRitualManager;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A blank center struck with the ritual dagger becomes the type whose datapack pattern its circles form. */
class FormationCenterTest {
    /**
     * Every formation is centred here; the circles sit two blocks out along each horizontal axis.
     */
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    /**
     * An empty implementation that leans on the interface's default methods, enough for the reload
     * call.
     */
    private static final ProfilerFiller PROFILER = new ProfilerFiller() { };

    /** Lists data/<namespace>/<directory>/... files from the classpath, as a datapack would. */
    private static final ResourceManager CLASSPATH = new ResourceManager() {
        // Only listResources is filled in, the one lookup the ritual listener is expected to make
        // here.
        @Override
        public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
            // A TreeMap hands the listener its files sorted by id, so loading order does not
            // depend on the file system.
            Map<ResourceLocation, Resource> found = new TreeMap<>();
            try {
                // Locates data/immortal_cultivation_mod as a class-path resource and steps up to
                // data, so every namespace folder beneath it is walked; this needs the resources
                // on disk, as a path made from the URI.
                Path data = Path.of(getClass().getClassLoader().getResource("data/immortal_cultivation_mod").toURI()).getParent();
                try (Stream<Path> files = Files.walk(data)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        Path relative = data.relativize(file);
                        // The first path segment is the namespace and the rest the path, e.g.
                        // immortal_cultivation_mod/x/frost.json becomes
                        // immortal_cultivation_mod:x/frost.json; backslashes become slashes on
                        // Windows.
                        String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(), path);
                        // The trailing slash keeps a directory named foo from matching foobar; the
                        // supplier opens the file only when the listener reads it.
                        if (path.startsWith(directory + "/") && filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                    });
                }
            } catch (Exception exception) {
                // Any failure walking or resolving the folder stops setup rather than loading a
                // partial set.
                throw new IllegalStateException(exception);
            }
            return found;
        }
    };

    @BeforeAll
    static void loadRituals() throws Exception {
        ModTestSupport.start();
        // The server asks the mod for its reload listeners, then runs the ritual listener over the data.
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // Setup fails with orElseThrow if the ritual manager is not among the registered
        // listeners.
        PreparableReloadListener listener = event.getListeners().stream()
                .filter(CenterRitualManager.INSTANCE::equals).findFirst().orElseThrow();
        // With completedFuture as the barrier and Runnable::run for both executors, preparing and
        // applying finish on this thread before join returns.
        listener.reload(CompletableFuture::completedFuture, CLASSPATH, PROFILER, PROFILER, Runnable::run, Runnable::run).join();
    }

    @Test
    void frostPatternTurnsTheCenterIntoFrostAndConsumesItsCircles() {
        // Each test builds its own server and overworld for its formation.
        ServerLevel level = new MinecraftServer().overworld();
        MagicCenterBlockEntity center = frostFormation(level);
        strikeWithDagger(level);

        // The frost type is chosen, and the match uses up all four circles, leaving air.
        assertEquals(MagicCenterTypeRegistry.FROST, center.getCenterTypeId());
        for (BlockPos circle : new BlockPos[] {CENTER.east(2), CENTER.west(2), CENTER.south(2), CENTER.north(2)}) {
            assertTrue(level.getBlockState(circle).isAir(), "consumed circle " + circle);
        }
    }

    @Test
    void aStrayCircleInsideThePatternBreaksTheMatch() {
        ServerLevel level = new MinecraftServer().overworld();
        MagicCenterBlockEntity center = frostFormation(level);
        // This spot lies inside the square the four circles span, so the pattern no longer matches
        // exactly.
        circle(level, CENTER.offset(1, 0, 1), CircleType.ATTACK);
        strikeWithDagger(level);

        // On a failed match the center keeps no type and the circles are left in place.
        assertTrue(center.isBlank());
        assertTrue(level.getBlockState(CENTER.east(2)).is(ModBlocks.MAGIC_CIRCLE_BLOCK.get()), "circles stay");
    }

    /** frost.json: defense circles two blocks east and west, regeneration two blocks south and north. */
    private static MagicCenterBlockEntity frostFormation(ServerLevel level) {
        level.setBlock(CENTER, ModBlocks.MAGIC_CENTER_BLOCK.get().defaultBlockState(), 3);
        circle(level, CENTER.east(2), CircleType.DEFENSE);
        circle(level, CENTER.west(2), CircleType.DEFENSE);
        circle(level, CENTER.south(2), CircleType.REGENERATION);
        circle(level, CENTER.north(2), CircleType.REGENERATION);
        // Checked blank before the strike, so a typed center afterwards can only come from the
        // dagger.
        MagicCenterBlockEntity center = (MagicCenterBlockEntity) level.getBlockEntity(CENTER);
        assertTrue(center.isBlank());
        return center;
    }

    private static void circle(ServerLevel level, BlockPos pos, CircleType type) {
        // The circle's kind is carried as a block-state property on one shared block.
        level.setBlock(pos, ModBlocks.MAGIC_CIRCLE_BLOCK.get().defaultBlockState().setValue(MagicCircleBlock.CIRCLE_TYPE, type), 3);
    }

    /** The left click a player with the ritual dagger makes on the center. */
    private static void strikeWithDagger(ServerLevel level) {
        // The dagger must be in the main hand, the hand this click event is made with.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "formation-master"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RITUAL_DAGGER.get()));
        // Posted straight to the event bus as the start of a left click on the center's top face.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, CENTER, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
    }
}
