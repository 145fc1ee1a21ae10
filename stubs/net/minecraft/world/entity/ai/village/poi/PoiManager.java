// Stand-in for Minecraft's PoiManager: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }

    private final Map<BlockPos, BlockState> blocks;

    /** The points of interest of a level's blocks: each block whose state a registered PoiType matches. */
    public PoiManager(Map<BlockPos, BlockState> blocks) { this.blocks = blocks; }

    /** The points whose type passes the predicate within distance blocks of pos; no tickets are held, so occupancy filters nothing. */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance, Occupancy occupancy) {
        List<PoiRecord> out = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (e.getKey().distSqr(pos) > (double) distance * distance) continue;
            BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders()
                    .filter(h -> h.value().matchingStates().contains(e.getValue()) && typePredicate.test(h))
                    .findFirst().ifPresent(h -> out.add(new PoiRecord(e.getKey(), h)));
        }
        return out.stream();
    }
}
