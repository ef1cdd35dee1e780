/*
 * Lists users from the t_user table in the main POS database and opens form_user to view or add
 * one. onCreateView opens the database, loads the list, and wires row clicks, the add button, the
 * refresh gesture and the search box. Search submit, closing the search and onResume all reload
 * through display_user. The database handle stays open until onDestroy.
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

public class f_user  extends Fragment
{
    SQLiteDatabase posDB;

    ListView userList;
    SwipeRefreshLayout userSwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        return new f_user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_user, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        userList = (ListView) view.findViewById(R.id.userList);

        // An empty string still takes the LIKE branch, whose %% pattern matches any user with a
        // non-null name or full name.
        display_user("");

        ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's list_user_id text is the usr_id bound by the adapter, passed on as
                // UserID.
                TextView txt = view.findViewById(R.id.list_user_id);
                String user_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), form_user.class);
                act_open_entry.putExtra("UserID",user_id_selected.toString());
                startActivity(act_open_entry);
            }

        };
        userList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_user = (ImageButton) view.findViewById(R.id.btn_user_add);

        button_add_user.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_user.class);
                // An empty UserID is sent in place of a row's id.
                act_open_entry.putExtra("UserID","");
                startActivity(act_open_entry);

            }
        });

        userSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.user_swipe_refresh_layout);
        userSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The gesture only stops the spinner; refresh_user does not reload the list.
                refresh_user();
            }
        });

        SearchView searchView = view.findViewById(R.id.userSearch);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clears the filter by reloading with an empty search word.
                display_user("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_user(search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Search runs only on submit.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume and drops any active filter, so all users show again after
        // returning from form_user.
        display_user("");
    }

    /**
     * Rebinds the list with users whose usr_name or usr_full_name contains search_word. Null lists
     * every user, while an empty string matches only rows where one of those columns is non-null.
     */
    public void display_user(String search_word){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;
        if(search_word != null) {
            c = posDB.rawQuery("SELECT usr_id,usr_name, usr_full_name  FROM t_user where (  usr_name like ? or usr_full_name like ?    )   "  ,
                    new String[]{"%" + search_word + "%", "%" + search_word + "%"});

        }else {
            c = posDB.rawQuery("SELECT usr_id,usr_name, usr_full_name FROM t_user  "  , null);
        }

        if (c != null && c.getCount()>0) {

            // Column positions are looked up once, before the loop, rather than for each row.
            final int usr_name_index = c.getColumnIndex("usr_name");
            final int usr_full_name_index = c.getColumnIndex("usr_full_name");
            final int usr_id_index = c.getColumnIndex("usr_id");

            c.moveToFirst();
            map = new HashMap<String, String>();
            if (c != null) {
                do {
                    String user_code = c.getString(usr_name_index);
                    String user_name = c.getString(usr_full_name_index);
                    String user_id  = c.getString(usr_id_index);

                    // Each row gets its own map so list entries do not share data.
                    map = new HashMap<String, String>();
                    map.put("username", user_code);
                    map.put("name", user_name);
                    map.put("id", user_id);

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        // Keys line up in order with the row views, so id fills list_user_id, which the click
        // listener reads.
        SimpleAdapter userListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_user,
                new String[]{"id", "username", "name"},
                new int[]{R.id.list_user_id, R.id.list_user_name, R.id.list_user_full_name});
        userList.setAdapter(userListAdapter);
    }

    private void refresh_user(){

        if (userSwipeRefreshLayout.isRefreshing()) {
            userSwipeRefreshLayout.setRefreshing(false); // No longer refreshing
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Closes the handle opened in onCreateView if it is still open.
        if(posDB.isOpen()) posDB.close();
    }
}
