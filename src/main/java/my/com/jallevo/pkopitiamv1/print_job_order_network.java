/*
 * Prints kitchen job-order slips for one order to a network printer over a raw TCP socket, and
 * runs as an AsyncTask. The constructor opens both app databases, then loads print settings from
 * t_setting and the target printer's IP and layout options from t_printer. doInBackground reads
 * the order header and its items from the transaction database and turns them into fixed-width
 * text with ESC/POS control bytes, encoded as GB18030. It writes one slip per pass on a single
 * socket, and if the socket or I/O fails it posts a notification with a Re-Print broadcast action.
 * onPostExecute closes both databases, so each instance serves one run, and set_old_table must be
 * called before execute for a table-change slip to show both tables.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The constructor fills the fields once and doInBackground then reads them on the worker thread.
 * The setting_* strings are compared against literals such as "YES", "ITEM", "BIG" and "58MM", and
 * any other value, including an empty default, takes the alternative branch.
 */
public class print_job_order_network extends AsyncTask<Void, Void, Void> {

    /**
     * Receives the exception text when the run ends in UnknownHostException or IOException; it is
     * never written to the printer.
     */
    String response = "";
    String data_to_send = "";
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Rebuilt on every slip pass just before the "Printed on:" line, in the form year-MM-dd
     * HH:mm:ss followed by a trailing space.
     */
    String this_time_stamp;
    /**
     * Set to true by each catch block; after the try, doInBackground builds the failure
     * notification only when it is true, using notify_message as the text.
     */
    boolean notify_print_failure = false;
    String notify_message = "";
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    /**
     * Only the exact value "58MM" selects the 32-column layout; this default and every other value
     * use the 42-column layout.
     */
    String setting_printer_size = "80MM";
    String setting_open_drawer = "YES";
    String setting_gst = "";
    /**
     * Number of "\n" characters written before the cut command on each slip; 0 or a negative value
     * writes none.
     */
    int set_line_feed_before_cut = 0;

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Order number used as the key into t_order_header and t_invoice_item; the failure
     * notification also parses it as an int.
     */
    String this_order_doc_no;
    String this_printer_code;
    /**
     * Picks the slip title: "RESEND", "CHANGE_TABLE" and "REJECTED" each get their own title, and
     * anything else prints plain "Job Order"; "REJECTED" also leaves out the item list and totals.
     */
    String this_send_status;
    /**
     * Comma-separated item ids, each optionally wrapped in single quotes; an empty string means
     * every non-rejected item of the order that is routed to this printer.
     */
    String this_selected_item_ids;


    String active_user_full_name = "";
    String active_user_name = "";

    String setting_company_name;
    String setting_company_address;
    String setting_document_title;
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String set_gst_computation;
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_show_unit_price = "";
    String setting_show_amount = "";
    String setting_show_total_amount = "";

    String this_printer_name;
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";
    /**
     * Loaded from prt_job_order_mode: "ITEM" prints a separate slip for each item, and any other
     * value, including the empty default when no printer row matches, prints one slip for the
     * whole order.
     */
    String setting_network_printer_mode = "";
    /**
     * "BIG" switches item rows, add-ons, instructions and remarks to the ESC ! 57 print mode and
     * the narrower margin_5_*_DS column widths.
     */
    String setting_network_printer_text_size = "";
    /**
     * When "YES", the block of add-ons, flavours, drinks and instructions under each item is
     * wrapped in the red and black colour commands.
     */
    String setting_red_word_addon = "";
    float set_gst_percentage = 0;
    String set_tax_name = "";

    /**
     * Copied from the printer IP once, in the constructor, so the socket goes to the address known
     * at construction time.
     */
    String dstAddress;
    int dstPort;
    /**
     * Becomes "OK" only after every slip is written and the socket closed without an exception;
     * the unknown-host and I/O handlers set it to "Fail".
     */
    String send_result;

    //Set Footer Note

    String setting_footer_note_job_order = "";

    /**
     * Output stream of the socket, shared by every slip pass; inside the print block a local
     * variable of the same name shadows it but holds the same stream.
     */
    OutputStream mmOutputStream;

    /**
     * When non-empty, the table line prints "New Table:" with the header's current table and "Old
     * Table:" with this value instead of a single "Table:" line.
     */
    String old_table_name = "";
    /**
     * Becomes "YES" when the order's t_table row has its service-charge flag set, and is never
     * reset afterwards. The totals block reads it to hide the service-charge line and to pick
     * which amount the final total is based on.
     */
    String off_header_service_charge_table = "";
    float set_service_charge_percentage = 0;

    /**
     * Must be called before the task is executed, because doInBackground reads old_table_name
     * while it prints the header.
     */
    public void set_old_table(String table_name) {

        old_table_name = table_name;
    }


