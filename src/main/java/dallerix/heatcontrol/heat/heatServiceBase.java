package dallerix.heatcontrol.heat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import dallerix.heatcontrol.heatService;
import dallerix.heatcontrol.iHeatListner;

public class heatServiceBase extends Activity implements iHeatListner
{
    protected volatile heatService mService = null;
    protected volatile boolean mBound = false;
    protected iHeatListner serviceListener=null;
    protected Intent intentService;
    SharedPreferences settings;

    /**
     * bindService connects asynchronously, so mService is usually still null here and
     * attachToService falls back to polling. serviceListener must be set before that call.
     */
    public void Bound()
    {
        intentService = new Intent(this, heatService.class);
        this.bindService(intentService, mConnection, Context.BIND_AUTO_CREATE);
        serviceListener=this;
        attachToService();
    }

    public void unBound()
    {
        // unbindService on a connection that is not bound throws IllegalArgumentException. A
        // binding that Bound() asked for is unbound even before it has connected.
        if (intentService != null) {
            unbindService(mConnection);
            mBound = false;
            intentService = null;
        }

    }

    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Works only for a service in the same process that returns heatService.LocalBinder.
            heatService.LocalBinder binder = (heatService.LocalBinder) iBinder;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };

    void attachToService()
    {
        if (mService!=null)
        {
            mService.setInterface(serviceListener);
        }
        else
        {
            // Ждём подключения к сервису в отдельном потоке
            Thread attachThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checks once per second until connected. An interrupt is only printed and the
                    // waiting continues.
                    while (!mBound) {
                        try {
                            Thread.sleep(1000);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mService.setInterface(serviceListener);
                }
            });
            attachThread.start();
        }
    }

    @Override
    public void handleEvent(Object pumpData, iHeatListner.PumpHandleType command) {

    }

    @Override
    public void reset() {

    }
}
