/*
 * Shows products from the local pkopitiam_db SQLite database in one tab, as a list when the
 * category is "ALL" and as a photo grid otherwise. onCreateView opens the database, picks the
 * layout, reads the category's sort order and the grid settings, and wires the click, search,
 * refresh and add handlers. It then calls display_product, which builds a parameterised query and
 * binds the rows through a SimpleAdapter or the inner MySimpleAdapter. The fields
 * selected_category, posDB and category_item_sorting are shared by these steps, so onCreateView
 * must run before display_product, and onResume loads the rows again. Tapping a product or the add
 * button opens form_product with ProductID and CategoryCode extras.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class product_tab_content extends Fragment {

    /**
     * Opened in onCreateView and closed in onDestroyView or onDestroy. display_product queries it,
     * so display_product only works while the view exists.
     */
    SQLiteDatabase posDB;
    ListView productList;
    GridView productList_grid;
    /**
     * Holds either the literal "ALL", which selects the list layout and an unfiltered query, or a
     * code that is matched against t_category.cat_code and t_product.pdt_category_code.
     */
    String selected_category ="";
    SwipeRefreshLayout ProductSwipeRefreshLayout;

    Fragment this_parent_fragment;
    Activity this_parent_activity;

    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;
    /**
     * Holds 6 until onCreateView overwrites it from the t_setting row.
     */
    int set_grid_column_count;

    /**
     * An empty value, "CODE", "NAME" or "PRICE" picks the ORDER BY in display_product.
     * onCreateView resets it to empty before each load, so "ALL" always sorts by name.
     */
    String category_item_sorting = "";

    String pdt_id_selected;
    int this_qty;

    /**
     * A directory prefix ending in a slash, which MySimpleAdapter joins with "pdt_<id>.jpg".
     */
    String photo_path;

    Context this_context;

    /**
     * The system recreates the fragment through this constructor. onCreateView then takes
     * selected_category back from the saved state.
     */
    public product_tab_content() {
        // Required empty public constructor


        set_grid_column_count = 6;
    }

    /**
     * Stores the category whose products this tab shows. The grid keeps its default of 6 columns
     * until the settings row is read.
     */
    public product_tab_content(Context context,  String category) {
        this.selected_category = category;
        this.this_context = context;

        set_grid_column_count = 6;

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the category lets a fragment that the system rebuilds through the empty
        // constructor show the same tab.
        outState.putString("selected_category", selected_category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current value is the fallback, so a bundle without the key keeps whatever a
            // constructor set.
            selected_category = savedInstanceState.getString("selected_category", selected_category);
        }

        posDB = this.getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        View view;
        category_item_sorting = "";
        // The category decides the layout, and the view lookups below expect ids that exist only
        // in the matching layout. The swipe layout, search view and add button must exist in both
        // layouts.
        if (this.selected_category.equals("ALL")) {
            view = inflater.inflate(R.layout.tab_layout_product, null);
        } else {
            view = inflater.inflate(R.layout.tab_layout_product_grid, null);

            String select_sort = "select * from t_category  " +
                    "  where cat_code = ? ";
            Cursor cursor_category = posDB.rawQuery(select_sort, new String[]{this.selected_category});
            // If no category row matches, the sort value stays empty, which display_product treats
            // as name order.
            if (cursor_category != null && cursor_category.moveToFirst()) {
                int cat_sort_index = cursor_category.getColumnIndex("cat_item_sorting");
                 category_item_sorting = cursor_category.getString(cat_sort_index);
            }
            cursor_category.close();
        }


        photo_path = "/sdcard/" + "pkopitiam_photo/product/";


        String sql_select_setting = "select *  from t_setting ";
        Cursor cursor = posDB.rawQuery(sql_select_setting, null);

        // Only the first t_setting row is read. If the table is empty, the GST fields keep their
        // defaults and the grid keeps 6 columns.
        if ((cursor != null) && cursor.moveToFirst()) {
            int cur_set_gst = cursor.getColumnIndex("set_gst");
            set_gst = cursor.getString(cur_set_gst);

            int cur_set_gst_computation = cursor.getColumnIndex("set_gst_computation");
            set_gst_computation = cursor.getString(cur_set_gst_computation);

            int cur_set_gst_percentage = cursor.getColumnIndex("set_gst_percentage");
            set_gst_percentage = cursor.getFloat(cur_set_gst_percentage) + ((float) 0);

            int cur_set_grid_column_count = cursor.getColumnIndex("set_grid_column_count");
            // The stored value is raised by two, so a stored 4 gives a grid of 6 columns.
            set_grid_column_count = cursor.getInt(cur_set_grid_column_count) + 2;

        }
        cursor.close();

        if (this.selected_category.equals("ALL")) {

            productList = (ListView) view.findViewById(R.id.productList);


            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The product id comes from the row's list_pdt_id view, which the adapter
                    // fills from the "id" key, and not from the position or id arguments.
                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);

                    String pdt_id_selected = txt.getText().toString();


                    // process item
                    Intent act_open_entry = new Intent(view.getContext(), form_product.class);
                    act_open_entry.putExtra("ProductID", pdt_id_selected.toString());
                    act_open_entry.putExtra("CategoryCode", selected_category);
                    startActivity(act_open_entry);


                }
            };

            productList.setOnItemClickListener(itemClickListener);


        } else {

            productList_grid = (GridView) view.findViewById(R.id.productList_grid);
            productList_grid.setNumColumns(set_grid_column_count);

            AdapterView.OnItemClickListener itemClickListener_grid = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);

                    String pdt_id_selected = txt.getText().toString();


                    // process item
                    Intent act_open_entry = new Intent(view.getContext(), form_product.class);
                    act_open_entry.putExtra("ProductID", pdt_id_selected.toString());
                    act_open_entry.putExtra("CategoryCode", selected_category);
                    startActivity(act_open_entry);


                }
            };

            productList_grid.setOnItemClickListener(itemClickListener_grid);


        }


        // The first load needs productList or productList_grid to be set above, because
        // display_product binds to whichever one matches the category.
        display_product(selected_category, "");


        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        // The swipe handler only stops the spinner and does not query again. The rows are reloaded
        // only on resume, on search submit or on search close.
        ProductSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_product();
                    }
                }
        );


        SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {


                // Closing the search reloads with an empty word, which brings back the whole
                // category.
                display_product(selected_category, "");

                return false;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not filter the rows; only a submitted query does.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_product(selected_category, search_word);

                return false;
            }


        });


        ImageButton button_add_product = (ImageButton) view.findViewById(R.id.btn_product_add);
        button_add_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // process item
                Intent act_open_entry = new Intent(view.getContext(), form_product.class);


                // An empty ProductID is what tells form_product that the add button opened it
                // rather than a row tap.
                act_open_entry.putExtra("ProductID", "");
                act_open_entry.putExtra("CategoryCode", selected_category);

                startActivity(act_open_entry);


            }

        });


        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both destroy callbacks close the database, and the isOpen check stops the later call
        // from closing it a second time.
        if (posDB.isOpen()) {
            posDB.close();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here shows changes made in form_product once this tab is visible again.
        display_product(selected_category, "");
    }

    public void display_product(String category, String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // bound values for the "?" placeholders, in query order
        ArrayList<String> sql_args = new ArrayList<String>();

        // The condition pdt_id > 0 gives a base WHERE clause, so each optional filter can start
        // with "and".
        String sql = " SELECT * FROM t_product where pdt_id > 0  ";

        if (!category.equals("ALL")) {
            sql += " and  pdt_category_code =  ?  ";
            sql_args.add(category);
        }


        // The callers in this file pass "" rather than null, so this branch runs on every load. An
        // empty word makes each pattern '%' || '' || '%', which is '%%' and matches any row whose
        // name, code or barcode is not null.
        if (search_word != null) {
            sql += " and  ( " +
                    "  " +
                    "  pdt_name like '%' || ? || '%'  or " +
                    "pdt_code like '%' || ? || '%'  " +
                    "  or pdt_barcode like '%' || ? || '%'  " +
                    " " +
                    " )  ";
            // The three search values are added after the category value, which matches the order
            // of the ? marks in the SQL.
            sql_args.add(search_word);
            sql_args.add(search_word);
            sql_args.add(search_word);


        }


        // Any sorting value other than the four checked adds no ORDER BY, so the row order is left
        // to SQLite.
        if(category_item_sorting.equals(""))
        {
            sql += " order by pdt_name   ";
        }

        if(category_item_sorting.equals("CODE"))
        {
            sql += " order by pdt_code   ";
        }

        if(category_item_sorting.equals("NAME"))
        {
            sql += " order by pdt_name   ";
        }

        if(category_item_sorting.equals("PRICE"))
        {
            sql += " order by pdt_price   ";
        }


        Cursor c = posDB.rawQuery(sql, sql_args.toArray(new String[0]));

        if (c != null) {
            if (c.getCount() > 0) {


                int pdt_code_index = c.getColumnIndex("pdt_code");
                int pdt_name_index = c.getColumnIndex("pdt_name");
                int pdt_price_index = c.getColumnIndex("pdt_price");
                int pdt_uom_index = c.getColumnIndex("pdt_uom");
                int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
                int pdt_id_index = c.getColumnIndex("pdt_id");

                // The count check guarantees a first row, so the do-while reads at least one row.
                c.moveToFirst();
                if (c != null) {
                    // Loop through all Results
                    do {


                        String pdt_code = c.getString(pdt_code_index);
                        String pdt_name = c.getString(pdt_name_index);
                        String pdt_price = String.valueOf(c.getFloat(pdt_price_index));
                        String pdt_uom = c.getString(pdt_uom_index);
                        String pdt_barcode = c.getString(pdt_barcode_index);
                        String pdt_id = c.getString(pdt_id_index);


                        HashMap<String, String> map2 = new HashMap<String, String>();
                        map2.put("code", pdt_code);
                        map2.put("name", pdt_name);
                        // The price goes from float to text and back so it can be formatted to two
                        // decimals. For example, 3.5 becomes "3.5" and then "3.50".
                        map2.put("price", String.format("%.2f", Float.valueOf(pdt_price)));

                        map2.put("uom", pdt_uom);
                        map2.put("barcode", pdt_barcode);
                        map2.put("id", pdt_id);


                        mylist.add(map2);

                    } while (c.moveToNext());
                }


            }


        }

        c.close();


        // Both adapters use the same keys and view ids; only the row layout and the photo loading
        // differ.
        if (category.equals("ALL")) {


            SimpleAdapter productListAdapter = new SimpleAdapter(

                    getActivity(), mylist, R.layout.row_product, new String[]{

                    "id", "code", "name", "price", "uom", "barcode"

            }, new int[]{

                    R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom, R.id.list_pdt_barcode

            }

            );

            productList.setAdapter(productListAdapter);

        } else {

            MySimpleAdapter productListAdapter = new MySimpleAdapter(


                    getActivity(), mylist, R.layout.row_product_grid, new String[]{

                    "id", "code", "name", "price", "uom", "barcode"

            }, new int[]{

                    R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom, R.id.list_pdt_barcode

            }

            );




            productList_grid.setAdapter(productListAdapter);
        }



    }



    /**
     * This only clears the spinner that the swipe gesture started.
     */
    private void refresh_product()
    {
        if(ProductSwipeRefreshLayout.isRefreshing() == true)
        {
            ProductSwipeRefreshLayout.setRefreshing(false);
        }

    }


    /**
     * It is an inner, non-static class, so getView can read the fragment's photo_path.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the text first, so the id view already holds this row's id when
            // the photo path is built.
            View view = super.getView(position, convertView, parent);


            TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);

            ImageView photo_imageview = (ImageView) view.findViewById(R.id.image_view_product);

            photo_imageview.setDrawingCacheEnabled(true);
            // show the product photo only when its file exists on storage
            File file = new File(photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg");
            if (file.exists()) {
                Picasso.with(getContext()).load("file://" + photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg").resize(100, 100).centerCrop().into(photo_imageview);
            } else {
                // A recycled cell must not keep the previous product's photo.
                Picasso.with(getContext()).cancelRequest(photo_imageview);
                photo_imageview.setImageDrawable(null);
            }


            return view;
        }
    }
}
