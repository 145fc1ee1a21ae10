/*
 * Sets the mod up at load time and offers a way to lift the upper clamp on two vanilla attributes.
 * The constructor runs once, when NeoForge builds the mod. It hands each content register and both
 * config specs to the mod bus. The two public raise methods are separate static helpers that the
 * constructor does not call. They change the shared vanilla attribute object in place through
 * reflection, so one call affects every entity that uses that attribute.
 */
package com.example.immortal_cultivation_mod;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attribute.ModAttributes;
import com.example.immortal_cultivation_mod.client.ModClientModBusEvents;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.item.ModArmorMaterials;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ModTabs;
import com.example.immortal_cultivation_mod.screen.ModScreens;
import com.example.immortal_cultivation_mod.worldgen.ModFeatures;
import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.fate.FateLootCondition;
import com.example.immortal_cultivation_mod.item.FateSpellScrollItems;
import com.example.immortal_cultivation_mod.item.ModRecipeSerializers;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.sound.ModSounds;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Field;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import org.slf4j.Logger;

/**
 * The mod's entry point: NeoForge constructs it with the mod bus, and it attaches every deferred
 * register and config spec of the mod to that bus.
 */
@Mod(ImmortalCultivationMod.MOD_ID)
public class ImmortalCultivationMod {
    public static final String MOD_ID = "immortal_cultivation_mod";
    /**
     * Only raiseAttributeLimit uses this logger, to report a failed reflective write.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Realm health and armor go far past the vanilla caps (1024 and 30). */
    private static final double RAISED_ATTRIBUTE_LIMIT = 1_000_000.0D;

    /**
     * Each register(modEventBus) call only subscribes a deferred register to the bus. The entries
     * are created later, when the bus fires its registration events, not during this constructor.
     */
    public ImmortalCultivationMod(IEventBus modEventBus, ModContainer modContainer) {
        ModAttachments.register(modEventBus);
        ModAttributes.register(modEventBus);
        ModSounds.register(modEventBus);
        ModArmorMaterials.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModEntities.register(modEventBus);
        ModEffects.register(modEventBus);
        ModScreens.register(modEventBus);
        ModFeatures.register(modEventBus);
        ModTabs.register(modEventBus);
        // These registers share simple names with the imported ModBlocks, ModItems,
        // ModBlockEntities and ModEffects, so they are written with full names.
        com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.register(modEventBus);
        com.example.immortal_cultivation_mod.magicritual.item.ModItems.register(modEventBus);
        com.example.immortal_cultivation_mod.magicritual.block.custom.ModBlockEntities.register(modEventBus);
        com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.register(modEventBus);
        com.example.immortal_cultivation_mod.magicritual.poi.ModPoiTypes.register(modEventBus);
        ModParticles.register(modEventBus);
        FateSpellScrollItems.register(modEventBus);
        // These two classes expose their deferred register as a field and have no register(bus)
        // helper, so the field is registered directly.
        ModRecipeSerializers.RECIPE_SERIALIZERS.register(modEventBus);
        FateLootCondition.TYPES.register(modEventBus);
        // Client bus listeners are attached only on the physical client, so a dedicated server
        // never loads the client-side event class.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ModClientModBusEvents.register(modEventBus);
        }
        // The SERVER spec belongs to each world, while the CLIENT spec stays local to the game
        // install.
        modContainer.registerConfig(ModConfig.Type.SERVER, ModServerConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ModClientConfig.SPEC);
    }

    /**
     * Safe to call repeatedly: after the first successful raise, the early return in
     * raiseAttributeLimit makes later calls do nothing.
     */
    public static void raiseMaxHealthAttributeLimit() {
        raiseAttributeLimit(Attributes.MAX_HEALTH);
    }

    public static void raiseArmorAttributeLimit() {
        raiseAttributeLimit(Attributes.ARMOR);
    }

    /** Lifts a ranged attribute's upper clamp so that base values above it are kept. */
    private static void raiseAttributeLimit(Holder<Attribute> attribute) {
        // Returns early for a non-ranged attribute or one whose cap is already high enough. For
        // example, max health with a cap of 1024 goes on to be raised, and a second call then sees
        // 1,000,000 and stops here.
        if (!(attribute.value() instanceof RangedAttribute ranged) || ranged.getMaxValue() >= RAISED_ATTRIBUTE_LIMIT) {
            return;
        }
        try {
            // The private field is looked up by name at runtime. If no field has that name, the
            // NoSuchFieldException is a ReflectiveOperationException and lands in the catch below.
            Field maxValue = RangedAttribute.class.getDeclaredField("maxValue");
            // The field is not public, so access checks must be switched off before it can be
            // written.
            maxValue.setAccessible(true);
            maxValue.setDouble(ranged, RAISED_ATTRIBUTE_LIMIT);
        } catch (ReflectiveOperationException e) {
            // On failure the attribute keeps its old cap, so stored values above it are still
            // clamped down.
            LOGGER.warn("Could not raise the limit of attribute {}", attribute, e);
        }
    }
}
