/*
 * Runs the order-entry screen. It loads settings and the active user from the local pkopitiam_db
 * database and builds one product tab per active category, or a single ALL tab. It lists the cart
 * from t_cart with its tax and service-charge totals and mirrors those totals to whichever
 * customer displays the settings enable. Choosing a table goes through a digit keypad or a drawn
 * floor plan, and either way the choice is written to the one-row t_cart_table. Sending an order
 * copies the cart into header, item and child tables of pkopitiam_transaction_db under the next
 * order number from t_setting, empties the cart, and queues kitchen tickets for every network and
 * Bluetooth printer code the items name. Both databases are opened in onCreateView and closed in
 * onDestroy, and the settings fields read in onCreateView must be filled before display_cart or
 * send_order_now compare them.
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
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.io.UnsupportedEncodingException;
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
 * Acts as both tab host and callback target. The pos_tab_content pages it creates can reach it
 * through the call_refresh_cart and call_added_product interfaces. The T2-screen and menu-group
 * paths cast getActivity() to MainActivity, so those paths need that activity as host.
 */
public class f_pos extends Fragment implements pos_tab_content.call_refresh_cart, pos_tab_content.call_added_product{
    ListView cartList;
    TextView textView_total_amount,textView_total_gst,textView_total_service_charge,textView_gst_amount;
    /**
     * posDB holds settings, catalogue, floor plan and the working cart; tranDB holds sent orders
     * and their lines. Both are opened in onCreateView and closed in onDestroy, so any method that
     * queries them must run between those two calls.
     */
    SQLiteDatabase posDB, tranDB;
    FrameLayout product_framelayout;
    ProgressDialog pDialog;

    TextView selected_table,plan_selected_table_display;

