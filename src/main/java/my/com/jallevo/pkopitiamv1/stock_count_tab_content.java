/*
 * Lists the products whose inventory is tracked, optionally narrowed to one category and a search
 * term, and lets the user recount one product's stock balance. Tapping a row opens a full-screen
 * dialog with three linked fields: the new balance, the amount added and the amount removed. Text
 * watchers keep these fields in step, each acting only when its own field has focus. Confirming
 * writes the new balance to t_product in one database and, when it differs from the stored
 * balance, adds a POSTED row to t_stock_transaction in a second database. The selected product id,
 * the focused field and the timestamps are kept in fields shared by the dialog and its listeners.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One instance serves one category tab; a category of "ALL" drops the category filter in
 * display_product.
 */
public class stock_count_tab_content extends Fragment{

    /**
     * posDB holds the product, user and draft tables, and tranDB receives the stock history. Both
     * are opened in onCreateView, so any method using them needs the view to have been created.
     */
    SQLiteDatabase posDB, tranDB;
    SwipeRefreshLayout ProductSwipeRefreshLayout;
    ListView productList;
    Toast toast;
    Context this_context ;
    LinkedHashMap mapData_color, mapData_pattern, mapData_size ;
    String selected_category = "";
    /**
     * Set when a row is tapped and read again by the confirm button, so it always names the
     * product of the most recently opened dialog.
     */
    String pdt_id_selected = "";
    int this_qty;

    /**
     * The quantity field that has focus, kept by focusListener. Each text watcher acts only when
     * its own field is the focused one, so values one watcher writes into the other fields do not
     * start further recalculation.
     */
    View focusedView;
    /**
     * Full name of the active user, read once in onCreateView and stored as tra_user on every
     * history row. It stays empty when t_user_active has no rows.
     */
    String current_full_name = "";
    /**
     * Filled from the clock each time confirm is pressed and used only to build the two timestamps
     * below.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Date and time as year-month-day hour:minute:second with two-digit fields and a trailing
     * space, written to modified_date and created_date.
     */
    String this_time_stamp;
    /**
     * Date part only, written to tra_date.
     */
    String this_time_stamp_date;

    public stock_count_tab_content() {
        // Required empty public constructor
    }

    /**
     * If the system recreates the fragment, it uses the empty constructor, and onCreateView takes
     * the category back from the saved state.
     */
    public stock_count_tab_content(Context context , String cat_code) {
        this.selected_category = cat_code;
        this_context = context;

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Saves the category so that a fragment rebuilt through the empty constructor lists the
        // same category.
        savedInstanceState.putString("selected_category", selected_category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current value is the default, so a bundle without the key keeps whatever the
            // constructor set.
            selected_category = savedInstanceState.getString("selected_category", selected_category);
        }

        //Inflate
        View myInflatedView = inflater.inflate(R.layout.tab_stock_count, null);

        // The databases are reopened on every view creation because onDestroyView closes both of
        // them.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        // Only the first row is read; its full name becomes the user recorded in the history.
        Cursor cursor_active = posDB.rawQuery(" select * from t_user_active     ", null);
        if (cursor_active != null) {

            if  (cursor_active.moveToFirst()) {
                current_full_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
            }
        }
        cursor_active.close();

        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            if  (cursor.moveToFirst()) {

            }
        }
        cursor.close();

