/*
 * Shows the vouchers stored in t_voucher as a grid on a checkout payment tab and, when one is
 * tapped, records its amount as the single SYSTEM_VOUCHER row in t_cart_payment before asking the
 * hosting activity to refresh its payments. onCreateView opens both databases, reads the
 * restrict-voucher setting from t_setting, wires the click listener and fills the grid through
 * display_voucher. A tap runs insert_voucher_payment, which, when the setting is "YES", first
 * calls verify_discount_info to set discount_applied from the summed discounts of either the
 * selected orders or the cart, depending on checkout_mode. Both databases stay open until the view
 * or the fragment is destroyed, and are reopened by the next onCreateView.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class payment_tab_content_voucher extends Fragment {

    SQLiteDatabase posDB, tranDB;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    GridView voucher_grid;
    String selected_payment_code = "";
    String checkout_mode = "" ;
    List<String> selected_order_to_pay_list;

    int set_grid_column_count = 2 ;

    Context this_context ;
    boolean discount_applied = true ;

    String this_time_stamp = "" ;

    String set_restrict_voucher_if_discount = "" ;

    public payment_tab_content_voucher() {
    }

    /**
     * checkout_mode is expected to be "ORDER_LIST" or "CART_LIST", the only values
     * verify_discount_info acts on; when the system recreates the fragment it uses the empty
     * constructor, so these fields come back only through the saved-state bundle read in
     * onCreateView.
     */
    public payment_tab_content_voucher(Context context , String payment_code, String mode, List<String> pay_list) {
        selected_payment_code = payment_code;
        checkout_mode = mode;
        selected_order_to_pay_list = pay_list;
        this_context = context ;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_payment_code", selected_payment_code);
        outState.putString("checkout_mode", checkout_mode);
        // The cast requires the list passed to the constructor to be an ArrayList; the keys here
        // must match the ones read back in onCreateView.
        outState.putStringArrayList("selected_order_to_pay_list", (ArrayList<String>) selected_order_to_pay_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selected_payment_code = savedInstanceState.getString("selected_payment_code", selected_payment_code);
            checkout_mode = savedInstanceState.getString("checkout_mode", checkout_mode);
            // This read has no default, so a bundle without the key leaves the order list null.
            selected_order_to_pay_list = savedInstanceState.getStringArrayList("selected_order_to_pay_list");
        }

        View view = inflater.inflate(R.layout.tab_layout_payment_voucher, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        voucher_grid = (GridView) view.findViewById(R.id.voucher_grid);
        voucher_grid.setNumColumns(set_grid_column_count);


        // Only the first row of t_setting is used; with an empty table the setting stays "" and
        // vouchers are never restricted.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            set_restrict_voucher_if_discount = cursor.getString(cursor.getColumnIndex("set_restrict_voucher_if_discount"));
        }
        cursor.close();


        // The id comes from the row's list_id TextView, which display_voucher binds to vou_id, so
        // the voucher is looked up by what the tapped cell shows rather than by grid position.
        final AdapterView.OnItemClickListener itemClickListener_grid = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView txt = (TextView) view.findViewById(R.id.list_id);
                String id_selected = txt.getText().toString();

                insert_voucher_payment(id_selected);
            }


        };
        voucher_grid.setOnItemClickListener(itemClickListener_grid);


        display_voucher();
        return view;
    }


    /**
     * Builds one map per t_voucher row, formatting the amount to two decimals for display, e.g. a
     * stored "5" shows as "5.00"; the raw stored amount is what insert_voucher_payment later
     * saves.
     */
    public void display_voucher() {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();


        String query = " SELECT * FROM t_voucher   ";
        Cursor c = posDB.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {
                    String vou_code = c.getString(c.getColumnIndex("vou_code"));
                    String vou_name = c.getString(c.getColumnIndex("vou_name"));
                    String vou_amount = c.getString(c.getColumnIndex("vou_amount"));
                    String vou_id = c.getString(c.getColumnIndex("vou_id"));

                    map = new HashMap<String, String>();
                    map.put("code", vou_code);
                    map.put("name", vou_name);
                    map.put("amount", String.format("%.2f", Float.valueOf(vou_amount)));

                    map.put("id", vou_id);

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();



        // The from and to arrays are paired by position: id to list_id, code to list_code, name to
        // list_name and amount to list_amount.
        MySimpleAdapter voucherListAdapter = new MySimpleAdapter(
                getActivity(), // context
                mylist,
                R.layout.row_voucher_grid,
                new String[]{"id", "code", "name", "amount"}, // column name
                new int[]{R.id.list_id, R.id.list_code, R.id.list_name, R.id.list_amount});

        voucher_grid.setAdapter(voucherListAdapter);

    }



    /**
     * Deleting before inserting keeps at most one SYSTEM_VOUCHER payment, so tapping a second
     * voucher replaces the first instead of adding to it.
     */
    public void insert_voucher_payment(String voucher_id){


        boolean ok_to_apply_voucher ;
        // Only the exact string "YES" turns the check on; with it, a voucher is allowed only when
        // the summed discount is zero or less.
        if(set_restrict_voucher_if_discount.equals("YES")){

            verify_discount_info() ;

            if(discount_applied) {
                ok_to_apply_voucher = false;
            } else {
                ok_to_apply_voucher = true;
            }
        } else {
            ok_to_apply_voucher = true;
        }

        if(ok_to_apply_voucher) {


            Cursor cursor_get_voucher = posDB.rawQuery("select * from t_voucher where vou_id = ? " , new String[]{voucher_id});
            if (cursor_get_voucher != null && cursor_get_voucher.moveToFirst()) {
                String voucher_amount = cursor_get_voucher.getString(cursor_get_voucher.getColumnIndex("vou_amount"));

                posDB.execSQL("delete from t_cart_payment    where  ctp_code = 'SYSTEM_VOUCHER'  ;");
                posDB.execSQL("insert into t_cart_payment (   ctp_amount ,   ctp_code    ) values (  ?,   ?   );", new Object[]{voucher_amount, String.valueOf("SYSTEM_VOUCHER")});

            }

            cursor_get_voucher.close();

            // The host activity must be a form_checkout, which has to implement
            // call_refresh_payment; the refresh runs even when no voucher row matched the id.
            call_refresh_payment mycall_refresh_payment = (form_checkout) getActivity();
            mycall_refresh_payment.refresh_payment();


        } else {

            Toast toast = Toast.makeText(getActivity(), "Voucher cannot be used if Discount Applied in Item", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }

    }


    /**
     * Sets discount_applied from one summed discount. In ORDER_LIST mode the ids are joined into
     * an IN list, e.g. ["12","15"] gives "12,15", and only SENT invoice items count; in CART_LIST
     * mode the whole t_cart is summed. Any other mode, or a null sum because no rows match, leaves
     * the amount at 0 and discount_applied false.
     */
    public void verify_discount_info(){

        double discount_amount = 0 ;
        if(checkout_mode.equals("ORDER_LIST")) {

            String order_no_display = "";
            for (String this_order_id : selected_order_to_pay_list) {
                if (order_no_display.equals("")) {
                    order_no_display = this_order_id;
                } else {
                    order_no_display = order_no_display + "," + this_order_id;
                }
            }

            // An empty order list skips the query, so the discount stays 0.
            if(!order_no_display.equals("")) {

                String Query = "Select sum(ivi_total_service_charge) as service_charge_amount,   sum(ivi_discount_total) as discount_amount,   sum(ivi_total_before_gst) as before_gst_amount,   sum(ivi_total_amount) as total_amount,   sum(ivi_gst_amount) as gst_amount   from t_invoice_item  where ivi_order_id in (" + order_no_display + ")  and ivi_status = 'SENT'  ; ";
                Cursor cursor = tranDB.rawQuery(Query, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("discount_amount"))) {
                    discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount"))).floatValue();
                }
                cursor.close();
            }
        }
        if(checkout_mode.equals("CART_LIST")) {

            String Query = "Select sum(crt_total_service_charge) as service_charge_amount,   sum(crt_discount_total) as discount_amount,   sum(crt_total_before_gst) as before_gst_amount,   sum(crt_total_amount) as total_amount,   sum(crt_gst_amount) as gst_amount   from t_cart  ; ";
            Cursor cursor = posDB.rawQuery(Query, null);

            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("discount_amount"))) {
                discount_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount"))).floatValue();
            }
            cursor.close();
        }

        // Only a strictly positive total counts as a discount, so a total of exactly 0 still
        // allows the voucher.
        if(discount_amount > 0.0) {
            discount_applied = true ;
        } else {
            discount_applied = false;
        }

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both destroy callbacks close the databases; the isOpen guards make whichever runs second
        // skip the close.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }
    @Override

    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }




    /**
     * Implemented by the hosting activity so this tab can tell it to reload its payment list after
     * the voucher row changes.
     */
    interface call_refresh_payment {
        public void refresh_payment() ;
    }



    public class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                     int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Returns SimpleAdapter's bound view unchanged, so each cell shows exactly the four mapped
         * fields.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            return view;
        }
    }

    /**
     * Accepts anything Double.parseDouble parses, e.g. "2.5" or "-3" give true and "abc" gives
     * false.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Rounds half up to at most two decimals through a formatted string, e.g. 1.125 formats as
     * "1.13" and parses back to 1.13; the pattern drops trailing zeros, so 2.0 formats as "2".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");


        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

}
