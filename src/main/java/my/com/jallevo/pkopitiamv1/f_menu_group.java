/*
 * Lists the menu groups in t_menu_group from the local pkopitiam_db database, ordered by code, and
 * opens form_menugroup to edit a group or add a new one. Before wiring the list, onCreateView
 * reads set_use_big_data_server from t_setting. When that value is YES, the add button is hidden
 * and taps on rows are ignored, so the list becomes read-only. display_menugroup fills the list
 * when the view is built, on every resume, when the search box closes and when a search is
 * submitted. It uses a handle opened in onCreateView and closed in onDestroy.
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

public class f_menu_group extends android.support.v4.app.Fragment {

    public static Fragment newInstance(Context context) {
        return new f_menu_group();
    }

    /**
     * Opened in onCreateView and used both for the settings read and for every list query; closed
     * in onDestroy if still open.
     */
    SQLiteDatabase posDB;

    ListView menugroupList;
    SwipeRefreshLayout MenugroupSwipeRefreshLayout;

    /**
     * Holds set_use_big_data_server from t_setting. It starts empty, so when t_setting has no row
     * the screen behaves as it does for any value other than YES.
     */
    String big_data_server_setting ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_menu_group, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        menugroupList =  (ListView)view.findViewById(R.id.menugroupList);

        display_menugroup("");

        ImageButton button_menugroup_sort = (ImageButton) view.findViewById(R.id.btn_menugroup_sort);
        button_menugroup_sort.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {

            }
        });

        ImageButton button_menugroup_add = (ImageButton) view.findViewById(R.id.btn_menugroup_add);
        button_menugroup_add.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_menugroup.class);

                // An empty menugroupID tells form_menugroup to create a new group; a row tap sends
                // the row's mng_id instead.
                act_open_entry.putExtra("menugroupID", "");

                startActivity(act_open_entry);
            }
        });

        // Only the first row of t_setting is read, because the cursor is moved to the first row
        // and no further.
        String sql_setting = "select * from t_setting ";

        Cursor cursor = posDB.rawQuery(sql_setting, null);
        if (cursor != null && cursor.moveToFirst()) {
            big_data_server_setting = cursor.getString(cursor.getColumnIndex("set_use_big_data_server"));
        }
        cursor.close();

        // With YES, groups cannot be added from this screen. The tap listener below applies the
        // same test, so existing groups cannot be opened for editing either.
        if (big_data_server_setting.equals("YES")) {

            button_menugroup_add.setVisibility(View.GONE);
        }

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The setting was read once in onCreateView, so a change made elsewhere takes
                // effect only when this view is built again.
                if (!big_data_server_setting.equals("YES")) {
                    // The id comes from the row's list_menugroup_id text, which the adapter filled
                    // from mng_id, rather than from the position argument.
                    TextView txt = (TextView) view.findViewById(R.id.list_menugroup_id);
                    String mng_id_selected = txt.getText().toString();

                    Intent act_open_entry = new Intent(view.getContext(), form_menugroup.class);
                    act_open_entry.putExtra("menugroupID", mng_id_selected.toString());
                    startActivity(act_open_entry);
                }

            }
        };
        menugroupList.setOnItemClickListener(itemClickListener);

        MenugroupSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.menugroup_swipe_refresh_layout);
        MenugroupSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture only stops the spinner. The list is reloaded by onResume, by
                // closing the search box and by submitting a search.
                refresh_menugroup();
            }
        });


        SearchView searchView = (SearchView) view.findViewById(R.id.menugroupSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_menugroup("");

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String search_word) {

                display_menugroup(search_word);
                return false;
            }

            // Typing alone does not filter the list; it changes only when the query is submitted.
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

        return view;

    }

    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume shows groups saved in form_menugroup after the user returns, and it
        // drops any earlier search filter.
        display_menugroup("");
    }

    public void display_menugroup(String search_word)
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;

        if (search_word!=null) {
            // The word is bound as a parameter and wrapped in %, so "DR" matches a code such as
            // DR01 or any name containing DR. An empty word gives %%, which matches every row
            // whose name or code is not NULL.
            c = posDB.rawQuery("SELECT mng_id,mng_code, mng_name" +
                    "    FROM t_menu_group " +
                    " where (  mng_name like ? or mng_code like ?    )  order by mng_code ",
                    new String[] {"%" + search_word + "%", "%" + search_word + "%"});
        } else {

            c = posDB.rawQuery("SELECT mng_id,mng_code, mng_name" +
                    "    FROM t_menu_group order by mng_code  ", null);
        }

        if (c != null) {
            if (c.getCount()>0) {
                c.moveToFirst();

                if (c != null) {

                    do {
                        // Column indexes are looked up again for every row; the resulting maps use
                        // the same id, code and name keys as the adapter below.
                        String cat_code = c.getString(c.getColumnIndex("mng_code"));
                        String cat_name = c.getString(c.getColumnIndex("mng_name"));
                        String cat_id = c.getString(c.getColumnIndex("mng_id"));

                        map = new HashMap<String, String>();
                        map.put("code", cat_code);
                        map.put("name", cat_name);
                        map.put("id", cat_id);
                        mylist.add(map);

                    } while (c.moveToNext());

                }

            }
        }
        c.close();

        // The key array and the view id array pair by position: id goes to list_menugroup_id, code
        // to list_menugroup_code, and name to list_menugroup_name.
        SimpleAdapter menuGroupListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_menu_group,
                new String[] {"id","code","name"},
                new int[] {R.id.list_menugroup_id,R.id.list_menugroup_code,R.id.list_menugroup_name});
        menugroupList.setAdapter(menuGroupListAdapter);

    }

    private void refresh_menugroup()
    {

        // Clears the refresh indicator only while it is showing; no data is reloaded here.
        if (MenugroupSwipeRefreshLayout.isRefreshing()) {
            MenugroupSwipeRefreshLayout.setRefreshing(false);
        }

    }
}
