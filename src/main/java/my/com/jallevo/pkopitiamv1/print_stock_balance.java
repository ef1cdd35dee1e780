/*
 * Prints a stock balance report to a receipt printer, over either a Bluetooth RFCOMM socket or a
 * raw TCP connection. The constructor reads printer, company and layout settings from the first
 * t_setting row, finds the network printer's IP in t_printer and reads the active user from
 * t_user_active. It then looks for a paired Bluetooth device whose name matches the configured
 * printer name. print picks the transport from the stored selection mode and, for Bluetooth,
 * reconnects through closeBT and openBT before calling sendData, which writes ESC/POS commands and
 * GB18030 text through the shared mmOutputStream.
 */
package my.com.jallevo.pkopitiamv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

public class print_stock_balance {

    /**
     * Settings, printers, users, categories and products are all read through this handle.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * print, sendData, openBT and closeBT compare this against "NETWORK" and "BLUETOOTH"; with any
     * other value print sends nothing.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_company_name;
    String setting_company_address;
    String setting_paper_cutting = "";
    /**
     * sendData uses the narrow layout only for "58MM"; any other value, including this default,
     * gets the 42-column layout.
     */
    String setting_printer_size = "80MM";
    /**
     * Number of newline characters sent before the optional cut; zero or a negative value sends
     * none.
     */
    int set_line_feed_before_cut = 0;
    String active_user_full_name = "";
    String active_user_name = "";
    String setting_open_drawer,setting_gst;
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_footer_remark = "";
    String setting_printing_format_item = "";
    String setting_operation_mode = "";
    String this_invoice_operation_mode = "";
    float set_gst_percentage = 0;
    String set_gst_computation;
    String setting_document_title;

    /**
     * Filled by sendData from the current time when it builds the "Printed on" line.
     */
    private int yr,mon,dy,hr,min,sec;

    String this_time_stamp;
    String setting_network_printer_code = "";
    /**
     * Set only in the constructor, and only together with the IP, so a non-empty IP always comes
     * with a port.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";


    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    /**
     * Shared output stream. In Bluetooth mode openBT sets it and it stays open between prints. In
     * network mode each sendData call replaces it with a new socket stream and closes that stream
     * at the end.
     */
    OutputStream mmOutputStream;
    BluetoothSocket mmSocket;

    Context this_context;

