/*
 * Moves records for a chosen date range out of the archive database and back into the transaction
 * database, with a horizontal progress dialog shown while the work runs. The constructor opens the
 * databases. restoreData stores the range in fields and starts a background task that reads them.
 * The task works through closings, order headers, invoice headers with their item, addon, flavor,
 * drink, instruction and payment rows, and voided cart rows, in that order. Each row is written to
 * the transaction database with INSERT OR REPLACE and only then deleted from the archive, one
 * statement at a time with no wrapping transaction, and every spliced value passes through
 * escapeSql.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Holds the database handles, the date range and the dialog reference that the public entry point
 * and the inner task share. Each restoreData call overwrites the range and starts a fresh task.
 * Two overlapping calls would therefore read the same fields and replace the same pDialog
 * reference.
 */
public class restore_data {
    // database
    SQLiteDatabase posDB;
    /**
     * Target of every copy. Each moved row is written here with INSERT OR REPLACE, so a row
     * already present under the same key is replaced rather than rejected.
     */
    SQLiteDatabase tranDB;
    /**
     * Source of every copy. All SELECTs in the task read from here, and each moved row is deleted
     * from here by its id once its insert into tranDB has run without throwing.
     */
    SQLiteDatabase archiveDB;
    /**
     * Day text with no time part. The closing and void filters append " 00:00:00" to it to form a
     * lower bound, while the order and invoice filters compare it bare. It stays empty until
     * restoreData assigns it.
     */
    String start_date = "";
    /**
     * Day text for the upper end of the range. The closing and void filters append " 23:59:59" so
     * the whole last day is included, while the order and invoice filters use it unchanged.
     */
    String end_date = "";

    // set progress bar
    ProgressDialog pDialog;
    /**
     * Opens all three databases and owns the ProgressDialog built in onPreExecute, so it must be a
     * context that can host a dialog at the time restoreData is called.
     */
    Context this_context;

