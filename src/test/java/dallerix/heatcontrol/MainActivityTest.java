/*
 * Drives MainActivity through Robolectric from the connection form to the drawer items, the
 * parameter page and the activity's life cycle. Each test starts the app through AppTestBase, taps
 * views or drawer items, and then idles the main looper until the header, the app's objects or the
 * registers and parameters of PumpStandIn show the expected result. Writes are checked at the
 * served pump, so each one covers the way from the tap to the wire.
 */
package dallerix.heatcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;

import dallerix.heatcontrol.heat.Pump;
import dallerix.heatcontrol.heat.heatCon;
import stubs.PumpStandIn;

/** The connection form, the drawer and its items, and leaving and coming back. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartOpensTheFormWithOkOnlyAndOkSavesAndConnects() throws Exception {
        // No settings are saved, but pump is set, so start() serves it even though nothing points
        // at it yet.
        pump = new PumpStandIn(0, "user", "secret", 447);
        start();
        AlertDialog form = dialog();
        assertTrue(form.isShowing());
        // On a first start the form hides its cancel button, so only OK can leave it.
        assertEquals(View.GONE, form.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ((EditText) form.findViewById(R.id.email)).setText("user");
        ((EditText) form.findViewById(R.id.password)).setText("secret");
        ((EditText) form.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.port)).setText(String.valueOf(pump.port()));
        ((EditText) form.findViewById(R.id.device)).setText("447");
        // OK saves all five fields before the app connects with them.
        click(form.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("user", prefs().getString("login", null));
        assertEquals("secret", prefs().getString("password", null));
        assertEquals("127.0.0.1", prefs().getString("host", null));
        assertEquals(pump.port(), prefs().getInt("port", 0));
        assertEquals(447, prefs().getInt("device", 0));
        // The header pads the device number to five digits, so 447 shows as 00447.
        waitFor("the pump's number", () -> activity.txPumpNumber.getText().toString().equals("00447"));
    }

    @Test
    public void firstFormOpensAgainOnAnEmptyDeviceAndOnceDismissedTheParameterItemsDoNothing() {
        // pump stays null here, so start() serves nothing and stop() closes nothing.
        start();
        AlertDialog form = dialog();
        ((EditText) form.findViewById(R.id.email)).setText("user");
        ((EditText) form.findViewById(R.id.device)).setText("");
        // With the device empty, OK saves nothing and opens a new form that keeps the typed login.
        click(form.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(prefs().contains("login"));
        assertNotSame(form, dialog());
        assertTrue(dialog().isShowing());
        assertEquals("user", text(dialog().getWindow().getDecorView(), R.id.email));

        // After cancelling there is no connection, so each of the three parameter items must
        // return without creating one.
        dialog().cancel();
        for (int item : new int[]{R.id.nav_125, R.id.nav_41, R.id.nav_1}) choose(item);
        assertNull(activity.heat);
    }

    @Test
    public void connectionFormShowsMoreFillsDefaultsAndCancelSavesNothing() throws Exception {
        // Saved settings exist, so no form opens on start. This form comes from nav_connect and
        // has a visible cancel button.
        standIn("secret");
        start();
        choose(R.id.nav_connect);
        AlertDialog form = dialog();
        assertEquals(View.VISIBLE, form.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("user", text(form.getWindow().getDecorView(), R.id.email));
        View more = form.findViewById(R.id.llMore);
        assertEquals(View.GONE, more.getVisibility());
        // The more button shows the host, port and default fields and hides itself.
        click(form.findViewById(R.id.btnmore));
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.btnmore).getVisibility());
        // The default button overwrites host and port with values that differ from the saved ones.
        click(form.findViewById(R.id.btnDefault));
        assertEquals("203.0.113.10", text(more, R.id.host));
        assertEquals("4002", text(more, R.id.port));
        // Cancel keeps the saved host and port even though the fields now show the defaults.
        click(form.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("127.0.0.1", prefs().getString("host", null));
        assertEquals(pump.port(), prefs().getInt("port", 0));
    }

    @Test
    public void parameterPageListsTheVisibleParametersAndPlusWritesToThePump() throws Exception {
        connect();
        choose(R.id.nav_params);
        // Choosing nav_params adds the parameter page as the pager's third page, index 2.
        assertEquals(2, activity.pager.getCurrentItem());
        RecyclerView list = (RecyclerView) activity.paramFragment.getView();
        // Three visible parameters are listed, and the first row is parameter 2.
        waitFor("the parameter rows", () -> list.getChildCount() == 3);
        View row = list.getChildAt(0);
        assertEquals("Уставка температуры отопления", text(row, R.id.textName));
        assertEquals("2:", text(row, R.id.textNumber));
        assertEquals("10", text(row, R.id.textMin));
        assertEquals("60", text(row, R.id.textMax));
        assertEquals("°C", text(row, R.id.textQty));
        // Tapping the value shows the parameter's description in a snackbar.
        click(row.findViewById(R.id.textValue));
        assertEquals("Температура, которую насос держит по датчику регулирования", snackbar(row));
        // 0 from the pump, +1 is held at the minimum
        click(row.findViewById(R.id.btnParamInc));
        // The row shows the clamped value at once. The two waits then check that the write reached
        // the pump and that the list shows it after the pump answers.
        assertEquals("10", text(row, R.id.textValue));
        waitFor("parameter 2 at the pump", () -> pump.param(2) == 10);
        waitFor("the value shown", () -> text(list.getChildAt(0), R.id.textValue).equals("10"));

        // A second choice of nav_params removes the page again, leaving two pages in both the
        // fragment list and the adapter.
        choose(R.id.nav_params);
        assertEquals(2, activity.pagerFrag.size());
        assertEquals(2, activity.pagerAdapter.getCount());
    }

    @Test
    public void drawerPicksOfParameters125And41ReachThePump() throws Exception {
        connect();
        choose(R.id.nav_125);
        // Item 0 is marked active because parameter 125 starts at 0. Tapping item 3 writes 3.
        assertEquals("Автоматический (активно)", dialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog()).clickOnItem(3);
        waitFor("parameter 125 at the pump", () -> pump.param(125) == 3);

        // 41 = 1: the preset moves from the house tile to the feed tile
        choose(R.id.nav_41);
        // Item 1 writes 1 to parameter 41.
        shadowOf(dialog()).clickOnItem(1);
        waitFor("parameter 41 at the pump", () -> pump.param(41) == 1);
        // pagerFrag.get(0) is the main page. Its grid holds the tiles in MainContent order, so
        // index 2 is feed and index 0 is house.
        GridView grid = activity.pagerFrag.get(0).getView().findViewById(R.id.gridview);
        waitFor("the feed preset", () -> grid.getChildAt(2).findViewById(R.id.textPreset).getVisibility() == View.VISIBLE
                && grid.getChildAt(0).findViewById(R.id.textPreset).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void modeDialogWritesParameter1OnOkOnly() throws Exception {
        connect();
        choose(R.id.nav_1);
        AlertDialog modes = dialog();
        // When the dialog opens, the off image is drawn at full image alpha, 255.
        assertEquals(255, ((ImageView) modes.findViewById(R.id.imageOff)).getImageAlpha());
        // Heat and boiler are both selected. The last tap names its mode in a snackbar, and the
        // off image is dimmed to 0.2.
        click(modes.findViewById(R.id.imageHeat));
        click(modes.findViewById(R.id.imageBoiler));
        assertEquals("Соленоид 1 - Котел 1 Нагрев воды", snackbar(modes.findViewById(R.id.imageBoiler)));
        assertEquals(0.2f, modes.findViewById(R.id.imageOff).getAlpha(), 0);
        click(modes.getButton(DialogInterface.BUTTON_POSITIVE));
        // OK writes the selected modes as one value, so heat and boiler together give 0x05.
        waitFor("parameter 1 at the pump", () -> pump.param(1) == 0x05);

        choose(R.id.nav_1);
        modes = dialog();
        // Reopened, the dialog shows both written modes at full alpha.
        assertEquals(1f, modes.findViewById(R.id.imageBoiler).getAlpha(), 0);
        assertEquals(1f, modes.findViewById(R.id.imageHeat).getAlpha(), 0);
        assertEquals(255, ((ImageView) modes.findViewById(R.id.imageHeat)).getImageAlpha());
        click(modes.findViewById(R.id.imageCoolActive));
        // Cool-active is tapped and then cancelled, so the local parameter 1 keeps 0x05.
        click(modes.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(0x05, activity.heat.localPump.getParamByIndex(1).getValue().intValue());
    }

    @Test
    public void menuImageOpensTheDrawerAndBackClosesIt() throws Exception {
        standIn("secret");
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides only while step() draws the window, which is why the test waits for
        // it.
        click(activity.imgMenu);
        waitFor("the open drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer instead of finishing the activity.
        activity.onBackPressed();
        waitFor("the closed drawer", () -> !drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingClosesTheConnectionAndComingBackReconnectsWithTheStoredPermission() throws Exception {
        connect();
        // After login the permission is stored in the settings as "Uo", and the next connection
        // reads it from there.
        waitFor("the stored permission", () -> "Uo".equals(prefs().getString("perm", null)));
        heatCon first = activity.heat;
        // Pause and resume keep the same connection. Stop drops it and clears its pump.
        controller.pause().resume();
        assertSame(first, activity.heat);
        controller.pause().stop();
        assertNull(activity.heat);
        assertNull(first.localPump);

        // Coming back builds a new connection whose pump starts with the stored permission but
        // marked as not yet received, until its own login completes.
        controller.restart().start().resume();
        Pump second = activity.heat.localPump;
        assertEquals("Uo", second.Login.perm);
        assertFalse(second.Login.permissionRecieved);
        waitFor("the new login", () -> second.Login.permissionRecieved);
    }
}
