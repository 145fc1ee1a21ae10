// Stand-in for Minecraft's RegistrationInfo: only what this project calls, with plain behaviour.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

public record RegistrationInfo(Object knownPackInfo, Lifecycle lifecycle) {
    /**
     * Null pack info, where Minecraft uses an empty Optional.
     */
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(null, Lifecycle.stable());
}