        productList = (ListView)myInflatedView.findViewById(R.id.productList);
        // Each row's id view is filled from the "id" key in display_product, so the tapped row
        // yields its product id without another query.
        AdapterView.OnItemClickListener listener_to_productList = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,  long id)     {

                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                pop_product_edit_count(txt.getText().toString());

            }
        };
        productList.setOnItemClickListener(listener_to_productList);
        display_product(selected_category , "");

        ProductSwipeRefreshLayout = (SwipeRefreshLayout) myInflatedView.findViewById(R.id.product_swipe_refresh_layout);
        // Pulling down reloads the list for the category with no keyword.
        ProductSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {refresh_product(); }
        });

        SearchView searchView = (SearchView) myInflatedView.findViewById(R.id.productSearch);
        // Closing the search returns to the unfiltered category list.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_product(selected_category , "");
                return false;
            }
        });
        // Filtering runs only on submit; typing alone leaves the list unchanged because
        // onQueryTextChange does nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                display_product(selected_category , s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return myInflatedView;
    }

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        // The isOpen checks let onDestroyView and onDestroy both run without closing a database
        // twice.
        if (this.posDB.isOpen()) {this.posDB.close();}
        if (this.tranDB.isOpen()) {this.tranDB.close();}
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        if (this.posDB.isOpen()) {this.posDB.close();}
        if (this.tranDB.isOpen()) {this.tranDB.close();}
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads on every resume, so balances changed while the fragment was hidden are shown.
        display_product(selected_category , "");

    }

    /**
     * Opens the count dialog for one product. It records the id for the confirm handler, wires the
     * three quantity fields, loads the product's name and balance from t_product, and shows the
     * dialog. If the id matches no row, the name and current balance are not set and the
     * new-balance field stays "0".
     */
    public void pop_product_edit_count(String pdt_id) {

        pdt_id_selected = pdt_id;
        //clear the draft add-on selection first
        String deleteSQL = "delete from  t_draft_select_addon ;";
        posDB.execSQL(deleteSQL);

        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.prompt_count, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);



        final TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);

        final TextView current_qty = (TextView) promptView.findViewById(R.id.product_current_balance );
        final EditText plus_qty = (EditText) promptView.findViewById(R.id.product_add_quantity );
        final EditText minus_qty = (EditText) promptView.findViewById(R.id.product_minus_quantity );
        final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity );

        //ATTACH YOUR EDITTEXT TO FOCUS LISTENERS
        plus_qty.setOnFocusChangeListener(focusListener);
        minus_qty.setOnFocusChangeListener(focusListener);
        input_qty.setOnFocusChangeListener(focusListener);

        // Typing a new balance splits its difference from the current balance into the add or
        // remove field. For example, with a current balance of 10.0, typing 12 gives a change of
        // 2.0, so plus shows "2.0" and minus "0". Typing 7 gives plus "0" and minus "3.0". A
        // change of exactly zero matches neither branch and leaves both fields as they were, while
        // clearing the field sets both to "0".
        input_qty.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Skipped when another watcher set this text, since that watcher's field, not this
                // one, holds focus.
                if(focusedView == input_qty){
                    if (!input_qty.getText().toString().equals("")) {
                        double old_qty = Double.valueOf(current_qty.getText().toString());
                        double new_qty = Double.valueOf(input_qty.getText().toString());
                        double change_qty = new_qty - old_qty;
                        //case 1 increase quantity
                        if(change_qty > 0 ) {
                            plus_qty.setText(String.valueOf(change_qty));
                            minus_qty.setText("0");
                        }
                        //case 2 deduct quantity quantity
                        if(change_qty < 0 ) {
                            plus_qty.setText("0");
                            minus_qty.setText(String.valueOf(Math.abs(change_qty)));
                        }
                    } else {
                        plus_qty.setText("0");
                        minus_qty.setText("0");
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s,int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Typing an amount to add resets the remove field and sets the new balance to the current
        // balance plus that amount. For example, 10.0 plus 2.5 gives "12.5".
        plus_qty.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(focusedView == plus_qty){
                    if (!plus_qty.getText().toString().equals("")) {
                        minus_qty.setText("0");
                        double old_qty = Double.valueOf(current_qty.getText().toString());
                        double add_qty = Double.valueOf(plus_qty.getText().toString());
                        double new_qty = old_qty + add_qty;
                        input_qty.setText(String.valueOf(new_qty));
                    } else {
                        // Clearing the field resets both amounts to "0" and the new balance to the
                        // current one. The "0" written here runs this watcher once more, which
                        // computes the same balance.
                        plus_qty.setText("0");
                        minus_qty.setText("0");
                        input_qty.setText(current_qty.getText().toString());
                    }
                }

            }
            @Override
            public void beforeTextChanged(CharSequence s,int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An amount to remove resets the add field and sets the new balance to the current balance
        // minus that amount. For example, 10.0 minus 4 gives "6.0".
        TextWatcher minus_watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(focusedView == minus_qty){
                    if (!minus_qty.getText().toString().equals("")) {
                        plus_qty.setText("0");
                        double old_qty = Double.valueOf(current_qty.getText().toString());
                        double min_qty = Double.valueOf(minus_qty.getText().toString());
                        double new_qty = old_qty - min_qty;
                        input_qty.setText(String.valueOf(new_qty));
                    } else {
                        plus_qty.setText("0");
                        minus_qty.setText("0");
                        input_qty.setText(current_qty.getText().toString());
                    }
                }

            }
            @Override
            public void beforeTextChanged(CharSequence s,int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        minus_qty.addTextChangedListener(minus_watcher);
        // Holds a value until the product row is read below; the watchers ignore it unless this
        // field already has focus.
        input_qty.setText("0");

        //get details from products table
        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] {pdt_id_selected});
        if (cursor_pdt_name != null) {
            if (cursor_pdt_name.moveToFirst()) {
                promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
                current_qty.setText(String.valueOf(cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))));
                input_qty.setText(String.valueOf(cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))));
            }
        }

        // Back and outside touches cannot dismiss the dialog; it ends only through the confirm or
        // close button.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertD = alertDialogBuilder.create();

        //let the dialog take focus and show the soft keyboard
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        //MAKE FULL SCREEN POP UP DIALOG
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);


        alertD.show();
        //set buttons
        Button button_confirm = (Button)promptView.findViewById(R.id.button_confirm);
        // Both buttons share one listener class, which tells them apart by view id.
        button_confirm.setOnClickListener(new stock_count_tab_content.CustomListener(alertD, promptView));
        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new stock_count_tab_content.CustomListener(alertD, promptView));
    }
    /**
     * Handles the dialog's confirm and close buttons. It keeps the dialog and its view so that
     * confirm can still read the quantity and description fields after the dialog is dismissed.
     */
    class CustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;
        public CustomListener(Dialog dialog , View promptView ) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.button_confirm:

                    //update the balance and record the adjustment
                    EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
                    EditText input_description = (EditText) promptView.findViewById(R.id.adjustment_description);
                    // Dismissed before saving; the fields stay readable through promptView.
                    dialog.dismiss();

                    // The product is read again here, so the adjustment is measured against the
                    // stored balance rather than the one shown when the dialog opened.
                    Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] {pdt_id_selected});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            double user_selected_qty = Double.valueOf(input_qty.getText().toString());
                            String user_input_description = input_description.getText().toString();
                            // Create a Calendar object with current time
                            Calendar c = Calendar.getInstance();

                            yr = c.get(Calendar.YEAR);
                            // Calendar months start at 0, which is why 1 is added when formatting
                            // below.
                            mon = c.get(Calendar.MONTH);
                            dy = c.get(Calendar.DAY_OF_MONTH);
                            hr = c.get(Calendar.HOUR_OF_DAY);
                            min = c.get(Calendar.MINUTE);
                            sec = c.get(Calendar.SECOND);

                            //final time
                            this_time_stamp = yr + "-" + String.format("%02d",(mon + 1))  + "-" + String.format("%02d",dy) + " ";
                            this_time_stamp = this_time_stamp + String.format("%02d",(hr+0)) + ":" + String.format("%02d",(min+0)) + ":" + String.format("%02d",sec) + " ";
                            //simple time
                            this_time_stamp_date = yr + "-" + String.format("%02d",(mon + 1))  + "-" + String.format("%02d",dy);

                            // At most one of these becomes positive, and neither does when the new
                            // balance equals the stored one. For example, a stored 10 and a new 7
                            // give user_minus 3 and user_plus 0.
                            double user_plus = 0;
                            double user_minus = 0;
                            //plus option
                            if(user_selected_qty > cursor.getDouble(cursor.getColumnIndex("pdt_balance"))) {
                                user_plus = user_selected_qty - cursor.getDouble(cursor.getColumnIndex("pdt_balance"));
                            }
                            if(user_selected_qty < cursor.getDouble(cursor.getColumnIndex("pdt_balance"))) {
                                user_minus = cursor.getDouble(cursor.getColumnIndex("pdt_balance")) - user_selected_qty;
                            }
                            //update please
                            if (user_plus > 0 || user_minus > 0) {
                                String updateSQL = "update t_product set pdt_balance = ?, " +
                                        "      modified_date = ?" + " " +
                                        " where pdt_id = ?  ;";
                                // The balance is stored as the text of a double, such as "7.0".
                                posDB.execSQL(updateSQL, new Object[] {String.valueOf(user_selected_qty), this_time_stamp, pdt_id_selected});

                                //insert a transaction history please
                                String SQL = "insert into t_stock_transaction ( ";
                                SQL = SQL + "  tra_date , ";
                                SQL = SQL + "  tra_user , ";
                                SQL = SQL + "  tra_description , ";
                                SQL = SQL + "  tra_product_id , ";
                                SQL = SQL + "  tra_product_code , ";
                                SQL = SQL + "  tra_balance_before , ";
                                SQL = SQL + "  tra_quantity_plus , ";
                                SQL = SQL + "  tra_quantity_minus , ";
                                SQL = SQL + "  tra_balance_after , ";
                                SQL = SQL + "  tra_status , ";
                                SQL = SQL + "  created_date , ";
                                SQL = SQL + "  modified_date  ";
                                SQL = SQL + "  ) values ( ";
                                SQL = SQL + " ?, ";
                                SQL = SQL + " ?, ";
                                SQL = SQL + " ?, ";
                                SQL = SQL + " ?, ";
                                SQL = SQL + " ?, ";
                                SQL = SQL + " ?, ";  //balance before
                                SQL = SQL + " ?, ";  //plus
                                SQL = SQL + " ?, ";  //minus
                                SQL = SQL + " ?, ";  //fresh input
                                SQL = SQL + " ?, ";
                                SQL = SQL + " ? , ";
                                SQL = SQL + " ?    ";
                                SQL = SQL + "   );";
                                // The balance before comes from the row read above, so before plus
                                // plus, minus minus, equals after. For example, before 10, plus 0,
                                // minus 3 gives after 7.
                                tranDB.execSQL(SQL, new Object[] {
                                        this_time_stamp_date,
                                        current_full_name,
                                        user_input_description,
                                        pdt_id_selected,
                                        cursor.getString(cursor.getColumnIndex("pdt_code")),
                                        cursor.getString(cursor.getColumnIndex("pdt_balance")),
                                        String.valueOf(user_plus),
                                        String.valueOf(user_minus),
                                        String.valueOf(user_selected_qty),
                                        "POSTED",
                                        this_time_stamp,
                                        this_time_stamp});
                            }
                            //refresh product
                            display_product(selected_category, "");
                        }
                    }
                    break;
                case R.id.button_close:
                    // Cancels without saving anything.
                    dialog.cancel();
                    break;
            }
        }
    }
    /**
     * Rebuilds the product list from t_product, keeping only rows with pdt_inventory_tracking
     * 'YES'. Category "ALL" skips the category filter, and any non-null keyword is matched as a
     * substring of name, code or barcode. An empty keyword therefore gives "%%", which matches a
     * row when any of those three is non-null. Arguments go into query_args in the same order as
     * their placeholders, and with no matching rows the adapter gets an empty list, which clears
     * the view.
     */
    public void display_product(String category , String keyword) {


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;
        String query;
        ArrayList<String> query_args = new ArrayList<String>();

        query = " SELECT * FROM t_product  ";
        query = query + "   where pdt_inventory_tracking ='YES'  ";
        if (!(category.equals("ALL"))) {
            query = query + " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }
        if ( (keyword!= null)) {
            query = query + " and  (   pdt_name like ? ";
            query = query + " or pdt_code like ? ";
            query = query + "   or pdt_barcode like ? ";
            query = query + "   )  ";
            query_args.add("%" + keyword + "%");
            query_args.add("%" + keyword + "%");
            query_args.add("%" + keyword + "%");
        }

        c = posDB.rawQuery(query, query_args.toArray(new String[0]));
        if ((c != null && c.getCount() > 0)) {

            // Column positions are looked up once and reused for every row.
            int pdt_code_index = c.getColumnIndex("pdt_code");
            int pdt_name_index = c.getColumnIndex("pdt_name");
            int pdt_balance_index = c.getColumnIndex("pdt_balance");
            int pdt_uom_index = c.getColumnIndex("pdt_uom");
            int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            int pdt_id_index = c.getColumnIndex("pdt_id");

            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {

                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    // The balance is read as a float and shown as text such as "12.5".
                    String pdt_balance = String.valueOf(c.getFloat(pdt_balance_index));
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode = c.getString(pdt_barcode_index);
                    String pdt_id = c.getString(pdt_id_index);


                    // A new map per row; its keys are bound to the row layout's views by the
                    // adapter below.
                    HashMap<String, String> map2 = new HashMap<String, String>();
                    map2.put("code", pdt_code);
                    map2.put("name", pdt_name);
                    map2.put("balance", pdt_balance);
                    map2.put("uom", pdt_uom);
                    map2.put("barcode", pdt_barcode);
                    map2.put("id", pdt_id);
                    mylist.add(map2);
                } while (c.moveToNext());
            }
        }
        c.close();

        //adapter for list view
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.row_product_stock_transaction,
                new String[] {"id", "code", "name", "balance","uom", "barcode"},
                new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_balance, R.id.list_pdt_uom, R.id.list_pdt_barcode});

        // Setting a fresh adapter replaces the whole list in one step.
        productList.setAdapter(productListAdapter);

    }


    /**
     * Rounds to at most two decimals, half up, by formatting and then parsing back. Trailing zeros
     * drop, so 3.125 becomes 3.13 and 7.0 stays 7.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Runs from the pull gesture: it stops the spinner and then reloads the list, and does nothing
     * when no refresh is in progress.
     */
    private void refresh_product() {
        if (ProductSwipeRefreshLayout.isRefreshing()) {
            ProductSwipeRefreshLayout.setRefreshing(false);
            display_product(selected_category , "");
        }
    }
    /**
     * Shared by the three quantity fields of the open dialog. It records the field that gains
     * focus and resets the record to null when a field loses focus.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                focusedView = v;

            }  else {
                focusedView = null;

            }
        }
    };


}
