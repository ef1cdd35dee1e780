/*
 * Prints a stock-movement report for one product over a date range to a receipt printer, either
 * over a Bluetooth RFCOMM socket or over a raw TCP socket on port 9100. The constructor opens two
 * SQLite databases and reads the company, printer and layout settings and the active user. It also
 * resolves the network printer's IP and looks up the paired Bluetooth device whose name matches
 * the configured printer name. print() picks the transport from the selection mode and reconnects
 * Bluetooth when needed. sendData() then writes ESC/POS control bytes and fixed-width text columns
 * built from the transaction table into the shared output stream. Connection state lives in
 * fields, so one instance keeps its Bluetooth socket open between prints.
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
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Settings are read once in the constructor, so changes saved to t_setting after construction take
 * effect only in a new instance.
 */
public class print_stock_transaction {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
    /**
     * Shared by both transports: openBT sets it to the Bluetooth socket's stream, and sendData
     * replaces it with the TCP socket's stream in network mode.
     */
    OutputStream mmOutputStream;
    /**
     * Read only by the worker thread started in beginListenForData.
     */
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Collects incoming bytes until a newline arrives; readBufferPosition is the next free index
     * and returns to 0 after each complete line.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Loop flag for the listener thread; closeBT and an IOException inside the worker both set it
     * to stop reading.
     */
    boolean stopWorker;

    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Default used only when t_setting has no row; sendData changes the layout only for the exact
     * value "58MM" and treats anything else as 80 mm.
     */
    String setting_printer_size = "80MM";
    /**
     * Number of blank lines written after the footer so the last text clears the cutter before the
     * cut command.
     */
    int set_line_feed_before_cut = 0;

    String active_user_full_name = "";
    String active_user_name = "";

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
    float set_gst_percentage = 0.00F;

    /**
     * Network printer fields; the IP stays "" unless the configured printer code matches a
     * t_printer row, and sendData skips network printing while it is "".
     */
    String setting_network_printer_code = "";
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    String setting_company_name;
    String setting_company_address;
    String setting_open_drawer;
    String setting_gst;
    String this_time_stamp;
    String set_gst_computation;
    String setting_document_title;


    private int yr, mon, dy, hr, min, sec;