    /**
     * Opens, or creates empty when absent, three app-private databases by file name. Creating a
     * file does not create tables: a later rawQuery against a table that does not exist throws
     * SQLiteException and ends the task.
     */
    public restore_data (Context ipContext) {
        this_context = ipContext;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        // Transaction database handle; openOrCreateDatabase with MODE_PRIVATE places the file in
        // the app's own database directory.
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        // Archive database handle, opened the same way. Rows reach tranDB from here only through
        // the task below.
        archiveDB = this_context.openOrCreateDatabase("pkopitiam_archive_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Entry point. It stores the range and starts the background copy, then returns at once, so
     * the caller cannot learn from this method when the move has finished. The end of the work is
     * marked only by the dialog dismissal in onPostExecute.
     */
    public void restoreData (String v_start_date, String v_end_date) {
        // Both fields are assigned before execute, so the task, which reads them while it runs,
        // uses this call's range.
        start_date = v_start_date;
        end_date = v_end_date;
        // restore data here
        restore_data.restoreData_async_task MyrestoreData_async_task = new restore_data.restoreData_async_task();
        // execute runs onPreExecute on the calling thread before doInBackground starts on a
        // worker. That is why this method is expected to be called on the UI thread, where the
        // dialog can be shown.
        MyrestoreData_async_task.execute();
    }

    // doubles single quotes so a value can sit inside a '...' SQL literal; null becomes SQL NULL
    private static String escapeSql(String value) {
        // For example, a'b becomes a''b, which SQLite reads back as a'b inside the quotes. A null
        // cell closes the surrounding quotes and joins NULL to two empty texts, which SQLite
        // evaluates to NULL, so a copied NULL arrives in the target as SQL NULL.
        if (value == null) {
            return "' || NULL || '";
        }
        // Only the single quote is altered, since inside a SQL string literal it is the only
        // character that ends the text. Backslashes, percent signs and other characters pass
        // through unchanged.
        return value.replace("'", "''");
    }

    // moves archived records of the date range back into the transaction database
    private class restoreData_async_task extends AsyncTask<String, Integer, String> {

        /**
         * Runs on a worker thread and performs the whole move in four stages: closings, orders,
         * invoices with their six child tables, then voids. Each stage selects its range from
         * archiveDB. For each row it builds an INSERT OR REPLACE that names its columns
         * explicitly, runs it on tranDB, and then deletes the source row from archiveDB by id. The
         * params are not read, because the range comes from the outer fields. Any SQLException
         * thrown by a query or statement ends the task at that point, and rows moved before it
         * stay moved.
         */
        @Override
        protected String doInBackground(String... params) {
            // copy closing
            String     sqlClosingTemp = "SELECT *     " +
                    "FROM t_closing  " +
                    "where created_date >= '" + escapeSql(start_date) + " 00:00:00'  " +
                    "and created_date <= '" + escapeSql(end_date) + " 23:59:59'  " +
                    "and ( NOT cls_batch = 'DRAFT'  ) " +
                    " order by cls_id;   ";

            // Selects closings whose created_date text lies between start_date at midnight and
            // end_date at 23:59:59, skipping rows whose cls_batch is DRAFT. For example, with
            // start D1 and end D2 the bounds are 'D1 00:00:00' and 'D2 23:59:59', so a
            // created_date of 'D2 18:30:00' sorts inside and is moved. NOT cls_batch = 'DRAFT'
            // evaluates to NULL when the batch is NULL, so closings with no batch are also left in
            // the archive.
            Cursor c_closing = archiveDB.rawQuery(sqlClosingTemp,null);

            // An empty result skips the whole stage. publishProgress(0) and its message therefore
            // appear only when at least one closing matches.
            if (c_closing != null && c_closing.getCount() > 0) {
                // Counts rows handled in this stage. It starts at zero and reaches getCount on the
                // last row, so the bar ends full.
                int      progress_counter = 0;
                // Sends stage code 0, which onProgressUpdate turns into the closing message on the
                // UI thread. The value is a stage code, not a percentage.
                publishProgress(0);
                // Replaces the starting maximum of 100 with this stage's row count. With 3
                // matching closings the bar shows 1 of 3, 2 of 3 and then 3 of 3 as the loop runs.
                pDialog.setMax(c_closing.getCount());
                // getCount was above zero, so moving to the first row succeeds and the do-while
                // body can read it before any moveToNext.
                c_closing.moveToFirst();
                if (c_closing != null) {
                    // A do-while fits because the cursor already sits on the first row. moveToNext
                    // at the bottom returns false after the last row and ends the loop.
                    do {
                        progress_counter++;
                        // The bar is updated directly from the worker thread rather than through
                        // publishProgress, and it advances as each row starts being copied.
                        pDialog.setProgress(progress_counter);

                        // insert into target db
                        String  sql = "insert OR replace into t_closing (" +
                                "  " + "cls_id" + " ," +
                                "  " + "cls_batch" + " ," +
                                "  " + "cls_initial_cash" + " ," +
                                "  " + "cls_money_cents_1" + " ," +
                                "  " + "cls_money_cents_5" + " ," +
                                "  " + "cls_money_cents_10" + " ," +
                                "  " + "cls_money_cents_20" + " ," +
                                "  " + "cls_money_cents_50" + " ," +
                                "  " + "cls_money_notes_1" + " ," +
                                "  " + "cls_money_notes_2" + " ," +
                                "  " + "cls_money_notes_5" + " ," +
                                "  " + "cls_money_notes_10" + " ," +
                                "  " + "cls_money_notes_20" + " ," +
                                "  " + "cls_money_notes_50" + " ," +
                                "  " + "cls_money_notes_100" + " ," +
                                "  " + "cls_money_notes_500" + " ," +
                                "  " + "cls_money_notes_1000" + " ," +
                                "  " + "cls_closing_cash" + " ," +
                                "  " + "cls_total_sales" + " ," +
                                "  " + "cls_total_different" + " ," +
                                "  " + "cls_total_sales_cash" + " ," +
                                "  " + "cls_total_sales_non_cash" + "," +
                                "  " + "cls_forfeit" + "," +
                                "  " + "created_date" + "," +
                                "  " + "modified_date" + "  ) " +
                                "values (  " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_id"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_batch"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_initial_cash"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_1"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_5"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_10"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_20"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_cents_50"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_2"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_5"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_10"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_20"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_50"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_100"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_500"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1000"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_closing_cash"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_sales"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_different"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_sales_cash"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_total_sales_non_cash"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_forfeit"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("created_date"))) + "', " +
                                "'" + escapeSql(c_closing.getString(c_closing.getColumnIndex("modified_date"))) + "'  " +
                                ");";
                        // The insert runs before the delete. If execSQL throws here, the delete
                        // below is not reached and this closing stays in the archive. Values go in
                        // as quoted text; where a target column has numeric affinity, SQLite turns
                        // well-formed number text back into a number. Any target column not named
                        // in the list gets its default, even on a replace, because REPLACE removes
                        // the conflicting row before inserting.
                        tranDB.execSQL(sql);

                        // delete from archive record
                        archiveDB.execSQL("delete from    t_closing  where cls_id ='" + escapeSql(c_closing.getString(c_closing.getColumnIndex("cls_id"))) + "'  ;");

                        //close to move next record
                    } while (c_closing.moveToNext());
                }
            }
            // Releases the cursor once the stage is done, whether or not rows were found, before
            // the next query opens its own.
            c_closing.close();

            // copy order header
            String     sqlOrderTemp = "SELECT *     " +
                    "FROM t_order_header  " +
                    "where orh_date >= '" + escapeSql(start_date) + "'  " +
                    "and orh_date <= '" + escapeSql(end_date) + "'  " +
                    "and ( orh_status = 'POSTED'  or orh_status = 'REJECTED'    " +
                    " ) " +
                    " order by orh_id;   ";

            // Selects order headers whose orh_date text lies between the bare start and end
            // strings, with no time suffix, and whose status is POSTED or REJECTED; headers with
            // any other status stay in the archive. Because the comparison is textual, an orh_date
            // equal to end_date is included. A value that continues end_date with more characters
            // sorts after it and is not included.
            Cursor c_order = archiveDB.rawQuery(sqlOrderTemp, null);

            // Same structure as the closing stage. When nothing matches, the dialog keeps whatever
            // message and bar values the previous stage left.
            if (c_order != null && c_order.getCount() > 0) {
                int      progress_counter = 0;
                // Stage code 1 makes onProgressUpdate show the order message.
                publishProgress(1);
                // Resets the maximum to this stage's row count. progress_counter is declared anew
                // in this block, so the bar starts again from zero for orders.
                pDialog.setMax(c_order.getCount());
                c_order.moveToFirst();
                if (c_order != null) {
                    // One iteration per order header: the header is copied, then deleted from the
                    // archive, before the cursor moves on.
                    do {
                        progress_counter++;
                        pDialog.setProgress(progress_counter);

                        // insert into target db
                        String  sql = "insert OR replace into t_order_header (" +
                                "  " + "orh_id" + " ," +
                                "  " + "orh_doc_no" + " ," +
                                "  " + "orh_invoice_no" + " ," +
                                "  " + "orh_table" + " ," +
                                "  " + "orh_device_id" + " ," +
                                "  " + "orh_user_name" + " ," +
                                "  " + "orh_date" + " ," +
                                "  " + "orh_customer_code" + " ," +
                                "  " + "orh_customer_name" + " ," +
                                "  " + "orh_customer_address_billing" + " ," +
                                "  " + "orh_customer_address_delivery" + " ," +
                                "  " + "orh_customer_gst_no" + " ," +
                                "  " + "orh_customer_discount" + " ," +
                                "  " + "orh_discount_total" + "," +
                                "  " + "orh_total_before_gst" + "," +
                                "  " + "orh_gst_amount" + "," +
                                "  " + "orh_total_amount" + " ," +
                                "  " + "orh_rounding_amount" + "," +
                                "  " + "orh_total_amount_rounded" + "," +
                                "  " + "orh_payment_amount" + "," +
                                "  " + "orh_change_amount" + "," +
                                "  " + "orh_status" + "," +
                                "  " + "orh_total_forfeit" + "," +
                                "  " + "orh_closing_batch" + "," +
                                "  " + "orh_sync" + "," +
                                "  " + "created_date" + "," +
                                "  " + "modified_date" + "  ) " +
                                "values (  " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_id"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_doc_no"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_invoice_no"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_table"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_device_id"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_user_name"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_date"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_code"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_name"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_address_billing"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_address_delivery"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_gst_no"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_customer_discount"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_discount_total"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_before_gst"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_gst_amount"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_amount"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_rounding_amount"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_amount_rounded"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_payment_amount"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_change_amount"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_status"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_total_forfeit"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_closing_batch"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_sync"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("created_date"))) + "', " +
                                "'" + escapeSql(c_order.getString(c_order.getColumnIndex("modified_date"))) + "'  " +
                                ");";
                        // Order headers are moved on their own; no child table is read for them in
                        // this stage, unlike the invoice stage below. A failed insert leaves this
                        // header in the archive, just as for closings.
                        tranDB.execSQL(sql);

                        // delete from archive record
                        archiveDB.execSQL("delete from    t_order_header  where orh_id ='" + escapeSql(c_order.getString(c_order.getColumnIndex("orh_id"))) + "'  ;");

                        //close to move next record
                    } while (c_order.moveToNext());
                }
            }
            // The order cursor is closed before the invoice stage opens its cursors.
            c_order.close();

            // select invoice
            String     sqlTemp = "SELECT *     " +
                    "FROM t_invoice_header " +
                    "where ivh_date >= '" + escapeSql(start_date) + "'  " +
                    "and ivh_date <= '" + escapeSql(end_date) + "'  " +
                    " order by ivh_id;   ";

            // Selects every invoice header whose ivh_date text lies in the bare range, with no
            // status filter, ordered by ivh_id. Headers, and the children fetched for each one,
            // therefore move in ascending header id order.
            Cursor c = archiveDB.rawQuery(sqlTemp,null);

            // This stage nests six child copies inside each header iteration. One progress step
            // covers a header together with all of its children.
            if (c != null && c.getCount() > 0) {
                int      progress_counter = 0;
                // Stage code 2 selects the sales message. The void stage sends no code, so void
                // rows are moved under whatever message was set last.
                publishProgress(2); // update message of progress bar
                // The maximum is the header count only; child rows never advance the bar. With 2
                // headers holding 10 items between them, the bar still moves in two steps.
                pDialog.setMax(c.getCount());
                c.moveToFirst();
                if (c != null) {
                    do {
                        // Counts headers, not child rows; the counter reaches the header count
                        // once the last header's children are done.
                        progress_counter++;
                        pDialog.setProgress(progress_counter);

                        // insert into target db
                        String  sql = "insert OR replace into t_invoice_header (" +
                                "  " + "ivh_id" + " ," +
                                "  " + "ivh_doc_no" + " ," +
                                "  " + "ivh_order_no" + " ," +
                                "  " + "ivh_user_name" + " ," +
                                "  " + "ivh_table" + " ," +
                                "  " + "ivh_date" + " ," +
                                "  " + "ivh_customer_code" + " ," +
                                "  " + "ivh_customer_name" + " ," +
                                "  " + "ivh_customer_address_billing" + " ," +
                                "  " + "ivh_customer_address_delivery" + " ," +
                                "  " + "ivh_customer_gst_no" + " ," +
                                "  " + "ivh_customer_discount" + " ," +
                                "  " + "ivh_discount_total" + "," +
                                "  " + "ivh_total_before_gst" + "," +
                                "  " + "ivh_gst_amount" + "," +
                                "  " + "ivh_total_amount" + " ," +
                                "  " + "ivh_rounding_amount" + "," +
                                "  " + "ivh_total_amount_rounded" + "," +
                                "  " + "ivh_payment_amount" + "," +
                                "  " + "ivh_change_amount" + "," +
                                "  " + "ivh_status" + "," +
                                "  " + "ivh_total_forfeit" + "," +
                                "  " + "ivh_closing_batch" + "," +
                                "  " + "ivh_sync" + "," +
                                "  " + "created_date" + "," +
                                "  " + "modified_date" + "  ) " +
                                "values (  " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_id"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_order_no"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_user_name"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_table"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_date"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_customer_code"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_customer_name"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_customer_address_billing"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_customer_address_delivery"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_customer_gst_no"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_customer_discount"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_discount_total"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_total_before_gst"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_gst_amount"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_total_amount"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_rounding_amount"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_total_amount_rounded"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_payment_amount"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_change_amount"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_status"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_total_forfeit"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_closing_batch"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("ivh_sync"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("created_date"))) + "', " +
                                "'" + escapeSql(c.getString(c.getColumnIndex("modified_date"))) + "'  " +
                                ");";
                        // The header is inserted, and then deleted from the archive, before any of
                        // its children are read. The child queries below take ivh_doc_no from
                        // cursor c rather than querying the header table again.
                        tranDB.execSQL(sql);

                        // delete from archive record
                        archiveDB.execSQL("delete from    t_invoice_header  where ivh_id ='" + escapeSql(c.getString(c.getColumnIndex("ivh_id"))) + "'  ;");

                        // select to copy product
                        String     sqlTemp1 = "SELECT *     " +
                                "FROM t_invoice_item " +
                                "where ivi_doc_no  = '" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "'  " +
                                " order by ivi_id;   ";

                        // Picks items whose ivi_doc_no equals this header's document number, not
                        // by header id or date. Every archived item carrying that number moves
                        // with this header, including one whose own dates fall outside the range.
                        Cursor c_item = archiveDB.rawQuery(sqlTemp1,null);

                        // A header with no items skips this copy. The addon, flavor, drink,
                        // instruction and payment copies below still run for it.
                        if (c_item != null && c_item.getCount() > 0) {
                            c_item.moveToFirst();
                            if (c_item != null) {
                                // Each item is inserted into tranDB and then deleted from the
                                // archive by ivi_id before moveToNext; a thrown insert stops the
                                // task with the remaining items still archived.
                                do {
                                    // insert into target db
                                    sql = "insert OR replace into t_invoice_item (" +
                                            "  " + "ivi_id" + " ," +
                                            "  " + "ivi_header_id" + " ," +
                                            "  " + "ivi_doc_no" + " ," +
                                            "  " + "ivi_order_id" + " ," +
                                            "  " + "ivi_order_no" + " ," +
                                            "  " + "ivi_product_id" + " ," +
                                            "  " + "ivi_product_code" + "," +
                                            "  " + "ivi_product_barcode" + "," +
                                            "  " + "ivi_product_name" + "," +
                                            "  " + "ivi_product_description" + "," +
                                            "  " + "ivi_price" + " ," +
                                            "  " + "ivi_cost" + "," +
                                            "  " + "ivi_quantity" + "," +
                                            "  " + "ivi_uom" + "," +
                                            "  " + "ivi_category_code" + "," +
                                            "  " + "ivi_category_name" + "," +
                                            "  " + "ivi_total_addon" + "," +
                                            "  " + "ivi_total_service_charge_percentage" + "," +
                                            "  " + "ivi_total_service_charge" + "," +
                                            "  " + "ivi_discount_percentage" + "," +
                                            "  " + "ivi_discount_value" + "," +
                                            "  " + "ivi_discount_total" + "," +
                                            "  " + "ivi_total_before_gst" + "," +
                                            "  " + "ivi_gst_code" + "," +
                                            "  " + "ivi_gst_percentage" + "," +
                                            "  " + "ivi_gst_amount" + "," +
                                            "  " + "ivi_total_amount" + "," +
                                            "  " + "ivi_status" + "," +
                                            "  " + "ivi_printer1" + "," +
                                            "  " + "ivi_printer2" + "," +
                                            "  " + "ivi_printer3" + "," +
                                            "  " + "ivi_printer4" + "," +
                                            "  " + "ivi_printer5" + "," +
                                            "  " + "ivi_pinventory_batch" + "," +
                                            "  " + "ivi_sync" + "," +
                                            "  " + "created_date" + "," +
                                            "  " + "modified_date" + "  ) " +
                                            "values (  " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_id"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_header_id"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_doc_no"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_order_id"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_order_no"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_id"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_code"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_barcode"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_name"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_product_description"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_price"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_cost"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_quantity"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_uom"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_category_code"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_category_name"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_addon"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_service_charge_percentage"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_service_charge"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_discount_percentage"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_discount_value"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_discount_total"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_before_gst"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_gst_code"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_gst_percentage"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_gst_amount"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_total_amount"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_status"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer1"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer2"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer3"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer4"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_printer5"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_pinventory_batch"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("ivi_sync"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("created_date"))) + "', " +
                                            "'" + escapeSql(c_item.getString(c_item.getColumnIndex("modified_date"))) + "'  " +
                                            ");";
                                    // This reuses the sql variable declared for the header. The
                                    // header statement has already run, so its text is no longer
                                    // needed. ivi_header_id and ivi_doc_no are copied exactly as
                                    // they are, so the links to the header survive in tranDB.
                                    tranDB.execSQL(sql);

                                    // delete from archive record
                                    archiveDB.execSQL("delete from    t_invoice_item  where ivi_id ='" + escapeSql(String.valueOf(c_item.getString(c_item.getColumnIndex("ivi_id")))) + "'  ;");

                                    //close to move next record
                                } while (c_item.moveToNext());
                            }
                        }
                        // The item cursor is closed inside the header loop. At most one child
                        // cursor is open alongside c at any moment.
                        c_item.close();

                        // select to copy product addon
                        String     sqlTemp2 = "SELECT *     " +
                                "FROM t_invoice_item_addon  " +
                                "where ivd_doc_no  = '" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "'  " +
                                " order by ivd_id;   ";

                        // Addon rows are matched on ivd_doc_no against the same header document
                        // number. Their ivd_ivi_id link to an item is copied as data but plays no
                        // part in selecting them.
                        Cursor c_addon = archiveDB.rawQuery(sqlTemp2,null);

                        // No addons for this document means the loop body never runs and the
                        // cursor is simply closed.
                        if (c_addon != null && c_addon.getCount() > 0) {
                            c_addon.moveToFirst();
                            if (c_addon != null) {
                                // Each addon is copied then deleted in turn; the ordering by
                                // ivd_id only fixes the sequence of statements, not which rows
                                // move.
                                do {
                                    // insert into target db
                                    sql = "insert OR replace into t_invoice_item_addon (" +
                                            "  " + "ivd_id" + " ," +
                                            "  " + "ivd_header_id" + " ," +
                                            "  " + "ivd_doc_no" + " ," +
                                            "  " + "ivd_order_no" + " ," +
                                            "  " + "ivd_orh_id" + " ," +
                                            "  " + "ivd_ivi_id" + " ," +
                                            "  " + "ivd_addon_id" + " ," +
                                            "  " + "ivd_addon_code" + " ," +
                                            "  " + "ivd_addon_name" + "," +
                                            "  " + "ivd_price" + "," +
                                            "  " + "ivd_cost" + "," +
                                            "  " + "ivd_quantity" + " ," +
                                            "  " + "ivd_uom" + "," +
                                            "  " + "ivd_total_amount" + "," +
                                            "  " + "ivd_sync" + "," +
                                            "  " + "created_date" + "," +
                                            "  " + "modified_date" + "  " +
                                            ") " +
                                            "values (  " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_id"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_header_id"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_doc_no"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_order_no"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_orh_id"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_ivi_id"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_addon_id"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_addon_code"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_addon_name"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_price"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_cost"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_quantity"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_uom"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_total_amount"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("ivd_sync"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("created_date"))) + "', " +
                                            "'" + escapeSql(c_addon.getString(c_addon.getColumnIndex("modified_date"))) + "'  " +
                                            "  );";
                                    // Writes the addon with seventeen named columns; any other
                                    // column in the target table takes its default.
                                    tranDB.execSQL(sql);

                                    // delete from archive record
                                    archiveDB.execSQL("delete from    t_invoice_item_addon  where ivd_id ='" + escapeSql(String.valueOf(c_addon.getString(c_addon.getColumnIndex("ivd_id")))) + "'  ;");

                                    //close to move next record
                                } while (c_addon.moveToNext());
                            }
                        }
                        // Closed before the flavor query, so addon and flavor cursors are never
                        // open together.
                        c_addon.close();

                        // select to copy product flavor
                        String     sqlTemp6 = "SELECT *     " +
                                "FROM t_invoice_item_flavor " +
                                "where ivf_doc_no  = '" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "'  " +
                                " order by ivf_id;   ";

                        // Flavor rows follow the same document-number match. This column list
                        // names no sync column, so whatever such a column holds in the target
                        // falls to its default on insert or replace.
                        Cursor c_flavor = archiveDB.rawQuery(sqlTemp6,null);

                        // Skipped when the document has no flavors.
                        if (c_flavor != null && c_flavor.getCount() > 0) {
                            c_flavor.moveToFirst();
                            if (c_flavor != null) {
                                // Each flavor row is inserted into tranDB and then deleted from
                                // the archive by ivf_id.
                                do {
                                    // insert into target db
                                    sql = "insert OR replace into t_invoice_item_flavor (" +
                                            "  " + "ivf_id" + " ," +
                                            "  " + "ivf_header_id" + " ," +
                                            "  " + "ivf_doc_no" + " ," +
                                            "  " + "ivf_order_no" + " ," +
                                            "  " + "ivf_orh_id" + " ," +
                                            "  " + "ivf_ivi_id" + " ," +
                                            "  " + "ivf_flavor_id" + " ," +
                                            "  " + "ivf_flavor_code" + " ," +
                                            "  " + "ivf_flavor_name" + "," +
                                            "  " + "ivf_price" + "," +
                                            "  " + "ivf_cost" + "," +
                                            "  " + "ivf_quantity" + " ," +
                                            "  " + "ivf_uom" + "," +
                                            "  " + "ivf_total_amount" + "," +
                                            "  " + "created_date" + "," +
                                            "  " + "modified_date" + "  " +
                                            ") " +
                                            "values (  " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_id"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_header_id"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_doc_no"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_order_no"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_orh_id"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_ivi_id"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_id"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_code"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_flavor_name"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_price"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_cost"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_quantity"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_uom"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("ivf_total_amount"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("created_date"))) + "', " +
                                            "'" + escapeSql(c_flavor.getString(c_flavor.getColumnIndex("modified_date"))) + "'  " +
                                            "  );";
                                    // Carries the flavor's header, order and item ids across
                                    // unchanged, so its links to the already moved header and
                                    // items stay intact.
                                    tranDB.execSQL(sql);

                                    // delete from archive record
                                    archiveDB.execSQL("delete from    t_invoice_item_flavor  where ivf_id ='" + escapeSql(String.valueOf(c_flavor.getString(c_flavor.getColumnIndex("ivf_id")))) + "'  ;");

                                    //close to move next record
                                } while (c_flavor.moveToNext());
                            }
                        }
                        // Releases the flavor cursor before the drink query.
                        c_flavor.close();

                        // select to copy product drink
                        String     sqlTemp7 = "SELECT *     " +
                                "FROM t_invoice_item_drink " +
                                " where ivk_doc_no  = '" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "'  " +
                                " order by ivk_id;   ";

                        // Drink rows match on ivk_doc_no against the header's document number and
                        // move in ivk_id order.
                        Cursor c_drink = archiveDB.rawQuery(sqlTemp7,null);

                        // Skipped when the document has no drink rows.
                        if (c_drink != null && c_drink.getCount() > 0) {
                            c_drink.moveToFirst();
                            if (c_drink != null) {
                                // Copy then delete per drink row, with the same failure rule as
                                // the header: an exception on insert leaves that row and every
                                // later one in the archive.
                                do {
                                    // insert into target db
                                    sql = "insert OR replace into t_invoice_item_drink (" +
                                            "  " + "ivk_id" + " ," +
                                            "  " + "ivk_header_id" + " ," +
                                            "  " + "ivk_doc_no" + " ," +
                                            "  " + "ivk_order_no" + " ," +
                                            "  " + "ivk_orh_id" + " ," +
                                            "  " + "ivk_ivi_id" + " ," +
                                            "  " + "ivk_drink_id" + " ," +
                                            "  " + "ivk_drink_code" + " ," +
                                            "  " + "ivk_drink_name" + "," +
                                            "  " + "ivk_price" + "," +
                                            "  " + "ivk_cost" + "," +
                                            "  " + "ivk_quantity" + " ," +
                                            "  " + "ivk_uom" + "," +
                                            "  " + "ivk_total_amount" + "," +
                                            "  " + "created_date" + "," +
                                            "  " + "modified_date" + "  " +
                                            ") " +
                                            "values (  " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_id"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_header_id"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_doc_no"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_order_no"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_orh_id"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_ivi_id"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_drink_id"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_drink_code"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_drink_name"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_price"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_cost"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_quantity"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_uom"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("ivk_total_amount"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("created_date"))) + "', " +
                                            "'" + escapeSql(c_drink.getString(c_drink.getColumnIndex("modified_date"))) + "'  " +
                                            "  );";
                                    // Writes sixteen named columns; as with flavors, no sync
                                    // column is listed.
                                    tranDB.execSQL(sql);

                                    // delete from archive record
                                    archiveDB.execSQL("delete from    t_invoice_item_drink  where ivk_id ='" + escapeSql(String.valueOf(c_drink.getString(c_drink.getColumnIndex("ivk_id")))) + "'  ;");

                                    //close to move next record
                                } while (c_drink.moveToNext());
                            }
                        }
                        // Releases the drink cursor before the instruction query.
                        c_drink.close();

                        // select to copy product instruction
                        String     sqlTemp8 = "SELECT *     " +
                                "FROM t_invoice_item_instruction  " +
                                "where ivt_doc_no  = '" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "'  " +
                                " order by ivt_id;   ";

                        // Instruction rows match on ivt_doc_no and move in ivt_id order; unlike
                        // flavors and drinks, their list includes ivt_sync.
                        Cursor c_instruction = archiveDB.rawQuery(sqlTemp8,null);

                        // Skipped when the document has no instruction rows.
                        if (c_instruction != null && c_instruction.getCount() > 0) {
                            c_instruction.moveToFirst();
                            if (c_instruction != null) {
                                // Each instruction row is inserted and then removed from the
                                // archive by ivt_id.
                                do {
                                    // insert into target db
                                    sql = "insert OR replace into t_invoice_item_instruction (" +
                                            "  " + "ivt_id" + " ," +
                                            "  " + "ivt_header_id" + " ," +
                                            "  " + "ivt_doc_no" + " ," +
                                            "  " + "ivt_order_no" + " ," +
                                            "  " + "ivt_orh_id" + " ," +
                                            "  " + "ivt_ivi_id" + " ," +
                                            "  " + "ivt_instruction_id" + " ," +
                                            "  " + "ivt_instruction_code" + " ," +
                                            "  " + "ivt_instruction_name" + "," +
                                            "  " + "ivt_price" + "," +
                                            "  " + "ivt_cost" + "," +
                                            "  " + "ivt_quantity" + " ," +
                                            "  " + "ivt_uom" + "," +
                                            "  " + "ivt_total_amount" + "," +
                                            "  " + "ivt_sync" + "," +
                                            "  " + "created_date" + "," +
                                            "  " + "modified_date" + "  " +
                                            ") " +
                                            "values (  " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_id"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_header_id"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_doc_no"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_order_no"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_orh_id"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_ivi_id"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_id"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_code"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_name"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_price"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_cost"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_quantity"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_uom"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_total_amount"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("ivt_sync"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("created_date"))) + "', " +
                                            "'" + escapeSql(c_instruction.getString(c_instruction.getColumnIndex("modified_date"))) + "'  " +
                                            "  );";
                                    // Seventeen named columns, including the item link ivt_ivi_id,
                                    // are carried across unchanged.
                                    tranDB.execSQL(sql);

                                    // delete from archive record
                                    archiveDB.execSQL("delete from    t_invoice_item_instruction   where ivt_id ='" + escapeSql(String.valueOf(c_instruction.getString(c_instruction.getColumnIndex("ivt_id")))) + "'  ;");

                                    //close to move next record
                                } while (c_instruction.moveToNext());
                            }
                        }
                        // Releases the instruction cursor before the payment query.
                        c_instruction.close();

                        // select to copy invoice payment
                        String     sqlTemp5 = "SELECT *     " +
                                "FROM t_invoice_payment " +
                                "where ivp_doc_no  = '" + escapeSql(c.getString(c.getColumnIndex("ivh_doc_no"))) + "'  " +
                                " order by ivp_id;   ";

                        // Payments also match on document number. Their column list has no date
                        // columns: only the ids, sync flag, payment code and name, amount, change
                        // and forfeit are copied.
                        Cursor c_pay = archiveDB.rawQuery(sqlTemp5,null);

                        // A document with no payments skips this copy, and the header loop goes on
                        // to the next invoice.
                        if (c_pay != null && c_pay.getCount() > 0) {
                            c_pay.moveToFirst();
                            if (c_pay != null) {
                                // Each payment is copied and then deleted by ivp_id; ivp_ivh_id
                                // keeps the link to the header's id.
                                do {
                                    // insert into target db
                                    sql = "insert OR replace into  t_invoice_payment (" +
                                            "  " + "ivp_id" + " ," +
                                            "  " + "ivp_doc_no" + " ," +
                                            "  " + "ivp_ivh_id" + " ," +
                                            "  " + "ivp_sync" + " ," +
                                            "  " + "ivp_payment_code" + " ," +
                                            "  " + "ivp_payment_name" + " ," +
                                            "  " + "ivp_amount" + " ," +
                                            "  " + "ivp_change" + "," +
                                            "  " + "ivp_forfeit" + "  " +
                                            ") " +
                                            "values (  " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_id"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_doc_no"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_ivh_id"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_sync"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_payment_code"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_payment_name"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_amount"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_change"))) + "', " +
                                            "'" + escapeSql(c_pay.getString(c_pay.getColumnIndex("ivp_forfeit"))) + "'  " +
                                            "  );";
                                    // Written with the same INSERT OR REPLACE rule, so re-running
                                    // the restore over a payment already in tranDB overwrites it.
                                    tranDB.execSQL(sql);

                                    // delete from archive record
                                    archiveDB.execSQL("delete from    t_invoice_payment  where ivp_id ='" + escapeSql(String.valueOf(c_pay.getString(c_pay.getColumnIndex("ivp_id")))) + "'  ;");

                                    //close to move next record
                                } while (c_pay.moveToNext());
                            }
                        }
                        // This is the last child cursor for the header. Once it is closed,
                        // moveToNext on c fetches the next invoice.
                        c_pay.close();

                        //close to move next record
                    } while (c.moveToNext());
                }
            }
            // Closed after every matching header and its children have been moved.
            c.close();

            // copy void
            String     sqlVoidTemp = "SELECT *     " +
                    "FROM t_cart_void  " +
                    "where crt_void_datetime >= '" + escapeSql(start_date) + " 00:00:00'  " +
                    "and crt_void_datetime <= '" + escapeSql(end_date) + " 23:59:59'  " +
                    " order by crt_id;   ";

            // Voids are filtered on crt_void_datetime with the same midnight and 23:59:59 suffixes
            // as closings, and have no status filter. For example, 'D1 00:00:00' is included as
            // the exact lower bound.
            Cursor c_void = archiveDB.rawQuery(sqlVoidTemp,null);

            // This stage calls neither publishProgress nor setMax or setProgress. The bar stays at
            // the values left by the last stage that had rows while void rows are moved.
            if (c_void != null && c_void.getCount() > 0) {
                c_void.moveToFirst();
                if (c_void != null) {
                    // Each void row is inserted into tranDB and then deleted from the archive by
                    // crt_id.
                    do {

                        // insert into target db
                        String  sql = "insert OR replace into t_cart_void (" +
                                "  " + "crt_id" + "," +
                                "  " + "crt_void_user_name" + "," +
                                "  " + "crt_void_datetime" + "," +
                                "  " + "crt_cart_id" + "," +
                                "  " + "crt_customer_code" + "," +
                                "  " + "crt_customer_name" + " " +
                                ", " + "crt_customer_address_billing" + " " +
                                ", " + "crt_customer_address_delivery" + " " +
                                ", " + "crt_customer_gst_no" + " " +
                                ", " + "crt_customer_discount" + " " +
                                ", " + "crt_product_id" + " " +
                                ", " + "crt_product_code" + " " +
                                ", " + "crt_product_barcode" + " " +
                                ", " + "crt_product_name" + " " +
                                ", " + "crt_product_description" + " " +
                                ", " + "crt_price" + " " +
                                ", " + "crt_cost" + " " +
                                ", " + "crt_quantity" + " " +
                                ", " + "crt_uom" + " " +
                                ", " + "crt_total_addon" + " " +
                                ", " + "crt_total_drink" + " " +
                                ", " + "crt_total_flavor" + " " +
                                ", " + "crt_attribute" + " " +
                                ", " + "crt_size" + " " +
                                ", " + "crt_discount_percentage" + " " +
                                ", " + "crt_discount_value" + " " +
                                ", " + "crt_discount_total" + " " +
                                ", " + "crt_total_before_gst" + " " +
                                ", " + "crt_gst_mode" + "" +
                                ", " + "crt_gst_code" + "" +
                                ", " + "crt_gst_percentage" + " " +
                                ", " + "crt_gst_amount" + " " +
                                ", " + "crt_total_amount" + " " +
                                ", " + "crt_sync" + " " +
                                ", " + "created_date" + " " +
                                ", " + "modified_date" + "  " +
                                "  ) " +
                                "values (  " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_id"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_void_user_name"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_void_datetime"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_cart_id"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_code"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_name"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_address_billing"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_address_delivery"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_gst_no"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_customer_discount"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_id"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_code"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_barcode"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_name"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_product_description"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_price"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_cost"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_quantity"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_uom"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_addon"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_drink"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_flavor"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_attribute"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_size"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_discount_percentage"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_discount_value"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_discount_total"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_before_gst"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_mode"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_code"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_percentage"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_gst_amount"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_total_amount"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("crt_sync"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("created_date"))) + "', " +
                                "'" + escapeSql(c_void.getString(c_void.getColumnIndex("modified_date"))) + "'  " +
                                "  );";
                        // Writes thirty-six named columns taken straight from the archive row.
                        // Totals such as crt_total_addon are copied as stored, not recomputed.
                        tranDB.execSQL(sql);

                        // delete from archive record
                        archiveDB.execSQL("delete from    t_cart_void  where crt_id ='" + escapeSql(String.valueOf(c_void.getString(c_void.getColumnIndex("crt_id")))) + "'  ;");


                        //close to move next record
                    } while (c_void.moveToNext());
                }
            }
            // Releases the last cursor before the task returns.
            c_void.close();

            // The result is null. onPostExecute receives it but uses only the fact that the task
            // finished.
            return null;
        }


        /**
         * Runs on the UI thread before doInBackground. pDialog is therefore assigned before any
         * stage calls setMax or setProgress on it, and a new dialog is built on every run.
         */
        @Override
        protected void onPreExecute() {
            // Built on this_context, so the context given to the constructor must still be able to
            // show a window at this point.
            pDialog = new ProgressDialog(this_context);
            pDialog.setTitle("Restore Data");
            pDialog.setMessage("Restoring...");
            // Not indeterminate, so the bar shows progress against max instead of an endless
            // animation.
            pDialog.setIndeterminate(false);
            // Not cancelable, so a back press or a touch outside cannot close it while rows are
            // moving; only onPostExecute dismisses it.
            pDialog.setCancelable(false);
            // The horizontal style is what makes setMax and setProgress visible as a filled bar
            // with counts.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // Starting maximum. The first stage with rows replaces it with its own row count; if
            // no stage finds rows, the bar stays at 0 of 100 until dismissal.
            pDialog.setMax(100);
            // Shown before doInBackground begins, so it covers the whole move.
            pDialog.show();
        }

        /**
         * Runs on the UI thread for each publishProgress call and changes only the message text.
         * values[0] is the single stage code passed; any value other than 0, 1 or 2 leaves the
         * message as it was.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // equals compares the boxed Integer with an autoboxed 0, so the match is by value
            // rather than by reference.
            if (values[0].equals(0)) {
                pDialog.setMessage("Copying Closing Data");
            }
            if (values[0].equals(1)) {
                pDialog.setMessage("Copying Order Data");
            }
            if (values[0].equals(2)) {
                pDialog.setMessage("Copying Sales Data");
            }
        }


        /**
         * Called on the UI thread only after doInBackground returns. Dismissing here is the one
         * place the non-cancelable dialog is closed.
         */
        @Override
        protected void onPostExecute(String result) {
            // Close progress dialog
            pDialog.dismiss();
        }
    }
}
