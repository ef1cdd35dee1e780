/*
 * Lets the user set how many of each add-on go with one invoice item, and keeps the item and order
 * totals in step with those choices. onCreate reads the tax and service-charge settings from
 * t_setting, takes the invoice item id from the "IviID" extra, finds that item's product, and
 * lists the ACTIVE add-ons assigned to it. Each list row shows the quantity stored in
 * t_invoice_item_addon, and its plus and minus buttons update, insert or delete that row before
 * asking for a recalculation. re_calculate_order_item rebuilds one item's totals and then calls
 * re_calculate_order_header, which stores the sums of the order's SENT items on the order header.
 * Both databases are opened in onCreate and closed in onDestroy, and the settings fields,
 * selected_ivi_id and this_time_stamp are shared state that the later methods read.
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

public class form_order_item_addon extends AppCompatActivity {
    /**
     * List of add-ons assigned to the item's product; filled once in onCreate and bound through
     * MyAddonSelectionAdapter.
     */
    ListView AddonList;
    /**
     * Master database "pkopitiam_db": settings, products, add-ons and add-on assignments. It is
     * read here and never written.
     */
    SQLiteDatabase posDB;
    /**
     * Transaction database "pkopitiam_transaction_db": invoice items, their add-on, flavor and
     * drink lines, and order headers. Every write in this class goes here.
     */
    SQLiteDatabase tranDB;
    private int yr, mon, dy, hr, min, sec;
    /**
     * Working quantity shared by the plus and minus listeners. Each click reloads it from the
     * row's quantity TextView, so it never carries a value from one row to another.
     */
    int this_qty;
    /**
     * Local time written as "yyyy-MM-dd HH:mm:ss" with a trailing space. The button handlers and
     * re_calculate_order_item set it, and re_calculate_order_header only reads it, so the header
     * update reuses whatever stamp was set last.
     */
    String this_time_stamp="";
    /**
     * Invoice item id from the "IviID" extra. It stays an empty string when the intent has no
     * extras, and the minus handler parses it as an integer.
     */
    String selected_ivi_id ="" ;
    String selected_pdt_id ="" ;
    TextView fpdt_code;
    TextView fpdt_barcode;
    TextView fpdt_name;
    TextView fpdt_uom;
    EditText fpdt_quantity;
    EditText fpdt_price;
    EditText fpdt_discount_percentage;
    EditText fpdt_discount_value;
    TextView fpdt_total_amount;
    TextView fpdt_gst_code;
    TextView fpdt_gst_percentage;
    TextView fpdt_gst_amount;
    TextView fpdt_gst_mode;
    /**
     * Quantity times add-on price for the add-on line being written. The plus and minus handlers
     * overwrite it before each write.
     */
    double this_addon_total_amount;
    /**
     * Settings copied from the first t_setting row. The code compares them with "YES", "ITEM" and
     * "HEADER", so any other value takes the else branches.
     */
    String set_gst ="";
    String set_gst_computation ="";
    /**
     * Order-level GST rate in percent, used only when set_gst_computation is "HEADER".
     */
    float set_gst_percentage = 0;
    float set_service_charge_percentage = 0;
    String set_service_charge_subjected_to_tax ="";
    String set_service_charge_computation ="";
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    /**
     * Only the exact value "YES" turns on the second-screen customer display.
     */
    String set_sunmi_t2_vice_screen ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are loaded before anything else because the recalculation methods and the
        // choice to call initScreens depend on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_order_item_addon);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB =openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB =openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first settings row is read. If the table is empty, the fields keep their
        // defaults of empty strings and zero rates.
        Cursor cursor_setting=posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null  ) {
            if  (cursor_setting.moveToFirst()) {

                set_gst=cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                set_gst_computation=cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                set_service_charge_subjected_to_tax=cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
                set_gst_percentage=cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"))+0;
                set_service_charge_percentage =cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"))+0;
                set_sunmi_t2_vice_screen =cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
                set_service_charge_computation=cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_computation"));
            }
        }
        cursor_setting.close();

        // The invoice item id drives everything else: its ivi_product_id picks which add-on
        // assignments are listed. Without extras, both ids stay empty and the assignment query
        // runs with an empty product id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_ivi_id = extras.getString("IviID");
            Log.d("IviAddon",  " "+selected_ivi_id);
            Cursor cursor = tranDB.rawQuery("select * from t_invoice_item where ivi_id = ? ", new String[] { String.valueOf(selected_ivi_id) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    selected_pdt_id=cursor.getString(cursor.getColumnIndex("ivi_product_id"));

                }
            }
            cursor.close() ;
        }

        // The rows for the list are built as maps with the keys "id", "name" and "code". The
        // adapter binds only id and name, and getView reads the id back from its TextView.
        AddonList = (ListView)findViewById(R.id.listView_addon);

        ArrayList<HashMap<String, String>> mylist;
        mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;


        //  List Addon

        Log.d ( "CartAddon", "Start"  );
        // Each assignment row is followed by a second lookup in t_addon. Add-ons that are not
        // ACTIVE, or have no t_addon row, are skipped, so the list can be shorter than the
        // assignment count.
        c=posDB.rawQuery("select * from t_addon_assignment        where asg_product_id = ? ", new String[] { String.valueOf(selected_pdt_id) });
        Log.d ( "CartAddon",  "select * from t_addon_assignment        where asg_product_id = '"+selected_pdt_id+"' "  );
        if  ((c!= null) && (c.getCount() > 0)) {
            Log.d ( "CartAddon", "Total "+String.valueOf(c.getCount()) );
            c.moveToFirst();

            if (c != null) {
                do {
                    Log.d ( "CartAddon", "Looping "+c.getString(c.getColumnIndex("asg_addon_id"))  );
                    Cursor cursor_addon=posDB.rawQuery("select * from t_addon    where add_id  = ? and add_status = 'ACTIVE'  ", new String[] { String.valueOf(c.getString(c.getColumnIndex("asg_addon_id"))) });
                    if (cursor_addon != null  ) {
                        if (cursor_addon.moveToFirst()) {
                            Log.d ( "CartAddon", "Inside Looping "+c.getString(c.getColumnIndex("asg_addon_id"))  );
                            String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                            String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                            String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                            map = new HashMap<String, String>();
                            map.put("id", add_id);
                            map.put("name", add_name);
                            map.put("code", add_code);
                            mylist.add(map);
                        }
                    }
                    cursor_addon.close();
                } while (c.moveToNext());
            }
        }
        c.close() ;

        // The adapter binds "id" to list_addon_id and "name" to list_addon_name. getView depends
        // on list_addon_id holding the add-on id.
        final MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(
                getApplicationContext(), mylist, R.layout.row_addon_selection,
                new String[] { "id", "name" }, new int[]{R.id.list_addon_id, R.id.list_addon_name});

        AddonList.setAdapter(addonListAdapter);

        // Done only finishes the activity. Quantities are already saved by every plus or minus
        // click, and onDestroy then closes the databases.
        final  ImageButton button_addon_done = (ImageButton) findViewById(R.id.btn_addon_done);
        button_addon_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form_order_item_addon.this.finish();
            }
        });

        // The customer display starts only after the list is built, and only when the setting is
        // exactly "YES".
        if (set_sunmi_t2_vice_screen.equals("YES")) {
            initScreens();
        }
    }
    /**
     * Starts the screen manager and, when more than one display is reported, shows a
     * CustomerDisplay on the second one (index 1) with its blank-with-video content. With a single
     * display nothing is shown, customerDisplay stays null, and onDestroy skips its release.
     */
    private void initScreens() {
        screenManager.init(this);

        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if (customerDisplay != null ) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Recomputes one invoice item's stored totals and then its order header. The base is price
     * times quantity, plus the summed totals of the item's add-on, flavor and drink lines. From
     * that it takes off the discount, works out the service charge, applies GST according to the
     * settings, and writes every derived field back to t_invoice_item. The item totals are written
     * only when the product still exists in t_product, but the header is recalculated whenever the
     * invoice item row is found.
     */
    public void re_calculate_order_item(int ivi_id) {
        Log.d ( "CartAddon"," re_calculate_cart_item("+String.valueOf(ivi_id)+") "  );
        Cursor cursor_cart=tranDB.rawQuery("select * from t_invoice_item        where ivi_id = '"+ivi_id+"' ", null);
        if (cursor_cart != null  ) {
            if (cursor_cart.moveToFirst()) {

                // This product row is used only as an existence check; none of its columns feed
                // the calculation.
                Cursor cursor_product=posDB.rawQuery("select * from t_product    where pdt_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_product_id"))) });
                if (cursor_product != null ) {
                    if (cursor_product.moveToFirst()) {
                        double product_amount=0;
                        double total_addon_amount=0;
                        double total_flavor_amount=0;
                        double total_drink_amount=0;

                        double total_discount=0;
                        double before_gst_amount=0;
                        double this_item_service_charge_percentage=0;
                        double total_service_charge=0;
                        double gst_percentage=0;
                        double gst_amount=0;
                        double total_amount=0;

                        // Base amount, for example price 5.00 times quantity 2 gives 10.00. The
                        // totals of the item's add-on, flavor and drink lines are added on top
                        // below.
                        product_amount=Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_price"))) * Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_quantity")));

                        Cursor cursor_addon=tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_id"))) });
                        // With no add-on lines the total stays 0, and the getCount guard keeps the
                        // do-while from reading an empty cursor.
                        if ((cursor_addon!= null) && (cursor_addon.getCount() > 0)) {
                            cursor_addon.moveToFirst();
                            if (cursor_addon != null) {
                                do {
                                    total_addon_amount=total_addon_amount+cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));
                                }  while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();
                        product_amount=product_amount+total_addon_amount;


                        Cursor cursor_flavor=tranDB.rawQuery("select * from t_invoice_item_flavor    where ivf_ivi_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_id"))) });
                        if  ((cursor_flavor!= null) && (cursor_flavor.getCount() > 0)) {
                            cursor_flavor.moveToFirst();
                            if (cursor_flavor != null) {
                                do {

                                    total_flavor_amount=total_flavor_amount+cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));

                                }  while (cursor_flavor.moveToNext());
                            }
                        }
                        cursor_flavor.close();
                        product_amount=product_amount+total_flavor_amount;

                        Cursor cursor_drink=tranDB.rawQuery("select * from t_invoice_item_drink    where ivk_ivi_id = ? ", new String[] { String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_id"))) });
                        if  ((cursor_drink!= null) && (cursor_drink.getCount() > 0)) {
                            cursor_drink.moveToFirst();
                            if (cursor_drink != null) {
                                do {
                                    total_drink_amount=total_drink_amount+cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));

                                }    while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();
                        product_amount=product_amount+total_drink_amount;


                        // The discount is a percentage of the amount that already includes
                        // add-ons, flavors and drinks, plus a fixed value, rounded to two places.
                        // For example, 12.00 at 10% plus 1.00 gives 2.20, leaving 9.80 before GST.
                        total_discount=roundTwoDecimals((product_amount*(Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_discount_percentage")))/100))+Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_discount_value"))));
                        before_gst_amount=product_amount-total_discount;

                        // The service charge uses the rate stored on the item itself, not the
                        // settings rate, and is taken on the discounted amount without rounding.
                        // For example, 9.80 at 10% gives 0.98.
                        this_item_service_charge_percentage=Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("ivi_total_service_charge_percentage")));
                        total_service_charge=before_gst_amount*this_item_service_charge_percentage /100;


                        // When service charge is taxable, it joins the GST base before tax: 9.80 +
                        // 0.98 = 10.78.
                        if (set_service_charge_subjected_to_tax.equals("YES")) {
                            // Service Charge Subjected to Tax
                            before_gst_amount=before_gst_amount + total_service_charge ;
                        }

                        gst_percentage=cursor_cart.getDouble(cursor_cart.getColumnIndex("ivi_gst_percentage"));
                        String gst_mode=cursor_cart.getString(cursor_cart.getColumnIndex("ivi_gst_mode"));


                        // GST is worked out per item only when GST is on and computed at ITEM
                        // level. Otherwise gst_amount stays 0 and the total is just the rounded
                        // pre-GST amount; in HEADER mode the order header adds the tax later.
                        if (set_gst.equals("YES")) {
                            // Check GST
                            if (set_gst_computation.equals("ITEM")) {
                                // check Item
                                if (gst_mode.equals("INCLUSIVE")) {
                                    // Deduct GST
                                    gst_amount=roundTwoDecimals( before_gst_amount * gst_percentage / (100+gst_percentage) );
                                    // In INCLUSIVE mode the amount already holds the tax, so the
                                    // tax is taken out rather than added. For example, 10.78 at
                                    // 6%: 10.78 × 6 / 106 = 0.61, the total stays 10.78, and the
                                    // amount before GST becomes 10.17.
                                    total_amount=roundTwoDecimals(before_gst_amount);
                                    before_gst_amount=total_amount - gst_amount;
                                } else {
                                    // In exclusive mode the tax is added on top: 10.78 at 6% gives
                                    // 0.6468, which rounds to 0.65, for a total of 11.43.
                                    gst_amount=roundTwoDecimals( before_gst_amount * gst_percentage /100 );
                                    total_amount=roundTwoDecimals(before_gst_amount + gst_amount );
                                }

                            } else {
                                total_amount=roundTwoDecimals(before_gst_amount);
                            }

                        } else {
                            total_amount=roundTwoDecimals(before_gst_amount);
                        }

                        // A service charge that is not taxable is added after GST. It is not
                        // rounded, so the total can have more than two decimals.
                        if (!set_service_charge_subjected_to_tax.equals("YES")) {
                            // Plus Service Charge
                            total_amount=total_amount + total_service_charge ;
                        }

                        // Calendar.MONTH counts from zero, so the month is shifted by one. The
                        // stamp is stored in the field so that re_calculate_order_header reuses it
                        // for the header's modified_date.
                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr =c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec=c.get(Calendar.SECOND);
                        this_time_stamp  = yr + "-" + String.format("%02d",(mon+1))+"-" + String.format("%02d",dy)+" " ;
                        this_time_stamp  = this_time_stamp + String.format("%02d",(hr+0))+":"+ String.format("%02d",(min+0))+":"+ String.format("%02d",sec)+" " ;

                        // Writes every derived amount back as text, including the item's own
                        // service-charge rate read above, so the stored fields match this
                        // calculation.
                        tranDB.execSQL("update t_invoice_item set    ivi_total_drink = '"+String.valueOf(total_drink_amount)+"',    ivi_total_flavor = '"+String.valueOf(total_flavor_amount)+"',    ivi_total_addon = '"+String.valueOf(total_addon_amount)+"',      ivi_total_service_charge_percentage = '"+String.valueOf(this_item_service_charge_percentage)+"',      ivi_total_service_charge = '"+String.valueOf(total_service_charge)+"',    ivi_discount_total = '"+String.valueOf(total_discount)+"',    ivi_total_before_gst= '"+String.valueOf(before_gst_amount)+"',    ivi_gst_amount= '"+String.valueOf(gst_amount)+"',    ivi_total_amount= '"+String.valueOf(total_amount)+"',    modified_date = '"+ this_time_stamp +"'   where ivi_id = '" + ivi_id + "'");

                    }
                }

                cursor_product.close();
                // The header is recalculated from the item's order id only after this item's
                // update, so the header sums already include the new item totals.
                String this_order_id=cursor_cart.getString(cursor_cart.getColumnIndex("ivi_order_id"));
                re_calculate_order_header(this_order_id);
            }
        }
        cursor_cart.close();

    }

    /**
     * Sums the discount, pre-GST, GST and total amounts over the order's SENT items. It then
     * builds the header totals according to the GST and service-charge settings, rounds the final
     * amount to the nearest 0.05, and writes the result to t_order_header, but only while the
     * header is still SENT.
     */
    public void re_calculate_order_header(String selected_orh_id) {

        double final_amount = 0;
        double final_amount_rounded = 0;
        double total_service_charge_amount = 0;
        double final_discount_amount = 0;
        double final_before_gst_amount = 0;
        double final_gst_amount = 0;

        // Items with any other status are left out of the order sums. An aggregate with no GROUP
        // BY returns one row even when no item matches, so moveToFirst succeeds and the sums are
        // NULL.
        String Query="Select sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount ,  sum(ivi_gst_amount) as gst_amount,   sum(ivi_total_amount) as total_amount  from t_invoice_item  where ivi_order_id = ?  and ivi_status = 'SENT' ; ";
        Cursor c;
        c=tranDB.rawQuery(Query, new String[] { String.valueOf(selected_orh_id) });
        if (c != null  ) {
            if (c.moveToFirst()) {

                if (set_gst.equals("YES")) {
                    // Check GST
                    if (set_gst_computation.equals("HEADER")) {

                        // Calculate GST at Order Level

                        final_discount_amount=Double.valueOf(c.getDouble(c.getColumnIndex("discount_amount")));

                        final_before_gst_amount=Double.valueOf(c.getDouble(c.getColumnIndex("before_gst_amount")));
                        // In HEADER mode, GST and service charge are both taken on the summed
                        // pre-GST amount using the settings rates. Item-level GST and the item
                        // totals column are ignored.
                        final_gst_amount=final_before_gst_amount*(set_gst_percentage/100);

                        total_service_charge_amount=final_before_gst_amount * (set_service_charge_percentage/100);

                        final_amount=final_before_gst_amount+final_gst_amount+total_service_charge_amount;

                        // Rounds to the nearest 0.05 by scaling by 20. For example, 12.32 × 20 =
                        // 246.4, which rounds to 246 and gives 12.30, while 12.33 gives 246.6,
                        // then 247, then 12.35.
                        final_amount_rounded=(double)(Math.round(final_amount * 20))/20;

                        Log.d("Checkout","Final Amount:"+String.valueOf(final_amount));

                    } else {

                        // Follow Item Level GST

                        final_discount_amount=Double.valueOf(c.getDouble(c.getColumnIndex("discount_amount")));

                        // With ITEM-level GST the header just carries the item sums. Service
                        // charge stays 0 here because it is already inside each item total.
                        final_before_gst_amount=Double.valueOf(c.getDouble(c.getColumnIndex("before_gst_amount")));
                        final_gst_amount=Double.valueOf(c.getDouble(c.getColumnIndex("gst_amount")));
                        final_amount=Double.valueOf(c.getDouble(c.getColumnIndex("total_amount")));

                        final_amount_rounded=(double)(Math.round(final_amount * 20))/20;

                    }

                } else {
                    // No GST at all

                    final_discount_amount=Double.valueOf(c.getDouble(c.getColumnIndex("discount_amount")));

                    final_before_gst_amount=Double.valueOf(c.getDouble(c.getColumnIndex("before_gst_amount")));

                    // Without GST, service charge is added at header level only in HEADER mode. In
                    // any other mode it is assumed to be inside the item totals already.
                    if (set_service_charge_computation.equals("HEADER")) {
                        total_service_charge_amount=final_before_gst_amount * (set_service_charge_percentage/100);
                    }

                    final_gst_amount=0;

                    final_amount=Double.valueOf(c.getDouble(c.getColumnIndex("total_amount")));

                    if (set_service_charge_computation.equals("HEADER")) {
                        final_amount=final_amount+total_service_charge_amount;
                    }

                    final_amount_rounded=(double)(Math.round(final_amount * 20))/20;

                }

            }

        }

        c.close() ;

        // The rounding adjustment is the rounded amount minus the exact one, for example 12.30 −
        // 12.32 = −0.02.
        double final_rounding_amount=roundTwoDecimals(final_amount_rounded-final_amount);

        // The status filter means a header that has left the SENT state keeps its stored totals.
        tranDB.execSQL("update t_order_header set    orh_service_charge_total = '"+String.valueOf(total_service_charge_amount)+"',    orh_discount_total = '"+String.valueOf(final_discount_amount)+"',    orh_total_before_gst = '"+String.valueOf(final_before_gst_amount)+"',    orh_gst_amount= '"+String.valueOf(final_gst_amount)+"',    orh_total_amount= '"+String.valueOf(final_amount)+"',    orh_rounding_amount= '"+String.valueOf(final_rounding_amount)+"',    orh_total_amount_rounded = '"+String.valueOf(final_amount_rounded)+"',    modified_date  = '"+ this_time_stamp +"'    where orh_id = ? and orh_status = 'SENT'  ;", new Object[] { String.valueOf(selected_orh_id) });

        // An order whose total comes to exactly zero, for example after every item was removed, is
        // moved from SENT to REJECTED.
        if (final_amount==0) {
            tranDB.execSQL("update t_order_header set    orh_status = 'REJECTED',     modified_date  = '"+ this_time_stamp +"'    where orh_id = ? and orh_status = 'SENT'  ;", new Object[] { String.valueOf(selected_orh_id) });
        }

    }

    /**
     * Rounds half-up to at most two decimals by formatting and parsing the result back, so 0.6468
     * becomes 0.65 and 2.5 stays 2.5. US symbols keep the decimal separator as '.', which
     * Double.valueOf needs in order to parse the text.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Row adapter that adds a live quantity and plus/minus controls to each add-on row. Each
     * getView call reloads the stored quantity and attaches new listeners, so a recycled view
     * always acts on the add-on it currently shows.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent binds id and name first, so the id TextView already holds this row's
            // add-on id when it is read below.
            View view =super.getView(position, convertView, parent);

            TextView txt =(TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected =txt.getText().toString();

            final TextView qty =(TextView) view.findViewById(R.id.list_addon_qty);
            // Shows 0 unless the item already has a line for this add-on, in which case the stored
            // ivd_quantity replaces it.
            qty.setText("0");

           Cursor cursor_cart_default=tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ?   and ivd_addon_id = ? ", new String[] { String.valueOf(selected_ivi_id), addon_id_selected });
            if (cursor_cart_default != null  ) {
                if (cursor_cart_default.moveToFirst()) {

                    qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("ivd_quantity"))));

                }
            }

            cursor_cart_default.close();

            // Plus reloads the add-on from t_addon without the ACTIVE filter, raises the quantity
            // by one, and writes the line. It updates the existing line by its ivd_id, or inserts
            // one when the item has no line for this add-on yet. For example, going from 2 to 3 at
            // price 1.50 stores a total of 4.50.
            Button button_plus =(Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr =c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec=c.get(Calendar.SECOND);

                    this_time_stamp  = yr + "-" + String.format("%02d",(mon+1))+"-" + String.format("%02d",dy)+" " ;
                    this_time_stamp  = this_time_stamp + String.format("%02d",(hr+0))+":"+ String.format("%02d",(min+0))+":"+ String.format("%02d",sec)+" " ;

                    Cursor cursor_addon=posDB.rawQuery("select * from t_addon    where add_id  = ? ", new String[] { addon_id_selected });
                    if (cursor_addon != null  ) {
                        if (cursor_addon.moveToFirst()) {

                            // The on-screen quantity changes only when the add-on row exists, so a
                            // missing add-on leaves both the screen and the database as they were.
                            this_qty=this_qty + 1;
                            qty.setText(String.valueOf(this_qty));
                            this_addon_total_amount=this_qty  * Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                            Cursor cursor_cart=tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ?   and ivd_addon_id = ? ", new String[] { String.valueOf(selected_ivi_id), addon_id_selected });
                            if (cursor_cart != null  ) {
                                if (cursor_cart.moveToFirst()) {

                                    // Every column is rewritten from the current t_addon row, so a
                                    // later change to the add-on's name, price or cost is copied
                                    // onto the line the next time its quantity changes.
                                    tranDB.execSQL("update t_invoice_item_addon set    ivd_ivi_id = ?,     ivd_addon_id = ?,   ivd_addon_code = ? ,   ivd_addon_name = ?,    ivd_addon_description = ?,    ivd_price =?,    ivd_cost = ?,    ivd_quantity =?,    ivd_uom = ?,    ivd_total_amount= ?,    modified_date = ?  where ivd_id=? ;",
                                            new Object[] { selected_ivi_id, cursor_addon.getString(cursor_addon.getColumnIndex("add_id")), cursor_addon.getString(cursor_addon.getColumnIndex("add_code")), cursor_addon.getString(cursor_addon.getColumnIndex("add_name")), cursor_addon.getString(cursor_addon.getColumnIndex("add_description")), cursor_addon.getString(cursor_addon.getColumnIndex("add_price")), cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")), String.valueOf(this_qty), cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")), String.valueOf(this_addon_total_amount), this_time_stamp, cursor_cart.getString(cursor_cart.getColumnIndex("ivd_id")) });

                                } else {

                                    tranDB.execSQL("insert into t_invoice_item_addon (   ivd_ivi_id ,   ivd_addon_id ,   ivd_addon_code ,   ivd_addon_name,    ivd_addon_description,    ivd_price,    ivd_cost,    ivd_quantity ,    ivd_uom,    ivd_total_amount,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                            new Object[] { selected_ivi_id, cursor_addon.getString(cursor_addon.getColumnIndex("add_id")), cursor_addon.getString(cursor_addon.getColumnIndex("add_code")), cursor_addon.getString(cursor_addon.getColumnIndex("add_name")), cursor_addon.getString(cursor_addon.getColumnIndex("add_description")), cursor_addon.getString(cursor_addon.getColumnIndex("add_price")), cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")), String.valueOf(this_qty), cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")), String.valueOf(this_addon_total_amount), this_time_stamp, this_time_stamp });

                                }

                            }
                            cursor_cart.close();

                            // After the line is written, the item is recalculated through the
                            // calculation class using the item id string.
                            calculation Mycalculation;
                            Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_order_item(selected_ivi_id);

                        }
                    }
                    cursor_addon.close();

                }
            });

            // Minus does nothing at zero. Otherwise it lowers the quantity by one, deletes the
            // line when the quantity reaches zero, and otherwise updates or inserts it like plus.
            // It then runs both the calculation class and this class's own item and header
            // recalculation.
            Button button_minus =(Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr =c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec=c.get(Calendar.SECOND);

                    this_time_stamp  = yr + "-" + String.format("%02d",(mon+1))+"-" + String.format("%02d",dy)+" " ;
                    this_time_stamp  = this_time_stamp + String.format("%02d",(hr+0))+":"+ String.format("%02d",(min+0))+":"+ String.format("%02d",sec)+" " ;

                    Cursor cursor_addon=posDB.rawQuery("select * from t_addon    where add_id  = ? ", new String[] { addon_id_selected });
                    if (cursor_addon != null  ) {
                        if (cursor_addon.moveToFirst()) {

                            if (this_qty>0) {
                                this_qty=this_qty -1;
                                qty.setText(String.valueOf(this_qty));
                                this_addon_total_amount=this_qty  * Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                                // Reaching zero removes the line instead of keeping a
                                // zero-quantity row, so the later add-on sum and the listing treat
                                // the add-on as unused.
                                if (this_qty<1) {
                                    //delete if zero

                                    tranDB.execSQL("delete from  t_invoice_item_addon    where ivd_ivi_id = ?   and ivd_addon_id = ? ", new Object[] { String.valueOf(selected_ivi_id), addon_id_selected });

                                } else {

                                    Cursor cursor_cart=tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ?   and ivd_addon_id = ? ", new String[] { String.valueOf(selected_ivi_id), addon_id_selected });
                                    if (cursor_cart != null  ) {
                                        if (cursor_cart.moveToFirst()) {

                                            tranDB.execSQL("update t_invoice_item_addon set    ivd_ivi_id = ?,     ivd_addon_id = ?,   ivd_addon_code = ? ,   ivd_addon_name = ?,    ivd_addon_description = ?,    ivd_price =?,    ivd_cost = ?,    ivd_quantity =?,    ivd_uom = ?,    ivd_total_amount= ?,    modified_date = ?  where ivd_id=? ;",
                                                    new Object[] { selected_ivi_id, cursor_addon.getString(cursor_addon.getColumnIndex("add_id")), cursor_addon.getString(cursor_addon.getColumnIndex("add_code")), cursor_addon.getString(cursor_addon.getColumnIndex("add_name")), cursor_addon.getString(cursor_addon.getColumnIndex("add_description")), cursor_addon.getString(cursor_addon.getColumnIndex("add_price")), cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")), String.valueOf(this_qty), cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")), String.valueOf(this_addon_total_amount), this_time_stamp, cursor_cart.getString(cursor_cart.getColumnIndex("ivd_id")) });

                                        } else {

                                            tranDB.execSQL("insert into t_invoice_item_addon (   ivd_ivi_id ,   ivd_addon_id ,   ivd_addon_code ,   ivd_addon_name,    ivd_addon_description,    ivd_price,    ivd_cost,    ivd_quantity ,    ivd_uom,    ivd_total_amount,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                                    new Object[] { selected_ivi_id, cursor_addon.getString(cursor_addon.getColumnIndex("add_id")), cursor_addon.getString(cursor_addon.getColumnIndex("add_code")), cursor_addon.getString(cursor_addon.getColumnIndex("add_name")), cursor_addon.getString(cursor_addon.getColumnIndex("add_description")), cursor_addon.getString(cursor_addon.getColumnIndex("add_price")), cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")), String.valueOf(this_qty), cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")), String.valueOf(this_addon_total_amount), this_time_stamp, this_time_stamp });

                                        }

                                    }
                                    cursor_cart.close();

                                }

                                calculation Mycalculation;
                                Mycalculation = new calculation(getApplicationContext());
                                Mycalculation.calculate_order_item(selected_ivi_id);

                                // selected_ivi_id must be a numeric string here, because
                                // Integer.valueOf parses it.
                                re_calculate_order_item(Integer.valueOf(selected_ivi_id));


                            }
                        }
                    }
                    cursor_addon.close();

                }
            });

            return view;
        }
    }


    /**
     * Selects the first adapter entry equal to the given value and stops there. With no match the
     * selection is left unchanged. The adapter must be an ArrayAdapter of strings for the cast to
     * hold.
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

    @Override
    public void onDestroy() {
        // Both databases are closed only if still open. The customer display exists only when
        // initScreens found a second screen, hence the null check before its media player is
        // released and it is hidden.
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
        // Release Customer Display
        if (customerDisplay != null ) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }
    
}
