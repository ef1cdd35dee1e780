/*
 * Lists the add-ons assigned to the product of one cart line and lets the user raise or lower each
 * add-on's quantity, storing the result in t_cart_addon. onCreate reads settings from t_setting,
 * finds the cart line's product through t_cart, then builds one list row per active t_addon record
 * named in t_addon_assignment for that product. Each row's view shows the stored quantity, and its
 * plus and minus buttons update, insert or delete the matching t_cart_addon row and then hand the
 * cart id to calculate_cart_item. re_calculate_cart_item rebuilds a t_cart line's totals from its
 * price, quantity, add-ons, flavors, drinks, discount, service charge and GST. The database handle
 * opened in onCreate serves every query until onDestroy closes it, and the quantity, timestamp and
 * date-part fields are scratch state that each click overwrites.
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
 * Screen for one cart line, chosen by the CrtID extra; every query goes through posDB, which is
 * open only between onCreate and onDestroy.
 */
public class form_cart_addon extends AppCompatActivity {

    // sqlite db object
    SQLiteDatabase posDB;
    //

    // listview
    ListView AddonList;
    // initiate cart variables
    TextView fpdt_barcode,fpdt_code,fpdt_name,fpdt_uom,fpdt_gst_code,fpdt_gst_percentage,fpdt_gst_amount,fpdt_gst_mode,fpdt_total_amount;
    EditText fpdt_quantity,fpdt_price,fpdt_discount_value,fpdt_discount_percentage;
    /**
     * Quantity times add_price for the add-on clicked last; one field is shared by all rows' click
     * handlers and is rewritten on each click.
     */
    double this_addon_total_amount;

    //parameters setting

    String this_time_stamp="";
    /**
     * Scratch date and time parts filled from Calendar just before each timestamp is built;
     * Calendar.MONTH is zero-based, hence mon + 1 when formatting.
     */
    private int yr;private int mon;private int dy;private int hr;private int min;private int sec;
    /**
     * Cart line id from the CrtID extra; it keys every t_cart_addon read and write in the row
     * adapter.
     */
    String selected_crt_id="";
    /**
     * Product of that cart line, read from t_cart.crt_product_id; it picks which add-on
     * assignments are listed.
     */
    String selected_pdt_id="";
    /**
     * Quantity parsed from a row's on-screen counter at each click and then stepped by one; it is
     * a field, so all rows share it.
     */
    int this_qty;

    /**
     * Settings copied from the first t_setting row and compared against "YES" and "ITEM" during
     * recalculation; if the table is empty they keep these initial values, so each "YES" test is
     * false.
     */
    String set_gst="";
    String set_gst_computation="";
    double set_service_charge_percentage=0;
    String set_service_charge_subjected_to_tax="";

