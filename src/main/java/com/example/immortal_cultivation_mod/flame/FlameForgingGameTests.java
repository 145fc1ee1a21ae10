/*
 * Game tests for spirit-flame forging. Each test builds a real ding over a flame block or calls
 * ForgingSystem directly, then asserts how the flame kind sets heat range, Qi cost, recipe
 * eligibility and the stats of the finished weapon. The forge, fill and materials helpers put a
 * ding on a supported fire and load it with a jade slip and full-purity ingredients. Forger gives
 * tests a server player with Qi, and closing it removes that player. Some tests save a ding or
 * item to NBT, edit the tag and reload it, to check that saved state cannot get past the live
 * flame's limits.
 */
package com.example.immortal_cultivation_mod.flame;

import static com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingSystem.ForgingRecipe;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the mod's namespace. Because of the unprefixed-template annotation,
 * each named template such as fate_test is used as written.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameForgingGameTests {
    /**
     * This is the template-relative spot where every test puts its ding. The flame goes one block
     * below it, and the solid support for the flame goes two blocks below.
     */
    private static final BlockPos FORGE = new BlockPos(3, 2, 3);

    /**
     * Only special catalog kinds are placed here, since only those have a SpiritFlameBlock. The
     * two legacy fires are checked at the end against their own fixed ranges.
     */
    @GameTest(template = "fate_test")
    public static void everyAnimatedFlameBlockSavesKindAndKeepsLegacyHeatSeparate(GameTestHelper h) {
        // The ding is built first, so each later setBlock under it changes the heat source that
        // the lowestFireTemp and highestFireTemp queries read.
        DingBlockEntity ding = forge(h);
        // The absolute position is needed because Level lookups take world coordinates. The
        // helper's setBlock takes template-relative ones.
        BlockPos firePos = h.absolutePos(FORGE.below());
        // values() includes non-special kinds. The continue skips them because they have no
        // placeable block to test.
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) continue;
            h.setBlock(FORGE.below(), kind.block());
            BlockState state = h.getLevel().getBlockState(firePos);
            BlockEntity blockEntity = h.getLevel().getBlockEntity(firePos);
            // The pattern binding flame is scoped to this one expression. The check therefore also
            // fails when the block entity is missing or of another type.
            h.assertTrue(state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED
                            && blockEntity instanceof SpiritFlameBlockEntity flame && flame.kind() == kind,
                    "Each placed flame uses its real animated block entity: " + kind);

            // The block state and the entity are written and read back separately, the same way a
            // chunk saves them. loadStatic then builds a brand-new entity from the reloaded state
            // plus the saved tag.
            CompoundTag savedState = NbtUtils.writeBlockState(state);
            BlockState loadedState = NbtUtils.readBlockState(h.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK), savedState);
            CompoundTag savedEntity = blockEntity.saveWithFullMetadata(h.getLevel().registryAccess());
            BlockEntity loadedEntity = BlockEntity.loadStatic(firePos, loadedState, savedEntity, h.getLevel().registryAccess());
            // The flame blocks must not tick randomly. Together with the support test below, this
            // shows the flame stays put instead of spreading or burning out.
            h.assertTrue(loadedState.is(kind.block())
                            && loadedEntity instanceof SpiritFlameBlockEntity flame
                            && flame.kind() == kind
                            && !loadedState.isRandomlyTicking(),
                    "Saved block state and entity metadata restore the exact persistent flame kind: " + kind);
        }

        // Ling fire is a plain block with no catalog kind. The ding reports a floor of 0 and a
        // ceiling of 4000 for it.
        h.setBlock(FORGE.below(), ModBlocks.LING_FIRE.get());
        h.assertTrue(ding.lowestFireTemp() == 0 && ding.highestFireTemp() == 4000,
                "Legacy Spirit Fire keeps its original 4000-degree ceiling");
        // Zhen fire is the other legacy source. The assertion expects 0 to 10000, and no
        // SpiritFlameBlockEntity at that position.
        h.setBlock(FORGE.below(), ModBlocks.ZHEN_FIRE.get());
        // Legacy True Fire is not a catalog flame, so it keeps its own 0-10000 degree range
        // and has no spirit flame block entity.
        h.assertTrue(ding.lowestFireTemp() == 0 && ding.highestFireTemp() == 10000
                        && !(h.getLevel().getBlockEntity(firePos) instanceof SpiritFlameBlockEntity),
                "Legacy True Fire retains its separate behavior and ceiling with a zero-degree floor");
        h.succeed();
    }

    /**
     * This test checks that the ding takes its temperature range and per-pulse Qi cost from the
     * exact block under it. A spirit flame disappears once its support is gone. Vanilla heat
     * sources all map to one fixed lower range.
     */
    @GameTest(template = "fate_test")
    public static void catalogBlocksSupplyTheirActualHeatAndRequireSupport(GameTestHelper h) {
        DingBlockEntity ding = forge(h);
        // These are fixed catalog numbers for Crimson. If they are changed, this assertion has to
        // change with them.
        h.assertTrue(FlameKind.CRIMSON.power() == 320 && FlameKind.CRIMSON.stability() == 78,
                "Crimson flame preserves the specified forge power and stability");
        for (FlameKind kind : FlameKind.values()) {
            // fromId must round-trip every kind, including non-special ones. Saved dings store
            // only the id string, and a range whose minimum is not below its maximum would be
            // unusable.
            h.assertTrue(FlameKind.fromId(kind.id()) == kind && kind.minTemperature() < kind.maxTemperature(),
                    "Saved flame IDs resolve to a usable temperature range: " + kind);
            // Round-trip and range checks run for every kind. Only special kinds go on to the
            // block placement checks.
            if (!kind.special()) continue;
            // Setting a new flame block under the same ding replaces the previous kind in place.
            // The ding is expected to report the new kind's numbers at once, without any tick.
            h.setBlock(FORGE.below(), kind.block());
            h.assertTrue(ding.hasFireBelow()
                            && ding.lowestFireTemp() == kind.minTemperature()
                            && ding.highestFireTemp() == kind.maxTemperature()
                            && ding.fireCost() == kind.qiCost(),
                    "A real flame block drives the ding's temperature and Qi cost: " + kind);

            BlockState state = h.getLevel().getBlockState(h.absolutePos(FORGE.below()));
            // canSurvive is checked while the stone from forge is still under the flame, before
            // the support is removed.
            h.assertTrue(state.getBlock() instanceof SpiritFlameBlock flame && flame.kind() == kind && state.canSurvive(h.getLevel(), h.absolutePos(FORGE.below())),
                    "Placed flames retain their kind and survive on a solid support");
            // Removing the support should remove the flame right away through its neighbour
            // update. The check is that the spot becomes air, not some other fire.
            h.setBlock(FORGE.below().below(), Blocks.AIR);
            h.assertTrue(h.getLevel().getBlockState(h.absolutePos(FORGE.below())).isAir(),
                    "Removing the support removes the permanent flame without spreading it");
            // The stone goes back at the end of each pass, so the next kind's flame has something
            // to stand on.
            h.setBlock(FORGE.below().below(), Blocks.STONE);
        }

        // Lava and the three furnace types with LIT set to true should all count as fire. Each one
        // is expected to give 0 to 4000 at a Qi cost of 10, the same as Ling fire's range.
        for (BlockState source : List.of(Blocks.LAVA.defaultBlockState(),
                Blocks.FURNACE.defaultBlockState().setValue(BlockStateProperties.LIT, true),
                Blocks.BLAST_FURNACE.defaultBlockState().setValue(BlockStateProperties.LIT, true),
                Blocks.SMOKER.defaultBlockState().setValue(BlockStateProperties.LIT, true))) {
            // Each source replaces the previous one in the same spot under the same ding.
            h.setBlock(FORGE.below(), source);
            h.assertTrue(ding.hasFireBelow()
                            && ding.lowestFireTemp() == 0
                            && ding.highestFireTemp() == 4000
                            && ding.fireCost() == 10,
                    "Lava and burning furnaces reach Qi Refining forge heat without reaching Foundation heat");
        }
        // Blocks.FURNACE alone sets the default state, where LIT is false. An unlit furnace must
        // not count as fire.
        h.setBlock(FORGE.below(), Blocks.FURNACE);
        h.assertTrue(!ding.hasFireBelow(), "An unlit furnace cannot supply forge heat");
        h.succeed();
    }

    /**
     * The first part uses the pure ForgingSystem eligibility checks. The try block then runs the
     * same rules through a live ding, a save and reload, and a reforge loaded from an edited save.
     */
    @GameTest(template = "fate_test")
    public static void specialFlameCeilingGuardsNativeWeaponsAndOriginalShardRank(GameTestHelper h) {
        ForgingRecipe foundation = ForgingSystem.recipeById("black_iron_jian");
        ForgingRecipe goldenCore = ForgingSystem.recipeById("seven_star_sword");
        // Every special kind must reach the Foundation recipe. Golden Core eligibility is compared
        // with the explicit list in the switch below.
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) continue;
            h.assertTrue(ForgingSystem.canUseFire(foundation, kind.id()),
                    "Every catalog spirit flame reaches Foundation forging heat");
            // This is the full set of special kinds expected to reach Golden Core heat. Any other
            // special kind must be refused for the seven_star_sword recipe.
            boolean goldenCoreEligible = switch (kind) {
                case WOOD, SOLAR, NETHER, THUNDER, DRAGON, HEAVENLY -> true;
                default -> false;
            };
            h.assertTrue(ForgingSystem.canUseFire(goldenCore, kind.id()) == goldenCoreEligible,
                    "Only flames reaching Golden Core heat qualify for its weapon recipe");
        }

        // Setting the sword to tier 7 gives split a ranked weapon to break up. The shards carry
        // the Golden Core rank of the original sword.
        ItemStack original = new ItemStack(ModItems.SEVEN_STAR_SWORD.get());
        WeaponRestrictionSystem.debugSetTier(original, 7);
        // The list is copied so that two full stacks of high spirit stones can be added. These 128
        // stones make the shard set a complete reforge payment.
        List<ItemStack> shards = new ArrayList<>(WeaponShardSystem.split(original, h.getLevel().registryAccess()));
        shards.add(new ItemStack(HIGH_SPIRIT_STONE.get(), 64));
        shards.add(new ItemStack(HIGH_SPIRIT_STONE.get(), 64));
        ForgingRecipe reforge = ForgingSystem.recipeById("weapon_shard_reforge");
        // The four-argument canUseFire also looks at the shards. Earth, Crimson, normal fire and
        // Ling fire must all fail here, while zhen fire and Wood must pass.
        h.assertTrue(!ForgingSystem.canUseFire(reforge, FlameKind.EARTH.id(), shards)
                        && !ForgingSystem.canUseFire(reforge, FlameKind.CRIMSON.id(), shards)
                        && !ForgingSystem.canUseFire(reforge, "normal_fire", shards)
                        && !ForgingSystem.canUseFire(reforge, "ling_fire", shards)
                        && ForgingSystem.canUseFire(reforge, "zhen_fire", shards)
                        && ForgingSystem.canUseFire(reforge, FlameKind.WOOD.id(), shards),
                "Shard reforging cannot bypass its native Golden Core heat with ordinary or weaker flames");

        // try-with-resources discards the fake player and closes its channel, even when an
        // assertion throws.
        try (Forger p = new Forger(h)) {
            DingBlockEntity ding = forge(h);
            fill(ding, goldenCore, materials(goldenCore));
            // Earth is a special flame below Golden Core heat. The ding already holds a complete
            // Golden Core batch, so the flame is the only thing that stops startForging.
            h.setBlock(FORGE.below(), FlameKind.EARTH.block());
            int qi = ModAttachments.getData(p.player).qi();
            // The test reads data slot 4 as the running flag: 1 while a batch is active, 0 when it
            // is not. When the start is refused, the flag must stay 0 and no Qi may be taken.
            ding.startForging(p.player);
            h.assertTrue(ding.data(4) == 0 && ModAttachments.getData(p.player).qi() == qi,
                    "An insufficient flame cannot start the forge or spend player Qi");

            // The same ding and batch are started again, now with Wood underneath. Nothing else
            // changes between the refused start and this one.
            h.setBlock(FORGE.below(), FlameKind.WOOD.block());
            ding.startForging(p.player);
            // Twenty-six heat pulses are enough for both slot 0 (current heat) and slot 1 (target)
            // to read 6500.
            for (int i = 0; i < 26; i++) ding.heatPulse(p.player);
            // The expected Qi comes to 100 for starting plus 26 Wood pulse costs. With the 20000
            // Qi that Forger grants, the remainder should be 20000 - 100 - 26 × qiCost.
            h.assertTrue(ding.data(4) == 1 && ding.data(0) == 6500 && ding.data(1) == 6500
                            && ModAttachments.getData(p.player).qi() == qi - 100 - 26 * FlameKind.WOOD.qiCost(),
                    "Wood flame really heats a Golden Core batch and charges its catalog pulse cost");

            // A fresh entity that is not in the world is loaded from this tag. The menu can then
            // only read heat and flame data that was actually saved.
            CompoundTag saved = ding.saveWithFullMetadata(h.getLevel().registryAccess());
            DingBlockEntity loaded = new DingBlockEntity(ding.getBlockPos(), ding.getBlockState());
            loaded.loadWithComponents(saved, h.getLevel().registryAccess());
            // setLevel is called after loading, so the reloaded entity can look up the flame block
            // beneath its position for the menu queries.
            loaded.setLevel(h.getLevel());
            // DingMenu is built on the loaded entity. Its temperature, range and cost getters
            // therefore show what a player would see after reopening.
            DingMenu menu = new DingMenu(1, p.player.getInventory(), loaded);
            h.assertTrue(saved.getString("activeFireType").equals(FlameKind.WOOD.id())
                            && menu.temperature() == 6500 && menu.targetTemperature() == 6500
                            && menu.lowTemp() == FlameKind.WOOD.minTemperature()
                            && menu.highTemp() == FlameKind.WOOD.maxTemperature()
                            && menu.fireCost() == FlameKind.WOOD.qiCost(),
                    "A saved and reopened batch retains its actual flame identity, target and heat");

            // Calling forge again sets air and then a new ding in the same spot. The earlier ding
            // reference is now detached, and this new empty entity is the live one.
            DingBlockEntity reforging = forge(h);
            h.setBlock(FORGE.below(), FlameKind.WOOD.block());
            // The shard list, including the 128 stones, fills slots from 1 upward. The jade slip
            // for weapon_shard_reforge goes in slot 0.
            fill(reforging, reforge, shards);
            reforging.startForging(p.player);
            h.assertTrue(reforging.data(4) == 1,
                    "Start a real Golden Core shard reforge with sufficient heat");
            // The started reforge is saved and its fire type is rewritten to normal fire. This
            // makes a save whose recorded flame is weaker than the recipe's Golden Core
            // requirement.
            CompoundTag oldReforge = reforging.saveWithFullMetadata(h.getLevel().registryAccess());
            // The serialized activeFireType key is the one the earlier menu check read back as
            // Wood. Writing normal_fire here claims a lower-tier flame.
            oldReforge.putString("activeFireType", "normal_fire");
            // The live block below becomes ordinary fire, so neither the save nor the world offers
            // enough heat when the tick runs.
            h.setBlock(FORGE.below(), Blocks.FIRE);
            DingBlockEntity weak = new DingBlockEntity(reforging.getBlockPos(), reforging.getBlockState());
            weak.loadWithComponents(oldReforge, h.getLevel().registryAccess());
            weak.setLevel(h.getLevel());
            // One server tick on the reloaded entity must check the heat requirement and stop the
            // batch before any melting happens.
            DingBlockEntity.serverTick(h.getLevel(), weak.getBlockPos(), weak.getBlockState(), weak);
            // Slot 31 is read as the output slot. If it is empty, the rejected batch made neither
            // a product nor ashes.
            h.assertTrue(weak.data(4) == 0 && weak.getItem(31).isEmpty(),
                    "An old ordinary-fire reforge cannot bypass the serialized Golden Core heat requirement");
            // Each input slot of the rejected entity must equal the same slot of the live reforge
            // entity. No shard or stone stack may be used up or changed.
            for (int i = 0; i < shards.size(); i++) {
                h.assertTrue(ItemStack.matches(weak.getItem(1 + i), reforging.getItem(1 + i)),
                        "Rejected saved reforge preserves every unmelted shard and stone stack");
            }
        }
        h.succeed();
    }

    /**
     * Saved temperature and target values are rewritten to go past the flame's limits. The test
     * then checks that a single tick clamps heat first, and that quality samples and later pulses
     * see only the clamped value.
     */
    @GameTest(template = "fate_test")
    public static void savedFlameBatchesRejectOldTargetsAndClampHeatBeforeSampling(GameTestHelper h) {
        try (Forger p = new Forger(h)) {
            // This test adds the player to the level, unlike the others. Forger.close still
            // discards the player when the block ends.
            h.getLevel().addNewPlayer(p.player);
            ForgingRecipe recipe = ForgingSystem.recipeById("seven_star_sword");
            DingBlockEntity ding = forge(h);
            fill(ding, recipe, materials(recipe));
            h.setBlock(FORGE.below(), FlameKind.WOOD.block());
            ding.startForging(p.player);
            h.assertTrue(ding.data(4) == 1, "Create a valid saved Golden Core batch");
            // This tag is edited and reused twice: once for the clamping check and once, as a
            // copy, for the Crimson rejection.
            CompoundTag saved = ding.saveWithFullMetadata(h.getLevel().registryAccess());
            // Setting progress to 20 keeps the batch partway through, so the loaded tick continues
            // it instead of finishing or starting over.
            saved.putInt("progressTicks", 20);
            // Keep the batch running for at least 200 ticks so the heat ceiling can be checked.
            saved.putInt("maxProgressTicks", Math.max(200, saved.getInt("maxProgressTicks")));
            // A temperature 2000 above Wood's maximum is what the first tick has to clamp.
            saved.putInt("temperature", FlameKind.WOOD.maxTemperature() + 2_000);
            DingBlockEntity loaded = new DingBlockEntity(ding.getBlockPos(), ding.getBlockState());
            loaded.loadWithComponents(saved, h.getLevel().registryAccess());
            loaded.setLevel(h.getLevel());
            // One tick on the reloaded entity clamps heat to Wood's maximum and then applies one
            // step of cooling.
            DingBlockEntity.serverTick(h.getLevel(), loaded.getBlockPos(), loaded.getBlockState(), loaded);
            // The expected reading is exactly 35 below the ceiling. Clamping must come before
            // cooling: cooling the stale saved value first would leave the heat far above this.
            h.assertTrue(loaded.data(4) == 1
                            && loaded.data(0) == FlameKind.WOOD.maxTemperature() - 35,
                    "Reloaded heat is clamped to the live flame ceiling before ordinary cooling");
            CompoundTag ticked = loaded.saveWithFullMetadata(h.getLevel().registryAccess());
            // Quality samples happen only on game ticks divisible by 20, so the sample check runs
            // only when this tick was one of them. When it was, there is exactly one sample, and
            // its total equals the clamped ceiling.
            if (h.getLevel().getGameTime() % 20L == 0L) {
                h.assertTrue(ticked.getLong("temperatureSamples") == 1L
                                && ticked.getLong("temperatureTotal") == FlameKind.WOOD.maxTemperature(),
                        "A quality sample receives the clamped heat, never the stale saved temperature");
            }

            // A heat pulse starting from just under the ceiling must stop at Wood's maximum, not
            // go past it.
            loaded.heatPulse(p.player);
            DingMenu menu = new DingMenu(1, p.player.getInventory(), loaded);
            h.assertTrue(menu.temperature() == FlameKind.WOOD.maxTemperature()
                            && menu.lowTemp() == FlameKind.WOOD.minTemperature()
                            && menu.highTemp() == FlameKind.WOOD.maxTemperature()
                            && menu.fireCost() == FlameKind.WOOD.qiCost(),
                    "Heat pulses and reopened menu data obey the live flame range and Qi cost");

            // A save edit keeping an older Crimson target must not bypass Crimson's ceiling.
            CompoundTag oldCrimson = saved.copy();
            // This copy comes from the pre-tick tag, so it still has progress 20 and the raised
            // maximum. Only the flame type, target and heat are swapped for Crimson values.
            oldCrimson.putString("activeFireType", FlameKind.CRIMSON.id());
            oldCrimson.putInt("targetTemperature", 6500);
            oldCrimson.putInt("temperature", 6500);
            // The live flame below is Crimson as well, so the save and the world agree. The only
            // conflict left is that a 6500 target is above Crimson's ceiling.
            h.setBlock(FORGE.below(), FlameKind.CRIMSON.block());
            DingBlockEntity rejected = new DingBlockEntity(ding.getBlockPos(), ding.getBlockState());
            rejected.loadWithComponents(oldCrimson, h.getLevel().registryAccess());
            rejected.setLevel(h.getLevel());
            // A single tick has to notice that the saved target is above what the live Crimson
            // flame can reach, and then clear the running flag.
            DingBlockEntity.serverTick(h.getLevel(), rejected.getBlockPos(), rejected.getBlockState(), rejected);
            h.assertTrue(rejected.data(4) == 0,
                    "An old Crimson Golden Core target cannot continue after its flame ceiling is reduced");
        }
        h.succeed();
    }

    /**
     * The weapons here come straight from createMold and temper, with no ding. Each flame's bonus
     * is compared with a Ling-fire or control mold made from the same inputs at the same heat.
     */
    @GameTest(template = "fate_test")
    public static void crimsonAndEarthBonusesChangeFinishedWeaponsAndQuality(GameTestHelper h) {
        ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        // temper turns the mold from createMold into a finished weapon. The plain Ling-fire weapon
        // is the durability and damage baseline.
        ItemStack plain = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, "ling_fire"));
        ItemStack crimson = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.CRIMSON.id()));
        int max = crimson.getMaxDamage();
        h.assertTrue(max > plain.getMaxDamage() && ForgingSystem.forgedStat(crimson, "flame_durability_percent") == 5,
                "Crimson forging adds real maximum durability to the tempered weapon");

        // applyForgedDurability is called three times on purpose. The maximum taken before these
        // calls must still hold afterwards, which shows the bonus does not stack.
        for (int i = 0; i < 3; i++) ForgingSystem.applyForgedDurability(crimson);
        // The weapon is saved to NBT and parsed back, then given one more durability application.
        // This checks that persisted bonuses stay non-cumulative across a reload.
        ItemStack loaded = ItemStack.parse(h.getLevel().registryAccess(), crimson.save(h.getLevel().registryAccess())).orElseThrow();
        ForgingSystem.applyForgedDurability(loaded);
        h.assertTrue(loaded.getMaxDamage() == max
                        && ForgingSystem.adjustInjectedQiDamage(loaded, 100.0f) > ForgingSystem.adjustInjectedQiDamage(plain, 100.0f),
                "Saved crimson bonuses persist and never repeatedly multiply durability");

        // The zombie is created but never added to the level. The fire check needs only the
        // entity's own fire state.
        Zombie target = EntityType.ZOMBIE.create(h.getLevel());
        h.assertTrue(target != null, "Create a target for the actual on-hit fire bonus");
        // This is the plain hit-effect path with no damage-event filtering. With Crimson's stats,
        // it should leave the target burning.
        ForgingSystem.applyWeaponHitEffects(loaded, target);
        h.assertTrue(target.isOnFire(),
                "Crimson's existing fire-storage stat actually ignites its target");

        // Both molds stay untempered. The quality stored by createMold must be exactly 5 higher
        // with Earth than with Ling fire at 3200.
        ItemStack earth = ForgingSystem.createMold(recipe, inputs, 3200.0, FlameKind.EARTH.id());
        ItemStack control = ForgingSystem.createMold(recipe, inputs, 3200.0, "ling_fire");
        h.assertTrue(data(earth).getInt("quality") == data(control).getInt("quality") + 5,
                "Earth flame improves the actual mold quality rather than only its tooltip");
        h.succeed();
    }

    /**
     * The batch is made to fail on purpose by removing its flame. The test then checks how much
     * Wood flame salvages from each input slot, and that a second tick adds nothing more.
     */
    @GameTest(template = "fate_test")
    public static void woodFlameReturnsConsumedIngredientsOnceOnFailure(GameTestHelper h) {
        try (Forger p = new Forger(h)) {
            ForgingRecipe recipe = ForgingSystem.recipeById("fuchen");
            DingBlockEntity ding = forge(h);
            h.setBlock(FORGE.below(), FlameKind.WOOD.block());
            List<ItemStack> inputs = materials(recipe);
            fill(ding, recipe, inputs);
            ding.startForging(p.player);
            h.assertTrue(ding.data(4) == 1, "Start a real wood-flame staff batch");

            // Setting air where the flame was leaves the running batch with no fire below it.
            h.setBlock(FORGE.below(), Blocks.AIR);
            // The next tick is expected to end the batch, putting ashes in output slot 31 and
            // clearing the running flag.
            DingBlockEntity.serverTick(h.getLevel(), ding.getBlockPos(), ding.getBlockState(), ding);
            h.assertTrue(ding.getItem(31).is(ModItems.ASHES.get()) && ding.data(4) == 0,
                    "An interrupted forge still fails normally");
            // The returned units are totalled here. The second tick below is then compared with
            // this total to catch duplication.
            int returned = 0;
            for (int i = 0; i < inputs.size(); i++) {
                ItemStack ingredient = inputs.get(i);
                ItemStack remaining = ding.getItem(1 + i);
                // Each non-stone ingredient should get back a quarter of its count, rounded up: 64
                // gives (64+3)/4 = 16, 5 gives 2, and 1 gives 1. Spirit stone stacks get nothing
                // back.
                int expected = ForgingSystem.isRecipeSpiritStone(ingredient)
                        ? 0 : (ingredient.getCount() + 3) / 4;
                h.assertTrue(remaining.getCount() == expected
                                && (expected == 0 || ItemStack.isSameItemSameComponents(ingredient, remaining)),
                        "Wood flame returns only consumed original ingredients, preserving purity and components");
                returned += remaining.getCount();
            }
            h.assertTrue(returned > 0, "Material-loss reduction returns real ingredient units");

            // A second tick on the stopped, failed ding must not run the salvage again.
            DingBlockEntity.serverTick(h.getLevel(), ding.getBlockPos(), ding.getBlockState(), ding);
            int after = 0;
            for (int i = 0; i < inputs.size(); i++) after += ding.getItem(1 + i).getCount();
            h.assertTrue(after == returned,
                    "Repeated stopped forge ticks cannot duplicate salvaged materials");

            // heavy_iron_bracer is expected to be outside Wood's set of compatible recipes. Both
            // the compatibility check and the salvage count of 0 for eight iron ingots confirm
            // this.
            ForgingRecipe metal = ForgingSystem.recipeById("heavy_iron_bracer");
            h.assertTrue(!ForgingSystem.woodFlameCompatible(metal)
                            && ForgingSystem.woodFlameSalvageCount(
                            metal, FlameKind.WOOD.id(), new ItemStack(Items.IRON_INGOT, 8)) == 0,
                    "Unrelated metal forging receives no wood-flame material discount");
        }
        h.succeed();
    }

    /**
     * Damage comparisons all use the same base of 20 against the same armoured zombie. A bonus
     * shows up only as a difference from the Ling-fire weapon.
     */
    @GameTest(template = "fate_test")
    public static void solarNetherAndThunderBonusesEnterRealCombatStats(GameTestHelper h) {
        ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        ItemStack plain = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, "ling_fire"));
        ItemStack solar = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.SOLAR.id()));
        ItemStack nether = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.NETHER.id()));

        Zombie target = EntityType.ZOMBIE.create(h.getLevel());
        h.assertTrue(target != null, "Create an armored combat target");
        // The iron chestplate gives the target armour, so armour penetration can change the result
        // of adjustWeaponDamage.
        target.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        h.assertTrue(ForgingSystem.adjustWeaponDamage(solar, target, 20.0f) > ForgingSystem.adjustWeaponDamage(plain, target, 20.0f)
                        && ForgingSystem.forgedStat(solar, "armor_pen_percent") > ForgingSystem.forgedStat(plain, "armor_pen_percent"),
                "Solar sharpness and armor penetration affect the existing weapon damage pipeline");
        h.assertTrue(ForgingSystem.adjustWeaponDamage(nether, target, 20.0f) > ForgingSystem.adjustWeaponDamage(plain, target, 20.0f),
                "Nether spirit damage increases actual weapon damage");

        try (Forger p = new Forger(h)) {
            // The player's thoughts are set to 20 first, so the expected 2-point loss is measured
            // from a known starting value.
            ModAttachments.setData(p.player, ModAttachments.getData(p.player).withThoughts(20));
            int before = ModAttachments.getData(p.player).thoughts();
            ForgingSystem.applyWeaponHitEffects(nether, p.player);
            h.assertTrue(ModAttachments.getData(p.player).thoughts() == before - 2,
                    "Nether soul damage uses the real player thought damage path");
        }

        boolean affinity = false;
        boolean ordinary = false;
        // A fixed seed makes the 64 thunder forges repeat the same way every run. The test can
        // therefore require both the with-affinity and without-affinity outcomes without being
        // flaky.
        RandomSource random = RandomSource.create(894_321L);
        // This createMold overload takes an explicit temperature and a random source. The seeded
        // random decides whether lightning affinity is rolled in.
        for (int i = 0; i < 64; i++) {
            ItemStack thunder = ForgingSystem.temper(ForgingSystem.createMold(
                    recipe, inputs, 3500.0, FlameKind.THUNDER.id(), 3500, random));
            int lightning = ForgingSystem.forgedStat(thunder, "flame_lightning_damage_percent");
            // Every thunder weapon must have 15 tribulation resistance. The lightning stat may
            // only be 0 or 5.
            h.assertTrue(ForgingSystem.forgedStat(thunder, "tribulation_resistance_percent") == 15
                            && (lightning == 0 || lightning == 5),
                    "Every thunder forge gains resistance, with a bounded optional lightning affinity");
            if (lightning > 0) {
                affinity = true;
                h.assertTrue(ForgingSystem.adjustWeaponDamage(thunder, target, 20.0f)
                                > ForgingSystem.adjustWeaponDamage(plain, target, 20.0f),
                        "Granted lightning affinity affects combat damage");
            } else ordinary = true;
        }
        h.assertTrue(affinity && ordinary, "Seeded forging exercises both lightning-affinity outcomes");

        // This thunder weapon uses the overload without a random source. Only its tribulation
        // resistance matters for the wear comparison with the plain weapon.
        ItemStack thunder = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.THUNDER.id()));
        h.assertTrue(WeaponTribulation.damageWeapon(thunder) && WeaponTribulation.damageWeapon(plain)
                        && thunder.getDamageValue() < plain.getDamageValue(),
                "Thunder forging really reduces tribulation durability loss while plain weapons retain their old wear");
        h.succeed();
    }

    /**
     * The recipe is looked up from its jade slip stack, not by id. This checks that the slip maps
     * to the crimson_flame_seed recipe.
     */
    @GameTest(template = "fate_test")
    public static void crimsonSeedRecipeUsesBeastMaterialsAndOrdinaryHeat(GameTestHelper h) {
        // When the recipe lookup fails it gives null, and the null check comes first so the
        // getters that follow cannot be reached.
        ForgingRecipe recipe = ForgingSystem.recipe(new ItemStack(ModItems.CRIMSON_FLAME_SEED_YUJIAN.get()));
        h.assertTrue(recipe != null && recipe.id().equals("crimson_flame_seed") && recipe.directOutput()
                        && recipe.required().get(ModItems.CHI_LIN.get()) == 1
                        && recipe.required().get(ModItems.HUO_XI_BLOOD.get()) == 1
                        && recipe.spiritStoneCount() == 8
                        && recipe.averageTemp() == 2000
                        && ForgingSystem.canUseFire(recipe, FlameKind.MORTAL.id()),
                "The acquisition jade slip uses both fire-beast drops, eight stones and accessible mortal heat");
        List<ItemStack> ingredients = materials(recipe);
        h.assertTrue(ForgingSystem.hasRequiredMaterials(recipe, ingredients),
                "The real seed recipe accepts its full finite ingredient batch");
        // Removing every spirit stone stack leaves the beast drops in place. hasRequiredMaterials
        // must then fail on the stone count alone.
        ingredients.removeIf(ForgingSystem::isRecipeSpiritStone);
        h.assertTrue(!ForgingSystem.hasRequiredMaterials(recipe, ingredients),
                "The seed cannot bypass its stone cost");
        // A new materials list is built because the earlier one has had its stones removed. A
        // direct-output recipe is expected to give the seed item itself, not a mold.
        ItemStack output = ForgingSystem.createMold(
                recipe, materials(recipe), 2000.0, FlameKind.MORTAL.id());
        h.assertTrue(output.is(ModItems.CRIMSON_FLAME_SEED.get()), "Successful forging creates the actual summonable crimson seed");
        h.succeed();
    }

    /**
     * The first part checks the dragon seed recipe. The rest follows the Dragon-forged dao through
     * conditional fire damage, serialization, a shard reforge and the same-tick guard on its
     * Qi-burn effect.
     */
    @GameTest(template = "fate_test")
    public static void dragonSeedRecipeAndWeaponBonusUseRealBeastMaterialsAndQiBurn(GameTestHelper h) {
        // Without its horn, the seed recipe cannot be completed with a different Nascent Soul beast core.
        ForgingRecipe seedRecipe = ForgingSystem.recipe(new ItemStack(ModItems.DRAGON_FLAME_SEED_YUJIAN.get()));
        h.assertTrue(seedRecipe != null && seedRecipe.id().equals("dragon_flame_seed") && seedRecipe.directOutput()
                        && seedRecipe.required().get(ModItems.YUANYING_YAODAN.get()) == 1
                        && seedRecipe.required().get(ModItems.YANJIAO_HORN.get()) == 1
                        && seedRecipe.averageTemp() == 8500
                        && seedRecipe.spiritStoneCount() == 64,
                "Dragon seed refinement needs a Nascent Soul beast core, the flame dragon's horn and 64 stones");
        List<ItemStack> ingredients = materials(seedRecipe);
        h.assertTrue(ForgingSystem.hasRequiredMaterials(seedRecipe, ingredients)
                        && ForgingSystem.createMold(seedRecipe, ingredients, 8500.0,
                        FlameKind.THUNDER.id()).is(ModItems.DRAGON_FLAME_SEED.get()),
                "The actual Dragon recipe produces its summonable seed at accessible Nascent Soul flame heat");
        // Only the horn stack is taken out, leaving the Nascent Soul core and the stones. This
        // shows that the core cannot stand in for the horn.
        ingredients.removeIf(stack -> stack.is(ModItems.YANJIAO_HORN.get()));
        h.assertTrue(!ForgingSystem.hasRequiredMaterials(seedRecipe, ingredients),
                "An unrelated Nascent Soul core cannot replace the source dragon's horn");

        ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);
        ItemStack plain = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, "ling_fire"));
        ItemStack dragon = ForgingSystem.temper(ForgingSystem.createMold(recipe, inputs, 3500.0, FlameKind.DRAGON.id()));
        // These are exact Dragon stat values. The injected-Qi comparison uses the same base of 100
        // against the Ling-fire weapon.
        h.assertTrue(ForgingSystem.forgedStat(dragon, "qi_damage_percent") == 20
                        && ForgingSystem.forgedStat(dragon, "fire_storage") == 3
                        && ForgingSystem.forgedStat(dragon, "flame_fire_affinity_percent") == 35
                        && ForgingSystem.forgedStat(dragon, "flame_qi_burn_chance_percent") == 25
                        && ForgingSystem.adjustInjectedQiDamage(dragon, 100.0f) > ForgingSystem.adjustInjectedQiDamage(plain, 100.0f),
                "Dragon's actual forged weapon carries stronger Fire storage, injected Qi and Qi-burning chance");
        // Neither mob is added to the level. Both are still discarded in the finally block below.
        Zombie fireTarget = EntityType.ZOMBIE.create(h.getLevel());
        Blaze immuneTarget = EntityType.BLAZE.create(h.getLevel());
        try {
            float unlit = ForgingSystem.adjustWeaponDamage(dragon, fireTarget, 100.0f);
            fireTarget.setRemainingFireTicks(200);
            float burning = ForgingSystem.adjustWeaponDamage(dragon, fireTarget, 100.0f);
            // Setting fire ticks makes isOnFire true. If the unlit result is 100, the burning
            // result must be 135, within 0.001 to allow for float rounding.
            h.assertTrue(fireTarget.isOnFire() && Math.abs(burning - unlit * 1.35f) < 0.001f,
                    "Dragon's Fire affinity adds exactly 35 percent damage against an already-burning nonimmune target");
            fireTarget.clearFire();
            // clearFire puts the zombie back to not burning. The damage must then exactly equal
            // the first unlit value.
            h.assertTrue(ForgingSystem.adjustWeaponDamage(dragon, fireTarget, 100.0f) == unlit,
                    "An unlit target receives no conditional Dragon Fire-affinity damage");
            // The blaze's damage is measured before it is set on fire. Because it is fire-immune,
            // adding fire ticks must not change the result.
            float immune = ForgingSystem.adjustWeaponDamage(dragon, immuneTarget, 100.0f);
            immuneTarget.setRemainingFireTicks(200);
            h.assertTrue(immuneTarget.fireImmune()
                            && ForgingSystem.adjustWeaponDamage(dragon, immuneTarget, 100.0f) == immune,
                    "Fire-immune targets receive no Dragon Fire-affinity damage even with fire ticks");

            // The weapon is saved and parsed back before it is split. The reforged result
            // therefore has to carry stats that survived serialization as well as the split.
            ItemStack restored = ItemStack.parseOptional(h.getLevel().registryAccess(),
                    (CompoundTag) dragon.save(h.getLevel().registryAccess()));
            WeaponRestrictionSystem.debugSetTier(restored, 3);
            List<ItemStack> parts = new ArrayList<>(WeaponShardSystem.split(
                    restored, h.getLevel().registryAccess()));
            parts.add(new ItemStack(HIGH_SPIRIT_STONE.get(), 64));
            parts.add(new ItemStack(HIGH_SPIRIT_STONE.get(), 64));
            ItemStack reforged = WeaponShardSystem.reforge(parts, h.getLevel().registryAccess());
            h.assertTrue(ForgingSystem.forgedStat(reforged, "flame_fire_affinity_percent") == 35,
                    "Tempering, item serialization and a complete paid shard reforge retain Dragon Fire affinity");
            // The copy keeps everything except the affinity stat, so the tribulation power
            // difference can come only from that one entry.
            ItemStack control = reforged.copy();
            CompoundTag controlTag = control.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // getCompound returns the nested forging tag stored inside controlTag. Removing the
            // key there changes controlTag before it is written back to the copy.
            controlTag.getCompound("immortal_cultivation_mod.forging")
                    .remove("flame_fire_affinity_percent");
            control.set(DataComponents.CUSTOM_DATA, CustomData.of(controlTag));
            // Only the affinity entry differs between the two stacks. The reforged weapon must
            // therefore have strictly higher tribulation power.
            h.assertTrue(WeaponTribulation.power(reforged) > WeaponTribulation.power(control),
                    "Weapon tribulation evaluates Dragon's real conditional attack potential");
        } finally {
            // Both entities are discarded even if an assertion above throws.
            fireTarget.discard();
            immuneTarget.discard();
        }

        // The burn chance is set to 100 on a copy of the custom data, which is then written back.
        // This makes the proc certain, so the test does not depend on a random roll.
        CompoundTag tag = dragon.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.getCompound("immortal_cultivation_mod.forging")
                .putInt("flame_qi_burn_chance_percent", 100);
        dragon.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Here the Forger player is the target of the hit. Its Qi starts at 20000, so a drain can
        // be measured.
        try (Forger target = new Forger(h)) {
            int before = ModAttachments.getData(target.player).qi();
            ForgingSystem.applyAcceptedWeaponHitEffects(dragon, target.player);
            h.assertTrue(target.player.hasEffect(ModEffects.QI_FIRE_BURN)
                            && target.player.getEffect(ModEffects.QI_FIRE_BURN).getAmplifier() == 1,
                    "A deterministic accepted Dragon weapon hit applies the real stronger Qi-burn effect");
            ModAttachments.CultivationData data = ModAttachments.getData(target.player);
            // The maximum is the level's base Qi plus any bonus, with a floor of 1. The sum is
            // done in long arithmetic so it cannot overflow.
            long maximum = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus());
            // The drain is 2 percent of the maximum, rounded up, never below 1 and capped to fit
            // in an int. For example, a maximum of 1000 gives (1000+49)/50 = 20, and a maximum of
            // 1001 gives 21.
            int drain = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (maximum + 49L) / 50L));
            // Direct effect ticks also exercise the guard against a duplicate dispatch
            // in the same server tick that would otherwise drain the target twice.
            ModEffects.QI_FIRE_BURN.get().applyEffectTick(target.player, 1);
            // The starting Qi is read before the hit, so this expects that the hit itself drained
            // nothing and the single effect tick took exactly the drain. The floor at 0 covers a
            // drain larger than the Qi left.
            h.assertTrue(ModAttachments.getData(target.player).qi() == Math.max(0, before - drain),
                    "The real Dragon burn drains two percent of maximum Qi");
            // This second tick, in the same server tick, is expected to be ignored by the
            // same-tick guard.
            ModEffects.QI_FIRE_BURN.get().applyEffectTick(target.player, 1);
            // An amplifier-zero tick in the same server tick must not drain again either.
            ModEffects.QI_FIRE_BURN.get().applyEffectTick(target.player, 0);
            h.assertTrue(ModAttachments.getData(target.player).qi() == Math.max(0, before - drain),
                    "Repeated same-tick burn and ordinary amplifier-zero contact cannot duplicate the Qi drain");
        }
        h.succeed();
    }

    /**
     * Heavenly fire is compared with zhen fire at the same heat. This covers the raised quality
     * ceiling, the gains that quality brings, whether those gains survive a reload and a reforge,
     * and the Heavenly-only requirement for a Hua Shen-level recipe.
     */
    @GameTest(template = "fate_test")
    public static void heavenlyQualityExceedsOldCapAndGuardsNativeHighGradeHeat(GameTestHelper h) {
        ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(recipe);

        // True Fire keeps the old 100 quality cap; Heavenly fire continues past it.
        ItemStack plain = ForgingSystem.temper(ForgingSystem.createMold(
                recipe, inputs, 3500.0, "zhen_fire"));
        ItemStack heavenly = ForgingSystem.temper(ForgingSystem.createMold(
                recipe, inputs, 3500.0, FlameKind.HEAVENLY.id()));
        // qualityCeiling is checked per fire id, together with the quality actually stored on the
        // two tempered weapons. The Heavenly bonus stat of 25 accounts for the gap between 100 and
        // 125.
        h.assertTrue(ForgingSystem.qualityCeiling("zhen_fire") == 100
                        && ForgingSystem.qualityCeiling(FlameKind.DRAGON.id()) == 100
                        && ForgingSystem.qualityCeiling(FlameKind.HEAVENLY.id()) == 125
                        && data(plain).getInt("quality") == 100
                        && data(heavenly).getInt("quality") == 125
                        && ForgingSystem.forgedStat(heavenly, "flame_heavenly_quality_percent") == 25,
                "Heavenly fire raises actual weapon quality to 125 while legacy and Dragon caps stay at 100");

        // The zombie is only a damage target and is never added to the level.
        Zombie target = EntityType.ZOMBIE.create(h.getLevel());
        try {
            h.assertTrue(ForgingSystem.adjustWeaponDamage(heavenly, target, 100.0f)
                            > ForgingSystem.adjustWeaponDamage(plain, target, 100.0f)
                            && ForgingSystem.adjustInjectedQiDamage(heavenly, 100.0f)
                            > ForgingSystem.adjustInjectedQiDamage(plain, 100.0f)
                            && heavenly.getMaxDamage() > plain.getMaxDamage(),
                    "Quality beyond 100 improves real weapon damage, injected Qi and maximum durability");

            // Durability is not applied twice to a reloaded stack.
            ItemStack saved = ItemStack.parseOptional(h.getLevel().registryAccess(),
                    (CompoundTag) heavenly.save(h.getLevel().registryAccess()));
            // Applying durability to the parsed copy must leave its maximum equal to the
            // original's, which already had the bonus applied.
            ForgingSystem.applyForgedDurability(saved);
            h.assertTrue(data(saved).getInt("quality") == 125
                            && saved.getMaxDamage() == heavenly.getMaxDamage(),
                    "Saved Heavenly quality persists without multiplying durability again");

            // A complete paid shard reforge must keep all quality and combat bonuses.
            WeaponRestrictionSystem.debugSetTier(saved, 3);
            List<ItemStack> shards = new ArrayList<>(WeaponShardSystem.split(
                    saved, h.getLevel().registryAccess()));
            shards.add(new ItemStack(HIGH_SPIRIT_STONE.get(), 64));
            shards.add(new ItemStack(HIGH_SPIRIT_STONE.get(), 64));
            ItemStack restored = WeaponShardSystem.reforge(shards, h.getLevel().registryAccess());
            ForgingSystem.applyForgedDurability(restored);
            h.assertTrue(!restored.isEmpty() && data(restored).getInt("quality") == 125
                            && ForgingSystem.forgedStat(restored, "flame_heavenly_quality_percent") == 25
                            && restored.getMaxDamage() == saved.getMaxDamage()
                            && ForgingSystem.adjustInjectedQiDamage(restored, 100.0f)
                            == ForgingSystem.adjustInjectedQiDamage(saved, 100.0f),
                    "A complete paid shard reforge preserves Heavenly quality, bonus damage and exact maximum durability");
        } finally {
            target.discard();
        }

        // Native Hua Shen heat must require Heavenly Fire rather than letting True or Dragon Fire bypass the ceiling.
        ForgingRecipe highGrade = new ForgingRecipe("test_native_huashen", ModItems.WEAPON_MOLD.get(),
                10500, Map.of(Items.IRON_INGOT, 1), false, 64, "zhen_fire");
        // This hand-built recipe needs 10500 heat. Neither zhen fire nor Dragon may use it, and
        // requiresHeavenlyFire must report that only Heavenly will do.
        h.assertTrue(ForgingSystem.requiresHeavenlyFire(highGrade, materials(highGrade))
                        && !ForgingSystem.canUseFire(highGrade, "zhen_fire")
                        && !ForgingSystem.canUseFire(highGrade, FlameKind.DRAGON.id())
                        && ForgingSystem.canUseFire(highGrade, FlameKind.HEAVENLY.id()),
                "Native Hua Shen heat requires the new Heavenly flame rather than bypassing the old ceiling");
        h.succeed();
    }

    /**
     * The burn only lands through the full damage path, so a hit cancelled by the damage event
     * must not apply it. The same weapon and target are used first with a cancelling listener and
     * then without one.
     */
    @GameTest(template = "fate_test")
    public static void dragonQiBurnRequiresDamageAcceptedByTheRealProtectionPipeline(GameTestHelper h) {
        ForgingRecipe recipe = ForgingSystem.recipeById("dao");
        ItemStack weapon = ForgingSystem.temper(ForgingSystem.createMold(
                recipe, materials(recipe), 3_500.0, FlameKind.DRAGON.id()));
        // The chance is raised to 100 so that the accepted hit must apply the burn. This makes the
        // second assertion deterministic.
        CompoundTag tag = weapon.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.getCompound("immortal_cultivation_mod.forging")
                .putInt("flame_qi_burn_chance_percent", 100);
        weapon.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // setNoAi keeps the zombie still and passive between the two hits. Its health is read
        // before either hit.
        Zombie target = EntityType.ZOMBIE.create(h.getLevel());
        target.setNoAi(true);
        target.setPos(Vec3.atBottomCenterOf(
                h.absolutePos(new BlockPos(5, 2, 5))));
        // Here the target is actually added to the level, because hurtWithWeapon goes through real
        // damage handling and health changes.
        h.getLevel().addFreshEntity(target);
        try (Forger attacker = new Forger(h)) {
            attacker.player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            float before = target.getHealth();
            // This listener cancels incoming damage for this one zombie only, so other entities in
            // the running server are not affected.
            Consumer<LivingIncomingDamageEvent> protection = event -> {
                if (event.getEntity() == target) event.setCanceled(true);
            };
            // The listener is registered only around the first hit.
            NeoForge.EVENT_BUS.addListener(protection);
            try {
                h.assertTrue(!FlameWeaponEffects.hurtWithWeapon(weapon, target,
                                h.getLevel().damageSources().playerAttack(attacker.player), 2.0f),
                        "The actual protection event cancels the Dragon weapon's damage");
            } finally {
                // Unregistering in finally makes sure the second hit, and any later test, runs
                // without the cancelling listener.
                NeoForge.EVENT_BUS.unregister(protection);
            }
            h.assertTrue(target.getHealth() == before && !target.hasEffect(ModEffects.QI_FIRE_BURN),
                    "Canceled damage preserves health and cannot apply a Dragon Qi-burn proc");
            // Without the listener, the hit must be accepted, lower the target's health and apply
            // the burn at amplifier 1.
            h.assertTrue(FlameWeaponEffects.hurtWithWeapon(weapon, target,
                            h.getLevel().damageSources().playerAttack(attacker.player), 2.0f)
                            && target.getHealth() < before
                            && target.hasEffect(ModEffects.QI_FIRE_BURN)
                            && target.getEffect(ModEffects.QI_FIRE_BURN).getAmplifier() == 1,
                    "A subsequent accepted real damage event applies the deterministic Dragon Qi-burn proc");
        } finally {
            target.discard();
        }
        h.succeed();
    }

    /**
     * Each recipe is forged at its own average temperature. Any sharpness difference then comes
     * from the flame, not from heat.
     */
    @GameTest(template = "fate_test")
    public static void solarAffinityFollowsMetalWeaponBodyRatherThanPreciousFittings(GameTestHelper h) {
        // Metal-bodied weapons receive the +5% Solar sharpness bonus.
        for (String id : List.of("dao", "jingtie_spear", "tiegu_shan", "black_iron_jian",
                "moon_crescent_halberd", "soul_hook", "seven_star_sword")) {
            ForgingRecipe recipe = ForgingSystem.recipeById(id);
            // Every metal-bodied recipe is expected to get exactly 5 sharpness from Solar fire.
            ItemStack mold = ForgingSystem.createMold(recipe, materials(recipe), recipe.averageTemp(),
                    FlameKind.SOLAR.id());
            h.assertTrue(ForgingSystem.solarFlameCompatible(recipe)
                            && ForgingSystem.forgedStat(mold, "flame_sharpness_percent") == 5,
                    "Solar forging benefits the real metal weapon body: " + id);
        }

        // Wood, feather, silk and non-weapon recipes must not report or receive a Solar bonus.
        for (String id : List.of("thunderwood_sword", "wind_feather_fan", "spirit_silk_whip",
                "fuchen", "whip", "shihunfan", "fortune_mirror")) {
            ForgingRecipe recipe = ForgingSystem.recipeById(id);
            ItemStack solar = ForgingSystem.createMold(recipe, materials(recipe), recipe.averageTemp(), FlameKind.SOLAR.id());
            // The zhen-fire control shows that Solar leaves armour penetration the same for these
            // recipes, in addition to giving no sharpness.
            ItemStack control = ForgingSystem.createMold(recipe, materials(recipe), recipe.averageTemp(), "zhen_fire");
            h.assertTrue(!ForgingSystem.solarFlameCompatible(recipe)
                            && ForgingSystem.forgedStat(solar, "flame_sharpness_percent") == 0
                            && ForgingSystem.forgedStat(solar, "armor_pen_percent")
                            == ForgingSystem.forgedStat(control, "armor_pen_percent"),
                    "Wood, feathers, silk and non-weapon artifacts gain no incidental Solar damage bonus: " + id);
        }
        // A gold fitting cannot turn a wooden staff into a metal body.
        ForgingRecipe decorative = new ForgingRecipe("fuchen", ModItems.WEAPON_MOLD.get(), 2_200,
                Map.of(ModBlocks.QIANNIAN_LINGMU_HEART.get().asItem(), 4, Items.GOLD_INGOT, 1),
                false, 64, "");
        // The recipe reuses the fuchen id with four lingmu hearts and one gold ingot. The single
        // gold ingot must not make it count as metal.
        h.assertTrue(!ForgingSystem.solarFlameCompatible(decorative),
                "A gold fitting cannot change the primary material of a wooden staff");

        // Thunder, Dragon and Heavenly reach Nascent Soul heat; only Dragon and Heavenly reach 10000.
        ForgingRecipe nascent = new ForgingRecipe("test_nascent_metal", ModItems.WEAPON_MOLD.get(),
                8_500, Map.of(Items.IRON_INGOT, 1), false, 64, "zhen_fire");
        ForgingRecipe spirit = new ForgingRecipe("test_huashen_metal", ModItems.WEAPON_MOLD.get(),
                10_000, Map.of(Items.IRON_INGOT, 1), false, 64, "zhen_fire");
        // The two hand-built recipes need 8500 and 10000 heat. Each special kind's result is
        // compared with its exact expected membership.
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) continue;
            h.assertTrue(ForgingSystem.canUseFire(nascent, kind.id())
                            == (kind == FlameKind.THUNDER || kind == FlameKind.DRAGON || kind == FlameKind.HEAVENLY)
                            && ForgingSystem.canUseFire(spirit, kind.id())
                            == (kind == FlameKind.DRAGON || kind == FlameKind.HEAVENLY),
                    "Thunder, Dragon and Heavenly meet Nascent Soul heat; only the new flames reach 10000: " + kind);
        }
        h.succeed();
    }

    /**
     * The forging compound is read from a copy of the custom data. If it is missing, getCompound
     * gives an empty tag, so quality reads as 0 and nothing on the stack is changed.
     */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompound("immortal_cultivation_mod.forging");
    }

    /**
     * This builds a complete batch: each required item in its exact count, followed by one stack
     * of high spirit stones sized to the recipe. The list follows the iteration order of the
     * recipe's required map.
     */
    private static List<ItemStack> materials(ForgingRecipe recipe) {
        ArrayList<ItemStack> result = new ArrayList<>();
        recipe.required().forEach((item, count) -> {
            ItemStack sample = new ItemStack(item);
            // Items that cannot stack in a forging recipe go in one per stack. For example, a
            // count of 100 with a stack size of 64 gives stacks of 64 and 36, while a non-stacking
            // item gives 100 single stacks.
            int capacity = ForgingSystem.canStackInForgingRecipe(sample)
                    ? sample.getMaxStackSize() : 1;
            // remaining is lowered by the full capacity after each stack, and the last stack takes
            // whatever is left through the min.
            for (int remaining = count; remaining > 0; remaining -= capacity) {
                ItemStack stack = new ItemStack(item, Math.min(remaining, capacity));
                CompoundTag tag = new CompoundTag();
                // Every ingredient stack is tagged with purity 100, which gives a fixed purity
                // value. Wood-salvage checks can then compare components exactly.
                tag.putInt("immortal_cultivation_mod.purity", 100);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                result.add(stack);
            }
        });
        // The stones come last, as a single stack of the recipe's spirit stone count.
        result.add(new ItemStack(HIGH_SPIRIT_STONE.get(), recipe.spiritStoneCount()));
        return result;
    }

    /**
     * This puts the ding on plain fire over stone and returns the ding's block entity. Tests then
     * swap the fire block or fill the slots.
     */
    private static DingBlockEntity forge(GameTestHelper h) {
        // Setting air first replaces any earlier ding at this spot. The block set below then
        // brings a fresh block entity with empty slots.
        h.setBlock(FORGE, Blocks.AIR);
        h.setBlock(FORGE.below().below(), Blocks.STONE);
        // The stone is placed before the fire, so the fire has support as soon as it appears.
        h.setBlock(FORGE.below(), Blocks.FIRE);
        h.setBlock(FORGE, ModBlocks.QINGTONG_YINHUO_DING.get());
        // The cast relies on the bronze ding block creating a DingBlockEntity.
        return (DingBlockEntity) h.getLevel().getBlockEntity(h.absolutePos(FORGE));
    }

    /**
     * The jade slip goes in slot 0 and the inputs in slots 1 onward. Copies are inserted so the
     * caller's list stays unchanged for later comparisons.
     */
    private static void fill(DingBlockEntity ding, ForgingRecipe recipe, List<ItemStack> inputs) {
        // The slip is found by the recipe id plus a _yujian suffix in the mod namespace. A recipe
        // without such an item will not get a matching slip.
        Item slip = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", recipe.id() + "_yujian"));
        ding.setItem(0, new ItemStack(slip));
        // Slot indexes follow the list order, so slot 1 + i in later assertions refers to
        // inputs.get(i).
        for (int i = 0; i < inputs.size(); i++) ding.setItem(1 + i, inputs.get(i).copy());
    }

    /**
     * This is a throwaway server player with a live game-listener connection and 20000 Qi, for use
     * in try-with-resources.
     */
    private static final class Forger implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        /**
         * A new random UUID is made for each player, so two Forgers in the same test do not clash.
         */
        Forger(GameTestHelper h) {
            player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                    new GameProfile(UUID.randomUUID(), "flame-forger"), ClientInformation.createDefault());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // Building the listener connects the player to it, so code that sends packets to the
            // player has a connection. The empty send override drops every outgoing packet.
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) {}
            };
            BlockPos pos = h.absolutePos(FORGE);
            player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            // 20000 Qi covers the start charge and many heat pulses, and leaves room to measure a
            // drain.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(20_000));
        }

        /**
         * Discarding the player and closing the embedded channel ends everything this Forger
         * created.
         */
        @Override public void close() { player.discard(); channel.close(); }
    }
}
