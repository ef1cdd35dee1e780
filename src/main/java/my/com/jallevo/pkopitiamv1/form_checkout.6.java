package my.com.jallevo.pkopitiamv1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import java.util.Calendar;

/**
 * Checkout screen. It also serves as the callback target for the payment tabs, which ask it to
 * refresh payment, report the amount due and pay by card.
 */
public class form_checkout extends AppCompatActivity implements
        payment_tab_content.call_refresh_payment,
        payment_tab_content_voucher.call_refresh_payment,
        payment_tab_content_charge_card.call_refresh_payment,
        payment_tab_content_charge_card.call_get_amount_due,
        payment_tab_content_charge_card.call_pay_via_card {

    /**
     * Shared by every row a recalculation pass touches. The header update reuses whatever value
     * the last item row left here.
     */
    String this_time_stamp;
    private int yr, mon, dy, hr, min, sec;
    String order_no_display;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Settings flags compared against literal "YES", "ITEM" and "HEADER". They must be non-null
     * before any recalculation, because equals is called on them directly.
     */
    String set_gst;
    String set_gst_computation;
    float set_gst_percentage;
    String set_service_charge_subjected_to_tax;
    String set_service_charge_computation;
    /**
     * Selects which tables are recalculated: "ORDER_LIST" works on t_invoice_item/t_order_header
     * in tranDB, "CART_LIST" works on t_cart in posDB. Any other value only refreshes the display.
     */
    String checkout_mode;

    /**
     * Applies one discount percentage to every line of the current checkout and recomputes
     * discount, service charge, GST and line totals. For orders it then rebuilds the header totals
     * from those lines. Finally it redraws the checkout info.
     */
    public void apply_discount_to_item_BCK_NO_USE(double discount_percentage) {
        if (checkout_mode.equals("ORDER_LIST")) {
            // order_no_display is pasted straight into the IN list, so it must already be a
            // comma-separated list of order ids in SQL form. Only lines still in status SENT are
            // touched.
            String Query = "Select *   from t_invoice_item  " +
                    "where ivi_order_id in (" + order_no_display + ")  " +
                    "and ivi_status = 'SENT'  ; ";
            Cursor cursor_item = tranDB.rawQuery(Query, null);
            if (cursor_item != null) {
                if (cursor_item.getCount() > 0) {
                    cursor_item.moveToFirst();
                    if (cursor_item != null) {
                        do {
                            String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));
                            //Get Current Time Stamp
                            final Calendar c = Calendar.getInstance();
                            yr = c.get(Calendar.YEAR);
                            mon = c.get(Calendar.MONTH);
                            dy = c.get(Calendar.DAY_OF_MONTH);
                            hr = c.get(Calendar.HOUR_OF_DAY);
                            min = c.get(Calendar.MINUTE);
                            sec = c.get(Calendar.SECOND);
                            // Calendar.MONTH is zero-based, so March (2) is written as "03". The
                            // stamp ends with a trailing space, and that space is stored in
                            // modified_date.
                            this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                            this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                            double input_price = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_price")));
                            double input_quantity = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_quantity")));
                            // The percentage argument replaces the stored line percentage, while
                            // the stored fixed discount value is kept and added on top.
                            double input_discount_percentage = discount_percentage;
                            double input_discount_value = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_discount_value")));
                            double input_service_charge_value = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_total_service_charge"))).doubleValue();
                            double input_service_charge_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_total_service_charge_percentage")));
                            // Base before extras, e.g. price 5.00 x quantity 2 = 10.00. Add-on,
                            // flavor and drink totals are added next.
                            double product_amount = input_price * input_quantity;

                            double total_addon_amount = 0;
                            Cursor cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                    "  where ivd_ivi_id = '" + this_ivi_id + "' ", null);
                            if (cursor_addon != null) {
                                if (cursor_addon.getCount() > 0) {
                                    cursor_addon.moveToFirst();
                                    if (cursor_addon != null) {
                                        do {
                                            total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("ivd_total_amount"));
                                        } while (cursor_addon.moveToNext());
                                    }
                                }
                            }
                            // Each child cursor is closed before the next query, so only the item
                            // cursor stays open across the loop.
                            cursor_addon.close();
                            product_amount += total_addon_amount;

                            double total_flavor_amount = 0;
                            Cursor cursor_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                                    "  where ivf_ivi_id = '" + this_ivi_id + "' ", null);
                            if (cursor_flavor != null) {
                                if (cursor_flavor.getCount() > 0) {
                                    cursor_flavor.moveToFirst();
                                    if (cursor_flavor != null) {
                                        do {
                                            total_flavor_amount = total_flavor_amount + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("ivf_total_amount"));
                                        } while (cursor_flavor.moveToNext());
                                    }
                                }
                            }
                            cursor_flavor.close();
                            product_amount += total_flavor_amount;

                            double total_drink_amount = 0;
                            Cursor cursor_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                                    "  where ivk_ivi_id = '" + this_ivi_id + "' ", null);
                            if (cursor_drink != null) {
                                if (cursor_drink.getCount() > 0) {
                                    cursor_drink.moveToFirst();
                                    if (cursor_drink != null) {
                                        do {
                                            total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("ivk_total_amount"));
                                        } while (cursor_drink.moveToNext());
                                    }
                                }
                            }
                            cursor_drink.close();
                            product_amount += total_drink_amount;

                            // Percentage applies to the amount including extras, then the fixed
                            // value is added. E.g. 11.00 at 10% plus 0.50 gives 1.60, leaving
                            // 9.40.
                            double total_discount = product_amount * input_discount_percentage / 100 + input_discount_value;
                            total_discount = roundTwoDecimals(total_discount);
                            double before_gst_amount = product_amount - total_discount;
                            // With HEADER computation, the line carries no service charge.
                            // Otherwise it is a percentage of the discounted amount, e.g. 9.40 at
                            // 10% = 0.94.
                            if (set_service_charge_computation.equals("HEADER")) {
                                input_service_charge_value = 0;
                            } else {
                                input_service_charge_value = before_gst_amount * input_service_charge_percentage / 100;
                            }
                            // A taxed service charge is folded into the GST base, e.g. 9.40 + 0.94
                            // = 10.34. The stored before-GST figure then includes it.
                            if (set_service_charge_subjected_to_tax.equals("YES")) {
                                before_gst_amount = before_gst_amount + input_service_charge_value;
                            }

                            double gst_percentage = Double.valueOf(cursor_item.getDouble(cursor_item.getColumnIndex("ivi_gst_percentage")));
                            // String.valueOf turns a null column into the text "null", so a line
                            // with no mode falls through to the exclusive branch below.
                            String gst_mode = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_mode")));
                            String gst_code = String.valueOf(cursor_item.getString(cursor_item.getColumnIndex("ivi_gst_code")));
                            double gst_amount = 0;
                            double total_amount = 0;
                            if (set_gst.equals("YES")) {
                                if (set_gst_computation.equals("ITEM")) {
                                    // Inclusive price already contains GST, which is extracted
                                    // from it. E.g. 10.60 at 6% gives 10.60 x 6 / 106 = 0.60.
                                    if (gst_mode.equals("INCLUSIVE")) {
                                        gst_amount = before_gst_amount * gst_percentage / (100 + gst_percentage);
                                        gst_amount = roundTwoDecimals(gst_amount);
                                        total_amount = before_gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                        // Derived from the two rounded figures so that before-GST
                                        // plus GST equals the stored total to the cent, e.g. 10.60
                                        // - 0.60 = 10.00.
                                        before_gst_amount = total_amount - gst_amount;
                                    } else {
                                        //EXCLUSIVE
                                        gst_amount = before_gst_amount * gst_percentage / 100;
                                        // Rounded before adding so the total is a sum of cent
                                        // values. E.g. 10.00 at 6% gives 0.60 and a total of
                                        // 10.60.
                                        gst_amount = roundTwoDecimals(gst_amount);
                                        total_amount = before_gst_amount + gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                    }
                                } else {
                                    // Header GST computation: the line keeps zero GST, and tax is
                                    // applied once on the summed header base further down.
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                }
                            } else {
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                                gst_amount = 0;
                            }
                            set_service_charge_subjected_to_tax.equals("YES");

                            // Every figure is written as quoted text. The header sums below read
                            // these columns back, so this write must finish before the header
                            // pass.
                            tranDB.execSQL("update t_invoice_item set " +
                                    "ivi_total_addon = '" + String.valueOf(total_addon_amount) + "',  " +
                                    "    ivi_total_flavor = '" + String.valueOf(total_flavor_amount) + "',  " +
                                    "    ivi_total_drink = '" + String.valueOf(total_drink_amount) + "',  " +
                                    "    ivi_total_service_charge = '" + String.valueOf(input_service_charge_value) + "',  " +
                                    "    ivi_total_before_gst = '" + String.valueOf(before_gst_amount) + "',  " +
                                    "    ivi_discount_percentage = '" + String.valueOf(input_discount_percentage) + "',  " +
                                    "    ivi_discount_value = '" + String.valueOf(input_discount_value) + "',  " +
                                    "    ivi_discount_total = '" + String.valueOf(total_discount) + "',  " +
                                    "    ivi_gst_amount = '" + String.valueOf(gst_amount) + "',  " +
                                    "    ivi_total_amount = '" + String.valueOf(total_amount) + "',  " +
                                    "    modified_date = '" + this_time_stamp + "'" +
                                    "  where ivi_id ='" + this_ivi_id + "'  " +
                                    ";");
                        }
                        while (cursor_item.moveToNext());
                    }
                }
            }
            // Header   *****************************************************************
                String Query_order = "Select *   from t_order_header  " +
                        "where orh_id in (" + order_no_display + ")  " +
                        "; ";
                // Header pass runs only after all item rows are rewritten, because its sums come
                // from the values just stored on t_invoice_item.
                Cursor cursor_order = tranDB.rawQuery(Query_order, null);
                if (cursor_order != null) {
                    if (cursor_order.getCount() > 0) {
                        cursor_order.moveToFirst();
                        if (cursor_order != null) {
                            do {
                                double calc_discount_amount = 0;
                                double calc_before_gst_amount = 0;
                                double calc_final_gst_amount = 0;
                                double calc_final_amount = 0;
                                double calc_final_amount_rounded = 0;
                                // Aggregates only SENT lines of one order, matching the filter
                                // used when the lines were recalculated.
                                String Query_ivi = "Select " +
                                        "sum(ivi_discount_total) as discount_amount,   " +
                                        "sum(ivi_total_before_gst) as before_gst_amount ,  " +
                                        "sum(ivi_gst_amount) as gst_amount,   " +
                                        "sum(ivi_total_amount) as total_amount  " +
                                        "from t_invoice_item  " +
                                        "where ivi_order_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "' " +
                                        " and ivi_status = 'SENT' " +
                                        "; ";
                                Cursor cursor = tranDB.rawQuery(Query_ivi, null);
                                // An aggregate query returns one row even with no matching lines.
                                // If it cannot be read, all calc values stay 0 and the header is
                                // written with zeros.
                                if ((cursor != null) && (cursor.moveToFirst())) {
                                    if (set_gst.equals("YES")) {
                                        if (set_gst_computation.equals("HEADER")) {
                                            calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                            calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                            //HEADER is EXCLUSIVE
                                            calc_final_gst_amount = calc_before_gst_amount * (set_gst_percentage / 100);
                                            // Header GST is always exclusive and uses the settings
                                            // rate on the summed base, e.g. 100.00 at 6% gives
                                            // 6.00 and 106.00.
                                            calc_final_amount = calc_before_gst_amount + calc_final_gst_amount;
                                            // Rounds to the nearest 0.05 by scaling to twentieths:
                                            // 12.33 x 20 = 246.6 becomes 247, which gives 12.35;
                                            // 12.32 becomes 12.30.
                                            calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20;
                                        } else {
                                            calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                            calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                            calc_final_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));
                                            calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                            calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20;
                                        }
                                    } else {
                                        calc_discount_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                                        calc_before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                                        calc_final_gst_amount = 0;
                                        calc_final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                                        calc_final_amount_rounded = Double.valueOf(Math.round(calc_final_amount * 20)) / 20;
                                    }
                                }
                                cursor.close();
                                // Difference kept as its own column so the rounded total can be
                                // traced back, e.g. 12.35 - 12.33 = 0.02 and 12.30 - 12.32 =
                                // -0.02.
                                double calc_rounding_amount = calc_final_amount_rounded - calc_final_amount;
                                calc_rounding_amount = roundTwoDecimals(calc_rounding_amount);
                                // Only headers still in status SENT are overwritten. Other orders
                                // listed in order_no_display are left as they were.
                                tranDB.execSQL("update t_order_header set  " +
                                        "  orh_discount_total = '" + String.valueOf(calc_discount_amount) + "',  " +
                                        "  orh_total_before_gst = '" + String.valueOf(calc_before_gst_amount) + "',  " +
                                        "  orh_gst_amount= '" + String.valueOf(calc_final_gst_amount) + "',  " +
                                        "  orh_total_amount= '" + String.valueOf(calc_final_amount) + "',  " +
                                        "  orh_rounding_amount= '" + String.valueOf(calc_rounding_amount) + "',  " +
                                        "  orh_total_amount_rounded = '" + String.valueOf(String.valueOf(calc_final_amount_rounded)) + "',  " +
                                        "  modified_date  = '" + this_time_stamp + "'  " +
                                        "  where orh_id = '" + cursor_order.getString(cursor_order.getColumnIndex("orh_id")) + "' and orh_status = 'SENT'  " +
                                        ";");
                            } while (cursor_order.moveToNext());
                        }
                    }
                }
            }

            // Cart recalculation covers every row of t_cart with no status filter and writes to
            // posDB instead of tranDB. No header totals are rebuilt in this mode.
            if (checkout_mode.equals("CART_LIST")) {
                String Query_cart = "Select *  from t_cart  " +
                        "; ";
                Cursor cursor_cart = posDB.rawQuery(Query_cart, null);
                if (cursor_cart != null) {
                    if (cursor_cart.getCount() > 0) {
                        cursor_cart.moveToFirst();
                        if (cursor_cart != null) {
                            do {
                                String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));
                                //Get Current Time Stamp
                                final Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                                double input_price = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_price")));
                                double input_quantity = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity")));
                                // As with orders, the argument replaces the stored percentage and
                                // the row's fixed discount value is kept.
                                double input_discount_percentage = discount_percentage;
                                double input_discount_value = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_discount_value")));
                                double input_service_charge_value = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_total_service_charge"))).doubleValue();
                                double input_service_charge_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_total_service_charge_percentage")));
                                double product_amount = input_price * input_quantity;

                                double total_addon_amount = 0;
                                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                        "  where crd_crt_id = '" + this_crt_id + "' ", null);
                                if (cursor_addon != null) {
                                    if (cursor_addon.getCount() > 0) {
                                        cursor_addon.moveToFirst();
                                        if (cursor_addon != null) {
                                            do {
                                                total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                            } while (cursor_addon.moveToNext());
                                        }
                                    }
                                }
                                cursor_addon.close();
                                product_amount += total_addon_amount;
                                // Flavor
                                double total_flavor_amount = 0;
                                Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor " +
                                        "  where crf_crt_id = '" + this_crt_id + "' ", null);
                                if (cursor_flavor != null) {
                                    if (cursor_flavor.getCount() > 0) {
                                        cursor_flavor.moveToFirst();
                                        if (cursor_flavor != null) {
                                            do {
                                                total_flavor_amount = total_flavor_amount + cursor_flavor.getDouble(cursor_flavor.getColumnIndex("crf_total_amount"));
                                            } while (cursor_flavor.moveToNext());
                                        }
                                    }
                                }
                                cursor_flavor.close();
                                product_amount += total_flavor_amount;

                                // drink
                                double total_drink_amount = 0;
                                Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                                        "  where crd_crt_id = '" + this_crt_id + "' ", null);
                                if (cursor_drink != null) {
                                    if (cursor_drink.getCount() > 0) {
                                        cursor_drink.moveToFirst();
                                        if (cursor_drink != null) {
                                            do {
                                                total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                            } while (cursor_drink.moveToNext());
                                        }
                                    }
                                }
                                cursor_drink.close();
                                product_amount += total_drink_amount;

                                // Same discount rule as the order lines: percentage of the amount
                                // including extras, plus the fixed value, rounded to cents.
                                double total_discount = product_amount * input_discount_percentage / 100 + input_discount_value;
                                total_discount = roundTwoDecimals(total_discount);
                                double before_gst_amount = product_amount - total_discount;
                                if (set_service_charge_computation.equals("HEADER")) {
                                    input_service_charge_value = 0;
                                } else {
                                    input_service_charge_value = before_gst_amount * input_service_charge_percentage / 100;
                                }
                                // A taxed service charge joins the GST base here. An untaxed one
                                // is added to the total after GST further down.
                                if (set_service_charge_subjected_to_tax.equals("YES")) {
                                    before_gst_amount = before_gst_amount + input_service_charge_value;
                                }

                                double gst_percentage = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage")));
                                // A null mode becomes "null" and is treated as exclusive.
                                String gst_mode = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode")));
                                String gst_code = String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code")));
                                double gst_amount = 0;
                                double total_amount = 0;
                                if (set_gst.equals("YES")) {
                                    if (set_gst_computation.equals("ITEM")) {
                                        if (gst_mode.equals("INCLUSIVE")) {
                                            gst_amount = before_gst_amount * gst_percentage / (100 + gst_percentage);
                                            gst_amount = roundTwoDecimals(gst_amount);
                                            total_amount = before_gst_amount;
                                            total_amount = roundTwoDecimals(total_amount);
                                            // Before-GST is taken from the rounded figures so the
                                            // stored parts add up to the stored total.
                                            before_gst_amount = total_amount - gst_amount;
                                        } else {
                                            //EXCLUSIVE
                                            gst_amount = before_gst_amount * gst_percentage / 100;
                                            gst_amount = roundTwoDecimals(gst_amount);
                                            total_amount = before_gst_amount + gst_amount;
                                            total_amount = roundTwoDecimals(total_amount);
                                        }
                                    } else {
                                        total_amount = before_gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                    }
                                } else {
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                    gst_amount = 0;
                                }
                                // An untaxed line service charge is added after GST, e.g. total
                                // 10.60 plus 0.94 gives 11.54. A taxed one is already inside the
                                // total.
                                if (set_service_charge_subjected_to_tax.equals("YES")) {
                                } else {
                                    total_amount = total_amount + input_service_charge_value;
                                }

                                posDB.execSQL("update t_cart set " +
                                        "crt_total_addon = '" + String.valueOf(total_addon_amount) + "',  " +
                                        "    crt_total_flavor = '" + String.valueOf(total_flavor_amount) + "',  " +
                                        "    crt_total_drink = '" + String.valueOf(total_drink_amount) + "',  " +
                                        "    crt_total_service_charge = '" + String.valueOf(input_service_charge_value) + "',  " +
                                        "    crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "',  " +
                                        "    crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "',  " +
                                        "    crt_discount_value = '" + String.valueOf(input_discount_value) + "',  " +
                                        "    crt_discount_total = '" + String.valueOf(total_discount) + "',  " +
                                        "    crt_gst_amount = '" + String.valueOf(gst_amount) + "',  " +
                                        "    crt_total_amount = '" + String.valueOf(total_amount) + "',  " +
                                        "    modified_date = '" + this_time_stamp + "'" +
                                        "  where crt_id ='" + this_crt_id + "'  " +
                                        ";");

                            }
                            while (cursor_cart.moveToNext());
                        }
                    }
                }

            }
            // Runs for either mode, and also when neither mode matched, so the screen always
            // reflects the current stored totals.
            display_checkout_info();
        }
}
