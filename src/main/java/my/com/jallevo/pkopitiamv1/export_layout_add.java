/*
 * Lets the user choose which invoice header and detail fields go into the export layout, and
 * rename their labels. compute_columns fills column_name with field code to label pairs, then
 * applies any labels saved in t_export_layout_blank. display_columns turns that map into one list
 * row per code through MySimpleAdapter. Each row's checkbox shows whether the code has a row in
 * t_export_layout, and toggling it adds the code at the end of the sort order or removes it. The
 * edit dialog's save path (CustomListener) stores the label and then rebuilds the map and the
 * list.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class export_layout_add extends AppCompatActivity {
    /**
     * Context used by the row adapter's dialog code to inflate the prompt and build the
     * AlertDialog.
     */
    final Context context = this;
    ListView columnList;
    /**
     * Opened in onCreate and closed in onDestroy; MySimpleAdapter and CustomListener both query
     * and write through this handle while the activity lives.
     */
    SQLiteDatabase posDB;

    /**
     * Rewritten on every checkbox change as "yyyy-MM-dd HH:mm:ss " with a trailing space, and
     * stored as both created and modified date.
     */
    String this_time_stamp = "";
    String cus_id_selected;
    /**
     * Insertion order drives row order: header fields, then detail fields, then the ten blank
     * columns. A code from t_export_layout_blank that is not among the defaults lands after them.
     * Re-putting an existing key keeps its first position.
     */
    Map<String, String> column_name = new LinkedHashMap<String, String>();
    private int yr, mon, dy, hr, min, sec;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_layout_add);

        // Same database file that export_layout_edit opens, so both screens see the same layout
        // tables.
        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        columnList = (ListView) findViewById(R.id.columnList);

        // Must run before display_columns, because the rows are built only from column_name.
        compute_columns();
        display_columns("");
    }

    /**
     * Puts every default label first and then lays saved labels over them, so a call after a save
     * yields the current labels without dropping any code.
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

        // user-defined values override the default column labels
        Cursor c = posDB.rawQuery("SELECT * FROM t_export_layout_blank  ", null);
        // An empty table leaves every default label in place.
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    // Example: a row with blk_field_name "blank_03" and blk_field_value "Remarks"
                    // replaces "Blank Column 3" and keeps blank_03 in its slot. The same works for
                    // any other code, since put accepts any key.
                    column_name.put(c.getString(c.getColumnIndex("blk_field_name")), c.getString(c.getColumnIndex("blk_field_value")));
                } while (c.moveToNext());
            }
        }
        c.close();
    }

    /**
     * Builds a new row list and a new adapter on every call. Each entry becomes a map whose "code"
     * and "name" keys are bound to list_code and list_name.
     */
    public void display_columns(String search_word) {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        Map<String, String> datanum = new HashMap<String, String>();


        // add entry

        for (Map.Entry<String, String> entry : column_name.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("code", key);
            map.put("name", value);
            mylist.add(map);
        }

        // The "code" key fills list_code, and getView reads the field code back from that
        // TextView.
        MySimpleAdapter columnListAdapter = new MySimpleAdapter(
                this,
                mylist,
                R.layout.row_layout_column,
                new String[]{"code", "name"},
                new int[]{R.id.list_code, R.id.list_name});

        columnList.setAdapter(columnListAdapter);
    }


    /**
     * Returns true for any text Double.parseDouble accepts, such as "12.5", "1e3" or " 7 " with
     * surrounding spaces. Text such as "12a" returns false. A null argument throws
     * NullPointerException, which this catch does not handle.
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
     * Formats with at most two decimals using HALF_UP and parses the text back. For example
     * 3.14159 becomes "3.14" and then 3.14, and 7.0 becomes "7" and then 7.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Closes the database only while it is still open.
        if (posDB.isOpen()) posDB.close();
    }

    /**
     * Lets SimpleAdapter bind the code and label text, then adds per-row checkbox state read from
     * the database, plus a change listener and an edit button handler.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The field code shown in list_code is the key for every query and write made from
            // this row.
            View view = super.getView(position, convertView, parent);
            final TextView this_selected_code = (TextView) view.findViewById(R.id.list_code);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_checkbox);

            // detach the listener of a recycled row before restoring the checked state
            checkBox.setOnCheckedChangeListener(null);
            // A row counts as selected when t_export_layout holds at least one row for its code.
            Cursor c_check = posDB.rawQuery("SELECT * FROM t_export_layout  where exp_field_name =  '" + this_selected_code.getText().toString() + "'  ; ", null);
            if (c_check != null && c_check.getCount() > 0) {
                if (c_check.moveToFirst()) {
                    checkBox.setChecked(true);
                }
            } else {
                checkBox.setChecked(false);
            }
            c_check.close();

            // Captures this_selected_code, so the listener always acts on the code bound when the
            // row was last drawn.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final Calendar c = Calendar.getInstance();
                    int yr = c.get(Calendar.YEAR);
                    int mon = c.get(Calendar.MONTH);
                    int dy = c.get(Calendar.DAY_OF_MONTH);
                    int hr = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    int sec = c.get(Calendar.SECOND);

                    // Calendar months start at zero, hence mon + 1. Each part is zero-padded to
                    // two digits, so month index 2 becomes "03".
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";

                    if (isChecked) {
                        // Deleting before inserting keeps at most one layout row per code, even if
                        // the checkbox fires for an already stored code.
                        posDB.execSQL("delete from t_export_layout  where exp_field_name  = '" + this_selected_code.getText().toString() + "'   ;");
                        String max_sort = "0";
                        // Appends the field after the current last position; for example, existing
                        // sortings 0, 1 and 2 give 3.
                        Cursor c_get_max = posDB.rawQuery("SELECT max(exp_sorting)+1  as max_sort FROM t_export_layout  ; ", null);
                        if (c_get_max != null && c_get_max.getCount() > 0) {
                            if (c_get_max.moveToFirst()) {
                                max_sort = c_get_max.getString(c_get_max.getColumnIndex("max_sort"));
                            }
                        }
                        c_get_max.close();
                        // On an empty table max() is NULL, so NULL+1 is NULL and getString returns
                        // null; the first selected field then gets sorting 0.
                        if (max_sort == null) {
                            max_sort = "0";
                        }
                        // Fields picked here are stored with type 'DB', with created and modified
                        // dates both set to this change's time stamp.
                        posDB.execSQL("insert into t_export_layout (   exp_sorting ,   exp_field_name ,   exp_field_type ,   created_date,    modified_date    ) " +
                                "values (  '" + max_sort + "',   '" + this_selected_code.getText().toString() + "',   'DB',   '" + this_time_stamp + "',  '" + this_time_stamp + "'  );");
                    } else {
                        // Unchecking removes every layout row for the code, so the field leaves
                        // the export and the sort list.
                        posDB.execSQL("delete from t_export_layout  where exp_field_name  = '" + this_selected_code.getText().toString() + "'   ;");
                    }

                }
            });


            Button row_edit_button = (Button) view.findViewById(R.id.button_edit);
            // Both branches make the button visible, so every row, blank column or not, can be
            // relabelled.
            if (this_selected_code.getText().toString().startsWith("blank_")) {
                row_edit_button.setVisibility(View.VISIBLE);
            } else {
                row_edit_button.setVisibility(View.VISIBLE);
            }

            row_edit_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LayoutInflater li = LayoutInflater.from(context);
                    View promptView = li.inflate(R.layout.prompt_edit_column, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setView(promptView);

                    TextView promptview_title1 = (TextView) promptView.findViewById(R.id.textView_title1);
                    final TextView promptview_title2 = (TextView) promptView.findViewById(R.id.textView_title2);
                    promptview_title1.setText("Column Value");
                    // The field code travels in the second title; CustomListener reads it back
                    // from there to know which label to save.
                    promptview_title2.setText(this_selected_code.getText().toString());
                    final EditText input_column_value = (EditText) promptView.findViewById(R.id.column_value);

                    // Pre-fills the input with the saved label if one exists, otherwise with the
                    // label currently in column_name.
                    Cursor c_get = posDB.rawQuery("SELECT * FROM t_export_layout_blank  where blk_field_name =  '" + promptview_title2.getText().toString() + "'  ; ", null);
                    if (c_get != null && c_get.getCount() > 0) {
                        if (c_get.moveToFirst()) {
                            input_column_value.setText(c_get.getString(c_get.getColumnIndex("blk_field_value")));
                        }
                    } else {
                        input_column_value.setText(column_name.get(this_selected_code.getText().toString()));
                    }
                    c_get.close();

                    // setup a dialog window
                    alertDialogBuilder.setCancelable(false);
                    // create an alert dialog
                    final AlertDialog alertD = alertDialogBuilder.create();
                    // Clearing these flags lets the EditText in the custom view take focus and the
                    // soft keyboard, and SOFT_INPUT_STATE_VISIBLE opens that keyboard when the
                    // dialog shows.
                    alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = alertD.getWindow();
                    // Copies the current window attributes so that only width and height change
                    // below.
                    lp.copyFrom(window.getAttributes());
                    //This makes the dialog take up the full width and height
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);

                    alertD.show();

                    alertD.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    alertD.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));


                    // Both the save and close buttons share one CustomListener type, which
                    // branches on the clicked view's id.
                    Button button_add = (Button) promptView.findViewById(R.id.button_add);
                    button_add.setOnClickListener(new CustomListener(alertD, promptView));

                    ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
                    button_close.setOnClickListener(new CustomListener(alertD, promptView));

                }
            });

            return view;
        }
    }

    /**
     * Holds the dialog and its inflated view, so a click can read the typed label and field code
     * and then close the dialog.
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
                case R.id.button_add: {
                    EditText input_column_value = (EditText) promptView.findViewById(R.id.column_value);
                    TextView promptview_title2 = (TextView) promptView.findViewById(R.id.textView_title2);
                    String this_field_code = promptview_title2.getText().toString();

                    // Upsert by field code: update the saved label when a row exists, otherwise
                    // insert one. The values are bound as parameters.
                    Cursor c_check = posDB.rawQuery("SELECT * FROM t_export_layout_blank  where blk_field_name =  ?  ; ", new String[]{promptview_title2.getText().toString()});
                    if (c_check != null && c_check.getCount() > 0) {
                        if (c_check.moveToFirst()) {
                            posDB.execSQL("update   t_export_layout_blank  set  blk_field_value  = ?   where blk_field_name =  ?  ;",
                                    new Object[]{input_column_value.getText().toString(), promptview_title2.getText().toString()});
                        }
                    } else {
                        posDB.execSQL("insert into t_export_layout_blank (   blk_field_name ,   blk_field_value    ) " +
                                "values (  ?,   ?    );", new Object[]{promptview_title2.getText().toString(), input_column_value.getText().toString()});
                    }

                    c_check.close();

                    // The dialog is dismissed before the list is rebuilt behind it.
                    dialog.dismiss();
                    // keep the list scroll position after reloading
                    int index = columnList.getFirstVisiblePosition();
                    // The offset of the first visible row from the list's top padding. An empty
                    // list has no child, so the offset is 0.
                    View v2 = columnList.getChildAt(0);
                    int top = (v2 == null) ? 0 : (v2.getTop() - columnList.getPaddingTop());

                    // Re-reads the labels, including the one just saved, and sets a fresh adapter.
                    // Setting a new adapter resets the scroll, hence the restore below.
                    compute_columns();
                    display_columns("");

                    // Example: with index 12 and top -30, row 12 is placed 30 px above the list's
                    // top padding, as it was before the reload.
                    columnList.setSelectionFromTop(index, top);

                    break;
                }
                case R.id.button_close:
                    // Closing discards the input and writes nothing.
                    dialog.cancel();
                    break;
            }
        }
    }
}
