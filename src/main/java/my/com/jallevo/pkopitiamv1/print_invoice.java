/*
 * Turns one stored invoice into a single ESC/POS byte job and sends it to the configured receipt
 * printer. The constructor loads the first t_setting row into fields, looks up the network
 * printer's address and finds the paired Bluetooth device. print then reconnects Bluetooth if
 * needed and hands off to sendData, which builds every copy into one list of byte arrays before
 * writing it in one pass. Column widths, justification and font sizes come from the setting
 * fields, while the header, item, add-on, instruction, payment and tax rows come from the
 * transaction database. Callers construct once, print as often as needed and end with closeBT,
 * which closes the databases the other methods query.
 */
package my.com.jallevo.pkopitiamv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import static my.com.jallevo.pkopitiamv1.print_proforma.inPlaceholders;
import static my.com.jallevo.pkopitiamv1.print_proforma.padLeft;
import static my.com.jallevo.pkopitiamv1.print_proforma.padRight;
import static my.com.jallevo.pkopitiamv1.print_proforma.padRight_Chinese;
import static my.com.jallevo.pkopitiamv1.print_proforma.wrapString_Chinese_v2;

/**
 * Prints the receipt of one posted invoice (t_invoice_header by ivh_doc_no, its items with add-ons
 * and instructions, its payments) on the Bluetooth or network printer chosen in t_setting, the way
 * print_proforma prints orders, with the same receipt settings and the footer note. Both databases
 * are opened in the constructor and closed in closeBT.
 */
public class print_invoice {

    Context this_context;
    /**
     * Set only inside sendData, just before they are formatted into the "Printed on" stamp;
     * nothing else reads them.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Holds the stamp of the most recent copy; each copy overwrites it.
     */
    String this_time_stamp;

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays set after closeBT_socket closes it, so print checks isConnected() rather than null to
     * decide whether to reconnect.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * For Bluetooth this stream lives as long as the socket; in NETWORK mode sendData replaces it
     * with a new socket's stream on every call.
     */
    OutputStream mmOutputStream;

    /**
     * Only "BLUETOOTH" and "NETWORK" are acted on; any other value, including the empty default
     * left when t_setting has no row, makes sendData log and return without printing.
     */
    String setting_printer_selection_mode = "";
    String setting_printer_name = "";
    String setting_network_printer_code = "";
    String setting_paper_cutting = "";
    /**
     * The default only matters when t_setting is empty; otherwise it is replaced by
     * set_printer_size, where only "58MM" changes the layout.
     */
    String setting_printer_size = "80MM";
    String setting_open_drawer = "";
    String setting_company_name = "", setting_company_address = "";
    String setting_gst = "";
    String setting_use_big_total = "";
    String setting_document_title = "";
    String setting_show_product_code = "";
    String setting_show_product_name = "";
    String setting_show_discount = "";
    String setting_show_unit_price = "";
    String setting_show_gst_summary = "";
    String setting_group_similar_item = "";
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_service_charge = "";
    String setting_footer_note = "";
    String set_tax_name = "";
    /**
     * Number of blank lines fed before the cut; zero or less adds none.
     */
    int set_line_feed_before_cut = 0;

