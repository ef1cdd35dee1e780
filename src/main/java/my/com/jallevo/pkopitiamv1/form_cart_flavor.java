/*
 * Lets the operator set per-flavor quantities for one cart line and stores them in the local
 * SQLite database. onCreate reads the GST settings, resolves the cart row named by the "CrtID"
 * extra to its product, then lists the active flavors assigned to that product through
 * MyFlavorSelectionAdapter. Each row's plus and minus buttons read the shown quantity, update or
 * insert the matching t_cart_flavor row, then pass the cart id to calculation.calculate_cart_item.
 * One database handle opened in onCreate serves every query here, adapter rows included, and is
 * closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

public class form_cart_flavor extends AppCompatActivity {

    /**
     * Clock parts are refilled from Calendar each time a timestamp is built; Calendar.MONTH is
     * zero-based, so the month is printed as mon+1.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Holds the last built stamp in the form "yyyy-MM-dd HH:mm:ss " with a trailing space, written
     * to created_date and modified_date.
     */
    String this_time_stamp = "";
    /**
     * Opened once in onCreate and read by every method and click handler here, so it has to stay
     * open until onDestroy closes it.
     */
    SQLiteDatabase posDB;

    /**
     * Cart row id from the "CrtID" extra; it stays "" when the intent carries no extras.
     */
    String selected_crt_id = "";
    /**
     * Product of that cart row; it selects which flavor assignments are listed.
     */
    String selected_pdt_id = "";

    TextView fpdt_barcode ;
    TextView fpdt_code ;
    TextView fpdt_name ;
    TextView fpdt_uom ;
    EditText fpdt_price ;
    EditText fpdt_quantity ;
    EditText fpdt_discount_percentage ;
    EditText fpdt_discount_value ;
    TextView fpdt_gst_mode ;
    TextView fpdt_gst_code ;
    TextView fpdt_gst_percentage ;
    TextView fpdt_gst_amount ;
    TextView fpdt_total_amount ;

    /**
     * Both settings come from the first row of t_setting only; if the table has no rows they stay
     * "", and re_calculate_cart_item then adds no GST.
     */
    String set_gst = "";
    String set_gst_computation = "";

    ListView FlavorList ;
    /**
     * Quantity times fav_price, recomputed inside each click before it is stored; being a field it
     * is shared by all rows, so it only holds meaning within one click.
     */
    double this_flavor_total_amount ;
    /**
     * Shared by every row's buttons; each handler re-parses it from its own quantity view before
     * changing it, so no value carries over between rows.
     */
    int this_qty ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_flavor);

        // Keeps the display awake while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opens the app-private "pkopitiam_db", creating the file if it does not exist yet.
        posDB = this.openOrCreateDatabase("pkopitiam_db" ,Context.MODE_PRIVATE ,null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if(cursor_setting != null && cursor_setting.moveToFirst()){
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
        }
        cursor_setting.close();

        // Without extras neither the cart id nor the product id is set, and the flavor query runs
        // with an empty product id.
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {

            selected_crt_id = extras.getString("CrtID");
            Log.d("CartFlavor" , " " + selected_crt_id);

            // Only the first matching cart row is read, for its crt_product_id.
            Cursor cursor = posDB.rawQuery("select * from t_cart where crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
            if(cursor != null && cursor.moveToFirst()){

                selected_pdt_id = cursor.getString(cursor.getColumnIndex("crt_product_id"));

            }
            cursor.close();
        }

        // mylist gets one map per active flavor with keys "id", "name" and "code"; it is handed to
        // the adapter as its data.
        FlavorList = (ListView) findViewById(R.id.listView_flavor);
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Log.d( "CartFlavor" , "Start");

        // Each assignment row gives a flavor id; that flavor is then looked up in t_flavor one
        // query at a time.
        Cursor c  = posDB.rawQuery("select * from t_flavor_assignment " +
                        "       where asgf_product_id = ? ", new String[]{String.valueOf(selected_pdt_id)});
        Log.d("CartFlavor" ,"select * from t_flavor_assignment " +
                "       where asgf_product_id = '" + selected_pdt_id + "' ")  ;

        // With no assignment rows, mylist stays empty and the list shows no rows.
        if(c!= null && c.getCount() > 0 ){

            Log.d("CartFlavor" ,"Total " + String.valueOf(c.getCount()) )  ;

            c.moveToFirst();
            if (c != null) {
                do {

                    Log.d("CartFlavor" , "Looping "  + c.getString(c.getColumnIndex("asgf_flavor_id")) ) ;

                    Cursor cursor_flavor = posDB.rawQuery("select * from t_flavor " +
                            "    where fav_id  = ? and fav_status = 'ACTIVE'  ",
                            new String[]{String.valueOf(c.getString(c.getColumnIndex("asgf_flavor_id")))});
                    // Flavors that are missing or not 'ACTIVE' are skipped, so the list can be
                    // shorter than the number of assignments.
                    if(cursor_flavor != null && cursor_flavor.moveToFirst()){

                        Log.d("CartFlavor" , "Inside Looping "  + c.getString(c.getColumnIndex("asgf_flavor_id")) ) ;

                        String fav_id = cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_id"));
                        String fav_name = cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_name"));
                        String fav_code = cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_code"));

                        // A new map per flavor is needed because the list holds references;
                        // refilling one map would make every entry show the last flavor.
                        map = new HashMap<String, String>();
                        map.put("id", fav_id);
                        map.put("name", fav_name);
                        map.put("code", fav_code);

                        mylist.add(map);

                    }
                    cursor_flavor.close();

                } while (c.moveToNext());
            }
        }
        c.close();

        // Only "id" and "name" are bound to views; "code" is kept in the map but not displayed by
        // this binding.
        MyFlavorSelectionAdapter flavorListAdapter = new MyFlavorSelectionAdapter(getApplicationContext(),
                mylist, R.layout.row_flavor_selection,
                new String[]{"id", "name"},
                new int[]{R.id.list_flavor_id, R.id.list_flavor_name});

        FlavorList.setAdapter(flavorListAdapter);

        // Done only closes the screen; every plus or minus click has already been written to the
        // database, so nothing is saved here.
        final ImageButton button_flavor_done = (ImageButton) findViewById(R.id.btn_flavor_done);
        button_flavor_done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finish();
            }

        });

    }

    /**
     * Recomputes one cart row: price times quantity, plus the summed addon, flavor and drink child
     * rows, less discount, plus service charge, then GST as the settings decide, and writes the
     * results back with a fresh modified_date. Nothing is written when either the cart row or its
     * product row is not found.
     */
    public void re_calculate_cart_item(int crt_id) {

        Log.d("CartAddon" , " re_calculate_cart_item(" + String.valueOf(crt_id) + ") ");

        Cursor cursor_cart = posDB.rawQuery("select * from t_cart " +
                "       where crt_id = ? ", new String[]{String.valueOf(crt_id)});
        if(cursor_cart != null && cursor_cart.moveToFirst()){

            // The product row is only checked for existence; every amount used below comes from
            // the cart row and its child tables.
            Cursor cursor_product = posDB.rawQuery("select * from t_product " +
                    "    where pdt_id = ? ",
                    new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")))});
            if(cursor_product != null && cursor_product.moveToFirst()) {

                // crt_price and crt_quantity are read as text and parsed, so they must hold
                // numeric text; null or non-numeric text makes Double.valueOf throw. Example: 4.50
                // × 2 = 9.00.
                double product_amount = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price"))) * Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity"))) ;

                // 3B. sum addon amounts from cart_addon
                double total_addon_amount = 0 ;
                // Addon lines are matched on crd_crt_id; with no rows the addon total stays 0.
                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                        "    where crd_crt_id = ? ",
                        new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                if(cursor_addon != null && cursor_addon.getCount() > 0 ){

                    cursor_addon.moveToFirst();
                    if (cursor_addon != null) {
                        do {
                            total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                        } while (cursor_addon.moveToNext());
                    }
                }
                cursor_addon.close();
                // Each child total is added in turn so that discount and service charge below
                // apply to the whole line, not just the base price.
                product_amount = product_amount + total_addon_amount ;

                // 3C. sum flavor amounts from cart_flavor
                double total_flavor_amount = 0 ;
                // Flavor lines use crf_crt_id, the same column the adapter's buttons write to.
                Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                        "    where crf_crt_id = ? ",
                        new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                if(cursor_flavor != null && cursor_flavor.getCount() > 0){

                    cursor_flavor.moveToFirst();
                    if (cursor_flavor != null) {
                        do {
                            total_flavor_amount = total_flavor_amount + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                        } while (cursor_flavor.moveToNext());
                    }
                }
                cursor_flavor.close();
                product_amount = product_amount + total_flavor_amount ;

                // 3E. sum drink amounts from cart_drink
                double total_drink_amount = 0 ;
                // Drink lines also use crd_-prefixed columns; their sum is added to the amount but
                // has no column of its own in the update below.
                Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                        "    where crd_crt_id = ? ",
                        new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                if(cursor_drink != null && cursor_drink.getCount() > 0){

                    cursor_drink.moveToFirst();
                    if (cursor_drink != null) {
                        do {
                            total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                        } while (cursor_drink.moveToNext());
                    }
                }
                cursor_drink.close();
                product_amount = product_amount + total_drink_amount ;


                // 3F . get this_total_discount
                double this_item_discount_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")));
                // Both discount parts must hold numeric text, as with price and quantity.
                double this_item_discount_value = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")));
                // Percentage and fixed value are combined and rounded once. Example: amount 10.00,
                // 10% and 1.00 give 1.00 + 1.00 = 2.00, leaving 8.00.
                double total_discount = roundTwoDecimals((this_item_discount_percentage * product_amount / 100) + this_item_discount_value);

                // 3G. get tax_amount / total_amount
                product_amount = product_amount - total_discount ;

                // Service charge is a percentage of the already discounted amount.
                double this_item_service_charge_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                // Example: 8.00 at 10% gives 0.80, taking the amount to 8.80; this value is not
                // rounded before it is stored.
                double total_service_charge = product_amount * this_item_service_charge_percentage / 100 ;
                product_amount = product_amount + total_service_charge ;

                // GST rate and mode are read per cart row, so different lines can use different
                // rates or modes.
                double gst_percentage = cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage"));
                String gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                double gst_amount = 0 ;
                double total_amount = 0 ;

                // Tax is computed here only when GST is "YES" and computation is "ITEM"; in every
                // other case gst_amount stays 0 and the total is just the rounded amount.
                if (set_gst.equals("YES")) {

                    if (set_gst_computation.equals("ITEM")) {

                        if (gst_mode.equals("INCLUSIVE")) {
                            // Inclusive mode takes the tax out of the amount. Example: 10.60 at 6%
                            // gives 10.60 × 6 / 106 = 0.60, total 10.60, leaving 10.00 before GST.
                            gst_amount = roundTwoDecimals(product_amount * gst_percentage / (gst_percentage + 100));
                            total_amount = roundTwoDecimals(product_amount);
                            product_amount = total_amount - gst_amount;
                        } else {
                            // Exclusive mode adds tax on top. Example: 10.00 at 6% gives 0.60 and
                            // a total of 10.60; product_amount stays unrounded as the before-GST
                            // figure.
                            gst_amount = roundTwoDecimals(product_amount * gst_percentage / 100);
                            total_amount = roundTwoDecimals(product_amount + gst_amount);
                        }

                    } else {
                        // Non-"ITEM" computation stores no per-line tax.
                        total_amount = roundTwoDecimals(product_amount);
                    }
                } else {
                    total_amount = roundTwoDecimals(product_amount);
                }

                // 3A. get current date time
                Calendar c = Calendar.getInstance();
                // Same stamp format as the click handlers; it becomes modified_date.
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec) + " ";

                // Placeholders are bound in order; the first two both receive total_flavor_amount,
                // matching the two crt_total_flavor assignments, and crt_total_before_gst gets
                // product_amount after the GST branch.
                posDB.execSQL("update t_cart set " +
                        "   crt_total_flavor = ?, " +
                        "   crt_total_flavor = ?, " +
                        "   crt_total_addon = ?, " +
                        "     crt_total_service_charge_percentage = ?, " +
                        "     crt_total_service_charge = ?, " +
                        "   crt_discount_total = ?, " +
                        "   crt_total_before_gst= ?, " +
                        "   crt_gst_amount= ?, " +
                        "   crt_total_amount= ?, " +
                        "   modified_date = ?  " +
                        "  where crt_id = ?",
                        new Object[]{
                                String.valueOf(total_flavor_amount),
                                String.valueOf(total_flavor_amount),
                                String.valueOf(total_addon_amount),
                                String.valueOf(this_item_service_charge_percentage),
                                String.valueOf(total_service_charge),
                                String.valueOf(total_discount),
                                String.valueOf(product_amount),
                                String.valueOf(gst_amount),
                                String.valueOf(total_amount),
                                this_time_stamp,
                                String.valueOf(crt_id)});

            }
            cursor_product.close();

        }
        cursor_cart.close();

    }

    /**
     * Formats with "#.##" and HALF_UP, then parses the text back. US symbols keep the decimal
     * separator a dot so Double.valueOf can read it in any device locale. Examples: 1.125 becomes
     * 1.13, 10.0/3 becomes 3.33, 2.50 becomes 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops; with no match the selection is left
     * as it was. The spinner's adapter must be an ArrayAdapter or the cast throws.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared handle only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    /**
     * Inner class so that each row can reach posDB, selected_crt_id and the shared quantity fields
     * of the activity.
     */
    public class MyFlavorSelectionAdapter extends SimpleAdapter {

        public MyFlavorSelectionAdapter(  Context context,
                              List<? extends Map<String, ?>> data,
                              int resource,
                              String[] from,
                              int[] to
    ) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

        // The parent binds id and name from the row's map; the flavor id is then read back from
        // the bound id view, so list_flavor_id must stay in the row layout and in the binding for
        // the buttons to act on the right flavor.
        View view = super.getView(position, convertView, parent);

        final TextView txt = (TextView) view.findViewById(R.id.list_flavor_id) ;
        final String flavor_id_selected = txt.getText().toString();

        // The quantity view is not part of the adapter binding, so it is set from the database on
        // every getView, which also refreshes a recycled row view.
        final TextView qty = (TextView) view.findViewById(R.id.list_flavor_qty) ;

        // If a t_cart_flavor row already exists for this cart and flavor, its quantity is shown.
        // Otherwise the quantity view is reset to 0.
        Cursor cursor_cart_default = posDB.rawQuery("select * from t_cart_flavor " +
                "       where crf_crt_id = ?" +
                "   and crf_flavor_id = ? ", new String[]{String.valueOf(selected_crt_id), flavor_id_selected}  );
        if(cursor_cart_default != null && cursor_cart_default.moveToFirst()){

         qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("crf_quantity"))));

        } else {
         qty.setText("0");
        }
        cursor_cart_default.close() ;

        // Listeners are set again on every getView, each capturing this row's quantity view and
        // flavor id, so a recycled view never keeps another flavor's handler.
        Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The quantity shown on screen is the base for the next value, so the view
                    // must hold integer text or Integer.valueOf throws.
                    this_qty = Integer.valueOf(qty.getText().toString());

                    // 3A. get current date time
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec) + " ";

                    // Unlike the list query, this lookup has no status filter; if the flavor row
                    // is gone the click changes nothing, not even the shown quantity.
                    Cursor cursor_flavor = posDB.rawQuery("select * from t_flavor " +
                            "    where fav_id  = ? ", new String[]{flavor_id_selected});
                    if(cursor_flavor != null && cursor_flavor.moveToFirst()){

                        // The view is updated before the write, so the next click builds on this
                        // value.
                        this_qty = this_qty + 1 ;
                        qty.setText(String.valueOf(this_qty));

                        // Stored total is new quantity times fav_price. Example: 3 × 1.50 = 4.50,
                        // not rounded.
                        this_flavor_total_amount = this_qty * Double.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_price"))) ;

                        // check exit or not
                        Cursor cursor_cart = posDB.rawQuery("select * from t_cart_flavor " +
                                "       where crf_crt_id = ? " +
                                "   and crf_flavor_id = ? ", new String[]{String.valueOf(selected_crt_id), flavor_id_selected}  );
                        // One t_cart_flavor row per cart and flavor: an existing row (first match)
                        // is updated by its crf_id, otherwise a new row is inserted.
                        if(cursor_cart != null && cursor_cart.moveToFirst()){
                            // Code, name, price, cost and uom are copied again from t_flavor on
                            // each click, so the cart line takes up the flavor's current values.
                            posDB.execSQL("update t_cart_flavor set    " +
                                    "   crf_crt_id = ?,  " +
                                    "    crf_flavor_id = ?,   crf_flavor_code = ? ,   crf_flavor_name = ?,    " +
                                    "   crf_price = ?,    crf_cost = ?,    crf_quantity = ?,    crf_uom = ?,    crf_total_amount= ?,    modified_date = ?  " +
                                    "   where crf_id= ? ;",
                                    new Object[]{
                                            String.valueOf(selected_crt_id),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_id"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_code"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_name"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_price"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_cost"))),
                                            String.valueOf(this_qty),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_uom"))),
                                            String.valueOf(this_flavor_total_amount),
                                            this_time_stamp,
                                            String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crf_id")))});

                        } else {
                            // crf_cart_id is the literal '1'; the remaining eleven placeholders
                            // take the eleven values below in column order, with created_date and
                            // modified_date getting the same stamp.
                            posDB.execSQL("insert into t_cart_flavor ( " +
                                    "   crf_cart_id , " +
                                    "   crf_crt_id , " +
                                    "   crf_flavor_id , " +
                                    "   crf_flavor_code , " +
                                    "   crf_flavor_name, " +
                                    "   crf_price, " +
                                    "   crf_cost, " +
                                    "   crf_quantity , " +
                                    "   crf_uom, " +
                                    "   crf_total_amount, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values ( " +
                                    " '1', " +
                                    " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                                    " ); ",
                                    new Object[]{
                                            String.valueOf(selected_crt_id),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_id"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_code"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_name"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_price"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_cost"))),
                                            String.valueOf(this_qty),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_uom"))),
                                            String.valueOf(this_flavor_total_amount),
                                            this_time_stamp,
                                            this_time_stamp});
                        }
                        cursor_cart.close();

                        // Runs only after the write and after closing the lookup cursor, handing
                        // the cart id as a string to calculation.calculate_cart_item.
                        calculation Mycalculation = new calculation( getApplicationContext());
                        Mycalculation.calculate_cart_item(selected_crt_id) ;

                    }
                    cursor_flavor.close();

                }
            }) ;

        Button button_minus = (Button) view.findViewById(R.id.button_minus);
        button_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Same parsing rule as the plus button: the shown quantity must be integer text.
                this_qty = Integer.valueOf(qty.getText().toString());

                // 3A. get current date time
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec) + " ";

                Cursor cursor_flavor = posDB.rawQuery("select * from t_flavor " +
                        "    where fav_id  = ? ", new String[]{flavor_id_selected});
                // A missing flavor row makes the click do nothing.
                if(cursor_flavor != null && cursor_flavor.moveToFirst()){

                    // The quantity never drops below 0; at 0 the click only refreshes the
                    // timestamp fields.
                    if (this_qty > 0) {

                        this_qty = this_qty - 1 ;
                        qty.setText(String.valueOf(this_qty));

                        // Reaching 0 stores quantity 0 and total 0; the row is updated, not
                        // deleted. Example: 2 × 1.50 becomes 1 × 1.50 = 1.50.
                        this_flavor_total_amount = this_qty * Double.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_price"))) ;

                        // check exit or not
                        Cursor cursor_cart = posDB.rawQuery("select * from t_cart_flavor " +
                                "       where crf_crt_id = ? " +
                                "   and crf_flavor_id = ? ", new String[]{String.valueOf(selected_crt_id), flavor_id_selected}  );
                        // Same update-or-insert choice as the plus button, keyed on cart id and
                        // flavor id.
                        if(cursor_cart != null && cursor_cart.moveToFirst()){
                            posDB.execSQL("update t_cart_flavor set    " +
                                    "   crf_crt_id = ?,  " +
                                    "    crf_flavor_id = ?,   crf_flavor_code = ? ,   crf_flavor_name = ?,    " +
                                    "   crf_price = ?,    crf_cost = ?,    crf_quantity = ?,    crf_uom = ?,    crf_total_amount= ?,    modified_date = ?  " +
                                    "   where crf_id= ? ;",
                                    new Object[]{
                                            String.valueOf(selected_crt_id),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_id"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_code"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_name"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_price"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_cost"))),
                                            String.valueOf(this_qty),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_uom"))),
                                            String.valueOf(this_flavor_total_amount),
                                            this_time_stamp,
                                            String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crf_id")))});

                        } else {
                            // Same column order as the plus button's insert, storing the lowered
                            // quantity and its total.
                            posDB.execSQL("insert into t_cart_flavor ( " +
                                    "   crf_cart_id , " +
                                    "   crf_crt_id , " +
                                    "   crf_flavor_id , " +
                                    "   crf_flavor_code , " +
                                    "   crf_flavor_name, " +
                                    "   crf_price, " +
                                    "   crf_cost, " +
                                    "   crf_quantity , " +
                                    "   crf_uom, " +
                                    "   crf_total_amount, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values ( " +
                                    " '1', " +
                                    " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                                    " ); ",
                                    new Object[]{
                                            String.valueOf(selected_crt_id),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_id"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_code"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_name"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_price"))),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_cost"))),
                                            String.valueOf(this_qty),
                                            String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("fav_uom"))),
                                            String.valueOf(this_flavor_total_amount),
                                            this_time_stamp,
                                            this_time_stamp});
                        }
                        cursor_cart.close();

                        // Called only when the quantity actually dropped, after the t_cart_flavor
                        // write.
                        calculation Mycalculation = new calculation( getApplicationContext());
                        Mycalculation.calculate_cart_item(selected_crt_id) ;

                    }
                }
                cursor_flavor.close();

            }
        }) ;

        // The view is returned with its quantity and both handlers set for this position.
        return view;

    };

    }

}
