/*
 * Builds and prints a product sales report for a date range on a receipt printer, reached either
 * over Bluetooth or by buffering the bytes for a network sender. The constructor opens the two
 * SQLite databases, loads company, printer and active-user settings, and looks for a paired
 * Bluetooth device. print() then picks the transport and calls sendData(), which queries posted
 * invoices, groups products under their categories, and writes printer commands and padded columns
 * into mmOutputStream. Column widths come from the printer-size setting, and wrapped text is
 * measured in GB18030 bytes so wide characters line up. closeBT() closes the socket and both
 * databases, so they must be reopened before sendData() queries again.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the printer connection, both open databases and the settings read once in the constructor;
 * later print calls reuse all of them, so one instance can print repeated reports.
 */
public class print_product_report_bck_before_new_category {
    Context this_context;

    /**
     * Compared against "NETWORK" and "BLUETOOTH" throughout; any other value makes print(),
     * findBT(), openBT() and the printing in sendData() do nothing.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    /**
     * Printer code the constructor uses to look up the network printer's IP in t_printer.
     */
    String setting_network_printer_code = "";
    /**
     * Only the exact value "YES" adds the paper-cut sequence at the end of the report.
     */
    String setting_paper_cutting = "";
    /**
     * Starts as "80MM"; only "58MM" switches sendData() to the narrow layout, and any other value
     * gets the 80MM widths.
     */
    String setting_printer_size = "80MM";
    /**
     * Printed at the top of every report; the address below is printed one stored line at a time.
     */
    String setting_company_name;
    String setting_company_address;
    String setting_gst;
    int counter;
    /**
     * Number of blank lines written before the cut; 0 writes none, and network mode writes the run
     * twice.
     */
    int set_line_feed_before_cut = 0;
    /**
     * Printed under the timestamp only when the constructor found a non-empty name.
     */
    String active_user_full_name = "";
    String active_user_name = "";

    /**
     * Filled from t_printer.prt_ip; while it is still empty in network mode, the report is built
     * but never handed to the network sender.
     */
    String setting_network_printer_ip = "";
    /**
     * Set to "9100" whenever a printer row is found, and parsed with Integer.valueOf just before
     * sending.
     */
    String setting_network_printer_port = "";


    //android built in classes for bluetooth operations
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by openBT(); print() treats a null or unconnected socket as the signal to reconnect.
     */
    BluetoothSocket mmSocket;
    /**
     * The paired device whose name matched setting_printer_name in findBT(); openBT() opens its
     * socket.
     */
    BluetoothDevice mmDevice;

    //needed for communication to bluetooth device / network
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    /**
     * Runs the polling loop started by beginListenForData().
     */
    Thread workerThread;

    /**
     * Bytes of the message being received; readBufferPosition is the next free index and goes back
     * to 0 at each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Checked on every pass of the listener loop; closeBT() and a read error set it to end the
     * thread.
     */
    boolean stopWorker;

    // open this databases
    SQLiteDatabase posDB ;
    /**
     * Invoices are read from tranDB, while settings, printers, categories and products come from
     * posDB; closeBT() closes both.
     */
    SQLiteDatabase tranDB;

