/*
 * Lets a user assign, for each product in one category (or in all categories), up to five printers
 * from t_printer and up to five paired Bluetooth devices, and writes those choices into t_product.
 * onCreateView opens the local database and builds the two spinner lists. It then wires the
 * product list, the two buttons and the search box, and display_product fills the ListView with
 * matching products. Tapping a row loads that product's stored assignments into the ten spinners
 * and remembers its id. Save writes the spinners back to that one product, while the category
 * button writes them to every product in the category. All handlers share posDB, which
 * onCreateView opens and onDestroyView or onDestroy closes, so display_product and the handlers
 * depend on onCreateView having run first.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class product_tab_content_assign_printer  extends Fragment {


    Context this_context;
    Fragment this_parent_fragment;
    Activity this_parent_activity;
    SQLiteDatabase posDB;
    String photo_path;
    /**
     * Category code used to filter the list; the value "ALL" drops the category filter and hides
     * the category-wide button.
     */
    String selected_category="";
    String search_word;
    ListView productList;
    GridView productList_grid;
    /**
     * Id of the product last tapped in the list and the row that Save updates; stays null until a
     * row is tapped.
     */
    String current_selected_product_id;
    TableLayout assignment_table;

    String pdt_id_selected;
    String this_time_stamp="";


    String set_gst="";
    String set_gst_computation="";
    float set_gst_percentage =0;
    /**
     * Sort key read from t_category for the selected category; display_product maps "", "NAME",
     * "CODE" and "PRICE" to an order by clause.
     */
    String category_item_sorting="";
    /**
     * One adapter instance is shared by all five printer spinners; each spinner still keeps its
     * own selection.
     */
    LinkedHashMapAdapter Printer_adapter;
    GridView GridView_product;
    SwipeRefreshLayout ProductSwipeRefreshLayout;

    private int dy;
    private int mon;
    private int yr;
    private int hr;
    private int min;
    private int sec;

    Spinner spinner_printer1;
    Spinner spinner_printer2;
    Spinner spinner_printer3;
    Spinner spinner_printer4;
    Spinner spinner_printer5;

    Spinner spinner_bt_printer1;
    Spinner spinner_bt_printer2;
    Spinner spinner_bt_printer3;
    Spinner spinner_bt_printer4;
    Spinner spinner_bt_printer5;

    TextView textview_product_name;
    int this_qty;



    BluetoothAdapter mBluetoothAdapter;

    public product_tab_content_assign_printer() {

    }

    /**
     * When the system recreates the fragment, it uses the empty constructor. Then this_context
     * is null, and onCreateView takes selected_category back from the saved state.
     */
    public product_tab_content_assign_printer(Context context, String category) {
        selected_category= category;
        this_context= context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_category", selected_category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getString with a default keeps the constructor's value when the bundle has no such
            // key.
            selected_category = savedInstanceState.getString("selected_category", selected_category);
        }


        View view = inflater.inflate(R.layout.tab_layout_product_printer, null);
        // The handle is opened for each created view and closed in onDestroyView, so a recreated
        // view reopens it here.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE, null);
        photo_path = "/sdcard/pkiosk_photo/product/";
        Cursor cursor;
        // Only the first t_setting row is read; with no rows the GST fields keep their defaults of
        // "" and 0.
        cursor = posDB.rawQuery("select * from t_setting " , null);
        if (cursor!= null && cursor.moveToFirst()) {

            set_gst = cursor.getString( cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString( cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage =  cursor.getFloat( cursor.getColumnIndex("set_gst_percentage")) +0;
        }
        cursor.close();

        ///////////////// TO CREATE PRINTER LIST
        LinkedHashMap<String, String> mapPrinter = new LinkedHashMap();
        // The blank entry goes in first and LinkedHashMap keeps insertion order, so it is always
        // position 0 and key "" means no printer; a repeated prt_code replaces the name but keeps
        // its first position.
        mapPrinter.put("","");
        String sqlquery= "SELECT * FROM t_printer   ";
        Cursor  c3 = posDB.rawQuery(sqlquery, null);
        if (c3 != null && c3.getCount() > 0) {
            c3.moveToFirst();
            if (c3 != null) {
                do {
                    mapPrinter.put(c3.getString(c3.getColumnIndex("prt_code"))  , c3.getString(c3.getColumnIndex("prt_name")));
                }while ( c3.moveToNext());

            }
        }
        c3.close();

        // The Save and category handlers cast spinner items to Map.Entry, so this adapter's items
        // must be entries keyed by prt_code.
        Printer_adapter = new LinkedHashMapAdapter<String, String>(getContext(), R.layout.simple_spinner_item_my_small, mapPrinter);
        Printer_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);



        ///////////////// TO CREATE BLUETOOTH PAIRED PRINTER LIST

        final ArrayList<String> bluetooth_printer_list = new ArrayList<String>();
        // A leading blank lets each Bluetooth spinner show no device, and the row-click handler
        // resets to it before loading stored values.
        bluetooth_printer_list.add("");

        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                // Device does not support Bluetooth
                Log.d("BT","No Adapter");
            }

            // With no adapter this call throws NullPointerException, which the catch below takes,
            // leaving only the blank entry. When Bluetooth is off, the enable request is started
            // but the code goes straight on to read bonded devices, and nothing in this fragment
            // rebuilds the list when the request returns.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
                Log.d("BT","Bluetooth Not Enabled");
            }

            // Listing Already Paired Bluetooth Devices
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {

                // Loop through paired devices
                int i=1;
                // Only device names are kept, not addresses; two paired devices with the same name
                // give identical entries, and SelectSpinnerItemByValue then always selects the
                // first.
                for (BluetoothDevice device : pairedDevices) {

                    // Add the name to an array to display in spinner
                    bluetooth_printer_list.add(device.getName());
                    i++;
                }

            }
            Log.d("BT","Device Found");

        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();

        }


        // Items are plain Strings, so Save stores the selected device name via toString, and
        // loading matches stored values by string equality.
        ArrayAdapter<String> bluetooth_printer_spinner_adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item_my_small, bluetooth_printer_list);
        bluetooth_printer_spinner_adapter
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);




        productList = (ListView) view.findViewById(R.id.productList);
        textview_product_name = (TextView) view.findViewById(R.id.textView_product_name);

        spinner_printer1 = (Spinner) view.findViewById(R.id.pdt_printer1_code);
        spinner_printer2 = (Spinner) view.findViewById(R.id.pdt_printer2_code);
        spinner_printer3 = (Spinner) view.findViewById(R.id.pdt_printer3_code);
        spinner_printer4 = (Spinner) view.findViewById(R.id.pdt_printer4_code);
        spinner_printer5 = (Spinner) view.findViewById(R.id.pdt_printer5_code);

        spinner_printer1.setAdapter(Printer_adapter);
        spinner_printer2.setAdapter(Printer_adapter);
        spinner_printer3.setAdapter(Printer_adapter);
        spinner_printer4.setAdapter(Printer_adapter);
        spinner_printer5.setAdapter(Printer_adapter);

        spinner_bt_printer1 = (Spinner) view.findViewById(R.id.pdt_bt_printer1_code);
        spinner_bt_printer2 = (Spinner) view.findViewById(R.id.pdt_bt_printer2_code);
        spinner_bt_printer3 = (Spinner) view.findViewById(R.id.pdt_bt_printer3_code);
        spinner_bt_printer4 = (Spinner) view.findViewById(R.id.pdt_bt_printer4_code);
        spinner_bt_printer5 = (Spinner) view.findViewById(R.id.pdt_bt_printer5_code);


        // All five Bluetooth spinners share this adapter, just as the printer spinners share
        // Printer_adapter.
        spinner_bt_printer1.setAdapter(bluetooth_printer_spinner_adapter);
        spinner_bt_printer2.setAdapter(bluetooth_printer_spinner_adapter);
        spinner_bt_printer3.setAdapter(bluetooth_printer_spinner_adapter);
        spinner_bt_printer4.setAdapter(bluetooth_printer_spinner_adapter);
        spinner_bt_printer5.setAdapter(bluetooth_printer_spinner_adapter);




        Button button_save = (Button) view.findViewById(R.id.button_save);
        button_save.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // Reading the key gives the prt_code; leaving a spinner on the blank entry stores
                // "" for that slot.
                Map.Entry<String,String> item_printer1 = (Map.Entry<String,String>)spinner_printer1.getSelectedItem();
                String printer1_code = item_printer1.getKey();
                Map.Entry<String,String> item_printer2 = (Map.Entry<String,String>)spinner_printer2.getSelectedItem();
                String printer2_code = item_printer2.getKey();
                Map.Entry<String,String> item_printer3 = (Map.Entry<String,String>)spinner_printer3.getSelectedItem();
                String printer3_code = item_printer3.getKey();
                Map.Entry<String,String> item_printer4 = (Map.Entry<String,String>)spinner_printer4.getSelectedItem();
                String printer4_code = item_printer4.getKey();
                Map.Entry<String,String> item_printer5 = (Map.Entry<String,String>)spinner_printer5.getSelectedItem();
                String printer5_code = item_printer5.getKey();


                // The pattern ends with a space, so every modified_date written here carries a
                // trailing space.
                this_time_stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
                // Writes all ten slots for one product in a single statement. Before any row is
                // tapped, current_selected_product_id is null; it binds as NULL, pdt_id = NULL is
                // never true, and no row changes.
                posDB.execSQL("update t_product set " +
                        "       pdt_printer1_code = ?," +
                        "       pdt_printer2_code = ?," +
                        "       pdt_printer3_code = ?," +
                        "       pdt_printer4_code = ?," +
                        "       pdt_printer5_code = ?," +
                        "       pdt_bt_printer1_code = ?," +
                        "       pdt_bt_printer2_code = ?," +
                        "       pdt_bt_printer3_code = ?," +
                        "       pdt_bt_printer4_code = ?," +
                        "       pdt_bt_printer5_code = ?," +
                        "       modified_date = ?  " +

                        " where pdt_id =?  ;",
                        new Object[] {
                                printer1_code,
                                printer2_code,
                                printer3_code,
                                printer4_code,
                                printer5_code,
                                spinner_bt_printer1.getSelectedItem().toString(),
                                spinner_bt_printer2.getSelectedItem().toString(),
                                spinner_bt_printer3.getSelectedItem().toString(),
                                spinner_bt_printer4.getSelectedItem().toString(),
                                spinner_bt_printer5.getSelectedItem().toString(),
                                this_time_stamp,
                                current_selected_product_id });

                // The first visible row and its pixel offset are saved before the list is rebuilt
                // and then restored, so the user stays in place. For example, index 12 with top
                // -30 shows row 12 scrolled 30 pixels above the list's top padding.
                int index = productList.getFirstVisiblePosition();
                View v_scroll = productList.getChildAt(0);
                int top = (v_scroll == null) ? 0 : (v_scroll.getTop() - productList.getPaddingTop());
                // The reload uses the field search_word, so the list stays filtered by the last
                // submitted search.
                display_product(selected_category, search_word);
                productList.setSelectionFromTop(index, top);
            }
        });

        Button button_all = (Button) view.findViewById(R.id.button_all);
        button_all.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {


                // Reads the same five printer keys as Save, but the update below applies them to a
                // whole category.
                Map.Entry<String,String> item_printer1 = (Map.Entry<String,String>)spinner_printer1.getSelectedItem();
                String printer1_code = item_printer1.getKey();
                Map.Entry<String,String> item_printer2 = (Map.Entry<String,String>)spinner_printer2.getSelectedItem();
                String printer2_code = item_printer2.getKey();
                Map.Entry<String,String> item_printer3 = (Map.Entry<String,String>)spinner_printer3.getSelectedItem();
                String printer3_code = item_printer3.getKey();
                Map.Entry<String,String> item_printer4 = (Map.Entry<String,String>)spinner_printer4.getSelectedItem();
                String printer4_code = item_printer4.getKey();
                Map.Entry<String,String> item_printer5 = (Map.Entry<String,String>)spinner_printer5.getSelectedItem();
                String printer5_code = item_printer5.getKey();


                this_time_stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
                // Every product whose pdt_category_code equals selected_category gets the same ten
                // values. A search filter on the list does not narrow this update.
                posDB.execSQL("update t_product set " +
                        "       pdt_printer1_code = ?," +
                        "       pdt_printer2_code = ?," +
                        "       pdt_printer3_code = ?," +
                        "       pdt_printer4_code = ?," +
                        "       pdt_printer5_code = ?," +
                        "       pdt_bt_printer1_code = ?," +
                        "       pdt_bt_printer2_code = ?," +
                        "       pdt_bt_printer3_code = ?," +
                        "       pdt_bt_printer4_code = ?," +
                        "       pdt_bt_printer5_code = ?," +
                        "       modified_date = ?  " +

                        " where pdt_category_code  =?  ;",
                        new Object[] {
                                printer1_code,
                                printer2_code,
                                printer3_code,
                                printer4_code,
                                printer5_code,
                                spinner_bt_printer1.getSelectedItem().toString(),
                                spinner_bt_printer2.getSelectedItem().toString(),
                                spinner_bt_printer3.getSelectedItem().toString(),
                                spinner_bt_printer4.getSelectedItem().toString(),
                                spinner_bt_printer5.getSelectedItem().toString(),
                                this_time_stamp,
                                selected_category });

                int index = productList.getFirstVisiblePosition();
                View v_scroll = productList.getChildAt(0);
                int top = (v_scroll == null) ? 0 : (v_scroll.getTop() - productList.getPaddingTop());
                display_product(selected_category, search_word);
                productList.setSelectionFromTop(index, top);

            }
        });

        // For "ALL" the category-wide button is hidden and category_item_sorting stays "", which
        // sorts by name. Otherwise the category row supplies the sort key, and if that row is
        // missing the key stays "".
        if(selected_category.equals("ALL")) {
            button_all.setVisibility(View.GONE);
        }else {
            Cursor cursor_category;
            cursor_category = posDB.rawQuery("select * from t_category    where cat_code =? ", new String[] { selected_category });
            if (cursor_category != null && cursor_category.moveToFirst()) {
                category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));
            }
            cursor_category.close();
        }

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The product id comes from the row's hidden list_pdt_id view, which
                // display_product binds from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);

                String pdt_id_selected = txt.getText().toString();
                Log.d("PrinterAssign","Selected ID:"+pdt_id_selected);
                Cursor cursor;
                cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { pdt_id_selected });
                // If no product row matches, the selection, the name label and the spinners keep
                // their previous values.
                if (cursor!= null && cursor.moveToFirst()) {

                    current_selected_product_id=pdt_id_selected;

                    textview_product_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));

                    // Every printer spinner is first reset to the blank entry, because
                    // SelectSpinnerItemByKey and SelectSpinnerItemByValue leave the selection
                    // unchanged when nothing matches.
                    // Without this, a stored code that is null or no longer in t_printer would
                    // show the previous product's printer.
                    SelectSpinnerItemByKey(spinner_printer1, "");
                    SelectSpinnerItemByKey(spinner_printer2, "");
                    SelectSpinnerItemByKey(spinner_printer3, "");
                    SelectSpinnerItemByKey(spinner_printer4, "");
                    SelectSpinnerItemByKey(spinner_printer5, "");
                    SelectSpinnerItemByValue(spinner_bt_printer1, "");
                    SelectSpinnerItemByValue(spinner_bt_printer2, "");
                    SelectSpinnerItemByValue(spinner_bt_printer3, "");
                    SelectSpinnerItemByValue(spinner_bt_printer4, "");
                    SelectSpinnerItemByValue(spinner_bt_printer5, "");

                    // A stored code that is null never matches, because equals(null) is false, so
                    // that spinner stays on the blank entry set just above.
                    SelectSpinnerItemByKey(spinner_printer1, cursor.getString(cursor.getColumnIndex("pdt_printer1_code")));
                    SelectSpinnerItemByKey(spinner_printer2, cursor.getString(cursor.getColumnIndex("pdt_printer2_code")));
                    SelectSpinnerItemByKey(spinner_printer3, cursor.getString(cursor.getColumnIndex("pdt_printer3_code")));
                    SelectSpinnerItemByKey(spinner_printer4, cursor.getString(cursor.getColumnIndex("pdt_printer4_code")));
                    SelectSpinnerItemByKey(spinner_printer5, cursor.getString(cursor.getColumnIndex("pdt_printer5_code")));

                    // Bluetooth slots hold device names, so a device no longer paired has no
                    // matching entry and the spinner shows blank.
                    SelectSpinnerItemByValue(spinner_bt_printer1, cursor.getString(cursor.getColumnIndex("pdt_bt_printer1_code")));
                    SelectSpinnerItemByValue(spinner_bt_printer2, cursor.getString(cursor.getColumnIndex("pdt_bt_printer2_code")));
                    SelectSpinnerItemByValue(spinner_bt_printer3, cursor.getString(cursor.getColumnIndex("pdt_bt_printer3_code")));
                    SelectSpinnerItemByValue(spinner_bt_printer4, cursor.getString(cursor.getColumnIndex("pdt_bt_printer4_code")));
                    SelectSpinnerItemByValue(spinner_bt_printer5, cursor.getString(cursor.getColumnIndex("pdt_bt_printer5_code")));



                }
                cursor.close();

            }
        };
        productList.setOnItemClickListener(itemClickListener);
        // First load with an empty search; onResume loads again right after with the same
        // arguments.
        display_product(selected_category,"");

        SearchView searchView = ( SearchView) view.findViewById(R.id.productSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search view reloads without a filter, but the search_word field
                // keeps the old word, so a later save reloads with that word again.
                display_product(selected_category,"");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search) {
                // Only a submitted search runs a query; onQueryTextChange below returns false
                // without filtering.
                search_word= search;

                display_product(selected_category, search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroy also closes posDB after this, so the isOpen check keeps a second close from
        // running on an already closed handle.
        if(posDB.isOpen())
            posDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen())
            posDB.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list with an empty search, so changes made on other screens
        // appear when the user returns.
        display_product(selected_category, "");
    }

    /**
     * Builds one SELECT with a ? placeholder per argument, reads every matching row into a map of
     * strings and replaces the list's adapter. For example, category "DRINK" and word "tea" give
     * the conditions pdt_category_code = ? and (pdt_name like ? or pdt_code like ? or pdt_barcode
     * like ?), with args "DRINK", "%tea%", "%tea%", "%tea%".
     */
    public void display_product(String category,String search_word) {
        final ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
        ArrayList<String> query_args = new ArrayList<String>();
        String sqlquery = " SELECT * FROM t_product where pdt_id > 0  " ;
        // "ALL" skips the category condition and adds no argument, so the argument list stays in
        // step with the placeholders.
        if (!category.equals("ALL")) {
            sqlquery = sqlquery + " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }
        // A null word skips the search clause. An empty word still adds it with "%%", which
        // matches any row where at least one of the three columns is not null.
        if (!(search_word == null))    { sqlquery = sqlquery +
                " and  (   pdt_name like ?" +
                "  or pdt_code like ? " +
                "   or pdt_barcode like ?" +
                "   ) " ;
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
        }
        // The four checks are separate ifs on exact values; a sort key outside "", "CODE", "NAME"
        // and "PRICE" adds no order by clause, and SQLite then returns rows in no set order.
        if (category_item_sorting.equals(""))   { sqlquery = sqlquery + " order by pdt_name   "; }
        if (category_item_sorting.equals("CODE"))   { sqlquery = sqlquery + " order by pdt_code   "; }
        if (category_item_sorting.equals("NAME"))   { sqlquery = sqlquery + " order by pdt_name   "; }
        if (category_item_sorting.equals("PRICE"))   { sqlquery = sqlquery + " order by pdt_price   "; }
        // The arguments are passed in the order they were added, which is the order of the ? marks
        // in sqlquery.
        Cursor c = posDB.rawQuery(sqlquery, query_args.toArray(new String[0]));
        // With no rows, mylist stays empty and an empty adapter is still set below, which clears
        // the list.
        if (c != null && c.getCount() > 0) {
            int pdt_code_index = c.getColumnIndex("pdt_code");
            int pdt_name_index = c.getColumnIndex("pdt_name");
            int pdt_price_index = c.getColumnIndex("pdt_price");
            int pdt_uom_index = c.getColumnIndex("pdt_uom");
            int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
            int pdt_id_index = c.getColumnIndex("pdt_id");
            // Printer slots are carried into each row map so the row layout can show current
            // assignments next to each product.
            int pdt_printer1_code_index = c.getColumnIndex("pdt_printer1_code");
            int pdt_printer2_code_index = c.getColumnIndex("pdt_printer2_code");
            int pdt_printer3_code_index = c.getColumnIndex("pdt_printer3_code");
            int pdt_printer4_code_index = c.getColumnIndex("pdt_printer4_code");
            int pdt_printer5_code_index = c.getColumnIndex("pdt_printer5_code");

            int pdt_bt_printer1_code_index = c.getColumnIndex("pdt_bt_printer1_code");
            int pdt_bt_printer2_code_index = c.getColumnIndex("pdt_bt_printer2_code");
            int pdt_bt_printer3_code_index = c.getColumnIndex("pdt_bt_printer3_code");
            int pdt_bt_printer4_code_index = c.getColumnIndex("pdt_bt_printer4_code");
            int pdt_bt_printer5_code_index = c.getColumnIndex("pdt_bt_printer5_code");



            c.moveToFirst();
            if (c != null) {
                do {
                    String pdt_code = c.getString(pdt_code_index);
                    String pdt_name = c.getString(pdt_name_index);
                    // The price is read as a float and turned into a string here; below it is
                    // parsed back and formatted with two decimals, so 3.5 shows as "3.50".
                    String pdt_price = String.valueOf(c.getFloat(pdt_price_index));
                    String pdt_uom = c.getString(pdt_uom_index);
                    String pdt_barcode = c.getString(pdt_barcode_index);
                    String pdt_id = c.getString(pdt_id_index);
                    String pdt_printer1_code = c.getString(pdt_printer1_code_index);
                    String pdt_printer2_code = c.getString(pdt_printer2_code_index);
                    String pdt_printer3_code = c.getString(pdt_printer3_code_index);
                    String pdt_printer4_code = c.getString(pdt_printer4_code_index);
                    String pdt_printer5_code = c.getString(pdt_printer5_code_index);

                    String pdt_bt_printer1_code = c.getString(pdt_bt_printer1_code_index);
                    String pdt_bt_printer2_code = c.getString(pdt_bt_printer2_code_index);
                    String pdt_bt_printer3_code = c.getString(pdt_bt_printer3_code_index);
                    String pdt_bt_printer4_code = c.getString(pdt_bt_printer4_code_index);
                    String pdt_bt_printer5_code = c.getString(pdt_bt_printer5_code_index);

                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", String.format("%.2f", Float.valueOf(pdt_price)));
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);
                    map.put("printer1", pdt_printer1_code);
                    map.put("printer2", pdt_printer2_code);
                    map.put("printer3", pdt_printer3_code);
                    map.put("printer4", pdt_printer4_code);
                    map.put("printer5", pdt_printer5_code);

                    map.put("bt_printer1", pdt_bt_printer1_code);
                    map.put("bt_printer2", pdt_bt_printer2_code);
                    map.put("bt_printer3", pdt_bt_printer3_code);
                    map.put("bt_printer4", pdt_bt_printer4_code);
                    map.put("bt_printer5", pdt_bt_printer5_code);

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        c.close();

        // Each key in the from array is bound to the view ID at the same index in the to array, so
        // the two arrays must stay the same length and in the same order.
        MySimpleAdapter productListAdapter = new MySimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_product_assign_printer,
                new String[] {
                        "id",
                        "code",
                        "name",
                        "price",
                        "uom",
                        "barcode",
                        "printer1",
                        "printer2",
                        "printer3",
                        "printer4",
                        "printer5",
                        "bt_printer1",
                        "bt_printer2",
                        "bt_printer3",
                        "bt_printer4",
                        "bt_printer5",
                },
                new int[] { R.id.list_pdt_id,
                        R.id.list_pdt_code,
                        R.id.list_pdt_name,
                        R.id.list_pdt_price,
                        R.id.list_pdt_uom,
                        R.id.list_pdt_barcode,
                        R.id.list_printer1,
                        R.id.list_printer2,
                        R.id.list_printer3,
                        R.id.list_printer4,
                        R.id.list_printer5,
                        R.id.list_bt_printer1,
                        R.id.list_bt_printer2,
                        R.id.list_bt_printer3,
                        R.id.list_bt_printer4,
                        R.id.list_bt_printer5,

                } );
        productList.setAdapter(productListAdapter);
    }

    /**
     * Scans the ArrayAdapter<String> in order and selects the first item equal to value. If
     * nothing matches, the spinner keeps its current selection, which is why callers reset to ""
     * first. The spinner's adapter must be an ArrayAdapter of Strings or the cast fails.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value){
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Scans the LinkedHashMapAdapter entries in order and selects the first whose key equals
     * value. When there is no match, including a null value, the selection is left unchanged. The
     * spinner must use a LinkedHashMapAdapter.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value){
        LinkedHashMapAdapter<String, String> adapter = (LinkedHashMapAdapter<String, String>)spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String,String> item =    adapter.getItem(position);
            if(item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }






    private void refresh_product(){
        if(ProductSwipeRefreshLayout.isRefreshing()){
            ProductSwipeRefreshLayout.setRefreshing(false);
        }
    }
    /**
     * Returns each row as built by SimpleAdapter, which sets the text of every view in the to
     * array from its matching map key.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.list_pdt_id);

            return view;
        }
    }
}
