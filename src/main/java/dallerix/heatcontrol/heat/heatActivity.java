/*
 * Base activity that binds to heatService, registers itself as the service's listener, unbinds in
 * onStop and binds again in onRestart. Registration can happen only after binding completes, so
 * attachToService either registers at once or waits on a helper thread. Connection settings are
 * loaded from and saved to the private preferences file named in defines.
 */
package dallerix.heatcontrol.heat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import dallerix.heatcontrol.heatService;
import dallerix.heatcontrol.iHeatListner;

public class heatActivity extends AppCompatActivity implements iHeatListner
{
    protected Intent intentService;
    /**
     * Volatile because the connection callback sets these fields on the main thread, while the
     * waiting thread in attachToService reads them.
     */
    protected volatile heatService mService = null;
    protected volatile boolean mBound = false;
    protected iHeatListner serviceListener = null;

    protected ServiceConnection mConnection = new ServiceConnection()
    {
        @Override   public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast works only for the service's in-process LocalBinder.
            heatService.LocalBinder binder = (heatService.LocalBinder) service;
            mService = binder.getService();
            mService.getRandomNumber();
            mBound = true;
        }
        @Override public void onServiceDisconnected(ComponentName arg0)
        {
            mBound = false;
        }
    };

    /**
     * No-op here; subclasses override it to react.
     */
    @Override public void reset()
    {}

    SharedPreferences settings;
    String login;
    String password;
    String host;
    int device;
    int port;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        intentService = new Intent(this, heatService.class);

        bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);

        // Must be set before attachToService, because the waiting thread registers whatever this
        // field holds.
        serviceListener = this;
        attachToService();
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Back after onStop, which unbound the service: bind it again and register once it is bound.
     */
    @Override protected void onRestart()
    {
        super.onRestart();
        bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
        attachToService();
    }

    /**
     * When bound, registers the listener immediately. Otherwise it starts a thread that checks
     * mBound once a second and registers once binding has finished.
     */
    void attachToService()
    {
        if ( mService != null)
        {
            mService.setInterface(serviceListener);
        }
        else
        {
            // wait in the background until the service is bound
            new Thread(new Runnable() {
                @Override public void run() {
                    while (!mBound)
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    mService.setInterface(serviceListener);
                }
            }).start();
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
    }

    @Override protected void onStop()
    {
        super.onStop();
        // Unbinding a connection that is not bound makes Android throw, so the flag is checked
        // first.
        if (mBound)
        {
            unbindService(mConnection);
            // Android does not call onServiceDisconnected after an explicit unbind, so the state
            // is cleared here.
            mBound = false;
            mService = null;
        }
    }

    /**
     * Empty here; subclasses override it to handle pump events.
     */
    @Override public void handleEvent(Object pump, PumpHandleType Type)
    {

    }

    /**
     * Each key is read with a fallback. When a login is already stored, all values are written
     * back, so any key still missing gets its fallback saved.
     */
    protected void loadSetting()
    {
        SharedPreferences settings = getSharedPreferences(defines.PREFS_NAME, Context.MODE_PRIVATE);
        login = settings.getString("login", defines.defaultLogin);
        password = settings.getString("password", "1234");
        host = settings.getString("host", "controller.example");
        device = settings.getInt("device", 447);
        port = settings.getInt("port", defines.defaultPort);
        if ( settings.contains("login"))
            saveSetting();
    }

    void saveSetting()
    {
        SharedPreferences settings = getSharedPreferences(defines.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("login", login);
        editor.putString("password", password);
        editor.putString("host", host);
        editor.putInt("device",device);
        editor.putInt("port",port);
        // apply writes in the background without blocking the caller.
        editor.apply();
    }


}
