/*
 * Runs service_info_provider inside Robolectric and talks to it over real localhost sockets, one
 * request line and one reply line per connection, as an order device would. Each test first builds
 * a category, two products and table T1 through the app's screens. serve then picks up the start
 * intent MainActivity queued and builds the service, once both ports are free and both server
 * sockets listen. Replies from port 8866 are parsed as JSON or compared with "<psync></psync>".
 * Orders sent to 8867 are checked through the transaction database, the Order List screen and a
 * printer sink. @After destroys the service and stops any cloud server or sink, freeing the ports
 * for the next run.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cloudserver.CloudServer;
import devicesink.DeviceSink;

import static my.com.jallevo.pkopitiamv1.MasterDataTest.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LAN server of service_info_provider, which MainActivity starts. Order-taking devices
 * ask server_info_provider (port 8866) for the shop's data and send their orders to
 * server_info_receiver (port 8867), one XML line a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class LanServerTest {

    MainActivity main;
    ServiceController<service_info_provider> service;
    /**
     * Started only by the test that uploads sales.
     */
    CloudServer cloud;
    /**
     * Started only by the test that expects a kitchen slip.
     */
    DeviceSink kitchen;

    @Before
    public void the_shop_is_set_up() {
        main = Program.main(null, null);
        // C1 exists, but the products below are added without a category.
        add(Program.open(main, "Category"), R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Drinks");
        product("P1", "Kopi O", "2.50");
        product("P2", "Teh Tarik", "3.00");
        table("T1");
    }

    @After
    public void the_server_stops() {
        // Each check guards against a test that never started that part; stopping them releases
        // the ports that serve and big_data_server otherwise wait on.
        if (service != null) {
            service.destroy();
        }
        if (cloud != null) {
            cloud.stop();
        }
        if (kitchen != null) {
            kitchen.stop();
        }
    }

    @Test
    public void download_setting_gives_the_shops_setting_tables_products_printers_and_users() throws Exception {
        add(Program.open(main, "User"), R.id.btn_user_add, R.id.btn_user_save, R.id.user_name, "amy", R.id.user_full_name, "Amy Tan", R.id.user_password, "pw1");
        add(Program.open(main, "Printer"), R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "K1", R.id.prt_name, "Kitchen", R.id.prt_ip, "127.0.0.77");
        serve();

        // Keys are short: n for name, c for code, p for price or password, i for IP. optString
        // renders numbers without trailing zeros, so 2.50 reads "2.5" and 3.00 reads "3".
        JSONObject setting = new JSONObject(ask(8866, query("DOWNLOAD_SETTING", "")));
        assertEquals("T1", setting.getJSONArray("table").getJSONObject(0).getString("n"));
        assertEquals("P1|Kopi O|2.5 P2|Teh Tarik|3", list(setting.getJSONArray("product"), "c", "n", "p"));
        assertEquals("amy|pw1", list(setting.getJSONArray("user"), "n", "p"));
        // Port 9100 was not typed on the printer form, so the reply supplies it.
        assertEquals("K1|127.0.0.77|9100", list(setting.getJSONArray("printer"), "c", "i", "p"));
        // Notification 0 names the device_id that query sends.
        assertEquals("Connection from TAB-1", shadowOf(notification(0)).getContentText().toString());
    }

    @Test
    public void download_table_status_counts_the_orders_waiting_at_each_table() throws Exception {
        table("T2");
        serve();
        // T1 gets two orders with quantities 1 and 2, T2 one; "to" counts orders, so T1 reads 2.
        order("T1", "P1", "1");
        order("T2", "P2", "1");
        order("T1", "P2", "2");

        assertEquals("T1|2 T2|1", list(new JSONObject(ask(8866, query("DOWNLOAD_TABLE_STATUS", ""))).getJSONArray("tbl_sts"), "nm", "to"));
    }

    @Test
    public void get_product_balance_gives_the_counted_stock_of_all_products_or_one() throws Exception {
        // Stock is counted before the service starts, through the Stock Count screen.
        count("Teh Tarik", "12");
        serve();

        // ALL lists every product, and P1, never counted, reads 0; a single code gives just its
        // own row.
        assertEquals("P1|0 P2|12", list(new JSONObject(ask(8866, query("GET_PRODUCT_BALANCE", "ALL"))).getJSONArray("pdt_bal"), "c", "b"));
        assertEquals("P2|12", list(new JSONObject(ask(8866, query("GET_PRODUCT_BALANCE", "P2"))).getJSONArray("pdt_bal"), "c", "b"));
    }

    @Test
    public void get_table_order_info_gives_the_items_and_total_of_the_tables_orders() throws Exception {
        table("T2");
        serve();
        order("T1", "P1", "2");
        order("T1", "P2", "1");

        JSONObject info = new JSONObject(ask(8866, query("GET_TABLE_ORDER_INFO", "T1")));
        // Amounts are quantity times price: 2 × 2.50 = 5 and 1 × 3.00 = 3, for a header total of
        // 8.0.
        assertEquals("T1|Kopi O|2|5 T1|Teh Tarik|1|3", list(info.getJSONArray("order_item"), "otb", "nam", "qty", "amt"));
        assertEquals(8.0, info.getJSONArray("order_header").getJSONObject(0).getDouble("total"), 0.001);
        // A table with no order: no item and a total of 0, not a connection left hanging.
        info = new JSONObject(ask(8866, query("GET_TABLE_ORDER_INFO", "T2")));
        assertEquals(0, info.getJSONArray("order_item").length());
        assertEquals(0.0, info.getJSONArray("order_header").getJSONObject(0).getDouble("total"), 0.001);
    }

    @Test
    public void an_unknown_action_or_a_line_that_is_no_query_gets_the_empty_answer() throws Exception {
        serve();

        // An unknown action and a line that is not XML both get the same empty answer.
        assertEquals("<psync></psync>", ask(8866, query("UPLOAD_EVERYTHING", "")));
        assertEquals("<psync></psync>", ask(8866, "hello"));
    }

    @Test
    public void an_order_from_a_device_is_stored_as_sent_shows_in_the_order_list_and_goes_to_the_kitchen() throws Exception {
        add(Program.open(main, "Printer"), R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "K1", R.id.prt_name, "Kitchen", R.id.prt_ip, "127.0.0.77");
        Activity form = MasterDataTest.row(ProductTest.page(Program.open(main, "Product"), "All"), R.id.productList, "Kopi O");
        MasterDataTest.choose(form, R.id.pdt_printer1_code, "Kitchen");
        Shop.save(form, R.id.btn_product_save);
        kitchen = new DeviceSink(Arrays.asList("127.0.0.77"), new int[]{DeviceSink.PRINTER}, null);
        kitchen.start();
        serve();
        Fragment orders = Program.open(main, "Order List");

        // The first order takes number 10000; 2 × 2.50 + 3.00 gives 8 for both the total and the
        // rounded total.
        assertEquals("<psync><order_no>10000</order_no></psync>", ask(8867, "<order><device_id>TAB-1</device_id><table>T1</table><user>amy</user>"
                + "<priority>YES</priority><item><code>P1</code><quantity>2</quantity><remark>less sugar</remark></item>"
                + "<item><code>P2</code><quantity>1</quantity><remark></remark></item></order>"));
        // Program.idle runs what the server posted to the main thread, so the Order List and the
        // database show the order.
        Program.idle();

        String shown = Program.screen(orders.getView().findViewById(R.id.orderList));
        assertTrue(shown, shown.contains("10000") && shown.contains("T1") && shown.contains("8.00"));
        assertEquals("10000|T1|TAB-1|amy|YES|SENT|8|8\n", tran("select orh_doc_no, orh_table, orh_device_id, orh_user_name, orh_priority, orh_status,"
                + " orh_total_amount, orh_total_amount_rounded from t_order_header"));
        assertEquals("10000|P1|Kopi O|less sugar|2|5|SENT\n10000|P2|Teh Tarik||1|3|SENT\n", tran("select ivi_order_no, ivi_product_code,"
                + " ivi_product_name, ivi_order_remark, ivi_quantity, ivi_total_amount, ivi_status from t_invoice_item"));
        // The next order number advances by one after the order is stored.
        assertEquals("10001\n", MasterDataTest.rows("select set_next_order_no from t_setting"));
        // The job order of Kopi O, the item with a printer (the settings show no product name).
        String slip = kitchen.await(DeviceSink.PRINTER, 1, 20000).get(0).text();
        assertTrue(slip, slip.contains("Priority") && slip.contains("Table: T1") && slip.contains("10000") && slip.contains("less sugar"));

        // An order naming a product the shop does not have is refused whole.
        assertEquals("<psync></psync>", ask(8867, "<order><device_id>TAB-1</device_id><table>T1</table><user>amy</user><priority></priority>"
                + "<item><code>P1</code><quantity>1</quantity><remark></remark></item><item><code>P9</code><quantity>1</quantity><remark></remark></item></order>"));
        // Because of P9 the whole order is refused: the order header count stays at 1, the first
        // order.
        assertEquals("1\n", tran("select count(*) from t_order_header"));
    }

    @Test
    public void the_main_screen_starts_the_server_and_its_notification_restarts_it() throws Exception {
        serve();
        // The foreground notification the started service shows.
        assertEquals("Server is running", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString());

        restart();
        // PING is not a known action, so the empty answer only shows that the restarted listener
        // replies.
        assertEquals("<psync></psync>", ask(8866, query("PING", "")));
    }

    @Test
    public void with_the_big_data_server_on_the_uploader_sends_the_pending_sales_now_and_then_without_a_dialog() throws Exception {
        Program.open(main, "Setting");
        // Points the cloud upload at localhost port 8768, the port big_data_server binds.
        Program.type(main, R.id.set_cloud_server, "127.0.0.1:8768");
        Program.type(main, R.id.set_cloud_username, "kopi");
        Program.type(main, R.id.set_cloud_password, "secret");
        Program.click(main, R.id.btn_save_setting);
        serve();
        order("T1", "P1", "2");
        pay_the_first_order("5");
        // Paying 5 for 2 × 2.50 makes invoice 10000, whose sync flag stays PENDING while no big
        // data server is on.
        assertEquals("10000|PENDING\n", tran("select ivh_doc_no, ivh_sync from t_invoice_header"));

        // The Setting screen turns the big data server on only with a licence key, which is never
        // made here: the switch is set as that screen would set it. A restart reads it.
        Program.database("pkopitiam_db").execSQL("update t_setting set set_use_big_data_server = 'YES'");
        // The server is started before the restart so that the restarted service's first upload
        // finds it listening.
        cloud = big_data_server();
        restart();
        Program.idle();
        Program.tasks();
        // Login comes first, then invoice header, items and payments, then order headers, one
        // request each.
        assertEquals(Arrays.asList("sync/login.php", "sync/invoice_header.php", "sync/invoice_item.php", "sync/invoice_payment.php",
                "sync/order_header.php"), cloud.paths());
        assertEquals("10000", cloud.records("kopi", "invoice_header").get(0).get("ivh_doc_no"));
        // A successful upload flips the invoice's sync flag to YES.
        assertEquals("10000|YES\n", tran("select ivh_doc_no, ivh_sync from t_invoice_header"));
        // The upload runs without showing any progress dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog);
        }

        // Five minutes on it runs again; once the server stops, no more.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        Program.tasks();
        assertEquals(2, cloud.requests("sync/login.php").size());
        service.destroy();
        service = null;
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        Program.tasks();
        assertEquals(2, cloud.requests("sync/login.php").size());
    }

    // Pays the first order of the Order List in cash at checkout.
    private void pay_the_first_order(String cash) {
        Fragment orders = Program.open(main, "Order List");
        ListView rows = (ListView) orders.getView().findViewById(R.id.orderList);
        // Clicking the row's item layout selects the first order, so fab_pay opens checkout for
        // it.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.LinearLayout_item).performClick();
        Program.click(main, R.id.fab_pay);
        Activity checkout = Program.follow(main);
        Program.type(checkout, R.id.fld_payment_amount, cash);
        Program.click(checkout, R.id.btn_payment);
        // 10000 is the first invoice number.
        assertEquals("Payment Success with doc#10000", ShadowToast.getTextOfLatestToast());
    }

    // The server's notification asks MainActivity to restart it: Android stops the service and
    // starts it again.
    private void restart() throws Exception {
        // The first action of the notification restarts the server; send fires its PendingIntent,
        // and Android records the stopped service.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        Program.idle();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(service_info_provider.class.getName(), stopped.getComponent().getClassName());
        // The old controller is destroyed so its sockets close; serve then needs the fresh start
        // intent that the restart queued, or its assertion fails.
        service.destroy();
        serve();
    }

    // The shop's own big data server: a cloud server stand-in on a port of its own, where the
    // licence check of the start does not go. Waits while another run holds the port.
    private static CloudServer big_data_server() throws Exception {
        // 120 attempts 500 ms apart give about a minute for another run to free the port; only
        // BindException is retried, and any other failure propagates.
        for (int attempt = 0; attempt < 120; attempt++) {
            try {
                CloudServer server = new CloudServer(8768, "kopi", "secret", null);
                server.start();
                return server;
            } catch (BindException e) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("port 8768 stays in use");
    }

    // Sends an order of one item, as an order-taking device does.
    private static void order(String table, String code, String quantity) throws Exception {
        // User and priority are left empty, so only the table, product code and quantity vary.
        String reply = ask(8867, "<order><device_id>TAB-1</device_id><table>" + table + "</table><user></user><priority></priority>"
                + "<item><code>" + code + "</code><quantity>" + quantity + "</quantity><remark></remark></item></order>");
        // Only the prefix is checked; the caller does not need the order number.
        assertTrue(reply, reply.startsWith("<psync><order_no>"));
    }

    // Counts a product's stock on the Stock Count screen.
    private void count(String name, String quantity) {
        Fragment all = ProductTest.page(Program.open(main, "Stock Count"), "All");
        ListView rows = (ListView) all.getView().findViewById(R.id.productList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // The product name must be followed by a line break in the row's text.
            if (Program.screen(row).contains(name + "\n")) {
                // The item click opens the quantity dialog that the next lines fill and confirm.
                rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
                Program.idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.product_quantity)).setText(quantity);
                dialog.findViewById(R.id.button_confirm).performClick();
                Program.idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + name);
    }

    /**
     * Joins each row's columns with '|' and ends each row with '\n'; a NULL column reads "null"
     * because StringBuilder appends a null String that way, and no rows give "".
     */
    private static String tran(String sql) {
        StringBuilder text = new StringBuilder();
        Cursor c = Program.database("pkopitiam_transaction_db").rawQuery(sql, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                text.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            text.append('\n');
        }
        c.close();
        return text.toString();
    }

    // Starts the service as MainActivity asked Android to, once this run can have both ports.
    private void serve() throws Exception {
        Intent started = null;
        // Drains every queued start intent and keeps the last one for service_info_provider;
        // intents for other services are dropped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service_info_provider.class.getName())) {
                started = next;
            }
        }
        assertNotNull("service_info_provider was not started", started);
        // Up to 120 rounds 500 ms apart. The port may be taken again between the probe and the
        // start, so a service whose sockets are not listening after 100 × 50 ms is destroyed and
        // the round repeats.
        for (int attempt = 0; attempt < 120; attempt++) {
            if (free(8866) && free(8867)) {
                // The start intent is handed to the service, with flags 0 and start id 1.
                service = Robolectric.buildService(service_info_provider.class, started).create().startCommand(0, 1);
                for (int wait = 0; wait < 100 && !(listening(service.get().myserver_info_provider.serverSocket)
                        && listening(service.get().myserver_info_receiver.serverSocket)); wait++) {
                    Thread.sleep(50);
                }
                if (listening(service.get().myserver_info_provider.serverSocket) && listening(service.get().myserver_info_receiver.serverSocket)) {
                    return;
                }
                service.destroy();
                service = null;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("ports 8866 and 8867 stay in use");
    }

    private static boolean free(int port) {
        // try-with-resources closes the probe at once, so a free port is released again before the
        // service binds it; any exception counts as taken.
        try (ServerSocket probe = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean listening(ServerSocket socket) {
        // A null socket means the server thread has not created it yet.
        return socket != null && socket.isBound() && !socket.isClosed();
    }

    // One request line, one reply line, as a device on the LAN talks to the server.
    static String ask(int port, String line) throws Exception {
        // Every request opens a fresh connection.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Without the 20 s read timeout, a server that never answers would block readLine for
            // good; with it, the read throws SocketTimeoutException.
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Reads exactly one reply line; readLine returns null if the server closes without
            // sending one.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    static String query(String action, String value) {
        // action and value are inserted unescaped, so a test can send any raw text in them.
        return "<query><device_id>TAB-1</device_id><action>" + action + "</action><value>" + value + "</value></query>";
    }

    // The fields of each row, '|' between fields and ' ' between rows.
    private static String list(JSONArray rows, String... fields) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            text.append(i > 0 ? " " : "");
            for (int f = 0; f < fields.length; f++) {
                // optString gives "" for a field a row lacks, so a missing field leaves an empty
                // slot between the bars.
                text.append(f > 0 ? "|" : "").append(rows.getJSONObject(i).optString(fields[f]));
            }
        }
        return text.toString();
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notification fails here, naming its id.
        Notification found = shadowOf(manager).getNotification(id);
        assertNotNull("no notification " + id, found);
        return found;
    }

    private void product(String code, String name, String price) {
        Fragment all = ProductTest.page(Program.open(main, "Product"), "All");
        add(all, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, code, R.id.pdt_name, name, R.id.pdt_price, price);
    }

    // A table of that name on the floor plan, as the designer makes one.
    private void table(String name) {
        // Tables sit on a floor, so Ground is created once and reused by later tables.
        if (!MasterDataTest.rows("select flr_name from t_floor").contains("Ground")) {
            add(Program.open(main, "Floor"), R.id.btn_floor_add, R.id.btn_floor_save, R.id.floor_name, "Ground");
        }
        Program.open(main, "Floor Plan Designer");
        FrameLayout plan = (FrameLayout) main.findViewById(R.id.frameLayoutParent);
        // The child count is taken before adding, so getChildAt(tables) is the table just added,
        // which the click selects for naming.
        int tables = plan.getChildCount();
        Program.click(main, R.id.btn_add);
        plan.getChildAt(tables).performClick();
        Program.type(main, R.id.set_table_name, name);
        Program.click(main, R.id.btn_ok);
    }
}
