package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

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
 * J14 to J21: the list screens of tax codes, payment modes, vouchers, discounts, customers, floors
 * and printers, each with its form, and the floor plan designer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSetupTest {

    MainActivity main;

    @Before
    public void the_program_runs() {
        main = Program.main(null, null);
    }

    @Test
    public void tax_codes_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "GST");
        save(add(R.id.btn_gst_add), R.id.btn_gst_save, R.id.gst_code, "SST6", R.id.gst_name, "Service Tax", R.id.gst_percentage, "6");
        save(add(R.id.btn_gst_add), R.id.btn_gst_save, R.id.gst_code, "ZR", R.id.gst_name, "Zero Rated", R.id.gst_percentage, "");

        Activity form = add(R.id.btn_gst_add);
        refused(form, R.id.btn_gst_save, "Duplicate Code Found for SST6 ", R.id.gst_code, "SST6", R.id.gst_name, "Other");
        refused(form, R.id.btn_gst_save, "Code is empty", R.id.gst_code, "", R.id.gst_name, "Other");
        Program.back();

        assertEquals("  - SST6|Service Tax|6.0\n  - ZR|Zero Rated|0.0\n", rows(R.id.gstList));
        search(R.id.gstSearch, "zero");
        assertEquals("  - ZR|Zero Rated|0.0\n", rows(R.id.gstList));

        delete(row(R.id.gstList, "ZR"), R.id.btn_gst_delete);
        save(row(R.id.gstList, "SST6"), R.id.btn_gst_save, R.id.gst_name, "Sales Tax", R.id.gst_percentage, "8");
        assertEquals("  - SST6|Sales Tax|8.0\n", rows(R.id.gstList));
        assertEquals("GST ZR", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void payment_modes_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Payment Mode");
        save(add(R.id.btn_pay_add), R.id.btn_pay_save, R.id.pay_code, "CASH", R.id.pay_name, "Cash");
        save(add(R.id.btn_pay_add), R.id.btn_pay_save, R.id.pay_code, "TNG", R.id.pay_name, "Touch n Go");

        Activity form = add(R.id.btn_pay_add);
        refused(form, R.id.btn_pay_save, "Duplicate Code Found for CASH ", R.id.pay_code, "CASH", R.id.pay_name, "Other");
        refused(form, R.id.btn_pay_save, "Name is empty", R.id.pay_code, "CARD", R.id.pay_name, "");
        Program.back();

        assertEquals("  - CASH|Cash\n  - TNG|Touch n Go\n", rows(R.id.payList));
        search(R.id.paySearch, "touch");
        assertEquals("  - TNG|Touch n Go\n", rows(R.id.payList));

        delete(row(R.id.payList, "TNG"), R.id.btn_pay_delete);
        form = row(R.id.payList, "CASH");
        refused(form, R.id.btn_pay_save, "Code is empty", R.id.pay_code, "");
        save(form, R.id.btn_pay_save, R.id.pay_code, "CSH", R.id.pay_name, "Cash Money");
        assertEquals("  - CSH|Cash Money\n", rows(R.id.payList));
        assertEquals("PAYMENT_MODE TNG", first("select del_module || ' ' || del_code1 from t_sync_delete"));
    }

    @Test
    public void printers_are_added_listed_searched_edited_and_deleted() {
        Program.open(main, "Printer");
        save(add(R.id.btn_printer_add), R.id.btn_printer_save, R.id.prt_code, "KITCHEN", R.id.prt_name, "Kitchen",
                R.id.prt_ip, "127.0.0.1", R.id.prt_job_order_mode, "ITEM", R.id.prt_job_order_text_size, "BIG");
        save(add(R.id.btn_printer_add), R.id.btn_printer_save, R.id.prt_code, "BAR", R.id.prt_name, "Drinks Bar", R.id.prt_ip, "127.0.0.2");

        Activity form = add(R.id.btn_printer_add);
        refused(form, R.id.btn_printer_save, "Duplicate Code Found for BAR ", R.id.prt_code, "BAR", R.id.prt_name, "Other");
        refused(form, R.id.btn_printer_save, "Code is empty", R.id.prt_code, "");
        Program.back();

        assertEquals("  - Kitchen|KITCHEN|127.0.0.1|ITEM|BIG\n  - Drinks Bar|BAR|127.0.0.2|ORDER|SMALL\n", rows(R.id.printerList));
        search(R.id.printerSearch, "0.0.2");
        assertEquals("  - Drinks Bar|BAR|127.0.0.2|ORDER|SMALL\n", rows(R.id.printerList));

        delete(row(R.id.printerList, "BAR"), R.id.btn_printer_delete);
        save(row(R.id.printerList, "KITCHEN"), R.id.btn_printer_save, R.id.prt_name, "Hot Kitchen", R.id.prt_job_order_mode, "ORDER");
        assertEquals("  - Hot Kitchen|KITCHEN|127.0.0.1|ORDER|BIG\n", rows(R.id.printerList));
        assertEquals("9100 NO", first("select prt_port || ' ' || prt_red_word_addon from t_printer"));
    }

    // Clicks a button of the screen shown and returns the form it opens.
    private Activity add(int button) {
        Program.click(main, button);
        return Program.follow(main);
    }

    // Opens the form of the list row that shows the text.
    private Activity row(int list_id, String shown) {
        ListView list = (ListView) main.findViewById(list_id);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (Program.screen(row).contains(shown)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return Program.follow(main);
            }
        }
        throw new AssertionError("no row shows " + shown);
    }

    // Types each (id, text) pair into the form; on a spinner, picks the item of that text.
    private void fill(Activity form, Object... ids_and_texts) {
        for (int i = 0; i < ids_and_texts.length; i += 2) {
            int id = (Integer) ids_and_texts[i];
            String text = (String) ids_and_texts[i + 1];
            if (form.findViewById(id) instanceof Spinner) {
                Spinner spinner = (Spinner) form.findViewById(id);
                for (int item = 0; item < spinner.getCount(); item++) {
                    if (text.equals(spinner.getItemAtPosition(item).toString())) {
                        spinner.setSelection(item);
                    }
                }
                assertEquals(text, spinner.getSelectedItem().toString());
            } else {
                Program.type(form, id, text);
            }
        }
    }

    // Fills the form, saves it and comes back to the list, which the form has closed.
    private void save(Activity form, int save_button, Object... ids_and_texts) {
        fill(form, ids_and_texts);
        Program.click(form, save_button);
        assertTrue(form.isFinishing());
        Program.back();
    }

    // Fills the form and saves it: the form tells why it refuses and stays open.
    private void refused(Activity form, int save_button, String why, Object... ids_and_texts) {
        fill(form, ids_and_texts);
        Program.click(form, save_button);
        assertEquals(why, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    private void delete(Activity form, int delete_button) {
        Program.click(form, delete_button);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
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
        return Program.screen(main.findViewById(list_id));
    }

    private String first(String sql) {
        Cursor cursor = Program.database("pkopitiam_db").rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
