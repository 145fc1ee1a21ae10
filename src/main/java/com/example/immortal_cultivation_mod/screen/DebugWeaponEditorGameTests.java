/*
 * Game tests drive DebugWeaponEditorMenu on the server by calling edit with an action number, a
 * restriction ordinal and a value. Each test then checks the weapon stack through
 * WeaponRestrictionSystem, QiInfusedWeapon and WeaponTribulation. The first two tests use a
 * FakePlayer. The two rank tests that need held-item Qi injection or a real tribulation use the
 * EditorPlayer fixture inside try-with-resources, so its trials and tokened drops are cleared even
 * when an assertion throws. One test skips the menu and calls the restriction system directly.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.item.WeaponTribulationData;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class DebugWeaponEditorGameTests {
    /**
     * A real ServerPlayer backed by an in-memory Netty channel lets code that messages the player
     * run without a client; close undoes the tribulation state that tests leave in shared saved
     * data and in the world.
     */
    private static final class EditorPlayer implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        EditorPlayer(GameTestHelper helper) {
            // The random UUID gives each fixture its own owner id, which close uses to find only
            // this player's trials.
            this.player = new ServerPlayer(
                    helper.getLevel().getServer(), helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "InstantRankTest"),
                    ClientInformation.createDefault());
            // The listener built below needs a Connection, and its constructor installs itself as
            // player.connection, which is why the instance is created even though nothing keeps
            // it.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // Registering the Connection on an EmbeddedChannel gives it a live channel, so writes
            // go to memory rather than a socket.
            channel = new EmbeddedChannel(connection);
            // Attaches a packet listener to the player that drops all outgoing packets
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                }
            };
            // Relative position (3, 2, 3) inside the test structure becomes world coordinates; the
            // +.5 offsets centre the player on that block.
            BlockPos position = helper.absolutePos(new BlockPos(3, 2, 3));
            player.setPos(position.getX() + .5, position.getY(), position.getZ() + .5);
        }

        @Override
        public void close() {
            // Trial ids are collected into a list before removal so the map is not changed while
            // its values are being streamed.
            WeaponTribulationData data = WeaponTribulationData.get(player.server);
            List<UUID> owned = data.trials.values().stream()
                    .filter(trial -> trial.owner.equals(player.getUUID()))
                    .map(trial -> trial.id).toList();
            owned.forEach(data.trials::remove);
            // setDirty records the removals so the saved data is written with them.
            data.setDirty();
            // A weapon under trial carries the trial id as its token, so any dropped item entity
            // in any dimension whose token matches a removed trial is discarded and does not leak
            // into later tests.
            for (ServerLevel level : player.server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof ItemEntity item) {
                        UUID token = WeaponTribulation.token(item.getItem());
                        if (token != null && owned.contains(token)) item.discard();
                    }
                }
            }
            // The player is discarded only after the lookups above, which need its UUID and
            // server.
            player.discard();
            channel.close();
        }
    }

    /**
     * Walks every edit action over a plain DAO stack, then checks that closing the menu hands the
     * weapon back exactly once.
     */
    @GameTest(template = "fate_test")
    public static void weaponEditorEditsRealSlotAndReturnsOnce(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "WeaponEditor"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
        DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(7, player.getInventory());
        // edit only works while the player's containerMenu is this menu, as the permissions test
        // shows.
        player.containerMenu = menu;
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        menu.getSlot(0).set(stack);
        h.assertTrue(!menu.getSlot(0).mayPlace(new ItemStack(Items.DIRT)), "Editor accepts weapons only");
        int max = stack.getMaxDamage();
        // Action 2 sets remaining durability, not damage: with maximum M the stack must end with
        // damage M - 17 and maximum still M.
        menu.edit(player, 2, 0, 17);
        h.assertTrue(stack.getMaxDamage() == max && stack.getMaxDamage() - stack.getDamageValue() == 17,
                "Current durability changes without changing maximum");
        // Ten QI_STORAGE layers are added before rank+, so tier 1 with tierProgress still 10 shows
        // that a rank change keeps the current cycle's layers.
        menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), 10);
        menu.edit(player, 0, 0, 1);
        h.assertTrue(WeaponRestrictionSystem.tier(stack) == 1
                        && WeaponRestrictionSystem.tierProgress(stack) == 10,
                "Rank adjustment preserves restriction progress");
        // A layer delta of -1 takes the QI_STORAGE count from 10 to 9.
        menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), -1);
        h.assertTrue(WeaponRestrictionSystem.count(stack, WeaponRestrictionSystem.RestrictionType.QI_STORAGE) == 9,
                "Quick removal updates layers");
        // Integer.MAX_VALUE remaining durability must clamp to full, meaning damage 0 and an
        // unchanged maximum.
        menu.edit(player, 2, 0, Integer.MAX_VALUE);
        h.assertTrue(stack.getDamageValue() == 0 && stack.getMaxDamage() == max,
                "Durability input clamps to maximum");
        // A target below 1 is raised to one remaining point, so the edit cannot break the weapon.
        menu.edit(player, 2, 0, -1);
        h.assertTrue(stack.getMaxDamage() - stack.getDamageValue() == 1,
                "Zero input cannot destroy inserted weapon");
        // removed is called twice on purpose: the inventory must end with one DAO in total and an
        // empty slot, which proves the second call returns nothing more.
        menu.removed(player);
        menu.removed(player);
        int copies = 0;
        for (ItemStack item : player.getInventory().items) {
            if (item.is(ModItems.DAO.get())) copies += item.getCount();
        }
        h.assertTrue(copies == 1 && menu.weapon().isEmpty(),
                "Closing returns exactly one original weapon");
        h.succeed();
    }

    /**
     * An edit needs both the debug editor item in hand and this menu as player.containerMenu. Each
     * missing condition is tested with rank+, and the tier must stay 0.
     */
    @GameTest(template = "fate_test")
    public static void weaponEditorRejectsMissingToolAndClosedMenu(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "EditorPermissions"));
        DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(8, player.getInventory());
        player.containerMenu = menu;
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        menu.getSlot(0).set(stack);
        menu.edit(player, 0, 0, 1);
        h.assertTrue(WeaponRestrictionSystem.tier(stack) == 0,
                "Without debug item edits are rejected");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
        // Pointing containerMenu back at the inventory menu is how the server sees the editor as
        // closed.
        player.containerMenu = player.inventoryMenu;
        menu.edit(player, 0, 0, 1);
        h.assertTrue(WeaponRestrictionSystem.tier(stack) == 0,
                "Closed-menu edits are rejected");
        menu.removed(player);
        h.succeed();
    }

    /**
     * The menu is bypassed here. 36 SHARPNESS plus 36 STURDY layers form a full 72-layer cycle,
     * and evolve bakes it in. Removing 36 of each must bring attack damage below the evolved value
     * and return maximum durability to the unmodified base.
     */
    @GameTest(template = "fate_test")
    public static void mergedRestrictionRemovalUpdatesCombatAndDurability(GameTestHelper h) {
        ItemStack stack = new ItemStack(ModItems.DAO.get());
        int baseMax = stack.getMaxDamage();
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 36;
        layers[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 36;
        WeaponRestrictionSystem.addRestrictions(stack, layers);
        WeaponRestrictionSystem.evolve(stack);
        double damage = QiInfusedWeapon.baseAttackDamage(stack);
        WeaponRestrictionSystem.debugAdjustLayers(
                stack, WeaponRestrictionSystem.RestrictionType.SHARPNESS, -36);
        WeaponRestrictionSystem.debugAdjustLayers(
                stack, WeaponRestrictionSystem.RestrictionType.STURDY, -36);
        h.assertTrue(QiInfusedWeapon.baseAttackDamage(stack) < damage
                        && stack.getMaxDamage() == baseMax,
                "Removing completed restrictions removes their baked damage and durability effects");
        h.succeed();
    }

    /**
     * Rank+ on a weapon whose 72 layers are complete advances the tier at once without a lightning
     * trial. Repeated rank+ then stops at tier 7 without merging a further full cycle.
     */
    @GameTest(template = "fate_test")
    public static void completedCycleDebugRankAdvancesImmediatelyAndClampsWithoutTrial(
            GameTestHelper h) {
        try (EditorPlayer fixture = new EditorPlayer(h)) {
            ServerPlayer player = fixture.player;
            ItemStack stack = new ItemStack(ModItems.DAO.get());
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Instant rank original"));
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            for (WeaponRestrictionSystem.RestrictionType type : new WeaponRestrictionSystem.RestrictionType[]{
                    WeaponRestrictionSystem.RestrictionType.SHARPNESS,
                    WeaponRestrictionSystem.RestrictionType.STURDY,
                    WeaponRestrictionSystem.RestrictionType.QI_STORAGE}) {
                // Three types at 24 layers each total 72, which addRestrictions must accept as one
                // complete cycle.
                layers[type.ordinal()] = 24;
            }
            h.assertTrue(WeaponRestrictionSystem.addRestrictions(stack, layers),
                    "Weapon starts with a complete mixed 72-layer cycle");
            // Damage 23 and injected Qi are non-default values whose survival through the rank
            // change is checked below.
            stack.setDamageValue(23);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            var attachment = ModAttachments.getData(player);
            // The player's attachment gets 500 Qi, and inject moves Qi into the held weapon; qi >
            // 0 later confirms some actually arrived.
            ModAttachments.setData(player, attachment.withQi(500));
            QiInfusedWeapon.inject(player);
            double qi = QiInfusedWeapon.getQi(stack);
            double damage = QiInfusedWeapon.baseAttackDamage(stack);
            int maxDurability = stack.getMaxDamage();
            // The editor item replaces the weapon in the main hand so edits are permitted; from
            // here the weapon exists only in slot 0.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));

            DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(9, player.getInventory());
            player.containerMenu = menu;
            menu.getSlot(0).set(stack);
            menu.edit(player, 0, 0, 1);
            // Reference equality with stack shows the rank change mutated the inserted stack
            // rather than replacing it with a copy.
            h.assertTrue(menu.weapon() == stack
                            && WeaponRestrictionSystem.tier(stack) == 1
                            && WeaponRestrictionSystem.tierProgress(stack) == 0
                            && !WeaponTribulation.active(stack),
                    "Debug rank+ advances the original complete-cycle weapon immediately inside the editor");
            // After the merge every type has 0 current layers, and its merged count equals what
            // was added: 24 for the three seeded types and 0 for the rest.
            for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
                h.assertTrue(WeaponRestrictionSystem.count(stack, type) == 0
                                && WeaponRestrictionSystem.mergedCount(stack, type) == layers[type.ordinal()],
                        "Instant advancement merges the exact existing restriction count: " + type);
            }
            // With 24 SHARPNESS layers merged, base damage must be exactly 1.24 times the earlier
            // value. The merged STURDY layers must leave maximum durability, damage 23, stored Qi
            // and the custom name unchanged.
            h.assertTrue(Math.abs(QiInfusedWeapon.baseAttackDamage(stack) - damage * 1.24) < .00001
                            && stack.getMaxDamage() == maxDurability
                            && stack.getDamageValue() == 23
                            && qi > 0 && QiInfusedWeapon.getQi(stack) == qi
                            && stack.get(DataComponents.CUSTOM_NAME)
                            .equals(Component.literal("Instant rank original")),
                    "Instant rank bakes sharpness once and preserves durability, stored Qi and identity data");

            // Nine rank+ calls exceed the six steps from tier 1 to 7, so the tier reaches its cap
            // whatever step the value produces.
            for (int i = 0; i < 9; i++) menu.edit(player, 0, 0, Integer.MAX_VALUE);
            // A fresh complete QI_STORAGE cycle at tier 7 must stay unmerged: progress stays 72
            // and merged QI_STORAGE stays at the 24 from the first cycle.
            menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), 72);
            menu.edit(player, 0, 0, 1);
            h.assertTrue(menu.weapon() == stack
                            && WeaponRestrictionSystem.tier(stack) == 7
                            && WeaponRestrictionSystem.tierProgress(stack) == 72
                            && WeaponRestrictionSystem.mergedCount(stack,
                            WeaponRestrictionSystem.RestrictionType.QI_STORAGE) == 24,
                    "Debug rank clamps at maximum without remerging or losing the final 72-layer cycle");
            // Trials live in server-wide saved data, so they are filtered by this player's UUID.
            h.assertTrue(WeaponTribulationData.get(player.server).trials.values().stream()
                            .noneMatch(trial -> trial.owner.equals(player.getUUID())),
                    "No debug rank action creates a lightning trial");
            // Any live item entity with the weapon's custom name would mean the edit dropped or
            // duplicated it.
            for (Entity entity : h.getLevel().getAllEntities()) {
                if (entity instanceof ItemEntity item && item.isAlive()) {
                    h.assertTrue(!Component.literal("Instant rank original").equals(
                            item.getItem().get(DataComponents.CUSTOM_NAME)),
                            "Debug rank never drops or duplicates the edited weapon");
                }
            }
            menu.removed(player);
        }
        h.succeed();
    }

    /**
     * Once a trial is running, the rank, layer and durability edits must all leave the stack's
     * components, token and trial entry untouched.
     */
    @GameTest(template = "fate_test")
    public static void instantDebugRankCannotAlterAlreadyTribulatingWeapon(GameTestHelper h) {
        try (EditorPlayer fixture = new EditorPlayer(h)) {
            ServerPlayer player = fixture.player;
            ItemStack stack = new ItemStack(ModItems.DAO.get());
            int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
            layers[WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal()] = 72;
            WeaponRestrictionSystem.addRestrictions(stack, layers);
            stack.setDamageValue(17);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The editor goes in the off hand because start is given the weapon held in the main
            // hand.
            player.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(ModItems.DEBUG_STAT_EDITOR.get()));
            h.assertTrue(WeaponTribulation.start(player, stack),
                    "A normal held weapon starts an actual trial");
            UUID id = WeaponTribulation.token(stack);
            // The copy is taken after start, so it already includes the trial token, and
            // isSameItemSameComponents compares every component against it.
            ItemStack original = stack.copy();
            // Emptying the main hand leaves the stack only in the editor slot.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            DebugWeaponEditorMenu menu = new DebugWeaponEditorMenu(10, player.getInventory());
            player.containerMenu = menu;
            menu.getSlot(0).set(stack);
            menu.edit(player, 0, 0, 1);
            menu.edit(player, 1, WeaponRestrictionSystem.RestrictionType.QI_STORAGE.ordinal(), -1);
            menu.edit(player, 2, 0, Integer.MAX_VALUE);
            h.assertTrue(menu.weapon() == stack
                            && ItemStack.isSameItemSameComponents(original, stack)
                            && id.equals(WeaponTribulation.token(stack))
                            && WeaponTribulationData.get(player.server).trials.containsKey(id),
                    "Instant debug rank and other edits cannot bypass or alter an already active trial");
            menu.removed(player);
        }
        h.succeed();
    }
}
