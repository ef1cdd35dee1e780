/*
 * Shows the fields chosen for the export layout as a drag-sortable list and, on save, writes the
 * on-screen order back as exp_sorting. compute_columns builds the field code to label map,
 * populate_list loads the chosen codes from t_export_layout in sorted order into mItemArray, and
 * setupListRecyclerView binds both to the DragListView through ItemAdapter. onResume repeats this
 * load on a fresh list, so changes made in export_layout_add appear on return. The add button
 * opens export_layout_add.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class export_layout_edit extends AppCompatActivity {
    final Context context = this;
    DragListView mDragListView;
    /**
     * Opened in onCreate and closed in onDestroy; every load and the save handler use this handle.
     */
    SQLiteDatabase posDB;

    private int yr, mon, dy, hr, min, sec;

    String this_time_stamp = "";
    String cus_id_selected;
    ListView customerList;
    /**
     * Pairs of load position and field code. The same list instance goes to ItemAdapter and is
     * read by the save handler, so the save writes whatever order this list holds at that moment.
     */
    ArrayList<Pair<Long, String>> mItemArray;

    /**
     * Field code to label lookup handed to ItemAdapter. Row order comes from mItemArray, not from
     * this map.
     */
    Map<String, String> column_name = new HashMap<String, String>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_layout_edit);

        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // The drag callbacks do nothing, so dragging alone changes nothing in the database until
        // save is pressed.
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });

        compute_columns();

        mItemArray = new ArrayList<>();
        populate_list();

        setupListRecyclerView();

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_layout_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // persist the current list order as the column sorting
                int column_counter = 0;
                // Numbers codes 0, 1, 2 and so on in list order. For example, [ivh_doc_no,
                // blank_02, ivi_price] stores sortings 0, 1 and 2. A code with no layout row
                // matches nothing and is skipped by the update.
                for (Pair<Long, String> this_object : mItemArray) {

                    posDB.execSQL("update   t_export_layout  set exp_sorting = '" + String.valueOf(column_counter) + "'   where exp_field_name  = '" + this_object.second.toString() + "'   ;");
                    Log.d("PCartLayout", "Sort List: " + String.valueOf(column_counter) + " - ID: " + this_object.first.toString() + " : " + this_object.second.toString());

                    column_counter++;
                }

                Toast toast = Toast.makeText(getApplicationContext(), "Columns Sorting Saved", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();


            }
        });

        ImageButton button_add = (ImageButton) findViewById(R.id.btn_layout_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent act_add_layout = new Intent(v.getContext(), export_layout_add.class);
                startActivity(act_add_layout);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new list is needed because populate_list only appends; reusing the old one would
        // repeat every field. onResume also runs right after onCreate, so the first load happens
        // twice.
        mItemArray = new ArrayList<>();
        // Re-reads labels, so a label renamed in export_layout_add shows on return.
        compute_columns();
        populate_list();
        setupListRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (posDB != null) {
            posDB.close();
        }
    }

    /**
     * Puts the default labels, then overwrites them with any labels saved in
     * t_export_layout_blank. For example, a saved "Remarks" for blank_03 replaces "Blank Column
     * 3".
     */
    public void compute_columns() {

        column_name.put("ivh_doc_no", "Header: Document No.");
        column_name.put("ivh_customer_code", "Header: Customer Code");
        column_name.put("ivh_customer_name", "Header: Customer Name");
        column_name.put("ivh_customer_address_billing", "Header: Customer Billing Address");
        column_name.put("ivh_customer_address_delivery", "Header: Customer Delivery Address");
        column_name.put("ivh_customer_gst_no", "Header: Customer GST No.");
        column_name.put("ivh_date", "Header: Document Date");
        column_name.put("ivh_discount_total", "Header: Discount Amount");
        column_name.put("ivh_total_before_gst", "Header: Before GST Amount");
        column_name.put("ivh_total_amount", "Header: Total Amount");
        column_name.put("ivh_rounding_amount", "Header: Rounding Amount");
        column_name.put("ivh_total_amount_rounded", "Header: Total Amount Rounded");
        column_name.put("ivh_payment_amount", "Header: Total Payment Amount");
        column_name.put("ivh_change_amount", "Header: Change Amount");
        column_name.put("ivh_status", "Header: Document Status");

        column_name.put("ivi_product_code", "Detail: Product Code");
        column_name.put("ivi_product_barcode", "Detail: Product Barcode");
        column_name.put("ivi_product_name", "Detail: Product Name");
        column_name.put("ivi_price", "Detail: Unit Price");
        column_name.put("ivi_cost", "Detail: Unit Cost");
        column_name.put("ivi_quantity", "Detail: Quantity");
        column_name.put("ivi_uom", "Detail: UOM");
        column_name.put("ivi_total_addon", "Detail: Addon Amount");
        column_name.put("ivi_discount_percentage", "Detail: Discount Percentage");
        column_name.put("ivi_discount_value", "Detail: Discount Amount");
        column_name.put("ivi_discount_total", "Detail: Total Discount");
        column_name.put("ivi_total_before_gst", "Detail: Total Before GST");
        column_name.put("ivi_gst_mode", "Detail: GST Mode");
        column_name.put("ivi_gst_code", "Detail: GST Tax Code");
        column_name.put("ivi_gst_percentage", "Detail: GST Percentage");
        column_name.put("ivi_gst_amount", "Detail: GST Amount");
        column_name.put("ivi_total_amount", "Detail: Total Amount");

        column_name.put("blank_01", "Blank Column 1");
        column_name.put("blank_02", "Blank Column 2");
        column_name.put("blank_03", "Blank Column 3");
        column_name.put("blank_04", "Blank Column 4");
        column_name.put("blank_05", "Blank Column 5");
        column_name.put("blank_06", "Blank Column 6");
        column_name.put("blank_07", "Blank Column 7");
        column_name.put("blank_08", "Blank Column 8");
        column_name.put("blank_09", "Blank Column 9");
        column_name.put("blank_10", "Blank Column 10");

        Cursor c = posDB.rawQuery("SELECT * FROM t_export_layout_blank  ", null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    column_name.put(c.getString(c.getColumnIndex("blk_field_name")), c.getString(c.getColumnIndex("blk_field_value")));
                } while (c.moveToNext());
            }
        }
        c.close();
    }

    /**
     * Appends one pair per layout row to mItemArray, numbering the pairs from 0 on every call.
     * Sorting by field name after exp_sorting gives a stable order when several rows share a
     * sorting, for example two rows both at 0.
     */
    public void populate_list() {
        int counter = 0;

        Cursor c = posDB.rawQuery("SELECT * FROM t_export_layout order by exp_sorting, exp_field_name   ", null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    String this_sorting = c.getString(c.getColumnIndex("exp_sorting"));
                    String this_field_code = c.getString(c.getColumnIndex("exp_field_name"));
                    String this_field_type = c.getString(c.getColumnIndex("exp_field_type"));

                    mItemArray.add(new Pair<>((long) counter, this_field_code));
                    counter++;
                } while (c.moveToNext());
            }
        }
        c.close();
    }

    /**
     * Vertical list with a custom drag view. Horizontal dragging is off, so items only move up and
     * down.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.sortable_list_item, R.id.image, false, column_name);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(this, R.layout.sortable_list_item));
    }

    /**
     * Four-column vertical grid, using the default drag view and allowing sideways moves.
     */
    private void setupGridVerticalRecyclerView() {
        mDragListView.setLayoutManager(new GridLayoutManager(this, 4));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.grid_item, R.id.item_layout, true, column_name);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * Four-row grid that scrolls horizontally, with the same drag settings as the vertical grid.
     */
    private void setupGridHorizontalRecyclerView() {
        mDragListView.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.HORIZONTAL, false));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.grid_item, R.id.item_layout, true, column_name);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * True for any text Double.parseDouble accepts, such as "12.5" or "1e3". False for text such
     * as "abc". A null argument throws NullPointerException, which this catch does not handle.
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
     * At most two decimals with HALF_UP, parsed back to a double. For example 3.14159 becomes
     * 3.14.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Builds the floating view shown while a row is dragged. onBindDragView copies the pressed
     * row's code and label text into it, so the dragged copy matches the row.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            CharSequence text_name = ((TextView) clickedView.findViewById(R.id.text_name)).getText();

            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            ((TextView) dragView.findViewById(R.id.text_name)).setText(text_name);

        }
    }
}
