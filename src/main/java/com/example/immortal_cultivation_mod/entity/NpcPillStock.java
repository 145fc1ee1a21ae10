/*
 * Gives an NPC a one-time alchemy pill stock. The first call, when the version key reads below 1,
 * fills in missing stats on pills the NPC already holds and then puts a few freshly rolled batches
 * into empty inventory slots. It then writes the inventory back into the profile and records the
 * version, so later calls return at once. randomBatch brews a formula from its required
 * ingredients plus random extra herbs, retrying until a batch does not fail, then varies the
 * effect strengths and durations. All rolls come from one Random seeded from the NPC's UUID, so
 * the order of the rolls decides the result.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.fate.FateCrafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

final class NpcPillStock {
    /**
     * Profile key marking that stock was handed out; a missing key reads as 0, so new NPCs and
     * NPCs saved before stocking are both stocked once.
     */
    static final String VERSION = "AlchemyStockVersion";

    private NpcPillStock() { }

    static void ensure(PathfinderMob npc, CompoundTag profile, String archetype) {
        // Returning here keeps repeated calls, such as after a reload, from rerolling stock or
        // refilling slots whose pills were used.
        if (profile.getInt(VERSION) >= 1) return;
        // Seeded from the NPC's UUID so the rolled stock is stable for a given NPC.
        Random random = new Random(npc.getUUID().getMostSignificantBits()
                ^ npc.getUUID().getLeastSignificantBits() ^ 0x50494c4c42415443L);
        List<ItemStack> inventory = NpcProfile.inventory(npc);
        // Existing items consume random values before the new batches are rolled, so reordering
        // these steps changes every NPC's rolled stock.
        for (ItemStack stack : inventory) randomizeUncrafted(stack, random);

        // Tier mapping is jindan 3, zhuji 2, lianqi 1, and 0 for any other archetype.
        int tier = "jindan".equals(archetype) ? 3 : "zhuji".equals(archetype) ? 2
                : "lianqi".equals(archetype) ? 1 : 0;
        List<AlchemyChemistry.Formula> pool = new ArrayList<>(AlchemyChemistry.FORMULAS);
        // Huiling is never handed out as new stock.
        pool.removeIf(formula -> formula.id().equals("huiling"));
        Collections.shuffle(pool, random);
        // A zhuji NPC (tier 2) gets up to 3 batches, each of 1 + nextInt(4), that is 1 to 4 pills,
        // and each batch from a different shuffled formula.
        int batches = tier + 1;
        // Only empty slots receive stock, so a full inventory keeps every item and gets no new
        // batches; the loop stops once all batches are placed or the slots run out.
        for (int slot = 0, next = 0; slot < inventory.size() && next < batches; slot++) {
            if (inventory.get(slot).isEmpty()) {
                inventory.set(slot, randomBatch(pool.get(next++),
                        1 + random.nextInt(tier + 2), random));
            }
        }

        NpcProfile.writeInventory(npc, profile, inventory);
        // The version is set only after the inventory is written, so the profile is never marked
        // stocked without the stock itself.
        profile.putInt(VERSION, 1);
    }

    /**
     * Alchemy pills that already carry pill data are left alone, so crafted stats survive. Pills
     * without data get a whole rolled batch's data at their own stack count. Other fate-crafting
     * pills only gain a quality value if they lack one.
     */
    private static void randomizeUncrafted(ItemStack stack, Random source) {
        if (stack.isEmpty()) return;
        if (stack.getItem() instanceof AlchemyPillItem pill) {
            if (!PillData.raw(stack).isEmpty()) return;
            ItemStack rolled = randomBatch(AlchemyChemistry.formula(pill.formula),
                    stack.getCount(), source);
            CompoundTag tags = FateCrafting.tags(stack);
            tags.put("CultivationPill", PillData.raw(rolled));
            FateCrafting.save(stack, tags);
        } else if (FateCrafting.pill(stack)) {
            CompoundTag tags = FateCrafting.tags(stack);
            if (!tags.contains("icmPillQuality")) {
                int roll = source.nextInt(100);
                // Rolls 0–59 give quality 0 (60%), 60–84 give 1 (25%), 85–96 give 2 (12%) and
                // 97–99 give 3 (3%).
                tags.putInt("icmPillQuality", roll < 60 ? 0 : roll < 85 ? 1
                        : roll < 97 ? 2 : 3);
                FateCrafting.save(stack, tags);
            }
        }
    }

    static ItemStack randomBatch(AlchemyChemistry.Formula formula, int count, Random random) {
        // The fallback brew uses exactly the required ingredients; it is kept only if all 12
        // attempts fail, and if it failed too, the method throws.
        AlchemyChemistry.Batch batch = AlchemyChemistry.brew(formula, formula.required());
        List<String> herbs = new ArrayList<>(AlchemyChemistry.PLANTS.keySet());
        for (int attempt = 0; attempt < 12; attempt++) {
            TreeMap<String, Integer> ingredients = new TreeMap<>(formula.required());
            // Each attempt adds 1–3 harmonizing herb and 1–2 of one random plant to the required
            // amounts; merge sums amounts when that plant is already in the recipe.
            ingredients.merge("harmonizing_herb", 1 + random.nextInt(3), Integer::sum);
            ingredients.merge(herbs.get(random.nextInt(herbs.size())),
                    1 + random.nextInt(2), Integer::sum);
            AlchemyChemistry.Batch candidate = AlchemyChemistry.brew(formula, ingredients);
            if (!candidate.failed()) {
                batch = candidate;
                break;
            }
        }
        if (batch.failed()) {
            throw new IllegalStateException("Invalid NPC pill recipe: " + formula.id());
        }

        EnumMap<AlchemyChemistry.Effect, AlchemyChemistry.Dose> doses
                = new EnumMap<>(AlchemyChemistry.Effect.class);
        for (var effect : AlchemyChemistry.Effect.values()) {
            AlchemyChemistry.Dose dose = batch.effects().get(effect);
            if (dose == null) continue;
            // Listed threshold effects keep their exact amount; every other amount is scaled by a
            // factor in [0.80, 1.20) and rounded.
            boolean buildThreshold = switch (effect) {
                case CLEAR_FIRE, NIGHT_VISION, MIND_SHIELD, WATER_BREATHING,
                     IRON_BONES, WITHER_SHIELD -> true;
                default -> false;
            };
            double amount = buildThreshold ? dose.amount()
                    : AlchemyChemistry.round(dose.amount() * (0.80 + random.nextDouble() * 0.40));
            // A duration of 0 stays 0. Any other duration is scaled by the same range and clamped
            // to 20–72,000 ticks; for example, 1200 ticks times a factor of 0.9 gives 1080.
            int ticks = dose.ticks() == 0 ? 0 : Math.max(20, Math.min(72_000,
                    (int) Math.round(dose.ticks() * (0.80 + random.nextDouble() * 0.40))));
            doses.put(effect, new AlchemyChemistry.Dose(amount, ticks));
        }
        // The result keeps the brewed batch's elements, stability, conflict and quality, but uses
        // the requested count and the varied doses.
        return PillData.create(new AlchemyChemistry.Batch(formula.id(), count,
                batch.elements(), doses, batch.stability(), batch.conflict(),
                batch.quality(), false));
    }
}
