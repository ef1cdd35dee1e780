/*
 * Builds a proforma bill for one or more orders and sends it to a receipt printer, either over a
 * Bluetooth RFCOMM socket or over a TCP socket on port 9100. The constructor opens the two app
 * databases, loads the printer and layout settings and the active user, and in Bluetooth mode
 * picks a paired device. print chooses the transport, reconnects Bluetooth when the socket reports
 * it is disconnected, and hands off to sendData. sendData reads order headers, invoice items,
 * add-ons, instructions and totals, queues every text fragment as GB18030 bytes between printer
 * command bytes in one list, and writes the whole list in one pass at the end. Column layout
 * relies on padRight, padLeft, padRight_Chinese and wrapString_Chinese_v2, which measure text
 * either in UTF-16 chars or in GB18030 bytes, and closeBT ends the session by closing the socket
 * and both databases.
 */
package my.com.jallevo.pkopitiamv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One instance keeps the connection handles, the settings read once in its constructor, and
 * per-print scratch values that sendData overwrites on each call, so the same object can print
 * repeatedly until closeBT closes its databases.
 */
public class print_proforma {

    /**
     * Used only by the constructor to open both databases.
     */
    Context this_context;



    /**
     * Clock parts filled for each copy in sendData just before this_time_stamp is built from them;
     * they are fields, but they are only read within that same copy iteration.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp;
    int counter;

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by openBT; print reads isConnected on it to decide whether to reconnect, sendData checks
     * it before printing, and closeBT closes it.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * Shared by both transports: openBT assigns the Bluetooth stream, and sendData swaps in the
     * network socket's stream, so the single write loop at the end of sendData works for either
     * transport.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Holds the bytes of the line currently being received by beginListenForData;
     * readBufferPosition is the count stored so far and goes back to 0 at each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Read on every pass of the listener loop; closeBT or a read IOException sets it to end that
     * thread.
     */
    boolean stopWorker;

    /**
     * Overwritten from t_setting by the constructor; the initial values only remain when t_setting
     * has no row. With a mode other than NETWORK or BLUETOOTH, print sends nothing and findBT,
     * openBT and the socket part of closeBT all skip their work.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";
    /**
     * Initial value used only when t_setting has no row.
     */
    String setting_open_drawer = "YES";

    /**
     * Unlike most settings these have no default; sendData calls getBytes on the name and split on
     * the address, so t_setting must supply both.
     */
    String setting_company_name,setting_company_address;
    String setting_gst = "";
    String setting_use_big_total = "";
    String setting_document_title,set_gst_computation;
    String active_user_full_name = "";
    String active_user_name = "";
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_show_unit_price = "";
    String setting_show_discount = "";
    String setting_show_service_charge = "";
    String setting_group_similar_item = "";
    /**
     * Number of extra newlines queued before the cut command; 0 queues none.
     */
    int set_line_feed_before_cut = 0;

    /**
     * The IP is filled only when t_printer has a row whose prt_code equals
     * set_network_printer_code; while it is empty, sendData refuses to print in NETWORK mode.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    /**
     * Stored as whole percentages, e.g. 6 for 6%; sendData divides by 100 before multiplying.
     */
    float set_gst_percentage = 0,set_service_charge_percentage = 0;
    String set_service_charge_computation = "",set_tax_name;
    /**
     * Recomputed for every copy in sendData: true when service charge is worked out at header
     * level and every table tied to the selected orders has it switched off.
     */
    boolean service_charge_header_off = false;
    /**
     * The proforma title falls back to fixed text when blank; the order-number flag must equal
     * "YES" exactly for order and table lines to print.
     */
    String setting_proforma_document_title,setting_show_order_no_in_proforma;

    /**
     * posDB holds settings, printers, users and tables; tranDB holds order headers and invoice
     * items. Both stay open until closeBT.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Rebuilt on each sendData call: for orders A1 and A2, order_no_display is "A1,A2" and
     * order_no_display_text is "'A1','A2'".
     */
    String order_no_display,order_no_display_text;
    /**
     * Mutable copy of the order numbers passed to sendData; its size sets how many ? placeholders
     * the queries carry.
     */
    List<String> selected_order_to_pay_list;

