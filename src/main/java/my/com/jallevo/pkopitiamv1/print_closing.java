/*
 * Prints a shift-closing receipt for one batch number, either over a paired Bluetooth printer or
 * by building the whole receipt in memory for a network printer. The constructor reads printer and
 * company settings and the active user from the settings database, then looks for the Bluetooth
 * device. print picks the route from the printer mode and calls sendData. sendData writes printer
 * command bytes and padded text lines from the t_closing, t_closing_payment_mode and
 * t_invoice_header rows of the transaction database. closeBT and onDestroy close the socket and
 * both databases, so print reopens the databases before it reconnects.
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
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * All state lives in instance fields that the constructor fills and the print path reads, so one
 * instance serves one configured printer.
 */
public class print_closing {

    Context this_context;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * posDB holds settings, printers and the active user; tranDB holds the closing, payment-mode
     * and invoice rows that sendData reads.
     */
    SQLiteDatabase posDB, tranDB;

    String setting_company_name, setting_company_address, setting_gst;
    /**
     * Only the values "NETWORK" and "BLUETOOTH" for the selection mode make any method act, and
     * any printer size other than "58MM" gets the 42-column layout.
     */
    String setting_printer_selection_mode = "", setting_printer_name = "", setting_network_printer_code = "", setting_paper_cutting = "", setting_printer_size = "80MM";
    /**
     * Number of extra newlines written before the cut command; zero adds none.
     */
    int set_line_feed_before_cut = 0;
    String active_user_full_name = "", active_user_name = "";

