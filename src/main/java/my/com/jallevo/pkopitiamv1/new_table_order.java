/*
 * Runs the table-order screen of a point-of-sale app. It reads settings and the active user from
 * the posDB SQLite database, shows product categories as fragment tabs, and rebuilds the cart list
 * and totals from the t_cart tables whenever they may have changed. The chosen table lives in the
 * single-row t_cart_table and is set from the launching intent, a digit keypad or a drawn floor
 * plan. Sending copies the cart into order tables in tranDB, clears the cart, and starts kitchen
 * printing over the network and Bluetooth. onCreate must load settings first, because the menu,
 * cart and send code all branch on those set_ fields.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataPacket;

/**
 * Implements pos_tab_content's two callbacks, one to redraw the cart and one to announce an added
 * product, so the tab fragments can update these cart views through the activity.
 */
public class new_table_order extends AppCompatActivity implements pos_tab_content.call_refresh_cart, pos_tab_content.call_added_product {

    /**
     * posDB holds settings, catalogue, users and the working cart, and tranDB receives sent
     * orders. Both are opened in onCreate and closed in onDestroy, and their queries run
     * synchronously on whatever thread calls them.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    TabLayout myTabLayout;
    ListView cartList;
    TextView textView_total_service_charge;
    TextView textView_total_amount;
    TextView textView_total_gst;
    TextView textView_gst_amount;
    /**
     * Discount percentage of the cart customer, refreshed by display_customer_info from the first
     * t_cart_customer row.
     */
    Double customer_discount = 0.00;
    TextView selected_table;
    TextView plan_selected_table_display;
    AlertDialog table_picker_alertD;
    FrameLayout product_framelayout;

    ImageView imageView_main;
    private FrameLayout frameLayoutParent;
    floor_plan_object floor_plan_object1;
    floor_plan_object floor_plan_object2;

    String active_user_full_name;
    String active_user_name = "";

    /**
     * Date and time parts captured by send_order_now at the moment of sending; they only feed the
     * two stamps built there.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Text for the price display at set_pdisplay_address. display_cart rebuilds pdisplay_item on
     * each refresh, wraps the totals in pdisplay_summary, and joins both inside a data element as
     * pdisplay_text.
     */
    String pdisplay_summary;
    String pdisplay_item;
    String pdisplay_text;

    /**
     * Settings copied from the first row of t_setting in onCreate. If that table is empty, fields
     * with no initial value stay null, and later equals calls on them (set_order_category_mode,
     * set_gst, set_operation_mode and others) would throw, so a t_setting row is a precondition of
     * this screen.
     */
    String set_special_password = "";
    String set_open_drawer = "";
    float set_gst_percentage = 0.00f;
    float set_service_charge_percentage = 0.00f;
    String set_gst_computation;
    String set_service_charge_computation = "";
    String set_pdisplay_address;
    String set_gst;
    String set_quick_mode;

    String this_time_stamp = "";
    String set_order_category_mode;
    String selected_menu_group_code = "";
    String set_operation_mode;
    String set_sunmi_feature;
    String set_company_name = "";

    /**
     * Distinct network and Bluetooth printer codes for the order being sent. send_order_now clears
     * and refills both lists after writing the order, keeping each code once in first-seen order.
     */
    List<String> printer_code_list = new ArrayList<String>();
    List<String> bt_printer_code_list = new ArrayList<String>();

    /**
     * One map per tab, with keys code and name. MyAdapter reads it by position, so its size must
     * match int_items.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    /**
     * Scratch reference reused by load_menu_group, which assigns a fresh map before each add so
     * the list entries stay distinct objects.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    public TabLayout tabLayout;
    public ViewPager viewPager;
    String set_sunmi_vice_screen = "";
    String set_tax_name = "";
    String set_service_charge_subjected_to_tax = "";

    ProgressDialog pDialog;
    /**
     * Floor-plan picker state: the floor shown in the spinner, plus the name and id of the table
     * last chosen. current_selected_table_name is the value that the confirm button and plan
     * clicks write to t_cart_table.
     */
    String current_selected_floor = "";
    /**
     * Maps table name to tbl_id for the floor last drawn by render_floor_plan. It is seeded with
     * an empty name mapped to 0 before the floor's tables are added.
     */
    Map<String, String> table_map = new HashMap<String, String>();
    /**
     * Floor-plan objects of the current floor, keyed by tbl_id. render_floor_plan removes their
     * views and replaces the map on each redraw, and a table click recolours every entry through
     * it.
     */
    Map<String, floor_plan_object> myfloor_plan_object = new HashMap<String, floor_plan_object>();
    String current_selected_table_id = "";
    String current_selected_table_name = "";
    /**
     * Written from the Bluetooth printing background thread for each printer it visits, so it
     * holds the last code that thread handled.
     */
    String this_bt_printer_code = "";

    /**
     * Connection to the secondary-display service. It is created only when set_sunmi_vice_screen
     * is YES and stays null otherwise; the sender checks for null before use.
     */
    DSKernel mDSKernel;
    /**
     * Copy of the order number for the Bluetooth printing Runnable. The Runnable can't capture the
     * local lastId, because that variable is reassigned and so isn't effectively final.
     */
    Long lastId_for_bt_printer = 0L;

    /**
     * Tab count returned by MyAdapter.getCount. Because it is static, it is shared across every
     * instance of this class, and each load_menu_group sets it anew.
     */
    public static int int_items = 0;
    MyAdapter mytabadapter;
    send_pdisplay_data mysend_pdisplay_data;
    String set_sunmi_t2_vice_screen = "";

    /**
     * Second-screen helpers. initScreens fills customerDisplay when a second display exists, and
     * onDestroy releases it when it is not null.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    /**
     * Shows a short Snackbar in the product pane with the product text followed by " added". The
     * Snackbar is stretched to the full pane width and its background colour is replaced.
     */
    @Override
    public void inform_product_added(String product_text) {
        Snackbar snackbar = Snackbar.make(product_framelayout, product_text + " added", Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        sbView.setLayoutParams(params);
        sbView.setBackgroundColor(0xAA16A085); // changing default color
        snackbar.show();

    }

    /**
     * Redraws the cart first, then customer info. display_cart rebuilds the list and totals, and
     * display_customer_info refreshes the table label and the customer row.
     */
    @Override
    public void refresh_cart() {
        display_cart();
        display_customer_info();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_table_order);

        // Keeps the display awake while this activity is in front.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both databases are opened by name in private mode and created when absent.
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        myTabLayout = (TabLayout) findViewById(R.id.tabs);
        cartList = (ListView) findViewById(R.id.cartList);
        textView_total_service_charge = (TextView) findViewById(R.id.txt_total_service_charge);
        textView_total_amount = (TextView) findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView) findViewById(R.id.txt_total_gst);
        textView_gst_amount = (TextView) findViewById(R.id.textView_gst_amount);
        selected_table = (TextView) findViewById(R.id.txt_table);
        product_framelayout = (FrameLayout) findViewById(R.id.product_framelayout);

        //load setting
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        // Only the first row of t_setting counts. The percentages are whole numbers such as 6 for
        // six percent, because display_cart and send_order_now divide them by 100.
        if (cursor != null && cursor.moveToFirst()) {
            set_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            set_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode"));
            set_special_password = cursor.getString(cursor.getColumnIndex("set_special_password"));
            set_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0.00f;
            set_service_charge_percentage = cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage")) + 0.00f;
            set_service_charge_computation = cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
            set_pdisplay_address = cursor.getString(cursor.getColumnIndex("set_pdisplay_address"));
            set_quick_mode = cursor.getString(cursor.getColumnIndex("set_quick_mode"));
            set_sunmi_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen"));
            set_sunmi_feature = cursor.getString(cursor.getColumnIndex("set_sunmi_feature"));
            set_order_category_mode = cursor.getString(cursor.getColumnIndex("set_order_category_mode"));
            selected_menu_group_code = cursor.getString(cursor.getColumnIndex("set_menu_group"));
            set_tax_name = cursor.getString(cursor.getColumnIndex("set_tax_name"));
            set_service_charge_subjected_to_tax = cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_sunmi_t2_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor.close();

        //get active user
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        // The first t_user_active row gives the operator. Without such a row, active_user_name
        // stays an empty string and is saved that way in orh_user_name.
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        //get other intent bundle
        Bundle extras = getIntent().getExtras();
        // A table_name extra sets the table at launch. t_cart_table is kept to a single row: an
        // existing row is updated with no WHERE clause, and only an empty table gets an insert.
        // display_customer_info later reads that same row back into selected_table.
        if (extras != null) {
            current_selected_table_name = extras.getString("table_name");

            Cursor cursor_table_name = posDB.rawQuery("select * from t_cart_table ", null);
            if (cursor_table_name != null && cursor_table_name.moveToFirst()) {
                posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[]{current_selected_table_name});
            } else {
                posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[]{current_selected_table_name});
            }
            cursor_table_name.close();

