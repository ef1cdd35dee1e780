/*
 * Drives the Support screen. Each send button asks for confirmation, shows a progress dialog and
 * uploads one SQLite file to a CloudServer on the loopback. The log list is read from the
 * pkopitiam_log database. The device id is set to till-1 before each test so the server's reply
 * and upload fields can be matched, and stop closes a server only if a test started one.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;

import cloudserver.CloudServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support sends either database to the support server; its log list and Clear Log. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    MainActivity main;
    /**
     * Stays null in the log test and before cloud_server is called, which is why stop checks it.
     */
    CloudServer server;

    @Before
    public void start() {
        main = Program.main(null, null);
        // ANDROID_ID is what the upload sends as device_id, and the server names it at the end of
        // its reply.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void send_setting_and_transaction_database_upload_the_files() throws IOException {
        Program.open(main, "Support");

        // With the support server down, the screen says so.
        send(R.id.btn_send_main_database, "Send Setting Database");
        // Before cloud_server is called nothing listens, so this first send fails and the toast
        // reports no response.
        assertEquals("No response from Server. Please try again.", ShadowToast.getTextOfLatestToast());

        server = Program.cloud_server("kopi", "secret");
        send(R.id.btn_send_main_database, "Send Setting Database");
        // The expected length comes from the database file on disk, so the toast must name the
        // exact size the server received.
        byte[] setting = Files.readAllBytes(main.getDatabasePath("pkopitiam_db").toPath());
        assertEquals("Result: Received pkopitiam_db (" + setting.length + " bytes) from till-1", ShadowToast.getTextOfLatestToast());
        send(R.id.btn_send_tran_database, "Send Transaction Database");
        byte[] transactions = Files.readAllBytes(main.getDatabasePath("pkopitiam_transaction_db").toPath());
        assertEquals("Result: Received pkopitiam_transaction_db (" + transactions.length + " bytes) from till-1", ShadowToast.getTextOfLatestToast());

        // uploads() keeps arrival order, so index 0 is the setting database and index 1 the
        // transaction database.
        assertEquals(2, server.uploads().size());
        assertEquals("pkopitiam_db", server.uploads().get(0).fields.get("file_name"));
        assertEquals("till-1", server.uploads().get(0).fields.get("device_id"));
        assertArrayEquals(setting, server.uploads().get(0).bytes);
        assertEquals("pkopitiam_transaction_db", server.uploads().get(1).fields.get("file_name"));
        assertArrayEquals(transactions, server.uploads().get(1).bytes);
    }

    @Test
    public void the_log_lists_newest_first_and_clear_log_empties_it() {
        // Nothing in the app writes t_log yet: two rows are put in.
        Program.database("pkopitiam_log").execSQL("insert into t_log (log_datetime, log_remark) values ('2024-03-05 10:00:00', 'Closing done'), ('2024-03-05 11:00:00', 'Printer offline')");
        Fragment support = Program.open(main, "Support");
        // The rows were inserted oldest first, but the list must show the later time with the
        // higher number on top.
        assertTrue(Program.screen(support.getView()).contains("  - 2|2024-03-05 11:00:00|Printer offline\n  - 1|2024-03-05 10:00:00|Closing done\n"));

        // The negative answer must leave the log as it was. The positive one later must delete
        // every row, which the count of 0 confirms.
        confirm(R.id.btn_clear_log, "Clear all Log?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Program.idle();
        assertTrue(Program.screen(support.getView()).contains("Closing done"));

        confirm(R.id.btn_clear_log, "Clear all Log?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        // Each list row on screen begins with two spaces and a dash, so its absence means the list
        // is empty.
        assertFalse(Program.screen(support.getView()).contains("  - "));
        Cursor log = Program.database("pkopitiam_log").rawQuery("select * from t_log", null);
        assertEquals(0, log.getCount());
        log.close();
    }

    // Clicks a button that asks first, and returns the question.
    private AlertDialog confirm(int button, String title) {
        Program.click(main, button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(confirm).getTitle().toString());
        return confirm;
    }

    // Confirms a send: its progress shows until the reply.
    private void send(int button, String title) {
        // The positive button starts the send. After idle, the latest dialog must be the progress
        // dialog titled Sending to Support.
        confirm(button, title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        // (The reply may already have closed it.)
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(Program.screen(progress.getWindow().getDecorView()).contains("Sending to Support"));
        // Program.tasks lets the upload and its reply finish. The progress must be closed by then
        // however the send ended, the failing first send included.
        Program.tasks();
        assertFalse(progress.isShowing());
    }
}
