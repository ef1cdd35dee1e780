/*
 * Edits one product row in the local SQLite table t_product. onCreate fills the dropdowns from
 * fixed lists, from the t_gst, t_menu_group, t_category and t_printer tables, and from paired
 * Bluetooth device names. When a ProductID extra matches a row, it copies that row's columns into
 * the widgets. Save checks the code, the name and that the code is unique, then inserts or updates
 * depending on whether selected_product_id is empty, writes a picked photo as a JPEG named after
 * that id, and finishes. Delete removes the row and logs the product code in t_sync_delete.
 * Map-backed spinners are read and restored by key, list-backed ones by their shown text.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * posDB is opened in onCreate, closed in onDestroy and used by every listener below. An empty
 * selected_product_id is what marks a new product in the load, save and photo steps alike.
 */
public class form_product extends AppCompatActivity {

    /**
     * Default Bluetooth adapter, or null when the device has none; it is only used in onCreate to
     * list bonded device names.
     */
    BluetoothAdapter mBluetoothAdapter;
    EditText fpdt_code;
    EditText fpdt_name;
    EditText fpdt_description;
    /**
     * Free-text numbers: saved as typed, or as "0" when left blank.
     */
    EditText fpdt_cost,fpdt_price;
    EditText fpdt_uom;
    ImageView photo_imageview;
    Spinner fpdt_category_code;
    Spinner fpdt_menugroup_code;
    Spinner fpdt_inventory_tracking;
    Spinner fpdt_gst_code,fpdt_gst_mode;
    Spinner fpdt_quick_mode_method;
    Spinner fpdt_decimal_quantity;
    /**
     * Printer pickers that share one adapter built from t_printer. Each saves the selected
     * prt_code key, and the blank key means no printer.
     */
    Spinner fpdt_printer1_code,fpdt_printer2_code,fpdt_printer3_code,fpdt_printer4_code,fpdt_printer5_code;
    /**
     * Bluetooth printer pickers that share one list of paired device names. The name text itself
     * is saved, so a stored name that is no longer among the paired devices is not reselected on
     * reload.
     */
    Spinner fpdt_bt_printer1_code,fpdt_bt_printer2_code,fpdt_bt_printer3_code,fpdt_bt_printer4_code,fpdt_bt_printer5_code;
    Spinner fpdt_status;
    Button photo_remove_button;
    /**
     * mapData is reused for menu groups and then categories, mapData_method maps quick-mode codes
     * to labels, and mapPrinter maps printer codes to names. mapData and mapPrinter start with an
     * empty key so "none" can be chosen and saved as an empty string.
     */
    LinkedHashMap mapData,mapData_method,mapPrinter;
    /**
     * Uri of an image picked in this session. A non-null value is what tells Save to write a new
     * photo file.
     */
    Uri selectedImage;
    SQLiteDatabase posDB;

    /**
     * Position of a paired device whose name equals selected_printer_name. It counts from 1
     * because spinner position 0 is the blank entry.
     */
    int selected_printer_name_i;
    String selected_printer_name="";
    String selected_category_code;

    /**
     * Scratch fields for the timestamp built in the save and delete handlers.
     */
    private int yr, mon,dy,hr,min,sec;
    /**
     * Text in the form "yyyy-MM-dd HH:mm:ss " with a trailing space, written to created_date and
     * modified_date.
     */
    String this_time_stamp="";
    /**
     * Empty means a new product. It is set from the ProductID extra when that row exists, and
     * after an insert it is set to the new ROWID, so a repeated Save updates instead of inserting
     * again.
     */
    String selected_product_id="";
    /**
     * Code as loaded from the database. It is used for the t_sync_delete record even if the code
     * field has been edited since.
     */
    String selected_product_code="";
    /**
     * Value of set_sunmi_t2_vice_screen from the first t_setting row; it stays empty when that
     * table has no rows.
     */
    String set_sunmi_t2_vice_screen="";

