/*
 * Builds a proforma bill for one or more order numbers and streams it as raw printer command
 * bytes, either to a paired Bluetooth printer or to a network printer over a plain TCP socket. The
 * constructor loads company, layout and tax settings plus the active user from the POS database,
 * resolves the network printer address, and then looks up the Bluetooth device. print picks the
 * transport and calls sendData, which reads order headers, item lines, modifiers and sums from the
 * transaction database, lays them out in fixed-width columns for 80MM or 58MM paper, and writes
 * each copy. mmOutputStream, mmSocket and both database handles are shared by all methods. closeBT
 * closes the socket and both databases, so they must be reopened before the next query.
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

public class print_proforma_BCK {
    /**
     * Context used to open both databases again after closeBT has closed them.
     */
    Context this_context;

    /**
     * posDB holds settings, printers, tables and the active user; tranDB holds order headers,
     * invoice items and their modifiers. closeBT closes both.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Settings read from the first t_setting row in the constructor. Most flags are compared
     * against the literal "YES", so any other value, including empty, turns the feature off.
     */
    String setting_company_name;
    String setting_company_address;
    /**
     * Only "NETWORK" and "BLUETOOTH" are acted on anywhere in this class; the empty default prints
     * nothing.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    /**
     * "58MM" switches to the 32-column layout; any other value uses the 42-column layout.
     */
    String setting_printer_size = "80MM";
    /**
     * Drawer opening needs this setting and the caller's open_drawer argument to both be "YES".
     */
    String setting_open_drawer = "YES";
    /**
     * "YES" adds per-item tax lines and the tax part of the summary; set_gst_computation then
     * picks how tax is totalled.
     */
    String setting_gst = "";
    String setting_use_big_total = "";
    String active_user_full_name = "";
    String active_user_name = "";


    /**
     * The customer GST and delivery address flags are loaded but sendData never tests them; it
     * prints the billing address and a non-empty GST number whenever a customer name is found.
     */
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_show_unit_price = "";
    String setting_show_service_charge = "";

    /**
     * Number of blank lines written after the footer and before the cut; zero writes none.
     */
    int set_line_feed_before_cut = 0;

    /**
     * IP comes from t_printer by network printer code; the port is always set to "9100" when that
     * lookup finds a row.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    // GST
    String set_gst_computation ;
    /**
     * Both percentages start at zero and the constructor adds the stored value, so a missing
     * settings row leaves them at 0.
     */
    float set_gst_percentage = (float) 0.00 ;
    /**
     * Used as the summary label in HEADER tax mode; an empty name falls back to "Tax Amount".
     */
    String set_tax_name ;

    //Service Charge
    float set_service_charge_percentage = (float) 0.00 ;

    /**
     * Rebuilt from the doc_no array on every sendData call, keeping caller order and any
     * duplicates.
     */
    List<String> selected_order_to_pay_list;
    /**
     * Comma-joined order numbers, e.g. ["A1","A2"] gives "A1,A2".
     */
    String order_no_display;

    /**
     * Bluetooth state shared by findBT, openBT, sendData and closeBT: findBT sets mmDevice, openBT
     * creates mmSocket and mmOutputStream from it, and closeBT closes both.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * Output target for every write in sendData; in network mode it is replaced by the TCP
     * socket's stream on each call.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    /**
     * Reader thread state for beginListenForData; stopWorker ends the thread loop and closeBT sets
     * it to true.
     */
    Thread workerThread;
    /**
     * Holds bytes of the current partial line until a newline arrives; readBufferPosition is the
     * next free index.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * Footer timestamp and its parts, refreshed for every printed copy.
     */
    String this_time_stamp;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Document titles loaded from settings; an empty stored title is replaced by a default before
     * printing.
     */
    String setting_document_title;
    String setting_proforma_document_title;
    /**
     * Only "YES" prints the "Order No:" heading and the per-order Order/Table rows.
     */
    String setting_show_order_no_in_proforma;

    /**
     * Loads all settings once, so settings changed later are not seen by this instance. findBT
     * must run last because it reads the printer mode loaded here.
     */
    public print_proforma_BCK(Context context) {

        this_context = context;

        // Opens or creates both app-private databases by file name; the same calls are repeated in
        // print after a Bluetooth reconnect.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        //Start Get Printer Setting
        Cursor cursor;
        // Only the first row of t_setting is used; if the table is empty every setting keeps its
        // field default.
        cursor = posDB.rawQuery("select * from t_setting ", null);
        // Everything down to the cursor close depends on this row, including the printer lookup
        // and the default titles.
        if (cursor != null && cursor.moveToFirst()) {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_selection_mode = cursor.getString(cursor.getColumnIndex("set_printer_mode_selection"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_network_printer_code = cursor.getString(cursor.getColumnIndex("set_network_printer_code"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            set_line_feed_before_cut = cursor.getInt(cursor.getColumnIndex("set_line_feed_before_cut"));

            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst= cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address= cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address= cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary= cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));

            setting_show_product_code= cursor.getString(cursor.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode= cursor.getString(cursor.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name= cursor.getString(cursor.getColumnIndex("set_show_product_name"));
            setting_show_unit_price = cursor.getString(cursor.getColumnIndex("set_show_unit_price"));

            setting_show_service_charge= cursor.getString(cursor.getColumnIndex("set_show_service_charge"));

            setting_use_big_total= cursor.getString(cursor.getColumnIndex("set_use_big_total"));

            setting_document_title= cursor.getString(cursor.getColumnIndex("set_document_title"));

            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            // Adding to the 0.00 initial value stores the percentage as read, e.g. a stored 6
            // gives 6.0.
            set_gst_percentage = set_gst_percentage+cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            set_service_charge_percentage = set_service_charge_percentage+cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"));
            set_tax_name = cursor.getString(cursor.getColumnIndex("set_tax_name"));


            //Get Printer Setting
            Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)});
            // If no printer row matches the code, the IP stays empty and sendData in network mode
            // refuses to print.
            if (c3 != null && c3.moveToFirst()) {
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                // Port is fixed rather than read from the table; sendData parses it with
                // Integer.valueOf.
                setting_network_printer_port = "9100";
            }
            // Closed here because only the IP is needed; the settings cursor stays open for the
            // two title reads below.
            c3.close();

            // An empty title becomes "Receipt"; only the proforma title is printed by sendData.
            if(setting_document_title.equals("")){
                setting_document_title="Receipt";
            }

            // Read after the printer query because the settings cursor is still positioned on its
            // first row.
            setting_proforma_document_title= cursor.getString(cursor.getColumnIndex("set_proforma_document_title"));
            if(setting_proforma_document_title.equals("")){
                setting_proforma_document_title="Proforma Invoice";
            }

            // Stored as read; sendData compares it to "YES" before printing order numbers.
            setting_show_order_no_in_proforma = cursor.getString(cursor.getColumnIndex("set_show_order_no_in_proforma"));
        }
        // Closed after the if block so it is released whether or not a row was found.
        cursor.close();

        //GET ACTIVE USER
        Cursor cursor_active;
        // Takes the first t_user_active row; its full name is printed in the footer when
        // non-empty.
        cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));

        }
        // If there is no active user, both names stay empty and the footer omits the user line.
        cursor_active.close();
        //END GET ACTIVE USER

        findBT();
    }


    /**
     * Network mode opens a fresh socket inside sendData on every call. Bluetooth reuses mmSocket
     * and reconnects once if it has dropped or a connect has failed and left it null. Any other
     * mode prints nothing.
     */
    public void print(String[] order_doc_no_array, Integer no_of_copy, String open_drawer) {

        // Each network print is independent; sendData opens and closes its own socket, and an
        // IOException is only logged.
        if (setting_printer_selection_mode.equals("NETWORK")) {
            try {
                sendData(order_doc_no_array, no_of_copy, open_drawer);
            } catch (IOException ex) {
                ex.printStackTrace();

            }


        }
        // The two mode checks are separate ifs, but a mode string can match only one of them.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                // A live socket from an earlier call is reused, so no reconnect happens between
                // prints.
                if (mmSocket != null && mmSocket.isConnected()) {
                    Log.d("BT", "Connected");


                    //2 SEND DATA TO PRINTER
                    sendData(order_doc_no_array, no_of_copy, open_drawer);


                } else {
                    // Reconnect path for a socket that was never opened, has dropped, or was
                    // closed by closeBT after a failed print.
                    Log.d("BT", "Disconnected, re-connect");

                    // closeBT also closes both databases, which is why they are reopened on the
                    // next two lines before sendData queries them.
                    closeBT();
                    posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
                    tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
                    // openBT swallows its own connection errors, so sendData below still runs and
                    // returns without printing when the socket is not connected.
                    openBT();


                    //2 SEND DATA TO PRINTER
                    sendData(order_doc_no_array, no_of_copy, open_drawer);


                }
            } catch (IOException ex) {
                ex.printStackTrace();

            }


        }
    }

    /**
     * Picks the first bonded device whose name equals setting_printer_name; if none matches,
     * mmDevice keeps its current value. Does nothing outside Bluetooth mode.
     */
    void findBT() {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT", "Find BT");
            try {
                // getDefaultAdapter returns null on devices without Bluetooth; the resulting
                // exception on the next calls is caught below and only logged.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                    Log.d("BT", "No Adapter");
                }

                // Only logs when Bluetooth is off; no user prompt is started, and getBondedDevices
                // still runs.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT", "Bluetooth Not Enabled");
                }

                // Only already paired devices are searched; no discovery scan is started.
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {

                        Log.d("BT", "Finding Device..." + device.getName().toString());

                        // Exact, case-sensitive name match; a device with a null name throws and
                        // the catch below ends the search.
                        if (device.getName().equals(setting_printer_name)) {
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
     * Connects to mmDevice on RFCOMM channel 1 and keeps mmOutputStream for sendData. Errors are
     * caught and logged, so callers cannot tell from this method whether the connect worked.
     */
    void openBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");
                // Standard SerialPortService ID
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                mmSocket = null;
                // createRfcommSocket(int) is fetched by reflection and invoked with channel 1,
                // connecting by channel number instead of by a service UUID.
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                // mmSocket was reset to null first, so a failure in the reflective call leaves it
                // null instead of pointing at an older socket.
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                // connect blocks until the link is up or fails; on failure mmSocket stays assigned
                // but unconnected and mmOutputStream is not updated.
                mmSocket.connect();

                Log.d("BT", "Connection Established");

                Log.d("BT", "Device Socket Established");

                // Only the output stream is taken; mmInputStream is not set by this method.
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
     * Starts a polling thread that reads available bytes from mmInputStream, collects them into
     * readBuffer, and turns each newline-terminated chunk into a US-ASCII string.
     */
    void beginListenForData() {
        try {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            // Resetting these before starting allows the reader to be restarted after closeBT set
            // stopWorker.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            // The loop exits when the thread is interrupted, stopWorker becomes true, or a read
            // fails.
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() avoids blocking in read, so the stop flag is rechecked
                            // between polls.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline ends a line: bytes collected so far become one
                                    // string, and the newline itself is not stored.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        // For example, bytes "OK" followed by a newline give the
                                        // string "OK" and reset the position to 0.
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        // The posted Runnable is empty, so the decoded line is not
                                        // passed anywhere.
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // Every byte that is not a newline is appended at
                                        // readBufferPosition.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read failure stops the loop instead of retrying.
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
     * Writes no_of_copy copies of the proforma for the given order numbers to mmOutputStream.
     * Network mode opens a socket per call, Bluetooth mode needs an already connected mmSocket.
     * Other exceptions are caught inside and trigger closeBT, while the finally block always
     * closes a network socket.
     */
    void sendData(String[] doc_no, Integer no_of_copy, String open_drawer) throws IOException {

        // Declared outside the try so the finally block can close it on every exit path.
        Socket mNetworkSocket = null;
        try {

            Log.d("BT", "Device Printing Started");


            //1 CONNECT TO PRINTER
            boolean allow_print = false;
            // If openBT left mmSocket null, this call throws and the outer NullPointerException
            // handler runs closeBT.
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                if (mmSocket.isConnected())
                    allow_print = true;
            }

            // Without a resolved IP nothing is opened and allow_print stays false.
            if (setting_printer_selection_mode.equals("NETWORK")) {
                if (!setting_network_printer_ip.equals("")) {
                    // A new blocking connect per print; the port string "9100" parses to 9100.
                    mNetworkSocket = new Socket(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port));
                    // The 5000 ms timeout applies to reads on this socket; the connect above uses
                    // the default timeout.
                    mNetworkSocket.setSoTimeout(5000);

                    //Connect to Writer
                    mmOutputStream = mNetworkSocket.getOutputStream();

                    allow_print = true;
                }

            }

            // Returns without writing anything; the finally block still runs.
            if (!allow_print) {
                Log.d("BT", "Device isConnected = False");
                return;
            }


            //PRINTING BEGIN
            Cursor cursor, cursor_get_doc, cursor_get_doc_item, cursor_get_flavor, cursor_get_drink, cursor_get_instruction, cursor_get_addon;

            // Copied into a new ArrayList so the caller's array is not tied to this list.
            selected_order_to_pay_list = new ArrayList<String>(Arrays.asList( doc_no));

            // Built with a comma between entries and none at the start.
            order_no_display = "";
            for (String this_order_id : selected_order_to_pay_list) {
                if (order_no_display.equals("")) {
                    order_no_display = this_order_id;
                } else {
                    order_no_display = order_no_display + "," + this_order_id;

                }

            }

            // One "?" per order number keeps the IN clauses parameterised, e.g. 3 orders give
            // "?,?,?" bound to order_args in the same order.
            String order_placeholders = buildPlaceholders(selected_order_to_pay_list.size());
            String[] order_args = selected_order_to_pay_list.toArray(new String[0]);

            // Unboxing a null no_of_copy throws NullPointerException, which the outer catch
            // handles; zero or a negative value prints no copies but may still open the drawer.
            int count = no_of_copy;


            //OPEN DRAWER
            if ((open_drawer.equals("YES")) && (setting_open_drawer.equals("YES"))) {
                // The drawer bytes are written once, before the copy loop, so printing several
                // copies opens the drawer once.
                mmOutputStream.write(0x00);
                mmOutputStream.write(27);
                mmOutputStream.write('p');
                mmOutputStream.write(0x00);
                mmOutputStream.write(25);
                mmOutputStream.write(250);
                mmOutputStream.write(0x00);

            }


            // Every copy repeats the logo, header, queries and totals; nothing is cached between
            // copies.
            for (int i = 1; i <= count; i++) {


                // Column widths in characters. On 80MM they add up to the 42-column width: 20+22,
                // 15+12+15, 15+10+7+10 and 5+5+32.
                int margin_1_left = 15;
                int margin_2_left = 20;
                int margin_2_right = 22;
                int margin_3a_left = 0;
                int margin_3a_center_left = 0;
                int margin_3a_center_right = 0;
                int margin_3a_right = 0;
                int margin_3_left = 15;
                int margin_3_center = 12;
                int margin_3_right = 15;
                int margin_4_left = 5;
                int margin_4_center = 5;
                int margin_4_right = 32;
                // Width of one printed line; also the wrap width for the second and later lines of
                // product and add-on names.
                int margin_full_length = 42;
                String separator_line = "------------------------------------------";

                // 58MM widths add up to 32: 20+12, 12+10+10 and 5+5+22. margin_1_left and
                // margin_2_left keep their 80MM values.
                if (setting_printer_size.equals("58MM")) {
                    margin_full_length = 32;

                    margin_1_left = 15;
                    margin_2_left = 20;
                    margin_2_right = 12;

                    margin_3_left = 12;
                    margin_3_center = 10;
                    margin_3_right = 10;

                    margin_4_left = 5;
                    margin_4_center = 5;
                    margin_4_right = 22;


                    separator_line = "--------------------------------";
                } else {
                    // The four-column widths used when unit price is shown are set only here; on
                    // 58MM they stay 0 and are read only in the non-58MM branches.
                    margin_3a_left = 15;
                    margin_3a_center_left = 10;
                    margin_3a_center_right = 7;
                    margin_3a_right = 10;
                }

                // Escape byte 0x1B plus "a" and an argument sets alignment; argument 1 is used
                // here before the logo and header, and 0 later returns to the left for the body.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);

                // A missing or unreadable logo is logged and printing continues without it.
                Bitmap bmp = null;
                try {
                    try {
                        // Fixed external-storage path; the file must be named logo.jpg.
                        String path = "/sdcard/pkopitiam_photo/logo/";
                        File f = new File(path, "logo.jpg");
                        FileInputStream inputStream = new FileInputStream(f);
                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // decodeStream returns null for data it cannot decode, which takes the same
                    // path as a missing file.
                    if (bmp != null) {
                        // Utils.decodeBitmap turns the bitmap into printer bytes; the stream is
                        // flushed right after this block.
                        byte[] command = Utils.decodeBitmap(bmp);
                        mmOutputStream.write(command);
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.flush();

                    } else {
                        Log.e("Print Photo error", "the file isn't exists");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PrintTools", "the file isn't exists");
                }

                //Store Page
                mmOutputStream.write(0x1B);
                // ESC ! with 0x39 selects a print mode for the company name only; the ESC ! 0x00
                // right after it goes back to the normal mode.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                // getBytes("GB18030") lets Chinese text reach the printer in that encoding; a null
                // company name, from a missing settings row, throws here and the outer catch runs.
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));
                // Two alignment commands in a row; only the second, argument 1, is in effect for
                // the address lines.
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                //ADDRESS
                String[] address_array = setting_company_address.split("\\n");
                // Each newline-separated part of the stored address prints on its own line.
                for (int j = 0; j < address_array.length; j++) {

                    mmOutputStream.write(address_array[j].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                // Alignment returns to left for the rest of the bill.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));
                //END HEADER


                mmOutputStream.write(27);
                // The proforma title uses the same centred, enlarged mode as the company name and
                // is reset right after.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                mmOutputStream.write(setting_proforma_document_title.getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));


                // Left alignment for the order and customer block that follows.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);


                /*SHOW ORDER NO IN PROFORMA*/
                if(setting_show_order_no_in_proforma.equals("YES")) {
                    // Only the label is printed here; the order numbers themselves come from the
                    // per-header rows below.
                    mmOutputStream.write(padRight("Order No:", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                /*END SHOW ORDER NO IN PROFORMA*/


                // DOC_NO + BILLTO
                cursor_get_doc = tranDB.rawQuery("select * from t_order_header    where orh_doc_no in (" + order_placeholders + ")    order by orh_doc_no ;", order_args);


                // Filled from t_table rows of every order's table. Later non-empty matches
                // overwrite earlier ones, so with orders on two tables the last table's customer
                // is printed.
                String this_customer_name = "";
                String this_customer_gst_no = "";
                String this_customer_billing_address = "";
                String this_customer_delivery_address = "";

                // Headers come back sorted by orh_doc_no, so both the Order/Table rows and the
                // customer choice follow that order.
                cursor_get_doc.moveToFirst();
                if (cursor_get_doc != null) {
                    do {

                        /*SHOW ORDER NO IN PROFORMA*/
                        if(setting_show_order_no_in_proforma.equals("YES")) {
                            // Each header row prints "Order: <doc>" padded to margin_2_left, then
                            // "Table: <table>" padded to margin_2_right.
                            mmOutputStream.write(padRight("Order: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_doc_no")), margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padRight("Table: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table")), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                        /*END SHOW ORDER NO IN PROFORMA*/


                        //GET CUSTOMER NAME
                        Cursor c_table_customer_name = posDB.rawQuery("SELECT * FROM t_table  where tbl_name = ?  ", new String[]{String.valueOf(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table")))});
                        // A table with no rows, or only empty customer names, leaves the customer
                        // fields as they were.
                        if (c_table_customer_name != null) {
                            if (c_table_customer_name.getCount() > 0) {
                                c_table_customer_name.moveToFirst();


                                do {
                                    // Rows with an empty customer name are skipped, so a blank row
                                    // cannot clear a name found earlier.
                                    if (!c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name")).equals("")) {
                                        this_customer_name = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_name"));

                                        this_customer_billing_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_billing"));

                                        this_customer_delivery_address = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_address_delivery"));

                                        this_customer_gst_no = c_table_customer_name.getString(c_table_customer_name.getColumnIndex("tbl_customer_gst_no"));

                                    }

                                } while (c_table_customer_name.moveToNext());
                            }
                            c_table_customer_name.close();
                        }

                        //GET CUSTOMER NAME


                    } while (cursor_get_doc.moveToNext());


                }
                // All header data needed later is already in local variables, so the cursor is
                // closed before printing the customer block.
                cursor_get_doc.close();

                // The Bill To block appears only when some table had a customer name; the billing
                // address line is then always written, even when empty.
                if (!this_customer_name.equals("")) {
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Bill To: ".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x08);
                    mmOutputStream.write(this_customer_name.getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(this_customer_billing_address.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    // The GST number line is skipped when empty.
                    if(!this_customer_gst_no.equals("")) {
                        mmOutputStream.write(("GST No. :" + this_customer_gst_no).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                }

                // The blank line and separator print whether or not a customer block was written.
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //ITEM HEADER
                if (setting_printer_size.equals("58MM")) {
                    // 58MM always uses three columns; unit price is then printed on its own line
                    // under each item.
                    mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }else{

                    // On 80MM, showing unit price switches to four columns, 15+10+7+10 characters.
                    if (setting_show_unit_price.equals("YES")) {
                        mmOutputStream.write(padRight("Product", margin_3a_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Price", margin_3a_center_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Qty", margin_3a_center_right).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Amt", margin_3a_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }else{
                        mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                }




                //BEGIN ITEM LISTING
                /*SOURCE FROM DOC_ITEM */


                mmOutputStream.write(separator_line.getBytes("GB18030"));
                // The flush pushes the header to the printer before the item queries run.
                mmOutputStream.write("\n".getBytes("GB18030"));
                // Flushed here so the header is sent before the item queries and per-item modifier
                // lookups run.
                mmOutputStream.flush();

                // Only items with status SENT are listed. Items are matched on ivi_order_no, while
                // the totals and GST summary further down match on ivi_order_id.
                String ItemQuery = "select * from t_invoice_item    where ivi_order_no in  (" + order_placeholders + ")    and ivi_status = 'SENT'  ;";
                // No ORDER BY, so item order is whatever SQLite returns.
                cursor_get_doc_item = tranDB.rawQuery(ItemQuery, order_args);
                if (cursor_get_doc_item != null) {
                    if (cursor_get_doc_item.getCount() > 0) {
                        cursor_get_doc_item.moveToFirst();

                        do {
                            // Every enabled part ends with "\n" so the wrapper treats it as its
                            // own sentence, e.g. code "P01" and name "Kopi" give "P01\n\nKopi\n".
                            String product_name_unwrap = "";

                            //PRODUCT CODE
                            if (setting_show_product_code.equals("YES")) {
                                // The code part is added first, so it prints above the name.
                                product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_code")) + "\n";
                            }
                            //END PRODUCT CODE

                            //BARCODE
                            if (setting_show_product_barcode.equals("YES")) {
                            }
                            //END BARCODE


                            //PRODUCT NAME
                            if (setting_show_product_name.equals("YES")) {

                                // The extra newline separates the code from the name; the empty
                                // piece it creates is dropped by the empty-line check when
                                // printing.
                                if (!product_name_unwrap.equals("")) {
                                    product_name_unwrap = product_name_unwrap + "\n";
                                }

                                // Name and description are added only when names are shown; the
                                // description is added only when it is non-empty.
                                product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_name")) + "\n";

                                if ((!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_description")).equals(""))) {
                                    product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_description")) + "\n";
                                }
                            }
                            // With every part hidden, a "-" line is still printed so the item's
                            // quantity and amount have a row.
                            if (product_name_unwrap.equals("")) {
                                product_name_unwrap = "-" + "\n";
                            }

                            //Product Name
                            String product_name_full = wrapString_Chinese_v2(product_name_unwrap, "\n", margin_3_left, margin_full_length);

                            // The first wrapped piece fits margin_3_left and later pieces fit
                            // margin_full_length. On 80MM margin_3_left and margin_3a_left are
                            // both 15, so the wrap width matches either item layout.
                            String[] product_array = product_name_full.split("\\n");
                            // Makes sure quantity and amount are written only beside the first
                            // non-empty name line; later lines carry only text.
                            boolean right_part_printed = false;
                            for (int i2 = 0; i2 < product_array.length; i2++) {

                                // Trimmed because the wrapper can leave a leading space on its
                                // rows.
                                product_array[i2] = product_array[i2].trim();

                                if (!product_array[i2].equals("")) {


                                    // Name lines are padded by GB18030 byte count, so a Chinese
                                    // character takes two columns, matching how the printer lays
                                    // it out.
                                    if (setting_printer_size.equals("58MM")) {
                                        mmOutputStream.write(padRight_Chinese(product_array[i2], margin_3_left).getBytes("GB18030"));
                                        // Quantity prints as "<qty> <uom>", e.g. "2 cup",
                                        // right-aligned; the amount uses two decimals.
                                        if (right_part_printed == false) {
                                            right_part_printed = true;
                                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right).getBytes("GB18030"));
                                        }
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        if (setting_show_unit_price.equals("YES")) {
                                            mmOutputStream.write("Price: ".getBytes("GB18030"));
                                            mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }

                                    }else{
                                        // Four-column 80MM row: name, unit price, quantity and
                                        // amount, all right-aligned except the name.
                                        if (setting_show_unit_price.equals("YES")) {

                                            mmOutputStream.write(padRight_Chinese(product_array[i2], margin_3a_left).getBytes("GB18030"));
                                            if (right_part_printed == false) {
                                                right_part_printed = true;
                                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))), margin_3a_center_left).getBytes("GB18030"));
                                                mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3a_center_right).getBytes("GB18030"));
                                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3a_right).getBytes("GB18030"));
                                            }
                                            mmOutputStream.write("\n".getBytes("GB18030"));

                                        }else{
                                            mmOutputStream.write(padRight_Chinese(product_array[i2], margin_3_left).getBytes("GB18030"));
                                            if (right_part_printed == false) {
                                                right_part_printed = true;
                                                mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center).getBytes("GB18030"));
                                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right).getBytes("GB18030"));
                                            }
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                    }



                                }
                            }

                            // Discount, service charge and tax lines follow all name lines of the
                            // item and print only when the value is above zero or the tax code is
                            // not "-".
                            if ((cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_discount_total"))) > 0) {
                                mmOutputStream.write("Discount: ".getBytes("GB18030"));
                                mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_discount_total"))).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            // Item service charge prints only when enabled and positive.
                            if(setting_show_service_charge.equals("YES")) {
                                // Shows the stored per-item value; the summary's service charge is
                                // recomputed from the percentage instead.
                                if ((cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_service_charge"))) > 0) {
                                    mmOutputStream.write("Service Charge: ".getBytes("GB18030"));
                                    mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_service_charge"))).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                            }

                            //SHOW GST AT ITEM
                            if(setting_gst.equals("YES")) {
                                //SHOW GST IF GST Computation IS NOT HEADER
                                if(!set_gst_computation.equals("HEADER")) {
                                    // A tax code of "-" hides the tax line; the row shows code,
                                    // rate with "%", and tax amount, all left-aligned.
                                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_code")).equals("-")) {
                                        mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_code")), margin_4_left).getBytes("GB18030"));
                                        mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_percentage")) + "%", margin_4_center).getBytes("GB18030"));
                                        mmOutputStream.write(padRight(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_gst_amount"))), margin_4_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                }
                            }
                            //END SHOW GST


                            cursor_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                            // Add-ons, flavours, drinks and instructions are fetched per item by
                            // ivi_id, one query each, in that fixed print order.
                            if (cursor_get_addon != null) {
                                if (cursor_get_addon.getCount() > 0) {
                                    cursor_get_addon.moveToFirst();

                                    do {

                                        // Add-on names get a "*" prefix and are wrapped like
                                        // product names; only their first piece carries the
                                        // quantity.
                                        String addon_name_print_full = wrapString_Chinese_v2("*" + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")), "\n", margin_3_left, margin_full_length);

                                        String[] addon_name_array = addon_name_print_full.split("\\n");
                                        for (int i_mod = 0; i_mod < addon_name_array.length; i_mod++) {

                                            if (!addon_name_array[i_mod].trim().equals("")) {
                                                mmOutputStream.write(padRight_Chinese(addon_name_array[i_mod], margin_3_left).getBytes("GB18030"));
                                                // Checks the raw index, so quantity goes on piece 0
                                                // only when that piece is non-empty.
                                                if (i_mod == 0) {

                                                    mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), margin_3_center).getBytes("GB18030"));

                                                }
                                                mmOutputStream.write("\n".getBytes("GB18030"));
                                            }
                                        }


                                    } while (cursor_get_addon.moveToNext());
                                }
                            }

                            // Each modifier cursor is closed inside the item loop, before the next
                            // item's queries open new ones.
                            cursor_get_addon.close();


                            // Flavour lines are not wrapped; a long name simply pushes the
                            // quantity further right.
                            cursor_get_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor    where ivf_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                            if (cursor_get_flavor != null) {
                                if (cursor_get_flavor.getCount() > 0) {
                                    cursor_get_flavor.moveToFirst();
                                    do {

                                        // padRight_Chinese never truncates, so names longer than
                                        // margin_3_left overflow the column.
                                        mmOutputStream.write(padRight_Chinese("*" + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_flavor_name")), margin_3_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_quantity")) + " " + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_uom")), margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));


                                    } while (cursor_get_flavor.moveToNext());
                                }
                            }
                            cursor_get_flavor.close();

                            // Drink lines print the same way as flavour lines: "*" name plus
                            // quantity and uom.
                            cursor_get_drink = tranDB.rawQuery("select * from t_invoice_item_drink    where ivk_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                            if (cursor_get_drink != null) {
                                if (cursor_get_drink.getCount() > 0) {
                                    cursor_get_drink.moveToFirst();
                                    do {

                                        mmOutputStream.write(padRight_Chinese("*" + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_drink_name")), margin_3_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_quantity")) + " " + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_uom")), margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));


                                    } while (cursor_get_drink.moveToNext());
                                }
                            }

                            cursor_get_drink.close();


                            // Instructions print the name only, with no quantity column.
                            cursor_get_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction    where ivt_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                            if (cursor_get_instruction != null) {
                                if (cursor_get_instruction.getCount() > 0) {
                                    cursor_get_instruction.moveToFirst();
                                    do {

                                        mmOutputStream.write(padRight_Chinese("*" + cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")), margin_3_left).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));


                                    } while (cursor_get_instruction.moveToNext());
                                }
                            }


                            cursor_get_instruction.close();

                        } while (cursor_get_doc_item.moveToNext());
                    }
                }
                // Closed after all items, once their modifier cursors are closed.
                cursor_get_doc_item.close();


                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                /*END SOURCE FROM DOC_ITEM*/
                double total_discount = 0.00;
                // Reset per copy; they keep 0.00 if the sum query returns no row.
                double total_before_gst = 0.00;
                double total_gst = 0.00;
                double total_amount = 0.00;
                double total_service_charge = 0.00;
                // Rounded to 0.05; the printed total stays unrounded
                double rounded_total_amount = 0.00;

                // A NullPointerException in totals or summary closes the connection and databases
                // and ends the whole call, so no footer, cut or remaining copies are printed.
                try {


                    // Totals are summed over the same SENT items as the listing, but matched on
                    // ivi_order_id.
                    String Query = "Select sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount,   sum(ivi_total_amount) as total_amount,   sum(ivi_gst_amount) as gst_amount   from t_invoice_item  where ivi_order_id in (" + order_placeholders + ")  and ivi_status = 'SENT'  ; ";
                    // Uses the same order_args as the item query, bound in the same order.
                    cursor = tranDB.rawQuery(Query, order_args);
                    if (cursor != null) {
                        // An aggregate query always returns one row; with no matching items the
                        // sums are NULL, getString gives null, and Float.valueOf throws
                        // NullPointerException, caught below.
                        if (cursor.moveToFirst()) {

                            // Three cases: tax in HEADER mode, tax per item, and no tax. Each sets
                            // total_amount and rounded_total_amount differently.
                            if (setting_gst.equals("YES")) {

                                // HEADER mode ignores the stored per-item tax and total and
                                // derives both from the pre-tax sum and the settings percentages.
                                if (set_gst_computation.equals("HEADER")) {

                                    // Values pass through Float, so they carry float precision
                                    // before widening to double.
                                    total_discount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));
                                    total_before_gst = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                    // For example pre-tax 100.00, 6% tax and 10% service give tax
                                    // 6.00, service 10.00 and total 116.00.
                                    total_gst = (set_gst_percentage / 100) * total_before_gst;
                                    total_service_charge = (set_service_charge_percentage / 100) * total_before_gst;
                                    total_amount = total_before_gst;
                                    total_amount = total_amount + total_gst + total_service_charge;
                                    // Multiplying by 20 and rounding snaps to 0.05 steps, e.g.
                                    // 12.37 × 20 = 247.4, rounded to 247, ÷ 20 = 12.35.
                                    rounded_total_amount = (double) Float.valueOf(Math.round(total_amount * 20)) / 20;

                                    Log.d("Checkout", "Final Amount:" + String.valueOf(total_amount));


                                } else {
                                    // Item-level tax mode uses the stored sums as they are and
                                    // adds no service charge, so total_service_charge stays 0 and
                                    // its line is skipped.
                                    total_discount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));
                                    total_before_gst = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                    total_gst = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                                    total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                                    // Same 0.05 rounding as the HEADER case, applied to the stored
                                    // total.
                                    rounded_total_amount = (double) (Float.valueOf(Math.round(total_amount * 20))) / 20;

                                }


                            } else {

                                // Without tax, service charge is still computed from the
                                // percentage and added on top of the stored item total.
                                total_discount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount")));
                                total_before_gst = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                                // For example pre-tax 50.00 at 10% gives 5.00 service charge.
                                total_service_charge = (set_service_charge_percentage / 100) * total_before_gst;
                                total_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));

                                // Continuing the example, a stored total of 50.00 becomes 55.00.
                                total_amount = total_amount + total_service_charge;

                                // Continuing the example, 55.00 × 20 = 1100, which rounds back to
                                // 55.00.
                                rounded_total_amount = (double) Float.valueOf(Math.round(total_amount * 20)) / 20;

                            }
                        }
                    }


                    //SHOW SUMMMARY

                    if (setting_use_big_total.equals("YES")) {
                        // Big-total mode uses print mode 0x18 for all summary lines; otherwise
                        // 0x08 is used. Both are cleared by the ESC ! 0x00 after Total Amount.
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("!".getBytes("GB18030"));
                        mmOutputStream.write(0x18);
                    } else {
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("!".getBytes("GB18030"));
                        mmOutputStream.write(0x08);
                    }


                    // Zero or negative totals hide the discount and service charge lines.
                    if(total_discount>0) {
                        mmOutputStream.write(padRight("Total Discount", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", total_discount), margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    // In item-level tax mode this stays 0, so the line never prints there.
                    if(total_service_charge>0) {
                        mmOutputStream.write(padRight("Service Charge", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", total_service_charge), margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    // With tax on, the pre-tax subtotal always prints, even when zero.
                    if (setting_gst.equals("YES")) {


                        mmOutputStream.write(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", total_before_gst), margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));


                        // HEADER mode labels the tax with the configured name and rate, e.g. "SST
                        // (6.0%)", since one rate applies to the whole bill.
                        if (set_gst_computation.equals("HEADER")) {

                            // Labels fall back to "Tax Amount"; the percentage is formatted by
                            // String.valueOf(float), so 6 prints as "6.0".
                            if (set_tax_name.equals("")) {
                                mmOutputStream.write(padRight("Tax Amount (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));

                            } else {
                                mmOutputStream.write(padRight(set_tax_name + " (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));
                            }

                            mmOutputStream.write(padLeft(String.format("%.2f", total_gst), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));


                        } else {
                            mmOutputStream.write(padRight("Tax Amount", margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", total_gst), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }


                    }
                    // Always printed, using the unrounded total.
                    mmOutputStream.write(padRight("Total Amount", margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", total_amount), margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Resets print mode so the GST summary and footer use normal text.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    //BEGIN GST SUMMARY
                    if (setting_show_gst_summary.equals("YES")) {
                        // The GST summary prints whenever its flag is "YES", even when tax itself
                        // is off.
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("GST Summary: ".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(separator_line.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("GST (%)", margin_3_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Amount", margin_3_center).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("Tax", margin_3_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(separator_line.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));


                        // One row per distinct tax code and rate pair, highest rate first, with
                        // pre-tax and tax sums for that pair.
                        String Query2 = "select    sum(ivi_total_before_gst) as before_gst_amount,    sum(ivi_gst_amount) as gst_amount,    sum(ivi_total_amount) as total_amount ,    ivi_gst_code ,    ivi_gst_percentage     from t_invoice_item    where ivi_order_id in (" + order_placeholders + ")    and ivi_status = 'SENT'    group by ivi_gst_code, ivi_gst_percentage    order by ivi_gst_percentage desc   ;";
                        Cursor cursor_get_gst_summary = tranDB.rawQuery(Query2, order_args);
                        // The do-while reads the row at the current position, so it relies on this
                        // move to land on the first row.
                        cursor_get_gst_summary.moveToFirst();
                        if (cursor_get_gst_summary != null) {
                            do {

                                // Label is "<code> (<rate>%)" in the left column, followed by the
                                // pre-tax base and tax in the two right columns.
                                mmOutputStream.write(padRight(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_code")) + " (" + cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_percentage")) + "%)", margin_3_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), margin_3_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), margin_3_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                            } while (cursor_get_gst_summary.moveToNext());
                        }
                        cursor_get_gst_summary.close();


                        mmOutputStream.write(separator_line.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }


                } catch (NullPointerException e) {

                    // closeBT closes the Bluetooth link and both databases; in network mode the
                    // finally block closes the socket.
                    e.printStackTrace();
                    closeBT();
                    return;

                }


                // Closing an already closed cursor has no further effect.
                cursor_get_doc.close();

                //GET TIME STAMP
                Calendar c = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1 when the stamp is built.
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);

                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Builds "yyyy-MM-dd HH:mm:ss " from local time, zero-padded to two digits, with a
                // trailing space.
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The user line is skipped when no active user was loaded.
                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }


                // Builds set_line_feed_before_cut newlines in one string, e.g. 3 gives "\n\n\n",
                // so the paper advances before the cut.
                String blank_line = "";

                for (int blank_line_counter = 1; blank_line_counter <= set_line_feed_before_cut; blank_line_counter++) {

                    blank_line = blank_line + "\n";
                }
                // Encoded as UTF-8 here; newlines are the same single byte in GB18030.
                mmOutputStream.write(blank_line.getBytes("UTF-8"));


                //CUT PAPER
                if (setting_paper_cutting.equals("YES")) {
                    // The cut command is written once per copy, after that copy's line feeds.
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(29);
                    mmOutputStream.write(86);
                    mmOutputStream.write(1);
                    mmOutputStream.write(0x00);
                }

            }

            // Bluetooth keeps the socket and stream open after flushing so the next print can
            // reuse them.
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {

                mmOutputStream.flush();


            }

            // Network mode closes its stream and socket after each print, since the next call
            // opens a new one.
            if (setting_printer_selection_mode.equals("NETWORK")) {


                if (!setting_network_printer_ip.equals("")) {

                    mmOutputStream.flush();
                    mmOutputStream.close();
                    // The finally block closes the socket again; closing a closed Socket has no
                    // effect.
                    mNetworkSocket.close();
                }

            }

            Log.d("BT", "Device Printing Finished");


        } catch (NullPointerException e) {

            // Any failure while printing closes Bluetooth and the databases; print then reconnects
            // and reopens them on the next Bluetooth call.
            e.printStackTrace();
            closeBT();

        } catch (Exception e) {
            e.printStackTrace();
            closeBT();

        } finally {
            // Runs on every exit, including the early return when allow_print is false.
            if (mNetworkSocket != null) {
                mNetworkSocket.close();
            }
        }
    }

    /**
     * Stops the reader loop, closes the Bluetooth stream and socket in Bluetooth mode, then closes
     * both databases in every mode. Errors during the Bluetooth part are only logged.
     */
    void closeBT() throws IOException {

        // Network streams are not closed here; sendData closes them itself.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                // Set before closing so the reader loop exits instead of reading from a closed
                // stream.
                stopWorker = true;
                // Closing the stream before the socket; a null stream or socket throws and the
                // rest of this block is skipped, but the database closes below still run.
                mmOutputStream.close();


                mmSocket.close();


                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                Log.d("BT", "Device Closed Bluetooth Socket");
            } catch (NullPointerException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        // Each database is closed only if open, so calling closeBT twice is harmless for them.
        if (posDB.isOpen()) {
            posDB.close();

        }
        if (tranDB.isOpen()) {
            tranDB.close();

        }

    }

    /**
     * Greedy word wrap by character count. A token starts a new line when the characters since the
     * last break plus its length exceed length; otherwise it joins with one space.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        String[] t = s.split(" ", -1);
        for (String token : t) {
            // For example "aa bb cc" with length 5: "aa" fits, "aa bb" reaches 5, then "cc" gives
            // 5 + 2 = 7 > 5, so the result is "aa bb\ncc".
            if (result.length() - lastdelimPos + token.length() > length) {
                result = result + deliminator + token;
                // Set one past the string's current end, so the next line's count measures from
                // there.
                lastdelimPos = result.length() + 1;
            } else
                result += (result.isEmpty() ? "" : " ") + token;
        }
        return result;
    }

    /**
     * Wraps text by GB18030 byte width, treating each newline-separated part as its own sentence.
     * The first line may use length bytes and every line after the first break uses length2.
     * Callers split the result on the delimiter and drop empty pieces.
     */
    public static String wrapString_Chinese_v2(String s, String deliminator, int length,int length2) {
        String result = "";
        int token_length = 0;
        int row_length=0;

        // The -1 limit keeps trailing empty parts, so "Kopi\n" gives ["Kopi", ""], and the empty
        // part adds only blank text that trimming removes.
        String[] t = s.split("\n", -1);
        int result_length = 0;
        int current_line = 1;

        for (String sentence : t) {

            String row = "";

            //Split by space
            String[] t2 = sentence.split(" ", -1);
            // Rows start empty and each accepted token is added after a space, so rows begin with
            // a space that callers trim.
            for (String token : t2) {


                try {
                    // GB18030 byte length is used as printed width: ASCII takes 1 byte and a
                    // Chinese character 2.
                    byte[] utf8Bytes = token.getBytes("GB18030");
                    token_length = utf8Bytes.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    byte[] utf8Bytes_row = row.getBytes("GB18030");
                    row_length = utf8Bytes_row.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                //Create Length Check
                try {
                    // result_length is computed but not used in the fit test below.
                    byte[] utf8Bytes_result = result.getBytes("GB18030");
                    result_length = utf8Bytes_result.length;
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                // After the first break, length is replaced by length2 for the rest of the call,
                // including later sentences.
                if(current_line>1){
                    length = length2;
                }

                // Fit test counts the current row, the token and one space, e.g. row " Chicken
                // Rice" (13 bytes) plus "Special" (7) gives 21 > 15, so "Special" starts a new
                // row.
                if (row_length + token_length + 1 <= length){
                    row = row + " " + token;
                }
                else {
                    // Finishes the current row and starts a new one with the token. An over-long
                    // first token pushes an empty row, which becomes an empty piece that callers
                    // skip.
                    result = result + deliminator + row;
                    row = token;
                    current_line=current_line+1;
                }
            }


            // After each sentence its last row is appended; this trace gives "\n Chicken
            // Rice\nSpecial", which trims to "Chicken Rice\nSpecial".
            if (result.equals("")) {
                result = row;
            } else {
                result = result + deliminator + row;
            }
        }


        // Falls back to returning the input unchanged.
        if(result.equals("")){
            result = s;
        }

        Log.d("WrapString", "AfterWrap: "+result);
     // Trims only the ends; inner rows keep their leading spaces until the caller trims each
     // piece.
     return result.trim();
    }

    /**
     * Single-sentence form of wrapString_Chinese_v2: splits only on spaces, uses one width for
     * every row, and measures by GB18030 bytes.
     */
    public static String wrapString_Chinese(String s, String deliminator, int length) {
        String result = "";
        String row = "";
        int token_length = 0;
        int row_length=0;



        // The -1 limit keeps empty tokens from repeated spaces; each still costs one space in the
        // fit test.
        String[] t = s.split(" ", -1);
        int result_length = 0;
        for (String token : t) {


            try {
                byte[] utf8Bytes = token.getBytes("GB18030");
                token_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes_row = row.getBytes("GB18030");
                row_length = utf8Bytes_row.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            //Create Length Check
            try {
                byte[] utf8Bytes_result = result.getBytes("GB18030");
                result_length = utf8Bytes_result.length;
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }


            // Same fit rule as the v2 wrapper: row bytes plus token bytes plus one space must not
            // exceed length.
            if((row_length  + token_length + 1)<=length){
                row = row+" "+token;
            }
            else {
                result = result + deliminator + row;
                row = token;
            }
            }

        // The last row is appended after the loop, since only a break flushes a row inside it.
        if(result.equals("")){
            result = row;
        }else{
            result = result + deliminator + row;

        }

        Log.d("WrapString", "AfterWrap: "+result);
        return result.trim();
    }
    /**
     * Greedy wrap that measures the text since the last break in GB18030 bytes and breaks when
     * that plus the token reaches or passes length.
     */
    public static String wrapString_Chinese1(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        int token_length = 0;
        int result_length = 0;
        int result_length2 = 0;
        String[] t = s.split(" ", -1);
        for (String token : t) {


            try {
                byte[] utf8Bytes = token.getBytes("GB18030");
                token_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes_result = result.getBytes("GB18030");
                result_length = utf8Bytes_result.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.d("WrapString", "Token = "+token+" Length:"+String.valueOf(token_length));

            // Uses >=, so a line that would land exactly on length already breaks.
            if ((result_length-lastdelimPos+token_length)>=length)
            {

                result = result+deliminator + token;
                try {
                    byte[] utf8Bytes_result2 = result.getBytes("GB18030");
                    result_length2 = utf8Bytes_result2.length;
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                // The next line's start is set to the byte length after the break plus the token's
                // bytes.
                lastdelimPos = result_length2 + token_length;

                Log.d("WrapString", "String now : "+result);
                Log.d("WrapString", "If true, Last delimpos: "+String.valueOf((lastdelimPos)));
            } else
                result += (result.isEmpty() ? "" : " ") + token;
        }
        return result.trim();
    }

    /**
     * Byte-width form of wrapString: GB18030 bytes replace character counts, a break happens only
     * when the width passes length, and the result is returned untrimmed.
     */
    public static String wrapString_Chinese2(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        int token_length = 0;
        int result_length = 0;
        int result_length2 = 0;
        String[] t = s.split(" ", -1);
        for (String token : t) {


            try {
                byte[] utf8Bytes = token.getBytes("GB18030");
                token_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes_result = result.getBytes("GB18030");
                result_length = utf8Bytes_result.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Strictly greater than length, so a line that exactly fills the width stays on one
            // line.
            if ((result_length-lastdelimPos+token_length)>length)
            {

                result = result+deliminator + token;
                try {
                    byte[] utf8Bytes_result2 = result.getBytes("GB18030");
                    result_length2 = utf8Bytes_result2.length;
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                // One past the result's byte length, as in wrapString.
                lastdelimPos = result_length2 +1;

            } else
                result += (result.isEmpty() ? "" : " ") + token;
        }
        // Not trimmed, unlike the other GB18030 wrappers.
        return result;
    }


    /**
     * Pads with spaces to n columns, counting GB18030 bytes so a Chinese character uses two, e.g.
     * one Chinese character with n = 15 gets 13 spaces. Text already n bytes or longer is returned
     * unchanged, not cut.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0;

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        // If encoding failed, text_length stays 0 and the padding is computed as if the text were
        // empty.
        int pad_n = n - text_length;
        if (pad_n > 0) {

            // An array of pad_n NUL chars with each one replaced by a space gives exactly pad_n
            // spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return s + padding_text;
    }

    /**
     * Left-aligns s in a field of n characters, e.g. padRight("Qty", 5) gives "Qty  ". Longer
     * strings are not cut, and n counts characters, not bytes.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Returns n question marks joined by commas, e.g. 2 gives "?,?"; n = 0 gives an empty string.
     */
    private static String buildPlaceholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            if (k > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Right-aligns s in a field of n characters, e.g. padLeft("Qty", 5) gives "  Qty"; longer
     * strings are not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
}