    /**
     * Everything is loaded here before findBT runs, because findBT depends on the printer mode and
     * printer name. The Bluetooth socket is not opened here; print opens it when it finds the
     * socket disconnected.
     */
    public print_proforma(Context context_passed){

        //init
        this_context = context_passed;

        // Both handles remain open for the life of the instance; only closeBT closes them.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE,null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE,null);

        //get print option variables
        Cursor c_settings = posDB.rawQuery("select * from t_setting ",null);
        Cursor c3=null;
        // Only the first t_setting row is read; if the table is empty, every setting keeps its
        // field default.
        if(c_settings != null && c_settings.moveToFirst()){
            setting_company_name = c_settings.getString(c_settings.getColumnIndex("set_company_name"));
            setting_company_address = c_settings.getString(c_settings.getColumnIndex("set_company_address"));
            setting_printer_selection_mode = c_settings.getString(c_settings.getColumnIndex("set_printer_mode_selection"));
            setting_printer_name = c_settings.getString(c_settings.getColumnIndex("set_printer_name"));
            setting_network_printer_code = c_settings.getString(c_settings.getColumnIndex("set_network_printer_code"));
            setting_paper_cutting = c_settings.getString(c_settings.getColumnIndex("set_paper_cutting"));
            setting_printer_size = c_settings.getString(c_settings.getColumnIndex("set_printer_size"));
            setting_open_drawer = c_settings.getString(c_settings.getColumnIndex("set_open_drawer"));
            set_line_feed_before_cut = c_settings.getInt(c_settings.getColumnIndex("set_line_feed_before_cut"));
            setting_gst = c_settings.getString(c_settings.getColumnIndex("set_gst"));
            setting_show_customer_gst = c_settings.getString(c_settings.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = c_settings.getString(c_settings.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = c_settings.getString(c_settings.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary = c_settings.getString(c_settings.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code = c_settings.getString(c_settings.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode = c_settings.getString(c_settings.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name = c_settings.getString(c_settings.getColumnIndex("set_show_product_name"));
            setting_show_unit_price = c_settings.getString(c_settings.getColumnIndex("set_show_unit_price"));
            setting_show_discount = c_settings.getString(c_settings.getColumnIndex("set_show_discount"));
            setting_show_service_charge = c_settings.getString(c_settings.getColumnIndex("set_show_service_charge"));
            setting_use_big_total = c_settings.getString(c_settings.getColumnIndex("set_use_big_total"));
            setting_document_title = c_settings.getString(c_settings.getColumnIndex("set_document_title"));
            setting_group_similar_item = c_settings.getString(c_settings.getColumnIndex("set_group_similar_item"));
            set_gst_computation = c_settings.getString(c_settings.getColumnIndex("set_gst_computation"));
            set_gst_percentage = 0 + c_settings.getFloat(c_settings.getColumnIndex("set_gst_percentage"));
            set_service_charge_percentage = 0 + c_settings.getFloat(c_settings.getColumnIndex("set_service_charge_percentage"));
            set_service_charge_computation = c_settings.getString(c_settings.getColumnIndex("set_service_charge_computation"));
            set_tax_name = c_settings.getString(c_settings.getColumnIndex("set_tax_name"));

            // Looks up the network printer by its code; only the IP comes from the table.
            c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  " , new String[] { String.valueOf(setting_network_printer_code) });

            if (c3 != null && c3.moveToFirst()) {
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                // The port is fixed at 9100 whenever a matching printer row exists.
                setting_network_printer_port = "9100";
            }
            c3.close();

            // A blank document title is replaced with fixed text so that it is never empty.
            if(setting_document_title.equals("")){
                setting_document_title = "Receipt";
            }

            // The proforma title gets the same fallback; sendData prints this one under the
            // company header.
            setting_proforma_document_title = c_settings.getString(c_settings.getColumnIndex("set_proforma_document_title"));

            if(setting_proforma_document_title.equals("")){
                setting_proforma_document_title = "Proforma Invoice";
            }

            // Compared with "YES" in sendData to decide whether order and table lines are printed.
            setting_show_order_no_in_proforma = c_settings.getString(c_settings.getColumnIndex("set_show_order_no_in_proforma"));


        }
        c_settings.close();

        // Only the first row of t_user_active is read; without one, both user fields stay empty,
        // and sendData then leaves out the two extra blank lines after the timestamp.
        Cursor c_user = posDB.rawQuery("select * from t_user_active     ",null);
        if(c_user != null && c_user.moveToFirst()){
            active_user_full_name = c_user.getString(c_user.getColumnIndex("aur_full_name"));
            active_user_name = c_user.getString(c_user.getColumnIndex("aur_name"));

        }
        c_user.close();


        // Runs last because it reads setting_printer_selection_mode and setting_printer_name
        // loaded above.
        findBT();

    }

    /**
     * Dispatches by transport. NETWORK goes straight to sendData, which opens and closes its own
     * socket. BLUETOOTH reuses the socket when it reports connected; otherwise it closes it, calls
     * openBT and sends anyway, and sendData then checks the connection again and returns without
     * printing if openBT failed. Exceptions are logged and not rethrown, so the caller gets no
     * signal that printing failed. no_of_copy and open_drawer are passed through unchanged.
     */
    public void  print(String[] order_doc_no_array, Integer no_of_copy, String open_drawer) {
        //check printer selection type
        if (setting_printer_selection_mode.equals("NETWORK")) {
            // sendData catches its own failures, so this catch only sees an IOException thrown by
            // closeBT inside it.
            try {
                sendData(order_doc_no_array,no_of_copy,open_drawer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                // A socket that still reports connected is reused as is, without reopening, so
                // consecutive prints share one Bluetooth link.
                if( mmSocket.isConnected()){
                    Log.d("BT","Connected");
                    sendData(order_doc_no_array,no_of_copy,open_drawer);
                }else{
                    Log.d("BT","Disconnected, re-connect");
                    // The stale socket is closed first so that openBT starts from a fresh socket;
                    // a close failure is only logged and the reconnect goes ahead.
                    try {
                        mmSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // openBT swallows its own errors, so the next line always runs; sendData's
                    // connection check decides whether anything is printed.
                    openBT();
                    sendData(order_doc_no_array,no_of_copy,open_drawer);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Picks the first bonded device whose name equals setting_printer_name exactly. No discovery
     * is done, so the printer must already be paired. If nothing matches, mmDevice keeps its
     * previous value, which is null on a new instance, and the later openBT call fails inside its
     * own catch.
     */
    void findBT() {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT", "Find BT");
            try {
                // getDefaultAdapter returns null on hardware without Bluetooth; the following
                // calls on it then throw, and the NullPointerException catch below logs it.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Log.d("BT", "No Adapter");
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT", "Bluetooth Not Enabled");
                }

                // Only bonded devices are searched; an empty set leaves mmDevice unchanged.
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        Log.d("BT", "Finding Device..." + device.getName());
                        // Devices with a null name are skipped before the comparison, and the
                        // break keeps the first match when two paired devices share the same name.
                        if (device.getName() != null && device.getName().equals(setting_printer_name)) {
                            mmDevice = device;
                            Log.d("BT", "Device Selected");
                            break;
                        }
                    }
                }
                Log.d("BT", "Device Found");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates an RFCOMM socket on channel 1 by calling createRfcommSocket(int), found by
     * reflection, then connects and stores the output stream in mmOutputStream for sendData. Any
     * failure is logged and swallowed, which can leave mmSocket null or unconnected; sendData's
     * isConnected check then stops the print.
     */
    void openBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");
                // Standard SppUUID
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                // Cleared before the attempt so that, after a failure, the previous socket object
                // is no longer referenced.
                mmSocket = null;

                // Looks the method up on the device's runtime class and invokes it with channel 1
                // instead of using a service UUID lookup.
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);

                // connect() blocks until the link is up or throws; the output stream is taken only
                // after it succeeds.
                mmSocket.connect();

                Log.d("BT", "Connection Established");

                Log.d("BT", "Device Socket Established");
                mmOutputStream = mmSocket.getOutputStream();

            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.d("BT", "Fail open Device Socket",e);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BT", "Fail open Device Socket",e);

            }
        }

    }

    /**
     * Starts a background thread that polls mmInputStream and splits incoming bytes into
     * newline-terminated lines, decoding each line as US-ASCII. The loop ends on interrupt, when
     * stopWorker is set, or at the first read IOException. mmInputStream must be assigned before
     * this runs.
     */
    void beginListenForData() {
        try {
            // The Handler binds to the looper of the calling thread, so this method has to run on
            // a thread that has one; otherwise the constructor throws and the catch below logs it.
            final Handler handler = new Handler();
            // Byte 10 is the newline character; it ends each received line and is never stored.
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            // readBuffer and readBufferPosition are fields reset just above, so bytes of a partial
            // line carry over between polls until a newline arrives.
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() lets the loop read only what has already arrived, so
                            // read below does not block.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // Copies only the bytes gathered since the last newline;
                                        // e.g. receiving "OK" followed by a newline gives a 2-byte
                                        // array decoded as "OK".
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {

                                            }
                                        });

                                    } else {
                                        // Any byte other than the newline is appended at the
                                        // current position.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // Any read failure ends the loop for good; a new call is needed to
                            // listen again.
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the entire output in print_row_list and writes it only after every copy is built, so
     * nothing reaches the printer unless all queries succeed. Per copy it queues the logo, company
     * header, title, order and table lines, a Bill To block, the column header, items with add-ons
     * and instructions, totals with rounding, an optional GST summary, the timestamp, line feeds
     * and the cut. Any exception is logged and followed by closeBT, which also closes both
     * databases.
     */
    void sendData(String [] order_doc_no_array , Integer no_of_copy, String open_drawer) throws IOException {

        try {

            Log.d("BT", "Device Printing Started");
            // The logo is decoded once per call, and the command bytes produced by
            // Utils.decodeBitmap are reused for every copy.
            Bitmap bmp = null;
            byte[] command = null;

            // Fixed location on external storage; the file must be named logo.jpg.
            String path ="/sdcard/pkopitiam_photo/logo/";
            try {

                File file = new File(path, "logo.jpg");
                // A missing file leaves bmp null, which later only skips the logo; printing
                // continues either way.
                if (file.exists()){
                    FileInputStream logo_stream = new FileInputStream(file);
                    try {
                        bmp = BitmapFactory.decodeStream(logo_stream);
                    } finally {
                        logo_stream.close();
                    }
                    // Runs only after the stream is closed by the finally block above.
                    command = Utils.decodeBitmap(bmp);
                }else{
                    bmp = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PrintLogo","the file isn't exists");
            }

            // Starts false so that an unknown mode, a Bluetooth socket that is not connected, or
            // an empty network IP each return before any query runs.
            boolean allow_print = false;

            // Collects every fragment for every copy in order; nothing is written until the loop
            // over copies has finished.
            List<byte[]> print_row_list = new ArrayList<>();
            // Command bytes kept as one-byte arrays and queued back to back; e.g. byte_B_set_char,
            // "a" and byte_center_justify are queued in that order as one command, and
            // byte_B_set_char, byte_B_set_font_size and a size byte form the other.
            final byte[] byte_B_set_char = new byte[] { (byte) 27 };
            byte[] byte_center_justify = new byte[] { 0x01 };
            byte[] byte_B_set_font_size = new byte[] { '!' };

            byte[] byte_small_font_size = new byte[] { 0x00 };
            byte[] byte_medium_font_size = new byte[] { 0x08};
            byte[] byte_big_font_size = new byte[] {  0x18};
            byte[] byte_title_font_size = new byte[] { 0x39 };

            // In Bluetooth mode the socket from print or openBT must be connected; if it is not,
            // nothing is built or sent.
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                if (!(mmSocket.isConnected())) {
                    allow_print = false;
                } else {
                    allow_print = true;
                }
            }
            // In network mode only the presence of an IP is checked here; the connection itself is
            // attempted after the bill is built.
            if (setting_printer_selection_mode.equals("NETWORK")) {
                if (!(setting_network_printer_ip.equals(""))) {
                    allow_print = true;
                }
            }
            if (allow_print == false) {
                Log.d("BT", "Device isConnected = False");
                return;
            }

            // Copied into an ArrayList; an empty array gives an empty list and zero placeholders.
            selected_order_to_pay_list = new ArrayList<String>(Arrays.asList(order_doc_no_array));

            // Comma-joins the order numbers without quotes, e.g. ["A1","A2"] becomes "A1,A2".
            order_no_display  = "";
            for (String this_order_id : selected_order_to_pay_list){
                if(order_no_display.equals("")){
                    order_no_display =    this_order_id   ;
                }else{
                    order_no_display = order_no_display+ ","+ this_order_id   ;
                }
            }
            // Same join with each number in single quotes, e.g. "'A1','A2'".
            order_no_display_text = "";
            for (String this_order_id : selected_order_to_pay_list){
                if(order_no_display_text.equals("")){
                    order_no_display_text = "'"+ this_order_id +"'"   ;
                }else{
                    order_no_display_text = order_no_display_text +",'"+ this_order_id   +"'" ;
                }
            }
            // Order numbers are bound as parameters; e.g. three orders give "?,?,?", and
            // order_no_args carries the three values in the same order.
            String order_no_placeholders = inPlaceholders(selected_order_to_pay_list.size());
            String[] order_no_args = selected_order_to_pay_list.toArray(new String[0]);

            if (open_drawer.equals("YES")) {
                setting_open_drawer.equals("YES");
            }

            // Copies are appended to the same list, so with no_of_copy 2 it holds two complete
            // bills, each ending in its own cut, written in one pass after the loop; every query
            // is run again for each copy. A value of 0 or less queues nothing.
            for (int copy_index = 1; copy_index<= no_of_copy; copy_index++){

                // Column widths in characters for 80MM paper; each row family adds up to
                // margin_full_length, e.g. 15+12+15, 30+12 and 15+10+7+10 all give 42.
                int margin_1_left = 15;
                int margin_1_right = 27;
                int margin_2_left = 30;
                int margin_2_right = 12;
                int margin_3_left = 15;
                int margin_3_center = 12;
                int margin_3_right = 15;
                int margin_3a_left = 15;
                int margin_3a_center_left = 10;
                int margin_3a_center_right = 7;
                int margin_3a_right = 10;
                int margin_4_left = 5;
                int margin_4_center = 5;
                int margin_4_right = 32;
                int margin_5_left = 32;
                int margin_5_right = 10;

                // Width of a full line and the maximum width of wrapped continuation lines.
                int margin_full_length=42;

                String separator_line = "------------------------------------------";

                // 58MM narrows the line to 32 columns and rescales every row family to match, e.g.
                // 12+10+10, 20+12 and 25+7. The margin_3a widths are left alone because the price
                // column is only used on wider paper.
                if (setting_printer_size.equals("58MM")) {
                    separator_line = "--------------------------------";

                    margin_full_length = 32;

                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_2_left = 20;
                    margin_2_right = 12;
                    margin_3_left = 12;
                    margin_3_center = 10;
                    margin_3_right = 10;
                    margin_4_left = 5;
                    margin_4_center = 5;
                    margin_4_right = 22;
                    margin_5_left = 25;
                    margin_5_right = 7;
                }

                // Queues the byte_B_set_char, "a", byte_center_justify command before the logo
                // bytes.
                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_center_justify);



                // The same decoded logo bytes are queued again for each copy, followed by a
                // newline.
                if(bmp!=null){
                    print_row_list.add(command );
                    print_row_list.add("\n".getBytes("GB18030"));
                }else{
                    Log.e("PrintLogo","the file isn't exists");
                }


                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_center_justify);

                // The company name sits between byte_title_font_size and byte_small_font_size, so
                // only the name is sent in the title mode.
                print_row_list.add(byte_B_set_char);
                print_row_list.add(byte_B_set_font_size);
                print_row_list.add(byte_title_font_size);
                print_row_list.add(setting_company_name.getBytes("GB18030"));
                print_row_list.add(byte_B_set_char);
                print_row_list.add(byte_B_set_font_size);
                print_row_list.add(byte_small_font_size);
                print_row_list.add("\n".getBytes("GB18030"));

                // This "a" command takes byte_small_font_size as its argument and is followed at
                // once by another "a" command with byte_center_justify before the address lines.
                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_small_font_size);

                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_center_justify);

                // Splits on newlines so each address line prints on its own; an empty middle
                // segment prints a blank line, while trailing empty segments are dropped by split.
                String[] address_array = setting_company_address.split("\\n");

                for (int j = 0; j < address_array.length; j++) {
                    print_row_list.add(address_array[j].getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                }

                // The "a" command again takes byte_small_font_size, after the address block.
                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_small_font_size);

                print_row_list.add("\n".getBytes("GB18030"));

                //proforma title
                print_row_list.add(byte_B_set_char);
                // The proforma title uses the same centered, title-size framing as the company
                // name, followed by two newlines.
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_center_justify);

                print_row_list.add(byte_B_set_char);
                print_row_list.add(byte_B_set_font_size);
                print_row_list.add(byte_title_font_size);
                print_row_list.add(setting_proforma_document_title.getBytes("GB18030"));
                print_row_list.add(byte_B_set_char);
                print_row_list.add(byte_B_set_font_size);
                print_row_list.add(byte_small_font_size);

                print_row_list.add("\n".getBytes("GB18030"));
                print_row_list.add("\n".getBytes("GB18030"));

                // The "a" command with byte_small_font_size comes before the order and table
                // lines.
                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_small_font_size);

                // Prints only the label; the order numbers follow, one line per header row, in the
                // loop below.
                if(setting_show_order_no_in_proforma.equals("YES")) {
                    print_row_list.add(padRight("Order No:", margin_1_left).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                }

                // Loads the header of every selected order, sorted by document number, both to
                // print order and table lines and to gather customer and service-charge flags from
                // each order's table.
                Cursor c_get_doc = tranDB.rawQuery("select * from t_order_header " +
                        "   where orh_doc_no in (" + order_no_placeholders + ") " +
                        "   order by orh_doc_no ;" , order_no_args);


                // The do-while below reads the first row without checking this call's result, so
                // at least one matching header is expected; anything else throws and ends in the
                // outer catch.
                c_get_doc.moveToFirst();

                // Reset for each copy; the last table with a non-empty customer name supplies the
                // Bill To data.
                String this_customer_name = "";
                String this_customer_billing_address = "";
                String this_customer_gst_no = "";
                // Tally of table rows with the header service charge switched off or on, across
                // all selected orders.
                int check_order_service_charge_off_count = 0;
                int check_order_service_charge_on_count = 0;

                String row_string = "";

                if (c_get_doc != null) {
                    do {
                        if(setting_show_order_no_in_proforma.equals("YES")) {

                            row_string = "";
                            // The order part is padded to 15 columns and the table part to 27 (17
                            // on 58MM); a longer value is not cut and pushes the rest of the line
                            // to the right.
                            row_string = padRight("Order: " + c_get_doc.getString(c_get_doc.getColumnIndex("orh_doc_no")), margin_1_left);
                            row_string = row_string + padRight("Table: " + c_get_doc.getString(c_get_doc.getColumnIndex("orh_table")), margin_1_right);
                            print_row_list.add(row_string.getBytes("GB18030"));
                            print_row_list.add("\n".getBytes("GB18030"));
                        }
                        //get customer infor
                        //customer, need to check service charge off or on
                        Cursor c_table_customer_name = posDB.rawQuery("SELECT * FROM t_table " +
                                " where tbl_name = ?  ", new String[] { String.valueOf(c_get_doc.getString(c_get_doc.getColumnIndex("orh_table"))) });


                        // Rows are matched on the table name alone; each matching row counts once
                        // toward the on/off tally.
                        if (c_table_customer_name != null && c_table_customer_name.getCount() > 0) {
                            c_table_customer_name.moveToFirst();
                            if (c_table_customer_name != null) {
                                do {
                                    // Only the exact value "YES" counts as off; any other value
                                    // counts as on.
                                    if (c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_off_header_service_charge")).equals("YES")) {
                                        check_order_service_charge_off_count++;
                                    } else {
                                        check_order_service_charge_on_count++;
                                    }
                                    // A blank customer name keeps whatever an earlier table
                                    // supplied, so one named customer on any table is enough for
                                    // the Bill To block.
                                    if (!c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name")).equals("")) {
                                        this_customer_name = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name"));
                                        this_customer_billing_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_billing"));
                                        String this_customer_delivery_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_delivery"));
                                        this_customer_gst_no = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_gst_no"));
                                    }

                                } while (c_table_customer_name.moveToNext());
                            }



                        }

                        // Closed for every header row, including when no table matched.
                        c_table_customer_name.close();

                    } while (c_get_doc.moveToNext());


                }

                c_get_doc.close();

                // The header service charge can only be dropped when it is computed at header
                // level: with GST on, both GST and service charge must use HEADER; with GST off,
                // only service charge must.
                boolean has_service_charge_save_logic = false;
                if (setting_gst.equals("YES")) {
                    if (set_gst_computation.equals("HEADER") && set_service_charge_computation.equals("HEADER")) {
                        has_service_charge_save_logic = true;
                    }
                } else {
                    if (set_service_charge_computation.equals("HEADER")) {
                        has_service_charge_save_logic = true;
                    }
                }
                // Reset for each copy so that a value from an earlier call or copy never carries
                // over.
                service_charge_header_off = false;
                // header service charge is dropped only when every table has it switched off
                if (has_service_charge_save_logic) {
                    // e.g. tables A (off) and B (on) give on=1, off=1, so the charge stays; A and
                    // C both off give on=0, off=2, so it is dropped; no matching tables at all (0,
                    // 0) keeps it.
                    if (check_order_service_charge_on_count <= 0 && check_order_service_charge_off_count > 0) {
                        service_charge_header_off = true;
                    }
                }

                // The Bill To block is printed only when some table gave a customer name.
                if (!this_customer_name.equals("")) {

                    print_row_list.add(separator_line.getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    print_row_list.add("Bill To: ".getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    //larger font start.
                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_medium_font_size);

                    // The name alone is sent in byte_medium_font_size, and the size goes back to
                    // small before the newline.
                    print_row_list.add(this_customer_name.getBytes("GB18030"));
                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_small_font_size);
                    //larger font end.

                    print_row_list.add("\n".getBytes("GB18030"));

                    // The billing address is printed even when empty, which then gives a blank
                    // line.
                    print_row_list.add(this_customer_billing_address.getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    // The GST number line is printed only when one is stored.
                    if (!this_customer_gst_no.equals("")  ) {
                        print_row_list.add(("GST No. :" + this_customer_gst_no).getBytes("GB18030"));
                        print_row_list.add("\n".getBytes("GB18030"));
                    }
                }


                print_row_list.add("\n".getBytes("GB18030"));
                print_row_list.add(separator_line.getBytes("GB18030"));
                print_row_list.add("\n".getBytes("GB18030"));

                // The column header follows the item row layout chosen below: three columns on
                // 58MM or when unit price is hidden, four columns with Price on wider paper.
                if (setting_printer_size.equals("58MM")) {
                    print_row_list.add(padRight("Product", margin_3_left).getBytes("GB18030"));
                    print_row_list.add(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                    print_row_list.add(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                }else{
                    // On 80MM the "Qty" header ends at column 32 (15+10+7); add-on quantities
                    // below are padded to end at the same column.
                    if (setting_show_unit_price.equals("YES")){
                        print_row_list.add(padRight("Product", margin_3a_left).getBytes("GB18030"));
                        print_row_list.add(padLeft("Price", margin_3a_center_left).getBytes("GB18030"));
                        print_row_list.add(padLeft("Qty", margin_3a_center_right).getBytes("GB18030"));
                        print_row_list.add(padLeft("Amt", margin_3a_right).getBytes("GB18030"));
                        print_row_list.add("\n".getBytes("GB18030"));
                    }else{
                        print_row_list.add(padRight("Product", margin_3_left).getBytes("GB18030"));
                        print_row_list.add(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                        print_row_list.add(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                        print_row_list.add("\n".getBytes("GB18030"));
                    }

                }

                // Separator between the column header and the first item.
                print_row_list.add(separator_line.getBytes("GB18030"));
                print_row_list.add("\n".getBytes("GB18030"));

                //print item
                //get data
                Cursor c_get_doc_item;

                // With grouping on, identical code, name, description, price, UOM and GST lines
                // from all selected orders merge into one row with summed quantity and amounts.
                // GROUP_CONCAT keeps the source item ids, e.g. "12,15", for the add-on and
                // instruction queries. In both modes only items with status SENT are printed.
                if (setting_group_similar_item.equals("YES")){

                    c_get_doc_item = tranDB.rawQuery("select sum(ivi_quantity) as ivi_quantity ,  sum(ivi_discount_total) as ivi_discount_total ,  sum(ivi_total_service_charge) as ivi_total_service_charge ,  sum(ivi_gst_amount) as ivi_gst_amount ,  sum(ivi_total_amount) as ivi_total_amount ,  GROUP_CONCAT(ivi_id) as ivi_id_list ,  ivi_product_code,  ivi_product_name ,  ivi_product_description ,  ivi_price ,  ivi_uom ,  ivi_gst_code ,  ivi_gst_percentage  " +
                            "  from t_invoice_item  " +
                            "  where ivi_order_no in  (" +  order_no_placeholders + ")  " +
                            "  and ivi_status = 'SENT'  " +
                            "group by   ivi_product_code,  ivi_product_name ,  ivi_product_description ,  ivi_price ,  ivi_uom ,  ivi_gst_code ,  ivi_gst_percentage  " +
                            "  ;"
                    ,order_no_args);

                }else{

                    // Without grouping, every SENT item prints on its own, and its single ivi_id
                    // is used for add-ons and instructions.
                    c_get_doc_item = tranDB.rawQuery("select * from t_invoice_item  " +
                                    "  where ivi_order_no in  (" + order_no_placeholders + ")  " +
                                    "  and ivi_status = 'SENT'  " +
                                    ";"
                            ,order_no_args);




                }

                // With no items the item section is skipped, while the separator and totals still
                // print.
                if (c_get_doc_item != null && c_get_doc_item.getCount() > 0) {
                    c_get_doc_item.moveToFirst();
                    do {
                        // Collects the enabled descriptive parts, each ending in a newline; e.g.
                        // with code and name enabled it becomes "C01\n\nChicken Rice\n", and the
                        // blank middle line is dropped after splitting.
                        String line_text ="";

                        if (setting_show_product_code.equals("YES")){

                            line_text = line_text +  c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_product_code")) +"\n";
                        }
                        if (setting_show_product_barcode.equals("YES")){
                            // barcode is not printed
                        }
                        // The extra newline separates the name from a code printed above it; the
                        // description is added only when not empty.
                        if (setting_show_product_name.equals("YES")){
                            if (!line_text.equals("")) {line_text = line_text + "\n";}
                            line_text =    line_text +  c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_product_name")) +"\n";
                            if (!c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_product_description")).equals("")) {
                                line_text =    line_text +  c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_product_description")) +"\n";
                            }
                        }

                        // A single dash gives the row a line to carry quantity and amount when
                        // every descriptive part is switched off.
                        if (line_text.equals("")) {
                            line_text = "-" + "\n" ;
                        }

                        // The first output line is limited to margin_3_left, the product column,
                        // and later lines to margin_full_length, so continuation lines may use the
                        // whole paper width.
                        line_text = wrapString_Chinese_v2(line_text,"\n",margin_3_left,margin_full_length);

                        // Lines are trimmed and blank ones skipped, which removes the spaces and
                        // empty lines the wrapper leaves behind.
                        String[] line_array = line_text.split("\\n");

                        // Quantity and amount print once, beside the first non-empty line;
                        // continuation lines carry only text.
                        boolean show_qty_uom = false;
                        for (int j = 0; j < line_array.length; j++) {
                            line_array[j] = line_array[j].trim();
                            if (!line_array[j].equals("")) {
                                // On 58MM there is no price column, so the unit price goes on its
                                // own "Price:" line under each text line when enabled.
                                if (setting_printer_size.equals("58MM")) {
                                    print_row_list.add(padRight_Chinese(line_array[j], margin_3_left).getBytes("GB18030"));
                                    if (!show_qty_uom) {
                                        show_qty_uom = true;
                                        // Quantity and UOM are joined by a space, e.g. "2 pcs",
                                        // and right-aligned in the Qty column; the amount is
                                        // formatted with two decimals.
                                        print_row_list.add(padLeft(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_quantity"))+ " " + c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center).getBytes("GB18030"));
                                        print_row_list.add(padLeft(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right).getBytes("GB18030"));
                                    }
                                    print_row_list.add("\n".getBytes("GB18030"));

                                    if (setting_show_unit_price.equals("YES")){
                                        print_row_list.add("Price: ".getBytes("GB18030"));
                                        print_row_list.add(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_price"))).getBytes("GB18030"));
                                        print_row_list.add("\n".getBytes("GB18030"));
                                    }

                                }else{
                                    if (setting_show_unit_price.equals("YES")){

                                        // Four-column layout on wider paper: price, quantity with
                                        // UOM, and amount sit beside the first text line.
                                        print_row_list.add(padRight_Chinese(line_array[j], margin_3a_left).getBytes("GB18030"));
                                        if (!show_qty_uom) {
                                            show_qty_uom = true;
                                            print_row_list.add(padLeft(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_price"))), margin_3a_center_left).getBytes("GB18030"));
                                            print_row_list.add(padLeft(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_quantity"))+ " " + c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_uom")), margin_3a_center_right).getBytes("GB18030"));
                                            print_row_list.add(padLeft(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3a_right).getBytes("GB18030"));
                                        }
                                        print_row_list.add("\n".getBytes("GB18030"));

                                    }else{

                                        // Three-column layout on wider paper when unit price is
                                        // hidden, matching the header printed above.
                                        print_row_list.add(padRight_Chinese(line_array[j], margin_3_left).getBytes("GB18030"));
                                        if (!show_qty_uom) {
                                            show_qty_uom = true;

                                            print_row_list.add(padLeft(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_quantity"))+ " " + c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center).getBytes("GB18030"));
                                            print_row_list.add(padLeft(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right).getBytes("GB18030"));
                                        }
                                        print_row_list.add("\n".getBytes("GB18030"));
                                    }
                                }
                            }
                        }


                        // The item discount line appears only when the discount is above 0.
                        if (setting_show_discount.equals("YES")){
                            if (c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_discount_total"))>0){
                                print_row_list.add("Discount: ".getBytes("GB18030"));
                                print_row_list.add(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_discount_total"))).getBytes("GB18030"));
                                print_row_list.add("\n".getBytes("GB18030"));
                            }
                        }
                        // The per-item service charge is hidden entirely when the header charge
                        // was dropped for these orders.
                        if (!service_charge_header_off) {
                            if (setting_show_service_charge.equals("YES")) {
                                if (c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_total_service_charge")) > 0) {
                                    print_row_list.add("Service Charge: ".getBytes("GB18030"));
                                    print_row_list.add(String.format("%.2f", c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_total_service_charge"))).getBytes("GB18030"));
                                    print_row_list.add("\n".getBytes("GB18030"));
                                }
                            }
                        }

                        if (setting_gst.equals("YES")){
                            // A per-item tax line prints only when tax is computed per item and
                            // the item's code is not "-"; with HEADER computation the tax shows in
                            // the totals only.
                            if ((!set_gst_computation.equals("HEADER"))&&(!c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_gst_code")).equals("-"))){
                                print_row_list.add(padRight(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_gst_code")), margin_4_left).getBytes("GB18030"));
                                print_row_list.add(padRight(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_gst_percentage"))+ "%", margin_4_center).getBytes("GB18030"));
                                print_row_list.add(padRight(String.format("%.2f",c_get_doc_item.getFloat(c_get_doc_item.getColumnIndex("ivi_gst_amount"))),margin_4_right).getBytes("GB18030"));
                                print_row_list.add("\n".getBytes("GB18030"));
                            }
                        }




                        // get item addons
                        Cursor c_get_addon = null;
                        // Grouped rows splice the GROUP_CONCAT id list directly into the IN
                        // clause; ungrouped rows bind their single id as a parameter.
                        if (setting_group_similar_item.equals("YES")){
                            c_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon   " +
                                    " where ivd_ivi_id in  ("+c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_id_list"))+") ;",null);

                        }else{
                            c_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon   " +
                                    " where ivd_ivi_id = ? ;", new String[] { String.valueOf(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_id"))) });

                        }

                        // Add-on names get a leading "*" and are wrapped like item text; quantity
                        // and UOM print only on the first wrapped line.
                        if (c_get_addon != null && c_get_addon.getCount()>0) {
                            c_get_addon.moveToFirst();
                            do {
                                String line_wrap = wrapString_Chinese_v2("*" + c_get_addon.getString(c_get_addon.getColumnIndex("ivd_addon_name")), "\n", margin_3_left,margin_full_length);
                                String[] line_array_wrap = line_wrap.split("\\n");

                                for (int j = 0; j < line_array_wrap.length; j++) {
                                    if (!line_array_wrap[j].trim().equals("")) {
                                        print_row_list.add(padRight_Chinese(line_array_wrap[j], margin_3_left).getBytes("GB18030"));
                                        if (j == 0) {
                                            // When the price column is shown on 80MM, the width
                                            // covers both Price and Qty (10+7=17), so the text
                                            // ends at column 32 like the "Qty" header; otherwise
                                            // margin_3_center ends it at 15+12=27, again under
                                            // "Qty".
                                            print_row_list.add(padLeft(c_get_addon.getString(c_get_addon.getColumnIndex("ivd_quantity")) + " " + c_get_addon.getString(c_get_addon.getColumnIndex("ivd_uom")), (setting_show_unit_price.equals("YES") && !setting_printer_size.equals("58MM")) ? margin_3a_center_left + margin_3a_center_right : margin_3_center).getBytes("GB18030"));
                                        }
                                        print_row_list.add("\n".getBytes("GB18030"));
                                    }
                                }



                            }while (c_get_addon.moveToNext());
                        }

                        c_get_addon.close();

                        // get item instruction
                        Cursor c_get_instruction = null;
                        // Instructions are looked up the same way as add-ons, by the id list when
                        // grouping and by the single id otherwise.
                        if (setting_group_similar_item.equals("YES")){
                            c_get_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction   " +
                                    " where ivt_ivi_id in ("+c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_id_list"))+") ;",null);
                        }else{
                            c_get_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction   " +
                                    " where ivt_ivi_id = ? ;", new String[] { String.valueOf(c_get_doc_item.getString(c_get_doc_item.getColumnIndex("ivi_id"))) });

                        }

                        if (c_get_instruction != null && c_get_instruction.getCount()>0) {
                            c_get_instruction.moveToFirst();
                            do {
                                // Instructions are not wrapped; each prints with a leading "*",
                                // padded to the product column width, with no quantity.
                                print_row_list.add(padRight_Chinese( "*" + c_get_instruction.getString(c_get_instruction.getColumnIndex("ivt_instruction_name")), margin_3_left).getBytes("GB18030"));
                                print_row_list.add("\n".getBytes("GB18030"));


                            }while (c_get_instruction.moveToNext());
                        }

                        c_get_instruction.close();

                    }while (c_get_doc_item.moveToNext());


                }
                // Closed after the last item; the totals below come from separate queries.
                c_get_doc_item.close();
                //end print item


                print_row_list.add(separator_line.getBytes("GB18030"));
                print_row_list.add("\n".getBytes("GB18030"));

                //get total
                double final_gst_amount = 0;
                // All total values start at 0, so when the total query returns no row every amount
                // prints as 0.00.
                double final_amount = 0;
                double final_amount_rounded = 0;
                double rounding_amount = 0;

                double discount_amount = 0;
                double before_gst_amount = 0;
                double service_charge_amount = 0;

                // ifnull turns each sum into 0 when no SENT items match, so the Float.valueOf
                // calls below always receive a number.
                String Query = "Select ifnull(sum(ifnull(ivi_total_service_charge,0)),0) as service_charge_amount,   " +
                        "ifnull(sum(ivi_discount_total),0) as discount_amount,   " +
                        "ifnull(sum(ivi_total_before_gst),0) as before_gst_amount,   " +
                        "ifnull(sum(ivi_total_amount),0) as total_amount,   " +
                        "ifnull(sum(ivi_gst_amount),0) as gst_amount   " +
                        "from t_invoice_item  " +
                        "where ivi_order_id in ("+ order_no_placeholders +")  " +
                        "and ivi_status = 'SENT'  " +
                        "; " ;

                Cursor c_get_grand_total = tranDB.rawQuery(Query,order_no_args);




                // Only the first row is read; aggregate queries without GROUP BY return exactly
                // one row.
                if (c_get_grand_total != null && c_get_grand_total.moveToFirst()) {

                    // With header GST, tax is recomputed from the summed before-GST amount rather
                    // than summed per item; e.g. 6% on 100.00 gives 6.00, and a 10% header service
                    // charge makes the final 100 + 6 + 10 = 116.00. Discount is read only for
                    // display.
                    if (setting_gst.equals("YES")) {
                        if (set_gst_computation.equals("HEADER")) {

                            // Values pass through Float.valueOf, so they carry float precision
                            // before being widened to double.
                            discount_amount = Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("discount_amount")));
                            before_gst_amount =  Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("before_gst_amount")));
                            final_gst_amount = (set_gst_percentage / 100) * before_gst_amount;

                            //service charge
                            if (service_charge_header_off) {
                                service_charge_amount = 0;
                            } else if (set_service_charge_computation.equals("HEADER")) {
                                // The header service charge is a percentage of the before-GST sum,
                                // e.g. 10% of 80.00 is 8.00.
                                service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                            }else{
                                // += on an amount that starts at 0, so this is just the summed
                                // item service charge.
                                service_charge_amount += Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("service_charge_amount")));
                            }
                            final_amount = before_gst_amount + final_gst_amount + service_charge_amount;
                            Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));

                        }else{

                            // With per-item GST, every total is taken as summed by the query;
                            // nothing is recomputed.
                            discount_amount = Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("discount_amount")));
                            before_gst_amount =  Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("before_gst_amount")));
                            final_gst_amount = Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("gst_amount")));
                            final_amount =  Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("total_amount")));

                        }

                    }else{

                        // Without GST, tax is 0, and the service charge uses the same three-way
                        // choice as in the header GST branch.
                        discount_amount = Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("discount_amount")));
                        before_gst_amount =  Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("before_gst_amount")));

                        //service charge
                        if (service_charge_header_off) {
                            // A dropped header charge adds nothing to the total.
                            service_charge_amount = 0;
                        } else if (set_service_charge_computation.equals("HEADER")) {
                            service_charge_amount = (set_service_charge_percentage / 100) * before_gst_amount;
                        }else{
                            service_charge_amount += Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("service_charge_amount")));
                        }
                        final_gst_amount = 0;
                        // The final total is the summed item totals plus the chosen service
                        // charge; e.g. 50.00 in items with a 10% header charge on a before-GST sum
                        // of 50.00 gives 55.00.
                        final_amount = Float.valueOf(c_get_grand_total.getString(c_get_grand_total.getColumnIndex("total_amount"))) +service_charge_amount;

                    }

                    //rounding
                    final_amount_rounded =  Float.valueOf(Math.round(final_amount * 20))/20;
                    // The line above rounds to the nearest 0.05: 12.37 × 20 = 247.4 rounds to 247,
                    // giving 12.35, and 12.38 × 20 = 247.6 gives 12.40. Here the difference (-0.02
                    // or +0.02) is kept to two decimals, so leftover float error becomes 0 and
                    // does not trigger the rounding lines.
                    rounding_amount = Math.round((final_amount_rounded - final_amount) * 100) / 100.0;
                }

