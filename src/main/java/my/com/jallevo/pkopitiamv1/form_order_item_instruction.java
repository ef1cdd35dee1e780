/*
 * Shows the active preparation instructions assigned to the product of one invoice item, and lets
 * the user add or remove each instruction against that item in t_invoice_item_instruction.
 * onCreate reads the settings, finds the item's product from the item id passed in the intent, and
 * builds the list from t_instruction_assignment with a t_instruction lookup per assignment. Each
 * row's plus and minus buttons write the instruction row and then pass the item id to
 * calculate_order_item of the calculation class. Item and order header recalculation methods share
 * the settings fields, the timestamp field and the two database handles, which are opened in
 * onCreate and closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity whose fields carry state between onCreate, the adapter's button listeners and the
 * recalculation methods. The listeners and methods read the settings, the selected ids and the
 * database handles from these fields rather than from parameters.
 */
public class form_order_item_instruction extends AppCompatActivity {

    /**
     * posDB holds master data: settings, products, instructions and assignments. tranDB holds
     * invoice items, their instruction, add-on, flavor and drink rows, and order headers. Both are
     * opened in onCreate, before any listener can use them.
     */
    SQLiteDatabase tranDB=null, posDB=null;

    /**
     * Scratch fields that every timestamp builder overwrites. Only this_time_stamp is read after
     * they are set.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Built as year, two-digit month, day, hour, minute and second in the pattern "yyyy-MM-dd
     * HH:mm:ss", with a trailing space. It is rebuilt before each write, and
     * re_calculate_order_header stamps the header with whatever value was built last.
     */
    String this_time_stamp = "" ;

    /**
     * Invoice item id taken from the "IviID" extra. Every instruction read and write on this
     * screen is keyed by it.
     */
    String selected_ivi_id = "";
    /**
     * Product of the selected item, read from t_invoice_item. It decides which instruction
     * assignments are listed.
     */
    String selected_pdt_id = "";
    /**
     * set_gst equal to "YES" turns GST on. set_gst_computation chooses the branch: "ITEM" computes
     * GST per item, and "HEADER" computes it on the order total.
     */
    String set_gst="", set_gst_computation = "";
    /**
     * Percentages are held as whole numbers, for example 6 for 6 %. The header recalculation
     * divides them by 100.
     */
    float set_gst_percentage = 0, set_service_charge_percentage = 0;
    /**
     * "YES" for the tax flag folds the service charge into the amount GST is charged on. Any other
     * value adds it after GST. A computation value of "HEADER" adds the service charge at header
     * level when GST is off.
     */
    String set_service_charge_subjected_to_tax = "", set_service_charge_computation = "";

    TextView fpdt_code,fpdt_barcode,fpdt_name;
    EditText fpdt_quantity;
    TextView fpdt_uom;
    TextView fpdt_gst_code,fpdt_gst_mode,fpdt_gst_percentage,fpdt_gst_amount;
    TextView fpdt_total_amount;
    EditText fpdt_price, fpdt_discount_value, fpdt_discount_percentage;

    /**
     * Process-wide singleton that initScreens uses to enumerate the attached displays.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Stays null unless initScreens finds a second display. onDestroy checks for null before
     * releasing it.
     */
    private CustomerDisplay customerDisplay = null;

    ListView InstructionList;

    /**
     * Raw text of the setting. Only the exact value "YES" is tested.
     */
    String set_sunmi_t2_vice_screen = "";

