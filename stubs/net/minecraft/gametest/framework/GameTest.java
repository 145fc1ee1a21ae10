// Stand-in for Minecraft's @GameTest: the attributes this project sets.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation has no rotationSteps or attempts attributes; Minecraft's annotation has both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";
    String templateNamespace() default "minecraft";
    int timeoutTicks() default 100;
    String batch() default "defaultBatch";
    boolean required() default true;
    long setupTicks() default 0L;
}
