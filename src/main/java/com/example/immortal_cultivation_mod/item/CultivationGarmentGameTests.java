/*
 * GameTests that equip garments on a fake player through the Curios API and check how they behave.
 * The first posts simulated hits and checks that only exposed layers wear, that an exhausted cloak
 * breaks and exposes the outer clothes, and that creative mode causes no wear. The second loops
 * over the garment items and checks durability, wool repair, slot acceptance, the Curios tag, and
 * that item and damage survive a write and read of the Curios data. Each test discards its fake
 * player in finally and calls succeed only after all assertions pass.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CultivationGarmentGameTests {
    /**
     * Simulates one hit by posting an ArmorHurtEvent with an empty armor map and a player-attack
     * damage source; the garment wear the tests then read comes from listeners on that event.
     */
    private static void armorHit(FakePlayer player) {
        var armor = new java.util.EnumMap<net.minecraft.world.entity.EquipmentSlot, net.neoforged.neoforge.event.entity.living.ArmorHurtEvent.ArmorEntry>(net.minecraft.world.entity.EquipmentSlot.class);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.ArmorHurtEvent(
                armor, player, player.damageSources().playerAttack(player)));
    }

    @GameTest(template = "fate_test")
    public static void garmentsWearInLayerOrderAndBreak(GameTestHelper helper) {
        // A random UUID gives each run its own fake player profile.
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "garment-wear"));
        try {
            // Survival with instabuild off, so the hits are not treated as creative until the last
            // check switches it on.
            player.setGameMode(GameType.SURVIVAL);
            player.getAbilities().instabuild = false;
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            // One garment per layer: the cloak over the outer clothes over the inner clothes, plus
            // head and boots slots that the test expects to wear as exposed.
            inventory.setEquippedCurio("cloak", 0, new ItemStack(ModItems.DOUPENG.get()));
            inventory.setEquippedCurio("outer_clothes", 0, new ItemStack(ModItems.CULTIVATION_FAPAO.get()));
            inventory.setEquippedCurio("inner_clothes", 0, new ItemStack(ModItems.HUFU.get()));
            inventory.setEquippedCurio("head_accessory", 0, new ItemStack(ModItems.JIANGPA.get()));
            inventory.setEquippedCurio("boots", 0, new ItemStack(ModItems.FANGKOU_QIAOJIAN_LV.get()));

            helper.assertTrue(inventory.getStacksHandler("cloak").orElseThrow().getStacks()
                    .getStackInSlot(0).is(ModItems.DOUPENG.get()), "Test cloak is equipped");
            armorHit(player);
            for (String slot : new String[] {"cloak", "head_accessory", "boots"}) {
                helper.assertTrue(inventory.getStacksHandler(slot).orElseThrow().getStacks()
                        .getStackInSlot(0).getDamageValue() > 0, "Exposed garment takes hit wear: " + slot);
            }
            helper.assertTrue(inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).getDamageValue() == 0, "Cloak protects outer clothing from wear");

            // Works on a copy set one point below max damage and re-equips it, so the next hit is
            // expected to use up the last point.
            ItemStack cloak = inventory.getStacksHandler("cloak").orElseThrow().getStacks()
                    .getStackInSlot(0).copy();
            cloak.setDamageValue(cloak.getMaxDamage() - 1);
            inventory.setEquippedCurio("cloak", 0, cloak);
            armorHit(player);
            helper.assertTrue(inventory.getStacksHandler("cloak").orElseThrow().getStacks()
                    .getStackInSlot(0).isEmpty(), "Exhausted cloak breaks and leaves slot");
            // With the cloak slot empty, the outer clothes are now the exposed layer.
            armorHit(player);
            helper.assertTrue(inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).getDamageValue() > 0, "Outer clothing wears after cloak breaks");
            helper.assertTrue(inventory.getStacksHandler("inner_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).getDamageValue() == 0, "Outer clothing protects inner layer");
            // Records the current wear so the creative hit can be compared against it exactly.
            int wear = inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).getDamageValue();
            player.getAbilities().instabuild = true;
            armorHit(player);
            helper.assertTrue(inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).getDamageValue() == wear, "Creative mode does not wear clothing");
        } finally {
            // Discarding in finally removes the fake player even when an assertion throws.
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void garmentsFitCustomSlotsAndSurviveSave(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "garment-test"));
        try {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            // Each listed item is cast to CultivationGarmentItem below, so the test fails if any
            // is not a garment.
            for (var item : new net.minecraft.world.item.Item[] {
                ModItems.DOUPENG.get(),
                    ModItems.SHENYI.get(),
                    ModItems.HECHANG.get(),
                    ModItems.YUNJIAN.get(),
                ModItems.CULTIVATION_FAPAO.get(),
                    ModItems.YUANLING_PAO.get(),
                    ModItems.HUFU.get(),
                    ModItems.MIANSHA.get(),
                    ModItems.JIANGPA.get(),
                    ModItems.FUTOU.get(),
                ModItems.WUSHA_HAT.get(),
                    ModItems.SONG_WUSHA_HAT.get(),
                    ModItems.CHANFU_JIN.get(),
                    ModItems.EMBROIDERED_FOREHEAD_BAND.get(),
                    ModItems.VEILED_DOULI.get(),
                    ModItems.FANGKOU_QIAOJIAN_LV.get()
            }) {
                CultivationGarmentItem garment = (CultivationGarmentItem) item;
                var stack = new ItemStack(item);
                helper.assertTrue(stack.isDamageableItem(), "Every garment has durability");
                // A nonzero damage makes the stack worn for the repair check and gives a value to
                // compare after serialization.
                stack.setDamageValue(23);
                helper.assertTrue(garment.isValidRepairItem(stack, new ItemStack(net.minecraft.world.item.Items.WHITE_WOOL)),
                    "Wool repairs worn clothing");
                var slot = inventory.getStacksHandler(garment.slot()).orElseThrow();
                helper.assertTrue(slot.getSlots() > 0, "Garment slot exists on players");
                helper.assertTrue(stack.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                        ResourceLocation.fromNamespaceAndPath("curios", garment.slot()))),
                    "Garment belongs to its Curios validator tag");
                // Tries each slot name, including ones the garment does not use, and expects
                // canEquip to be true only for the garment's own slot.
                for (String name : new String[] {"cloak", "inner_clothes", "outer_clothes", "head_accessory", "hair", "ring", "boots"}) {
                    helper.assertTrue(garment.canEquip(new SlotContext(name, player, 0, false, true), stack)
                            == garment.slot().equals(name), "Only the intended slot accepts the garment");
                }
                // Round trip: write the Curios data, clear the slot, read the data back, then
                // fetch the inventory again before checking the item and damage 23.
                slot.getStacks().setStackInSlot(0, stack);
                var saved = inventory.writeTag();
                slot.getStacks().setStackInSlot(0, ItemStack.EMPTY);
                inventory.readTag(saved);
                inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
                helper.assertTrue(inventory.getStacksHandler(garment.slot()).orElseThrow().getStacks()
                        .getStackInSlot(0).is(item), "Equipped garment survives Curios serialization");
                helper.assertTrue(inventory.getStacksHandler(garment.slot()).orElseThrow().getStacks()
                        .getStackInSlot(0).getDamageValue() == 23, "Garment wear survives Curios serialization");
            }
        } finally {
            player.discard();
        }
        helper.succeed();
    }
}
