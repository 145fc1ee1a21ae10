/*
 * Game tests that pin the numeric rules of weapon Qi. They cover how slash size and terrain budget
 * scale with released damage, and how manual injection, auto-channel and overflow treat the
 * vanilla sword and every higher weapon alike. They also check the 100 Qi to 5 damage conversion
 * and its tooltip, and how released slashes handle forcefields and terrain. Each test builds its
 * own stacks and, where a wielder is needed, a FakePlayer, then checks results through
 * QiInfusedWeapon, WeaponQiSlashEntity and HigherWeaponPayloads before calling succeed. Tests
 * share no state: player Qi and item Qi are set explicitly before they are read.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod's namespace with template prefixing turned off, so every test refers to
 * the fate_test structure by that plain name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponQiGameTests {
    @GameTest(template = "fate_test")
    public static void externalQiWidthGrowsWithDamageAndStaysBounded(GameTestHelper helper) {
        // Starting at zero means the first radius only has to be positive; each later radius must
        // strictly exceed the previous one while staying within the cap.
        double previous = 0.0;
        for (float damage : new float[]{1f, 10f, 25f, 100f, 1000f, 10000f}) {
            // Base radius 1.0 with cap 32.0; the damages span several orders of magnitude, so both
            // the growth and the cap are exercised.
            double radius = WeaponQiSlashEntity.damageScaledRadius(1.0, damage, 32.0);
            helper.assertTrue(
                    radius > previous && radius <= 32.0,
                    "Higher released damage produces a larger slash: " + damage
            );
            previous = radius;
        }
        // Float.MAX_VALUE must land exactly on the cap, not just below it, which is why the
        // comparison is exact equality.
        helper.assertTrue(
                WeaponQiSlashEntity.damageScaledRadius(1.0, Float.MAX_VALUE, 32.0) == 32.0,
                "Extreme damage respects the restored size limit"
        );
        // For base 2.0 and damage 100 the expected value is 2·√11 ≈ 6.633, well under the 32 cap,
        // so any extra length multiplier would miss the 1e-5 tolerance.
        helper.assertTrue(
                Math.abs(WeaponQiSlashEntity.damageScaledRadius(2.0, 100f, 32.0) - 2.0 * Math.sqrt(11.0)) < 1.0E-5,
                "Extra blade-length multiplier is removed"
        );
        // Expected half-thickness is four times (0.2 plus 2.5% of the radius): radius 8 gives 4 ×
        // 0.4 = 1.6, radius 32 gives 4 × 1.0 = 4.0.
        for (double radius : new double[]{1.0, 2.0, 8.0, 16.0, 32.0}) {
            helper.assertTrue(
                    Math.abs(ExternalQiVfxShape.halfThickness(radius) - 4.0 * (0.2 + radius * 0.025)) < 1.0E-5,
                    "Blade body is four times thicker without extra reach"
            );
        }
        // Each listed visual shape must clamp a requested width of 48 down to the same 32 cap the
        // radius checks use.
        for (HigherWeaponPayloads.Visual shape : new HigherWeaponPayloads.Visual[]{
                HigherWeaponPayloads.Visual.QI_RISING,
                HigherWeaponPayloads.Visual.QI_FALLING,
                HigherWeaponPayloads.Visual.QI_LEVEL,
                HigherWeaponPayloads.Visual.QI_CONE
        }) {
            helper.assertTrue(
                    HigherWeaponPayloads.clampWidth(shape, 48.0) == 32.0,
                    "Packet and renderer share the restored blade-length cap: " + shape
            );
        }
        // Base 3.0 with cap 12.0: even a million damage must stop at 12, showing that the cap
        // argument, not the 32 limit, decides the bound.
        helper.assertTrue(
                WeaponQiSlashEntity.damageScaledRadius(3.0, 1_000_000f, 12.0) == 12.0,
                "Fist waves preserve their distinct maximum size"
        );

        // Terrain budget must rise strictly with damage over the ladder, so even 1 damage has to
        // grant more than zero blocks.
        int previousBlocks = 0;
        for (float damage : new float[]{1f, 10f, 25f, 100f, 1000f}) {
            int blocks = WeaponQiSlashEntity.damageScaledBlockBudget(damage);
            helper.assertTrue(blocks > previousBlocks, "More released damage grants more terrain capacity");
            previousBlocks = blocks;
        }
        // Saturation is checked exactly at 65,536 blocks, and NaN damage must give zero rather
        // than carry through into the budget.
        helper.assertTrue(
                WeaponQiSlashEntity.damageScaledBlockBudget(Float.MAX_VALUE) == 65_536,
                "Extreme damage retains a bounded lifetime block budget"
        );
        helper.assertTrue(
                WeaponQiSlashEntity.damageScaledBlockBudget(Float.NaN) == 0,
                "Invalid damage cannot grant terrain capacity"
        );
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void oldAndNewWeaponsShareInjectionAutoChannelAndOverflow(GameTestHelper helper) {
        // Survival mode plus a Qi pool of one million means injection is paid from the player's
        // own Qi and never runs short during the loop.
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "shared-qi"));
        player.setGameMode(GameType.SURVIVAL);
        String realm = "筑基前期";
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel(realm)
                .withQi(1_000_000));
        // Expected injection cost is one percent of the realm's maximum Qi, floored at 1, so a
        // realm with under 100 max Qi still costs one.
        int cost = Math.max(1, CultivationLevels.getLevelDef(realm).maxQi() / 100);
        // The vanilla iron sword comes first, then each higher weapon looked up by its spec id, so
        // both kinds face identical assertions.
        List<Item> weapons = new ArrayList<>();
        weapons.add(Items.IRON_SWORD);
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            weapons.add(BuiltInRegistries.ITEM.get(HigherWeaponItem.id(spec.id)));
        }

        for (Item item : weapons) {
            ItemStack stack = new ItemStack(item);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            double limit = QiInfusedWeapon.storageLimit(stack);
            // Filling to half a unit below capacity means any injection over 0.5 passes the limit,
            // and the next assertion expects that overflow to be kept, not clamped.
            QiInfusedWeapon.setQi(stack, limit - 0.5);
            int before = ModAttachments.getData(player).qi();
            QiInfusedWeapon.inject(player);
            helper.assertTrue(
                    Math.abs(QiInfusedWeapon.getQi(stack) - (limit - 0.5 + cost)) < 1.0E-3,
                    "Manual injection uses the same amount and permits overflow for old and new weapons: " + item
            );
            helper.assertTrue(ModAttachments.getData(player).qi() == before - cost, "Same injection cost: " + item);

            // tickCount is pinned at 20 before the overflow pass. The stack then holds cost − 0.5
            // above its limit, and durability loss is that excess divided by 10, rounded up: a
            // cost of 15 gives ceil(14.5 / 10) = 2.
            player.tickCount = 20;
            QiInfusedWeapon.tickOverflow(player);
            helper.assertTrue(
                    stack.getDamageValue() == (int) Math.ceil((cost - 0.5) / 10.0),
                    "Same overflow durability loss: " + item
            );

            // Reset to just under capacity with auto-channel on; one tick must top the stack up to
            // exactly the limit, unlike manual injection, which may overflow.
            QiInfusedWeapon.setQi(stack, limit - 0.5);
            QiInfusedWeapon.setAutoChannel(player, true);
            QiInfusedWeapon.tickAutoChannel(player);
            helper.assertTrue(QiInfusedWeapon.getQi(stack) == limit, "Auto-channel stops at capacity: " + item);

            // Zero stored Qi must add no tooltip line at all.
            QiInfusedWeapon.setQi(stack, 0.0);
            List<Component> lines = new ArrayList<>();
            QiInfusedWeapon.appendStoredQiTooltips(stack, lines);
            helper.assertTrue(lines.isEmpty(), "Same hidden zero-Qi tooltip: " + item);
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void newWeaponsShowQiAndUseHundredToFiveConversion(GameTestHelper helper) {
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(HigherWeaponItem.id(spec.id)));
            List<Component> lines = new ArrayList<>();
            // A freshly created stack carries no Qi, so no line is expected.
            QiInfusedWeapon.appendStoredQiTooltips(stack, lines);
            helper.assertTrue(
                    lines.isEmpty(),
                    "Empty new weapons hide the Qi line exactly like old weapons: " + spec
            );

            // Conversion is 0.05 damage per Qi: 100 Qi gives 5.
            QiInfusedWeapon.setQi(stack, 100.0);
            helper.assertTrue(
                    Math.abs(QiInfusedWeapon.injectedQiDamage(stack) - 5.0f) < 1.0E-4f,
                    "100 Qi adds five damage: " + spec
            );
            lines.clear();
            QiInfusedWeapon.appendStoredQiTooltips(stack, lines);
            // Tooltip arguments are formatted strings with whole values shown without a decimal
            // part, so stored Qi and bonus compare as "100" and "5".
            helper.assertTrue(
                    lines.getFirst().getContents() instanceof TranslatableContents contents
                            && contents.getArgs()[0].equals("100")
                            && contents.getArgs()[1].equals("5"),
                    "Tooltip shows actual stored Qi and bonus: " + spec
            );
            // Compares the line's text colour value with the AQUA formatting colour.
            helper.assertTrue(
                    lines.getFirst().getStyle().getColor().getValue() == ChatFormatting.AQUA.getColor(),
                    "Injected Qi line uses the old weapon cyan color"
            );

            List<Component> earlyLines = new ArrayList<>();
            // The item's own hover text must add nothing, because the Qi line is appended
            // separately after the vanilla information.
            stack.getItem().appendHoverText(
                    stack,
                    Item.TooltipContext.of(helper.getLevel()),
                    earlyLines,
                    TooltipFlag.NORMAL
            );
            helper.assertTrue(earlyLines.isEmpty(), "No duplicate Qi line above attack stats");

            // A literal stats line goes in first to prove the Qi line is appended after existing
            // lines rather than placed ahead of them; 270 × 0.05 = 13.5 checks that a fractional
            // bonus keeps its decimal.
            MutableComponent stats = Component.literal("Attack stats and advanced item information");
            earlyLines.add(stats);
            QiInfusedWeapon.setQi(stack, 270.0);
            QiInfusedWeapon.appendStoredQiTooltips(stack, earlyLines);
            helper.assertTrue(
                    earlyLines.size() == 2
                            && earlyLines.getFirst() == stats
                            && earlyLines.getLast().getContents()
                            instanceof TranslatableContents contents
                            && contents.getArgs()[0].equals("270")
                            && contents.getArgs()[1].equals("13.5"),
                    "Qi follows vanilla information and uses the updated 270 Qi / +13.5 damage conversion"
            );

            QiInfusedWeapon.setQi(stack, 100.0);
            // The captured snapshot's damage for argument 100 must equal the stack's base attack
            // damage plus the 5 that 100 Qi contributes.
            WeaponSkillAttack cast = WeaponSkillAttack.capture(stack);
            helper.assertTrue(
                    Math.abs(cast.damage(100f) - (QiInfusedWeapon.baseAttackDamage(stack) + 5.0)) < 1.0E-3,
                    "Skill snapshot uses the same Qi conversion: " + spec
            );
            // Consuming twice on one snapshot drains only once: 100 Qi falls to 90, not 80.
            cast.consumeInjectedQi();
            cast.consumeInjectedQi();
            helper.assertTrue(QiInfusedWeapon.getQi(stack) == 90.0, "Existing Qi drain is paid once per cast");
        }

        // The vanilla sword uses the same rate: 250 Qi gives 12.5, and a single Qi gives 0.05,
        // which the formatter must render as "0.05".
        ItemStack oldSword = new ItemStack(Items.IRON_SWORD);
        QiInfusedWeapon.setQi(oldSword, 250.0);
        helper.assertTrue(
                QiInfusedWeapon.injectedQiDamage(oldSword) == 12.5f,
                "Old weapons use the same fractional conversion"
        );
        QiInfusedWeapon.setQi(oldSword, 1.0);
        helper.assertTrue(
                QiInfusedWeapon.format(QiInfusedWeapon.injectedQiDamage(oldSword)).equals("0.05"),
                "Small Qi bonuses remain visible"
        );
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void playerExternalQiCollidesImmediately(GameTestHelper helper) {
        // The player is placed inside the structure with outward release enabled, 100 Qi on the
        // sword and combat entered, so the release below can succeed.
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "phased-qi"));
        player.setPos(helper.absoluteVec(new Vec3(4.0, 3.0, 3.0)));
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        QiInfusedWeapon.setQi(sword, 100.0);
        QiInfusedWeapon.setOutwardQiRelease(player, true);
        CombatStateManager.enterCombat(player);

        helper.assertTrue(
                WeaponQiSlashEntity.release(player, 2, false),
                "Player releases external Qi normally"
        );
        // Searching a box 3 blocks around the player finds the slash just spawned; exactly one
        // must exist.
        List<WeaponQiSlashEntity> shots = helper.getLevel().getEntitiesOfClass(
                WeaponQiSlashEntity.class,
                player.getBoundingBox().inflate(3.0)
        );
        helper.assertTrue(
                shots.size() == 1 && !shots.getFirst().forcefieldPassThrough(),
                "Fresh slash respects forcefields"
        );

        // Saving to NBT exposes the launch pass-through counter, which must already be zero on a
        // fresh slash.
        CompoundTag tag = new CompoundTag();
        shots.getFirst().saveWithoutId(tag);
        helper.assertTrue(
                tag.getInt("LaunchPassThroughTicks") == 0,
                "No launch collision grace period"
        );
        // Release costs 10 Qi here, leaving 90 of the 100.
        helper.assertTrue(
                QiInfusedWeapon.getQi(sword) == 90.0,
                "Pass-through does not change the release payment"
        );
        // Discarding the slash and the player keeps them from outliving the test.
        shots.getFirst().discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void fanStoresAllQiInOneVisiblePool(GameTestHelper helper) {
        // 1,000 Qi on the fan converts at the same 0.05 rate to 50 damage, and all of it must
        // appear in one line.
        ItemStack fan = new ItemStack(ModItems.WIND_FEATHER_FAN.get());
        QiInfusedWeapon.setQi(fan, 1_000.0);

        List<Component> lines = new ArrayList<>();
        QiInfusedWeapon.appendStoredQiTooltips(fan, lines);
        helper.assertTrue(
                lines.size() == 1
                        && lines.getFirst().getContents() instanceof TranslatableContents contents
                        && contents.getArgs()[0].equals("1000")
                        && contents.getArgs()[1].equals("50"),
                "Fan shows all Qi in the normal injected-Qi line"
        );
        helper.assertTrue(
                QiInfusedWeapon.injectedQiDamage(fan) == 50.0f,
                "No Qi remains locked behind folding"
        );
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void externalQiBreaksTerrainOnlyForEnabledHeavyAttacks(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(
                UUID.randomUUID(),
                "heavy-qi-terrain"
        ));
        player.setPos(helper.absoluteVec(new Vec3(4.0, 3.0, 3.0)));
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        QiInfusedWeapon.setOutwardQiRelease(player, true);
        CombatStateManager.enterCombat(player);

        // Covers all four combinations of block-breaking toggle and heavy attack; only toggle on
        // together with a heavy attack may break terrain.
        for (boolean toggle : new boolean[]{false, true}) {
            for (boolean heavy : new boolean[]{false, true}) {
                // Qi is reset to 100 on each pass, so the 10 Qi release cost can be checked as 90
                // every time.
                QiInfusedWeapon.setQi(sword, 100.0);
                QiInfusedWeapon.setOutwardQiBlockBreaking(player, toggle);
                helper.assertTrue(
                        WeaponQiSlashEntity.release(player, 0, false, heavy),
                        "Both light and heavy attacks still release external Qi"
                );
                List<WeaponQiSlashEntity> shots = helper.getLevel().getEntitiesOfClass(
                        WeaponQiSlashEntity.class,
                        player.getBoundingBox().inflate(3.0)
                );
                helper.assertTrue(shots.size() == 1, "One released slash");
                helper.assertTrue(
                        shots.getFirst().allowsTerrainBreaking() == (toggle && heavy),
                        "Toggle alone never permits a light slash to destroy terrain"
                );
                // The saved Cone flag must stay false for both light and heavy sword releases.
                CompoundTag tag = new CompoundTag();
                shots.getFirst().saveWithoutId(tag);
                helper.assertTrue(
                        !tag.getBoolean("Cone"),
                        "Heavy sword retains its normal slash shape"
                );
                helper.assertTrue(
                        QiInfusedWeapon.getQi(sword) == 90.0,
                        "Qi cost unchanged"
                );
                // Discarding each slash before the next pass keeps the later search down to the
                // one new slash.
                shots.getFirst().discard();
            }
        }
        player.discard();
        helper.succeed();
    }
}
