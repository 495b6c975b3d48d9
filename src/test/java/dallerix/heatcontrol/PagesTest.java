/*
 * Checks what the header, the main page and the info page show for the registers of PumpStandIn,
 * and that taps on them write parameters and outlet registers back to the pump. Most tests call
 * connect, sometimes with extra registers, and then idle the looper until the views show the
 * expected text. One test hands a Pump to pages built by hand before their views exist.
 */
package dallerix.heatcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import dallerix.heatcontrol.fragments.InfoFragment;
import dallerix.heatcontrol.fragments.mainFragment;
import dallerix.heatcontrol.heat.Pump;

/** The header, the main page and the info page against the pump stand-in. */
public class PagesTest extends AppTestBase {

    @Test
    public void connectFillsTheHeaderFromThePump() throws Exception {
        connect();
        waitFor("the pump's number", () -> activity.txPumpNumber.getText().toString().equals("00447"));
        // The firmware reads 03.21, and the state line starts with the working label, matching
        // pump state 2, followed by a running time.
        waitFor("the firmware", () -> activity.txFirmware.getText().toString().equals("03.21"));
        assertTrue(activity.txState.getText().toString().startsWith("Работа : 00:00:"));
        // The clock starts with today's date, so its first ten characters are compared in the
        // dd.MM.yyyy form.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today, activity.txTime.getText().toString().substring(0, 10));
    }

    @Test
    public void wrongPasswordShowsTheLoginFailStateInRed() throws Exception {
        // The saved password is not the one the pump accepts, so login fails and the state line
        // shows the failure text in red.
        standIn("wrong");
        start();
        waitFor("the login-fail state", () -> activity.txState.getText().toString()
                .equals("Неверное имя пользователя или пароль"));
        assertEquals(Color.RED, activity.txState.getCurrentTextColor());
    }

    @Test
    public void mainPageShowsTheTilesAndWritesPresets() throws Exception {
        connect("0x40=0x42");
        View main = activity.pagerFrag.get(0).getView();
        GridView grid = main.findViewById(R.id.gridview);
        // Parameter 41 is 0, so the house tile carries the preset, parameter 2, and its preset
        // text must become visible.
        waitFor("the house preset", () -> grid.getChildCount() == 4
                && grid.getChildAt(0).findViewById(R.id.textPreset).getVisibility() == View.VISIBLE);
        // Temperatures are cut to whole degrees in tile order, so the house's 21.5 shows 21.
        String[] temperatures = {"21", "-5", "35", "48"};
        for (int i = 0; i < 4; i++) assertEquals(temperatures[i], text(grid.getChildAt(i), R.id.textTemp));
        assertEquals("48", text(main, R.id.textTempBoil));
        // compressor on (0x02) colours the house tile, the heater (0x40) shows its flash
        View house = grid.getChildAt(0);
        assertEquals(main.getResources().getColor(R.color.heatColorOn), ((ColorDrawable) house.getBackground()).getColor());
        assertEquals(View.VISIBLE, house.findViewById(R.id.imageFlash).getVisibility());

        // Tapping the house temperature opens the preset dialog, and the bar's value reaches
        // parameter 2 only through OK.
        click(house.findViewById(R.id.textTemp));
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(27);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("parameter 2 at the pump", () -> pump.param(2) == 27);

        // The boiler preset has its own dialog, which sends each bar move to parameter 33 without
        // an OK.
        click(main.findViewById(R.id.textTempBoil));
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(50);
        waitFor("parameter 33 at the pump, written as the bar moves", () -> pump.param(33) == 50);
    }

    @Test
    public void pagesTakeAPumpThatComesBeforeTheirViews() {
        // This Pump has no served pump behind it. Both pages must accept it before they have
        // views, and the view built later shows the boiler preset as 0.
        Pump early = new Pump(RuntimeEnvironment.getApplication(), "127.0.0.1", 1, 1000);
        mainFragment page = mainFragment.newInstance(null);
        page.handleEvent(early, iHeatListner.PumpHandleType.handleParam);
        page.handleEvent(early, iHeatListner.PumpHandleType.handleEvent);
        InfoFragment.newInstance().handleEvent(early, iHeatListner.PumpHandleType.handleEvent);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals("0", text(page.getView(), R.id.textPresetBoiler));
    }

    @Test
    public void infoPageShowsSensorsAndWritesOutletsOnlyInManualMode() throws Exception {
        connect();
        // The info page is the pager's second page, index 1.
        activity.pager.setCurrentItem(1);
        View info = activity.pagerFrag.get(1).getView();
        GridView outlets = info.findViewById(R.id.gridview);
        waitFor("the sensors and outlets", () -> text(info, R.id.txT1).equals("21.50°C") && outlets.getChildCount() > 1);
        assertEquals("5.00°", text(info, R.id.txT32));
        // The evaporator register holds the no-sensor value, so its field shows -.- in place of a
        // number.
        assertEquals("-.-", text(info, R.id.txT4));
        assertEquals("3.00 бар", text(info, R.id.txPL));
        assertEquals(37, ((ProgressBar) info.findViewById(R.id.progressERV)).getProgress());
        // Tapping a sensor shows its description in a snackbar.
        click(info.findViewById(R.id.txT2));
        assertEquals("Выход первичного контура", snackbar(info));
        assertEquals("Компрессор", text(outlets.getChildAt(1), R.id.textName));

        // parameter 125 is 0: the tap is dropped and the pump's state comes back
        Pump p = activity.heat.localPump;
        // The tap sets the outlet's local state to 1, but nothing is written. The next read brings
        // back 0, and register 0x40 stays 0.
        click(outlets.getChildAt(1));
        assertEquals(1, p.outlets.get(1).getState());
        waitFor("the outlet off again", () -> p.outlets.get(1).getState() == 0);
        assertEquals(0, pump.register(0x40));

        // Setting parameter 125 to 3 locally is sent to the pump, and after that a tap on the
        // compressor outlet sets bit 0x02 of register 0x40.
        p.getParamByIndex(125).setValue(3);
        waitFor("parameter 125 at the pump", () -> pump.param(125) == 3);
        click(outlets.getChildAt(1));
        waitFor("the outlet at the pump", () -> pump.register(0x40) == 0x02);
    }
}
