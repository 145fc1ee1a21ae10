// Stand-in for Minecraft's MineshaftStructure: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class MineshaftStructure extends Structure {
    public enum Type {
        NORMAL, MESA;
        public static final Codec<Type> CODEC = Codec.STRING.xmap(name -> "mesa".equals(name) ? MESA : NORMAL, type -> type.name().toLowerCase(java.util.Locale.ROOT));
    }
    private final Type type;
    public MineshaftStructure(Structure.StructureSettings settings, Type type) { super(settings); this.type = type; }
    /**
     * Never finds a start, and type() is null; Minecraft's mineshaft searches for a start and
     * returns its registered structure type.
     */
    @Override public Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) { return Optional.empty(); }
    @Override public StructureType<?> type() { return null; }
}
