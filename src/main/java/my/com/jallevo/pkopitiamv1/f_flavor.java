/*
 * Lists flavors from the t_flavor table of pkopitiam_db in a ListView and opens form_flavor to
 * edit one or add a new one. display_flavor runs the query, builds one map per row and binds the
 * maps to row_flavor through a SimpleAdapter. It runs on creation, on every resume, on search
 * submit and when the search box closes, so edits made in the form show on return.
 * Swipe-to-refresh only stops the spinner and does not query again.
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
public class f_flavor extends Fragment  {
    /**
     * Opened in onCreateView and shared by every display_flavor call; closed in onDestroy.
     */
    SQLiteDatabase posDB;
    SwipeRefreshLayout FlavorSwipeRefreshLayout;
    ListView flavorList;

    public static Fragment newInstance(Context context) {
        return new f_flavor();
    }

    public View onCreateView(LayoutInflater Inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view =Inflater.inflate(R.layout.f_flavor,null);

        posDB  = getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE,null);

        flavorList = (ListView) view.findViewById(R.id.flavorList);
        // Empty search word becomes the pattern "%%", which lists every flavor with a non-null
        // name or code.
        display_flavor("");


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row's id is read back from the list_flavor_id view that the adapter filled
                // from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_flavor_id);
                String fav_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_flavor.class);

                act_open_entry.putExtra("FlavorID", fav_id_selected.toString() );

                startActivity(act_open_entry);

            }
        };

        flavorList.setOnItemClickListener(itemClickListener);

        ImageButton button_flavor_add = (ImageButton) view.findViewById(R.id.btn_flavor_add);
        //flavor add button
        button_flavor_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_flavor.class);

                // An empty FlavorID is what this fragment sends to form_flavor for a new entry, as
                // against an existing id for an edit.
                act_open_entry.putExtra("FlavorID", "" );
                startActivity(act_open_entry);

            }
        });

        // swipe


        FlavorSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.flavor_swipe_refresh_layout);
        FlavorSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh_flavor only clears the refreshing state; the list reloads on resume or
                // search.
                refresh_flavor();
            }
        });

        // search
        SearchView searchView = (SearchView)  view.findViewById(R.id.flavorSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_flavor("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Filtering happens only on submit; onQueryTextChange returns false without
                // querying, so typing alone leaves the list unchanged.
                display_flavor(search_word);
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
        display_flavor("");
    }

    /**
     * Non-null search_word filters by a substring match on name or code, with the word bound as a
     * parameter inside % wildcards; null lists all rows. The list is rebuilt and a new adapter set
     * on every call, so the previous contents are replaced, and no rows give an empty list.
     */
    public void display_flavor(String search_word) {

        ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String,String> map= new HashMap<String, String>();


        Cursor c;

        if ( search_word != null){
            c=posDB.rawQuery("SELECT fav_id,fav_code, fav_name, fav_price , fav_uom   FROM t_flavor where (  fav_name like ? or fav_code like ?    )   " ,new String[]{"%"+search_word+"%", "%"+search_word+"%"});
        }else{
            c=posDB.rawQuery("SELECT fav_id,fav_code, fav_name, fav_price , fav_uom   FROM t_flavor " ,null);

        }


        // do-while after moveToFirst needs at least one row, hence the count check first.
        if(c!=null  &&  c.getCount() >0 )
        {
            int fav_code_index=c.getColumnIndex("fav_code");
            int fav_name_index=c.getColumnIndex("fav_name");
            int fav_price_index=c.getColumnIndex("fav_price");
            int fav_uom_index=c.getColumnIndex("fav_uom");
            int fav_id_index=c.getColumnIndex("fav_id");


            c.moveToFirst();
            do {



                String fav_code=c.getString(fav_code_index);
                String fav_name=c.getString(fav_name_index);
                // Price is read as float and shown with two decimals, so a stored 3.5 displays as
                // "3.50".
                String fav_price=String.valueOf(c.getFloat(fav_price_index));
                String fav_uom=c.getString(fav_uom_index);
                String fav_id = c.getString(fav_id_index);

                map =new HashMap<String, String>();
                map.put("code",fav_code);
                map.put("name",fav_name);
                map.put("price", String.format("%.2f", Float.valueOf(fav_price)));
                map.put("uom",fav_uom);
                map.put("id",fav_id);
                mylist.add(map);

            } while (c.moveToNext());

        }
        c.close();
        // Key order in the from array must match the view ids in the to array: id to
        // list_flavor_id, code to list_flavor_code, and so on.
        SimpleAdapter flavorListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_flavor,
                new String[]{"id","code","name","price","uom" },
                new int[]{R.id.list_flavor_id,R.id.list_flavor_code,R.id.list_flavor_name,R.id.list_flavor_price,R.id.list_flavor_uom}
        );
        flavorList.setAdapter(flavorListAdapter);
    }

    /**
     * Called by the swipe listener; it only turns the spinner off.
     */
    private void refresh_flavor() {
        if (FlavorSwipeRefreshLayout.isRefreshing()) {
            FlavorSwipeRefreshLayout.setRefreshing(false);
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
