/*
 * Covers the four assignment screens: each test creates one add-on, flavour, drink or instruction,
 * opens its assignment screen from the list, ticks and unticks product check boxes, and checks
 * which rows remain in the matching t_*_assignment table. @Before builds two categories and three
 * products through the category and product forms using MasterDataTest helpers. Add-on and
 * instruction screens have a tab per category, reached through page, while flavour and drink
 * screens show a single product list. tick, ticked and box find a product's row by its shown text
 * and work its check box.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static my.com.jallevo.pkopitiamv1.MasterDataTest.add;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.choose;
import static my.com.jallevo.pkopitiamv1.Shop.fill;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.form;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.row;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.rows;
import static my.com.jallevo.pkopitiamv1.Shop.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Add-ons, flavours, drinks and instructions are ticked onto products and off again. */
@RunWith(RobolectricTestRunner.class)
public class AssignmentTest {

    MainActivity main;

    @Before
    public void the_menu_is_set_up() {
        main = Program.main(null, null);
        Fragment categories = Program.open(main, "Category");
        add(categories, R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C1", R.id.cat_name, "Noodles");
        add(categories, R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C2", R.id.cat_name, "Drinks");
        Fragment all = ProductTest.page(Program.open(main, "Product"), "All");
        // Mee and Bihun fall under Noodles and Teh under Drinks; the category tabs and the
        // expected rows below rely on this split.
        String[][] products = {{"P1", "Mee", "Noodles"}, {"P2", "Bihun", "Noodles"}, {"P3", "Teh", "Drinks"}};
        for (String[] product : products) {
            Activity form = form(all, R.id.btn_product_add);
            fill(form, R.id.pdt_code, product[0], R.id.pdt_name, product[1]);
            choose(form, R.id.pdt_category_code, product[2]);
            save(form, R.id.btn_product_save);
        }
    }

    @Test
    public void add_ons_are_ticked_onto_products_by_category_and_one_by_one() {
        add(Program.open(main, "Add-on"), R.id.btn_addon_add, R.id.btn_addon_save, R.id.add_code, "A1", R.id.add_name, "Egg");
        AppCompatActivity assign = (AppCompatActivity) row(Program.open(main, "Assign Add-on"), R.id.addonList, "Egg");
        // The screen opens on the add-on picked, showing its code and name.
        assertEquals("A1\nEgg\n", Program.screen(assign.findViewById(R.id.txt_add_code)) + Program.screen(assign.findViewById(R.id.txt_add_name)));

        // Teh is ticked on the All tab, then apply-all on Noodles ticks Mee and Bihun, and
        // clicking Mee again unticks it, leaving Bihun and Teh under add-on id 1.
        assertTrue(tick(page(assign, "All"), "Teh"));
        Fragment noodles = page(assign, "Noodles");
        noodles.getView().findViewById(R.id.btn_apply_all).performClick();
        assertTrue(ticked(noodles, "Mee") && ticked(noodles, "Bihun"));
        assertFalse(tick(noodles, "Mee"));

        assertEquals("1|Bihun\n1|Teh\n", rows("select asg_addon_id, pdt_name from t_addon_assignment join t_product on pdt_id = asg_product_id order by pdt_name"));
    }

    @Test
    public void flavours_are_ticked_onto_products_and_off() {
        add(Program.open(main, "Flavor"), R.id.btn_flavor_add, R.id.btn_flavor_save, R.id.fav_code, "F1", R.id.fav_name, "Less Sugar");
        Activity assign = row(Program.open(main, "Assign Flavor"), R.id.flavorList, "Less Sugar");
        AdapterView<?> products = (AdapterView<?>) assign.findViewById(R.id.itemList);
        // Teh is ticked and then unticked while Mee stays, so only Mee remains assigned.
        assertTrue(tick(products, "Teh"));
        assertTrue(tick(products, "Mee"));
        assertFalse(tick(products, "Teh"));
        // A product's row shows its code first, P3 for Teh.
        assertTrue(Program.screen((View) box(products, "Teh").getParent()).startsWith("P3\n"));

        assertEquals("1|Mee\n", rows("select asgf_flavor_id, pdt_name from t_flavor_assignment join t_product on pdt_id = asgf_product_id"));
    }

    @Test
    public void drinks_are_ticked_onto_products_and_off() {
        add(Program.open(main, "Drink"), R.id.btn_drink_add, R.id.btn_drink_save, R.id.drk_code, "D1", R.id.drk_name, "Iced");
        Activity assign = row(Program.open(main, "Assign Drink"), R.id.drinkList, "Iced");
        AdapterView<?> products = (AdapterView<?>) assign.findViewById(R.id.itemList);
        // Bihun is ticked and unticked again, so only Teh remains assigned.
        assertTrue(tick(products, "Teh"));
        assertTrue(tick(products, "Bihun"));
        assertFalse(tick(products, "Bihun"));
        assertTrue(Program.screen((View) box(products, "Teh").getParent()).startsWith("P3\n"));

        assertEquals("1|Teh\n", rows("select asgd_drink_id, pdt_name from t_drink_assignment join t_product on pdt_id = asgd_product_id"));
    }

    @Test
    public void instructions_are_ticked_onto_the_products_found_and_off() {
        add(Program.open(main, "Instruction"), R.id.btn_instruction_add, R.id.btn_instruction_save, R.id.ins_code, "I1", R.id.ins_name, "Take Away");
        AppCompatActivity assign = (AppCompatActivity) row(Program.open(main, "Assign Instruction"), R.id.instructionList, "Take Away");
        Fragment all = page(assign, "All");
        SearchView search = (SearchView) all.getView().findViewById(R.id.productSearch);
        // Submitting the query "e" narrows the All tab to Mee and Teh, since Bihun has no e, so
        // apply-all ticks only those two.
        search.setQuery("e", true);
        all.getView().findViewById(R.id.btn_apply_all).performClick();
        assertTrue(ticked(all, "Mee") && ticked(all, "Teh"));
        // Teh, ticked by apply-all, is unticked from the Drinks tab, leaving only Mee.
        assertFalse(tick(page(assign, "Drinks"), "Teh"));

        assertEquals("1|Mee\n", rows("select asgi_instruction_id, pdt_name from t_instruction_assignment join t_product on pdt_id = asgi_product_id"));
    }

    /**
     * Finds the tab titled title through the activity's fragment manager and its window view.
     */
    static Fragment page(AppCompatActivity assign, String title) {
        return ProductTest.page(assign.getSupportFragmentManager(), assign.getWindow().getDecorView(), title);
    }

    static boolean tick(Fragment page, String product) {
        return tick((AdapterView<?>) page.getView().findViewById(R.id.productList), product);
    }

    static boolean ticked(Fragment page, String product) {
        return box((AdapterView<?>) page.getView().findViewById(R.id.productList), product).isChecked();
    }

    // Clicks the box of a product's row; says whether it is ticked now.
    static boolean tick(AdapterView<?> products, String product) {
        CheckBox box = box(products, product);
        box.performClick();
        return box.isChecked();
    }

    /**
     * Builds each adapter row afresh and takes the first whose shown text has the name followed by
     * a line break, so the name must end a line.
     */
    static CheckBox box(AdapterView<?> products, String product) {
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            View row = products.getAdapter().getView(i, null, products);
            if (Program.screen(row).contains(product + "\n")) {
                return (CheckBox) row.findViewById(R.id.row_checkbox);
            }
        }
        // The test fails when no row shows the product.
        throw new AssertionError("no row shows " + product);
    }
}
