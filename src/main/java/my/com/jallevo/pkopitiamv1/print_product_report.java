/*
 * Prints a product sales analysis report on a receipt printer, reached either over Bluetooth or
 * through a raw network socket. The constructor loads company, printer and report settings and the
 * active user from the settings database, then looks up the paired Bluetooth device when that mode
 * is chosen. print() sends each request to sendData(), first reconnecting Bluetooth when its
 * socket is down. sendData() turns the chosen dates and the cut-off time into a datetime window
 * and queries posted invoices from the transaction database. It buffers the per-category product
 * lines, then streams header, lines, totals, an optional addon summary and a footer as GB18030
 * text mixed with ESC/POS control bytes. Static helpers pad and wrap columns by GB18030 byte count
 * so that two-byte characters line up; closeBT() closes the socket and both databases.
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
import java.math.RoundingMode;
import java.net.Socket;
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
 * One instance keeps its database handles, printer settings and Bluetooth connection for its whole
 * life, and the fields that sendData() fills stay set between calls.
 */
public class print_product_report {

    /**
     * Filled from the current clock only while the footer is printed, to build the "Printed on"
     * stamp.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /**
     * Hold the parsed start date parts first, then are overwritten with the values read back from
     * Calendar, where the month is zero-based.
     */
    private int start_year;
    private int start_month;
    private int start_day;
    private int start_hour;
    private int start_minute;
    private int start_second;
    /**
     * Same two-stage use as the start fields, but read back after 23:59:59 has been added to the
     * cut-off time.
     */
    private int end_year;
    private int end_month;
    private int end_day;
    private int end_hour;
    private int end_minute;
    private int end_second;

    /**
     * Expected as "HH:MM": sendData() reads hours from characters 0 to 2 and minutes from 3 to 5,
     * so "06:30" gives 6 and 30. A shorter value makes the substring call throw, which sendData's
     * catch swallows.
     */
    String set_cut_off_time = "00:00";
    Integer cut_off_hour = 0;
    Integer cut_off_min = 0;

    /**
     * Built as "yyyy-MM-dd HH:mm:ss " with a trailing space and compared as text against
     * created_date in every report query.
     */
    String report_selected_datetime_start = "";
    String report_selected_datetime_end = "";

    // Variable
    String setting_company_name ;
    String setting_company_address ;
    /**
     * Only "NETWORK" and "BLUETOOTH" lead to any action; with any other value print() does
     * nothing.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    /**
     * "YES" makes the footer end with a paper-cut command.
     */
    String setting_paper_cutting = "";
    String setting_gst;
    /**
     * "58MM" selects the narrow column widths in sendData(); any other value, this default
     * included, selects the wider layout.
     */
    String setting_printer_size = "80MM";

    /**
     * Number of newlines written before the cut; zero or a negative value adds none.
     */
    int set_line_feed_before_cut =0;
    String active_user_full_name = "";
    String active_user_name = "";

