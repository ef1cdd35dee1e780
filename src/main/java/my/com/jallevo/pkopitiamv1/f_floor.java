/*
 * Lists floors from t_floor in a ListView, each with a remark giving how many rows of t_table have
 * that floor's name in tbl_floor, and opens form_floor to edit or add one. display_floor runs the
 * floor query, runs a count query per floor, and binds the resulting maps to row_floor. It runs on
 * creation, on every resume, on search submit and when the search box closes. Swipe-to-refresh
 * only stops the spinner.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class f_floor extends Fragment  {
    /**
     * Opened in onCreateView, used by display_floor for both the floor list and the per-floor
     * counts, and closed in onDestroy.
     */
    SQLiteDatabase posDB;


    ListView floorList;

    SwipeRefreshLayout floorSwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        return new f_floor();
    }

    public View onCreateView(LayoutInflater Inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view =Inflater.inflate(R.layout.f_floor,null);

        posDB  = getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE,null);

        floorList = (ListView) view.findViewById(R.id.floorList);
        // Empty search word becomes "%%", matching every floor with a non-null name.
        display_floor("");


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The id comes from the list_floor_id view filled from the "id" key and is passed
                // to form_floor as floorID.
                TextView txt = (TextView) view.findViewById(R.id.list_floor_id);
                String floor_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_floor.class);

                act_open_entry.putExtra("floorID", floor_id_selected.toString() );

                startActivity(act_open_entry);

            }
        };

        floorList.setOnItemClickListener(itemClickListener);

        //floor add button
        ImageButton button_add_floor = (ImageButton) view.findViewById(R.id.btn_floor_add);
        button_add_floor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_floor.class);

                // Empty floorID is the add case, as opposed to the existing id sent on a row
                // click.
                act_open_entry.putExtra("floorID", "" );
                startActivity(act_open_entry);

            }
        });

        // swipe


        floorSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.floor_swipe_refresh_layout);
        floorSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_floor();
            }
        });

        // search
        SearchView searchView = (SearchView)  view.findViewById(R.id.floorSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_floor("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Only a submitted query filters; text changes are ignored.
                display_floor(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        return view;
    }

    //resume
    public void onResume() {
        super.onResume();
        display_floor("");
    }

    /**
     * Non-null search_word filters floors by a substring of flr_name, bound as a parameter; null
     * lists all. Each call builds a new list and adapter, replacing what was shown, and no rows
     * give an empty list.
     */
    public void display_floor(String search_word) {

        ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String,String> map= new HashMap<String, String>();


        Cursor c;

        if ( search_word != null){
            c=posDB.rawQuery("SELECT *  FROM t_floor where (  flr_name like ?  )   " ,new String[]{"%"+search_word+"%"});
        }else{
            c=posDB.rawQuery("SELECT *  FROM t_floor  " ,null);

        }


        if(c!=null  &&  c.getCount() >0 )
        {


            c.moveToFirst();
            do {

                map =new HashMap<String, String>();
                map.put("name",  c.getString(c.getColumnIndex("flr_name")));
                map.put("id" ,   c.getString(c.getColumnIndex("flr_id")));


                // count the tables assigned to this floor
                String remark = "";
                // Tables are matched by floor name, not by flr_id, so the count is of t_table rows
                // whose tbl_floor equals this floor's flr_name.
                Cursor cursor_count = posDB.rawQuery("select count(tbl_id) as total  from t_table " +
                        "    where tbl_floor = ? " ,new String[]{String.valueOf(c.getString(c.getColumnIndex("flr_name")))});
                if(cursor_count !=null && cursor_count.moveToFirst()) {
                    // A count of zero leaves the remark blank; a count of 3 gives "Total of 3
                    // table(s)".
                    if (cursor_count.getInt(cursor_count.getColumnIndex("total"))>0) {
                        remark = "Total of " + cursor_count.getString(cursor_count.getColumnIndex("total"))+" table(s)";
                    }
                }
                // The count cursor is closed per floor, since one is opened for every row of the
                // outer cursor.
                if (cursor_count != null) {
                    cursor_count.close();
                }
                map.put("remark",remark);

                mylist.add(map);

            } while (c.moveToNext());

        }
        c.close();
        // From keys and to ids pair by position: id, name and remark to their list_floor views.
        SimpleAdapter floorListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_floor,
                new String[]{"id","name","remark"},
                new int[]{R.id.list_floor_id,R.id.list_floor_name,R.id.list_floor_remark}
                );
        floorList.setAdapter(floorListAdapter);
    }

    /**
     * Runs on swipe and only clears the refreshing indicator.
     */
    private void refresh_floor() {
        if (floorSwipeRefreshLayout.isRefreshing()) {
            floorSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if(posDB.isOpen()){
            posDB.close();
        }


    }

}
