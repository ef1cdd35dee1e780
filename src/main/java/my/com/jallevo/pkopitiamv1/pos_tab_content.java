/*
 * Shows one tab of a point-of-sale product grid read from the local SQLite database
 * "pkopitiam_db", and turns taps on it into cart lines. onCreateView first loads settings from the
 * first t_setting row. It then either lists active categories that drill down into products, or,
 * in SWIPE mode, keeps the grid hidden until a background task has loaded this tab's category;
 * that task starts once the tab is visible or is among the first three. A product tap empties the
 * t_draft_select_* tables, then adds quantity 1 at once in quick mode, or opens a full-screen
 * dialog whose add-on and instruction rows record picks in those draft tables; a long press goes
 * to the dialog. insert_product_to_cart prices the line with discount, service charge and GST,
 * inserts or updates t_cart with its child rows, and then notifies the hosting f_pos fragment or
 * new_table_order activity.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields below are written from UI listeners, from the dialog's row adapters and from
 * LongOperation's worker thread alike. posDB is opened for each created view and closed with it;
 * every query in the class goes through it except LongOperation's, which uses its own handle.
 */
public class pos_tab_content extends Fragment {

    /**
     * Holds the last value passed to setUserVisibleHint. Together with this_tab_position it
     * decides whether init_swiped_in_content may start the SWIPE load.
     */
    private boolean m_iAmVisible = false;
    /**
     * Set to true just before LongOperation starts and never reset. This fragment object therefore
     * runs the SWIPE load at most once, even though init_swiped_in_content is called from
     * onCreateView and from every visibility change.
     */
    private boolean m_swipe_in_loaded_once = false;

    /**
     * insert_product_to_cart reaches this by casting the parent fragment to f_pos when
     * tab_called_from is "NEW_ORDER". It passes the added product's name after the cart has been
     * refreshed.
     */
    interface call_added_product {
        void inform_product_added(String name_product);
    }

    /**
     * Called through the same f_pos cast straight after a product is written to the cart, before
     * inform_product_added.
     */
    interface call_refresh_cart {
        void refresh_cart();
    }

    /**
     * Opened in onCreateView and closed in onDestroyView or onDestroy. Each of those closes first
     * checks isOpen, so whichever runs second finds the handle closed and skips it.
     */
    SQLiteDatabase posDB;
    /**
     * pdt_id_selected names the product last tapped. pop_product_selection and
     * insert_product_to_cart overwrite it, while the availability switch and CustomListener read
     * it at click time. selected_menu_group_code comes from set_menu_group and filters the
     * category list; an empty value lists every active category.
     */
    String pdt_id_selected, selected_menu_group_code;
    GridView GridView_product;
    LinearLayout LinearLayout_category_panel;
    TextView category_text;
    ImageButton ImageButton_category_back;
    /**
     * selected_category is this tab's category code, used by the SWIPE loaders.
     * category_item_sorting is overwritten by each product query from the category's
     * cat_item_sorting and chooses the ORDER BY. this_time_stamp is rebuilt before each cart
     * write.
     */
    String selected_category = "" , this_time_stamp = "" , category_item_sorting = "" ;
    ProgressBar progressBar_loading;

    /**
     * Static, so every instance of this fragment shares one adapter reference.
     * display_product_swipe and LongOperation_swipe each replace it.
     */
    private static CustomAdapter adapter;
    /**
     * DataModel rows for CustomAdapter. display_product_swipe and both tasks' onPreExecute replace
     * it with a new list.
     */
    ArrayList<DataModel> dataModels;

    /**
     * Settings copied from t_setting in onCreateView. The string flags are compared with "YES",
     * "ITEM" or "HEADER", and any other text counts as off. Percentages are plain numbers, e.g. 10
     * means ten percent.
     */
    String set_gst = "" , set_gst_computation = "";
    float set_gst_percentage = 0 , set_service_charge_percentage = 0;
    String set_service_charge_computation = "", set_service_charge_subjected_to_tax = "", set_service_charge_default_to_all_item = "";
    /**
     * "YES" makes MySimpleAdapter draw the product code at size 20 in black.
     */
    String set_use_big_product_code = "";


    /**
     * Calendar fields of the most recent cart timestamp, refilled before each cart write.
     */
    private int yr, mon, dy, hr, min, sec;

    /**
     * photo_path is the folder holding the pdt_<id>.jpg photos. set_quick_mode "YES" adds a
     * product on a single tap. set_order_category_mode "SWIPE" selects the one-category-per-tab
     * layout; any other value selects the category drill-down.
     */
    String photo_path , set_quick_mode = "" ,  set_order_category_mode = "" ;
    /**
     * Empty while the grid lists categories; otherwise it holds the code of the category whose
     * products are shown. The click handlers and MySimpleAdapter's photo loading both branch on
     * it.
     */
    String zoomed_in_category = "" ;
    /**
     * "NEW_ORDER" or "NEW_TABLE_ORDER" decides whom insert_product_to_cart notifies after a write;
     * any other value notifies no one.
     */
    String tab_called_from = "";
    /**
     * Tabs at positions 0, 1 and 2 start their SWIPE load as soon as their view exists, without
     * waiting to become visible.
     */
    int this_tab_position = 0;
    /**
     * The default of 6 is replaced by set_grid_column_count whenever t_setting has a row.
     */
    int set_grid_column_count = 6 ;

    /**
     * mylist is the grid's current row data, cleared and refilled by display_category and by
     * LongOperation on its worker thread. map is reassigned to a fresh HashMap for each row, so no
     * two rows share one map object.
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    Activity this_parent_activity;
    Fragment this_parent_fragment;
    ViewStub mViewStub ;

    /**
     * Context used for dialogs, inflaters and toasts. It is set by the four-argument constructor
     * or, when null, by onCreateView from the hosting activity.
     */
    Context this_context ;

    /**
     * Working count for the plus and minus buttons of every selection adapter. Each click reloads
     * it from its own row's text before changing it, so a count from one row does not carry into
     * another.
     */
    int this_qty ;


    /**
     * The framework re-creates fragments through this constructor. Category, caller and tab
     * position then come from the saved state, and the context from the activity.
     */
    public pos_tab_content() {
        // Required empty public constructor
    }

    /**
     * Fills the same three fields that onSaveInstanceState stores, plus the context. The context
     * is not saved; after re-creation it is rebuilt from the activity.
     */
    public pos_tab_content(Context context , String category , String call_from , int tab_position) {
        selected_category = category ;
        tab_called_from = call_from ;
        this_tab_position = tab_position ;
        this_context = context ;
    }

