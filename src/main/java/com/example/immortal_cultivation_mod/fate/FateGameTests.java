/*
 * NeoForge game tests for the luck ("fate") mechanics: material purity on drops, the debug-eye
 * diagnostics and their packet codec, the Qi-paid fate techniques, combat rescue on lethal hits,
 * the fortune artifacts and expiring temporary luck. Every test runs on the "fate_test" template
 * and builds its actors itself, mostly through the two fake-player helpers. Luck is set with
 * `LuckSystem.change(e, target - LuckSystem.luck(e))`, which turns an absolute target into the
 * delta that `change` expects. Handlers are either called directly or posted on
 * `NeoForge.EVENT_BUS`, then asserted on. Most tests discard the entities they made before calling
 * `succeed()`.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.FortuneArtifactItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * `GameTestHolder` registers these static methods under the mod namespace, and
 * `PrefixGameTestTemplate(false)` stops the class name being prefixed to template names, so
 * `template = "fate_test"` names the structure as written.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FateGameTests {
    /**
     * Three purity-bearing materials go through the real block-drop event for spirit ore, and none
     * of them may come out with a determined purity.
     */
    @GameTest(template = "fate_test")
    public static void harvestedPlantsAndOreMaterialsRemainUnidentified(GameTestHelper h) {
        List<Item> items = List.of(
                ModBlocks.QINGLING_GRASS.get().asItem(),
                ModBlocks.YUNWEN_SILVER_CRYSTAL.get().asItem(),
                BuiltInRegistries.ITEM.get(ResourceLocation.parse("immortal_cultivation_mod:spirit_storage_crystal")));
        List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
        for (Item item : items) {
            ItemStack stack = new ItemStack(item);
            // This precondition stops the test from passing vacuously if one of these items
            // stopped counting as a purity material.
            h.assertTrue(ForgingSystem.isPurityMaterial(stack), "Test drop is a purity-bearing plant or mineral");
            // The entity position is irrelevant here, because only the wrapped stack is inspected
            // afterwards.
            drops.add(new net.minecraft.world.entity.item.ItemEntity(h.getLevel(), 0.0, 0.0, 0.0, stack));
        }
        // Drive the actual block-drop event, not merely the predicate that
        // controls it.
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(
                h.getLevel(), h.absolutePos(new BlockPos(2, 2, 2)),
                com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.SPIRIT_ORE.get().defaultBlockState(),
                null, drops, null, ItemStack.EMPTY));
        // The handler may act on the entities in the list, so each drop's current stack is read
        // back, not the local `stack` variable.
        for (net.minecraft.world.entity.item.ItemEntity drop : drops) {
            h.assertTrue(!ForgingSystem.hasDeterminedPurity(drop.getItem()),
                    "Block-drop pipeline must not assign material purity");
        }
        h.succeed();
    }

    /**
     * Checks that a luck-boosted kill leaves drops unidentified, consumes no random draw, and
     * applies the saved bonus once when purity is later fixed.
     */
    @GameTest(template = "fate_test")
    public static void mobDropLuckWaitsForIdentificationAndAppliesOnce(GameTestHelper h) {
        ServerPlayer player = debugPlayer(h, false);
        // Raises the killer to the 100 luck cap, so any deferred luck effect is at its largest.
        LuckSystem.change(player, 100 - LuckSystem.luck(player));
        ItemStack stack = new ItemStack(ModItems.HUO_XI_BLOOD.get());
        net.minecraft.world.entity.item.ItemEntity drop =
                new net.minecraft.world.entity.item.ItemEntity(h.getLevel(), 0.0, 0.0, 0.0, stack);
        net.minecraft.world.entity.monster.Zombie mob =
                new net.minecraft.world.entity.monster.Zombie(EntityType.ZOMBIE, h.getLevel());
        LivingDropsEvent event = new LivingDropsEvent(
                mob, mob.damageSources().playerAttack(player), List.of(drop), true);
        // Seeding the player's random lets the assertion below detect a consumed draw. If nothing
        // drew, the next `nextInt` equals the first value of a fresh source with the same seed.
        player.getRandom().setSeed(12_345L);

        // Posting the same event twice checks that handling an already-processed drop adds nothing
        // more.
        FateCrafting.drops(event);
        FateCrafting.drops(event);

        h.assertTrue(!ForgingSystem.hasDeterminedPurity(stack),
                "Fresh mob material drops remain unknown even with luck");
        h.assertTrue(player.getRandom().nextInt() == RandomSource.create(12_345L).nextInt(),
                "Dropping unidentified material consumes no purity roll");
        // `ensurePurity` is the identification step, and any deferred killer bonus is expected to
        // apply here.
        ForgingSystem.ensurePurity(stack, 123);
        // Worked value: `floorMod(3830, 100)` is 30, so 1 + 30 + 5 gives 36, which the clamp to
        // 1..100 leaves unchanged.
        int expected = Math.clamp(1 + Math.floorMod(3830, 100) + 5, 1, 100);
        h.assertTrue(ForgingSystem.purity(stack) == expected,
                "Saved killer luck modifies purity at identification exactly once");
        // A second identification with a different argument must not re-roll the purity once it is
        // known.
        ForgingSystem.ensurePurity(stack, 456);
        // A drop pass after identification must leave the purity alone. The pending-bonus tag must
        // also be gone, proving the bonus was consumed rather than kept for reuse.
        FateCrafting.drops(event);
        h.assertTrue(ForgingSystem.purity(stack) == expected
                        && !FateCrafting.tags(stack).contains("immortal_cultivation_mod.pending_purity_luck"),
                "Known purity remains stable; deferred bonus consumed");
        player.discard();
        mob.discard();
        h.succeed();
    }

    /**
     * Makes a fake player at relative (4, 2, 3) whose permission checks pass only for levels up to
     * 2, and only when `operator` is true. Without it, every level is refused.
     */
    private static ServerPlayer debugPlayer(GameTestHelper helper, boolean operator) {
        ServerPlayer player = new FakePlayer(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "debug-eye-test")) {
            @Override
            public boolean hasPermissions(int level) {
                return operator && level <= 2;
            }
        };
        BlockPos pos = helper.absolutePos(new BlockPos(4, 2, 3));
        // Adding 0.5 on X and Z centres the player on the block, instead of leaving them at its
        // corner.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }

    /**
     * Checks that taking a diagnostic snapshot changes nothing, and that rolls and notes are
     * logged, capped and survive packet encoding.
     */
    @GameTest(template = "fate_test")
    public static void diagnosticsPreserveStateAndRandomness(GameTestHelper helper) {
        ServerPlayer player = debugPlayer(helper, true);
        LuckSystem.change(player, 100 - LuckSystem.luck(player));
        // The debug flag is set before the copy, so that the equality check after the snapshot
        // compares like with like.
        player.getPersistentData().putBoolean("ImmortalCultivationDebugEyeEnabled", true);
        CompoundTag before = player.getPersistentData().copy();
        ModAttachments.CultivationData cultivation = ModAttachments.getData(player);
        // Same seeded-random technique as the drop test: a matching `nextDouble` proves the
        // snapshot drew nothing from the player's random.
        player.getRandom().setSeed(8_492L);
        RandomSource expected = RandomSource.create(8_492L);

        DebugEyePayloads.Snapshot snapshot = DebugEyeDiagnostics.snapshot(player);

        helper.assertTrue(before.equals(player.getPersistentData()), "Snapshot does not mutate saved state");
        helper.assertTrue(cultivation.equals(ModAttachments.getData(player)), "Snapshot does not alter cultivation stats");
        helper.assertTrue(player.getRandom().nextDouble() == expected.nextDouble(),
                "Snapshot consumes no random draw");

        // The roll receives the chance at luck 50, the chance at luck 100 and the draw 0.14. It
        // must report success, so this draw clears the player's chance at full luck.
        helper.assertTrue(DebugEyeDiagnostics.roll(player, "opportunity",
                        LuckRules.opportunityChance(50), LuckRules.opportunityChance(100), 0.14),
                "Same draw succeeds only with Luck");
        DebugEyePayloads.Snapshot logged = DebugEyeDiagnostics.snapshot(player);
        // One roll adds two entries: the roll itself and an aggregate counter line.
        helper.assertTrue(logged.events().size() == snapshot.events().size() + 2,
                "Actual roll and aggregate counters are visible");
        // 100 notes overflow the history. 66 remaining entries means the 64 newest notes plus the
        // counter and hint lines, so older notes are evicted.
        for (int i = 0; i < 100; i++) {
            DebugEyeDiagnostics.note(player, "action", "test", i);
        }
        helper.assertTrue(DebugEyeDiagnostics.snapshot(player).events().size() == 66,
                "Only latest 64 events plus counter and hint retained");
        // The buffer is reference-counted netty memory, so it is released in `finally` even when
        // an assertion throws.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            DebugEyePayloads.Snapshot.STREAM_CODEC.encode(buffer, logged);
            DebugEyePayloads.Snapshot decoded = DebugEyePayloads.Snapshot.STREAM_CODEC.decode(buffer);
            helper.assertTrue(decoded.tick() == logged.tick(), "Server timestamp survives packet encoding");
            // Comparing row by row first gives a failure message naming the exact luck row that
            // differs, before the whole-list comparisons.
            for (int i = 0; i < logged.luck().size(); i++) {
                helper.assertTrue(logged.luck().get(i).getString().equals(decoded.luck().get(i).getString()),
                        "Luck row " + i + ": expected [" + logged.luck().get(i).getString()
                                + "] received [" + decoded.luck().get(i).getString() + "]");
            }
            helper.assertTrue(decoded.luck().stream().map(Component::getString).toList()
                            .equals(logged.luck().stream().map(Component::getString).toList()),
                    "Luck page survives packet encoding");
            helper.assertTrue(decoded.events().stream().map(Component::getString).toList()
                            .equals(logged.events().stream().map(Component::getString).toList()),
                    "Roll history survives packet encoding");
        } finally {
            buffer.release();
        }
        player.discard();
        helper.succeed();
    }

    /**
     * Checks that the debug eye needs both operator permission and the saved flag before anything
     * is recorded.
     */
    @GameTest(template = "fate_test")
    public static void diagnosticsRequirePermissionAndEye(GameTestHelper helper) {
        ServerPlayer unauthorized = debugPlayer(helper, false);
        // A flag set on a non-operator must not enable the eye, so a saved flag alone does not
        // open the gate.
        unauthorized.getPersistentData().putBoolean("ImmortalCultivationDebugEyeEnabled", true);
        helper.assertTrue(!ModPayloads.isDebugEyeEnabled(unauthorized), "Client cannot bypass operator gate");
        DebugEyeDiagnostics.note(unauthorized, "action", "denied", "must not record");
        // Size 1 is the baseline snapshot for a player with nothing recorded, so the denied note
        // added no entry.
        helper.assertTrue(DebugEyeDiagnostics.snapshot(unauthorized).events().size() == 1,
                "Unauthorized debug flag collects nothing");

        ServerPlayer operator = debugPlayer(helper, true);
        // An operator whose flag was never set is not recording, so this roll leaves the history
        // at its baseline single entry.
        DebugEyeDiagnostics.roll(operator, "loot", 0.05, 0.08, 0.06);
        helper.assertTrue(DebugEyeDiagnostics.snapshot(operator).events().size() == 1,
                "Disabled eye collects nothing");

        // Creative mode blocks exploration, and the gate reason must be the creative-specific
        // translation key.
        operator.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        TranslatableContents reason =
                (TranslatableContents) DebugEyeDiagnostics.explorationGate(operator).getContents();
        helper.assertTrue(reason.getKey().endsWith("gate.creative"), "Creative mode explicitly explains blocked exploration");
        operator.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Saving the current block position as the last exploration point makes the player look
        // stationary, which selects the movement gate.
        LuckSystem.data(operator).putLong("LastExplore", operator.blockPosition().asLong());
        reason = (TranslatableContents) DebugEyeDiagnostics.explorationGate(operator).getContents();
        helper.assertTrue(reason.getKey().endsWith("gate.movement"), "Stationary players see the movement gate");

        unauthorized.discard();
        operator.discard();
        helper.succeed();
    }
    /**
     * Makes a fortune-test fake player at relative (4, 2, 3), facing yaw and pitch 0. It gets the
     * cultivation level shown, 5000 Qi and luck equal to `fortune`. The technique tests read their
     * Qi costs from that 5000 starting value.
     */
    private static ServerPlayer player(GameTestHelper helper, int fortune) {
        ServerPlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "fortune-test"));
        BlockPos pos = helper.absolutePos(new BlockPos(4, 2, 3));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel("金丹后期").withQi(5000));
        LuckSystem.change(player, fortune - LuckSystem.luck(player));
        return player;
    }

    /**
     * Checks luck clamping, forge recipe sizes, the forge-only artifact recipes and the absence of
     * crafting-table recipes for artifacts and pill formulas.
     */
    @GameTest(template = "fate_test")
    public static void dataAndRecipes(GameTestHelper helper) {
        // `withLuck` clamps into 0..100: 120 is stored as 100 and -1 as 0.
        helper.assertTrue(ModAttachments.CultivationData.createDefault().withLuck(120).luck() == 100, "Luck upper bound");
        helper.assertTrue(ModAttachments.CultivationData.createDefault().withLuck(-1).luck() == 0, "Luck lower bound");
        helper.assertTrue(ForgingSystem.recipeById("tribulation_doll").ingredientSlotCount() == 15,
                "Doll fits the bronze forge");
        helper.assertTrue(ForgingSystem.recipeById("purified_tribulation_doll").ingredientSlotCount() == 15,
                "Purified doll fits the bronze forge");
        helper.assertTrue(FateLootCondition.TYPE.get() != null, "Rare loot condition registered");

        String[] ids = {"fortune_mirror", "precise_fortune_mirror",
                "fortune_guard_coin", "fortune_lamp"};
        int[] slots = {15, 15, 15, 15};
        for (int i = 0; i < ids.length; i++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", ids[i]);
            // Each artifact is forged from a slip item whose id is the artifact id plus "_yujian",
            // and the forge recipe is looked up from that slip stack.
            Item slip = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", ids[i] + "_yujian"));
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(new ItemStack(slip));
            helper.assertTrue(recipe != null && recipe.directOutput()
                    && recipe.ingredientSlotCount() == slots[i], "Expensive forge slip: " + ids[i]);
            helper.assertTrue(ForgingSystem.resultItem(recipe).asItem()
                    == BuiltInRegistries.ITEM.get(id), "Correct artifact output");
            // Each artifact costs 64 spirit stones and only accepts "zhen_fire" of the three fire
            // types checked.
            helper.assertTrue(recipe.spiritStoneCount() == 64
                            && !ForgingSystem.canUseFire(recipe, "normal_fire")
                            && !ForgingSystem.canUseFire(recipe, "ling_fire")
                            && ForgingSystem.canUseFire(recipe, "zhen_fire"),
                    "Spirit stones and a flame reaching the artifact's target heat are required");
            // The artifact id must not also resolve to a vanilla recipe, so the forge stays the
            // only way to make it.
            helper.assertTrue(helper.getLevel().getRecipeManager().byKey(id).isEmpty(),
                    "No crafting-table artifact recipe");
        }

        for (String tier : List.of("low", "middle", "high")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", tier + "_qi_alchemy_formula");
            helper.assertTrue(helper.getLevel().getRecipeManager().byKey(id).isEmpty(),
                    "Pill formulas cannot be crafted");
        }
        helper.succeed();
    }

    /**
     * Traces a successful luck theft from caster luck 54 against target luck 82, through Qi, luck,
     * karma, scar and cooldown.
     */
    @GameTest(template = "fate_test")
    public static void theftConservesFortune(GameTestHelper helper) {
        ServerPlayer caster = player(helper, 54);
        // The target sits at relative (4, 2, 7), four blocks along +Z from the caster, which is
        // the direction yaw 0 faces.
        ZhujiCultivatorEntity target = helper.spawn(
                ModEntities.ZHUJI_CULTIVATOR.get(), new BlockPos(4, 2, 7));
        target.setNoAi(true);
        LuckSystem.change(target, 82 - LuckSystem.luck(target));
        helper.assertTrue(FateTechniques.start(caster, "jietian_duoyun_shu"), "Valid theft begins");
        // Starting reserves 900 Qi up front: 5000 - 900 = 4100.
        helper.assertTrue(ModAttachments.getData(caster).qi() == 4100, "900 Qi reserved");
        FateTechniques.tick(caster);
        helper.assertTrue(LuckSystem.luck(target) == 82, "No transfer before channel completes");
        // Moving the saved channel start 120 ticks into the past makes the next tick treat the
        // channel as finished, without waiting in real game time.
        LuckSystem.data(caster).getCompound("Channel").putLong("Start",
                helper.getLevel().getGameTime() - 120L);
        FateTechniques.tick(caster);
        // 11 points move: 82 - 11 = 71 for the target and 54 + 11 = 65 for the caster.
        helper.assertTrue(LuckSystem.luck(target) == 71 && LuckSystem.luck(caster) == 65,
                "Exact 11-point transfer");
        // Completion charges a second 900: 4100 - 900 = 3200, so 1800 in total.
        helper.assertTrue(ModAttachments.getData(caster).qi() == 3200, "Exactly 1800 Qi paid");
        helper.assertTrue(LuckSystem.karma(caster) == 58, "Base Karma plus favored-target price");
        helper.assertTrue(LuckSystem.scarred(target), "Victim is protected by a seven-day scar");
        helper.assertTrue(!FateTechniques.start(caster, "jietian_duoyun_shu"), "Cannot bypass cooldown");
        caster.discard();
        helper.succeed();
    }

    /**
     * Breaking the channel by moving the target away must keep the reserved Qi spent, move no luck
     * and set a shorter cooldown.
     */
    @GameTest(template = "fate_test")
    public static void interruptedTheft(GameTestHelper helper) {
        ServerPlayer caster = player(helper, 54);
        ZhujiCultivatorEntity target = helper.spawn(
                ModEntities.ZHUJI_CULTIVATOR.get(), new BlockPos(4, 2, 7));
        target.setNoAi(true);
        LuckSystem.change(target, 82 - LuckSystem.luck(target));
        helper.assertTrue(FateTechniques.start(caster, "jietian_duoyun_shu"), "Channel begins");
        // Moving the target 20 blocks further along Z, to 24 blocks from the caster, is what
        // interrupts the channel on the next tick.
        target.setPos(target.getX(), target.getY(), target.getZ() + 20.0);
        FateTechniques.tick(caster);
        helper.assertTrue(LuckSystem.luck(target) == 82 && LuckSystem.luck(caster) == 54,
                "Interrupted theft changes no Luck");
        // The 900 Qi reserved at start stays spent, so Qi remains at 4100 rather than being
        // refunded to 5000.
        helper.assertTrue(ModAttachments.getData(caster).qi() == 4100, "Interruption costs 900 Qi");
        helper.assertTrue(LuckSystem.karma(caster) == 0 && !LuckSystem.scarred(target),
                "No Karma or scar on failure");
        // 1200 ticks at 20 ticks per second is 60 seconds. No time passes inside the test method,
        // so the current game time is the one in effect when the cooldown was set.
        helper.assertTrue(LuckSystem.data(caster).getLong("Cooldown_jietian_duoyun_shu")
                == helper.getLevel().getGameTime() + 1_200L, "Failure cooldown is 60 seconds");
        caster.discard();
        helper.succeed();
    }

    /**
     * Avoidance is paid in Qi alone. Its protection window only starts once the channel finishes.
     */
    @GameTest(template = "fate_test")
    public static void avoidanceCostsQiOnly(GameTestHelper helper) {
        ServerPlayer caster = player(helper, 50);
        helper.assertTrue(FateTechniques.start(caster, "bijie_shu"), "Avoidance begins");
        // 5000 - 500 = 4500, charged at start.
        helper.assertTrue(ModAttachments.getData(caster).qi() == 4500, "500 Qi paid");
        FateTechniques.tick(caster);
        helper.assertTrue(LuckSystem.data(caster).getLong("AvoidUntil") == 0L,
                "No protection before channel completes");
        // Backdating the channel start 30 ticks completes the shorter avoidance channel on the
        // next tick.
        LuckSystem.data(caster).getCompound("Channel").putLong("Start",
                helper.getLevel().getGameTime() - 30L);
        FateTechniques.tick(caster);
        // 2400 ticks is 120 seconds at 20 ticks per second.
        helper.assertTrue(LuckSystem.data(caster).getLong("AvoidUntil")
                == helper.getLevel().getGameTime() + 2_400L, "Protection lasts 120 seconds");
        helper.assertTrue(LuckSystem.luck(caster) == 50 && LuckSystem.karma(caster) == 0,
                "No Luck or Karma payment");
        helper.assertTrue(!FateTechniques.start(caster, "bijie_shu"), "Cooldown prevents recasting");
        caster.discard();
        helper.succeed();
    }


    /**
     * Rescue needs the victim's luck to be strictly above the attacker's, compared at the moment
     * of each hit. It ignores an old saved cooldown and a fee larger than the luck left.
     */
    @GameTest(template = "fate_test")
    public static void rescueRequiresOnlyStrictLuckAdvantage(GameTestHelper helper) {
        ZhujiCultivatorEntity victim = helper.spawn(
                ModEntities.ZHUJI_CULTIVATOR.get(), new BlockPos(8, 2, 8));
        ZhujiCultivatorEntity attacker = helper.spawn(
                ModEntities.ZHUJI_CULTIVATOR.get(), new BlockPos(8, 2, 10));
        victim.setNoAi(true);
        attacker.setNoAi(true);
        LuckSystem.change(attacker, 50 - LuckSystem.luck(attacker));
        LuckSystem.change(victim, 50 - LuckSystem.luck(victim));
        // `miracle` is called directly here. A mob-attack source with the attacker as its entity
        // is how the handler identifies whose luck to compare.
        LivingDeathEvent rejected = new LivingDeathEvent(
                victim, helper.getLevel().damageSources().mobAttack(attacker));
        LuckSystem.miracle(rejected);
        helper.assertTrue(!rejected.isCanceled() && LuckSystem.luck(victim) == 50,
                "Equal Luck cannot rescue");

        // The delta of 1 takes the victim from 50 to 51, one point above the attacker.
        LuckSystem.change(victim, 1);
        LivingDeathEvent rescued = new LivingDeathEvent(
                victim, helper.getLevel().damageSources().mobAttack(attacker));
        LuckSystem.miracle(rescued);
        helper.assertTrue(rescued.isCanceled(), "One-point advantage guarantees rescue");
        // A cost of 10 to 15 taken from 51 leaves 36 to 41.
        helper.assertTrue(LuckSystem.luck(victim) >= 36 && LuckSystem.luck(victim) <= 41,
                "Rescue consumes 10–15 Luck");
        helper.assertTrue(Math.abs(victim.getHealth() / victim.getMaxHealth() - 0.125F) < 0.001F,
                "Rescue restores 12.5 percent health");

        // The victim now has at most 41 against the attacker's 50, so the same attack is no longer
        // rescued.
        LivingDeathEvent spentAdvantage = new LivingDeathEvent(
                victim, helper.getLevel().damageSources().mobAttack(attacker));
        LuckSystem.miracle(spentAdvantage);
        helper.assertTrue(!spentAdvantage.isCanceled(),
                "Later attacks compare current Luck after payment");

        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        // With the attacker at 0 and the victim at 1, the fee exceeds the remaining luck. The
        // victim must still be rescued, with luck floored at 0 rather than going negative.
        LuckSystem.change(victim, 1 - LuckSystem.luck(victim));
        // Planting an unexpired RescueUntil checks that a stored cooldown does not block rescue
        // and is removed once a rescue happens.
        LuckSystem.data(victim).putLong("RescueUntil", helper.getLevel().getGameTime() + 2_400L);
        LivingDeathEvent lowLuck = new LivingDeathEvent(
                victim, helper.getLevel().damageSources().mobAttack(attacker));
        LuckSystem.miracle(lowLuck);
        helper.assertTrue(lowLuck.isCanceled() && LuckSystem.luck(victim) == 0,
                "Luck 1 beats Luck 0 despite old saved cooldown and insufficient Luck for the full fee");
        helper.assertTrue(!LuckSystem.data(victim).contains("RescueUntil"),
                "Old cooldown is cleared on rescue");
        victim.discard();
        attacker.discard();
        helper.succeed();
    }

    /**
     * Rescue must repeat on consecutive lethal hits, each paying its own fee, and must stay in
     * place when no safe landing exists.
     */
    @GameTest(template = "fate_test")
    public static void rescueRepeatsWithoutLandingOrCooldown(GameTestHelper helper) {
        Zombie victim = helper.spawn(EntityType.ZOMBIE, new BlockPos(8, 2, 8));
        ZhujiCultivatorEntity attacker = helper.spawn(
                ModEntities.ZHUJI_CULTIVATOR.get(), new BlockPos(8, 2, 10));
        victim.setNoAi(true);
        attacker.setNoAi(true);
        // Lifting the zombie 64 blocks above the arena leaves no safe landing spot, which the
        // `safeEscape` null check confirms before the loop relies on it.
        victim.setPos(victim.getX(), victim.getY() + 64.0, victim.getZ());
        Vec3 origin = victim.position();
        LuckSystem.change(victim, 100 - LuckSystem.luck(victim));
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        helper.assertTrue(LuckSystem.safeEscape(victim, attacker.position()) == null,
                "Test arena has no safe landing near the victim");

        // From 100 luck, three fees of at most 15 leave at least 55, still above the attacker's 0,
        // so every pass must be rescued.
        for (int i = 0; i < 3; i++) {
            int before = LuckSystem.luck(victim);
            // Health is zeroed before each event, so the 12.5 percent check reflects that pass's
            // own restore, not the previous one.
            victim.setHealth(0.0F);
            LivingDeathEvent event = new LivingDeathEvent(
                    victim, helper.getLevel().damageSources().mobAttack(attacker));
            LuckSystem.miracle(event);
            helper.assertTrue(event.isCanceled() && victim.isAlive(),
                    "Every lethal hit is rescued while Luck remains higher");
            helper.assertTrue(victim.position().equals(origin),
                    "Missing landing restores health without unsafe teleportation");
            helper.assertTrue(before - LuckSystem.luck(victim) >= 10
                            && before - LuckSystem.luck(victim) <= 15,
                    "Each rescue pays its own cost");
            helper.assertTrue(Math.abs(victim.getHealth() / victim.getMaxHealth() - 0.125F) < 0.001F,
                    "Repeated rescue restores health");
        }

        int before = LuckSystem.luck(victim);
        LivingDeathEvent protectedElsewhere = new LivingDeathEvent(
                victim, helper.getLevel().damageSources().mobAttack(attacker));
        // An event another handler already cancelled must pass through `miracle` without charging
        // luck.
        protectedElsewhere.setCanceled(true);
        LuckSystem.miracle(protectedElsewhere);
        helper.assertTrue(before == LuckSystem.luck(victim),
                "Earlier protection does not also consume Luck");

        victim.discard();
        attacker.discard();
        helper.succeed();
    }

    /**
     * A projectile kill is traced back to the arrow's owning mob through the registered handler.
     * Falling out of the world, falling, lava and generic kill are never rescued.
     */
    @GameTest(template = "fate_test")
    public static void ordinaryMobProjectilesRescueButEnvironmentalDeathsDoNot(GameTestHelper helper) {
        ServerPlayer victim = player(helper, 100);
        Skeleton attacker = helper.spawn(EntityType.SKELETON, new BlockPos(8, 2, 10));
        attacker.setNoAi(true);
        LuckSystem.change(attacker, -LuckSystem.luck(attacker));
        Arrow arrow = EntityType.ARROW.create(helper.getLevel());
        arrow.setOwner(attacker);
        victim.setHealth(0.0F);
        // The arrow source carries the arrow as direct entity and the skeleton as causing entity,
        // so the handler must read the owner to compare luck.
        LivingDeathEvent event = new LivingDeathEvent(
                victim, helper.getLevel().damageSources().arrow(arrow, attacker));
        // Posting on the event bus, rather than calling `miracle`, proves the handler is actually
        // registered.
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(event.isCanceled() && victim.isAlive(),
                "Registered rescue handler uses an ordinary mob projectile's owner");

        // Each source has no attacking entity, and the assertion requires luck to be untouched as
        // well as the death to proceed.
        for (net.minecraft.world.damagesource.DamageSource environmental : List.of(
                helper.getLevel().damageSources().fellOutOfWorld(),
                helper.getLevel().damageSources().fall(),
                helper.getLevel().damageSources().lava(),
                helper.getLevel().damageSources().genericKill())) {
            int before = LuckSystem.luck(victim);
            LivingDeathEvent death = new LivingDeathEvent(victim, environmental);
            LuckSystem.miracle(death);
            helper.assertTrue(!death.isCanceled() && before == LuckSystem.luck(victim),
                    "Environmental/admin deaths do not trigger combat rescue");
        }
        victim.discard();
        attacker.discard();
        arrow.discard();
        helper.succeed();
    }

    /**
     * Checks that both mirrors are refused by the charm tag and by `canEquip`, and that a mirror
     * already sitting in a charm slot is moved back to the inventory exactly once with its
     * components intact.
     */
    @GameTest(template = "fate_test")
    public static void mirrorsCannotEquipAndLegacyStacksAreReturned(GameTestHelper helper) {
        ServerPlayer player = player(helper, 50);
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
        ICurioStacksHandler charm = curios.getCurios().get("charm");
        helper.assertTrue(charm != null && charm.getStacks().getSlots() >= 1,
                "Player has a charm slot");
        // Curios slot context for charm slot index 0, with cosmetic false and visible true.
        SlotContext context = new SlotContext("charm", player, 0, false, true);
        TagKey<Item> tag = TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("curios", "charm"));
        for (Item item : List.of(ModItems.FORTUNE_MIRROR.get(), ModItems.PRECISE_FORTUNE_MIRROR.get())) {
            ItemStack stack = new ItemStack(item);
            // A custom name gives the stack a distinguishing component, so the component-equality
            // count below proves the returned mirror kept its saved data.
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Saved mirror"));
            FortuneArtifactItem behavior = (FortuneArtifactItem) item;
            helper.assertTrue(!stack.is(tag) && !behavior.canEquip(context, stack),
                    "Mirrors are excluded by both charm tags and equipment validation");
            // Clearing the inventory first makes the count of matching stacks an exact measure of
            // what was returned.
            player.getInventory().clearContent();
            charm.getStacks().setStackInSlot(0, stack.copy());
            // Ticking twice checks that a second tick, after the slot is already empty, returns no
            // extra copy.
            behavior.curioTick(context, stack);
            behavior.curioTick(context, stack);
            helper.assertTrue(charm.getStacks().getStackInSlot(0).isEmpty(),
                    "Legacy mirror is removed from equipment");
            int returned = player.getInventory().items.stream()
                    .filter(found -> ItemStack.isSameItemSameComponents(found, stack))
                    .mapToInt(ItemStack::getCount).sum();
            helper.assertTrue(returned == 1,
                    "Exactly one mirror returns with its saved components; repeated ticks do not duplicate it");
        }
        ItemStack coin = new ItemStack(ModItems.FORTUNE_GUARD_COIN.get());
        helper.assertTrue(coin.is(tag) && ((FortuneArtifactItem) coin.getItem()).canEquip(context, coin),
                "The fortune guard coin remains equippable");
        player.discard();
        helper.succeed();
    }

    /**
     * A temporary luck ward whose expiry has passed is removed on the player tick, together with
     * its bonus, and removal happens only once.
     */
    @GameTest(template = "fate_test")
    public static void temporaryLuckExpires(GameTestHelper helper) {
        ServerPlayer player = player(helper, 60);
        CompoundTag ward = new CompoundTag();
        ward.putInt("Bonus", 10);
        // An expiry of 0 lies at or before any game time, so the ward is already due on the first
        // tick.
        ward.putLong("Expires", 0L);
        ListTag wards = new ListTag();
        wards.add(ward);
        player.getPersistentData().put("immortal_cultivation_mod:five_mountains_luck", wards);
        UtilityTalismanItem.tickPlayer(player);
        // From 60, losing the 10 bonus points and a 5-point penalty leaves 60 - 10 - 5 = 45.
        helper.assertTrue(LuckSystem.luck(player) == 45,
                "Ten temporary points end and five-point penalty remains");
        // A second tick must find nothing left to expire, so luck stays at 45.
        UtilityTalismanItem.tickPlayer(player);
        helper.assertTrue(LuckSystem.luck(player) == 45, "Expiry is applied exactly once");
        player.discard();
        helper.succeed();
    }
}
