/*
 * Shows a product sales report for one category and a date range as on-screen tables, and keeps
 * matching HTML rows for email. onCreateView restores the category and dates from saved state,
 * opens the settings database and the transaction database, and reads the first t_setting row. It
 * then calls display_report and, only for category "ALL", display_addon_report; onResume repeats
 * those calls with dates taken from the parent f_report_product_tabs fragment. Each display method
 * clears its table and its email string first, so repeated calls replace the output rather than
 * add to it. Both methods rely on posDB, tranDB and the two tables set up in onCreateView.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Must be shown as a child of an f_report_product_tabs fragment: onResume casts
 * getParentFragment() to that type, so another parent type throws ClassCastException, and no
 * parent at all leads to a NullPointerException on the date getters.
 */
public class report_product_tab_content extends Fragment{
    /**
     * Opened on pkopitiam_db in onCreateView and closed in onDestroyView; holds t_setting and
     * t_category.
     */
    SQLiteDatabase posDB;
    /**
     * Opened on pkopitiam_transaction_db; holds the invoice header, item and addon tables that
     * both display methods query.
     */
    SQLiteDatabase tranDB;
    /**
     * Bound as text into "ivh_date >= ?" and "ivh_date <= ?", so both ends of the range are
     * inclusive.
     */
    String report_selected_date_start , report_selected_date_end ;
    /**
     * Holds the header, category rows, product rows and Total row built by display_report.
     */
    TableLayout report_table;
    /**
     * Holds the addon table; display_addon_report fills it only when selected_category is "ALL",
     * so otherwise it keeps whatever the layout gives it.
     */
    TableLayout report_table2;
    /**
     * "ALL" turns off category filtering in both the category query and the product query; any
     * other value must equal cat_code and ivi_category_code exactly.
     */
    String selected_category = "";
    String this_time_stamp = "";
    /**
     * Filled from the first t_setting row in onCreateView; they keep "" and 0 when that table has
     * no rows.
     */
    String set_gst = "" , set_gst_computation = "";
    float set_gst_percentage = 0 ;
    String pdt_id_selected;
    String photo_path;
    int this_qty;
    Activity this_parent_activity;
    Fragment this_parent_fragment;
    GridView GridView_product ;
    SwipeRefreshLayout ProductSwipeRefreshLayout ;
    Context this_context;
    private int mon,yr,dy,hr,min,sec;
    String category_item_sorting = "";

    /**
     * HTML <tr> rows, one per product plus a Total row, rebuilt on every display_report call; no
     * <table> tag is added here, and product names go in as they are.
     */
    String email_data_product_sales = "";
    /**
     * Same shape as email_data_product_sales, but for addons; only rebuilt when
     * display_addon_report runs, that is, for category "ALL".
     */
    String email_data_addon_sales = "";


    public report_product_tab_content(){}

