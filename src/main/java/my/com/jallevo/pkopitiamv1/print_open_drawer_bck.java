/*
 * Sends a fixed cash-drawer command to either a paired Bluetooth printer or a network printer,
 * chosen by the stored printer mode. The constructor loads the first t_setting row and the
 * matching t_printer row, then calls findBT to pick the bonded device whose name matches the
 * stored printer name. print writes the command into a memory buffer for network_sender in network
 * mode. In Bluetooth mode it writes to the socket stream, reconnecting through closeBT and openBT
 * first when needed. openBT obtains only the output stream, while beginListenForData reads
 * newline-terminated replies and expects mmInputStream to be set first.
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
import java.util.Set;
import java.util.UUID;

public class print_open_drawer_bck {
    Context this_context;
    int counter;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Created by openBT on channel 1; print reconnects when it is null or disconnected.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Socket stream in Bluetooth mode; sendData swaps in a new ByteArrayOutputStream for each
     * network send.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Collects the current reply line; readBufferPosition counts its bytes and returns to 0 at
     * each newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    boolean stopWorker;
    String this_time_stamp;
    String setting_company_name, setting_company_address;
    /**
     * Only "NETWORK" and "BLUETOOTH" trigger any work; other values make every send and connect
     * step a no-op.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";
    String setting_open_drawer, setting_gst, setting_document_title;
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    private int yr, mon, dy, hr, min, sec;

    /**
     * Reads settings from the first t_setting row only, leaving defaults when the table is empty,
     * and closes the database before findBT runs.
     */
    public print_open_drawer_bck(Context ctx) {
        this_context = ctx;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        Cursor c = posDB.rawQuery("select * from t_setting ",null);
        if(c!=null) {
            if(c.moveToFirst()) {
                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));
                setting_printer_selection_mode = c.getString(c.getColumnIndex("set_printer_mode_selection"));
                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_network_printer_code = c.getString(c.getColumnIndex("set_network_printer_code"));
                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
                setting_open_drawer = c.getString(c.getColumnIndex("set_open_drawer"));
                setting_gst = c.getString(c.getColumnIndex("set_gst"));
                setting_document_title = c.getString(c.getColumnIndex("set_document_title"));

                //Fill network printer data
                Cursor C3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  "
                        , new String[]{String.valueOf(setting_network_printer_code)});
                // The printer code from settings selects the row; a null code is passed as the
                // text "null".
                if (C3 != null) {
                    if (C3.moveToFirst()) {
                        //store printer details
                        setting_network_printer_ip = C3.getString(C3.getColumnIndex("prt_ip"));
                        // The port is fixed, not read from the row, and is set only alongside the
                        // IP.
                        setting_network_printer_port = "9100";
                    }
                }
                C3.close();

                if (setting_document_title.equals("")) {
                    setting_document_title = "Receipt";
                }
            }
        }
        c.close();
        posDB.close();
        // Depends on the mode loaded above, since findBT acts only in Bluetooth mode.
        findBT();
    }

    /**
     * Pads s with trailing spaces to width n, so padRight("ab", 5) gives "ab   "; longer strings
     * are not cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Pads with leading spaces instead, so padLeft("ab", 5) gives "   ab".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * All errors are caught and logged here, so the caller cannot tell whether the command was
     * delivered.
     */
    public void print() {
        if (setting_printer_selection_mode.equals("NETWORK")) {
            try {
                sendData();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            //Check socket connected, if not re connect
            try {
                // Reuses a connected socket; otherwise closes the old one and opens a new one
                // before sending.
                if (mmSocket != null && mmSocket.isConnected()) {
                    Log.d("BT", "Connected");
                    sendData();
                } else {
                    Log.d("BT", "Disconnected, re-connect");
                    // On the first call no socket exists, so closeBT's status log throws, is
                    // caught, and nothing is closed.
                    closeBT();
                    openBT();
                    sendData();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    void findBT() {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            Log.d("BT", "Find BT");
            try {
                // With no adapter, isEnabled below throws and the catch leaves mmDevice unset.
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
                        // A device with a null name throws here, and the catch ends the search
                        // with mmDevice unset.
                        Log.d("BT", "Finding Device..." + device.getName().toString());
                        // The first device whose name equals setting_printer_name is kept.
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

    //=========================Open Device socket ==============================
    void openBT() throws IOException {
        // No exception leaves this method; callers learn the outcome only from the socket's state.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Trying Connection");
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
                // Cleared so a failed creation leaves no earlier socket behind.
                mmSocket = null;
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                // createRfcommSocket(int) is invoked through reflection on channel 1.
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                // Blocks until connected or throws.
                mmSocket.connect();
                Log.d("BT", "Connection Established");
                Log.d("BT", "Device Socket Established");
                // Only the output stream is taken; mmInputStream and the listener are left as they
                // were.
                mmOutputStream = mmSocket.getOutputStream();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.d("BT", "Fail open Device Socket", e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BT", "Fail open Device Socket", e);
                // A socket created but not connected is closed again, so the next print starts
                // from a closed socket.
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }
                }
            }
        }
    }

    //=========================Start Listener CPU to read  and write to Memory ==============================
    void beginListenForData() {
        // Needs mmInputStream set beforehand; the polling thread gathers bytes until byte 10, then
        // copies them out as one US-ASCII line, for example 79, 75, 10 giving "OK". It stops on
        // stopWorker, interruption or a failed read.
        try {
            // Requires a Looper on the calling thread; otherwise the exception is caught and no
            // thread starts.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() returns immediately, so the loop spins while no data
                            // arrives.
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
                                        //The variable data now contains our full command
                                        handler.post(new Runnable() {
                                            public void run() {

                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // A failed read, such as after the socket closes, stops the loop.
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

//=========================Send Data to printer ==============================

    void sendData() throws IOException {
        // On any exception closeBT is called, which affects only Bluetooth mode.
        try {
            Log.d("BT", "Device Printing Started");
            boolean allow_print = false;
            //Print on bluetooth
            if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                // Throws NullPointerException when no socket exists, caught below.
                if (mmSocket.isConnected()) {

                    allow_print = true;
                }
            }

            //Print On Network
            if (setting_printer_selection_mode.equals("NETWORK")) {
                // A new buffer each time keeps earlier bytes out of this send.
                mmOutputStream = new ByteArrayOutputStream();

                allow_print = true;
            }


            if (allow_print) {
                // The six bytes make up one command and must stay in this order.
                mmOutputStream.write(0x1B);// Command to OpenDrawer
                mmOutputStream.write('p');
                mmOutputStream.write((byte) 0);
                mmOutputStream.write((byte) 55);
                mmOutputStream.write((byte) 121);
                mmOutputStream.write((byte) 0);
                if (setting_printer_selection_mode.equals("BLUETOOTH")) {
                    // Socket output is flushed; network bytes wait in memory for the sender below.
                    mmOutputStream.flush();
                }

                //for print via tcp-ip on network
                if (setting_printer_selection_mode.equals("NETWORK")) {
                    // With no matching t_printer row the IP is empty and nothing is sent.
                    if (!setting_network_printer_ip.equals("")) {
                        // The buffer is converted to a String in the platform default charset, and
                        // port "9100" becomes the int 9100.
                        network_sender MyNetworkSender = new network_sender(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port), mmOutputStream.toString());
                        MyNetworkSender.execute();
                    }
                }
                Log.d("BT", "Device Printing Finished");
            }
            else //cannot print aloow
            {
                Log.d("BT","Device isConnected = False");
            }


        } catch (NullPointerException e) {
            e.printStackTrace();
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    //=========================Close Data to  Socket  ==============================
    void closeBT() throws IOException {
        // Acts only in Bluetooth mode, stopping the listener and closing the stream, then the
        // socket.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Log.d("BT", "Device Closing Bluetooth Socket" );
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                stopWorker = true;
                // A null stream throws here, and the catch skips the socket close.
                mmOutputStream.close();
                mmSocket.close();
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
                Log.d("BT", "Device Closed Bluetooth Socket" );
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    }
