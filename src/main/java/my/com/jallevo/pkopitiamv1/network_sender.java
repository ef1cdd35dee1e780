package my.com.jallevo.pkopitiamv1;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class network_sender extends AsyncTask<Void, Void, Void> {

    String dstAddress;
    String response = "";
    String data_to_send = "";

    int dstPort;

    TextView textResponse;

    network_sender(String addr, int port, String send_text) {
        dstAddress = addr;
        dstPort = port;
        data_to_send = send_text;

    }

    @Override
    protected Void doInBackground(Void... arg0) {

        Socket socket = null;

        try {
            socket = new Socket(dstAddress, dstPort);

            // Get the output stream of the socket.
            OutputStream outToServer = socket.getOutputStream();
            // Get the input stream of the socket.
            socket.getInputStream();

            // wrap the output stream in a print stream
            PrintStream printOut = new PrintStream(outToServer, false, "GB18030");

            //write the message you want to send to the server
            printOut.print(data_to_send);

            printOut.flush();

            printOut.close();

            socket.close();

        } catch (UnknownHostException e) {
            e.printStackTrace();

            response = "UnknownHostException: " + e.toString();

        } catch (IOException e) {
            e.printStackTrace();
            response = "IOException: " + e.toString();
        } finally {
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
    }
}
