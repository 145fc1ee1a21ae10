// Stand-in for NeoForge's FMLPaths: only what this project calls, with plain behaviour.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Resolved from the working directory here.
     */
    CONFIGDIR("run/config");

    private final String relative;
    FMLPaths(String relative) { this.relative = relative; }
    public Path get() { return Path.of("").toAbsolutePath().resolve(relative); }
}
