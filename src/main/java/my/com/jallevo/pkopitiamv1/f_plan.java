/*
 * Draws a floor plan of tables and sums up the orders chosen on it. Tables for the chosen floor
 * are read from t_table in pkopitiam_db and placed as positioned views, each badged with its count
 * of SENT orders from the transaction database. Tapping tables fills selected_order_to_pay_list,
 * the shared list of order ids. display_info turns that list into totals (tax, service charge,
 * rounding to 0.05), and display_cart turns it into the item list, an XML feed for
 * send_pdisplay_data and JSON for a second screen through DSKernel. Floating buttons pass the
 * selection on to checkout, edit, print and new-order screens, and a cash drawer opens through a
 * bound IWoyouService or a Bluetooth print helper. Every re-render builds unselected table
 * objects, so compute_table_selection must follow it to re-highlight them from the list; onResume
 * and a database-changed broadcast repeat that pair.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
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

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Lifecycle: onCreateView reads settings, wires the widgets and draws once; onResume redraws and
 * recomputes; onDestroy unregisters the receiver, unbinds the printer service and closes both
 * databases.
 */
public class f_plan extends Fragment

{
    /**
     * Pairs each message kind with a DSData.DataType and a numeric code; in this file only TEXT is
     * used, as the dataModel of the Data envelope sent to the second screen.
     */
    public enum DataModel {


        RESULT(DSData.DataType.DATA, 0x11),

        NORMOL(DSData.DataType.DATA, 0x21),

        TEXT(DSData.DataType.CMD, 0x31),

        /**
         * Same type and code as TEXT, so the two constants share one dataModelCode and differ only
         * by name.
         */
        TEXT_SINGLE(DSData.DataType.CMD, 0x31),

        FILE(DSData.DataType.FILE, 0x41),

        APK(DSData.DataType.CMD, 0x51),

        OTA(DSData.DataType.CMD, 0x61),

        IMAGE(DSData.DataType.CMD, 0x71),

        IMAGES(DSData.DataType.CMD, 0x72),

        VIDEO(DSData.DataType.CMD, 0x81),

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

        int modelCode;

        int dataModelCode;

        DataModel(DSData.DataType type, int code) {
            dataType = type;
            modelCode = code;
            // dataModelCode is the bitwise AND of the type's typeCode and the model code, computed
            // once when each constant is created.
            dataModelCode = dataType.typeCode & modelCode;
        }
    }
    /**
     * Envelope for the second screen: Gson serializes it as an object with data (the JSON text)
     * and dataModel, an enum that Gson writes by its constant name.
     */
    public class Data {
        public String data;
        public DataModel dataModel;
    }

    EditText EditText_set_table_name;

    /**
     * Settings, tables and floors come from posDB; orders, invoice lines, add-ons and instructions
     * come from tranDB. Both are opened in onCreateView and closed in onDestroy, and mReceiver
     * checks isOpen on both before using them.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Holds every table view; render_floor_plan empties it with removeAllViews before rebuilding
     * the floor.
     */
    private FrameLayout frameLayoutParent;
    /**
     * Shown after any table tap. In multiple-selection mode display_info also hides it while the
     * selection is empty; the close button hides it too.
     */
    private FrameLayout frameLayoutObjectEditBar;
    private FrameLayout frameLayoutTopBar;

    ImageView imageView_main;
    /**
     * Shows the line items of the selected orders, filled by display_cart; tapping a row opens
     * order_detail for that row's order id.
     */
    ListView cartList;

    Spinner floor_spinner;
    TextView spinner_textview;


    TextView textView_gst_amount_label;
    TextView textView_table_display;

    TextView textView_customer_name;

    TextView textView_service_charge_amount;

    TextView textView_gst_amount;
    TextView textView_total_amount;

    TextView textView_selected_order;


    String set_company_name;

    /**
     * Empty means the drawer button opens the drawer without asking for a password.
     */
    String set_special_password = "";
    String set_open_drawer = "";
    String set_gst;
    String set_gst_computation;
    String set_pdisplay_address = "";

    /**
     * Only the exact string YES switches on the second-screen features; any other value, including
     * the empty default, leaves them off.
     */
    String set_sunmi_vice_screen = "";
    String set_sunmi_t2_vice_screen = "";

    String set_sunmi_feature;

    /**
     * Whole-number percentages, divided by 100 where used: 6 becomes a factor of 0.06.
     */
    float set_gst_percentage = 0.0f;

    String set_service_charge_computation = "";
    String set_service_charge_subjected_to_tax = "";
    float set_service_charge_percentage = 0.0f;


    print_proforma MyPrintProforma;

    /**
     * True while the switch is on. A table tap then adds or removes that table's orders instead of
     * replacing the whole selection.
     */
    boolean multiple_selection = false;

    /**
     * display_info builds pdisplay_summary and display_cart reads it, adds the pdisplay_item rows
     * and sends the result, so display_info has to run before display_cart. It does, because it
     * calls display_cart last.
     */
    String pdisplay_summary = "";
    String pdisplay_text = "";
    String pdisplay_item = "";

    send_pdisplay_data mysend_pdisplay_data;

    /**
     * Cleared on every render and set to the tapped table's id in single-selection mode.
     */
    String current_selected_table_id = "";

    /**
     * Empty until onCreateView picks the first floor by flr_sort_key; after that the spinner sets
     * it.
     */
    String current_selected_floor = "";

    /**
     * Maps table name to tbl_id for the floor last rendered, plus one entry that maps the empty
     * name to 0.
     */
    Map<String, String> table_map = new HashMap<String, String>();
    /**
     * Order ids (orh_id values) that the buttons act on; display_info joins them with commas into
     * SQL IN lists. remove_array_item swaps in a new list object, so no code may keep an old
     * reference across that call.
     */
    List<String> selected_order_to_pay_list = new ArrayList<String>();

    List<String> selected_order_to_pay_list_header = new ArrayList<String>();

    floor_plan_object floor_plan_object1;
    floor_plan_object floor_plan_object2;
    /**
     * Keyed by table name, which is also each object's object_id; render_floor_plan rebuilds it
     * from scratch.
     */
    Map<String, floor_plan_object> myfloor_plan_object = new HashMap<String, floor_plan_object>();
    /**
     * Set true on create and resume and false on pause.
     */
    boolean plan_refresh;

    String set_tax_name = "";

    /**
     * Request codes that onActivityResult uses to tell a new-order result from a customer-input
     * result.
     */
    public static final int NEW_ORDER_REQUEST_CODE = 1;
    public static final int CUSTOMER_INPUT_CODE = 2;
    String selected_table_name;



