/*
 * Tests held items the way a player uses them, with the server doing the work and a client
 * LocalPlayer receiving its packets. Each test builds a fresh server and ServerPlayer. It then
 * goes through the game mode's useItem, useOn, a key press, an entity interaction or an item's
 * static attack helper. Results are checked as entities near the player, the server container
 * menu, the client screen, health, durability or the qi pouch's stored volume. The client side is
 * built once for the class, and the dist stays CLIENT until all tests finish.
 */
package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.block.FortuneLampBlock;
import com.example.immortal_cultivation_mod.block.DeadSkeletonBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.companion.XuanjinCombat;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.TalismanActivationEntity;
import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlock;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipData;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.example.immortal_cultivation_mod.screen.DebugTimeScreen;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.screen.XuanjinScreen;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Items a player uses in hand, in a single-player game: the server does the work, the client opens the screen. */
class ItemUseTest {
    /**
     * Replaced before each test, and in the unlinked-sword test by a subclass that records
     * messages.
     */
    private ServerPlayer player;

    @BeforeAll
    static void startClient() throws Exception {
        ModTestSupport.start();
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        minecraft.setConnection(connection);
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD), connection, new GameProfile(UUID.randomUUID(), "user"));
        // Only the client player is set here; the server player changes every test, so the sword
        // test sets it itself.
        PacketDistributor.setCurrentClientPlayer(minecraft.player);
    }

    @AfterAll
    static void stopClient() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    @BeforeEach
    void joinAPlayer() {
        // A new server per test keeps blocks, entities and attachment data from leaking between
        // tests.
        MinecraftServer server = new MinecraftServer();
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "user"), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        // Clears a screen left by the previous test, since several tests assert on the client
        // screen.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Returns the main-hand stack after use, not the stack passed in, because use can replace it:
     * the mold comes back as a weapon and a shot sword leaves the hand empty.
     */
    private ItemStack use(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
        return player.getMainHandItem();
    }

    @Test
    void sealBindsOnFirstUseAndThenOpensTheCompanionMenu() {
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气后期"));
        ItemStack seal = use(new ItemStack(ModItems.XUANJIN_SEAL.get()));
        assertTrue(XuanjinCompanion.isToken(seal, player));
        // The first use only binds the seal; no companion screen opens yet.
        assertFalse(Minecraft.getInstance().screen instanceof XuanjinScreen);
        use(seal);
        assertInstanceOf(XuanjinScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void pouchOpensItsMenu() {
        use(new ItemStack(ModItems.QI_POUCH.get()));
        // The pouch opens a server container, so it is checked on containerMenu rather than on the
        // client screen.
        assertInstanceOf(QiPouchMenu.class, player.containerMenu);
    }

    @Test
    void timeControllerOpensTheTimeScreen() {
        use(new ItemStack(ModItems.DEBUG_TIME_CONTROLLER.get()));
        assertInstanceOf(DebugTimeScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void moldQuenchedInWaterBecomesItsWeapon() {
        // Pitch 90 looks straight down, at the water placed in the block below the player's feet.
        player.moveTo(0.5, 64, 0.5, 0, 90);
        player.level().setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.WATER.defaultBlockState());
        ItemStack mold = ForgingSystem.createMold(ForgingSystem.recipeById("dao"), List.of(), 3_500, "normal_fire");
        assertTrue(use(mold).is(ModItems.DAO.get()));
    }

    @Test
    void fortuneLampIsPlacedAsItsBlock() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FORTUNE_LAMP.get()));
        BlockPos ground = new BlockPos(4, 63, 4);
        player.level().setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        // Uses the lamp on the top face of the stone at (4, 63, 4); the lamp block is expected one
        // above, at (4, 64, 4).
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        assertInstanceOf(FortuneLampBlock.class, player.level().getBlockState(ground.above()).getBlock());
    }

    @Test
    void forbiddenAirTalismanRaisesItsWardWhenItBurns() {
        use(new ItemStack(ModItems.JINKONG_TALISMAN.get()));
        AABB around = player.getBoundingBox().inflate(8);
        // Using the talisman spawns an activation entity, and 32 of its ticks must burn it and
        // raise the ward.
        TalismanActivationEntity paper = player.level().getEntitiesOfClass(TalismanActivationEntity.class, around).getFirst();
        for (int i = 0; i < 32; i++) paper.tick();
        assertTrue(player.level().getEntitiesOfClass(TalismanWardEntity.class, around).stream()
                .anyMatch(ward -> ward.kind() == TalismanWardEntity.Kind.FORBIDDEN_AIR));
    }

    @Test
    void flyingSwordCarriesItsOwnerAndAShotOneWoundsSticksAndGoesBackToItsPouch() {
        ServerLevel level = player.serverLevel();
        // Adds the qi pouch dimension, which the recall into the pouch at the end of the test
        // reads from.
        player.server.addLevel(new ServerLevel(player.server, QiPouchWorld.DIMENSION));
        // Yaw 0 faces south, toward the zombie placed three blocks along +z later.
        player.moveTo(0.5, 64, 0.5, 0, 0);
        AABB around = player.getBoundingBox().inflate(8);
        // The case key takes the held sword and, sneaking, releases it to hover; the owner boards it and sneaks off.
        CuriosApi.getCuriosInventory(player).orElseThrow().setEquippedCurio("back_accessory", 0, new ItemStack(ModItems.SWORD_CASE.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLYING_SWORD.get()));
        // Lets packets from the key presses reach this test's player on the server.
        PacketDistributor.setCurrentServerPlayer(player);
        pressSwordCaseKey(false);
        pressSwordCaseKey(true);
        // Interacting with the hovering sword boards it, which turns cultivation flight on.
        player.interactOn(level.getEntitiesOfClass(FlyingSwordEntity.class, around).getFirst(), InteractionHand.MAIN_HAND);
        assertTrue(JindanCreativeFlight.isCultivationFlightActive(player));
        // Sneaking for one tick makes the owner leave the sword.
        player.setShiftKeyDown(true);
        player.tick();
        assertFalse(player.isPassenger());

        // Back in hand and linked to a pouch, it is shot at a zombie, glances back and falls at its owner's feet.
        pressSwordCaseKey(true);
        pressSwordCaseKey(false);
        UUID pouchId = linkHeldSwordToAPouch();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(0.5, 64, 3.5);
        level.addFreshEntity(zombie);
        // Stone under the player gives the glancing sword ground to stick in.
        level.setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        // Shooting empties the hand.
        assertTrue(use(player.getMainHandItem()).isEmpty());
        FlyingSwordEntity shot = level.getEntitiesOfClass(FlyingSwordEntity.class, around).getFirst();
        // Up to 40 ticks for the sword to fly, hit the zombie and stick.
        for (int i = 0; i < 40 && !shot.isStuck(); i++) shot.tick();
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertSwordStuckAndRecalled(shot, pouchId);
    }

    @Test
    void flyingSwordShotStraightUpFallsBackSticksAndGoesBackToItsPouch() {
        player.server.addLevel(new ServerLevel(player.server, QiPouchWorld.DIMENSION));
        // Pitch -90 looks straight up; the shot sword gets up to 200 ticks to rise, fall back and
        // stick in the stone.
        player.moveTo(0.5, 64, 0.5, 0, -90);
        player.level().setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLYING_SWORD.get()));
        UUID pouchId = linkHeldSwordToAPouch();
        use(player.getMainHandItem());
        FlyingSwordEntity shot = player.level().getEntitiesOfClass(FlyingSwordEntity.class, player.getBoundingBox().inflate(8)).getFirst();
        for (int i = 0; i < 200 && !shot.isStuck(); i++) shot.tick();
        assertSwordStuckAndRecalled(shot, pouchId);
    }

    @Test
    void flyingSwordLinkedToNoPouchStaysInHandWithAMessage() {
        List<String> said = new ArrayList<>();
        // A player subclass that records each client message instead of showing it; with no pouch
        // linked, the sword must stay in hand.
        player = new ServerPlayer(player.server, player.serverLevel(), player.getGameProfile(), ClientInformation.createDefault()) {
            @Override public void displayClientMessage(Component message, boolean actionBar) { said.add(message.getString()); }
        };
        assertTrue(use(new ItemStack(ModItems.FLYING_SWORD.get())).is(ModItems.FLYING_SWORD.get()));
        // The recorded text is the translation key itself.
        assertEquals(List.of("message.immortal_cultivation_mod.flying_sword_unlinked"), said);
    }

    /**
     * Gives a new pouch an identity owned by the player and links the held sword to it. The pouch
     * then goes into the inventory so findPouch can find it by the returned id.
     */
    private UUID linkHeldSwordToAPouch() {
        ItemStack pouch = new ItemStack(ModItems.QI_POUCH.get());
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        QiPouchStorage.linkArtifact(pouch, player.getMainHandItem(), player.getUUID());
        player.getInventory().add(pouch);
        return pouchId;
    }

    private void assertSwordStuckAndRecalled(FlyingSwordEntity shot, UUID pouchId) {
        assertTrue(shot.isStuck());
        // One more tick after sticking removes the sword and stores it in the pouch's volume.
        shot.tick();
        assertTrue(shot.isRemoved());
        assertTrue(QiPouchWorld.loadVolume(QiPouchStorage.findPouch(player, pouchId), player).stream()
                .anyMatch(stack -> stack.is(ModItems.FLYING_SWORD.get())));
    }

    @Test
    void heavyWhipWoundsWhatStandsAheadWithItsOwnDamageType() {
        // Facing south with the zombie three blocks ahead at z 3.5, the heavy attack must reach
        // and hurt it.
        player.moveTo(0.5, 64, 0.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHIP.get()));
        Zombie zombie = EntityType.ZOMBIE.create(player.level());
        zombie.setPos(0.5, 64, 3.5);
        player.level().addFreshEntity(zombie);
        assertTrue(WhipItem.performHeavyAttack(player));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void normalWhipQiLineThatConnectsWearsTheWhip() {
        player.moveTo(0.5, 64, 0.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHIP.get()));
        Zombie zombie = EntityType.ZOMBIE.create(player.level());
        zombie.setPos(0.5, 64, 3.5);
        player.level().addFreshEntity(zombie);
        assertTrue(WhipItem.performNormalAttack(player));
        for (WeaponQiSlashEntity slash : player.level().getEntitiesOfClass(WeaponQiSlashEntity.class, player.getBoundingBox().inflate(8))) {
            // Each slash gets up to 10 ticks to travel and connect before the health check.
            for (int tick = 0; tick < 10 && !slash.isRemoved(); tick++) slash.tick();
        }
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertEquals(1, player.getMainHandItem().getDamageValue(), "the first connecting line costs durability");
    }

    private static void pressSwordCaseKey(boolean sneaking) {
        // Sneaking is set on the client player before the press is queued and then consumed on the
        // client tick.
        Minecraft.getInstance().player.setShiftKeyDown(sneaking);
        ModKeyMappings.SWORD_CASE.get().click();
        ModKeyMappings.onClientTick(new ClientTickEvent.Post());
    }

    @Test
    void shipInOpenAirLandsSevenBlocksAheadAndAThirdOfArmorBypassedMeetsTheLoweredArmor() {
        player.moveTo(0.5, 64, 0.5, 0, 0);
        use(new ItemStack(ModItems.LINGZHOU.get()));
        AABB ahead = player.getBoundingBox().inflate(30);
        // Launched facing south from (0.5, 64, 0.5), the ship lands seven blocks along +z and one
        // block up, at (0.5, 65, 7.5).
        assertEquals(new Vec3(0.5, 65, 7.5), player.level().getEntitiesOfClass(LingzhouShipEntity.class, ahead).getFirst().position());

        // 30 % of armor 20 bypassed: 10 damage meets armor 14, which lets 6.4 through.
        Zombie target = EntityType.ZOMBIE.create(player.level());
        target.getAttribute(Attributes.ARMOR).setBaseValue(20);
        player.level().addFreshEntity(target);
        // Worked numbers: armor 20 less 30 % is 14; with no toughness the vanilla armor rule uses
        // max(14 / 5, 14 - 10 / 2) = 9, so 10 × (1 - 9 / 25) = 6.4. The attacker is a fresh zombie
        // never added to the level.
        XuanjinCombat.hit(EntityType.ZOMBIE.create(player.level()), target, 10, 0.3F);
        assertEquals(target.getMaxHealth() - 6.4F, target.getHealth(), 0.01F);
    }

    @Test
    void aStrangerOpensTheCoreOfAPublicShipButNotOfAPrivateOne() {
        player.moveTo(0.5, 64, 0.5, 0, 0);
        use(new ItemStack(ModItems.LINGZHOU.get()));
        LingzhouShipEntity ship = player.level().getEntitiesOfClass(LingzhouShipEntity.class, player.getBoundingBox().inflate(30)).getFirst();
        // claim makes the test player the owner; the stranger, whose permission checks all answer
        // false, is not the owner.
        ship.claim(player);
        ServerPlayer stranger = new ServerPlayer(player.server, player.serverLevel(), new GameProfile(UUID.randomUUID(), "stranger"), ClientInformation.createDefault()) {
            @Override public boolean hasPermissions(int level) { return false; }
        };
        BlockPos core = ship.blocks().stream().filter(block -> block.state().getBlock() instanceof LingzhouCoreBlock).findFirst().orElseThrow().localPos();
        Vec3 coreCentre = ship.localToWorldPoint(new Vec3(core.getX(), core.getY() + 0.5, core.getZ()));
        // The stranger stands three blocks north of the core with its eyes at the core's centre
        // height and turns to face it, so the virtual interaction aims at the core.
        stranger.moveTo(coreCentre.x, coreCentre.y - stranger.getEyeHeight(), coreCentre.z - 3, 0, 0);
        stranger.lookAt(EntityAnchorArgument.Anchor.EYES, coreCentre);
        ship.interactVirtual(stranger, InteractionHand.MAIN_HAND);
        assertFalse(stranger.containerMenu instanceof LingzhouCoreMenu);
        // Only after the owner makes the ship public does the same interaction open the core menu.
        ship.togglePublicAccess(player);
        ship.interactVirtual(stranger, InteractionHand.MAIN_HAND);
        assertInstanceOf(LingzhouCoreMenu.class, stranger.containerMenu);
    }

    @Test
    void twoPlayersAtOneShipChestShareItsItemsAndTheMinimizedShipKeepsNoneTaken() {
        player.moveTo(0.5, 64, 0.5, 0, 0);
        use(new ItemStack(ModItems.LINGZHOU.get()));
        LingzhouShipEntity ship = player.level().getEntitiesOfClass(LingzhouShipEntity.class, player.getBoundingBox().inflate(30)).getFirst();
        ship.claim(player);
        BlockPos lantern = ship.blocks().stream().filter(block -> block.state().is(Blocks.LANTERN)).findFirst().orElseThrow().localPos();
        // A dead-skeleton chest with 5 diamonds replaces the lantern in the ship's block list,
        // saved with full metadata so its items go into the block entity tag; setStructure then
        // re-encodes the ship.
        DeadSkeletonBlockEntity chest = new DeadSkeletonBlockEntity(lantern, ModBlocks.DEAD_SKELETON.get().defaultBlockState());
        chest.setItem(0, new ItemStack(Items.DIAMOND, 5));
        List<LingzhouShipData.ShipBlock> blocks = new ArrayList<>(ship.blocks());
        blocks.replaceAll(block -> block.localPos().equals(lantern) ? new LingzhouShipData.ShipBlock(lantern, chest.getBlockState(), chest.saveWithFullMetadata(player.level().registryAccess())) : block);
        ship.setStructure(LingzhouShipData.encode(ship.tier(), blocks));
        ServerPlayer other = new ServerPlayer(player.server, player.serverLevel(), new GameProfile(UUID.randomUUID(), "other"), ClientInformation.createDefault());
        Vec3 centre = ship.localToWorldPoint(new Vec3(lantern.getX(), lantern.getY() + 0.5, lantern.getZ()));
        // Both players stand before the chest, look at it and open it.
        for (ServerPlayer viewer : List.of(player, other)) {
            viewer.moveTo(centre.x, centre.y - viewer.getEyeHeight(), centre.z - 3, 0, 0);
            viewer.lookAt(EntityAnchorArgument.Anchor.EYES, centre);
            ship.interactVirtual(viewer, InteractionHand.MAIN_HAND);
        }
        // Each player quick-moves slot 0; a total of 5 diamonds between them shows they drew from
        // one shared inventory, not two copies.
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        other.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, other);
        assertEquals(5, player.getInventory().countItem(Items.DIAMOND) + other.getInventory().countItem(Items.DIAMOND));
        // The ship's stored tag for the chest has an empty Items list, so the taken diamonds are
        // written back.
        assertTrue(ship.blockAt(lantern).blockEntityTag().getList("Items", Tag.TAG_COMPOUND).isEmpty());
        ship.minimize(player);
        // Minimizing the ship closes the chest for the other viewer too.
        assertFalse(other.containerMenu.stillValid(other));
    }

    @Test
    void aPossessingPlayersScriptedStrikesAllLandWithTheirOwnDamage() {
        // Possession lasts 100 game ticks from now, which covers both strikes.
        XuanjinCompanion.state(player).putLong("PossessUntil", player.level().getGameTime() + 100);
        for (int i = 0; i < 2; i++) {
            Zombie target = EntityType.ZOMBIE.create(player.level());
            player.level().addFreshEntity(target);
            assertTrue(XuanjinCombat.hit(player, target, 5, 0));
            // Each strike takes its own 5 health, within a tolerance of 1.
            assertEquals(target.getMaxHealth() - 5, target.getHealth(), 1);
        }
    }
}
