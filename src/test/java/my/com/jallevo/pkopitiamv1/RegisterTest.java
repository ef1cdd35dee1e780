/*
 * Robolectric tests of the start-up licence check. Each test brings up SplashScreen, runs
 * Program.tasks(), then reads t_setting and the activity the splash started. The setup gives the
 * device a fixed ANDROID_ID and writes K-1001 as the client key, so both tests begin from an
 * install that already has a key. Only the second test starts a CloudServer, and the teardown
 * stops it.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cloudserver.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On start-up the app registers with the licence server; a BLOCKED licence opens auth. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Stays null in a test that never starts a server, which is why stop_server checks it before
     * stopping.
     */
    private CloudServer server;

    @Before
    public void an_install_with_a_client_key() {
        // A first start makes the schema; no screen writes a client key, so it is set here.
        Program.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // The update has no where clause, so it sets the key on every row of t_setting; client_key
        // reads the first row.
        Program.database("pkopitiam_db").execSQL("update t_setting set set_client_key = 'K-1001'");
    }

    @After
    public void stop_server() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void with_the_server_down_the_start_changes_nothing() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // No CloudServer is started in this test, so the start runs with the server down, and the
        // checks below hold only if that leaves the key, the splash and the next screen untouched.
        Program.tasks();

        assertEquals("K-1001", client_key());
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void the_start_registers_and_a_blocked_licence_clears_the_key_and_opens_auth() {
        server = Program.cloud_server("kopi", "secret");

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Program.tasks();

        // (Other installs on this machine may register too: only this device's request counts.)
        List<Map<String, String>> registered = new ArrayList<>();
        for (Map<String, String> request : server.requests("register.php")) {
            if ("a1b2c3d4e5f6".equals(request.get("id"))) {
                registered.add(request);
            }
        }
        // Exactly one request carries this device's id. It names the app and the company as the
        // setting holds it, COMPANY NAME, since the setup types no name in.
        assertEquals(1, registered.size());
        assertEquals("PKOPITIAM_ANDROID", registered.get(0).get("app"));
        assertEquals("COMPANY NAME", registered.get(0).get("company"));

        // After the BLOCKED reply, set_client_key holds an empty string rather than K-1001.
        assertEquals("", client_key());
        assertTrue(splash.isFinishing());
        // The splash timer starts nothing over auth.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Program.follow returns the screen the splash started, and both the blocked message and
        // the ANDROID_ID set in the setup must appear on it.
        Activity auth = Program.follow(splash);
        assertTrue(auth instanceof auth);
        String shown = Program.screen(auth.getWindow().getDecorView());
        assertTrue(shown, shown.contains("The licence of this device is blocked.") && shown.contains("a1b2c3d4e5f6"));
    }

    private static String client_key() {
        Cursor setting = Program.database("pkopitiam_db").rawQuery("select set_client_key from t_setting", null);
        // Relies on t_setting having a row, as the K-1001 check in the first test shows it does;
        // with no row, moveToFirst would return false and getString would fail.
        setting.moveToFirst();
        String key = setting.getString(0);
        setting.close();
        return key;
    }
}
