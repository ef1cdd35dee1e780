/*
 * Builds a kitchen job-order slip for one order from two local SQLite databases and streams it to
 * a paired Bluetooth printer chosen by name, as GB18030 text mixed with printer command bytes. The
 * constructor reads layout and printer settings from t_setting and the active user, then looks up
 * the bonded device. openBT opens an RFCOMM socket to that device. print checks the socket,
 * reconnecting through closeBT and openBT when it has dropped, and sendData writes the slip line
 * by line. Column layout comes from per-paper-width margins passed to pad and wrap helpers that
 * measure text in GB18030 bytes. closeBT shuts the socket and both database handles, which is why
 * sendData reopens them first.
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one printer connection and one snapshot of the settings per instance. Settings are read
 * once in the constructor, so later edits to t_setting are not seen until a new instance is made.
 */
public class print_job_order_bluetooth {

    /**
     * Default adapter found by findBT; it is only looked up when the printer selection mode is
     * BLUETOOTH.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * RFCOMM socket built by openBT. print and sendData test isConnected on it before writing, and
     * closeBT closes it.
     */
    BluetoothSocket mmSocket;
    /**
     * First bonded device whose name equals setting_printer_name. It stays null when no bonded
     * device matches, and openBT builds its socket from it.
     */
    BluetoothDevice mmDevice;
    /**
     * Every byte of the slip goes through this stream. openBT takes it from mmSocket and closeBT
     * closes it.
     */
    OutputStream mmOutputStream;
    /**
     * Polled for incoming bytes by the background loop in beginListenForData.
     */
    InputStream mmInputStream;
    /**
     * Background reader started by beginListenForData. It runs until stopWorker is set or the
     * thread is interrupted.
     */
    Thread workerThread;
    Context this_context;


    /**
     * Transaction database holding order headers, invoice items and their add-ons, flavours,
     * drinks and instructions. sendData reopens it when closeBT has closed it.
     */
    SQLiteDatabase tranDB;
    /**
     * Must equal BLUETOOTH for findBT, openBT and closeBT to touch the Bluetooth stack. With any
     * other value those methods skip all socket work.
     */
    String setting_printer_selection_mode = "";
    /**
     * Name of the paired device to print to. It is also printed on the slip and matched against
     * the five ivi_bt_printer columns to pick the items this printer receives.
     */
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    /**
     * 58MM selects the narrow 32-column layout in sendData; any other value gets the 42-column
     * layout. The default is replaced whenever a settings row exists.
     */
    String setting_printer_size = "80MM";
    /**
     * The drawer is kicked only when both this setting and the open_drawer argument of print are
     * YES.
     */
    String setting_open_drawer = "YES";
    String setting_gst = "";
    /**
     * Number of newline characters sent after the footer and before the cut command. Zero or a
     * negative value sends none.
     */
    int set_line_feed_before_cut = 0;
    String setting_company_name;
    String setting_company_address;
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
    String setting_show_amount = "";
    String setting_show_total_amount = "";
    /**
     * Printed centred under the slip when it is non-empty.
     */
    String setting_footer_note_job_order = "";
    /**
     * The constructor sets this to SMALL. The BIG branches in sendData switch to the enlarged
     * print mode and use the narrower _DS column widths.
     */
    String setting_network_printer_text_size = "";
    /**
     * The constructor sets this to ORDER. Only the value ITEM makes sendData skip the totals
     * block.
     */
    String setting_network_printer_mode = "";
    /**
     * Filled from t_printer using the configured network printer code. The port is set to 9100
     * whenever that printer row is found.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";
    String setting_document_title;
    /**
     * HEADER means tax appears once in the totals with the configured percentage. Any other value
     * prints a tax line under each item instead.
     */
    String set_gst_computation;
    /**
     * Shown in the HEADER tax label through String.valueOf of a float. For example, 6 prints as
     * 6.0, giving Tax Amount (6.0%).
     */
    float set_gst_percentage = 0;
    String set_tax_name;
    /**
     * Used only in the Service Charge label. The amount itself comes from orh_service_charge_total
     * on the order header.
     */
    float set_service_charge_percentage = 0;
    /**
     * Cleared when the reader thread starts. closeBT or a read failure sets it to end the loop.
     */
    boolean stopWorker;
    /**
     * Count of bytes collected in readBuffer since the last newline byte.
     */
    int readBufferPosition;
    byte[] readBuffer;

    /**
     * Clock fields filled by sendData for the Printed on line. mon holds Calendar's zero-based
     * month.
     */
    private int yr ;
    private int mon ;
    private int dy ;
    private int hr ;
    private int min ;
    private int sec ;



    int counter;
    /**
     * Last Printed on stamp, in the form year-month-day hour:minute:second with two-digit fields
     * and a trailing space.
     */
    String this_time_stamp;

    /**
     * Settings database holding t_setting, t_printer, t_user_active and t_table. It is opened in
     * the constructor and reopened in sendData when closed.
     */
    SQLiteDatabase posDB;

    /**
     * Empty unless set_old_table was called. When non-empty, the slip shows New Table and Old
     * Table lines instead of a single Table line.
     */
    String old_table_name = "";
    /**
     * sendData sets this to YES when the order's table row has tbl_off_header_service_charge set
     * to YES. Nothing in this class clears it, so it carries into later print calls on the same
     * instance. It decides whether rounding uses the slip subtotal or the header total.
     */
    String off_header_service_charge_table = "";



    /**
     * Opens both databases, copies the first t_setting row into the fields above and resolves the
     * network printer address. It then reads the active user and searches the bonded devices. It
     * does not connect, so openBT has to run before print can find a socket.
     */
    public print_job_order_bluetooth(Context context, String printer_name) {

        this_context = context;
        setting_printer_name = printer_name;


        // Both handles stay open across print calls until closeBT closes them.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db",this_context.MODE_PRIVATE,null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db",this_context.MODE_PRIVATE,null);

        // Get Setting
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null
        );
        // Only the first settings row is read. If the table is empty, every setting keeps its
        // field default and setting_printer_selection_mode stays empty, so no Bluetooth work
        // happens later.
        if (cursor != null && cursor.moveToFirst()) {
            // Values are fetched by column name, so every column named below must exist in
            // t_setting. getColumnIndex returns -1 for a missing column, and reading index -1
            // fails.
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_selection_mode = cursor.getString(cursor.getColumnIndex("set_printer_mode_selection"));

            setting_network_printer_code = cursor.getString(cursor.getColumnIndex("set_network_printer_code"));
            // Read as an int and later used as the count of newlines added before the cut.
            set_line_feed_before_cut = cursor.getInt(cursor.getColumnIndex("set_line_feed_before_cut"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));

            setting_show_gst_summary = cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            // Job-order visibility switches. sendData compares each one to YES, so any other value
            // hides that part of the slip.
            setting_show_product_code = cursor.getString(cursor.getColumnIndex("set_job_order_show_product_code"));
            setting_show_product_barcode = cursor.getString(cursor.getColumnIndex("set_job_order_show_product_barcode"));
            setting_show_product_name = cursor.getString(cursor.getColumnIndex("set_job_order_show_product_name"));
            setting_show_unit_price = cursor.getString(cursor.getColumnIndex("set_job_order_show_unit_price"));
            setting_show_amount = cursor.getString(cursor.getColumnIndex("set_job_order_show_amount"));
            setting_show_total_amount = cursor.getString(cursor.getColumnIndex("set_job_order_show_total_amount"));
            setting_footer_note_job_order = cursor.getString(cursor.getColumnIndex("set_footer_note_job_order"));
            setting_document_title = cursor.getString(cursor.getColumnIndex("set_document_title"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            // The float is copied as stored; adding 0 does not change it.
            set_gst_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            set_tax_name  = cursor.getString(cursor.getColumnIndex("set_tax_name"));
            set_service_charge_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"));

            // Get Network Printer Detail
            Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)}
            );

