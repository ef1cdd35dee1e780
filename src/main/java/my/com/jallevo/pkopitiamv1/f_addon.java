/*
 * Lists add-ons from t_addon in pkopitiam_db, filters them by name or code, and opens form_addon
 * to edit one or to add a new one. display_addon runs the query and replaces the ListView adapter.
 * It runs when the view is built, on search submit, on search close and on every onResume, so
 * changes made in form_addon appear once the user comes back. The add-on id travels through a
 * hidden row field: display_addon binds it to list_addon_id and the click handler reads it back
 * into the AddonID extra. posDB is opened in onCreateView and closed in onDestroy.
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

public class f_addon extends Fragment {
    SQLiteDatabase posDB;
    ListView addonList;
    SwipeRefreshLayout AddonSwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        return new f_addon();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_addon, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        addonList = (ListView) view.findViewById(R.id.addonList);
        display_addon("");

        // handle short click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is read from the clicked row's view, not from the adapter data, so it
                // depends on row_addon binding the "id" key to list_addon_id.
                TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
                String add_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(),
                        form_addon.class);

                act_open_entry.putExtra("AddonID", add_id_selected.toString());

                startActivity(act_open_entry);

            }
        };

        addonList.setOnItemClickListener(itemClickListener);
        // ===== handle short click=== End


        //=============== Buttons=== start
        ImageButton button_add_addon = (ImageButton) view.findViewById(R.id.btn_addon_add);

        button_add_addon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the same form as a row click, but with an empty AddonID instead of a row's
                // id.
                Intent act_open_entry = new Intent(view.getContext(),
                        form_addon.class);

                //====EXTRA=== Start
                act_open_entry.putExtra("AddonID", ""); //it is only initiate
                //====EXTRA=== End

                startActivity(act_open_entry);


            }
        });

        AddonSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.addon_swipe_refresh_layout);
        // Pulling down only stops the spinner through refresh_addon and does not run the query
        // again, so the list changes only on resume or search.
        AddonSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Refresh Sheet Here
                refresh_addon();
            }
        });

        //======= Search START   //======= Search START

        SearchView searchView =
                (SearchView) view.findViewById(R.id.addonSearch);

        // Closing the search lists every add-on again; returning false lets SearchView run its
        // default close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {


                display_addon("");


                return false;
            }
        });


        // Filtering happens only on submit: onQueryTextChange does nothing and returns false, so
        // typing alone leaves the list unchanged.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {


                display_addon(search_word);


                // Returning false leaves the submit to SearchView's default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if (posDB.isOpen()) {
            posDB.close();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        display_addon("");

    }

    public void display_addon(String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;

        // The LIKE pattern is bound as a query argument, not joined into the SQL text; an empty
        // word gives "%%", which matches every row whose name or code is not null.
        if (search_word != null) {
            String like_word = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT add_id,add_code, add_name, add_price , add_uom   FROM t_addon " +
                    "where (  add_name like ? or add_code like ?    ) " +
                    " order by add_name  ", new String[]{like_word, like_word});
        } else {
            // Only a null word reaches this branch, which lists every row with no filter, ordered
            // by name.
            c = posDB.rawQuery("SELECT add_id,add_code ,add_name, add_price , add_uom   FROM t_addon " +
                    "order by add_name ", null);
        }


        // With no rows, mylist stays empty and the new adapter below clears any earlier results.
        if (c != null && c.getCount() > 0) {
            // Column indexes are looked up once, before the loop, and reused for every row.
            int add_code_index = c.getColumnIndex("add_code");
            int add_name_index = c.getColumnIndex("add_name");
            int add_price_index = c.getColumnIndex("add_price");
            int add_uom_index = c.getColumnIndex("add_uom");
            int add_id_index = c.getColumnIndex("add_id");
            c.moveToFirst();

            if (c != null) {
                do {
                    String add_code = c.getString(add_code_index);
                    String add_name = c.getString(add_name_index);
                    String add_price = String.valueOf(c.getFloat(add_price_index));
                    String add_uom = c.getString(add_uom_index);
                    String add_id = c.getString(add_id_index);

                    map = new HashMap<String, String>();
                    // add values
                    map.put("code", add_code);
                    map.put("name", add_name);
                    // The price goes from float to string and back to float so it can be formatted
                    // with two decimals, e.g. 1.5 becomes "1.50".
                    map.put("price", String.format("%.2f", Float.valueOf(add_price)));
                    map.put("uom", add_uom);
                    map.put("id", add_id);

                    // add to list
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        // close
        c.close();
        // end of reading list

        // feed into list item
        SimpleAdapter addonListAdapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.row_addon, new String[]{"id", "code", "name", "price", "uom"},
                new int[]{R.id.list_addon_id, R.id.list_addon_code, R.id.list_addon_name, R.id.list_addon_price, R.id.list_addon_uom});
        // Each call builds a new adapter that replaces the old one, so the list shows only the
        // rows from the latest query.
        addonList.setAdapter(addonListAdapter);

    }

    /**
     * Only clears the refresh indicator when it is showing; the data itself is left as it is.
     */
    private void refresh_addon() {

        if (AddonSwipeRefreshLayout.isRefreshing()) {
            AddonSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
