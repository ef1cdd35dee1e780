/*
 * Shows sales totals for posted invoices inside a chosen date range, in two tables: products
 * grouped by category with subtotals and optional addon lines, and addon totals on their own.
 * Categories and report settings come from posDB, and invoice rows come from tranDB. Each date,
 * category, sort or settings change updates shared fields and then calls display_report followed
 * by display_addon_report. Both rebuild their tables and the HTML row strings that send_email
 * later wraps and sends to a server as one GET request. Printing runs print_product_report on a
 * background executor after openBT, and onDestroy closes it.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.io.StringReader;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class f_report_product extends Fragment {
    //Database
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    TextView textview_total_amount_top;
    CalendarView cal;
    Calendar selectedDate;
    /**
     * The start date last chosen, as the start picker reports it. mon is zero-based like
     * Calendar.MONTH, so a picked March arrives as 2 and is printed as 03. yr2, mon2 and dy2 hold
     * the end date the same way, and both sets seed their pickers so reopening one shows the
     * current choice.
     */
    private int yr = 0;
    private int mon = 0;
    private int dy = 0;
    private int yr2 = 0;
    private int mon2 = 0;
    private int dy2 = 0;
    private int hr = 0;
    private int min = 0;
    private int sec = 0;

    /**
     * Scratch fields for the computed window start, written by both display_report and
     * display_addon_report. The month is first parsed one-based from the date text and then read
     * back from Calendar zero-based, so it has its final meaning only after the read-back.
     */
    private int yr_1 = 0;
    private int mon_1 = 0;
    private int dy_1 = 0;
    private int hr_1 = 0;
    private int min_1 = 0;
    private int sec_1 = 0;

    /**
     * Scratch fields for the window end, used the same way. Both report methods overwrite them on
     * every call, so nothing should rely on them between calls.
     */
    private int yr_2 = 0;
    private int mon_2 = 0;
    private int dy_2 = 0;
    private int hr_2 = 0;
    private int min_2 = 0;
    private int sec_2 = 0;

    /**
     * Chosen start and end days as yyyy-MM-dd text. The report methods cut them at the fixed
     * offsets 0-4, 5-7 and 8-10, so any other shape, such as a one-digit month, would break
     * Integer.valueOf there.
     */
    String report_selected_date_start;
    String report_selected_date_end;
    /**
     * Full window bounds as yyyy-MM-dd HH:mm:ss followed by a space, compared as text against
     * created_date in SQL. Text order matches time order only because every part is zero-padded
     * and written largest unit first.
     */
    String report_selected_datetime_start="";
    String report_selected_datetime_end="";
    /**
     * Cut-off time of day as HH:mm, read from t_setting. The report methods take characters 0-2 as
     * the hour and 3-5 as the minute, so "06:30" gives 6 and 30. The "00:00" default applies only
     * when t_setting has no row.
     */
    String set_cut_off_time="00:00";
    Integer cut_off_hour = 0, cut_off_min = 0;

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    TextView textView_report_period;
    Spinner spinner_category;

    TableLayout report_table;
    TableLayout report_table2;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    ListView transactionList;
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<>();
    HashMap<String, String> map = new HashMap<String, String>();
    /**
     * Category code to display name for the spinner. Insertion order is kept, so the "ALL" entry
     * put first is position 0, and the categories follow in query order.
     */
    LinkedHashMap mapData;
    NodeList nodelist_upload;
    // Progress Dialog
    ProgressDialog pDialog;
    String entered_search_word;
    /**
     * Server address and login sent with each email, filled in send_email.onPreExecute.
     * cloud_password holds the md5 hex of cloud_password_raw.
     */
    String URL_send_mail= "";
    String cloud_username = "";
    String cloud_password = "";
    String cloud_password_raw = "";

    /**
     * HTML table rows without the surrounding table tags. display_report builds the product rows
     * and display_addon_report builds the addon rows. send_email reads them as they stand, so an
     * email carries the tables from the most recent render.
     */
    String email_data_product_sales = "";
    String email_data_addon_sales = "";
    String email_title = "";
    String email_to = "";
    String email_data = "";
    /**
     * "ALL" turns the category filter off in display_report. Any other value is bound as the
     * ivi_category_code rows must match.
     */
    String selected_category_code = "ALL";
    /**
     * Sort order of the product table. display_report orders by amount only for the exact text
     * "AMOUNT" and by quantity for anything else. The value starts from t_setting and is then
     * toggled by the sort button, independently of the saved setting.
     */
    String current_sorting = "AMOUNT";

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items = 0;

    /**
     * Assigned near the end of onCreateView, after the print button's listener is set. The
     * listener reads the field only when clicked, and the field is set by then.
     */
    print_product_report MyPrintReport;


    public f_report_product() {
        // Required empty public constructor

    }

    /**
     * The context argument is not read; every call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new f_report_product();
    }

    /**
     * Builds the screen in a fixed order: open both databases, fill the category spinner, load
     * settings, set both dates to today, wire the listeners, render both tables, start the printer
     * link, then warn if any items lack a category. The databases must be open before the spinner
     * and settings queries. Settings must be loaded before the first render because display_report
     * parses set_cut_off_time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_report_product, null);

        // Both databases are private to the app and are created empty if missing; the queries
        // below expect their tables to exist already.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        report_table =  view.findViewById(R.id.report_table);
        report_table2 =  view.findViewById(R.id.report_table2);

        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);

        textView_report_period =  view.findViewById(R.id.report_period);

        spinner_category = (Spinner) view.findViewById(R.id.category_selection);
        mapData = new LinkedHashMap();
        mapData.put("ALL","All Category");
        // Catalogue categories go in first, so for a code present in both sources the t_category
        // name is the one shown.
        Cursor c1 = posDB.rawQuery( "SELECT * FROM t_category   " , null);
        if(c1 != null && c1.getCount()>0 )
        {
            c1.moveToFirst();
            if (c1 != null ) {
                do{

                    mapData.put(c1.getString(c1.getColumnIndex("cat_code")) ,c1.getString(c1.getColumnIndex("cat_name")));
                }while(c1.moveToNext());
            }
        }
        c1.close();

        // Adds codes that appear only on past invoice items, keeping the name stored on the item.
        // The null check skips codes already present, so each code appears once and the earlier
        // name wins.
        Cursor c2 = tranDB.rawQuery( "SELECT distinct ivi_category_code , ivi_category_name  FROM t_invoice_item    " , null);
        if(c2 != null && c2.getCount()>0 )
        {
            c2.moveToFirst();
            if (c2 != null ) {
                do{
                    if (mapData.get(c2.getString(c2.getColumnIndex("ivi_category_code"))) == null){
                        mapData.put(c2.getString(c2.getColumnIndex("ivi_category_code")) ,c2.getString(c2.getColumnIndex("ivi_category_name")));
                    }
                }while(c2.moveToNext());
            }
        }
        c2.close();



        // The spinner items are Map.Entry pairs, as SelectSpinnerItemByKey and the selection
        // listener cast them: the key is the category code and the value is the label. Selecting
        // "ALL" afterwards puts the spinner on position 0.
        LinkedHashMapAdapter Category_adapter = new LinkedHashMapAdapter<>(
                getActivity(),
                R.layout.simple_spinner_item_white_my,
                mapData);
        Category_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        spinner_category.setAdapter(Category_adapter);
        SelectSpinnerItemByKey(spinner_category,"ALL");

        //Get Setting
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null && c_setting.moveToFirst()) {
            current_sorting = c_setting.getString(c_setting.getColumnIndex("set_product_report_sorting_column"));
            set_cut_off_time = c_setting.getString(c_setting.getColumnIndex("set_cut_off_time"));
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }
        c_setting.close();



        // Initiate the date picker.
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

        // The month is shifted to one-based, and month and day are padded to two digits. For
        // example, mon 2 and dy 5 give text ending in -03-05, the form the report methods slice.
        report_selected_date_start = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d",mon2+1) + "-" + String.format("%02d",dy2);

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start date and hands its result to dateListener.
                // The end button below does the same with the end date and dateListener2.
                new DatePickerDialog(getActivity(),R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        ImageButton btn_choose_date_end = view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(),R.style.datepicker, dateListener2, yr2, mon2, dy2).show();
            }
        });

        // Reads the chosen entry's key as the filter code and re-renders both tables. The addon
        // table does not take a category, so only the product table changes with this choice.
        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView <?> parentView, View selectedItemView, int position, long id) {
                Map.Entry<String,String> item = (Map.Entry<String,String>) spinner_category.getSelectedItem();
                selected_category_code = item.getKey();
                display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                display_addon_report(report_selected_date_start, report_selected_date_end);
            }
            @Override
            public void onNothingSelected(AdapterView <?> parentView) {
                selected_category_code = "ALL";
                display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                display_addon_report(report_selected_date_start, report_selected_date_end);
            }
        });

        // First render, with today's range, all categories and the saved sort. The two calls go
        // together because each one rebuilds its own part of the email content.
        display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
        display_addon_report(report_selected_date_start, report_selected_date_end);

        ImageButton button_sort = (ImageButton)view.findViewById(R.id.btn_sort);
        button_sort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles between the two orders. Any value other than "AMOUNT" flips to "AMOUNT",
                // so an unexpected saved value recovers on the first press. The addon table reads
                // its order from t_setting instead, so this button reorders only the product
                // table.
                if (current_sorting.equals("AMOUNT")) {
                    current_sorting = "QUANTITY";
                    Toast toast = Toast.makeText(getActivity(), "Sort by Quantity", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }else{
                    current_sorting = "AMOUNT";
                    Toast toast = Toast.makeText(getActivity(), "Sort by Amount", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();;
                }
                display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                display_addon_report(report_selected_date_start, report_selected_date_end);
            }
        });

        ImageButton button_setting = (ImageButton)view.findViewById(R.id.btn_setting);
        button_setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop_report_setting();
            }
        });

        ImageButton button_print = (ImageButton)view.findViewById(R.id.btn_print);
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // AsyncTask.execute(Runnable) uses the serial executor. A print queued here
                // therefore runs only after the openBT task queued below has finished, and two
                // prints never overlap.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {MyPrintReport.print( report_selected_date_start,  report_selected_date_end, selected_category_code,  current_sorting); }
                });
            }
        });

        // The printer link is opened off the main thread as soon as the view exists. A failure is
        // only written to the log, and later print requests go ahead regardless.
        MyPrintReport = new print_product_report(getContext());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {MyPrintReport.openBT();} catch (IOException e) {e.printStackTrace();}
            }
        });

        ImageButton button_email = (ImageButton)view.findViewById(R.id.btn_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The recipient comes from t_setting. An empty value stops here with a hint
                // instead of sending.
                if (email_to.equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }else{
                    // isNetworkConnected only checks that an active network exists, so a send can
                    // still fail and show the failure text from send_email. The title carries the
                    // chosen start and end days, not the cut-off-shifted times.
                    if (isNetworkConnected()) {
                        email_title = "PKopitiam: Product Analysis Report ("+ report_selected_date_start +" to " + report_selected_date_end + ")";

                        send_email mySend_Email = new send_email();
                        mySend_Email.execute();
                    }else{
                        Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                }
            }
        });

        // Counts invoice items whose category code is NULL or empty; ifnull folds both cases into
        // one test. Such items group under an empty category in display_report, so a non-zero
        // count brings up the notice below each time the view is created.
        Cursor c_problem_count = tranDB.rawQuery("SELECT count(ivi_id) as total   FROM t_invoice_item   where ifnull(ivi_category_code,'')  = ''    ", null);
        if (c_problem_count != null && c_problem_count.getCount() > 0) {
            c_problem_count.moveToFirst();
            if (c_problem_count != null) {
                int total_problem = c_problem_count.getInt(c_problem_count.getColumnIndex("total"));
                if (total_problem > 0){
                    AlertDialog assign_confirmation_DialogBox = new AlertDialog.Builder(getActivity())
                            .setTitle("Information")
                            .setMessage("Starting from PKopitiam v1.7.2, you need to perform data fix at : \n\n\t[Health Check > Connect Back Product/Category Linking]\n\nbefore you can view this report correctly.")
                            .setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    assign_confirmation_DialogBox.show();
                    assign_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    assign_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                }
            }
        }
        c_problem_count.close();

        return view;
    }

    /**
     * Stores the picked start day and re-renders both tables. Nothing compares it with the end
     * day. If start is after end, the window is empty and the product table shows only its header
     * and a zero total.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0,  int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy);
            display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
            display_addon_report(report_selected_date_start, report_selected_date_end);
        }
    };

    /**
     * Counterpart of dateListener for the end day, with the same re-render of both tables.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0,  int year, int monthOfYear, int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = yr2 + "-" + String.format("%02d",mon2+1) + "-" + String.format("%02d",dy2);
            display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
            display_addon_report(report_selected_date_start, report_selected_date_end);
        }
    };

    /**
     * Rebuilds report_table and email_data_product_sales for a window that runs from the start day
     * at the cut-off time to the end day at the cut-off time plus 23:59:59. With cut-off 06:00 and
     * both days set to the same day D, the window runs from D 06:00:00 to D+1 05:59:59; with 00:00
     * it runs from D 00:00:00 to D 23:59:59. Rows are grouped by category, and each group is
     * closed by a subtotal, followed by a grand total. Addon lines go under their product when the
     * saved setting says YES.
     */
    public void display_report(String selected_date_start, String selected_date_end, String category_code, String sort_by) {
        yr_1 = Integer.valueOf(selected_date_start.substring(0,4));
        mon_1 = Integer.valueOf(selected_date_start.substring(5,7));
        dy_1 = Integer.valueOf(selected_date_start.substring(8,10));

        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0,2));
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3,5));

        Calendar c_start = Calendar.getInstance();
        // Calendar.set takes a zero-based month, hence mon_1-1. Reading the fields back yields the
        // zero-based month again, which is why the text below adds 1.
        c_start.set(yr_1, mon_1-1, dy_1,cut_off_hour,cut_off_min,0);
        yr_1 = c_start.get(Calendar.YEAR);
        mon_1 = c_start.get(Calendar.MONTH);
        dy_1 = c_start.get(Calendar.DAY_OF_MONTH);

        hr_1 = c_start.get(Calendar.HOUR_OF_DAY);
        min_1 = c_start.get(Calendar.MINUTE);
        sec_1 = c_start.get(Calendar.SECOND);

        report_selected_datetime_start = yr_1 + "-" + String.format("%02d",mon_1+1) + "-" + String.format("%02d",dy_1) + " ";
        report_selected_datetime_start+=  String.format("%02d",hr_1+0) + ":" + String.format("%02d",min_1+0) + ":" + String.format("%02d",sec_1) + " ";

        yr_2 = Integer.valueOf(selected_date_end.substring(0,4));
        mon_2 = Integer.valueOf(selected_date_end.substring(5,7));
        dy_2 = Integer.valueOf(selected_date_end.substring(8,10));
        Calendar c_end = Calendar.getInstance();
        // The end adds 23 h 59 min 59 s to the cut-off instant and lets Calendar carry over into
        // the next day, month or year. With cut-off 06:00 on the last day of a month, the end
        // lands on the 1st of the next month at 05:59:59.
        c_end.set(yr_2, mon_2-1, dy_2,cut_off_hour,cut_off_min,0);
        c_end.add(Calendar.HOUR,23);
        c_end.add(Calendar.MINUTE,59);
        c_end.add(Calendar.SECOND,59);
        yr_2 = c_end.get(Calendar.YEAR);
        mon_2 = c_end.get(Calendar.MONTH);
        dy_2 = c_end.get(Calendar.DAY_OF_MONTH);

        hr_2 = c_end.get(Calendar.HOUR_OF_DAY);
        min_2 = c_end.get(Calendar.MINUTE);
        sec_2 = c_end.get(Calendar.SECOND);

        report_selected_datetime_end = yr_2 + "-" + String.format("%02d",mon_2+1) + "-" + String.format("%02d",dy_2) + " ";
        report_selected_datetime_end+=  String.format("%02d",hr_2+0) + ":" + String.format("%02d",min_2+0) + ":" + String.format("%02d",sec_2) + " ";



        // Shows the exact window the queries use, including the cut-off shift, so the user can see
        // which hours are counted.
        textView_report_period.setText( report_selected_datetime_start + " ~ " + report_selected_datetime_end);

        // Defaults to YES when t_setting has no row; this is the only setting the rest of the
        // method uses.
        String set_product_report_show_addon_with_product = "YES";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_product_report_sorting_column = cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_sorting_column"));
            String set_product_report_show_addon = cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_show_addon"));
            set_product_report_show_addon_with_product = cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_show_addon_with_product"));
        }
        cursor_setting.close();

        LinkedHashMap<String, report_row> reportData = new LinkedHashMap<>();

        textview_selected_date_start.setText(selected_date_start);
        textview_selected_date_end.setText(selected_date_end);

        // Clearing first keeps repeated renders from stacking rows under the old ones.
        report_table.removeAllViews();
        // Email content is rebuilt together with the table
        email_data_product_sales = "";
        report_table.setStretchAllColumns(true);
        report_table.setBackgroundColor(Color.rgb(189,195,199));

        // All cells sit on the grey table background with 1-pixel margins, so the gaps show as
        // grid lines. header1 and row1 leave the right margin at 0 because the next cell's left
        // margin supplies it. header2 and row2 close the last column on the right. row1_sub spans
        // all three columns for category headings.
        TableRow.LayoutParams layout_param_header1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header1.setMargins(1,1,0,1);
        TableRow.LayoutParams layout_param_header2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header2.setMargins(1,1,1,1);

        TableRow.LayoutParams layout_param_row1_sub = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1_sub.setMargins(1,0,1,1);
        layout_param_row1_sub.span = 3;

        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1,0,0,1);
        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1,0,1,1);

        // Maps each product code to that product's addon lines, each packed as " >
        // name<@>quantity<@>amount". The query sums per product and addon name over the same
        // window, is not filtered by category, and is ordered by amount descending, so each list
        // is in amount order. An addon sold twice for 2.499 in total gives " > name<@>2<@>2.5"
        // after roundTwoDecimals.
        Map<String, List<String>> addon_list_name = new LinkedHashMap<>();
        Cursor c_data_addon = tranDB.rawQuery("select sum(ifnull(ivd_total_amount,0)) as total_amount,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as addon_name , ivi_product_code as product_code  from t_invoice_header a , t_invoice_item b ,  t_invoice_item_addon c  where ivh_id = ivi_header_id  and ivi_id = ivd_ivi_id  and ivh_status  = 'POSTED'  and a.created_date >= '" + report_selected_datetime_start +"'  and a.created_date <= '" + report_selected_datetime_end +"'  group by ivi_product_code , addon_name   order by total_amount desc  ; ",null);
        if (c_data_addon != null && c_data_addon.getCount() > 0) {
            c_data_addon.moveToFirst();
            if (c_data_addon != null) {
                do {
                    List<String> value = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")) );
                    // The first row for a product creates its list and adds to it, and later rows
                    // append to the list already in the map. Putting the same list back does not
                    // change the map.
                    if (value == null) {
                        addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), new ArrayList<String>());
                        List<String> value2 = addon_list_name.get(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")));
                        value2.add(" > " + c_data_addon.getString(c_data_addon.getColumnIndex("addon_name")) + "<@>" + c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity")) + "<@>" +   String.valueOf(roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount")))));
                        addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), value2);
                    } else {
                        value.add(" > " + c_data_addon.getString(c_data_addon.getColumnIndex("addon_name")) + "<@>" + c_data_addon.getString(c_data_addon.getColumnIndex("total_quantity")) + "<@>" +  String.valueOf(roundTwoDecimals(c_data_addon.getDouble(c_data_addon.getColumnIndex("total_amount")))));
                        addon_list_name.put(c_data_addon.getString(c_data_addon.getColumnIndex("product_code")), value);
                    }
                } while (c_data_addon.moveToNext());
            }
        }
        c_data_addon.close();

        //Log the addon list of each product
        for(Map.Entry<String, List<String>> entry : addon_list_name.entrySet()) {
            String this_product_code = entry.getKey();
            Log.d("ProductReportAddon","Addon: PDT =  "+ this_product_code);
            List<String> addon_list_data = addon_list_name.get(this_product_code);
            for (String this_addon_name : addon_list_data) {
                Log.d("ProductReportAddon"," - " + this_addon_name);
            }
        }

        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_header1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Product");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_header1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell3h.setLayoutParams(layout_param_header2);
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

        // The sum_ values run over all rows for the total row. The sub_sum_ values collect the
        // current category and are reset when its subtotal row is written.
        double sum_quantity = 0;
        double sum_amount = 0;

        double sub_sum_quantity = 0;
        double sub_sum_amount = 0;

        // Category code of the previous row. An empty value means no row has been seen yet, which
        // suppresses a subtotal before the first category and the closing subtotal when there are
        // no rows.
        String temp_category_code = "";
        // Each product's amount is its before-GST total minus its addon total, with a null addon
        // total read as 0, so 10.00 with 2.00 of addons shows 8.00. The addon money appears on the
        // addon lines instead. Only POSTED invoices whose header created_date lies inside the
        // window count.
        String sql_string = "Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_category_name as category , ivi_category_code as category_code,  ivi_product_name as product , ivi_product_code as product_code  from t_invoice_header a , t_invoice_item b  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and a.created_date >= '" + report_selected_datetime_start +"'  and a.created_date <= '" + report_selected_datetime_end +"'   ";
        String[] sql_args = null;
        // The category code is bound as a query parameter. With "ALL", no filter is added and
        // sql_args stays null.
        if (!category_code.equals("ALL") ){
            sql_string += " and ivi_category_code = ? ";
            sql_args = new String[]{category_code};
        }
        // Ordering by category code first keeps each category's products together, which the
        // change test below needs in order to write one heading and one subtotal per category.
        // Within a category, the sort value picks amount or quantity descending.
        sql_string += " group by ivi_category_code, ivi_product_code  ";
        if (sort_by.equals("AMOUNT")){
            sql_string += " order by ivi_category_code,  total_before_gst desc  ; " ;
        }else{
            sql_string += " order by ivi_category_code,  total_quantity desc  ; " ;
        }

        Cursor c_data = tranDB.rawQuery(sql_string,sql_args);
        if (c_data != null && c_data.getCount() > 0) {
            c_data.moveToFirst();
            if (c_data != null) {
                do {
                    // A change of category first closes the previous group with its subtotal, then
                    // writes the heading for the new group.
                    if (!temp_category_code.equals(String.valueOf(c_data.getString(c_data.getColumnIndex("category_code"))))){
                        //After new category come, show category subtotal of last one category
                        if (!temp_category_code.equals("")){
                            //Show sub total after category change
                            TableRow row = new TableRow(getActivity());
                            row.setGravity(Gravity.LEFT);

                            LinearLayout cell1 = new LinearLayout(getActivity());
                            cell1.setBackgroundColor(Color.WHITE);
                            cell1.setLayoutParams(layout_param_row1);
                            cell1.setPadding(5, 5, 5, 5);
                            TextView text1 = new TextView(getActivity());
                            text1.setText("Sub-Total");
                            text1.setGravity(Gravity.LEFT);
                            text1.setTypeface(null, Typeface.BOLD);
                            cell1.addView(text1);

                            LinearLayout cell2 = new LinearLayout(getActivity());
                            cell2.setBackgroundColor(Color.WHITE);
                            cell2.setLayoutParams(layout_param_row1);
                            cell2.setPadding(5, 5, 5, 5);
                            cell2.setGravity(Gravity.RIGHT);
                            TextView text2 = new TextView(getActivity());
                            // The subtotal quantity is a double printed as is, so 3 units show as
                            // 3.0, while the total row formats with %.0f and shows 3.
                            text2.setText(String.valueOf(sub_sum_quantity));
                            text2.setGravity(Gravity.RIGHT);
                            text2.setTypeface(null, Typeface.BOLD);
                            cell2.addView(text2);

                            LinearLayout cell3 = new LinearLayout(getActivity());
                            cell3.setBackgroundColor(Color.WHITE);
                            cell3.setLayoutParams(layout_param_row2);
                            cell3.setPadding(5, 5, 5, 5);
                            cell3.setGravity(Gravity.RIGHT);
                            TextView text3 = new TextView(getActivity());
                            text3.setText(String.valueOf(String.format("%.2f", sub_sum_amount)));
                            text3.setGravity(Gravity.RIGHT);
                            text3.setTypeface(null, Typeface.BOLD);
                            cell3.addView(text3);

                            row.addView(cell1);
                            row.addView(cell2);
                            row.addView(cell3);
                            report_table.addView(row);
                            email_data_product_sales += "<tr>";
                            email_data_product_sales += "<td>"+"Sub-Total"+"</td>";
                            email_data_product_sales += "<td>"+String.valueOf(sub_sum_quantity)+"</td>";
                            email_data_product_sales += "<td>"+String.format("%.2f", sub_sum_amount)+"</td>";
                            email_data_product_sales += "</tr>";


                            // Reset so that the next category starts counting from zero.
                            sub_sum_quantity=0;
                            sub_sum_amount=0;
                        }

                        //Show new category row
                        TableRow rowc = new TableRow(getActivity());
                        LinearLayout cell1c = new LinearLayout(getActivity());
                        cell1c.setBackgroundColor(Color.rgb(236, 240, 241));
                        cell1c.setLayoutParams(layout_param_row1_sub);
                        cell1c.setPadding(5, 5, 5, 5);
                        TextView text1c = new TextView(getActivity());
                        // The on-screen heading shows both code and name. The email row carries
                        // only the name, with two empty cells to keep three columns.
                        text1c.setText(c_data.getString(c_data.getColumnIndex("category_code"))+" "+ c_data.getString(c_data.getColumnIndex("category")));
                        text1c.setGravity(Gravity.LEFT);
                        text1c.setTypeface(null, Typeface.BOLD);
                        cell1c.addView(text1c);
                        rowc.addView(cell1c);
                        rowc.setGravity(Gravity.LEFT);
                        report_table.addView(rowc);


                        email_data_product_sales += "<tr>";
                        email_data_product_sales += "<td>"+c_data.getString(c_data.getColumnIndex("category"))+"</td>";
                        email_data_product_sales += "<td>"+""+"</td>";
                        email_data_product_sales += "<td>"+""+"</td>";
                        email_data_product_sales += "</tr>";


                    }

                    //Show Each product row
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);
                    TextView text1 = new TextView(getActivity());
                    // Long names are broken by wrapString into lines of about 20 characters so
                    // that the first column stays narrow.
                    text1.setText(wrapString(c_data.getString(c_data.getColumnIndex("product")), "\n", 20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    text2.setText(String.valueOf(c_data.getString(c_data.getColumnIndex("total_quantity"))));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    text3.setText(String.valueOf(String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_before_gst")))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    report_table.addView(row);

                    email_data_product_sales += "<tr>";
                    email_data_product_sales += "<td>"+c_data.getString(c_data.getColumnIndex("product"))+"</td>";
                    email_data_product_sales += "<td>"+String.valueOf(c_data.getDouble(c_data.getColumnIndex("total_quantity")))+"</td>";
                    email_data_product_sales += "<td>"+String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_before_gst")))+"</td>";
                    email_data_product_sales += "</tr>";

                    // Quantity and amount are added to both the category sums and the overall
                    // sums. Addon lines are not added, so subtotals and totals cover product
                    // amounts net of addons.
                    sub_sum_quantity+=c_data.getDouble(c_data.getColumnIndex("total_quantity"));
                    sub_sum_amount+=c_data.getDouble(c_data.getColumnIndex("total_before_gst"));

                    sum_quantity += c_data.getDouble(c_data.getColumnIndex("total_quantity"));
                    sum_amount +=  c_data.getDouble(c_data.getColumnIndex("total_before_gst"));

                    //Show Any Addon For This Product if any
                    if (set_product_report_show_addon_with_product.equals("YES")){
                        List<String> addon_list_data = addon_list_name.get(c_data.getString(c_data.getColumnIndex("product_code")));
                        if (addon_list_data != null){
                            for (String this_addon_name : addon_list_data) {
                                Log.d("ProductReportAddon"," - " + this_addon_name);

                                // Unpacks the three fields packed earlier. They come out in the
                                // right place only while addon names contain no "<@>".
                                String[] separated = this_addon_name.split("<@>");;
                                String this_addon_name_1 = separated[0];
                                String this_addon_quantity = separated[1];
                                String this_addon_amount = separated[2];

                                //Show Addon Product row
                                TableRow row_addon = new TableRow(getActivity());
                                row_addon.setGravity(Gravity.LEFT);
                                LinearLayout cell1_addon = new LinearLayout(getActivity());
                                cell1_addon.setBackgroundColor(Color.WHITE);
                                cell1_addon.setLayoutParams(layout_param_row1);
                                cell1_addon.setPadding(5, 5, 5, 5);
                                TextView text1_addon = new TextView(getActivity());
                                text1_addon.setText(wrapString(this_addon_name_1, "\n", 20));
                                // Smaller text sets addon lines apart from product rows, and their
                                // values are shown exactly as packed, without number formatting.
                                text1_addon.setTextSize(10);
                                text1_addon.setGravity(Gravity.LEFT);
                                cell1_addon.addView(text1_addon);
                                LinearLayout cell2_addon = new LinearLayout(getActivity());
                                cell2_addon.setBackgroundColor(Color.WHITE);
                                cell2_addon.setLayoutParams(layout_param_row1);
                                cell2_addon.setPadding(5, 5, 5, 5);
                                cell2_addon.setGravity(Gravity.RIGHT);
                                TextView text2_addon = new TextView(getActivity());
                                text2_addon.setText(String.valueOf(this_addon_quantity));
                                text2_addon.setTextSize(10);
                                text2_addon.setGravity(Gravity.RIGHT);
                                cell2_addon.addView(text2_addon);
                                LinearLayout cell3_addon = new LinearLayout(getActivity());
                                cell3_addon.setBackgroundColor(Color.WHITE);
                                cell3_addon.setLayoutParams(layout_param_row2);
                                cell3_addon.setPadding(5, 5, 5, 5);
                                cell3_addon.setGravity(Gravity.RIGHT);
                                TextView text3_addon = new TextView(getActivity());
                                text3_addon.setText(String.valueOf(this_addon_amount));
                                text3_addon.setTextSize(10);
                                text3_addon.setGravity(Gravity.RIGHT);
                                cell3_addon.addView(text3_addon);
                                row_addon.addView(cell1_addon);
                                row_addon.addView(cell2_addon);
                                row_addon.addView(cell3_addon);
                                report_table.addView(row_addon);

                                email_data_product_sales += "<tr>";
                                email_data_product_sales += "<td>"+this_addon_name_1+"</td>";
                                email_data_product_sales += "<td>"+this_addon_quantity+"</td>";
                                email_data_product_sales += "<td>"+this_addon_amount+"</td>";
                                email_data_product_sales += "</tr>";
                            }
                        }
                    }



                    // Remembers this row's category for the change test on the next row.
                    temp_category_code = String.valueOf(c_data.getString(c_data.getColumnIndex("category_code")));
                } while (c_data.moveToNext());
            }
        }
        c_data.close();

        //Show last category subtotal
        if (!temp_category_code.equals("")){
            TableRow row = new TableRow(getActivity());
            row.setGravity(Gravity.LEFT);

            LinearLayout cell1 = new LinearLayout(getActivity());
            cell1.setBackgroundColor(Color.WHITE);
            cell1.setLayoutParams(layout_param_row1);
            cell1.setPadding(5, 5, 5, 5);
            TextView text1 = new TextView(getActivity());
            text1.setText("Sub-Total");
            text1.setGravity(Gravity.LEFT);
            text1.setTypeface(null, Typeface.BOLD);
            cell1.addView(text1);

            LinearLayout cell2 = new LinearLayout(getActivity());
            cell2.setBackgroundColor(Color.WHITE);
            cell2.setLayoutParams(layout_param_row1);
            cell2.setPadding(5, 5, 5, 5);
            cell2.setGravity(Gravity.RIGHT);
            TextView text2 = new TextView(getActivity());
            text2.setText(String.valueOf(sub_sum_quantity));
            text2.setGravity(Gravity.RIGHT);
            text2.setTypeface(null, Typeface.BOLD);
            cell2.addView(text2);

            LinearLayout cell3 = new LinearLayout(getActivity());
            cell3.setBackgroundColor(Color.WHITE);
            cell3.setLayoutParams(layout_param_row2);
            cell3.setPadding(5, 5, 5, 5);
            cell3.setGravity(Gravity.RIGHT);
            TextView text3 = new TextView(getActivity());
            text3.setText(String.valueOf(String.format("%.2f", sub_sum_amount)));
            text3.setGravity(Gravity.RIGHT);
            text3.setTypeface(null, Typeface.BOLD);
            cell3.addView(text3);

            row.addView(cell1);
            row.addView(cell2);
            row.addView(cell3);
            report_table.addView(row);

            email_data_product_sales += "<tr>";
            email_data_product_sales += "<td>"+"Sub-Total"+"</td>";
            email_data_product_sales += "<td>"+String.valueOf(sub_sum_quantity)+"</td>";
            email_data_product_sales += "<td>"+String.format("%.2f", sub_sum_amount)+"</td>";
            email_data_product_sales += "</tr>";
        }

        //Show overall summary row
        TableRow rowf = new TableRow(getActivity());
        rowf.setGravity(Gravity.LEFT);

        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1f.setLayoutParams(layout_param_header1);
        cell1f.setPadding(5, 5, 5, 5);
        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2f.setLayoutParams(layout_param_header1);
        cell2f.setPadding(5, 5, 5, 5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        text2f.setText(String.valueOf(String.format("%.0f", sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.rgb(218, 223, 225));
        cell3f.setLayoutParams(layout_param_header2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f", sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);
        report_table.addView(rowf);

        email_data_product_sales += "<tr>";
        email_data_product_sales += "<td>"+"Total"+"</td>";
        email_data_product_sales += "<td>"+String.format("%.0f", sum_quantity)+"</td>";
        email_data_product_sales += "<td>"+String.format("%.2f", sum_amount)+"</td>";
        email_data_product_sales += "</tr>";
    }

    /**
     * Rebuilds report_table2 and email_data_addon_sales with addon totals for the same window as
     * display_report, computing the window again into the same shared fields. The sort order and
     * whether to show the table come from t_setting on each call, not from current_sorting. When
     * the show setting is not YES, the table and the addon email rows stay empty, but send_email
     * still writes the addon table heading.
     */
    public void display_addon_report(String selected_date_start, String selected_date_end) {
        // Every call site passes the same two day strings as for display_report, so both tables
        // cover identical times.
        yr_1 = Integer.valueOf(selected_date_start.substring(0,4));
        mon_1 = Integer.valueOf(selected_date_start.substring(5,7));
        dy_1 = Integer.valueOf(selected_date_start.substring(8,10));

        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0,2));
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3,5));

        Calendar c_start = Calendar.getInstance();
        c_start.set(yr_1, mon_1-1, dy_1,cut_off_hour,cut_off_min,0);
        yr_1 = c_start.get(Calendar.YEAR);
        mon_1 = c_start.get(Calendar.MONTH);
        dy_1 = c_start.get(Calendar.DAY_OF_MONTH);

        hr_1 = c_start.get(Calendar.HOUR_OF_DAY);
        min_1 = c_start.get(Calendar.MINUTE);
        sec_1 = c_start.get(Calendar.SECOND);

        report_selected_datetime_start = yr_1 + "-" + String.format("%02d",mon_1+1) + "-" + String.format("%02d",dy_1) + " ";
        report_selected_datetime_start+=  String.format("%02d",hr_1+0) + ":" + String.format("%02d",min_1+0) + ":" + String.format("%02d",sec_1) + " ";

        yr_2 = Integer.valueOf(selected_date_end.substring(0,4));
        mon_2 = Integer.valueOf(selected_date_end.substring(5,7));
        dy_2 = Integer.valueOf(selected_date_end.substring(8,10));
        Calendar c_end = Calendar.getInstance();
        c_end.set(yr_2, mon_2-1, dy_2,cut_off_hour,cut_off_min,0);
        c_end.add(Calendar.HOUR,23);
        c_end.add(Calendar.MINUTE,59);
        c_end.add(Calendar.SECOND,59);
        yr_2 = c_end.get(Calendar.YEAR);
        mon_2 = c_end.get(Calendar.MONTH);
        dy_2 = c_end.get(Calendar.DAY_OF_MONTH);

        hr_2 = c_end.get(Calendar.HOUR_OF_DAY);
        min_2 = c_end.get(Calendar.MINUTE);
        sec_2 = c_end.get(Calendar.SECOND);

        report_selected_datetime_end = yr_2 + "-" + String.format("%02d",mon_2+1) + "-" + String.format("%02d",dy_2) + " ";
        report_selected_datetime_end+=  String.format("%02d",hr_2+0) + ":" + String.format("%02d",min_2+0) + ":" + String.format("%02d",sec_2) + " ";

        report_table2.removeAllViews();
        // Email content is rebuilt together with the table
        email_data_addon_sales = "";

        // Defaults used when t_setting has no row.
        String set_product_report_sorting_column = "AMOUNT";
        String set_product_report_show_addon = "YES";
        String set_product_report_show_addon_with_product = "YES";

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_product_report_sorting_column = cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_sorting_column"));
            set_product_report_show_addon = cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_show_addon"));
            set_product_report_show_addon_with_product = cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_show_addon_with_product"));
        }
        cursor_setting.close();

        // Everything below runs only for YES; for any other value the cleared table stays empty.
        if (set_product_report_show_addon.equals("YES")){

            report_table2.removeAllViews();
            report_table2.setStretchAllColumns(true);
            report_table2.setBackgroundColor(Color.rgb(189,195,199));

            TableRow.LayoutParams layout_param_header1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            layout_param_header1.setMargins(1,1,0,1);
            TableRow.LayoutParams layout_param_header2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            layout_param_header2.setMargins(1,1,1,1);

            TableRow.LayoutParams layout_param_row1_sub = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            layout_param_row1_sub.setMargins(1,0,1,1);
            layout_param_row1_sub.span = 3;

            TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            layout_param_row1.setMargins(1,0,0,1);
            TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            layout_param_row2.setMargins(1,0,1,1);

            TableRow rowh = new TableRow(getActivity());
            rowh.setGravity(Gravity.LEFT);

            LinearLayout cell1h = new LinearLayout(getActivity());
            cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
            cell1h.setLayoutParams(layout_param_header1);
            cell1h.setPadding(5, 5, 5, 5);
            TextView text1h = new TextView(getActivity());
            text1h.setText("Addon");
            text1h.setTypeface(null, Typeface.BOLD);
            text1h.setGravity(Gravity.LEFT);
            cell1h.addView(text1h);

            LinearLayout cell2h = new LinearLayout(getActivity());
            cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
            cell2h.setLayoutParams(layout_param_header1);
            cell2h.setPadding(5, 5, 5, 5);
            cell2h.setGravity(Gravity.RIGHT);
            TextView text2h = new TextView(getActivity());
            text2h.setText("Quantity");
            text2h.setTypeface(null, Typeface.BOLD);
            text2h.setGravity(Gravity.RIGHT);
            cell2h.addView(text2h);

            LinearLayout cell3h = new LinearLayout(getActivity());
            cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
            cell3h.setLayoutParams(layout_param_header2);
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

            double sum_quantity = 0;
            double sum_amount = 0;

            // Sums addon amount and quantity per addon name over POSTED invoices in the window,
            // skipping addons on items marked REJECTED. The header is joined through ivd_header_id
            // and the item through ivd_ivi_id. Grouping by name alone merges same-named addons
            // across all products.
            String sql_string = "Select sum(ivd_total_amount) as total_before_gst,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as product  from t_invoice_header a , t_invoice_item_addon b , t_invoice_item c  where ivh_id = ivd_header_id  and ivi_id = ivd_ivi_id  and ivh_status  = 'POSTED'  and not ivi_status  = 'REJECTED'  and a.created_date >= '" + report_selected_datetime_start +"'  and a.created_date <= '" + report_selected_datetime_end +"'   ";

            String sql_string1 =  sql_string + " group by ivd_addon_name    " ;
            // The exact text "AMOUNT" sorts by amount and anything else sorts by quantity, both
            // descending.
            if (set_product_report_sorting_column.equals("AMOUNT")){
                sql_string1 +=  " order by total_before_gst desc ; " ;
            }else{
                sql_string1 +=  " order by total_quantity desc  ; " ;
            }

            Cursor c = tranDB.rawQuery(sql_string1,null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                if (c != null) {
                    do {
                        //Show each addon row
                        TableRow row = new TableRow(getActivity());
                        row.setGravity(Gravity.LEFT);

                        LinearLayout cell1 = new LinearLayout(getActivity());
                        cell1.setBackgroundColor(Color.WHITE);
                        cell1.setLayoutParams(layout_param_row1);
                        cell1.setPadding(5, 5, 5, 5);
                        TextView text1 = new TextView(getActivity());
                        text1.setText(wrapString(c.getString(c.getColumnIndex("product")), "\n", 20));
                        text1.setGravity(Gravity.LEFT);
                        cell1.addView(text1);

                        LinearLayout cell2 = new LinearLayout(getActivity());
                        cell2.setBackgroundColor(Color.WHITE);
                        cell2.setLayoutParams(layout_param_row1);
                        cell2.setPadding(5, 5, 5, 5);
                        cell2.setGravity(Gravity.RIGHT);
                        TextView text2 = new TextView(getActivity());
                        text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                        text2.setGravity(Gravity.RIGHT);
                        cell2.addView(text2);

                        LinearLayout cell3 = new LinearLayout(getActivity());
                        cell3.setBackgroundColor(Color.WHITE);
                        cell3.setLayoutParams(layout_param_row2);
                        cell3.setPadding(5, 5, 5, 5);
                        cell3.setGravity(Gravity.RIGHT);
                        TextView text3 = new TextView(getActivity());
                        // The amount is read as a float for the row and the email but as a double
                        // for the total below, so rows and total are rounded from slightly
                        // different values.
                        text3.setText(String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("total_before_gst")))));
                        text3.setGravity(Gravity.RIGHT);
                        cell3.addView(text3);

                        row.addView(cell1);
                        row.addView(cell2);
                        row.addView(cell3);
                        report_table2.addView(row);

                        email_data_addon_sales += "<tr>";
                        email_data_addon_sales += "<td>"+c.getString(c.getColumnIndex("product"))+"</td>";
                        email_data_addon_sales += "<td>"+c.getString(c.getColumnIndex("total_quantity"))+"</td>";
                        email_data_addon_sales += "<td>"+String.format("%.2f", c.getFloat(c.getColumnIndex("total_before_gst")))+"</td>";
                        email_data_addon_sales += "</tr>";

                        sum_quantity += c.getDouble(c.getColumnIndex("total_quantity"));
                        sum_amount +=  c.getDouble(c.getColumnIndex("total_before_gst"));
                    } while (c.moveToNext());
                }
            }
            c.close();


            //Show overall summary row
            TableRow rowf = new TableRow(getActivity());
            rowf.setGravity(Gravity.LEFT);

            // Unlike the product table, this total row uses the white row background and body
            // margins.
            LinearLayout cell1f = new LinearLayout(getActivity());
            cell1f.setBackgroundColor(Color.WHITE);
            cell1f.setLayoutParams(layout_param_row1);
            cell1f.setPadding(5, 5, 5, 5);
            TextView text1f = new TextView(getActivity());
            text1f.setText("Total");
            text1f.setGravity(Gravity.LEFT);
            text1f.setTypeface(null, Typeface.BOLD);
            cell1f.addView(text1f);

            LinearLayout cell2f = new LinearLayout(getActivity());
            cell2f.setBackgroundColor(Color.WHITE);
            cell2f.setLayoutParams(layout_param_row1);
            cell2f.setPadding(5, 5, 5, 5);
            cell2f.setGravity(Gravity.RIGHT);
            TextView text2f = new TextView(getActivity());
            text2f.setText(String.valueOf(String.format("%.0f", sum_quantity)));
            text2f.setGravity(Gravity.RIGHT);
            text2f.setTypeface(null, Typeface.BOLD);
            cell2f.addView(text2f);

            LinearLayout cell3f = new LinearLayout(getActivity());
            cell3f.setBackgroundColor(Color.WHITE);
            cell3f.setLayoutParams(layout_param_row2);
            cell3f.setPadding(5, 5, 5, 5);
            cell3f.setGravity(Gravity.RIGHT);
            TextView text3f = new TextView(getActivity());
            text3f.setText(String.valueOf(String.format("%.2f", sum_amount)));
            text3f.setTypeface(null, Typeface.BOLD);
            text3f.setGravity(Gravity.RIGHT);
            cell3f.addView(text3f);

            rowf.addView(cell1f);
            rowf.addView(cell2f);
            rowf.addView(cell3f);
            report_table2.addView(rowf);

            email_data_addon_sales += "<tr>";
            email_data_addon_sales += "<td>"+"Total"+"</td>";
            email_data_addon_sales += "<td>"+String.format("%.0f", sum_quantity)+"</td>";
            email_data_addon_sales += "<td>"+String.format("%.2f", sum_amount)+"</td>";
            email_data_addon_sales += "</tr>";
        }

    }

    /**
     * The format always writes '.' as the decimal separator, whatever the default locale, because
     * the formatted text is parsed back by Double.valueOf. "#.##" keeps at most two decimals, so 3.14159 becomes
     * 3.14 and 7.5 stays 7.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Joins the space-separated words of s, inserting deliminator before any word that would push
     * the current line past length characters; lastdelimPos marks where the current line starts in
     * result. For example, "Fried Rice With Chicken Wings" with length 20: the first three words
     * make 15 characters, and Chicken would reach 22. Chicken therefore starts a new line at
     * position 16, and Wings fits after it, giving "Fried Rice With", a newline, then "Chicken
     * Wings".
     */
    public static String wrapString(String s, String deliminator, int length){
        String result = "";
        int lastdelimPos = 0;
        // The -1 limit keeps empty tokens, so runs of spaces survive as spaces in the output. The
        // joining space is not counted in the length test.
        for (String token : s.split(" ", -1)){
            if (result.length() - lastdelimPos + token.length() > length){
                result += deliminator + token;
                lastdelimPos = result.length() - token.length();
            }else{
                result += (result.isEmpty()?"":" ")+token;
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Closes each database only if it is still open, then the printer link. An IOException from
     * closeBT is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {posDB.close();}
        if (tranDB.isOpen()) {tranDB.close();}
        try {MyPrintReport.closeBT();
        } catch (IOException e) {e.printStackTrace();}
    }

    /**
     * Returns the value of the first child node of the first sTag element inside eElement, or an
     * empty string when that element has no children. If eElement has no sTag element, item(0) is
     * null and the call throws; send_email catches that per email element.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null){
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * Returns the MD5 hex of the bytes of s in the platform default charset, with two lowercase
     * digits per byte, so the result is always 32 characters long. Returns an empty string if the
     * MD5 algorithm is not available.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead
                // of a sign-extended value. The loop pads a byte of 10 from "a" to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True when the system reports any active network; it does not test that the server can be
     * reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Selects the first position whose item equals value; if none matches, the selection is left
     * as it was. Used with plain string adapters such as those in the settings dialog.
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
     * Same search over a LinkedHashMapAdapter, comparing each entry's key instead of the whole
     * item.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String,String> item = (Map.Entry<String,String>) adapter.getItem(position);
            if (item.getKey().equals(value)){
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Shows a full-screen dialog with three spinners: sort column, addon table on or off, and
     * addons under products, each preset from t_setting. Back cannot dismiss it; only the save or
     * close button does, and one SettingCustomListener handles both.
     */
    public void pop_report_setting() {
        // get the report setting prompt view
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View promptView = layoutInflater.inflate(R.layout.prompt_product_report_setting, null, false);
        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set the prompt view to alertdialog builder
        alertDialogBuilder.setView(promptView);

        final Spinner promptview_report_sorting_column = (Spinner) promptView.findViewById(R.id.set_product_report_sorting_column);
        final Spinner promptview_report_show_addon = (Spinner) promptView.findViewById(R.id.set_product_report_show_addon);
        final Spinner promptview_report_show_addon_with_product = (Spinner) promptView.findViewById(R.id.set_product_report_show_addon_with_product);

        // The spinners offer exactly the values the report methods compare against: AMOUNT or
        // QUANTITY, and YES or NO.
        ArrayList<String> sorting_list = new ArrayList<>();
        sorting_list.add("AMOUNT"); sorting_list.add("QUANTITY");
        ArrayAdapter sorting_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, sorting_list);
        promptview_report_sorting_column.setAdapter(sorting_list_Adapter);

        ArrayList<String> status_list = new ArrayList<>();
        status_list.add("YES"); status_list.add("NO");
        ArrayAdapter list_Adapter1 = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        promptview_report_show_addon.setAdapter(list_Adapter1);

        ArrayAdapter list_Adapter2 = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        promptview_report_show_addon_with_product.setAdapter(list_Adapter2);

        // Presetting matches the stored text. A stored value that is not in the list leaves the
        // spinner on its first item.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            SelectSpinnerItemByValue(promptview_report_sorting_column,cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_sorting_column")));
            SelectSpinnerItemByValue(promptview_report_show_addon,cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_show_addon")));
            SelectSpinnerItemByValue(promptview_report_show_addon_with_product,cursor_setting.getString(cursor_setting.getColumnIndex("set_product_report_show_addon_with_product")));
        }
        cursor_setting.close();

        // setup a dialog window
        alertDialogBuilder.setCancelable(false);
        // create an alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog window take focus and input, and the soft input
        // mode asks for the keyboard to be shown.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        alertD.show();

        // The handlers sit on buttons inside the custom view rather than on dialog buttons, so the
        // dialog closes only through the dismiss or cancel calls in the listener.
        Button button_save =  (Button) promptView.findViewById(R.id.button_save);
        button_save.setOnClickListener(new SettingCustomListener(alertD,promptView));
        ImageButton button_close =  (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SettingCustomListener(alertD,promptView));

    }

    /**
     * Handles both buttons of the settings dialog by view id: close cancels without saving, and
     * save writes the three choices and re-renders.
     */
    class SettingCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;
        public SettingCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {
            Toast toast;
            switch (v.getId()) {
                case R.id.button_close:
                    dialog.cancel();
                    break;
                case R.id.button_save:

                    Spinner promptview_report_sorting_column = (Spinner) promptView.findViewById(R.id.set_product_report_sorting_column);
                    Spinner promptview_report_show_addon = (Spinner) promptView.findViewById(R.id.set_product_report_show_addon);
                    Spinner promptview_report_show_addon_with_product = (Spinner) promptView.findViewById(R.id.set_product_report_show_addon_with_product);

                    // The update has no WHERE clause, so it writes every row of t_setting.
                    // current_sorting is not changed here, so on the re-render below the product
                    // table keeps its on-screen order while the addon table uses the saved order.
                    posDB.execSQL("update t_setting  set set_product_report_sorting_column = '" + promptview_report_sorting_column.getSelectedItem().toString() +  "',       set_product_report_show_addon = '" + promptview_report_show_addon.getSelectedItem().toString() +  "',       set_product_report_show_addon_with_product = '" + promptview_report_show_addon_with_product.getSelectedItem().toString() +  "'    ;");

                    dialog.dismiss();
                    toast = Toast.makeText(getActivity(), "Report Setting Saved", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    display_report(report_selected_date_start, report_selected_date_end,selected_category_code,current_sorting);
                    display_addon_report(report_selected_date_start, report_selected_date_end);
                    break;
                default:
                    break;
            }
        };
    }

    /**
     * Holds one product's name, quantity and amount.
     */
    public class report_row {
        public String product_name;
        public double product_quantity;
        public double product_amount;
        public report_row( String name, double quantity,double amount ) {
            product_name = name;
            product_quantity = quantity;
            product_amount = amount;
        }
    }

    /**
     * Sends the current report by email through the server. onPreExecute runs on the main thread,
     * loads the login and shows progress. doInBackground wraps the stored row strings in two HTML
     * tables and makes the request, and onPostExecute shows the reply message. It must be started
     * after a render, since it reads the email_data_ fields and the email_title set on the button
     * click.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {
        String cloud_msg;
        String send_result = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The server address comes from a string resource, with a fixed path appended.
            URL_send_mail= getString(R.string.system_sync_server_url)+"/sendmail/sendmail.php";

            Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
            if (cursor != null && cursor.moveToFirst()) {
                cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
                cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                // The server receives the md5 hex of the stored password, not the password text
                // itself.
                cloud_password = md5(cloud_password_raw);
            }
            cursor.close();
            cloud_msg = "";

            // Showing progress dialog before sending http request
            pDialog = new ProgressDialog(getActivity(  ));
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // A horizontal bar with a maximum of 1 that is set to 1 just before dismissal, so it
            // shows no progress while the request runs.
            pDialog.setProgressStyle(pDialog.STYLE_HORIZONTAL);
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
            // Starts from an empty string so a resend does not append to the previous body. Each
            // table gets its own bold header row ahead of the stored rows.
            email_data = "";

            email_data += "<br>";
            email_data += "<table>";
            email_data += "<tr>";
            email_data += "<td><b>Product</b></td>";
            email_data += "<td><b>Quantity</b></td>";
            email_data += "<td><b>Amount</b></td>";
            email_data += "</tr>";
            email_data += email_data_product_sales;
            email_data += "</table>";


            email_data += "<br>";
            email_data += "<table>";
            email_data += "<tr>";
            email_data += "<td><b>Addon</b></td>";
            email_data += "<td><b>Quantity</b></td>";
            email_data += "<td><b>Amount</b></td>";
            email_data += "</tr>";
            email_data += email_data_addon_sales;
            email_data += "</table>";



            // Every value goes into the query string, each passed through Uri.encode so that
            // spaces, angle brackets and ampersands in the HTML body do not break the URL. The
            // whole report therefore travels inside the URL.
            final String upload_link = URL_send_mail +
                    "?u=" + Uri.encode(String.valueOf(cloud_username)) +
                    "&p=" + Uri.encode(String.valueOf(cloud_password)) +
                    "&t=" + Uri.encode(String.valueOf(email_title)) +
                    "&r=" + Uri.encode(String.valueOf(email_to)) +
                    "&c=" + Uri.encode(String.valueOf(email_data));


            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upload_link);
                Log.d("EmailReporting","Connect: "+URL_send_mail);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                Log.d("EmailReporting","Connected");

                InputStream inputStream = urlConnection.getInputStream();
                // The reply is parsed as XML, and its email elements are then read for status and
                // message.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Never resolve external entities from the server response
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = db.parse(new InputSource(inputStream));
                doc.getDocumentElement().normalize();
                nodelist_upload = doc.getElementsByTagName("email");
                Log.d("EmailReporting","Getting Send Mail Result");
                // cloud_msg ends up holding the message of the last email element. If there is no
                // such element it stays "" and the toast shows empty; a request or parsing error
                // shows "Email sending failed".
                for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                    try {
                        Node nNode = nodelist_upload.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            // The message is stored whatever the status, so the toast shows the
                            // server's own text for success and failure alike.
                            if (getNode("status", eElement).equals("SUCCESS")){
                                cloud_msg = getNode("message", eElement);
                            }else{
                                cloud_msg = getNode("message", eElement);
                            }
                            Log.d("EmailReporting","Login Message: "+cloud_msg);
                        }
                    } catch (Exception e) {
                        Log.e("EmailReporting", "XML Parsing Exception ", e);
                        e.printStackTrace();
                    }
                }


            } catch (MalformedURLException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "IO Exception ", e);
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "Configuration Exception ", e);
                e.printStackTrace();
            } catch (SAXException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "SAX Exception ", e);
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {urlConnection.disconnect();}
            }
            return null;
        }
        /**
         * Dismisses the progress dialog when the task is cancelled, since onPostExecute does not
         * run in that case.
         */
        @Override
        protected void onCancelled() {
            pDialog.dismiss();
        }
        @Override
        protected void onPostExecute(Void args) {

            // Runs on the main thread after doInBackground: fills the bar, closes the dialog and
            // shows cloud_msg as a toast.
            pDialog.setProgress(1);
            pDialog.dismiss();

            Toast toast = Toast.makeText(getActivity(), ""+cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

        }
    }

}
