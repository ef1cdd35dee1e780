/*
 * Exercises order taking from start to finish. The setup adds a Food category, a 5.00 Nasi Lemak
 * and a Ground floor with tables T1 and T2 through the app's own screens. Each test then orders
 * from the New Order screen, the product list, the table plan or the order list, and reads back
 * the stored rows. Shop.tran is used for order, invoice and void rows, and Shop.pos for cart,
 * table and setting rows. The asserted rows show order numbers starting at 10000 and rising by one
 * for each order sent.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import devicesink.DeviceSink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking orders at the counter and by table, and amending them. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * Made fresh before each test along with the shop's data.
     */
    MainActivity main;

    @Before
    public void the_shop() {
        main = Program.main(null, null);
        Shop.category(main, "FOOD", "Food");
        Shop.product(main, "Food", "NL", "Nasi Lemak", "5.00");
        Shop.floor(main, "Ground", "T1", "T2");
    }

    @Test
    public void an_order_is_taken_by_tab_and_by_product_list_and_sent_for_a_table() {
        Shop.addon(main, "EGG", "Fried Egg", "1.50", "Nasi Lemak");
        Shop.addon(main, "SBL", "Sambal", "0.50", "Nasi Lemak");
        Shop.instruction(main, "NS", "No Spicy", "Nasi Lemak");
        Shop.product(main, "Food", "GL", "Gula", "1.00", R.id.pdt_decimal_quantity, "2");
        Fragment pos = Program.open(main, "New Order");
        // Two Nasi Lemak on the button_2 quantity key; this is the line worth 10 below.
        Shop.order(pos.getView(), "Nasi Lemak", R.id.button_2);
        // A decimal quantity is stepped by +10 and +100.
        Shop.tap(Shop.products(pos.getView()).get(0), "Gula");
        // Gula takes a decimal quantity: 1.5, then +10 and +100, gives the 111.5 checked below;
        // the dialog is dismissed, so Gula never reaches the order.
        Shop.type(Shop.dialog(), R.id.product_quantity, "1.5");
        Shop.click(Shop.dialog(), R.id.button_plus_10);
        Shop.click(Shop.dialog(), R.id.button_plus_100);
        assertEquals("111.5", ((TextView) Shop.dialog().findViewById(R.id.product_quantity)).getText().toString());
        Shop.dialog().dismiss();

        Program.click(main, R.id.btn_add_product);
        Activity products = Program.follow(main);
        Shop.tap((AdapterView<?>) products.findViewById(R.id.productList), "Nasi Lemak");
        android.app.Dialog prompt = Shop.dialog();
        AdapterView<?> addons = (AdapterView<?>) prompt.findViewById(R.id.listView_addon);
        View egg = Shop.row(addons, "Fried Egg");
        // One Fried Egg is picked for this Nasi Lemak.
        egg.findViewById(R.id.button_plus).performClick();
        // A row recycled for the other add-on shows that one's quantity, and back again its own.
        View reused = addons.getAdapter().getView(1 - (int) egg.getTag(), egg, addons);
        assertEquals("0", ((TextView) reused.findViewById(R.id.list_addon_qty)).getText().toString());
        reused = addons.getAdapter().getView((int) egg.getTag(), reused, addons);
        assertEquals("1", ((TextView) reused.findViewById(R.id.list_addon_qty)).getText().toString());
        Shop.row((AdapterView<?>) prompt.findViewById(R.id.listView_instruction), "No Spicy").findViewById(R.id.button_plus).performClick();
        // This line is one Nasi Lemak at 5.00 plus one Fried Egg at 1.50, which is 6.5.
        Shop.click(prompt, R.id.button_add);
        // What was picked for one product is not carried onto the next one.
        Shop.tap((AdapterView<?>) products.findViewById(R.id.productList), "Nasi Lemak");
        // Added with nothing picked, so this line is 5.
        Shop.click(Shop.dialog(), R.id.button_add);
        Program.back();

        Program.click(main, R.id.btn_select_table);
        Shop.table(Shop.dialog().getWindow().getDecorView(), "T1");
        Program.click(main, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        Shop.settle();

        // The header total is 10 + 6.5 + 5 = 21.5.
        assertEquals("10000|T1|SENT|21.5\n", Shop.tran("select orh_doc_no, orh_table, orh_status, orh_total_amount from t_order_header"));
        assertEquals("10000|Nasi Lemak|2|10|SENT\n10000|Nasi Lemak|1|6.5|SENT\n10000|Nasi Lemak|1|5|SENT\n",
                Shop.tran("select ivi_order_no, ivi_product_name, ivi_quantity, ivi_total_amount, ivi_status from t_invoice_item"));
        assertEquals("Fried Egg|1\n", Shop.tran("select ivd_addon_name, ivd_quantity from t_invoice_item_addon"));
        assertEquals("No Spicy\n", Shop.tran("select ivt_instruction_name from t_invoice_item_instruction"));
        // The next order number has moved on to 10001, and the cart is empty after sending.
        assertEquals("10001\n", Shop.pos("select set_next_order_no from t_setting"));
        assertEquals("0\n", Shop.pos("select count(*) from t_cart"));
        assertEquals("0.00", text(R.id.txt_total_amount));

        // An item service charge subject to tax is charged with GST off, by tab and by product list.
        Shop.settings(main, R.id.set_gst, "NO", R.id.set_service_charge_percentage, "10", R.id.set_service_charge_computation, "ITEM",
                R.id.set_service_charge_default_to_all_item, "YES", R.id.set_service_charge_subjected_to_tax, "YES");
        // One Nasi Lemak by tab and one by the product list, each 5.00 plus 10 percent, which is
        // 5.5.
        Shop.order(Program.open(main, "New Order").getView(), "Nasi Lemak", R.id.button_1);
        Program.click(main, R.id.btn_add_product);
        products = Program.follow(main);
        Shop.tap((AdapterView<?>) products.findViewById(R.id.productList), "Nasi Lemak");
        Shop.click(Shop.dialog(), R.id.button_add);
        assertEquals("5.5\n5.5\n", Shop.pos("select crt_total_amount from t_cart"));
    }

    @Test
    public void a_cart_line_is_changed_behind_the_special_password_given_a_flavour_and_a_drink_and_voided_with_a_reason() {
        Shop.flavor(main, "SWT", "Less Sweet", "Nasi Lemak");
        Shop.drink(main, "TEA", "Iced Tea", "2.00", "Nasi Lemak");
        Shop.settings(main, R.id.set_special_password, "1234");
        Fragment pos = Program.open(main, "New Order");
        Shop.order(pos.getView(), "Nasi Lemak", R.id.button_2);

        Shop.tap((AdapterView<?>) main.findViewById(R.id.cartList), "Nasi Lemak");
        Activity line = Program.follow(main);
        Program.click(line, R.id.btn_product_flavor);
        Activity flavors = Program.follow(line);
        Shop.row((AdapterView<?>) flavors.findViewById(R.id.listView_flavor), "Less Sweet").findViewById(R.id.button_plus).performClick();
        Program.click(flavors, R.id.btn_flavor_done);
        Program.back();
        Program.click(line, R.id.btn_product_drink);
        Activity drinks = Program.follow(line);
        Shop.row((AdapterView<?>) drinks.findViewById(R.id.listView_drink), "Iced Tea").findViewById(R.id.button_plus).performClick();
        Program.click(drinks, R.id.btn_drink_done);
        Program.back();
        // The quantity field stays disabled until the special password is given through
        // btn_product_edit.
        assertFalse(line.findViewById(R.id.pdt_quantity).isEnabled());
        Program.click(line, R.id.btn_product_edit);
        Shop.type(Shop.dialog(), R.id.special_password, "4321");
        Shop.answer(Shop.dialog());
        // A wrong password only gets the toast; the field is still disabled.
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
        assertFalse(line.findViewById(R.id.pdt_quantity).isEnabled());
        Program.click(line, R.id.btn_product_edit);
        Shop.type(Shop.dialog(), R.id.special_password, "1234");
        Shop.answer(Shop.dialog());
        Program.type(line, R.id.pdt_quantity, "3");
        Program.type(line, R.id.pdt_price, "4.50");
        // A lone point is typed as the discount; the stored total shows no discount taken.
        Program.type(line, R.id.pdt_discount_value, ".");
        Program.click(line, R.id.btn_product_save);
        Program.back();

        // 3 × 4.50 = 13.5, plus the 2.00 drink, gives 15.5; the flavour adds nothing.
        assertEquals("3|4.5|2|15.5\n", Shop.pos("select crt_quantity, crt_price, crt_total_drink, crt_total_amount from t_cart"));
        assertEquals("Less Sweet|1\n", Shop.pos("select crf_flavor_name, crf_quantity from t_cart_flavor"));
        assertEquals("Iced Tea|1|2\n", Shop.pos("select crd_drink_name, crd_quantity, crd_total_amount from t_cart_drink"));
        assertEquals("15.50", text(R.id.txt_total_amount));

        Shop.tap((AdapterView<?>) main.findViewById(R.id.cartList), "Nasi Lemak");
        line = Program.follow(main);
        Program.click(line, R.id.btn_product_delete);
        Shop.type(Shop.dialog(), R.id.special_password, "1234");
        Shop.answer(Shop.dialog());
        // The password is right but no reason was typed, so the void is refused.
        assertEquals("Reason is empty", ShadowToast.getTextOfLatestToast());
        Program.click(line, R.id.btn_product_delete);
        Shop.type(Shop.dialog(), R.id.special_password, "1234");
        Shop.type(Shop.dialog(), R.id.reason, "Wrong table");
        Shop.answer(Shop.dialog());
        Program.back();

        assertEquals("0\n", Shop.pos("select count(*) from t_cart"));
        // The voided line is kept in t_cart_void with quantity 3 and its reason.
        assertEquals("Nasi Lemak|3|Wrong table\n", Shop.tran("select crt_product_name, crt_quantity, crt_reason from t_cart_void"));
        assertEquals("0.00", text(R.id.txt_total_amount));
    }

    @Test
    public void the_menu_group_chosen_leaves_its_categories_on_the_order_screen() {
        Program.open(main, "Menu Group");
        Shop.save(Shop.add(main, R.id.btn_menugroup_add), R.id.btn_menugroup_save, R.id.mng_code, "DR", R.id.mng_name, "Drinks");
        Shop.category(main, "HOT", "Hot Drinks", R.id.cat_menugroup_code, "Drinks");
        Fragment pos = Program.open(main, "New Order");
        Shop.settle();
        // Before a group is chosen both categories are tabs; Food was added with no menu group
        // given.
        assertEquals("Food\nHot Drinks\n", Program.screen(pos.getView().findViewById(R.id.tabs)));

        Program.click(main, R.id.btn_select_menu_group);
        Shop.tap((AdapterView<?>) Shop.dialog().findViewById(R.id.gridView_item), "Drinks");
        Shop.settle();

        pos = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Hot Drinks\n", Program.screen(pos.getView().findViewById(R.id.tabs)));
        // The chosen group's code DR is kept in t_setting.
        assertEquals("DR\n", Shop.pos("select set_menu_group from t_setting"));
    }

    @Test
    public void a_table_on_the_floor_plan_gets_new_orders_and_its_customer() {
        Fragment plan = Program.open(main, "Table Plan");
        Shop.settle();
        Shop.table(plan.getView(), "T2");
        Program.click(main, R.id.fab_new_order);
        Program.click(Program.follow(main), R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        // Sending an order with no items for T2 is refused.
        assertEquals("Nothing to Send", ShadowToast.getTextOfLatestToast());
        Program.back();
        // Two orders for T2, 2 and then 1 Nasi Lemak, become 10000 at 10 and 10001 at 5.
        for (int quantity_key : new int[]{R.id.button_2, R.id.button_1}) {
            Program.click(main, R.id.fab_new_order);
            Activity order = Program.follow(main);
            // Each new order opened from the plan already carries T2.
            assertEquals("T2", ((TextView) order.findViewById(R.id.txt_table)).getText().toString());
            Shop.order(order.getWindow().getDecorView(), "Nasi Lemak", quantity_key);
            Program.click(order, R.id.btn_send);
            Shop.click(Shop.dialog(), R.id.button_send);
            Shop.settle();
            Program.back();
        }

        Program.click(main, R.id.fab_customer);
        Shop.save(Program.follow(main), R.id.btn_customer_save, R.id.cus_name, "Ali", R.id.cus_address_billing, "1 Jalan Baru", R.id.cus_no_of_pax, "4");

        // Both of T2's orders are selected, joined by a comma.
        assertEquals("10000,10001", text(R.id.textView_selected_order));
        assertEquals("Ali", text(R.id.textView_customer_name));
        assertEquals("T1\nT2\nAli\n2\n", Program.screen(main.findViewById(R.id.frameLayoutParent)));
        assertEquals("10000|T2|10\n10001|T2|5\n", Shop.tran("select orh_doc_no, orh_table, orh_total_amount from t_order_header"));
        // Only T2 has a customer stored, with the billing address and pax typed in.
        assertEquals("T2|Ali|1 Jalan Baru|4\n", Shop.pos("select tbl_name, tbl_customer_name, tbl_customer_address_billing, tbl_no_of_pax from t_table where tbl_customer_name <> ''"));
    }

    @Test
    public void orders_taken_for_keyed_in_tables_are_sorted_and_selected_on_the_order_list() {
        // In this mode the table is keyed on the dialog's number pad instead of being picked from
        // the floor.
        Shop.settings(main, R.id.set_operation_mode, "ORDER_PROCESSING");
        for (String table : new String[]{"12", "7"}) {
            Fragment pos = Program.open(main, "New Order");
            // Table 12 gets 2 items, worth 10.00, and table 7 gets 1, worth 5.00.
            Shop.order(pos.getView(), "Nasi Lemak", table.equals("7") ? R.id.button_1 : R.id.button_2);
            Program.click(main, R.id.btn_select_table);
            for (char key : table.toCharArray()) {
                // Maps each digit to its key; only 1, 2 and 7 occur, and any other digit would
                // press 7.
                Shop.click(Shop.dialog(), key == '1' ? R.id.button_1 : key == '2' ? R.id.button_2 : R.id.button_7);
            }
            Shop.click(Shop.dialog(), R.id.button_confirm);
            Program.click(main, R.id.btn_send);
            Shop.click(Shop.dialog(), R.id.button_send);
            Shop.settle();
        }
        Program.open(main, "Order List");
        assertEquals("10000|12\n10001|7\n", orders());
        Program.click(main, R.id.btn_sort_table);
        // Sorting by table puts 7 before 12, by number rather than by text; a second press lists
        // 12 first again.
        assertEquals("10001|7\n10000|12\n", orders());
        Program.click(main, R.id.btn_sort_table);
        assertEquals("10000|12\n10001|7\n", orders());

        // With selection on, taps add and remove orders: both give 10 + 5 = 15.00, and tapping
        // 10000 again leaves 10001 at 5.00.
        Program.click(main, R.id.switch_selection);
        select("10000");
        select("10001");
        assertEquals("10000,10001", text(R.id.textView_selected_order));
        assertEquals("15.00", text(R.id.textView_total_amount));
        select("10000");
        assertEquals("10001", text(R.id.textView_selected_order));
        assertEquals("5.00", text(R.id.textView_total_amount));

        // With selection off again, one tap followed by fab_edit opens order 10000.
        Program.click(main, R.id.switch_selection);
        select("10000");
        Program.click(main, R.id.fab_edit);
        assertEquals("Order#: 10000", ((TextView) Program.follow(main).findViewById(R.id.txt_orh_doc_no)).getText().toString());
    }

    @Test
    public void a_sent_order_changes_table_loses_an_item_with_a_reason_and_gets_an_item_edited_with_its_add_ons() {
        Shop.addon(main, "EGG", "Fried Egg", "1.50", "Nasi Lemak");
        Shop.category(main, "DRK", "Drinks");
        Shop.product(main, "Drinks", "TH", "Teh", "2.50");
        Fragment pos = Program.open(main, "New Order");
        Shop.order(pos.getView(), "Nasi Lemak", R.id.button_2);
        Shop.order(pos.getView(), "Teh", R.id.button_1);
        Program.click(main, R.id.btn_select_table);
        Shop.table(Shop.dialog().getWindow().getDecorView(), "T1");
        Program.click(main, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        Shop.settle();
        Program.open(main, "Order List");
        select("10000");
        Program.click(main, R.id.fab_edit);
        Activity order = Program.follow(main);

        Program.click(order, R.id.btn_change_table);
        Shop.table(Shop.dialog().getWindow().getDecorView(), "T2");
        assertEquals("T2\n", Shop.tran("select orh_table from t_order_header"));

        AdapterView<?> items = (AdapterView<?>) order.findViewById(R.id.itemList);
        View teh = Shop.row(items, "Teh");
        // The long-click listener is called directly, with the row's tag as its position.
        items.getOnItemLongClickListener().onItemLongClick(items, teh, (Integer) teh.getTag(), 0);
        Shop.answer(Shop.dialog());
        assertEquals("Reason is empty", ShadowToast.getTextOfLatestToast());
        items.getOnItemLongClickListener().onItemLongClick(items, teh, (Integer) teh.getTag(), 0);
        Shop.type(Shop.dialog(), R.id.reason, "Out of stock");
        Shop.answer(Shop.dialog());
        // Continues on the activity reached after the rejection; its item list is read from there
        // below.
        order = Program.follow(order);
        assertEquals("Teh|REJECTED|Out of stock\n", Shop.tran("select ivi_product_name, ivi_status, ivi_reason from t_invoice_item where ivi_status <> 'SENT'"));
        // Rejecting Teh leaves 2 × 5.00 = 10.
        assertEquals("10\n", Shop.tran("select orh_total_amount from t_order_header"));

        Shop.tap((AdapterView<?>) order.findViewById(R.id.itemList), "Nasi Lemak");
        Activity item = Program.follow(order);
        Program.click(item, R.id.btn_product_addon);
        Activity addons = Program.follow(item);
        Shop.row((AdapterView<?>) addons.findViewById(R.id.listView_addon), "Fried Egg").findViewById(R.id.button_plus).performClick();
        Program.click(addons, R.id.btn_addon_done);
        Program.back();
        Program.type(item, R.id.pdt_quantity, "3");
        Program.click(item, R.id.btn_product_save);
        Program.back();

        // Saving an edit to a sent order brings up the reprint prompt.
        assertEquals("Select Reprint Item(s)", ((TextView) Shop.dialog().findViewById(R.id.textView_title)).getText().toString());
        // 16.5 is 3 × 5.00 plus one Fried Egg at 1.50.
        assertEquals("Nasi Lemak|3|16.5\n", Shop.tran("select ivi_product_name, ivi_quantity, ivi_total_amount from t_invoice_item where ivi_status = 'SENT'"));
        assertEquals("Fried Egg|1\n", Shop.tran("select ivd_addon_name, ivd_quantity from t_invoice_item_addon"));
    }

    @Test
    public void a_job_order_the_kitchen_printer_missed_is_printed_again_from_its_notification() throws Exception {
        Program.open(main, "Printer");
        Shop.save(Shop.add(main, R.id.btn_printer_add), R.id.btn_printer_save, R.id.prt_code, "KIT", R.id.prt_name, "Kitchen", R.id.prt_ip, "127.0.4.3");
        Shop.product(main, "Food", "MG", "Mee Goreng", "6.00", R.id.pdt_printer1_code, "Kitchen");
        Fragment pos = Program.open(main, "New Order");
        Shop.order(pos.getView(), "Mee Goreng", R.id.button_1);
        Program.click(main, R.id.btn_select_table);
        Shop.table(Shop.dialog().getWindow().getDecorView(), "T1");
        Program.click(main, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        // Program.tasks runs the queued work, print attempt included; the kitchen sink only starts
        // afterwards, and the order is still stored as SENT.
        Program.tasks();

        assertEquals("10000|SENT\n", Shop.tran("select orh_doc_no, orh_status from t_order_header"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification's id is the order number.
        Notification missed = shadowOf(notifications).getNotification(10000);
        assertEquals("Order 10000 printing fail", shadowOf(missed).getContentText().toString());

        // Listens as a printer at the address given to the Kitchen printer.
        DeviceSink kitchen = new DeviceSink(Collections.singletonList("127.0.4.3"), new int[]{DeviceSink.PRINTER}, null);
        kitchen.start();
        try {
            // Sending the notification's content intent prints again; await waits, with a limit of
            // 10000, for one printer job, which must be a resend for table T1 and order 10000.
            missed.contentIntent.send();
            Program.idle();
            String slip = kitchen.await(DeviceSink.PRINTER, 1, 10000).get(0).text();
            assertTrue(slip, slip.startsWith("Job Order(Resend)") && slip.contains("Table: T1") && slip.contains(": 10000 ("));
        } finally {
            // Stopped in finally, so the sink is closed even when an assertion fails.
            kitchen.stop();
        }
    }

    // The open orders listed: order number and table.
    private String orders() {
        StringBuilder shown = new StringBuilder();
        AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.orderList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh, so every order is read, not only the visible ones.
            View row = list.getAdapter().getView(i, null, list);
            shown.append(((TextView) row.findViewById(R.id.list_order_no)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.list_order_table)).getText()).append('\n');
        }
        return shown.toString();
    }

    // Taps the order's row on the order list.
    private void select(String order_no) {
        // The click goes to the row's LinearLayout_item view, not through the list's item click.
        Shop.row((AdapterView<?>) main.findViewById(R.id.orderList), order_no).findViewById(R.id.LinearLayout_item).performClick();
        Program.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
