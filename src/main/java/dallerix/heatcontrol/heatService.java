package dallerix.heatcontrol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import dallerix.heatcontrol.heat.defines;
import dallerix.heatcontrol.heat.heatCon;

/**
 * Keeps its own heatCon, built from the same "heatConPrefs" keys as MainActivity. A bound client
 * receives events after calling setInterface.
 */
public class heatService extends Service {

    /**
     * START_NOT_STICKY means the system does not recreate the service after its process is killed.
     */
    int mStartMode = Service.START_NOT_STICKY;       // mode for service
    IBinder mBinder = new LocalBinder();      // интерфейс для коммуникации с клиентом service
    boolean mAllowRebind;      // индикатор возможности rebind для service
    heatCon heat;

    public heatService() {
    }

    public heatCon getHeat() {
        return heat;
    }

    public class LocalBinder extends Binder {
        public heatService getService() {
            return heatService.this;
        }
    }

    /**
     * heat is assigned in onCreate and replaced within restartHeat, so it is set whenever a bound
     * client calls this.
     */
    public void setInterface(iHeatListner intfce) {
        heat.setEvtDelegate(intfce);
    }
    /**
     * Closes the old connection before startHeat builds a new one from the currently saved
     * settings, and hands the bound client's listener on to it.
     */
    public void restartHeat() {
        iHeatListner listener = null;
        if (heat != null) {
            listener = heat.getEvtDelegate();
            heat.Close();
            heat = null;
        }
        startHeat();
        heat.setEvtDelegate(listener);
    }
    void startHeat() {
        SharedPreferences prefs = getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE);
        String login = prefs.getString("login", "login");
        String password = prefs.getString("password", "0000");
        String host = prefs.getString("host", "pump.example");
        int device = prefs.getInt("device", 447);
        int port = prefs.getInt("port", defines.defaultPort);
        String perm = prefs.getString("perm", "");
        heat = new heatCon(getApplicationContext(), host, port, 1000, device, login, password);
        heat.localPump.Login.perm = perm;
    }

    // обращаемый клиентом метод
    public int getRandomNumber() {
        return 100;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent) {

    }
    /**
     * Detaches the client so that no events reach it after unbinding. Returning mAllowRebind,
     * which is false unless set, means onRebind is not called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        heat.setEvtDelegate(null);
        return mAllowRebind;
    }
    @Override
    public void onCreate() {
        // The service is being created
        startHeat();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return mStartMode;
    }
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        heat.Close();
    }
}
