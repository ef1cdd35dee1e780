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

/**
 * Checkout screen for one sale. It implements the payment tab callbacks so each tab can ask it to
 * refresh totals, read the amount due, or pay with a charge card.
 */
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment, payment_tab_content_voucher.call_refresh_payment, payment_tab_content_charge_card.call_refresh_payment, payment_tab_content_charge_card.call_get_amount_due, payment_tab_content_charge_card.call_pay_via_card {


    final Context context = this;

    String payment_card_uid = "";
    double payment_card_balance = 0.0;
    String ghl_misisdn = "";
    /**
     * set_pdisplay_address, set_gst and set_gst_computation start as null, not "". They get values
     * only from a t_setting row.
     */
    String set_printing_status = "", set_print_quantity = "", set_sunmi_vice_screen = "", set_printer_selection_mode = "", set_pdisplay_address, set_gst, set_gst_computation, set_special_password = "";
    String set_open_drawer = "", set_sunmi_t2_vice_screen = "", set_sunmi_feature = "", set_use_charge_card_feature = "";
    String set_use_ghl_payment = "";
    int ghl_payment_tab_position = 0;
    String barcode_scan = "";
    float set_gst_percentage = 0.0f;
    float set_service_charge_percentage = 0.0f;
    String set_service_charge_subjected_to_tax = "", set_service_charge_default_to_all_item = "", set_service_charge_computation = "", set_header_service_charge_allow_off = "";
    String checkout_mode = "";

    Long last_id_memory;
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    TextToSpeech t1;
    ProgressDialog pDialog;
    print_invoice MyPrintInvoice;
    String current_user_name;
    DSKernel mDSKernel;
    IWoyouService sunmi_service;
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    public static int int_items = 0;
    String current_full_name = "";
    String this_time_stamp = "", this_time_stamp_date = "";
    MyAdapter my_payment_tab_adapter;
    String order_no_display;
    String customer_code = "", customer_name = "", customer_address_billing = "", customer_address_delivery = "", customer_gst_no = "";
    Double customer_discount = 0.0;
    String set_tax_name = "";

    private int mon, dy, yr, hr, min, sec;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String android_id;
    TextView textView_total_amount, textView_total_amount_rounded, textView_total_gst, textView_gst_amount, textView_total_service_charge, fpayment, fchange, fforfeit, textView_payment_info, textView_order_list, textView_service_charge_info;
    double total_amount_due_for_card = 0.00;
    Button button_reprint;
    boolean discount_applied = false;
    String set_force_job_order_for_direct_checkout = "", set_print_job_order = "";
    String pdisplay_text, pdisplay_item, pdisplay_summary;
    List<String> printer_name_list = new ArrayList<String>();  // all type of printer

    List<String> bt_printer_name_list = new ArrayList<String>();  // only bluetooth type printer
    send_pdisplay_data mysend_pdisplay_data;
    boolean success_payment = false;
    String set_sunmi_t2_vice_screen_static_qr_code = "";
    String ghl_app_response_code = "", ghl_app_message = "";
    String this_msisdn = "", this_RetTranRef = "", this_TransTraceId = "", this_txtCustomField5 = "", this_txtOrgTranRef = "";
    Double to_pay_amount = 0.0;
    String set_ghl_merchant_id = "", set_ghl_termninal_id = "", set_ghl_operator_id = "", set_ghl_product_code = "";
    String ghl_unique_transaction_id = "";
    List<String> selected_order_to_pay_list;
    List<String> selected_ivi_to_pay_list = new ArrayList<String>();
    boolean service_charge_header_off = false;

    /**
     * sunmi_service stays null until the binding started by initAIDLService connects, and it goes
     * back to null when the service disconnects.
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

    IConnectionCallback mConnCallback = new IConnectionCallback() {
        @Override
        public void onDisConnect() {
        }

        @Override
        public void onConnected(IConnectionCallback.ConnState state) {
            Log.d("PCloudDebug", "onConnected at MainActivity");
        }
    };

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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_checkout);
        setFinishOnTouchOutside(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        selected_ivi_to_pay_list.clear();

        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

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

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Each checkout starts with an empty t_cart_payment. Payment lines left from an earlier
        // checkout are removed before any totals are refreshed.
        posDB.execSQL("delete from t_cart_payment   ;");


        // Only the first t_setting row is read.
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
                set_ghl_operator_id = cursor_setting.getString(cursor_setting.getColumnIndex("set_ghl_termninal_id"));
                set_ghl_product_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_ghl_termninal_id"));

            } else {
                // With no settings row, auto print is blank and the print quantity is "1". Reprint
                // passes set_print_quantity to Integer.valueOf, so it must hold a numeric string.
                set_printing_status = "";
                set_print_quantity = "1";
            }
        }
        cursor_setting.close();

        if (set_sunmi_t2_vice_screen.equals("YES")) {

        }

        // The Sunmi secondary display kernel is created only when that screen is enabled.
        // mDSKernel stays null otherwise.
        if (set_sunmi_vice_screen.equals("YES")) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(this, mConnCallback);
        }

        // The screen relies on the "checkout_mode" extra. ORDER_LIST mode also needs the
        // "order_selection" string array, which holds the orders to pay.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            checkout_mode = extras.getString("checkout_mode");
            if (checkout_mode.equals("ORDER_LIST")) {
                String[] order_array = extras.getStringArray("order_selection");
                selected_order_to_pay_list = new ArrayList<String>(Arrays.asList(order_array));
            }
            // display_checkout_info runs before the service charge check, because that check needs
            // order_no_display. order_no_display was reset to "" above, and while it is still
            // empty the check does nothing.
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
        map.put("code", "SYSTEM_VOUCHER");
        map.put("name", "Voucher");
        mytablist.add(map);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // int_items is static and is set before the adapter is created.
        int_items = mytablist.size();


        my_payment_tab_adapter = new MyAdapter(getSupportFragmentManager());

/**
 * Set an Adapter on the ViewPager
 */
        viewPager.setAdapter(my_payment_tab_adapter);

        // An offscreen limit equal to the tab count keeps every payment page alive, so amounts
        // typed in one tab stay there when the user swipes to another.
        viewPager.setOffscreenPageLimit(int_items);

        // tabs are linked to the pager in a posted runnable
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);

            }
        });

        ImageButton button_discount = findViewById(R.id.btn_discount);
        button_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After a successful payment, discount, service charge and split checkout buttons
                // do nothing.
                if (success_payment == false) {

                    // An empty special password opens the discount panel directly. Any other value
                    // sends the user through access_special_module first.
                    if (set_special_password.equals("")) {
                        pop_discount_panel();
                    } else {
                        access_special_module();
                    }
                }
            }
        });

        ImageButton button_select_service_charge = findViewById(R.id.btn_service_charge);
        button_select_service_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (success_payment == false) {
                    // With GST on and GST computed at HEADER, the button acts only when service
                    // charge is also at HEADER. Item-level service charge under header GST gets no
                    // action here.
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

        // Visibility depends only on the GST and service charge computation settings, not on
        // set_gst.
        if (set_gst_computation.equals("HEADER")) {
            if (set_service_charge_computation.equals("HEADER")) {
                // Header service charge under header GST is shown only when the allow-off setting
                // is YES.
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




        button_reprint = findViewById(R.id.btn_reprint);
        button_reprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reprint runs on a background thread and prints the invoice id held in
                // last_id_memory.
                Runnable r = new Runnable() {
                    public void run() {

                        if (set_sunmi_feature.equals("YES")) {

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


                finish();
            }
        });

        Button button_payment = findViewById(R.id.btn_payment);
        button_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payment_process();
            }
        });




        MyPrintInvoice = new print_invoice(getApplicationContext());
        // openBT runs off the UI thread because a Bluetooth connection can block. An IOException
        // is only logged, and the screen stays usable without the printer.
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



        // Totals are refreshed only after the payment tabs and buttons exist.
        refresh_payment();

        initAIDLService();




    }



    /**
     * The card uid and balance are stored before refresh_payment and payment_process run, so both
     * see them. The returned value tells the charge card tab whether payment_process marked the
     * payment successful.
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
     * Turns header service charge off automatically when every order being paid sits at a table
     * marked tbl_off_header_service_charge = YES. It runs only in ORDER_LIST mode, only when order
     * ids are known, and only when service charge is computed at header level.
     */
    public void check_if_need_force_off_service_charge(){

        if (checkout_mode.equals("ORDER_LIST")) {

            if (!order_no_display.equals("")) {


                boolean require_check_off_service_charge;
                require_check_off_service_charge = false;

                // Header service charge applies when GST is on with both GST and service charge at
                // HEADER, or when GST is off and service charge is at HEADER. Item-level service
                // charge is left alone.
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
                    // order_no_display is placed as-is inside the IN clause, so it must hold a
                    // comma-separated list of t_order_header ids, for example "12,15".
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

                                        if (c_table_info.getString(c_table_info.getColumnIndex("tbl_off_header_service_charge")).equals("YES")) {
                                            force_off_service_charge = force_off_service_charge + 1;
                                        } else {
                                            no_force_off_service_charge = no_force_off_service_charge + 1;

                                        }
                                    }
                                }
                            } while (c_get_table.moveToNext());
                        }
                    }
                    c_get_table.close();

                    // The charge goes off only if no order's table says NO and at least one says
                    // YES. Tables A=YES and B=NO give 1 and 1, so it stays on. Tables A=YES and
                    // C=YES give 2 and 0, so it goes off. Orders whose table has no t_table row
                    // are counted in neither total.
                    if (no_force_off_service_charge <= 0) {
                        if (force_off_service_charge > 0) {

                            Toast toast = Toast.makeText(getApplicationContext(), "Service Charge Auto OFF for this CheckOut", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();

                            // The flag is set before display_checkout_info runs again, so the
                            // redrawn totals use it.
                            service_charge_header_off = true;
                            display_checkout_info();
                        }
                    }

                }
            }
        }
    }

}
