/*
 * A GeckoLib block entity that plays a looping idle animation for models named after their block.
 * It also keeps an optional stele spell id. setSteleSpellId marks the entity dirty and sends a
 * block update. The update packet carries getUpdateTag, which includes the id, so clients learn of
 * changes. saveAdditional and loadAdditional write and read the same "SteleSpell" key to and from
 * NBT.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Render carrier for GeckoLib block models; the model is named after the block's registry path.
 * Dunwu steles also keep the spell they teach.
 */
public class GeoRockBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Each instance has its own cache, which holds GeckoLib's per-block animation state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * An empty string means no spell. The field is never null, because the setter and
     * loadAdditional both produce a non-null string.
     */
    private String steleSpellId = "";

    public GeoRockBlockEntity(BlockPos pos, BlockState state) {
        // The public constructor always uses the GEO_ROCK type. The protected one lets subclasses
        // register under their own type.
        this(ModBlockEntities.GEO_ROCK.get(), pos, state);
    }

    protected GeoRockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public String modelName() {
        // Only the registry path is used, so blocks with the same path in different namespaces
        // would share a model name.
        return BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
    }

    public String steleSpellId() {
        return steleSpellId;
    }

    public void setSteleSpellId(String spellId) {
        // Null is stored as empty, so the isEmpty checks in saving and syncing never meet null.
        steleSpellId = spellId == null ? "" : spellId;
        setChanged();
        if (level != null) {
            // Flag 3 means neighbour updates plus sending to clients. The old and new states are
            // the same because only the entity's data changed, but the call still makes clients
            // fetch the update packet.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty id writes no key at all, so blocks without a spell save nothing extra.
        if (!steleSpellId.isEmpty()) tag.putString("SteleSpell", steleSpellId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // CompoundTag.getString returns "" for a missing key, so a tag without the key restores
        // the no-spell state.
        steleSpellId = tag.getString("SteleSpell");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        if (!steleSpellId.isEmpty()) tag.putString("SteleSpell", steleSpellId);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients receive the spell id along with the
        // base data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition of 0 ticks starts the idle loop at once. setAndContinue keeps it playing on
        // every animation pass.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
