/*
 * Covers cash in and out, closing, and the closing history. The cash helper enters an amount and
 * reason in the cash dialog and checks that the dialog closes only when a reason is given, and
 * counts reads the closing screen's count fields. The tests check the listed rows and
 * t_cash_transaction, the closing sums and batch stamps in the transaction database, and the
 * detail screen opened from the closing list. Sales come from SalesTest's shop, ring and pay_cart
 * helpers.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash in and out, closing and its history. */
@RunWith(RobolectricTestRunner.class)
public class CashAndClosingTest {

    MainActivity main;

    @Before
    public void start() {
        main = Program.main(null, null);
    }

    @Test
    public void cash_in_and_out_with_a_reason_are_listed_for_their_day() {
        Program.open(main, "Cash In/Out");
        cash(R.id.btn_plus, "50", "float");
        cash(R.id.btn_minus, "12.5", "ice");
        // A blank reason is refused: the toast appears and the dialog stays open, so it is
        // cancelled by hand.
        cash(R.id.btn_minus, "3", "");
        assertEquals("Please input valid Amount and Reason cannot be empty", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        String shown = Program.screen(main.findViewById(R.id.transactionList));
        // Amounts show with two decimals, and rows stay DRAFT until a closing stamps them with its
        // batch.
        assertTrue(shown, shown.contains("|PLUS|50.00|float|DRAFT|"));
        assertTrue(shown, shown.contains("|MINUS|12.50|ice|DRAFT|"));
        // Only the two accepted entries are listed.
        assertEquals(2, shown.split("\n").length);
        assertEquals("float|PLUS|50|DRAFT\nice|MINUS|12.5|DRAFT\n",
                Shop.tran("select csh_reason, csh_type, csh_amount, csh_closing_batch from t_cash_transaction order by csh_id"));

        // Another date lists none of today's entries.
        SalesTest.pick_date(main, R.id.btn_choose_date, -1);
        assertEquals("", Program.screen(main.findViewById(R.id.transactionList)));
    }

    @Test
    public void closing_counts_the_cash_keeps_a_draft_and_closes_the_days_sales_into_a_batch() {
        SalesTest.shop(main);
        // One sale is paid in cash and one by card; the closing counts them as 10 cash and 4 card,
        // 14 in all.
        SalesTest.ring(main, "Kopi O", "2");
        SalesTest.pay_cart(main, "20");
        SalesTest.ring(main, "Teh", "1");
        SalesTest.pay_cart(main, "4", "Card");
        Program.open(main, "Cash In/Out");
        cash(R.id.btn_plus, "50", "float");
        cash(R.id.btn_minus, "12.5", "ice");

        Program.open(main, "Closing");
        // 100 + 2 x 20 + 5 + 50 sen = 145.50 counted.
        Shop.fill(main, R.id.cls_initial_cash, "100", R.id.cls_100d, "1", R.id.cls_20d, "2", R.id.cls_5d, "1", R.id.cls_50c, "1");
        Program.click(main, R.id.btn_save);
        assertEquals("Draft has been Saved", ShadowToast.getTextOfLatestToast());
        Program.open(main, "Dashboard");
        Program.open(main, "Closing");
        // The saved draft survives leaving and reopening the screen; the last field, cls_1c, was
        // left at 0.
        assertEquals("100|1|2|1|1|0", counts());

        Program.click(main, R.id.btn_confirm);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Perform Closing", sure.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        String batch = Shop.tran("select cls_batch from t_closing").trim();
        // The batch is 14 digits, and the same value is stamped on both invoice headers and both
        // cash rows.
        assertTrue(batch, batch.matches("\\d{14}"));
        assertEquals("Closing Completed with #" + batch, ShadowToast.getTextOfLatestToast());
        // The count fields are cleared to 0 once the closing is done.
        assertEquals("0|0|0|0|0|0", counts());
        // Expected in the drawer: 10 cash sales + 100 float + 50 in - 12.50 out = 147.50.
        assertEquals("100|145.5|14|10|4|37.5|-2\n", Shop.tran("select cls_initial_cash, cls_closing_cash, cls_total_sales,"
                + " cls_total_sales_cash, cls_total_sales_non_cash, cls_total_cash_transaction, cls_total_different from t_closing"));
        // Payments are totalled per mode under the batch: CARD 4 and CASH 10.
        assertEquals(batch + "|CARD|4\n" + batch + "|CASH|10\n", Shop.tran("select cpm_batch, cpm_payment_mode, cpm_amount from t_closing_payment_mode order by cpm_payment_mode"));
        assertEquals(batch + "\n" + batch + "\n", Shop.tran("select ivh_closing_batch from t_invoice_header"));
        assertEquals(batch + "\n" + batch + "\n", Shop.tran("select csh_closing_batch from t_cash_transaction"));

        // A second closing finds no sales left without a batch and is refused.
        Program.click(main, R.id.btn_confirm);
        assertEquals("No Sales", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a_closing_is_listed_for_its_day_and_opens() {
        SalesTest.shop(main);
        SalesTest.ring(main, "Teh", "2");
        SalesTest.pay_cart(main, "10");
        Program.open(main, "Closing");
        // One 10 note counted against 8.00 of cash sales gives a difference of 2.00.
        Shop.fill(main, R.id.cls_10d, "1");
        Program.click(main, R.id.btn_confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        String batch = Shop.tran("select cls_batch from t_closing").trim();

        Fragment closings = Program.open(main, "Closing Transactions");
        ListView list = (ListView) closings.getView().findViewById(R.id.transactionList);
        String shown = Program.screen(list);
        assertTrue(shown, shown.matches("  - " + batch + "\\|.*\\|8.00\\|2.00\n"));
        // After the date is moved away and back, the closing is listed again, so its row 0 opens
        // the detail screen.
        SalesTest.pick_date(main, R.id.btn_choose_date, 1);
        assertEquals("", Program.screen(list));
        SalesTest.pick_date(main, R.id.btn_choose_date, 0);
        shadowOf(list).performItemClick(0);

        Activity closing = Program.follow(main);
        assertEquals(batch, text(closing, R.id.txt_batch_no));
        assertEquals("1.00", text(closing, R.id.txt_notes_10));
        assertEquals("10.00", text(closing, R.id.txt_closing_cash));
        assertEquals("8.00", text(closing, R.id.txt_sales));
        assertEquals("8.00", text(closing, R.id.txt_sales_cash));
        assertEquals("2.00", text(closing, R.id.txt_different));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the initial cash and five count fields joined by |, such as "100|1|2|1|1|0" after the
     * draft above.
     */
    private String counts() {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.cls_initial_cash, R.id.cls_100d, R.id.cls_20d, R.id.cls_5d, R.id.cls_50c, R.id.cls_1c}) {
            shown.append(shown.length() > 0 ? "|" : "").append(((EditText) main.findViewById(id)).getText());
        }
        return shown.toString();
    }

    /**
     * Opens the dialog with button, fills amount and reason, confirms, and asserts the dialog is
     * still showing exactly when the reason was blank.
     */
    private void cash(int button, String amount, String reason) {
        Program.click(main, button);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.cash_amount)).setText(amount);
        ((EditText) prompt.findViewById(R.id.reason)).setText(reason);
        prompt.findViewById(R.id.button_confirm).performClick();
        Program.idle();
        assertEquals(reason.isEmpty(), prompt.isShowing());
    }
}
