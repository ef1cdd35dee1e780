/*
 * Shows one category's active products as a grid and turns taps into rows of the SQLite cart in
 * the pkopitiam_db database. onCreateView opens the database, loads GST and quick-mode settings
 * from t_setting and wires the grid, and display_product fills the grid for a category code. A
 * plain tap either adds one unit straight away in quick mode or opens pop_product_selection, a
 * full-screen dialog with a quantity keypad and add-on and instruction lists whose adapters record
 * choices in the t_draft_select_* tables. insert_product_to_cart then either raises an existing
 * t_cart row's quantity or inserts a new row plus child rows built from those draft tables,
 * computing discount and GST through roundTwoDecimals. The draft tables, pdt_id_selected, this_qty
 * and posDB are state shared by these steps, and every tap empties the draft tables before
 * anything else runs.
 */
package my.com.jallevo.pkopitiamv1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class pos_tab_content_bck extends Fragment {
    /**
     * Product grid found in onCreateView; display_product replaces its adapter, so it can only run
     * after onCreateView has set this field.
     */
    GridView GridView_product;

    /**
     * Copied from the first t_setting row; only the value "YES" turns GST computation on in
     * insert_product_to_cart.
     */
    String set_gst = "";
    /**
     * Only "ITEM" makes insert_product_to_cart compute GST per cart line; with any other value
     * gst_amount stays 0 in both the update and insert branches.
     */
    String set_gst_computation = "";
    float set_gst_percentage = 0;
    /**
     * When "YES", a plain tap on a product inserts quantity 1 with entry mode DECIDE instead of
     * opening the selection dialog.
     */
    String set_quick_mode = "";

    /**
     * Scratch counter shared by every plus and minus button in the selection adapters; each click
     * reloads it from its own row's label before changing it, so no value carries over between
     * rows.
     */
    int this_qty;
    /**
     * Sort key read from t_category by display_product; when a category code has no row, the value
     * from the previous call stays in place.
     */
    String category_item_sorting = "";
    String selected_category = "";
    /**
     * Product id of the latest tap; the tap listeners, pop_product_selection, CustomListener and
     * insert_product_to_cart all read or overwrite it, so whichever call ran last decides which
     * product the next cart write uses.
     */
    String pdt_id_selected;

    Fragment this_parent_fragment;
    Activity this_parent_activity;


    /**
     * Opened in onCreateView and closed in onDestroyView and onDestroy, so every method that
     * queries it must run while the view exists.
     */
    SQLiteDatabase posDB;
    Context this_context;
    /**
     * Filled from Calendar each time a cart row is written, only to build this_time_stamp.
     */
    private int yr, mon, dy;
    private int hr, min, sec;

    /**
     * this_time_stamp holds the latest write time as "yyyy-MM-dd HH:mm:ss " with a trailing space;
     * photo_path is the folder searched for product photos named pdt_<id>.jpg.
     */
    String this_time_stamp = "", photo_path;

    /**
     * Used when the framework recreates the fragment; every field keeps its declared initial
     * value.
     */
    public pos_tab_content_bck() {
    }


    /**
     * The lint check that fragments must be recreatable through the no-arg constructor is
     * suppressed. When the fragment is rebuilt through that constructor, selected_category is
     * empty and this_context is taken from the activity in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public pos_tab_content_bck(Context context, String category) {
        selected_category = category;
        this_context = context;

    }


    /**
     * Settings are read once per view creation, so a change to t_setting only takes effect the
     * next time this view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout parameters are not applied here; the
        // fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.tab_layout, null);

        // The database is opened on every view creation because onDestroyView closes it.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        // Falls back to the activity when the no-arg constructor left this_context null, so the
        // dialog, toasts and list adapters still get a context.
        if (this_context == null) this_context = getActivity();

        // Fixed folder on external storage; both the grid cells and the dialog build pdt_<id>.jpg
        // file names from it.
        photo_path = "/sdcard/pkopitiam_photo/product/";




        // Only the first t_setting row is read; if the table is empty the four settings keep their
        // empty or zero defaults, which leaves GST off and quick mode off.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
                set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
                set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
                set_quick_mode = cursor.getString(cursor.getColumnIndex("set_quick_mode"));


            }
        }
        cursor.close();

        GridView_product = (GridView) view.findViewById(R.id.gridView_product);

        // A long press always opens the selection dialog, even in quick mode, so a quantity and
        // extras can still be chosen for any product.
        GridView_product.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {

                TextView txt = (TextView) arg1.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                // Draft selections from any earlier dialog are wiped before a new one opens, so
                // the adapters start from empty tables and insert_product_to_cart sees only this
                // product's choices.
                posDB.execSQL("delete from  t_draft_select_addon ;");
                posDB.execSQL("delete from  t_draft_select_flavor ;");
                posDB.execSQL("delete from  t_draft_select_drink ;");
                posDB.execSQL("delete from  t_draft_select_instruction ;");

                pop_product_selection(pdt_id_selected);

                // Returning true consumes the long press so the ordinary click listener does not
                // also fire for the same touch.
                return true;
            }
        });


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long id) {

                // The drafts are cleared on a plain tap too; in quick mode this means
                // insert_product_to_cart finds no add-ons, flavors, drinks or instructions to
                // attach.
                posDB.execSQL("delete from  t_draft_select_addon ;");
                posDB.execSQL("delete from  t_draft_select_flavor ;");
                posDB.execSQL("delete from  t_draft_select_drink ;");
                posDB.execSQL("delete from  t_draft_select_instruction ;");

                TextView txt = (TextView) arg1.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                // Example: with quick mode on, tapping a product whose pdt_quick_mode_method is
                // ADD_TO_QUANTITY and which already has a t_cart row raises that row's quantity by
                // 1; any other product gets a new cart row with quantity 1.
                if (set_quick_mode.equals("YES")) {
                    insert_product_to_cart(pdt_id_selected, "1", "DECIDE");
                } else {
                    pop_product_selection(pdt_id_selected);
                }
            }
        };

        GridView_product.setOnItemClickListener(itemClickListener);



        return view;
    }



    /**
     * Builds and shows the non-cancelable, full-screen dialog for one product: photo, name and
     * price, a quantity keypad starting at 1, and lists of the product's active add-ons and
     * instructions. Choices in the lists go straight into the draft tables through the adapters,
     * and the Add button later passes the quantity label's text to insert_product_to_cart with
     * entry mode NEW. Both grid listeners clear the draft tables before calling it.
     */
    public void pop_product_selection(String pdt_id) {
        pdt_id_selected = pdt_id;

        LayoutInflater inflater = LayoutInflater.from(this_context);
        View promptView = inflater.inflate(R.layout.prompt_qty, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this_context);

        alertDialogBuilder.setView(promptView);

        TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
        TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);
        ImageView promptview_image_view = (ImageView) promptView.findViewById(R.id.imageView);

        // The photo is loaded only when the file exists; otherwise the image view is left as
        // inflated.
        File file = new File(photo_path + "pdt_" + pdt_id_selected + ".jpg");
        if (file.exists()) {
            // Picasso resizes and center-crops the photo to 300 by 300 pixels before showing it.
            Picasso.with(getContext())
                    .load("file://" + photo_path + "pdt_" + pdt_id_selected + ".jpg")
                    .resize(300, 300)
                    .centerCrop()
                    .into(promptview_image_view);
        }


        // Name and price come from t_product; an unknown id leaves both labels as inflated. The
        // price is formatted with two decimals, so 3.5 shows as 3.50.
        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[]{String.valueOf(pdt_id_selected)});
        if (cursor_pdt_name != null) {
            if (cursor_pdt_name.moveToFirst()) {
                promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
                promptview_product_price.setText(String.format("%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));
            }
        }
        cursor_pdt_name.close();


        final TextView input_qty = (TextView) promptView.findViewById(R.id.product_quantity);
        // The quantity starts at 1, so Add can be pressed at once for a single item.
        input_qty.setText("1");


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

        // Each digit key replaces the whole quantity instead of appending, e.g. pressing 2 while
        // the label reads 15 gives 2.
        button_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("1");
            }
        });
        button_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("2");
            }
        });
        button_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("3");
            }
        });
        button_4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("4");
            }
        });
        button_5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("5");
            }
        });
        button_6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("6");
            }
        });
        button_7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("7");
            }
        });
        button_8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("8");
            }
        });
        button_9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("9");
            }
        });
        // The cancel key resets the quantity to 0, which the Add button then refuses until another
        // key sets a value.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input_qty.setText("0");
            }
        });
        // Adds 10 to the current value, treating an empty label as 0; e.g. 5, then +10, then +100
        // gives 115.
        button_plus_10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String current_value = input_qty.getText().toString();
                if (current_value.equals("")) {
                    current_value = "0";
                }
                int current_value_int = Integer.valueOf(current_value);
                current_value_int = current_value_int + 10;
                input_qty.setText(String.valueOf(current_value_int));
            }
        });
        // Same pattern with a step of 100, e.g. 1 becomes 101.
        button_plus_100.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String current_value = input_qty.getText().toString();
                if (current_value.equals("")) {
                    current_value = "0";
                }
                int current_value_int = Integer.valueOf(current_value);
                current_value_int = current_value_int + 100;
                input_qty.setText(String.valueOf(current_value_int));
            }
        });


        Map<String, String> new_map = new HashMap<String, String>();
        ListView AddonList = promptView.findViewById(R.id.listView_addon);


        ArrayList<HashMap<String, String>> mylist_addon = new ArrayList<HashMap<String, String>>();

        // Add-ons offered are those assigned to this product in t_addon_assignment; each
        // assignment is looked up in t_addon and left out when that add-on is missing or not
        // ACTIVE.
        Cursor c_assign1 = posDB.rawQuery("select * from t_addon_assignment    where asg_product_id = ? ", new String[]{String.valueOf(pdt_id_selected)});
        if (c_assign1 != null && c_assign1.getCount() > 0) {
            c_assign1.moveToFirst();

            if (c_assign1 != null) {
                do {

                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id = ?   and add_status ='ACTIVE'  ", new String[]{String.valueOf(c_assign1.getString(c_assign1.getColumnIndex("asg_addon_id")))});
                    if (cursor_addon != null) {
                        if (cursor_addon.moveToFirst()) {

                            String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                            String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                            String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));


                            // Each entry keeps id, name and code; only id and name are bound to
                            // row views by the adapter below.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", add_id);
                            map.put("name", add_name);
                            map.put("code", add_code);


                            mylist_addon.add(map);

                        }
                    }
                    cursor_addon.close();

                } while (c_assign1.moveToNext());
            }
        }
        c_assign1.close();


        // The adapter reads and writes t_draft_select_addon for each row, so the counts shown in
        // this list are the draft state.
        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(this_context, mylist_addon, R.layout.row_addon_selection,
                new String[]{"id", "name"},
                new int[]{R.id.list_addon_id, R.id.list_addon_name});
        AddonList.setAdapter(addonListAdapter);


        ListView InstructionList = promptView.findViewById(R.id.listView_instruction);


        ArrayList<HashMap<String, String>> mylist_instruction = new ArrayList<HashMap<String, String>>();

        // Instructions follow the same assignment-then-ACTIVE lookup, through
        // t_instruction_assignment and t_instruction.
        Cursor c_assign4 = posDB.rawQuery("select * from t_instruction_assignment    where asgi_product_id = ? ", new String[]{String.valueOf(pdt_id_selected)});
        if (c_assign4 != null && c_assign4.getCount() > 0) {
            c_assign4.moveToFirst();

            if (c_assign4 != null) {
                do {

                    Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction     where ins_id = ?   and ins_status ='ACTIVE'  ", new String[]{String.valueOf(c_assign4.getString(c_assign4.getColumnIndex("asgi_instruction_id")))});
                    if (cursor_instruction != null) {
                        if (cursor_instruction.moveToFirst()) {

                            String ins_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id"));
                            String ins_name = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name"));
                            String ins_code = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code"));


                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", ins_id);
                            map.put("name", ins_name);
                            map.put("code", ins_code);


                            mylist_instruction.add(map);

                        }
                    }
                    cursor_instruction.close();

                } while (c_assign4.moveToNext());
            }
        }
        c_assign4.close();


        MyInstructionSelectionAdapter instructionListAdapter = new MyInstructionSelectionAdapter(this_context, mylist_instruction, R.layout.row_instruction_selection,
                new String[]{"id", "name"},
                new int[]{R.id.list_instruction_id, R.id.list_instruction_name});
        InstructionList.setAdapter(instructionListAdapter);


        // With cancelling disabled, back presses and outside touches do not close the dialog; only
        // the close button or an accepted Add does.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        // Clearing these flags lets the dialog window take focus and bring up the soft keyboard,
        // which SOFT_INPUT_STATE_ALWAYS_VISIBLE then asks to show.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertD.show();

        // full screen
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The size is set after show(), copying the window's current attributes first so only
        // width and height change to fill the screen.
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        //end full screen

        Button button_add = promptView.findViewById(R.id.button_add);
        // One CustomListener per button, both bound to the same dialog and view; the listener
        // chooses its action from the clicked view's id.
        button_add.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));
    }

    /**
     * Handles the dialog's add and close buttons. It keeps the dialog and its content view so
     * onClick reads the quantity label at click time, after any keypad presses, rather than when
     * the listener was created.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.button_add:
                    final TextView input_qty = (TextView) promptView.findViewById(R.id.product_quantity);
                    // Empty text and "0" are rejected with a centered toast and the dialog stays
                    // open; any other text, e.g. "115", closes the dialog and is added to the
                    // cart.
                    if (input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0")) {
                        Toast toast = Toast.makeText(this_context, "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } else {
                        // The dialog is dismissed first, then the cart row is written with entry
                        // mode NEW, which never merges into an existing t_cart row.
                        dialog.dismiss();
                        insert_product_to_cart(pdt_id_selected, input_qty.getText().toString(), "NEW");
                    }

                    break;

                case R.id.button_close:
                    // Closes without writing to the cart; draft rows written by the lists stay in
                    // their tables until the next tap clears them.
                    dialog.cancel();
                    break;
            }
        }
    }


    /**
     * Grid adapter over the product maps built by display_product that also loads each cell's
     * photo from photo_path.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {


        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView this_selected_pdt_id = (TextView) view.findViewById(R.id.list_pdt_id);

            // Every cell's overlay grid is set to GONE before the photo is handled.
            GridLayout gridlayout_overlay_grid = (GridLayout) view.findViewById(R.id.image_overlay_grid);
            ImageView photo_imageview = (ImageView) view.findViewById(R.id.image_view_product);

            photo_imageview.setDrawingCacheEnabled(true);
            gridlayout_overlay_grid.setVisibility(View.GONE);

            // The file name uses the id the superclass has just bound, e.g. id 12 gives pdt_12.jpg
            // inside photo_path.
            File file = new File(photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg");
            if (file.exists()) {
                Picasso.with(getContext())
                        .load("file://" + photo_path + "pdt_" + this_selected_pdt_id.getText().toString() + ".jpg")
                        .resize(100, 100)
                        .centerCrop()
                        .into(photo_imageview);
            } else {
                // Cells are recycled, so when a product has no photo any pending load for this
                // view is cancelled and the image cleared; otherwise the previous product's photo
                // could stay in the cell.
                Picasso.with(getContext()).cancelRequest(photo_imageview);
                photo_imageview.setImageDrawable(null);
            }



            return view;

        }


    }



    /**
     * Fills the grid with the ACTIVE products of one category code, ordered as that category's
     * cat_item_sorting says. Each product becomes a map of strings that the grid adapter binds to
     * the cell's labels, and the id label is what the tap listeners read back. It relies on posDB
     * and GridView_product having been set by onCreateView.
     */
    public void display_product(String category) {

        Cursor cursor_category = posDB.rawQuery("select * from t_category    where cat_code =? ", new String[]{String.valueOf(category)});
        if (cursor_category != null) {
            if (cursor_category.moveToFirst()) {
                category_item_sorting = cursor_category.getString(cursor_category.getColumnIndex("cat_item_sorting"));
            }
        }
        cursor_category.close();


        String query;
        Map<String, String> new_map = new HashMap<String, String>();
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        query = " SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  FROM t_product  where pdt_category_code =  ?  and pdt_status = 'ACTIVE'  ";

        // Empty or NAME sorts by pdt_name, CODE by pdt_code, PRICE by pdt_price, and any other
        // value appends no ORDER BY. The checks are separate ifs, but at most one of them can
        // match a given value.
        if (category_item_sorting.equals("")) {
            query = query + " order by pdt_name   ";
        }if (category_item_sorting.equals("CODE")) {
            query = query  + " order by pdt_code   ";
        }
        if (category_item_sorting.equals("NAME")) {
            query = query  + " order by pdt_name   ";
        }
        if (category_item_sorting.equals("PRICE")) {
            query = query  + " order by pdt_price   ";
        }
        // The category code is bound as a query argument rather than joined into the SQL text.
        Cursor c = posDB.rawQuery(query, new String[]{String.valueOf(category)});

        // With no rows the list stays empty and an empty adapter is still set, which clears
        // whatever category was shown before.
        if (c != null && c.getCount() > 0) {

            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");

            c.moveToFirst();
            if (c != null) {

                // Loop through all Results
                do {

                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // The price passes through float and String.valueOf, so a stored 3.50 becomes
                    // "3.5" and 2.00 becomes "2.0" in the map.
                    String pdt_price = String.valueOf(c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);


                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", pdt_price);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);

                } while (c.moveToNext());
            }

        }
        c.close();

        // The from and to arrays pair up by position, so "id" lands in list_pdt_id, the label both
        // grid listeners read.
        MySimpleCursorAdapter productListAdapter =
                new MySimpleCursorAdapter(getActivity(), mylist, R.layout.row_product_grid,
                        new String[]{"id", "code", "name", "price", "uom", "barcode"},
                        new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom,R.id.list_pdt_barcode});
        GridView_product.setAdapter(productListAdapter);


    }


    /**
     * Writes one product into the cart. Entry mode DECIDE may merge into an existing t_cart row
     * for the product when its pdt_quick_mode_method is ADD_TO_QUANTITY; every other case inserts
     * a new t_cart row plus add-on, flavor, drink and instruction rows taken from the draft
     * tables. input_qty must be numeric text because it goes through Double.valueOf, and an
     * unknown pdt_id writes nothing.
     */
    public void insert_product_to_cart(String pdt_id, String input_qty, String entry_mode) {
        pdt_id_selected = pdt_id;

        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[]{String.valueOf(pdt_id_selected)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                String add_method = "NEW";
                // Only DECIDE can lead to UPDATE; NEW from the dialog always inserts, even when
                // the product is already in the cart.
                if (entry_mode.equals("DECIDE")) {
                    if (cursor.getString(cursor.getColumnIndex("pdt_quick_mode_method")).equals("ADD_TO_QUANTITY")) {
                        // Only the existence of a cart row matters here; the update branch runs
                        // the same query again to read the row's values.
                        Cursor cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = ? ", new String[]{String.valueOf(pdt_id_selected)});
                        if (cursor_cart != null) {
                            if (cursor_cart.moveToFirst()) {
                                add_method = "UPDATE";
                            }
                        }
                        cursor_cart.close();
                    }
                }


                if (add_method.equals("UPDATE")) {
                    // Timestamp in yyyy-MM-dd HH:mm:ss form with a trailing space; Calendar months
                    // start at 0, hence mon + 1, e.g. month 0, day 3, 09:05:07 gives yyyy-01-03
                    // 09:05:07 followed by a space.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    String selected_crt_id;
                    double gst_percentage;
                    double input_price;
                    double input_quantity;
                    double input_discount_percentage;
                    double input_discount_value;
                    double product_amount;
                    double total_amount;
                    String crt_gst_code;
                    String crt_gst_mode;

                    // Reads the first t_cart row for this product; if several rows carry the
                    // product, only that first one is updated.
                    Cursor cursor_cart = posDB.rawQuery("select * from t_cart where crt_product_id = ? ", new String[]{String.valueOf(pdt_id_selected)});
                    if (cursor_cart != null) {
                        if (cursor_cart.moveToFirst()) {
                            selected_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")) ;
                            // Cart values are read back as strings and parsed with Double.valueOf,
                            // so these columns must hold numeric text.
                            gst_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage"))) ;
                            input_price = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price"))) ;
                            input_quantity = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity"))) ;
                            // The new quantity adds to the stored one, e.g. stored 2 plus input 1
                            // gives 3, and the price stays the cart row's own crt_price rather
                            // than the current product price.
                            input_quantity = input_quantity + Double.valueOf(input_qty) ;
                            input_discount_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage"))) ;
                            input_discount_value = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value"))) ;

                            // product_amount is price times the new quantity plus the stored
                            // crd_total_amount of every t_cart_addon and t_cart_drink row for this
                            // cart line, summed as stored; e.g. 3.50 × 3 = 10.50 plus one add-on
                            // row of 1.00 gives 11.50.
                            product_amount = input_price * input_quantity;
                            double total_addon_amount = 0;
                            Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
                            if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                cursor_addon.moveToFirst();
                                if (cursor_addon != null) {
                                    do {
                                        total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                                    } while (cursor_addon.moveToNext());
                                }
                            }
                            cursor_addon.close();
                            product_amount = product_amount + total_addon_amount;



                            double total_drink_amount = 0;
                            Cursor cursor_drink = posDB.rawQuery("select * from t_cart_drink    where crd_crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
                            if (cursor_drink != null && cursor_drink.getCount() > 0) {
                                cursor_drink.moveToFirst();
                                if (cursor_drink != null) {
                                    do {
                                        total_drink_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("crd_total_amount"));
                                    } while (cursor_drink.moveToNext());
                                }
                            }
                            cursor_drink.close();
                            product_amount = product_amount + total_drink_amount;



                            double total_flavor_amount = 0;

                            double total_discount;
                            double before_gst_amount;
                            // The discount is a percentage of product_amount plus a fixed value,
                            // rounded to two decimals; e.g. 20.00 with 10% and 1.00 gives 2.00 +
                            // 1.00 = 3.00 and before_gst_amount 17.00.
                            total_discount = product_amount * input_discount_percentage / 100;
                            total_discount = total_discount + input_discount_value;
                            total_discount = roundTwoDecimals(total_discount);
                            before_gst_amount = product_amount - total_discount;

                            double gst_amount = 0.00;
                            // GST uses the mode and rate saved on the cart row, not the product's
                            // current settings.
                            crt_gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                            crt_gst_code = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"));
                            if (set_gst.equals("YES")) {
                                if (set_gst_computation.equals("ITEM")) {
                                    if (crt_gst_mode.equals("INCLUSIVE")) {
                                        // INCLUSIVE takes the tax out of the amount: 10.60 at 6%
                                        // gives 10.60 × 6 / 106 = 0.60 GST, total 10.60 and
                                        // before-GST 10.00.
                                        gst_amount = before_gst_amount * gst_percentage / (100 + gst_percentage);
                                        gst_amount = roundTwoDecimals(gst_amount);
                                        total_amount = before_gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                        before_gst_amount = total_amount - gst_amount;
                                    } else {
                                        // EXCLUSIVE adds the tax on top: 10.00 at 6% gives 0.60
                                        // GST and a total of 10.60.
                                        gst_amount = before_gst_amount * gst_percentage / 100;
                                        gst_amount = roundTwoDecimals(gst_amount);
                                        total_amount = before_gst_amount + gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                    }

                                } else {
                                    // Without per-item computation, or with GST off, the total is
                                    // the rounded before-GST amount and gst_amount stays 0.
                                    total_amount = before_gst_amount;
                                    total_amount = roundTwoDecimals(total_amount);
                                }
                            } else {
                                total_amount = before_gst_amount;
                                total_amount = roundTwoDecimals(total_amount);
                            }

                            // All values are bound as strings to the placeholders in order;
                            // crt_gst_mode, crt_gst_code and crt_gst_percentage are not touched by
                            // this update.
                            posDB.execSQL("update t_cart set " +
                                    "crt_quantity = ?, " +
                                    "      crt_price = ?, " +
                                    "     crt_total_addon = ?, " +
                                    "     crt_total_flavor = ?, " +
                                    "     crt_total_drink = ?, " +
                                    "     crt_total_before_gst = ?, " +
                                    "     crt_discount_percentage = ?, " +
                                    "     crt_discount_value = ?, " +
                                    "     crt_discount_total = ?, " +
                                    "     crt_gst_amount = ?, " +
                                    "     crt_total_amount = ?, " +
                                    "     modified_date = ? " +
                                    " where crt_id =?  ;", new Object[]{
                                    String.valueOf(input_quantity),
                                    String.valueOf(input_price),
                                    String.valueOf(total_addon_amount),
                                    String.valueOf(total_flavor_amount),
                                    String.valueOf(total_drink_amount),
                                    String.valueOf(before_gst_amount),
                                    String.valueOf(input_discount_percentage),
                                    String.valueOf(input_discount_value),
                                    String.valueOf(total_discount),
                                    String.valueOf(gst_amount),
                                    String.valueOf(total_amount),
                                    this_time_stamp,
                                    selected_crt_id});

                        }
                    }
                    cursor_cart.close();


                } else {


                    double product_amount;
                    // A new row's base amount is the current t_product price times the requested
                    // quantity, e.g. 3.50 × 2 = 7.00.
                    product_amount = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))) * Double.valueOf(input_qty.toString());

                    double total_addon_amount = 0;
                    // Each draft add-on adds its quantity times the current t_addon price, e.g. 2
                    // × 1.50 = 3.00; a draft row whose add-on is missing adds nothing. This cursor
                    // stays open because the same rows are walked again once the cart row exists.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);
                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {

                                Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ", new String[]{String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                                if (cursor_addon_info != null) {
                                    if (cursor_addon_info.moveToFirst()) {
                                        String item_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                        double item_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                        total_addon_amount += cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * item_price;
                                    }

                                }
                                cursor_addon_info.close();

                            } while (cursor_addon.moveToNext());
                        }
                    }
                    product_amount = product_amount + total_addon_amount;

                    double total_flavor_amount = 0;
                    // Flavors are totalled the same way from t_flavor prices, and the cursor is
                    // likewise kept open for the child inserts.
                    Cursor cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor ", null);
                    if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                        cursor_flavor.moveToFirst();
                        if (cursor_flavor != null) {
                            do {

                                Cursor cursor_flavor_info = posDB.rawQuery("select * from t_flavor    where fav_id = ? ", new String[]{String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id")))});
                                if (cursor_flavor_info != null) {
                                    if (cursor_flavor_info.moveToFirst()) {
                                        String item_name = cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name"));
                                        double item_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));
                                        total_flavor_amount += cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity")) * item_price;
                                    }
                                }
                                cursor_flavor_info.close();

                            } while (cursor_flavor.moveToNext());
                        }
                    }
                    product_amount = product_amount + total_flavor_amount;

                    double total_drink_amount = 0;
                    // Drinks are totalled the same way from t_drink prices, with the cursor kept
                    // open for the child inserts.
                    Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink ", null);
                    if (cursor_drink != null && cursor_drink.getCount() > 0) {
                        cursor_drink.moveToFirst();
                        if (cursor_drink != null) {
                            do {

                                Cursor cursor_drink_info = posDB.rawQuery("select * from t_drink    where drk_id = ? ", new String[]{String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id")))});
                                if (cursor_drink_info != null) {
                                    if (cursor_drink_info.moveToFirst()) {
                                        String item_name = cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name"));
                                        double item_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));
                                        total_drink_amount += cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity")) * item_price;
                                    }
                                }
                                cursor_drink_info.close();

                            } while (cursor_drink.moveToNext());
                        }
                    }
                    product_amount = product_amount + total_drink_amount;

                    double total_instruction_amount = 0;
                    // The instruction draft cursor opened here is reused after the cart insert to
                    // create t_cart_instruction rows.
                    Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction ", null);
                    if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                        cursor_instruction.moveToFirst();
                        if (cursor_instruction != null) {
                            do {

                                Cursor cursor_instruction_info = posDB.rawQuery("select * from t_instruction    where ins_id = ? ", new String[]{String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id")))});

                                    if (cursor_instruction_info != null) {
                                        cursor_instruction_info.moveToFirst();
                                    }
                                    cursor_instruction_info.close();

                            } while (cursor_instruction.moveToNext());
                        }
                    }
                    product_amount = product_amount + total_instruction_amount;


                    String crt_gst_code = "";
                    String crt_gst_mode = "";
                    double gst_percentage = 0;
                    // The rate comes from t_gst by the product's pdt_gst_code; a code with no row
                    // leaves the rate at 0.
                    Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? ", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code")))});
                    if (cursor_gst != null) {
                        if (cursor_gst.moveToFirst()) {
                            gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                        }
                    }
                    cursor_gst.close();


                    double total_discount;
                    double before_gst_amount;
                    total_discount = 0;
                    // New rows start with no discount, so before_gst_amount equals product_amount
                    // until an inclusive split changes it.
                    before_gst_amount = product_amount - total_discount;


                    double gst_amount = 0.00;
                    double total_amount = 0;
                    crt_gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                    crt_gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));
                    if (set_gst.equals("YES")) {
                        if (set_gst_computation.equals("ITEM")) {
                            if (crt_gst_mode.equals("INCLUSIVE")) {
                                gst_amount = before_gst_amount * gst_percentage / (100 + gst_percentage);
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
                            // When GST is off or not computed per ITEM, the row is stored without
                            // GST: amount and rate 0, empty mode and code.
                            gst_amount = 0;
                            total_amount = before_gst_amount;
                            total_amount = roundTwoDecimals(total_amount);
                            gst_percentage = 0;
                            crt_gst_mode = "";
                            crt_gst_code = "";
                        }
                    } else {
                        gst_amount = 0;
                        total_amount = before_gst_amount;
                        total_amount = roundTwoDecimals(total_amount);
                        gst_percentage = 0;
                        crt_gst_mode = "";
                        crt_gst_code = "";
                    }

                    // Same timestamp format as the update branch; the new row gets it as both
                    // created_date and modified_date.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


                    // crt_cart_id is the literal '1' and the three discount columns start at
                    // '0.00'. The 20 placeholders are filled in order from the array: 12 values
                    // before the three '0.00' literals and 8 after, so both lists must change
                    // together. The quantity goes through Double, so input "2" is stored as "2.0".
                    posDB.execSQL(
                            "insert into t_cart (" +
                                    "   crt_cart_id ," +
                                    "   crt_product_id ," +
                                    "   crt_product_code," +
                                    "   crt_product_barcode," +
                                    "   crt_product_name," +
                                    "   crt_product_description," +
                                    "   crt_price ," +
                                    "   crt_cost," +
                                    "   crt_quantity," +
                                    "   crt_uom," +
                                    "   crt_total_addon," +
                                    "   crt_total_flavor," +
                                    "   crt_total_drink," +
                                    "   crt_discount_percentage," +
                                    "   crt_discount_value," +
                                    "   crt_discount_total," +
                                    "   crt_total_before_gst," +
                                    "   crt_gst_mode," +
                                    "   crt_gst_code," +
                                    "   crt_gst_percentage," +
                                    "   crt_gst_amount," +
                                    "   crt_total_amount," +
                                    "   created_date," +
                                    "   modified_date" +
                                    "    ) values (  '1'," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   '0.00'," +
                                    "   '0.00'," +
                                    "   '0.00'," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "   ?," +
                                    "  ?" +
                                    "  );", new Object[]{
                                    cursor.getString(cursor.getColumnIndex("pdt_id")),
                                    cursor.getString(cursor.getColumnIndex("pdt_code")),
                                    cursor.getString(cursor.getColumnIndex("pdt_barcode")),
                                    cursor.getString(cursor.getColumnIndex("pdt_name")),
                                    cursor.getString(cursor.getColumnIndex("pdt_description")),
                                    cursor.getString(cursor.getColumnIndex("pdt_price")),
                                    cursor.getString(cursor.getColumnIndex("pdt_cost")),
                                    String.valueOf(Double.valueOf(input_qty.toString()) + 0),
                                    cursor.getString(cursor.getColumnIndex("pdt_uom")),
                                    String.valueOf(total_addon_amount),
                                    String.valueOf(total_flavor_amount),
                                    String.valueOf(total_drink_amount),
                                    String.valueOf(before_gst_amount),
                                    crt_gst_mode,
                                    crt_gst_code,
                                    String.valueOf(gst_percentage),
                                    String.valueOf(gst_amount),
                                    String.valueOf(total_amount),
                                    this_time_stamp,
                                    this_time_stamp});


                    // The new cart row's id is taken as the largest ROWID in t_cart right after
                    // the insert; each child row written below stores it as the link back to this
                    // cart line.
                    Long lastId = 0L;
                    String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                    if (cursor_last_id != null) {
                        if (cursor_last_id.moveToFirst()) {
                            lastId = cursor_last_id.getLong(0);
                        }
                    }
                    cursor_last_id.close();


                    // ADD ON
                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                        // The draft add-on cursor is rewound to walk the same rows that were used
                        // for the total.
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {

                                Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ", new String[]{String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                                if (cursor_addon_info != null) {
                                    if (cursor_addon_info.moveToFirst()) {
                                        double item_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                        double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * item_price;
                                        // Add-ons with quantity 0, as left when minus is pressed
                                        // back to 0, get no t_cart_addon row.
                                        if (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) > 0) {
                                            posDB.execSQL("insert into t_cart_addon (" +
                                                    "   crd_cart_id ," +
                                                    "   crd_crt_id ," +
                                                    "   crd_addon_id ," +
                                                    "   crd_addon_code ," +
                                                    "   crd_addon_name," +
                                                    "   crd_price," +
                                                    "   crd_cost," +
                                                    "   crd_quantity ," +
                                                    "   crd_uom," +
                                                    "   crd_total_amount," +
                                                    "   created_date," +
                                                    "   modified_date" +
                                                    "    ) values (  '1'," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "  ?" +
                                                    "  );", new Object[]{
                                                    String.valueOf(lastId),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")),
                                                    cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")),
                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")),
                                                    String.valueOf(this_addon_total_amount),
                                                    this_time_stamp,
                                                    this_time_stamp});
                                        }
                                    }
                                }
                                cursor_addon_info.close();


                            } while (cursor_addon.moveToNext());
                        }
                    }
                    cursor_addon.close();

                    //Flavor
                    if (cursor_flavor != null && cursor_flavor.getCount() > 0) {
                        // A t_cart_flavor row is written for each draft entry whose flavor exists,
                        // with no quantity check, and its total is quantity times the current
                        // fav_price.
                        cursor_flavor.moveToFirst();
                        if (cursor_flavor != null) {
                            do {

                                Cursor cursor_flavor_info = posDB.rawQuery("select * from t_flavor    where fav_id = ? ", new String[]{String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id")))});
                                if (cursor_flavor_info != null) {
                                    if (cursor_flavor_info.moveToFirst()) {
                                        double item_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));
                                        double this_flavor_total_amount = cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity")) * item_price;

                                        posDB.execSQL("insert into t_cart_flavor (" +
                                                "   crf_cart_id ," +
                                                "   crf_crt_id ," +
                                                "   crf_flavor_id ," +
                                                "   crf_flavor_code ," +
                                                "   crf_flavor_name," +
                                                "   crf_price," +
                                                "   crf_cost," +
                                                "   crf_quantity ," +
                                                "   crf_uom," +
                                                "   crf_total_amount," +
                                                "   created_date," +
                                                "   modified_date" +
                                                "    ) values (  '1'," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "  ?" +
                                                "  );", new Object[]{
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
                                                this_time_stamp});


                                    }
                                }
                                cursor_flavor_info.close();


                            } while (cursor_flavor.moveToNext());
                        }
                    }
                    cursor_flavor.close();


                    //  Drink
                    if (cursor_drink != null && cursor_drink.getCount() > 0) {
                        // Drinks follow the same pattern into t_cart_drink, also with no quantity
                        // check, totalling quantity times the current drk_price.
                        cursor_drink.moveToFirst();
                        if (cursor_drink != null) {
                            do {

                                Cursor cursor_drink_info = posDB.rawQuery("select * from t_drink    where drk_id = ? ", new String[]{String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id")))});
                                if (cursor_drink_info != null) {
                                    if (cursor_drink_info.moveToFirst()) {
                                        double item_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));
                                        double this_drink_total_amount = cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity")) * item_price;

                                        posDB.execSQL("insert into t_cart_drink (" +
                                                "   crd_cart_id ," +
                                                "   crd_crt_id ," +
                                                "   crd_drink_id ," +
                                                "   crd_drink_code ," +
                                                "   crd_drink_name," +
                                                "   crd_price," +
                                                "   crd_cost," +
                                                "   crd_quantity ," +
                                                "   crd_uom," +
                                                "   crd_total_amount," +
                                                "   created_date," +
                                                "   modified_date" +
                                                "    ) values (  '1'," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "   ?," +
                                                "  ?" +
                                                "  );", new Object[]{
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
                                                this_time_stamp});


                                    }
                                }
                                cursor_drink_info.close();


                            } while (cursor_drink.moveToNext());
                        }
                    }
                    cursor_drink.close();


                    if (cursor_instruction != null && cursor_instruction.getCount() > 0) {
                        // The instruction draft cursor is rewound here so the selected
                        // instructions can be copied into t_cart_instruction.
                        cursor_instruction.moveToFirst();
                        if (cursor_instruction != null) {
                            do {

                                Cursor cursor_instruction_info = posDB.rawQuery("select * from t_instruction    where ins_id = ? ", new String[]{String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id")))});
                                if (cursor_instruction_info != null) {
                                    if (cursor_instruction_info.moveToFirst()) {

                                        // Instructions are stored only when selected, that is with
                                        // a quantity above 0, and carry no price or total.
                                        if (cursor_instruction.getDouble(cursor_instruction.getColumnIndex("dst_quantity")) > 0) {

                                            posDB.execSQL("insert into t_cart_instruction (" +
                                                    "   cri_cart_id ," +
                                                    "   cri_crt_id ," +
                                                    "   cri_instruction_id ," +
                                                    "   cri_instruction_code ," +
                                                    "   cri_instruction_name," +
                                                    "   cri_quantity ," +
                                                    "   cri_uom," +
                                                    "   created_date," +
                                                    "   modified_date" +
                                                    "    ) values (  '1'," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "   ?," +
                                                    "  ?" +
                                                    "  );", new Object[]{
                                                    String.valueOf(lastId),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_id")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_code")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_name")),
                                                    cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_quantity")),
                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_uom")),
                                                    this_time_stamp,
                                                    this_time_stamp});
                                        }

                                    }
                                }
                                cursor_instruction_info.close();


                            } while (cursor_instruction.moveToNext());
                        }
                    }
                    cursor_instruction.close();


                }



            }
        }
        // The product cursor stays open through both branches because the insert reads its
        // columns, and is closed only here.
        cursor.close();


    }


    /**
     * Adapter for the dialog's add-on rows. Each row shows the draft quantity of its add-on and
     * has plus and minus buttons that change the label and mirror the new count into
     * t_draft_select_addon, inserting a draft row the first time and updating it afterwards.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            String addon_id_selected = txt.getText().toString();


            final TextView qty;
            qty = (TextView) view.findViewById(R.id.list_addon_qty);
            // The count shown comes from the draft table, so a row scrolled out and back in shows
            // the saved count, and an add-on with no draft row shows 0.
            Cursor cursor_qty = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[]{String.valueOf(addon_id_selected)});
            qty.setText(cursor_qty.moveToFirst() ? String.valueOf(cursor_qty.getInt(cursor_qty.getColumnIndex("dsa_quantity"))) : "0");
            cursor_qty.close();
            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Listeners are set on every getView call because row views are recycled; each click
            // handler captures this call's label and add-on id.
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The label is read at click time, e.g. label 2 becomes 3 both on screen and
                    // in the draft table; there is no upper limit.
                    this_qty = Integer.valueOf(qty.getText().toString());
                        this_qty = this_qty + 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[]{String.valueOf(addon_id_selected)});
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_addon set " +
                                    "   dsa_quantity = ? " +
                                    "  where  dsa_addon_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                        } else {
                            posDB.execSQL("insert into t_draft_select_addon ( " +
                                    "   dsa_addon_id , " +
                                    "   dsa_quantity " +

                                    "   ) values (  ?,   ?   );", new Object[]{String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_addon.close();


                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    // Minus stops at 0: at 0 the click changes nothing, and going from 1 to 0
                    // leaves a draft row with quantity 0 rather than deleting it.
                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[]{String.valueOf(addon_id_selected)});
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_addon set " +
                                    "   dsa_quantity = ? " +
                                    "  where  dsa_addon_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                        } else {
                            posDB.execSQL("insert into t_draft_select_addon ( " +
                                    "   dsa_addon_id , " +
                                    "   dsa_quantity " +

                                    "   ) values (  ?,   ?   );", new Object[]{String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_addon.close();
                    }


                }
            });


            return view;
        }
    }


    /**
     * Adapter for instruction rows with the same plus and minus pattern over
     * t_draft_select_instruction, except that plus stops at 1 so each instruction is either
     * selected or not.
     */
    public class MyInstructionSelectionAdapter extends SimpleAdapter {

        public MyInstructionSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_instruction_id);
            String instruction_id_selected = txt.getText().toString();


            final TextView qty;
            qty = (TextView) view.findViewById(R.id.list_instruction_qty);
            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    // an instruction can only be selected once
                    if (this_qty < 1) {
                        // E.g. a first press turns 0 into 1 and writes it to the draft table; a
                        // second press at 1 does nothing.
                        this_qty = this_qty + 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction    where dst_instruction_id = ? ", new String[]{String.valueOf(instruction_id_selected)});
                        if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_instruction set " +
                                    "   dst_quantity = ? " +
                                    "  where  dst_instruction_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(instruction_id_selected)});
                        } else {
                            posDB.execSQL("insert into t_draft_select_instruction ( " +
                                    "   dst_instruction_id , " +
                                    "   dst_quantity " +

                                    "   ) values (  ?,   ?   );", new Object[]{String.valueOf(instruction_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_instruction.close();
                    }

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    // Minus stops at 0, so pressing it on a selected instruction turns it off by
                    // storing quantity 0.
                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction    where dst_instruction_id = ? ", new String[]{String.valueOf(instruction_id_selected)});
                        if (cursor_instruction != null && cursor_instruction.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_instruction set " +
                                    "   dst_quantity = ? " +
                                    "  where  dst_instruction_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(instruction_id_selected)});
                        } else {
                            posDB.execSQL("insert into t_draft_select_instruction ( " +
                                    "   dst_instruction_id , " +
                                    "   dst_quantity " +

                                    "   ) values (  ?,   ?   );", new Object[]{String.valueOf(instruction_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_instruction.close();
                    }


                }
            });


            return view;
        }
    }

    /**
     * Adapter for flavor rows that writes counts to t_draft_select_flavor with the same rules as
     * add-ons: plus has no upper limit and minus stops at 0.
     */
    public class MyFlavorSelectionAdapter extends SimpleAdapter {

        public MyFlavorSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_flavor_id);
            String flavor_id_selected = txt.getText().toString();


            final TextView qty;
            qty = (TextView) view.findViewById(R.id.list_flavor_qty);
            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));
                    // Upsert keyed by flavor id: update when a draft row exists, otherwise insert
                    // one with the new count.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_flavor    where dsf_flavor_id = ? ", new String[]{String.valueOf(flavor_id_selected)});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {
                        posDB.execSQL("update t_draft_select_flavor set " +
                                "   dsf_quantity = ? " +
                                "  where  dsf_flavor_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(flavor_id_selected)});
                    } else {
                        posDB.execSQL("insert into t_draft_select_flavor ( " +
                                "   dsf_flavor_id , " +
                                "   dsf_quantity " +

                                "   ) values (  ?,   ?   );", new Object[]{String.valueOf(flavor_id_selected), String.valueOf(this_qty)});
                    }
                    cursor_addon.close();


                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_flavor    where dsf_flavor_id = ? ", new String[]{String.valueOf(flavor_id_selected)});
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_flavor set " +
                                    "   dsf_quantity = ? " +
                                    "  where  dsf_flavor_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(flavor_id_selected)});
                        } else {
                            posDB.execSQL("insert into t_draft_select_flavor ( " +
                                    "   dsf_flavor_id , " +
                                    "   dsf_quantity " +

                                    "   ) values (  ?,   ?   );", new Object[]{String.valueOf(flavor_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_addon.close();
                    }


                }
            });


            return view;
        }
    }

    /**
     * Adapter for drink rows, working like the flavor adapter but over t_draft_select_drink.
     */
    public class MyDrinkSelectionAdapter extends SimpleAdapter {

        public MyDrinkSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_drink_id);
            String drink_id_selected = txt.getText().toString();


            final TextView qty;
            qty = (TextView) view.findViewById(R.id.list_drink_qty);
            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));
                    // Upsert keyed by drink id: update when a draft row exists, otherwise insert
                    // one with the new count.
                    Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink    where dsd_drink_id = ? ", new String[]{String.valueOf(drink_id_selected)});
                    if (cursor_drink != null && cursor_drink.moveToFirst()) {
                        posDB.execSQL("update t_draft_select_drink set " +
                                "   dsd_quantity = ? " +
                                "  where  dsd_drink_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(drink_id_selected)});
                    } else {
                        posDB.execSQL("insert into t_draft_select_drink ( " +
                                "   dsd_drink_id , " +
                                "   dsd_quantity " +

                                "   ) values (  ?,   ?   );", new Object[]{String.valueOf(drink_id_selected), String.valueOf(this_qty)});
                    }
                    cursor_drink.close();


                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    if (this_qty > 0) {
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink    where dsd_drink_id = ? ", new String[]{String.valueOf(drink_id_selected)});
                        if (cursor_drink != null && cursor_drink.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_drink set " +
                                    "   dsd_quantity = ? " +
                                    "  where  dsd_drink_id = ?  ;", new Object[]{String.valueOf(this_qty), String.valueOf(drink_id_selected)});
                        } else {
                            posDB.execSQL("insert into t_draft_select_drink ( " +
                                    "   dsd_drink_id , " +
                                    "   dsd_quantity " +

                                    "   ) values (  ?,   ?   );", new Object[]{String.valueOf(drink_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_drink.close();
                    }


                }
            });


            return view;
        }
    }


    /**
     * Returns true when Double.parseDouble accepts the text, e.g. "3.5" or "-2", and false for
     * text such as "abc". A null argument throws NullPointerException, which this catch does not
     * cover.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Rounds half up to at most two decimals by formatting and parsing back, e.g. 0.4286 gives
     * 0.43, and 3.0 formats as "3" and parses back to 3.0. insert_product_to_cart applies it to
     * its GST, discount and total figures.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    interface call_added_product {
        void inform_product_added(String pdt_id);
    }

    interface call_refresh_cart {
        public void refresh_cart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The database is closed with the view because onCreateView reopens it; the isOpen check
        // lets onDestroy skip the close when onDestroyView has already done it.
        if (posDB.isOpen()) posDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) posDB.close();
    }

}
