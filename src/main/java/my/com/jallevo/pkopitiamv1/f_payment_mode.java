/*
 * Lists the payment modes in t_payment_mode and opens form_payment_mode to edit one or add a new
 * one. onCreateView opens the database, loads the list and wires the row click, the add button,
 * the refresh gesture and the search box. display_payment is the routine that queries and rebuilds
 * the adapter, and onResume calls it again so changes made in the form show up. The database
 * handle is shared by these methods and closed in onDestroy.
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

public class f_payment_mode extends Fragment {

    SQLiteDatabase posDB;
    ListView payList;
    SwipeRefreshLayout paySwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        return new f_payment_mode();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_payment_mode, null);
        // Kept open for the fragment's life; onDestroy closes it.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        payList = (ListView)view.findViewById(R.id.payList);

        //Load payment when app starts
        display_payment("");

        //click payment item
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is read from the row's list_pay_id view, which the adapter fills from
                // pym_id.
                TextView txt = (TextView) view.findViewById(R.id.list_pay_id);
                String pay_id_selected  = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(),form_payment_mode.class);
                act_open_entry.putExtra("PayID", pay_id_selected.toString());
                startActivity(act_open_entry);
            }
        };

        payList.setOnItemClickListener(itemClickListener);


        ImageButton button_add_pay = (ImageButton)view.findViewById(R.id.btn_pay_add);
        button_add_pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent act_open_entry = new Intent(view.getContext(),form_payment_mode.class);
                // An empty PayID, unlike a row click, passes no existing mode id to the form.
                act_open_entry.putExtra("PayID", "");
                startActivity(act_open_entry);
            }
        });


        paySwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.pay_swipe_refresh_layout);
        paySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling down only clears the indicator through refresh_payment; no query
                        // is rerun.
                        refresh_payment();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.paySearch);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search returns to the list from the empty-word query.
                display_payment("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_payment(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        // Reloads with "" on every resume, so a submitted search filter is dropped after returning
        // from the form.
        display_payment("");
    }

    //list payment modes, filtered by the search word if given
    public  void display_payment(String search_word) {
        // The pattern %word% matches the word anywhere in pym_name or pym_code. An empty word
        // gives %%, which matches rows where either column is non-null, and only null selects the
        // unfiltered query.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;
        //if has search_word
        if(search_word!=null){
            String like_word = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT pym_id,pym_code, pym_name " +
                    " FROM t_payment_mode where (  pym_name like ?" +
                    " or pym_code like ?   " +
                    " )   ", new String[]{like_word, like_word});
        } else {
            c = posDB.rawQuery("SELECT pym_id,pym_code, pym_name FROM t_payment_mode  ", null);
        }

        if( c!=null  && c.getCount()>0 ){
            // Column indices are looked up once, before the loop, and reused for every row.
            int pym_code_index = c.getColumnIndex("pym_code");
            int pym_name_index = c.getColumnIndex("pym_name");
            int pym_id_index = c.getColumnIndex("pym_id");
            c.moveToFirst();
            if(c!=null){
                do{
                    String pay_code = c.getString(pym_code_index);
                    String pay_name = c.getString(pym_name_index);
                    String pay_id = c.getString(pym_id_index);
                    map = new HashMap<String, String>();
                    map.put("code", pay_code);
                    map.put("name", pay_name);
                    map.put("id", pay_id);
                    mylist.add(map);
                }while (c.moveToNext());
            }
        }
        c.close();
        // Keys map by position to row views, so id goes to list_pay_id, which the click handler
        // reads back.
        SimpleAdapter paymentModeListAdapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.row_payment_mode,
                new String[] { "id","code","name"},
                new int[] {R.id.list_pay_id, R.id.list_pay_code,R.id.list_pay_name });
        payList.setAdapter(paymentModeListAdapter);
    }


    //after manually Refresh payment
    private void refresh_payment(){
        // Clears the spinner only if it is showing.
        if(paySwipeRefreshLayout.isRefreshing()){
            paySwipeRefreshLayout.setRefreshing(false);
        }
    }


    public  void onDestroy(){
        super.onDestroy();
        if(posDB.isOpen()){
            posDB.close();
        }

    }
}
