// Stand-in for GeckoLib's DataTicket: only what this project calls, with plain behaviour.
package software.bernie.geckolib.constant.dataticket;

public class DataTicket<D> {
    private final String id;
    public DataTicket(String id, Class<? extends D> objectType) { this.id = id; }
    public String id() { return id; }
}
