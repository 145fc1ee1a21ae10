/*
 * Game tests that run weapon tribulation trials against real server objects and check health loss,
 * weapon wear, rank advancement, custody moves, save migration and rare-reward claims. A `Player`
 * wrapper builds a `ServerPlayer` with a packet-dropping connection and can list it online. Each
 * test starts a trial with `WeaponTribulation.start`, finds it through `trial`, and then calls
 * `WeaponTribulation.tick` directly, often through `tickToNextStrike`, to drive it. `close` aborts
 * any trial still owned by the wrapped UUID. Tests that change keepInventory restore it in a
 * `finally` block.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponTribulationGameTests {
    /**
     * Builds a DAO stack at the requested rank by really evolving it: each round fills the
     * restriction layers and then evolves. One more fill follows, so the returned stack is at
     * `tier` with a full set of layers ready for a trial. For example, `weapon(1)` runs add,
     * evolve, add. The boolean results of `addRestrictions` and `evolve` are not checked here.
     */
    private static ItemStack weapon(int tier) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        // The array is sized to the enum so each index matches a `RestrictionType` ordinal. Only
        // QI_STORAGE gets 72 layers and every other type stays zero.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        for (int index = 0; index < tier; index++) {
            WeaponRestrictionSystem.addRestrictions(stack, layers);
            WeaponRestrictionSystem.evolve(stack);
        }
        WeaponRestrictionSystem.addRestrictions(stack, layers);
        return stack;
    }

    /**
     * Wraps one test `ServerPlayer` together with its embedded channel and the helper that made
     * it. It is `AutoCloseable` so try-with-resources can abort the player's trials and remove it
     * from the server's lists even when an assertion fails midway.
     */
    private static final class Player implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;
        final GameTestHelper helper;
        /**
         * Set only by `onlineWithLookup`. `previousLookup` holds whatever `playersByUUID` mapped
         * this UUID to beforehand, possibly null, so `close` can put that entry back.
         */
        private boolean lookupRegistered;
        private ServerPlayer previousLookup;

        /**
         * A random UUID keeps each test's trial ownership separate from other players on the same
         * server.
         */
        Player(GameTestHelper helper) {
            this(helper, UUID.randomUUID());
        }

        /**
         * Taking an explicit UUID lets a second wrapper act as the same owner, for example a
         * respawned or reconnected player picking up a weapon that the first instance dropped.
         */
        Player(GameTestHelper helper, UUID id) {
            this.helper = helper;
            // Every wrapper shares the profile name; ownership is matched by UUID only.
            player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(), new GameProfile(id, "weapon-trial"), ClientInformation.createDefault());
            try {
                // Zeroing the private spawn-protection counter through reflection lets held
                // lightning strikes take health on the first strike. Without it, the health-loss
                // assertions in held-trial tests would see no damage.
                Field spawnProtection = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                spawnProtection.setAccessible(true);
                spawnProtection.setInt(player, 0);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Cannot expire test spawn protection", exception);
            }
            // A serverbound `Connection` inside an `EmbeddedChannel` gives the game packet
            // listener a netty channel without any socket.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // The listener is not stored; the player it is built for is the way to reach it.
            // Overriding `send` keeps outgoing packets from being written to the embedded channel.
            new ServerGamePacketListenerImpl(player.server, connection, player, CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    // Outgoing packets are discarded.
                }
            };
            // Places the player at the centre of relative block (3, 2, 3) in the test structure,
            // the same cell the restriction-table test fills with a table. The +0.5 centres the
            // player on the X and Z axes.
            BlockPos local = new BlockPos(3, 2, 3);
            BlockPos position = helper.absolutePos(local);
            player.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
        }

        /**
         * Reads `PlayerList.players` through reflection so the test player can be listed as online
         * without running the normal login placement. The cast is unchecked and relies on the
         * field holding `ServerPlayer`s.
         */
        private List<ServerPlayer> mutablePlayers() {
            try {
                Field field = PlayerList.class.getDeclaredField("players");
                field.setAccessible(true);
                return (List<ServerPlayer>) field.get(player.server.getPlayerList());
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Cannot register test player", exception);
            }
        }

        /**
         * Adds the player only to the player list; the UUID map is left alone, and
         * `onlineWithLookup` handles that separately.
         */
        void online() {
            mutablePlayers().add(player);
        }

        /**
         * Reflective access to the UUID-to-player map behind `PlayerList.getPlayer(UUID)`.
         */
        private Map<UUID, ServerPlayer> playersById() {
            try {
                Field field = PlayerList.class.getDeclaredField("playersByUUID");
                field.setAccessible(true);
                return (Map<UUID, ServerPlayer>) field.get(player.server.getPlayerList());
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Cannot register test player UUID lookup", exception);
            }
        }

        /**
         * Needed by reward tests, whose owner must be resolvable by UUID. `Map.put` returns the
         * displaced entry, which is kept for `close`. The assertion confirms that the server's own
         * lookup now returns this exact instance.
         */
        void onlineWithLookup() {
            online();
            previousLookup = playersById().put(player.getUUID(), player);
            lookupRegistered = true;
            helper.assertTrue(player.server.getPlayerList().getPlayer(player.getUUID()) == player, "Trial reward tests use the real online owner UUID lookup");
        }

        @Override
        public void close() {
            // Trials are aborted first, while the player is still listed, for every trial whose
            // owner matches this UUID. The loop walks a copy of the trial values so that `abort`
            // may change the live map without disturbing the iteration.
            WeaponTribulationData data = WeaponTribulationData.get(player.server);
            for (WeaponTribulationData.Trial trial : new java.util.ArrayList<>(data.trials.values())) {
                if (trial.owner.equals(player.getUUID())) {
                    WeaponTribulation.abort(player.server, trial.id);
                }
            }
            // Restores the UUID map only if it still points at this instance, leaving any later
            // registration alone. For example, with `original` and `recoveredOwner` sharing one
            // UUID, try-with-resources closes `recoveredOwner` first, which puts `original.player`
            // back. `original` then finds itself mapped with a null `previousLookup` and removes
            // the entry.
            if (lookupRegistered && playersById().get(player.getUUID()) == player) {
                if (previousLookup == null) {
                    playersById().remove(player.getUUID());
                } else {
                    playersById().put(player.getUUID(), previousLookup);
                }
            }
            // After list removal, discarding the entity and closing the channel releases the
            // player.
            mutablePlayers().remove(player);
            player.discard();
            channel.close();
        }
    }

    /**
     * Returns the first stored trial owned by this player's UUID and throws
     * `NoSuchElementException` if none exists. Callers use it right after `start`, when exactly
     * one trial for that owner is expected.
     */
    private static WeaponTribulationData.Trial trial(Player player) {
        return WeaponTribulationData.get(player.player.server).trials.values().stream()
                .filter(value -> value.owner.equals(player.player.getUUID())).findFirst().orElseThrow();
    }

    /**
     * Searches every loaded level for an `ItemEntity` whose stack carries the trial's token UUID,
     * and throws if none is found. Because the search covers all levels, it also finds drops that
     * landed outside the test's own level.
     */
    private static ItemEntity entity(Player player, UUID id) {
        for (ServerLevel level : player.player.server.getAllLevels()) {
            for (Entity candidate : level.getAllEntities()) {
                if (candidate instanceof ItemEntity item && id.equals(WeaponTribulation.token(item.getItem()))) {
                    return item;
                }
            }
        }
        throw new AssertionError("Missing trial item");
    }

    /**
     * Checks that trial power reads the stack's real attribute modifiers and that damage and
     * duration grow with it. It also checks that `damageWeapon` removes the ceiling of 10% of
     * maximum durability without changing the maximum.
     */
    @GameTest(template = "fate_test")
    public static void powerUsesActualModifiersAndScalesSequence(GameTestHelper helper) {
        ItemStack base = weapon(0);
        ItemStack boosted = base.copy();
        // Every existing modifier is copied into the builder first because setting
        // ATTRIBUTE_MODIFIERS replaces the whole component. Without the copy, the boosted stack
        // would lose the base weapon's own modifiers and compare unfairly.
        ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder();
        for (ItemAttributeModifiers.Entry entry : boosted.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            modifiers.add(entry.attribute(), entry.modifier(), entry.slot());
        }
        // ADD_MULTIPLIED_TOTAL with amount 20 multiplies the final attack damage by 1 + 20 = 21,
        // so the boosted power should clearly exceed the base power.
        modifiers.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "trial_test_damage"), 20,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.MAINHAND);
        boosted.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers.build());

        // Both stacks share the same restriction data because `boosted` is a copy of `base`, so
        // any difference in power comes from the added modifier alone.
        double basePower = WeaponTribulation.power(base);
        double boostedPower = WeaponTribulation.power(boosted);
        helper.assertTrue(boostedPower > basePower
                && WeaponTribulation.strikeDamage(boostedPower) > WeaponTribulation.strikeDamage(basePower)
                && WeaponTribulation.duration(boostedPower) > WeaponTribulation.duration(basePower),
                "Actual attack multipliers increase trial power, damage and duration");
        // Expected wear is the rounded-up tenth of maximum durability. A maximum of 250 gives 25,
        // and 1561 gives ceil(156.1) = 157.
        int maximumDurability = base.getMaxDamage();
        WeaponTribulation.damageWeapon(base);
        helper.assertTrue(base.getDamageValue() == (int) Math.ceil(maximumDurability * 0.10D)
                && base.getMaxDamage() == maximumDurability,
                "Each weapon strike consumes ten percent of maximum durability");
        helper.succeed();
    }

    /**
     * A thunder_fire forged dao at rank 2 is held while the trial runs. The strike's health loss
     * should equal the rank-scaled trial damage times 0.85, and a plain dao should report a
     * multiplier of exactly 1.0.
     */
    @GameTest(template = "fate_test")
    public static void forgedThunderResistanceReducesRealHeldStrikesAndPersists(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            // Raising max health to 1000 keeps the holder alive through the strike so the exact
            // health difference can be measured.
            player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.player.setHealth(1000.0F);
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById("dao");
            // Builds the weapon through the forging pipeline with no extra materials and the
            // thunder_fire element, then tempers it. `setTier` sets rank 2 directly instead of
            // evolving through the earlier ranks.
            ItemStack weapon = ForgingSystem.temper(ForgingSystem.createMold(recipe, List.of(), 3500.0D, "thunder_fire"));
            WeaponRestrictionSystem.setTier(weapon, 2);
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
            helper.assertTrue(WeaponRestrictionSystem.addRestrictions(weapon, layers),
                    "Prepare a real thunder-forged breakthrough weapon");
            // Round-trips the stack through its registry-aware saved form, so the resistance bonus
            // must survive serialization to take effect.
            weapon = ItemStack.parse(helper.getLevel().registryAccess(), weapon.save(helper.getLevel().registryAccess()))
                    .orElseThrow();
            player.player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            helper.assertTrue(WeaponTribulation.start(player.player, weapon),
                    "A persisted thunder-forged weapon starts its normal ranked trial");
            WeaponTribulationData.Trial trial = trial(player);
            float before = player.player.getHealth();
            // One strike is taken. Trial damage itself still equals `strikeDamage(power, 2)`, so
            // the 15% reduction is applied at strike time and never stored in the trial. A trial
            // damage of 100 would cost the holder 85 health.
            tickToNextStrike(player, trial);
            // Weapon wear must stay at zero because a held weapon passes its lightning to the
            // holder, not to its durability.
            helper.assertTrue(Math.abs(before - player.player.getHealth()
                            - trial.damage * 0.85F) < 0.002F
                    && trial.damage == WeaponTribulation.strikeDamage(trial.power, 2)
                    && weapon.getDamageValue() == 0,
                    "The actual held lightning strike applies forged resistance after rank scaling and spends player health");
            // A fresh dao without the forged element reports a multiplier of exactly 1.0.
            helper.assertTrue(WeaponTribulation.flameResistanceMultiplier(new ItemStack(ModItems.DAO.get()))
                            == 1.0F,
                    "Weapons without the forged bonus retain their original lightning damage");
        }
        helper.succeed();
    }

    /**
     * Runs ranks 0 through 6 with weapons of identical stats and expects held-strike damage to
     * double at every rank while duration and strike count stay the same. It then checks that
     * ranks outside that range clamp to the ends.
     */
    @GameTest(template = "fate_test")
    public static void equalStatWeaponsDoubleHeldLightningDamageAtEachRank(GameTestHelper helper) {
        final float initialHealth = 2000.0F;
        // Power is taken from the rank-0 fixture, and every later rank must report the same value
        // because `equalStatWeapon` sets the rank without changing stats.
        final double expectedPower = WeaponTribulation.power(equalStatWeapon(0));
        final float baselineDamage = WeaponTribulation.strikeDamage(expectedPower);
        // These values carry across loop iterations: rank 0 records duration and strike count for
        // later ranks to match, and `previousDamage` enforces strictly increasing damage.
        int baselineDuration = 0;
        int baselineStrikeCount = 0;
        float previousDamage = 0.0F;

        // Each rank gets a fresh wrapper, so one rank's trial is aborted and its player removed
        // before the next begins.
        for (int tier = 0; tier <= 6; tier++) {
            try (Player player = new Player(helper)) {
                player.online();
                player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(initialHealth);
                player.player.setHealth(initialHealth);
                ItemStack stack = equalStatWeapon(tier);
                helper.assertTrue(WeaponTribulation.power(stack) == expectedPower,
                        "Raw restriction rank does not change this fixture's weapon stats or calculated power");
                player.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                helper.assertTrue(WeaponTribulation.start(player.player, stack),
                        "Every unfinished rank below maximum can begin its trial");
                WeaponTribulationData.Trial trial = trial(player);
                // `Math.scalb(x, n)` multiplies by 2^n. With a baseline of 17, rank 3 expects 17 ×
                // 8 = 136 and rank 6 expects 1088.
                float expectedDamage = (float) Math.scalb(baselineDamage, tier);
                helper.assertTrue(trial.originalTier == tier && trial.power == expectedPower
                                && Math.abs(trial.damage - expectedDamage) < 0.001D
                                && trial.damage > previousDamage,
                        "Starting a trial snapshots the original rank and doubles lightning damage per stage");
                // Rank 0 only records the sequence shape; every later rank must reproduce it
                // exactly.
                if (tier == 0) {
                    baselineDuration = trial.duration;
                    baselineStrikeCount = trial.strikes;
                } else {
                    helper.assertTrue(trial.duration == baselineDuration
                                    && trial.strikes == baselineStrikeCount,
                            "Equal power keeps sequence duration and strike count identical while rank increases damage");
                }

                // Health 2000 absorbs one strike at each rank, and the loss must equal the doubled
                // damage within 0.002 while the held weapon takes no wear.
                tickToNextStrike(player, trial);
                float lostHealth = initialHealth - player.player.getHealth();
                helper.assertTrue(player.player.isAlive() && Math.abs(lostHealth - expectedDamage) < 0.002D
                                && stack.getDamageValue() == 0 && trial.hits == 1,
                        "The real held lightning strike doubles player health damage and leaves weapon durability intact");
                // After the loop this holds the rank-6 damage, which the clamp check below
                // compares against.
                previousDamage = trial.damage;
            }
        }
        // Rank −5 must give the rank-0 baseline and rank 100 the rank-6 value, showing the rank is
        // clamped into 0..6 before scaling.
        helper.assertTrue(WeaponTribulation.strikeDamage(expectedPower, -5) == baselineDamage
                        && WeaponTribulation.strikeDamage(expectedPower, 100) == previousDamage,
                "Out-of-range original ranks clamp to the first and last breakthrough stages");
        helper.succeed();
    }

    /**
     * Starts a rank-6 trial and checks that damage above 64000 and up to 128000 survives repeated
     * saves unchanged. A save without `damage_version` must be recomputed once to the current
     * value, and an oversized stored damage must clamp to 128000.
     */
    @GameTest(template = "fate_test")
    public static void scaledDamageAboveOldCapPersistsAndLegacyMigrationRunsOnce(
            GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            ItemStack weapon = equalStatWeapon(6);
            // Maximum durability is raised far enough that the test's strikes cannot break this
            // ground weapon during setup.
            weapon.set(DataComponents.MAX_DAMAGE, 50000000);
            helper.assertTrue(WeaponTribulation.start(player.player, weapon),
                    "A powerful last-stage weapon starts its actual trial");
            WeaponTribulationData.Trial trial = trial(player);
            // Non-default age, hits and groundOnly values make any field lost or reset during save
            // and load show up in the comparisons.
            trial.age = 123;
            trial.hits = 2;
            trial.groundOnly = true;
            // Rank 6 multiplies the base damage by 64. With the 2000 ceiling on base strike damage
            // checked elsewhere, the ranked maximum is 2000 × 64 = 128000.
            helper.assertTrue(trial.damage > 64000.0F && trial.damage <= 128000.0F,
                    "Strengthened high-rank lightning can exceed the old ranked 64000-damage ceiling");
            RegistryAccess registries = helper.getLevel().registryAccess();
            CompoundTag saved = WeaponTribulationData.get(player.player.server)
                    .save(new CompoundTag(), registries);
            // `savedTrial` finds the trial's compound inside the saved data by its UUID.
            helper.assertTrue(savedTrial(saved, trial.id).getInt("damage_version") == 2,
                    "New trials mark persisted damage as already strengthened and rank-scaled");
            WeaponTribulationData loaded = WeaponTribulationData.load(saved, registries);

            // Three reload cycles prove the load-save path is stable: each pass must return the
            // same damage instead of scaling it again.
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial restored = loaded.trials.get(trial.id);
                helper.assertTrue(restored.damage == trial.damage
                                && restored.originalTier == 6
                                && restored.power == trial.power && restored.age == 123
                                && restored.hits == 2 && restored.groundOnly
                                && Objects.equals(restored.entity, trial.entity)
                                && restored.owner.equals(trial.owner)
                                && restored.dimension.equals(trial.dimension)
                                && restored.position.equals(trial.position)
                                && restored.duration == trial.duration
                                && restored.strikes == trial.strikes,
                        "Repeated current-version saves preserve large damage and sequence progress without scaling again");
                // Each pass saves the data it has just loaded, so any drift would compound across
                // the iterations.
                loaded = WeaponTribulationData.load(loaded.save(new CompoundTag(), registries), registries);
            }

            // The copy keeps the version-2 tag untouched for the oversized-damage case below.
            // Removing `damage_version` and storing half the unranked damage gives the unversioned
            // form that must migrate.
            CompoundTag legacy = saved.copy();
            CompoundTag legacyTrial = savedTrial(legacy, trial.id);
            legacyTrial.remove("damage_version");
            // The stored value is `strikeDamage(power) / 2` with no rank factor. Migration is
            // expected to ignore it and recompute from power and rank, arriving at the rank-6
            // damage.
            legacyTrial.putFloat("damage", WeaponTribulation.strikeDamage(trial.power) / 2.0F);
            loaded = WeaponTribulationData.load(legacy, registries);

            // After migration every rewrite must carry version 2, so later loads take the stored
            // value as is and never multiply it again.
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial migrated = loaded.trials.get(trial.id);
                helper.assertTrue(migrated.damage == trial.damage && migrated.age == 123
                                && migrated.hits == 2 && migrated.groundOnly
                                && Objects.equals(migrated.entity, trial.entity)
                                && migrated.duration == trial.duration
                                && migrated.strikes == trial.strikes,
                        "Legacy saves migrate from original power and rank exactly once while retaining lightning progress");
                CompoundTag rewritten = loaded.save(new CompoundTag(), registries);
                helper.assertTrue(savedTrial(rewritten, trial.id).getInt("damage_version") == 2,
                        "Migrated saves write the damage version so later reloads cannot multiply damage again");
                loaded = WeaponTribulationData.load(rewritten, registries);
            }

            // Float.MAX_VALUE in a version-2 save must load as 128000. The runtime ceiling is
            // checked alongside, since power 1e12 at rank 6 also gives 2000 × 64 = 128000.
            CompoundTag excessive = saved.copy();
            savedTrial(excessive, trial.id).putFloat("damage", Float.MAX_VALUE);
            helper.assertTrue(WeaponTribulationData.load(excessive, registries)
                            .trials.get(trial.id).damage == 128000.0F
                            && WeaponTribulation.strikeDamage(1.0E12D, 6) == 128000.0F,
                    "Runtime calculation and persisted scaled damage both respect the new 128000 ceiling");
            // The item entity is located while the trial still owns it, then discarded after
            // `abort` so no trial weapon is left in the level for later tests.
            ItemEntity trialItem = entity(player, trial.id);
            WeaponTribulation.abort(player.player.server, trial.id);
            trialItem.discard();
        }
        helper.succeed();
    }

    /**
     * Fixes the strike-damage curve at known powers, the per-rank doubling, the ranked ceiling,
     * and the strike count and duration at power 100.
     */
    @GameTest(template = "fate_test")
    public static void strengthenedLightningDoublesKnownDamageWithoutExtendingSequence(
            GameTestHelper helper) {
        // Expected base values are 4, 17, 30 and 2000 for powers 0, 100, 400 and 1e12; the largest
        // is the unranked ceiling.
        helper.assertTrue(WeaponTribulation.strikeDamage(0.0D) == 4.0F
                        && WeaponTribulation.strikeDamage(100.0D) == 17.0F
                        && WeaponTribulation.strikeDamage(400.0D) == 30.0F
                        && WeaponTribulation.strikeDamage(1.0E12D) == 2000.0F,
                "The strengthened stat curve doubles the former 2, 8.5, 15 and 1000 damage values");
        // At power 100 each rank must equal 17 × 2^rank, so rank 0 gives 17 and rank 6 gives 1088.
        for (int tier = 0; tier <= 6; tier++) {
            helper.assertTrue(WeaponTribulation.strikeDamage(100.0D, tier)
                            == (float) Math.scalb(17.0F, tier),
                    "Each original restriction rank keeps its existing multiplier on the doubled base damage");
        }
        // The same power of 100 must still give 8 strikes over 520 ticks, showing damage scaling
        // leaves the sequence shape alone.
        helper.assertTrue(WeaponTribulation.strikeDamage(1.0E12D, 6)
                        == 128000.0F
                        && WeaponTribulation.strikeCount(100.0D) == 8
                        && WeaponTribulation.duration(100.0D) == 520,
                "Doubling health damage raises the ranked cap while keeping the same eight-strike, 520-tick sequence");
        helper.succeed();
    }

    /**
     * A version-1 save holding half the rank-3 damage must migrate once to the full damage without
     * touching progress or custody. A version-1 save with an unrelated damage value must migrate
     * to the same result, and a version-2 save keeps whatever damage it stores.
     */
    @GameTest(template = "fate_test")
    public static void versionOneRankedSavesMigrateOnceAndVersionTwoKeepsItsSnapshot(
            GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            // No weapon is put in hand, so `start` places this trial on the ground as an item
            // entity.
            ItemStack weapon = equalStatWeapon(3);
            helper.assertTrue(WeaponTribulation.start(player.player, weapon),
                    "Create an actual ground-custody trial for save migration");
            WeaponTribulationData.Trial trial = trial(player);
            trial.age = 87;
            trial.hits = 1;
            trial.groundOnly = true;
            RegistryAccess registries = helper.getLevel().registryAccess();
            CompoundTag legacy = WeaponTribulationData.get(player.player.server)
                    .save(new CompoundTag(), registries);
            // `savedTrial` returns the nested compound inside `legacy` itself, so these writes
            // change `legacy` in place. That makes it a version-1 save with half damage.
            CompoundTag saved = savedTrial(legacy, trial.id);
            saved.putInt("damage_version", 1);
            saved.putFloat("damage", trial.damage / 2.0F);
            // `countGroundWeapons` in the loop checks that loading trial data never spawns another
            // copy of the weapon: exactly one ground entity must remain.
            WeaponTribulationData loaded = WeaponTribulationData.load(legacy, registries);

            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial migrated = loaded.trials.get(trial.id);
                helper.assertTrue(migrated.damage == trial.damage
                                && migrated.originalTier == 3
                                && migrated.age == 87 && migrated.hits == 1
                                && migrated.power == trial.power
                                && migrated.duration == trial.duration
                                && migrated.strikes == trial.strikes
                                && migrated.groundOnly
                                && Objects.equals(migrated.entity, trial.entity)
                                && migrated.owner.equals(trial.owner)
                                && migrated.dimension.equals(trial.dimension)
                                && migrated.position.equals(trial.position)
                                && countGroundWeapons(player, trial.id) == 1,
                        "Version-one ranked saves migrate once without restarting progress, transferring custody or duplicating the weapon");
                CompoundTag rewritten = loaded.save(new CompoundTag(), registries);
                helper.assertTrue(savedTrial(rewritten, trial.id).getInt("damage_version") == 2,
                        "A migrated rank-scaled save records the strengthened damage version");
                loaded = WeaponTribulationData.load(rewritten, registries);
            }

            // A damage field of 7 must still migrate to the full computed damage, proving that
            // migration derives damage from the stored power and rank.
            CompoundTag staleDamage = legacy.copy();
            savedTrial(staleDamage, trial.id).putFloat("damage", 7.0F);
            helper.assertTrue(WeaponTribulationData.load(staleDamage, registries)
                            .trials.get(trial.id).damage == trial.damage,
                    "Legacy migration calculates from stored weapon power and rank rather than blindly doubling a stale damage field");

            // In a version-2 save, a damage of 0.75 × the computed value is kept exactly across
            // three reloads with no recomputation.
            CompoundTag current = loaded.save(new CompoundTag(), registries);
            float snapshottedDamage = trial.damage * 0.75F;
            savedTrial(current, trial.id).putFloat("damage", snapshottedDamage);
            loaded = WeaponTribulationData.load(current, registries);
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial restored = loaded.trials.get(trial.id);
                helper.assertTrue(restored.damage == snapshottedDamage && restored.age == 87
                                && restored.hits == 1 && restored.groundOnly
                                && Objects.equals(restored.entity, trial.entity),
                        "Version-two reloads preserve a valid saved damage snapshot and do not recalculate or scale it again");
                loaded = WeaponTribulationData.load(loaded.save(new CompoundTag(), registries), registries);
            }

            ItemEntity trialItem = entity(player, trial.id);
            WeaponTribulation.abort(player.player.server, trial.id);
            trialItem.discard();
        }
        helper.succeed();
    }

    /**
     * For every rank, two strikes on a ground weapon must each cost the ceiling of 10% of maximum
     * durability. The maximum must not change, the player must stay at 20 health, and the rank
     * must not change while the trial runs.
     */
    @GameTest(template = "fate_test")
    public static void higherRankGroundedLightningStillCostsTenPercentDurability(
            GameTestHelper helper) {
        // All ranks share the rank-0 fixture's power, so per-strike wear can be compared across
        // ranks.
        double expectedPower = WeaponTribulation.power(equalStatWeapon(0));
        for (int tier = 0; tier <= 6; tier++) {
            try (Player player = new Player(helper)) {
                ItemStack stack = equalStatWeapon(tier);
                helper.assertTrue(WeaponTribulation.start(player.player, stack),
                        "A ground-targeted trial starts at each original rank");
                WeaponTribulationData.Trial trial = trial(player);
                ItemEntity trialItem = entity(player, trial.id);
                // The maximum is read from the entity's stack because that is the stack the
                // strikes wear down.
                int maximumDurability = trialItem.getItem().getMaxDamage();
                int expectedDamagePerStrike = (int) Math.ceil(maximumDurability * 0.10D);
                helper.assertTrue(trial.power == expectedPower,
                        "Ground fixtures have equal weapon power across all ranks");

                // After strike n the damage value must be n × the per-strike cost. With a maximum
                // of 250 that is 25 after the first strike and 50 after the second.
                for (int expectedHits = 1; expectedHits <= 2; expectedHits++) {
                    tickToNextStrike(player, trial);
                    helper.assertTrue(trialItem.isAlive()
                                    && trialItem.getItem().getDamageValue()
                                    == expectedHits * expectedDamagePerStrike
                                    && trialItem.getItem().getMaxDamage() == maximumDurability
                                    && player.player.getHealth() == 20.0F
                                    && WeaponRestrictionSystem.tier(trialItem.getItem()) == tier,
                            "Higher lightning damage cannot multiply weapon wear or promote a ground weapon early");
                }

                // Aborting explicitly and discarding the entity clears the ground weapon before
                // the wrapper closes.
                WeaponTribulation.abort(player.player.server, trial.id);
                trialItem.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Runs a full trial on a weapon lying on the ground. While the trial is active the weapon
     * cannot evolve, restart or be pulled in by a hopper; at the end it reaches rank 1 and loses
     * trial protection.
     */
    @GameTest(template = "fate_test")
    public static void droppedWeaponSurvivesThenAdvancesOnlyAtEnd(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            // The player is never listed online and holds nothing, so the weapon starts its trial
            // as a dropped item entity.
            ItemStack stack = weapon(0);
            helper.assertTrue(WeaponTribulation.start(player.player, stack), "Valid completed cycle starts trial");
            WeaponTribulationData.Trial trial = trial(player);
            ItemEntity item = entity(player, trial.id);
            // `evolve` must return false during the trial even though the restriction layers are
            // full.
            helper.assertTrue(WeaponRestrictionSystem.tier(item.getItem()) == 0
                    && !WeaponRestrictionSystem.evolve(item.getItem()),
                    "Active trial cannot evolve early");
            // Calling `start` again on the stack already in a trial must be refused, so one weapon
            // cannot carry two trials.
            helper.assertTrue(!WeaponTribulation.start(player.player, item.getItem()), "Duplicate start rejected");
            // `HopperBlockEntity.addItem` returning false means a container cannot absorb the item
            // entity while its trial is active.
            helper.assertTrue(!HopperBlockEntity.addItem(new SimpleContainer(5), item),
                    "Hopper cannot hide trial weapon");
            // Ticking exactly `duration` times reaches the end of the sequence, after which the
            // trial must be gone from the data.
            for (int index = 0; index < trial.duration; index++) WeaponTribulation.tick(player.player.server);
            helper.assertTrue(!WeaponTribulationData.get(player.player.server).trials.containsKey(trial.id)
                            && WeaponRestrictionSystem.tier(item.getItem()) == 1
                            && WeaponRestrictionSystem.tierProgress(item.getItem()) == 0,
                    "Surviving full sequence advances one stage and merges restrictions");
            // Wear from the strikes remains on the weapon after success, and invulnerability and
            // the active marker are both cleared.
            helper.assertTrue(item.getItem().getDamageValue() > 0 && !item.isInvulnerable()
                    && !WeaponTribulation.active(item.getItem()),
                    "Completed item retains damage and releases trial protection");
            item.discard();
        }
        helper.succeed();
    }

    /**
     * A rank-1 ground weapon one point short of breaking is advanced to the last tick of its
     * trial. The test expects the weapon to be destroyed, the trial removed and exactly one rank-1
     * shard dropped nearby.
     */
    @GameTest(template = "fate_test")
    public static void lethalDurabilityStrikeShattersWithoutPromotion(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            ItemStack stack = weapon(1);
            // Damage equal to max − 1 leaves one point, so any strike that wears the weapon breaks
            // it.
            stack.setDamageValue(stack.getMaxDamage() - 1);
            WeaponTribulation.start(player.player, stack);
            WeaponTribulationData.Trial trial = trial(player);
            ItemEntity item = entity(player, trial.id);
            // Setting age to duration − 1 leaves one tick, so the single tick below must settle
            // the trial.
            trial.age = trial.duration - 1;
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(item.isRemoved()
                    && !WeaponTribulationData.get(player.player.server).trials.containsKey(trial.id),
                    "Durability failure destroys weapon and ends trial");
            // Shards are counted only within 3 blocks (squared distance under 9) and only with
            // tier 1 in their data. Each counted shard is discarded so it does not linger into
            // other tests.
            int shards = 0;
            for (net.minecraft.world.entity.Entity candidate : helper.getLevel().getAllEntities()) {
                if (candidate instanceof ItemEntity drop && WeaponShardSystem.populated(drop.getItem())) {
                    CompoundTag data = WeaponShardSystem.data(drop.getItem());
                    if (data.getInt("tier") == 1 && drop.distanceToSqr(player.player) < 9.0D) {
                        shards++;
                        drop.discard();
                    }
                }
            }
            helper.assertTrue(shards == 1, "Failed spirit weapon creates one shard at old grade, never advances");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void heldTrialDamagesHolderAndLeavesWeaponIntact(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.player.setHealth(1000.0F);
            ItemStack stack = weapon(0);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(player.player, stack);
            WeaponTribulationData.Trial trial = trial(player);
            for (int index = 0; index < trial.duration; index++) WeaponTribulation.tick(player.player.server);
            helper.assertTrue(player.player.getHealth() < 1000.0F && player.player.isAlive()
                    && stack.getDamageValue() == 0,
                    "Lightning targets holder rather than weapon durability");
            helper.assertTrue(WeaponRestrictionSystem.tier(stack) == 1 && !WeaponTribulation.active(stack),
                    "Holder survives full duration and weapon advances");
        }
        helper.succeed();
    }

    /**
     * With keepInventory on, a death event followed by an explicit forced drop must move the held
     * weapon to the ground exactly once. Hits must step back by one so the fatal strike repeats on
     * the weapon, and later strikes must wear the dropped item.
     */
    @GameTest(template = "fate_test")
    public static void deathForcesExactlyOneDropWithKeepInventory(GameTestHelper helper) {
        // The rule's prior value is saved so the `finally` block can restore it for other tests.
        boolean previous = helper.getLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        helper.getLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, helper.getLevel().getServer());
        try (Player player = new Player(helper)) {
            player.online();
            ItemStack stack = weapon(1);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(player.player, stack);
            WeaponTribulationData.Trial trial = trial(player);
            // Hits is set to 2 so the expected drop to 1 after death is visible.
            trial.hits = 2;
            WeaponTribulation.death(new LivingDeathEvent(player.player, helper.getLevel().damageSources().lightningBolt()));
            // The second drop call runs on purpose after the death handler, so a repeated cleanup
            // path is exercised and the count below can catch a duplicate.
            WeaponTribulation.forceDrop(player.player, true);
            helper.assertTrue(player.player.getMainHandItem().isEmpty() && trial.groundOnly && trial.hits == 1,
                    "Death removes weapon before keepInventory retains other items and repeats fatal strike on weapon");
            ItemEntity item = entity(player, trial.id);
            int damage = item.getItem().getDamageValue();
            // Jumping to the final tick forces one strike on the dropped weapon, which must
            // increase its damage value.
            trial.age = trial.duration - 1;
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(item.getItem().getDamageValue() > damage, "After death lightning damages weapon entity");
            // Exactly one token-bearing item entity must exist after both drop paths have run.
            int count = 0;
            for (net.minecraft.world.entity.Entity candidate : helper.getLevel().getAllEntities()) {
                if (candidate instanceof ItemEntity drop && trial.id.equals(WeaponTribulation.token(drop.getItem()))) count++;
            }
            helper.assertTrue(count == 1, "Repeated death cleanup cannot duplicate weapon");
            WeaponTribulation.abort(player.player.server, trial.id);
            item.discard();
        } finally {
            // Restores keepInventory even when an assertion inside the try throws.
            helper.getLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(previous, helper.getLevel().getServer());
        }
        helper.succeed();
    }

    /**
     * Checks that saving and loading trial data keeps age, hits, duration and damage, and that the
     * logout drop path moves an off-hand weapon to the ground without resetting that progress.
     */
    @GameTest(template = "fate_test")
    public static void savedProgressAndLogoutCannotResetLightning(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            ItemStack stack = weapon(1);
            // The off hand is used so the drop path must find the weapon outside the main hand
            // too.
            player.player.setItemInHand(InteractionHand.OFF_HAND, stack);
            WeaponTribulation.start(player.player, stack);
            WeaponTribulationData.Trial original = trial(player);
            original.age = 123;
            original.hits = 2;
            WeaponTribulationData data = WeaponTribulationData.get(player.player.server);
            // The round trip produces a separate data object; `restored` is a new instance and not
            // the live trial.
            WeaponTribulationData loaded = WeaponTribulationData.load(
                    data.save(new CompoundTag(), helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
            WeaponTribulationData.Trial restored = loaded.trials.get(original.id);
            helper.assertTrue(restored.age == 123 && restored.hits == 2
                    && restored.duration == original.duration && restored.damage == original.damage,
                    "Save/restart preserves elapsed time, strikes, power and damage");

            // Putting the restored trial into the live map replaces the original instance, so the
            // drop below acts on reloaded state.
            data.trials.put(restored.id, restored);
            // The false argument selects the non-death path, which the assertion message treats as
            // logout.
            WeaponTribulation.forceDrop(player.player, false);
            helper.assertTrue(player.player.getOffhandItem().isEmpty() && restored.groundOnly
                            && restored.age == 123 && restored.hits == 2,
                    "Logout forcibly transfers real weapon to item entity, preserving progress");
            ItemEntity item = entity(player, restored.id);
            WeaponTribulation.abort(player.player.server, restored.id);
            item.discard();
        }
        helper.succeed();
    }

    /**
     * If the trial's item entity vanishes, the trial must end without aging, without advancing and
     * without a new weapon being spawned.
     */
    @GameTest(template = "fate_test")
    public static void disappearingItemFailsWithoutRecreatingWeapon(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            // The player is not online and holds nothing, so the weapon goes straight to the
            // ground.
            WeaponTribulation.start(player.player, weapon(0));
            WeaponTribulationData.Trial trial = trial(player);
            // Discarding the entity removes the only copy of the weapon.
            entity(player, trial.id).discard();
            // Two hundred ticks is enough time for any respawn or recreation attempt to show up.
            // Age must stay 0, which shows the missing entity ended the trial before any progress
            // was counted.
            for (int index = 0; index < 200; index++) WeaponTribulation.tick(player.player.server);
            helper.assertTrue(!WeaponTribulationData.get(player.player.server).trials.containsKey(trial.id)
                    && trial.age == 0, "Missing entity fails without consuming time or awarding advancement");
            // Only entities not yet removed count, so the discarded original cannot make the check
            // fail.
            int count = 0;
            for (net.minecraft.world.entity.Entity candidate : helper.getLevel().getAllEntities()) {
                if (candidate instanceof ItemEntity drop && trial.id.equals(WeaponTribulation.token(drop.getItem()))
                        && !drop.isRemoved()) count++;
            }
            helper.assertTrue(count == 0, "Missing item is never recreated or duplicated");
        }
        helper.succeed();
    }

    /**
     * A shift-click from a chest menu must not move the active weapon out of the player's hotbar
     * into the chest.
     */
    @GameTest(template = "fate_test")
    public static void activeWeaponCannotBeHiddenInChest(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            ItemStack stack = weapon(0);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(player.player, stack);
            java.util.UUID id = trial(player).id;
            // Twenty-seven slots match a three-row chest so `ChestMenu.threeRows` accepts the
            // container. The menu id 3 is arbitrary.
            SimpleContainer chest = new SimpleContainer(27);
            // In a three-row chest menu, slots 0–26 are the chest, 27–53 the main inventory and
            // 54–62 the hotbar.
            ChestMenu menu = ChestMenu.threeRows(3, player.player.getInventory(), chest);
            player.player.containerMenu = menu;
            // Slot 54 is hotbar slot 0, which is the main hand for a new player whose selected
            // slot is 0. QUICK_MOVE is the shift-click transfer.
            menu.clicked(54, 0, ClickType.QUICK_MOVE, player.player);
            helper.assertTrue(chest.isEmpty() && player.player.getMainHandItem() == stack,
                    "Container menu cannot transfer active weapon out of player inventory");
            WeaponTribulation.abort(player.player.server, id);
        }
        helper.succeed();
    }

    /**
     * Drives the normal `die` path with keepInventory on: unrelated items such as three diamonds
     * stay in inventory, while the trial weapon must leave the hand and become a living ground
     * entity that takes the remaining lightning.
     */
    @GameTest(template = "fate_test")
    public static void nativeDeathKeepsOtherItemsButDropsTrialWeapon(GameTestHelper helper) {
        boolean previous = helper.getLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        helper.getLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, helper.getLevel().getServer());
        try (Player player = new Player(helper)) {
            player.online();
            ItemStack stack = weapon(1);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // Inventory slot 1 holds ordinary items whose count must still be 3 after death.
            player.player.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 3));
            WeaponTribulation.start(player.player, stack);
            WeaponTribulationData.Trial trial = trial(player);
            // Health is set to zero before `die` so the player is in the state a lethal hit
            // leaves.
            player.player.setHealth(0.0F);
            player.player.die(helper.getLevel().damageSources().lightningBolt());
            helper.assertTrue(player.player.getMainHandItem().isEmpty()
                            && player.player.getInventory().getItem(1).getCount() == 3,
                    "Vanilla death with keepInventory retains ordinary items but must remove tribulating weapon");
            ItemEntity item = entity(player, trial.id);
            helper.assertTrue(item.isAlive() && trial.groundOnly,
                    "Real death redirects remaining lightning to dropped item");
            WeaponTribulation.abort(player.player.server, trial.id);
            item.discard();
        } finally {
            helper.getLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(previous, helper.getLevel().getServer());
        }
        helper.succeed();
    }

    /**
     * Moving the holder to the Nether and posting the dimension-change event must retarget the
     * trial to the new dimension while age keeps counting and hits stay unchanged.
     */
    @GameTest(template = "fate_test")
    public static void dimensionalTravelPreservesSequenceAndTarget(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            ItemStack stack = weapon(0);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            WeaponTribulation.start(player.player, stack);
            WeaponTribulationData.Trial trial = trial(player);
            trial.age = 123;
            trial.hits = 2;
            ServerLevel original = player.player.serverLevel();
            // The test cannot continue without the Nether, so its absence fails the test with a
            // clear message.
            ServerLevel destination = player.player.server.getLevel(net.minecraft.world.level.Level.NETHER);
            helper.assertTrue(destination != null, "Nether available for dimension travel test");
            // `setServerLevel` alone changes the player's level; the dimension-change event is
            // built and posted to the handler by hand right after.
            player.player.setServerLevel(destination);
            WeaponTribulation.dimensionChanged(new PlayerEvent.PlayerChangedDimensionEvent(
                    player.player, original.dimension(), destination.dimension()));
            // One tick must take age from 123 to 124 and leave hits at 2.
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(trial.dimension.equals(destination.dimension().location())
                            && trial.age == 124 && trial.hits == 2,
                    "Player dimension travel moves target without resetting time or consumed strikes");
            // The original level is restored before `close` so cleanup runs against the level the
            // player started in.
            player.player.setServerLevel(original);
            WeaponTribulation.abort(player.player.server, trial.id);
        }
        helper.succeed();
    }

    /**
     * Pressing evolve on the restriction table must move its weapon into a trial item entity at
     * the same rank. Putting that stack in the player's hand and removing the entity must hand the
     * trial to the player on the next tick without restarting it.
     */
    @GameTest(template = "fate_test")
    public static void restrictionTableStartsTrialAndTransfersOneWeapon(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            BlockPos local = new BlockPos(3, 2, 3);
            BlockPos position = helper.absolutePos(local);
            // The table is placed in the cell the player was positioned in, so the dropped trial
            // item lands next to the owner.
            helper.setBlock(local, ModBlocks.RESTRICTION_TABLE.get());
            RestrictionTableBlockEntity table = (RestrictionTableBlockEntity) helper.getLevel().getBlockEntity(position);
            ItemStack stack = weapon(0);
            table.setItem(0, stack);
            // The player is passed as the trial owner; `trial(player)` then finds the trial by
            // that UUID.
            table.evolveWeapon(player.player);
            WeaponTribulationData.Trial trial = trial(player);
            ItemEntity item = entity(player, trial.id);
            helper.assertTrue(table.getItem(0).isEmpty()
                            && WeaponRestrictionSystem.tier(item.getItem()) == 0,
                    "Evolve button transfers table weapon to trial entity without early advancement");
            // The entity's own stack instance is moved into the hand, as a pickup would do. The
            // entity is then discarded so only the held copy remains.
            player.player.setItemInHand(InteractionHand.MAIN_HAND, item.getItem());
            item.discard();
            // One tick must give age 1, a null `entity` and an active held weapon, so the trial
            // follows the stack instead of failing on the missing entity.
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(trial.age == 1 && trial.entity == null
                            && WeaponTribulation.active(player.player.getMainHandItem()),
                    "Picking up and holding table weapon transfers lightning target without restarting trial");
            WeaponTribulation.abort(player.player.server, trial.id);
        }
        helper.succeed();
    }

    /**
     * Picking up a ground trial weapon with a diamond already held must put it in inventory slot
     * 1. An unheld weapon then takes durability strikes and no health loss, and holding it again
     * must switch strikes back to the player in the same trial.
     */
    @GameTest(template = "fate_test")
    public static void nativePickupKeepsStoredWeaponAndHeldRecoveryContinuesTrial(
            GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.player.setHealth(1000.0F);
            ItemStack heldOtherItem = new ItemStack(Items.DIAMOND);
            // The held diamond fills hotbar slot 0, so the pickup lands in the first free slot,
            // index 1.
            player.player.setItemInHand(InteractionHand.MAIN_HAND, heldOtherItem);
            WeaponTribulation.start(player.player, weapon(0));
            WeaponTribulationData.Trial trial = trial(player);
            ItemEntity item = entity(player, trial.id);
            trial.age = 37;

            // Clearing the pickup delay lets `playerTouch` collect the item at once, as the normal
            // pickup path does.
            item.setNoPickUpDelay();
            item.playerTouch(player.player);
            ItemStack storedWeapon = player.player.getInventory().getItem(1);
            helper.assertTrue(item.isRemoved()
                            && trial.id.equals(WeaponTribulation.token(storedWeapon))
                            && player.player.getMainHandItem() == heldOtherItem,
                    "Native pickup places trial weapon in the free inventory slot without replacing held item");

            // The next tick must find the stored stack, clear the entity reference, advance age
            // from 37 to 38 and leave no ground copy.
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(player.player.getInventory().getItem(1) == storedWeapon
                            && trial.entity == null && trial.age == 38 && trial.hits == 0
                            && countGroundWeapons(player, trial.id) == 0,
                    "Server tracking retains the actual picked-up stack and elapsed sequence without spawning a duplicate");

            // A strike on the stored, unheld weapon costs the ceiling of 10% of its maximum
            // durability and leaves health at 1000.
            tickToNextStrike(player, trial);
            helper.assertTrue(storedWeapon.getDamageValue()
                            == (int) Math.ceil(storedWeapon.getMaxDamage() * 0.10D)
                            && player.player.getHealth() == 1000.0F
                            && player.player.getInventory().getItem(1) == storedWeapon,
                    "Lightning hits an unheld inventory weapon for ten percent durability and does not hurt its carrier");

            int age = trial.age;
            int hits = trial.hits;
            int damage = storedWeapon.getDamageValue();
            // The same stack instance moves from slot 1 into the main hand, so its identity and
            // wear carry over.
            player.player.getInventory().setItem(1, ItemStack.EMPTY);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, storedWeapon);
            // Clearing the hurt cooldown lets the next held strike's health loss show up.
            player.player.invulnerableTime = 0;
            // With the weapon held, the next strike must lower health and add one hit without
            // adding any more wear.
            tickToNextStrike(player, trial);
            helper.assertTrue(trial.age > age && trial.hits == hits + 1
                            && player.player.getHealth() < 1000.0F
                            && player.player.getMainHandItem() == storedWeapon
                            && storedWeapon.getDamageValue() == damage,
                    "Holding the recovered weapon resumes player lightning in the same trial without further weapon wear");
        }
        helper.succeed();
    }

    /**
     * Moving the active weapon onto the inventory cursor must keep the trial tracking the carried
     * stack. While carried, strikes wear durability and spare health. Putting the weapon in
     * another hotbar slot must keep one stack and the same progress.
     */
    @GameTest(template = "fate_test")
    public static void cursorRearrangementRetainsWeaponAndDamagesOnlyDurability(
            GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.player.setHealth(1000.0F);
            ItemStack mainHandWeapon = weapon(0);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, mainHandWeapon);
            WeaponTribulation.start(player.player, mainHandWeapon);
            WeaponTribulationData.Trial trial = trial(player);

            // Setting the open menu to the player's own inventory menu lets clicks run as if that
            // screen were open.
            player.player.containerMenu = player.player.inventoryMenu;
            // In the player's inventory menu, slot 36 is hotbar slot 0 (the main hand here).
            // PICKUP with button 0 lifts the whole stack onto the cursor.
            player.player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player.player);
            ItemStack cursorWeapon = player.player.inventoryMenu.getCarried();
            helper.assertTrue(player.player.getMainHandItem().isEmpty()
                            && trial.id.equals(WeaponTribulation.token(cursorWeapon)),
                    "Native inventory click moves the trial weapon onto the player cursor");

            // One tick from age 17 must give 18 with the cursor stack unchanged and no forced
            // ground drop.
            trial.age = 17;
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(player.player.inventoryMenu.getCarried() == cursorWeapon
                            && trial.age == 18 && trial.entity == null
                            && countGroundWeapons(player, trial.id) == 0,
                    "Tracking retains the cursor stack during inventory rearrangement instead of forcing a ground drop");

            // A strike while the weapon sits on the cursor must cost the ceiling of 10% of maximum
            // durability and leave health at 1000.
            tickToNextStrike(player, trial);
            helper.assertTrue(player.player.inventoryMenu.getCarried() == cursorWeapon
                            && cursorWeapon.getDamageValue()
                            == (int) Math.ceil(cursorWeapon.getMaxDamage() * 0.10D)
                            && player.player.getHealth() == 1000.0F,
                    "Cursor weapon remains recoverable and bears durability lightning while it is unheld");

            int age = trial.age;
            int hits = trial.hits;
            // Menu slot 37 is hotbar slot 1, that is inventory index 1, where the assertion
            // expects the weapon to land.
            player.player.inventoryMenu.clicked(37, 0, ClickType.PICKUP, player.player);
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(player.player.inventoryMenu.getCarried().isEmpty()
                            && trial.id.equals(WeaponTribulation.token(
                            player.player.getInventory().getItem(1)))
                            && trial.age == age + 1 && trial.hits == hits
                            && countGroundWeapons(player, trial.id) == 0,
                    "Putting the cursor weapon back in inventory preserves one stack and the same age and strike count");
        }
        helper.succeed();
    }

    /**
     * The player's own 2×2 crafting grid must refuse the active weapon and leave it on the cursor.
     * Tracking, durability strikes and a later return to the hotbar must all keep working.
     */
    @GameTest(template = "fate_test")
    public static void cursorWeaponCannotHideInOwnCraftingGrid(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.player.setHealth(1000.0F);
            ItemStack mainHandWeapon = weapon(0);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, mainHandWeapon);
            WeaponTribulation.start(player.player, mainHandWeapon);
            WeaponTribulationData.Trial trial = trial(player);

            player.player.containerMenu = player.player.inventoryMenu;
            // Slot 36 again lifts the hotbar-0 weapon onto the cursor.
            player.player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player.player);
            ItemStack cursorWeapon = player.player.inventoryMenu.getCarried();
            helper.assertTrue(trial.id.equals(WeaponTribulation.token(cursorWeapon)),
                    "Native hotbar pickup puts the active weapon on the cursor");

            // Menu slot 1 is the first crafting-grid input. The click must leave that slot empty
            // and keep the same stack instance on the cursor.
            player.player.inventoryMenu.clicked(1, 0, ClickType.PICKUP, player.player);
            helper.assertTrue(player.player.inventoryMenu.getSlot(1).getItem().isEmpty()
                            && player.player.inventoryMenu.getCarried() == cursorWeapon
                            && trial.id.equals(
                            WeaponTribulation.token(player.player.inventoryMenu.getCarried())),
                    "Own crafting grid rejects the active weapon while retaining the actual cursor stack and trial UUID");

            // One tick from 40 must give 41, keeping the carried stack tracked with no ground
            // copy.
            trial.age = 40;
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(trial.age == 41 && trial.entity == null
                            && player.player.inventoryMenu.getCarried() == cursorWeapon
                            && countGroundWeapons(player, trial.id) == 0,
                    "Rejected crafting deposit cannot hide the weapon from server tracking or force a duplicate drop");

            // A strike on the carried weapon wears it by the usual tenth and spares health.
            tickToNextStrike(player, trial);
            helper.assertTrue(cursorWeapon.getDamageValue()
                            == (int) Math.ceil(cursorWeapon.getMaxDamage() * 0.10D)
                            && player.player.getHealth() == 1000.0F,
                    "The protected cursor still receives normal weapon durability lightning");

            int age = trial.age;
            int hits = trial.hits;
            // Clicking slot 36 again drops the carried stack back into hotbar slot 0, which is the
            // main hand.
            player.player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player.player);
            WeaponTribulation.tick(player.player.server);
            helper.assertTrue(player.player.inventoryMenu.getCarried().isEmpty()
                            && trial.id.equals(WeaponTribulation.token(
                            player.player.getMainHandItem()))
                            && trial.age == age + 1 && trial.hits == hits,
                    "Returning the weapon from cursor to hotbar remains allowed without resetting its trial");
        }
        helper.succeed();
    }

    /**
     * Repeats the same flow once through death and once through logout. The owner's weapon must
     * become exactly one ground drop with the diamonds kept, and a second player with the same
     * UUID must pick it up into slot 1 and continue the trial with age, hits and duration
     * unchanged.
     */
    @GameTest(template = "fate_test")
    public static void deathAndLogoutWeaponsCanBeRecoveredWithoutResetOrDuplication(
            GameTestHelper helper) {
        boolean previous = helper.getLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        helper.getLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY)
                .set(true, helper.getLevel().getServer());
        try {
            // `viaDeath` true runs the normal `die` path; false posts a logged-out event straight
            // to the handler.
            for (boolean viaDeath : new boolean[]{true, false}) {
                // Both wrappers share one UUID so the second counts as the same owner.
                // Try-with-resources closes `recoveredOwner` first, then `owner`.
                try (Player owner = new Player(helper);
                     Player recoveredOwner = new Player(helper, owner.player.getUUID())) {
                    owner.online();
                    ItemStack originalWeapon = weapon(1);
                    owner.player.setItemInHand(InteractionHand.MAIN_HAND, originalWeapon);
                    owner.player.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 3));
                    WeaponTribulation.start(owner.player, originalWeapon);
                    WeaponTribulationData.Trial trial = trial(owner);
                    trial.age = 123;
                    trial.hits = 2;

                    if (viaDeath) {
                        owner.player.setHealth(0.0F);
                        owner.player.die(helper.getLevel().damageSources().lightningBolt());
                    } else {
                        // The logout event is built and handed to `WeaponTribulation.logout`
                        // directly instead of disconnecting the player.
                        WeaponTribulation.logout(new PlayerEvent.PlayerLoggedOutEvent(owner.player));
                    }
                    helper.assertTrue(owner.player.getMainHandItem().isEmpty() && trial.groundOnly
                                    && owner.player.getInventory().getItem(1).getCount() == 3
                                    && countGroundWeapons(owner, trial.id) == 1,
                            "Death or logout creates exactly one trial drop and preserves unrelated inventory");

                    // Age, hits and duration are captured before pickup, so the next tick's
                    // assertions can show only one tick of progress was added.
                    int age = trial.age;
                    int hits = trial.hits;
                    int duration = trial.duration;
                    // The recovering player holds a diamond so the pickup lands in slot 1 as in
                    // the other pickup tests.
                    recoveredOwner.online();
                    recoveredOwner.player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack(Items.DIAMOND));
                    ItemEntity item = entity(owner, trial.id);
                    item.setNoPickUpDelay();
                    // `owner` is passed to `entity` only to reach the server; the search is by
                    // trial token.
                    item.playerTouch(recoveredOwner.player);
                    ItemStack storedWeapon = recoveredOwner.player.getInventory().getItem(1);
                    helper.assertTrue(item.isRemoved()
                                    && trial.id.equals(WeaponTribulation.token(storedWeapon)),
                            "The living owner can pick up the real weapon after death or logout");

                    // After one tick, groundOnly must be false, age must be exactly one higher and
                    // no ground copy may remain.
                    WeaponTribulation.tick(recoveredOwner.player.server);
                    helper.assertTrue(!trial.groundOnly && trial.entity == null
                                    && trial.age == age + 1 && trial.hits == hits
                                    && trial.duration == duration
                                    && recoveredOwner.player.getInventory().getItem(1) == storedWeapon
                                    && countGroundWeapons(recoveredOwner, trial.id) == 0,
                            "Owner recovery clears ground-only custody while preserving sequence and exactly one weapon");
                }
            }
        } finally {
            helper.getLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY)
                    .set(previous, helper.getLevel().getServer());
        }
        helper.succeed();
    }

    /**
     * A living, UUID-resolvable owner whose powerful ground weapon survives a full trial must see
     * the weapon reach rank 4. A Heavenly Flame claim for that trial id must then appear in the
     * saved claims.
     */
    @GameTest(template = "fate_test")
    public static void successfulPowerfulTrialCreatesOneHeavenlyOpportunity(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            // `onlineWithLookup` is needed because the reward step expects to find the owner
            // through the server's UUID lookup.
            player.onlineWithLookup();
            ItemStack weapon = equalStatWeapon(3);
            // Raising maximum durability to 20000 lets the ground weapon survive its strikes at
            // 10% each, so the trial ends in success.
            weapon.set(DataComponents.MAX_DAMAGE, 20000);
            helper.assertTrue(WeaponTribulation.start(player.player, weapon),
                    "Start a powerful unheld weapon's normal trial");
            WeaponTribulationData.Trial trial = trial(player);
            ItemEntity item = entity(player, trial.id);
            // Power of at least 300 is the level this test expects to reach the reward roll. No
            // death marker or claim may exist before the run.
            helper.assertTrue(trial.power >= 300.0D && !trial.ownerDied && !heavenlyClaimed(helper, trial.id),
                    "A fresh powerful trial has no death marker and no preexisting rare reward opportunity");

            // Ticking `duration` times carries the trial to its end.
            for (int tick = 0; tick < trial.duration; tick++) WeaponTribulation.tick(player.player.server);
            helper.assertTrue(item.isAlive() && WeaponRestrictionSystem.tier(item.getItem()) == 4
                            && !WeaponTribulationData.get(player.player.server).trials.containsKey(trial.id),
                    "Surviving every real weapon strike advances this powerful weapon normally");
            helper.assertTrue(player.player.isAlive() && heavenlyClaimed(helper, trial.id),
                    "Successful trial with a living online owner reaches the one-time Heavenly Flame rare roll");
            item.discard();
        }
        helper.succeed();
    }

    /**
     * An owner who dies while the trial weapon is on the ground must leave a death mark that
     * survives saves. A respawned owner with the same UUID can still carry the weapon to rank 4,
     * but no Heavenly Flame claim may ever be recorded for that trial.
     */
    @GameTest(template = "fate_test")
    public static void groundTrialOwnerDeathPersistsAndRespawnCannotReward(GameTestHelper helper) {
        // `recoveredOwner` shares the original UUID; both register in the UUID map, and `close`
        // puts back whichever entry each one displaced.
        try (Player original = new Player(helper);
             Player recoveredOwner = new Player(helper, original.player.getUUID())) {
            original.onlineWithLookup();
            ItemStack weapon = equalStatWeapon(3);
            weapon.set(DataComponents.MAX_DAMAGE, 20000);
            helper.assertTrue(WeaponTribulation.start(original.player, weapon),
                    "Start a powerful weapon already on the ground");
            WeaponTribulationData.Trial trial = trial(original);
            ItemEntity item = entity(original, trial.id);
            // One strike confirms the ground trial is running before the owner dies.
            tickToNextStrike(original, trial);
            helper.assertTrue(original.player.getMainHandItem().isEmpty() && item.isAlive()
                            && !trial.ownerDied && countGroundWeapons(original, trial.id) == 1,
                    "Ground-custody fixture keeps exactly one real weapon while its owner remains outside");

            int age = trial.age;
            int hits = trial.hits;
            // The real `die` path must set `ownerDied` even with nothing in hand to drop, leaving
            // age, hits and the single ground weapon unchanged.
            original.player.setHealth(0.0F);
            original.player.die(helper.getLevel().damageSources().lightningBolt());
            helper.assertTrue(trial.ownerDied && item.isAlive() && trial.age == age
                            && trial.hits == hits && countGroundWeapons(original, trial.id) == 1,
                    "Actual owner death marks an owned ground trial even when no weapon can be forcibly dropped");

            RegistryAccess registries = helper.getLevel().registryAccess();
            WeaponTribulationData data = WeaponTribulationData.get(original.player.server);
            // Three save-load cycles must keep `ownerDied`, the owner, progress and the entity
            // UUID.
            WeaponTribulationData loaded = WeaponTribulationData.load(
                    data.save(new CompoundTag(), registries), registries);
            for (int reload = 0; reload < 3; reload++) {
                WeaponTribulationData.Trial restored = loaded.trials.get(trial.id);
                helper.assertTrue(restored.ownerDied
                                && restored.owner.equals(original.player.getUUID())
                                && restored.age == age && restored.hits == hits
                                && restored.entity.equals(item.getUUID()),
                        "Repeated world saves preserve death disqualification, weapon custody and elapsed trial progress");
                loaded = WeaponTribulationData.load(loaded.save(new CompoundTag(), registries), registries);
            }
            // The reloaded trial replaces the live one in the data map, so later ticks and pickup
            // act on the instance restored from the save.
            trial = loaded.trials.get(trial.id);
            data.trials.put(trial.id, trial);

            // `previousLookup` captured here is `original.player`, so closing `recoveredOwner`
            // restores the original mapping.
            recoveredOwner.onlineWithLookup();
            recoveredOwner.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
            item.setNoPickUpDelay();
            item.playerTouch(recoveredOwner.player);
            ItemStack restoredWeapon = recoveredOwner.player.getInventory().getItem(1);
            helper.assertTrue(item.isRemoved() && trial.id.equals(WeaponTribulation.token(restoredWeapon)),
                    "Respawned owner recovers the actual surviving weapon into inventory");
            WeaponTribulation.tick(recoveredOwner.player.server);
            helper.assertTrue(!trial.groundOnly && trial.ownerDied && trial.age == age + 1
                            && trial.hits == hits,
                    "Recovery clears ground custody without clearing persisted death disqualification");

            // The loop starts from the current age and runs until the duration, assuming each tick
            // adds one to age. From age a, it runs duration − a more ticks, enough to finish the
            // trial.
            for (int tick = trial.age; tick < trial.duration; tick++) {
                WeaponTribulation.tick(recoveredOwner.player.server);
            }
            helper.assertTrue(recoveredOwner.player.isAlive()
                            && WeaponRestrictionSystem.tier(restoredWeapon) == 4
                            && !WeaponTribulationData.get(recoveredOwner.player.server).trials.containsKey(trial.id),
                    "Recovered weapon may survive its remaining strikes and advance while its respawned owner lives");
            // Success after a recorded owner death must leave the claims without this trial's
            // heavenly entry.
            helper.assertTrue(!heavenlyClaimed(helper, trial.id),
                    "Owner death followed by save, respawn, pickup and eventual success never grants a Heavenly Flame opportunity");
        }
        helper.succeed();
    }

    /**
     * A rank-1 weapon started in hand is moved to inventory slot 9 and set one point short of
     * breaking. The next strike must destroy that exact stored stack without hurting the carrier,
     * end the trial and leave one rank-1 shard.
     */
    @GameTest(template = "fate_test")
    public static void lethalStoredWeaponStrikeShattersItsActualStackOnce(GameTestHelper helper) {
        try (Player player = new Player(helper)) {
            player.online();
            player.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            player.player.setHealth(1000.0F);
            ItemStack weapon = weapon(1);
            player.player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            WeaponTribulation.start(player.player, weapon);
            WeaponTribulationData.Trial trial = trial(player);

            // Putting a diamond in the main hand and the weapon in slot 9, the first
            // main-inventory slot above the hotbar, makes the weapon an unheld stored stack.
            player.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
            player.player.getInventory().setItem(9, weapon);
            // Damage is set after the move, on the same instance the inventory holds.
            weapon.setDamageValue(weapon.getMaxDamage() - 1);
            tickToNextStrike(player, trial);
            helper.assertTrue(player.player.getInventory().getItem(9).isEmpty()
                            && player.player.getHealth() == 1000.0F
                            && !WeaponTribulationData.get(player.player.server).trials.containsKey(trial.id)
                            && countGroundWeapons(player, trial.id) == 0,
                    "Fatal durability strike removes the real stored weapon and fails advancement without hurting carrier");

            // One more tick runs before counting, so any extra shard produced after the trial
            // ended would be caught by the exactly-one check.
            WeaponTribulation.tick(player.player.server);
            int shards = 0;
            // Only living shards within 3 blocks carrying tier 1 are counted, and each is
            // discarded to keep the level clear.
            for (net.minecraft.world.entity.Entity candidate : helper.getLevel().getAllEntities()) {
                if (candidate instanceof ItemEntity shard && shard.isAlive()
                        && WeaponShardSystem.populated(shard.getItem())
                        && WeaponShardSystem.data(shard.getItem()).getInt("tier") == 1
                        && shard.distanceToSqr(player.player) < 9.0D) {
                    shards++;
                    shard.discard();
                }
            }
            helper.assertTrue(shards == 1,
                    "Stored spirit weapon shatters once at its original tier and cannot duplicate shards");
        }
        helper.succeed();
    }

    /**
     * Builds a dao whose rank is set directly, with no evolution steps, so every rank shares the
     * same base stats and computed power. The restriction layers are then filled. Unlike `weapon`,
     * a failed fill throws at once instead of producing a stack that cannot start a trial.
     */
    private static ItemStack equalStatWeapon(int tier) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        // `setTier` changes only the rank marker; the tests rely on `power` returning the same
        // value for every rank set this way.
        WeaponRestrictionSystem.setTier(stack, tier);
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
        if (!WeaponRestrictionSystem.addRestrictions(stack, layers)) {
            throw new AssertionError("Cannot prepare equal-stat trial weapon");
        }
        return stack;
    }

    /**
     * Reports whether the flame acquisition data has recorded a Heavenly Flame claim for the given
     * trial. It reaches that class by name through reflection, calls its static
     * `get(ServerLevel)`, saves the result to a tag and scans the string list "Claims" for
     * "heavenly:" followed by the trial UUID.
     */
    private static boolean heavenlyClaimed(GameTestHelper helper, UUID trialId) {
        try {
            // `Class.forName` throws `ClassNotFoundException`, a `ReflectiveOperationException`,
            // if the class is absent, so that case also fails the test as an `AssertionError`.
            Class<?> owner = Class.forName(
                    "com.example.immortal_cultivation_mod.flame.FlameAcquisitionData");
            Method get = owner.getDeclaredMethod("get", ServerLevel.class);
            get.setAccessible(true);
            SavedData data = (SavedData) get.invoke(null, helper.getLevel());
            // Reading the saved form checks exactly what a world save would persist, not in-memory
            // fields.
            CompoundTag saved = data.save(new CompoundTag(), helper.getLevel().registryAccess());
            // `getList` with TAG_STRING returns only string entries; an absent or differently
            // typed list yields nothing, so the method returns false.
            for (Tag claim : saved.getList("Claims", Tag.TAG_STRING)) {
                if (claim.getAsString().equals("heavenly:" + trialId)) return true;
            }
            return false;
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError("Cannot inspect saved Heavenly Flame opportunities", exception);
        }
    }

    /**
     * Finds one trial's compound in a saved data tag by matching its "id" UUID, and throws if no
     * entry matches. The result is the nested tag itself, so callers that write to it change the
     * enclosing saved tag.
     */
    private static CompoundTag savedTrial(CompoundTag saved, UUID id) {
        for (Tag tag : saved.getList("trials", Tag.TAG_COMPOUND)) {
            // The cast holds because `getList` was asked for TAG_COMPOUND entries only.
            CompoundTag trial = (CompoundTag) tag;
            if (trial.getUUID("id").equals(id)) return trial;
        }
        throw new AssertionError("Missing serialized trial");
    }

    /**
     * Ticks the server until the trial's hit count rises by one, stopping early as soon as it
     * does. At most `duration` ticks run, and it asserts that exactly one new strike happened.
     */
    private static void tickToNextStrike(Player player, WeaponTribulationData.Trial trial) {
        int strikes = trial.hits;
        // The loop ends on whichever comes first: the hit count changing or `duration` ticks
        // having run. Starting at hits 2, it stops on the tick that makes hits 3.
        for (int tick = 0; tick < trial.duration && trial.hits == strikes; tick++) {
            WeaponTribulation.tick(player.player.server);
        }
        // If the trial ended or no strike landed within the limit, hits stays the same and the
        // test fails here.
        player.helper.assertTrue(trial.hits == strikes + 1, "Active trial reaches its next lightning strike");
    }

    /**
     * Counts the living item entities in every level that carry the trial's token. Zero means the
     * weapon is held, stored, carried on the cursor or destroyed, and more than one means it was
     * duplicated.
     */
    private static int countGroundWeapons(Player player, UUID id) {
        int count = 0;
        for (net.minecraft.server.level.ServerLevel level : player.player.server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                // `isAlive` excludes removed entities, such as a picked-up item, so stale entities
                // still listed in the level are not counted.
                if (entity instanceof ItemEntity item && item.isAlive()
                        && id.equals(WeaponTribulation.token(item.getItem()))) {
                    count++;
                }
            }
        }
        return count;
    }
}
