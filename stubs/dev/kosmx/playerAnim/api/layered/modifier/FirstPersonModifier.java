// Stand-in for PlayerAnimator's FirstPersonModifier: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

public class FirstPersonModifier extends AbstractModifier {
    public enum FirstPersonConfigEnum { ENABLE_BOTH_ARMS, ONLY_RIGHT_ARM_AND_ITEM }

    private FirstPersonMode currentFirstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfigEnum currentFirstPersonConfig = FirstPersonConfigEnum.ENABLE_BOTH_ARMS;

    public void setCurrentFirstPersonMode(FirstPersonMode mode) { this.currentFirstPersonMode = mode; }
    /**
     * Never read here; PlayerAnimator uses it to pick which arms render in first person.
     */
    public void setCurrentFirstPersonConfig(FirstPersonConfigEnum config) { this.currentFirstPersonConfig = config; }
    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) { return currentFirstPersonMode; }
}
