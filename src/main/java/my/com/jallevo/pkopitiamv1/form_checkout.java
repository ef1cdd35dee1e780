/*
 * Runs the checkout screen of a point-of-sale app. It totals either the working cart (CART_LIST)
 * or a chosen set of open orders (ORDER_LIST), and it collects payment lines in t_cart_payment
 * through one pager tab per payment mode. onCreate loads t_setting into fields that every later
 * method reads. display_checkout_info recomputes the totals whenever a discount, a service charge
 * or an item choice changes. payment_process checks the tendered amounts, numbers and writes the
 * invoice, its items, stock moves and payment rows, then clears the cart and drives the printers,
 * the cash drawer and the customer displays.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import woyou.aidlservice.jiuiv5.IWoyouService;
import android.content.Intent;
import java.util.Calendar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.os.RemoteException;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import com.google.gson.Gson;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import org.json.JSONException;
import org.json.JSONObject;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;
import woyou.aidlservice.jiuiv5.ICallback;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import org.ogl.epay.ws.model.Transaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The payment tab fragments call back into the activity through these interfaces. They use them to
 * ask for a refresh of the payment summary, for the amount due, and for a charge-card payment.
 * Because the fragments and this class share the t_cart_payment table, a tab writes its payment
 * line there and then calls refresh_payment.
 */
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment, payment_tab_content_voucher.call_refresh_payment, payment_tab_content_charge_card.call_refresh_payment, payment_tab_content_charge_card.call_get_amount_due, payment_tab_content_charge_card.call_pay_via_card {


    /**
     * Kept as a field so that dialogs built inside listeners, such as the one in
     * select_checkout_item, can inflate layouts against the activity rather than the application
     * context.
     */
    final Context context = this;

    /**
     * Set by pay_via_card just before payment_process runs. payment_process writes both values
     * into the SYSTEM_CHARGE_CARD payment row as ivp_card_no and ivp_credit_balance, so they must
     * be in place before that call.
     */
    String payment_card_uid = "";
    double payment_card_balance = 0.0;
    /**
     * Copied from this_msisdn in onActivityResult, but only when the e-pay app answers with
     * response code 00.
     */
    String ghl_misisdn = "";
    /**
     * set_pdisplay_address, set_gst and set_gst_computation start as null, not "". They get values
     * only from a t_setting row.
     */
    //Pole Display
    String set_printing_status = "", set_print_quantity = "", set_sunmi_vice_screen = "", set_printer_selection_mode = "", set_pdisplay_address, set_gst, set_gst_computation, set_special_password = "";
    //Vice Screen - static QR Code
    String set_open_drawer = "", set_sunmi_t2_vice_screen = "", set_sunmi_feature = "", set_use_charge_card_feature = "";
    /**
     * When this is YES, onCreate adds the SYSTEM_GHL_PAYMENT tab between the charge card tab and
     * the t_payment_mode tabs.
     */
    String set_use_ghl_payment = "";
    /**
     * Pager index of the SYSTEM_GHL_PAYMENT tab. MyAdapter.getItem records it when it builds that
     * fragment. dispatchKeyEvent treats key input as a scanned code only while the pager shows
     * this index.
     */
    int ghl_payment_tab_position = 0;
    /**
     * Collects the characters of a scan until Enter arrives. dispatchKeyEvent empties it after
     * each Enter, whether or not a payment was started.
     */
    String barcode_scan = "";
    /**
     * Stored as whole percentages, for example 6 for six per cent. Every computation divides the
     * value by 100 before multiplying.
     */
    float set_gst_percentage = 0.0f;
    float set_service_charge_percentage = 0.0f;
    /**
     * Flag strings from t_setting. YES/NO values and HEADER/ITEM computation modes are compared by
     * exact text, so any other spelling acts as the negative branch.
     */
    String set_service_charge_subjected_to_tax = "", set_service_charge_default_to_all_item = "", set_service_charge_computation = "", set_header_service_charge_allow_off = "";
    /**
     * Holds CART_LIST or ORDER_LIST, taken from the launching intent. It stays empty when the
     * intent has no extras, and then payment_process refuses payment with "Invalid Payment Mode
     * Computation".
     */
    String checkout_mode = "";

    /**
     * Invoice id of the last successful payment. The reprint button and the automatic print after
     * payment both print from it, so reprint only makes sense after payment_process has set it.
     */
    Long last_id_memory;
    //Vice Screen - External Monitor
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    /**
     * Released in onPause.
     */
    TextToSpeech text_to_speech;
    ProgressDialog pDialog;
    /**
     * Created in onCreate. Its Bluetooth link is opened on a background thread at start-up and
     * closed in onBackPressed and onDestroy.
     */
    print_invoice MyPrintInvoice;
    String current_user_name;
    /**
     * Created only when set_sunmi_vice_screen is YES. display_sunmi_vice_screen_total sends data
     * only while this exists and reports a connection.
     */
    DSKernel mDSKernel;
    /**
     * Set by connService when the printer service binds and cleared on disconnect.
     * open_sunmi_drawer and isConnect test it for null.
     */
    IWoyouService sunmi_service;
    /**
     * One map per payment tab with keys code and name. The list order is the tab order, so
     * MyAdapter reads titles and fragment types by index and int_items must match its size.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    /**
     * Scratch map used while building mytablist. A new HashMap is created before each entry is
     * filled, so no two tabs share the same map object.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * Number of payment tabs, taken from mytablist.size() in onCreate and returned by
     * MyAdapter.getCount.
     */
    public static int int_items = 0;
    String current_full_name = "";
    /**
     * this_time_stamp has the form yyyy-MM-dd HH:mm:ss with a trailing space and goes into
     * created_date and modified_date. this_time_stamp_date has only the date part and goes into
     * tra_date of stock transactions.
     */
    String this_time_stamp = "", this_time_stamp_date = "";
    MyAdapter my_payment_tab_adapter;
    /**
     * In ORDER_LIST, a comma list of order ids such as 12,15, built by display_checkout_info and
     * spliced into IN (...) clauses. In CART_LIST it holds Cashier, unless a forced job order
     * replaces it with the new order id inside payment_process.
     */
    String order_no_display;
    /**
     * Customer details for the invoice header. In ORDER_LIST, payment_process fills the name,
     * address and GST number from the t_table rows of the selected orders; customer_code keeps its
     * empty default.
     */
    String customer_code = "", customer_name = "", customer_address_billing = "", customer_address_delivery = "", customer_gst_no = "";
    Double customer_discount = 0.0;
    String set_tax_name = "";

    /**
     * Date parts that several methods fill from Calendar before building time stamps. mon is
     * zero-based, so every format adds one.
     */
    private int mon, dy, yr, hr, min, sec;
    //Database of POS Setup
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String android_id;
    /**
     * Payment views that refresh_payment and payment_process write into. fpayment holds the summed
     * tendered amount that payment_process reads back as the payment.
     */
    TextView textView_total_amount, textView_total_amount_rounded, textView_total_gst, textView_gst_amount, textView_total_service_charge, fpayment, fchange, fforfeit, textView_payment_info, textView_order_list, textView_service_charge_info;
    /**
     * Rounded amount due, in steps of 0.05 and at two decimals. display_checkout_info sets it and
     * get_amount_due_for_payment returns it to the charge card tab.
     */
    double total_amount_due_for_card = 0.00;
    Button button_reprint;
    /**
     * True when the last display_checkout_info found a discount total above zero.
     */
    boolean discount_applied = false;
    /**
     * When set_force_job_order_for_direct_checkout is YES, a CART_LIST checkout first creates an
     * order header and later sends job order prints for it.
     */
    String set_force_job_order_for_direct_checkout = "", set_print_job_order = "";
    /**
     * XML fragments for the pole display. compute_cart_display builds pdisplay_item, and
     * display_checkout_info and payment_process wrap it with a summary into pdisplay_text.
     */
    String pdisplay_text, pdisplay_item, pdisplay_summary;
    List<String> printer_code_list = new ArrayList<String>();  // all type of printer

    /**
     * Filled only by the forced job order step of payment_process, from the ivi_bt_printer columns
     * of the new items, with each code at most once.
     */
    List<String> bt_printer_code_list = new ArrayList<String>();  // only bluetooth type printer
    send_pdisplay_data mysend_pdisplay_data;
    /**
     * Set true only after payment_process has written the invoice. The discount, service charge
     * and split buttons do nothing once it is true, and pay_via_card returns it.
     */
    boolean success_payment = false;
    /**
     * Passed as order_no in the DISPLAY_CHECKOUT_INFO broadcast to the T2 screen.
     */
    String set_sunmi_t2_vice_screen_static_qr_code = "";
    /**
     * Response code and message read back from the e-pay app result. Code 00 is the only value
     * that leads to payment.
     */
    String ghl_app_response_code = "", ghl_app_message = "";
    /**
     * Request fields for the e-pay transaction built in process_payment_with_ghl. this_msisdn is
     * the scanned code.
     */
    String this_msisdn = "", this_RetTranRef = "", this_TransTraceId = "", this_txtCustomField5 = "", this_txtOrgTranRef = "";
    /**
     * Amount sent to the e-pay app. display_checkout_info sets it to the rounded due amount, and a
     * successful result stores it as the payment line.
     */
    Double to_pay_amount = 0.0;
    /**
     * Merchant and terminal ids must both be non-empty, or process_payment_with_ghl stops before
     * starting the e-pay app.
     */
    String set_ghl_merchant_id = "", set_ghl_termninal_id = "", set_ghl_operator_id = "", set_ghl_product_code = "";
    /**
     * Id sent as the transaction reference. payment_process stores it in ivp_card_no of the
     * SYSTEM_GHL_PAYMENT payment row.
     */
    String ghl_unique_transaction_id = "";
    /**
     * payment_process checks only whether this list is empty.
     */
    // Hold Checkout Item
    List<String> selected_order_to_pay_list;
    /**
     * Holds ivi_id values picked in select_checkout_item. While it is non-empty, every ORDER_LIST
     * total, display and posting query adds ivi_id in (...), so only those items are paid. While
     * it is empty, all SENT items of the orders are paid.
     */
    List<String> selected_ivi_to_pay_list = new ArrayList<String>();
    /**
     * When true and service charge is computed on the header, the header service charge is zero.
     * The invoice header then records YES in ivh_header_service_charge_off.
     */
    boolean service_charge_header_off = false;

    /**
     * Receives the binding of the printer service requested in connectSummiAIDLService.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            sunmi_service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sunmi_service = IWoyouService.Stub.asInterface(service);
        }
    };

    /**
     * Passed to DSKernel.init for the vice screen connection. The callbacks only log.
     */
    IConnectionCallback mConnCallback = new IConnectionCallback() {
        @Override
        public void onDisConnect() {
        }

        @Override
        public void onConnected(IConnectionCallback.ConnState state) {
            Log.d("PCloudDebug", "onConnected at MainActivity");
        }
    };

    /**
     * Callbacks for data coming from the vice screen. Each only logs.
     */
    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile arg0) {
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
        public void onReceiveCMD(DSData arg0) {
            Log.d("PCloudDebug", "onReceiveCMD/MainActivity");
        }
    };


    /**
     * Setup order matters here. Settings must load before the intent extras are handled, because
     * display_checkout_info and check_if_need_force_off_service_charge read them. The tab list
     * must be complete before the adapter is set, because int_items is taken from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_checkout);
        // Keeps the activity from closing when the user touches outside it.
        setFinishOnTouchOutside(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts each checkout with no items chosen for split payment, so all SENT items count
        // until select_checkout_item picks some.
        selected_ivi_to_pay_list.clear();

        // Both databases stay open for the life of the activity and are closed in onDestroy.
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        // Reads aur_name from the first row of t_user_active. The name stays empty when that table
        // has no rows, and it is later written as the user on orders, invoices and stock
        // transactions.
        current_user_name = "";
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {
                current_user_name = (String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name"))));
            }
        }
        cursor_active.close();

        textView_service_charge_info = findViewById(R.id.textView_service_charge_info);
        textView_order_list = findViewById(R.id.textView_order_list);
        textView_total_service_charge = findViewById(R.id.txt_total_service_charge);
        textView_total_amount = findViewById(R.id.txt_total_amount);
        textView_total_gst = findViewById(R.id.txt_total_gst);
        textView_total_amount_rounded = findViewById(R.id.txt_total_amount_rounded);
        textView_gst_amount = findViewById(R.id.textView_gst_amount);
        textView_payment_info = findViewById(R.id.payment_info);
        fpayment = findViewById(R.id.payment_amount);
        fchange = findViewById(R.id.change_amount);
        fforfeit = findViewById(R.id.forfeit_amount);
        success_payment = false;
        order_no_display = "";

        // The first eight characters of this id begin every e-pay transaction id built in
        // process_payment_with_ghl.
        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Drops payment lines left over from an earlier checkout, so the tabs and refresh_payment
        // start from zero tendered.
        posDB.execSQL("delete from t_cart_payment   ;");


        // Only the first row of t_setting is read. Every set_ field below comes from it, and later
        // methods compare these strings directly.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                set_printing_status = cursor_setting.getString(cursor_setting.getColumnIndex("set_auto_print_invoice"));
                set_printer_selection_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_printer_mode_selection"));
                set_print_quantity = cursor_setting.getString(cursor_setting.getColumnIndex("set_print_quantity"));
                set_print_job_order = cursor_setting.getString(cursor_setting.getColumnIndex("set_print_job_order"));
                set_force_job_order_for_direct_checkout = cursor_setting.getString(cursor_setting.getColumnIndex("set_force_job_order_for_direct_checkout"));
                set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                set_gst_percentage = 0.00f + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
                set_pdisplay_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_pdisplay_address"));

                set_open_drawer = cursor_setting.getString(cursor_setting.getColumnIndex("set_open_drawer"));
                set_sunmi_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_vice_screen"));
                set_sunmi_feature = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_feature"));

                set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
                set_service_charge_percentage = 0.00f + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"));
                set_tax_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_tax_name"));
                set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
                set_service_charge_default_to_all_item = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_default_to_all_item"));
                set_service_charge_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_computation"));
                set_header_service_charge_allow_off = cursor_setting.getString(cursor_setting.getColumnIndex("set_header_service_charge_allow_off"));
                set_use_charge_card_feature = cursor_setting.getString(cursor_setting.getColumnIndex("set_use_charge_card_feature"));

                set_use_ghl_payment = cursor_setting.getString(cursor_setting.getColumnIndex("set_use_ghl_payment"));
                set_sunmi_t2_vice_screen_static_qr_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen_static_qr_code"));
                set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));

                set_ghl_merchant_id = cursor_setting.getString(cursor_setting.getColumnIndex("set_ghl_merchant_id"));
                set_ghl_termninal_id = cursor_setting.getString(cursor_setting.getColumnIndex("set_ghl_termninal_id"));
                set_ghl_operator_id = cursor_setting.getString(cursor_setting.getColumnIndex("set_ghl_operator_id"));
                set_ghl_product_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_ghl_product_code"));

            } else {
                set_printing_status = "";
                set_print_quantity = "1";
            }
        }
        cursor_setting.close();

        if (set_sunmi_t2_vice_screen.equals("YES")) {

        }

        // The vice screen link is started only when enabled. Without it mDSKernel stays null and
        // display_sunmi_vice_screen_total sends nothing.
        if (set_sunmi_vice_screen.equals("YES")) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(this, mConnCallback);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The caller must pass checkout_mode. For ORDER_LIST it must also pass order_selection
            // as a string array of order ids, because display_checkout_info iterates
            // selected_order_to_pay_list.
            checkout_mode = extras.getString("checkout_mode");
            if (checkout_mode.equals("ORDER_LIST")) {
                String[] order_array = extras.getStringArray("order_selection");
                selected_order_to_pay_list = new ArrayList<String>(Arrays.asList(order_array));
            }
            // display_checkout_info runs first because it builds order_no_display.
            // check_if_need_force_off_service_charge needs that value to look up the tables of the
            // orders.
            display_checkout_info();
            check_if_need_force_off_service_charge();
        }

        //add cash payment first, always at first position
        map = new HashMap<String, String>();
        map.put("code", "CASH");
        map.put("name", "Cash");
        mytablist.add(map);

        //add system charge card payment if activated
        if (set_use_charge_card_feature.equals("YES")) {
            // The charge card tab comes right after Cash when set_use_charge_card_feature is YES.
            map = new HashMap<String, String>();
            map.put("code", "SYSTEM_CHARGE_CARD");
            map.put("name", "Charge Card");
            mytablist.add(map);
        }

        //add GHL payment if activated
        if (set_use_ghl_payment.equals("YES")) {
            map = new HashMap<String, String>();
            map.put("code", "SYSTEM_GHL_PAYMENT");
            map.put("name", "GHL Payment");
            mytablist.add(map);
        }


        //proceed with other payment mode code

        Cursor c = posDB.rawQuery("SELECT * FROM t_payment_mode  ", null);
        // Each t_payment_mode row becomes a tab whose code is pym_code. These tabs sit after the
        // built-in ones and before Voucher, in the order the query returns them.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    map.put("code", c.getString(c.getColumnIndex("pym_code")));
                    map.put("name", c.getString(c.getColumnIndex("pym_name")));
                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        //always add voucher system as last
        map = new HashMap<String, String>();
        // SYSTEM_VOUCHER is added after all other tabs, so it is the last tab.
        map.put("code", "SYSTEM_VOUCHER");
        map.put("name", "Voucher");
        mytablist.add(map);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // MyAdapter.getCount returns this static value, so it has to be set before setAdapter.
        int_items = mytablist.size();


        my_payment_tab_adapter = new MyAdapter(getSupportFragmentManager());

/**
 * Set an Adapter on the ViewPager
 */
        viewPager.setAdapter(my_payment_tab_adapter);

        // With the limit equal to the tab count, every tab fragment is built when the pager first
        // lays out and none is destroyed while swiping. MyAdapter.getItem therefore runs for each
        // tab up front, which is also when ghl_payment_tab_position gets set.
        viewPager.setOffscreenPageLimit(int_items);

        // tabs are linked to the pager in a posted runnable
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Tab titles come from MyAdapter.getPageTitle, which reads the name entry of
                // mytablist.
                tabLayout.setupWithViewPager(viewPager);

            }
        });

        // Discount changes the item rows. When set_special_password has a value, the user must
        // first enter it in access_special_module.
        ImageButton button_discount = findViewById(R.id.btn_discount);
        button_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After a successful payment the invoice is already written, so discount changes
                // are ignored.
                if (success_payment == false) {

                    if (set_special_password.equals("")) {
                        pop_discount_panel();
                    } else {
                        access_special_module();
                    }
                }
            }
        });

        // Service charge is edited at header level (an on/off choice) or per item (a list of items
        // to charge), depending on the GST and service charge computation settings.
        ImageButton button_select_service_charge = findViewById(R.id.btn_service_charge);
        button_select_service_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (success_payment == false) {
                    // Routing as coded: GST on with HEADER GST leads to the header on/off dialog
                    // only when service charge is also HEADER, and otherwise nothing opens. GST on
                    // with ITEM GST leads to the item list. GST off leads to the header dialog for
                    // HEADER service charge and to the item list otherwise.
                    if (set_gst.equals("YES")) {
                        if (set_gst_computation.equals("HEADER")) {
                            if (set_service_charge_computation.equals("HEADER")) {
                                select_service_charge_off_header();
                            }

                        } else {
                            select_service_charge_item();

                        }

                    } else {
                        if (set_service_charge_computation.equals("HEADER")) {
                            select_service_charge_off_header();
                        } else {
                            select_service_charge_item();
                        }

                    }
                }
            }
        });

        // Split checkout lets the user pay only some items of the selected orders. It has no
        // meaning for a cart, so the button is hidden in CART_LIST.
        ImageButton button_split_item = findViewById(R.id.btn_split_checkout);
        TextView textView_split_checkout_info = findViewById(R.id.textView_split_checkout_info);

        button_split_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (success_payment == false) {
                    if (checkout_mode.equals("ORDER_LIST")) {
                        select_checkout_item();
                    }

                }
            }
        });

        if (checkout_mode.equals("ORDER_LIST")) {
            button_split_item.setVisibility(View.VISIBLE);
            textView_split_checkout_info.setVisibility(View.VISIBLE);
        } else {
            button_split_item.setVisibility(View.GONE);
            textView_split_checkout_info.setVisibility(View.GONE);
        }

        // The service charge button and its label show when the matching click path opens a dialog
        // or when header service charge may be switched off. For example, GST HEADER with service
        // charge HEADER shows them only when set_header_service_charge_allow_off is YES.
        if (set_gst_computation.equals("HEADER")) {
            if (set_service_charge_computation.equals("HEADER")) {
                if (set_header_service_charge_allow_off.equals("YES")) {
                    textView_service_charge_info.setVisibility(View.VISIBLE);
                    button_select_service_charge.setVisibility(View.VISIBLE);
                } else {
                    textView_service_charge_info.setVisibility(View.GONE);
                    button_select_service_charge.setVisibility(View.GONE);
                }
            } else {
                textView_service_charge_info.setVisibility(View.VISIBLE);
                button_select_service_charge.setVisibility(View.VISIBLE);
            }
        } else {
            if (set_service_charge_computation.equals("HEADER")) {

                textView_service_charge_info.setVisibility(View.GONE);
                button_select_service_charge.setVisibility(View.GONE);
            } else {
                textView_service_charge_info.setVisibility(View.VISIBLE);
                button_select_service_charge.setVisibility(View.VISIBLE);
            }
        }




        // Reprints the invoice last written by payment_process, using last_id_memory. It starts
        // hidden, and payment_process makes it visible.
        button_reprint = findViewById(R.id.btn_reprint);
        button_reprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Runnable r = new Runnable() {
                    public void run() {

                        if (set_sunmi_feature.equals("YES")) {

                            // Printing runs on a background thread through AsyncTask.execute so
                            // the Bluetooth write does not block the UI. Both branches pass NO as
                            // the third argument.
                            MyPrintInvoice.print(String.valueOf(last_id_memory), Integer.valueOf(set_print_quantity), "NO");
                        } else {
                            MyPrintInvoice.print(String.valueOf(last_id_memory), Integer.valueOf(set_print_quantity), "NO");

                        }
                    }
                };
                AsyncTask.execute(r);



            }
        });

        Button button_back = findViewById(R.id.btn_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Leaving without paying keeps the cart and the orders as they are. Only
                // t_cart_payment is lost, because the next onCreate deletes it.
                finish();
            }
        });

        Button button_payment = findViewById(R.id.btn_payment);
        button_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same path runs when a charge card or e-pay payment completes, through
                // pay_via_card and onActivityResult.
                payment_process();
            }
        });




        // Opening the Bluetooth printer link can block, so it runs on a background thread. A
        // failure only prints the stack trace and the checkout goes on.
        MyPrintInvoice = new print_invoice(getApplicationContext());
        Runnable r = new Runnable() {
            public void run() {
                try {
                    MyPrintInvoice.openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        AsyncTask.execute(r);



        // Shows 0.00 tendered, because t_cart_payment was cleared above.
        refresh_payment();

        // Binds the Sunmi printer service, which open_sunmi_drawer uses after payment.
        initAIDLService();




    }



    /**
     * Called by the charge card tab. It stores the card id and the balance before payment,
     * refreshes the tendered sum from t_cart_payment, and runs payment_process at once. Because
     * payment_process completes before returning, the result shows whether this attempt posted the
     * invoice.
     */
    @Override
    public boolean pay_via_card(String card_uid, double card_balance) {
        payment_card_uid = card_uid;
        payment_card_balance = card_balance;
        refresh_payment();
        payment_process();
        return success_payment;
    }



    /**
     * Switches the header service charge off automatically when every selected order sits at a
     * table flagged tbl_off_header_service_charge YES. It runs only in ORDER_LIST with a non-empty
     * order_no_display.
     */
    public void check_if_need_force_off_service_charge(){

        if (checkout_mode.equals("ORDER_LIST")) {

            if (!order_no_display.equals("")) {


                boolean require_check_off_service_charge;
                require_check_off_service_charge = false;

                // The check applies only where a header service charge exists: GST on with both
                // GST and service charge on HEADER, or GST off with service charge on HEADER.
                if (set_gst.equals("YES")) {

                    if (set_gst_computation.equals("HEADER")) {
                        if (set_service_charge_computation.equals("HEADER")) {
                            require_check_off_service_charge = true;
                        }
                    }

                } else {

                    if (set_service_charge_computation.equals("HEADER")) {
                        require_check_off_service_charge = true;
                    }

                }

                if (require_check_off_service_charge == true) {

                    int no_force_off_service_charge = 0;
                    int force_off_service_charge = 0;
                    String check_table_no ;
                    // Each order is checked by its orh_table name. A table with no t_table row
                    // counts toward neither total.
                    Cursor c_get_table = tranDB.rawQuery("select * from t_order_header where orh_id  in (" + order_no_display + ")    ;   ", null);
                    if (c_get_table != null && c_get_table.getCount() > 0) {
                        c_get_table.moveToFirst();
                        if (c_get_table != null) {
                            do {
                                check_table_no = c_get_table.getString(c_get_table.getColumnIndex("orh_table"));
                                Cursor c_table_info = posDB.rawQuery("SELECT * FROM t_table  where tbl_name = ?  ", new String[]{String.valueOf(check_table_no)});
                                if (c_table_info != null && c_table_info.getCount() > 0) {
                                    c_table_info.moveToFirst();
                                    if (c_table_info != null) {

                                        // Counts flagged and unflagged tables separately. For
                                        // example, orders at table A (flag YES) and table B (flag
                                        // NO) give 1 and 1, so the charge stays on.
                                        if (c_table_info.getString(c_table_info.getColumnIndex("tbl_off_header_service_charge")).equals("YES")) {
                                            force_off_service_charge = force_off_service_charge + 1;
                                        } else {
                                            no_force_off_service_charge = no_force_off_service_charge + 1;

                                        }
                                    }
                                }
                                c_table_info.close();
                            } while (c_get_table.moveToNext());
                        }
                    }
                    c_get_table.close();

                    // The charge goes off only when no unflagged table was found and at least one
                    // flagged table was. display_checkout_info then reruns so the totals show
                    // without the service charge.
                    if (no_force_off_service_charge <= 0) {
                        if (force_off_service_charge > 0) {

                            Toast toast = Toast.makeText(getApplicationContext(), "Service Charge Auto OFF for this CheckOut", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();

                            service_charge_header_off = true;
                            display_checkout_info();
                        }
                    }

                }
            }
        }
    }

    /**
     * Checks that payment is allowed and recomputes the due amount the same way
     * display_checkout_info does. It then compares the amount with the t_cart_payment lines and,
     * when valid, writes all invoice data and clears the cart. Failing checks only show a toast
     * and return with success_payment false, with nothing written.
     */
    public void payment_process() {
        //Validation here
        success_payment = false;
        boolean pay_error = false;
        boolean checkout_mode_found = false;


        //Reject payment when an invoice is dated after the machine date
        //Current Date
        Calendar c_today = Calendar.getInstance();
        // Builds today's date as yyyy-MM-dd from the device clock for the date check below.
        yr = c_today.get(Calendar.YEAR);
        mon = c_today.get(Calendar.MONTH);
        dy = c_today.get(Calendar.DAY_OF_MONTH);
        hr = c_today.get(Calendar.HOUR_OF_DAY);
        min = c_today.get(Calendar.MINUTE);
        sec = c_today.get(Calendar.SECOND);
        String today_date = yr + "-" + String.format("%02d" , (mon + 1))
                + "-" + String.format("%02d" , dy );

        // ivh_date is compared as text. Because both sides are zero-padded yyyy-MM-dd, text order
        // matches date order. Any invoice dated after the device's today blocks payment, which
        // catches a clock set backwards.
        String query_last_invoice = "SELECT *  from t_invoice_header where ivh_date > '"+today_date+"' ; ";
        Cursor cursor_last_invoice = tranDB.rawQuery(query_last_invoice, null);
        if (cursor_last_invoice != null && cursor_last_invoice.getCount() > 0) {
            cursor_last_invoice.moveToFirst();
            if (cursor_last_invoice != null) {
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid Machine Date (" +today_date + ")", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 10);
                toast.show();
                pay_error = true;
            }
        }

        cursor_last_invoice.close();

        // Exactly one of the two modes must match. Otherwise the amounts cannot be chosen, and
        // payment is refused.
        if (checkout_mode.equals("CART_LIST")) {
            checkout_mode_found = true;
        }
        if (checkout_mode.equals("ORDER_LIST")) {
            if (selected_order_to_pay_list.isEmpty()) {
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid Order Selection", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 10);
                toast.show();
                pay_error = true;
            }
            checkout_mode_found = true;
        }

        if (!checkout_mode_found) {
            Toast toast = Toast.makeText(getApplicationContext(), "Invalid Payment Mode Computation", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 10);
            toast.show();
            pay_error = true;

        }

        // All amounts below are recomputed from the database, not read from the screen, so the
        // invoice matches the rows being posted.
        if (!pay_error) {
            Boolean payment_valid = false ;
            //Good to Go
            //Get total amount

            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            // Gives yyyy-MM-dd HH:mm:ss with a trailing space, used for created_date and
            // modified_date of every row written here.
            this_time_stamp = yr + "-" + String.format("%02d" , (mon + 1))
                    + "-" + String.format("%02d" , dy )
                    + " " ;
            this_time_stamp = this_time_stamp
                    + String.format("%02d" , (hr + 0)) + ":"
                    + String.format("%02d" , (min + 0)) + ":"
                    + String.format("%02d" , sec)
                    + " ";
            this_time_stamp_date = yr + "-" + String.format("%02d" , (mon + 1))
                    + "-" + String.format("%02d" , dy );

            String this_date_stamp = yr + "-" + String.format("%02d" , (mon + 1))
                    + "-" + String.format("%02d" , dy );

            // Table and customer data for the invoice header. They stay empty in CART_LIST except
            // the table from t_cart_table.
            String this_table_no = "";
            String this_customer_name = "";
            String this_customer_billing_address = "";
            String this_customer_delivery_address = "";
            String this_customer_gst_no = "";
            String this_table_no_of_pax = "";

            Cursor cursor_cart = null;
            if (checkout_mode.equals("ORDER_LIST")) {
                if (!order_no_display.equals("")) {

                    //Get Table and customer info into customer

                    Cursor c_get_table = tranDB.rawQuery("select * from t_order_header where orh_id  in (" + order_no_display + ")    ;   ", null);
                    // Reads the header of each selected order to gather its table and customer
                    // details.
                    if (c_get_table != null && c_get_table.getCount() > 0) {
                        c_get_table.moveToFirst();
                        if (c_get_table != null) {
                            do {
                                // Joins the tables of several orders with ", ", for example A1,
                                // B2.
                                if (this_table_no.equals("")) {
                                    this_table_no = c_get_table.getString(c_get_table.getColumnIndex("orh_table"));
                                } else {
                                    this_table_no = this_table_no + ", " + c_get_table.getString(c_get_table.getColumnIndex("orh_table"));
                                }

                                Cursor c_table_customer_name = posDB.rawQuery("SELECT * FROM t_table  where tbl_name = ?  ", new String[]{String.valueOf(c_get_table.getString(c_get_table.getColumnIndex("orh_table")))});
                                if (c_table_customer_name != null && c_table_customer_name.getCount() > 0) {
                                    c_table_customer_name.moveToFirst();
                                    if (c_table_customer_name != null) {
                                        do {
                                            // Customer details come from the last table row with a
                                            // non-empty tbl_customer_name. The pax count comes
                                            // from the last table row read, whether or not it had
                                            // a name.
                                            if (!c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name")).equals("")) {
                                                this_customer_name = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name"));
                                                this_customer_billing_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_billing"));
                                                this_customer_delivery_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_delivery"));
                                                this_customer_gst_no = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_gst_no"));
                                            }
                                            this_table_no_of_pax = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_no_of_pax"));
                                        } while (c_table_customer_name.moveToNext());
                                    }
                                }
                                c_table_customer_name.close();
                            } while (c_get_table.moveToNext());
                        }
                    }
                    c_get_table.close();

                    // Writes the gathered values to the fields, so the invoice insert below uses
                    // them.
                    customer_name = this_customer_name;
                    customer_address_billing = this_customer_billing_address;
                    customer_address_delivery = this_customer_delivery_address;
                    customer_gst_no = this_customer_gst_no;
                }

                // Holds an optional ivi_id filter. When split payment has picked items, only those
                // items are summed.
                String Sub_Query = "";

                if (!selected_ivi_to_pay_list.isEmpty()) {
                    String computed_ivi_id_list = "";
                    String this_ivi_id;
                    for (String iList : selected_ivi_to_pay_list) {
                        this_ivi_id = iList;
                        if (computed_ivi_id_list.equals("")) {
                            computed_ivi_id_list = this_ivi_id;
                        } else {
                            computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                        }
                    }//selected ivi id for loop end

                    if (!computed_ivi_id_list.equals("")) {
                        Sub_Query = Sub_Query + " and ivi_id in (" + computed_ivi_id_list + ") ";
                    }

                }

                // Sums only SENT items of the selected orders. Items already POSTED by an earlier
                // split payment are left out.
                String Query = "Select sum(ivi_total_service_charge) as service_charge_amount,   sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount,   sum(ivi_total_amount) as total_amount,   sum(ivi_gst_amount) as gst_amount   from t_invoice_item  where ivi_order_id in ("+order_no_display+")  and ivi_status = 'SENT' " + Sub_Query + " ; ";
                cursor_cart = tranDB.rawQuery(Query, null);

            } else if (checkout_mode.equals("CART_LIST")) {

                //Customer info table info
                Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
                // The first t_cart_table row gives the table name. The invoice keeps an empty
                // table when there is none.
                if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
                    this_table_no = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));
                }
                cursor_this_table.close();

                // Sums every cart line. The column aliases match the ORDER_LIST query, so the code
                // below reads both cursors the same way.
                String Query = "Select  sum(crt_total_service_charge) as service_charge_amount,   sum(crt_discount_total) as discount_amount,   sum(crt_total_before_gst) as before_gst_amount ,  sum(crt_gst_amount) as gst_amount,   sum(crt_total_amount) as total_amount  from t_cart ; ";
                cursor_cart = posDB.rawQuery(Query, null);
            }


            // One aggregate row is expected. The computation below follows the three tax cases of
            // display_checkout_info, so both give the same due amount.
            if (cursor_cart != null && cursor_cart.moveToFirst()) {


                // The discount total is only stored on the headers; the sums below already have
                // the discounts applied.
                double discount_amount = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("discount_amount")));

                double before_gst_amount = 0.0;
                //Item level service charge, replaced below when computed on the header
                double service_charge_amount = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("service_charge_amount")));
                double final_gst_amount = 0.0;
                double final_amount = 0.0;
                double final_amount_rounded = 0.0;
                //Tax Computation

                if (set_gst.equals("YES")) {

                    if (set_gst_computation.equals("HEADER")) {//Base on Header
                        //Total Before GST
                        before_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("before_gst_amount"))));

                        //Service Charge
                        //Add on Header
                        if (set_service_charge_computation.equals("HEADER")) {
                            // In HEADER mode the stored item charges are replaced by a charge on
                            // the summed before-GST amount. For example, 10% of 50.00 gives 5.00,
                            // unless the header charge has been switched off.
                            if(service_charge_header_off) {
                                //Check Header Charge On Off Button, if true = empty, 0.00
                                service_charge_amount = 0.0;
                            } else {
                                //Header Service Charge Here
                                service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                            }
                        } else {
                            //Add on Item
                            service_charge_amount = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("service_charge_amount")));
                        }

                        //GST
                        final_gst_amount = (set_gst_percentage / 100) * before_gst_amount;
                        // GST is charged on the before-GST sum only, not on the service charge.
                        // For example, 10.30 before GST with 10% service and 6% GST gives 10.30 +
                        // 0.618 + 1.03 = 11.948, rounded to 11.95.
                        final_amount = before_gst_amount + final_gst_amount + service_charge_amount;
                        //Rounded
                        final_amount_rounded = Float.valueOf(Math.round(final_amount * 20) / 20f);
                        Log.d("Checkout" , "Final Amount:" + String.valueOf(final_amount));

                    } else { //By Each Item, gst amount of each item done at append/save
                        // With ITEM GST each item already carries its tax, so the sums are used as
                        // they are and only the rounding is applied.
                        before_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("before_gst_amount"))));
                        final_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("gst_amount"))));
                        final_amount = Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("total_amount")));
                        final_amount_rounded = Float.valueOf(Math.round(final_amount * 20) / 20f);


                    }


                } else {//No Gst, Amount done in each item
                    //Total Before GST
                    before_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("before_gst_amount"))));

                    //Service Charge
                    //Add on Header
                    if (set_service_charge_computation.equals("HEADER")) {

                        if(service_charge_header_off) {
                            //Check Header Charge On Off Button, if true = empty, 0.00
                            service_charge_amount = 0.0;
                        } else {
                            //Header Service Charge Here
                            service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                        }

                    }//Item Service Charge done in each item at append/save cart


                    //GST
                    final_gst_amount = 0.0;
                    // Without GST the item totals already include any ITEM service charge, so only
                    // a HEADER charge is added on top.
                    final_amount = Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("total_amount")));
                    // In each item service charge already added, so here we need to add service separately if using header
                    if (set_service_charge_computation.equals("HEADER")) {
                        final_amount = final_amount + service_charge_amount;
                    }
                    //Rounded
                    final_amount_rounded = Float.valueOf(Math.round(final_amount * 20) / 20f);

                }

                // Rounding adjustment stored on the header. For example, a total of 12.37 rounds
                // to 12.35 (12.37 × 20 = 247.4, then 247 / 20), giving -0.02.
                double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

                //Get payment
                double payment = 0.0;
                // fpayment holds the sum of t_cart_payment written by refresh_payment. An empty
                // text counts as nothing tendered.
                if (fpayment.getText().toString().equals("")) {
                    payment = 0.0;
                } else {
                    Double payment_val = Double.valueOf(fpayment.getText().toString());
                    payment = payment_val.doubleValue();
                }

                // For example, 20.00 tendered against 12.35 due gives 7.65 change. A negative
                // value means too little was paid.
                double change_amount = roundTwoDecimals(payment - final_amount_rounded);
                double forfeit_amount = 0.0;

                // The payment must cover the rounded amount and be above zero. A zero total with
                // zero payment is therefore refused.
                if (change_amount >= 0 && payment > 0) {
                    payment_valid = true;

                } //Insufficient payment, change amount -ve

                //Check if got cash or voucher mode
                boolean cash_mode_found = false;
                double cash_mode_amount = 0.0;
                boolean voucher_mode_found = false;
                double voucher_mode_amount = 0.0;
                // Finds whether cash or voucher lines exist and their amounts, because only those
                // modes may give change.
                Cursor c_payment_mode_check = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                if (c_payment_mode_check != null && c_payment_mode_check.getCount() > 0) {
                    c_payment_mode_check.moveToFirst();
                    if (c_payment_mode_check != null) {
                        do {

                            // If several lines share a code, the amount of the last one read is
                            // kept.
                            if (c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("CASH")) {
                                cash_mode_found = true;
                                cash_mode_amount = c_payment_mode_check.getDouble(c_payment_mode_check.getColumnIndex("ctp_amount"));
                            }

                            //If use Voucher control, can exceed by change amount
                            if (c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("SYSTEM_VOUCHER")) {
                                voucher_mode_found = true;
                                voucher_mode_amount = c_payment_mode_check.getDouble(c_payment_mode_check.getColumnIndex("ctp_amount"));
                            }

                            c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("SYSTEM_CHARGE_CARD");
                        } while (c_payment_mode_check.moveToNext());
                    }
                }
                c_payment_mode_check.close();

                boolean to_forfeit_change = false;

                // Change is allowed only from cash or voucher, and it must be smaller than the
                // cash or voucher amount. For example, 2.00 cash plus 12.00 by card against 12.00
                // due gives 2.00 change, which is not below the 2.00 cash, so payment is refused.
                if (change_amount > 0 ) {
                    //Got Change
                    if (!cash_mode_found && !voucher_mode_found) {
                        payment_valid = false ;
                        Toast toast = Toast.makeText(getApplicationContext(), "Change only allowed when you are using Cash mode", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                        toast.show();

                    } else {
                        if ( change_amount >= cash_mode_amount && cash_mode_found) {
                            payment_valid = false ;
                            Toast toast = Toast.makeText(getApplicationContext(), "Your Change amount(" + String.format("%.2f" ,roundTwoDecimals(change_amount)) + ") is exceeding the Cash Payment amount.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                            toast.show();
                        }
                        if ( change_amount >= voucher_mode_amount && voucher_mode_found) {
                            payment_valid = false ;
                            Toast toast = Toast.makeText(getApplicationContext(), "Your Change amount(" + String.format("%.2f" ,roundTwoDecimals(change_amount)) + ") is exceeding the Voucher Payment amount.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                            toast.show();
                        }

                        // When the only change-giving mode is voucher, the change is not handed
                        // back. It becomes forfeit further down.
                        if(voucher_mode_found && !cash_mode_found) {
                            to_forfeit_change = true;
                        }

                    }
                }

                // Everything below writes data. From here on, the same cart or order items must
                // not be posted twice, which the posted status and the cart clearing ensure.
                if (payment_valid) {


                    //Check if Force job order setting
                    if (set_force_job_order_for_direct_checkout.equals("YES")) {

                        // Only a cart checkout creates its own order header here. ORDER_LIST
                        // checkouts already have orders.
                        if (checkout_mode.equals("CART_LIST")) {
                            //Create Order Header First then the invoice header and items
                            //Id
                            Long lastId_order = Long.valueOf(10000);
                            //Read Last First
                            String query_last_id = "SELECT set_next_order_no from t_setting ; ";
                            // Reserves the order number from set_next_order_no and stores the next
                            // one at once. An empty or zero value starts at 10000 and stores
                            // 10001, and 10005 is used as is and stores 10006. With no settings
                            // row the id stays 10000 and nothing is stored.
                            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                                String slastId = cursor_last_id.getString(0);
                                if (slastId.equals("")) {
                                    lastId_order = Long.valueOf(10000);
                                    Long nextId_order = Long.valueOf(lastId_order + 1);
                                    posDB.execSQL("update   t_setting  set  set_next_order_no = '" + nextId_order + "'   ;");
                                } else {
                                    lastId_order = Long.valueOf(slastId);
                                    if (lastId_order.equals(0L)) {
                                        lastId_order = Long.valueOf(10000);
                                        Long nextId_order = Long.valueOf(lastId_order + 1);
                                        posDB.execSQL("update   t_setting  set  set_next_order_no = '" + nextId_order + "'   ;");
                                    } else {
                                        Long nextId_order = Long.valueOf(lastId_order + 1);
                                        posDB.execSQL("update   t_setting  set  set_next_order_no = '" + nextId_order + "'   ;");

                                    }

                                }
                            }
                            cursor_last_id.close();

                            // The order header is created already POSTED, with device SERVER, and
                            // holds the same totals as the invoice. orh_invoice_no stays empty.
                            this.tranDB.execSQL("insert into t_order_header ( " +
                                    "  orh_id , " +
                                    "  orh_doc_no , " +
                                    "  orh_invoice_no , " +
                                    "  orh_table , " +
                                    "  orh_device_id , " +
                                    "  orh_user_name , " +
                                    "  orh_date , " +
                                    "  orh_discount_total, " +
                                    "   orh_total_before_gst, " +
                                    "   orh_gst_amount, " +
                                    "   orh_total_amount , " +
                                    "   orh_rounding_amount, " +
                                    "   orh_total_amount_rounded, " +
                                    "   orh_status, " +
                                    "  orh_sync, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values ( " +
                                    " '" + lastId_order + "', " +
                                    " '" + lastId_order + "', " +
                                    " '" + "" + "', " +
                                    " ?, " +
                                    " '" + String.valueOf("SERVER") + "', " +
                                    " ?, " +
                                    " '" + this_date_stamp + "', " +
                                    " '" + String.valueOf(discount_amount) + "', " + //AMount
                                    " '" + String.valueOf(before_gst_amount) + "', " + //Amount
                                    " '" + String.valueOf(final_gst_amount) + "', " +//amount
                                    " '" + String.valueOf(final_amount) + "', " + //Amount
                                    " '" + String.valueOf(rounding) + "', " + //Amount
                                    " '" + String.valueOf(final_amount_rounded) + "', " + //Amount
                                    " 'POSTED', " +
                                    " 'PENDING', " +
                                    " '" + this_time_stamp + "'," +
                                    " '" + this_time_stamp + "'" +
                                    " );", new Object[]{
                                    String.valueOf(this_table_no),
                                    String.valueOf(current_user_name)});

                            // Replaces Cashier with the new order id. From here the invoice
                            // header, items and job order print all point at this order.
                            order_no_display = String.valueOf(lastId_order);
                        }//end if checkout mode cart list
                    }//end of if set_force_job_order_for_direct_checkout


                    //Id
                    Long lastId = Long.valueOf(10000);
                    //Read Last First
                    String query_last_id = "SELECT set_next_no from t_setting ; ";
                    // Reserves the invoice number from set_next_no, using the same rules as the
                    // order number: empty or zero starts at 10000, and otherwise the stored number
                    // is used and incremented.
                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                    if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                        String slastId = cursor_last_id.getString(0);
                        if (slastId.equals("")) {
                            lastId = Long.valueOf(10000);
                            Long nextId = Long.valueOf(lastId + 1);
                            posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                        } else {
                            lastId = Long.valueOf(slastId);
                            if (lastId.equals(0L)) {
                                lastId = Long.valueOf(10000);
                                Long nextId = Long.valueOf(lastId + 1);
                                posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                            } else {
                                Long nextId = Long.valueOf(lastId + 1);
                                posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                            }
                        }
                    }
                    cursor_last_id.close();

                    // Moves the change into forfeit. For example, 3.00 change from a voucher-only
                    // payment is stored as 3.00 forfeit and 0.00 change.
                    if(to_forfeit_change) {
                        //Take to forfeit, only voucher to forfeit, cash no forfeit but get the change
                        forfeit_amount = change_amount;
                        change_amount = 0.0;
                    }

                    String service_charge_off_text = "";
                    if(service_charge_header_off) {
                        service_charge_off_text = "YES";
                    }
                    // Text from user or table data goes in as bound parameters in this order:
                    // table, user, customer code, name, billing address, delivery address, GST
                    // number, and pax. Amounts and ids are written into the SQL text.
                    this.tranDB.execSQL("insert into t_invoice_header ( " +
                            "   ivh_id , " +
                            "   ivh_doc_no , " +
                            "   ivh_order_no , " +
                            "   ivh_table , " +
                            "   ivh_user_name , " +
                            "   ivh_date , " +
                            "   ivh_customer_code , " +
                            "   ivh_customer_name , " +
                            "   ivh_customer_address_billing , " +
                            "   ivh_customer_address_delivery , " +
                            "   ivh_customer_gst_no , " +
                            "   ivh_customer_discount , " +
                            "   ivh_service_charge_total, " +
                            "   ivh_discount_total, " +
                            "    ivh_total_before_gst, " +
                            "    ivh_gst_amount, " +
                            "    ivh_total_amount , " +
                            "    ivh_rounding_amount, " +
                            "    ivh_total_amount_rounded, " +
                            "    ivh_payment_amount, " +
                            "    ivh_change_amount, " +
                            "    ivh_total_forfeit, " +
                            "    ivh_header_service_charge_off, " +
                            "   ivh_pax, " +
                            "   ivh_status, " +
                            "   ivh_sync, " +
                            "    created_date, " +
                            "    modified_date " +
                            "    ) values ( " +
                            " '" + lastId + "', " +
                            " '" + lastId + "', " +
                            " '" + order_no_display + "', " +
                            " ?, " +
                            " ?, " +
                            " '" + this_date_stamp + "', " +
                            " ?, " +
                            " ?, " +
                            " ?, " +
                            " ?, " +
                            " ?, " +
                            " '" + customer_discount + "', " +
                            " '" + String.valueOf(service_charge_amount) + "', " + //AMount
                            " '" + String.valueOf(discount_amount) + "', " + //AMount
                            " '" + String.valueOf(before_gst_amount) + "', " + //Amount
                            " '" + String.valueOf(final_gst_amount) + "', " +//amount
                            " '" + String.valueOf(final_amount) + "', " + //Amount
                            " '" + String.valueOf(rounding) + "', " + //Amount
                            " '" + String.valueOf(final_amount_rounded) + "', " + //Amount
                            " '" + String.valueOf(payment) + "', " + //Payment
                            " '" + String.valueOf(change_amount) + "', " + //Change
                            " '" + String.valueOf(forfeit_amount) + "', " + //forfeit
                            " '" + service_charge_off_text + "', " + //Service Charge Off
                            " ?, " +
                            " 'POSTED', " +
                            " 'PENDING', " +
                            " '" + this_time_stamp + "'," +
                            " '" + this_time_stamp + "'" +
                            " );", new Object[]{
                            String.valueOf(this_table_no),
                            String.valueOf(current_user_name),
                            String.valueOf(customer_code),
                            String.valueOf(customer_name),
                            String.valueOf(customer_address_billing),
                            String.valueOf(customer_address_delivery),
                            String.valueOf(customer_gst_no),
                            String.valueOf(this_table_no_of_pax)});

                    //Process order id if from order listing

                    if (checkout_mode.equals("ORDER_LIST")) {

                        // Rebuilds the same ivi_id filter used in the totals, so exactly the
                        // summed items get posted.
                        String sub_ivi_query = "";

                        if (!selected_ivi_to_pay_list.isEmpty()) {
                            String computed_ivi_id_list = "";
                            String this_ivi_id;
                            for (String iList : selected_ivi_to_pay_list) {
                                this_ivi_id = iList;
                                if (computed_ivi_id_list.equals("")) {
                                    computed_ivi_id_list = this_ivi_id;
                                } else {
                                    computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                                }
                            }//selected ivi id for loop end

                            if (!computed_ivi_id_list.equals("")) {
                                sub_ivi_query = " and ivi_id in (" + computed_ivi_id_list + ") ";
                            }
                        }

                        // Moves the selected SENT items to POSTED under the new invoice id.
                        // Unselected items stay SENT for a later split payment.
                        this.tranDB.execSQL("update  t_invoice_item  set  " +
                                "  ivi_header_id = '" + String.valueOf(lastId) + "' , " +
                                "  ivi_doc_no = '" + String.valueOf(lastId) + "' , " +
                                "  ivi_status = 'POSTED' ," +
                                "    ivi_sync = 'PENDING' ," +
                                "    modified_date = '" + this_time_stamp + "'" +

                                "    where ivi_order_id  in (" + order_no_display + ") " +
                                "    and ivi_status = 'SENT'  " + sub_ivi_query + " " +
                                ";");

                        //Check for stock update, there is already update status before

                        Cursor cursor_cart1 = this.tranDB.rawQuery("SELECT * FROM t_invoice_item   where ivi_header_id = '" + String.valueOf(lastId) + "' ", null);
                        // Stock is reduced only for items now linked to this invoice. Each one is
                        // reduced once, because it is no longer SENT.
                        if (cursor_cart1 != null && cursor_cart1.getCount() > 0) {
                            cursor_cart1.moveToFirst();
                            if (cursor_cart1 != null) {
                                do {
                                    //Update and Reduce product stock quantity
                                    //get balance to product balance table

                                    Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product  " +
                                            "      where pdt_id = ? ", new String[]{String.valueOf(cursor_cart1.getString(cursor_cart1.getColumnIndex("ivi_product_id")))});
                                    // A product without a t_product row, or not tracked, leaves
                                    // stock unchanged.
                                    if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                                        //check if inventory tracking
                                        if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES")) {
                                            double user_minus;
                                            double user_plus = 0.0;
                                            double balance_before;
                                            double balance_after;
                                            user_minus = cursor_cart1.getDouble(cursor_cart1.getColumnIndex("ivi_quantity"));
                                            balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                                            // For example, a balance of 10 and a quantity of 3
                                            // gives 7. The balance may go below zero, since
                                            // nothing checks it.
                                            balance_after = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) - user_minus;

                                            // user_plus is always 0 here, so a row is written only
                                            // for quantities above zero.
                                            if (user_plus > 0 || user_minus > 0) {
                                                //Write back
                                                posDB.execSQL("update t_product set " +
                                                        "  pdt_balance = '" + String.valueOf(balance_after) + "', " +
                                                        "      modified_date = '" + this_time_stamp + "'" +
                                                        " where pdt_id = ? " +
                                                        " ;", new Object[]{
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")))});
                                                //Update table t_stock_transaction
                                                this.tranDB.execSQL("insert into t_stock_transaction ( " +
                                                        "   tra_date , " +
                                                        "   tra_user , " +
                                                        "   tra_description , " +
                                                        "   tra_product_id , " +
                                                        "   tra_product_code , " +
                                                        "   tra_balance_before , " +
                                                        "   tra_quantity_plus , " +
                                                        "   tra_quantity_minus , " +
                                                        "   tra_balance_after , " +
                                                        "   tra_status , " +
                                                        "   created_date , " +
                                                        "   modified_date " +
                                                        "   ) values ( " +
                                                        " '" + this_time_stamp_date + "', " +
                                                        " ?, " +
                                                        " '" + String.valueOf("Sales: " + lastId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " '" + String.valueOf(balance_before) + "', " +
                                                        " '" + String.valueOf(user_plus) + "', " +
                                                        " '" + String.valueOf(user_minus) + "', " +
                                                        " '" + String.valueOf(balance_after) + "', " +
                                                        " 'POSTED', " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(current_user_name),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")))});
                                            }//End Check Got Plus Or Minus
                                        }//end check inventory tracking
                                    }//end cursor pdt balance
                                    cursor_pdt_balance.close();
                                } while (cursor_cart1.moveToNext());
                            }
                        }
                        cursor_cart1.close();

                        //Next
                        String sub_ivd_query = "";
                        // Add-ons and instructions are linked by order id, so the same split
                        // filter is applied through their own item-id columns.
                        String sub_ivt_query = "";

                        if (!selected_ivi_to_pay_list.isEmpty()) {
                            String computed_ivi_id_list = "";
                            String this_ivi_id;
                            for (String iList : selected_ivi_to_pay_list) {
                                this_ivi_id = iList;
                                if (computed_ivi_id_list.equals("")) {
                                    computed_ivi_id_list = this_ivi_id;
                                } else {
                                    computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                                }
                            }//selected ivi id for loop end

                            if (!computed_ivi_id_list.equals("")) {
                                sub_ivd_query = " and ivd_ivi_id in (" + computed_ivi_id_list + ") ";
                                sub_ivt_query = " and ivt_ivi_id in (" + computed_ivi_id_list + ") ";
                            }
                        }

                        // Attaches the add-ons and instructions of the selected items to the new
                        // invoice id and marks them for sync.
                        this.tranDB.execSQL("update  t_invoice_item_addon  set  " +
                                "  ivd_header_id = '" + String.valueOf(lastId) + "' , " +
                                "  ivd_doc_no = '" + String.valueOf(lastId) + "' , " +
                                "    ivd_sync = 'PENDING'  , " +
                                "    modified_date = '" + this_time_stamp + "'" +

                                "    where ivd_orh_id  in (" + order_no_display + ") " + sub_ivd_query + " " + ";");

                        this.tranDB.execSQL("update  t_invoice_item_instruction  set  " +
                                "  ivt_header_id = '" + String.valueOf(lastId) + "' , " +
                                "  ivt_doc_no = '" + String.valueOf(lastId) + "' , " +
                                "    ivt_sync = 'PENDING'  , " +
                                "    modified_date = '" + this_time_stamp + "'" +

                                "    where ivt_orh_id  in (" + order_no_display + ") " + sub_ivt_query + " " + ";");

                    }//End of checkout mode order list

                    // A cart checkout has no invoice items yet. Each cart line is copied into
                    // t_invoice_item, together with its add-ons, flavors, drinks and instructions,
                    // and the cart is then emptied.
                    if (checkout_mode.equals("CART_LIST")) {

                        //Populate to tranDB
                        //Get Cart List
                        Cursor cursor_cart2 = posDB.rawQuery("SELECT * FROM t_cart ", null);
                        // Each cart line is handled fully, with its item, stock move and children,
                        // before the next one is read.
                        if (cursor_cart2 != null && cursor_cart2.getCount() > 0) {
                            cursor_cart2.moveToFirst();
                            if (cursor_cart2 != null) {
                                do {

                                    //Printer Code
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

                                    //Get Category Info
                                    String this_product_category_code = "";
                                    String this_product_category_name = "";
                                    //Get Printer Info
                                    Cursor cursor_product_info = posDB.rawQuery("select * from t_product where pdt_id = ? ; " , new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_id")))});
                                    // Printer routing codes and category are copied from the
                                    // product onto the invoice item, so job order printing works
                                    // from the invoice alone.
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

                                        //get category code
                                        this_product_category_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_category_code"));
                                        // A category with no t_category row leaves the category
                                        // name empty.
                                        Cursor cursor_category_info = posDB.rawQuery("select * from t_category where cat_code = ? ; ", new String[]{String.valueOf(this_product_category_code)});
                                        if (cursor_category_info != null && cursor_category_info.moveToFirst()) {
                                            if (cursor_category_info != null) {
                                                this_product_category_name = cursor_category_info.getString(cursor_category_info.getColumnIndex("cat_name"));
                                            }
                                        }
                                        cursor_category_info.close();
                                    }
                                    cursor_product_info.close();

                                    //Insert each item
                                    this.tranDB.execSQL("insert into t_invoice_item ( " +
                                            "   ivi_header_id , " +
                                            "   ivi_doc_no , " +
                                            "   ivi_order_id , " +
                                            "   ivi_order_no , " +
                                            "   ivi_product_id , " +
                                            "   ivi_product_code, " +
                                            "    ivi_product_barcode, " +
                                            "    ivi_product_name, " +
                                            "    ivi_product_description, " +
                                            "    ivi_price , " +
                                            "    ivi_cost, " +
                                            "    ivi_quantity, " +
                                            "    ivi_uom, " +
                                            "    ivi_category_code, " +
                                            "    ivi_category_name, " +
                                            "    ivi_discount_percentage, " +
                                            "    ivi_discount_value, " +
                                            "    ivi_discount_total, " +
                                            "    ivi_total_service_charge, " +
                                            "    ivi_total_before_gst, " +
                                            "    ivi_gst_mode, " +
                                            "    ivi_gst_code, " +
                                            "    ivi_gst_percentage, " +
                                            "    ivi_gst_amount, " +
                                            "    ivi_total_amount, " +
                                            "    ivi_printer1, " +
                                            "    ivi_printer2, " +
                                            "    ivi_printer3, " +
                                            "    ivi_printer4, " +
                                            "    ivi_printer5, " +
                                            "    ivi_bt_printer1, " +
                                            "    ivi_bt_printer2, " +
                                            "    ivi_bt_printer3, " +
                                            "    ivi_bt_printer4, " +
                                            "    ivi_bt_printer5, " +
                                            "    ivi_status, " +
                                            "    ivi_sync, " +
                                            "    created_date, " +
                                            "    modified_date " +
                                            "    ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " '" + order_no_display + "', " +
                                            " '" + order_no_display + "', " +
                                            " ?, " + //crt_product_id
                                            " ?, " + //crt_product_code
                                            " ?, " + //crt_product_barcode
                                            " ?, " + //crt_product_name
                                            " ?, " + //crt_product_description
                                            " ?, " + //crt_price
                                            " ?, " + //crt_cost
                                            " ?, " + //crt_quantity
                                            " ?, " + //crt_uom
                                            " ?, " + //category code
                                            " ?, " + //category name
                                            " ?, " + //crt_discount_percentage
                                            " ?, " + //crt_discount_value
                                            " ?, " + //crt_discount_total
                                            " ?, " + //ivi_total_service_charge
                                            " ?, " + //crt_total_before_gst
                                            " ?, " + //crt_gst_mode
                                            " ?, " + //crt_gst_code
                                            " ?, " + //crt_gst_percentage
                                            " ?, " + //crt_gst_amount
                                            " ?, " + //crt_total_amount
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +

                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +

                                            " 'POSTED', " +
                                            " 'PENDING', " +
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_id"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_code"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_barcode"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_name"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_description"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_price"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_cost"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_quantity"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_uom"))),
                                            String.valueOf(this_product_category_code),
                                            String.valueOf(this_product_category_name),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_discount_percentage"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_discount_value"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_discount_total"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_total_service_charge"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_total_before_gst"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_mode"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_code"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_percentage"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_amount"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_total_amount"))),
                                            String.valueOf(printer1_code),
                                            String.valueOf(printer2_code),
                                            String.valueOf(printer3_code),
                                            String.valueOf(printer4_code),
                                            String.valueOf(printer5_code),
                                            String.valueOf(bt_printer1_code),
                                            String.valueOf(bt_printer2_code),
                                            String.valueOf(bt_printer3_code),
                                            String.valueOf(bt_printer4_code),
                                            String.valueOf(bt_printer5_code)});

                                    //Get last item id
                                    Long lastItemId = Long.valueOf(0);
                                    // Takes the ROWID of the newest t_invoice_item row as the id
                                    // of the item just inserted. Later rows are matched on ivi_id,
                                    // so this relies on ivi_id holding that ROWID.
                                    String query_last_item_id = " SELECT ROWID from t_invoice_item order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_item_id = tranDB.rawQuery(query_last_item_id, null);
                                    if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                                        lastItemId = cursor_last_item_id.getLong(0);
                                    }
                                    cursor_last_item_id.close();

                                    //update product stock balance

                                    //Update and Reduce product stock quantity
                                    //get balance to product balance table

                                    Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product  " +
                                            "      where pdt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_id")))});
                                    // Same stock rule as in the order branch: a tracked product
                                    // with a quantity above zero gets a reduced balance and a
                                    // t_stock_transaction row.
                                    if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                                        //check if inventory tracking
                                        if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES")) {
                                            double user_minus;
                                            double user_plus = 0.0;
                                            double balance_before;
                                            double balance_after;
                                            user_minus = cursor_cart2.getDouble(cursor_cart2.getColumnIndex("crt_quantity"));
                                            balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                                            balance_after = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) - user_minus;

                                            if (user_plus > 0 || user_minus > 0) {
                                                //Write back
                                                posDB.execSQL("update t_product set " +
                                                        "  pdt_balance = '" + String.valueOf(balance_after) + "', " +
                                                        "      modified_date = '" + this_time_stamp + "'" +
                                                        " where pdt_id = ? " +
                                                        " ;", new Object[]{
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")))});
                                                //Update table t_stock_transaction
                                                this.tranDB.execSQL("insert into t_stock_transaction ( " +
                                                        "   tra_date , " +
                                                        "   tra_user , " +
                                                        "   tra_description , " +
                                                        "   tra_product_id , " +
                                                        "   tra_product_code , " +
                                                        "   tra_balance_before , " +
                                                        "   tra_quantity_plus , " +
                                                        "   tra_quantity_minus , " +
                                                        "   tra_balance_after , " +
                                                        "   tra_status , " +
                                                        "   created_date , " +
                                                        "   modified_date " +
                                                        "   ) values ( " +
                                                        " '" + this_time_stamp_date + "', " +
                                                        " ?, " +
                                                        " '" + String.valueOf("Sales: " + lastId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " '" + String.valueOf(balance_before) + "', " +
                                                        " '" + String.valueOf(user_plus) + "', " +
                                                        " '" + String.valueOf(user_minus) + "', " +
                                                        " '" + String.valueOf(balance_after) + "', " +
                                                        " 'POSTED', " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(current_full_name),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")))});
                                            }//End Check Got Plus Or Minus
                                        }//end check inventory tracking
                                    }//end cursor pdt balance
                                    cursor_pdt_balance.close();
                                    //end update product stock balance

                                    //Get Addon and create child in t_invoice_item_addon

                                    //Sum of total addon for insert into invoice item after this
                                    float this_addon_sum = 0;
                                    // Only add-ons with a quantity above zero are copied. Their
                                    // totals are summed into ivi_total_addon.
                                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                            "    where crd_crt_id = ? " +
                                            "   and crd_quantity > 0  ; ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});

                                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                        cursor_addon.moveToFirst();
                                        if (cursor_addon != null) {
                                            do {

                                                //Create child in t_invoice_item_addon

                                                if(cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_quantity")) > 0 ) {
                                                    //Only save if qty > 0
                                                    this.tranDB.execSQL("insert into t_invoice_item_addon ( " +
                                                            "   ivd_header_id , " +
                                                            "   ivd_doc_no , " +
                                                            "   ivd_orh_id , " +
                                                            "   ivd_order_no , " +
                                                            "   ivd_ivi_id , " +
                                                            "   ivd_addon_id , " +
                                                            "   ivd_addon_code , " +
                                                            "    ivd_addon_name, " +
                                                            "    ivd_addon_description, " +
                                                            "    ivd_price, " +
                                                            "    ivd_cost, " +
                                                            "    ivd_quantity , " +
                                                            "    ivd_uom, " +
                                                            "    ivd_total_amount, " +
                                                            "    ivd_sync, " +
                                                            "    created_date, " +
                                                            "    modified_date " +
                                                            "    ) values ( " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf(lastItemId) + "', " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " + //Qty
                                                            " ?, " + //Unit
                                                            " ?, " +
                                                            " 'PENDING', " +
                                                            " '" + this_time_stamp + "'," +
                                                            " '" + this_time_stamp + "'" +
                                                            " );", new Object[]{
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_id"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_description"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_price"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount")))});

                                                    // The sum is kept as a float and written to the item
                                                    // after all child rows are copied.
                                                    this_addon_sum = this_addon_sum + cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount"));

                                                }
                                            } while (cursor_addon.moveToNext());
                                        }
                                    }

                                    cursor_addon.close();

                                    //Sum of total flavor for insert into invoice item after this
                                    float this_flavor_sum = 0;
                                    // Every flavor row of the cart line is copied, whatever its
                                    // quantity, and its total is summed into ivi_total_flavor.
                                    Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor  " +
                                            "   where crf_crt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});
                                    if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                                        cursor_flavor.moveToFirst();
                                        if (cursor_flavor != null) {
                                            do {

                                                //Create child in t_invoice_item_flavor

                                                this.tranDB.execSQL("insert into t_invoice_item_flavor ( " +
                                                        "   ivf_header_id , " +
                                                        "   ivf_doc_no , " +
                                                        "   ivf_orh_id , " +
                                                        "   ivf_order_no, " +
                                                        "   ivf_ivi_id , " +
                                                        "   ivf_flavor_id , " +
                                                        "   ivf_flavor_code , " +
                                                        "    ivf_flavor_name, " +
                                                        "    ivf_price, " +
                                                        "    ivf_cost, " +
                                                        "    ivf_quantity , " +
                                                        "    ivf_uom, " +
                                                        "    ivf_total_amount, " +
                                                        "    created_date, " +
                                                        "    modified_date " +
                                                        "    ) values ( " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf(lastItemId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " + //Qty
                                                        " ?, " + //Unit
                                                        " ?, " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_id"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_code"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_name"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_price"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_cost"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_quantity"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_uom"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_total_amount")))});

                                                this_flavor_sum = this_flavor_sum + cursor_flavor.getFloat(cursor_flavor.getColumnIndex("crf_total_amount"));

                                            } while (cursor_flavor.moveToNext());
                                        }
                                    }

                                    cursor_flavor.close();

                                    //Sum of total drink for insert into invoice item after this
                                    float this_drink_sum = 0;
                                    // Drinks follow the flavor rule: every row is copied and
                                    // summed into ivi_total_drink.
                                    Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink  " +
                                            "   where crd_crt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});
                                    if (cursor_drink != null && cursor_drink.getCount() > 0) {
                                        cursor_drink.moveToFirst();
                                        if (cursor_drink != null) {
                                            do {

                                                //Create child in t_invoice_item_drink

                                                this.tranDB.execSQL("insert into t_invoice_item_drink ( " +
                                                        "   ivk_header_id , " +
                                                        "   ivk_doc_no , " +
                                                        "   ivk_orh_id , " +
                                                        "   ivk_order_no , " +
                                                        "   ivk_ivi_id , " +
                                                        "   ivk_drink_id , " +
                                                        "   ivk_drink_code , " +
                                                        "    ivk_drink_name, " +
                                                        "    ivk_price, " +
                                                        "    ivk_cost, " +
                                                        "    ivk_quantity , " +
                                                        "    ivk_uom, " +
                                                        "    ivk_total_amount, " +
                                                        "    created_date, " +
                                                        "    modified_date " +
                                                        "    ) values ( " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf(lastItemId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " + //Qty
                                                        " ?, " + //Unit
                                                        " ?, " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_id"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_code"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_name"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_price"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_cost"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_quantity"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_uom"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_total_amount")))});

                                                this_drink_sum = this_drink_sum + cursor_drink.getFloat(cursor_drink.getColumnIndex("crd_total_amount"));

                                            } while (cursor_drink.moveToNext());
                                        }
                                    }

                                    cursor_drink.close();

                                    //Get instruction

                                    Cursor cursor_instruction = posDB.rawQuery("select * from t_cart_instruction  " +
                                            "   where cri_crt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});
                                    // Instructions are copied only when their quantity is above
                                    // zero. Their amounts are not summed into the item.
                                    if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                                        cursor_instruction.moveToFirst();
                                        if (cursor_instruction != null) {
                                            do {

                                                //Create child in t_invoice_item_instruction
                                                if(cursor_instruction.getDouble(cursor_instruction.getColumnIndex("cri_quantity")) > 0 ){
                                                    //Only save if qty more than 0
                                                    this.tranDB.execSQL("insert into t_invoice_item_instruction ( " +
                                                            "   ivt_header_id , " +
                                                            "   ivt_doc_no , " +
                                                            "   ivt_orh_id , " +
                                                            "   ivt_order_no , " +
                                                            "   ivt_ivi_id , " +
                                                            "   ivt_instruction_id , " +
                                                            "   ivt_instruction_code , " +
                                                            "    ivt_instruction_name, " +
                                                            "    ivt_instruction_description, " +
                                                            "    ivt_price, " +
                                                            "    ivt_cost, " +
                                                            "    ivt_quantity , " +
                                                            "    ivt_uom, " +
                                                            "    ivt_total_amount, " +
                                                            "    ivt_sync, " +
                                                            "    created_date, " +
                                                            "    modified_date " +
                                                            "    ) values ( " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf(lastItemId) + "', " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " + //Qty
                                                            " ?, " + //Unit
                                                            " ?, " +
                                                            " 'PENDING', " +
                                                            " '" + this_time_stamp + "'," +
                                                            " '" + this_time_stamp + "'" +
                                                            " );", new Object[]{
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_id"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_code"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_name"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_description"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_price"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_cost"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_quantity"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_uom"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_total_amount")))});
                                                }
                                            } while (cursor_instruction.moveToNext());
                                            //instruction loop end
                                        }
                                    }//Cursor instruction end
                                    cursor_instruction.close();
                                    //Get instruction end


                                    this.tranDB.execSQL("update   t_invoice_item  set  " +
                                            "       ivi_total_addon = '" + String.valueOf(this_addon_sum) + "' , " +
                                            "       ivi_total_flavor = '" + String.valueOf(this_flavor_sum) + "' , " +
                                            "       ivi_total_drink = '" + String.valueOf(this_drink_sum) + "' " +
                                            "   where ivi_id ='" + lastItemId + "' " +
                                            " ;");

                                } while (cursor_cart2.moveToNext());
                            }//End Cart List query
                        }
                        cursor_cart2.close();

                        // Clears the cart and its child tables after every line is copied, so the
                        // next checkout starts empty.
                        posDB.execSQL("delete from t_cart; ");
                        posDB.execSQL("delete from t_cart_addon; ");
                        posDB.execSQL("delete from t_cart_flavor; ");
                        posDB.execSQL("delete from t_cart_drink; ");
                        posDB.execSQL("delete from t_cart_instruction; ");



                        //Update table and customer

                        posDB.execSQL("update   t_cart_table  set  " +
                                "       ctb_table = ''  " +
                                " ;");

                        // Resets the cart customer to the CASH customer with no discount, ready
                        // for the next sale.
                        posDB.execSQL("update   t_cart_customer  set  " +
                                "       ctc_code = 'CASH' , " +
                                "       ctc_name = 'Cash Sales' , " +
                                "       ctc_gst_no = '' , " +
                                "       ctc_discount_percentage = '0' , " +
                                "       ctc_address_billing = '' , " +
                                "       ctc_address_delivery = ''  " +
                                " ;");

                    }

                    //Append payment to ivp

                    Cursor c_payment_mode = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                    // Each tendered line becomes one t_invoice_payment row under the new invoice.
                    // The code decides which of change, forfeit, card number or balance it
                    // carries.
                    if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                        c_payment_mode.moveToFirst();
                        if (c_payment_mode != null) {
                            do {
                                // The cash row carries the whole change and no forfeit. If cash
                                // lines are split over several rows, each row gets the same change
                                // value.
                                if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("CASH")) {

                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " 'PENDING', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(change_amount))) + "', " +
                                            " '0.00' , " +
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_VOUCHER")) {

                                    // The voucher row carries the forfeit and no change.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " 'PENDING', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " '0.00' , " +
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(forfeit_amount))) + "' , " +
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_CHARGE_CARD")) {

                                    // The charge card row stores the card id and the balance
                                    // before payment set by pay_via_card. The amount is the
                                    // tendered line.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_card_no , " + //For charge card
                                            "   ivp_credit_balance , " + //For charge card
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " + //Doc
                                            " 'PENDING', " + //sync flag
                                            " '" + String.valueOf(lastId) + "', " + //Id Header
                                            " ?, " +//Code
                                            " ?, " +//Name
                                            " ?, " + //CardNo
                                            " '" + String.valueOf(payment_card_balance) + "', " + //BalanceBefore
                                            " ?, " +//Amount
                                            " '0.00' , " + //Change
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(forfeit_amount))) + "' , " + //Forfeit
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(payment_card_uid),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_GHL_PAYMENT")) {

                                    // The e-pay row reuses ivp_card_no to store
                                    // ghl_unique_transaction_id.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_card_no , " + //For GHL use to save unique transaction
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " + //Doc
                                            " 'PENDING', " + //sync flag
                                            " '" + String.valueOf(lastId) + "', " + //Id Header
                                            " ?, " +//Code
                                            " ?, " +//Name
                                            " ?, " + //Unique Transaction
                                            " ?, " +//Amount
                                            " '0.00' , " + //Change
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(forfeit_amount))) + "' , " + //Forfeit
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(ghl_unique_transaction_id),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else { //By default add new payment type, so the payment will be record
                                    // Any other payment code is stored with zero change and zero
                                    // forfeit, so custom tabs work without extra code here.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " 'PENDING', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " '0' , " + //Change
                                            " '0' , " + //Forfeit
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                }
                            } while (c_payment_mode.moveToNext());
                        }
                    }
                    c_payment_mode.close();

                    // Set only after every row has been written. The buttons check it to lock the
                    // screen against further edits.
                    success_payment = true;
                    fpayment.setText(String.valueOf(String.format("%.2f" ,roundTwoDecimals(payment))));
                    // Shows absolute values. Change and forfeit are never negative here because
                    // the payment was valid.
                    fchange.setText(String.valueOf(String.format("%.2f" ,roundTwoDecimals(Math.abs(change_amount)))));
                    fforfeit.setText(String.valueOf(String.format("%.2f" ,roundTwoDecimals(Math.abs(forfeit_amount)))));

                    // On the vice screen, the change replaces the total.
                    display_sunmi_vice_screen_total("Change: " , "RM " + String.format("%.2f" ,roundTwoDecimals(Math.abs(change_amount))));

                    //Hide view tab and payment button
                    viewPager.setVisibility(View.GONE);
                    // Hiding the tabs and the pay button stops a second payment for the same
                    // checkout. The screen then only offers reprint and back.
                    final Button button_payment = (Button) findViewById(R.id.btn_payment);
                    button_payment.setVisibility(View.GONE);

                    //Show Reprint
                    last_id_memory = lastId;
                    button_reprint.setVisibility(View.VISIBLE);

                    // After a split payment, an order may still have unpaid SENT items. Such
                    // orders are marked partial paid instead of POSTED.
                    if (checkout_mode.equals("ORDER_LIST")) {

                        String order_that_cannot_mark_as_posted = "";
                        // This lists every order id that still has SENT items, once per item. For
                        // example, 15,15 for two open items of order 15.
                        String Re_Check_Query = "Select *  from t_invoice_item  where ivi_order_id in ("+order_no_display+")  and ivi_status = 'SENT' ; ";
                        Cursor cursor_recheck = tranDB.rawQuery(Re_Check_Query, null);
                        if (cursor_recheck != null && cursor_recheck.getCount() > 0) {
                            cursor_recheck.moveToFirst();
                            if (cursor_recheck != null) {
                                do {
                                    if (order_that_cannot_mark_as_posted.equals("")) {
                                        order_that_cannot_mark_as_posted = cursor_recheck.getString(cursor_recheck.getColumnIndex("ivi_order_id"));
                                    } else {
                                        order_that_cannot_mark_as_posted = order_that_cannot_mark_as_posted + "," + cursor_recheck.getString(cursor_recheck.getColumnIndex("ivi_order_id"));
                                    }
                                } while (cursor_recheck.moveToNext());
                            }
                        }

                        cursor_recheck.close();

                        String orh_update_sub_query = "";

                        // For example, if orders 12 and 15 were selected and 15 still has open
                        // items, 15 gets orh_partial_paid YES and only 12 becomes POSTED.
                        if (!order_that_cannot_mark_as_posted.equals("")) {
                            //Some of the orders still have some items unpaid, still partial paid
                            orh_update_sub_query = " and not orh_id in ("+order_that_cannot_mark_as_posted+") ";

                            tranDB.execSQL("update  t_order_header  set  " +
                                    "  orh_partial_paid = 'YES' " +
                                    "    where orh_id  in (" + order_that_cannot_mark_as_posted + ") " +
                                    "       " +
                                    ";");

                        }

                        tranDB.execSQL("update  t_order_header  set  " +
                                "  orh_status = 'POSTED' ," +
                                "    orh_sync = 'PENDING'" +

                                "    where orh_id  in (" + order_no_display + ") " +
                                orh_update_sub_query + " " +
                                ";");
                    }

                    // The toast shows the invoice id that was just reserved from set_next_no.
                    Toast.makeText(getApplicationContext(), "Payment Success with doc#" + lastId, Toast.LENGTH_LONG).show();

                    //Trigger Printing
                    if (set_printing_status.equals("YES")) {
                        // With auto print on, the invoice prints on a background thread. On Sunmi
                        // devices the drawer is opened first through the printer service, and the
                        // third print argument is NO. Other devices pass YES.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (set_sunmi_feature.equals("YES")) {
                                    if (set_open_drawer.equals("YES")) {
                                        open_sunmi_drawer();
                                    }
                                    MyPrintInvoice.print(String.valueOf(last_id_memory) , Integer.valueOf(set_print_quantity) , "NO");

                                } else {
                                    MyPrintInvoice.print(String.valueOf(last_id_memory) , Integer.valueOf(set_print_quantity) , "YES");
                                }
                            }
                        });
                    } else {
                        // Without auto print, only the cash drawer is opened when set_open_drawer
                        // is YES. Sunmi devices use the printer service and others use
                        // open_drawer.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (set_sunmi_feature.equals("YES")) {
                                    if (set_open_drawer.equals("YES")) {
                                        open_sunmi_drawer();
                                    }
                                } else {
                                    //Non-Sunmi
                                    if (set_open_drawer.equals("YES")) {
                                        open_drawer();
                                    }
                                }
                            } //End for run
                        });
                    }

                    //Add For Pdisplay
                    if (!set_pdisplay_address.equals("")) {
                        // The pole display summary now carries the real payment and change, where
                        // display_checkout_info sends 0.00 for both. pdisplay_item comes from the
                        // last compute_cart_display.
                        pdisplay_summary = "<summary> " +
                                "<before_tax_total>" + String.valueOf(String.format("%.2f" ,roundTwoDecimals(before_gst_amount))) + "</before_tax_total> " +
                                "<service_charge>" + String.valueOf(String.format("%.2f" , roundTwoDecimals(service_charge_amount))) + "</service_charge> " +
                                "<tax>" + String.valueOf(String.format("%.2f" , roundTwoDecimals(final_gst_amount))) + "</tax> " +
                                "<total>" + String.valueOf(String.format("%.2f" , roundTwoDecimals(final_amount_rounded))) + "</total> " +
                                "<payment>" + String.valueOf((String.format("%.2f" ,roundTwoDecimals(payment)))) + "</payment> " +
                                "<change>" + String.format("%.2f" ,roundTwoDecimals(change_amount)) + "</change>" +
                                "</summary>";

                        pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item + "</data>";

                        //Send to Pdisplay
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("PDisplay" , pdisplay_text);
                                mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext() , pdisplay_text);

                                mysend_pdisplay_data.execute();
                            } //End for run
                        });
                    }

                    if(set_sunmi_t2_vice_screen.equals("YES")) {

                        // Tells the T2 customer screen to show the paid total, payment and change.
                        // Every value is formatted to two decimals.
                        Intent send_intent = new Intent("REFRESH_SUNMI_T2_SCREEN");
                        send_intent.putExtra("action" , "DISPLAY_PAID_INFO");
                        send_intent.putExtra("total_amount" , String.format("%.2f" , roundTwoDecimals(final_amount_rounded)));
                        send_intent.putExtra("payment_amount" , String.format("%.2f" , roundTwoDecimals(payment)));
                        send_intent.putExtra("change_amount" , String.format("%.2f" , roundTwoDecimals(change_amount)));
                        send_intent.putExtra("message" , "Thank You!");

                        getApplication().sendBroadcast(send_intent);
                    }
                    // Job order print for a forced cart order. It runs only when an order id was
                    // created above, because order_no_display then holds that id instead of
                    // Cashier.
                    if (set_force_job_order_for_direct_checkout.equals("YES")) {
                        if (checkout_mode.equals("CART_LIST")) {
                            if (!order_no_display.equals("")) {
                                //Print Job At Here
                                //use order no here as id
                                //order no here is id as the cart convert as order data, order id and item id
                                //Filter Printer name and BT printer name and then send print

                                bt_printer_code_list.clear();
                                // The lists are cleared so that codes from an earlier print are
                                // not sent again.
                                printer_code_list.clear();
                                //Get Printer Code from the invoice items
                                Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no = '" + order_no_display + "' ;", null);
                                // Items are found through ivi_order_no, which the cart copy above
                                // set to the new order id.
                                Log.d("JobOrderPrint", "select * from t_invoice_item    where ivi_order_no = '" + order_no_display );
                                cursor_get_doc_item.moveToFirst();
                                if (cursor_get_doc_item != null) {
                                    do {
                                        // Each of the five network and five Bluetooth printer
                                        // columns adds its code once. Empty columns are skipped,
                                        // so an item with no printers adds nothing.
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
                                    } while (cursor_get_doc_item.moveToNext());
                                }
                                cursor_get_doc_item.close();

                                //network
                                for (String this_printer_code : printer_code_list) {
                                    // Network job orders are sent one print task per printer code,
                                    // with NEW as the print type.
                                    print_job_order_network Myprint_job_order_network = new print_job_order_network(getApplicationContext(), String.valueOf(order_no_display) , this_printer_code , "NEW" , "");
                                    Myprint_job_order_network.execute();
                                }//End Network printer
                                //Bluetooth printer
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Bluetooth printers are served one after another on a
                                        // background thread. Each link is opened, printed and
                                        // closed before the next one.
                                        for (String this_printer_code : bt_printer_code_list) {
                                            Log.d("PServer-Receiver" , "BT Printer:" + this_printer_code);
                                            String this_bt_printer_code = this_printer_code;
                                            print_job_order_bluetooth MyPrintJobOrderBluetooth = new print_job_order_bluetooth(getApplicationContext(),this_bt_printer_code);
                                            // A failure on one printer is logged and the loop
                                            // moves on, so the other printers still get the job
                                            // order.
                                            try {
                                                Log.d("PServer-Receiver" , "BT Printing Start");
                                                MyPrintJobOrderBluetooth.openBT();
                                                Log.d("PServer-Receiver" , "BT Printing OpenBT()");
                                                MyPrintJobOrderBluetooth.print(String.valueOf(order_no_display) , "NO" , "NEW" , "");
                                                Log.d("PServer-Receiver" , "BT Printing print()");
                                                MyPrintJobOrderBluetooth.closeBT();
                                                Log.d("PServer-Receiver" , "BT Printing closeBT()");
                                            } catch (IOException e) {
                                                Log.d("PServer-Receiver" , "BT Printer: error IOException" , e);
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                Log.d("PServer-Receiver" , "BT Printer: error Exception" , e);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }//Force Job Order END
                } else {
                    // Reached when the payment does not cover the total, is zero, or fails one of
                    // the change rules above.
                    Toast.makeText(getApplicationContext(), "Invalid Payment Amount", Toast.LENGTH_LONG).show();
                }
            }
            // Closed here because it was opened before the tax branches. Every path through the
            // amount checks comes back to this line.
            cursor_cart.close();

        }
    }

    /**
     * Shows CustomerDisplay on the second display when the device reports more than one. An
     * existing instance is shown again rather than recreated.
     */
    private void initScreens() {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            if (customerDisplay == null) {
                customerDisplay = new CustomerDisplay(this, displays[1]);
                customerDisplay.show();
            } else {
                customerDisplay.show();
            }
        }
    }

    /**
     * Any configuration change that reaches this activity closes the checkout. Payment lines in
     * t_cart_payment are dropped on the next open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = newConfig.orientation;
        }
        finish();
    }

    /**
     * Called by the payment tabs after they change t_cart_payment, and by this class after a card
     * or e-pay payment. It rewrites the tendered total and the per-mode summary line.
     */
    @Override
    public void refresh_payment() {
        //display payment amount
        Cursor cursor_payment = posDB.rawQuery("select sum(ctp_amount) as total   from t_cart_payment ", null);
        if (cursor_payment != null) {
            if (cursor_payment.moveToFirst()) {
                // The summed amount of all modes goes into fpayment. payment_process later reads
                // it back as the payment.
                fpayment.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(cursor_payment.getFloat(cursor_payment.getColumnIndex("total"))))));
            }
        }
        cursor_payment.close();

        String payment_info_text = "";
        // Groups lines by code so that each mode appears once with its total, for example Cash:
        // 10.00, Voucher: 5.00.
        Cursor cursor_payment_mode = posDB.rawQuery("select sum(ctp_amount) as total , ctp_code   " +
                " from t_cart_payment group by ctp_code ", null);

        if (cursor_payment_mode != null) {
            if (cursor_payment_mode.getCount() > 0) {
                cursor_payment_mode.moveToFirst();
                if (cursor_payment_mode != null) {
                    do {
                        // Cash and Voucher have fixed labels. Other codes take their label from
                        // t_payment_mode, so codes without a row there, such as
                        // SYSTEM_CHARGE_CARD, are left out of the text.
                        if(cursor_payment_mode.getString(cursor_payment_mode.getColumnIndex("ctp_code")).equals("CASH")) {
                            if(payment_info_text.equals("")) {
                                payment_info_text = payment_info_text + "Cash: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }else {
                                payment_info_text = payment_info_text + ", Cash: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }
                        }else if(cursor_payment_mode.getString(cursor_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_VOUCHER")) {
                            if(payment_info_text.equals("")) {
                                payment_info_text = payment_info_text + "Voucher: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }else {
                                payment_info_text = payment_info_text + ", Voucher: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }
                        }else{
                            //look up the name of this payment mode
                            Cursor c_payment_info = posDB.rawQuery("SELECT * FROM t_payment_mode  where pym_code = ? ", new String[]{cursor_payment_mode.getString(cursor_payment_mode.getColumnIndex("ctp_code"))});
                            if (c_payment_info != null && c_payment_info.getCount() > 0) {
                                c_payment_info.moveToFirst();
                                if (c_payment_info != null) {
                                    do {
                                        if(payment_info_text.equals("")) {
                                            payment_info_text = payment_info_text + c_payment_info.getString(c_payment_info.getColumnIndex("pym_name")) + ": " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                                        }else {
                                            payment_info_text = payment_info_text + ", " + c_payment_info.getString(c_payment_info.getColumnIndex("pym_name")) + ": " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                                        }
                                    } while (c_payment_info.moveToNext());
                                }
                            }
                            c_payment_info.close();
                        }
                    } while (cursor_payment_mode.moveToNext());
                }
            }
        }
        cursor_payment_mode.close();
        textView_payment_info.setText(payment_info_text);
    }

    /**
     * Lets the charge card tab read the current due amount. The totals are recomputed first, so
     * the amount reflects any discount or service charge change.
     */
    @Override
    public Double get_amount_due_for_payment() {
        display_checkout_info();
        return total_amount_due_for_card;
    }
    /**
     * Recomputes and shows the totals for the current mode and split selection. It then refreshes
     * the payment summary, rebuilds the pole display items, and pushes the totals to the pole
     * display, the Sunmi vice screen and the T2 screen. It sets total_amount_due_for_card and
     * to_pay_amount for the card and e-pay paths.
     */
    public void display_checkout_info() {
        //display order no
        double before_gst_amount = 0;
        double total_amount_rounded = 0, gst_amount = 0, total_amount = 0, service_charge_amount = 0, discount_amount = 0;
        Float service_charge_amount_view_only;

        if (checkout_mode.equals("ORDER_LIST")) {
            // Rebuilds the id list each time from selected_order_to_pay_list. For example, ids 12
            // and 15 give 12,15.
            order_no_display = "";
            for (String this_order_id : selected_order_to_pay_list) {
                if (order_no_display.equals("")) {
                    order_no_display = this_order_id;
                } else {
                    order_no_display = order_no_display + "," + this_order_id;
                }
            }
            this.textView_order_list.setText(order_no_display);
            // With no orders listed, the totals stay zero and only the payment summary and pole
            // display are refreshed.
            if (!order_no_display.equals("")) {
                //compute the total
                //check whether got selected IVI_ID for payment
                String sub_query = "";
                // The same ivi_id filter as in payment_process, so the screen shows exactly what
                // would be paid.
                if (!selected_ivi_to_pay_list.isEmpty()) {
                    String computed_ivi_id_list = "";
                    for (String this_ivi_id : selected_ivi_to_pay_list) {
                        if (computed_ivi_id_list.equals("")) {
                            computed_ivi_id_list = this_ivi_id;
                        } else {
                            computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                        }
                    }
                    if (!computed_ivi_id_list.equals("")) {
                        sub_query = sub_query + " and ivi_id in (" + computed_ivi_id_list + ") ";
                    }
                }
                // Only SENT items count, so items already paid in an earlier split are left out.
                String Query = "Select sum(ivi_total_service_charge) as service_charge_amount,   sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount,   sum(ivi_total_amount) as total_amount,   sum(ivi_gst_amount) as gst_amount " +
                        "  from t_invoice_item  where ivi_order_id in (" + order_no_display + ") " +
                        " and ivi_status = 'SENT' " + sub_query + " ; ";

                Cursor cursor = tranDB.rawQuery(Query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //read discount and compute total amount
                        discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));

                        // The three tax cases match payment_process: HEADER GST computes GST and
                        // service charge on the summed before-GST amount, ITEM GST uses the item
                        // sums, and GST off uses item totals plus any header service charge.
                        if (set_gst.equals("YES")) {
                            if (set_gst_computation.equals("HEADER")) {
                                textView_gst_amount.setText(set_tax_name);
                                // The sums are read as text and parsed as floats, so an aggregate
                                // with no rows gives no number to parse.
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                                // For example, with 10% service charge on 50.00 before GST, the
                                // header charge is 5.00, or 0.00 while service_charge_header_off
                                // is true.
                                if (set_service_charge_computation.equals("HEADER")) {
                                    if(service_charge_header_off){
                                        service_charge_amount = 0;
                                    }else{
                                        service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                    }
                                } else {
                                    service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                }

                                // GST is charged on the before-GST amount only. With 6% on 50.00
                                // that is 3.00, giving a total of 58.00 with the 5.00 service
                                // charge.
                                gst_amount = (set_gst_percentage / 100) * before_gst_amount;

                                total_amount = before_gst_amount + gst_amount + service_charge_amount;
                                // Rounds to the nearest 0.05. For example, 58.37 becomes 58.35 and
                                // 58.38 becomes 58.40.
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                                Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount));
                            } else {
                                // With ITEM GST every item already has its service charge and tax,
                                // so the sums are shown as they are.
                                service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                                total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                            }

                            this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                        } else {
                            //GST IS OFF
                            before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                            // With GST off and a HEADER charge, the charge is computed here and
                            // added to the total below. With ITEM charges, the summed charge is
                            // shown only, because item totals already include it.
                            if (set_service_charge_computation.equals("HEADER")) {
                                if(service_charge_header_off){
                                    service_charge_amount = 0;
                                }else{
                                    service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                }
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                            } else {
                                service_charge_amount_view_only = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount_view_only) )));
                            }

                            gst_amount = 0;
                            total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                            // service_charge_amount is still zero for ITEM computation, so this
                            // adds only a header charge.
                            total_amount = total_amount + service_charge_amount;
                            total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;

                            // With GST off, the tax row is hidden from the screen.
                            textView_gst_amount.setVisibility(View.GONE);
                            textView_total_gst.setVisibility(View.GONE);
                        }


                        // The total and the rounded total are shown separately, so the rounding
                        // difference is visible.
                        this.textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(gst_amount) )));
                        this.textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount) )));
                        this.textView_total_amount_rounded.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount_rounded))));
                        //sunmi vice screen separate total
                        display_sunmi_vice_screen_total("Total Amount:", "RM " + String.format("%.2f", roundTwoDecimals(total_amount_rounded)) );
                    }
                }
                cursor.close();
            }
        }

        if (checkout_mode.equals("CART_LIST")) {
            // A cart checkout has no order ids, so the label shows Cashier. The same value is
            // passed on as the order number unless a forced job order replaces it.
            order_no_display = "Cashier";
            this.textView_order_list.setText(order_no_display);
            // The label is always Cashier here, so the cart totals are always computed. The steps
            // repeat the ORDER_LIST branch on the t_cart sums.
            if(!order_no_display.equals("")){
                //compute the total
                String Query = "Select sum(crt_total_service_charge) as service_charge_amount,   sum(crt_discount_total) as discount_amount,   sum(crt_total_before_gst) as before_gst_amount,   sum(crt_total_amount) as total_amount,   sum(crt_gst_amount) as gst_amount " +
                        "  from t_cart  ; ";
                Cursor cursor = posDB.rawQuery(Query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //read discount and compute total amount
                        discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));

                        if (set_gst.equals("YES")) {
                            if (set_gst_computation.equals("HEADER")) {
                                textView_gst_amount.setText(set_tax_name);
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                                if (set_service_charge_computation.equals("HEADER")) {
                                    if(service_charge_header_off){
                                        service_charge_amount = 0;
                                    }else{
                                        service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                    }
                                } else {
                                    service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                }

                                gst_amount = (set_gst_percentage / 100) * before_gst_amount;

                                total_amount = before_gst_amount + gst_amount + service_charge_amount;
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                                Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount));
                            } else {
                                service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                                total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                            }

                            this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                        } else {
                            //GST IS OFF
                            before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                            if (set_service_charge_computation.equals("HEADER")) {
                                if(service_charge_header_off){
                                    service_charge_amount = 0;
                                }else{
                                    service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                }
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                            } else {
                                service_charge_amount_view_only = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount_view_only) )));
                            }

                            gst_amount = 0;
                            total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                            total_amount = total_amount + service_charge_amount;
                            total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;

                            textView_gst_amount.setVisibility(View.GONE);
                            textView_total_gst.setVisibility(View.GONE);
                        }


                        this.textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(gst_amount) )));
                        this.textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount) )));
                        this.textView_total_amount_rounded.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount_rounded))));
                        //sunmi vice screen separate total
                        display_sunmi_vice_screen_total("Total Amount:", "RM " + String.format("%.2f", roundTwoDecimals(total_amount_rounded)) );
                    }
                }
                cursor.close();
            }
        }


        // A discount total above zero marks the checkout as discounted.
        if(discount_amount > 0){
            discount_applied = true;
        }else{
            discount_applied = false;
        }
        //display payment
        refresh_payment();
        // Must run before the pole display text is built, because that text uses the pdisplay_item
        // it fills.
        compute_cart_display();

        //Send out details for pole display.
        mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext() , "");
        // An empty message goes to the pole display on every refresh, before the summary below.
        mysend_pdisplay_data.execute();
        // The pole display is fed only when an address is configured. Payment and change are sent
        // as 0.00 until payment_process sends the real values.
        if(!set_pdisplay_address.equals("")){
            pdisplay_summary = "<summary> <before_tax_total>" + String.format("%.2f", roundTwoDecimals(before_gst_amount)) + "</before_tax_total> <service_charge>" + String.format("%.2f", roundTwoDecimals(service_charge_amount)) + "</service_charge> <tax>" + String.format("%.2f", roundTwoDecimals(gst_amount)) + "</tax> <total>" + String.format("%.2f", roundTwoDecimals(total_amount_rounded)) + "</total> <payment>0.00</payment> <change>0.00</change></summary>";
            pdisplay_text = "<data>" + pdisplay_summary  + pdisplay_item +"</data>";
            Log.d("PDisplay", pdisplay_text);
            mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext(),pdisplay_text);
            mysend_pdisplay_data.execute();
        }
        //Sunmi T2 vice screen
        if(set_sunmi_t2_vice_screen.equals("YES")) {
            // Tells the T2 customer screen to show the current breakdown and the static QR code
            // value set in t_setting.
            Intent i = new Intent("REFRESH_SUNMI_T2_SCREEN");
            i.putExtra("action", "DISPLAY_CHECKOUT_INFO");
            i.putExtra("before_tax_amount", String.format("%.2f", roundTwoDecimals(before_gst_amount)));
            i.putExtra("service_charge_amount", String.format("%.2f", roundTwoDecimals(service_charge_amount)));
            i.putExtra("tax_amount", String.format("%.2f", roundTwoDecimals(gst_amount)));
            i.putExtra("total_amount", String.format("%.2f", roundTwoDecimals(total_amount_rounded)));
            i.putExtra("order_no", set_sunmi_t2_vice_screen_static_qr_code);

            getApplication().sendBroadcast(i);
        }

        // Stored at two decimals. The charge card tab and the e-pay request both pay this amount.
        total_amount_due_for_card = roundTwoDecimals(total_amount_rounded);
        to_pay_amount = total_amount_due_for_card;
    }


    /**
     * Asks for set_special_password before the discount panel opens. A wrong or empty entry just
     * closes the dialog without any message.
     */
    public void access_special_module(){
        LayoutInflater adminLayoutInflater = LayoutInflater.from(this);
        View promptPassword = adminLayoutInflater.inflate(R.layout.prompt_special_password, null);

        final android.app.AlertDialog myAdminDialogBox = new android.app.AlertDialog.Builder(this)
                .setTitle("Discount")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Dialog dlg = (Dialog) arg0;
                        EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                        if (etxtPassword.getText().toString().length() > 0) {
                            String input_pwd = etxtPassword.getText().toString();
                            // The entry must match the stored password exactly, case included.
                            if (input_pwd.equals(set_special_password)) {
                                dlg.dismiss();
                                pop_discount_panel();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        myAdminDialogBox.show();
        // The button colors are set after show(), because AlertDialog creates its buttons only
        // when shown.
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * Opens the discount dialog unless a voucher payment line already exists, so a voucher can't
     * be combined with a discount. Confirm and close are handled by CustomListenerDiscount.
     */
    public void pop_discount_panel() {
        boolean voucher_mode_found = false;
        Cursor cursor_get_voucher_payment = posDB.rawQuery("select * from t_cart_payment where ctp_code ='SYSTEM_VOUCHER' ", null);
        if (cursor_get_voucher_payment != null) {
            if (cursor_get_voucher_payment.moveToFirst()) {
                voucher_mode_found = true;
            }
        }
        cursor_get_voucher_payment.close();
        if (voucher_mode_found == true) {
            Toast toast = Toast.makeText(getApplicationContext(), "Discount not allowed if Voucher Payment is selected.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        } else {
            LayoutInflater li = LayoutInflater.from(this);
            View promptView = li.inflate(R.layout.prompt_discount, null, false);
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptView);
            final EditText input_percentage = (EditText) promptView.findViewById(R.id.discount_percentage);
            final Spinner input_percentage_spinner = (Spinner) promptView.findViewById(R.id.discount_percentage_spinner);
            final ArrayList<String> percentage_list = new ArrayList<>();
            // The spinner always starts with 0, so a discount can be reset to nothing. The
            // t_discount percentages follow in ascending order.
            percentage_list.add("0");
            boolean discount_profile_found = false;

            Cursor cursor_discount_setting = posDB.rawQuery("SELECT * FROM t_discount order by dis_percentage  ", null);
            if (cursor_discount_setting != null) {
                if (cursor_discount_setting.getCount() > 0) {
                    cursor_discount_setting.moveToFirst();
                    if (cursor_discount_setting != null) {
                        do {
                            String spinner_value = "";
                            spinner_value = cursor_discount_setting.getString(cursor_discount_setting.getColumnIndex("dis_percentage"));
                            percentage_list.add(spinner_value);
                            discount_profile_found = true;
                        } while (cursor_discount_setting.moveToNext());
                    }
                }
            }
            cursor_discount_setting.close();
            ArrayAdapter<String> percentage_list_Adapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_default, percentage_list);
            input_percentage_spinner.setAdapter(percentage_list_Adapter);
            input_percentage.setText("0");
            // When any discount profile exists, only the listed percentages can be picked.
            // Otherwise a free percentage can be typed.
            if (discount_profile_found) {
                input_percentage.setVisibility(View.GONE);
                input_percentage_spinner.setVisibility(View.VISIBLE);
            } else {
                input_percentage.setVisibility(View.VISIBLE);
                input_percentage_spinner.setVisibility(View.GONE);
                input_percentage.requestFocus();
            }

            alertDialogBuilder.setCancelable(false);
            final android.app.AlertDialog alertD = alertDialogBuilder.create();
            // Clearing these flags lets the soft keyboard appear in the dialog for the percentage
            // field.
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            //This makes the dialog fill the screen
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            alertD.show();

            // Both buttons share one listener class, which tells them apart by view id.
            Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListenerDiscount(alertD, promptView));
            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListenerDiscount(alertD, promptView));

        }
    }


    /**
     * Sets the same discount percentage on every SENT item of the selected orders, or on every
     * cart line, and lets the calculation class recompute each row. The ivi split selection is not
     * applied here, so all open items of the orders get the discount.
     */
    public void apply_discount_to_item(double discount_percentage) {
        if (checkout_mode.equals("ORDER_LIST")) {
            String Query = "Select *   from t_invoice_item  where ivi_order_id in (" + order_no_display + ")  and ivi_status = 'SENT'  ; ";
            Cursor cursor_item = tranDB.rawQuery(Query, null);
            if (cursor_item != null) {
                if (cursor_item.getCount() > 0) {
                    cursor_item.moveToFirst();
                    if (cursor_item != null) {
                        do {
                            String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));
                            tranDB.execSQL("update t_invoice_item set  ivi_discount_percentage = '" + String.valueOf(discount_percentage) + "'  where ivi_id ='" + this_ivi_id + "'  ;");
                            // Each row is recomputed right after its percentage is written, so its
                            // totals match the new discount before the screen refresh.
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_order_item(this_ivi_id);
                        } while (cursor_item.moveToNext());
                    }
                }
            }
            cursor_item.close();
        }
        if (checkout_mode.equals("CART_LIST")) {
            String Query_cart = "Select *  from t_cart  ; ";
            Cursor cursor_cart = posDB.rawQuery(Query_cart, null);
            if (cursor_cart != null) {
                if (cursor_cart.getCount() > 0) {
                    cursor_cart.moveToFirst();
                    if (cursor_cart != null) {
                        do {
                            String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));
                            double input_discount_percentage = discount_percentage;
                            posDB.execSQL("update t_cart set crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "'  where crt_id ='" + this_crt_id + "'  ;");
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_cart_item(this_crt_id);
                        } while (cursor_cart.moveToNext());
                    }
                }
            }
            cursor_cart.close();
        }
        // Refreshes the totals, payment summary and customer displays from the recomputed rows.
        display_checkout_info();
    }



    /**
     * Adds nothing to the default state saving. Activity fields such as the mode and selections
     * are not saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stops and releases the speech engine whenever the screen is paused, if one was created.
     */
    public void onPause() {
        // shutdown releases the speech engine. text_to_speech cannot be used again until a new
        // TextToSpeech is created.
        if (text_to_speech != null) {
            text_to_speech.stop();
            text_to_speech.shutdown();
        }
        super.onPause();
        if (customerDisplay != null) {
        }
    }


    /**
     * Payload sent to the vice screen. Gson writes it as a JSON object with data, holding the
     * title/content JSON, and dataModel written by its enum name.
     */
    public class Data {
        public String data;
        public DataModel dataModel;
    }

    /**
     * Closes the invoice printer's Bluetooth link before leaving. A close failure is logged and
     * the back action still proceeds.
     */
    public void onBackPressed() {
        Log.d("CheckoutLog", "Back Press Start");
        try {
            Log.d("CheckoutLog", "Try Close BT");
            MyPrintInvoice.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CheckoutLog", "Error Close BT");
        }
        Log.d("CheckoutLog", "Start to Call Finish");
        Log.d("CheckoutLog", "Finish Call completed");
        if (customerDisplay != null) {
        }
        super.onBackPressed();
    }

    /**
     * Closes both databases and drops the printer service binding. Background print tasks still
     * running after this would find the databases closed.
     */
    @Override
    protected void onDestroy() {
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
        // Unbinds only if the service ever connected.
        disconnectSummiAIDLService();
        // Any failure while closing the Bluetooth link is ignored, so the activity always finishes
        // being destroyed.
        try {
            MyPrintInvoice.closeBT();
        } catch (Exception e) {
        }
        super.onDestroy();
        if (customerDisplay != null) {
        }
    }

    /**
     * Rounds half up to at most two decimals by formatting and parsing back. For example, 3.125
     * gives 3.13 and 10.0 gives 10.0. US symbols keep the decimal point as a dot, so
     * Double.valueOf parses it on any device locale.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Handles the three buttons of the header service charge dialog. On and off change
     * service_charge_header_off and recompute the totals, and close leaves the setting unchanged.
     */
    class SelectServiceChargeOffHeaderListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public SelectServiceChargeOffHeaderListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            // Buttons are told apart by view id, so one listener instance works for each of them.
            switch (v.getId()) {
                case R.id.button_confirm_off:
                    // Turn the header service charge off
                    service_charge_header_off = true;
                    display_checkout_info();
                    dialog.dismiss();

                    break;
                case R.id.button_confirm_on:
                    // Turn the header service charge on
                    service_charge_header_off = false;
                    display_checkout_info();
                    dialog.dismiss();
                    break;
                case R.id.button_close:
                    dialog.cancel();
                    break;
            }


        }
    }


    /**
     * Selects the first spinner entry equal to the given value. When none matches, the current
     * selection stays as it is.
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
     * Builds pdisplay_item, one XML item per line with code, name, quantity with unit, and amount.
     * It follows the same rows and split filter as the totals.
     */
    public void compute_cart_display() {

        if (checkout_mode.equals("CART_LIST")) {
            final Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
            String crt_name, crt_code, crt_quantity, crt_amount, crt_uom;
            // Reset before the loop, so an empty cart gives no items.
            pdisplay_item = "";
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c != null) {
                        do {
                            crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                            crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                            crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                            crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                            crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));
                            // Amounts are reformatted to two decimals. Names and codes go into the
                            // XML as they are stored.
                            pdisplay_item = pdisplay_item + "<item> <code>" + crt_code + "</code> <name>" + crt_name + "</name> <quantity>" + crt_quantity + " "+crt_uom+"</quantity> <price>" + String.format("%.2f", Float.valueOf(crt_amount)) + "</price></item>";
                        } while (c.moveToNext());
                    }
                }
            }
            c.close();
        }
        if (checkout_mode.equals("ORDER_LIST")) {
            String sub_query = "";
            // The split selection applies here too, so the pole display lists only the items being
            // paid.
            if (!selected_ivi_to_pay_list.isEmpty()) {
                String computed_ivi_id_list = "";
                for (String this_ivi_id : selected_ivi_to_pay_list) {
                    if (computed_ivi_id_list.equals("")) {
                        computed_ivi_id_list = this_ivi_id;
                    } else {
                        computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                    }
                }
                if (!computed_ivi_id_list.equals("")) {
                    sub_query = sub_query + " and ivi_id in (" + computed_ivi_id_list + ") ";
                }
            }
            final Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item where ivi_order_id in (" + order_no_display + ")    and ivi_status = 'SENT'  " + sub_query + " ", null);
            String crt_name, crt_code, crt_quantity, crt_amount, crt_uom;
            pdisplay_item = "";
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c != null) {
                        do {
                            crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                            crt_code = c.getString(c.getColumnIndex("ivi_product_code"));
                            crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                            crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                            crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                            pdisplay_item = pdisplay_item + "<item> <code>" + crt_code + "</code> <name>" + crt_name + "</name> <quantity>" + crt_quantity + " "+crt_uom+"</quantity> <price>" + String.format("%.2f", Float.valueOf(crt_amount)) + "</price></item>";
                        } while (c.moveToNext());
                    }
                }
            }
            c.close();
        }

    }

    /**
     * Starts the connection to the printer service. The binding completes later through
     * connService.
     */
    private void initAIDLService() {
        Log.d("AIDL", "initAIDLService()");
        connectSummiAIDLService();
    }

    /**
     * Opens the drawer through the printer service. It does nothing when the service is not bound
     * yet, and a remote failure is only logged.
     */
    public void open_sunmi_drawer() {
        if (sunmi_service != null) {
            Log.d("AIDL", "Run openDrawer 1");
            try {
                // The callback only logs the result. asBinder returns null because the callback is
                // passed as a plain object.
                sunmi_service.openDrawer(new ICallback() {
                    @Override
                    public void onRunResult(boolean success,int i,String s) throws RemoteException{
                        Log.d("AIDL", "Run openDrawer");
                    }
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the drawer on non-Sunmi devices by sending a drawer command to the printer. It runs on
     * a background thread because the Bluetooth calls block.
     */
    public void open_drawer() {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                print_open_drawer MyPrintOpenDrawer = new print_open_drawer(getApplicationContext());
                try {
                    // Open, send, close in that order. An exception at any step skips the rest and
                    // is only logged.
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
     * Starts and binds the printer service by explicit package and action. startService keeps it
     * running apart from this binding, and BIND_AUTO_CREATE creates it if needed.
     */
    public void connectSummiAIDLService() {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        getApplication().getApplicationContext().startService(intent);
        getApplication().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when connected, so calling this twice or before connection does nothing.
     */
    public void disconnectSummiAIDLService() {
        if (sunmi_service != null) {
            getApplication().getApplicationContext().unbindService(connService);
            sunmi_service = null;
        }
    }

    /**
     * Reports whether the printer service is currently bound.
     */
    public boolean isConnect() {
        return sunmi_service == null ? false : true;
    }

    /**
     * Sends a two-line text, title and content, to the Sunmi vice screen. Nothing is sent unless
     * the feature is on and the DS kernel is connected, so calls before the connection is ready
     * are dropped.
     */
    public void display_sunmi_vice_screen_total(String line1,String line2) {
        if (set_sunmi_vice_screen.equals("YES")) {
            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long transId) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int error, String errorMsg) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + errorMsg);
                }

                @Override
                public void onSendProcess(long transId, long process) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");
                }
            };
            // A JSON failure only prints a stack trace. The payload then goes out with whatever
            // keys were added.
            JSONObject json = new JSONObject();
            try {
                json.put("title", line1);
                json.put("content", line2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = json.toString();
            // The title/content JSON is wrapped in Data with model TEXT and serialized with Gson.
            // That string becomes the packet data sent to the vice screen package.
            Gson gson = new Gson();
            Data data = new Data();
            data.dataModel = DataModel.TEXT;
            data.data = jsonStr;
            String dataJson = gson.toJson(data);
            DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(dataJson)
                    .addCallback(myISendCallback)
                    .isReport(true)
                    .build();
            // Sending waits for neither a connection nor a retry. A packet built while
            // disconnected is discarded.
            if (mDSKernel != null) {
                if (mDSKernel.isConnected()) {
                    mDSKernel.sendData(myDataPacket);
                }
            }
        }

    }




    /**
     * Shows the full-screen dialog to switch the header service charge on or off.
     * SelectServiceChargeOffHeaderListener handles its buttons.
     */
    public void select_service_charge_off_header() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.pop_select_service_charge_off_header, null, false);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        final TextView title = (TextView) promptView.findViewById(R.id.textView_title);
        title.setText("Service Charge");


        // The dialog can't be dismissed by back or outside touch, only through its buttons.
        alertDialogBuilder.setCancelable(false);
        final android.app.AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog fill the screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        Button button_confirm_service_charge_on = (Button) promptView.findViewById(R.id.button_confirm_on);
        button_confirm_service_charge_on.setOnClickListener(new SelectServiceChargeOffHeaderListener(alertD, promptView));
        Button button_confirm_service_charge_off = (Button) promptView.findViewById(R.id.button_confirm_off);
        button_confirm_service_charge_off.setOnClickListener(new SelectServiceChargeOffHeaderListener(alertD, promptView));
        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectServiceChargeOffHeaderListener(alertD, promptView));


    }


    /**
     * Lists the open items with check boxes for applying the item service charge. The check state
     * lives in t_draft_select_service_charge_item, and SelectSCItemCustomListener applies it on
     * confirm.
     */
    public void select_service_charge_item() {

            // Clears the draft table so the check state starts only from the items listed below.
            posDB.execSQL("delete from  t_draft_select_service_charge_item ;");
            LayoutInflater li = LayoutInflater.from(form_checkout.this);
            View promptView = li.inflate(R.layout.pop_select_service_charge_item, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(form_checkout.this);
            alertDialogBuilder.setView(promptView);

            TextView promptview_title = (TextView) promptView.findViewById(R.id.textView_title);
            promptview_title.setText("Select Item(s) for applying Service Charge (" + String.valueOf(set_service_charge_percentage) + "%)");

            ListView itemList = (ListView) promptView.findViewById(R.id.listView_item);
            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map = new HashMap<String, String>();

             // In CART_LIST the draft rows hold crt_id values in dsci_ivi_id. In ORDER_LIST they
             // hold ivi_id values.
             switch (this.checkout_mode) {
                case "CART_LIST":

                    Cursor c = posDB.rawQuery("SELECT * FROM t_cart    ", null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                        if (c != null) {
                            do {
                                String crt_id = c.getString(c.getColumnIndex("crt_id"));
                                String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                                String crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                                String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                                String crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                                String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));
                                // An item counts as charged when its stored service charge
                                // percentage is above zero.
                                float crt_service_charge_percentage = c.getFloat(c.getColumnIndex("crt_total_service_charge_percentage"));

                                // AUTO CHECK IF Item Associated with Service Charge
                                Boolean auto_check_service_charge  = false;
                                if (crt_service_charge_percentage > 0) {
                                    auto_check_service_charge  = true;
                                }

                                map = new HashMap<String, String>();
                                map.put("id", crt_id);
                                map.put("code", crt_code);
                                map.put("name", crt_name);
                                map.put("remark", "Service Charge: " + String.valueOf(crt_service_charge_percentage) + "%");
                                map.put("quantity", crt_quantity + " " + crt_uom);
                                map.put("amount", String.format("%.2f", Float.valueOf(crt_amount)));
                                mylist.add(map);


                                // Items already charged are put in the draft as checked, so
                                // confirming without changes keeps them charged.
                                if (auto_check_service_charge) {
                                    posDB.execSQL("insert into t_draft_select_service_charge_item ( " +
                                            " dsci_ivi_id   " +
                                            " ) values ( " +
                                            "'" + crt_id + "'  " +
                                            ");");
                                }

                            } while (c.moveToNext());
                        }
                    }
                    c.close();
                    break;

                case "ORDER_LIST":

                    // Lists every SENT item of the orders, without the split filter, so the
                    // service charge choice covers all open items.
                    Cursor d = tranDB.rawQuery("SELECT * FROM t_invoice_item  where ivi_order_id in (" + order_no_display + ")   and ivi_status = 'SENT'   ", null);
                    if (d != null && d.getCount() > 0) {
                        d.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                        if (d != null) {
                            do {
                                String ivi_id = d.getString(d.getColumnIndex("ivi_id"));
                                String ivi_name = d.getString(d.getColumnIndex("ivi_product_name"));
                                String ivi_code = d.getString(d.getColumnIndex("ivi_product_code"));
                                String ivi_quantity = d.getString(d.getColumnIndex("ivi_quantity"));
                                String ivi_uom = d.getString(d.getColumnIndex("ivi_uom"));
                                String ivi_amount = d.getString(d.getColumnIndex("ivi_total_amount"));
                                float ivi_service_charge_percentage = d.getFloat(d.getColumnIndex("ivi_total_service_charge_percentage"));

                                // AUTO CHECK IF Item Associated with Service Charge
                                Boolean auto_check_service_charge  = false;
                                if (ivi_service_charge_percentage > 0) {
                                    auto_check_service_charge  = true;
                                }

                                map = new HashMap<String, String>();
                                map.put("id", ivi_id);
                                map.put("code", ivi_code);
                                map.put("name", ivi_name);
                                map.put("remark", "Service Charge: " + String.valueOf(ivi_service_charge_percentage) + "%");
                                map.put("quantity", ivi_quantity + " " + ivi_uom);
                                map.put("amount", String.format("%.2f", Float.valueOf(ivi_amount)));
                                mylist.add(map);


                                // AUTO CHECK IF Item Associated with Service Charge
                                if (auto_check_service_charge) {
                                    posDB.execSQL("insert into t_draft_select_service_charge_item ( " +
                                            " dsci_ivi_id   " +
                                            " ) values ( " +
                                            "'" + ivi_id + "'  " +
                                            ");");
                                }

                            } while (d.moveToNext());
                        }
                    }
                    d.close();
                    break;

            }


            // The adapter sets each check box from the draft table, so rows stay correct when the
            // list recycles views.
            SelectServiceChargeSimpleAdapter MySelectServiceChargeListAdapter = new SelectServiceChargeSimpleAdapter(form_checkout.this, mylist, R.layout.row_select_service_charge_item,
                    new String[]{"id", "code", "name", "amount", "quantity", "remark"}, new int[]{
                    R.id.list_ivi_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark});
            itemList.setAdapter(MySelectServiceChargeListAdapter);

            alertDialogBuilder.setCancelable(false);

            final AlertDialog alertD = alertDialogBuilder.create();
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            // A tap flips the draft row and the check box together: checked removes the item from
            // the draft, and unchecked adds it.
            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                {

                    TextView this_ivi_id = (TextView)  view.findViewById(R.id.list_ivi_id);
                    CheckBox chkbox = (CheckBox)  view.findViewById(R.id.row_checkbox);
                    String ivi_id_selected = this_ivi_id.getText().toString();
                    if (chkbox.isChecked()) {
                        posDB.execSQL("delete from  t_draft_select_service_charge_item where  dsci_ivi_id  =  '"+ivi_id_selected+"'  ;");
                        chkbox.setChecked(false);
                    } else {
                        // Insert to t_draft_select_service_charge_item
                        posDB.execSQL("insert into t_draft_select_service_charge_item ( " +
                                " dsci_ivi_id   " +
                                " ) values ( " +
                                "'" + ivi_id_selected + "'  " +
                                ");");
                        chkbox.setChecked(true);
                    }



                }
            };
            itemList.setOnItemClickListener(itemClickListener);


        // Shown after the listener is set, so taps from the first frame are handled.
        alertD.show();


        // Confirm applies the draft and close cancels it. Draft rows stay until the next time this
        // dialog opens.
        ImageButton button_confirm_service_charge  = (ImageButton) promptView.findViewById(R.id.button_confirm_sc);
        button_confirm_service_charge.setOnClickListener(new SelectSCItemCustomListener(alertD,promptView));


        ImageButton button_close  = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectSCItemCustomListener(alertD,promptView));



    }


    /**
     * Sets one item's service charge percentage to set_service_charge_percentage, or to 0 when
     * apply_flag is false, recomputes that row with the calculation class, and refreshes the
     * totals. The confirm listener calls it once per listed item.
     */
    public void apply_service_charge_to_item(int item_id, boolean apply_flag) {

        double this_item_service_charge_percentage;
        if (this.checkout_mode.equals("ORDER_LIST")) {

            // Only a SENT item can change. Posted items are left as they are.
            String Query = "Select *   from t_invoice_item  where ivi_id = " +item_id+ "  and ivi_status = 'SENT'  ; ";
            Cursor cursor_item = tranDB.rawQuery(Query, null);

            if (cursor_item != null && cursor_item.getCount() > 0) {
                cursor_item.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                if (cursor_item != null) {
                    do {
                        String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));

                        if (apply_flag) {
                            this_item_service_charge_percentage = set_service_charge_percentage;
                        } else {
                            this_item_service_charge_percentage = 0;
                        }

                        tranDB.execSQL("update t_invoice_item set  ivi_total_service_charge_percentage = '"+String.valueOf(this_item_service_charge_percentage)+"' " +
                                " " +
                                " where ivi_id ='" + this_ivi_id + "'  ;");
                        calculation Mycalculation = new calculation(getApplicationContext());
                        Mycalculation.calculate_order_item(this_ivi_id);

                    } while (cursor_item.moveToNext());
                }
            }
            cursor_item.close();
        }

        if (this.checkout_mode.equals("CART_LIST")) {

            String Query_cart = "Select *  from t_cart  where crt_id = " +item_id +"  ; ";
            Cursor cursor_cart = posDB.rawQuery(Query_cart, null);

            if (cursor_cart != null && cursor_cart.getCount() > 0)  {
                cursor_cart.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                if (cursor_cart != null) {
                    do {
                        String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                        if (apply_flag) {
                            this_item_service_charge_percentage = set_service_charge_percentage;
                        } else {
                            this_item_service_charge_percentage = 0;
                        }

                        posDB.execSQL("update t_cart set crt_total_service_charge_percentage = '"+String.valueOf(this_item_service_charge_percentage)+"'   " +
                                        " where crt_id ='" + this_crt_id + "'  ;");

                        calculation Mycalculation = new calculation(getApplicationContext());
                        Mycalculation.calculate_cart_item(this_crt_id);
                    } while (cursor_cart.moveToNext());
                }
            }
            cursor_cart.close();
        }

        // Refreshes the totals after each item, so confirming a list of items refreshes the screen
        // once per item.
        display_checkout_info();
    }

    /**
     * Treats keyboard input on the SYSTEM_GHL_PAYMENT page as a scanner. Characters build up in
     * barcode_scan and Enter starts an e-pay payment. Input on any other page goes on normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        System.out.println(event.getAction()+" "+event.getKeyCode()+ " - "+(char)event.getUnicodeChar());

        // The scan path applies only while the pager shows the e-pay tab.
        int selected_index =  viewPager.getCurrentItem();
        if(selected_index == ghl_payment_tab_position) {

                // Only key-up events add characters, so each key is counted once.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        // An empty scan, such as a lone Enter, starts nothing. The buffer is
                        // cleared either way.
                        if(!barcode_scan.equals(""))  {
                            Log.d("BARCODE_SCAN","Entered "+barcode_scan);
                            process_payment_with_ghl(barcode_scan);
                        }
                        barcode_scan = "";
                    } else {
                        // Non-printing keys give a zero character, which the filter below removes.
                        barcode_scan = barcode_scan + String.valueOf((char)event.getUnicodeChar());
                        // Keeps digits, letters, dot and dash. For example, an input of 12 3-a!
                        // becomes 123-a.
                        barcode_scan = barcode_scan.replaceAll("[^\\d[a-z][A-Z].-]", "");
                        Log.d("BARCODE_SCAN","Combining "+barcode_scan);
                    }

                }

                // Enter is not passed on, so no view on the e-pay page reacts to the scanner's
                // Enter. Other keys still reach the views.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    return false;
                } else {
                    return super.dispatchKeyEvent(event);
                }
        } else {
            return super.dispatchKeyEvent(event);
        }


    }



    /**
     * Starts an e-pay sale for the current due amount, with the scanned code as msisdn. It
     * recomputes the amount, checks the merchant and terminal ids, builds the transaction ids, and
     * opens the external e-pay activity with request code 1. onActivityResult finishes the
     * payment.
     */
    private  void process_payment_with_ghl(String msisdn_scanned) {

        // Reset first so that the check below sees the freshly recomputed due amount and not a
        // stale one.
        to_pay_amount = 0.0;
        display_checkout_info();
        // Without merchant and terminal ids the request is not sent.
        if( set_ghl_merchant_id.equals("") ||  set_ghl_termninal_id.equals("") )  {
            Toast toast = Toast.makeText(form_checkout.this, "Merchant ID and Terminal ID is not defined",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }


        // A zero due amount is refused, so an empty cart or order can't start a payment.
        if(to_pay_amount == 0.00) {
            Toast toast = Toast.makeText(form_checkout.this, "Zero Amount to Pay",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }


        // Each nextInt(9) gives a digit from 0 to 8. Ten of them form the random part of the
        // transaction id.
        Random r = new Random();
        int i1 = r.nextInt(9);
        int i2 = r.nextInt(9);
        int i3 = r.nextInt(9);
        int i4 = r.nextInt(9);
        int i5 = r.nextInt(9);
        int i6 = r.nextInt(9);
        int i7 = r.nextInt(9);
        int i8 = r.nextInt(9);
        int i9 = r.nextInt(9);
        int i10 = r.nextInt(9);

        ghl_unique_transaction_id  = "";
        // The id is the first eight characters of android_id, a dot, the ten random digits, and a
        // yyyyMMddHHmmss time stamp. android_id must have at least eight characters.
        ghl_unique_transaction_id = android_id.substring(0,8);
        ghl_unique_transaction_id = ghl_unique_transaction_id + ".";
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i1);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i2);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i3);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i4);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i5);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i6);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i7);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i8);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i9);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i10);

        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // For example, 2 PM plus 5 minutes and 9 seconds is written as 140509 after the date
        // digits.
        String ghl_time_stamp  = String.valueOf(yr)+String.format("%02d",mon+1)+String.format("%02d",dy);
        ghl_time_stamp = ghl_time_stamp + String.format("%02d",hr+0)+ String.format("%02d",min+0)+String.format("%02d",sec);
        ghl_unique_transaction_id = ghl_unique_transaction_id + ghl_time_stamp;

        this_msisdn = msisdn_scanned;
        this_RetTranRef = "" + ghl_unique_transaction_id;
        // The trace id is the first six random digits, read as an integer further down.
        this_TransTraceId = "";
        this_TransTraceId = this_TransTraceId + String.valueOf(i1);
        this_TransTraceId = this_TransTraceId + String.valueOf(i2);
        this_TransTraceId = this_TransTraceId + String.valueOf(i3);
        this_TransTraceId = this_TransTraceId + String.valueOf(i4);
        this_TransTraceId = this_TransTraceId + String.valueOf(i5);
        this_TransTraceId = this_TransTraceId + String.valueOf(i6);
        // Records the device, amount and time in the custom field sent with the request.
        this_txtCustomField5 = "Device:" + android_id + ", Amt:" + to_pay_amount + ",Date:" + ghl_time_stamp;

        this_txtOrgTranRef = "" + ghl_unique_transaction_id;
        ghl_app_response_code = "";
        ghl_app_message = "";

        // Keeps the user from acting while the e-pay app is open. onActivityResult dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Processing Payment");
        pDialog.setMessage("Communicating with GHL e-Pay App");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

        // The Transaction travels serialized in the txnmodel extra, and the e-pay app returns it
        // under the same key.
        Intent intent = new Intent("org.ogl.epay.activity.WEB_SERVICE");
        Transaction tx = new Transaction(this.set_ghl_product_code, "PMT");
        tx.setValue(to_pay_amount);
        tx.setMerchantId(this.set_ghl_merchant_id);
        tx.setOperatorId(this.set_ghl_operator_id);
        tx.setRetTransRef(this.this_RetTranRef);
        tx.setTerminalId(this.set_ghl_termninal_id);
        tx.setMsisdn(this.this_msisdn);

        // When the trace id can't be parsed as an integer, 1 is sent instead.
        try {
            tx.setTransTraceId(Integer.parseInt(this.this_TransTraceId));
        }
        catch(Throwable t) {
            tx.setTransTraceId(1);
        }

        tx.setCustomField5(this.this_txtCustomField5);
        tx.setTxnType("SAL");
        tx.setOrgTransRef(this.this_txtOrgTranRef);

        // If the e-pay activity can't be started, the user sees the error and the progress dialog
        // closes.
        try {
            Bundle mBundle = new Bundle();
            // Use Bundle to pass data
            mBundle.putSerializable("txnmodel", tx);
            intent.putExtras(mBundle);
            startActivityForResult(intent, 1);

        }
        catch (Throwable ex)
        {
            Toast toast = Toast.makeText(form_checkout.this, "Error Communicating with e-Pay App: " + ex, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

            pDialog.dismiss();
            Log.e("Main", "test", ex);
        }

    }

    /**
     * Handles the e-pay result. Response code 00 replaces all payment lines with one
     * SYSTEM_GHL_PAYMENT line for to_pay_amount and runs payment_process. Any other code only
     * shows the code and message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result, or one for another request code, skips the payment. The progress
        // dialog is still dismissed below.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Transaction ts = (Transaction) data.getSerializableExtra("txnmodel");
            String s = "OriginalTransRef: " + ts.getOrgTransRef() + "\n" +
                    "RetTransRef: " + ts.getRetTransRef() + "\n" +
                    "TransDateTime: " + ts.getTransDateTime() + "\n" +
                    "TransTraceId: " + ts.getTransTraceId() + "\n" +
                    "CustomField1: " + ts.getCustomField1() + "\n" +
                    "CustomField2: " + ts.getCustomField2() + "\n" +
                    "CustomField3: " + ts.getCustomField3() + "\n" +
                    "CustomField4: " + ts.getCustomField4() + "\n" +
                    "CustomField5: " + ts.getCustomField5() + "\n" +
                    "PinNumber: " + ts.getPinNumber() + "\n" +
                    "PinExpiryDate: " + ts.getPinExpiryDate() + "\n" +
                    "ResponseCode: " + ts.getResponseCode() + "\n" +
                    "ErrorMessage: " + ts.getErrorMessage() + "\n" +
                    "TransRef: " + ts.getTransRef();

            ghl_app_response_code = ts.getResponseCode();
            ghl_app_message = ts.getErrorMessage();

            // 00 is the only code treated as success.
            if(ghl_app_response_code.equals("00"))  {

                // Other tendered lines are removed, so the invoice is paid by this one e-pay line
                // of exactly the due amount.
                posDB.execSQL("delete from t_cart_payment    ;");
                posDB.execSQL("insert into t_cart_payment ( " +
                        "   ctp_amount " +
                        " ,   ctp_code " +
                        "   " +
                        " ) values ( " +
                        " '"+to_pay_amount+"' " +
                        ",   '"+String.valueOf("SYSTEM_GHL_PAYMENT")+"' " +
                        "   " +
                        ");");

                ghl_misisdn = this_msisdn;
                refresh_payment();
                // to_pay_amount equals the rounded due amount, so the payment is valid with zero
                // change.
                payment_process();

            } else  {

                Toast toast = Toast.makeText(form_checkout.this, "Payment fail: (Response Code: " + ghl_app_response_code+ ", Message: " + ghl_app_message + ")", Toast.LENGTH_LONG);
                toast.show();
            }



        }
        // Runs for every result, so the dialog also closes after a failure or cancel.
        pDialog.dismiss();

    }

    /**
     * Recomputes every open item and the order headers inline after setting a discount percentage.
     * apply_discount_to_item does the same through the calculation class. Item amount is price ×
     * quantity plus add-on, flavor and drink totals, less the discount. Service charge and GST are
     * then applied according to the settings.
     */
    public void apply_discount_to_item_BCK_NO_USE(double discount_percentage) {
        if (checkout_mode.equals("ORDER_LIST")) {
            String Query = "Select *   from t_invoice_item  " +
                    "where ivi_order_id in (" + order_no_display + ")  " +
                    "and ivi_status = 'SENT'  ; ";
            Cursor cursor_item = tranDB.rawQuery(Query, null);
            if (cursor_item != null) {
                if (cursor_item.getCount() > 0) {
                    cursor_item.moveToFirst();
                    if (cursor_item != null) {
                        do {
                            String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));
                            //Get Current Time Stamp
                            final Calendar c = Calendar.getInstance();
                            // Every row gets a fresh time stamp for modified_date.
                            yr = c.get(Calendar.YEAR);
                            mon = c.get(Calendar.MONTH);
                            dy = c.get(Calendar.DAY_OF_MONTH);
                            hr = c.get(Calendar.HOUR_OF_DAY);
                            min = c.get(Calendar.MINUTE);
                            sec = c.get(Calendar.SECOND);
                            this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                            this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                            double input_price = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_price")));
                            double input_quantity = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_quantity")));
                            double input_discount_percentage = discount_percentage;
                            double input_discount_value = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_discount_value")));
                            double input_service_charge_value = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_total_service_charge"))).doubleValue();
                            double input_service_charge_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_total_service_charge_percentage")));
                            // For example, price 5.00 × quantity 2 plus a 1.00 add-on gives 11.00
                            // before discount.
                            double product_amount = input_price * input_quantity;

                            double total_addon_amount = 0;
                            Cursor cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                    "  where ivd_ivi_id = '" + this_ivi_id + "' ", null);
                            if (cursor_addon != null) {
                                if (cursor_addon.getCount() > 0) {
                                    cursor_addon.moveToFirst();
                                    if (cursor_addon != null) {
                                        do {
                                            total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));
                                        } while (cursor_addon.moveToNext());
                                    }
                                }
                            }
                            cursor_addon.close();
                            product_amount += total_addon_amount;

                            double total_flavor_amount = 0;
                            Cursor cursor_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                                    "  where ivf_ivi_id = '" + this_ivi_id + "' ", null);
                            if (cursor_flavor != null) {
                                if (cursor_flavor.getCount() > 0) {
                                    cursor_flavor.moveToFirst();
                                    if (cursor_flavor != null) {
                                        do {
                                            total_flavor_amount = total_flavor_amount + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));
                                        } while (cursor_flavor.moveToNext());
                                    }
                                }
                            }
                            cursor_flavor.close();
                            product_amount += total_flavor_amount;

                            double total_drink_amount = 0;
                            Cursor cursor_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                                    "  where ivk_ivi_id = '" + this_ivi_id + "' ", null);
                            if (cursor_drink != null) {
                                if (cursor_drink.getCount() > 0) {
                                    cursor_drink.moveToFirst();
                                    if (cursor_drink != null) {
                                        do {
                                            total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));
                                        } while (cursor_drink.moveToNext());
                                    }
                                }
                            }
                            cursor_drink.close();
                            product_amount += total_drink_amount;

                            // The discount is the percentage of the full amount plus the fixed
                            // value. For example, 10% of 11.00 + 0 gives 1.10, leaving 9.90.
                            double total_discount = product_amount * input_discount_percentage / 100 + input_discount_value;
                            total_discount = roundTwoDecimals(total_discount);
                            double before_gst_amount = product_amount - total_discount;
                            // In HEADER mode the item carries no service charge. Otherwise it is
                            // the item's own percentage of the discounted amount, for example 10%
                            // of 9.90 = 0.99.
                            if (set_service_charge_computation.equals("HEADER")) {
                                input_service_charge_value = 0;
                            } else {
                                input_service_charge_value = before_gst_amount * input_service_charge_percentage / 100;
                            }
                            // When service charge is taxed, it joins the taxable amount. For
                            // example, 9.90 + 0.99 = 10.89.
                            if (set_service_charge_subjected_to_tax.equals("YES")) {
                                before_gst_amount = before_gst_amount + input_service_charge_value;
                            }

                            double gst_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_gst_percentage")));
                            String gst_mode = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_mode")));
                            String gst_code = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_code")));
                            double gst_amount = 0;
                            double total_amount = 0;
                            if (set_gst.equals("YES")) {
                                if (set_gst_computation.equals("ITEM")) {
                                    // Inclusive GST takes the tax out of the amount: 10.89 × 6 /
                                    // 106 = 0.62, leaving 10.27 before GST. Exclusive GST adds 6%
                                    // on top: 0.65, giving 11.54.
                                    if (gst_mode.equals("INCLUSIVE")) {
                                        gst_amount = before_gst_amount * gst_percentage / (100 + gst_percentage);
                                        gst_amount = roundTwoDecimals(gst_amount);
                                        total_amount = before_gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                        before_gst_amount = total_amount - gst_amount;
                                    } else {
                                        //EXCLUSIVE
                                        gst_amount = before_gst_amount * gst_percentage / 100;
                                        gst_amount = roundTwoDecimals(gst_amount);
                                        total_amount = before_gst_amount + gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                    }
                                } else {
                                    // With HEADER GST or GST off, the item total is the taxable
                                    // amount and GST is left to the header.
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                }
                            } else {
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                                gst_amount = 0;
                            }
                            set_service_charge_subjected_to_tax.equals("YES");

                            tranDB.execSQL("update t_invoice_item set " +
                                    "ivi_total_addon = '" + String.valueOf(total_addon_amount) + "',  " +
                                    "    ivi_total_flavor = '" + String.valueOf(total_flavor_amount) + "',  " +
                                    "    ivi_total_drink = '" + String.valueOf(total_drink_amount) + "',  " +
                                    "    ivi_total_service_charge = '" + String.valueOf(input_service_charge_value) + "',  " +
                                    "    ivi_total_before_gst = '" + String.valueOf(before_gst_amount) + "',  " +
                                    "    ivi_discount_percentage = '" + String.valueOf(input_discount_percentage) + "',  " +
                                    "    ivi_discount_value = '" + String.valueOf(input_discount_value) + "',  " +
                                    "    ivi_discount_total = '" + String.valueOf(total_discount) + "',  " +
                                    "    ivi_gst_amount = '" + String.valueOf(gst_amount) + "',  " +
                                    "    ivi_total_amount = '" + String.valueOf(total_amount) + "',  " +
                                    "    modified_date = '" + this_time_stamp + "'" +
                                    "  where ivi_id ='" + this_ivi_id + "'  " +
                                    ";");
                        }
                        while (cursor_item.moveToNext());
                    }
                }
            }
            // Header   *****************************************************************
                String Query_order = "Select *   from t_order_header  " +
                        "where orh_id in (" + order_no_display + ")  " +
                        "; ";
                // Rebuilds each selected order header from the sums of its SENT items. With HEADER
                // GST the tax is computed on the summed before-GST amount.
                Cursor cursor_order = tranDB.rawQuery(Query_order, null);
                if (cursor_order != null) {
                    if (cursor_order.getCount() > 0) {
                        cursor_order.moveToFirst();
                        if (cursor_order != null) {
                            do {
                                double calc_discount_amount = 0;
                                double calc_before_gst_amount = 0;
                                double calc_final_gst_amount = 0;
                                double calc_final_amount = 0;
                                double calc_final_amount_rounded = 0;
                                String Query_ivi = "Select " +
                                        "sum(ivi_discount_total) as discount_amount,   " +
                                        "sum(ivi_total_before_gst) as before_gst_amount ,  " +
                                        "sum(ivi_gst_amount) as gst_amount,   " +
                                        "sum(ivi_total_amount) as total_amount  " +
                                        "from t_invoice_item  " +
                                        "where ivi_order_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "' " +
                                        " and ivi_status = 'SENT' " +
                                        "; ";
                                Cursor cursor = tranDB.rawQuery(Query_ivi, null);
                                if ((cursor != null) && (cursor.moveToFirst())) {
                                    if (set_gst.equals("YES")) {
                                        if (set_gst_computation.equals("HEADER")) {
                                            calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                            calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                            //HEADER is EXCLUSIVE
                                            calc_final_gst_amount = calc_before_gst_amount * (set_gst_percentage / 100);
                                            calc_final_amount = calc_before_gst_amount + calc_final_gst_amount;
                                            // Rounds each order total to 0.05 through the same
                                            // times 20, round, divide by 20 rule.
                                            calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20;
                                        } else {
                                            calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                            calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                            calc_final_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));
                                            calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                            calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20;
                                        }
                                    } else {
                                        calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                        calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                        calc_final_gst_amount = 0;
                                        calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                        calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20;
                                    }
                                }
                                cursor.close();
                                double calc_rounding_amount = calc_final_amount_rounded - calc_final_amount;
                                calc_rounding_amount = roundTwoDecimals(calc_rounding_amount);
                                // Only headers still SENT are updated. Posted orders keep their
                                // stored totals.
                                tranDB.execSQL("update t_order_header set  " +
                                        "  orh_discount_total = '" + String.valueOf(calc_discount_amount) + "',  " +
                                        "  orh_total_before_gst = '" + String.valueOf(calc_before_gst_amount) + "',  " +
                                        "  orh_gst_amount= '" + String.valueOf(calc_final_gst_amount) + "',  " +
                                        "  orh_total_amount= '" + String.valueOf(calc_final_amount) + "',  " +
                                        "  orh_rounding_amount= '" + String.valueOf(calc_rounding_amount) + "',  " +
                                        "  orh_total_amount_rounded = '" + String.valueOf(calc_final_amount_rounded) + "',  " +
                                        "  modified_date  = '" + this_time_stamp + "'  " +
                                        "  where orh_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "' and orh_status = 'SENT'  " +
                                        ";");
                            } while (cursor_order.moveToNext());
                        }
                    }
                }
            }

            // The cart lines follow the same item formula, using t_cart and its child tables.
            if (checkout_mode.equals("CART_LIST")) {
                String Query_cart = "Select *  from t_cart  " +
                        "; ";
                Cursor cursor_cart = posDB.rawQuery(Query_cart, null);
                if (cursor_cart != null) {
                    if (cursor_cart.getCount() > 0) {
                        cursor_cart.moveToFirst();
                        if (cursor_cart != null) {
                            do {
                                String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));
                                //Get Current Time Stamp
                                final Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                                double input_price = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_price")));
                                double input_quantity = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity")));
                                double input_discount_percentage = discount_percentage;
                                double input_discount_value = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_value")));
                                double input_service_charge_value = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_total_service_charge"))).doubleValue();
                                double input_service_charge_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                                double product_amount = input_price * input_quantity;

                                double total_addon_amount = 0;
                                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                        "  where crd_crt_id = '" + this_crt_id + "' ", null);
                                if (cursor_addon != null) {
                                    if (cursor_addon.getCount() > 0) {
                                        cursor_addon.moveToFirst();
                                        if (cursor_addon != null) {
                                            do {
                                                total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                            } while (cursor_addon.moveToNext());
                                        }
                                    }
                                }
                                cursor_addon.close();
                                product_amount += total_addon_amount;
                                // Flavor
                                double total_flavor_amount = 0;
                                Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                                        "  where crf_crt_id = '" + this_crt_id + "' ", null);
                                if (cursor_flavor != null) {
                                    if (cursor_flavor.getCount() > 0) {
                                        cursor_flavor.moveToFirst();
                                        if (cursor_flavor != null) {
                                            do {
                                                total_flavor_amount = total_flavor_amount + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                                            } while (cursor_flavor.moveToNext());
                                        }
                                    }
                                }
                                cursor_flavor.close();
                                product_amount += total_flavor_amount;

                                // drink
                                double total_drink_amount = 0;
                                Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                                        "  where crd_crt_id = '" + this_crt_id + "' ", null);
                                if (cursor_drink != null) {
                                    if (cursor_drink.getCount() > 0) {
                                        cursor_drink.moveToFirst();
                                        if (cursor_drink != null) {
                                            do {
                                                total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                            } while (cursor_drink.moveToNext());
                                        }
                                    }
                                }
                                cursor_drink.close();
                                product_amount += total_drink_amount;

                                double total_discount = product_amount * input_discount_percentage / 100 + input_discount_value;
                                total_discount = roundTwoDecimals(total_discount);
                                double before_gst_amount = product_amount - total_discount;
                                if (set_service_charge_computation.equals("HEADER")) {
                                    input_service_charge_value = 0;
                                } else {
                                    input_service_charge_value = before_gst_amount * input_service_charge_percentage / 100;
                                }
                                if (set_service_charge_subjected_to_tax.equals("YES")) {
                                    before_gst_amount = before_gst_amount + input_service_charge_value;
                                }

                                double gst_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage")));
                                String gst_mode = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode")));
                                String gst_code = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code")));
                                double gst_amount = 0;
                                double total_amount = 0;
                                if (set_gst.equals("YES")) {
                                    if (set_gst_computation.equals("ITEM")) {
                                        if (gst_mode.equals("INCLUSIVE")) {
                                            gst_amount = before_gst_amount * gst_percentage / (100 + gst_percentage);
                                            gst_amount = roundTwoDecimals(gst_amount);
                                            total_amount = before_gst_amount;
                                            total_amount = roundTwoDecimals(total_amount);
                                            before_gst_amount = total_amount - gst_amount;
                                        } else {
                                            //EXCLUSIVE
                                            gst_amount = before_gst_amount * gst_percentage / 100;
                                            gst_amount = roundTwoDecimals(gst_amount);
                                            total_amount = before_gst_amount + gst_amount;
                                            total_amount = roundTwoDecimals(total_amount);
                                        }
                                    } else {
                                        total_amount = before_gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                    }
                                } else {
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                    gst_amount = 0;
                                }
                                // In this branch, an untaxed service charge is added after GST.
                                // For example, 10.00 with 6% exclusive GST and 1.00 service charge
                                // gives 10.60 + 1.00 = 11.60.
                                if (set_service_charge_subjected_to_tax.equals("YES")) {
                                } else {
                                    total_amount = total_amount + input_service_charge_value;
                                }

                                posDB.execSQL("update t_cart set " +
                                        "crt_total_addon = '" + String.valueOf(total_addon_amount) + "',  " +
                                        "    crt_total_flavor = '" + String.valueOf(total_flavor_amount) + "',  " +
                                        "    crt_total_drink = '" + String.valueOf(total_drink_amount) + "',  " +
                                        "    crt_total_service_charge = '" + String.valueOf(input_service_charge_value) + "',  " +
                                        "    crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "',  " +
                                        "    crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "',  " +
                                        "    crt_discount_value = '" + String.valueOf(input_discount_value) + "',  " +
                                        "    crt_discount_total = '" + String.valueOf(total_discount) + "',  " +
                                        "    crt_gst_amount = '" + String.valueOf(gst_amount) + "',  " +
                                        "    crt_total_amount = '" + String.valueOf(total_amount) + "',  " +
                                        "    modified_date = '" + this_time_stamp + "'" +
                                        "  where crt_id ='" + this_crt_id + "'  " +
                                        ";");

                            }
                            while (cursor_cart.moveToNext());
                        }
                    }
                }

            }
            // The screen refresh runs once after all rows are written.
            display_checkout_info();
        }

    /**
     * Recomputes one item inline after switching its service charge on or off.
     * apply_service_charge_to_item does the same through the calculation class. When on, the item
     * gets the configured percentage. When off, its percentage and charge become zero. In
     * ORDER_LIST every selected order header is then rebuilt.
     */
    public void apply_service_charge_to_item_BCK_NO_USE(int item_id, boolean apply_flag)
    {
        if(checkout_mode.equals("ORDER_LIST"))
        {
            String Query = "Select *  " +
                    "  from t_invoice_item " +
                    " where ivi_id = " + String.valueOf(item_id) + "" +
                    "  and ivi_status = 'SENT' " +
                    " ; ";
            Cursor cursor_item = tranDB.rawQuery(Query,null);
            if (cursor_item != null && cursor_item.getCount() > 0)
            {
                cursor_item.moveToFirst();

                if (cursor_item != null)
                {
                    do
                    {
                        String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));

                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        this_time_stamp = yr + "-"+ String.format("%02d", mon + 1) + "-" + String.format("%02d",dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                        //------------------------------------------------------
                        //Start calculate
                        //------------------------------------------------------
                        Double input_price = 0.0;
                        Double input_quantity = 0.0;
                        Double input_discount_percentage = 0.0;
                        Double input_discount_value = 0.0;

                        Double product_amount = 0.0;

                        Double total_addon_amount = 0.0;
                        Double total_flavor_amount  = 0.0;
                        Double total_drink_amount  = 0.0;
                        Double total_before_gst = 0.0, total_gst = 0.0, total_after_gst = 0.0;
                        double total_discount = 0, total_service_charge = 0;
                        Double gst_percentage = 0.0;
                        String gst_mode = "";
                        String gst_code = "";

                        input_price = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_price")));
                        input_quantity = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_quantity")));
                        input_discount_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_discount_percentage")));
                        input_discount_value = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_discount_value")));

                        // The base amount is price × quantity. Add-on, flavor and drink totals are
                        // added below before any discount.
                        product_amount = (input_price * input_quantity);

                        //------------------------------------------------------
                        //get total addon
                        //------------------------------------------------------
                        Double output = 0.0;
                        Cursor cursor_addon = null;
                        cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                "   where ivd_ivi_id = '" + this_ivi_id + "' ", null);
                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst();

                            if (cursor_addon != null) {
                                do {
                                    output = output + cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));
                                } while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();
                        total_addon_amount = output;
                        product_amount = product_amount + total_addon_amount;

                        //------------------------------------------------------
                        //get total flavor
                        //------------------------------------------------------
                        output = 0.0;
                        Cursor cursor_flavor = null;
                        cursor_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                                "   where ivf_ivi_id = '" + this_ivi_id + "' ", null);
                        if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst();

                            if (cursor_flavor != null) {
                                do {
                                    output = output + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));
                                } while (cursor_flavor.moveToNext());
                            }
                        }
                        cursor_flavor.close();
                        total_flavor_amount = output;
                        product_amount = product_amount + total_flavor_amount;

                        //------------------------------------------------------
                        //get total drink
                        //------------------------------------------------------
                        output = 0.0;
                        Cursor cursor_drink = null;
                        cursor_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                                "   where ivk_ivi_id = '" + this_ivi_id + "' ", null);
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();

                            if (cursor_drink != null) {
                                do {
                                    output = output + cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));
                                } while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();
                        total_drink_amount = output;
                        product_amount = product_amount + total_drink_amount;

                        //------------------------------------------------------
                        //calculate discount
                        //------------------------------------------------------
                        total_discount = ( product_amount * input_discount_percentage / 100) + input_discount_value;
                        // The discount is applied before the service charge, so the charge is
                        // taken on the discounted amount.
                        total_discount = roundTwoDecimals(total_discount);

                        //------------------------------------------------------
                        //Calculate service charge
                        //------------------------------------------------------
                        total_before_gst = product_amount - total_discount;
                        double this_item_service_charge_percentage = 0;

                        // For example, 20.00 after discount with 10% service charge gives 2.00.
                        // With taxed service charge the taxable amount becomes 22.00.
                        if (apply_flag)
                        {
                            this_item_service_charge_percentage = this_item_service_charge_percentage + set_service_charge_percentage;
                            total_service_charge = total_before_gst * this_item_service_charge_percentage / 100;
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }

                        }
                        else
                        {
                            // When switched off, the charge is zero, so this addition changes
                            // nothing.
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }
                        }

                        //------------------------------------------------------
                        //Calculate gst
                        //------------------------------------------------------
                        gst_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_gst_percentage")));
                        gst_mode = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_mode")));
                        gst_code = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_code")));
                        if (set_gst.equals("YES"))
                        {
                            if (set_gst_computation.equals("ITEM"))
                            {
                                // Inclusive GST is taken out of the amount. Exclusive GST is added
                                // to it, each rounded to two decimals.
                                if (gst_mode.equals("INCLUSIVE"))
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / (100 + gst_percentage));
                                    total_after_gst = roundTwoDecimals(total_before_gst);
                                    total_before_gst = total_after_gst - total_gst;
                                }
                                else
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / 100);
                                    total_after_gst = roundTwoDecimals(total_before_gst + total_gst) ;
                                }
                            }
                            else
                            {
                                total_gst = 0.00;
                                total_after_gst = roundTwoDecimals(total_before_gst);
                            }
                        }
                        else
                        {
                            total_gst = 0.00;
                            total_after_gst = roundTwoDecimals(total_before_gst);
                        }

                        // An untaxed service charge is added after GST. For example, 20.00 plus 6%
                        // GST gives 21.20, and 2.00 charge gives 23.20.
                        if (!set_service_charge_subjected_to_tax.equals("YES"))
                        {
                            total_after_gst = total_after_gst + total_service_charge;
                        }

                        //------------------------------------------------------
                        //update
                        //------------------------------------------------------
                        tranDB.execSQL("update t_invoice_item set " +
                                "ivi_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                                "     ivi_total_flavor = '" + String.valueOf(total_flavor_amount) + "', " +
                                "     ivi_total_drink = '" + String.valueOf(total_drink_amount) + "', " +
                                "     ivi_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                                "     ivi_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +
                                "     ivi_total_before_gst = '" + String.valueOf(total_before_gst) + "', " +
                                "     ivi_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                                "     ivi_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                                "     ivi_discount_total = '" + String.valueOf(total_discount) + "', " +
                                "     ivi_gst_amount = '" + String.valueOf(total_gst) + "', " +
                                "     ivi_total_amount = '" + String.valueOf(total_after_gst) + "', " +
                                "     modified_date = '" + this_time_stamp + "' " +
                                " where ivi_id ='" + this_ivi_id + "'  ;");

                    } while (cursor_item.moveToNext());
                }
            }

            //------------------------------------------------------
            //update order header
            //------------------------------------------------------
            String Query_order = "Select *  " +
                    "  from t_order_header " +
                    " where orh_id in (" + order_no_display + ") " +
                    " ; ";
            // Rebuilds each selected order header from the sums of its SENT items.
            Cursor cursor_order = tranDB.rawQuery(Query_order,null);
            if (cursor_order != null && cursor_order.getCount() > 0) {
                cursor_order.moveToFirst();

                if (cursor_order != null)
                {
                    do {
                        double calc_discount_amount = 0.00;
                        double calc_before_gst_amount = 0.00, calc_final_gst_amount = 0.00, calc_final_amount = 0.00;
                        double calc_final_amount_rounded = 0.00;

                        String Query_ivi = "Select sum(ivi_discount_total) as discount_amount,  " +
                                "  sum(ivi_total_before_gst) as before_gst_amount ,  " +
                                "  sum(ivi_gst_amount) as gst_amount,  " +
                                "  sum(ivi_total_amount) as total_amount " +
                                "  from t_invoice_item " +
                                " where ivi_order_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "' " +
                                "  and ivi_status = 'SENT' ; ";

                        Cursor cursor = tranDB.rawQuery(Query_ivi,null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            if(set_gst.equals("YES")) {
                                if (set_gst_computation.equals("HEADER")) {
                                    calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                    calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                    calc_final_gst_amount = calc_before_gst_amount * (set_gst_percentage / 100);
                                    calc_final_amount = calc_before_gst_amount + calc_final_gst_amount;
                                    // Rounds the order total to 0.05: 23.22 becomes 23.20 and
                                    // 23.23 becomes 23.25.
                                    calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20; //round to 0.05
                                } else {
                                    calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                    calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                    calc_final_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));
                                    calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                    calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20; //round to 0.05
                                }
                            }
                            else
                            {
                                calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                calc_final_gst_amount = 0.00;
                                calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20; //round to 0.05
                            }
                        }
                        cursor.close();

                        // The header stores the difference between the rounded and the raw total,
                        // at two decimals.
                        double rounding = roundTwoDecimals(calc_final_amount_rounded - calc_final_amount);

                        //------------------------------------------------------
                        //update
                        //------------------------------------------------------
                        tranDB.execSQL("update t_order_header set " +
                                "   orh_discount_total = '" + String.valueOf(calc_discount_amount) + "', " +
                                "   orh_total_before_gst = '" + String.valueOf(calc_before_gst_amount) + "', " +
                                "   orh_gst_amount= '" + String.valueOf(calc_final_gst_amount) + "', " +
                                "   orh_total_amount= '" + String.valueOf(calc_final_amount) + "', " +
                                "   orh_rounding_amount= '" + String.valueOf(rounding) + "', " +
                                "   orh_total_amount_rounded = '" + String.valueOf(calc_final_amount_rounded) + "', " +
                                "   modified_date  = '" + this_time_stamp + "' " +
                                "   where orh_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "'" +
                                " and orh_status = 'SENT' " +
                                " ;");
                    } while (cursor_order.moveToNext());
                }
            }
        }

        // The cart line follows the same steps, using t_cart and its add-on, flavor and drink
        // tables.
        if(checkout_mode.equals("CART_LIST"))
        {
            String Query_cart = "Select *  " +
                    "from t_cart " +
                    " where crt_id = " + String.valueOf(item_id) + "" +
                    "  ; ";
            Cursor cursor_cart = posDB.rawQuery(Query_cart,null);
            if (cursor_cart != null && cursor_cart.getCount() > 0)
            {
                cursor_cart.moveToFirst();

                if (cursor_cart != null)
                {
                    do
                    {
                        String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        this_time_stamp = yr + "-"+ String.format("%02d", mon + 1) + "-" + String.format("%02d",dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                        //------------------------------------------------------
                        //Start calculate
                        //------------------------------------------------------
                        Double input_price = 0.0;
                        Double input_quantity = 0.0;
                        Double input_discount_percentage = 0.0;
                        Double input_discount_value = 0.0;
                        Double product_amount = 0.0;
                        Double total_addon_amount = 0.0;
                        Double total_flavor_amount  = 0.0;
                        Double total_drink_amount  = 0.0;
                        Double total_before_gst = 0.0, total_gst = 0.0, total_after_gst = 0.0;
                        double total_discount = 0, total_service_charge = 0;
                        Double gst_percentage = 0.0;
                        String gst_mode = "";
                        String gst_code = "";

                        input_price = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_price")));
                        input_quantity = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity")));
                        input_discount_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_percentage")));
                        input_discount_value = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_value")));

                        product_amount = (input_price * input_quantity);

                        //------------------------------------------------------
                        //get total addon
                        //------------------------------------------------------
                        Double output = 0.0;

                        //------------Add On---------------//
                        Cursor cursor_addon = null;
                        cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                "   where crd_crt_id = '" + this_crt_id + "' ", null);
                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst();

                            if (cursor_addon != null) {
                                do {

                                    output = output + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                } while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();

                        total_addon_amount = output;
                        product_amount = product_amount + total_addon_amount;


                        //------------Flavor---------------//
                        output = 0.0;
                        Cursor cursor_flavor = null;
                        cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                                "   where crf_crt_id = '" + this_crt_id + "' ", null);
                        if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst();

                            if (cursor_flavor != null) {
                                do {

                                    output = output + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                                } while (cursor_flavor.moveToNext());
                            }
                        }
                        cursor_flavor.close();
                        total_flavor_amount = output;
                        product_amount = product_amount + total_flavor_amount;


                        //------------Drink---------------//
                        output = 0.0;
                        Cursor cursor_drink = null;
                        cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                                "   where crd_crt_id = '" + this_crt_id + "' ", null);
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();

                            if (cursor_drink != null) {
                                do {


                                    output = output + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                } while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();
                        total_drink_amount = output;
                        product_amount = product_amount + total_drink_amount;


                        //------------------------------------------------------
                        //calculate discount
                        //------------------------------------------------------
                        total_discount = ( product_amount * input_discount_percentage / 100) + input_discount_value;
                        total_discount = roundTwoDecimals(total_discount);


                        //------------------------------------------------------
                        //Calculate service charge
                        //------------------------------------------------------
                        total_before_gst = product_amount - total_discount;

                        // The percentage starts at zero and gets set_service_charge_percentage
                        // only when apply_flag is true.
                        double this_item_service_charge_percentage = 0;

                        if (apply_flag)
                        {
                            this_item_service_charge_percentage = this_item_service_charge_percentage + set_service_charge_percentage;
                            total_service_charge = total_before_gst * this_item_service_charge_percentage / 100;
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }
                        }
                        else
                        {
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }
                        }


                        //------------------------------------------------------
                        //Calculate gst
                        //------------------------------------------------------
                        gst_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage")));
                        gst_mode = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode")));
                        gst_code = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code")));
                        if (set_gst.equals("YES"))
                        {
                            if (set_gst_computation.equals("ITEM"))
                            {
                                if (gst_mode.equals("INCLUSIVE"))
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / (100 + gst_percentage));
                                    total_after_gst = roundTwoDecimals(total_before_gst);
                                    total_before_gst = total_after_gst - total_gst;
                                }
                                else
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / 100);
                                    total_after_gst = roundTwoDecimals(total_before_gst + total_gst) ;
                                }
                            }
                            else
                            {
                                total_gst = 0.00;
                                total_after_gst = roundTwoDecimals(total_before_gst);
                            }
                        }
                        else
                        {
                            total_gst = 0.00;
                            total_after_gst = roundTwoDecimals(total_before_gst);
                        }

                        // For example, 30.00 taxable with 6% exclusive GST gives 31.80, and an
                        // untaxed 3.00 charge gives 34.80.
                        if (!set_service_charge_subjected_to_tax.equals("YES"))
                        {
                            total_after_gst = total_after_gst + total_service_charge;
                        }

                        //------------------------------------------------------
                        //update
                        //------------------------------------------------------
                        posDB.execSQL("update t_cart set " +
                                "crt_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                                "     crt_total_flavor = '" + String.valueOf(total_flavor_amount) + "', " +
                                "     crt_total_drink = '" + String.valueOf(total_drink_amount) + "', " +
                                "     crt_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                                "     crt_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +
                                "     crt_total_before_gst = '" + String.valueOf(total_before_gst) + "', " +
                                "     crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                                "     crt_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                                "     crt_discount_total = '" + String.valueOf(total_discount) + "', " +
                                "     crt_gst_amount = '" + String.valueOf(total_gst) + "', " +
                                "     crt_total_amount = '" + String.valueOf(total_after_gst) + "', " +
                                "     modified_date = '" + this_time_stamp + "' " +
                                " where crt_id ='" + this_crt_id + "'  ;");

                    } while (cursor_cart.moveToNext());
                }
            }
        }

        //------------------------------------------------------
        //Refresh checkout info
        //------------------------------------------------------
        display_checkout_info();
    }



    // Item selection dialogs, service charge dialogs, discount dialog, payment pager adapter
    // and related models of the form_checkout activity.

    // Select Checkout item
    public void select_checkout_item(){

        if (checkout_mode.equals("ORDER_LIST")){

        }
        // Shows the split checkout dialog, listing each SENT item of the selected orders with its
        // printers. Tapping a row adds its ivi_id to selected_ivi_to_pay_list or removes it.
        // Closing the dialog recomputes the totals for the picked items.
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.pop_select_checkout_item, null, false);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        TextView textViewTitle = (TextView)promptView.findViewById(R.id.textView_title);
        textViewTitle.setText("Select Check Out Item(s)");

        ListView itemList = (ListView) promptView.findViewById(R.id.listView_item);
        final ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item " +
                "   where ivi_order_id in (" + order_no_display + ") " +
                "    and ivi_status = 'SENT' " +
                " ", null);
        // The list shows every SENT item of the orders, whatever is already picked, so picks can
        // be undone.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {
                    String ivi_id = c.getString(c.getColumnIndex("ivi_id"));
                    String ivi_name = c.getString(c.getColumnIndex("ivi_product_name"));
                    String ivi_code = c.getString(c.getColumnIndex("ivi_product_code"));
                    String ivi_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                    String ivi_uom = c.getString(c.getColumnIndex("ivi_uom"));
                    String ivi_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                    String ivi_price = c.getString(c.getColumnIndex("ivi_price"));
                    String ivi_service_charge = c.getString(c.getColumnIndex("ivi_total_service_charge"));
                    String printer1 = c.getString(c.getColumnIndex("ivi_printer1"));
                    String printer2 = c.getString(c.getColumnIndex("ivi_printer2"));
                    String printer3 = c.getString(c.getColumnIndex("ivi_printer3"));
                    String printer4 = c.getString(c.getColumnIndex("ivi_printer4"));
                    String printer5 = c.getString(c.getColumnIndex("ivi_printer5"));
                    String btprinter1 = c.getString(c.getColumnIndex("ivi_bt_printer1"));
                    String btprinter2 = c.getString(c.getColumnIndex("ivi_bt_printer2"));
                    String btprinter3 = c.getString(c.getColumnIndex("ivi_bt_printer3"));
                    String btprinter4 = c.getString(c.getColumnIndex("ivi_bt_printer4"));
                    String btprinter5 = c.getString(c.getColumnIndex("ivi_bt_printer5"));
                    // Joins all ten printer codes with spaces, empty ones included.
                    String printer_list = printer1 + " " + printer2 + " " + printer3 + " " + printer4 + " " + printer5;
                    String printer_list1 = printer_list + " " + btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5;

                    // The Printer(s) label is added only when at least one code is non-empty, as
                    // trim shows.
                    if (!printer_list1.trim().equals("")) {
                        printer_list1 = "Printer(s): " + printer_list1;
                    }

                    map = new HashMap<String, String>();
                    map.put("id", ivi_id);
                    map.put("code", ivi_code);
                    map.put("name", ivi_name);
                    map.put("remark", printer_list1);
                    map.put("quantity", ivi_quantity + " " + ivi_uom);

                    String formated_amount = String.format("%.2f", Float.valueOf(ivi_amount));
                    map.put("amount", formated_amount);
                    String formated_price = String.format("%.2f", Float.valueOf(ivi_price));
                    map.put("unit_price", formated_price);
                    String formated_scamount = String.format("%.2f", Float.valueOf(ivi_service_charge));
                    map.put("service_charge", formated_scamount);

                    // adding HashList to ArrayList
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();
        SelectCheckOutItemSimpleAdapter SelectCheckOutItemListAdapter = new SelectCheckOutItemSimpleAdapter(form_checkout.this, mylist, R.layout.row_select_checkout_item,
                new String[]{"id", "code", "name", "amount", "quantity", "remark"}, new int[]{R.id.list_ivi_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark});

        itemList.setAdapter(SelectCheckOutItemListAdapter);

        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // The check box is flipped by hand because the tap goes to the row, not to the box.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
                CheckBox chkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
                String ivi_id_selected = this_ivi_id.getText().toString();

                // A checked row removes every copy of its id from the list. An unchecked row adds
                // it once.
                if (chkbox.isChecked()){
                    remove_selected_ivi_item(ivi_id_selected);
                    Log.d("CheckOutItemSelect", "Deselected: " + ivi_id_selected);
                    chkbox.setChecked(false);
                }else{
                    selected_ivi_to_pay_list.add(ivi_id_selected);
                    Log.d("CheckOutItemSelect", "Selected: " + ivi_id_selected);
                    chkbox.setChecked(true);
                }
            }
        };

        itemList.setOnItemClickListener(itemClickListener);
        alertD.show();

        // Only the close button is wired. Its listener recomputes the totals before dismissing.
        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectCheckoutItemCustomListener(alertD, promptView));


    }

    /**
     * Close handler for the split checkout dialog. It recomputes the totals so the screen shows
     * only the picked items.
     */
    class SelectCheckoutItemCustomListener implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public SelectCheckoutItemCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {

            // Recomputed before dismissal, so the new totals are on screen when the dialog goes.
            if(v.getId() == R.id.button_close)
            {
                display_checkout_info();
                dialog.dismiss();
            }
        }
    }

    /**
     * Sets each row's check box from selected_ivi_to_pay_list. Recycled views then show the
     * correct state instead of a stale one.
     */
    public class SelectCheckOutItemSimpleAdapter extends SimpleAdapter
    {
        public SelectCheckOutItemSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
            // An id is checked when the list holds it as text, so it must match the ivi_id string
            // shown in the row.
            if (selected_ivi_to_pay_list.contains(this_ivi_id.getText().toString())){

                this_checkbox.setChecked(true);
            }else{
                this_checkbox.setChecked(false);
            }

            return view;
        }
    }

    /**
     * Builds a new list without any entry equal to remove_item and puts it in the field. For
     * example, removing 7 from 5,7,9 leaves 5,9.
     */
    public void remove_selected_ivi_item(String remove_item){
        List<String> new_array_list = new ArrayList<String>();
        for (String this_ivi_id : selected_ivi_to_pay_list){
            if (this_ivi_id.equals(remove_item)){

            }else{
                new_array_list.add(this_ivi_id);
            }
        }

        // The old list is emptied before the field points at the new one.
        selected_ivi_to_pay_list.clear();
        selected_ivi_to_pay_list = new_array_list;
    }

    /**
     * Sets each row's check box from t_draft_select_service_charge_item, with one lookup per shown
     * row, so the boxes follow the draft state.
     */
    public class SelectServiceChargeSimpleAdapter extends SimpleAdapter
    {
        public SelectServiceChargeSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
            // Checked when the item is in the draft service charge selection
            Cursor cursor_check = posDB.rawQuery("select * from t_draft_select_service_charge_item " +
                    "   where dsci_ivi_id  = ? " +
                    " ", new String[]{this_ivi_id.getText().toString()});
            // A row is checked when the draft holds its id. An empty draft leaves every box
            // unchecked.
            if (cursor_check != null && cursor_check.moveToFirst()){

                this_checkbox.setChecked(true);
            }else{
                this_checkbox.setChecked(false);
            }
            cursor_check.close();

            return view;
        }
    }


    /**
     * Handles the service charge item dialog. Close cancels it. Confirm applies the draft to every
     * listed item and then dismisses.
     */
    class SelectSCItemCustomListener implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public SelectSCItemCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {

            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();

                    break;

                case R.id.button_confirm_sc:
                    // Service Charge Selection
                    if (checkout_mode.equals("CART_LIST")) {
                        // Every cart line is applied: on when its crt_id is in the draft, off
                        // otherwise. Unchecked lines lose any earlier charge.
                        Cursor c = posDB.rawQuery("SELECT * FROM t_cart " +
                                "   " +
                                " ", null);
                        if (c != null && c.getCount() > 0) {

                            c.moveToFirst();
                            if (c != null) {
                                do {
                                    Log.d("ServiceCharge", "Inside Loop");
                                    String crt_id = c.getString(c.getColumnIndex("crt_id"));
                                    Cursor c_is_check = posDB.rawQuery("SELECT * FROM t_draft_select_service_charge_item " +
                                            "where dsci_ivi_id = ?  " +
                                            " ", new String[]{crt_id});
                                    // Any draft row for the id means checked. Duplicate draft rows
                                    // give the same result.
                                    if (c_is_check != null && c_is_check.getCount() > 0) {
                                        Log.d("ServiceCharge", "Checked");
                                        // Mark the item as charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("crt_id")),
                                                true
                                        );
                                    } else {
                                        Log.d("ServiceCharge", " Unchecked");
                                        // Mark the item as not charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("crt_id")),
                                                false
                                        );
                                    }
                                    c_is_check.close();
                                } while (c.moveToNext());
                            }
                        }
                        c.close();
                    }

                    // Every SENT item of the orders is applied the same way, without the split
                    // filter.
                    if (checkout_mode.equals("ORDER_LIST")) {
                        Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item " +
                                " where ivi_order_id in ("+order_no_display+") " +
                                "  and ivi_status = 'SENT' " +

                                " ", null);
                        if (c != null && c.getCount() > 0) {

                            c.moveToFirst();
                            if (c != null) {
                                do {
                                    String ivi_id = c.getString(c.getColumnIndex("ivi_id"));

                                    Cursor c_is_check = posDB.rawQuery("SELECT * FROM t_draft_select_service_charge_item " +
                                            "where dsci_ivi_id = ?  " +
                                            " ", new String[]{ivi_id});
                                    if (c_is_check != null && c_is_check.getCount() > 0) {
                                        // Mark the item as charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("ivi_id")),
                                                true
                                        );
                                    } else {
                                        // Mark the item as not charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("ivi_id")),
                                                false
                                        );
                                    }
                                    c_is_check.close();
                                } while (c.moveToNext());
                            }
                        }
                        c.close();
                    }

                    // Dismissed after all items are applied. The totals were already refreshed by
                    // each apply call.
                    dialog.dismiss();
                    break;

            }

        }
    }

    /**
     * Builds one payment fragment per entry of mytablist. The entry's code chooses the fragment
     * type, so built-in codes get their own tabs and every other code gets the generic one.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the name entry of the matching mytablist map.
            return mytablist.get(position).get("name");
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tmpFragment;
            HashMap<String, String> tmpData = mytablist.get(position);

            // The charge card, e-pay and voucher fragments also get the checkout mode and the
            // selected order list. The generic tab gets only its payment code.
            if (tmpData.get("code").equals("SYSTEM_CHARGE_CARD")){
                tmpFragment = new payment_tab_content_charge_card(getApplicationContext(), tmpData.get("code"), checkout_mode, selected_order_to_pay_list);
            }else if(tmpData.get("code").equals("SYSTEM_GHL_PAYMENT")){
                // Records this page index for dispatchKeyEvent. It is set when the fragment is
                // built, which the offscreen limit in onCreate makes happen early.
                ghl_payment_tab_position = position;
                tmpFragment = new payment_tab_content_ghl_payment(getApplicationContext(), tmpData.get("code"), checkout_mode, selected_order_to_pay_list);

            }else if(tmpData.get("code").equals("SYSTEM_VOUCHER")){
                tmpFragment = new payment_tab_content_voucher(getApplicationContext(), tmpData.get("code"), checkout_mode, selected_order_to_pay_list);

            }else{
                tmpFragment = new payment_tab_content(getApplicationContext(), tmpData.get("code"));
            }


            return tmpFragment;
        }

        @Override
        public int getCount() {
            // Returns int_items, which must match mytablist, or getPageTitle and getItem would
            // read past its end.
            return int_items;
        }
    }

    /**
     * Pairs each model with a DS data type and a model code. display_sunmi_vice_screen_total uses
     * only TEXT, and Gson writes it into the payload by its enum name.
     */
    public enum DataModel {
        RESULT(DSData.DataType.DATA, 0X11),
        NORMOL(DSData.DataType.DATA, 0X21),
        TEXT(DSData.DataType.CMD, 0X31),
        TEXT_SINGLE(DSData.DataType.CMD, 0X31),
        FILE(DSData.DataType.FILE, 0X41),
        APK(DSData.DataType.CMD, 0X51),
        OTA(DSData.DataType.CMD, 0X61),
        IMAGE(DSData.DataType.CMD, 0X71),
        IMAGES(DSData.DataType.CMD, 0X72),
        VIDEO(DSData.DataType.CMD, 0X81),
        AUDIO(DSData.DataType.CMD, 0X91),
        //SYSTEM
        READ_BRIGHTNESS(DSData.DataType.CMD, 0X101),
        SET_BRIGHTNESS(DSData.DataType.CMD, 0X111),
        SHUTDOWN(DSData.DataType.CMD, 0X121),
        SCREEN_UNLOCK(DSData.DataType.CMD, 0X131),
        QRCODE(DSData.DataType.CMD, 0X141),
        GET_SECOND_SCREEN_DATA(DSData.DataType.CMD, 0X151),
        SET_MUSIC_VOLUME(DSData.DataType.CMD, 0X161),
        OPEN_APP(DSData.DataType.CMD, 0X171),
        REBOOT(DSData.DataType.CMD, 0X181),
        SHOW_IMG_WELCOME(DSData.DataType.CMD, 0X191),
        SHOW_IMG_LIST(DSData.DataType.CMD, 0X201),
        CLEAN_FILES(DSData.DataType.CMD, 0X206);

        DSData.DataType dataType;
        int modelCode;
        int dataModelCode;

        DataModel(DSData.DataType dataType, int modelCode) {
            this.dataType = dataType;
            this.modelCode = modelCode;
            // dataModelCode is the bitwise AND of the data type's typeCode and modelCode, computed
            // once per constant.
            this.dataModelCode = this.dataType.typeCode & modelCode;
        }
    }

    /**
     * Handles the discount dialog. Close cancels it. Confirm reads the percentage from the spinner
     * when discount profiles exist, or from the text field otherwise, and applies it to every open
     * item.
     */
    class CustomListenerDiscount implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public CustomListenerDiscount(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();

                    break;

                case R.id.button_confirm:
                    // Both inputs are looked up again on every press, because the listener holds
                    // only the dialog and its view.
                    EditText input_percentage = (EditText) promptView.findViewById(R.id.discount_percentage );
                    Spinner input_percentage_spinner = (Spinner) promptView.findViewById(R.id.discount_percentage_spinner);
                    boolean discount_profile_found = false;

                    // Checks t_discount again to decide which input is on screen, matching the
                    // choice made in pop_discount_panel.
                    Cursor cursor_discount_setting = posDB.rawQuery("SELECT * FROM t_discount " +
                            " ", null);
                    if (cursor_discount_setting != null && cursor_discount_setting.getCount() > 0) {
                        cursor_discount_setting.moveToFirst();
                        if (cursor_discount_setting != null) {
                            do {
                                discount_profile_found = true;
                            } while (cursor_discount_setting.moveToNext());
                        }
                    }
                    cursor_discount_setting.close();

                    // Picking the 0 entry is a valid choice and resets every item's discount to
                    // zero.
                    if (discount_profile_found){
                        // Spinner values come from t_discount. An empty value is refused with a
                        // toast and the dialog stays open.
                        if (( input_percentage_spinner.getSelectedItem().toString()).equals("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "Discount Percentage not selected", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{

                            // Apply the selected discount
                            apply_discount_to_item(
                                    Double.valueOf(input_percentage_spinner.getSelectedItem().toString())
                            );
                            dialog.dismiss();
                        }
                    }else{
                        // An empty field is refused with a toast and the dialog stays open. Any
                        // other text is parsed as a number and applied as a percentage.
                        if (( input_percentage.getText().toString()).equals("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "Discount Percentage not specified", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{
                            // Apply the entered discount
                            apply_discount_to_item(
                                    Double.valueOf((input_percentage.getText().toString()))
                            );
                            dialog.dismiss();
                        }
                    }


                    break;
            }
        }
    }

}
