/*
 * Shows every order header with status SENT from the transaction database as a sortable,
 * optionally grouped list, and shows the invoice items of the selected orders with service charge,
 * GST and a total rounded to 0.05. The selection is held in selected_order_to_pay_list as orh_id
 * strings. Row and header clicks change it, then display_info recomputes the totals and calls
 * display_cart, which fills the cart list and pushes the same data to an XML customer display and
 * a Sunmi secondary screen. Action buttons pass the selection to checkout, order editing, proforma
 * printing, kitchen resend and drawer opening. Both databases are opened in onCreateView and
 * closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataPacket;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Settings are read once from t_setting in onCreateView and drive every later branch: GST and
 * service charge computation, drawer access and which customer displays receive data. Changing a
 * setting elsewhere has no effect here until the view is created again.
 */
public class f_order_list extends Fragment {

     /**
      * Order rows are rebuilt with a fresh MySimpleAdapter on every display_order call, which
      * returns the list to its top; mark_order and unmark_order save and restore the scroll offset
      * around that call for this reason.
      */
     ListView orderList;
     ListView cartList;

     /**
      * Both handles are opened in onCreateView and closed in onDestroy. posDB is read here only
      * for t_setting, while every order, item, add-on and instruction query goes to tranDB,
      * including those run on background threads during resend.
      */
     SQLiteDatabase posDB;
     SQLiteDatabase tranDB;
     NodeList nodelist;

     /**
      * Mirrors the selection switch. When false, a row click replaces the selection with that one
      * order; when true, it toggles the order in or out. The adapter reads this field on every
      * bind to show or hide both kinds of checkbox.
      */
     boolean multiple_selection;
     /**
      * Holds ORDER_, TABLE_, DEVICE_ or USER_ followed by ASC or DESC. Each sort button flips
      * direction when pressed again in its own mode and starts at ASC otherwise, and display_order
      * falls back to orh_id ascending for any other value.
      */
     String sorting_mode="";
     /**
      * orh_id values of the selected orders, in the order they were clicked. display_info joins
      * them with commas and splices that text unquoted into SQL IN lists, so every entry is an
      * orh_id string read back from t_order_header or a bound row.
      */
     List<String> selected_order_to_pay_list = new ArrayList<String>();
     /**
      * Holds the group key whose header checkbox is ticked. mark_order clears it before adding, so
      * it never holds more than one key, and a row click while it is non-empty first drops the
      * whole selection through unmark_order.
      */
     List<String> selected_order_to_pay_list_header = new ArrayList<String>();

     String set_company_name;
     /**
      * These start as empty strings so the equals checks on them have a value to compare when
      * t_setting returns no row; an empty special password lets the drawer open without a prompt.
      */
     String set_special_password= "";
     String set_open_drawer="";
     String set_gst;
     String set_gst_computation;
     /**
      * Percentages are stored as whole numbers, so 6 means 6 percent; display_info divides by 100
      * before multiplying. Both stay 0 when t_setting has no row, which makes header-mode charges
      * 0.
      */
     float set_gst_percentage= 0;
     float set_service_charge_percentage= 0;
     /**
      * An empty address turns off the XML customer display; display_info and display_cart both
      * test it before building pdisplay_summary or sending pdisplay_text.
      */
     String set_pdisplay_address;
     /**
      * YES on set_sunmi_vice_screen creates mDSKernel and enables the JSON push in
      * display_sunmi_vice_screen_cart_list_by_order; YES on set_sunmi_t2_vice_screen hands the
      * formatted totals to MainActivity instead.
      */
     String set_sunmi_vice_screen="";
     String set_sunmi_t2_vice_screen="";
     /**
      * YES makes open_drawer kick the drawer through the bound AIDL printer service; any other
      * value sends the drawer command as a Bluetooth print job.
      */
     String set_sunmi_feature;
     /**
      * HEADER means display_info computes service charge as a percentage of the summed pre-GST
      * amount; any other value takes the sum of the per-item ivi_total_service_charge column.
      */
     String set_service_charge_computation="";

     TextView textView_gst_amount_label;
     /**
      * Shows the comma-joined selected orh_id values. Resend and edit read their order reference
      * back from this text rather than from the list, so what they act on is whatever display_info
      * last wrote here.
      */
     TextView textView_selected_order;
     TextView  textView_service_charge_amount;
     TextView  textView_gst_amount;
     TextView  textView_total_amount;

     /**
      * display_info writes pdisplay_summary and display_cart writes pdisplay_item, then joins both
      * into pdisplay_text. The summary must be set before display_cart runs, which holds because
      * display_info calls display_cart as its last step.
      */
     send_pdisplay_data mysend_pdisplay_data;
     String pdisplay_item;
     String pdisplay_summary;
     String pdisplay_text;
     /**
      * Created only when set_sunmi_vice_screen is YES and null otherwise; the send in
      * display_sunmi_vice_screen_cart_list_by_order checks both for null and for a live
      * connection.
      */
     DSKernel mDSKernel;

     SwipeRefreshLayout OrderSwipeRefreshLayout;

     /**
      * Kept as a field so the catch block inside the background print task can still call closeBT
      * on the same instance after a failed print.
      */
     print_proforma MyPrintProforma;

