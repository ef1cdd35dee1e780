/*
 * Drives setup screens of the point-of-sale app through their real buttons, forms and lists under
 * Robolectric, then checks what each list shows and what the pkopitiam_db database holds. Each
 * test opens a screen from the main activity made in the @Before step and walks one record type
 * through add, refused add, listing, search, delete and edit. The private helpers chain in a fixed
 * order: add or row opens a form, fill types or picks values, save or refused presses save and
 * checks whether the form closed, and back returns to the list for the next assertion.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The list screens of tax codes, payment modes, vouchers, discounts, customers, floors
 * and printers, each with its form, and the floor plan designer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSetupTest {

    /**
     * The main activity; every helper looks lists up on it, so it must be set before any test
     * step.
     */
    MainActivity main;

    @Before
    public void the_program_runs() {
        // Starts the program at its main screen before each test.
        main = Program.main(null, null);
    }

    @Test
    public void tax_codes_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "GST");
        save(add(R.id.btn_gst_add), R.id.btn_gst_save, R.id.gst_code, "SST6", R.id.gst_name, "Service Tax", R.id.gst_percentage, "6");
        // An empty percentage is accepted and is listed as 0.0 below.
        save(add(R.id.btn_gst_add), R.id.btn_gst_save, R.id.gst_code, "ZR", R.id.gst_name, "Zero Rated", R.id.gst_percentage, "");

        Activity form = add(R.id.btn_gst_add);
        // The same form stays open after a refusal, so the second attempt reuses it. Fields not
        // named again, here the name "Other", keep their earlier text. The duplicate message ends
        // in a space and is matched exactly.
        refused(form, R.id.btn_gst_save, "Duplicate Code Found for SST6 ", R.id.gst_code, "SST6", R.id.gst_name, "Other");
        refused(form, R.id.btn_gst_save, "Code is empty", R.id.gst_code, "", R.id.gst_name, "Other");
        Program.back();

        // Rows keep the order added, and the whole rate 6 is shown as 6.0.
        assertEquals("  - SST6|Service Tax|6.0\n  - ZR|Zero Rated|0.0\n", rows(R.id.gstList));
        // "zero" finds "Zero Rated", so the search ignores case.
        search(R.id.gstSearch, "zero");
        assertEquals("  - ZR|Zero Rated|0.0\n", rows(R.id.gstList));

        // The delete runs before the edit so the list then holds only SST6. The removal is also
        // recorded in t_sync_delete under module GST.
        delete(row(R.id.gstList, "ZR"), R.id.btn_gst_delete);
        save(row(R.id.gstList, "SST6"), R.id.btn_gst_save, R.id.gst_name, "Sales Tax", R.id.gst_percentage, "8");
        assertEquals("  - SST6|Sales Tax|8.0\n", rows(R.id.gstList));
        assertEquals("GST ZR", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void a_tax_code_is_set_to_every_product() {
        Fragment products = ProductTest.page(Program.open(main, "Product"), "All");
        MasterDataTest.add(products, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, "P1", R.id.pdt_name, "Fried Mee");
        MasterDataTest.add(products, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, "P2", R.id.pdt_name, "Teh Tarik");
        Program.open(main, "GST");
        save(add(R.id.btn_gst_add), R.id.btn_gst_save, R.id.gst_code, "SST6", R.id.gst_name, "Service Tax", R.id.gst_percentage, "6");

        // Opening the SST6 row gives its edit form, which holds the apply-to-all button.
        Activity form = row(R.id.gstList, "SST6");
        Program.click(form, R.id.btn_set_to_all);
        // The apply-to-all needs confirming in an alert dialog before anything changes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Program.idle();

        assertEquals("Tax Code SST6 has been applied to all product(s)", ShadowToast.getTextOfLatestToast());
        // Both products made above now carry SST6, joined by a space.
        assertEquals("SST6 SST6", first("select group_concat(pdt_gst_code, ' ') from t_product"));
    }

    @Test
    public void payment_modes_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Payment Mode");
        save(add(R.id.btn_pay_add), R.id.btn_pay_save, R.id.pay_code, "CASH", R.id.pay_name, "Cash");
        save(add(R.id.btn_pay_add), R.id.btn_pay_save, R.id.pay_code, "TNG", R.id.pay_name, "Touch n Go");

        Activity form = add(R.id.btn_pay_add);
        refused(form, R.id.btn_pay_save, "Duplicate Code Found for CASH ", R.id.pay_code, "CASH", R.id.pay_name, "Other");
        // CARD is valid, so the refusal is due only to the empty name.
        refused(form, R.id.btn_pay_save, "Name is empty", R.id.pay_code, "CARD", R.id.pay_name, "");
        Program.back();

        assertEquals("  - CASH|Cash\n  - TNG|Touch n Go\n", rows(R.id.payList));
        search(R.id.paySearch, "touch");
        assertEquals("  - TNG|Touch n Go\n", rows(R.id.payList));

        delete(row(R.id.payList, "TNG"), R.id.btn_pay_delete);
        form = row(R.id.payList, "CASH");
        // On an existing record a cleared code is refused too. The form stays open, so the save
        // below can succeed on the same form with a new code.
        refused(form, R.id.btn_pay_save, "Code is empty", R.id.pay_code, "");
        save(form, R.id.btn_pay_save, R.id.pay_code, "CSH", R.id.pay_name, "Cash Money");
        assertEquals("  - CSH|Cash Money\n", rows(R.id.payList));
        assertEquals("PAYMENT_MODE TNG", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void vouchers_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Voucher");
        save(add(R.id.btn_add), R.id.btn_save, R.id.input_code, "V10", R.id.input_name, "Ten Off", R.id.input_amount, "10", R.id.input_info_capture, "Serial");
        save(add(R.id.btn_add), R.id.btn_save, R.id.input_code, "V50", R.id.input_name, "Fifty Off", R.id.input_amount, "50", R.id.input_info_capture, "Serial");

        Activity form = add(R.id.btn_add);
        // Info to capture is picked from a spinner here, since fill picks spinner items by their
        // text.
        refused(form, R.id.btn_save, "Duplicate Code Found for V10 ", R.id.input_code, "V10", R.id.input_name, "Other", R.id.input_amount, "1", R.id.input_info_capture, "No");
        // Only code and amount change, so the name "Other" remains and this refusal is about the
        // empty amount alone.
        refused(form, R.id.btn_save, "Amount is empty", R.id.input_code, "V5", R.id.input_amount, "");
        // The amount is filled again so that the empty info field is the only thing left to
        // refuse.
        refused(form, R.id.btn_save, "Info to capture is empty", R.id.input_amount, "5", R.id.input_info_capture, "");
        Program.back();

        // The voucher list shows only code and name, so the edited amount is checked in t_voucher
        // instead.
        assertEquals("  - V10|Ten Off\n  - V50|Fifty Off\n", rows(R.id.ItemList));
        search(R.id.Search, "fifty");
        assertEquals("  - V50|Fifty Off\n", rows(R.id.ItemList));

        delete(row(R.id.ItemList, "V50"), R.id.btn_delete);
        save(row(R.id.ItemList, "V10"), R.id.btn_save, R.id.input_name, "Ten Ringgit", R.id.input_amount, "12");
        assertEquals("  - V10|Ten Ringgit\n", rows(R.id.ItemList));
        assertEquals("12", first("select vou_amount from t_voucher"));
        assertEquals("VOUCHER V50", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void discounts_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Discount");
        save(add(R.id.btn_add), R.id.btn_save, R.id.input_code, "STAFF", R.id.input_name, "Staff", R.id.input_percentage, "20");
        save(add(R.id.btn_add), R.id.btn_save, R.id.input_code, "SENIOR", R.id.input_name, "Senior Citizen", R.id.input_percentage, "10");

        Activity form = add(R.id.btn_add);
        refused(form, R.id.btn_save, "Duplicate Code Found for STAFF ", R.id.input_code, "STAFF", R.id.input_name, "Other", R.id.input_percentage, "5");
        // KIDS and the earlier name "Other" are valid, so the empty percentage alone is refused.
        refused(form, R.id.btn_save, "Percentage is empty", R.id.input_code, "KIDS", R.id.input_percentage, "");
        Program.back();

        assertEquals("  - STAFF|Staff\n  - SENIOR|Senior Citizen\n", rows(R.id.ItemList));
        search(R.id.Search, "citizen");
        assertEquals("  - SENIOR|Senior Citizen\n", rows(R.id.ItemList));

        delete(row(R.id.ItemList, "SENIOR"), R.id.btn_delete);
        save(row(R.id.ItemList, "STAFF"), R.id.btn_save, R.id.input_name, "Staff Meal", R.id.input_percentage, "25");
        assertEquals("  - STAFF|Staff Meal\n", rows(R.id.ItemList));
        assertEquals("25", first("select dis_percentage from t_discount"));
        assertEquals("DISCOUNT SENIOR", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void customers_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Customer");
        save(add(R.id.btn_customer_add), R.id.btn_customer_save, R.id.cus_code, "C001", R.id.cus_name, "Kedai Ah Seng",
                R.id.cus_address_billing, "1 Jalan Besar", R.id.cus_address_delivery, "2 Jalan Kecil");
        save(add(R.id.btn_customer_add), R.id.btn_customer_save, R.id.cus_code, "C002", R.id.cus_name, "Restoran Mawar",
                R.id.cus_address_billing, "3 Lorong Mawar", R.id.cus_address_delivery, "3 Lorong Mawar");

        assertEquals("  - C001|Kedai Ah Seng|1 Jalan Besar|2 Jalan Kecil\n  - C002|Restoran Mawar|3 Lorong Mawar|3 Lorong Mawar\n", rows(R.id.cusList));
        search(R.id.cusSearch, "mawar");
        assertEquals("  - C002|Restoran Mawar|3 Lorong Mawar|3 Lorong Mawar\n", rows(R.id.cusList));

        delete(row(R.id.cusList, "C002"), R.id.btn_customer_delete);
        // Only GST number and status change. The list does not show them, so they are checked in
        // t_customer.
        save(row(R.id.cusList, "C001"), R.id.btn_customer_save, R.id.cus_gst_no, "GST123", R.id.cus_status, "INACTIVE");
        assertEquals("  - C001|Kedai Ah Seng|1 Jalan Besar|2 Jalan Kecil\n", rows(R.id.cusList));
        assertEquals("GST123 INACTIVE", first("select cus_gst_no || ' ' || cus_status from t_customer"));
        assertEquals("CUSTOMER C002", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void floors_are_added_listed_searched_edited_and_deleted_but_kept_while_tables_use_them() {
        Program.open(main, "Floor");
        save(add(R.id.btn_floor_add), R.id.btn_floor_save, R.id.floor_name, "Ground");
        save(add(R.id.btn_floor_add), R.id.btn_floor_save, R.id.floor_name, "Upper");

        Activity form = add(R.id.btn_floor_add);
        refused(form, R.id.btn_floor_save, "Duplicate Name Found for Ground ", R.id.floor_name, "Ground");
        refused(form, R.id.btn_floor_save, "Name is empty", R.id.floor_name, "");
        Program.back();

        assertEquals("  - Ground\n  - Upper\n", rows(R.id.floorList));
        // A partial word "upp" is enough for the floor search to match.
        search(R.id.floorSearch, "upp");
        assertEquals("  - Upper\n", rows(R.id.floorList));

        delete(row(R.id.floorList, "Upper"), R.id.btn_floor_delete);
        save(row(R.id.floorList, "Ground"), R.id.btn_floor_save, R.id.floor_name, "Ground Floor");
        assertEquals("  - Ground Floor\n", rows(R.id.floorList));
        assertEquals("FLOOR Upper", first("select del_module || ' ' || del_code1 from t_sync_delete"));

        // With Upper deleted, Ground Floor is the only floor, and the designer adds the new table
        // to it.
        Program.open(main, "Floor Plan Designer");
        Program.click(main, R.id.btn_add);
        Program.open(main, "Floor");
        // Once a floor holds a table, its row counts the tables and its form hides both save and
        // delete.
        assertEquals("  - Ground Floor|Total of 1 table(s)\n", rows(R.id.floorList));
        form = row(R.id.floorList, "Ground Floor");
        assertEquals(View.GONE, form.findViewById(R.id.btn_floor_save).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.btn_floor_delete).getVisibility());
    }

    @Test
    public void tables_are_added_shaped_resized_moved_renamed_and_deleted_on_a_floor() {
        Program.open(main, "Floor");
        save(add(R.id.btn_floor_add), R.id.btn_floor_save, R.id.floor_name, "Ground");
        save(add(R.id.btn_floor_add), R.id.btn_floor_save, R.id.floor_name, "Upper");
        Program.open(main, "Floor Plan Designer");
        Program.click(main, R.id.btn_add);
        Program.click(main, R.id.btn_add);
        FrameLayout plan = (FrameLayout) main.findViewById(R.id.frameLayoutParent);
        // Two tables give four children, each table being a shape and its name label.
        assertEquals(4, plan.getChildCount());

        // Each table is its shape, then its name on top.
        View table = plan.getChildAt(0);
        // Tapping a shape shows the edit bar with shape, size, name, ok and delete.
        table.performClick();
        assertTrue(main.findViewById(R.id.frameLayoutObjectEditBar).isShown());
        Program.click(main, R.id.btn_round);
        Program.click(main, R.id.btn_size_large);
        // A drag from (10,10) to (60,40) on the shape moves it. The position it ends at is checked
        // in t_table below.
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 40, 0));
        Program.type(main, R.id.set_table_name, "T1");
        Program.click(main, R.id.btn_ok);
        assertFalse(main.findViewById(R.id.frameLayoutObjectEditBar).isShown());
        // The name label sits just after its shape, at index 1.
        assertEquals("T1", ((TextView) plan.getChildAt(1)).getText().toString());

        // Index 2 is the second table's shape. Its rename to T1 is refused because the name is
        // taken.
        plan.getChildAt(2).performClick();
        Program.type(main, R.id.set_table_name, "T1");
        Program.click(main, R.id.btn_ok);
        assertEquals("T1 already exist. Please choose other name.", ShadowToast.getTextOfLatestToast());
        // With the rename refused the bar stays open, so delete acts on that second table. Its
        // shape and label go, leaving 2 children.
        Program.click(main, R.id.btn_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Program.idle();
        assertEquals(2, plan.getChildCount());

        // Round shape, large size 150 by 150, the dragged position, and floor Ground are all saved
        // for T1.
        assertEquals("T1 Ground ROUND 150 150 150 130", first("select tbl_name || ' ' || tbl_floor || ' ' || tbl_shape || ' ' || tbl_width || ' ' || tbl_height"
                + " || ' ' || tbl_position_x || ' ' || tbl_position_y from t_table"));
        assertEquals("1", first("select count(*) from t_table"));

        // Picking Upper shows an empty plan, and the table added next is saved under Upper.
        pick((Spinner) main.findViewById(R.id.floor_spinner), "Upper");
        assertEquals(0, plan.getChildCount());
        Program.click(main, R.id.btn_add);
        assertEquals(2, plan.getChildCount());
        assertEquals("Upper", first("select tbl_floor from t_table where tbl_name <> 'T1'"));
    }

    @Test
    public void printers_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Printer");
        save(add(R.id.btn_printer_add), R.id.btn_printer_save, R.id.prt_code, "KITCHEN", R.id.prt_name, "Kitchen",
                R.id.prt_ip, "127.0.0.1", R.id.prt_job_order_mode, "ITEM", R.id.prt_job_order_text_size, "BIG");
        // BAR sets no job order mode or text size, so the list shows ORDER and SMALL for it.
        save(add(R.id.btn_printer_add), R.id.btn_printer_save, R.id.prt_code, "BAR", R.id.prt_name, "Drinks Bar", R.id.prt_ip, "127.0.0.2");

        Activity form = add(R.id.btn_printer_add);
        refused(form, R.id.btn_printer_save, "Duplicate Code Found for BAR ", R.id.prt_code, "BAR", R.id.prt_name, "Other");
        refused(form, R.id.btn_printer_save, "Code is empty", R.id.prt_code, "");
        Program.back();

        assertEquals("  - Kitchen|KITCHEN|127.0.0.1|ITEM|BIG\n  - Drinks Bar|BAR|127.0.0.2|ORDER|SMALL\n", rows(R.id.printerList));
        // The printer search matches part of the IP address too.
        search(R.id.printerSearch, "0.0.2");
        assertEquals("  - Drinks Bar|BAR|127.0.0.2|ORDER|SMALL\n", rows(R.id.printerList));

        delete(row(R.id.printerList, "BAR"), R.id.btn_printer_delete);
        // The edit changes name and mode but keeps KITCHEN's BIG text size.
        save(row(R.id.printerList, "KITCHEN"), R.id.btn_printer_save, R.id.prt_name, "Hot Kitchen", R.id.prt_job_order_mode, "ORDER");
        assertEquals("  - Hot Kitchen|KITCHEN|127.0.0.1|ORDER|BIG\n", rows(R.id.printerList));
        // Port 9100 and red word NO were never typed, so they are what a save stores without
        // input.
        assertEquals("9100 NO", first("select prt_port || ' ' || prt_red_word_addon from t_printer"));
    }

    // Clicks a button of the screen shown and returns the form it opens.
    private Activity add(int button) {
        Program.click(main, button);
        // Program.follow returns the activity started by the click, which is the form.
        return Program.follow(main);
    }

    // Opens the form of the list row that shows the text.
    private Activity row(int list_id, String shown) {
        ListView list = (ListView) main.findViewById(list_id);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is made from the adapter just to read its text. The click is then
            // sent with that row's position and id, as a real tap would.
            View row = list.getAdapter().getView(i, null, list);
            if (Program.screen(row).contains(shown)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // The item click opens the record's edit form, which is returned.
                return Program.follow(main);
            }
        }
        // No matching row fails the test instead of returning null.
        throw new AssertionError("no row shows " + shown);
    }

    // Types each (id, text) pair into the form; on a spinner, picks the item of that text.
    private void fill(Activity form, Object... ids_and_texts) {
        for (int i = 0; i < ids_and_texts.length; i += 2) {
            int id = (Integer) ids_and_texts[i];
            String text = (String) ids_and_texts[i + 1];
            // Spinners cannot take typed text, so their item is picked by its shown text instead.
            if (form.findViewById(id) instanceof Spinner) {
                pick((Spinner) form.findViewById(id), text);
            } else {
                Program.type(form, id, text);
            }
        }
    }

    // Fills the form, saves it and comes back to the list, which the form has closed.
    private void save(Activity form, int save_button, Object... ids_and_texts) {
        fill(form, ids_and_texts);
        Program.click(form, save_button);
        // A finished form means the save was accepted. A refusal keeps it open and fails here.
        assertTrue(form.isFinishing());
        // Returns to the list under the closed form so later lookups on main see it.
        Program.back();
    }

    // Fills the form and saves it: the form tells why it refuses and stays open.
    private void refused(Activity form, int save_button, String why, Object... ids_and_texts) {
        fill(form, ids_and_texts);
        Program.click(form, save_button);
        // The refusal is told only by the latest toast, which must match exactly.
        assertEquals(why, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    // Picks the item of that text as a tap does: the spinner tells its listener once laid out,
    // with the row it shows (Robolectric's own shortcut would tell it at once, with no row).
    private void pick(Spinner spinner, String text) {
        // The property only holds during setSelection, so other spinners in the run keep
        // Robolectric's default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        for (int item = 0; item < spinner.getCount(); item++) {
            // The loop does not stop at a match, so with duplicate texts the last one is selected.
            if (text.equals(spinner.getItemAtPosition(item).toString())) {
                spinner.setSelection(item);
            }
        }
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The listener hears of the choice only when the main looper runs.
        Program.idle();
        // Fails when no item had the text, since the selection then stays as it was.
        assertEquals(text, spinner.getSelectedItem().toString());
    }

    private void delete(Activity form, int delete_button) {
        Program.click(form, delete_button);
        // Delete asks for confirmation first, and the form closes only after the positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Program.idle();
        assertTrue(form.isFinishing());
        Program.back();
    }

    private void search(int search_id, String word) {
        ((SearchView) main.findViewById(search_id)).setQuery(word, true);
        Program.idle();
    }

    private String rows(int list_id) {
        // The whole list is rendered as text, which is what the list assertions compare.
        return Program.screen(main.findViewById(list_id));
    }

    private String first(String sql) {
        Cursor cursor = Program.database("pkopitiam_db").rawQuery(sql, null);
        try {
            // Gives the first column of the first row, or null when the query returns nothing. The
            // cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