                // Sets the mode for the discount, tax and service-charge lines that follow; the
                // final total line sets the big mode itself.
                if (setting_use_big_total.equals("YES")){
                    // use big total
                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_big_font_size);
                }else{
                    // use medium total
                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_medium_font_size);
                }

                // The total discount line appears only when the summed discount is above 0.
                if (discount_amount>0){
                    print_row_list.add(padRight("Total Discount", margin_2_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",discount_amount), margin_2_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                }

                // The before-tax and tax lines appear only when GST is enabled.
                if (setting_gst.equals("YES")){
                    print_row_list.add(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",before_gst_amount), margin_2_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    if (set_gst_computation.equals("HEADER")){


                        // An empty tax name falls back to "Tax Amount"; the rate prints as a
                        // float, e.g. "6.0%".
                        if (set_tax_name.equals("")) {
                            print_row_list.add(padRight("Tax Amount (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));
                        }else{
                            print_row_list.add(padRight(set_tax_name + " (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));

                        }
                        print_row_list.add(padLeft(String.format("%.2f",final_gst_amount), margin_2_right).getBytes("GB18030"));
                        print_row_list.add("\n".getBytes("GB18030"));
                    }else{
                        print_row_list.add(padRight("Tax Amount", margin_2_left).getBytes("GB18030"));
                        print_row_list.add(padLeft(String.format("%.2f",final_gst_amount), margin_2_right).getBytes("GB18030"));
                        print_row_list.add("\n".getBytes("GB18030"));

                    }
                }

                // The label always shows set_service_charge_percentage, even when the amount was
                // summed from items.
                if (service_charge_amount>0){
                    print_row_list.add(padRight("Service Charge(" + String.valueOf(set_service_charge_percentage) + "%)", margin_5_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",service_charge_amount), margin_5_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                }
                // A non-zero rounding prints the unrounded total, the rounding line and then the
                // rounded "Total" in the big mode; with zero rounding only "Total Amount" is
                // printed, in the big mode.
                if (rounding_amount > 0 || rounding_amount < 0) {
                    print_row_list.add(padRight("Total Amount", margin_2_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",final_amount), margin_2_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    print_row_list.add(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",rounding_amount), margin_2_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_big_font_size);

                    print_row_list.add(padRight("Total", margin_5_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",final_amount_rounded), margin_5_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_small_font_size);

                }else{
                    // The big mode is set for the total line only and switched back to small right
                    // after it.
                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_big_font_size);

                    print_row_list.add(padRight("Total Amount", margin_2_left).getBytes("GB18030"));
                    print_row_list.add(padLeft(String.format("%.2f",final_amount), margin_2_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    print_row_list.add(byte_B_set_char);
                    print_row_list.add(byte_B_set_font_size);
                    print_row_list.add(byte_small_font_size);

                }

                // Resets to the small size before the summary and footer, whichever total branch
                // ran.
                print_row_list.add(byte_B_set_char);
                print_row_list.add(byte_B_set_font_size);
                print_row_list.add(byte_small_font_size);

                //gst summary
                if (setting_show_gst_summary.equals("YES")){

                    // The summary header uses the three-column widths; the rows below do too.
                    print_row_list.add("\n".getBytes("GB18030"));
                    print_row_list.add("GST Summary: " .getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                    print_row_list.add(separator_line.getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    print_row_list.add(padRight("GST (%)", margin_3_left).getBytes("GB18030"));
                    print_row_list.add(padLeft("Amount", margin_3_center).getBytes("GB18030"));
                    print_row_list.add(padLeft("Tax", margin_3_right).getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                    print_row_list.add(separator_line.getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));

                    // One row per GST code and rate, highest rate first, showing the before-tax
                    // amount and the tax.
                    Cursor c_get_gst_summary =  tranDB.rawQuery("select   " +
                                    "  sum(ivi_total_before_gst) as before_gst_amount,   " +
                                    "  sum(ivi_gst_amount) as gst_amount,   " +
                                    "  sum(ivi_total_amount) as total_amount ,   " +
                                    "  ivi_gst_code ,   " +
                                    "  ivi_gst_percentage    " +
                                    "  from t_invoice_item   " +
                                    "  where ivi_order_id in ("+ order_no_placeholders +")   " +
                                    "  and ivi_status = 'SENT'   " +
                                    "  group by ivi_gst_code, ivi_gst_percentage   " +
                                    "  order by ivi_gst_percentage desc  " +
                                    "  ;"
                            ,order_no_args);

                    // With no SENT items the summary keeps its headers and separators but has no
                    // rows.
                    if (c_get_gst_summary.moveToFirst()) {
                        do {
                            print_row_list.add(padRight(c_get_gst_summary.getString(c_get_gst_summary.getColumnIndex("ivi_gst_code")) + " (" + c_get_gst_summary.getString(c_get_gst_summary.getColumnIndex("ivi_gst_percentage")) + "%)", margin_3_left).getBytes("GB18030"));
                            print_row_list.add(padLeft(String.format("%.2f",c_get_gst_summary.getFloat(c_get_gst_summary.getColumnIndex("before_gst_amount"))), margin_3_center).getBytes("GB18030"));
                            print_row_list.add(padLeft(String.format("%.2f",c_get_gst_summary.getFloat(c_get_gst_summary.getColumnIndex("gst_amount"))), margin_3_right).getBytes("GB18030"));
                            print_row_list.add("\n".getBytes("GB18030"));
                        }while (c_get_gst_summary.moveToNext());
                    }
                    c_get_gst_summary.close();

                    print_row_list.add(separator_line.getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                }

                c_get_doc.close();

                // The timestamp is taken separately for each copy.
                Calendar c = Calendar.getInstance();
                yr =  c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);

                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Calendar months start at 0, hence the +1, e.g. index 0 prints as 01; HOUR_OF_DAY
                // gives 24-hour time, and every part is zero-padded to two digits.
                this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d",mon +1) + "-" + String.format("%02d",dy) + " " ;
                this_time_stamp = this_time_stamp + String.format("%02d",hr +0) +":" + String.format("%02d",min +0) +":" + String.format("%02d",sec) + " ";

                //print date & time
                print_row_list.add("\n".getBytes("GB18030"));
                print_row_list.add("Printed on: " .getBytes("GB18030"));
                print_row_list.add(this_time_stamp.getBytes("GB18030"));


                print_row_list.add("\n".getBytes("GB18030"));

                // Two extra blank lines follow the timestamp only when an active user was found.
                if (!active_user_full_name.equals("")){
                    print_row_list.add("\n".getBytes("GB18030"));
                    print_row_list.add("\n".getBytes("GB18030"));
                }

                // e.g. set_line_feed_before_cut 3 adds "\n\n\n"; 0 adds an empty array, which
                // writes nothing.
                String temp = "";

                for (int i = 1; i <= set_line_feed_before_cut; i++) {
                    temp = temp + "\n";
                }
                // Encoded as UTF-8, which gives the same bytes as GB18030 for newlines.
                print_row_list.add(temp.getBytes("UTF-8"));


                if (setting_printer_selection_mode.equals("NETWORK")) {

                }

                // The cut command is queued inside the copy loop, so each copy is cut separately.
                if (setting_paper_cutting.equals("YES")) {

                    print_row_list.add(new byte[] { 0x00 });
                    print_row_list.add(new byte[] { 0x1D,0x56 });  // 0x1D = GS, 0x56 = V
                    print_row_list.add(new byte[] { 0x01,0x00 });
                }

            }

            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                mmSocket.isConnected();
            }

            // The socket is opened only after the whole bill is built, so a failed query never
            // leaves a half-printed bill.
            Socket s = null;
            try {

            // A new TCP connection is made for every call; the IP and port were loaded by the
            // constructor.
            if (setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                s = new Socket(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port));
                // The 5000 ms timeout applies to reads on this socket, not to the connect done by
                // the constructor above.
                s.setSoTimeout(5000);
                mmOutputStream = s.getOutputStream();
            }

            // Writes every queued fragment in order through whichever stream the transport set.
            for (byte[] this_print_line : print_row_list){
                mmOutputStream.write(this_print_line);

            }
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                mmOutputStream.flush();
            }

            // The network stream and socket are closed after each call, while the Bluetooth socket
            // stays open for the next print.
            if (setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                mmOutputStream.flush();
                mmOutputStream.close();
                s.close();
            }
            } finally {
                // Covers the case where a write throws before the close above; closing a socket
                // that is already closed has no effect.
                if (s != null) { s.close(); }
            }



            // Logged only when every write completed without an exception.
            Log.d("BT", "Device Printing Finished");

        }   catch (NullPointerException e) {
            // Any failure is logged and then closeBT runs, which also closes both databases, so
            // this instance cannot query again afterwards.
            e.printStackTrace();
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }


    }

    /**
     * In Bluetooth mode closes the stream and socket and sets stopWorker so that a running
     * listener ends its loop. In every mode it then closes both databases, after which queries
     * through this instance fail. Socket errors are only logged, so the databases are still
     * closed.
     */
    void closeBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                // Set first so that the listener thread stops polling a stream that is about to
                // close.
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

        // release databases
        if (posDB.isOpen()) {posDB.close();}
        // isOpen checks make a second call harmless.
        if (tranDB.isOpen()) {tranDB.close();}

    }


    /**
     * Joins space-separated tokens and starts a new line with deliminator once the current line
     * would exceed length UTF-16 chars. lastdelimPos marks where the current line starts, one past
     * the new line's start offset.
     */
    public static String wrapString(String s, String deliminator, int length)
    {
        String result = "";
        int lastdelimPos = 0;

        // The -1 limit keeps empty tokens, so runs of spaces still add to the length.
        for (String token : s.split(" ", -1))
        {
            // e.g. length 10 and "aa bbbb cccccc": "aa bbbb" is 7 chars, and adding "cccccc" gives
            // 13 > 10, so the result is "aa bbbb" + deliminator + "cccccc".
            if (result.length() - lastdelimPos + token.length() > length){

                result += deliminator + token;
                // The +1 moves the line start past the token just placed.
                lastdelimPos = result.length() + 1;
            }else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        return result;
    }

    /**
     * Wraps text by GB18030 byte width, where ASCII counts as 1 and common Chinese characters as
     * 2. Input is split on newlines first, then on spaces. The first output line is limited to
     * length, and once any break has been inserted later lines use maxlength_next_lines. Words
     * longer than the limit are broken character by character. The result is trimmed, and callers
     * split on deliminator and trim each line again.
     */
    public static String wrapString_Chinese_v2(String s, String deliminator, int length, int maxlength_next_lines)
    {
        Log.d("TestWrap", "Start" );

        // Starts at the first-line limit and switches permanently once current_line passes 1.
        int line_limit = length;
        String result = "";

        int word_length = 0;
        int row_temp_length = 0;

        int word_token_length = 0;
        int row_up_to_now_length = 0;

        // Only inserted breaks advance this; newlines in the input do not, so every input line
        // stays on the first-line limit until the first break.
        int current_line = 1;

        // -1 keeps a trailing empty segment, e.g. "Rice\n" gives "Rice" and "", and the empty
        // segment becomes a lone space that callers drop after trimming.
        for (String word_by_new_line : s.split("\n", -1))
        {
            String row_temp = "";
            for (String word : word_by_new_line.split(" ", -1))
            {
                try {
                    // Byte width of the word; an encoding failure leaves the previous word's width
                    // in place.
                    byte[] gb18030Bytes = word.getBytes("GB18030");
                    word_length  = gb18030Bytes.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    byte[] gb18030Bytes = row_temp.getBytes("GB18030");
                    row_temp_length  = gb18030Bytes.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Once a break has happened, every later check uses the wider limit.
                if (current_line>1){ line_limit = maxlength_next_lines;}

                // Each word adds a space before it, hence the +1; e.g. with limit 15, " Chicken"
                // (8 bytes) plus "Rice" (4) gives 8+4+1 = 13, which fits.
                if (row_temp_length+word_length + 1 <= line_limit){
                    row_temp += " "+ word;
                }else{

                    // The finished row, which starts with a space, is appended after deliminator,
                    // even as the first entry; the final trim removes the leading whitespace this
                    // causes.
                    if (!row_temp.equals("")){

                        result += deliminator + row_temp;
                        current_line ++;
                        if (current_line>1){ line_limit = maxlength_next_lines;}

                    }

                    // A word that fits the current limit by itself starts the new row with no
                    // leading space.
                    if (word_length <= line_limit) {
                        row_temp = word;
                    }else{
                        // e.g. with limit 15 and 2-byte characters, the row takes 7 characters (14
                        // bytes); the eighth would give 14+2+1 = 17 > 15 and starts a new line.
                        row_temp = "";
                        //print out char by char

                        for (int l = 0;l<word.length();l++){

                            // charAt splits by UTF-16 unit, so a character outside the basic plane
                            // is measured as two halves.
                            String token = Character.toString(word.charAt(l));

                            try {
                                byte[] gb18030Bytes = token.getBytes("GB18030");
                                word_token_length  = gb18030Bytes.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                byte[] gb18030Bytes = row_temp.getBytes("GB18030");
                                row_up_to_now_length  = gb18030Bytes.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            Log.d("TestWrap 2", token + "(" + String.valueOf(word_token_length) +")");

                            if (current_line>1){ line_limit = maxlength_next_lines;}

                            // The same +1 allowance applies although no space is added, so a
                            // broken word fills at most limit − 1 bytes per line.
                            if (row_up_to_now_length+word_token_length + 1 <= line_limit){
                                row_temp += token;

                            }else{

                                // The first flushed row is stored without a leading deliminator.
                                if (result.equals("")) {
                                    result =   row_temp;
                                    current_line ++;
                                }else{
                                    result += deliminator + row_temp;
                                    current_line ++;
                                }
                                row_temp = token;
                            }


                        }

                    }


                }
            }
            // After each input line, the remaining row is appended: directly when the result is
            // still empty, otherwise after deliminator.
            if (result.equals("")) {
                result =   row_temp;
            }else{
                result = result + deliminator + row_temp;
            }

        }

        if (result.equals("")){
            result = s;
        }
        Log.d("WrapString", "AfterWrap: "+ result);

        // Trimming removes the leading space of the first row and any leading or trailing
        // newlines.
        result = result.trim();
        return result;
    }

    /**
     * Wraps by GB18030 byte width with a single limit for every line, splitting only on spaces.
     * Rows are built with a leading space per word, and on the first flush the result begins with
     * deliminator; the final trim removes that when deliminator is whitespace.
     */
    public static String wrapString_Chinese(String s, String deliminator, int length)
    {

        String row_temp = "",result="";

        int word_length = 0;
        int row_temp_length = 0;
        int result_length = 0;

        // -1 keeps empty tokens between consecutive spaces, and each adds one space of width.
        for (String word : s.split(" ", -1))
        {
            try {
                byte[] gb18030Bytes = word.getBytes("GB18030");
                word_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes = row_temp.getBytes("GB18030");
                row_temp_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes = result.getBytes("GB18030");
                result_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // e.g. with length 10, row " ab cd" (6 bytes) plus "efg" (3) gives 6+3+1 = 10, which
            // still fits.
            if (row_temp_length+word_length+1 <= length){
                row_temp += " "+ word;
            }else{
                // The word that does not fit starts the next row without a leading space.
                result += deliminator + row_temp;
                row_temp = word;
            }


        }


        // The last row is always appended, directly when nothing was flushed before.
        if (result.equals("")){
            result =   row_temp;
        }else{
            result = result + deliminator + row_temp;
        }
        Log.d("WrapString", "AfterWrap: "+ result);
        // The trim removes the leading space and any leading deliminator made of whitespace.
        result = result.trim();
        return result;
    }

    /**
     * Byte-width variant of wrapString: it compares the bytes since the last break plus the token
     * with length, and breaks when the sum reaches length, not only when it exceeds it.
     */
    public static String wrapString_Chinese1(String s, String deliminator, int length)
    {
        String result = "";
        int lastdelimPos = 0;
        int word_length = 0;
        int result_length = 0;
        int result_length2 = 0;

        for (String token : s.split(" ", -1))
        {

            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                word_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] gb18030Bytes = result.getBytes("GB18030");
                result_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            Log.d("WrapString", "Token = " + token + " Length:" + String.valueOf(word_length));

            // e.g. with length 8, a 5-byte result after the last break plus a 3-byte token gives 8
            // >= 8, so the token starts a new line.
            if (result_length - lastdelimPos + word_length>= length){

                result += deliminator + token;

                try {
                    byte[] gb18030Bytes = result.getBytes("GB18030");
                    result_length2  = gb18030Bytes.length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The line start is set to the result's byte length plus the token's bytes, not
                // one past the token.
                lastdelimPos = result_length2+ word_length;
                Log.d("WrapString", "String now : " + result);
                Log.d("WrapString", "If true, Last delimpos: " + String.valueOf(lastdelimPos));
            }else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        result = result.trim();
        return result;
    }

    /**
     * Byte-width variant of wrapString: it breaks only when the line would exceed length and sets
     * the line start one byte past the result's end. The output is not trimmed.
     */
    public static String wrapString_Chinese2(String s, String deliminator, int length)
    {
        String result = "";
        int lastdelimPos = 0;

        int word_length = 0;
        int result_length = 0;
        int result_length2 = 0;


        for (String token : s.split(" ", -1))
        {
            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                word_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes = result.getBytes("GB18030");
                result_length  = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Compares the bytes since the last break plus the token with length, using > rather
            // than >=.
            if (result_length - lastdelimPos + word_length > length){
                result += deliminator + token;
                try {
                    byte[] gb18030Bytes = result.getBytes("GB18030");
                    result_length2  = gb18030Bytes.length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The line start moves one byte beyond the current result, matching wrapString's
                // +1.
                lastdelimPos = result_length2 + 1;
            }else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        // Returned without trimming, so a leading deliminator stays when the first token already
        // overflows.
        return result;
    }

    /**
     * Pads with spaces up to n GB18030 bytes, so each 2-byte character takes two columns; e.g. a
     * 4-byte name with n 15 gets 11 spaces. Text that is already n bytes or longer is returned
     * unchanged, never cut.
     */
    public static String padRight_Chinese(String s, int n) {


        int result_length = 0;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            result_length  = gb18030Bytes.length;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String empty_space = "";
        // Zero or negative means no padding is added.
        int length_diff = n - result_length;
        if (length_diff>0){
            // new String(char[k]) holds k NUL characters, which are replaced by spaces to build
            // the padding.
            empty_space =  new String(new char[length_diff]).replace("\0", " ");

        }
        return s + empty_space ;

    }

    /**
     * Left-justifies in a field of n UTF-16 chars with the format "%-ns"; longer strings are not
     * cut. Unlike padRight_Chinese, a Chinese character counts as one column here.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies in a field of n UTF-16 chars, e.g. padLeft("Qty", 12) gives nine spaces
     * followed by "Qty"; longer strings are returned whole.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Builds the parameter list for an SQL IN clause, e.g. 3 gives "?,?,?"; 0 gives an empty
     * string.
     */
    static String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        // A comma goes before every placeholder except the first, so there is never a leading or
        // trailing comma.
        for (int i = 0; i < count; i++) {
            if (i > 0) { sb.append(","); }
            sb.append("?");
        }
        return sb.toString();
    }

}
