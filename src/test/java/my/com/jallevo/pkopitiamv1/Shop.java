package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shop the ordering and checkout tests sell in, typed in through the app's own screens, and
 * the taps those tests share: products on the order screens, tables on the floor plans, payment
 * pages of the checkout.
 */
final class Shop {

    private Shop() {
    }

    /** A category; more pairs of (field id, text) fill the rest of its form. */
    static void category(MainActivity main, String code, String name, Object... more) {
        Program.open(main, "Category");
        Activity form = add(main, R.id.btn_category_add);
        fill(form, R.id.cat_code, code, R.id.cat_name, name);
        save(form, R.id.btn_category_save, more);
    }

    /** A product of that category; more pairs of (field id, text) fill the rest of its form. */
    static void product(MainActivity main, String category, String code, String name, String price, Object... more) {
        Program.open(main, "Product");
        Activity form = add(main, R.id.btn_product_add);
        fill(form, R.id.pdt_category_code, category, R.id.pdt_code, code, R.id.pdt_name, name, R.id.pdt_price, price, R.id.pdt_uom, "PC");
        save(form, R.id.btn_product_save, more);
    }

    /** A floor with one table of each name, made on the floor plan designer. */
    static void floor(MainActivity main, String floor, String... tables) {
        Program.open(main, "Floor");
        save(add(main, R.id.btn_floor_add), R.id.btn_floor_save, R.id.floor_name, floor);
        Program.open(main, "Floor Plan Designer");
        pick((Spinner) main.findViewById(R.id.floor_spinner), floor);
        FrameLayout plan = (FrameLayout) main.findViewById(R.id.frameLayoutParent);
        for (String table : tables) {
            Program.click(main, R.id.btn_add);
            // A new table is its shape then its name, last on the plan.
            plan.getChildAt(plan.getChildCount() - 2).performClick();
            Program.type(main, R.id.set_table_name, table);
            Program.click(main, R.id.btn_ok);
        }
    }

    static void addon(MainActivity main, String code, String name, String price, String product) {
        Program.open(main, "Add-on");
        save(add(main, R.id.btn_addon_add), R.id.btn_addon_save, R.id.add_code, code, R.id.add_name, name, R.id.add_price, price);
        assign(main, "Assign Add-on", R.id.addonList, name, product);
    }

    static void instruction(MainActivity main, String code, String name, String product) {
        Program.open(main, "Instruction");
        save(add(main, R.id.btn_instruction_add), R.id.btn_instruction_save, R.id.ins_code, code, R.id.ins_name, name);
        assign(main, "Assign Instruction", R.id.instructionList, name, product);
    }

    static void flavor(MainActivity main, String code, String name, String product) {
        Program.open(main, "Flavor");
        save(add(main, R.id.btn_flavor_add), R.id.btn_flavor_save, R.id.fav_code, code, R.id.fav_name, name);
        assign(main, "Assign Flavor", R.id.flavorList, name, product);
    }

    static void drink(MainActivity main, String code, String name, String price, String product) {
        Program.open(main, "Drink");
        save(add(main, R.id.btn_drink_add), R.id.btn_drink_save, R.id.drk_code, code, R.id.drk_name, name, R.id.drk_price, price);
        assign(main, "Assign Drink", R.id.drinkList, name, product);
    }

    // Ticks the product on the assignment screen of the add-on, flavour, drink or instruction.
    private static void assign(MainActivity main, String screen, int list, String name, String product) {
        Program.open(main, screen);
        tap((AdapterView<?>) main.findViewById(list), name);
        Activity assignment = Program.follow(main);
        AdapterView<?> products = (AdapterView<?>) (assignment.findViewById(R.id.itemList) != null
                ? assignment.findViewById(R.id.itemList) : assignment.findViewById(R.id.productList));
        ((android.widget.CheckBox) row(products, product).findViewById(R.id.row_checkbox)).setChecked(true);
        Program.back();
    }

    static void payment_mode(MainActivity main, String code, String name) {
        Program.open(main, "Payment Mode");
        save(add(main, R.id.btn_pay_add), R.id.btn_pay_save, R.id.pay_code, code, R.id.pay_name, name);
    }

    static void voucher(MainActivity main, String code, String name, String amount) {
        Program.open(main, "Voucher");
        save(add(main, R.id.btn_add), R.id.btn_save, R.id.input_code, code, R.id.input_name, name, R.id.input_amount, amount, R.id.input_info_capture, "Serial");
    }

    /** Types pairs of (field id, text) into the Setting screen and saves it. */
    static void settings(MainActivity main, Object... ids_and_texts) {
        Program.open(main, "Setting");
        fill(main, ids_and_texts);
        Program.click(main, R.id.btn_save_setting);
    }

    // --- taps shared by the tests ---

    /** Clicks a button of the screen shown and returns the form it opens. */
    static Activity add(MainActivity main, int button) {
        Program.click(main, button);
        return Program.follow(main);
    }

