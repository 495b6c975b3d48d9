package dallerix.heatcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.PumpStandIn;

/**
 * Starts MainActivity as the launcher does, against the pump stand-in of stubs/ on a free
 * loopback port, and waits for the app by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PumpStandIn pump;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** A stand-in that takes login "user" and password "secret", and settings that point at it. */
    protected void standIn(String password, String... registers) throws IOException {
        pump = new PumpStandIn(0, "user", "secret", 447, registers);
        prefs().edit().putString("login", "user").putString("password", password)
                .putString("host", "127.0.0.1").putInt("device", 447).putInt("port", pump.port()).commit();
    }

    /** Outdoor -5, house 21.5, circuit 1 out 10 and in 15, no evaporator sensor (-64), feed 35,
     *  circuit 2 out 40, boiler 48 °C (1/16 °C), pressures 3 and 20 bar, ERV at 37 %, pump state 2
     *  (working). */
    static final String[] REGISTERS = {"0x00=-80", "0x01=344", "0x02=160", "0x03=240", "0x04=-1024", "0x05=560",
            "0x06=640", "0x07=768", "0x10=48", "0x11=320", "0x44=37", "0x60=2"};

    /** Starts the app against a stand-in with REGISTERS and the given ones, and waits for the first
     *  sensor data, which the app asks for only once every parameter has been read. */
    protected void connect(String... registers) throws IOException {
        String[] all = java.util.Arrays.copyOf(REGISTERS, REGISTERS.length + registers.length);
        System.arraycopy(registers, 0, all, REGISTERS.length, registers.length);
        standIn("secret", all);
        start();
        waitFor("the pump's data", () -> activity.txTime.getText().length() > 0);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE);
    }

    /** The stand-in serves before the app starts, as on a start with saved settings. */
    protected MainActivity start() {
        if (pump != null) pump.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Idles the main looper, drawing the window so that layouts and the drawer move, until the
     *  condition holds; fails after ten seconds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            step();
        }
    }

    protected void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        if (activity != null && !activity.isDestroyed()) {
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() > 0)
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A tap, and what it posts (a dialog button posts its listener). */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown in the window of the view. */
    protected static String snackbar(View inWindow) {
        shadowOf(Looper.getMainLooper()).idle();
        return text(inWindow.getRootView(), R.id.snackbar_text);
    }

    /** A drawer item, chosen through the navigation menu as a tap on it does. */
    protected void choose(int item) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() throws IOException {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (pump != null) pump.close();
    }
}
