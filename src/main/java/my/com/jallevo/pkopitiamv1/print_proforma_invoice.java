/*
 * Prints a proforma invoice for one or more orders on a network receipt printer by writing text
 * and printer control bytes over a raw TCP socket. The constructor loads shop, tax and printer
 * settings from the first row of t_setting in pkopitiam_db and looks up the printer IP in
 * t_printer. doInBackground then reads order headers, SENT invoice items with their addons,
 * flavors, drinks and instructions, and the summed totals from pkopitiam_transaction_db, laying
 * each row out in fixed-width columns sized for 58MM or 80MM paper. Text goes out as GB18030, and
 * the _Chinese helpers measure widths in encoded bytes. onPostExecute closes both databases, so an
 * instance serves a single print run.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class print_proforma_invoice extends AsyncTask<Void, Void, Void> {

    /**
     * Used only by the constructor to open the two databases.
     */
    Context this_context ;

    /**
     * Both are opened in the constructor and closed in onPostExecute or onDestroy, so queries in
     * doInBackground rely on them still being open.
     */
    SQLiteDatabase posDB, tranDB;
    /**
     * Set only when the send fails, to the exception's class label and text.
     */
    String response = "";
    String data_to_send = "";

    String setting_printer_selection_mode = "" ;
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";
    String setting_open_drawer = "YES" ;
    String setting_gst = "" ;
    /**
     * Number of extra newlines written before the optional cut; zero or less writes nothing.
     */
    int set_line_feed_before_cut = 0;
    String active_user_full_name = "";
    String active_user_name = "";

    String setting_company_name, setting_company_address, setting_document_title;

    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "" ;
    String setting_show_product_code = "" ;
    String setting_show_product_barcode = "" ;
    String setting_show_product_name = "" ;

    String set_gst_computation;

    String this_send_status;

    /**
     * The IP stays empty when t_setting has no row or t_printer has no row for the configured
     * code; the port string is fixed whenever a printer row is found.
     */
    String setting_network_printer_ip = "", setting_network_printer_port = "";
    int dstPort;
    String dstAddress;
    /**
     * Only used when GST is computed per invoice ("HEADER" mode); the float is divided by 100 when
     * the tax is applied.
     */
    float set_gst_percentage = 0 ;
    String set_tax_name = "" ;

    String this_printer_code = "";
    /**
     * Order document numbers printed together on one invoice; every query binds them through the
     * same placeholder list.
     */
    String[] this_order_doc_no ;

    List<String> selected_order_to_pay_list;
    String order_no_display;

    String this_printer_name;

    private int yr ;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Becomes "OK" only after the whole document is written and the socket closed, and "Fail" on
     * an unknown host or I/O error; it stays empty until then.
     */
    String send_result;
    String this_time_stamp;

    OutputStream mmOutputStream;
    String msg;

    /**
     * Reads all settings eagerly so the background thread only needs the cursors it opens itself;
     * only the first t_setting row counts, and the fields keep their declared defaults if the
     * table is empty.
     */
    print_proforma_invoice(Context context, String[] order_doc_no_array, String printer_code, String send_status) {

        this_context = context;
        this_order_doc_no = order_doc_no_array;
        this_printer_code = printer_code;
        this_send_status = send_status;

        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        Cursor c = posDB.rawQuery("select * from t_setting ", null);
        if (c != null ) {
            if  (c.moveToFirst()) {

                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));

                setting_printer_selection_mode = c.getString(c.getColumnIndex("set_printer_mode_selection"));
                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_network_printer_code = c.getString(c.getColumnIndex("set_network_printer_code"));

                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
                setting_open_drawer = c.getString(c.getColumnIndex("set_open_drawer"));
                set_line_feed_before_cut = c.getInt(c.getColumnIndex("set_line_feed_before_cut"));

                setting_gst = c.getString(c.getColumnIndex("set_gst"));
                setting_show_customer_gst = c.getString(c.getColumnIndex("set_show_customer_gst"));
                setting_show_customer_billing_address = c.getString(c.getColumnIndex("set_show_customer_billing_address"));
                setting_show_customer_delivery_address = c.getString(c.getColumnIndex("set_show_customer_delivery_address"));
                setting_show_gst_summary = c.getString(c.getColumnIndex("set_show_gst_summary"));
                setting_show_product_code = c.getString(c.getColumnIndex("set_show_product_code"));
                setting_show_product_barcode = c.getString(c.getColumnIndex("set_show_product_barcode"));
                setting_show_product_name = c.getString(c.getColumnIndex("set_show_product_name"));

                setting_document_title = c.getString(c.getColumnIndex("set_document_title"));
                set_gst_computation = c.getString(c.getColumnIndex("set_gst_computation"));
                // Adding 0.0F has no effect on the value; the percentage is kept as a float for
                // the HEADER tax computation.
                set_gst_percentage = c.getFloat(c.getColumnIndex("set_gst_percentage")) + 0.0F;
                set_tax_name = c.getString(c.getColumnIndex("set_tax_name"));

                // The configured network printer code selects the printer row whose prt_ip becomes
                // the socket destination.
                Cursor d = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)});
                if (d != null) {
                    if (d.moveToFirst()) {
                        setting_network_printer_ip = d.getString(d.getColumnIndex("prt_ip"));
                        setting_network_printer_port  = "9100";
                    }
                }
                d.close();
            }

        }
        c.close();
        // The port is fixed at 9100 here regardless of setting_network_printer_port, so only the
        // IP comes from the database.
        dstAddress = setting_network_printer_ip;
        Log.d("PJobOrderNetwork", "Printer IP Address2:" + dstAddress);
        dstPort = 9100 ;
        send_result = "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PJobOrderNetwork", "PreExecute Start");
        Log.d("PJobOrderNetwork", "PreExecute Completed");
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Socket socket = null;

        Log.d("PJobOrderNetwork", "Connecting...");
        send_result = "";
        try {

            // Builds both a comma-joined display string and a matching "?" list so the IN clauses
            // bind each order number as a parameter; for orders A, B, C this gives "A,B,C" and
            // "?,?,?".
            selected_order_to_pay_list = new ArrayList<String>(Arrays.asList(this_order_doc_no));
            order_no_display = "";
            String order_no_placeholders = "";
            for(String this_order_id: selected_order_to_pay_list){
                if (order_no_display.equals("")){
                    order_no_display = this_order_id;
                } else {
                    order_no_display += "," + this_order_id;
                }
                order_no_placeholders += order_no_placeholders.equals("") ? "?" : ",?";
            }
            // The argument array follows the list order, so it lines up one-to-one with the
            // placeholders built above.
            String[] order_no_args = selected_order_to_pay_list.toArray(new String[0]);

            socket = new Socket(dstAddress, dstPort);
            // The timeout applies to blocking reads on the socket; this method only writes.
            socket.setSoTimeout(5000);
            Log.d("PJobOrderNetwork", "Socket Openned");

            mmOutputStream = socket.getOutputStream();

            Log.d("PJobOrderNetwork", "Connected");

            // Defaults fit 80MM paper: every row's widths add up to 42 characters (15+12+15 for
            // items, 20+22 for totals, 5+5+32 for tax lines).
            int margin_1_left = 15;
            int margin_2_left = 20;
            int margin_2_right = 22;
            int margin_3_left = 15;
            int margin_3_center = 12;
            int margin_3_right = 15;
            int margin_4_left = 5;
            int margin_4_center = 5;
            int margin_4_right = 32;

            String seperator_line = "------------------------------------------" ;

            // Narrows the columns for 58MM paper so each row adds up to 32 characters (12+10+10,
            // 20+12, 5+5+22); any other size value keeps the 80MM layout.
            if (setting_printer_size.equals("58MM")) {
                margin_1_left = 15;
                margin_2_left = 20;
                margin_2_right = 12;
                margin_3_left = 12;
                margin_3_center = 10;
                margin_3_right = 10 ;
                margin_4_left = 5;
                margin_4_center = 5;
                margin_4_right = 22 ;
                seperator_line = "--------------------------------";
            }

            mmOutputStream.write(0x1B);  // ESC a 1: center alignment
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0x01);

            // The mode byte applies only to the title; it is reset to 0 right after so the rest of
            // the text prints normally.
            mmOutputStream.write(0x1B);  // ESC !: print mode
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0x39);

            mmOutputStream.write(("Proforma Invoice").getBytes("GB18030"));

            mmOutputStream.write(0x1B);  // ESC ! 0: reset print mode
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0x00);


            mmOutputStream.write(("\n").getBytes("GB18030"));
            mmOutputStream.write(("\n").getBytes("GB18030"));

            mmOutputStream.write(0x1B);  // ESC a 0: left alignment
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0x00);

            mmOutputStream.write(0x1B);  // ESC a 0: left alignment
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0x00);

            // Widths come from String.format, which pads but never truncates, so a label longer
            // than its margin pushes the following column to the right.
            mmOutputStream.write((padRight("Order No:", margin_1_left)).getBytes("GB18030"));
            mmOutputStream.write(("\n").getBytes("GB18030"));

            //Get Order No and Table No
            String query_get_doc = "select * from t_order_header   " +
                    " where orh_doc_no in (" + order_no_placeholders + ")   " +
                    " order by orh_doc_no ;";
            // Results are sorted by document number, and each order prints as one "Order: ...
            // Table: ..." row in two columns.
            Cursor cursor_get_doc = tranDB.rawQuery(query_get_doc, order_no_args);
            cursor_get_doc.moveToFirst();
            if (cursor_get_doc != null) {
                do {

                    mmOutputStream.write((padRight("Order: "  + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_doc_no")), margin_2_left)).getBytes("GB18030"));
                    mmOutputStream.write((padRight("Table: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table")), margin_2_right)).getBytes("GB18030"));
                    mmOutputStream.write(("\n").getBytes("GB18030"));

                } while (cursor_get_doc.moveToNext());
            }
            cursor_get_doc.close();

            mmOutputStream.write((seperator_line).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write((padRight("Product", margin_3_left)).getBytes("GB18030"));
            mmOutputStream.write((padLeft("Qty", margin_3_center)).getBytes("GB18030"));
            mmOutputStream.write((padLeft("Amt", margin_3_right)).getBytes("GB18030"));
            mmOutputStream.write(("\n").getBytes("GB18030"));

            mmOutputStream.write((seperator_line).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // list of items
            String query_invoice_order_item = "select * from t_invoice_item   " +
                    " where ivi_order_no in  (" + order_no_placeholders + ")   " +
                    " and ivi_status = 'SENT'  ;";
            // Only items with status SENT are printed; getCount() is checked before the do-while
            // so the loop never reads from an empty cursor.
            Cursor cursor_invoice_order_item = tranDB.rawQuery(query_invoice_order_item, order_no_args);
            cursor_invoice_order_item.moveToFirst();
            if (cursor_invoice_order_item.getCount() > 0) {
                do {

                    // The product text is built from whichever of code and name are enabled, with
                    // a newline between them; if both are off a single "-" is printed so the row
                    // still carries its quantity and amount.
                    String product_to_print = "";
                    if (setting_show_product_code.equals("YES")){
                        product_to_print = product_to_print + cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_product_code")) + " ";
                    }

                    if (setting_show_product_barcode.equals("YES")){

                    }

                    if (setting_show_product_name.equals("YES")){
                        if (!product_to_print.equals("")){
                            product_to_print = product_to_print + "\n";
                        }
                        product_to_print = product_to_print + cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_product_name")) + "\n";
                    }

                    if (product_to_print.equals("")){
                        product_to_print = "-";
                    }

                    // Wraps at word boundaries to the product column width, counting GB18030
                    // bytes. For example, code "A01" with name "Nasi Lemak" gives "A01 \nNasi
                    // Lemak\n", which stays within 15 bytes per segment and splits into the lines
                    // "A01" and "Nasi Lemak".
                    String wrapString = wrapString_Chinese(product_to_print, "\n", margin_3_left);

                    String[] textArray= wrapString.split("\\n");
                    boolean print_right_side = false ;
                    for(int i=0; i<textArray.length; i++){
                        // Trimming and skipping blank pieces drops the empty segments left by the
                        // newlines added while building the product text.
                        textArray[i] = textArray[i].trim();

                        if (!textArray[i].equals("")){
                            mmOutputStream.write((padRight_Chinese(textArray[i], margin_3_left)).getBytes("GB18030"));
                            // quantity and amount only on the first printed line of the product
                            if (!print_right_side){
                                print_right_side = true;
                                mmOutputStream.write((padLeft(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_quantity")) + " " + cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_uom")) , margin_3_center)).getBytes("GB18030"));
                                // Amounts are formatted with two decimals, so 12.5 prints as
                                // "12.50" right-aligned in the amount column.
                                mmOutputStream.write((padLeft(String.format("%.2f", cursor_invoice_order_item.getFloat(cursor_invoice_order_item.getColumnIndex("ivi_total_amount"))) , margin_3_right)).getBytes("GB18030"));
                            }

                            mmOutputStream.write(("\n").getBytes("GB18030"));
                        }
                    }

                    // In line-level GST mode each item with a tax code other than "-" gets a code,
                    // rate and amount line; in HEADER mode tax appears only in the totals.
                    if (setting_gst.equals("YES")){
                        if (set_gst_computation.equals("HEADER")) {
                        } else {
                            if (!cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_gst_code")).equals("-")) {
                                mmOutputStream.write((padRight(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_gst_code")), margin_4_left)).getBytes("GB18030"));
                                mmOutputStream.write((padRight(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_gst_percentage")) + "%", margin_4_center)).getBytes("GB18030"));
                                mmOutputStream.write((padRight(String.format("%.2f", cursor_invoice_order_item.getFloat(cursor_invoice_order_item.getColumnIndex("ivi_gst_amount"))), margin_4_right)).getBytes("GB18030"));
                                mmOutputStream.write(("\n").getBytes("GB18030"));
                            }
                        }
                    }

                    //Get Addon
                    String query_get_addon = "select * from t_invoice_item_addon   " +
                            " where ivd_ivi_id = ? ;";
                    // Addons, flavors, drinks and instructions are each looked up by the item's
                    // ivi_id and printed under the item, in that order. Only the addon, flavor and
                    // drink lines show a quantity and unit, and none of them shows an amount.
                    Cursor cursor_get_addon = tranDB.rawQuery(query_get_addon, new String[]{String.valueOf(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_id")))});
                    if (cursor_get_addon != null) {
                        if (cursor_get_addon.getCount() > 0) {
                            cursor_get_addon.moveToFirst();

                            if (cursor_get_addon != null) {
                                do {
                                    mmOutputStream.write((padRight_Chinese(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")), margin_3_left)).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), margin_3_center)).getBytes("GB18030"));
                                    mmOutputStream.write(("\n").getBytes("GB18030"));

                                } while (cursor_get_addon.moveToNext());
                            }
                        }
                    }
                    cursor_get_addon.close();

                    //Get flavor
                    String query_get_flavor = "select * from t_invoice_item_flavor   " +
                            " where ivf_ivi_id = ? ;";

                    Cursor cursor_get_flavor = tranDB.rawQuery(query_get_flavor, new String[]{String.valueOf(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_id")))});
                    if (cursor_get_flavor != null) {
                        if (cursor_get_flavor.getCount() > 0) {
                            cursor_get_flavor.moveToFirst();

                            if (cursor_get_flavor != null) {
                                do {
                                    mmOutputStream.write((padRight_Chinese(cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_flavor_name")), margin_3_left)).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft(cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_quantity")) + " " + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_uom")), margin_3_center)).getBytes("GB18030"));
                                    mmOutputStream.write(("\n").getBytes("GB18030"));
                                } while (cursor_get_flavor.moveToNext());
                            }
                        }
                    }
                    cursor_get_flavor.close();

                    //Get Drinks
                    String query_get_drink = "select * from t_invoice_item_drink   " +
                            " where ivk_ivi_id = ? ;";
                    Cursor cursor_get_drink = tranDB.rawQuery(query_get_drink, new String[]{String.valueOf(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_id")))});
                    if (cursor_get_drink != null) {
                        if (cursor_get_drink.getCount() > 0) {
                            cursor_get_drink.moveToFirst();

                            if (cursor_get_drink != null) {
                                do {
                                    mmOutputStream.write((padRight_Chinese(cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_drink_name")), margin_3_left)).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft(cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_quantity")) + " " + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_uom")), margin_3_center)).getBytes("GB18030"));
                                    mmOutputStream.write(("\n").getBytes("GB18030"));

                                } while (cursor_get_drink.moveToNext());
                            }
                        }
                    }
                    cursor_get_drink.close();

                    //Get Instruction
                    String query_get_instruction = "select * from t_invoice_item_instruction   " +
                            " where ivt_ivi_id = ? ;";
                    Cursor cursor_get_instruction = tranDB.rawQuery(query_get_instruction, new String[]{String.valueOf(cursor_invoice_order_item.getString(cursor_invoice_order_item.getColumnIndex("ivi_id")))});
                    if (cursor_get_instruction != null) {
                        if (cursor_get_instruction.getCount() > 0) {
                            cursor_get_instruction.moveToFirst();

                            if (cursor_get_instruction != null) {
                                do {
                                    mmOutputStream.write((padRight_Chinese(cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")), margin_3_left)).getBytes("GB18030"));
                                    mmOutputStream.write(("\n").getBytes("GB18030"));
                                } while (cursor_get_instruction.moveToNext());
                            }
                        }
                    }
                    cursor_get_instruction.close();


                } while (cursor_invoice_order_item.moveToNext());
            }
            cursor_invoice_order_item.close();

            mmOutputStream.write((seperator_line).getBytes("GB18030"));
            mmOutputStream.write(("\n").getBytes("GB18030"));

            // The totals default to 0 and stay 0 if the summary cursor returns no row; ifnull
            // makes each sum 0 rather than null when no items match.
            double final_amount = 0, before_gst_amount = 0, final_gst_amount = 0;
            String query_total = "Select ifnull(sum(ivi_total_before_gst), 0) as before_gst_amount, " +
                    "  ifnull(sum(ivi_total_amount), 0) as total_amount, " +
                    "  ifnull(sum(ivi_gst_amount), 0) as gst_amount " +
                    "  from t_invoice_item " +
                    " where ivi_order_id in ("+ order_no_placeholders + ") " +
                    " and ivi_status = 'SENT'  ; ";

            Cursor cursor_total = tranDB.rawQuery(query_total, order_no_args);
            if (cursor_total != null)
            {
                if(cursor_total.moveToFirst())
                {
                    if (setting_gst.equals("YES")){
                        if (set_gst_computation.equals("HEADER")) {
                            // HEADER mode recomputes tax from the summed pre-tax amount. For
                            // example, 100.00 at 6% gives 6.00 tax and 106.00 total; the stored
                            // per-item tax and total sums are ignored.
                            before_gst_amount = Float.valueOf(cursor_total.getString(cursor_total.getColumnIndex("before_gst_amount")));
                            final_gst_amount = before_gst_amount * (set_gst_percentage/100);
                            final_amount = before_gst_amount + final_gst_amount;
                            Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));
                        } else {
                            // Line-level mode uses the stored per-item tax and total sums as they
                            // are.
                            before_gst_amount = Float.valueOf(cursor_total.getString(cursor_total.getColumnIndex("before_gst_amount")));
                            final_gst_amount = Float.valueOf(cursor_total.getString(cursor_total.getColumnIndex("gst_amount")));
                            final_amount = Float.valueOf(cursor_total.getString(cursor_total.getColumnIndex("total_amount")));
                        }
                    } else {
                        // With GST off, no tax is shown and the total is the stored item total
                        // sum.
                        before_gst_amount = Float.valueOf(cursor_total.getString(cursor_total.getColumnIndex("before_gst_amount")));
                        final_gst_amount = 0;
                        final_amount = Float.valueOf(cursor_total.getString(cursor_total.getColumnIndex("total_amount")));
                    }
                }
            }

            if (setting_gst.equals("YES")){
                mmOutputStream.write((padRight("Total Before Tax", margin_2_left)).getBytes("GB18030"));
                mmOutputStream.write((padLeft(String.format("%.2f", before_gst_amount), margin_2_right)).getBytes("GB18030"));
                mmOutputStream.write(("\n").getBytes("GB18030"));
                // In HEADER mode the tax label shows the configured rate and uses set_tax_name
                // when it is non-empty, for example "SST (6.0%)". Because String.valueOf is
                // applied to a float, the rate always shows a decimal.
                if (set_gst_computation.equals("HEADER")) {
                    if (set_tax_name.equals("")) {
                        mmOutputStream.write((padRight("Tax Amount (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left)).getBytes("GB18030"));
                    } else {
                        mmOutputStream.write((padRight(set_tax_name + " (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left)).getBytes("GB18030"));
                    }
                    mmOutputStream.write((padLeft(String.format("%.2f", final_gst_amount), margin_2_right)).getBytes("GB18030"));
                    mmOutputStream.write(("\n").getBytes("GB18030"));
                } else {
                    mmOutputStream.write((padRight("Tax Amount", margin_2_left)).getBytes("GB18030"));
                    mmOutputStream.write((padLeft(String.format("%.2f", final_gst_amount), margin_2_right)).getBytes("GB18030"));
                    mmOutputStream.write(("\n").getBytes("GB18030"));
                }
            }

            mmOutputStream.write((padRight("Total Amount", margin_2_left)).getBytes("GB18030"));
            mmOutputStream.write((padLeft(String.format("%.2f", final_amount), margin_2_right)).getBytes("GB18030"));
            mmOutputStream.write(("\n").getBytes("GB18030"));
            cursor_total.close();

            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1 when formatting; each field is
            // zero-padded to two digits and the time uses the 24-hour clock.
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);

            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", mon + 1 ) + "-" + String.format("%02d", dy) + " " ;
            this_time_stamp += String.format("%02d", hr + 0 ) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


            mmOutputStream.write(("\n").getBytes("GB18030"));
            mmOutputStream.write(("Printed on: " ).getBytes("GB18030"));
            mmOutputStream.write((this_time_stamp ).getBytes("GB18030"));
            mmOutputStream.write(("\n").getBytes("GB18030"));

            // The user's name line is printed only when active_user_full_name is non-empty.
            if (!active_user_full_name.equals("")){
                mmOutputStream.write((active_user_full_name ).getBytes("GB18030"));
                mmOutputStream.write(("\n").getBytes("GB18030"));
            }

            msg = "";
            // Builds one newline per configured feed, for example 3 gives "\n\n\n", so the cut
            // happens below the last printed line.
            for (int this_line_feed = 1; this_line_feed <= set_line_feed_before_cut; this_line_feed++){
                msg = msg + "\n";
            }
            // UTF-8 here gives the same newline bytes as GB18030.
            mmOutputStream.write(msg.getBytes("UTF-8"));

            if (setting_paper_cutting.equals("YES")){
                mmOutputStream.write(0x0);
                mmOutputStream.write(0x1D);  // GS V: cut paper
                mmOutputStream.write(0x56);
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x00);
            }

            // Flushing before close makes sure the buffered bytes, including the cut command,
            // reach the printer.
            mmOutputStream.flush();

            mmOutputStream.close();
            socket.close();


            Log.d("PJobOrderNetwork", "Socket Closed");
            send_result = "OK";
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            send_result = "Fail";
        } catch (SocketTimeoutException e) {
            // On a timeout the socket is closed, but response and send_result are left unchanged.
            if(socket != null && socket.isConnected()){
                try {
                    socket.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
            send_result = "Fail";
        } finally {
            // Runs on every path. Closing an already closed socket is allowed, so the repeated
            // close after success or timeout is harmless.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (send_result.equals("OK")){

        }
        Log.d("PJobOrderNetwork", "Done");

        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }


    }

    /**
     * Closes both databases; the isOpen checks make it safe to call after onPostExecute has
     * already closed them.
     */
    public void onDestroy(){

        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }
    }

    /**
     * Splits on single spaces and starts a new line when the characters since the last break, plus
     * the next word, would exceed width. For example, "Fried Rice Special" with width 10 gives
     * "Fried Rice" (5+4 fits as 9), then a break before "Special" because 10+7 is 17.
     */
    public static String wrapString(String s, String deliminator, int width) {
        int lastdelimPos = 0;
        String resultStr = "";
        for (String w : s.split(" ", -1)) {
            if( ( resultStr.length() - lastdelimPos + w.length() ) > width ) {
                resultStr += (deliminator + w);
                lastdelimPos = resultStr.length()+1;
            }else {
                resultStr += (resultStr.isEmpty() ? "" : " ") + w;
            }
        }
        return resultStr;
    }

    // same as wrapString, but measures widths in GB18030 bytes so double-width characters count twice
    public static String wrapString_Chinese(String s, String deliminator, int width) {
        int lastdelimPos = 0;
        byte[] gb18030Bytes = null;
        int w_str_length = 0;
        String resultStr = "";
        int resultStr_length = 0;
        for (String w : s.split(" ", -1)) {
            try {
                gb18030Bytes = w.getBytes("GB18030");
                // If encoding fails, the word's length keeps the value from the previous word.
                w_str_length = gb18030Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] resultStr_bytes = null;
            try {
                resultStr_bytes = resultStr.getBytes("GB18030");
                resultStr_length = resultStr_bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if( ( resultStr_length - lastdelimPos + w_str_length ) > width ) {
                resultStr += (deliminator + w);
                try {
                    resultStr_bytes = resultStr.getBytes("GB18030");
                    resultStr_length = resultStr_bytes.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The break position is stored as the result's byte length plus one, so the next
                // line is measured from there.
                lastdelimPos = resultStr_length+1;
            }else {
                resultStr += (resultStr.isEmpty() ? "" : " ") + w;
            }
        }
        return resultStr;
    }

    /**
     * Pads with spaces to n GB18030 bytes rather than n characters; for example, a name of two CJK
     * characters encodes to 4 bytes, so with n = 15 it gets 11 spaces. Strings already n bytes or
     * longer are returned unpadded and never cut.
     */
    public static String padRight_Chinese(String s, int n) {
        int s_length = 0 ;
        byte[] s_bytes = null;
        try {
            s_bytes = s.getBytes("GB18030");
            s_length = s_bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String pad = "";
        if (n-s_length > 0){
            pad = new String(new char[n-s_length]).replace("\0", " ");
        }
        return s +  pad;
    }

    /**
     * Left-justifies s in a field of n characters; for example, padRight("Order No:", 15) adds 6
     * spaces. n must be at least 1 or the format string is rejected.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters; for example, padLeft("Qty", 12) puts 9 spaces before
     * "Qty". Widths count chars, not encoded bytes.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
