// Stand-in for PlayerAnimator's Event: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.core.impl.event;

import java.util.ArrayList;
import java.util.List;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    public void register(T listener) { listeners.add(listener); }
    public List<T> getListeners() { return listeners; }
}