            selected_table.setText(current_selected_table_name);
        }

        //click cart event
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                String crt_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_cart.class);
                act_open_entry.putExtra("crt_id", crt_id_selected.toString());
                startActivity(act_open_entry);
            }
        };
        cartList.setOnItemClickListener(itemClickListener);

        //button select menu group
        ImageButton btn_select_menu_group = (ImageButton) findViewById(R.id.btn_select_menu_group);
        // Opens the menu-group picker. Choosing a group there saves it and closes this screen.
        btn_select_menu_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_menu_group();
            }
        });

        //button select table
        ImageButton btn_select_table = (ImageButton) findViewById(R.id.btn_select_table);
        btn_select_table.setVisibility(View.GONE);
        btn_select_table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ImageButton btn_open_drawer = (ImageButton) findViewById(R.id.btn_open_drawer);
        btn_open_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if (set_open_drawer.equals("YES")) {
            btn_open_drawer.setVisibility(View.GONE);
        } else {
            btn_open_drawer.setVisibility(View.GONE);
        }

        // Opens select_product; onResume redraws the cart when this screen comes back to the
        // front.
        ImageButton btn_add_product = (ImageButton) findViewById(R.id.btn_add_product);
        btn_add_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_add_product = new Intent(v.getContext(), select_product.class);
                startActivity(act_add_product);
            }
        });

        ImageButton btn_send = (ImageButton) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table label must be non-empty before sending. Its text comes from
                // t_cart_table through display_customer_info, or from a table pick.
                if (selected_table.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(new_table_order.this, "Table not Selected", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    //confirm send
                    send_order();
                }


            }
        });

        ImageButton btn_checkout = (ImageButton) findViewById(R.id.btn_checkout);
        btn_checkout.setVisibility(View.GONE);
        btn_checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // tabLayout and myTabLayout find the same R.id.tabs view. load_menu_group shows or hides
        // the view through myTabLayout and fills it through tabLayout.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Needs set_order_category_mode and selected_menu_group_code, which the settings read
        // above has just filled.
        load_menu_group();

        // The display service connects only when the secondary screen is enabled in settings.
        // Connection events go to mConnCallback.
        if (set_sunmi_vice_screen.equals("YES")) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(this, mConnCallback);
        }

        // Initial draw of cart and customer info; both run again in onResume.
        display_cart();
        display_customer_info();

        if(set_sunmi_t2_vice_screen.equals("YES")) {

        }

    }

    /**
     * Shows a CustomerDisplay on the second display when ScreenManager reports more than one
     * display, and starts its blank screen with video.
     */
    private void initScreens() {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if(customerDisplay != null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Rebuilds the tab list. In SWIPE mode, each active category becomes a tab, limited to
     * selected_menu_group_code unless that code is empty. cat_sorting*1 makes SQLite compare
     * numerically, so 10 sorts after 9 rather than after 1. Any other mode produces a single ALL
     * tab with the tab bar hidden.
     */
    public void load_menu_group() {
        mytablist.clear();

        if (set_order_category_mode.equals("SWIPE")) {
            myTabLayout.setVisibility(View.VISIBLE);

            Cursor c;

            // An empty code is the All Menu Group choice from select_menu_group, so no group
            // filter applies.
            if(selected_menu_group_code.equals("")) {
                c = posDB.rawQuery("SELECT * FROM t_category    where cat_status = 'ACTIVE'     order by cat_sorting*1 ", null);
            } else {
                c = posDB.rawQuery("SELECT * FROM t_category    where cat_status = 'ACTIVE'     and cat_menu_group_code = ?    order by cat_sorting*1 ", new String[]{selected_menu_group_code});
            }

            // With no active categories, mytablist stays empty, which gives zero tabs and zero
            // pages.
            if (c != null && c.getCount() > 0) {
                int colIndex_id = c.getColumnIndex("cat_code");
                int colIndex_name = c.getColumnIndex("cat_name");

                c.moveToFirst();
                if (c != null) {
                    do {

                        map = new HashMap<>();
                        map.put("code", c.getString(c.getColumnIndex("cat_code")));
                        map.put("name", c.getString(c.getColumnIndex("cat_name")));
                        mytablist.add(map);
                    } while (c.moveToNext());
                }
            }
            c.close();
        } else {
            myTabLayout.setVisibility(View.GONE);

            map = new HashMap<>();
            map.put("code", "ALL");
            map.put("name", "ALL");
            mytablist.add(map);

        }


        // Rebuilds the pager from scratch: the old adapter and tabs are dropped, then a new
        // MyAdapter is set with int_items taken from mytablist. Raising the offscreen limit to the
        // tab count keeps every category page alive once it has been created. Tab setup is posted
        // to run later on the UI thread, after the adapter change above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int_items = mytablist.size();
                mytabadapter = null;

                viewPager.setAdapter(null);
                viewPager.setOffscreenPageLimit(0);

                tabLayout.removeAllTabs();

                // Set up the ViewPager with the sections adapter.
                mytabadapter = new MyAdapter(getSupportFragmentManager());
                viewPager.setAdapter(mytabadapter);

                viewPager.setOffscreenPageLimit(int_items); //keep all pages cached
                mytabadapter.notifyDataSetChanged();

                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        tabLayout.setupWithViewPager(viewPager, true);
                    }
                });
            }
        });
    }

    private class LongOperation extends AsyncTask<String, Void, String> {



        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            return null;



        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {

        }


    }

    /**
     * Pager adapter over mytablist. Each position becomes a pos_tab_content for that category code
     * in NEW_TABLE_ORDER mode, titled with the category name.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Called when the pager needs a page for a position; each call builds a new fragment
            // from the map at that position.
            HashMap<String, String> tmpData = mytablist.get(position);

            pos_tab_content sFrag = new pos_tab_content(new_table_order.this, tmpData.get("code"), "NEW_TABLE_ORDER", position);

            return sFrag;
        }

        /**
         * Returns int_items rather than mytablist.size(). load_menu_group sets the two together,
         * and a mismatch would make getItem and getPageTitle index past the list.
         */
        @Override
        public int getCount() {
            return int_items;

        }

        @Override
        public CharSequence getPageTitle(int position) {

            HashMap<String, String> tmpData = mytablist.get(position);

            return tmpData.get("name");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the current configuration orientation to portrait or landscape, and to undefined for
     * any other value.
     */
    public int getScreenOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }


    /**
     * Redraws after another screen, such as form_cart or select_product, has been in front, so
     * that changes to the cart tables show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        display_cart();
        display_customer_info();
    }

    /**
     * Reads the table label from t_cart_table, leaving the label unchanged when that table is
     * empty. It then makes sure t_cart_customer has a row before reading the customer discount.
     */
    public void display_customer_info() {

        Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
        if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
            selected_table.setText(cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")));
        }
        cursor_this_table.close();

        String Query = "select * from t_cart_customer  ";
        Cursor cursor_cart_customer = posDB.rawQuery(Query, null);
        // An empty t_cart_customer gets the default CASH / Cash Sales row with zero discount, the
        // same values that send_order_now restores after each send.
        if (cursor_cart_customer.getCount() <= 0) {
            cursor_cart_customer.close();
            posDB.execSQL("INSERT INTO t_cart_customer (ctc_code,ctc_name,ctc_gst_no,ctc_discount_percentage,ctc_address_billing,ctc_address_delivery)  VALUES  ('CASH','Cash Sales','','0','','' );");
        }
        cursor_cart_customer.close();

        // Reads the discount from the first customer row; for the default row, the stored '0'
        // comes back as 0.0.
        Cursor cursor = posDB.rawQuery("select * from t_cart_customer ", null);
        if (cursor != null && cursor.moveToFirst()) {
            customer_discount = cursor.getDouble(cursor.getColumnIndex("ctc_discount_percentage"));
        } else {
            customer_discount = 0.00;
        }
        cursor.close();

    }

    /**
     * Rebuilds the cart list and totals from t_cart. Each money column must hold numeric text,
     * because Float.valueOf parses it. Per-line sums of service charge, GST, pre-tax amount and
     * total feed the totals, which the header-level settings may then replace. Afterwards the
     * price display and the secondary screen receive the same cart.
     */
    public void display_cart() {
        float total_amount = 0;
        float total_service_charge = 0;
        float total_gst = 0;
        float total_before_gst_amount = 0;


        // pdisplay_item is a field, so clearing it here keeps lines from earlier redraws from
        // piling up in the display payload.
        pdisplay_item = "";
        total_service_charge = 0;
        total_amount = 0;
        total_before_gst_amount = 0;
        total_gst = 0;

        int colIndex_id;
        int colIndex_name;
        int colIndex_code;
        int colIndex_barcode;
        int colIndex_quantity;
        int colIndex_uom;
        int colIndex_total_amount;

        int colIndex_crt_price;

        int colIndex_service_charge;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        String crt_id = "";
        String crt_product_name = "";
        String crt_product_code = "";
        String crt_product_barcode = "";
        String crt_quantity = "";
        String crt_uom = "";
        String crt_amount = "";
        String crt_price = "";
        String crt_service_charge = "";

        // An empty cart skips the loop entirely, leaving all sums at zero and the list empty.
        Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
        if (c != null && c.getCount() > 0) {
            colIndex_id = c.getColumnIndex("crt_id");
            colIndex_code = c.getColumnIndex("crt_product_code");
            colIndex_barcode = c.getColumnIndex("crt_product_barcode");
            colIndex_quantity = c.getColumnIndex("crt_quantity");
            colIndex_name = c.getColumnIndex("crt_product_name");
            colIndex_uom = c.getColumnIndex("crt_uom");
            colIndex_total_amount = c.getColumnIndex("crt_total_amount");

            colIndex_crt_price = c.getColumnIndex("crt_price");

            colIndex_service_charge = c.getColumnIndex("crt_total_service_charge");

            c.moveToFirst();
            if (c != null) {
                do {
                    // Passing values
                    crt_id = c.getString(colIndex_id);
                    crt_product_name = c.getString(colIndex_name);
                    crt_product_code = c.getString(colIndex_code);
                    crt_product_barcode = c.getString(colIndex_barcode);
                    crt_quantity = c.getString(colIndex_quantity);
                    crt_uom = c.getString(colIndex_uom);
                    crt_amount = c.getString(colIndex_total_amount);
                    crt_price = c.getString(colIndex_crt_price);
                    crt_service_charge = c.getString(colIndex_service_charge);

                    // Each list row is a fresh map. Amounts are formatted with two decimals, and
                    // quantity is joined with its unit, so quantity 2 with unit BOX shows as "2
                    // BOX".
                    map = new HashMap<String, String>();
                    map.put("id", crt_id);
                    map.put("code", crt_product_code);
                    map.put("name", crt_product_name);
                    map.put("barcode", crt_product_barcode);
                    map.put("quantity", crt_quantity + " " + crt_uom);

                    map.put("amount", String.format("%.2f", Float.valueOf(crt_amount)));
                    map.put("unit_price", String.format("%.2f", Float.valueOf(crt_price)));
                    map.put("service_charge", String.format("%.2f", Float.valueOf(crt_service_charge)));

                    // Add-ons become lines such as " + Egg x 2", one per t_cart_addon row for this
                    // crt_id, each ending with a newline.
                    String this_addon_name = "";
                    Cursor c_cart_addon = posDB.rawQuery("select * from t_cart_addon where crd_crt_id = ? ; ", new String[]{crt_id});
                    if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                        c_cart_addon.moveToFirst();
                        if (c_cart_addon != null) {
                            do {

                                this_addon_name += " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_addon_name")) + " x " + c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_quantity")) + "\n";


                            } while (c_cart_addon.moveToNext());
                        }
                    }
                    c_cart_addon.close();

                    // Instructions become lines such as " * Less sugar", one per
                    // t_cart_instruction row for this line.
                    String this_instruction_name = "";
                    Cursor c_cart_instruction = posDB.rawQuery("select * from t_cart_instruction where  cri_crt_id = ? ; ", new String[]{crt_id});
                    if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {
                        c_cart_instruction.moveToFirst();
                        if (c_cart_instruction != null) {
                            do {

                                this_instruction_name += " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("cri_instruction_name")) + "\n";


                            } while (c_cart_instruction.moveToNext());
                        }
                    }
                    c_cart_instruction.close();

                    String this_other = "";
                    this_other = "";


                    // The row note joins add-ons and instructions, and adds an "Included Service
                    // Charge" line only when the line's service charge is above zero.
                    // crt_order_remark is appended when it is not an empty string; that column is
                    // expected to hold a string, empty when there is no remark.
                    if (c.getFloat(c.getColumnIndex("crt_total_service_charge")) > 0) {
                        this_other += this_addon_name + this_instruction_name + "\nIncluded Service Charge: " + String.valueOf(c.getFloat(c.getColumnIndex("crt_total_service_charge")));
                    } else {
                        this_other += this_addon_name + this_instruction_name;
                    }

                    if (!c.getString(c.getColumnIndex("crt_order_remark")).equals("")) {
                        this_other += "\n" +  c.getString(c.getColumnIndex("crt_order_remark"));
                    }

                    map.put("other", this_other);
                    mylist.add(map);

                    // Running totals use the stored per-line values. crt_total_amount is summed
                    // into total_amount, which the header branches below may overwrite.
                    total_service_charge += Float.valueOf(c.getString(c.getColumnIndex("crt_total_service_charge")));
                    total_gst += Float.valueOf(c.getString(c.getColumnIndex("crt_gst_amount")));
                    total_before_gst_amount += Float.valueOf(c.getString(c.getColumnIndex("crt_total_before_gst")));


                    total_amount = total_amount + Float.valueOf(c.getString(c.getColumnIndex("crt_total_amount")));

                    // Each line is appended to the display payload as an item element holding
                    // code, name, quantity with unit, and the two-decimal line total.
                    pdisplay_item += "<item> <code>" + crt_product_code + "</code> <name>" + crt_product_name + "</name> <quantity>" + crt_quantity + " " + crt_uom + "</quantity> <price>" + String.format("%.2f", Float.valueOf(crt_amount)) + "</price></item>";

                } while (c.moveToNext());
            }
        }
        c.close();

        // Binds the eight map keys to the row_cart views in order; the hidden list_pdt_id carries
        // crt_id for the row click handler.
        SimpleAdapter cartListAdapter = new SimpleAdapter(this, mylist, R.layout.row_cart, new String[]{"id", "code", "name", "amount", "quantity", "other", "unit_price", "service_charge"}, new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark, R.id.list_pdt_unit_price, R.id.list_pdt_service_charge});

        cartList.setAdapter(cartListAdapter);

        // With GST on and HEADER computation, the per-line GST and totals are ignored. Tax, and
        // service charge when it is also HEADER, become percentages of the pre-tax sum. For
        // example, pre-tax 100.00 with GST 6 and service 10 gives 6.00 and 10.00, so the total
        // shown is 116.00.
        if (set_gst.equals("YES")) {
            if (set_gst_computation.equals("HEADER")) {
                textView_gst_amount.setText(set_tax_name);

                if(set_service_charge_computation.equals("HEADER")) {
                    total_service_charge = total_before_gst_amount * (set_service_charge_percentage/100);
                }
                total_gst = total_before_gst_amount * (set_gst_percentage/100);

                total_amount = total_before_gst_amount + total_gst + total_service_charge;

                //set text view
                textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_service_charge))));
                textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_gst))));
                textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount))));


            } else {
                // Per-item GST: the sums of the stored line values are shown unchanged, including
                // the summed line service charge.
                textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_service_charge))));
                textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_gst))));
                textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount))));
            }
        } else {

            // With GST off, a HEADER service charge is recomputed from the pre-tax sum. The total
            // is then pre-tax plus summed line GST plus service charge: pre-tax 50.00 at 10
            // percent gives 5.00 and a total of 55.00 when line GST is zero. The tax label and its
            // value are hidden.
            if(set_service_charge_computation.equals("HEADER")) {
                total_service_charge = total_before_gst_amount * (set_service_charge_percentage/100);
            }

            total_amount = total_before_gst_amount + total_gst + total_service_charge;

            //set text view
            textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_service_charge))));
            textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_gst))));
            textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount))));

            textView_gst_amount.setVisibility(View.GONE);
            textView_total_gst.setVisibility(View.GONE);
        }

        // An empty set_pdisplay_address turns the price display off. Payment and change are sent
        // as fixed 0.00 values, and each redraw starts a new send_pdisplay_data task.
        if (!set_pdisplay_address.equals("")) {


            pdisplay_summary = "<summary> <before_tax_total>" + String.format("%.2f", roundTwoDecimals(total_before_gst_amount)) + "</before_tax_total> <tax>" + String.format("%.2f", roundTwoDecimals(total_gst)) + "</tax> <total>" + String.format("%.2f", roundTwoDecimals(total_amount)) + "</total> <payment>0.00</payment> <change>0.00</change></summary>";
            pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item + "</data>";


            mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext(), pdisplay_text);
            mysend_pdisplay_data.execute();
        }

        // The secondary screen is refreshed last, from its own separate read of t_cart.
        display_sunmi_vice_screen_cart_list();



    }


    /**
     * Sends the cart to the secondary screen as JSON: a title, a five-column head, one list row
     * per cart line numbered from 1, and a KVPList footer. The footer's item total is the count of
     * cart lines, not the sum of quantities. Its amount sums only crt_total_amount, so any
     * header-level GST or service charge shown by display_cart is not included.
     */
    public void display_sunmi_vice_screen_cart_list() {

        if(set_sunmi_vice_screen.equals("YES")) {

            Log.d("PCloudDebug", "sendDSDInfo_test at MainActivity");
            // Send results are only logged; a failed send changes nothing on screen.
            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long arg0) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendProcess(long arg0, long arg1) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int arg0, String arg1) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + arg1);
                }
            };

            JSONObject json_data = new JSONObject();

            JSONObject json_header = new JSONObject();
            try {
                json_header.put( "param1", "No." );
                json_header.put( "param2", "Product" );
                json_header.put( "param3", "Quantity" );
                json_header.put( "param4", "Price" );
                json_header.put( "param5", "Amount" );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray_rows = new JSONArray();

            String crt_id = "";
            String crt_product_name = "";
            String crt_product_code = "";
            String crt_product_barcode = "";
            String crt_quantity = "";
            String crt_uom = "";
            String crt_price = "";
            String crt_amount = "";

            double total_amount = 0.00;
            int total_count = 0;
            int total_item = 0;

            Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                if (c != null) {
                    do {
                        // total_count numbers the rows from 1 and ends as the line count.
                        // total_item sums whole quantities read with getInt.
                        total_count++;
                        total_item += c.getInt(c.getColumnIndex("crt_quantity"));

                        crt_id = c.getString(c.getColumnIndex("crt_id"));
                        crt_product_name = c.getString(c.getColumnIndex("crt_product_name"));
                        crt_product_code = c.getString(c.getColumnIndex("crt_product_code"));
                        crt_product_barcode = c.getString(c.getColumnIndex("crt_product_barcode"));
                        crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                        crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                        // Price and line total are formatted to two decimals for the row, while
                        // total_amount sums the raw stored values.
                        crt_price = String.format("%.2f", Double.valueOf(c.getString(c.getColumnIndex("crt_price"))));
                        crt_amount = String.format("%.2f", Double.valueOf(c.getString(c.getColumnIndex("crt_total_amount"))));
                        total_amount += c.getDouble(c.getColumnIndex("crt_total_amount"));

                        JSONObject json_this_row = new JSONObject();
                        try {
                            json_this_row.put( "param1", total_count );
                            json_this_row.put( "param2", crt_product_name );
                            json_this_row.put( "param3", crt_quantity + " " + crt_uom );
                            json_this_row.put( "param4", crt_price );
                            json_this_row.put( "param5", crt_amount );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        jsonArray_rows.put(json_this_row);

                    } while (c.moveToNext());
                }
            }
            c.close();

            try {
                json_data.put("title", "Welcome to " + set_company_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json_data.put("head", json_header);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json_data.put("list", jsonArray_rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray_bottom_data_cols = new JSONArray();
            JSONObject json_bottom_data1 = new JSONObject();
            try {
                json_bottom_data1.put( "name", "Total Item: " );
                json_bottom_data1.put( "value", total_count );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data1);

            JSONObject json_bottom_data2 = new JSONObject();
            try {
                json_bottom_data2.put( "name", "Total Amount: " );
                json_bottom_data2.put("value", String.format("%.2f", total_amount));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data2);

            try {
                json_data.put("KVPList", jsonArray_bottom_data_cols);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonStr = json_data.toString();
            Log.d("PCloudDebug", jsonStr);

            // The JSON text travels as the data field of a Data wrapper whose dataModel is
            // f_pos.DataModel.TEXT. Gson turns the wrapper into the packet body.
            Gson gson = new Gson();
            Data data = new Data();
            data.dataModel = f_pos.DataModel.TEXT;
            data.data = jsonStr;
            String dataJson = gson.toJson(data);

            // The packet is addressed to the package name DSKernel reports for the display side,
            // with the logging callback attached and reporting turned on.
            DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(dataJson)
                    .addCallback(myISendCallback)
                    .isReport(true)
                    .build();
            // mDSKernel is null unless the setting enabled it, and a disconnected kernel also
            // skips the send; in either case the built packet is dropped.
            if (mDSKernel != null && mDSKernel.isConnected()) {
                mDSKernel.sendData(myDataPacket);
            }

        }

    }

    /**
     * Passed to DSKernel.init in onCreate. Both connection events are ignored; sending checks
     * isConnected each time instead.
     */
    IConnectionCallback mConnCallback = new IConnectionCallback() {
        @Override
        public void onDisConnect() {
        }

        @Override
        public void onConnected(IConnectionCallback.ConnState connState) {
        }
    };

    /**
     * Logs each kind of incoming message or file and takes no other action.
     */
    IReceiveCallback mReceiveCallback= new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile dsFile) {
            Log.d("PCloudDebug", "OnReceiveFile/MainActivity");

        }

        @Override
        public void onReceiveFiles(DSFiles dsFiles) {
            Log.d("PCloudDebug", "onReceiveFiles2/MainActivity");

        }

        @Override
        public void onReceiveData(DSData dsData) {
            Log.d("PCloudDebug", "onReceiveData/MainActivity");

        }

        @Override
        public void onReceiveCMD(DSData dsData) {
            Log.d("PCloudDebug", "onReceiveCMD/MainActivity");

        }
    };

    /**
     * Asks for the special password before opening the drawer. OK opens the drawer only when the
     * entry is non-empty and equals set_special_password. The standard dialog buttons close the
     * dialog in any case, so a wrong entry just closes it without a message.
     */
    public void access_special_module(View view) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
        View promptPassword = layoutInflaterAndroid.inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getApplicationContext())
                .setTitle("Open Drawer")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Dialog dlg = (Dialog) arg0;
                        final EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);

                        if (etxtPassword.getText().toString().length() > 0) {
                            String input_pwd = etxtPassword.getText().toString();

                            if (input_pwd.equals(set_special_password)) {
                                dlg.dismiss();
                                open_drawer();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();


        myAdminDialogBox.show();
        // Button colours are set after show, because getButton returns the buttons only once the
        // dialog has been shown.
        myAdminDialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        myAdminDialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

    }

    /**
     * Opens the drawer on AsyncTask's shared background executor, so the Bluetooth connection
     * doesn't block the UI thread. Null-pointer and I/O failures are only logged.
     */
    public void open_drawer() {

        AsyncTask.execute(new Runnable() {
            public void run() {

                print_open_drawer MyPrintOpenDrawer = new print_open_drawer(getApplicationContext());

                try {
                    MyPrintOpenDrawer.openBT();
                    MyPrintOpenDrawer.print();
                    MyPrintOpenDrawer.closeBT();
                    Log.d("OpenDrawer","Drawer Opened");

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shows the full-screen send dialog, which can't be dismissed by back or by an outside touch.
     * The close, send and send-priority buttons all go through CustomListener, which picks the
     * action by view id.
     */
    public void send_order() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_send_order, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        final TextView textView_title = (TextView) promptView.findViewById(R.id.textView_title1);
        textView_title.setText("Send Order");

        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog window take focus and show the soft keyboard, which
        // the always-visible input mode then requests.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        Button button_confirm = (Button) promptView.findViewById(R.id.button_send);
        button_confirm.setOnClickListener(new CustomListener(alertD, promptView));

        Button button_confirm_priority = (Button) promptView.findViewById(R.id.button_send_priority);
        button_confirm_priority.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));



    }


    /**
     * Lets the user pick a table in one of two ways, chosen by set_operation_mode:
     * ORDER_PROCESSING shows a digit keypad and TABLE_SERVICE shows a floor plan, while any other
     * mode shows nothing. Both store the choice in current_selected_table_name and save it through
     * CustomListener_TableSelect or a table click.
     */
    public void select_table() {

        LayoutInflater layoutInflaterAndroid;

        if(set_operation_mode.equals("ORDER_PROCESSING")) {

            layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
            View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_select_table, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
            alertDialogBuilder.setView(promptView);

            final TextView textView_title = (TextView) promptView.findViewById(R.id.textView_title1);
            textView_title.setText("Select Table");

            // The keypad starts from the table already stored in t_cart_table.
            plan_selected_table_display = (TextView) promptView.findViewById(R.id.selected_table);

            Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
            if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
                plan_selected_table_display.setText(cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")));
                current_selected_table_name = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));
            }
            cursor_this_table.close();

            Button button_1 = (Button) promptView.findViewById(R.id.button_1);
            Button button_2 = (Button) promptView.findViewById(R.id.button_2);
            Button button_3 = (Button) promptView.findViewById(R.id.button_3);
            Button button_4 = (Button) promptView.findViewById(R.id.button_4);
            Button button_5 = (Button) promptView.findViewById(R.id.button_5);
            Button button_6 = (Button) promptView.findViewById(R.id.button_6);
            Button button_7 = (Button) promptView.findViewById(R.id.button_7);
            Button button_8 = (Button) promptView.findViewById(R.id.button_8);
            Button button_9 = (Button) promptView.findViewById(R.id.button_9);
            Button button_0 = (Button) promptView.findViewById(R.id.button_0);
            Button button_cancel = (Button) promptView.findViewById(R.id.button_cancel);

            // Each digit key appends to the shown name and copies it to
            // current_selected_table_name; with "1" shown, pressing 2 gives "12". Nothing is saved
            // until confirm.
            button_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "1");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "2");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "3");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "4");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "5");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "6");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "7");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "8");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "9");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            button_0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String current_selected_table = plan_selected_table_display.getText().toString();
                    plan_selected_table_display.setText(current_selected_table + "0");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            // Cancel clears the entry rather than closing the dialog.
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plan_selected_table_display.setText("");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });

            // Full-screen and not cancellable; only the close and confirm buttons end it.
            alertDialogBuilder.setCancelable(false);
            final AlertDialog alertD = alertDialogBuilder.create();
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            final Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            alertD.show();


            // Confirm saves current_selected_table_name into t_cart_table, while close cancels
            // without saving.
            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(alertD, promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(alertD, promptView));


        }

        if(set_operation_mode.equals("TABLE_SERVICE")) {
            layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
            View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_select_table_with_plan, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
            alertDialogBuilder.setView(promptView);

            plan_selected_table_display = (TextView) promptView.findViewById(R.id.selected_table);
            // The floor starts empty. It then takes the floor of the current table when t_table
            // knows that table, and otherwise the first floor listed.
            current_selected_floor = "";

            Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
            if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
                current_selected_table_name = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));
                plan_selected_table_display.setText(cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")));

                // The floor comes from the t_table row with this name; if no row matches, the
                // floor stays empty.
                Cursor cursor_this_floor = posDB.rawQuery("select * from t_table where tbl_name = ?", new String[]{current_selected_table_name});
                if (cursor_this_floor != null && cursor_this_floor.moveToFirst()) {
                    current_selected_floor = cursor_this_floor.getString(cursor_this_floor.getColumnIndex("tbl_floor"));
                }
                cursor_this_floor.close();


            }
            cursor_this_table.close();

            frameLayoutParent = (FrameLayout) promptView.findViewById(R.id.frameLayoutParent);
            imageView_main = (ImageView) promptView.findViewById(R.id.imageView);

            //process floor
            Spinner floor_spinner = (Spinner) promptView.findViewById(R.id.floor_spinner);
            ArrayList<String> floor_list = new ArrayList<String>();

            // Lists floors in flr_sort_key order. The first floor fills current_selected_floor
            // only if the current table gave no floor.
            Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key ;", null);
            if (c_floor != null && c_floor.getCount() > 0) {

                c_floor.moveToFirst();
                if (c_floor != null) {
                    do {

                        String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));
                        floor_list.add(floor_name);

                        if (current_selected_floor.equals("")) {
                            current_selected_floor = floor_name;
                        }
                    } while (c_floor.moveToNext());
                }
            }
            c_floor.close();

            ArrayAdapter floor_list_Adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_default, floor_list);
            floor_spinner.setAdapter(floor_list_Adapter);

            // Preselects the chosen floor; SelectSpinnerItemByValue leaves the selection alone
            // when no entry matches.
            if (!current_selected_floor.equals("")) {
                new_table_order.SelectSpinnerItemByValue(floor_spinner, current_selected_floor);
            }

            // A spinner also reports its initial selection, so this listener draws the first plan
            // when the dialog lays out and redraws on each later floor change. The floor name is
            // read from the spinner_option_text view of the selected row.
            floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    TextView spinner_textview = (TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                    current_selected_floor = spinner_textview.getText().toString();

                    render_floor_plan(current_selected_floor);
                    imageView_main.invalidate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
            //end process floor


            promptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Unlike the keypad dialog, this one is cancellable, and its size attributes are
            // applied after show. The reference is kept in table_picker_alertD so a table click
            // can dismiss it.
            alertDialogBuilder.setCancelable(true);
            table_picker_alertD = alertDialogBuilder.create();
            table_picker_alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            final Window window = table_picker_alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            table_picker_alertD.show();
            window.setAttributes(lp);


            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD, promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD, promptView));
        }

    }

    /**
     * Rounds half up to two places by formatting and parsing the text back, so 11.9828 becomes
     * 11.98 and 0.0172 becomes 0.02. Double.valueOf only reads a dot as the decimal separator, so
     * the format always writes one, whatever the default locale.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Writes the cart as a sent order and starts kitchen printing. It computes the header money
     * and takes the next order number from t_setting. It then inserts t_order_header and one
     * t_invoice_item per cart line, with that line's add-ons, flavors, drinks and instructions.
     * Finally it clears the cart and gathers distinct printer codes from the saved items. PRIORITY
     * sets orh_priority to YES; any other value leaves it empty.
     */
    public void send_order_now(String order_priority) {


        String is_priority = "";
        if (order_priority.equals("PRIORITY")) {
            is_priority = "YES";
        }

        double this_service_charge = 0;
        double total_discount_amount = 0;
        double total_before_gst_amount = 0;
        double before_rounding_payable_amount = 0;
        double rounded_payable_amount = 0;
        double base_amount = 0;
        double final_amount = 0;
        double this_amount_before_rounding = 0;

        double this_gst_payable_amount = 0;

        // Calendar.MONTH counts from 0, hence mon + 1. this_time_stamp holds the date and time
        // with a trailing space, and this_date_stamp holds the date only; both are zero-padded.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + ' ';
        this_time_stamp += String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + ' ';


        String this_date_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);

        String sent_status = "SENT";

        //get order header data
        String Query = "Select sum(crt_discount_total) as discount_amount,   sum(crt_total_before_gst) as before_gst_amount ,  sum(crt_gst_amount) as gst_amount,   sum(crt_total_amount) as total_amount  from t_cart ; ";
        Cursor cursor = posDB.rawQuery(Query, null);
        // An empty cart sums to null, so nothing is sent.
        if (cursor != null && cursor.moveToFirst() && cursor.isNull(cursor.getColumnIndex("total_amount"))) {
            cursor.close();
            Toast toast = Toast.makeText(new_table_order.this, "Nothing to Send", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }

        if (cursor != null && cursor.moveToFirst()) {

            // HEADER GST recomputes tax, and service charge when that is HEADER too, from the
            // summed pre-tax amount. The total is then rounded to the nearest 0.05 with
            // Math.round(x * 20) / 20. For example, 23.37 gives 467.4, rounds to 467 and becomes
            // 23.35, so the rounding below is -0.02; 23.38 becomes 23.40 with +0.02.
            if (set_gst.equals("YES")) {
                if (set_gst_computation.equals("HEADER")) {
                    // Every summed amount passes through Float.valueOf, so it carries float
                    // precision before it is stored as text.
                    total_discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));
                    total_before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    this_gst_payable_amount = total_before_gst_amount * (set_gst_percentage / 100);

                    if(set_service_charge_computation.equals("HEADER")) {
                        this_service_charge = total_before_gst_amount * (set_service_charge_percentage/100);
                    }

                    before_rounding_payable_amount = total_before_gst_amount + this_gst_payable_amount + this_service_charge;
                    this_amount_before_rounding = before_rounding_payable_amount;
                    base_amount = this_amount_before_rounding;
                    final_amount = base_amount;

                    //round to nearest 0.05
                    rounded_payable_amount = Float.valueOf(Math.round(final_amount * 20)) / 20;
                    Log.d("Checkout", "Final Amount:" + String.valueOf(before_rounding_payable_amount));
                } else {
                    total_discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));
                    total_before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    this_gst_payable_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                    before_rounding_payable_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                    this_amount_before_rounding = before_rounding_payable_amount;
                    base_amount = this_amount_before_rounding;
                    final_amount = base_amount;

                    rounded_payable_amount = Float.valueOf(Math.round(base_amount * 20)) / 20;
                }
            } else {
                // With GST off, tax is zero, the stored total sum is used, and a HEADER service
                // charge on the pre-tax sum is added before rounding.
                total_discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));
                total_before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                this_gst_payable_amount = 0;

                if(set_service_charge_computation.equals("HEADER")) {
                    this_service_charge = total_before_gst_amount * (set_service_charge_percentage/100);
                }

                before_rounding_payable_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                before_rounding_payable_amount += this_service_charge;
                this_amount_before_rounding = before_rounding_payable_amount;
                base_amount = this_amount_before_rounding;
                final_amount = base_amount;

                rounded_payable_amount = Float.valueOf(Math.round(base_amount * 20)) / 20;
            }


        }
        cursor.close();

        // The rounding is the rounded payable minus the unrounded final amount, cut to two
        // decimals; it is negative when the rounding went down.
        double rounding = roundTwoDecimals(rounded_payable_amount - final_amount);

        // Order numbers come from set_next_order_no. An empty or zero value starts the order at
        // 10000 and stores 10001. Otherwise the stored value is used and incremented, so 10057 is
        // used and 10058 saved. Without a t_setting row, 10000 is used and nothing is written.
        Long lastId = 10000L;
        String query_last_id = "SELECT set_next_order_no from t_setting ; ";
        Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
        if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
            String slastId = cursor_last_id.getString(0);
            if (slastId.equals("")) {
                lastId = 10000L;
                Long nextId = lastId + 1;
                posDB.execSQL("update   t_setting  set  set_next_order_no = '"+nextId+"'   ;");
            } else {
                lastId = Long.valueOf(slastId);

                if (lastId.equals(0L)) {
                    lastId = 10000L;
                    Long nextId = lastId + 1;
                    posDB.execSQL("update   t_setting  set  set_next_order_no = '"+nextId+"'   ;");
                } else {
                    Long nextId = lastId + 1;
                    posDB.execSQL("update   t_setting  set  set_next_order_no = '"+nextId+"'   ;");
                }


            }
        }
        cursor_last_id.close();

        // Saved for the Bluetooth Runnable below.
        lastId_for_bt_printer = lastId;


        // The header row uses the order number for both id and document number, an empty invoice
        // number, device SERVER and status SENT. The stored service charge is the header figure,
        // which is zero unless it was computed above.
        tranDB.execSQL("insert into t_order_header (   orh_id ,   orh_doc_no ,   orh_invoice_no ,   orh_table ,   orh_device_id ,   orh_user_name ,   orh_priority ,   orh_date ,   orh_discount_total,    orh_service_charge_total,    orh_total_before_gst,    orh_gst_amount,    orh_total_amount ,    orh_rounding_amount,    orh_total_amount_rounded,    orh_status,   created_date,    modified_date    ) values (  ?,   ?,   '',   ?,   ?,   ?,   ?,   ?,   ?,  ?,   ?,  ?,  ?,  ?,   ?,   ?,   ?,  ?  );",
                new Object[]{String.valueOf(lastId), String.valueOf(lastId), (selected_table.getText().toString()), String.valueOf("SERVER"), active_user_name, is_priority, this_date_stamp, String.valueOf(total_discount_amount), String.valueOf(this_service_charge), String.valueOf(total_before_gst_amount), String.valueOf(this_gst_payable_amount), String.valueOf(final_amount), String.valueOf(rounding), String.valueOf(rounded_payable_amount), sent_status, this_time_stamp, this_time_stamp});

        String printer1_code = "";
        String printer2_code = "";
        String printer3_code = "";
        String printer4_code = "";
        String printer5_code = "";
        String bt_printer1_code = "";
        String bt_printer2_code = "";
        String bt_printer3_code = "";
        String bt_printer4_code = "";
        String bt_printer5_code = "";

        String this_product_category_code = "";
        String this_product_category_name = "";

        // Creates one invoice item per cart line. Printer codes and category come from t_product
        // and t_category; when the product row is missing they stay empty, so that line prints
        // nowhere.
        Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);
        if (cursor_cart != null && cursor_cart.getCount() > 0) {

            cursor_cart.moveToFirst();
            if (cursor_cart != null) {
                do {
                    printer1_code = "";
                    printer2_code = "";
                    printer3_code = "";
                    printer4_code = "";
                    printer5_code = "";
                    bt_printer1_code = "";
                    bt_printer2_code = "";
                    bt_printer3_code = "";
                    bt_printer4_code = "";
                    bt_printer5_code = "";

                    this_product_category_code = "";
                    this_product_category_name = "";

                    Cursor cursor_product_info = posDB.rawQuery("select * from t_product where pdt_id = ? ; ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id"))});
                    if (cursor_product_info != null && cursor_product_info.moveToFirst()) {
                        printer1_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer1_code"));
                        printer2_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer2_code"));
                        printer3_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer3_code"));
                        printer4_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer4_code"));
                        printer5_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer5_code"));

                        bt_printer1_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer1_code"));
                        bt_printer2_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer2_code"));
                        bt_printer3_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer3_code"));
                        bt_printer4_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer4_code"));
                        bt_printer5_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer5_code"));

                        this_product_category_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_category_code"));


                        Cursor cursor_category_info = posDB.rawQuery("select * from t_category where cat_code = ? ; ", new String[]{this_product_category_code});
                        if (cursor_category_info != null && cursor_category_info.moveToFirst()) {
                            this_product_category_name = cursor_category_info.getString(cursor_category_info.getColumnIndex("cat_name"));
                        }
                        cursor_category_info.close();


                    }
                    cursor_product_info.close();


                    // Header id and document fields are left empty, order id and order number are
                    // both the order number, and the status and both stamps match the header.
                    tranDB.execSQL("insert into t_invoice_item (   ivi_header_id ,   ivi_doc_no ,   ivi_order_id ,   ivi_order_no ,   ivi_product_id ,   ivi_product_code,    ivi_product_barcode,    ivi_product_name,    ivi_product_description,    ivi_order_remark,    ivi_price ,    ivi_cost,    ivi_quantity,    ivi_uom,    ivi_category_code,    ivi_category_name,    ivi_discount_percentage,    ivi_discount_value,    ivi_discount_total,    ivi_total_service_charge_percentage,    ivi_total_service_charge,    ivi_total_before_gst,    ivi_gst_mode,    ivi_gst_code,    ivi_gst_percentage,    ivi_gst_amount,    ivi_total_amount,    ivi_printer1,    ivi_printer2,    ivi_printer3,    ivi_printer4,    ivi_printer5,    ivi_bt_printer1,    ivi_bt_printer2,    ivi_bt_printer3,    ivi_bt_printer4,    ivi_bt_printer5,    ivi_status,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?  );",
                            new Object[]{String.valueOf(""), String.valueOf(""), String.valueOf(lastId), String.valueOf(lastId),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_code")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_barcode")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_name")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_description")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_order_remark")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_cost")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_uom")),
                                    this_product_category_code,
                                    this_product_category_name,
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_total")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_before_gst")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_amount")),
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_amount")),
                                    printer1_code, printer2_code, printer3_code, printer4_code, printer5_code,
                                    bt_printer1_code, bt_printer2_code, bt_printer3_code, bt_printer4_code, bt_printer5_code,
                                    sent_status, this_time_stamp, this_time_stamp});

                    // Reads the newest ROWID of t_invoice_item right after the insert and takes it
                    // as this line's id. The add-on, flavor, drink and instruction rows link to
                    // it, and the totals update matches ivi_id against it.
                    Long lastItemId = 0L;
                    String query_last_item_id = "SELECT ROWID from t_invoice_item order by ROWID DESC limit 1; ";
                    Cursor cursor_last_item_id = tranDB.rawQuery(query_last_item_id, null);
                    if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                        lastItemId = cursor_last_item_id.getLong(0);
                    }
                    cursor_last_item_id.close();

                    float this_addon_sum = 0;
                    // Only add-ons with quantity above zero are copied, and their totals feed
                    // ivi_total_addon.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon     where crd_crt_id = ?    and crd_quantity > 0  ; ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {

                                tranDB.execSQL("insert into t_invoice_item_addon (   ivd_header_id ,   ivd_doc_no ,   ivd_orh_id ,   ivd_order_no ,   ivd_ivi_id ,   ivd_addon_id ,   ivd_addon_code ,   ivd_addon_name,    ivd_addon_description,    ivd_price,    ivd_cost,    ivd_quantity ,    ivd_uom,    ivd_total_amount,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[]{String.valueOf(""), String.valueOf(""), String.valueOf(lastId), String.valueOf(lastId), String.valueOf(lastItemId),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_id")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_description")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_price")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount")),
                                                this_time_stamp, this_time_stamp});
                                this_addon_sum = this_addon_sum + cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount"));

                            } while (cursor_addon.moveToNext());
                        }
                    }

                    cursor_addon.close();


                    // Every flavor row of the line is copied and summed into ivi_total_flavor.
                    float this_flavor_sum = 0;
                    Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor    where crf_crt_id = ? ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                    if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                        cursor_flavor.moveToFirst();
                        if (cursor_flavor != null) {
                            do {

                                tranDB.execSQL("insert into t_invoice_item_flavor (   ivf_header_id ,   ivf_doc_no ,   ivf_orh_id ,   ivf_order_no,   ivf_ivi_id ,   ivf_flavor_id ,   ivf_flavor_code ,   ivf_flavor_name,    ivf_price,    ivf_cost,    ivf_quantity ,    ivf_uom,    ivf_total_amount,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[]{String.valueOf(""), String.valueOf(""), String.valueOf(lastId), String.valueOf(lastId), String.valueOf(lastItemId),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_id")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_code")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_name")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_price")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_cost")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_quantity")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_uom")),
                                                cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_total_amount")),
                                                this_time_stamp, this_time_stamp});
                                this_flavor_sum = this_flavor_sum + cursor_flavor.getFloat(cursor_flavor.getColumnIndex("crf_total_amount"));

                            } while (cursor_flavor.moveToNext());
                        }
                    }

                    cursor_flavor.close();




                    // Drink rows are copied the same way and summed into ivi_total_drink.
                    float this_drink_sum = 0;
                    Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink    where crd_crt_id = ? ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                    if (cursor_drink != null && cursor_drink.getCount() > 0) {
                        cursor_drink.moveToFirst();
                        if (cursor_drink != null) {
                            do {

                                tranDB.execSQL("insert into t_invoice_item_drink (   ivk_header_id ,   ivk_doc_no ,   ivk_orh_id ,   ivk_order_no ,   ivk_ivi_id ,   ivk_drink_id ,   ivk_drink_code ,   ivk_drink_name,    ivk_price,    ivk_cost,    ivk_quantity ,    ivk_uom,    ivk_total_amount,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[]{String.valueOf(""), String.valueOf(""), String.valueOf(lastId), String.valueOf(lastId), String.valueOf(lastItemId),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_id")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_code")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_name")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_price")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_cost")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_quantity")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_uom")),
                                                cursor_drink.getString(cursor_drink.getColumnIndex("crd_total_amount")),
                                                this_time_stamp, this_time_stamp});
                                this_drink_sum = this_drink_sum + cursor_drink.getFloat(cursor_drink.getColumnIndex("crd_total_amount"));

                            } while (cursor_drink.moveToNext());
                        }
                    }

                    cursor_drink.close();

                    // Instructions are copied but not added to any item total.
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_cart_instruction    where cri_crt_id = ? ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                    if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                        cursor_instruction.moveToFirst();
                        if (cursor_instruction != null) {
                            do {

                                tranDB.execSQL("insert into t_invoice_item_instruction (   ivt_header_id ,   ivt_doc_no ,   ivt_orh_id ,   ivt_order_no ,   ivt_ivi_id ,   ivt_instruction_id ,   ivt_instruction_code ,   ivt_instruction_name,    ivt_instruction_description,    ivt_price,    ivt_cost,    ivt_quantity ,    ivt_uom,    ivt_total_amount,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[]{String.valueOf(""), String.valueOf(""), String.valueOf(lastId), String.valueOf(lastId), String.valueOf(lastItemId),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_id")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_code")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_name")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_description")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_price")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_cost")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_quantity")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_uom")),
                                                cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_total_amount")),
                                                this_time_stamp, this_time_stamp});

                            } while (cursor_instruction.moveToNext());
                        }
                    }

                    cursor_instruction.close();

                    // Stores the three sums on the item, written into the SQL text as decimal
                    // strings.
                    tranDB.execSQL("update   t_invoice_item  set  ivi_total_addon = '" + String.valueOf(this_addon_sum) + "',   ivi_total_flavor = '" + String.valueOf(this_flavor_sum) + "',   ivi_total_drink = '" + String.valueOf(this_drink_sum) + "'   where ivi_id ='" + lastItemId + "'  ;");

                } while (cursor_cart.moveToNext());

            }
        }
        cursor_cart.close();

        // The cart is cleared only after every line has been saved. All five cart tables are
        // emptied, the table is set to empty, and the customer is reset to CASH defaults. An
        // exception above stops the method first, leaving the cart in place.
        posDB.execSQL("delete from t_cart; ");
        posDB.execSQL("delete from t_cart_addon; ");
        posDB.execSQL("delete from t_cart_flavor; ");
        posDB.execSQL("delete from t_cart_drink; ");
        posDB.execSQL("delete from t_cart_instruction; ");
        posDB.execSQL("update   t_cart_table  set  ctb_table = ''    ;");
        posDB.execSQL("update   t_cart_customer  set  ctc_code = 'CASH',  ctc_name = 'Cash Sales',  ctc_gst_no = '',  ctc_discount_percentage = '0',  ctc_address_billing = '',  ctc_address_delivery = ''    ;");

        // The printer lists are rebuilt from the items just stored under this order number.
        bt_printer_code_list.clear();
        printer_code_list.clear();

        // At least one item exists here, because an empty cart returned early, so moveToFirst
        // lands on a row. Each of the five network and five Bluetooth codes is added when it is
        // non-empty and not yet listed. For example, items whose printer1 codes are K1 and K1,
        // with printer2 B2 on the second item, give the list K1, B2.
        Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no= '" + lastId + "' ;", null);
        cursor_get_doc_item.moveToFirst();
        if (cursor_get_doc_item != null) {

            do {
                //LAN Printer
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")).isEmpty()) {
                    if(!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")))) {
                        printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")).isEmpty()) {
                    if(!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")))) {
                        printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")).isEmpty()) {
                    if(!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")))) {
                        printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")).isEmpty()) {
                    if(!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")))) {
                        printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")).isEmpty()) {
                    if(!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")))) {
                        printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")));
                    }
                }
                //BT Printer
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")).isEmpty()) {
                    if(!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")))) {
                        bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")).isEmpty()) {
                    if(!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")))) {
                        bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")).isEmpty()) {
                    if(!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")))) {
                        bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")).isEmpty()) {
                    if(!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")))) {
                        bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")));
                    }
                }
                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")).isEmpty()) {
                    if(!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")))) {
                        bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")));
                    }
                }

            } while (cursor_get_doc_item.moveToNext());
        }
        cursor_get_doc_item.close();

        // Starts one network print task per distinct code, each given the order number and NEW.
        for (String this_printer_code : printer_code_list) {
            print_job_order_network Myprint_job_order_network = new print_job_order_network(getApplicationContext(), String.valueOf(lastId), this_printer_code, "NEW", "");
            Myprint_job_order_network.execute();
        }

        // Bluetooth printers are handled one after another on a single background thread. Each is
        // opened, printed and closed, and an error with one printer is logged before moving on to
        // the next.
        AsyncTask.execute(new Runnable() {
            public void run() {

                for (String this_printer_code : bt_printer_code_list) {
                    Log.d("PServer-Receiver", "BT Printer:" + this_printer_code);
                    this_bt_printer_code = this_printer_code;
                    // A new printer object is created for each code, and this_bt_printer_code
                    // records which one is being handled.
                    print_job_order_bluetooth MyPrintJobOrderBluetooth = new print_job_order_bluetooth(getApplicationContext(), this_bt_printer_code);
                    try {
                        Log.d("PServer-Receiver", "BT Printing Start");
                        MyPrintJobOrderBluetooth.openBT();
                        Log.d("PServer-Receiver", "BT Printing OpenBT()");
                        MyPrintJobOrderBluetooth.print(String.valueOf(lastId_for_bt_printer), "NO", "NEW", "");
                        Log.d("PServer-Receiver", "BT Printing print()");
                        MyPrintJobOrderBluetooth.closeBT();
                        Log.d("PServer-Receiver", "BT Printing closeBT()");
                    } catch (IOException e) {
                        Log.d("PServer-Receiver", "BT Printer: error IOException", e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d("PServer-Receiver", "BT Printer: error Exception", e);
                        e.printStackTrace();
                    }
                }
            }
        });

        // Redraws the now empty cart; CustomListener finishes the activity right after this
        // returns.
        display_cart();
        display_customer_info();

    }

    /**
     * Closes both databases if they are still open, and releases the customer display when one was
     * created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }

        if (tranDB.isOpen()) {
            tranDB.close();
        }

        if(customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }

    /**
     * Click handler for the send dialog, choosing by view id between close, normal send and
     * priority send.
     */
    class CustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Close cancels the dialog and keeps the cart.
                case R.id.button_close:

                    dialog.cancel();

                    break;

                case R.id.button_send: {


                    // The order is written and printing is started before the dialog closes.
                    // The screen then finishes with RESULT_OK.
                    send_order_now("NORMAL");

                    dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
                break;

                // Same as button_send, except that the order is flagged as priority.
                case R.id.button_send_priority: {
                    send_order_now("PRIORITY");
                    dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }

                break;

            }
        }
    }

    /**
     * Click handler for both table pickers: close cancels, and confirm saves
     * current_selected_table_name.
     */
    class CustomListener_TableSelect implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public CustomListener_TableSelect(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_close:

                    dialog.cancel();

                    break;

                // Writes the name into the single t_cart_table row, inserting one if the table is
                // empty. It then updates the label and refreshes through display_customer_info,
                // which reads that row back.
                case R.id.button_confirm: {
                    Cursor cursor = posDB.rawQuery("select * from t_cart_table ", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[]{current_selected_table_name});
                    } else {
                        posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[]{current_selected_table_name});
                    }
                    cursor.close();

                    selected_table.setText(current_selected_table_name);

                    dialog.dismiss();
                    display_customer_info();
                }

                break;

            }
        }

    }



    /**
     * Redraws the plan for one floor. Old table views are removed and the object map is replaced,
     * then each t_table row of the floor becomes a floor_plan_object placed in frameLayoutParent.
     * A table with any SENT order in tranDB is coloured GREEN and the others DEFAULT, and the
     * table named in current_selected_table_name gets the selection ring.
     */
    public void render_floor_plan(String selected_floor) {

        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();

        table_map = null;
        table_map = new HashMap<String, String>();
        table_map.put("", "0");

        for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());

            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();

        }

        current_selected_table_id = "";
        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<String, floor_plan_object>();

        String table_id = "";
        String table_name = "";
        String table_shape = "";
        int position_x = 0;
        int position_y = 0;
        int table_width = 0;
        int table_height = 0;
        int this_badge_count = 0;
        String this_size = "";

        Cursor c_table = posDB.rawQuery("SELECT * FROM t_table  where tbl_floor = ?    ;", new String[]{selected_floor});
        if (c_table != null && c_table.getCount() > 0) {

            c_table.moveToFirst();
            if (c_table != null) {
                do {

                    table_id = c_table.getString(c_table.getColumnIndex("tbl_id"));
                    table_name = c_table.getString(c_table.getColumnIndex("tbl_name"));
                    table_shape = c_table.getString(c_table.getColumnIndex("tbl_shape"));
                    position_x = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                    position_y = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                    table_width = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                    table_height = c_table.getInt(c_table.getColumnIndex("tbl_height"));

                    this_badge_count = 0;
                    // count returns exactly one row, and the number of SENT orders for this table
                    // name decides the colour.
                    Cursor c_order_count = tranDB.rawQuery("SELECT count(orh_id) as total_order   FROM t_order_header where orh_status ='SENT'  and orh_table = ?  order by orh_id ", new String[]{table_name});
                    if (c_order_count != null && c_order_count.getCount() > 0) {
                        c_order_count.moveToFirst();
                        if (c_order_count != null) {
                            this_badge_count = c_order_count.getInt(c_order_count.getColumnIndex("total_order"));
                        }
                    }
                    c_order_count.close();


                    // Widths 150, 125 and 100 map to LARGE, MEDIUM and SMALL. Any other width
                    // gives an empty size, which changeSize ignores, so the object keeps the
                    // MEDIUM drawing that setup applied just before.
                    this_size = "";
                    if (table_width == 150) {
                        this_size = "LARGE";
                    }
                    if (table_width == 125) {
                        this_size = "MEDIUM";
                    }
                    if (table_width == 100) {
                        this_size = "SMALL";
                    }

                    table_map.put(table_name, table_id);

                    floor_plan_object this_myfloor_plan_object = new floor_plan_object();
                    // Setup always starts the drawing at MEDIUM; changeSize right after applies
                    // the size derived from the width.
                    this_myfloor_plan_object.setup(table_width, table_height, position_x, position_y, table_id, table_name, table_shape, "MEDIUM");

                    this_myfloor_plan_object.changeSize(this_size);

                    if (this_badge_count > 0) {
                        this_myfloor_plan_object.changeColor("GREEN");
                    } else {
                        this_myfloor_plan_object.changeColor("DEFAULT");
                    }

                    if (current_selected_table_name.equals(table_name)) {

                        this_myfloor_plan_object.set_selection(true);
                    }

                    //add to array
                    myfloor_plan_object.put(table_id, this_myfloor_plan_object);


                } while (c_table.moveToNext());
            }
        }
        c_table.close();

        imageView_main.invalidate();
    }

    /**
     * Selects the first adapter entry equal to value, using a linear scan. With no match, the
     * spinner keeps its current selection.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }



    /**
     * Shows a six-column grid of active menu groups, led by All Menu Group, whose empty code means
     * no group filter. Picking one saves its code to set_menu_group in t_setting, closes the
     * dialog, sets result code 8866 and finishes this activity. The close button only cancels.
     */
    public void select_menu_group() {

        LayoutInflater layoutInflaterAndroid;
        layoutInflaterAndroid = LayoutInflater.from(this);
        View promptView = layoutInflaterAndroid.inflate(R.layout.pop_select_menu_group, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        final TextView textview_title = (TextView) promptView.findViewById(R.id.textView_title);
        textview_title.setText("Select Menu Group");

        final GridView itemList = (GridView) promptView.findViewById(R.id.gridView_item);
        itemList.setNumColumns(6);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        String[] from_1 = {"id", "name", "code"};
        int[] to_1 = {R.id.list_id, R.id.list_name, R.id.list_code};

        int colIndex_id;
        int colIndex_name;
        int colIndex_code;

        map = new HashMap<String, String>();
        map.put("id", "");
        map.put("name", "All Menu Group");
        map.put("code", "");
        mylist.add(map);

        Cursor c = posDB.rawQuery("select * from t_menu_group        where mng_status = 'ACTIVE' ", null);
        if (c != null && c.getCount() > 0) {
            colIndex_id = c.getColumnIndex("mng_id");
            colIndex_name = c.getColumnIndex("mng_name");
            colIndex_code = c.getColumnIndex("mng_code");


            c.moveToFirst();
            if (c != null) {
                do {

                    map = new HashMap<String, String>();
                    map.put("id", c.getString(colIndex_id));
                    map.put("name", c.getString(colIndex_name));
                    map.put("code", c.getString(colIndex_code));


                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        SimpleAdapter menuGroupListAdapter;
        menuGroupListAdapter = new SimpleAdapter(this, mylist, R.layout.row_menu_group_grid, from_1, to_1);

        itemList.setAdapter(menuGroupListAdapter);

        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        AdapterView.OnItemClickListener list_itemClickListener1 = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt1 = (TextView) view.findViewById(R.id.list_id);
                TextView txt2 = (TextView) view.findViewById(R.id.list_name);
                TextView txt3 = (TextView) view.findViewById(R.id.list_code);

                // The code comes from the row's list_code view, which is bound to each group's
                // mng_code.
                selected_menu_group_code = txt3.getText().toString();

                posDB.execSQL("update t_setting set set_menu_group = ? ; ", new Object[]{selected_menu_group_code});


                alertD.dismiss();
                setResult(8866);
                finish();

            }

        };

        itemList.setOnItemClickListener(list_itemClickListener1);

        alertD.show();

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectMenuGroupCustomListener(alertD, promptView));


    }

    /**
     * Handles the menu-group dialog's close button by cancelling the dialog.
     */
    class SelectMenuGroupCustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public SelectMenuGroupCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_close:

                    dialog.cancel();

                    break;
            }
        }
    }

    /**
     * Represents one table on the plan: a DrawView for the shape and a centred TextView for the
     * name, both added to frameLayoutParent at the table's position. It keeps the name, shape,
     * size and selection flag, and passes colour and selection changes on to the DrawView.
     */
    public class floor_plan_object {
        String object_name;
        String object_shape;
        String object_id;
        String object_size;
        DrawView imageView;
        TextView textView;
        boolean is_selected = false;
        int object_x, object_y, object_width, object_height;

        /**
         * Choosing a table on the plan saves it at once. Every object is reset to DEFAULT, the
         * clicked one turns GREEN, and the name is written to t_cart_table. The label is then
         * updated, the picker dismissed and customer info refreshed. The reset also clears the
         * GREEN given to tables with sent orders.
         */
        public class MyOnClickListener implements View.OnClickListener {

            String this_click_object_id;
            String this_click_object_name;

            public MyOnClickListener(String this_id, String this_name) {
                this_click_object_id = this_id;
                this_click_object_name = this_name;

            }

            @Override
            public void onClick(View v) {

                for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {

                    floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
                    this_myfloor_object.changeColor("DEFAULT");

                }

                floor_plan_object this_myfloor_object = myfloor_plan_object.get(this_click_object_id);
                this_myfloor_object.changeColor("GREEN");

                current_selected_table_id = this_click_object_id;
                current_selected_table_name = this_click_object_name;

                Cursor cursor = posDB.rawQuery("select * from t_cart_table ", null);
                if (cursor != null && cursor.moveToFirst()) {
                    posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[]{current_selected_table_name});
                } else {
                    posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[]{current_selected_table_name});
                }
                cursor.close();

                selected_table.setText(current_selected_table_name);

                table_picker_alertD.dismiss();

                display_customer_info();

            }

        }

        /**
         * Adds the table's views to frameLayoutParent, so select_table must already have set that
         * layout. Both views share one 150 by 150 layout box at (x, y), whatever width and height
         * are passed, and the drawing inside that box is sized by this_size.
         */
        public void setup(int width, int height, int x, int y, String this_item_id, String this_item_name, String this_shape, String this_size) {

            object_x = x;
            object_y = y;
            object_width = 150;
            object_height = 150;

            object_id = this_item_id;
            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;
            is_selected = false;

            imageView = new DrawView(getApplicationContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);

            imageView.setup_draw(object_width, object_height, 0, 0, object_name, object_shape, object_size);

            MyOnClickListener MyOnClickListener = new MyOnClickListener(object_id, object_name);
            imageView.setOnClickListener(MyOnClickListener);

            // The width and height passed in are set on the params first, then replaced by the
            // fixed 150 before either view is added.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = object_x;
            params.topMargin = object_y;
            params.width = object_width;
            params.height = object_height;

            frameLayoutParent.addView(imageView, params);
            textView = new TextView(getApplicationContext());
            textView.setText(this_item_name);
            textView.setGravity(Gravity.CENTER);
            textView.setWidth(width);
            textView.setHeight(height);

            frameLayoutParent.addView(textView, params);


        }

        /**
         * Stores the flag and has the DrawView draw or drop the selection ring.
         */
        public void set_selection(Boolean this_selection_status) {
            is_selected = this_selection_status;
            imageView.set_selection_circle(is_selected);
        }

        public boolean get_selection() {
            return is_selected;
        }

        /**
         * Renames the object and updates its label to match.
         */
        public void changeName(String this_name) {

            object_name = this_name;
            textView.setText(this_name);

        }

        public void changeIcon(Drawable icon_drawable) {

        }

        /**
         * Stores the shape and redraws; the DrawView only distinguishes SQUARE from every other
         * value.
         */
        public void changeShape(String this_shape) {
            Log.d("FloorObject", "Change Shape:" + this_shape);
            object_shape = this_shape;

            imageView.changeShape(object_shape);
            imageView.invalidate();
        }

        /**
         * Passes the size to the DrawView, which resizes the drawing within the same fixed box.
         */
        public void changeSize(String this_size) {

            object_size = this_size;
            imageView.changeSize(object_size);
            imageView.invalidate();

        }

        /**
         * Sets the DrawView gradient for the code. The label text becomes color_black for DEFAULT
         * and color_white for GREEN, RED and YELLOW; any other code leaves the text colour as it
         * was.
         */
        public void changeColor(String color_code) {
            imageView.changeDrawColor(color_code);

            int color_yellow1 = Color.parseColor("#F5AB35");
            int color_green1 = Color.parseColor("#26A65B");
            int color_red1 = Color.parseColor("#CF000F");
            int color_white = Color.parseColor("#FFFFFF");
            int color_black = Color.parseColor("#222222");

            if (color_code.equals("DEFAULT")) {
                textView.setTextColor(color_black);
            }

            if (color_code.equals("GREEN")) {
                textView.setTextColor(color_white);
            }

            if (color_code.equals("RED")) {
                textView.setTextColor(color_white);
            }

            if (color_code.equals("YELLOW")) {
                textView.setTextColor(color_white);
            }
        }

        /**
         * Removes both views from the plan; render_floor_plan calls this for each old object
         * before redrawing.
         */
        public void remove() {
            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);
        }


    }

    /**
     * Draws one table shape inside its 150 by 150 box. The size sets the shape's far corner and an
     * equal inset, which centres it: SMALL draws from 50 to 100 (50 wide), MEDIUM from 25 to 125
     * (100 wide), and LARGE from 0 to 150. SQUARE uses corners of radius 3; any other shape uses
     * radii twice the size, which rounds it into a circle.
     */
    class DrawView extends AppCompatImageView {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect;
        String object_name;
        String object_shape;
        String object_size;
        int object_x, object_y, object_width, object_height;
        /**
         * Top and bottom gradient colours, set by setup_draw and changeDrawColor.
         */
        int object_color1, object_color2;
        Canvas this_canvas;

        int object_adjust_x;
        int object_adjust_y;

        boolean is_selected = false;

        int color_yellow1 = Color.parseColor("#F5AB35");
        int color_yellow2 = Color.parseColor("#F39C12");

        int color_green1 = Color.parseColor("#2ECC71");
        int color_green2 = Color.parseColor("#16A085");

        int color_red1 = Color.parseColor("#F22613");
        int color_red2 = Color.parseColor("#CF000F");

        int color_default1 = Color.parseColor("#eaeaea");
        int color_default2 = Color.parseColor("#BDC3C7");
        int color_black = Color.parseColor("#000000");
        int color_shadow = Color.parseColor("#cc000000");


        /**
         * Gradient pair for the selection ring drawn behind a selected table.
         */
        int object_color_selected1 = Color.parseColor("#86E2D5");
        int object_color_selected2 = Color.parseColor("#86E2D5");


        public DrawView(Context context) {

            super(context);
        }

        DrawView(Context context, AttributeSet attrs) {

            super(context, attrs);
        }

        DrawView(Context context, AttributeSet attrs, int defStyle) {

            super(context, attrs, defStyle);
        }

        /**
         * Records name, shape and size, sets the box geometry for SMALL, MEDIUM or LARGE, and
         * starts with the default colours. An unknown size leaves the geometry at zero until
         * changeSize sets it.
         */
        public void setup_draw(int width, int height, int x, int y, String this_item_name, String this_shape, String this_size) {

            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;

            object_x = x;
            object_y = y;

            if (this_size.equals("SMALL")) {
                object_width = 100;
                object_height = 100;

                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if (this_size.equals("MEDIUM")) {
                object_width = 125;
                object_height = 125;

                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if (this_size.equals("LARGE")) {
                object_width = 150;
                object_height = 150;

                object_adjust_x = 0;
                object_adjust_y = 0;
            }

            //default color
            object_color1 = color_default1;
            object_color2 = color_default2;


        }

        /**
         * A selected table draws the selection gradient over the full shape, then its own gradient
         * inset by 6 on each side, which leaves a ring 6 wide. An unselected table draws only its
         * own gradient. Each gradient runs top to bottom over object_height and mirrors beyond it.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            this_canvas = canvas;

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));

            // selected: outer ring in selection color, then inner fill
            if (is_selected) {

                if (object_shape.equals("SQUARE")) {
                    rect = new RectF(object_x + object_adjust_x, object_y + object_adjust_y, object_x + object_width, object_y + object_height);
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                } else {

                    rect = new RectF(object_x + object_adjust_x, object_y + object_adjust_y, object_x + object_width, object_y + object_height);
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if (object_shape.equals("SQUARE")) {
                    rect = new RectF(object_x + object_adjust_x + 6, object_y + object_adjust_y + 6, object_x + object_width - 6, object_y + object_height - 6);
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                } else {
                    rect = new RectF(object_x + object_adjust_x + 6, object_y + object_adjust_y + 6, object_x + object_width - 6, object_y + object_height - 6);
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);
                }

            } else {

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if (object_shape.equals("SQUARE")) {
                    rect = new RectF(object_x + object_adjust_x, object_y + object_adjust_y, object_x + object_width, object_y + object_height);
                    this_canvas.drawRoundRect(rect, 3, 3, paint);
                } else {
                    rect = new RectF(object_x + object_adjust_x, object_y + object_adjust_y, object_x + object_width, object_y + object_height);
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);
                }
            }

            Log.d("FloorObject", "Finish Draw");

        }


        /**
         * Sets the ring flag and requests a redraw.
         */
        public void set_selection_circle(boolean this_selection) {
            is_selected = this_selection;
            invalidate();
        }

        public void changeShape(String this_shape) {

            Log.d("FloorObject", "Change Shape2:" + this_shape);
            object_shape = this_shape;

            invalidate();
        }

        /**
         * Uses the same size table as setup_draw, followed by a redraw; an unknown size keeps the
         * previous geometry.
         */
        public void changeSize(String this_size) {

            object_size = this_size;

            if (object_size.equals("SMALL")) {
                object_width = 100;
                object_height = 100;

                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if (object_size.equals("MEDIUM")) {
                object_width = 125;
                object_height = 125;

                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if (object_size.equals("LARGE")) {
                object_width = 150;
                object_height = 150;

                object_adjust_x = 0;
                object_adjust_y = 0;
            }

            invalidate();
        }

        /**
         * Maps DEFAULT, GREEN, RED and YELLOW to their gradient pairs and redraws; any other code
         * keeps the current colours.
         */
        public void changeDrawColor(String color_code) {
            //default color
            if (color_code.equals("DEFAULT")) {
                object_color1 = color_default1;
                object_color2 = color_default2;

            }

            if (color_code.equals("GREEN")) {
                object_color1 = color_green1;
                object_color2 = color_green2;
            }

            if (color_code.equals("RED")) {
                object_color1 = color_red1;
                object_color2 = color_red2;
            }
            if (color_code.equals("YELLOW")) {

                object_color1 = color_yellow1;
                object_color2 = color_yellow2;
            }
            invalidate();

        }


    }

    /**
     * Pairs each display-message kind with a DSData data type and a model code. dataModelCode
     * keeps only the bits that the type's typeCode and the model code have in common.
     */
    public enum DataModel {
        RESULT(DSData.DataType.DATA, 17),
        NORMOL(DSData.DataType.DATA, 33),
        TEXT(DSData.DataType.CMD, 49),
        TEXT_SINGLE(DSData.DataType.CMD, 49),
        FILE(DSData.DataType.FILE, 65),
        APK(DSData.DataType.CMD, 81),
        OTA(DSData.DataType.CMD, 97),
        IMAGE(DSData.DataType.CMD, 113),
        IMAGES(DSData.DataType.CMD, 114),
        VIDEO(DSData.DataType.CMD, 129),
        AUDIO(DSData.DataType.CMD, 145),
        READ_BRIGHTNESS(DSData.DataType.CMD, 257),
        SET_BRIGHTNESS(DSData.DataType.CMD, 273),
        SHUTDOWN(DSData.DataType.CMD, 289),
        SCREEN_UNLOCK(DSData.DataType.CMD, 305),
        QRCODE(DSData.DataType.CMD, 321),
        GET_SECOND_SCREEN_DATA(DSData.DataType.CMD, 337),
        SET_MUSIC_VOLUME(DSData.DataType.CMD, 353),
        OPEN_APP(DSData.DataType.CMD, 369),
        REBOOT(DSData.DataType.CMD, 385),
        SHOW_IMG_WELCOME(DSData.DataType.CMD, 401),
        SHOW_IMG_LIST(DSData.DataType.CMD, 513),
        CLEAN_FILES(DSData.DataType.CMD, 518);

        DSData.DataType dataType;
        int modelCode;
        int dataModelCode;

        DataModel(DSData.DataType type, int code) {
            dataType = type;
            modelCode = code;
            dataModelCode = dataType.typeCode & modelCode;
        }
    }

    /**
     * Wrapper that Gson serializes for the secondary screen, with the message text in data and its
     * kind in dataModel. The field type is f_pos.DataModel, not the enum declared above.
     */
    public class Data {
        public String data;
        public f_pos.DataModel dataModel;
    }

}
