/*
 * Robolectric tests of the dashboard, Order History and Sales Transactions, plus the static
 * helpers that the report, closing and stock tests call. Every test starts from shop(), which
 * types in the category, tax code, payment mode, products and settings through their screens. ring
 * puts a keypad quantity of a product in the New Order cart; send turns that cart into a table
 * order, pay_cart checks it out at once, and pay_order pays a sent order from the Order List.
 * Documents are numbered 10000, 10001 and onward, in the order they are made.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import static my.com.jallevo.pkopitiamv1.MasterDataTest.add;
import static my.com.jallevo.pkopitiamv1.Shop.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard, order history and sales transactions, on orders and invoices made
 * through New Order, the Order List and the checkout. Its helpers set up the shop and sell for
 * the report, closing and stock tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    MainActivity main;

    @Before
    public void start() {
        main = Program.main(null, null);
        shop(main);
    }

    @Test
    public void the_dashboard_counts_todays_orders_invoices_items_voids_and_the_last_closing() {
        ring(main, "Kopi O", "2");
        // Kopi O goes out as an order for table 5, and the Teh is paid at once, so the day has one
        // order and one invoice before the void.
        send(main, "5");
        ring(main, "Teh", "1");
        pay_cart(main, "10");
        // Voiding a cart line asks for the special password, unless the setting lets it go without.
        Shop.settings(main, R.id.set_void_item_without_password_reason, "YES");
        ring(main, "Teh", "1");
        // Tapping the only cart line opens its detail screen, where the line is deleted and the
        // alert confirmed; this is the void the dashboard counts.
        shadowOf((ListView) main.findViewById(R.id.cartList)).performItemClick(0);
        Activity line = Program.follow(main);
        Program.click(line, R.id.btn_product_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        Program.back();
        Program.open(main, "Closing");
        Program.click(main, R.id.btn_confirm);
        // Confirming the closing writes the t_closing row whose batch number the dashboard's
        // last-closing line must quote.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        String batch = Shop.tran("select cls_batch from t_closing").trim();

        Program.open(main, "Dashboard");
        assertEquals("1", text(R.id.display_order));
        assertEquals("1", text(R.id.display_sales));
        assertEquals("2", text(R.id.display_count));
        assertEquals("0", text(R.id.display_rejected));
        assertEquals("1", text(R.id.display_void));
        assertTrue(text(R.id.info_1_text), text(R.id.info_1_text).matches("Last shift closing was performed on .* with batch# " + batch));
        // The size line divides the byte length of the transaction database file by 1000000.0 (for
        // example, 45056 bytes gives 0.045056mb), so the expected text is built from the same
        // file.
        long size = main.getDatabasePath("pkopitiam_transaction_db").length();
        assertEquals("Transaction Database file size is now " + (size / 1000000.0) + "mb  with total of 1 document(s)", text(R.id.info_3_text));
    }

    @Test
    public void the_orders_of_a_picked_day_are_listed_and_one_opens() {
        ring(main, "Kopi O", "2");
        send(main, "5");
        // The table 5 order is paid with 20.00 and lists as POSTED at 10.00; the Teh for table 7
        // stays SENT at 4.00.
        pay_order(main, "5", "20");
        ring(main, "Teh", "1");
        send(main, "7");

        Fragment history = Program.open(main, "Order History");
        // The day before today has no orders, so the list is empty and the total is 0.00.
        pick_date(main, R.id.btn_choose_date, -1);
        assertEquals("0.00", text(R.id.txt_total_amount));
        assertEquals("", Program.screen(main.findViewById(R.id.transactionList)));
        pick_date(main, R.id.btn_choose_date, 0);
        // The total is that of the paid orders.
        assertEquals("10.00", text(R.id.txt_total_amount));
        String shown = Program.screen(main.findViewById(R.id.transactionList));
        assertTrue(shown, shown.matches("  - 10000\\|.*\\|10.00\\|POSTED\n  - 10001\\|.*\\|4.00\\|SENT\n"));

        // Position 1 is the second row listed, order 10001.
        shadowOf((ListView) history.getView().findViewById(R.id.transactionList)).performItemClick(1);
        Activity order = Program.follow(main);
        assertTrue(order instanceof order_detail);
        assertEquals("Order#: 10001", ((TextView) order.findViewById(R.id.txt_orh_doc_no)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void an_invoice_is_rejected_with_its_reason_and_gets_its_customer_and_its_pdf() throws IOException {
        ring(main, "Kopi O", "2");
        pay_cart(main, "20");
        // Kopi O is stock-tracked and shop() enters no stock for it, so selling two leaves its
        // balance at -2.
        assertEquals("-2\n", Shop.pos("select pdt_balance from t_product where pdt_code = 'P1'"));

        Fragment transactions = Program.open(main, "Sales Transactions");
        String shown = Program.screen(transactions.getView().findViewById(R.id.transactionList));
        assertTrue(shown, shown.matches("  - 10000\\|.*\\|10.00\\|POSTED\n"));
        shadowOf((ListView) transactions.getView().findViewById(R.id.transactionList)).performItemClick(0);
        Activity invoice = Program.follow(main);

        // The empty reason is refused with a toast, and the second call then rejects the invoice.
        reject(invoice, "");
        assertEquals("Reason is empty", ShadowToast.getTextOfLatestToast());
        reject(invoice, "wrong table");
        // The reject starts the invoice screen again, so the new one is followed for the checks
        // below.
        invoice = Program.follow(invoice);
        assertEquals("REJECTED", ((TextView) invoice.findViewById(R.id.txt_ivh_status)).getText().toString());
        assertEquals("wrong table", ((TextView) invoice.findViewById(R.id.txt_ivh_reason)).getText().toString());
        // A rejected invoice is not rejected again, so its stock comes back once.
        Program.click(invoice, R.id.btn_transaction_delete);
        assertEquals("Document is already rejected", ShadowToast.getTextOfLatestToast());
        // The balance goes from -2 back to 0 just once; the stock line records -2 before, 2 added
        // and 0 after.
        assertEquals("0\n", Shop.pos("select pdt_balance from t_product where pdt_code = 'P1'"));
        assertEquals("Reject: 10000|P1|-2|2|0|0\n", Shop.tran("select tra_description, tra_product_code, tra_balance_before,"
                + " tra_quantity_plus, tra_quantity_minus, tra_balance_after from t_stock_transaction where tra_description like 'Reject%'"));

        Program.click(invoice, R.id.btn_transaction_customer);
        Activity customer = Program.follow(invoice);
        fill(customer, R.id.cus_name, "Ah Seng", R.id.cus_address_billing, "1 Jalan Kopi");
        Program.click(customer, R.id.btn_customer_save);
        // Saving the customer and going back starts the invoice screen again, which now shows the
        // name and billing address.
        invoice = Program.follow(Program.back());
        assertEquals("Ah Seng", ((TextView) invoice.findViewById(R.id.txt_ivh_customer_name)).getText().toString());
        assertEquals("1 Jalan Kopi", ((TextView) invoice.findViewById(R.id.txt_ivh_customer_billing_address)).getText().toString());

        Program.click(invoice, R.id.btn_pdf);
        Activity pdf = Program.follow(invoice);
        String page = Program.screen(pdf.findViewById(R.id.pdf_content_area));
        assertTrue(page, page.startsWith("COMPANY NAME\nCompany Address\nINVOICE - [Rejected]\n10000\n10000\n"));
        assertTrue(page, page.contains("Ah Seng\n1 Jalan Kopi\nREJECTED\n") && page.contains("Kopi O\n"));
        Program.animate(pdf);
        // Storage that cannot take the file: the user is told it was not saved.
        File storage = Environment.getExternalStorageDirectory();
        File not_a_folder = new File(storage, "not_a_folder");
        // A plain file standing where the storage folder should be makes the PDF save fail.
        assertTrue(not_a_folder.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(not_a_folder.toPath());
        Program.click(pdf, R.id.btn_pdf);
        Program.tasks();
        assertEquals("Fail to save PDF", ShadowToast.getTextOfLatestToast());
        // With the real folder restored, the save succeeds and writes invoice_10000_ followed by
        // 14 digits.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Program.click(pdf, R.id.btn_pdf);
        Program.tasks();
        assertEquals("PDF saved to /storage folder", ShadowToast.getTextOfLatestToast());
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("invoice_10000_\\d{14}\\.pdf"));
        assertEquals(1, files.length);
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text for its
        // header, a single page and the end marker.
        String written = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(written.startsWith("%PDF-") && written.contains("/Count 1 ") && written.endsWith("%%EOF\n"));
        Program.back();

        Program.click(invoice, R.id.btn_transaction_customer);
        customer = Program.follow(invoice);
        Program.click(customer, R.id.btn_customer_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        invoice = Program.follow(Program.back());
        // Once the delete is confirmed, the reopened invoice shows a blank customer name.
        assertEquals("", ((TextView) invoice.findViewById(R.id.txt_ivh_customer_name)).getText().toString());
    }

    @Test
    public void with_a_special_password_set_only_it_and_a_reason_reject_an_invoice() {
        Shop.settings(main, R.id.set_special_password, "1234");
        ring(main, "Teh", "1");
        pay_cart(main, "4");
        Shop.tap((ListView) Program.open(main, "Sales Transactions").getView().findViewById(R.id.transactionList), "10000\n");
        Activity invoice = Program.follow(main);

        // Each pair is a password and a reason, and refusals[i] is the toast for tries[i]: no
        // password, a wrong one, and the right one without a reason.
        String[][] tries = {{"", "late"}, {"4321", "late"}, {"1234", ""}};
        String[] refusals = {"Password is empty", "Invalid Password", "Reason is empty"};
        for (int i = 0; i < tries.length; i++) {
            Program.click(invoice, R.id.btn_transaction_delete);
            Shop.type(Shop.dialog(), R.id.special_password, tries[i][0]);
            Shop.type(Shop.dialog(), R.id.reason, tries[i][1]);
            Shop.answer(Shop.dialog());
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the three refused tries changed the invoice status.
        assertEquals("POSTED\n", Shop.tran("select ivh_status from t_invoice_header"));
        Program.click(invoice, R.id.btn_transaction_delete);
        Shop.type(Shop.dialog(), R.id.special_password, "1234");
        Shop.type(Shop.dialog(), R.id.reason, "late");
        Shop.answer(Shop.dialog());
        assertEquals("REJECTED|late\n", Shop.tran("select ivh_status, ivh_reason from t_invoice_header"));
    }

    /** Rejects an invoice with a reason, from Sales Transactions. */
    static void reject(MainActivity main, String doc_no, String reason) {
        Fragment transactions = Program.open(main, "Sales Transactions");
        Shop.tap((ListView) transactions.getView().findViewById(R.id.transactionList), doc_no + "\n");
        Activity invoice = Program.follow(main);
        reject(invoice, reason);
        // Follows the screen the reject starts and then goes back, so the caller ends on the main
        // screen, ready for the next step.
        Program.follow(invoice);
        Program.back();
    }

    private static void reject(Activity invoice, String reason) {
        Program.click(invoice, R.id.btn_transaction_delete);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.reason)).setText(reason);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Picks a day, days from today, in the date picker that a button opens. */
    static void pick_date(Activity screen, int button, int days) {
        Program.click(screen, button);
        // Calendar.add rolls over month and year ends, so -1 on the first of a month gives the
        // last day of the month before; Calendar.MONTH is zero-based, as updateDate expects.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
    }

    /**
     * The shop, typed in through its screens: the category Drinks with Kopi O at 5.00 (6 % tax
     * included) and Teh at 4.00, both stock-tracked, and the payment mode Card; orders are taken
     * for tables keyed in by number.
     */
    static void shop(MainActivity main) {
        Shop.category(main, "C1", "Drinks");
        // The SST6 tax code must exist before Kopi O is saved with it; Teh is saved with no tax
        // code.
        add(Program.open(main, "GST"), R.id.btn_gst_add, R.id.btn_gst_save, R.id.gst_code, "SST6", R.id.gst_name, "Service Tax", R.id.gst_percentage, "6");
        Shop.payment_mode(main, "CARD", "Card");
        Shop.product(main, "Drinks", "P1", "Kopi O", "5.00", R.id.pdt_inventory_tracking, "YES", R.id.pdt_gst_code, "SST6");
        Shop.product(main, "Drinks", "P2", "Teh", "4.00", R.id.pdt_inventory_tracking, "YES");
        Shop.settings(main, R.id.set_operation_mode, "ORDER_PROCESSING", R.id.set_force_job_order_for_direct_checkout, "NO");
    }

    /** Puts a quantity (one key of the keypad) of a product in the cart of New Order. */
    static void ring(MainActivity main, String product, String quantity) {
        Shop.order(Program.open(main, "New Order").getView(), product, key(main, quantity));
    }

    private static int key(MainActivity main, String digit) {
        // getIdentifier looks up the id by name at run time, so "2" gives button_2, and it returns
        // 0 when no such id exists, which is why only single keys work.
        return main.getResources().getIdentifier("button_" + digit, "id", main.getPackageName());
    }

    /** Sends the cart of New Order as an order for a table. */
    static void send(MainActivity main, String table) {
        Program.click(main, R.id.btn_select_table);
        Dialog tables = Shop.dialog();
        // A table number is keyed one digit at a time, so "12" presses button_1 and then button_2.
        for (char digit : table.toCharArray()) {
            Shop.click(tables, key(main, String.valueOf(digit)));
        }
        Shop.click(tables, R.id.button_confirm);
        Program.click(main, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
    }

    /** Checks out the cart of New Order, paying the amount in the mode (Cash when none). */
    static void pay_cart(MainActivity main, String amount, String... mode) {
        Program.click(main, R.id.btn_checkout);
        pay(Program.follow(main), amount, mode);
    }

    /** Pays the sent order of a table from the Order List. */
    static void pay_order(MainActivity main, String table, String amount, String... mode) {
        Fragment list = Program.open(main, "Order List");
        // The row is found by the table number on a line of its own, and its item layout is
        // clicked to select it before the pay button is pressed.
        Shop.row((ListView) list.getView().findViewById(R.id.orderList), "\n" + table + "\n").findViewById(R.id.LinearLayout_item).performClick();
        Program.click(main, R.id.fab_pay);
        pay(Program.follow(main), amount, mode);
    }

    private static void pay(Activity checkout, String amount, String... mode) {
        // Only the first mode given is used; when none is given, Cash is used.
        Shop.pay(checkout, mode.length > 0 ? mode[0] : "Cash", amount);
        Program.click(checkout, R.id.btn_payment);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Payment Success"));
        // Both steps close the checkout screens so the next helper starts from the main screen.
        Program.click(checkout, R.id.btn_back);
        Program.back();
    }
}
