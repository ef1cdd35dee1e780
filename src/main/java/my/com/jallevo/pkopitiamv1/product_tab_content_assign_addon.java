/*
 * Lists products from the local SQLite database and lets the user tick which of them get the addon
 * whose id is selected_add_id, recording each choice as a row in t_addon_assignment. onCreateView
 * opens the database, reads the category's sort order and builds the list. display_product
 * rebuilds the list on start, on resume, on search submit or close, and after "apply all". Both
 * the list and "apply all" build the same product query from selected_category,
 * inputed_search_word and category_item_sorting. Each row's checkbox reads its state from
 * t_addon_assignment when drawn and writes straight back to it when toggled.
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

/**
 * Fragment for one category tab. The shared posDB handle and these fields tie the list, the search
 * box, the "apply all" button and the row checkboxes together.
 */
public class product_tab_content_assign_addon extends Fragment {

    /**
     * Opened in onCreateView and closed in onDestroyView or onDestroy. Every query in this class,
     * including those in the row adapter, goes through it, so it must be open before
     * display_product runs.
     */
    SQLiteDatabase posDB;
    String photo_path;
    GridView GridView_product;
    ListView productList;
    int this_qty;
    SwipeRefreshLayout ProductSwipeRefreshLayout;
    /**
     * Category code used as a filter; the value "ALL" removes the category condition from the
     * product query.
     */
    String selected_category = "";
    /**
     * Last submitted search text. "Apply all" reads it so that it assigns the same products the
     * list was last built with, and closing the search box resets it to an empty string.
     */
    String inputed_search_word = "";
    /**
     * Rebuilt just before each assignment insert and written to both created_date and
     * modified_date.
     */
    String this_time_stamp = "";
    Activity this_parent_activity;
    /**
     * Id of the addon being assigned; every read, insert and delete on t_addon_assignment is keyed
     * by it.
     */
    String selected_add_id ="";
    Fragment this_parent_fragment;
    /**
     * Sort key read from t_category.cat_item_sorting. Only "", "CODE", "NAME" and "PRICE" add an
     * ORDER BY clause; any other value leaves the rows in the order SQLite returns them.
     */
    String category_item_sorting = "";
    String pdt_id_selected;
    Context this_context;

    //================== setting
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0f;
    //=======time
    private int yr,mon,dy,hr,min,sec;

    /**
     * Android recreates fragments through the no-argument constructor; onCreateView then takes
     * the category and the addon id back from the saved state.
     */
    public product_tab_content_assign_addon() {
    }

    /**
     * Used when the tab is created in code. The category and addon id set here are the values
     * onSaveInstanceState stores for later recreation.
     */
    public product_tab_content_assign_addon(Context context ,  String selected_category1,String selected_add_id1) {
        selected_add_id = selected_add_id1;
        selected_category = selected_category1;
        this_context = context;
    }

