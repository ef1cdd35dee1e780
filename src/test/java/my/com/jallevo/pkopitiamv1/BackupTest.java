/*
 * Covers the backup screen. One test sells a cash order, archives today, and checks that each
 * backup button copies its database byte for byte below the folder chosen in settings. The other
 * checks that reset data with a wrong licence key shows an error and leaves both next numbers at
 * 10000. choose_folder walks the settings folder dialog to a temporary folder, and database_file
 * reads the app's own copy for the byte comparison.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backups, and reset data behind the licence key. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * A new empty folder per test, used as the backup location.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // The custom toast view of export_db and the others carries the message.
    private static String toast_text() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.texttoast)).getText().toString();
    }

    /**
     * Reads the app's database file by name from the application's database path.
     */
    private static byte[] database_file(String name) throws Exception {
        return Files.readAllBytes(RuntimeEnvironment.getApplication().getDatabasePath(name).toPath());
    }

    @Test
    public void the_system_transaction_and_archive_databases_are_copied_under_the_folder_path() throws Exception {
        MainActivity main = Program.main(null, null);
        choose_folder(main, folder.getRoot());
        ArchiveTest.shop(main);
        ArchiveTest.sell(main, "Fried Mee", "10");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String archive_name = "pkopitiam_archive_" + today + "_db";
        Fragment archive = Program.open(main, "Archive");
        Shop.tap((ListView) archive.getView().findViewById(R.id.list_transaction), today);
        Program.click(main, R.id.btn_archive);
        Program.tasks();

        Program.open(main, "Backup");
        String hour_folder = ((TextView) main.findViewById(R.id.textview_export_path1)).getText().toString();
        // System and transaction backups go to <chosen folder>/PKopitiamBackUp/Hour followed by
        // two digits.
        assertTrue(hour_folder.matches(folder.getRoot().getPath() + "/PKopitiamBackUp/Hour\\d\\d"));

        Program.click(main, R.id.btn_backup_system);
        assertEquals("Backup(User Defined) saved to " + hour_folder + "/pkopitiam_db", toast_text());
        // The copy must match the live database file byte for byte.
        assertArrayEquals(database_file("pkopitiam_db"), Files.readAllBytes(new File(hour_folder, "pkopitiam_db").toPath()));

        Program.click(main, R.id.btn_backup_transaction);
        assertEquals("Backup(User Defined) saved to " + hour_folder + "/pkopitiam_transaction_db", toast_text());
        assertArrayEquals(database_file("pkopitiam_transaction_db"), Files.readAllBytes(new File(hour_folder, "pkopitiam_transaction_db").toPath()));

        assertTrue(Program.screen(main.findViewById(R.id.list_archive)).startsWith("  - " + archive_name + "|"));
        Program.click(main, R.id.btn_backup_archive);
        // Archive backups go to the fixed Archived_DBs folder rather than the hour folder.
        File archived = new File(folder.getRoot(), "PKopitiamBackUp/Archived_DBs");
        assertEquals("Backup(User Defined) saved to " + archived, toast_text());
        assertArrayEquals(database_file(archive_name), Files.readAllBytes(new File(archived, archive_name).toPath()));
    }

    /** Picks the folder in the settings screen's folder dialog, going up and down from where it opens, and saves the settings. */
    static void choose_folder(MainActivity main, File folder) {
        Program.open(main, "Setting");
        Program.click(main, R.id.btn_choose_folder);
        // Fifty steps bound the walk, so a dialog that never reaches the folder fails the test
        // instead of looping.
        for (int step = 0; step < 50; step++) {
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            String at = String.valueOf(shadowOf(picker).getTitle());
            if (at.equals(folder.getPath())) {
                picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Program.idle();
                Program.click(main, R.id.btn_save_setting);
                assertEquals("Setting Saved", ShadowToast.getTextOfLatestToast());
                return;
            }
            // When the target lies below the current title, the next item is the first path
            // segment under it; otherwise it is ".." to go up. At /tmp with target /tmp/junit1/x
            // the item is junit1, and the added slash keeps /tmpx from counting as below /tmp.
            String next = folder.getPath().startsWith(at.equals("/") ? "/" : at + "/") ? folder.getPath().substring(at.length()).replaceAll("^/", "").split("/")[0] : "..";
            shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(next));
            Program.idle();
        }
        throw new AssertionError("the folder dialog does not reach " + folder);
    }

    @Test
    public void reset_data_refuses_a_wrong_licence_key() {
        MainActivity main = Program.main(null, null);
        Program.open(main, "Backup");
        Program.click(main, R.id.btn_reset_data);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.special_password)).setText("TRIAL");
        // With a wrong key the only effect is the toast below.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();

        assertEquals("Invalid License Key", ShadowToast.getTextOfLatestToast());
        // Both counters keep their starting value of 10000, showing that nothing was reset.
        Cursor setting = Program.database("pkopitiam_db").rawQuery("select set_next_no, set_next_order_no from t_setting", null);
        setting.moveToFirst();
        assertEquals("10000", setting.getString(0));
        assertEquals("10000", setting.getString(1));
        setting.close();
    }
}
