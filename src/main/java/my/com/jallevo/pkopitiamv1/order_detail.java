/*
 * Shows one order, loaded from a local SQLite transaction database by its document number, and
 * lets staff edit items, reject items or the whole order, move the order to another table, and
 * reprint kitchen slips. onCreate reads the settings row, then display_data fills the header
 * labels and item list. display_data also sets the shared fields (order id, table, status) that
 * the click handlers, rejection code and reprint code all read, so it must run before any of them.
 * Rejections and table changes write straight to the database. They then rebuild the screen by
 * restarting this activity, or start reprints on a background thread, while item edits happen in a
 * separate editor activity. When a special password is configured, each protected action first
 * passes through a password dialog. Table choice uses a numeric keypad or a drawn floor plan,
 * chosen by the operation mode setting.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Expects the launching intent to carry an "orh_doc_no" extra. Without it, nothing is loaded and
 * the status string stays "", so none of the status-based hiding or editing applies.
 */
public class order_detail extends AppCompatActivity {

    ListView itemList;
    TextView forh_id, forh_doc_no, forh_reason, forh_device_id, forh_user_name, forh_status, forh_date, forh_discount, forh_service_charge, forh_before_gst, forh_gst, forh_total, forh_rounding, forh_total_rounded, forh_payment, forh_payment_mode, forh_change ;
    TextView forh_cus_code, forh_cus_name, forh_cus_address_billing, forh_cus_address_delivery;

    /**
     * Read by reprint_all_item when its background thread runs, to decide between a CHANGE_TABLE
     * slip and a status-based slip. Each caller sets it just before starting a reprint: true after
     * a table change, false after edits and rejections.
     */
    boolean is_change_table = false;
    String  this_time_stamp = "";
    /**
     * Primary key of the loaded header, set by display_data. reject_item and the table-change
     * updates match rows on it, while the other queries match on the document number.
     */
    String selected_orh_id = "";
    /**
     * Document number taken from the intent extra. It is the lookup key for the header and for
     * items through ivi_order_no, and it is passed to every print job.
     */
    String selected_orh_doc_no = "";
    /**
     * An empty value switches off every password prompt. Any other value must be matched exactly
     * by the typed text before edit, reject or table change actions run.
     */
    String set_special_password = "";
    String set_open_drawer = "";
    String set_gst;
    String set_gst_computation;
    /**
     * A percentage rather than a fraction: a stored 6 means 6%, and reject_item divides it by 100.
     */
    float set_gst_percentage = 0;
    /**
     * Table stored on the header when display_data last ran. Both table pickers start their
     * working choice from it.
     */
    String current_selected_table = "";
    /**
     * Header status such as SENT, REJECTED or POSTED. Item taps and long presses act only while it
     * is SENT, and the reprint code reads it to choose between REJECTED and RESEND slips.
     */
    String this_order_status = "";
    /**
     * ORDER_PROCESSING gives the keypad picker and TABLE_SERVICE gives the floor plan picker.
     * select_table shows nothing for any other value.
     */
    String set_operation_mode;
    String current_selected_floor = "";
    /**
     * Kept as a field so a table's click listener on the floor plan can close the picker after
     * saving the new table.
     */
    AlertDialog table_picker_alertD;
    /**
     * Maps table name to table id for the floor being shown. render_floor_plan rebuilds it and
     * seeds it with a "" to "0" entry.
     */
    Map<String,String> table_map = new HashMap<String,String>();
    /**
     * Maps table id to its drawn object on the current floor. render_floor_plan removes each
     * object's views before replacing the whole map.
     */
    Map<String,floor_plan_object> myfloor_plan_object = new HashMap<String,floor_plan_object>();
    ImageView imageView_main;
    private FrameLayout frameLayoutParent;
    String current_selected_table_id = "";
    /**
     * Working choice inside the table pickers. Digit buttons and floor plan taps update it, and
     * the confirm button writes it to the header.
     */
    String current_selected_table_name = "";
    TextView plan_selected_table_display;

    // Update Item
    String ivi_id_selected;

    /**
     * Holds settings, tables, floors and the reprint draft list. It is opened in onCreate, shared
     * by every handler on the UI thread, and closed in onDestroy.
     */
    SQLiteDatabase posDB;
    /**
     * Holds order headers, invoice items, add-ons and instructions. Its lifetime matches posDB.
     */
    SQLiteDatabase tranDB;

    String this_bt_printer_code = "";
    /**
     * Only the exact value "YES" makes edits, rejections and table changes reprint every item
     * automatically. Otherwise a saved edit opens the manual reprint selector, and rejections and
     * table changes print nothing.
     */
    String set_auto_reprint_amended_order = "";

    String set_sunmi_t2_vice_screen = "";

    // _Dual Screen Setup
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null; // for sending display to vice screen

    /**
     * Table name handed to CHANGE_TABLE slips as the previous table. display_data loads it from
     * the header, and reprint_all_item reassigns it after each table change job.
     */
    String old_table = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the settings must be read before display_data and the handlers,
        // because the handlers compare against the password, mode and reprint settings.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);

