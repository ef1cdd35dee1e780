/*
 * Prints a daily sales summary to an ESC/POS receipt printer, reached either over Bluetooth or
 * through a raw TCP socket. The constructor opens two local SQLite databases, loads company,
 * printer and cut-off settings plus the active user, and in Bluetooth mode looks up the paired
 * printer by name. print picks the transport from setting_printer_selection_mode and calls
 * sendData. sendData turns the chosen date and the cut-off time into a reporting window, runs one
 * query per report section against the transaction database, and collects the text and command
 * bytes in a list before writing them all to mmOutputStream. Text is padded and wrapped by its
 * GB18030 byte length. On failure, closeBT closes the Bluetooth socket and both databases.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One instance holds the settings read when it was built and never reads them again, so a changed
 * printer or cut-off setting needs a new instance.
 */
public class print_summary_report {
    BluetoothAdapter mBluetoothAdapter;
    /**
     * mmSocket is assigned only by openBT. print and sendData check isConnected on it in Bluetooth
     * mode, and closeBT closes it.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * Shared by both transports: openBT sets it from the Bluetooth socket, and in NETWORK mode
     * sendData replaces it with the stream of a new TCP socket on every print. What it points to
     * therefore depends on the mode and on the last call.
     */
    OutputStream mmOutputStream;
    /**
     * Read only by the listener thread in beginListenForData, which needs it set before it starts.
     */
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * readBuffer, readBufferPosition and stopWorker belong to the listener thread. closeBT sets
     * stopWorker so that the thread's loop ends.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * Print time for the footer, rebuilt on every sendData call in the same layout as the window
     * strings.
     */
    String this_time_stamp ;


    /**
     * These defaults stay in force only when t_setting has no rows. Otherwise the constructor
     * overwrites every one with the column value.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    /**
     * Only the exact value "58MM" selects the narrow layout in sendData. Any other value gets the
     * wider column set.
     */
    String setting_printer_size = "80MM";

    /**
     * Expected as zero-padded "HH:mm", because sendData cuts the hour from characters 0-1 and the
     * minute from characters 3-4.
     */
    String set_cut_off_time = "00:00";

    Integer cut_off_hour = 0;
    Integer cut_off_min = 0;


    /**
     * Number of extra newlines sendData emits before the optional cut. NETWORK mode emits them
     * twice.
     */
    int set_line_feed_before_cut = 0;
    String active_user_full_name = "";
    String active_user_name = "";
    /**
     * The IP comes from t_printer. The port is always set to "9100" by the constructor, whatever
     * the table holds.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";



    /**
     * Current time fields, filled at the end of sendData for the "Printed on" footer.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;


    /**
     * Start of the reporting window: the selected day at the cut-off time.
     */
    private int yr2;
    private int mon2;
    private int dy2;
    private int hr2;
    private int min2;
    private int sec2;

    /**
     * End of the reporting window, read after 23:59:59 has been added to the start calendar.
     */
    private int yr3;
    private int mon3;
    private int dy3;
    private int hr3;
    private int min3;
    private int sec3;

    /**
     * Window bounds as "yyyy-MM-dd HH:mm:ss " text with a trailing space. Every section query
     * compares against them.
     */
    String report_selected_date_start = "";
    String report_selected_date_end = "";

    /**
     * Year, month and day parsed from the selected_date argument. mon1 is 1-based here.
     */
    private int yr1;
    private int mon1;
    private int dy1;
    private int hr1;
    private int min1;
    private int sec1;

    /**
     * posDB holds the settings, printer and user tables, and tranDB holds invoices, orders and
     * voids. Both are opened in the constructor and closed only by closeBT.
     */
    SQLiteDatabase posDB = null;
    SQLiteDatabase tranDB = null;

    Context this_context;

    String setting_company_name  ;
    String setting_company_address;
    String setting_gst   ;

