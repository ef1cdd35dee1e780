/*
 * Sends one text payload to a display device over a plain TCP socket on a background thread. The
 * constructor reads the device host from the first row of t_setting in the local pkopitiam_db
 * database and fixes the port at 6666. doInBackground then connects, writes the payload and closes
 * the socket, recording the outcome in send_result ("OK" or "Fail") and friendly_message. The pre
 * and post callbacks just log progress.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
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

public class send_pdisplay_data extends AsyncTask<Void, Void, Void> {

    String dstAddress;
    int dstPort;
    String response = "";
    TextView textResponse;
    String data_to_send = "";
    String send_result = "";
    String friendly_message = "";
    NodeList nodelist_response;
    Context this_context;
    SQLiteDatabase posDB;
    ProgressDialog pDialog;
    /**
     * Runs on the caller's thread, so the settings read happens there; the database is opened and
     * closed within this constructor. If t_setting has no rows, dstAddress stays null.
     */
    send_pdisplay_data(Context context, String data) {
        this_context = context;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        Cursor rs = posDB.rawQuery("select * from t_setting ", null);
        if (rs != null && rs.moveToFirst()) {
            dstAddress = rs.getString(rs.getColumnIndex("set_pdisplay_address"));
        }
        rs.close();
        posDB.close();
        // The port is fixed here and is not taken from the settings row.
        dstPort=6666;
        data_to_send=data;
        send_result = "";
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("PDisplay", "PreExecute Start");
        Log.d("PDisplay", "PreExecute Completed");
    }
    @Override
    protected Void doInBackground(Void... arg0) {
        Socket socket = null;
        Log.d("PDisplay", "Connecting to: "+dstAddress);
        send_result = "";
        try {
            // An empty payload skips the connection entirely, leaving send_result as "", which is
            // neither "OK" nor "Fail".
            if(!data_to_send.equals("")){
                socket = new Socket(dstAddress, dstPort);
                Log.d("PDisplay", "Connected to: "+dstAddress);
                socket.setSoTimeout(2000);
                OutputStream out_stream = socket.getOutputStream();
                Log.d("PDisplay","Pending to Send");
                PrintStream p_out_stream = new PrintStream(out_stream);
                // print adds no terminator or length prefix, so the receiver sees exactly the
                // payload characters, and the end of the message is marked by the stream closing.
                p_out_stream.print(data_to_send);
                p_out_stream.flush();
                // Closing the PrintStream also closes the socket's output stream.
                p_out_stream.close();
                Log.d("PDisplay",data_to_send);
                // Set only after flush and close complete without an exception.
                send_result = "OK";
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response = "UnknownHostException: " + e.toString();
            friendly_message = "Cannot find Server Host";
            send_result = "Fail";
            Log.d("PDisplay", "Error:"+friendly_message);
        }
        catch (SocketTimeoutException e) {
            if(socket.isConnected()){
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            friendly_message = "Connection Timeout";
            send_result = "Fail";
            Log.d("PDisplay", "Error:"+friendly_message);
        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
            friendly_message = "Connection Problem";
            send_result = "Fail";
            Log.d("PDisplay", "Error:"+friendly_message);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    friendly_message = "Disconnection Problem";
                    Log.d("PDisplay", "Error:"+friendly_message);
                }
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Log.d("PDisplay", "Done");
    }
}
