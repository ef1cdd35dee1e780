/*
 * Prints a sales summary for a chosen date range on a receipt printer, either through a paired
 * Bluetooth device or through a network printer. The constructor reads printer, company and
 * active-user settings from the settings database and looks up the bonded Bluetooth device. print
 * chooses the path by printer mode and calls sendData. sendData turns the two dates into a window
 * aligned to the business cut-off time, queries the transaction database, and writes ESC/POS
 * control bytes and fixed-width text to mmOutputStream. For Bluetooth that stream belongs to the
 * socket opened by openBT; for a network printer it is an in-memory buffer handed to
 * network_sender, and closeBT releases the socket and both databases.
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
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The expected call order is: construct with a Context, call print once per report, then call
 * closeBT. closeBT also closes both databases, so this object cannot run further queries after it.
 */
public class print_month_summary_report {
   /**
    * Scratch fields for the "Printed on" footer stamp; mon holds Calendar's zero-based month.
    */
   private  int    yr,mon,dy,hr,min,sec;
    /**
     * Start of the report window; sendData fills them first from the date string, then again from
     * the normalised Calendar, after which mon_1 is zero-based.
     */
    private int yr_1,mon_1,dy_1, hr_1,min_1,sec_1;
    /**
     * End of the report window, filled the same way as the start fields but after the 23:59:59
     * offset is added.
     */
    private int yr_2,mon_2,dy_2,hr_2,min_2,sec_2;

    /**
     * mmDevice is chosen by findBT from the bonded devices, and mmSocket is created from it by
     * openBT; both stay null in network mode.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * Holds either the Bluetooth socket's stream (set in openBT) or a fresh ByteArrayOutputStream
     * that sendData creates for each network print.
     */
    OutputStream mmOutputStream;
    /**
     * State for the background reader in beginListenForData; closeBT sets stopWorker to end that
     * loop.
     */
    InputStream mmInputStream;
    Thread workerThread;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    String this_time_stamp;
    /**
     * Read as "HH:MM" through fixed substring positions, so it must be exactly zero-padded hours
     * and minutes, e.g. "06:00".
     */
    String   set_cut_off_time = "00:00";
    Integer cut_off_hour = 0;
    Integer cut_off_min = 0;

