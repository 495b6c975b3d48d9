/*
 * Main screen that owns the connection to the pump: each onStart builds a heatCon from the
 * settings in heatConPrefs, and each onStop closes it. The connection reports back through
 * handleEvent, which passes each event to the fragment on the current pager page and then
 * refreshes the status line from a Pump payload. Pages come from the pagerFrag list, shown through
 * an inner FragmentPagerAdapter. The drawer menu adds or removes the parameter page, opens the
 * login form, and opens dialogs that read and write pump parameters 125, 41 and 1. The login form
 * saves new settings and restarts the connection.
 */
package dallerix.heatcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dallerix.heatcontrol.fragments.InfoFragment;
import dallerix.heatcontrol.fragments.ParamFragment;
import dallerix.heatcontrol.fragments.mainFragment;
import dallerix.heatcontrol.heat.Pump;
import dallerix.heatcontrol.heat.defines;
import dallerix.heatcontrol.heat.heatCon;
import dallerix.heatcontrol.heat.heatParam;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity
        implements  NavigationView.OnNavigationItemSelectedListener,
        iHeatListner {


    /**
     * The current connection, or null before startHeat succeeds and after stopHeat. The drawer
     * dialogs and handleEvent check it before use.
     */
    heatCon heat =null;

    /**
     * login, password, device, host and port mirror heatConPrefs: loadSetting fills them, the
     * login form edits them and saveSetting writes them back. The initial host and port are what
     * the login form shows when nothing has been saved yet.
     */
    String login;
    String password;
    int device;
    String host = "pump.example";
    int port = defines.defaultPort;
    /**
     * Permission string that handleEvent saves under perm once the pump grants it over a
     * non-direct connection. startHeat copies it into the new connection's login state.
     */
    String mPerm = "";

    TextView txState;
    TextView txTime;
    TextView txFirmware;
    TextView txPumpNumber;

    ImageView imgMenu;
    AlertDialog.Builder dialogConnection;


    /**
     * Returns false and changes no field when no login has ever been saved; startHeat takes that
     * as the cue to ask for settings. perm is read here, but saveSetting never writes it; only
     * handleEvent does.
     */
    protected boolean loadSetting() {
        SharedPreferences prefs = getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE);
        if (!prefs.contains("login")) {return false;}

        login = prefs.getString("login", "");
        password = prefs.getString("password", "");
        host = prefs.getString("host", "pump.example");
        device = prefs.getInt("device", 0);
        port = prefs.getInt("port", defines.defaultPort);
        mPerm = prefs.getString("perm", "");
        return true;
    }

    /**
     * Writes the five connection fields with apply. A perm value saved earlier is left as it is.
     */
    void saveSetting() {
        SharedPreferences.Editor prefs = getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("login", login);
        prefs.putString("password", password);
        prefs.putString("host", host);
        prefs.putInt("device", device);
        prefs.putInt("port", port);
        prefs.apply();
    }

    /**
     * Placeholder text shown until a connection reports pump number, firmware, time and state.
     */
    void resetControls() {
        txPumpNumber.setText("-----");
        txFirmware.setText("-.-");
        txTime.setText("");
        txState.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        txPumpNumber = findViewById(R.id.txPumpNumber);
        txFirmware = findViewById(R.id.tXFirmware);
        txTime = findViewById(R.id.txTime);
        txState = findViewById(R.id.txState);

        // The status views must be found before this call, because it writes into them.
        resetControls();

        // The starting pages are the main page and the info page, in that order. Page 0 is where
        // the parameter page toggle returns to.
        pagerFrag.add(mainFragment.newInstance(null));
        pagerFrag.add(InfoFragment.newInstance());
        // Created here but not added to the pages. startHeat hands it the connection on every
        // start, even while its page is hidden.
        paramFragment = ParamFragment.newInstance();

        pager = findViewById(R.id.pager);
        // The adapter reads pagerFrag live, so changing that list and then calling
        // notifyDataSetChanged changes the pages.
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }
        });


        imgMenu = findViewById(R.id.imageMenu);
        // The menu image opens the navigation drawer from the start edge.
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.START);
            }
        });

        setupConnectionDialog();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * The connection lives from onStart to onStop, so a pause and resume keeps it. Each start
     * builds a new heatCon from the saved settings.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startHeat();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopHeat();
    }

    /**
     * Used after the login form saves new settings: the old connection is closed before startHeat
     * reads the saved values again.
     */
    private void restartHeat() {
        stopHeat();
        startHeat();
    }
    /**
     * When nothing is saved, no connection is made and the login form opens without a Cancel
     * button. Otherwise the saved permission and this activity as event delegate are set on the
     * new connection before ParamFragment receives it.
     */
    void startHeat() {
        if(loadSetting()) {
        heat = new heatCon(getApplicationContext(), host, port, 1000, device, login, password);
            heat.localPump.Login.perm = mPerm;
            heat.setEvtDelegate(this);

        paramFragment.setHeat(heat);
        }else
            showLoginForm(false);
    }
    /**
     * Only fragments currently in pagerFrag are reset, so the parameter page is reset only while
     * it is shown. The delegate is cleared and the field nulled, so the heat check in handleEvent
     * drops events that arrive afterwards.
     */
    void stopHeat() {
        for (Fragment fragment : pagerFrag) {
            if (fragment instanceof iHeatListner) {
                ((iHeatListner) fragment).reset();
            }
        }
        reset();
        if (heat != null) {
            heat.setEvtDelegate(null);
            heat.Close();
            heat = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    ViewPager pager;
    PagerAdapter pagerAdapter;
    ParamFragment paramFragment=null;
    List<Fragment> pagerFrag = new ArrayList<>();

    /**
     * Serves pages from pagerFrag. FragmentPagerAdapter calls getItem only when it has no fragment
     * stored for a position, so mCurrentFragment is the fragment most recently created, which need
     * not be the page on screen.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        Fragment mCurrentFragment;

        MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            mCurrentFragment = pagerFrag.get(position);
            return mCurrentFragment;
        }

        @Override
        public int getCount() {
            return pagerFrag.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {


            // Page titles come from each fragment's toString.
            return pagerFrag.get(position).toString();
        }
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {

            case R.id.nav_params:

                // Each tap flips the item's check mark, and the new state decides whether the
                // parameter page is added or removed.
                boolean checked = !item.isChecked() ;
                item.setChecked(checked);

                if (checked) {
                    if(paramFragment == null)
                        paramFragment = ParamFragment.newInstance();

                    pagerFrag.add(paramFragment);
                    pagerAdapter.notifyDataSetChanged();

                    // getCount is one past the last index. ViewPager clamps it, so the pager moves
                    // to the page just added.
                    pager.setCurrentItem(pagerAdapter.getCount());
                }
                else {
                    // The pager moves to the first page before the parameter page is removed, so
                    // the page on screen is not the one taken away.
                    pager.setCurrentItem(0);
                    pagerFrag.remove(paramFragment);
                    pagerAdapter.notifyDataSetChanged();
                }


                break;

            case R.id.nav_connect:
                showLoginForm(true);
                break;

            case R.id.nav_125:
                // The stored value of parameter 125 is used as an index into this array, so it
                // must lie within the array's bounds. The tapped row index is written back as the
                // new value. Without a connection (the first form dismissed) there is nothing to set.
                if (heat == null) break;
                String[] variants = getResources().getStringArray(R.array.param125_array);
                // The option list is built fresh each time the dialog opens, and the entry for the
                // stored value gets a marker suffix. For example, stored value 2 marks the third
                // entry, and tapping the first entry writes 0.
                int num125 = heat.localPump.getParamByIndex(125).getValue();
                variants[num125] += " (активно)";
                AlertDialog.Builder dialog125 = new AlertDialog.Builder(MainActivity.this);
                dialog125.setTitle(R.string.choose125)
                        .setItems(variants, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping a row writes its index at once; there is no OK step.
                                heat.localPump.getParamByIndex(125).setValue(which);
                            }
                        });
                dialog125.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                dialog125.show();
                break;
            case R.id.nav_41:
                // Works the same way as parameter 125: the stored value indexes param41_array,
                // that entry is marked, and the tapped row index is written back.
                if (heat == null) break;
                String[] variants1 = getResources().getStringArray(R.array.param41_array);
                int num41 = heat.localPump.getParamByIndex(41).getValue();
                variants1[num41] += " (активно)";
                AlertDialog.Builder dialog41 = new AlertDialog.Builder(MainActivity.this);
                dialog41.setTitle(R.string.choose41)
                        .setItems(variants1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                heat.localPump.getParamByIndex(41).setValue(which);
                            }
                        });
                dialog41.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                dialog41.show();
                break;

            case R.id.nav_1:
                if (heat == null) break;
                // A one-element array lets the anonymous listeners change the pending value while
                // the variable stays effectively final. The edit reaches parameter 1 only when OK
                // is pressed.
                int tmpValue[] = new int[1];
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater1 = getLayoutInflater();
                View view1 = inflater1.inflate(R.layout.layout_p1, null);
                dialog1.setView(view1);
                final heatParam param1 = heat.localPump.getParamByIndex(1);
                // Image order matters. Indexes 0 to 3 are the four exclusive modes, and indexes 4
                // to 6 show the independent bits 0x02, 0x04 and 0x08.
                final ImageView[] iHeatArray = new ImageView[7];
                iHeatArray[0] = view1.findViewById(R.id.imageOff);
                iHeatArray[1] = view1.findViewById(R.id.imageHeat);
                iHeatArray[2] = view1.findViewById(R.id.imageCoolActive);
                iHeatArray[3] = view1.findViewById(R.id.imageCoolPassive);
                iHeatArray[4] = view1.findViewById(R.id.imageHeatAlt);
                iHeatArray[5] = view1.findViewById(R.id.imageBoiler);
                iHeatArray[6] = view1.findViewById(R.id.imageBoilerAlt);

                tmpValue[0] = param1.getValue();

                View.OnClickListener  iListener = new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.imageBoiler://Соленоид 1 - Котел 1 Нагрев воды
                                // Bits 0x04, 0x08 and 0x02 toggle on their own. Each image turns
                                // fully opaque when its bit is set and faint when it is clear.
                                tmpValue[0] ^= 0x04;
                                v.setAlpha((tmpValue[0] & 0x04) == 0x04 ? 1.0f : 0.2f);

                                break;
                            case R.id.imageBoilerAlt://Соленоид 3 - Котел 2 Нагрев воды
                                tmpValue[0] ^= 0x08;
                                v.setAlpha((tmpValue[0] & 0x08) == 0x08 ? 1.0f : 0.2f);
                                break;
                            case R.id.imageHeat://Режим Нагрев
                                // The mode is held in bits 0x01 and 0x10: 0 is off, 0x01 heat,
                                // 0x10 passive cooling and 0x11 active cooling. Masking with 0xee
                                // clears both mode bits, and any bit above 0xff, before the new
                                // mode is set. For example, 0x13 becomes 0x02, then 0x03 for heat.
                                tmpValue[0] &= 0xee;
                                tmpValue[0] |= 0x01;
                                iHeatArray[0].setAlpha(0.2f);
                                iHeatArray[2].setAlpha(0.2f);
                                iHeatArray[3].setAlpha(0.2f);

                                v.setAlpha(1);
                                break;
                            case R.id.imageHeatAlt://Соленоид 2 - Котел 1 Нагрев отопления так же для охлаждения
                                tmpValue[0] ^= 0x02;
                                v.setAlpha((tmpValue[0] & 0x02) == 0x02 ? 1.0f : 0.2f);
                                break;
                            case R.id.imageOff://Выключено
                                // Off only clears the mode bits; the three bit images keep their
                                // state.
                                tmpValue[0] &= 0xee;
                                v.setAlpha(1);
                                iHeatArray[1].setAlpha(0.2f);
                                iHeatArray[2].setAlpha(0.2f);
                                iHeatArray[3].setAlpha(0.2f);
                                break;
                            case R.id.imageCoolPassive://Охлаждение пассивное
                                tmpValue[0] &= 0xee;
                                tmpValue[0] |= 0x10;
                                iHeatArray[0].setAlpha(0.2f);
                                iHeatArray[1].setAlpha(0.2f);
                                iHeatArray[2].setAlpha(0.2f);

                                v.setAlpha(1);
                                break;
                            case R.id.imageCoolActive://Охлаждение активное
                                tmpValue[0] &= 0xee;
                                tmpValue[0] |= 0x11;
                                iHeatArray[0].setAlpha(0.2f);
                                iHeatArray[1].setAlpha(0.2f);
                                iHeatArray[3].setAlpha(0.2f);

                                v.setAlpha(1);
                                break;
                        }

                        // A hint is shown only when the tap leaves the image fully opaque. Its
                        // text is the view's tag, so each image needs a tag in its layout. 700 is
                        // the display time in milliseconds.
                        if (v.getAlpha() == 1){// тут помощь
                            Snackbar snackbar = Snackbar.make(v, v.getTag().toString(), 700);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundResource(R.color.heatParamValueBack);
                            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
                            textView.setTextColor(getResources().getColor(R.color.heatBack));
                            textView.setMaxLines(1);
                            snackbar.show();
                        }
                    }
                };
                // Each image gets the shared listener. Opacity then follows the stored value: the
                // mode images from value & 0x11, the bit images from their single bits. Any other
                // masked value, including 0, shows Off.
                for(int i =0 ;i<7;i++) {
                    iHeatArray[i].setOnClickListener(iListener);
                    switch (param1.getValue().intValue() & 0x11) {

                        case 0x1:
                            iHeatArray[0].setAlpha(0.2f);
                            iHeatArray[1].setAlpha(1f);
                            iHeatArray[2].setAlpha(0.2f);
                            iHeatArray[3].setAlpha(0.2f);
                            break;
                        case 0x10:
                            iHeatArray[0].setAlpha(0.2f);
                            iHeatArray[1].setAlpha(0.2f);
                            iHeatArray[2].setAlpha(0.2f);
                            iHeatArray[3].setAlpha(1f);
                            break;
                        case 0x11:
                            iHeatArray[0].setAlpha(0.2f);
                            iHeatArray[1].setAlpha(0.2f);
                            iHeatArray[2].setAlpha(1f);
                            iHeatArray[3].setAlpha(0.2f);
                            break;
                        default://выкл
                            iHeatArray[0].setAlpha(1f);
                            iHeatArray[1].setAlpha(0.2f);
                            iHeatArray[2].setAlpha(0.2f);
                            iHeatArray[3].setAlpha(0.2f);

                    }
                    int tmpC = param1.getValue();
                    iHeatArray[4].setAlpha((tmpC & 0x02) == 0x02 ? 1.0f : 0.2f);
                    iHeatArray[5].setAlpha((tmpC & 0x04) == 0x04 ? 1.0f : 0.2f);
                    iHeatArray[6].setAlpha((tmpC & 0x08) == 0x08 ? 1.0f : 0.2f);

                }
                dialog1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK writes the pending value. Cancel or dismissing the dialog leaves
                        // parameter 1 unchanged.
                        param1.setValue(tmpValue[0]);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialog1.show();

                break;

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Prepares a dialog builder with the connection layout; the stop button's click handler is
     * empty.
     */
    void setupConnectionDialog() {
        dialogConnection = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.fragment_connection, null);
        dialogConnection.setView(dialogLayout);

        dialogLayout.findViewById(R.id.buttonStopConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void handleEvent(final Object event, final PumpHandleType handle) {

        // Events that arrive before onCreate has set up the pager are dropped. Those that arrive
        // before the pager has laid out its first pages are handed on again shortly after: until
        // then instantiateItem would add a page that the pager adds again.
        if (pager == null){return;}
        if (!pager.isLaidOut()){
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleEvent(event, handle);
                }
            }, 50);
            return;
        }
        if (pagerAdapter==null){return;}

        final iHeatListner listener ;
        try {
            // If the current page's fragment does not implement iHeatListner, the cast throws and
            // the event is dropped.
            listener = ((iHeatListner) pagerAdapter.instantiateItem(pager, pager.getCurrentItem()));
        } catch (Exception ex) {
            return;
        }
        // Only an event whose class is exactly Pump supplies a Pump. Anything else, subclasses
        // included, leaves pump null, so only the fragment sees it.
        final Pump pump = ((event.getClass() == Pump.class)?(Pump)event:null);
        // Nothing is posted when no connection is open, which drops events that arrive after
        // stopHeat.
        if (heat != null)
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is told first; the cases below only refresh the activity's own
                // views.
                listener.handleEvent(event, handle);
                switch (handle) {
                    case handleEvent:
                        if (pump != null) {
                            txState.setText(pump.getPumpState());
                            txTime.setText(pump.currentEvent.getTimeString());
                            // The granted permission is saved only for non-direct connections.
                            // loadSetting reads it back for the next startHeat.
                            if (pump.Login.permissionRecieved && !pump.isDirectConnect()) {
                                SharedPreferences.Editor prefs = getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE).edit();
                                prefs.putString("perm", pump.Login.perm);
                                prefs.apply();
                            }
                        }
                        break;
                    case handleParam:
                    case handleState:
                        if (pump != null) {
                            txPumpNumber.setText(pump.toString());
                            txFirmware.setText(pump.firmware.toString());
                            // The state text turns red whenever login is not in the ok state.
                            if (pump.Login.state == Pump.hcsState.hscLoginOk)
                                txState.setTextColor(getResources().getColor(R.color.heatFore));
                            else
                                txState.setTextColor(Color.RED);
                            txState.setText(pump.getPumpState());
                        }
                        break;

                    // handleInfo and handleTerminate reach only the fragment.
                    case handlePumpInfo:
                        if (pump!= null) {
                            txFirmware.setText(pump.firmware.toString());
                            txPumpNumber.setText(pump.toString());
                        }
                        break;
                }
            }
        });

    }


    /**
     * Nothing to clear here; stopHeat calls it alongside the page fragments.
     */
    @Override
    public void reset() {

    }
    /**
     * Opens the settings form filled from the saved values. cancel adds a Cancel button: startHeat
     * passes false on first use, and the drawer item passes true. More reveals the extra fields,
     * and Default fills host and port from string resources and shows them.
     */
    void showLoginForm(boolean cancel) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.activity_login, null);
        dialog.setView(view);
        loadSetting();
        final EditText mLogin = view.findViewById(R.id.email);
        final EditText mPassword = view.findViewById(R.id.password);
        final EditText mHost = view.findViewById(R.id.host);
        final EditText mDevice = view.findViewById(R.id.device);
        final EditText mPort = view.findViewById(R.id.port);
        mLogin.setText(login);
        mPassword.setText(password);
        mDevice.setText(String.valueOf(device));
        mHost.setText(host);
        mPort.setText(String.valueOf(port));

        final Button btnMore = view.findViewById(R.id.btnmore);
        final LinearLayout moreLayout = view.findViewById(R.id.llMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMore.setVisibility(View.GONE);
                moreLayout.setVisibility(View.VISIBLE);
            }
        });
        view.findViewById(R.id.btnDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHost.setText(R.string.default_host);
                mPort.setText(R.string.default_port);
                moreLayout.setVisibility(View.VISIBLE);
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Login and password are taken before the numbers are checked. A failed parse
                // therefore changes them in memory only, and if settings were saved before, the
                // reopened form's loadSetting overwrites them.
                login = mLogin.getText().toString();
                password = mPassword.getText().toString();
                // Device and port must be decimal integer text: otherwise nothing is saved and the
                // form opens again.
                try {
                    device = Integer.parseInt(mDevice.getText().toString());
                    host = mHost.getText().toString();
                    port = Integer.parseInt(mPort.getText().toString());
                } catch (NumberFormatException e) {
                    showLoginForm(cancel);
                    return;
                }
                // Save first, because startHeat reads the settings back from heatConPrefs rather
                // than from these fields. apply updates the in-memory preferences at once, so that
                // read sees the new values.
                saveSetting();
                restartHeat();
                // Old pump details are cleared until the new connection reports.
                resetControls();
            }
        });
        if (cancel) {
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        dialog.show();
    }

}
