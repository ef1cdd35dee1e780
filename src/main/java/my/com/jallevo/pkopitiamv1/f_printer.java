/*
 * Shows the printers stored in t_printer as a list that can be filtered by name or IP address, and
 * opens form_printer to edit a chosen printer or add a new one. display_printer runs the query and
 * replaces the list adapter. It is called when the view is created, on every resume, when a search
 * is submitted and when the search is closed. Row clicks pass the printer id read from the row,
 * while the add button passes an empty id. The settings database is opened when the view is
 * created and closed when the fragment is destroyed.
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

public class f_printer extends Fragment {

    ListView printerList;
    SQLiteDatabase posDB;
    SwipeRefreshLayout printerSwipeRefreshLayout;




    public static Fragment newInstance(Context context) {
        return new f_printer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.f_printer, null);




        posDB = this.getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE, null);


        printerList=(ListView)view.findViewById(R.id.printerList);
        display_printer("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //supply data to form_printer
                TextView txt=(TextView)view.findViewById(R.id.list_printer_id);
                // The id comes from the bound row's list_printer_id text, which display_printer
                // fills from the prt_id column.
                String printer_id_selected =txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(),form_printer.class);
                act_open_entry.putExtra("PrinterID",printer_id_selected.toString());
                startActivity(act_open_entry);


            }
        };


        printerList.setOnItemClickListener(itemClickListener);

        final ImageButton  button_add_printer = (ImageButton) view.findViewById(R.id.btn_printer_add) ;


        button_add_printer.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View view) {


                                                       Intent act_open_entry = new Intent(view.getContext(),form_printer.class);
                                                       // The add button sends an empty PrinterID, while row
                                                       // clicks send a stored id.
                                                       act_open_entry.putExtra("PrinterID","");
                                                       startActivity(act_open_entry);

                                                   }
                                               }
        );


        printerSwipeRefreshLayout=( SwipeRefreshLayout)view.findViewById(R.id.printer_swipe_refresh_layout);

        printerSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh only stops the spinner and does not reload; the list is reloaded
                        // by onResume and by the search listeners.
                        refresh_printer();
                    }
                }
        );




        SearchView searchView = (SearchView) view.findViewById(R.id.printerSearch);
        searchView.setOnCloseListener(
                new SearchView.OnCloseListener() {

                    @Override
                    public boolean onClose() {
                        // Closing the search reloads the unfiltered list, and returning false
                        // keeps SearchView's own clear-and-collapse behaviour.
                        display_printer("");
                        return false;
                    }
                }
        );

        searchView.setOnQueryTextListener(

                new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String search_word)
                    {
                        // Filtering runs only on submit; typing does not change the list until
                        // then.
                        display_printer(search_word);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        return false;
                    }
                }
        );




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that edits made in form_printer show when the user comes
        // back.
        display_printer("");
    }

    /**
     * An empty search word still takes the LIKE branch with the pattern "%%", which matches every
     * row whose name or IP is not null; only a null word takes the unfiltered query.
     */
    public void display_printer(String search_word)
    {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map=new HashMap<String, String>();


        int prt_name_index;
        int prt_code_index;
        int prt_ip_index;
        int prt_job_order_mode_index;
        int prt_job_order_text_size_index;
        int prt_id_index;

        String prt_name;
        String prt_code;
        String prt_ip;
        String prt_mode;
        String prt_size;
        String prt_id;



        Cursor c;

        if (search_word!=null)
        {
            // Example: "10.0" becomes "%10.0%" and matches any printer whose name or IP contains
            // that text.
            c=posDB.rawQuery("SELECT *  FROM t_printer where (  prt_name like ? or prt_ip like ?    )   " ,new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }
        else
        {
            c=posDB.rawQuery("SELECT * FROM t_printer  ",null);
        }

        if (c!=null && c.getCount()>0)
        {

            // Column indexes are looked up once per query rather than once per row.
            prt_name_index = c.getColumnIndex("prt_name");
            prt_code_index = c.getColumnIndex("prt_code");
            prt_ip_index = c.getColumnIndex("prt_ip");
            prt_job_order_mode_index = c.getColumnIndex("prt_job_order_mode");
            prt_job_order_text_size_index = c.getColumnIndex("prt_job_order_text_size");
            prt_id_index = c.getColumnIndex("prt_id");



            c.moveToFirst();

            if (c != null) {

                do {

                    prt_name = c.getString(prt_name_index);
                    prt_code = c.getString(prt_code_index);
                    prt_ip = c.getString(prt_ip_index);
                    prt_mode = c.getString(prt_job_order_mode_index);
                    prt_size = c.getString(prt_job_order_text_size_index);
                    prt_id = c.getString(prt_id_index);

                    // Each row gets a fresh map; reusing one would make every list entry point to
                    // the same map.
                    map=new HashMap<String, String>();

                    map.put("name",prt_name);
                    map.put("code",prt_code);
                    map.put("ip",prt_ip);
                    map.put("mode",prt_mode);
                    map.put("size",prt_size);
                    map.put("id",prt_id);

                    mylist.add(map);

                } while (c.moveToNext());
            }

        }

        c.close();

        // The id column is bound to list_printer_id so that the click listener can read it back.
        SimpleAdapter printerListAdapter=new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_printer,
                // Array of the table columns we will show
                new String[]{"id","name","code","ip","mode","size"},
                // Corresponding XML element IDs
                new int[]{R.id.list_printer_id,R.id.list_printer_name,R.id.list_printer_code,R.id.list_printer_ip_address,R.id.list_printer_mode,R.id.list_printer_text_size}
        );

        // Setting the adapter to the listView
        printerList.setAdapter(printerListAdapter);
    }


    private void refresh_printer()
    {

        // Turns the spinner off only when one is showing.
        if (printerSwipeRefreshLayout.isRefreshing())
        {
            printerSwipeRefreshLayout.setRefreshing(false);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the database only if it is still open.
        if(posDB.isOpen())
        {
            posDB.close();
        }

    }






}