    /**
     * Built by sendData as "yyyy-MM-dd HH:mm:ss " with a trailing space, then spliced into every
     * report query as text bounds on created_date.
     */
    String report_selected_datetime_start = "";
    String report_selected_datetime_end = "";
    /**
     * Only "NETWORK" and "BLUETOOTH" are acted on; with any other value, including the empty
     * default when t_setting has no row, print sends nothing.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";

    /**
     * Only "58MM" selects the narrow layout; every other value gets the 42-column layout.
     */
    String setting_printer_size = "80MM";
    /**
     * Number of blank lines emitted before the optional cut, so the last printed text clears the
     * cutter.
     */
    int set_line_feed_before_cut = 0;
    String active_user_full_name = "";
    String active_user_name = "";
    /**
     * Filled only when t_printer has a row for the configured printer code; the empty IP
     * suppresses the network send in sendData.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    String setting_company_name;
    String setting_company_address;
    String setting_gst;

    /**
     * posDB holds configuration (settings, printers, active user); tranDB holds invoices, payments
     * and orders for the report.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Context this_context ;

    /**
     * Opens both databases, copies the first t_setting row and the first t_user_active row into
     * fields, then locates the Bluetooth device. It does not open a socket; that happens in print
     * through openBT.
     */
    public print_month_summary_report(Context context)  {

        this_context = context;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", this_context.MODE_PRIVATE, null);
        tranDB  = this_context.openOrCreateDatabase("pkopitiam_transaction_db", this_context.MODE_PRIVATE, null);

        // Only the first row is used, so t_setting is treated as a single-row table.
        Cursor c2 = posDB.rawQuery("select * from t_setting ",null);
        if(c2!=null){
            if(c2.moveToFirst()){
                setting_company_name = c2.getString(c2.getColumnIndex("set_company_name"));
                setting_company_address = c2.getString(c2.getColumnIndex("set_company_address"));
                setting_printer_selection_mode = c2.getString(c2.getColumnIndex("set_printer_mode_selection"));
                setting_printer_name = c2.getString(c2.getColumnIndex("set_printer_name"));
                setting_network_printer_code = c2.getString(c2.getColumnIndex("set_network_printer_code"));
                set_line_feed_before_cut = c2.getInt(c2.getColumnIndex("set_line_feed_before_cut"));
                setting_paper_cutting = c2.getString(c2.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c2.getString(c2.getColumnIndex("set_printer_size"));
                setting_gst = c2.getString(c2.getColumnIndex("set_gst"));
                set_cut_off_time = c2.getString(c2.getColumnIndex("set_cut_off_time"));

                // The configured network printer code is resolved to an IP address through
                // t_printer, and the first matching row wins.
                Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ",new String[]{String.valueOf(setting_network_printer_code)});
                if(c3!=null ){
                    if(c3.moveToFirst()){
                        setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                        // The port is fixed rather than read from the table, and is only set when
                        // an IP was found.
                        setting_network_printer_port = "9100";
                    }

                }
                c3.close();
            }

        }
        c2.close();

        // The first active-user row supplies the name printed in the footer; with no row both
        // names stay empty and the footer line is skipped.
        Cursor cur = posDB.rawQuery("select * from t_user_active     ",null);
        if(cur!=null){
            if (cur.moveToFirst()) {
                active_user_full_name = cur.getString(cur.getColumnIndex("aur_full_name"));
                active_user_name = cur.getString(cur.getColumnIndex("aur_name"));
            }
        }
        cur.close();




               // Runs after the settings load because findBT matches by setting_printer_name and
               // is skipped unless the mode is BLUETOOTH.
               findBT();


    } // end constructor

     /**
      * Dispatches one report job. Both dates are expected to start with "yyyy-MM-dd", and IO
      * errors are logged rather than passed to the caller.
      */
     public void print(  final String selected_date_start,final String selected_date_end){

         // Network printing needs no connection here; sendData builds the whole job in memory and
         // hands it off at the end.
         if (setting_printer_selection_mode.equals("NETWORK")) {
             try {
                 sendData(selected_date_start, selected_date_end);
             } catch (IOException ex) {
                 ex.printStackTrace();
             }
         }

         if (setting_printer_selection_mode.equals("BLUETOOTH")) {
             try {
                 // An existing connected socket is reused. Otherwise it is closed and replaced
                 // through openBT before sending, so one report can recover from a dropped link.
                 if (mmSocket.isConnected()) {
                     Log.d("BT", "Connected");
                     sendData(selected_date_start, selected_date_end);
                 } else {
                     Log.d("BT", "Disconnected, re-connect");
                     mmSocket.close();
                     openBT();
                     sendData(selected_date_start, selected_date_end);
                 }
             } catch (IOException ex) {
                 ex.printStackTrace();
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

     }

    /**
     * Selects mmDevice by matching setting_printer_name against the names of already bonded
     * devices; it does not scan for or pair new ones.
     */
    void findBT() {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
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
                // Only the bonded set is searched, and the first device whose name equals the
                // setting is taken. When none matches, mmDevice stays as it was and the "Device
                // Found" log still appears.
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
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects to mmDevice over RFCOMM channel 1 and points mmOutputStream at the socket. Failures
     * are logged and swallowed, leaving mmSocket null or unconnected, which sendData then detects
     * through its isConnected check.
     */
    void openBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");
                String uuidAddr = "00001101-0000-1000-8000-00805f9b34fb";
                UUID uuid = UUID.fromString(uuidAddr);
                mmSocket = null;
                // The socket comes from createRfcommSocket(int), looked up and called through
                // reflection with channel 1, instead of a UUID-based factory method.
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});

                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                mmSocket.connect();
                Log.d("BT", "Connection Established");

                Log.d("BT", "Device Socket Established");
                // From here on, sendData writes straight to the printer over this stream.
                mmOutputStream = mmSocket.getOutputStream();

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a thread that reads mmInputStream and splits incoming bytes into newline-terminated
     * lines. new Handler() binds to the calling thread's Looper, so this must be called on a
     * thread that has one.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop polls available() instead of blocking on read. It ends on
                    // interrupt, when stopWorker is set by closeBT, or after the first
                    // IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline ends a line: the collected bytes become a US-ASCII
                                    // string and the buffer position resets for the next line. The
                                    // newline itself is not stored.
                                    if (b == '\n') {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // Bytes accumulate in the fixed 1024-byte readBuffer until
                                        // the next newline.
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


    /**
     * Builds the whole report in order: header, totals, payment modes, daily rows, sales by user,
     * orders by user, footer, feed and cut. Network jobs are then sent through network_sender;
     * Bluetooth jobs are flushed. Any exception is logged and triggers closeBT, which also closes
     * both databases.
     */
    void sendData(final  String selected_date_start,final String selected_date_end) throws IOException {

        try {
            Log.d("BT", "Device Printing Started");
            boolean allow_print = false;

            // In Bluetooth mode, printing needs an already connected socket, because print is
            // responsible for reconnecting first.
            if(setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket.isConnected() ) allow_print = true;
            if(setting_printer_selection_mode.equals("NETWORK"))  {
                // Each network job gets a new buffer, so text from an earlier report is never
                // resent.
                mmOutputStream = new ByteArrayOutputStream();
                allow_print = true ;
            }
            if(allow_print) {

                // build the selected datetime string start
                yr_1 = Integer.valueOf(selected_date_start.substring(0, 4));
                // Year, month and day are read by position (0-4, 5-7, 8-10), so any one-character
                // separator works, but the date must be zero-padded.
                mon_1 = Integer.valueOf(selected_date_start.substring(5, 7));
                dy_1 = Integer.valueOf(selected_date_start.substring(8, 10));

               // The cut-off moves the business day's boundary: the window starts at the cut-off
               // time on the start date.
               cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0,2));
               cut_off_min = Integer.valueOf(set_cut_off_time.substring(3,5));

               Calendar c_start = Calendar.getInstance();
               // Calendar months are zero-based, hence mon_1 - 1. Calendar.set also normalises
               // out-of-range values, such as a day beyond the month's end, into a real date.
               c_start.set(yr_1, mon_1 - 1, dy_1,cut_off_hour,cut_off_min,0);

                // Values are read back from the Calendar so that normalised dates are what get
                // printed and queried.
                yr_1 = c_start.get(Calendar.YEAR);
                mon_1 = c_start.get(Calendar.MONTH);  //Note: zero based!
                dy_1 = c_start.get(Calendar.DAY_OF_MONTH);
                hr_1 = c_start.get(Calendar.HOUR_OF_DAY);
                min_1 = c_start.get(Calendar.MINUTE);
                sec_1 = c_start.get(Calendar.SECOND);

                // mon_1 is zero-based again here, hence + 1. The string has the form "yyyy-MM-dd
                // HH:mm:ss " with a trailing space.
                this.report_selected_datetime_start = yr_1 + "-" + String.format("%02d", mon_1 + 1) + "-" + String.format("%02d", dy_1) + " ";
                this.report_selected_datetime_start += String.format("%02d", hr_1 + 0) + ":" + String.format("%02d", min_1 + 0) + ":" + String.format("%02d", sec_1) + " ";
                // build the selected datetime string start


                // build the selected datetime string end
                yr_2 = Integer.valueOf(selected_date_end.substring(0, 4));
                mon_2 = Integer.valueOf(selected_date_end.substring(5, 7));
                dy_2 = Integer.valueOf(selected_date_end.substring(8, 10));

                Calendar c_end = Calendar.getInstance();
                c_end.set(yr_2, mon_2 - 1, dy_2,cut_off_hour,cut_off_min,0);
                // Adding 23:59:59 to the cut-off on the end date makes the window stop one second
                // before the next cut-off. With a cut-off of 06:00, the end is 05:59:59 on the day
                // after the end date; with 00:00, it is 23:59:59 on the end date itself.
                c_end.add(Calendar.HOUR,23);
                c_end.add(Calendar.MINUTE,59);
                c_end.add(Calendar.SECOND,59);
                yr_2 = c_end.get(Calendar.YEAR);
                mon_2 = c_end.get(Calendar.MONTH);  //Note: zero based!
                dy_2 = c_end.get(Calendar.DAY_OF_MONTH);
                hr_2 = c_end.get(Calendar.HOUR_OF_DAY);
                min_2 = c_end.get(Calendar.MINUTE);
                sec_2 = c_end.get(Calendar.SECOND);

                // Same format as the start string, so the two compare consistently as text in the
                // SQL range tests.
                this.report_selected_datetime_end = yr_2 + "-" + String.format("%02d", mon_2 + 1) + "-" + String.format("%02d", dy_2) + " ";
                this.report_selected_datetime_end += String.format("%02d", hr_2 + 0) + ":" + String.format("%02d", min_2 + 0) + ":" + String.format("%02d", sec_2) + " ";
                // build the selected datetime string end

                String  msg = "";
                // Replaced below by a line sized to the chosen paper width.
                String sep_line = "------------------------------------------";
                String dash  = "-";
                String colon = ":";
                String leading_space = " ";
                String number_format = "%02d";
                int margin_1_left;
                int margin_1_right;
                int margin_2_left;
                int margin_2_right;
                int margin_3_left;
                int margin_3_center;
                int margin_3_right;
                int margin_4_left;
                int margin_4_right;



                // Every pair or triple of column widths adds up to the line width: 32 characters
                // on 58mm paper (15+17, 20+12, 17+7+8, 24+8), matching the 32-dash separator.
                if (setting_printer_size.equals("58MM")) {
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_2_left = 20;
                    margin_2_right = 12;
                    margin_3_left = 17;
                    margin_3_center = 7 ;
                    margin_3_right = 8 ;
                    margin_4_left = 24 ;
                    margin_4_right = 8 ;

                    sep_line = "--------------------------------";
                }
                else {
                    // On 80mm paper each row totals 42 characters (15+27, 20+22, 22+10+10, 27+15),
                    // matching the 42-dash separator. padRight and padLeft never truncate, so
                    // longer text pushes a row past these widths.
                    margin_1_left = 15;
                    margin_1_right = 27;
                    margin_2_left = 20;
                    margin_2_right = 22;
                    margin_3_left = 22;
                    margin_3_center = 10;
                    margin_3_right = 10;
                    margin_4_left = 27;
                    margin_4_right = 15;

                    sep_line = "------------------------------------------";

                }

                leading_space = " ";
                dash  = "-";
                colon = ":";
                number_format = "%02d";

                // ESC a n sets justification; 1 centres the following lines and 0 returns to left
                // alignment.
                mmOutputStream.write((char) 27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((char) 1);

                // ESC ! sets the print mode. A non-zero byte enlarges the company name, and ESC !
                // 0 after it returns to the default mode.
                mmOutputStream.write((char) 27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write((char) 57);
                // Text is encoded as GB18030 throughout, so non-Latin characters in names and
                // addresses reach the printer in that charset.
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write((char) 27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write((char) 0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write((char) 27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((char) 0);

                mmOutputStream.write((char) 27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((char) 1);
                // The stored address may span several lines; each is printed centred on its own
                // line.
                final  String[] address_array = setting_company_address.split("\\n");
                for(int i=0;i<address_array.length;i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write((char) 27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((char) 0);

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write((char) 27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((char) 1);

                // The report title uses the same enlarged mode as the company name, then the mode
                // is reset.
                mmOutputStream.write((char) 27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write((char) 57);
                mmOutputStream.write("Monthly Sales Summary".getBytes("GB18030"));
                mmOutputStream.write((char) 27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write((char) 0);


                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write((char) 27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((char) 0);

                // "Date From" is padded to margin_1_left, and the window string with its ": "
                // prefix fills the rest of the line.
                mmOutputStream.write(padRight( "Date From",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write( padRight(": "+ report_selected_datetime_start ,margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight( "Date To",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write( padRight(": "+ report_selected_datetime_end.toString() ,margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // An aggregate without GROUP BY always yields exactly one row, so this block runs
                // even when no posted invoices fall in the window.
                Cursor c_amount = tranDB.rawQuery("Select sum(ivh_discount_total) as total_discount, " +
                        "  sum(ivh_total_before_gst) as total_before_gst , " +
                        " sum(ivh_gst_amount) as total_gst, " +
                        "  sum(ivh_total_amount) as total_amount, " +
                        " sum(ivh_rounding_amount) as total_rounding, " +
                        " sum(ivh_total_amount_rounded) as total_rounded " +
                        "  from t_invoice_header  where ivh_status  = 'POSTED' " +
                        " and created_date >= '"+report_selected_datetime_start+"' "+
                        " and created_date <= '"+report_selected_datetime_end+"'; ",null);
                try {
                if(c_amount!=null) {
                    // Discount, tax and rounding figures are printed from the single aggregate
                    // row, each right-aligned with two decimals.
                    if (c_amount.moveToFirst()) {

                        mmOutputStream.write(padRight("Total Discount",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", c_amount.getFloat(c_amount.getColumnIndex("total_discount"))),margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // Before-tax and tax lines appear only when the GST setting is exactly
                        // "YES".
                        if(setting_gst.equals("YES")) {
                            mmOutputStream.write(padRight("Total Before Tax",margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_amount.getFloat(c_amount.getColumnIndex("total_before_gst"))), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write(padRight("Total Tax",margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_amount.getFloat(c_amount.getColumnIndex("total_gst"))), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                        // This label is longer than margin_2_left, so it uses the wider margin_4
                        // pair, which keeps the same line width.
                        mmOutputStream.write(padRight("Total Before Rounding",margin_4_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", c_amount.getFloat(c_amount.getColumnIndex("total_amount"))), margin_4_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Rounding",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", c_amount.getFloat(c_amount.getColumnIndex("total_rounding"))), margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight( "Total (Rounded)",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft( String.format("%.2f", c_amount.getFloat(c_amount.getColumnIndex("total_rounded"))),margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(sep_line.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        // payment mode breakdown
                        Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code , " +
                                "   sum(ivp_amount - ivp_change - ivp_forfeit) as total " +
                                "  FROM t_invoice_header a , t_invoice_payment b   " +
                                " where ivh_id = ivp_ivh_id " +
                                "   and ivh_status  = 'POSTED' " +
                                "   and a.created_date  >= '"+report_selected_datetime_start+"' "+
                                "   and a.created_date  <= '"+report_selected_datetime_end+"' "+
                                "   group by ivp_payment_code  ",null);
                        // The query above nets each payment line as amount minus change minus
                        // forfeit and sums it per payment code for posted invoices in the window.
                        // The try/finally closes this cursor even when a write throws.
                        try {
                        if (c_payment_mode != null) {
                            // getCount guards the do-while, which would otherwise read a row
                            // before checking that one exists.
                            if(c_payment_mode.getCount()>0) {
                                c_payment_mode.moveToFirst();
                                if (c_payment_mode != null) {
                                    do {

                                        // One line per payment code: the code left-aligned and its
                                        // net total right-aligned in the margin_4 columns.
                                        mmOutputStream.write(padRight(c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")),margin_4_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft( String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total"))),margin_4_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));


                                    } while (c_payment_mode.moveToNext());
                                }
                            }
                        }
                        } finally { c_payment_mode.close(); }
                        // end payment mode breakdown
                    }
                }
                } finally { c_amount.close(); }

                // Extra newlines separate the summary block from the daily breakdown below.
                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // sub report start
                {
                    // Header of the three-column daily table; its widths match the data rows and
                    // the total row below.
                    mmOutputStream.write((padRight("Date",margin_3_left)).getBytes("GB18030"));
                    mmOutputStream.write((padLeft("Trans",margin_3_center)).getBytes("GB18030"));
                    mmOutputStream.write((padLeft("Amount",margin_3_right)).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(sep_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                // Running totals for the "Total" row, accumulated as doubles from the same cursor
                // that prints the daily rows.
                Double sum_transactions = 0.0;
                Double sum_amount = 0.0;
                // One row per ivh_date value, giving that date's invoice count and rounded total.
                // Rows are selected by created_date against the window but grouped and labelled by
                // ivh_date.
                Cursor c_report = tranDB.rawQuery( "Select sum(ivh_total_amount_rounded) as total_amount, " +
                        "  count(ivh_id) as total_transaction , " +
                        " ivh_date as vdate " +
                        " from t_invoice_header a " +
                        "  where ivh_status  = 'POSTED' " +
                        " and a.created_date >= '"+report_selected_datetime_start+"' "+
                        " and a.created_date <= '"+report_selected_datetime_end+"' "+
                        " group by vdate " +
                        " order by vdate   ; ",null);
                if (c_report != null) {
                    if(c_report.getCount()>0) {
                        c_report.moveToFirst();
                        if (c_report != null) {

                            do {

                                mmOutputStream.write((padRight((c_report.getString(c_report.getColumnIndex("vdate"))), margin_3_left)).getBytes("GB18030"));
                                // The count is read as a float and printed with no decimals, e.g.
                                // 17.0 prints as "17".
                                mmOutputStream.write((padLeft(String.format("%.0f",c_report.getFloat(c_report.getColumnIndex("total_transaction"))), margin_3_center)).getBytes("GB18030"));
                                mmOutputStream.write((padLeft(String.format("%.2f",c_report.getFloat(c_report.getColumnIndex("total_amount"))), margin_3_right)).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                                // Sums are taken per row inside the loop, so with no rows the
                                // totals stay 0.
                                sum_transactions = sum_transactions + c_report.getDouble(c_report.getColumnIndex("total_transaction"));
                                sum_amount = sum_amount + c_report.getDouble(c_report.getColumnIndex("total_amount"));

                            } while (c_report.moveToNext());
                        }
                    }
                }
                // Closed after the loop and before the total row, which needs only the two sums.
                c_report.close();

                // write total line
                {
                    mmOutputStream.write(sep_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // The transaction total uses "%.0f". The amount goes through roundTwoDecimals
                    // and String.valueOf, so 1234.567 prints as "1234.57" and 7 prints as "7.0".
                    mmOutputStream.write((padRight("Total",margin_3_left)).getBytes("GB18030"));
                    mmOutputStream.write((padLeft(String.valueOf(String.format("%.0f", sum_transactions)),margin_3_center)).getBytes("GB18030"));
                    mmOutputStream.write((padLeft( String.valueOf(roundTwoDecimals(sum_amount)),margin_3_right)).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(sep_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                // write total line

                // sub report end

                // get user sales report start
               { mmOutputStream.write("Sales(Checkout) by User: ".getBytes("GB18030"));
                // The sales-by-user table keeps the three-column layout with an empty middle
                // column, so the amounts line up under "Amount".
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("User",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("",margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amount",margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Sums ivh_total_amount, the figure before rounding, per checkout user for posted
                // invoices in the window, largest first.
                Cursor cursor_get_user_sales = tranDB.rawQuery ("select " +
                        "   ivh_user_name, " +
                        "   sum(ivh_total_amount) as total " +
                        "   from t_invoice_header " +
                        " a    where ivh_status  = 'POSTED' " +
                        "   and a.created_date >= '"+report_selected_datetime_start+"' "+
                        "   and a.created_date <= '"+report_selected_datetime_end+"' "+
                        "   group by ivh_user_name " +
                        "   order by total desc  " +
                        "    ;",null);

                if (cursor_get_user_sales != null) {
                    if(cursor_get_user_sales.getCount()>0) {
                        cursor_get_user_sales.moveToFirst();
                        if (cursor_get_user_sales != null) {

                            do {
                                String this_user_name = cursor_get_user_sales.getString(cursor_get_user_sales.getColumnIndex("ivh_user_name")) ;
                                // An empty user name is shown as "<Unspecified>" so the row still
                                // has a label.
                                if ( this_user_name.equals("")) this_user_name = "<Unspecified>";

                                mmOutputStream.write(padRight(this_user_name,margin_3_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("",margin_3_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_user_sales.getFloat(cursor_get_user_sales.getColumnIndex("total"))),margin_3_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                            } while (cursor_get_user_sales.moveToNext());
                        }
                    }
                }
                cursor_get_user_sales.close();
                // end user report

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

            }
                // get user sales report end

                // get order by user report start
                { mmOutputStream.write("Order by User: ".getBytes("GB18030"));
                // The order-by-user table uses the same layout as the sales table, but its figures
                // come from t_order_header.
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write( padRight("User",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write( padLeft("",margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amount",margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Sums posted orders per order user within the same created_date window, largest
                // first.
                Cursor cursor_get_user_order = tranDB.rawQuery("select " +
                        "   orh_user_name, " +
                        "   sum(orh_total_amount) as total " +
                        "   from t_order_header a " +
                        "   where orh_status  = 'POSTED' " +
                        "   and a.created_date >= '"+report_selected_datetime_start+"' "+
                        "   and a.created_date <= '"+report_selected_datetime_end+"' "+
                        "   group by orh_user_name " +
                        "   order by total desc  " +
                        "    ;",null);
                if (cursor_get_user_order != null) {
                    if(cursor_get_user_order.getCount()>0) {
                        cursor_get_user_order.moveToFirst();
                        if (cursor_get_user_order != null) {

                            do {

                                String this_user_name = cursor_get_user_order.getString(cursor_get_user_order.getColumnIndex("orh_user_name")) ;
                                // Empty order-user names get the same "<Unspecified>" label as the
                                // sales table.
                                if ( this_user_name.equals("")) this_user_name = "<Unspecified>";
                                mmOutputStream.write(padRight(this_user_name,margin_3_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("",margin_3_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_user_order.getFloat(cursor_get_user_order.getColumnIndex("total"))),margin_3_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));

                            } while (cursor_get_user_order.moveToNext());
                        }
                    }
                }
                cursor_get_user_order.close();

                mmOutputStream.write(sep_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

            }
                // get order by user report end


        Calendar c = Calendar.getInstance();
                // The footer stamp records when the report was printed, not the report window.
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);  //Note: zero based!
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Built with the same zero-padded layout as the window strings: "yyyy-MM-dd
                // HH:mm:ss ".
                this_time_stamp = yr + dash + String.format(number_format, mon + 1) + dash + String.format(number_format, dy) + leading_space;
                this_time_stamp += String.format(number_format, hr + 0) + colon + String.format(number_format, min + 0) + colon + String.format(number_format, sec) + leading_space;

                mmOutputStream.write(("\n").getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

            // The active user's full name is printed under the stamp only when one was loaded.
            if(!active_user_full_name.equals("")) {
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }
                msg = "";
                // Builds one newline per configured feed line; with 0 or a negative count, msg
                // stays empty.
                for(int lf = 1 ; lf <= set_line_feed_before_cut ; lf++) {
                    msg+="\n";
                }

                mmOutputStream.write(msg.getBytes("UTF-8"));
                // In network mode the feed block is written a second time, so a network printer
                // receives twice set_line_feed_before_cut newlines.
                if (setting_printer_selection_mode.equals("NETWORK")) mmOutputStream.write(msg.getBytes("UTF-8"));

                if(setting_paper_cutting.equals("YES")) {
                    // GS V with argument 1 is the ESC/POS cut command, surrounded here by a zero
                    // byte on each side; it is sent only when paper cutting is set to "YES".
                    mmOutputStream.write((byte) (0x00));
                    mmOutputStream.write(29);
                    mmOutputStream.write('V');
                    mmOutputStream.write(1);
                    mmOutputStream.write((byte) (0x00));
                }
                // Only the socket stream needs flushing; the network buffer is read in full in the
                // next step.
                if (setting_printer_selection_mode.equals("BLUETOOTH")) mmOutputStream.flush();

                // The network job starts only when the constructor found a printer IP. The port is
                // set to "9100" together with the IP, so Integer.valueOf gets a number here. The
                // buffer is handed over as a String decoded as GB18030, the charset it was written
                // in.
                if(setting_printer_selection_mode.equals("NETWORK")  && !setting_network_printer_ip.equals("")  ) {
                    network_sender MyNetworkSender = new network_sender(setting_network_printer_ip,Integer.valueOf(setting_network_printer_port), new String(((ByteArrayOutputStream) mmOutputStream).toString("GB18030")));
                    MyNetworkSender.execute();
                }
                Log.d("BT", "Device Printing Finished");
            }
            else { Log.d("BT", "Device isConnected = False");}

        } catch (NullPointerException e) {
            e.printStackTrace();
            // Any failure mid-report closes the Bluetooth link and both databases, so the object
            // cannot be used for another report afterwards.
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    /**
     * Stops the reader loop, closes the output stream and socket in Bluetooth mode, and then, in
     * every mode, closes both databases if they are still open.
     */
    void closeBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");

                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                // Setting stopWorker before closing the streams lets the beginListenForData loop
                // exit on its next check.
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
        // The databases are closed regardless of printer mode, so closeBT ends this object's use.
        if(posDB.isOpen() ) posDB.close();
        if(tranDB.isOpen() ) tranDB.close();

    }

    /**
     * Left-aligns s in a field at least n characters wide using String.format "%-ns". For example,
     * padRight("Date", 6) gives "Date  ". Longer strings are returned whole, and a null s becomes
     * "null".
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s in a field at least n wide. For example, padLeft("12.50", 8) gives "
     * 12.50", and longer strings are not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Joins the space-separated words of sentence and inserts deliminator before a word when the
     * current line plus that word would exceed length. With a length of 10, "aaa bbb cccc dd"
     * becomes "aaa bbb" + deliminator + "cccc dd".
     */
    public static String wrapString(String sentence, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        for (String word : sentence.split(" ", -1)) {
            // The test counts characters since the last break plus the new word, but not the
            // joining space. That is why "aaa bbb" (7) plus "cccc" (4) exceeds 10.
            if ((result.length() - lastdelimPos + word.length() > length))
            { result = result + deliminator + word;
                // lastdelimPos is set one past the new end, so the first word after a break counts
                // one character less in the next test.
                lastdelimPos = result.length() + 1; }
            else
            { result = result
                    + (result.isEmpty() ? "" : " ") + word; }
        }

        return result;
    }


    /**
     * Rounds half up to at most two decimals by formatting with "#.##" and parsing the text back.
     * Locale.US keeps '.' as the separator so Double.valueOf can read it; trailing zeros are
     * dropped, e.g. 7.0 formats as "7".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


}