    Context this_context;
    /**
     * posDB holds settings, printers, products and the active user, while tranDB holds the stock
     * transaction rows that are printed.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Only the first row of t_setting and of t_user_active is used. When either table is empty,
     * the matching fields keep their initial values.
     */
    public print_stock_transaction(Context context) {
        this_context = context;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        //Load settings from the database
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null  ) {
            if  (cursor_setting.moveToFirst()) {
                setting_company_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_name"));
                setting_company_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_address"));
                setting_printer_selection_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_printer_mode_selection"));
                setting_printer_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_printer_name"));
                setting_network_printer_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_network_printer_code"));
                setting_paper_cutting = cursor_setting.getString(cursor_setting.getColumnIndex("set_paper_cutting"));
                setting_printer_size = cursor_setting.getString(cursor_setting.getColumnIndex("set_printer_size"));
                setting_open_drawer = cursor_setting.getString(cursor_setting.getColumnIndex("set_open_drawer"));
                setting_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                set_line_feed_before_cut = cursor_setting.getInt(cursor_setting.getColumnIndex("set_line_feed_before_cut"));
                setting_show_customer_gst =  cursor_setting.getString(cursor_setting.getColumnIndex("set_show_customer_gst"));
                setting_show_customer_billing_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_customer_billing_address"));
                setting_show_customer_delivery_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_customer_delivery_address"));
                setting_show_gst_summary = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_gst_summary"));
                setting_show_product_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_product_code"));
                setting_show_product_barcode = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_product_barcode"));
                setting_show_product_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_product_name"));


                // Looks up the selected network printer by its code to get its IP address.
                Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)});
                if (c3 != null && c3.moveToFirst()) {
                    setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                    // The port is fixed at 9100 and is only set when a matching printer row
                    // exists.
                    setting_network_printer_port = "9100";
                }
                c3.close();
            }
            cursor_setting.close();
        }

        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null  ) {
            if  (cursor_active.moveToFirst()) {
                active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
        }
        cursor_active.close();

        // Runs in every mode, so the Bluetooth lookup also happens when printing over the network;
        // findBT catches its own failures.
        findBT();
    }


    /**
     * The mode must equal exactly "NETWORK" or "BLUETOOTH"; any other value prints nothing.
     * Exceptions are only logged, so the caller gets no failure signal.
     */
    public void print (String product_id, String start_date, String end_date) {
        if (setting_printer_selection_mode.equals("NETWORK")){
            try {
                sendData(product_id, start_date, end_date);
            } catch (IOException ex) {ex.printStackTrace();}
        }

        // A connected socket is reused. Otherwise closeBT runs first so the stale stream and
        // socket are released, then openBT reconnects before sending.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                if (mmSocket != null && mmSocket.isConnected()) {
                    Log.d("BT", "Connected");
                    sendData(product_id, start_date, end_date);
                } else {
                    Log.d("BT", "Disconnected, re-connect");
                    closeBT();
                    openBT();
                    sendData(product_id, start_date, end_date);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }



    //BT BLock Start
    void findBT() {
        // Selects the first paired device whose name equals setting_printer_name exactly. If no
        // name matches, mmDevice stays unset and the later openBT fails inside its
        // NullPointerException handler.
        Log.d("BT", "Find BT");

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter, the isEnabled call below throws, and the NullPointerException
            // handler ends the lookup.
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

                    if (device.getName() != null && device.getName().equals(setting_printer_name)) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            Log.d("BT", "Device Found");
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void openBT() throws IOException {
        try {
            // Calls the device's createRfcommSocket(int) method by reflection and connects
            // straight to RFCOMM channel 1. connect() blocks until it succeeds or throws. Failures
            // are only logged, so mmSocket may be left null or unconnected, and sendData then
            // refuses to print.
            Log.d("BT", "Trying Connection");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // Cleared first so that a failed reflection call cannot leave the previous socket in
            // place.
            mmSocket = null;
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class} );
            mmSocket =  (BluetoothSocket) m.invoke(mmDevice, 1);
            mmSocket.connect();


            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");

            // Only the output stream is taken from the socket; all printing goes through it.
            mmOutputStream = mmSocket.getOutputStream();
        } catch (NullPointerException e)
        {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
    }

    void beginListenForData() {
        // Starts a background thread that polls available() and splits incoming bytes into lines
        // at byte 10. Each finished line is decoded as US-ASCII and the buffer index is reset. new
        // Handler() needs a Looper on the calling thread; otherwise it throws, and the generic
        // catch below logs it.
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            // Fresh 1024-byte buffer for each listener; it holds at most one partial line at a
            // time.
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }});
                                    } else {
                                        readBuffer[readBufferPosition++] = b; }}}
                        } catch (IOException ex) {
                            // Any read error ends the polling loop.
                            stopWorker = true; }}}});
            workerThread.start();

        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void sendData(String product_id, String start_date, String end_date) throws IOException {
        // Local TCP socket used only in network mode; the finally block closes it whatever path is
        // taken.
        Socket sock_printer = null;
        try {
            Log.d("BT", "Device Printing Started");


            boolean allow_print = false;
            // Bluetooth printing requires a connected socket. A null mmSocket throws here and
            // lands in the NullPointerException handler, which calls closeBT.
            if (setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket.isConnected()) { allow_print = true;}
            if (setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                // The port string "9100" is parsed to an int. The 5-second timeout applies to
                // reads on the socket, and its output stream becomes the shared mmOutputStream.
                sock_printer = new Socket(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port));
                sock_printer.setSoTimeout(5000); //Timeout of 5 Secs
                allow_print = true;
                mmOutputStream = sock_printer.getOutputStream();
            }

            if (allow_print) {
                //Formatting
                int margin_1_left = 15;
                int margin_1_right = 27;

                int margin_5_left = 12;
                int margin_5_center_left = 10;
                int margin_5_center_right = 10;
                int margin_5_right = 10;

                // Every text field is encoded as GB18030 before it is written.
                String charset_name = "GB18030"; //Default
                String line_drawer_1 = "------------------------------------------";

                if (setting_printer_size.equals("58MM"))
                {
                    line_drawer_1 = "--------------------------------"; //32 Character
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_5_left = 11;
                    margin_5_center_left = 7;
                    margin_5_center_right = 7;
                    margin_5_right = 7;
                }

                // ESC a n sets alignment: 1 centres the following text and 0 returns to left
                // alignment.
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes(charset_name));
                mmOutputStream.write(1); //Align Center

                mmOutputStream.write(27); mmOutputStream.write("!".getBytes(charset_name)); mmOutputStream.write(57); //Change to Bold Double Height
                mmOutputStream.write(setting_company_name.getBytes(charset_name));
                mmOutputStream.write(27); mmOutputStream.write("!".getBytes(charset_name)); mmOutputStream.write(0x00); //Cancel Double Height
                mmOutputStream.write("\n".getBytes(charset_name));

                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes(charset_name));
                mmOutputStream.write(0);

                //setting_company_address
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes(charset_name));
                mmOutputStream.write(1); //Align Center
                // Each line of the stored address is printed centred on its own row; split("\\n")
                // splits on newline characters.
                String[] address_array = setting_company_address.split("\\n");
                for (int i = 0; i < address_array.length; i++) {
                    mmOutputStream.write(address_array[i].getBytes(charset_name));
                    mmOutputStream.write("\n".getBytes(charset_name));
                }
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes(charset_name));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes(charset_name));

                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes(charset_name));
                mmOutputStream.write(1); //Align Center
                mmOutputStream.write(27); mmOutputStream.write("!".getBytes(charset_name)); mmOutputStream.write(57); //Change to Bold Double Height
                mmOutputStream.write("Stock Transaction".getBytes(charset_name));
                mmOutputStream.write(27); mmOutputStream.write("!".getBytes(charset_name)); mmOutputStream.write(0x00);  //Cancel Double Height
                mmOutputStream.write("\n".getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));

                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes(charset_name));
                mmOutputStream.write(0);

                String product_name = "";
                // The product name stays "" when no product row matches, and the report still
                // prints.
                Cursor cursor = posDB.rawQuery("select * from t_product   where pdt_id = ?  ", new String[]{String.valueOf(product_id)});
                if (cursor != null) {
                    if  (cursor.moveToFirst()) {
                        product_name = cursor.getString(cursor.getColumnIndex("pdt_name"));
                    }
                }

                cursor.close();


                // padRight only adds spaces and never truncates, so a name longer than the column
                // width pushes the rest of the line to the right.
                mmOutputStream.write(padRight("Product", margin_1_left).getBytes(charset_name));
                mmOutputStream.write(padRight(": "+ product_name, margin_1_right).getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));

                //------------------------------------------------------------------------------ Print Heading
                mmOutputStream.write(line_drawer_1.getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));

                // The header uses the same widths as the detail rows so the Plus, Minus and Bal
                // columns line up; for example, "Bal" padded left to 10 gives 7 spaces then "Bal".
                mmOutputStream.write(padRight("Date", margin_5_left).getBytes(charset_name));
                mmOutputStream.write(padLeft("Plus", margin_5_center_left).getBytes(charset_name));
                mmOutputStream.write(padLeft("Minus", margin_5_center_right).getBytes(charset_name));
                mmOutputStream.write(padLeft("Bal", margin_5_right).getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));

                //------------------------------------------------------------------------------ Print Detail
                mmOutputStream.write(line_drawer_1.getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));
                //------------------------------------------------------------------------------ Product Print Start

                Cursor cursor_trx = tranDB.rawQuery("select * from t_stock_transaction    where tra_product_id = ?   and tra_date >= ? and tra_date<= ?   order by created_date  ",
                        new String[]{String.valueOf(product_id), String.valueOf(start_date), String.valueOf(end_date)});
                // With no matching rows, only the two separator lines frame an empty table.
                if (cursor_trx != null && cursor_trx.getCount() > 0) {
                    if  (cursor_trx.moveToFirst()) {
                        do {
                            // Columns are printed as stored text; a NULL column comes back as null
                            // and String.format renders it as "null".
                            mmOutputStream.write(padRight(cursor_trx.getString(cursor_trx.getColumnIndex("tra_date")), margin_5_left).getBytes(charset_name));
                            mmOutputStream.write(padLeft(cursor_trx.getString(cursor_trx.getColumnIndex("tra_quantity_plus")), margin_5_center_left).getBytes(charset_name));
                            mmOutputStream.write(padLeft(cursor_trx.getString(cursor_trx.getColumnIndex("tra_quantity_minus")), margin_5_center_right).getBytes(charset_name));
                            mmOutputStream.write(padLeft(cursor_trx.getString(cursor_trx.getColumnIndex("tra_balance_after")), margin_5_right).getBytes(charset_name));
                            mmOutputStream.write("\n".getBytes(charset_name));
                        } while (cursor_trx.moveToNext());
                    }
                }
                cursor_trx.close();
                mmOutputStream.write(line_drawer_1.getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));
                //------------------------------------------------------------------------------ Row End

                //Time Now
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence mon + 1 in the stamp below.
                mon = c.get(c.MONTH);
                dy = c.get(c.DAY_OF_MONTH);
                hr = c.get(c.HOUR_OF_DAY);
                min = c.get(c.MINUTE);
                sec = c.get(c.SECOND);

                // Each part is zero-padded to two digits, giving year-month-day hour:minute:second
                // in 24-hour form, followed by a trailing space.
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0)+ ":" + String.format("%02d", sec) + " ";

                mmOutputStream.write("\n".getBytes(charset_name));
                mmOutputStream.write("Printed on: ".getBytes(charset_name));
                mmOutputStream.write( this_time_stamp.getBytes(charset_name));
                mmOutputStream.write("\n".getBytes(charset_name));

                //Active User
                if (! active_user_full_name.equals("")) {
                    // The active user's full name is printed only when t_user_active supplied a
                    // non-empty one.
                    mmOutputStream.write(active_user_full_name.getBytes(charset_name));
                    mmOutputStream.write("\n".getBytes(charset_name));
                }

                // Builds set_line_feed_before_cut newlines; a value of 0 or less writes an empty
                // array.
                String msg = "";
                for(int i = 1; i <= set_line_feed_before_cut; i++){
                    msg += "\n";
                }
                // Encoded as UTF-8 rather than GB18030, which gives the same byte for a newline.
                byte[] bytes = msg.getBytes("UTF-8");
                mmOutputStream.write(bytes);

                //Print Cut
                if (setting_paper_cutting.equals("YES"))
                {
                    //ASCII: GS V Hex: 1D 56 Decimal: 29 86
                    mmOutputStream.write(0);
                    // GS V with mode 1 asks the printer to cut. It is sent only when the cutting
                    // setting is exactly "YES".
                    mmOutputStream.write(29);
                    mmOutputStream.write(86);
                    mmOutputStream.write(1);
                    mmOutputStream.write(0);
                }


                // Bluetooth mode only flushes, leaving the socket open so the next print() can
                // reuse it.
                if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                    mmOutputStream.flush();
                }
                // Network mode flushes and closes the stream and the TCP socket. The finally block
                // closes the socket again, which has no effect on an already-closed Socket.
                if (setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                    mmOutputStream.flush();
                    mmOutputStream.close();
                    sock_printer.close();
                }
                Log.d("BT", "Device Printing Finished");
            }else{
                // Nothing is written when the chosen transport is not ready.
                Log.d("BT", "Device isConnected = False");
            }
        }
        catch (NullPointerException e)
        {
            // Any failure closes the Bluetooth connection so the next print() reconnects; in
            // network mode closeBT does nothing.
            e.printStackTrace();
            closeBT();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            closeBT();
        }
        finally
        {
            // Ensures the TCP socket is released on error paths too.
            if (sock_printer != null) {
                sock_printer.close();
            }
        }
    }

    void closeBT() throws IOException {
        // Acts only in Bluetooth mode. It stops the listener loop, closes the output stream, then
        // closes the socket. A null socket ends in the NullPointerException handler. Afterwards
        // isConnected() is false, so print() reopens the connection next time.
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
    //BT BLock End

    public static String wrapString(String input, String deliminator, int maxColumns) {
        // Splits on single spaces, keeping empty tokens because of the -1 limit, and appends
        // tokens greedily. It inserts the deliminator before a token that would make the current
        // line exceed maxColumns. Example with maxColumns 5 and "aa bb cc": "aa", then (2-0)+2=4
        // gives "aa bb", then (5-0)+2=7>5 gives "aa bb", deliminator, "cc". A first token longer
        // than maxColumns is preceded by the deliminator.
        String result = "";
        int lastdelimPos = 0;
        String[] tokens = input.split(" ", -1);

        for (String token : tokens) {
            if ((result.length() - lastdelimPos) + token.length() > maxColumns) { // we need to wrap...
                result += deliminator;
                result += token;
                // Marks where the wrapped line starts, so later checks measure its actual
                // length.
                lastdelimPos = result.length() - token.length();
            } else { // just append..
                result += (result.isEmpty() ? "" : " ") + token; // add a space unless this is the start of the result
            }
        }
        return result;
    }

    public static String padRight_Chinese(String s, int n) {
        // Measures width in GB18030 bytes rather than chars, so a common two-byte Chinese
        // character counts as two columns. Example: two such characters (4 bytes) padded to 10 get
        // 6 spaces. If the encoding were unsupported the length would stay 0 and a full n spaces
        // would be added.
        int text_length = 0;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            text_length = gb18030Bytes.length;
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

        String padding_text = "";
        int pad_n = n - text_length;
        // Builds pad_n NUL chars and turns them into spaces; a string already at or over n gets no
        // padding and is not cut.
        if (pad_n > 0) {padding_text = new String(new char[pad_n]).replace("\0", " ");}
        return  s + padding_text;
    }

    public static String padRight(String s, int n) {
        // "%1$-n s" left-justifies within n chars, for example padRight("Date", 12) gives "Date"
        // plus 8 spaces. Longer strings are returned whole.
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        // Right-justifies within n chars by padding on the left, for example padLeft("5", 7) gives
        // 6 spaces then "5". Longer strings are returned whole.
        return String.format("%1$" + n + "s", s);
    }
}
