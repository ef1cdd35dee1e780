/*
 * Robolectric tests that drive the till from a cart or a sent table order through the checkout
 * screen and check the outcome in the toasts, the transaction and POS database tables, and the
 * printed receipt. The before-method builds a shop with one category, two products, one table and
 * one extra payment mode. Private helpers send table orders, open a cart checkout, start a network
 * receipt printer, and act as the charge card service and the e-Pay app. The printer field is set
 * by receipt_printer and stopped after each test, so only tests that print need it.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ogl.epay.ws.model.Transaction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import devicesink.DeviceSink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking out the cart and open orders, the payment modes, the cash drawer. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * The main activity built fresh by the_shop for each test; every helper opens its screens from
     * here.
     */
    MainActivity main;
    /**
     * Set only by receipt_printer; it stays null in tests that never print, which no_printer
     * checks before stopping it.
     */
    DeviceSink printer;

    /**
     * Runs before each test. Only Nasi Lemak (5.00) has inventory tracking on, so only it posts
     * stock transactions; Teh (2.50) does not. TNG is the one payment mode added beside Cash.
     */
    @Before
    public void the_shop() {
        main = Program.main(null, null);
        Shop.category(main, "FOOD", "Food");
        Shop.product(main, "Food", "NL", "Nasi Lemak", "5.00", R.id.pdt_inventory_tracking, "YES");
        Shop.product(main, "Food", "TH", "Teh", "2.50");
        Shop.floor(main, "Ground", "T1");
        Shop.payment_mode(main, "TNG", "Touch n Go");
    }

    /**
     * Stops the device sink after each test so that the next test can start a new one on its own
     * address.
     */
    @After
    public void no_printer() {
        if (printer != null) {
            printer.stop();
        }
    }

    /**
     * Keypad button_2 orders two Nasi Lemak: 2 x 5.00 = 10.00, and 10% service charge adds 1.00,
     * giving 11.00. Cash 5 alone is short and is refused. TNG 5 + Cash 10 = 15 pays it with 4.00
     * change, which is taken from the cash line, so the receipt shows CASH 6.00. Stock starts at
     * zero, so selling two leaves a balance of -2.
     */
    @Test
    public void the_cart_is_paid_in_cash_and_by_a_payment_mode_with_service_charge_and_its_receipt_printed() throws Exception {
        receipt_printer("127.0.4.1");
        Shop.settings(main, R.id.set_gst, "NO", R.id.set_service_charge_percentage, "10", R.id.set_checkout_invoice_printing, "YES", R.id.set_open_drawer, "YES");
        Fragment pos = Program.open(main, "New Order");
        Shop.order(pos.getView(), "Nasi Lemak", R.id.button_2);
        Program.click(main, R.id.btn_checkout);
        Activity checkout = Program.follow(main);
        assertEquals("11.00", text(checkout, R.id.txt_total_amount_rounded));

        Shop.pay(checkout, "Cash", "5");
        Program.click(checkout, R.id.btn_payment);
        assertEquals("Invalid Payment Amount", ShadowToast.getTextOfLatestToast());
        Shop.pay(checkout, "Touch n Go", "5");
        Shop.pay(checkout, "Cash", "10");
        Program.click(checkout, R.id.btn_payment);

        assertEquals("Payment Success with doc#10000", ShadowToast.getTextOfLatestToast());
        assertEquals("4.00", text(checkout, R.id.change_amount));
        assertEquals("10000|POSTED|1|11|15|4\n", Shop.tran("select ivh_doc_no, ivh_status, ivh_service_charge_total, ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount from t_invoice_header"));
        assertEquals("CASH|Cash|10|4\nTNG|Touch n Go|5|0\n", Shop.tran("select ivp_payment_code, ivp_payment_name, ivp_amount, ivp_change from t_invoice_payment order by ivp_payment_code"));
        assertEquals("10000|Nasi Lemak|2|POSTED\n", Shop.tran("select ivi_doc_no, ivi_product_name, ivi_quantity, ivi_status from t_invoice_item"));
        assertEquals("Sales: 10000|2|-2\n", Shop.tran("select tra_description, tra_quantity_minus, tra_balance_after from t_stock_transaction"));
        assertEquals("-2\n", Shop.pos("select pdt_balance from t_product where pdt_code = 'NL'"));
        assertEquals("0\n", Shop.pos("select count(*) from t_cart"));

        String receipt = printer.await(DeviceSink.PRINTER, 1, 10000).get(0).text();
        assertTrue(receipt, receipt.contains("Nasi Lemak") && receipt.contains("[drawer]"));
        // Each payment is named by its code, as the reports name it.
        assertTrue(receipt, receipt.matches("(?s).*\nTNG +5\\.00\nCASH +6\\.00\n.*"));
    }

    /**
     * Each test prints to its own loopback address, so a sink left over from another test cannot
     * take this receipt.
     */
    @Test
    public void the_receipt_follows_the_receipt_settings() throws Exception {
        receipt_printer("127.0.4.3");
        // Service charge is computed per item and applied to all items, so each Nasi Lemak carries
        // 0.50: two grouped lines print as 2 PC at 11.00 and the charge line shows 1.00. The GST
        // summary shows 12.50, the 10.00 of Nasi Lemak plus the 2.50 of Teh before the charge.
        Shop.settings(main, R.id.set_gst, "NO", R.id.set_service_charge_percentage, "10", R.id.set_service_charge_computation, "ITEM", R.id.set_service_charge_default_to_all_item, "YES",
                R.id.set_checkout_invoice_printing, "YES", R.id.set_footer_note, "Thank you", R.id.set_show_unit_price, "YES", R.id.set_group_similar_item, "YES", R.id.set_show_gst_summary, "YES",
                R.id.set_show_service_charge, "YES", R.id.set_show_customer_gst, "YES", R.id.set_show_customer_billing_address, "YES",
                R.id.set_show_customer_delivery_address, "YES");
        // Three keypad presses of one each; Nasi Lemak is ordered twice so that grouping similar
        // items has two lines to merge.
        send("T1", "Nasi Lemak", R.id.button_1, "Nasi Lemak", R.id.button_1, "Teh", R.id.button_1);
        Fragment plan = Program.open(main, "Table Plan");
        Shop.settle();
        Shop.table(plan.getView(), "T1");
        // The customer is saved onto the selected table's order, and the table is selected again
        // before paying so that the checkout picks up the saved customer.
        Program.click(main, R.id.fab_customer);
        Shop.save(Program.follow(main), R.id.btn_customer_save, R.id.cus_name, "Ali", R.id.cus_address_billing, "1 Jalan Baru",
                R.id.cus_address_delivery, "2 Jalan Lama", R.id.cus_gst_no, "G-77", R.id.cus_no_of_pax, "2");
        Shop.table(plan.getView(), "T1");
        Program.click(main, R.id.fab_pay);
        Activity checkout = Program.follow(main);
        Shop.pay(checkout, "Cash", "20");
        Program.click(checkout, R.id.btn_payment);

        String receipt = printer.await(DeviceSink.PRINTER, 1, 10000).get(0).text();
        // Each part must appear as written, with the padding shown, so any change to column widths
        // in the receipt layout breaks these checks.
        String[] shown = {"Bill To: \nAli\n1 Jalan Baru\nDeliver To: 2 Jalan Lama\nGST No. :G-77\n", "Product             Price    Qty       Amt\n",
                "NL                   5.00   2 PC     11.00\nNasi Lemak     \nService Charge: 1.00\n",
                "\nGST Summary: \n------------------------------------------\nGST (%)              Amount            Tax\n"
                        + "------------------------------------------\n (0%)                 12.50           0.00\n",
                "\nThank you\n\nPrinted on: "};
        for (String part : shown) {
            assertTrue(receipt, receipt.contains(part));
        }

        // Turned off, the reprint from Sales Transactions shows none of them.
        Program.back();
        // An empty footer note and NO for every switch; the reprint reads the settings when it
        // prints, not those saved with the invoice.
        Shop.settings(main, R.id.set_footer_note, "", R.id.set_show_unit_price, "NO", R.id.set_group_similar_item, "NO", R.id.set_show_gst_summary, "NO",
                R.id.set_show_service_charge, "NO", R.id.set_show_customer_gst, "NO", R.id.set_show_customer_billing_address, "NO",
                R.id.set_show_customer_delivery_address, "NO");
        Shop.tap((AdapterView<?>) Program.open(main, "Sales Transactions").getView().findViewById(R.id.transactionList), "10000");
        Activity invoice = Program.follow(main);
        // Runs the background work that loads the invoice before Print is clicked; the second run
        // lets the print job reach the sink.
        Program.tasks();
        Program.click(invoice, R.id.btn_transaction_print);
        Program.tasks();
        // The reprint is the second capture; index 1 skips the checkout receipt taken earlier.
        receipt = printer.await(DeviceSink.PRINTER, 2, 10000).get(1).text();
        // Without grouping, each Nasi Lemak prints on its own line at 5.50, which is 5.00 plus its
        // 0.50 item service charge.
        assertTrue(receipt, receipt.contains("Bill To: \nAli\n------") && receipt.contains("Product                 Qty            Amt\n")
                && receipt.contains("NL                     1 PC           5.50\nNasi Lemak     \nNL                     1 PC           5.50\n"));
        for (String part : new String[]{"Service Charge:", "GST Summary", "Thank you"}) {
            assertFalse(receipt, receipt.contains(part));
        }
    }

    /**
     * No service charge is set here, so the order is 2 x 5.00 + 2.50 = 12.50. Splitting out Teh
     * leaves 2.50, and a 10% discount takes 0.25, leaving 2.25 paid exactly by TNG. Only Teh is
     * posted to doc 10000; Nasi Lemak stays SENT with no doc number, and the order stays SENT but
     * is marked as partly paid.
     */
    @Test
    public void an_item_of_an_open_order_is_paid_alone_from_the_order_list_with_a_discount() {
        send("T1", "Nasi Lemak", R.id.button_2, "Teh", R.id.button_1);
        Program.open(main, "Order List");
        // The order row is found by its number 10000; clicking the item layout selects the order
        // before paying.
        Shop.row((AdapterView<?>) main.findViewById(R.id.orderList), "10000").findViewById(R.id.LinearLayout_item).performClick();
        Program.click(main, R.id.fab_pay);
        Activity checkout = Program.follow(main);
        assertEquals("12.50", text(checkout, R.id.txt_total_amount_rounded));

        Program.click(checkout, R.id.btn_split_checkout);
        Shop.tap((AdapterView<?>) Shop.dialog().findViewById(R.id.listView_item), "Teh");
        Shop.click(Shop.dialog(), R.id.button_close);
        assertEquals("2.50", text(checkout, R.id.txt_total_amount_rounded));
        Program.click(checkout, R.id.btn_discount);
        Shop.type(Shop.dialog(), R.id.discount_percentage, "10");
        Shop.click(Shop.dialog(), R.id.button_confirm);
        assertEquals("2.25", text(checkout, R.id.txt_total_amount_rounded));
        Shop.pay(checkout, "Touch n Go", "2.25");
        Program.click(checkout, R.id.btn_payment);

        assertEquals("10000|10000|0.25|2.25|0\n", Shop.tran("select ivh_doc_no, ivh_order_no, ivh_discount_total, ivh_total_amount_rounded, ivh_change_amount from t_invoice_header"));
        assertEquals("TNG|2.25\n", Shop.tran("select ivp_payment_code, ivp_amount from t_invoice_payment"));
        assertEquals("Nasi Lemak|SENT|\nTeh|POSTED|10000\n", Shop.tran("select ivi_product_name, ivi_status, ivi_doc_no from t_invoice_item order by ivi_product_name"));
        assertEquals("SENT|YES\n", Shop.tran("select orh_status, orh_partial_paid from t_order_header"));
    }

    /**
     * With header service charge, 10% of 10.00 gives 11.00; turning it off at the checkout removes
     * the 1.00, and cash 20 returns 10.00 change. The invoice records the charge as 0 with the off
     * flag, the order becomes POSTED, and the floor plan afterwards shows only the table name T1.
     */
    @Test
    public void a_table_is_paid_from_the_floor_plan_with_the_header_service_charge_turned_off() {
        Shop.settings(main, R.id.set_gst, "NO", R.id.set_gst_computation, "HEADER", R.id.set_service_charge_percentage, "10",
                R.id.set_service_charge_computation, "HEADER", R.id.set_header_service_charge_allow_off, "YES");
        send("T1", "Nasi Lemak", R.id.button_2);
        Fragment plan = Program.open(main, "Table Plan");
        Shop.settle();
        Shop.table(plan.getView(), "T1");
        Program.click(main, R.id.fab_pay);
        Activity checkout = Program.follow(main);
        assertEquals("11.00", text(checkout, R.id.txt_total_amount_rounded));

        Program.click(checkout, R.id.btn_service_charge);
        Shop.click(Shop.dialog(), R.id.button_confirm_off);
        assertEquals("10.00", text(checkout, R.id.txt_total_amount_rounded));
        Shop.pay(checkout, "Cash", "20");
        Program.click(checkout, R.id.btn_payment);
        assertEquals("10.00", text(checkout, R.id.change_amount));
        // Going back returns to the table plan, whose view is read by the last assertion.
        Program.back();

        assertEquals("0|YES|10|10\n", Shop.tran("select ivh_service_charge_total, ivh_header_service_charge_off, ivh_total_amount_rounded, ivh_change_amount from t_invoice_header"));
        assertEquals("POSTED\n", Shop.tran("select orh_status from t_order_header"));
        assertEquals("T1\n", Program.screen(plan.getView().findViewById(R.id.frameLayoutParent)));
    }

    /**
     * The cart totals 10.00, so the 20.00 voucher pays it with no change and forfeits 10. While a
     * discount is applied the voucher is refused and no payment info shows. Setting the discount
     * back to 0 lets it through, after which the discount button is refused in turn.
     */
    @Test
    public void a_voucher_pays_and_forfeits_the_change_but_not_beside_a_discount() {
        Shop.voucher(main, "V20", "Twenty", "20");
        Shop.settings(main, R.id.set_restrict_voucher_if_discount, "YES");
        Activity checkout = cart_checkout();
        Program.click(checkout, R.id.btn_discount);
        Shop.type(Shop.dialog(), R.id.discount_percentage, "10");
        Shop.click(Shop.dialog(), R.id.button_confirm);
        Fragment vouchers = Shop.payment_page(checkout, "Voucher");
        Shop.tap((AdapterView<?>) vouchers.getView().findViewById(R.id.voucher_grid), "Twenty");
        assertEquals("Voucher cannot be used if Discount Applied in Item", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(checkout, R.id.payment_info));

        Program.click(checkout, R.id.btn_discount);
        Shop.type(Shop.dialog(), R.id.discount_percentage, "0");
        Shop.click(Shop.dialog(), R.id.button_confirm);
        Shop.tap((AdapterView<?>) vouchers.getView().findViewById(R.id.voucher_grid), "Twenty");
        assertEquals("Voucher: 20.00", text(checkout, R.id.payment_info));
        Program.click(checkout, R.id.btn_discount);
        assertEquals("Discount not allowed if Voucher Payment is selected.", ShadowToast.getTextOfLatestToast());
        Program.click(checkout, R.id.btn_payment);

        assertEquals("10|20|0|10\n", Shop.tran("select ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount, ivh_total_forfeit from t_invoice_header"));
        assertEquals("SYSTEM_VOUCHER|20|0|10\n", Shop.tran("select ivp_payment_code, ivp_amount, ivp_change, ivp_forfeit from t_invoice_payment"));
    }

    /**
     * The card service answers by broadcast. A balance of 5.00 is short of the 10.00 due and is
     * refused; a reply of 50.00 shows on the page and lets the payment ask the service to debit
     * 10.0. The deduct reply, with 40.00 left, completes the sale and stores the card's uid and
     * remaining balance on the payment.
     */
    @Test
    public void a_charge_card_pays_once_the_card_service_has_the_balance_and_deducts_it() {
        Program.open(main, "Charge Card");
        // The switch on the Charge Card screen turns the feature on; without it the checkout has
        // no Charge Card payment page.
        Program.click(main, R.id.switch_set_use_charge_card_feature);
        Activity checkout = cart_checkout();
        Fragment card = Shop.payment_page(checkout, "Charge Card");
        // Opening the page alone sends an auth request to the service.
        assertEquals("auth", last_card_request().getStringExtra("method"));

        card_service(checkout, "auth", "5.00");
        card.getView().findViewById(R.id.btn_payment).performClick();
        Program.idle();
        assertEquals("Insufficient amount to pay (Card: 5.0, Due: 10.0)", ShadowToast.getTextOfLatestToast());
        card_service(checkout, "auth", "50.00");
        assertEquals("50.00", ((TextView) card.getView().findViewById(R.id.tv_current_card_balance)).getText().toString());
        card.getView().findViewById(R.id.btn_payment).performClick();
        Program.idle();
        Intent debit = last_card_request();
        assertEquals("debit 10.0", debit.getStringExtra("method") + " " + debit.getStringExtra("amount"));
        card_service(checkout, "deduct", "40.00");

        assertEquals("10|10|0\n", Shop.tran("select ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount from t_invoice_header"));
        assertEquals("SYSTEM_CHARGE_CARD|10|CARD-7|40\n", Shop.tran("select ivp_payment_code, ivp_amount, ivp_card_no, ivp_credit_balance from t_invoice_payment"));
    }

    /**
     * The merchant and terminal ids are saved before the feature switch is turned on. A reply with
     * code 51 fails with its message and writes no invoice; a fresh scan with code 00 posts the
     * sale. The stored card number starts with the first eight characters of the device id
     * followed by a dot.
     */
    @Test
    public void the_e_pay_app_pays_on_response_code_00_and_is_refused_on_another() {
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d07b4e68");
        Program.open(main, "GHL Payment");
        Program.type(main, R.id.set_ghl_merchant_id, "M100");
        Program.type(main, R.id.set_ghl_termninal_id, "T200");
        Program.click(main, R.id.btn_save_setting);
        Program.click(main, R.id.switch_set_use_ghl_payment);
        Activity checkout = cart_checkout();
        Shop.payment_page(checkout, "GHL Payment");

        Transaction reply = scan(checkout, "60123456789");
        assertEquals(10.0, reply.getValue(), 0.001);
        reply.setResponseCode("51");
        reply.setErrorMessage("Insufficient balance");
        e_pay_app(checkout, reply);
        assertEquals("Payment fail: (Response Code: 51, Message: Insufficient balance)", ShadowToast.getTextOfLatestToast());
        assertEquals("", Shop.tran("select * from t_invoice_header"));

        // The refused transaction cannot be reused: a new scan starts a new request, which
        // e_pay_app then answers.
        reply = scan(checkout, "60123456789");
        reply.setResponseCode("00");
        e_pay_app(checkout, reply);
        assertEquals("Payment Success with doc#10000", ShadowToast.getTextOfLatestToast());
        assertEquals("SYSTEM_GHL_PAYMENT|10\n", Shop.tran("select ivp_payment_code, ivp_amount from t_invoice_payment"));
        assertTrue(Shop.tran("select ivp_card_no from t_invoice_payment").startsWith("5f3a9c21."));
    }

    /**
     * Opening the drawer only prints the drawer code to the receipt printer. A wrong password
     * prints nothing, so no capture exists after the queue settles; the right one prints exactly
     * one line.
     */
    @Test
    public void the_cash_drawer_opens_behind_the_special_password() throws Exception {
        receipt_printer("127.0.4.2");
        Shop.settings(main, R.id.set_special_password, "1234", R.id.set_open_drawer, "YES");
        Program.open(main, "Order List");
        Program.click(main, R.id.fab_open_drawer);
        Shop.type(Shop.dialog(), R.id.special_password, "4321");
        Shop.answer(Shop.dialog());
        Shop.settle();
        assertEquals(0, printer.captures(DeviceSink.PRINTER).size());
        Program.click(main, R.id.fab_open_drawer);
        Shop.type(Shop.dialog(), R.id.special_password, "1234");
        Shop.answer(Shop.dialog());

        assertEquals("[drawer]\n", printer.await(DeviceSink.PRINTER, 1, 10000).get(0).text());
    }

    /**
     * Two Nasi Lemak into the cart and on to the checkout, for a total of 10.00 when no service
     * charge is set.
     */
    private Activity cart_checkout() {
        Fragment pos = Program.open(main, "New Order");
        Shop.order(pos.getView(), "Nasi Lemak", R.id.button_2);
        Program.click(main, R.id.btn_checkout);
        return Program.follow(main);
    }

    // What the app last asked of the charge card service.
    private Intent last_card_request() {
        // Robolectric records every broadcast the app sent; reading from the end returns the most
        // recent request, not the first.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("my.com.jallevo.receiver".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no request to the card service");
    }

    // The charge card service's reply about card CARD-7.
    private void card_service(Activity checkout, String method, String balance) {
        // The reply always names card CARD-7, which the charge card test expects to see stored on
        // the payment.
        checkout.sendBroadcast(new Intent("service.to.activity.transfer").putExtra("method", method).putExtra("uid", "CARD-7").putExtra("balance", balance));
        // The broadcast is delivered on the main looper, so idling is needed before the page sees
        // it; settling then lets any work it started finish.
        Program.idle();
        Shop.settle();
    }

    // Scans a customer's code into the GHL page, as a scanner types it; returns the transaction the e-Pay app is handed.
    private Transaction scan(Activity checkout, String code) {
        // Each character is mapped to its key code by its offset from '0', so '6' becomes
        // KEYCODE_6; only digit codes map correctly.
        for (char digit : code.toCharArray()) {
            checkout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + (digit - '0')));
        }
        checkout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Program.idle();
        // The Enter key makes the page start the e-Pay app for a result; the test fails here if no
        // such activity was started.
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals("org.ogl.epay.activity.WEB_SERVICE", started.intent.getAction());
        // Kept so that e_pay_app can answer the same request; scan must therefore run before each
        // e_pay_app call.
        e_pay_request = started.intent;
        return (Transaction) started.intent.getSerializableExtra("txnmodel");
    }

    /**
     * The last request sent to the e-Pay app, set by scan and read by e_pay_app.
     */
    Intent e_pay_request;

    // The e-Pay app hands the transaction back.
    private void e_pay_app(Activity checkout, Transaction reply) {
        // The reply is returned as if the e-Pay app finished with RESULT_OK, carrying the
        // transaction under the same extra key the request used.
        shadowOf(checkout).receiveResult(e_pay_request, Activity.RESULT_OK, new Intent().putExtra("txnmodel", reply));
        Program.idle();
        Shop.settle();
    }

    // Sends an order of the products, each with its keypad quantity, for the table.
    private void send(String table, Object... products_and_keys) {
        // The arguments go in pairs, a product name then its keypad button id, so an odd count or
        // a wrong type fails with an exception.
        Fragment pos = Program.open(main, "New Order");
        for (int i = 0; i < products_and_keys.length; i += 2) {
            Shop.order(pos.getView(), (String) products_and_keys[i], (Integer) products_and_keys[i + 1]);
        }
        Program.click(main, R.id.btn_select_table);
        // The table picker opens as a dialog, so the table is looked up in the dialog's window
        // rather than in the activity.
        Shop.table(Shop.dialog().getWindow().getDecorView(), table);
        Program.click(main, R.id.btn_send);
        // Confirming in the send dialog submits the order; settling waits for it to be saved
        // before the test goes on.
        Shop.click(Shop.dialog(), R.id.button_send);
        Shop.settle();
    }

    // A network receipt printer on a loopback address, which the device sink stands in for.
    private void receipt_printer(String address) throws Exception {
        // The sink listens on the given address for the printer device type only; it must be
        // started before the till tries to print.
        printer = new DeviceSink(Collections.singletonList(address), new int[]{DeviceSink.PRINTER}, null);
        printer.start();
        Program.open(main, "Printer");
        Shop.save(Shop.add(main, R.id.btn_printer_add), R.id.btn_printer_save, R.id.prt_code, "RCP", R.id.prt_name, "Receipt", R.id.prt_ip, address);
        // Network mode, pointed at the printer saved above by name, with the Sunmi feature off so
        // that receipts go to the network printer.
        Shop.settings(main, R.id.set_printer_mode_selection, "NETWORK", R.id.set_network_printer_code, "Receipt", R.id.set_sunmi_feature, "NO");
    }

    /**
     * Reads a TextView on the given screen as a plain string, for comparing amounts and messages.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
