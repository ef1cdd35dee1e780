package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;

/**
 * This is the checkout screen. It totals the selected orders or the cashier cart, and shows the
 * payments made so far. The payment tabs call back here to refresh payments, get the amount due
 * and pay by card.
 */
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment, payment_tab_content_voucher.call_refresh_payment, payment_tab_content_charge_card.call_refresh_payment, payment_tab_content_charge_card.call_get_amount_due, payment_tab_content_charge_card.call_pay_via_card {

    //Database of POS Setup
    SQLiteDatabase posDB, tranDB;
    // Hold Checkout Item
    List<String> selected_order_to_pay_list, selected_ivi_to_pay_list;

    String order_no_display;
    //Vice Screen - static QR Code
    String set_sunmi_t2_vice_screen, set_sunmi_t2_vice_screen_static_qr_code;
    //Vice Screen - External Monitor
    private ScreenManager screenManager;
    private CustomerDisplay customerDisplay;
    //Pole Display
    String set_pdisplay_address;
    String pdisplay_text, pdisplay_item, pdisplay_summary;
    send_pdisplay_data mysend_pdisplay_data;
    String set_special_password;

    double total_amount_due_for_card;

    String checkout_mode;
    String set_gst, set_gst_computation, set_tax_name;
    float set_gst_percentage;
    String set_service_charge_computation;
    float set_service_charge_percentage;
    boolean service_charge_header_off;

    TextView textView_order_list, textView_gst_amount, textView_total_service_charge, textView_total_gst, textView_total_amount, textView_total_amount_rounded, fpayment, textView_payment_info;

    Double to_pay_amount;

    boolean discount_applied;

    /**
     * The customer display is shown only when more than one display is reported. It uses the
     * second entry, and it is created once and then reused on later calls.
     */
    private void initScreens() {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            if (customerDisplay == null) {
                customerDisplay = new CustomerDisplay(this, displays[1]);
                customerDisplay.show();
            } else {
                customerDisplay.show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = newConfig.orientation;
        }
        // The checkout screen is closed on every configuration change, whatever the new
        // orientation.
        finish();
    }

    /**
     * This shows the sum of all rows in t_cart_payment. It also builds a comma-separated line per
     * payment code, for example "Cash: 10.00, Voucher: 5.00".
     */
    @Override
    public void refresh_payment() {
        //display payment amount
        Cursor cursor_payment = posDB.rawQuery("select sum(ctp_amount) as total   from t_cart_payment ", null);
        if (cursor_payment != null) {
            if (cursor_payment.moveToFirst()) {
                fpayment.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(cursor_payment.getFloat(cursor_payment.getColumnIndex("total"))))));
            }
        }
        cursor_payment.close();

        String payment_info_text = "";
        Cursor cursor_payment_mode = posDB.rawQuery("select sum(ctp_amount) as total , ctp_code   " +
                " from t_cart_payment group by ctp_code ", null);

        if (cursor_payment_mode != null) {
            if (cursor_payment_mode.getCount() > 0) {
                cursor_payment_mode.moveToFirst();
                if (cursor_payment_mode != null) {
                    do {
                        // CASH and SYSTEM_VOUCHER have fixed labels. Any other code is named from
                        // t_payment_mode.
                        if(cursor_payment_mode.getString(cursor_payment_mode.getColumnIndex("ctp_code")).equals("CASH")) {
                            if(payment_info_text.equals("")) {
                                payment_info_text = payment_info_text + "Cash: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }else {
                                payment_info_text = payment_info_text + ", Cash: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }
                        }else if(cursor_payment_mode.getString(cursor_payment_mode.getColumnIndex("ctp_code")).equals("SYSTEM_VOUCHER")) {
                            if(payment_info_text.equals("")) {
                                payment_info_text = payment_info_text + "Voucher: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }else {
                                payment_info_text = payment_info_text + ", Voucher: " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                            }
                        }else{
                            //look up the name of this payment mode
                            Cursor c_payment_info = posDB.rawQuery("SELECT * FROM t_payment_mode  where pym_code = ? ", new String[]{cursor_payment_mode.getString(cursor_payment_mode.getColumnIndex("ctp_code"))});
                            // If a code has no row in t_payment_mode, it is left out of the text,
                            // though its amount is still in the total above.
                            if (c_payment_info != null && c_payment_info.getCount() > 0) {
                                c_payment_info.moveToFirst();
                                if (c_payment_info != null) {
                                    // Every t_payment_mode row with this code adds an entry, each
                                    // showing the same group total.
                                    do {
                                        if(payment_info_text.equals("")) {
                                            payment_info_text = payment_info_text + c_payment_info.getString(c_payment_info.getColumnIndex("pym_name")) + ": " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                                        }else {
                                            payment_info_text = payment_info_text + ", " + c_payment_info.getString(c_payment_info.getColumnIndex("pym_name")) + ": " + String.format("%.2f", roundTwoDecimals(cursor_payment_mode.getFloat(cursor_payment_mode.getColumnIndex("total"))));
                                        }
                                    } while (c_payment_info.moveToNext());
                                }
                            }
                            c_payment_info.close();
                        }
                    } while (cursor_payment_mode.moveToNext());
                }
            }
        }
        cursor_payment_mode.close();
        textView_payment_info.setText(payment_info_text);
    }

    @Override
    public Double get_amount_due_for_payment() {
        // The totals are recomputed before returning, so the caller gets the current cart. As a
        // side effect, the views, the pole display and the broadcast are refreshed too.
        display_checkout_info();
        return total_amount_due_for_card;
    }
    /**
     * This computes and shows the order list, service charge, tax and rounded total for the
     * current mode. It then refreshes the payments and the external displays, and stores the
     * amount due for card payment.
     */
    public void display_checkout_info() {
        //display order no
        double before_gst_amount = 0;
        double total_amount_rounded = 0, gst_amount = 0, total_amount = 0, service_charge_amount = 0, discount_amount = 0;
        Float service_charge_amount_view_only;

        // The two checkout modes fill the same totals. If checkout_mode is neither value, every
        // amount stays 0.
        if (checkout_mode.equals("ORDER_LIST")) {
            order_no_display = "";
            for (String this_order_id : selected_order_to_pay_list) {
                if (order_no_display.equals("")) {
                    order_no_display = this_order_id;
                } else {
                    order_no_display = order_no_display + "," + this_order_id;
                }
            }
            this.textView_order_list.setText(order_no_display);
            // With no orders selected, the query is skipped and every amount stays 0. The totals,
            // payment refresh and broadcasts below still run with zeros.
            if (!order_no_display.equals("")) {
                //compute the total
                //check whether got selected IVI_ID for payment
                String sub_query = "";
                if (!selected_ivi_to_pay_list.isEmpty()) {
                    String computed_ivi_id_list = "";
                    for (String this_ivi_id : selected_ivi_to_pay_list) {
                        if (computed_ivi_id_list.equals("")) {
                            computed_ivi_id_list = this_ivi_id;
                        } else {
                            computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                        }
                    }
                    if (!computed_ivi_id_list.equals("")) {
                        // The selected item ids are joined with commas into an IN list. This
                        // narrows the totals to those items. When the list is empty, every SENT
                        // item of the chosen orders is summed.
                        sub_query = sub_query + " and ivi_id in (" + computed_ivi_id_list + ") ";
                    }
                }
                // The order list built for display is also placed directly inside the IN clause.
                // Changing its separator or format changes the query. Only items with status SENT
                // are counted.
                String Query = "Select sum(ivi_total_service_charge) as service_charge_amount,   sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount,   sum(ivi_total_amount) as total_amount,   sum(ivi_gst_amount) as gst_amount " +
                        "  from t_invoice_item  where ivi_order_id in (" + order_no_display + ") " +
                        " and ivi_status = 'SENT' " + sub_query + " ; ";

                Cursor cursor = tranDB.rawQuery(Query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //read discount and compute total amount
                        discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));

                        if (set_gst.equals("YES")) {
                            if (set_gst_computation.equals("HEADER")) {
                                textView_gst_amount.setText(set_tax_name);
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                                if (set_service_charge_computation.equals("HEADER")) {
                                    if(service_charge_header_off){
                                        service_charge_amount = 0;
                                    }else{
                                        // The header service charge is a percentage of the summed
                                        // pre-tax amount. It ignores the per-item service charge
                                        // column. For example, 10% of 50.00 gives 5.00.
                                        service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                    }
                                } else {
                                    service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                }

                                // Tax is taken on the pre-tax amount only, so the header service
                                // charge is not taxed. For example, with 100.00 before tax, 6% tax
                                // and 10% service charge, the total is 100 + 6 + 10 = 116.00.
                                gst_amount = (set_gst_percentage / 100) * before_gst_amount;

                                total_amount = before_gst_amount + gst_amount + service_charge_amount;
                                // Rounds to the nearest 0.05. For example, 12.37 * 20 = 247.4,
                                // which rounds to 247, giving 12.35. And 12.38 * 20 = 247.6, which
                                // rounds to 248, giving 12.40. The cast to float comes before the
                                // division, so the result keeps its fraction.
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                                Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount));
                            } else {
                                service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                                total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                            }

                            this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                        } else {
                            //GST IS OFF
                            before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                            if (set_service_charge_computation.equals("HEADER")) {
                                if(service_charge_header_off){
                                    service_charge_amount = 0;
                                }else{
                                    service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                }
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                            } else {
                                // In this path the service charge is shown but never added,
                                // because service_charge_amount stays 0. The total is the stored
                                // item total alone.
                                service_charge_amount_view_only = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount_view_only) )));
                            }

                            gst_amount = 0;
                            total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                            // Only the header service charge is added on top of the stored item
                            // total. With header computation switched off, this adds 0.
                            total_amount = total_amount + service_charge_amount;
                            total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;

                            textView_gst_amount.setVisibility(View.GONE);
                            textView_total_gst.setVisibility(View.GONE);
                        }


                        this.textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(gst_amount) )));
                        this.textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount) )));
                        this.textView_total_amount_rounded.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount_rounded))));
                        //sunmi vice screen separate total
                        display_sunmi_vice_screen_total("Total Amount:", "RM " + String.format("%.2f", roundTwoDecimals(total_amount_rounded)) );
                    }
                }
                cursor.close();
            }
        }

        if (checkout_mode.equals("CART_LIST")) {
            order_no_display = "Cashier";
            this.textView_order_list.setText(order_no_display);
            // order_no_display was just set to "Cashier", so this block always runs in cart mode.
            if(!order_no_display.equals("")){
                //compute the total
                String Query = "Select sum(crt_total_service_charge) as service_charge_amount,   sum(crt_discount_total) as discount_amount,   sum(crt_total_before_gst) as before_gst_amount,   sum(crt_total_amount) as total_amount,   sum(crt_gst_amount) as gst_amount " +
                        "  from t_cart  ; ";
                Cursor cursor = posDB.rawQuery(Query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //read discount and compute total amount
                        discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));

                        if (set_gst.equals("YES")) {
                            if (set_gst_computation.equals("HEADER")) {
                                textView_gst_amount.setText(set_tax_name);
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                                if (set_service_charge_computation.equals("HEADER")) {
                                    if(service_charge_header_off){
                                        service_charge_amount = 0;
                                    }else{
                                        service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                    }
                                } else {
                                    service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                }

                                gst_amount = (set_gst_percentage / 100) * before_gst_amount;

                                total_amount = before_gst_amount + gst_amount + service_charge_amount;
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                                Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount));
                            } else {
                                service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                                total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                                total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;
                            }

                            this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                        } else {
                            //GST IS OFF
                            before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));

                            if (set_service_charge_computation.equals("HEADER")) {
                                if(service_charge_header_off){
                                    service_charge_amount = 0;
                                }else{
                                    service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                                }
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount) )));
                            } else {
                                service_charge_amount_view_only = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount")));
                                this.textView_total_service_charge.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(service_charge_amount_view_only) )));
                            }

                            gst_amount = 0;
                            total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                            total_amount = total_amount + service_charge_amount;
                            total_amount_rounded = (float) (Math.round(total_amount * 20)) / 20;

                            textView_gst_amount.setVisibility(View.GONE);
                            textView_total_gst.setVisibility(View.GONE);
                        }


                        this.textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(gst_amount) )));
                        this.textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount) )));
                        this.textView_total_amount_rounded.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(total_amount_rounded))));
                        //sunmi vice screen separate total
                        display_sunmi_vice_screen_total("Total Amount:", "RM " + String.format("%.2f", roundTwoDecimals(total_amount_rounded)) );
                    }
                }
                cursor.close();
            }
        }


        if(discount_amount > 0){
            discount_applied = true;
        }else{
            discount_applied = false;
        }
        //display payment
        refresh_payment();
        compute_cart_display();

        //Send out details for pole display.
        mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext() , "");
        mysend_pdisplay_data.execute();
        if(!set_pdisplay_address.equals("")){
            // Payment and change are always sent as 0.00 from this screen.
            pdisplay_summary = "<summary> <before_tax_total>" + String.format("%.2f", roundTwoDecimals(before_gst_amount)) + "</before_tax_total> <service_charge>" + String.format("%.2f", roundTwoDecimals(service_charge_amount)) + "</service_charge> <tax>" + String.format("%.2f", roundTwoDecimals(gst_amount)) + "</tax> <total>" + String.format("%.2f", roundTwoDecimals(total_amount_rounded)) + "</total> <payment>0.00</payment> <change>0.00</change></summary>";
            pdisplay_text = "<data>" + pdisplay_summary  + pdisplay_item +"</data>";
            Log.d("PDisplay", pdisplay_text);
            mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext(),pdisplay_text);
            mysend_pdisplay_data.execute();
        }
        //Sunmi T2 vice screen
        if(set_sunmi_t2_vice_screen.equals("YES")) {
            Intent i = new Intent("REFRESH_SUNMI_T2_SCREEN");
            i.putExtra("action", "DISPLAY_CHECKOUT_INFO");
            i.putExtra("before_tax_amount", String.format("%.2f", roundTwoDecimals(before_gst_amount)));
            i.putExtra("service_charge_amount", String.format("%.2f", roundTwoDecimals(service_charge_amount)));
            i.putExtra("tax_amount", String.format("%.2f", roundTwoDecimals(gst_amount)));
            i.putExtra("total_amount", String.format("%.2f", roundTwoDecimals(total_amount_rounded)));
            // The order_no extra carries the static QR code setting, not the order list.
            i.putExtra("order_no", set_sunmi_t2_vice_screen_static_qr_code);

            getApplication().sendBroadcast(i);
        }

        // This is the rounded total, so card payments are asked for the 0.05-rounded amount.
        total_amount_due_for_card = roundTwoDecimals(total_amount_rounded);
        to_pay_amount = total_amount_due_for_card;
    }


    /**
     * This asks for the special password before opening the discount panel. Only an exact,
     * non-empty match opens it. Any other input just closes the dialog, since an AlertDialog
     * button dismisses it by default.
     */
    public void access_special_module(){
        LayoutInflater adminLayoutInflater = LayoutInflater.from(this);
        View promptPassword = adminLayoutInflater.inflate(R.layout.prompt_special_password, null);

        final android.app.AlertDialog myAdminDialogBox = new android.app.AlertDialog.Builder(this)
                .setTitle("Discount")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Dialog dlg = (Dialog) arg0;
                        EditText etxtName = (EditText) dlg.findViewById(R.id.special_password);
                        if (etxtName.getText().toString().length() > 0) {
                            String input_pwd = etxtName.getText().toString();
                            if (input_pwd.equals(set_special_password)) {
                                dlg.dismiss();
                                pop_discount_panel();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        myAdminDialogBox.show();
        // getButton returns null until the dialog has been shown, so the colours are set after
        // show().
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }
}
