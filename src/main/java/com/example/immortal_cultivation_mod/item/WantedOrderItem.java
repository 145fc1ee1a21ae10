/*
 * Builds and opens a wanted-order item whose custom data holds a target's name, skin and realm
 * plus a reward item id and count. create writes all five fields. On use, the server reads them
 * back; when any is blank or the count is not positive, it first copies the whole data set from
 * the nearest wanted NPC within 32 blocks onto the held stack. The reward id is then resolved
 * against the item registry, blank fields get fixed defaults, and a clientbound payload carries
 * the result so the client can open its screen.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class WantedOrderItem extends Item {
    /**
     * Keys under which create writes the order's fields into the stack's custom data component,
     * and under which use and isIncomplete read them back; a stack saved under a different key
     * reads blank there and so counts as incomplete.
     */
    private static final String NAME = "WantedName";
    private static final String SKIN = "WantedSkin";
    private static final String REALM = "WantedRealm";
    private static final String REWARD_ITEM = "RewardItem";
    private static final String REWARD_COUNT = "RewardCount";

    public WantedOrderItem(Properties properties) {
        super(properties);
    }

    /**
     * Strings are stored as given, so a blank argument still leaves the order incomplete. The
     * count is clamped to at least 1, so 0 or -3 is stored as 1 and passes isIncomplete's count
     * check.
     */
    public static ItemStack create(
            String name,
            String skin,
            String realm,
            String rewardItem,
            int rewardCount
    ) {
        var stack = new ItemStack(ModItems.WANTED_ORDER.get());
        var tag = new CompoundTag();
        tag.putString(NAME, name);
        tag.putString(SKIN, skin);
        tag.putString(REALM, realm);
        tag.putString(REWARD_ITEM, rewardItem);
        tag.putInt(REWARD_COUNT, Math.max(1, rewardCount));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level,
            Player player,
            InteractionHand hand
    ) {
        var stack = player.getItemInHand(hand);
        // All work happens only on the server with a ServerPlayer; the client side just returns
        // the held stack.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // copyTag yields a separate tag, so reads here cannot alter the stack; a stack with no
            // custom data gives an empty tag, where every string reads blank and the count reads
            // 0.
            var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag();
            // Recovery replaces the whole tag with the NPC's order, including fields that were
            // already set; with no such NPC nearby the incomplete tag is kept and the defaults
            // below fill its gaps.
            if (isIncomplete(tag)) {
                var recovered = nearestWantedOrder(serverPlayer);
                if (recovered.isPresent()) {
                    tag = recovered.get()
                            .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                            .copyTag();
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
            }
            // An unparsable id gives null and then air, and a well-formed but unregistered id also
            // comes back as air because the item registry defaults to it, so both cases end at the
            // spirit stone.
            var rewardId = tag.getString(REWARD_ITEM);
            var rewardLocation = ResourceLocation.tryParse(rewardId);
            Item reward = rewardLocation == null
                    ? Items.AIR
                    : BuiltInRegistries.ITEM.get(rewardLocation);
            if (reward == Items.AIR) {
                reward = BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse("immortal_cultivation_mod:spirit_stone")
                );
            }
            // Only the item's translation key is sent, so the client renders the reward name in
            // its own language.
            var rewardKey = reward.getDescriptionId();
            var skin = tag.getString(SKIN);
            var name = tag.getString(NAME);
            var realm = tag.getString(REALM);
            // Skin, name and realm fall back to fixed values when blank, and the count is clamped
            // to at least 1 again because a stored or recovered tag may still hold 0.
            PacketDistributor.sendToPlayer(
                    serverPlayer,
                    new ModPayloads.ClientboundOpenWantedOrderPayload(
                            skin.isBlank() ? "zhuji1" : skin,
                            name.isBlank()
                                    ? Component.translatable(
                                    "screen.immortal_cultivation_mod.wanted_unknown"
                            ).getString()
                                    : name,
                            realm.isBlank() ? "练气前期" : realm,
                            rewardKey,
                            Math.max(1, tag.getInt(REWARD_COUNT))
                    )
            );
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * True when any of the four strings is blank (a missing key reads as empty) or the count is
     * zero or below; a tag lacking RewardCount reads 0 and is therefore incomplete.
     */
    private static boolean isIncomplete(CompoundTag tag) {
        return tag.getString(NAME).isBlank()
                || tag.getString(SKIN).isBlank()
                || tag.getString(REALM).isBlank()
                || tag.getString(REWARD_ITEM).isBlank()
                || tag.getInt(REWARD_COUNT) <= 0;
    }

    /**
     * Searches a box grown by 32 blocks on every side of the player, keeps CultivationNpc mobs
     * whose profile identity is wanted, picks the one with the smallest squared distance and has
     * NpcProfile build that NPC's order stack. Empty when no such NPC is inside the box.
     */
    private static Optional<ItemStack> nearestWantedOrder(ServerPlayer player) {
        return player.level().getEntitiesOfClass(
                        PathfinderMob.class,
                        player.getBoundingBox().inflate(32.0),
                        mob -> mob instanceof CultivationNpc npc
                                && "wanted".equals(NpcProfile.identity(mob, npc.npcArchetype()))
                ).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .map(NpcProfile::createWantedOrder);
    }
}