    String setting_network_printer_ip = "";
    /**
     * Filled only when a t_printer row matches the network printer code, and left empty otherwise.
     */
    String setting_network_printer_port = "";

    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * readBuffer, readBufferPosition and stopWorker are shared between beginListenForData's worker
     * thread and closeBT, which sets stopWorker to end that loop.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;
    /**
     * Overwritten by each sendData call to build the "Printed on" stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp;

    /**
     * Loads everything the receipt needs up front, so changes made to t_setting after construction
     * are not seen by this instance.
     */
    public print_closing(Context context) {

        this_context = context;
        // Both databases are opened by name in private mode; the same names are used again in
        // print after closeBT has closed them.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", this_context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", this_context.MODE_PRIVATE, null);
        Cursor rs;

        // Only the first t_setting row is read; if the table is empty the settings keep their
        // field defaults.
        rs = posDB.rawQuery("select * from t_setting ", null);
        if (rs != null && rs.moveToFirst()) {
            setting_company_name = rs.getString(rs.getColumnIndex("set_company_name"));
            setting_company_address = rs.getString(rs.getColumnIndex("set_company_address"));
            set_line_feed_before_cut = rs.getInt(rs.getColumnIndex("set_line_feed_before_cut"));
            setting_printer_selection_mode = rs.getString(rs.getColumnIndex("set_printer_mode_selection"));
            setting_printer_name = rs.getString(rs.getColumnIndex("set_printer_name"));
            setting_network_printer_code = rs.getString(rs.getColumnIndex("set_network_printer_code"));
            setting_paper_cutting = rs.getString(rs.getColumnIndex("set_paper_cutting"));
            setting_printer_size = rs.getString(rs.getColumnIndex("set_printer_size"));
            setting_gst = rs.getString(rs.getColumnIndex("set_gst"));

            // The network printer's IP comes from t_printer through the code stored in the
            // settings row.
            Cursor rs_printer = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)});
            if (rs_printer != null && rs_printer.moveToFirst()) {
                setting_network_printer_ip = rs_printer.getString(rs_printer.getColumnIndex("prt_ip"));
                // The port is a fixed value rather than read from the printer row.
                setting_network_printer_port = "9100";
            }
            rs_printer.close();

        }
        rs.close();

        // Only the first active-user row is used, and its full name is printed at the foot of the
        // receipt when it is not empty.
        rs = posDB.rawQuery("select * from t_user_active     ", null);
        if (rs != null && rs.moveToFirst()) {
            active_user_full_name = rs.getString(rs.getColumnIndex("aur_full_name"));
            active_user_name = rs.getString(rs.getColumnIndex("aur_name"));
        }
        rs.close();

        // Runs after the settings are loaded because findBT needs the mode and the printer name.
        findBT();
    }

    /**
     * Sends one closing receipt for batch_no; errors are printed to the log and not passed to the
     * caller.
     */
    public void print(String batch_no) {
        // Network mode needs no connection step, because sendData buffers into memory and hands
        // the bytes off at the end.
        if (setting_printer_selection_mode.equals("NETWORK")) {
            try {
                sendData(batch_no);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                // A live socket is reused; otherwise the socket is rebuilt before printing.
                if (mmSocket != null && mmSocket.isConnected()) {
                    Log.d("BT", "Connected");
                    sendData(batch_no);
                } else {
                    Log.d("BT", "Disconnected, re-connect");
                    // closeBT also closes posDB and tranDB, so both are reopened here before
                    // sendData queries tranDB.
                    closeBT();
                    posDB = this_context.openOrCreateDatabase("pkopitiam_db", this_context.MODE_PRIVATE, null);
                    tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", this_context.MODE_PRIVATE, null);
                    // openBT swallows its own errors, so sendData may still run without a
                    // connected socket and then returns early after its isConnected check.
                    openBT();
                    sendData(batch_no);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * In Bluetooth mode, picks the first bonded device whose name equals the configured printer
     * name and stores it in mmDevice; mmDevice stays null when no name matches.
     */
    @SuppressWarnings("null")
    void findBT() {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT", "Find BT");
            try {

                // getDefaultAdapter returns null on a device without Bluetooth; the calls that
                // follow then throw, and the catch blocks below absorb that.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    Log.d("BT", "No Adapter");
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(mBluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Log.d("BT", "Bluetooth Not Enabled");
                }

                // Only already-paired devices are searched; no discovery scan is started.
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice mParingDevice : pairedDevices) {
                        Log.d("BT", "Finding Device..." + mParingDevice.getName().toString());
                        // Names are compared exactly and case-sensitively with the setting.
                        if (mParingDevice.getName().equals(setting_printer_name)) {
                            mmDevice = mParingDevice;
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
     * Opens an RFCOMM socket to mmDevice and keeps its output stream in mmOutputStream; any
     * failure is logged and leaves mmSocket null or unconnected.
     */
    void openBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                mmSocket = null;
                // createRfcommSocket is looked up by reflection on the device class and invoked
                // with channel 1 instead of using a UUID-based socket factory.
                Class<?> clazz = mmDevice.getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                // connect blocks the calling thread until the link is up or fails.
                mmSocket.connect();
                Log.d("BT", "Connection Established");
                Log.d("BT", "Device Socket Established");

                // sendData writes to this stream, so openBT must succeed before a Bluetooth print.
                mmOutputStream = mmSocket.getOutputStream();

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a background thread that polls mmInputStream and splits incoming bytes into lines at
     * each newline.
     */
    void beginListenForData() {
        try {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            // Holds one line at a time; readBufferPosition is the next free index and goes back to
            // zero after each newline.
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    // Loops until the thread is interrupted, closeBT sets stopWorker, or a read
                    // fails.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            // available is checked first so read is called only when bytes are
                            // already waiting.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // For example, the bytes 'O','K',10 copy "OK" out of
                                    // readBuffer and reset the position, and the newline itself is
                                    // not stored.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        // Bytes are decoded as US-ASCII, one character per byte.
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
                            // A read error ends the loop on its next check.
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
     * Builds and writes the whole receipt: header, batch line, cash count, totals, payment modes,
     * service charge, time stamp, feed and optional cut. Errors close the Bluetooth socket and
     * databases through closeBT.
     */
    void sendData(String batch_no) throws IOException {
        try {
            Log.d("BT", "Device Printing Started");

            // Printing goes ahead only for a connected Bluetooth socket or for network mode; any
            // other mode returns before writing anything.
            boolean allow_print = false;
            if (setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket.isConnected()) {
                allow_print = true;
            }

            if (setting_printer_selection_mode.equals("NETWORK")) {
                // In network mode the receipt is collected in memory and sent in one piece at the
                // end instead of being streamed.
                mmOutputStream = new ByteArrayOutputStream();
                allow_print = true;
            }


            if (allow_print == false) {
                Log.d("BT", "Device isConnected = False");
                return;
            }


            // Column widths are chosen so each row fills one printed line: 32 characters on 58MM
            // paper and 42 otherwise.
            int len_1 = 0, right_len_1 = 0, len_2 = 0, right_len_2 = 0, len_3 = 0, center_len_3 = 0, right_len_3 = 0, len_4 = 0, right_len_4 = 0;
            String line_char1 = "", string_prefix = "=";
            String log_tag = "";
            if (setting_printer_size.equals("58MM")) {
                len_1 = 15;
                // For 58MM: 15 + 17 = 32 for the two-column rows and 20 + 12 = 32 for the money
                // rows.
                right_len_1 = 32 - len_1;

                len_2 = 20;
                right_len_2 = 32 - len_2;

                // Denomination rows use three columns, 17 + 7 + 8 = 32 on 58MM and 22 + 10 + 10 =
                // 42 on wider paper.
                len_3 = 17;
                center_len_3 = 7;
                right_len_3 = 8;

                // The longer labels such as "Total Sales(Non-Cash)" get a wider left column, 24 +
                // 8 = 32 here and 27 + 15 = 42 below.
                len_4 = 24;
                right_len_4 = 8;

                line_char1 = "--------------------------------";
                log_tag = "BT";
            } else {
                len_1 = 15;
                right_len_1 = 42 - len_1;

                len_2 = 20;
                right_len_2 = 42 - len_2;

                len_3 = 22;
                center_len_3 = 10;
                right_len_3 = 10;

                len_4 = 27;
                right_len_4 = 15;
                line_char1 = "------------------------------------------";
                log_tag = "BT";
            }

            // string company name
            mmOutputStream.write(0x1B);
            // Each command is the ESC byte followed by a letter and one argument byte, with the
            // letter encoded in GB18030 like the rest of the text.
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);  // alignment 1 is center
            // ESC ! sets a print mode for the company name, and the same command with 0 follows it
            // so the following lines do not keep that mode.
            mmOutputStream.write(0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(57);
            mmOutputStream.write(setting_company_name.getBytes("GB18030"));
            mmOutputStream.write(0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));

            // string company address
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            // Left alignment is set and then replaced at once by centre, so the address lines
            // print centred.
            mmOutputStream.write(0); // alignment 0 is left
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);  // alignment 1 is center

            // A multi-line address is split on newlines so each part is written as its own centred
            // line.
            String[] lines = setting_company_address.split("\\n");
            for (int i = 0; i < lines.length; i++) {
                mmOutputStream.write(lines[i].getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }
            // Alignment goes back to left before the blank line and the title.
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);  // alignment 1 is center
            mmOutputStream.write(0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(57);
            mmOutputStream.write("Shift Closing".getBytes("GB18030"));
            mmOutputStream.write(0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);

            // The label is padded to len_1 and the value to the rest of the line; for 58MM,
            // "Batch#" takes 15 columns and ": " plus the batch takes 17.
            mmOutputStream.write(padRight("Batch#", len_1).getBytes("GB18030"));
            mmOutputStream.write(padRight(": " + batch_no, right_len_1).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(line_char1.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));


            // Only the first t_closing row for the batch is printed; with no row, the receipt goes
            // straight from the batch line to the footer.
            Cursor rs = tranDB.rawQuery("select * from t_closing        where cls_batch = ? ", new String[]{String.valueOf(batch_no)});
            try {
            if (rs != null && rs.moveToFirst()) {

                mmOutputStream.write(padRight("User", len_1).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + rs.getString(rs.getColumnIndex("cls_user_name")), right_len_1).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Initial Cash", len_2).getBytes("GB18030"));
                // Amounts are read as float and shown with two decimals, right-aligned into
                // right_len_2 columns.
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_initial_cash"))), right_len_2).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Each denomination row shows the count as "x" plus the count with two decimals,
                // then "=" plus the face value times the count.
                mmOutputStream.write(padRight("1 Cent", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_cents_1"))), center_len_3).getBytes("GB18030"));
                // For example, a count of 3 gives "x3.00" padded to the centre width and 0.01 × 3
                // gives "=0.03" padded to the right width.
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (0.01 * rs.getFloat(rs.getColumnIndex("cls_money_cents_1")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("5 Cents", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_cents_5"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (0.05 * rs.getFloat(rs.getColumnIndex("cls_money_cents_5")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("10 Cents", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_cents_10"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (0.1 * rs.getFloat(rs.getColumnIndex("cls_money_cents_10")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("20 Cents", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_cents_20"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (0.2 * rs.getFloat(rs.getColumnIndex("cls_money_cents_20")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("50 Cents", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_cents_50"))), center_len_3).getBytes("GB18030"));
                // For example, 4 coins of 50 cents give 0.5 × 4 = 2.0, printed as "=2.00".
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (0.5 * rs.getFloat(rs.getColumnIndex("cls_money_cents_50")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("1 Dollar", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_notes_1"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (1 * rs.getFloat(rs.getColumnIndex("cls_money_notes_1")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("5 Dollar", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_notes_5"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (5 * rs.getFloat(rs.getColumnIndex("cls_money_notes_5")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("10 Dollar", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_notes_10"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (10 * rs.getFloat(rs.getColumnIndex("cls_money_notes_10")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("20 Dollar", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_notes_20"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (20 * rs.getFloat(rs.getColumnIndex("cls_money_notes_20")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("50 Dollar", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_notes_50"))), center_len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (50 * rs.getFloat(rs.getColumnIndex("cls_money_notes_50")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("100 Dollar", len_3).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_money_notes_100"))), center_len_3).getBytes("GB18030"));
                // For example, 2 notes of 100 give "=200.00", which fits the 8-column right field
                // on 58MM.
                mmOutputStream.write(padLeft(string_prefix + String.format("%.2f", (100 * rs.getFloat(rs.getColumnIndex("cls_money_notes_100")))), right_len_3).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // Closing cash, the sales totals, cash transactions, difference and forfeit are
                // printed as stored in the closing row, not recalculated here.
                mmOutputStream.write(padRight("Closing Cash", len_2).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_closing_cash"))), right_len_2).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Sales", len_2).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_total_sales"))), right_len_2).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Sales(Cash)", len_4).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_total_sales_cash"))), right_len_4).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Sales(Non-Cash)", len_4).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_total_sales_non_cash"))), right_len_4).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Cash Transaction", len_2).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_total_cash_transaction"))), right_len_2).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Difference", len_2).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_total_different"))), right_len_2).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Forfeit", len_2).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", rs.getFloat(rs.getColumnIndex("cls_forfeit"))), right_len_2).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_char1.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // One line per payment-mode row of this batch, in cpm_id order, each with its mode
                // name and amount.
                String sqlString = "SELECT  *    " +
                        "FROM t_closing_payment_mode    " +
                        "where cpm_batch  = ?    " +
                        "order by cpm_id   ";

                Cursor rs_payment_mode;
                rs_payment_mode = tranDB.rawQuery(sqlString, new String[]{String.valueOf(batch_no)});
                try {
                // getCount is checked before moveToFirst, so an empty result writes no payment
                // lines.
                if (rs_payment_mode != null && rs_payment_mode.getCount() > 0) {
                    rs_payment_mode.moveToFirst();

                    if (rs_payment_mode != null) {
                        do {
                            mmOutputStream.write(padRight(rs_payment_mode.getString(rs_payment_mode.getColumnIndex("cpm_payment_mode")), len_2).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", rs_payment_mode.getFloat(rs_payment_mode.getColumnIndex("cpm_amount"))), right_len_2).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                        } while (rs_payment_mode.moveToNext());
                    }
                }
                } finally {
                    // The cursor is closed in finally so a write error does not leave it open.
                    rs_payment_mode.close();
                }

                mmOutputStream.write(line_char1.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                Cursor rs_service_charge;
                // The service charge is summed over all invoice headers in the batch.
                rs_service_charge = tranDB.rawQuery("SELECT sum(ivh_service_charge_total) as total_service_charge " +
                        "   FROM t_invoice_header    where ivh_closing_batch  = ?    ", new String[]{String.valueOf(batch_no)});
                try {
                // An aggregate query returns one row even when no invoice matches, so the Service
                // Charge line is still written; a null sum read by getFloat gives 0.00.
                if (rs_service_charge != null && rs_service_charge.getCount() > 0) {
                    rs_service_charge.moveToFirst();

                    if (rs_service_charge != null) {
                        do {
                            mmOutputStream.write(padRight("Service Charge", len_2).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", rs_service_charge.getFloat(rs_service_charge.getColumnIndex("total_service_charge"))), right_len_2).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                        } while (rs_service_charge.moveToNext());
                    }
                }
                } finally {
                    rs_service_charge.close();
                }
            }
            } finally {
                // Closes the closing-row cursor whether or not the inner writes succeeded.
                rs.close();
            }

            // This separator and the footer are written even when no closing row was found.
            mmOutputStream.write(line_char1.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            //--- time stamp
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, which is why one is added when the stamp is built.
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            // For example, 2 March gives the month "03" and the day "02".
            this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
            // Hours come from HOUR_OF_DAY, so 9 p.m. prints as "21"; each part is zero-padded to
            // two digits.
            this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("Printed on: ".getBytes("GB18030"));
            mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));
            // The operator line is skipped when no active user was found, since the field defaults
            // to an empty string.
            if (!active_user_full_name.equals("")) {
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }

            // line feed before cut
            String msg = "";
            // For example, a setting of 3 gives "\n\n\n"; zero or a negative value gives an empty
            // string.
            for (int i = 1; i <= set_line_feed_before_cut; i++) {
                msg = msg + "\n";
            }
            mmOutputStream.write(msg.getBytes("UTF-8"));

            // Network output gets the same run of feeds a second time.
            if (setting_printer_selection_mode.equals("NETWORK")) {
                mmOutputStream.write(msg.getBytes("UTF-8"));
            }

            //tell the printer to cut the paper with pre determined code
            if (setting_paper_cutting.equals("YES")) {
                // Written only when the setting is exactly "YES"; the bytes go after the feeds so
                // the cut lands below the printed text.
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1D);
                mmOutputStream.write(0x56);
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x00);
            }
            // Only the Bluetooth stream is flushed; the in-memory stream is read directly below.
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                mmOutputStream.flush();
            }
            if (setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
                // The buffered bytes are decoded back to a GB18030 string and handed, with the
                // printer IP and port, to network_sender, which is started with execute; nothing
                // is sent when no IP was found.
                network_sender MyNetworkSender = new network_sender(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port), new String(((ByteArrayOutputStream) mmOutputStream).toString("GB18030")));
                MyNetworkSender.execute();
            }

            Log.d(log_tag, "Device Printing Finished");
        } catch (NullPointerException e) {
            // On failure closeBT runs in both modes, which also closes posDB and tranDB.
            e.printStackTrace();
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    /**
     * In Bluetooth mode, stops the listener loop and closes the output stream and socket; in every
     * mode, it then closes both databases if they are open.
     */
    void closeBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket");
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                // Setting the flag ends beginListenForData's loop at its next check.
                stopWorker = true;
                if (mmOutputStream != null) {
                    mmOutputStream.close();
                }
                mmSocket.close();
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                Log.d("BT", "Device Closed Bluetooth Socket");

            } catch (NullPointerException n) {
                n.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After this the databases must be reopened before another query, as print does on its
        // reconnect path.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }

    }

    /**
     * Left-aligns s in a field at least n characters wide by padding with spaces on the right;
     * longer strings are not cut, for example padRight("Batch#", 15) adds nine spaces.
     */
    public static String padRight(String s, int n) {
        // n is placed into the format pattern, so it must be a positive width.
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s in a field at least n characters wide by padding on the left; for example
     * padLeft("12.50", 12) adds seven spaces in front.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Closes both databases if they are still open; the Bluetooth socket is left alone here.
     */
    public void onDestroy() {
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }
}