    /**
     * The IP comes from the t_printer row that matches the network printer code, and the port is
     * then fixed to 9100. An empty IP stops network printing in sendData().
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    // Selection Setting
    String set_product_report_sorting_column = "AMOUNT";
    String set_product_report_show_addon = "YES";
    String set_product_report_show_addon_with_product = "YES";

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Used only by beginListenForData() to gather incoming bytes until a newline arrives.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    String this_time_stamp;
    boolean stopWorker;

    /**
     * Settings load before findBT() because findBT() reads the mode and printer name. Both
     * databases stay open until closeBT() runs.
     */
    public print_product_report(Context context) {

        this_context = context;
        // Both databases are opened by name, and print() reopens them by the same names after a
        // Bluetooth reconnect.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db",this_context.MODE_PRIVATE,null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db",this_context.MODE_PRIVATE,null);

        // Only the first row of t_setting is read. An empty table leaves every field at its
        // declared default, which for the company name and address is null.
        Cursor c = posDB.rawQuery("select * from t_setting " , null);
        if (c!= null ) {
            if  (c.moveToFirst()) {
                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));

                setting_printer_selection_mode = c.getString(c.getColumnIndex("set_printer_mode_selection"));
                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_network_printer_code = c.getString(c.getColumnIndex("set_network_printer_code"));
                set_line_feed_before_cut = c.getInt(c.getColumnIndex("set_line_feed_before_cut"));

                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
                setting_gst = c.getString(c.getColumnIndex("set_gst"));
                set_cut_off_time = c.getString((c.getColumnIndex("set_cut_off_time")));

                set_product_report_sorting_column = c.getString((c.getColumnIndex("set_product_report_sorting_column")));
                set_product_report_show_addon= c.getString((c.getColumnIndex("set_product_report_show_addon")));
                set_product_report_show_addon_with_product= c.getString((c.getColumnIndex("set_product_report_show_addon_with_product")));

                // The printer lookup runs only when a settings row exists, and it binds the
                // printer code as an argument. When no row matches, the IP stays empty.
                Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  "
                        , new String[]{String.valueOf(setting_network_printer_code)});
                if (c3 != null && c3.moveToFirst()) {
                    setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                    setting_network_printer_port = "9100";
                }
                c3.close();
            }
        }
        c.close();

        // Only the first active-user row is read. An empty table leaves both names "", so the
        // footer skips the user line.
        Cursor c_active = posDB.rawQuery("select * from t_user_active     " , null);
        if (c_active!= null ) {
            if  (c_active.moveToFirst()) {
                active_user_full_name = c_active.getString(c_active.getColumnIndex("aur_full_name"));
                active_user_name = c_active.getString(c_active.getColumnIndex("aur_name"));
            }
        }
        c_active.close();
        findBT();
    }

    /**
     * Plain holder of one product's name, quantity and amount as public fields.
     */
    public class report_row {
        public String product_name;
        public double product_quantity;
        public double product_amount;

        public report_row(String product_name, double product_quantity, double product_amount) {
            this.product_name = product_name;
            this.product_quantity = product_quantity;
            this.product_amount = product_amount;
        }
    }

    /**
     * Dates must start with "yyyy-MM-dd", because sendData() cuts them at fixed positions. A
     * category_code of "ALL" disables the category filter, and a sort_by of "AMOUNT" orders by
     * amount while anything else orders by quantity. In network mode every call opens and closes
     * its own socket.
     */
    public  void print(String selected_start_date, String selected_end_date, String category_code , String sort_by) {
        if (setting_printer_selection_mode.equals("NETWORK")) {
            try {
                sendData(selected_start_date, selected_end_date, category_code, sort_by);
            } catch (IOException ex) {ex.printStackTrace();}
        }


        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                // A connected socket is reused as is. Otherwise the socket is closed and reopened,
                // and because closeBT() also closes both databases, they are reopened before the
                // report is queried.
                if (mmSocket.isConnected() == true){
                    Log.d("BT","Connected");
                    sendData(selected_start_date, selected_end_date,category_code, sort_by);}
                else {
                    Log.d("BT","Disconnected, re-connect");
                    closeBT();
                    openBT();
                    posDB = this_context.openOrCreateDatabase("pkopitiam_db",this_context.MODE_PRIVATE,null);
                    tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db",this_context.MODE_PRIVATE,null);
                    sendData(selected_start_date, selected_end_date,category_code, sort_by);
                }
            } catch (IOException ex) {ex.printStackTrace();
            } catch (Exception e) { e.printStackTrace();}
        }
    }

    /**
     * Runs only in Bluetooth mode. It keeps the first bonded device whose name equals
     * setting_printer_name exactly, case included. If none matches, mmDevice stays null and
     * openBT() fails inside its own catch. All exceptions here are printed and swallowed.
     */
    void findBT() {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT","Find BT");
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Log.d("BT","No Adapter");
                }

                // A disabled adapter is only logged, and the search of bonded devices still goes
                // on.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT","Bluetooth Not Enabled");

                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if(pairedDevices.size() > 0){
                    // The break keeps the first match, so two paired devices with the same name
                    // always resolve to whichever the set yields first.
                    for(BluetoothDevice device : pairedDevices) {
                        Log.d("BT","Finding Device..."+device.getName());

                        if(device.getName() != null && device.getName().equals(setting_printer_name)) {
                            mmDevice = device;
                            Log.d("BT","Device Selected");
                            break;
                        }
                    }
                }
                Log.d("BT","Device Found");

            }
            catch (NullPointerException e) {e.printStackTrace();
            } catch (Exception e) { e.printStackTrace();
            }
        }
    }

    /**
     * Gets an RFCOMM socket on channel 1 by calling the device's createRfcommSocket(int) through
     * reflection. It connects and keeps the socket's output stream for sendData(). Any failure is
     * printed and swallowed, leaving mmSocket null or unconnected for the caller to find.
     */
    void openBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT","Trying Connection");
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                BluetoothSocket tmp = null;
                // Cleared before the attempt, so a failure never leaves the previous socket in
                // mmSocket.
                mmSocket = null;

                Method createSocketMethod = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                tmp = (BluetoothSocket) createSocketMethod.invoke(mmDevice, 1);
                mmSocket = tmp;

                // connect() blocks until the link is up or throws; the output stream is taken only
                // after it succeeds.
                mmSocket.connect();
                Log.d("BT","Connection Established");
                Log.d("BT","Device Socket Established");
                mmOutputStream = mmSocket.getOutputStream();

            }
            catch (NullPointerException e) {e.printStackTrace();
            } catch (Exception e) { e.printStackTrace();
            }
        }
    }

    /**
     * Starts a background thread that polls mmInputStream and collects bytes in a 1024-byte
     * buffer. At each newline byte (10) it turns the collected bytes into an ASCII string and
     * clears the buffer. The loop ends when stopWorker is set by closeBT() or by a read
     * IOException. The Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() is checked first so that read() only fetches bytes
                            // already waiting and does not block the loop.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // On the delimiter the collected bytes up to
                                    // readBufferPosition are copied out and the position resets to
                                    // 0. The delimiter itself is never stored.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {}});
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch (IOException ex) {stopWorker = true;}
                    }
                }
            });
            workerThread.start();
        }
        catch (NullPointerException e) {e.printStackTrace();
        } catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * Runs in four stages: build the datetime window, query addons per product, buffer the product
     * lines by category, then open the output and write the whole report. Any exception is printed
     * and triggers closeBT(), which closes both databases in either mode. The network socket is
     * closed in finally.
     */
    void sendData(String selected_date_start, String selected_date_end , String category_code, String sort_by ) throws IOException {
        Socket socket = null;
        try {
            String date_separator = "-";
            Log.d("BT", "Device Printing Started");
            boolean allow_print = false;
            // Positions 0 to 4, 5 to 7 and 8 to 10 assume "yyyy-MM-dd". Anything longer, such as
            // an appended time, is ignored.
            start_year = Integer.valueOf((String) selected_date_start.subSequence(0, 4));
            start_month = Integer.valueOf((String) selected_date_start.subSequence(5, 7));
            start_day = Integer.valueOf((String) selected_date_start.subSequence(8, 10));

            cut_off_hour = Integer.valueOf((String) set_cut_off_time.subSequence(0, 2));
            cut_off_min = Integer.valueOf((String) set_cut_off_time.subSequence(3, 5));

            Calendar c_start = Calendar.getInstance();

            // Calendar months are zero-based, hence the -1. Seconds are forced to 0 so that the
            // window starts exactly at the cut-off minute.
            c_start.set(start_year, start_month -1, start_day, cut_off_hour, cut_off_min, 0);

            // Reading back through Calendar normalises out-of-range input, because Calendar is
            // lenient by default: day 31 in a 30-day month rolls to the 1st of the next month.
            start_year = c_start.get(Calendar.YEAR);
            start_month = c_start.get(Calendar.MONTH);
            start_day = c_start.get(Calendar.DAY_OF_MONTH);
            start_hour = c_start.get(Calendar.HOUR_OF_DAY);
            start_minute = c_start.get(Calendar.MINUTE);
            start_second = c_start.get(Calendar.SECOND);
            // The month is shifted back by +1 for display, and the "%02d" padding keeps the string
            // sortable as text against created_date.
            report_selected_datetime_start = start_year + "-" + String.format("%02d", (start_month + 1)) + "-" + String.format("%02d", (start_day)) + " ";
            report_selected_datetime_start = report_selected_datetime_start + String.format("%02d", (start_hour + 0)) + ":" + String.format("%02d", (start_minute + 0)) + ":" + String.format("%02d", (start_second)) + " ";

            end_year = Integer.valueOf((String) selected_date_end.subSequence(0, 4));
            end_month = Integer.valueOf((String) selected_date_end.subSequence(5, 7));
            end_day = Integer.valueOf((String) selected_date_end.subSequence(8, 10));

            Calendar c_end = Calendar.getInstance();

            // Adding 23:59:59 to the cut-off makes the window cover whole business days. A cut-off
            // of 00:00 ends at 23:59:59 on the end date, while 06:00 ends at 05:59:59 on the
            // following day.
            c_end.set(end_year, end_month -1, end_day , cut_off_hour, cut_off_min, 0);

            c_end.add(Calendar.HOUR,23);
            c_end.add(Calendar.MINUTE,59);
            c_end.add(Calendar.SECOND,59);

            end_year = c_end.get(Calendar.YEAR);
            end_month = c_end.get(Calendar.MONTH);
            end_day = c_end.get(Calendar.DAY_OF_MONTH);
            end_hour = c_end.get(Calendar.HOUR_OF_DAY);
            end_minute = c_end.get(Calendar.MINUTE);
            end_second = c_end.get(Calendar.SECOND);

            report_selected_datetime_end = end_year + "-" + String.format("%02d", (end_month + 1)) + "-" + String.format("%02d", (end_day)) + " ";
            report_selected_datetime_end = report_selected_datetime_end + String.format("%02d", (end_hour + 0)) + ":" + String.format("%02d", (end_minute + 0)) + ":" + String.format("%02d", (end_second)) + " ";

            int margin_1_left = 0;
            int margin_1_right = 0;
            int margin_3_left = 0;
            int margin_3_center = 0;
            int margin_3_right = 0;
            String separator_line = "";

            // Widths are in GB18030 bytes. On 58mm paper the three columns add up to 17+7+8=32 and
            // the two header columns to 15+17=32, both equal to the 32-dash separator. The wide
            // layout gives 22+10+10=42 and 15+27=42, matching its 42 dashes.
            if (setting_printer_size.equals("58MM")){
                margin_1_left = 15;
                margin_1_right = 17;
                margin_3_left = 17;
                margin_3_center = 7;
                margin_3_right = 8;
                separator_line = "--------------------------------";
            }
            else {
                margin_1_left = 15;
                margin_1_right = 27;
                margin_3_left = 22;
                margin_3_center = 10;
                margin_3_right = 10;
                separator_line = "------------------------------------------";
            }

            // The grand totals run over every printed product, while the sub-totals are reset at
            // each category change.
            double sum_quantity = 0;
            double sum_amount = 0;
            double sub_sum_quantity = 0;
            double sub_sum_amount = 0;
            String temp_category_code = null;

            // Maps each product code to its addon lines in the form " > name<@>quantity<@>amount".
            // LinkedHashMap keeps the query's descending-amount order within each product.
            Map<String, List<String>> addon_list_name = new LinkedHashMap<String, List<String>>();

            // Groups posted invoice addons in the window by product and addon name. It has no
            // category filter; products outside the chosen category simply never look up their
            // entry.
            String addon_sql = "select sum(ifnull(ivd_total_amount,0)) as total_amount,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as addon_name , ivi_product_code as product_code  from t_invoice_header a, t_invoice_item b,  t_invoice_item_addon c  where ivh_id = ivi_header_id  and ivi_id = ivd_ivi_id  and ivh_status  = 'POSTED'  and a.created_date >= '" + report_selected_datetime_start + "'  and a.created_date <= '" + report_selected_datetime_end + "'  group by ivi_product_code , addon_name   order by total_amount desc  ; ";
            Cursor c_data_addon =tranDB.rawQuery(addon_sql,null);
            // getCount() > 0 guards the do-while, which would otherwise read from a cursor with no
            // first row.
            if (c_data_addon != null && c_data_addon.getCount() > 0) {
                c_data_addon.moveToFirst();
                if (c_data_addon!= null) {
                    do {
                        // The first addon seen for a product creates its list, and later ones
                        // append to it. Quantity is stored as the cursor's text, and the amount is
                        // rounded half-up to two decimals, so 3.456 becomes 3.46.
                        List<String> value = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));
                        if (value == null) {
                            addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), new ArrayList<String>());
                            List<String> value2 = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));
                            value2.add(" > " + c_data_addon.getString(c_data_addon.getColumnIndex("addon_name")) + "<@>" + c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity")) + "<@>" + String.valueOf(roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount")))));
                            addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), value2 );
                        } else {
                            value.add(" > " + c_data_addon.getString(c_data_addon.getColumnIndex("addon_name")) + "<@>" + c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity")) + "<@>" + String.valueOf(roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount")))));
                            addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), value);
                        }
                    }
                    while (c_data_addon.moveToNext());
                }
            }
            c_data_addon.close();

            // Only writes the collected addon map to the log; nothing here changes the printed
            // output.
            for (Map.Entry<String, List<String>> entry : addon_list_name.entrySet()) {
                String this_product_code = entry.getKey();
                Log.d("ProductReportAddon", "Addon: PDT =  " + this_product_code);
                List<String> addon_list_data = addon_list_name.get(this_product_code);
                for (String this_addon_name : addon_list_data) {
                    Log.d("ProductReportAddon", " - " + this_addon_name);
                }
            }

            // Amount per item is the before-GST total minus its addon total, so addon value
            // appears only in the addon lines. A null category code becomes '', which keeps the
            // group-change test below from comparing against null.
            String sql_string = "select sum(ifnull(ivi_total_before_gst,0)-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ifnull(ivi_quantity,0)) as total_quantity ,  ifnull(ivi_category_code,'') as category_code,  ivi_category_name as category , ivi_product_name as product , ivi_product_code as product_code  from t_invoice_header a, t_invoice_item b  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and a.created_date >= '" + report_selected_datetime_start + "'  and a.created_date <= '"+ report_selected_datetime_end + "'   ";
            String[] sql_args = null;
            // Only this filter uses a bound argument; for "ALL", sql_args stays null and the query
            // has no placeholders.
            if (!category_code.equals("ALL")) {
                sql_string = sql_string + " and ivi_category_code = ? ";
                sql_args = new String[]{category_code};
            }
            // Ordering by category first keeps each category's rows together, which the
            // single-pass sub-total logic below depends on.
            sql_string = sql_string + " group by ivi_category_code, ivi_product_code  ";
            if (sort_by.equals("AMOUNT")) {
                sql_string = sql_string + " order by ivi_category_code, total_before_gst desc  ; ";
            }
            else {
                sql_string = sql_string + " order by ivi_category_code,  total_quantity desc  ; ";
            }
            Cursor c_data =tranDB.rawQuery(sql_string,sql_args);
            // Every report line is buffered as encoded bytes before any connection is opened, so
            // that all queries finish first. The list is later written in order, element by
            // element.
            List<byte[]> print_row_list = new ArrayList<byte[]>();

            if (c_data != null && c_data.getCount() > 0) {
                c_data.moveToFirst();
                if (c_data!= null) {
                    do {
                        Log.d("PrintList", "here");
                        // A new group starts whenever the category code differs from the previous
                        // row's. The previous group's sub-total is written before the new header.
                        // The first group gets none because temp_category_code starts null.
                        // category_code is never null here, since the query maps null to an empty
                        // string.
                        if (!c_data.getString(c_data.getColumnIndex("category_code")).equals(temp_category_code)){
                            if (temp_category_code != null) {
                                // Closes the previous category with its quantity as a whole number
                                // and its amount to two decimals, in the same three column widths
                                // as product rows.
                                print_row_list.add( padRight_Chinese("Sub-Total", margin_3_left).getBytes("GB18030"));
                                print_row_list.add( padLeft(String.format("%.0f",sub_sum_quantity) , margin_3_center).getBytes("GB18030"));
                                print_row_list.add( padLeft(String.format("%.2f",sub_sum_amount) , margin_3_right).getBytes("GB18030"));
                                print_row_list.add( "\n".getBytes("GB18030"));
                            }

                            print_row_list.add(separator_line.getBytes("GB18030") );
                            print_row_list.add("\n".getBytes("GB18030") );

                            // ESC ! sets the print mode: the category heading is written in mode 8
                            // and mode 0 restores normal print before the newline.
                            byte [] size_esc = {0x1B};
                            byte [] size_08 = {0x08};
                            byte [] size_00 = {0x00};
                            print_row_list.add( size_esc);
                            print_row_list.add( "!".getBytes("GB18030"));
                            print_row_list.add(size_08);
                            print_row_list.add(( c_data.getString(c_data.getColumnIndex("category_code")) + " " + c_data.getString(c_data.getColumnIndex("category"))).getBytes("GB18030"));
                            print_row_list.add( size_esc);
                            print_row_list.add( "!".getBytes("GB18030"));
                            print_row_list.add(size_00);

                            print_row_list.add( "\n".getBytes("GB18030") );
                            // The counters reset only after the heading, so each sub-total covers
                            // just the rows of its own category.
                            sub_sum_quantity = 0;
                            sub_sum_amount = 0;
                        }

                        // The name wraps at the first column's width. Quantity and amount appear
                        // only on the first line, and continuation lines are padded alone so that
                        // the columns stay aligned.
                        String[] product_array = wrapString_Chinese_v2(c_data.getString(c_data.getColumnIndex("product")), "\n", (margin_3_left), (margin_3_left)).split("\\n");
                        for (int i = 0; i < product_array.length; i++) {
                            print_row_list.add(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));
                            if (i == 0) {
                                print_row_list.add( padLeft(String.format("%.0f",c_data.getDouble(c_data.getColumnIndex("total_quantity"))) , margin_3_center).getBytes("GB18030"));
                                print_row_list.add( padLeft(String.format("%.2f",c_data.getDouble(c_data.getColumnIndex("total_before_gst"))) , margin_3_right).getBytes("GB18030"));
                            }
                            print_row_list.add("\n".getBytes("GB18030"));
                        }

                        // Each row feeds both the category sub-total and the grand total with the
                        // same values that were printed for it.
                        sub_sum_quantity = sub_sum_quantity + c_data.getDouble(c_data.getColumnIndex("total_quantity"));
                        sub_sum_amount = sub_sum_amount +  c_data.getDouble(c_data.getColumnIndex("total_before_gst"));
                        sum_quantity = sum_quantity + c_data.getDouble(c_data.getColumnIndex("total_quantity"));
                        sum_amount = sum_amount +  c_data.getDouble(c_data.getColumnIndex("total_before_gst"));

                        //Addon
                        if (set_product_report_show_addon_with_product.equals("YES")) {
                            List<String> addon_list_data = addon_list_name.get(c_data.getString(c_data.getColumnIndex("product_code")));
                            if (addon_list_data != null) {
                                for (String this_addon_name : addon_list_data) {
                                    Log.d("ProductReportAddon", " - " + this_addon_name);
                                    // Splitting on "<@>" recovers the name, quantity and amount
                                    // stored above. The quantity prints as the raw cursor text and
                                    // the amount as the rounded double's text, not through the
                                    // "%.2f" used for products.
                                    String[] separated = this_addon_name.split("<@>");
                                    String addon_name = separated[0];
                                    String this_addon_quantity = separated[1];
                                    String addon_amount = separated[2];

                                    String addon_name_full = wrapString_Chinese_v2(addon_name, "\n", (margin_3_left), (margin_3_left));
                                    String wrapped_addon_name = addon_name_full;
                                    String[] words = wrapped_addon_name.split("\\n");
                                    for (int i = 0; i < words.length; i++) {
                                        print_row_list.add(padRight_Chinese(words[i], margin_3_left).getBytes("GB18030"));
                                        if (i == 0) {
                                            print_row_list.add(padLeft(this_addon_quantity, margin_3_center).getBytes("GB18030"));
                                            print_row_list.add(padLeft(addon_amount, margin_3_right).getBytes("GB18030"));
                                        }
                                        print_row_list.add("\n".getBytes("GB18030"));
                                    }
                                }

                            }
                        }

                        // Remembered so that the next row's comparison detects the category
                        // change.
                        temp_category_code = c_data.getString(c_data.getColumnIndex("category_code"));
                    }
                    while (c_data.moveToNext());
                }
            }
            c_data.close();
            // temp_category_code is non-null only if at least one row was printed, so an empty
            // result gets no trailing sub-total.
            if (temp_category_code != null) {
                print_row_list.add( padRight_Chinese("Sub-Total", margin_3_left).getBytes("GB18030"));
                print_row_list.add( padLeft(String.format("%.0f",sub_sum_quantity) , margin_3_center).getBytes("GB18030"));
                print_row_list.add( padLeft(String.format("%.2f",sub_sum_amount) , margin_3_right).getBytes("GB18030"));
                print_row_list.add( "\n".getBytes("GB18030"));
            }

            // Printing goes ahead only over a connected Bluetooth socket or a configured network
            // IP. In network mode a fresh socket to the IP and port is opened, and its stream
            // replaces mmOutputStream. The 5-second timeout applies to reads.
            if (this.setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket.isConnected() ) {
                allow_print = true;
            }
            if (this.setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                socket = new Socket(this.setting_network_printer_ip, Integer.valueOf(this.setting_network_printer_port));
                socket.setSoTimeout(5000);
                mmOutputStream = socket.getOutputStream();
                allow_print = true;
            }

            if ( allow_print) {

                // ESC a sets justification under ESC/POS: 1 centres and 0 returns to left
                // alignment. The company name is printed centred in a print mode chosen by ESC !,
                // and 0 then restores normal print.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(57);
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);

                // The address may hold several lines; each one is printed centred on its own row.
                String[] address_array = setting_company_address.split("\\n");
                for(int i=0; i<address_array.length; i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(57);
                mmOutputStream.write("Product Analysis Report".getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);

                // Two label and value columns whose widths add up to the paper width set above.
                mmOutputStream.write( padRight("Date From", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write( padRight(": "+ report_selected_datetime_start, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write( padRight("Date To", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write( padRight(": "+ report_selected_datetime_end, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The column header uses the same print mode as the category headings, and ESC ! 0
                // resets the mode before its newline.
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(8);

                mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amount", margin_3_right).getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The buffered category and product lines, sub-totals and addon lines are sent
                // here in the order they were built.
                for (byte[] this_print_line: print_row_list) {
                    mmOutputStream.write(this_print_line);
                }

                mmOutputStream.write(separator_line.getBytes("GB18030") );
                mmOutputStream.write("\n".getBytes("GB18030") );

                // The grand total repeats the sub-total format: quantity as a whole number, amount
                // to two decimals.
                mmOutputStream.write( padRight("Total", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write( padLeft(String.valueOf(String.format("%.0f" , sum_quantity)), margin_3_center).getBytes("GB18030"));
                mmOutputStream.write( padLeft(String.valueOf(String.format("%.2f" , sum_amount)), margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030") );

                mmOutputStream.write(separator_line.getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030"));
                mmOutputStream.write( "\n".getBytes("GB18030"));
                mmOutputStream.write( "\n".getBytes("GB18030"));

                // The summary groups by addon name alone across all products, leaves out items
                // with status REJECTED, and ignores the category filter. It streams straight to
                // the printer, ordered by the stored sorting setting.
                if (set_product_report_show_addon.equals("YES")) {
                    mmOutputStream.write(27);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(8);

                    mmOutputStream.write(padRight("Addon", margin_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amount", margin_3_right).getBytes("GB18030"));

                    mmOutputStream.write(27);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0);
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    double sum_quantity2 = 0;
                    double sum_amount2 = 0;
                    String sql_string_addon = "Select sum(ivd_total_amount) as total_before_gst,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as product  from t_invoice_header a , t_invoice_item_addon b , t_invoice_item c  where ivh_id = ivd_header_id  and ivi_id = ivd_ivi_id  and ivh_status  = 'POSTED'  and not ivi_status  = 'REJECTED'  and a.created_date >= '" + report_selected_datetime_start + "'  and a.created_date <= '"+ report_selected_datetime_end + "'   ";
                    sql_string_addon = sql_string_addon + " group by ivd_addon_name    ";
                    if (set_product_report_sorting_column.equals("AMOUNT")) { sql_string_addon = sql_string_addon + " order by total_before_gst desc ; ";
                    }
                    else {
                        sql_string_addon = sql_string_addon + " order by total_quantity desc  ; ";
                    }
                    Cursor c_addon =tranDB.rawQuery(sql_string_addon,null);
                    if (c_addon != null && c_addon.getCount() > 0) {
                        c_addon.moveToFirst();
                        if (c_addon!= null) {
                            do {
                                // Wrapped and laid out exactly like product rows: values on the
                                // first line only, with continuation lines padded alone.
                                String[] product_array = wrapString_Chinese_v2(c_addon.getString(c_addon.getColumnIndex("product")), "\n", (margin_3_left), (margin_3_left)).split("\\n");
                                for (int i = 0; i < product_array.length; i++) {
                                    mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));
                                    if (i == 0) {
                                        mmOutputStream.write( padLeft(String.format("%.0f",c_addon.getFloat(c_addon.getColumnIndex("total_quantity"))) , margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write( padLeft(String.format("%.2f",c_addon.getFloat(c_addon.getColumnIndex("total_before_gst"))) , margin_3_right).getBytes("GB18030"));
                                    }
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }

                                // The summary totals are kept apart from the product totals, so
                                // neither total counts the other section.
                                sum_quantity2 = sum_quantity2 + c_addon.getDouble(c_addon.getColumnIndex("total_quantity"));
                                sum_amount2 = sum_amount2 + c_addon.getDouble(c_addon.getColumnIndex("total_before_gst"));
                            }
                            while (c_addon.moveToNext());
                        }
                    }
                    c_addon.close();

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Total", margin_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.valueOf(String.format("%.0f" , sum_quantity2)), margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f" , sum_amount2)), margin_3_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // The stamp uses the current time in the same layout as the window strings, with a
                // trailing space.
                Calendar now_calendar = Calendar.getInstance();
                year = now_calendar.get(Calendar.YEAR);
                month = now_calendar.get(Calendar.MONTH);
                day = now_calendar.get(Calendar.DAY_OF_MONTH);
                hour = now_calendar.get(Calendar.HOUR_OF_DAY);
                minute = now_calendar.get(Calendar.MINUTE);
                second = now_calendar.get(Calendar.SECOND);

                this_time_stamp = year + date_separator + String.format("%02d", (month + 1)) + date_separator + String.format("%02d", (day)) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", (hour + 0)) + ":" + String.format("%02d", (minute + 0)) + ":" + String.format("%02d", (second)) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The user line is printed only when an active user was found in the constructor.
                if (!active_user_full_name.equals("")){
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n" .getBytes("GB18030"));}

                String msg = "";
                // Builds one newline for each configured feed; UTF-8 gives the same single byte
                // for "\n" as GB18030.
                for (int lf = 1; lf <= set_line_feed_before_cut; lf++) {
                    msg = msg + "\n" ;
                }

                mmOutputStream.write(msg.getBytes("UTF-8"));

                if (this.setting_printer_selection_mode.equals("NETWORK")){
                }

                // The bytes written here end with the GS V command that asks the printer to cut
                // the paper.
                if (this.setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }

                // Bluetooth is only flushed, so the same socket stays open for the next print()
                // call.
                if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {
                    mmOutputStream.flush();
                }

                // The network stream and socket close after each report. The finally block closes
                // the socket again, and closing an already closed socket has no effect.
                if (this.setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                    mmOutputStream.flush();
                    mmOutputStream.close();
                    socket.close();
                }

                Log.d("BT", "Device Printing Finished");
            }
            else {
                Log.d("BT", "Device isConnected = False" );
            }
        }
        catch (NullPointerException e) {e.printStackTrace();closeBT();
        } catch (Exception e) { e.printStackTrace();closeBT();
        } finally {
            // Closes the network socket on every exit path, including exceptions raised before the
            // report was written.
            if (socket != null) { socket.close(); }
        }
    }

    /**
     * Setting stopWorker ends the listener thread's loop. The stream and socket are closed only in
     * Bluetooth mode, but both databases close in every mode, so they must be reopened before
     * another report is queried.
     */
    void closeBT() throws IOException {
        if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT","Device Closing Bluetooth Socket");
                Log.d("BT","SocketStatus: "+mmSocket.isConnected());
                stopWorker = true;
                if (mmOutputStream != null) {
                    mmOutputStream.close();
                }
                mmSocket.close();
                Log.d("BT","SocketStatus: "+mmSocket.isConnected());
                Log.d("BT","Device Closed Bluetooth Socket");
            }
            catch (NullPointerException e) {e.printStackTrace();
            } catch (Exception e) { e.printStackTrace();
            }
        }
        if (posDB.isOpen()) {posDB.close();}
        if (tranDB.isOpen()) {tranDB.close();}
    }

    /**
     * Left-justifies s in n characters, so padRight("Total", 22) adds 17 spaces. A longer string
     * is returned whole, without cutting it.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }
    /**
     * Right-justifies s in n characters, so padLeft("12.50", 10) gives five spaces and then
     * "12.50". Longer strings are returned unchanged.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Same computation as padRight_Chinese: pads by GB18030 byte count rather than by character
     * count.
     */
    public static String padRight_Chinese2(String s, int n) {
        int length = 0;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            length = gb18030Bytes.length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String padding_text = "";
        int pad_n = (n - length);
        if (pad_n > 0 ) {
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return s + padding_text;
    }

    /**
     * GB18030 uses one byte for ASCII and two for common CJK characters, so the byte count serves
     * as the printed width. Two CJK characters make 4 bytes, and padding them to 22 adds 18
     * spaces. When the bytes already reach n, no padding is added and nothing is cut.
     */
    public static String padRight_Chinese(String s, int n) {
        int length = 0;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            length = gb18030Bytes.length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String padding_text = "";
        int pad_n = (n - length);
        if (pad_n > 0 ) {
            // A char array of pad_n zero characters becomes pad_n spaces once each "\0" is
            // replaced.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return s + padding_text;
    }

    /**
     * Splits on single spaces and puts the deliminator before any token that would push the
     * current line past w characters. For "aaa bbb ccc" with w = 8, the length is 7 + 3 = 10 > 8,
     * so "ccc" starts a new line.
     */
    public static String wrapString(String s, String deliminator, int w) {
        String result = "";
        int lastdelimPos = 0;
        for(String token : s.split(" ", -1)) {
            if (result.length() - lastdelimPos + token.length() > w) {
                result += deliminator + token;
                lastdelimPos = result.length() + 1;
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Measures by GB18030 bytes. It splits first on existing newlines, then on spaces, and uses w
     * for the first line and w2 after it. With w = 10, "Nasi Lemak Special" gives 0+4+1=5 to keep
     * "Nasi", 5+5+1=11 to break before "Lemak" and 5+7+1=13 to break before "Special", then trims
     * to "Nasi\nLemak\nSpecial".
     */
    public static String wrapString_Chinese_v2(String s, String deliminator, int w, int w2) {
        Log.d("TestWrap","Start");
        String result = "";
        String sentence = "";
        int length = 0;
        int length2 = 0;
        int length3 = 0;
        int length4 = 0;
        int line = 1;
        // The -1 limit keeps empty pieces, so consecutive newlines or spaces still produce their
        // own segments.
        for(String sentence2 : s.split("\n", -1)) {
            sentence = "";
            for(String token : sentence2.split(" ", -1)) {
                try {
                    byte[] gb18030Bytes = token.getBytes("GB18030");
                    length3 = gb18030Bytes.length;
                }
                catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                try {
                    byte[] gb18030Bytes2 = sentence.getBytes("GB18030");
                    length4 = gb18030Bytes2.length;
                }
                catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                if (line > 1) { w = w2;}
                // The +1 leaves room for the space added before the token, which also makes
                // sentence start with a space that the final trim() removes from the first line.
                if (length4  + length3 + 1 <= w) {
                    sentence += " " + token;
                } else {
                    // An empty sentence means nothing is waiting to be flushed, so no empty line
                    // is emitted before the token.
                    if (sentence.equals("")  ) {
                        // skip
                    }
                    else {
                        result += deliminator + sentence;
                        line = line + 1;
                        if (line > 1) { w = w2;}
                    }

                    // A token that fits within w starts the next line by itself, without a leading
                    // space.
                    if (  length3  <= w) {
                        sentence = token;
                    }
                    else {
                        // Word too long for one line: break it character by character
                        sentence = "";
                        // A word wider than w is split into chunks whose byte count stays below w
                        // because of the +1. With w = 22, a 30-character ASCII word gives a
                        // 21-character line, and the remaining 9 characters stay in sentence for
                        // the tokens that follow.
                        for (int i = 0; i < token.length(); i++) {
                            String token2 = Character.toString(token.charAt(i));
                            try {
                                byte[] gb18030Bytes = token2.getBytes("GB18030");
                                length = gb18030Bytes.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                byte[] gb18030Bytes2 = sentence.getBytes("GB18030");
                                length2 = gb18030Bytes2.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            Log.d("TestWrap 2", token2 + "(" + String.valueOf(length) + ")");


                            if (line > 1) {
                                w = w2;
                            }
                            if (length2 + length + 1 <= w) {
                                sentence += token2;
                            } else {
                                // The first chunk of all output has no deliminator before it;
                                // every later chunk is added after one.
                                if (result.equals("")) {
                                    result = sentence;
                                    line = line + 1;
                                }
                                else {
                                    result += deliminator + sentence;
                                    line = line + 1;
                                }
                                sentence = token2;
                            }
                        }
                    }
                }
            }
            // Whatever remains in sentence closes this newline-separated segment, so each input
            // line ends at least one output line.
            if (result.equals("")   ) {result = sentence;}
            else {result += deliminator + sentence;}
        }

        // If wrapping produced nothing, the input is returned as it came, before the trim.
        if (result.equals("") ) { result = s; }
        Log.d("WrapString", "AfterWrap: " + result );
        return result.trim();
    }

    /**
     * A byte-counting version of wrapString that breaks when the line would reach w, not only
     * exceed it. For "ab cd" with w = 4, the length is 2 + 2 = 4 ≥ 4, so the output is "ab\ncd".
     * The result is trimmed.
     */
    public static String wrapString_Chinese(String s, String deliminator, int w) {
        String result = "";
        int lastdelimPos = 0;
        int length = 0;
        int length2 = 0;
        int length3 = 0;
        for(String token : s.split(" ", -1)) {

            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                length = gb18030Bytes.length;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes2 = result.getBytes("GB18030");
                length2 = gb18030Bytes2.length ;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.d("WrapString", "Token = " + token + " Length:" + String.valueOf(length));

            // lastdelimPos marks where the current line is taken to start in bytes, and it is
            // reset after each break.
            if ((length2 - lastdelimPos + length >= w) ) {
                result += deliminator + token;
                try {
                    byte[] gb18030Bytes = result.getBytes("GB18030");
                    length3= gb18030Bytes.length;
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                lastdelimPos = length3 + length ;

                Log.d("WrapString", "String now : " + result );
                Log.d("WrapString", "If true, Last delimpos: " + String.valueOf(lastdelimPos ));

            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        return result.trim();
    }

    /**
     * Same as wrapString_Chinese but breaks only when the line exceeds w, and returns the result
     * untrimmed. With w = 4, "ab cd" gives 4 > 4 as false, so the two tokens stay on one line.
     */
    public static String wrapString_Chinese2(String s, String deliminator, int w) {
        String result = "";
        int lastdelimPos = 0;
        int length = 0;
        int length2 = 0;
        int length3 = 0;
        for(String token : s.split(" ", -1)) {

            try {
                byte[] gb18030Bytes = token.getBytes("GB18030");
                length = gb18030Bytes.length;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                byte[] gb18030Bytes2 = result.getBytes("GB18030");
                length2 = gb18030Bytes2.length;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (length2 - lastdelimPos + length > w) {
                result += deliminator + token;
                try {
                    byte[] gb18030Bytes = result.getBytes("GB18030");
                    length3= gb18030Bytes.length;
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                lastdelimPos = length3 + 1 ;
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Formats with pattern "#.##" and HALF_UP, then parses the text back, so 3.456 becomes 3.46
     * and 2.5 stays 2.5 with no trailing zero. The US symbols force a dot as the decimal
     * separator, which Double.valueOf needs whatever the device locale is.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }
}
