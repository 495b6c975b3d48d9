/*
 * Shows the connection settings form filled from the shared preferences file heatConPrefs, and can
 * write the fields back to it. MainActivity reads and writes the same keys, so values saved here
 * are used on its next connection start.
 */
package dallerix.heatcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import dallerix.heatcontrol.heat.defines;

public class LoginActivity extends AppCompatActivity {

    private static final int REQUEST_READ_CONTACTS = 0;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loadSetting();
    }

    /**
     * Missing keys fall back to fixed defaults, so the form is never blank on first use. Device
     * and port are stored as ints and shown as decimal text.
     */
    void loadSetting() {
        SharedPreferences prefs = getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE);
        ((EditText)findViewById(R.id.email)).setText(prefs.getString("login", "user@mail.example"));
        ((EditText)findViewById(R.id.password)).setText(prefs.getString("password", "1234"));
        ((EditText)findViewById(R.id.host)).setText(prefs.getString("host", "pump.example"));
        ((EditText)findViewById(R.id.device)).setText(String.valueOf(prefs.getInt("device", 447)));
        ((EditText)findViewById(R.id.port)).setText(String.valueOf(prefs.getInt("port", defines.defaultPort)));
    }

    /**
     * Writes through apply, so the save is queued and the method returns before it reaches
     * storage. Device and port go through Integer.valueOf, which throws NumberFormatException on
     * empty or non-numeric text. The edits put before that point are then never applied.
     */
    void saveSetting() {
        SharedPreferences.Editor prefs = getSharedPreferences("heatConPrefs", Context.MODE_PRIVATE).edit();
        mEmailView = findViewById(R.id.email);
        prefs.putString("login", ((EditText)findViewById(R.id.email)).getText().toString());
        prefs.putString("password", ((EditText)findViewById(R.id.password)).getText().toString());
        prefs.putString("host", ((EditText)findViewById(R.id.host)).getText().toString());
        prefs.putInt("device", Integer.valueOf(((EditText)findViewById(R.id.device)).getText().toString()));
        prefs.putInt("port", Integer.valueOf(((EditText)findViewById(R.id.port)).getText().toString()));
        prefs.apply();
    }


}
