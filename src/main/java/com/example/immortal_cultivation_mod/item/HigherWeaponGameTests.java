/*
 * Game tests for the higher-tier weapons and the forge they come from. They check that every
 * weapon recipe forges and tempers, that legacy fan data migrates, and that skill casts pay Qi,
 * durability and stars exactly once. They also check that snapshotted damage survives weapon
 * swaps, that whip binds and wind blades behave, that an NPC can use the Fuchen, and that forge
 * slot capacity holds. Most tests build a survival fake player through player, which sets a
 * baseline of 1000 personal Qi and holds the chosen weapon. Targets are high-health cows from
 * durableTarget, and per-stack state is read and written through HigherWeaponItem.data/save and
 * QiInfusedWeapon. Timed tests assert inside runAfterDelay callbacks and call succeed only there,
 * so the timeoutTicks values must exceed the longest delay.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder binds these tests to the mod's namespace, and disabling the template prefix lets each
 * test name the shared "fate_test" structure directly rather than a class-prefixed one.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HigherWeaponGameTests {
    /**
     * Walks every HigherWeaponSpec through registry lookup, recipe resolution, mold creation and
     * tempering, so adding a spec without a matching item, slip or recipe fails here.
     */
    @GameTest(template = "fate_test")
    public static void everyAdvancedSlipForgesAndTempersTheCorrectWeapon(GameTestHelper helper) {
        for (var spec : HigherWeaponSpec.values()) {
            var item = HigherWeaponRecipes.item(spec.id);
            helper.assertTrue(item instanceof HigherWeaponItem, "Registered weapon: " + spec.id);
            ItemStack blank = new ItemStack(item);
            // Compares a fresh stack's max damage to the spec value, which catches the weapon
            // falling back to an inherited default durability.
            helper.assertTrue(blank.getMaxDamage() == spec.durability,
                    "Tier durability must survive SwordItem defaults: " + spec.id);
            // Each weapon's slip is looked up by appending "_yujian" to the spec id, and the
            // resolved recipe must carry the weapon's own id.
            ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(
                    new ItemStack(HigherWeaponRecipes.item(spec.id + "_yujian")));
            helper.assertTrue(recipe != null && recipe.id().equals(spec.id),
                    "Every slip resolves its own recipe");
            // Realm 3 specs must use exactly 15 ingredient slots, since the lower and upper bounds
            // meet. Other realms may use 10 to 15, for example 12 passes for realm 2 but 9 or 16
            // fails.
            helper.assertTrue(recipe.ingredientSlotCount() >= (spec.realm == 3 ? 15 : 10)
                            && recipe.ingredientSlotCount() <= 15
                            && recipe.averageTemp() > 3500
                            && recipe.requiredFireType().equals("zhen_fire"),
                    "Recipe fits its realm budget and the bronze forge: " + spec.id);
            // Picks the beast core matching the realm: realm 3 must include the Jindan core, and
            // every other realm the Zhuji core.
            var realmCore = spec.realm == 3
                    ? ModItems.JINDAN_YAODAN.get()
                    : ModItems.ZHUJI_YAODAN.get();
            helper.assertTrue(recipe.required().containsKey(realmCore), "Weapon uses its own realm's core");
            // Realm 2 recipes get an extra exclusion list so foundation weapons cannot carry the
            // three higher-realm parts named here.
            if (spec.realm == 2) {
                helper.assertTrue(!recipe.required().containsKey(ModItems.JINDAN_YAODAN.get())
                                && !recipe.required().containsKey(ModItems.FLAME_RADIANCE_BONE.get())
                                && !recipe.required().containsKey(ModItems.IRON_SCALE_PLATE.get()),
                        "Foundation weapons must not use mismatched realm beast parts");
            }
            // Builds one stack per required entry, using the map value as the count, so the mold
            // receives exactly the recipe's quantities.
            ArrayList<ItemStack> materials = new ArrayList<>();
            for (var ingredient : recipe.required().entrySet()) {
                // An ingredient resolving to AIR means its registry id did not resolve, and an air
                // stack would silently count as empty input.
                helper.assertTrue(ingredient.getKey() != Items.AIR,
                        "No missing recipe registry ID: " + spec.id);
                materials.add(new ItemStack(ingredient.getKey(), ingredient.getValue()));
            }
            // The mold is made at exactly the recipe's average temperature with the required fire,
            // so any failure points at the recipe or tempering rather than at off-target forge
            // conditions.
            ItemStack mold = ForgingSystem.createMold(
                    recipe, materials, recipe.averageTemp(), "zhen_fire");
            ItemStack tempered = ForgingSystem.temper(mold);
            // Tempering may raise durability but must never drop below the spec value or change
            // the item.
            helper.assertTrue(tempered.is(item) && tempered.getMaxDamage() >= spec.durability,
                    "Tempering preserves weapon type and base durability");
            helper.assertTrue(ForgingSystem.isForgedWeapon(tempered),
                    "Forged material passives remain enabled");
        }
        helper.succeed();
    }

    /**
     * Builds a closed legacy fan with a base damage modifier of 7 and an unrelated custom speed
     * modifier. It then checks that migration folds reserved Qi back in and strips the old folding
     * keys while leaving other data alone.
     */
    @GameTest(template = "fate_test")
    public static void legacyFanRestoresQiAndPreservesCustomModifiers(GameTestHelper helper) {
        ItemStack stack = new ItemStack(ModItems.WIND_FEATHER_FAN.get());
        ResourceLocation custom = HigherWeaponItem.id("test_forged_speed");
        var builder = ItemAttributeModifiers.builder();
        builder.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID,
                        7.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        builder.add(Attributes.MOVEMENT_SPEED, new AttributeModifier(custom,
                        0.1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
        // Injected Qi is set to 800 so that adding the 200 reserved below gives the asserted 1000.
        QiInfusedWeapon.setQi(stack, 800.0);
        // The tag is edited and then written back with save; the StoredQi key is an unrelated
        // value the migration must leave at 400.
        CompoundTag tag = HigherWeaponItem.data(stack);
        tag.putBoolean("WindFanOpen", false);
        tag.putDouble("WindFanReservedQi", 200.0);
        tag.putInt("StoredQi", 400);
        HigherWeaponItem.save(stack, tag);

        // Migration runs twice on purpose: a second pass that re-added the reserve would give 800
        // + 200 + 200 = 1200 instead of 1000.
        WindFanQi.migrateLegacyStack(stack);
        WindFanQi.migrateLegacyStack(stack);
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 1000.0,
                "Migration restores all reserved Qi exactly once");
        helper.assertTrue(QiInfusedWeapon.baseAttackDamage(stack) == 11.0,
                "Legacy closed fan gets permanent usable stats");
        // The custom speed modifier must survive even though migration rewrites the fan's base
        // stats to 11 attack damage.
        helper.assertTrue(stack.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers().stream()
                        .anyMatch(entry -> entry.modifier().id().equals(custom)),
                "Migration retains forged attributes");
        helper.assertTrue(HigherWeaponItem.data(stack).getInt("StoredQi") == 400,
                "Migration retains unrelated saved data");
        helper.assertTrue(!HigherWeaponItem.data(stack).contains("WindFanOpen")
                        && !HigherWeaponItem.data(stack).contains("WindFanReservedQi"),
                "Obsolete folding state removed");
        helper.succeed();
    }

    /**
     * Checks that real melee hits build Seven Star charges one at a time up to seven, and that
     * right-click use spends three charges and 80 personal Qi.
     */
    @GameTest(template = "fate_test", timeoutTicks = 50)
    public static void realMeleeHitsChargeSevenStarAndRightClickReleasesIt(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SEVEN_STAR_SWORD);
        ItemStack stack = player.getMainHandItem();
        HigherWeaponItem item = (HigherWeaponItem) stack.getItem();
        // The player stands at (4,3,3) facing yaw 0, which in Minecraft faces +Z, so this target
        // at z 6 is directly ahead.
        var target = durableTarget(helper, new BlockPos(4, 3, 6));
        // Adding 5 physical attack lets the cultivation bonus kill the 4-health cow before vanilla
        // damage applies, which is the case the first star assertion covers.
        ModAttachments.setData(player, ModAttachments.getData(player).withAddedPhysicalAttack(5));
        QiInfusedWeapon.setQi(stack, 270.0);
        var fragile = helper.spawn(EntityType.COW, new BlockPos(3, 3, 5));
        fragile.setHealth(4.0f);
        player.attack(fragile);
        helper.assertTrue(SevenStarPattern.charges(stack) == 1,
                "Cultivation bonus killing before vanilla melee still grants one star");
        // Hit 1 was the cow, so hits 2 through 8 bring the count to min(hit, 7). The eighth hit
        // proves the cap: the count stays at 7.
        for (int hit = 2; hit <= 8; hit++) {
            // Resetting invulnerability frames before each swing makes every attack land even
            // though they happen in the same tick.
            target.invulnerableTime = 0;
            player.attack(target);
            helper.assertTrue(SevenStarPattern.charges(stack) == Math.min(hit, 7),
                    "Each real melee attack gains exactly one star, capped at seven: " + hit);
        }
        target.invulnerableTime = 0;
        float health = target.getHealth();
        // A slight downward pitch aims the skill at the cow, which stands level with the player.
        player.setXRot(8.0F);
        item.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        // Charges go from 7 to 4 and personal Qi from 1000 to 920 in one use.
        helper.assertTrue(SevenStarPattern.charges(stack) == 4,
                "Right-click spends three genuinely earned stars");
        helper.assertTrue(ModAttachments.getData(player).qi() == 920,
                "Normal skill spends 80 player Qi");
        // After 18 ticks the target must have lost health, and the charge count must still be 4,
        // so skill damage does not count as a melee hit.
        helper.runAfterDelay(18L, () -> {
            helper.assertTrue(target.getHealth() < health,
                    "Skill launched through item use actually damages its target");
            helper.assertTrue(SevenStarPattern.charges(stack) == 4,
                    "Skill damage cannot recharge itself");
            helper.succeed();
        });
    }

    /**
     * Checks the gates on HigherWeaponItem.spend with a cost of 35 Qi: wrong realm, too little Qi,
     * a valid payment, then the cooldown. Each rejected call must leave Qi and durability
     * untouched.
     */
    @GameTest(template = "fate_test")
    public static void skillCostsCooldownAndRealmAreAuthoritative(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SOUL_HOOK);
        ItemStack stack = player.getMainHandItem();
        HigherWeaponItem item = (HigherWeaponItem) stack.getItem();
        // This realm string differs from the one set in player, and the call must fail with
        // personal Qi still at the baseline 1000.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期"));
        helper.assertTrue(!item.spend(player, stack, 35, 100)
                && ModAttachments.getData(player).qi() == 1000,
                "Wrong realm cannot spend or cast");
        ModAttachments.setData(player,
                ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(34));
        helper.assertTrue(!item.spend(player, stack, 35, 100)
                && stack.getDamageValue() == 0,
                "Insufficient Qi does not consume durability");
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(100));
        helper.assertTrue(item.spend(player, stack, 35, 100),
                "Valid cast succeeds");
        // A successful cast takes 100 − 35 = 65 Qi and exactly one point of durability.
        helper.assertTrue(ModAttachments.getData(player).qi() == 65
                        && stack.getDamageValue() == 1,
                "Cast pays the exact Qi and durability");
        // The immediate second call hits the cooldown, so Qi stays at 65.
        helper.assertTrue(!item.spend(player, stack, 35, 100)
                        && ModAttachments.getData(player).qi() == 65,
                "Cooldown prevents duplicate payment");
        helper.succeed();
    }

    /**
     * Checks that a whip cast sets the cow's movement speed to 0 and records the cow's entity id
     * under SilkBindingTarget. Any damage must restore the speed and clear that key.
     */
    @GameTest(template = "fate_test", timeoutTicks = 35)
    public static void whipBindsNormalTargetsAndDamageReleasesThem(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SPIRIT_SILK_WHIP);
        var cow = helper.spawn(EntityType.COW, new BlockPos(4, 3, 6));
        // The cow has AI and gravity off so it stays in the cast's path and only the bind changes
        // its speed.
        cow.setNoAi(true);
        cow.setNoGravity(true);
        player.setXRot(8.0f);
        // The original movement speed is captured so the release can be checked against the exact
        // prior value, not just a nonzero one.
        double before = cow.getAttributeValue(Attributes.MOVEMENT_SPEED);
        HigherWeaponCombat.cast(player, player.getMainHandItem(),
                (HigherWeaponItem) player.getMainHandItem().getItem(), false);
        helper.assertTrue(cow.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0.0,
                "Whip actually immobilizes a normal target");
        helper.assertTrue(HigherWeaponItem.data(player.getMainHandItem())
                        .getInt("SilkBindingTarget") == cow.getId(),
                "Silk whip keeps a synchronized binding target for its physical tether");
        // One point of generic damage, not from the whip, is enough to break the bind.
        cow.hurt(player.damageSources().generic(), 1.0f);
        helper.assertTrue(cow.getAttributeValue(Attributes.MOVEMENT_SPEED) == before,
                "Damage immediately removes the bind modifier");
        helper.assertTrue(!HigherWeaponItem.data(player.getMainHandItem())
                        .contains("SilkBindingTarget"),
                "Breaking the bind also releases its visual tether");
        helper.succeed();
    }

    /**
     * Checks that a fan wind blade neither hits through a stone wall nor breaks it.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void windBladeStopsAtWalls(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.WIND_FEATHER_FAN);
        var cow = helper.spawn(EntityType.COW, new BlockPos(4, 3, 8));
        cow.setNoAi(true);
        cow.setNoGravity(true);
        // Fills x 3 to 5, y 3 to 6 at z 5 with stone, which blocks the line from the player at z 3
        // to the cow at z 8.
        for (int x = 3; x <= 5; x++) {
            for (int y = 3; y <= 6; y++) {
                helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
            }
        }
        float before = cow.getHealth();
        HigherWeaponCombat.cast(player, player.getMainHandItem(),
                (HigherWeaponItem) player.getMainHandItem().getItem(), false);
        // Waits 15 ticks so a travelling blade has time to arrive, then requires both unchanged
        // cow health and intact stone at the wall's centre.
        helper.runAfterDelay(15L, () -> {
            helper.assertTrue(cow.getHealth() == before, "Wind cannot damage through a wall");
            helper.assertTrue(helper.getBlockState(new BlockPos(4, 4, 5)).is(Blocks.STONE),
                    "Wind does not destroy terrain");
            helper.succeed();
        });
    }

    /**
     * Checks that the sneaking cast fails with fewer than seven stars and, at seven, spends 250
     * personal Qi and one injected-Qi charge. Its delayed impacts must still land.
     */
    @GameTest(template = "fate_test", timeoutTicks = 90)
    public static void sevenStarsRequireEnergyAndFinishTheirDelayedAttack(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SEVEN_STAR_SWORD);
        ItemStack stack = player.getMainHandItem();
        HigherWeaponItem item = (HigherWeaponItem) stack.getItem();
        var target = helper.spawn(EntityType.COW, new BlockPos(4, 3, 6));
        target.setNoAi(true);
        target.setNoGravity(true);
        // A 1000-health cow must not count as a boss, so health alone cannot trigger boss
        // handling.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0f);
        helper.assertTrue(!HigherWeaponCombat.boss(target),
                "High health alone must not give ordinary mobs boss immunity");
        player.setXRot(8.0f);
        // Holding sneak selects the ultimate path; with zero stars the cast must leave personal Qi
        // at 1000.
        player.setShiftKeyDown(true);
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.assertTrue(ModAttachments.getData(player).qi() == 1000,
                "Ultimate without seven stars spends nothing");
        // 300 injected Qi adds 15 damage per the assertion below. Maximum knockback resistance
        // keeps the cow in place for all the delayed hits.
        QiInfusedWeapon.setQi(stack, 300.0);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        CompoundTag tag = HigherWeaponItem.data(stack);
        tag.putInt("Stars", 7);
        HigherWeaponItem.save(stack, tag);
        HigherWeaponCombat.cast(player, stack, item, false);
        // Injected Qi drops by 30, from 300 to 270, at launch. Personal Qi goes from 1000 to 750
        // and the star count to 0.
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 270.0,
                "Ultimate spends stored Qi once before its delayed hits");
        helper.assertTrue(HigherWeaponItem.data(stack).getInt("Stars") == 0
                        && ModAttachments.getData(player).qi() == 750,
                "Ultimate consumes seven stars and 250 Qi exactly once");
        // Health is still 1000 right after the cast because the impacts are delayed.
        helper.assertTrue(target.getHealth() == 1000.0f,
                "Descending swords give a visible lead-in before the first impact");
        helper.runAfterDelay(60L, () -> {
            // After 60 ticks the total damage is 1000 − 686.5 = 313.5. Injected Qi stays at 270
            // and the cooldown is still active.
            helper.assertTrue(Math.abs(target.getHealth() - 686.5f) < 0.02,
                    "Seven delayed impacts and final strike retain the captured damage with 300 Qi giving +15 damage");
            helper.assertTrue(QiInfusedWeapon.getQi(stack) == 270.0,
                    "Seven impacts plus finisher still pay injected Qi only once");
            helper.assertTrue(player.getCooldowns().isOnCooldown(item),
                    "Ultimate retains its twenty-second cooldown");
            helper.succeed();
        });
    }

    /**
     * Spawns a stationary cow with 1000 health and full knockback resistance, so repeated skill
     * hits land on the same spot without killing it.
     */
    private static Cow durableTarget(GameTestHelper helper, BlockPos pos) {
        var target = helper.spawn(EntityType.COW, pos);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0f);
        target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        return target;
    }

    /**
     * Checks that a thrust scales with forged damage. The weapon's 12 base plus a 12 tempering
     * modifier gives 24, and 100 injected Qi adds 5, so (24 + 5) × 1.5 = 43.5, leaving 956.5.
     */
    @GameTest(template = "fate_test")
    public static void skillScalesForgedDamageAndInjectedQiWithoutChargingInvalidCasts(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.BLACK_IRON_JIAN);
        ItemStack stack = player.getMainHandItem();
        HigherWeaponItem item = (HigherWeaponItem) stack.getItem();
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, stack.get(DataComponents.ATTRIBUTE_MODIFIERS)
                .withModifierAdded(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                                HigherWeaponItem.id("skill_test_tempering"), 12.0,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND));
        QiInfusedWeapon.setQi(stack, 100.0);

        // Pitch −80 looks almost straight up, so no target is in reach and the cast must pay
        // neither stored nor personal Qi.
        player.setXRot(-80.0f);
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 100.0
                        && ModAttachments.getData(player).qi() == 1000,
                "A thrust without a valid target consumes neither stored nor personal Qi");

        Cow target = durableTarget(helper, new BlockPos(4, 3, 6));
        player.setXRot(8.0f);
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.assertTrue(Math.abs(target.getHealth() - 956.5f) < 0.01,
                "Thrust deals 150% of forged damage (24) plus injected Qi (5), not fixed 18 damage");
        // Injected Qi drops by 10, from 100 to 90, on the valid cast.
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 90.0,
                "Stored Qi pays exactly once for a valid cast");
        // The repeat cast falls inside the cooldown, so injected Qi stays at 90.
        HigherWeaponCombat.cast(player, stack, item, false);
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 90.0,
                "Cooldown rejection must not consume another Qi charge");
        helper.succeed();
    }

    /**
     * Checks that one halberd sweep hitting two cows deals each the same damage but charges
     * injected Qi once, 100 to 90.
     */
    @GameTest(template = "fate_test")
    public static void areaSkillChargesInjectedQiOnlyOnce(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.MOON_CRESCENT_HALBERD);
        ItemStack stack = player.getMainHandItem();
        QiInfusedWeapon.setQi(stack, 100.0);
        // Both targets sit at z 5, one block to each side of the player's line, inside the sweep.
        var first = durableTarget(helper, new BlockPos(3, 3, 5));
        var second = durableTarget(helper, new BlockPos(5, 3, 5));
        HigherWeaponCombat.cast(player, stack, (HigherWeaponItem) stack.getItem(), false);
        // Each target must end at 972.2105 health.
        float expected = 972.2105f;
        helper.assertTrue(Math.abs(first.getHealth() - expected) < 0.01
                        && Math.abs(second.getHealth() - expected) < 0.01,
                "Every enemy receives the same captured weapon percentage and Qi bonus");
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 90.0,
                "Two targets must not double the stored Qi payment");
        helper.succeed();
    }

    /**
     * Checks that a travelling Seven Star skill keeps its launch-time damage after the main hand
     * is swapped. With 30 base damage and 1000 Qi adding 50, (30 + 50) × 1.5 = 120, leaving 880.
     */
    @GameTest(template = "fate_test", timeoutTicks = 45)
    public static void travellingSkillRetainsInfusionAfterChangingWeapons(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SEVEN_STAR_SWORD);
        ItemStack stack = player.getMainHandItem();
        QiInfusedWeapon.setQi(stack, 1000.0);
        CompoundTag tag = HigherWeaponItem.data(stack);
        // Three stored stars are seeded directly, which is the number the use test spends per
        // skill.
        tag.putInt("Stars", 3);
        HigherWeaponItem.save(stack, tag);
        Cow target = durableTarget(helper, new BlockPos(4, 3, 7));
        player.setXRot(8.0f);
        HigherWeaponCombat.cast(player, stack, (HigherWeaponItem) stack.getItem(), false);
        // The charge of 100, from 1000 to 900, is taken at launch, before the hit lands.
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 900.0,
                "Travelling attack reserves its Qi charge at launch");
        // The wooden sword replaces the weapon in hand, so any damage read from the live hand item
        // would differ from the asserted value.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_SWORD));
        helper.runAfterDelay(15L, () -> {
            helper.assertTrue(Math.abs(target.getHealth() - 880.0f) < 0.01,
                    "Delayed hit retains 150% of the original 30 weapon damage plus 50 damage from 1000 injected Qi");
            helper.assertTrue(QiInfusedWeapon.getQi(stack) == 900.0,
                    "Delayed impact does not consume Qi a second time");
            helper.succeed();
        });
    }

    /**
     * Checks WeaponSkillAttack snapshots. damage(150) uses the captured 12 base and 100 Qi: (12 +
     * 5) × 1.5 = 25.5, even after the live stack's modifiers are cleared and its Qi raised to
     * 1000.
     */
    @GameTest(template = "fate_test")
    public static void capturedDamageAndWeaponEffectsCannotChangeMidCast(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.BLACK_IRON_JIAN);
        ItemStack stack = player.getMainHandItem();
        QiInfusedWeapon.setQi(stack, 100.0);
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        // consumeInjectedQi is called twice on the same capture while damage still uses the
        // captured values.
        attack.consumeInjectedQi();
        attack.consumeInjectedQi();
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        QiInfusedWeapon.setQi(stack, 1000.0);
        helper.assertTrue(Math.abs(attack.damage(150.0f) - 25.5f) < 0.001,
                "An in-flight cast keeps original weapon power");
        DamageSource source = player.damageSources().playerAttack(player);
        FakePlayer other = player(helper, HigherWeaponSpec.SOUL_HOOK);
        // Inside withWeapon, sourceWeapon returns the snapshot only for this player with this
        // exact DamageSource object. Another attacker gets their own hand item, and a fresh source
        // from the same player gets the live stack.
        attack.withWeapon(player, source, () -> {
            helper.assertTrue(QiInfusedWeapon.baseAttackDamage(
                            WeaponSkillAttack.sourceWeapon(player, source)) == 12.0,
                    "Hit effects use the cast weapon snapshot rather than a replacement item");
            // Comparisons use == so the check is for the same stack object, not an equal copy.
            helper.assertTrue(WeaponSkillAttack.sourceWeapon(other, source) == other.getMainHandItem(),
                    "Nested damage belonging to another attacker cannot inherit the cast weapon");
            helper.assertTrue(WeaponSkillAttack.sourceWeapon(
                            player, player.damageSources().playerAttack(player)) == stack,
                    "A separate damage source from a callback cannot inherit the cast weapon either");
            return true;
        });
        // Once the callback returns, the same source again resolves to the live stack.
        helper.assertTrue(WeaponSkillAttack.sourceWeapon(player, source) == stack,
                "Scoped weapon context restores after damage");
        helper.succeed();
    }

    /**
     * Checks that a zombie holding a Fuchen can start the spin and that injected Qi is charged
     * once, 70 to 63, at start. Later pulses must not charge again.
     */
    @GameTest(template = "fate_test", timeoutTicks = 40)
    public static void npcFuchenSpinAcceptsLivingOwnerAndPaysOnce(GameTestHelper helper) {
        Zombie npc = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 3, 3));
        npc.setNoAi(true);
        npc.setNoGravity(true);
        ItemStack stack = new ItemStack(ModItems.FUCHEN.get());
        QiInfusedWeapon.setQi(stack, 70.0);
        npc.setItemSlot(EquipmentSlot.MAINHAND, stack);
        helper.assertTrue(FuchenItem.startHeavyAttack(npc),
                "Non-player Fuchen owner can start its spin");
        helper.assertTrue(QiInfusedWeapon.getQi(stack) == 63.0,
                "NPC spin reserves injected Qi before any hit callbacks");
        // One manual tick drives the spin; after 22 ticks Qi must still be 63, and clear then
        // tears down the zombie's spin state.
        FuchenItem.tick(npc);
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(QiInfusedWeapon.getQi(stack) == 63.0,
                    "Later spin pulses do not consume the stored Qi again");
            FuchenItem.clear(npc);
            helper.succeed();
        });
    }

    /**
     * Checks that the whip's periodic pulse keeps the bind and that expiry clears both the
     * endpoint key and the movement lock.
     */
    @GameTest(template = "fate_test", timeoutTicks = 50)
    public static void silkOwnPulsePreservesBindAndExpiryClearsEndpoint(GameTestHelper helper) {
        FakePlayer player = player(helper, HigherWeaponSpec.SPIRIT_SILK_WHIP);
        ItemStack stack = player.getMainHandItem();
        // 110 injected Qi adds 5.5, and the pulse deals 20% per the assertion: 1000 − 996.7 = 3.3.
        // The charge takes 11, leaving 99.
        QiInfusedWeapon.setQi(stack, 110.0);
        Cow target = durableTarget(helper, new BlockPos(4, 3, 6));
        player.setXRot(8.0f);
        HigherWeaponCombat.cast(player, stack, (HigherWeaponItem) stack.getItem(), false);
        // The 22-tick callback only asserts; the 35-tick one calls succeed, so both must run
        // within the 50-tick timeout.
        helper.runAfterDelay(22L, () -> {
            helper.assertTrue(Math.abs(target.getHealth() - 996.7f) < 0.02,
                    "Silk binding pulse uses 20% of its captured weapon and injected Qi");
            helper.assertTrue(target.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0.0,
                    "Binding's own pulse cannot release its own control");
            helper.assertTrue(QiInfusedWeapon.getQi(stack) == 99.0,
                    "Binding damage must not spend a second Qi charge");
        });
        helper.runAfterDelay(35L, () -> {
            helper.assertTrue(!HigherWeaponItem.data(stack).contains("SilkBindingTarget")
                            && target.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0,
                    "Expiry removes both visual endpoint data and movement control");
            helper.succeed();
        });
    }

    /**
     * Checks forge slot capacity and recovery of items left beyond it. The block entities are
     * built at BlockPos.ZERO without placing them in the world, only to read slot counts and drive
     * the menu.
     */
    @GameTest(template = "fate_test")
    public static void forgeCapacityAndLegacyOverflow(GameTestHelper helper) {
        DingBlockEntity small = new DingBlockEntity(
                BlockPos.ZERO, ModBlocks.CU_TIE_XIAODING.get().defaultBlockState());
        DingBlockEntity bronze = new DingBlockEntity(
                BlockPos.ZERO, ModBlocks.QINGTONG_YINHUO_DING.get().defaultBlockState());
        helper.assertTrue(small.materialSlotCount() == 10 && bronze.materialSlotCount() == 15,
                "Crude iron has ten slots; bronze has fifteen");
        // Scans the whole item registry for slips, so any slip whose recipe needs more than
        // bronze's 15 slots fails.
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof ForgingYujianItem)) continue;
            var recipe = ForgingSystem.recipe(new ItemStack(item));
            helper.assertTrue(recipe != null
                            && recipe.ingredientSlotCount() <= bronze.materialSlotCount(),
                    "Every forge slip remains usable after the capacity change: " + item);
        }

        FakePlayer player = player(helper, HigherWeaponSpec.BLACK_IRON_JIAN);
        // Slot 21 lies past bronze's 15 material slots and stands for material stored before the
        // capacity change.
        int legacySlot = 21;
        bronze.setItem(legacySlot, new ItemStack(ModItems.ZHUJI_YAODAN.get()));
        DingMenu menu = new DingMenu(0, player.getInventory(), bronze);
        // With an item in it the slot is active, so the player can see it, but mayPlace rejects
        // new input.
        helper.assertTrue(menu.getSlot(legacySlot).isActive()
                        && !menu.getSlot(legacySlot).mayPlace(new ItemStack(ModItems.ZHUJI_YAODAN.get())),
                "Legacy overflow is visible for extraction, never for new input");
        // Quick-moving the slot must return a non-empty stack, leave the block entity slot empty
        // and switch the menu slot inactive again.
        helper.assertTrue(!menu.quickMoveStack(player, legacySlot).isEmpty()
                        && bronze.getItem(legacySlot).isEmpty()
                        && !menu.getSlot(legacySlot).isActive(),
                "Old stored materials can be recovered without adding usable forge slots");
        helper.succeed();
    }

    /**
     * Builds a survival fake player at the centre of relative block (4,3,3), facing yaw 0 and
     * pitch 0, with the realm string shown and 1000 personal Qi. Most assertions count down from
     * these baseline values.
     */
    private static FakePlayer player(GameTestHelper helper, HigherWeaponSpec spec) {
        // A random UUID per call keeps two players in one test, as in the snapshot test, distinct.
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "weapon-test"));
        player.setGameMode(GameType.SURVIVAL);
        // absolutePos converts the relative position because setPos takes world coordinates,
        // unlike helper.spawn, which takes relative ones.
        BlockPos pos = helper.absolutePos(new BlockPos(4, 3, 3));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        player.setYRot(0.0f);
        player.setXRot(0.0f);
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel("金丹前期")
                .withQi(1000));
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(HigherWeaponRecipes.item(spec.id)));
        return player;
    }
}
