/*
 * Shows the drinks assigned to the product of one cart item, and lets the user raise or lower how
 * many of each drink go with that item. onCreate reads the GST settings, finds the cart item's
 * product from the "CrtID" extra, and builds the row list from t_drink_assignment and active
 * t_drink rows. Each row's plus and minus buttons write the new quantity and line total into
 * t_cart_drink, then pass the cart id to calculation.calculate_cart_item. re_calculate_cart_item
 * rebuilds one cart row's totals from its price, quantity, add-on, flavor and drink lines. All of
 * this shares one database handle that is opened in onCreate and closed in onDestroy.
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

public class form_cart_drink extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy. Every query here, including those run from the
     * row buttons, goes through this handle, so rows must not be bound or clicked after onDestroy.
     */
    SQLiteDatabase posDB;
    ListView DrinkList;

    TextView fpdt_code, fpdt_name, fpdt_barcode, fpdt_uom;
    TextView fpdt_gst_code, fpdt_gst_mode, fpdt_gst_percentage, fpdt_gst_amount, fpdt_total_amount;
    EditText fpdt_quantity, fpdt_discount_percentage, fpdt_discount_value, fpdt_price;
    /**
     * Rebuilt from the clock before each write and used as the created and modified date. The text
     * is year-month-day, a space, hour:minute:second, and then a trailing space.
     */
    String this_time_stamp ="";
    /**
     * Comes from the "CrtID" extra and stays empty when the activity starts without extras. The
     * adapter's queries and writes link t_cart_drink rows to the cart through this value.
     */
    String selected_crt_id = "";
    /**
     * The product of the selected cart row. It stays empty if the cart row is not found, and then
     * the assignment query matches on an empty id.
     */
    String selected_pdt_id = "";

    /**
     * Scratch fields for the clock parts of the timestamp, overwritten by every click and by
     * re_calculate_cart_item.
     */
    private int mon ;
    private int yr ;
    private int dy ;
    private int hr ;
    private int min ;
    private int sec ;
    /**
     * Shared by every row's listeners and overwritten on each click, so they only hold the values
     * of the most recent click.
     */
    double this_drink_total_amount ;
    int this_qty ;

    /**
     * Copied from the first t_setting row and left empty if that table has no rows. With empty
     * values re_calculate_cart_item takes its no-GST branch, because only "YES" and "ITEM" select
     * the per-item tax path.
     */
    String set_gst = "";
    String set_gst_computation = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_drink);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opens the app's private database file, creating it if it does not exist yet.
        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        // Only the first settings row is read; any further rows are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null){
            if  (cursor_setting.moveToFirst()){
                set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            }
        }cursor_setting.close();

        // Without extras the cart and product ids stay empty and the list comes out empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_crt_id = extras.getString("CrtID");
            Log.d("CartDrink"," " + selected_crt_id);

            // Looks up the cart row to learn which product it holds, so that the product's drink
            // assignments can be listed.
            Cursor cursor = posDB.rawQuery("select * from t_cart where crt_id = ? ",
                    new String[] {String.valueOf(selected_crt_id)});
            if (cursor != null) { // Always make sure result is not null
                if (cursor.moveToFirst()) {
                    selected_pdt_id = cursor.getString(cursor.getColumnIndex("crt_product_id"));
                }
            }cursor.close();
        }

        DrinkList = (ListView) findViewById(R.id.listView_drink);
        // Declared final so it can be handed to the adapter, which reads it for every row.
        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = null ;
        Log.d("CartDrink","Start");
        // Lists the drinks assigned to the product; each result row carries one drink id in
        // asgd_drink_id.
        c = posDB.rawQuery("select * from t_drink_assignment " +
                "       where asgd_product_id = ? ", new String[] {String.valueOf(selected_pdt_id)});
        // Logging only: the actual query above is parameterised, and this string repeats it with
        // the id inlined so it reads clearly in the log.
        Log.d("CartDrink","select * from t_drink_assignment " +
                "       where asgd_product_id = '" + selected_pdt_id + "' ");
        // With no assignments the loop is skipped and the list is left empty.
        if( c != null && c.getCount() > 0) {
            Log.d("CartDrink", "Total " + String.valueOf(c.getCount()));
            c.moveToFirst() ;
            if (c != null) {
                do {
                    Log.d("CartDrink", "Looping " + c.getString(c.getColumnIndex("asgd_drink_id"))) ;

                    // Each assigned drink is fetched on its own and kept only if it is ACTIVE.
                    // Missing or inactive drinks are skipped, so the list can be shorter than the
                    // assignment count.
                    final Cursor cursor_drink = posDB.rawQuery("select * from t_drink " +
                            "   where drk_id  = ? and drk_status = 'ACTIVE'  ",
                            new String[] {String.valueOf(c.getString(c.getColumnIndex("asgd_drink_id")))});
                    if (cursor_drink != null) {
                        if (cursor_drink.moveToFirst()) {
                            Log.d("CartDrink", "Inside Looping " + c.getString(c.getColumnIndex("asgd_drink_id")));

                            String drk_id = cursor_drink.getString(cursor_drink.getColumnIndex("drk_id"));
                            String drk_name = cursor_drink.getString(cursor_drink.getColumnIndex("drk_name"));
                            String drk_code = cursor_drink.getString(cursor_drink.getColumnIndex("drk_code"));

                            // A fresh map for every drink is needed because the list keeps
                            // references. Reusing one map would make every row show the last
                            // drink.
                            map = new HashMap<String, String>();
                            map.put("id", drk_id);
                            map.put("name", drk_name);
                            map.put("code", drk_code);

                            mylist.add(map);
                        }

                    }cursor_drink.close();
                } while(c.moveToNext());
            }
        }c.close();

        // Binds "id" and "name" to the row's text views. The hidden id view is read back in
        // getView to know which drink the row is for, and "code" is carried in the map but not
        // shown.
        MyDrinkSelectionAdapter drinkListAdapter = new MyDrinkSelectionAdapter(
                getApplicationContext(),
                mylist,
                R.layout.row_drink_selection,
                new String[] {"id", "name"},
                new int[] {R.id.list_drink_id, R.id.list_drink_name}
        );

        DrinkList.setAdapter(drinkListAdapter);

        // Closing only finishes the activity. Quantities were already written to the database on
        // each click, so there is nothing left to save.
        ImageButton button_drink_done = (ImageButton) findViewById(R.id.btn_drink_done);
        button_drink_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });



    }

    /**
     * SimpleAdapter that, on top of filling the id and name, loads each row's saved quantity and
     * attaches the plus and minus buttons that write it.
     */
    public class MyDrinkSelectionAdapter extends SimpleAdapter {
        public MyDrinkSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Runs whenever a row is shown or recycled, and queries the database each time. It
         * attaches new listeners to the row's buttons, so a recycled view's buttons act for the
         * drink now bound to it. Those listeners capture this row's drink id and quantity view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // The drink id is taken from the text view that super.getView has just filled from the
            // "id" key.
            TextView txt = (TextView) view.findViewById(R.id.list_drink_id);
            final String drink_id_selected = txt.getText().toString();
            final TextView qty = (TextView) view.findViewById(R.id.list_drink_qty);

            // Looks for this cart item's existing line for this drink. There is at most one line
            // per cart and drink, because the buttons update the found line rather than adding
            // another.
            Cursor cursor_cart_default = posDB.rawQuery("select * from t_cart_drink " +
                    "   where crd_crt_id = ? " +
                    "  and crd_drink_id = ? ",
                    new String[] {String.valueOf(selected_crt_id), drink_id_selected});
            if (cursor_cart_default != null) {
                if (cursor_cart_default.moveToFirst()) {
                    // The quantity text comes from the cart row for this cart item and drink, or
                    // is 0 when no such row exists.
                    qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("crd_quantity"))));
                } else {
                    qty.setText("0");
                }
            }cursor_cart_default.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The row's displayed count is the starting point rather than a fresh read of
                    // the database. It parses as an integer because it was set from crd_quantity,
                    // or to "0", in getView or by an earlier click.
                    this_qty =  Integer.valueOf(qty.getText().toString());

                    // Month from Calendar is zero-based, so 1 is added. Each part is padded to two
                    // digits, so hour 9 becomes "09".
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) + " ";

                    // Fetches the drink's current price, cost, unit and names, regardless of its
                    // status. If the drink is gone, the click does nothing at all, not even a
                    // display change.
                    Cursor cursor_drink = posDB.rawQuery("select * from t_drink " +
                            "   where drk_id  = ? ", new String[] {drink_id_selected});
                    if (cursor_drink != null) {
                        if (cursor_drink.moveToFirst()) {
                            // The new total is the quantity times the drink's current price. For
                            // example, a count of 2 at price 2.50 becomes 3, and the total becomes
                            // 7.5.
                            this_qty = this_qty + 1 ;
                            qty.setText(String.valueOf(this_qty));
                            this_drink_total_amount = this_qty * Double.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_price")));

                            // Decides between updating the existing line and inserting the first
                            // one for this drink.
                            Cursor cursor_cart = posDB.rawQuery("select * from t_cart_drink " +
                                    "   where crd_crt_id = ? " +
                                    "  and crd_drink_id = ? ",
                                    new String[] {String.valueOf(selected_crt_id), drink_id_selected});
                            if (cursor_cart != null) {
                                if (cursor_cart.moveToFirst()) {
                                    // Rewrites every column of the found line by its crd_id. The
                                    // code, name, price, cost and unit are refreshed from t_drink,
                                    // so a price change since the last click is picked up too.
                                    posDB.execSQL("update t_cart_drink set " +
                                            "    crd_crt_id = ? , " +
                                            "    crd_drink_id = ?," +
                                            "  crd_drink_code = ? , " +
                                            "  crd_drink_name = ?, " +
                                            "   crd_price = ?, " +
                                            "   crd_cost = ?, " +
                                            "   crd_quantity = ?, " +
                                            "   crd_uom = ?, " +
                                            "   crd_total_amount= ?, " +
                                            "   modified_date = ?  where crd_id= ? ;",
                                            new Object[] {
                                                    String.valueOf(selected_crt_id),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_id"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_code"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_name"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_price"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_cost"))),
                                                    String.valueOf(this_qty),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_uom"))),
                                                    String.valueOf(this_drink_total_amount),
                                                    this_time_stamp,
                                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crd_id")))
                                            });
                                } else {
                                    // First click for this drink in this cart item. crd_cart_id is
                                    // always the literal '1', and both dates get the same
                                    // timestamp. The eleven placeholders line up with the eleven
                                    // values in order.
                                    posDB.execSQL("insert into t_cart_drink (" +
                                            "  crd_cart_id , " +
                                            "  crd_crt_id , " +
                                            "  crd_drink_id , " +
                                            "  crd_drink_code , " +
                                            "  crd_drink_name," +
                                            "   crd_price," +
                                            "   crd_cost," +
                                            "   crd_quantity , " +
                                            "   crd_uom," +
                                            "   crd_total_amount," +
                                            "   created_date," +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '1'," +
                                            " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                                            " );",
                                            new Object[] {
                                                    String.valueOf(selected_crt_id),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_id"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_code"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_name"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_price"))),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_cost"))),
                                                    String.valueOf(this_qty),
                                                    String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_uom"))),
                                                    String.valueOf(this_drink_total_amount),
                                                    this_time_stamp,
                                                    this_time_stamp
                                            });
                                }
                            }cursor_cart.close();

                            // Runs only after the line is written, so the cart item's totals are
                            // computed from the new drink line.
                            calculation Mycalculation = new calculation(getApplicationContext());

                            Mycalculation.calculate_cart_item(selected_crt_id);
                        }
                    }cursor_drink.close();
                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same flow as the plus button, except that the count goes down instead of up.
                    this_qty =  Integer.valueOf(qty.getText().toString());

                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) + " ";

                    Cursor cursor_drink = posDB.rawQuery("select * from t_drink " +
                            "   where drk_id  = ? ", new String[] {drink_id_selected});
                    if (cursor_drink != null) {
                        if (cursor_drink.moveToFirst()) {
                            // A count of 0 cannot go lower. In that case nothing is written and no
                            // recalculation runs. Reaching 0 keeps the line with quantity 0 and
                            // total 0 rather than deleting it.
                            if (this_qty > 0) {
                                this_qty = this_qty - 1;
                                qty.setText(String.valueOf(this_qty));
                                // For example, a count of 3 at price 2.50 becomes 2, and the total
                                // becomes 5.0.
                                this_drink_total_amount = this_qty * Double.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_price")));

                                Cursor cursor_cart = posDB.rawQuery("select * from t_cart_drink " +
                                        "   where crd_crt_id = ? " +
                                        "  and crd_drink_id = ? ",
                                        new String[] {String.valueOf(selected_crt_id), drink_id_selected});
                                if (cursor_cart != null) {
                                    if (cursor_cart.moveToFirst()) {
                                        posDB.execSQL("update t_cart_drink set " +
                                                "    crd_crt_id = ? , " +
                                                "    crd_drink_id = ?," +
                                                "  crd_drink_code = ? , " +
                                                "  crd_drink_name = ?, " +
                                                "   crd_price = ?, " +
                                                "   crd_cost = ?, " +
                                                "   crd_quantity = ?, " +
                                                "   crd_uom = ?, " +
                                                "   crd_total_amount= ?, " +
                                                "   modified_date = ?  where crd_id= ? ;",
                                                new Object[] {
                                                        String.valueOf(selected_crt_id),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_id"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_code"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_name"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_price"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_cost"))),
                                                        String.valueOf(this_qty),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_uom"))),
                                                        String.valueOf(this_drink_total_amount),
                                                        this_time_stamp,
                                                        String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crd_id")))
                                                });
                                    } else {
                                        // Runs when no line exists yet for this drink, and stores
                                        // the decremented count as the first line for it.
                                        posDB.execSQL("insert into t_cart_drink (" +
                                                "  crd_cart_id , " +
                                                "  crd_crt_id , " +
                                                "  crd_drink_id , " +
                                                "  crd_drink_code , " +
                                                "  crd_drink_name," +
                                                "   crd_price," +
                                                "   crd_cost," +
                                                "   crd_quantity , " +
                                                "   crd_uom," +
                                                "   crd_total_amount," +
                                                "   created_date," +
                                                "   modified_date " +
                                                "   ) values ( " +
                                                " '1'," +
                                                " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                                                " );",
                                                new Object[] {
                                                        String.valueOf(selected_crt_id),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_id"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_code"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_name"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_price"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_cost"))),
                                                        String.valueOf(this_qty),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("drk_uom"))),
                                                        String.valueOf(this_drink_total_amount),
                                                        this_time_stamp,
                                                        this_time_stamp
                                                });
                                    }
                                }cursor_cart.close();

                                // Refreshes the cart item's totals after the decrement has been
                                // written.
                                calculation Mycalculation = new calculation(getApplicationContext());

                                Mycalculation.calculate_cart_item(selected_crt_id);

                            }
                        }
                    }cursor_drink.close();
                }
            });

            return view;
        }
    }

    /**
     * Recomputes one cart row and writes the result back. The subtotal is price times quantity
     * plus the summed add-on, flavor and drink lines. The discount is taken off, then the service
     * charge is added, then GST is applied per the settings. Nothing is written if the cart row or
     * its product is not found.
     */
    public void re_calculate_cart_item(int crt_id) {
        Log.d("CartAddon", " re_calculate_cart_item(" + String.valueOf(crt_id) + ") ");
        double product_amount;
        double total_addon_amount;
        double total_flavor_amount;
        double total_drink_amount;
        double total_discount;

        double before_gst_amount ;
        double this_item_service_charge_percentage;
        double total_service_charge;

        double gst_percentage;
        String gst_mode;

        double gst_amount;
        double total_amount;

        Cursor cursor_cart = posDB.rawQuery("select * from t_cart " +
                "       where crt_id = ? ", new String[] {String.valueOf(crt_id)});
        if (cursor_cart != null) {
            if (cursor_cart.moveToFirst()) {
                Cursor cursor_product = posDB.rawQuery("select * from t_product " +
                        "   where pdt_id = ? ",
                        new String[] {String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")))});
                if (cursor_product != null) {
                    if (cursor_product.moveToFirst()) {
                        // The cart row's own price and quantity, for example 8.00 × 2 = 16.00,
                        // before any extras are added.
                        product_amount = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price"))) * Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                        total_addon_amount = 0 ;

                        // Adds up the totals of every add-on line of this cart row; with no lines
                        // the sum stays 0.
                        Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                "   where crd_crt_id = ? ",
                                new String[] {String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                        if( cursor_addon != null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst() ;

                            if (cursor_addon != null) {
                                do {
                                    total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                } while(cursor_addon.moveToNext());
                            }
                        }cursor_addon.close();
                        product_amount = product_amount + total_addon_amount ;

                        total_flavor_amount = 0 ;

                        // Same summing over the flavor lines, which are keyed by crf_crt_id.
                        Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                                "   where crf_crt_id = ? ",
                                new String[] {String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                        if( cursor_flavor != null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst() ;

                            if (cursor_flavor != null) {
                                do {
                                    total_flavor_amount += cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                                } while(cursor_flavor.moveToNext());
                            }
                        }cursor_flavor.close();
                        product_amount = product_amount + total_flavor_amount ;

                        total_drink_amount = 0 ;

                        // Same summing over the drink lines written by the buttons above, so
                        // quantities set there flow into this subtotal.
                        Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                                "   where crd_crt_id = ? ",
                                new String[] {String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                        if( cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst() ;

                            if (cursor_drink != null) {
                                do {
                                    total_drink_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                } while(cursor_drink.moveToNext());
                            }
                        }cursor_drink.close();
                        product_amount = product_amount + total_drink_amount ;

                        // Discount
                        total_discount = roundTwoDecimals((( product_amount *  Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage"))) ) /100) + Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value"))));
                        // End Of Discount

                        before_gst_amount = product_amount - total_discount ;

                        this_item_service_charge_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                        // The service charge is applied after the discount and is not rounded
                        // here. With 10 percent, 17.00 gives 1.70, and the amount becomes 18.70.
                        total_service_charge = (before_gst_amount * this_item_service_charge_percentage) / 100;

                        before_gst_amount = before_gst_amount + total_service_charge ;

                        gst_percentage = cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage"));
                        gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                        gst_amount = 0 ;
                        total_amount = 0 ;

                        // GST is only computed when the setting is "YES" and computation is
                        // "ITEM". In the other cases the GST amount stays 0, and the total is the
                        // rounded pre-GST amount.
                        if (set_gst.equals("YES")) {
                            if (set_gst_computation.equals("ITEM")) {
                                if (gst_mode.equals("INCLUSIVE")) {
                                    //amount* gst / (gst + 100)
                                    gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (gst_percentage + 100));
                                    total_amount = roundTwoDecimals(before_gst_amount);
                                    before_gst_amount = total_amount - gst_amount;

                                } else {
                                    //amount* gst / 100
                                    gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);
                                    total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                                }

                            } else {
                                total_amount = roundTwoDecimals(before_gst_amount);
                            }
                        } else {
                            total_amount = roundTwoDecimals(before_gst_amount);
                        }


                        // Timestamp for modified_date, built the same way as in the row buttons.
                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);
                        this_time_stamp = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) + " ";


                        // The service charge percentage is written back unchanged from the cart
                        // row. The pre-GST value saved is the one adjusted for inclusive mode when
                        // that branch ran.
                        posDB.execSQL("update t_cart set " +
                                "   crt_total_drink = ?, " +
                                "   crt_total_flavor = ?, " +
                                "   crt_total_addon = ?,  " +
                                "     crt_total_service_charge_percentage = ?,  " +
                                "     crt_total_service_charge = ?,  " +
                                "   crt_discount_total = ?, " +
                                "   crt_total_before_gst= ?, " +
                                "   crt_gst_amount= ?, " +
                                "   crt_total_amount= ?, " +
                                "   modified_date = ?  where crt_id = ?",
                                new Object[] {
                                        String.valueOf(total_drink_amount),
                                        String.valueOf(total_flavor_amount),
                                        String.valueOf(total_addon_amount),
                                        String.valueOf(this_item_service_charge_percentage),
                                        String.valueOf(total_service_charge),
                                        String.valueOf(total_discount),
                                        String.valueOf(before_gst_amount),
                                        String.valueOf(gst_amount),
                                        String.valueOf(total_amount),
                                        this_time_stamp,
                                        String.valueOf(crt_id)
                                });

                    }
                }cursor_product.close();
            }
        }cursor_cart.close() ;
    }

    /**
     * Formats to at most two decimals with half-up rounding and parses the text back. The US
     * symbols keep the decimal separator a point, so Double.valueOf can read it. For example,
     * 1.125 gives "1.13", and 2.0 gives "2".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to the value and stops there. If nothing matches, the
     * selection is left as it was. The spinner's adapter must be an ArrayAdapter, or the cast
     * throws.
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

    /**
     * Closes the shared handle if it is still open. Queries through posDB after this point would
     * fail.
     */
    public void onDestroy () {
        super.onDestroy();

        if( posDB.isOpen() ) {
            posDB.close();
        }

    }
}
