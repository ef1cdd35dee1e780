/*
 * Drives MainActivity under Robolectric. The dashboard's menu button must open the navigation
 * drawer, and the drawer's report items must follow the active user's view flags. An intent
 * carrying the menuFragment extra must show the order list whether it reaches a running activity
 * or starts a new one. The drawer helper reads the drawer ListView's items as strings, so the
 * tests can check which entries are listed.
 */
package my.com.jallevo.pkopitiamv1;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MainActivity: the drawer, the dashboard's button that opens it, and the screen an intent names. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void the_dashboard_menu_button_opens_the_drawer() {
        MainActivity main = Program.main(null, null);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        Program.click(main, R.id.MenuButton);
        // The drawer is only checked after Program.animate, so its opening has had the chance to
        // run.
        Program.animate(main);

        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(Program.open(main, "Dashboard") instanceof f_dashboard);
    }

    @Test
    public void a_report_item_shows_only_to_a_user_with_its_view_flag_and_to_all_when_no_user_is_active() {
        MainActivity main = Program.main(null, null);
        // With no user active, every report item is listed, Stock Balance included.
        List<String> all = drawer(main);
        assertTrue(all.contains("Today Sales"));
        assertTrue(all.contains("Stock Balance"));

        Activity form = MasterDataTest.form(Program.open(main, "User"), R.id.btn_user_add);
        Program.type(form, R.id.user_name, "ali");
        Program.type(form, R.id.user_full_name, "Ali");
        Program.type(form, R.id.user_password, "pw1");
        ((CheckBox) form.findViewById(R.id.user_view_today_sales)).setChecked(true);
        // Only the Today Sales flag is checked for ali, so ali's drawer keeps Today Sales and
        // Closing and drops Stock Balance and Sales Summary.
        Shop.save(form, R.id.btn_user_save);
        // Program.main is given ali's name and password here where the first call got nulls, so
        // this drawer is built for ali.
        List<String> ali = drawer(Program.main("ali", "pw1"));

        assertTrue(ali.contains("Today Sales"));
        assertFalse(ali.contains("Stock Balance"));
        assertFalse(ali.contains("Sales Summary"));
        assertTrue(ali.contains("Closing"));
    }

    @Test
    public void the_menu_fragment_extra_of_a_notification_opens_the_order_list() {
        MainActivity main = Program.main(null, null);
        Intent notification = new Intent(main, MainActivity.class).putExtra("menuFragment", "order_list");

        // onNewIntent is called straight on the running activity; Program.idle lets the fragment
        // change go through before content_frame is read.
        main.onNewIntent(notification);
        Program.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof f_order_list);

        // The same intent also starts a fresh activity, to check the extra is honoured at creation
        // as well as on a new intent.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
        Program.idle();
        assertTrue(started.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof f_order_list);
    }

    /**
     * Collects the drawer titles in list order; the cast holds only while the drawer adapter's
     * items are strings.
     */
    private static List<String> drawer(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }
}
