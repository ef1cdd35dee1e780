/*
 * Moves rows out of a chosen archive database into the app's transaction database on a background
 * task, showing a horizontal progress dialog and notifying the calling activity at the end.
 * restore_db_file opens the archive by name, calls init_now on that same name, and starts
 * restoreData_async_task. Within that task, onPreExecute builds the dialog, doInBackground copies
 * each selected row with insert OR replace and then deletes it from the archive, onProgressUpdate
 * changes the dialog text per phase, and onPostExecute closes the databases and calls
 * call_back_jobdone. Invoice headers drive a nested pass over six child tables matched by document
 * number. The dialog and the three database handles live in fields shared by the outer class and
 * the task, and onPostExecute closes the handles, so one instance serves a single restore.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Holds everything one restore needs: the caller to notify, the dialog, and the source,
 * destination and main database handles. Build it from an activity that implements JobDone, then
 * call restore_db_file once. The constructor opens tranDB and posDB, restore_db_file opens
 * archiveDB, and the task's onPostExecute closes all three.
 */
public class restore_data_v2 {

    /**
     * Used to open every database and to build the progress dialog in onPreExecute; a dialog needs
     * a window, so this should be a context that can show one, such as the activity itself.
     */
    Context this_context;
    /**
     * Set only in the constructor and called once, from onPostExecute on the main thread, after
     * the dialog is dismissed and the databases are closed.
     */
    private JobDone callerActivity;
    /**
     * Null until onPreExecute creates it; AsyncTask runs onPreExecute before doInBackground, so
     * the loops can rely on it being set. Its max and position are reset at the start of each
     * phase, so the bar shows progress within the current table, not across the whole restore.
     */
    ProgressDialog pDialog;
    String selected_year_month_day = "";
    /**
     * Archive database name from the most recent restore_db_file call; it is both the name opened
     * as archiveDB and the argument given to init_now.
     */
    String selected_restore_file_name = "";
    /**
     * Main database handle; no statement in this class runs against it, and onPostExecute closes
     * it together with the other two.
     */
    SQLiteDatabase posDB;
    /**
     * Opened once in the constructor and closed in onPostExecute, so a second restore on the same
     * instance would meet a closed handle; create a new restore_data_v2 for each run.
     */
    SQLiteDatabase tranDB;
    /**
     * Source of the move: reassigned by each restore_db_file call, then read and emptied row by
     * row in doInBackground.
     */
    SQLiteDatabase archiveDB;


    /**
     * Contract the caller must implement; the constructor casts the activity to it, and
     * onPostExecute calls it once the background pass has returned.
     */
    public interface JobDone {
          public  void call_back_jobdone(String result_state_get );
    };

    /**
     * Takes the context and the activity separately: the activity serves only as the JobDone
     * callback, and every database and the dialog go through the context. Both fixed databases are
     * opened here, before any restore starts.
     */
    public restore_data_v2(Context context, Activity a) {

        // A plain cast, so an activity that does not implement JobDone throws ClassCastException
        // here, at construction, instead of when the restore finishes.
        this.callerActivity = (JobDone) a;

        this_context = context;

        // openOrCreateDatabase creates the file if it is absent, so constructing this class always
        // leaves a database file with this name in place.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        // This is the destination of every restored row. The file is private to the app,
        // and the null factory gives default cursors.
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
    }

