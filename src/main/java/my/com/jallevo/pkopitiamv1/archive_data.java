/*
 * Moves finished point-of-sale records for a caller-supplied date range out of the transaction
 * database and into the archive database, on a background AsyncTask. archiveData stores the two
 * bounds in shared fields and starts a new task. onPreExecute shows a horizontal progress dialog.
 * doInBackground copies each selected row into archiveDB with INSERT OR REPLACE and then deletes
 * that row from tranDB, and onPostExecute dismisses the dialog. Orders, closings, invoice headers
 * with their six child tables, and voided cart lines are processed in that order. Invoice children
 * are found through the header's document number and moved before the header itself is deleted.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Holds the open database handles, the progress dialog and the date bounds that the inner task
 * reads. One instance can start several archive runs, and each run gets its own task object.
 */
public class archive_data {
    /**
     * Used both to open the three databases in the constructor and to build the ProgressDialog in
     * onPreExecute.
     */
    Context this_context;
    /**
     * tranDB is the source that rows are read from and deleted from, and archiveDB is the
     * destination. All handles are opened once in the constructor and reused by every run of the
     * task.
     */
    SQLiteDatabase posDB,tranDB, archiveDB;
    /**
     * Replaced with a new dialog at the start of each run. doInBackground changes its maximum and
     * position for each phase, and onPostExecute dismisses it.
     */
    ProgressDialog pDialog;

    /**
     * Set by archiveData and read by doInBackground when the task runs. Both bounds are inclusive,
     * because the queries use >= and <=. They are joined straight into the SQL text and compared
     * as strings, so they must share the stored values' textual format.
     */
    String start_date = "";
    /**
     * Upper bound paired with start_date. The closing and void phases append a time of day to it,
     * so it is expected to hold a date without a time part.
     */
    String end_date = "";