    /**
     * Takes the order to print, the printer code that selects both the printer row and the item
     * routing, the send status that picks the title, and an optional item-id list. The constructor
     * queries the databases, so it runs on the calling thread before execute.
     */
    print_job_order_network(Context c, String order_doc_no, String printer_code, String send_status, String selected_item_ids) {
        this_context = c;
        this_order_doc_no = order_doc_no;
        this_printer_code = printer_code;
        this_send_status = send_status;
        this_selected_item_ids = selected_item_ids;

        // Both databases are opened here and stay open until onPostExecute or onDestroy closes
        // them.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", this_context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", this_context.MODE_PRIVATE, null);

        // Only the first t_setting row is read; if the table is empty every setting keeps its
        // field default and no printer row is loaded.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));


            setting_printer_selection_mode = cursor.getString(cursor.getColumnIndex("set_printer_mode_selection"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_network_printer_code = cursor.getString(cursor.getColumnIndex("set_network_printer_code"));
            set_line_feed_before_cut = cursor.getInt(cursor.getColumnIndex("set_line_feed_before_cut"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary = cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code = cursor.getString(cursor.getColumnIndex("set_job_order_show_product_code"));
            setting_show_product_barcode = cursor.getString(cursor.getColumnIndex("set_job_order_show_product_barcode"));
            setting_show_product_name = cursor.getString(cursor.getColumnIndex("set_job_order_show_product_name"));
            setting_show_unit_price = cursor.getString(cursor.getColumnIndex("set_job_order_show_unit_price"));
            setting_show_amount = cursor.getString(cursor.getColumnIndex("set_job_order_show_amount"));
            setting_show_total_amount = cursor.getString(cursor.getColumnIndex("set_job_order_show_total_amount"));


            setting_document_title = cursor.getString(cursor.getColumnIndex("set_document_title"));


            //Set the Footer Note

            setting_footer_note_job_order = cursor.getString(cursor.getColumnIndex("set_footer_note_job_order"));

            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
            set_tax_name = cursor.getString(cursor.getColumnIndex("set_tax_name"));

            set_service_charge_percentage = cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage")) + 0;

            Log.d("PJobOrderNetwork", "Printer Code:" + this_printer_code);

            // The printer lookup sits inside the settings branch, so an empty t_setting also
            // leaves the printer IP, name and mode unset.
            Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(this_printer_code)});
            if (c3 != null && c3.moveToFirst()) {
                this_printer_name = c3.getString(c3.getColumnIndex("prt_name"));
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                // If no t_printer row matches the code, this mode stays empty, and the print loop
                // then falls back to a single whole-order slip.
                setting_network_printer_mode = c3.getString(c3.getColumnIndex("prt_job_order_mode"));
                setting_network_printer_text_size = c3.getString(c3.getColumnIndex("prt_job_order_text_size"));
                setting_red_word_addon = c3.getString(c3.getColumnIndex("prt_red_word_addon"));

                Log.d("PJobOrderNetwork", "Printer IP Address:" + setting_network_printer_ip);
            }

            c3.close();
        }
        cursor.close();
        dstAddress = setting_network_printer_ip;
        Log.d("PJobOrderNetwork", "Printer IP Address2:" + dstAddress);
        // 9100 is the raw TCP port commonly used by network receipt printers; the bytes written to
        // it go straight to the printer as ESC/POS data.
        dstPort = 9100;
        send_result = "";

    }

    /**
     * Only logs; all formatting and network work happens in doInBackground.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PJobOrderNetwork", "PreExecute Start");

        Log.d("PJobOrderNetwork", "PreExecute Completed");
    }


    /**
     * Runs on the AsyncTask worker thread. It connects, decides how many slips to print, writes
     * each slip in full, and posts a notification if any step fails. It always returns null, and
     * its outcome reaches onPostExecute only through send_result.
     */
    @Override
    protected Void doInBackground(Void... arg0) {

        // Starts as null so that the finally block can tell whether a socket was ever created.
        Socket socket = null;

        Log.d("PJobOrderNetwork", "Connecting...");
        send_result = "";

        // order no followed by the printer code for each of the five printer columns
        String[] item_query_args = new String[]{String.valueOf(this_order_doc_no),
                String.valueOf(this_printer_code), String.valueOf(this_printer_code), String.valueOf(this_printer_code),
                String.valueOf(this_printer_code), String.valueOf(this_printer_code)};
        // the same arguments followed by each of the selected item ids
        String[] selected_item_ids = this_selected_item_ids.split(",");
        // Keeps the six fixed arguments and appends one slot per selected id, so the argument
        // count always matches the "?" placeholders. For example, "'12','15'" becomes the args
        // order, code×5, "12", "15" and the placeholders "?,?". An empty id list still splits into
        // one empty id, but that argument set is only used when the list is non-empty.
        String[] selected_item_query_args = Arrays.copyOf(item_query_args, item_query_args.length + selected_item_ids.length);
        StringBuilder selected_item_placeholders = new StringBuilder();
        for (int i = 0; i < selected_item_ids.length; i++) {
            // The single quotes are removed because the ids are bound as parameters rather than
            // pasted into the SQL text.
            selected_item_query_args[item_query_args.length + i] = unquote_item_id(selected_item_ids[i]);
            selected_item_placeholders.append(i == 0 ? "?" : ",?");
        }
        try {

            // This constructor resolves the host and connects at once; an unreachable printer
            // fails here with UnknownHostException or ConnectException, before any slip is
            // formatted.
            socket = new Socket(dstAddress, dstPort);

            socket.setSoTimeout(5000);

            Log.d("PJobOrderNetwork", "Socket Openned");
            mmOutputStream = socket.getOutputStream();
            // Each entry drives one full slip pass: the single marker "ALL" in whole-order mode,
            // or one ivi_id per matching item in ITEM mode.
            ArrayList<String> mylist = new ArrayList<String>();
            if (!setting_network_printer_mode.equals("ITEM")) {
                //Do All
                mylist.add("ALL");
            } else {

                Cursor cursor_get_doc_item;
                // An empty selection prints every non-rejected item whose five printer columns
                // contain this printer code; otherwise only the listed ids that also meet those
                // conditions are printed.
                if (this_selected_item_ids.equals("")) {
                    cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item " +
                            "   where ivi_order_no= ?  " +
                            " and not ivi_status = 'REJECTED' and (" +
                            "   ivi_printer1 = ?" +
                            "       or ivi_printer2 = ?" +
                            "       or ivi_printer3 = ?" +
                            "       or ivi_printer4 = ?" +
                            "       or ivi_printer5 = ?" +
                            "     ) " +
                            " ;", item_query_args);
                } else {
                    cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item " +
                            "   where ivi_order_no= ?  " +
                            " and not ivi_status = 'REJECTED' and (" +
                            "   ivi_printer1 = ?" +
                            "       or ivi_printer2 = ?" +
                            "       or ivi_printer3 = ?" +
                            "       or ivi_printer4 = ?" +
                            "       or ivi_printer5 = ?" +
                            "     )  and ivi_id in (" + selected_item_placeholders + ") " +
                            " ;", selected_item_query_args);
                }

                cursor_get_doc_item.moveToFirst();
                if (cursor_get_doc_item != null && cursor_get_doc_item.getCount() > 0) {
                    do {
                        // The id is kept as a string and later bound as the single id in the
                        // per-pass item query.
                        mylist.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")));
                    } while (cursor_get_doc_item.moveToNext());
                }
                cursor_get_doc_item.close();
            }

            // Every pass writes a complete slip, with header, items, footer, timestamp, feed lines
            // and an optional cut, then flushes; the socket stays open between passes and is
            // closed once after the loop.
            for (String value_ivi : mylist) {
                Log.d("JobOrderMode", "List: " + value_ivi);

                Log.d("PJobOrderNetwork", "Connected");

                int margin_1_left, margin_1_right;
                int margin_2_left, margin_2_right;
                int margin_3_left, margin_3_center, margin_3_right;
                int margin_3a_left = 0, margin_3a_center_left = 0, margin_3a_center_right = 0, margin_3a_right = 0;
                int margin_4_left, margin_4_center, margin_4_right;
                int margin_5_left, margin_5_right, margin_5_left_DS, margin_5_right_DS;
                String separator_line;

                // Column widths are in character cells and each layout adds up to the separator
                // length. For 58MM, 15+17, 20+12, 12+10+10, 5+5+22 and 25+7 all make 32; for 80MM
                // the same groups make 42.
                if (setting_printer_size.equals("58MM")) {
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_2_left = 20;
                    margin_2_right = 12;
                    margin_3_left = 12;
                    margin_3_center = 10;
                    margin_3_right = 10;

                    margin_4_left = 5;
                    margin_4_center = 5;
                    margin_4_right = 22;
                    margin_5_left = 25;
                    margin_5_right = 7;
                    // The DS widths are used while ESC ! 57 is active: 14+5=19 cells on 58MM and
                    // 21+7=28 on 80MM.
                    margin_5_left_DS = (margin_5_left - 11);
                    margin_5_right_DS = (margin_5_right - 2);
                    separator_line = "--------------------------------";
                } else {
                    margin_1_left = 15;
                    margin_1_right = 27;
                    margin_2_left = 20;
                    margin_2_right = 22;
                    margin_3_left = 15;
                    margin_3_center = 12;
                    margin_3_right = 15;

                    //Middle Case

                    margin_3a_left = margin_3_left;
                    // The four-column price layout gives 15+10+7+10=42 cells. These widths stay 0
                    // in the 58MM branch and are only read in the 80MM branches.
                    margin_3a_center_left = (margin_3_center - 2);
                    margin_3a_center_right = (margin_3_center - 5);
                    margin_3a_right = (margin_3_center - 2);

                    margin_4_left = 5;
                    margin_4_center = 5;
                    margin_4_right = 32;

                    margin_5_left = 32;
                    margin_5_right = 10;
                    margin_5_left_DS = (margin_5_left - 11);
                    margin_5_right_DS = (margin_5_right - 3);
                    separator_line = "------------------------------------------";
                }


                // The order header is queried again on each pass; a missing header writes nothing
                // but still ends in the footer, timestamp and cut.
                Cursor cursor_get_doc = tranDB.rawQuery("select * from t_order_header " +
                        "   where orh_doc_no= ? ;", new String[]{String.valueOf(this_order_doc_no)});
                // Second byte of every ESC ! command below; each switch to mode 57 or 24 is later
                // followed by ESC ! 0, which returns to the default mode.
                String s = "!";

                if (cursor_get_doc != null) {
                    if (cursor_get_doc.moveToFirst()) {
                        Cursor cursor_get_doc_item;
                        OutputStream mmOutputStream = this.mmOutputStream;
                        // Centres the text and switches to mode 57 for the priority banner and
                        // title; the ESC ! 0 after the title ends that mode.
                        mmOutputStream.write(27); // ESC
                        mmOutputStream.write("a".getBytes("GB18030")); // text align
                        mmOutputStream.write(1); // LEFT  0, CENTER 1, RIGHT 2, default LEFT
                        mmOutputStream.write(27);
                        mmOutputStream.write(s.getBytes("GB18030"));
                        mmOutputStream.write(57);


                        //Set Priority
                        if (cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_priority")).equals("YES")) {
                            mmOutputStream.write("<<< Priority >>>".getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        if (this_send_status.equals("RESEND")) {
                            mmOutputStream.write("Job Order(Resend)".getBytes("GB18030"));
                        } else if (this_send_status.equals("CHANGE_TABLE")) {
                            mmOutputStream.write("Job Order(Change Table)".getBytes("GB18030"));
                        } else if (this_send_status.equals("REJECTED")) {
                            mmOutputStream.write("Cancel Order".getBytes("GB18030"));
                        } else {
                            mmOutputStream.write("Job Order".getBytes("GB18030"));
                        }

                        // Returns to the default mode and leaves a blank line between the title
                        // and the table line.
                        mmOutputStream.write(27);
                        mmOutputStream.write(s.getBytes("GB18030"));
                        mmOutputStream.write(0);
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // The alignment is set to left and then straight to centre, so the table
                        // line prints centred in mode 57.
                        mmOutputStream.write(27); // ESC
                        mmOutputStream.write("a".getBytes("GB18030")); // text align
                        mmOutputStream.write(0); // LEFT  0, CENTER 1, RIGHT 2, default LEFT
                        mmOutputStream.write(27); // ESC
                        mmOutputStream.write("a".getBytes("GB18030")); // text align
                        mmOutputStream.write(1); // LEFT  0, CENTER 1, RIGHT 2, default LEFT
                        mmOutputStream.write(27);
                        mmOutputStream.write(s.getBytes("GB18030"));
                        mmOutputStream.write(57);

                        // The old table name comes only from set_old_table; the new name is
                        // whatever the header holds now.
                        if (!old_table_name.equals("")) {
                            mmOutputStream.write(("New Table: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table"))).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write(("Old Table: " + old_table_name).getBytes("GB18030"));

                        } else {
                            mmOutputStream.write(("Table: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table"))).getBytes("GB18030"));
                        }


                        mmOutputStream.write(27);
                        mmOutputStream.write(s.getBytes("GB18030"));
                        mmOutputStream.write(0);
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // Left alignment is restored for the labelled rows and item columns that
                        // follow.
                        mmOutputStream.write(27); // ESC
                        mmOutputStream.write("a".getBytes("GB18030")); // text align
                        mmOutputStream.write(0); // LEFT  0, CENTER 1, RIGHT 2, default LEFT


                        // Looks up the table by the name stored on the order; each matching row
                        // prints a "No. of Pax" line, and no match prints none.
                        Cursor cursor_get_table = posDB.rawQuery("select * from t_table where tbl_name = ?", new String[]{String.valueOf(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table")))});
                        if (cursor_get_table != null && cursor_get_table.getCount() > 0) {
                            cursor_get_table.moveToFirst();
                            if (cursor_get_table != null) {
                                do {
                                    mmOutputStream.write((padRight("No. of Pax", margin_1_left)).getBytes("GB18030"));
                                    mmOutputStream.write((padRight(": " + cursor_get_table.getString(cursor_get_table.getColumnIndex("tbl_no_of_pax")), margin_1_right)).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                    // A flag on any matching row sets the field to "YES", and it
                                    // keeps that value for the rest of the run.
                                    if (cursor_get_table.getString(cursor_get_table.getColumnIndex("tbl_off_header_service_charge")).equals("YES")) {
                                        off_header_service_charge_table = "YES";
                                    }
                                } while (cursor_get_table.moveToNext());
                            }
                        }
                        cursor_get_table.close();
                        mmOutputStream.write((padRight("Printer", margin_1_left)).getBytes("GB18030"));
                        mmOutputStream.write((padRight(": " + this_printer_name, margin_1_right)).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write((padRight("Order No.", margin_1_left)).getBytes("GB18030"));
                        // The order number and order date share one value cell, e.g. ": 1024
                        // (date)" padded to margin_1_right.
                        mmOutputStream.write((padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_doc_no")) + " (" + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_date")) + ")", margin_1_right)).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        // A cancellation slip stops after the order-number line; it gets no column
                        // headings, items or totals.
                        if (!this_send_status.equals("REJECTED")) {

                            mmOutputStream.write(separator_line.getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));


                            // Each heading variant uses the same widths as the matching item-row
                            // variant further down, so the headings line up over the values: BIG,
                            // then 58MM with or without amount, then 80MM with any mix of unit
                            // price and amount.
                            if (setting_network_printer_text_size.equals("BIG")) {
                                mmOutputStream.write((padRight("Product", margin_5_left)).getBytes("GB18030"));
                                mmOutputStream.write((padLeft("Qty", margin_5_right)).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                            } else if (setting_printer_size.equals("58MM")) {
                                if (setting_show_amount.equals("YES")) {
                                    mmOutputStream.write((padRight("Product", margin_3_left)).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft("Qty", margin_3_center)).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft("Amt", margin_3_right)).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                } else {

                                    mmOutputStream.write((padRight("Product", margin_5_left)).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft("Qty", margin_5_right)).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                            } else {
                                if (this.setting_show_unit_price.equals("YES")) {
                                    if (setting_show_amount.equals("YES")) {
                                        mmOutputStream.write((padRight("Product", margin_3a_left)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Price", margin_3a_center_left)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Qty", margin_3a_center_right)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Amt", margin_3a_right)).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    } else {

                                        mmOutputStream.write((padRight("Product", margin_3_left)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Price", margin_3_center)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Qty", margin_3_right)).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                } else {

                                    if (setting_show_amount.equals("YES")) {
                                        mmOutputStream.write((padRight("Product", margin_3_left)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Qty", margin_3_center)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Amt", margin_3_right)).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    } else {
                                        mmOutputStream.write((padRight("Product", margin_5_left)).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft("Qty", margin_5_right)).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                }
                            }

                            mmOutputStream.write(separator_line.getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            // Sum of ivi_total_amount over the items printed on this slip; only
                            // whole-order slips print it.
                            double this_job_order_amount = 0;
                            // In ITEM mode each pass re-reads just its own item, and still applies
                            // the printer and status filters.
                            if (setting_network_printer_mode.equals("ITEM")) {
                                cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item " +
                                        "   where ivi_order_no= ?  " +
                                        " and not ivi_status = 'REJECTED' and (" +
                                        "   ivi_printer1 = ?" +
                                        "       or ivi_printer2 = ?" +
                                        "       or ivi_printer3 = ?" +
                                        "       or ivi_printer4 = ?" +
                                        "       or ivi_printer5 = ?" +
                                        "     )  and ivi_id = ? " +
                                        " ;", new String[]{String.valueOf(this_order_doc_no),
                                        String.valueOf(this_printer_code), String.valueOf(this_printer_code), String.valueOf(this_printer_code),
                                        String.valueOf(this_printer_code), String.valueOf(this_printer_code), String.valueOf(value_ivi)});
                            } else {
                                // Whole-order mode reuses the same two query forms and argument
                                // arrays built before the socket opened.
                                if (this_selected_item_ids.equals("")) {
                                    cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item " +
                                            "   where ivi_order_no= ?  " +
                                            " and not ivi_status = 'REJECTED' and (" +
                                            "   ivi_printer1 = ?" +
                                            "       or ivi_printer2 = ?" +
                                            "       or ivi_printer3 = ?" +
                                            "       or ivi_printer4 = ?" +
                                            "       or ivi_printer5 = ?" +
                                            "     ) " +
                                            " ;", item_query_args);
                                } else {
                                    cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item " +
                                            "   where ivi_order_no= ?  " +
                                            " and not ivi_status = 'REJECTED' and (" +
                                            "   ivi_printer1 = ?" +
                                            "       or ivi_printer2 = ?" +
                                            "       or ivi_printer3 = ?" +
                                            "       or ivi_printer4 = ?" +
                                            "       or ivi_printer5 = ?" +
                                            "     )  and ivi_id in (" + selected_item_placeholders + ") " +
                                            " ;", selected_item_query_args);
                                }
                            }

                            // Each row becomes a name block, an optional GST line, its modifiers,
                            // an optional remark and a separator.
                            cursor_get_doc_item.moveToFirst();
                            if (cursor_get_doc_item != null && cursor_get_doc_item.getCount() > 0) {
                                do {
                                    // Builds the name block from the flags. With code "A12", name
                                    // "Nasi Lemak" and an empty description, the text is "A12
                                    // \nNasi Lemak\n", which later prints as an "A12" row followed
                                    // by a "Nasi Lemak" row.
                                    String product_name_full = "";
                                    if (setting_show_product_code.equals("YES")) {
                                        product_name_full = product_name_full + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_code")) + " ";
                                    }
                                    if (setting_show_product_barcode.equals("YES")) {
                                    }
                                    if (setting_show_product_name.equals("YES")) {
                                        if (!product_name_full.equals("")) {
                                            product_name_full = product_name_full + "\n";
                                        }
                                        product_name_full = product_name_full + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_name")) + "\n";
                                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_description")).equals("")) {
                                            product_name_full = product_name_full + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_description")) + "\n";
                                        }
                                    }
                                    // A dash is used when neither the code nor the name is shown,
                                    // so every item still gets one printed row to carry its
                                    // quantity.
                                    if (product_name_full.equals("")) {
                                        product_name_full = "-";
                                    }
                                    // The name is wrapped to the same width as the column it will
                                    // be padded into, so that the right-hand columns stay aligned.
                                    if (setting_network_printer_text_size.equals("BIG")) {

                                        product_name_full = wrapString_Chinese(product_name_full, "\n", margin_5_left_DS);
                                    } else if (setting_printer_size.equals("58MM")) {

                                        if (setting_show_amount.equals("YES")) {
                                            product_name_full = wrapString_Chinese(product_name_full, "\n", margin_3_left);
                                        } else {

                                            product_name_full = wrapString_Chinese(product_name_full, "\n", margin_5_left);
                                        }
                                    } else {
                                        if (this.setting_show_unit_price.equals("YES")) {

                                            if (setting_show_amount.equals("YES")) {
                                                product_name_full = wrapString_Chinese(product_name_full, "\n", margin_3a_left);
                                            } else {

                                                product_name_full = wrapString_Chinese(product_name_full, "\n", margin_3_left);
                                            }
                                        } else {
                                            if (setting_show_amount.equals("YES")) {
                                                product_name_full = wrapString_Chinese(product_name_full, "\n", margin_3_left);
                                            } else {

                                                product_name_full = wrapString_Chinese(product_name_full, "\n", margin_5_left);
                                            }
                                        }
                                    }


                                    // Splits on the newlines added by the name builder and by the
                                    // wrapper; the pieces become the printed name rows.
                                    String[] product_array = product_name_full.split("\\n");

                                    // In BIG mode every name row is printed in mode 57 with the DS
                                    // widths, and the price and amount follow on separate
                                    // default-mode lines.
                                    if (setting_network_printer_text_size.equals("BIG")) {


                                        mmOutputStream.write(27); // ESC
                                        mmOutputStream.write(s.getBytes("GB18030"));
                                        mmOutputStream.write(57);
                                        // Makes sure the quantity goes only on the first non-empty
                                        // name row; the rows after it carry the name alone.
                                        boolean right_side_printed = false;
                                        for (int i = 0; i < product_array.length; i++) {
                                            // Pieces that are empty after trimming are skipped, so
                                            // a trailing newline or an empty description adds no
                                            // blank row.
                                            product_array[i] = product_array[i].trim();
                                            if (product_array[i].equals("")) {

                                            } else {
                                                mmOutputStream.write((padRight_Chinese(product_array[i], margin_5_left_DS)).getBytes("GB18030"));
                                                if (right_side_printed == false) {
                                                    right_side_printed = true;
                                                    // The quantity cell is quantity, a space and the
                                                    // unit, right-aligned, e.g. "2 PCS" padded to 5
                                                    // cells on 58MM or 7 cells on 80MM.
                                                    mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_5_right_DS)).getBytes("GB18030"));
                                                }
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            }
                                        }

                                        mmOutputStream.write(27);
                                        mmOutputStream.write(s.getBytes("GB18030"));
                                        mmOutputStream.write(0);

                                        // Both values are formatted to two decimals and printed on
                                        // their own labelled lines after mode 57 has been reset.
                                        if (this.setting_show_unit_price.equals("YES")) {
                                            mmOutputStream.write("Unit Price: ".getBytes("GB18030"));
                                            mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                        if (setting_show_amount.equals("YES")) {
                                            mmOutputStream.write("Amount: ".getBytes("GB18030"));
                                            mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }


                                    } else {

                                        // The default-size branch chooses the same layout as the
                                        // column headings and pads each value to that column's
                                        // width.
                                        boolean right_side_printed = false;
                                        for (int i = 0; i < product_array.length; i++) {
                                            product_array[i] = product_array[i].trim();
                                            if (product_array[i].equals("")) {

                                            } else {
                                                if (setting_printer_size.equals("58MM")) {

                                                    if (setting_show_amount.equals("YES")) {
                                                        mmOutputStream.write((padRight_Chinese(product_array[i], margin_3_left)).getBytes("GB18030"));
                                                        if (right_side_printed == false) {
                                                            right_side_printed = true;
                                                            mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center)).getBytes("GB18030"));
                                                            mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right)).getBytes("GB18030"));
                                                        }
                                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                                    } else {


                                                        mmOutputStream.write((padRight_Chinese(product_array[i], margin_5_left)).getBytes("GB18030"));
                                                        if (right_side_printed == false) {
                                                            right_side_printed = true;
                                                            mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_5_right)).getBytes("GB18030"));
                                                        }
                                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                                    }
                                                } else {
                                                    if (this.setting_show_unit_price.equals("YES")) {

                                                        if (setting_show_amount.equals("YES")) {
                                                            mmOutputStream.write((padRight_Chinese(product_array[i], margin_3a_left)).getBytes("GB18030"));
                                                            if (right_side_printed == false) {
                                                                right_side_printed = true;
                                                                // A four-column row on 80MM: name in 15 cells, price
                                                                // in 10, quantity in 7 and amount in 10, e.g. "Nasi
                                                                // Lemak" with 5.50, "2 PCS" and 11.00.
                                                                mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))), margin_3a_center_left)).getBytes("GB18030"));
                                                                mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3a_center_right)).getBytes("GB18030"));
                                                                mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3a_right)).getBytes("GB18030"));
                                                            }
                                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                                        } else {


                                                            mmOutputStream.write((padRight_Chinese(product_array[i], margin_3_left)).getBytes("GB18030"));
                                                            if (right_side_printed == false) {
                                                                right_side_printed = true;
                                                                mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))), margin_3_center)).getBytes("GB18030"));
                                                                mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_right)).getBytes("GB18030"));
                                                            }
                                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                                        }
                                                    } else {


                                                        if (setting_show_amount.equals("YES")) {
                                                            mmOutputStream.write((padRight_Chinese(product_array[i], margin_3_left)).getBytes("GB18030"));
                                                            if (right_side_printed == false) {
                                                                right_side_printed = true;
                                                                mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center)).getBytes("GB18030"));
                                                                mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right)).getBytes("GB18030"));
                                                            }
                                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                                        } else {

                                                            mmOutputStream.write((padRight_Chinese(product_array[i], margin_5_left)).getBytes("GB18030"));
                                                            if (right_side_printed == false) {
                                                                right_side_printed = true;
                                                                mmOutputStream.write((padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_5_right)).getBytes("GB18030"));
                                                            }
                                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                                        }
                                                    }
                                                }

                                            }

                                        }

                                        // 58MM has no price column, so the unit price goes on its own line
                                        if (setting_printer_size.equals("58MM")) {
                                            if (this.setting_show_unit_price.equals("YES")) {
                                                mmOutputStream.write("Unit Price: ".getBytes("GB18030"));
                                                mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))).getBytes("GB18030"));
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            }
                                        }
                                    }


                                    // A per-item GST line appears only when GST is on, computation
                                    // is not "HEADER" and the item's code is not "-"; header-level
                                    // tax appears in the totals instead.
                                    if (setting_gst.equals("YES")) {
                                        if (set_gst_computation.equals("HEADER")) {

                                        } else {

                                            if (cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_code")).equals("-")) {

                                            } else {
                                                mmOutputStream.write((padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_code")), margin_4_left)).getBytes("GB18030"));
                                                mmOutputStream.write((padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_percentage")) + "%", margin_4_center)).getBytes("GB18030"));
                                                mmOutputStream.write((padRight(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_gst_amount"))), margin_4_right)).getBytes("GB18030"));
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            }
                                        }
                                    }

                                    // Red starts here, before the add-on query, so every add-on,
                                    // flavour, drink and instruction line prints in red until the
                                    // reset below.
                                    if (setting_red_word_addon.equals("YES")) {
                                        mmOutputStream.write(27); // ESC
                                        mmOutputStream.write("r".getBytes("GB18030")); // print colour
                                        mmOutputStream.write(1); // red
                                    }

                                    // Add-ons are linked through ivd_ivi_id and printed with a "*"
                                    // prefix, the name on the left and the quantity and unit on
                                    // the right; a non-empty description gets its own line.
                                    Cursor cursor_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                            "   where ivd_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                    if (cursor_get_addon != null && cursor_get_addon.getCount() > 0) {
                                        cursor_get_addon.moveToFirst();
                                        if (cursor_get_addon != null) {
                                            do {
                                                // In BIG mode each add-on is put into mode 57 and
                                                // back to the default mode, so the following lines
                                                // return to normal size.
                                                if (setting_network_printer_text_size.equals("BIG")) {
                                                    mmOutputStream.write(27); // ESC
                                                    mmOutputStream.write(s.getBytes("GB18030"));
                                                    mmOutputStream.write(57);

                                                    mmOutputStream.write((padRight_Chinese("*" + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")), margin_5_left_DS)).getBytes("GB18030"));
                                                    mmOutputStream.write((padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), margin_5_right_DS)).getBytes("GB18030"));
                                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                                    if (!cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description")).equals("")) {
                                                        mmOutputStream.write((cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description"))).getBytes("GB18030"));
                                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                                    }
                                                    mmOutputStream.write(27);
                                                    mmOutputStream.write(s.getBytes("GB18030"));
                                                    mmOutputStream.write(0);
                                                } else {
                                                    mmOutputStream.write((padRight_Chinese("*" + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")), margin_3_left)).getBytes("GB18030"));
                                                    mmOutputStream.write((padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), margin_3_center)).getBytes("GB18030"));
                                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                                    if (!cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description")).equals("")) {
                                                        mmOutputStream.write((cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description"))).getBytes("GB18030"));
                                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                                    }
                                                }
                                            } while (cursor_get_addon.moveToNext());
                                        }
                                    }
                                    cursor_get_addon.close();

                                    // Flavours always use the margin_3 widths, even in BIG mode,
                                    // and have no description line.
                                    Cursor cursor_get_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                                            "   where ivf_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                    if (cursor_get_flavor != null && cursor_get_flavor.getCount() > 0) {
                                        cursor_get_flavor.moveToFirst();
                                        if (cursor_get_flavor != null) {
                                            do {
                                                mmOutputStream.write((padRight_Chinese("*" + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_flavor_name")), margin_3_left)).getBytes("GB18030"));
                                                mmOutputStream.write((padLeft(cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_quantity")) + " " + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_uom")), margin_3_center)).getBytes("GB18030"));
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            } while (cursor_get_flavor.moveToNext());
                                        }
                                    }
                                    cursor_get_flavor.close();

                                    // Drinks follow the same layout as flavours: a "*" name padded
                                    // to margin_3_left, then the quantity and unit.
                                    Cursor cursor_get_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                                            "   where ivk_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                    if (cursor_get_drink != null && cursor_get_drink.getCount() > 0) {
                                        cursor_get_drink.moveToFirst();
                                        if (cursor_get_drink != null) {
                                            do {
                                                mmOutputStream.write((padRight_Chinese("*" + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_drink_name")), margin_3_left)).getBytes("GB18030"));
                                                mmOutputStream.write((padLeft(cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_quantity")) + " " + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_uom")), margin_3_center)).getBytes("GB18030"));
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            } while (cursor_get_drink.moveToNext());
                                        }
                                    }
                                    cursor_get_drink.close();

                                    // Instructions print only a "*" name and an optional
                                    // description; they have no quantity column.
                                    Cursor cursor_get_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction " +
                                            "   where ivt_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                    if (cursor_get_instruction != null && cursor_get_instruction.getCount() > 0) {
                                        cursor_get_instruction.moveToFirst();
                                        if (cursor_get_instruction != null) {
                                            do {
                                                if (setting_network_printer_text_size.equals("BIG")) {

                                                    mmOutputStream.write(27); // ESC
                                                    mmOutputStream.write(s.getBytes("GB18030"));
                                                    mmOutputStream.write(57);
                                                    mmOutputStream.write((padRight_Chinese("*" + cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")), margin_5_left_DS)).getBytes("GB18030"));
                                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                                    if (!cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description")).equals("")) {
                                                        mmOutputStream.write((cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description"))).getBytes("GB18030"));
                                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                                    }
                                                    mmOutputStream.write(27);
                                                    mmOutputStream.write(s.getBytes("GB18030"));
                                                    mmOutputStream.write(0);
                                                } else {

                                                    mmOutputStream.write((padRight_Chinese("*" + cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")), margin_3_left)).getBytes("GB18030"));
                                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                                    if (!cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description")).equals("")) {
                                                        mmOutputStream.write((cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description"))).getBytes("GB18030"));
                                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                                    }
                                                }


                                            } while (cursor_get_instruction.moveToNext());
                                        }
                                    }
                                    cursor_get_instruction.close();


                                    // Black is set again before the remark and separator, so that
                                    // colour does not carry over to the next item or to the
                                    // totals.
                                    if (setting_red_word_addon.equals("YES")) {
                                        mmOutputStream.write(27); // ESC
                                        mmOutputStream.write("r".getBytes("GB18030")); // print colour
                                        mmOutputStream.write(0); // black
                                    }

                                    // The remark is printed as it is, without wrapping; the ESC !
                                    // 0 after it runs whatever the text size.
                                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_order_remark")).equals("")) {

                                        if (setting_network_printer_text_size.equals("BIG")) {
                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(57);
                                        }
                                        mmOutputStream.write((cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_order_remark"))).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                        mmOutputStream.write(27);
                                        mmOutputStream.write(s.getBytes("GB18030"));
                                        mmOutputStream.write(0);
                                    }
                                    // The total is read with getDouble here, while the printed
                                    // item amounts use getFloat; only this sum feeds the "Job
                                    // Order Amount" line.
                                    this_job_order_amount += cursor_get_doc_item.getDouble(cursor_get_doc_item.getColumnIndex("ivi_total_amount"));
                                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                } while (cursor_get_doc_item.moveToNext());
                            }
                            cursor_get_doc_item.close();

                            // Only whole-order slips get totals, and only when
                            // setting_show_total_amount is "YES".
                            if (!setting_network_printer_mode.equals("ITEM")) {

                                if (setting_show_total_amount.equals("YES")) {
                                    mmOutputStream.write(padRight("Job Order Amount", margin_2_left).getBytes("GB18030"));
                                    mmOutputStream.write((padLeft(String.format("%.2f", this_job_order_amount), margin_2_right)).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                    // With GST on, the totals show the header's total before tax
                                    // and its tax amount, and the tax is added to the running
                                    // amount.
                                    if (setting_gst.equals("YES")) {
                                        mmOutputStream.write(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                                        mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_before_gst"))), margin_2_right)).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                        if (set_gst_computation.equals("HEADER")) {

                                            // With a 6 percent rate and no tax name, the label
                                            // reads "Tax Amount (6.0%)", because String.valueOf on
                                            // a float keeps the ".0".
                                            if (set_tax_name.equals("")) {
                                                mmOutputStream.write(padRight("Tax Amount" + " " + "(" + String.valueOf(set_gst_percentage) + "%" + ")", margin_2_left).getBytes("GB18030"));
                                            } else {
                                                mmOutputStream.write(padRight(set_tax_name + " " + "(" + String.valueOf(set_gst_percentage) + "%" + ")", margin_2_left).getBytes("GB18030"));
                                            }
                                            mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"))), margin_2_right)).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));

                                            // The service-charge line is left out for a table
                                            // whose service-charge flag is "YES".
                                            if (off_header_service_charge_table.equals("YES")) {

                                            } else {

                                                mmOutputStream.write(padRight("Service Charge" + "(" + String.valueOf(set_service_charge_percentage) + "%" + ")", margin_5_left).getBytes("GB18030"));
                                                mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_service_charge_total"))), margin_5_right)).getBytes("GB18030"));
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            }

                                            // In both branches the order's tax amount is added to
                                            // the job amount, so the total that follows includes
                                            // tax.
                                            if (off_header_service_charge_table.equals("YES")) {
                                                this_job_order_amount = this_job_order_amount + cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"));
                                            } else {
                                                this_job_order_amount = this_job_order_amount + cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"));
                                            }

                                        } else {
                                            // With item-level GST the line has no rate, because
                                            // each item has already printed its own rate.
                                            mmOutputStream.write(padRight("Tax Amount", margin_2_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"))), margin_2_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            if (off_header_service_charge_table.equals("YES")) {
                                                this_job_order_amount = this_job_order_amount + cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"));
                                            } else {
                                                this_job_order_amount = this_job_order_amount + cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"));
                                            }
                                        }
                                    } else {

                                        // Without GST, service charge appears only when the header
                                        // amount is above zero and the table is not flagged.
                                        if (cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_service_charge_total")) > 0 && !off_header_service_charge_table.equals("YES")) {
                                            mmOutputStream.write(padRight("Service Charge" + "(" + String.valueOf(set_service_charge_percentage) + "%" + ")", margin_5_left).getBytes("GB18030"));
                                            mmOutputStream.write((padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_service_charge_total"))), margin_5_right)).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                    }


                                    // For a flagged table the final total comes from the summed
                                    // job amount; otherwise it comes from the header's
                                    // orh_total_amount.
                                    if (off_header_service_charge_table.equals("YES")) {

                                        // round to the nearest 0.05
                                        double final_amount_rounded1 = (double) Math.round(this_job_order_amount * 20) / 20;
                                        // With a job amount of 12.33, 12.33×20=246.6 rounds to
                                        // 247, which gives 12.35, and the rounding is
                                        // (12.35−12.33)=0.02 after rounding to cents.
                                        double total_rounding = (double) Math.round((final_amount_rounded1 - this_job_order_amount) * 100) / 100;
                                        // A non-zero rounding prints the unrounded total, the
                                        // rounding and the rounded total; a zero rounding prints
                                        // only the total.
                                        if (total_rounding > 0 || total_rounding < 0) {
                                            mmOutputStream.write(padRight("Total Order Amount", margin_2_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", this_job_order_amount), margin_2_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            mmOutputStream.write(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", total_rounding), margin_2_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));

                                            // The flagged total is printed in mode 57, using the
                                            // narrower DS widths.
                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(57);
                                            mmOutputStream.write(padRight("Total", margin_5_left_DS).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", final_amount_rounded1), margin_5_right_DS).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(0);
                                        } else {

                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(57);
                                            mmOutputStream.write(padRight("Total", margin_5_left_DS).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", this_job_order_amount), margin_5_right_DS).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(0);
                                        }
                                    } else {


                                        double total_rounding = 0;
                                        // Uses the same 0.05 rounding on the header total; 12.30
                                        // gives 246/20=12.30 and a rounding of 0, so only the
                                        // total line is printed.
                                        double final_amount_rounded = (double) Math.round(cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount")) * 20) / 20;
                                        total_rounding = (double) Math.round((final_amount_rounded - cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount"))) * 100) / 100;
                                        if (total_rounding > 0 || total_rounding < 0) {
                                            mmOutputStream.write(padRight("Total Order Amount", margin_2_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount"))), margin_2_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            mmOutputStream.write(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", total_rounding), margin_2_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));

                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            // This branch prints the total in mode 24 with the
                                            // full margin_5 widths, not the DS widths used for
                                            // flagged tables.
                                            mmOutputStream.write(24);
                                            mmOutputStream.write(padRight("Total", margin_5_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", final_amount_rounded), margin_5_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(0);
                                        } else {

                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(24);

                                            mmOutputStream.write(padRight("Total", margin_5_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount"))), margin_5_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                            mmOutputStream.write(27);
                                            mmOutputStream.write(s.getBytes("GB18030"));
                                            mmOutputStream.write(0);
                                        }
                                    }
                                }
                            }


                        }
                    }
                }
                // The footer, timestamp and cut below are printed on every pass, even when no
                // header was found.
                cursor_get_doc.close();
                // The footer note is centred, and the alignment goes back to left afterwards so
                // the timestamp prints left-aligned.
                if (!setting_footer_note_job_order.equals("")) {
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(27);
                    mmOutputStream.write("a".getBytes("GB18030")); // text align
                    mmOutputStream.write(1); // LEFT  0, CENTER 1, RIGHT 2, default LEFT
                    mmOutputStream.write(this.setting_footer_note_job_order.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(27);
                    mmOutputStream.write("a".getBytes("GB18030")); // text align
                    mmOutputStream.write(0); // LEFT  0, CENTER 1, RIGHT 2, default LEFT
                }
                Calendar c = Calendar.getInstance();
                this.yr = c.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so the timestamp adds 1; March gives 2, which
                // prints as "03".
                this.mon = c.get(Calendar.MONTH);
                this.dy = c.get(Calendar.DAY_OF_MONTH);
                this.hr = c.get(Calendar.HOUR_OF_DAY);
                this.min = c.get(Calendar.MINUTE);
                this.sec = c.get(Calendar.SECOND);
                this.this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                this.this_time_stamp = this.this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Printed only when non-empty; this class never assigns it, so it stays empty
                // unless set from outside the class.
                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Builds the feed before the cut; a setting of 3 gives "\n\n\n".
                msg = "";
                for (int lf = 1; lf <= set_line_feed_before_cut; lf++) {
                    msg = msg + "\n";
                }

                // The newline byte is the same in UTF-8 and GB18030, so mixing the two encodings
                // here does not change the output.
                mmOutputStream.write(msg.getBytes("UTF-8"));
                // GS V: cut the paper
                if (setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(1);
                    mmOutputStream.write(0x0);
                }


                // Flushing on each pass pushes that slip out before the next one begins.
                mmOutputStream.flush();
            }
            mmOutputStream.close();
            socket.close();

            Log.d("PJobOrderNetwork", "Socket Closed");
            // Reached only after every pass has finished and the stream and socket have closed
            // without an exception.
            send_result = "OK";
            notify_print_failure = false;

        } catch (ConnectException ex) {

            // The subclasses ConnectException, UnknownHostException and SocketTimeoutException
            // must come before the IOException handler, because a subclass caught after its
            // superclass does not compile. A refused connection sets only the notification fields.
            ex.printStackTrace();
            notify_print_failure = true;
            notify_message = "Order " + this_order_doc_no + " printing fail";
        } catch (UnknownHostException e) {

            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            // A host name or IP that cannot be resolved is named in the notification text, so the
            // wrong address shows up directly in the failure message.
            send_result = "Fail";
            notify_print_failure = true;
            notify_message = "Order " + this_order_doc_no + " printing fail (" + dstAddress + " unknown)";
        } catch (SocketTimeoutException s) {
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A timeout gets its own notification text, after the handler has tried to close the
            // socket if it was connected.
            notify_print_failure = true;
            notify_message = "Order " + this_order_doc_no + " printing fail (Timeout 5s)";
        } catch (IOException e) {

            e.printStackTrace();
            // Also catches UnsupportedEncodingException from the GB18030 encoding calls, because
            // it is a subclass of IOException.
            response = "IOException: " + e.toString();
            send_result = "Fail";
            notify_print_failure = true;
            notify_message = "Order " + this_order_doc_no + " printing fail (IO Error)";
        } finally {
            // Closes the socket on every path; closing a socket that is already closed has no
            // effect.
            if (socket != null) {

                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Runs after the try on the worker thread, and only when a catch block has set the flag.
        if (notify_print_failure == true) {
            Intent notifyIntent = new Intent(this_context, MainActivity.class);
            notifyIntent.putExtra("menuFragment", "order_list");
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), notifyIntent, 0);

            // Notification sound and large icon, shared by both the API 26+ builder and the older
            // builder.
            Uri uri_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

            // From Android 8.0 on, a notification must name a channel that has been created;
            // creating a channel that already exists with the same values does nothing, so this
            // step runs on every failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.printnotification";
                String channelName = "PKopitiam Print Notification";
                //API 26 need NotificationChannel

                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);


                //Putting Extra into Intent to get the Order No
                Intent notifyIntent2 = new Intent("REPRINT_JOB_ORDER");
                // The receiver of the "REPRINT_JOB_ORDER" broadcast gets the order number through
                // the "ORDER_NO" extra.
                notifyIntent2.putExtra("ORDER_NO", this_order_doc_no);

                // The order number is parsed as an int and used as the request code, so the order
                // number must be numeric text; otherwise Integer.valueOf throws
                // NumberFormatException.
                PendingIntent pendingreprintIntent = PendingIntent.getBroadcast(this_context, Integer.valueOf(this_order_doc_no), notifyIntent2, 0);

                // Tapping the notification and pressing the Re-Print action both send the same
                // reprint broadcast.
                Notification n = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("PKopitiam")
                        .setContentText(notify_message)
                        .setLargeIcon(bm)
                        .setSound(uri_sound)
                        .setAutoCancel(true)
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(pendingreprintIntent)
                        .addAction(R.drawable.fa_print, "Re-Print", pendingreprintIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .build();

                NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Using the order number as the notification id means a second failure for the
                // same order replaces the first notification instead of adding another.
                notificationManager.notify(Integer.valueOf(this_order_doc_no), n);
            } else {

                //API LOWER THEN  26
                Intent notifyIntent2 = new Intent("REPRINT_JOB_ORDER");
                notifyIntent2.putExtra("ORDER_NO", this_order_doc_no);

                PendingIntent pendingreprintIntent = PendingIntent.getBroadcast(this_context, Integer.valueOf(this_order_doc_no), notifyIntent2, 0);

                // On older APIs the vibration pattern alternates wait and vibrate in milliseconds:
                // 1 s delay, 1 s on, 1 s off, 1 s on, 1 s off.
                Notification n = new Notification.Builder(this_context)
                        .setContentTitle("PKopitiam")
                        .setContentText(notify_message)
                        .setLargeIcon(bm)
                        .setAutoCancel(true)
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(pendingreprintIntent)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .addAction(R.drawable.fa_print, "Re-Print", pendingreprintIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .build();


                NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                // As on API 26+, the order number is the id, so repeated failures for one order
                // share a single notification.
                notificationManager.notify(Integer.valueOf(this_order_doc_no), n);
            }


        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground. It closes both databases, so the instance
     * cannot print again.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (send_result.equals("OK")) {

        } else {

        }
        Log.d("PJobOrderNetwork", "Done");

        // The isOpen checks let this method and onDestroy run in either order without closing a
        // handle twice.
        if (posDB.isOpen()) {
            posDB.close();
        }

        if (tranDB.isOpen()) {
            tranDB.close();
        }

    }

    /**
     * Closes the same two database handles as onPostExecute; the isOpen checks let it run before
     * or after onPostExecute.
     */
    public void onDestroy() {
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }


    /**
     * Splits on single spaces and joins words back with spaces, inserting the deliminator before a
     * word once the run measured since the last break plus that word would pass length. Width is
     * counted in chars, not bytes.
     */
    public static String wrapString(String s, String deliminator, int length) {

        String result = "";

        int lastdelimPos = 0;

        for (String tok : s.split(" ", -1)) {

            if ((result.length() - lastdelimPos) + tok.length() > length) {

                result += deliminator + tok;

                lastdelimPos = result.length() + 1;

            } else {

                result += (result.isEmpty() ? "" : " ") + tok;

            }

        }

        return result;

    }


    /**
     * Greedy word wrap that measures width in GB18030 bytes, where ASCII takes one byte and common
     * Chinese characters two. Wrapping "Fried rice special" at 12 gives " Fried rice" (11 bytes),
     * then "special" would need 11+7+1=19, so the line breaks and the result is "Fried
     * rice\nspecial". A word longer than length still goes on its own line unbroken.
     */
    public static String wrapString_Chinese(String s, String deliminator, int length) {

        String currentline = "", result = "";
        int token_length = 0, row_length = 0, result_length = 0;
        for (String token : s.split(" ", -1)) {

            try {
                // All three lengths are measured again for every token, so the fit test uses the
                // byte widths of the current line and token.
                byte[] gb18030Bytes = token.getBytes("GB18030");
                token_length = gb18030Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes_row = currentline.getBytes("GB18030");
                row_length = gb18030Bytes_row.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes_result = result.getBytes("GB18030");
                result_length = gb18030Bytes_result.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //Keep adding tokens to the current line while it still fits within length
            if (row_length + token_length + 1 <= length) {
                currentline = currentline + " " + token;

            } else { //Otherwise add the current line to the result and start a new line with the token
                // Each break adds the deliminator before the finished line, so the result starts
                // with a deliminator that the final trim removes.
                result = result + deliminator + currentline;
                currentline = token;
            }
        }
        // If nothing ever broke, the whole text is one line; otherwise the last partial line is
        // added after one more deliminator.
        if (result.equals("")) {
            result = currentline;
        } else {

            result = result + deliminator + currentline;
        }
        Log.d("WrapString", "AfterWrap: " + result);
        // trim removes the leading space and the leading deliminator, and it also removes a
        // leading or trailing "\n" when that is the deliminator.
        return result.trim();

    }


    /**
     * Right-pads with spaces up to n GB18030 bytes and never truncates; "鸡饭" is 4 bytes, so
     * padding to 12 adds 8 spaces.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            text_length = gb18030Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String padding_text = "";

        int pad_n = n - text_length;
        if (pad_n > 0) {
            // A char array starts filled with NUL characters, and replacing them gives a string of
            // pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return s + padding_text;
    }

    public static String padRight(String s, int n) {
        // %-ns left-aligns s in at least n chars; a longer string is returned unchanged, so a long
        // value pushes the columns after it to the right.
        return String.format("%1$-" + n + "s", s);

    }

    public static String padLeft(String s, int n) {
        // Right-aligns s in at least n chars, e.g. padLeft("Qty", 10) gives 7 spaces then "Qty"; a
        // longer string is not truncated.
        return String.format("%1$" + n + "s", s);

    }

    /**
     * Rebuilt from empty on each pass to hold the line feeds written before the cut.
     */
    String msg;

    /**
     * Trims the id and removes one pair of surrounding single quotes: " '12' " becomes "12", while
     * a lone "'" stays as it is because it is shorter than two chars.
     */
    private static String unquote_item_id(String id) {
        id = id.trim();
        if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
            id = id.substring(1, id.length() - 1);
        }
        return id;
    }

    private int getNotificationIcon() {
        // Lollipop and later get the white icon resource, and older versions get the regular icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.pkopitiam_white : R.drawable.pkopitiam_b;
    }
}