    /**
     * customerDisplay stays null unless initScreens finds a second display, and onDestroy checks
     * for that before releasing it.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_product);
        // Keeps the screen on while the form is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opened here and closed in onDestroy; the click listeners below rely on it staying open
        // for the activity's life.
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        //SUNMI VICE SCREEN
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " ,
                null);
        // Only the first settings row is read; with an empty table the setting keeps its empty
        // default.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_sunmi_t2_vice_screen=cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        fpdt_code=(EditText) findViewById(R.id.pdt_code);
        fpdt_name=(EditText) findViewById(R.id.pdt_name);
        fpdt_description=(EditText) findViewById(R.id.pdt_description);
        fpdt_category_code=(Spinner) findViewById(R.id.pdt_category_code);
        fpdt_menugroup_code=(Spinner) findViewById(R.id.pdt_menugroup_code);
        fpdt_price=(EditText) findViewById(R.id.pdt_price);
        fpdt_uom=(EditText) findViewById(R.id.pdt_uom);
        fpdt_cost=(EditText) findViewById(R.id.pdt_cost);
        fpdt_status=(Spinner) findViewById(R.id.pdt_status);
        fpdt_inventory_tracking=(Spinner) findViewById(R.id.pdt_inventory_tracking);
        fpdt_gst_code=(Spinner) findViewById(R.id.pdt_gst_code);
        fpdt_gst_mode=(Spinner) findViewById(R.id.pdt_gst_mode);
        fpdt_quick_mode_method=(Spinner) findViewById(R.id.pdt_quick_mode_method);
        fpdt_decimal_quantity=(Spinner) findViewById(R.id.pdt_decimal_quantity);
        fpdt_printer1_code=(Spinner) findViewById(R.id.pdt_printer1_code);
        fpdt_printer2_code=(Spinner) findViewById(R.id.pdt_printer2_code);
        fpdt_printer3_code=(Spinner) findViewById(R.id.pdt_printer3_code);
        fpdt_printer4_code=(Spinner) findViewById(R.id.pdt_printer4_code);
        fpdt_printer5_code=(Spinner) findViewById(R.id.pdt_printer5_code);
        fpdt_bt_printer1_code=(Spinner) findViewById(R.id.pdt_bt_printer1_code);
        fpdt_bt_printer2_code=(Spinner) findViewById(R.id.pdt_bt_printer2_code);
        fpdt_bt_printer3_code=(Spinner) findViewById(R.id.pdt_bt_printer3_code);
        fpdt_bt_printer4_code=(Spinner) findViewById(R.id.pdt_bt_printer4_code);
        fpdt_bt_printer5_code=(Spinner) findViewById(R.id.pdt_bt_printer5_code);

        photo_remove_button=(Button) findViewById(R.id.btn_remove_photo);
        photo_imageview=(ImageView) findViewById(R.id.imageView);
        photo_imageview.setDrawingCacheEnabled(true);

        // Plain-string adapters like this one are matched by their shown text through
        // SelectSpinnerItemByValue and saved with getSelectedItem().toString().
        ArrayList<String> status_list = new ArrayList<>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter status_list_Adapter = new ArrayAdapter(form_product.this, R.layout.spinner_default, status_list);
        fpdt_status.setAdapter(status_list_Adapter);

        // Number of decimal places allowed in quantities, 0 to 3, saved as the chosen text.
        ArrayList<String> decimal_list = new ArrayList<>();
        decimal_list.add("0");
        decimal_list.add("1");
        decimal_list.add("2");
        decimal_list.add("3");
        ArrayAdapter decimal_list_Adapter = new ArrayAdapter(form_product.this, R.layout.spinner_default, decimal_list);
        fpdt_decimal_quantity.setAdapter(decimal_list_Adapter);

        // The key (the stored code) is what gets saved and what SelectSpinnerItemByKey matches;
        // the label is only shown. NEW_CART_ITEM, at position 0, is what a new product gets unless
        // it is changed.
        mapData_method = new LinkedHashMap();
        mapData_method.put("NEW_CART_ITEM", "New Cart Item");
        mapData_method.put("ADD_TO_QUANTITY", "Add to Existing Item Quantity");
        LinkedHashMapAdapter quick_mode_method_adapter =
                new LinkedHashMapAdapter(form_product.this,R.layout.simple_spinner_item_my,mapData_method);
        quick_mode_method_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        fpdt_quick_mode_method.setAdapter(quick_mode_method_adapter);

        ArrayList<String> yes_no_list = new ArrayList<>();
        yes_no_list.add("YES");
        yes_no_list.add("NO");
        ArrayAdapter inventory_tracking_list_Adapter = new ArrayAdapter(form_product.this, R.layout.spinner_default, yes_no_list);
        fpdt_inventory_tracking.setAdapter(inventory_tracking_list_Adapter);

        // "-" comes first so a product can have no GST code. A stored code not in the list leaves
        // the spinner on "-".
        ArrayList<String> gst_code_list = new ArrayList<>();
        gst_code_list.add("-");
        Cursor c = posDB.rawQuery("SELECT * FROM t_gst   ", null);
        // The count check makes sure moveToFirst lands on a row before the do-while reads it; with
        // no rows only "-" is offered.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    gst_code_list.add(c.getString(c.getColumnIndex("gst_code")));

                } while (c.moveToNext());

            }
        }
        c.close();

        ArrayAdapter gst_code_list_Adapter = new ArrayAdapter(form_product.this, R.layout.spinner_default, gst_code_list);
        fpdt_gst_code.setAdapter(gst_code_list_Adapter);

        ArrayList<String> gst_mode_list = new ArrayList<>();
        gst_mode_list.add("INCLUSIVE");
        gst_mode_list.add("EXCLUSIVE");
        ArrayAdapter gst_mode_Adapter = new ArrayAdapter(form_product.this, R.layout.spinner_default, gst_mode_list);
        fpdt_gst_mode.setAdapter(gst_mode_Adapter);

        // The empty key shown as "-" lets a product have no menu group; saving it writes an empty
        // string.
        mapData = new LinkedHashMap();
        mapData.put("","-");
        //memo query data
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_menu_group   ", null);
        //Move to first row
        if (c2 != null && c2.getCount() > 0) {
            c2.moveToFirst();
            if (c2 != null) {
                do {
                    mapData.put(c2.getString(c2.getColumnIndex("mng_code")), c2.getString(c2.getColumnIndex("mng_name")));
                } while (c2.moveToNext());
            }
        }
        c2.close();

        LinkedHashMapAdapter Menugroup_adapter = new LinkedHashMapAdapter(form_product.this,R.layout.simple_spinner_item_my,mapData);
        Menugroup_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        fpdt_menugroup_code.setAdapter(Menugroup_adapter);

        // Reassigning to a new map leaves the menu-group map untouched, so the two lists never
        // mix.
        mapData = new LinkedHashMap();
        mapData.put("","-");
        //category
        Cursor c2_category = posDB.rawQuery("SELECT * FROM t_category   ", null);
        //Move to first row
        if (c2_category != null && c2_category.getCount() > 0) {
            c2_category.moveToFirst();
            if (c2_category != null) {
                do {
                    mapData.put(c2_category.getString(c2_category.getColumnIndex("cat_code")), c2_category.getString(c2_category.getColumnIndex("cat_name")));
                } while (c2_category.moveToNext());
            }
        }
        c2_category.close();

        LinkedHashMapAdapter Category_adapter = new LinkedHashMapAdapter(form_product.this,R.layout.simple_spinner_item_my,mapData);
        Category_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        fpdt_category_code.setAdapter(Category_adapter);

        // The entry with an empty key and empty label is the no-printer choice at position 0,
        // which each printer spinner shows for a new product.
        mapPrinter = new LinkedHashMap();
        mapPrinter.put("","");
        Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer   ", null);//memo querying data
        //Move to first row
        if (c3 != null && c3.getCount() > 0) {
            c3.moveToFirst();
            if (c3 != null) {
                do {
                    mapPrinter.put(c3.getString(c3.getColumnIndex("prt_code")), c3.getString(c3.getColumnIndex("prt_name")));
                } while (c3.moveToNext());
            }
        }
        c3.close();

        // One adapter serves all five printer spinners; each spinner keeps its own selection.
        LinkedHashMapAdapter Printer_adapter =new LinkedHashMapAdapter(form_product.this,R.layout.simple_spinner_item_my,mapPrinter);
        Printer_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        fpdt_printer1_code.setAdapter(Printer_adapter);
        fpdt_printer2_code.setAdapter(Printer_adapter);
        fpdt_printer3_code.setAdapter(Printer_adapter);
        fpdt_printer4_code.setAdapter(Printer_adapter);
        fpdt_printer5_code.setAdapter(Printer_adapter);

        // Index 0 is a blank entry, so the saved Bluetooth printer name is empty when none is
        // chosen.
        ArrayList<String> bluetooth_printer_list = new ArrayList<>();
        bluetooth_printer_list.add("");

        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }
            // Asks the user to turn Bluetooth on with request code 2. onActivityResult has no
            // branch for 2, and the bonded list below is read right away without waiting for the
            // answer.
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 2);

                Log.d("BT", "Bluetooth Not Enabled");
            }

            // Bonded (paired) devices are listed by name; whether they are reachable is not
            // checked here.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0) {
                // Starts at 1 to line up with spinner positions: with paired devices A and B, A
                // sits at position 1 and B at position 2.
                int i=1;
                for(BluetoothDevice device : pairedDevices) {
                    // Add the name to the printer list
                    bluetooth_printer_list.add(device.getName());
                    //Check whether the printer is previously selected
                    if (device.getName() != null && device.getName().equals(selected_printer_name)) {
                        selected_printer_name_i=i;
                    }
                    i=i+1;
                }
            }
            Log.d("BT", "Device Found");

        }
        catch(NullPointerException e1) {
            e1.printStackTrace();
        }
        catch(Exception e2) {
            e2.printStackTrace();
        }

        ArrayAdapter bluetooth_printer_spinner_adapter;
        // Built with the application context; one adapter serves all five Bluetooth spinners.
        bluetooth_printer_spinner_adapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_spinner_item_my, bluetooth_printer_list);
        // attaching data adapter to spinner
        fpdt_bt_printer1_code.setAdapter(bluetooth_printer_spinner_adapter);
        fpdt_bt_printer2_code.setAdapter(bluetooth_printer_spinner_adapter);
        fpdt_bt_printer3_code.setAdapter(bluetooth_printer_spinner_adapter);
        fpdt_bt_printer4_code.setAdapter(bluetooth_printer_spinner_adapter);
        fpdt_bt_printer5_code.setAdapter(bluetooth_printer_spinner_adapter);

        ImageButton button_gallery = (ImageButton) findViewById(R.id.btn_product_gallery);
        ImageButton button_photo = (ImageButton) findViewById(R.id.btn_product_photo);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_product_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_product_delete);


        // A ProductID extra means edit mode. CategoryCode is read only when that id has no
        // matching row.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_product_id = extras.getString("ProductID");
            //The key argument here must match that used in the other activity
            Log.d("Got item id", " "+selected_product_id);

            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ",
                    new String[]{selected_product_id});

            // Map-keyed columns (category, menu group, quick mode, printers) are restored by key,
            // and list spinners by value. A stored value not found in a list leaves that spinner
            // at position 0.
            if (cursor != null && cursor.moveToFirst()) {
                // Kept apart from the text field so the delete log uses the code as it is stored.
                selected_product_code=cursor.getString(cursor.getColumnIndex("pdt_code"));
                fpdt_code.setText (cursor.getString(cursor.getColumnIndex("pdt_code")));
                fpdt_name.setText (cursor.getString(cursor.getColumnIndex("pdt_name")));
                fpdt_description.setText (cursor.getString(cursor.getColumnIndex("pdt_description")));
                SelectSpinnerItemByKey(fpdt_category_code,cursor.getString(cursor.getColumnIndex("pdt_category_code")));
                SelectSpinnerItemByKey(fpdt_menugroup_code,cursor.getString(cursor.getColumnIndex("pdt_menu_group_code")));
                fpdt_cost.setText(cursor.getString(cursor.getColumnIndex("pdt_cost")));
                fpdt_price.setText(cursor.getString(cursor.getColumnIndex("pdt_price")));
                fpdt_uom.setText (cursor.getString(cursor.getColumnIndex("pdt_uom")));
                SelectSpinnerItemByValue(fpdt_status,cursor.getString(cursor.getColumnIndex("pdt_status")));
                SelectSpinnerItemByValue(fpdt_inventory_tracking,cursor.getString(cursor.getColumnIndex("pdt_inventory_tracking")));
                SelectSpinnerItemByValue(fpdt_gst_code,cursor.getString(cursor.getColumnIndex("pdt_gst_code")));
                SelectSpinnerItemByValue(fpdt_gst_mode,cursor.getString(cursor.getColumnIndex("pdt_gst_mode")));
                SelectSpinnerItemByKey(fpdt_quick_mode_method,cursor.getString(cursor.getColumnIndex("pdt_quick_mode_method")));
                SelectSpinnerItemByValue(fpdt_decimal_quantity,cursor.getString(cursor.getColumnIndex("pdt_decimal_quantity")));
                SelectSpinnerItemByKey(fpdt_printer1_code,cursor.getString(cursor.getColumnIndex("pdt_printer1_code")));
                SelectSpinnerItemByKey(fpdt_printer2_code,cursor.getString(cursor.getColumnIndex("pdt_printer2_code")));
                SelectSpinnerItemByKey(fpdt_printer3_code,cursor.getString(cursor.getColumnIndex("pdt_printer3_code")));
                SelectSpinnerItemByKey(fpdt_printer4_code,cursor.getString(cursor.getColumnIndex("pdt_printer4_code")));
                SelectSpinnerItemByKey(fpdt_printer5_code,cursor.getString(cursor.getColumnIndex("pdt_printer5_code")));
                SelectSpinnerItemByValue(fpdt_bt_printer1_code,cursor.getString(cursor.getColumnIndex("pdt_bt_printer1_code")));
                SelectSpinnerItemByValue(fpdt_bt_printer2_code,cursor.getString(cursor.getColumnIndex("pdt_bt_printer2_code")));
                SelectSpinnerItemByValue(fpdt_bt_printer3_code,cursor.getString(cursor.getColumnIndex("pdt_bt_printer3_code")));
                SelectSpinnerItemByValue(fpdt_bt_printer4_code,cursor.getString(cursor.getColumnIndex("pdt_bt_printer4_code")));
                SelectSpinnerItemByValue(fpdt_bt_printer5_code,cursor.getString(cursor.getColumnIndex("pdt_bt_printer5_code")));

                //Load photo
                Environment.getExternalStorageDirectory();
                // Looks for pdt_<id>.jpg in the fixed product photo folder, the same name
                // SaveAsImage writes; a missing file just leaves the view empty.
                loadImageFromStorage("/sdcard/pkopitiam_photo"+File.separator+"product"+File.separator,selected_product_id);

                // Delete is offered only when an existing product was loaded.
                button_delete.setVisibility(View.VISIBLE);

            }
            else{
                button_delete.setVisibility(View.GONE);
                // Clearing the id makes Save insert a new row instead of updating.
                selected_product_id = "";
                selected_category_code=extras.getString("CategoryCode");
                // ALL means no category filter, so the category spinner stays on its blank entry.
                if(!selected_category_code.equals("ALL"))
                {
                    SelectSpinnerItemByKey(fpdt_category_code,selected_category_code);
                }
            }
            cursor.close();

        } //if (extras != null) {

        // Runs every check first, showing one toast per problem, and writes only when none failed;
        // on success the activity finishes and control returns to the caller.
        button_save.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                boolean entry_error=false;

                // Both checks always run, so a form missing both code and name shows both toasts.
                if(String.valueOf(fpdt_code.getText().toString()).equals("")){
                    entry_error=true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if(String.valueOf(fpdt_name.getText().toString()).equals("")){
                    entry_error=true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                //Check duplicate Code
                if(selected_product_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_product   " +
                                    " where pdt_code = ? ",
                            new String[]{fpdt_code.getText().toString()});

                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpdt_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();

                    }
                    cursor.close();
                }else{
                    Cursor cursor = posDB.rawQuery("select * from t_product   " +
                                    " where pdt_code = ?  " +
                                    " and not pdt_id = ?    " ,
                            new String[]{fpdt_code.getText().toString(), selected_product_id});

                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpdt_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();

                    }
                    cursor.close();
                }

                if(!entry_error){

                    //memo get the time stamp
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr= c.get(Calendar.HOUR_OF_DAY);//24-hour
                    min= c.get(Calendar.MINUTE);
                    sec= c.get(Calendar.SECOND);
                    this_time_stamp=yr+"-"+String.format("%02d",(mon+1))+"-"+String.format("%02d",dy)+" ";
                    this_time_stamp=this_time_stamp+String.format("%02d",(hr+0))+":"+String.format("%02d",(min+0))+":"+String.format("%02d",sec)+" ";

                    String entry_price;
                    String entry_cost;
                    // A blank price or cost is saved as "0"; any other text is saved exactly as
                    // typed, with no number check.
                    if(fpdt_price.getText().toString().equals("")){
                        entry_price="0";
                    }else{
                        entry_price=String.valueOf(fpdt_price.getText().toString());
                    }
                    if(fpdt_cost.getText().toString().equals("")){
                        entry_cost="0";
                    }else{
                        entry_cost=String.valueOf(fpdt_cost.getText().toString());
                    }

                    // These spinners hold Map.Entry items from LinkedHashMapAdapter; the key (the
                    // code), not the shown name, is saved.
                    Map.Entry<String,String> item_menugroup =(Map.Entry<String,String>)fpdt_menugroup_code.getSelectedItem();
                    String menugroup_code = item_menugroup.getKey();

                    Map.Entry<String,String> item =(Map.Entry<String,String>)fpdt_category_code.getSelectedItem();
                    String category_code = item.getKey();

                    Map.Entry<String,String> item_quick_mode_method =(Map.Entry<String,String>)fpdt_quick_mode_method.getSelectedItem();
                    String quick_mode_method_code = item_quick_mode_method.getKey();

                    Map.Entry<String,String> item_printer1 =(Map.Entry<String,String>)fpdt_printer1_code.getSelectedItem();
                    String printer1_code = item_printer1.getKey();
                    Map.Entry<String,String> item_printer2 =(Map.Entry<String,String>)fpdt_printer2_code.getSelectedItem();
                    String printer2_code = item_printer2.getKey();
                    Map.Entry<String,String> item_printer3 =(Map.Entry<String,String>)fpdt_printer3_code.getSelectedItem();
                    String printer3_code = item_printer3.getKey();
                    Map.Entry<String,String> item_printer4 =(Map.Entry<String,String>)fpdt_printer4_code.getSelectedItem();
                    String printer4_code = item_printer4.getKey();
                    Map.Entry<String,String> item_printer5 =(Map.Entry<String,String>)fpdt_printer5_code.getSelectedItem();
                    String printer5_code = item_printer5.getKey();

                    // Empty id means insert. Bound values must follow the column order of their
                    // statement: price, cost, uom here, but price, uom, cost in the update below.
                    if(selected_product_id.equals("")){
                        // pdt_balance is written as the literal '0' rather than bound, so the
                        // statement has 27 columns but only 26 placeholders and 26 array entries.
                        posDB.execSQL("insert into t_product (   " +
                                "      pdt_code ," +
                                "      pdt_name ," +
                                "      pdt_description ," +
                                "      pdt_menu_group_code ," +
                                "      pdt_category_code ," +
                                "      pdt_price," +
                                "      pdt_cost," +
                                "      pdt_uom ," +
                                "      pdt_gst_code," +
                                "      pdt_gst_mode," +
                                "      pdt_printer1_code," +
                                "      pdt_printer2_code," +
                                "      pdt_printer3_code," +
                                "      pdt_printer4_code," +
                                "      pdt_printer5_code," +
                                "      pdt_bt_printer1_code," +
                                "      pdt_bt_printer2_code," +
                                "      pdt_bt_printer3_code," +
                                "      pdt_bt_printer4_code," +
                                "      pdt_bt_printer5_code," +
                                "      pdt_quick_mode_method," +
                                "      pdt_inventory_tracking," +
                                "      pdt_balance," +
                                "      pdt_decimal_quantity," +
                                "      pdt_status," +
                                "      created_date," +
                                "      modified_date" +
                                "    ) values (  " +
                                "?," +
                                "  ?," +
                                "  ?," +
                                "  ?," +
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
                                " ?, " +
                                " ?, " +
                                " ?, " +
                                " ?, " +
                                " ?, " +
                                " ?, " +
                                " ?, " +
                                " ?, " +
                                " '" + "0" + "', " +
                                " ?, " +
                                " ?, " +
                                "  ?," +
                                "  ? " +
                                " );",
                                new Object[]{
                                        fpdt_code.getText().toString(),
                                        fpdt_name.getText().toString(),
                                        fpdt_description.getText().toString(),
                                        menugroup_code,
                                        category_code,
                                        entry_price,
                                        entry_cost,
                                        fpdt_uom.getText().toString(),
                                        fpdt_gst_code.getSelectedItem().toString(),
                                        fpdt_gst_mode.getSelectedItem().toString(),
                                        printer1_code,
                                        printer2_code,
                                        printer3_code,
                                        printer4_code,
                                        printer5_code,
                                        fpdt_bt_printer1_code.getSelectedItem().toString(),
                                        fpdt_bt_printer2_code.getSelectedItem().toString(),
                                        fpdt_bt_printer3_code.getSelectedItem().toString(),
                                        fpdt_bt_printer4_code.getSelectedItem().toString(),
                                        fpdt_bt_printer5_code.getSelectedItem().toString(),
                                        quick_mode_method_code,
                                        fpdt_inventory_tracking.getSelectedItem().toString(),
                                        fpdt_decimal_quantity.getSelectedItem().toString(),
                                        fpdt_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        this_time_stamp
                                });

                        //Get Last Insert ID
                        Long lastId = Long.valueOf(10000);
                        // Takes the highest ROWID as the new row's id, which assumes the insert
                        // just made is the newest row; 10000 stays in place if the query returns
                        // no row.
                        String query_last_id = "SELECT ROWID from t_product order by ROWID DESC limit 1; ";
                        Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                        if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                            lastId = cursor_last_id.getLong(0); //The 0 is the column index, we only have 1 column, so the index is 0
                            if (lastId.equals(0)) lastId = Long.valueOf(10000);
                            else lastId = Long.valueOf(lastId);
                        }
                        cursor_last_id.close();

                        // Set before the photo is saved so the file is named after the new id. A
                        // retry after a failed photo save then takes the update path.
                        selected_product_id = String.valueOf(lastId);

                    }else {
                        // Updates every editable column and modified_date; created_date and
                        // pdt_balance keep their stored values.
                        posDB.execSQL("update t_product set " +
                                "pdt_code = ?,      " +
                                " pdt_name = ?," +
                                "      pdt_description = ?," +
                                "      pdt_menu_group_code = ?," +
                                "       pdt_category_code = ?,  " +
                                "      pdt_price = ?," +
                                "      pdt_uom = ?," +
                                "      pdt_cost = ?," +
                                "      pdt_gst_code = ?," +
                                "       pdt_gst_mode = ?," +
                                "       pdt_printer1_code = ?," +
                                "       pdt_printer2_code = ?," +
                                "       pdt_printer3_code = ?," +
                                "       pdt_printer4_code = ?," +
                                "       pdt_printer5_code = ?," +
                                "       pdt_bt_printer1_code = ?," +
                                "       pdt_bt_printer2_code = ?," +
                                "       pdt_bt_printer3_code = ?," +
                                "       pdt_bt_printer4_code = ?," +
                                "       pdt_bt_printer5_code = ?," +
                                "       pdt_quick_mode_method = ?," +
                                "       pdt_inventory_tracking = ?," +
                                "       pdt_decimal_quantity = ?," +
                                "       pdt_status = ?, " +
                                "       modified_date = ? " +
                                " where pdt_id = ?  ;",
                                new Object[]{
                                        fpdt_code.getText().toString(),
                                        fpdt_name.getText().toString(),
                                        fpdt_description.getText().toString(),
                                        menugroup_code,
                                        category_code,
                                        entry_price,
                                        fpdt_uom.getText().toString(),
                                        entry_cost,
                                        fpdt_gst_code.getSelectedItem().toString(),
                                        fpdt_gst_mode.getSelectedItem().toString(),
                                        printer1_code,
                                        printer2_code,
                                        printer3_code,
                                        printer4_code,
                                        printer5_code,
                                        fpdt_bt_printer1_code.getSelectedItem().toString(),
                                        fpdt_bt_printer2_code.getSelectedItem().toString(),
                                        fpdt_bt_printer3_code.getSelectedItem().toString(),
                                        fpdt_bt_printer4_code.getSelectedItem().toString(),
                                        fpdt_bt_printer5_code.getSelectedItem().toString(),
                                        quick_mode_method_code,
                                        fpdt_inventory_tracking.getSelectedItem().toString(),
                                        fpdt_decimal_quantity.getSelectedItem().toString(),
                                        fpdt_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        selected_product_id
                                });

                    }

                    //logic noted: compress image by 10 and save it into file
                    if (photo_imageview.getDrawable() != null && selectedImage != null) {
                        // A file is written only when an image was picked in this session; a photo
                        // already on disk is otherwise kept as it is.
                        try {
                            SaveAsImage(selected_product_id);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Photo could not be saved", Toast.LENGTH_SHORT).show();
                            // Returning skips finish(), so the form stays open even though the
                            // product row is already saved.
                            return;
                        }
                    }

                    finish();

                }//if entry error
            }
        });

        button_delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the Delete button of this dialog changes data; Cancel just closes it.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_product.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Removes the row by id, then records the deletion in
                                // t_sync_delete with module PRODUCT, the loaded product code in
                                // del_code1 and an empty del_code2.
                                posDB.execSQL("delete from  t_product where pdt_id = ?  ;", new Object[]{selected_product_id});

                                //memo get the time stamp
                                Calendar c = Calendar.getInstance();
                                // Same timestamp format as in Save, trailing space included.
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr= c.get(Calendar.HOUR_OF_DAY);//24-hour
                                min= c.get(Calendar.MINUTE);
                                sec= c.get(Calendar.SECOND);
                                this_time_stamp=yr+"-"+String.format("%02d",(mon+1))+"-"+String.format("%02d",dy)+" ";
                                this_time_stamp=this_time_stamp+String.format("%02d",(hr+0))+":"+String.format("%02d",(min+0))+":"+String.format("%02d",sec)+" ";

                                posDB.execSQL("insert into t_sync_delete (   " +
                                        "      del_module ," +
                                        "      del_code1 ," +
                                        "      del_code2 ," +
                                        "      created_date," +
                                        "      modified_date" +
                                        "    ) values (  " +
                                        "'" + "PRODUCT" + "'," +
                                        "  ?," +
                                        "  '" + "" + "'," +
                                        "  ?," +
                                        "  ? " +
                                        " );",
                                        new Object[]{selected_product_code, this_time_stamp, this_time_stamp});

                                dialog.dismiss();
                                // Finishing after the dialog closes returns to the caller with the
                                // product gone.
                                finish();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                delete_confirmation_DialogBox.show();
                // An AlertDialog's buttons exist only after show(), so their colours are set
                // afterwards.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            }
        });

        button_photo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int i = 0;
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 0 is handled as the camera case in onActivityResult.
                startActivityForResult(takePicture, i);//zero can be replaced with any action code

            }
        });

        button_gallery.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int i  = 1;
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is handled as the gallery case in onActivityResult.
                startActivityForResult(pickPhoto, i);

            }
        });

        //Hide the camera button
        button_photo.setVisibility(View.GONE);

        photo_remove_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Remove photo file
                removeImageFromStorage("/sdcard/pkopitiam_photo"+File.separator+"product"+File.separator,selected_product_id);

                // removeImageFromStorage makes this button visible, so hiding it has to come after
                // that call.
                photo_remove_button.setVisibility(View.GONE);
            }
        });

        if(set_sunmi_t2_vice_screen.equals("YES")) {
        }



    }//oncreate


    /**
     * Shows the customer dialog on the second display when at least two displays exist; with one
     * display nothing is shown and customerDisplay stays null.
     */
    private void initScreens() {
        screenManager.init(form_product.this);

        Display[] displays = screenManager.getDisplays();

        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if (customerDisplay != null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);


        // Code 0 is the camera and 1 the gallery; any other code, including 2 from the Bluetooth
        // prompt, does nothing. A cancelled pick leaves the current image and selectedImage
        // unchanged.
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){
                    // The camera returns a thumbnail bitmap in the "data" extra, which is shown
                    // first; the view is then set again from the intent's URI.
                    Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
                    photo_imageview.setImageBitmap(photo);
                    selectedImage = imageReturnedIntent.getData();
                    photo_imageview.setImageURI(selectedImage);
                }

