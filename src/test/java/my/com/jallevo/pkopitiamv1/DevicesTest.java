/*
 * Each test starts a DeviceSink on three fresh loopback addresses, registers them in the app as
 * the receipt, kitchen and bar printers, drives the screens through Robolectric, and then reads
 * back what the sink captured. The fields sink, the three addresses and main are shared by every
 * helper and are set again for each test by start(). The helpers menu, cart, send and checkout
 * build a sale. printed and jobs wait for an exact number of captured jobs, and assertPrinted
 * checks that the expected lines appear in order. Bluetooth printing is read through a shadow
 * socket that records its bytes, and the Sunmi drawer through a stub printer service.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Random;

import devicesink.DeviceSink;
import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

import static my.com.jallevo.pkopitiamv1.MasterDataTest.add;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.choose;
import static my.com.jallevo.pkopitiamv1.Shop.fill;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.form;
import static my.com.jallevo.pkopitiamv1.Shop.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app sends to its devices, read back from the device sink: kitchen job orders, receipts,
 * proforma bills, the drawer kick and the reports on the network printers (9100), a day's
 * sales to PInventory (1122) and the cart to the pole display (6666); the same slips on
 * bonded Bluetooth printers, and the drawer through the Sunmi printer service.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Started in start() before anything else and stopped in stop(), so each test begins with no
     * captures on any address.
     */
    DeviceSink sink;
    // The sink's loopback addresses: the receipt printer, the kitchen and the bar.
    String receipt, kitchen, bar;
    MainActivity main;
    /**
     * Formatted as yyyy-MM-dd because the reports and the PInventory batch show the day in that
     * form.
     */
    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    // Three printers; the receipt printer cuts the paper; products are added to the cart by a tap
    // and tables are picked on a keypad.
    @Before
    public void start() {
        // The sink must start first: sink() is what assigns receipt, kitchen and bar, and the
        // printer forms below use them.
        sink = sink();
        main = Program.main(null, null);
        Fragment printers = Program.open(main, "Printer");
        add(printers, R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "R1", R.id.prt_name, "Receipt", R.id.prt_ip, receipt);
        add(printers, R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "K1", R.id.prt_name, "Kitchen", R.id.prt_ip, kitchen);
        // The Bar printer is made through the form, not add(), because its job order mode must be
        // chosen. ITEM mode is what gives one slip for each item in the first test.
        Activity form = form(printers, R.id.btn_printer_add);
        fill(form, R.id.prt_code, "B1", R.id.prt_name, "Bar", R.id.prt_ip, bar);
        choose(form, R.id.prt_job_order_mode, "ITEM");
        save(form, R.id.btn_printer_save);
        // The receipt printer is named by its name, Receipt. The Sunmi feature is off, so the
        // drawer kick goes to the network printer as a [drawer] mark.
        setting(R.id.set_network_printer_code, "Receipt", R.id.set_paper_cutting, "YES", R.id.set_quick_mode, "YES",
                R.id.set_operation_mode, "ORDER_PROCESSING", R.id.set_sunmi_feature, "NO");
    }

    @After
    public void stop() {
        sink.stop();
    }

    @Test
    public void a_sent_order_prints_a_job_order_on_each_printer_of_its_items_in_item_mode_one_slip_an_item() throws Exception {
        // Kopi is routed to Kitchen and Bar, and Roti to Bar only.
        menu();
        cart("Kopi", "Kopi", "Roti");
        send();

        String kitchen_slip = printed(kitchen, 1);
        // The kitchen prints both Kopi taps as lines on one slip: 2.00 + 2.00 = 4.00, with one
        // cut.
        assertPrinted(kitchen_slip, "Job Order", "Table: 7", "Printer        : Kitchen", "P1                   2.00  1 CUP      2.00", "Kopi",
                "P1                   2.00  1 CUP      2.00", "Kopi", "Job Order Amount                      4.00", "[cut]");
        assertEquals(1, count(kitchen_slip, "[cut]"));
        assertTrue(kitchen_slip, !kitchen_slip.contains("Roti"));
        String bar_slips = printed(bar, 1);
        // In ITEM mode the bar gets three slips in tap order, Kopi, Kopi and Roti, each cut, and
        // all in one job.
        assertPrinted(bar_slips, "Printer        : Bar", "Kopi", "[cut]", "Printer        : Bar", "Kopi", "[cut]",
                "Printer        : Bar", "P2                   3.50  1 PCS      3.50", "Roti", "[cut]");
        assertEquals(3, count(bar_slips, "[cut]"));
        // Nothing has been paid, so the receipt printer has taken no job.
        assertEquals(0, sink.captures(receipt, DeviceSink.PRINTER).size());
    }

    @Test
    public void the_stock_balance_is_printed() throws Exception {
        stock("40");
        Program.open(main, "Stock Balance");
        Program.tasks();
        Program.click(main, R.id.btn_print);
        // The print asks for confirmation first, and the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.tasks();

        assertPrinted(printed(receipt, 1), "COMPANY NAME", "Stock Balance", "Category       : All Category", "Kopi                                  40.0", "[cut]");
    }

    @Test
    public void a_product_s_stock_transactions_are_printed() throws Exception {
        stock("40");
        Activity detail = MasterDataTest.row(ProductTest.page(Program.open(main, "Stock Transaction"), "All"), R.id.productList, "Kopi");
        Program.tasks();
        Program.click(detail, R.id.btn_transaction_print);
        Program.tasks();

        // The stock count of 40 shows as today's row: 40 plus, 0 minus, balance 40.
        assertPrinted(printed(receipt, 1), "Stock Transaction", "Product        : Kopi", "Date              Plus     Minus       Bal",
                today + "          40         0        40", "[cut]");
    }

    @Test
    public void a_table_s_new_order_from_the_floor_plan_prints_its_job_orders() throws Exception {
        menu();
        // The floor plan has Ground with table T1, where the order is placed this time instead of
        // on the keypad.
        Shop.floor(main, "Ground", "T1");
        setting(R.id.set_operation_mode, "TABLE_SERVICE");
        Fragment plan = Program.open(main, "Table Plan");
        Shop.settle();
        Shop.table(plan.getView(), "T1");
        Program.click(main, R.id.fab_new_order);
        Activity order = Program.follow(main);
        for (String name : new String[]{"Roti", "Kopi"}) {
            // Roti is tapped before Kopi, and the bar slips below come out in that order.
            Shop.tap(Shop.products(order.getWindow().getDecorView()).get(0), name);
        }
        Program.click(order, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        Program.tasks();

        assertPrinted(printed(kitchen, 1), "Job Order", "Table: T1", "Printer        : Kitchen", "Kopi", "[cut]");
        String bar_slips = printed(bar, 1);
        assertPrinted(bar_slips, "Table: T1", "Roti", "[cut]", "Table: T1", "Kopi", "[cut]");
        // The bar gets Roti and Kopi each on its own slip, so there are 2 cuts.
        assertEquals(2, count(bar_slips, "[cut]"));
    }

    @Test
    public void a_job_order_that_cannot_reach_its_printer_is_notified_and_reprinted_from_the_notification() throws Exception {
        // Same base as the sink, ending in .4, an address the sink does not serve: for 127.a.b.1
        // it gives 127.a.b.4. The job order for Satay cannot be printed there.
        String grill = receipt.substring(0, receipt.lastIndexOf('.')) + ".4";
        add(Program.open(main, "Printer"), R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "G1", R.id.prt_name, "Grill", R.id.prt_ip, grill);
        add(Program.open(main, "Category"), R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Kopitiam");
        product("P4", "Satay", "6.00", "STK", "Grill");
        cart("Satay");
        send();

        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification's id is the order number, 10000, the first order of the fresh database.
        Notification failed = notifications.getNotification(10000);
        assertEquals("Order 10000 printing fail", shadowOf(failed).getContentText().toString());
        // The grill address is only now served, by a second sink, so the resend started from the
        // notification has a printer to reach.
        DeviceSink grill_printer = new DeviceSink(Arrays.asList(grill), new int[]{DeviceSink.PRINTER}, null);
        grill_printer.start();
        try {
            // Firing the notification's pending intent starts the resend; idle() and tasks() let
            // it run before the wait.
            failed.contentIntent.send();
            Program.idle();
            Program.tasks();
            List<DeviceSink.Capture> slips = grill_printer.await(grill, DeviceSink.PRINTER, 1, 10000);
            assertEquals(1, slips.size());
            // The resend is marked (Resend) and still carries table 7, the table from send().
            assertPrinted(slips.get(0).text(), "Job Order(Resend)", "Table: 7", "Printer        : Grill", "Satay", "[cut]");
        } finally {
            grill_printer.stop();
        }
    }

    @Test
    public void an_amended_order_reprints_the_items_picked_and_its_print_button_the_ones_picked_there() throws Exception {
        menu();
        cart("Kopi", "Roti");
        send();
        // These two calls confirm the first send gave one job on each printer, so the reprints
        // that follow are job 2 and beyond.
        printed(kitchen, 1);
        printed(bar, 1);
        Activity order = edit_order("10000");

        Shop.tap((AdapterView<?>) order.findViewById(R.id.itemList), "Roti");
        Activity item = Program.follow(order);
        // Roti goes from 1 to 3 pieces, so the reprint line reads 3 × 3.50 = 10.50.
        Program.type(item, R.id.pdt_quantity, "3");
        Program.click(item, R.id.btn_product_save);
        Program.back();
        // reprint() answers the prompt on the order screen and ticks only Roti. That is why only
        // the bar, not the kitchen, gets a second job here.
        reprint("Roti");
        assertPrinted(jobs(bar, 2).get(1), "Job Order(Resend)", "Table: 7", "Printer        : Bar", "P2                   3.50  3 PCS     10.50", "Roti", "[cut]");

        // The order's print button raises the same prompt. Ticking Kopi sends it to both of its
        // printers: kitchen job 2 and bar job 3.
        Program.click(order, R.id.btn_transaction_print);
        reprint("Kopi");
        assertPrinted(jobs(kitchen, 2).get(1), "Job Order(Resend)", "Printer        : Kitchen", "Kopi", "[cut]");
        assertPrinted(jobs(bar, 3).get(2), "Job Order(Resend)", "Printer        : Bar", "Kopi", "[cut]");
    }

    @Test
    public void resend_on_the_order_list_prints_the_order_s_job_orders_again() throws Exception {
        menu();
        cart("Kopi", "Roti");
        send();
        printed(kitchen, 1);
        Program.open(main, "Order List");
        select("10000");
        // Resend sends every item of the selected order again, after a confirmation answered by
        // Shop.answer.
        Program.click(main, R.id.fab_resend);
        Shop.answer(Shop.dialog());
        Program.tasks();

        assertPrinted(jobs(kitchen, 2).get(1), "Job Order(Resend)", "Table: 7", "Printer        : Kitchen", "Kopi", "[cut]");
        // The bar's resend is one job holding both slips, Kopi then Roti, each cut because of ITEM
        // mode.
        assertPrinted(jobs(bar, 2).get(1), "Job Order(Resend)", "Kopi", "[cut]", "Job Order(Resend)", "Roti", "[cut]");
    }

    @Test
    public void the_proforma_bill_of_the_orders_picked_is_printed_from_the_order_list_and_the_floor_plan() throws Exception {
        menu();
        Shop.floor(main, "Ground", "T1");
        cart("Kopi", "Roti");
        send();
        Program.open(main, "Order List");
        select("10000");
        Program.click(main, R.id.fab_print_proforma_invoice);
        Program.tasks();
        // A proforma of order 10000 lists both items: 2.00 + 3.50 = 5.50.
        assertPrinted(printed(receipt, 1), "COMPANY NAME", "Proforma Invoice", "Order: 10000   Table: 7", "P1                   2.00  1 CUP      2.00", "Kopi",
                "P2                   3.50  1 PCS      3.50", "Roti", "Total Amount                          5.50", "[cut]");

        // In table-service mode a second order, 10001 with Roti only, goes to table T1 from the
        // floor plan.
        setting(R.id.set_operation_mode, "TABLE_SERVICE");
        Fragment plan = Program.open(main, "Table Plan");
        Shop.settle();
        Shop.table(plan.getView(), "T1");
        Program.click(main, R.id.fab_new_order);
        Activity order = Program.follow(main);
        Shop.tap(Shop.products(order.getWindow().getDecorView()).get(0), "Roti");
        Program.click(order, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        Program.tasks();
        Program.back();
        // After going back to the plan, T1 is tapped so that the proforma button prints that
        // table's order.
        Shop.table(plan.getView(), "T1");
        Program.click(main, R.id.fab_print_proforma_invoice);
        Program.tasks();
        String bill = jobs(receipt, 2).get(1);
        assertPrinted(bill, "Proforma Invoice", "Order: 10001   Table: T1", "Roti", "Total Amount                          3.50", "[cut]");
        // The second bill covers only T1's order 10001, so Kopi from order 10000 must not appear:
        // the total is 3.50.
        assertTrue(bill, !bill.contains("Kopi"));
    }

    @Test
    public void the_receipt_comes_in_the_copies_set_with_the_drawer_kick_and_is_reprinted_from_the_sales_transactions() throws Exception {
        // A print quantity of 2 and the drawer option on make the checkout print two receipt
        // copies.
        setting(R.id.set_print_quantity, "2", R.id.set_open_drawer, "YES");
        menu();
        cart("Kopi", "Roti");
        // 10 paid on 5.50 gives 4.50 change in the lines below.
        checkout("10");
        String[] receipt_lines = {"COMPANY NAME", "INVOICE", "No: 10000      Table:", "P1                   2.00  1 CUP      2.00", "Kopi",
                "P2                   3.50  1 PCS      3.50", "Roti", "Total                                 5.50", "Payment                              10.00",
                "Change                                4.50", "[cut]"};
        String copies = printed(receipt, 1);
        // Both copies come in one job, and then a single drawer kick after the second copy.
        assertPrinted(copies, concat(concat(receipt_lines, receipt_lines), new String[]{"[drawer]"}));
        assertEquals(2, count(copies, "[cut]"));
        assertEquals(1, count(copies, "[drawer]"));

        Fragment transactions = Program.open(main, "Sales Transactions");
        Shop.tap((AdapterView<?>) transactions.getView().findViewById(R.id.transactionList), "10000");
        Activity invoice = Program.follow(main);
        Program.tasks();
        Program.click(invoice, R.id.btn_transaction_print);
        Program.tasks();
        // The reprint from Sales Transactions is the receipt printer's second job: one copy, with
        // no drawer kick.
        String reprint = jobs(receipt, 2).get(1);
        assertPrinted(reprint, receipt_lines);
        assertEquals(1, count(reprint, "[cut]"));
        assertEquals(0, count(reprint, "[drawer]"));
    }

    @Test
    public void the_day_s_sales_summary_is_printed() throws Exception {
        sale();
        // Nothing sets a user, so the sale falls under <Unspecified>. The day runs from 00:00:00
        // to 23:59:59.
        assertPrinted(report("Today Sales"), "Daily Sales Summary", "Date From      : " + today + " 00:00:00", "Date To        : " + today + " 23:59:59",
                "Total Before Tax                      5.50", "Total (Rounded)                       5.50", "CASH                                  5.50",
                "Sales(Checkout) by User:", "<Unspecified>                         5.50", "[cut]");
    }

    @Test
    public void the_period_s_sales_summary_is_printed() throws Exception {
        sale();
        // today.substring(0, 8) keeps yyyy-MM-, so the period starts on day 01 of the month, and
        // today's row shows 1 document for 5.50.
        assertPrinted(report("Sales Summary"), "Monthly Sales Summary", "Date From      : " + today.substring(0, 8) + "01 00:00:00",
                "Total (Rounded)                       5.50", "CASH                                  5.50", today + "                     1      5.50", "[cut]");
    }

    @Test
    public void the_product_analysis_is_printed_from_both_its_screens() throws Exception {
        sale();
        // One of each product sold, Roti 3.50 and Kopi 2.00: 2 units for 5.50 under the category
        // and in all.
        String[] lines = {"Product Analysis Report", "C1 Kopitiam", "Roti                           1      3.50", "Kopi                           1      2.00",
                "Sub-Total                      2      5.50", "Total                          2      5.50", "[cut]"};
        assertPrinted(report("Product Analysis"), lines);
        assertPrinted(report("Product Analysis by Category"), lines);
    }

    @Test
    public void the_gst_by_document_report_is_printed() throws Exception {
        sale();
        // Sales carry 0 % tax here, so the taxable amount and the total are both 5.50.
        assertPrinted(report("GST by Document"), "GST By Document Report", "Tax Code       : ALL", "Doc     Date       Taxable   %  Tax  Total",
                "10000   " + today + "    5.50   0 0.00   5.50", "Total                 5.50     0.00   5.50", "[cut]");
    }

    @Test
    public void the_closing_is_printed_when_performed_and_again_from_its_history() throws Exception {
        sale();
        Program.open(main, "Closing");
        Program.type(main, R.id.cls_initial_cash, "20");
        Program.click(main, R.id.btn_confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The closing is printed straight away as receipt job 2, after the sale's receipt.
        Program.tasks();
        // The batch number is read from t_closing so that the printout and the history row can be
        // matched to it.
        String batch = Shop.tran("select cls_batch from t_closing").trim();
        String[] lines = {"Shift Closing", "Batch#         : " + batch, "Initial Cash                         20.00", "Total Sales                           5.50",
                "Total Sales(Cash)                     5.50", "CASH                                  5.50", "[cut]"};
        assertPrinted(jobs(receipt, 2).get(1), lines);

        ListView closings = (ListView) Program.open(main, "Closing Transactions").getView().findViewById(R.id.transactionList);
        tap(closings, batch);
        Activity closing = Program.follow(main);
        Program.tasks();
        Program.click(closing, R.id.btn_transaction_print);
        Program.tasks();
        // Printing again from the closing history adds job 3 with the same lines.
        assertPrinted(jobs(receipt, 3).get(2), lines);
    }

    @Test
    public void a_day_s_unsent_items_reach_pinventory_and_are_marked_with_the_batch() throws Exception {
        // The device id set here is what the PInventory XML carries as device_id.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
        setting(R.id.set_pinventory, "NO");
        assertEquals("PInventory Integration Currently Off\n", Program.screen(Program.open(main, "PInventory").getView()));
        // With no PInventory at the address the send fails, and the day stays pending.
        setting(R.id.set_pinventory, "YES", R.id.set_pinventory_server_ip, bar.replaceAll("3$", "4"));
        sale();
        Fragment pinventory = Program.open(main, "PInventory");
        ListView days = (ListView) pinventory.getView().findViewById(R.id.transactionList);
        // The two invoice items of the sale, Kopi and Roti, are pending for today.
        assertEquals("  - " + today + "|2 document item(s)|Send\n", Program.screen(days));
        Shop.row(days, today).findViewById(R.id.btn_send).performClick();
        Program.idle();
        Shop.click(Shop.dialog(), R.id.button_send);
        Program.tasks();
        assertEquals("Fail to Send", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // After the failed send, the day is still listed with its items.
        assertEquals("  - " + today + "|2 document item(s)|Send\n", Program.screen(days));

        // The receipt address is where the sink also listens for PInventory, so this send gets
        // through.
        setting(R.id.set_pinventory_server_ip, receipt);
        pinventory = Program.open(main, "PInventory");
        days = (ListView) pinventory.getView().findViewById(R.id.transactionList);
        Shop.row(days, today).findViewById(R.id.btn_send).performClick();
        Program.idle();
        Shop.click(Shop.dialog(), R.id.button_send);
        Program.tasks();

        String batch = Shop.tran("select distinct ivi_pinventory_batch from t_invoice_item").trim();
        // The items are marked with one batch of 14 digits, the same value the XML below carries.
        assertTrue(batch, batch.matches("\\d{14}"));
        assertEquals("<inventory_to_send><batch_info><device_id>till-1</device_id><batch>" + batch + "</batch><date>" + today + "</date></batch_info>"
                        + "<item><type>PRODUCT</type><code>P1</code><name>Kopi</name><qty>1</qty><uom>CUP</uom></item>"
                        + "<item><type>PRODUCT</type><code>P2</code><name>Roti</name><qty>1</qty><uom>PCS</uom></item></inventory_to_send>",
                sink.await(receipt, DeviceSink.PINVENTORY, 1, 10000).get(0).text());
        // Once marked, the day no longer appears among the pending ones.
        assertEquals("", Program.screen(days));
    }

    @Test
    public void the_pole_display_shows_the_cart_and_then_the_payment_and_change() throws Exception {
        // The pole display is pointed at the receipt address, where the sink listens for it.
        setting(R.id.set_pdisplay_address, receipt);
        menu();
        String items = "<item> <code>P1</code> <name>Kopi</name> <quantity>1 CUP</quantity> <price>2.00</price></item>"
                + "<item> <code>P2</code> <name>Roti</name> <quantity>1 PCS</quantity> <price>3.50</price></item></data>";
        cart("Kopi", "Roti");
        // While the cart is open, payment and change are 0.00.
        assertShown("<data><summary> <before_tax_total>5.50</before_tax_total> <service_charge>0.00</service_charge> <tax>0.00</tax> <total>5.50</total>"
                + " <payment>0.00</payment> <change>0.00</change></summary>" + items);
        checkout("10");
        // After checkout, the same cart shows 10.00 paid and 4.50 change.
        assertShown("<data><summary> <before_tax_total>5.50</before_tax_total> <service_charge>0.00</service_charge> <tax>0.00</tax> <total>5.50</total>"
                + " <payment>10.00</payment> <change>4.50</change></summary>" + items);
    }

    @Test
    @Config(shadows = BluetoothPrinterSocket.class)
    public void in_bluetooth_mode_the_bonded_printers_named_in_the_settings_and_the_products_get_the_same_slips() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String name : new String[]{"BT Receipt", "BT Kitchen"}) {
            // bonded.size() is 0 and then 1, so the two printers get addresses ending in :00 and
            // :01.
            BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + bonded.size());
            shadowOf(printer).setName(name);
            bonded.add(printer);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        sale();
        report("Today Sales");
        // Capture 1 is the network copy of the day's summary; capture 0 is the sale's receipt.
        byte[] network = sink.captures(receipt, DeviceSink.PRINTER).get(1).bytes;

        setting(R.id.set_printer_mode_selection, "BLUETOOTH", R.id.set_printer, "BT Receipt");
        Program.open(main, "Today Sales");
        Program.tasks();
        Program.click(main, R.id.btn_print);
        Program.tasks();
        String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        // Timestamps are masked because the two prints are made at different times. ISO-8859-1
        // maps each byte to one char, so the comparison is byte for byte.
        assertEquals(new String(network, StandardCharsets.ISO_8859_1).replaceAll(stamp, "(time)"),
                new String(bluetooth("BT Receipt", "Daily Sales Summary"), StandardCharsets.ISO_8859_1).replaceAll(stamp, "(time)"));

        Activity form = form(ProductTest.page(Program.open(main, "Product"), "All"), R.id.btn_product_add);
        fill(form, R.id.pdt_code, "P3", R.id.pdt_name, "Teh", R.id.pdt_price, "1.80", R.id.pdt_uom, "CUP");
        choose(form, R.id.pdt_category_code, "Kopitiam");
        // The product is routed to BT Kitchen through its Bluetooth printer field, not the network
        // printer fields.
        choose(form, R.id.pdt_bt_printer1_code, "BT Kitchen");
        save(form, R.id.btn_product_save);
        cart("Teh");
        send();
        assertPrinted(DeviceSink.text(bluetooth("BT Kitchen", "Job Order")), "Job Order", "Table: 7", "Teh", "[cut]");
        // The receipt address still has only its 2 earlier jobs: in Bluetooth mode nothing more
        // goes to the network printer.
        assertEquals(2, sink.captures(receipt, DeviceSink.PRINTER).size());
    }

    @Test
    public void with_the_sunmi_feature_the_drawer_opens_through_the_built_in_printer_service() throws Exception {
        final List<String> drawer = new ArrayList<>();
        // The stub records each openDrawer call, so the count shows how often the app opened the
        // drawer through the service.
        IWoyouService.Stub printer_service = new IWoyouService.Stub() {
            @Override
            public void openDrawer(ICallback callback) {
                drawer.add("opened");
            }
        };
        Intent bind = new Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Binding by package and action reaches this stub, so the app's service connection
        // receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService"), printer_service);
        setting(R.id.set_sunmi_feature, "YES", R.id.set_open_drawer, "YES");

        Program.open(main, "Order List");
        Program.click(main, R.id.fab_open_drawer);
        Program.tasks();
        assertEquals(1, drawer.size());

        menu();
        cart("Kopi");
        checkout("2");
        // Checkout opens the drawer again through the service, making 2 calls.
        assertEquals(2, drawer.size());
        String paper = printed(receipt, 1);
        assertPrinted(paper, "INVOICE", "Kopi", "[cut]");
        // With the Sunmi feature on, the receipt carries no [drawer] kick of its own.
        assertEquals(0, count(paper, "[drawer]"));
    }

    // Robolectric's Bluetooth socket sends what the app writes into a pipe; this one also reads
    // each socket's pipe, as the printer at its other end would.
    @Implements(BluetoothSocket.class)
    public static class BluetoothPrinterSocket extends ShadowBluetoothSocket {
        /**
         * Static and shared by every socket made in the run; guarded by its own lock because each
         * socket's thread and bluetooth() use it at once.
         */
        static final List<BluetoothPrinterSocket> opened = new ArrayList<>();

        @RealObject
        BluetoothSocket socket;
        /**
         * Written by the reader thread and read by bluetooth(), always under its own lock.
         */
        final ByteArrayOutputStream paper = new ByteArrayOutputStream();

        public BluetoothPrinterSocket() {
            synchronized (opened) {
                opened.add(this);
            }
            // The read end of the pipe that carries what the app writes to the socket.
            final InputStream pipe = getOutputStreamSink();
            Thread printer = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    // The thread reads until the pipe reports end of stream (-1) and adds each
                    // chunk to paper.
                    for (int n = pipe.read(buffer); n >= 0; n = pipe.read(buffer)) {
                        synchronized (paper) {
                            paper.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the app's end of the pipe is gone: what it wrote is kept
                }
            });
            // Daemon, so a pipe that is never closed does not keep the test JVM alive.
            printer.setDaemon(true);
            printer.start();
        }
    }

    // What the bonded printer of that name got on a socket that shows the text, once no more comes
    // for 300 ms (10 s at most).
    private static byte[] bluetooth(String printer, String shown) throws InterruptedException {
        // Polls every 100 ms. A socket counts if its device has the given name and its bytes show
        // the text. When several match, the last in opened wins.
        byte[] got = new byte[0];
        for (int wait = 0, still = 0; wait < 100 && still < 3; wait++) {
            Thread.sleep(100);
            byte[] before = got;
            synchronized (BluetoothPrinterSocket.opened) {
                for (BluetoothPrinterSocket socket : BluetoothPrinterSocket.opened) {
                    synchronized (socket.paper) {
                        if (printer.equals(socket.socket.getRemoteDevice().getName()) && DeviceSink.text(socket.paper.toByteArray()).contains(shown)) {
                            got = socket.paper.toByteArray();
                        }
                    }
                }
            }
            // still counts polls in a row with the same non-empty length, e.g. lengths 0, 512,
            // 512, 512, 512 give still 0, 0, 1, 2, 3 and the loop ends.
            still = got.length > 0 && got.length == before.length ? still + 1 : 0;
        }
        assertTrue(printer + " printed no " + shown, got.length > 0);
        return got;
    }

    // Prints the report of a drawer item, on its own dates, and returns what the receipt printer
    // printed of it.
    private String report(String screen) throws InterruptedException {
        // The count before printing makes the report the next job, whatever the test has printed
        // so far.
        int before = sink.captures(receipt, DeviceSink.PRINTER).size();
        Program.open(main, screen);
        Program.tasks();
        Program.click(main, R.id.btn_print);
        Program.tasks();
        return jobs(receipt, before + 1).get(before);
    }

    // Kopi and Roti sold for 5.50, paid with 10 in cash; the receipt printed.
    private void sale() throws InterruptedException {
        menu();
        cart("Kopi", "Roti");
        checkout("10");
        // Waits for the sale's receipt, so that later job counts start from 1.
        jobs(receipt, 1);
    }

    // Opens Setting, types each value in (a spinner's by its item) and saves.
    private void setting(Object... ids_and_values) {
        Program.open(main, "Setting");
        // The arguments come in pairs of view id and value; an odd count would index past the end.
        for (int i = 0; i < ids_and_values.length; i += 2) {
            int id = (Integer) ids_and_values[i];
            if (main.findViewById(id) instanceof Spinner) {
                choose(main, id, (String) ids_and_values[i + 1]);
            } else {
                Program.type(main, id, (String) ids_and_values[i + 1]);
            }
        }
        Program.click(main, R.id.btn_save_setting);
        // The toast confirms the settings were saved before the test goes on.
        assertEquals("Setting Saved", ShadowToast.getTextOfLatestToast());
    }

    // A category with Kopi at 2.00 a cup, made in the kitchen and the bar, and Roti at 3.50
    // a piece, made in the bar.
    private void menu() {
        add(Program.open(main, "Category"), R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Kopitiam");
        product("P1", "Kopi", "2.00", "CUP", "Kitchen", "Bar");
        product("P2", "Roti", "3.50", "PCS", "Bar");
    }

    private Activity product(String code, String name, String price, String uom, String... printers) {
        Activity form = form(ProductTest.page(Program.open(main, "Product"), "All"), R.id.btn_product_add);
        fill(form, R.id.pdt_code, code, R.id.pdt_name, name, R.id.pdt_price, price, R.id.pdt_uom, uom);
        choose(form, R.id.pdt_category_code, "Kopitiam");
        // Only two network printer fields exist, so a product takes at most two printers.
        int[] spinners = {R.id.pdt_printer1_code, R.id.pdt_printer2_code};
        for (int i = 0; i < printers.length; i++) {
            choose(form, spinners[i], printers[i]);
        }
        save(form, R.id.btn_product_save);
        return form;
    }

    // Kopi, tracked in stock, counted at a balance.
    private void stock(String balance) {
        add(Program.open(main, "Category"), R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Kopitiam");
        Activity form = form(ProductTest.page(Program.open(main, "Product"), "All"), R.id.btn_product_add);
        fill(form, R.id.pdt_code, "P1", R.id.pdt_name, "Kopi", R.id.pdt_price, "2.00", R.id.pdt_uom, "CUP");
        choose(form, R.id.pdt_category_code, "Kopitiam");
        choose(form, R.id.pdt_inventory_tracking, "YES");
        save(form, R.id.btn_product_save);

        ListView products = (ListView) ProductTest.page(Program.open(main, "Stock Count"), "All").getView().findViewById(R.id.productList);
        tap(products, "Kopi");
        // Tapping a product on Stock Count opens a prompt for the new balance and a description.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.product_quantity)).setText(balance);
        ((EditText) prompt.findViewById(R.id.adjustment_description)).setText("delivery");
        prompt.findViewById(R.id.button_confirm).performClick();
        Program.idle();
    }

    // Taps each product on the New Order screen: one tap, one item in the cart.
    private void cart(String... names) {
        // The first product grid on New Order; quick mode adds one item for each tap.
        GridView grid = Shop.products(Program.open(main, "New Order").getView()).get(0);
        for (String name : names) {
            tap(grid, name);
        }
    }

    // Picks table 7 on the keypad and sends the cart to the kitchen.
    private void send() {
        Program.click(main, R.id.btn_select_table);
        // The latest dialog right after the table button is the keypad.
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        keypad.findViewById(R.id.button_7).performClick();
        keypad.findViewById(R.id.button_confirm).performClick();
        Program.click(main, R.id.btn_send);
        // The latest dialog after Send is the confirmation, whose send button sends the order.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_send).performClick();
        Program.tasks();
    }

    // Checks out the cart, paid in cash, and leaves the checkout screen.
    private void checkout(String cash) {
        Program.click(main, R.id.btn_checkout);
        Activity checkout = Program.follow(main);
        Program.type(checkout, R.id.fld_payment_amount, cash);
        Program.click(checkout, R.id.btn_payment);
        Program.tasks();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment Success"));
        // Leaves the checkout screen so that later steps act on main again.
        Program.back();
    }

    // Opens the order on the order list for editing.
    private Activity edit_order(String order_no) {
        Program.open(main, "Order List");
        select(order_no);
        Program.click(main, R.id.fab_edit);
        return Program.follow(main);
    }

    // Taps the order's row on the order list.
    private void select(String order_no) {
        // A row is selected by clicking its inner layout, not by an item click on the list.
        Shop.row((AdapterView<?>) main.findViewById(R.id.orderList), order_no).findViewById(R.id.LinearLayout_item).performClick();
        Program.idle();
    }

    // Ticks the item on the order's reprint prompt and confirms.
    private void reprint(String name) {
        android.app.Dialog prompt = Shop.dialog();
        Shop.tap((AdapterView<?>) prompt.findViewById(R.id.listView_item), name);
        Shop.click(prompt, R.id.button_confirm_reprint);
        Program.tasks();
    }

    // Taps the row or cell that shows a text.
    private static void tap(AdapterView<?> list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position, so rows scrolled out of view can still
            // be matched.
            View row = list.getAdapter().getView(i, null, list);
            // shown + "\n" requires some line of the row to end with the text, e.g. "10000"
            // matches the line "10000".
            if (Program.screen(row).contains(shown + "\n")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Program.idle();
                return;
            }
        }
        throw new AssertionError("nothing shows " + shown);
    }

    // The text a printer has printed, once it has taken that many jobs; it takes no more.
    private String printed(String address, int jobs) throws InterruptedException {
        // Waits up to 10 s for that many jobs and joins their text into one string.
        List<DeviceSink.Capture> captures = sink.await(address, DeviceSink.PRINTER, jobs, 10000);
        StringBuilder text = new StringBuilder();
        for (DeviceSink.Capture capture : captures) {
            text.append(capture.text());
        }
        // Fails if the sink holds a different number of jobs from the one asked for.
        assertEquals(text.toString(), jobs, captures.size());
        return text.toString();
    }

    // The text of each job a printer has taken, once it has taken that many; it takes no more.
    private List<String> jobs(String address, int jobs) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (DeviceSink.Capture capture : sink.await(address, DeviceSink.PRINTER, jobs, 10000)) {
            texts.add(capture.text());
        }
        assertEquals(texts.toString(), jobs, texts.size());
        return texts;
    }

    // The pole display is sent that text, within 10 s.
    private void assertShown(String text) throws InterruptedException {
        List<String> sent = new ArrayList<>();
        // Polls every 100 ms, up to 100 times, reading all display captures again each time until
        // one equals the text.
        for (int wait = 0; !sent.contains(text) && wait < 100; wait++) {
            Thread.sleep(100);
            sent.clear();
            for (DeviceSink.Capture capture : sink.captures(receipt, DeviceSink.PDISPLAY)) {
                sent.add(capture.text());
            }
        }
        assertTrue(String.join("\n", sent), sent.contains(text));
    }

    // Each line is printed, whole (but for trailing blanks), after the one before it.
    private static void assertPrinted(String paper, String... lines) {
        List<String> printed = new ArrayList<>();
        // Trailing blanks are dropped because printed lines are padded to the paper width.
        for (String line : paper.split("\n")) {
            printed.add(line.replaceAll("\\s+$", ""));
        }
        int at = 0;
        for (String line : lines) {
            // Each line is searched for only after the last match. For lines A, B on paper A, x,
            // B: A is found at 0, so at = 1; B is found 1 further on, so at = 3.
            int found = printed.subList(at, printed.size()).indexOf(line);
            assertTrue("no line \"" + line + "\" after line " + at + " of\n" + paper, found >= 0);
            at += found + 1;
        }
    }

    private static String[] concat(String[] lines, String[] more) {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    private static int count(String text, String part) {
        // Pattern.quote is needed because [cut] holds regex brackets. A limit of -1 keeps trailing
        // empty parts, so "a[cut]" splits into 2 parts and counts 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    // A device sink on three loopback addresses of this run's own, so that runs at the same time
    // on one machine do not share their devices.
    private DeviceSink sink() {
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            // Each of the middle two octets is between 1 and 254, and the last octet is 1, 2 or 3
            // below.
            String base = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254)) + ".";
            receipt = base + 1;
            kitchen = base + 2;
            bar = base + 3;
            try {
                DeviceSink started = new DeviceSink(Arrays.asList(receipt, kitchen, bar),
                        new int[]{DeviceSink.PRINTER, DeviceSink.PINVENTORY, DeviceSink.PDISPLAY}, null);
                started.start();
                return started;
            } catch (BindException e) {
                // An address already in use is retried with a new base, up to 21 tries; any other
                // I/O failure ends the test at once.
                if (attempt == 20) {
                    throw new AssertionError(e);
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }
}