    /**
     * Ignores the context and returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new f_plan();

    }

    /**
     * Every view that render_floor_plan and display_info touch is looked up before their first
     * calls. The floor is chosen before the first render, and the receiver and printer service are
     * set up last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.f_plan, null);

        // MODE_PRIVATE opens each database in the app's own storage and creates it if it is
        // absent; both handles stay open for the fragment's life.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", android.content.Context.MODE_PRIVATE, null);

        plan_refresh = true;

        //-- CHECK SETTING --
        Cursor setting_c = posDB.rawQuery("select * from t_setting " , null);
        // Only the first t_setting row is read. With no row, every setting keeps its field
        // default, which is empty for some strings and null for others such as set_gst.
        if (setting_c != null && setting_c.moveToFirst() ) {

            set_company_name =  setting_c.getString(setting_c.getColumnIndex("set_company_name"));
            set_special_password = setting_c.getString(setting_c.getColumnIndex("set_special_password"));
            set_open_drawer = setting_c.getString(setting_c.getColumnIndex("set_open_drawer"));
            set_gst = setting_c.getString(setting_c.getColumnIndex("set_gst"));
            set_gst_computation = setting_c.getString(setting_c.getColumnIndex("set_gst_computation"));
            // Adding 0.0f leaves the value unchanged; the float is stored as read.
            set_gst_percentage = setting_c.getFloat(setting_c.getColumnIndex("set_gst_percentage")) + 0.0f ;
            set_service_charge_percentage = setting_c.getFloat(setting_c.getColumnIndex("set_service_charge_percentage")) + 0.0f ;
            set_pdisplay_address = setting_c.getString(setting_c.getColumnIndex("set_pdisplay_address"));
            set_sunmi_vice_screen = setting_c.getString(setting_c.getColumnIndex("set_sunmi_vice_screen"));
            set_sunmi_feature = setting_c.getString(setting_c.getColumnIndex("set_sunmi_feature"));
            set_service_charge_subjected_to_tax = setting_c.getString(setting_c.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_service_charge_computation = setting_c.getString(setting_c.getColumnIndex("set_service_charge_computation"));
            set_tax_name = setting_c.getString(setting_c.getColumnIndex("set_tax_name"));
            set_sunmi_t2_vice_screen = setting_c.getString(setting_c.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        setting_c.close();





        //--- INITIALING ---
        textView_gst_amount_label = (TextView) view.findViewById(R.id.textView_gst_amount_label);
        textView_selected_order =  (TextView) view.findViewById(R.id.textView_selected_order);

        textView_table_display =  (TextView) view.findViewById(R.id.textView_table_display);
        textView_customer_name =  (TextView) view.findViewById(R.id.textView_customer_name);

        textView_service_charge_amount = (TextView) view.findViewById(R.id.textView_service_charge_amount);

        textView_gst_amount = (TextView) view.findViewById(R.id.textView_gst_amount);
        textView_total_amount = (TextView) view.findViewById(R.id.textView_total_amount);

        FloatingActionButton fab_print = (FloatingActionButton) view.findViewById(R.id.fab_print_proforma_invoice);
        FloatingActionButton fab_resend = (FloatingActionButton) view.findViewById(R.id.fab_resend);
        FloatingActionButton fab_edit = (FloatingActionButton) view.findViewById(R.id.fab_edit);

        FloatingActionButton fab_pay = (FloatingActionButton) view.findViewById(R.id.fab_pay);
        FloatingActionButton fab_open_drawer = (FloatingActionButton) view.findViewById(R.id.fab_open_drawer);
        final FloatingActionButton fab_new_order =   (FloatingActionButton) view.findViewById(R.id.fab_new_order);
        final FloatingActionButton fab_customer =   (FloatingActionButton) view.findViewById(R.id.fab_customer);

        // Each new view starts in single-selection mode with nothing selected.
        multiple_selection = false;
        textView_selected_order.setText("");

        cartList = (ListView) view.findViewById(R.id.cartList);

        // Resend and edit start hidden, and this method does not show them again.
        fab_resend.setVisibility(View.INVISIBLE);
        fab_edit.setVisibility(View.INVISIBLE);

        selected_order_to_pay_list.clear();
        selected_order_to_pay_list_header.clear();

        frameLayoutObjectEditBar = (FrameLayout) view.findViewById(R.id.frameLayoutObjectEditBar);
        frameLayoutObjectEditBar.setVisibility(View.GONE);



        frameLayoutParent = (FrameLayout) view.findViewById(R.id.frameLayoutParent);
        frameLayoutTopBar = (FrameLayout) view.findViewById(R.id.frameLayoutTopBar);



        // The selection is empty here, so the totals read 0.00 and the cart is empty. It can run
        // before the floor is drawn because it only uses the text and list views found above.
        display_info();




        imageView_main = (ImageView)view.findViewById(R.id.imageView) ;

        // Returning false leaves the touch unconsumed, so the image view's normal handling still
        // runs.
        imageView_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        //--- LISTVIEW ONCLICK ---
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the order id from the row's list_order_id view, which display_cart fills
                // from the order_id key.
                TextView txt = (TextView) view.findViewById(R.id.list_order_id);
                String order_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(getContext(), order_detail.class);
                act_open_entry.putExtra("orh_doc_no", order_id_selected.toString());
                startActivity(act_open_entry);

            }
        };
        cartList.setOnItemClickListener(itemClickListener);



        final Switch switch_multiple_selection = (Switch)view.findViewById(R.id.switch_selection);
        // Switching mode either way empties the selection and redraws, so every table starts
        // unselected. New order and customer are hidden in multiple mode because both need a
        // single table name.
        switch_multiple_selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Looks the buttons up again through getView(); these are the same views as the
                // locals of the same names in onCreateView.
                FloatingActionButton button = (FloatingActionButton) getView().findViewById(R.id.fab_resend);
                FloatingActionButton button1 = (FloatingActionButton) getView().findViewById(R.id.fab_edit);

                final FloatingActionButton fab_new_order =   (FloatingActionButton) getView().findViewById(R.id.fab_new_order);
                final FloatingActionButton fab_customer =   (FloatingActionButton) getView().findViewById(R.id.fab_customer);

                if( isChecked ){

                    multiple_selection = true;

                    fab_new_order.setVisibility(View.GONE);
                    fab_customer.setVisibility(View.GONE);

                }else{

                    multiple_selection = false;

                    fab_new_order.setVisibility(View.VISIBLE);
                    fab_customer.setVisibility(View.VISIBLE);


                }

                selected_order_to_pay_list.clear();
                selected_order_to_pay_list_header.clear();

                // Render, then compute: the fresh table objects are unselected and
                // compute_table_selection re-marks them from the now empty list. display_info then
                // clears the totals and the cart.
                render_floor_plan(current_selected_floor);
                compute_table_selection();

                display_info();


            }
        });



        //--- INITIAL FLOOR SPINNER ---
        floor_spinner = (Spinner)view.findViewById(R.id.floor_spinner);
        ArrayList<String> floor_list = new ArrayList<>();
        // Floors come in flr_sort_key order. Only the first one becomes current_selected_floor,
        // because later names fail the empty check.
        Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key "+ ";", null);
        if (c_floor != null && c_floor.getCount() > 0) {
            c_floor.moveToFirst();
            if (c_floor != null) {
                do {
                    String   floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));

                    floor_list.add(floor_name);

                    if(current_selected_floor.equals("")){
                        current_selected_floor = floor_name;
                    }

                } while (c_floor.moveToNext());
            }
        }
        c_floor.close();

        ArrayAdapter<String> floor_list_Adapter = new ArrayAdapter<String>( getActivity(),R.layout.simple_spinner_item_white_my, floor_list); //selected item will look like a spinner set from XML


        floor_list_Adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        floor_spinner.setAdapter(floor_list_Adapter);


        //--- FLOOR SELECTION ---
        floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id)
            {
                // Takes the floor name from the selected row's spinner_option_text view rather
                // than from floor_list by position.
                spinner_textview = (TextView)selectedItemView.findViewById(R.id.spinner_option_text);
                current_selected_floor = spinner_textview.getText().toString();

                // Changing floor keeps the order selection; compute_table_selection highlights any
                // selected orders whose tables are on the new floor.
                render_floor_plan(current_selected_floor);
                compute_table_selection();





            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });




        //--- CLICK BUTTON ---
        ImageButton btn_close = (ImageButton) view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Deselects every table, hides the edit bar and redraws. The order list is left as
                // it is, so compute_table_selection highlights the tables of orders that are still
                // selected and SENT.
                for( Map.Entry<String,floor_plan_object> entry : myfloor_plan_object.entrySet()) {

                    floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
                    this_myfloor_object.set_selection(false);

                }
                frameLayoutObjectEditBar.setVisibility(View.GONE);
                render_floor_plan(current_selected_floor);
                compute_table_selection();

            }
        });


        fab_resend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


            }
        });


        fab_edit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // At least one order must be selected; otherwise only a toast appears.
                if(selected_order_to_pay_list.isEmpty() ){
                    Toast toast = Toast.makeText(getActivity(),"Please select Order(s) to Edit", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0 , 10);
                    toast.show();

                }else{


                    final Intent act_open_entry = new Intent(getContext(), order_detail.class);
                    // Passes the comma-joined ids shown in textView_selected_order, so with
                    // several orders the extra holds text such as 12,15 rather than one number.
                    act_open_entry.putExtra("orh_doc_no", textView_selected_order.getText().toString());
                    startActivity(act_open_entry);
                }

            }
        });





        fab_print.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                if(selected_order_to_pay_list.isEmpty() ){
                    Toast toast = Toast.makeText(getActivity(),"Please select Order(s) to Print Proforma Invoice", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0 , 10);
                    toast.show();
                }else{


                    // Printing runs on AsyncTask's shared background executor so the print calls
                    // stay off the UI thread; an IOException is only logged.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            String[] order_array;
                            // The array is taken from the list when the task runs, not when the
                            // button is tapped.
                            order_array = selected_order_to_pay_list.toArray(new String[selected_order_to_pay_list.size()]);



                            try {

                                // Each print makes a new print_proforma and calls openBT, print
                                // and closeBT in that order.
                                MyPrintProforma = new print_proforma(getContext());
                                MyPrintProforma.openBT();
                                MyPrintProforma.print(order_array, 1, "NO");
                                MyPrintProforma.closeBT();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

            }
        });


        fab_pay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {



                if(selected_order_to_pay_list.isEmpty() ){
                    Toast toast = Toast.makeText(getActivity(),"Please select Order(s) to pay", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0 , 10);
                    toast.show();

                }else{

                    //-- HANDLE THE ARRAY  --
                    String [] order_array;
                    // The ids go to form_checkout as a String array under order_selection, with
                    // checkout_mode ORDER_LIST.
                    order_array = selected_order_to_pay_list.toArray(new String[selected_order_to_pay_list.size()]);


                    final Intent act_open_entry = new Intent(getContext(), form_checkout.class);
                    act_open_entry.putExtra("order_selection", order_array);
                    act_open_entry.putExtra("checkout_mode", "ORDER_LIST");
                    startActivity(act_open_entry);

                }


            }
        });



        fab_new_order.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // selected_table_name is set by a single-mode table tap or by display_info when
                // orders are selected; null or empty only shows a toast.
                if(selected_table_name == null || selected_table_name.equals("")){
                    Toast toast = Toast.makeText(getActivity(),"No Table Specified", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0 , 10);
                    toast.show();

                }else{
                    final Intent act_open_entry = new Intent(getContext(), new_table_order.class);
                    act_open_entry.putExtra("table_name", selected_table_name);
                    // Started for a result, so onActivityResult can reload this table's SENT
                    // orders when the screen returns OK.
                    startActivityForResult(act_open_entry, NEW_ORDER_REQUEST_CODE);
                }


            }
        });




        fab_customer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if(selected_table_name == null || selected_table_name.equals("")){
                    Toast toast = Toast.makeText(getActivity(),"No Table Specified", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0 , 10);
                    toast.show();

                }else{



                    final Intent act_open_entry = new Intent(getContext(), customer_input.class);
                    act_open_entry.putExtra("table_name", selected_table_name);
                    // Started with CUSTOMER_INPUT_CODE; an OK result reloads this table's SENT
                    // orders just as a new order does.
                    startActivityForResult(act_open_entry, CUSTOMER_INPUT_CODE);
                }


            }
        });



        // The drawer button appears only when set_open_drawer is exactly YES.
        if(set_open_drawer.equals("YES")){

            fab_open_drawer.setVisibility(View.VISIBLE);
        }else{

            fab_open_drawer.setVisibility(View.GONE);
        }

        fab_open_drawer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //--- ASK FOR PASSWORD ONLY WHEN ONE IS SET ---
                if(set_special_password.equals("")){

                    open_drawer();

                }else{

                    access_special_module(v);


                }

            }
        });



        // The second-screen kernel is created only when enabled. Otherwise mDSKernel stays null,
        // and display_sunmi_vice_screen_cart_list_by_order returns early through the same setting
        // before it would use it.
        if(set_sunmi_vice_screen.equals("YES")){



            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(getActivity(), mConnCallback);


        }



        // First draw of the chosen floor; compute_table_selection follows so the selection
        // highlights land on the objects just built.
        render_floor_plan(current_selected_floor);
        compute_table_selection();

        // Any ACTION_DATABASE_CHANGED broadcast redraws the plan through mReceiver.
        getContext().registerReceiver( mReceiver, new IntentFilter(DatabaseChangedReceiver.ACTION_DATABASE_CHANGED) );



        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The printer service is bound whatever set_sunmi_feature says; open_drawer only uses it
        // when that setting is YES.
        initAIDLService();

        return view;

    }


    //--- OPEN DRAWER MODULE ---
    public void access_special_module(View view) {

        //--- SPECIAL PASSWORD ---
        LayoutInflater layoutInflaterAndroid_admin_login = LayoutInflater.from(getContext());
        // Inflates the prompt layout; the OK handler reads its special_password field back through
        // the dialog.
        View promptPassword = layoutInflaterAndroid_admin_login.inflate(R.layout.prompt_special_password, null);
        final AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Open Drawer")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Only an exact, non-empty match opens the drawer. A wrong or empty entry does
                    // nothing here, and the builder's button still closes the dialog, so the user
                    // has to tap the drawer button again.
                    public void onClick(final DialogInterface dialog, int which) {

                        //--- VALIDATE THE INPUT ---
                        Dialog dlg = (Dialog) dialog;
                        EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);

                        String input_pwd;

                        if (etxtPassword.getText().toString().length() > 0) {

                            //-- GET THE USER INPUT PASSWORD --
                            input_pwd =  etxtPassword.getText().toString();

                            if( input_pwd.equals(set_special_password) ){

                                dlg.dismiss();



                                open_drawer();



                            }

                        }

                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        myAdminDialogBox.show();


        //--- CHANGE BUTTON COLOUR ---
        Button b = myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        Button buttonNegative = myAdminDialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonNegative.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));


    }


    //--- OPEN DRAWER MODULE ---
    public void open_drawer() {

        // With set_sunmi_feature YES the bound service opens the drawer. Any other value sends the
        // drawer command through print_open_drawer on a background thread.
        if( set_sunmi_feature.equals("YES")){


            Log.d("OpenDrawer", "Drawer Opened (Sunmi)");
            open_sunmi_drawer();

        }else{

            // openBT, print and closeBT run in that order off the UI thread; failures are only
            // logged.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    print_open_drawer MyPrintOpenDrawer = new print_open_drawer(getContext());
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


    }


    /**
     * Drops from the selection every id that has no SENT header row matching orh_doc_no.
     */
    public void clean_order_selection(){

        String order_no_display = "";

        // iterate over a copy, remove_array_item replaces the list
        for (String this_order_id : new ArrayList<String>(selected_order_to_pay_list)) {

            String Query =  "Select *  from t_order_header " +
                    " where orh_doc_no = " + this_order_id +
                    "  and orh_status = 'SENT'  " +
                    " ; ";

            // Each id is written into the SQL text as it is, without quotes.
            Cursor c = tranDB.rawQuery(Query, null);

            if (c == null || c.getCount() <= 0) {

                remove_array_item(this_order_id);

            }

            c.close();

        }
        Log.d("PCloudHighlight", order_no_display);




    }


