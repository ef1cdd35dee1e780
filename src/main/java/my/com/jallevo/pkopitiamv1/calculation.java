/*
 * Recomputes money totals for one cart item or one invoice item and, for invoice items, rolls the
 * order's items up into its order header. Each public method opens two SQLite databases through
 * the Context, reloads the first t_setting row into the set_ fields, does its work, and closes
 * both databases again. The item computation takes price times quantity plus add-on, flavor and
 * drink child rows, subtracts the discount, applies service charge and GST as the settings direct,
 * and writes the figures back with a timestamp. calculate_order_item then sums the order's SENT
 * items, applies header-level GST or service charge, rounds to 0.05 and updates the header,
 * rejecting it when the total is zero.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * State lives in instance fields that each public method overwrites at its start, so one instance
 * can be reused, but the fields only reflect the most recent call.
 */
public class calculation {
    /**
     * Opened at the start of each public method and closed at its end, so it is only usable during
     * a call; pkopitiam_db holds settings and cart tables.
     */
    SQLiteDatabase posDB ;
    /**
     * pkopitiam_transaction_db, holding invoice items and order headers; opened and closed per
     * call like posDB.
     */
    SQLiteDatabase tranDB;
    Context this_context;
    /**
     * Set to "yyyy-MM-dd HH:mm:ss " with a trailing space and written as modified_date by every
     * update in the same call.
     */
    String this_time_stamp = "";
    String android_id = "";
    /**
     * Settings copied from t_setting; the code compares them only against the literal values YES,
     * ITEM, HEADER and INCLUSIVE, so any other text takes the else branch.
     */
    String set_gst = "";
    String set_gst_computation = "";
    /**
     * Order-level service charge rate in percent, used only by the header roll-up, not by the
     * per-item charge, which comes from the item row.
     */
    double set_service_charge_percentage = 0.00;
    String set_service_charge_subjected_to_tax = "";
    String set_sunmi_t2_vice_screen = "";
    /**
     * Order-level GST rate in percent; loaded only by calculate_order_item and applied only when
     * GST computation is HEADER.
     */
    double set_gst_percentage =0.0;
    String set_service_charge_computation = "";

    /**
     * Parts of the current local time, kept only to build this_time_stamp.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;


    /**
     * Keeps the Context for opening databases later and reads the device's ANDROID_ID once into
     * android_id.
     */
    public calculation(Context context){
        this_context = context;
        this.android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Refreshes the settings fields from the first t_setting row and then closes both databases,
     * leaving the fields for whatever reads them next.
     */
    public void calculate_by_order_id(String order_id){

        this.posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        this.tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            // Only the first settings row is read; if the table is empty the fields keep the
            // values an earlier call or the initializers left.
            if (cursor_setting.moveToFirst()) {
                this.set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                this.set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                // getFloat yields a float that is widened to double, so a rate such as 0.1 arrives
                // as 0.10000000149011612 rather than 0.1, while whole or half percentages stay
                // exact.
                this.set_service_charge_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"))+0.00;
                this.set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
                this.set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            } }
        cursor_setting.close();
        posDB.close();
        tranDB.close();
    }