    /**
     * Both stay empty unless a t_printer row matches set_network_printer_code, and an empty IP
     * blocks NETWORK printing in sendData.
     */
    String setting_network_printer_ip = "";
    String setting_network_printer_port = "";

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Everything is read once here, so later changes to t_setting take effect only in a new
     * instance.
     */
    public print_invoice(Context context_passed) {
        this_context = context_passed;

        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        Cursor c_settings = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is used. If there is none, every field keeps its default and
        // the document title is not defaulted to "Receipt".
        if (c_settings != null && c_settings.moveToFirst()) {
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
            setting_use_big_total = c_settings.getString(c_settings.getColumnIndex("set_use_big_total"));
            setting_document_title = c_settings.getString(c_settings.getColumnIndex("set_document_title"));
            setting_show_product_code = c_settings.getString(c_settings.getColumnIndex("set_show_product_code"));
            setting_show_product_name = c_settings.getString(c_settings.getColumnIndex("set_show_product_name"));
            setting_show_discount = c_settings.getString(c_settings.getColumnIndex("set_show_discount"));
            setting_show_unit_price = c_settings.getString(c_settings.getColumnIndex("set_show_unit_price"));
            setting_show_gst_summary = c_settings.getString(c_settings.getColumnIndex("set_show_gst_summary"));
            setting_group_similar_item = c_settings.getString(c_settings.getColumnIndex("set_group_similar_item"));
            setting_show_customer_gst = c_settings.getString(c_settings.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = c_settings.getString(c_settings.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = c_settings.getString(c_settings.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_service_charge = c_settings.getString(c_settings.getColumnIndex("set_show_service_charge"));
            setting_footer_note = c_settings.getString(c_settings.getColumnIndex("set_footer_note"));
            set_tax_name = c_settings.getString(c_settings.getColumnIndex("set_tax_name"));

            // The printer lookup runs whatever the mode, but the IP it finds is used only in
            // NETWORK mode.
            Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer where prt_code = ?  ", new String[]{String.valueOf(setting_network_printer_code)});
            if (c3 != null && c3.moveToFirst()) {
                setting_network_printer_ip = c3.getString(c3.getColumnIndex("prt_ip"));
                // The port is always 9100, whatever the t_printer row holds.
                setting_network_printer_port = "9100";
            }
            c3.close();

            if (setting_document_title.equals("")) {
                setting_document_title = "Receipt";
            }
        }
        c_settings.close();

        // findBT has to run after the mode has been read, because it does nothing unless the mode
        // is BLUETOOTH.
        findBT();
    }

    /**
     * Prints no_of_copy copies of the invoice; open_drawer "YES" also kicks the drawer when
     * set_open_drawer is YES. Nothing is thrown: a printer that cannot be reached prints nothing.
     */
    public void print(String ivh_doc_no, Integer no_of_copy, String open_drawer) {
        try {
            // A new connection is tried only when there is no live socket. The stale socket is
            // closed first so its resources are released before openBT replaces mmSocket.
            if (setting_printer_selection_mode.equals("BLUETOOTH") && (mmSocket == null || !mmSocket.isConnected())) {
                closeBT_socket();
                openBT();
            }
            // sendData runs even if openBT failed; its own socket check then stops the print, and
            // any IOException it throws is caught below.
            sendData(ivh_doc_no, no_of_copy, open_drawer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first bonded device named set_printer_name.
     */
    void findBT() {
        // If no bonded device has a matching name, mmDevice stays null. openBT's call on it then
        // throws inside its try and is logged, so nothing prints.
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName() != null && device.getName().equals(setting_printer_name)) {
                        mmDevice = device;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects to the Bluetooth printer on RFCOMM channel 1; a failure is only logged.
     */
    void openBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            try {
                Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
                mmSocket.connect();
                // sendData writes Bluetooth jobs through this stream, which stays open across
                // print calls until closeBT_socket.
                mmOutputStream = mmSocket.getOutputStream();
            } catch (Exception e) {
                Log.d("BT", "Fail open Device Socket", e);
            }
        }
    }

    /**
     * Collects the whole job, covering every copy, the optional cut and the drawer pulse, into
     * print_row_list first, and writes it to the printer only at the end. So a failure while
     * reading the database sends nothing.
     */
    void sendData(String ivh_doc_no, Integer no_of_copy, String open_drawer) throws IOException {
        boolean allow_print = false;
        // Bluetooth needs a connected socket now, while network needs only a known IP, because the
        // network socket is opened later for each job.
        if (setting_printer_selection_mode.equals("BLUETOOTH") && mmSocket != null && mmSocket.isConnected()) {
            allow_print = true;
        }
        if (setting_printer_selection_mode.equals("NETWORK") && !setting_network_printer_ip.equals("")) {
            allow_print = true;
        }
        if (!allow_print) {
            Log.d("BT", "No printer to print invoice " + ivh_doc_no);
            return;
        }

        byte[] logo = null;
        // The logo is loaded once per call and reused for every copy. If the file is missing or
        // cannot be decoded, the receipt prints without a logo.
        File file = new File("/sdcard/pkopitiam_photo/logo/", "logo.jpg");
        if (file.exists()) {
            FileInputStream logo_stream = new FileInputStream(file);
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeStream(logo_stream);
            } finally {
                logo_stream.close();
            }
            if (bmp != null) {
                // The bytes from Utils.decodeBitmap are written to the printer unchanged, as one
                // entry of the job.
                logo = Utils.decodeBitmap(bmp);
            }
        }

        // ESC (27) starts each command. ESC 'a' followed by 0x00 or 0x01 sets left or center
        // alignment, and ESC '!' followed by a size byte sets the print mode.
        final byte[] byte_B_set_char = new byte[]{(byte) 27};
        byte[] byte_left_justify = new byte[]{0x00};
        byte[] byte_center_justify = new byte[]{0x01};
        byte[] byte_B_set_font_size = new byte[]{'!'};
        byte[] byte_small_font_size = new byte[]{0x00};
        byte[] byte_medium_font_size = new byte[]{0x08};
        byte[] byte_big_font_size = new byte[]{0x18};
        byte[] byte_title_font_size = new byte[]{0x39};

        // Each layout's widths add up to the line width. At 80MM: 15+27=42, 30+12=42, 15+12+15=42
        // and 15+10+7+10=42. At 58MM: 15+17=32, 20+12=32 and 12+10+10=32. The four-column widths
        // are never changed, because the price column is off at 58MM.
        int margin_1_left = 15, margin_1_right = 27;
        int margin_2_left = 30, margin_2_right = 12;
        int margin_3_left = 15, margin_3_center = 12, margin_3_right = 15;
        int margin_3a_center_left = 10, margin_3a_center_right = 7, margin_3a_right = 10;
        int margin_full_length = 42;
        String separator_line = "------------------------------------------";
        if (setting_printer_size.equals("58MM")) {
            margin_1_left = 15;
            margin_1_right = 17;
            margin_2_left = 20;
            margin_2_right = 12;
            margin_3_left = 12;
            margin_3_center = 10;
            margin_3_right = 10;
            margin_full_length = 32;
            separator_line = "--------------------------------";
        }
        // As on the bill, 80MM shows unit prices in a Price column, 58MM on a line under the item.
        boolean price_column = setting_show_unit_price.equals("YES") && !setting_printer_size.equals("58MM");

        // One list collects all copies, so a single write sends them back to back.
        List<byte[]> print_row_list = new ArrayList<>();

        // A no_of_copy of 0 builds no receipt, but the drawer pulse below can still be sent.
        for (int copy_index = 1; copy_index <= no_of_copy; copy_index++) {
            // The header is read again for each copy and closed at the end of that copy. A missing
            // invoice returns before anything is written.
            Cursor c_header = tranDB.rawQuery("select * from t_invoice_header where ivh_doc_no = ? ", new String[]{ivh_doc_no});
            if (!c_header.moveToFirst()) {
                c_header.close();
                return;
            }

            print_row_list.add(byte_B_set_char);
            print_row_list.add("a".getBytes("GB18030"));
            print_row_list.add(byte_center_justify);
            if (logo != null) {
                print_row_list.add(logo);
                print_row_list.add("\n".getBytes("GB18030"));
            }
            // The company name prints at title size, and the mode is reset to small before the
            // newline so the address lines come out small.
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(byte_title_font_size);
            print_row_list.add(setting_company_name.getBytes("GB18030"));
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(byte_small_font_size);
            print_row_list.add("\n".getBytes("GB18030"));
            // A company address stored with embedded newlines prints as one centered line per
            // part.
            for (String address_line : setting_company_address.split("\\n")) {
                print_row_list.add(address_line.getBytes("GB18030"));
                print_row_list.add("\n".getBytes("GB18030"));
            }
            print_row_list.add("\n".getBytes("GB18030"));
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(byte_title_font_size);
            print_row_list.add(setting_document_title.getBytes("GB18030"));
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(byte_small_font_size);
            print_row_list.add("\n\n".getBytes("GB18030"));

            // Everything from the document number to the totals prints left-aligned.
            print_row_list.add(byte_B_set_char);
            print_row_list.add("a".getBytes("GB18030"));
            print_row_list.add(byte_left_justify);

            print_row_list.add((padRight("No: " + c_header.getString(c_header.getColumnIndex("ivh_doc_no")), margin_1_left)
                    + padRight("Table: " + c_header.getString(c_header.getColumnIndex("ivh_table")), margin_1_right) + "\n").getBytes("GB18030"));
            print_row_list.add(("Date: " + c_header.getString(c_header.getColumnIndex("created_date")) + "\n").getBytes("GB18030"));
            print_row_list.add(("Cashier: " + c_header.getString(c_header.getColumnIndex("ivh_user_name")) + "\n").getBytes("GB18030"));

            String customer_name = c_header.getString(c_header.getColumnIndex("ivh_customer_name"));
            // The Bill To block, with its optional addresses and GST number, appears only when the
            // invoice has a customer name.
            if (customer_name != null && !customer_name.equals("")) {
                print_row_list.add(separator_line.getBytes("GB18030"));
                print_row_list.add(("\nBill To: \n" + customer_name + "\n").getBytes("GB18030"));
                if (setting_show_customer_billing_address.equals("YES")) {
                    print_row_list.add((c_header.getString(c_header.getColumnIndex("ivh_customer_address_billing")) + "\n").getBytes("GB18030"));
                }
                if (setting_show_customer_delivery_address.equals("YES")) {
                    print_row_list.add(("Deliver To: " + c_header.getString(c_header.getColumnIndex("ivh_customer_address_delivery")) + "\n").getBytes("GB18030"));
                }
                String customer_gst_no = c_header.getString(c_header.getColumnIndex("ivh_customer_gst_no"));
                if (setting_show_customer_gst.equals("YES") && customer_gst_no != null && !customer_gst_no.equals("")) {
                    print_row_list.add(("GST No. :" + customer_gst_no + "\n").getBytes("GB18030"));
                }
            }

            print_row_list.add(separator_line.getBytes("GB18030"));
            print_row_list.add("\n".getBytes("GB18030"));
            // The header row uses the same widths as the item rows below, so the headings line up
            // over the values.
            if (price_column) {
                print_row_list.add((padRight("Product", margin_3_left) + padLeft("Price", margin_3a_center_left) + padLeft("Qty", margin_3a_center_right) + padLeft("Amt", margin_3a_right) + "\n").getBytes("GB18030"));
            } else {
                print_row_list.add((padRight("Product", margin_3_left) + padLeft("Qty", margin_3_center) + padLeft("Amt", margin_3_right) + "\n").getBytes("GB18030"));
            }
            print_row_list.add(separator_line.getBytes("GB18030"));
            print_row_list.add("\n".getBytes("GB18030"));

            // Read before the item loop, because the loop shows item service charges only when
            // this header total is above zero.
            double service_charge_amount = c_header.getDouble(c_header.getColumnIndex("ivh_service_charge_total"));
            // Grouping merges the items that print alike, as on the bill; ivi_id then lists the
            // merged items' ids.
            Cursor c_item;
            // In both queries the columns keep the names the loop reads (ivi_quantity, ivi_id, and
            // so on), so one loop serves both. Grouped rows sum their quantities and amounts.
            if (setting_group_similar_item.equals("YES")) {
                c_item = tranDB.rawQuery("select sum(ivi_quantity) as ivi_quantity, sum(ivi_discount_total) as ivi_discount_total, sum(ivi_total_service_charge) as ivi_total_service_charge, "
                        + " sum(ivi_total_amount) as ivi_total_amount, GROUP_CONCAT(ivi_id) as ivi_id, ivi_product_code, ivi_product_name, ivi_price, ivi_uom "
                        + " from t_invoice_item where ivi_doc_no = ? "
                        + " group by ivi_product_code, ivi_product_name, ivi_product_description, ivi_price, ivi_uom, ivi_gst_code, ivi_gst_percentage ", new String[]{ivh_doc_no});
            } else {
                c_item = tranDB.rawQuery("select * from t_invoice_item where ivi_doc_no = ? ", new String[]{ivh_doc_no});
            }
            if (c_item.moveToFirst()) {
                do {
                    String line_text = "";
                    if (setting_show_product_code.equals("YES")) {
                        line_text = c_item.getString(c_item.getColumnIndex("ivi_product_code")) + "\n";
                    }
                    if (setting_show_product_name.equals("YES")) {
                        line_text = line_text + c_item.getString(c_item.getColumnIndex("ivi_product_name")) + "\n";
                    }
                    // When neither the code nor the name is shown, a "-" keeps each item visible
                    // as its own line.
                    if (line_text.equals("")) {
                        line_text = "-" + "\n";
                    }
                    line_text = wrapString_Chinese_v2(line_text, "\n", margin_3_left, margin_full_length);

                    boolean show_qty_uom = false;
                    // Only the first non-blank wrapped line carries the price, quantity and
                    // amount. For example, with code "A01" and name "Kopi O" both shown, "A01"
                    // gets the columns and "Kopi O" prints alone below it.
                    for (String line : line_text.split("\\n")) {
                        if (!line.trim().equals("")) {
                            print_row_list.add(padRight_Chinese(line.trim(), margin_3_left).getBytes("GB18030"));
                            if (!show_qty_uom) {
                                show_qty_uom = true;
                                if (price_column) {
                                    print_row_list.add(padLeft(String.format("%.2f", c_item.getFloat(c_item.getColumnIndex("ivi_price"))), margin_3a_center_left).getBytes("GB18030"));
                                }
                                // The quantity and unit share one column, right-aligned, whose
                                // width depends on whether the price column is present.
                                print_row_list.add(padLeft(c_item.getString(c_item.getColumnIndex("ivi_quantity")) + " " + c_item.getString(c_item.getColumnIndex("ivi_uom")), price_column ? margin_3a_center_right : margin_3_center).getBytes("GB18030"));
                                print_row_list.add(padLeft(String.format("%.2f", c_item.getFloat(c_item.getColumnIndex("ivi_total_amount"))), price_column ? margin_3a_right : margin_3_right).getBytes("GB18030"));
                            }
                            print_row_list.add("\n".getBytes("GB18030"));
                        }
                    }
                    // At 58MM, or whenever the price column is off, the unit price prints on its
                    // own line under the item instead.
                    if (setting_show_unit_price.equals("YES") && !price_column) {
                        print_row_list.add(("Price: " + String.format("%.2f", c_item.getFloat(c_item.getColumnIndex("ivi_price"))) + "\n").getBytes("GB18030"));
                    }
                    // A zero discount is left out even when discounts are shown.
                    if (setting_show_discount.equals("YES") && c_item.getFloat(c_item.getColumnIndex("ivi_discount_total")) > 0) {
                        print_row_list.add(("Discount: " + String.format("%.2f", c_item.getFloat(c_item.getColumnIndex("ivi_discount_total"))) + "\n").getBytes("GB18030"));
                    }
                    // Item service charges are hidden when the header charge was turned off.
                    if (setting_show_service_charge.equals("YES") && c_item.getFloat(c_item.getColumnIndex("ivi_total_service_charge")) > 0
                            && service_charge_amount > 0) {
                        print_row_list.add(("Service Charge: " + String.format("%.2f", c_item.getFloat(c_item.getColumnIndex("ivi_total_service_charge"))) + "\n").getBytes("GB18030"));
                    }

                    // An ungrouped row has one id, while a grouped row has a comma list such as
                    // "12,15". The ids are passed as bind arguments, so inPlaceholders must yield
                    // one placeholder per id.
                    String[] ivi_ids = c_item.getString(c_item.getColumnIndex("ivi_id")).split(",");
                    Cursor c_addon = tranDB.rawQuery("select * from t_invoice_item_addon where ivd_ivi_id in (" + inPlaceholders(ivi_ids.length) + ") ", ivi_ids);
                    while (c_addon.moveToNext()) {
                        print_row_list.add(padRight_Chinese("*" + c_addon.getString(c_addon.getColumnIndex("ivd_addon_name")), margin_3_left).getBytes("GB18030"));
                        // With the price column, the quantity width is 10+7=17, so an add-on's
                        // quantity ends at column 15+17=32, the same place as the Qty heading.
                        // Without it, the width is 12 and it ends at 15+12=27.
                        print_row_list.add(padLeft(c_addon.getString(c_addon.getColumnIndex("ivd_quantity")) + " " + c_addon.getString(c_addon.getColumnIndex("ivd_uom")), price_column ? margin_3a_center_left + margin_3a_center_right : margin_3_center).getBytes("GB18030"));
                        print_row_list.add("\n".getBytes("GB18030"));
                    }
                    c_addon.close();

                    Cursor c_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction where ivt_ivi_id in (" + inPlaceholders(ivi_ids.length) + ") ", ivi_ids);
                    while (c_instruction.moveToNext()) {
                        print_row_list.add((padRight_Chinese("*" + c_instruction.getString(c_instruction.getColumnIndex("ivt_instruction_name")), margin_3_left) + "\n").getBytes("GB18030"));
                    }
                    c_instruction.close();
                } while (c_item.moveToNext());
            }
            c_item.close();

            print_row_list.add(separator_line.getBytes("GB18030"));
            print_row_list.add("\n".getBytes("GB18030"));

            // Every summary line before the grand total uses the medium size, or the big size when
            // set_use_big_total is YES.
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(setting_use_big_total.equals("YES") ? byte_big_font_size : byte_medium_font_size);

            double discount_amount = c_header.getDouble(c_header.getColumnIndex("ivh_discount_total"));
            double rounding_amount = c_header.getDouble(c_header.getColumnIndex("ivh_rounding_amount"));
            if (discount_amount > 0) {
                print_row_list.add((padRight("Total Discount", margin_2_left) + padLeft(String.format("%.2f", discount_amount), margin_2_right) + "\n").getBytes("GB18030"));
            }
            // The before-tax and tax lines depend only on set_gst, not on whether the invoice has
            // any tax.
            if (setting_gst.equals("YES")) {
                print_row_list.add((padRight("Total Before Tax", margin_2_left) + padLeft(String.format("%.2f", c_header.getDouble(c_header.getColumnIndex("ivh_total_before_gst"))), margin_2_right) + "\n").getBytes("GB18030"));
                // An empty set_tax_name falls back to the label "Tax Amount".
                print_row_list.add((padRight(set_tax_name.equals("") ? "Tax Amount" : set_tax_name, margin_2_left) + padLeft(String.format("%.2f", c_header.getDouble(c_header.getColumnIndex("ivh_gst_amount"))), margin_2_right) + "\n").getBytes("GB18030"));
            }
            if (service_charge_amount > 0) {
                print_row_list.add((padRight("Service Charge", margin_2_left) + padLeft(String.format("%.2f", service_charge_amount), margin_2_right) + "\n").getBytes("GB18030"));
            }
            // The unrounded total and the rounding line appear only when rounding is non-zero. For
            // example, 10.02 rounded by -0.02 shows Total Amount 10.02, Rounding -0.02 and Total
            // 10.00.
            if (rounding_amount > 0 || rounding_amount < 0) {
                print_row_list.add((padRight("Total Amount", margin_2_left) + padLeft(String.format("%.2f", c_header.getDouble(c_header.getColumnIndex("ivh_total_amount"))), margin_2_right) + "\n").getBytes("GB18030"));
                print_row_list.add((padRight("Rounding", margin_2_left) + padLeft(String.format("%.2f", rounding_amount), margin_2_right) + "\n").getBytes("GB18030"));
            }
            // The rounded grand total always prints big, whatever set_use_big_total says, and the
            // size then drops back to small for the payment lines.
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(byte_big_font_size);
            print_row_list.add((padRight("Total", margin_2_left) + padLeft(String.format("%.2f", c_header.getDouble(c_header.getColumnIndex("ivh_total_amount_rounded"))), margin_2_right) + "\n").getBytes("GB18030"));
            print_row_list.add(byte_B_set_char);
            print_row_list.add(byte_B_set_font_size);
            print_row_list.add(byte_small_font_size);

            // Each payment line shows the net amount kept. For example, 50.00 tendered with 7.50
            // change and no forfeit prints 42.50.
            Cursor c_payment = tranDB.rawQuery("SELECT ivp_payment_code, ivp_amount-ivp_change-ivp_forfeit FROM t_invoice_payment WHERE ivp_doc_no = ? ", new String[]{ivh_doc_no});
            while (c_payment.moveToNext()) {
                print_row_list.add((padRight(c_payment.getString(0), margin_2_left) + padLeft(String.format("%.2f", c_payment.getDouble(1)), margin_2_right) + "\n").getBytes("GB18030"));
            }
            c_payment.close();
            // Payment and Change come from the header totals, not from summing the lines above.
            print_row_list.add((padRight("Payment", margin_2_left) + padLeft(String.format("%.2f", c_header.getDouble(c_header.getColumnIndex("ivh_payment_amount"))), margin_2_right) + "\n").getBytes("GB18030"));
            print_row_list.add((padRight("Change", margin_2_left) + padLeft(String.format("%.2f", c_header.getDouble(c_header.getColumnIndex("ivh_change_amount"))), margin_2_right) + "\n").getBytes("GB18030"));
            // Closed here because this is the last read from the header for this copy.
            c_header.close();

            if (setting_show_gst_summary.equals("YES")) {
                print_row_list.add(("\nGST Summary: \n" + separator_line + "\n").getBytes("GB18030"));
                print_row_list.add((padRight("GST (%)", margin_3_left) + padLeft("Amount", margin_3_center) + padLeft("Tax", margin_3_right) + "\n" + separator_line + "\n").getBytes("GB18030"));
                // Amounts are grouped by tax code and rate, and the highest rate prints first.
                Cursor c_gst_summary = tranDB.rawQuery("select sum(ivi_total_before_gst) as before_gst_amount, sum(ivi_gst_amount) as gst_amount, ivi_gst_code, ivi_gst_percentage "
                        + " from t_invoice_item where ivi_doc_no = ? group by ivi_gst_code, ivi_gst_percentage order by ivi_gst_percentage desc ", new String[]{ivh_doc_no});
                while (c_gst_summary.moveToNext()) {
                    print_row_list.add((padRight(c_gst_summary.getString(c_gst_summary.getColumnIndex("ivi_gst_code")) + " (" + c_gst_summary.getString(c_gst_summary.getColumnIndex("ivi_gst_percentage")) + "%)", margin_3_left)
                            + padLeft(String.format("%.2f", c_gst_summary.getFloat(c_gst_summary.getColumnIndex("before_gst_amount"))), margin_3_center)
                            + padLeft(String.format("%.2f", c_gst_summary.getFloat(c_gst_summary.getColumnIndex("gst_amount"))), margin_3_right) + "\n").getBytes("GB18030"));
                }
                c_gst_summary.close();
                print_row_list.add((separator_line + "\n").getBytes("GB18030"));
            }

            // The footer note is centered, as the job order's is.
            if (!setting_footer_note.equals("")) {
                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_center_justify);
                print_row_list.add(("\n" + setting_footer_note + "\n").getBytes("GB18030"));
                print_row_list.add(byte_B_set_char);
                print_row_list.add("a".getBytes("GB18030"));
                print_row_list.add(byte_left_justify);
            }

            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1 below. For example, March gives 2, which
            // prints as "03".
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " "
                    + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";
            print_row_list.add(("\nPrinted on: " + this_time_stamp + "\n").getBytes("GB18030"));

            String temp = "";
            // The feed lines are only newlines, so the UTF-8 encoding here gives the same bytes as
            // GB18030.
            for (int i = 1; i <= set_line_feed_before_cut; i++) {
                temp = temp + "\n";
            }
            print_row_list.add(temp.getBytes("UTF-8"));

            // A zero byte is sent first, followed by the GS V cut command and its argument bytes,
            // once per copy.
            if (setting_paper_cutting.equals("YES")) {
                print_row_list.add(new byte[]{0x00});
                print_row_list.add(new byte[]{0x1D, 0x56});
                print_row_list.add(new byte[]{0x01, 0x00});
            }
        }

        // ESC p 0 55 121: the drawer pulse print_open_drawer sends.
        if (open_drawer.equals("YES") && setting_open_drawer.equals("YES")) {
            print_row_list.add(new byte[]{0x1B, 'p', 0, 55, 121});
        }

        // NETWORK mode opens a new socket for each job, points mmOutputStream at it and closes it
        // afterwards. Bluetooth reuses the stream opened in openBT and leaves it open.
        Socket s = null;
        try {
            if (setting_printer_selection_mode.equals("NETWORK")) {
                s = new Socket(setting_network_printer_ip, Integer.valueOf(setting_network_printer_port));
                s.setSoTimeout(5000);
                mmOutputStream = s.getOutputStream();
            }
            // Every queued array is written in order, so each command byte must come right before
            // the text it affects.
            for (byte[] this_print_line : print_row_list) {
                mmOutputStream.write(this_print_line);
            }
            mmOutputStream.flush();
            // Only the network socket and its stream are closed here; the finally also closes the
            // socket when a write throws.
            if (s != null) {
                mmOutputStream.close();
                s.close();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Errors from closing are only printed, and mmSocket is kept rather than set to null.
     */
    private void closeBT_socket() {
        try {
            if (mmSocket != null) {
                mmSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the Bluetooth socket and both databases; the instance cannot print afterwards.
     */
    void closeBT() throws IOException {
        if (setting_printer_selection_mode.equals("BLUETOOTH")) {
            closeBT_socket();
        }
        // The isOpen checks skip any database that is already closed.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }
}
