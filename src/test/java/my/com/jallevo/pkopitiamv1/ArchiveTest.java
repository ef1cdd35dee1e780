package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J51: archive a picked date, and restore it back. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    @Test
    public void a_picked_date_moves_to_its_archive_database_and_comes_back_on_restore() {
        MainActivity main = Program.main(null, null);
        shop(main);
        sell(main, 0, "10");
        sell(main, 0, "20");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String archive = "pkopitiam_archive_" + today + "_db";

        Fragment screen = Program.open(main, "Archive");
        ListView dates = (ListView) screen.getView().findViewById(R.id.list_transaction);
        assertEquals("  - " + today + "|2 Sales Document(s)\n", Program.screen(dates));
        click_row(dates, 0);
        assertEquals("  - " + today + "|Selected|2 Sales Document(s)\n", Program.screen(dates));
        Program.click(main, R.id.btn_archive);
        Program.tasks();

        assertEquals("Archive Done", ShadowToast.getTextOfLatestToast());
        assertEquals("", Program.screen(dates));
        ListView archives = (ListView) screen.getView().findViewById(R.id.list_archive);
        assertTrue(Program.screen(archives).startsWith("  - " + archive + "|"));
        assertEquals("0\n", rows("pkopitiam_transaction_db", "select count(*) from t_invoice_header"));
        assertEquals("10000|6.5|10\n10001|6.5|20\n", rows(archive, "select ivh_doc_no, ivh_total_amount, ivh_payment_amount from t_invoice_header order by ivh_doc_no"));
        assertEquals("10000|P1\n10001|P1\n", rows(archive, "select ivi_doc_no, ivi_product_code from t_invoice_item order by ivi_doc_no"));
        assertEquals("10000|CASH\n10001|CASH\n", rows(archive, "select ivp_doc_no, ivp_payment_code from t_invoice_payment order by ivp_doc_no"));

        click_row(archives, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Program.screen(prompt.getWindow().getDecorView()).startsWith("Restore data from " + archive + "?\n"));
        prompt.findViewById(R.id.button_confirm).performClick();
        Program.tasks();

        assertEquals("Restore Done", ShadowToast.getTextOfLatestToast());
        assertEquals("  - " + today + "|2 Sales Document(s)\n", Program.screen(dates));
        assertEquals("10000|P1\n10001|P1\n", rows("pkopitiam_transaction_db", "select ivh_doc_no, ivi_product_code from t_invoice_header, t_invoice_item where ivi_header_id = ivh_id order by ivh_doc_no"));
        assertEquals("0\n", rows(archive, "select count(*) from t_invoice_header"));
    }

    /** A category "Noodles" with Fried Mee at 6.50 and Teh O at 2.00, typed into the master-data screens. */
    static void shop(MainActivity main) {
        MasterDataTest.add(Program.open(main, "Category"), R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Noodles");
        Fragment products = ProductTest.page(Program.open(main, "Product"), "All");
        String[][] items = {{"P1", "Fried Mee", "6.50"}, {"P2", "Teh O", "2.00"}};
        for (String[] item : items) {
            Activity form = MasterDataTest.form(products, R.id.btn_product_add);
            MasterDataTest.fill(form, R.id.pdt_code, item[0], R.id.pdt_name, item[1], R.id.pdt_price, item[2]);
            MasterDataTest.choose(form, R.id.pdt_category_code, "Noodles");
            MasterDataTest.save(form, R.id.btn_product_save);
        }
    }

    /** Sells the products at the given places of the New Order grid, one of each, paid in cash. */
    static void sell(MainActivity main, int product, String cash) {
        Fragment pos = Program.open(main, "New Order");
        Program.animate(main);
        GridView grid = (GridView) pos.getView().findViewById(R.id.gridView_product);
        click_row(grid, product);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_add).performClick();
        Program.idle();
        pos.getView().findViewById(R.id.btn_checkout).performClick();
        Program.idle();
        Activity checkout = Program.follow(main);
        Program.type(checkout, R.id.fld_payment_amount, cash);
        Program.click(checkout, R.id.btn_payment);
        Program.tasks();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment Success"));
        Program.back();
    }

    static void click_row(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Program.idle();
    }

    /** The rows of a query, a line each, columns joined by "|". */
    static String rows(String database, String sql) {
        StringBuilder text = new StringBuilder();
        Cursor c = Program.database(database).rawQuery(sql, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                text.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            text.append('\n');
        }
        c.close();
        return text.toString();
    }
}
