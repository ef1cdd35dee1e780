/*
 * A fragment for one category tab that lists inventory-tracked products, filters them by a search
 * word and opens stock_transaction_detail for the tapped product. The category comes from the
 * two-argument constructor and is kept across recreation through onSaveInstanceState. onCreateView
 * opens the database, wires the row click, swipe refresh and search listeners, and loads the list.
 * Every reload goes through display_product: the first load, resume, swipe refresh, search submit
 * and search close. It builds a parameterized query in which the category "ALL" skips the category
 * filter.
 */
package my.com.jallevo.pkopitiamv1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The constructor with arguments needs this suppression. If the system recreates the fragment it
 * uses the empty constructor, so this_context is null, and onCreateView takes selected_category
 * back from the saved state.
 */
@SuppressLint("ValidFragment")
public class stock_transaction_tab_content extends Fragment {

    /**
     * Opened in onCreateView and closed in both onDestroyView and onDestroy, so each close is
     * guarded by isOpen.
     */
    SQLiteDatabase posDB;
    ListView productList;
    SwipeRefreshLayout ProductSwipeRefreshLayout;

    /**
     * Left as "" it is not "ALL", so the query then matches only products whose pdt_category_code
     * is "".
     */
    String selected_category = "";

    Toast toast;
    Context this_context;



    public stock_transaction_tab_content() {

    }

    public stock_transaction_tab_content(Context context, String cat_code) {
        selected_category = cat_code;
        this_context = context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreateView.
        outState.putString("selected_category", selected_category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Passing the current value as the default keeps it when the saved bundle lacks the
            // key.
            selected_category = savedInstanceState.getString("selected_category", selected_category);
        }
        View view = inflater.inflate(R.layout.tab_stock_transaction, null);


        posDB = getActivity().
                openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);


        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null)
            cursor.moveToFirst();

        cursor.close();


        productList = (ListView) view.findViewById(R.id.productList);

        AdapterView.OnItemClickListener itemClickListener
                = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position, long id) {

                // list_pdt_id is filled from the "id" key in display_product, so the row's own
                // view supplies the pdt_id. It is sent as "ProductID", the extra
                // stock_transaction_detail reads.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                String pdt_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(),
                        stock_transaction_detail.class);
                act_open_entry.putExtra("ProductID", pdt_id_selected.toString());
                startActivity(act_open_entry);



            }
        };
        productList.setOnItemClickListener(itemClickListener);


        // An empty search word still adds the LIKE clause with "%%". That matches any row where
        // name, code or barcode is non-null, so the list is effectively unfiltered by text.
        display_product(selected_category,"");

        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        ProductSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_product();
            }
        });


        // product search within the selected category

        SearchView searchView = (SearchView)view.findViewById(R.id. productSearch );

        // Closing the search view restores the category list without a text filter.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                display_product(selected_category,"");

                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_product(selected_category,search_word);//Search query
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {

                // Typing does not filter; only submitting a query reloads the list.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB.isOpen())
            posDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen())
            posDB.close();
    }



    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so balances changed in the detail screen show up; this also
        // drops any active search filter. On first display it follows the load already done in
        // onCreateView.
        display_product(selected_category,"");
    }


    /**
     * A null search_word skips the text clause entirely, while "" keeps it; all shown callers pass
     * a non-null word.
     */
    public void display_product(String category, String search_word){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        ArrayList<String> query_args = new ArrayList<String>();
        String query =" SELECT * FROM t_product " +
                "   where pdt_inventory_tracking ='YES' " +
                " ";

                if (!category.equals("ALL")) {
                    query += " and  pdt_category_code =  ? " +
                            " ";
                    // Arguments are added in the same order as the ? placeholders: the category
                    // first, then the three search patterns.
                    query_args.add(category);
                }

                if (search_word!=null) {
                    query += " and  " +
                            " ( " +
                            "   pdt_name like ? " +
                            " or pdt_code like ? " +
                            "   " +
                            "   or pdt_barcode like ? " +
                            "   " +
                            "   )" +
                            " ";
                    // For example, "tea" becomes "%tea%" and is bound to all three placeholders,
                    // so a match in name, code or barcode is enough.
                    String like_word = "%" + search_word + "%";
                    query_args.add(like_word);
                    query_args.add(like_word);
                    query_args.add(like_word);
                }


        Cursor c = posDB.rawQuery(
                        query
                        , query_args.toArray(new String[0]));

        if (c != null && c.getCount() > 0) {
            // Column indexes are looked up once, before the loop, and reused for every row.
            int pdt_code_index = c.getColumnIndex("pdt_code");
            int pdt_name_index = c.getColumnIndex("pdt_name");
            int pdt_balance_index = c.getColumnIndex("pdt_balance");
            int pdt_uom_index = c.getColumnIndex("pdt_uom");
            int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            int pdt_id_index = c.getColumnIndex("pdt_id");

            c.moveToFirst();
            if (c != null) {
                // Looping through all rows and adding to list
                do {
                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    // The balance is read as a float and turned into text, so a stored 12 shows as
                    // "12.0".
                    String pdt_balance = String.valueOf( c.getFloat(pdt_balance_index));
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode = c.getString(pdt_barcode_index);
                    String pdt_id = c.getString(pdt_id_index);


                    // creating new HashMap
                    map = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("balance", pdt_balance);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);


                    // adding HashList to ArrayList
                    mylist.add(map);

                } while (c.moveToNext());
            }

        }

        c.close();



        // Keys used in Hashmap
        String[] from = { "id","code", "name", "balance", "uom","barcode"};

        // Ids of views in the row layout
        int[] to = { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name,R.id.list_pdt_balance,R.id.list_pdt_uom,R.id.list_pdt_barcode};




        // Instantiating an adapter to store each items
        // R.layout.row_product_stock_transaction defines the layout of each item
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.row_product_stock_transaction, from, to);

        // Setting the adapter to the listView
        productList.setAdapter(productListAdapter);



    }


    /**
     * Reloads only while the layout reports it is refreshing, which is the case after a swipe; the
     * spinner is stopped before the reload.
     */
    private void refresh_product() {
        if(ProductSwipeRefreshLayout.isRefreshing()){
            ProductSwipeRefreshLayout.setRefreshing(false);
            display_product(selected_category,"");
        }
    }



}
