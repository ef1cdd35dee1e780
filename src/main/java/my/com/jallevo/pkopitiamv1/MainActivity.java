/*
 * Fills two parallel lists, drawer_titles and drawer_keys, once in onCreate, and open_fragment
 * looks a screen up by its key in them, so a screen opens only if its item was added for the
 * active user. onCreate reads the vice-screen setting and the active user before the drawer is
 * built, registers three broadcast receivers, restarts the LAN server and, when the setting is
 * YES, puts the customer display on the second display. onDestroy undoes the receivers, the
 * display and the database. Fragments call back through the public methods to open screens, reopen
 * the drawer and update the customer display.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen. Its navigation drawer opens each screen of the app as a fragment in
 * content_frame; the report and stock items show only to a logged-in user whose usr_view_* flag
 * in t_user is YES (with no active user, no users yet or the master login, every item shows).
 * The first screen is the dashboard, or the one the intent's menuFragment extra names. It also
 * hosts the Sunmi T2 customer display for the fragments, and starts service_info_provider, the LAN
 * server for order-taking devices.
 */
public class MainActivity extends AppCompatActivity implements archive_data_v2.JobDone, restore_data_v2.JobDone {

    /**
     * The settings database, opened at the start of onCreate and closed in onDestroy; onCreate's
     * t_setting read and load_active_user both query it.
     */
    SQLiteDatabase posDB;

    DrawerLayout drawer_layout;
    ListView drawer_list;
    ActionBarDrawerToggle drawer_toggle;
    /**
     * Shows drawer_titles; its isEnabled makes a row clickable only when the key at the same
     * position is non-null, and getView uses the same test to bold the group titles.
     */
    ArrayAdapter<String> drawer_adapter;

    // The drawer's rows; a group title has a null key.
    ArrayList<String> drawer_titles = new ArrayList<>();
    /**
     * Grows in step with drawer_titles, so a position names both a title and its screen key;
     * add_drawer_item is the only code that adds to the two lists, and it adds to both together.
     */
    ArrayList<String> drawer_keys = new ArrayList<>();
    /**
     * The group of the last added item; a title row is inserted only when the group changes, so
     * items of one group must be added one after another or the group title repeats.
     */
    String last_group = "";

    // The t_user row of the active user; null when no user is active.
    HashMap<String, String> active_user = null;


    /**
     * Stays "" when t_setting has no row; only the value "YES" starts the customer display.
     */
    String set_sunmi_t2_vice_screen = "";
    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Null unless initScreens found a second display; each use below checks for null first.
     */
    private CustomerDisplay customerDisplay = null;

