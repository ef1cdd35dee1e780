package my.com.jallevo.pkopitiamv1;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DataPacket;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment, payment_tab_content_voucher.call_refresh_payment, payment_tab_content_charge_card.call_refresh_payment,payment_tab_content_charge_card.call_get_amount_due, payment_tab_content_charge_card.call_pay_via_card {
    String order_no_display;
    private CustomerDisplay customerDisplay;
    private ServiceConnection connService;
    IWoyouService sunmi_service;
    SQLiteDatabase posDB, tranDB;
    /**
     * Must be non-null when checkout_mode is "ORDER_LIST".
     */
    List<String> selected_ivi_to_pay_list;

    public void pop_discount_panel() {
        boolean voucher_mode_found = false;
        // A discount is refused while a SYSTEM_VOUCHER payment line is present in the cart
        // payments.
        Cursor cursor_get_voucher_payment = posDB.rawQuery("select * from t_cart_payment where ctp_code ='SYSTEM_VOUCHER' ", null);
        if (cursor_get_voucher_payment != null) {
            if (cursor_get_voucher_payment.moveToFirst()) {
                voucher_mode_found = true;
            }
        }
        cursor_get_voucher_payment.close();
        if (voucher_mode_found == true) {
            Toast toast = Toast.makeText(getApplicationContext(), "Discount not allowed if Voucher Payment is selected.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        } else {
            LayoutInflater li = LayoutInflater.from(this);
            View promptView = li.inflate(R.layout.prompt_discount, null, false);
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder.setView(promptView);
            final EditText input_percentage = (EditText) promptView.findViewById(R.id.discount_percentage);
            final Spinner input_percentage_spinner = (Spinner) promptView.findViewById(R.id.discount_percentage_spinner);
            final ArrayList<String> percentage_list = new ArrayList<>();
            // "0" is always the first spinner entry, so no discount can be chosen even when
            // profiles exist. The profiles follow it, ordered by dis_percentage.
            percentage_list.add("0");
            boolean discount_profile_found = false;

            Cursor cursor_discount_setting = posDB.rawQuery("SELECT * FROM t_discount order by dis_percentage  ", null);
            if (cursor_discount_setting != null) {
                if (cursor_discount_setting.getCount() > 0) {
                    cursor_discount_setting.moveToFirst();
                    if (cursor_discount_setting != null) {
                        do {
                            String spinner_value = "";
                            spinner_value = cursor_discount_setting.getString(cursor_discount_setting.getColumnIndex("dis_percentage"));
                            percentage_list.add(spinner_value);
                            discount_profile_found = true;
                        } while (cursor_discount_setting.moveToNext());
                    }
                }
            }
            cursor_discount_setting.close();
            ArrayAdapter<String> percentage_list_Adapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_default, percentage_list);
            input_percentage_spinner.setAdapter(percentage_list_Adapter);
            input_percentage.setText("0");
            // The spinner is shown only when t_discount has at least one row. Otherwise free input
            // starts at "0".
            if (discount_profile_found) {
                input_percentage.setVisibility(View.GONE);
                input_percentage_spinner.setVisibility(View.VISIBLE);
            } else {
                input_percentage.setVisibility(View.VISIBLE);
                input_percentage_spinner.setVisibility(View.GONE);
                input_percentage.requestFocus();
            }

            alertDialogBuilder.setCancelable(false);
            final android.app.AlertDialog alertD = alertDialogBuilder.create();
            // Clearing these flags lets the EditText inside the AlertDialog receive focus and
            // bring up the soft keyboard.
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            //This makes the dialog fill the screen
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Attributes copied from the window and set before show() make the dialog full screen.
            window.setAttributes(lp);
            alertD.show();

            Button button_add = (Button) promptView.findViewById(R.id.button_confirm);
            button_add.setOnClickListener(new CustomListenerDiscount(alertD, promptView));
            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListenerDiscount(alertD, promptView));

        }
    }


    public void apply_discount_to_item(double discount_percentage) {
        if (checkout_mode.equals("ORDER_LIST")) {
            // Every SENT item of the orders gets the discount, including items outside
            // selected_ivi_to_pay_list.
            String Query = "Select *   from t_invoice_item  where ivi_order_id in (" + order_no_display + ")  and ivi_status = 'SENT'  ; ";
            Cursor cursor_item = tranDB.rawQuery(Query, null);
            if (cursor_item != null) {
                if (cursor_item.getCount() > 0) {
                    cursor_item.moveToFirst();
                    if (cursor_item != null) {
                        do {
                            String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));
                            // The percentage is stored as the text of the double, e.g. 10 becomes
                            // '10.0'.
                            tranDB.execSQL("update t_invoice_item set  ivi_discount_percentage = '" + String.valueOf(discount_percentage) + "'  where ivi_id ='" + this_ivi_id + "'  ;");
                            calculation Mycalculation = new calculation(getApplicationContext());
                            // This runs after the row's update, so the recalculation is given an
                            // item that already holds the new percentage.
                            Mycalculation.calculate_order_item(this_ivi_id);
                        } while (cursor_item.moveToNext());
                    }
                }
            }
        }
        if (checkout_mode.equals("CART_LIST")) {
            String Query_cart = "Select *  from t_cart  ; ";
            Cursor cursor_cart = posDB.rawQuery(Query_cart, null);
            if (cursor_cart != null) {
                if (cursor_cart.getCount() > 0) {
                    cursor_cart.moveToFirst();
                    if (cursor_cart != null) {
                        do {
                            String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));
                            double input_discount_percentage = discount_percentage;
                            posDB.execSQL("update t_cart set crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "'  where crt_id ='" + this_crt_id + "'  ;");
                            calculation Mycalculation = new calculation(getApplicationContext());
                            Mycalculation.calculate_cart_item(this_crt_id);
                        } while (cursor_cart.moveToNext());
                    }
                }
            }
        }
        // The checkout info is refreshed even when checkout_mode matches neither mode and nothing
        // was updated.
        display_checkout_info();
    }



    /**
     * The shown code acts only on "CART_LIST" (cart in posDB) or "ORDER_LIST" (invoice items in
     * tranDB).
     */
    String checkout_mode;
    String pdisplay_item;



    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    TextToSpeech t1;

    public void onPause() {
        // shutdown releases the speech engine. t1 cannot be used again until a new TextToSpeech is
        // created.
        if (t1 != null) {
            t1.stop();
            t1.shutdown();
        }
        super.onPause();
        if (customerDisplay != null) {
        }
    }


    /**
     * Gson serializes these field names as they stand. Renaming them changes the packet the
     * customer display receives.
     */
    public class Data {
        public String data;
        public DataModel dataModel;
    }

    public void onBackPressed() {
        Log.d("CheckoutLog", "Back Press Start");
        try {
            Log.d("CheckoutLog", "Try Close BT");
            // The printer connection is closed before super.onBackPressed() finishes the activity.
            // A failure is logged and the back press still completes.
            MyPrintInvoice.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("CheckoutLog", "Error Close BT");
        }
        Log.d("CheckoutLog", "Start to Call Finish");
        Log.d("CheckoutLog", "Finish Call completed");
        if (customerDisplay != null) {
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The databases are closed only if still open. Printer close errors are ignored so
        // super.onDestroy() always runs.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
        try {
            MyPrintInvoice.closeBT();
        } catch (Exception e) {
        }
        super.onDestroy();
        if (customerDisplay != null) {
        }
    }

    /**
     * HALF_UP rounding to at most two decimals. Trailing zeros are dropped, so 2.345 gives 2.35
     * and 2.50 gives 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    class SelectServiceChargeOffHeaderListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public SelectServiceChargeOffHeaderListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        /**
         * One listener class serves all three buttons and picks the action by view id. "Off" sets
         * service_charge_header_off to true.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_confirm_off:
                    service_charge_header_off = true;
                    display_checkout_info();
                    dialog.dismiss();

                    break;
                case R.id.button_confirm_on:
                    service_charge_header_off = false;
                    display_checkout_info();
                    dialog.dismiss();
                    break;
                case R.id.button_close:
                    // Close cancels without changing service_charge_header_off or refreshing the
                    // display.
                    dialog.cancel();
                    break;
            }


        }
    }


    /**
     * Selects the first item equal to value. When nothing matches, or the adapter is empty, the
     * current selection stays. The adapter must be an ArrayAdapter.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    public void compute_cart_display() {

        if (checkout_mode.equals("CART_LIST")) {
            final Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
            String crt_name, crt_code, crt_quantity, crt_amount, crt_uom;
            // The string is reset for each mode, so it holds only the rows from the latest call.
            pdisplay_item = "";
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c != null) {
                        do {
                            crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                            crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                            crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                            crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                            crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));
                            // Each row adds one <item> element. The price goes through Float and
                            // %.2f, e.g. "12.5" gives 12.50. Names and codes are inserted as they
                            // are, with no escaping.
                            pdisplay_item = pdisplay_item + "<item> <code>" + crt_code + "</code> <name>" + crt_name + "</name> <quantity>" + crt_quantity + " "+crt_uom+"</quantity> <price>" + String.format("%.2f", Float.valueOf(crt_amount)) + "</price></item>";
                        } while (c.moveToNext());
                    }
                }
            }
        }
        if (checkout_mode.equals("ORDER_LIST")) {
            String sub_query = "";
            // An empty selection means every SENT item of the orders is shown. Otherwise the ids
            // are joined without quotes, e.g. ["3","7"] gives " and ivi_id in (3,7) ".
            if (!selected_ivi_to_pay_list.isEmpty()) {
                String computed_ivi_id_list = "";
                for (String this_ivi_id : selected_ivi_to_pay_list) {
                    if (computed_ivi_id_list.equals("")) {
                        computed_ivi_id_list = this_ivi_id;
                    } else {
                        computed_ivi_id_list = computed_ivi_id_list + "," + this_ivi_id;
                    }
                }
                if (!computed_ivi_id_list.equals("")) {
                    sub_query = sub_query + " and ivi_id in (" + computed_ivi_id_list + ") ";
                }
            }
            // order_no_display is placed directly inside IN (...), so it must already be a
            // comma-separated list of order ids.
            final Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item where ivi_order_id in (" + order_no_display + ")    and ivi_status = 'SENT'  " + sub_query + " ", null);
            String crt_name, crt_code, crt_quantity, crt_amount, crt_uom;
            pdisplay_item = "";
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    if (c != null) {
                        do {
                            crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                            crt_code = c.getString(c.getColumnIndex("ivi_product_code"));
                            crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                            crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                            crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                            pdisplay_item = pdisplay_item + "<item> <code>" + crt_code + "</code> <name>" + crt_name + "</name> <quantity>" + crt_quantity + " "+crt_uom+"</quantity> <price>" + String.format("%.2f", Float.valueOf(crt_amount)) + "</price></item>";
                        } while (c.moveToNext());
                    }
                }
            }
        }

    }

    private void initAIDLService() {
        Log.d("AIDL", "initAIDLService()");
        connectSummiAIDLService();
    }

    public void open_sunmi_drawer() {
        // Nothing happens until the service connection has set sunmi_service. A RemoteException is
        // only logged.
        if (sunmi_service != null) {
            Log.d("AIDL", "Run openDrawer 1");
            try {
                sunmi_service.openDrawer(new ICallback() {
                    @Override
                    public void onRunResult(boolean success,int i,String s) throws RemoteException{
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

    print_invoice MyPrintInvoice;

    public void open_drawer() {

        // Printer I/O runs on an AsyncTask background thread, not the UI thread. The connection is
        // opened, used and closed within the same run.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                print_open_drawer MyPrintOpenDrawer = new print_open_drawer(getApplicationContext());
                try {
                    MyPrintOpenDrawer.openBT();
                    MyPrintOpenDrawer.print();
                    MyPrintOpenDrawer.closeBT();
                    Log.d("OpenDrawer", "Drawer Opened");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    public void connectSummiAIDLService() {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // startService runs before bindService so the printer service keeps running after
        // unbindService. The intent names the package explicitly because bindService rejects
        // implicit intents on Android 5.0 and later.
        getApplication().getApplicationContext().startService(intent);
        // This binds through the application context, and disconnectSummiAIDLService unbinds
        // through the same context. Both calls must use the same context.
        getApplication().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public void disconnectSummiAIDLService() {
        // Only unbinds once sunmi_service is set, so calling this twice or before binding does
        // nothing.
        if (sunmi_service != null) {
            getApplication().getApplicationContext().unbindService(connService);
            sunmi_service = null;
        }
    }

    public boolean isConnect() {
        // True once the service connection has set sunmi_service.
        return sunmi_service == null ? false : true;
    }

    DSKernel mDSKernel;
    String set_sunmi_vice_screen;

    public void display_sunmi_vice_screen_total(String line1,String line2) {
        // The comparison is case-sensitive, so only the exact value "YES" enables the customer
        // display.
        if (set_sunmi_vice_screen.equals("YES")) {
            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long transId) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int error, String errorMsg) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + errorMsg);
                }

                @Override
                public void onSendProcess(long transId, long process) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");
                }
            };
            JSONObject json = new JSONObject();
            try {
                json.put("title", line1);
                json.put("content", line2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = json.toString();
            Gson gson = new Gson();
            Data data = new Data();
            data.dataModel = DataModel.TEXT;
            data.data = jsonStr;
            // The payload is JSON inside JSON. The title/content object becomes a string in the
            // "data" field, and Gson uses the field names of Data as keys. Example: line1 "Total",
            // line2 "12.50" gives data = {"title":"Total","content":"12.50"}.
            String dataJson = gson.toJson(data);
            DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(dataJson)
                    .addCallback(myISendCallback)
                    .isReport(true)
                    .build();
            // The packet is built even when the kernel is null or disconnected. In that case it is
            // dropped without a callback.
            if (mDSKernel != null) {
                if (mDSKernel.isConnected()) {
                    mDSKernel.sendData(myDataPacket);
                }
            }
        }

    }




    public void select_service_charge_off_header() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.pop_select_service_charge_off_header, null, false);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        final TextView title = (TextView) promptView.findViewById(R.id.textView_title);
        title.setText("Service Charge");


        alertDialogBuilder.setCancelable(false);
        final android.app.AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog fill the screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        Button button_confirm_service_charge_on = (Button) promptView.findViewById(R.id.button_confirm_on);
        button_confirm_service_charge_on.setOnClickListener(new SelectServiceChargeOffHeaderListener(alertD, promptView));
        Button button_confirm_service_charge_off = (Button) promptView.findViewById(R.id.button_confirm_off);
        button_confirm_service_charge_off.setOnClickListener(new SelectServiceChargeOffHeaderListener(alertD, promptView));
        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectServiceChargeOffHeaderListener(alertD, promptView));


    }
}
