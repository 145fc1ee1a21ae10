// Stand-in for Curios's ICurio: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api.type.capability;

public interface ICurio {
    /**
     * Lacks Curios's ALWAYS_DROP and DESTROY.
     */
    enum DropRule { DEFAULT, ALWAYS_KEEP }
}
