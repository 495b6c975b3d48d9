package dallerix.heatcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicInteger;

import dallerix.heatcontrol.heat.heatActivity;
import dallerix.heatcontrol.heat.heatCon;
import dallerix.heatcontrol.heat.heatServiceBase;

/** heatService with its own connection, and the base activities that bind it. */
public class heatServiceTest extends AppTestBase {

    /**
     * The controller is kept so that a test can unbind and destroy the service through it.
     */
    private ServiceController<heatService> service;

    private heatService startService() throws Exception {
        standIn("secret", REGISTERS);
        pump.start();
        // The service is only created; the tests bind it by calling onBind themselves.
        service = Robolectric.buildService(heatService.class).create();
        return service.get();
    }

    @Test
    public void boundClientGetsThePumpsEventsUntilItUnbinds() throws Exception {
        heatService heat = startService();
        AtomicInteger events = new AtomicInteger();
        iHeatListner client = new iHeatListner() {
            @Override public void handleEvent(Object event, PumpHandleType typ) {
                // Only handleEvent calls are counted, not other handle types.
                if (typ == PumpHandleType.handleEvent) events.incrementAndGet();
            }
            @Override public void reset() {}
        };
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), heatService.class);
        heat.onBind(bind);
        heat.setInterface(client);
        waitFor("sensor data", () -> events.get() > 0);

        heatCon first = heat.getHeat();
        // restartHeat builds a new heatCon, and events must start again on the new one.
        heat.restartHeat();
        assertNotSame(first, heat.getHeat());
        int before = events.get();
        waitFor("sensor data again", () -> events.get() > before);

        service.unbind();
        // One event may already be on its way when the client unbinds, so one extra is allowed.
        int after = events.get() + 1;   // one may be on its way
        // The wait gives the pump time to answer again, so a listener that was still attached
        // would show more than that one extra event.
        Thread.sleep(2500);
        assertTrue(events.get() <= after);

        heatCon last = heat.getHeat();
        service.destroy();
        // Destroying the service clears localPump on the connection that was current.
        assertNull(last.localPump);
    }

    @Test
    public void baseActivitiesBindTheServiceAndRegisterThemselves() throws Exception {
        heatService heat = startService();
        IBinder binder = heat.onBind(new Intent());
        // Robolectric hands the service's own binder to any activity that binds heatService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), heatService.class), binder);

        ActivityController<heatActivity> screen = Robolectric.buildActivity(heatActivity.class).setup();
        heatActivity activity = screen.get();
        waitFor("heatActivity as the listener", () -> heat.getHeat().getEvtDelegate() == activity);
        // leaving unbinds (and the service detaches it); coming back binds and registers again
        screen.pause().stop();
        // The service's unbind step is run by hand so that the activity is detached before it
        // binds again.
        heat.onUnbind(null);
        screen.restart().start().resume();
        waitFor("heatActivity as the listener again", () -> heat.getHeat().getEvtDelegate() == activity);

        heatServiceBase base = Robolectric.buildActivity(heatServiceBase.class).create().get();
        // Bound is called directly on an activity that is only created.
        base.Bound();
        waitFor("heatServiceBase as the listener", () -> heat.getHeat().getEvtDelegate() == base);
        assertSame(base, heat.getHeat().getEvtDelegate());
    }
}