    /**
     * Builds the tab's view and wires its handlers. Settings must be read before any widget is
     * configured, because the column count, layout mode and flags all come from them. The SWIPE
     * load is requested last, after every view field it touches has been assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout parameters are not resolved
        // against a container here.
        View view = inflater.inflate(R.layout.tab_layout , null);
        // Saved values take precedence over those from the constructor; each default argument
        // keeps the current value when a key is missing.
        if (savedInstanceState != null) {
            selected_category = savedInstanceState.getString("selected_category", selected_category);
            tab_called_from = savedInstanceState.getString("tab_called_from", tab_called_from);
            this_tab_position = savedInstanceState.getInt("this_tab_position", this_tab_position);
        }
        if (this_context == null) {
            this_context = getActivity();
        }
        // Opened for each created view, so a view rebuilt after onDestroyView gets a fresh handle
        // rather than the closed one.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null) ;

        // Photos are found as photo_path + "pdt_" + product id + ".jpg"; for example, product id
        // 12 gives pdt_12.jpg in this folder.
        photo_path = "/sdcard/pkopitiam_photo/product/";

        //query settings
        Cursor cursor = posDB.rawQuery("select * from t_setting " , null);
        // Only the first t_setting row is read. With no row, every field keeps its initial value,
        // e.g. 6 columns and an empty mode, which selects the category layout.
        if (cursor != null && cursor.moveToFirst()) {
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
            set_quick_mode = cursor.getString(cursor.getColumnIndex("set_quick_mode"));
            set_order_category_mode = cursor.getString(cursor.getColumnIndex("set_order_category_mode"));
            set_grid_column_count = cursor.getInt(cursor.getColumnIndex("set_grid_column_count"));
            selected_menu_group_code = cursor.getString(cursor.getColumnIndex("set_menu_group"));
            set_use_big_product_code = cursor.getString(cursor.getColumnIndex("set_use_big_product_code"));

            set_service_charge_percentage = cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"));
            set_service_charge_computation = cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
            set_service_charge_subjected_to_tax = cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_service_charge_default_to_all_item = cursor.getString(cursor.getColumnIndex("set_service_charge_default_to_all_item"));

        }
        cursor.close();

        category_text = (TextView) view.findViewById(R.id.category_text);
        LinearLayout_category_panel = (LinearLayout) view.findViewById(R.id.category_panel);
        ImageButton_category_back = (ImageButton) view.findViewById(R.id.category_back_button);
        progressBar_loading = (ProgressBar) view.findViewById(R.id.progressbar_loading);


        // The grid serves both layouts: it holds category rows or product rows depending on mode
        // and zoom state.
        GridView_product = (GridView) view.findViewById(R.id.gridView_product);
        //set column
        GridView_product.setNumColumns(set_grid_column_count);

        // SWIPE mode hides the category header and shows the spinner. The grid stays hidden until
        // LongOperation binds the products in onPostExecute.
        if (set_order_category_mode.equals("SWIPE")) {
            mylist.clear();
            //disable category
            LinearLayout_category_panel.setVisibility(View.GONE);
            //show loading
            progressBar_loading.setVisibility(View.VISIBLE);
            //hide category view
            GridView_product.setVisibility(View.GONE);

        } else {
            // The category layout starts at the top level, with the back button hidden until a
            // category is opened.
            mylist.clear();
            //enable category
            LinearLayout_category_panel.setVisibility(View.VISIBLE);
            //disable category back button
            ImageButton_category_back.setVisibility(View.GONE);
            //hide loading
            progressBar_loading.setVisibility(View.GONE);
            //show category view
            GridView_product.setVisibility(View.VISIBLE);


            //show all category
            display_category();
        }


        // A long press on a product row goes to the detail dialog even when quick mode is on, so
        // it is the way to set quantity or extras for a product that a plain tap would add at
        // once. Returning true consumes the press, so the click listener does not also fire.
        GridView_product.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {


                if (set_order_category_mode.equals("SWIPE")) {
                    // The id is read from the row's list_pdt_id view, which the grid adapter fills
                    // from the "id" key.
                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                    // Emptying the four draft tables before the dialog opens makes its counters
                    // start at 0. It also keeps picks made for an earlier product out of this
                    // product's price.
                    pdt_id_selected = txt.getText().toString();

                    //delete all draft select
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    posDB.execSQL("delete from  t_draft_select_flavor ;");
                    posDB.execSQL("delete from  t_draft_select_drink ;");
                    posDB.execSQL("delete from  t_draft_select_instruction ;");

                    //prompt detail
                    pop_product_selection(pdt_id_selected);

                } else {
                    // At the category level a long press does nothing, but it still returns true
                    // below.
                    if (zoomed_in_category.equals("")) {

                    } else {
                        //remember selected product id
                        TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                        pdt_id_selected = txt.getText().toString();

                        //delete all draft select
                        posDB.execSQL("delete from  t_draft_select_addon ;");
                        posDB.execSQL("delete from  t_draft_select_flavor ;");
                        posDB.execSQL("delete from  t_draft_select_drink ;");
                        posDB.execSQL("delete from  t_draft_select_instruction ;");

                        //prompt detail
                        pop_product_selection(pdt_id_selected);
                    }
                }

                return true;
            }
        });

        // In SWIPE mode or inside a category, a tap acts on a product; at the category level it
        // opens that category instead.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (set_order_category_mode.equals("SWIPE")) {
                    //delete all draft select
                    posDB.execSQL("delete from  t_draft_select_addon ;");
                    posDB.execSQL("delete from  t_draft_select_flavor ;");
                    posDB.execSQL("delete from  t_draft_select_drink ;");
                    posDB.execSQL("delete from  t_draft_select_instruction ;");


                    //remember selected product id
                    TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                    // In quick mode the dialog is skipped. Quantity "1" is passed with "DECIDE",
                    // so insert_product_to_cart may merge into an existing cart line; the service
                    // charge flag follows set_service_charge_default_to_all_item, and no remark is
                    // passed.
                    pdt_id_selected = txt.getText().toString();


                    //if quick mode on , quick add with qty 1 , else prompt out to select
                    if (set_quick_mode.equals("YES")) {
                        //default service charge
                        if (set_service_charge_default_to_all_item.equals("YES")) {
                            //call insert product into cart
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "YES", "");
                        } else {
                            //do not default it
                            //call insert product into cart
                            insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "NO", "");
                        }
                    } else {
                        //prompt detail
                        pop_product_selection(pdt_id_selected);
                    }

                } else {

                    // Category rows carry the category code in list_pdt_code and its id in
                    // list_pdt_id, so the code is read from list_pdt_code here.
                    if (zoomed_in_category.equals("")) {

                        //remember selected text
                        TextView txt_cat_code = (TextView) view.findViewById(R.id.list_pdt_code);
                        // Set before display_product runs, so that MySimpleAdapter already sees a
                        // non-empty value and loads product photos for the new rows.
                        zoomed_in_category = txt_cat_code.getText().toString();


                        //display all product under selected category
                        display_product(zoomed_in_category);


                        //show back button
                        ImageButton_category_back.setVisibility(View.VISIBLE);


                    } else {

                        //delete all draft select
                        posDB.execSQL("delete from  t_draft_select_addon ;");
                        posDB.execSQL("delete from  t_draft_select_flavor ;");
                        posDB.execSQL("delete from  t_draft_select_drink ;");
                        posDB.execSQL("delete from  t_draft_select_instruction ;");


                        //remember selected product id
                        TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                        pdt_id_selected = txt.getText().toString();


                        //if quick mode on , quick add with qty 1 , else prompt out to select
                        if (set_quick_mode.equals("YES")) {
                            //default service charge
                            if (set_service_charge_default_to_all_item.equals("YES")) {
                                //call insert product into cart
                                insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "YES", "");
                            } else {
                                //do not default it
                                //call insert product into cart
                                insert_product_to_cart(pdt_id_selected, "1", "DECIDE", "NO", "");
                            }
                        } else {
                            //prompt detail
                            pop_product_selection(pdt_id_selected);
                        }
                    }

                }
            }
        };

        // display_product_swipe replaces this listener with one that only shows a Snackbar,
        // whenever it runs.
        GridView_product.setOnItemClickListener(itemClickListener);

        // Clearing zoomed_in_category sends later taps back to category selection. It also makes
        // MySimpleAdapter blank the photo views of the category rows.
        ImageButton_category_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomed_in_category = "" ;
                //disable back button
                ImageButton_category_back.setVisibility(View.GONE);
                //display all category
                display_category();
            }
        });

        //started loading for fragment that swipe in view.
        init_swiped_in_content();

        return view ;
    }

    //UI View And Hide event
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager may call this before onCreateView. set_order_category_mode is still empty
        // then, so init_swiped_in_content stops at its SWIPE check before touching any view.
        super.setUserVisibleHint(isVisibleToUser);
        m_iAmVisible = isVisibleToUser;

        // Only logs; the visibility itself is acted on in init_swiped_in_content below.
        if(m_iAmVisible){
            //fragment visible to user.
            Log.d("FragmentVisibility", "this " + selected_category + "fragment is now visible");
        }else{
            //fragment not visible to user.
            Log.d("FragmentVisibility", "this " + selected_category + "fragment is now invisible");

        }

        //started loading for fragment that swipe in view.
        init_swiped_in_content();

    }

    /**
     * Starts the SWIPE product load only when three conditions hold: the tab is visible or among
     * the first three, the mode is SWIPE, and no load has yet started on this fragment object. For
     * example, tab 4 returns early from the call in onCreateView and loads on its first
     * setUserVisibleHint(true).
     */
    public void init_swiped_in_content() {
        //load swiped in content
        Log.d("FragmentVisibility", "init0 " + selected_category + "fragment" );
        // The position check lets neighbouring tabs fill in ahead of time; later tabs wait for
        // their visibility callback.
        if (m_iAmVisible || this_tab_position < 3) {
           Log.d("FragmentVisibility", "init1 " + selected_category + "fragment" );

            if (set_order_category_mode.equals("SWIPE")) {
                Log.d("FragmentVisibility", "init2 " + selected_category + "fragment" );

                if (!m_swipe_in_loaded_once) {
                    Log.d("FragmentVisibility", "init3 " + selected_category + "fragment" );

                    //set loading animation
                    progressBar_loading.setVisibility(View.VISIBLE);
                    GridView_product.setVisibility(View.GONE);
                    // The flag is set before the task starts, so a further call arriving before
                    // onPostExecute does not start a second load.
                    m_swipe_in_loaded_once = true ;

                    // The thread-pool executor lets several tabs load in parallel instead of
                    // queueing on AsyncTask's default serial executor. An exception thrown while
                    // starting the task is caught and dropped, and the spinner stays shown.
                    try {
                        LongOperation task = new LongOperation();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch(Exception e) {

                    }
                }
           }

        }


    }

    /**
     * These keys match the ones read back in onCreateView. The context and the settings are not
     * saved; onCreateView rebuilds them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_category", selected_category);
        outState.putString("tab_called_from", tab_called_from);
        outState.putInt("this_tab_position", this_tab_position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Lists the active categories of the configured menu group as grid rows. Each call clears
     * mylist and builds a new MySimpleAdapter; onCreateView and the back button call it.
     */
    public void display_category() {
        // The heading is fixed text at this level; display_product replaces it with a category
        // name.
        category_text.setText("All Categories");

        //list current products
        mylist.clear();

        //detach adapter
        GridView_product.setAdapter(null);

        Cursor c ;

        // Ordering by cat_sorting*1 turns the value into a number, so "10" sorts after "9";
        // compared as text it would sort before.
        if (selected_menu_group_code.equals("")) {
            c = posDB.rawQuery("SELECT * FROM t_category " +
                  "   where cat_status = 'ACTIVE' " +
                  "    order by cat_sorting*1 ", null);
        } else {
            c = posDB.rawQuery("SELECT * FROM t_category " +
                    "   where cat_status = 'ACTIVE' " +
                    "    and cat_menu_group_code = ? " +
                    "   order by cat_sorting*1 ", new String[]{selected_menu_group_code});
        }

        int cat_code_index, cat_name_index, cat_id_index , cat_button_color_index;

            // An empty result leaves mylist empty, so the grid shows no rows; the loop runs only
            // when there is at least one row.
            if (c != null && c.getCount() > 0) {
            cat_code_index = c.getColumnIndex("cat_code");
            cat_name_index = c.getColumnIndex("cat_name");
            //get id also for flexible sorting feature
            cat_id_index = c.getColumnIndex("cat_id");
            cat_button_color_index = c.getColumnIndex("cat_button_color");
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String cat_code = c.getString(cat_code_index);
                    String cat_name = c.getString(cat_name_index);
                    String cat_id = c.getString(cat_id_index);
                    String cat_button_color = c.getString(cat_button_color_index);

                    map = new HashMap<String, String>();
                    map.put("code", cat_code);
                    map.put("name", cat_name);
                    map.put("id", cat_id);
                    map.put("button_color", cat_button_color);

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();


        // The category id goes into list_pdt_id and the code into list_pdt_code, which the click
        // listener reads back. button_color feeds the row background in MySimpleAdapter.
        MySimpleAdapter productListAdapter = new MySimpleAdapter(getActivity(), mylist, R.layout.row_product_category_grid,
                new String[]{"id", "code", "name", "button_color"},
                new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_color});



        GridView_product.setAdapter(productListAdapter);

    }

    /**
     * Shows the active products of one category in the grid and heads it with the category's name.
     * It is used when a category is opened in the drill-down layout.
     */
    public void display_product(String category) {
        //list current products
        mylist.clear();

        //detach adapter
        GridView_product.setAdapter(null);

        //get category info
        Cursor cursor_category = posDB.rawQuery("select * from t_category " +
                "   where cat_code = ? " , new String[]{category});
        // If the category code has no row, the heading and category_item_sorting keep their
        // previous values, so the last category's sort order applies.
        if (cursor_category != null && cursor_category.moveToFirst()) {
            category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));
            category_text.setText(cursor_category.getString(cursor_category.getColumnIndex("cat_name")));
        }
        cursor_category.close();

        // These locals shadow the fields of the same name. The field mylist is emptied above, but
        // the adapter below gets this fresh list.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        //get products
        String query =  " SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode , pdt_button_color " +
                " FROM t_product " +
                " where pdt_category_code = ? " +
                " and pdt_status = 'ACTIVE' " ;
        // An empty value or "NAME" sorts by name, "CODE" by code and "PRICE" by price. Any other
        // value adds no ORDER BY, leaving the order to SQLite.
        if (category_item_sorting.equals("")) {
            query = query + " order by pdt_name   ";
        }
        if (category_item_sorting.equals("CODE")) {
            query = query + " order by pdt_code   ";
        }
        if (category_item_sorting.equals("NAME")) {
            query = query + " order by pdt_name   ";
        }
        if (category_item_sorting.equals("PRICE")) {
            query = query + " order by pdt_price   ";
        }
        Cursor c = posDB.rawQuery(query , new String[]{category});

        int pdt_code_index, pdt_name_index, pdt_price_index , pdt_uom_index , pdt_barcode_index , pdt_id_index , pdt_button_color_index;

        if (c != null && c.getCount() > 0) {
            pdt_code_index = c.getColumnIndex("pdt_code");
            pdt_name_index = c.getColumnIndex("pdt_name");
            pdt_price_index = c.getColumnIndex("pdt_price");
            pdt_uom_index = c.getColumnIndex("pdt_uom");
            pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            pdt_id_index = c.getColumnIndex("pdt_id");
            pdt_button_color_index = c.getColumnIndex("pdt_button_color");
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    // The price text comes from a float, e.g. a stored 3.50 becomes "3.5".
                    String pdt_price = "" + c.getFloat(pdt_price_index);
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode = c.getString(pdt_barcode_index);
                    String pdt_id = c.getString(pdt_id_index);
                    String pdt_button_color = c.getString(pdt_button_color_index);


                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", pdt_price);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);
                    map.put("button_color", pdt_button_color);

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();


        // "id" fills list_pdt_id, which the click listeners read as the product id. "button_color"
        // fills list_color, which MySimpleAdapter turns into the row background.
        MySimpleAdapter productListAdapter = new MySimpleAdapter(getActivity(), mylist, R.layout.row_product_grid,
                new String[]{"id", "code", "name","price" , "uom","barcode","button_color"},
                new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price,
                        R.id.list_pdt_uom, R.id.list_pdt_barcode ,R.id.list_color});