        // Keeps the screen awake while the order is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both databases are opened once here and shared. The background reprint in
        // reprint_all_item opens its own handle instead of using these.
        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        // Reads only the first row of t_setting. If the table has no rows, the setting fields keep
        // their initial values.
        Cursor cursor_setting  = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            set_open_drawer = cursor_setting.getString(cursor_setting.getColumnIndex("set_open_drawer"));
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
            set_operation_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_operation_mode"));
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            set_auto_reprint_amended_order = cursor_setting.getString(cursor_setting.getColumnIndex("set_auto_reprint_amended_order"));
        }
        cursor_setting.close();

        itemList = (ListView) findViewById(R.id.itemList);
        forh_doc_no = (TextView) findViewById(R.id.txt_orh_doc_no);
        forh_reason = (TextView) findViewById(R.id.txt_orh_reason);
        forh_device_id  = (TextView) findViewById(R.id.txt_orh_device_id);
        forh_user_name  = (TextView) findViewById(R.id.txt_orh_user_name);
        forh_status  = (TextView) findViewById(R.id.txt_orh_status);
        forh_date = (TextView) findViewById(R.id.txt_orh_date);

        forh_discount = (TextView) findViewById(R.id.txt_orh_discount);
        forh_service_charge = (TextView) findViewById(R.id.txt_orh_service_charge);
        forh_before_gst  = (TextView) findViewById(R.id.txt_orh_before_gst);
        forh_gst = (TextView) findViewById(R.id.txt_orh_gst);

        forh_total = (TextView) findViewById(R.id.txt_orh_total);
        forh_rounding  = (TextView) findViewById(R.id.txt_orh_rounding);
        forh_total_rounded = (TextView) findViewById(R.id.txt_orh_total_rounded);

        ImageButton button_change_table = (ImageButton)findViewById(R.id.btn_change_table);

        ImageButton button_delete = (ImageButton)findViewById(R.id.btn_transaction_delete);
        ImageButton button_print = (ImageButton)findViewById(R.id.btn_transaction_print);
        ImageButton button = (ImageButton)findViewById(R.id.btn_pdf);

        // The document number extra drives the rest of setup. display_data uses it to load the
        // header and sets this_order_status, which the visibility checks just below depend on.
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            selected_orh_doc_no = extras.getString("orh_doc_no");
            Log.d("Got Doc No: "," "+selected_orh_doc_no);

            display_data();

            // A rejected order cannot be rejected again but can still be reprinted. A posted order
            // allows neither action.
            if(this_order_status.equals("REJECTED")){
                button_delete.setVisibility(View.GONE);
            }

            if(this_order_status.equals("POSTED")){
                button_delete.setVisibility(View.GONE);
                button_print.setVisibility(View.GONE);
            }


        }

        // Tapping a row opens the item editor, but only while the order is SENT. The item id is
        // read back from the row's hidden id view, which display_data binds to the "id" key.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                ivi_id_selected  = txt.getText().toString();

                if(this_order_status.equals("SENT")){

                    // Checks that the tapped item is itself still SENT. An item already rejected
                    // returns no row, so the tap does nothing.
                    Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item   where  ivi_id = " + ivi_id_selected.toString() + "    and ivi_status = 'SENT' ;", null);
                    if (cursor_get_doc_item != null && cursor_get_doc_item.moveToFirst()) {
                        // With no password configured, the editor opens directly. Request code 1
                        // is what onActivityResult checks to start reprints after a save.
                        if (set_special_password.equals("")){
                            Intent act_open_entry = new Intent(view.getContext(), form_order_item.class);
                            act_open_entry.putExtra("ivi_id", ivi_id_selected.toString());
                            startActivityForResult(act_open_entry, 1);
                        } else {
                            access_special_module_item_edit(ivi_id_selected);
                        }
                    }
                    cursor_get_doc_item.close();

                }

            }
        };

        itemList.setOnItemClickListener(itemClickListener);

        // A long press starts rejection of a single item, under the same two SENT checks as a tap.
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view_sub, int pos, long id) {

                TextView txt = (TextView) view_sub.findViewById(R.id.list_pdt_id);
                ivi_id_selected  = txt.getText().toString();

                if(this_order_status.equals("SENT")){
                    Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item   where  ivi_id = " + ivi_id_selected.toString() + "  and ivi_status = 'SENT'  ;", null);
                    if (cursor_get_doc_item != null && cursor_get_doc_item.moveToFirst()) {

                        if (set_special_password.equals("")){
                            // No password configured: only a reason is asked for before rejecting.
                            reject_item_ask(ivi_id_selected);
                        } else {
                            access_special_module_item(ivi_id_selected);
                        }
                    }
                    cursor_get_doc_item.close();
                }

                // Returning true consumes the long press, so the normal click listener does not
                // also open the editor.
                return true;
            }
        });


        // Changing the table goes through the password prompt when a password is set, and
        // otherwise opens the picker straight away.
        button_change_table.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(set_special_password.equals("")){
                    select_table();
                } else {
                    access_special_module_change_table(v);
                }

            }

        });

        // Rejecting the whole order always needs a reason. It also needs the password when one is
        // configured.
        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(set_special_password.equals("")){
                    reject_order_ask();
                } else {
                    access_special_module(v);
                }

            }

        });

        // Reprint is never password protected. It opens the item selector for a partial reprint.
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                select_reprint_item();
            }

        });

        if(set_sunmi_t2_vice_screen.equals("YES")){
        }

    }// End Of Create




    /**
     * Handles only the editor started with request code 1. When the "result" extra is "SAVED", it
     * either reprints every item at once or lets the user choose items, depending on the auto
     * reprint setting. A cancelled result or any other value changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 1) {
            if(resultCode == RESULT_OK){
                if(data.getStringExtra("result").equals("SAVED")){
                    if (set_auto_reprint_amended_order.equals("YES")){
                        // Cleared so reprint_all_item prints RESEND or REJECTED slips, not a table
                        // change slip left over from an earlier table switch.
                        is_change_table = false;
                        reprint_all_item();
                    } else{
                        select_reprint_item();
                    }

                }


            }
        }
    }



    // _Dual Screen Setup
    private void initScreens() {
        // Needs at least two connected displays. It puts the customer display on index 1, and with
        // a single display customerDisplay stays null, so onDestroy skips releasing it.
        screenManager.init(this);
        // detect the number of connected displays
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            // display object for vice screen
            customerDisplay = new CustomerDisplay(this, displays[1]);
            // show customer screen
            if (customerDisplay != null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Reprints only the items ticked in the selector. It runs on AsyncTask's shared background
     * executor and reads the chosen item ids from the draft table. It then gathers the distinct
     * printers those items route to and sends one network job per network printer. Each Bluetooth
     * printer is printed to in turn. Every job receives the same comma list of item ids, so the
     * slip can be limited to those items.
     */
    public void reprint_item(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                //Get Selected Item(s) list to print - ivi_id ex: 1,2,3
                String selected_ivi_id_list = "";
                // Builds a comma list of ids from t_draft_select_reprint_item. For example, draft
                // rows 3, 7 and 9 give "3,7,9", and that list goes straight into the SQL IN clause
                // below.
                Cursor c_selected_item  = posDB.rawQuery("SELECT * " +
                        "    FROM t_draft_select_reprint_item      ", null);
                if (c_selected_item != null && c_selected_item.getCount() > 0) {
                    c_selected_item.moveToFirst();
                    if (c_selected_item != null) {
                        do {
                            if(selected_ivi_id_list.equals("")){
                                selected_ivi_id_list = c_selected_item.getString(c_selected_item.getColumnIndex("dri_ivi_id"));
                            } else {
                                selected_ivi_id_list = selected_ivi_id_list +  "," + c_selected_item.getString(c_selected_item.getColumnIndex("dri_ivi_id"));
                            }


                        }
                        while (c_selected_item.moveToNext());
                    }
                }
                c_selected_item.close();

                // With no ticked ids the IN clause would be empty, so the thread returns without
                // printing anything.
                if(selected_ivi_id_list.equals("")){
                    return;
                }

                // Network and Bluetooth printer codes are kept in separate lists because they are
                // printed through different classes.
                List<String> printer_code_list = new ArrayList<String>();
                List<String> bt_printer_code_list = new ArrayList<String>();

                Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no= ?   " +
                        " and ivi_id in (" + selected_ivi_id_list + ");", new String[]{String.valueOf(selected_orh_doc_no)});
                cursor_get_doc_item.moveToFirst();

                if (cursor_get_doc_item != null) {

                    do {

                        // get all printer name
                        Log.d("OrderReprint","Product: "+ cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_name")) );
                        // Each item can name up to five network printers. Empty slots are skipped
                        // and a code already in the list is not added again, so a printer shared
                        // by several items gets a single job. Example: item A routes to K1 and
                        // item B routes to K1 and K2, which gives the list K1, K2.
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")));
                        }

                        // Bluetooth printer slots follow the same rule: five per item, empty codes
                        // skipped, each code collected once.
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")));
                        }

                    }
                    while (cursor_get_doc_item.moveToNext());
                }
                cursor_get_doc_item.close();

                // A rejected order gets REJECTED slips and any other status gets RESEND slips.
                // this_order_status is read when the thread runs, not when reprint_item was
                // called.
                for (String this_printer_code : printer_code_list){

                    if(order_detail.this.this_order_status.equals("REJECTED")){
                        print_job_order_network Myprint_job_order_network = new print_job_order_network(getBaseContext(), String.valueOf(selected_orh_doc_no), this_printer_code, "REJECTED", selected_ivi_id_list);
                        Myprint_job_order_network.execute();
                    } else {
                        print_job_order_network Myprint_job_order_network = new print_job_order_network(getBaseContext(), String.valueOf(selected_orh_doc_no), this_printer_code, "RESEND",selected_ivi_id_list);
                        Myprint_job_order_network.execute();
                    }

                }

                // Bluetooth printers are handled one after another on this thread: open, print,
                // close. this_bt_printer_code ends up holding the last printer tried.
                for (String this_printer_code : bt_printer_code_list){
                    Log.d("PServer-Receiver", "BT Printer:" + this_printer_code );
                    this_bt_printer_code = this_printer_code;
                    print_job_order_bluetooth MyPrintJobOrderBluetooth= new print_job_order_bluetooth(getBaseContext(),this_bt_printer_code);
                    try {
                        Log.d("PServer-Receiver", "BT Printing Start" );
                        MyPrintJobOrderBluetooth.openBT();
                        Log.d("PServer-Receiver", "BT Printing OpenBT()" );
                        // The second argument "NO" is passed the same way for every reprint
                        // started from this screen.
                        if(order_detail.this.this_order_status.equals("REJECTED")) {
                            MyPrintJobOrderBluetooth.print(String.valueOf(selected_orh_doc_no), "NO", "REJECTED",selected_ivi_id_list);
                        } else {
                            MyPrintJobOrderBluetooth.print(String.valueOf(selected_orh_doc_no), "NO", "RESEND",selected_ivi_id_list);
                        }
                        Log.d("PServer-Receiver", "BT Printing print()" );
                        MyPrintJobOrderBluetooth.closeBT();
                        Log.d("PServer-Receiver", "BT Printing closeBT()" );
                    }
                    catch (IOException e) {
                        Log.d("PServer-Receiver", "BT Printer: error IOException" , e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d("PServer-Receiver", "BT Printer: error Exception", e);
                        e.printStackTrace();
                    }
                }



            }
        });


    }

    /**
     * Reprints every item of the order, whatever its item status, to every printer any item routes
     * to. It runs on a background thread with its own database handle, which it closes before
     * printing starts. is_change_table, this_order_status and old_table are read when the thread
     * runs, so callers set is_change_table right before calling.
     */
    public void reprint_all_item(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                List<String> printer_code_list = new ArrayList<String>();
                List<String> bt_printer_code_list = new ArrayList<String>();

                // A separate handle to the transaction database is opened here and closed once the
                // printer lists are built, leaving tranDB to the UI thread.
                SQLiteDatabase printDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);
                Cursor cursor_get_doc_item = printDB.rawQuery("select * from t_invoice_item    where ivi_order_no= ?   ;", new String[]{String.valueOf(selected_orh_doc_no)});
                cursor_get_doc_item.moveToFirst();

                if (cursor_get_doc_item != null) {

                    do {

                        // get all printer name
                        Log.d("OrderReprint","Product: "+ cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_name")) );
                        // Same dedupe rule as in reprint_item, over all items of the order rather
                        // than only the ticked ones: empty codes skipped, each printer collected
                        // once.
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")).isEmpty() && !printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")))){
                            printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")));
                        }

                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")));
                        }
                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")).isEmpty() && !bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")))){
                            bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")));
                        }

                    }
                    while (cursor_get_doc_item.moveToNext());
                }
                cursor_get_doc_item.close();
                printDB.close();

                for (String this_printer_code : printer_code_list){

                    // CHANGE_TABLE takes precedence over the REJECTED and RESEND choices. The old
                    // table is handed to the job before it runs, and old_table is then reassigned
                    // to current_selected_table.
                    if(is_change_table){
                        // An empty item list string means the job is not limited to chosen items
                        // and covers the whole order.
                        print_job_order_network Myprint_job_order_network = new print_job_order_network(getBaseContext(), String.valueOf(selected_orh_doc_no), this_printer_code, "CHANGE_TABLE","");
                        Myprint_job_order_network.set_old_table(old_table);
                        Myprint_job_order_network.execute();
                        old_table = current_selected_table;
                    } else if(order_detail.this.this_order_status.equals("REJECTED")){
                        print_job_order_network Myprint_job_order_network = new print_job_order_network(getBaseContext(), String.valueOf(selected_orh_doc_no), this_printer_code, "REJECTED","");
                        Myprint_job_order_network.execute();
                    } else {
                        print_job_order_network Myprint_job_order_network = new print_job_order_network(getBaseContext(), String.valueOf(selected_orh_doc_no), this_printer_code, "RESEND","");
                        Myprint_job_order_network.execute();
                    }

                }

                for (String this_printer_code : bt_printer_code_list){
                    Log.d("PServer-Receiver", "BT Printer:" + this_printer_code );
                    this_bt_printer_code = this_printer_code;
                    print_job_order_bluetooth MyPrintJobOrderBluetooth= new print_job_order_bluetooth(getBaseContext(),this_bt_printer_code);
                    try {
                        Log.d("PServer-Receiver", "BT Printing Start" );
                        MyPrintJobOrderBluetooth.openBT();
                        Log.d("PServer-Receiver", "BT Printing OpenBT()" );
                        // Same three-way choice as for network printers. set_old_table must come
                        // before print so the slip carries the previous table.
                        if(is_change_table){
                            MyPrintJobOrderBluetooth.set_old_table(old_table);
                            MyPrintJobOrderBluetooth.print(String.valueOf(selected_orh_doc_no), "NO", "CHANGE_TABLE","");
                            old_table = current_selected_table;
                        } else if(order_detail.this.this_order_status.equals("REJECTED")) {
                            MyPrintJobOrderBluetooth.print(String.valueOf(selected_orh_doc_no), "NO", "REJECTED","");
                        } else {
                            MyPrintJobOrderBluetooth.print(String.valueOf(selected_orh_doc_no), "NO", "RESEND","");
                        }
                        Log.d("PServer-Receiver", "BT Printing print()" );
                        MyPrintJobOrderBluetooth.closeBT();
                        Log.d("PServer-Receiver", "BT Printing closeBT()" );
                    }
                    catch (IOException e) {
                        Log.d("PServer-Receiver", "BT Printer: error IOException" , e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.d("PServer-Receiver", "BT Printer: error Exception", e);
                        e.printStackTrace();
                    }
                }



            }
        });


    }


    /**
     * Loads the header by document number, fills the labels and rebuilds the item list. It also
     * sets selected_orh_id, current_selected_table, old_table and this_order_status, which the
     * reject, edit, table and reprint code read. It runs from onCreate before the visibility
     * checks and again on every onResume, so changes made in the item editor show up. An unknown
     * document number leaves the labels and those fields as they were.
     */
    public void display_data(){

        Cursor cursor = tranDB.rawQuery("select * from t_order_header where orh_doc_no = ? ", new String[]{String.valueOf(selected_orh_doc_no)});
        if (cursor != null && cursor.moveToFirst()) {
            selected_orh_id = cursor.getString(cursor.getColumnIndex("orh_id"));
            current_selected_table  = cursor.getString(cursor.getColumnIndex("orh_table"));
            // Set Old table
            old_table = cursor.getString(cursor.getColumnIndex("orh_table"));

            forh_doc_no.setText("Order#: " + cursor.getString(cursor.getColumnIndex("orh_doc_no")));

            forh_device_id.setText(cursor.getString(cursor.getColumnIndex("orh_device_id")));
            forh_user_name.setText(cursor.getString(cursor.getColumnIndex("orh_user_name")));
            forh_status.setText(cursor.getString(cursor.getColumnIndex("orh_status")));
            // Status copy read by the tap handlers and by both reprint methods.
            this_order_status = cursor.getString(cursor.getColumnIndex("orh_status"));
            forh_date.setText(cursor.getString(cursor.getColumnIndex("orh_date")));

            // Amounts are read as float and formatted with two decimals using the default locale,
            // so a stored 5.5 shows as 5.50.
            forh_discount.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_discount_total"))));
            forh_service_charge.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_service_charge_total"))));
            forh_before_gst.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_total_before_gst"))));
            forh_gst.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_gst_amount"))));

            forh_total.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_total_amount"))));
            forh_rounding.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_rounding_amount"))));
            forh_total_rounded.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("orh_total_amount_rounded"))));

            // An empty reason hides the reason line. A reason is stored when the order is
            // rejected.
            String reason  = cursor.getString(cursor.getColumnIndex("orh_reason"));
            if(reason.equals("")){
                forh_reason.setVisibility(View.GONE);
            } else {
                forh_reason.setText(cursor.getString(cursor.getColumnIndex("orh_reason")));
            }

            final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map;


            // Lists every item of the order, rejected ones included. The status column of the row
            // layout shows which are still live.
            Cursor c  = tranDB.rawQuery("SELECT * FROM t_invoice_item    where ivi_order_no = ?  ", new String[]{String.valueOf(selected_orh_doc_no)});
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                if (c != null) {
                    do {

                        String ivi_id = c.getString(c.getColumnIndex("ivi_id"));
                        String ivi_name = c.getString(c.getColumnIndex("ivi_product_name"));
                        String ivi_code = c.getString(c.getColumnIndex("ivi_product_code"));
                        String ivi_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                        String ivi_quantity  = c.getString(c.getColumnIndex("ivi_quantity"));
                        String ivi_uom  = c.getString(c.getColumnIndex("ivi_uom"));
                        String ivi_amount  = c.getString(c.getColumnIndex("ivi_total_amount"));
                        String ivi_status  = c.getString(c.getColumnIndex("ivi_status"));
                        String ivi_unit_price  = c.getString(c.getColumnIndex("ivi_price"));
                        String ivi_service_charge  = c.getString(c.getColumnIndex("ivi_total_service_charge"));

                        map = new HashMap<String, String>();
                        map.put("id", ivi_id);
                        map.put("code", ivi_code);
                        map.put("name", ivi_name);
                        // Quantity and unit are shown together, so "2" and "PCS" become "2 PCS".
                        map.put("quantity", ivi_quantity + " " + ivi_uom );
                        // The amount, price and service charge columns are parsed with
                        // Float.valueOf before formatting. A value that is not a number makes that
                        // call throw NumberFormatException.
                        map.put("amount", String.format("%.2f",Float.valueOf(ivi_amount)) );
                        map.put("status", ivi_status);
                        map.put("unit_price", String.format("%.2f",Float.valueOf(ivi_unit_price)) );
                        map.put("service_charge", String.format("%.2f",Float.valueOf(ivi_service_charge)) );

                        String printer1  = c.getString(c.getColumnIndex("ivi_printer1"));
                        String printer2  = c.getString(c.getColumnIndex("ivi_printer2"));
                        String printer3  = c.getString(c.getColumnIndex("ivi_printer3"));
                        String printer4  = c.getString(c.getColumnIndex("ivi_printer4"));
                        String printer5  = c.getString(c.getColumnIndex("ivi_printer5"));

                        String btprinter1  = c.getString(c.getColumnIndex("ivi_bt_printer1"));
                        String btprinter2  = c.getString(c.getColumnIndex("ivi_bt_printer2"));
                        String btprinter3  = c.getString(c.getColumnIndex("ivi_bt_printer3"));
                        String btprinter4  = c.getString(c.getColumnIndex("ivi_bt_printer4"));
                        String btprinter5  = c.getString(c.getColumnIndex("ivi_bt_printer5"));

                        // Joins all ten printer codes with single spaces, so empty codes leave
                        // only spaces. That is why trim is used to tell whether any printer is
                        // set. Example: only K1 set gives "Printer(s): K1" followed by the
                        // spacing, while no codes at all give no prefix.
                        String printer_list = printer1 + " " +  printer2 + " " + printer3 + " " + printer4 + " " + printer5 ;
                        printer_list = printer_list + " " +  btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5 ;

                        if(!printer_list.trim().equals("")){
                            printer_list = "Printer(s): " + printer_list;
                        }


                        // Each add-on becomes a line like " + Cheese x 2" and each instruction a
                        // line like " * Less sugar". Both blocks go before the printer list in the
                        // row's extra text. This means two extra queries for every item row.
                        String this_addon_name = "";
                        Cursor c_cart_addon  = tranDB.rawQuery("select * from t_invoice_item_addon where ivd_ivi_id = '" + ivi_id+ "' ; ", null);
                        if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                            c_cart_addon.moveToFirst();
                            if (c_cart_addon != null) {
                                do {
                                    this_addon_name = this_addon_name + " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_addon_name")) + " x " + c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_quantity")) + "\n" ;
                                }
                                while (c_cart_addon.moveToNext());
                            }
                        }
                        c_cart_addon.close();

                        String this_instruction_name = "";
                        Cursor c_cart_instruction  = tranDB.rawQuery("select * from t_invoice_item_instruction where  ivt_ivi_id = '" + ivi_id+ "' ; ", null);
                        if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {
                            c_cart_instruction.moveToFirst();
                            if (c_cart_instruction != null) {
                                do {
                                    this_instruction_name = this_instruction_name + " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("ivt_instruction_name"))  + "\n";
                                }
                                while (c_cart_instruction.moveToNext());
                            }
                        }
                        c_cart_instruction.close();

                        // Add-ons first, then instructions, then printers, all in the single
                        // "other" column of the row.
                        map.put("other", this_addon_name + this_instruction_name + printer_list);

                        mylist.add(map);


                    }
                    while (c.moveToNext());
                }
            }

            c.close();


            // The keys map one to one, in order, to the row_invoice_item views. The id column is
            // the one the tap handlers read back as the item id.
            SimpleAdapter itemListAdapter = new SimpleAdapter(this,mylist,R.layout.row_invoice_item,
                    new String[] {"id", "code","name","amount","quantity","other","status","unit_price","service_charge"},
                    new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_other, R.id.list_status,R.id.list_pdt_unit_price, R.id.list_pdt_service_charge });

            itemList.setAdapter(itemListAdapter);

        }
        cursor.close();

    }



    /**
     * Password gate for changing the table. The typed value must equal set_special_password
     * exactly: a match opens select_table, a mismatch shows a toast, and empty input does nothing.
     */
    public void access_special_module_change_table(View view) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptPassword = layoutInflaterAndroid.inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                .setTitle("Change Table")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                                // The dialog's own views are found through the DialogInterface,
                                // because the password field lives in the inflated prompt layout.
                                Dialog dlg = (Dialog) dialogInterface;
                                EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                                if(etxtPassword.getText().toString().length()>0){
                                    String input_pwd  = etxtPassword.getText().toString();
                                    // The standard AlertDialog button closes the dialog after this
                                    // handler returns, so after a wrong password the user must tap
                                    // the change table button again to retry.
                                    if (input_pwd.equals(set_special_password)){
                                        dlg.dismiss();
                                        select_table();

                                    } else{
                                        Toast toast = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();

                                    }
                                }


                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        myAdminDialogBox.show();
        // Button colours are set after show because AlertDialog creates its buttons only when the
        // dialog is shown; getButton returns null before that.
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Password gate for the item editor. On a match it starts form_order_item with request code 1
     * for ivi_id_selected, the row last tapped, so a save then triggers the reprint handling in
     * onActivityResult.
     */
    public void access_special_module_item_edit(String item_id) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptPassword = layoutInflaterAndroid.inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                .setTitle("Edit Item")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                                Dialog dlg = (Dialog) dialogInterface;
                                EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                                if(etxtPassword.getText().toString().length()>0){
                                    String input_pwd  = etxtPassword.getText().toString();
                                    if (input_pwd.equals(set_special_password)){
                                        dlg.dismiss();
                                        Intent act_open_entry = new Intent(getApplicationContext(), form_order_item.class);
                                        act_open_entry.putExtra("ivi_id", ivi_id_selected.toString());
                                        startActivityForResult(act_open_entry, 1);
                                    } else{
                                        Toast toast = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();

                                    }
                                }


                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        myAdminDialogBox.show();
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Password and reason gate for rejecting a single item. An empty password, a wrong one, or a
     * correct one with an empty reason each show a toast and write nothing. Only a correct
     * password together with a reason reaches reject_item for the row last tapped.
     */
    public void access_special_module_item(String item_id) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptPassword = layoutInflaterAndroid.inflate(R.layout.prompt_special_password_and_reason, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                .setTitle("Reject Item")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton(
                        "Reject Item",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                                Dialog dlg = (Dialog) dialogInterface;
                                EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                                EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);
                                if(etxtPassword.getText().toString().length()>0){
                                    String input_pwd  = etxtPassword.getText().toString();
                                    if (input_pwd.equals(set_special_password)){

                                        // The reason is checked only after the password matches,
                                        // so a wrong password never reports a missing reason.
                                        if(etxtReason.getText().toString().equals("")){
                                            Toast toast = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 10);
                                            toast.show();
                                        }else{
                                            dlg.dismiss();
                                            reject_item(ivi_id_selected, etxtReason.getText().toString());
                                        }

                                    } else{
                                        Toast toast = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();

                                    }
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Password is empty", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 10);
                                    toast.show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        myAdminDialogBox.show();
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Password and reason gate for rejecting the whole order, with the same checks and toasts as
     * the single item gate. Success calls reject_order with the typed reason.
     */
    public void access_special_module(View view) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View promptPassword = layoutInflaterAndroid.inflate(R.layout.prompt_special_password_and_reason, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                .setTitle("Reject Order")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton(
                        "Reject Order",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                                Dialog dlg = (Dialog) dialogInterface;
                                EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                                EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);
                                if(etxtPassword.getText().toString().length()>0){
                                    String input_pwd  = etxtPassword.getText().toString();
                                    if (input_pwd.equals(set_special_password)){
                                        if(etxtReason.getText().toString().equals("")){
                                            Toast toast = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 10);
                                            toast.show();
                                        }else{
                                            dlg.dismiss();
                                            reject_order(etxtReason.getText().toString());
                                        }

                                    } else{
                                        Toast toast = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();

                                    }
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Password is empty", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 10);
                                    toast.show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        myAdminDialogBox.show();
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Reason-only prompt used when no password is configured. A nonempty reason rejects the whole
     * order. It inflates the reason layout and reads only the reason field.
     */
    public void reject_order_ask(){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.prompt_delete_reason, null);

        // Creating AlertDialog
        AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(this)
                .setTitle("Reject Order")
                .setMessage("Enter your reason to proceed ?")
                .setView(promptView)
                .setPositiveButton("Reject Order", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        Dialog dlg = (Dialog) dialog;
                        EditText text = (EditText) dlg.findViewById(R.id.special_password);
                        EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);

                        if(etxtReason.getText().toString().equals("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{
                            // reject_order starts a new copy of this screen and finishes this one,
                            // so dismissing afterwards only closes the dialog of the finishing
                            // activity.
                            reject_order(etxtReason.getText().toString());
                            dialog.dismiss();
                        }




                    }
                })
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        delete_confirmation_DialogBox.show();
        delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Marks the header and its items REJECTED with the given reason, then opens a new copy of this
     * screen for the same document and finishes the current one, so the new instance reloads the
     * changed data. this_order_status is set before the optional reprint, so the background thread
     * prints REJECTED slips.
     */
    public void reject_order(String reject_reason){

        // The reason is bound as a parameter, so quotes in the typed text are stored as typed.
        tranDB.execSQL("update   t_order_header" +
                "  set orh_status = 'REJECTED'," +
                "      orh_reason = ?" +
                "  where orh_doc_no = ?  ;", new Object[]{reject_reason, selected_orh_doc_no});

        tranDB.execSQL("update   t_invoice_item" +
                "  set ivi_status = 'REJECTED' ," +
                "       ivi_reason = ?" +
                "  where ivi_order_id = ?  ;", new Object[]{reject_reason, selected_orh_doc_no});

        Intent act_open_refresh = new Intent(order_detail.this, order_detail.class);
        act_open_refresh.putExtra("orh_doc_no", selected_orh_doc_no);
        startActivity(act_open_refresh);

        // Set before reprint_all_item runs, because that thread reads the status to choose
        // REJECTED slips.
        this_order_status = "REJECTED";

        if (set_auto_reprint_amended_order.equals("YES")){
            is_change_table = false;
            reprint_all_item();
        }

        // The queued reprint uses its own database handle, so closing posDB and tranDB in
        // onDestroy does not cut it off.
        finish();

    }

    /**
     * Reason-only prompt for rejecting one item when no password is set. It acts on
     * ivi_id_selected, the row that was long pressed.
     */
    public void reject_item_ask(String item_id){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.prompt_delete_reason, null);

        // Creating AlertDialog
        AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(this)
                .setTitle("Reject Item")
                .setMessage("Enter reason to proceed?")
                .setView(promptView)
                .setPositiveButton("Reject Item", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        Dialog dlg = (Dialog) dialog;
                        EditText text = (EditText) dlg.findViewById(R.id.special_password);
                        EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);

                        if(etxtReason.getText().toString().equals("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{
                            dialog.dismiss();
                            reject_item(ivi_id_selected, etxtReason.getText().toString());
                        }



                    }
                })
                .setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        delete_confirmation_DialogBox.show();
        delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Rejects one item, the row in ivi_id_selected, then recomputes the header totals from the
     * items still SENT or POSTED, so the rejected item drops out of every sum. If nothing of value
     * remains, the whole order is rejected too. Finally it may reprint and reopens this screen.
     */
    public void reject_item(String item_id,  String reason){
        tranDB.execSQL("update     t_invoice_item" +
                "   set ivi_status = 'REJECTED',     " +
                "   ivi_reason = ?" +
                "   where ivi_id  ='" + ivi_id_selected + "'  ;", new Object[]{reason}
        );


        // Update Order Header totals
        double before_gst_amount = 0.00;
        double final_amount = 0.00;
        double final_amount_rounded = 0.00;
        double final_gst_amount = 0.00;

        // Sums the live items of this order by orh_id. Rejected items are excluded by the status
        // filter.
        String Query = "Select sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount ,  sum(ivi_gst_amount) as gst_amount,   sum(ivi_total_amount) as total_amount  from t_invoice_item  where ivi_order_id = '" + selected_orh_id + "'  and (ivi_status = 'SENT' or ivi_status = 'POSTED') ; ";
        Cursor cursor = tranDB.rawQuery(Query, null);
        if (cursor != null && cursor.moveToFirst()) {
            // There are three ways to get the totals. With GST off, the summed totals are used
            // with zero GST. With GST on and HEADER computation, GST is recomputed once on the
            // summed pre-GST amount. Any other computation keeps the per-item GST sums. HEADER
            // example: 100.00 before GST at 6 gives GST 6.00 and a total of 106.00.
            if(set_gst.equals("YES")) {
                if (set_gst_computation.equals("HEADER")){
                    // Reset GST Amount
                    before_gst_amount = cursor.getDouble(cursor.getColumnIndex("before_gst_amount"));
                    final_gst_amount = before_gst_amount * (set_gst_percentage / 100);
                    final_amount = before_gst_amount + final_gst_amount;
                    // Rounds to the nearest 0.05. For 12.37: 12.37 × 20 = 247.4, Math.round gives
                    // 247, and 247 / 20 = 12.35.
                    final_amount_rounded = (double) (Math.round(final_amount * 20)) / 20 ;
                    Log.d("Checkout","Final Amount:"+String.valueOf(final_amount));
                } else{
                    before_gst_amount = cursor.getDouble(cursor.getColumnIndex("before_gst_amount"));
                    final_gst_amount = cursor.getDouble(cursor.getColumnIndex("gst_amount"));
                    final_amount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                    final_amount_rounded = (double) (Math.round(final_amount * 20)) / 20 ;
                }
            } else {
                before_gst_amount = cursor.getDouble(cursor.getColumnIndex("before_gst_amount"));
                final_gst_amount = 0.00;
                final_amount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                final_amount_rounded = (double) (Math.round(final_amount * 20)) / 20 ;
            }
        }
        cursor.close();
        // Rounding is the signed adjustment, cleaned of floating point noise: 12.35 − 12.37 gives
        // about −0.02 and is stored as −0.02. With no live items the sums are NULL, getDouble
        // reads them as 0, and every total including the rounding becomes 0.
        double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

        // Totals are written only while the header is still SENT, so a posted or rejected header
        // keeps its stored figures.
        tranDB.execSQL("update t_order_header set " +
                "   orh_discount_total = '0.00', " +
                "   orh_total_before_gst = '" + String.valueOf(before_gst_amount) + "', " +
                "   orh_gst_amount= '" + String.valueOf(final_gst_amount) + "', " +
                "   orh_total_amount= '" + String.valueOf(final_amount) + "', " +
                "   orh_rounding_amount= '" + String.valueOf(rounding) + "', " +
                "   orh_total_amount_rounded = '" + String.valueOf(final_amount_rounded) + "', " +
                "   modified_date  = '" + this_time_stamp + "' " +
                "   where orh_id = '" + selected_orh_id  + "' and orh_status = 'SENT'  ;");

        // Any total of exactly 0 triggers this, for example when the last live item was just
        // rejected. The order is then rejected with the same reason, and this_order_status is
        // updated so the reprint below prints REJECTED slips.
        if(final_amount == 0.00){
            tranDB.execSQL("update t_order_header set " +
                    "   orh_status = 'REJECTED', " +
                    "    orh_reason = ?,"+
                    "    modified_date  = '" + this_time_stamp + "' " +
                    "   where orh_id = '" + selected_orh_id  + "' and orh_status = 'SENT'  ;", new Object[]{reason});

            this_order_status = "REJECTED";
        }

        if (set_auto_reprint_amended_order.equals("YES")){
            is_change_table = false;
            reprint_all_item();
        }

        // Opens a new copy of this screen for the same document and ends this one, so the list and
        // totals reload from the database.
        Intent act_open_refresh = new Intent(order_detail.this, order_detail.class);
        act_open_refresh.putExtra("orh_doc_no", selected_orh_doc_no);
        startActivity(act_open_refresh);

        finish();


    }

    /**
     * Opens the table picker for the current operation mode. Both pickers start from the stored
     * table and track the choice in current_selected_table_name. The header changes only when the
     * user confirms in the keypad picker or taps a table on the floor plan.
     */
    public void select_table(){

        if(set_operation_mode.equals("ORDER_PROCESSING")){

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.prompt_select_table, null);

            // create alert dialog
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Set the inflated layout view object to the AlertDialog builder.
            alertDialogBuilder.setView(promptView);

            // Set Title
            TextView title = promptView.findViewById(R.id.textView_title1);
            title.setText("Select Table");

            // Seeds the working choice with the stored table, so confirming without typing keeps
            // the current table.
            current_selected_table_name = current_selected_table;

            final TextView selected_table = (TextView)promptView.findViewById(R.id.selected_table);
            selected_table.setText(current_selected_table);

            Button button_1 = (Button)promptView.findViewById(R.id.button_1);
            Button button_2 = (Button)promptView.findViewById(R.id.button_2);
            Button button_3 = (Button)promptView.findViewById(R.id.button_3);
            Button button_4 = (Button)promptView.findViewById(R.id.button_4);
            Button button_5 = (Button)promptView.findViewById(R.id.button_5);
            Button button_6 = (Button)promptView.findViewById(R.id.button_6);
            Button button_7 = (Button)promptView.findViewById(R.id.button_7);
            Button button_8 = (Button)promptView.findViewById(R.id.button_8);
            Button button_9 = (Button)promptView.findViewById(R.id.button_9);
            Button button_0 = (Button)promptView.findViewById(R.id.button_0);
            Button button_cancel = (Button)promptView.findViewById(R.id.button_cancel);

            // Each digit appends to the text on display, so "1" then "2" gives "12". The local
            // variable hides the field of the same name and holds only the text from before the
            // digit; the other nine digit buttons work the same way.
            button_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "1");
                    current_selected_table_name = current_selected_table + "1";
                }
            });

            button_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "2");
                    current_selected_table_name = current_selected_table + "2";
                }
            });

            button_3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "3");
                    current_selected_table_name = current_selected_table + "3";
                }
            });
            button_4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "4");
                    current_selected_table_name = current_selected_table + "4";
                }
            });
            button_5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "5");
                    current_selected_table_name = current_selected_table + "5";
                }
            });
            button_6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "6");
                    current_selected_table_name = current_selected_table + "6";
                }
            });
            button_7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "7");
                    current_selected_table_name = current_selected_table + "7";
                }
            });
            button_8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "8");
                    current_selected_table_name = current_selected_table + "8";
                }
            });
            button_9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "9");
                    current_selected_table_name = current_selected_table + "9";
                }
            });
            button_0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String current_selected_table = selected_table.getText().toString();
                    selected_table.setText(current_selected_table + "0");
                    current_selected_table_name = current_selected_table + "0";
                }
            });
            // Clears both the display and the working choice, so confirm will refuse until a digit
            // is typed.
            button_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selected_table.setText("");
                    current_selected_table_name = "";
                }
            });

            // Back and outside taps do not close this picker; only its confirm or close button
            // can.
            alertDialogBuilder.setCancelable(false);

            final AlertDialog alertD = alertDialogBuilder.create();

            // Clearing these flags lets the dialog window take focus and receive keyboard input.
            // The next call asks for the soft keyboard to stay visible.
            alertD.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


            // Copies the window attributes and stretches the dialog to fill the screen before it
            // is shown.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(lp);

            alertD.show();

            // The buttons are wired after show. Both share one listener class, which acts on the
            // id of the view clicked.
            Button button_confirm = (Button)promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(alertD,promptView));

            ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(alertD,promptView));


        }

        // Floor plan picker: choose a floor, then tap a table shape to save it at once.
        if(set_operation_mode.equals("TABLE_SERVICE")){
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.prompt_select_table_with_plan, null);

            // create alert dialog
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Set the inflated layout view object to the AlertDialog builder.
            alertDialogBuilder.setView(promptView);

            current_selected_table_name = current_selected_table;

            plan_selected_table_display = (TextView)promptView.findViewById(R.id.selected_table);
            plan_selected_table_display.setText(current_selected_table_name);

            // Finds the floor of the stored table so the plan opens on it. If the table is not
            // found, the first floor in sort order is used instead.
            current_selected_floor = "";
            Cursor cursor_this_floor  = posDB.rawQuery("select * from t_table where tbl_name = '" + current_selected_table_name + "'", null);
            if (cursor_this_floor != null && cursor_this_floor.moveToFirst()) {
                current_selected_floor  = cursor_this_floor.getString(cursor_this_floor.getColumnIndex("tbl_floor"));
            }
            cursor_this_floor.close();

            frameLayoutParent = (FrameLayout) promptView.findViewById(R.id.frameLayoutParent);
            imageView_main = (ImageView) promptView.findViewById(R.id.imageView);

            // Get floor list from database
            final Spinner floor_spinner = (Spinner)promptView.findViewById(R.id.floor_spinner);
            ArrayList<String> floor_list = new ArrayList<String>();
            // Floors are listed in flr_sort_key order. The first one becomes the default when the
            // stored table had no floor.
            Cursor c_floor  = posDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key ;", null);
            if (c_floor != null && c_floor.getCount() > 0) {
                c_floor.moveToFirst();
                if (c_floor != null) {
                    do {
                        String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));
                        floor_list.add(floor_name);
                        if(current_selected_floor.equals("")){
                            current_selected_floor = floor_name;
                        }
                    }
                    while (c_floor.moveToNext());
                }
            }
            c_floor.close();
            ArrayAdapter floor_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, floor_list);
            floor_spinner.setAdapter(floor_list_Adapter);

            // The plan is not drawn here. The spinner reports its initial selection to
            // onItemSelected once laid out, and that call draws the plan.
            if(!current_selected_floor.equals("")){
                SelectSpinnerItemByValue(floor_spinner,current_selected_floor);
            }

            floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Render the plan of the selected floor
                    TextView spinner_textview = (TextView)selectedItemView.findViewById(R.id.spinner_option_text);
                    current_selected_floor = spinner_textview.getText().toString();
                    render_floor_plan(current_selected_floor);

                    imageView_main.invalidate();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            promptView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Unlike the keypad picker, this one can be dismissed with back or an outside tap.
            // Tapping a table also closes it after saving.
            alertDialogBuilder.setCancelable(true);

            table_picker_alertD = alertDialogBuilder.create();

            table_picker_alertD.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);


            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = table_picker_alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Here the full-screen size is applied after show; the keypad picker applies it
            // before.
            table_picker_alertD.show();
            window.setAttributes(lp);

            Button button_confirm = (Button)promptView.findViewById(R.id.button_confirm);
            button_confirm.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD,promptView));

            ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener_TableSelect(table_picker_alertD,promptView));


        }

    }

    /**
     * Shared by the confirm and close buttons of both pickers. It decides what to do from the id
     * of the view clicked and holds the dialog it closes.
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
                case R.id.button_confirm:

                    // An empty choice is refused with a toast and the dialog stays open, because
                    // this is a plain view click rather than an AlertDialog button.
                    if(!current_selected_table_name.equals("")){

                        // Only the header's table changes; the items are not touched. With auto
                        // reprint on, every item is reprinted as a CHANGE_TABLE slip.
                        tranDB.execSQL(" update t_order_header" +
                                " set  orh_table = '" +  current_selected_table_name  + "'" +
                                "  where orh_id = '" + selected_orh_id + "';");


                        if (set_auto_reprint_amended_order.equals("YES")){
                            is_change_table = true;
                            reprint_all_item();

                        }

                        Toast toast = Toast.makeText(getApplicationContext(), "Table changed to " + current_selected_table_name, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                        dialog.dismiss();
                    } else{
                        Toast toast = Toast.makeText(getApplicationContext(), "Table No. is empty" , Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }


                    break;
                case R.id.button_close:

                    // cancel, not a save: the header keeps its table.
                    dialog.cancel();

                    break;

                default:

                    break;
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume(){
        // Reloads on every return to this screen, for example from the item editor, so saved edits
        // appear without restarting.
        super.onResume();
        display_data();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each shared handle is closed only if it is still open. reprint_all_item uses its own
        // handle, so a reprint still running is not affected.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }

        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }


    }


    /**
     * Rebuilds the floor plan for one floor. It clears the old views, reads the floor's tables
     * from t_table and counts SENT orders per table in the transaction database. It then adds a
     * drawn shape and a name label for each table. Tables with at least one SENT order are green
     * and the rest use the default colour; the table matching the working choice gets the
     * selection ring.
     */
    public void render_floor_plan(String selected_floor){
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();

        // Remove old record
        table_map = null;
        table_map = new HashMap<String, String>();
        // The map restarts with a single "" to "0" entry before this floor's tables are added.
        table_map.put("","0");

        for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
            System.out.println("Key = " + entry.getKey() +
                    ", Value = " + entry.getValue());
            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
            // Each earlier object removes its own shape and label from the frame before the map is
            // replaced.
            this_myfloor_object.remove();
        }
        // Clears any table chosen on the previous floor.
        current_selected_table_id  = "";
        // Create new record
        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<String, floor_plan_object>();

        Cursor c_table  = posDB.rawQuery("SELECT * FROM t_table  where tbl_floor = '" + selected_floor + "'    ;", null);
        if (c_table != null && c_table.getCount() > 0) {
            c_table.moveToFirst();
            if (c_table != null) {
                do {

                    String table_id = c_table.getString(c_table.getColumnIndex("tbl_id"));
                    String table_name = c_table.getString(c_table.getColumnIndex("tbl_name"));
                    String table_shape = c_table.getString(c_table.getColumnIndex("tbl_shape"));
                    int position_x = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                    int position_y = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                    int table_width = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                    int table_height = c_table.getInt(c_table.getColumnIndex("tbl_height"));

                    int this_badge_count = 0;
                    // The badge count is the number of SENT orders on this table name. Any count
                    // above zero colours the table green.
                    Cursor c_order_count  = tranDB.rawQuery("SELECT count(orh_id) as total_order   FROM t_order_header where orh_status ='SENT'  and orh_table = '" + table_name + "'  order by orh_id ", null);
                    if (c_order_count != null && c_order_count.getCount() > 0) {
                        c_order_count.moveToFirst();
                        if (c_order_count != null) {
                            this_badge_count = c_order_count.getInt(c_order_count.getColumnIndex("total_order"));
                        }

                    }
                    c_order_count.close();

                    // Only widths 150, 125 and 100 map to LARGE, MEDIUM and SMALL. Any other width
                    // leaves the size empty, changeSize matches nothing, and the MEDIUM size
                    // passed to setup stays.
                    String this_size = "";
                    if(table_width == 150){ this_size = "LARGE"; }
                    if(table_width == 125){ this_size = "MEDIUM"; }
                    if(table_width == 100){ this_size = "SMALL"; }

                    // Put Table Name to MAP
                    table_map.put(table_name,table_id);

                    floor_plan_object this_myfloor_plan_object  = new floor_plan_object();
                    this_myfloor_plan_object.setup(table_width, table_height,position_x,position_y,table_id,table_name,table_shape,"MEDIUM");
                    this_myfloor_plan_object.changeSize(this_size);
                    if(this_badge_count > 0){
                        this_myfloor_plan_object.changeColor("GREEN");
                    }else{
                        this_myfloor_plan_object.changeColor("DEFAULT");
                    }


                    // Rings the table whose name matches the working choice, so the stored table
                    // is highlighted when the picker opens.
                    if (current_selected_table_name.equals(table_name))
                    {
                        this_myfloor_plan_object.set_selection(true);
                    }

                    myfloor_plan_object.put(table_id,this_myfloor_plan_object);

                }
                while (c_table.moveToNext());
            }
        }
        c_table.close();

        imageView_main.invalidate();

    }



    /**
     * One table on the plan: a DrawView for the shape and a TextView for the name. Both are added
     * to frameLayoutParent with the same layout params, so the label sits over the shape.
     */
    public class floor_plan_object {

        DrawView imageView;
        TextView textView;
        int object_width, object_height,object_x, object_y;
        String object_id, object_name, object_size ;
        String object_shape;

        boolean is_selected = false;

        /**
         * Places the table at its stored x and y, used as left and top margins. The view box is
         * set to 150 by 150 whatever width and height come in. The label uses the width and height
         * passed in, and the shape inside the box is drawn at the size named by this_size.
         */
        public void setup(int i_width, int i_height, int x, int y, String this_item_id, String this_item_name, String this_shape, String this_size){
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

            imageView.setup_draw(object_width, object_height, 0, 0,  object_name, object_shape, object_size);
            // The listener captures this table's id and name, which it saves when tapped.
            imageView.setOnClickListener(new MyOnClickListener(object_id, object_name));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(i_width, i_height);
            params.leftMargin = object_x;
            params.topMargin = object_y;
            params.width = object_width;
            params.height = object_height;

            frameLayoutParent.addView(imageView, params);

            textView = new TextView(getApplication());
            textView.setText(this_item_name);
            textView.setGravity(Gravity.CENTER);
            textView.setWidth(i_width);
            textView.setHeight(i_height);
            frameLayoutParent.addView(textView, params);

        }

        /**
         * Stores the flag and has the shape redraw with or without its ring.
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
            Log.d("FloorObject","Change Shape:"+this_shape);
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
         * Passes the code on to the shape. All four known codes give white label text, while an
         * unknown code leaves the label colour unchanged.
         */
        public void changeColor(String color_code){

            imageView.changeDrawColor(color_code);

            int color_yellow = Color.parseColor("#F5AB35");
            int color_green = Color.parseColor("#26A65B");
            int color_red = Color.parseColor("#CF000F");

            int color_white = Color.parseColor("#FFFFFF");
            int color_black = Color.parseColor("#222222");

            if (color_code.equals("DEFAULT")) {
                textView.setTextColor(color_white);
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

        public void remove() {

            // Takes both views out of the frame. The object itself stays in the map until
            // render_floor_plan replaces the map.
            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);

        }

        /**
         * Tapping a table saves it at once, with no confirm step. Every table goes back to the
         * default colour, the tapped one turns green and the header's table is updated. An auto
         * reprint runs if enabled, and the picker closes.
         */
        public class MyOnClickListener implements View.OnClickListener {

            String this_click_object_id, this_click_object_name;
            public MyOnClickListener(String this_id, String this_name) {
                this_click_object_id  = this_id;
                this_click_object_name = this_name;

            }


            @Override
            public void onClick(View v) {

                // Reset Previous Selection Color
                for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
                    // This reset also clears the green of tables that have SENT orders, until the
                    // plan is drawn again.
                    myfloor_plan_object.get(entry.getKey()).changeColor("DEFAULT");
                }

                // Apply New Color
                myfloor_plan_object.get(this_click_object_id).changeColor("GREEN");


                current_selected_table_id = this_click_object_id;
                current_selected_table_name = this_click_object_name;

                // Same update as the keypad confirm button, keyed by orh_id.
                tranDB.execSQL(" update t_order_header" +
                        " set  orh_table = '" +  current_selected_table_name  + "'" +
                        "  where orh_id = '" + selected_orh_id + "';");


                if (set_auto_reprint_amended_order.equals("YES")){
                    is_change_table = true;
                    reprint_all_item();

                }

                Toast toast = Toast.makeText(getApplicationContext(), "Table changed to " + current_selected_table_name, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();


                table_picker_alertD.dismiss();

            }
        }




    }


    /**
     * Draws a table as a gradient-filled rounded rectangle inside its view. "SQUARE" gives corners
     * of radius 3; any other shape value gives radii larger than the box, which draws a pill or a
     * circle.
     */
    class DrawView extends AppCompatImageView {

        RectF rect;
        int object_x, object_y,object_adjust_x,object_adjust_y , object_width, object_height;
        String object_name;
        String object_size; // - Small, Medium, Large


        Canvas this_canvas;
        /**
         * Fill paint reused for the ring and the body. Each draw replaces its shader with a new
         * gradient.
         */
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        boolean is_selected = false;

        int object_color1;
        int object_color2;


        // Object Shape
        // Square, Pill/Oval
        String object_shape;

        // Color Coding for Now
        int color_yellow1 = Color.parseColor("#F5AB35");
        int color_yellow2 = Color.parseColor("#F39C12");

        int color_green1 = Color.parseColor("#2ECC71");
        int color_green2 = Color.parseColor("#16A085");

        int color_red1 = Color.parseColor("#F22613");
        int color_red2 = Color.parseColor("#CF000F");

        int color_default1 = Color.parseColor("#232526");
        int color_default2 = Color.parseColor("#414345");

        int color_black = Color.parseColor("#000000");

        // Shadow
        int color_shadow = Color.parseColor("#cc000000");

        /**
         * Both ends of the selection ring gradient are the same colour, so the ring is a flat
         * colour.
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
         * Sets the drawn size and offset. The body spans from the offset to the size, which
         * centres it in a 150 box: SMALL runs 50 to 100 (50 wide), MEDIUM 25 to 125 (100 wide),
         * LARGE 0 to 150. An unknown size leaves the width and height at 0, so nothing visible is
         * drawn.
         */
        public void setup_draw(int width, int height, int x, int y, String this_item_name, String this_shape, String this_size) {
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

            // Set Default Color
            object_color1 = color_default1;
            object_color2 = color_default2;

        }

        /**
         * Draws the body. When selected, it first draws a full-size shape in the ring colour and
         * then the body inset by 6 pixels on each side, leaving a 6-pixel ring visible.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            this_canvas = canvas;

            paint.setStyle(Paint.Style.FILL);
            // The gradient runs top to bottom over object_height. MIRROR repeats it, reflected,
            // beyond that height.
            paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color_selected1, object_color_selected2, Shader.TileMode.MIRROR));

            if (is_selected) {

                // Selection outline
                if (object_shape.equals("SQUARE")){
                    rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x + object_width, object_y + object_height);
                    canvas.drawRoundRect(rect, 3, 3, paint);
                } else {
                    rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x + object_width, object_y + object_height);
                    // Radii of twice the box make the corners as round as the box allows, so a
                    // square box becomes a circle.
                    canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                // Inner body, inset by 6px
                if (object_shape.equals("SQUARE")){
                    // The body is inset 6 pixels on every side. For LARGE that means it spans 6 to
                    // 144.
                    rect = new RectF(object_x+object_adjust_x+6, object_y+object_adjust_y+6, object_x + object_width-6, object_y + object_height-6);
                    canvas.drawRoundRect(rect, 3, 3, paint);
                } else {
                    rect = new RectF(object_x+object_adjust_x+6, object_y+object_adjust_y+6, object_x + object_width-6, object_y + object_height-6);
                    canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
                }

            } else {

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, 0, 0, object_height, object_color1, object_color2, Shader.TileMode.MIRROR));

                if (object_shape.equals("SQUARE")){
                    rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x + object_width, object_y + object_height);
                    canvas.drawRoundRect(rect, 3, 3, paint);
                } else {
                    rect = new RectF(object_x+object_adjust_x, object_y+object_adjust_y, object_x + object_width, object_y + object_height);
                    canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
                }

            }

            Log.d("FloorObject","Finish Draw");


        }

        /**
         * Redraws with or without the ring.
         */
        public void set_selection_circle(boolean this_selection) {
            is_selected = this_selection;
            invalidate();
        }

        public void changeShape(String this_shape) {
            Log.d("FloorObject","Change Shape2:"+this_shape);
            object_shape = this_shape;
            invalidate();
        }

        /**
         * Same size table as setup_draw. An unknown size keeps the previous dimensions.
         */
        public void changeSize(String this_size) {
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
         * An unknown code keeps the previous colours. invalidate redraws with the new gradient.
         */
        public void changeDrawColor(String color_code) {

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
     * Confirm starts reprint_item only if at least one item is ticked in the draft table;
     * otherwise a toast shows and the selector stays open. Close cancels without printing.
     */
    class SelectReprintItemCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;
        public SelectReprintItemCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_confirm_reprint:



                    Cursor cursor_draf  = posDB.rawQuery("SELECT * FROM t_draft_select_reprint_item ", null);
                    if (cursor_draf != null && cursor_draf.getCount() > 0) {


                        dialog.dismiss();
                        reprint_item();
                    } else{
                        Toast toast = Toast.makeText(getApplicationContext(), "No Item Selected" , Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                    cursor_draf.close();


                    break;
                case R.id.button_close:

                    dialog.cancel();

                    break;

                default:

                    break;
            }
        }

    }

    /**
     * Sets each row's checkbox from the draft table every time the row is bound. Row views are
     * recycled while scrolling, so without this a tick could appear on the wrong item.
     */
    public class ReprintProductSimpleAdapter extends SimpleAdapter{

        public ReprintProductSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            View view = super.getView(position, convertView, parent);
            final CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            final TextView this_ivi_id = (TextView)view.findViewById(R.id.list_ivi_id);

            // One query per bound row, keyed by the item id that super.getView has just bound into
            // the row's id view.
            Cursor cursor_check  = posDB.rawQuery("select * from t_draft_select_reprint_item    where dri_ivi_id  = '" + this_ivi_id.getText().toString() + "'  ", null);
            if (cursor_check != null && cursor_check.moveToFirst()) {
                this_checkbox.setChecked(true);
            }else {
                this_checkbox.setChecked(false);
            }
            cursor_check.close();

            return view;
        }
    }

    // Round two decimals
    double roundTwoDecimals(double d) {
        // Rounds half up to at most two decimals, so 0.125 becomes 0.13 and −0.0199999 becomes
        // −0.02. Locale.US fixes the decimal separator as ".", so Double.valueOf can parse the
        // text back.
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Selects the first adapter entry equal to value and stops there. With no match the selection
     * is left as it was. The spinner must already have an ArrayAdapter set.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }



    /**
     * Opens the reprint selector. The draft table is emptied first so ticks from an earlier visit
     * do not carry over. Rows list every item not REJECTED, and tapping a row adds or removes its
     * id in the draft table; confirm then hands the draft to reprint_item.
     */
    public void select_reprint_item(){
        posDB.execSQL("delete from  t_draft_select_reprint_item ;");
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.pop_select_reprint_item, null, false);

        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        TextView title = promptView.findViewById(R.id.textView_title);
        title.setText("Select Reprint Item(s)");

        // A local list inside the dialog that hides the activity's item list field. The main
        // screen keeps its own adapter.
        final ListView itemList = (ListView)promptView.findViewById(R.id.listView_item);
        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c  = tranDB.rawQuery("SELECT * FROM t_invoice_item    where ivi_order_no = ? and not  ivi_status = 'REJECTED'  ", new String[]{String.valueOf(selected_orh_doc_no)});
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    String ivi_id = c.getString(c.getColumnIndex("ivi_id"));
                    String ivi_name = c.getString(c.getColumnIndex("ivi_product_name"));
                    String ivi_code = c.getString(c.getColumnIndex("ivi_product_code"));
                    String ivi_quantity  = c.getString(c.getColumnIndex("ivi_quantity"));
                    String ivi_uom  = c.getString(c.getColumnIndex("ivi_uom"));
                    String ivi_amount  = c.getString(c.getColumnIndex("ivi_total_amount"));
                    String ivi_price  = c.getString(c.getColumnIndex("ivi_price"));
                    String ivi_service_charge  = c.getString(c.getColumnIndex("ivi_total_service_charge"));

                    String printer1  = c.getString(c.getColumnIndex("ivi_printer1"));
                    String printer2  = c.getString(c.getColumnIndex("ivi_printer2"));
                    String printer3  = c.getString(c.getColumnIndex("ivi_printer3"));
                    String printer4  = c.getString(c.getColumnIndex("ivi_printer4"));
                    String printer5  = c.getString(c.getColumnIndex("ivi_printer5"));

                    String btprinter1  = c.getString(c.getColumnIndex("ivi_bt_printer1"));
                    String btprinter2  = c.getString(c.getColumnIndex("ivi_bt_printer2"));
                    String btprinter3  = c.getString(c.getColumnIndex("ivi_bt_printer3"));
                    String btprinter4  = c.getString(c.getColumnIndex("ivi_bt_printer4"));
                    String btprinter5  = c.getString(c.getColumnIndex("ivi_bt_printer5"));

                    String printer_list = printer1 + " " +  printer2 + " " + printer3 + " " + printer4 + " " + printer5 ;
                    printer_list = printer_list + " " +  btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5 ;

                    if(!printer_list.equals("")){
                        printer_list = "Printer(s): " + printer_list;
                    }

                    map = new HashMap<String, String>();
                    map.put("id", ivi_id);
                    map.put("code", ivi_code);
                    map.put("name", ivi_name);
                    map.put("remark", printer_list);
                    map.put("quantity", ivi_quantity + " " + ivi_uom );
                    map.put("amount", String.format("%.2f",Float.valueOf(ivi_amount)) );
                    map.put("unit_price", String.format("%.2f",Float.valueOf(ivi_price)) );
                    map.put("service_charge", String.format("%.2f",Float.valueOf(ivi_service_charge)) );

                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }
        c.close();

        ReprintProductSimpleAdapter reprintProductListAdapter = new ReprintProductSimpleAdapter(this,mylist,R.layout.row_select_reprint_item,
                new String[] {"id", "code","name","amount","quantity","remark"},
                new int[] {R.id.list_ivi_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark });

        itemList.setAdapter(reprintProductListAdapter);

        // Back and outside taps do not close the selector; only its confirm or close button can.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        alertD.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);


        // Toggle the item in the reprint draft table
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TextView this_ivi_id = (TextView)view.findViewById(R.id.list_ivi_id);
                CheckBox chkbox =(CheckBox)view.findViewById(R.id.row_checkbox);

                String ivi_id_selected = this_ivi_id.getText().toString();

                // The checkbox state decides the toggle. A ticked row is deleted from the draft
                // and unticked, and an unticked row is inserted and ticked, so tapping item 7
                // twice inserts and then deletes its row.
                if (chkbox.isChecked()) {
                    posDB.execSQL("delete from  t_draft_select_reprint_item where  dri_ivi_id  =  '"+ivi_id_selected+"'  ;");
                    chkbox.setChecked(false);
                }else{

                    posDB.execSQL("insert into t_draft_select_reprint_item ( dri_ivi_id   ) values ( '" + ivi_id_selected +"'  );" );
                    chkbox.setChecked(true);
                }

            }
        };

        itemList.setOnItemClickListener(itemClickListener);

        // The buttons are wired after show, with one shared listener class that acts on the id of
        // the view clicked.
        alertD.show();

        ImageButton button_confirm_reprint = (ImageButton)promptView.findViewById(R.id.button_confirm_reprint);
        button_confirm_reprint.setOnClickListener(new SelectReprintItemCustomListener(alertD,promptView));

        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectReprintItemCustomListener(alertD,promptView));

    }

}
