// Stand-in for Minecraft's Player: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import top.theillusivec4.curios.api.CuriosApi;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.getId() != null) setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    /**
     * Fewer attributes than Minecraft's Player, which also registers luck and block interaction
     * range, among others.
     */
    public static AttributeSupplier.Builder createAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.1D).add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE); }

    public GameProfile getGameProfile() { return gameProfile; }
    /** The inventory (stacks by container slot) and the Curios inventory are saved and loaded with the player. */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // Unlike Minecraft's, abilities, food data and experience are not saved.
        super.addAdditionalSaveData(tag);
        ListTag items = new ListTag();
        // Slots are container indexes 0 to 40; Minecraft's saves armor as 100 to 103 and offhand
        // as 150.
        for (int i = 0; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) { CompoundTag item = (CompoundTag) inventory.getItem(i).save(registryAccess()); item.putByte("Slot", (byte) i); items.add(item); }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        CuriosApi.getCuriosInventory(this).ifPresent(curios -> tag.put("curios:inventory", curios.writeTag()));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Inventory", Tag.TAG_LIST)) {
            inventory.clearContent();
            for (Tag item : tag.getList("Inventory", Tag.TAG_COMPOUND)) inventory.setItem(((CompoundTag) item).getByte("Slot") & 255, ItemStack.parseOptional(registryAccess(), (CompoundTag) item));
            inventory.selected = tag.getInt("SelectedItemSlot");
        }
        if (tag.contains("curios:inventory", Tag.TAG_COMPOUND)) CuriosApi.getCuriosInventory(this).ifPresent(curios -> curios.readTag(tag.getCompound("curios:inventory")));
    }
    public Inventory getInventory() { return inventory; }
    @Override public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) { return switch (slot.getType()) { case HAND -> slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0); case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex()); default -> ItemStack.EMPTY; }; }
    @Override public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) { switch (slot.getType()) { case HAND -> { if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack); else inventory.offhand.set(0, stack); } case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack); default -> {} } }
    @Override protected void hurtArmor(net.minecraft.world.damagesource.DamageSource source, float amount) { if (amount <= 0.0F) return; for (int i = 0; i < inventory.armor.size(); i++) { ItemStack s = inventory.armor.get(i); if (s.getItem() instanceof net.minecraft.world.item.ArmorItem && s.canBeHurtBy(source)) s.hurtAndBreak((int) Math.max(1.0F, amount / 4.0F), this, net.minecraft.world.entity.EquipmentSlot.values()[2 + i]); } }
    /**
     * Fixed at standing height; Minecraft's changes with pose, such as sneaking or swimming.
     */
    @Override public float getEyeHeight() { return 1.62F; }
    @Override public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Always false here; in Minecraft it follows the game mode.
     */
    public boolean isCreative() { return false; }
    public boolean isFakePlayer() { return false; }
    @Override public boolean isSpectator() { return false; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public void onUpdateAbilities() {}
    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {}
    /**
     * Does nothing here; Minecraft's puts the shield on cooldown.
     */
    public void disableShield() {}
    public void displayClientMessage(Component message, boolean actionBar) {}
    private int containerCounter;
    public void closeContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }
    /** On the server the provider's menu becomes the open one, under the next container id. */
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, null); }
    /** The joined player's client opens the screen registered for the menu's type, over a menu made from the data written for it. */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (level().isClientSide) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // Minecraft sends the menu by packet; here the client's screen is made by a direct call.
        if (this == net.neoforged.neoforge.network.PacketDistributor.getCurrentServerPlayer()) {
            net.minecraft.network.RegistryFriendlyByteBuf data = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level().registryAccess());
            if (extraDataWriter != null) extraDataWriter.accept(data); else provider.writeClientSideData(menu, data);
            net.minecraft.client.gui.screens.MenuScreens.create(menu.getType(), containerCounter, provider.getDisplayName(), data);
            // A data slot's value reaches the client's menu of the same id as the game's packet carries it, in 16 bits.
            menu.setSynchronizer((synced, id, value) -> {
                Player client = net.minecraft.client.Minecraft.getInstance().player;
                if (client != null && client.containerMenu.containerId == synced.containerId) client.containerMenu.setData(id, (short) value);
            });
        }
        return OptionalInt.of(containerCounter);
    }
    /**
     * The includeThrowerName flag is ignored and the item gets no throw motion or pickup delay,
     * unlike Minecraft's.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { if (stack.isEmpty()) return null; ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack); item.setThrower(this); if (!level().isClientSide) level().addFreshEntity(item); return item; }
    public boolean canHarmPlayer(Player other) { return true; }
    @Override public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) { return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }
    /** A right-click on an entity: the game's event, then the entity's own interaction. */
    public net.minecraft.world.InteractionResult interactOn(Entity target, net.minecraft.world.InteractionHand hand) {
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : target.interact(this, hand);
    }
    /** On the server a sneaking rider gets off its mount. */
    @Override public void tick() { if (!level().isClientSide && isShiftKeyDown() && isPassenger()) { stopRiding(); setShiftKeyDown(false); } NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this)); super.tick(); NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this)); }
    /**
     * Only the event and a hit of the attack damage attribute; Minecraft's also applies crits,
     * knockback, sweeps and enchantments.
     */
    public void attack(Entity target) { if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return; target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE)); }
    /**
     * Always full strength; Minecraft's recovers with time since the last swing.
     */
    public float getAttackStrengthScale(float adjustTicks) { return 1.0F; }
    /**
     * Does nothing; Minecraft's adds to food exhaustion.
     */
    public void causeFoodExhaustion(float exhaustion) {}
    public double blockInteractionRange() { return 4.5D; }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) { Vec3 eye = getEyePosition(partialTicks); return level().clip(new ClipContext(eye, eye.add(getViewVector(partialTicks).scale(hitDistance)), ClipContext.Block.OUTLINE, hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this)); }
}
