/*
 * Prints a "GST By Document" report on a receipt printer, either over a Bluetooth RFCOMM socket or
 * by buffering the bytes and passing them to network_sender, using ESC/POS control bytes for
 * alignment, font mode and paper cut. The constructor must run first: it loads company, printer
 * and active-user settings from pkopitiam_db and, in Bluetooth mode, picks the paired device by
 * name. print() routes by printer mode: network mode goes straight to sendData, while Bluetooth
 * mode first rebuilds the socket through closeBT and openBT if it is down. sendData queries posted
 * invoice lines from pkopitiam_transaction_db grouped per document and GST rate, then writes the
 * rows and their totals. mmSocket and mmOutputStream are shared by all these methods, and closeBT
 * also closes both databases.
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class print_gst_document_report {
    /**
     * Compared exactly against "NETWORK" and "BLUETOOTH"; any other value makes print() do
     * nothing, and a null value read from t_setting makes the equals calls throw.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    /**
     * Only the exact value "58MM" selects the narrow 32-column layout in sendData; every other
     * value, including this default, gives the 42-column layout.
     */
    String setting_printer_size = "80MM";
    /**
     * Number of newlines written before the optional cut; zero or a negative value writes none,
     * because the loop in sendData runs from 1 up to this count.
     */
    int set_line_feed_before_cut = 0 ;

    String active_user_full_name = "" ;
    String active_user_name = "" ;
    String setting_company_name ;
    String setting_company_address ;
    String setting_gst ;
    /**
     * Both stay empty unless t_printer has a row for setting_network_printer_code; an empty IP
     * makes sendData build the network buffer but never send it.
     */
    String setting_network_printer_ip = "" ;
    String setting_network_printer_port = "" ;


    //BT
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * In Bluetooth mode this is the socket stream set by openBT; in network mode sendData replaces
     * it on each call with a fresh ByteArrayOutputStream, so every network print starts from an
     * empty buffer.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Read by the loop in beginListenForData; closeBT sets it to true to end that loop, and a read
     * failure sets it too.
     */
    boolean stopWorker;
    SQLiteDatabase posDB ;
    /**
     * closeBT closes this handle, which is why sendData checks isOpen and reopens it before
     * running its query.
     */
    SQLiteDatabase tranDB ;
    Context this_context ;

    /**
     * Scratch fields filled by sendData from the current Calendar just before the "Printed on"
     * line is built; they have no other reader in this class.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String this_time_stamp ;


    /**
     * Opens both app-private databases, copies settings into fields, then calls findBT, so the
     * Bluetooth device is chosen once per instance and a change of printer settings needs a new
     * instance.
     */
    public print_gst_document_report(Context context) {
        this_context = context ;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        // Only the first row of t_setting is read; if the table is empty every setting keeps its
        // field default, and setting_company_name stays null, which later makes sendData throw and
        // fall into its catch.
        Cursor cursor = posDB.rawQuery("select * from t_setting " , null);
        if(cursor != null && cursor.moveToFirst()) {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_selection_mode = cursor.getString(cursor.getColumnIndex("set_printer_mode_selection"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_network_printer_code = cursor.getString(cursor.getColumnIndex("set_network_printer_code"));
            set_line_feed_before_cut = cursor.getInt(cursor.getColumnIndex("set_line_feed_before_cut"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            // The printer code read from the settings row selects the network printer's IP; this
            // lookup happens only when a settings row was found.
            Cursor c3 = posDB. rawQuery("SELECT * FROM t_printer where prt_code = ?  "  , new String[]{String.valueOf(setting_network_printer_code)});
            if(c3 != null && c3.moveToFirst()) {
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                // The port is fixed to 9100 and is not read from t_printer; sendData later parses
                // it with Integer.valueOf.
                setting_network_printer_port = "9100";

            }
            c3.close();
        }
        cursor.close();

        // The first row of t_user_active supplies the name printed under the timestamp; with no
        // row both names stay empty and that line is skipped.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     " , null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // findBT only acts in Bluetooth mode, so in network mode mmDevice stays null and no
        // Bluetooth call is ever made.
        findBT();
    }

    /**
     * Plain holder for one product line; being a non-static inner class, an instance can only be
     * created through an existing print_gst_document_report object.
     */
    public class report_row {
        public String product_name ;
        public double product_quantity  ;
        public double product_amount  ;

        public report_row(String name, double quantity , double amount) {
            this.product_name = name ;
            this.product_quantity = quantity ;
            this.product_amount = amount;
        }
    }


    /**
     * The arguments pass unchanged to sendData: the two dates are bound as inclusive string bounds
     * on ivh_date, gst_code "ALL" drops the tax-code filter, and sort_by is accepted but the query
     * always orders by document number.
     */
    public void print(
             String selected_start_date
            ,String selected_end_date
            ,String  gst_code
            ,String sort_by
    ){
        if (setting_printer_selection_mode.equals("NETWORK")){
            try {
                sendData(
                         selected_start_date ,
                         selected_end_date  ,
                         gst_code ,
                         sort_by
                );
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (setting_printer_selection_mode.equals("BLUETOOTH")){
            try {

                        // If findBT found no device, mmSocket is null here and the call throws;
                        // the generic catch below logs it and nothing is printed.
                        if (mmSocket.isConnected()){
                            Log.d("BT","Connected");
                            sendData(
                                     selected_start_date ,
                                     selected_end_date  ,
                                     gst_code ,
                                    sort_by
                            );
                        }else{
                            Log.d("BT","Disconnected, re-connect");
                            // closeBT also closes posDB and tranDB, so sendData has to reopen the
                            // transaction database on this path; openBT then creates a new socket
                            // and output stream for the same mmDevice.
                            closeBT();
                            openBT();
                            sendData(
                                     selected_start_date ,
                                     selected_end_date  ,
                                     gst_code ,
                                    sort_by
                            );
                        }


            } catch (IOException ex) {
                ex.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    // this will find a bluetooth printer device
    void findBT() {
        // Scans bonded devices and keeps the first one whose name equals setting_printer_name
        // exactly, case included; with no match mmDevice keeps its earlier value, null on first
        // use.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT", "Find BT");
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Log.d("BT", "No Adapter");
                }

                // The enable-request intent is built but never started here, so a disabled adapter
                // is only logged and the scan still goes ahead.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT", "Bluetooth Not Enabled");
                }
                // With no adapter, the isEnabled call above already threw and this point is not
                // reached; the NullPointerException catch below logs it and leaves mmDevice null.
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
            }catch (NullPointerException e) {
                e.printStackTrace();
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {
        // Any failure, including a null mmDevice or a refused connection, is caught and logged
        // rather than thrown, so callers must check mmSocket.isConnected(), as sendData does,
        // before trusting the connection.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");

                // Standard SerialPortService ID
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                mmSocket = null;
                // Looks up createRfcommSocket through reflection and invokes it with channel 1, so
                // the socket opens on that fixed RFCOMM channel instead of through the uuid
                // declared above.
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE});
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, new Object[]{1});
                // connect() blocks the calling thread until the link is made or fails; print()
                // calls it on whatever thread invoked print.
                mmSocket.connect();

                Log.d("BT", "Connection Established");
                Log.d("BT", "Device Socket Established");
                // Only the output stream is kept; mmInputStream is never set here, so
                // beginListenForData depends on some other code assigning it.
                mmOutputStream = mmSocket.getOutputStream();
            }catch (NullPointerException e) {
                e.printStackTrace();
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // listens for newline-terminated data coming back from the printer
    void beginListenForData() {

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, or construction throws and the catch below logs it.
        try {
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() without blocking; the loop ends on interrupt, when
                    // stopWorker is set by closeBT, or after an IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // A newline completes a line: the collected bytes are
                                        // copied out and decoded as US-ASCII, and the position
                                        // resets so the next line starts at index 0.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // Bytes before a newline collect here; readBuffer holds
                                        // 1024 bytes, so a longer line with no newline would run
                                        // past its end.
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
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Printer Command Codes - ESC/POS

    // this will send text data to be printed by the bluetooth printer
    void sendData(
             String selected_date_start
            ,String selected_date_end
            ,String gst_code
            ,String sort_by
    ) throws IOException {
        // Writes the whole report into mmOutputStream in a fixed order: header, column titles, one
        // row per document and GST rate, totals, timestamp, user, line feeds and cut. Any
        // exception is caught, logged, and followed by closeBT, which also closes both databases,
        // so nothing propagates to print() except through closeBT.
        try {
            int margin_1_left ;
            int margin_1_right ;

            int margin_5_col_1 ;
            int margin_5_col_2 ;
            int margin_5_col_3 ;
            int margin_5_col_4 ;
            int margin_5_col_5 ;
            int margin_5_col_6 ;

            String separator_line = "";
            String date_format = "%02d" ;

            String network_mode = "NETWORK";

            Log.d("BT", "Device Printing Started");
            boolean allow_print = false;

            // Bluetooth printing needs a connected socket; a null mmSocket throws here and ends in
            // the catch at the bottom.
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                if (mmSocket.isConnected()){
                    allow_print = true ;
                }
            }

            if (setting_printer_selection_mode.equals(network_mode)) {
                // Network mode always prints: the bytes go into this in-memory buffer and reach
                // the printer only at the end, if an IP is known.
                mmOutputStream = new ByteArrayOutputStream();
                allow_print = true;
            }

            if (allow_print) {

                // Widths are chosen so each line fills the paper: 58MM gives 15+17 and
                // 9+0+7+4+5+7, both 32, matching the 32-dash separator, while 80MM gives 15+27 and
                // 8+11+7+4+5+7, both 42.
                if (setting_printer_size.equals("58MM")) {
                    margin_1_left = 15;
                    margin_1_right = 17;
                    
                    margin_5_col_1 = 9 ;
                    margin_5_col_2 = 0 ;
                    margin_5_col_3 = 7 ;
                    margin_5_col_4 = 4 ;
                    margin_5_col_5 = 5 ;
                    margin_5_col_6 = 7 ;

                    separator_line = "--------------------------------" ;
                }else{
                    margin_1_left = 15;
                    margin_1_right = 27;

                    margin_5_col_1 = 8 ;
                    margin_5_col_2 = 11 ;
                    margin_5_col_3 = 7 ;
                    margin_5_col_4 = 4 ;
                    margin_5_col_5 = 5 ;
                    margin_5_col_6 = 7 ;
                    separator_line = "------------------------------------------" ;

                }
                // Center Print 
                mmOutputStream.write(0x1B);
                // ESC a sets justification: the byte after it is 1 for centre and 0 for left, and
                // it applies to every line written afterwards.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                // enlarge font size
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                // ESC ! sets the print mode; the setting stays in force until the next ESC !,
                // which is why it is reset to 0x00 right after the name.
                mmOutputStream.write(0x39);

                // print Company Name
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));

                // normal font size
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Left 
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // Center Print 
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                // The address is stored with line breaks; each part is printed centred on its own
                // line, and an address without breaks prints as one line.
                String[] address_array = setting_company_address.split("\\n");

                // print Company Address
                for (int i = 0 ; i < address_array.length ; i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }


                // Left 
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Center Print
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                // enlarge font size
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);

                // print document name 
                mmOutputStream.write("GST By Document Report".getBytes("GB18030"));

                // normal font size
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Left 
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // The label column is left-aligned to margin_1_left and the value column to
                // margin_1_right; padding never cuts text, so a long date or code simply runs past
                // the column.
                mmOutputStream.write(padRight("Report From",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+selected_date_start,margin_1_right).getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Date To",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+selected_date_end,margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Tax Code",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+gst_code,margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // bold the text
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                // Same ESC ! command as above, with 0x08 giving the bold header row, cleared again
                // by the 0x00 written after the titles.
                mmOutputStream.write(0x08);

                // print row
                mmOutputStream.write(padRight("Doc",margin_5_col_1).getBytes("GB18030"));
                // The 58MM layout has no Date column; its width is 0, so the column is skipped
                // altogether instead of being padded.
                if (!setting_printer_size.equals("58MM")){
                    mmOutputStream.write(padRight("Date",margin_5_col_2).getBytes("GB18030"));
                }
                mmOutputStream.write(padLeft("Taxable",margin_5_col_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("%",margin_5_col_4).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Tax",margin_5_col_5).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Total",margin_5_col_6).getBytes("GB18030"));

                // un-bold the text
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // GST totals per document and GST rate
                Cursor c_data ;
                Double sum_before_gst = 0.00 ;
                Double sum_gst = 0.00 ;
                Double sum_after_gst = 0.00 ;

                // closeBT closes this handle on every reconnect and after every failed print, so
                // it is reopened here before the query.
                if (!tranDB.isOpen()) {
                    tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
                }
                // Line items are summed per document, date and GST percentage, so a document with
                // items at two rates gives two rows; only POSTED headers whose date falls within
                // both bounds, inclusive, are included.
                if (gst_code.equals("ALL")){

                    c_data = tranDB. rawQuery(
                            "Select "
                            + "sum(ivi_total_before_gst) as total_before_gst,  "
                            + " sum(ivi_gst_amount) as total_gst , "
                            + " sum(ivi_total_amount) as total_after_gst , "
                            + " ivi_gst_percentage as gst_percentage , "
                            + "ivh_doc_no as doc_no  , "
                            + " ivh_date as doc_date  "
                            + "from t_invoice_header , t_invoice_item "
                            + " where ivh_id = ivi_header_id  "
                            + "and ivh_status  = 'POSTED' " 
                            + " and ivh_date >= ? "
                            + " and ivh_date <= ? "
                            + " group by ivh_doc_no , ivh_date, ivi_gst_percentage   "
                            + " order by ivh_doc_no   ; "
                    , new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)});

                }else{

                    // Same query as the ALL branch with an extra ivi_gst_code filter; the code is
                    // bound first, so the argument order must match the order of the placeholders.
                    c_data = tranDB. rawQuery(
                            "Select "
                            + "sum(ivi_total_before_gst) as total_before_gst,  "
                            + " sum(ivi_gst_amount) as total_gst , "
                            + " sum(ivi_total_amount) as total_after_gst , "
                            + " ivi_gst_percentage as gst_percentage , "
                            + "ivh_doc_no as doc_no  , "
                            + " ivh_date as doc_date  "
                            + "from t_invoice_header , t_invoice_item "
                            + " where ivh_id = ivi_header_id  "
                            + "and ivi_gst_code = ? "
                            + " and ivh_status  = 'POSTED' " 
                            + " and ivh_date >= ? "
                            + " and ivh_date <= ? "
                            + " group by ivh_doc_no , ivh_date, ivi_gst_percentage   "
                            + " order by ivh_doc_no   ; "
                    , new String[]{gst_code, String.valueOf(selected_date_start), String.valueOf(selected_date_end)});

                } 

                try {
                // An empty result skips the loop; the totals row still prints, with 0.00 in each
                // sum.
                if (c_data != null && c_data.getCount() > 0) {
                    c_data.moveToFirst();

                    if(c_data != null) {

                        do{

                            // Document numbers and dates are padded by GB18030 byte count, so text
                            // with two-byte characters still lines up in the byte-encoded columns.
                            mmOutputStream.write(padRight_Chinese(c_data.getString(c_data.getColumnIndex("doc_no")),margin_5_col_1).getBytes("GB18030"));
                            if (!setting_printer_size.equals("58MM")){
                                mmOutputStream.write(padRight_Chinese(c_data.getString(c_data.getColumnIndex("doc_date")),margin_5_col_2).getBytes("GB18030"));
                            }
                            // Display values are read as float and formatted to two decimals, and
                            // the rate with none; for example, 6.0 prints as "   6" in the 4-wide
                            // column.
                            mmOutputStream.write(padLeft(String.format("%.2f",c_data.getFloat(c_data.getColumnIndex("total_before_gst"))) ,margin_5_col_3).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.0f",c_data.getFloat(c_data.getColumnIndex("gst_percentage"))),margin_5_col_4).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f",c_data.getFloat(c_data.getColumnIndex("total_gst"))),margin_5_col_5).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f",c_data.getFloat(c_data.getColumnIndex("total_after_gst"))),margin_5_col_6).getBytes("GB18030"));

                            mmOutputStream.write("\n".getBytes("GB18030"));

                            // The totals add the double values, not the rounded text, so after
                            // many rows the printed total can differ by a cent from the sum of the
                            // printed row figures.
                            sum_before_gst = sum_before_gst + c_data.getDouble(c_data.getColumnIndex("total_before_gst")) ;
                            sum_gst = sum_gst + c_data.getDouble(c_data.getColumnIndex("total_gst")) ;
                            sum_after_gst = sum_after_gst + c_data.getDouble(c_data.getColumnIndex("total_after_gst"))  ;

                        } while(c_data.moveToNext()) ;
                    }

                }
                } finally {
                    // The cursor is closed even if a write throws inside the loop, before the
                    // outer catch runs.
                    c_data.close();
                }


                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The totals row follows the row layout: on 58MM nothing stands in for the Date
                // column, on 80MM eleven blank spaces do, and the rate column is blank padding.
                mmOutputStream.write(padRight("Total",margin_5_col_1).getBytes("GB18030"));

                if (setting_printer_size.equals("58MM")) {
                    mmOutputStream.write("".getBytes("GB18030"));
                }else{
                    mmOutputStream.write(padRight("",margin_5_col_2).getBytes("GB18030"));

                }

                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f",sum_before_gst)), margin_5_col_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(""), margin_5_col_4).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f",sum_gst)), margin_5_col_5).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f",sum_after_gst)), margin_5_col_6).getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);

                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Calendar.MONTH is zero-based, hence the +1; "%02d" pads each part, so a time of
                // 9 hours 7 minutes 3 seconds prints as "09:07:03".
                this_time_stamp = yr+ "-" + String.format(date_format,mon+1)+ "-"+String.format(date_format,dy)+" ";
                this_time_stamp = this_time_stamp+String.format(date_format,hr+0)+ ":"+String.format(date_format,min+0)+
                        ":"+String.format(date_format,sec)+" ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // active user
                if (active_user_full_name.equals("")){
                }else{
                    // The full name prints only when it is non-empty, which happens when
                    // t_user_active had a row.
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                String msg = "" ;

                // Builds one newline per configured line feed; a count of 3 gives "\n\n\n".
                for (int lf = 1 ; lf <= set_line_feed_before_cut ; lf++){
                    msg = msg + "\n";
                }
                // line feeds before cutting
                mmOutputStream.write(msg.getBytes("UTF-8"));

                if (setting_printer_selection_mode.equals(network_mode)) {
                    // Network mode writes the feed string a second time, so a count of 3 gives 6
                    // newlines before the cut instead of 3.
                    mmOutputStream.write(msg.getBytes("UTF-8"));
                }

                // GS V is the ESC/POS cut command; it is sent only when set_paper_cutting is
                // exactly "YES".
                if (setting_paper_cutting.equals("YES")) {
                    // cut paper
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write('V');
                    mmOutputStream.write(1);
                    mmOutputStream.write(0x00);
                }

                if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                    // The Bluetooth stream is flushed but not closed, so the socket stays open for
                    // the next print() call to reuse.
                    mmOutputStream.flush();

                }

                if (setting_printer_selection_mode.equals(network_mode)) {

                    // An empty IP means no t_printer row matched, and the buffered report is then
                    // dropped without being sent.
                    if (!setting_network_printer_ip.equals("")) {
                        network_sender MyNetworkSender;
                        // The buffer is decoded back to a String with GB18030 and given to
                        // network_sender along with the IP and the fixed port; execute() starts
                        // it, and this method returns without waiting for it to finish.
                        MyNetworkSender = new network_sender(
                                setting_network_printer_ip,
                                Integer.valueOf(setting_network_printer_port),
                                new String(((ByteArrayOutputStream) mmOutputStream).toString("GB18030"))
                        );
                        MyNetworkSender.execute();
                    }

                }
                Log.d("BT", "Device Printing Finished");


            }else{
                // Reached only in Bluetooth mode when the socket exists but is not connected, for
                // example after openBT failed to connect.
                Log.d("BT", "Device isConnected = False");

            }

        }catch (NullPointerException e) {
            // After any failure the Bluetooth socket and both databases are closed; posDB is not
            // reopened anywhere in the class.
            e.printStackTrace();
            closeBT();
        }

        catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }

    }

    // close the connection to bluetooth printer.
    void closeBT() throws IOException {

        // Bluetooth resources are released only in Bluetooth mode, but both databases are closed
        // in every mode.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");

                Log.d("BT", "SocketStatus: "+mmSocket.isConnected());

                // Closing the streams after setting this flag lets the listener loop end, either
                // on the flag or on the IOException from the closed stream.
                stopWorker = true;
                if (mmOutputStream != null) {
                    mmOutputStream.close();
                }
                mmSocket.close();

                Log.d("BT", "SocketStatus: "+mmSocket.isConnected());

                Log.d("BT", "Device Closed Bluetooth Socket");

            }catch (NullPointerException e) {
                e.printStackTrace();
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both handles are checked before closing, so a second call does no harm; sendData reopens
        // only tranDB afterwards.
        if (posDB.isOpen()){
            posDB.close();
        }
        if (tranDB.isOpen()){
            tranDB.close();
        }

    }


    /**
     * A minimum-width format left-justifies s within n characters and never truncates;
     * padRight("Doc", 8) gives "Doc" followed by 5 spaces, and a longer string comes back
     * unchanged.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }
    /**
     * Right-justifies within n characters without truncating; padLeft("Tax", 5) gives "  Tax".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
    /**
     * Pads by GB18030 byte length, not character count; a string of one two-byte character plus
     * "A" counts as 3, so with n = 8 it gets 5 spaces. Text at or over n bytes is returned
     * unchanged, and a null s throws before any padding.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0 ;
        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            text_length = gb18030Bytes.length;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String padding_text = "";
        // If encoding failed, text_length stays 0 and the full n spaces are added.
        int pad_n = n - text_length;
        if (pad_n > 0 ){
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text ;
    }

    /**
     * Joins space-separated tokens and inserts deliminator before a token that would push the
     * current line past length; the joining space is not counted. For example, "aa bb cc" with
     * "\n" and 5 gives "aa bb\ncc", and a single token longer than length is never split.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        String[] tokens = s.split(" ",-1);
        for (String token : tokens) {
            // result.length() - lastdelimPos is the length of the current line; for "aa bb" that
            // is 5, and 5 + 2 > 5 starts a new line.
            if (result.length() - lastdelimPos + token.length() > length){
                result += deliminator + token;
                // Marks where the new line begins, just after the deliminator, so the next length
                // check counts only that line.
                lastdelimPos = result.length() - token.length();
            }
            else{
                result += (result.isEmpty()?"":" ") + token;
            }
        }
        return result;
    }

    /**
     * Rounds half-up to at most two decimals by formatting and parsing back; 3.14159 becomes 3.14
     * and 2.0 stays 2.0, because "#.##" drops trailing zeros before parsing.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

}
