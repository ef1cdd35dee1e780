/*
 * Fills one list page with the tracked products of a category, read fresh from pkopitiam_db each
 * time. The category comes from the two-argument constructor and is carried across recreation by
 * onSaveInstanceState and onCreateView. onCreateView opens the database and finds the list,
 * onResume fills it through display_product, and onDestroyView closes the database, so
 * display_product must run between onCreateView and onDestroyView.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A page of f_balance_display: the stock balance of the tracked products of one category ("ALL"
 * for every category), the same products that its print button prints. Read only.
 */
public class balance_display_tab_content extends Fragment {

    SQLiteDatabase posDB;
    ListView productList;
    String selected_category = "";

    public balance_display_tab_content() {
        // Required empty public constructor
    }

    /**
     * A fragment the system rebuilds goes through the empty constructor instead, leaving
     * selected_category empty, which is why onSaveInstanceState stores it for onCreateView to
     * restore.
     */
    public balance_display_tab_content(Context context , String cat_code) {
        this.selected_category = cat_code;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_category", selected_category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current value is the fallback, so a bundle without the key keeps whatever the
            // constructor set.
            selected_category = savedInstanceState.getString("selected_category", selected_category);
        }

        View myInflatedView = inflater.inflate(R.layout.tab_balance_display, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        productList = (ListView)myInflatedView.findViewById(R.id.productList);

        return myInflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so balances changed elsewhere are shown.
        display_product(selected_category);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB.isOpen()) {posDB.close();}
    }

    /**
     * Builds one map per product and binds the list to row_product_stock_transaction.
     * SimpleAdapter pairs the key list with the view id list by position, so "balance" lands in
     * list_pdt_balance. Each call sets a new adapter that replaces the old one.
     */
    public void display_product(String category) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        ArrayList<String> query_args = new ArrayList<String>();

        String query = " SELECT * FROM t_product   where pdt_inventory_tracking ='YES'  ";
        // The category is bound as an argument, not spliced into the SQL. For "ALL" the argument
        // list stays empty and every tracked product is returned.
        if (!(category.equals("ALL"))) {
            query = query + " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));
        while (c.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", c.getString(c.getColumnIndex("pdt_id")));
            map.put("code", c.getString(c.getColumnIndex("pdt_code")));
            map.put("name", c.getString(c.getColumnIndex("pdt_name")));
            // The balance is read as a float and turned into text, so a stored 5 shows as "5.0"
            // and 2.5 as "2.5".
            map.put("balance", String.valueOf(c.getFloat(c.getColumnIndex("pdt_balance"))));
            map.put("uom", c.getString(c.getColumnIndex("pdt_uom")));
            map.put("barcode", c.getString(c.getColumnIndex("pdt_barcode")));
            mylist.add(map);
        }
        c.close();

        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.row_product_stock_transaction,
                new String[] {"id", "code", "name", "balance","uom", "barcode"},
                new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_balance, R.id.list_pdt_uom, R.id.list_pdt_barcode});

        productList.setAdapter(productListAdapter);
    }
}