    /**
     * The order of steps matters. The settings are read first, then the item's product, then the
     * instruction list, because each query uses a field the previous step filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_instruction);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both databases are opened by name in private mode and are created empty if absent. A
        // missing table then makes the first rawQuery throw.
        posDB = openOrCreateDatabase("pkopitiam_db",Context.MODE_PRIVATE,null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db",Context.MODE_PRIVATE,null);

        // Only the first row of t_setting is read. If the table is empty, every setting keeps its
        // initial value.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);

        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage =cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
            set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_gst_percentage =cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
            // The field starts at 0, so after a single onCreate it holds the stored percentage.
            set_service_charge_percentage +=cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"));
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            set_service_charge_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_computation"));
        }
        // Closed outside the null check, so the cursor is released even when t_setting has no
        // rows.
        cursor_setting.close();

        // With no extras, selected_ivi_id and selected_pdt_id keep their initial values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_ivi_id = extras.getString("IviID");

            Log.d("CartInstruction", " " + selected_ivi_id);


            // Only the first matching item row is used. If none matches, selected_pdt_id is left
            // unchanged.
            Cursor cursor = tranDB.rawQuery("select * from t_invoice_item   " +
                                            "where ivi_id = '" + selected_ivi_id + "' ", null);

            if (cursor != null && cursor.moveToFirst()) {
                selected_pdt_id = cursor.getString(cursor.getColumnIndex("ivi_product_id"));
            }
            cursor.close();
        }

        InstructionList = findViewById(R.id.listView_instruction);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Log.d("CartInstruction", "Start");

        // Each assignment row names one instruction id for the product. Several rows can point at
        // the same instruction, and each one then produces its own list row.
        Cursor c = posDB.rawQuery("select * from t_instruction_assignment " +
                "       where asgi_product_id = '" + selected_pdt_id + "' ", null);

        Log.d("CartInstruction","select * from t_instruction_assignment        where asgi_product_id = '" + selected_pdt_id + "' ");

        // The count check stops the do-while from reading an empty cursor, because a do-while body
        // runs once before its condition is tested.
        if( c != null && c.getCount() > 0 ) {
            Log.d("CartInstruction", "Total " + String.valueOf(c.getCount()));
            c.moveToFirst();

            if (c != null) {
                do {
                    Log.d("CartInstruction", "Looping "+c.getString(c.getColumnIndex("asgi_instruction_id")));
                    // Looks up each assigned instruction separately. Only instructions with
                    // ins_status 'ACTIVE' are listed, so an inactive one is silently left out.
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id  = '" + c.getString(c.getColumnIndex("asgi_instruction_id")) + "' and ins_status = 'ACTIVE'  ", null);
                    if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                        Log.d("CartInstruction", "Inside Looping "+c.getString(c.getColumnIndex("asgi_instruction_id")));
                        String ins_id  = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id"));
                        String ins_name = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name"));
                        String ins_code = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code"));

                        // A fresh map for each row is needed because the list keeps references.
                        // Reusing one map would make every row show the last instruction read.
                        map = new HashMap<String, String>();
                        map.put("id", ins_id);
                        map.put("name", ins_name);
                        map.put("code", ins_code);
                        mylist.add(map);
                    }
                    cursor_instruction.close();

                } while (c.moveToNext());
            }

        }
        // Closed whether or not any assignment was found.
        c.close();

        //ADAPTER
        MyInstructionSelectionAdapter instructionListAdapter = new MyInstructionSelectionAdapter(
                getApplicationContext(), mylist, R.layout.row_instruction_selection,
                new String[] { "id", "name" }, new int[] {
                R.id.list_instruction_id, R.id.list_instruction_name }) ;

        // Only "id" and "name" are bound to views. The instruction code is carried in the map but
        // not shown.
        InstructionList.setAdapter(instructionListAdapter);

        // The Done button only closes the screen. Every quantity change is already written to
        // tranDB when plus or minus is tapped.
        ImageButton button_instruction_done = (ImageButton)findViewById(R.id.btn_instruction_done);
        button_instruction_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        if( set_sunmi_t2_vice_screen.equals("YES")){
        }

    }

    /**
     * Shows a CustomerDisplay on the display at index 1, and only when more than one display
     * exists. With a single display customerDisplay stays null.
     */
    private void initScreens( ) {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if(customerDisplay!=null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Extends the standard two-field binding with a per-row quantity label and plus and minus
     * buttons. The buttons write straight to t_invoice_item_instruction.
     */
    public class MyInstructionSelectionAdapter extends SimpleAdapter {


        public MyInstructionSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

        }

        /**
         * super.getView binds id and name first. The id is then read back from its text view so
         * the listeners know which instruction the row stands for. The quantity is then loaded
         * from tranDB for that instruction and the selected item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            TextView txt = view.findViewById(R.id.list_instruction_id);

            // Final so the anonymous listeners below can capture it. Each recycled view gets new
            // listeners bound to its current row.
            final String instruction_id_selected = txt.getText().toString();


            final TextView qty = view.findViewById(R.id.list_instruction_qty);

            // Reset before the lookup because a recycled convertView can still show the previous
            // row's quantity. With no stored row the label reads 0.
            qty.setText("0");

            // At most one row per item and instruction is expected. Only the first row's
            // ivt_quantity is shown.
            Cursor cursor_cart_default = tranDB.rawQuery("select * from t_invoice_item_instruction   " +
                    "where ivt_ivi_id = '" + selected_ivi_id + "'   and ivt_instruction_id = '" + instruction_id_selected + "' ", null);
            if (cursor_cart_default != null && cursor_cart_default.moveToFirst()) {
                qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("ivt_quantity"))));
            }
            cursor_cart_default.close();



            Button button_plus = view.findViewById(R.id.button_plus);

            // Acts only when the label reads below 1. From 0 it writes quantity 1. From 1 or more
            // it does nothing, and calculate_order_item is not called either. For example, "0"
            // becomes 1 and is stored, while a second tap leaves 1.
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Parses the label into the shared this_qty field. A label that is not an
                    // integer makes Integer.valueOf throw.
                    this_qty = Integer.valueOf(qty.getText().toString());


                    // Calendar.MONTH is zero-based, so mon + 1 is formatted. January is stored as
                    // 01.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + (String.format("%02d",mon + 1)) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp += String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";


                    // This lookup has no ACTIVE filter. If the instruction row is gone, the tap
                    // changes nothing.
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id  = '" +  instruction_id_selected + "' ", null);
                    if( cursor_instruction != null && cursor_instruction.moveToFirst()) {


                        if( this_qty < 1 ){


                            this_qty  +=1;

                            qty.setText(String.valueOf(this_qty));
                            // Price and cost are copied from t_instruction, but the stored total
                            // amount is written as 0 in both the update and the insert.
                            this_instruction_total_amount = 0;

                            // Checking for an existing row first keeps a single row per item and
                            // instruction pair. The update path changes it in place; otherwise a
                            // new row is inserted.
                            Cursor cursor_cart = tranDB.rawQuery("select * from t_invoice_item_instruction   " +
                                    "where ivt_ivi_id = '" + selected_ivi_id + "'   and ivt_instruction_id = '" + instruction_id_selected + "' ", null);

                            if( cursor_cart != null && cursor_cart.moveToFirst()){
                                // Keyed by the ivt_id of the first matching row, with every value
                                // passed as a bound argument. modified_date is refreshed and
                                // created_date is left as it was.
                                tranDB.execSQL("update t_invoice_item_instruction set " +
                                        "    ivt_ivi_id = ?, " +
                                        "    ivt_instruction_id = ?, " +
                                        "  ivt_instruction_code = ? , " +
                                        "  ivt_instruction_name = ?, " +
                                        "   ivt_instruction_description = ?, " +
                                        "   ivt_price = ?, " +
                                        "   ivt_cost = ?, " +
                                        "   ivt_quantity = ?, " +
                                        "   ivt_uom = ?, " +
                                        "   ivt_total_amount= ?, " +
                                        "   modified_date = ? " +
                                        " where ivt_id= ? ;", new Object[] {
                                        selected_ivi_id,
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_description")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_price")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_cost")),
                                        String.valueOf(this_qty),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_uom")),
                                        String.valueOf(this_instruction_total_amount),
                                        this_time_stamp,
                                        cursor_cart.getString(cursor_cart.getColumnIndex("ivt_id")) });
                            }
                            else{

                                // Twelve placeholders match the twelve listed columns.
                                // created_date and modified_date both get the same new timestamp.
                                tranDB.execSQL("insert into t_invoice_item_instruction (" +
                                        " " +
                                        "  ivt_ivi_id , " +
                                        "  ivt_instruction_id , " +
                                        "  ivt_instruction_code , " +
                                        "  ivt_instruction_name, " +
                                        "   ivt_instruction_description, " +
                                        "   ivt_price, " +
                                        "   ivt_cost, " +
                                        "   ivt_quantity , " +
                                        "   ivt_uom, " +
                                        "   ivt_total_amount, " +
                                        "   created_date, " +
                                        "   modified_date " +
                                        "   ) values ( " +
                                        " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                                        "  );", new Object[] {
                                        selected_ivi_id,
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_description")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_price")),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_cost")),
                                        String.valueOf(this_qty),
                                        cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_uom")),
                                        String.valueOf(this_instruction_total_amount),
                                        this_time_stamp,
                                        this_time_stamp });
                            }
                            cursor_cart.close();

                            // Runs only after a write, so the item's totals are recomputed from
                            // the row just saved.
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_order_item(selected_ivi_id);
                        }

                    }
                    // Closed in every case, including when the instruction lookup found nothing.
                    cursor_instruction.close();


                }

            });

            // Acts only when the label is above 0. Going from 1 to 0 deletes the instruction row.
            // A higher stored value, such as 2 read from the database, is reduced by one and
            // updated.
            Button button_minus = view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());


                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + (String.format("%02d",mon + 1)) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp += String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";


                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id  = '" +  instruction_id_selected + "' ", null);
                    if( cursor_instruction != null && cursor_instruction.moveToFirst()) {


                        if( this_qty > 0 ){

                            this_qty  -=1;

                            // The label is updated before the database write, so the screen shows
                            // the new value even if the write later throws.
                            qty.setText(String.valueOf(this_qty));
                            this_instruction_total_amount = 0;

                            if( this_qty < 1 ){
                                // Deletes every row for this item and instruction pair, not only
                                // the first one.
                                tranDB.execSQL("delete from t_invoice_item_instruction  " +
                                        " where ivt_ivi_id = '" + selected_ivi_id + "'   and ivt_instruction_id = '" + instruction_id_selected + "' ;");

                            }
                            else{
                                // The insert branch covers a label above 0 with no stored row.
                                // That row is recreated with the reduced quantity.
                                Cursor cursor_cart = tranDB.rawQuery("select * from t_invoice_item_instruction   " +
                                        "where ivt_ivi_id = '" + selected_ivi_id + "'   and ivt_instruction_id = '" + instruction_id_selected + "' ", null);

                                if( cursor_cart != null && cursor_cart.moveToFirst()){
                                    tranDB.execSQL("update t_invoice_item_instruction set " +
                                            "    ivt_ivi_id = ?, " +
                                            "    ivt_instruction_id = ?, " +
                                            "  ivt_instruction_code = ? , " +
                                            "  ivt_instruction_name = ?, " +
                                            "   ivt_instruction_description = ?, " +
                                            "   ivt_price = ?, " +
                                            "   ivt_cost = ?, " +
                                            "   ivt_quantity = ?, " +
                                            "   ivt_uom = ?, " +
                                            "   ivt_total_amount= ?, " +
                                            "   modified_date = ? " +
                                            " where ivt_id= ? ;", new Object[] {
                                            selected_ivi_id,
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_description")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_price")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_cost")),
                                            String.valueOf(this_qty),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_uom")),
                                            String.valueOf(this_instruction_total_amount),
                                            this_time_stamp,
                                            cursor_cart.getString(cursor_cart.getColumnIndex("ivt_id")) });
                                }
                                else{

                                    tranDB.execSQL("insert into t_invoice_item_instruction (" +
                                            " " +
                                            "  ivt_ivi_id , " +
                                            "  ivt_instruction_id , " +
                                            "  ivt_instruction_code , " +
                                            "  ivt_instruction_name, " +
                                            "   ivt_instruction_description, " +
                                            "   ivt_price, " +
                                            "   ivt_cost, " +
                                            "   ivt_quantity , " +
                                            "   ivt_uom, " +
                                            "   ivt_total_amount, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                                            "  );", new Object[] {
                                            selected_ivi_id,
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_description")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_price")),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_cost")),
                                            String.valueOf(this_qty),
                                            cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_uom")),
                                            String.valueOf(this_instruction_total_amount),
                                            this_time_stamp,
                                            this_time_stamp });
                                }
                                cursor_cart.close();
                            }
                            // Runs after either the delete or the update/insert, so the item total
                            // follows both paths.
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_order_item(selected_ivi_id);
                        }

                    }
                    cursor_instruction.close();

                }
            });


            // Returns the view with listeners that capture this row's instruction id and quantity
            // label.
            return view;
        }
    }


    /**
     * Set to 0 by both listeners just before writing. It is the total amount stored for an
     * instruction row.
     */
    double this_instruction_total_amount = 0;
    /**
     * Shared by the plus and minus listeners. Each tap overwrites it from the tapped row's label
     * before using it.
     */
    int this_qty = 0;
    /**
     * Computes an item's totals from its price, quantity and child rows. It then applies discount,
     * service charge and GST according to the settings, writes them to t_invoice_item, and
     * refreshes that item's order header. If no item matches the id, nothing is written.
     */
    public void re_calculate_order_item(int ivi_id ){
        Log.d("CartAddon", " re_calculate_cart_item(" + String.valueOf(ivi_id) + ") ");

        Cursor cursor_cart = tranDB.rawQuery("select * from t_invoice_item " +
                "       where ivi_id = '" + ivi_id + "' ", null);

        if( cursor_cart != null && cursor_cart.moveToFirst() ) {
            // Only whether a product exists is tested; no product column is read. Without a
            // product the item row is not updated, but the header recalculation below still runs.
            Cursor cursor_product = posDB.rawQuery("select * from t_product " +
                    "   where pdt_id = '" + cursor_cart.getString(cursor_cart.getColumnIndex("ivi_product_id")) + "' ", null);
            if (cursor_product != null && cursor_product.moveToFirst()) {
                double product_amount = 0;
                product_amount = 0;
                // Price and quantity are stored as text and parsed here. A null or non-numeric
                // value throws.
                product_amount += Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_price"))) *
                        Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_quantity")));

                //Calculate ADDON
                double this_addon_total_amount = 0;
                // Sums ivd_total_amount over the item's add-on rows. With no rows the sum stays 0.
                Cursor cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                        "   where ivd_ivi_id = '" + cursor_cart.getString(cursor_cart.getColumnIndex("ivi_id")) + "' ", null);
                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                    cursor_addon.moveToFirst();

                    if (cursor_addon != null) {
                        do {
                            //Looping For ADDON
                            //Calculate total Amount
                            this_addon_total_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));

                        } while (cursor_addon.moveToNext());
                    }

                }
                cursor_addon.close();
                product_amount+=this_addon_total_amount;


                //Calculate FLAVOR
                double this_flavor_total_amount = 0;
                // Same summing for flavor rows through ivf_total_amount.
                Cursor cursor_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                        "   where ivf_ivi_id = '" + cursor_cart.getString(cursor_cart.getColumnIndex("ivi_id")) + "' ", null);
                if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                    cursor_flavor.moveToFirst();

