/*
 * Game tests for splitting ranked Dao weapons into shards and forging them back. The `weapon`
 * helper raises a stack one rank per loop pass, and `batch` appends the spirit-stone cost. The
 * tests call split and reforge directly and break weapons through durability loss and qi overflow.
 * Others pass a shard through mold forging or drive a ding block entity's server tick, covering
 * reforge, a save and reload, and an interrupted run. Every test uses the fate_test template and
 * discards the entities it spawns.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("immortal_cultivation_mod")
public final class WeaponShardGameTests {
    /**
     * Builds a Dao stack of the given rank. Each pass adds 36 sharpness and 36 sturdy layers (one
     * full 72-layer set) and then evolves, so rank 2 means two passes and 144 completed layers,
     * matching the later check that shards hold tier * 72 layers. Rank 0 skips the loop and
     * returns a weapon with no restrictions. A failed add or evolve throws, so a bad setup stops
     * the test instead of quietly yielding a lower rank.
     */
    private static ItemStack weapon(int rank) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        for (int i = 0; i < rank; i++) {
            // A fresh array each pass, indexed by restriction ordinal, holding the counts to add.
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            layers[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 36;
            layers[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 36;
            if (!WeaponRestrictionSystem.addRestrictions(stack, layers) || !WeaponRestrictionSystem.evolve(stack)) {
                throw new AssertionError("Cannot prepare restriction tier");
            }
        }
        return stack;
    }

    /**
     * Copies the shard list so the caller's list is not modified. It then adds two stacks of 64
     * spirit stones, 128 in total, the reforge cost (a later test shows 127 is refused).
     */
    private static List<ItemStack> batch(List<ItemStack> shards) {
        ArrayList<ItemStack> inputs = new ArrayList<>(shards);
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        return inputs;
    }

    @GameTest(template = "fate_test")
    public static void spiritWeaponShardDropsExcessLayers(GameTestHelper h) {
        // A rank 1 weapon first gets 40 sturdy and 32 sharpness layers that are not evolved. These
        // 72 unfinished layers must not reach the single shard, which should hold only the 72
        // completed ones.
        ItemStack original = weapon(1);
        // Read before the unfinished layers are added, so the reforged weapon is compared against
        // durability without their bonus.
        int max = original.getMaxDamage();
        int[] extra = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        extra[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 40;
        extra[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 32;
        WeaponRestrictionSystem.addRestrictions(original, extra);
        List<ItemStack> shards = WeaponShardSystem.split(original, h.getLevel().registryAccess());
        h.assertTrue(shards.size() == 1, "Spirit weapon yields exactly one shard");
        int count = 0;
        // Sums the stored layer counts of every restriction type from the shard's layers compound.
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            count += WeaponShardSystem.data(shards.get(0)).getCompound("layers").getInt(type.id());
        }
        h.assertTrue(count == 72, "Spirit weapon shard retains at most 72 completed layers");
        ItemStack restored = WeaponShardSystem.reforge(batch(shards), h.getLevel().registryAccess());
        h.assertTrue(WeaponRestrictionSystem.tierProgress(restored) == 0
                && WeaponRestrictionSystem.count(restored, WeaponRestrictionSystem.RestrictionType.STURDY) == 0
                && restored.getMaxDamage() == max, "Unfinished layers and their durability bonus are permanently lost");
        // After the split, the original still reports 72 layers of tier progress, so split reads
        // the stack without consuming its pending layers.
        h.assertTrue(WeaponRestrictionSystem.tierProgress(original) == 72, "Splitting does not mutate original stack snapshot");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void blankAndMortalWeaponsHaveNoShardStats(GameTestHelper h) {
        // A newly created shard item carries no shard data at all.
        ItemStack blank = new ItemStack(ModItems.WEAPON_SHARD.get());
        h.assertTrue(WeaponShardSystem.data(blank).isEmpty()
                && !WeaponRestrictionSystem.hasRestrictions(blank)
                && !WeaponShardSystem.populated(blank), "Default shard has no weapon stats");
        h.assertTrue(WeaponShardSystem.split(weapon(0), h.getLevel().registryAccess()).isEmpty(),
                "Mortal weapons do not create shards");
        // For ranks 1 to 7, the shard count must equal the rank and every shard holds capacity 72.
        // For example, rank 3 gives three shards whose layers total 216.
        for (int tier = 1; tier <= 7; tier++) {
            List<ItemStack> shards = WeaponShardSystem.split(weapon(tier), h.getLevel().registryAccess());
            h.assertTrue(shards.size() == tier, "Shard count equals weapon rank");
            int total = 0;
            for (ItemStack shard : shards) {
                CompoundTag d = WeaponShardSystem.data(shard);
                h.assertTrue(d.getInt("layer_capacity") == 72, "Each shard stores one 72-layer restriction set");
                for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
                    total += d.getCompound("layers").getInt(type.id());
                }
            }
            h.assertTrue(total == tier * 72, "Completed restriction layers are neither lost nor duplicated");
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void completeSetsRestoreOriginalComponentsAndRejectMixedPieces(GameTestHelper h) {
        // A rank 2 weapon with a custom name, 99 damage and 5 unfinished QI_STORAGE layers, so the
        // reforge must keep the name, repair the damage and drop the partial layers.
        ItemStack original = weapon(2);
        original.set(DataComponents.CUSTOM_NAME, Component.literal("Lost Star Dao"));
        original.setDamageValue(99);
        int[] partial = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        partial[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 5;
        WeaponRestrictionSystem.addRestrictions(original, partial);
        List<ItemStack> shards = WeaponShardSystem.split(original, h.getLevel().registryAccess());
        // Round-trips the first shard through save and parse, so the reforge is checked on a
        // decoded stack as well as on in-memory ones.
        Tag encoded = shards.get(0).save(h.getLevel().registryAccess());
        shards.set(0, ItemStack.parse(h.getLevel().registryAccess(), encoded).orElseThrow());
        List<ItemStack> inputs = batch(shards);
        ItemStack restored = WeaponShardSystem.reforge(inputs, h.getLevel().registryAccess());
        // The expected result is the original with only its merged completed layers retained and
        // its damage reset to 0.
        ItemStack expected = original.copy();
        WeaponRestrictionSystem.retainShardLayers(expected, expected.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag().getCompound("immortal_cultivation_mod.weapon_restrictions").getCompound("merged"));
        expected.setDamageValue(0);
        h.assertTrue(WeaponRestrictionSystem.count(restored,
                        WeaponRestrictionSystem.RestrictionType.QI_STORAGE) == 0
                        && WeaponRestrictionSystem.tierProgress(restored) == 0,
                "Excess unfinished restrictions must be lost on reforge");
        h.assertTrue(ItemStack.isSameItemSameComponents(expected, restored),
                "Reforge repairs and preserves name, attributes, durability, completed restrictions; unfinished layers are lost");
        // Two copies of the same shard index do not form a complete set, even with the full stone
        // cost present.
        h.assertTrue(!WeaponShardSystem.canReforge(batch(List.of(shards.get(0), shards.get(0).copy()))),
                "Repeated fragment cannot complete a set");
        // A second split of the same stack yields shards the test expects not to combine with the
        // first split's. Sets are therefore matched on more than identical stats.
        List<ItemStack> other = WeaponShardSystem.split(original, h.getLevel().registryAccess());
        h.assertTrue(!WeaponShardSystem.canReforge(batch(List.of(shards.get(0), other.get(1)))),
                "Separate weapons with identical stats cannot be mixed");
        // The last input is the second stone stack, so 63 here leaves 64 + 63 = 127 stones.
        inputs.get(inputs.size() - 1).setCount(63);
        h.assertTrue(!WeaponShardSystem.canReforge(inputs), "127 spirit stones cannot pay the reforge cost");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void actualDurabilityBreakDropsOneSetForMobs(GameTestHelper h) {
        Zombie mob = h.spawn(EntityType.ZOMBIE, new BlockPos(3, 2, 3));
        // With AI off, the zombie stays put, so its drops land inside the search box around it.
        mob.setNoAi(true);
        ItemStack stack = weapon(2);
        // Damage is set one below the maximum, so hurtAndBreak with 1 breaks the stack.
        stack.setDamageValue(stack.getMaxDamage() - 1);
        mob.setItemSlot(EquipmentSlot.MAINHAND, stack);
        stack.hurtAndBreak(1, mob, EquipmentSlot.MAINHAND);
        // Counts only populated shards within two blocks of the mob. A rank 2 weapon must yield
        // exactly two.
        List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(mob.blockPosition()).inflate(2),
                e -> WeaponShardSystem.populated(e.getItem()));
        h.assertTrue(stack.isEmpty() && drops.size() == 2,
                "Native NPC weapon break creates exactly two shards through shared durability hook");
        drops.forEach(Entity::discard);
        mob.discard();
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void playerAndQiOverflowBreaksProduceExactlyOneSet(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "shard-breaker"));
        // The channel is built on the fake player's connection and closed at the end of the test.
        EmbeddedChannel channel = new EmbeddedChannel(player.connection.getConnection());
        BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
        // Puts the player at the block centre, so drops fall within the same area searched below.
        player.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        ItemStack normal = weapon(1);
        normal.setDamageValue(normal.getMaxDamage() - 1);
        player.setItemSlot(EquipmentSlot.MAINHAND, normal);
        normal.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        AABB area = new AABB(pos).inflate(2);
        List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> WeaponShardSystem.populated(e.getItem()));
        // A rank 1 weapon broken by a player yields one shard. More would mean the break ran
        // through more than one shard-dropping hook.
        h.assertTrue(normal.isEmpty() && drops.size() == 1,
                "ServerPlayer overload produces one set, never duplicate hooks");
        drops.forEach(Entity::discard);

        ItemStack overflowing = weapon(2);
        overflowing.setDamageValue(overflowing.getMaxDamage() - 1);
        // The custom data tag is edited as a copy and written back with CustomData.of. The stored
        // qi is set 100 above the storage limit to trigger overflow.
        CompoundTag root = overflowing.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        root.putDouble("immortal_cultivation_mod.weapon_qi",
                QiInfusedWeapon.storageLimit(overflowing) + 100);
        overflowing.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        player.getInventory().setItem(0, overflowing);
        player.tickCount = 0;
        QiInfusedWeapon.tickOverflow(player);
        drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> WeaponShardSystem.populated(e.getItem()));
        // tickOverflow destroys the rank 2 weapon from the player's inventory and must still drop
        // both of its shards.
        h.assertTrue(overflowing.isEmpty() && drops.size() == 2,
                "Qi overload break preserves both shards through its direct destruction path");
        drops.forEach(Entity::discard);
        player.discard();
        channel.close();
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void shardsTransferThroughMoldAndTemperingWithoutDoubleApplying(GameTestHelper h) {
        // A rank 1 weapon splits into one shard, which is used as an extra forging ingredient.
        ItemStack original = weapon(1);
        ItemStack shard = WeaponShardSystem.split(original, h.getLevel().registryAccess()).get(0);
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        ArrayList<ItemStack> materials = new ArrayList<>();
        // The materials list is every item the recipe requires at its stated count, plus the
        // shard.
        recipe.required().forEach((item, count) -> materials.add(new ItemStack(item, count)));
        materials.add(shard);
        h.assertTrue(ForgingSystem.isIngredientForRecipe(recipe, shard),
                "Shards are accepted by normal forging recipes");
        // Creates the mold at the recipe's average temperature with normal fire, then tempers it
        // into the finished weapon.
        ItemStack mold = ForgingSystem.createMold(recipe, materials, recipe.averageTemp(), "normal_fire");
        ItemStack result = ForgingSystem.temper(mold);
        h.assertTrue(WeaponRestrictionSystem.tier(result) == 1
                        && WeaponRestrictionSystem.mergedCount(result,
                        WeaponRestrictionSystem.RestrictionType.SHARPNESS) == 36
                        && WeaponRestrictionSystem.mergedCount(result,
                        WeaponRestrictionSystem.RestrictionType.STURDY) == 36,
                "Forged weapon automatically inherits original restriction types");
        // Records damage and durability, then runs finalizeInheritedLayers again. Unchanged values
        // show that inherited layer bonuses are applied once.
        double damage = QiInfusedWeapon.baseAttackDamage(result);
        int durability = result.getMaxDamage();
        WeaponRestrictionSystem.finalizeInheritedLayers(result);
        h.assertTrue(QiInfusedWeapon.baseAttackDamage(result) == damage
                        && result.getMaxDamage() == durability,
                "Repeated processing cannot bake bonuses twice");
        // Two copies of one shard index are rejected as additives.
        h.assertTrue(!WeaponShardSystem.validAdditives(List.of(shard, shard.copy())),
                "Repeated shard index rejected as additive");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void furnaceReforgeConsumesEntireSetAndExactly128Stones(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
        // A campfire is placed under the ding, which the interruption test shows is needed to keep
        // reforging running.
        h.setBlock(new BlockPos(3, 1, 3), Blocks.CAMPFIRE);
        h.setBlock(new BlockPos(3, 2, 3), ModBlocks.CU_TIE_XIAODING.get());
        DingBlockEntity ding = (DingBlockEntity) h.getLevel().getBlockEntity(pos);
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "shard-forger"));
        EmbeddedChannel channel = new EmbeddedChannel(player.connection.getConnection());
        player.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        h.getLevel().addNewPlayer(player);
        // Gives the player 1,000,000 qi before starting.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(1_000_000));
        ItemStack original = weapon(2);
        List<ItemStack> inputs = batch(WeaponShardSystem.split(original, h.getLevel().registryAccess()));
        // Fills ding slots from 1 upward. A rank 2 weapon gives two shards and two stone stacks in
        // slots 1 to 4.
        for (int i = 0; i < inputs.size(); i++) ding.setItem(1 + i, inputs.get(i));
        ding.startForging(player);
        h.assertTrue(ding.data(4) == 1, "Complete set starts automatic reforging without a recipe slip");
        // Saves and reloads into a new block entity and installs it in the level, so the rest of
        // the test runs on restored state.
        CompoundTag saved = ding.saveWithFullMetadata(h.getLevel().registryAccess());
        DingBlockEntity loaded = new DingBlockEntity(pos, h.getLevel().getBlockState(pos));
        loaded.loadWithComponents(saved, h.getLevel().registryAccess());
        h.getLevel().setBlockEntity(loaded);
        ding = loaded;
        h.assertTrue(ding.data(4) == 1, "Active reforge and ingredient snapshots survive a world save");
        // Ticks at most data(3) + 1 times and stops early once data(4) is no longer 1.
        for (int i = 0; i < ding.data(3) + 1 && ding.data(4) == 1; i++) {
            DingBlockEntity.serverTick(h.getLevel(), pos, h.getLevel().getBlockState(pos), ding);
        }
        // The weapon reappears in slot 31 identical to the original, which had no damage and no
        // unfinished layers.
        h.assertTrue(ItemStack.isSameItemSameComponents(original, ding.getItem(31)),
                "Furnace restores exact weapon");
        for (int i = 0; i < inputs.size(); i++) {
            h.assertTrue(ding.getItem(1 + i).isEmpty(), "Every unique shard and both stone stacks consumed");
        }
        player.discard();
        channel.close();
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void interruptedReforgeKeepsAllIngredients(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
        h.setBlock(new BlockPos(3, 1,3), Blocks.CAMPFIRE);
        h.setBlock(new BlockPos(3, 2,3), ModBlocks.CU_TIE_XIAODING.get());
        DingBlockEntity ding = (DingBlockEntity) h.getLevel().getBlockEntity(pos);
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "shard-abort"));
        EmbeddedChannel channel = new EmbeddedChannel(player.connection.getConnection());
        // Only 1,000 qi here. The inputs are copied into the ding, so the untouched list can be
        // compared with the slots afterwards.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(1_000));
        List<ItemStack> inputs = batch(WeaponShardSystem.split(weapon(1), h.getLevel().registryAccess()));
        for (int i = 0; i < inputs.size(); i++) ding.setItem(1 + i, inputs.get(i).copy());
        ding.startForging(player);
        DingBlockEntity.serverTick(h.getLevel(), pos, h.getLevel().getBlockState(pos), ding);
        // Removing the campfire between two ticks must stop the reforge with no output and leave
        // every shard and stone stack as it was.
        h.setBlock(new BlockPos(3, 1,3), Blocks.AIR);
        DingBlockEntity.serverTick(h.getLevel(), pos, h.getLevel().getBlockState(pos), ding);
        h.assertTrue(ding.data(4) == 0 && ding.getItem(31).isEmpty(), "Interrupted reforge produces no output");
        for (int i = 0; i < inputs.size(); i++) {
            h.assertTrue(ItemStack.matches(inputs.get(i), ding.getItem(1 + i)),
                    "Interrupted reforging does not destroy or duplicate fragments or stones");
        }
        player.discard();
        channel.close();
        h.succeed();
    }
}
