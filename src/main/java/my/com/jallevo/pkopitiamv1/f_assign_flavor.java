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
 * Lists active flavors from t_flavor with a search box, and opens assign_flavor_product for the
 * flavor the user taps.
 */
public class f_assign_flavor extends Fragment
{
    SQLiteDatabase posDB;
    ListView flavorList;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    public f_assign_flavor()
    {
    }


    /**
     * The context argument is ignored; a new fragment with no arguments is returned every time.
     */
    public static Fragment newInstance(Context context)
    {
        return new f_assign_flavor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // posDB and flavorList have to be assigned before display_flavor runs below, because it
        // reads both.
        View view = inflater.inflate(R.layout.f_assign_flavor, null);

        // database init for main db
        // todo - check if got other way to call posDB without open or close database multiple times
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", getActivity().MODE_PRIVATE, null);

        // Locate the flavor ListView
        flavorList = (ListView) view.findViewById(R.id.flavorList);

        // Call method to display all flavors
        display_flavor("");

        // Capture ListView item click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Get the selected flavor id
                TextView txt = (TextView) view.findViewById(R.id.list_flavor_id);

                // The id is taken from the list_flavor_id view in the tapped row, which holds the
                // fav_id column value, and not from the position or id arguments.
                String fav_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), assign_flavor_product.class);
                // Sent to the next screen as a String extra named "fav_id".
                act_open_entry.putExtra("fav_id", fav_id_selected.toString());
                startActivity(act_open_entry);

            }
        };

        // Set action when ListView item clicked
        flavorList.setOnItemClickListener(itemClickListener);

        // SearchView
        SearchView searchView = (SearchView) view.findViewById(R.id.flavorSearch);

        // Set What to do when the search view is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Call method to display all flavor
                display_flavor("");
                // Returning false leaves the SearchView's default close behaviour in place once
                // all flavors are shown again.
                return false;
            }
        });

        // Set What to do when a search is submitted
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String search_word)
            {
                // Call method to display flavor, filter only those that match
                display_flavor(search_word);
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // The list is not filtered while typing, only on submit or close.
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
                // The pull gesture does not requery t_flavor; it only stops the indicator.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }

        });


        return view;
    }// on create view

    /*
       *   Query and display flavor based on search_word
       * */
    public void display_flavor(String search_word)
    {
        // Arraylist to hold all row data
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        new HashMap<String, String>();


        Cursor c;

        // compose sql query for all flavor with some search words
        if (search_word != null)
        {
            // Only null skips this branch, so an empty search_word is still matched with LIKE.
            // Both code and name are tested against the word wrapped in %, so "van" finds any
            // value containing it, and a % or _ in the input works as a wildcard. Without ORDER
            // BY, the row order is not fixed.
            c = posDB.rawQuery("SELECT * " +
                    " FROM t_flavor " +
                    "   where ( fav_code like ? or fav_name like ?    ) " +
                    "  and fav_status = 'ACTIVE' "
                    , new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }
        else
        {
            c = posDB.rawQuery("SELECT * FROM t_flavor " +
                    "   where fav_status ='ACTIVE' "
                    , null);
        }

        // An empty cursor is skipped here, since the do-while would otherwise read before checking
        // for a row.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();

            if (c != null)
            {
                do
                {
                    // Create new hashmap
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Each key must match a t_flavor column name, because getColumnIndex returns
                    // -1 when the name is absent.
                    map.put("fav_id", c.getString(c.getColumnIndex("fav_id")));
                    map.put("fav_code", c.getString(c.getColumnIndex("fav_code")));
                    map.put("fav_name", c.getString(c.getColumnIndex("fav_name")));
                    // Two decimals are kept, so 2 becomes "2.00", in the device's default locale.
                    map.put("fav_price", String.format("%.2f", c.getFloat(c.getColumnIndex("fav_price"))));
                    map.put("fav_uom", c.getString(c.getColumnIndex("fav_uom")));

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        // All values are already copied into mylist, so closing here does not affect the adapter.
        // The adapter's from keys and to view ids must stay in the same order.
        c.close();

        // Map results to the list row layout
        final SimpleAdapter flavorListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_flavor_assign,
                new String[]{"fav_id", "fav_code", "fav_name", "fav_price", "fav_uom"},
                new int[]{R.id.list_flavor_id, R.id.list_flavor_code, R.id.list_flavor_name, R.id.list_flavor_price, R.id.list_flavor_uom});

        // Binds the Adapter to the flavorList
        flavorList.setAdapter(flavorListAdapter);

    }// end of display_flavor

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Close the database to release all the resources and locks
        if (posDB.isOpen())
        {
            // Closes the database opened in onCreateView.
            posDB.close();
        }
    }
}
