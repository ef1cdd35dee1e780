package my.com.jallevo.pkopitiamv1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import java.util.Calendar;

public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment,
        payment_tab_content_voucher.call_refresh_payment,
        payment_tab_content_charge_card.call_refresh_payment,
        payment_tab_content_charge_card.call_get_amount_due,
        payment_tab_content_charge_card.call_pay_via_card
{
    SQLiteDatabase tranDB;
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp;
    String set_gst, set_gst_computation, set_service_charge_subjected_to_tax;
    float set_gst_percentage, set_service_charge_percentage;
    String order_no_display;
    SQLiteDatabase posDB;
    String checkout_mode;

    public void apply_service_charge_to_item_BCK_NO_USE(int item_id, boolean apply_flag)
    {
        if(checkout_mode.equals("ORDER_LIST"))
        {
            String Query = "Select *  " +
                    "  from t_invoice_item " +
                    " where ivi_id = " + String.valueOf(item_id) + "" +
                    "  and ivi_status = 'SENT' " +
                    " ; ";
            Cursor cursor_item = tranDB.rawQuery(Query,null);
            if (cursor_item != null && cursor_item.getCount() > 0)
            {
                cursor_item.moveToFirst();

                if (cursor_item != null)
                {
                    do
                    {
                        String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));

                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        this_time_stamp = yr + "-"+ String.format("%02d", mon + 1) + "-" + String.format("%02d",dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                        //------------------------------------------------------
                        //Start calculate
                        //------------------------------------------------------
                        Double input_price = 0.0;
                        Double input_quantity = 0.0;
                        Double input_discount_percentage = 0.0;
                        Double input_discount_value = 0.0;

                        Double product_amount = 0.0;

                        Double total_addon_amount = 0.0;
                        Double total_flavor_amount  = 0.0;
                        Double total_drink_amount  = 0.0;
                        Double total_before_gst = 0.0, total_gst = 0.0, total_after_gst = 0.0;
                        double total_discount = 0, total_service_charge = 0;
                        Double gst_percentage = 0.0;
                        String gst_mode = "";
                        String gst_code = "";

                        input_price = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_price")));
                        input_quantity = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_quantity")));
                        input_discount_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_discount_percentage")));
                        input_discount_value = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_discount_value")));

                        product_amount = (input_price * input_quantity);

                        //------------------------------------------------------
                        //get total addon
                        //------------------------------------------------------
                        Double output = 0.0;
                        Cursor cursor_addon = null;
                        cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                "   where ivd_ivi_id = '" + this_ivi_id + "' ", null);
                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst();

                            if (cursor_addon != null) {
                                do {
                                    output = output + cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));
                                } while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();
                        total_addon_amount = output;
                        product_amount = product_amount + total_addon_amount;

                        //------------------------------------------------------
                        //get total flavor
                        //------------------------------------------------------
                        output = 0.0;
                        Cursor cursor_flavor = null;
                        cursor_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                                "   where ivf_ivi_id = '" + this_ivi_id + "' ", null);
                        if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst();

                            if (cursor_flavor != null) {
                                do {
                                    output = output + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));
                                } while (cursor_flavor.moveToNext());
                            }
                        }
                        cursor_flavor.close();
                        total_flavor_amount = output;
                        product_amount = product_amount + total_flavor_amount;

                        //------------------------------------------------------
                        //get total drink
                        //------------------------------------------------------
                        output = 0.0;
                        Cursor cursor_drink = null;
                        cursor_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                                "   where ivk_ivi_id = '" + this_ivi_id + "' ", null);
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();

                            if (cursor_drink != null) {
                                do {
                                    output = output + cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));
                                } while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();
                        total_drink_amount = output;
                        product_amount = product_amount + total_drink_amount;

                        //------------------------------------------------------
                        //calculate discount
                        //------------------------------------------------------
                        total_discount = ( product_amount * input_discount_percentage / 100) + input_discount_value;
                        total_discount = roundTwoDecimals(total_discount);

                        //------------------------------------------------------
                        //Calculate service charge
                        //------------------------------------------------------
                        total_before_gst = product_amount - total_discount;
                        double this_item_service_charge_percentage = 0;

                        if (apply_flag)
                        {
                            this_item_service_charge_percentage = this_item_service_charge_percentage + set_service_charge_percentage;
                            total_service_charge = total_before_gst * this_item_service_charge_percentage / 100;
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }

                        }
                        else
                        {
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }
                        }

                        //------------------------------------------------------
                        //Calculate gst
                        //------------------------------------------------------
                        gst_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_gst_percentage")));
                        gst_mode = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_mode")));
                        gst_code = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_code")));
                        if (set_gst.equals("YES"))
                        {
                            if (set_gst_computation.equals("ITEM"))
                            {
                                if (gst_mode.equals("INCLUSIVE"))
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / (100 + gst_percentage));
                                    total_after_gst = roundTwoDecimals(total_before_gst);
                                    total_before_gst = total_after_gst - total_gst;
                                }
                                else
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / 100);
                                    total_after_gst = roundTwoDecimals(total_before_gst + total_gst) ;
                                }
                            }
                            else
                            {
                                total_gst = 0.00;
                                total_after_gst = roundTwoDecimals(total_before_gst);
                            }
                        }
                        else
                        {
                            total_gst = 0.00;
                            total_after_gst = roundTwoDecimals(total_before_gst);
                        }

                        if (!set_service_charge_subjected_to_tax.equals("YES"))
                        {
                            total_after_gst = total_after_gst + total_service_charge;
                        }

                        //------------------------------------------------------
                        //update
                        //------------------------------------------------------
                        tranDB.execSQL("update t_invoice_item set " +
                                "ivi_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                                "     ivi_total_flavor = '" + String.valueOf(total_flavor_amount) + "', " +
                                "     ivi_total_drink = '" + String.valueOf(total_drink_amount) + "', " +
                                "     ivi_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                                "     ivi_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +
                                "     ivi_total_before_gst = '" + String.valueOf(total_before_gst) + "', " +
                                "     ivi_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                                "     ivi_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                                "     ivi_discount_total = '" + String.valueOf(total_discount) + "', " +
                                "     ivi_gst_amount = '" + String.valueOf(total_gst) + "', " +
                                "     ivi_total_amount = '" + String.valueOf(total_after_gst) + "', " +
                                "     modified_date = '" + this_time_stamp + "' " +
                                " where ivi_id ='" + this_ivi_id + "'  ;");

                    } while (cursor_item.moveToNext());
                }
            }

            //------------------------------------------------------
            //update order header
            //------------------------------------------------------
            String Query_order = "Select *  " +
                    "  from t_order_header " +
                    " where orh_id in (" + order_no_display + ") " +
                    " ; ";
            Cursor cursor_order = tranDB.rawQuery(Query_order,null);
            if (cursor_order != null && cursor_order.getCount() > 0) {
                cursor_order.moveToFirst();

                if (cursor_order != null)
                {
                    do {
                        double calc_discount_amount = 0.00;
                        double calc_before_gst_amount = 0.00, calc_final_gst_amount = 0.00, calc_final_amount = 0.00;
                        double calc_final_amount_rounded = 0.00;

                        String Query_ivi = "Select sum(ivi_discount_total) as discount_amount,  " +
                                "  sum(ivi_total_before_gst) as before_gst_amount ,  " +
                                "  sum(ivi_gst_amount) as gst_amount,  " +
                                "  sum(ivi_total_amount) as total_amount " +
                                "  from t_invoice_item " +
                                " where ivi_order_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "' " +
                                "  and ivi_status = 'SENT' ; ";

                        Cursor cursor = tranDB.rawQuery(Query_ivi,null);
                        if(cursor != null && cursor.moveToFirst())
                        {
                            if(set_gst.equals("YES")) {
                                if (set_gst_computation.equals("HEADER")) {
                                    calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                    calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                    calc_final_gst_amount = calc_before_gst_amount * (set_gst_percentage / 100);
                                    calc_final_amount = calc_before_gst_amount + calc_final_gst_amount;
                                    calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20; //round to 0.05
                                } else {
                                    calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                    calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                    calc_final_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));
                                    calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                    calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20; //round to 0.05
                                }
                            }
                            else
                            {
                                calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                calc_final_gst_amount = 0.00;
                                calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20; //round to 0.05
                            }
                        }
                        cursor.close();

                        double rounding = roundTwoDecimals(calc_final_amount_rounded - calc_final_amount);

                        //------------------------------------------------------
                        //update
                        //------------------------------------------------------
                        tranDB.execSQL("update t_order_header set " +
                                "   orh_discount_total = '" + String.valueOf(calc_discount_amount) + "', " +
                                "   orh_total_before_gst = '" + String.valueOf(calc_before_gst_amount) + "', " +
                                "   orh_gst_amount= '" + String.valueOf(calc_final_gst_amount) + "', " +
                                "   orh_total_amount= '" + String.valueOf(calc_final_amount) + "', " +
                                "   orh_rounding_amount= '" + String.valueOf(rounding) + "', " +
                                "   orh_total_amount_rounded = '" + String.valueOf(calc_final_amount_rounded) + "', " +
                                "   modified_date  = '" + this_time_stamp + "' " +
                                "   where orh_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "'" +
                                " and orh_status = 'SENT' " +
                                " ;");
                    } while (cursor_order.moveToNext());
                }
            }
        }

        if(checkout_mode.equals("CART_LIST"))
        {
            String Query_cart = "Select *  " +
                    "from t_cart " +
                    " where crt_id = " + String.valueOf(item_id) + "" +
                    "  ; ";
            Cursor cursor_cart = posDB.rawQuery(Query_cart,null);
            if (cursor_cart != null && cursor_cart.getCount() > 0)
            {
                cursor_cart.moveToFirst();

                if (cursor_cart != null)
                {
                    do
                    {
                        String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                        final Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        this_time_stamp = yr + "-"+ String.format("%02d", mon + 1) + "-" + String.format("%02d",dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                        //------------------------------------------------------
                        //Start calculate
                        //------------------------------------------------------
                        Double input_price = 0.0;
                        Double input_quantity = 0.0;
                        Double input_discount_percentage = 0.0;
                        Double input_discount_value = 0.0;
                        Double product_amount = 0.0;
                        Double total_addon_amount = 0.0;
                        Double total_flavor_amount  = 0.0;
                        Double total_drink_amount  = 0.0;
                        Double total_before_gst = 0.0, total_gst = 0.0, total_after_gst = 0.0;
                        double total_discount = 0, total_service_charge = 0;
                        Double gst_percentage = 0.0;
                        String gst_mode = "";
                        String gst_code = "";

                        input_price = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_price")));
                        input_quantity = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity")));
                        input_discount_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_percentage")));
                        input_discount_value = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_value")));

                        product_amount = (input_price * input_quantity);

                        //------------------------------------------------------
                        //get total addon
                        //------------------------------------------------------
                        Double output = 0.0;

                        //------------Add On---------------//
                        Cursor cursor_addon = null;
                        cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                "   where crd_crt_id = '" + this_crt_id + "' ", null);
                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst();

                            if (cursor_addon != null) {
                                do {

                                    output = output + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                } while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();

                        total_addon_amount = output;
                        product_amount = product_amount + total_addon_amount;


                        //------------Flavor---------------//
                        output = 0.0;
                        Cursor cursor_flavor = null;
                        cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                                "   where crf_crt_id = '" + this_crt_id + "' ", null);
                        if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst();

                            if (cursor_flavor != null) {
                                do {

                                    output = output + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                                } while (cursor_flavor.moveToNext());
                            }
                        }
                        cursor_flavor.close();
                        total_flavor_amount = output;
                        product_amount = product_amount + total_flavor_amount;


                        //------------Drink---------------//
                        output = 0.0;
                        Cursor cursor_drink = null;
                        cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                                "   where crd_crt_id = '" + this_crt_id + "' ", null);
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();

                            if (cursor_drink != null) {
                                do {


                                    output = output + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                } while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();
                        total_drink_amount = output;
                        product_amount = product_amount + total_drink_amount;


                        //------------------------------------------------------
                        //calculate discount
                        //------------------------------------------------------
                        total_discount = ( product_amount * input_discount_percentage / 100) + input_discount_value;
                        total_discount = roundTwoDecimals(total_discount);


                        //------------------------------------------------------
                        //Calculate service charge
                        //------------------------------------------------------
                        total_before_gst = product_amount - total_discount;

                        double this_item_service_charge_percentage = 0;

                        if (apply_flag)
                        {
                            this_item_service_charge_percentage = this_item_service_charge_percentage + set_service_charge_percentage;
                            total_service_charge = total_before_gst * this_item_service_charge_percentage / 100;
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }
                        }
                        else
                        {
                            if (set_service_charge_subjected_to_tax.equals("YES"))
                            {
                                total_before_gst = total_before_gst + total_service_charge;
                            }
                        }


                        //------------------------------------------------------
                        //Calculate gst
                        //------------------------------------------------------
                        gst_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage")));
                        gst_mode = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode")));
                        gst_code = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code")));
                        if (set_gst.equals("YES"))
                        {
                            if (set_gst_computation.equals("ITEM"))
                            {
                                if (gst_mode.equals("INCLUSIVE"))
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / (100 + gst_percentage));
                                    total_after_gst = roundTwoDecimals(total_before_gst);
                                    total_before_gst = total_after_gst - total_gst;
                                }
                                else
                                {
                                    total_gst = roundTwoDecimals(total_before_gst * gst_percentage / 100);
                                    total_after_gst = roundTwoDecimals(total_before_gst + total_gst) ;
                                }
                            }
                            else
                            {
                                total_gst = 0.00;
                                total_after_gst = roundTwoDecimals(total_before_gst);
                            }
                        }
                        else
                        {
                            total_gst = 0.00;
                            total_after_gst = roundTwoDecimals(total_before_gst);
                        }

                        if (!set_service_charge_subjected_to_tax.equals("YES"))
                        {
                            total_after_gst = total_after_gst + total_service_charge;
                        }

                        //------------------------------------------------------
                        //update
                        //------------------------------------------------------
                        posDB.execSQL("update t_cart set " +
                                "crt_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                                "     crt_total_flavor = '" + String.valueOf(total_flavor_amount) + "', " +
                                "     crt_total_drink = '" + String.valueOf(total_drink_amount) + "', " +
                                "     crt_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                                "     crt_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +
                                "     crt_total_before_gst = '" + String.valueOf(total_before_gst) + "', " +
                                "     crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                                "     crt_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                                "     crt_discount_total = '" + String.valueOf(total_discount) + "', " +
                                "     crt_gst_amount = '" + String.valueOf(total_gst) + "', " +
                                "     crt_total_amount = '" + String.valueOf(total_after_gst) + "', " +
                                "     modified_date = '" + this_time_stamp + "' " +
                                " where crt_id ='" + this_crt_id + "'  ;");

                    } while (cursor_cart.moveToNext());
                }
            }
        }

        //------------------------------------------------------
        //Refresh checkout info
        //------------------------------------------------------
        display_checkout_info();
    }
}