     //Refresh the order list when any database has changes
     public DatabaseChangedReceiver mReceiver = new DatabaseChangedReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
               // The broadcast can arrive after onDestroy has closed the databases; the isOpen
               // checks keep display_order from querying a closed handle. The selection is not
               // touched, so checkboxes keep their state through the redraw.
               if (posDB.isOpen() && tranDB.isOpen()) {
                    display_order(multiple_selection);
               }
          }
     };

     /**
      * Returns a new fragment with no arguments; the context parameter is not read.
      */
     public static Fragment newInstance(Context context) {
          return new f_order_list();
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          // Inflated without a parent view, so the container's layout parameters are not applied
          // to the root at this point.
          View view = inflater.inflate(R.layout.f_order_list, null);
          //COMMN USED VARIABLE -- START
          posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
          tranDB=getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
          //COMMN USED VARIABLE -- END

          //GET SETTING -- START
          Cursor cursor = posDB.rawQuery("select * from t_setting " , null);
          // Only the first row of t_setting is read. When the table is empty, every set_ field
          // keeps its declared initial value, which for several fields is null.
          if (cursor != null && cursor.moveToFirst()) {
               set_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
               set_special_password = cursor.getString(cursor.getColumnIndex("set_special_password"));
               set_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
               set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
               set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
               set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"))+0;
               set_service_charge_percentage = cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"))+0;
               set_pdisplay_address = cursor.getString(cursor.getColumnIndex("set_pdisplay_address"));
               set_sunmi_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen"));
               set_sunmi_feature = cursor.getString(cursor.getColumnIndex("set_sunmi_feature"));
               set_service_charge_computation = cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
               set_sunmi_t2_vice_screen= cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));
          }
          cursor.close();
          //GET SETTING -- END

          textView_gst_amount_label = (TextView) view.findViewById(R.id.textView_gst_amount_label);
          textView_selected_order = (TextView) view.findViewById(R.id.textView_selected_order);
          textView_service_charge_amount = (TextView) view.findViewById(R.id.textView_service_charge_amount);
          textView_gst_amount = (TextView) view.findViewById(R.id.textView_gst_amount);
          textView_total_amount = (TextView) view.findViewById(R.id.textView_total_amount);

          FloatingActionButton fab_print = (FloatingActionButton) view.findViewById(R.id.fab_print_proforma_invoice);
          FloatingActionButton fab_resend = (FloatingActionButton) view.findViewById(R.id.fab_resend);
          FloatingActionButton fab_edit = (FloatingActionButton) view.findViewById(R.id.fab_edit);
          FloatingActionButton fab_pay = (FloatingActionButton) view.findViewById(R.id.fab_pay);
          FloatingActionButton fab_open_drawer = (FloatingActionButton) view.findViewById(R.id.fab_open_drawer);

          // A newly created view always starts in single selection, sorted by orh_id ascending,
          // with an empty order label.
          multiple_selection = false;
          sorting_mode = "ORDER_ASC";
          textView_selected_order.setText("");

          //orderList displays the order list
          orderList = (ListView) view.findViewById(R.id.orderList);
          //cartList displays the cart list
          cartList = (ListView) view.findViewById(R.id.cartList);
          // The list is drawn before the swipe, switch and sort listeners are attached;
          // display_order needs only tranDB, sorting_mode and orderList, all set above.
          display_order(multiple_selection);

          //SWIPE REFRESH -- START
          OrderSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.order_swipe_refresh_layout);
          OrderSwipeRefreshLayout.setOnRefreshListener(
                  new SwipeRefreshLayout.OnRefreshListener() {
                       @Override
                       public void onRefresh() {
                            refresh_order();
                       }
                  }
          );
          //SWIPE REFRESH -- END

          Switch switch_multiple_selection = (Switch) view.findViewById(R.id.switch_selection);
          switch_multiple_selection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Resend and edit are hidden while multiple selection is on; both build a
                    // single order reference from the label text, while pay and print take the
                    // whole selection list.
                    FloatingActionButton fab_resend = (FloatingActionButton) getView().findViewById(R.id.fab_resend);
                    FloatingActionButton fab_edit = (FloatingActionButton) getView().findViewById(R.id.fab_edit);
                    if (isChecked) {
                         // If User Change Multiple Selection's switch to ON
                         multiple_selection = true;
                         fab_resend.setVisibility(View.INVISIBLE);
                         fab_edit.setVisibility(View.INVISIBLE);
                    } else {
                         // If User Change Multiple Selection's switch to OFF
                         multiple_selection = false;
                         fab_resend.setVisibility(View.VISIBLE);
                         fab_edit.setVisibility(View.VISIBLE);
                    }
                    selected_order_to_pay_list.clear(); //This means, if you turn Multiple Selection ON/OFF, will Refresh your selection
                    selected_order_to_pay_list_header.clear();
                    // display_info runs first so the label, totals, cart and external displays
                    // empty out with the cleared selection, then the list is redrawn with every
                    // checkbox unticked.
                    display_info();
                    display_order(multiple_selection);
               }
          });

          //PRINT PROFORMA INVOICE -- START
          fab_print.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // Every action button first checks the selection list; only a non-empty list
                    // leads to any work, otherwise a centred toast names the missing step.
                    if (selected_order_to_pay_list.isEmpty()) {
                         Toast toast = Toast.makeText(getActivity(), "Please select Order(s) to Print Proforma Invoice", Toast.LENGTH_SHORT);
                         toast.setGravity(Gravity.CENTER, 0, 10);
                         toast.show();
                    } else {
                         // The selection is copied into a final array so the background task
                         // prints a fixed set of orders even if the user changes the selection
                         // while it runs.
                         final String order_array[] = selected_order_to_pay_list.toArray(new String[selected_order_to_pay_list.size()]);
                         AsyncTask.execute(new Runnable() {
                              @Override
                              public void run() {
                                   // Connect and Print
                                   try {
                                        // openBT, print and closeBT run in this order on a
                                        // background thread started by AsyncTask.execute. An
                                        // IOException from any step leads to one more closeBT
                                        // attempt whose own failure is only printed, so no
                                        // IOException leaves the task.
                                        MyPrintProforma = new print_proforma(getContext());
                                        MyPrintProforma.openBT();
                                        MyPrintProforma.print(order_array, 1, "NO");
                                        MyPrintProforma.closeBT();
                                   } catch (IOException ex) {
                                        ex.printStackTrace();
                                        try { MyPrintProforma.closeBT(); } catch (Exception ce) { ce.printStackTrace(); }
                                   }
                              }
                         });
                    }
               }
          });
          //PRINT PROFORMA INVOICE -- END

          //RESEND BUTTON -- START
          fab_resend.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    if (selected_order_to_pay_list.isEmpty()) {
                         Toast toast = Toast.makeText(getActivity(), "Please select Order(s) to Send", Toast.LENGTH_SHORT);
                         toast.setGravity(Gravity.CENTER, 0, 10);
                         toast.show();
                    } else {

                         //Ask user to confirm resend order or not
                         final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                         builder.setMessage("Resend this Order?")
                                 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int id) {

                                           //RUN THE BELOW CODE IS OKAY CLICKED
                                           AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                     //RESEND ORDER CODE -- START
                                                     //INITIALIZE PRINTER SETTING VARIABLE -- START
                                                     List<String> printer_code_list = new ArrayList<String>();
                                                     List<String> bt_printer_code_list = new ArrayList<String>();
                                                     String this_bt_printer_code;
                                                     //INITIALIZE PRINTER SETTING VARIABLE -- END

                                                     //GET ALL PRINTER DEVICE NAME & PRINT OUT -- START
                                                     //READ ALL THE PRINTER NAME FROM ITEMS THAT WILL BE USED -- START
                                                     Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_invoice_item   " +
                                                             " where ivi_order_no= ? ;", new String[] {textView_selected_order.getText().toString()});
                                                     if (cursor_get_doc_item != null && cursor_get_doc_item.moveToFirst()) {
                                                          do {
                                                               // Each of the five network printer columns is read
                                                               // for every item; empty codes are skipped and
                                                               // contains keeps duplicates out, so items naming K1,
                                                               // BAR and K1 give the list [K1, BAR].
                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")).isEmpty()){
                                                                    if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")))) {
                                                                         printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer1")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")).isEmpty()){
                                                                    if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")))) {
                                                                         printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer2")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")).isEmpty()){
                                                                    if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")))) {
                                                                         printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer3")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")).isEmpty()){
                                                                    if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")))) {
                                                                         printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer4")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")).isEmpty()){
                                                                    if (!printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")))) {
                                                                         printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_printer5")));
                                                                    }
                                                               }
                                                               //FOR BLUETOOTH PRINTER
                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")).isEmpty()){
                                                                    if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")))) {
                                                                         bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer1")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")).isEmpty()){
                                                                    if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")))) {
                                                                         bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer2")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")).isEmpty()){
                                                                    if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")))) {
                                                                         bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer3")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")).isEmpty()){
                                                                    if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")))) {
                                                                         bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer4")));
                                                                    }
                                                               }

                                                               if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")).isEmpty()){
                                                                    if (!bt_printer_code_list.contains(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")))) {
                                                                         bt_printer_code_list.add(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("ivi_bt_printer5")));
                                                                    }
                                                               }
                                                          } while (cursor_get_doc_item.moveToNext());  //Move Pointer to next cart item
                                                     }
                                                     cursor_get_doc_item.close();
                                                     //READ ALL THE PRINTER NAME FROM ITEMS THAT WILL BE USED -- END

                                                     //FOR THERMAL/NETWORK PRINTER
                                                     for (String this_printer_code : printer_code_list) {
                                                          //Print kitchen order
                                                          print_job_order_network Myprint_job_order_network = new print_job_order_network(getContext(), String.valueOf(textView_selected_order.getText().toString()), this_printer_code, "RESEND", "");
                                                          Myprint_job_order_network.execute();
                                                     }

                                                     //FOR BLUETOOTH PRINTER
                                                     for (String this_printer_code : bt_printer_code_list) {
                                                          //set the printer name
                                                          this_bt_printer_code = this_printer_code;
                                                          //FOR BLUETOOTH PRINTER
                                                          final print_job_order_bluetooth MyPrintJobOrderBluetooth = new print_job_order_bluetooth(getContext(),this_bt_printer_code);
                                                          try{
                                                               MyPrintJobOrderBluetooth.openBT();
                                                               MyPrintJobOrderBluetooth.print(String.valueOf(textView_selected_order.getText().toString())  , "NO","NEW","");
                                                               MyPrintJobOrderBluetooth.closeBT();
                                                          } catch(IOException e) {
                                                               Log.d("ReprintBluetooth","BT Printer: error IOException" , e);
                                                               e.printStackTrace();
                                                               try { MyPrintJobOrderBluetooth.closeBT(); } catch (Exception ce) { ce.printStackTrace(); }
                                                          } catch(Exception e) {
                                                               Log.d("ReprintBluetooth","BT Printer: error Exception" , e);
                                                               e.printStackTrace();
                                                               try { MyPrintJobOrderBluetooth.closeBT(); } catch (Exception ce) { ce.printStackTrace(); }
                                                          }
                                                     }
                                                     //GET ALL PRINTER DEVICE NAME & PRINT OUT -- END
                                                     //RESEND ORDER CODE -- END
                                                }
                                           });


                                      }
                                 })
                                 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                      // The empty handler still gives the dialog a Cancel button;
                                      // AlertDialog closes itself after any of its buttons is
                                      // clicked.
                                      public void onClick(DialogInterface dialog, int id) {
                                      }
                                 });
                         AlertDialog dialog = builder.create();
                         dialog.show();
                         // Button colours are set after show(), since getButton returns null until
                         // the dialog has been shown.
                         dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                         dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    }
               }
          });
          //RESEND BUTTON -- END

          //EDIT ORDER -- START
          fab_edit.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    if (selected_order_to_pay_list.isEmpty()) {
                         Toast toast = Toast.makeText(getActivity(), "Please select Order(s) to Edit", Toast.LENGTH_SHORT);
                         toast.setGravity(Gravity.CENTER, 0, 10);
                         toast.show();
                    } else {
                         //OPEN ORDER DETAIL
                         Intent act_open_entry = new Intent(getContext(), order_detail.class);
                         act_open_entry.putExtra("orh_doc_no", textView_selected_order.getText().toString() );
                         startActivity(act_open_entry);
                    }
               }
          });
          //EDIT ORDER -- END

          //PAY BUTTON (PROCEED TO CHECKOUT) -- START
          fab_pay.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    if (selected_order_to_pay_list.isEmpty()) {
                         Toast toast = Toast.makeText(getActivity(), "Please select Order(s) to pay", Toast.LENGTH_SHORT);
                         toast.setGravity(Gravity.CENTER, 0, 10);
                         toast.show();
                    } else {
                         // Checkout receives every selected orh_id as a String array together with
                         // a checkout_mode extra of ORDER_LIST.
                         String order_array[] = selected_order_to_pay_list.toArray(new String[selected_order_to_pay_list.size()]);

                         //OPEN CHECKOUT
                         Intent act_open_entry = new Intent(getContext(), form_checkout.class);
                         act_open_entry.putExtra("order_selection", order_array );
                         act_open_entry.putExtra("checkout_mode", "ORDER_LIST");
                         startActivity(act_open_entry);
                    }

               }
          });
          //PAY BUTTON (PROCEED TO CHECKOUT) -- END

          if (set_open_drawer.equals("YES")) {
               fab_open_drawer.setVisibility(View.VISIBLE);
          } else {
               fab_open_drawer.setVisibility(View.GONE);
          }

          //Open Drawer Button
          fab_open_drawer.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // An empty special password opens the drawer at once; any other value sends
                    // the user through the password dialog in access_special_module.
                    if (set_special_password.equals("")){
                         open_drawer();
                    } else{
                         access_special_module(v);
                    }
               }
          });


          //SORTING BUTTON FOR EACH SORTING METHOD
          //SORTING (ORDER)
          ImageButton button_sort_order = (ImageButton) view.findViewById(R.id.btn_sort_order);
          button_sort_order.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // Pressing this button while in ORDER_ASC switches to ORDER_DESC; from any
                    // other mode, including ORDER_DESC, it returns to ORDER_ASC. The table, device
                    // and user buttons toggle their own pair the same way.
                    if (sorting_mode.equals("ORDER_ASC")) {
                         sorting_mode = "ORDER_DESC";
                   } else {
                         sorting_mode = "ORDER_ASC";
                    }
                    selected_order_to_pay_list.clear(); //This means, change the sorting, will Refresh your selection
                    selected_order_to_pay_list_header.clear(); //Clear Table No Selected as well
                    display_order(multiple_selection); //IF USER CHANGE THE SORTING, WILL GO BACK TO TOP OF THE LIST
                    // Here the list is redrawn before display_info, the reverse of the switch
                    // handler; both run with an empty selection, so the end state is the same.
                    display_info();
               }
          });

          //SORTING (TABLE)
          ImageButton button_sort_table = (ImageButton) view.findViewById(R.id.btn_sort_table);
          button_sort_table.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // Table sort also makes display_order place a Table# header above the first
                    // order of each table number, which turns on the header checkboxes in multiple
                    // selection.
                    if (sorting_mode.equals("TABLE_ASC")) {
                         sorting_mode = "TABLE_DESC";
                    } else {
                         sorting_mode = "TABLE_ASC";
                    }
                    selected_order_to_pay_list.clear(); //This means, change the sorting, will Refresh your selection
                    selected_order_to_pay_list_header.clear(); //Clear Table No Selected as well
                    display_order(multiple_selection); //IF USER CHANGE THE SORTING, WILL GO BACK TO TOP OF THE LIST
                    display_info();
               }
          });
          //SORTING (DEVICE)
          ImageButton button_sort_device = (ImageButton) view.findViewById(R.id.btn_sort_device);
          button_sort_device.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // Device sort groups rows under Device# headers keyed by orh_device_id, and a
                    // ticked header selects every SENT order of that device.
                    if (sorting_mode.equals("DEVICE_ASC")) {
                         sorting_mode = "DEVICE_DESC";
                    } else {
                         sorting_mode = "DEVICE_ASC";
                    }
                    selected_order_to_pay_list.clear(); //This means, change the sorting, will Refresh your selection
                    selected_order_to_pay_list_header.clear(); //Clear Table No Selected as well
                    display_order(multiple_selection); //IF USER CHANGE THE SORTING, WILL GO BACK TO TOP OF THE LIST
                    display_info();
               }
          });

          //SORTING (USER)
          ImageButton button_sort_user = (ImageButton) view.findViewById(R.id.btn_sort_user);
          button_sort_user.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // User sort groups rows under User: headers keyed by orh_user_name, and a
                    // ticked header selects every SENT order of that user.
                    if (sorting_mode.equals("USER_ASC")) {
                         sorting_mode = "USER_DESC";
                    } else {
                         sorting_mode = "USER_ASC";
                    }
                    selected_order_to_pay_list.clear(); //This means, change the sorting, will Refresh your selection
                    selected_order_to_pay_list_header.clear(); //Clear Table No Selected as well
                    display_order(multiple_selection); //IF USER CHANGE THE SORTING, WILL GO BACK TO TOP OF THE LIST
                    display_info();
               }
          });

          // The DSKernel connection is made only for the secondary screen option, with
          // mConnCallback receiving its connect and disconnect events.
          if (set_sunmi_vice_screen.equals("YES")) {
               mDSKernel = DSKernel.newInstance();
               mDSKernel.init(getActivity(), mConnCallback);
          }


          //Start Receiver to listen Broadcast Message from Activity when any database have changes
          getContext().registerReceiver(mReceiver,
                  new IntentFilter(DatabaseChangedReceiver.ACTION_DATABASE_CHANGED));

          //CONNECT TO SUNMI AIDL SERVICE
          initAIDLService();

          return view;

     }

     //Stop Receiver to listen Broadcast Message -- START
     @Override
     public void onDestroy() {
          // unregisterReceiver throws IllegalArgumentException for a receiver that is not
          // registered; catching it lets the rest of the teardown run.
          if (mReceiver != null) {
               try {
                    getContext().unregisterReceiver(mReceiver);
               }
               catch (IllegalArgumentException ignored) {
                    //Do not need to unregister if that is not exist
               }
          }

          // The AIDL binding is released before the databases close; disconnectSummiAIDLService
          // unbinds only when a service connection was established.
          disconnectSummiAIDLService();

          //CLOSE ALL DATABASES
          try {
               // Each close is wrapped on its own so a failure closing posDB still lets tranDB
               // close, and any exception is dropped silently.
               if (posDB.isOpen()) {
                    posDB.close();
               }
          } catch (Exception e) {

          }
          try {
               if (tranDB.isOpen()) {
                    tranDB.close();
               }
          } catch (Exception e) {

          }
          super.onDestroy();
     }
     //Stop Receiver to listen Broadcast Message -- END

     @Override
     public void onResume() {
          // Every resume clears the selection and the label and reloads totals and the list from
          // tranDB, so orders whose status left SENT in the meantime no longer appear and nothing
          // stays selected.
          super.onResume();

          //ERRASE THE ORDER NO
          textView_selected_order.setText("");
          selected_order_to_pay_list.clear(); //Clear all selected order no and clear all the header table no
          selected_order_to_pay_list_header.clear();

          display_info();
          display_order(multiple_selection);

          getContext().registerReceiver(mReceiver,
                  new IntentFilter(DatabaseChangedReceiver.ACTION_DATABASE_CHANGED));
     }


     //XML PARSER AND HANDLER
     private static String getNode(String sTag, Element eElement) {
          NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
          if (nlList.item(0) == null) {
               return "";
          } else {
               Node nValue = nlList.item(0);
               return nValue.getNodeValue();
          }
     }

     /**
      * Builds a dialog from prompt_special_password and compares the typed text with
      * set_special_password. Only an exact, non-empty match opens the drawer; a wrong or empty
      * entry just closes the dialog without any message.
      */
     public void access_special_module(View view){
          //ASK FOR SPECIAL PASSWORD BEFORE OPENING THE DRAWER -- START
          LayoutInflater li = LayoutInflater.from(getContext());
          View promptPassword = li.inflate(R.layout.prompt_special_password, null);

          AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                  .setTitle("Open Drawer")
                  .setMessage("Enter Special Password to Proceed")
                  .setView(promptPassword)
                  //do the acknowledged action, beware, this is run on UI thread
                  .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int which) {
                            Dialog dlg = (Dialog) dialog;

                            EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                            if (etxtPassword.getText().toString().length()>0) {
                                 String input_pwd = etxtPassword.getText().toString();
                                 if (input_pwd.equals(set_special_password)){
                                      dlg.dismiss();
                                      open_drawer();
                                 }
                            }

                       }
                  })
                  .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                       }
                  })
                  .create();
          myAdminDialogBox.show();
          //ASK FOR SPECIAL PASSWORD BEFORE OPENING THE DRAWER -- END
     }

     /**
      * Chooses the drawer path from set_sunmi_feature: YES kicks the drawer through the bound AIDL
      * service on the calling thread, any other value sends the drawer command to the Bluetooth
      * printer on a background thread.
      */
     public void open_drawer(){

          if (set_sunmi_feature.equals("YES")) {
               //FOR SUNMI
               Log.d("OpenDrawer", "Drawer Opened (Sunmi)");
               open_sunmi_drawer();
          } else {
               //FOR REGULAR BLUETOOTH PRINTER
               AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                         print_open_drawer MyPrintOpenDrawer = new print_open_drawer(getContext());
                         // A NullPointerException or IOException in any step triggers one more
                         // closeBT attempt, so the connection is closed even after a failed print;
                         // both errors are only printed.
                         try{
                              MyPrintOpenDrawer.openBT();
                              MyPrintOpenDrawer.print();
                              MyPrintOpenDrawer.closeBT();
                              Log.d("OpenDrawer","Drawer Opened");
                         } catch(NullPointerException ex) {
                              ex.printStackTrace();
                              try { MyPrintOpenDrawer.closeBT(); } catch (Exception ce) { ce.printStackTrace(); }
                         } catch (IOException ex) {
                              ex.printStackTrace();
                              try { MyPrintOpenDrawer.closeBT(); } catch (Exception ce) { ce.printStackTrace(); }
                         }
                    }
               });
          }
     }

     //DISPLAY INFORMATION (ORDER NO, GST, AMOUNT) -- START
     public void display_info(){
          double  final_gst_amount;
          double  final_amount;
          double  before_gst_amount;
          double  final_amount_rounded;
          double  service_charge_amount;
          String  order_no_display = "";

          // Ids are joined in selection order, so [12, 15, 9] becomes 12,15,9, used both as the
          // label text and as the SQL IN list.
          for(String this_order_id : selected_order_to_pay_list){
               if (order_no_display.equals("")) {
                    order_no_display = this_order_id;
               }else{
                    order_no_display = order_no_display + "," + this_order_id;
               }
          }
          textView_selected_order.setText(order_no_display);

          //Initialize re-used variable
          final_gst_amount=0;
          final_amount=0;
          before_gst_amount=0;
          service_charge_amount=0;
          final_amount_rounded=0;

          if (!order_no_display.equals("")){
               // The four sums cover only items of the selected orders whose status is SENT; the
               // summed service charge is either used or replaced below depending on
               // set_service_charge_computation.
               String Query = "Select "+
                       "sum(ivi_total_service_charge) as service_charge_amount, "+
                       "  sum(ivi_total_before_gst)+0 as before_gst_amount, "+
                       "  sum(ivi_total_amount)+0 as total_amount, "+
                       "  sum(ivi_gst_amount)+0 as gst_amount "+
                       "  from t_invoice_item " +
                       " where ivi_order_id in ("+  order_no_display + ") " +
                       " and ivi_status = 'SENT'" +
                       "  ; ";
               Cursor cursor = tranDB.rawQuery(Query, null);
               cursor.moveToFirst();
               if (cursor != null) {
                    if (set_gst.equals("YES")){
                         // Header mode ignores the stored item GST and applies the percentage to
                         // the summed pre-GST amount, which excludes the service charge. With
                         // before GST 100.00, service charge 10 and GST 6, this gives service
                         // charge 10.00, GST 6.00 and total 116.00.
                         if (set_gst_computation.equals("HEADER")){ //CALCULATE AT HEADER

                              before_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("before_gst_amount")));
                              if (set_service_charge_computation.equals("HEADER")) {
                                   service_charge_amount = before_gst_amount * (set_service_charge_percentage / 100);
                              } else {
                                   service_charge_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("service_charge_amount")));
                              }

                              final_gst_amount = (before_gst_amount * (set_gst_percentage / 100));
                              final_amount = before_gst_amount + final_gst_amount + service_charge_amount;
                              // Multiplying by 20, rounding to a whole number and dividing by 20
                              // rounds to the nearest 0.05: 12.37 gives 247.4, then 247, then
                              // 12.35, while 12.38 gives 12.40.
                              final_amount_rounded = Double.valueOf((Math.round(final_amount * 20.0)))/20.0;
                              Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));
                         }else{ //CALCULATE AT ITEM LEVEL
                              // Item mode takes the stored per-item sums as they are: total_amount
                              // is the final amount and before GST is derived as total minus GST,
                              // so a total of 53.00 with GST 3.00 shows 50.00 before tax. The
                              // service charge is displayed but not added to the total.
                              service_charge_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount"))) ;
                              final_gst_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("gst_amount")));
                              final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")));
                              final_amount_rounded = Double.valueOf((Math.round(final_amount * 20.0)))/20.0;
                              before_gst_amount = final_amount - final_gst_amount;
                         }
                         textView_service_charge_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(service_charge_amount))));
                    }else {
                         // Without GST, header mode adds the service charge percentage of the
                         // summed pre-GST amount on top of the summed item totals, so 40.00 at 10
                         // gives 44.00. Item mode only displays the summed item charge and leaves
                         // service_charge_amount at 0, so nothing is added to total_amount.
                         before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                         if (set_service_charge_computation.equals("HEADER")){ //CALCULATE AT HEADER
                              service_charge_amount = before_gst_amount * (set_service_charge_percentage / 100);
                              textView_service_charge_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(service_charge_amount))));
                         }else{
                              Float service_charge_amount_view_only  = Float.valueOf(cursor.getString(cursor.getColumnIndex("service_charge_amount"))) ;
                              textView_service_charge_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(service_charge_amount_view_only))));
                         }

                         final_gst_amount = 0;
                         final_amount = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("total_amount")))+service_charge_amount;
                         final_amount_rounded = Double.valueOf((Math.round(final_amount * 20.0)))/20.0;
                    }

               }else{
                    before_gst_amount = 0;
                    final_gst_amount= 0;
                    final_amount_rounded= 0;
                    final_amount = 0;
                    final_amount_rounded = 0;
                    service_charge_amount = 0;
               }
               cursor.close();
               double rounding_adjustment = final_amount_rounded - final_amount;
               rounding_adjustment= roundTwoDecimals(rounding_adjustment);
          }

          // GST and total are written even when nothing is selected, showing 0.00 from the initial
          // values.
          textView_gst_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(final_gst_amount))));
          textView_total_amount.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(final_amount_rounded))));

          // The summary XML uses the same two-decimal strings as the screen, and payment and
          // change are always sent as 0.00.
          if (!set_pdisplay_address.equals("")){
               pdisplay_summary = "<summary>"+
                       " <before_tax_total>"+String.format("%.2f",roundTwoDecimals(before_gst_amount))+"</before_tax_total>"+
                       " <tax>"+String.format("%.2f",roundTwoDecimals(final_gst_amount))+"</tax>"+
                       " <total>"+String.format("%.2f",roundTwoDecimals(final_amount_rounded))+"</total>"+
                       " <payment>0.00</payment>"+
                       " <change>0.00</change></summary>";
          }


          // For the T2 option the formatted totals and the id list go to MainActivity through a
          // cast, so this fragment must be hosted by MainActivity whenever that setting is YES.
          if (set_sunmi_t2_vice_screen.equals("YES")){
               display_sunmi_t2_vice_screen_cart_list_by_order(String.format("%.2f",roundTwoDecimals(before_gst_amount)),
                       String.format("%.2f",roundTwoDecimals(service_charge_amount)),
                       String.format("%.2f",roundTwoDecimals(final_gst_amount)),
                       String.format("%.2f",roundTwoDecimals(final_amount_rounded)),
                       order_no_display);
          }

          // display_cart runs last because it reads pdisplay_summary built above. It is called
          // even with an empty id string, so the cart list and the external displays follow the
          // selection when it is cleared.
          display_cart(order_no_display);
     }
     //DISPLAY INFORMATION (ORDER NO, GST, AMOUNT) -- END

     //DISPLAY ORDER LIST -- START
     public void display_order(boolean multiple_selection){
          // Queries every SENT order header in the order sorting_mode asks for and turns each row
          // into a map for MySimpleAdapter. In table, device and user modes the first row of each
          // run of equal keys carries header text and a row_header_key, which the adapter uses to
          // show a group header with its own checkbox.
          ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
          HashMap<String, String> map = new HashMap<String, String>();
          Cursor c = null;

          // Values of sorting_mode not listed here reach the final else and sort by orh_id
          // ascending, the same as ORDER_ASC.
          if (sorting_mode.equals("ORDER_ASC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT' order by orh_id " , null);
          }else if (sorting_mode.equals("ORDER_DESC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT' order by orh_id desc " , null);
          }else if (sorting_mode.equals("TABLE_ASC")){
               // Multiplying orh_table by 1 makes SQLite compare table numbers numerically, so
               // table 2 sorts before table 10 instead of after it as text would.
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_table*1 " , null); ;
          }else if (sorting_mode.equals("TABLE_DESC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_table*1  desc" , null); ;
          }else if (sorting_mode.equals("DEVICE_ASC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_device_id "  , null); ;
          }else if (sorting_mode.equals("DEVICE_DESC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_device_id desc "  , null); ;
          }else if (sorting_mode.equals("USER_ASC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_user_name  "  , null); ;
          }else if (sorting_mode.equals("USER_DESC")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_user_name desc "  , null); ;
          }else{
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'  order by orh_id " , null);
          }

          //INITIALIZE HEADER NAME AT FIRST
          String temp_device_code = "";
          String temp_table_no = "";
          String temp_user_code = "";

          if(c!=null && c.getCount() > 0) {
               c.moveToFirst();
               if (c != null) {
                    do {
                         String device_code = c.getString(c.getColumnIndex("orh_device_id"));
                         String user_code = c.getString(c.getColumnIndex("orh_user_name"));
                         String order_no = c.getString(c.getColumnIndex("orh_doc_no"));
                         String order_table = c.getString(c.getColumnIndex("orh_table"));
                         String order_datetime = c.getString(c.getColumnIndex("created_date"));
                         // The amount column shows orh_total_before_gst rounded to two decimals,
                         // not a GST-inclusive or 0.05-rounded figure.
                         double order_amount_rounded = (c.getDouble(c.getColumnIndex("orh_total_before_gst")));
                         String order_id = String.valueOf(c.getString(c.getColumnIndex("orh_id")));
                         String is_partial_paid = c.getString(c.getColumnIndex("orh_partial_paid"));

                         map = new HashMap<String, String>();
                         map.put("order_no", order_no);
                         map.put("table", order_table);
                         map.put("datetime", order_datetime);
                         map.put("amount_rounded", String.valueOf(String.format("%.2f", roundTwoDecimals(order_amount_rounded))));
                         // Any orh_partial_paid value other than YES leaves the partial-paid label
                         // empty.
                         if (is_partial_paid.equals("YES")){
                              map.put("partial_paid", "Partially Paid");
                         }else{
                              map.put("partial_paid", "" );
                         }

                         map.put("id", order_id);
                         if (sorting_mode.equals("TABLE_ASC") || sorting_mode.equals("TABLE_DESC") ) {
                              Log.d("OrderListSort", "Sort by:" + sorting_mode );
                              if (order_table.equals(temp_table_no) && !temp_table_no.equals("")) {
                                   map.put("header_table_no", "");
                                   map.put("row_header_key", "");
                              } else {
                                   map.put("header_table_no", "Table# " + order_table);
                                   map.put("row_header_key", order_table);
                              }
                         }else if (sorting_mode.equals("DEVICE_ASC") || sorting_mode.equals("DEVICE_DESC")){
                              Log.d("OrderListSort", "Sort by:" + sorting_mode );
                              if (device_code.equals(temp_device_code) && !temp_device_code.equals("")) {
                                   map.put("header_table_no", "");
                                   map.put("row_header_key", "");
                              } else {
                                   map.put("header_table_no", "Device# " + device_code);
                                   map.put("row_header_key", device_code);
                              }
                         }else if (sorting_mode.equals("USER_ASC") || sorting_mode.equals("USER_DESC")){
                              Log.d("OrderListSort", "Sort by:" + sorting_mode );
                              if (user_code.equals(temp_user_code) && !temp_user_code.equals("")) {
                                   map.put("header_table_no", "");
                                   map.put("row_header_key", "");
                              } else {
                                   // An order with an empty user name gets no header keys at all
                                   // in user mode, so SimpleAdapter binds empty text, the header
                                   // stays hidden and that order cannot be selected through a
                                   // group header.
                                   if (!user_code.equals("")) {
                                        map.put("header_table_no", "User: " + user_code);
                                        map.put("row_header_key", user_code);
                                   }
                              }
                         }else{
                              // In ORDER modes every row gets empty header entries, so no group
                              // headers appear and header checkboxes are hidden by getView.
                              map.put("header_table_no", "");
                              map.put("row_header_key","");
                         }

                         mylist.add(map);

                         // The previous keys advance after every row, so a header appears only
                         // where the key differs from the row directly above; grouping is
                         // therefore correct only because the query sorts by that same column.
                         temp_table_no = order_table;
                         temp_device_code = device_code;
                         temp_user_code = user_code;
                    } while (c.moveToNext());
               }
          }
          c.close();
          // The from keys map in order onto the row's views, including the id and row_header_key
          // views that getView reads back to learn which order and group a row belongs to.
          MySimpleAdapter orderListAdapter = new MySimpleAdapter(getActivity(),mylist,R.layout.row_order_list,
                  new String[] {"id","order_no","table","amount_rounded","datetime","header_table_no","row_header_key","partial_paid"},
                  new int[] {R.id.list_order_id,R.id.list_order_no,R.id.list_order_table,R.id.list_order_amount_rounded,R.id.list_order_datetime, R.id.textView_header_table_no, R.id.row_header_key, R.id.list_order_partial_paid});
          //Display the value
          orderList.setAdapter(orderListAdapter);


     }
     //DISPLAY ORDER LIST -- END

     //UNMARK ORDER FROM THE LIST
     public void unmark_order(){
          // Drops the whole selection and the header key, refreshes totals and list, and restores
          // the scroll offset from the first visible position and its top pixel offset, so index
          // 14 with top -20 puts the same row back 20 pixels above the list's top edge.
          selected_order_to_pay_list_header.clear(); //clear the header Table No.
          selected_order_to_pay_list.clear(); //Clear order id  selected before
          int index = orderList.getFirstVisiblePosition();
          View v = orderList.getChildAt(0);
          int top = (v == null) ? 0 : (v.getTop() - orderList.getPaddingTop());

          display_info(); //Undisplay the Cart (Select No of Order Selected etc..)
          display_order(multiple_selection); //Refresh the list, then keep the scroll position
          orderList.setSelectionFromTop(index, top);
     }

     //MARK ORDER FROM THE LIST
     public void mark_order(String this_sort, String this_header_key){
          // Selects every SENT order whose table, device or user column equals the header key,
          // replacing any earlier selection, so ticking a header selects exactly that group.
          // this_sort comes from the header click handler as TABLE, DEVICE or USER; any other
          // value selects all SENT orders.
          selected_order_to_pay_list_header.clear();  //clear the header Table No. First (Case Already have)
          if (!selected_order_to_pay_list_header.contains(this_header_key)){
               selected_order_to_pay_list_header.add(this_header_key); //Update the header no.
          }

          //GET AGAIN THE CURSOR - START
          Cursor c=null;
          if (this_sort.equals("TABLE")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT' and orh_table = ? order by orh_id " , new String[] {this_header_key});
          }else if (this_sort.equals("DEVICE")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT' and orh_device_id = ? order by orh_id " , new String[] {this_header_key});
          }else if (this_sort.equals("USER")){
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT' and orh_user_name = ? order by orh_id " , new String[] {this_header_key});
          }else{
               c = tranDB.rawQuery("SELECT * FROM t_order_header where orh_status ='SENT'   " , null);
          }
          //GET AGAIN THE CURSOR - END

          //LOOP THE CONDITION
          selected_order_to_pay_list.clear(); //Clear first, as it will include all the order <TABLE NO> and UNCHECK all the previous selected order by TABLE NO
          if(c!=null && c.getCount() > 0) {
               c.moveToFirst();
               if (c != null) {
                    do {
                         String order_id = c.getString(c.getColumnIndex("orh_id"));
                         selected_order_to_pay_list.add(order_id); //Update the Selected ORDER
                    } while (c.moveToNext());
               }
          }
          c.close();

          // The scroll position is taken before display_order replaces the adapter, which returns
          // the list to its top, and is set again once the new adapter is in place.
          int index = orderList.getFirstVisiblePosition();
          View v = orderList.getChildAt(0);
          int top = (v == null) ? 0 : (v.getTop() - orderList.getPaddingTop());

          display_info();
          display_order(multiple_selection); //Refresh the list, then keep the scroll position
          orderList.setSelectionFromTop(index, top);
     }

     //DISPLAY CART ITEM -- START
     public void display_cart(String order_no_display){
          // Builds one cart row per SENT invoice item of the given comma-separated order ids, with
          // remark text from add-ons, instructions and printer codes, collects the customer
          // display item XML, then sends the XML and the secondary-screen JSON. pdisplay_item is
          // reset first so items from the previous selection do not carry over.
          pdisplay_item ="";
          ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
          HashMap<String, String> map = new HashMap<String, String>();

          String Query = "Select * "+
                  " from t_invoice_item " +
                  " where ivi_order_id in ("+  order_no_display + ") " +
                  " and ivi_status = 'SENT'" +
                  "  ; ";

          //GET ALL ORDERS AND DISPLAY THE ORDER DETAILS -- START
          Cursor c = tranDB.rawQuery(Query, null);
          if(c!=null && c.getCount() > 0) {
               c.moveToFirst();
               if (c != null) {
                    do {
                         String crt_id = c.getString(c.getColumnIndex("ivi_id"));
                         String crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                         String crt_code = c.getString(c.getColumnIndex("ivi_product_code"));
                         String crt_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                         String crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                         String crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                         String crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                         String crt_price = c.getString(c.getColumnIndex("ivi_price"));
                         String crt_service_charge = c.getString(c.getColumnIndex("ivi_total_service_charge"));

                         //GET ADDON/INSTRUCTION/PRINTER LABEL FOR THIS CART ITEM
                         map = new HashMap<String, String>();
                         map.put("id", crt_id);
                         map.put("code", crt_code);
                         map.put("name", crt_name);
                         map.put("barcode", crt_barcode);
                         map.put("quantity", crt_quantity + " " + crt_uom);
                         map.put("amount", String.format("%.2f",Float.valueOf(crt_amount)));
                         map.put("unit_price", String.format("%.2f",Float.valueOf(crt_price)));
                         map.put("service_charge", String.format("%.2f",Float.valueOf(crt_service_charge)));

                         String printer1 = c.getString(c.getColumnIndex("ivi_printer1"));
                         String printer2 = c.getString(c.getColumnIndex("ivi_printer2"));
                         String printer3 = c.getString(c.getColumnIndex("ivi_printer3"));
                         String printer4 = c.getString(c.getColumnIndex("ivi_printer4"));
                         String printer5 = c.getString(c.getColumnIndex("ivi_printer5"));
                         String btprinter1 = c.getString(c.getColumnIndex("ivi_bt_printer1"));
                         String btprinter2 = c.getString(c.getColumnIndex("ivi_bt_printer2"));
                         String btprinter3 = c.getString(c.getColumnIndex("ivi_bt_printer3"));
                         String btprinter4 = c.getString(c.getColumnIndex("ivi_bt_printer4"));
                         String btprinter5 = c.getString(c.getColumnIndex("ivi_bt_printer5"));

                         //GET LIST OF PRINTER NAME
                         String printer_list1 = printer1 + " " + printer2 + " " + printer3 + " " + printer4 + " " + printer5 ;
                         printer_list1 += " " + btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5;
                         if (!printer_list1.trim().equals("")){
                              printer_list1 = "Printer(s): " + printer_list1;
                         }

                         //GET ITEM ADD ON
                         String this_addon_name = "";
                         // Add-ons and instructions are fetched with one query each per item,
                         // keyed by ivi_id; an item with add-on Egg x 2 and instruction Less sugar
                         // gets a line + Egg x 2 and a line * Less sugar before its printer list.
                         Cursor c_cart_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                 "where ivd_ivi_id = ? ; ", new String[] {c.getString(c.getColumnIndex("ivi_id"))});
                         if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                              c_cart_addon.moveToFirst();
                              if (c_cart_addon != null) {
                                   do{
                                        this_addon_name = this_addon_name + " + " +  c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_addon_name"))  + " x " + c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_quantity"))+ "\n";
                                   } while (c_cart_addon.moveToNext());  //Move Pointer to next add on
                              }
                         }
                         c_cart_addon.close();

                         //GET ITEM INSTRUCTION
                         String this_instruction_name = "";
                         Cursor c_cart_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction " +
                                 "where  ivt_ivi_id = ? ; ", new String[] {c.getString(c.getColumnIndex("ivi_id"))});
                         if (c_cart_instruction!= null && c_cart_instruction.getCount() > 0) {
                              c_cart_instruction.moveToFirst();
                              if (c_cart_instruction != null) {
                                   do{
                                        this_instruction_name = this_instruction_name + " * " +  c_cart_instruction.getString(c_cart_instruction.getColumnIndex("ivt_instruction_name")) + "\n";
                                   } while (c_cart_instruction.moveToNext());  //Move Pointer to next instruction
                              }
                         }
                         c_cart_instruction.close();
                         // The service charge line is added only when the item's stored charge is
                         // above zero, and it is printed with String.valueOf of the float rather
                         // than two-decimal formatting, so 0.5 appears as 0.5 and not 0.50.
                         if ( c.getFloat(c.getColumnIndex("ivi_total_service_charge")) > 0 ) {
                              map.put("other", this_addon_name + this_instruction_name + printer_list1 + "\n" + "Service Charge: " + String.valueOf(c.getFloat(c.getColumnIndex("ivi_total_service_charge"))));
                         }else{
                              map.put("other", this_addon_name + this_instruction_name + printer_list1);
                         }

                         mylist.add(map);
                         // Each item XML element puts the line total, not the unit price, in the
                         // price element, formatted to two decimals.
                         pdisplay_item = pdisplay_item + "<item>" +
                                 " <code>"+crt_code+"</code>"+
                                 " <name>"+crt_name+"</name>"+
                                 " <quantity>"+crt_quantity + " " + crt_uom+"</quantity>"+
                                 " <price>"+String.format("%.2f",Float.valueOf(crt_amount))+"</price>"+
                                 "</item>";

                    } while (c.moveToNext());  //Move Pointer to next cart item
               }
          }
          c.close(); //Close the Cursor from Cart Table
          //GET ALL ORDERS AND DISPLAY THE ORDER DETAILS -- END

          SimpleAdapter cartListAdapter = new SimpleAdapter(getActivity(),mylist,R.layout.row_cart,
                  new String[] {"id","code","name","amount","quantity","other","unit_price","service_charge"},
                  new int[] {R.id.list_pdt_id,R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_amount,R.id.list_pdt_quantity,R.id.list_pdt_remark, R.id.list_pdt_unit_price, R.id.list_pdt_service_charge});
          //Display the value
          cartList.setAdapter(cartListAdapter);

          //SEND DATA TO CUSTOMER DISPLAY -- START
          if (!set_pdisplay_address.equals("")) {
               // pdisplay_text wraps the summary from display_info and the items from this call in
               // one data element, and a new send_pdisplay_data task is created and started for
               // every cart refresh.
               pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item + "</data>";
               mysend_pdisplay_data = new send_pdisplay_data(getContext(), pdisplay_text);
               mysend_pdisplay_data.execute();
          }
          //SEND DATA TO CUSTOMER DISPLAY -- END

          //SUNMI VICE SCREEN DISPLAY -- START
          display_sunmi_vice_screen_cart_list_by_order(order_no_display);
          //SUNMI VICE SCREEN DISPLAY -- END
     }
     //DISPLAY CART ITEM -- END

     //FUNCTION FOR SWIPE REFRESH
     private void refresh_order() {
          // Called by the swipe gesture; it redraws only while the layout reports it is refreshing
          // and then stops the spinner. The selection, totals and cart are left unchanged.
          if (OrderSwipeRefreshLayout.isRefreshing()) {
               display_order(multiple_selection);
               OrderSwipeRefreshLayout.setRefreshing(false);
          }
     }

     //REMOVE FROM SELECTED ARRAY IF UNCHECKED
     public void remove_array_item(String remove_item) {
          // Rebuilds the selection without any entry equal to remove_item, so every duplicate goes
          // too, and also clears the header key; [4, 7, 9] minus 7 gives [4, 9]. The field ends up
          // pointing to a new list object rather than being edited in place.
          List<String> new_array_list = new ArrayList<String>();

          for (String this_order_id : selected_order_to_pay_list) {
               //NO NEED TO ADD THE PROVIDED ID
               if (this_order_id.equals(remove_item)) {

               } else { //ADD THE ID INTO THE NEW LIST IF ID IS NOT THE ONE NEED TO REMOVE
                    new_array_list.add(this_order_id);
               }
          }
          //AFTER REMOVE TO BECOME NEW ARRAY THEN REPLACE THE OLD ARRAY LIST WITH NEW ARRAY
          selected_order_to_pay_list.clear();
          selected_order_to_pay_list_header.clear();
          selected_order_to_pay_list = new_array_list;
     }

     double roundTwoDecimals(double d) {
          // Formats with US symbols so the decimal separator is always a dot, which Double.valueOf
          // can parse whatever the device locale is. HALF_UP rounding gives 3.14159 as 3.14 and
          // 2.71828 as 2.72.
          DecimalFormat twoDForm = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
          twoDForm.setRoundingMode(RoundingMode.HALF_UP);
          return Double.valueOf(twoDForm.format(d));
     }

     /**
      * Pairs each message kind with a DSData.DataType and a code; the constructor combines the
      * type's typeCode and the code with a bitwise AND into dataModelCode. TEXT and TEXT_SINGLE
      * carry the same type and code.
      */
     public static enum DataModel {
          RESULT(DSData.DataType.DATA,0x00000011),      //control Layer 信息反馈
          NORMOL(DSData.DataType.DATA,0x00000021),     //文本消息
          TEXT(DSData.DataType.CMD,0x00000031),       //结构化文本消息
          TEXT_SINGLE(DSData.DataType.CMD,0x00000031),     //非结构化文本消息：暂时不提供
          FILE(DSData.DataType.FILE,0x00000041),           //文件信息
          APK(DSData.DataType.CMD,0x00000051),             //app信息
          OTA(DSData.DataType.CMD,0x00000061),              //OTA升级指令
          IMAGE(DSData.DataType.CMD,0x00000071),             //图片内容 （string--base64）或者 （bitmap结构）
          IMAGES(DSData.DataType.CMD,0x00000072),     //多张图片内容 （图片list--bitmap结构）
          VIDEO(DSData.DataType.CMD, 0x00000081),             //视频内容 （基本信息---临时不提供）
          AUDIO(DSData.DataType.CMD,0x00000091),             //音频内容（基本信息---暂时不提供）
          READ_BRIGHTNESS(DSData.DataType.CMD,0X00000101),  //读取亮度
          SET_BRIGHTNESS(DSData.DataType.CMD,0X00000111),  //设置亮度
          SHUTDOWN(DSData.DataType.CMD,0X00000121),         //关机
          SCREEN_UNLOCK(DSData.DataType.CMD,0X00000131),      //屏灭亮屏解锁
          QRCODE(DSData.DataType.CMD,0X00000141),      //二维码
          GET_SECOND_SCREEN_DATA(DSData.DataType.CMD,0X00000151),   //获取副屏端数据
          SET_MUSIC_VOLUME(DSData.DataType.CMD,0X00000161),      //设置音量
          OPEN_APP(DSData.DataType.CMD,0X00000171),              //打开应用
          REBOOT(DSData.DataType.CMD,0X00000181),               //重启 系统
          SHOW_IMG_WELCOME(DSData.DataType.CMD,0X00000191),  //设置欢迎页图片
          SHOW_IMG_LIST(DSData.DataType.CMD,0X00000201),         //设置红包图片列表
          CLEAN_FILES(DSData.DataType.CMD,0X00000206);

          int modelCode;
          DSData.DataType dataType;
          int dataModelCode;

          private DataModel(DSData.DataType dataType, int modelCode){
               this.dataType = dataType;
               this.modelCode = modelCode;
               this.dataModelCode = this.dataType.typeCode & this.modelCode;
          }
     }

     /**
      * The object Gson serializes for the secondary screen: the JSON text goes in data and the
      * message kind in dataModel, which the D2 send sets to f_plan.DataModel.TEXT.
      */
     public class Data{
          public String data;
          public f_plan.DataModel dataModel;
     }


     //NEW ADD FOR SUNMI DEVICES
     private ServiceConnection connService = new ServiceConnection(){
          @Override
          public void onServiceDisconnected(ComponentName name){
               sunmi_service = null;
          }
          //当连接时回调
          @Override
          public void onServiceConnected(ComponentName name, IBinder service){
               sunmi_service = IWoyouService.Stub.asInterface(service);
          }
     };

     /**
      * Connection events from DSKernel are accepted and ignored; the send path checks isConnected
      * itself at send time instead.
      */
     IConnectionCallback	mConnCallback = new IConnectionCallback() {
          @Override
          public void onDisConnect() {

          }

          @Override
          public void onConnected(ConnState connState) {

          }
     };

     /**
      * These callbacks only log incoming files, data and commands.
      */
     IReceiveCallback mReceiveCallback = new IReceiveCallback() {
          @Override
          public void onReceiveFile(DSFile dsFile) {
               Log.d("PCloudDebug","OnReceiveFile/MainActivity");
          }

          @Override
          public void onReceiveFiles(DSFiles dsFiles) {
               Log.d("PCloudDebug","onReceiveFiles2/MainActivity");
          }

          @Override
          public void onReceiveData(DSData dsData) {
               Log.d("PCloudDebug","onReceiveData/MainActivity");
          }

          @Override
          public void onReceiveCMD(DSData dsData) {
               Log.d("PCloudDebug","onReceiveCMD/MainActivity");
          }
     };

     private void initAIDLService(){
          Log.d("AIDL", "initAIDLService()");
          connectSummiAIDLService();
     }

     /**
      * Does nothing when the AIDL service is not bound yet, so a drawer request during the
      * asynchronous bind is silently lost; a RemoteException from the call is only printed.
      */
     public void open_sunmi_drawer(){
          if (sunmi_service != null) {
               Log.d("AIDL", "Run openDrawer 1");
               try {
                    // The result callback only logs, so neither success nor failure reaches the
                    // user, and asBinder returns null for this local callback object.
                    sunmi_service.openDrawer(new ICallback() {
                         @Override
                         public void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException {
                              Log.d("AIDL", "Run openDrawer");
                         }
                         @Override
                         public IBinder asBinder() {
                              return null;
                         }
                    });
               } catch (RemoteException e) {
                    e.printStackTrace();
               }
          }
     }

     public void connectSummiAIDLService(){
          // The explicit package and action target the printer service; it is started and then
          // bound on the application context with BIND_AUTO_CREATE, and connService receives the
          // binder.
          Intent intent = new Intent();
          intent.setPackage("woyou.aidlservice.jiuiv5");
          intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");

          getContext().getApplicationContext().startService(intent);
          getContext().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
     }

     public void disconnectSummiAIDLService(){
          // Unbinds only when a binder was received, and nulls the field so open_sunmi_drawer and
          // isConnect report no service afterwards.
          if(sunmi_service != null) {
               getContext().getApplicationContext().unbindService(connService);
               sunmi_service = null;
          }
     }
     public boolean isConnect() {
          return null != sunmi_service;
     }
     /**
      * Set and cleared only by connService and disconnectSummiAIDLService; null means no printer
      * service is bound.
      */
     IWoyouService sunmi_service;



     //Use MainActivity to display total amount on the T2 vice screen
     public void display_sunmi_t2_vice_screen_cart_list_by_order(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount, String order_no){
          ((MainActivity)getActivity()).SunmiT2_vice_screens_display_selected_order(before_tax_amount, service_charge_amount, tax_amount, total_amount, order_no);
     }

     //DISPLAY CART ITEM TO VICE SCREEN -- START
     public void display_sunmi_vice_screen_cart_list_by_order(String order_no_display){

          //SUNMI D2 VICE SCREEN -- START
          if (set_sunmi_vice_screen.equals("YES")){
               // Builds a JSON table for the D2 secondary screen: a title with the company name, a
               // head of five column labels, one list row per SENT item, and a KVPList with item
               // count and amount, then sends it through DSKernel.
               Log.d("PCloudDebug","sendDSDInfo_test at MainActivity");
               ISendCallback myISendCallback = new ISendCallback() {
                    @Override
                    public void onSendSuccess(long l) {
                         //发送结果返回
                         Log.d("PCloudDebug","onSendSuccess at sendDSDInfo_test/MainActivity");
                    }
                    @Override
                    public void onSendFail(int i, String s) {
                         //发送结果返回
                         Log.d("PCloudDebug","onSendFail at sendDSDInfo_test/MainActivity:" + s);
                    }
                    @Override
                    public void onSendProcess(long l, long l1) {
                         //文件发送进度，包括数据发送
                         Log.d("PCloudDebug","onSendProcess at sendDSDInfo_test/MainActivity");
                    }
               };

               // json_data ends up holding title, head, list and KVPList; each put is wrapped on
               // its own so a JSONException on one key does not stop the others being added.
               JSONObject json_data = new JSONObject();
               JSONObject json_header = new JSONObject();

               try {
                    json_header.put("param1", "No.");
                    json_header.put("param2", "Product");
                    json_header.put("param3", "Quantity");
                    json_header.put("param4", "Price");
                    json_header.put("param5", "Amount");
               } catch (JSONException e) {
                    e.printStackTrace();
               }

               JSONArray jsonArray_rows = new JSONArray();
               // total_amount sums the raw ivi_total_amount values, without header GST, header
               // service charge or 0.05 rounding, so in those modes it can differ from
               // textView_total_amount.
               double total_amount =0;
               // Rows are ordered by ivi_order_id so the items of one order stay together, and
               // crt_count numbers them 1, 2, 3 across the whole selection.
               String Query = "Select * "+
                       " from t_invoice_item " +
                       " where ivi_order_id in ("+  order_no_display + ") " +
                       " and ivi_status = 'SENT' " +
                       " order by ivi_order_id " +
                       " ; ";

               //GET ALL ORDERS AND DISPLAY THE ORDER DETAILS -- START
               Cursor c = tranDB.rawQuery(Query, null);
               int crt_count = 0;
               int item_count = 0;
               if(c!=null && c.getCount() > 0) {
                    c.moveToFirst();
                    if (c != null) {
                         do {
                              crt_count = crt_count + 1;
                              item_count = item_count + c.getInt(c.getColumnIndex("ivi_quantity"));

                              String crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                              String crt_price = c.getString(c.getColumnIndex("ivi_price"));
                              String crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                              String crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                              String crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                              total_amount = total_amount + c.getDouble(c.getColumnIndex("ivi_total_amount"));

                              JSONObject json_this_row = new JSONObject();
                              try {
                                   json_this_row.put("param1", crt_count);
                                   json_this_row.put("param2", crt_name);
                                   json_this_row.put("param3", crt_quantity + " " + crt_uom);
                                   json_this_row.put("param4", crt_price);
                                   json_this_row.put("param5", crt_amount);
                              } catch (JSONException e) {
                                   e.printStackTrace();
                              }

                              jsonArray_rows.put(json_this_row);

                         } while (c.moveToNext());
                    }
               }
               c.close(); //Close the Cursor from Cart Table

               try {
                    json_data.put("title", "Welcome to " + set_company_name);
               } catch (JSONException e) {
                    e.printStackTrace();
               }

               try {
                    json_data.put("head", json_header);
               } catch (JSONException e) {
                    e.printStackTrace();
               }

               try {
                    json_data.put("list", jsonArray_rows); //JSONArray
               } catch (JSONException e) {
                    e.printStackTrace();
               }

               JSONArray jsonArray_bottom_data_cols = new JSONArray();
               JSONObject json_bottom_data1 = new JSONObject();
               try {
                    json_bottom_data1.put("name", "Total Item");
                    // Total Item reports the number of item lines, not quantities, so two lines of
                    // quantity 3 show 2.
                    json_bottom_data1.put("value", crt_count);
               } catch (JSONException e) {
                    e.printStackTrace();
               }
               jsonArray_bottom_data_cols.put(json_bottom_data1);

               JSONObject json_bottom_data2 = new JSONObject();
               try {
                    json_bottom_data2.put("name", "Total Amount");
                    json_bottom_data2.put("value", String.format("%.2f",total_amount));
               } catch (JSONException e) {
                    e.printStackTrace();
               }
               jsonArray_bottom_data_cols.put(json_bottom_data2);

               try {     //JSONArray
                    json_data.put("KVPList", jsonArray_bottom_data_cols);
               } catch (JSONException e) {
                    e.printStackTrace();
               }


               String jsonStr= json_data.toString();
               Log.d("PCloudDebug",  jsonStr);

               // The JSON text is wrapped a second time: Gson serializes the Data object holding
               // it, and that string becomes the packet payload addressed to the package returned
               // by DSKernel.getDSDPackageName.
               Gson gson = new Gson();
               Data data = new Data();
               data.dataModel = f_plan.DataModel.TEXT;
               data.data = jsonStr;

               String dataJson = gson.toJson(data);
               DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                       .recPackName(DSKernel.getDSDPackageName())
                       .data(dataJson)
                       .addCallback(myISendCallback)
                       .isReport(true)
                       .build();
               // Nothing is sent when the DSKernel was never created or is not connected; the
               // packet is dropped, not queued for later.
               if (mDSKernel!=null && mDSKernel.isConnected())
                    mDSKernel.sendData(myDataPacket);
          }

          //SUNMI D2 VICE SCREEN -- END
     }
     //DISPLAY CART ITEM TO VICE SCREEN -- END


     //ADAPTER FOR LIST CONTAIN HEADER
     public class MySimpleAdapter extends SimpleAdapter {

          public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
               super(context, data, resource, from, to);
          }

          /**
           * Adds to SimpleAdapter's binding the group header visibility, the checkbox visibility
           * and ticked state taken from the selection lists, and click handlers that change the
           * selection; sorting_mode and multiple_selection are read from the fragment each time a
           * row is bound.
           */
          @Override
          public View getView(final int position, View convertView, ViewGroup parent) {

               // get the view that is normally returned
               View view = super.getView(position, convertView, parent);

               // find views in the view
               final CheckBox this_header_checkbox = (CheckBox) view.findViewById(R.id.row_header_checkbox);
               final CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
               final LinearLayout this_linear_layout = (LinearLayout) view.findViewById(R.id.LinearLayout_header);
               final LinearLayout this_linear_layout_item = (LinearLayout) view.findViewById(R.id.LinearLayout_item);
               final TextView header_textview_table_no = (TextView) view.findViewById(R.id.textView_header_table_no);
               final TextView this_order_id = (TextView) view.findViewById(R.id.list_order_id);
               final TextView this_header_key = (TextView) view.findViewById(R.id.row_header_key);

               // The order id and group key are read from the text views super.getView has just
               // bound for this position, so a recycled view reports its current row, not the one
               // it showed before.
               final String order_id_selected = this_order_id.getText().toString();
               final String header_key =this_header_key.getText().toString();

               //PART 1 HEADER
               if (header_textview_table_no.getText().toString().equals("")) {
                    //NO HEADER FOR THIS ROW, HIDE THE HEADER LINEARLAYOUT
                    this_linear_layout.setVisibility(View.GONE);
               } else {
                    // A header is shown only when the row has header text and sorting_mode is a
                    // table, device or user mode; ORDER modes always hide it.
                    if (sorting_mode.equals("TABLE_ASC") || sorting_mode.equals("TABLE_DESC")) {
                         //DISPLAY THE HEADER (TABLE NO) LINEARLAYOUT
                         this_linear_layout.setVisibility(View.VISIBLE);
                    } else if (sorting_mode.equals("DEVICE_ASC") || sorting_mode.equals("DEVICE_DESC")) {
                         //DISPLAY THE HEADER LINEARLAYOUT
                         this_linear_layout.setVisibility(View.VISIBLE);
                    } else if (sorting_mode.equals("USER_ASC") || sorting_mode.equals("USER_DESC")) {
                         //DISPLAY THE HEADER LINEARLAYOUT
                         this_linear_layout.setVisibility(View.VISIBLE);
                    } else {
                         //HIDE THE HEADER LINEARLAYOUT
                         this_linear_layout.setVisibility(View.GONE);
                    }
               }

               //PART 2 ROW CHECKBOX
               if (multiple_selection) {
                    // Both checkboxes follow multiple_selection, so in single selection neither a
                    // header nor a row can be ticked, and selection works only through row clicks.
                    this_header_checkbox.setVisibility(View.VISIBLE);
                    this_checkbox.setVisibility(View.VISIBLE);
               } else {
                    this_header_checkbox.setVisibility(View.GONE);
                    this_checkbox.setVisibility(View.GONE);

               }

               //PART 3: UPDATE CHECKBOX STATUS (CHECKED/UNCHECKED)
               if (selected_order_to_pay_list_header.contains(header_key)) {
                    // Ticked state is set again on every bind from the two lists, since a recycled
                    // view would otherwise keep the state of the row it last showed.
                    this_header_checkbox.setChecked(true);
               } else {
                    this_header_checkbox.setChecked(false);
               }

               if (selected_order_to_pay_list.contains(order_id_selected)) {
                    this_checkbox.setChecked(true);
               } else {
                    this_checkbox.setChecked(false);
               }


               //PART 4: ATTACH LISTERNER FOR EACH CHECKBOX
               //ATTACH LISTERNER FOR HEADER CHECKBOX
               this_header_checkbox.setOnClickListener(new View.OnClickListener() {
                    // Ticking a header calls mark_order with the group column matching
                    // sorting_mode, and unticking clears everything through unmark_order; both
                    // redraw the list, which replaces this view.
                    public void onClick(View v) {
                         Log.d("NewCheckBox", "Header Clicked");
                         if (this_header_checkbox.isChecked()) {
                              if (sorting_mode.equals("TABLE_ASC") || sorting_mode.equals("TABLE_DESC")) {
                                   mark_order("TABLE", header_key);
                              } else if (sorting_mode.equals("DEVICE_ASC") || sorting_mode.equals("DEVICE_DESC")) {
                                   mark_order("DEVICE", header_key);
                              } else if (sorting_mode.equals("USER_ASC") || sorting_mode.equals("USER_DESC")) {
                                   mark_order("USER", header_key);
                              }
                         } else {
                              unmark_order();
                         }
                    }
               });

               //ATTACH LISTERNER FOR EACH ORDER ROW
               this_linear_layout_item.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                         Log.d("NewCheckBox", "Click Row Listerner");

                         if (selected_order_to_pay_list_header.size() > 0) {
                              unmark_order(); //If a header is already ticked, clear the whole selection first
                         }
                         // In multiple selection the checkbox is toggled directly on this view and
                         // the id added or removed; single selection replaces the list with this
                         // id, so [3] followed by a click on order 8 gives [8]. display_info then
                         // refreshes the label, totals and cart, but the order list itself is not
                         // redrawn.
                         if (multiple_selection) {
                              if (this_checkbox.isChecked()) {
                                   this_checkbox.setChecked(false);
                                   if (selected_order_to_pay_list.contains(order_id_selected)) {
                                        remove_array_item(order_id_selected);
                                   }
                              } else {
                                   this_checkbox.setChecked(true);
                                   if (!selected_order_to_pay_list.contains(order_id_selected)) {
                                        selected_order_to_pay_list.add(order_id_selected);
                                   }
                              }
                         } else {
                              selected_order_to_pay_list.clear(); //This means, the list only can select one order will be submitted to checkout
                              selected_order_to_pay_list.add(order_id_selected);
                         }
                         display_info();
                    }
               });

               // return the view
               return view;
          }
     }


}