    /** Types each (id, text) pair into the form; on a spinner, picks the item that shows the text. */
    static void fill(Activity form, Object... ids_and_texts) {
        for (int i = 0; i < ids_and_texts.length; i += 2) {
            View field = form.findViewById((Integer) ids_and_texts[i]);
            String text = (String) ids_and_texts[i + 1];
            if (field instanceof Spinner) {
                pick((Spinner) field, text);
            } else {
                ((TextView) field).setText(text);
            }
        }
    }

    /** Fills the form, saves it and comes back to the screen below, which the form has closed. */
    static void save(Activity form, int save_button, Object... ids_and_texts) {
        fill(form, ids_and_texts);
        Program.click(form, save_button);
        assertTrue("the form stays open: " + ShadowToast.getTextOfLatestToast(), form.isFinishing());
        Program.back();
    }

    /** Picks the item that shows the text, as a tap does: the listener hears of it once laid out. */
    static void pick(Spinner spinner, String text) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        for (int item = 0; item < spinner.getCount(); item++) {
            if (text.equals(shown(spinner.getItemAtPosition(item)))) {
                spinner.setSelection(item);
            }
        }
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Program.idle();
        assertEquals(text, shown(spinner.getSelectedItem()));
    }

    private static String shown(Object item) {
        return item instanceof Map.Entry ? String.valueOf(((Map.Entry<?, ?>) item).getValue()) : item.toString();
    }

    /** Lets the app's background work (loading, printing) finish and what it posted run. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            pause(25);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    // A wait in real time for the app's background threads (SystemClock.sleep only moves
    // Robolectric's clock).
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of an alert dialog (DialogInterface.BUTTON_POSITIVE...). */
    static void answer(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Program.idle();
    }

    static void answer(Dialog dialog) {
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Program.idle();
    }

    /** The row of a list or grid that shows the text. */
    static View row(AdapterView<?> list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Program.screen(row).contains(shown)) {
                row.setTag(i);
                return row;
            }
        }
        throw new AssertionError("no row shows " + shown);
    }

    /** Taps the row of a list or grid that shows the text. */
    static void tap(AdapterView<?> list, String shown) {
        View row = row(list, shown);
        int position = (Integer) row.getTag();
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Program.idle();
    }

    /** Taps the table of that name on a floor plan: the shape drawn just before its name. */
    static void table(View plan_root, String name) {
        ViewGroup plan = (ViewGroup) plan_root.findViewById(R.id.frameLayoutParent);
        for (int i = 0; i < plan.getChildCount(); i++) {
            View label = plan.getChildAt(i);
            if (label instanceof TextView && name.equals(((TextView) label).getText().toString())) {
                for (int j = i - 1; j >= 0; j--) {
                    if (plan.getChildAt(j).hasOnClickListeners()) {
                        plan.getChildAt(j).performClick();
                        Program.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no table " + name);
    }

    /** Adds the product shown on the order screen's product pages with a quantity from the keypad. */
    static void order(View screen, String product, int quantity_key) {
        for (GridView page : products(screen)) {
            for (int i = 0; i < page.getAdapter().getCount(); i++) {
                if (Program.screen(page.getAdapter().getView(i, null, page)).contains(product)) {
                    tap(page, product);
                    click(dialog(), quantity_key);
                    click(dialog(), R.id.button_add);
                    return;
                }
            }
        }
        throw new AssertionError("no product " + product);
    }

    /** The product page of each category on an order screen, once loaded in the background. */
    static java.util.List<GridView> products(View screen) {
        java.util.List<GridView> pages = new java.util.ArrayList<>();
        ViewGroup pager = (ViewGroup) screen.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i).findViewById(R.id.gridView_product);
            for (int wait = 0; page.getAdapter() == null && wait < 400; wait++) {
                pause(25);
                Program.idle();
            }
            pages.add(page);
        }
        return pages;
    }

    /** The payment page of the checkout under that tab, shown. */
    static Fragment payment_page(Activity checkout, String tab) {
        ViewPager pager = (ViewPager) checkout.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (tab.equals(pager.getAdapter().getPageTitle(i).toString())) {
                pager.setCurrentItem(i);
                Program.idle();
                return ((FragmentActivity) checkout).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            }
        }
        throw new AssertionError("no payment tab " + tab);
    }

    /** Types the amount paid on a plain payment page (Cash or a payment mode). */
    static void pay(Activity checkout, String tab, String amount) {
        ((EditText) payment_page(checkout, tab).getView().findViewById(R.id.fld_payment_amount)).setText(amount);
        Program.idle();
    }

    static String first(String database, String sql) {
        Cursor cursor = Program.database(database).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every row of the query, a line each, its columns joined by '|'. */
    static String rows(String database, String sql) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = Program.database(database).rawQuery(sql, null);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                text.append(i == 0 ? "" : "|").append(cursor.getString(i));
            }
            text.append('\n');
        }
        cursor.close();
        return text.toString();
    }

    static String pos(String sql) {
        return rows("pkopitiam_db", sql);
    }

    static String tran(String sql) {
        return rows("pkopitiam_transaction_db", sql);
    }
}