        //display all product
        GridView_product.setAdapter(productListAdapter);

    }

    /**
     * Loads one category into DataModel rows on the calling thread, binds them through
     * CustomAdapter and then shows the grid. It also replaces the grid's item-click listener with
     * one that only shows a Snackbar with the product's name, id and code.
     */
    public void display_product_swipe(String category) {
        Log.d("NewViewHolder", "Started" );


        // A fresh list on each call, so an adapter built by an earlier call keeps its own rows.
        dataModels= new ArrayList<>();

        dataModels.clear();
        //list current products
        mylist.clear();

        //detach adapter
        GridView_product.setAdapter(null);

        //get category info
        Cursor cursor_category = posDB.rawQuery("select * from t_category " +
                "   where cat_code = ? " , new String[]{category});
        if (cursor_category != null && cursor_category.moveToFirst()) {
            category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));
            category_text.setText(cursor_category.getString(cursor_category.getColumnIndex("cat_name")));
        }
        cursor_category.close();

        Log.d("NewViewHolder", "Started2" );

        // These locals are never filled; the rows go into dataModels instead.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();


        //get products
        String query =  " SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode " +
                " FROM t_product " +
                " where pdt_category_code = ? " +
                " and pdt_status = 'ACTIVE' " ;
        if (category_item_sorting.equals("")) {
            query = query + " order by pdt_name   ";
        }
        if (category_item_sorting.equals("CODE")) {
            query = query + " order by pdt_code   ";
        }
        if (category_item_sorting.equals("NAME")) {
            query = query + " order by pdt_name   ";
        }
        if (category_item_sorting.equals("PRICE")) {
            query = query + " order by pdt_price   ";
        }
        Cursor c = posDB.rawQuery(query , new String[]{category});

        int pdt_code_index, pdt_name_index, pdt_price_index , pdt_uom_index , pdt_barcode_index , pdt_id_index ;

        if (c != null && c.getCount() > 0) {
            pdt_code_index = c.getColumnIndex("pdt_code");
            pdt_name_index = c.getColumnIndex("pdt_name");
            pdt_price_index = c.getColumnIndex("pdt_price");
            pdt_uom_index = c.getColumnIndex("pdt_uom");
            pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            pdt_id_index = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    String pdt_price = "" + c.getFloat(pdt_price_index);
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode = c.getString(pdt_barcode_index);
                    String pdt_id = c.getString(pdt_id_index);

                    Log.d("NewViewHolder", "Started3:" + pdt_id );

                    // Only id, code and name reach the model; price, unit and barcode are read but
                    // not kept.
                    dataModels.add(new DataModel( pdt_id, pdt_code, pdt_name ));


                } while (c.moveToNext());
            }
        }
        c.close();

        Log.d("NewViewHolder", "Started4:");
        // Assigned to the static field, which every instance of this fragment shares.
        adapter= new CustomAdapter(dataModels,getContext());

        GridView_product.setAdapter(adapter);

        Log.d("NewViewHolder", "Started5:");

        GridView_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes dataModels directly. That matches the grid's rows because
                // the adapter was built on this same list.
                DataModel dataModel= dataModels.get(position);

                Snackbar.make(view, dataModel.getName()+"\n"+dataModel.getID()+" "+dataModel.getCode(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
            }
        });

        //finish loading
        progressBar_loading.setVisibility(View.GONE);
        //show list
        GridView_product.setVisibility(View.VISIBLE);

    }

    /**
     * Opens the product dialog: name, price, photo, availability switch, quantity keypad, add-on
     * list and instruction list. Nothing is added here; CustomListener validates on Add and calls
     * insert_product_to_cart. Every caller empties the draft tables first, so the lists start at
     * zero.
     */
    public void pop_product_selection(String pdt_id)
    {
        pdt_id_selected = pdt_id ;


        //prompt enter quantity and remark.
        int product_decimal_quantity = 0 ;

        LayoutInflater li = LayoutInflater.from(this_context);
        final View promptView = li.inflate(R.layout.prompt_qty, null ,false);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this_context);
        alertDialogBuilder.setView(promptView);

        //set text on prompt_qty
        TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
        TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);
        final ImageView promptview_image_view = (ImageView) promptView.findViewById(R.id.imageView);
        final CheckBox promptview_service_charge = (CheckBox) promptView.findViewById(R.id.service_charge_check);
        Switch promptview_switch_product_availability = (Switch) promptView.findViewById(R.id.switch_product_availability);


        //set promptview_image_view photo
        File file = new File(photo_path + "pdt_" + pdt_id_selected + ".jpg");
        // The existence check keeps Picasso from being asked for a photo that is not there. The
        // image is scaled and cropped to 300 by 300 to bound memory.
        if (file.exists()) {
            //to resize or avoid memory out, use picasso
            Picasso.with(getContext()).load("file://" + photo_path + "pdt_" + pdt_id_selected + ".jpg").resize(300 , 300).centerCrop().into(promptview_image_view);
        }


        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id='" + pdt_id_selected + "' ", null);
        if (cursor_pdt_name != null && cursor_pdt_name.moveToFirst()) {
            promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
            // Two-decimal display, e.g. a stored 3.5 shows as 3.50.
            promptview_product_price.setText(String.format("%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));

            // The number of decimals the product allows in its quantity. It stays 0 when the
            // product row is missing, and 0 locks the quantity at 1 below.
            product_decimal_quantity = cursor_pdt_name.getInt(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity"));

            //check availability of product
            if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_availability")).equals("NO")) {
                // Only the exact text "NO" marks the product unavailable; any other value,
                // including "", counts as available.
                promptview_switch_product_availability.setChecked(false);
            } else {
                promptview_switch_product_availability.setChecked(true);
            }
        }
        cursor_pdt_name.close();

        // Attached after the initial setChecked, so showing the dialog writes nothing. Each toggle
        // writes t_product at once, whether Add or Close follows: "" for available and "NO" for
        // not.
        promptview_switch_product_availability.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //saved to database - available
                    posDB.execSQL("update   t_product " +
                            "  set  pdt_availability = ''  " +
                            "  where pdt_id = '" + pdt_id_selected + "' ;");
                } else {
                    //saved to database - not available
                    posDB.execSQL("update   t_product " +
                            "  set  pdt_availability = 'NO'  " +
                            "  where pdt_id = '" + pdt_id_selected + "' ;");

                }
            }
        });

        final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

        //check got service charge or not
        if (set_service_charge_percentage > 0) {
            // Runs only when the service charge percentage is above 0; with 0, the checkbox stays
            // as the layout defines it. With per-item computation the box is shown, pre-ticked
            // when set_service_charge_default_to_all_item is "YES". Other computations hide it,
            // but CustomListener still reads its checked state.
            if (set_service_charge_computation.equals("ITEM")) {
                //show checkbox
                promptview_service_charge.setVisibility(View.VISIBLE);
                //select it if default to all item is Y
                if (set_service_charge_default_to_all_item.equals("YES")) {
                    promptview_service_charge.setChecked(true);
                } else {
                    promptview_service_charge.setChecked(false);
                }
            } else {
                promptview_service_charge.setVisibility(View.GONE);
            }
        }

        // A product that allows decimals starts with a blank, focused quantity, so the amount must
        // be typed. Any other product is locked at "1".
        if (product_decimal_quantity > 0) {
            //set default empty so that user have to enter manually.
            input_qty.setText("");
            //enable quantity edit
            input_qty.setEnabled(true);
            //focus to quantity field
            input_qty.selectAll();
            input_qty.requestFocus();
        } else {
            //not require to enter quantity
            input_qty.setText("1");
            //disable quantity edit
            input_qty.setEnabled(false);

            //clear quantity focus
            input_qty.clearFocus();
        }

        // The digit buttons replace the whole quantity rather than append to it, e.g. pressing 2
        // then 3 leaves "3". button_cancel sets "0", which Add refuses.
        Button button_1 = (Button) promptView.findViewById(R.id.button_1);
        Button button_2 = (Button) promptView.findViewById(R.id.button_2);
        Button button_3 = (Button) promptView.findViewById(R.id.button_3);
        Button button_4 = (Button) promptView.findViewById(R.id.button_4);
        Button button_5 = (Button) promptView.findViewById(R.id.button_5);
        Button button_6 = (Button) promptView.findViewById(R.id.button_6);
        Button button_7 = (Button) promptView.findViewById(R.id.button_7);
        Button button_8 = (Button) promptView.findViewById(R.id.button_8);
        Button button_9 = (Button) promptView.findViewById(R.id.button_9);
        Button button_plus_10 = (Button) promptView.findViewById(R.id.button_plus_10);
        Button button_plus_100 = (Button) promptView.findViewById(R.id.button_plus_100);
        Button button_cancel = (Button) promptView.findViewById(R.id.button_cancel);

        //attach listener to button
        button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("1");
            }
        });

        button_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("2");
            }
        });

        button_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("3");
            }
        });

        button_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("4");
            }
        });

        button_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("5");
            }
        });

        button_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("6");
            }
        });

        button_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("7");
            }
        });

        button_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("8");
            }
        });

        button_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("9");
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_qty.setText("0");
            }
        });

        // Adds to the current number, with empty counting as 0, e.g. 5 becomes 15.
        button_plus_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_value = input_qty.getText().toString();
                if (current_value.equals("")) {
                    current_value = "0";
                }
                BigDecimal current_value_num = new BigDecimal(current_value);
                current_value_num = current_value_num.add(BigDecimal.valueOf(10));

                input_qty.setText(current_value_num.toPlainString());
            }
        });

        // Works like the plus 10 button, adding 100. BigDecimal keeps typed decimals exact, e.g.
        // 1.25 becomes 101.25.
        button_plus_100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_value = input_qty.getText().toString();
                if (current_value.equals("")) {
                    current_value = "0";
                }
                BigDecimal current_value_num = new BigDecimal(current_value);
                current_value_num = current_value_num.add(BigDecimal.valueOf(100));

                input_qty.setText(current_value_num.toPlainString());
            }
        });

        HashMap<String, String> map = new HashMap<String, String>();

        // Each t_addon_assignment row for this product names an add-on. Only ACTIVE add-ons are
        // listed; a missing or inactive one is skipped.
        ListView AddonList = (ListView) promptView.findViewById(R.id.listView_addon);
        ArrayList<HashMap<String, String>> mylist_addon = new ArrayList<HashMap<String, String>>();


        //list available addon
        Cursor c_assign1 = posDB.rawQuery("select * from t_addon_assignment " +
               "   where asg_product_id = '" + pdt_id_selected + "' ", null);
        if (c_assign1 != null && c_assign1.getCount() > 0) {
            c_assign1.moveToFirst();
            if (c_assign1 != null) {
                do {
                    //get info
                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon " +
                         "   where add_id = '" + c_assign1.getString(c_assign1.getColumnIndex("asg_addon_id")) + "' " +
                            "  and add_status ='ACTIVE' " , null);
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {

                        String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));
                        String add_price = cursor_addon.getString(cursor_addon.getColumnIndex("add_price"));

                        map = new HashMap<String, String>();
                        map.put("id", add_id);
                        map.put("name", add_name);
                        map.put("code", add_code);
                        map.put("price", add_price);
                        mylist_addon.add(map);
                    }
                    cursor_addon.close();

                } while (c_assign1.moveToNext());
            }
        }
        c_assign1.close();

        // The count shown on each row comes from t_draft_select_addon in
        // MyAddonSelectionAdapter.getView, not from these maps.
        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(this_context, mylist_addon, R.layout.row_addon_selection,
                new String[]{"id", "name", "price"},
                new int[]{R.id.list_addon_id, R.id.list_addon_name, R.id.list_addon_price});

        AddonList.setAdapter(addonListAdapter);


        //instruction selection
        ListView InstructionList = (ListView) promptView.findViewById(R.id.listView_instruction);
        ArrayList<HashMap<String, String>> mylist_instruction = new ArrayList<HashMap<String, String>>();

        // Instructions follow the add-on pattern: the product's assignment rows are read, and each
        // instruction is shown only when it is ACTIVE.
        Cursor c_assign4 = posDB.rawQuery("select * from t_instruction_assignment " +
                "   where asgi_product_id = '" + pdt_id_selected + "' ", null);
        if (c_assign4 != null && c_assign4.getCount() > 0) {
            c_assign4.moveToFirst();
            if (c_assign4 != null) {
                do {
                    //get info
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction " +
                            "    where ins_id = '" + c_assign4.getString(c_assign4.getColumnIndex("asgi_instruction_id")) + "' " +
                            "  and ins_status ='ACTIVE' " , null);
                    if (cursor_instruction != null && cursor_instruction.moveToFirst()) {

                        String ins_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id"));
                        String ins_name = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name"));
                        String ins_code = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code"));


                        map = new HashMap<String, String>();
                        map.put("id", ins_id);
                        map.put("name", ins_name);
                        map.put("code", ins_code);
                        mylist_instruction.add(map);
                    }
                    cursor_instruction.close();

                } while (c_assign4.moveToNext());
            }
        }
        c_assign4.close();

        // MyInstructionSelectionAdapter lets each instruction reach at most 1.
        MyInstructionSelectionAdapter instructionListAdapter = new MyInstructionSelectionAdapter(this_context, mylist_instruction, R.layout.row_instruction_selection,
                new String[]{"id", "name"},
                new int[]{R.id.list_instruction_id, R.id.list_instruction_name});

        InstructionList.setAdapter(instructionListAdapter);


        // With cancelling disabled, the back key and taps outside do nothing; only Close or an
        // accepted Add ends the dialog.
        alertDialogBuilder
                .setCancelable(false);


        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the quantity EditText inside the AlertDialog raise the soft
        // keyboard, and the keyboard is asked to appear with the dialog.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertD.show();
        // For products locked at quantity 1, the keyboard is hidden again once the dialog is up.
        if (product_decimal_quantity <= 0) {
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }


        //make the dialog fill the screen
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Width and height are set to MATCH_PARENT on a copy of the window attributes after show,
        // so the dialog covers the screen.
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;


        window.setAttributes(lp);


        // Add and Close share one CustomListener type, which tells them apart by view id.
        Button button_add = (Button) promptView.findViewById(R.id.button_add);
        button_add.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));


    }

    /**
     * Handles the dialog's Add and Close buttons. It keeps the dialog and its view so that the
     * quantity, remark and checkbox are read when the button is pressed, not when the dialog is
     * built.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog , View promptView ) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.button_add:
                        CheckBox promptview_service_charge = (CheckBox) promptView.findViewById(R.id.service_charge_check);
                        EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

                        //user input remark
                        EditText input_remark = (EditText) promptView.findViewById(R.id.product_remark);
                        String user_input_remark;
                        // Quote characters in the remark become backticks, e.g. don't becomes
                        // don`t and a double quote becomes two backticks.
                        user_input_remark = input_remark.getText().toString().replace("'", "`").replace("\"", "``");


                        //make sure quantity not empty or zero
                        if (input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0")) {
                            Toast toast = Toast.makeText(this_context, "Quantity not specify", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        } else {
                            // Reached for any quantity text other than exactly "" or "0"; the
                            // checks below may still raise this flag.
                            boolean field_error_found = false;


                            //validate decimal or integer quantity only
                            //number of decimal
                            String text = "" + input_qty.getText().toString();
                            // The decimal count is the number of characters after the first dot,
                            // e.g. "2.50" has its dot at index 1, so 4 - 1 - 1 = 2 places. Text
                            // without a dot has 0 places.
                            int integerPlaces = text.indexOf('.');
                            int decimalPlaces;
                            if (integerPlaces >= 0) {
                                decimalPlaces = text.length() - integerPlaces - 1;

                                //if got only decimal number without intrger , add 0 in front
                                if (integerPlaces <= 0) {
                                    // A leading dot is padded in the field, e.g. ".5" becomes
                                    // "0.5", and Add later reads the padded text. The count above
                                    // used the unpadded text, which has the same number of places.
                                    input_qty.setText("0" + text);
                                }
                            } else {
                                decimalPlaces = 0;
                            }

                            //based on product deimnal places allowed
                            Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = '" + pdt_id_selected + "' ", null);
                            // The product is read again here because the availability switch may
                            // have changed it while the dialog was open. pdt_decimal_quantity "0"
                            // to "3" sets the most decimals allowed; any other value skips the
                            // decimal check.
                            if (cursor_pdt != null && cursor_pdt.moveToFirst()) {
                                //validate quantity
                                if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                                    //no decimal allowed at all
                                    if (decimalPlaces > 0) {
                                        Toast toast = Toast.makeText(this_context, "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                        field_error_found = true;
                                    }
                                } else {
                                    // Example: with "1", quantity 1.5 passes and 1.25, which has 2
                                    // places, is refused.
                                    if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                                        //one decimal only
                                        if (decimalPlaces > 1) {
                                            Toast toast = Toast.makeText(this_context, "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 10);
                                            toast.show();
                                            field_error_found = true;
                                        }
                                    } else {
                                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                                            //two decimal only
                                            if (decimalPlaces > 2) {
                                                Toast toast = Toast.makeText(this_context, "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 10);
                                                toast.show();
                                                field_error_found = true;
                                            }
                                        } else {
                                            if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                                                //three decimal only
                                                if (decimalPlaces > 3) {
                                                    Toast toast = Toast.makeText(this_context, "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 10);
                                                    toast.show();
                                                    field_error_found = true;
                                                }
                                            }


                                        }
                                    }
                                }

                                //check availability of product
                                if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_availability")).equals("NO")) {
                                    // Switching availability off inside this dialog therefore
                                    // blocks Add until it is switched back on.
                                    Toast toast = Toast.makeText(this_context, "Product marked as Not Available", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 10);
                                    toast.show();
                                    field_error_found = true;
                                }

                            }
                            cursor_pdt.close();
                            // The dialog stays open after any error so the quantity can be
                            // corrected; each failed rule shows its own toast.
                            if (!field_error_found) {
                                dialog.dismiss();

                                // "NEW" makes a separate cart line even when the product is
                                // already in the cart. The service charge flag comes from the
                                // checkbox.
                                if (promptview_service_charge.isChecked()) {
                                    //call function to insert product
                                    insert_product_to_cart(pdt_id_selected, input_qty.getText().toString() , "NEW" , "YES" , user_input_remark);
                                } else {
                                    //call insert product into cart
                                    insert_product_to_cart(pdt_id_selected, input_qty.getText().toString() , "NEW" , "NO" , user_input_remark);
                                }
                            }

                        }

                        break;
                    // Close leaves the draft tables as they are; the next product tap empties
                    // them.
                    case R.id.button_close:
                        dialog.cancel();
                        break;
                }

        }
    }

    /**
     * Adds a product to the cart. With "NEW", a line is inserted and priced from t_product and the
     * draft tables. "DECIDE" switches to updating when the product's quick mode method is
     * ADD_TO_QUANTITY and the cart already holds it; input_qty is then added to that line and the
     * line is repriced. input_qty must parse as a number. An unknown product id does nothing.
     */
    public void insert_product_to_cart(String pdt_id, String input_qty, String entry_mode , String service_charge_checkbox_status , String input_remark) {
        //include normal add from product prompt or quick add product

        pdt_id_selected = pdt_id ;

        //get product info
        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = '" + pdt_id_selected + "' ", null);
        // An unavailable product only gets a toast. Quick add reaches this without the dialog, so
        // availability is checked here as well.
        if (cursor != null && cursor.moveToFirst()) {
            //check if available
            if (cursor.getString(cursor.getColumnIndex("pdt_availability")).equals("NO")) {
                Toast toast = Toast.makeText(this_context, "Product marked as Not Available", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            } else {
                // A new line is the default; only the DECIDE check below can switch it to an
                // update.
                String add_method = "NEW";
                //if called from normal product add, then add using new , else it may using update
                if (entry_mode.equals("DECIDE")) {

                    //decide method of adding
                    if (cursor.getString(cursor.getColumnIndex("pdt_quick_mode_method")).equals("ADD_TO_QUANTITY")) {
                        // Any cart row with this product id is enough to switch to an update.
                        Cursor cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = '" + pdt_id_selected + "' ", null);
                        if (cursor_cart != null && cursor_cart.moveToFirst()) {
                            add_method = "UPDATE";
                        }
                        cursor_cart.close();
                    }

                }

                // An update reprices the whole existing line from its stored price and child
                // totals at the new quantity, then overwrites it in one statement.
                if (add_method.equals("UPDATE")) {

                    //modified date for found items
                    Calendar c = Calendar.getInstance();
                    // Calendar.MONTH counts from 0, hence mon + 1, so month index 0 is written as
                    // "01". The stamp ends with a space after the seconds.
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


                    //check is the item already on the cart
                    Cursor cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = '" + pdt_id_selected + "' ", null);
                    // If several lines hold this product, the first row the query returns is the
                    // one updated.
                    if (cursor_cart != null && cursor_cart.moveToFirst()) {

                        //if exist, update quantity , price and total
                        String selected_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));

                        // Price, GST percentage and discounts come from the existing line, so any
                        // price change in t_product since the line was made is not applied. The
                        // new quantity is the old one plus input_qty, e.g. 2 + 1 = 3, and the
                        // product part is price times that, e.g. 4.50 × 3 = 13.50.
                        double gst_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage")));
                        double input_price = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")));
                        double input_quantity = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                        //new_quantity
                        input_quantity = input_quantity + Double.valueOf(input_qty);
                        double input_discount_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")));
                        double input_discount_value = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")));

                        //product rate
                        double product_amount = input_price * input_quantity;

                        //addon rate
                        double total_addon_amount = 0;

                        //calculate addon listing
                        Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                                "   where crd_crt_id = '" + selected_crt_id + "' ", null);
                        // Add-on and drink totals are summed from the line's stored child rows as
                        // they stand, so they do not scale with the new quantity.
                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                            cursor_addon.moveToFirst();
                            if (cursor_addon != null) {
                                do {

                                    //include addon price if any
                                    total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));

                                } while (cursor_addon.moveToNext());
                            }
                        }
                        cursor_addon.close();


                        //add product amount with addon amount
                        product_amount = product_amount + total_addon_amount;


                        //drink rate
                        double total_drink_amount = 0;
                        //calculate drink listing
                        Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink " +
                                "   where crd_crt_id = '" + selected_crt_id + "' ", null);
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();
                            if (cursor_drink != null) {
                                do {

                                    //include drink price if any
                                    total_drink_amount = total_drink_amount + cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));

                                } while (cursor_drink.moveToNext());
                            }
                        }
                        cursor_drink.close();

                        //add product amount with drink amount
                        product_amount = product_amount + total_drink_amount;

                        //flavor rate
                        double total_flavor_amount = 0;



                        //calculate discount
                        double total_discount = product_amount * input_discount_percentage / 100 + input_discount_value;
                        // The discount is the percentage of the amount plus the fixed value,
                        // rounded. For example, 13.50 at 10% plus 0.50 gives 1.35 + 0.50 = 1.85,
                        // leaving 11.65 before GST. This path does not sum flavors, so
                        // crt_total_flavor is written as 0.
                        total_discount = roundTwoDecimals(total_discount);
                        //deduct it with product_amount
                        double before_gst_amount = product_amount - total_discount;

                        //add service charge
                        double this_item_service_charge_percentage = 0;
                        double total_service_charge = 0;
                        // Item service charge rules. With GST on and computed at HEADER, the
                        // charge is only added here when service charge computation is ITEM. With
                        // GST on and not HEADER, the charge is always computed. With GST off, only
                        // ITEM computation adds it. A charge subject to tax is then folded into the
                        // taxable base. E.g. base 12.00 at 10% gives 1.20.
                        if (service_charge_checkbox_status.equals("YES")) {
                            //with gst computed in header level, only item level service charge is added here
                            if (set_gst.equals("YES")) {
                                if (set_gst_computation.equals("HEADER")) {
                                    if (set_service_charge_computation.equals("ITEM")) {
                                        this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                        double service_charge_amount = before_gst_amount * this_item_service_charge_percentage / 100;
                                        total_service_charge = roundTwoDecimals(service_charge_amount);
                                    }

                                } else {
                                    this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                    double service_charge_amount = before_gst_amount * this_item_service_charge_percentage / 100;
                                    total_service_charge = roundTwoDecimals(service_charge_amount);
                                }
                            } else {
                                if (set_service_charge_computation.equals("ITEM")) {
                                    this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                    double service_charge_amount = before_gst_amount * this_item_service_charge_percentage / 100;
                                    total_service_charge = roundTwoDecimals(service_charge_amount);
                                }
                            }
                        }
                        // A taxable charge joins the GST base here; an untaxed one is added after
                        // GST at the end. For example, 11.65 with a 10% charge of 1.17 gives a
                        // base of 12.82.
                        if (set_service_charge_subjected_to_tax.equals("YES")) {
                            before_gst_amount = before_gst_amount + total_service_charge;
                        }


                        double gst_amount;
                        double total_amount;

                        // GST mode and code come from the stored line, not from the product.
                        String gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                        String gst_code = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"));

                        //get gst amount
                        if (set_gst.equals("YES")) {
                            // GST per item. INCLUSIVE takes the tax out of the amount: 10.60 at 6%
                            // gives 10.60 × 6 / 106 = 0.60 and a base of 10.00. Otherwise the tax
                            // is added on: 10.00 at 6% gives 0.60 and a total of 10.60. With
                            // header GST or GST off, the line carries no tax.
                            if (set_gst_computation.equals("ITEM")) {
                                if (gst_mode.equals("INCLUSIVE")) {
                                    gst_amount = before_gst_amount * gst_percentage / (gst_percentage + 100);
                                    gst_amount = roundTwoDecimals(gst_amount);
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                    before_gst_amount = total_amount - gst_amount;
                                } else {
                                    gst_amount = before_gst_amount * gst_percentage / 100;
                                    gst_amount = roundTwoDecimals(gst_amount);
                                    total_amount = before_gst_amount + gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                }
                            } else {
                                gst_amount = 0;
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                            }
                        } else {
                            gst_amount = 0;
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);
                        }

                        //add service charge to total amount if not subject to tax
                        if (!set_service_charge_subjected_to_tax.equals("YES")) {
                            // The total is not rounded again after this addition, e.g. 10.60 +
                            // 1.06 = 11.66.
                            total_amount = total_amount + total_service_charge;
                        }


                        // The discount percentage and value are written back unchanged; every
                        // other amount is the recomputed one.
                        posDB.execSQL("update t_cart " +
                                "   set crt_quantity = '" + String.valueOf(input_quantity) + "', " +
                                "      crt_price = '" + String.valueOf(input_price) + "', " +
                                "      crt_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                                "      crt_total_flavor = '" + String.valueOf(total_flavor_amount) + "', " +
                                "      crt_total_drink = '" + String.valueOf(total_drink_amount) + "', " +

                                "      crt_total_service_charge_percentage = '" + String.valueOf(this_item_service_charge_percentage) + "', " +
                                "      crt_total_service_charge = '" + String.valueOf(total_service_charge) + "', " +

                                "      crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "', " +
                                "      crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                                "      crt_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                                "      crt_discount_total = '" + String.valueOf(total_discount) + "', " +

                                "      crt_gst_amount = '" + String.valueOf(gst_amount) + "', " +
                                "      crt_total_amount = '" + String.valueOf(total_amount) + "', " +
                                "      modified_date = '" + this_time_stamp + "' " +
                                "  where crt_id ='" + selected_crt_id + "'  ;");


                    }
                    cursor_cart.close();
                } else {

                    //prepare information to store in
                    double before_gst_amount = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))) * Double.valueOf(input_qty.toString()) ;

                    //calculate total addon if any
                    double total_addon_amount = 0;

                    // In the new-line path, the base just above is unit price times quantity, e.g.
                    // 4.00 × 1.5 = 6.00. Each add-on draft adds its draft quantity times the
                    // current t_addon price. cursor_addon stays open because, once the cart row
                    // exists, it is walked again to write the t_cart_addon rows.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);
                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {
                                //get addon unit price
                                Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon " +
                                        "   where add_id = '" + cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")) + "' ", null);
                                // An add-on missing from t_addon adds nothing.
                                if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                    String add_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                    double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));

                                    //include it in selected item fee
                                    total_addon_amount = total_addon_amount + (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price);


                                }
                                cursor_addon_info.close();

                            } while (cursor_addon.moveToNext());
                        }
                    }
                    //after got total addon fee, we add it to total amount
                    before_gst_amount = before_gst_amount + total_addon_amount;


                        //calculate flavor listing
                        double total_flavor_amount = 0;
                        // Flavors add their draft quantity times fav_price, e.g. 2 × 0.50 = 1.00.
                        // This cursor is also kept open for the insert pass below.
                        Cursor cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor " , null);
                        if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                            cursor_flavor.moveToFirst();
                            if (cursor_flavor != null) {
                                do {
                                    //get flavor unit price
                                    Cursor cursor_flavor_info = posDB.rawQuery("select * from t_flavor " +
                                            "   where fav_id = '" + cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id")) + "' " , null);
                                    if (cursor_flavor_info != null && cursor_flavor_info.moveToFirst()) {

                                        String fav_name = cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name"));
                                        double fav_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));

                                        //include it in selected item fee
                                        total_flavor_amount = total_flavor_amount + (cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity")) * fav_price);
                                    }
                                    cursor_flavor_info.close();

                                } while (cursor_flavor.moveToNext());
                            }
                        }
                        //after got total flavor fee, we add it to total amount
                        before_gst_amount = before_gst_amount + total_flavor_amount;


                        double total_drink_amount = 0;

                        //calculate drink listing
                        Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink ", null);
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                            cursor_drink.moveToFirst();
                            if (cursor_drink != null) {
                                do {
                                    //get drink unit price
                                    Cursor cursor_drink_info = posDB.rawQuery("select * from t_drink " +
                                            "   where drk_id = '" + cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id")) + "' " , null);
                                    if (cursor_drink_info != null && cursor_drink_info.moveToFirst()) {

                                        String drk_name = cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name"));
                                        double drk_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));

                                        //include it in selected item fee
                                        total_drink_amount = total_drink_amount + (cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity")) * drk_price);
                                    }
                                    cursor_drink_info.close();

                                } while (cursor_drink.moveToNext());
                            }
                        }
                        //after got total drink fee, we add it to total amount
                        before_gst_amount = before_gst_amount + total_drink_amount;



                        double total_instruction_amount = 0;

                        //go through instruction listing
                        Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction ", null);
                        if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                            cursor_instruction.moveToFirst();
                            if (cursor_instruction != null) {
                                do {
                                    //get instruction info
                                    Cursor cursor_instruction_info = posDB.rawQuery("select * from t_instruction " +
                                            "   where ins_id = '" + cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id")) + "' " , null);
                                    if (cursor_instruction_info != null) {
                                        cursor_instruction_info.moveToFirst();
                                    }
                                    cursor_instruction_info.close();

                                } while (cursor_instruction.moveToNext());
                            }
                        }
                        //instructions carry no fee
                        before_gst_amount = before_gst_amount + total_instruction_amount;




                    //add service charge
                        double this_item_service_charge_percentage = 0;
                        double total_service_charge = 0;
                        // The same service charge rules as the update path, applied to the new
                        // base.
                        if (service_charge_checkbox_status.equals("YES")) {
                            //with gst computed in header level, only item level service charge is added here
                            if (set_gst.equals("YES")) {
                                if (set_gst_computation.equals("HEADER")) {
                                    if (set_service_charge_computation.equals("ITEM")) {
                                        this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                        double service_charge_amount = before_gst_amount * this_item_service_charge_percentage / 100;
                                        total_service_charge = roundTwoDecimals(service_charge_amount);
                                    }

                                } else {
                                    this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                    double service_charge_amount = before_gst_amount * this_item_service_charge_percentage / 100;
                                    total_service_charge = roundTwoDecimals(service_charge_amount);
                                }
                            } else {
                                if (set_service_charge_computation.equals("ITEM")) {
                                    this_item_service_charge_percentage = Double.valueOf(set_service_charge_percentage);
                                    double service_charge_amount = before_gst_amount * this_item_service_charge_percentage / 100;
                                    total_service_charge = roundTwoDecimals(service_charge_amount);
                                }
                            }
                        }
                        if (set_service_charge_subjected_to_tax.equals("YES")) {
                            before_gst_amount = before_gst_amount + total_service_charge;
                        }


                    //get gst info
                    double gst_percentage = 0;

                    // The GST percentage comes from t_gst through the product's GST code; with no
                    // matching row it stays 0.
                    Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = '" + cursor.getString(cursor.getColumnIndex("pdt_gst_code")) + "' ", null);
                    if (cursor_gst != null && cursor_gst.moveToFirst()) {
                        gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                    }
                    cursor_gst.close();
                    String gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                    String gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                    double gst_amount;
                    double total_amount;


                        //get gst amount
                        if (set_gst.equals("YES")) {
                            // The same GST arithmetic as the update path. When GST is not per
                            // item, the percentage, mode and code are cleared, so the new line
                            // stores no tax details.
                            if (set_gst_computation.equals("ITEM")) {
                                if (gst_mode.equals("INCLUSIVE")) {
                                    gst_amount = before_gst_amount * gst_percentage / (gst_percentage + 100);
                                    gst_amount = roundTwoDecimals(gst_amount);
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                    before_gst_amount = total_amount - gst_amount;
                                } else {
                                    gst_amount = before_gst_amount * gst_percentage / 100;
                                    gst_amount = roundTwoDecimals(gst_amount);
                                    total_amount = before_gst_amount + gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                }
                            } else {
                                gst_amount = 0;
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);

                                //clear gst value
                                gst_percentage = 0;
                                gst_mode = "";
                                gst_code = "";
                            }


                        } else {
                            gst_amount = 0;
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);

                            //clear gst value
                            gst_percentage = 0;
                            gst_mode = "";
                            gst_code = "";
                        }

                        //add service charge to total amount if not subject to tax
                        if (!set_service_charge_subjected_to_tax.equals("YES")) {
                            // An untaxed service charge is added after GST here, as in the update
                            // path.
                            total_amount = total_amount + total_service_charge;
                        }

                        //created date for not found items
                        Calendar c = Calendar.getInstance();
                        // One stamp serves as both created and modified date of the new line and
                        // of its child rows; it is built as in the update path.
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);
                        this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                            //insert cart
                            //hardcode device 1 , which mean device id not in use at all.
                            posDB.execSQL("insert into t_cart (   crt_cart_id ,   " +
                                "crt_product_id ,   crt_product_code,    crt_product_barcode," +
                                "" +
                                "  crt_product_name,    crt_product_description,    crt_order_remark,   " +
                                " crt_price ,    crt_cost,    crt_quantity,    crt_uom,    crt_total_addon,    crt_total_flavor,    crt_total_drink,    " +
                                "crt_discount_percentage,    crt_discount_value,    crt_discount_total,    crt_total_service_charge_percentage,    crt_total_service_charge,   " +
                                " crt_total_before_gst,   " +
                                " crt_gst_mode,    crt_gst_code,    crt_gst_percentage,    crt_gst_amount,    crt_total_amount,    created_date,    modified_date    ) values (  " +
                                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                new Object[]{
                                "1",
                                cursor.getString(cursor.getColumnIndex("pdt_id")),
                                cursor.getString(cursor.getColumnIndex("pdt_code")),
                                cursor.getString(cursor.getColumnIndex("pdt_barcode")),

                                cursor.getString(cursor.getColumnIndex("pdt_name")),
                                cursor.getString(cursor.getColumnIndex("pdt_description")),
                                input_remark,

                                cursor.getString(cursor.getColumnIndex("pdt_price")),
                                cursor.getString(cursor.getColumnIndex("pdt_cost")),
                                String.valueOf(Double.valueOf(input_qty.toString()) + 0),
                                cursor.getString(cursor.getColumnIndex("pdt_uom")),
                                String.valueOf(total_addon_amount),
                                String.valueOf(total_flavor_amount),
                                String.valueOf(total_drink_amount),

                                "0.00",
                                "0.00",
                                "0.00",

                                String.valueOf(this_item_service_charge_percentage),
                                String.valueOf(total_service_charge),


                                String.valueOf(before_gst_amount),
                                gst_mode,
                                gst_code,
                                String.valueOf(gst_percentage),
                                String.valueOf(gst_amount),
                                String.valueOf(total_amount),
                                this_time_stamp,
                                this_time_stamp });


                        //get last id
                        Long lastId = 0L;

                        // The insert above stores cart id "1", discounts of "0.00" and the
                        // quantity as double text, e.g. "2" is saved as "2.0". Its id is taken as
                        // the largest ROWID in t_cart, and every child row below links to the line
                        // through that value.
                        String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                        Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                        if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                            lastId = cursor_last_id.getLong(0);
                        }
                        cursor_last_id.close();


                        //insert addon , start on cart_addon table
                        if (cursor_addon != null && cursor_addon.getCount() > 0) {
                            // Second pass over the add-on drafts. Only drafts with a quantity
                            // above 0 become t_cart_addon rows, so an add-on counted up and back
                            // down to 0 is left out.
                            cursor_addon.moveToFirst();
                            if (cursor_addon != null) {
                                do {
                                    //get addon unit price
                                    Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon " +
                                            "   where add_id = '" + cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")) + "' ", null);
                                    if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                        double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));

                                        //include it in selected item fee
                                        double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;


                                        //if quantity not zero , else ignore
                                        if (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) > 0) {
                                            posDB.execSQL("insert into t_cart_addon (   crd_cart_id ," +
                                            "   crd_crt_id , " +
                                            "  crd_addon_id ,   crd_addon_code ,   crd_addon_name,   " +
                                            " crd_addon_description,    crd_price,    " +
                                            "crd_cost,    crd_quantity ,    crd_uom,    crd_total_amount,   " +
                                            " created_date,    modified_date    ) values (  " +
                                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            "1",
                                            String.valueOf(lastId),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_description")),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")),
                                            cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")),
                                            String.valueOf(this_addon_total_amount),
                                            this_time_stamp,
                                            this_time_stamp });
                                        }

                                    }
                                    cursor_addon_info.close();

                                } while (cursor_addon.moveToNext());
                            }
                        }

                        cursor_addon.close();



                            // Flavor drafts are written without a quantity check, so a draft at 0
                            // still produces a row with total 0.
                            if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                        cursor_flavor.moveToFirst();
                        if (cursor_flavor != null) {
                            do {
                                //get flavor unit price
                                Cursor cursor_flavor_info = posDB.rawQuery("select * from t_flavor " +
                                        "   where fav_id = '" + cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id")) + "' ", null);
                                if (cursor_flavor_info != null && cursor_flavor_info.moveToFirst()) {

                                    double fav_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));

                                    //include it in selected item fee
                                    double this_flavor_total_amount = cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity")) * fav_price;

                                    posDB.execSQL("insert into t_cart_flavor (   crf_cart_id ,   " +
                                            "crf_crt_id ,   crf_flavor_id ,   crf_flavor_code ,   crf_flavor_name,    crf_price,    " +
                                            "crf_cost,    crf_quantity ,    crf_uom,    crf_total_amount,    created_date,    modified_date    ) values (  " +
                                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            "1",
                                            String.valueOf(lastId),
                                            cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_id")),
                                            cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_code")),
                                            cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name")),
                                            cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_price")),
                                            cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_cost")),
                                            cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_quantity")),
                                            cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_uom")),
                                            String.valueOf(this_flavor_total_amount),
                                            this_time_stamp,
                                            this_time_stamp });
                                }
                                cursor_flavor_info.close();

                            } while (cursor_flavor.moveToNext());
                        }
                    }

                        cursor_flavor.close();



                        // Drink drafts likewise have no quantity check before their t_cart_drink
                        // row is written.
                        if (cursor_drink != null && cursor_drink.getCount() > 0) {
                        cursor_drink.moveToFirst();
                        if (cursor_drink != null) {
                            do {
                                //get drink unit price
                                Cursor cursor_drink_info = posDB.rawQuery("select * from t_drink " +
                                        "   where drk_id = '" + cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id")) + "' ", null);
                                if (cursor_drink_info != null && cursor_drink_info.moveToFirst()) {

                                    double drk_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));

                                    //include it in selected item fee
                                    double this_drink_total_amount = cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity")) * drk_price;

                                    posDB.execSQL("insert into t_cart_drink (" +
                                            "   crd_cart_id ,   crd_crt_id ,   crd_drink_id ,   crd_drink_code ," +
                                            "   crd_drink_name,    crd_price,    crd_cost,    crd_quantity ,    " +
                                            "crd_uom,    crd_total_amount,    created_date,    modified_date    ) values (  " +
                                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                            "1",
                                            String.valueOf(lastId),
                                            cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_id")),
                                            cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_code")),
                                            cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name")),
                                            cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_price")),
                                            cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_cost")),
                                            cursor_drink.getString(cursor_drink.getColumnIndex("dsd_quantity")),
                                            cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_uom")),
                                            String.valueOf(this_drink_total_amount),
                                            this_time_stamp,
                                            this_time_stamp });
                                }
                                cursor_drink_info.close();

                            } while (cursor_drink.moveToNext());
                        }
                    }
                        cursor_drink.close();


                        //kitchen instruction
                        if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                            // An instruction is written only with a quantity above 0, and its row
                            // carries no price.
                            cursor_instruction.moveToFirst();
                            if (cursor_instruction != null) {
                                do {
                                    //get instruction info
                                    Cursor cursor_instruction_info = posDB.rawQuery("select * from t_instruction " +
                                            "   where ins_id = '" + cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id")) + "' ", null);
                                    if (cursor_instruction_info != null && cursor_instruction_info.moveToFirst()) {

                                        if (cursor_instruction.getDouble(cursor_instruction.getColumnIndex("dst_quantity")) > 0) {
                                            posDB.execSQL("insert into t_cart_instruction (" +
                                                    "   cri_cart_id ,   cri_crt_id ,   cri_instruction_id ,   cri_instruction_code ,   " +
                                                    "cri_instruction_name,    cri_instruction_description,    cri_quantity ,    cri_uom,    created_date,   " +
                                                    " modified_date    ) values (  " +
                                                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                                    new Object[]{
                                                    "1",
                                                    String.valueOf(lastId),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_id")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_code")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_name")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_description")),
                                                    cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_quantity")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_uom")),
                                                    this_time_stamp,
                                                    this_time_stamp });
                                        }
                                    }
                                    cursor_instruction_info.close();

                                } while (cursor_instruction.moveToNext());
                            }
                        }
                        cursor_instruction.close();

                    }

                // The parent fragment is cast to f_pos for both calls. The cart is refreshed
                // before the product name is reported.
                if (tab_called_from.equals("NEW_ORDER")) {
                    //refresh list cart and total on f_pos
                    call_refresh_cart mycall_refresh_cart = (f_pos) getParentFragment();
                    mycall_refresh_cart.refresh_cart();

                    //Inform the product name
                    call_added_product mycall_added_product = (f_pos) getParentFragment();
                    mycall_added_product.inform_product_added(String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))));

                }

                // For a table order, the hosting activity receives the same two calls in the same
                // order.
                if (tab_called_from.equals("NEW_TABLE_ORDER")) {
                    //refresh list cart and total
                    ((new_table_order) getActivity()).refresh_cart();

                    //inform product name
                    ((new_table_order) getActivity()).inform_product_added(String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))));

                }
            }

        }


        // Closed only after the callbacks above, which still read pdt_name from this cursor.
        cursor.close();

    }

    /**
     * Binds category and product rows and decorates them: the background comes from the row's
     * color text, the code is drawn larger when set_use_big_product_code is on, and product photos
     * load through Picasso.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context, List<? extends Map<String,?>> data, int resource,String[] from,int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);
            TextView this_selected_pdt_code = (TextView) view.findViewById(R.id.list_pdt_code);

            if (set_use_big_product_code.equals("YES")) {
                this_selected_pdt_code.setTextSize(20);
                this_selected_pdt_code.setTextColor(Color.BLACK);
            }

            RelativeLayout rl_product_box = (RelativeLayout) view.findViewById(R.id.product_box);

            TextView this_selected_color = (TextView) view.findViewById(R.id.list_color);
            // The color text comes through list_color, filled from "button_color", or from "color"
            // for LongOperation's rows. Empty text gives white; text that Color.parseColor rejects
            // also gives white, while text such as "#FF8800" is applied.
            String button_color = this_selected_color.getText().toString();
            //set button color if any, else white
            if (button_color.equals("")) {
                //no color if set in item
                rl_product_box.setBackgroundColor(Color.WHITE);
            } else {
                try {
                    int color = Color.parseColor(button_color);
                    rl_product_box.setBackgroundColor(color);
                } catch (IllegalArgumentException e) {
                    //set basic color if got error
                    rl_product_box.setBackgroundColor(Color.WHITE);
                }
            }

            //set product photo in POS list
            ImageView photo_imageview = (ImageView) view.findViewById(R.id.image_view_product);
            photo_imageview.setDrawingCacheEnabled(true);


            // Photos load in SWIPE mode and inside a category, scaled to 100 by 100. At the
            // category level the image is cleared, so a recycled row does not keep a product
            // photo.
            if (set_order_category_mode.equals("SWIPE")) {
                //load product photo in swipe mode
                Picasso.with(getContext()).load("file://" + photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg").resize(100 , 100).centerCrop().into(photo_imageview);

            } else {
                //no photo in category selection
                if (zoomed_in_category.equals("")) {
                    photo_imageview.setImageBitmap(null);
                } else {
                    //to resize or avoid memory out, use picasso
                    Picasso.with(getContext()).load("file://" + photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg").resize(100 , 100).centerCrop().into(photo_imageview);
                }
            }


            return view;
        }
    }

    /**
     * True for any text Double.parseDouble accepts, e.g. "1.5" or "1e3"; false for "abc". A null
     * argument throws, since only NumberFormatException is caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException e){
            return false;
        }
    }

    /**
     * Rounds half up to at most two decimals and drops trailing zeros, e.g. 3.14159 gives 3.14 and
     * 2.50 gives 2.5. The round trip through text needs '.' as the decimal separator, so the format
     * always writes one, whatever the default locale.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Once the view is gone, posDB is closed. onDestroy repeats the isOpen check because it runs
     * after this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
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

    /**
     * Instruction rows work as on/off picks: plus raises the count only from 0 to 1, and minus
     * lowers it to 0. Each change is written at once to t_draft_select_instruction, updating an
     * existing draft row or inserting one.
     */
    public class MyInstructionSelectionAdapter  extends SimpleAdapter {
        public MyInstructionSelectionAdapter (Context context, List<? extends Map<String,?>> data, int resource,String[] from,int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_instruction_id);
            // The id is read after super.getView has bound the row's data.
            final String instruction_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_instruction_qty);

            //show selected quantity of this instruction

            Cursor cursor_instruction_get = posDB.rawQuery("select * from t_draft_select_instruction " +
                    "   where dst_instruction_id = '" + instruction_id_selected + "' ", null);
            // The row shows its draft count, or 0 when there is none, so a recycled view shows
            // this row's own value.
            if (cursor_instruction_get != null && cursor_instruction_get.moveToFirst()) {
                qty.setText(cursor_instruction_get.getString(cursor_instruction_get.getColumnIndex("dst_quantity")));

            } else {
                qty.setText("0");
            }
            cursor_instruction_get.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                        // At 1, plus does nothing, not even a database write.
                        if (this_qty < 1) {
                            this_qty = this_qty + 1;

                            qty.setText(String.valueOf(this_qty));

                            //update database
                            Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction " +
                                    "   where dst_instruction_id = '" + instruction_id_selected + "' ", null);
                            if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_instruction " +
                                        "set    dst_quantity = '" + String.valueOf(this_qty) + "'  " +
                                        " where  dst_instruction_id = '" + String.valueOf(instruction_id_selected) + "'  ;");
                            } else {
                                //add receive quantity
                                posDB.execSQL("insert into t_draft_select_instruction (   dst_instruction_id ,   dst_quantity    ) values (  '" +
                                        String.valueOf(instruction_id_selected) + "',   '" +
                                        String.valueOf(this_qty) + "'   " +
                                ");");
                            }
                            cursor_instruction.close();

                        }

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    // Going down to 0 keeps the draft row with quantity 0 rather than deleting it.
                    if (this_qty > 0) {
                        this_qty = this_qty - 1;

                        qty.setText(String.valueOf(this_qty));

                        //update database
                        Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction " +
                                "   where dst_instruction_id = '" + instruction_id_selected + "' ", null);
                        if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_instruction " +
                                    "set    dst_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dst_instruction_id = '" + String.valueOf(instruction_id_selected) + "'  ;");
                        } else {
                            //add receive quantity
                            posDB.execSQL("insert into t_draft_select_instruction (   dst_instruction_id ,   dst_quantity    ) values (  '" +
                                    String.valueOf(instruction_id_selected) + "',   '" +
                                    String.valueOf(this_qty) + "'   " +
                                    ");");
                        }
                        cursor_instruction.close();

                    }

                }
            });

            return view;
        }

    }

    /**
     * Drink rows: plus has no upper limit and minus stops at 0. Every change updates or inserts
     * that drink's t_draft_select_drink row, which insert_product_to_cart later prices.
     */
    public class MyDrinkSelectionAdapter  extends SimpleAdapter {
        public MyDrinkSelectionAdapter(Context context, List<? extends Map<String,?>> data, int resource,String[] from,int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_drink_id);
            final String drink_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_drink_qty);
            // A recycled row shows its own draft quantity, and 0 without one.
            Cursor cursor_draft = posDB.rawQuery("select dsd_quantity from t_draft_select_drink where dsd_drink_id = ? ", new String[] {drink_id_selected});
            qty.setText(cursor_draft.moveToFirst() ? cursor_draft.getString(0) : "0");
            cursor_draft.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                        // No cap here, e.g. 3 becomes 4 and is written at once.
                        this_qty = this_qty + 1;
                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink " +
                                "   where dsd_drink_id = '" + drink_id_selected + "' ", null);
                        if (cursor_drink != null && cursor_drink.moveToFirst()) {
                            //update current quantity
                            posDB.execSQL("update t_draft_select_drink " +
                                    "set    dsd_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dsd_drink_id = '" + String.valueOf(drink_id_selected) + "'  ;");
                        } else {
                            //add receive quantity
                            posDB.execSQL("insert into t_draft_select_drink (   dsd_drink_id ,   dsd_quantity    ) values (  '" +
                                    String.valueOf(drink_id_selected) + "',   '" +
                                    String.valueOf(this_qty) + "'   " +
                                    ");");
                        }
                        cursor_drink.close();

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink " +
                                "   where dsd_drink_id = '" + drink_id_selected + "' ", null);
                        if (cursor_drink != null && cursor_drink.moveToFirst()) {
                            //update current quantity
                            posDB.execSQL("update t_draft_select_drink " +
                                    "set    dsd_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dsd_drink_id = '" + String.valueOf(drink_id_selected) + "'  ;");
                        } else {
                            //add receive quantity
                            posDB.execSQL("insert into t_draft_select_drink (   dsd_drink_id ,   dsd_quantity    ) values (  '" +
                                    String.valueOf(drink_id_selected) + "',   '" +
                                    String.valueOf(this_qty) + "'   " +
                                    ");");
                        }
                        cursor_drink.close();

                    }

                }
            });

            return view;
        }

    }

    /**
     * Flavor rows follow the drink rules and write t_draft_select_flavor, which
     * insert_product_to_cart reads for the flavor total.
     */
    public class MyFlavorSelectionAdapter  extends SimpleAdapter {
        public MyFlavorSelectionAdapter(Context context, List<? extends Map<String,?>> data, int resource,String[] from,int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_flavor_id);
            final String flavor_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_flavor_qty);
            // A recycled row shows its own draft quantity, and 0 without one.
            Cursor cursor_draft = posDB.rawQuery("select dsf_quantity from t_draft_select_flavor where dsf_flavor_id = ? ", new String[] {flavor_id_selected});
            qty.setText(cursor_draft.moveToFirst() ? cursor_draft.getString(0) : "0");
            cursor_draft.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    this_qty = this_qty + 1;

                    qty.setText(String.valueOf(this_qty));

                    Cursor cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor " +
                            "   where dsf_flavor_id = '" + flavor_id_selected + "' ", null);
                    if (cursor_flavor != null && cursor_flavor.moveToFirst()) {
                        //update current quantity
                        posDB.execSQL("update t_draft_select_flavor " +
                                "set    dsf_quantity = '" + String.valueOf(this_qty) + "'  " +
                                " where  dsf_flavor_id = '" + String.valueOf(flavor_id_selected) + "'  ;");
                    } else {
                        //add receive quantity
                        posDB.execSQL("insert into t_draft_select_flavor (   dsf_flavor_id ,   dsf_quantity    ) values (  '" +
                                String.valueOf(flavor_id_selected) + "',   '" +
                                String.valueOf(this_qty) + "'   " +
                                ");");
                    }
                    cursor_flavor.close();

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor " +
                                "   where dsf_flavor_id = '" + flavor_id_selected + "' ", null);
                        if (cursor_flavor != null && cursor_flavor.moveToFirst()) {
                            //update current quantity
                            posDB.execSQL("update t_draft_select_flavor " +
                                    "set    dsf_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dsf_flavor_id = '" + String.valueOf(flavor_id_selected) + "'  ;");
                        } else {
                            //add receive quantity
                            posDB.execSQL("insert into t_draft_select_flavor (   dsf_flavor_id ,   dsf_quantity    ) values (  '" +
                                    String.valueOf(flavor_id_selected) + "',   '" +
                                    String.valueOf(this_qty) + "'   " +
                                    ");");
                        }
                        cursor_flavor.close();

                    }

                }
            });

            return view;
        }

    }

    /**
     * Add-on rows follow the same rules and write t_draft_select_addon; insert_product_to_cart
     * later prices these drafts at the current t_addon price.
     */
    public class MyAddonSelectionAdapter  extends SimpleAdapter {
        public MyAddonSelectionAdapter(Context context, List<? extends Map<String,?>> data, int resource,String[] from,int[] to) {
            super(context, data, resource, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);

                // The shared this_qty shown here is replaced just below by the draft count or 0.
                qty.setText("" + this_qty);


            //show selected quantity of this addon

            Cursor cursor_addon_get = posDB.rawQuery("select * from t_draft_select_addon " +
                    "   where dsa_addon_id = '" + addon_id_selected + "' ", null);
            if (cursor_addon_get != null && cursor_addon_get.moveToFirst()) {
                qty.setText(cursor_addon_get.getString(cursor_addon_get.getColumnIndex("dsa_quantity")));

            } else {
                qty.setText("0");
            }
            cursor_addon_get.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                        // No upper limit for add-ons, unlike instructions.
                        this_qty = this_qty + 1;

                       qty.setText(String.valueOf(this_qty));

                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon " +
                                "   where dsa_addon_id = '" + addon_id_selected + "' ", null);
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            //update current quantity
                            posDB.execSQL("update t_draft_select_addon " +
                                    "set    dsa_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dsa_addon_id = '" + String.valueOf(addon_id_selected) + "'  ;");
                        } else {
                            //add receive quantity
                            posDB.execSQL("insert into t_draft_select_addon (   dsa_addon_id ,   dsa_quantity    ) values (  '" +
                                    String.valueOf(addon_id_selected) + "',   '" +
                                    String.valueOf(this_qty) + "'   " +
                                    ");");
                        }
                        cursor_addon.close();

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon " +
                                "   where dsa_addon_id = '" + addon_id_selected + "' ", null);
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            //update current quantity
                            posDB.execSQL("update t_draft_select_addon " +
                                    "set    dsa_quantity = '" + String.valueOf(this_qty) + "'  " +
                                    " where  dsa_addon_id = '" + String.valueOf(addon_id_selected) + "'  ;");
                        } else {
                            //add receive quantity
                            posDB.execSQL("insert into t_draft_select_addon (   dsa_addon_id ,   dsa_quantity    ) values (  '" +
                                    String.valueOf(addon_id_selected) + "',   '" +
                                    String.valueOf(this_qty) + "'   " +
                                    ");");
                        }
                        cursor_addon.close();

                    }

                }
            });

            return view;
        }

    }

    /**
     * Plain holder of a product's id, code and name for CustomAdapter rows.
     */
    public class DataModel {

        String name;
        String code;
        String id;

        public DataModel(String id, String code, String name) {
            this.name=name;
            this.code=code;
            this.id = id ;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getID() {
            return id;
        }

    }

    /**
     * ArrayAdapter over DataModel rows using row_product_grid. It caches each row's view lookups
     * in a ViewHolder kept as the row's tag.
     */
    public class CustomAdapter extends ArrayAdapter<DataModel> implements View.OnClickListener{

        private ArrayList<DataModel> dataSet;
        Context mContext;

        private int lastPosition = -1;

        // View lookup cache
        private class ViewHolder {
            TextView txtName;
            TextView txtCode;
            TextView txtId;
            ImageView info;
        }

        public CustomAdapter(ArrayList<DataModel> data, Context context) {
            super(context, R.layout.row_product_grid, data);
            this.dataSet = data;
            this.mContext=context;
        }

        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to hold the row position as an Integer.
            int position=(Integer) v.getTag();
            DataModel dataModel=getItem(position);
            Snackbar.make(v, "ID Click "+dataModel.getID(), Snackbar.LENGTH_LONG)
                    .setAction("No action", null).show();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            DataModel dataModel = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            CustomAdapter.ViewHolder viewHolder; // view lookup cache stored in tag

            // A new row is inflated and its lookups cached in its tag; a recycled row reuses the
            // cached lookups.
            if (convertView == null) {
                viewHolder = new CustomAdapter.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.row_product_grid, parent, false);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.list_pdt_name);
                viewHolder.txtCode = (TextView) convertView.findViewById(R.id.list_pdt_code);
                viewHolder.txtId = (TextView) convertView.findViewById(R.id.list_pdt_id);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }
            // Only name, code and id are set; the row's other views keep what the layout gives
            // them.
            viewHolder.txtName.setText(dataModel.getName());
            viewHolder.txtCode.setText(dataModel.getCode());
            viewHolder.txtId.setText(dataModel.getID());
            // Return the completed view to render on screen
            return convertView;
        }
    }






    /* Async Task  */
    private class LongOperation extends AsyncTask<String, Void, String> {
        /**
         * Opened in onPreExecute and closed at the end of doInBackground.
         */
        private SQLiteDatabase task_db;

        /**
         * Runs on a pool thread between onPreExecute and onPostExecute, which AsyncTask runs on
         * the UI thread in that order. It fills the shared mylist with selected_category's active
         * products, using the same sort rules as display_product.
         */
        @Override
        protected String doInBackground(String... params) {

            mylist.clear();


            //get category info
            Cursor cursor_category = task_db.rawQuery("select * from t_category    where cat_code = ? ", new String[]{selected_category});
            if (cursor_category != null && cursor_category.moveToFirst()) {
                // category_item_sorting is a field, so the value stays for later queries; a
                // missing category keeps the previous value.
                category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));


            }
            cursor_category.close();



            //get products
            String query =  " SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode , pdt_button_color  " +
                    "FROM t_product  " +
                    "where pdt_category_code = ?  " +
                    "and pdt_status = 'ACTIVE'  " ;
            if (category_item_sorting.equals("")) {
                query = query + " order by pdt_name   ";
            }
            if (category_item_sorting.equals("CODE")) {
                query = query + " order by pdt_code   ";
            }
            if (category_item_sorting.equals("NAME")) {
                query = query + " order by pdt_name   ";
            }
            if (category_item_sorting.equals("PRICE")) {
                query = query + " order by pdt_price   ";
            }
            Cursor c = task_db.rawQuery(query , new String[]{selected_category});

            int pdt_code_index, pdt_name_index, pdt_price_index , pdt_uom_index , pdt_barcode_index , pdt_id_index , pdt_button_color_index;

            if (c != null && c.getCount() > 0) {
                pdt_code_index = c.getColumnIndex("pdt_code");
                pdt_name_index = c.getColumnIndex("pdt_name");
                pdt_price_index = c.getColumnIndex("pdt_price");
                pdt_uom_index = c.getColumnIndex("pdt_uom");
                pdt_barcode_index = c.getColumnIndex("pdt_barcode");
                pdt_id_index = c.getColumnIndex("pdt_id");
                pdt_button_color_index = c.getColumnIndex("pdt_button_color");
                c.moveToFirst();
                if (c != null) {
                    // Loop through all Results
                    do {
                        String pdt_code = c.getString(pdt_code_index);
                        String pdt_name = c.getString(pdt_name_index);
                        String pdt_price = "" + c.getFloat(pdt_price_index);
                        String pdt_uom = c.getString(pdt_uom_index);
                        String pdt_barcode = c.getString(pdt_barcode_index);
                        String pdt_id = c.getString(pdt_id_index);
                        String pdt_button_color = c.getString(pdt_button_color_index);


                        // These rows use the key "color", which onPostExecute maps to list_color.
                        map = new HashMap<String, String>();
                        map.put("code", pdt_code);
                        map.put("name", pdt_name);
                        map.put("price", pdt_price);
                        map.put("uom", pdt_uom);
                        map.put("barcode", pdt_barcode);
                        map.put("color", pdt_button_color);
                        map.put("id", pdt_id);
                        mylist.add(map);
                    } while (c.moveToNext());
                }
            }
            c.close();
            // Closed once the rows are read; the adapter built afterwards runs no queries.
            task_db.close();


            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        /**
         * Back on the UI thread, the spinner is hidden and the grid is shown and bound to the rows
         * just loaded.
         */
        @Override
        protected void onPostExecute(String result) {

            //hide loading animation
            progressBar_loading.setVisibility(View.GONE);
            //show product view
            GridView_product.setVisibility(View.VISIBLE);

            MySimpleAdapter productListAdapter = new MySimpleAdapter(getActivity(), mylist,
                    R.layout.row_product_grid,
                    new String[]{"id", "code", "name","price" , "uom","barcode","color"},
                    new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price,
                            R.id.list_pdt_uom, R.id.list_pdt_barcode,R.id.list_color});


            GridView_product.setAdapter(productListAdapter);


            Log.d("PKopitiamSpeedCheck", "Done " + selected_category) ;
        }

        @Override
        protected void onPreExecute() {
            // The load reads through its own handle, so closing posDB with the view does not
            // affect it.
            task_db = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
            // dataModels is reset here as well, although this task fills only mylist.
            dataModels = new ArrayList<>() ;

            dataModels.clear();
            //list current products
            mylist.clear();

            //detach adapter
            GridView_product.setAdapter(null);


        }
    }

    /* Async Task  */
    private class LongOperation_swipe extends AsyncTask<String, Void, String> {

        /**
         * Builds DataModel rows for selected_category through posDB on a pool thread and creates
         * the CustomAdapter there; onPostExecute binds it on the UI thread.
         */
        @Override
        protected String doInBackground(String... params) {

            mylist.clear();


            //get category info
            Cursor cursor_category = posDB.rawQuery("select * from t_category " +
                    "   where cat_code = ? ", new String[]{selected_category});
            if (cursor_category != null && cursor_category.moveToFirst()) {
                category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));


            }
            cursor_category.close();



            //get products
            String query =  " SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  " +
                    "FROM t_product  " +
                    "where pdt_category_code = ?  " +
                    "and pdt_status = 'ACTIVE'  " ;
            if (category_item_sorting.equals("")) {
                query = query + " order by pdt_name   ";
            }
            if (category_item_sorting.equals("CODE")) {
                query = query + " order by pdt_code   ";
            }
            if (category_item_sorting.equals("NAME")) {
                query = query + " order by pdt_name   ";
            }
            if (category_item_sorting.equals("PRICE")) {
                query = query + " order by pdt_price   ";
            }
            Cursor c = posDB.rawQuery(query , new String[]{selected_category});

            int pdt_code_index, pdt_name_index, pdt_price_index , pdt_uom_index , pdt_barcode_index , pdt_id_index ;

            if (c != null && c.getCount() > 0) {
                pdt_code_index = c.getColumnIndex("pdt_code");
                pdt_name_index = c.getColumnIndex("pdt_name");
                pdt_price_index = c.getColumnIndex("pdt_price");
                pdt_uom_index = c.getColumnIndex("pdt_uom");
                pdt_barcode_index = c.getColumnIndex("pdt_barcode");
                pdt_id_index = c.getColumnIndex("pdt_id");
                c.moveToFirst();
                if (c != null) {
                    // Loop through all Results
                    do {
                        String pdt_code = c.getString(pdt_code_index);
                        String pdt_name = c.getString(pdt_name_index);
                        String pdt_price = "" + c.getFloat(pdt_price_index);
                        String pdt_uom = c.getString(pdt_uom_index);
                        String pdt_barcode = c.getString(pdt_barcode_index);
                        String pdt_id = c.getString(pdt_id_index);

                        dataModels.add(new DataModel( pdt_id ,pdt_code, pdt_name ));
                    } while (c.moveToNext());
                }
            }
            c.close();

            // Stored in the static field, which onPostExecute then reads.
            adapter = new CustomAdapter(dataModels, getContext());

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String result) {

            GridView_product.setAdapter(adapter);

            Log.d("NewViewHolder", "Started5:");

            //hide loading animation
            progressBar_loading.setVisibility(View.GONE);
            //show product view
            GridView_product.setVisibility(View.VISIBLE);

            Log.d("PKopitiamSpeedCheck", "Done " + selected_category) ;
        }

        @Override
        protected void onPreExecute() {
            // A new list on each run, so an adapter from an earlier run keeps its rows. The grid
            // stays detached until onPostExecute binds the new adapter.
            dataModels = new ArrayList<>() ;

            dataModels.clear();
            //list current products
            mylist.clear();

            //detach adapter
            GridView_product.setAdapter(null);
        }
    }


}
