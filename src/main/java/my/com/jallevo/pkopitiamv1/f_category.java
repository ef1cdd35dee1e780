/*
 * Shows the category list from t_category and links to the screens that add, edit and sort
 * categories. display_category fills the list, with or without a search filter, and runs on
 * creation, on each resume, when a search is submitted and when the search box is closed. The
 * t_setting value set_use_big_data_server decides whether editing is allowed: when it is "YES" the
 * add button is hidden and row taps do nothing. New and existing categories both open
 * form_category, told apart by an empty or a filled CategoryID extra.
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

public class f_category extends Fragment
{
    SQLiteDatabase posDB;
    SwipeRefreshLayout CategorySwipeRefreshLayout; // SWIPE TO UPDATE

    ListView categoryList;
    /**
     * Stays empty when t_setting has no row, which counts as not "YES" and leaves editing on.
     */
    String big_data_server_setting = "";

    public static Fragment newInstance(Context context) {
        return new f_category();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.f_category, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        categoryList = (ListView) view.findViewById(R.id.categoryList);


        //INITIAL CATEGORY LIST
        display_category( "" );

        //=============================================Sort Button========================================
        ImageButton button_category_sort = (ImageButton) view.findViewById(R.id.btn_category_sort);
        button_category_sort.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view)
            {

                // The new order shows up on return because onResume reloads the list.
                Intent act_open_entry = new Intent(view.getContext(), category_sorting.class);
                startActivity(act_open_entry);
            }
        });
        //=================================NEW CATEGORY BUTTON=======================================
        ImageButton button_category_add = (ImageButton) view.findViewById(R.id.btn_category_add);
        button_category_add.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view)
            {

                Intent act_open_entry = new Intent(view.getContext(), form_category.class);
                // An empty CategoryID asks form_category for a new category.
                act_open_entry.putExtra("CategoryID", "");
                startActivity(act_open_entry);


            }
        });//OPEN NEW CATEGORY BUTTON END

//can add new only when big data setting is No
        Cursor cursor = null;
        cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            big_data_server_setting = cursor.getString(cursor.getColumnIndex("set_use_big_data_server"));
        }
        cursor.close();

        // The comparison is exact and case-sensitive, so only "YES" hides the add button.
        if( big_data_server_setting.equals("YES")   )
        {
            button_category_add.setVisibility(View.GONE);
        }



        //====================================================================================
        //                     CATEGORY CLICK, OPEN EDIT FORM
        //====================================================================================
        AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {

                if( big_data_server_setting.equals("YES")   )
                {

                //NOTHING TO DO
                }else {
                    // The id comes from the row's list_category_id view, which display_category
                    // binds to the "id" key.
                    TextView txt = (TextView) view.findViewById(R.id.list_category_id);
                    String cat_id_selected = txt.getText().toString();

//open the form_category with id selected
                    Intent act_open_entry = new Intent(view.getContext(), form_category.class);
                    act_open_entry.putExtra("CategoryID", cat_id_selected.toString());
                    startActivity(act_open_entry);
                }
            }
        }; //Click on ITEM END
        categoryList.setOnItemClickListener(itemClickListener);

        //SWIPE REFRESH
        CategorySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.category_swipe_refresh_layout);
        CategorySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_category();

                    }
                }
        );  //SWIPE REFRESH END





        //================================================================
        //========================= CATEGORY SEARCH ======================
        //================================================================
        SearchView searchView = (SearchView) view.findViewById(R.id.categorySearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search restores the full list; returning false keeps the
                // SearchView's own close handling.
                display_category( "" );

                return false;
            }
        }); //CLOSE SEARCH VIEW END

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                // Filtering happens only on submit; onQueryTextChange does nothing while the user
                // types.
                display_category( search_word );
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        }); //==========================================================================

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if( posDB.isOpen()  ) { posDB.close(); }

    } //onDestroyed



    @Override
    public void onResume() {
        super.onResume();

        //RELOAD THE LIST WHEN RETURNING TO THIS SCREEN
        display_category( "" );
    }

    /**
     * Any non-null word, even an empty one, goes through LIKE on name and code with % on both
     * sides, so "%" or "_" typed by the user act as wildcards; an empty word gives "%%", which
     * matches each row whose name or code is not null. Only a null word lists the table without a
     * filter. cat_sorting*1 sorts numerically, so "10" comes after "2".
     */
    public void display_category( String search_word )
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        Cursor c = null;

        if(search_word != null )
        {
            c = posDB.rawQuery("SELECT cat_id,cat_code, cat_name,  cat_sorting   FROM t_category where ( " +
                    " cat_name like ? or cat_code like ?    ) " +
                    " order by cat_sorting*1 ", new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }else{
            c = posDB.rawQuery("SELECT cat_id,cat_code, cat_name,  cat_sorting   FROM t_category order by cat_sorting*1  ",null);
        }


        // An empty result still sets an empty adapter, which clears rows left from an earlier
        // search.
        if (  c != null && c.getCount() > 0  ) {

            // Column indexes are looked up once, before the row loop.
            int cat_code_index = c.getColumnIndex("cat_code");
            int cat_name_index = c.getColumnIndex("cat_name");
            int cat_sorting_index = c.getColumnIndex("cat_sorting");
            int cat_id_index = c.getColumnIndex("cat_id");
            c.moveToFirst();


            if (c != null) {

                do {
                    String cat_code = c.getString(cat_code_index);
                    String cat_name = c.getString(cat_name_index);
                    String cat_sorting = c.getString(cat_sorting_index);
                    String cat_id = c.getString(cat_id_index);




                    map = new HashMap<String, String>();
                    map.put("code", cat_code);
                    map.put("name", cat_name);
                    map.put("sorting", cat_sorting);
                    map.put("id", cat_id);


                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }//if cursor c end
        c.close();

        // Keys and view ids pair by position, so the "id" key lands in list_category_id, which the
        // item click handler reads.
        SimpleAdapter categoryListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_category,
                new String[]{"id", "code", "name", "sorting" },
                new int[]{R.id.list_category_id, R.id.list_category_code, R.id.list_category_name, R.id.list_category_sorting }
        );
        //changing the category list to custom display, row category
        categoryList.setAdapter( categoryListAdapter );

    } //CATEGORY DISPLAY END



    //FUNCTION TO REFRESH
    private void refresh_category()
    {
        //STOP THE SWIPE REFRESH INDICATOR
        if (  CategorySwipeRefreshLayout.isRefreshing() ) {
            // Only the spinner is turned off; the list is not reloaded by a swipe.
            CategorySwipeRefreshLayout.setRefreshing(false);
        }

    } //REFRESH
}
