/*
 * Builds a product sales report and an addon sales report for POSTED invoices between two dates.
 * Categories, products and settings come from one local SQLite database, and invoices come from
 * the other. Both reports are drawn into two TableLayouts, and the same rows are added as HTML
 * table rows to two string fields. The date pickers, the category spinner and the sort button each
 * store their choice in a field and then call display_report followed by display_addon_report. The
 * email task later wraps those strings and sends them to a server, and the print button passes the
 * current filters to a print_product_report object on a background thread.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A fragment with mutable per-screen state: the filters, the open databases, the printer object
 * and the email strings live in fields that the listeners and the send_email task read and write.
 */
public class f_report_product_bck_b4_new_category extends Fragment {
    public static ViewPager viewPager ;
    public static TabLayout tabLayout ;
    /**
     * Returns a new fragment with no arguments; databases, views and listeners are set up later in
     * onCreateView.
     */
    public static Fragment newInstance(Context context) {
        f_report_product_bck_b4_new_category f = new f_report_product_bck_b4_new_category();

        return f;
    }
    public static int int_items = 0  ;
    TextView textview_selected_date_start , textview_selected_date_end ,textview_total_amount_top ;
    String entered_search_word ;
    /**
     * Backs the category spinner, mapping cat_code to cat_name. Insertion order is kept, so the
     * "ALL" entry put first stays at position 0.
     */
    LinkedHashMap mapData  ;

    /**
     * Filled in send_email.onPreExecute from the string resource plus a fixed path, just before
     * each send.
     */
    String URL_send_mail =""  ;
    String cloud_username="" ;
    /**
     * Holds the MD5 hex digest of cloud_password_raw, computed in onPreExecute; the digest, not
     * the raw value, goes into the request.
     */
    String cloud_password="" ;
    String cloud_password_raw="" ;

    //to store email data
    String email_data_product_sales="" ;
    /**
     * HTML rows for the addon table, rebuilt from scratch on every display_addon_report call.
     */
    String email_data_addon_sales="" ;
    /**
     * Set in the email button handler from the two selected dates just before the task starts.
     */
    String email_title="" ;
    /**
     * Loaded once from t_setting in onCreateView. An empty value makes the email button show a
     * toast instead of sending.
     */
    String email_to="" ;

    /**
     * Full HTML body, assembled in doInBackground from the two row strings plus table headers.
     */
    String email_data="" ;

    Calendar selectedDate ;
    CalendarView cal ;
    ListView transactionList ;
    TableLayout report_table ;
    TableLayout report_table2 ;
    /**
     * Last chosen start date. mon is zero-based as in Calendar and DatePicker, so it is shifted by
     * one when formatted. hr, min and sec are only filled at creation.
     */
    private int yr , mon , dy , hr ,min ,sec;
    /**
     * Last chosen end date, kept separately so each picker reopens on its own value.
     */
    private int yr2 , mon2 , dy2   ;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    Spinner spinner_category ;

    /**
     * Dates as year-month-day with zero-padded month and day. The SQL compares them as text
     * against ivh_date with >= and <=, so both ends are inclusive and ordering matches dates only
     * if ivh_date uses the same layout.
     */
    String report_selected_date_start , report_selected_date_end ;

    /**
     * "ALL" is the value that makes display_report query every category; any other value is
     * treated as one cat_code.
     */
    String selected_category_code = "ALL" ;

    /**
     * Toggled by the sort button. display_report orders by amount only for "AMOUNT" and by
     * quantity for any other value.
     */
    String current_sorting = "AMOUNT" ;

    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String,String> map = new HashMap<String,String>();

    /**
     * Holds the <email> elements from the last send response; written by the background thread.
     */
    NodeList nodelist_upload ;
    ProgressDialog pDialog;

    /**
     * posDB holds t_category, t_product and t_setting; tranDB holds the invoice tables. Both are
     * opened in onCreateView and closed in onDestroy, so every display call must happen in
     * between.
     */
    SQLiteDatabase posDB ;
    SQLiteDatabase tranDB ;

