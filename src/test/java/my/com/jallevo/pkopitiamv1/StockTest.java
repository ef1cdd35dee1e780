/*
 * Exercises the stock screens from the drawer, starting from the shop SalesTest.shop sets up, in
 * which Kopi O is P1 and Teh is P2 in Drinks. Counts go in through the Stock Count prompt and
 * sales through SalesTest's helpers. Results are read back both from the database, via Shop
 * queries, and from the rendered product lists.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock balance, stock count and a product's stock movements. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {

    MainActivity main;
    /**
     * The yyyy-MM-dd form is what the movement dates are matched against. Its first 8 characters
     * plus 01 give the month's first day.
     */
    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void start() {
        main = Program.main(null, null);
        SalesTest.shop(main);
    }

    @Test
    public void a_counted_quantity_becomes_the_balance_and_a_stock_transaction() {
        count("Kopi O", "10", "opening stock");
        count("Kopi O", "7", "spilt");

        assertEquals("7\n", Shop.pos("select pdt_balance from t_product where pdt_code = 'P1'"));
        // The second count of 7 against a balance of 10 is booked as a minus of 3 (10 - 7), not as
        // a new plus, so before|plus|minus|after reads 10|0|3|7.
        assertEquals("opening stock|P1|0|10|0|10\nspilt|P1|10|0|3|7\n", Shop.tran("select tra_description, tra_product_code,"
                + " tra_balance_before, tra_quantity_plus, tra_quantity_minus, tra_balance_after from t_stock_transaction order by tra_id"));
        String shown = Program.screen(page("Stock Count", "Drinks").findViewById(R.id.productList));
        assertTrue(shown, shown.startsWith("  - P1|Kopi O|7.0|"));
    }

    @Test
    public void the_balance_of_the_tracked_products_shows_by_category() {
        Shop.category(main, "C2", "Food");
        Shop.product(main, "Food", "P3", "Roti", "2.00", R.id.pdt_inventory_tracking, "YES");
        Shop.product(main, "Food", "P4", "Nasi", "6.00", R.id.pdt_inventory_tracking, "NO");
        count("Kopi O", "10", "opening stock");
        count("Teh", "5", "opening stock");
        SalesTest.ring(main, "Kopi O", "2");
        SalesTest.pay_cart(main, "10");

        // P4 has tracking NO and is left out of All. P3 shows 0.0 because it was never counted,
        // and Kopi O's 8.0 is the count of 10 less the 2 sold.
        assertEquals("  - P1|Kopi O|8.0\n  - P2|Teh|5.0\n  - P3|Roti|0.0\n", balances("All"));
        assertEquals("  - P3|Roti|0.0\n", balances("Food"));
        Program.click(main, R.id.btn_print);
        // The count of 1 matches the Food page opened last, which lists only P3, rather than the
        // three products of All.
        assertEquals("Print all 1 Product(s)?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // The code, name and balance of each product listed on a page of Stock Balance.
    private String balances(String category) {
        // The multiline regex keeps the first three |-separated fields of each row starting with
        // two spaces and a dash, dropping the rest. So "P1|Kopi O|8.0|x|y" becomes "P1|Kopi
        // O|8.0"; a row with only three fields does not match and is left as it is.
        return Program.screen(page("Stock Balance", category).findViewById(R.id.productList)).replaceAll("(?m)^(  - [^|]*\\|[^|]*\\|[^|]*)\\|.*$", "$1");
    }

    @Test
    public void a_products_stock_movements_show_for_the_chosen_dates() {
        count("Kopi O", "10", "opening stock");
        SalesTest.ring(main, "Kopi O", "2");
        SalesTest.pay_cart(main, "10");

        Shop.tap((ListView) page("Stock Transaction", "Drinks").findViewById(R.id.productList), "Kopi O\n");
        Activity movements = Program.follow(main);
        // The first 8 characters are the year, the month and both dashes, so appending 01 gives
        // the first of this month. That is the start date expected ahead of today's end date.
        String month = today.substring(0, 8) + "01";
        assertTrue(Program.screen(movements.getWindow().getDecorView()), Program.screen(movements.getWindow().getDecorView()).startsWith("P1\nKopi O\n" + month + "\n" + today + "\n"));
        String shown = Program.screen(movements.findViewById(R.id.itemList));
        // The .* skips each row's time of day. The sale is described as "Sales: 10000" and takes
        // the balance from 10 to 8.
        assertTrue(shown, shown.matches("  - " + today + " .*\\|opening stock\\|0\\|10\\|0\\|10\\|1\n  - " + today + " .*\\|Sales: 10000\\|10\\|0\\|2\\|8\\|2\n"));

        // Moving the end date back one day must leave no movements, since both were made today.
        SalesTest.pick_date(movements, R.id.btn_choose_date_end, -1);
        assertEquals("", Program.screen(movements.findViewById(R.id.itemList)));
    }

    private void count(String product, String quantity, String reason) {
        // The quantity entered is the counted balance, not a change, as the first test's 10 then 7
        // shows.
        Shop.tap((ListView) page("Stock Count", "Drinks").findViewById(R.id.productList), product + "\n");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.product_quantity)).setText(quantity);
        ((EditText) prompt.findViewById(R.id.adjustment_description)).setText(reason);
        prompt.findViewById(R.id.button_confirm).performClick();
        Program.idle();
    }

    /** The page of a category on a screen of tabs opened from the drawer. */
    private android.view.View page(String screen, String category) {
        // Opens the screen from the drawer on every call, then takes the category's fragment
        // through ProductTest.page.
        return ProductTest.page(Program.open(main, screen), category).getView();
    }
}