    public print_summary_report (Context context)
    {
        this_context =  context;



        // openOrCreateDatabase opens these files by name in the app's private storage, creating
        // empty ones if they are absent.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db",  this_context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db",  this_context.MODE_PRIVATE, null);
        Cursor cursor;
        Cursor printer_cursor;
        // Only the first row of t_setting is used. Any further rows are ignored.
        cursor = posDB.rawQuery("select * from t_setting ",   null  );
        if (cursor!=null ) {
            if  (cursor.moveToFirst()) {

                this.setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
                this.setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));

                this.setting_printer_selection_mode = cursor.getString(cursor.getColumnIndex("set_printer_mode_selection"));
                this.setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
                this.setting_network_printer_code = cursor.getString(cursor.getColumnIndex("set_network_printer_code"));
                this.set_line_feed_before_cut = cursor.getInt(cursor.getColumnIndex("set_line_feed_before_cut"));
                this.setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
                this.setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));


                this.setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));

                //cut off
                this.set_cut_off_time = cursor.getString(cursor.getColumnIndex("set_cut_off_time"));

                // The network printer code from settings selects the t_printer row whose prt_ip
                // becomes the target. When no row matches, the IP stays "" and NETWORK printing is
                // refused later in sendData.
                printer_cursor =  posDB.rawQuery("SELECT * FROM t_printer where prt_code = '" + this.setting_network_printer_code + "'  ",   null  );
                if (printer_cursor!=null ) {
                    if  (printer_cursor.moveToFirst()) {
                        this.setting_network_printer_ip = printer_cursor.getString(printer_cursor.getColumnIndex("prt_ip"));
                        this.setting_network_printer_port =    "9100";
                    }
                }
                // This close sits inside the branch for a non-empty t_setting, so the printer
                // cursor exists only when a settings row was found.
                printer_cursor.close();



            }





        }
        cursor.close();


        Cursor cursor_active;
        //get active person details
        cursor_active = posDB.rawQuery("select * from t_user_active     ",   null  );
        if (cursor_active!=null ) {
            if  (cursor_active.moveToFirst()) {
                this.active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                this.active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
        }
        cursor_active.close();




        // Looks up the paired device only; no connection is made here. In NETWORK mode findBT does
        // nothing.
        findBT();
    }

    /**
     * Sends one summary for selected_date, which must be "yyyy-MM-dd". Mode values are compared
     * exactly and case-sensitively, so any value other than "NETWORK" or "BLUETOOTH" prints
     * nothing.
     */
    public void print(String selected_date) {


        if (this.setting_printer_selection_mode.equals("NETWORK")) {
            try {

                sendData(selected_date);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {


                // This branch needs mmSocket already created by openBT. A null socket throws
                // NullPointerException here, and the catch below only logs it.
                if (mmSocket.isConnected()) {

                    Log.d("BT", "Connected");

                    sendData(selected_date );


                } else {

                    Log.d("BT", "Disconnected, re-connect");

                    // Reconnect path: the old socket is closed and openBT builds a new one. openBT
                    // handles its own errors, so if reconnecting fails, sendData finds an
                    // unconnected socket and logs instead of printing.
                    mmSocket.close();
                    openBT();


                    sendData(selected_date );

                }


            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Selects mmDevice from the bonded devices by exact name match with setting_printer_name. The
     * first device that matches wins.
     */
    void findBT() {

        if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT", "Find BT");
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Log.d("BT", "No Adapter");
                }

                // With no adapter, this call throws NullPointerException, which the catch below
                // logs. Nothing here turns Bluetooth on.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT", "Bluetooth Not Enabled");
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {

                        Log.d("BT", "Finding Device..." + device.getName());

                        // Devices with a null name are skipped before comparing, so an unnamed
                        // device can never be chosen.
                        if (device.getName() != null && device.getName().equals(this.setting_printer_name)) {
                            mmDevice = device;
                            Log.d("BT", "Device Selected");
                            break;
                        }
                    }
                }

                // This is logged even when no name matched. In that case mmDevice keeps its
                // earlier value, which may be null.
                Log.d("BT", "Device Found");
            }
            catch (NullPointerException e) {e.printStackTrace();} catch (Exception e) {e.printStackTrace();}
        }


    }

    /**
     * Connects to mmDevice and takes its output stream. Every exception is caught and logged
     * inside, so callers detect failure only through mmSocket being null or unconnected.
     */
    void openBT() throws IOException {

        if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {

                Log.d("BT", "Trying Connection");

                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

                // Cleared first so that a failed socket creation leaves null behind rather than
                // the previous, closed socket.
                mmSocket = null;
                // Calls createRfcommSocket(int) through reflection to connect on RFCOMM channel 1
                // directly. The uuid above is not passed to this call.
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                // connect blocks until the link is up or it throws. A throw skips taking the
                // output stream, and mmOutputStream keeps whatever it held before.
                mmSocket.connect();

                Log.d("BT", "Connection Established");


                Log.d("BT", "Device Socket Established");

                mmOutputStream = mmSocket.getOutputStream();
            }
            catch (NullPointerException e) {e.printStackTrace();} catch (Exception e) {e.printStackTrace();}

        }


    }

    void beginListenForData() {

        try {
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one. Otherwise the constructor throws and the catch below logs it.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop polls available() without blocking. It stops on interrupt, when
                    // closeBT sets stopWorker, or after any IOException from the stream.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Bytes up to a newline (10) form one line. For example,
                                    // incoming 'O','K',10 produces data "OK" and resets the
                                    // position for the next line.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        // The posted runnable is empty, so a completed line is
                                        // decoded but not passed anywhere.
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // readBufferPosition indexes the 1024-byte readBuffer
                                        // directly, so each line must fit in 1024 bytes before its
                                        // newline.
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
        }
        catch (NullPointerException e) {e.printStackTrace();} catch (Exception e) {e.printStackTrace();}

    }


    /**
     * Builds the whole report as a list of byte chunks and sends it only once every section is
     * built. A failure while querying therefore aborts before any byte reaches the printer, and in
     * NETWORK mode before the socket is even opened.
     */
    void sendData(String selected_date ) throws IOException {

        Socket mmNetworkSocket   = null;
        try {



            Log.d("BT", "Device Printing Started");

            // Bluetooth needs a connected mmSocket, and NETWORK needs a non-empty printer IP. If
            // neither holds, nothing is built and only a log line is written.
            boolean allow_print = false;

            // 1 . bluetooth
            if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {
                if (mmSocket.isConnected()) {
                    allow_print = true;
                }
            }

            // 2.Network
            if (this.setting_printer_selection_mode.equals("NETWORK")) {
                if (!this.setting_network_printer_ip.equals("")) {
                    allow_print = true;
                }
            }




            // Each element is written in order with a separate write call. Commands and text are
            // appended as separate pieces in the order the printer must receive them.
            List<byte[]> print_row_list = new ArrayList<byte[]>();

            if (allow_print) {

                //region declare print code

                byte[] byte_esc = {27};
                // These one-byte arrays are command arguments placed after an ESC byte (27) and a
                // command letter. cut_paper is the three-byte GS V sequence named in its comment.
                byte[] byte_01 = {1};
                byte[] byte_39 = {57};
                byte[] byte_00 = {0};
                byte[] byte_08 = {8};
                byte[] byte_18 = {24};

                // GS V 1: partial cut
                byte[] cut_paper = {0x1D, 'V', 1 };



                //endregion



                this.yr1 = Integer.valueOf(selected_date.substring(0, 4)) ;
                // The line above and these two read year, month and day from fixed positions 0-3,
                // 5-6 and 8-9 of selected_date. Another layout throws here, and the catch at the
                // end of the method handles it.
                this.mon1 =  Integer.valueOf(selected_date.substring(5, 7));
                this.dy1 = Integer.valueOf(selected_date.substring(8, 10)) ;




                // Same fixed-position parsing for the cut-off "HH:mm". For example, "06:30" gives
                // hour 6 and minute 30.
                this.cut_off_hour = Integer.valueOf(this.set_cut_off_time.substring(0, 2)) ;
                this.cut_off_min = Integer.valueOf(this.set_cut_off_time.substring(3, 5)) ;


                // Calendar months are zero-based, hence mon1 - 1. Seconds are set to 0.
                // Milliseconds keep the current time's value, but they never reach the formatted
                // string.
                Calendar  c_start =  Calendar.getInstance();
                //hour, min in 24hours format
                c_start.set(this.yr1,this.mon1 - 1, this.dy1, this.cut_off_hour, this.cut_off_min, 0);
                this.yr2  =  c_start.get(Calendar.YEAR);
                this.mon2 =  c_start.get(Calendar.MONTH);
                this.dy2  =   c_start.get(Calendar.DAY_OF_MONTH);
                this.hr2  =  c_start.get(Calendar.HOUR_OF_DAY);
                this.min2  =   c_start.get(Calendar.MINUTE);
                this.sec2  =   c_start.get(Calendar.SECOND);

                // Month gets +1 to return to 1-based, and every field is zero-padded to two
                // digits. For example, day 5 with cut-off 06:30 yields "...-05 06:30:00 ",
                // trailing space included. The queries compare created_date with this text, so
                // ordering relies on both using this year-first, zero-padded layout.
                report_selected_date_start = this.yr2 +  "-" + String.format("%02d", this.mon2 +1)   +  "-" + String.format("%02d", this.dy2) + " " ;
                report_selected_date_start =   report_selected_date_start + String.format("%02d", this.hr2  +   0) +  ":" + String.format("%02d", this.min2 + 0) +   ":" + String.format("%02d", this.sec2) + " " ;


                //+ 23:59:59 ;

                Calendar  c =  Calendar.getInstance();
                // c becomes the same object as c_start, so the additions below move c_start too.
                // The start was already captured in report_selected_date_start.
                c = c_start;
                // add carries across day, month and year boundaries. With cut-off 00:00 on day 5
                // the end is 23:59:59 on day 5. With cut-off 06:30 the end is 06:29:59 on day 6.
                c.add(Calendar.HOUR, 23);
                c.add(Calendar.MINUTE, 59);
                c.add(Calendar.SECOND, 59);


                this.yr3  =  c.get(Calendar.YEAR);
                this.mon3 =  c.get(Calendar.MONTH);
                this.dy3  =   c.get(Calendar.DAY_OF_MONTH);
                this.hr3  =  c.get(Calendar.HOUR_OF_DAY);
                this.min3  =   c.get(Calendar.MINUTE);
                this.sec3  =   c.get(Calendar.SECOND);

                report_selected_date_end = this.yr3 +  "-" + String.format("%02d", this.mon3 +1)   +  "-" + String.format("%02d", this.dy3) + " " ;
                report_selected_date_end =   report_selected_date_end + String.format("%02d", this.hr3  +   0) +  ":" + String.format("%02d", this.min3 + 0) +   ":" + String.format("%02d", this.sec3) + " " ;



                // Each margin pair or triple sets the widths of one row layout. padRight and
                // padLeft fill to these widths but never truncate, so longer text pushes the row
                // wider.
                String separator_line = "";

                int margin_1_left = 0;
                int margin_1_right = 0;
                int margin_2_left = 0;
                int margin_2_right = 0;
                int margin_3_left = 0;
                int margin_3_center = 0;
                int margin_3_right = 0;
                int margin_4_left = 0;
                int margin_4_right = 0;


                String item_line_feed = "\n";
                String space = " ";

                String date_sep = "-";
                String time_sep = ":";
                String int_fmt = "%02d";

                // The 58MM column sets each sum to 32 characters: 15+17, 20+12, 17+7+8 and 24+8.
                // The else branch sums each set to 42: 15+27, 20+22, 22+10+10 and 27+15.
                if (this.setting_printer_size.equals("58MM")) {

                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_2_left = 20;
                    margin_2_right = 12;
                    margin_3_left = 17;
                    margin_3_center = 7;
                    margin_3_right = 8;
                    margin_4_left = 24;
                    margin_4_right = 8;


                    separator_line = "--------------------------------";

                }
                else
                {

                    margin_1_left = 15;
                    margin_1_right = 27;
                    margin_2_left = 20;
                    margin_2_right = 22;
                    margin_3_left = 22;
                    margin_3_center = 10;
                    margin_3_right = 10;
                    margin_4_left = 27;
                    margin_4_right = 15;

                    separator_line = "------------------------------------------";
                }

                // In ESC/POS, ESC a 1 centres the following text, so the company name is printed
                // centred.
                print_row_list.add(byte_esc);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_01);

                print_row_list.add(byte_esc);
                // ESC ! with 57 switches print mode for the company name. ESC ! 0 below restores
                // the default mode before the newline.
                print_row_list.add("!".getBytes("GB18030"));
                print_row_list.add(byte_39);





                print_row_list.add(    setting_company_name.getBytes("GB18030")    );

                print_row_list.add(byte_esc);
                print_row_list.add("!".getBytes("GB18030"));
                print_row_list.add(byte_00);


                print_row_list.add("\n".getBytes("GB18030"));


                // Left alignment is set and then immediately replaced by centring, so the address
                // lines print centred.
                print_row_list.add(byte_esc);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_00);

                print_row_list.add(byte_esc);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_01);

                // The stored address is split on newlines, and each part is printed as its own
                // centred line.
                String[] company_address_array = setting_company_address.split("\\n");

                for (int i = 0; i < company_address_array.length; i++)
                {
                    print_row_list.add(    company_address_array[i].getBytes("GB18030")    );
                    print_row_list.add("\n".getBytes("GB18030"));
                }




                // Switches to left alignment for a blank line, then centres again for the report
                // title.
                print_row_list.add(byte_esc);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_00);

                print_row_list.add("\n".getBytes("GB18030"));


                print_row_list.add(byte_esc);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_01);


                print_row_list.add(byte_esc);
                print_row_list.add("!".getBytes("GB18030"));
                print_row_list.add(byte_39);

                print_row_list.add(  "Daily Sales Summary".getBytes("GB18030")  );

                print_row_list.add(byte_esc);
                print_row_list.add("!".getBytes("GB18030"));
                print_row_list.add(byte_00);



                print_row_list.add("\n".getBytes("GB18030"));

                print_row_list.add("\n".getBytes("GB18030"));

                // All body rows from here on are left-aligned and laid out by padding alone.
                print_row_list.add(byte_esc);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_00);

                // Date From
                print_row_list.add(padRight("Date From", margin_1_left).getBytes("GB18030"));

                // For example, padRight("Date From", 15) adds six spaces to the nine-character
                // label. The value that follows is padded to margin_1_right but is not cut when
                // longer.
                print_row_list.add(  padRight(": " + report_selected_date_start, margin_1_right).getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );



                // Date To
                print_row_list.add(padRight("Date To", margin_1_left).getBytes("GB18030"));

                print_row_list.add(  padRight(": " + report_selected_date_end, margin_1_right).getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );






                Cursor cursor_amount;

                // Totals over POSTED invoices inside the window. An aggregate without GROUP BY
                // always returns exactly one row, so moveToFirst below succeeds even when no
                // invoice matches.
                cursor_amount = tranDB.rawQuery(
                        "Select " +
                                "sum(ivh_discount_total) as total_discount, " +

                                "sum(ivh_total_before_gst) as total_before_gst , " +
                                "sum(ivh_gst_amount) as total_gst, " +

                                "sum(ivh_total_amount) as total_amount, " +

                                "sum(ivh_rounding_amount) as total_rounding, " +
                                "sum(ivh_total_amount_rounded) as total_rounded " +

                                "  from t_invoice_header  a  " +
                                "where ivh_status  = 'POSTED' " +

                                "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                "  ; " ,null

                );




                if (cursor_amount!=null) {



                    if (cursor_amount.moveToFirst()) {

                        Cursor cursor_pax;
                        // ifnull counts a missing pax as 0, so invoices without a pax value still
                        // add to the sum.
                        cursor_pax = tranDB.rawQuery(
                                "Select " +
                                        "sum(ifnull(ivh_pax,0)) as total_pax " +


                                        "  from t_invoice_header  a  " +
                                        "where ivh_status  = 'POSTED' " +

                                        "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                        "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                        "  ; " ,null

                        );
                        if (cursor_pax!=null) {



                            if (cursor_pax.moveToFirst()) {

                                print_row_list.add(padRight("Total Pax",        margin_2_left).getBytes("GB18030"));
                                // Pax is printed with two decimals like the money figures. For
                                // example, a sum of 12 prints as "12.00", right-aligned in
                                // margin_2_right.
                                print_row_list.add(  padLeft(String.format("%.2f", cursor_pax.getFloat(cursor_pax.getColumnIndex("total_pax"))), margin_2_right).getBytes("GB18030")  );
                                print_row_list.add(  "\n".getBytes("GB18030")  );

                            }
                        }
                        cursor_pax.close();




                        print_row_list.add(padRight("Total Discount",        margin_2_left).getBytes("GB18030"));
                        print_row_list.add(  padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), margin_2_right).getBytes("GB18030")  );
                        print_row_list.add(  "\n".getBytes("GB18030")  );


                        // The two tax lines appear only when set_gst is exactly "YES".
                        if (setting_gst.equals("YES")) {
                            print_row_list.add(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                            print_row_list.add(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), margin_2_right).getBytes("GB18030"));
                            print_row_list.add("\n".getBytes("GB18030"));


                            print_row_list.add(padRight("Total Tax", margin_2_left).getBytes("GB18030"));
                            print_row_list.add(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), margin_2_right).getBytes("GB18030"));
                            print_row_list.add("\n".getBytes("GB18030"));

                        }



                        // "Total Before Rounding" is 21 characters, longer than margin_2_left's
                        // 20, so this row uses the margin_4 widths to keep a gap before the
                        // amount.
                        print_row_list.add(padRight("Total Before Rounding",        margin_4_left).getBytes("GB18030"));
                        print_row_list.add(  padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), margin_4_right).getBytes("GB18030")  );
                        print_row_list.add(  "\n".getBytes("GB18030")  );





                        print_row_list.add(padRight("Rounding",        margin_2_left).getBytes("GB18030"));
                        print_row_list.add(  padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), margin_2_right).getBytes("GB18030")  );
                        print_row_list.add(  "\n".getBytes("GB18030")  );


                        print_row_list.add(padRight("Total (Rounded)",        margin_2_left).getBytes("GB18030"));
                        print_row_list.add(  padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), margin_2_right).getBytes("GB18030")  );
                        print_row_list.add(  "\n".getBytes("GB18030")  );








                        print_row_list.add(  separator_line.getBytes("GB18030")  );
                        print_row_list.add(  "\n".getBytes("GB18030")  );




                        //payment mode


                        Cursor c_payment_mode;

                        // Net takings per payment code: amount minus change minus forfeit, summed
                        // over POSTED invoices in the window. For example, 50.00 paid with 12.50
                        // change and 0 forfeit counts 37.50. The query returns one row per code.
                        c_payment_mode = tranDB.rawQuery(
                                "SELECT " +
                                        "ivp_payment_code , " +
                                        "   sum(ivp_amount - ivp_change - ivp_forfeit) as total " +

                                        "  FROM t_invoice_header a , t_invoice_payment b  " +

                                        "   where ivh_id = ivp_ivh_id " +
                                        "   and ivh_status  = 'POSTED' " +

                                        "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                        "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                        "   group by ivp_payment_code  " ,null

                        );


                        // The getCount check is needed because the do-while reads the current row
                        // before moveToNext is ever tested.
                        if ((c_payment_mode!=null) && (c_payment_mode.getCount() > 0)) {

                            c_payment_mode.moveToFirst();
                            if (c_payment_mode!=null) {
                                do {


                                    print_row_list.add(padRight(c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")),   margin_4_left).getBytes("GB18030"));
                                    print_row_list.add(  padLeft(String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")))
                                            ,   margin_4_right)
                                            .getBytes("GB18030")  );




                                    print_row_list.add(  "\n".getBytes("GB18030")  );


                                }   while (c_payment_mode.moveToNext()); //move the cursor to next row.
                            }
                        }
                        c_payment_mode.close();





                    }
                }
                cursor_amount.close();








                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add("Sales(Checkout) by User: ".getBytes("GB18030"));
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                // The centre column has no heading here. An empty padLeft keeps the Amount heading
                // in line with the data rows.
                print_row_list.add(padRight("User",   margin_3_left).getBytes("GB18030"));
                print_row_list.add(  padLeft("", margin_3_center).getBytes("GB18030")  );
                print_row_list.add(  padLeft("Amount", margin_3_right).getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );



                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );





                Cursor cursor_get_user_sales;

                // One row per checkout user with the sum of ivh_total_amount (not the rounded
                // total), highest first.
                cursor_get_user_sales = tranDB.rawQuery(
                        "select " +
                                "   ivh_user_name, " +
                                "   sum(ivh_total_amount) as total " +

                                "   from t_invoice_header  a " +
                                "   where ivh_status  = 'POSTED' " +

                                "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                "   group by ivh_user_name " +
                                "   order by total desc  " +
                                "     ;" ,null

                );


                if ((cursor_get_user_sales!=null) && (cursor_get_user_sales.getCount() > 0)) {

                    cursor_get_user_sales.moveToFirst();
                    do {

                        String this_user_name = "";

                        this_user_name = cursor_get_user_sales.getString(cursor_get_user_sales.getColumnIndex("ivh_user_name"));
                        // Only an empty name is replaced with "<Unspecified>". Other names print
                        // as stored.
                        if (this_user_name.equals("")) {
                            this_user_name = "<Unspecified>";
                        }

                        print_row_list.add(padRight(  this_user_name  , margin_3_left).getBytes("GB18030"));
                        print_row_list.add(  padLeft("", margin_3_center).getBytes("GB18030")  );
                        print_row_list.add(  padLeft(String.format("%.2f",  cursor_get_user_sales.getFloat(cursor_get_user_sales.getColumnIndex("total"))
                        ), margin_3_right).getBytes("GB18030")  );


                        print_row_list.add(  "\n".getBytes("GB18030")  );


                    }   while (cursor_get_user_sales.moveToNext()); //move the cursor to next row.
                }
                cursor_get_user_sales.close();









                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add("Order by User: ".getBytes("GB18030"));
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(padRight("User",   margin_3_left).getBytes("GB18030"));
                print_row_list.add(  padLeft("Qty", margin_3_center).getBytes("GB18030")  );
                print_row_list.add(  padLeft("Amount", margin_3_right).getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );



                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );





                Cursor cursor_get_user_order;

                // One row per order user: the number of POSTED orders (shown in the Qty column)
                // and their summed total, highest total first.
                cursor_get_user_order = tranDB.rawQuery(
                        "select " +
                                "   orh_user_name, " +
                                "   sum(orh_total_amount) as total , " +
                                "   count(orh_id) as total_count " +

                                "   from t_order_header a  " +
                                "   where orh_status  = 'POSTED' " +

                                "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                "   group by orh_user_name " +
                                "   order by total desc  " +
                                "     ;" ,null

                );


                if ((cursor_get_user_order!=null) && (cursor_get_user_order.getCount() > 0)) {

                    cursor_get_user_order.moveToFirst();
                    do {

                        String this_user_name = "";

                        this_user_name = cursor_get_user_order.getString(cursor_get_user_order.getColumnIndex("orh_user_name"));
                        if (this_user_name.equals("")) {
                            this_user_name = "<Unspecified>";
                        }

                        // The count is read as a string and right-aligned in the narrow centre
                        // column, for example 7 within margin_3_center.
                        print_row_list.add(padRight(  this_user_name  , margin_3_left).getBytes("GB18030"));
                        //  Qty
                        print_row_list.add(  padLeft(cursor_get_user_order.getString(cursor_get_user_order.getColumnIndex("total_count")), margin_3_center).getBytes("GB18030")  );
                        print_row_list.add(  padLeft(String.format("%.2f",  cursor_get_user_order.getFloat(cursor_get_user_order.getColumnIndex("total"))
                        ), margin_3_right).getBytes("GB18030")  );


                        print_row_list.add(  "\n".getBytes("GB18030")  );


                    }   while (cursor_get_user_order.moveToNext()); //move the cursor to next row.
                }
                cursor_get_user_order.close();






                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add("Rejected Sales: ".getBytes("GB18030"));
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(padRight("Doc#",   margin_3_left).getBytes("GB18030"));
                print_row_list.add(  padLeft("", margin_3_center).getBytes("GB18030")  );
                print_row_list.add(  padLeft("Amount", margin_3_right).getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );



                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );





                Cursor cursor_get_rejected_doc;

                // Lists each REJECTED invoice in the window by id and total, in id order, with no
                // summing.
                cursor_get_rejected_doc = tranDB.rawQuery(
                        "select " +
                                "   ivh_id, " +
                                "   created_date, " +
                                "   ivh_total_amount " +

                                "   from t_invoice_header a  " +
                                "   where ivh_status  = 'REJECTED' " +

                                "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                "   order by ivh_id " +
                                "     ;" ,null

                );


                if ((cursor_get_rejected_doc!=null) && (cursor_get_rejected_doc.getCount() > 0)) {

                    cursor_get_rejected_doc.moveToFirst();
                    do {

                        print_row_list.add(padRight(cursor_get_rejected_doc.getString(cursor_get_rejected_doc.getColumnIndex("ivh_id")),   margin_3_left).getBytes("GB18030"));
                        print_row_list.add(  padLeft("", margin_3_center).getBytes("GB18030")  );
                        print_row_list.add(  padLeft(String.format("%.2f", cursor_get_rejected_doc.getFloat(cursor_get_rejected_doc.getColumnIndex("ivh_total_amount")))
                                , margin_3_right).getBytes("GB18030")  );


                        print_row_list.add(  "\n".getBytes("GB18030")  );


                    }   while (cursor_get_rejected_doc.moveToNext()); //move the cursor to next row.
                }
                cursor_get_rejected_doc.close();






                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add("Rejected Order Item: ".getBytes("GB18030"));
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(padRight("Product",   margin_3_left).getBytes("GB18030"));
                print_row_list.add(  padLeft("Order ID", margin_3_center).getBytes("GB18030")  );
                print_row_list.add(  padLeft("Amount", margin_3_right).getBytes("GB18030")  );



                print_row_list.add(  "\n".getBytes("GB18030")  );



                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );





                Cursor cursor_get_rejected;

                // Rejected invoice items joined to their order header. The window filters on the
                // order header's created_date, and the listing runs in order, then item, sequence.
                cursor_get_rejected = tranDB.rawQuery(
                        "select " +
                                "   ifnull(ivi_order_id,0) as ivi_order_id  , " +
                                "   ivi_product_name, " +
                                "   ifnull(ivi_total_amount,0) as ivi_total_amount " +

                                "   from t_order_header a, t_invoice_item b  " +
                                "   where orh_id = ivi_order_id  " +
                                "   and ivi_status  = 'REJECTED' " +

                                "   and a.created_date  >= '" + report_selected_date_start + "' " +
                                "   and a.created_date  <= '" + report_selected_date_end + "' " +

                                "   order by orh_id,ivi_id " +
                                "     ;" ,null

                );


                if ((cursor_get_rejected!=null) && (cursor_get_rejected.getCount() > 0)) {

                    cursor_get_rejected.moveToFirst();
                    do {



                        String new_wrapstring = "";
                        String new_padstring = "";


                        // Product names are wrapped to margin_3_left bytes. For example, "Hot
                        // Chocolate Drink" at width 10 becomes three lines: "Hot", "Chocolate" and
                        // "Drink".
                        new_wrapstring =   wrapString_Chinese_v2(cursor_get_rejected.getString(cursor_get_rejected.getColumnIndex("ivi_product_name")), item_line_feed, margin_3_left, margin_3_left);


                        // Each wrapped line is padded by GB18030 byte width, so Chinese names take
                        // two columns per character, the same as the wrapper counted.
                        List<String> product_line_list = Arrays.asList(new_wrapstring.split("\\n"));

                        for (int line_no = 0; line_no < product_line_list.size() ; line_no++ ) {
                            new_padstring = padRight_Chinese(product_line_list.get(line_no), margin_3_left);

                            print_row_list.add(new_padstring.getBytes("GB18030"));


                            // Only the first line of a product carries the order id and amount.
                            // Later lines hold only the rest of the name.
                            if (line_no == 0) {
                                print_row_list.add(  padLeft(cursor_get_rejected.getString(cursor_get_rejected.getColumnIndex("ivi_order_id")), margin_3_center).getBytes("GB18030")  );
                                print_row_list.add(  padLeft(String.format("%.2f", cursor_get_rejected.getFloat(cursor_get_rejected.getColumnIndex("ivi_total_amount")))
                                        , margin_3_right).getBytes("GB18030")  );

                            }

                            print_row_list.add(  "\n".getBytes("GB18030")  );
                        }



                    }   while (cursor_get_rejected.moveToNext()); //move the cursor to next row.
                }
                cursor_get_rejected.close();






                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add(  "\n".getBytes("GB18030")  );

                print_row_list.add("Item Void in Cart: ".getBytes("GB18030"));
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                print_row_list.add(padRight("Product",   margin_3_left).getBytes("GB18030"));
                print_row_list.add(  padLeft("User", margin_3_center).getBytes("GB18030")  );
                print_row_list.add(  padLeft("Amount", margin_3_right).getBytes("GB18030")  );



                print_row_list.add(  "\n".getBytes("GB18030")  );



                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );





                Cursor cursor_get_void;

                // Voided cart items are filtered by the time of the void itself, not by an invoice
                // date, and are listed in void-time order. No status is checked.
                cursor_get_void = tranDB.rawQuery(
                        "select " +
                                "   crt_void_user_name, " +
                                "   crt_product_name, " +
                                "   crt_total_amount " +

                                "   from t_cart_void  " +
                                "   where  crt_void_datetime  >= '" + report_selected_date_start + "' " +
                                "   and crt_void_datetime  <= '" + report_selected_date_end + "' " +

                                "   order by crt_void_datetime " +
                                "     ;" ,null

                );


                if ((cursor_get_void!=null) && (cursor_get_void.getCount() > 0)) {

                    cursor_get_void.moveToFirst();
                    do {



                        String new_wrapstring = "";
                        String new_padstring = "";


                        new_wrapstring =   wrapString_Chinese_v2(cursor_get_void.getString(cursor_get_void.getColumnIndex("crt_product_name")), item_line_feed, margin_3_left, margin_3_left);


                        List<String> product_line_list = Arrays.asList(new_wrapstring.split("\\n"));

                        for (int line_no = 0; line_no < product_line_list.size() ; line_no++ ) {
                            new_padstring = padRight_Chinese(product_line_list.get(line_no), margin_3_left);

                            print_row_list.add(new_padstring.getBytes("GB18030"));


                            if (line_no == 0) {
                                print_row_list.add(  padLeft(cursor_get_void.getString(cursor_get_void.getColumnIndex("crt_void_user_name")), margin_3_center).getBytes("GB18030")  );
                                print_row_list.add(  padLeft(String.format("%.2f", cursor_get_void.getFloat(cursor_get_void.getColumnIndex("crt_total_amount")))
                                        , margin_3_right).getBytes("GB18030")  );

                            }

                            print_row_list.add(  "\n".getBytes("GB18030")  );
                        }



                    }   while (cursor_get_void.moveToNext()); //move the cursor to next row.
                }
                cursor_get_void.close();




                //footer
                print_row_list.add(  separator_line.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );


                // The footer uses the current device time, separate from the report window.
                Calendar now = Calendar.getInstance();
                this.yr  =  now.get(Calendar.YEAR);
                this.mon =  now.get(Calendar.MONTH);
                this.dy  =   now.get(Calendar.DAY_OF_MONTH);
                this.hr  =  now.get(Calendar.HOUR_OF_DAY);
                this.min  =   now.get(Calendar.MINUTE);
                this.sec  =   now.get(Calendar.SECOND);

                // Built in the same zero-padded layout as the window strings, with 1 added to the
                // zero-based month.
                this_time_stamp = this.yr +  date_sep + String.format(int_fmt, this.mon +1)   +  date_sep + String.format(int_fmt, this.dy) + space ;
                this_time_stamp =   this_time_stamp + String.format(int_fmt, this.hr  +   0) +  time_sep + String.format(int_fmt, this.min + 0) +   time_sep + String.format(int_fmt, this.sec) + space ;


                print_row_list.add("\n".getBytes("GB18030"));

                print_row_list.add("Printed on: ".getBytes("GB18030"));
                print_row_list.add(  this_time_stamp.getBytes("GB18030")  );
                print_row_list.add(  "\n".getBytes("GB18030")  );

                // The footer name line is skipped when no active user was found.
                if (!this.active_user_full_name.equals("")) {
                    print_row_list.add(   this.active_user_full_name.getBytes("GB18030")   );
                    print_row_list.add("\n".getBytes("GB18030"));
                }



                String line_feed_text =  "";
                // Produces exactly set_line_feed_before_cut newlines. For example, 3 gives
                // "\n\n\n", and 0 or a negative value gives none.
                for ( int k = 1; k <= this.set_line_feed_before_cut; k++)
                {
                    line_feed_text  = line_feed_text + item_line_feed;
                }




                // A newline is the same single byte in UTF-8 and GB18030. NETWORK mode appends the
                // block a second time, so 3 configured feeds become 6.
                print_row_list.add(line_feed_text.getBytes("UTF-8"));

                if (this.setting_printer_selection_mode.equals("NETWORK")) {
                    print_row_list.add(line_feed_text.getBytes("UTF-8"));
                }




                // The cut command is sent only when set_paper_cutting is exactly "YES", with a
                // zero byte on each side of it.
                if (this.setting_paper_cutting.equals("YES")) {

                    print_row_list.add( byte_00  );
                    print_row_list.add(  cut_paper  );
                    print_row_list.add(byte_00);

                }



                if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {

                    if(mmSocket.isConnected()) {
                    }
                }

                if (this.setting_printer_selection_mode.equals("NETWORK")) {

                    if (!this.setting_network_printer_ip.equals("")) {
                        // The TCP connection opens only now, after every query has run.
                        // setSoTimeout limits blocking reads, not connecting or writing.
                        mmNetworkSocket = new Socket(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port));
                        mmNetworkSocket.setSoTimeout(5000);
                        mmOutputStream = mmNetworkSocket.getOutputStream();
                    }

                }







                // Chunks are written in list order. Their order decides which command applies to
                // which text.
                for (byte[] each_print_row : print_row_list)
                {
                    mmOutputStream.write( each_print_row);
                }

                // The Bluetooth stream is flushed but left open, so the next print can reuse the
                // connection.
                if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {

                    mmOutputStream.flush();
                }

                if (this.setting_printer_selection_mode.equals("NETWORK")) {

                    // Each NETWORK print uses its own socket, which is closed after the flush.
                    if (!this.setting_network_printer_ip.equals("")) {

                        mmOutputStream.flush();
                        mmOutputStream.close();
                        mmNetworkSocket.close();


                    }

                }


                Log.d("BT", "Device Printing Finished");





            }
            else {

                Log.d("BT", "Device isConnected = False");

            }



        }

        catch (NullPointerException e) {e.printStackTrace();
            // Any failure, including a bad date string or a null read from the database, closes
            // the Bluetooth link and both databases through closeBT. Chunks already written stay
            // printed.
            closeBT();
        } catch (Exception e) {e.printStackTrace();
            closeBT();

        } finally {
            // Closing a Socket that is already closed has no further effect, so the close here
            // after the success path changes nothing.
            if (mmNetworkSocket != null) {
                mmNetworkSocket.close();
            }
        }

    }

    /**
     * Ends the listener loop, closes the Bluetooth stream and socket in Bluetooth mode, and in
     * every mode closes both databases. After this call the instance cannot query again.
     */
    void closeBT() throws IOException {

        if (this.setting_printer_selection_mode.equals("BLUETOOTH")) {

            try {


                Log.d("BT", "Device Closing Bluetooth Socket");

                Log.d("BT", "SocketStatus: " + mmSocket.isConnected() );
                // Setting stopWorker ends the listener loop at its next check.
                stopWorker = true;


                if (mmOutputStream != null) {
                    mmOutputStream.close();
                }
                mmSocket.close();

                Log.d("BT", "SocketStatus: " + mmSocket.isConnected() );

                Log.d("BT", "Device Closed Bluetooth Socket");
            }
            catch (NullPointerException e) {e.printStackTrace();} catch (Exception e) {e.printStackTrace();}

        }



        // The databases are closed regardless of printer mode. Any later sendData on this instance
        // would query closed databases.
        if(posDB.isOpen()){
            posDB.close();
        }

        if(tranDB.isOpen()){
            tranDB.close();
        }


    }


    /**
     * Wraps source so that each line fits within length bytes of GB18030, using length2 for every
     * line after the first. Each source line is wrapped on its own, and the pieces are joined with
     * deliminator.
     */
    public static String wrapString_Chinese_v2(String source, String deliminator, int length, int length2) {


        Log.d("TestWrap","Start");
        byte[] gb18030Bytes;
        String result = "";
        String tmpStr = "";

        int tmp_length = 0;
        int total_word_length = 0;
        int total_row_length = 0;
        int total_row_length2 = 0;
        int c_line = 1;

        // A limit of -1 keeps empty trailing pieces, so a blank source line still yields its own,
        // empty line.
        for (String word : source.split("\n", -1)) {


            tmpStr = "";
            for (String word2 : word.split(" ", -1)) {

                try {
                    gb18030Bytes = word2.getBytes("GB18030");
                    // Width is counted in GB18030 bytes: one per ASCII character and two for
                    // common Chinese characters. An encoding failure keeps the previous value of
                    // the count.
                    total_word_length = gb18030Bytes.length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }



                try {
                    gb18030Bytes = tmpStr.getBytes("GB18030");
                    total_row_length = gb18030Bytes.length;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }



                // After the first output line, length switches to length2 and stays there for the
                // rest of the call.
                if (c_line > 1)
                {
                    length = length2;
                }


                // The +1 covers the separating space. The first word on a line is therefore stored
                // with a leading space, which only the final trim removes from the very start.
                if ((total_row_length + total_word_length + 1) <= length) {
                    tmpStr = tmpStr + " " + word2;
                }
                else {

                    // The current line is flushed before a word that does not fit, and the line
                    // counter moves on so that length2 applies.
                    if (!tmpStr.equals(""))
                    {
                        result = result + deliminator + tmpStr;
                        c_line = c_line + 1;

                        if (c_line > 1)
                        {
                            length = length2;
                        }
                    }

                    // A word that fits on an empty line starts the next line. Only a word longer
                    // than the whole limit is split by characters.
                    if (total_word_length <= length) {
                        tmpStr = word2;
                    }
                    else{

                        tmpStr = "";
                        String token1 = "";
                        // Splits an over-long word character by character. For example, "ABCDEFGH"
                        // at length 5 gives "ABCD" then "EFGH", because the +1 test below leaves
                        // each line at most length-1 bytes.
                        for (int l = 0; l < word2.length(); l++) {

                            token1 = Character.toString(word2.charAt(l));

                            try {
                                gb18030Bytes = token1.getBytes("GB18030");
                                tmp_length = gb18030Bytes.length;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }



                            try {
                                gb18030Bytes = tmpStr.getBytes("GB18030");
                                total_row_length2 = gb18030Bytes.length;

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }


                            Log.d("TestWrap 2",token1 + "(" +  String.valueOf(tmp_length) +  ")" );


                            if (c_line > 1)
                            {
                                length = length2;
                            }


                            if ((total_row_length2 + tmp_length + 1) <= length) {

                                tmpStr = tmpStr + token1;

                            }
                            else {

                                // The first emitted line has no deliminator in front. Every later
                                // one is joined with it.
                                if (result.equals(""))
                                {
                                    result = tmpStr;
                                    c_line = c_line + 1;

                                    if (c_line > 1)
                                    {
                                        length = length2;
                                    }
                                }
                                else{
                                    result = result + deliminator + tmpStr;
                                    c_line = c_line + 1;

                                    if (c_line > 1)
                                    {
                                        length = length2;
                                    }
                                }

                                tmpStr = token1;

                            }
                        }

                    }

                }

            }

            //NEXT LINE

            if (result.equals(""))
            {
                // When a source line ends, its last partial line is added, and the next source
                // line starts from an empty tmpStr.
                result = tmpStr;
            }
            else{
                result = result + deliminator + tmpStr;
            }


        }

        // Falls back to returning the source unchanged when no line was produced.
        if (result.equals(""))
        {
            result = source;
        }


        Log.d("WrapString","AfterWrap: " + result);

        // trim removes a leading deliminator or space. For example, "Hot Chocolate Drink" at width
        // 10 builds "\n Hot\nChocolate\nDrink", which trims to "Hot\nChocolate\nDrink".
        return result.trim();
    }

    /**
     * Pads with spaces until the GB18030 byte length reaches n. For example, two Chinese
     * characters take 4 bytes, so n = 17 adds 13 spaces. Text already at least n bytes long is
     * returned unchanged.
     */
    public static String padRight_Chinese(String s, int n) {

        byte[] gb18030Bytes;
        int tmp_length = 0;
        try {
            gb18030Bytes = s.getBytes("GB18030");
            tmp_length = gb18030Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        String full_text = "";
        if ((n - tmp_length) > 0) {
            // A new char array starts filled with '\0'. Replacing those characters gives a run of
            // exactly n - tmp_length spaces.
            full_text =  new String(new char[n - tmp_length]).replace("\0", " ");
        }



        return   s + full_text ;
    }



    /**
     * Wraps on spaces by character count. For example, "a bb ccc" at length 4 keeps "a bb", then
     * breaks before "ccc" because 4 + 3 exceeds 4. After each break, lastdelimPos is set to the
     * result length plus one.
     */
    public static String wrapString(String source, String deliminator, int length) {

        String result = "";
        int lastdelimPos = 0;
        for (String word : source.split(" ", -1)) {
            if (result.length() - lastdelimPos + word.length() > length) {
                result = result + deliminator + word;
                lastdelimPos = result.length() + 1; // + 1 extra,  for the extra carriage return
            } else {
                result = result +(result.isEmpty()?"":" ") + word;
            }
        }
        return result;
    }

    /**
     * Left-justifies in n characters. For example, padRight("User", 8) gives "User" plus four
     * spaces. Longer text is not cut, and n must be at least 1 or format throws.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies in n characters. For example, padLeft("37.50", 8) gives three spaces then
     * "37.50". Longer text is not cut, and n must be at least 1.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
