/*
 * Game tests that drive WeaponRestrictionSystem, RestrictionTableMenu and
 * EquipmentRestrictionEvents with vanilla and mod items. They pin down how restriction layers are
 * accepted or refused, how they grow durability, how they evolve, and how they scale damage taken
 * or dealt. Each test builds fresh stacks, applies layers made by the layers helper, and asserts
 * exact results such as max damage or a damage multiplier. Fake players and beast entities made
 * for a test are discarded in finally blocks, so a failed assertion does not leave them in the
 * level. helper.succeed() is reached only when no assertion has thrown.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.CultivationBeastFirePatchEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.event.EquipmentRestrictionEvents;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class EquipmentRestrictionGameTests {
    /**
     * Builds an additions array indexed by RestrictionType ordinal and sized to the enum, so every
     * type has a slot. Every entry is zero except the chosen one: layers(STURDY, 36) holds 36 only
     * at STURDY's ordinal. Callers set more indices on the returned array to mix types.
     */
    private static int[] layers(WeaponRestrictionSystem.RestrictionType type, int amount) {
        int[] result = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        result[type.ordinal()] = amount;
        return result;
    }

    private static FakePlayer player(GameTestHelper helper) {
        return new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "restriction-test"));
    }

    @GameTest(template = "fate_test")
    public static void equipmentEligibilityAndServerValidation(GameTestHelper helper) {
        FakePlayer player = player(helper);
        try {
            // The menu is built only to ask slot 0 which stacks it will take; nothing is placed in
            // it.
            RestrictionTableMenu menu = new RestrictionTableMenu(0, player.getInventory());
            // Covers every armor slot, the ranged weapons, melee weapons and two mod items. The
            // table slot must accept each one, and each may offer at most seven restriction types.
            for (Item item : new Item[]{
                Items.DIAMOND_HELMET, Items.IRON_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.NETHERITE_BOOTS,
                Items.BOW, Items.CROSSBOW, Items.TRIDENT, Items.IRON_SWORD, Items.IRON_AXE,
                ModItems.DOUPENG.get(), ModItems.SEVEN_STAR_SWORD.get()}) {
                ItemStack stack = new ItemStack(item);
                helper.assertTrue(menu.getSlot(0).mayPlace(stack), "Table accepts " + item);
                helper.assertTrue(WeaponRestrictionSystem.availableTypes(stack).size() <= 7, "Visible choices fit the table");
            }
            helper.assertTrue(!menu.getSlot(0).mayPlace(new ItemStack(Items.APPLE)), "Food rejected");

            ItemStack armor = new ItemStack(Items.IRON_CHESTPLATE);
            // A category mismatch must make addRestrictions return false both ways: an attack type
            // on armor and a defense type on a weapon.
            helper.assertTrue(!WeaponRestrictionSystem.addRestrictions(armor,
                    layers(WeaponRestrictionSystem.RestrictionType.SHARPNESS, 1)), "Armor rejects attack restriction");
            helper.assertTrue(!WeaponRestrictionSystem.addRestrictions(new ItemStack(Items.IRON_SWORD),
                    layers(WeaponRestrictionSystem.RestrictionType.PROTECTION, 1)), "Weapon rejects defense restriction");
            // Two Integer.MAX_VALUE entries sum to -2 in plain int arithmetic, so a capacity check
            // that simply adds them would pass. validAdditions must still reject them.
            int[] overflow = layers(WeaponRestrictionSystem.RestrictionType.STURDY, Integer.MAX_VALUE);
            overflow[WeaponRestrictionSystem.RestrictionType.PROTECTION.ordinal()] = Integer.MAX_VALUE;
            helper.assertTrue(!WeaponRestrictionSystem.validAdditions(armor, overflow), "Overflow cannot bypass capacity");
            helper.assertTrue(!WeaponRestrictionSystem.validAdditions(armor,
                    layers(WeaponRestrictionSystem.RestrictionType.STURDY, -1)), "Negative layers rejected");
            // The chestplate from the refused calls must show no tier progress and no
            // restrictions, so a failed add writes nothing to the stack.
            helper.assertTrue(WeaponRestrictionSystem.tierProgress(armor) == 0
                && !WeaponRestrictionSystem.hasRestrictions(armor), "Rejected selections leave item untouched");
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void armorEvolutionKeepsDurabilityAndProtection(GameTestHelper helper) {
        ItemStack armor = new ItemStack(Items.IRON_CHESTPLATE);
        // The base max damage is read before any layer is added, because both durability
        // expectations below scale from this value.
        int base = armor.getMaxDamage();
        // A wear of 17 checks that later durability changes neither repair nor reset existing
        // damage.
        armor.setDamageValue(17);
        // 36 STURDY plus 36 PROTECTION make 72 layers, the count at which the evolve assertion
        // expects evolution.
        int[] additions = layers(WeaponRestrictionSystem.RestrictionType.STURDY, 36);
        additions[WeaponRestrictionSystem.RestrictionType.PROTECTION.ordinal()] = 36;
        helper.assertTrue(WeaponRestrictionSystem.addRestrictions(armor, additions), "Armor accepts mixed defensive layers");
        // Durability grows by 1% per STURDY layer, rounded up: a base of 240 gives ceil(326.4) =
        // 327.
        helper.assertTrue(armor.getMaxDamage() == (int) Math.ceil(base * 1.36D), "Durability increases");
        helper.assertTrue(WeaponRestrictionSystem.evolve(armor), "Armor evolves at 72 layers");
        // After evolving, tier progress restarts at 0 while all 36 PROTECTION layers stay
        // effective.
        helper.assertTrue(WeaponRestrictionSystem.effectiveCount(armor, WeaponRestrictionSystem.RestrictionType.PROTECTION) == 36
            && WeaponRestrictionSystem.tierProgress(armor) == 0, "Merged protection persists");
        // Ten more STURDY layers make 46 in all. For a base of 240 the expected value is
        // ceil(350.4) = 351, taken from the original base and not ceil(327 * 1.10) = 360, and the
        // wear stays 17.
        helper.assertTrue(WeaponRestrictionSystem.addRestrictions(armor,
            layers(WeaponRestrictionSystem.RestrictionType.STURDY, 10)), "Next tier accepts layers");
        helper.assertTrue(armor.getMaxDamage() == (int) Math.ceil(base * 1.46D) && armor.getDamageValue() == 17,
            "Durability uses original base without repairing or compounding");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void defensesOnlyApplyWhenWornAndMatchDamage(GameTestHelper helper) {
        FakePlayer player = player(helper);
        try {
            ItemStack chest = new ItemStack(Items.IRON_CHESTPLATE);
            // With 40 PROTECTION layers, the worn chestplate is expected to give a multiplier of
            // 0.9.
            WeaponRestrictionSystem.addRestrictions(chest, layers(WeaponRestrictionSystem.RestrictionType.PROTECTION, 40));
            // Slot 9 is a main inventory slot, not an armor slot, so the chestplate is only
            // carried.
            player.getInventory().setItem(9, chest);
            helper.assertTrue(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().magic()) == 1.0F,
                "Carried armor gives no defense");
            player.getInventory().setItem(9, ItemStack.EMPTY);
            player.setItemSlot(EquipmentSlot.CHEST, chest);
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().magic()) - 0.9F) < 0.001F,
                "Worn protection reduces damage");

            ItemStack cloak = new ItemStack(ModItems.DOUPENG.get());
            WeaponRestrictionSystem.addRestrictions(cloak, layers(WeaponRestrictionSystem.RestrictionType.FIRE_PROTECTION, 40));
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
            ICurioStacksHandler cloakSlots = curios.getStacksHandler("cloak").orElseThrow();
            // A copy goes into the cosmetic cloak slot, so fire damage must still see only the
            // chest's 0.9.
            cloakSlots.getCosmeticStacks().setStackInSlot(0, cloak.copy());
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().inFire()) - 0.9F) < 0.001F,
                "Cosmetic armor gives no defense");
            // Once the cloak is equipped, fire damage meets 40 PROTECTION on the chest and 40
            // FIRE_PROTECTION on the cloak. The expected 0.7 is both 0.1 reductions added
            // together.
            curios.setEquippedCurio("cloak", 0, cloak);
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().inFire()) - 0.7F) < 0.001F,
                "Worn cloak stacks matching fire defense");
            // A fall does not match FIRE_PROTECTION, so only the general 0.9 applies.
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().fall()) - 0.9F) < 0.001F,
                "Fire defense does not reduce falls");
            // Out-of-world damage must give 1.0 even with both pieces worn.
            helper.assertTrue(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().fellOutOfWorld()) == 1.0F,
                "Void damage bypasses defenses");
            // Both pieces are cleared, and the very next call must already return 1.0.
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            curios.setEquippedCurio("cloak", 0, ItemStack.EMPTY);
            helper.assertTrue(WeaponRestrictionSystem.armorDamageMultiplier(player, player.damageSources().inFire()) == 1.0F,
                "Unequipping removes defense immediately");
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void rangedRestrictionsUseLaunchWeaponAfterEvolution(GameTestHelper helper) {
        FakePlayer player = player(helper);
        try {
            ItemStack bow = new ItemStack(Items.BOW);
            WeaponRestrictionSystem.addRestrictions(bow, layers(WeaponRestrictionSystem.RestrictionType.SHARPNESS, 72));
            helper.assertTrue(WeaponRestrictionSystem.evolve(bow), "Bow evolves");
            // The arrow keeps a copy of the evolved bow as its launch weapon. The held item then
            // becomes an apple, so any bonus has to come from the arrow's recorded weapon.
            Arrow arrow = new Arrow(helper.getLevel(), player, new ItemStack(Items.ARROW), bow.copy());
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.APPLE));
            DamageSource source = player.damageSources().arrow(arrow, player);
            // The event goes straight to onProjectileDamage rather than through a real hit, and
            // its 100 damage must come out as 172.
            LivingIncomingDamageEvent event =
                new LivingIncomingDamageEvent(player,
                    new DamageContainer(source, 100.0F));
            EquipmentRestrictionEvents.onProjectileDamage(event);
            helper.assertTrue(Math.abs(event.getAmount() - 172.0F) < 0.01F,
                "Merged sharpness stays on arrow after switching weapons");
            arrow.discard();
        } finally {
            player.discard();
        }
        helper.succeed();
    }
    @GameTest(template = "fate_test")
    public static void beastAttackTypesMatchArmorRestrictions(GameTestHelper helper) {
        FakePlayer player = player(helper);
        CultivationBestiaryBeastEntity beast =
            ModEntities.EMBER_FEATHER_FIRE_OWL.get().create(helper.getLevel());
        CultivationBeastProjectileEntity projectile =
            ModEntities.CULTIVATION_BEAST_PROJECTILE.get().create(helper.getLevel());
        CultivationBeastFirePatchEntity patch =
            ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get().create(helper.getLevel());
        try {
            ItemStack armor = new ItemStack(Items.IRON_CHESTPLATE);
            // Sets 20 layers each of PROTECTION, PROJECTILE_PROTECTION and FIRE_PROTECTION. In the
            // expected values, the general set removes 0.05 and each matching specialised set
            // removes 0.10.
            int[] additions = layers(WeaponRestrictionSystem.RestrictionType.PROTECTION, 20);
            additions[WeaponRestrictionSystem.RestrictionType.PROJECTILE_PROTECTION.ordinal()] = 20;
            additions[WeaponRestrictionSystem.RestrictionType.FIRE_PROTECTION.ordinal()] = 20;
            helper.assertTrue(WeaponRestrictionSystem.addRestrictions(armor, additions),
                "Armor accepts matching defensive restrictions");
            player.setItemSlot(EquipmentSlot.CHEST, armor);

            // Beast melee matches only the general layers: 1 - 0.05 = 0.95.
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                player.damageSources().mobAttack(beast)) - 0.95F) < 0.001F,
                "Ordinary beast melee receives general protection only");
            // One projectile entity is reconfigured for each Kind. Every kind expects general plus
            // projectile protection (0.85), and FIRE_FEATHER also takes the fire reduction (0.75).
            for (CultivationBeastProjectileEntity.Kind kind :
                CultivationBeastProjectileEntity.Kind.values()) {
                projectile.configure(beast, kind, 100.0F);
                float expected = kind == CultivationBeastProjectileEntity.Kind.FIRE_FEATHER
                    ? 0.75F : 0.85F;
                helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                    player.damageSources().indirectMagic(projectile, beast)) - expected) < 0.001F,
                    "Beast projectile receives general/projectile and matching fire defense: " + kind);
            }
            // With the fire patch as the direct source, the general and fire layers apply: 1 -
            // 0.05 - 0.10 = 0.85.
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                player.damageSources().indirectMagic(patch, beast)) - 0.85F) < 0.001F,
                "Beast fire patches receive fire protection");
            // With the owl itself as the direct source, the general and fire layers again give
            // 0.85.
            helper.assertTrue(Math.abs(WeaponRestrictionSystem.armorDamageMultiplier(player,
                player.damageSources().indirectMagic(beast, beast)) - 0.85F) < 0.001F,
                "Fire owl magic receives fire protection");
        } finally {
            player.discard();
            beast.discard();
            projectile.discard();
            patch.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void armorBreakingBeastHitKeepsItsProtection(GameTestHelper helper) throws ReflectiveOperationException {
        CultivationBestiaryBeastEntity beast =
            ModEntities.EMBER_FEATHER_FIRE_OWL.get().create(helper.getLevel());
        // losses[0] records the health lost with plain armor and losses[1] with 40 PROTECTION
        // layers. Each pass uses a new player.
        float[] losses = new float[2];
        for (int i = 0; i < losses.length; i++) {
            FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "armor-hit-test")) {
                // The override stops isInvulnerableTo from filtering the hit, so hurt runs the
                // full damage path.
                @Override public boolean isInvulnerableTo(DamageSource source) { return false; }
            };
            try {
                // Reflection sets ServerPlayer's spawn invulnerability counter to 0, so a newly
                // made player can be hurt at once.
                Field spawnImmunity = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                spawnImmunity.setAccessible(true);
                spawnImmunity.setInt(player, 0);
                // Survival mode and 1000 health let a 100-point hit land without killing, so the
                // loss can be measured.
                player.setGameMode(GameType.SURVIVAL);
                player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                player.setHealth(1000.0F);
                ItemStack armor = new ItemStack(Items.IRON_CHESTPLATE);
                // Only the second pass adds layers. The max damage is read afterwards, so it
                // belongs to the restricted stack.
                if (i == 1) {
                    helper.assertTrue(WeaponRestrictionSystem.addRestrictions(
                        armor, layers(WeaponRestrictionSystem.RestrictionType.PROTECTION, 40)), "Test armor restricted");
                }
                // The chestplate is one point from breaking, so this hit must destroy it.
                armor.setDamageValue(armor.getMaxDamage() - 1);
                player.setItemSlot(EquipmentSlot.CHEST, armor);

                helper.assertTrue(player.hurt(player.damageSources().mobAttack(beast), 100.0F),
                    "Real beast-source hit applies");
                // The chest slot must be empty after the hit. Any reduction in losses[1] therefore
                // comes from armor that broke during that same hit.
                helper.assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(),
                    "Hit breaks worn armor before health damage");
                losses[i] = 1000.0F - player.getHealth();
            } finally {
                player.discard();
            }
        }
        beast.discard();
        // If plain armor loses L, the restricted run must lose 0.90 * L within 0.01: a loss of 20
        // becomes 18.
        helper.assertTrue(losses[0] > 0.0F && Math.abs(losses[1] - losses[0] * 0.90F) < 0.01F,
            "Broken armor still reduces its breaking hit by the advertised ten percent");
        helper.succeed();
    }
}