    /**
     * Settings copied from the first t_setting row in onCreateView. Those without an initial value
     * stay null if that table is empty, and many later equals calls on them expect the row to
     * exist.
     */
    String set_open_drawer = "",set_gst,set_gst_computation,set_operation_mode,set_quick_mode,set_sunmi_feature,set_order_category_mode;
    /**
     * Tab count, set from mytablist.size() before the pager adapter is attached and returned by
     * MyAdapter.getCount. Being static, it is shared by every instance of this fragment, so the
     * most recently built view decides the count.
     */
    public static int int_items = 0 ;
    public TabLayout tabLayout ;
    public ViewPager viewPager ;
    /**
     * set_special_password gates the drawer button: empty opens the drawer at once, any other
     * value must be typed first. An empty set_pdisplay_address turns off the pdisplay push in
     * display_cart. pdisplay_item, pdisplay_summary and pdisplay_text are rebuilt by each
     * display_cart call.
     */
    String set_pdisplay_address,pdisplay_item,pdisplay_summary,pdisplay_text,active_user_full_name,active_user_name = "",set_special_password = "";
    /**
     * Discount percentage of the first t_cart_customer row, refreshed by display_customer_info and
     * reset to 0.00 when no row can be read.
     */
    Double customer_discount = 0.0;
    /**
     * Whole-number percentages from t_setting; every use divides by 100, so a stored 6 becomes a
     * factor of 0.06.
     */
    float set_gst_percentage = 0;
    float set_service_charge_percentage = 0;
    /**
     * HEADER makes the service charge a percentage of the cart's pre-tax sum; any other value
     * keeps the summed per-line crt_total_service_charge.
     */
    String set_service_charge_computation = "";
    /**
     * Set by send_order_now to local time as year-MM-dd HH:mm:ss followed by one space, and stored
     * as created_date and modified_date on every row of that order.
     */
    String this_time_stamp = "";
    /**
     * An empty selected_menu_group_code means every active category gets a tab; select_menu_group
     * writes a new value here and into t_setting.set_menu_group.
     */
    String set_sunmi_vice_screen = "",selected_menu_group_code="",set_service_charge_subjected_to_tax="",set_service_charge_default_to_all_item="",set_tax_name = "",set_company_name = "";
    /**
     * Created and initialised only when set_sunmi_vice_screen is YES. Otherwise it stays null,
     * which is why the send in display_sunmi_vice_screen_cart_list checks it before use.
     */
    DSKernel mDSKernel;
    send_pdisplay_data mysend_pdisplay_data;
    String current_selected_floor = "";
    floor_plan_object floor_plan_object1,floor_plan_object2;
    /**
     * Kept as a field because the floor-plan tap listener dismisses it directly. It refers to the
     * dialog built by the latest TABLE_SERVICE call of select_table.
     */
    AlertDialog table_picker_alertD;
    /**
     * imageView_main and frameLayoutParent come from the floor-plan prompt. render_floor_plan and
     * floor_plan_object add and remove table views inside frameLayoutParent, so select_table must
     * set both before any floor is rendered.
     */
    ImageView imageView_main;
    private FrameLayout frameLayoutParent;
    /**
     * Maps table id to its drawn object for the floor currently shown. render_floor_plan removes
     * every entry's views and replaces the whole map, and the tap listener recolours tables
     * through it.
     */
    Map<String,floor_plan_object> myfloor_plan_object = new HashMap<String, floor_plan_object>();
    /**
     * current_selected_table_name is the pending table choice. It is loaded from t_cart_table when
     * a picker opens, edited by the keypad or a floor-plan tap, and saved to t_cart_table on
     * confirm or tap.
     */
    String current_selected_table_id = "" ,current_selected_table_name = "";
    /**
     * Distinct printer codes for the order being sent. send_order_now clears and refills both
     * lists before printing, skipping empty codes and duplicates, so two items for the same
     * kitchen printer give one ticket.
     */
    List<String> printer_code_list = new ArrayList<String>();
    List<String> bt_printer_code_list = new ArrayList<String>();
    TabLayout myTabLayout;
    String set_sunmi_t2_vice_screen = "";
    /**
     * Copy of the order number handed on to the Bluetooth print thread in send_order_now.
     */
    Long lastId_for_bt_printer = 0L;
    /**
     * Written from the Bluetooth print thread with the code of the printer it is handling at that
     * moment.
     */
    String this_bt_printer_code="";
    /**
     * One entry per tab, each a map with code and name keys; MyAdapter builds the pages and titles
     * from it by position. map is a scratch entry reused while the list is filled.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String,String> map = new HashMap<String, String>();
    /**
     * Returns a fresh instance; the context argument is not passed on.
     */
    public static Fragment newInstance(Context context) {
        return new f_pos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_pos, null);
        // Opens or creates both private databases each time the view is built. Every query in this
        // class assumes its tables already exist in them.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        myTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        cartList = (ListView) view.findViewById(R.id.cartList);
        textView_total_service_charge= (TextView) view.findViewById(R.id.txt_total_service_charge);
        textView_total_amount = (TextView) view.findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView) view.findViewById(R.id.txt_total_gst);
        textView_gst_amount = (TextView) view.findViewById(R.id.textView_gst_amount);
        selected_table = (TextView) view.findViewById(R.id.txt_table);
        product_framelayout = (FrameLayout) view.findViewById(R.id.product_framelayout);
        // Only the first settings row is read; with no row the setting fields keep their initial
        // values.
        final Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            set_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            set_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode"));
            set_special_password = cursor.getString(cursor.getColumnIndex("set_special_password"));
            set_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"))+0.0f;
            set_service_charge_percentage= cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"))+0.0f;
            set_pdisplay_address = cursor.getString(cursor.getColumnIndex("set_pdisplay_address"));
            set_quick_mode = cursor.getString(cursor.getColumnIndex("set_quick_mode"));
            set_sunmi_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen"));
            set_sunmi_feature = cursor.getString(cursor.getColumnIndex("set_sunmi_feature"));
            set_order_category_mode = cursor.getString(cursor.getColumnIndex("set_order_category_mode"));
            // set_menu_group supplies the stored menu-group filter that the category tabs below
            // are built from.
            selected_menu_group_code = cursor.getString(cursor.getColumnIndex("set_menu_group"));
            set_service_charge_subjected_to_tax = cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_service_charge_computation = cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
            set_service_charge_default_to_all_item = cursor.getString(cursor.getColumnIndex("set_service_charge_default_to_all_item"));
            set_tax_name = cursor.getString(cursor.getColumnIndex("set_tax_name"));
            set_sunmi_t2_vice_screen= cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor.close();
        Log.d("Selected Menu Group: ", selected_menu_group_code);
        // The first t_user_active row names the user recorded as orh_user_name on sent orders;
        // with no row active_user_name stays empty.
        final Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name= cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name= cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        //setting mode Swipe, meaning there will be category list at pos page
        if (set_order_category_mode.equals("SWIPE")) {
            myTabLayout.setVisibility(View.VISIBLE);

            Cursor c;
            // With no menu group every ACTIVE category becomes a tab; otherwise only those of the
            // chosen group. The *1 in the ORDER BY sorts cat_sorting numerically, so 2 comes
            // before 10 even when the values are stored as text.
            if (selected_menu_group_code.equals("")){
                c = posDB.rawQuery("SELECT * FROM t_category    where cat_status = 'ACTIVE'     order by cat_sorting*1 ", null);

            }else{
                c = posDB.rawQuery("SELECT * FROM t_category    where cat_status = 'ACTIVE'     and cat_menu_group_code = ?    order by cat_sorting*1 ", new String[]{selected_menu_group_code});

            }
            // An empty result adds no tab, leaving int_items at 0 and the pager with no pages.
            if (c != null && c.getCount() > 0) {
                int hcode = c.getColumnIndex("cat_code");
                int hname = c.getColumnIndex("cat_name");
                c.moveToFirst();
                // Each category row adds one map with its code and name, which MyAdapter turns
                // into one page and one tab title in the same order.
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
        }else {//else process to setup Select All action at pos page
            // Without SWIPE the tab strip is hidden and one page with code ALL is created;
            // pos_tab_content receives ALL as its category code.
            myTabLayout.setVisibility(View.GONE);
            map = new HashMap<>();
            map.put("code", "ALL");
            map.put("name", "ALL");
            mytablist.add(map);
        }

        // Each cart row carries its crt_id in the list_pdt_id view, filled from the id key in
        // display_cart. Tapping a row opens form_cart for that line, and onResume redraws the cart
        // on return.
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
        // Opens the menu-group picker; a pick is saved to t_setting and MainActivity is asked to
        // rebuild the order screen.
        ImageButton btn_select_menu_group = (ImageButton) view.findViewById(R.id.btn_select_menu_group);
        btn_select_menu_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_menu_group();
            }
        });
        // Opens the picker that matches set_operation_mode; other modes do nothing.
        ImageButton btn_select_table = (ImageButton) view.findViewById(R.id.btn_select_table);
        btn_select_table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_table();
            }
        });
        ImageButton btn_open_drawer = (ImageButton) view.findViewById(R.id.btn_open_drawer);
        btn_open_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no special password set the drawer opens straight away; otherwise the
                // password prompt must be answered correctly first.
                if (set_special_password.equals("")) {
                    open_drawer();
                }else{
                    access_special_module(v);
                }
            }
        });
        if (set_open_drawer.equals("YES")) {
            btn_open_drawer.setVisibility(View.GONE);
        }else{
            btn_open_drawer.setVisibility(View.GONE);
        }


        // Opens select_product; cart changes made there show up when onResume calls display_cart
        // on return.
        ImageButton btn_add_product = (ImageButton) view.findViewById(R.id.btn_add_product);
        btn_add_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_add_product = new Intent(v.getContext(), select_product.class);
                startActivity(act_add_product);
            }
        });
        ImageButton btn_send = (ImageButton) view.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending requires a table name; send_order_now refuses an empty cart.
                if (selected_table.getText().toString().equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Table not Selected", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }else{
                    send_order();
                }
            }
        });
        ImageButton btn_checkout = (ImageButton) view.findViewById(R.id.btn_checkout);
        btn_checkout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // The check reads the total text that display_cart formatted, so a cart whose
                  // lines total exactly 0.00 is also refused.
                  if (textView_total_amount.getText().toString().equals("0.00")) {
                      Toast toast = Toast.makeText(getActivity(), "Nothing to Send", Toast.LENGTH_SHORT);
                      toast.setGravity(Gravity.CENTER, 0, 10);
                      toast.show();
                  } else {
                      // CART_LIST tells form_checkout to work from the current cart.
                      Intent act_open_entry = new Intent(getContext(), form_checkout.class);
                      act_open_entry.putExtra("checkout_mode", "CART_LIST");
                      startActivity(act_open_entry);
                  }
              }
          });

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // int_items must be set before setAdapter, because MyAdapter.getCount returns it.
        int_items = mytablist.size();

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // An offscreen limit equal to the tab count keeps every category page alive instead of
        // rebuilding pages as the user swipes.
        viewPager.setOffscreenPageLimit(int_items);
        // Linking the tabs is posted to the TabLayout's message queue, so it runs after this setup
        // has finished and the pager already has its adapter.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        viewPager.addOnPageChangeListener(ViewPagerlistener);

        int current_screen_orientation;
        current_screen_orientation = getScreenOrientation();
        if (String.valueOf(current_screen_orientation).equals("2")){
        }
        // The kernel connects in the background; mConnCallback sends the video once the connection
        // is up.
        if (set_sunmi_vice_screen.equals("YES")) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(getActivity(), mConnCallback);
        }
            // The first draw pushes totals to any enabled display, and display_customer_info
            // inserts the default CASH customer if none exists.
            display_cart();
        display_customer_info();
        return view;
    }

    @Override
    public void inform_product_added(String product_text){
        Snackbar snackbar = Snackbar.make(product_framelayout, product_text + " added", Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        // The cast expects the snackbar to sit inside a CoordinatorLayout; MATCH_PARENT makes it
        // span that parent's full width.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
        params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;
        sbView.setLayoutParams(params);
        sbView.setBackgroundColor(0xAA16A085);
        snackbar.show();
    }

    @Override
    public void refresh_cart(){
        display_cart();
        display_customer_info();
    }


    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
    }

    /**
     * Maps the current configuration to 1 for portrait, 2 for landscape and 0 for anything else.
     */
    public int getScreenOrientation() {
        int orientation;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 1;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 2;
        } else {
            orientation = 0;
        }
        return orientation;
    }

    @Override
    public void onResume() {
        super.onResume();
        display_cart();
        display_customer_info();
    }

    /**
     * Refreshes the table label from t_cart_table, makes sure a customer row exists and reloads
     * customer_discount. With an empty t_cart_table the label keeps whatever text it already had.
     */
    public void display_customer_info() {
        final Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
        if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
            selected_table.setText(cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")));
        }
        cursor_this_table.close();

        String Query = "select * from t_cart_customer  ";
        final Cursor cursor_cart_customer = posDB.rawQuery(Query, null);
        // When t_cart_customer is empty the CASH / Cash Sales row with a 0 discount is inserted,
        // so later reads always find a customer.
        if (!(cursor_cart_customer.getCount() > 0)) {//if no customer yet, use default cash sale customer
            cursor_cart_customer.close();
            posDB.execSQL("INSERT INTO t_cart_customer (ctc_code,ctc_name,ctc_gst_no,ctc_discount_percentage,ctc_address_billing,ctc_address_delivery)  VALUES  ('CASH','Cash Sales','','0','','' );");

        }
        cursor_cart_customer.close();


        final Cursor cursor = posDB.rawQuery("select * from t_cart_customer ", null);
        if (cursor != null && cursor.moveToFirst()) {
            customer_discount = cursor.getDouble(cursor.getColumnIndex("ctc_discount_percentage"));
        }else{
            customer_discount = 0.00;
        }
        cursor.close();
    }

    /**
     * Rebuilds the cart list and all totals from t_cart, then pushes the same figures to the
     * pdisplay address, the T2 screen and the vice screen as enabled. Row values are read as text
     * and parsed with Float.valueOf, so every numeric cart column must hold a parseable number.
     */
    public void display_cart() {
        pdisplay_item = "";
        // Running sums over every cart line; in HEADER modes the service charge and tax are
        // replaced afterwards by percentages of sum_before_gst_amount.
        float sum_service_charge = 0, sum_amount = 0, sum_before_gst_amount = 0, sum_gst = 0;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        final Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
        if (c != null && c.getCount() > 0) {
            int hcrt_id = c.getColumnIndex("crt_id");
            int hcrt_name = c.getColumnIndex("crt_product_name");
            int hcrt_code = c.getColumnIndex("crt_product_code");
            int hcrt_barcode = c.getColumnIndex("crt_product_barcode");
            int hcrt_quantity = c.getColumnIndex("crt_quantity");
            int hcrt_uom = c.getColumnIndex("crt_uom");
            int hcrt_unit_price = c.getColumnIndex("crt_price");
            int hcrt_total_amount = c.getColumnIndex("crt_total_amount");
            int hcrt_service_charge = c.getColumnIndex("crt_total_service_charge");

            c.moveToFirst();
            // Loop through all Results
            if (c != null) {
                do {
                    String id = c.getString(hcrt_id);
                    String name = c.getString(hcrt_name);
                    String code = c.getString(hcrt_code);
                    String barcode = c.getString(hcrt_barcode);
                    String quantity = c.getString(hcrt_quantity);
                    String uom = c.getString(hcrt_uom);
                    String amount = c.getString(hcrt_total_amount);
                    String unit_price = c.getString(hcrt_unit_price);
                    String service_charge = c.getString(hcrt_service_charge);

                    // Put these variables into your map

                    map = new HashMap<String, String>();
                    // These keys must match the from-array of the SimpleAdapter below, which binds
                    // each one to a TextView in row_cart.
                    map.put("id", id);
                    map.put("code", code);
                    map.put("name", name);
                    map.put("barcode", barcode);
                    // Quantity and unit show together, e.g. 2 and CUP give 2 CUP.
                    map.put("quantity", quantity + " " + uom);
                    map.put("amount", String.format("%.2f", Float.valueOf(amount)));
                    map.put("unit_price", String.format("%.2f", Float.valueOf(unit_price)));
                    map.put("service_charge", String.format("%.2f", Float.valueOf(service_charge)));

                    String this_addon_name = "";
                    // Each add-on of this line adds a row like ' + Egg x 2' to the remark text.
                    Cursor c_cart_addon = posDB.rawQuery("select * from t_cart_addon where crd_crt_id = ? ; ", new String[]{id});
                    if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                        c_cart_addon.moveToFirst();
                        if (c_cart_addon != null) {
                            do {
                                this_addon_name = this_addon_name + " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_addon_name")) + " x " + c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_quantity")) + "\n";

                            } while (c_cart_addon.moveToNext());
                        }
                    }
                    c_cart_addon.close();


                    String this_instruction_name = "";
                    // Each instruction of this line adds a row starting with ' * '.
                    Cursor c_cart_instruction = posDB.rawQuery("select * from t_cart_instruction where  cri_crt_id = ? ; ", new String[]{id});
                    if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {
                        c_cart_instruction.moveToFirst();
                        if (c_cart_instruction != null) {
                            do {
                                this_instruction_name = this_instruction_name + " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("cri_instruction_name")) + "\n";

                            } while (c_cart_instruction.moveToNext());
                        }
                    }
                    c_cart_instruction.close();


                    String string_other = "";
                    // A positive line service charge appends an Included Service Charge note after
                    // the add-ons and instructions.
                    if (c.getFloat(hcrt_service_charge)>0){
                        string_other = string_other + this_addon_name + this_instruction_name + "\nIncluded Service Charge: " + String.valueOf(c.getFloat(hcrt_service_charge));
                    }else {
                        string_other = string_other + this_addon_name + this_instruction_name;
                    }

                    // A non-empty order remark goes last, on its own line.
                    if (!c.getString(c.getColumnIndex("crt_order_remark")).equals("")){
                        string_other = string_other + "\n" + c.getString(c.getColumnIndex("crt_order_remark"));
                    }
                    map.put("other", string_other);
                    // Add your values to your `ArrayList`
                    mylist.add(map);
                    // Line figures accumulate before the mode-specific totals below; four lines of
                    // 5.00 each bring sum_amount to 20.00.
                    sum_service_charge = sum_service_charge+Float.valueOf(c.getString(hcrt_service_charge));
                    sum_gst = sum_gst + Float.valueOf(c.getString(c.getColumnIndex("crt_gst_amount")));
                    sum_before_gst_amount = sum_before_gst_amount + Float.valueOf(c.getString(c.getColumnIndex("crt_total_before_gst")));
                    sum_amount = sum_amount + Float.valueOf(c.getString(hcrt_total_amount));
                    // Builds one item element of the pdisplay XML per line, e.g. <item>
                    // <code>C1</code> <name>Coffee</name> <quantity>2 CUP</quantity>
                    // <price>6.00</price></item>, where price is the line total.
                    pdisplay_item = pdisplay_item + "<item> <code>" + code + "</code> <name>" + name + "</name> <quantity>" + quantity + " " + uom +"</quantity> <price>" + String.format("%.2f", Float.valueOf(amount)) +"</price></item>";
                    Log.d("PDisplayItem", pdisplay_item);
                } while (c.moveToNext());
            }


        }
        c.close();
        // Each cart row shows id, code, name, amount, quantity, remark, unit price and service
        // charge in the matching row_cart views.
        SimpleAdapter cartListAdapter = new SimpleAdapter(getActivity(),
                mylist, R.layout.row_cart, new String[]{"id", "code", "name", "amount", "quantity", "other", "unit_price","service_charge"}, new int[]{R.id.list_pdt_id,
                R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark, R.id.list_pdt_unit_price, R.id.list_pdt_service_charge});

        cartList.setAdapter(cartListAdapter);
        // With tax on, HEADER recomputes tax, and also the service charge if its own setting is
        // HEADER, from the pre-tax sum; any other computation shows the per-line sums. Example,
        // HEADER with 6% tax, 10% service charge and 100.00 pre-tax: service 10.00, tax 6.00,
        // total 116.00.
        if (set_gst.equals("YES")) {
            if (set_gst_computation.equals("HEADER")) {

                // The tax label shows the configured tax name only in HEADER mode.
                textView_gst_amount.setText(set_tax_name);
                if (set_service_charge_computation.equals("HEADER")){
                    sum_service_charge=sum_before_gst_amount*(set_service_charge_percentage/100);
                }
                // Tax is taken on the pre-tax sum alone, never on the service charge, whatever
                // set_service_charge_subjected_to_tax holds.
                sum_gst = sum_before_gst_amount * (set_gst_percentage/100);
                sum_amount = sum_before_gst_amount+sum_gst+sum_service_charge;
                textView_total_service_charge.setText(String.format("%.2f", roundTwoDecimals(sum_service_charge)));
                textView_total_gst.setText(String.format("%.2f", roundTwoDecimals(sum_gst)));
                textView_total_amount.setText(String.format("%.2f", roundTwoDecimals(sum_amount)));
            }else{
                // Per-line mode shows the summed crt columns unchanged.
                textView_total_service_charge.setText(String.format("%.2f", roundTwoDecimals(sum_service_charge)));
                textView_total_gst.setText(String.format("%.2f", roundTwoDecimals(sum_gst)));
                textView_total_amount.setText(String.format("%.2f", roundTwoDecimals(sum_amount)));
            }
        }else{
            // Without tax, a HEADER service charge replaces the shown service charge and is added
            // on top of the sum of line totals.
            if (set_service_charge_computation.equals("HEADER")){
                // E.g. 10% on a 50.00 pre-tax sum gives 5.00, so line totals adding to 50.00 show
                // a total of 55.00.
                sum_service_charge=sum_before_gst_amount*(set_service_charge_percentage/100);
                sum_amount = sum_amount + sum_service_charge;
            }
            textView_total_service_charge.setText(String.format("%.2f", roundTwoDecimals(sum_service_charge)));
            textView_total_gst.setText(String.format("%.2f", roundTwoDecimals(sum_gst)));
            textView_total_amount.setText(String.format("%.2f", roundTwoDecimals(sum_amount)));
            // Without tax both the tax label and its value are hidden.
            textView_gst_amount.setVisibility(View.GONE);
            textView_total_gst.setVisibility(View.GONE);
        }

        // The pdisplay push runs only when an address is configured. The summary reports payment
        // and change as 0.00, since nothing is paid yet, and every redraw hands the XML to a new
        // send_pdisplay_data task.
        if (!set_pdisplay_address.equals("")) {
            pdisplay_summary = "<summary> <before_tax_total>" + String.format("%.2f", roundTwoDecimals(sum_before_gst_amount)) + "</before_tax_total> <service_charge>" + String.format("%.2f", roundTwoDecimals(sum_service_charge)) + "</service_charge> <tax>" + String.format("%.2f", roundTwoDecimals(sum_gst)) + "</tax> <total>" + String.format("%.2f", roundTwoDecimals(sum_amount)) + "</total> <payment>0.00</payment> <change>0.00</change></summary>";
            pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item + "</data>";
            mysend_pdisplay_data = new send_pdisplay_data(getContext(), pdisplay_text);
            mysend_pdisplay_data.execute();
        }
        // All four figures go to the T2 screen already rounded and formatted with two decimals.
        if (set_sunmi_t2_vice_screen.equals("YES")) {
        display_sunmi_t2_vice_screen_cart_list(String.format("%.2f", roundTwoDecimals(sum_before_gst_amount)),String.format("%.2f", roundTwoDecimals(sum_service_charge)),String.format("%.2f", roundTwoDecimals(sum_gst)),String.format("%.2f", roundTwoDecimals(sum_amount)));
        }
        // Called every time; the method itself does nothing unless the vice screen setting is YES.
        display_sunmi_vice_screen_cart_list();
    }

    /**
     * Forwards the four formatted totals to MainActivity, so this path requires the host activity
     * to be MainActivity.
     */
    public void display_sunmi_t2_vice_screen_cart_list(String before_tax_amount,String service_charge_amount,String tax_amount,String total_amount) {
        ((MainActivity) getActivity()).SunmiT2_vice_screens_display_cart(before_tax_amount,service_charge_amount,tax_amount,total_amount);
    }

    /**
     * Re-reads t_cart and builds the vice-screen JSON: a title with the company name, a
     * five-column head, one list row per cart line, and a KVPList with line count and total. The
     * JSON text is wrapped in a Data object tagged TEXT, serialised again with Gson and sent as a
     * DATA packet to the DSD package, but only while the kernel reports a connection.
     */
    public void display_sunmi_vice_screen_cart_list() {

        if (set_sunmi_vice_screen.equals("YES")) {
            String logTag = "PCloudDebug";
            Log.d(logTag, "sendDSDInfo_test at MainActivity");

            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long l) {
                    Log.d(logTag, "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendProcess(long l, long l1) {
                    Log.d(logTag, "onSendProcess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int i, String s) {
                    Log.d(logTag, "onSendFail at sendDSDInfo_test/MainActivity:" + s);
                }
            };

            JSONObject json_data = new JSONObject();
            JSONObject json_header = new JSONObject();

            // Header labels for the five columns; each list row fills the same param1 to param5
            // keys.
            try {
                json_header.put("param1", "No.");
                json_header.put("param2", "Product");
                json_header.put("param3", "Quantity");
                json_header.put("param4", "Price");
                json_header.put("param5", "Amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray_rows = new JSONArray();
            // crt_count counts cart lines and numbers the rows from 1; item_count adds quantities
            // read as integers.
            int crt_count = 0, item_count = 0;
            double total_amount = 0;

            String crt_id, crt_name, crt_code, crt_barcode, crt_quantity, crt_uom, crt_price, crt_amount = "";

            final Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
            if (c != null && c.getCount() > 0) {
                int hcrt_id = c.getColumnIndex("crt_id");
                int hcrt_name = c.getColumnIndex("crt_product_name");
                int hcrt_code = c.getColumnIndex("crt_product_code");
                int hcrt_barcode = c.getColumnIndex("crt_product_barcode");
                int hcrt_quantity = c.getColumnIndex("crt_quantity");
                int hcrt_uom = c.getColumnIndex("crt_uom");
                int hcrt_price = c.getColumnIndex("crt_price");
                int hcrt_total_amount = c.getColumnIndex("crt_total_amount");

                c.moveToFirst();
                // Loop through all Results
                if (c != null) {

                    do {
                        crt_count = crt_count + 1;
                        item_count = item_count + c.getInt(c.getColumnIndex("crt_quantity"));

                        crt_id = c.getString(hcrt_id);
                        crt_name = c.getString(hcrt_name);
                        crt_code = c.getString(hcrt_code);
                        crt_barcode = c.getString(hcrt_barcode);
                        crt_quantity = c.getString(hcrt_quantity);
                        crt_uom = c.getString(hcrt_uom);
                        crt_price = String.format("%.2f", Double.valueOf(c.getString(hcrt_price)));
                        crt_amount = String.format("%.2f", Double.valueOf(c.getString(hcrt_total_amount)));
                        // total_amount is the plain sum of crt_total_amount, so it leaves out any
                        // HEADER-mode service charge or tax that display_cart adds.
                        total_amount = total_amount + c.getDouble(hcrt_total_amount);

                        JSONObject json_this_row = new JSONObject();
                        try {
                            json_this_row.put("param1", crt_count);
                            json_this_row.put("param2", crt_name);
                            json_this_row.put("param3", crt_quantity + " " + crt_uom);
                            json_this_row.put("param4", crt_price);
                            json_this_row.put("param5", crt_amount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArray_rows.put(json_this_row);
                    }
                    while (c.moveToNext());
                }
            }
            c.close();

            try {
                // Every put has its own try, so a failure on one key still lets the others be
                // written.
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
                json_data.put("flag", "true");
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
                json_bottom_data1.put("name", "Total Item: ");
                // Total Item shows the number of cart lines, not the summed quantity.
                json_bottom_data1.put("value", crt_count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data1);

            JSONObject json_bottom_data2 = new JSONObject();
            try {
                json_bottom_data2.put("name", "Total Amount: ");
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

            // The finished JSON is logged and then becomes the data string of the Data wrapper.
            final String jsonStr = json_data.toString();
            Log.d(logTag, jsonStr);

            Gson gson = new Gson();
            final Data data = new Data();//send data
            data.dataModel = DataModel.TEXT;

            data.data = jsonStr;
            // Gson writes the enum by name and the inner JSON as an escaped string, giving an
            // outer object whose dataModel is TEXT and whose data field holds the whole screen
            // JSON.
            final String dataJson = gson.toJson(data);
            // isReport(true) and the callback let the kernel report progress, success or failure,
            // which are only logged.
            final DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA).
                    recPackName(DSKernel.getDSDPackageName()).
                    data(dataJson).
                    addCallback(myISendCallback).
                    isReport(true).
                    build();
            // Without a connection the packet is dropped and nothing is retried; the next
            // display_cart builds a new one.
            if (mDSKernel != null && mDSKernel.isConnected()) {
                mDSKernel.sendData(myDataPacket);
            }
        }
    }

    /**
     * Once the vice-screen kernel connects, sends sunmivideo/video1.mp4 from external storage to
     * the DSD package, with toasts for progress, success and failure. On success the returned id
     * is kept through playSunmiVideo. Disconnects are ignored.
     */
    IConnectionCallback mConnCallback = new IConnectionCallback() {

        @Override
        public void onDisConnect() {

        }

        @Override
        public void onConnected(IConnectionCallback.ConnState connState) {
            if (mDSKernel.isConnected()) {
                // The path is fixed, so the video must sit at exactly that location on external
                // storage before the kernel connects.
                String player_video_file = Environment.getExternalStorageDirectory().getPath() + "/sunmivideo/video1.mp4";
                Log.d("ViceScreenVideoPath", player_video_file);
                Toast toast = Toast.makeText(getActivity(), "Path: " + Environment.getExternalStorageDirectory().getPath() + "/sunmivideo/video1.mp4", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
                mDSKernel.sendFile(DSKernel.getDSDPackageName(), Environment.getExternalStorageDirectory().getPath() + "/sunmivideo/video1.mp4", new ISendCallback() {
                    @Override
                    public void onSendSuccess(long l) {
                        Log.d("highsixty", "Success Send");
                        Toast toast = Toast.makeText(getActivity(), "Video Sent", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                        playSunmiVideo(l);
                    }

                    @Override
                    public void onSendProcess(long l, long l1) {
                        // A toast is raised for every progress callback of the transfer.
                        Toast toast = Toast.makeText(getActivity(), "Video Sending", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }

                    @Override
                    public void onSendFail(int i, String s) {
                        Log.d("highsixty", "发送单个文件视频和清单文件失败 ------------>" + s);
                        Toast toast = Toast.makeText(getActivity(), "Video Fail to Sent", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }

                });
            }
        }
    };

    /**
     * Every receive callback only logs; none of them changes any state.
     */
    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile file) {
            Log.d("PCloudDebug", "OnReceiveFile/MainActivity");
        }

        @Override
        public void onReceiveFiles(DSFiles dsFiles) {
            Log.d("PCloudDebug", "onReceiveFiles2/MainActivity");
        }

        @Override
        public void onReceiveData(DSData data) {
            Log.d("PCloudDebug", "onReceiveData/MainActivity");
        }

        @Override
        public void onReceiveCMD(DSData cmd) {
            Log.d("PCloudDebug", "onReceiveCMD/MainActivity");
        }
    };

    /**
     * Records the id reported for the sent video in sunmi_video_file_id.
     */
    public void playSunmiVideo(long fragmentId) {
        sunmi_video_file_id = fragmentId;
    }

    long sunmi_video_file_id;


    /**
     * Asks for the special password before opening the drawer. A match opens it; a wrong or empty
     * entry leaves it closed, and the standard AlertDialog button handling closes the prompt
     * either way. The view argument is not read.
     */
    public void access_special_module(final View view) {
        LayoutInflater li = LayoutInflater.from(getContext());
        final View promptPassword = li.inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Open Drawer").setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)

                //set listeners for dialog buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() { //listener for the OK button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog dlg = (Dialog) dialog;
                        // The field is looked up through the dialog because the prompt view was
                        // set as the dialog's content.
                        final EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);

                        if (etxtPassword.getText().toString().length() > 0) {
                            String input_pwd = etxtPassword.getText().toString();
                            if (input_pwd.equals(set_special_password)){
                                dlg.dismiss();
                                open_drawer();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { //listener for the Cancel button
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();                        //dismiss the dialog box
                    }
                })
                .create();
        myAdminDialogBox.show();
        // The dialog's buttons exist only after show(), so their colours are set afterwards.
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
    }
    /**
     * Runs print_open_drawer on the AsyncTask pool, keeping the Bluetooth connect, print and close
     * off the UI thread. I/O and null-pointer failures are only logged, so the user gets no
     * message.
     */
    public void open_drawer() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                print_open_drawer MyPrintOpenDrawer;
                MyPrintOpenDrawer = new print_open_drawer(getContext());
                try {
                    MyPrintOpenDrawer.openBT();
                    MyPrintOpenDrawer.print();
                    MyPrintOpenDrawer.closeBT();
                    Log.d("OpenDrawer", "Drawer Opened");

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shared by the three buttons of the send-order prompt and dispatches on view id: close
     * cancels, send writes a NORMAL order and send-priority a PRIORITY one, dismissing the prompt
     * once the order is written.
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
                case R.id.button_close:
                        dialog.cancel();
                    break;
                case R.id.button_send:
                    // send_order_now runs on the UI thread and returns after the database work;
                    // only the printing continues in the background.
                    send_order_now("NORMAL");
                    dialog.dismiss();
                    break;
                case R.id.button_send_priority:
                    send_order_now("PRIORITY");
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Handles close and confirm for both table pickers. Confirm stores current_selected_table_name
     * in t_cart_table, updating the existing row or inserting the first one, then refreshes the
     * label and customer info.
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
                case R.id.button_confirm:
                    {
                        final Cursor cursor = posDB.rawQuery("select * from t_cart_table ", null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The UPDATE has no WHERE clause, so every row gets the name; the code
                            // treats t_cart_table as a single-row table.
                            posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[]{current_selected_table_name});

                        } else {
                            posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[]{current_selected_table_name});
                        }
                        cursor.close();
                        // Confirming an empty keypad entry stores an empty table, which the send
                        // button refuses until a table is chosen.
                        selected_table.setText(current_selected_table_name);
                        dialog.dismiss();
                        display_customer_info();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the full-screen send prompt, which back presses and outside taps cannot close; only
     * its close, send and send-priority buttons end it, all through CustomListener.
     */
    public void send_order() {
        LayoutInflater li = LayoutInflater.from(getContext());
        final View promptView = li.inflate(R.layout.prompt_send_order, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);
        TextView title = (TextView) promptView.findViewById(R.id.textView_title1);
        title.setText("Send Order");

        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog take focus and show the soft keyboard, which the
        // next line asks to keep visible.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // The buttons are found in the inflated prompt view, so their listeners can be attached
        // after show().
        alertD.show();
        Button button_confirm = (Button) promptView.findViewById(R.id.button_send);
        button_confirm.setOnClickListener(new CustomListener(alertD, promptView));

        Button button_confirm_priority = (Button) promptView.findViewById(R.id.button_send_priority);
        button_confirm_priority.setOnClickListener(new CustomListener(alertD, promptView));


        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));
    }

    /**
     * Opens the picker that suits set_operation_mode: a digit keypad for ORDER_PROCESSING or a
     * floor plan for TABLE_SERVICE. Both start from the table stored in t_cart_table, and any
     * other mode shows nothing.
     */
    public void select_table() {
        if (set_operation_mode.equals("ORDER_PROCESSING")){
            LayoutInflater li = LayoutInflater.from(getContext());
            final View promptView = li.inflate(R.layout.prompt_select_table, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptView);
            TextView title = (TextView) promptView.findViewById(R.id.textView_title1);
            title.setText("Select Table");
            // plan_selected_table_display is shared with the digit listeners; each picker rebinds
            // it to its own prompt.
            plan_selected_table_display = (TextView) promptView.findViewById(R.id.selected_table);
            final Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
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
            // Each digit button appends its digit to the shown text and mirrors it into
            // current_selected_table_name, e.g. pressing 1 then 2 on an empty display gives table
            // 12. Nothing is saved until confirm.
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
            // Cancel clears the typed name without closing the dialog.
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plan_selected_table_display.setText("");
                    current_selected_table_name = plan_selected_table_display.getText().toString();
                }
            });


            // The keypad picker ignores back presses and outside taps; close or confirm must be
            // used.
            alertDialogBuilder.setCancelable(false);
            final AlertDialog alertD = alertDialogBuilder.create();
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            alertD.show();
            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(alertD, promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(alertD, promptView));
        }
        // Checked separately rather than as an else, but one mode string cannot match both.
        if (set_operation_mode.equals("TABLE_SERVICE")) {
            LayoutInflater li = LayoutInflater.from(getContext());
            final View promptView = li.inflate(R.layout.prompt_select_table_with_plan, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptView);
            plan_selected_table_display = (TextView) promptView.findViewById(R.id.selected_table);
            // The floor is reset, then taken from the t_table row whose name equals the stored
            // table, so the picker opens on that table's floor.
            current_selected_floor = "";
            final Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
            if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
                current_selected_table_name = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));
                plan_selected_table_display.setText(cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table")));

                final Cursor cursor_this_floor = posDB.rawQuery("select * from t_table where tbl_name = ?", new String[]{current_selected_table_name});
                if (cursor_this_floor != null && cursor_this_floor.moveToFirst()) {
                    current_selected_floor= cursor_this_floor.getString(cursor_this_floor.getColumnIndex("tbl_floor"));
                }
                cursor_this_floor.close();
            }
            cursor_this_table.close();

            frameLayoutParent = (FrameLayout) promptView.findViewById(R.id.frameLayoutParent);
            imageView_main = (ImageView) promptView.findViewById(R.id.imageView);

            //Spinner setup for floor list
            final Spinner floor_spinner = (Spinner) promptView.findViewById(R.id.floor_spinner);

            List<String> floor_list = new ArrayList<String>();
            // Floors are listed in flr_sort_key order, and the spinner shows them in the same
            // order.
            final Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key ;", null);
            if (c_floor != null && c_floor.getCount() > 0) {

                int hflr_name = c_floor.getColumnIndex("flr_name");
                c_floor.moveToFirst();
                if (c_floor != null) {
                    do {
                        // Add your values to your list
                        String floor_name = c_floor.getString(hflr_name);
                        floor_list.add(floor_name);
                        // If no floor was found, the first floor in sort order becomes the one
                        // shown.
                        if (current_selected_floor.equals("")){
                            current_selected_floor = floor_name;
                        }
                    } while (c_floor.moveToNext());
                }
            }
            c_floor.close();

            ArrayAdapter floor_list_Adapter = new ArrayAdapter(getActivity(), R.layout.simple_spinner_item_white_my, floor_list);
            floor_list_Adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
            floor_spinner.setAdapter(floor_list_Adapter);

            // Preselects that floor; an unknown name leaves the first position selected.
            if (!current_selected_floor.equals("")) {
                SelectSpinnerItemByValue(floor_spinner, current_selected_floor);
            }
            // Floor plans are drawn only from this listener. The spinner also calls it for its
            // initial selection once it is laid out, so the starting floor appears without a user
            // pick.
            floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The floor name is read from the spinner_option_text view, so the spinner
                    // item layout must contain that id.
                    TextView spinner_textview = (TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                    current_selected_floor = spinner_textview.getText().toString();
                    render_floor_plan(current_selected_floor);
                    // Redraws the image after the table views were replaced.
                    imageView_main.invalidate();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            promptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Unlike the keypad, this picker may be closed with back or an outside tap.
            alertDialogBuilder.setCancelable(true);
            table_picker_alertD = alertDialogBuilder.create();
            table_picker_alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = table_picker_alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Here the full-screen size is applied after show().
            table_picker_alertD.show();
            window.setAttributes(lp);
            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            // Confirm saves the pending name; tapping a table saves it at once through the
            // floor-plan listener without confirm.
            button_confirm.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD, promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD, promptView));
        }
    }


    /**
     * Rounds half up to two decimals by formatting and parsing back. US symbols guarantee a dot
     * separator, so Double.valueOf can parse the text whatever the device locale. Example: 0.125
     * formats as 0.13 and returns 0.13.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }
    /**
     * Parts of the current time, refreshed at the start of each send_order_now.
     */
    private int yr, mon, dy, hr, min, sec;

    /**
     * Turns the cart into a sent order: computes totals, takes the next order number, writes
     * header, item and child rows to tranDB, clears the cart, then starts kitchen printing and
     * redraws. An order_priority of PRIORITY stores YES in orh_priority; anything else stores an
     * empty string.
     */
    public void send_order_now(String order_priority) {
            String is_priority = "";
            if (order_priority.equals("PRIORITY")) {
                is_priority = "YES";
            }

            double service_charge_amount=0, total_discount_amount = 0, before_gst_amount = 0, final_gst_amount = 0, final_amount = 0, final_amount_rounded = 0, rounding = 0;
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            // Calendar.MONTH is zero-based, hence the +1; every part but the year is zero-padded
            // to two digits.
            this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", (dy)) + " ";
            this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";
            String this_date_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", (dy));


            // One aggregate row of cart sums; SUM over no rows gives NULL, which the next check
            // uses to spot an empty cart.
            String Query = "Select sum(crt_discount_total) as discount_amount, " +
                    "  sum(crt_total_before_gst) as before_gst_amount ," +
                    "  sum(crt_gst_amount) as gst_amount," +
                    "  sum(crt_total_amount) as total_amount " +
                    " from t_cart ; ";
            final Cursor cursor = posDB.rawQuery(Query, null);
            // An empty cart sums to null, so nothing is sent.
            if (cursor != null && cursor.moveToFirst() && cursor.isNull(cursor.getColumnIndex("total_amount"))) {
                cursor.close();
                Toast toast = Toast.makeText(getActivity(), "Nothing to Send", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
                return;
            }
            // The grand total follows the same mode rules as display_cart.
            if (cursor != null && cursor.moveToFirst()) {
                if (set_gst.equals("YES")) {
                    if (set_gst_computation.equals("HEADER")) {
                        // Columns are parsed with Float.valueOf, so the sums carry float precision
                        // before widening to double.
                        total_discount_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("discount_amount"))));
                        before_gst_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("before_gst_amount"))));
                        final_gst_amount = before_gst_amount * (set_gst_percentage / 100);
                        if (set_service_charge_computation.equals("HEADER")) {
                            service_charge_amount = before_gst_amount * (set_service_charge_percentage / 100);
                        }
                        final_amount = before_gst_amount + final_gst_amount+ service_charge_amount;
                        // Rounds to the nearest 0.05: 10.12 times 20 is 202.4, rounded to 202,
                        // divided by 20 gives 10.10; 10.13 gives 202.6, then 203 and 10.15.
                        final_amount_rounded = (float) (Math.round((20 * final_amount))) / 20;
                        Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));
                    } else {
                        total_discount_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("discount_amount"))));
                        before_gst_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("before_gst_amount"))));
                        // Per-line tax mode takes tax and total straight from the cart sums; no
                        // service charge is added, so orh_service_charge_total stays 0.
                        final_gst_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("gst_amount"))));
                        final_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("total_amount"))));
                        final_amount_rounded = (float) (Math.round((20 * final_amount))) / 20;
                    }
                } else {
                    total_discount_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("discount_amount"))));
                    before_gst_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("before_gst_amount"))));
                    if (set_service_charge_computation.equals("HEADER")) {
                        service_charge_amount = before_gst_amount * (set_service_charge_percentage / 100);
                    }
                    final_gst_amount = 0;
                    // Without tax the total is the line-total sum plus any HEADER service charge,
                    // matching the no-tax branch of display_cart.
                    final_amount = Float.valueOf((cursor.getString(cursor.getColumnIndex("total_amount"))))+service_charge_amount;
                    final_amount_rounded = (float) (Math.round((20 * final_amount))) / 20;
                }
            }
            cursor.close();

            // Rounding adjustment stored with the order: 10.15 minus 10.13 gives 0.02, and 10.10
            // minus 10.12 gives -0.02.
            rounding = roundTwoDecimals(final_amount_rounded - final_amount);


            // Order numbering: a blank or 0 counter starts at 10000, otherwise the stored value is
            // used, and the counter is then set one higher. E.g. a stored 10005 sends order 10005
            // and leaves 10006. With no t_setting row the number is 10000 and nothing is stored.
            Long lastId = Long.valueOf(10000);
            String query_last_id = "SELECT set_next_order_no from t_setting ; ";
            final Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                String slastId = cursor_last_id.getString(0);
                if (slastId.equals("")) {
                    lastId = Long.valueOf(10000);
                    Long nextId = lastId + 1;
                    posDB.execSQL("update   t_setting  set  set_next_order_no = '" + (nextId) + "'   ;");
                } else {
                    lastId = Long.valueOf(slastId);
                    if (lastId.equals(0L)) {
                        lastId = Long.valueOf(10000);
                        Long nextId = lastId + 1;
                        posDB.execSQL("update   t_setting  set  set_next_order_no = '" + (nextId) + "'   ;");
                    } else {
                        Long nextId = lastId + 1;
                        posDB.execSQL("update   t_setting  set  set_next_order_no = '" + (nextId) + "'   ;");
                    }
                }
            }
            cursor_last_id.close();
            // lastId is reassigned above, so the anonymous Runnable below cannot capture it. The
            // value is copied into this field, and a final copy of it goes to the Bluetooth print thread.
            lastId_for_bt_printer = lastId;
            // orh_id and orh_doc_no both take the order number, orh_invoice_no is left empty, the
            // device is recorded as SERVER and the status as SENT, the status that
            // render_floor_plan counts for its table colours.
            tranDB.execSQL("insert into t_order_header (" +
                    "   orh_id ," +
                    "   orh_doc_no ," +
                    "   orh_invoice_no ," +
                    "   orh_table ," +
                    "   orh_device_id ," +
                    "   orh_user_name ," +
                    "   orh_priority ," +
                    "    orh_date ," +
                    "   orh_discount_total," +
                    "    orh_service_charge_total," +
                    "    orh_total_before_gst," +
                    "    orh_gst_amount," +
                    "    orh_total_amount ," +
                    "    orh_rounding_amount," +
                    "    orh_total_amount_rounded," +
                    "    orh_status," +
                    "   created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                    new Object[]{
                    String.valueOf(lastId),
                    String.valueOf(lastId),
                    "",
                    selected_table.getText().toString(),
                    String.valueOf("SERVER"),
                    active_user_name,
                    is_priority,
                    this_date_stamp,
                    String.valueOf(total_discount_amount),
                    String.valueOf(service_charge_amount),
                    String.valueOf(before_gst_amount),
                    String.valueOf(final_gst_amount),
                    String.valueOf(final_amount),
                    String.valueOf(rounding),
                    String.valueOf(final_amount_rounded),
                    "SENT",
                    this_time_stamp,
                    this_time_stamp});

            // Each cart line becomes one t_invoice_item row followed by its add-on, flavour, drink
            // and instruction rows, all carrying the order number.
            final Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);

            if (cursor_cart != null && cursor_cart.getCount() > 0) {

                cursor_cart.moveToFirst();
                // Loop through all Results
                if (cursor_cart != null) {
                    do {
                        String printer1_code = "";
                        String printer2_code = "";
                        String printer3_code = "";
                        String printer4_code = "";
                        String printer5_code = "";

                        String bt_printer1_code= "";
                        String bt_printer2_code = "";
                        String bt_printer3_code = "";
                        String bt_printer4_code = "";
                        String bt_printer5_code = "";

                        String this_product_category_code = "";
                        String this_product_category_name = "";

                        // Printer codes and category come from the product row; if the product is
                        // missing they stay empty, so that line is printed nowhere.
                        final Cursor cursor_product_info = posDB.rawQuery("select * from t_product where pdt_id = ? ; ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id"))});
                        if (cursor_product_info != null && cursor_product_info.moveToFirst()) {
                            printer1_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer1_code"));
                            printer2_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer2_code"));
                            printer3_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer3_code"));
                            printer4_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer4_code"));
                            printer5_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer5_code"));

                            bt_printer1_code= cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer1_code"));
                            bt_printer2_code= cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer2_code"));
                            bt_printer3_code= cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer3_code"));
                            bt_printer4_code= cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer4_code"));
                            bt_printer5_code= cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer5_code"));

                            this_product_category_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_category_code"));

                            // The category name is stored on the item row; an unknown category
                            // code leaves it empty.
                            final Cursor cursor_category_info = posDB.rawQuery("select * from t_category where cat_code = ? ; ", new String[]{this_product_category_code});
                            if (cursor_category_info != null && cursor_category_info.moveToFirst()) {
                                if (cursor_category_info != null) {
                                    this_product_category_name = cursor_category_info.getString(cursor_category_info.getColumnIndex("cat_name"));
                                }
                            }
                            cursor_category_info.close();


                        }
                        cursor_product_info.close();

                        // ivi_header_id and ivi_doc_no are left empty; ivi_order_id and
                        // ivi_order_no both carry the order number that the printer query below
                        // selects on.
                        tranDB.execSQL("insert into t_invoice_item (" +
                                "   ivi_header_id ," +
                                "   ivi_doc_no ," +
                                "   ivi_order_id ," +
                                "   ivi_order_no ," +
                                "   ivi_product_id ," +
                                "   ivi_product_code," +
                                "    ivi_product_barcode," +
                                "    ivi_product_name," +
                                "    ivi_product_description," +
                                "    ivi_order_remark," +
                                "    ivi_price ," +
                                "    ivi_cost," +
                                "    ivi_quantity," +
                                "    ivi_uom," +
                                "    ivi_category_code," +
                                "    ivi_category_name," +
                                "    ivi_discount_percentage," +
                                "    ivi_discount_value," +
                                "    ivi_discount_total," +
                                "    ivi_total_service_charge_percentage," +
                                "    ivi_total_service_charge," +
                                "    ivi_total_before_gst," +
                                "    ivi_gst_mode," +
                                "    ivi_gst_code," +
                                "    ivi_gst_percentage," +
                                "    ivi_gst_amount," +
                                "    ivi_total_amount," +
                                "    ivi_printer1," +
                                "    ivi_printer2," +
                                "    ivi_printer3," +
                                "    ivi_printer4," +
                                "    ivi_printer5," +
                                "    ivi_bt_printer1," +
                                "    ivi_bt_printer2," +
                                "    ivi_bt_printer3," +
                                "    ivi_bt_printer4," +
                                "    ivi_bt_printer5," +
                                "    ivi_status," +
                                "    created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                new Object[]{
                                String.valueOf(""),
                                String.valueOf(""),
                                String.valueOf(lastId),
                                String.valueOf(lastId),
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
                                printer1_code,
                                printer2_code,
                                printer3_code,
                                printer4_code,
                                printer5_code,
                                bt_printer1_code,
                                bt_printer2_code,
                                bt_printer3_code,
                                bt_printer4_code,
                                bt_printer5_code,
                                "SENT",
                                this_time_stamp,
                                this_time_stamp});

                        // Child rows link to this item through the highest ROWID in
                        // t_invoice_item, which relies on the row just inserted being the newest.
                        // The total update after the child loops matches ivi_id against the same
                        // value.
                        Long lastItemId= Long.valueOf(0);
                        String query_last_item_id = "SELECT ROWID from t_invoice_item order by ROWID DESC limit 1; ";
                        final Cursor cursor_last_item_id = tranDB.rawQuery(query_last_item_id, null);
                        if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                            lastItemId =  cursor_last_item_id.getLong(0);
                        }
                        cursor_last_item_id.close();






                        float this_addon_sum = 0;
                        // Only add-ons with a positive quantity are copied; flavours, drinks and
                        // instructions below are copied whatever their quantity.
                        Cursor cursor_addon= posDB.rawQuery("select * from t_cart_addon     where crd_crt_id = ?    and crd_quantity > 0  ; ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                        if (cursor_addon!= null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst();
                            // Loop through all Results
                            if (cursor_addon != null) {
                                do {
                                    tranDB.execSQL("insert into t_invoice_item_addon (" +
                                            "   ivd_header_id ," +
                                            "   ivd_doc_no ," +
                                            "   ivd_orh_id ," +
                                            "   ivd_order_no ," +
                                            "   ivd_ivi_id ," +
                                            "   ivd_addon_id ," +
                                            "   ivd_addon_code ," +
                                            "   ivd_addon_name," +
                                            "    ivd_addon_description," +
                                            "    ivd_price," +
                                            "    ivd_cost," +
                                            "    ivd_quantity ," +
                                            "    ivd_uom," +
                                            "    ivd_total_amount," +
                                            "    created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            String.valueOf(""),
                                            String.valueOf(""),
                                            String.valueOf(lastId),
                                            String.valueOf(lastId),
                                            String.valueOf(lastItemId),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_id")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_description")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_price")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount")),
                                            this_time_stamp,
                                            this_time_stamp});
                                    // Add-on totals are summed into this_addon_sum for
                                    // ivi_total_addon.
                                    this_addon_sum = this_addon_sum + (cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount")));
                                }
                                while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();





                        // Flavours are copied the same way and summed into ivi_total_flavor.
                        float this_flavor_sum = 0;
                        Cursor cursor_flavor= posDB.rawQuery("select * from t_cart_flavor    where crf_crt_id = ? ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                        if (cursor_flavor!= null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst();
                            // Loop through all Results
                            if (cursor_flavor != null) {
                                do {
                                    tranDB.execSQL("insert into t_invoice_item_flavor (" +
                                            "   ivf_header_id ," +
                                            "   ivf_doc_no ," +
                                            "   ivf_orh_id ," +
                                            "   ivf_order_no," +
                                            "   ivf_ivi_id ," +
                                            "   ivf_flavor_id ," +
                                            "   ivf_flavor_code ," +
                                            "   ivf_flavor_name," +
                                            "    ivf_price," +
                                            "    ivf_cost," +
                                            "    ivf_quantity ," +
                                            "    ivf_uom," +
                                            "    ivf_total_amount," +
                                            "    created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            String.valueOf(""),
                                            String.valueOf(""),
                                            String.valueOf(lastId),
                                            String.valueOf(lastId),
                                            String.valueOf(lastItemId),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_id")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_code")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_name")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_price")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_cost")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_quantity")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_uom")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_total_amount")),
                                            this_time_stamp,
                                            this_time_stamp});
                                    this_flavor_sum = this_flavor_sum + (cursor_flavor.getFloat(cursor_flavor.getColumnIndex("crf_total_amount")));
                                }
                                while (cursor_flavor.moveToNext());
                            }
                        }
                        cursor_flavor.close();





                        // Drinks come from t_cart_drink, whose columns share the crd_ prefix with
                        // add-ons, and are summed into ivi_total_drink.
                        float this_drink_sum = 0;
                        Cursor cursor_drink= posDB.rawQuery("select * from t_cart_drink    where crd_crt_id = ? ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                        if (cursor_drink!= null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();
                            // Loop through all Results
                            if (cursor_drink != null) {
                                do {
                                    tranDB.execSQL("insert into t_invoice_item_drink (" +
                                            "   ivk_header_id ," +
                                            "   ivk_doc_no ," +
                                            "   ivk_orh_id ," +
                                            "   ivk_order_no ," +
                                            "   ivk_ivi_id ," +
                                            "   ivk_drink_id ," +
                                            "   ivk_drink_code ," +
                                            "   ivk_drink_name," +
                                            "    ivk_price," +
                                            "    ivk_cost," +
                                            "    ivk_quantity ," +
                                            "    ivk_uom," +
                                            "    ivk_total_amount," +
                                            "    created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            String.valueOf(""),
                                            String.valueOf(""),
                                            String.valueOf(lastId),
                                            String.valueOf(lastId),
                                            String.valueOf(lastItemId),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_id")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_code")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_name")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_price")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_cost")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_quantity")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_uom")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("crd_total_amount")),
                                            this_time_stamp,
                                            this_time_stamp});
                                    this_drink_sum = this_drink_sum + (cursor_drink.getFloat(cursor_drink.getColumnIndex("crd_total_amount")));
                                }
                                while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();

                        // Instructions are copied with price and quantity, but no instruction
                        // total is kept on the item.
                        Cursor cursor_instruction= posDB.rawQuery("select * from t_cart_instruction    where cri_crt_id = ? ", new String[]{cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"))});
                        if (cursor_instruction!= null && cursor_instruction.getCount() > 0) {
                            cursor_instruction.moveToFirst();
                            if (cursor_instruction != null) {
                                do {
                                    tranDB.execSQL("insert into t_invoice_item_instruction (" +
                                            "   ivt_header_id ," +
                                            "   ivt_doc_no ," +
                                            "   ivt_orh_id ," +
                                            "   ivt_order_no ," +
                                            "   ivt_ivi_id ," +
                                            "   ivt_instruction_id ," +
                                            "   ivt_instruction_code ," +
                                            "   ivt_instruction_name," +
                                            "    ivt_instruction_description," +
                                            "    ivt_price," +
                                            "    ivt_cost," +
                                            "    ivt_quantity ," +
                                            "    ivt_uom," +
                                            "    ivt_total_amount," +
                                            "    created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            String.valueOf(""),
                                            String.valueOf(""),
                                            String.valueOf(lastId),
                                            String.valueOf(lastId),
                                            String.valueOf(lastItemId),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_id")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_code")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_name")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_description")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_price")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_cost")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_quantity")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_uom")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_total_amount")),
                                            this_time_stamp,
                                            this_time_stamp});
                                }
                                while (cursor_instruction.moveToNext());
                            }
                        }
                        cursor_instruction.close();







                        // Writes the three child totals onto the item row, e.g. add-ons of 1.00
                        // and 0.50 give an ivi_total_addon of 1.5.
                        tranDB.execSQL("update   t_invoice_item  set  ivi_total_addon = '" + String.valueOf(this_addon_sum) + "',   ivi_total_flavor = '" + String.valueOf(this_flavor_sum) + "',   ivi_total_drink = '" + String.valueOf(this_drink_sum) + "'   where ivi_id ='" + lastItemId + "'  ;");
                    }
                    while (cursor_cart.moveToNext());
                }
            }
            cursor_cart.close();

            // The cart is cleared only after every line is written; the table is then blanked and
            // the customer reset to CASH, ready for the next order.
            posDB.execSQL("delete from t_cart; ");
            posDB.execSQL("delete from t_cart_addon; ");
            posDB.execSQL("delete from t_cart_flavor; ");
            posDB.execSQL("delete from t_cart_drink; ");
            posDB.execSQL("delete from t_cart_instruction; ");
            posDB.execSQL("update   t_cart_table  set  ctb_table = ''    ;");
            posDB.execSQL("update   t_cart_customer  set  ctc_code = 'CASH',  ctc_name = 'Cash Sales',  ctc_gst_no = '',  ctc_discount_percentage = '0',  ctc_address_billing = '',  ctc_address_delivery = ''    ;");

            //print kitchen order method

            bt_printer_code_list.clear();
            printer_code_list.clear();
            // Reads back this order's items to gather printer codes; at least one row exists,
            // because an empty cart returned earlier.
            final Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no= '" + lastId + "' ;", null);
            cursor_get_doc_item.moveToFirst();
            if (cursor_get_doc_item != null) {
                do {
                    // Each of the five network and five Bluetooth slots adds its code once when
                    // non-empty, so two items that both name the same printer give one entry.
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")).isEmpty()) {
                        if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")))) {
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")).isEmpty()) {
                        if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")))) {
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")).isEmpty()) {
                        if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")))) {
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")).isEmpty()) {
                        if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")))) {
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")).isEmpty()) {
                        if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")))) {
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")));
                        }
                    }


                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")).isEmpty()) {
                        if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")))) {
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")).isEmpty()) {
                        if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")))) {
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")).isEmpty()) {
                        if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")))) {
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")).isEmpty()) {
                        if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")))) {
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")));
                        }
                    }
                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")).isEmpty()) {
                        if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")))) {
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")));
                        }
                    }
                }
                while (cursor_get_doc_item.moveToNext());
            }
            cursor_get_doc_item.close();

            // One print_job_order_network task per distinct network printer, each given the order
            // number and mode NEW.
            for (final String this_printer_code : printer_code_list) {
                print_job_order_network Myprint_job_order_network = new print_job_order_network(getContext(), String.valueOf(lastId), this_printer_code, "NEW", "");
                Myprint_job_order_network.execute();
            }

            // The Bluetooth codes and the order number are copied into finals, so the background
            // thread keeps this order's values even if a later send refills the fields.
            final List<String> this_bt_printer_name_list = new ArrayList<String>(bt_printer_code_list);
            final Long this_lastId_for_bt_printer = lastId_for_bt_printer;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // Bluetooth printers are handled one after another on a single pool thread; a
                    // failure on one is logged and the loop moves on to the next.
                    for (final String this_printer_code : this_bt_printer_name_list) {
                        Log.d("PServer-Receiver","BT Printer:"+this_printer_code);
                        this_bt_printer_code = this_printer_code;
                        print_job_order_bluetooth MyPrintJobOrderBluetooth;
                        MyPrintJobOrderBluetooth = new print_job_order_bluetooth(getContext(),this_bt_printer_code);
                        try {
                            Log.d("PServer-Receiver", "BT Printing Start");
                            MyPrintJobOrderBluetooth.openBT();
                            Log.d("PServer-Receiver","BT Printing OpenBT()");
                            MyPrintJobOrderBluetooth.print(String.valueOf(this_lastId_for_bt_printer),"NO","NEW","");
                            Log.d("PServer-Receiver","BT Printing print()");
                            MyPrintJobOrderBluetooth.closeBT();
                            Log.d("PServer-Receiver","BT Printing closeBT()");
                        } catch (java.io.IOException e) {
                            Log.d("PServer-Receiver","BT Printer: error IOException",e);
                            e.printStackTrace();
                        }catch (Exception e){
                            Log.d("PServer-Receiver","BT Printer: error Exception",e);
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Redraws the now empty cart and the cleared table label.
            display_cart();
            display_customer_info();
        }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }
    /**
     * Replaces the drawn floor with the tables of selected_floor. Old views are removed, table_map
     * and myfloor_plan_object are rebuilt, and each table gets a drawn shape plus a name label.
     * Tables with at least one SENT order in tranDB are green, the rest use the default colour,
     * and the pending table is drawn selected.
     */
    public void render_floor_plan(String selected_floor) {
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();
        table_map = null;

        table_map = new HashMap<String, String>();
        // table_map starts with an empty name mapped to 0 and gains a name-to-id entry for each
        // table drawn.
        table_map.put("", "0");

        for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();
        }
        // The tapped id is cleared, while the pending name is kept so it can be preselected below.
        current_selected_table_id="";

        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<String, f_pos.floor_plan_object>();

        final Cursor c_table = posDB.rawQuery("SELECT * FROM t_table  where tbl_floor = ?    ;", new String[]{selected_floor});
        if (c_table != null && c_table.getCount() > 0) {

            int h_tbl_id = c_table.getColumnIndex("tbl_id");
            int h_tbl_name = c_table.getColumnIndex("tbl_name");
            int h_tbl_shape = c_table.getColumnIndex("tbl_shape");
            int h_tbl_position_x = c_table.getColumnIndex("tbl_position_x");
            int h_tbl_position_y = c_table.getColumnIndex("tbl_position_y");
            int h_tbl_width = c_table.getColumnIndex("tbl_width");
            int h_tbl_height = c_table.getColumnIndex("tbl_height");
            int this_badge_count = 0;
            c_table.moveToFirst();
            if (c_table != null) {
                do {
                    // Add your values to your list
                    String table_id = c_table.getString(h_tbl_id);
                    String table_name = c_table.getString(h_tbl_name);
                    String table_shape = c_table.getString(h_tbl_shape);
                    int position_x = c_table.getInt(h_tbl_position_x);
                    int position_y = c_table.getInt(h_tbl_position_y);
                    int table_width = c_table.getInt(h_tbl_width);
                    int table_height = c_table.getInt(h_tbl_height);

                    this_badge_count = 0;
                    // Counts orders still marked SENT for this table name; any count above zero
                    // colours the table green.
                    Cursor c_order_count = tranDB.rawQuery("SELECT count(orh_id) as total_order   FROM t_order_header where orh_status ='SENT'  and orh_table = ?  order by orh_id ", new String[]{table_name});
                    if (c_order_count != null && c_order_count.getCount() > 0) {
                        c_order_count.moveToFirst();
                        if (c_order_count != null) {
                            this_badge_count = c_order_count.getInt(c_order_count.getColumnIndex("total_order"));
                        }
                    }
                    c_order_count.close();


                    String this_size = "";
                    // Stored widths map to sizes: 150 LARGE, 125 MEDIUM, 100 SMALL. Any other
                    // width leaves the size empty, which changeSize ignores, so the MEDIUM set up
                    // next remains.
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
                    // setup draws at MEDIUM first, and changeSize then applies the size derived
                    // from the width.
                    this_myfloor_plan_object.setup(table_width, table_height, position_x, position_y, table_id, table_name, table_shape, "MEDIUM");
                    this_myfloor_plan_object.changeSize(this_size);
                    if (this_badge_count > 0) {
                        this_myfloor_plan_object.changeColor("GREEN");
                    } else {
                        this_myfloor_plan_object.changeColor("DEFAULT");
                    }

                    // A table whose name equals the pending choice is drawn with the selection
                    // ring.
                    if (current_selected_table_name.equals(table_name)) {
                        this_myfloor_plan_object.set_selection(true);
                    }
                    myfloor_plan_object.put(table_id, this_myfloor_plan_object);

                } while (c_table.moveToNext());
            }
        }
        c_table.close();
        imageView_main.invalidate();
    }

    /**
     * Creates one pos_tab_content per mytablist entry, passing its category code, the NEW_ORDER
     * mode and the position, and titles each tab with the entry's name.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HashMap<String,String> tmpData = mytablist.get(position);
            return new pos_tab_content (getContext(),tmpData.get("code"),"NEW_ORDER",position);
        }

        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }
    }

    /**
     * Selects the first adapter item equal to value and stops; with no match the selection is left
     * as it was. The spinner's adapter must be an ArrayAdapter.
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
     * Tracks the last page scrolled to or selected and logs it when scrolling settles; it changes
     * nothing else.
     */
    private ViewPager.OnPageChangeListener ViewPagerlistener = new ViewPager.OnPageChangeListener(){
        private int scrolled_to_position;

        @Override
        public void onPageSelected(int position) {
            scrolled_to_position = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE){
                Log.d("TayScroll", "Scrolled to : " + scrolled_to_position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scrolled_to_position = position;
        }
    };
    /**
     * Draws one table shape inside its 150-pixel cell with a vertical two-colour gradient. Size
     * sets the inset: LARGE spans 0 to 150, MEDIUM 25 to 125 and SMALL 50 to 100, so smaller
     * tables sit centred in the same cell. When selected, a selection-coloured shape is drawn
     * first and the table colour 6 pixels inside it, leaving a ring.
     */
    class DrawView extends AppCompatImageView {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Holds the canvas of the current onDraw call only.
         */
        Canvas this_canvas;

        RectF rect;

        boolean is_selected = false;

        /**
         * Colour pairs feed the top and bottom of the gradient; changeDrawColor picks a pair by
         * name.
         */
        int color_yellow1 = Color.parseColor("#F5AB35");
        int color_yellow2 = Color.parseColor("#F39C12");

        int color_green1 = Color.parseColor("#2ECC71");
        int color_green2 = Color.parseColor("#16A085");

        int color_red1 = Color.parseColor("#F22613");
        int color_red2 = Color.parseColor("#CF000F");

        /**
         * The DEFAULT pair is dark grey; the label text on top is set
         * white.
         */
        int color_default1 = Color.parseColor("#232526");
        int color_default2 = Color.parseColor("#414345");

        int color_black = Color.parseColor("#000000");
        int color_shadow = Color.parseColor("#cc000000");
        /**
         * Both selection stops are the same colour, so the ring is drawn flat.
         */
        int object_color_selected1 = Color.parseColor("#86E2D5");
        int object_color_selected2 = Color.parseColor("#86E2D5");

        int object_x,object_y;
        int object_width,object_height,object_adjust_x,object_adjust_y;
        int object_color1,object_color2;
        String object_name,object_shape,object_size;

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
         * Stores name, shape, size and origin; floor_plan_object passes 0,0, so placement comes
         * from the cell's layout margins. Width and height come from the size table, not from the
         * arguments, and the colour starts as DEFAULT.
         */
        public void setup_draw(int width, int height,int x,int y,String this_item_name,String this_shape,String this_size) {
            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;
            object_x = x;
            object_y = y;


            if (this_size.equals("SMALL")){
                object_width = 100;
                object_height = 100;
                object_adjust_x = 50;
                object_adjust_y = 50;

            }
            if (this_size.equals("MEDIUM")){
                object_width = 125;
                object_height = 125;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }
            if (this_size.equals("LARGE")){
                object_width = 150;
                object_height = 150;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }
            object_color1 = color_default1;
            object_color2 = color_default2;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            this_canvas = canvas;

            //If is Selected, then paint parent first for effect
        if (is_selected) {
            paint.setStyle(Paint.Style.FILL);
            // The gradient runs from y 0 to object_height in view coordinates and mirrors beyond
            // that.
            paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));
            if (object_shape.equals("SQUARE")) {
                rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x+object_width, object_y+object_height);
                this_canvas.drawRoundRect(rect, 3, 3, paint);
            } else {//"CIRCLE":
                rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x+object_width, object_y+object_height);
                // Corner radii of twice the side are far beyond half the box, so the rounded
                // rectangle comes out round within its rect.
                this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));
            if (object_shape.equals("SQUARE")) {
                // The inner fill is inset 6 pixels on each side, e.g. MEDIUM 25..125 becomes
                // 31..119, which leaves the ring visible.
                rect = new RectF(object_x+object_adjust_x+6, object_y+object_adjust_y+6, object_x+object_width-6, object_y+object_height-6);
                this_canvas.drawRoundRect(rect, 3, 3, paint);
            } else {//"CIRCLE":
                rect = new RectF(object_x+object_adjust_x+6, object_y+object_adjust_y+6, object_x+object_width-6, object_y+object_height-6);
                this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);
            }
        }else{
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));
            if (object_shape.equals("SQUARE")) {
                rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x+object_width, object_y+object_height);
                this_canvas.drawRoundRect(rect, 3, 3, paint);
            } else {//"CIRCLE":
                rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x+object_width, object_y+object_height);
                this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);
            }
        }
            Log.d("FloorObject", "Finish Draw");
        }

        /**
         * Turns the ring on or off and requests a redraw.
         */
        public void set_selection_circle(boolean this_selection){
            is_selected = this_selection;
            invalidate();
        }

        public void changeShape(String this_shape){
            Log.d("FloorObject", "Change Shape2:" + this_shape);
            object_shape = this_shape;
            invalidate();
        }
        /**
         * Uses the same size table as setup_draw; an unknown name keeps the previous dimensions
         * but still records object_size.
         */
        public void changeSize(String this_size){
            object_size = this_size;


            if (object_size.equals("SMALL")){
                object_width = 100;
                object_height = 100;
                object_adjust_x = 50;
                object_adjust_y = 50;

            }
            if (object_size.equals("MEDIUM")){
                object_width = 125;
                object_height = 125;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }
            if (object_size.equals("LARGE")){
                object_width = 150;
                object_height = 150;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }

            invalidate();
        }

        /**
         * Unknown codes keep the previous colours; the redraw is requested either way.
         */
        public void changeDrawColor(String color_code){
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
     * Pairs a DrawView with a centred name label, both added to frameLayoutParent at the table's
     * stored position, and keeps the table's id, name, shape and size. frameLayoutParent must
     * already belong to the open floor-plan prompt when setup runs.
     */
    public class floor_plan_object {
        String object_name,object_id,object_shape,object_size;
        DrawView imageView;
        TextView textView;

        int object_x,object_y, object_width,object_height;

        boolean is_selected = false;
        public floor_plan_object() {
        }
        public void setup(int width, int height,int x,int y,String this_item_id, String this_item_name,String this_shape,String this_size) {
            object_x = x;
            object_y = y;
            // Every cell is 150 by 150 whatever the size; DrawView insets smaller shapes within
            // it.
            object_width = 150; //Default 150, other size can be change
            object_height = 150; //Default 150, other size can be change
            object_id = this_item_id;
            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;
            is_selected = false;
            // A new DrawView per table; views of the previous floor are taken away through remove
            // before a floor is rebuilt.
            imageView = new DrawView(getContext());

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);
            imageView.setup_draw(object_width, object_height,0,0,object_name,object_shape,object_size);
            // Each shape gets a listener bound to this table's id and name.
            imageView.setOnClickListener(new MyOnClickListener(object_id,object_name) {

            });

            // The layout params start from the stored table width and height, are then overridden
            // to the 150 cell and are shared with the label, so shape and label occupy the same
            // cell at the stored margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = object_x;
            params.topMargin = object_y;
            params.width = object_width;
            params.height = object_height;
            frameLayoutParent.addView(imageView, params);

            textView = new TextView(getContext());
            textView.setText(this_item_name);
            textView.setGravity(Gravity.CENTER);
            // The label's own width and height come from the stored table size, while the shared
            // layout params fix the cell.
            textView.setWidth(width);
            textView.setHeight(height);

            frameLayoutParent.addView(textView, params);

        }
        /**
         * Records the selection and shows or hides the ring.
         */
        public void set_selection(Boolean this_selection_status){
            is_selected = this_selection_status;
            imageView.set_selection_circle(is_selected);
        }
        public boolean get_selection(){
            return is_selected;
        }
        public void changeName(String this_name){
            object_name = this_name;
            textView.setText(this_name);
        }
        public void changeIcon(Drawable icon_drawable){
        }
        public void changeShape(String this_shape){
            Log.d("FloorObject", "Change Shape:" + this_shape);
            object_shape = this_shape;
            imageView.changeShape(object_shape);
            imageView.invalidate();
        }
        public void changeSize(String this_size){
            object_size = this_size;


            imageView.changeSize(object_size);

            imageView.invalidate();
        }

        /**
         * Forwards the colour code to the shape; the label turns white for each of the four known
         * codes and keeps its colour for any other.
         */
        public void changeColor(String color_code){
            imageView.changeDrawColor(color_code);
            int color_yellow1 = Color.parseColor("#F5AB35");
            int color_green1 = Color.parseColor("#26A65B");
            int color_red1 = Color.parseColor("#CF000F");
            int color_white = Color.parseColor("#FFFFFF");
            int color_black = Color.parseColor("#222222");

            if (color_code.equals("DEFAULT")){
                textView.setTextColor(color_white);
            }
            if (color_code.equals("GREEN")){
                textView.setTextColor(color_white);
            }
            if (color_code.equals("RED")){
                textView.setTextColor(color_white);

            }
            if (color_code.equals("YELLOW")){
                textView.setTextColor(color_white);

            }
        }
        /**
         * Detaches both views; render_floor_plan calls this for every object before rebuilding.
         */
        public void remove() {
            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);
        }
        /**
         * Tapping a table resets every drawn table to DEFAULT, turns the tapped one green, saves
         * its name to t_cart_table at once and closes the picker, so no confirm is needed. The
         * reset also replaces the green given to tables with sent orders.
         */
        public class MyOnClickListener implements View.OnClickListener {
            String this_click_object_id,this_click_object_name;

            // Pass your arguments here in constructor
            public MyOnClickListener(String this_id,String this_name) {
                this_click_object_id = this_id;
                this_click_object_name = this_name;
            }
            @Override
            public void onClick(View v) {
                for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
                    myfloor_plan_object.get(entry.getKey()).changeColor("DEFAULT");
                }
                // The id captured at creation is a key of the current map, because the object
                // owning this listener was stored under it.
                myfloor_plan_object.get(this_click_object_id).changeColor("GREEN");
                current_selected_table_id = this_click_object_id;
                current_selected_table_name = this_click_object_name;


                final Cursor cursor = posDB.rawQuery("select * from t_cart_table ", null);
                
                if (cursor != null && cursor.moveToFirst()) {

                    // Same single-row update-or-insert as the confirm button.
                    posDB.execSQL("update t_cart_table set ctb_table = ?  ;", new Object[]{current_selected_table_name});


                }else{
                    posDB.execSQL("INSERT INTO t_cart_table (ctb_table)  VALUES  (?);", new Object[]{current_selected_table_name});
                }
                cursor.close();

                selected_table.setText(current_selected_table_name);
                // Closes the picker held in table_picker_alertD, the one this floor plan is shown
                // in.
                table_picker_alertD.dismiss();
                display_customer_info();

            }
        }
    }




    /**
     * Table name to table id for the floor last rendered; render_floor_plan rebuilds it each time.
     */
    Map<String,String> table_map = new HashMap<String, String>();
    /**
     * Wraps s into rows whose width is counted in GB18030 bytes, where ASCII takes one byte and
     * most CJK characters two, and joins rows with deliminator. The first row may hold _width
     * bytes and later rows _width2. Words are added with a leading space, a word too long for a
     * row is broken character by character, and each input line break starts a new row. Example
     * with width 10 and a newline deliminator: hello world gives rows ' hello' and 'world', and
     * the final trim returns hello, newline, world.
     */
    public static String wrapString_Chinese_v2(String s, String deliminator, int _width,int _width2) {
        Log.d("TestWrap", "Start");
        int width = _width;
        String return_value = "";
        int current_line = 1;
        int token_length = 0, word_length = 0, row_length = 0,row_length2 = 0;
        // Splitting with limit -1 keeps trailing empty lines and empty words, so each extra space
        // in a run still adds a space to the row.
        String[] rows = s.split("\n",-1);
        for(String sentence : rows) {
            String rr="";
            String[] words = sentence.split(" ",-1);
            for (String word : words) {
                String r="";

                try {
                    byte[] sizeof = word.getBytes("GB18030");
                    word_length = sizeof.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    byte[] sizeof_rr = rr.getBytes("GB18030");
                     row_length = sizeof_rr.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // From the second row on, _width2 applies.
                if (current_line > 1) { width = _width2; }
                // The +1 reserves the space that goes before the word.
                if (row_length+word_length+1 <= width){
                    r = " " + word;
                    rr = rr + r;
                }else{
                    // The full row is flushed before the word starts a new one; an empty row is
                    // not flushed.
                    if (!rr.equals("")) {
                        return_value = return_value + deliminator + rr;
                        current_line=current_line+1;
                        if (current_line > 1) { width = _width2; }

                    }
                    if (word_length <= width) {
                        rr = word;
                        r="";
                    }else{
                        rr="";

                        // word longer than the line: split it character by character
                        for(int l = 0 ; l < word.length(); l++)
                        {
                            String token;
                            char ch = word.charAt(l);
                            token = Character.toString(ch);

                            try {
                                byte[] sizeof_2 = token.getBytes("GB18030");
                                token_length = sizeof_2.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                byte[] sizeof_2rr = rr.getBytes("GB18030");
                                row_length2 = sizeof_2rr.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Log.d("TestWrap 2",token+"("+String.valueOf(token_length)+")");

                            if (current_line > 1) { width = _width2; }

                            // Character splitting flushes the row whenever the next character plus
                            // one byte would overflow, then starts the new row with that
                            // character.
                            if (row_length2+token_length+ 1 <= width) {
                                r = token;
                                rr = rr + r;
                            }else{
                                if (return_value.equals("")) {
                                    return_value = rr;
                                    current_line=current_line+1;
                                }else{
                                    return_value = return_value + deliminator + rr;
                                    current_line=current_line+1;
                                }
                                r =token;
                                rr = r;
                            }
                        }
                    }
                }
            }
            // The last row of each input line is always appended, so every line break in s yields
            // a row.
            if (return_value.equals("")) {
                return_value = rr;
            }else{
                return_value = return_value + deliminator + rr;
            }

        }
        // If nothing was produced, the input is returned unchanged.
        if (return_value.equals("")){
            return_value = s;
        }
        Log.d("WrapString", "AfterWrap: " + return_value);
        // trim drops the leading space of the first word and any whitespace deliminator at either
        // end.
        return return_value.trim();
    }
    /**
     * Same GB18030 byte-width wrapping as wrapString_Chinese_v2, with differences: empty words
     * from repeated spaces are skipped, and the first flushed row is stored without a leading
     * deliminator and without advancing current_line, so the second row is still measured against
     * _width.
     */
    public static String wrapString_Chinese_v2_bck(String s, String deliminator, int _width,int _width2) {
        Log.d("TestWrap", "Start");
        int width = _width;
        String return_value = "";
        int current_line = 1;
        int token_length = 0, word_length = 0, row_length = 0,row_length2 = 0;
        String[] rows = s.split("\n",-1);
        for(String sentence : rows) {
            String rr="";
            String[] words = sentence.split(" ",-1);
            for (String word : words) {
                // Empty words are skipped here, unlike wrapString_Chinese_v2.
                if (word.length()>0) {
                    String r="";

                    try {
                        byte[] sizeof = word.getBytes("GB18030");
                        word_length = sizeof.length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        byte[] sizeof_rr = rr.getBytes("GB18030");
                        row_length = sizeof_rr.length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    Log.d("TestWrap", (word+"("+String.valueOf(word_length)+")"));
                    try {
                        byte[] r_size = return_value.getBytes("GB18030");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (current_line > 1) { width = _width2; }
                    if (row_length+word_length+1 <= width){

                        r = " " + word;
                        rr = rr + r;
                    }else{
                        if (current_line > 1) { width = _width2; }
                        if (word_length <= width) {
                            // The first flush sets return_value without a deliminator and leaves
                            // current_line at 1.
                            if (return_value.equals("")) {
                                return_value = rr;
                                Log.d("TestWrap Data",return_value+"("+String.valueOf(current_line)+")");
                            }else{
                                return_value = return_value + deliminator + rr;
                                current_line=current_line+1;
                                Log.d("TestWrap Data",return_value+"("+String.valueOf(current_line)+")");
                            }

                            rr = word;
                            r="";
                        }else{
                            rr="";
                            for(int l = 0 ; l < word.length(); l++)
                            {
                                String token;
                                char ch = word.charAt(l);
                                token = Character.toString(ch);
                                try {
                                    byte[] sizeof_2 = token.getBytes("GB18030");
                                    token_length = sizeof_2.length;
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    byte[] sizeof_2rr = rr.getBytes("GB18030");
                                    row_length2 = sizeof_2rr.length;
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                Log.d("TestWrap 2",token+"("+String.valueOf(token_length)+")");
                                if (current_line > 1) { width = _width2; }
                                if (row_length2+token_length+ 1 <= width) {
                                    r = token;
                                    rr = rr + r;
                                }else{

                                    if (return_value.equals("")) {
                                        return_value = rr;
                                    }else{

                                        return_value = return_value + deliminator + rr;
                                        current_line=current_line+1;
                                        Log.d("TestWrap Data",return_value+"("+String.valueOf(current_line)+")");

                                    }

                                    r =token;
                                    rr = r;
                                }

                            }
                        }


                    }





                }

            }
            if (return_value.equals("")) {
                return_value = rr;
            }else{
                return_value = return_value + deliminator + rr;
            }

        }
        if (return_value.equals("")){
            return_value = s;
        }
        Log.d("WrapString", "AfterWrap: " + return_value);

        return return_value.trim();
    }


    /**
     * Every callback is empty and doInBackground returns null, so running it has no effect.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Shows a six-column grid of ACTIVE menu groups headed by All Menu Group, whose code is empty.
     * Picking one stores its code in t_setting.set_menu_group and asks MainActivity to rebuild the
     * order screen. An empty stored code makes onCreateView list every active category.
     */
    public void select_menu_group() {
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptView = li.inflate(R.layout.pop_select_menu_group, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);
        final TextView title = (TextView) promptView.findViewById(R.id.textView_title);
        title.setText("Select Menu Group");

        final GridView itemList = (GridView) promptView.findViewById(R.id.gridView_item);

        itemList.setNumColumns(6);

        final SimpleAdapter menuGroupListAdapter;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // Fill in the data from database
        map = new HashMap<String, String>();
        map.put("id", "");
        map.put("name", "All Menu Group");
        map.put("code", "");
        mylist.add(map);

        // Only ACTIVE groups are listed, in the order the database returns them.
        final Cursor c = posDB.rawQuery("select * from t_menu_group        where mng_status = 'ACTIVE' ", null);

        if (c != null && c.getCount() > 0) {
            int hid = c.getColumnIndex("mng_id");
            int hname = c.getColumnIndex("mng_name");
            int hcode = c.getColumnIndex("mng_code");
            c.moveToFirst();
            // Loop through all Results
            if (c != null) {
                do {
                    // Put name and id into map then add into mylist arraylist
                    map = new HashMap<String, String>();
                    map.put("id", c.getString(hid));
                    map.put("name", c.getString(hname));
                    map.put("code", c.getString(hcode));
                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }
        c.close();
        menuGroupListAdapter = new SimpleAdapter(getContext(),
                mylist, R.layout.row_menu_group_grid, new String[]{"id", "name", "code"}, new int[]{R.id.list_id, R.id.list_name ,R.id.list_code});
        itemList.setAdapter(menuGroupListAdapter);

        // Cancelable is off, so only a pick or the close button ends the dialog.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView view1 = (TextView) view.findViewById(R.id.list_id);
                TextView view2 = (TextView) view.findViewById(R.id.list_name);
                TextView txt3 = (TextView) view.findViewById(R.id.list_code);
                // The code comes from the list_code view, which the adapter binds to the code key.
                selected_menu_group_code = txt3.getText().toString();
                posDB.execSQL("update t_setting set set_menu_group = ? ; ", new Object[]{selected_menu_group_code});
                alertD.dismiss();
                ((MainActivity)getActivity()).refresh_new_order_screen_after_menu_group_changed();

            }
        };
        itemList.setOnItemClickListener(itemClickListener);
        alertD.show();

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectMenuGroupCustomListener(alertD, promptView));
    }

    /**
     * Handles only the close button, which cancels the dialog.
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
                default:
                    break;
            }
        }
    }

    /**
     * Tags vice-screen payloads: each constant pairs a DSData.DataType with a model code. In this
     * class only TEXT is used, in display_sunmi_vice_screen_cart_list, and Gson writes it by name.
     * TEXT and TEXT_SINGLE share one model code.
     */
    public enum DataModel {
        RESULT(DSData.DataType.DATA, 0x11),
        NORMOL(DSData.DataType.DATA, 0x21),
        TEXT(DSData.DataType.CMD, 0x31),
        TEXT_SINGLE(DSData.DataType.CMD, 0x31),
        FILE(DSData.DataType.FILE, 0x41),
        APK(DSData.DataType.CMD, 0x51),
        OTA(DSData.DataType.CMD, 0x61),
        IMAGE(DSData.DataType.CMD, 0x71),
        IMAGES(DSData.DataType.CMD, 0x72),
        VIDEO(DSData.DataType.CMD, 0X81),
        AUDIO(DSData.DataType.CMD, 0x91),
        READ_BRIGHTNESS(DSData.DataType.CMD, 0x101),
        SET_BRIGHTNESS(DSData.DataType.CMD, 0x111),
        SHUTDOWN(DSData.DataType.CMD, 0x121),
        SCREEN_UNLOCK(DSData.DataType.CMD, 0x131),
        QRCODE(DSData.DataType.CMD, 0x141),
        GET_SECOND_SCREEN_DATA(DSData.DataType.CMD, 0x151),
        SET_MUSIC_VOLUME(DSData.DataType.CMD, 0x161),
        OPEN_APP(DSData.DataType.CMD, 0x171),
        REBOOT(DSData.DataType.CMD, 0x181),
        SHOW_IMG_WELCOME(DSData.DataType.CMD, 0x191),
        SHOW_IMG_LIST(DSData.DataType.CMD, 0x201),
        CLEAN_FILES(DSData.DataType.CMD, 0x206);

        DSData.DataType dataType;
        int modelCode, dataModelCode;

        DataModel(DSData.DataType type, int modelCode) {
            this.dataType = type;
            this.modelCode = modelCode;
            // dataModelCode is the bitwise AND of the type's typeCode and modelCode, so it keeps
            // only the bits set in both.
            this.dataModelCode = (type.typeCode & modelCode);
        }
    }
    /**
     * Wrapper that Gson serialises into the packet body: dataModel names the payload kind and data
     * carries the JSON text.
     */
    public class Data {
        public DataModel dataModel;
        public String data;
    }
}