    /**
     * These values are plain fields, not fragment arguments. If Android recreates the fragment, it
     * uses the no-arg constructor: this_context stays null, and onCreateView takes the category
     * and the dates back from the saved state.
     */
    public report_product_tab_content(Context viewContext,String category_code ,String date_start ,String date_end) {
        selected_category = category_code;
        report_selected_date_start = date_start;
        report_selected_date_end = date_end;
        this_context = viewContext;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the getString calls at the top of onCreateView, which read them
        // back.
        outState.putString("selected_category", selected_category);
        outState.putString("report_selected_date_start", report_selected_date_start);
        outState.putString("report_selected_date_end", report_selected_date_end);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved values take priority over the ones the constructor set; the second getString
        // argument keeps the current field value when a key is missing.
        if (savedInstanceState != null) {
            selected_category = savedInstanceState.getString("selected_category", selected_category);
            report_selected_date_start = savedInstanceState.getString("report_selected_date_start", report_selected_date_start);
            report_selected_date_end = savedInstanceState.getString("report_selected_date_end", report_selected_date_end);
        }
        // Both handles are reopened each time the view is created and closed in onDestroyView, so
        // the display methods may only run while a view exists.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        category_item_sorting = "";

        View view = inflater.inflate(R.layout.tab_layout_report_product, null);

        Cursor c ;

        // Only the first settings row is read; if the cursor is empty the GST fields keep their
        // defaults.
        c =  posDB.rawQuery("select * from t_setting " , null);
        if(c != null && c.moveToFirst()) {
            set_gst = c.getString(c.getColumnIndex("set_gst"));
            set_gst_computation = c.getString(c.getColumnIndex("set_gst_computation"));
            set_gst_percentage = c.getFloat(c.getColumnIndex("set_gst_percentage"))+0;
        }
        c.close();


        if (selected_category.equals("ALL")){
        }
        // Both tables must be found before the display calls below, which write straight into
        // them.
        report_table = (TableLayout) view.findViewById(R.id.report_table);
        report_table2 = (TableLayout) view.findViewById(R.id.report_table2);

        // The report is drawn here with the saved or constructor dates and drawn again in onResume
        // with the parent's dates; the removeAllViews at the top of each display method keeps the
        // second pass from duplicating rows.
        display_report(report_selected_date_start,report_selected_date_end,selected_category);
        if (selected_category.equals("ALL")){
            display_addon_report(report_selected_date_start,report_selected_date_end);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isOpen guards the close, so a handle that is already closed is left alone.
        if (posDB.isOpen()==true){
            posDB.close();
        }
        if (tranDB.isOpen()==true){
            tranDB.close();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView normally runs first and has already closed posDB, so this check usually
        // finds it closed and does nothing.
        if (posDB.isOpen()==true){
            posDB.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dates come from the parent fragment here and overwrite the saved or constructor values,
        // so the report follows whatever range the parent currently holds each time the tab
        // resumes.
        report_selected_date_start =  ((f_report_product_tabs) this.getParentFragment()).get_start_date();
        report_selected_date_end =  ((f_report_product_tabs) this.getParentFragment()).get_end_date();

        display_report(report_selected_date_start,report_selected_date_end,selected_category);
        if (selected_category.equals("ALL")){
            display_addon_report(report_selected_date_start,report_selected_date_end);
        }
        Log.d("ReportProduct","Select Range: "+report_selected_date_start+ report_selected_date_end);
    }

    /**
     * Builds report_table in this order: a header row, one row per matching category with blank
     * quantity and amount, one row per product sold in the range, and a Total row. It also
     * rebuilds email_data_product_sales with the product and Total rows. It uses posDB for
     * categories and tranDB for sales, so both must be open.
     */
    public void display_report(String selected_date_start, String selected_date_end, String category_code) {

        Cursor c;
        Cursor c_category ;
        Double sum_quantity = 0.00;
        Double sum_amount = 0.00;

        // Required because this method runs from both onCreateView and onResume; without it every
        // resume would add a second copy of all rows.
        report_table.removeAllViews();
        // Email content is rebuilt together with the table
        email_data_product_sales = "";
        report_table.setStretchAllColumns(true);
        // This grey background shows through the 1-pixel cell margins below and forms the grid
        // lines between the white cells.
        report_table.setBackgroundColor(Color.rgb(189, 195, 199));


        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        // Left and bottom margins of 1 draw the left and lower border of each cell; the last
        // column uses layout_param_row2, which adds a right margin so the table's right edge also
        // gets a line.
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1,0,1,1);

        //header
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Product");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);


        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell3h.setLayoutParams(layout_param_row2);
        cell3h.setPadding(5, 5, 5, 5);
        cell3h.setGravity(Gravity.RIGHT);
        TextView text3h = new TextView(getActivity());
        text3h.setText("Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);

        report_table.addView(rowh);
        // end header

        if (category_code.equals("ALL")) {
            // Categories with a null cat_sorting are sorted as the empty string; with a specific
            // code, at most the categories carrying that exact code are returned.
            c_category = posDB.rawQuery("select * from t_category order by ifnull(cat_sorting,'') " + " ", null);
        } else {
            c_category = posDB.rawQuery("select * from t_category where  cat_code = ?" +
                    " order by ifnull(cat_sorting,'') ", new String[]{category_code});
        }

        // When no category matches, no category rows are added and the method goes straight on to
        // the sales query.
        if (c_category == null || c_category.getCount() <= 0 ) {
        } else {
            c_category.moveToFirst();
            if (c_category != null) {
                do {

                    // Details
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5,5,5,5);

                    TextView text1 = new TextView(getActivity());
                    // Category rows show only the wrapped category code, with blank quantity and
                    // amount cells. They come before the product rows, which the product query below
                    // limits to category_code unless it is "ALL".
                    text1.setText(wrapString(c_category.getString(c_category.getColumnIndex("cat_code")),"\n",20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5,5,5,5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    text2.setText("");
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5,5,5,5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    text3.setText("");
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);


                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    report_table.addView(row);

                } while (c_category.moveToNext());
            }
        }
        c_category.close();




        // Per product code, sums the line amount before GST less any addon total (a null addon
        // total counts as 0) and sums the quantity, over POSTED invoices in the date range only.
        // The category code is bound twice so one query serves both "ALL" and a single category.
        // Rows come out with the largest amount first, and the shown name is ivi_product_name
        // taken from the grouped rows.
        c = tranDB.rawQuery(
                "Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst, " +
                        "  sum(ivi_quantity) as total_quantity , " + " ivi_product_name as product " +
                        " from t_invoice_header , t_invoice_item " +
                        " where ivh_id = ivi_header_id " +
                        " and ivh_status  = 'POSTED' " +
                        " and ivh_date >= ? " +
                        " and ivh_date <= ? " +
                        " and (? = 'ALL' or ivi_category_code = ?) " +
                        " group by ivi_product_code" +
                        " order by total_before_gst desc " +
                        " ; ", new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end), category_code, category_code});

        // With no sales in range, only the header, any category rows and a Total row of "0" and
        // "0.00" are shown.
        if (c == null || c.getCount() <= 0 ) {
        } else {
            c.moveToFirst();
            if (c != null) {
                do {

                    // Details
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5,5,5,5);

                    TextView text1 = new TextView(getActivity());
                    text1.setText(wrapString(c.getString(c.getColumnIndex("product")),"\n",20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5,5,5,5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);


                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5,5,5,5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    // Each row amount is rounded to two places for display only; the running total
                    // below adds the unrounded double values.
                    text3.setText(String.valueOf(String.format("%.2f",c.getFloat(c.getColumnIndex("total_before_gst")))));

                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    report_table.addView(row);

                    // The email row uses the same product name, quantity and two-decimal amount as
                    // the screen row, without the line wrapping.
                    email_data_product_sales = email_data_product_sales  + "<tr>";
                    email_data_product_sales = email_data_product_sales  + "<td>" + c.getString(c.getColumnIndex("product")) + "</td>";
                    email_data_product_sales = email_data_product_sales  + "<td>" + c.getString(c.getColumnIndex("total_quantity")) + "</td>";
                    email_data_product_sales = email_data_product_sales  + "<td>" + String.format("%.2f",c.getFloat(c.getColumnIndex("total_before_gst"))) + "</td>";
                    email_data_product_sales = email_data_product_sales  + "</tr>";

                    // Totals add the unrounded values, so the total can differ from the sum of the
                    // displayed amounts: two rows of 1.004 each show "1.00", while the total 2.008
                    // shows "2.01".
                    sum_quantity = sum_quantity + c.getDouble(c.getColumnIndex("total_quantity")) ;

                    sum_amount = sum_amount + c.getDouble(c.getColumnIndex("total_before_gst")) ;
                } while (c.moveToNext());
            }
        }
        c.close();


        //total
        TableRow rowf = new TableRow(getActivity());
        rowf.setGravity(Gravity.LEFT);

        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.WHITE);
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5,5,5,5);

        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.WHITE);
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5,5,5,5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        // Quantity total is printed with no decimals, e.g. a sum of 7.0 shows as "7".
        text2f.setText(String.valueOf(String.format("%.0f",sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);



        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5,5,5,5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f",sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);

        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        report_table.addView(rowf);

        // The Total email row is appended even when there were no product rows, giving "0" and
        // "0.00".
        email_data_product_sales = email_data_product_sales  + "<tr>";
        email_data_product_sales = email_data_product_sales  + "<td>Total</td>";
        email_data_product_sales = email_data_product_sales  + "<td>" + String.format("%.0f",sum_quantity) + "</td>";
        email_data_product_sales = email_data_product_sales  + "<td>" + String.format("%.2f",sum_amount) + "</td>";
        email_data_product_sales = email_data_product_sales  + "</tr>";
    }

    /**
     * Builds report_table2 and email_data_addon_sales in the same shape as display_report, but for
     * addons: header, one row per addon name sold in the range, then a Total row. It has no
     * category filter and uses only tranDB.
     */
    public void display_addon_report(String selected_date_start, String selected_date_end) {

        Cursor c;
        Double sum_quantity = 0.00;
        Double sum_amount = 0.00;

        // Cleared for the same reason as report_table: onCreateView and onResume both call this
        // method.
        report_table2.removeAllViews();
        email_data_addon_sales = "";
        report_table2.setStretchAllColumns(true);
        report_table2.setBackgroundColor(Color.rgb(189, 195, 199));


        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1,0,1,1);

        //header
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Addon");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);


        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell3h.setLayoutParams(layout_param_row2);
        cell3h.setPadding(5, 5, 5, 5);
        cell3h.setGravity(Gravity.RIGHT);
        TextView text3h = new TextView(getActivity());
        text3h.setText("Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);

        report_table2.addView(rowh);
        // end header

        c = tranDB.rawQuery(
                "Select sum(ivd_total_amount) as total_before_gst, " +
                        "  sum(ivd_quantity) as total_quantity , " + " ivd_addon_name as product " +
                        " from t_invoice_header , t_invoice_item_addon " +
                        " where ivh_id = ivd_header_id " +
                        " and ivh_status  = 'POSTED' " +
                        " and ivh_date >= ? " +
                        " and ivh_date <= ? " +
                        " group by ivd_addon_name" +
                        " order by total_before_gst desc " +
                        " ; ", new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)});

        // With no addon sales, the table holds just the header and a Total row of "0" and "0.00".
        if (c == null || c.getCount() <= 0 ) {
        } else {
            c.moveToFirst();
            if (c != null) {
                do {

                    // Details
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5,5,5,5);

                    TextView text1 = new TextView(getActivity());
                    text1.setText(wrapString(c.getString(c.getColumnIndex("product")),"\n",20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5,5,5,5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);


                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5,5,5,5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    text3.setText(String.valueOf(String.format("%.2f",c.getFloat(c.getColumnIndex("total_before_gst")))));

                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    report_table2.addView(row);

                    email_data_addon_sales = email_data_addon_sales  + "<tr>";
                    email_data_addon_sales = email_data_addon_sales  + "<td>" + c.getString(c.getColumnIndex("product")) + "</td>";
                    email_data_addon_sales = email_data_addon_sales  + "<td>" + c.getString(c.getColumnIndex("total_quantity")) + "</td>";
                    email_data_addon_sales = email_data_addon_sales  + "<td>" + String.format("%.2f",c.getFloat(c.getColumnIndex("total_before_gst"))) + "</td>";
                    email_data_addon_sales = email_data_addon_sales  + "</tr>";

                    // Same as in display_report: totals add unrounded values, so the Total can
                    // differ by a cent from adding the shown amounts.
                    sum_quantity = sum_quantity + c.getDouble(c.getColumnIndex("total_quantity")) ;

                    sum_amount = sum_amount + c.getDouble(c.getColumnIndex("total_before_gst")) ;
                } while (c.moveToNext());
            }
        }
        c.close();


        //total
        TableRow rowf = new TableRow(getActivity());
        rowf.setGravity(Gravity.LEFT);

        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.WHITE);
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5,5,5,5);

        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.WHITE);
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5,5,5,5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        text2f.setText(String.valueOf(String.format("%.0f",sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);



        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5,5,5,5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f",sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        report_table2.addView(rowf);

        // The Total row is always appended, so this string is never empty after the method
        // returns.
        email_data_addon_sales = email_data_addon_sales  + "<tr>";
        email_data_addon_sales = email_data_addon_sales  + "<td>Total</td>";
        email_data_addon_sales = email_data_addon_sales  + "<td>" + String.format("%.0f",sum_quantity) + "</td>";
        email_data_addon_sales = email_data_addon_sales  + "<td>" + String.format("%.2f",sum_amount) + "</td>";
        email_data_addon_sales = email_data_addon_sales  + "</tr>";

    }

    /**
     * Formats with "#.##" using HALF_UP and parses the text back to a double, e.g. 3.14159 becomes
     * "3.14" and then 3.14; trailing zeros are dropped, so 2.50 becomes "2.5".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    // Joins words with spaces, inserting delim before a word once the current line would exceed maxLength
    public static String wrapString(String longString, String delim,int maxLength)
    {
        // lastdelimPos marks where the current line starts in result, so result.length() -
        // lastdelimPos is the current line's length. Traced with "Iced lemon tea with extra ice"
        // and 20: the first four words fit and give a 19-character line; "extra" would make 24, so
        // "\nextra" is appended and lastdelimPos becomes 20; "ice" then gives 5 + 3 = 8, which
        // fits.
        int lastdelimPos = 0;
        String result = "";

        // The -1 limit keeps empty pieces, so runs of spaces survive: "a  b" splits into "a", "",
        // "b" and is rebuilt as "a  b".
        for (String s : longString.split(" ", -1))
        {
            // The joining space is not counted, so a line can reach maxLength + 1 characters; a
            // first word longer than maxLength makes the result begin with delim, and a single
            // word is never broken.
            if(result.length()-lastdelimPos + s.length() > maxLength )
            {
                result += delim + s;
                // Set to the start of the word just appended, so the new line is measured from
                // that word and not from delim.
                lastdelimPos = result.length() - s.length();
            }
            else
            {
                result += (result.isEmpty() ? "" : " ") + s;
            }
        }
        return result;
    }

}
