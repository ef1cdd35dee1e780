/*
 * Sets up a Drinks category, two products without a category and an Egg add-on allowed on Kopi,
 * and sells one of each in a single checkout. It then spoils the data: Kopi gets its category only
 * after the sale, Milo is deleted, and Kopi's add-on total is zeroed directly in the transaction
 * database. The Health Check screen's data-fix and category-link buttons run next, then the manual
 * assignment screen handles Milo, which no longer has a product to link to. After each stage ITEMS
 * reads back every sold line, so each stage's effect shows as one string.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The health check mends add-on totals and category links of sold items, by itself or by hand. */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckTest {

    /**
     * Each line reads as code|category code|category name|add-on total, and ordering by ivi_id
     * keeps Kopi before Milo, the order they were sold in.
     */
    private static final String ITEMS = "select ivi_product_code, ivi_category_code, ivi_category_name, ivi_total_addon from t_invoice_item order by ivi_id";

    @Test
    public void sold_items_get_their_add_on_totals_and_categories_back() {
        MainActivity main = Program.main(null, null);
        Shop.category(main, "C1", "Drinks");
        Fragment products = ProductTest.page(Program.open(main, "Product"), "All");
        MasterDataTest.add(products, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, "K1", R.id.pdt_name, "Kopi", R.id.pdt_price, "1.80");
        MasterDataTest.add(products, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, "M1", R.id.pdt_name, "Milo", R.id.pdt_price, "2.50");
        Shop.addon(main, "A1", "Egg", "1.00", "Kopi");

        // Both products are sold before they have a category, Kopi with an egg.
        Fragment pos = Program.open(main, "New Order");
        // Each pass opens the product picker from the order screen, taps the product, confirms the
        // prompt and returns; only Kopi gets one Egg through the plus button.
        for (String product : new String[]{"Kopi", "Milo"}) {
            pos.getView().findViewById(R.id.btn_add_product).performClick();
            Program.idle();
            Activity select = Program.follow(main);
            ListView list = (ListView) select.findViewById(R.id.productList);
            Shop.tap(list, product);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (product.equals("Kopi")) {
                Shop.row((ListView) prompt.findViewById(R.id.listView_addon), "Egg").findViewById(R.id.button_plus).performClick();
            }
            prompt.findViewById(R.id.button_add).performClick();
            Program.idle();
            Program.back();
        }
        pos.getView().findViewById(R.id.btn_checkout).performClick();
        Program.idle();
        Activity checkout = Program.follow(main);
        // 10 covers the order of 1.80 + 1.00 + 2.50 = 5.30.
        Program.type(checkout, R.id.fld_payment_amount, "10");
        Program.click(checkout, R.id.btn_payment);
        Program.tasks();
        Program.back();
        // The category fields are empty because neither product had a category when sold; Kopi's
        // add-on total is 1 for the one Egg and Milo's is 0.
        assertEquals("K1|||1\nM1|||0\n", Shop.tran(ITEMS));

        // Kopi gets its category afterwards; Milo is deleted.
        Fragment all = ProductTest.page(Program.open(main, "Product"), "All");
        Activity kopi = MasterDataTest.row(all, R.id.productList, "Kopi");
        MasterDataTest.choose(kopi, R.id.pdt_category_code, "Drinks");
        Shop.save(kopi, R.id.btn_product_save);
        MasterDataTest.delete(MasterDataTest.row(all, R.id.productList, "Milo"), R.id.btn_product_delete);
        // An add-on total gone astray, as the data fix is there to mend.
        Program.database("pkopitiam_transaction_db").execSQL("update t_invoice_item set ivi_total_addon = '0' where ivi_product_code = 'K1'");

        Program.open(main, "Health Check");
        Program.click(main, R.id.btn_data_fix);
        // This toast is checked without running tasks, while the category link needs Program.tasks
        // before its toast appears.
        assertEquals("Data Fix Executed", ShadowToast.getTextOfLatestToast());
        Program.click(main, R.id.btn_product_category_link);
        Program.tasks();
        assertEquals("Total issue cannot fix:1. Please perform Manual Category Assignment", ShadowToast.getTextOfLatestToast());
        // K1 takes C1 and Drinks from its product; M1 has no product left, so it is the one issue
        // the toast counts, and its add-on total now reads null.
        assertEquals("K1|C1|Drinks|1\nM1|||null\n", Shop.tran(ITEMS));

        Program.click(main, R.id.btn_manual_category_assignment);
        Activity manual = Program.follow(main);
        // Pressing Assign with nothing chosen raises two toasts; showedToast looks at every toast
        // shown, not only the latest, so both can be checked.
        Program.click(manual, R.id.btn_assign);
        assertTrue(ShadowToast.showedToast("Please select category"));
        assertTrue(ShadowToast.showedToast("Please select Product with Issue on the List at the right."));
        ListView problems = (ListView) manual.findViewById(R.id.itemList);
        assertTrue(Program.screen(problems).startsWith("  - M1|Milo|Total of 1 transaction line item`s product cannot be linked"));
        Shop.tap(problems, "Milo");
        MasterDataTest.choose(manual, R.id.pdt_category_code, "Drinks");
        Program.click(manual, R.id.btn_assign);
        // Assigning asks for confirmation first, and Program.idle lets the confirmed assignment
        // finish before its toast is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();

        assertEquals("Category Assignment Completed", ShadowToast.getTextOfLatestToast());
        // With its only issue assigned, the problem list shows nothing.
        assertEquals("", Program.screen(problems));
        // M1 now carries C1 and Drinks, while its add-on total stays null.
        assertEquals("K1|C1|Drinks|1\nM1|C1|Drinks|null\n", Shop.tran(ITEMS));
    }
}