    /**
     * Stores the two keys that onCreateView reads back, so a recreated fragment still filters the
     * same category and edits the same addon.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_category", selected_category);
        outState.putString("selected_add_id", selected_add_id);
    }

    /**
     * Restores saved keys, using the current field values as defaults when a key is absent. It
     * then opens the database, loads the settings and the category sort key, and draws the list.
     * The sort key must be read before the first display_product call, or that first list would be
     * built without it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selected_category = savedInstanceState.getString("selected_category", selected_category);
            selected_add_id = savedInstanceState.getString("selected_add_id", selected_add_id);
        }

        View v = inflater.inflate(R.layout.tab_layout_product_assign, null);
        // Opening here pairs with the close in onDestroyView, so each newly created view gets its
        // own open handle.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        photo_path = "/sdcard/pkiosk_photo/product/";
        //==========get GST setting START============
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first row of t_setting is read; if the table is empty the three GST fields keep
        // their defaults: "", "" and 0.
        if(c_setting!=null && c_setting.moveToFirst()){
            set_gst =  c_setting.getString(c_setting.getColumnIndex("set_gst"));
            set_gst_computation =  c_setting.getString(c_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage =  c_setting.getFloat(c_setting.getColumnIndex("set_gst_percentage")) + 0f;
        }
        c_setting.close();


        productList  = (ListView) v.findViewById(R.id.productList);
        // Tapping a row does nothing; assignment is changed only through each row's checkbox.
        ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                return;
            }
        };
        productList.setOnItemClickListener(itemClickListener);
        //==============

        //===========get category sorting criteria
        Cursor c_category = posDB.rawQuery("select * from t_category   " +
                " where cat_code = ? ", new String[]{selected_category});

        // If no category matches selected_category (for example "ALL"), category_item_sorting
        // stays "", which later sorts by pdt_name.
        if( c_category!=null && c_category.moveToFirst() ) {
            category_item_sorting =  c_category.getString(c_category.getColumnIndex("cat_item_sorting"));
        }c_category.close();

        //==============


        display_product(selected_category,"");

        //===================Search right side product START ===========

        SearchView productSearch = (SearchView) v.findViewById(R.id.productSearch);
        // Closing the search box clears the stored word so that "apply all" and the list both go
        // back to the whole category.
        productSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                inputed_search_word = "";
                display_product(selected_category,"");
                return false;
            }
        });

        // Only a submitted query filters and is remembered; typing alone changes nothing.
        productSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                inputed_search_word = query;
                display_product(selected_category,query);
                return false;
            }

            // Returning false leaves the SearchView to its default handling; no filtering happens
            // while typing.
            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

        Button button_apply_all = (Button)v.findViewById(R.id.btn_apply_all);
        // Assigns the addon to every product that matches the current category and last submitted
        // search. It runs the same query display_product builds, writes one assignment per
        // product, then rebuilds the list so every checkbox shows as ticked.
        button_apply_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The condition pdt_id > 0 gives a WHERE clause that the optional " and ..." parts
                // can always be appended to.
                String sql_search_product = " SELECT * FROM t_product where pdt_id > 0  ";
                ArrayList<String> sql_search_args = new ArrayList<String>();
                //================ find by category
                if (!selected_category.equals("ALL")){
                    sql_search_product = sql_search_product + " and  pdt_category_code =  ?  ";
                    sql_search_args.add(selected_category);

                }

                //=============find by search phrase
                if (inputed_search_word != null){
                    // inputed_search_word is never null here, because it is initialised and reset
                    // to "". For an empty word the pattern is "%%", which matches any non-null
                    // text, so a row is kept whenever its name, code or barcode is non-null.
                    sql_search_product = sql_search_product + " and  (  " +
                            " pdt_name like ?  " +
                            "or pdt_code like ?   " +
                            "or pdt_barcode like ?   " +
                            " )  ";
                    String like_word = "%" + inputed_search_word + "%";
                    sql_search_args.add(like_word);
                    sql_search_args.add(like_word);
                    sql_search_args.add(like_word);
                }

                //================= Add product sorting ==========


                if (category_item_sorting.equals("")) {
                    //=====selected product
                    sql_search_product = sql_search_product + " order by pdt_name   ";
                }

                // These checks are independent ifs, and both "" and "NAME" add the same ORDER BY
                // pdt_name. At most one ORDER BY is appended because the values are distinct.
                if (category_item_sorting.equals("CODE")) {
                    //=====selected product
                    sql_search_product = sql_search_product + " order by pdt_code   ";
                }

                if (category_item_sorting.equals("NAME")) {
                    //=====selected product
                    sql_search_product = sql_search_product + " order by pdt_name   ";
                }

                if (category_item_sorting.equals("PRICE")) {
                    //=====selected product
                    sql_search_product = sql_search_product + " order by pdt_price   ";
                }

                //===================Add product sorting END

                Cursor c = posDB.rawQuery(sql_search_product , sql_search_args.toArray(new String[0]));

                // The cursor is read only when the query returns at least one row, so an empty
                // result writes nothing.
                if (c != null && c.getCount() > 0) {

                    c.moveToFirst();
                    if (c!= null) {
                        do {
                            String pdt_id = c.getString(c.getColumnIndex("pdt_id"));
                            //=======time
                            final Calendar c_all = Calendar.getInstance();
                            int yr = c_all.get(Calendar.YEAR);
                            int mon = c_all.get(Calendar.MONTH);
                            int dy = c_all.get(Calendar.DAY_OF_MONTH);
                            int hr = c_all.get(Calendar.HOUR_OF_DAY);
                            int min = c_all.get(Calendar.MINUTE);
                            int sec = c_all.get(Calendar.SECOND);
                            //==========time
                            this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                            this_time_stamp = this_time_stamp + "" + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                            // Deleting the pair first means a product that already had the addon
                            // is not duplicated; its row is replaced and both of its dates get the
                            // new time.
                            posDB.execSQL("delete from t_addon_assignment  " +
                                    " where asg_addon_id =  ? " +
                                    "   and asg_product_id  = ?   ;",
                                    new Object[]{selected_add_id, pdt_id});
                            posDB.execSQL("insert into t_addon_assignment (   " +
                                    " asg_addon_id ,   " +
                                    " asg_product_id ,   " +
                                    " created_date,    " +
                                    " modified_date    " +
                                    " ) values ( " +
                                    " ?,   " +
                                    " ?,  " +
                                    " ?, " +
                                    " ? " +
                                    " );",
                                    new Object[]{selected_add_id, pdt_id, this_time_stamp, this_time_stamp});

                        }
                        while (c.moveToNext());
                    }
                }
                c.close();
                // Redrawing makes getView query t_addon_assignment again, so the new rows show as
                // ticked.
                display_product(selected_category,inputed_search_word);
            }
        });

        return v;
        //===================Search right side product END ===========
    }


    /**
     * When the view is torn down the handle is closed here; the isOpen check stops a second close
     * in onDestroy.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    /**
     * Closes the handle only if onDestroyView has not already closed it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // Reloading on resume shows the full category, and inputed_search_word is cleared to
        // match, so "apply all" assigns the products shown.
        inputed_search_word = "";
        display_product(selected_category,"");
    }


    /**
     * Queries t_product by category and search word, sorted by category_item_sorting, and turns
     * each row into a map of strings. It then replaces the list's adapter, so every call redraws
     * every row and rechecks each row's assignment. A null search_word adds no text filter at all.
     */
    public void display_product(String category , String search_word){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        String sql_search_product = " SELECT * FROM t_product where pdt_id > 0  ";
        ArrayList<String> sql_search_args = new ArrayList<String>();

        //================ find by category
        if (!category.equals("ALL")){
            sql_search_product = sql_search_product + " and  pdt_category_code =  ?  ";
            sql_search_args.add(category);

        }

        //=============find by search phrase
        if (search_word != null){
            sql_search_product = sql_search_product + " and  (  " +
                    " pdt_name like ?  " +
                    "or pdt_code like ?   " +
                    "or pdt_barcode like ?   " +
                    " )  ";
            String like_word = "%" + search_word + "%";
            sql_search_args.add(like_word);
            sql_search_args.add(like_word);
            sql_search_args.add(like_word);
        }

        //================= Add product sorting ==========


        if (category_item_sorting.equals("")) {
            //=====selected product
            sql_search_product = sql_search_product + " order by pdt_name   ";
        }

        if (category_item_sorting.equals("CODE")) {
            //=====selected product
            sql_search_product = sql_search_product + " order by pdt_code   ";
        }

        if (category_item_sorting.equals("NAME")) {
            //=====selected product
            sql_search_product = sql_search_product + " order by pdt_name   ";
        }

        if (category_item_sorting.equals("PRICE")) {
            //=====selected product
            sql_search_product = sql_search_product + " order by pdt_price   ";
        }

        //===================Add product sorting END


        Cursor c = posDB.rawQuery(sql_search_product , sql_search_args.toArray(new String[0]));

        if (c != null && c.getCount() > 0) {

            // Column positions are looked up once, before the loop, and reused for every row.
            int pdt_code_index = c.getColumnIndex("pdt_code");
            int pdt_name_index = c.getColumnIndex("pdt_name");
            int pdt_price_index = c.getColumnIndex("pdt_price");
            int pdt_uom_index = c.getColumnIndex("pdt_uom");
            int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            int pdt_id_index = c.getColumnIndex("pdt_id");

            c.moveToFirst();
            if (c!= null) {
                do {
                    // Passing values
                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    // The price is read as a float, turned into a string and parsed back for
                    // formatting. A price of 3.5 is stored in the map as "3.50".
                    String pdt_price = String.valueOf(c.getFloat(pdt_price_index));
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode  = c.getString(pdt_barcode_index);
                    String pdt_id  = c.getString(pdt_id_index);

                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", String.format("%.2f",Float.valueOf(pdt_price)));
                    map.put("uom", pdt_uom);
                    map.put("barcode" , pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }
        c.close();

        // Only id, code, name and barcode are bound to the row layout. The id must be bound to
        // list_pdt_id, because getView reads the product id back from that TextView.
        MySimpleAdapter productListAdapter= new MySimpleAdapter(
                getContext(),
                mylist,
                R.layout.row_addon_assign_product,
                new String[] {"id","code","name","barcode"},
                new int[] {R.id.list_pdt_id , R.id.list_pdt_code  ,
                        R.id.list_pdt_name  ,  R.id.list_pdt_barcode } );


        productList.setAdapter(productListAdapter);
    }



    /**
     * Adds the assignment checkbox to each row on top of SimpleAdapter's text binding.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * The superclass fills the row's text first, so the id TextView already holds this row's
         * product id before the database check.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            // Declared final so the checkbox listener reads the id from this row view when it is
            // toggled.
            final TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);
            //===checkbox
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_checkbox );
            // A reused row view still carries the listener of the product it showed before.
            // Clearing it first keeps the setChecked calls below from inserting or deleting
            // assignments for that product.
            checkBox.setOnCheckedChangeListener(null);
            //===== check whether current record is existed
            Cursor c_check = posDB.rawQuery( "SELECT * FROM t_addon_assignment   " +
                    " where asg_addon_id =  ?  " +
                    " and  asg_product_id = ? ",
                    new String[]{selected_add_id, this_selected_pdt_id.getText().toString()});
            // The box is ticked when any assignment row exists for this addon and product.
            if (c_check != null && c_check.getCount() > 0){
                c_check.moveToFirst();
                if (c_check!= null) {
                    checkBox.setChecked(true);
                }
            } else {
                checkBox.setChecked(false);
            }
            c_check.close();
            //=====================
            checkBox.setOnCheckedChangeListener(
                    new CheckBox.OnCheckedChangeListener(){
                        // Runs only on a user toggle, or on a later setChecked once this listener
                        // is attached; it writes straight to the database with no confirm step.
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {

                            final Calendar c = Calendar.getInstance();
                            int yr = c.get(Calendar.YEAR);
                            int mon = c.get(Calendar.MONTH);
                            int dy = c.get(Calendar.DAY_OF_MONTH);
                            int hr = c.get(Calendar.HOUR_OF_DAY);
                            int min = c.get(Calendar.MINUTE);
                            int sec = c.get(Calendar.SECOND);
                            //==========time
                            this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                            this_time_stamp = this_time_stamp + "" + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";


                            // Ticking replaces any existing row for the pair with a fresh one;
                            // unticking deletes every row for the pair. Either way, at most one
                            // row is left for the pair.
                            if (isChecked) {
                                //=======assign addon to product
                                posDB.execSQL("delete from t_addon_assignment  " +
                                        " where asg_addon_id =  ? " +
                                        "   and asg_product_id  = ?   ;",
                                        new Object[]{selected_add_id, this_selected_pdt_id.getText().toString()});
                                posDB.execSQL("insert into t_addon_assignment (   " +
                                        " asg_addon_id ,   " +
                                        " asg_product_id ,   " +
                                        " created_date,    " +
                                        " modified_date    " +
                                        " ) values ( " +
                                        " ?,   " +
                                        " ?,  " +
                                        " ?, " +
                                        " ? " +
                                        " );",
                                        new Object[]{selected_add_id, this_selected_pdt_id.getText().toString(), this_time_stamp, this_time_stamp});
                            } else {
                                //=======remove addon from product
                                posDB.execSQL("delete from t_addon_assignment  " +
                                        " where asg_addon_id =  ? " +
                                        "   and asg_product_id  = ?   ;",
                                        new Object[]{selected_add_id, this_selected_pdt_id.getText().toString()});

                            }
                        }
                    }
            );

            return view;
        }
    }


}
