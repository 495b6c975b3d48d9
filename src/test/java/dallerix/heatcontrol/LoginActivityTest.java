/*
 * Checks that LoginActivity fills its form from the heatConPrefs settings, or from its defaults
 * when none are saved, and that saveSetting writes the edited fields back.
 */
package dallerix.heatcontrol;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void showsTheSavedSettingsOrDefaultsAndSaveSettingWritesThemBack() {
        // No settings have been written in this test yet, so every field shows its default.
        LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("user@mail.example", text(empty, R.id.email));
        assertEquals("447", text(empty, R.id.device));

        // The settings are committed before the second activity is built, so its fields must come
        // from them.
        AppTestBase.prefs().edit().putString("login", "user").putString("host", "127.0.0.1").putInt("port", 5000).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("user", text(login, R.id.email));
        assertEquals("127.0.0.1", text(login, R.id.host));
        assertEquals("5000", text(login, R.id.port));
        ((EditText) login.findViewById(R.id.device)).setText("12");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        // The device, typed as the text "12", is stored as the int 12. The untouched login is
        // written back as it was shown.
        login.saveSetting();
        assertEquals(12, AppTestBase.prefs().getInt("device", 0));
        assertEquals("secret", AppTestBase.prefs().getString("password", null));
        assertEquals("user", AppTestBase.prefs().getString("login", null));
    }

    private static String text(LoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
