package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.w3c.dom.NodeList;

public class send_inventory_data extends AsyncTask<Void, Void, Void> {
    private f_pinventory_sync my_f_pinventory_fragment;

    String dstAddress;
    int dstPort;
    /**
     * Holds the technical exception text; the failure dialog shows it below friendly_message.
     */
    String response = "";
    /**
     * Set to "OK" only after the payload is printed and flushed, to "Fail" in each catch block,
     * and left empty when there was nothing to send.
     */
    String send_result;
    String data_to_send = "";
    String friendly_message = "";

    TextView textResponse;
    ProgressDialog pDialog;
    Context this_context;

    SQLiteDatabase posDB;

    NodeList nodelist_response ;

    send_inventory_data( f_pinventory_sync my_f_pinventory_sync, Context context,String data){
        my_f_pinventory_fragment = my_f_pinventory_sync;

        this_context =  context;
        // The database is only needed for the address lookup, so it is closed before the
        // constructor returns.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        dstAddress = "127.0.0.1";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            dstAddress = cursor_setting.getString(cursor_setting.getColumnIndex("set_pinventory_server_ip"));
        }
        cursor_setting.close();
        posDB.close();
        dstPort = 1122;

        data_to_send = data;
        send_result = "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PSync", "PreExecute Start");

        pDialog = new ProgressDialog(this_context);
        pDialog.setTitle("Send Inventory Data");
        pDialog.setMessage("Sending...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();


        Log.d("PDownloader", "PreExecute Completed");
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Socket socket = null;
        Log.d("PDownloader", "Connecting...");

        send_result = "";
        try {

            // An empty payload skips the connection entirely, leaving send_result empty.
            if (!(data_to_send.equals(""))){
                socket = new Socket(dstAddress, dstPort);
                Log.d("PDownloader", "Connected");
                // 30000 ms is 30 seconds.
                socket.setSoTimeout(30000); // Time out 

                OutputStream os = socket.getOutputStream();

                Log.d("PDownloader", "Pending to Send");

                // Closing the PrintStream also closes the socket's output stream; the finally
                // block still closes the socket itself.
                PrintStream ps = new PrintStream(os);
                ps.print(data_to_send);
                ps.flush();
                ps.close();

                send_result = "OK";
            }



        } catch (UnknownHostException e) {
            e.printStackTrace();

            // UnknownHostException and SocketTimeoutException are subclasses of IOException, so
            // these specific catches must come before the general one to be reachable.
            response = "UnknownHostException: " + e.toString();
            friendly_message = "Cannot find Server Host";
            send_result = "Fail";
        } catch (SocketTimeoutException e) {

            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException eio2) {
                    eio2.printStackTrace();
                }
            }

            // A timeout leaves response empty, so the dialog shows only this message.
            friendly_message = "Connection Timeout";
            send_result = "Fail";
        } catch (IOException eio) {
            eio.printStackTrace();

            response = "IOException: " + eio.toString();
            friendly_message = "Connection Problem";
            send_result = "Fail";
        }
        finally {
            // Runs on success and failure alike; a close error only changes friendly_message,
            // which is shown only when the send had already failed.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    friendly_message = "Disconnection Problem";
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Any result other than "OK" shows the dialog, including the empty-payload case. Only "OK"
        // marks the items as sent.
        if(! send_result.equals("OK") ) {
            AlertDialog fail_to_send_DialogBox = new AlertDialog.Builder(this_context)
                    .setTitle("Fail to Send")
                    .setCancelable(false)
                    .setMessage(friendly_message + "\n\n" + response)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create();
            fail_to_send_DialogBox.show();
        } else {
            // Reached only when send_result is "OK"; the callback runs on the UI thread.
            my_f_pinventory_fragment.mark_items_sent();
        }

        // The progress dialog is dismissed on both paths, after any failure dialog has been shown.
        pDialog.dismiss();

        Log.d("PDownloader", "Done");
    }

}