    //--- COMPUTE FLOOR PLAN TABLE COLOR ---
    public void compute_table_selection(){

        // Joins the selected ids for the IN clause, so [12, 15] gives 12,15. An empty selection
        // gives IN (), which SQLite accepts and which matches no rows.
        String order_no_display = "";

        for (String this_order_id : selected_order_to_pay_list) {

            if(order_no_display.equals("")){
                order_no_display = this_order_id;
            }else{
                order_no_display = order_no_display + "," + this_order_id;
            }

        }
        Log.d("PCloudHighlight", order_no_display);

        String Query =  "Select *  from t_order_header " +
                " where orh_doc_no in (" + order_no_display + ") " +
                " order by orh_doc_no " +
                " ; ";

        Cursor c = tranDB.rawQuery(Query, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {


                    String order_doc_no = c.getString(c.getColumnIndex("orh_doc_no"));



                    // A SENT order highlights its table if that table is on the current floor's
                    // map; any other status removes the id from the selection.
                    if(c.getString(c.getColumnIndex("orh_status")).equals("SENT")) {

                        String order_table = c.getString(c.getColumnIndex("orh_table"));

                        Log.d("PCloudHighlight", "Table: " + order_table);




                        floor_plan_object this_myfloor_object = myfloor_plan_object.get(order_table);
                        // get returns null for tables on other floors, which are not in the map,
                        // so those orders highlight nothing.
                        if(this_myfloor_object !=  null){
                            this_myfloor_object.set_selection(true);
                        }



                    }else{



                        // This loop walks the cursor, not the list, so swapping the list mid-loop
                        // does not disturb it.
                        remove_array_item(order_doc_no);

                    }


                } while (c.moveToNext());
            }
        }
        c.close();


    }



    //--- REFRESH INFO ---
    public void display_info(){


        // The same comma join as in compute_table_selection; the result is shown and reused in
        // every IN clause below.
        String order_no_display = "";

        for (String this_order_id : selected_order_to_pay_list) {

            if(order_no_display.equals("")){
                order_no_display = this_order_id;
            }else{
                order_no_display = order_no_display + "," + this_order_id;
            }

        }
        textView_selected_order.setText(order_no_display);

        //--- DISPLAY/HIDE EDIT BUTTON ---
        if(multiple_selection){

            if(order_no_display.equals("")){

                frameLayoutObjectEditBar.setVisibility(View.GONE);

            }else{

                frameLayoutObjectEditBar.setVisibility(View.VISIBLE);

            }

        }


        //--- SPECIAL LOGIC TO CATER FOR SERVICE CHARGE SETTINGS ---
        boolean require_check_off_service_charge = false;

        if(set_gst.equals("YES")){

            if(set_gst_computation.equals("HEADER")&& set_service_charge_computation.equals("HEADER") ){

                require_check_off_service_charge = true;

            }

        }else{
            if(set_service_charge_computation.equals("HEADER") ){

                require_check_off_service_charge = true;

            }
        }


        boolean service_charge_header_off = false;

        if( require_check_off_service_charge ){


            //--- LOOP ORDER FOR ---
            int force_off_service_charge = 0;
            int no_force_off_service_charge = 0;

            // Matches the selected ids against orh_id, then looks up each order's table in
            // t_table.
            Cursor c_get_table = tranDB.rawQuery("select * from t_order_header " + " where orh_id  in (" + order_no_display + ") " +
                    "    " +
                    " ;  ", null);
            if (c_get_table != null && c_get_table.getCount() > 0) {
                c_get_table.moveToFirst();
                if (c_get_table != null) {
                    do {

                        String check_table_no = c_get_table.getString(c_get_table.getColumnIndex("orh_table"));

                        Cursor c_table_info = posDB.rawQuery("SELECT * FROM t_table "+
                                " where tbl_name = ?"+
                                " ", new String[]{String.valueOf(check_table_no)});
                        if (c_table_info != null && c_table_info.getCount() > 0) {
                            c_table_info.moveToFirst();
                            if (c_table_info != null) {

                                if( c_table_info.getString(c_table_info.getColumnIndex("tbl_off_header_service_charge")).equals("YES") ){

                                    force_off_service_charge++;

                                }else{

                                    no_force_off_service_charge++;

                                }

                            }
                        }
                        c_table_info.close();

                    }while (c_get_table.moveToNext());
                }
            }
            c_get_table.close();


            // Off only when every counted table has tbl_off_header_service_charge YES and at least
            // one was counted. Tables A (YES) and B (NO) give 1 and 1, so the charge stays; two
            // orders on A give 2 and 0, so it is off. Orders whose table has no t_table row count
            // toward neither.
            if( (no_force_off_service_charge <= 0 ) && (force_off_service_charge > 0 )){

                service_charge_header_off = true;

            }


        }
        //--- END OF LOGIC ---






        double final_amount = 0;
        double final_amount_rounded = 0;
        double before_rounded_diff = 0;

        double before_gst_amount = 0;
        double service_charge_amount  = 0;
        double service_charge_amount_view_only  = 0;
        double final_gst_amount = 0;

        // With nothing selected every amount stays 0, and selected_table_name and the service
        // charge label keep their earlier values.
        if (!order_no_display.equals("")){



            //--- CHECK TABLE SELECTION ---

            selected_table_name = "";

            if (multiple_selection) {
                // Multiple mode leaves selected_table_name empty and clears the customer label.
                textView_table_display.setText("Multiple");
                textView_customer_name.setText("");

            }else{

                Cursor c_order_table = tranDB.rawQuery("SELECT distinct orh_table as table_list " +
                        "  FROM t_order_header where orh_id in (" + order_no_display + ") " +
                        "  order by table_list " +
                        "", null);
                if(c_order_table != null && c_order_table.getCount() > 0 ){
                    c_order_table.moveToFirst();
                    if (c_order_table != null) {
                        do {

                            // Each distinct table overwrites the label and the name, so the last
                            // table in order wins. The customer name comes from that table's
                            // t_table row.
                            selected_table_name = String.valueOf(c_order_table.getString(c_order_table.getColumnIndex("table_list")));

                            textView_table_display.setText(selected_table_name);

                            textView_customer_name.setText("");


                            Cursor c_table_customer_name = posDB.rawQuery("SELECT * FROM t_table "+
                                    " where tbl_name = ?"+
                                    " ", new String[]{selected_table_name});
                            if (c_table_customer_name != null && c_table_customer_name.getCount() > 0) {
                                c_table_customer_name.moveToFirst();
                                if (c_table_customer_name != null) {
                                    do {

                                        textView_customer_name.setText( c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name")) );



                                    }while (c_table_customer_name.moveToNext());
                                }
                            }
                            c_table_customer_name.close();




                        }while (c_order_table.moveToNext());
                    }
                }
                c_order_table.close();

            }


            //--- COMPUTE TOTAL ---
            String Query =  "Select " +
                    " sum(ivi_total_service_charge) as service_charge_amount, " +
                    "  sum(ivi_total_before_gst)+0 as before_gst_amount, " +
                    "  sum(ivi_total_amount)+0 as total_amount, " +
                    "  sum(ivi_gst_amount)+0 as gst_amount " +
                    "  from t_invoice_item " +
                    " where ivi_order_id in (" + order_no_display + ") " +
                    "  and ivi_status = 'SENT' " +
                    " ; ";
            Cursor cursor = tranDB.rawQuery(Query, null);
            cursor.moveToFirst();
            if (cursor!= null) {



                if(set_gst.equals("YES")){


                    // HEADER: tax and service charge are worked out here from the pre-tax sum.
                    // With 50.00 before tax, 10 percent service charge and 6 percent GST this
                    // gives 5.00 and 3.00, a total of 58.00.
                    if(set_gst_computation.equals("HEADER")){


                        //-- GET GST LABEL--
                        textView_gst_amount_label.setText(set_tax_name);

                        before_gst_amount =  Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));

                        if(service_charge_header_off){
                            service_charge_amount = 0;
                        }else{
                            if(set_service_charge_computation.equals("HEADER")){

                                // A header service charge is a percentage of the pre-tax sum;
                                // otherwise the per-line charges are summed.
                                service_charge_amount = (set_service_charge_percentage/100f) * before_gst_amount;

                            }else{
                                service_charge_amount =  Double.valueOf(cursor.getDouble(cursor.getColumnIndex("service_charge_amount")));
                            }
                        }


                        // GST is taken on before_gst_amount alone, so the service charge is not
                        // included in the taxed amount here.
                        final_gst_amount =  (set_gst_percentage/100f) * before_gst_amount;
                        final_amount =  before_gst_amount + final_gst_amount + service_charge_amount;

                        // Rounds to the nearest 0.05. 12.37 × 20 = 247.4 → 247 → 12.35, and 12.38
                        // × 20 = 247.6 → 248 → 12.40.
                        final_amount_rounded =  Double.valueOf(Math.round(final_amount*20))/20;


                        Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));

                    }else{

                        //preference set to line level
                        //--- ORDER HEADER AMOUNT ---
                        if(service_charge_header_off){
                            service_charge_amount = 0;
                        }else{
                            // The per-line charge sum is read as text and parsed as a Float. It is
                            // shown, but the total here comes straight from ivi_total_amount and
                            // does not add it.
                            service_charge_amount =   Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                        }

                        final_gst_amount =   Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));

                        final_amount =  Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));


                        final_amount_rounded =  Double.valueOf(Math.round(final_amount*20))/20;
                        before_gst_amount = final_amount - final_gst_amount;

                    }

                    // In the GST branches the service charge label is set once here; the no-GST
                    // branches set it inside each case.
                    textView_service_charge_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(service_charge_amount))));



                }else{


                    //--- NO GST ---
                    before_gst_amount =  Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));


                    if(set_service_charge_computation.equals("HEADER")){


                        if(service_charge_header_off) {
                            service_charge_amount = 0;
                        }else{
                            service_charge_amount = (set_service_charge_percentage/100f) * before_gst_amount;
                        }

                        textView_service_charge_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(service_charge_amount))));

                    }else{

                        // A LINE service charge is only shown. It stays out of
                        // service_charge_amount, so it is not added to final_amount and the T2
                        // screen receives 0.00 for it.
                        service_charge_amount_view_only = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));

                        textView_service_charge_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(service_charge_amount_view_only))));

                    }




                    final_gst_amount = 0;

                    final_amount =  Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));

                    // With lines totalling 50.00 and a 10 percent header charge: 50.00 + 5.00 =
                    // 55.00, already a multiple of 0.05.
                    final_amount = final_amount + service_charge_amount;


                    final_amount_rounded =  Double.valueOf(Math.round(final_amount*20))/20;
                }





            }else{

                before_gst_amount = 0;
                service_charge_amount = 0;
                final_gst_amount = 0;
                final_amount = 0;
                final_amount_rounded = 0;

            }
            cursor.close();

            // Difference between the rounded and the exact total: 12.35 − 12.37 = −0.02.
            before_rounded_diff = roundTwoDecimals(final_amount_rounded - final_amount);


        }

        // Shows tax and the rounded total; both read 0.00 when nothing is selected.
        textView_gst_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(final_gst_amount))));

        textView_total_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(final_amount_rounded))));


        //--- TO ACCOMODATE PDISPLAY ---
        if (  ! set_pdisplay_address.equals("") ) {

            //BUILD THE SUMMARY TEXT
            pdisplay_summary = "<summary> " +
                    "<before_tax_total>"+String.format("%.2f",roundTwoDecimals(before_gst_amount))+"</before_tax_total> " +
                    "<tax>"+String.format("%.2f",roundTwoDecimals(final_gst_amount))+"</tax> " +
                    "<total>"+String.format("%.2f",roundTwoDecimals(final_amount_rounded))+"</total> " +
                    "<payment>0.00</payment> " +
                    "<change>0.00</change>" +
                    "</summary>";

        }


        //--- PROCESS SUMMI T2 ---
        if( set_sunmi_t2_vice_screen.equals("YES")){

            // Passes the four amounts as two-decimal strings plus the raw id list. The host
            // activity must be a MainActivity, or the cast throws.
            display_sunmi_t2_vice_screen_cart_list_by_order(String.format("%.2f",roundTwoDecimals(before_gst_amount)),
                    String.format("%.2f",roundTwoDecimals(service_charge_amount)),
                    String.format("%.2f",roundTwoDecimals(final_gst_amount)),
                    String.format("%.2f",roundTwoDecimals(final_amount_rounded)),
                    order_no_display
            );

        }

        // Called last, so pdisplay_summary is ready when display_cart builds the combined text.
        display_cart(order_no_display);



    }


    //--- DISPLAY CART ---
    public void display_cart(String order_no_display){

        // The item XML starts again from empty on each call.
        pdisplay_item = "";

        String temp_order_id = "";
        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();


        // Ordered by ivi_order_id so each order's lines arrive together; the temp_order_id check
        // below relies on this to show each order's header once.
        String Query =  "Select *  from t_invoice_item " +
                " where ivi_order_id in (" + order_no_display + ") " +
                "  and ivi_status = 'SENT' " +
                " order by ivi_order_id " +
                " ; ";
        Cursor c = tranDB.rawQuery(Query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    //---- PREPARE THE ADDITIONAL ITEM FIELD FOR DISPLAY ---


                    String crt_order_id = c.getString(c.getColumnIndex("ivi_order_id"));
                    String crt_id = c.getString(c.getColumnIndex("ivi_id"));
                    String crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                    String crt_code = c.getString(c.getColumnIndex("ivi_product_code"));
                    String crt_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                    String crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                    String crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                    String crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                    String crt_datetime = c.getString(c.getColumnIndex("created_date"));
                    String crt_unit_price = c.getString(c.getColumnIndex("ivi_price"));
                    String crt_service_charge = c.getString(c.getColumnIndex("ivi_total_service_charge"));

                    map = new HashMap<String, String>();

                    String order_remark = "";
                    // Only the first line of each order carries order_no_display; later lines get
                    // "", so MySimpleAdapter_Order_Item hides their header. This also means
                    // the order header is queried once per order, not once per line.
                    if (temp_order_id.equals(crt_order_id)) {

                        map.put("order_no_display", "" );


                    }else{

                        map.put("order_no_display", crt_order_id );

                        Cursor cursor_order_header = tranDB.rawQuery("select * from t_order_header   " +
                                " where orh_id = ? "
                                , new String[]{String.valueOf(crt_order_id)});

                        if (cursor_order_header != null) {
                            if (cursor_order_header.moveToFirst()) {


                                order_remark = "Device: " + cursor_order_header.getString(cursor_order_header.getColumnIndex("orh_device_id"));

                                if(  !cursor_order_header.getString(cursor_order_header.getColumnIndex("orh_user_name")).equals("") ){

                                    order_remark = order_remark + ", User: " + cursor_order_header.getString(cursor_order_header.getColumnIndex("orh_user_name"));

                                }


                            }
                            cursor_order_header.close();

                        }

                    }



                    map.put("order_id", crt_order_id );
                    map.put("id", crt_id );
                    map.put("code", crt_code);
                    map.put("name", crt_name);
                    map.put("barcode", crt_barcode);
                    // Quantity and unit are joined for display: 2 and PCS give 2 PCS.
                    map.put("quantity", crt_quantity + " "+crt_uom);
                    // Amounts are parsed as Float and formatted to two decimals, so 7.5 shows as
                    // 7.50; String.format follows the device locale.
                    map.put("amount", String.format("%.2f", Float.valueOf(crt_amount) )  );
                    map.put("unit_price", String.format("%.2f", Float.valueOf(crt_unit_price) )  );
                    map.put("service_charge", String.format("%.2f", Float.valueOf(crt_service_charge) )  );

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

                    // Joins the five printer and five Bluetooth printer fields with spaces. When
                    // all are empty the trimmed text is empty and no Printer(s) prefix is added.
                    String printer_list = printer1 + " " + printer2 + " " + printer3 + " " + printer4 + " " + printer5;
                    String printer_list1 = printer_list + " " + btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5;
                    if(!printer_list1.trim().equals("")){
                        printer_list1 = "Printer(s): " + printer_list1;
                    }

                    String this_addon_name = "";
                    Cursor c_cart_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                            " where ivd_ivi_id = ? "+
                            " ; "
                            , new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if ( c_cart_addon != null && c_cart_addon.getCount() > 0) {

                        c_cart_addon.moveToFirst();
                        if (c_cart_addon != null) {
                            do {

                                // Each add-on becomes its own line in the form " + name x
                                // quantity"; instructions below follow the form " * name".
                                this_addon_name = this_addon_name + " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_addon_name"))
                                        + " x " +  c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_quantity")) + "\n";




                            } while (c_cart_addon.moveToNext());

                        }

                    }
                    c_cart_addon.close();



                    String this_instruction_name = "";
                    Cursor c_cart_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction " +
                            " where  ivt_ivi_id = ? "+
                            " ; "
                            , new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {

                        c_cart_instruction.moveToFirst();
                        if (c_cart_instruction != null) {
                            do {

                                this_instruction_name = this_instruction_name + " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("ivt_instruction_name")) + "\n";


                            } while (c_cart_instruction.moveToNext());

                        }

                    }
                    c_cart_instruction.close();


                    String string_other = "";

                    // A line with a positive service charge gets an extra Include Service Charge
                    // line showing the raw float value.
                    if( c.getFloat(c.getColumnIndex("ivi_total_service_charge")) > 0   ){

                        string_other = string_other + this_addon_name + this_instruction_name + printer_list1 + "\nInclude Service Charge: " + String.valueOf(c.getFloat(c.getColumnIndex("ivi_total_service_charge")) );

                    }else{

                        string_other = string_other + this_addon_name + this_instruction_name + printer_list1;

                    }

                    // A non-empty line remark goes on its own line after everything else.
                    if( !c.getString(c.getColumnIndex("ivi_order_remark")).equals("") ){

                        string_other = string_other  + "\n" + c.getString(c.getColumnIndex("ivi_order_remark"));

                    }

                    map.put("other", string_other);


                    map.put("order_remark", order_remark);
                    map.put("order_datetime", crt_datetime);


                    mylist.add(map);

                    // Each line adds an item element with code, name, quantity with unit and a
                    // two-decimal amount; the values are inserted as they are.
                    pdisplay_item = pdisplay_item + "<item> <code>" + crt_code + "</code> <name>" + crt_name +
                            "</name> <quantity>" + crt_quantity + " "+crt_uom+"</quantity> <price>" +
                            String.format("%.2f", Float.valueOf(crt_amount) ) +
                            "</price></item>";

                    temp_order_id = crt_order_id;


                } while (c.moveToNext());
            }
        }
        c.close();




        // The from keys and the to view ids are paired by position, so both arrays must keep the
        // same length and order.
        MySimpleAdapter_Order_Item cartListAdapter = new MySimpleAdapter_Order_Item(
                getActivity()
                , mylist
                , R.layout.row_order_item
                , new String[] {"order_id", "order_no_display","order_datetime","order_remark","id","code","name","amount","quantity","other","unit_price","service_charge"}
                , new int[] {R.id.list_order_id, R.id.list_order_no_display, R.id.list_order_datetime, R.id.list_order_remark, R.id.list_pdt_id,R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark, R.id.list_pdt_unit_price, R.id.list_pdt_service_charge}

        );



        cartList.setAdapter(cartListAdapter);



        //--- TO ACCOMODATE PDISPLAY ---
        if ( ! set_pdisplay_address.equals("") )  {

            // Wraps the summary and items in a data element and sends them with a new
            // send_pdisplay_data task on every refresh.
            pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item + "</data>";


            mysend_pdisplay_data =  new send_pdisplay_data(getContext(), pdisplay_text);
            mysend_pdisplay_data.execute();



        }


        //--- PROCESS SUMMI VICE SCREEN ---
        display_sunmi_vice_screen_cart_list_by_order(order_no_display);



    }


    /**
     * Hands the amounts to MainActivity; getActivity() must be a MainActivity.
     */
    public void display_sunmi_t2_vice_screen_cart_list_by_order(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount, String order_no){

        ((MainActivity)getActivity()).SunmiT2_vice_screens_display_selected_order(before_tax_amount, service_charge_amount, tax_amount, total_amount, order_no);

    }






    //--- RENDER FLOOR PLAN ---
    public void render_floor_plan( String selected_floor){

        // Removes every child of the plan, including the customer labels and badges that
        // floor_plan_object.remove does not touch.
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();



        table_map = null;
        table_map = new HashMap<String, String>();

        // table_map always starts with one entry that maps the empty name to 0.
        table_map.put("", "0");

        // remove() runs after removeAllViews, so its removals find nothing left; the map is then
        // replaced with an empty one.
        for( Map.Entry<String,floor_plan_object> entry : myfloor_plan_object.entrySet()) {

            System.out.println("Key = "+ entry.getKey() + ", Value = " + entry.getValue());

            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();

        }



        current_selected_table_id = "";


        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<String, floor_plan_object>();

        // Only tables of the requested floor are loaded; their stored positions become layout
        // margins in pixels.
        Cursor c_table = posDB.rawQuery("SELECT * FROM t_table "+
                " where tbl_floor = ? "+
                "   ;" , new String[]{String.valueOf(selected_floor)});
        if (c_table != null && c_table.getCount() > 0) {
            c_table.moveToFirst();
            if (c_table != null) {
                do {

                    String table_id              = c_table.getString(c_table.getColumnIndex("tbl_id"));
                    String table_name            = c_table.getString(c_table.getColumnIndex("tbl_name"));
                    String table_customer_name   = c_table.getString(c_table.getColumnIndex("tbl_customer_name"));
                    String table_shape           = c_table.getString(c_table.getColumnIndex("tbl_shape"));

                    int position_x               = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                    int position_y               = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                    int table_width              = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                    int table_height             = c_table.getInt(c_table.getColumnIndex("tbl_height"));








                    //------ COUNT ORDERS WITH STATUS SENT FOR THIS TABLE ------
                    int this_badge_count = 0;

                    // COUNT always returns one row, so a table without SENT orders gets a badge
                    // count of 0.
                    Cursor c_order_count = tranDB.rawQuery("SELECT count(orh_id) as total_order" +
                            "   FROM t_order_header where orh_status ='SENT'  and orh_table = ? "+
                            " order by orh_id " +
                            "", new String[]{String.valueOf(table_name)});
                    if (c_order_count != null && c_order_count.getCount() > 0 ) {
                        c_order_count.moveToFirst();
                        if (c_order_count != null) {
                            this_badge_count = c_order_count.getInt(c_order_count.getColumnIndex("total_order"));
                        }
                    }
                    c_order_count.close();


                    String this_size = "";

                    // Only widths 150, 125 and 100 map to a size. Any other width leaves this_size
                    // empty, which matches none of DrawView's size branches, so its drawing
                    // dimensions stay 0.
                    if(  table_width  == 150 ){
                        this_size = "LARGE";
                    }
                    if(  table_width  == 125 ){
                        this_size = "MEDIUM";
                    }
                    if(  table_width  == 100 ){
                        this_size = "SMALL";
                    }
                    table_map.put( table_name, table_id);


                    floor_plan_object this_myfloor_plan_object;

                    this_myfloor_plan_object = new floor_plan_object();
                    // The table name is passed as both id and name, so object_id equals the map
                    // key that the click handlers look up.
                    this_myfloor_plan_object.setup( table_width,  table_height,  position_x,  position_y, table_name, table_name, table_shape, this_size, this_badge_count, table_customer_name);

                    //-- DEFAULT ---
                    this_myfloor_plan_object.changeSize(this_size);
                    // Tables with SENT orders are green and the rest DEFAULT; selection borders
                    // come later from compute_table_selection or from taps.
                    if(this_badge_count > 0){ //DEFAULT, GREEN, RED, YELLOW
                        this_myfloor_plan_object.changeColor("GREEN");
                    }else{
                        this_myfloor_plan_object.changeColor("DEFAULT");
                    }


                    myfloor_plan_object.put(table_name, this_myfloor_plan_object);




                } while (c_table.moveToNext());
            }
        }
        c_table.close();
        imageView_main.invalidate();

    }



    //--- REMOVE ARRAY ITEM ---
    public void remove_array_item(String remove_item){


        // Copies every id except remove_item into a new list, so all copies of that id go; an
        // absent id leaves the contents unchanged.
        List<String> new_array_list = new ArrayList<String>();

        for (String this_order_id : selected_order_to_pay_list) {

            if( this_order_id.equals(remove_item)){

                //---- NOTHING ---

            }else{

                new_array_list.add(this_order_id);

            }

        }


        //----- CLEAR THE GLOBAL ARRAY LIST -----
        selected_order_to_pay_list.clear();
        // The old list object is cleared before the swap, so any loop or reference still holding
        // it sees it empty; callers walk a copy or a cursor instead.
        selected_order_to_pay_list_header.clear();

        selected_order_to_pay_list = new_array_list;


    }








    /**
     * Draws one fixed filled rectangle from (20,56) to (200,112) with a shadow of radius 3,
     * whatever its own size.
     */
    private class Rectangle extends View {

        public Rectangle(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {



            int color_yellow = Color.parseColor("#F5AB35");

            int color_shadow = Color.parseColor("#33000000");


            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color_yellow);
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(3f, 0F, 0F, color_shadow);


            Rect rect = new Rect(20,56,200,112);

            canvas.drawRect(rect, paint);

        }
    }

    /**
     * Draws one table shape inside its view. The top-left corner is pushed in by object_adjust_x/y
     * and the bottom-right sits at object_width/height, so in a 150-pixel box each size is
     * centred: SMALL spans 50..100, MEDIUM 25..125 and LARGE 0..150 on each axis.
     */
    class DrawView extends AppCompatImageView {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * When true, onDraw paints a border in the selected colours before the normal fill.
         */
        boolean is_selected = false;

        /**
         * Top and bottom colours of the vertical gradient used for the table fill.
         */
        int object_color1;
        int object_color2;

        /**
         * How far the shape's top-left corner is moved in from object_x/object_y.
         */
        int object_adjust_x;
        int object_adjust_y;

        int object_width;
        int object_height;

        int object_x;
        int object_y;

        int color_yellow1 = Color.parseColor("#F5AB35");
        int color_yellow2 = Color.parseColor("#F39C12");

        int color_green1 = Color.parseColor("#2ECC71");
        int color_green2 = Color.parseColor("#16A085");


        int color_red1 = Color.parseColor("#F22613");
        int color_red2 = Color.parseColor("#CF000F");

        int color_default1 = Color.parseColor("#232526");
        int color_default2 = Color.parseColor("#414345");

        int color_black = Color.parseColor("#000000");
        int color_shadow = 0xcc000000;

        int object_color_selected1 = Color.parseColor("#F22613");
        int object_color_selected2 = Color.parseColor("#F22613");



        String object_shape;
        String object_name;
        String object_size;

        Canvas this_canvas;

        RectF rect;

        public DrawView(Context context) {
            super(context);




        }

        DrawView(Context context,  AttributeSet attrs) {
            super(context, attrs);
        }

        DrawView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Stores the shape data and sets the size fields the same way changeSize does, so the
         * width and height arguments have no effect. The colours reset to the DEFAULT pair.
         */
        public void setup_draw(int width, int height, int x, int y, String this_item_name, String this_shape, String this_size){

            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;
            object_x = x;
            object_y = y;

            if( this_size.equals("SMALL")){
                object_width = 100;
                object_height = 100;
                object_adjust_x = 50;
                object_adjust_y = 50;
            }
            if( this_size.equals("MEDIUM")){
                object_width = 125;
                object_height = 125;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }
            if( this_size.equals("LARGE")){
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


            // Set background
            paint.setStyle(Paint.Style.FILL);
            // This selected-colour gradient is drawn only for the outer shape when is_selected;
            // the unselected branch replaces the shader before drawing.
            paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));


            if( is_selected){
                if( object_shape.equals("SQUARE") ){

                    // Selected: first the whole shape in the selected colours, then the same shape
                    // inset by 6 pixels on each side in the normal colours, which leaves a 6-pixel
                    // ring.
                    rect = new RectF(object_x +  object_adjust_x , object_y +  object_adjust_y, object_x + object_width , object_y + object_height);

                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                }else{

                    rect = new RectF(object_x +  object_adjust_x , object_y +  object_adjust_y, object_x + object_width , object_y + object_height);
                    // Non-square shapes use corner radii of twice the box size, which round the
                    // rectangle fully into an oval or circle.
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);

                }
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));


                if( object_shape.equals("SQUARE") ){

                    rect = new RectF(object_x + 6 + object_adjust_x , object_y + 6 + object_adjust_y, object_x+ object_width -6, object_y+ object_height -6);

                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                }else{

                    rect = new RectF(object_x + 6 + object_adjust_x , object_y + 6 + object_adjust_y, object_x+ object_width -6, object_y+ object_height -6);
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);

                }
            }else{


                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if( object_shape.equals("SQUARE") ){

                    rect = new RectF(object_x +  object_adjust_x , object_y +  object_adjust_y, object_x + object_width , object_y + object_height);

                    this_canvas.drawRoundRect(rect, 3, 3, paint);

                }else{

                    rect = new RectF(object_x +  object_adjust_x , object_y +  object_adjust_y, object_x + object_width , object_y + object_height);
                    this_canvas.drawRoundRect(rect, object_height * 2, object_width * 2, paint);

                }
            }




            Log.d("FloorObject", "Finish Draw");




        }

        /**
         * Only flips the flag and asks for a redraw; floor_plan_object.set_selection keeps its own
         * flag in step.
         */
        public void set_selection_circle(boolean this_selection){


            is_selected = this_selection;

            invalidate();

        }

        public void changeShape(String this_shape){
            Log.d("FloorObject", "Change Shape2:"+this_shape);

            object_shape = this_shape;


            invalidate();

        }

        /**
         * Same size table as setup_draw, followed by a redraw.
         */
        public void changeSize(String this_size){

            object_size = this_size;

            if( object_size.equals("SMALL")){
                object_width = 100;
                object_height = 100;
                object_adjust_x = 50;
                object_adjust_y = 50;
            }
            if( object_size.equals("MEDIUM")){
                object_width = 125;
                object_height = 125;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }
            if( object_size.equals("LARGE")){
                object_width = 150;
                object_height = 150;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }



            invalidate();

        }

        /**
         * Unknown codes leave the colours unchanged but still trigger a redraw.
         */
        public void changeDrawColor(String color_code){

            //-- DEFAULT, GREEN, RED, YELLOW ---
            if( color_code.equals("DEFAULT") ){
                object_color1 = color_default1;
                object_color2 = color_default2;
            }
            if( color_code.equals("GREEN") ){
                object_color1 = color_green1;
                object_color2 = color_green2;
            }
            if( color_code.equals("RED") ){
                object_color1 = color_red1;
                object_color2 = color_red2;
            }
            if( color_code.equals("YELLOW") ){
                object_color1 = color_yellow1;
                object_color2 = color_yellow2;
            }
            invalidate();

        }


    }



    /**
     * Owns the views of one table on frameLayoutParent: a DrawView shape, a name label, a customer
     * label and, when orders exist, a badge. Its click handler edits selected_order_to_pay_list
     * and then calls display_info.
     */
    public class floor_plan_object {


        boolean is_selected = false;

        DrawView imageView;
        TextView textView;
        TextView textView_cus;
        TextView textView_counter;

        String object_id;
        String object_shape;
        String object_name;
        String object_customer_name;
        String object_size;
        int object_x;
        int object_y;
        int object_width;
        int object_height;


        /**
         * Declared with void, this is an ordinary method named like the class, not a constructor;
         * new floor_plan_object() uses the implicit no-argument constructor.
         */
        public void floor_plan_object(Context this_context ) {



        }


        /**
         * Must be called once before any other method, because it creates the views the other
         * methods use.
         */
        public void setup(int width, int height, int x, int y, String this_item_id, String this_item_name, String this_shape, String this_size, int badge_count, String customer_name) {

            object_x = x;
            object_y = y;
            object_width = width;
            object_height = height;


            // The box is always 150 by 150 whatever width and height say; DrawView sizes the shape
            // inside it from this_size.
            object_width = 150;
            object_height = 150;


            object_id = this_item_id;
            object_name = this_item_name;

            object_customer_name = customer_name;

            object_shape = this_shape;
            object_size = this_size;
            is_selected = false;

            //--- INITIAL CUSTOM --
            imageView = new DrawView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);
            // x and y are 0 because drawing is relative to the DrawView, which the layout margins
            // below place on the plan.
            imageView.setup_draw(object_width, object_height, 0, 0, object_name, object_shape, object_size);


            //--- Set the object layout ---
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(width, height);
            // The params were built with the passed width and height, but are resized to 150 by
            // 150 before use.
            params.leftMargin = object_x;
            params.topMargin = object_y;
            params.width = object_width;
            params.height = object_height;

            frameLayoutParent.addView(imageView, params);



            imageView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {




                    // Multiple mode toggles this table. Deselecting removes its SENT orders from
                    // the selection; selecting adds those not already in it, so no id is listed
                    // twice.
                    if(multiple_selection){


                        if ( is_selected){

                            //-- Deselect this table --
                            floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);
                            // The lookup by object_id returns this same object while the map is
                            // current.
                            this_myfloor_object.set_selection(false);




                            //-- Remove the selected order item to pay in array --

                            //-- find the order in the table --
                            Cursor c_order_list = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  and orh_table = ? "+
                                    " order by orh_id ", new String[]{String.valueOf(object_name)});
                            if ( c_order_list != null  && c_order_list.getCount() > 0 ) {
                                c_order_list.moveToFirst();
                                if (c_order_list != null) {
                                    do {

                                        //- only include order that is not processed --
                                        String order_id             = String.valueOf(c_order_list.getString(c_order_list.getColumnIndex("orh_id")));



                                        //-- remove the order of this table from the selection --
                                        if( selected_order_to_pay_list.contains(order_id)  ){


                                            // remove_array_item swaps in a new list; contains is
                                            // checked against whichever list is current on each
                                            // row.
                                            remove_array_item(order_id);

                                        }



                                    } while (c_order_list.moveToNext());
                                }
                            }
                            c_order_list.close();



                        }else{

                            //-- Select this table --
                            floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);

                            this_myfloor_object.set_selection(true);




                            //-- find the order in the table --
                            Cursor c_order_list = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  and orh_table = ? "+
                                    " order by orh_id ", new String[]{String.valueOf(object_name)});
                            if ( c_order_list != null  && c_order_list.getCount() > 0 ) {
                                c_order_list.moveToFirst();
                                if (c_order_list != null) {
                                    do {

                                        //- only include order that is not processed --
                                        String order_id             = String.valueOf(c_order_list.getString(c_order_list.getColumnIndex("orh_id")));


                                        if( ! selected_order_to_pay_list.contains(order_id)  ){

                                            selected_order_to_pay_list.add(order_id);

                                        }



                                    } while (c_order_list.moveToNext());
                                }
                            }
                            c_order_list.close();


                        }


                        frameLayoutObjectEditBar.setVisibility(View.VISIBLE); //ENABLE THE EDIT BAR



                    }else{



                        // Single mode: every table is deselected, this one is selected, and the
                        // selection is replaced with all SENT orders of this table.
                        for( Map.Entry<String,floor_plan_object> entry : myfloor_plan_object.entrySet()) {

                            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
                            this_myfloor_object.set_selection(false);

                        }




                        //-- Select this table only --
                        floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);
                        this_myfloor_object.set_selection(true);








                        current_selected_table_id = object_id;



                        //-- ONE TABLE SELECTION --
                        selected_table_name = String.valueOf(object_name);



                        textView_table_display.setText(selected_table_name);

                        //-- get the customer name based on the table name --
                        textView_customer_name.setText("");


                        Cursor c_table_customer_name = posDB.rawQuery("SELECT * FROM t_table "+
                                " where tbl_name = ?"+
                                " ", new String[]{selected_table_name});
                        if (c_table_customer_name != null && c_table_customer_name.getCount() > 0) {
                            c_table_customer_name.moveToFirst();
                            if (c_table_customer_name != null) {
                                do {

                                    // If several t_table rows share the name, the last row's
                                    // customer name is shown.
                                    textView_customer_name.setText( c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name")) );



                                }while (c_table_customer_name.moveToNext());
                            }
                        }
                        c_table_customer_name.close();




                        //-- Clear Exist Selected Order --
                        selected_order_to_pay_list.clear();



                        //-- find the order in the table --
                        Cursor c_order_list = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  and orh_table = ? "+
                                " order by orh_id ", new String[]{String.valueOf(object_name)});
                        if ( c_order_list != null  && c_order_list.getCount() > 0 ) {
                            c_order_list.moveToFirst();
                            if (c_order_list != null) {
                                do {

                                    //- only include order that is not processed --
                                    String order_id             = String.valueOf(c_order_list.getString(c_order_list.getColumnIndex("orh_id")));

                                    selected_order_to_pay_list.add(order_id);

                                } while (c_order_list.moveToNext());
                            }
                        }
                        c_order_list.close();





                    }

                    // Shown in both modes after a tap; display_info then hides it again in
                    // multiple mode if the selection ended up empty.
                    frameLayoutObjectEditBar.setVisibility(View.VISIBLE); //ENABLE THE EDIT BAR

                    // Recomputes the totals, table name and cart for the new selection.
                    display_info();

                }
            });




            // The name label covers the same 150 by 150 box, centred.
            textView = new TextView(getContext());

            textView.setText(this_item_name);
            textView.setGravity(Gravity.CENTER);
            textView.setWidth(width);
            textView.setHeight(height);

            frameLayoutParent.addView(textView, params);


            textView_cus = new TextView(getContext());

            textView_cus.setText( object_customer_name );
            textView_cus.setGravity(Gravity.CENTER);
            textView_cus.setWidth(width);
            textView_cus.setHeight(height);
            FrameLayout.LayoutParams params_customer =
                    new FrameLayout.LayoutParams(width, height);
            params_customer.leftMargin = object_x ;
            // The customer label uses the same box moved 20 pixels down, so it sits below the
            // table name.
            params_customer.topMargin = object_y + 20;
            params_customer.width = object_width;
            params_customer.height = object_height;
            textView_cus.setTextSize(6);
            textView_cus.setTextColor(Color.BLACK);            frameLayoutParent.addView(textView_cus, params_customer);


            // A badge appears only for tables with SENT orders, and the count is capped at 99.
            if(badge_count > 0){

                if( badge_count > 99){
                    badge_count = 99;
                }

                //--- DISPLAY THE BADGE COUNTER ---
                textView_counter = new TextView(getContext());

                textView_counter.setText(String.valueOf(badge_count));
                textView_counter.setGravity(Gravity.CENTER);
                textView_counter.setWidth(36);
                textView_counter.setHeight(36);
                textView_counter.setTextSize(10);
                textView_counter.setTextColor(Color.WHITE);
                textView_counter.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.badge_count));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textView_counter.setElevation(6f);
                }
                FrameLayout.LayoutParams params_badge = new FrameLayout.LayoutParams(width, height);

                if( object_shape.equals("ROUND")   ){

                    // ROUND tables put the badge on the circle's upper-right edge. For width 150,
                    // adjust = 75 / √2 ≈ 53, so the 36-pixel badge lands at left x+110, top y+4.
                    double adjust = (width - 75) / Math.sqrt(2);
                    int adjust_int = (int)adjust;

                    params_badge.leftMargin = object_x  + 75 - 18 + adjust_int;
                    params_badge.topMargin = object_y + 75 - 18 - adjust_int;
                    params_badge.width = 36;
                    params_badge.height = 36;

                }else{

                    // Other shapes put the badge near the upper-right corner: width 100 and height
                    // 100 give left x+80, top y+30.
                    params_badge.leftMargin = object_x  + (width - 20);
                    params_badge.topMargin = object_y  - 20 + (150-height)/1;

                    params_badge.width = 36;
                    params_badge.height = 36;

                }


                frameLayoutParent.addView(textView_counter, params_badge);


            }





        }


        /**
         * Keeps this object's flag and the DrawView's flag equal and redraws the shape.
         */
        public void set_selection(Boolean this_selection_status){

            is_selected = this_selection_status;
            imageView.set_selection_circle(is_selected);

        }


        public boolean get_selection(){

            return is_selected;

        }



        /**
         * Changes only the stored name and the label; the map key and object_id keep the old name.
         */
        public void changeName(String this_name){

            object_name = this_name;
            textView.setText(this_name);

        }

        public void changeIcon(Drawable icon_drawable){

        }

        public void changeShape(String this_shape){
            Log.d("FloorObject", "Change Shape:"+this_shape);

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
         * Each of the four known codes sets both labels' text to white; the shape colours come
         * from DrawView.changeDrawColor.
         */
        public void changeColor(String color_code){

            //-- DEFAULT, GREEN, RED, YELLOW ---
            imageView.changeDrawColor(color_code);

            int color_yellow1 = Color.parseColor("#F5AB35");
            int color_yellow2 = Color.parseColor("#26A65B");
            int color_red = Color.parseColor("#CF000F");
            int color_white = Color.parseColor("#FFFFFF");
            int color_black = Color.parseColor("#222222");


            if( color_code.equals("DEFAULT") ){

                textView.setTextColor(color_white);
                textView_cus.setTextColor(color_white);


            }
            if( color_code.equals("GREEN") ){

                textView.setTextColor(color_white);
                textView_cus.setTextColor(color_white);

            }
            if( color_code.equals("RED") ){

                textView.setTextColor(color_white);
                textView_cus.setTextColor(color_white);

            }
            if( color_code.equals("YELLOW") ){

                textView.setTextColor(color_white);
                textView_cus.setTextColor(color_white);

            }
        }




        /**
         * Removes only the shape and the name label; render_floor_plan's removeAllViews clears the
         * customer label and the badge.
         */
        public void remove(){

            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);

        }


    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the orientation to 1 for portrait, 2 for landscape and 0 otherwise.
     */
    public int getScreenOrientation()
    {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return 1;
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            return 2;
        } else {
            return 0;
        }
    }


    //--- DATABASE CHANGE ---
    public DatabaseChangedReceiver mReceiver = new DatabaseChangedReceiver() {

        @Override
        public void onReceive (Context context, Intent intent){


            if( posDB.isOpen() && tranDB.isOpen() ){

                render_floor_plan(current_selected_floor);
                compute_table_selection();


            }



        }
    };

    @Override
    public void onDestroy() {

        // Errors from unregistering are swallowed, for example when the receiver is not registered
        // at that moment.
        try{
            getContext().unregisterReceiver(mReceiver);
        }catch (Exception e) {

        }

        // Callbacks are stopped and the printer service unbound before the databases they use are
        // closed.
        disconnectSummiAIDLService();

        try{

            if( posDB.isOpen() ){
                posDB.close();
            }
            if( tranDB.isOpen() ){
                tranDB.close();
            }


        }catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK reloads every SENT order of selected_table_name into the selection and refreshes the
        // totals and cart; onResume redraws the table highlights.
        if (requestCode == NEW_ORDER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                Log.d("ResultReturnActivity", "jere1");


                //-- Clear Exist Selected Order --
                selected_order_to_pay_list.clear();



                //-- find the order in the table --
                Cursor c_order_list = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  and orh_table = ? "+
                        " order by orh_id ", new String[]{String.valueOf(selected_table_name)});
                if ( c_order_list != null  && c_order_list.getCount() > 0 ) {
                    c_order_list.moveToFirst();
                    if (c_order_list != null) {
                        do {

                            //- only include order that is not processed --
                            String order_id             = String.valueOf(c_order_list.getString(c_order_list.getColumnIndex("orh_id")));

                            selected_order_to_pay_list.add(order_id);

                        } while (c_order_list.moveToNext());
                    }
                }
                c_order_list.close();

                display_info();


                Log.d("ResultReturnActivity", "jere2");




            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the operation.
            } else if (resultCode == 8866) {



                final Intent act_open_entry = new Intent(getContext(), new_table_order.class);
                act_open_entry.putExtra("table_name", selected_table_name);
                startActivityForResult(act_open_entry, NEW_ORDER_REQUEST_CODE);



            }
        }

        if (requestCode == CUSTOMER_INPUT_CODE) {
            // Same reload as for a new order: the table's SENT orders replace the selection and
            // the totals are recomputed.
            if (resultCode == Activity.RESULT_OK) {

                Log.d("ResultReturnActivity", "jere1");


                //-- Clear Exist Selected Order --
                selected_order_to_pay_list.clear();



                //-- find the order in the table --
                Cursor c_order_list = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  and orh_table = ? "+
                        " order by orh_id ", new String[]{String.valueOf(selected_table_name)});
                if ( c_order_list != null  && c_order_list.getCount() > 0 ) {
                    c_order_list.moveToFirst();
                    if (c_order_list != null) {
                        do {

                            //- only include order that is not processed --
                            String order_id             = String.valueOf(c_order_list.getString(c_order_list.getColumnIndex("orh_id")));

                            selected_order_to_pay_list.add(order_id);

                        } while (c_order_list.moveToNext());
                    }
                }
                c_order_list.close();

                display_info();


                Log.d("ResultReturnActivity", "jere2");




            }
        }


    }

    @Override
    public void onResume() {
        // Redraws, re-marks and recomputes on every return to the screen, and registers mReceiver
        // again.
        super.onResume();

        render_floor_plan(current_selected_floor);
        compute_table_selection();
        display_info();

        getContext().registerReceiver( mReceiver, new IntentFilter(DatabaseChangedReceiver.ACTION_DATABASE_CHANGED) );
        plan_refresh = true;


    }


    @Override
    public void onPause() {
        // Only clears plan_refresh.
        super.onPause();
        plan_refresh = false;
    }


    /**
     * A SimpleAdapter that hides the order header grid on rows whose list_order_no_display text is
     * empty, which is every line after the first of an order.
     */
    public class MySimpleAdapter_Order_Item extends SimpleAdapter {


        public MySimpleAdapter_Order_Item(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView textview_order_display = (TextView) view.findViewById(R.id.list_order_no_display);

            GridLayout grid_layout_header = (GridLayout) view.findViewById(R.id.list_header);





            // Both branches set visibility because recycled rows keep their last state.
            if( textview_order_display.getText().toString().equals("") ){
                grid_layout_header.setVisibility(View.GONE);

            }else{


                grid_layout_header.setVisibility(View.VISIBLE);
            }


            return view;

        }

    }


    /**
     * Formats to two places with HALF_UP and parses the result back. Locale.US keeps the decimal
     * point as a dot so Double.valueOf can parse it on any device locale; 3.456 gives 3.46 and
     * 3.454 gives 3.45.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));

    }





//--- SUNMI AIDL SERVICE ---


    IWoyouService sunmi_service;




    /**
     * Starts the bind; sunmi_service is filled in later, asynchronously, by connService.
     */
    private void initAIDLService() {


        Log.d("AIDL", "initAIDLService()");

        connectSummiAIDLService();
    }




    /**
     * Does nothing until the service connection has delivered sunmi_service; the callback only
     * logs.
     */
    public void open_sunmi_drawer() {


        if (sunmi_service == null) {

            //---- DO NOTHING ---

        }else{


            Log.d("AIDL", "Run openDrawer 1");


            ICallback myICallback = new ICallback () {
                @Override
                public void onRunResult(boolean isSuccess, int code, String msg)
                        throws RemoteException {
                    Log.d("AIDL", "Run openDrawer");


                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            };
            try {
                sunmi_service.openDrawer(myICallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }



    }






//-- CONNECT SUNMI AIDL SERVICE ---

    public void connectSummiAIDLService() {

        // Targets the service by package and action, starts it, then binds with BIND_AUTO_CREATE
        // on the application context so the binding is not tied to this fragment's context.
        Intent intent = new Intent();

        intent.setPackage("woyou.aidlservice.jiuiv5");

        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");

        getContext().getApplicationContext().startService(intent);

        getContext().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);

    }

    public void disconnectSummiAIDLService() {
        // Unbinds only while sunmi_service is set, so after onServiceDisconnected has cleared it
        // no unbind is attempted.
        if (sunmi_service != null) {
            getContext().getApplicationContext().unbindService(connService);

            sunmi_service = null;

        }
    }

    /**
     * True only after onServiceConnected and before a disconnect or unbind.
     */
    public boolean isConnect() {
        return sunmi_service != null;
    }




    /**
     * Sets sunmi_service when the bind completes and clears it when the service goes away;
     * open_sunmi_drawer and disconnectSummiAIDLService both test it.
     */
    private ServiceConnection connService = new ServiceConnection() {




        @Override
        public void onServiceDisconnected(ComponentName name) {

            sunmi_service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // asInterface wraps the binder as an IWoyouService.
            sunmi_service = IWoyouService.Stub.asInterface(service);
        }
    };





    //--- DISPLAY TO SUMMI VICE SCREEN ---
    public void display_sunmi_vice_screen_cart_list_by_order(String order_no_display){


        // Sends the cart as JSON with title, head, list and KVPList keys, but only when
        // set_sunmi_vice_screen is YES.
        if(set_sunmi_vice_screen.equals("YES")){

            Log.d("PCloudDebug", "sendDSDInfo_test at MainActivity");



            // The send callbacks only log.
            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long packetId) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int errorCode, String message) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + message);
                }

                @Override
                public void onSendProcess(long current, long total) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");

                }
            };





            JSONObject json_data = new JSONObject();

            JSONObject json_header = new JSONObject();
            try {
                // The head names five columns param1 to param5, and each row below fills the same
                // keys.
                json_header.put("param1", "No." );
                json_header.put("param2", "Product" );
                json_header.put("param3", "Quantity" );
                json_header.put("param4", "Price" );
                json_header.put("param5", "Amount" );
            } catch (JSONException e) {
                e.printStackTrace();
            }


            JSONArray jsonArray_rows = new JSONArray();






            double total_amount = 0;
            String Query =  "Select *  from t_invoice_item " +
                    " where ivi_order_id in (" + order_no_display + ") " +
                    "  and ivi_status = 'SENT' " +
                    " order by ivi_order_id " +
                    " ; ";
            // The same SENT line query as in display_cart, so the second screen lists the same
            // lines.
            Cursor c = tranDB.rawQuery(Query, null);

            int crt_count = 0;
            int item_count = 0;
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                if (c != null) {
                    do {

                        crt_count = crt_count + 1;
                        // Total Item below shows crt_count, the number of lines, not the summed
                        // quantity.
                        item_count = item_count + c.getInt(c.getColumnIndex("ivi_quantity"));


                        String crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                        String crt_price = c.getString(c.getColumnIndex("ivi_price"));
                        String crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                        String crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                        String crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));



                        // The total is summed from line amounts only, without header tax or
                        // service charge: 4.50 + 3.20 = 7.70.
                        total_amount = total_amount + c.getDouble(c.getColumnIndex("ivi_total_amount"));





                        JSONObject json_this_row = new JSONObject();
                        try {
                            json_this_row.put("param1", crt_count);
                            json_this_row.put("param2", crt_name);
                            json_this_row.put("param3", crt_quantity + " " + crt_uom);
                            json_this_row.put("param4", crt_price );
                            json_this_row.put("param5", crt_amount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        jsonArray_rows.put(json_this_row);






                    } while (c.moveToNext());
                }
            }
            c.close();

            try {
                json_data.put("title", "Welcome to "+ set_company_name);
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

            //--- BOTTOM OBJECT ---
            JSONArray jsonArray_bottom_data_cols = new JSONArray();

            JSONObject json_bottom_data1 = new JSONObject();
            try {
                json_bottom_data1.put("name", "Total Item");
                json_bottom_data1.put("value", crt_count );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray_bottom_data_cols.put(json_bottom_data1);


            JSONObject json_bottom_data2 = new JSONObject();
            try {
                json_bottom_data2.put("name", "Total Amount");
                json_bottom_data2.put("value", String.format("%.2f",total_amount)  );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray_bottom_data_cols.put(json_bottom_data2);


            try {
                json_data.put("KVPList", jsonArray_bottom_data_cols );
            } catch (JSONException e) {
                e.printStackTrace();
            }




            //-- SEND TO DEVICE --
            String jsonStr = json_data.toString();
            Log.d("PCloudDebug", jsonStr);
            String dataJson;

            Gson gson = new Gson();
            Data data = new Data();
            data.dataModel = DataModel.TEXT;
            data.data = jsonStr;
            // Gson stores the JSON text as a string inside the Data object, so the receiver gets
            // JSON nested as a string under data.
            dataJson = gson.toJson(data);

            // Sent as a DATA packet addressed to the package named by
            // DSKernel.getDSDPackageName(). Nothing is sent when mDSKernel is null or not
            // connected.
            DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA).recPackName(DSKernel.getDSDPackageName()).data(dataJson).addCallback(myISendCallback).isReport(true).build();
            if (mDSKernel != null && mDSKernel.isConnected()) {
                mDSKernel.sendData(myDataPacket);
            }


        }



    }




    //-- SUNMI VICE SCREEN CONNECTION ---

    IConnectionCallback mConnCallback = new IConnectionCallback() {
        @Override
        public void onDisConnect() {

        }

        @Override
        public void onConnected(IConnectionCallback.ConnState connState) {

        }
    };



    DSKernel mDSKernel;

    /**
     * Each callback only logs which kind of incoming second-screen message arrived.
     */
    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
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






}
