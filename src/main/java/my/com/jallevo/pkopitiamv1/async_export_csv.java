/*
 * Exports invoice data for a date range to a CSV file, doing the work off the UI thread and taking
 * its columns from a layout table. The constructor stores the dates and opens both databases,
 * execute starts the background task, and doInBackground builds the file from layout rows in posDB
 * and invoice rows in tranDB. onPostExecute then reports the outcome and closes the databases. The
 * ordered db_field_data map filled in the background drives both the header line and every data
 * line, so all lines share one column order. Failures are never thrown to the caller; they only
 * clear a flag that picks the toast text.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a date-range invoice export to CSV on a background task. Columns and their order come from
 * t_export_layout. Both databases open here and close in onPostExecute, so each instance serves
 * one export. The caller shows the progress through async_export_csv_Callback.
 */
public class async_export_csv {


    /**
     * posDB is read for t_setting, t_export_layout and t_export_layout_blank; tranDB is read only
     * for the invoice rows.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    Context this_context;
    /**
     * Maps a field code to its header label; for blank_ codes the label is also the constant text
     * written into that column on every data row.
     */
    Map<String, String> column_name = new HashMap<String, String>();

    /**
     * The dates are kept as given, used as query bounds, and stripped of dashes for the file name.
     */
    String this_start_date = "";
    String this_end_date = "";

    /**
     * Maps each layout field code to its label in the order of the sorted layout query;
     * LinkedHashMap keeps that order, and a repeated code keeps its first position while taking
     * the later label.
     */
    Map<String, String> db_field_data = new LinkedHashMap<String, String>();

    /**
     * The callback is invoked on the UI thread, before the task starts and after it ends.
     */
    async_export_csv_Callback callback;

    public interface async_export_csv_Callback {
        void onPreExecute();

        void onPostExecute(String result);
    }

    /**
     * Opens, or creates if absent, both app-private databases at construction, so the handles
     * exist before execute is called.
     */
    public async_export_csv(Context c, async_export_csv_Callback callback, String start_date, String end_date) {
        this_context = c;
        this.callback = callback;
        this_start_date = start_date;
        this_end_date = end_date;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
    }

    /**
     * AsyncTask.execute must be called from the UI thread; onPreExecute runs there first,
     * doInBackground on a worker, then onPostExecute back on the UI thread.
     */
    public void execute() {

        ExportData_async_task MyExportData_async_task = new ExportData_async_task();
        MyExportData_async_task.execute();
    }

