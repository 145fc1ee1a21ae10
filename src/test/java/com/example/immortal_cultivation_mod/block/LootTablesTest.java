/*
 * Breaks blocks and kills a mob the way a player would, through player.gameMode.destroyBlock and a
 * player-attack damage source, then counts the ItemEntity drops around the spot. One server level
 * and one FakePlayer, created in the BeforeAll, serve every test, and most tests reuse POS. Each
 * count is therefore filtered to the single item it names. The sect test registers a small_sect1
 * structure start around a distant block and checks that a new player's break is refused and that
 * the player gets exactly one guard message.
 */
package com.example.immortal_cultivation_mod.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.BuriedTreasurePieces;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's loot tables rolled as the game rolls them: a herb, an ore, a lamp and formation centers a player breaks, a beast a player kills; a locked sect's block is refused. */
class LootTablesTest {
    /**
     * The shared spot for most tests; each placement here replaces whatever an earlier test left.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Static because one level and one breaking player serve every test.
     */
    private static ServerLevel level;
    /**
     * Its main hand is changed by the ore test and keeps whatever that test left in it.
     */
    private static FakePlayer player;

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
        player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "gatherer"));
    }

    /**
     * Searches the block's box grown by 4 on every side, a 9×9×9 region from (-4,60,-4) to
     * (5,69,5), and keeps only drops of the given item, so drops of other items from earlier tests
     * are not counted.
     */
    private static List<ItemEntity> dropped(Item item) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(4), e -> e.getItem().is(item));
    }

    @Test
    void aHerbBrokenByAPlayerDropsItself() {
        // Dirt is placed under the herb before the plant block is set on top.
        level.setBlockAndUpdate(POS.below(), Blocks.DIRT.defaultBlockState());
        level.setBlockAndUpdate(POS, AlchemyContent.PLANT_BLOCKS.get("lingquan_leaf").get().defaultBlockState());

        // destroyBlock returns true when the break goes through.
        assertTrue(player.gameMode.destroyBlock(POS));

        assertTrue(level.getBlockState(POS).isAir());
        // The expected drop is looked up in EXTRA_PLANTS under the same id as the plant block, and
        // exactly one item of it must appear.
        List<ItemEntity> drops = dropped(AlchemyContent.EXTRA_PLANTS.get("lingquan_leaf").get());
        assertEquals(1, drops.size());
        assertEquals(1, drops.getFirst().getItem().getCount());
    }

    @Test
    void anOreDropsOnlyToAPickaxeAndALampDropsItself() {
        // Empty hand first: the ore broken bare-handed must drop nothing of its own item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.setBlockAndUpdate(POS, ModBlocks.JINGTIE_MOTHERSTONE.get().defaultBlockState());
        assertTrue(player.gameMode.destroyBlock(POS));
        assertEquals(0, dropped(ModBlocks.JINGTIE_MOTHERSTONE.get().asItem()).size());

        // Still bare-handed, the lamp drops its item, so it needs no tool.
        level.setBlockAndUpdate(POS, ModBlocks.FORTUNE_LAMP.get().defaultBlockState());
        assertTrue(player.gameMode.destroyBlock(POS));
        assertEquals(1, dropped(ModItems.FORTUNE_LAMP.get()).size());

        // The same ore broken with an iron pickaxe drops one block item; the bare-handed break
        // left none to inflate this count.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        level.setBlockAndUpdate(POS, ModBlocks.JINGTIE_MOTHERSTONE.get().defaultBlockState());
        assertTrue(player.gameMode.destroyBlock(POS));
        assertEquals(1, dropped(ModBlocks.JINGTIE_MOTHERSTONE.get().asItem()).size());
    }

    @Test
    void aLockedSmallSectsBlockIsRefusedToAPlayer() {
        // A small sect as VaultProtectionGameTests fakes one: a small_sect1 start whose piece covers the block.
        Structure sect = Registry.register(level.registryAccess().registryOrThrow(Registries.STRUCTURE),
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "small_sect1"), new MineshaftStructure(null, MineshaftStructure.Type.NORMAL));
        // Far from POS, so the sect set up here does not cover the shared spot used by the other
        // tests.
        BlockPos block = new BlockPos(400, 64, 400);
        // The start is stored on the chunk holding the block and keyed by the sect structure
        // registered just above.
        level.getChunkAt(block).setStartForStructure(sect, new StructureStart(sect, new ChunkPos(block), 0, new PiecesContainer(List.of(new BuriedTreasurePieces.BuriedTreasurePiece(block)))));
        level.setBlockAndUpdate(block, Blocks.OBSIDIAN.defaultBlockState());
        // Every message sent to the intruder is collected by the overridden displayClientMessage,
        // so the test can compare the full list.
        List<Component> told = new ArrayList<>();
        FakePlayer intruder = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "intruder")) {
            @Override public void displayClientMessage(Component message, boolean actionBar) { told.add(message); }
        };

        // false means the break was refused.
        assertFalse(intruder.gameMode.destroyBlock(block));

        assertTrue(level.getBlockState(block).is(Blocks.OBSIDIAN));
        // Exactly one message is expected, the guard translation key, and nothing else.
        assertEquals(List.of(Component.translatable("message.immortal_cultivation_mod.small_sect_guarded")), told);
    }

    @Test
    void aZhenpansTemporaryCenterDropsNoCenterAndAPlacedOneDropsItself() {
        // The formation center comes from the magicritual block register, a different ModBlocks
        // from this package's.
        Block center = com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CENTER_BLOCK.get();
        level.setBlockAndUpdate(POS, center.defaultBlockState());
        ((MagicCenterBlockEntity) level.getBlockEntity(POS)).markTemporary(level.getGameTime() + 200);
        // The center was marked temporary until 200 ticks after the current game time, so a break
        // now drops no center item.
        assertTrue(player.gameMode.destroyBlock(POS));
        assertEquals(0, dropped(center.asItem()).size());

        // A fresh placement is not marked temporary, so the same break drops one center item; the
        // earlier break left none to count.
        level.setBlockAndUpdate(POS, center.defaultBlockState());
        assertTrue(player.gameMode.destroyBlock(POS));
        assertEquals(1, dropped(center.asItem()).size());
    }

    @Test
    void aFrostspineBearKilledByAPlayerDropsItsHide() {
        // The bear is spawned at POS, so its drops land inside the box that dropped searches.
        FrostspineCaveBearEntity bear = ModEntities.FROSTSPINE_CAVE_BEAR.get().create(level);
        bear.setPos(POS.getX(), POS.getY(), POS.getZ());
        level.addFreshEntity(bear);
        // With 1 health left, the 10-point hit below is more than enough to kill it.
        bear.setHealth(1.0F);
        // No luckier than its killer, so luck does not rescue it from the blow.
        LuckSystem.change(bear, -LuckSystem.luck(bear));

        // playerAttack credits the kill to the player, which is the case this hide drop is tested
        // for.
        bear.hurt(level.damageSources().playerAttack(player), 10.0F);

        assertTrue(bear.isDeadOrDying());
        // Counts are summed over every hide stack, because the loot can come as several stacks or
        // a count above one; at least one hide is required.
        assertTrue(dropped(ModItems.FROSTSPINE_HIDE.get()).stream().mapToInt(e -> e.getItem().getCount()).sum() >= 1);
    }
}
