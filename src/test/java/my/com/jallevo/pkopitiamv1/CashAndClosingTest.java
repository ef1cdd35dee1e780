package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J48 cash in and out, J43 closing and J44 its history. */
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
        cash(R.id.btn_minus, "3", "");
        assertEquals("Please input valid Amount and Reason cannot be empty", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        String shown = Program.screen(main.findViewById(R.id.transactionList));
        assertTrue(shown, shown.contains("|PLUS|50.00|float|DRAFT|"));
        assertTrue(shown, shown.contains("|MINUS|12.50|ice|DRAFT|"));
        assertEquals(2, shown.split("\n").length);
        assertEquals("float|PLUS|50|DRAFT\nice|MINUS|12.5|DRAFT\n",
                sales("select csh_reason, csh_type, csh_amount, csh_closing_batch from t_cash_transaction order by csh_id"));

        Program.click(main, R.id.btn_choose_date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        assertEquals("", Program.screen(main.findViewById(R.id.transactionList)));
    }

    private void cash(int button, String amount, String reason) {
        Program.click(main, button);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.cash_amount)).setText(amount);
        ((EditText) prompt.findViewById(R.id.reason)).setText(reason);
        prompt.findViewById(R.id.button_confirm).performClick();
        Program.idle();
        assertEquals(reason.isEmpty(), prompt.isShowing());
    }

    /** The rows of a query on the transaction database, a line each, columns split by |. */
    static String sales(String sql) {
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
}