    /**
     * Start-date callback: stores the picked values, rebuilds the start string and redraws both
     * tables with the current end date, category and sorting.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year ;
            mon = monthOfYear ;
            dy = dayOfMonth ;
            // monthOfYear is zero-based, so one is added, and %02d pads to two digits; monthOfYear
            // 2 with day 7 gives "-03-07" after the year.
            report_selected_date_start = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) ;
            display_report(report_selected_date_start,report_selected_date_end,selected_category_code,current_sorting) ;
            display_addon_report(report_selected_date_start,report_selected_date_end) ;
        }
    };

    /**
     * End-date callback, mirroring the start one. No check keeps end after start; a reversed range
     * matches no invoices, so the tables show only headers and zero totals.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr2 = year ;
            mon2 = monthOfYear ;
            dy2 = dayOfMonth ;
            report_selected_date_end = yr2 + "-" + String.format("%02d",(mon2+1)) + "-" + String.format("%02d",dy2) ;
            display_report(report_selected_date_start,report_selected_date_end,selected_category_code,current_sorting) ;
            display_addon_report(report_selected_date_start,report_selected_date_end) ;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_report_product, null);


        // Mode 0 opens the app-private database file by name, creating an empty one if it does not
        // exist yet.
        posDB =getActivity().openOrCreateDatabase("pkopitiam_db", 0, null);
        tranDB =   getActivity().openOrCreateDatabase("pkopitiam_transaction_db", 0, null);

        report_table = (TableLayout) view.findViewById(R.id.report_table);
        report_table2 = (TableLayout) view.findViewById(R.id.report_table2) ;

        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);

        spinner_category = (Spinner) view.findViewById(R.id.category_selection);

        //insert default selection


        mapData = new LinkedHashMap<String, String>();
        // Put before the categories so "All Category" is the first spinner entry whatever
        // t_category holds.
        mapData.put("ALL", "All Category");

        // Each category is added in query order; a repeated cat_code would overwrite the name but
        // keep its first position, since re-putting a key in a LinkedHashMap does not move it.
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_category   " , null);
        if (c2 != null && c2.getCount()>0) {
            if (c2.moveToFirst()) {
                if (c2 != null) {
                    do {
                        mapData.put(c2.getString(c2.getColumnIndex("cat_code")), c2.getString(c2.getColumnIndex("cat_name")));
                    } while (c2.moveToNext());
                }
            }
        }
        c2.close() ;

        // The adapter's items are Map.Entry objects, as the item listener and
        // SelectSpinnerItemByKey cast them, so the key is the category code and the value the
        // shown name.
        LinkedHashMapAdapter Category_adapter =  new LinkedHashMapAdapter<String,String>(getActivity(),R.layout.simple_spinner_item_white_my,mapData);
        Category_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my) ;
        spinner_category.setAdapter(Category_adapter);
        // Selects the "ALL" entry, which sits at position 0 because it was inserted first.
        SelectSpinnerItemByKey(spinner_category, "ALL");

        //load email data
        Cursor c_setting = posDB.rawQuery(  "select * from t_setting "  ,null);
        if(c_setting != null ) {
            if  (c_setting.moveToFirst()) {
                email_to = c_setting.getString(c_setting.getColumnIndex("set_email")) ;
            }
        }
        c_setting.close() ;


        // This local Calendar hides the CalendarView field named cal inside this method; both
        // dates start at today, so the first report shows today's sales.
        Calendar cal = Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        mon = cal.get(Calendar.MONTH);
        dy = cal.get(Calendar.DAY_OF_MONTH);
        hr = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        yr2 = cal.get(Calendar.YEAR);
        mon2 = cal.get(Calendar.MONTH);
        dy2 = cal.get(Calendar.DAY_OF_MONTH);

        report_selected_date_start = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) ;
        report_selected_date_end = yr2 + "-" + String.format("%02d",(mon2+1)) + "-" + String.format("%02d",dy2) ;
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on the last picked start date because dateListener writes yr,
                // mon and dy back.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });


        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), R.style.datepicker , dateListener2, yr2, mon2, dy2).show();
            }
        });




        // Every change of category redraws both tables; the addon table ignores the category and
        // is redrawn only so both tables and email strings stay in step.
        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The selected item is read as a Map.Entry and only its key, the cat_code, is
                // kept.
                Map.Entry<String,String> item = (Map.Entry<String,String>)spinner_category.getSelectedItem();
                selected_category_code =  item.getKey();
                display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                display_addon_report(report_selected_date_start,report_selected_date_end) ;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // With nothing selected the filter falls back to every category.
                selected_category_code = "ALL" ;
                display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                display_addon_report(report_selected_date_start,report_selected_date_end) ;
            }

        });

        // Initial draw with today's dates, category "ALL" and amount sorting.
        display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
        display_addon_report(report_selected_date_start,report_selected_date_end) ;

        ImageButton button_sort = (ImageButton) view.findViewById(R.id.btn_sort);
        button_sort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips between the two sort modes on each press, then redraws.
                if (current_sorting.equals("AMOUNT")) {
                    current_sorting = "QUANTITY" ;
                } else {
                    current_sorting = "AMOUNT" ;
                }
                display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                display_addon_report(report_selected_date_start,report_selected_date_end) ;
            }
        });

        ImageButton button_print = (ImageButton) view.findViewById(R.id.btn_print);
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // print in background
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // MyPrintReport is assigned a few lines below, after this listener is set,
                        // but it is only dereferenced on a click, by which time it is set.
                        MyPrintReport.print(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                    }
                });
            }
        });

        // initiate print object
        MyPrintReport =new print_product_report(getContext());

        // open bluetooth printer
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyPrintReport.openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ImageButton button_email = (ImageButton) view.findViewById(R.id.btn_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // email_to comes from t_setting at creation, so a changed setting is seen only
                // when the fragment is created again.
                if (email_to.equals("")) {
                    Toast toast = Toast.makeText(getActivity(),"Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0 , 10);
                    toast.show();
                } else {
                    if(isNetworkConnected()) {
                        // The title uses the current dates. The body uses the row strings from the
                        // last display calls, which share the same filters because every filter
                        // change redraws both tables.
                        email_title = "PKopitiam: Product Analysis Report (" + report_selected_date_start + " to " + report_selected_date_end + ")" ;
                        send_email mySend_Email = new send_email() ;
                        mySend_Email.execute() ;
                    } else {
                        Toast toast = Toast.makeText(getActivity(),"No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0 , 10);
                        toast.show();
                    }
                }

            }
        });

        return view;
    }

    // print object
    print_product_report MyPrintReport ;

    //display product sales report
    public void display_report(String selected_date_start, String selected_date_end , String category_code , String sort_by) {

        // Maps cat_code to the product codes sold in that category, in the order of the sales
        // query. Only filtered categories become keys, so products of other categories are dropped
        // later.
        Map<String, List<String>> category_list = new LinkedHashMap<>();
        // Maps a product code to strings of the form " > name<@>quantity<@>amount", one per addon
        // sold with that product.
        Map<String, List<String>> addon_list_name = new LinkedHashMap<>();

        // Creating a cursor object
        Cursor c_category_list ;
        if (category_code.equals("ALL")) {
            // ifnull turns a NULL cat_sorting into '', so categories without a sort value come
            // first.
            c_category_list = posDB.rawQuery("select * from   t_category   order by ifnull(cat_sorting,'')  ; ", null);
        } else {
            c_category_list = posDB.rawQuery("select * from   t_category  where cat_code = ? order by ifnull(cat_sorting,'')  ; ", new String[]{category_code});
        }
        if (c_category_list != null && c_category_list.getCount() >0) {
            if (c_category_list.moveToFirst()) {
                if (c_category_list != null) {
                    do {
                        category_list.put(c_category_list.getString(c_category_list.getColumnIndex("cat_code")), new ArrayList<String>());
                    } while (c_category_list.moveToNext());
                }
            }
        }
        c_category_list.close() ;

        // Only writes the collected category codes to the log; nothing is changed.
        for (Map.Entry<String, List<String>> entry : category_list.entrySet()) {
            String key = entry.getKey();
            Log.d("ProductReport","category: " + key);
        }


        // Maps product code to its report_row; the sales query groups by product code, so each
        // code is put once.
        LinkedHashMap mapData_report = new LinkedHashMap<String, report_row>();

        textview_selected_date_start.setText(selected_date_start) ;
        textview_selected_date_end.setText(selected_date_end) ;
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);
        // The grey table background shows through the one-pixel cell margins set below and draws
        // the grid lines between cells.
        report_table.setBackgroundColor(Color.rgb(189,195,199)) ; //solid sky colour

        //start a fresh email text for this report
        email_data_product_sales = "" ;

        //setting table
        TableRow.LayoutParams layout_param_header1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        // Header cells have no right margin so neighbouring cells share a single line;
        // layout_param_header2 adds the right margin for the last column. layout_param_row1_sub
        // spans all three columns for category headers.
        layout_param_header1.setMargins(1,1,0,1);

        TableRow.LayoutParams layout_param_header2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header2.setMargins(1,1,1,1);

        TableRow.LayoutParams layout_param_row1_sub = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1_sub.setMargins(1,0,1,1);
        layout_param_row1_sub.span = 3 ;

        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1,0,0,1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1,0,1,1);

        Cursor c_data  ;

        // The two queries differ only in ORDER BY. Amount is the line total before GST minus its
        // addon total, with a NULL addon total counted as 0, so a 12.00 line with 2.00 of addons
        // adds 10.00. Addons are listed under the product instead. The product name comes from one
        // row of each group.
        if (sort_by.equals("AMOUNT")) {
             c_data = tranDB.rawQuery("Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_product_name as product , ivi_product_code as product_code  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= '" + selected_date_start + "'  and ivh_date <= '" + selected_date_end + "'  group by ivi_product_code    order by total_before_gst desc  ; ", null);
        } else {
             c_data = tranDB.rawQuery("Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_product_name as product , ivi_product_code as product_code  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= '" + selected_date_start + "'  and ivh_date <= '" + selected_date_end + "'  group by ivi_product_code    order by total_quantity desc  ; ", null);
        }
        if (c_data != null && c_data.getCount() >0) {
            if (c_data.moveToFirst()) {
                if (c_data != null) {
                    do {
                        // The float amount is formatted with Locale.US and parsed back, which
                        // rounds it to two decimals with a '.' separator that Double.valueOf
                        // accepts; 3.456 becomes "3.46" and then 3.46.
                        mapData_report.put(c_data.getString(c_data.getColumnIndex("product_code")), new report_row(c_data.getString(c_data.getColumnIndex("product")),c_data.getDouble(c_data.getColumnIndex("total_quantity")),Double.valueOf(String.format(Locale.US,"%.2f",c_data.getFloat(c_data.getColumnIndex("total_before_gst"))))));


                        // Stays "-" when the product code is not in t_product; unless a category
                        // has that code, the lookup below finds no list and the product is left
                        // out.
                        String this_category = "-";

                        //get the category name of this product
                        Cursor c_category = posDB.rawQuery(  "select * from t_product where pdt_code = ? "  ,new String[]{String.valueOf(c_data.getString(c_data.getColumnIndex("product_code")))});
                        if(c_category != null ) {
                            if  (c_category.moveToFirst()) {
                                this_category = c_category.getString(c_category.getColumnIndex("pdt_category_code")) ;
                            }
                        }
                        c_category.close() ;

                        // A null list means the product's category is not in the filter or is
                        // unknown; such a product appears in no row and in no total.
                        List<String> value = category_list.get(this_category);
                        if (value != null) {
                            value.add(c_data.getString(c_data.getColumnIndex("product_code")));
                            category_list.put(this_category,value);
                        }

                    } while (c_data.moveToNext());
                }
            }
        }
        c_data.close() ;

        // Logs each category with its product codes; has no effect on the report.
        for (Map.Entry<String, List<String>> entry : category_list.entrySet()) {
            String this_category_code = entry.getKey();
            Log.d("ProductReport","2category: " + this_category_code);

            for (String this_product_code :  category_list.get(this_category_code)) {
                Log.d("ProductReport"," - " + this_product_code);
            }

        }

        //Todo: LOAD ADDONS

        Cursor c_data_addon  ;
        // Sums addon lines per product code and addon name, reaching the product through
        // ivd_ivi_id. Because rows come out by amount descending, each product's list below is
        // also ordered by amount.
        c_data_addon = tranDB.rawQuery("select sum(ifnull(ivd_total_amount,0)) as total_amount,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as addon_name , ivi_product_code as product_code  from t_invoice_header , t_invoice_item ,  t_invoice_item_addon  where ivh_id = ivi_header_id  and ivi_id = ivd_ivi_id  and ivh_status  = 'POSTED'  and ivh_date >= '" + selected_date_start + "'  and ivh_date <= '" + selected_date_end + "'  group by ivi_product_code , addon_name   order by total_amount desc  ; ", null);
        if (c_data_addon != null && c_data_addon.getCount() >0) {
            if (c_data_addon.moveToFirst()) {
                if (c_data_addon != null) {
                    do {

                        List<String> value = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));
                        // The first addon seen for a product creates its list; later ones append
                        // to it.
                        if (value == null) {
                            addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), new ArrayList<String>());
                            List<String> value_addon = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));
                            // The parts are joined with "<@>" so they can be split apart when
                            // drawing, which needs addon names without that marker. An addon sold
                            // 3 times for 4.50 gives quantity "3" and amount "4.5", since
                            // roundTwoDecimals drops trailing zeros.
                            value_addon.add(" > " + c_data_addon.getString(c_data_addon.getColumnIndex("addon_name")) + "<@>" + c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity")) + "<@>" + String.valueOf(roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount"))))) ;
                            addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")),value_addon);
                        } else {
                            value.add(" > " + c_data_addon.getString(c_data_addon.getColumnIndex("addon_name")) + "<@>" + c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity")) + "<@>" + String.valueOf(roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount"))))) ;
                            addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")),value);
                        }

                    } while (c_data_addon.moveToNext());
                }
            }
        }
        c_data_addon.close() ;

        //Todo: Debug Addon List
        for (Map.Entry<String, List<String>> entry : addon_list_name.entrySet()) {
            String this_product_code = entry.getKey();
            Log.d("ProductReportAddon","Addon: PDT =  " + this_product_code);

            for (String this_addon_name :  addon_list_name.get(this_product_code)) {
                Log.d("ProductReportAddon",  " - " + this_addon_name);
            }
        }


        // Header row with Product, Quantity and Amount, added before any data row.
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell1h.setLayoutParams(layout_param_header1);
        cell1h.setPadding(5,5,5,5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Product");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell2h.setLayoutParams(layout_param_header1);
        cell2h.setPadding(5,5,5,5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);


        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell3h.setLayoutParams(layout_param_header2);
        cell3h.setPadding(5,5,5,5);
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

        // Grand totals sum only the product rows actually drawn, so filtered-out products do not
        // count.
        Double sum_quantity = 0.00 ;
        Double sum_amount = 0.00 ;

        // Sub-totals are reset when a category shows its first product, so each sub-total covers
        // one category only.
        Double sub_sum_quantity = 0.00 ;
        Double sub_sum_amount = 0.00 ;

        String selected_category = category_code ;

        // Same query as at the start of the method, so the categories are walked in the same
        // filtered, sorted order as category_list was built.
        Cursor c_category  ;
        if (selected_category.equals("ALL")) {
            c_category = posDB.rawQuery("select * from   t_category   order by ifnull(cat_sorting,'')  ; ", null);
        } else {
            c_category = posDB.rawQuery("select * from   t_category  where cat_code = ? order by ifnull(cat_sorting,'')  ; ", new String[]{selected_category});
        }
        if (c_category != null && c_category.getCount()>0) {
            if (c_category.moveToFirst()) {
                if (c_category != null) {
                    do {

                        //display header
                        TableRow rowc = new TableRow(getActivity());
                        rowc.setGravity(Gravity.LEFT);

                        LinearLayout cellc1 = new LinearLayout(getActivity());
                        cellc1.setBackgroundColor(Color.rgb(236,240,241)) ;
                        cellc1.setLayoutParams(layout_param_row1_sub);
                        cellc1.setPadding(5,5,5,5);
                        TextView text1c = new TextView(getActivity());
                        text1c.setText(c_category.getString(c_category.getColumnIndex("cat_name")));
                        text1c.setGravity(Gravity.LEFT);
                        text1c.setTypeface(null, Typeface.BOLD);
                        cellc1.addView(text1c);

                        boolean show_category_header_once = false ;

                        rowc.addView(cellc1);

                        // Never null here: category_list holds a list for each code this identical
                        // query returns.
                        List<String> product_list = category_list.get(c_category.getString(c_category.getColumnIndex("cat_code"))) ;
                        for (String this_product_code :  product_list) {
                            Log.d("ProductReport"," Displaying " + this_product_code);

                            //Populate Table
                            //Insert Row 1
                            report_row this_report_row = (report_row) mapData_report.get(this_product_code) ;
                            if (this_report_row != null) {

                                // Runs once per category, before its first product row, adding the
                                // header both to the table and to the email rows.
                                if (show_category_header_once == false) {
                                    //display header , display product
                                    report_table.addView(rowc);
                                    email_data_product_sales = email_data_product_sales + "<tr>" ;
                                    email_data_product_sales = email_data_product_sales + "<td>" + c_category.getString(c_category.getColumnIndex("cat_name")) + "</td>" ;
                                    email_data_product_sales = email_data_product_sales + "<td></td>" ;
                                    email_data_product_sales = email_data_product_sales + "<td></td>" ;
                                    email_data_product_sales = email_data_product_sales + "</tr>" ;
                                    show_category_header_once = true ;
                                    sub_sum_quantity = 0.00 ;
                                    sub_sum_amount = 0.00 ;
                                }

                                TableRow row = new TableRow(getActivity());
                                row.setGravity(Gravity.LEFT);

                                LinearLayout cell1 = new LinearLayout(getActivity());
                                cell1.setBackgroundColor(Color.WHITE) ;
                                cell1.setLayoutParams(layout_param_row1);
                                cell1.setPadding(5,5,5,5);
                                TextView text1 = new TextView(getActivity());
                                // Wraps long names at about 20 characters per line to keep the
                                // first column narrow.
                                text1.setText(wrapString(this_report_row.product_name,"\n" , 20));
                                text1.setGravity(Gravity.LEFT);
                                cell1.addView(text1);

                                LinearLayout cell2 = new LinearLayout(getActivity());
                                cell2.setBackgroundColor(Color.WHITE) ;
                                cell2.setLayoutParams(layout_param_row1);
                                cell2.setPadding(5,5,5,5);
                                cell2.setGravity(Gravity.RIGHT);
                                TextView text2 = new TextView(getActivity());
                                // The quantity is a double, so 3 items show as "3.0".
                                text2.setText(String.valueOf(this_report_row.product_quantity));
                                text2.setGravity(Gravity.RIGHT);
                                cell2.addView(text2);

                                LinearLayout cell3 = new LinearLayout(getActivity());
                                cell3.setBackgroundColor(Color.WHITE) ;
                                cell3.setLayoutParams(layout_param_row2);
                                cell3.setPadding(5,5,5,5);
                                cell3.setGravity(Gravity.RIGHT);
                                TextView text3 = new TextView(getActivity());
                                text3.setText(String.valueOf(String.format("%.2f",this_report_row.product_amount)));
                                text3.setGravity(Gravity.RIGHT);
                                cell3.addView(text3);

                                row.addView(cell1);
                                row.addView(cell2);
                                row.addView(cell3);

                                report_table.addView(row);

                                //insert into email text
                                email_data_product_sales = email_data_product_sales + "<tr>" ;
                                email_data_product_sales = email_data_product_sales + "<td>" + this_report_row.product_name + "</td>"  ;
                                email_data_product_sales = email_data_product_sales + "<td>" + String.valueOf(this_report_row.product_quantity) + "</td>"  ;
                                email_data_product_sales = email_data_product_sales + "<td>" + String.format("%.2f",this_report_row.product_amount) + "</td>"  ;
                                email_data_product_sales = email_data_product_sales + "</tr>" ;

                                // Only the product's own amount and quantity go into the sums;
                                // addon rows are shown beneath it but add nothing to the sub-total
                                // or total.
                                sub_sum_quantity = sub_sum_quantity + this_report_row.product_quantity ;
                                sub_sum_amount = sub_sum_amount + this_report_row.product_amount ;

                                sum_quantity = sum_quantity + this_report_row.product_quantity ;
                                sum_amount = sum_amount + this_report_row.product_amount ;

                                //TODO:: Display List
                                List<String> addon_list_data = addon_list_name.get(this_product_code);
                                if (addon_list_data != null) {
                                    for (String this_addon_name : addon_list_data) {
                                        Log.d("ProductReportAddon", " - " + this_addon_name);

                                        // Splits the stored string back into name, quantity and
                                        // amount; the name keeps its " > " prefix as an indent.
                                        String[] separated = this_addon_name.split("<@>");
                                        String this_addon_name_1 = separated[0];
                                        String this_addon_quantity = separated[1];
                                        String this_addon_amount = separated[2];
                                        TableRow row_addon = new TableRow(getActivity());
                                        row_addon.setGravity(Gravity.LEFT);

                                        LinearLayout cell1_addon = new LinearLayout(getActivity());
                                        cell1_addon.setBackgroundColor(Color.WHITE);
                                        cell1_addon.setLayoutParams(layout_param_row1);
                                        cell1_addon.setPadding(5, 5, 5, 5);
                                        TextView text1_addon = new TextView(getActivity());
                                        text1_addon.setText(wrapString(this_addon_name_1, "\n", 20));
                                        text1_addon.setGravity(Gravity.LEFT);
                                        cell1_addon.addView(text1_addon);

                                        LinearLayout cell2_addon = new LinearLayout(getActivity());
                                        cell2_addon.setBackgroundColor(Color.WHITE);
                                        cell2_addon.setLayoutParams(layout_param_row1);
                                        cell2_addon.setPadding(5, 5, 5, 5);
                                        cell2_addon.setGravity(Gravity.RIGHT);
                                        TextView text2_addon = new TextView(getActivity());
                                        text2_addon.setText(String.valueOf(this_addon_quantity));
                                        text2_addon.setGravity(Gravity.RIGHT);
                                        cell2_addon.addView(text2_addon);

                                        LinearLayout cell3_addon = new LinearLayout(getActivity());
                                        cell3_addon.setBackgroundColor(Color.WHITE);
                                        cell3_addon.setLayoutParams(layout_param_row2);
                                        cell3_addon.setPadding(5, 5, 5, 5);
                                        cell3_addon.setGravity(Gravity.RIGHT);
                                        TextView text3_addon = new TextView(getActivity());
                                        text3_addon.setText(String.valueOf(this_addon_amount));
                                        text3_addon.setGravity(Gravity.RIGHT);
                                        cell3_addon.addView(text3_addon);

                                        row_addon.addView(cell1_addon);
                                        row_addon.addView(cell2_addon);
                                        row_addon.addView(cell3_addon);

                                        report_table.addView(row_addon);

                                        //insert into email text
                                        email_data_product_sales = email_data_product_sales + "<tr>";
                                        email_data_product_sales = email_data_product_sales + "<td>" + this_addon_name_1 + "</td>";
                                        email_data_product_sales = email_data_product_sales + "<td>" + this_addon_quantity + "</td>";
                                        email_data_product_sales = email_data_product_sales + "<td>" + this_addon_amount + "</td>";
                                        email_data_product_sales = email_data_product_sales + "</tr>";
                                    }
                                }

                            }
                        }

                        // A sub-total row appears only for categories that showed at least one
                        // product.
                        if (show_category_header_once) {
                            //display sub-total of this category
                            TableRow row = new TableRow(getActivity());
                            row.setGravity(Gravity.LEFT);

                            LinearLayout cell1 = new LinearLayout(getActivity());
                            cell1.setBackgroundColor(Color.WHITE) ;
                            cell1.setLayoutParams(layout_param_row1);
                            cell1.setPadding(5,5,5,5);
                            TextView text1 = new TextView(getActivity());
                            text1.setText("Sub-Total");
                            text1.setGravity(Gravity.LEFT);
                            text1.setTypeface(null, Typeface.BOLD);
                            cell1.addView(text1);

                            LinearLayout cell2 = new LinearLayout(getActivity());
                            cell2.setBackgroundColor(Color.WHITE) ;
                            cell2.setLayoutParams(layout_param_row1);
                            cell2.setPadding(5,5,5,5);
                            cell2.setGravity(Gravity.RIGHT);
                            TextView text2 = new TextView(getActivity());
                            // String.valueOf of the Double shows a decimal, for example "5.0",
                            // while the grand total below uses %.0f and shows "5".
                            text2.setText(String.valueOf(sub_sum_quantity));
                            text2.setGravity(Gravity.RIGHT);
                            text2.setTypeface(null, Typeface.BOLD);
                            cell2.addView(text2);

                            LinearLayout cell3 = new LinearLayout(getActivity());
                            cell3.setBackgroundColor(Color.WHITE) ;
                            cell3.setLayoutParams(layout_param_row2);
                            cell3.setPadding(5,5,5,5);
                            cell3.setGravity(Gravity.RIGHT);
                            TextView text3 = new TextView(getActivity());
                            text3.setText(String.valueOf(String.format("%.2f",sub_sum_amount)));
                            text3.setGravity(Gravity.RIGHT);
                            text3.setTypeface(null, Typeface.BOLD);
                            cell3.addView(text3);

                            row.addView(cell1);
                            row.addView(cell2);
                            row.addView(cell3);

                            report_table.addView(row);

                            //insert into email text
                            email_data_product_sales = email_data_product_sales + "<tr>" ;
                            email_data_product_sales = email_data_product_sales + "<td>Sub-Total</td>" ;
                            email_data_product_sales = email_data_product_sales + "<td>" + sub_sum_quantity + "</td>"  ;
                            email_data_product_sales = email_data_product_sales + "<td>" + String.format("%.2f",sub_sum_amount) + "</td>"  ;
                            email_data_product_sales = email_data_product_sales + "</tr>" ;
                        }

                    } while (c_category.moveToNext());
                }
            }
        }
        c_category.close() ;

        // The grand total row is always added, so an empty range still shows Total with 0 and
        // 0.00.
        TableRow rowf = new TableRow(getActivity());
        rowf.setGravity(Gravity.LEFT);
        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell1f.setLayoutParams(layout_param_header1);
        cell1f.setPadding(5,5,5,5);
        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell2f.setLayoutParams(layout_param_header1);
        cell2f.setPadding(5,5,5,5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        // %.0f rounds to a whole number, so 7.0 shows as "7".
        text2f.setText(String.valueOf(String.format("%.0f",sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell3f.setLayoutParams(layout_param_header2);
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

        //insert into email text
        email_data_product_sales = email_data_product_sales + "<tr>" ;
        email_data_product_sales = email_data_product_sales + "<td>Total</td>" ;
        email_data_product_sales = email_data_product_sales + "<td>" + String.format("%.0f",sum_quantity) + "</td>"  ;
        email_data_product_sales = email_data_product_sales + "<td>" + String.format("%.2f",sum_amount) + "</td>"  ;
        email_data_product_sales = email_data_product_sales + "</tr>" ;
    }

    //display addon sales report
    public void display_addon_report(String selected_date_start, String selected_date_end ) {

        // Clears the table and sets the grey background that the cell margins turn into grid
        // lines, as in display_report.
        report_table2.removeAllViews();
        report_table2.setStretchAllColumns(true);
        report_table2.setBackgroundColor(Color.rgb(189,195,199)) ; //solid sky colour

        //start a fresh email text for this report
        email_data_addon_sales = "" ;

        //setting table
        TableRow.LayoutParams layout_param_header1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header1.setMargins(1,1,0,1);

        TableRow.LayoutParams layout_param_header2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header2.setMargins(1,1,1,1);

        TableRow.LayoutParams layout_param_row1_sub = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1_sub.setMargins(1,0,1,1);
        layout_param_row1_sub.span = 3 ;

        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1,0,0,1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1,0,1,1);


        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell1h.setLayoutParams(layout_param_header1);
        cell1h.setPadding(5,5,5,5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Addon");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell2h.setLayoutParams(layout_param_header1);
        cell2h.setPadding(5,5,5,5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);


        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218,223,225)) ;
        cell3h.setLayoutParams(layout_param_header2);
        cell3h.setPadding(5,5,5,5);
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

        Double sum_quantity = 0.00 ;
        Double sum_amount = 0.00 ;

        // Joins addon lines straight to the invoice header through ivd_header_id and groups by
        // name, so the same addon sold with different products is one row; rows are ordered by
        // amount descending.
        Cursor c = tranDB.rawQuery("Select sum(ivd_total_amount) as total_before_gst,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as product  from t_invoice_header , t_invoice_item_addon  where ivh_id = ivd_header_id  and ivh_status  = 'POSTED'  and ivh_date >= '" + selected_date_start + "'  and ivh_date <= '" + selected_date_end + "'  group by ivd_addon_name  order by total_before_gst desc  ; ", null);
        if (c != null && c.getCount() >0) {
            if (c.moveToFirst()) {
                if (c != null) {
                    do {
                        TableRow row = new TableRow(getActivity());
                        row.setGravity(Gravity.LEFT);

                        LinearLayout cell1 = new LinearLayout(getActivity());
                        cell1.setBackgroundColor(Color.WHITE) ;
                        cell1.setLayoutParams(layout_param_row1);
                        cell1.setPadding(5,5,5,5);
                        TextView text1 = new TextView(getActivity());
                        text1.setText(wrapString(c.getString(c.getColumnIndex("product")),"\n" , 20));
                        text1.setGravity(Gravity.LEFT);
                        cell1.addView(text1);

                        LinearLayout cell2 = new LinearLayout(getActivity());
                        cell2.setBackgroundColor(Color.WHITE) ;
                        cell2.setLayoutParams(layout_param_row1);
                        cell2.setPadding(5,5,5,5);
                        cell2.setGravity(Gravity.RIGHT);
                        TextView text2 = new TextView(getActivity());
                        // Shows the quantity as SQLite returns it as text, unlike the product
                        // table, which formats a double.
                        text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                        text2.setGravity(Gravity.RIGHT);
                        cell2.addView(text2);

                        LinearLayout cell3 = new LinearLayout(getActivity());
                        cell3.setBackgroundColor(Color.WHITE) ;
                        cell3.setLayoutParams(layout_param_row2);
                        cell3.setPadding(5,5,5,5);
                        cell3.setGravity(Gravity.RIGHT);
                        TextView text3 = new TextView(getActivity());
                        // The amount is read as a float and shown with two decimals in the default
                        // locale.
                        text3.setText(String.valueOf(String.format("%.2f",c.getFloat(c.getColumnIndex("total_before_gst")))));
                        text3.setGravity(Gravity.RIGHT);
                        cell3.addView(text3);

                        row.addView(cell1);
                        row.addView(cell2);
                        row.addView(cell3);

                        report_table2.addView(row);

                        //insert into email text
                        email_data_addon_sales = email_data_addon_sales + "<tr>" ;
                        email_data_addon_sales = email_data_addon_sales + "<td>" + c.getString(c.getColumnIndex("product")) + "</td>"  ;
                        email_data_addon_sales = email_data_addon_sales + "<td>" + c.getString(c.getColumnIndex("total_quantity")) + "</td>"  ;
                        email_data_addon_sales = email_data_addon_sales + "<td>" + String.format("%.2f",c.getFloat(c.getColumnIndex("total_before_gst"))) + "</td>"  ;
                        email_data_addon_sales = email_data_addon_sales + "</tr>" ;

                        // Totals are summed from the same two columns as doubles, so they match
                        // the rows shown above.
                        sum_quantity = sum_quantity + c.getDouble(c.getColumnIndex("total_quantity")) ;
                        sum_amount = sum_amount + c.getDouble(c.getColumnIndex("total_before_gst")) ;

                    } while (c.moveToNext());
                }
            }
        }
        c.close() ;

        // Total row for the addon table; it uses white cells and the data-row layout params rather
        // than the grey header style.
        TableRow rowf = new TableRow(getActivity());
        rowf.setGravity(Gravity.LEFT);
        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.WHITE) ;
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5,5,5,5);
        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.WHITE) ;
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5,5,5,5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        text2f.setText(String.valueOf(String.format("%.0f",sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE) ;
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

        //insert into email text
        email_data_addon_sales = email_data_addon_sales + "<tr>" ;
        email_data_addon_sales = email_data_addon_sales + "<td>Total</td>" ;
        email_data_addon_sales = email_data_addon_sales + "<td>" + String.format("%.0f",sum_quantity) + "</td>"  ;
        email_data_addon_sales = email_data_addon_sales + "<td>" + String.format("%.2f",sum_amount) + "</td>"  ;
        email_data_addon_sales = email_data_addon_sales + "</tr>" ;
    }

    /**
     * Rounds half up to at most two decimals with DecimalFormat "#.##" and parses the text back;
     * 4.5 stays 4.5 and 2.0 gives 2.0, because the pattern drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return  Double.valueOf(twoDForm.format(d));
    }

    /**
     * Greedy word wrap. It splits on single spaces, and when the current line plus the next word
     * exceeds length it starts a new line with the deliminator. "Hot Milk Tea With Extra Ice" at
     * 20 gives "Hot Milk Tea With" (17 characters, since adding "Extra" would make 22), a newline,
     * then "Extra Ice".
     */
    public static String wrapString(String s, String deliminator, int length)
    {
        String result = "";
        int lastdelimPos = 0 ;
        String[] output_new_line =s.split(" ", -1);
        for (String na : output_new_line) {
            // result.length() - lastdelimPos is the current line's length. The joining space is
            // not counted, so a line can reach length + 1 characters. A first word longer than
            // length makes the result start with the deliminator.
            if ((result.length() - lastdelimPos + na.length()) > length) {
                result = result + deliminator + na;
                // Marks where the new line starts, which is where the word just appended begins.
                lastdelimPos = result.length() - na.length() ;
            } else {
                result = result + (result.isEmpty() ? "" : " ") + na;
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Closes each database only if it is still open, then closes the Bluetooth printer connection;
     * an IOException there is only printed.
     */
    public void onDestroy() {
        super.onDestroy();

        if(posDB.isOpen()){
            posDB.close() ;
        }
        if(tranDB.isOpen()){
            tranDB.close() ;
        }

        //close bluetooth

        try {
            MyPrintReport.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //Sending Email Start

    public class send_email extends AsyncTask<String, Integer, Void> {
        /**
         * The message shown to the user; it stays empty when the reply has no usable <email>
         * element.
         */
        String cloud_msg ;
        String send_result = "" ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The server base comes from a string resource, so the target changes per build
            // without code changes.
            URL_send_mail = getString(R.string.system_sync_server_url) + "/sendmail/sendmail.php" ;

            //load setting data
            Cursor cursor = posDB.rawQuery("select * from t_setting ", null);

            if (cursor != null) {
                if  (cursor.moveToFirst()) {
                    cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
                    cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                    cloud_password = md5(cloud_password_raw);
                }
            }
            cursor.close();

            cloud_msg = "";

            // A one-step bar, set to its maximum just before dismissal. Because it is cancelable,
            // backing out only closes the dialog while the request keeps running.
            pDialog =  new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(1);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected Void doInBackground(String... Url) {

            // The body is two HTML tables with bold headers. Their rows come from the last
            // display_report and display_addon_report calls, not from a fresh query.
            email_data = "" ;
            email_data = email_data + "<br>" ;
            email_data = email_data + "<table>" ;
            email_data = email_data + "<tr>" ;
            email_data = email_data + "<td><b>Product</b></td>" ;
            email_data = email_data + "<td><b>Quantity</b></td>" ;
            email_data = email_data + "<td><b>Amount</b></td>" ;
            email_data = email_data + "</tr>" ;
            email_data = email_data + email_data_product_sales ;
            email_data = email_data + "</table>" ;

            email_data = email_data + "<br>" ;
            email_data = email_data + "<table>" ;
            email_data = email_data + "<tr>" ;
            email_data = email_data + "<td><b>Addon</b></td>" ;
            email_data = email_data + "<td><b>Quantity</b></td>" ;
            email_data = email_data + "<td><b>Amount</b></td>" ;
            email_data = email_data + "</tr>" ;
            email_data = email_data + email_data_addon_sales ;
            email_data = email_data + "</table>" ;

            //send mail request
            String upload_link = URL_send_mail + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password))  + "&t=" + Uri.encode(String.valueOf(email_title))  + "&r=" + Uri.encode(String.valueOf(email_to))  + "&c=" +  Uri.encode(String.valueOf(email_data))   ;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upload_link);
                Log.d("EmailReporting","Connect: " + URL_send_mail);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                Log.d("EmailReporting","Connected");
                // For an HTTP error status this throws an IOException, which leads to the
                // connection-failure message below.
                InputStream inputStream = urlConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references are left as separate nodes instead of being replaced with
                // their text, which affects what getNode returns as the first child.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(inputStream));

                doc.getDocumentElement().normalize();

                //Elements
                nodelist_upload = doc.getElementsByTagName("email");

                Log.d("EmailReporting","Getting Send Mail Result");
                for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                    try {
                        Node nNode = nodelist_upload.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;

                            // Both branches store the message, so the status only decides nothing
                            // here. A missing status or message tag makes getNode throw, which the
                            // inner catch logs while leaving cloud_msg unchanged.
                            if (getNode("status", eElement).equals("SUCCESS") ) {

                                cloud_msg = getNode("message", eElement) ;
                            } else {
                                cloud_msg = getNode("message", eElement);
                            }
                            Log.d("EmailReporting","Login Message: " + cloud_msg);

                        }
                    } catch (Exception e) {
                        Log.e("EmailReporting", "XML Parsing Exception ",e);
                        e.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                Log.d("EmailReporting", "URL Malformed ", e);
                e.printStackTrace() ;
            } catch (ProtocolException e) {
                Log.d("EmailReporting", "Protocal Exception ", e);
                e.printStackTrace() ;
            } catch (IOException e) {
                Log.d("EmailReporting", "IO Exception ", e);
                cloud_msg = "Sending failed. Please check your connection.";
                e.printStackTrace() ;
            } catch (ParserConfigurationException e) {
                Log.d("EmailReporting", "Configuration Exception ", e);
                e.printStackTrace() ;
            } catch (SAXException e) {
                Log.d("EmailReporting", "SAX Exception ", e);
                e.printStackTrace();
            } finally {
                // Disconnects even after a failure, since the connection may exist before any
                // exception is thrown.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
        @Override
        protected void onCancelled() {
            // Closes the dialog if the task is cancelled, because onPostExecute does not run in
            // that case.
            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {
            // Runs on the UI thread after the request, whether it succeeded or failed, and shows
            // whatever cloud_msg holds.
            pDialog.setProgress(1);
            pDialog.dismiss();

            Toast toast = Toast.makeText(getActivity(),""+ cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0 , 10);
            toast.show();


        }
    }

    /**
     * One aggregated product line: the name and the summed quantity from SQL, plus the amount
     * already rounded to two decimals in display_report.
     */
    public class report_row {
        public String product_name ;
        public double product_quantity ;
        public double product_amount ;

        public  report_row(String name, double quantity , double amount) {
            product_name = name ;
            product_quantity = quantity ;
            product_amount = amount ;
        }
    }

    // Method to get value from XML
    private static String getNode(String sTag, Element eElement) {
        // Get the node by the tagname which is unique
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        //Retrive the nodevalue (The text between the nodes <tag>___</tag>)
        // 1st check for null
        if (nlList.item(0) == null) {
            // The tag exists but has no child, as in an empty <message/>.
            return "";
        } else {
            // The nodelist wont be empty => the vlaue
            Node nValue = (Node) nlList.item(0);
            // Only the first child's value is returned, so text split into several nodes yields
            // just its first piece, and a child that is an element returns null.
            return nValue.getNodeValue();
        }
    }

    // method for md5 encoding
    public final static String md5(final String s) {
        try {
            // Hashes the string's bytes in the platform default charset.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the loop pads to two
                // digits; byte -1 gives "ff" and byte 10 gives "0a", so the result is 32 hex
                // characters.
                String h = Integer.toHexString(aByte & 0xFF);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if the MD5 algorithm is unavailable; the caller then sends an empty digest.
        return "";
    }
    //Sending Email End



    private boolean isNetworkConnected() {
        // Only checks that an active network exists, not that the server can be reached; a failed
        // connection is reported later by the send task.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }


    /**
     * Scans an ArrayAdapter's items and selects the first one equal to value; with no match the
     * selection stays unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * Finds the first entry whose key equals value, such as "ALL", and selects it; with no match
     * the current selection is kept.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr,String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);
            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

}
