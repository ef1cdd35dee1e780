/*
 * Rings up two cash sales, archives today's date from the Archive screen and restores it, driving
 * the app through the Program and Shop helpers. It checks the date list, the toasts, and that
 * headers, items and payments move into pkopitiam_archive_<date>_db and back into the transaction
 * database.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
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

/** Archive a picked date, and restore it back. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    @Test
    public void a_picked_date_moves_to_its_archive_database_and_comes_back_on_restore() {
        MainActivity main = Program.main(null, null);
        shop(main);
        // Its name holds an apostrophe, which the archived item rows must keep exactly as typed.
        Shop.product(main, "Noodles", "P3", "Ah Ming's Mee", "6.50");
        // Both sales are 6.50 paid with 10 and with 20 cash, under doc numbers 10000 and 10001 in
        // the order they were sold.
        sell(main, "Fried Mee", "10");
        sell(main, "Ah Ming's Mee", "20");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // An archive database is named after the date it holds.
        String archive = "pkopitiam_archive_" + today + "_db";

        Fragment screen = Program.open(main, "Archive");
        ListView dates = (ListView) screen.getView().findViewById(R.id.list_transaction);
        assertEquals("  - " + today + "|2 Sales Document(s)\n", Program.screen(dates));
        Shop.tap(dates, today);
        // Tapping a date adds Selected to its row, marking what btn_archive will move.
        assertEquals("  - " + today + "|Selected|2 Sales Document(s)\n", Program.screen(dates));
        Program.click(main, R.id.btn_archive);
        Program.tasks();

        assertEquals("Archive Done", ShadowToast.getTextOfLatestToast());
        assertEquals("", Program.screen(dates));
        ListView archives = (ListView) screen.getView().findViewById(R.id.list_archive);
        assertTrue(Program.screen(archives).startsWith("  - " + archive + "|"));
        // No header is left in the transaction database, while the archive holds both sales with
        // their items and CASH payments.
        assertEquals("0\n", Shop.tran("select count(*) from t_invoice_header"));
        assertEquals("10000|6.5|10\n10001|6.5|20\n", Shop.rows(archive, "select ivh_doc_no, ivh_total_amount, ivh_payment_amount from t_invoice_header order by ivh_doc_no"));
        assertEquals("10000|P1|Fried Mee\n10001|P3|Ah Ming's Mee\n", Shop.rows(archive, "select ivi_doc_no, ivi_product_code, ivi_product_name from t_invoice_item order by ivi_doc_no"));
        assertEquals("10000|CASH\n10001|CASH\n", Shop.rows(archive, "select ivp_doc_no, ivp_payment_code from t_invoice_payment order by ivp_doc_no"));

        Shop.tap(archives, archive);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping an archive first asks for confirmation of the restore.
        assertTrue(Program.screen(prompt.getWindow().getDecorView()).startsWith("Restore data from " + archive + "?\n"));
        prompt.findViewById(R.id.button_confirm).performClick();
        Program.tasks();

        assertEquals("Restore Done", ShadowToast.getTextOfLatestToast());
        assertEquals("  - " + today + "|2 Sales Document(s)\n", Program.screen(dates));
        // Restored items still join their headers through ivi_header_id, and the archive is left
        // empty.
        assertEquals("10000|P1\n10001|P3\n", Shop.tran("select ivh_doc_no, ivi_product_code from t_invoice_header, t_invoice_item where ivi_header_id = ivh_id order by ivh_doc_no"));
        assertEquals("0\n", Shop.rows(archive, "select count(*) from t_invoice_header"));
    }

    /** A category "Noodles" with Fried Mee at 6.50 and Teh O at 2.00, typed into the master-data screens. */
    static void shop(MainActivity main) {
        Shop.category(main, "C1", "Noodles");
        Shop.product(main, "Noodles", "P1", "Fried Mee", "6.50");
        Shop.product(main, "Noodles", "P2", "Teh O", "2.00");
    }

    /** Sells one of the product at the counter, paid in cash. */
    static void sell(MainActivity main, String product, String cash) {
        // Each sale starts from a fresh New Order screen and ends with Program.back(), leaving the
        // main activity in front for the next call; BackupTest reuses this helper.
        Fragment pos = Program.open(main, "New Order");
        Shop.order(pos.getView(), product, R.id.button_1);
        Program.click(main, R.id.btn_checkout);
        Activity checkout = Program.follow(main);
        Shop.pay(checkout, "Cash", cash);
        Program.click(checkout, R.id.btn_payment);
        Program.tasks();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment Success"));
        Program.back();
    }
}
