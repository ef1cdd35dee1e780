/*
 * Lists rows of the t_discount table in the settings database and opens a form_discount screen to
 * view or add a discount. display_discount rebuilds the whole list from a fresh query each time it
 * runs: on view creation, on resume, when a search is submitted, and when the search view closes.
 * Tapping a row sends that row's dis_id to the form under the extra "ID"; the add button sends an
 * empty ID. The database handle is opened in onCreateView and closed in onDestroy.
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

public class f_discount extends Fragment {


    ListView ItemList;
    SQLiteDatabase posDB;

    SwipeRefreshLayout SwipeRefreshLayout;

    public static Fragment newInstance(Context context )
    {

        return new f_discount();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate( R.layout.f_discount, null);


        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        ItemList = view.findViewById(R.id.ItemList);

        // Fills the list right away; onResume also reloads it, so changes saved in form_discount
        // appear when the user returns.
        display_discount("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The id is read back from the row's list_id text view, which works because the
                // adapter binds the "id" key to that view.
                TextView txt = (TextView) view.findViewById(R.id.list_id);
                String id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_discount.class);
                act_open_entry.putExtra("ID", id_selected.toString());

                startActivity(act_open_entry);


            }

        };

        ItemList.setOnItemClickListener(itemClickListener);

        ImageButton button_add = (ImageButton) view.findViewById(R.id.btn_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent act_open_entry = new Intent(view.getContext(), form_discount.class);
                // An empty ID is what separates the add path from a row tap, which passes the
                // row's dis_id.
                act_open_entry.putExtra("ID", "");
                startActivity(act_open_entry);

            }
        });

        SwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // refresh_discount only stops the spinner; it does not re-query the table.
                        refresh_discount();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.Search);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_discount("");
                // Returning false keeps the SearchView's default close behaviour after the list is
                // reset to all rows.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_discount(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; the list changes only when a search is submitted.
                return false;
            }

        });



        return view;



    }

    @Override
    public void onResume() {
        super.onResume();
        display_discount("");
    }

    /**
     * Discards the previous adapter and builds a new one from the query result; an empty result
     * leaves the list empty.
     */
    public void display_discount(String search_word)
    {
        ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String,String> map = new HashMap<String, String>();

        Cursor c;

        // An empty word lists every row. Otherwise the word is bound as a parameter wrapped in %,
        // so "tea" becomes "%tea%" and matches any code or name containing it.
        if ( search_word.equals("") )
        {
            c = posDB.rawQuery("SELECT * FROM t_discount  ", null);
        }
        else
        {
            c = posDB.rawQuery("SELECT *  FROM t_discount where (  dis_code like ? or dis_name like ?    )   ",
                    new String[] {"%"+search_word+"%", "%"+search_word+"%"});
        }

        if (c != null && c.getCount() > 0 )
        {
            c.moveToFirst();
            if (c != null )
            {
                do
                {

                    String dis_code = c.getString(c.getColumnIndex("dis_code"));
                    String dis_name = c.getString(c.getColumnIndex("dis_name"));
                    String dis_id = c.getString(c.getColumnIndex("dis_id"));

                    map = new HashMap<String, String>();
                    map.put("code", dis_code);
                    map.put("name", dis_name);
                    map.put("id", dis_id);


                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        // The key array and the view-id array pair up by position: "id" goes to list_id, "code" to
        // list_code, and "name" to list_name.
        SimpleAdapter discountListAdapter = new SimpleAdapter(getActivity(),mylist,R.layout.row_discount,
                new String[] {"id","code","name"}, new int[] {R.id.list_id,R.id.list_code,R.id.list_name});

        ItemList.setAdapter(discountListAdapter);
    }

    private void refresh_discount()
    {

        // Only clears the refresh indicator; the data is reloaded by onResume or a search, not
        // here.
        if (SwipeRefreshLayout.isRefreshing())
        {
            SwipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The isOpen check skips the close if the handle is already closed.
        if (posDB.isOpen()) { posDB.close(); }

    }
}
