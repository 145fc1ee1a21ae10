// Stand-in for DataFixerUpper's Type: only what this project calls, with plain behaviour.
package com.mojang.datafixers.types;

/**
 * No members here, unlike DataFixerUpper's Type.
 */
public abstract class Type<A> {
}
