package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cloudserver.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J54: Cloud Sync against the cloud server stand-in. The account of the cloud is set in
 * t_setting by SQL, as the Setting screen that types it in is not in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    static final List<String> CLEAR = Arrays.asList("sync/addon_matrix_clear.php", "sync/flavor_matrix_clear.php",
            "sync/drink_matrix_clear.php", "sync/instruction_matrix_clear.php");

    MainActivity main;
    CloudServer server;

    @Before
    public void start() {
        main = Program.main(null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
        server = Program.cloud_server("kopi", "secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sync_download_upload_and_upload_sales_show_their_progress_and_end_in_completed() {
        account("", "kopi", "secret");
        Program.open(main, "Cloud Sync");

        List<String> sync = run(R.id.button_sync, "Cloud Sync Completed");
        assertEquals("sync/login.php", sync.get(0));
        assertTrue(sync.toString(), sync.containsAll(CLEAR) && sync.contains("sync/everything.php"));

        assertEquals(Arrays.asList("sync/login.php", "sync/everything.php"), run(R.id.button_download, "Cloud Sync Completed"));
        List<String> upload = run(R.id.button_upload, "Cloud Sync Completed");
        assertEquals("sync/login.php", upload.get(0));
        assertEquals(CLEAR, upload.subList(1, upload.size()));
        // To the sync server of the app (no server of its own set) no sales go.
        assertEquals(Arrays.asList("sync/login.php"), run(R.id.button_upload_sales, "Cloud Sync Completed"));
        assertEquals("till-1", server.requests("sync/login.php").get(0).get("d"));
    }

    @Test
    public void a_wrong_password_fails_at_login() {
        account("", "kopi", "guess");
        Program.open(main, "Cloud Sync");

        assertEquals(Arrays.asList("sync/login.php"), run(R.id.button_sync, "Login Fail"));
    }

    @Test
    public void what_one_install_uploads_comes_back_by_download_into_an_empty_second_one() {
        account("", "kopi", "secret");
        Fragment groups = Program.open(main, "Menu Group");
        MasterDataTest.add(groups, R.id.btn_menugroup_add, R.id.btn_menugroup_save, R.id.mng_code, "M1", R.id.mng_name, "Breakfast");
        Fragment addons = Program.open(main, "Add-on");
        MasterDataTest.add(addons, R.id.btn_addon_add, R.id.btn_addon_save, R.id.add_code, "A1", R.id.add_name, "Egg", R.id.add_price, "1.50");
        MasterDataTest.add(addons, R.id.btn_addon_add, R.id.btn_addon_save, R.id.add_code, "A2", R.id.add_name, "Cheese");
        Fragment users = Program.open(main, "User");
        MasterDataTest.add(users, R.id.btn_user_add, R.id.btn_user_save, R.id.user_name, "ali", R.id.user_full_name, "Ali Abu", R.id.user_password, "pw1");
        Program.open(main, "Cloud Sync");
        run(R.id.button_upload, "Cloud Sync Completed");
        assertEquals(2, server.records("kopi", "addon").size());

        // A deletion goes up with the next upload.
        addons = Program.open(main, "Add-on");
        MasterDataTest.delete(MasterDataTest.row(addons, R.id.addonList, "Cheese"), R.id.btn_addon_delete);
        Program.open(main, "Cloud Sync");
        run(R.id.button_upload, "Cloud Sync Completed");
        assertEquals("", MasterDataTest.rows("select * from t_sync_delete"));

        // A second install, empty, on the same account.
        for (String db : new String[]{"pkopitiam_db", "pkopitiam_transaction_db", "pkopitiam_log"}) {
            RuntimeEnvironment.getApplication().deleteDatabase(db);
        }
        main = Program.main(null, null);
        assertEquals("", MasterDataTest.rows("select add_code from t_addon"));
        account("", "kopi", "secret");
        Program.open(main, "Cloud Sync");
        run(R.id.button_download, "Cloud Sync Completed");

        assertEquals("M1|Breakfast\n", MasterDataTest.rows("select mng_code, mng_name from t_menu_group"));
        assertEquals("A1|Egg|1.5\n", MasterDataTest.rows("select add_code, add_name, add_price from t_addon"));
        assertEquals("ali|Ali Abu|pw1\n", MasterDataTest.rows("select usr_name, usr_full_name, usr_password from t_user"));
    }

    @Test
    public void pending_sales_go_to_the_shop_server_are_marked_yes_and_a_marked_date_goes_again() {
        // With a server of its own (set_cloud_server), the shop's sales go up too.
        account("127.0.0.1:8765", "kopi", "secret");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        sale("1001", "2024-03-05 10:00:00", "PENDING");
        sale("1002", today + " 09:00:00", "PENDING");
        Program.open(main, "Cloud Sync");

        List<String> sent = run(R.id.button_upload_sales, "Cloud Sync Completed");
        assertEquals(Arrays.asList("sync/login.php", "sync/invoice_header.php", "sync/invoice_header.php",
                "sync/invoice_item.php", "sync/invoice_item.php", "sync/invoice_payment.php", "sync/invoice_payment.php"), sent);
        List<Map<String, String>> headers = server.records("kopi", "invoice_header");
        assertEquals("1001", headers.get(0).get("ivh_doc_no"));
        assertEquals("till-1", headers.get(0).get("device_id"));
        assertEquals("YES|YES|YES\nYES|YES|YES\n", sync_flags());

        // Mark 5 March 2024 for re-sync: only that day's sales are PENDING again, and go again.
        Program.click(main, R.id.button_pick_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        assertEquals("2024-03-05", ((TextView) main.findViewById(R.id.textView_selected_date)).getText().toString());
        Program.click(main, R.id.button_mark);
        Dialog mark = ShadowDialog.getLatestDialog();
        assertTrue(Program.screen(mark.getWindow().getDecorView()).contains("Are you sure to mark 2024-03-05 for re-sync ?"));
        mark.findViewById(R.id.button_confirm_mark).performClick();
        Program.idle();
        assertEquals("Date 2024-03-05 marked for re-sync.", ShadowToast.getTextOfLatestToast());
        assertEquals("PENDING|PENDING|PENDING\nYES|YES|YES\n", sync_flags());

        assertEquals(Arrays.asList("sync/login.php", "sync/invoice_header.php", "sync/invoice_item.php", "sync/invoice_payment.php"),
                run(R.id.button_upload_sales, "Cloud Sync Completed"));
        assertEquals("YES|YES|YES\nYES|YES|YES\n", sync_flags());
        assertEquals(2, server.records("kopi", "invoice_header").size());
    }

    // The cloud setting the Setting screen would store.
    private static void account(String server, String user, String password) {
        Program.database("pkopitiam_db").execSQL("update t_setting set set_cloud_server = ?, set_cloud_username = ?, set_cloud_password = ?",
                new Object[]{server, user, password});
    }

    // A paid sale as checkout stores it: header, one item, one payment.
    private static void sale(String doc_no, String created, String sync) {
        android.database.sqlite.SQLiteDatabase tranDB = Program.database("pkopitiam_transaction_db");
        tranDB.execSQL("insert into t_invoice_header (ivh_doc_no, ivh_total_amount, ivh_status, ivh_sync, created_date, modified_date) values (?, 5.5, 'POSTED', ?, ?, ?)",
                new Object[]{doc_no, sync, created, created});
        tranDB.execSQL("insert into t_invoice_item (ivi_doc_no, ivi_product_code, ivi_quantity, ivi_total_amount, ivi_status, ivi_sync, created_date, modified_date) values (?, 'P1', 1, 5.5, 'POSTED', ?, ?, ?)",
                new Object[]{doc_no, sync, created, created});
        tranDB.execSQL("insert into t_invoice_payment (ivp_doc_no, ivp_ivh_id, ivp_payment_code, ivp_amount, ivp_sync, created_date, modified_date) values (?, (select ivh_id from t_invoice_header where ivh_doc_no = ?), 'CASH', 5.5, ?, ?, ?)",
                new Object[]{doc_no, doc_no, sync, created, created});
    }

    private static String sync_flags() {
        StringBuilder text = new StringBuilder();
        Cursor c = Program.database("pkopitiam_transaction_db").rawQuery("select ivh_sync, ivi_sync, ivp_sync from t_invoice_header"
                + " join t_invoice_item on ivi_doc_no = ivh_doc_no join t_invoice_payment on ivp_ivh_id = ivh_id order by ivh_doc_no", null);
        while (c.moveToNext()) {
            text.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('\n');
        }
        c.close();
        return text.toString();
    }

    // Clicks a sync button: the progress dialog shows until the sync ends in the toast. Returns
    // the paths the server was asked for.
    private List<String> run(int button, String toast) {
        int before = server.paths().size();
        // (Not Program.click: its idle could already run the end of a quick sync.)
        main.findViewById(button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(Program.screen(progress.getWindow().getDecorView()).contains("Cloud Sync"));
        Program.tasks();
        assertFalse(progress.isShowing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        List<String> paths = server.paths();
        paths = paths.subList(before, paths.size());
        paths.removeIf(path -> path.equals("register.php"));
        return paths;
    }
}
