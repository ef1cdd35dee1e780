package my.com.jallevo.pkopitiamv1;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Checkout screen. The payment tab contents call back into it, and payment_process turns the cart
 * or the selected orders into a posted invoice with its payments, stock moves and prints.
 */
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment , payment_tab_content_voucher.call_refresh_payment , payment_tab_content_charge_card.call_refresh_payment , payment_tab_content_charge_card.call_get_amount_due , payment_tab_content_charge_card.call_pay_via_card {

    public static ViewPager viewPager;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Button button_reprint;
    TextView fpayment;
    TextView fchange;
    TextView fforfeit;
    /**
     * Invoice id of the last successful payment; the reprint button and the background print read
     * it.
     */
    Long last_id_memory;
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String order_no_display;
    String pdisplay_item;
    String pdisplay_summary;
    String pdisplay_text;
    send_pdisplay_data mysend_pdisplay_data;
    String set_pdisplay_address;
    String set_gst;
    String set_gst_computation;
    String current_user_name;
    /**
     * payment_process checks only whether this list is empty.
     */
    List<String> selected_order_to_pay_list;
    /**
     * This starts as "" so an unset card id is bound as an empty string. A String field left null
     * and passed through String.valueOf is bound as the text "null".
     */
    String payment_card_uid = "";
    double payment_card_balance;
    List<String> printer_name_list;
    List<String> bt_printer_name_list;
    print_invoice MyPrintInvoice;
    String current_full_name;
    /**
     * False from the start of each payment_process until all writes have gone through.
     */
    boolean success_payment;
    /**
     * Holds 'yyyy-MM-dd HH:mm:ss ' with a trailing space, shared by every row written in one
     * checkout.
     */
    String this_time_stamp;
    String this_time_stamp_date;
    String set_printing_status;
    String set_print_quantity;
    String set_force_job_order_for_direct_checkout;
    String customer_code;
    String customer_name;
    String customer_address_billing;
    String customer_address_delivery;
    String customer_gst_no;
    /**
     * Written into ivh_customer_discount as text. It does not change the totals computed in
     * payment_process.
     */
    Double customer_discount;
    String set_open_drawer;
    /**
     * Whole percent values, e.g. 6 for 6%, divided by 100 where used.
     */
    float set_gst_percentage;
    float set_service_charge_percentage;
    String set_service_charge_computation;
    String checkout_mode;
    String set_sunmi_feature;
    String set_sunmi_t2_vice_screen;
    /**
     * Stored as ivp_card_no on SYSTEM_GHL_PAYMENT rows.
     */
    String ghl_unique_transaction_id;
    /**
     * Item ids for a partial ORDER_LIST payment; an empty list means all SENT items. It must be
     * non-null in ORDER_LIST mode.
     */
    List<String> selected_ivi_to_pay_list;
    /**
     * When true, the header service charge is zero and ivh_header_service_charge_off is stored as
     * 'YES'. Otherwise that column is blank.
     */
    boolean service_charge_header_off;

    /**
     * Validates, totals and posts one payment. The set_* fields are compared with 'YES' and
     * 'HEADER', so they must be non-null. On success, success_payment is true and last_id_memory
     * holds the new invoice id. On any refusal only toasts are shown.
     */
    public void payment_process() {
        //Validation here
        success_payment = false;
        // pay_error collects failures from the checks below without returning early.
        boolean pay_error = false;
        boolean checkout_mode_found = false;


        //Reject payment when an invoice is dated after the machine date
        //Current Date
        Calendar c_today = Calendar.getInstance();
        yr = c_today.get(Calendar.YEAR);
        mon = c_today.get(Calendar.MONTH);
        dy = c_today.get(Calendar.DAY_OF_MONTH);
        hr = c_today.get(Calendar.HOUR_OF_DAY);
        min = c_today.get(Calendar.MINUTE);
        sec = c_today.get(Calendar.SECOND);
        // Calendar.MONTH is 0-based, hence the +1. Month and day are zero-padded so the text
        // compares as a date.
        String today_date = yr + "-" + String.format("%02d" , (mon + 1))
                + "-" + String.format("%02d" , dy );

        // ivh_date holds yyyy-MM-dd text, and the zero padding makes a plain string compare order
        // the dates correctly. Any invoice later than today blocks the payment. Without this
        // check, a device clock set back would file new invoices with dates before existing ones.
        String query_last_invoice = "SELECT *  from t_invoice_header where ivh_date > '"+today_date+"' ; ";
        Cursor cursor_last_invoice = tranDB.rawQuery(query_last_invoice, null);
        if (cursor_last_invoice != null && cursor_last_invoice.getCount() > 0) {
            cursor_last_invoice.moveToFirst();
            if (cursor_last_invoice != null) {
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid Machine Date (" +today_date + ")", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 10);
                toast.show();
                pay_error = true;
            }
        }

        cursor_last_invoice.close();

        // checkout_mode must be non-null and either CART_LIST or ORDER_LIST; anything else fails
        // the checkout_mode_found test. CART_LIST totals come from the cart in posDB, and
        // ORDER_LIST totals come from SENT items in tranDB.
        if (checkout_mode.equals("CART_LIST")) {
            checkout_mode_found = true;
        }
        if (checkout_mode.equals("ORDER_LIST")) {
            // Only the emptiness of selected_order_to_pay_list is checked. The orders actually
            // charged are the ones in order_no_display.
            if (selected_order_to_pay_list.isEmpty()) {
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid Order Selection", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 10);
                toast.show();
                pay_error = true;
            }
            checkout_mode_found = true;
        }

        if (!checkout_mode_found) {
            Toast toast = Toast.makeText(getApplicationContext(), "Invalid Payment Mode Computation", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 10);
            toast.show();
            pay_error = true;

        }

        // The checks above only set pay_error, so every failing check shows its toast. Nothing is
        // written when pay_error is true.
        if (!pay_error) {
            Boolean payment_valid = false ;
            //Good to Go
            //Get total amount

            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            // this_time_stamp is 'yyyy-MM-dd HH:mm:ss ' with a trailing space. It is written as is
            // into created_date and modified_date of every row from this checkout, so they all
            // share one value.
            this_time_stamp = yr + "-" + String.format("%02d" , (mon + 1))
                    + "-" + String.format("%02d" , dy )
                    + " " ;
            this_time_stamp = this_time_stamp
                    + String.format("%02d" , (hr + 0)) + ":"
                    + String.format("%02d" , (min + 0)) + ":"
                    + String.format("%02d" , sec)
                    + " ";
            // this_time_stamp_date and this_date_stamp hold the same yyyy-MM-dd text. The first
            // dates stock transactions; the second dates the order and invoice headers.
            this_time_stamp_date = yr + "-" + String.format("%02d" , (mon + 1))
                    + "-" + String.format("%02d" , dy );

            String this_date_stamp = yr + "-" + String.format("%02d" , (mon + 1))
                    + "-" + String.format("%02d" , dy );

            String this_table_no = "";
            String this_customer_name = "";
            String this_customer_billing_address = "";
            String this_customer_delivery_address = "";
            String this_customer_gst_no = "";
            String this_table_no_of_pax = "";

            Cursor cursor_cart = null;
            if (checkout_mode.equals("ORDER_LIST")) {
                // order_no_display is a comma list of orh_id values placed as text inside IN
                // (...). An empty value skips the table and customer lookup and leaves
                // customer_name and the other customer fields as they were.
                if (!order_no_display.equals("")) {

                    //Get Table and customer info into customer

                    Cursor c_get_table = tranDB.rawQuery("select * from t_order_header where orh_id  in (" + order_no_display + ")    ;   ", null);
                    if (c_get_table != null && c_get_table.getCount() > 0) {
                        c_get_table.moveToFirst();
                        if (c_get_table != null) {
                            do {
                                // Table names of all orders are joined with ', '. Example: orders
                                // on T1 and T2 give 'T1, T2'.
                                if (this_table_no.equals("")) {
                                    this_table_no = c_get_table.getString(c_get_table.getColumnIndex("orh_table"));
                                } else {
                                    this_table_no = this_table_no + ", " + c_get_table.getString(c_get_table.getColumnIndex("orh_table"));
                                }

                                Cursor c_table_customer_name = posDB.rawQuery("SELECT * FROM t_table  where tbl_name = ?  ", new String[]{String.valueOf(c_get_table.getString(c_get_table.getColumnIndex("orh_table")))});
                                if (c_table_customer_name != null && c_table_customer_name.getCount() > 0) {
                                    c_table_customer_name.moveToFirst();
                                    if (c_table_customer_name != null) {
                                        do {
                                            // A later table with a customer name overwrites an
                                            // earlier one, so the last named table wins. A blank
                                            // tbl_customer_name keeps the customer found before.
                                            // this_table_no_of_pax is set from every row, so it
                                            // ends as the last row's pax, not a sum.
                                            if (!c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name")).equals("")) {
                                                this_customer_name = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name"));
                                                this_customer_billing_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_billing"));
                                                this_customer_delivery_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_delivery"));
                                                this_customer_gst_no = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_gst_no"));
                                            }
                                            this_table_no_of_pax = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_no_of_pax"));
                                        } while (c_table_customer_name.moveToNext());
                                    }
                                }
                            } while (c_get_table.moveToNext());
                        }
                    }
                    c_get_table.close();

                    // customer_code is not set here; the invoice header takes its current value.
                    customer_name = this_customer_name;
                    customer_address_billing = this_customer_billing_address;
                    customer_address_delivery = this_customer_delivery_address;
                    customer_gst_no = this_customer_gst_no;
                }

                String Sub_Query = "";

                // A non-empty selected_ivi_to_pay_list limits payment to those item ids, which
                // makes it a partial payment. An empty list means every SENT item of the orders.
                // The ids go unquoted inside IN, so they are expected to be numeric.
                if (!selected_ivi_to_pay_list.isEmpty()) {
                    String computed_ivi_id_list = "";
                    String this_ivi_id;
                    for (String iList : selected_ivi_to_pay_list) {
                        this_ivi_id = iList;
                        if (computed_ivi_id_list.equals("")) {
                            computed_ivi_id_list = this_ivi_id;
                        } else {
                            computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                        }
                    }//selected ivi id for loop end

                    if (!computed_ivi_id_list.equals("")) {
                        Sub_Query = Sub_Query + " and ivi_id in (" + computed_ivi_id_list + ") ";
                    }

                }

                // Only items with ivi_status 'SENT' count, so items already POSTED by an earlier
                // partial payment are not charged again.
                String Query = "Select sum(ivi_total_service_charge) as service_charge_amount,   sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount,   sum(ivi_total_amount) as total_amount,   sum(ivi_gst_amount) as gst_amount   from t_invoice_item  where ivi_order_id in ("+order_no_display+")  and ivi_status = 'SENT' " + Sub_Query + " ; ";
                cursor_cart = tranDB.rawQuery(Query, null);

            } else if (checkout_mode.equals("CART_LIST")) {

                //Customer info table info
                Cursor cursor_this_table = posDB.rawQuery("select * from t_cart_table ", null);
                // Only the first t_cart_table row is read. An empty table leaves this_table_no
                // blank.
                if (cursor_this_table != null && cursor_this_table.moveToFirst()) {
                    this_table_no = cursor_this_table.getString(cursor_this_table.getColumnIndex("ctb_table"));
                }
                cursor_this_table.close();

                // There is no filter: every row in t_cart belongs to this sale.
                String Query = "Select  sum(crt_total_service_charge) as service_charge_amount,   sum(crt_discount_total) as discount_amount,   sum(crt_total_before_gst) as before_gst_amount ,  sum(crt_gst_amount) as gst_amount,   sum(crt_total_amount) as total_amount  from t_cart ; ";
                cursor_cart = posDB.rawQuery(Query, null);
            }


            // SUM over no rows still returns one row of NULLs, so moveToFirst succeeds. The
            // Float.valueOf(getString(...)) reads below need a non-null sum; a null string makes
            // Float.valueOf throw NullPointerException. So at least one cart row or one matching
            // SENT item is expected here.
            if (cursor_cart != null && cursor_cart.moveToFirst()) {


                double discount_amount = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("discount_amount")));

                double before_gst_amount = 0.0;
                //Item level service charge, replaced below when computed on the header
                double service_charge_amount = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("service_charge_amount")));
                double final_gst_amount = 0.0;
                double final_amount = 0.0;
                double final_amount_rounded = 0.0;
                //Tax Computation

                if (set_gst.equals("YES")) {

                    // Under HEADER, tax is worked out once on the summed before-GST amount.
                    // Service charge is added after tax and is not taxed itself. The percentages
                    // are whole percent values, hence the /100. Example: before 50.00, service
                    // 10%, GST 6% → 5.00 + 3.00 → 58.00.
                    if (set_gst_computation.equals("HEADER")) {//Base on Header
                        //Total Before GST
                        before_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("before_gst_amount"))));

                        //Service Charge
                        //Add on Header
                        if (set_service_charge_computation.equals("HEADER")) {
                            // The off switch only zeroes the header service charge. It has no
                            // effect on item-level service charge sums.
                            if(service_charge_header_off) {
                                //Check Header Charge On Off Button, if true = empty, 0.00
                                service_charge_amount = 0.0;
                            } else {
                                //Header Service Charge Here
                                service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                            }
                        } else {
                            //Add on Item
                            service_charge_amount = Double.valueOf(cursor_cart.getDouble(cursor_cart.getColumnIndex("service_charge_amount")));
                        }

                        //GST
                        final_gst_amount = (set_gst_percentage / 100) * before_gst_amount;
                        // The total is rounded to the nearest 0.05 by ×20, Math.round, ÷20.
                        // Example: 58.37 → 1167.4 → 1167 → 58.35, and 58.38 → 58.40. The ÷20f
                        // gives a float, so the stored double carries float precision: 58.35 is
                        // kept as 58.349998474121094.
                        final_amount = before_gst_amount + final_gst_amount + service_charge_amount;
                        //Rounded
                        final_amount_rounded = Float.valueOf(Math.round(final_amount * 20) / 20f);
                        Log.d("Checkout" , "Final Amount:" + String.valueOf(final_amount));

                    } else { //By Each Item, gst amount of each item done at append/save
                        // In item GST mode all totals come from the per-item sums and
                        // set_service_charge_computation is not consulted. service_charge_amount
                        // keeps the item-level sum read before this branch.
                        before_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("before_gst_amount"))));
                        final_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("gst_amount"))));
                        final_amount = Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("total_amount")));
                        final_amount_rounded = Float.valueOf(Math.round(final_amount * 20) / 20f);


                    }


                } else {//No Gst, Amount done in each item
                    //Total Before GST
                    before_gst_amount = (Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("before_gst_amount"))));

                    //Service Charge
                    //Add on Header
                    if (set_service_charge_computation.equals("HEADER")) {

                        // Without GST the header charge is taken on before_gst_amount but added
                        // onto total_amount below, since item totals already include any
                        // item-level charge.
                        if(service_charge_header_off) {
                            //Check Header Charge On Off Button, if true = empty, 0.00
                            service_charge_amount = 0.0;
                        } else {
                            //Header Service Charge Here
                            service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                        }

                    }//Item Service Charge done in each item at append/save cart


                    //GST
                    final_gst_amount = 0.0;
                    final_amount = Float.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("total_amount")));
                    // In each item service charge already added, so here we need to add service separately if using header
                    if (set_service_charge_computation.equals("HEADER")) {
                        // Example: item total 50.00 with a 10% header charge on 50.00 before GST →
                        // 55.00.
                        final_amount = final_amount + service_charge_amount;
                    }
                    //Rounded
                    final_amount_rounded = Float.valueOf(Math.round(final_amount * 20) / 20f);

                }

                // rounding = rounded total − exact total, negative when rounded down. Example:
                // 58.35 − 58.37 is about −0.02 before roundTwoDecimals. It is stored as
                // ivh_rounding_amount and orh_rounding_amount.
                double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

                //Get payment
                double payment = 0.0;
                // payment comes from the fpayment text, not from t_cart_payment. Empty text counts
                // as 0, and text that is not a number makes Double.valueOf throw
                // NumberFormatException.
                if (fpayment.getText().toString().equals("")) {
                    payment = 0.0;
                } else {
                    Double payment_val = Double.valueOf(fpayment.getText().toString());
                    payment = payment_val.doubleValue();
                }

                // Change is taken against the rounded total, not final_amount. Example: payment
                // 60.00 on a rounded 58.35 → 1.65.
                double change_amount = roundTwoDecimals(payment - final_amount_rounded);
                double forfeit_amount = 0.0;

                // Both tests are needed. An empty payment field gives 0, which would pass change
                // >= 0 on a zero total. Negative change means the tender is short, and the sale is
                // refused with Invalid Payment Amount.
                if (change_amount >= 0 && payment > 0) {
                    payment_valid = true;

                } //Insufficient payment, change amount -ve

                //Check if got cash or voucher mode
                boolean cash_mode_found = false;
                double cash_mode_amount = 0.0;
                boolean voucher_mode_found = false;
                double voucher_mode_amount = 0.0;
                // These are the same t_cart_payment rows that are copied into t_invoice_payment
                // once the invoice is written.
                Cursor c_payment_mode_check = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                if (c_payment_mode_check != null && c_payment_mode_check.getCount() > 0) {
                    c_payment_mode_check.moveToFirst();
                    if (c_payment_mode_check != null) {
                        do {

                            if (c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("CASH")) {
                                cash_mode_found = true;
                                // With several CASH rows only the last row's ctp_amount is kept
                                // for the limit test; the amounts are not summed.
                                cash_mode_amount = c_payment_mode_check.getDouble(c_payment_mode_check.getColumnIndex("ctp_amount"));
                            }

                            //If use Voucher control, can exceed by change amount
                            if (c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("SYSTEM_VOUCHER")) {
                                // The same applies to SYSTEM_VOUCHER: only the last voucher row's
                                // amount is kept.
                                voucher_mode_found = true;
                                voucher_mode_amount = c_payment_mode_check.getDouble(c_payment_mode_check.getColumnIndex("ctp_amount"));
                            }

                            c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("SYSTEM_CHARGE_CARD");
                        } while (c_payment_mode_check.moveToNext());
                    }
                }
                c_payment_mode_check.close();

                boolean to_forfeit_change = false;

                // Change above 0 needs a CASH or SYSTEM_VOUCHER row in t_cart_payment. An exact
                // payment (change 0) passes whatever the payment modes are.
                if (change_amount > 0 ) {
                    //Got Change
                    if (!cash_mode_found && !voucher_mode_found) {
                        payment_valid = false ;
                        Toast toast = Toast.makeText(getApplicationContext(), "Change only allowed when you are using Cash mode", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                        toast.show();

                    } else {
                        // Cash must be strictly greater than the change. Cash 5.00 with change
                        // 5.00 or more is refused. Example: payment 65.00 on a 58.00 total with a
                        // CASH row of 10.00 → change 7.00 < 10.00, accepted.
                        if ( change_amount >= cash_mode_amount && cash_mode_found) {
                            payment_valid = false ;
                            Toast toast = Toast.makeText(getApplicationContext(), "Your Change amount(" + String.format("%.2f" ,roundTwoDecimals(change_amount)) + ") is exceeding the Cash Payment amount.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                            toast.show();
                        }
                        // The same strict limit applies against the voucher amount. With both a
                        // CASH and a SYSTEM_VOUCHER row both tests run, so the change must be
                        // below each of them.
                        if ( change_amount >= voucher_mode_amount && voucher_mode_found) {
                            payment_valid = false ;
                            Toast toast = Toast.makeText(getApplicationContext(), "Your Change amount(" + String.format("%.2f" ,roundTwoDecimals(change_amount)) + ") is exceeding the Voucher Payment amount.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                            toast.show();
                        }

                        // Change is forfeited only when a voucher is present and no cash is. With
                        // any CASH row the change is handed back instead.
                        if(voucher_mode_found && !cash_mode_found) {
                            to_forfeit_change = true;
                        }

                    }
                }

                // Writing starts here: counters, order and invoice rows, stock and cart clearing,
                // then payments. An invalid amount writes nothing.
                if (payment_valid) {


                    //Check if Force job order setting
                    if (set_force_job_order_for_direct_checkout.equals("YES")) {

                        // With force job order, a direct cart sale first gets an order header of
                        // its own. This lets the invoice and its items point at an order number
                        // and lets job order tickets be printed for it at the end.
                        if (checkout_mode.equals("CART_LIST")) {
                            //Create Order Header First then the invoice header and items
                            //Id
                            Long lastId_order = Long.valueOf(10000);
                            //Read Last First
                            String query_last_id = "SELECT set_next_order_no from t_setting ; ";
                            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                            // set_next_order_no holds the number to hand out now, not the last one
                            // used. The value read becomes this order's id, and value + 1 is
                            // stored back. Example: stored 10005 gives order 10005 and leaves
                            // 10006. An empty value or 0 starts again at 10000 and stores 10001.
                            // With no row in t_setting the id stays 10000 and nothing is written
                            // back. Text that is not a whole number makes Long.valueOf throw
                            // NumberFormatException.
                            if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                                String slastId = cursor_last_id.getString(0);
                                if (slastId.equals("")) {
                                    lastId_order = Long.valueOf(10000);
                                    Long nextId_order = Long.valueOf(lastId_order + 1);
                                    posDB.execSQL("update   t_setting  set  set_next_order_no = '" + nextId_order + "'   ;");
                                } else {
                                    lastId_order = Long.valueOf(slastId);
                                    if (lastId_order.equals(0L)) {
                                        lastId_order = Long.valueOf(10000);
                                        Long nextId_order = Long.valueOf(lastId_order + 1);
                                        posDB.execSQL("update   t_setting  set  set_next_order_no = '" + nextId_order + "'   ;");
                                    } else {
                                        Long nextId_order = Long.valueOf(lastId_order + 1);
                                        posDB.execSQL("update   t_setting  set  set_next_order_no = '" + nextId_order + "'   ;");

                                    }

                                }
                            }
                            cursor_last_id.close();

                            // orh_id and orh_doc_no both take the new order number, orh_invoice_no
                            // stays blank and orh_device_id is 'SERVER'. The order is created as
                            // POSTED because it is paid in the same step.
                            this.tranDB.execSQL("insert into t_order_header ( " +
                                    "  orh_id , " +
                                    "  orh_doc_no , " +
                                    "  orh_invoice_no , " +
                                    "  orh_table , " +
                                    "  orh_device_id , " +
                                    "  orh_user_name , " +
                                    "  orh_date , " +
                                    "  orh_discount_total, " +
                                    "   orh_total_before_gst, " +
                                    "   orh_gst_amount, " +
                                    "   orh_total_amount , " +
                                    "   orh_rounding_amount, " +
                                    "   orh_total_amount_rounded, " +
                                    "   orh_status, " +
                                    "  orh_sync, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values ( " +
                                    " '" + lastId_order + "', " +
                                    " '" + lastId_order + "', " +
                                    " '" + "" + "', " +
                                    " ?, " +
                                    " '" + String.valueOf("SERVER") + "', " +
                                    " ?, " +
                                    " '" + this_date_stamp + "', " +
                                    " '" + String.valueOf(discount_amount) + "', " + //AMount
                                    " '" + String.valueOf(before_gst_amount) + "', " + //Amount
                                    " '" + String.valueOf(final_gst_amount) + "', " +//amount
                                    " '" + String.valueOf(final_amount) + "', " + //Amount
                                    " '" + String.valueOf(rounding) + "', " + //Amount
                                    " '" + String.valueOf(final_amount_rounded) + "', " + //Amount
                                    " 'POSTED', " +
                                    " 'PENDING', " +
                                    " '" + this_time_stamp + "'," +
                                    " '" + this_time_stamp + "'" +
                                    " );", new Object[]{
                                    String.valueOf(this_table_no),
                                    String.valueOf(current_user_name)});

                            // From here order_no_display is the new order id. It is written into
                            // ivh_order_no and into each item's ivi_order_id and ivi_order_no, and
                            // it later drives the job order print.
                            order_no_display = String.valueOf(lastId_order);
                        }//end if checkout mode cart list
                    }//end of if set_force_job_order_for_direct_checkout


                    //Id
                    Long lastId = Long.valueOf(10000);
                    //Read Last First
                    String query_last_id = "SELECT set_next_no from t_setting ; ";
                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                    // Invoice ids follow the same rule through set_next_no: the stored value is
                    // used and value + 1 is written back, with 10000 when the value is empty or 0.
                    // The counter is advanced before any invoice row is written, so a throw in a
                    // later statement still leaves the number used up.
                    if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                        String slastId = cursor_last_id.getString(0);
                        if (slastId.equals("")) {
                            lastId = Long.valueOf(10000);
                            Long nextId = Long.valueOf(lastId + 1);
                            posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                        } else {
                            lastId = Long.valueOf(slastId);
                            if (lastId.equals(0L)) {
                                lastId = Long.valueOf(10000);
                                Long nextId = Long.valueOf(lastId + 1);
                                posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                            } else {
                                Long nextId = Long.valueOf(lastId + 1);
                                posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                            }
                        }
                    }
                    cursor_last_id.close();

                    // This runs before the header and payment inserts, so ivh_change_amount,
                    // ivh_total_forfeit and the payment rows all see the moved value. Example:
                    // voucher 60.00 on a 58.00 bill → change 0.00, forfeit 2.00.
                    if(to_forfeit_change) {
                        //Take to forfeit, only voucher to forfeit, cash no forfeit but get the change
                        forfeit_amount = change_amount;
                        change_amount = 0.0;
                    }

                    String service_charge_off_text = "";
                    if(service_charge_header_off) {
                        service_charge_off_text = "YES";
                    }
                    // ivh_id and ivh_doc_no are both lastId. lastId is also the header id and doc
                    // no of every item, child row and payment row, and the number in the 'Sales: '
                    // stock note. The payment stored is the fpayment value, and change and forfeit
                    // are taken after the forfeit move.
                    this.tranDB.execSQL("insert into t_invoice_header ( " +
                            "   ivh_id , " +
                            "   ivh_doc_no , " +
                            "   ivh_order_no , " +
                            "   ivh_table , " +
                            "   ivh_user_name , " +
                            "   ivh_date , " +
                            "   ivh_customer_code , " +
                            "   ivh_customer_name , " +
                            "   ivh_customer_address_billing , " +
                            "   ivh_customer_address_delivery , " +
                            "   ivh_customer_gst_no , " +
                            "   ivh_customer_discount , " +
                            "   ivh_service_charge_total, " +
                            "   ivh_discount_total, " +
                            "    ivh_total_before_gst, " +
                            "    ivh_gst_amount, " +
                            "    ivh_total_amount , " +
                            "    ivh_rounding_amount, " +
                            "    ivh_total_amount_rounded, " +
                            "    ivh_payment_amount, " +
                            "    ivh_change_amount, " +
                            "    ivh_total_forfeit, " +
                            "    ivh_header_service_charge_off, " +
                            "   ivh_pax, " +
                            "   ivh_status, " +
                            "   ivh_sync, " +
                            "    created_date, " +
                            "    modified_date " +
                            "    ) values ( " +
                            " '" + lastId + "', " +
                            " '" + lastId + "', " +
                            " '" + order_no_display + "', " +
                            " ?, " +
                            " ?, " +
                            " '" + this_date_stamp + "', " +
                            " ?, " +
                            " ?, " +
                            " ?, " +
                            " ?, " +
                            " ?, " +
                            " '" + customer_discount + "', " +
                            " '" + String.valueOf(service_charge_amount) + "', " + //AMount
                            " '" + String.valueOf(discount_amount) + "', " + //AMount
                            " '" + String.valueOf(before_gst_amount) + "', " + //Amount
                            " '" + String.valueOf(final_gst_amount) + "', " +//amount
                            " '" + String.valueOf(final_amount) + "', " + //Amount
                            " '" + String.valueOf(rounding) + "', " + //Amount
                            " '" + String.valueOf(final_amount_rounded) + "', " + //Amount
                            " '" + String.valueOf(payment) + "', " + //Payment
                            " '" + String.valueOf(change_amount) + "', " + //Change
                            " '" + String.valueOf(forfeit_amount) + "', " + //forfeit
                            " '" + service_charge_off_text + "', " + //Service Charge Off
                            " ?, " +
                            " 'POSTED', " +
                            " 'PENDING', " +
                            " '" + this_time_stamp + "'," +
                            " '" + this_time_stamp + "'" +
                            " );", new Object[]{
                            String.valueOf(this_table_no),
                            String.valueOf(current_user_name),
                            String.valueOf(customer_code),
                            String.valueOf(customer_name),
                            String.valueOf(customer_address_billing),
                            String.valueOf(customer_address_delivery),
                            String.valueOf(customer_gst_no),
                            String.valueOf(this_table_no_of_pax)});

                    //Process order id if from order listing

                    if (checkout_mode.equals("ORDER_LIST")) {

                        // This rebuilds the same id list as the totals query, and it must stay
                        // identical to it so the posted items are the ones charged.
                        String sub_ivi_query = "";

                        if (!selected_ivi_to_pay_list.isEmpty()) {
                            String computed_ivi_id_list = "";
                            String this_ivi_id;
                            for (String iList : selected_ivi_to_pay_list) {
                                this_ivi_id = iList;
                                if (computed_ivi_id_list.equals("")) {
                                    computed_ivi_id_list = this_ivi_id;
                                } else {
                                    computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                                }
                            }//selected ivi id for loop end

                            if (!computed_ivi_id_list.equals("")) {
                                sub_ivi_query = " and ivi_id in (" + computed_ivi_id_list + ") ";
                            }
                        }

                        // Items are switched to POSTED and stamped with the new header id before
                        // the stock loop below, which finds them by ivi_header_id. The status
                        // filter and sub_ivi_query here must match the totals query. Otherwise the
                        // invoice would post items whose amounts were not charged, or charge items
                        // it leaves SENT.
                        this.tranDB.execSQL("update  t_invoice_item  set  " +
                                "  ivi_header_id = '" + String.valueOf(lastId) + "' , " +
                                "  ivi_doc_no = '" + String.valueOf(lastId) + "' , " +
                                "  ivi_status = 'POSTED' ," +
                                "    ivi_sync = 'PENDING' ," +
                                "    modified_date = '" + this_time_stamp + "'" +

                                "    where ivi_order_id  in (" + order_no_display + ") " +
                                "    and ivi_status = 'SENT'  " + sub_ivi_query + " " +
                                ";");

                        //Check for stock update, there is already update status before

                        Cursor cursor_cart1 = this.tranDB.rawQuery("SELECT * FROM t_invoice_item   where ivi_header_id = '" + String.valueOf(lastId) + "' ", null);
                        // Only items carrying this invoice's header id are read, so SENT items
                        // left for a later partial payment do not reduce stock yet.
                        if (cursor_cart1 != null && cursor_cart1.getCount() > 0) {
                            cursor_cart1.moveToFirst();
                            if (cursor_cart1 != null) {
                                do {
                                    //Update and Reduce product stock quantity
                                    //get balance to product balance table

                                    Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product  " +
                                            "      where pdt_id = ? ", new String[]{String.valueOf(cursor_cart1.getString(cursor_cart1.getColumnIndex("ivi_product_id")))});
                                    // With no product row, or pdt_inventory_tracking other than
                                    // 'YES', the item makes no stock change and no ledger entry.
                                    if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                                        //check if inventory tracking
                                        if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES")) {
                                            double user_minus;
                                            double user_plus = 0.0;
                                            double balance_before;
                                            double balance_after;
                                            user_minus = cursor_cart1.getDouble(cursor_cart1.getColumnIndex("ivi_quantity"));
                                            balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                                            // balance_after = balance − quantity, e.g. 10 − 2 = 8.
                                            // The before and after values both go into
                                            // t_stock_transaction beside the quantity.
                                            balance_after = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) - user_minus;

                                            // user_plus is always 0 here, so only a positive
                                            // quantity moves stock; zero or negative quantities
                                            // write nothing. The balance has no floor: balance 1
                                            // with quantity 3 leaves -2.
                                            if (user_plus > 0 || user_minus > 0) {
                                                //Write back
                                                posDB.execSQL("update t_product set " +
                                                        "  pdt_balance = '" + String.valueOf(balance_after) + "', " +
                                                        "      modified_date = '" + this_time_stamp + "'" +
                                                        " where pdt_id = ? " +
                                                        " ;", new Object[]{
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")))});
                                                //Update table t_stock_transaction
                                                this.tranDB.execSQL("insert into t_stock_transaction ( " +
                                                        "   tra_date , " +
                                                        "   tra_user , " +
                                                        "   tra_description , " +
                                                        "   tra_product_id , " +
                                                        "   tra_product_code , " +
                                                        "   tra_balance_before , " +
                                                        "   tra_quantity_plus , " +
                                                        "   tra_quantity_minus , " +
                                                        "   tra_balance_after , " +
                                                        "   tra_status , " +
                                                        "   created_date , " +
                                                        "   modified_date " +
                                                        "   ) values ( " +
                                                        " '" + this_time_stamp_date + "', " +
                                                        " ?, " +
                                                        " '" + String.valueOf("Sales: " + lastId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " '" + String.valueOf(balance_before) + "', " +
                                                        " '" + String.valueOf(user_plus) + "', " +
                                                        " '" + String.valueOf(user_minus) + "', " +
                                                        " '" + String.valueOf(balance_after) + "', " +
                                                        " 'POSTED', " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(current_user_name),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")))});
                                            }//End Check Got Plus Or Minus
                                        }//end check inventory tracking
                                    }//end cursor pdt balance
                                } while (cursor_cart1.moveToNext());
                            }
                        }
                        cursor_cart1.close();

                        //Next
                        String sub_ivd_query = "";
                        // The same item ids limit addon rows through ivd_ivi_id and instruction
                        // rows through ivt_ivi_id, so children of items left unpaid stay unlinked.
                        // No status filter applies to these children; only the order ids and the
                        // selected item ids limit them.
                        String sub_ivt_query = "";

                        if (!selected_ivi_to_pay_list.isEmpty()) {
                            String computed_ivi_id_list = "";
                            String this_ivi_id;
                            for (String iList : selected_ivi_to_pay_list) {
                                this_ivi_id = iList;
                                if (computed_ivi_id_list.equals("")) {
                                    computed_ivi_id_list = this_ivi_id;
                                } else {
                                    computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                                }
                            }//selected ivi id for loop end

                            if (!computed_ivi_id_list.equals("")) {
                                sub_ivd_query = " and ivd_ivi_id in (" + computed_ivi_id_list + ") ";
                                sub_ivt_query = " and ivt_ivi_id in (" + computed_ivi_id_list + ") ";
                            }
                        }

                        this.tranDB.execSQL("update  t_invoice_item_addon  set  " +
                                "  ivd_header_id = '" + String.valueOf(lastId) + "' , " +
                                "  ivd_doc_no = '" + String.valueOf(lastId) + "' , " +
                                "    ivd_sync = 'PENDING'  , " +
                                "    modified_date = '" + this_time_stamp + "'" +

                                "    where ivd_orh_id  in (" + order_no_display + ") " + sub_ivd_query + " " + ";");

                        this.tranDB.execSQL("update  t_invoice_item_instruction  set  " +
                                "  ivt_header_id = '" + String.valueOf(lastId) + "' , " +
                                "  ivt_doc_no = '" + String.valueOf(lastId) + "' , " +
                                "    ivt_sync = 'PENDING'  , " +
                                "    modified_date = '" + this_time_stamp + "'" +

                                "    where ivt_orh_id  in (" + order_no_display + ") " + sub_ivt_query + " " + ";");

                    }//End of checkout mode order list

                    // CART_LIST copies each cart row and its children into tranDB under lastId,
                    // moves stock, then empties the cart.
                    if (checkout_mode.equals("CART_LIST")) {

                        //Populate to tranDB
                        //Get Cart List
                        Cursor cursor_cart2 = posDB.rawQuery("SELECT * FROM t_cart ", null);
                        if (cursor_cart2 != null && cursor_cart2.getCount() > 0) {
                            cursor_cart2.moveToFirst();
                            if (cursor_cart2 != null) {
                                do {

                                    //Printer Code
                                    String printer1_code = "";
                                    String printer2_code = "";
                                    String printer3_code = "";
                                    String printer4_code = "";
                                    String printer5_code = "";
                                    String bt_printer1_name = "";
                                    String bt_printer2_name = "";
                                    String bt_printer3_name = "";
                                    String bt_printer4_name = "";
                                    String bt_printer5_name = "";

                                    //Get Category Info
                                    String this_product_category_code = "";
                                    String this_product_category_name = "";
                                    //Get Printer Info
                                    Cursor cursor_product_info = posDB.rawQuery("select * from t_product where pdt_id = ? ; " , new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_id")))});
                                    // When the product row is missing, the printer and category
                                    // fields stay blank and the item is still inserted.
                                    if (cursor_product_info != null && cursor_product_info.moveToFirst()) {
                                        printer1_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer1_code"));
                                        printer2_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer2_code"));
                                        printer3_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer3_code"));
                                        printer4_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer4_code"));
                                        printer5_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_printer5_code"));

                                        bt_printer1_name = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer1_code"));
                                        bt_printer2_name = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer2_code"));
                                        bt_printer3_name = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer3_code"));
                                        bt_printer4_name = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer4_code"));
                                        bt_printer5_name = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_bt_printer5_code"));

                                        //get category code
                                        this_product_category_code = cursor_product_info.getString(cursor_product_info.getColumnIndex("pdt_category_code"));
                                        // A missing category leaves the category name blank.
                                        Cursor cursor_category_info = posDB.rawQuery("select * from t_category where cat_code = ? ; ", new String[]{String.valueOf(this_product_category_code)});
                                        if (cursor_category_info != null && cursor_category_info.moveToFirst()) {
                                            if (cursor_category_info != null) {
                                                this_product_category_name = cursor_category_info.getString(cursor_category_info.getColumnIndex("cat_name"));
                                            }
                                        }
                                        cursor_category_info.close();
                                    }
                                    cursor_product_info.close();

                                    //Insert each item
                                    this.tranDB.execSQL("insert into t_invoice_item ( " +
                                            "   ivi_header_id , " +
                                            "   ivi_doc_no , " +
                                            "   ivi_order_id , " +
                                            "   ivi_order_no , " +
                                            "   ivi_product_id , " +
                                            "   ivi_product_code, " +
                                            "    ivi_product_barcode, " +
                                            "    ivi_product_name, " +
                                            "    ivi_product_description, " +
                                            "    ivi_price , " +
                                            "    ivi_cost, " +
                                            "    ivi_quantity, " +
                                            "    ivi_uom, " +
                                            "    ivi_category_code, " +
                                            "    ivi_category_name, " +
                                            "    ivi_discount_percentage, " +
                                            "    ivi_discount_value, " +
                                            "    ivi_discount_total, " +
                                            "    ivi_total_service_charge, " +
                                            "    ivi_total_before_gst, " +
                                            "    ivi_gst_mode, " +
                                            "    ivi_gst_code, " +
                                            "    ivi_gst_percentage, " +
                                            "    ivi_gst_amount, " +
                                            "    ivi_total_amount, " +
                                            "    ivi_printer1, " +
                                            "    ivi_printer2, " +
                                            "    ivi_printer3, " +
                                            "    ivi_printer4, " +
                                            "    ivi_printer5, " +
                                            "    ivi_bt_printer1, " +
                                            "    ivi_bt_printer2, " +
                                            "    ivi_bt_printer3, " +
                                            "    ivi_bt_printer4, " +
                                            "    ivi_bt_printer5, " +
                                            "    ivi_status, " +
                                            "    ivi_sync, " +
                                            "    created_date, " +
                                            "    modified_date " +
                                            "    ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " '" + order_no_display + "', " +
                                            " '" + order_no_display + "', " +
                                            " ?, " + //crt_product_id
                                            " ?, " + //crt_product_code
                                            " ?, " + //crt_product_barcode
                                            " ?, " + //crt_product_name
                                            " ?, " + //crt_product_description
                                            " ?, " + //crt_price
                                            " ?, " + //crt_cost
                                            " ?, " + //crt_quantity
                                            " ?, " + //crt_uom
                                            " ?, " + //category code
                                            " ?, " + //category name
                                            " ?, " + //crt_discount_percentage
                                            " ?, " + //crt_discount_value
                                            " ?, " + //crt_discount_total
                                            " ?, " + //ivi_total_service_charge
                                            " ?, " + //crt_total_before_gst
                                            " ?, " + //crt_gst_mode
                                            " ?, " + //crt_gst_code
                                            " ?, " + //crt_gst_percentage
                                            " ?, " + //crt_gst_amount
                                            " ?, " + //crt_total_amount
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

                                            " 'POSTED', " +
                                            " 'PENDING', " +
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_id"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_code"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_barcode"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_name"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_description"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_price"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_cost"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_quantity"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_uom"))),
                                            String.valueOf(this_product_category_code),
                                            String.valueOf(this_product_category_name),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_discount_percentage"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_discount_value"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_discount_total"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_total_service_charge"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_total_before_gst"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_mode"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_code"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_percentage"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_gst_amount"))),
                                            String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_total_amount"))),
                                            String.valueOf(printer1_code),
                                            String.valueOf(printer2_code),
                                            String.valueOf(printer3_code),
                                            String.valueOf(printer4_code),
                                            String.valueOf(printer5_code),
                                            String.valueOf(bt_printer1_name),
                                            String.valueOf(bt_printer2_name),
                                            String.valueOf(bt_printer3_name),
                                            String.valueOf(bt_printer4_name),
                                            String.valueOf(bt_printer5_name)});

                                    //Get last item id
                                    Long lastItemId = Long.valueOf(0);
                                    // The highest ROWID is taken as the item just inserted, so no
                                    // other insert into t_invoice_item may run between that insert
                                    // and this read. The children below store this value as
                                    // ivd_ivi_id, ivf_ivi_id, ivk_ivi_id and ivt_ivi_id. The total
                                    // update at the end of the loop matches it against ivi_id.
                                    String query_last_item_id = " SELECT ROWID from t_invoice_item order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_item_id = tranDB.rawQuery(query_last_item_id, null);
                                    if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                                        lastItemId = cursor_last_item_id.getLong(0);
                                    }
                                    cursor_last_item_id.close();

                                    //update product stock balance

                                    //Update and Reduce product stock quantity
                                    //get balance to product balance table

                                    Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product  " +
                                            "      where pdt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_product_id")))});
                                    if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                                        //check if inventory tracking
                                        if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES")) {
                                            double user_minus;
                                            double user_plus = 0.0;
                                            double balance_before;
                                            double balance_after;
                                            // Cart items follow the same stock rule using
                                            // crt_quantity. Their ledger rows take
                                            // current_full_name as tra_user.
                                            user_minus = cursor_cart2.getDouble(cursor_cart2.getColumnIndex("crt_quantity"));
                                            balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                                            balance_after = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) - user_minus;

                                            if (user_plus > 0 || user_minus > 0) {
                                                //Write back
                                                posDB.execSQL("update t_product set " +
                                                        "  pdt_balance = '" + String.valueOf(balance_after) + "', " +
                                                        "      modified_date = '" + this_time_stamp + "'" +
                                                        " where pdt_id = ? " +
                                                        " ;", new Object[]{
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")))});
                                                //Update table t_stock_transaction
                                                this.tranDB.execSQL("insert into t_stock_transaction ( " +
                                                        "   tra_date , " +
                                                        "   tra_user , " +
                                                        "   tra_description , " +
                                                        "   tra_product_id , " +
                                                        "   tra_product_code , " +
                                                        "   tra_balance_before , " +
                                                        "   tra_quantity_plus , " +
                                                        "   tra_quantity_minus , " +
                                                        "   tra_balance_after , " +
                                                        "   tra_status , " +
                                                        "   created_date , " +
                                                        "   modified_date " +
                                                        "   ) values ( " +
                                                        " '" + this_time_stamp_date + "', " +
                                                        " ?, " +
                                                        " '" + String.valueOf("Sales: " + lastId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " '" + String.valueOf(balance_before) + "', " +
                                                        " '" + String.valueOf(user_plus) + "', " +
                                                        " '" + String.valueOf(user_minus) + "', " +
                                                        " '" + String.valueOf(balance_after) + "', " +
                                                        " 'POSTED', " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(current_full_name),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))),
                                                        String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")))});
                                            }//End Check Got Plus Or Minus
                                        }//end check inventory tracking
                                    }//end cursor pdt balance
                                    //end update product stock balance

                                    //Get Addon and create child in t_invoice_item_addon

                                    //Sum of total addon for insert into invoice item after this
                                    float this_addon_sum = 0;
                                    // Children are found by crt_id, the cart row, not by product,
                                    // so two cart rows of the same product keep their own addons.
                                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                            "    where crd_crt_id = ? " +
                                            "   and crd_quantity > 0  ; ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});

                                    // Only addons with quantity above 0 are inserted and summed.
                                    // The query already filters on this, and the check inside
                                    // repeats it.
                                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                        cursor_addon.moveToFirst();
                                        if (cursor_addon != null) {
                                            do {

                                                //Create child in t_invoice_item_addon

                                                if(cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_quantity")) > 0 ) {
                                                    //Only save if qty > 0
                                                    this.tranDB.execSQL("insert into t_invoice_item_addon ( " +
                                                            "   ivd_header_id , " +
                                                            "   ivd_doc_no , " +
                                                            "   ivd_orh_id , " +
                                                            "   ivd_order_no , " +
                                                            "   ivd_ivi_id , " +
                                                            "   ivd_addon_id , " +
                                                            "   ivd_addon_code , " +
                                                            "    ivd_addon_name, " +
                                                            "    ivd_addon_description, " +
                                                            "    ivd_price, " +
                                                            "    ivd_cost, " +
                                                            "    ivd_quantity , " +
                                                            "    ivd_uom, " +
                                                            "    ivd_total_amount, " +
                                                            "    ivd_sync, " +
                                                            "    created_date, " +
                                                            "    modified_date " +
                                                            "    ) values ( " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf(lastItemId) + "', " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " + //Qty
                                                            " ?, " + //Unit
                                                            " ?, " +
                                                            " 'PENDING', " +
                                                            " '" + this_time_stamp + "'," +
                                                            " '" + this_time_stamp + "'" +
                                                            " );", new Object[]{
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_id"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_description"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_price"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom"))),
                                                            String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount")))});

                                                    // Addon amounts are summed as float. Example: addons
                                                    // 1.50 and 2.00 give ivi_total_addon 3.5.
                                                    this_addon_sum = this_addon_sum + cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount"));

                                                }
                                            } while (cursor_addon.moveToNext());
                                        }
                                    }

                                    cursor_addon.close();

                                    //Sum of total flavor for insert into invoice item after this
                                    float this_flavor_sum = 0;
                                    // Flavors have no quantity filter: every row is copied and
                                    // added to this_flavor_sum.
                                    Cursor cursor_flavor = posDB.rawQuery("select * from t_cart_flavor  " +
                                            "   where crf_crt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});
                                    if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                                        cursor_flavor.moveToFirst();
                                        if (cursor_flavor != null) {
                                            do {

                                                //Create child in t_invoice_item_flavor

                                                this.tranDB.execSQL("insert into t_invoice_item_flavor ( " +
                                                        "   ivf_header_id , " +
                                                        "   ivf_doc_no , " +
                                                        "   ivf_orh_id , " +
                                                        "   ivf_order_no, " +
                                                        "   ivf_ivi_id , " +
                                                        "   ivf_flavor_id , " +
                                                        "   ivf_flavor_code , " +
                                                        "    ivf_flavor_name, " +
                                                        "    ivf_price, " +
                                                        "    ivf_cost, " +
                                                        "    ivf_quantity , " +
                                                        "    ivf_uom, " +
                                                        "    ivf_total_amount, " +
                                                        "    created_date, " +
                                                        "    modified_date " +
                                                        "    ) values ( " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf(lastItemId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " + //Qty
                                                        " ?, " + //Unit
                                                        " ?, " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_id"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_code"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_flavor_name"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_price"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_cost"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_quantity"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_uom"))),
                                                        String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("crf_total_amount")))});

                                                this_flavor_sum = this_flavor_sum + cursor_flavor.getFloat(cursor_flavor.getColumnIndex("crf_total_amount"));

                                            } while (cursor_flavor.moveToNext());
                                        }
                                    }

                                    cursor_flavor.close();

                                    //Sum of total drink for insert into invoice item after this
                                    float this_drink_sum = 0;
                                    // Drinks also have no quantity filter: every row is copied and
                                    // added to this_drink_sum.
                                    Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink  " +
                                            "   where crd_crt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});
                                    if (cursor_drink != null && cursor_drink.getCount() > 0) {
                                        cursor_drink.moveToFirst();
                                        if (cursor_drink != null) {
                                            do {

                                                //Create child in t_invoice_item_drink

                                                this.tranDB.execSQL("insert into t_invoice_item_drink ( " +
                                                        "   ivk_header_id , " +
                                                        "   ivk_doc_no , " +
                                                        "   ivk_orh_id , " +
                                                        "   ivk_order_no , " +
                                                        "   ivk_ivi_id , " +
                                                        "   ivk_drink_id , " +
                                                        "   ivk_drink_code , " +
                                                        "    ivk_drink_name, " +
                                                        "    ivk_price, " +
                                                        "    ivk_cost, " +
                                                        "    ivk_quantity , " +
                                                        "    ivk_uom, " +
                                                        "    ivk_total_amount, " +
                                                        "    created_date, " +
                                                        "    modified_date " +
                                                        "    ) values ( " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf(lastId) + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf("") + "', " +
                                                        " '" + String.valueOf(lastItemId) + "', " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " +
                                                        " ?, " + //Qty
                                                        " ?, " + //Unit
                                                        " ?, " +
                                                        " '" + this_time_stamp + "'," +
                                                        " '" + this_time_stamp + "'" +
                                                        " );", new Object[]{
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_id"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_code"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_drink_name"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_price"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_cost"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_quantity"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_uom"))),
                                                        String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("crd_total_amount")))});

                                                this_drink_sum = this_drink_sum + cursor_drink.getFloat(cursor_drink.getColumnIndex("crd_total_amount"));

                                            } while (cursor_drink.moveToNext());
                                        }
                                    }

                                    cursor_drink.close();

                                    //Get instruction

                                    Cursor cursor_instruction = posDB.rawQuery("select * from t_cart_instruction  " +
                                            "   where cri_crt_id = ? ", new String[]{String.valueOf(cursor_cart2.getString(cursor_cart2.getColumnIndex("crt_id")))});
                                    // Instructions with quantity above 0 are copied, but they add
                                    // nothing to the item totals.
                                    if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                                        cursor_instruction.moveToFirst();
                                        if (cursor_instruction != null) {
                                            do {

                                                //Create child in t_invoice_item_instruction
                                                if(cursor_instruction.getDouble(cursor_instruction.getColumnIndex("cri_quantity")) > 0 ){
                                                    //Only save if qty more than 0
                                                    this.tranDB.execSQL("insert into t_invoice_item_instruction ( " +
                                                            "   ivt_header_id , " +
                                                            "   ivt_doc_no , " +
                                                            "   ivt_orh_id , " +
                                                            "   ivt_order_no , " +
                                                            "   ivt_ivi_id , " +
                                                            "   ivt_instruction_id , " +
                                                            "   ivt_instruction_code , " +
                                                            "    ivt_instruction_name, " +
                                                            "    ivt_instruction_description, " +
                                                            "    ivt_price, " +
                                                            "    ivt_cost, " +
                                                            "    ivt_quantity , " +
                                                            "    ivt_uom, " +
                                                            "    ivt_total_amount, " +
                                                            "    ivt_sync, " +
                                                            "    created_date, " +
                                                            "    modified_date " +
                                                            "    ) values ( " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf(lastId) + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf("") + "', " +
                                                            " '" + String.valueOf(lastItemId) + "', " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " +
                                                            " ?, " + //Qty
                                                            " ?, " + //Unit
                                                            " ?, " +
                                                            " 'PENDING', " +
                                                            " '" + this_time_stamp + "'," +
                                                            " '" + this_time_stamp + "'" +
                                                            " );", new Object[]{
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_id"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_code"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_name"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_instruction_description"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_price"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_cost"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_quantity"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_uom"))),
                                                            String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("cri_total_amount")))});
                                                }
                                            } while (cursor_instruction.moveToNext());
                                            //instruction loop end
                                        }
                                    }//Cursor instruction end
                                    // After all children of this cart row are written, the addon,
                                    // flavor and drink sums go onto the item found by lastItemId.
                                    // Instructions add nothing to the item totals.
                                    cursor_instruction.close();
                                    //Get instruction end


                                    this.tranDB.execSQL("update   t_invoice_item  set  " +
                                            "       ivi_total_addon = '" + String.valueOf(this_addon_sum) + "' , " +
                                            "       ivi_total_flavor = '" + String.valueOf(this_flavor_sum) + "' , " +
                                            "       ivi_total_drink = '" + String.valueOf(this_drink_sum) + "' " +
                                            "   where ivi_id ='" + lastItemId + "' " +
                                            " ;");

                                } while (cursor_cart2.moveToNext());
                            }//End Cart List query
                        }
                        cursor_cart2.close();

                        // The cart is cleared only after every row has been copied above.
                        // t_cart_payment is not cleared here, because it is read again below to
                        // write the invoice payments.
                        posDB.execSQL("delete from t_cart; ");
                        posDB.execSQL("delete from t_cart_addon; ");
                        posDB.execSQL("delete from t_cart_flavor; ");
                        posDB.execSQL("delete from t_cart_drink; ");
                        posDB.execSQL("delete from t_cart_instruction; ");



                        //Update table and customer

                        posDB.execSQL("update   t_cart_table  set  " +
                                "       ctb_table = ''  " +
                                " ;");

                        // This resets the cart customer to code CASH, name Cash Sales and 0
                        // discount for the next sale.
                        posDB.execSQL("update   t_cart_customer  set  " +
                                "       ctc_code = 'CASH' , " +
                                "       ctc_name = 'Cash Sales' , " +
                                "       ctc_gst_no = '' , " +
                                "       ctc_discount_percentage = '0' , " +
                                "       ctc_address_billing = '' , " +
                                "       ctc_address_delivery = ''  " +
                                " ;");

                    }

                    //Append payment to ivp

                    Cursor c_payment_mode = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                    if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                        c_payment_mode.moveToFirst();
                        if (c_payment_mode != null) {
                            do {
                                // Each CASH row records the full change_amount as ivp_change and
                                // 0.00 forfeit. Forfeiting happens only when there is no CASH row,
                                // so a CASH row always carries the real change.
                                if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("CASH")) {

                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " 'PENDING', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(change_amount))) + "', " +
                                            " '0.00' , " +
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_VOUCHER")) {

                                    // Voucher rows record 0.00 change and the forfeit amount.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " 'PENDING', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " '0.00' , " +
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(forfeit_amount))) + "' , " +
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_CHARGE_CARD")) {

                                    // Charge card rows also record payment_card_uid as ivp_card_no
                                    // and payment_card_balance as ivp_credit_balance. Both come
                                    // from activity fields, not from the cart row.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_card_no , " + //For charge card
                                            "   ivp_credit_balance , " + //For charge card
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " + //Doc
                                            " 'PENDING', " + //sync flag
                                            " '" + String.valueOf(lastId) + "', " + //Id Header
                                            " ?, " +//Code
                                            " ?, " +//Name
                                            " ?, " + //CardNo
                                            " '" + String.valueOf(payment_card_balance) + "', " + //BalanceBefore
                                            " ?, " +//Amount
                                            " '0.00' , " + //Change
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(forfeit_amount))) + "' , " + //Forfeit
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(payment_card_uid),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else if (c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_GHL_PAYMENT")) {

                                    // For this mode ivp_card_no holds ghl_unique_transaction_id.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_card_no , " + //For GHL use to save unique transaction
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " + //Doc
                                            " 'PENDING', " + //sync flag
                                            " '" + String.valueOf(lastId) + "', " + //Id Header
                                            " ?, " +//Code
                                            " ?, " +//Name
                                            " ?, " + //Unique Transaction
                                            " ?, " +//Amount
                                            " '0.00' , " + //Change
                                            " '" + String.valueOf(String.format("%.2f" , roundTwoDecimals(forfeit_amount))) + "' , " + //Forfeit
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(ghl_unique_transaction_id),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                } else { //By default add new payment type, so the payment will be record
                                    // Any other ctp_code is still recorded, with change and
                                    // forfeit '0'.
                                    this.tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no, " +
                                            "   ivp_sync, " +
                                            "   ivp_ivh_id, " +
                                            "   ivp_payment_code , " +
                                            "   ivp_payment_name , " +
                                            "   ivp_amount , " +
                                            "   ivp_change, " +
                                            "   ivp_forfeit, " +
                                            "   created_date, " +
                                            "   modified_date " +
                                            "   ) values ( " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " 'PENDING', " +
                                            " '" + String.valueOf(lastId) + "', " +
                                            " ?, " +
                                            " ?, " +
                                            " ?, " +
                                            " '0' , " + //Change
                                            " '0' , " + //Forfeit
                                            " '" + this_time_stamp + "'," +
                                            " '" + this_time_stamp + "'" +
                                            " );", new Object[]{
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_name"))),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                                }
                            } while (c_payment_mode.moveToNext());
                        }
                    }
                    c_payment_mode.close();

                    // This is set only after every write above. A throw part way through leaves it
                    // false.
                    success_payment = true;
                    fpayment.setText(String.valueOf(String.format("%.2f" ,roundTwoDecimals(payment))));
                    fchange.setText(String.valueOf(String.format("%.2f" ,roundTwoDecimals(Math.abs(change_amount)))));
                    fforfeit.setText(String.valueOf(String.format("%.2f" ,roundTwoDecimals(Math.abs(forfeit_amount)))));

                    display_sunmi_vice_screen_total("Change: " , "RM " + String.format("%.2f" ,roundTwoDecimals(Math.abs(change_amount))));

                    //Hide view tab and payment button
                    viewPager.setVisibility(View.GONE);
                    // The pager and payment button are hidden so the same checkout cannot be
                    // submitted again from this screen; reprint goes through last_id_memory
                    // instead.
                    final Button button_payment = (Button) findViewById(R.id.btn_payment);
                    button_payment.setVisibility(View.GONE);

                    //Show Reprint
                    last_id_memory = lastId;
                    // last_id_memory was set just before, so reprint and the print task read this
                    // invoice's id.
                    button_reprint.setVisibility(View.VISIBLE);

                    if (checkout_mode.equals("ORDER_LIST")) {

                        String order_that_cannot_mark_as_posted = "";
                        // This runs after the item update. Any item of these orders still SENT was
                        // left out of selected_ivi_to_pay_list, so its order is only partly paid.
                        // The order id is appended once per such item; the duplicates do no harm
                        // inside IN.
                        String Re_Check_Query = "Select *  from t_invoice_item  where ivi_order_id in ("+order_no_display+")  and ivi_status = 'SENT' ; ";
                        Cursor cursor_recheck = tranDB.rawQuery(Re_Check_Query, null);
                        if (cursor_recheck != null && cursor_recheck.getCount() > 0) {
                            cursor_recheck.moveToFirst();
                            if (cursor_recheck != null) {
                                do {
                                    if (order_that_cannot_mark_as_posted.equals("")) {
                                        order_that_cannot_mark_as_posted = cursor_recheck.getString(cursor_recheck.getColumnIndex("ivi_order_id"));
                                    } else {
                                        order_that_cannot_mark_as_posted = order_that_cannot_mark_as_posted + "," + cursor_recheck.getString(cursor_recheck.getColumnIndex("ivi_order_id"));
                                    }
                                } while (cursor_recheck.moveToNext());
                            }
                        }

                        cursor_recheck.close();

                        String orh_update_sub_query = "";

                        // Partly paid orders get orh_partial_paid = 'YES', are kept out of the
                        // POSTED update below and keep their status. Orders with no SENT items
                        // left are closed. Example: orders 7,8 paid with only some items of 8
                        // selected → 7 becomes POSTED and 8 is only flagged as partial.
                        if (!order_that_cannot_mark_as_posted.equals("")) {
                            //Some of the orders still have some items unpaid, still partial paid
                            orh_update_sub_query = " and not orh_id in ("+order_that_cannot_mark_as_posted+") ";

                            tranDB.execSQL("update  t_order_header  set  " +
                                    "  orh_partial_paid = 'YES' " +
                                    "    where orh_id  in (" + order_that_cannot_mark_as_posted + ") " +
                                    "       " +
                                    ";");

                        }

                        tranDB.execSQL("update  t_order_header  set  " +
                                "  orh_status = 'POSTED' ," +
                                "    orh_sync = 'PENDING'" +

                                "    where orh_id  in (" + order_no_display + ") " +
                                orh_update_sub_query + " " +
                                ";");
                    }

                    Toast.makeText(getApplicationContext(), "Payment Success with doc#" + lastId, Toast.LENGTH_LONG).show();

                    //Trigger Printing
                    if (set_printing_status.equals("YES")) {
                        // The print runs on a background thread and reads last_id_memory and
                        // set_print_quantity when it runs, not when it is scheduled.
                        // set_print_quantity must be a whole number, or Integer.valueOf throws on
                        // that thread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // With set_sunmi_feature 'YES' the drawer opens before printing
                                // when set_open_drawer is 'YES'. In the other branch open_drawer
                                // is not called while printing is on.
                                if (set_sunmi_feature.equals("YES")) {
                                    if (set_open_drawer.equals("YES")) {
                                        open_sunmi_drawer();
                                    }
                                    MyPrintInvoice.print(String.valueOf(last_id_memory) , Integer.valueOf(set_print_quantity) , "NO");

                                } else {
                                    MyPrintInvoice.print(String.valueOf(last_id_memory) , Integer.valueOf(set_print_quantity) , "YES");
                                }
                            }
                        });
                    } else {
                        // With printing off, only the drawer may open: open_sunmi_drawer or
                        // open_drawer, chosen by set_sunmi_feature.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (set_sunmi_feature.equals("YES")) {
                                    if (set_open_drawer.equals("YES")) {
                                        open_sunmi_drawer();
                                    }
                                } else {
                                    //Non-Sunmi
                                    if (set_open_drawer.equals("YES")) {
                                        open_drawer();
                                    }
                                }
                            } //End for run
                        });
                    }

                    //Add For Pdisplay
                    if (!set_pdisplay_address.equals("")) {
                        // This is skipped when set_pdisplay_address is empty. The summary shows
                        // the rounded total and the change after any forfeit move, so a forfeited
                        // voucher shows change 0.00. pdisplay_item is appended as it stands.
                        pdisplay_summary = "<summary> " +
                                "<before_tax_total>" + String.valueOf(String.format("%.2f" ,roundTwoDecimals(before_gst_amount))) + "</before_tax_total> " +
                                "<service_charge>" + String.valueOf(String.format("%.2f" , roundTwoDecimals(service_charge_amount))) + "</service_charge> " +
                                "<tax>" + String.valueOf(String.format("%.2f" , roundTwoDecimals(final_gst_amount))) + "</tax> " +
                                "<total>" + String.valueOf(String.format("%.2f" , roundTwoDecimals(final_amount_rounded))) + "</total> " +
                                "<payment>" + String.valueOf((String.format("%.2f" ,roundTwoDecimals(payment)))) + "</payment> " +
                                "<change>" + String.format("%.2f" ,roundTwoDecimals(change_amount)) + "</change>" +
                                "</summary>";

                        pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item + "</data>";

                        //Send to Pdisplay
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("PDisplay" , pdisplay_text);
                                mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext() , pdisplay_text);

                                mysend_pdisplay_data.execute();
                            } //End for run
                        });
                    }

                    // The broadcast carries the amounts as two-decimal text.
                    if(set_sunmi_t2_vice_screen.equals("YES")) {

                        Intent send_intent = new Intent("REFRESH_SUNMI_T2_SCREEN");
                        send_intent.putExtra("action" , "DISPLAY_PAID_INFO");
                        send_intent.putExtra("total_amount" , String.format("%.2f" , roundTwoDecimals(final_amount_rounded)));
                        send_intent.putExtra("payment_amount" , String.format("%.2f" , roundTwoDecimals(payment)));
                        send_intent.putExtra("change_amount" , String.format("%.2f" , roundTwoDecimals(change_amount)));
                        send_intent.putExtra("message" , "Thank You!");

                        getApplication().sendBroadcast(send_intent);
                    }
                    if (set_force_job_order_for_direct_checkout.equals("YES")) {
                        if (checkout_mode.equals("CART_LIST")) {
                            // Job order tickets are printed only for a direct cart sale with force
                            // job order on. In that case order_no_display was set to the new order
                            // id above.
                            if (!order_no_display.equals("")) {
                                //Print Job At Here
                                //use order no here as id
                                //order no here is id as the cart convert as order data, order id and item id
                                //Filter Printer name and BT printer name and then send print

                                bt_printer_name_list.clear();
                                // Both lists are fields, so they are cleared first to keep tickets
                                // of an earlier sale from going out again. Items are found by
                                // ivi_order_no.
                                printer_name_list.clear();
                                //Get Printer Code from the invoice items
                                Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no = '" + order_no_display + "' ;", null);
                                Log.d("JobOrderPrint", "select * from t_invoice_item    where ivi_order_no = '" + order_no_display );
                                cursor_get_doc_item.moveToFirst();
                                if (cursor_get_doc_item != null) {
                                    do {
                                        // Each of the five network and five bluetooth printer
                                        // columns adds one entry per distinct non-empty name. This
                                        // gives one ticket per printer however many items use it.
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")).isEmpty()) {
                                            if (!printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")))) {
                                                printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")).isEmpty()) {
                                            if (!printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")))) {
                                                printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")).isEmpty()) {
                                            if (!printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")))) {
                                                printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")).isEmpty()) {
                                            if (!printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")))) {
                                                printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")).isEmpty()) {
                                            if (!printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")))) {
                                                printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")).isEmpty()) {
                                            if (!bt_printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")))) {
                                                bt_printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")).isEmpty()) {
                                            if (!bt_printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")))) {
                                                bt_printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")).isEmpty()) {
                                            if (!bt_printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")))) {
                                                bt_printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")).isEmpty()) {
                                            if (!bt_printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")))) {
                                                bt_printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")));
                                            }
                                        }
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")).isEmpty()) {
                                            if (!bt_printer_name_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")))) {
                                                bt_printer_name_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")));
                                            }
                                        }
                                    } while (cursor_get_doc_item.moveToNext());
                                }
                                cursor_get_doc_item.close();

                                //network
                                for (String this_printer_code : printer_name_list) {
                                    // Each network printer code gets its own job task, started
                                    // separately.
                                    print_job_order_network Myprint_job_order_network = new print_job_order_network(getApplicationContext(), String.valueOf(order_no_display) , this_printer_code , "NEW" , "");
                                    Myprint_job_order_network.execute();
                                }//End Network printer
                                //Bluetooth printer
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Bluetooth printers are served one after another on a
                                        // single background thread, and each is opened, printed
                                        // and closed. An error on one printer is logged and the
                                        // loop moves on to the next.
                                        for (String this_printer_code : bt_printer_name_list) {
                                            Log.d("PServer-Receiver" , "BT Printer:" + this_printer_code);
                                            String this_bt_printer_code = this_printer_code;
                                            print_job_order_bluetooth MyPrintJobOrderBluetooth = new print_job_order_bluetooth(getApplicationContext(),this_bt_printer_code);
                                            try {
                                                Log.d("PServer-Receiver" , "BT Printing Start");
                                                MyPrintJobOrderBluetooth.openBT();
                                                Log.d("PServer-Receiver" , "BT Printing OpenBT()");
                                                MyPrintJobOrderBluetooth.print(String.valueOf(order_no_display) , "NO" , "NEW" , "");
                                                Log.d("PServer-Receiver" , "BT Printing print()");
                                                MyPrintJobOrderBluetooth.closeBT();
                                                Log.d("PServer-Receiver" , "BT Printing closeBT()");
                                            } catch (IOException e) {
                                                Log.d("PServer-Receiver" , "BT Printer: error IOException" , e);
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                Log.d("PServer-Receiver" , "BT Printer: error Exception" , e);
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }//Force Job Order END
                } else {
                    // This is shown for any refused amount, after the more specific change toasts
                    // if any.
                    Toast.makeText(getApplicationContext(), "Invalid Payment Amount", Toast.LENGTH_LONG).show();
                }
            }
            // This is reached for both valid and refused amounts. cursor_cart is always set here
            // because pay_error ruled out any other checkout_mode.
            cursor_cart.close();

        }
    }
}