    // Quotes a value as an SQL string literal, doubling any embedded single quotes
    private static String sqlQuote(String value) {
        // Every non-null value becomes a quoted text literal, numbers included, and SQLite then applies the
        // target column's type affinity to that text. Embedded quotes are doubled, so O'Brien is
        // written as 'O''Brien'. A null column value is written as the unquoted SQL NULL.
        if (value == null) {
            // In a where clause this gives, for example, cls_id = NULL, which matches no row
            // because a comparison with NULL is never true in SQL; a source row with a null key is
            // therefore copied but stays in the archive.
            return "NULL";
        }
        // On a non-null String, String.valueOf returns the same text, and replace handles every
        // occurrence, so it's Tom's becomes 'it''s Tom''s' with both quotes doubled.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Entry point for a restore. It returns as soon as the task is started; the copying and the
     * callback happen later, so the caller should act on call_back_jobdone rather than on this
     * method's return.
     */
    public void restore_db_file(String file_name) {

        selected_restore_file_name = file_name;

        // A name that does not exist yet makes openOrCreateDatabase create a new, empty database
        // file instead of failing, so a mistyped name does not raise an error here.
        archiveDB = this_context.openOrCreateDatabase(selected_restore_file_name, Context.MODE_PRIVATE, null);

        transaction_database_init MyTranDB = new transaction_database_init(this_context);
        // init_now receives the archive's name, not the transaction database's, and this call
        // returns before execute below is reached, so the task is scheduled only after it.
        MyTranDB.init_now(selected_restore_file_name);
        // A new task object is built per call because an AsyncTask instance can be executed only
        // once.
        restoreData_async_task MyrestoreData_async_task = new restoreData_async_task();
        // execute runs onPreExecute on the calling thread straight away and must be called from
        // the main thread, so restore_db_file must be called from there too for the dialog to
        // show.
        MyrestoreData_async_task.execute();
    }

    /**
     * Inner class so it can use the outer fields directly; it takes no parameters, publishes phase
     * numbers 0 to 3 as progress, and its String result carries nothing.
     */
    private class restoreData_async_task extends AsyncTask<String, Integer, String> {

        /**
         * Runs the whole move on a worker thread in a fixed order: closing batches, orders,
         * invoices with their children, voided cart lines, then stock transactions. params is not
         * read. No statement is wrapped in a transaction, so each insert and delete commits on its
         * own: if something throws midway, rows already handled are in tranDB and gone from the
         * archive, the rest remain for another run, and insert OR replace overwrites any row that
         * was written twice.
         */
        @Override
        protected String doInBackground(String... params) {

            // Only closing batches other than DRAFT are moved, in cls_id order. A row whose
            // cls_batch is NULL is left too, because NOT applied to a NULL comparison is still
            // NULL and where treats that as false.
            Cursor  c_closing      = archiveDB.rawQuery("SELECT *     FROM t_closing  where ( NOT cls_batch = 'DRAFT'  )  order by cls_id;   ", null);
            // getCount runs the query to the end and gives the row count used as the dialog
            // maximum; with zero rows the whole phase is skipped, including its progress message.
            if(c_closing != null && c_closing.getCount() > 0) {
                // Phase 0 makes onProgressUpdate, which runs later on the main thread, switch the
                // dialog text to the closing message.
                publishProgress(0);
                int progress_counter = 0;
                // The counter restarts at zero for each phase and rises to the row count; with 12
                // closing rows the max is 12 and the bar reaches 12 on the last row.
                pDialog.setMax(c_closing.getCount());
                // With the count already above zero, moveToFirst succeeds, so the do-while sees at
                // least one row.
                if (c_closing.moveToFirst()) {
                    // Every getColumnIndex below must find its name in the archive table; it gives
                    // -1 for a column that is absent, so the archive's t_closing must carry each
                    // listed column.
                    do {
                        progress_counter++;
                        // Progress is set before the row's statements run, so the bar counts a row
                        // as done while it is still being copied.
                        pDialog.setProgress(progress_counter);

                        // Writes the 27 listed columns; if tranDB already holds a row with the
                        // same key, OR replace deletes it and inserts this one, so restoring the
                        // same rows twice leaves one copy instead of failing on a constraint.
                        // Numbers arrive as quoted text and the target column's affinity converts
                        // them.
                        tranDB.execSQL(" insert OR replace into  t_closing ( " +

                                "   cls_id ," +
                                "   cls_batch ," +
                                "   cls_user_name ," +
                                "   cls_initial_cash ," +
                                "   cls_money_cents_1 ," +
                                "   cls_money_cents_5 ," +
                                "   cls_money_cents_10 ," +
                                "   cls_money_cents_20 ," +
                                "   cls_money_cents_50 ," +
                                "   cls_money_notes_1 ," +
                                "   cls_money_notes_2 ," +
                                "   cls_money_notes_5 ," +
                                "   cls_money_notes_10 ," +
                                "   cls_money_notes_20 ," +
                                "   cls_money_notes_50 ," +
                                "   cls_money_notes_100 ," +
                                "   cls_money_notes_500 ," +
                                "   cls_money_notes_1000 ," +
                                "   cls_closing_cash ," +
                                "   cls_total_sales ," +
                                "   cls_total_different ," +
                                "   cls_total_sales_cash ," +
                                "   cls_total_sales_non_cash," +
                                "   cls_forfeit," +
                                "   cls_sync," +
                                "   created_date, " +
                                "   modified_date    ) values (" +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_id"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_batch"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_user_name"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_initial_cash"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_1"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_5"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_10"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_20"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_50"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_2"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_5"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_10"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_20"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_50"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_100"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_500"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1000"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_closing_cash"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_total_sales"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_total_different"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_total_sales_cash"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_total_sales_non_cash"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_forfeit"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_sync"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("created_date"))) + ", " +
                                "  " + sqlQuote(c_closing.getString(c_closing.getColumnIndex("modified_date"))) + "  " +
                                "  ); "
                        );

                        // Deletes the archive row right after its insert so each moved row leaves
                        // the source. The key is written as text, and the comparison applies the
                        // column's affinity to it, so an integer id 7 written as '7' still
                        // matches.
                        archiveDB.execSQL("delete from    t_closing     where cls_id =" + sqlQuote(c_closing.getString(c_closing.getColumnIndex("cls_id"))) + "  ;");
                    }while (c_closing.moveToNext());
                }
            }
            // Closed whether or not any rows matched, since the cursor exists in both cases.
            c_closing.close();
            ///////////////////////////// END Closing

            Cursor  c_order      = archiveDB.rawQuery("SELECT *     FROM t_order_header where ( orh_status = 'POSTED'  or orh_status = 'REJECTED'     )  order by orh_id;   ", null);
            // Orders are limited to POSTED or REJECTED status, in orh_id order; other statuses and
            // rows with a null status stay in the archive. An empty result skips this phase and
            // leaves the dialog on the previous phase's message and count.
            if(c_order != null && c_order.getCount() > 0) {
                // Phase 1 switches the dialog text to the order message.
                publishProgress(1);
                int progress_counter = 0;
                // The maximum is replaced, so the bar restarts for orders; with 40 orders it runs
                // from 1 to 40 however many closing rows came before.
                pDialog.setMax(c_order.getCount());

                if (c_order.moveToFirst()) {
                do {
                    progress_counter++;
                    pDialog.setProgress(progress_counter);

                    // Copies the order header with the same quoting and replace-on-conflict rule
                    // as the closing rows; this pass reads only t_order_header and moves no other
                    // order table.
                    tranDB.execSQL(" insert OR replace into  t_order_header ( " +


                        "   orh_id ," +
                        "   orh_doc_no ," +
                        "   orh_invoice_no ," +
                        "   orh_table ," +
                        "   orh_device_id ," +
                        "   orh_user_name ," +
                        "   orh_priority ," +
                        "   orh_date ," +
                        "   orh_customer_code ," +
                        "   orh_customer_name ," +
                        "   orh_customer_address_billing ," +
                        "   orh_customer_address_delivery ," +
                        "   orh_customer_gst_no ," +
                        "   orh_customer_discount ," +
                        "   orh_discount_total," +
                        "   orh_total_before_gst," +
                        "   orh_gst_amount," +
                        "   orh_total_amount ," +
                        "   orh_rounding_amount," +
                        "   orh_total_amount_rounded," +
                        "   orh_payment_amount," +
                        "   orh_change_amount," +
                        "   orh_status," +
                        "   orh_total_forfeit," +
                        "   orh_closing_batch," +
                        "   orh_reason," +
                        "   orh_sync," +
                        "   created_date, " +
                        "   modified_date    ) values (" +

                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_id"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_doc_no"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_invoice_no"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_table"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_device_id"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_user_name"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_priority"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_date"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_customer_code"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_customer_name"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_customer_address_billing"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_customer_address_delivery"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_customer_gst_no"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_customer_discount"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_discount_total"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_total_before_gst"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_gst_amount"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_total_amount"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_rounding_amount"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_total_amount_rounded"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_payment_amount"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_change_amount"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_status"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_total_forfeit"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_closing_batch"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_reason"))) + ", " +

                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_sync"))) + ", " +


                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("created_date"))) + ", " +
                        "  " + sqlQuote(c_order.getString(c_order.getColumnIndex("modified_date"))) + "  " +
                       "  ); "
                   );



                    // Removes the moved order by orh_id; a null id becomes NULL in the where
                    // clause and matches nothing, so such a row would be copied on every run but
                    // never removed.
                    archiveDB.execSQL("delete from    t_order_header      where orh_id =" + sqlQuote(c_order.getString(c_order.getColumnIndex("orh_id"))) + "  ;");

                }while (c_order.moveToNext());
                 }
            }
            // Closed before the invoice query opens, so only one top-level cursor is open at a
            // time.
            c_order.close();
             ///////////////////////////// END ORDERs
            Cursor  c      = archiveDB.rawQuery("SELECT *     FROM t_invoice_header order by ivh_id;   ", null);
            // Every invoice header is taken, with no status filter, in ivh_id order. The phase
            // count covers headers only; the child rows copied inside each step do not advance the
            // bar.
            if(c != null && c.getCount() > 0) {
                // Phase 2 switches the dialog text to the sales message.
                publishProgress(2);
                int progress_counter = 0;
                pDialog.setMax(c.getCount());

                if (c.moveToFirst()) {
                    do {
                        progress_counter++;
                        // Within one step the header insert comes first, then six child passes
                        // keyed on this header's ivh_doc_no: items, addons, flavors, drinks,
                        // instructions and payments.
                        pDialog.setProgress(progress_counter);
                        ///////////////////////////// Sales
                        tranDB.execSQL(" insert OR replace into  t_invoice_header ( " +
                                "   ivh_id ," +
                                "   ivh_doc_no ," +
                                "   ivh_order_no ," +
                                "   ivh_user_name ," +
                                "   ivh_table ," +
                                "   ivh_date ," +
                                "   ivh_customer_code ," +
                                "   ivh_customer_name ," +
                                "   ivh_customer_address_billing ," +
                                "   ivh_customer_address_delivery ," +
                                "   ivh_customer_gst_no ," +
                                "   ivh_customer_discount ," +
                                "   ivh_discount_total," +
                                "   ivh_total_before_gst," +
                                "   ivh_gst_amount," +
                                "   ivh_total_amount ," +
                                "   ivh_rounding_amount," +
                                "   ivh_total_amount_rounded," +
                                "   ivh_payment_amount," +
                                "   ivh_change_amount," +
                                "   ivh_status," +
                                "   ivh_total_forfeit," +
                                "   ivh_closing_batch," +
                                "   ivh_header_service_charge_off," +
                                "   ivh_pax," +
                                "   ivh_reason," +
                                "   ivh_sync," +
                                "   created_date, " +
                                "   modified_date    ) values (" +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_id"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_order_no"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_user_name"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_table"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_date"))) + ", " +

                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_customer_code"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_customer_name"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_customer_address_billing"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_customer_address_delivery"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_customer_gst_no"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_customer_discount"))) + ", " +


                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_discount_total"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_total_before_gst"))) + ", " +

                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_gst_amount"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_total_amount"))) + ", " +

                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_rounding_amount"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_total_amount_rounded"))) + ", " +

                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_payment_amount"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_change_amount"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_status"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_total_forfeit"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_closing_batch"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_header_service_charge_off"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_pax"))) + ", " +


                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_reason"))) + ", " +


                                "  " + sqlQuote(c.getString(c.getColumnIndex("ivh_sync"))) + ", " +
                                "  " + sqlQuote(c.getString(c.getColumnIndex("created_date"))) + ", " +

                                "  " + sqlQuote(c.getString(c.getColumnIndex("modified_date"))) + "  " +

                                "  ); "
                        );



                        //////////////////////////// Items
                        Cursor  c_item      = archiveDB.rawQuery("SELECT *     FROM t_invoice_item where ivi_doc_no  = " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + "  order by ivi_id;   ", null);
                        // Items are matched by document number, not by ivi_header_id: for a header
                        // with doc number A-100 the query selects every item whose ivi_doc_no is
                        // 'A-100'. Items whose doc number matches no header are never selected and
                        // remain in the archive.
                        if(c_item != null && c_item.getCount() > 0) {
                            if (c_item.moveToFirst()) {
                                do {
                                 // All ids, including ivi_header_id and ivi_order_id, are copied
                                 // as stored rather than regenerated, so links between the copied
                                 // tables stay the same in tranDB.
                                 tranDB.execSQL(" insert OR replace into  t_invoice_item ( " +

                            "   ivi_id ," +
                            "   ivi_header_id ," +
                            "   ivi_doc_no ," +
                            "   ivi_order_id ," +
                            "   ivi_order_no ," +
                            "   ivi_product_id ," +
                            "   ivi_product_code," +
                            "   ivi_product_barcode," +
                            "   ivi_product_name," +
                            "   ivi_product_description," +
                            "   ivi_price ," +
                            "   ivi_cost," +
                            "   ivi_quantity," +
                            "   ivi_uom," +
                            "   ivi_category_code," +
                            "   ivi_category_name," +
                            "   ivi_total_addon," +

                            "   ivi_total_service_charge_percentage," +
                            "   ivi_total_service_charge," +

                            "   ivi_discount_percentage," +
                            "   ivi_discount_value," +
                            "   ivi_discount_total," +
                            "   ivi_total_before_gst," +

                            "   ivi_gst_code," +
                            "   ivi_gst_percentage," +
                            "   ivi_gst_amount," +
                            "   ivi_total_amount," +
                            "   ivi_status," +
                            "   ivi_printer1," +
                            "   ivi_printer2," +
                            "   ivi_printer3," +
                            "   ivi_printer4," +
                            "   ivi_printer5," +
                            "   ivi_pinventory_batch," +
                            "   ivi_reason," +
                            "   ivi_order_remark," +
                            "   ivi_sync," +
                            "   created_date, " +
                            "   modified_date    ) values (" +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_id"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_header_id"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_doc_no"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_order_id"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_order_no"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_product_id"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_product_code"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_product_barcode"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_product_name"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_product_description"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_price"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_cost"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_quantity"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_uom"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_category_code"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_category_name"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_total_addon"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_total_service_charge_percentage"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_total_service_charge"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_discount_percentage"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_discount_value"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_discount_total"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_total_before_gst"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_gst_code"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_gst_percentage"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_gst_amount"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_total_amount"))) + ", " +


                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_status"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_printer1"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_printer2"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_printer3"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_printer4"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_printer5"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_pinventory_batch"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_reason"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_order_remark"))) + ", " +

                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("ivi_sync"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("created_date"))) + ", " +
                            "  " + sqlQuote(c_item.getString(c_item.getColumnIndex("modified_date"))) + "  " +
                          "    );"
                    );


                         // The id passes through String.valueOf before quoting, so a null ivi_id
                         // turns into the text null and the clause reads ivi_id ='null', unlike
                         // the header deletes, where a null id becomes NULL.
                         archiveDB.execSQL("delete from    t_invoice_item  where ivi_id =" + sqlQuote(String.valueOf(c_item.getString(c_item.getColumnIndex("ivi_id")))) + "  ;");
                                }while (c_item.moveToNext());
                            }
                        }
                        // Closed before the next child query opens, so at most one child cursor is
                        // open beside the header cursor.
                        c_item.close();
                        //////////////////////////// Addon
                        Cursor  c_addon      = archiveDB.rawQuery("SELECT *     FROM t_invoice_item_addon where ivd_doc_no  = " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + "  order by ivd_id;   ", null);
                        // Addons are matched on ivd_doc_no the same way. When the header's doc
                        // number is null, sqlQuote yields NULL, the comparison is never true, and
                        // no child rows of any kind move for that header, while the header itself
                        // is still removed.
                        if(c_addon != null && c_addon.getCount() > 0) {
                            if (c_addon.moveToFirst()) {
                                do {
                                    // ivd_ivi_id and ivd_orh_id are carried over as stored, so
                                    // each addon still points at the item and order ids copied in
                                    // the earlier passes.
                                    tranDB.execSQL(" insert OR replace into  t_invoice_item_addon ( " +

                                "   ivd_id ," +
                                "   ivd_header_id ," +
                                "   ivd_doc_no ," +
                                "   ivd_order_no ," +
                                "   ivd_orh_id ," +
                                "   ivd_ivi_id ," +
                                "   ivd_addon_id ," +
                                "   ivd_addon_code ," +
                                "   ivd_addon_name," +
                                "   ivd_addon_description," +
                                "   ivd_price," +
                                "   ivd_cost," +
                                "   ivd_quantity ," +
                                "   ivd_uom," +
                                "   ivd_total_amount," +
                                "   ivd_sync," +
                                "   created_date, " +
                                "   modified_date    ) values (" +


                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_id"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_header_id"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_doc_no"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_order_no"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_orh_id"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_ivi_id"))) + ", " +

                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_addon_id"))) + ", " +

                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_addon_code"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_addon_name"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_addon_description"))) + ", " +


                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_price"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_cost"))) + ", " +

                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_quantity"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_uom"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_total_amount"))) + ", " +

                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("ivd_sync"))) + ", " +

                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("created_date"))) + ", " +
                                "  " + sqlQuote(c_addon.getString(c_addon.getColumnIndex("modified_date"))) + "   " +

                                "  );"
                        );

                         // Deleted by ivd_id right after its copy, following the same pattern as
                         // the item loop.
                         archiveDB.execSQL("delete from    t_invoice_item_addon  where ivd_id =" + sqlQuote(String.valueOf( c_addon.getString(c_addon.getColumnIndex("ivd_id")))) + "  ;");
                                }while (c_addon.moveToNext());
                            }
                        }
                        // Closed before the flavor query opens.
                        c_addon.close();

                        //////////////////////////// flavor
                        Cursor  c_flavor      = archiveDB.rawQuery("SELECT *     FROM t_invoice_item_flavor where ivf_doc_no  = " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + "  order by ivf_id;   ", null);
                        // Flavors follow the same pattern keyed on ivf_doc_no; their column list
                        // has no sync column, unlike items, addons and instructions.
                        if(c_flavor != null && c_flavor.getCount() > 0) {
                            if (c_flavor.moveToFirst()) {
                                do {
                                    // Only the listed columns are written; any other column in the
                                    // tranDB table gets its declared default, or NULL if it has
                                    // none, because the insert names its columns explicitly.
                                    tranDB.execSQL(" insert OR replace into  t_invoice_item_flavor ( " +

                                        "   ivf_id ," +
                                        "   ivf_header_id ," +
                                        "   ivf_doc_no ," +
                                        "   ivf_order_no ," +
                                        "   ivf_orh_id ," +
                                        "   ivf_ivi_id ," +
                                        "   ivf_flavor_id ," +
                                        "   ivf_flavor_code ," +
                                        "   ivf_flavor_name," +
                                        "   ivf_price," +
                                        "   ivf_cost," +
                                        "   ivf_quantity ," +
                                        "   ivf_uom," +
                                        "   ivf_total_amount," +

                                        "   created_date, " +
                                        "   modified_date    ) values (" +


                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_id"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_header_id"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_doc_no"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_order_no"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_orh_id"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_ivi_id"))) + ", " +

                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_id"))) + ", " +

                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_code"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_name"))) + ", " +


                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_price"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_cost"))) + ", " +

                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_quantity"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_uom"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("ivf_total_amount"))) + ", " +

                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("created_date"))) + ", " +
                                        "  " + sqlQuote(c_flavor.getString(c_flavor.getColumnIndex("modified_date"))) + "   " +

                                        "  );"
                                );

                                    // Uses the same String.valueOf wrapping as the other child
                                    // deletes, with the same text null result for a null id.
                                    archiveDB.execSQL("delete from    t_invoice_item_flavor  where ivf_id =" + sqlQuote(String.valueOf( c_flavor.getString(c_flavor.getColumnIndex("ivf_id")))) + "  ;");
                                }while (c_flavor.moveToNext());
                            }
                        }
                        // Closed before the drink query opens.
                        c_flavor.close();


                        //////////////////////////// Drink
                        Cursor  c_drink      = archiveDB.rawQuery("SELECT *     FROM t_invoice_item_drink  where ivk_doc_no  = " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + "  order by ivk_id;   ", null);
                        // Drinks are keyed on ivk_doc_no; like flavors, no sync column is copied
                        // for them.
                        if(c_drink != null && c_drink.getCount() > 0) {
                            if (c_drink.moveToFirst()) {
                                do {
                                    // Values are listed in the same order as the column names; a
                                    // column added to one list must go at the same position in the
                                    // other, or values shift into the wrong columns or the
                                    // statement fails on a count mismatch.
                                    tranDB.execSQL(" insert OR replace into  t_invoice_item_drink ( " +

                                        "   ivk_id ," +
                                        "   ivk_header_id ," +
                                        "   ivk_doc_no ," +
                                        "   ivk_order_no ," +
                                        "   ivk_orh_id ," +
                                        "   ivk_ivi_id ," +
                                        "   ivk_drink_id ," +
                                        "   ivk_drink_code ," +
                                        "   ivk_drink_name," +
                                        "   ivk_price," +
                                        "   ivk_cost," +
                                        "   ivk_quantity ," +
                                        "   ivk_uom," +
                                        "   ivk_total_amount," +

                                        "   created_date, " +
                                        "   modified_date    ) values (" +


                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_id"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_header_id"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_doc_no"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_order_no"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_orh_id"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_ivi_id"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_drink_id"))) + ", " +

                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_drink_code"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_drink_name"))) + ", " +


                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_price"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_cost"))) + ", " +

                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_quantity"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_uom"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("ivk_total_amount"))) + ", " +

                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("created_date"))) + ", " +
                                        "  " + sqlQuote(c_drink.getString(c_drink.getColumnIndex("modified_date"))) + "   " +

                                        "  );"
                                );

                                    // Removes the moved drink row by ivk_id.
                                    archiveDB.execSQL("delete from    t_invoice_item_drink  where ivk_id =" + sqlQuote(String.valueOf( c_drink.getString(c_drink.getColumnIndex("ivk_id")))) + "  ;");
                                }while (c_drink.moveToNext());
                            }
                        }
                        // Closed before the instruction query opens.
                        c_drink.close();


                        //////////////////////////// instruction
                        Cursor  c_instruction      = archiveDB.rawQuery("SELECT *     FROM t_invoice_item_instruction  where ivt_doc_no  = " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + "  order by ivt_id;   ", null);
                        // Instructions are keyed on ivt_doc_no and, unlike flavors and drinks,
                        // carry ivt_sync and a description column.
                        if(c_instruction != null && c_instruction.getCount() > 0) {
                            if (c_instruction.moveToFirst()) {
                                do {
                                    // Copies the instruction with its price, cost, quantity and
                                    // total as stored, with no recalculation.
                                    tranDB.execSQL(" insert OR replace into  t_invoice_item_instruction ( " +

                                        "   ivt_id ," +
                                        "   ivt_header_id ," +
                                        "   ivt_doc_no ," +
                                        "   ivt_order_no ," +
                                        "   ivt_orh_id ," +
                                        "   ivt_ivi_id ," +
                                        "   ivt_instruction_id ," +
                                        "   ivt_instruction_code ," +
                                        "   ivt_instruction_name," +
                                        "   ivt_instruction_description," +
                                        "   ivt_price," +
                                        "   ivt_cost," +
                                        "   ivt_quantity ," +
                                        "   ivt_uom," +
                                        "   ivt_total_amount," +
                                        "   ivt_sync," +
                                        "   created_date, " +
                                        "   modified_date    ) values (" +

                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_id"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_header_id"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_doc_no"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_order_no"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_orh_id"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_ivi_id"))) + ", " +

                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_id"))) + ", " +

                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_code"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_name"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_description"))) + ", " +


                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_price"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_cost"))) + ", " +

                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_quantity"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_uom"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_total_amount"))) + ", " +

                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("ivt_sync"))) + ", " +

                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("created_date"))) + ", " +
                                        "  " + sqlQuote(c_instruction.getString(c_instruction.getColumnIndex("modified_date"))) + "   " +
                                        "  );"
                                );

                                    // Removes the moved instruction row by ivt_id.
                                    archiveDB.execSQL("delete from    t_invoice_item_instruction   where ivt_id =" + sqlQuote(String.valueOf( c_instruction.getString(c_instruction.getColumnIndex("ivt_id")))) + "  ;");

                                }while (c_instruction.moveToNext());
                            }
                        }
                        // Closed before the payment query opens.
                        c_instruction.close();


                        //////////////////////////// payment
                        Cursor  c_pay      = archiveDB.rawQuery("SELECT *     FROM t_invoice_payment where ivp_doc_no  = " + sqlQuote(c.getString(c.getColumnIndex("ivh_doc_no"))) + "  order by ivp_id;   ", null);
                        // Payments are keyed on ivp_doc_no and form the last child pass before the
                        // header delete.
                        if(c_pay != null && c_pay.getCount() > 0) {
                            if (c_pay.moveToFirst()) {
                                do {
                                    // The nine payment columns carry no created_date or
                                    // modified_date; amount, change and forfeit are copied as text
                                    // and converted by the target columns' affinity.
                                    tranDB.execSQL(" insert OR replace into  t_invoice_payment ( " +

                                        "   ivp_id ," +
                                        "   ivp_doc_no ," +
                                        "   ivp_ivh_id ," +
                                        "   ivp_sync ," +
                                        "   ivp_payment_code ," +
                                        "   ivp_payment_name ," +
                                        "   ivp_amount ," +
                                        "   ivp_change," +
                                        "   ivp_forfeit  " +


                                        "  ) values (" +


                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_id"))) + ", " +

                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_doc_no"))) + ", " +
                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_ivh_id"))) + ", " +

                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_sync"))) + ", " +

                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_payment_code"))) + ", " +
                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_payment_name"))) + ", " +

                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_amount"))) + ", " +
                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_change"))) + ", " +
                                        "  " + sqlQuote(c_pay.getString(c_pay.getColumnIndex("ivp_forfeit"))) + "   " +
                                        "  );"
                                );

                                    // Removes the moved payment row by ivp_id.
                                    archiveDB.execSQL("delete from    t_invoice_payment  where ivp_id =" + sqlQuote(String.valueOf( c_pay.getString(c_pay.getColumnIndex("ivp_id")))) + "  ;");

                                }while (c_pay.moveToNext());
                            }
                        }
                       // Closed before the header delete, ending this header's child work.
                       c_pay.close();

                        // The header is deleted only after its children are moved. The doc number
                        // used for the child queries comes from the cursor's current row.
                        archiveDB.execSQL("delete from    t_invoice_header    where ivh_id =" + sqlQuote(c.getString(c.getColumnIndex("ivh_id"))) + "  ;");




                    }while (c.moveToNext());
                }
            }
            // Closed after the last header, once all six child passes have run for each one.
            c.close();

            // Voided cart lines are all moved, in crt_id order, with no filter and no phase
            // number, so the dialog keeps the earlier message and count and this loop does not
            // move its bar.
            Cursor  c_void      = archiveDB.rawQuery("SELECT *     FROM t_cart_void  order by crt_id;   ", null);
            // An empty void table passes straight on to the stock phase.
            if(c_void != null && c_void.getCount() > 0) {
                if (c_void.moveToFirst()) {
                    do {
                        // Copies the void record with its customer, product, pricing and tax
                        // columns exactly as stored.
                        tranDB.execSQL(" insert OR replace into  t_cart_void ( " +

                            " crt_id,           " +
                            " crt_void_user_name,  " +
                            " crt_void_datetime,   " +
                            " crt_cart_id,         " +


                            " crt_customer_code                 ," +
                            " crt_customer_name                ," +
                            " crt_customer_address_billing     ," +
                            " crt_customer_address_delivery    ," +
                            " crt_customer_gst_no              ," +
                            " crt_customer_discount            ," +


                            " crt_product_id               ," +
                            " crt_product_code             ," +
                            " crt_product_barcode          ," +
                            " crt_product_name             ," +
                            " crt_product_description      ," +
                            " crt_price                    ," +
                            " crt_cost                     ," +
                            " crt_quantity                 ," +
                            " crt_uom                      ," +

                            " crt_total_addon              ," +
                            " crt_total_drink              ," +
                            " crt_total_flavor             ," +
                            " crt_attribute                ," +
                            " crt_size                     ," +

                            " crt_discount_percentage      ," +
                            " crt_discount_value           ," +
                            " crt_discount_total           ," +
                            " crt_total_before_gst         ," +

                            " crt_gst_mode                 , " +
                            " crt_gst_code                 , " +
                            " crt_gst_percentage           , " +
                            " crt_gst_amount               , " +
                            " crt_total_amount             , " +
                            " crt_reason                   , " +


                            " crt_sync,  " +
                            " created_date,  " +
                            " modified_date   " +

                            " ) values (  " +

                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_id"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_void_user_name"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_void_datetime"))) + ", " +

                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_cart_id"))) + ", " +


                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_customer_code"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_customer_name"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_customer_address_billing"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_customer_address_delivery"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_customer_gst_no"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_customer_discount"))) + ", " +


                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_product_id"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_product_code"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_product_barcode"))) + ", " +

                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_product_name"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_product_description"))) + ", " +


                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_price"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_cost"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_quantity"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_uom"))) + ", " +

                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_total_addon"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_total_drink"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_total_flavor"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_attribute"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_size"))) + ", " +

                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_discount_percentage"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_discount_value"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_discount_total"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_total_before_gst"))) + ", " +


                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_gst_mode"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_gst_code"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_gst_percentage"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_gst_amount"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_total_amount"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_reason"))) + ", " +


                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("crt_sync"))) + ", " +
                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("created_date"))) + ", " +

                            "  " + sqlQuote(c_void.getString(c_void.getColumnIndex("modified_date"))) + "   " +

                            "  );"
                    );

                        // Removes the moved void row by crt_id.
                        archiveDB.execSQL("delete from    t_cart_void  where crt_id =" + sqlQuote(String.valueOf( c_void.getString(c_void.getColumnIndex("crt_id")))) + "  ;");
                    }while (c_void.moveToNext());
                }
            }
            // Closed before the stock query opens.
            c_void.close();


            // Every stock transaction moves, in tra_id order; balance before and balance after are
            // copied as stored rather than recomputed from the plus and minus quantities.
            Cursor  c_stock      = archiveDB.rawQuery("SELECT *     FROM t_stock_transaction  order by tra_id;   ", null);
            if(c_stock != null && c_stock.getCount() > 0) {
                // Phase 3 switches the dialog text to the stock message.
                publishProgress(3);
                int progress_counter = 0;
                // The maximum is reset to the stock row count, so the bar restarts for this last
                // phase.
                pDialog.setMax(c_stock.getCount());

                if (c_stock.moveToFirst()) {
                    do {
                        progress_counter++;
                        pDialog.setProgress(progress_counter);

                        // Copies the stock row with the same replace-on-conflict rule as the other
                        // tables.
                        tranDB.execSQL(" insert OR replace into  t_stock_transaction ( " +

                                "   tra_id ," +
                                "   tra_date ," +
                                "   tra_description ," +
                                "   tra_user ," +
                                "   tra_product_id ," +
                                "   tra_product_code ," +
                                "   tra_balance_before ," +
                                "   tra_quantity_plus ," +
                                "   tra_quantity_minus ," +
                                "   tra_balance_after ," +

                                "   tra_status," +
                                "   tra_sync," +
                                "   created_date, " +
                                "   modified_date    ) values (" +

                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_id"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_date"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_description"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_user"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_product_id"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_product_code"))) + ", " +

                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_balance_before"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_quantity_plus"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_quantity_minus"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_balance_after"))) + ", " +

                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_status"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("tra_sync"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("created_date"))) + ", " +
                                "  " + sqlQuote(c_stock.getString(c_stock.getColumnIndex("modified_date"))) + "   " +

                                "  );"
                        );

                        // Removes the moved stock row by tra_id.
                        archiveDB.execSQL("delete from    t_stock_transaction  where tra_id =" + sqlQuote(String.valueOf( c_stock.getString(c_stock.getColumnIndex("tra_id")))) + "  ;");

                    }while (c_stock.moveToNext());
                }
            }
            // Closed before returning, so no cursor stays open on the archive when onPostExecute
            // closes it.
            c_stock.close();
            // The returned null is passed to onPostExecute, which does not read it.
            return null;

        }
        /**
         * Runs on the main thread after doInBackground returns. If doInBackground throws, this
         * method does not run, so the non-cancelable dialog stays up and no callback is sent.
         */
        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so the dialog is gone before the caller reacts to the callback.
            pDialog.dismiss();
            // All three handles are closed before the callback, so the caller must open its own
            // connection to read the restored data, and this instance cannot run another restore.
            archiveDB.close();
            tranDB.close();
            posDB.close();
            // DONE_RESTORE is the only value this class sends through JobDone.
            callerActivity.call_back_jobdone("DONE_RESTORE");

        }
        /**
         * Runs on the main thread before doInBackground starts, so the dialog exists before any
         * loop touches it.
         */
        @Override
        protected void onPreExecute() {
            // Built anew on each run from this_context, so any earlier dialog is replaced rather
            // than reused.
            pDialog = new ProgressDialog(this_context);
            pDialog.setTitle("Restore Data");
            pDialog.setMessage("Restoring...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog; only onPostExecute does.
            pDialog.setCancelable(false);
            // Determinate horizontal style so the setMax and setProgress calls in the loops show a
            // filling bar.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // This maximum of 100 only holds until the first phase that has rows sets its own.
            pDialog.setMax(100);
            pDialog.show();
        }

        /**
         * Receives the phase numbers 0 to 3 from publishProgress and changes only the message; the
         * bar's max and position are set directly in the loops.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            // values[0] is an Integer and equals(0) boxes the literal, so the test compares
            // values; a number outside 0 to 3 would leave the message unchanged.
            if (values[0].equals(0))
            {
                // Shown while closing batches are copied.
                pDialog.setMessage("Copying Closing Data");
            }

            if (values[0].equals(1))
            {
                // Shown while order headers are copied, replacing the closing message.
                pDialog.setMessage("Copying Order Data");
            }

            if (values[0].equals(2))
            {
                // Shown for invoice headers and their child rows, and it stays up through the void
                // loop, which publishes no phase.
                pDialog.setMessage("Copying Sales Data");
            }

            if (values[0].equals(3))
            {
                // The last message of a run; it stays shown until onPostExecute dismisses the
                // dialog.
                pDialog.setMessage("Copying Stock Transaction Data");
            }

        }


    }




}
