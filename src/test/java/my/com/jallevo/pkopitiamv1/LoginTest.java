/*
 * Checks the login screen reached once a user exists. The setup stores one user through the User
 * form of a first start, then starts again to get the login activity that each test drives. One
 * test logs in with that user's name and password and checks that MainActivity follows and that
 * t_user_active holds the user's name, full name and group. The other checks the toast for an
 * empty name, an empty password and a wrong password, and that no activity was started.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set anew before each test by a_user_is_stored; each test types into and clicks on this one
     * activity.
     */
    Activity login_screen;

    @Before
    public void a_user_is_stored() {
        // Added at the User screen of a start without users; the next start asks for a login.
        Shop.save(MasterDataTest.form(Program.open(Program.main(null, null), "User"), R.id.btn_user_add), R.id.btn_user_save,
                R.id.user_name, "ali", R.id.user_password, "pw1", R.id.user_full_name, "Ali D'Souza", R.id.user_group, "User");
        login_screen = Program.start();
    }

    @Test
    public void the_user_logs_in_and_becomes_the_active_user() {
        Program.type(login_screen, R.id.fld_login_name, "ali");
        Program.type(login_screen, R.id.fld_login_password, "pw1");
        Program.click(login_screen, R.id.btn_login);

        assertTrue(Program.follow(login_screen) instanceof MainActivity);
        // Read straight from the database; moveToFirst has to pass before getString, since an
        // empty table would leave the cursor on no row.
        Cursor active = Program.database("pkopitiam_db").rawQuery("select aur_name, aur_full_name, aur_group from t_user_active", null);
        assertTrue(active.moveToFirst());
        assertEquals("ali", active.getString(0));
        assertEquals("Ali D'Souza", active.getString(1));
        assertEquals("User", active.getString(2));
        active.close();
    }

    @Test
    public void an_empty_name_or_password_or_a_wrong_password_is_refused() {
        Program.type(login_screen, R.id.fld_login_password, "pw1");
        Program.click(login_screen, R.id.btn_login);
        assertEquals("Login ID is empty", ShadowToast.getTextOfLatestToast());

        Program.type(login_screen, R.id.fld_login_name, "ali");
        // The field still holds pw1 from the first attempt, so it is cleared on purpose to reach
        // the empty-password check.
        Program.type(login_screen, R.id.fld_login_password, "");
        Program.click(login_screen, R.id.btn_login);
        assertEquals("Password is empty", ShadowToast.getTextOfLatestToast());

        Program.type(login_screen, R.id.fld_login_password, "pw2");
        Program.click(login_screen, R.id.btn_login);
        assertEquals("Invalid Login", ShadowToast.getTextOfLatestToast());
        // Three refusals in a row have started nothing here, where a login that went through would
        // have queued MainActivity.
        assertNull(shadowOf(login_screen).getNextStartedActivity());
    }
}