            // When no printer has the configured code, the IP stays empty and the port keeps its
            // empty default.
            if (c3 != null && c3.moveToFirst()) {
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                setting_network_printer_port = "9100";
            }
            c3.close();

            // equals is called on the stored title, so the column must hold a non-null value. An
            // empty title becomes Receipt.
            if(setting_document_title.equals("")){
                setting_document_title = "Receipt";
            }

            // Both values are fixed here whatever the settings say. sendData therefore prints the
            // totals block and uses the small-text layout unless these fields are reassigned
            // later.
            setting_network_printer_mode = "ORDER";
            setting_network_printer_text_size = "SMALL";
        }
        cursor.close();

        // Get Active User
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null
        );
        // Only the first active-user row is used. With none, both names stay empty and the footer
        // leaves out the user line.
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // Runs last because the lookup needs setting_printer_selection_mode and
        // setting_printer_name loaded above.
        findBT();
    }

    /**
     * Stores the previous table name for every later slip until it is replaced. Passing an empty
     * string restores the single Table line.
     */
    public void set_old_table(String table_name){
        old_table_name = table_name;
    }

    /**
     * Sends one slip for the order numbered ivh_doc_no. send_status picks the title: RESEND,
     * CHANGE_TABLE, REJECTED or plain Job Order. selected_item_ids limits the items to an id list,
     * and an empty list means all items routed to this printer. Errors are logged and swallowed,
     * so the caller gets no failure signal.
     */
    public void print(String ivh_doc_no, String open_drawer, String send_status, String selected_item_ids) {

        try {

            // mmSocket must already exist from openBT. A null socket throws here and falls to the
            // catch below, so nothing is printed.
            if (mmSocket.isConnected()) {
                Log.d("BT","Connected");
                sendData(ivh_doc_no, open_drawer, send_status, selected_item_ids);
            } else {
                Log.d("BT","Disconnected, re-connect");
                // closeBT also closes both databases, which sendData reopens before querying. The
                // socket is then rebuilt from mmDevice.
                closeBT();
                openBT();
                // Sent even if the reconnect failed; sendData checks isConnected again and writes
                // nothing when the socket is still down.
                sendData(ivh_doc_no, open_drawer, send_status, selected_item_ids);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the device to print to by exact name match among already bonded devices. The first
     * match wins and no discovery is started. It only runs in BLUETOOTH mode and leaves mmDevice
     * null when nothing matches.
     */
    void findBT() {

        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT","Find BT");
            try {

                // Returns null on hardware without Bluetooth. The next calls on the adapter then
                // throw, and the catch below logs it.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                    Log.d("BT","No Adapter");
                }

                // A disabled adapter is only logged here. The search below still runs on the
                // bonded list.
                if (!mBluetoothAdapter.isEnabled()) {

                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT","Bluetooth Not Enabled");
                }

                // Only paired devices are examined, so a printer must be paired in system settings
                // before it can be found.
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        Log.d("BT","Finding Device..." + device.getName());
                        // Bonded devices can report a null name, hence the null check before the
                        // exact, case-sensitive comparison.
                        if (device.getName() != null && device.getName().equals(setting_printer_name)) {
                            mmDevice = device;
                            Log.d("BT","Device Selected");
                            break;
                        }
                    }
                }

                // Logged whether or not a device matched, so check mmDevice for the real outcome.
                Log.d("BT","Device Found");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Open Bluetooth (Printer)
    void openBT() throws IOException {

        // Builds the socket by calling the hidden createRfcommSocket method by reflection with
        // channel 1, connects, and takes the output stream. connect blocks until it succeeds or
        // fails. Failures are caught and logged, so the method returns normally without a
        // connection. Later code relies on mmSocket.isConnected to notice this.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {

            try {
                Log.d("BT","Trying Connection");
                // Standard SerialPortService ID
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                // Cleared first so that a failed reflection call leaves no earlier socket in
                // place.
                mmSocket = null;
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                // Blocking call; if it throws, mmOutputStream keeps whatever value it had before.
                mmSocket.connect();
                Log.d("BT","Connection Established");

                Log.d("BT","Device Socket Established");
                // Taken only after a successful connect, so a failed attempt skips this
                // assignment.
                mmOutputStream = mmSocket.getOutputStream();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.d("BT","Fail open Device Socket", e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BT","Fail open Device Socket", e);
            }

        }
    }

    /**
     * Starts a background thread that polls mmInputStream and cuts incoming bytes into lines at
     * each newline byte. Each line is decoded as US-ASCII before a task is posted to the handler's
     * thread. Errors while starting are logged and swallowed.
     */
    void beginListenForData() {

        try {

            // new Handler() with no arguments binds to the calling thread's Looper. This must
            // therefore be called from a thread that has one, such as the main thread, or the
            // constructor throws and the catch below logs it.
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            // One line may hold up to 1024 bytes between newlines.
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {

                public void run() {
                    // available() keeps the loop from blocking on read. It keeps polling until
                    // closeBT sets stopWorker or the thread is interrupted.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                // Reads exactly the bytes reported as available, so one pass
                                // handles whatever has arrived so far.
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // On a newline, the bytes gathered so far become one line and
                                    // the position resets; the newline itself is not stored. For
                                    // example, incoming bytes O, K, newline give the line OK.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // Reset before the next byte so the following line starts
                                        // at the beginning of readBuffer.
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }   // End of For Loop
                            }   // End of IF

                        } catch (IOException ex) {
                            // Any read failure ends the loop for good; beginListenForData must be
                            // called again to restart it.
                            stopWorker = true;
                        }
                    } //End of While Loop
                }
            });

            workerThread.start();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Send data to Printer //
    void sendData(String doc_no, String open_drawer, String send_status, String selected_item_ids) throws IOException {

        // Writes the slip in this order: drawer kick, title, table, pax, printer and order lines,
        // then items with add-ons, flavours, drinks, instructions and remarks. After that come
        // totals with rounding, footer note, print time, user name, line feeds and an optional
        // cut. Nothing is written when the socket is not connected. Any exception is logged and
        // followed by closeBT, which also closes both databases.
        try {
            // closeBT closes both databases, so a reconnect in print or an earlier failure leaves
            // them closed. Reopening here lets the queries below run.
            if (!posDB.isOpen()) {
                posDB = this_context.openOrCreateDatabase("pkopitiam_db",this_context.MODE_PRIVATE,null);
            }
            if (!tranDB.isOpen()) {
                tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db",this_context.MODE_PRIVATE,null);
            }
            // Local copies of the arguments and printer name used through the rest of the method.
            String this_printer_name = setting_printer_name;
            String this_order_doc_no = doc_no;
            String this_send_status = send_status;
            String this_selected_item_ids = selected_item_ids;

            Log.d("BT","Device Printing Started");

            boolean allow_print = false;

            // Checked here because openBT swallows connection errors. An unconnected socket means
            // nothing below is written.
            if (mmSocket.isConnected()) {
                allow_print = true;
            }


            if (allow_print) {

                // Open Cash Drawer
                if(open_drawer.equals("YES") && setting_open_drawer.equals("YES")) {
                    // Written before any text, and only when both the caller's flag and the
                    // setting are YES.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write(0x70);
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x37);
                    mmOutputStream.write(0x79);
                    mmOutputStream.write(0x00);
                }

                // Print Receipt //
                Log.d("PJobOrderNetwork","Connected");

                // Column widths in characters for each row style. Each set sums to the full line
                // width, matching the separator length: 32 on 58MM paper and 42 otherwise.
                int margin_1_left = 0;
                int margin_1_right = 0;

                int margin_2_left = 0;
                int margin_2_right = 0;

                int margin_3_left = 0;
                int margin_3_center = 0;
                int margin_3_right = 0;

                int margin_3a_left = 0;
                int margin_3a_center_left = 0;
                int margin_3a_center_right = 0;
                int margin_3a_right = 0;

                int margin_4_left = 0;
                int margin_4_center = 0;
                int margin_4_right = 0;

                int margin_5_left = 0;
                int margin_5_right = 0;

                // The _DS widths are for rows printed in the enlarged BIG mode and cover fewer
                // columns: 14+5 on 58MM and 21+7 otherwise.
                int margin_5_left_DS = 0;
                int margin_5_right_DS = 0;

                String separator_line = "";

                // Line Limit
                if (setting_printer_size.equals("58MM")) {

                    // 58MM sets all sum to 32, for example margin_3 at 12+10+10 and margin_5 at
                    // 25+7. The four-column 3a set stays 0 because the 58MM branches never use it.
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

                    margin_5_left_DS = 14;
                    margin_5_right_DS = 5;

                    separator_line = "--------------------------------";
                } else {

                    // Wide-paper sets all sum to 42, for example margin_3a at 15+10+7+10 and
                    // margin_4 at 5+5+32.
                    margin_1_left = 15;
                    margin_1_right = 27;

                    margin_2_left = 20;
                    margin_2_right = 22;

                    margin_3_left = 15;
                    margin_3_center = 12;
                    margin_3_right = 15;

                    margin_3a_left = 15;
                    margin_3a_center_left = 10;
                    margin_3a_center_right = 7;
                    margin_3a_right = 10;

                    margin_4_left = 5;
                    margin_4_center = 5;
                    margin_4_right = 32;

                    margin_5_left = 32;
                    margin_5_right = 10;

                    margin_5_left_DS = 21;
                    margin_5_right_DS = 7;

                    // Separator length equals the line width, so each item block closes with one
                    // full-width rule.
                    separator_line = "------------------------------------------";
                }


                // Only the first header row with this order number is used. If none exists, only
                // the footer note, time stamp, user, line feeds and cut are printed.
                Cursor cursor_get_doc = tranDB.rawQuery("select * from t_order_header    where orh_doc_no= ? ;", new String[]{String.valueOf(this_order_doc_no)});

                if(cursor_get_doc != null && cursor_get_doc.moveToFirst()) {

                    // Document Details //
                    // Header //
                    mmOutputStream.write(0x1B);
                    // ESC a with 1 centres the text that follows. The same command with 0 returns
                    // to left alignment, as the Left and Center markers further down show.
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0x01);

                    // Docement Title //
                    mmOutputStream.write(0x1B);
                    // ESC ! sets the print mode. 0x39 is the value every BIG-text block uses, and
                    // the ESC ! 0x00 after the title returns to the normal mode.
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x39);

                    // orh_priority must be non-null. YES puts a priority banner on its own line
                    // above the title.
                    if(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_priority")).equals("YES")){
                        mmOutputStream.write("<<< Priority >>>".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    // RESEND, CHANGE_TABLE and REJECTED pick special titles. Any other status,
                    // including an empty one, prints Job Order.
                    if(this_send_status.equals("RESEND")){
                        mmOutputStream.write("Job Order(Resend)".getBytes("GB18030"));
                    }
                    else if(this_send_status.equals("CHANGE_TABLE")){
                        mmOutputStream.write("Job Order(Change Table)".getBytes("GB18030"));
                    }
                    else if(this_send_status.equals("REJECTED")){
                        mmOutputStream.write("Cancel Order".getBytes("GB18030"));
                    }
                    else {
                        mmOutputStream.write("Job Order".getBytes("GB18030"));
                    }

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    // Center
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0x01);


                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x39);

                    // A non-empty old_table_name marks a table move, and the current orh_table is
                    // shown as the new table.
                    if(!old_table_name.equals("")){
                        mmOutputStream.write( ("New Table: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table"))).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write( ("Old Table: " + old_table_name).getBytes("GB18030"));
                    }
                    else {
                        mmOutputStream.write( ("Table: " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table"))).getBytes("GB18030"));
                    }

                    // Mode is reset before the blank lines so that only the table text is
                    // enlarged.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Left
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    // Get No. of Pax
                    Cursor cursor_get_table = posDB.rawQuery("select * from t_table where tbl_name = ?", new String[]{String.valueOf(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_table")))});
                    // Every t_table row with this name prints its own pax line, so duplicate table
                    // names print several. Any such row flagged YES for header service charge sets
                    // off_header_service_charge_table, which later changes how the total is
                    // rounded.
                    if(cursor_get_table != null && cursor_get_table.getCount() > 0 ){

                        cursor_get_table.moveToFirst();
                        if(cursor_get_table != null){

                            do {
                                // Label is padded to margin_1_left and value to margin_1_right so
                                // the pair fills one line. On 58MM, for example, the label takes
                                // 15 columns and the value 17.
                                mmOutputStream.write(padRight("No. of Pax", margin_1_left).getBytes("GB18030"));
                                mmOutputStream.write(padRight(": " + cursor_get_table.getString(cursor_get_table.getColumnIndex("tbl_no_of_pax")), margin_1_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                                if(cursor_get_table.getString(cursor_get_table.getColumnIndex("tbl_off_header_service_charge")).equals("YES")) {
                                    off_header_service_charge_table = "YES";
                                }

                            }
                            while (cursor_get_table.moveToNext());
                        }
                    }
                    // Closed after the loop; the query result is only needed for pax and the
                    // service-charge flag.
                    cursor_get_table.close();

                    // Printer
                    mmOutputStream.write(padRight("Printer", margin_1_left).getBytes("GB18030"));
                    // The configured device name is printed, so staff can see which printer
                    // produced the slip.
                    mmOutputStream.write(padRight(": " + this_printer_name, margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Order No
                    mmOutputStream.write(padRight("Order No.", margin_1_left).getBytes("GB18030"));
                    // The value joins orh_doc_no and orh_date in brackets. Text longer than
                    // margin_1_right is not cut and runs on past the column.
                    mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_doc_no")) + " (" + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("orh_date")) + ")" , margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // A cancel slip stops after the order line: no column header, items or totals.
                    if(this_send_status.equals("REJECTED")){
                        // Do Nothing
                    }else {

                        mmOutputStream.write(separator_line.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // Header //
                        if (setting_network_printer_text_size.equals("BIG")) {

                            // Header widths must match those used for the item rows below. Each
                            // branch here mirrors one branch of the item layout, so changing one
                            // side requires the same change on the other.
                            mmOutputStream.write(padRight("Product", margin_5_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft("Qty", margin_5_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                        } else {

                            // 58MM has no price column, so the unit price prints as a separate
                            // line under each item instead.
                            if (setting_printer_size.equals("58MM")) {
                                if (setting_show_amount.equals("YES")) {
                                    mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                } else {

                                    mmOutputStream.write(padRight("Product", margin_5_left).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft("Qty", margin_5_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                }
                            } else {


                                // On wide paper, showing price and amount uses the four-column 3a
                                // set. Showing only one of them uses the three-column margin_3
                                // set, and showing neither uses the two-column margin_5 set.
                                if (setting_show_unit_price.equals("YES")) {

                                    if (setting_show_amount.equals("YES")) {
                                        mmOutputStream.write(padRight("Product", margin_3a_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Price", margin_3a_center_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Qty", margin_3a_center_right).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Amt", margin_3a_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    } else {

                                        mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Price", margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Qty", margin_3_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                    }

                                } else {

                                    if (setting_show_amount.equals("YES")) {
                                        mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    } else {

                                        mmOutputStream.write(padRight("Product", margin_5_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("Qty", margin_5_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                    }
                                }
                            }
                        }

                        // Closes the column header with a second full-width rule.
                        mmOutputStream.write(separator_line.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // Item Details
                        Cursor cursor_get_doc_item = null ;

                        // An empty id list selects every non-rejected item of the order routed to
                        // this printer through any of the five printer columns. Otherwise
                        // selected_item_ids is inserted as-is inside IN (...), so it must be a
                        // comma-separated list of ivi_id values.
                        if(this_selected_item_ids.equals("")) {
                            cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no= ?   and not ivi_status = 'REJECTED' and (    ivi_bt_printer1 = ?        or ivi_bt_printer2 = ?        or ivi_bt_printer3 = ?        or ivi_bt_printer4 = ?        or ivi_bt_printer5 = ?      )  ;", new String[]{String.valueOf(this_order_doc_no), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name)});
                        }else {
                            cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item    where ivi_order_no= ?    and ivi_id in (" + this_selected_item_ids + ")    and not ivi_status = 'REJECTED'  and (    ivi_bt_printer1 = ?        or ivi_bt_printer2 = ?        or ivi_bt_printer3 = ?        or ivi_bt_printer4 = ?        or ivi_bt_printer5 = ?      )  ;", new String[]{String.valueOf(this_order_doc_no), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name), String.valueOf(setting_printer_name)});
                        }

                        // Sum of ivi_total_amount over the printed items only, not the whole
                        // order. It is printed as Job Order Amount.
                        double this_job_order_amount = 0;

                        // With no matching items, the list is empty but the totals block still
                        // prints.
                        if(cursor_get_doc_item.moveToFirst()){

                            do {

                                // Text to wrap: an optional code followed by a space, then the
                                // name and a non-empty description, each on new lines. For
                                // example, code A1 and name Kopi give A1, space, newline, Kopi,
                                // newline. With nothing shown, it becomes a single dash.
                                String product_name_unwrap = "";

                                // Show Code //
                                if(setting_show_product_code.equals("YES")){
                                    product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_code")) + " " ;
                                }

                                // Show Barcode //
                                if(setting_show_product_barcode.equals("YES")){

                                }

                                // Show Name //
                                if(setting_show_product_name.equals("YES")){
                                    // Puts the name on its own line when a code was already added.
                                    if(!product_name_unwrap.equals("")){
                                        product_name_unwrap = product_name_unwrap + "\n";
                                    }
                                    product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_name")) + "\n"  ;

                                    // equals is called on ivi_product_description, so the column
                                    // must be non-null; an empty description adds no line.
                                    if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_description")).equals("")) {
                                        product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_product_description")) + "\n";
                                    }

                                }

                                if(product_name_unwrap.equals("")){
                                    product_name_unwrap = "-";
                                }

                                String product_name_full = "";

                                // Wrap width equals the product column width of the layout chosen
                                // for this row, so wrapped rows fit beside the quantity and amount
                                // columns.
                                if (setting_network_printer_text_size.equals("BIG")) {

                                    product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_5_left_DS);

                                }else {

                                    if(setting_printer_size.equals("58MM")){
                                        if (setting_show_amount.equals("YES")) {
                                            // On 58MM with amounts shown, the name column is 12
                                            // bytes wide, so a name whose words together need more
                                            // than 12 bytes wraps onto more rows.
                                            product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_3_left);

                                        }
                                        else {
                                            product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_5_left);
                                        }
                                    }
                                    else {

                                        if (setting_show_unit_price.equals("YES")) {

                                            if (setting_show_amount.equals("YES")) {
                                                product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_3a_left);
                                            }
                                            else {
                                                product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_3_left);
                                            }

                                        } else {

                                            if (setting_show_amount.equals("YES")) {
                                                product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_3_left);

                                            }
                                            else {
                                                product_name_full = wrapString_Chinese(product_name_unwrap, "\n", margin_5_left);
                                            }
                                        }
                                    }
                                }

                                // Wrapping breaks only at spaces, and the newlines added above
                                // survive inside tokens. Splitting on newline here gives the real
                                // print rows; each is trimmed, and empty rows are skipped.
                                String[] product_array = product_name_full.split("\\n");

                                if (setting_network_printer_text_size.equals("BIG")) {

                                    mmOutputStream.write(0x1B);
                                    mmOutputStream.write("!".getBytes("GB18030"));
                                    mmOutputStream.write(0x39);

                                    // Quantity and unit appear only beside the first non-empty
                                    // row; later rows of a wrapped name carry no right-hand
                                    // column.
                                    boolean right_side_printed = false;

                                    for (int i = 0; i < product_array.length; i++){

                                        product_array[i] = product_array[i].trim();

                                        if(!product_array[i].equals("")){

                                            mmOutputStream.write(padRight_Chinese(product_array[i], margin_5_left_DS).getBytes("GB18030"));

                                            if(right_side_printed==false){
                                                right_side_printed = true;
                                                // Quantity and UOM are joined by a space and
                                                // right-aligned, so 2 and CUP print as 2 CUP at the
                                                // right edge of the column.
                                                mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_5_right_DS).getBytes("GB18030"));
                                            }
                                            mmOutputStream.write("\n".getBytes("GB18030"));

                                        }
                                    }

                                    // Returns to the normal mode before the price and amount
                                    // lines, which print in small text even in the BIG layout.
                                    mmOutputStream.write(0x1B);
                                    mmOutputStream.write("!".getBytes("GB18030"));
                                    mmOutputStream.write(0x00);

                                    if(setting_show_unit_price.equals("YES")) {
                                        mmOutputStream.write("Unit Price: ".getBytes("GB18030"));
                                        // String.format without a locale uses the device default,
                                        // so the decimal separator follows the device locale.
                                        mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }

                                    if(setting_show_amount.equals("YES")) {
                                        mmOutputStream.write("Amount: ".getBytes("GB18030"));
                                        mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }

                                } else {

                                    boolean right_side_printed = false;

                                    for (int i = 0; i < product_array.length; i++)
                                    {
                                        product_array[i] = product_array[i].trim();

                                        if(!product_array[i].equals("")){

                                            // Each row is padded by bytes with padRight_Chinese so
                                            // that two-byte characters still line up with the
                                            // columns to the right.
                                            if(setting_printer_size.equals("58MM")){

                                                if (setting_show_amount.equals("YES")) {
                                                    mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));

                                                    if(right_side_printed==false){

                                                        right_side_printed = true;
                                                        // On 58MM the amount column replaces the price
                                                        // column; the price is printed separately below.
                                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center).getBytes("GB18030"));
                                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right).getBytes("GB18030"));
                                                    }
                                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                                }
                                                else {

                                                    mmOutputStream.write(padRight_Chinese(product_array[i], margin_5_left).getBytes("GB18030"));

                                                    if(right_side_printed==false){
                                                        right_side_printed = true;
                                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_5_right).getBytes("GB18030"));
                                                    }
                                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                                }

                                            }
                                            else {

                                                if(setting_show_unit_price.equals("YES")) {

                                                    if (setting_show_amount.equals("YES")) {

                                                        // Four-column row with price, quantity and amount,
                                                        // all right-aligned after the name, whose widths
                                                        // total 42 with the name column.
                                                        mmOutputStream.write(padRight_Chinese(product_array[i], margin_3a_left).getBytes("GB18030"));
                                                        if(right_side_printed==false){
                                                            right_side_printed = true;
                                                            // Price and amount come from ivi_price and
                                                            // ivi_total_amount as stored; nothing is recomputed
                                                            // from quantity.
                                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))), margin_3a_center_left).getBytes("GB18030"));
                                                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3a_center_right).getBytes("GB18030"));
                                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3a_right).getBytes("GB18030"));

                                                        }

                                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                                    } else {

                                                        mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));
                                                        if(right_side_printed==false){
                                                            right_side_printed = true;
                                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))), margin_3_center).getBytes("GB18030"));
                                                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_right).getBytes("GB18030"));
                                                        }
                                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                                    }

                                                }

                                                else {

                                                    if (setting_show_amount.equals("YES")) {
                                                        mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));
                                                        if(right_side_printed==false){
                                                            right_side_printed = true;
                                                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_3_center).getBytes("GB18030"));
                                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_total_amount"))), margin_3_right).getBytes("GB18030"));
                                                        }

                                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                                    } else {

                                                        mmOutputStream.write(padRight_Chinese(product_array[i], margin_5_left).getBytes("GB18030"));

                                                        if(right_side_printed==false){
                                                            right_side_printed = true;

                                                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_uom")), margin_5_right).getBytes("GB18030"));

                                                        }
                                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                                    }
                                                }

                                            }
                                        }
                                    }

                                    // Unit Price if 58MM
                                    if(setting_printer_size.equals("58MM")) {

                                        if(setting_show_unit_price.equals("YES")) {
                                            mmOutputStream.write("Unit Price: ".getBytes("GB18030"));
                                            // Extra line used only on 58MM, where the row had no
                                            // room for a price column.
                                            mmOutputStream.write(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_price"))).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                    }
                                }

                                // GST Breakdown //
                                if(setting_gst.equals("YES")) {

                                    // Per-item tax lines appear only outside HEADER mode, and the
                                    // tax code must be non-null; HEADER mode shows tax once in the
                                    // totals.
                                    if (!set_gst_computation.equals("HEADER")) {
                                        // If GST Code = - (no printing)
                                        if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_code")).equals("-")) {
                                            // Three left-aligned columns: code, rate with a
                                            // percent sign, and amount. On 58MM these are 5, 5 and
                                            // 22 wide, so a code longer than five characters
                                            // pushes the rest to the right.
                                            mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_code")), margin_4_left).getBytes("GB18030"));

                                            mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_gst_percentage")) + "%", margin_4_center).getBytes("GB18030"));
                                            mmOutputStream.write(padRight(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("ivi_gst_amount"))), margin_4_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                    }
                                }

                                // Addon List //
                                Cursor cursor_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                // Add-ons linked by ivd_ivi_id print with a leading asterisk and
                                // their quantity and unit. BIG layout uses the enlarged mode and
                                // _DS widths; otherwise they use the margin_3 name and centre
                                // columns.
                                if(cursor_get_addon != null && cursor_get_addon.getCount() > 0 ){

                                    cursor_get_addon.moveToFirst();
                                    if(cursor_get_addon != null){

                                        do {

                                            if (setting_network_printer_text_size.equals("BIG")) {

                                                mmOutputStream.write(0x1B);
                                                mmOutputStream.write("!".getBytes("GB18030"));
                                                mmOutputStream.write(0x39);

                                                mmOutputStream.write(padRight_Chinese("*" + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")), margin_5_left_DS).getBytes("GB18030"));

                                                mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), margin_5_right_DS).getBytes("GB18030")) ;
                                                mmOutputStream.write("\n".getBytes("GB18030"))  ;

                                                // A non-empty description prints unpadded on its own
                                                // line; the column must be non-null.
                                                if(!cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description")).equals("")){
                                                    mmOutputStream.write(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description")).getBytes("GB18030"))  ;
                                                    mmOutputStream.write("\n".getBytes("GB18030"))  ;
                                                }

                                                // Mode is reset after each add-on, so later lines
                                                // start in normal size.
                                                mmOutputStream.write(0x1B);
                                                mmOutputStream.write("!".getBytes("GB18030"));
                                                mmOutputStream.write(0x00);

                                            } else {

                                                mmOutputStream.write(padRight_Chinese( "*" + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")), margin_3_left).getBytes("GB18030"));

                                                mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")), margin_3_center).getBytes("GB18030")) ;
                                                mmOutputStream.write("\n".getBytes("GB18030"))  ;

                                                if(!cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description")).equals("")){
                                                    mmOutputStream.write(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_description")).getBytes("GB18030"))  ;
                                                    mmOutputStream.write("\n".getBytes("GB18030"))  ;
                                                }

                                            }


                                        }
                                        while (cursor_get_addon.moveToNext());   // Addon
                                    }
                                }

                                cursor_get_addon.close();

                                // Flavour List //
                                Cursor cursor_get_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor    where ivf_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                // Flavours always use the small-mode margin_3 columns, even in the
                                // BIG layout.
                                if(cursor_get_flavor != null && cursor_get_flavor.getCount() > 0 ){

                                    cursor_get_flavor.moveToFirst();
                                    if(cursor_get_flavor != null){

                                        do {

                                            mmOutputStream.write(padRight_Chinese("*" + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_flavor_name")), margin_3_left).getBytes("GB18030"));

                                            mmOutputStream.write(padLeft(cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_quantity")) + " " + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_uom")), margin_3_center).getBytes("GB18030")) ;
                                            mmOutputStream.write("\n".getBytes("GB18030"))  ;
                                        }
                                        while (cursor_get_flavor.moveToNext());
                                    }
                                }
                                cursor_get_flavor.close();

                                // Drink //
                                Cursor cursor_get_drink = tranDB.rawQuery("select * from t_invoice_item_drink    where ivk_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                // Drinks follow the same pattern as flavours: asterisk, name, then
                                // quantity with unit, in small mode only.
                                if(cursor_get_drink != null && cursor_get_drink.getCount() > 0 ){

                                    cursor_get_drink.moveToFirst();
                                    if(cursor_get_drink != null){

                                        do {

                                            mmOutputStream.write(padRight_Chinese("*" + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_drink_name")), margin_3_left).getBytes("GB18030")) ;

                                            mmOutputStream.write(padLeft(cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_quantity")) + " " + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_uom")), margin_3_center).getBytes("GB18030")) ;
                                            mmOutputStream.write("\n".getBytes("GB18030"))  ;
                                        }
                                        while (cursor_get_drink.moveToNext());
                                    }
                                }

                                cursor_get_drink.close();

                                // Instruction //
                                Cursor cursor_get_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction    where ivt_ivi_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_id")))});
                                // Instructions print only the name with an asterisk, with no
                                // quantity column, followed by an optional description line.
                                if(cursor_get_instruction != null && cursor_get_instruction.getCount() > 0 ){

                                    cursor_get_instruction.moveToFirst();
                                    if(cursor_get_instruction != null){

                                        do {

                                            if (setting_network_printer_text_size.equals("BIG")) {

                                                mmOutputStream.write(0x1B);
                                                mmOutputStream.write("!".getBytes("GB18030"));
                                                mmOutputStream.write(0x39);

                                                mmOutputStream.write(padRight_Chinese("*" + cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")), margin_5_left_DS).getBytes("GB18030"));
                                                mmOutputStream.write("\n".getBytes("GB18030")) ;

                                                if(!cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description")).equals("")) {
                                                    mmOutputStream.write(cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description")).getBytes("GB18030")) ;
                                                    mmOutputStream.write("\n".getBytes("GB18030")) ;
                                                }


                                                mmOutputStream.write(0x1B);
                                                mmOutputStream.write("!".getBytes("GB18030"));
                                                mmOutputStream.write(0x00);

                                            } else {

                                                mmOutputStream.write(padRight_Chinese("*" + cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")), margin_3_left).getBytes("GB18030")) ;
                                                mmOutputStream.write("\n".getBytes("GB18030"))  ;

                                                if(!cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description")).equals("")) {
                                                    mmOutputStream.write(cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_description")).getBytes("GB18030"))  ;
                                                    mmOutputStream.write("\n".getBytes("GB18030"))  ;
                                                }

                                            }

                                        }
                                        while (cursor_get_instruction.moveToNext());
                                    }
                                }

                                cursor_get_instruction.close();

                                // Remark //
                                if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_order_remark")).equals("")){

                                    // The remark prints unpadded on its own line, enlarged in the
                                    // BIG layout. The mode is reset to normal afterwards in either
                                    // case.
                                    if (setting_network_printer_text_size.equals("BIG")) {
                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x39);
                                    }

                                    mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_order_remark")).getBytes("GB18030")) ;
                                    mmOutputStream.write("\n".getBytes("GB18030"))  ;

                                    mmOutputStream.write(0x1B);
                                    mmOutputStream.write("!".getBytes("GB18030"));
                                    mmOutputStream.write(0x00);
                                }

                                // Added after the item's lines are written, so the total covers
                                // exactly the rows returned by the item query.
                                this_job_order_amount = this_job_order_amount + cursor_get_doc_item.getDouble(cursor_get_doc_item.getColumnIndex("ivi_total_amount"));

                                // Each item block ends with a full-width rule.
                                mmOutputStream.write(separator_line.getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                            while (cursor_get_doc_item.moveToNext());

                        }

                        cursor_get_doc_item.close();

                        // ITEM mode prints no totals. The constructor sets ORDER, so totals print
                        // unless the field is changed.
                        if(setting_network_printer_mode.equals("ITEM")){

                        }
                        else {

                            // Show Total Amount //
                            if (setting_show_total_amount.equals("YES")) {

                                // Label is padded to margin_2_left and the amount right-aligned in
                                // margin_2_right: 20 and 12 on 58MM, 20 and 22 otherwise.
                                mmOutputStream.write(padRight("Job Order Amount", margin_2_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", this_job_order_amount), margin_2_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                                // Starts from the printed items' sum and gains the header tax in
                                // both computation modes. It replaces orh_total_amount for
                                // rounding when the table is flagged for header service charge.
                                double total_off_service_charge_amount = this_job_order_amount;

                                if(setting_gst.equals("YES")){

                                    mmOutputStream.write(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                                    // Total Before Tax comes from the whole order header, not from
                                    // the printed items.
                                    mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_before_gst"))), margin_2_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                    // GST Calculation (HEADER)
                                    if(set_gst_computation.equals("HEADER")) {

                                        // An empty tax name falls back to a generic label; either
                                        // way the configured percentage follows, so a name T at 6
                                        // gives T (6.0%).
                                        if(set_tax_name.equals("")) {
                                            mmOutputStream.write(padRight("Tax Amount (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));
                                        }
                                        else {
                                            mmOutputStream.write(padRight(set_tax_name + " (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));

                                        }
                                        // The tax amount is taken from the header's
                                        // orh_gst_amount, not computed from the percentage shown.
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"))), margin_2_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        // Service Charge
                                        // Show off service charge for table
                                        if(!off_header_service_charge_table.equals("YES")) {

                                            // Uses the margin_5 widths, 25+7 or 32+10, which still
                                            // fill one line. Printed unless the table's header
                                            // service charge flag is YES.
                                            mmOutputStream.write(padRight("Service Charge(" + String.valueOf(set_service_charge_percentage) + "%)", margin_5_left).getBytes("GB18030"));
                                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_service_charge_total"))), margin_5_right).getBytes("GB18030"));
                                            mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                        // Only tax is added, so this subtotal leaves out service
                                        // charge.
                                        total_off_service_charge_amount = total_off_service_charge_amount + cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"));
                                    }
                                    // GST Caclculation (ITEM)
                                    else{
                                        // Item mode shows the header tax without a rate, because
                                        // each item already printed its own rate above.
                                        mmOutputStream.write(padRight("Tax Amount", margin_2_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"))), margin_2_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                        total_off_service_charge_amount = total_off_service_charge_amount + cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_gst_amount"));
                                    }

                                }
                                else {

                                    // Show off service charge for table
                                    if(cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_service_charge_total")) > 0  && !off_header_service_charge_table.equals("YES")) {

                                        // Without GST, service charge prints only when the header
                                        // amount is positive and the table is not flagged.
                                        mmOutputStream.write(padRight("Service Charge(" + String.valueOf(set_service_charge_percentage) + "%)", margin_5_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_service_charge_total"))), margin_5_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                }

                                // Rounding //
                                // Print off Service Charge for Table
                                if (off_header_service_charge_table.equals("YES")){

                                    // Rounds to the nearest 0.05 by multiplying by 20, rounding
                                    // and dividing by 20. For example, 12.37 gives 247.4, which
                                    // rounds to 247, so 12.35. The rounding is 12.35 minus 12.37,
                                    // rounded to cents: -0.02.
                                    double final_amount_rounded = Double.valueOf(Math.round(total_off_service_charge_amount * 20)) / 20;
                                    double total_rounding = (double) Math.round((final_amount_rounded - total_off_service_charge_amount) * 100) / 100;

                                    // A non-zero rounding prints the unrounded total, the rounding
                                    // and the rounded Total. A zero rounding prints only Total;
                                    // for example, 12.35 exactly gives a single Total line.
                                    if (total_rounding > 0 || total_rounding < 0) {

                                        mmOutputStream.write(padRight("Total Order Amount", margin_2_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", total_off_service_charge_amount), margin_2_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", total_rounding), margin_2_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        // 0x18 differs from the BIG mode value and is used only
                                        // for the Total line; the mode is reset right after.
                                        mmOutputStream.write(0x18);

                                        // Total row uses margin_5, 25+7 or 32+10, so the enlarged
                                        // amount sits at the right edge.
                                        mmOutputStream.write(padRight("Total", margin_5_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", final_amount_rounded), margin_5_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x00);
                                    } else {

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x18);

                                        mmOutputStream.write(padRight("Total", margin_5_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", total_off_service_charge_amount), margin_5_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x00);

                                    }
                                }

                                else {

                                    // Applies the same 0.05 rounding to the header's
                                    // orh_total_amount, which is the whole order's total rather
                                    // than this slip's items. For example, 8.43 gives 168.6, which
                                    // rounds to 169, so 8.45 with rounding 0.02.
                                    double final_amount_rounded = Double.valueOf(Math.round(cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount")) * 20)) / 20;
                                    double total_rounding = (double) Math.round((final_amount_rounded - cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount"))) * 100) / 100;

                                    if (total_rounding > 0 || total_rounding < 0) {

                                        mmOutputStream.write(padRight("Total Order Amount", margin_2_left).getBytes("GB18030"));
                                        // Shows the header total before rounding so that total
                                        // plus rounding equals the printed Total.
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount"))), margin_2_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", total_rounding), margin_2_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x18);

                                        mmOutputStream.write(padRight("Total", margin_5_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", final_amount_rounded), margin_5_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x00);
                                    } else {

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x18);

                                        mmOutputStream.write(padRight("Total", margin_5_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("orh_total_amount"))), margin_5_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));

                                        mmOutputStream.write(0x1B);
                                        mmOutputStream.write("!".getBytes("GB18030"));
                                        mmOutputStream.write(0x00);

                                    }
                                }
                            }
                        }
                    }
                }

                // Closed on both paths: after the totals, or when the header row was missing.
                cursor_get_doc.close();


                // Footer Note //
                if(!setting_footer_note_job_order.equals("")){
                    // The blank line separates the note from the totals. Centring is switched on
                    // for the note and back to left afterwards.
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0x01);

                    mmOutputStream.write(setting_footer_note_job_order.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0x00);
                }

                // Print Footer -> Date, Time //
                Calendar c = Calendar.getInstance();

                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DATE);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Calendar.MONTH is zero-based, so one is added; a MONTH of 2 prints as 03, and
                // hour 9 prints as 09.
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                // Printed on every slip, including cancel slips and slips whose order header was
                // missing.
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Active User(Full Name)
                if(!active_user_full_name.equals("")){
                    // Printed only when an active user row supplied a full name.
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Builds set_line_feed_before_cut newlines; 3 gives three, and 0 or less gives an
                // empty string.
                String add_line_feed = "";

                for(int lf = 1; lf <= set_line_feed_before_cut; lf++){
                    add_line_feed = add_line_feed + "\n";
                }

                // A newline encodes to the same single byte in UTF-8 and GB18030, so the change of
                // encoding has no effect here.
                mmOutputStream.write(add_line_feed.getBytes("UTF-8"));

                // Sent only when cutting is enabled, after the feeds so the cut falls below the
                // printed text.
                if(setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }


                // Pushes any buffered bytes to the socket. The connection stays open for the next
                // print.
                mmOutputStream.flush();

                Log.d("BT","Device Printing Finished");
            } else {
                Log.d("BT","Device isConnected = False");
            }

        } catch (NullPointerException e) {
            // closeBT after a failure closes the socket and both databases. The next print then
            // finds the socket disconnected and reconnects, and sendData reopens the databases.
            e.printStackTrace();
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    // Close Bluetooth //
    void closeBT() throws IOException {

        // In BLUETOOTH mode, sets stopWorker so a running reader loop ends, then closes the output
        // stream and the socket. Both databases are closed in every mode. Bluetooth errors are
        // logged and do not stop the database close.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {

            try {
                Log.d("BT","Device Closing Bluetooth Socket");
                Log.d("BT","SocketStatus: " + String.valueOf(mmSocket.isConnected()));
                stopWorker = true;
                // The stream is null when openBT never reached a connection.
                if (mmOutputStream != null) {
                    mmOutputStream.close();
                }
                mmSocket.close();
                Log.d("BT","SocketStatus: " + String.valueOf(mmSocket.isConnected()));
                Log.d("BT","Device Closed Bluetooth Socket");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Handles are closed even outside Bluetooth mode; sendData reopens them on the next print.
        if (posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }
    }


    public static String wrapString(String s, String deliminator, int length)
    {
        // Word-wraps s at single spaces, adding deliminator before a word when a running measure
        // plus the word exceeds length. After a break, lastdelimPos is set one past the new end,
        // so the measure starts after that first word. With length 10, the quick brown fox gives
        // the quick, then brown fox on the next line.
        String result = "";
        int lastdelimPos = 0;
        for (String token: s.split(" ", -1))
        {
            if (((result.length() - lastdelimPos) + token.length()) > length)
            {
                result += deliminator + token;
                lastdelimPos = result.length()+1;
            }
            else
            {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    public static String wrapString_Chinese_1(String s, String deliminator, int length) {
        // Like wrapString, but it measures in GB18030 bytes, breaks when the measure reaches
        // length rather than passing it, and logs each token. After a break, lastdelimPos is the
        // new result length plus the token's bytes. The result is trimmed.
        String result = "";
        int lastdelimPos = 0;
        int result_length2 = 0;

        int token_length = 0;
        int result_length = 0;

        for (String token : s.split(" ", -1)) {

            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                token_length = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] gb18030Bytes_result = result.getBytes("GB18030");
                result_length = gb18030Bytes_result.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("WrapString","Token = "  +  token + " Length:" + String.valueOf(token_length));
            if ((result_length - lastdelimPos + token_length) >= length) {


                result += deliminator + token;

                try {
                    byte[] gb18030Bytes_result2 = result.getBytes("GB18030");
                    result_length2 = gb18030Bytes_result2.length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                lastdelimPos = result_length2 + token_length;

                Log.d("WrapString","String now : " + result);
                Log.d("WrapString","If true, Last delimpos: " + String.valueOf(lastdelimPos));
            }
            else
            {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        return result.trim();
    }

    public static String wrapString_Chinese(String s, String deliminator, int length) {
        // Greedy wrap at spaces, measured in GB18030 bytes. A token joins the current row while
        // row bytes plus token bytes plus one for the space stay within length; otherwise the row
        // is flushed behind deliminator and the token starts a new row. Tokens longer than length
        // are never split.
        String row = "";
        String result = "";

        int token_length = 0;
        int row_length = 0;
        int result_length = 0;

        for (String token : s.split(" ", -1)) {

            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                token_length = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] gb18030Bytes_row = row.getBytes("GB18030");
                row_length = gb18030Bytes_row.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] gb18030Bytes_result = result.getBytes("GB18030");
                result_length = gb18030Bytes_result.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // With length 12, Fried Rice Special runs as follows. Fried gives 0+5+1=6, which fits,
            // so the row has 6 bytes. Rice gives 6+4+1=11, which fits, making the row 11. Special
            // gives 11+7+1=19, which does not fit, so the row is flushed and Special starts a new
            // one.
            if((row_length + token_length + 1) <= length){

                // The space is added even to an empty row; the final trim removes the leading one
                // on the first row.
                row = row + " " + token;
            }
            else {

                // If the very first token is too long, an empty row is flushed here. The leading
                // deliminator this leaves is removed by the final trim when it is whitespace, such
                // as a newline.
                result = result + deliminator + row;
                row = token;

            }
        }

        // result is still empty only when no row was ever flushed, that is, when everything fit on
        // one row.
        if(result.equals("")){
            result = row;
        }
        else {
            result = result + deliminator + row;
        }

        Log.d("WrapString","AfterWrap: " +  result);

        // trim also strips whitespace at both ends, such as the trailing newline on product names,
        // so callers get no empty last row.
        return result.trim();
    }

    public static String wrapString_Chinese2(String s, String deliminator, int length) {
        // Same scheme as wrapString but measured in GB18030 bytes. After a break, lastdelimPos is
        // the new byte length plus one, and the result is returned untrimmed.
        String result = "";
        int lastdelimPos = 0;
        int result_length2 = 0;

        int token_length = 0;
        int result_length = 0;

        for (String token : s.split(" ", -1)) {

            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                token_length = gb18030Bytes.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] gb18030Bytes_result = result.getBytes("GB18030");
                result_length = gb18030Bytes_result.length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if ((result_length - lastdelimPos + token_length) > length) {


                result += deliminator + token;

                try {
                    byte[] gb18030Bytes_result2 = result.getBytes("GB18030");
                    result_length2 = gb18030Bytes_result2.length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                lastdelimPos = result_length2 + 1;
            }
            else
            {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }


        return result;
    }

    // Special Functions //
    public static String padRight_Chinese(String s, int n) {

        // Pads with spaces to n columns, counting GB18030 bytes instead of chars, so a two-byte
        // character takes two columns. An asterisk plus one Chinese character is 3 bytes, so n of
        // 12 adds 9 spaces. Text of n bytes or more is returned unchanged and never cut.
        int text_length = 0 ;

        try {

            byte[] gb18030Bytes = s.getBytes("GB18030");
            text_length = gb18030Bytes.length;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = n - text_length;

        if (pad_n > 0) {

            // A new char array is filled with the null character, so replacing it with a space
            // yields exactly pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text;

    }

    /**
     * Left-aligns s in a field of n characters via the minus flag of %s; longer text is returned
     * whole. padRight of Qty with 5 gives Qty plus two spaces. Width counts chars rather than
     * bytes, so it lines up for ASCII labels and numbers.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-"+n+ "s", s);
    }

    /**
     * Right-aligns s in a field of n characters; padLeft of 12.50 with 7 gives two spaces then
     * 12.50. Longer text is not cut and pushes later columns right.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$"+n+ "s", s);
    }

}
