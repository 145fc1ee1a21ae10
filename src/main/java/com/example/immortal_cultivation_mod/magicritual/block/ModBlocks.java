/*
 * Deferred register for the formation blocks: the center, circle cells, combo marker, spirit ore
 * and spirit vein center. Each supplier builds its block only when the registry event fires, and
 * none exist until register is given the mod bus. These blocks get no item forms here.
 */
package com.example.immortal_cultivation_mod.magicritual.block;

import com.example.immortal_cultivation_mod.magicritual.block.custom.ComboBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.SpiritVeinCenterBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The blocks of the formation part: the formation center, the drawn circle cells, the combo marker
 * and the spirit vein.
 */
public class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("immortal_cultivation_mod");

    /**
     * Hardness 3 and resistance 6, with noOcclusion so neighbouring faces still render next to it.
     */
    public static final DeferredBlock<MagicCenterBlock> MAGIC_CENTER_BLOCK = BLOCKS.register("magic_center_block",
            () -> new MagicCenterBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 6.0F)
                    .sound(SoundType.STONE).noOcclusion()));
    /**
     * No collision and instant breaking make circle cells walk-through floor marks; every state
     * emits light level 7.
     */
    public static final DeferredBlock<MagicCircleBlock> MAGIC_CIRCLE_BLOCK = BLOCKS.register("magic_circle_block",
            () -> new MagicCircleBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion().instabreak()
                    .lightLevel(state -> 7)));
    /**
     * Same walk-through, instantly broken properties as the circle cells, but without light.
     */
    public static final DeferredBlock<ComboBlock> COMBO_BLOCK = BLOCKS.register("combo_block",
            () -> new ComboBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion().instabreak()));
    /**
     * Plain ore block that drops its loot only when mined with the correct tool and emits light
     * level 5.
     */
    public static final DeferredBlock<Block> SPIRIT_ORE = BLOCKS.register("spirit_ore",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 3.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE).lightLevel(state -> 5)));
    /**
     * Hardness 5 and blast resistance 1200, so ordinary explosions do not break it; emits light
     * level 12.
     */
    public static final DeferredBlock<SpiritVeinCenterBlock> SPIRIT_VEIN_CENTER = BLOCKS.register("spirit_vein_center",
            () -> new SpiritVeinCenterBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DIAMOND).strength(5.0F, 1200.0F)
                    .sound(SoundType.AMETHYST).lightLevel(state -> 12)));

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
