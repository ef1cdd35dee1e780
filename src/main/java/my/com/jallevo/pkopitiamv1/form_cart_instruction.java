/*
 * Lets the user attach preparation instructions to one cart line and keeps that line's instruction
 * rows in t_cart_instruction in step with the buttons. onCreate loads settings from t_setting,
 * reads the cart row named by the "CrtID" extra to get its product, and lists each ACTIVE
 * instruction assigned to that product. Each list row shows the quantity stored for that
 * instruction and has plus and minus buttons. A button press writes the change straight to the
 * database, then passes the cart id to calculate_cart_item of calculation. The helpers all use the
 * shared posDB handle, which onDestroy closes. re_calculate_cart_item rebuilds a cart line's
 * totals from its price, quantity, add-ons, flavors, drinks, discount, service charge and GST.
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
 * Activity for one cart line. Every change is saved the moment a button is pressed, so closing the
 * screen needs no save step.
 */
public class form_cart_instruction extends AppCompatActivity {
    /**
     * Opened in onCreate and used by the list adapter's click handlers and by
     * re_calculate_cart_item. It stays open until onDestroy.
     */
    SQLiteDatabase posDB;
    ListView InstructionList;
    TextView fpdt_name,fpdt_code,fpdt_barcode,fpdt_uom,fpdt_gst_amount,fpdt_total_amount,fpdt_gst_code,fpdt_gst_mode,fpdt_gst_percentage;
    EditText fpdt_discount_percentage,fpdt_discount_value,fpdt_price,fpdt_quantity;
    /**
     * Rebuilt just before each database write as "yyyy-MM-dd HH:mm:ss " with a trailing space, and
     * stored as created_date and modified_date.
     */
    String this_time_stamp = "";
    /**
     * Reset to 0 before every insert or update, so each instruction row is saved with a
     * cri_total_amount of 0 whatever ins_price holds.
     */
    double this_instruction_total_amount;
    /**
     * A field shared by every list row. Each click first re-reads it from that row's own quantity
     * text, so a value left over from another row is never used.
     */
    int this_qty;

    /**
     * Cart line id taken from the "CrtID" extra. It is the key for every t_cart_instruction read,
     * insert, update and delete here.
     */
    String selected_crt_id = "";
    /**
     * Product of the cart line, read from t_cart.crt_product_id. It picks which instruction
     * assignments are listed.
     */
    String selected_pdt_id = "";

    /**
     * The next four fields are loaded from the first t_setting row. They are compared against
     * "YES" and "ITEM" in re_calculate_cart_item, and they keep their defaults if the table is
     * empty.
     */
    String set_gst = "";
    String set_gst_computation = "";
    double set_service_charge_percentage = 0 ;
    String set_service_charge_subjected_to_tax = "";

    /**
     * Scratch date and time parts, overwritten each time a timestamp is built.
     */
    private int yr, mon, dy, hr, min, sec ;// date and time

    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Stays null unless initScreens finds a second display. onDestroy checks for null before
     * releasing it.
     */
    private CustomerDisplay customerDisplay = null;

