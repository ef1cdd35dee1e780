/*
 * Lists vouchers from the t_voucher table in the main POS database and opens form_voucher to view
 * or add one. Row clicks pass the row's vou_id, the add button passes an empty ID, and the search
 * box, its close action and onResume all reload through display_voucher. The refresh gesture only
 * stops its spinner. The database handle opened in onCreateView is closed in onDestroy.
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

public class f_voucher  extends Fragment
{
    SQLiteDatabase posDB;

    ListView ItemList;
    SwipeRefreshLayout SwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        return new f_voucher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_voucher, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        ItemList = (ListView) view.findViewById(R.id.ItemList);

        // Initial load with no filter.
        display_voucher("");

        ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list_id holds the vou_id bound by the adapter, which is sent as the ID extra.
                TextView txt = view.findViewById(R.id.list_id);
                String id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), form_voucher.class);
                act_open_entry.putExtra("ID",id_selected.toString());
                startActivity(act_open_entry);
            }

        };
        ItemList.setOnItemClickListener(itemClickListener);

        ImageButton button_add = (ImageButton) view.findViewById(R.id.btn_add);

        button_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_voucher.class);
                // An empty ID is sent in place of a row's id.
                act_open_entry.putExtra("ID","");
                startActivity(act_open_entry);

            }
        });

        SwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only stops the spinner; the list is not reloaded.
                refresh_voucher();
            }
        });

        SearchView searchView = view.findViewById(R.id.Search);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search lists every voucher again.
                display_voucher("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_voucher(search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering happens only on submit.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads unfiltered after returning from form_voucher, so an earlier search is dropped.
        display_voucher("");
    }

    /**
     * Rebinds the list with vouchers whose vou_code or vou_name contains search_word, or with all
     * vouchers when it is empty. search_word must be non-null because it is compared with equals;
     * every caller here passes a string.
     */
    public void display_voucher(String search_word){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;
        if(search_word.equals("")) {
            c = posDB.rawQuery("SELECT * FROM t_voucher  "  , null);

        }else {
            c = posDB.rawQuery("SELECT *  FROM t_voucher where (  vou_code like ? or vou_name like ?    )   "  ,
                    new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }
        if (c != null && c.getCount()>0) {

            c.moveToFirst();
            map = new HashMap<String, String>();
            if (c != null) {
                do {
                    // Column indexes are resolved by name for each row.
                    String vou_code = c.getString(c.getColumnIndex("vou_code"));
                    String vou_name = c.getString(c.getColumnIndex("vou_name"));
                    String vou_id  = c.getString(c.getColumnIndex("vou_id"));
                    // Each row gets its own map so entries stay separate.
                    map = new HashMap<String, String>();
                    map.put("code", vou_code);
                    map.put("name", vou_name);
                    map.put("id", vou_id);

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        // Keys match the row views in order, so id fills list_id, which the click listener reads
        // back.
        SimpleAdapter voucherListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_voucher,
                new String[]{"id", "code","name"},
                new int[]{R.id.list_id, R.id.list_code, R.id.list_name});
        ItemList.setAdapter(voucherListAdapter);
    }

    private void refresh_voucher(){

        if (SwipeRefreshLayout.isRefreshing()) {
            SwipeRefreshLayout.setRefreshing(false); // No longer refreshing
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Closes the handle opened in onCreateView if it is still open.
        if(posDB.isOpen()) posDB.close();
    }
}