    // form_checkout broadcasts what the customer display shows while paying.
    BroadcastReceiver sunmi_t2_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts may still arrive when the setting is not YES or the device has one
            // display, and are then ignored.
            if (customerDisplay == null) {
                return;
            }
            // Calling equals on the literal keeps a missing action from throwing; any action other
            // than the two below shows nothing.
            String action = intent.getStringExtra("action");
            if ("DISPLAY_CHECKOUT_INFO".equals(action)) {
                customerDisplay.display_checkout_info(intent.getStringExtra("before_tax_amount"), intent.getStringExtra("service_charge_amount"),
                        intent.getStringExtra("tax_amount"), intent.getStringExtra("total_amount"), intent.getStringExtra("order_no"));
            } else if ("DISPLAY_PAID_INFO".equals(action)) {
                customerDisplay.display_paid_info(intent.getStringExtra("total_amount"), intent.getStringExtra("payment_amount"),
                        intent.getStringExtra("change_amount"), intent.getStringExtra("message"));
            }
        }
    };

    // A job order that failed to print: its notification asks to send the order to its network
    // printers again.
    BroadcastReceiver reprint_job_order_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reprint_job_order(intent.getStringExtra("ORDER_NO"));
        }
    };

    // The notification of service_info_provider restarts the LAN server: a new one reads
    // t_setting again.
    BroadcastReceiver restart_server_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restart_server();
        }
    };

    // service_info_provider makes a new set of servers at each start command, so one that runs
    // from an earlier start (an earlier login) is stopped first.
    private void restart_server() {
        // Stopping a service that is not running does nothing, so the call from onCreate on a
        // fresh start is harmless.
        stopService(new Intent(this, service_info_provider.class));
        startService(new Intent(this, service_info_provider.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // MODE_PRIVATE keeps the file to this app; the assign screens open the same name and so
        // the same database.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            // Only the first row of t_setting is read.
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        // Must run before build_drawer: add_drawer_item hides items by active_user's flags, and
        // while active_user is still null every item would be added.
        load_active_user();

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_list = (ListView) findViewById(R.id.left_drawer);

        // The adapter holds the drawer_titles list itself, so rows added later by build_drawer
        // appear once notifyDataSetChanged is called.
        drawer_adapter = new ArrayAdapter<String>(this, R.layout.row_drawer_item, drawer_titles) {
            @Override
            public boolean isEnabled(int position) {
                // Group title rows have a null key, so they cannot be clicked or checked.
                return drawer_keys.get(position) != null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // A recycled row may come from either kind of row, so the typeface is set every
                // time rather than only for titles.
                row.setTypeface(null, isEnabled(position) ? Typeface.NORMAL : Typeface.BOLD);
                return row;
            }
        };
        drawer_list.setAdapter(drawer_adapter);
        build_drawer();

        drawer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView does not report clicks on disabled rows, so the key here is always
                // an item's key.
                open_fragment(drawer_keys.get(position));
            }
        });

        // The toggle turns the action bar's home button into the drawer button; syncState draws
        // its icon for the drawer's current state, and onOptionsItemSelected passes the button's
        // presses to it.
        drawer_toggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.drawer_open, R.string.drawer_close);
        drawer_layout.addDrawerListener(drawer_toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawer_toggle.syncState();

        // Each action string must match what its sender broadcasts; all three receivers are
        // unregistered together in onDestroy.
        registerReceiver(sunmi_t2_receiver, new IntentFilter("REFRESH_SUNMI_T2_SCREEN"));
        registerReceiver(reprint_job_order_receiver, new IntentFilter("REPRINT_JOB_ORDER"));
        registerReceiver(restart_server_receiver, new IntentFilter("RESTART_SERVER"));

        // Runs on every create of the activity, so each new instance starts a fresh LAN server
        // that reads t_setting again.
        restart_server();

        // The field starts as "", so this works when t_setting has no row; any value but YES
        // leaves customerDisplay null.
        if (set_sunmi_t2_vice_screen.equals("YES")) {
            initScreens();
        }

        // After a recreate the fragment manager restores the last shown fragment itself, so only a
        // fresh start opens the dashboard; a menuFragment extra then replaces it with the named
        // screen.
        if (savedInstanceState == null) {
            open_fragment("dashboard");
            open_menu_fragment(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity stays alive and onCreate does not run again, so setIntent makes getIntent()
        // return this newest intent.
        setIntent(intent);
        open_menu_fragment(intent);
    }

    private void open_menu_fragment(Intent intent) {
        // A name that is not in the drawer, or was hidden for this user, is dropped by
        // open_fragment.
        String menu_fragment = intent.getStringExtra("menuFragment");
        if (menu_fragment != null) {
            open_fragment(menu_fragment);
        }
    }

    private void load_active_user() {
        String active_user_name = "";
        // Reads the first row of t_user_active; no row, or a null name, leaves active_user null,
        // and then every drawer item is added.
        Cursor cursor_active = posDB.rawQuery("select aur_name from t_user_active ", null);
        if (cursor_active.moveToFirst() && cursor_active.getString(0) != null) {
            active_user_name = cursor_active.getString(0);
        }
        cursor_active.close();

        if (active_user_name.isEmpty()) {
            return;
        }
        // Created before the t_user lookup, so a name with no t_user row gives an empty map: every
        // usr_view_* flag is then missing and add_drawer_item hides every flagged item.
        active_user = new HashMap<>();
        Cursor cursor_user = posDB.rawQuery("select * from t_user where usr_name = ? ", new String[]{active_user_name});
        if (cursor_user.moveToFirst()) {
            // Copies every column as text under its column name, e.g. usr_view_today_sales to
            // "YES", which add_drawer_item then reads by that name.
            for (String column : cursor_user.getColumnNames()) {
                active_user.put(column, cursor_user.getString(cursor_user.getColumnIndex(column)));
            }
        }
        cursor_user.close();
    }

    private void build_drawer() {
        // The order of these calls is the drawer order; each group's items are kept together so
        // each group title appears once. Items with a null flag are added for every user.
        add_drawer_item("Operation", "dashboard", "Dashboard", null);
        add_drawer_item("Operation", "pos", "New Order", null);
        add_drawer_item("Operation", "plan", "Table Plan", null);
        add_drawer_item("Operation", "order_list", "Order List", null);
        add_drawer_item("Operation", "cash_transaction", "Cash In/Out", null);
        add_drawer_item("Operation", "closing", "Closing", null);

        add_drawer_item("Reports", "today", "Today Sales", "usr_view_today_sales");
        add_drawer_item("Reports", "summary_month", "Sales Summary", "usr_view_monthly_sales");
        add_drawer_item("Reports", "report_product", "Product Analysis", "usr_view_product_analysis");
        // Shares its flag with Product Analysis, so the two items show or hide together.
        add_drawer_item("Reports", "report_product_tabs", "Product Analysis by Category", "usr_view_product_analysis");
        add_drawer_item("Reports", "report_gst_document", "GST by Document", "usr_view_gst_document");
        add_drawer_item("Reports", "order_history", "Order History", "usr_view_order_history");
        add_drawer_item("Reports", "transaction", "Sales Transactions", "usr_view_sales_transaction");
        add_drawer_item("Reports", "closing_transaction", "Closing Transactions", "usr_view_closing_transaction");

        add_drawer_item("Inventory", "balance_display", "Stock Balance", "usr_view_inventory_balance");
        add_drawer_item("Inventory", "stock_count", "Stock Count", "usr_view_stock_count");
        add_drawer_item("Inventory", "stock_transaction", "Stock Transaction", "usr_view_stock_transaction");
        add_drawer_item("Inventory", "pinventory_sync", "PInventory", null);

        add_drawer_item("Master Data", "menu_group", "Menu Group", null);
        add_drawer_item("Master Data", "category", "Category", null);
        add_drawer_item("Master Data", "product", "Product", null);
        add_drawer_item("Master Data", "addon", "Add-on", null);
        add_drawer_item("Master Data", "flavor", "Flavor", null);
        add_drawer_item("Master Data", "drink", "Drink", null);
        add_drawer_item("Master Data", "instruction", "Instruction", null);
        add_drawer_item("Master Data", "assign_addon", "Assign Add-on", null);
        add_drawer_item("Master Data", "assign_flavor", "Assign Flavor", null);
        add_drawer_item("Master Data", "assign_drink", "Assign Drink", null);
        add_drawer_item("Master Data", "assign_instruction", "Assign Instruction", null);
        add_drawer_item("Master Data", "customer", "Customer", null);
        add_drawer_item("Master Data", "discount", "Discount", null);
        add_drawer_item("Master Data", "voucher", "Voucher", null);
        add_drawer_item("Master Data", "payment_mode", "Payment Mode", null);
        add_drawer_item("Master Data", "gst", "GST", null);
        add_drawer_item("Master Data", "floor", "Floor", null);
        add_drawer_item("Master Data", "plan_designer", "Floor Plan Designer", null);
        add_drawer_item("Master Data", "printer", "Printer", null);
        add_drawer_item("Master Data", "user", "User", null);
        add_drawer_item("System", "setting", "Setting", null);
        add_drawer_item("System", "charge_card", "Charge Card", null);
        add_drawer_item("System", "ghl_payment_setting", "GHL Payment", null);
        add_drawer_item("System", "cloud_sync", "Cloud Sync", null);
        add_drawer_item("System", "backup", "Backup", null);
        add_drawer_item("System", "archive", "Archive", null);
        add_drawer_item("System", "export", "Export", null);
        add_drawer_item("System", "health_check", "Health Check", null);
        add_drawer_item("System", "support", "Support", null);
        add_drawer_item("System", "about", "About", null);

        // drawer_titles was filled without going through the adapter, so the ListView must be told
        // to redraw.
        drawer_adapter.notifyDataSetChanged();
    }

    /**
     * Adds an item under its group's title, unless view_flag names a usr_view_* flag that the
     * active user lacks.
     */
    private void add_drawer_item(String group, String key, String title, String view_flag) {
        // Example: for usr_view_today_sales, an active user whose map holds "NO", or no such key,
        // returns here; with no active user the flag is not checked and the item is added.
        if (view_flag != null && active_user != null && !"YES".equals(active_user.get(view_flag))) {
            return;
        }
        // Example: adding Operation/dashboard then Operation/pos gives titles [Operation,
        // Dashboard, New Order] and keys [null, dashboard, pos].
        if (!group.equals(last_group)) {
            drawer_titles.add(group);
            drawer_keys.add(null);
            last_group = group;
        }
        drawer_titles.add(title);
        drawer_keys.add(key);
    }

    /**
     * Each key must match a key given in build_drawer; a key with no case here returns null.
     */
    private Fragment new_fragment(String key) {
        switch (key) {
            case "dashboard":
                return f_dashboard.newInstance(this);
            case "pos":
                return f_pos.newInstance(this);
            case "plan":
                return f_plan.newInstance(this);
            case "order_list":
                return f_order_list.newInstance(this);
            case "cash_transaction":
                return f_cash_transction.newInstance(this);
            case "closing":
                return f_closing.newInstance(this);
            case "today":
                return f_today.newInstance(this);
            case "summary_month":
                return f_summary_month.newInstance(this);
            case "report_product":
                return f_report_product.newInstance(this);
            case "report_product_tabs":
                return f_report_product_tabs.newInstance(this);
            case "report_gst_document":
                return f_report_gst_document.newInstance(this);
            case "order_history":
                return f_order_history.newInstance(this);
            case "transaction":
                return f_transaction.newInstance(this);
            case "closing_transaction":
                return f_closing_transaction.newInstance(this);
            case "balance_display":
                return f_balance_display.newInstance(this);
            case "stock_count":
                return f_stock_count.newInstance(this);
            case "stock_transaction":
                return f_stock_transaction.newInstance(this);
            case "pinventory_sync":
                return f_pinventory_sync.newInstance(this);
            case "menu_group":
                return f_menu_group.newInstance(this);
            case "category":
                return f_category.newInstance(this);
            case "product":
                return f_product.newInstance(this);
            case "addon":
                return f_addon.newInstance(this);
            case "flavor":
                return f_flavor.newInstance(this);
            case "drink":
                return f_drink.newInstance(this);
            case "instruction":
                return f_instruction.newInstance(this);
            case "assign_addon":
                return f_assign_addon.newInstance(this);
            case "assign_flavor":
                return f_assign_flavor.newInstance(this);
            case "assign_drink":
                return f_assign_drink.newInstance(this);
            case "assign_instruction":
                return f_assign_instruction.newInstance(this);
            case "customer":
                return f_customer.newInstance(this);
            case "discount":
                return f_discount.newInstance(this);
            case "voucher":
                return f_voucher.newInstance(this);
            case "payment_mode":
                return f_payment_mode.newInstance(this);
            case "gst":
                return f_gst.newInstance(this);
            case "floor":
                return f_floor.newInstance(this);
            case "plan_designer":
                return f_plan_designer.newInstance(this);
            case "printer":
                return f_printer.newInstance(this);
            case "user":
                return f_user.newInstance(this);
            case "setting":
                return f_setting.newInstance(this);
            case "charge_card":
                return f_charge_card.newInstance(this);
            case "ghl_payment_setting":
                return f_ghl_payment_setting.newInstance(this);
            case "backup":
                return f_backup.newInstance(this);
            case "archive":
                return f_archive.newInstance(this);
            case "export":
                return f_export.newInstance(this);
            case "health_check":
                return f_health_check.newInstance(this);
            case "about":
                return f_about.newInstance(this);
            case "cloud_sync":
                return f_cloud_sync.newInstance(this);
            case "support":
                return f_support.newInstance(this);
        }
        return null;
    }

    /**
     * Shows the screen of a drawer item; a key that the drawer does not list opens nothing.
     */
    public void open_fragment(String key) {
        // The drawer decides what may open: a screen that add_drawer_item left out for this user
        // cannot be opened by key either.
        int position = drawer_keys.indexOf(key);
        if (position < 0) {
            return;
        }
        // replace is committed with no back stack entry, so Back leaves the activity rather than
        // going to the earlier screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new_fragment(key)).commit();
        // The same position picks the title and the checked row, since the two lists are parallel.
        setTitle(drawer_titles.get(position));
        drawer_list.setItemChecked(position, true);
        drawer_layout.closeDrawer(GravityCompat.START);
    }

    public void openNaviDrawer() {
        drawer_layout.openDrawer(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawer_toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initScreens() {
        screenManager.init(this);

        final Display[] displays = screenManager.getDisplays();

        // The customer display goes on displays[1]; with only one display customerDisplay stays
        // null and every display call is skipped.
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            customerDisplay.show();
            customerDisplay.display_blank_with_video();
        }
    }

    /**
     * f_pos builds its category tabs from t_setting.set_menu_group when it is created: a new one
     * shows the group just chosen.
     */
    public void refresh_new_order_screen_after_menu_group_changed() {
        // Replaces the current fragment even when it is already the pos screen.
        open_fragment("pos");
    }

    /**
     * Sends the order's job orders again to the network printers of its items, as the order
     * list's resend does.
     */
    private void reprint_job_order(String order_no) {
        ArrayList<String> printer_code_list = new ArrayList<>();
        // Printer codes are kept on the order's items in the transaction database, opened only for
        // this read and closed before any printing starts.
        SQLiteDatabase tranDB = openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        Cursor cursor_item = tranDB.rawQuery("select ivi_printer1, ivi_printer2, ivi_printer3, ivi_printer4, ivi_printer5 from t_invoice_item where ivi_order_no = ? ", new String[]{order_no});
        while (cursor_item.moveToNext()) {
            // Each item has five printer columns; each code is kept once, so an order of three
            // items all on printer A sends one job to A. Null and empty codes are skipped.
            for (int i = 0; i < 5; i++) {
                String printer_code = cursor_item.getString(i);
                if (printer_code != null && !printer_code.isEmpty() && !printer_code_list.contains(printer_code)) {
                    printer_code_list.add(printer_code);
                }
            }
        }
        cursor_item.close();
        tranDB.close();
        for (String printer_code : printer_code_list) {
            // One task per distinct printer, each marked RESEND.
            new print_job_order_network(this, order_no, printer_code, "RESEND", "").execute();
        }
    }

    public void SunmiT2_vice_screens_display_cart(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount) {
        // Fragments call this whether or not a customer display exists; without one nothing
        // happens.
        if (customerDisplay != null) {
            customerDisplay.display_cart(before_tax_amount, service_charge_amount, tax_amount, total_amount);
        }
    }

    public void SunmiT2_vice_screens_display_selected_order(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount, String order_no) {
        // As with the cart, nothing happens when there is no customer display.
        if (customerDisplay != null) {
            customerDisplay.display_selected_order(before_tax_amount, service_charge_amount, tax_amount, total_amount, order_no);
        }
    }

    /**
     * archive_data_v2 and restore_data_v2 report here ("DONE_ARCHIVE", "DONE_RESTORE"); the archive
     * screen, when shown, refreshes and goes on with the next picked date.
     */
    @Override
    public void call_back_jobdone(String result) {
        // Only the archive screen is told; when another screen is shown the result is dropped.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof f_archive) {
            ((f_archive) shown).refresh_screen(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each of these must match a registerReceiver in onCreate, since unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(sunmi_t2_receiver);
        unregisterReceiver(reprint_job_order_receiver);
        unregisterReceiver(restart_server_receiver);

        if (customerDisplay != null) {
            // The video's player is released and the presentation removed from the second display,
            // so neither outlives the activity.
            customerDisplay.releaseMediaPlayer();
            customerDisplay.dismiss();
        }

        // Closed only if still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
