package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import sunmi.ds.data.DSData;

// Item selection dialogs, service charge dialogs, discount dialog, payment pager adapter
// and related models of the form_checkout activity.
// Members used here but declared elsewhere in the class:
//   public void display_checkout_info()
//   public void apply_discount_to_item(double discount_percentage)
//   public void apply_service_charge_to_item(int item_id, boolean apply_flag)
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment, payment_tab_content_voucher.call_refresh_payment, payment_tab_content_charge_card.call_refresh_payment, payment_tab_content_charge_card.call_get_amount_due, payment_tab_content_charge_card.call_pay_via_card{

    boolean service_charge_header_off;
    public static int int_items = 0; SQLiteDatabase tranDB; SQLiteDatabase posDB; String order_no_display; final Context context = this; String checkout_mode; int ghl_payment_tab_position; List<String> selected_order_to_pay_list; List<String> selected_ivi_to_pay_list;    ArrayList<HashMap<String, String>> mytablist ;    HashMap<String, String> map;



    // Select Checkout item
    public void select_checkout_item(){

        // In order mode the checkout items are the SENT invoice lines of the orders in
        // order_no_display; this branch adds nothing beyond that.
        if (checkout_mode.equals("ORDER_LIST")){

        }
        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.pop_select_checkout_item, null, false);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        TextView textViewTitle = (TextView)promptView.findViewById(R.id.textView_title);
        textViewTitle.setText("Select Check Out Item(s)");

        ListView itemList = (ListView) promptView.findViewById(R.id.listView_item);
        final ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();

        // order_no_display is pasted straight into the IN list, so it must already be a
        // comma-separated list of SQL literals; an empty value makes the statement fail to parse.
        Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item " +
                "   where ivi_order_id in (" + order_no_display + ") " +
                "    and ivi_status = 'SENT' " +
                " ", null);
        // An empty result leaves mylist empty, and the dialog still opens with an empty list.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {
                    String ivi_id = c.getString(c.getColumnIndex("ivi_id"));
                    String ivi_name = c.getString(c.getColumnIndex("ivi_product_name"));
                    String ivi_code = c.getString(c.getColumnIndex("ivi_product_code"));
                    String ivi_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                    String ivi_uom = c.getString(c.getColumnIndex("ivi_uom"));
                    String ivi_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                    String ivi_price = c.getString(c.getColumnIndex("ivi_price"));
                    String ivi_service_charge = c.getString(c.getColumnIndex("ivi_total_service_charge"));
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
                    String printer_list = printer1 + " " + printer2 + " " + printer3 + " " + printer4 + " " + printer5;
                    String printer_list1 = printer_list + " " + btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5;

                    if (!printer_list1.equals("")) {
                        printer_list1 = "Printer(s): " + printer_list1;
                    }

                    // A new map per row is needed because the adapter keeps references; reusing
                    // one map would make every row show the last item.
                    map = new HashMap<String, String>();
                    map.put("id", ivi_id);
                    map.put("code", ivi_code);
                    map.put("name", ivi_name);
                    map.put("remark", printer_list1);
                    map.put("quantity", ivi_quantity + " " + ivi_uom);

                    // Values pass through float and the default-locale "%.2f", e.g. "12.5" becomes
                    // "12.50". A NULL or non-numeric column throws here and aborts the whole
                    // dialog.
                    String formated_amount = String.format("%.2f", Float.valueOf(ivi_amount));
                    map.put("amount", formated_amount);
                    String formated_price = String.format("%.2f", Float.valueOf(ivi_price));
                    map.put("unit_price", formated_price);
                    String formated_scamount = String.format("%.2f", Float.valueOf(ivi_service_charge));
                    map.put("service_charge", formated_scamount);

                    // adding HashList to ArrayList
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        // row_checkbox is not in the to array, so SimpleAdapter never binds it; the adapter
        // subclass sets it from selected_ivi_to_pay_list.
        SelectCheckOutItemSimpleAdapter SelectCheckOutItemListAdapter = new SelectCheckOutItemSimpleAdapter(form_checkout.this, mylist, R.layout.row_select_checkout_item,
                new String[]{"id", "code", "name", "amount", "quantity", "remark"}, new int[]{R.id.list_ivi_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_remark});

        itemList.setAdapter(SelectCheckOutItemListAdapter);

        // Not cancelable, so the back key does nothing and the close button is the only way out,
        // which guarantees display_checkout_info runs.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags and forcing the soft input visible lets views inside the dialog
        // take focus and receive the keyboard.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        // The current attributes are copied first so that only width and height change.
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
                CheckBox chkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
                String ivi_id_selected = this_ivi_id.getText().toString();

                // The checkbox shows whether the item is already selected, so a tap flips both the
                // list and the box together. A selected item is never added twice through this
                // path.
                if (chkbox.isChecked()){
                    remove_selected_ivi_item(ivi_id_selected);
                    Log.d("CheckOutItemSelect", "Deselected: " + ivi_id_selected);
                    chkbox.setChecked(false);
                }else{
                    selected_ivi_to_pay_list.add(ivi_id_selected);
                    Log.d("CheckOutItemSelect", "Selected: " + ivi_id_selected);
                    chkbox.setChecked(true);
                }
            }
        };

        itemList.setOnItemClickListener(itemClickListener);
        alertD.show();

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        // The listener gets the dialog it closes; promptView is kept but not read.
        button_close.setOnClickListener(new SelectCheckoutItemCustomListener(alertD, promptView));


    }

    /**
     * Close handler for the item selection dialog. It refreshes the checkout info before
     * dismissing, so the totals reflect the final selection.
     */
    class SelectCheckoutItemCustomListener implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public SelectCheckoutItemCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {

            if(v.getId() == R.id.button_close)
            {
                display_checkout_info();
                dialog.dismiss();
            }
        }
    }

    public class SelectCheckOutItemSimpleAdapter extends SimpleAdapter
    {
        public SelectCheckOutItemSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
            if (selected_ivi_to_pay_list.contains(this_ivi_id.getText().toString())){

                this_checkbox.setChecked(true);
            }else{
                this_checkbox.setChecked(false);
            }

            return view;
        }
    }

    /**
     * Drops every copy of remove_item, duplicates included. The field is then rebound to the new
     * list and the old list object is left empty, so anyone still holding the old reference sees
     * no items.
     */
    public void remove_selected_ivi_item(String remove_item){
        List<String> new_array_list = new ArrayList<String>();
        for (String this_ivi_id : selected_ivi_to_pay_list){
            if (this_ivi_id.equals(remove_item)){

            }else{
                new_array_list.add(this_ivi_id);
            }
        }

        selected_ivi_to_pay_list.clear();
        selected_ivi_to_pay_list = new_array_list;
    }

    /**
     * Unlike the checkout item adapter, the tick comes from the draft table in posDB, not from an
     * in-memory list. That costs one query per row each time a row is drawn.
     */
    public class SelectServiceChargeSimpleAdapter extends SimpleAdapter
    {
        public SelectServiceChargeSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
            // Checked when the item is in the draft service charge selection
            Cursor cursor_check = posDB.rawQuery("select * from t_draft_select_service_charge_item " +
                    "   where dsci_ivi_id  = ? " +
                    " ", new String[]{this_ivi_id.getText().toString()});
            // A row is ticked as soon as any draft row matches its id.
            if (cursor_check != null && cursor_check.moveToFirst()){

                this_checkbox.setChecked(true);
            }else{
                this_checkbox.setChecked(false);
            }

            return view;
        }
    }


    /**
     * Handles the service charge selection dialog. Cancel leaves every item unchanged, and confirm
     * rewrites every item's service charge flag from the draft table.
     */
    class SelectSCItemCustomListener implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public SelectSCItemCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {

            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();

                    break;

                case R.id.button_confirm_sc:
                    // Service Charge Selection
                    if (checkout_mode.equals("CART_LIST")) {
                        Cursor c = posDB.rawQuery("SELECT * FROM t_cart " +
                                "   " +
                                " ", null);
                        if (c != null && c.getCount() > 0) {

                            c.moveToFirst();
                            if (c != null) {
                                do {
                                    Log.d("ServiceCharge", "Inside Loop");
                                    String crt_id = c.getString(c.getColumnIndex("crt_id"));
                                    Cursor c_is_check = posDB.rawQuery("SELECT * FROM t_draft_select_service_charge_item " +
                                            "where dsci_ivi_id = ?  " +
                                            " ", new String[]{crt_id});
                                    // Every row gets an explicit true or false, so items unticked
                                    // since the last confirm are reset and not left charged.
                                    if (c_is_check != null && c_is_check.getCount() > 0) {
                                        Log.d("ServiceCharge", "Checked");
                                        // Mark the item as charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("crt_id")),
                                                true
                                        );
                                    } else {
                                        Log.d("ServiceCharge", " Unchecked");
                                        // Mark the item as not charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("crt_id")),
                                                false
                                        );
                                    }
                                    c_is_check.close();
                                } while (c.moveToNext());
                            }
                        }
                    }

                    // The two mode checks are independent; a checkout_mode matching neither just
                    // closes the dialog with nothing applied.
                    if (checkout_mode.equals("ORDER_LIST")) {
                        Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item " +
                                " where ivi_order_id in ("+order_no_display+") " +
                                "  and ivi_status = 'SENT' " +

                                " ", null);
                        if (c != null && c.getCount() > 0) {

                            c.moveToFirst();
                            if (c != null) {
                                do {
                                    String ivi_id = c.getString(c.getColumnIndex("ivi_id"));

                                    Cursor c_is_check = posDB.rawQuery("SELECT * FROM t_draft_select_service_charge_item " +
                                            "where dsci_ivi_id = ?  " +
                                            " ", new String[]{ivi_id});
                                    if (c_is_check != null && c_is_check.getCount() > 0) {
                                        // Mark the item as charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("ivi_id")),
                                                true
                                        );
                                    } else {
                                        // Mark the item as not charged
                                        apply_service_charge_to_item(
                                                c.getInt(c.getColumnIndex("ivi_id")),
                                                false
                                        );
                                    }
                                    c_is_check.close();
                                } while (c.moveToNext());
                            }
                        }
                    }

                    dialog.dismiss();
                    break;

            }

        }
    }

    /**
     * Toggles the header-level service charge for the whole checkout.
     */
    class SelectServiceChargeOffHeaderListener implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public SelectServiceChargeOffHeaderListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {

            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();

                    break;

                case R.id.button_confirm_off:
                    // Turn the header service charge off
                    service_charge_header_off =true;
                    display_checkout_info();
                    dialog.dismiss();
                    break;
                case R.id.button_confirm_on:
                    // Turn the header service charge on
                    service_charge_header_off =false;
                    display_checkout_info();
                    dialog.dismiss();
                    break;

            }

        }
    }

    /**
     * Payment method tabs, one per entry in mytablist, chosen by each entry's "code".
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the entry's "name"; position must be below mytablist.size().
            return mytablist.get(position).get("name");
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tmpFragment;
            HashMap<String, String> tmpData = mytablist.get(position);

            // A missing "code" key throws here. Any code other than the three system ones gets the
            // plain payment tab, which is given only the code.
            if (tmpData.get("code").equals("SYSTEM_CHARGE_CARD")){
                tmpFragment = new payment_tab_content_charge_card(getApplicationContext(), tmpData.get("code"), checkout_mode, selected_order_to_pay_list);
            }else if(tmpData.get("code").equals("SYSTEM_GHL_PAYMENT")){
                // This is recorded only when the pager creates this fragment. FragmentPagerAdapter
                // reuses fragments it already holds, so the value is not refreshed on later
                // visits.
                ghl_payment_tab_position = position;
                tmpFragment = new payment_tab_content_ghl_payment(getApplicationContext(), tmpData.get("code"), checkout_mode, selected_order_to_pay_list);

            }else if(tmpData.get("code").equals("SYSTEM_VOUCHER")){
                tmpFragment = new payment_tab_content_voucher(getApplicationContext(), tmpData.get("code"), checkout_mode, selected_order_to_pay_list);

            }else{
                tmpFragment = new payment_tab_content(getApplicationContext(), tmpData.get("code"));
            }


            return tmpFragment;
        }

        @Override
        public int getCount() {
            // This is the static int_items, not mytablist.size(). The two must match, or getItem
            // and getPageTitle go past the end of mytablist.
            return int_items;
        }
    }

    /**
     * Each constant pairs a DSData data type with a model code.
     */
    public enum DataModel {
        RESULT(DSData.DataType.DATA, 0X11),
        NORMOL(DSData.DataType.DATA, 0X21),
        TEXT(DSData.DataType.CMD, 0X31),
        /**
         * TEXT and TEXT_SINGLE have the same type and code, so their dataModelCode values are
         * equal and only the constant itself tells them apart.
         */
        TEXT_SINGLE(DSData.DataType.CMD, 0X31),
        FILE(DSData.DataType.FILE, 0X41),
        APK(DSData.DataType.CMD, 0X51),
        OTA(DSData.DataType.CMD, 0X61),
        IMAGE(DSData.DataType.CMD, 0X71),
        IMAGES(DSData.DataType.CMD, 0X72),
        VIDEO(DSData.DataType.CMD, 0X81),
        AUDIO(DSData.DataType.CMD, 0X91),
        //SYSTEM
        READ_BRIGHTNESS(DSData.DataType.CMD, 0X101),
        SET_BRIGHTNESS(DSData.DataType.CMD, 0X111),
        SHUTDOWN(DSData.DataType.CMD, 0X121),
        SCREEN_UNLOCK(DSData.DataType.CMD, 0X131),
        QRCODE(DSData.DataType.CMD, 0X141),
        GET_SECOND_SCREEN_DATA(DSData.DataType.CMD, 0X151),
        SET_MUSIC_VOLUME(DSData.DataType.CMD, 0X161),
        OPEN_APP(DSData.DataType.CMD, 0X171),
        REBOOT(DSData.DataType.CMD, 0X181),
        SHOW_IMG_WELCOME(DSData.DataType.CMD, 0X191),
        SHOW_IMG_LIST(DSData.DataType.CMD, 0X201),
        CLEAN_FILES(DSData.DataType.CMD, 0X206);

        DSData.DataType dataType;
        int modelCode;
        int dataModelCode;

        DataModel(DSData.DataType dataType, int modelCode) {
            this.dataType = dataType;
            this.modelCode = modelCode;
            // This is a bitwise AND, so any bit of modelCode that is not also set in typeCode is
            // dropped from dataModelCode.
            this.dataModelCode = this.dataType.typeCode & modelCode;
        }
    }
    public class Data {
        public String data;
        public form_checkout.DataModel dataModel;
    }

    /**
     * Discount dialog. If any discount profile exists, the percentage comes from the spinner;
     * otherwise it comes from the free-text field.
     */
    class CustomListenerDiscount implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;

        public CustomListenerDiscount(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();

                    break;

                case R.id.button_confirm:
                    EditText input_percentage = (EditText) promptView.findViewById(R.id.discount_percentage );
                    Spinner input_percentage_spinner = (Spinner) promptView.findViewById(R.id.discount_percentage_spinner);
                    boolean discount_profile_found = false;

                    // The loop only sets the flag; discount_profile_found is true exactly when
                    // t_discount has at least one row.
                    Cursor cursor_discount_setting = posDB.rawQuery("SELECT * FROM t_discount " +
                            " ", null);
                    if (cursor_discount_setting != null && cursor_discount_setting.getCount() > 0) {
                        cursor_discount_setting.moveToFirst();
                        if (cursor_discount_setting != null) {
                            do {
                                discount_profile_found = true;
                            } while (cursor_discount_setting.moveToNext());
                        }
                    }
                    cursor_discount_setting.close();

                    if (discount_profile_found){
                        // An empty choice shows a toast and leaves the dialog open; the dialog is
                        // dismissed only after the discount is applied.
                        if (( input_percentage_spinner.getSelectedItem().toString()).equals("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "Discount Percentage not selected", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{

                            // Apply the selected discount
                            apply_discount_to_item(
                                    Double.valueOf(input_percentage_spinner.getSelectedItem().toString())
                            );
                            dialog.dismiss();
                        }
                    }else{
                        // Only empty text is rejected here; any other non-numeric text reaches
                        // Double.valueOf and throws.
                        if (( input_percentage.getText().toString()).equals("")){
                            Toast toast = Toast.makeText(getApplicationContext(), "Discount Percentage not specified", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{
                            // Apply the entered discount
                            apply_discount_to_item(
                                    Double.valueOf((input_percentage.getText().toString()))
                            );
                            dialog.dismiss();
                        }
                    }


                    break;
            }
        }
    }

}