    /**
     * State for beginListenForData's reader thread: the incoming stream, the thread, a
     * partial-line buffer with its fill position, and a stop flag that closeBT sets.
     */
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * Loads all settings up front. The printer name must be read before findBT runs, because
     * findBT matches paired devices against it. If t_setting has no row, the string settings keep
     * their field defaults, and company name and address stay null.
     */
    public  print_stock_balance(Context cont_) {
        this_context = cont_;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", android.content.Context.MODE_PRIVATE, null);

        Cursor cursor = posDB.rawQuery("select * from t_setting " , null);

        if (cursor!=null && cursor.moveToFirst()){
            setting_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode"));
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_selection_mode = cursor.getString(cursor.getColumnIndex("set_printer_mode_selection"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_network_printer_code = cursor.getString(cursor.getColumnIndex("set_network_printer_code"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary = cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code = cursor.getString(cursor.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode = cursor.getString(cursor.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name = cursor.getString(cursor.getColumnIndex("set_show_product_name"));
            set_line_feed_before_cut = cursor.getInt(cursor.getColumnIndex("set_line_feed_before_cut"));
            setting_document_title = cursor.getString(cursor.getColumnIndex("set_document_title"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            // set_gst_percentage starts at 0, so the addition simply stores the row's value.
            set_gst_percentage = set_gst_percentage + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));

            // The printer lookup uses the network printer code from the same settings row, so it
            // only runs when that row exists.
            Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)});

            if (c3 != null && c3.moveToFirst()) {
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                // The port is fixed at 9100 rather than read from the row.
                setting_network_printer_port = "9100";
            }
            c3.close();
        }
        cursor.close();

        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     " , null);
        if (cursor_active!=null && cursor_active.moveToFirst()){
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // Runs in every mode, so a matching paired device is picked up even when network printing
        // is selected.
        findBT();
    }

    /**
     * Prints one stock report for a category code, or for "ALL". Network mode goes straight to
     * sendData, which opens its own socket. Bluetooth mode reuses a connected socket; otherwise it
     * closes and reopens the socket before sending. NullPointerException and IOException are only
     * printed, so the caller gets no failure signal and the report is simply not printed.
     */
    public void print(String category_code){
        if (setting_printer_selection_mode.equals("NETWORK")) {
            try {
                sendData(category_code);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                if (mmSocket.isConnected()) {
                    Log.d("BT", "Connected");

                    sendData(category_code);
                } else {
                    Log.d("BT", "Disconnected, re-connect");
                    // Closing first releases the stale stream and socket before openBT replaces
                    // mmSocket.
                    closeBT();
                    openBT();
                    sendData(category_code);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Takes the default adapter and walks the bonded devices. The first device whose name exactly
     * equals setting_printer_name becomes mmDevice. If no device matches, mmDevice keeps its
     * earlier value, and "Device Found" is still logged. Exceptions, including
     * NullPointerException when no adapter is available, are caught and printed.
     */
    void findBT() {
        Log.d("BT", "Find BT");

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    Log.d("BT", "Finding Device..." + device.getName());
                    // Devices that report a null name are skipped rather than compared.
                    if (device.getName() != null && device.getName().equals(setting_printer_name)) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }

                }
            }
            Log.d("BT", "Device Found");
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts in Bluetooth mode and needs mmDevice from findBT. The socket is created on RFCOMM
     * channel 1 through reflection, and connect blocks until it succeeds or throws. On success
     * mmOutputStream is bound to the socket. Any failure is logged and not rethrown, so the caller
     * goes on to sendData.
     */
    void openBT() throws IOException{
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                // SPP (Serial Port Profile) UUID
                Log.d("BT", "Trying Connection");
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                // Cleared first, so a failure during the reflective lookup leaves mmSocket null
                // instead of pointing at an old socket.
                mmSocket = null;
                // Connect through the hidden RFCOMM channel 1 socket factory
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);

                mmSocket.connect();

                Log.d("BT", "Connection Established");

                Log.d("BT", "Device Socket Established");

                mmOutputStream = mmSocket.getOutputStream();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.d("BT", "Fail open Device Socket", e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BT", "Fail open Device Socket", e);
            }
        }
    }

    /**
     * Starts a background thread that polls mmInputStream and collects bytes into readBuffer until
     * a newline (10). At each newline the collected bytes become an ASCII string and the position
     * resets. The loop ends when the thread is interrupted, when stopWorker is set (closeBT sets
     * it), or on an IOException. new Handler() binds to the calling thread's Looper.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte del = 10; //This is the code we expect for end of transmission
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try { //data available for listening from bluetooth
                            // available() is polled in a tight loop; read only happens when bytes
                            // are already waiting, so it does not block.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes); // read all the streaming data
                                for (int i = 0; i < bytesAvailable; i++) {//to check the characters individually
                                    byte b = packetBytes[i];
                                    if (b == del) { //character received was the delimiter
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        //Copy the bytes from the readBuffer to the encodedBytes
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        // For incoming bytes 'O','K',10, the two buffered bytes
                                        // become "OK" and the next byte is stored at position 0
                                        // again.
                                        final String data = new String(encodedBytes, "US-ASCII"); //convert it into string
                                        readBufferPosition = 0; //restart position

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // Bytes that are not the delimiter are kept across reads,
                                        // so a line split over several packets is rebuilt whole.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            stopWorker = true; //stop the listening loop
                        }
                    }
                }
            });
            workerThread.start();
        }

        catch(NullPointerException e){
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Word-wraps s at spaces so that each line is at most length characters,
    // joining the lines with deliminator
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        for (String token : s.split(" ", -1))
        {
            // Current line length, plus one for the joining space when the result is not empty,
            // plus the new token, compared against the limit.
            if (result.length() - lastdelimPos + (result.isEmpty() ? 0 : 1) + token.length() > length) {
                result += deliminator + token;
                // After appending, the new line starts where the token starts.
                lastdelimPos = result.length() - token.length();
            } else result += (result.isEmpty() ? "" : " ") + token;
        }
        return result;
    }

    // Pads by the GB18030 byte length so wide characters take their printed width
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");

            text_length=  gb18030Bytes.length;
        } catch (UnsupportedEncodingException e) {
            //practically whatever you do here will in fact be a logical fault,
            //so just dump an error message and carry on.
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = n - (text_length);
        if (pad_n > 0) {
            char[] chars = new char[pad_n];
            // A new char array is filled with '\0', which is turned into spaces to build pad_n
            // blanks.
            padding_text = new String(chars).replace("\0", " ");
        }
        return s + padding_text;

    }


    /**
     * Left-justifies to width n with trailing spaces; longer strings are returned whole, not cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies to width n, so padLeft("12.5", 8) gives four spaces followed by "12.5".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }



    /**
     * Builds and sends the whole report. Bluetooth mode needs a connected mmSocket from openBT.
     * Network mode opens a new socket to the stored IP and port on every call, with a 5-second
     * read timeout. The output is a centered header, a category line, one or more lines per
     * tracked product with its balance, a timestamp, the user name, line feeds and an optional
     * cut. Any exception closes the transport; only an IOException from the final socket close
     * reaches the caller.
     */
    void sendData(String category_code) throws IOException {
        Socket socket = null;
        try {

            Log.d("BT", "Device Printing Started");

            boolean allow_print = false;

            if (setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket.isConnected()) {
                allow_print = true;
            }

            if (setting_printer_selection_mode.equals("NETWORK")) {
                // An empty IP means no t_printer row matched, so nothing is opened and allow_print
                // stays false.
                if (setting_network_printer_ip.equals("")) {
                    Log.d("BT", "No IP Address");
                } else {
                    socket = new Socket(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port));
                    socket.setSoTimeout(5000);
                    mmOutputStream = socket.getOutputStream();

                    allow_print = true;
                }
            }


            if (allow_print) {
                String separator_line = "";
                String network_mode = "NETWORK";
                String log_tag = "BT";

                int margin_1_left;
                int margin_1_right;
                int margin_4_left;
                int margin_4_right;

                // Each pair of column widths adds up to the separator length: 15+17 and 24+8 make
                // 32 for 58MM, and 15+27 and 27+15 make 42 for the wide layout.
                if (setting_printer_size.equals("58MM")) {
                    separator_line = "--------------------------------";
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_4_left = 24;
                    margin_4_right = 8;
                } else {
                    separator_line = "------------------------------------------";
                    margin_1_left = 15;
                    margin_1_right = 27;
                    margin_4_left = 27;
                    margin_4_right = 15;
                }


                //ESC/POS print format
                mmOutputStream.write(0x1B);                       // ESC toggle
                mmOutputStream.write("a".getBytes("GB18030"));    // align
                mmOutputStream.write(1);                          // 0-left, 1-center, 2-right


                // ESC ! sets the print mode byte. It is set back to 0 straight after the name, so
                // only the company name is enlarged.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));

                mmOutputStream.write(0x39);                     //big bold


                mmOutputStream.write(setting_company_name.getBytes("GB18030"));


                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Alignment is set to left and then straight back to center, so the address lines
                // that follow print centered.
                mmOutputStream.write(0x1B);                       // ESC toggle
                mmOutputStream.write("a".getBytes("GB18030"));           // align
                mmOutputStream.write(0x0);                        // 0-left, 1-center, 2-right

                mmOutputStream.write(0x1B);                       // ESC toggle
                mmOutputStream.write("a".getBytes("GB18030"));    // align
                mmOutputStream.write(1);                          // 0-left, 1-center, 2-right


                // A multi-line stored address prints as separate centered lines; a single-line
                // address prints once.
                String[] address_array = setting_company_address.split("\\n");

                for (int i = 0; i < address_array.length; i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }


                // Back to left alignment for the blank line, then centered again for the title.
                mmOutputStream.write(0x1B);                       // ESC toggle
                mmOutputStream.write("a".getBytes("GB18030"));           // align
                mmOutputStream.write(0);

                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);                       // ESC toggle
                mmOutputStream.write("a".getBytes("GB18030"));    // align
                mmOutputStream.write(1);                          // 0-left, 1-center, 2-right


                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));

                mmOutputStream.write(0x39);                     //big bold

                mmOutputStream.write("Stock Balance".getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x0);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);                       // ESC toggle
                mmOutputStream.write("a".getBytes("GB18030"));           // align
                mmOutputStream.write(0x0);


                //Category (or all category)

                String category_name = "";
                // "ALL" is a reserved code that skips the category lookup. An unknown code leaves
                // the name empty, but the Category line still prints.
                if (category_code.equals("ALL")){
                    category_name = "All Category";
                }
                else{
                    Cursor cursor_category = posDB.rawQuery("select * from t_category   where cat_code = ?  ", new String[]{category_code});
                    if (cursor_category != null && cursor_category.moveToFirst()) {
                        category_name = cursor_category.getString(cursor_category.getColumnIndex("cat_name"));
                    }
                    cursor_category.close();
                }

                // With 58MM this gives "Category" padded to 15 columns, followed by ": name"
                // padded to 17.
                mmOutputStream.write(padRight("Category", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + category_name, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Cursor cursor_product;
                if (category_code.equals("ALL")){
                    // ifnull turns a NULL tracking flag into '', so only products flagged exactly
                    // 'YES' are listed.
                    cursor_product = posDB.rawQuery("select * from t_product        where ifnull(pdt_inventory_tracking,'') = 'YES'  ", null);
                }
                else{
                    cursor_product = posDB.rawQuery("select * from t_product         where pdt_category_code = ?       and ifnull(pdt_inventory_tracking,'') = 'YES'  ", new String[]{category_code});
                }

                try {
                // getCount is checked before the do-while, so the first row is handled before
                // moveToNext and an empty result prints no product lines. The finally block closes
                // the cursor even when a write throws.
                if (cursor_product != null && cursor_product.getCount() > 0) {
                    cursor_product.moveToFirst();
                    if (cursor_product != null){
                        do {
                            // For 58MM, "Teh Tarik" with balance 12.0 prints as the name padded to
                            // 24 bytes, then "12.0" right-aligned in 8, for 32 columns in all.
                            // Longer names wrap onto extra lines padded to 24.
                            String product_name_full = wrapString(cursor_product.getString(cursor_product.getColumnIndex("pdt_name")), "\n", margin_4_left);
                            String[] product_array = product_name_full.split("\\n");

                            for (int i = 0; i < product_array.length; i++) {
                                mmOutputStream.write(padRight_Chinese(product_array[i], margin_4_left).getBytes("GB18030"));

                                // balance is printed on the first line of the product name only
                                if (i==0) {
                                    // Float-to-String conversion gives text such as "12.0"; very
                                    // large or very small balances come out in scientific notation
                                    // such as "1.0E7".
                                    String pdt_balance = String.valueOf(cursor_product.getFloat(cursor_product.getColumnIndex("pdt_balance")));
                                    mmOutputStream.write(padLeft(pdt_balance, margin_4_right).getBytes("GB18030"));
                                }

                                mmOutputStream.write("\n".getBytes("GB18030"));

                            }

                        }while (cursor_product.moveToNext());
                    }

                }
                } finally {
                    cursor_product.close();
                }

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //print_datetime
                Calendar calendar = Calendar.getInstance();
                yr = calendar.get(Calendar.YEAR);
                mon = calendar.get(Calendar.MONTH); // Note: zero based!
                dy = calendar.get(Calendar.DAY_OF_MONTH);
                hr = calendar.get(Calendar.HOUR_OF_DAY);
                min = calendar.get(Calendar.MINUTE);
                sec = calendar.get(Calendar.SECOND);

                // Calendar months start at 0, so the +1 turns month index 2 into "03". Each field
                // is zero-padded to two digits, and the stamp ends with a space.
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //print user name
                if (!active_user_full_name.equals("")){
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                String msg = "";
                // With set_line_feed_before_cut = 3 the message is three newlines, which feed the
                // paper past the cutter before the cut.
                for (int lf = 1; lf <= set_line_feed_before_cut; lf++) {
                    msg = msg + "\n";
                }
                mmOutputStream.write(msg.getBytes("UTF-8"));

                // The cut command is sent only when the setting is exactly "YES".
                if (setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D); //GS
                    mmOutputStream.write(0x56); //V - cut paper
                    mmOutputStream.write(0x01); //partial cut
                    mmOutputStream.write(0x00);

                }


                // Bluetooth only flushes and keeps the stream and socket open for the next print.
                // The network socket is created per call, so it is flushed and closed here.
                if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                    mmOutputStream.flush();
                }
                if (setting_printer_selection_mode.equals(network_mode) && !setting_network_printer_ip.equals("")) {
                    mmOutputStream.flush();
                    mmOutputStream.close();
                    socket.close();
                }

                Log.d(log_tag, "Device Printing Finished");

            } else {

                Log.d("BT", "Device isConnected = False");

            }
        } catch(NullPointerException e){
            e.printStackTrace();
            closeBT();
            if (socket != null) socket.close();

        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
            if (socket != null) socket.close();
        }
    }

    // Close Bluetooth Printer
    void closeBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                stopWorker = true;
                if (mmOutputStream != null) {
                    mmOutputStream.close();
                }
                mmSocket.close();
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                Log.d("BT", "Device Closed Bluetooth Socket");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