    /**
     * Recomputes one t_cart row identified by crt_id and writes the results back into that row; if
     * no row matches, nothing is written, but the databases are still closed.
     */
    public void calculate_cart_item(String selected_crt_id ){

        this.posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        this.tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                this.set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                this.set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                this.set_service_charge_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"))+0.00;
                this.set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
                this.set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            } }
        cursor_setting.close();


        // The time is taken before the cart lookup, so the stamp is refreshed even when no cart
        // row is found.
        Calendar c = Calendar.getInstance();
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
        this.day = c.get(Calendar.DAY_OF_MONTH);
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minute = c.get(Calendar.MINUTE);
        this.second = c.get(Calendar.SECOND);

        // Calendar.MONTH counts from 0, hence the +1: January gives 0 and is written as "01"; %02d
        // pads every other part to two digits.
        this.this_time_stamp = this.year+"-"+String.format("%02d", this.month+1)+"-"+String.format("%02d",this.day)+" " ;
        this.this_time_stamp += String.format("%02d",(this.hour+0))+":"+ String.format("%02d",(this.minute+0))+":"+ String.format("%02d",(this.second))+" ";

        Log.d("PKopitiamCalculation", "Calculation Initialized");

        // The id is bound as a parameter; only the first matching row is used.
        Cursor cursor_cart = posDB.rawQuery("select * from t_cart    where crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
        if (cursor_cart != null) {
            if ( cursor_cart.getCount() > 0 ) {
                if (cursor_cart.moveToFirst()) {

                    Log.d("PKopitiamCalculation", "Calculation Start for: "+ selected_crt_id);

                    double input_price, input_quantity, input_discount_percentage,input_discount_value ;
                    double product_amount, total_discount,before_gst_amount;
                    double this_item_service_charge_percentage,total_addon_amount , total_service_charge ;
                    double total_flavor_amount, total_drink_amount,gst_percentage, gst_amount , total_amount  ;
                    String gst_mode, gst_code ;

                    input_price = new Double(0.00);     input_quantity = new Double(0.00);            input_discount_percentage = new Double(0.00);
                    input_discount_value = new Double(0.00);     product_amount = new Double(0.00);     total_discount = new Double(0.00);
                    total_addon_amount = new Double(0.00);  total_service_charge = new Double(0.00); total_flavor_amount = new Double(0.00);
                    total_drink_amount = new Double(0.00);  gst_percentage = new Double(0.00);    gst_amount = new Double(0.00);
                    total_amount = new Double(0.00);

                    input_price = new Double(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_price")));
                    input_quantity = new Double(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity")));
                    input_discount_percentage = new Double(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_percentage")));
                    input_discount_value = new Double(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_value")));

                    // Base amount before extras, e.g. price 4.50 times quantity 2 gives 9.00; the
                    // stored child totals are added as they are and are not multiplied by the
                    // quantity here.
                    product_amount = (input_price * input_quantity);

                    total_addon_amount = new Double(0.00);
                    // Every add-on row of this cart item is summed from its stored total; with no
                    // rows the sum stays 0.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
                    if (cursor_addon != null) {
                        if ( cursor_addon.getCount() > 0 ) {
                            if (cursor_addon.moveToFirst()) {
                                do {
                                    total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                } while (cursor_addon.moveToNext());
                            } } }
                    cursor_addon.close();
                    product_amount += total_addon_amount;


                    total_flavor_amount = new Double(0.00);
                    Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor    where crf_crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
                    if (cursor_flavor != null) {
                        if ( cursor_flavor.getCount() > 0 ) {
                            if (cursor_flavor.moveToFirst()) {
                                do {
                                    total_flavor_amount += cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                                } while (cursor_flavor.moveToNext());
                            } } }
                    cursor_flavor.close();
                    product_amount += total_flavor_amount;


                    total_drink_amount = new Double(0.00);
                    // Drink rows are keyed by crd_crt_id, the same column name the add-on table
                    // uses.
                    Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink    where crd_crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
                    if (cursor_drink != null) {
                        if ( cursor_drink.getCount() > 0 ) {
                            if (cursor_drink.moveToFirst()) {
                                do {
                                    total_drink_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                } while (cursor_drink.moveToNext());
                            } } }
                    cursor_drink.close();
                    product_amount += total_drink_amount;


                    // The percentage discount is taken on the amount including extras and the
                    // fixed discount is added on top, e.g. 20.00 at 10% plus 1.00 gives 3.00.
                    total_discount = new Double((product_amount * input_discount_percentage / 100) + input_discount_value);
                    total_discount = roundTwoDecimals(total_discount);

// The service charge rate comes from the item row, not from the settings field loaded above.
this_item_service_charge_percentage = new Double(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                    before_gst_amount = (product_amount-total_discount);

                    // Service charge is charged on the discounted amount, e.g. (20.00 − 3.00) × 10
                    // / 100 = 1.70.
                    total_service_charge = (before_gst_amount * this_item_service_charge_percentage / 100);
                    total_service_charge = roundTwoDecimals(total_service_charge);

                    // When service charge is taxable it joins the GST base here, and the later
                    // addition after GST is skipped, so the charge is counted exactly once either
                    // way.
                    if ( (this.set_service_charge_subjected_to_tax).equals("YES")) {
                        before_gst_amount += total_service_charge ;
                    }

                    // get the default gst details
                    gst_percentage = new Double(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage")));
                    gst_mode = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode")));
                    gst_code = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code")));

                    gst_amount = new Double(0.00);
                    total_amount = new Double(0.00);
                    // GST is worked out per item only when GST is on and computation is ITEM; in
                    // both other branches the item's gst_amount stays 0 and the total is the
                    // rounded base.
                    if ( (this.set_gst).equals("YES") ) {
                        if ( (this.set_gst_computation).equals("ITEM")) {
                            if ( gst_mode.equals("INCLUSIVE") ) {
                                // Inclusive mode extracts the tax already inside the price, e.g.
                                // 10.60 at 6% gives 10.60 × 6 / 106 = 0.60.
                                gst_amount = (before_gst_amount * gst_percentage) / (gst_percentage + 100);
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                                // Rewrites the base as net of tax, e.g. 10.60 − 0.60 = 10.00, so
                                // crt_total_before_gst is net of GST in both modes.
                                before_gst_amount = ( total_amount - gst_amount );
                            } else {
                                // Exclusive mode adds tax on top, e.g. 10.00 at 6% gives 0.60 and
                                // a total of 10.60.
                                gst_amount = (before_gst_amount * gst_percentage) / 100.00;
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = ( before_gst_amount + gst_amount );
                                total_amount = roundTwoDecimals(total_amount);
                            }
                        } else {
                            // With header computation the item carries no GST;
                            // calculate_order_item adds it on the order header instead.
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);
                        }
                    } else {
                        total_amount = before_gst_amount;
                        total_amount = roundTwoDecimals(total_amount);
                    }

                    //final calculation for service charge not subjected to tax
                    if (!(this.set_service_charge_subjected_to_tax.equals("YES"))) {
                        // Added after the total was rounded, so this sum is not rounded again.
                        total_amount += total_service_charge ;
                    }


                    // Numbers are written as String.valueOf text, so 10.6 is stored rather than
                    // 10.60; only crt_id is bound as a parameter.
                    posDB.execSQL("update t_cart set crt_total_addon = '"+ String.valueOf(total_addon_amount)+ "',      " +
                            "crt_total_flavor = '"+ String.valueOf(total_flavor_amount)+ "',      " +
                            "crt_total_drink = '"+ String.valueOf(total_drink_amount)+ "',      " +
                            "crt_total_service_charge = '"+ String.valueOf(total_service_charge)+ "',      " +
                            "crt_total_before_gst = '"+ String.valueOf(before_gst_amount)+ "',      " +
                            "crt_discount_total = '"+ String.valueOf(total_discount)+ "',      " +
                            "crt_gst_amount = '"+ String.valueOf(gst_amount)+ "',      " +
                            "crt_total_amount = '"+ String.valueOf(total_amount)+ "',      " +
                            "modified_date = '"+ this_time_stamp+ "'  where crt_id = ?  ;", new Object[]{String.valueOf(selected_crt_id)} );

                    Log.d("PKopitiamCalculation", "Calculation End with Amount: "+ String.valueOf(total_amount));

                }
            }}
        // Both databases are closed even though tranDB is not queried in this method.
        cursor_cart.close();
        posDB.close();
        tranDB.close();
    }


    /**
     * Same per-item formula as calculate_cart_item, but on t_invoice_item in the transaction
     * database; afterwards it re-totals that item's order header, so a formula change must be made
     * in both methods.
     */
    public void calculate_order_item(String selected_ivi_id ){

        this.posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        this.tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                this.set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                this.set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                this.set_service_charge_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"))+0.00;
                this.set_service_charge_subjected_to_tax = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
                // Unlike the cart path, this also loads the order-level GST rate and service
                // charge mode needed for the header roll-up, but not set_sunmi_t2_vice_screen.
                this.set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"))+0;
                this.set_service_charge_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_computation"));;
            } }
        cursor_setting.close();



        Cursor cursor_ivi = tranDB.rawQuery("select * from t_invoice_item    where ivi_id = ? ", new String[]{String.valueOf(selected_ivi_id)});
        if (cursor_ivi != null) {
            if ( cursor_ivi.getCount() > 0 ) {
                if (cursor_ivi.moveToFirst()) {

                    // The order id is kept to select the sibling items and the header row after
                    // this item is updated.
                    String selected_orh_id = String.valueOf(cursor_ivi.getString(cursor_ivi.getColumnIndex("ivi_order_id")));

                    // Here the stamp is built only when the invoice item exists.
                    Calendar c = Calendar.getInstance();
                    this.year = c.get(Calendar.YEAR);
                    this.month = c.get(Calendar.MONTH);
                    this.day = c.get(Calendar.DAY_OF_MONTH);
                    this.hour = c.get(Calendar.HOUR_OF_DAY);
                    this.minute = c.get(Calendar.MINUTE);
                    this.second = c.get(Calendar.SECOND);

                    this.this_time_stamp = this.year+"-"+String.format("%02d", this.month+1)+"-"+String.format("%02d",this.day)+" " ;
                    this.this_time_stamp += String.format("%02d",(this.hour+0))+":"+ String.format("%02d",(this.minute+0))+":"+ String.format("%02d",(this.second))+" ";

                    double input_price, input_quantity, input_discount_percentage,input_discount_value ;
                    double product_amount, total_discount,before_gst_amount;
                    double this_item_service_charge_percentage,total_addon_amount , total_service_charge ;
                    double total_flavor_amount, total_drink_amount,gst_percentage, gst_amount , total_amount  ;
                    String gst_mode, gst_code ;

                    input_price = new Double(0.00);     input_quantity = new Double(0.00);            input_discount_percentage = new Double(0.00);
                    input_discount_value = new Double(0.00);     product_amount = new Double(0.00);     total_discount = new Double(0.00);
                    total_addon_amount = new Double(0.00);  total_service_charge = new Double(0.00); total_flavor_amount = new Double(0.00);
                    total_drink_amount = new Double(0.00);  gst_percentage = new Double(0.00);    gst_amount = new Double(0.00);
                    total_amount = new Double(0.00);

                    // Inputs are read from the ivi_ columns; the steps down to the item update
                    // mirror the cart computation.
                    input_price = new Double(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_price")));
                    input_quantity = new Double(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_quantity")));
                    input_discount_percentage = new Double(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_discount_percentage")));
                    input_discount_value = new Double(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_discount_value")));

                    product_amount = (input_price * input_quantity);

                    total_addon_amount = new Double(0.00);
                    // Child rows come from the transaction database, keyed by the invoice item id.
                    Cursor cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ? ", new String[]{String.valueOf(selected_ivi_id)});
                    if (cursor_addon != null) {
                        if ( cursor_addon.getCount() > 0 ) {
                            if (cursor_addon.moveToFirst()) {
                                do {
                                    total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));
                                } while (cursor_addon.moveToNext());
                            } } }
                    cursor_addon.close();
                    product_amount += total_addon_amount;


                    total_flavor_amount = new Double(0.00);
                    Cursor cursor_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor    where ivf_ivi_id = ? ", new String[]{String.valueOf(selected_ivi_id)});
                    if (cursor_flavor != null) {
                        if ( cursor_flavor.getCount() > 0 ) {
                            if (cursor_flavor.moveToFirst()) {
                                do {
                                    total_flavor_amount += cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));
                                } while (cursor_flavor.moveToNext());
                            } } }
                    cursor_flavor.close();
                    product_amount += total_flavor_amount;


                    total_drink_amount = new Double(0.00);
                    // Drink rows use the ivk_ prefix for their key and total columns.
                    Cursor cursor_drink = tranDB.rawQuery("select * from t_invoice_item_drink    where ivk_ivi_id = ? ", new String[]{String.valueOf(selected_ivi_id)});
                    if (cursor_drink != null) {
                        if ( cursor_drink.getCount() > 0 ) {
                            if (cursor_drink.moveToFirst()) {
                                do {
                                    total_drink_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));
                                } while (cursor_drink.moveToNext());
                            } } }
                    cursor_drink.close();
                    product_amount += total_drink_amount;


                    total_discount = new Double((product_amount * input_discount_percentage / 100) + input_discount_value);
                    total_discount = roundTwoDecimals(total_discount);


                    // The per-item service charge rate, again taken from the item row rather than
                    // from the settings.
                    this_item_service_charge_percentage = new Double(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_total_service_charge_percentage")));

                    before_gst_amount = (product_amount-total_discount);

                    total_service_charge = (before_gst_amount * this_item_service_charge_percentage / 100);
                    total_service_charge = roundTwoDecimals(total_service_charge);

                    if ( (this.set_service_charge_subjected_to_tax).equals("YES")) {
                        before_gst_amount += total_service_charge ;
                    }

                    // get the default gst details
                    gst_percentage = new Double(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_gst_percentage")));
                    gst_mode = String.valueOf(cursor_ivi.getString(cursor_ivi.getColumnIndex("ivi_gst_mode")));
                    gst_code = String.valueOf(cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_gst_code")));

                    gst_amount = new Double(0.00);
                    total_amount = new Double(0.00);
                    if ( (this.set_gst).equals("YES") ) {
                        if ( (this.set_gst_computation).equals("ITEM")) {
                            if ( gst_mode.equals("INCLUSIVE") ) {
                                gst_amount = (before_gst_amount * gst_percentage) / (gst_percentage + 100);
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                                before_gst_amount = ( total_amount - gst_amount );
                            } else {
                                gst_amount = (before_gst_amount * gst_percentage) / 100.00;
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = ( before_gst_amount + gst_amount );
                                total_amount = roundTwoDecimals(total_amount);
                            }
                        } else {
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);
                        }
                    } else {
                        total_amount = before_gst_amount;
                        total_amount = roundTwoDecimals(total_amount);
                    }

                    //final calculation for service charge not subjected to tax
                    if (!(this.set_service_charge_subjected_to_tax.equals("YES"))) {
                        total_amount += total_service_charge ;
                    }



                    // The item row is written before the header sum below, so the order totals
                    // include this item's fresh figures.
                    tranDB.execSQL("update t_invoice_item set ivi_total_addon = '"+ String.valueOf(total_addon_amount)+ "',      " +
                            "ivi_total_flavor = '"+ String.valueOf(total_flavor_amount)+ "',      " +
                            "ivi_total_drink = '"+ String.valueOf(total_drink_amount)+ "',      " +
                            "ivi_total_service_charge = '"+ String.valueOf(total_service_charge)+ "',      " +
                            "ivi_total_before_gst = '"+ String.valueOf(before_gst_amount)+ "',      " +
                            "ivi_discount_total = '"+ String.valueOf(total_discount)+ "',      " +
                            "ivi_gst_amount = '"+ String.valueOf(gst_amount)+ "',      " +
                            "ivi_total_amount = '"+ String.valueOf(total_amount)+ "',      " +
                            "modified_date = '"+ this_time_stamp+ "'  where ivi_id = ?  ;", new Object[]{String.valueOf(selected_ivi_id)} );


                    /* update the order header details*/
                    double service_charge_amount = 0.00;
                    // Reused for the order-level sum; the item's value has already been written,
                    // so resetting it changes nothing stored for the item.
                    before_gst_amount = 0.00;
                    double final_amount = 0.00;
                    double final_amount_rounded = 0.00;
                    double final_gst_amount = 0.00;
                    double discount_amount = 0.00;
                    long final_total_round_to_even = 0;

                    // Only SENT items count; the item just updated is included only if its own
                    // status is SENT.
                    String Query = "Select sum(ivi_discount_total) as discount_amount, " +
                            "  sum(ivi_total_before_gst) as before_gst_amount ," +
                            "  sum(ivi_gst_amount) as gst_amount,  " +
                            " sum(ivi_total_amount) as total_amount  from t_invoice_item  " +
                            " where ivi_order_id = ?  and ivi_status = 'SENT' ; ";
                    // An aggregate with no GROUP BY returns one row even when no item matches,
                    // with NULL sums.
                    Cursor cursor = tranDB.rawQuery(Query, new String[]{selected_orh_id});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Three cases: GST on with HEADER computation recomputes GST and
                            // service charge from the summed base; GST on with item computation
                            // takes the summed item figures; GST off takes the summed totals and
                            // may add a header service charge.
                            if ((this.set_gst).equals("YES")) {
                                if ((this.set_gst_computation).equals("HEADER")) {
                                    discount_amount = new Double(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                    before_gst_amount = new Double(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                    // Header rates from settings are applied to the summed base
                                    // without two-decimal rounding, e.g. base 100.00 at 6% GST and
                                    // 10% service gives 6.00 + 10.00 and a total of 116.00.
                                    final_gst_amount = before_gst_amount * (set_gst_percentage / 100);
                                    service_charge_amount = before_gst_amount * (set_service_charge_percentage / 100);
                                    final_amount = (before_gst_amount + final_gst_amount + service_charge_amount);
                                    // Multiplying by 20 counts in 0.05 steps; Math.round rounds
                                    // halves upward, e.g. 116.03 → 2320.6 → 2321.
                                    final_total_round_to_even = Math.round( final_amount * 20.00);
                                    // Dividing the long by the double 20.00 keeps the fraction, so
                                    // 2321 becomes 116.05.
                                    final_amount_rounded = new Double( final_total_round_to_even / 20.00);
                                    Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));
                                } else {
                                    // Item-level GST: GST and total are the sums of the item rows,
                                    // and service_charge_amount stays 0 because item charges are
                                    // already inside those totals.
                                    discount_amount = new Double(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                    before_gst_amount = new Double(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                    final_gst_amount = new Double(cursor.getDouble(cursor.getColumnIndex("gst_amount")));
                                    final_amount = new Double(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                    final_total_round_to_even = Math.round( final_amount * 20.00);
                                    final_amount_rounded = new Double( final_total_round_to_even / 20.00);

                                }

                            } else {
                                discount_amount = new Double(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                before_gst_amount = new Double(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                // With GST off, a header service charge is added only when its
                                // computation mode is HEADER; otherwise the item-level charges
                                // inside the summed totals stand.
                                if ((this.set_service_charge_computation).equals("HEADER")) {
                                    service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                }
                                final_gst_amount = 0.00;
                                final_amount = new Double(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                if ((this.set_service_charge_computation).equals("HEADER")) {
                                    final_amount = final_amount + service_charge_amount;
                                }
                                final_total_round_to_even = Math.round( final_amount * 20.00);
                                final_amount_rounded = new Double( final_total_round_to_even / 20.00);
                            }
                        }
                    }
                    cursor.close();

                    // The adjustment made by cash rounding, e.g. 116.05 − 116.03 = 0.02;
                    // roundTwoDecimals removes floating error from the difference.
                    double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

                    // Only a header still in SENT status is updated; values are written as
                    // String.valueOf text.
                    tranDB.execSQL("update t_order_header set " +
                            "   orh_service_charge_total = '"+ String.valueOf(service_charge_amount)+ "',  "+
                            "  orh_discount_total = '"+ String.valueOf(discount_amount)+ "',  "+
                            "  orh_total_before_gst = '"+ String.valueOf(before_gst_amount)+ "',  "+
                            "  orh_gst_amount= '"+ String.valueOf(final_gst_amount)+ "',  "+
                            "  orh_total_amount= '"+ String.valueOf(final_amount)+ "',  "+
                            "  orh_rounding_amount= '"+ String.valueOf(rounding )+ "',  "+
                            "  orh_total_amount_rounded = '"+ String.valueOf(final_amount_rounded)+ "',  "+
                            "  modified_date  = '"+ this_time_stamp+ "'  " +
                            "  where orh_id = ? and orh_status = 'SENT'  ;", new Object[]{selected_orh_id} );

                    // Exact comparison, so only a total of exactly 0.0 marks the order REJECTED;
                    // it runs after the totals update, which also requires SENT, so the zero
                    // totals are written first and then the status changes.
                    if ( final_amount == 0.00 ) {
                        tranDB.execSQL("update t_order_header set " +
                                "   orh_status = 'REJECTED',  "+
                                "  modified_date  = '"+ this_time_stamp+ "'  " +
                                "  where orh_id = ? and orh_status = 'SENT'  ;", new Object[]{selected_orh_id} );
                    }

                }
            }}
        // posDB was used only to read settings in this method, but both handles are closed here.
        cursor_ivi.close();
        posDB.close();
        tranDB.close();
    }


    /**
     * Rounds half away from zero to two decimals by going through text, so 2.125 → 2.13 and −2.125
     * → −2.13. Double.valueOf parses only a '.' separator, so the format always writes one,
     * whatever the default locale.
     */
    double roundTwoDecimals(double d)
    {
        // The "#.##" pattern has no grouping separator, so 1234.5 formats as "1234.5", which
        // Double.valueOf can parse; trailing zeros are dropped, e.g. 10.50 becomes "10.5".
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Without this line DecimalFormat uses its default HALF_EVEN mode, under which the exactly
        // representable 2.125 would become 2.12 instead of 2.13.
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    }