                    if (cursor_flavor != null) {
                        do {
                            //Looping For FLAVOR
                            //Calculate total Amount
                            this_flavor_total_amount += cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));

                        } while (cursor_flavor.moveToNext());
                    }

                }
                cursor_flavor.close();
                product_amount+=this_flavor_total_amount;

                //Calculate DRINK
                double this_drink_total_amount = 0;
                // Same summing for drink rows through ivk_total_amount. After this, product_amount
                // includes all three child totals.
                Cursor cursor_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                        "   where ivk_ivi_id = '" + cursor_cart.getString(cursor_cart.getColumnIndex("ivi_id")) + "' ", null);
                if (cursor_drink != null && cursor_drink.getCount() > 0) {
                    cursor_drink.moveToFirst();

                    if (cursor_drink != null) {
                        do {
                            //Looping For DRINK
                            //Calculate total Amount
                            this_drink_total_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));

                        } while (cursor_drink.moveToNext());
                    }

                }
                cursor_drink.close();

                product_amount+=this_drink_total_amount;



                //DISCOUNT
                double discount_total = 0;
                double before_gst_amount = 0;
                double total_service_charge = 0;
                // The service charge percentage comes from the item row, not from the settings, so
                // each item can carry its own rate.
                double this_item_service_charge_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_total_service_charge_percentage")));
                double gst_percentage = 0, gst_amount=0, total_amount=0;
                String gst_mode = "";

                //DISCOUNT (PERCENTAGE plus AMOUNT)
                discount_total = roundTwoDecimals((Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_discount_percentage")))*product_amount/100) +
                        Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_discount_value"))));

                // The discount is the percentage share plus the fixed value, rounded to two
                // decimals. For example, an amount of 20 with 10 % and 1 gives 2 + 1 = 3, leaving
                // 17.
                before_gst_amount = product_amount - discount_total;

                // Charged on the discounted amount. For example, 10 % of 17 is 1.7, which is not
                // rounded here.
                total_service_charge = (this_item_service_charge_percentage*before_gst_amount/100);

                // Folding the charge into the base makes GST apply to it. Otherwise it is added
                // after GST further down.
                if( set_service_charge_subjected_to_tax.equals("YES")){
                    before_gst_amount+=total_service_charge;
                }

                gst_percentage = cursor_cart.getDouble(cursor_cart.getColumnIndex("ivi_gst_percentage"));
                gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("ivi_gst_mode"));
                if( set_gst.equals("YES")){

                    // Any value other than "ITEM" leaves gst_amount at 0 and the total untaxed, so
                    // that GST is left to the header.
                    if( set_gst_computation.equals("ITEM")) {
                        if (gst_mode.equals("INCLUSIVE")) {
                            //Deduct Amount
                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (100 + gst_percentage));

                            total_amount = roundTwoDecimals(before_gst_amount);

                            before_gst_amount = total_amount - gst_amount;

                        } else {
                            //Add GST
                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);

                            total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                        }
                    }
                    else{

                        //Show In ORDER HEADER Only
                        total_amount = roundTwoDecimals(before_gst_amount);

                    }
                }
                else{
                    // Without GST the total is just the rounded discounted amount, which already
                    // includes the service charge if it was folded in.
                    total_amount = roundTwoDecimals(before_gst_amount);
                }


                // When the charge was not folded in, it is added unrounded after GST, so the total
                // can carry more than two decimals.
                if( !set_service_charge_subjected_to_tax.equals("YES")) {
                    total_amount += total_service_charge;
                }

                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" + (String.format("%02d",mon + 1)) + "-" + String.format("%02d",dy) + " ";
                // The update that follows writes every computed total as a quoted string for this
                // ivi_id. Fields not listed keep their values.
                this_time_stamp += String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                //Save into Cart

                tranDB.execSQL("update t_invoice_item set " +

                        "    ivi_total_drink = '" + String.valueOf(this_drink_total_amount) + "', " +
                        "    ivi_total_flavor = '" + String.valueOf(this_flavor_total_amount) + "', " +
                        "    ivi_total_addon = '" + String.valueOf(this_addon_total_amount) + "', " +

                        "      ivi_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                        "      ivi_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +

                        //ivi_discount_value not changed
                        "    ivi_discount_total = '" + String.valueOf(discount_total) + "', " +
                        "    ivi_total_before_gst= '" + String.valueOf(before_gst_amount) + "', " +
                        "    ivi_gst_amount= '" + String.valueOf(gst_amount) + "', " +
                        "    ivi_total_amount= '" + String.valueOf(total_amount) + "', " +

                        "    modified_date = '" + this_time_stamp + "' " +

                        "   where ivi_id = '" + ivi_id + "'");


            }
            cursor_product.close();

            //Re-calculate Header
            String this_order_id = cursor_cart.getString(cursor_cart.getColumnIndex("ivi_order_id"));

            // The header is refreshed from the item's order id even when the product lookup failed
            // and the item was not updated.
            re_calculate_order_header(this_order_id);

        }
        cursor_cart.close();
    }



    /**
     * Totals an order from its SENT items. It chooses one of three computations: GST on the
     * header, GST summed from the items, or no GST. It then writes discount, before-GST, GST,
     * total, rounding and rounded total to the SENT header row.
     */
    public void re_calculate_order_header(String selected_orh_id){

            double discount_amount=0, before_gst_amount=0, final_amount=0, final_amount_rounded=0  ;
            double final_gst_amount  = 0;
        double service_charge_amount = 0;

            // An aggregate without GROUP BY returns one row even when no SENT item matches, with
            // NULL sums in that case.
            String Query = "Select sum(ivi_discount_total) as discount_amount,  " +
                    "  sum(ivi_total_before_gst) as before_gst_amount ,  " +
                    "  sum(ivi_gst_amount) as gst_amount,  " +
                    "  sum(ivi_total_amount) as total_amount " +
                    " from t_invoice_item " +
                    " where ivi_order_id = '" + selected_orh_id + "' " +
                    " and ivi_status = 'SENT' ; ";
            Cursor cursor = tranDB.rawQuery(Query, null);

            if (cursor != null && cursor.moveToFirst()) {

        if( set_gst.equals("YES")) {

            // Header mode recomputes GST and the service charge from the summed before-GST amount
            // using the settings percentages, and ignores the items' own totals. For example, 100
            // with 6 % and 10 % gives 6 + 10, so the total is 116.
            if( set_gst_computation.equals("HEADER")) {

                discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));

                final_gst_amount = before_gst_amount * (set_gst_percentage/100);

                service_charge_amount = (set_service_charge_percentage/100) * before_gst_amount;
                final_amount = before_gst_amount + final_gst_amount + service_charge_amount;


                // Rounds to the nearest 0.05 by scaling by 20. For example, 116.37 × 20 = 2327.4,
                // which rounds to 2327, and 2327 / 20 = 116.35.
                final_amount_rounded = Double.valueOf(Math.round(final_amount * 20.0)) / 20.0;
                Log.d("Checkout","Final Amount:"+String.valueOf(final_amount));
            }
            else{

                // Item mode trusts the per-item GST and totals and only sums them. The service
                // charge is already inside each item's total.
                discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));

                final_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));

                final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                final_amount_rounded = Double.valueOf(Math.round(final_amount * 20.0)) / 20.0;
            }
        }
        else{

            // Without GST the summed item totals are used. A service charge from the settings is
            // added only when its computation is "HEADER".
            discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
            before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));

            if( set_service_charge_computation.equals("HEADER")) {
                service_charge_amount= (set_service_charge_percentage/100) * before_gst_amount;
            }
            final_gst_amount = 0;


            final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));

            if( set_service_charge_computation.equals("HEADER")) {

                final_amount += service_charge_amount;
            }
            final_amount_rounded = Double.valueOf(Math.round(final_amount * 20.0)) / 20.0;
        }
            }
            cursor.close();

            // The rounded total minus the exact total. For example, 116.35 − 116.37 gives −0.02.
            double rounding =  roundTwoDecimals(final_amount_rounded-final_amount);

            // Only a header still in SENT status is updated. modified_date uses the timestamp
            // built most recently in this activity.
            tranDB.execSQL("update t_order_header set " +
                    "    orh_discount_total = '" + String.valueOf(discount_amount) + "', " +
                    "    orh_total_before_gst = '" + String.valueOf(before_gst_amount) + "', " +
                    "    orh_gst_amount= '" + String.valueOf(final_gst_amount) + "', " +
                    "    orh_total_amount= '" + String.valueOf(final_amount) + "', " +
                    "    orh_rounding_amount= '" + String.valueOf(rounding) + "', " +
                    "    orh_total_amount_rounded = '" + String.valueOf(final_amount_rounded) + "', " +
                    "    modified_date  = '" + this_time_stamp + "' " +
                    "    where orh_id = '" + selected_orh_id + "' and orh_status = 'SENT'  ;");

            // An order whose unrounded total is exactly 0 is moved from SENT to REJECTED.
            if( final_amount == 0 ){
                tranDB.execSQL("update t_order_header set " +
                        "    orh_status = 'REJECTED', " +
                        "    modified_date  = '" + this_time_stamp + "' " +
                        "    where orh_id = '" + selected_orh_id + "' and orh_status = 'SENT'  ;");
            }

    }

    /**
     * Formats with at most two decimals and HALF_UP rounding, then parses the text back. US
     * symbols keep the decimal separator a point, so Double.valueOf can parse it in any locale.
     * For example, 3.456 gives "3.46", and 3.0 gives "3".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Searches the adapter items in order and selects the first one equal to value. If none
     * matches, the selection is unchanged. The adapter must be an ArrayAdapter of strings.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * Closes posDB and tranDB only if they are still open. The customer display is released only if one was
     * created.
     */
    public void onDestroy() {
        // The two open checks and the null check below let onDestroy release only what was
        // actually opened or created.
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
        if (customerDisplay != null){
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }
    }
}
