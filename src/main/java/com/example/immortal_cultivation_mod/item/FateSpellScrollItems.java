/*
 * Registers five spell scroll items and consumes a scroll once its spell has been learned. Using a
 * scroll on the server first arms a pending entry keyed by player UUID, holding the spell id and
 * an expiry game time. The ordinary scroll use then runs. Each player tick checks that entry, and
 * once the spell appears among the player's known spells, one matching scroll is removed from
 * their hands or inventory. Entries are dropped on expiry, on logout, or when a later scroll use
 * fails its checks. Scroll names are coloured by the spell's primary element.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateSpellScrollItems {
    private FateSpellScrollItems() {}

    /**
     * This register must be attached to the mod event bus through register(), or the scroll items
     * below never exist.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("immortal_cultivation_mod");

    /**
     * Each scroll stacks to 1 and carries the spell id that every lookup below uses.
     */
    public static final DeferredItem<Item> JIETIAN_DUOYUN_SHU_SCROLL = ITEMS.register("jietian_duoyun_shu_scroll", () ->
            new FateSpellScrollItem(new Item.Properties().stacksTo(1), "jietian_duoyun_shu"));

    public static final DeferredItem<Item> BIJIE_SHU_SCROLL = ITEMS.register("bijie_shu_scroll", () ->
            new FateSpellScrollItem(new Item.Properties().stacksTo(1), "bijie_shu"));

    public static final DeferredItem<Item> GUANYUN_SHU_SCROLL = ITEMS.register("guanyun_shu_scroll", () ->
            new FateSpellScrollItem(new Item.Properties().stacksTo(1), "guanyun_shu"));

    public static final DeferredItem<Item> YINFU_SHU_SCROLL = ITEMS.register("yinfu_shu_scroll", () ->
            new FateSpellScrollItem(new Item.Properties().stacksTo(1), "yinfu_shu"));

    public static final DeferredItem<Item> BIHUO_JUE_SCROLL = ITEMS.register("bihuo_jue_scroll", () ->
            new FateSpellScrollItem(new Item.Properties().stacksTo(1), "bihuo_jue"));

    /**
     * Attaches ITEMS to the mod bus; it must be called during mod setup, before registries freeze.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    public static class FateSpellScrollItem extends ModItems.SpellScrollItem {
        public FateSpellScrollItem(Properties properties, String spellId) {
            super(properties, spellId);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Arming runs before super.use. If the spell is learned during that call, the entry
            // already exists for the next tick. Arming afterwards would see the spell as known and
            // discard the entry.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                armPendingScroll(serverPlayer, spellId());
            }
            return super.use(level, player, hand);
        }

        @Override
        public Component getName(ItemStack stack) {
            return Component.translatable("spell.immortal_cultivation_mod." + spellId())
                    .withStyle(elementNameColor(spellId()));
        }
    }

    /**
     * 18000 ticks is 15 minutes at 20 ticks per second.
     */
    private static final long LEARNING_TIMEOUT_TICKS = 18000L;
    /**
     * Holds at most one entry per player, so arming again replaces the earlier scroll.
     */
    private static final Map<UUID, PendingFateScroll> PENDING_SCROLLS = new HashMap<>();

    public static final String JIETIAN_DUOYUN_SHU = "jietian_duoyun_shu";
    public static final String BIJIE_SHU = "bijie_shu";
    public static final String GUANYUN_SHU = "guanyun_shu";
    public static final String YINFU_SHU = "yinfu_shu";
    public static final String BIHUO_JUE = "bihuo_jue";

    /**
     * Each rejection removes any existing entry, so a stale entry from an earlier scroll cannot
     * later consume an item. The rejections are an unknown spell, one already known, one innate,
     * or a cultivation level too low.
     */
    private static void armPendingScroll(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        var spell = ModSpells.get(normalized);
        if (spell == null) {
            PENDING_SCROLLS.remove(player.getUUID());
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(normalized)) {
            PENDING_SCROLLS.remove(player.getUUID());
            return;
        }
        if (ModSpells.isInnateKnown(normalized, data)) {
            PENDING_SCROLLS.remove(player.getUUID());
            return;
        }
        if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
            PENDING_SCROLLS.remove(player.getUUID());
            return;
        }
        // Expiry is stored as an absolute game time, compared directly in onPlayerTick.
        PENDING_SCROLLS.put(player.getUUID(), new PendingFateScroll(normalized, player.level().getGameTime() + LEARNING_TIMEOUT_TICKS));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.getUUID();
        PendingFateScroll pending = PENDING_SCROLLS.get(playerId);
        if (pending == null) {
            return;
        }
        // The comparison is strict, so the entry still works on the tick equal to expiresAt.
        if (player.level().getGameTime() > pending.expiresAt()) {
            PENDING_SCROLLS.remove(playerId);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Not learned yet; the entry stays and is checked again next tick until it expires.
        if (!data.knownSpells().contains(pending.spellId())) {
            return;
        }
        // Players in instant-build (creative) mode keep the scroll, but their entry is still
        // cleared.
        if (!player.getAbilities().instabuild) {
            consumeFateScroll(player, pending.spellId());
        }
        PENDING_SCROLLS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_SCROLLS.remove(event.getEntity().getUUID());
    }

    /**
     * Removes exactly one scroll, checking the main hand, then the off hand, then the main
     * inventory list in slot order. If none is found, nothing happens.
     */
    private static void consumeFateScroll(ServerPlayer player, String spellId) {
        Item target = scrollItemForSpell(spellId);
        if (target == null) {
            return;
        }
        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.is(target)) {
            mainHand.shrink(1);
            return;
        }
        ItemStack offHand = player.getOffhandItem();
        if (offHand.is(target)) {
            offHand.shrink(1);
            return;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(target)) {
                stack.shrink(1);
                return;
            }
        }
    }

    /**
     * Only the five fate spell ids map to an item; any other id gives null, which
     * consumeFateScroll treats as nothing to remove.
     */
    private static Item scrollItemForSpell(String spellId) {
        return switch (ModSpells.normalizeId(spellId)) {
            case JIETIAN_DUOYUN_SHU -> JIETIAN_DUOYUN_SHU_SCROLL.get();
            case BIJIE_SHU -> BIJIE_SHU_SCROLL.get();
            case GUANYUN_SHU -> GUANYUN_SHU_SCROLL.get();
            case YINFU_SHU -> YINFU_SHU_SCROLL.get();
            case BIHUO_JUE -> BIHUO_JUE_SCROLL.get();
            default -> null;
        };
    }

    private record PendingFateScroll(String spellId, long expiresAt) {
    }

    /**
     * An unknown spell gives an empty element, which, like any unlisted element, falls to gray.
     */
    private static ChatFormatting elementNameColor(String spellId) {
        var spell = ModSpells.get(spellId);
        String element = spell == null ? "" : SpiritRoots.primaryElement(spell.element());
        return switch (element) {
            case "金" -> ChatFormatting.GOLD;
            case "木" -> ChatFormatting.GREEN;
            case "水" -> ChatFormatting.AQUA;
            case "火" -> ChatFormatting.RED;
            case "土" -> ChatFormatting.YELLOW;
            case "雷" -> ChatFormatting.LIGHT_PURPLE;
            case "冰" -> ChatFormatting.BLUE;
            case "风" -> ChatFormatting.DARK_AQUA;
            case "光" -> ChatFormatting.WHITE;
            case "暗" -> ChatFormatting.DARK_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Listens on the mod bus, where creative tab contents events are fired.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {}

        @SubscribeEvent
        public static void buildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            var cultivationTab = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod",
                    "immortal_cultivation_tab");
            // Every tab fires this event; only the mod's own cultivation tab gets the scrolls.
            if (!event.getTabKey().location().equals(cultivationTab)) {
                return;
            }
            // The tab shows the scrolls in this order, not in registration order.
            event.accept(GUANYUN_SHU_SCROLL.get());
            event.accept(YINFU_SHU_SCROLL.get());
            event.accept(BIHUO_JUE_SCROLL.get());
            event.accept(BIJIE_SHU_SCROLL.get());
            event.accept(JIETIAN_DUOYUN_SHU_SCROLL.get());
        }
    }
}
