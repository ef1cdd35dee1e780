/*
 * Lists the rows of t_gst from the local pkopitiam_db database in a ListView and opens form_gst to
 * edit an entry or add a new one. display_gst queries the table, copies each row into a map keyed
 * id, code, name and percentage, and binds those maps to the row_gst layout. It runs when the view
 * is built, on every resume, when the search box closes and when a search is submitted. The
 * database handle is opened in onCreateView, shared by all these calls, and closed in onDestroy.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_gst extends android.support.v4.app.Fragment {

    public static Fragment newInstance(Context context) {
        return new f_gst();
    }

    /**
     * Opened in onCreateView, so display_gst must not run before the view is created; closed in
     * onDestroy if still open.
     */
    SQLiteDatabase posDB;

    ListView gstList;
    SwipeRefreshLayout GstSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_gst, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        gstList =  (ListView)view.findViewById(R.id.gstList);

        display_gst("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The id comes from the list_gst_id text of the tapped row, which the adapter
                // filled from the gst_id column, rather than from the position argument.
                TextView txt = (TextView) view.findViewById(R.id.list_gst_id);
                String gst_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_gst.class);
                // form_gst gets the row's gst_id under GstID; the add button sends an empty GstID
                // instead, and that is the only thing that separates editing from adding.
                act_open_entry.putExtra("GstID", gst_id_selected.toString());
                startActivity(act_open_entry);

            }
        };
        gstList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_gst = (ImageButton) view.findViewById(R.id.btn_gst_add);
        button_add_gst.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_gst.class);
                act_open_entry.putExtra("GstID", "");
                startActivity(act_open_entry);

            }
        });

        GstSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.gst_swipe_refresh_layout);
        GstSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture only stops the spinner. The list itself is reloaded by
                // onResume, by closing the search box and by submitting a search.
                refresh_gst();
            }
        });

        SearchView searchView = (SearchView) view.findViewById(R.id.gstSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_gst("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String search_word) {

                display_gst(search_word);
                return false;
            }

            // Typing alone does not filter the list; it changes only when the query is submitted.
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume shows entries saved in form_gst after the user returns from it, and
        // it drops any earlier search filter.
        display_gst("");
    }

    public void display_gst(String search_word)
    {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;
        if (search_word!=null) {
            // The word is bound as a parameter and wrapped in %, so "5" matches a code such as SR5
            // or any name containing 5. An empty word gives %%, which matches every row whose name
            // or code is not NULL.
            c = posDB.rawQuery("SELECT gst_id,gst_code, gst_name, gst_percentage  FROM t_gst " +
                    "where (  gst_name like ? or gst_code like ?    )   ",
                    new String[] {"%" + search_word + "%", "%" + search_word + "%"});

        } else {
            c = posDB.rawQuery("SELECT gst_id,gst_code, gst_name, gst_percentage  FROM t_gst  ", null);
        }

        if (c != null) {
            // With zero rows the loop is skipped and an empty list is bound, which clears the
            // view.
            if (c.getCount()>0) {
                int gst_code_index = c.getColumnIndex("gst_code");
                int gst_name_index = c.getColumnIndex("gst_name");
                int gst_percentage_index = c.getColumnIndex("gst_percentage");
                int gst_id_index = c.getColumnIndex("gst_id");

                c.moveToFirst();
                // Check if our result was valid.

                if (c != null) {

                    do {
                        String gst_code = c.getString(gst_code_index);
                        String gst_name = c.getString(gst_name_index);
                        // The percentage is read as a float and turned into text, so a stored 6
                        // shows as 6.0.
                        String gst_percentage = String.valueOf(c.getFloat(gst_percentage_index));
                        String gst_id = c.getString(gst_id_index);

                        map = new HashMap<String, String>();
                        map.put("code", gst_code);
                        map.put("name", gst_name);
                        map.put("percentage", gst_percentage);
                        map.put("id", gst_id);
                        mylist.add(map);

                    } while (c.moveToNext());

                }
            }
        }
        c.close();
        // The two arrays pair by position: id goes to list_gst_id, code to list_gst_code, and so
        // on. Reordering one array without the other puts values in the wrong views.
        SimpleAdapter gstListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_gst,
                new String[] {"id","code","name","percentage"},
                new int[] {R.id.list_gst_id,R.id.list_gst_code,R.id.list_gst_name,R.id.list_gst_percentage});
        gstList.setAdapter(gstListAdapter);

    }

    private void refresh_gst()
    {

        // Clears the refresh indicator only while it is showing.
        if (GstSwipeRefreshLayout.isRefreshing()) {

            GstSwipeRefreshLayout.setRefreshing(false);

        }

    }

    public void onDestroy() {
        super.onDestroy();

        // The isOpen check avoids closing a handle that is already closed.
        if (posDB.isOpen()) {
            posDB.close();
        }

    }
}