                break;
            case 1:
                if(resultCode == RESULT_OK){
                    // Keeping the URI marks that a new picture must be written on Save.
                    selectedImage = imageReturnedIntent.getData();
                    photo_imageview.setImageURI(selectedImage);

                }
                break;
        }
    }

    /**
     * Saves whatever bitmap the image view currently shows, so its drawable must be a
     * BitmapDrawable; the picked URI is not read again.
     */
    public void SaveAsImage(String product_id) throws FileNotFoundException {

        Bitmap bitmap = ((BitmapDrawable) photo_imageview.getDrawable()).getBitmap();

        // Same name pattern that loadImageFromStorage and removeImageFromStorage use: id 42 gives
        // pdt_42.jpg.
        String fileName = "pdt_"+product_id+".jpg";

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        //memo send compressed image to file
        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, bytes);

        // mkdir makes only one level, so the parent folder is made before the product folder; each
        // call just returns false when its folder exists.
        File f1 = new File("/sdcard/pkopitiam_photo");
        f1.mkdir();

        File f2 = new File("/sdcard/pkopitiam_photo"+File.separator+"product");
        f2.mkdir();

        File f = new File("/sdcard/pkopitiam_photo"+File.separator+"product"+File.separator+fileName);

        FileOutputStream fo = null;
        try {
            // Any earlier photo for this id is replaced.
            f.delete();//Delete file
            f.createNewFile();
            fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown as FileNotFoundException so the Save handler's single catch reports any
            // write failure.
            throw new FileNotFoundException(e.getMessage());
        } finally {
            // The stream is closed whether or not the write worked.
            if(fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Deletes the file if present (a missing file is not an error), clears the view and makes the
     * remove button visible.
     */
    private void removeImageFromStorage(String path, String photo_id) {
        File f = new File(path, "pdt_"+photo_id+".jpg");

        f.delete();
        photo_imageview.setImageBitmap(null);

        photo_remove_button.setVisibility(View.VISIBLE);
    }

    /**
     * Loads pdt_<id>.jpg from the given folder. On success the image is shown and the remove
     * button made visible; a missing file is only logged.
     */
    private void loadImageFromStorage(String path, String photo_id)
    {

        FileInputStream fis = null;
        try {
            File f=new File(path, "pdt_"+photo_id+".jpg");
            fis = new FileInputStream(f);
            // decodeStream returns null for data it cannot decode, which leaves the view empty.
            Bitmap b = BitmapFactory.decodeStream(fis);

            photo_imageview.setImageBitmap(b);
            photo_remove_button.setVisibility(View.VISIBLE);

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Rounds half up through text to at most two decimals: 3.14159 formats as "3.14", and 2.5
     * stays "2.5" because "#" drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first position whose item equals value. With no match, including a null value,
     * the selection is left as it was. The spinner must use an ArrayAdapter.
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
     * Like SelectSpinnerItemByValue, but compares each Map.Entry key, so a LinkedHashMapAdapter
     * spinner is matched on the stored code, not the label. An empty value matches the blank first
     * entry.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);

            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate, guarded in case it is already closed.
        if (posDB.isOpen()) {
            posDB.close();
        }

        // Set only by initScreens, so the customer display is released just when one was created.
        if(customerDisplay!=null){
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }


    }


}//onclass
