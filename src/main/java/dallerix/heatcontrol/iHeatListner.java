/*
 * Callback contract for connection events: handleEvent takes a payload and its PumpHandleType;
 * reset runs when a connection stops.
 */
package dallerix.heatcontrol;

public interface iHeatListner {

    public enum PumpHandleType
    {
    handleEvent,
    handleState,
    handleParam,
    handleInfo,
    handleTerminate,
    handlePumpInfo,// информация об контроллере пришла
    }

    public void handleEvent(Object event, PumpHandleType typ);
    public void reset();
}
