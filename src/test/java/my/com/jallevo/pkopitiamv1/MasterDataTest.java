/*
 * Tests the master-data list screens for users, menu groups, add-ons, flavors, drinks,
 * instructions and categories, each opened from a fresh MainActivity. Every test uses the same
 * static helpers. form opens the add form, or row opens a listed record's form. Shop's fill and
 * save enter the fields and save them, and assertListed checks the list and its search. refused
 * and assertRefused check the toasts for an empty or duplicate key, delete confirms a removal, and
 * rows prints a query over pkopitiam_db as pipe-separated lines for comparing stored data.
 * LoginTest and MainActivityTest also use form.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static my.com.jallevo.pkopitiamv1.Shop.fill;
import static my.com.jallevo.pkopitiamv1.Shop.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The master-data lists with their forms. Each adds two records through its
 * form, finds both listed and by search, edits one, deletes one, and is refused what its form
 * refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    /**
     * Made fresh before each test, so each test starts on its own MainActivity.
     */
    MainActivity main;

    @Before
    public void start() {
        main = Program.main(null, null);
    }

    @Test
    public void users_are_added_listed_searched_edited_refused_and_deleted() {
        Fragment users = Program.open(main, "User");
        Activity form = form(users, R.id.btn_user_add);
        Program.type(form, R.id.user_name, "ali");
        Program.type(form, R.id.user_full_name, "Ali Abu");
        Program.type(form, R.id.user_password, "pw1");
        ((CheckBox) form.findViewById(R.id.user_view_today_sales)).setChecked(true);
        // The first user gets the Today Sales flag; the second is added with no password, and the
        // flag must still be checked on the first user's reopened form.
        save(form, R.id.btn_user_save);
        add(users, R.id.btn_user_add, R.id.btn_user_save, R.id.user_name, "siti", R.id.user_full_name, "Siti Aminah");

        // Amin matches Siti Aminah but not Ali Abu, so the search must hide the first record.
        assertListed(users, R.id.userList, R.id.userSearch, "Ali Abu", "Siti Aminah", "Amin");

        form = row(users, R.id.userList, "Ali Abu");
        // trim drops the line ending that screen text carries elsewhere, where rows and spinner
        // items are matched with a trailing newline.
        assertEquals("pw1", Program.screen(form.findViewById(R.id.user_password)).trim());
        assertTrue(((CheckBox) form.findViewById(R.id.user_view_today_sales)).isChecked());
        Program.type(form, R.id.user_full_name, "Ali Bin Abu");
        save(form, R.id.btn_user_save);

        form = form(users, R.id.btn_user_add);
        Program.type(form, R.id.user_full_name, "Nobody");
        // A full name is typed but no username, so the username check alone refuses the save.
        assertRefused(form, R.id.btn_user_save, "Username is empty");
        Program.type(form, R.id.user_name, "siti");
        // The match is exact, including the space after the name.
        assertRefused(form, R.id.btn_user_save, "Duplicate Username Found for siti ");
        // Closes the refused form so the list is on top again for the delete.
        Program.back();

        delete(row(users, R.id.userList, "Siti Aminah"), R.id.btn_user_delete);
        // Only ali is left, with the edited full name, pw1, group Admin and the flag stored as
        // YES; Admin was never typed, so the form supplied it.
        assertEquals("ali|Ali Bin Abu|pw1|Admin|YES\n",
                rows("select usr_name, usr_full_name, usr_password, usr_group, usr_view_today_sales from t_user"));
    }

    @Test
    public void menu_groups_are_added_listed_searched_edited_refused_and_deleted() {
        Fragment groups = Program.open(main, "Menu Group");
        add(groups, R.id.btn_menugroup_add, R.id.btn_menugroup_save, R.id.mng_code, "M1", R.id.mng_name, "Breakfast");
        add(groups, R.id.btn_menugroup_add, R.id.btn_menugroup_save, R.id.mng_code, "M2", R.id.mng_name, "Lunch");
        assertListed(groups, R.id.menugroupList, R.id.menugroupSearch, "Breakfast", "Lunch", "lun");

        edit(groups, R.id.menugroupList, "Breakfast", R.id.btn_menugroup_save, R.id.mng_name, "Morning");
        refused(groups, R.id.btn_menugroup_add, R.id.btn_menugroup_save, R.id.mng_code, R.id.mng_name, "M2");
        delete(row(groups, R.id.menugroupList, "Lunch"), R.id.btn_menugroup_delete);

        assertEquals("M1|Morning\n", rows("select mng_code, mng_name from t_menu_group"));
        // Deleting the menu group leaves one row in t_sync_delete with module MENUGROUP.
        assertEquals("MENUGROUP\n", rows("select del_module from t_sync_delete"));
    }

    @Test
    public void add_ons_are_added_listed_searched_edited_refused_and_deleted() {
        Fragment addons = Program.open(main, "Add-on");
        add(addons, R.id.btn_addon_add, R.id.btn_addon_save, R.id.add_code, "A1", R.id.add_name, "Egg", R.id.add_price, "1.50");
        add(addons, R.id.btn_addon_add, R.id.btn_addon_save, R.id.add_code, "A2", R.id.add_name, "Cheese");
        assertListed(addons, R.id.addonList, R.id.addonSearch, "Egg", "Cheese", "chee");

        edit(addons, R.id.addonList, "Egg", R.id.btn_addon_save, R.id.add_name, "Fried Egg");
        refused(addons, R.id.btn_addon_add, R.id.btn_addon_save, R.id.add_code, R.id.add_name, "A2");
        delete(row(addons, R.id.addonList, "Cheese"), R.id.btn_addon_delete);

        // The price typed as 1.50 reads back as 1.5.
        assertEquals("A1|Fried Egg|1.5\n", rows("select add_code, add_name, add_price from t_addon"));
    }

    @Test
    public void flavors_are_added_listed_searched_edited_refused_and_deleted() {
        Fragment flavors = Program.open(main, "Flavor");
        add(flavors, R.id.btn_flavor_add, R.id.btn_flavor_save, R.id.fav_code, "F1", R.id.fav_name, "Less Sugar");
        add(flavors, R.id.btn_flavor_add, R.id.btn_flavor_save, R.id.fav_code, "F2", R.id.fav_name, "No Ice");
        assertListed(flavors, R.id.flavorList, R.id.flavorSearch, "Less Sugar", "No Ice", "ice");

        edit(flavors, R.id.flavorList, "Less Sugar", R.id.btn_flavor_save, R.id.fav_name, "Kosong");
        refused(flavors, R.id.btn_flavor_add, R.id.btn_flavor_save, R.id.fav_code, R.id.fav_name, "F2");
        delete(row(flavors, R.id.flavorList, "No Ice"), R.id.btn_flavor_delete);

        assertEquals("F1|Kosong\n", rows("select fav_code, fav_name from t_flavor"));
    }

    @Test
    public void drinks_are_added_listed_searched_edited_refused_and_deleted() {
        Fragment drinks = Program.open(main, "Drink");
        add(drinks, R.id.btn_drink_add, R.id.btn_drink_save, R.id.drk_code, "D1", R.id.drk_name, "Hot");
        add(drinks, R.id.btn_drink_add, R.id.btn_drink_save, R.id.drk_code, "D2", R.id.drk_name, "Iced");
        assertListed(drinks, R.id.drinkList, R.id.drinkSearch, "Hot", "Iced", "ice");

        edit(drinks, R.id.drinkList, "Hot", R.id.btn_drink_save, R.id.drk_name, "Warm");
        refused(drinks, R.id.btn_drink_add, R.id.btn_drink_save, R.id.drk_code, R.id.drk_name, "D2");
        delete(row(drinks, R.id.drinkList, "Iced"), R.id.btn_drink_delete);

        assertEquals("D1|Warm\n", rows("select drk_code, drk_name from t_drink"));
    }

    @Test
    public void instructions_are_added_listed_searched_edited_refused_and_deleted() {
        Fragment instructions = Program.open(main, "Instruction");
        add(instructions, R.id.btn_instruction_add, R.id.btn_instruction_save, R.id.ins_code, "I1", R.id.ins_name, "Take Away", R.id.ins_description, "Pack");
        add(instructions, R.id.btn_instruction_add, R.id.btn_instruction_save, R.id.ins_code, "I2", R.id.ins_name, "Spicy");
        assertListed(instructions, R.id.instructionList, R.id.instructionSearch, "Take Away", "Spicy", "spi");

        edit(instructions, R.id.instructionList, "Take Away", R.id.btn_instruction_save, R.id.ins_name, "Bungkus");
        refused(instructions, R.id.btn_instruction_add, R.id.btn_instruction_save, R.id.ins_code, R.id.ins_name, "I2");
        delete(row(instructions, R.id.instructionList, "Spicy"), R.id.btn_instruction_delete);

        assertEquals("I1|Bungkus|Pack\n", rows("select ins_code, ins_name, ins_description from t_instruction"));
    }

    @Test
    public void categories_are_added_listed_searched_edited_refused_and_deleted() {
        // A menu group must exist first, so the category form's menu group spinner has Breakfast
        // to offer.
        add(Program.open(main, "Menu Group"), R.id.btn_menugroup_add, R.id.btn_menugroup_save, R.id.mng_code, "M1", R.id.mng_name, "Breakfast");
        Fragment categories = Program.open(main, "Category");
        Activity form = form(categories, R.id.btn_category_add);
        fill(form, R.id.cat_code, "C1", R.id.cat_name, "Noodles");
        choose(form, R.id.cat_menugroup_code, "Breakfast");
        choose(form, R.id.cat_item_sorting, "PRICE");
        save(form, R.id.btn_category_save);
        add(categories, R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, "C2", R.id.cat_name, "Rice");
        assertListed(categories, R.id.categoryList, R.id.categorySearch, "Noodles", "Rice", "ric");

        edit(categories, R.id.categoryList, "Noodles", R.id.btn_category_save, R.id.cat_name, "Mee");
        refused(categories, R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, R.id.cat_name, "C2");
        delete(row(categories, R.id.categoryList, "Rice"), R.id.btn_category_delete);

        // Breakfast was chosen by name, but its code M1 is what is stored; cat_sorting reads 999,
        // though no sorting was saved for C1.
        assertEquals("C1|Mee|M1|PRICE|999\n", rows("select cat_code, cat_name, cat_menu_group_code, cat_item_sorting, cat_sorting from t_category"));
        // The category delete records both its module and the deleted code C2.
        assertEquals("CATEGORY|C2\n", rows("select del_module, del_code1 from t_sync_delete"));
    }

    @Test
    public void dragging_categories_into_a_new_order_saves_cat_sorting() {
        Fragment categories = Program.open(main, "Category");
        for (String name : new String[]{"Noodles", "Rice", "Drinks"}) {
            // The codes are the first letters N, R and D, so the sorted rows below can be told
            // apart by code.
            add(categories, R.id.btn_category_add, R.id.btn_category_save, R.id.cat_code, name.substring(0, 1), R.id.cat_name, name);
        }
        Activity sorting = form(categories, R.id.btn_category_sort);
        DragListView list = (DragListView) sorting.findViewById(R.id.drag_list_view);
        // Drinks, added last at position 2, goes to 0, giving Drinks, Noodles, Rice; then Rice,
        // now at 2, goes to 1, giving Drinks, Rice, Noodles.
        drag(sorting, list, 2, 0);
        drag(sorting, list, 2, 1);
        Program.click(sorting, R.id.btn_category_sorting_save);
        assertEquals("Category Sorting Saved", ShadowToast.getTextOfLatestToast());
        Program.back();

        // The order is saved as three-digit cat_sorting values counting up from 000.
        assertEquals("D|000\nR|001\nN|002\n", rows("select cat_code, cat_sorting from t_category order by cat_sorting"));
        String shown = Program.screen(categories.getView().findViewById(R.id.categoryList));
        // The shown text is the assertion message, so a failure prints the list as displayed.
        assertTrue(shown, shown.indexOf("Drinks") < shown.indexOf("Rice") && shown.indexOf("Rice") < shown.indexOf("Noodles"));
    }

    // Opens a form by a button of the list screen.
    static Activity form(Fragment list, int button) {
        // Clicks the button on the fragment's view and idles; Program.follow on the host activity
        // then gives the form the click led to.
        list.getView().findViewById(button).performClick();
        Program.idle();
        return Program.follow(list.getActivity());
    }

    /**
     * The fields alternate a view id and its text, as the calls pass them.
     */
    static void add(Fragment list, int add, int save, Object... fields) {
        Activity form = form(list, add);
        fill(form, fields);
        save(form, save);
    }

    /**
     * Same as add, but starts from the form of the row showing the given text instead of the add
     * button.
     */
    static void edit(Fragment list, int list_id, String shown, int save, Object... fields) {
        Activity form = row(list, list_id, shown);
        fill(form, fields);
        save(form, save);
    }

    // A new record with an empty code, then with the code of another, is refused.
    static void refused(Fragment list, int add, int save, int code, int name, String taken) {
        Activity form = form(list, add);
        // A name is typed so that the empty code is the only reason to refuse.
        Program.type(form, name, "Something");
        assertRefused(form, save, "Code is empty");
        Program.type(form, code, taken);
        // The taken code is one the test has already saved, so the save is refused as a duplicate;
        // the toast ends with a space.
        assertRefused(form, save, "Duplicate Code Found for " + taken + " ");
        // Closes the refused form to return to the list.
        Program.back();
    }

    static void assertRefused(Activity form, int save, String toast) {
        Program.click(form, save);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // isFinishing false shows the form stayed open after the refused save.
        assertFalse(form.isFinishing());
    }

    // Opens the form of the row that shows a text.
    static Activity row(Fragment list, int list_id, String shown) {
        AdapterView<?> rows = (AdapterView<?>) list.getView().findViewById(list_id);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row view is built afresh with no convert view, so rows outside the visible area
            // are matched too.
            View row = rows.getAdapter().getView(i, null, rows);
            // The trailing newline stops a shorter text from matching the start of a longer one:
            // Hot\n is not found in a row showing Hot Drinks.
            if (Program.screen(row).contains(shown + "\n")) {
                // performItemClick with the row's position and id fires the list's item click
                // listener as a tap would.
                rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
                Program.idle();
                return Program.follow(list.getActivity());
            }
        }
        // Fails the test when no row shows the text.
        throw new AssertionError("no row shows " + shown);
    }

    // Deletes through the form's delete button and its confirmation, and returns to the list.
    static void delete(Activity form, int delete) {
        Program.click(form, delete);
        // The confirmation is answered through the latest alert dialog's positive button; after it
        // the form must be finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();
        assertTrue(form.isFinishing());
        Program.back();
    }

    // Both records are listed; a search shows only the second, and closing it shows both again.
    static void assertListed(Fragment list, int list_id, int search_id, String first, String second, String search) {
        String shown = Program.screen(list.getView().findViewById(list_id));
        assertTrue(shown, shown.contains(first) && shown.contains(second));
        SearchView search_view = (SearchView) list.getView().findViewById(search_id);
        // Submitting the query, the second argument true, filters the list; idle lets the filter
        // apply before the list is read again.
        search_view.setQuery(search, true);
        Program.idle();
        shown = Program.screen(list.getView().findViewById(list_id));
        assertTrue(shown, !shown.contains(first) && shown.contains(second));
        // Clears the query without submitting and iconifies the search; after idle the first
        // record must be listed again.
        search_view.setQuery("", false);
        search_view.setIconified(true);
        Program.idle();
        assertTrue(Program.screen(list.getView().findViewById(list_id)).contains(first));
    }

    // Picks the spinner item that shows a label.
    static void choose(Activity form, int spinner_id, String label) {
        Spinner spinner = (Spinner) form.findViewById(spinner_id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // A whole-label match: the item text must equal the label plus its newline, so a label
            // that only starts an item is passed over.
            if (Program.screen(spinner.getAdapter().getView(i, null, spinner)).equals(label + "\n")) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    // Drags a row by its handle, a finger's move at a time, onto the place of another and a little
    // past its edge, and lets go there.
    static void drag(Activity screen, DragListView list, int from, int to) {
        // Animates first so the rows are laid out before their positions are read.
        Program.animate(screen);
        RecyclerView rows = list.getRecyclerView();
        View row = rows.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.image);
        // The touch starts at the handle's centre in the RecyclerView's coordinates: the row
        // offset plus the handle offset plus half its size.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Signed gap between the two rows' tops; it is negative when dragging upward, as in both
        // drags of the sorting test.
        float distance = rows.findViewHolderForAdapterPosition(to).itemView.getTop() - row.getTop();
        long time = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Only the fifth move adds a quarter of a row height past the target, in the drag's
            // direction; with distance -200 and height 100 that is -25.
            float past = step == 5 ? Math.signum(distance) * row.getHeight() / 4f : 0;
            Program.animate(screen);
            // Moves 1 to 4 cover a quarter of the distance each, 16 ms apart; move 5 stays at the
            // full distance plus the overshoot.
            rows.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y + distance * Math.min(step, 4) / 4 + past, 0));
        }
        // Lets go exactly on the target row, 100 ms after the touch went down.
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y + distance, 0));
        Program.animate(screen);
    }

    static String rows(String sql) {
        StringBuilder text = new StringBuilder();
        Cursor c = Program.database("pkopitiam_db").rawQuery(sql, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // A null cell prints as null, since StringBuilder.append writes null strings that
                // way.
                text.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            text.append('\n');
        }
        c.close();
        return text.toString();
    }
}
