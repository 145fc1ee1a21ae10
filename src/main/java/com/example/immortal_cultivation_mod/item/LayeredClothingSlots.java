/*
 * Holds the string keys that name three layered clothing slots: head accessory, inner clothes and
 * outer clothes. The private constructor means it is never instantiated.
 */
package com.example.immortal_cultivation_mod.item;

public final class LayeredClothingSlots {
    public static final String HEAD_ACCESSORY = "head_accessory";
    public static final String INNER_CLOTHES = "inner_clothes";
    public static final String OUTER_CLOTHES = "outer_clothes";

    private LayeredClothingSlots() {
    }
}
