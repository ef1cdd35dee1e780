/*
 * Robolectric tests of the Cloud Sync screen against a local cloud server, checking the request
 * paths each button sends, the ending toast, and what moves between the server's records and the
 * app's databases. Each test types the account in at the Setting screen and runs sync buttons
 * through run, which checks the progress dialog and returns only the paths asked during that run.
 * Sales tests compare uploaded records field by field and read the sync flags straight from the
 * transaction database. The server is started before each test and stopped after it.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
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
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import cloudserver.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Cloud Sync against the cloud server stand-in, with the account typed in at the Setting
 * screen and sales made through New Order and the checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * The four clear requests, in the order an upload sends them after login.
     */
    static final List<String> CLEAR = Arrays.asList("sync/addon_matrix_clear.php", "sync/flavor_matrix_clear.php",
            "sync/drink_matrix_clear.php", "sync/instruction_matrix_clear.php");

    MainActivity main;
    /**
     * The server for the current test; one test replaces it with a server on another port, and
     * stop ends whichever one is current.
     */
    CloudServer server;

    @Before
    public void start() {
        main = Program.main(null, null);
        // The device id is set before any sync, so it reaches the server both as the login
        // parameter d and as the device_id of uploaded sales.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
        server = Program.cloud_server("kopi", "secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * With no server of the shop's own, Sync logs in, clears the matrices and fetches everything;
     * Download logs in and fetches everything; Upload logs in and sends exactly the four clears in
     * order.
     */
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

    /**
     * A wrong password stops after the login request, so no other path is asked for.
     */
    @Test
    public void a_wrong_password_fails_at_login() {
        account("", "kopi", "guess");
        Program.open(main, "Cloud Sync");

        assertEquals(Arrays.asList("sync/login.php"), run(R.id.button_sync, "Login Fail"));
    }

    /**
     * The addon A1 comes back with price 1.5, while A2, deleted before the second upload, does not
     * come back. Once the deletion is uploaded, the t_sync_delete queue is empty again.
     */
    @Test
    public void what_one_install_uploads_comes_back_by_download_into_an_empty_second_one() throws Exception {
        // The shop's own server: the licence server on the default one blocks a new install's start.
        server.stop();
        server = new CloudServer(8766, "kopi", "secret", null);
        server.start();
        account("127.0.0.1:8766", "kopi", "secret");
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
        account("127.0.0.1:8766", "kopi", "secret");
        Program.open(main, "Cloud Sync");
        run(R.id.button_download, "Cloud Sync Completed");

        assertEquals("M1|Breakfast\n", MasterDataTest.rows("select mng_code, mng_name from t_menu_group"));
        assertEquals("A1|Egg|1.5\n", MasterDataTest.rows("select add_code, add_name, add_price from t_addon"));
        assertEquals("ali|Ali Abu|pw1\n", MasterDataTest.rows("select usr_name, usr_full_name, usr_password from t_user"));
    }

    /**
     * The upload puts P1 and P2 on the server. One record then loses its status field, so the
     * download ends in Sync Incomplete, and both local products remain.
     */
    @Test
    public void a_product_that_the_download_cannot_read_stops_the_sync_and_no_product_is_deleted() {
        account("127.0.0.1:8765", "kopi", "secret");
        Shop.category(main, "C1", "Drinks");
        Shop.product(main, "Drinks", "P1", "Kopi O", "5.00");
        Shop.product(main, "Drinks", "P2", "Teh", "4.00");
        Program.open(main, "Cloud Sync");
        run(R.id.button_upload, "Cloud Sync Completed");
        // The shop's own big data server, with the switch set as the Setting screen would set it.
        Program.database("pkopitiam_db").execSQL("update t_setting set set_use_big_data_server = 'YES'");
        Program.open(main, "Cloud Sync");
        // The server sends P1 without its status.
        server.records("kopi", "product").get(0).remove("status");

        run(R.id.button_download, "Sync Incomplete");
        assertEquals("P1\nP2\n", MasterDataTest.rows("select pdt_code from t_product order by pdt_code"));
    }

    /**
     * Two invoices are paid: Kopi O x2 for 10 as doc 10000, and Teh with Less Ice for 4 as doc
     * 10001. The upload sends one request per header, item and payment, and one instruction
     * request for Teh only. Afterwards every sync flag reads YES.
     */
    @Test
    public void pending_sales_go_to_the_shop_server_are_marked_yes_and_a_marked_date_goes_again() {
        // With a server of its own (set_cloud_server), the shop's sales go up too.
        account("127.0.0.1:8765", "kopi", "secret");
        SalesTest.shop(main);
        SalesTest.ring(main, "Kopi O", "2");
        SalesTest.pay_cart(main, "10");
        // Teh with the instruction Less Ice.
        Shop.instruction(main, "LI", "Less Ice", "Teh");
        Shop.tap(Shop.products(Program.open(main, "New Order").getView()).get(0), "Teh");
        // The plus button on the Less Ice row adds the instruction once before the item is added
        // to the cart.
        Shop.row((AdapterView<?>) Shop.dialog().findViewById(R.id.listView_instruction), "Less Ice").findViewById(R.id.button_plus).performClick();
        Shop.click(Shop.dialog(), R.id.button_add);
        SalesTest.pay_cart(main, "4");
        Program.open(main, "Cloud Sync");

        List<String> sent = run(R.id.button_upload_sales, "Cloud Sync Completed");
        assertEquals(Arrays.asList("sync/login.php", "sync/invoice_header.php", "sync/invoice_header.php",
                "sync/invoice_item.php", "sync/invoice_item.php", "sync/invoice_item_instruction.php", "sync/invoice_payment.php", "sync/invoice_payment.php"), sent);
        String headers = "10000|10|till-1\n10001|4|till-1\n";
        assertEquals(headers, uploaded("invoice_header", "ivh_doc_no", "ivh_total_amount", "device_id"));
        assertEquals("10000|P1|2|10\n10001|P2|1|4\n", uploaded("invoice_item", "ivi_doc_no", "ivi_product_code", "ivi_quantity", "ivi_total_amount"));
        assertEquals("10000|CASH|10\n10001|CASH|4\n", uploaded("invoice_payment", "ivp_doc_no", "ivp_payment_code", "ivp_amount"));
        assertEquals("10001|Less Ice\n", uploaded("invoice_item_instruction", "ivt_doc_no", "ivt_instruction_name"));
        assertEquals("YES|YES|YES\nYES|YES|YES\n", sync_flags());
        assertEquals("YES\n", Shop.tran("select ivt_sync from t_invoice_item_instruction"));

        // Marking a day for re-sync makes that day's sales PENDING again: none yesterday, both today.
        assertEquals("YES|YES|YES\nYES|YES|YES\n", mark(-1));
        assertEquals("PENDING|PENDING|PENDING\nPENDING|PENDING|PENDING\n", mark(0));

        // The second upload repeats the same paths, yet the server still holds only the two
        // headers, so uploaded records are not duplicated.
        assertEquals(sent, run(R.id.button_upload_sales, "Cloud Sync Completed"));
        assertEquals("YES|YES|YES\nYES|YES|YES\n", sync_flags());
        assertEquals(headers, uploaded("invoice_header", "ivh_doc_no", "ivh_total_amount", "device_id"));
    }

    // The cloud account, typed in at the Setting screen.
    private void account(String server, String user, String password) {
        // An empty server string leaves the shop without its own server, which the first test
        // relies on.
        Shop.settings(main, R.id.set_cloud_server, server, R.id.set_cloud_username, user, R.id.set_cloud_password, password);
    }

    // The fields of each record of the table that the server keeps, a line each.
    private String uploaded(String table, String... fields) {
        // Records are listed in the order the server keeps them; a missing field is appended as
        // null.
        StringBuilder text = new StringBuilder();
        for (Map<String, String> record : server.records("kopi", table)) {
            for (int i = 0; i < fields.length; i++) {
                text.append(i == 0 ? "" : "|").append(record.get(fields[i]));
            }
            text.append('\n');
        }
        return text.toString();
    }

    // Marks the day, days from today, for re-sync; returns the sync flags then.
    private String mark(int days) {
        // Picks the date on the screen and checks that the label shows it in yyyy-MM-dd form, the
        // same form used in the dialog text and the toast.
        SalesTest.pick_date(main, R.id.button_pick_date, days);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
        assertEquals(day, ((TextView) main.findViewById(R.id.textView_selected_date)).getText().toString());
        Program.click(main, R.id.button_mark);
        Dialog mark = ShadowDialog.getLatestDialog();
        assertTrue(Program.screen(mark.getWindow().getDecorView()).contains("Are you sure to mark " + day + " for re-sync ?"));
        // Confirming runs the marking; idling lets the toast post before it is read.
        mark.findViewById(R.id.button_confirm_mark).performClick();
        Program.idle();
        assertEquals("Date " + day + " marked for re-sync.", ShadowToast.getTextOfLatestToast());
        return sync_flags();
    }

    private static String sync_flags() {
        StringBuilder text = new StringBuilder();
        // The join gives one row per item and payment of each invoice; with one item and one
        // payment per invoice, there is one row per invoice, ordered by doc number.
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
        // Counting the paths before the click lets the return value leave out requests made by
        // earlier runs.
        int before = server.paths().size();
        // (Not Program.click: its idle could already run the end of a quick sync.)
        main.findViewById(button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog must still show right after the click, which proves that the sync runs in the
        // background rather than on the click.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(Program.screen(progress.getWindow().getDecorView()).contains("Cloud Sync"));
        // Running the pending background tasks lets the sync finish, after which the dialog is
        // dismissed and the ending toast is shown.
        Program.tasks();
        assertFalse(progress.isShowing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        List<String> paths = server.paths();
        paths = paths.subList(before, paths.size());
        // register.php requests are dropped, so the expected lists hold only the sync paths.
        paths.removeIf(path -> path.equals("register.php"));
        return paths;
    }
}
