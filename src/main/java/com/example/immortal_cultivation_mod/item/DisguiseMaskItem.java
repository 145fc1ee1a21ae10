/*
 * A helmet-slot armor item that can also sit in a Curios "head_accessory" slot, keeping a disguise
 * skin id, a disguise realm and a helmet-equipped flag in the stack's custom data component.
 * Shift-use, inventory ticks, curio equipping and worn-mask lookups all route through
 * ensureDisguiseSkin, so on the server a mask gets a random catalog skin whenever its stored id is
 * not in NpcSkinCatalog. Each write copies the custom data tag, edits the copy and sets a fresh
 * CustomData, because the component is replaced rather than edited in place. Other code finds the
 * worn mask with getEquippedMask and compares realms through canQiSenseReveal, while rendering
 * goes through a lazily built GeckoLib armor renderer.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.entity.NpcSkinCatalog;
import com.example.immortal_cultivation_mod.network.DisguiseMaskPayloads;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class DisguiseMaskItem extends ArmorItem implements GeoItem, ICurioItem {
    /**
     * All three keys share one custom data tag on the stack, so each write must keep the other
     * keys it copied.
     */
    private static final String DISGUISE_SKIN = "immortal_cultivation_mod.disguise_skin";
    private static final String HELMET_EQUIPPED = "immortal_cultivation_mod.disguise_helmet_equipped";
    private static final String DISGUISE_REALM = "immortal_cultivation_mod.disguise_realm";

    /**
     * A single cache belongs to this item object, not to each stack, and is handed to GeckoLib by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DisguiseMaskItem(Properties properties) {
        // Whatever properties are passed in, the stack size is forced to 1 and durability to 220.
        super(ModArmorMaterials.DAOFU, Type.HELMET, properties.stacksTo(1).durability(220));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A plain use falls through to ArmorItem behaviour. Only a sneaking use opens the skin
        // picker.
        if (!player.isShiftKeyDown()) {
            return super.use(level, player, hand);
        }

        // Only the server assigns a skin and sends the picker payload, carrying the current skin
        // so the screen can show it. On the client the method only returns success for the hand
        // swing.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ensureDisguiseSkin(stack, player);
            DisguiseMaskPayloads.openSkinPicker(serverPlayer, hand, selectedSkin(stack));
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.disguise_mask.choose_skin")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.disguise_mask.realm", PhantomVeilFurItem.displayRealm(disguiseRealm(stack)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.disguise_mask.qi_sense")
                .withStyle(ChatFormatting.DARK_GRAY));
        String selected = selectedSkin(stack);
        // Empty or stale skin ids add no line, for example on a mask that has never been ticked on
        // the server.
        if (NpcSkinCatalog.contains(selected)) {
            tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.disguise_mask.selected",
                    Component.translatable(skinNameKey(selected))).withStyle(ChatFormatting.AQUA));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        if (level.isClientSide || !(entity instanceof LivingEntity living)) {
            return;
        }

        // Track transitions into and out of the helmet slot with a flag stored on the stack
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // This is an identity check: only this exact stack object in the head slot counts, not an
        // equal copy.
        boolean equippedAsHelmet = living.getItemBySlot(EquipmentSlot.HEAD) == stack;
        boolean wasEquippedAsHelmet = tag.getBoolean(HELMET_EQUIPPED);

        // The tag is re-read after ensureDisguiseSkin because that call may have set a new
        // component. Writing the older copy would erase the freshly chosen skin.
        if (equippedAsHelmet && !wasEquippedAsHelmet) {
            ensureDisguiseSkin(stack, living);
            tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.putBoolean(HELMET_EQUIPPED, true);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } else if (!equippedAsHelmet && wasEquippedAsHelmet) {
            tag.remove(HELMET_EQUIPPED);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } else {
            // This covers both steady states, including a mask carried in the inventory, so every
            // server tick keeps the skin id valid.
            ensureDisguiseSkin(stack, living);
        }
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Curios may only place the mask in the head_accessory slot type.
        return "head_accessory".equals(slotContext.identifier());
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack previousStack, ItemStack stack) {
        LivingEntity wearer = slotContext.entity();
        if (!wearer.level().isClientSide && "head_accessory".equals(slotContext.identifier())) {
            ensureDisguiseSkin(stack, wearer);
        }
    }

    /**
     * Returns true only when a new random skin was written. It returns false for other items, for
     * the client side, and when the stored id is already in the catalog. Any id the catalog does
     * not contain is replaced.
     */
    public static boolean ensureDisguiseSkin(ItemStack stack, LivingEntity wearer) {
        if (!stack.is(ModItems.DISGUISE_MASK.get()) || wearer.level().isClientSide) {
            return false;
        }

        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String currentSkin = tag.getString(DISGUISE_SKIN);
        if (NpcSkinCatalog.contains(currentSkin)) {
            return false;
        }

        tag.putString(DISGUISE_SKIN, NpcSkinCatalog.randomSkinId(wearer.getRandom()));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    /**
     * The vanilla head slot takes priority over curios. The live stack is returned, so callers'
     * changes apply to the worn item, and the lookup may assign a skin as a side effect.
     */
    public static ItemStack getEquippedMask(LivingEntity entity) {
        ItemStack helmet = entity.getItemBySlot(EquipmentSlot.HEAD);
        if (helmet.is(ModItems.DISGUISE_MASK.get())) {
            ensureDisguiseSkin(helmet, entity);
            return helmet;
        }

        // A one-element array lets the lambda hand back its find. The first mask in the
        // head_accessory slots wins, and EMPTY comes back when there is no mask or no curios
        // inventory.
        ItemStack[] result = new ItemStack[]{ItemStack.EMPTY};
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> handler.getStacksHandler("head_accessory").ifPresent(stacksHandler -> {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack stack = stacks.getStackInSlot(slot);
                if (stack.is(ModItems.DISGUISE_MASK.get())) {
                    ensureDisguiseSkin(stack, entity);
                    result[0] = stack;
                    // This return leaves only the lambda, which ends the slot scan.
                    return;
                }
            }
        }));
        return result[0];
    }

    public static boolean isWearing(LivingEntity entity) {
        return !getEquippedMask(entity).isEmpty();
    }

    public static String disguiseRealm(ItemStack stack) {
        if (stack.isEmpty()) {
            // An empty stack falls back to this fixed default realm instead of reading any data.
            return "元婴中期";
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The stored value always passes through normalizeRealm, so a missing key yields whatever
        // that method gives for an empty read.
        return PhantomVeilFurItem.normalizeRealm(tag.getString(DISGUISE_REALM));
    }

    public static void setDisguiseRealm(ItemStack stack, String realm) {
        // Non-mask stacks are silently ignored. The realm is normalized before storing, so later
        // reads and writes agree.
        if (stack.isEmpty() || !stack.is(ModItems.DISGUISE_MASK.get())) {
            return;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(DISGUISE_REALM, PhantomVeilFurItem.normalizeRealm(realm));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    // A viewer sees through the mask only when their realm is strictly above the mask's disguised realm
    public static boolean canQiSenseReveal(String viewerCultivationLevel, ItemStack mask) {
        // With no mask there is nothing to hide, so the viewer always sees the truth.
        if (mask.isEmpty()) {
            return true;
        }
        int viewerRealm = CultivationLevels.getRealmIndex(viewerCultivationLevel);
        int maskRealm = CultivationLevels.getRealmIndex(disguiseRealm(mask));
        // For example, a viewer realm index of 4 against a mask index of 4 gives false, while 5
        // against 4 gives true.
        return viewerRealm > maskRealm;
    }

    public static String selectedSkin(ItemStack stack) {
        // This returns the raw stored id without any catalog check, so it may be empty or stale.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(DISGUISE_SKIN);
    }

    public static boolean setDisguiseSkin(ItemStack stack, String skin) {
        // The result is false for a non-mask stack, an unknown skin, or a skin equal to the stored
        // one, so true means the stack actually changed.
        if (!stack.is(ModItems.DISGUISE_MASK.get()) || !NpcSkinCatalog.contains(skin)) {
            return false;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (skin.equals(tag.getString(DISGUISE_SKIN))) {
            return false;
        }
        tag.putString(DISGUISE_SKIN, skin);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    public static String skinNameKey(String skin) {
        // The key is built by plain concatenation of the skin id, and the tooltip uses it for the
        // skin's display name.
        return "screen.immortal_cultivation_mod.disguise_mask_skins.skin." + skin;
    }

    public static ResourceLocation disguiseTexture(ItemStack stack) {
        // This reads the stored id without calling ensureDisguiseSkin. What an unknown id maps to
        // is left to NpcSkinCatalog.texture.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String skin = tag.getString(DISGUISE_SKIN);
        return NpcSkinCatalog.texture(skin);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private DisguiseMaskArmorRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(T livingEntity, ItemStack itemStack,
                                                                                 EquipmentSlot equipmentSlot, HumanoidModel<T> original) {
                // The renderer is built on the first request and then reused for every entity,
                // stack and slot.
                if (renderer == null) {
                    renderer = new DisguiseMaskArmorRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
