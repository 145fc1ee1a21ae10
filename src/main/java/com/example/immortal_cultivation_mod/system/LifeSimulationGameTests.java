/*
 * Game tests that run LifeSimulationSystem.handleAction on fake server players and check the
 * "LifeSimulation" tag kept in OuterSystemData. Each test builds Player fixtures that equip a
 * system item through the Curios "system" slot, and most call start to get a living simulation
 * with two attempts left. A test edits that tag, writes it back, sends "settle", inheritance or
 * stale action strings, and compares fresh reads against expected values. read and write both
 * copy, so a tag a test holds is never the stored one, and equals checks compare stored state
 * against a detached snapshot.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class LifeSimulationGameTests {
    /**
     * Key of the life simulation compound inside the outer system data tag.
     */
    private static final String LIFE = "LifeSimulation";

    private LifeSimulationGameTests() {}

    /**
     * Fake player fixture. It is AutoCloseable so try-with-resources discards the player and
     * closes its channel even when an assertion throws mid-test.
     */
    private static final class Player implements AutoCloseable {
        final ServerPlayer player;
        private final EmbeddedChannel channel;

        Player(GameTestHelper helper) {
            // Each fixture gets a random UUID, so several fixtures in one test have distinct
            // profiles.
            player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "life-settlement"),
                    ClientInformation.createDefault());
            // A serverbound Connection inside an EmbeddedChannel gives the player a network
            // pipeline without a real socket.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(new ChannelHandler[]{connection});
            // The listener object is not kept. Its send override discards every outgoing packet.
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                // Outgoing packets are dropped for the fake player.
                @Override
                public void send(Packet<?> packet) {
                }
            };
            // The relative position (3, 2, 3) is turned into world coordinates inside the test
            // structure.
            BlockPos position = helper.absolutePos(new BlockPos(3, 2, 3));
            player.setPos(position.getX(), position.getY(), position.getZ());
            // This runs at construction, before equip, unequip or start touch the Curios "system"
            // slot.
            OuterSystemData.ensureSlot(player);
        }

        /**
         * Clears any system first, then equips a newly created item of the given type. It checks
         * that slot 0 of the Curios "system" handler now holds an item reporting that type.
         */
        void equip(GameTestHelper helper, OuterSystemType type) {
            unequip(helper);
            helper.assertTrue(OuterSystemData.equip(player, OuterSystemItem.create(type)),
                    "Test system is equipped through its real Curios slot");
            helper.assertTrue(
                    OuterSystemItem.getType(CuriosApi.getCuriosInventory(player).orElseThrow()
                            .getStacksHandler("system").orElseThrow()
                            .getStacks().getStackInSlot(0)) == type,
                    "Equipped system determines the active system type");
        }

        /**
         * Removes through OuterSystemData, then asserts every slot of the Curios handler is empty.
         * A removal that leaves an item behind fails here rather than in a later, less clear
         * assertion.
         */
        void unequip(GameTestHelper helper) {
            OuterSystemData.removeEquipped(player);
            IDynamicStackHandler stacks = CuriosApi.getCuriosInventory(player).orElseThrow()
                    .getStacksHandler("system").orElseThrow().getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                helper.assertTrue(stacks.getStackInSlot(slot).isEmpty(),
                        "Fixture actually removed the system before configuring its equipment");
            }
        }

        /**
         * Equips the life simulation, sets attempts to 3 and sends "start". It then expects
         * Active, Alive, a SimulationId and Attempts 2, that is 3 minus the one attempt start
         * uses. The returned tag is a copy that tests may edit and write back.
         */
        CompoundTag start(GameTestHelper helper) {
            equip(helper, OuterSystemType.LIFE_SIMULATION);
            LifeSimulationSystem.setAttempts(player, 3);
            LifeSimulationSystem.handleAction(player, "start");
            CompoundTag life = LifeSimulationGameTests.read(player);
            helper.assertTrue(life.getBoolean("Active")
                            && life.getBoolean("Alive")
                            && life.hasUUID("SimulationId")
                            && life.getInt("Attempts") == 2,
                    "A normal start creates a generated living simulation and consumes one attempt");
            return life;
        }

        @Override
        public void close() {
            // The player is discarded before its channel is closed.
            player.discard();
            channel.close();
        }
    }

    @GameTest(template = "fate_test")
    public static void highRealmLifeSettlesAtCurrentAgeAndStats(GameTestHelper helper) {
        try (Player fixture = new Player(helper)) {
            CompoundTag life = fixture.start(helper);
            // The realm value is taken as the index of the last entry in allLevels, and its level
            // definition supplies the lifespan.
            int realm = CultivationLevels.allLevels().size() - 1;
            int lifespan = CultivationLevels.getLevelDef(CultivationLevels.allLevels().get(realm)).maxAge();
            // Guards the premise that settlement happens far below the lifespan, so the life ends
            // by choice and not by age.
            helper.assertTrue(lifespan > 100, "High cultivation realm has a long lifespan");
            // Distinct, non-default values make the preservation loop below catch any field that
            // settlement resets or recomputes.
            life.putInt("Age", 37);
            life.putInt("Realm", realm);
            life.putInt("HighestRealm", realm);
            life.putInt("MaximumLifespan", lifespan);
            life.putInt("Health", 91);
            life.putInt("Mentality", 84);
            life.putLong("Wealth", 12_000L);
            life.putInt("Reputation", 40);
            life.putInt("Morality", 25);
            life.putLong("CultivationProgress", 1_234L);
            life.putInt("AnnualActionPoints", 2);
            life.putInt("Insight", 40);
            write(fixture.player, life);

            LifeSimulationSystem.handleAction(fixture.player, "settle");
            CompoundTag settled = read(fixture.player);
            helper.assertTrue(settled.getBoolean("Finished")
                            && !settled.getBoolean("Alive")
                            && settled.getBoolean("Active")
                            && !settled.getBoolean("RewardClaimed"),
                    "Manual settlement ends the living simulation and opens inheritance selection");
            for (String key : new String[]{"Age", "Realm", "HighestRealm", "MaximumLifespan", "Health",
                    "Mentality", "Wealth", "Reputation", "Morality", "CultivationProgress",
                    "AnnualActionPoints", "Attempts", "SimulationId"}) {
                // life is the locally edited tag; write stored a copy of it. Each key must
                // therefore come back equal to the value set above, including Attempts 2 and the
                // SimulationId from start.
                helper.assertTrue(life.get(key).equals(settled.get(key)),
                        "Settlement preserves current simulation value: " + key);
            }
            // Expected score is 4,110 plus 1,100 per realm index. For example, a last index of 10
            // would give 4,110 + 11,000 = 15,110.
            helper.assertTrue(settled.getLong("Score") == 4_110L + (long) realm * 1_100L,
                    "Existing score rewards only the years and achievements already earned");
            // InsightEarned must lie between 8 and 160 inclusive, and Insight must equal the 40
            // set above plus that amount. For example, 8 earned gives 48.
            helper.assertTrue(settled.getInt("InsightEarned") >= 8
                            && settled.getInt("InsightEarned") <= 160
                            && settled.getInt("Insight") == 40 + settled.getInt("InsightEarned"),
                    "Existing bounded insight reward is granted once at settlement");
            // Three compound inheritance options and a non-empty string list of endings must exist
            // right after settling, before any claim.
            helper.assertTrue(settled.getList("InheritanceRewards", Tag.TAG_COMPOUND).size() == 3
                            && !settled.getList("EndingCollection", Tag.TAG_STRING).isEmpty(),
                    "Existing inheritance options and ending collection are generated immediately");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void pendingChoicesAndTravelCannotBlockSettlementOrConsumeRescue(GameTestHelper helper) {
        try (Player fixture = new Player(helper)) {
            CompoundTag life = fixture.start(helper);
            life.putInt("Age", 22);
            // Near-zero health and mentality, together with the "fate_not_end" upgrade, set up a
            // state a rescue could act on. The asserts below require both values to stay the same.
            life.putInt("Health", 2);
            life.putInt("Mentality", 7);
            ListTag upgrades = new ListTag();
            upgrades.add(StringTag.valueOf("fate_not_end"));
            life.put("Upgrades", upgrades);
            // The list is copied so flags stays a standalone expected value for the equals check
            // after settlement.
            ListTag flags = life.getList("Flags", Tag.TAG_STRING).copy();
            flags.add(StringTag.valueOf("root_tested"));
            life.put("Flags", flags);
            // An unresolved event whose only choice carries a wealth effect.
            life.put("CurrentEvent", pendingEvent());
            // The map compound is put back into life below. This also covers the case where
            // WorldMap was absent and getCompound returned a detached empty tag.
            CompoundTag map = life.getCompound("WorldMap");
            CompoundTag journey = new CompoundTag();
            // A journey from the current location to a named destination with two segments left,
            // plus a pending arrival, makes both travel states active at once.
            journey.putString("Origin", map.getString("CurrentLocation"));
            journey.putString("Destination", "futian_academy");
            journey.putInt("RemainingSegments", 2);
            map.put("ActiveJourney", journey);
            map.putBoolean("PendingArrival", true);
            life.put("WorldMap", map);
            write(fixture.player, life);

            LifeSimulationSystem.handleAction(fixture.player, "settle");
            CompoundTag settled = read(fixture.player);
            helper.assertTrue(settled.getBoolean("Finished") && !settled.getBoolean("Alive"),
                    "Unresolved event and travel choices cannot prevent manual settlement");
            // Settlement must drop CurrentEvent and clear both the active journey and the pending
            // arrival.
            helper.assertTrue(!settled.contains("CurrentEvent")
                            && !LifeSimulationWorldMap.hasActiveJourney(settled)
                            && !LifeSimulationWorldMap.hasPendingArrival(settled),
                    "Settlement clears pending event, journey and arrival state");
            // The flags list must still match the expected copy, including "root_tested", and
            // health and mentality must stay at 2 and 7.
            helper.assertTrue(settled.getList("Flags", Tag.TAG_STRING).equals(flags)
                            && settled.getInt("Health") == 2
                            && settled.getInt("Mentality") == 7,
                    "Fate Not End cannot resurrect a voluntarily settled life or consume its rescue flag");
            helper.assertTrue(settled.getInt("Age") == 22
                            && settled.getInt("Attempts") == 2
                            && settled.getList("InheritanceRewards", Tag.TAG_COMPOUND).size() == 3,
                    "Blocked-state settlement keeps current age and attempts and produces inheritance");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void settledLifeRejectsStaleActionsAndInheritanceSurvivesSaveOnce(GameTestHelper helper) {
        // restored is a second player that later loads the first player's saved data.
        try (Player fixture = new Player(helper); Player restored = new Player(helper)) {
            fixture.start(helper);
            LifeSimulationSystem.handleAction(fixture.player, "settle");
            CompoundTag settled = read(fixture.player);
            // Sends settle again, plus year, event, activity, relationship and map actions. None
            // of them may change the settled tag.
            sendStaleActions(fixture.player);
            helper.assertTrue(read(fixture.player).equals(settled),
                    "Repeated settlement and stale event, map and year packets leave settled data unchanged");

            Item stone = ModItems.SPIRIT_STONE.get();
            int before = inventoryCount(fixture.player, stone);
            // A material inheritance must add exactly 18 spirit stones to the main inventory.
            LifeSimulationSystem.handleAction(fixture.player, "inherit:materials");
            int received = inventoryCount(fixture.player, stone);
            helper.assertTrue(received == before + 18,
                    "Normal material inheritance is delivered once");
            CompoundTag claimed = read(fixture.player);
            // Claiming sets RewardClaimed, clears Active and leaves Attempts at the 2 left after
            // start.
            helper.assertTrue(claimed.getBoolean("RewardClaimed")
                            && !claimed.getBoolean("Active")
                            && claimed.getInt("Attempts") == 2,
                    "Inheritance completes the life without refunding or consuming attempts");

            // A repeat material claim, a different progress claim and the stale batch must change
            // neither the stone count nor the tag.
            LifeSimulationSystem.handleAction(fixture.player, "inherit:materials");
            LifeSimulationSystem.handleAction(fixture.player, "inherit:progress");
            sendStaleActions(fixture.player);
            helper.assertTrue(inventoryCount(fixture.player, stone) == received
                            && read(fixture.player).equals(claimed),
                    "Duplicate inheritance and stale actions cannot grant rewards or mutate final data");

            // The whole player is saved to NBT and loaded into the second fixture's player. The
            // asserts below cover the equipped system, the life tag and the inventory.
            CompoundTag saved = new CompoundTag();
            fixture.player.saveWithoutId(saved);
            restored.player.load(saved);
            helper.assertTrue(OuterSystemData.equipped(restored.player).isPresent()
                            && OuterSystemData.type(restored.player) == OuterSystemType.LIFE_SIMULATION,
                    "Player save/load retains the equipped simulation system");
            helper.assertTrue(read(restored.player).equals(claimed)
                            && inventoryCount(restored.player, stone) == received,
                    "Player save/load preserves settled state, claimed flag and material reward");
            // After reload the claimed life must still refuse another claim and the stale actions.
            LifeSimulationSystem.handleAction(restored.player, "inherit:materials");
            sendStaleActions(restored.player);
            helper.assertTrue(read(restored.player).equals(claimed)
                            && inventoryCount(restored.player, stone) == received,
                    "Reloaded claimed life cannot settle or award inheritance again");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void settlementRequiresEquippedSystemAndCurrentLivingLife(GameTestHelper helper) {
        // Three fixtures: one with the life simulation equipped, one never equipped, and one with
        // a different system.
        try (Player fixture = new Player(helper);
             Player unequipped = new Player(helper);
             Player otherSystem = new Player(helper)) {
            CompoundTag generated = fixture.start(helper);
            // unequipped gets the same generated life but has no system item, so settling must
            // leave its data untouched.
            write(unequipped.player, generated);
            LifeSimulationSystem.handleAction(unequipped.player, "settle");
            helper.assertTrue(read(unequipped.player).equals(generated),
                    "Saved simulation data alone cannot settle without an equipped system");

            // otherSystem equips DAILY_SIGN_IN, so the saved simulation exists while a different
            // system type is active.
            otherSystem.equip(helper, OuterSystemType.DAILY_SIGN_IN);
            write(otherSystem.player, generated);
            LifeSimulationSystem.handleAction(otherSystem.player, "settle");
            helper.assertTrue(read(otherSystem.player).equals(generated),
                    "Another equipped system cannot settle a saved simulation");

            // Each case starts from a fresh copy of the living tag and breaks one requirement.
            // "ungenerated" removes Name, and "missing" replaces the whole tag with an empty one.
            // Each result is written to the equipped player, and "settle" must leave it unchanged.
            for (String invalidState : new String[]{"inactive", "dead", "finished", "ungenerated", "missing"}) {
                CompoundTag life = generated.copy();
                switch (invalidState) {
                    case "inactive" -> life.putBoolean("Active", false);
                    case "dead" -> life.putBoolean("Alive", false);
                    case "finished" -> life.putBoolean("Finished", true);
                    case "ungenerated" -> life.remove("Name");
                    case "missing" -> life = new CompoundTag();
                    default -> throw new IllegalStateException(invalidState);
                }
                write(fixture.player, life);
                LifeSimulationSystem.handleAction(fixture.player, "settle");
                helper.assertTrue(read(fixture.player).equals(life),
                        "Settlement ignores nonliving or absent simulation: " + invalidState);
            }
        }
        helper.succeed();
    }

    private static CompoundTag read(ServerPlayer player) {
        // Returns a copy, so callers can edit the result without changing stored data. An absent
        // key yields an empty compound.
        return OuterSystemData.read(player).getCompound(LIFE).copy();
    }

    /**
     * Reads the outer tag, replaces only the LIFE entry with a copy of life, and saves the outer
     * tag back. Other systems' entries are kept.
     */
    private static void write(ServerPlayer player, CompoundTag life) {
        CompoundTag outer = OuterSystemData.read(player);
        outer.put(LIFE, life.copy());
        OuterSystemData.save(player, outer);
    }

    /**
     * Builds an event "test_pending_event" with a single choice "stale_choice" whose effect string
     * is "wealth:1000". The choice id matches the "choice:stale_choice" action in
     * sendStaleActions.
     */
    private static CompoundTag pendingEvent() {
        CompoundTag choice = new CompoundTag();
        choice.putString("Id", "stale_choice");
        ListTag effects = new ListTag();
        effects.add(StringTag.valueOf("wealth:1000"));
        choice.put("Effects", effects);
        ListTag choices = new ListTag();
        choices.add(choice);
        CompoundTag event = new CompoundTag();
        event.putString("Id", "test_pending_event");
        event.put("Choices", choices);
        return event;
    }

    /**
     * Sends each action string in order. Together they cover settling again, advancing one or five
     * years, event choices, activities, relationships and each map command.
     */
    private static void sendStaleActions(ServerPlayer player) {
        for (String action : new String[]{
                "settle", "advance", "advance_5", "choice:stale_choice", "activity:work",
                "relationship:0:help", "map:select:futian_academy", "map:travel:foot",
                "map:arrival:enter", "map:quest", "map:local_activity", "map:buy_mount",
                "map:register_teleport", "map:companion_next"
        }) {
            LifeSimulationSystem.handleAction(player, action);
        }
    }

    /**
     * Sums matching stacks in the main items list only. Armor and offhand stacks are not counted.
     */
    private static int inventoryCount(ServerPlayer player, Item item) {
        return player.getInventory().items.stream()
                .filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount)
                .sum();
    }
}
