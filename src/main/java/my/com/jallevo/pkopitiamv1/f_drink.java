/*
 * Lists rows of the t_drink table in the settings database, with code, name, a two-decimal price
 * and unit, and opens form_drink to view or add a drink. display_drink replaces the list adapter
 * with one built from a fresh query: on view creation, on resume, when a search is submitted, and
 * when the search view closes. Tapping a row sends its drk_id under the extra "DrinkID"; the add
 * button sends an empty DrinkID. The database handle is opened in onCreateView and closed in
 * onDestroy.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_drink extends Fragment {


   ListView drinkList;
    SQLiteDatabase posDB;

    SwipeRefreshLayout DrinkSwipeRefreshLayout;

    public static Fragment newInstance(Context context )
    {

        return new f_drink();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate( R.layout.f_drink, null);
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        drinkList = view.findViewById(R.id.drinkList);

        // Fills the list right away; onResume reloads it again, so edits made in form_drink show
        // up when the user returns.
        display_drink("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The drink id is read from the row's list_drink_id text view, which the adapter
                // fills from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_drink_id);
                String drk_id_selected = txt.getText().toString();

               Intent act_open_entry = new Intent(view.getContext(), form_drink.class);
                act_open_entry.putExtra("DrinkID", drk_id_selected.toString());

                startActivity(act_open_entry);
            }

        };

        drinkList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_drink = (ImageButton) view.findViewById(R.id.btn_drink_add);
        button_add_drink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent act_open_entry = new Intent(view.getContext(), form_drink.class);
                // An empty DrinkID is what separates the add path from a row tap, which passes
                // that row's drk_id.
                act_open_entry.putExtra("DrinkID", "");
                startActivity(act_open_entry);

            }
        });

        DrinkSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.drink_swipe_refresh_layout);
        DrinkSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // refresh_drink only stops the spinner and does not reload the list.
                        refresh_drink();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.drinkSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_drink("");
                // Returning false keeps the SearchView's default close behaviour after the list is
                // reset.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_drink(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes do not filter; only a submitted search calls display_drink with a
                // word.
                return false;
            }

        });


        return view;



    }

    @Override
    public void onResume() {
        super.onResume();
        display_drink("");
    }

    /**
     * Rebuilds the whole list for a search word; a query with no matches leaves the list empty.
     */
    public void display_drink(String search_word)
    {

        ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String,String> map = new HashMap<String, String>();
        Cursor c;

        // Any non-null word, including "", takes the filtered query; "" gives the pattern "%%",
        // which matches every row with a non-null name or code. The unfiltered query runs only for
        // null.
        if (search_word != null) //NOT NULL
        {
            c = posDB.rawQuery("SELECT drk_id,drk_code, drk_name, drk_price , drk_uom   FROM t_drink where (  drk_name like ? or drk_code like ?    )   ",
                    new String[] {"%"+search_word+"%", "%"+search_word+"%"});
        }
        else
        {
            c = posDB.rawQuery("SELECT drk_id,drk_code ,drk_name, drk_price , drk_uom   FROM t_drink ", null);
        }

        if (c != null && c.getCount() > 0 )
        {

            // Column indexes are looked up once before the loop rather than on every row.
            int drk_code_index = c.getColumnIndex("drk_code");
            int drk_name_index = c.getColumnIndex("drk_name");
            int drk_price_index = c.getColumnIndex("drk_price");
            int drk_uom_index = c.getColumnIndex("drk_uom");
            int drk_id_index = c.getColumnIndex("drk_id");

            c.moveToFirst();
            if (c != null )
            {
                do
                {

                    String drk_code = c.getString(drk_code_index);
                    String drk_name = c.getString(drk_name_index);
                    // The price is read as a float and turned into text, then parsed back below
                    // for formatting.
                    String drk_price = String.valueOf( c.getFloat(drk_price_index) );
                    String drk_uom = c.getString(drk_uom_index);
                    String drk_id = c.getString(drk_id_index);

                    map = new HashMap<String, String>();
                    map.put("code", drk_code);
                    map.put("name", drk_name);
                    // %.2f rounds to two decimals, so 3.5 shows as "3.50". String.format uses the
                    // default locale, so the decimal separator follows the device settings.
                    map.put("price", String.format("%.2f",Float.valueOf(drk_price)));
                    map.put("uom", drk_uom);
                    map.put("id", drk_id);
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        // Keys and view ids pair up by position: id, code, name, price and uom each go to the
        // matching list_drink_* view.
        SimpleAdapter drinkListAdapter = new SimpleAdapter(getActivity(),mylist,R.layout.row_drink,
                new String[] {"id","code","name","price","uom"}, new int[] {R.id.list_drink_id,R.id.list_drink_code,R.id.list_drink_name,R.id.list_drink_price,R.id.list_drink_uom});

       drinkList.setAdapter(drinkListAdapter);

    }

    private void refresh_drink()
    {

        // Only clears the refresh indicator; the list data is not touched here.
        if (DrinkSwipeRefreshLayout.isRefreshing())
        {
            DrinkSwipeRefreshLayout.setRefreshing(false);
        }

    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The isOpen check skips the close when the handle is already closed.
        if (posDB.isOpen()) { posDB.close(); }

    }
}
