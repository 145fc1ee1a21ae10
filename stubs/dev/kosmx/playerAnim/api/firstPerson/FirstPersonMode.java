// Stand-in for PlayerAnimator's FirstPersonMode: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE(false), THIRD_PERSON_MODEL(true);

    private final boolean enabled;
    FirstPersonMode(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
