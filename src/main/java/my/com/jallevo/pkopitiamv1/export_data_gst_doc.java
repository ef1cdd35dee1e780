/*
 * Writes a GST summary CSV for POSTED invoices in a date range, running synchronously on the
 * calling thread. exportData reads the output folder from t_setting in posDB, then runs one of two
 * grouped queries on tranDB depending on the tax code. It writes one line per document and GST
 * percentage, shows a toast, and closes both databases. The databases are opened in the
 * constructor and closed at the end of exportData, so each instance serves one export.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class export_data_gst_doc {


    /**
     * posDB supplies only the output folder; tranDB supplies the invoice headers and items.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    Context this_context;
    Map<String, String> column_name = new HashMap<String, String>();

    Map<String, String> db_field_data = new LinkedHashMap<String, String>();

    /**
     * Opens, or creates if absent, both app-private databases at construction.
     */
    public export_data_gst_doc(Context c) {
        this_context = c;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
    }

    /**
     * A tax code of "ALL" includes every GST code. Any other value filters on ivi_gst_code
     * and is appended to the file name.
     */
    public void exportData(String selected_date_start, String selected_date_end, String selected_gst_code) {

        // Only the first t_setting row is read; with no row the folder stays empty and the path
        // starts at /pkopitiam_.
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

        // The file is named pkopitiam_<start>to<end>_<tax code>.csv with dashes removed. An
        // existing file with the same name is truncated.
        String csv_file_path = set_folder_path + "/pkopitiam_"
                + selected_date_start.replaceAll("-","")
                + "to" + selected_date_end.replaceAll("-","")
                + "_"+selected_gst_code+""
                + ".csv";
        csv_file = new File(csv_file_path);

        BufferedWriter out = null;
        Cursor c = null;
        try {

            FileWriter fileWriter = new FileWriter(csv_file);
            out = new BufferedWriter(fileWriter);

            // Fixed header of six columns without a trailing comma, whereas each data line below
            // ends with one.
            out.write("Doc No.,") ;
            out.write("Date,") ;
            out.write("Taxable Amount,") ;
            out.write("Percentage,") ;
            out.write("Tax Amount,") ;
            out.write("Doc Amount") ;
            out.write("\n") ;


            // The match is case-sensitive, so only the exact string ALL skips the code filter; a
            // null code throws NullPointerException here, and the catch below shows no toast.
            if(!selected_gst_code.equals("ALL")) {
                //selected tax code
                c = tranDB
                        .rawQuery(
                                "Select sum(ivi_total_before_gst) as total_before_gst,   sum(ivi_gst_amount) as total_gst ,  sum(ivi_total_amount) as total_after_gst ,  ivi_gst_percentage as gst_percentage , ivh_doc_no as doc_no  ,  ivh_date as doc_date  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivi_gst_code = ?  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivh_doc_no , ivh_date, ivi_gst_percentage    order by ivh_doc_no   ; "
                                ,
                                new String[]{selected_gst_code, selected_date_start, selected_date_end});
            }
            else{
                //all tax codes
                c = tranDB
                        .rawQuery(
                                "Select sum(ivi_total_before_gst) as total_before_gst,   sum(ivi_gst_amount) as total_gst ,  sum(ivi_total_amount) as total_after_gst ,  ivi_gst_percentage as gst_percentage , ivh_doc_no as doc_no  ,  ivh_date as doc_date  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivh_doc_no , ivh_date, ivi_gst_percentage    order by ivh_doc_no   ; "
                                ,
                                new String[]{selected_date_start, selected_date_end});
            }




            // With no matching rows, the file holds only the header line and still counts as a
            // success.
            if (c != null  && c.getCount() > 0 ) {
                c.moveToFirst();
                do {


                    // getString returns null for a SQL NULL, and writing null throws
                    // NullPointerException, which ends the export without any toast.
                    out.write(c.getString(c.getColumnIndex("doc_no")));
                    out.write(",");

                    out.write(c.getString(c.getColumnIndex("doc_date")));
                    out.write(",");

                    out.write(c.getString(c.getColumnIndex("total_before_gst"))) ;
                    out.write(",") ;

                    out.write(c.getString(c.getColumnIndex("gst_percentage"))) ;
                    out.write(",") ;

                    out.write(c.getString(c.getColumnIndex("total_gst"))) ;
                    out.write(",") ;

                    out.write(c.getString(c.getColumnIndex("total_after_gst"))) ;
                    out.write(",") ;

                    out.write("\n") ;


                } while (c.moveToNext());
            }
            // The success toast is shown only after the writer has closed, so its message follows
            // a flushed file.
            c.close();
            out.close();
            Toast toast = Toast.makeText(this_context,
                    "Data Exported to " + csv_file_path, Toast.LENGTH_LONG);
            toast.show();

        } catch (NullPointerException e) {
            // This catch is silent, and the file keeps whatever was written before the exception.
            e.printStackTrace();
        } catch (IOException e) {
            // IOException covers a folder that cannot be written and a FileWriter that cannot open
            // the path.
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context,
                    "Fail to Export to " + csv_file_path, Toast.LENGTH_LONG);
            toast.show();
        } finally {
            if (c != null) {
                c.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Runs after either caught outcome; an exception of any other type skips these closes.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }
}