    /**
     * openOrCreateDatabase creates a database file if it is absent. The three names are fixed, so
     * every instance of this class works on the same files in the app's private storage.
     */
    public archive_data(Context tcontext) {
        this_context = tcontext;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db",
                Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db",
                Context.MODE_PRIVATE, null);
        archiveDB = this_context.openOrCreateDatabase("pkopitiam_archive_db",
                Context.MODE_PRIVATE, null);
    }


    /**
     * Returns at once, and the archiving happens later on the task. Because doInBackground reads
     * start_date and end_date when it runs, those fields should not be reassigned while a run is
     * still in progress.
     */
    public void archiveData(String v_start_date, String v_end_date) {
        start_date = v_start_date;
        end_date = v_end_date;

        // An AsyncTask instance can be executed only once, so a new one is built on every call.
        // execute() is given no parameters, so doInBackground ignores params and takes the range
        // from the outer fields.
        archiveData_async_task MyarchiveData_async_task = new
                archiveData_async_task();
        MyarchiveData_async_task.execute();
    }

    // doubles single quotes so a value can sit inside a '...' SQL literal, as O'Brien becomes O''Brien
    private static String escapeSql(String value) {
        // If a column value arrives as null, String.valueOf turns it into the four-letter text
        // null. It is then archived as the quoted string 'null', not as SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The String params are unused. Integer carries the phase code from doInBackground to
     * onProgressUpdate, and the String result is always null.
     */
    private class archiveData_async_task extends AsyncTask<String,Integer,String> {

        /**
         * Runs on the UI thread before doInBackground starts, so the dialog is visible before any
         * row is moved.
         */
        @Override
        protected void onPreExecute() {
            // A new dialog is created for each run and assigned to the shared field that the other
            // callbacks and doInBackground use.
            pDialog = new ProgressDialog(this_context);
            pDialog.setTitle("Archive Data");
            pDialog.setMessage("Archiving...");
            pDialog.setIndeterminate(false);
            // Non-cancelable, so the back button cannot dismiss the dialog while rows are half
            // moved. The dialog is closed only by onPostExecute.
            pDialog.setCancelable(false);
            // The horizontal style is what makes the max and progress values appear as a bar. 100
            // is only a starting maximum, which each phase replaces with its own row count.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(100);
            pDialog.show();
        }

        /**
         * Runs four phases in sequence: orders, closings, invoices with their children, and voids.
         * Each phase follows the same read, copy and delete pattern against tranDB and archiveDB.
         */
        @Override
        protected String doInBackground(String... params) {
            // One cursor per source table. c walks the invoice headers, and the six child cursors
            // are reopened and closed once for every header.
            Cursor c_order, c_closing, c, c_item, c_addon, c_flavor, c_drink, c_instruction, c_pay, c_void;
            // Counts the rows done in the current phase and restarts at 0 for each phase. For
            // example, 40 orders set the maximum to 40, and the bar climbs from 1 to 40.
            int progress_counter;

            //order
            c_order =tranDB.rawQuery("SELECT *     FROM t_order_header where orh_date >= '"+start_date+"'  and orh_date <= '"+end_date+"'  and ( orh_status = 'POSTED'  or orh_status = 'REJECTED'     )  order by orh_id;   ", null);

            // The query above takes order headers whose orh_date lies within both bounds inclusive
            // and whose status is POSTED or REJECTED. Orders with any other status stay in the
            // transaction database. Rows are read in orh_id order.
            if ((c_order != null) ) {
                // An empty result skips the whole phase. No message is published for orders, and
                // the dialog keeps its previous text.
                if (c_order.getCount() > 0) {
                    // Phase code 0 makes onProgressUpdate switch the dialog text on the UI thread.
                    publishProgress(0);

                    // The bar's maximum becomes this phase's row count, so progress_counter maps
                    // directly onto it.
                    pDialog.setMax(c_order.getCount());

                    progress_counter = 0;

                    // moveToFirst places the cursor on the first row. The do-while handles that
                    // row before its first moveToNext, so no row is skipped.
                    c_order.moveToFirst();
                    if (c_order != null) {
                        do {
                            progress_counter = progress_counter + 1;
                            pDialog.setProgress(progress_counter);

                            // Every column is written as a quoted text literal, after passing
                            // through escapeSql. The archive table's column affinity decides how
                            // that text is stored. Where the archive table has a unique key on
                            // these values, OR REPLACE overwrites a row archived earlier instead
                            // of aborting the statement.
                            String query= "insert OR replace into t_order_header (   orh_id ,   orh_doc_no ,   orh_invoice_no ,   orh_table ,   orh_device_id ,   orh_user_name ,   orh_date ,   orh_customer_code ,   orh_customer_name ,   orh_customer_address_billing ,   orh_customer_address_delivery ,   orh_customer_gst_no ,   orh_customer_discount ,   orh_discount_total,    orh_total_before_gst,    orh_gst_amount,    orh_total_amount ,    orh_rounding_amount,    orh_total_amount_rounded,    orh_payment_amount,    orh_change_amount,    orh_status,   orh_total_forfeit,   orh_closing_batch,   orh_sync,   created_date,    modified_date    ) values (  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_id")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_doc_no")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_invoice_no")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_table")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_device_id")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_user_name")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_date")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_code")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_name")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_address_billing")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_address_delivery")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_gst_no")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_discount")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_discount_total")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_before_gst")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_gst_amount")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_amount")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_rounding_amount")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_amount_rounded")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_payment_amount")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_change_amount")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_status")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_forfeit")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_closing_batch")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("orh_sync")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("created_date")))+"',  '"+escapeSql(c_order.getString(c_order.getColumnIndex("modified_date")))+"'  );";

                            // The insert runs before the delete. If execSQL throws here, the
                            // source row is still in tranDB.
                            archiveDB.execSQL(query);

                            //remove
                            String query2= "delete from    t_order_header  where orh_id ='" + c_order.getString(c_order.getColumnIndex("orh_id")) + "'  ;";

                            // Removes only the row just archived, matched by its orh_id.
                            tranDB.execSQL(query2);

                        } while (c_order.moveToNext());
                    }
                }
            }

            // Releases the order cursor before the closing phase opens its own.
            c_order.close();


            //closing
            c_closing = tranDB.rawQuery("SELECT *     FROM t_closing  where created_date >= '"+start_date+" 00:00:00'  and created_date <= '"+end_date+" 23:59:59'  and ( NOT cls_batch = 'DRAFT'  )  order by cls_id;   ", null);

            // Closing rows are chosen by created_date, which holds a time of day, so the bounds
            // are widened to the start and end of their days. Because the comparison is textual, a
            // row stamped 18:30:00 on the end day sorts below the end day plus 23:59:59 and is
            // included. Against the bare end day it would sort above it and be left out. DRAFT
            // batches are excluded, and under SQL's three-valued logic a NULL cls_batch also fails
            // the NOT test and stays behind.
            if ((c_closing != null) ) {
                if (c_closing.getCount() > 0) {
                    // Phase code 1 switches the dialog message to closing data.
                    publishProgress(1);

                    // The bar restarts with the number of closing rows as its maximum.
                    pDialog.setMax(c_closing.getCount());

                    progress_counter = 0;

                    c_closing.moveToFirst();
                    if (c_closing != null) {
                        do {
                            progress_counter = progress_counter + 1;
                            pDialog.setProgress(progress_counter);

                            // The column list and the value list are paired by position. Adding a
                            // column means adding it to both, at the same place in each.
                            String query= "insert OR replace into t_closing (   cls_id ,   cls_batch ,   cls_initial_cash ,   cls_money_cents_1 ,   cls_money_cents_5 ,   cls_money_cents_10 ,   cls_money_cents_20 ,   cls_money_cents_50 ,   cls_money_notes_1 ,   cls_money_notes_2 ,   cls_money_notes_5 ,   cls_money_notes_10 ,   cls_money_notes_20 ,   cls_money_notes_50 ,   cls_money_notes_100 ,   cls_money_notes_500 ,   cls_money_notes_1000 ,   cls_closing_cash ,   cls_total_sales ,   cls_total_different ,   cls_total_sales_cash ,   cls_total_sales_non_cash,   cls_forfeit,   created_date,    modified_date    ) values (  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_id")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_batch")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_initial_cash")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_1")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_5")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_10")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_20")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_50")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_2")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_5")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_10")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_20")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_50")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_100")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_500")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1000")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_closing_cash")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_sales")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_different")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_sales_cash")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_sales_non_cash")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_forfeit")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("created_date")))+"',  '"+escapeSql(c_closing.getString(c_closing.getColumnIndex("modified_date")))+"'  );";

                            // Copies the closing row before the matching delete that follows.
                            archiveDB.execSQL(query);

                            //remove
                            String query2= "delete from    t_closing  where cls_id ='" + c_closing.getString(c_closing.getColumnIndex("cls_id")) + "'  ;";

                            // Removes the archived closing row, matched by its cls_id.
                            tranDB.execSQL(query2);

                        } while (c_closing.moveToNext());
                    }
                }
            }

            // Releases the closing cursor before the invoice phase.
            c_closing.close();

            //header
            c=tranDB.rawQuery("SELECT *     FROM t_invoice_header where ivh_date >= '"+start_date+"'  and ivh_date <= '"+end_date+"'  order by ivh_id;   ", null);

            // Invoice headers are selected only by ivh_date within the inclusive bounds. The
            // bounds are compared without a time suffix, and there is no status filter, so every
            // invoice in range is moved.
            if ((c != null) ) {
                if (c.getCount() > 0) {
                    // Phase code 2 switches the dialog message to sales data.
                    publishProgress(2);

                    // The bar counts headers only. Child rows moved for a header do not advance
                    // it.
                    pDialog.setMax(c.getCount());
                    progress_counter = 0;

                    c.moveToFirst();
                    if (c != null) {
                        do {

                            progress_counter=progress_counter+1;
                            pDialog.setProgress(progress_counter);

                            // The header is archived first, but it is deleted from tranDB only
                            // after all six child tables have been handled for it.
                            String query= "insert OR replace into t_invoice_header (   ivh_id ,   ivh_doc_no ,   ivh_order_no ,   ivh_user_name ,   ivh_table ,   ivh_date ,   ivh_customer_code ,   ivh_customer_name ,   ivh_customer_address_billing ,   ivh_customer_address_delivery ,   ivh_customer_gst_no ,   ivh_customer_discount ,   ivh_discount_total,    ivh_total_before_gst,    ivh_gst_amount,    ivh_total_amount ,    ivh_rounding_amount,    ivh_total_amount_rounded,    ivh_payment_amount,    ivh_change_amount,    ivh_status,   ivh_total_forfeit,   ivh_closing_batch,   ivh_sync,   created_date,    modified_date    ) values (  '"+escapeSql(c.getString(c.getColumnIndex("ivh_id")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_doc_no")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_order_no")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_user_name")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_table")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_date")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_customer_code")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_customer_name")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_customer_address_billing")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_customer_address_delivery")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_customer_gst_no")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_customer_discount")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_discount_total")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_total_before_gst")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_gst_amount")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_total_amount")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_rounding_amount")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_total_amount_rounded")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_payment_amount")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_change_amount")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_status")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_total_forfeit")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_closing_batch")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("ivh_sync")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("created_date")))+"',  '"+escapeSql(c.getString(c.getColumnIndex("modified_date")))+"'  );";

                            // The archived header row exists before its children are copied.
                            archiveDB.execSQL(query);

                            //item
                            c_item = tranDB.rawQuery("SELECT *     FROM t_invoice_item where ivi_doc_no  = '" + c.getString(c.getColumnIndex("ivh_doc_no")) + "'  order by ivi_id;   ", null);

                            // The query above matches item rows whose ivi_doc_no equals the
                            // current header's ivh_doc_no, not its id. Children of headers outside
                            // the range are never touched. Each nested cursor is opened, drained
                            // and closed within one header iteration.
                            if ((c_item != null) ) {
                                if (c_item.getCount() > 0) {

                                    c_item.moveToFirst();
                                    if (c_item != null) {
                                        do {

                                            // Reuses the header's query variable, since the header
                                            // insert has already run.
                                            query= "insert OR replace into t_invoice_item (   ivi_id ,   ivi_header_id ,   ivi_doc_no ,   ivi_order_id ,   ivi_order_no ,   ivi_product_id ,   ivi_product_code,    ivi_product_barcode,    ivi_product_name,    ivi_product_description,    ivi_price ,    ivi_cost,    ivi_quantity,    ivi_uom,    ivi_category_code,    ivi_category_name,    ivi_total_addon,    ivi_total_service_charge_percentage,    ivi_total_service_charge,    ivi_discount_percentage,    ivi_discount_value,    ivi_discount_total,    ivi_total_before_gst,    ivi_gst_code,    ivi_gst_percentage,    ivi_gst_amount,    ivi_total_amount,    ivi_status,    ivi_printer1,    ivi_printer2,    ivi_printer3,    ivi_printer4,    ivi_printer5,    ivi_pinventory_batch,    ivi_sync,    created_date,    modified_date    ) values (  '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_id")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_header_id")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_doc_no")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_order_id")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_order_no")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_id")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_code")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_barcode")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_name")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_description")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_price")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_cost")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_quantity")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_uom")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_category_code")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_category_name")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_addon")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_service_charge_percentage")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_service_charge")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_discount_percentage")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_discount_value")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_discount_total")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_before_gst")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_gst_code")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_gst_percentage")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_gst_amount")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_amount")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_status")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer1")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer2")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer3")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer4")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer5")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_pinventory_batch")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("ivi_sync")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("created_date")))+"',   '"+escapeSql(c_item.getString(c_item.getColumnIndex("modified_date")))+"'    );";

                                            // Archives the item row before it is deleted from the
                                            // source.
                                            archiveDB.execSQL(query);


                                            //remove
                                            String query2 = "delete from    t_invoice_item  where ivi_id ='" + String.valueOf(c_item.getString(c_item.getColumnIndex("ivi_id"))) + "'  ;";

                                            // Deletes the item row by ivi_id, so only the row just
                                            // copied is removed.
                                            tranDB.execSQL(query2);

                                        } while (c_item.moveToNext());
                                    }
                                }
                            }
                            // Closed once per header, so at most one item cursor is open at a
                            // time.
                            c_item.close();

                            //addon
                            c_addon = tranDB.rawQuery("SELECT *     FROM t_invoice_item_addon where ivd_doc_no  = '" + c.getString(c.getColumnIndex("ivh_doc_no")) + "'  order by ivd_id;   ", null);

                            // Add-on rows for the same header, matched on ivd_doc_no with the
                            // header's document number.
                            if ((c_addon != null) ) {
                                if (c_addon.getCount() > 0) {

                                    c_addon.moveToFirst();
                                    if (c_addon != null) {
                                        do {

                                            // This copy carries ivd_sync along with the
                                            // timestamps.
                                            query= "insert OR replace into t_invoice_item_addon (   ivd_id ,   ivd_header_id ,   ivd_doc_no ,   ivd_order_no ,   ivd_orh_id ,   ivd_ivi_id ,   ivd_addon_id ,   ivd_addon_code ,   ivd_addon_name,    ivd_price,    ivd_cost,    ivd_quantity ,    ivd_uom,    ivd_total_amount,    ivd_sync,    created_date,    modified_date    ) values (  '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_id")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_header_id")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_doc_no")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_order_no")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_orh_id")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_ivi_id")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_addon_id")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_addon_code")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_addon_name")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_price")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_cost")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_quantity")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_uom")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_total_amount")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_sync")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("created_date")))+"',   '"+escapeSql(c_addon.getString(c_addon.getColumnIndex("modified_date")))+"'   );";

                                            // Archives the add-on row before its delete.
                                            archiveDB.execSQL(query);

                                            //remove
                                            String query2 = "delete from    t_invoice_item_addon  where ivd_id ='" + String.valueOf(c_addon.getString(c_addon.getColumnIndex("ivd_id"))) + "'  ;";

                                            // Deletes the add-on row by ivd_id.
                                            tranDB.execSQL(query2);

                                        } while (c_addon.moveToNext());
                                    }
                                }
                            }
                            // Closes the add-on cursor before the flavor query for the same
                            // header.
                            c_addon.close();

                            //flavor
                            c_flavor = tranDB.rawQuery("SELECT *     FROM t_invoice_item_flavor where ivf_doc_no  = '" + c.getString(c.getColumnIndex("ivh_doc_no")) + "'  order by ivf_id;   ", null);

                            // Flavor rows for the current header, matched on ivf_doc_no.
                            if ((c_flavor != null) ) {
                                if (c_flavor.getCount() > 0) {

                                    c_flavor.moveToFirst();
                                    if (c_flavor != null) {
                                        do {

                                            // Unlike the add-on and instruction copies, this
                                            // column list has no sync column. Any such column in
                                            // the archive table gets its default.
                                            query= "insert OR replace into t_invoice_item_flavor (   ivf_id ,   ivf_header_id ,   ivf_doc_no ,   ivf_order_no ,   ivf_orh_id ,   ivf_ivi_id ,   ivf_flavor_id ,   ivf_flavor_code ,   ivf_flavor_name,    ivf_price,    ivf_cost,    ivf_quantity ,    ivf_uom,    ivf_total_amount,    created_date,    modified_date    ) values (  '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_id")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_header_id")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_doc_no")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_order_no")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_orh_id")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_ivi_id")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_id")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_code")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_name")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_price")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_cost")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_quantity")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_uom")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_total_amount")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("created_date")))+"',   '"+escapeSql(c_flavor.getString(c_flavor.getColumnIndex("modified_date")))+"'   );";

                                            // Archives the flavor row before its delete.
                                            archiveDB.execSQL(query);

                                            //remove
                                            String query2 = "delete from    t_invoice_item_flavor  where ivf_id ='" + String.valueOf(c_flavor.getString(c_flavor.getColumnIndex("ivf_id"))) + "'  ;";

                                            // Deletes the flavor row by ivf_id.
                                            tranDB.execSQL(query2);

                                        } while (c_flavor.moveToNext());
                                    }
                                }
                            }
                            // Closes the flavor cursor before the drink query.
                            c_flavor.close();

                            //Drink
                            c_drink = tranDB.rawQuery("SELECT *     FROM t_invoice_item_drink  where ivk_doc_no  = '" + c.getString(c.getColumnIndex("ivh_doc_no")) + "'  order by ivk_id;   ", null);

                            // Drink rows for the current header, matched on ivk_doc_no.
                            if ((c_drink != null) ) {
                                if (c_drink.getCount() > 0) {

                                    c_drink.moveToFirst();
                                    if (c_drink != null) {
                                        do {

                                            // Like the flavor copy, this list ends with the two
                                            // timestamps and has no sync column.
                                            query= "insert OR replace into t_invoice_item_drink (   ivk_id ,   ivk_header_id ,   ivk_doc_no ,   ivk_order_no ,   ivk_orh_id ,   ivk_ivi_id ,   ivk_drink_id ,   ivk_drink_code ,   ivk_drink_name,    ivk_price,    ivk_cost,    ivk_quantity ,    ivk_uom,    ivk_total_amount,    created_date,    modified_date    ) values (  '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_id")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_header_id")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_doc_no")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_order_no")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_orh_id")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_ivi_id")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_drink_id")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_drink_code")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_drink_name")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_price")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_cost")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_quantity")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_uom")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_total_amount")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("created_date")))+"',   '"+escapeSql(c_drink.getString(c_drink.getColumnIndex("modified_date")))+"'   );";

                                            // Archives the drink row before its delete.
                                            archiveDB.execSQL(query);

                                            //remove
                                            String query2 = "delete from    t_invoice_item_drink  where ivk_id ='" + String.valueOf(c_drink.getString(c_drink.getColumnIndex("ivk_id"))) + "'  ;";

                                            // Deletes the drink row by ivk_id.
                                            tranDB.execSQL(query2);

                                        } while (c_drink.moveToNext());
                                    }
                                }
                            }
                            // Closes the drink cursor before the instruction query.
                            c_drink.close();

                            //instruction
                            c_instruction = tranDB.rawQuery("SELECT *     FROM t_invoice_item_instruction  where ivt_doc_no  = '" + c.getString(c.getColumnIndex("ivh_doc_no")) + "'  order by ivt_id;   ", null);

                            // Instruction rows for the current header, matched on ivt_doc_no.
                            if ((c_instruction != null) ) {
                                if (c_instruction.getCount() > 0) {

                                    c_instruction.moveToFirst();
                                    if (c_instruction != null) {
                                        do {

                                            // Copies seventeen columns, including ivt_sync and
                                            // both timestamps.
                                            query= "insert OR replace into t_invoice_item_instruction (   ivt_id ,   ivt_header_id ,   ivt_doc_no ,   ivt_order_no ,   ivt_orh_id ,   ivt_ivi_id ,   ivt_instruction_id ,   ivt_instruction_code ,   ivt_instruction_name,    ivt_price,    ivt_cost,    ivt_quantity ,    ivt_uom,    ivt_total_amount,    ivt_sync,    created_date,    modified_date    ) values (  '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_id")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_header_id")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_doc_no")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_order_no")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_orh_id")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_ivi_id")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_id")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_code")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_name")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_price")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_cost")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_quantity")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_uom")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_total_amount")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_sync")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("created_date")))+"',   '"+escapeSql(c_instruction.getString(c_instruction.getColumnIndex("modified_date")))+"'   );";

                                            // Archives the instruction row before its delete.
                                            archiveDB.execSQL(query);

                                            //remove
                                            String query2 = "delete from    t_invoice_item_instruction  " +
                                                    "" +
                                                    " where ivt_id ='" + String.valueOf(c_instruction.getString(c_instruction.getColumnIndex("ivt_id"))) + "'  ;";

                                            // Deletes the instruction row by ivt_id. The
                                            // concatenated empty string adds nothing to the
                                            // statement.
                                            tranDB.execSQL(query2);

                                        } while (c_instruction.moveToNext());
                                    }
                                }
                            }
                            // Closes the instruction cursor before the payment query.
                            c_instruction.close();

                            //payment
                            c_pay = tranDB.rawQuery("SELECT *     FROM t_invoice_payment where ivp_doc_no  = '" + c.getString(c.getColumnIndex("ivh_doc_no")) + "'  order by ivp_id;   ", null);

                            // Payment rows for the current header, matched on ivp_doc_no.
                            if ((c_pay != null) ) {
                                if (c_pay.getCount() > 0) {

                                    c_pay.moveToFirst();
                                    if (c_pay != null) {
                                        do {

                                            // Only nine columns are copied, and there is no
                                            // created_date or modified_date. Any other archive
                                            // column is left to its default.
                                            query= "insert OR replace into  t_invoice_payment (   ivp_id ,   ivp_doc_no ,   ivp_ivh_id ,   ivp_sync ,   ivp_payment_code ,   ivp_payment_name ,   ivp_amount ,   ivp_change,    ivp_forfeit    ) values (  '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_id")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_doc_no")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_ivh_id")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_sync")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_payment_code")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_payment_name")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_amount")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_change")))+"',   '"+escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_forfeit")))+"'   );";

                                            // Archives the payment row before its delete.
                                            archiveDB.execSQL(query);

                                            //remove
                                            String query2 = "delete from    t_invoice_payment " +
                                                    " where ivp_id ='" + String.valueOf(c_pay.getString(c_pay.getColumnIndex("ivp_id"))) + "'  ;";

                                            // Deletes the payment row by ivp_id.
                                            tranDB.execSQL(query2);
                                        } while (c_pay.moveToNext());
                                    }
                                }
                            }
                            // The last child cursor for this header is closed before the header is
                            // removed.
                            c_pay.close();

                            //remove the header only after its children are moved
                            query= "delete from    t_invoice_header  where ivh_id ='" + c.getString(c.getColumnIndex("ivh_id")) + "'  ;";

                            // Deleting the header last means that if any child copy throws, the
                            // header is still in tranDB and a later run selects it again. Where
                            // keys exist, OR REPLACE lets the rows already archived be written
                            // again without a conflict.
                            tranDB.execSQL(query);

                        }while (c.moveToNext());
                    }
                }
            }
            // Releases the header cursor before the void phase.
            c.close();

            //void
            c_void = tranDB.rawQuery("SELECT *     FROM t_cart_void  where crt_void_datetime >= '"+start_date+" 00:00:00'  and crt_void_datetime <= '"+end_date+" 23:59:59'  order by crt_id;   ", null);

            // Voided cart lines are chosen by crt_void_datetime, with the same whole-day widening
            // as closings. This phase publishes no progress and never sets the bar, so the dialog
            // keeps the sales message and its last position.
            if ((c_void != null) ) {
                if (c_void.getCount() > 0) {

                    c_void.moveToFirst();
                    if (c_void != null) {
                        do {

                            // Copies thirty-six columns, with values paired to the column list by
                            // position.
                            String query= "insert OR replace into t_cart_void ( crt_id, crt_void_user_name, crt_void_datetime, crt_cart_id, crt_customer_code, crt_customer_name , crt_customer_address_billing , crt_customer_address_delivery , crt_customer_gst_no , crt_customer_discount , crt_product_id , crt_product_code , crt_product_barcode , crt_product_name , crt_product_description  , crt_price ,  crt_cost ,  crt_quantity ,  crt_uom ,  crt_total_addon ,  crt_total_drink ,  crt_total_flavor ,  crt_attribute ,  crt_size ,  crt_discount_percentage ,  crt_discount_value ,  crt_discount_total ,  crt_total_before_gst ,  crt_gst_mode , crt_gst_code , crt_gst_percentage , crt_gst_amount ,  crt_total_amount ,  crt_sync ,  created_date ,  modified_date      ) values (  '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_id")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_void_user_name")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_void_datetime")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_cart_id")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_code")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_name")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_address_billing")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_address_delivery")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_gst_no")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_discount")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_id")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_code")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_barcode")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_name")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_description")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_price")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_cost")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_quantity")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_uom")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_addon")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_drink")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_flavor")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_attribute")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_size")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_discount_percentage")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_discount_value")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_discount_total")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_before_gst")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_mode")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_code")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_percentage")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_amount")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_amount")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("crt_sync")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("created_date")))+"',   '"+escapeSql(c_void.getString(c_void.getColumnIndex("modified_date")))+"'   );";

                            // Archives the void row before its delete.
                            archiveDB.execSQL(query);

                            //remove
                            String query2 = "delete from    t_cart_void " +
                                    " where crt_id ='" + String.valueOf(c_void.getString(c_void.getColumnIndex("crt_id"))) + "'  ;";

                            // Deletes the void row by crt_id.
                            tranDB.execSQL(query2);

                        }while (c_void.moveToNext());
                    }
                }
            }
            // Closes the last cursor before the task returns.
            c_void.close();


            // The null result only signals completion to onPostExecute, which does not read it.
            return null;
        }

        /**
         * Runs on the UI thread for each publishProgress call. values[0] is the phase code 0, 1 or
         * 2.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is an Integer, and the literal 0 is autoboxed, so equals compares by
            // value, not by identity.
            if(values[0].equals(0)){
                pDialog.setMessage("Copying Order Data");
            }

            // Code 1 is sent when the closing phase has rows.
            if(values[0].equals(1)){
                pDialog.setMessage("Copying Closing Data");
            }

            // Code 2 is sent when the invoice phase has rows. No code is sent for voids.
            if(values[0].equals(2)){
                pDialog.setMessage("Copying Sales Data");
            }

        }

        /**
         * Runs on the UI thread after all four phases have finished.
         */
        @Override
        protected void onPostExecute(String result) {
            // Closes the dialog created in onPreExecute for this run.
            pDialog.dismiss();
        }
    }

}
