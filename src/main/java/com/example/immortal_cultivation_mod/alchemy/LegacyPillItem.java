/*
 * Handles right-click use of the older fixed-effect pills on the server, where the item's registry
 * path picks the effect and the pill is spent only when that effect reports it took hold. The
 * breakthrough pill is not shrunk here; use compares inventory counts to learn whether
 * ServerEvents.tryBreakthrough spent one. The enlightenment pill rolls roots, grade and body type,
 * parks the roll in the player's persistent data and asks the client to confirm, so that
 * ModPayloads can apply it later. Each pill spent is reported to FateCrafting.consumedPill.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.BodyCultivation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base of the older fixed-effect pills. Their effect on use is picked by registry path, as the
 * tooltip's fixed legacy text is; a subclass with its own effect overrides use.
 */
public class LegacyPillItem extends Item {
    /** The enlightenment roll kept on the player until ServerboundCompleteEnlightenmentPayload applies it. */
    public static final String ENLIGHTENMENT_ROLL_TAG = "ImmortalCultivationEnlightenmentRoll";
    /**
     * Grades and weights pair by index: 天 5, 地 15, 玄 30, 黄 50 out of a total of 100.
     */
    private static final List<String> GRADES = List.of("天", "地", "玄", "黄");
    private static final int[] GRADE_WEIGHTS = {5, 15, 30, 50};
    /**
     * Body types pair with BODY_TYPE_WEIGHTS by index, so the two lists must keep the same length
     * and order.
     */
    private static final List<String> BODY_TYPES = List.of("凡体", "初灵体", "清灵体", "玄灵体", "天外之魔");
    private static final int[] BODY_TYPE_WEIGHTS = {60, 25, 10, 4, 1};
    /**
     * Share of max blood one blood qi pill restores; integer division can give 0, which
     * restoreBlood raises to 1.
     */
    private static final int BLOOD_PERCENT = 5;

    public LegacyPillItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only swings the hand, and a non-ServerPlayer on the server gets the
        // pass-through result; only a real server player reaches the effect logic.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if ("breakthrough_pill".equals(id)) {
            // tryBreakthrough checks readiness and spends a pill from the inventory only when the
            // step is into a new major realm.
            ItemStack pill = stack.copyWithCount(1);
            int before = countPills(serverPlayer);
            ServerEvents.tryBreakthrough(serverPlayer);
            // A lower count afterwards is the only sign that the breakthrough spent a pill; a
            // refused attempt leaves the count unchanged and reports nothing.
            if (countPills(serverPlayer) < before) FateCrafting.consumedPill(serverPlayer, pill);
            return InteractionResultHolder.success(stack);
        }
        boolean eaten = switch (id) {
            case "body_tempering_pill" -> BodyCultivation.useBodyTemperingPill(serverPlayer);
            case "blood_qi_pill" -> restoreBlood(serverPlayer);
            case "enlightenment_pill" -> openEnlightenment(serverPlayer);
            default -> false;
        };
        // A refused effect (wrong method, full pool, already awakened, unknown path) leaves the
        // stack untouched.
        if (!eaten) return InteractionResultHolder.fail(stack);
        // Reported before shrinking, while the stack still holds the item even when its count is
        // 1.
        FateCrafting.consumedPill(serverPlayer, stack);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.success(stack);
    }

    private int countPills(ServerPlayer player) {
        // Sums only the main inventory list, so armour and offhand slots are not counted.
        return player.getInventory().items.stream().filter(s -> s.is(this)).mapToInt(ItemStack::getCount).sum();
    }

    /** Blood-demon cultivators regain 5% of their max blood, at least 1; a full pool keeps the pill. */
    private static boolean restoreBlood(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int max = ServerEvents.getMaxBlood(player);
        // Non-blood-demon methods and a full pool both refuse the pill.
        if (!CultivationMethods.isBloodDemon(data.activeCultivationMethod()) || data.blood() >= max) return false;
        // For max 100 this adds 5; for max 10, 10*5/100 is 0, so 1 is added, and the sum is capped
        // at max.
        ModAttachments.setData(player, data.withBlood(Math.min(max, data.blood() + Math.max(1, max * BLOOD_PERCENT / 100))));
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * A mortal without spirit roots awakens: the server rolls one to three roots, their grade and the
     * body type, keeps them on the player, and the client confirms them through SpiritRootSelectionScreen.
     */
    private static boolean openEnlightenment(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Only an unawakened mortal qualifies; a second pill before the client confirms rolls
        // again and replaces the stored roll.
        if (!data.spiritRoots().isEmpty() || !CultivationLevels.isMortal(data.cultivationLevel())) return false;
        RandomSource random = player.getRandom();
        List<String> pool = new ArrayList<>(SpiritRoots.ALL_ELEMENTS);
        List<String> roots = new ArrayList<>();
        // Draws 1 to 3 roots by removing them from a copy of the pool, so no element repeats; the
        // pool must hold at least three elements.
        for (int count = 1 + random.nextInt(3); roots.size() < count; ) roots.add(pool.remove(random.nextInt(pool.size())));
        String grade = weighted(random, GRADES, GRADE_WEIGHTS);
        String bodyType = weighted(random, BODY_TYPES, BODY_TYPE_WEIGHTS);
        CompoundTag roll = new CompoundTag();
        ListTag rootTags = new ListTag();
        for (String root : roots) rootTags.add(StringTag.valueOf(root));
        roll.put("Roots", rootTags);
        roll.putString("Grade", grade);
        roll.putString("BodyType", bodyType);
        // Stored before the client is told, so the roll exists on the server when the confirmation
        // arrives.
        player.getPersistentData().put(ENLIGHTENMENT_ROLL_TAG, roll);
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundOpenEnlightenmentPayload(roots, grade, bodyType));
        return true;
    }

    /**
     * Cumulative pick: roll in [0, total), subtract each weight until the remainder goes negative;
     * for GRADE_WEIGHTS a roll of 17 gives 17-5=12, then 12-15=-3, so 地.
     */
    private static String weighted(RandomSource random, List<String> values, int[] weights) {
        int total = 0;
        for (int weight : weights) total += weight;
        int roll = random.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            if ((roll -= weights[i]) < 0) return values.get(i);
        }
        // Fallback after the loop; with positive weights that sum to total, the loop returns
        // first.
        return values.getLast();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The tooltip comes from PillData.tooltip.
        PillData.tooltip(stack, lines);
    }
}
