/*
 * Uploads one of the app's SQLite database files to a support server in the background while a
 * spinner dialog blocks the screen, then shows the server's reply in a toast. The constructor
 * opens and then closes the three app databases, which creates any that do not exist yet. sendNow
 * stores the requested type and starts sendDB_async_task, whose doInBackground reads that type to
 * choose the file. onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and share
 * the outer pDialog field.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class send_db_to_support {
    Context this_context;

    /**
     * Built in doInBackground from the support server URL string resource plus a fixed upload
     * path.
     */
    String URL_upload = "";
    String database_type = "";

    /**
     * Shared with the inner task: created in onPreExecute, relabelled in onProgressUpdate and
     * dismissed in onPostExecute.
     */
    ProgressDialog pDialog;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    SQLiteDatabase archiveDB;


    public send_db_to_support (Context context){
        this_context = context;

        // openOrCreateDatabase creates a missing file, so closing straight away still leaves each
        // database on disk for a later upload.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = this_context.openOrCreateDatabase("pkopitiam_archive_db", Context.MODE_PRIVATE, null);
        posDB.close();
        tranDB.close();
        archiveDB.close();

    }

    public void sendNow (String db_type){
        // database_type must be set before execute, because the background thread reads it from
        // this shared field.
        database_type = db_type;
        sendDB_async_task MysendDB_async_task = new sendDB_async_task();
        MysendDB_async_task.execute();
    }

    private class sendDB_async_task extends AsyncTask<String, Integer, String> {

        boolean send_complete = false;
        /**
         * Stays empty unless the upload call returns a reply; onPostExecute treats empty as no
         * response.
         */
        String server_response_message = "";

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(this_context);
            pDialog.setTitle("Sending to Support");
            pDialog.setMessage("Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            send_complete = false;
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... paras) {

            // The device's ANDROID_ID identifies the sender among the posted fields.
            String android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Triggers onProgressUpdate on the UI thread, which changes the dialog text to
            // Uploading.
            publishProgress(0);

            try {
                Log.d("SendDB", "Start Background Upload");

                URL_upload = this_context.getResources().getString(R.string.system_support_server_url) + "/app_support/upload_db.php";

                Map<String, String> data_set = new HashMap <String, String>();
                data_set.put("device_id" , android_id );

                // Only "MAIN" and "TRAN" add a file; any other type posts device_id alone. "file"
                // carries the full on-device path from getDatabasePath and "file_name" the
                // database name.
                if (database_type.equals("MAIN")) {
                    data_set.put("file_name" , "pkopitiam_db" );
                    data_set.put("file" , this_context.getDatabasePath("pkopitiam_db").toString() );
                }
                if (database_type.equals("TRAN")) {
                    data_set.put("file_name" , "pkopitiam_transaction_db" );
                    data_set.put("file" , this_context.getDatabasePath("pkopitiam_transaction_db").toString() );
                }

                Log.d("SendDB", "Link: " + URL_upload);

                try {
                    URL upload_url = new URL( URL_upload );
                    try {
                        Log.d("SendDB", "Upload Start");
                        // The reply from http_post_binary.post_data becomes the toast text in
                        // onPostExecute; a malformed URL or an IOException is logged here and
                        // leaves the reply empty.
                        server_response_message = http_post_binary.post_data(upload_url, data_set);
                        Log.d("SendDB", "Upload End");
                    } catch (IOException e) {  e.printStackTrace(); }
                } catch (MalformedURLException e) {  e.printStackTrace(); }

                Log.d("SendDB", "Done Background Upload");
            }
            catch (Exception e) {
                Log.d("SendDB", "Exception Error 2", e);
                pDialog.dismiss();

            }
            // The return value is not used; onPostExecute reads server_response_message instead.
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();

            if(server_response_message.equals("")) {
                Toast toast = Toast.makeText(this_context, "No response from Server. Please try again.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(this_context, "Result: "+ server_response_message, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Only the value 0, published once at the start of the upload, changes the message.
            if(values[0].equals(0)){
                pDialog.setMessage("Uploading");
            }

        }
    }


}
