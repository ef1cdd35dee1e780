/*
 * Runs a TCP server on port 8867 that turns each one-line XML order from a network client into a
 * stored order and answers with its number. The constructor opens the settings/product database
 * and the transaction database, then starts a listening thread that takes connections one after
 * another. For each one it calls store_order, broadcasts a database change when a number comes
 * back, and writes the reply line. store_order checks every item against t_product first, then
 * takes and advances the next order number, writes the header and items, has calculation price
 * each item, and sends job orders to the distinct printers the items name. onDestroy closes the
 * socket and both databases.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Takes the orders that order-taking devices on the LAN send, the counterpart of
 * server_info_provider. One order per connection, one XML line:
 * <order><device_id/><table/><user/><priority>YES or empty</priority>
 * (<item><code>pdt_code</code><quantity/><remark/></item>)+</order>
 * Each is stored as a SENT order the way f_pos sends its cart: the next order number, the
 * header, one t_invoice_item per item priced from t_product, totals by calculation, job orders to
 * the items' printers; DatabaseChangedReceiver.ACTION_DATABASE_CHANGED tells the order list and
 * the floor plan. The reply is one line, <psync><order_no>N</order_no></psync>, or
 * <psync></psync> when nothing was stored (unreadable, no item, or an unknown product code).
 */
public class server_info_receiver {

    /**
     * Port the server socket binds to; a client reaches this receiver only on this number.
     */
    final static int socketServerPORT = 8867;
    Context this_context;
    /**
     * Set by the listening thread once the socket is bound, and left null if binding fails, which
     * onDestroy checks before closing.
     */
    ServerSocket serverSocket;
    /**
     * posDB supplies t_setting, t_product, t_category and t_gst and holds the order counter;
     * tranDB receives the t_order_header and t_invoice_item rows.
     */
    SQLiteDatabase posDB, tranDB;

    public server_info_receiver(Context context) {
        this_context = context;
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", context.MODE_PRIVATE, null);
        // Both databases are opened before the thread starts, because the first accepted order
        // already uses them.
        new Thread(new SocketServerThread()).start();
        Log.d("PServer-Receiver", "Server Started Listening to " + String.valueOf(socketServerPORT));
    }

