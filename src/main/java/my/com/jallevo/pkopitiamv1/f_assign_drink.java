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

/**
 * Lists active drinks from t_drink with a search box, and opens assign_drink_product for the drink
 * the user taps.
 */
public class f_assign_drink extends Fragment
{
    SQLiteDatabase posDB;
    ListView drinkList;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    public f_assign_drink()
    {
    }


    /**
     * The context argument is not used; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context)
    {
        return new f_assign_drink();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // posDB and drinkList must both be set before the first display_drink call below, since
        // that method queries posDB and fills drinkList.
        View view = inflater.inflate(R.layout.f_assign_drink, null);

        // database init for main db
        // todo - check if got other way to call posDB without open or close database multiple times
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", getActivity().MODE_PRIVATE, null);

        // Locate the drink ListView
        drinkList = (ListView) view.findViewById(R.id.drinkList);

        // Call method to display all drinks
        display_drink("");

        // Capture ListView item click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Get the selected drink id
                TextView txt = (TextView) view.findViewById(R.id.list_drink_id);

                // The id is read from the row's list_drink_id view, which the adapter filled from
                // the drk_id column; the position and id arguments are not used.
                String drk_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), assign_drink_product.class);
                // The id is passed as a String under the key "drk_id".
                act_open_entry.putExtra("drk_id", drk_id_selected.toString());
                startActivity(act_open_entry);

            }
        };

        // Set action when ListView item clicked
        drinkList.setOnItemClickListener(itemClickListener);

        // SearchView
        SearchView searchView = (SearchView) view.findViewById(R.id.drinkSearch);

        // Set What to do when the search view is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Call method to display all drink
                display_drink("");
                // Returning false keeps the SearchView's default close behaviour after the full
                // list is reloaded.
                return false;
            }
        });

        // Set What to do when a search is submitted
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String search_word)
            {
                // Call method to display drink, filter only those that match
                display_drink(search_word);
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Typing alone does not filter; the list only changes on submit or close.
                return false;
            }
        });

        // Swipe refresh only stops the refreshing indicator
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Nothing is reloaded here; the list keeps its current filter.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }

        });


        return view;
    }// on create view

    /*
    *   Query and display drink based on search_word
    * */
    public void display_drink(String search_word)
    {
        // Arraylist to hold all row data
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        new HashMap<String, String>();


        Cursor c;

        // compose sql query for all drink with some search words
        if (search_word != null)
        {
            // An empty search_word still takes this branch; only null reaches the unfiltered
            // query. The word is bound with % on each side, so "tea" matches any code or name
            // containing it, and a % or _ typed by the user acts as a wildcard. There is no ORDER
            // BY, so row order is not fixed.
            c = posDB.rawQuery("SELECT * " +
                    " FROM t_drink " +
                    "   where ( drk_code like ? or drk_name like ?    ) " +
                    "  and drk_status = 'ACTIVE' "
                    , new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }
        else
        {
            c = posDB.rawQuery("SELECT * FROM t_drink " +
                    "   where drk_status ='ACTIVE' "
                    , null);
        }

        // The count check stops the do-while from reading a row from an empty cursor.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();

            if (c != null)
            {
                do
                {
                    // Create new hashmap
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Column names must match t_drink exactly, because getColumnIndex returns -1
                    // for a missing column.
                    map.put("drk_id", c.getString(c.getColumnIndex("drk_id")));
                    map.put("drk_code", c.getString(c.getColumnIndex("drk_code")));
                    map.put("drk_name", c.getString(c.getColumnIndex("drk_name")));
                    // The price is shown with two decimals, so 3.5 becomes "3.50", formatted in
                    // the device's default locale.
                    map.put("drk_price", String.format("%.2f", c.getFloat(c.getColumnIndex("drk_price"))));
                    map.put("drk_uom", c.getString(c.getColumnIndex("drk_uom")));

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        // The cursor can be closed before the adapter is built because every value is already held
        // in mylist as a String. The adapter's key array and view id array below pair up by
        // position.
        c.close();

        // Map results to the list row layout
        final SimpleAdapter drinkListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_drink_assign,
                new String[]{"drk_id", "drk_code", "drk_name", "drk_price", "drk_uom"},
                new int[]{R.id.list_drink_id, R.id.list_drink_code, R.id.list_drink_name, R.id.list_drink_price, R.id.list_drink_uom});

        // Binds the Adapter to the drinkList
        drinkList.setAdapter(drinkListAdapter);

}// end of display_drink

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Close the database to release all the resources and locks
        if (posDB.isOpen())
        {
            // Releases the handle opened in onCreateView.
            posDB.close();
        }
    }
}
