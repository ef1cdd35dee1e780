/*
 * Checks the product screen end to end under Robolectric. The setup adds one menu group, one
 * category, one tax code and two printers through their own screens. The test then adds, lists,
 * filters, edits, refuses and deletes products, reaching them through the product screen's tabs:
 * one for all products and one per category, each picked by its title. At the end it reads
 * t_product and t_sync_delete directly, so it checks the codes that are stored rather than the
 * names shown on screen.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static my.com.jallevo.pkopitiamv1.MasterDataTest.add;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.assertListed;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.choose;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.delete;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.edit;
import static my.com.jallevo.pkopitiamv1.Shop.fill;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.form;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.refused;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.row;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.rows;
import static my.com.jallevo.pkopitiamv1.Shop.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Products, on a tab per category, with their category, menu group, tax and printers. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    MainActivity main;

    @Before
    public void the_shop_is_set_up() {
        // Starts with no user name or password, so the run has to reach MainActivity without a
        // working login.
        main = Program.main(null, null);
        add(Program.open(main, "Menu Group"), R.id.btn_menugroup_add, R.id.btn_menugroup_save, R.id.mng_code, "M1", R.id.mng_name, "Breakfast");
        add(Program.open(main, "Category"), R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Noodles");
        add(Program.open(main, "GST"), R.id.btn_gst_add, R.id.btn_gst_save, R.id.gst_code, "SST6", R.id.gst_name, "Service Tax", R.id.gst_percentage, "6");
        // Both printers are added on the same fragment, so the screen is opened only once for
        // them.
        Fragment printers = Program.open(main, "Printer");
        add(printers, R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "K1", R.id.prt_name, "Kitchen", R.id.prt_ip, "127.0.0.1");
        add(printers, R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "B1", R.id.prt_name, "Bar", R.id.prt_ip, "127.0.0.2");
    }

    @Test
    public void products_are_added_with_category_menu_group_tax_and_printers_listed_edited_refused_and_deleted() {
        // The "All" tab lists every product. It is used for adding, so the new products are not
        // filtered by category.
        Fragment all = page(Program.open(main, "Product"), "All");
        Activity form = form(all, R.id.btn_product_add);
        // The price is typed as "6.50". It is read back from the database as 6.5.
        fill(form, R.id.pdt_code, "P1", R.id.pdt_name, "Fried Mee", R.id.pdt_price, "6.50");
        choose(form, R.id.pdt_category_code, "Noodles");
        choose(form, R.id.pdt_menugroup_code, "Breakfast");
        choose(form, R.id.pdt_gst_code, "SST6");
        // Printer slot 3 is never chosen, so its column is expected to stay empty in the final
        // row.
        choose(form, R.id.pdt_printer1_code, "Kitchen");
        choose(form, R.id.pdt_printer2_code, "Bar");
        choose(form, R.id.pdt_printer4_code, "Bar");
        choose(form, R.id.pdt_printer5_code, "Kitchen");
        save(form, R.id.btn_product_save);
        // P2 gets only a code and a name, with no category. So it must not show on the Noodles
        // tab.
        add(all, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, "P2", R.id.pdt_name, "Teh Tarik");
        assertListed(all, R.id.productList, R.id.productSearch, "Fried Mee", "Teh Tarik", "tarik");

        Fragment noodles = page(Program.open(main, "Product"), "Noodles");
        // Program.screen reads every adapter row, including rows that are not laid out on screen.
        String shown = Program.screen(noodles.getView().findViewById(R.id.productList_grid));
        assertTrue(shown, shown.contains("Fried Mee") && !shown.contains("Teh Tarik"));
        // Turned, the page is built again and still lists its category's products.
        main = (MainActivity) Program.rotate();
        // Program.rotate built a new activity, so the product screen is looked up again through
        // the new fragment manager.
        noodles = page(main.getSupportFragmentManager().getFragments().get(0), "Noodles");
        assertEquals(shown, Program.screen(noodles.getView().findViewById(R.id.productList_grid)));
        edit(noodles, R.id.productList_grid, "Fried Mee", R.id.btn_product_save, R.id.pdt_name, "Mee Goreng");

        all = page(Program.open(main, "Product"), "All");
        // Tries to add a product under the code P2, which is already in use.
        refused(all, R.id.btn_product_add, R.id.btn_product_save, R.id.pdt_code, R.id.pdt_name, "P2");
        delete(row(all, R.id.productList, "Teh Tarik"), R.id.btn_product_delete);

        // Names chosen in the form are stored as codes: Noodles becomes C1, Kitchen becomes K1 and
        // Bar becomes B1. The row reads P1, then the renamed Mee Goreng, then slots 1 to 5 as K1,
        // B1, empty, B1, K1, then the price.
        assertEquals("P1|Mee Goreng|C1|M1|SST6|K1|B1||B1|K1|6.5\n", rows("select pdt_code, pdt_name, pdt_category_code, pdt_menu_group_code, pdt_gst_code,"
                + " pdt_printer1_code, pdt_printer2_code, pdt_printer3_code, pdt_printer4_code, pdt_printer5_code, pdt_price from t_product"));
        // Exactly one row is expected, so no other delete was recorded during the run.
        assertEquals("PRODUCT|P2\n", rows("select del_module, del_code1 from t_sync_delete"));
    }

    // Picks a tab by its title, as the user does, and returns its page.
    static Fragment page(FragmentManager pages, View screen, String title) {
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                // Runs the main looper so the selected page is attached before it is looked up.
                Program.idle();
                // A FragmentPagerAdapter tags each page it adds with "android:switcher:", the
                // pager's view id and the page's position. This line finds the page by that tag.
                return pages.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /**
     * Uses the fragment's child manager, because the tab pages are nested inside the product
     * fragment.
     */
    static Fragment page(Fragment products, String title) {
        return page(products.getChildFragmentManager(), products.getView(), title);
    }
}
