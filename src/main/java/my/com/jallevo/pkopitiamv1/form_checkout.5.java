package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.ogl.epay.ws.model.Transaction;

public class form_checkout extends AppCompatActivity
        implements  payment_tab_content.call_refresh_payment,
                    payment_tab_content_voucher.call_refresh_payment,
                    payment_tab_content_charge_card.call_refresh_payment,payment_tab_content_charge_card.call_get_amount_due,payment_tab_content_charge_card.call_pay_via_card {


    String checkout_mode;
    float set_service_charge_percentage;

    String order_no_display;

    String barcode_scan ;
    int ghl_payment_tab_position ;
    SQLiteDatabase posDB , tranDB ;
    String android_id;

    private int yr,mon,dy,hr,min,sec;
    String ghl_unique_transaction_id;
    Double to_pay_amount;
    String this_msisdn;
    String ghl_misisdn;
    String ghl_app_response_code;

    String set_ghl_merchant_id ;
    String set_ghl_termninal_id ;
    String set_ghl_operator_id ;
    String set_ghl_product_code  ;
    String this_RetTranRef;
    String this_TransTraceId;
    String this_txtCustomField5;
    String this_txtOrgTranRef;
    String ghl_app_message ;
    ProgressDialog pDialog;
    public static ViewPager viewPager;

    HashMap<String, String> map;




    public class SelectServiceChargeSimpleAdapter extends SimpleAdapter {

        public SelectServiceChargeSimpleAdapter(Context context,
                                         List<? extends Map<String, ?>> data, int resource,
                                         String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);

            Cursor cursor_check = posDB.rawQuery("select * from t_draft_select_service_charge_item    where  " +
                    "dsci_ivi_id  = '"+this_ivi_id.getText().toString()+"'  " , null);

            if (cursor_check != null && cursor_check.moveToFirst()) {
                 this_checkbox.setChecked(true);
            } else {
                this_checkbox.setChecked(false);

            }
            return view;
        }
    }


    public void select_service_charge_item() {

            posDB.execSQL("delete from  t_draft_select_service_charge_item ;");
            LayoutInflater li = LayoutInflater.from(form_checkout.this);
            View promptView = li.inflate(R.layout.pop_select_service_charge_item, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(form_checkout.this);
            alertDialogBuilder.setView(promptView);

            TextView promptview_title = (TextView) promptView.findViewById(R.id.textView_title);
            promptview_title.setText("Select Item(s) for applying Service Charge (" + String.valueOf(set_service_charge_percentage) + "%)");

            ListView itemList = (ListView) promptView.findViewById(R.id.listView_item);
            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map = new HashMap<String, String>();

             switch (this.checkout_mode) {
                case "CART_LIST":

                    Cursor c = posDB.rawQuery("SELECT * FROM t_cart    ", null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                        if (c != null) {
                            do {
                                String crt_id = c.getString(c.getColumnIndex("crt_id"));
                                String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                                String crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                                String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                                String crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                                String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));
                                float crt_service_charge_percentage = c.getFloat(c.getColumnIndex("crt_total_service_charge_percentage"));

                                // AUTO CHECK IF Item Associated with Service Charge
                                Boolean auto_check_service_charge  = false;
                                if (crt_service_charge_percentage > 0) {
                                    auto_check_service_charge  = true;
                                }

                                map = new HashMap<String, String>();
                                map.put("id", crt_id);
                                map.put("code", crt_code);
                                map.put("name", crt_name);
                                map.put("remark", "Service Charge: " + String.valueOf(crt_service_charge_percentage) + "%");
                                map.put("quantity", crt_quantity + " " + crt_uom);
                                map.put("amount", String.format("%.2f", Float.valueOf(crt_amount)));
                                mylist.add(map);


                                if (auto_check_service_charge) {
                                    posDB.execSQL("insert into t_draft_select_service_charge_item ( " +
                                            " dsci_ivi_id   " +
                                            " ) values ( " +
                                            "'" + crt_id + "'  " +
                                            ");");
                                }

                            } while (c.moveToNext());
                        }
                    }
                    break;

                case "ORDER_LIST":

                    Cursor d = tranDB.rawQuery("SELECT * FROM t_invoice_item  where ivi_order_id in (" + order_no_display + ")   and ivi_status = 'SENT'   ", null);
                    if (d != null && d.getCount() > 0) {
                        d.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                        if (d != null) {
                            do {
                                String ivi_id = d.getString(d.getColumnIndex("ivi_id"));
                                String ivi_name = d.getString(d.getColumnIndex("ivi_product_name"));
                                String ivi_code = d.getString(d.getColumnIndex("ivi_product_code"));
                                String ivi_quantity = d.getString(d.getColumnIndex("ivi_quantity"));
                                String ivi_uom = d.getString(d.getColumnIndex("ivi_uom"));
                                String ivi_amount = d.getString(d.getColumnIndex("ivi_total_amount"));
                                float ivi_service_charge_percentage = d.getFloat(d.getColumnIndex("ivi_total_service_charge_percentage"));

                                // AUTO CHECK IF Item Associated with Service Charge
                                Boolean auto_check_service_charge  = false;
                                if (ivi_service_charge_percentage > 0) {
                                    auto_check_service_charge  = true;
                                }

                                map = new HashMap<String, String>();
                                map.put("id", ivi_id);
                                map.put("code", ivi_code);
                                map.put("name", ivi_name);
                                map.put("remark", "Service Charge: " + String.valueOf(ivi_service_charge_percentage) + "%");
                                map.put("quantity", ivi_quantity + " " + ivi_uom);
                                map.put("amount", String.format("%.2f", Float.valueOf(ivi_amount)));
                                mylist.add(map);


                                // AUTO CHECK IF Item Associated with Service Charge
                                if (auto_check_service_charge) {
                                    posDB.execSQL("insert into t_draft_select_service_charge_item ( " +
                                            " dsci_ivi_id   " +
                                            " ) values ( " +
                                            "'" + ivi_id + "'  " +
                                            ");");
                                }

                            } while (d.moveToNext());
                        }
                    }
                    break;

            }


            SelectServiceChargeSimpleAdapter MySelectServiceChargeListAdapter = new SelectServiceChargeSimpleAdapter(form_checkout.this, mylist, R.layout.row_select_service_charge_item,
                    new String[]{"id", "code", "name", "amount", "quantity", "remark"}, new int[]{
                    R.id.list_ivi_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark});
            itemList.setAdapter(MySelectServiceChargeListAdapter);

            alertDialogBuilder.setCancelable(false);

            final AlertDialog alertD = alertDialogBuilder.create();
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertD.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                {

                    TextView this_ivi_id = (TextView)  view.findViewById(R.id.list_ivi_id);
                    CheckBox chkbox = (CheckBox)  view.findViewById(R.id.row_checkbox);
                    String ivi_id_selected = this_ivi_id.getText().toString();
                    if (chkbox.isChecked()) {
                        posDB.execSQL("delete from  t_draft_select_service_charge_item where  dsci_ivi_id  =  '"+ivi_id_selected+"'  ;");
                        chkbox.setChecked(false);
                    } else {
                        // Insert to t_draft_select_service_charge_item
                        posDB.execSQL("insert into t_draft_select_service_charge_item ( " +
                                " dsci_ivi_id   " +
                                " ) values ( " +
                                "'" + ivi_id_selected + "'  " +
                                ");");
                        chkbox.setChecked(true);
                    }



                }
            };
            itemList.setOnItemClickListener(itemClickListener);


        alertD.show();


        ImageButton button_confirm_service_charge  = (ImageButton) promptView.findViewById(R.id.button_confirm_sc);
        button_confirm_service_charge.setOnClickListener(new SelectSCItemCustomListener(alertD,promptView));


        ImageButton button_close  = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectSCItemCustomListener(alertD,promptView));



    }


    public void apply_service_charge_to_item(int item_id, boolean apply_flag) {

        double this_item_service_charge_percentage;
        if (this.checkout_mode.equals("ORDER_LIST")) {

            String Query = "Select *   from t_invoice_item  where ivi_id = " +item_id+ "  and ivi_status = 'SENT'  ; ";
            Cursor cursor_item = tranDB.rawQuery(Query, null);

            if (cursor_item != null && cursor_item.getCount() > 0) {
                cursor_item.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                if (cursor_item != null) {
                    do {
                        String this_ivi_id = cursor_item.getString(cursor_item.getColumnIndex("ivi_id"));

                        if (apply_flag) {
                            this_item_service_charge_percentage = set_service_charge_percentage;
                        } else {
                            this_item_service_charge_percentage = 0;
                        }

                        tranDB.execSQL("update t_invoice_item set  ivi_total_service_charge_percentage = '"+String.valueOf(this_item_service_charge_percentage)+"' " +
                                " " +
                                " where ivi_id ='" + this_ivi_id + "'  ;");
                        calculation Mycalculation = new calculation(getApplicationContext());
                        Mycalculation.calculate_order_item(this_ivi_id);

                    } while (cursor_item.moveToNext());
                }
            }
        }

        if (this.checkout_mode.equals("CART_LIST")) {

            String Query_cart = "Select *  from t_cart  where crt_id = " +item_id +"  ; ";
            Cursor cursor_cart = posDB.rawQuery(Query_cart, null);

            if (cursor_cart != null && cursor_cart.getCount() > 0)  {
                cursor_cart.moveToFirst(); // We can also use moveToNext() but we must make sure that resultset is not null before calling moveToNext().
                if (cursor_cart != null) {
                    do {
                        String this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                        if (apply_flag) {
                            this_item_service_charge_percentage = set_service_charge_percentage;
                        } else {
                            this_item_service_charge_percentage = 0;
                        }

                        posDB.execSQL("update t_cart set crt_total_service_charge_percentage = '"+String.valueOf(this_item_service_charge_percentage)+"'   " +
                                        " where crt_id ='" + this_crt_id + "'  ;");

                        calculation Mycalculation = new calculation(getApplicationContext());
                        Mycalculation.calculate_cart_item(this_crt_id);
                    } while (cursor_cart.moveToNext());
                }
            }
        }

        display_checkout_info();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        System.out.println(event.getAction()+" "+event.getKeyCode()+ " - "+(char)event.getUnicodeChar());

        int selected_index =  viewPager.getCurrentItem();
        if(selected_index == ghl_payment_tab_position) {

                if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        if(!barcode_scan.equals(""))  {
                            Log.d("BARCODE_SCAN","Entered "+barcode_scan);
                            String ghl_misisdn = barcode_scan;
                            process_payment_with_ghl(ghl_misisdn);
                        }
                        barcode_scan = "";
                    } else {
                        barcode_scan = barcode_scan + String.valueOf((char)event.getUnicodeChar());
                        barcode_scan = barcode_scan.replaceAll("[^\\d[a-z][A-Z].-]", "");
                        Log.d("BARCODE_SCAN","Combining "+barcode_scan);
                    }

                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    return false;
                } else {
                    return super.dispatchKeyEvent(event);
                }
        } else {
            return super.dispatchKeyEvent(event);
        }


    }



    private  void process_payment_with_ghl(String msisdn_scanned) {

        to_pay_amount = 0.0;
        display_checkout_info();
        if( set_ghl_merchant_id.equals("") ||  set_ghl_termninal_id.equals("") )  {
            Toast toast = Toast.makeText(form_checkout.this, "Merchant ID and Terminal ID is not defined",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }


        if(to_pay_amount == 0.00) {
            Toast toast = Toast.makeText(form_checkout.this, "Zero Amount to Pay",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }


        Random r = new Random();
        int i1 = r.nextInt(9);
        int i2 = r.nextInt(9);
        int i3 = r.nextInt(9);
        int i4 = r.nextInt(9);
        int i5 = r.nextInt(9);
        int i6 = r.nextInt(9);
        int i7 = r.nextInt(9);
        int i8 = r.nextInt(9);
        int i9 = r.nextInt(9);
        int i10 = r.nextInt(9);

        ghl_unique_transaction_id  = "";
        ghl_unique_transaction_id = android_id.substring(0,8);
        ghl_unique_transaction_id = ghl_unique_transaction_id + ".";
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i1);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i2);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i3);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i4);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i5);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i6);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i7);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i8);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i9);
        ghl_unique_transaction_id = ghl_unique_transaction_id + String.valueOf(i10);

        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        String ghl_time_stamp  = String.valueOf(yr)+String.format("%02d",mon+1)+String.format("%02d",dy);
        ghl_time_stamp = ghl_time_stamp + String.format("%02d",hr+0)+ String.format("%02d",min+0)+String.format("%02d",sec);
        ghl_unique_transaction_id = ghl_unique_transaction_id + ghl_time_stamp;

        this_msisdn = msisdn_scanned;
        this_RetTranRef = "" + ghl_unique_transaction_id;
        this_TransTraceId = "";
        this_TransTraceId = this_TransTraceId + String.valueOf(i1);
        this_TransTraceId = this_TransTraceId + String.valueOf(i2);
        this_TransTraceId = this_TransTraceId + String.valueOf(i3);
        this_TransTraceId = this_TransTraceId + String.valueOf(i4);
        this_TransTraceId = this_TransTraceId + String.valueOf(i5);
        this_TransTraceId = this_TransTraceId + String.valueOf(i6);
        this_txtCustomField5 = "Device:" + android_id + ", Amt:" + to_pay_amount + ",Date:" + ghl_time_stamp;

        this_txtOrgTranRef = "" + ghl_unique_transaction_id;
        ghl_app_response_code = "";
        ghl_app_message = "";

        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Processing Payment");
        pDialog.setMessage("Communicating with GHL e-Pay App");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

        Intent intent = new Intent("org.ogl.epay.activity.WEB_SERVICE");
        Transaction tx = new Transaction(this.set_ghl_product_code, "PMT");
        tx.setValue(to_pay_amount);
        tx.setMerchantId(this.set_ghl_merchant_id);
        tx.setOperatorId(this.set_ghl_operator_id);
        tx.setRetTransRef(this.this_RetTranRef);
        tx.setTerminalId(this.set_ghl_termninal_id);
        tx.setMsisdn(this.this_msisdn);

        try {
            tx.setTransTraceId(Integer.parseInt(this.this_TransTraceId));
        }
        catch(Throwable t) {
            tx.setTransTraceId(1);
        }

        tx.setCustomField5(this.this_txtCustomField5);
        tx.setTxnType("SAL");
        tx.setOrgTransRef(this.this_txtOrgTranRef);

        try {
            Bundle mBundle = new Bundle();
            // Use Bundle to pass data
            mBundle.putSerializable("txnmodel", tx);
            intent.putExtras(mBundle);
            startActivityForResult(intent, 1);

        }
        catch (Throwable ex)
        {
            Toast toast = Toast.makeText(form_checkout.this, "Error Communicating with e-Pay App: " + ex, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

            pDialog.dismiss();
            Log.e("Main", "test", ex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1 && resultCode == RESULT_OK) {
            Transaction ts = (Transaction) data.getSerializableExtra("txnmodel");
            String s = "OriginalTransRef: " + ts.getOrgTransRef() + "\n" +
                    "RetTransRef: " + ts.getRetTransRef() + "\n" +
                    "TransDateTime: " + ts.getTransDateTime() + "\n" +
                    "TransTraceId: " + ts.getTransTraceId() + "\n" +
                    "CustomField1: " + ts.getCustomField1() + "\n" +
                    "CustomField2: " + ts.getCustomField2() + "\n" +
                    "CustomField3: " + ts.getCustomField3() + "\n" +
                    "CustomField4: " + ts.getCustomField4() + "\n" +
                    "CustomField5: " + ts.getCustomField5() + "\n" +
                    "PinNumber: " + ts.getPinNumber() + "\n" +
                    "PinExpiryDate: " + ts.getPinExpiryDate() + "\n" +
                    "ResponseCode: " + ts.getResponseCode() + "\n" +
                    "ErrorMessage: " + ts.getErrorMessage() + "\n" +
                    "TransRef: " + ts.getTransRef();

            ghl_app_response_code = ts.getResponseCode();
            ghl_app_message = ts.getErrorMessage();

            if(ghl_app_response_code.equals("00"))  {

                posDB.execSQL("delete from t_cart_payment    ;");
                posDB.execSQL("insert into t_cart_payment ( " +
                        "   ctp_amount " +
                        " ,   ctp_code " +
                        "   " +
                        " ) values ( " +
                        " '"+to_pay_amount+"' " +
                        ",   '"+String.valueOf("SYSTEM_GHL_PAYMENT")+"' " +
                        "   " +
                        ");");

                ghl_misisdn = this_msisdn;
                refresh_payment();
                payment_process();

            } else  {

                Toast toast = Toast.makeText(form_checkout.this, "Payment fail: (Response Code: " + ghl_app_response_code+ ", Message: " + ghl_app_message + ")", Toast.LENGTH_LONG);
                toast.show();
            }



        }
        pDialog.dismiss();

    }

    }