    public void onDestroy() {
        if (serverSocket != null) {
            try {
                // Closing the socket makes the blocked accept() throw, which ends the listening
                // loop and its thread.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        posDB.close();
        tranDB.close();
    }

    // Orders are taken one at a time, so two devices never draw the same order number.
    private class SocketServerThread extends Thread {
        @Override
        public void run() {
            try {
                // If the port is already taken this throws, the error is only printed, and no
                // order is ever served.
                serverSocket = new ServerSocket(socketServerPORT);
                while (true) {
                    Socket socket = serverSocket.accept();
                    // Stays empty unless store_order returns a number, so any failure below still
                    // yields the empty reply.
                    String order_no = "";
                    try {
                        // A client that connects but sends no line is dropped after 30 seconds
                        // instead of holding up every later order.
                        socket.setSoTimeout(30000);
                        // Only the first line is read. A client that closes without sending one
                        // gives null, which makes store_order throw and the reply empty.
                        String from_android = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                        Log.d("PServer-Receiver", "XML Received: " + from_android);
                        order_no = store_order(from_android);
                        if (!order_no.equals("")) {
                            this_context.sendBroadcast(new Intent(DatabaseChangedReceiver.ACTION_DATABASE_CHANGED));
                        }
                    } catch (Exception error) {
                        Log.d("PServer-Receiver", "Order not stored", error);
                    }
                    // The reply is written even after an exception, so a client waiting for a line
                    // gets one unless the socket itself fails.
                    try {
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        out.println(order_no.equals("") ? "<psync></psync>" : "<psync><order_no>" + order_no + "</order_no></psync>");
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores one order and returns its number, or "" when it names no item or an unknown product.
     */
    String store_order(String xml_string) throws Exception {
        DocumentBuilderFactory doc_factory = DocumentBuilderFactory.newInstance();
        // Input carrying a DOCTYPE declaration fails to parse and ends in the empty reply.
        doc_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = doc_factory.newDocumentBuilder();
        Document doc = db.parse(new ByteArrayInputStream(xml_string.getBytes("UTF-8")));
        Element order = doc.getDocumentElement();

        // These default to empty and 0 when t_setting has no row, which turns off both item GST
        // and item service charge; only the first row is read.
        String set_gst = "", set_gst_computation = "", set_service_charge_computation = "", set_service_charge_default_to_all_item = "";
        float set_service_charge_percentage = 0;
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting.moveToFirst()) {
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_service_charge_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"));
            set_service_charge_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_computation"));
            set_service_charge_default_to_all_item = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_default_to_all_item"));
        }
        cursor_setting.close();
        // Item GST needs GST on and computed per ITEM; otherwise items get an empty GST mode and
        // code and a percentage of "0".
        boolean gst_by_item = set_gst.equals("YES") && set_gst_computation.equals("ITEM");
        // The item service charge of pos_tab_content when it is charged on every item.
        String service_charge_percentage = set_service_charge_default_to_all_item.equals("YES")
                && (set_service_charge_computation.equals("ITEM") || gst_by_item) ? String.valueOf(set_service_charge_percentage) : "0";

        // Every product is looked up before anything is written.
        NodeList nodelist_item = order.getElementsByTagName("item");
        // Each row lines up with the 40 placeholders of the t_invoice_item insert: 0-1 empty
        // header id and doc no, 2-3 order id and number filled once the number is known, 4-15
        // product, remark, price, cost, quantity, unit and category, 16-26 discount, service
        // charge and GST fields for calculation, 27-31 network and 32-36 Bluetooth printers, 37
        // status, 38-39 time stamps.
        ArrayList<Object[]> items = new ArrayList<>();
        for (int i = 0; i < nodelist_item.getLength(); i++) {
            Element item = (Element) nodelist_item.item(i);
            // Quantity goes through Double, so "2" is stored as "2.0"; a non-number throws
            // NumberFormatException before anything is written.
            String quantity = String.valueOf(Double.valueOf(getNode("quantity", item)) + 0);
            Cursor cursor_product = posDB.rawQuery("select p.*, c.cat_name, g.gst_percentage from t_product p left join t_category c on c.cat_code = p.pdt_category_code " +
                    " left join t_gst g on g.gst_code = p.pdt_gst_code where p.pdt_code = ? ", new String[]{getNode("code", item)});
            // An unknown code refuses the whole order before any row is written or the order
            // number is taken.
            if (!cursor_product.moveToFirst()) {
                cursor_product.close();
                return "";
            }
            Object[] row = new Object[40];
            row[0] = "";
            row[1] = "";
            String[] product_columns = {"pdt_id", "pdt_code", "pdt_barcode", "pdt_name", "pdt_description"};
            for (int c = 0; c < product_columns.length; c++) {
                row[4 + c] = cursor_product.getString(cursor_product.getColumnIndex(product_columns[c]));
            }
            row[9] = getNode("remark", item);
            row[10] = cursor_product.getString(cursor_product.getColumnIndex("pdt_price"));
            row[11] = cursor_product.getString(cursor_product.getColumnIndex("pdt_cost"));
            row[12] = quantity;
            row[13] = cursor_product.getString(cursor_product.getColumnIndex("pdt_uom"));
            row[14] = cursor_product.getString(cursor_product.getColumnIndex("pdt_category_code"));
            row[15] = cursor_product.getString(cursor_product.getColumnIndex("cat_name"));
            row[16] = "0.00";
            row[17] = "0.00";
            row[18] = "0.00";
            // With a 10 percent setting this is "10.0", the float as String.valueOf writes it,
            // otherwise "0".
            row[19] = service_charge_percentage;
            row[20] = "0";
            row[21] = "0";
            row[22] = gst_by_item ? cursor_product.getString(cursor_product.getColumnIndex("pdt_gst_mode")) : "";
            row[23] = gst_by_item ? cursor_product.getString(cursor_product.getColumnIndex("pdt_gst_code")) : "";
            // A GST code with no t_gst row joins to null, and the item gets percentage "0".
            row[24] = gst_by_item && cursor_product.getString(cursor_product.getColumnIndex("gst_percentage")) != null ? cursor_product.getString(cursor_product.getColumnIndex("gst_percentage")) : "0";
            row[25] = "0";
            row[26] = "0";
            for (int p = 1; p <= 5; p++) {
                row[26 + p] = cursor_product.getString(cursor_product.getColumnIndex("pdt_printer" + p + "_code"));
                row[31 + p] = cursor_product.getString(cursor_product.getColumnIndex("pdt_bt_printer" + p + "_code"));
            }
            row[37] = "SENT";
            cursor_product.close();
            items.add(row);
        }
        // An order with no item element is refused here, also before the number is taken.
        if (items.isEmpty()) {
            return "";
        }

        // The pattern ends in a space, which stored time stamps keep; the first ten characters
        // give the yyyy-MM-dd date.
        String this_time_stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
        String this_date_stamp = this_time_stamp.substring(0, 10);

        // The next order number, as f_pos takes it.
        Long lastId = Long.valueOf(10000);
        Cursor cursor_last_id = posDB.rawQuery("SELECT set_next_order_no from t_setting ; ", null);
        // Numbering starts at 10000 when the stored value is empty or 0. A stored 10005 gives this
        // order 10005 and leaves 10006 for the next one.
        if (cursor_last_id.moveToFirst() && !cursor_last_id.getString(0).equals("") && Long.valueOf(cursor_last_id.getString(0)) != 0L) {
            lastId = Long.valueOf(cursor_last_id.getString(0));
        }
        cursor_last_id.close();
        posDB.execSQL("update   t_setting  set  set_next_order_no = ?   ;", new Object[]{String.valueOf(lastId + 1)});

        // orh_id and orh_doc_no both take the order number, the invoice number stays empty and
        // every money total starts at 0 for calculation to fill; priority is kept only for the
        // exact text "YES".
        tranDB.execSQL("insert into t_order_header (   orh_id ,   orh_doc_no ,   orh_invoice_no ,   orh_table ,   orh_device_id ,   orh_user_name ,   orh_priority ," +
                "    orh_date ,   orh_discount_total,    orh_service_charge_total,    orh_total_before_gst,    orh_gst_amount,    orh_total_amount ," +
                "    orh_rounding_amount,    orh_total_amount_rounded,    orh_status,   created_date,    modified_date    ) values (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                new Object[]{String.valueOf(lastId), String.valueOf(lastId), "", getNode("table", order), getNode("device_id", order), getNode("user", order),
                        getNode("priority", order).equals("YES") ? "YES" : "", this_date_stamp, "0", "0", "0", "0", "0", "0", "0", "SENT", this_time_stamp, this_time_stamp});

        calculation Mycalculation = new calculation(this_context);
        ArrayList<String> printer_code_list = new ArrayList<>();
        ArrayList<String> bt_printer_code_list = new ArrayList<>();
        for (Object[] row : items) {
            // The order number is known only now, so it goes into order id and order number here,
            // together with the shared time stamps.
            row[2] = String.valueOf(lastId);
            row[3] = String.valueOf(lastId);
            row[38] = this_time_stamp;
            row[39] = this_time_stamp;
            tranDB.execSQL("insert into t_invoice_item (   ivi_header_id ,   ivi_doc_no ,   ivi_order_id ,   ivi_order_no ,   ivi_product_id ,   ivi_product_code,    ivi_product_barcode," +
                    "    ivi_product_name,    ivi_product_description,    ivi_order_remark,    ivi_price ,    ivi_cost,    ivi_quantity,    ivi_uom,    ivi_category_code,    ivi_category_name," +
                    "    ivi_discount_percentage,    ivi_discount_value,    ivi_discount_total,    ivi_total_service_charge_percentage,    ivi_total_service_charge,    ivi_total_before_gst," +
                    "    ivi_gst_mode,    ivi_gst_code,    ivi_gst_percentage,    ivi_gst_amount,    ivi_total_amount,    ivi_printer1,    ivi_printer2,    ivi_printer3,    ivi_printer4,    ivi_printer5," +
                    "    ivi_bt_printer1,    ivi_bt_printer2,    ivi_bt_printer3,    ivi_bt_printer4,    ivi_bt_printer5,    ivi_status,    created_date,    modified_date    ) values (" +
                    "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );", row);
            // The highest ROWID is taken as the id of the item row just inserted and is what
            // calculation receives.
            Cursor cursor_last_item_id = tranDB.rawQuery("SELECT ROWID from t_invoice_item order by ROWID DESC limit 1; ", null);
            cursor_last_item_id.moveToFirst();
            // Prices the item and brings the header's totals up to date.
            Mycalculation.calculate_order_item(cursor_last_item_id.getString(0));
            cursor_last_item_id.close();
            // Slots 27-31 feed the network list and 32-36 the Bluetooth list, skipping null, empty
            // and repeated codes, so each printer gets one job order per order. Items on K1 and on
            // K1 and K2 give [K1, K2].
            for (int p = 27; p < 37; p++) {
                ArrayList<String> list = p < 32 ? printer_code_list : bt_printer_code_list;
                if (row[p] != null && !((String) row[p]).isEmpty() && !list.contains((String) row[p])) {
                    list.add((String) row[p]);
                }
            }
        }

        // Job orders to the items' printers, as f_pos sends them.
        for (String this_printer_code : printer_code_list) {
            new print_job_order_network(this_context, String.valueOf(lastId), this_printer_code, "NEW", "").execute();
        }
        for (String this_printer_code : bt_printer_code_list) {
            // Each Bluetooth printer is opened, printed to and closed in turn; a failure is
            // logged, the next printer still gets its job, and the order number is still returned.
            print_job_order_bluetooth MyPrintJobOrderBluetooth = new print_job_order_bluetooth(this_context, this_printer_code);
            try {
                MyPrintJobOrderBluetooth.openBT();
                MyPrintJobOrderBluetooth.print(String.valueOf(lastId), "NO", "NEW", "");
                MyPrintJobOrderBluetooth.closeBT();
            } catch (Exception e) {
                Log.d("PServer-Receiver", "BT Printer: error Exception", e);
            }
        }
        return String.valueOf(lastId);
    }

    /**
     * Returns the text of the first child of the first descendant named sTag, or "" when that
     * element is empty. A missing tag throws NullPointerException, which the listening loop turns
     * into the empty reply.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        return nlList.item(0) == null ? "" : nlList.item(0).getNodeValue();
    }
}
