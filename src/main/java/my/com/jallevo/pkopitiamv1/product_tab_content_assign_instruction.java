/*
 * Lists products from the local SQLite database, filtered by category and search word, and lets
 * the user link each listed product to one instruction id. onCreateView opens the database and
 * reads the category's sort order, then display_product builds a parameterised query and binds the
 * rows through MySimpleAdapter. For each row, getView checks t_instruction_assignment to set the
 * check box, and ticking or clearing the box writes or deletes the assignment row. The apply-all
 * button reruns the list query and gives every matching product a fresh assignment row. posDB must
 * be opened in onCreateView before display_product or getView run.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class product_tab_content_assign_instruction extends Fragment {

    //  For Fragment
    Activity this_parent_activity;
    Fragment this_parent_fragment;

    SwipeRefreshLayout ProductSwipeRefreshLayout;
    ListView productList;
    GridView GridView_product;
    SQLiteDatabase posDB ;
    /**
     * Category code used in the product WHERE clause; the value "ALL" drops the category filter
     * entirely.
     */
    String selected_category = "";
    /**
     * Last submitted search word, so apply-all acts on the same rows the list is showing.
     */
    String inputed_search_word = "";
    String pdt_id_selected;
    int this_qty;

    String photo_path ;

    String this_time_stamp = "";

    /**
     * Instruction id used by every assignment check, insert and delete in this fragment.
     */
    String selected_ins_id = "";
    /**
     * Chooses the ORDER BY: "" and "NAME" sort by name, "CODE" by code, "PRICE" by price; any
     * other value leaves the order unspecified.
     */
    String category_item_sorting = "" ;

    Context this_context ;

    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0 ;

    private int yr, mon, dy;
    private int hr, min, sec;


    /**
     * The system recreates fragments through this constructor. In that case this_context stays
     * null, and onCreateView takes selected_category and selected_ins_id back from the saved state.
     */
    public product_tab_content_assign_instruction() {

    }

    /**
     * Keeps the category and instruction id in fields that onSaveInstanceState later writes into
     * the saved state.
     */
    public product_tab_content_assign_instruction(Context this_page_context, String this_category, String this_ins_id) {
        this.selected_ins_id = this_ins_id ;
        this.selected_category = this_category ;
        this.this_context = this_page_context ;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved because the no-argument constructor cannot supply them when the
        // fragment is rebuilt.
        outState.putString("selected_category", selected_category);
        outState.putString("selected_ins_id", selected_ins_id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current value is the default, so a missing key keeps whatever the field already
            // holds.
            selected_category = savedInstanceState.getString("selected_category", selected_category);
            selected_ins_id = savedInstanceState.getString("selected_ins_id", selected_ins_id);
        }

        View rootView = inflater.inflate(R.layout.tab_layout_product_assign, null);

        // The same handle serves the queries, the adapter's per-row checks and the listeners;
        // onDestroyView and onDestroy close it.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        // This is the Default Photo Path
        photo_path = "/sdcard/pkiosk_photo/product/" ;

        // *********************************************************************************************************************
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);

        if ( c_setting != null  )   {

            // Only the first settings row is read.
            if (c_setting.moveToFirst()) {
                set_gst = c_setting.getString(c_setting.getColumnIndex("set_gst"));
                set_gst_computation = c_setting.getString(c_setting.getColumnIndex("set_gst_computation"));
                set_gst_percentage = c_setting.getFloat(c_setting.getColumnIndex("set_gst_percentage")) + (float)0.0;
            }

        }
        c_setting.close();

        //------------------------------------ For product Listview  -----------------------------------------------

        productList = (ListView) rootView.findViewById(R.id.productList);

        AdapterView.OnItemClickListener onListProduct = new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView < ? > parent, View view,int pos, long id){

            }
        };
        productList.setOnItemClickListener(onListProduct);

        // *********************************************************************************************************************

        // Get item sorting from Category
        Cursor c_cat = posDB.rawQuery("select * from t_category    where cat_code = ? ", new String[] { this.selected_category });
        // Only the first matching category row is used; if none matches, the sort stays "" and
        // products sort by name.
        if ( c_cat != null )    {
            if ( c_cat.moveToFirst() )  {
                this.category_item_sorting = c_cat.getString(c_cat.getColumnIndex("cat_item_sorting"));
            }
        }
        c_cat.close();

        // *********************************************************************************************************************

        display_product(this.selected_category, "");

        //  For Search Item at Toolbar
        SearchView searchItem = (SearchView) rootView.findViewById(R.id.productSearch);
        // Closing the search box clears the stored word so that apply-all and the list both return
        // to the whole category.
        searchItem.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                inputed_search_word = "" ;

                display_product(selected_category, inputed_search_word);

                return false;
            }
        });

        // Filtering happens only on submit; onQueryTextChange returns false without redrawing, so
        // typing alone changes nothing.
        searchItem.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query)
            {

                inputed_search_word = query ;

                display_product(selected_category, query);

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });


        // Apply All
        Button Button_apply_all = (Button) rootView.findViewById(R.id.btn_apply_all);
        // Builds the same query as display_product from the current category, search word and
        // sort, so the bulk action covers exactly the listed products.
        Button_apply_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // *************************************************************************************
                // Get the Products
                String sql_products = " SELECT * FROM t_product where pdt_id > 0  " ;
                List<String> sql_products_args = new ArrayList<String>();

                // With "ALL" no category argument is added, so the bound arguments stay in step
                // with the placeholders.
                if ( ! selected_category.equals("ALL")  ) {
                    sql_products = sql_products + " and  pdt_category_code =  ?  " ;
                    sql_products_args.add(selected_category);
                }

                // An empty word gives the pattern "%%", which matches any non-null name, code or
                // barcode; "tea" gives "%tea%", which SQLite's LIKE also matches against "Milk
                // Tea" because it ignores ASCII case.
                if ( inputed_search_word != null )  {
                    // The search word is passed as a bound LIKE pattern
                    String search_pattern = "%" + inputed_search_word + "%";
                    sql_products = sql_products + " and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  " ;
                    sql_products_args.add(search_pattern);
                    sql_products_args.add(search_pattern);
                    sql_products_args.add(search_pattern);
                }

                // These checks are independent ifs, but the four values differ, so at most one
                // ORDER BY clause is appended.
                if ( category_item_sorting.equals(""))   {
                    sql_products = sql_products + " order by pdt_name   " ;
                }

                if ( category_item_sorting.equals("CODE"))   {
                    sql_products = sql_products + " order by pdt_code   " ;
                }

                if ( category_item_sorting.equals("NAME"))   {
                    sql_products = sql_products + " order by pdt_name   " ;
                }

                if ( category_item_sorting.equals("PRICE"))   {
                    sql_products = sql_products + " order by pdt_price   " ;
                }

                // *****************************************************************************************
                // ASSIGN / Delete

                Cursor c_products = posDB.rawQuery(sql_products, sql_products_args.toArray(new String[0]));

                // Checking getCount before moveToFirst keeps the do-while loop from reading a row
                // on an empty result.
                if ( c_products != null  && c_products.getCount()>0 )   {

                    c_products.moveToFirst();

                    if (c_products != null) {
                        do{

                            String pdt_id = "" ;

                            pdt_id = c_products.getString(c_products.getColumnIndex("pdt_id"));

                            // The timestamp is rebuilt for each product. Calendar.MONTH counts
                            // from zero, hence the +1, and %02d pads so that hour 9 and minute 5
                            // become "09:05". The result ends with a trailing space.
                            Calendar c_all = Calendar.getInstance();
                            int yr = c_all.get(Calendar.YEAR);
                            int mon = c_all.get(Calendar.MONTH);
                            int dy = c_all.get(Calendar.DAY_OF_MONTH);
                            int hr = c_all.get(Calendar.HOUR_OF_DAY);
                            int min = c_all.get(Calendar.MINUTE);
                            int sec = c_all.get(Calendar.SECOND);

                            this_time_stamp = yr + "-" +  String.format("%02d" , mon+1 ) + "-" + String.format("%02d" , dy ) + " " ;
                            this_time_stamp = this_time_stamp + String.format("%02d" , hr + 0 ) + ":" + String.format("%02d" , min + 0 )  + ":" + String.format("%02d" , sec )  + " " ;

                            // Delete from Instruction Assignment
                            posDB.execSQL("delete from t_instruction_assignment  where asgi_instruction_id =  ?   and asgi_product_id  = ?   ;", new Object[] { selected_ins_id, pdt_id });

                            // Add into Instruction Assignment
                            posDB.execSQL("insert into t_instruction_assignment (   asgi_instruction_id ,   asgi_product_id ,   created_date,    modified_date    ) values (  ?,   ?,   ?,  ?  );", new Object[] { selected_ins_id, pdt_id, this_time_stamp, this_time_stamp });

                        }while(c_products.moveToNext());
                    }
                }

                c_products.close();

                // Redraws the list so that every row's check box picks up the newly inserted
                // assignments.
                display_product(selected_category, inputed_search_word);

            }
        });

        return rootView;

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // onDestroy follows onDestroyView, so both close the handle only if it is still open;
        // onCreateView opens a new one when the view is rebuilt.
        if ( posDB.isOpen() ) { posDB.close(); }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ( posDB.isOpen() ) { posDB.close(); }
    }

    @Override
    public void onResume()
    {
        // Runs after onCreateView, so the list drawn there is redrawn here without any search
        // filter.
        super.onResume();

        // Redraws with an empty search word and clears inputed_search_word to match.
        inputed_search_word = "" ;
        display_product(this.selected_category,"");

    }

    // **********************  Display the product list   *****************************************
    public void display_product( String category, String search_word)    {

        // Each product becomes one map whose keys the adapter maps to row views.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> temp = new HashMap<String, String>();

        String sql_item = "" ;

        sql_item = " SELECT * FROM t_product where pdt_id > 0  " ;
        List<String> sql_item_args = new ArrayList<String>();

        // Builds the SQL and its argument list side by side, so each "?" gets its value in order.
        if ( ! category.equals("ALL")  ) {
            sql_item = sql_item + " and  pdt_category_code =  ?  " ;
            sql_item_args.add(category);
        }

        if ( search_word != null )  {
            // The search word is passed as a bound LIKE pattern
            String search_pattern = "%" + search_word + "%";
            sql_item = sql_item + " and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  " ;
            sql_item_args.add(search_pattern);
            sql_item_args.add(search_pattern);
            sql_item_args.add(search_pattern);
        }

        if ( this.category_item_sorting.equals(""))   {
            sql_item = sql_item + " order by pdt_name   " ;
        }

        if ( this.category_item_sorting.equals("CODE"))   {
            sql_item = sql_item + " order by pdt_code   " ;
        }

        if ( this.category_item_sorting.equals("NAME"))   {
            sql_item = sql_item + " order by pdt_name   " ;
        }

        if ( this.category_item_sorting.equals("PRICE"))   {
            sql_item = sql_item + " order by pdt_price   " ;
        }

        Cursor c = posDB.rawQuery(sql_item, sql_item_args.toArray(new String[0]));

        // On an empty result, mylist stays empty and the adapter below still replaces the old one,
        // which blanks the list.
        if ( c != null  && c.getCount()>0 )   {

            int pdt_code_index = c.getColumnIndex("pdt_code");
            int pdt_name_index = c.getColumnIndex("pdt_name");
            int pdt_price_index = c.getColumnIndex("pdt_price");
            int pdt_uom_index = c.getColumnIndex("pdt_uom");
            int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            int pdt_id_index = c.getColumnIndex("pdt_id");

            // Check if our result was valid.
            c.moveToFirst();

            if (c != null) {
                // Loop through all Results
                do {

                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    // The price is read as a float and formatted with two decimals, so 3.5 shows
                    // as "3.50"; the adapter does not map the price key to any view.
                    String pdt_price = String.valueOf(c.getFloat(pdt_price_index));
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode = c.getString(pdt_barcode_index);
                    String pdt_id = c.getString(pdt_id_index);

                    temp = new HashMap<String, String>();

                    temp.put("code", pdt_code);
                    temp.put("name", pdt_name );
                    temp.put("price", String.format("%.2f" , Float.valueOf(pdt_price))  );
                    temp.put("uom", pdt_uom);
                    temp.put("barcode", pdt_barcode);
                    temp.put("id", pdt_id);
                    mylist.add(temp);

                }while(c.moveToNext());
            }

        }

        c.close();

        // The id is bound into list_pdt_id; getView reads it back from there to look up and write
        // the row's assignment.
        SimpleAdapter productListAdapter = new MySimpleAdapter(getContext(), mylist, R.layout.row_instruction_assign_product, new String[] {"id","code", "name", "barcode" }, new int[] {R.id.list_pdt_id , R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_barcode } );
        productList.setAdapter(productListAdapter);

    }

    // **********************  Product rows with assignment check box   *****************************************
    public class MySimpleAdapter extends SimpleAdapter {

        /**
         * Adds a check box to each product row that reflects the stored assignment for
         * selected_ins_id and writes it back when it changes.
         */
        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // super.getView binds the row's texts first, so list_pdt_id already holds this row's
            // product id when it is read below.
            View view = super.getView(position, convertView, parent);

            // Get the check Box
            final TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);
            // On a recycled row the listener from its previous binding is detached before
            // setChecked runs below, so setChecked does not fire it and the stored assignment
            // and its timestamps are left as they are.
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.row_checkbox);
            checkBox.setOnCheckedChangeListener(null);

            // One query per bound row; the box is ticked when any assignment row exists for this
            // instruction and product.
            Cursor c_check = posDB.rawQuery("SELECT * FROM t_instruction_assignment    where asgi_instruction_id =  ?  and  asgi_product_id = ? ", new String[] { selected_ins_id, this_selected_pdt_id.getText().toString() });

            if (c_check != null && c_check.getCount() > 0) {

                c_check.moveToFirst();

                if (c_check != null) {

                    checkBox.setChecked(true);
                }

            }
            else {
                checkBox.setChecked(false);
            }

            c_check.close();

            // It should be called after Reading the data from the Text View properly ...
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Builds the same timestamp format as apply-all, at the moment the box
                    // changes.
                    Calendar c = Calendar.getInstance();

                    int yr = c.get(Calendar.YEAR);
                    int mon = c.get(Calendar.MONTH);
                    int dy = c.get(Calendar.DAY_OF_MONTH);
                    int hr = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    int sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" +  String.format("%02d" , mon+1 ) + "-" + String.format("%02d" , dy ) + " " ;
                    this_time_stamp = this_time_stamp + String.format("%02d" , hr + 0 ) + ":" + String.format("%02d" , min + 0 )  + ":" + String.format("%02d" , sec )  + " " ;

                    // Ticking replaces the pair's row with a fresh one; clearing deletes it, and
                    // clearing an unassigned product deletes nothing.
                    if (isChecked) {

                        // Delete from Instruction Assignment
                        posDB.execSQL("delete from t_instruction_assignment  where asgi_instruction_id =  ?   and asgi_product_id  = ?   ;", new Object[] { selected_ins_id, this_selected_pdt_id.getText().toString() });

                        // Add into Instruction Assignment
                        posDB.execSQL("insert into t_instruction_assignment (   asgi_instruction_id ,   asgi_product_id ,   created_date,    modified_date    ) values (  ?,   ?,   ?,  ?  );", new Object[] { selected_ins_id, this_selected_pdt_id.getText().toString(), this_time_stamp, this_time_stamp });

                    }
                    else {

                        // Delete from Instruction Assignment
                        posDB.execSQL("delete from t_instruction_assignment  where asgi_instruction_id =  ?   and asgi_product_id  = ?   ;", new Object[] { selected_ins_id, this_selected_pdt_id.getText().toString() });

                    }

                }

            });

            return view;
        }

    }

}
