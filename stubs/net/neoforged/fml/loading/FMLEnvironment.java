// Stand-in for NeoForge's FMLEnvironment: only what this project calls, with plain behaviour.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Mutable, server by default; NeoForge's is final.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