    /**
     * Date and time parts captured at the end of sendData() to build the "Printed on" stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    String this_time_stamp;

    /**
     * Reads the first row of t_setting and, from its printer code, the matching t_printer row,
     * then the first row of t_user_active; when a table is empty the fields keep their initial
     * values. findBT() runs last because it needs the mode and printer name loaded here.
     */
    public  print_product_report_bck_before_new_category(Context c){
        this_context = c;


        // Opening both databases here lets sendData() query them without opening anything itself.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        //get pre-settings of the program
        Cursor setting_c = posDB.rawQuery("select * from t_setting ",null);

        if (setting_c != null) {
            if  (setting_c.moveToFirst()) {

                setting_company_name = setting_c.getString(setting_c.getColumnIndex("set_company_name"));
                setting_company_address = setting_c.getString(setting_c.getColumnIndex("set_company_address"));

                setting_printer_selection_mode = setting_c.getString(setting_c.getColumnIndex("set_printer_mode_selection"));
                setting_printer_name = setting_c.getString(setting_c.getColumnIndex("set_printer_name"));
                setting_network_printer_code = setting_c.getString(setting_c.getColumnIndex("set_network_printer_code"));
                set_line_feed_before_cut = setting_c.getInt(setting_c.getColumnIndex("set_line_feed_before_cut"));
                setting_paper_cutting =  setting_c.getString(setting_c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = setting_c.getString(setting_c.getColumnIndex("set_printer_size"));
                setting_gst = setting_c.getString(setting_c.getColumnIndex("set_gst"));

                //get printer details
                Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ",new String[]{String.valueOf(setting_network_printer_code)});
                if (c3 != null) {
                    if (c3.moveToFirst()) {
                        setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                        // The port is fixed here rather than read from the printer row.
                        setting_network_printer_port = "9100";
                    }
                }
                c3.close();

            }
        }
        setting_c.close();


        //getActive_User
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ",null);
        if (cursor_active != null) {
            if  (cursor_active.moveToFirst()) {
                active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
        }
        cursor_active.close();


        // Only has an effect in Bluetooth mode; the socket itself is not opened here but on the
        // first print().
        findBT();  //find bluetooth printer (if any)
    }



    //main print public method
    public void print(String selected_start_date,String selected_end_date,String category_code,String sort_by){
        //network or bluetooth
        if (setting_printer_selection_mode.equals("NETWORK")){
            // In network mode sendData() builds the whole report in memory and hands it off, so no
            // connection state is checked first; an IOException is only logged.
            try {
                sendData(selected_start_date,selected_end_date,category_code,sort_by);
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

        // A live socket is reused; otherwise the old connection is torn down and reopened before
        // printing.
        if (setting_printer_selection_mode.equals("BLUETOOTH")){
            try{
                if(mmSocket != null && mmSocket.isConnected()){
                    Log.d("BT","Connected");
                    sendData(selected_start_date,selected_end_date,category_code,sort_by);
                }else{
                    Log.d("BT","Disconnected, re-connect");
                    // closeBT() also closes posDB and tranDB, which is why both are reopened on
                    // the next two lines; without them sendData() would run its queries against
                    // closed databases.
                    closeBT();
                    posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
                    tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
                    // openBT() logs its own errors instead of throwing, so sendData() still runs;
                    // if the connect failed it finds the socket unconnected and logs rather than
                    // prints.
                    openBT();
                    sendData(selected_start_date,selected_end_date,category_code,sort_by);
                }

            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

    }

    //This will find a bluetooth printer device
    void findBT() {

        // Picks the first bonded device whose name equals setting_printer_name; if none matches,
        // mmDevice keeps its previous value. Any exception, including one from a missing adapter,
        // is only logged.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {

            Log.d("BT", "Find BT");
            try {
                //Get the adapter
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
                        Log.d("BT", "Finding Device..." + device.getName().toString());
                        // The comparison is exact and case-sensitive, so the stored printer name
                        // must match the paired device's name character for character.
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

    //This will open bluetooth printer base on name
    void openBT() throws IOException {

        // Looks up the device's createRfcommSocket(int) method by reflection, calls it with the
        // argument 1, then blocks in connect(). Errors are logged, not thrown, so callers learn of
        // failure only through mmSocket being null or unconnected.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");
                //Standard SerialPortService ID
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                // Cleared first so a failed lookup leaves no socket from an earlier connection
                // behind.
                mmSocket = null;
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, Integer.valueOf(1));
                mmSocket.connect();
                Log.d("BT", "Connection Established");


                //stream used to send data to the bluetooth printer
                Log.d("BT", "Device Socket Established");
                // Only the output stream is taken; every byte of the report goes through
                // mmOutputStream.
                mmOutputStream = mmSocket.getOutputStream();

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //this will continuously listen to any response from the bluetooth device (printer)
    // and this will run in a thread.
    void beginListenForData() {
        // Starts a background thread that polls mmInputStream, gathers bytes into readBuffer until
        // a newline, turns each completed line into a US-ASCII string and resets the position. The
        // thread ends when interrupted, when stopWorker is set, or on an IOException.
        try {
            // Created on the calling thread, so work posted to it runs on that thread's looper
            // rather than on the worker.
            final Handler handler = new Handler();
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() lets the loop poll without blocking and read up to the
                            // number of bytes already waiting.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    //a newline ends one received message
                                    if (b == 10) {
                                        // Copies only the filled part: after receiving "OK" and
                                        // then a newline, readBufferPosition is 2 and a two-byte
                                        // string is made.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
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


    //This will send data to the printer in bytes
    void sendData(String selected_date_start,String selected_date_end,String category_code,String sort_by) throws IOException {
        // Writes the whole report in one pass: heading, date range, products grouped by category
        // with subtotals, a grand total, an addon summary, a timestamp, feed lines and an optional
        // cut. Every exception is caught here and leads to closeBT(), which also closes both
        // databases.
        try {
            String newline =  "\n";

            // GB18030 keeps ASCII one byte per character and encodes common Chinese characters in
            // two bytes; the padding and wrapping helpers count these bytes as printed columns.
            String charset = "GB18030";
            String bang = "!";

            // Default 80MM widths: the date lines use 15+27=42 columns and the three-column rows
            // 22+10+10=42, matching the 42-dash separator.
            int margin_1_left = 15;
            int margin_1_right = 27;

            int margin_3_left = 22;
            int margin_3_center = 10;
            int margin_3_right = 10;

            String separator_line = "------------------------------------------";

            Log.d("BT","Device Printing Started");

            boolean allow_print = false;

            // Bluetooth output goes straight to the socket stream opened by openBT(), so printing
            // is only allowed while that socket reports connected.
            if (setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket.isConnected()) {
                allow_print = true;
            }

            if (setting_printer_selection_mode.equals("NETWORK")) {
                allow_print = true;
                // Network output is collected in a fresh in-memory buffer on each call and sent
                // only at the end, so an earlier report's bytes are never mixed into this one.
                mmOutputStream = new ByteArrayOutputStream();
            }

            if (allow_print) {
                // The narrow layout shrinks every row to 32 columns: 15+17 for the date lines and
                // 17+7+8 for table rows, again equal to the separator length.
                if (setting_printer_size.equals("58MM")){
                    //for 58mm
                    margin_1_left = 15;
                    margin_1_right = 17;

                    margin_3_left = 17;
                    margin_3_center = 7;
                    margin_3_right = 8;

                    separator_line = "--------------------------------";

                }else{
                    //for 80mm
                    margin_1_left = 15;
                    margin_1_right = 27;

                    margin_3_left = 22;
                    margin_3_center = 10;
                    margin_3_right = 10;

                    separator_line = "------------------------------------------";
                }

                //print company name
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes(charset));
                mmOutputStream.write(1);

                //bold on
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(0x39);

                mmOutputStream.write(setting_company_name.getBytes(charset));

                //bold off
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(0);

                //start next line
                mmOutputStream.write(newline.getBytes(charset));
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes(charset));
                mmOutputStream.write(0);

                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes(charset));
                mmOutputStream.write(1);

                String company_address_string =  setting_company_address;
                // Each newline-separated part of the stored address is printed on its own line; an
                // address with no newline prints as one line.
                String[] address_array = company_address_string.split("\\n");
                for (int i=0;i< address_array.length ;i++){
                    mmOutputStream.write(address_array[i].getBytes(charset));
                    mmOutputStream.write(newline.getBytes(charset));
                }

                //start next line
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes(charset));
                mmOutputStream.write(0);

                mmOutputStream.write(newline.getBytes(charset));

                //title, bold on
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes(charset));
                mmOutputStream.write(1);

                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(0x39);

                mmOutputStream.write("Product Analysis Report".getBytes(charset));

                //bold off
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(0);

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));



                //Start of Header (Report date from to)
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes(charset));
                mmOutputStream.write(0);

                String padded_text = "";

                //header left
                padded_text = padRight("Report From", margin_1_left);
                mmOutputStream.write(padded_text.getBytes(charset));
                String value_text = ": " + selected_date_start;
                String value_text_padded = padRight(value_text, margin_1_right);
                mmOutputStream.write(value_text_padded.getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                padded_text = padRight("Date To", margin_1_left);
                mmOutputStream.write(padded_text.getBytes(charset));
                String value_text2 = ": " + selected_date_end;
                String value_text2_padded = padRight(value_text2, margin_1_right);
                mmOutputStream.write(value_text2_padded.getBytes(charset));


                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                //=================================================================

                //bold on
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(8);

                // Column headers use the same widths as the data rows: the label is left-aligned
                // in margin_3_left, and quantity and amount are right-aligned, so "Amount" gets 4
                // leading spaces in a width of 10.
                String header_1 = padRight("Product", margin_3_left);
                mmOutputStream.write(header_1.getBytes(charset));

                String header_2 = padLeft("Quantity", margin_3_center);
                mmOutputStream.write(header_2.getBytes(charset));

                String header_3 = padLeft("Amount", margin_3_right);
                mmOutputStream.write(header_3.getBytes(charset));

                //bold off
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(0);

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                //=================================================================
                Double sum_quantity = 0.0;
                Double sum_amount = 0.0;

                Double sub_sum_quantity = 0.0;
                Double sub_sum_amount = 0.0;

                // Maps a product code to the packed addon lines sold with it; LinkedHashMap keeps
                // the query's amount-descending order.
                Map<String,List<String>> addon_list_name  = new LinkedHashMap<String,List<String>>();

                // Maps a category code to the product codes that print under it; keys come from
                // t_category first, and product codes are added from the sales query afterwards.
                Map<String, List<String>> category_list = new LinkedHashMap<String,List<String>>();

                //Process Category
                Cursor c_category_list;
                // "ALL" selects every category; any other value restricts the report to that one
                // category code, leaving products of other categories out of the listing and the
                // totals.
                if (category_code.equals("ALL")){
                    c_category_list = posDB.rawQuery("select * from   t_category   order by ifnull(cat_sorting,'')  ; ",null);
                }else{
                    c_category_list = posDB.rawQuery("select * from   t_category  where cat_code = ? order by ifnull(cat_sorting,'')  ; ",new String[]{category_code});
                }

                // Keys are inserted in cat_sorting order, each with an empty list to be filled
                // from the sales data.
                if (c_category_list != null && c_category_list.getCount() > 0) {
                    c_category_list.moveToFirst();
                    if (c_category_list != null) {
                        do {
                            category_list.put(c_category_list.getString(c_category_list.getColumnIndex("cat_code")),new ArrayList<String>());
                        } while (c_category_list.moveToNext());
                    }
                }
                c_category_list.close();


                //Start-test category loop
                 for (Map.Entry<String,List<String>> entry : category_list.entrySet()) {
                    String key = entry.getKey();
                    Log.d("ProductReport","category: " + key);
                }
                // End-test category loop


                // Process product
                Map<String,report_row> mapData_report = new LinkedHashMap<String,report_row>();
                Cursor c_data;
                // Both queries total posted invoice items dated from the start to the end value
                // inclusive, subtracting each item's addon total so product amounts exclude
                // addons. Only the order differs (any sort_by other than "AMOUNT" orders by
                // quantity), and that order is kept within each category when printing.
                if (sort_by.equals("AMOUNT")){
                    c_data = tranDB.rawQuery("Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_product_name as product , ivi_product_code as product_code  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivi_product_code    order by total_before_gst desc  ; ",new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)});
                }else{
                    c_data = tranDB.rawQuery("Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_product_name as product , ivi_product_code as product_code  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivi_product_code    order by total_quantity desc  ; ",new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)});
                }

                if (c_data != null && c_data.getCount() > 0) {
                    c_data.moveToFirst();
                    if (c_data != null) {
                        do {
                            String product_code = c_data.getString(c_data.getColumnIndex("product_code"));
                            String product_name = c_data.getString(c_data.getColumnIndex("product"));
                            double  quantity = c_data.getDouble(c_data.getColumnIndex("total_quantity"));
                            // Rounds through a two-decimal string, so 12.3456 becomes "12.35" and
                            // then 12.35.
                            double  amount = Double.valueOf(String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_before_gst"))));

                            mapData_report.put(product_code,new report_row(product_name,quantity,amount));


                            //get category code
                            String this_category = "-";

                            // The sales query returns only the code, name and totals, so each
                            // product's category is looked up in posDB.
                            Cursor c_category = posDB.rawQuery("select * from t_product where pdt_code = ? ",new String[]{String.valueOf(c_data.getString(c_data.getColumnIndex("product_code")))});
                            if (c_category != null && c_category.moveToFirst()) {
                                this_category = c_category.getString(c_category.getColumnIndex("pdt_category_code"));
                            }
                            c_category.close();


                            //Start loop add to category
                            List<String> category_products = category_list.get(this_category);
                            if (category_products != null ){
                                category_products.add(c_data.getString(c_data.getColumnIndex("product_code")));
                                category_list.put(this_category, category_products);
                            }

                            //End Loop add to category

                        } while (c_data.moveToNext());
                    }
                }

                c_data.close();


                //Start-test category loop
                for (Map.Entry<String,List<String>> entry : category_list.entrySet()) {
                    String key = entry.getKey();
                    Log.d("ProductReport","2category: " + key);

                    List<String> temp = category_list.get(key);
                    for (String this_product : temp){
                        Log.d("ProductReport"," - " + this_product);
                    }
                }
                // End-test category loop

                // Process Addon
                Cursor c_data_addon = tranDB.rawQuery("select sum(ifnull(ivd_total_amount,0)) as total_amount,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as addon_name , ivi_product_code as product_code  from t_invoice_header , t_invoice_item ,  t_invoice_item_addon  where ivh_id = ivi_header_id  and ivi_id = ivd_ivi_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivi_product_code , addon_name   order by total_amount desc  ; ",new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)});

                if (c_data_addon != null && c_data_addon.getCount() > 0) {
                    c_data_addon.moveToFirst();
                    if (c_data_addon != null) {
                        do {
                            // The first addon for a product creates its list and later ones append
                            // to it. Each entry packs name, quantity and amount into one string
                            // joined by "<@>", which the printing loop splits back into three
                            // parts.
                            List<String> addon_list = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));
                            if (addon_list == null){
                                addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")),new ArrayList<String>());
                                List<String> new_addon_list = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));

                                String this_addon_print = "";
                                String addon_name = c_data_addon.getString(c_data_addon.getColumnIndex("addon_name"));
                                String addon_quantity = c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity"));
                                // roundTwoDecimals drops trailing zeros, so an amount of 2.5 is
                                // stored and later printed as "2.5", unlike product amounts, which
                                // are formatted with two decimals.
                                double addon_amount = roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount")));

                                this_addon_print = " > "+ addon_name + "<@>" + addon_quantity +  "<@>" + String.valueOf(addon_amount);
                                new_addon_list.add(this_addon_print);

                                addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")),new_addon_list);

                            }else{
                                String this_addon_print ="";

                                String addon_name = c_data_addon.getString(c_data_addon.getColumnIndex("addon_name"));
                                String addon_quantity = c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity"));
                                double addon_amount = roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount")));

                                this_addon_print = " > " + addon_name + "<@>" + addon_quantity +  "<@>" + String.valueOf(addon_amount);
                                addon_list.add(this_addon_print);

                                addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")),addon_list);

                            }


                        } while (c_data_addon.moveToNext());
                    }
                }

                c_data_addon.close();


                //Start-Test Addon
                for (Map.Entry<String,List<String>> entry : addon_list_name.entrySet()) {
                    String key = entry.getKey();
                    Log.d("ProductReportAddon","Addon: PDT =  " + key);

                    List<String> temp = addon_list_name.get(key);
                    for (String this_product : temp){
                        Log.d("ProductReportAddon"," - " + this_product);
                    }
                }
                // END-Test Addon

                // Process product PRINTING WITH CATEGORY
                Cursor c_category;
                // Runs the same category query again so categories print in cat_sorting order
                // under the same filter that built category_list.
                if (category_code.equals("ALL")){
                    c_category = posDB.rawQuery("select * from   t_category   order by ifnull(cat_sorting,'')  ; ",null);
                }else{
                    c_category = posDB.rawQuery("select * from   t_category  where cat_code = ? order by ifnull(cat_sorting,'')  ; ",new String[]{category_code});
                }

                if (c_category != null && c_category.getCount() > 0) {
                    c_category.moveToFirst();
                    if (c_category != null) {
                        do {
                            //Start category-based-loop that pick in ORDER of category_sorting (eg Drinks,hawker Branch,Main Course)
                            String cat_code = c_category.getString(c_category.getColumnIndex("cat_code"));

                            //products of this category, in report order
                            List<String> temp = category_list.get(cat_code);

                            // The header is written on the first product that has sales, so a
                            // category with no sold products prints neither a header nor a
                            // Sub-Total.
                            boolean show_category_header_once = false;
                            for (String this_product_code : temp) {

                                //Look for matching code
                                report_row this_report_row = mapData_report.get(this_product_code);

                                if (this_report_row != null) {

                                    if (!show_category_header_once){
                                        //Print Category header only once

                                        mmOutputStream.write(separator_line.getBytes(charset));
                                        //start next line
                                        mmOutputStream.write(newline.getBytes(charset));

                                        //bold on
                                        mmOutputStream.write(0x1b);
                                        mmOutputStream.write(bang.getBytes(charset));
                                        mmOutputStream.write(8);

                                        mmOutputStream.write(c_category.getString(c_category.getColumnIndex("cat_name")).getBytes(charset));

                                        //bold off
                                        mmOutputStream.write(0x1b);
                                        mmOutputStream.write(bang.getBytes(charset));
                                        mmOutputStream.write(0);

                                        //start next line
                                        mmOutputStream.write(newline.getBytes(charset));


                                        show_category_header_once = true;  //make next condition false

                                        sub_sum_quantity = 0.0;
                                        sub_sum_amount = 0.0;
                                    }

                                    //Wrap text
                                    String product_name_full = wrapString_Chinese(this_report_row.product_name, newline, margin_3_left);

                                    String[] product_array = product_name_full.split("\\n");
                                    for (int i = 0; i < product_array.length; i++) {
                                        String my_line = product_array[i];

                                        mmOutputStream.write(padRight_Chinese(my_line, margin_3_left).getBytes(charset));

                                        if (i == 0) {
                                            // Quantity is printed with no decimals, so 2.5 rounds
                                            // to "3", and the amount with two, so 12.35 prints as
                                            // "12.35".
                                            mmOutputStream.write(padLeft(String.format("%.0f", this_report_row.product_quantity), margin_3_center).getBytes(charset));
                                            mmOutputStream.write(padLeft(String.format("%.2f", (this_report_row.product_amount)), margin_3_right).getBytes(charset));

                                        }
                                        mmOutputStream.write(newline.getBytes(charset));
                                    }

                                    // The subtotal and the grand total both add the same rounded
                                    // amount that is shown on the row.
                                    sub_sum_quantity += this_report_row.product_quantity;
                                    sub_sum_amount += this_report_row.product_amount;

                                    sum_quantity += this_report_row.product_quantity;
                                    sum_amount += this_report_row.product_amount;

                                    // Addons are listed under their product but are not added to
                                    // either total; product amounts already have them subtracted
                                    // by the query.
                                    List<String> addon_list_data = addon_list_name.get(this_product_code);
                                    if (addon_list_data != null) {
                                        for (String this_addon_name : addon_list_data) {
                                            Log.d("ProductReportAddon"," - " + this_addon_name);

                                            // Splits the packed entry back into the " > "-prefixed
                                            // name, quantity and amount; quantity and amount are
                                            // printed as stored, right-aligned.
                                            String[] data_array = this_addon_name.split("<@>");
                                            String this_addon_name_1 = data_array[0];
                                            String this_addon_quantity = data_array[1];
                                            String this_addon_amount = data_array[2];

                                            String addon_name_full = wrapString_Chinese(this_addon_name_1, newline, margin_3_left);

                                            String[] addon_array = addon_name_full.split("\\n");

                                            for (int i=0;i<addon_array.length;i++){
                                                String a_line = addon_array[i];

                                                mmOutputStream.write(padRight_Chinese(a_line,margin_3_left).getBytes(charset));

                                                if (i == 0) {
                                                    mmOutputStream.write(padLeft(this_addon_quantity, margin_3_center).getBytes(charset));
                                                    mmOutputStream.write(padLeft(this_addon_amount, margin_3_right).getBytes(charset));
                                                }

                                                mmOutputStream.write(newline.getBytes(charset));
                                            }
                                        }
                                    }
                                }
                            }
                            // A Sub-Total is written only for a category that printed a header,
                            // using the same three columns as the product rows.
                            if (show_category_header_once) {
                                //Print sub-total
                                mmOutputStream.write(padRight_Chinese("Sub-Total", margin_3_left).getBytes(charset));
                                mmOutputStream.write(padLeft(String.format("%.0f", sub_sum_quantity), margin_3_center).getBytes(charset));
                                mmOutputStream.write(padLeft(String.format("%.2f", sub_sum_amount), margin_3_right).getBytes(charset));

                                //start next line
                                mmOutputStream.write(newline.getBytes(charset));

                            }

                        } while (c_category.moveToNext());
                        //End of category looping
                    }
                }

                c_category.close();
                //END process product PRINTING WITH CATEGORY


                mmOutputStream.write(separator_line.getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                // Grand total over every printed product; addon amounts are reported separately in
                // the next section.
                mmOutputStream.write(padRight("Total", margin_3_left).getBytes(charset));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.0f",sum_quantity)), margin_3_center).getBytes(charset));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f",sum_amount)), margin_3_right).getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                //======================================================

                mmOutputStream.write(separator_line.getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                //addon section title
                mmOutputStream.write(newline.getBytes(charset));
                // Two blank lines separate the product table from the addon table.
                mmOutputStream.write(newline.getBytes(charset));


                //bold on
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(8);

                String header_21 = padRight("Addon", margin_3_left);
                mmOutputStream.write(header_21.getBytes(charset));

                String header_22 = padLeft("Quantity", margin_3_center);
                mmOutputStream.write(header_22.getBytes(charset));

                String header_23 = padLeft("Amount", margin_3_right);
                mmOutputStream.write(header_23.getBytes(charset));

                //bold off
                mmOutputStream.write(0x1b);
                mmOutputStream.write(bang.getBytes(charset));
                mmOutputStream.write(0);

                //start next line
                mmOutputStream.write(newline.getBytes(charset));


                mmOutputStream.write(separator_line.getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                //GET DATA ADDON AGAIN
                Double sum_quantity2 = 0.0;
                Double sum_amount2 = 0.0;

                // Totals addons by name alone across all posted invoices in the range, joining
                // addon rows to headers directly; it is not filtered by category_code, so this
                // section can include addons of products left out above.
                Cursor c_addon = tranDB.rawQuery("Select sum(ivd_total_amount) as total_before_gst,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as product  from t_invoice_header , t_invoice_item_addon  where ivh_id = ivd_header_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivd_addon_name  order by total_before_gst desc  ; ",new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)});

                if (c_addon != null && c_addon.getCount() > 0) {
                    c_addon.moveToFirst();
                    if (c_addon != null) {
                        do {
                            String product_name_full = c_addon.getString(c_addon.getColumnIndex("product"));

                            String text2Wrap = product_name_full;
                            product_name_full   = wrapString_Chinese(text2Wrap,newline,margin_3_left);

                            String[] product_array = product_name_full.split("\\n");
                            for (int i = 0; i < product_array.length; i++) {
                                String my_line = product_array[i];

                                mmOutputStream.write(padRight_Chinese(my_line, margin_3_left).getBytes(charset));

                                if (i == 0) {
                                    mmOutputStream.write(padLeft(String.format("%.0f", c_addon.getFloat(c_addon.getColumnIndex("total_quantity"))), margin_3_center).getBytes(charset));
                                    mmOutputStream.write(padLeft(String.format("%.2f", (c_addon.getFloat(c_addon.getColumnIndex("total_before_gst")))), margin_3_right).getBytes(charset));
                                }
                                mmOutputStream.write(newline.getBytes(charset));
                            }

                            // Running totals for the addon section's own Total line.
                            sum_quantity2 += c_addon.getDouble(c_addon.getColumnIndex("total_quantity"));
                            sum_amount2 += c_addon.getDouble(c_addon.getColumnIndex("total_before_gst"));

                        } while (c_addon.moveToNext());
                    }
                }
                c_addon.close();


                mmOutputStream.write(separator_line.getBytes(charset));

                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                mmOutputStream.write(padRight("Total", margin_3_left).getBytes(charset));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.0f",sum_quantity2)), margin_3_center).getBytes(charset));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f",sum_amount2)), margin_3_right).getBytes(charset));


                //start next line
                mmOutputStream.write(newline.getBytes(charset));

                mmOutputStream.write(separator_line.getBytes(charset));

                mmOutputStream.write(newline.getBytes(charset));


                //ending
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(c.HOUR_OF_DAY);
                min = c.get(c.MINUTE);
                sec = c.get(c.SECOND);
                // Calendar.MONTH counts from 0, hence mon+1; every field is zero-padded to two
                // digits, so month index 0 prints "01", and the stamp ends with a trailing space.
                this_time_stamp = yr +"-"+ String.format("%02d",mon+1)+"-"+String.format("%02d",dy) + " ";
                this_time_stamp += String.format("%02d",hr+0) + ":"+ String.format("%02d",min+0) + ":" + String.format("%02d",sec) + " ";

                mmOutputStream.write(newline.getBytes(charset));

                mmOutputStream.write("Printed on: ".getBytes(charset));
                mmOutputStream.write(this_time_stamp.getBytes(charset));
                mmOutputStream.write(newline.getBytes(charset));

                if(!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes(charset));
                    mmOutputStream.write(newline.getBytes(charset));
                }

                String feed_line_text = "";
                //insert feed line
                for (int line_index=1;line_index <= set_line_feed_before_cut  ;line_index++){
                    feed_line_text = feed_line_text +newline;
                }
                mmOutputStream.write(feed_line_text.getBytes("UTF-8"));


                // Network mode writes the feed run a second time, so a setting of 3 feeds 6 lines
                // there.
                if (setting_printer_selection_mode.equals("NETWORK")) {
                    mmOutputStream.write(feed_line_text.getBytes("UTF-8"));
                }

                // The cut sequence is preceded by a 0 byte and written only when
                // setting_paper_cutting is exactly "YES".
                if (setting_paper_cutting.equals("YES")) {
                    //cut the paper
                    mmOutputStream.write(0);
                    mmOutputStream.write(0x1d);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(1);
                    mmOutputStream.write(0);
                }

                // Bluetooth bytes were written straight to the socket stream; flushing pushes out
                // anything still held. The network buffer needs no flush.
                if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                    mmOutputStream.flush();
                }

                // Decodes the buffered bytes back to text with the same charset (bytes below 0x80,
                // including the command bytes, map to the same characters in GB18030) and passes
                // that text, the IP and the parsed port to network_sender, then calls its
                // execute().
                if (setting_printer_selection_mode.equals("NETWORK") && !this.setting_network_printer_ip.equals("")) {
                    String setting_network_printer_ip = this.setting_network_printer_ip;
                    Integer setting_network_printer_port = Integer.valueOf(this.setting_network_printer_port);

                    //pass the buffered output as text to the network sender
                    String print_text = ((ByteArrayOutputStream) mmOutputStream).toString(charset);
                    String print_text_copy = new String(print_text);

                    network_sender MyNetworkSender = new network_sender(setting_network_printer_ip,setting_network_printer_port,print_text_copy);
                    MyNetworkSender.execute();

                }
                Log.d("BT","Device Printing Finished");

            } else {
                // Reached when Bluetooth mode has no connected socket, or when the mode is neither
                // value.
                Log.d("BT","Device isConnected = False");
            }
        }  catch (NullPointerException e) {
            // After any failure closeBT() has closed both databases; only the Bluetooth reconnect
            // path in print() reopens them.
            e.printStackTrace();
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    // Close the connection to bluetooth printer.
    void closeBT() throws IOException {

        // Stops the listener, then closes the output stream before the socket, logging any error.
        // The databases are closed in every mode, so no query can run on this instance until they
        // are reopened.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");
                Log.d("BT","SocketStatus: " + mmSocket.isConnected());

                stopWorker = true;
                mmOutputStream.close();
                mmSocket.close();
                Log.d("BT","SocketStatus: " + mmSocket.isConnected());
                Log.d("BT", "Device Closed Bluetooth Socket");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //always close database connection when closing bluetooth
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }



    /**
     * Left-aligns text in a field of width characters by appending spaces through a %-Ns format,
     * so ("Total", 22) gives "Total" followed by 17 spaces; longer text is returned whole, not
     * cut. Width is counted in chars, not bytes.
     */
    public static String padRight(String text, int width) {
      return String.format("%1$-"+width+"s", text);
    }

    /**
     * Right-aligns by prepending spaces, so ("12.35", 10) gives 5 spaces and then "12.35"; text at
     * or over the width comes back unchanged.
     */
    public static String padLeft(String text, int width) {
        return String.format("%1$"+width+"s", text);
    }

    //pad for chinese characters
    public static String padRight_Chinese(String text, int width) {
        int text_length;
        text_length = 0;
        try {
            byte[] utf8Bytes = text.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int pad_n = width - text_length;

        String padding_text = "";
        if (pad_n > 0) {
            // An array of pad_n NUL chars with each one replaced yields exactly pad_n spaces.
            padding_text=new String(new char[pad_n]).replace("\0", " ");
        }

        return text + padding_text;
    }





    public static  String wrapString(String text2wrap, String newline, int limit ){
        String result = "";
        int lastdelimPos = 0;
        for( String s : text2wrap.split(" ", -1)) {

            int wouldBe = result.length() - (lastdelimPos) + s.length();
            if (wouldBe > limit) {
                result += newline + s;
                lastdelimPos = result.length()+1;
            } else {
                result += (result.isEmpty() ? "" : " ") + s;
            }
        }
        return result;
    }

    /**
     * Puts space-separated words on the current line while its GB18030 byte length plus the next
     * word stays within limit, and otherwise starts a new line with that word. With limit 10,
     * "Iced Lemon Tea Large" gives "Iced" and then "Iced Lemon" (4+5=9). "Tea" would make 13, so
     * it starts a new line, and "Large" measures 3+5=8 and joins it: "Iced Lemon\nTea Large". A
     * single word longer than limit is never split.
     */
    public static  String wrapString_Chinese(String text2wrap, String newline, int limit ){
        String result = "";
        int lastdelimPos = 0;

        int s_length=0;
        int result_length=0;
        int result_length2=0;

        // The -1 limit keeps empty pieces, so doubled or trailing spaces become empty words that
        // still add a space.
        for( String s : text2wrap.split(" ", -1)) {

            try {
                byte[] utf8Bytes = s.getBytes("GB18030");
                s_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes2 = result.getBytes("GB18030");
                result_length = utf8Bytes2.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // lastdelimPos holds the byte count before the current line begins, so result_length
            // minus it is the current line's length.
            int wouldBe = result_length - (lastdelimPos) + s_length;
            if (wouldBe > limit) {
                result += newline + s;

                try {
                    byte[] utf8Bytes3 = result.getBytes("GB18030");
                    result_length2 = utf8Bytes3.length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // After a break the new line holds only s, so total bytes minus the bytes of s
                // gives where that line starts: "Iced Lemon\nTea" is 14 bytes, minus 3 gives 11.
                lastdelimPos = result_length2 - s_length;
            } else {
                result += (result.isEmpty() ? "" : " ") + s;
            }
        }
        return result;
    }

    /**
     * Rounds half-up to at most two decimals by formatting and parsing back: 3.456 gives "3.46",
     * and 2.5 stays "2.5". US symbols keep the decimal separator a dot, so Double.valueOf can
     * parse the result under any device locale.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * One aggregated product line, stored in mapData_report under its product code: the name, the
     * summed quantity and the amount already rounded to two decimals. As an inner class, each
     * instance belongs to an enclosing report object.
     */
    public class report_row  {
        public String product_name;
        public double product_quantity;
        public double product_amount;

        public report_row(String product_name, double product_quantity, double product_amount) {
            this.product_name = product_name;
            this.product_quantity = product_quantity;
            this.product_amount = product_amount;

        }
    }

}
