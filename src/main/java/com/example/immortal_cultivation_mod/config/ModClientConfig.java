/*
 * Defines the client config spec with two mouse-wheel toggles in a "controls" section, read
 * through getters. The external-qi toggle can be changed in game and written back to the config
 * file.
 */
package com.example.immortal_cultivation_mod.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLE_JINDAN_FLIGHT_MOUSE_WHEEL;
    public static final ModConfigSpec.BooleanValue ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL;

    static {
        // Both values must be defined before build(), because SPEC is built from everything the
        // builder has collected.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("controls");
        ENABLE_JINDAN_FLIGHT_MOUSE_WHEEL = builder
                .comment("Allow the mouse wheel to change Golden Core flight speed while actively flying.")
                .define("enableGoldenCoreFlightMouseWheel", true);
        ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL = builder
                .comment("Allow the mouse wheel to change external Qi size while holding a weapon.")
                .define("enableExternalQiSizeMouseWheel", true);
        builder.pop();
        SPEC = builder.build();
    }

    private ModClientConfig() {}

    public static boolean enableJindanFlightMouseWheel() {
        return ENABLE_JINDAN_FLIGHT_MOUSE_WHEEL.get();
    }

    public static boolean enableExternalQiSizeMouseWheel() {
        return ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL.get();
    }

    /** Changes the preference and saves it to the client config file. */
    public static void setExternalQiSizeMouseWheel(boolean enabled) {
        ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL.set(enabled);
        // Without save() the change would last only for this session.
        SPEC.save();
    }
}
