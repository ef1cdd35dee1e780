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
 * Lists active instructions from t_instruction, sorted by name, and opens
 * assign_instruction_product for the tapped one.
 */
public class f_assign_instruction extends Fragment
{
    SQLiteDatabase posDB;
    ListView instructionList;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    public f_assign_instruction()
    {
    }


    /**
     * No use is made of context; a new fragment without arguments comes back.
     */
    public static Fragment newInstance(Context context)
    {
        return new f_assign_instruction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // display_instruction uses posDB and instructionList, so both are assigned before it is
        // first called below.
        View view = inflater.inflate(R.layout.f_assign_instruction, null);

        // database init for main db
        // todo - check if got other way to call posDB without open or close database multiple times
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", getActivity().MODE_PRIVATE, null);

        // Locate the instruction ListView
        instructionList = (ListView) view.findViewById(R.id.instructionList);

        // Call method to display all instructions
        display_instruction("");

        // Capture ListView item click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Get the selected instruction id
                TextView txt = (TextView) view.findViewById(R.id.list_instruction_id);

                // The selected id is the text of list_instruction_id in the tapped row, filled
                // from the ins_id column; the position and id arguments are ignored.
                String ins_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), assign_instruction_product.class);
                // Passed on as a String extra under "ins_id".
                act_open_entry.putExtra("ins_id", ins_id_selected.toString());
                startActivity(act_open_entry);

            }
        };

        // Set action when ListView item clicked
        instructionList.setOnItemClickListener(itemClickListener);

        // SearchView
        SearchView searchView = (SearchView) view.findViewById(R.id.instructionSearch);

        // Set What to do when the search view is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Call method to display all ins
                display_instruction("");
                // Returning false keeps the default close handling after the full list is
                // restored.
                return false;
            }
        });

        // Set What to do when a search is submitted
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String search_word)
            {
                // Call method to display ins, filter only those that match
                display_instruction(search_word);
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // No filtering happens per keystroke; only a submit or a close changes the list.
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
                // Stops the indicator only; the shown list is not requeried.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }

        });


        return view;
    }// on create view

    /*
       *   Query and display ins_name based on search_word
       * */
    public void display_instruction(String search_word)
    {
        // Arraylist to hold all row data
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        new HashMap<String, String>();


        Cursor c;

        // compose sql query for all ins_name with some search words
        if (search_word != null)
        {
            // An empty search_word still uses this LIKE query; null alone selects the plain one.
            // The word is bound inside % on both sides, so "ice" matches any code or name
            // containing it, and % or _ typed in act as wildcards. Unlike drinks and flavors, both
            // queries sort by ins_name.
            c = posDB.rawQuery("SELECT * " +
                    " FROM t_instruction " +
                    "   where ( ins_code like ? or ins_name like ?    ) " +
                    "  and ins_status = 'ACTIVE' " +
                    "order by ins_name "
                    , new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }
        else
        {
            c = posDB.rawQuery("SELECT * FROM t_instruction " +
                    "   where ins_status ='ACTIVE' order by ins_name "
                    , null);
        }

        // Without this count check the do-while would read the first row of an empty cursor.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();

            if (c != null)
            {
                do
                {
                    // Create new hashmap
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Keys follow t_instruction column names, and getColumnIndex returns -1 for a
                    // name the table lacks. Only id, code and name are kept, with no price or
                    // unit.
                    map.put("ins_id", c.getString(c.getColumnIndex("ins_id")));
                    map.put("ins_code", c.getString(c.getColumnIndex("ins_code")));
                    map.put("ins_name", c.getString(c.getColumnIndex("ins_name")));

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        // Every value is already a String in mylist, so the cursor can be closed first. The three
        // adapter keys map by position onto the three view ids.
        c.close();

        // Map results to the list row layout
        final SimpleAdapter instructionListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_instruction_assign,
                new String[]{"ins_id", "ins_code", "ins_name"},
                new int[]{R.id.list_instruction_id, R.id.list_instruction_code, R.id.list_instruction_name});

        // Binds the Adapter to the instructionList
        instructionList.setAdapter(instructionListAdapter);

    }// end of display_instruction

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Close the database to release all the resources and locks
        if (posDB.isOpen())
        {
            // Releases the database handle opened in onCreateView.
            posDB.close();
        }
    }
}
