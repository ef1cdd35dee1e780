/*
 * Lists active add-ons from pkopitiam_db and opens assign_addon_product for the one tapped,
 * passing its add_id. display_addon fills the list at start-up, again on each submitted search,
 * and with an empty word when the search box is closed. Pull-to-refresh only stops its spinner and
 * does not reload anything.
 */
package my.com.jallevo.pkopitiamv1;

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

import java.util.ArrayList;
import java.util.HashMap;

public class f_assign_addon extends Fragment {

    ListView addonList;
    SQLiteDatabase posDB;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        return new f_assign_addon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_assign_addon, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        addonList = view.findViewById(R.id.addonList);

        display_addon("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The add_id comes from the row's bound text view, so the layout must keep
                // R.id.list_addon_id bound to "add_id".
                TextView txt = view.findViewById(R.id.list_addon_id);

                String add_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), assign_addon_product.class);
                act_open_entry.putExtra("add_id", add_id_selected.toString());
                startActivity(act_open_entry);
            }
        };
        addonList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView) view.findViewById(R.id.addonSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // An empty search word makes the filter "%%", which matches every add-on with a
                // non-null code or name, so the full active list comes back.
                display_addon("");


                return false;

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_addon(search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing does not filter; the list changes only when a search is submitted.
                return false;
            }

        });

        // TransactionSwipeRefreshLayout
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //stop refreshing
                TransactionSwipeRefreshLayout.setRefreshing(false);

            }
        });

        return view;
    }


    public void display_addon(String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;

        // The word is passed as a bound parameter wrapped in "%", so "tea" matches any code or
        // name that contains "tea". Both LIKE slots get the same pattern.
        if(search_word != null){
            c = posDB.rawQuery("SELECT *  FROM t_addon   " +
                    " where ( add_code like ? or add_name like ?    )  " +
                    " and add_status = 'ACTIVE' order by add_name " ,
                    new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }else{
            c = posDB.rawQuery("SELECT * FROM t_addon   " +
                    " where add_status ='ACTIVE' order by add_name  " , null);
        }



        if(c!=null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    map.put("add_id", c.getString(c.getColumnIndex("add_id")));
                    map.put("add_code", c.getString(c.getColumnIndex("add_code")));
                    map.put("add_name", c.getString(c.getColumnIndex("add_name")));
                    // Prices are shown with two decimals in the default locale, e.g. 3.5 shows as
                    // "3.50".
                    map.put("add_price", String.format("%.2f", c.getFloat(c.getColumnIndex("add_price"))));
                    map.put("add_uom", c.getString(c.getColumnIndex("add_uom")));
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        SimpleAdapter addonListAdapter = new SimpleAdapter(getActivity(),mylist,R.layout.row_addon_assign,new String[]{"add_id","add_code","add_name","add_price","add_uom"},new int[]{R.id.list_addon_id,R.id.list_addon_code, R.id.list_addon_name, R.id.list_addon_price, R.id.list_addon_uom});
        addonList.setAdapter(addonListAdapter);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The handle is opened in onCreateView, so it is closed here only if it is still open.
        if(posDB.isOpen()){
            posDB.close();
        }
    }

}
