/*
 * Checks where the app goes after SplashScreen. With no users, the splash hands over after about
 * three seconds to MainActivity showing the dashboard, and the setting database has been created.
 * Once a user has been added, the start opens login instead.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, from SplashScreen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void an_empty_install_goes_on_after_the_splash_to_the_dashboard() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Idling 2900 ms and then 100 ms more brackets the 3000 ms wait. Nothing may start before
        // the wait ends, and the next activity must start once it has passed.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull("the splash waits its 3 s", shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        MainActivity main = Program.follow(splash);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof f_dashboard);
        assertTrue(Program.screen(main.findViewById(R.id.content_frame)).startsWith("Menu Button\nToday\n"));

        // The schema is in place and t_setting holds its row.
        SQLiteDatabase posDB = Program.database("pkopitiam_db");
        // The count must be exactly one, so a t_setting left empty or seeded twice on first start
        // fails here.
        Cursor setting = posDB.rawQuery("select set_next_order_no from t_setting", null);
        assertEquals(1, setting.getCount());
        setting.close();
    }

    @Test
    public void with_a_user_the_start_goes_to_login() {
        // Added at the User screen of a start without users.
        MasterDataTest.add(Program.open(Program.main(null, null), "User"), R.id.btn_user_add, R.id.btn_user_save,
                R.id.user_name, "ali", R.id.user_password, "pw1", R.id.user_full_name, "Ali Bin Abu");

        // Program.start runs only after the user row is saved above, so the route it takes depends
        // on that row alone.
        assertTrue(Program.start() instanceof login);
    }
}