    //sunmi screen only
    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Customer-facing presentation; it stays null until initScreens finds more than one display,
     * which is why onDestroy checks it before releasing.
     */
    private CustomerDisplay customerDisplay = null;
    String set_sunmi_t2_vice_screen="";
    //sunmi screen only

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_addon);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Opens or creates the app's private database; the handle stays open for the adapter's
        // click handlers and is closed in onDestroy.
        posDB  = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null); // open database

        // get setting parameters
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is read; moveToFirst returns false on an empty table, so the
        // defaults above stay in place.
        if (cursor_setting != null && cursor_setting.moveToFirst()){
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            // Read as a float and widened to double, so float precision carries over, e.g. a
            // stored 0.1 becomes 0.10000000149011612.
            set_service_charge_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"))+0.00f;
            set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }//end if
        cursor_setting.close();
        // get setting parameters

        Bundle extras = getIntent().getExtras();
        // Without extras, the cart and product ids keep their initial values and the assignment
        // query below runs with them.
        if (extras != null) {
            selected_crt_id = extras.getString("CrtID");
            Log.d("CartAddon", " " +selected_crt_id);

            //get product id
            Cursor cursor = posDB.rawQuery("select * from t_cart where crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
            // crt_id selects one cart line; only the first matching row supplies the product id.
            if (cursor != null && cursor.moveToFirst()) {
                selected_pdt_id = cursor.getString(cursor.getColumnIndex("crt_product_id"));
            }//end if
            cursor.close();
            //get product id
        }//end if
        AddonList = (ListView) findViewById(R.id.listView_addon);
        // Backing data for the list: each map holds the id, name and code of one add-on.
        ArrayList<HashMap<String, String>> mylist =new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        // These locals are reassigned for each add-on found, so each map gets only the current
        // add-on's values.
        String add_id="";String add_code="";String add_name="";
        Log.d("CartAddon", "Start");

        // Assignment rows link a product to add-on ids; each id is resolved against t_addon inside
        // the loop.
        Cursor c =  posDB.rawQuery("select * from t_addon_assignment        where asg_product_id = ? " , new String[]{String.valueOf(selected_pdt_id)});
        Log.d("CartAddon", "select * from t_addon_assignment        where asg_product_id = '"+selected_pdt_id+"' ");
        // The count check guards the do-while, which would otherwise read from a cursor that has
        // no rows.
        if(c != null  && c.getCount() > 0){
            Log.d("CartAddon", "Total " + String.valueOf(c.getCount())  );
            c.moveToFirst(); if (c != null) {
                do {
                    Log.d("CartAddon", "Looping " +  c.getString(c.getColumnIndex("asg_addon_id")) );
                    // Inactive or missing add-ons return no row and are skipped, so the list can
                    // be shorter than the assignment count.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    " +
                            "where add_id  = ? and add_status = 'ACTIVE'  " , new String[]{String.valueOf(c.getString(c.getColumnIndex("asg_addon_id")))});
                    if(cursor_addon != null  && cursor_addon.moveToFirst()){
                        Log.d("CartAddon", "Inside Looping " + c.getString(c.getColumnIndex("asg_addon_id"))  );
                        add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                        // A new map per add-on is needed; reusing one map would leave every list
                        // entry holding the last add-on's values.
                        map = new HashMap<String, String>();
                        map.put("id", add_id);
                        map.put("name", add_name);
                        map.put("code", add_code);
                        mylist.add(map);
                    }
                    cursor_addon.close();
                }
                while (c.moveToNext());
            }//end if
        }//end if

        c.close();

        // Only id and name are bound to row views; the code stays in the map but is not shown.
        // Quantity and button behaviour are added per row in getView.
        final MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(
                getApplicationContext(),
                mylist,
                R.layout.row_addon_selection,
                new String[] {"id", "name"},
                new int[] {R.id.list_addon_id, R.id.list_addon_name}
        );
        AddonList.setAdapter(addonListAdapter);

        final ImageButton button_addon_done = (ImageButton) findViewById(R.id.btn_addon_done);
        button_addon_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Done only closes the screen; quantities are already written to the database on
                // each click, so nothing remains to save here.
                finish();

            }
        });

        //sunmi screen only
        if(set_sunmi_t2_vice_screen.equals("YES")){
        }//end if
        //sunmi screen only
    }//end onCreate

    /**
     * Shows the customer display on the second reported display with blank content and video, and
     * does so only when there is more than one display; index 1 is taken as the customer-facing
     * one.
     */
    private void initScreens() {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if (customerDisplay != null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }//end if
        }//end if
    }//end initScreen

    /**
     * Recomputes and stores one t_cart line's totals: base amount plus add-ons, flavors and
     * drinks, minus discount, then service charge and GST by the settings. Worked example used
     * below: price 5.00 x 2, add-ons 2.00, drinks 3.00, 10% plus 1.00 discount, 10% service
     * charge, 6% GST.
     */
    public void re_calculate_cart_item(int crt_id){

        Log.d("CartAddon"," re_calculate_cart_item("+String.valueOf(crt_id)+") ");
        Cursor cursor_cart = posDB.rawQuery("select * from t_cart        " +
                "where crt_id = ? " , new String[]{String.valueOf(crt_id)});
        // Nothing is written when the cart line or its product is missing; the product row is only
        // checked for existence, and none of its columns are read.
        if (cursor_cart != null && cursor_cart.moveToFirst()) {

            //get product details
            Cursor cursor_product = posDB.rawQuery("select * from t_product    " +
                    "where pdt_id = ? " , new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")))});

            if (cursor_product != null && cursor_product.moveToFirst()) {//get cart product
                //calculation
                double this_cart_total=0;
                double this_cart_total_drink=0;
                double this_cart_total_flavor=0;
                double this_cart_total_addon=0;

                //product amount
                this_cart_total=Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")))*Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                //product amount

                double this_cart_item_total_discount=0;
                double this_cart_item_total_discount_temp=0;
                double this_order_price_after_discount=0;
                double before_gst=0;

                //addon amount
                this_cart_total_addon=0;
                // The add-on, flavor and drink sums are each added to the base before discount, so
                // the discount applies to the whole line; e.g. add-ons 2.00 and drinks 3.00 take
                // 10.00 to 15.00.
                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                        "   where crd_crt_id = ? " , new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                // The count check keeps the do-while from reading an empty cursor; the flavor and
                // drink loops below follow the same pattern.
                if (cursor_addon != null && cursor_addon.getCount()>0) {
                    cursor_addon.moveToFirst(); if (cursor_addon != null) {
                        do {
                            this_cart_total_addon=this_cart_total_addon+cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                        }// end do
                        while (cursor_addon.moveToNext());
                    }//end if
                }//end if
                cursor_addon.close();
                this_cart_total=this_cart_total+this_cart_total_addon;
                //addon amount

                //flavor amount
                this_cart_total_flavor=0;
                Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                        "   where crf_crt_id = ? " , new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                if (cursor_flavor != null && cursor_flavor.getCount()>0) {
                    cursor_flavor.moveToFirst(); if (cursor_flavor != null) {
                        do {
                            this_cart_total_flavor=this_cart_total_flavor+cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                        }// end do
                        while (cursor_flavor.moveToNext());
                    }//end if
                }//end if
                cursor_flavor.close();
                this_cart_total=this_cart_total+this_cart_total_flavor;
                //flavor amount


                //drink amount
                this_cart_total_drink=0;
                // Drink rows are matched on crd_crt_id within t_cart_drink.
                Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                        "   where crd_crt_id = ? " , new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                if (cursor_drink != null && cursor_drink.getCount()>0) {
                    cursor_drink.moveToFirst(); if (cursor_drink != null) {
                        do {
                            this_cart_total_drink=this_cart_total_drink+cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                        }// end do
                        while (cursor_drink.moveToNext());
                    }//end if
                }//end if
                cursor_drink.close();
                this_cart_total=this_cart_total+this_cart_total_drink;
                //drink amount

                //item discount
                this_cart_item_total_discount_temp=roundTwoDecimals((Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")))*this_cart_total/100)+ Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value"))));

                this_cart_item_total_discount=0;
                this_cart_item_total_discount=this_cart_item_total_discount+this_cart_item_total_discount_temp;
                //item discount

                //after item discount
                this_order_price_after_discount=this_cart_total-this_cart_item_total_discount;
                //after item discount

                //service charge
                double this_order_item_service_charge_percentage=Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                // Service charge uses the cart line's own stored percentage, not the setting, and
                // is not rounded: 10% of 12.50 is 1.25.
                double this_order_item_service_charge_total=this_order_price_after_discount*this_order_item_service_charge_percentage/100;
                //service charge

                //gst
                before_gst=this_order_price_after_discount;

                // A taxable service charge joins the GST base here; otherwise it is added after
                // GST, at the end.
                if(set_service_charge_subjected_to_tax.equals("YES")){
                    before_gst=before_gst+this_order_item_service_charge_total;
                }//end if

                double this_order_item_gst_percentage=cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage"));
                String this_order_item_gst_mode=cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                double this_order_item_gst_total=0;
                double gross_total=before_gst;

                // Per-item GST is computed only when set_gst is YES and the computation is ITEM;
                // in every other case gross is the rounded base and the GST amount stays 0.
                if(set_gst.equals("YES")){
                    if(set_gst_computation.equals("ITEM")){ //gst Computation
                        if(this_order_item_gst_mode.equals("INCLUSIVE")){
                            // Inclusive mode extracts tax from the base as base*p/(p+100): 12.50
                            // at 6% gives 0.71, gross stays 12.50, and before_gst becomes 12.50 -
                            // 0.71 = 11.79.
                            this_order_item_gst_total=roundTwoDecimals(before_gst*(this_order_item_gst_percentage)/(this_order_item_gst_percentage+100));
                            gross_total=roundTwoDecimals(before_gst);
                            before_gst=gross_total-this_order_item_gst_total;
                        }//end if
                        else{
                            // Exclusive mode adds tax on top: 12.50 at 6% gives 0.75, and gross is
                            // 13.25.
                            this_order_item_gst_total=roundTwoDecimals(before_gst*(this_order_item_gst_percentage)/100);
                            gross_total=roundTwoDecimals(before_gst+this_order_item_gst_total);
                        }//end
                    }
                    else{
                        gross_total = roundTwoDecimals(before_gst);
                    }//end
                }//end if
                else{
                    gross_total = roundTwoDecimals(before_gst);
                }//end if


                //service charge
                if(!set_service_charge_subjected_to_tax.equals("YES")){
                    gross_total=gross_total+this_order_item_service_charge_total;
                }//end if
                //gst

                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) +"-"+  String.format("%02d", dy) +" ";
                this_time_stamp=this_time_stamp+String.format("%02d", hr + 0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec)+" ";

                // Amounts are stored as Double string forms, e.g. 14.5 rather than 14.50;
                // before_gst holds the tax-exclusive amount in both GST modes.
                posDB.execSQL("update t_cart set    " +
                        "crt_total_drink = ?,    " +
                        "crt_total_flavor = ?,    " +
                        "crt_total_addon = ?,      " +
                        "crt_total_service_charge_percentage = ?,      " +
                        "crt_total_service_charge = ?,    " +

                        "crt_discount_total = ?,    " +
                        "crt_total_before_gst= ?,    " +
                        "crt_gst_amount= ?,    " +
                        "crt_total_amount= ?,    " +

                        "modified_date = ?   " +
                        "where crt_id = ?",
                        new Object[]{
                                String.valueOf(this_cart_total_drink),
                                String.valueOf(this_cart_total_flavor),
                                String.valueOf(this_cart_total_addon),
                                String.valueOf(this_order_item_service_charge_percentage),
                                String.valueOf(this_order_item_service_charge_total),
                                String.valueOf(this_cart_item_total_discount),
                                String.valueOf(before_gst),
                                String.valueOf(this_order_item_gst_total),
                                String.valueOf(gross_total),
                                this_time_stamp,
                                String.valueOf(crt_id)});
                //calculation
            }//end get cart product
            cursor_product.close();
        }//end get cart product order
        cursor_cart.close();

    }//end function

    /**
     * Rounds half up to at most two decimals by formatting and parsing back; Locale.US forces a
     * dot separator so Double.valueOf can parse the text under comma locales. The # pattern drops
     * trailing zeros, e.g. 0.70754 gives "0.71", and 2.50 gives "2.5".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops; if nothing matches, the selection
     * is left unchanged. The cast requires the spinner to hold an ArrayAdapter.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }//end if
        }//end for
    }//end spinner

    /**
     * SimpleAdapter binds each row's id and name; getView then adds the stored quantity and the
     * plus and minus behaviour, reading and writing posDB through the enclosing activity.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {
        public MyAddonSelectionAdapter(
                Context  context,
                List<? extends Map<String, ?>> data,
                int     resource,
                String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // super.getView binds id and name first, so the id text read next belongs to this
            // row's add-on.
            View view = super.getView(position, convertView, parent);

            TextView txt =view.findViewById(R.id.list_addon_id);
            // Captured as final so this row's click handlers act on this add-on; handlers are
            // rebound on every getView, so recycled views pick up the right id.
            final String addon_id_selected = txt.getText().toString();

            final TextView qty =view.findViewById(R.id.list_addon_qty);
            // The counter is reset before the lookup, so a recycled view never keeps another row's
            // count when this add-on has no stored row.
            qty.setText("0");

            // Reads the stored quantity for this cart line and add-on each time the row is drawn.
            Cursor cursor_cart_default = posDB.rawQuery("select * from t_cart_addon    " +
                    "where crd_crt_id = ?   " +
                    "and crd_addon_id = ? " , new String[]{String.valueOf(selected_crt_id), addon_id_selected});

            if (cursor_cart_default != null && cursor_cart_default.moveToFirst()){
                qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("crd_quantity"))));
            }//end if
            cursor_cart_default.close();

            //Add
            final Button button_plus = view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {

                    // The starting quantity comes from the on-screen counter, not the database;
                    // Integer.valueOf throws if the text is not an integer.
                    this_qty=Integer.valueOf(qty.getText().toString());
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) +"-"+  String.format("%02d", dy) +" ";
                    this_time_stamp=this_time_stamp+String.format("%02d", hr + 0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec)+" ";

                    // The click does nothing if the add-on is gone from t_addon; unlike the
                    // listing query, no status is checked here.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    " +
                            "where add_id  = ? " , new String[]{addon_id_selected});
                    if(cursor_addon != null  && cursor_addon.moveToFirst()){
                        // The total is recomputed from the new quantity and the current add_price,
                        // e.g. 3 x 1.50 = 4.50, and replaces the stored total rather than adding
                        // to it.
                        this_qty=this_qty+1;
                        qty.setText(String.valueOf(this_qty));
                        this_addon_total_amount=this_qty*Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));


                        // An existing row for this cart line and add-on is updated in place, keyed
                        // by the first match's crd_id; otherwise a new row is inserted.
                        Cursor cursor_cart = posDB.rawQuery("select * from t_cart_addon    " +
                                "where crd_crt_id = ?   " +
                                "and crd_addon_id = ? " , new String[]{String.valueOf(selected_crt_id), addon_id_selected});
                        if (cursor_cart != null && cursor_cart.moveToFirst()){
                            // Code, name, description, price, cost and uom are copied fresh from
                            // t_addon on each click, so price changes reach the cart row.
                            posDB.execSQL("update t_cart_addon set    " +
                                    "crd_crt_id = ?,     " +
                                    "crd_addon_id = ?,   " +
                                    "crd_addon_code = ? ,   " +
                                    "crd_addon_name = ?,    " +
                                    "crd_addon_description = ?,    " +
                                    "crd_price =?,    " +
                                    "crd_cost = ?,    " +
                                    "crd_quantity =?,    " +
                                    "crd_uom = ?,    " +
                                    "crd_total_amount= ?,    " +
                                    "modified_date = ?  where crd_id=? ;",
                                    new Object[]{
                                            selected_crt_id,
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_description")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                            String.valueOf(this_qty),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                            String.valueOf(this_addon_total_amount),
                                            this_time_stamp,
                                            cursor_cart.getString(cursor_cart.getColumnIndex("crd_id"))});
                        }//end if
                        else {
                            // crd_cart_id is stored as the literal '1', and created_date and
                            // modified_date both get this click's timestamp.
                            posDB.execSQL("insert into t_cart_addon (   crd_cart_id ,   crd_crt_id ,   crd_addon_id ,   crd_addon_code ,   crd_addon_name,    crd_addon_description,    crd_price,    crd_cost,    crd_quantity ,    crd_uom,    crd_total_amount,    created_date,    modified_date    ) " +
                                    "values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                    new Object[]{
                                            selected_crt_id,
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_description")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                            String.valueOf(this_qty),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                            String.valueOf(this_addon_total_amount),
                                            this_time_stamp,
                                            this_time_stamp});
                        }//end if
                        // Closed only inside the found-add-on branch, where it was opened;
                        // cursor_addon is closed after the branch.
                        cursor_cart.close();

                        // Calculation
                        calculation Mycalculation = new calculation(getApplicationContext());
                        Mycalculation.calculate_cart_item(selected_crt_id);
                        // Calculation

                    }//end if
                    cursor_addon.close();
                }//end function
            });
            //Add
            //Minus
            final Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {

                    this_qty=Integer.valueOf(qty.getText().toString());
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) +"-"+  String.format("%02d", dy) +" ";
                    this_time_stamp=this_time_stamp+String.format("%02d", hr + 0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec)+" ";

                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    " +
                            "where add_id  = ? " , new String[]{addon_id_selected});
                    if(cursor_addon != null  && cursor_addon.moveToFirst()){
                        // At 0 the click does nothing, so the quantity never goes negative and no
                        // recalculation runs.
                        if(this_qty>0){
                            this_qty=this_qty-1;
                            qty.setText(String.valueOf(this_qty));
                            this_addon_total_amount=this_qty*Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                            // Reaching 0 deletes the row for this pair instead of storing a zero
                            // quantity: 1 to 0 deletes, while 2 to 1 updates with a total of 1 x
                            // price.
                            if(this_qty<1){
                                posDB.execSQL("delete from  t_cart_addon  where crd_crt_id = ?   " +
                                        "and crd_addon_id = ? ", new Object[]{selected_crt_id, addon_id_selected});
                            }//end if
                            else {
                                // With the quantity still 1 or more, the same update-or-insert as
                                // the plus handler runs.
                                Cursor cursor_cart = posDB.rawQuery("select * from t_cart_addon    " +
                                        "where crd_crt_id = ?   " +
                                        "and crd_addon_id = ? ", new String[]{String.valueOf(selected_crt_id), addon_id_selected});
                                if (cursor_cart != null && cursor_cart.moveToFirst()) {
                                    posDB.execSQL("update t_cart_addon set    " +
                                            "crd_crt_id = ?,     " +
                                            "crd_addon_id = ?,   " +
                                            "crd_addon_code = ? ,   " +
                                            "crd_addon_name = ?,    " +
                                            "crd_addon_description = ?,    " +
                                            "crd_price =?,    " +
                                            "crd_cost = ?,    " +
                                            "crd_quantity =?,    " +
                                            "crd_uom = ?,    " +
                                            "crd_total_amount= ?,    " +
                                            "modified_date = ?  where crd_id=? ;",
                                            new Object[]{
                                                    selected_crt_id,
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_description")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                                    String.valueOf(this_qty),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                                    String.valueOf(this_addon_total_amount),
                                                    this_time_stamp,
                                                    cursor_cart.getString(cursor_cart.getColumnIndex("crd_id"))});
                                }//end if
                                else {
                                    // Reached when the counter showed a positive count but no row
                                    // exists for this cart line and add-on.
                                    posDB.execSQL("insert into t_cart_addon (   crd_cart_id ,   crd_crt_id ,   crd_addon_id ,   crd_addon_code ,   crd_addon_name,    crd_addon_description,    crd_price,    crd_cost,    crd_quantity ,    crd_uom,    crd_total_amount,    created_date,    modified_date    ) " +
                                            "values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                            new Object[]{
                                                    selected_crt_id,
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_description")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                                    String.valueOf(this_qty),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                                    String.valueOf(this_addon_total_amount),
                                                    this_time_stamp,
                                                    this_time_stamp});
                                }//end if
                                cursor_cart.close();

                            }//end if

                            // Calculation
                            calculation Mycalculation = new calculation(getApplicationContext());
                            // Runs after the delete as well as after the update or insert, so the
                            // cart line's totals follow the removal too.
                            Mycalculation.calculate_cart_item(selected_crt_id);
                            // Calculation
                        }//end if

                    }//end if
                    cursor_addon.close();
                }//end function
            });
            //Minus
            return view;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isOpen check keeps close from running on a handle that is already closed.
        if (posDB.isOpen()){
            posDB.close();
        }
        // customerDisplay is set only by initScreens; null means no second screen was shown, so
        // there is nothing to release.
        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }
    }
}
