// Stand-in for NeoForge's RegisterGameTestsEvent: records the game-test holder classes registered into it.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final List<Class<?>> classes = new ArrayList<>();

    public void register(Class<?> testClass) { if (!classes.contains(testClass)) classes.add(testClass); }
    public List<Class<?>> getClasses() { return Collections.unmodifiableList(classes); }
}