    // A value that holds a comma, quote or line break is quoted, with its quotes doubled, so that
    // it stays in its own column.
    private static String csv_value(String value) {
        // A null value throws NullPointerException here; the data loop avoids this for SQL NULLs,
        // and other nulls reach the task's catch.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // Example: the value 2"x3, large is written as "2""x3, large", with its quote doubled
            // and the whole value wrapped in quotes.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private class ExportData_async_task extends
            AsyncTask<String, Integer, String> {

        /**
         * Set on the worker thread and read on the UI thread for the toast text.
         */
        String csv_file_path = "";
        /**
         * Starts true and only the catch blocks clear it, so an export that finds no matching
         * invoices still counts as complete.
         */
        boolean export_status_complete = true;

        @Override
        protected String doInBackground(String... arg0) {



            // Default labels for each exportable field code; the ivh_ and ivi_ prefixes later
            // decide which tables the data query reads.
            column_name.put("ivh_doc_no", "Header: Document No.");
            column_name.put("ivh_customer_code", "Header: Customer Code");
            column_name.put("ivh_customer_name", "Header: Customer Name");
            column_name.put("ivh_customer_address_billing", "Header: Customer Billing Address");
            column_name.put("ivh_customer_address_delivery", "Header: Customer Delivery Address");
            column_name.put("ivh_customer_gst_no", "Header: Customer GST No.");

            column_name.put("ivh_date", "Header: Document Date");
            column_name.put("ivh_discount_total", "Header: Discount Amount");
            column_name.put("ivh_total_before_gst", "Header: Before GST Amount");
            column_name.put("ivh_total_amount", "Header: Total Amount");
            column_name.put("ivh_rounding_amount", "Header: Rounding Amount");
            column_name.put("ivh_total_amount_rounded", "Header: Total Amount Rounded");
            column_name.put("ivh_payment_amount", "Header: Total Payment Amount");
            column_name.put("ivh_change_amount", "Header: Change Amount");
            column_name.put("ivh_status", "Header: Document Status");

            column_name.put("ivi_product_code", "Detail: Product Code");
            column_name.put("ivi_product_barcode", "Detail: Product Barcode");
            column_name.put("ivi_product_name", "Detail: Product Name");
            column_name.put("ivi_remark", "Detail: Remark");
            column_name.put("ivi_price", "Detail: Unit Price");
            column_name.put("ivi_cost", "Detail: Unit Cost");
            column_name.put("ivi_quantity", "Detail: Quantity");
            column_name.put("ivi_uom", "Detail: UOM");

            column_name.put("ivi_total_addon", "Detail: Addon Amount");
            column_name.put("ivi_discount_percentage", "Detail: Discount Percentage");
            column_name.put("ivi_discount_value", "Detail: Discount Amount");
            column_name.put("ivi_discount_total", "Detail: Total Discount");
            column_name.put("ivi_total_before_gst", "Detail: Total Before GST");
            column_name.put("ivi_gst_mode", "Detail: GST Mode");
            column_name.put("ivi_gst_code", "Detail: GST Tax Code");
            column_name.put("ivi_gst_percentage", "Detail: GST Percentage");
            column_name.put("ivi_gst_amount", "Detail: GST Amount");
            column_name.put("ivi_total_amount", "Detail: Total Amount");

            // Placeholder columns whose label doubles as the cell value on every data row, unless
            // overridden by the blank layout table below.
            column_name.put("blank_01", "Blank Column 1");
            column_name.put("blank_02", "Blank Column 2");
            column_name.put("blank_03", "Blank Column 3");
            column_name.put("blank_04", "Blank Column 4");
            column_name.put("blank_05", "Blank Column 5");
            column_name.put("blank_06", "Blank Column 6");
            column_name.put("blank_07", "Blank Column 7");
            column_name.put("blank_08", "Blank Column 8");
            column_name.put("blank_09", "Blank Column 9");
            column_name.put("blank_10", "Blank Column 10");

            // Each row's blk_field_value replaces the text of the field named by blk_field_name; a
            // name not among the defaults becomes a new entry.
            Cursor c_blank = posDB.rawQuery(
                    "SELECT * FROM t_export_layout_blank  ", null);


            if (c_blank != null && c_blank.getCount() > 0) {
                c_blank.moveToFirst();
                do {
                    column_name.put(
                            c_blank.getString(c_blank.getColumnIndex("blk_field_name")),
                            c_blank.getString(c_blank.getColumnIndex("blk_field_value"))
                    );
                } while (c_blank.moveToNext());
            }
            c_blank.close();

            // Only the first t_setting row is read; with no row the folder stays empty and the
            // path starts at /pkopitiam_.
            Cursor cursor_setting = posDB.rawQuery(
                    "select * from t_setting ", null);
            String set_folder_path = "";
            if (cursor_setting != null && cursor_setting.moveToFirst()) {
                set_folder_path = cursor_setting.getString(cursor_setting
                        .getColumnIndex("set_folder_path"));
            }
            cursor_setting.close();

            File csv_file;

            Environment.getExternalStorageDirectory();

            // Example: a start of YYYY-MM-DD and an end of YYYY-MM-DD give
            // <folder>/pkopitiam_YYYYMMDDtoYYYYMMDD.csv, and FileWriter truncates any existing
            // file of that name.
            csv_file_path = set_folder_path + "/pkopitiam_"
                    + this_start_date.replaceAll("-","")
                    + "to" + this_end_date.replaceAll("-","")
                    + ".csv";
            csv_file = new File(csv_file_path);

            // Declared outside the try so that finally can close both, whichever path the export
            // takes.
            BufferedWriter out = null;
            Cursor c = null;
            try {

                FileWriter fileWriter = new FileWriter(csv_file);
                out = new BufferedWriter(fileWriter);

                // These flags record which tables the chosen layout needs and select one of the
                // queries below.
                boolean column_header_found = false;
                boolean column_item_found = false;

                // Rows are sorted by exp_sorting and then exp_field_name, and that order becomes
                // the column order.
                Cursor c_column= posDB
                        .rawQuery(
                                "SELECT * FROM t_export_layout order by exp_sorting, exp_field_name   ", null);

                if (c_column != null  && c_column.getCount() > 0 ) {
                    c_column.moveToFirst();
                    do {
                        String this_field_code = c_column.getString(c_column.getColumnIndex("exp_field_name"));
                        // A code missing from column_name gets a null label, which makes csv_value
                        // throw when the header is written, so the export ends as a failure.
                        String this_field_name = column_name.get(c_column.getString(c_column.getColumnIndex("exp_field_name")));

                        // Only these two prefixes steer the query; blank_ and any other codes set
                        // neither flag.
                        if(this_field_code.startsWith("ivh_")){
                            column_header_found = true;
                        }
                        if(this_field_code.startsWith("ivi_")){
                            column_item_found = true;
                        }

                        db_field_data.put(
                                this_field_code
                                ,
                                this_field_name
                        );

                    } while (c_column.moveToNext());
                }
                c_column.close();


                // Header line: each label is followed by a comma, the last one included, and data
                // lines follow the same pattern.
                for (Map.Entry<String, String> entry : db_field_data.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    out.write(csv_value(value)) ;
                    out.write(",") ;
                }
                out.write("\n") ;


                String sql_query;
                // Both date strings are passed as bound arguments rather than joined into the SQL
                // text.
                String[] sql_args = new String[]{this_start_date, this_end_date};

                // Default join with one row per invoice item and its header columns alongside,
                // ordered by header and then item; it also stays in force when the layout has
                // neither ivh_ nor ivi_ fields.
                sql_query = "SELECT *     FROM t_invoice_header h, t_invoice_item i where ivh_id = ivi_header_id " +
                        " and ivh_date >= ?  and ivh_date <= ?  order by ivh_id , ivi_id   ";

               // Header-only layout reads one row per invoice from the header table alone, so a
               // header with no items still gets a line.
               if(column_header_found && !column_item_found){
                   sql_query = "SELECT *     FROM t_invoice_header h where " +
                           "  ivh_date >= ?  and ivh_date <= ?  order by ivh_id   ";
               }

                // Item-only layout filters on the item's created_date instead of ivh_date, with
                // time-of-day text appended to both bounds for the string comparison.
                if(!column_header_found && column_item_found){
                    sql_query = "SELECT *     FROM  t_invoice_item i  where " +
                            "  created_date >= ?  and created_date <= ?  order by  ivi_id   ";
                    sql_args = new String[]{this_start_date + " 00:00:00", this_end_date + " 59:59:59"};
                }

                // When both prefixes are present, the join uses the header's date bounds, ordered
                // by header and then item.
                if(column_header_found && column_item_found){
                    sql_query = "SELECT *     FROM t_invoice_header h, t_invoice_item i where ivh_id = ivi_header_id " +
                            " and ivh_date >= ?  and ivh_date <= ?  order by ivh_id , ivi_id   ";
                }

                // SELECT * returns every column of the chosen tables, so each layout code is
                // looked up by column name in the current row.
                c = tranDB
                        .rawQuery(
                                sql_query ,
                                sql_args);

                Log.d("ExportCSV",sql_query);

                if (c != null  && c.getCount() > 0 ) {
                    c.moveToFirst();
                    do {

                        // This is the same map iteration as the header, so each cell falls under
                        // its label.
                        for (Map.Entry<String, String> entry : db_field_data.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();

                            // Blank columns repeat their configured text on every row and are not
                            // read from the cursor.
                            if(key.startsWith("blank_")){
                                out.write(csv_value(value)) ;
                            }
                            else{
                                String field_value = c.getString(c.getColumnIndex(key));
                                // A SQL NULL becomes an empty cell instead of reaching csv_value.
                                out.write(field_value == null ? "" : csv_value(field_value)) ;
                            }
                            out.write(",") ;
                        }
                        out.write("\n") ;

                    } while (c.moveToNext());
                }
                // Closing here and again in finally is harmless, since a second close of an
                // already closed Closeable has no effect.
                c.close();
                out.close();


            } catch (NullPointerException e) {
                // Either catch clears the success flag, so onPostExecute shows the failure toast.
                e.printStackTrace();export_status_complete = false;
            } catch (IOException e) {
                e.printStackTrace();export_status_complete = false;
            } finally {
                if (c != null) {
                    c.close();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();export_status_complete = false;
                    }
                }
            }

            // The callback's onPostExecute therefore always receives null; the outcome travels
            // only through export_status_complete.
            return null;
        }




        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the background work ends, which makes it the place for
            // the caller's dialog and the toast.
            callback.onPostExecute(result);
            // The toast is chosen by the flag alone, and both toasts name the path that was built.
            if(export_status_complete){
                Toast toast = Toast.makeText(this_context,
                        "Data Exported to " + csv_file_path, Toast.LENGTH_LONG);
                toast.show();

            }
            else{
                Toast toast = Toast.makeText(this_context,
                        "Fail exporting data to " + csv_file_path, Toast.LENGTH_LONG);
                toast.show();

            }

            // The isOpen checks keep the close calls from running on a handle that is already
            // closed.
            if (posDB.isOpen()) {
                posDB.close();
            }
            if (tranDB.isOpen()) {
                tranDB.close();
            }

        }

        @Override
        protected void onPreExecute() {
            // before running back ground task
            callback.onPreExecute();

        }
    }
}
