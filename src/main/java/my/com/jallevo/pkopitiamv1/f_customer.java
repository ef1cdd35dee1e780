/*
 * Shows the customers in t_customer from pkopitiam_db, optionally filtered by a substring of name
 * or code, and opens form_customer for a tapped customer or a blank new one. display_customer
 * rebuilds the list adapter and runs on create, on resume, on swipe refresh, on search submit and
 * on search close. The database handle opened in onCreateView is shared by these calls and closed
 * in onDestroy.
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Page Customer - customer list
public class f_customer extends Fragment {

    SwipeRefreshLayout CustomerSwipeRefreshLayout;

    ListView cusList;

    SQLiteDatabase posDB;

    String current_agency_code, current_full_name, current_user_name, current_ic_no, current_email;

    NodeList nodelist;


    //Page Customer - factory method
    public static Fragment newInstance(Context context) {
        return new f_customer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_customer, null);

        //Open database here, closed in onDestroy
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        current_agency_code = "";

        cusList = (ListView) view.findViewById(R.id.cusList);
        // An empty word still takes the LIKE branch; '%%' matches any non-null name or code, so
        // only rows where both are null are left out.
        display_customer("");



        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list_cus_id is filled from the "id" key in display_customer, so this yields the
                // cus_id of the tapped row.
                TextView txt = (TextView) view.findViewById(R.id.list_cus_id);

                String cus_id_selected = txt.getText().toString();



                Intent act_open_entry = new Intent(view.getContext(), form_customer.class);
                // form_customer receives the existing id here; the add button below passes an
                // empty string instead.
                act_open_entry.putExtra("CustomerID", cus_id_selected.toString());

                startActivity(act_open_entry);
            }
        };
        cusList.setOnItemClickListener(itemClickListener);


        //When click + button on top right
        ImageButton button_add_customer = (ImageButton) view.findViewById(R.id.btn_customer_add);
        button_add_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_customer.class);
                act_open_entry.putExtra("CustomerID", "");  //leave paramater blank if it is new entry

                startActivity(act_open_entry);
            }
        });


        //Swipe down to refresh
        CustomerSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.cus_swipe_refresh_layout);
        CustomerSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // refresh_customer reloads only while the layout reports a refresh in progress.
                refresh_customer();
            }
        });


        //Search customer
        SearchView searchView = (SearchView) view.findViewById(R.id.cusSearch);

        //When search view is closed
        searchView.setOnCloseListener( new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing the search goes back to the full list.
                display_customer("");
                return false;
            }
        });

        //When search is submitted
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_customer(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false without querying means only a submit filters the list.
                return false;
            }
        });

        return view;
    }

    //Refresh fragment when user come back from other page
    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs after the first onCreateView, and it reloads the list when returning
        // from form_customer so edits show up.
        display_customer("");

    }



    //Text value of the first element with the given tag
    private static String getNode(String sTag, Element eElement) {

        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null) {
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }








    //Page customer - display customer list
    public void display_customer(String search_word) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;

        //Search customer
        if (search_word != null) {
            // Wildcards go on both sides, so any name or code that contains the word matches; the
            // value is bound as a parameter for both placeholders.
            String like_word = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  FROM t_customer where (  cus_name like ? or cus_code like ?    )   ", new String[] {like_word, like_word});
            } else {
            c = posDB.rawQuery("SELECT cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  FROM t_customer  ", null);
        }


        if ((c != null) && (c.getCount() > 0)) {
            // Column positions are looked up once before the loop instead of for every row.
            int cus_code_index = c.getColumnIndex("cus_code");
            int cus_name_index = c.getColumnIndex("cus_name");
            int cus_address_billing_index = c.getColumnIndex("cus_address_billing");
            int cus_address_delivery_index = c.getColumnIndex("cus_address_delivery");
            int cus_id_index = c.getColumnIndex("cus_id");

            c.moveToFirst();

            if (c != null) {
                do {
                    String cus_code = c.getString(cus_code_index);
                    String cus_name = c.getString(cus_name_index);
                    // String.valueOf turns a NULL address into the text "null" in the row.
                    String cus_address_billing = String.valueOf(c.getString(cus_address_billing_index));
                    String cus_address_delivery = String.valueOf(c.getString(cus_address_delivery_index));
                    String cus_id = c.getString(cus_id_index);

                    map = new HashMap<String, String>();
                    map.put("code", cus_code);
                    map.put("name", cus_name);
                    map.put("address_billing", cus_address_billing);
                    map.put("address_delivery", cus_address_delivery);
                    map.put("id", cus_id);

                    mylist.add(map);


                } while (c.moveToNext());
            }
        }
        c.close();

        // Each call builds a new adapter from mylist that replaces the previous one, so an empty
        // result clears the list.
        final SimpleAdapter customerListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_customer,
                new String[] {"id", "code", "name", "address_billing","address_delivery" },
                new int[] {R.id.list_cus_id, R.id.list_cus_code,R.id.list_cus_name, R.id.list_cus_billing_address, R.id.list_cus_delivery_address }
        );

        cusList.setAdapter(customerListAdapter);
    }


    //Page customer - refresh customer
    private void refresh_customer() {

        // The spinner is stopped first, then the full list is reloaded without a search filter.
        if (CustomerSwipeRefreshLayout.isRefreshing()) {

            CustomerSwipeRefreshLayout.setRefreshing(false);
            display_customer("");
        }

    }



    //Close database when the fragment is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the handle only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
