/*
 * Lists the rows of t_instruction from the local pkopitiam_db database, ordered by name, and opens
 * form_instruction to edit an entry or add a new one. display_instruction queries the table,
 * copies each row's id, code and name into maps, and binds them to the row_instruction layout. It
 * runs when the view is built, on every resume, when the search box closes and when a search is
 * submitted. All of these share one database handle, which is opened in onCreateView and closed in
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_instruction extends android.support.v4.app.Fragment {

    public static Fragment newInstance(Context context) {
        return new f_instruction();
    }

    /**
     * Opened in onCreateView, so display_instruction must not run before the view is created;
     * closed in onDestroy if still open.
     */
    SQLiteDatabase posDB;

    ListView instructionList;
    SwipeRefreshLayout instructionSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_instruction, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        instructionList =  (ListView)view.findViewById(R.id.instructionList);

        display_instruction("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The id is read from the tapped row's list_instruction_id text, which the adapter
                // filled from ins_id, rather than from the position argument.
                TextView txt = (TextView) view.findViewById(R.id.list_instruction_id);
                String ins_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_instruction.class);
                // form_instruction gets the row's ins_id under instructionID; the add button sends
                // an empty instructionID instead, and that is what separates editing from adding.
                act_open_entry.putExtra("instructionID", ins_id_selected.toString());
                startActivity(act_open_entry);

            }
        };
        instructionList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_instruction = (ImageButton) view.findViewById(R.id.btn_instruction_add);
        button_add_instruction.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_instruction.class);
                act_open_entry.putExtra("instructionID", "");
                startActivity(act_open_entry);
            }
        });

        instructionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.instruction_swipe_refresh_layout);
        instructionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture only stops the spinner. The list is reloaded by onResume, by
                // closing the search box and by submitting a search.
                refresh_instruction();
            }
        });


        SearchView searchView = (SearchView) view.findViewById(R.id.instructionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_instruction("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String search_word) {

                display_instruction(search_word);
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

        // Reloading on resume shows entries saved in form_instruction after the user returns, and
        // it drops any earlier search filter.
        display_instruction("");
    }

    public void display_instruction(String search_word)
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;

        if (search_word!=null) {
            // The word is bound as a parameter and wrapped in %, so "ice" matches a name such as
            // "less ice". An empty word gives %%, which matches every row whose name or code is
            // not NULL.
            c = posDB.rawQuery("SELECT ins_id,ins_code, ins_name, ins_price , ins_uom  " +
                    " FROM t_instruction " +
                    "where (  ins_name like ? or ins_code like ?    )  order by ins_name  ",
                    new String[] {"%" + search_word + "%", "%" + search_word + "%"});
        } else {
            c = posDB.rawQuery("SELECT ins_id,ins_code ,ins_name, ins_price , ins_uom  " +
                    " FROM t_instruction order by ins_name ", null);
        }

        if (c != null) {
            // ins_price and ins_uom are fetched but never put in the map, so each row shows only
            // id, code and name. With zero rows an empty list is bound, which clears the view.
            if (c.getCount()>0) {
                int ins_code_index = c.getColumnIndex("ins_code");
                int ins_name_index = c.getColumnIndex("ins_name");

                int ins_id_index = c.getColumnIndex("ins_id");

                c.moveToFirst();

                if (c != null) {

                    do {
                        String ins_code = c.getString(ins_code_index);
                        String ins_name = c.getString(ins_name_index);
                        String ins_id = c.getString(ins_id_index);

                        map = new HashMap<String, String>();
                        map.put("code", ins_code);
                        map.put("name", ins_name);
                        map.put("id", ins_id);
                        mylist.add(map);

                    } while (c.moveToNext());

                }
            }
        }

        c.close();


        // The key array and the view id array pair by position: id goes to list_instruction_id,
        // code to list_instruction_code, and name to list_instruction_name.
        SimpleAdapter instructionListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_instruction,
                new String[] {"id","code","name"},
                new int[] {R.id.list_instruction_id,R.id.list_instruction_code,R.id.list_instruction_name});
        instructionList.setAdapter(instructionListAdapter);

    }

    public void onDestroy() {
        super.onDestroy();

        // The isOpen check avoids closing a handle that is already closed.
        if (posDB.isOpen()) {
            posDB.close();
        }

    }

    private void refresh_instruction()
    {

        // Clears the refresh indicator only while it is showing; no data is reloaded here.
        if (instructionSwipeRefreshLayout.isRefreshing()) {
            instructionSwipeRefreshLayout.setRefreshing(false);
        }

    }
}