    /**
     * Holds the setting's text. onCreate only compares it with "YES".
     */
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_instruction);

        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same database name is used for all reads and writes in this class.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE,null);

        // Only the first settings row is read. Any further rows are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {

            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            // Adding the float to 0 widens it to double for the field.
            set_service_charge_percentage = 0 + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"));
            set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));

            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        // Without extras, selected_crt_id and selected_pdt_id keep their initial values, and the
        // queries below run with them.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            selected_crt_id = extras.getString("CrtID") ;
            Log.d("CartInstruction", " "+selected_crt_id);

            // The cart line is looked up only to learn its product id. If no row matches,
            // selected_pdt_id stays unchanged.
            Cursor cursor  = posDB.rawQuery("select * from t_cart where crt_id = ? ", new String[] {String.valueOf(selected_crt_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_pdt_id = cursor.getString(cursor.getColumnIndex("crt_product_id"));

            }
            cursor.close();
        }

        InstructionList = (ListView) findViewById(R.id.listView_instruction);
        // One map per listed instruction, with the keys "id", "name" and "code".
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Log.d("CartInstruction","Start");

        // Gets every instruction assigned to the cart line's product. The instruction details come
        // from a second query for each row.
        Cursor c = posDB.rawQuery("select * from t_instruction_assignment " +
                "       where asgi_product_id = ? ", new String[] {String.valueOf(selected_pdt_id)});

        Log.d("CartInstruction","select * from t_instruction_assignment " +
                "       where asgi_product_id = '"+ selected_pdt_id +"' ");

        // Iterates only when at least one assignment exists. With none, the list is bound empty.
        if(c != null && c.getCount() > 0){
            Log.d("CartInstruction","Total "+String.valueOf(c.getCount()));
            c.moveToFirst();

            if (c != null){

                do {
                    Log.d("CartInstruction","Looping "+c.getString(c.getColumnIndex("asgi_instruction_id")));

                    // A separate query for each assignment. Only instructions whose ins_status is
                    // 'ACTIVE' are added, so inactive or missing instructions are left out of the
                    // list.
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id  = ? and ins_status = 'ACTIVE'  ", new String[] {String.valueOf(c.getString(c.getColumnIndex("asgi_instruction_id")))});

                    if (cursor_instruction != null && cursor_instruction.moveToFirst()) {

                        Log.d("CartInstruction","Inside Looping "+c.getString(c.getColumnIndex("asgi_instruction_id")));

                        String ins_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id"));
                        String ins_name = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name"));
                        String ins_code = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code"));

                        // "code" is stored but not bound, because the adapter maps only "id" and
                        // "name".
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

        c.close();

        // Binds the instruction id and name into each row. getView later reads the id back out of
        // its TextView to key the row's database work.
        MyInstructionSelectionAdapter instructionListAdapter = new MyInstructionSelectionAdapter(getApplicationContext(),
                mylist, R.layout.row_instruction_selection,new String[] {"id", "name"}, new int[] {R.id.list_instruction_id, R.id.list_instruction_name});
        InstructionList.setAdapter(instructionListAdapter);

        ImageButton button_instruction_done = (ImageButton) findViewById(R.id.btn_instruction_done);
        // Done only closes the screen. The instruction rows were already written by the plus and
        // minus handlers.
        button_instruction_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                form_cart_instruction.this.finish();

            }
        });

        if (set_sunmi_t2_vice_screen.equals("YES")) {
        }


    }

    /**
     * Sets up the screen manager and, when more than one display exists, shows a CustomerDisplay
     * on the second one with a blank screen and video.
     */
    private void initScreens() {
        screenManager.init(this);

        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            this.customerDisplay = new CustomerDisplay(this, displays[1]);

            if (this.customerDisplay != null) {
                this.customerDisplay.show();
                this.customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * A SimpleAdapter that adds a stored quantity and plus/minus handlers to each row. It runs
     * several database queries for every getView call.
     */
    public class MyInstructionSelectionAdapter extends SimpleAdapter {

        public MyInstructionSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The superclass fills in the id and name. The id is then read back from the view, so
            // the row's queries and writes always use the instruction shown in that row.
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById (R.id.list_instruction_id);
            String instruction_id_selected = txt.getText().toString();

            final TextView qty = (TextView)view.findViewById(R.id.list_instruction_qty);
            // Set to "0" first because row views are reused. It is overwritten only when a
            // t_cart_instruction row exists for this cart line and instruction.
            qty.setText("0");

            // Reads the saved quantity for this cart line and instruction.
            Cursor cursor_cart_default = posDB.rawQuery("select * from t_cart_instruction " +
                    "   where cri_crt_id = ?   and cri_instruction_id = ? ", new String[] {String.valueOf(selected_crt_id), instruction_id_selected});
            if (cursor_cart_default != null && cursor_cart_default.moveToFirst()) {

                qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("cri_quantity"))));

            }
            cursor_cart_default.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Plus handler. It adds one to the quantity and saves it, either by updating the
            // existing row or by inserting a new one.
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quantity comes from the row's displayed text, not from the database. The
                    // text and the stored row are kept equal by setting the text each time a row
                    // is written.
                    this_qty = Integer.valueOf(qty.getText().toString());

                    Calendar c = Calendar.getInstance(); // Starts with today's date and time
                    yr = c.get(Calendar.YEAR); // Pick current yr
                    mon = c.get(Calendar.MONTH); // Goes from 0 to 11, where 0 is JAN, so you will need to +1 it
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    // Builds the timestamp. Calendar months start at 0, so month 0 becomes "01",
                    // and each part is zero-padded, so hour 9 becomes "09".
                    this_time_stamp = yr +"-"+String.format("%02d", mon + 1)+"-"+String.format("%02d", dy)+" ";
                    this_time_stamp += String.format("%02d", hr + 0) +":" + String.format("%02d", min + 0) +":" + String.format("%02d", sec) + " ";

                    // Unlike the list query, this lookup does not filter on ins_status. The
                    // instruction's current code, name, description, price, cost and uom are
                    // copied into the cart row.
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id  = ? ", new String[] {instruction_id_selected});
                    if (cursor_instruction != null && cursor_instruction.moveToFirst()) {

                        // Caps each instruction at a quantity of 1. From 0 a click saves 1. At 1
                        // or more the click changes nothing and writes nothing.
                        if (this_qty < 1) { //can only have 1 qty for each item

                            this_qty = this_qty + 1;
                            qty.setText(String.valueOf(this_qty));
                            this_instruction_total_amount = 0 ;

                            //check whether have cart_item

                            Cursor cursor_cart = posDB.rawQuery("select * from t_cart_instruction " +
                                    "   where cri_crt_id = ?   and cri_instruction_id = ? ", new String[] {String.valueOf(selected_crt_id), instruction_id_selected});
                            if (cursor_cart != null && cursor_cart.moveToFirst()) {

                                // The update rewrites every copied instruction field as well as
                                // the quantity, so the row picks up any change to the
                                // instruction's details since it was created.
                                posDB.execSQL("update t_cart_instruction " +
                                        "set    cri_crt_id = ?, " +
                                        "    cri_instruction_id = ?, " +
                                        "  cri_instruction_code = ? , " +
                                        "  cri_instruction_name = ?, " +
                                        "   cri_instruction_description = ?, " +
                                        "   cri_price =?, " +
                                        "   cri_cost = ?, " +
                                        "   cri_quantity =?, " +
                                        "   cri_uom = ?, " +
                                        "   cri_total_amount= ?, " +
                                        "   modified_date = ? " +

                                        " where cri_id=? ;", new Object[] {
                                        selected_crt_id,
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
                                        cursor_cart.getString(cursor_cart.getColumnIndex("cri_id")) });

                            }else{
                                // The insert sets cri_cart_id to the literal '1', and sets
                                // created_date and modified_date to the same timestamp.
                                posDB.execSQL("insert into t_cart_instruction (" +
                                        "   cri_cart_id ," +
                                        "   cri_crt_id ," +
                                        "   cri_instruction_id ," +
                                        "   cri_instruction_code ," +
                                        "   cri_instruction_name," +
                                        "    cri_instruction_description," +
                                        "    cri_price," +
                                        "    cri_cost," +
                                        "    cri_quantity ," +
                                        "    cri_uom," +
                                        "    cri_total_amount," +
                                        "    created_date," +
                                        "    modified_date " +
                                        "   ) values (" +

                                        "  '1'," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "   ?," +
                                        "  ? " +

                                        " );", new Object[] {
                                        selected_crt_id,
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

                            // Runs only after a row was actually written. It passes the cart line
                            // id to calculate_cart_item.
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_cart_item(selected_crt_id);
                        }
                    }
                    cursor_instruction.close();

                }
            });

            Button button_minus = (Button) view.findViewById (R.id.button_minus);
            // Minus handler. It lowers the quantity by one, deletes the row when the quantity
            // reaches 0, and otherwise saves the new quantity.
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    Calendar c = Calendar.getInstance(); // Starts with today's date and time
                    yr = c.get(Calendar.YEAR); // Pick current yr
                    mon = c.get(Calendar.MONTH); // Goes from 0 to 11, where 0 is JAN, so you will need to +1 it
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr +"-"+String.format("%02d", mon + 1)+"-"+String.format("%02d", dy)+" ";
                    this_time_stamp += String.format("%02d", hr + 0) +":" + String.format("%02d", min + 0) +":" + String.format("%02d", sec) + " ";


                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "   where ins_id  = ? ", new String[] {instruction_id_selected});
                    if (cursor_instruction != null && cursor_instruction.moveToFirst()) {

                        // Does nothing at 0, so the quantity never goes below zero.
                        if (this_qty > 0) {

                            this_qty = this_qty - 1;
                            qty.setText(String.valueOf(this_qty));

                            this_instruction_total_amount = 0 ;

                            // to remove when this_qty<1

                            if (this_qty < 1) {
                                // Deletes every row for this cart line and instruction, not only
                                // one. For example, going from 1 to 0 removes the instruction from
                                // the line entirely.
                                posDB.execSQL("delete from  t_cart_instruction " +
                                        "   where cri_crt_id = ?   and cri_instruction_id = ? ", new Object[] {selected_crt_id, instruction_id_selected});

                            }else{

                                //check whether have cart_item
                                Cursor cursor_cart = posDB.rawQuery("select * from t_cart_instruction " +
                                        "   where cri_crt_id = ?   and cri_instruction_id = ? ", new String[] {String.valueOf(selected_crt_id), instruction_id_selected});
                                if (cursor_cart != null && cursor_cart.moveToFirst()) {

                                    posDB.execSQL("update t_cart_instruction " +
                                            "set    cri_crt_id = ?, " +
                                            "    cri_instruction_id = ?, " +
                                            "  cri_instruction_code = ? , " +
                                            "  cri_instruction_name = ?, " +
                                            "   cri_instruction_description = ?, " +
                                            "   cri_price =?, " +
                                            "   cri_cost = ?, " +
                                            "   cri_quantity =?, " +
                                            "   cri_uom = ?, " +
                                            "   cri_total_amount= ?, " +
                                            "   modified_date = ? " +

                                            " where cri_id=? ;", new Object[] {
                                            selected_crt_id,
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
                                            cursor_cart.getString(cursor_cart.getColumnIndex("cri_id")) });

                                }else{
                                    posDB.execSQL("insert into t_cart_instruction (" +
                                            "   cri_cart_id ," +
                                            "   cri_crt_id ," +
                                            "   cri_instruction_id ," +
                                            "   cri_instruction_code ," +
                                            "   cri_instruction_name," +
                                            "    cri_instruction_description," +
                                            "    cri_price," +
                                            "    cri_cost," +
                                            "    cri_quantity ," +
                                            "    cri_uom," +
                                            "    cri_total_amount," +
                                            "    created_date," +
                                            "    modified_date " +
                                            "   ) values (" +

                                            "  '1'," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "   ?," +
                                            "  ? " +

                                            " );", new Object[] {
                                            selected_crt_id,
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

                            // Runs after the delete as well as after the update or insert, so the
                            // line is recalculated whenever an instruction is removed.
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_cart_item(selected_crt_id);

                        }
                    }
                    cursor_instruction.close();
                }
            });

            // The returned view carries fresh listeners bound to this row's quantity TextView and
            // instruction id.
            return view;
        }
    }

    /**
     * Recomputes one cart line's totals and writes them back to t_cart. Nothing happens unless
     * both the cart row and the product row it points to exist. The product row is only checked
     * for existence, and none of its columns are read.
     */
    public void re_calculate_cart_item(int crt_id){
        Log.d("CartAddon"," re_calculate_cart_item(" +String.valueOf(crt_id) +") ");

        Cursor cursor_cart = posDB.rawQuery("select * from t_cart " +
                "       where crt_id = '"+ crt_id +"' ", null);

        if (cursor_cart != null && cursor_cart.moveToFirst()) {

            Cursor cursor_product = posDB.rawQuery("select * from t_product " +
                    "   where pdt_id = '"+ cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")) +"' ", null);

            if (cursor_product != null && cursor_product.moveToFirst()) {

                // The base amount is unit price times quantity. For example, a price of 5.00 and a
                // quantity of 4 give 20.0.
                double product_amount = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price"))) *
                        Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity"))) ;

                double total_addon_amount =  0 ;
                // Adds up the crd_total_amount of every add-on for this line. With no add-on rows
                // the total stays 0.
                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                        "   where crd_crt_id = '"+ cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")) +"' ", null);
                if(cursor_addon != null && cursor_addon.getCount() > 0){
                    cursor_addon.moveToFirst();
                    if (cursor_addon != null){
                        do {

                            total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                        }while(cursor_addon.moveToNext());
                    }
                }
                cursor_addon.close();
                product_amount += total_addon_amount;

                double total_flavor_amount =  0 ;
                // Adds up the crf_total_amount of every flavor for this line.
                Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                        "   where crf_crt_id = '"+ cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")) +"' ", null);
                if(cursor_flavor != null && cursor_flavor.getCount() > 0){
                    cursor_flavor.moveToFirst();
                    if (cursor_flavor != null){
                        do {

                            total_flavor_amount += cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                        }while(cursor_flavor.moveToNext());
                    }
                }
                cursor_flavor.close();
                product_amount += total_flavor_amount;

                double total_drink_amount =  0 ;
                // Drinks use the crd_ column prefix, like add-ons, but come from t_cart_drink.
                Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                        "   where crd_crt_id = '"+ cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")) +"' ", null);
                if(cursor_drink != null && cursor_drink.getCount() > 0){
                    cursor_drink.moveToFirst();
                    if (cursor_drink != null){
                        do {

                            total_drink_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                        }while(cursor_drink.moveToNext());
                    }
                }
                cursor_drink.close();
                // By this point the amount covers price times quantity plus add-ons, flavors and
                // drinks. The discount and service charge are based on this combined figure.
                product_amount += total_drink_amount;

                // Adds a percentage discount to a fixed discount, then rounds the sum. For
                // example, 10 percent of 20.0 plus 1.00 gives 3.0.
                double total_discount = roundTwoDecimals( ( Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage"))) * product_amount / 100 ) +
                        Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value"))) );

                double before_gst_amount = product_amount - total_discount ;

                double this_item_service_charge_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                // Service charge is worked out on the discounted amount and is not rounded. For
                // example, 17.0 at 10 percent gives 1.7.
                double total_service_charge = ( before_gst_amount * this_item_service_charge_percentage / 100);

                // When service charge is taxable, it joins the GST base here, so GST is charged on
                // it as well.
                if(set_service_charge_subjected_to_tax.equals("YES")){
                    before_gst_amount += total_service_charge ;
                }

                double gst_amount = 0;
                double total_amount = 0;
                double gst_percentage = cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage"));
                String gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));

                // GST is computed only when set_gst is "YES" and set_gst_computation is "ITEM". In
                // every other case gst_amount stays 0 and the total is just the rounded pre-GST
                // amount.
                if(set_gst.equals("YES")){

                    if (set_gst_computation.equals("ITEM") ) {

                        if (gst_mode.equals("INCLUSIVE")) {
                            // In inclusive mode the tax is taken out of the amount. For example,
                            // 106.0 at 6 percent gives 106×6/106 = 6.0 of GST, a total of 106.0
                            // and a pre-GST amount of 100.0.
                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (gst_percentage + 100));
                            total_amount = roundTwoDecimals(before_gst_amount);
                            before_gst_amount = total_amount - gst_amount ;
                        } else {
                            // In exclusive mode the tax is added on top. For example, 100.0 at 6
                            // percent gives 6.0 of GST and a total of 106.0.
                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);
                            total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                        }

                    }else{
                        total_amount = roundTwoDecimals(before_gst_amount);
                    }

                }else{
                    total_amount = roundTwoDecimals(before_gst_amount);
                }

                // Non-taxable service charge is added after GST and after rounding. This can leave
                // more than two decimals in the total, for example 106.0 + 1.7 = 107.7 but 0.333
                // stays as it is.
                if(! set_service_charge_subjected_to_tax.equals("YES")){
                    total_amount += total_service_charge ;
                }

                Calendar c = Calendar.getInstance(); // Starts with today's date and time
                yr = c.get(Calendar.YEAR); // Pick current yr
                mon = c.get(Calendar.MONTH); // Goes from 0 to 11, where 0 is JAN, so you will need to +1 it
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr +"-"+String.format("%02d", mon + 1)+"-"+String.format("%02d", dy)+" ";
                this_time_stamp += String.format("%02d", hr + 0) +":" + String.format("%02d", min + 0) +":" + String.format("%02d", sec) + " ";

                // Writes every computed part to the cart row. crt_total_before_gst receives the
                // amount after any inclusive-tax adjustment above.
                posDB.execSQL("update t_cart set   " +
                        " crt_total_flavor = '"+ String.valueOf(total_flavor_amount)  +"',   " +
                        " crt_total_drink = '"+ String.valueOf(total_drink_amount)  +"',   " +

                        " crt_total_addon = '"+ String.valueOf(total_addon_amount)  +"',     " +

                        " crt_total_service_charge_percentage = '"+ String.valueOf(this_item_service_charge_percentage)  +"',     " +
                        " crt_total_service_charge = '"+ String.valueOf(total_service_charge)  +"',   " +

                        " crt_discount_total = '"+ String.valueOf(total_discount)  +"',   " +
                        " crt_total_before_gst= '"+ String.valueOf(before_gst_amount) +"',   " +
                        " crt_gst_amount= '"+ String.valueOf(gst_amount) +"',   " +
                        " crt_total_amount= '"+ String.valueOf(total_amount)  +"',   " +
                        " modified_date = '"+ this_time_stamp  +"'  "+
                        " where crt_id = '"+ crt_id  +"'");

            }
            cursor_product.close();
        }
        cursor_cart.close();
    }

    /**
     * Rounds a value half-up to at most two decimals by formatting it and parsing it back. US
     * symbols make the decimal separator '.', so Double.valueOf can parse the text under any
     * device locale. For example, 0.125 becomes "0.13" and 3.10 becomes "3.1", since "#.##" drops
     * trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value, using a linear scan. If nothing matches, the
     * spinner keeps its current selection. The adapter must be an ArrayAdapter, otherwise the cast
     * throws.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database shared by this activity's handlers, but only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }

        // Releases the media player and hides the customer display only when initScreens created
        // one.
        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }


}
