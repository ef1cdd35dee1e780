/*
 * Shows a report of tax amounts per posted invoice for a chosen date range and an optional tax
 * code, and can export, print or email it. Tax codes and settings come from one local SQLite
 * database, and invoices come from another. display_report is the hub: every change of dates, tax
 * code or sort order calls it again. It rebuilds the on-screen table and, at the same time, the
 * HTML rows that send_email later wraps into a message for the sync server. Printing and the
 * printer connection share AsyncTask's default serial executor, so the connection opened in
 * onCreateView is queued before any print job.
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

public class f_report_gst_document extends Fragment {

    /**
     * Holds the invoice header and item tables read by display_report; opened in onCreateView and
     * closed in onDestroy.
     */
    SQLiteDatabase tranDB;
    /**
     * Holds t_gst, the source of the tax code list, and t_setting, the source of the email address
     * and cloud login.
     */
    SQLiteDatabase posDB;

    TextView textview_total_amount_top;
    TextView textview_selected_date_start,textview_selected_date_end;

    /**
     * Both dates are yyyy-MM-dd text with zero-padded month and day. That padding makes text
     * comparison in SQL follow calendar order, so "-03-" sorts before "-11-".
     */
    String report_selected_date_start, report_selected_date_end;

    TableLayout report_table;
    CalendarView cal;

    ListView transactionList;

    /**
     * Start date parts; mon is zero-based like Calendar.MONTH, which is why every string built
     * from it adds one.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * End date parts, kept apart from the start parts so each date picker reopens at its own last
     * choice.
     */
    private int yr2;
    private int mon2;
    private int dy2;

    Calendar selectedDate;

    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    public static ViewPager viewPager;
    public static TabLayout tabLayout;
    public static int int_items = 0 ;

    /**
     * Created in onCreateView just before its Bluetooth open is queued; the print button reads
     * this field only when clicked.
     */
    print_gst_document_report MyPrintReport;

    ProgressDialog pDialog;
    /**
     * Built in send_email.onPreExecute from a string resource, so it stays empty until the first
     * email is sent.
     */
    String URL_send_mail = "";
    String cloud_username = "";
    /**
     * Lowercase hex MD5 of cloud_password_raw, produced by md5 below; this hash, not the raw
     * value, goes into the request.
     */
    String cloud_password = "";
    String cloud_password_raw = "";

    /**
     * HTML table rows of the report last shown, footer included; display_report clears and
     * rebuilds it, so an email always matches the current screen.
     */
    String email_data_gst_document = "";
    String email_data_addon_sales = "";
    String email_title = "";
    String email_to = "";
    /**
     * Complete HTML body, rebuilt on each send from a fixed header row plus
     * email_data_gst_document.
     */
    String email_data = "";

    /**
     * Spinner source that keeps insertion order: the "ALL" entry first, then tax codes in cursor
     * order. Keys are codes and values are display labels.
     */
    LinkedHashMap mapData;
    Spinner spinner_gst_code;
    /**
     * The key "ALL" means no tax code filter; any other value is bound into the query as
     * ivi_gst_code.
     */
    String selected_gst_code = "ALL";
    /**
     * Flips between "AMOUNT" and "QUANTITY" on the sort button and is passed to display_report and
     * to the printer helper.
     */
    String current_sorting = "AMOUNT";

    String entered_search_word;

    /**
     * The "email" elements from the last mail server reply; only send_email reads it.
     */
    NodeList nodelist_upload;

    ArrayList<HashMap<String, String>> mytablist = new ArrayList<>();
    HashMap<String, String> map = new HashMap<>();

    /**
     * Returns a new fragment; all views and databases are set up later, in onCreateView.
     */
    public static Fragment newInstance(Context context){
        return new f_report_gst_document();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the view is handed back unattached for the fragment
        // machinery to place.
        View view = inflater.inflate(R.layout.f_report_gst_document,null);

        // openOrCreateDatabase creates an empty file if none exists, in which case the later
        // queries fail on missing tables rather than on a missing file.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db",Context.MODE_PRIVATE,null);

        report_table = (TableLayout) view.findViewById(R.id.report_table);

        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);

        spinner_gst_code  = (Spinner) view.findViewById(R.id.category_selection);

        mapData = new LinkedHashMap<String, String>();
        // Put first so it sits at position zero, ahead of every code read from t_gst.
        mapData.put("ALL","All Tax Code");

        LinkedHashMapAdapter gst_code_adapter;

        // Each row gives a label such as "SR : Standard Rated". A repeated gst_code replaces the
        // earlier label but keeps the earlier position, because re-putting a key does not change
        // LinkedHashMap order.
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_gst   "  , null);

        // A count above zero guarantees moveToFirst lands on a row, so the do-while reads at least
        // one row before it advances.
        if (c2!=null && c2.getCount()>0) {
            c2.moveToFirst();

            if (c2 != null) {

                do {
                    mapData.put(c2.getString(c2.getColumnIndex("gst_code")), c2.getString(c2.getColumnIndex("gst_code")) + " : " + c2.getString(c2.getColumnIndex("gst_name")));
                } while (c2.moveToNext());
            }

        }

        c2.close();

        // The listener and SelectSpinnerItemByKey both cast this adapter's items to Map.Entry,
        // which relies on the adapter handing out the map's entries.
        gst_code_adapter = new LinkedHashMapAdapter<String, String>(getActivity(), R.layout.simple_spinner_item_white_my, mapData);

        gst_code_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        spinner_gst_code.setAdapter(gst_code_adapter);
        // Selects by key rather than position, so the default stays "ALL" however many codes were
        // loaded.
        SelectSpinnerItemByKey(spinner_gst_code,"ALL");

        // get setting information
        Cursor c_setting = posDB.rawQuery("select * from t_setting "  , null);
        // Only the first settings row is read. If there are no rows, email_to stays "", which the
        // email button treats as no address set.
        if (c_setting != null  && c_setting.moveToFirst()) {
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }
        c_setting.close();

        // This local Calendar hides the cal field inside this method; start and end both default
        // to today.
        final Calendar cal = Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        mon = cal.get(Calendar.MONTH);
        dy = cal.get(Calendar.DAY_OF_MONTH);
        hr = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);

        yr2 = cal.get(Calendar.YEAR);
        mon2 = cal.get(Calendar.MONTH);
        dy2 = cal.get(Calendar.DAY_OF_MONTH);
        // Month index 2 becomes "03" and day 5 becomes "05". Without padding, day 5 would compare
        // as greater than day 10 in the SQL text comparison.
        report_selected_date_start = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);

        // set today date
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        // start date
        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the last chosen start date; dateListener writes the pick back and
                // refreshes the report.
                new DatePickerDialog(getActivity(),R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        // end date
        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the last chosen end date; dateListener2 handles the result.
                new DatePickerDialog(getActivity(),R.style.datepicker, dateListener2, yr2, mon2, dy2).show();
            }
        });

        // select tax code
        spinner_gst_code.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The entry's key, not its label, is stored, because display_report compares
                // against "ALL" and binds the raw code into SQL.
                Map.Entry<String, String> item = (Map.Entry<String, String>)spinner_gst_code.getSelectedItem() ;
                selected_gst_code =   item.getKey();
                display_report(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Falls back to the unfiltered report.
                selected_gst_code ="ALL";
                display_report(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);
            }

        });

        // default display
        display_report(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);

        // for sorting
        ImageButton button_sort = (ImageButton) view.findViewById(R.id.btn_sort);
        button_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any value other than "AMOUNT" switches back to "AMOUNT", so the field only ever
                // holds one of the two words.
                if ( current_sorting.equals("AMOUNT")){
                    current_sorting = "QUANTITY";
                }
                else {
                    current_sorting = "AMOUNT";
                }

                display_report(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);
            }
        });

        // for exporting data
        ImageButton button_export = (ImageButton) view.findViewById(R.id.btn_export);
        button_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The export gets the current dates and tax code; the sort order is not passed to
                // it.
                export_data_gst_doc MyExportData = new export_data_gst_doc(getContext());
                MyExportData.exportData(report_selected_date_start,report_selected_date_end,selected_gst_code);


            }
        });

        // for printing
        ImageButton button_print = (ImageButton) view.findViewById(R.id.btn_print);
        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // AsyncTask.execute queues the print job on the default serial executor, the same
                // one that runs openBT below. A print clicked early therefore waits for the
                // connection attempt to finish.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintReport.print(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);
                    }
                });
            }
        });

        MyPrintReport = new print_gst_document_report(getContext());
        //Start connection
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


        // for emailing
        ImageButton button_email = (ImageButton) view.findViewById(R.id.btn_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check if got setting address
                if (email_to.equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 10);
                    toast.show();
                }

                else if (isNetworkConnected()) {
                    // The title carries the date range currently selected, which matches the rows
                    // held in email_data_gst_document.
                    email_title = "PKopitiam: GST by Document Report (" + report_selected_date_start + " to "  + report_selected_date_end +")" ;

                    // send the email in background
                    send_email mySend_Email = new send_email();
                    // A fresh task object is made each time because an AsyncTask instance can
                    // execute only once.
                    mySend_Email.execute();

                }
                else {
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 10);
                    toast.show();
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both databases stay open for the fragment's whole life and are closed here; the isOpen
        // checks stop a second close on an already closed handle.
        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }
        try {
            // Failures while closing the printer link are printed and do not stop the destroy.
            MyPrintReport.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the start fields and string, then redraws. No check compares the start with the end,
     * so a start later than the end simply matches no invoices and shows zero totals.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);

            display_report(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);

        }

    };

    /**
     * Same as dateListener, but for the end date fields and string.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            yr2 = year;
            mon2= monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);
            display_report(report_selected_date_start,report_selected_date_end,selected_gst_code,current_sorting);

        }

    };

    /**
     * Rebuilds the table as a header row, one row per query result and a totals footer. Alongside
     * it, the same values are built as HTML rows in email_data_gst_document. gst_code is copied
     * into selected_gst_code, so a call from any caller also changes the filter later used by
     * print and export.
     */
    public void display_report(String selected_date_start, String selected_date_end,String gst_code,String sort_by){

        Cursor c_data ;
        selected_gst_code = gst_code;

        // rebuild the email rows for this report
        email_data_gst_document = "";

        Map<String, Double> dataWrite = new LinkedHashMap<String, Double>();

        // update the selected text
        textview_selected_date_start.setText(selected_date_start);
        textview_selected_date_end.setText(selected_date_end);

        // Removes every previous row, so each call replaces the report instead of appending to it.
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);

        // This grey shows through the one-pixel margins between cells and serves as the grid
        // lines.
        report_table.setBackgroundColor(Color.rgb(189,195,199));

        // Header cells leave out the right margin because the next cell's left margin already
        // draws that line.
        TableRow.LayoutParams layout_param_header1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header1.setMargins(1, 1, 0, 1);

        // Used for the last column so the table's right edge also gets a line.
        TableRow.LayoutParams layout_param_header2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_header2.setMargins(1, 1, 1, 1);

        TableRow.LayoutParams layout_param_row1_sub = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1_sub.setMargins(1, 0, 1, 1);
        layout_param_row1_sub.span = 3;

        // Body cells have no top margin because the row above already supplies the line with its
        // bottom margin.
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1, 0, 1, 1);

        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218,223,225));
        cell1h.setLayoutParams(layout_param_header1);
        cell1h.setPadding(5, 5, 5, 5);

        TextView text1h = new TextView(getActivity());
        text1h.setText("Doc No.");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218,223,225));
        cell2h.setLayoutParams(layout_param_header1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.LEFT);

        TextView text2h = new TextView(getActivity());
        text2h.setText("Date");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.LEFT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218,223,225));
        cell3h.setLayoutParams(layout_param_header1);
        cell3h.setPadding(5, 5, 5, 5);
        cell3h.setGravity(Gravity.RIGHT);
        TextView text3h = new TextView(getActivity());
        text3h.setText("Taxable Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        LinearLayout cell4h = new LinearLayout(getActivity());
        cell4h.setBackgroundColor(Color.rgb(218,223,225));
        cell4h.setLayoutParams(layout_param_header1);
        cell4h.setPadding(5, 5, 5, 5);
        cell4h.setGravity(Gravity.RIGHT);
        TextView text4h = new TextView(getActivity());
        text4h.setText("Percentage");
        text4h.setTypeface(null, Typeface.BOLD);
        text4h.setGravity(Gravity.RIGHT);
        cell4h.addView(text4h);

        LinearLayout cell5h = new LinearLayout(getActivity());
        cell5h.setBackgroundColor(Color.rgb(218,223,225));
        cell5h.setLayoutParams(layout_param_header1);
        cell5h.setPadding(5, 5, 5, 5);
        cell5h.setGravity(Gravity.RIGHT);
        TextView text5h = new TextView(getActivity());
        text5h.setText("Tax Amount");
        text5h.setTypeface(null, Typeface.BOLD);
        text5h.setGravity(Gravity.RIGHT);
        cell5h.addView(text5h);

        LinearLayout cell6h = new LinearLayout(getActivity());
        cell6h.setBackgroundColor(Color.rgb(218,223,225));
        cell6h.setLayoutParams(layout_param_header2);
        cell6h.setPadding(5, 5, 5, 5);
        cell6h.setGravity(Gravity.RIGHT);
        TextView text6h = new TextView(getActivity());
        text6h.setText("Doc Amount");
        text6h.setTypeface(null, Typeface.BOLD);
        text6h.setGravity(Gravity.RIGHT);
        cell6h.addView(text6h);


        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        rowh.addView(cell4h);
        rowh.addView(cell5h);
        rowh.addView(cell6h);

        report_table.addView(rowh);

        // query the data
        Double sum_before_gst = 0.00;
        Double sum_gst = 0.00;
        Double sum_after_gst = 0.00;

        // Results are grouped by document, date and GST rate, so an invoice with items at two
        // rates yields two rows with the same document number. Only POSTED headers count, and both
        // date bounds are inclusive.
        if (selected_gst_code.equals("ALL")) {
            c_data = tranDB.rawQuery("Select sum(ivi_total_before_gst) as total_before_gst,   sum(ivi_gst_amount) as total_gst ,  sum(ivi_total_amount) as total_after_gst ,  ivi_gst_percentage as gst_percentage , ivh_doc_no as doc_no  ,  ivh_date as doc_date  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivh_doc_no , ivh_date, ivi_gst_percentage    order by ivh_doc_no   ; ", new String[]{selected_date_start, selected_date_end});
        }
        else {
            // With a code filter, only matching items are summed, so each Doc Amount is that
            // code's share of the document, not the whole invoice.
            c_data = tranDB.rawQuery("Select sum(ivi_total_before_gst) as total_before_gst,   sum(ivi_gst_amount) as total_gst ,  sum(ivi_total_amount) as total_after_gst ,  ivi_gst_percentage as gst_percentage , ivh_doc_no as doc_no  ,  ivh_date as doc_date  from t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id  and ivi_gst_code = ?  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ?  group by ivh_doc_no , ivh_date, ivi_gst_percentage    order by ivh_doc_no   ; ", new String[]{selected_gst_code, selected_date_start, selected_date_end});
        }

        // A count above zero guarantees moveToFirst succeeds; with no rows, the table shows only
        // the header and a footer of 0.00 totals.
        if (c_data!=null && c_data.getCount()>0) {
            c_data.moveToFirst();

            if (c_data != null) {

                do {

                    // row
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);

                    TextView text1 = new TextView(getActivity());
                    text1.setText(String.valueOf(c_data.getString(c_data.getColumnIndex("doc_no"))));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.LEFT);

                    TextView text2 = new TextView(getActivity());
                    text2.setText(String.valueOf(c_data.getString(c_data.getColumnIndex("doc_date"))));
                    text2.setGravity(Gravity.LEFT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row1);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);

                    TextView text3 = new TextView(getActivity());
                    // %.2f rounds only the text shown; the raw value is still added to the totals
                    // below.
                    text3.setText(String.valueOf(String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_before_gst")))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    LinearLayout cell4 = new LinearLayout(getActivity());
                    cell4.setBackgroundColor(Color.WHITE);
                    cell4.setLayoutParams(layout_param_row1);
                    cell4.setPadding(5, 5, 5, 5);
                    cell4.setGravity(Gravity.RIGHT);

                    TextView text4 = new TextView(getActivity());
                    text4.setText(String.valueOf(String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("gst_percentage")))));
                    text4.setGravity(Gravity.RIGHT);
                    cell4.addView(text4);

                    LinearLayout cell5 = new LinearLayout(getActivity());
                    cell5.setBackgroundColor(Color.WHITE);
                    cell5.setLayoutParams(layout_param_row1);
                    cell5.setPadding(5, 5, 5, 5);
                    cell5.setGravity(Gravity.RIGHT);

                    TextView text5 = new TextView(getActivity());
                    text5.setText(String.valueOf(String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_gst")))));
                    text5.setGravity(Gravity.RIGHT);
                    cell5.addView(text5);

                    LinearLayout cell6 = new LinearLayout(getActivity());
                    cell6.setBackgroundColor(Color.WHITE);
                    cell6.setLayoutParams(layout_param_row2);
                    cell6.setPadding(5, 5, 5, 5);
                    cell6.setGravity(Gravity.RIGHT);

                    TextView text6 = new TextView(getActivity());
                    text6.setText(String.valueOf(String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_after_gst")))));
                    text6.setGravity(Gravity.RIGHT);
                    cell6.addView(text6);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    row.addView(cell4);
                    row.addView(cell5);
                    row.addView(cell6);

                    report_table.addView(row);

                    // record for email
                    email_data_gst_document += "<tr>";
                    email_data_gst_document += "<td>" + c_data.getString(c_data.getColumnIndex("doc_no")) + "</td>";
                    email_data_gst_document += "<td>" + c_data.getString(c_data.getColumnIndex("doc_date")) + "</td>";
                    email_data_gst_document += "<td>" + String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_before_gst"))) + "</td>";
                    email_data_gst_document += "<td>" + String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("gst_percentage"))) + "</td>";
                    email_data_gst_document += "<td>" + String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_gst"))) + "</td>";
                    email_data_gst_document += "<td>" + String.format("%.2f", c_data.getDouble(c_data.getColumnIndex("total_after_gst"))) + "</td>";
                    email_data_gst_document += "</tr>";

                    // The totals add the unrounded values. Three rows of 0.333 each show 0.33, yet
                    // the footer shows 1.00, because the sum 0.999 is rounded only once.
                    sum_before_gst += c_data.getDouble(c_data.getColumnIndex("total_before_gst"));
                    sum_gst += c_data.getDouble(c_data.getColumnIndex("total_gst"));
                    sum_after_gst += c_data.getDouble(c_data.getColumnIndex("total_after_gst"));


                }
                while (c_data.moveToNext());
            }


        }

        // Closed on every path; reaching here needs c_data to be non-null, which rawQuery returns
        // on success.
        c_data.close();

        // write for footer
        TableRow rowf = new TableRow(getActivity());
        rowf.setGravity(Gravity.LEFT);

        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.rgb(218,223,225));
        cell1f.setLayoutParams(layout_param_header1);
        cell1f.setPadding(5, 5, 5, 5);
        TextView text1f = new TextView(getActivity());
        text1f.setText("");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.rgb(218,223,225));
        cell2f.setLayoutParams(layout_param_header1);
        cell2f.setPadding(5, 5, 5, 5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        text2f.setText("Total");
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.rgb(218,223,225));
        cell3f.setLayoutParams(layout_param_header1);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f", sum_before_gst)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        LinearLayout cell4f = new LinearLayout(getActivity());
        cell4f.setBackgroundColor(Color.rgb(218,223,225));
        cell4f.setLayoutParams(layout_param_header1);
        cell4f.setPadding(5, 5, 5, 5);
        cell4f.setGravity(Gravity.RIGHT);
        TextView text4f = new TextView(getActivity());
        text4f.setText("");
        text4f.setTypeface(null, Typeface.BOLD);
        text4f.setGravity(Gravity.RIGHT);
        cell4f.addView(text4f);

        LinearLayout cell5f = new LinearLayout(getActivity());
        cell5f.setBackgroundColor(Color.rgb(218,223,225));
        // This and the next cell take the margins that include a right edge, which draws a line
        // between the tax and document totals.
        cell5f.setLayoutParams(layout_param_header2);
        cell5f.setPadding(5, 5, 5, 5);
        cell5f.setGravity(Gravity.RIGHT);
        TextView text5f = new TextView(getActivity());
        text5f.setText(String.valueOf(String.format("%.2f", sum_gst)));
        text5f.setTypeface(null, Typeface.BOLD);
        text5f.setGravity(Gravity.RIGHT);
        cell5f.addView(text5f);

        LinearLayout cell6f = new LinearLayout(getActivity());
        cell6f.setBackgroundColor(Color.rgb(218,223,225));
        cell6f.setLayoutParams(layout_param_header2);
        cell6f.setPadding(5, 5, 5, 5);
        cell6f.setGravity(Gravity.RIGHT);
        TextView text6f = new TextView(getActivity());
        text6f.setText(String.valueOf(String.format("%.2f", sum_after_gst)));
        text6f.setTypeface(null, Typeface.BOLD);
        text6f.setGravity(Gravity.RIGHT);
        cell6f.addView(text6f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);
        rowf.addView(cell4f);
        rowf.addView(cell5f);
        rowf.addView(cell6f);

        report_table.addView(rowf);

        // The totals row is added to the email rows as well, so the mailed table also ends with
        // the sums.
        email_data_gst_document += "<tr>";
        email_data_gst_document += "<td></td>";
        email_data_gst_document += "<td>Total</td>";
        email_data_gst_document += "<td>" + String.format("%.2f", sum_before_gst)+ "</td>";
        email_data_gst_document += "<td></td>";
        email_data_gst_document += "<td>" + String.format("%.2f", sum_gst)+ "</td>";
        email_data_gst_document += "<td>" + String.format("%.2f", sum_after_gst)+ "</td>";
        email_data_gst_document += "</tr>";

    }

    /**
     * Rounds half up to at most two decimals by formatting and then parsing: 3.14159 becomes
     * "3.14", and 2.0 becomes "2", which parses back to 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Joins space-separated tokens and puts the deliminator before a token when the current line's
     * length plus that token would exceed length. For "aa bb cc" with length 5, "aa bb" is 5 long,
     * and adding "cc" would give 7, so the result is "aa bb" then the deliminator then "cc". A
     * first token longer than length gets the deliminator in front of it.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        // The limit of -1 keeps empty tokens, so runs of spaces are kept rather than collapsed.
        for (String token : s.split(" ", -1)) {
            if (result.length() - lastdelimPos + token.length() > length) {
                result += deliminator + token;
                lastdelimPos = result.length() + 1;
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Returns the text of the first child of the first descendant named sTag, or "" when that
     * element has no children. If no such element exists, item(0) is null and the call throws; the
     * per-node catch in doInBackground absorbs that.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0)==null){
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * onPreExecute runs on the UI thread, reads the login and shows a progress dialog.
     * doInBackground builds the HTML body and makes the HTTP request. onPostExecute shows the
     * server's message in a toast.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {

        String send_result = "";
        String cloud_msg;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The server base comes from a string resource, and the mail script path is appended
            // to it.
            URL_send_mail = getString(R.string.system_sync_server_url) + "/sendmail/sendmail.php";

            Cursor c = posDB.rawQuery("select * from t_setting ", null);

            // Only the first settings row is read. With no rows, the username and password keep
            // their earlier values, which start as "".
            if (c != null && c.moveToFirst()) {
                cloud_username = c.getString(c.getColumnIndex("set_cloud_username"));
                cloud_password_raw = c.getString(c.getColumnIndex("set_cloud_password"));
                cloud_password = md5(cloud_password_raw);
            }

            c.close();
            cloud_msg = "";

            // The dialog is cancelable, but dismissing it does not cancel the task, so the request
            // still finishes and its toast still appears.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // There is a single step from 0 to 1; onPostExecute sets it to 1 just before
            // dismissing.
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

            // prepare content
            email_data = "";

            email_data += "<br>";

            email_data += "<table>";

            email_data += "<tr>";
            email_data += "<td><b>Doc No.</b></td>";
            email_data += "<td><b>Date</b></td>";
            email_data += "<td><b>Taxable Amount</b></td>";
            email_data += "<td><b>Percentage</b></td>";
            email_data += "<td><b>Tax Amount</b></td>";
            email_data += "<td><b>Doc Amount</b></td>";
            email_data += "</tr>";

            // These rows come from the last display_report call, which means the email reflects
            // whatever filters were shown when the button was pressed.
            email_data += email_data_gst_document;

            email_data += "</table>";

            // end of table
            email_data += "<br>";

            // Every value, the whole HTML body included, travels in the query string. Uri.encode
            // escapes spaces, angle brackets and ampersands so they do not break the parameter
            // boundaries.
            String upload_link = URL_send_mail + "?u=" + Uri.encode(String.valueOf(cloud_username)) +  "&p=" + Uri.encode(String.valueOf(cloud_password)) +  "&t=" + Uri.encode(String.valueOf(email_title)) + "&r=" + Uri.encode(String.valueOf(email_to))  + "&c=" + Uri.encode(String.valueOf(email_data));

            URL url = null;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(upload_link);

                Log.d("EmailReporting", "Connect: " + URL_send_mail);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                Log.d("EmailReporting","Connected");

                InputStream inputStream = urlConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = null;

                db = dbf.newDocumentBuilder();

                // The reply is expected to be XML holding one or more email elements, each with
                // status and message children.
                Document doc = db.parse(new InputSource(inputStream));
                doc.getDocumentElement().normalize();

                nodelist_upload = doc.getElementsByTagName("email");

                Log.d("EmailReporting","Getting Send Mail Result");

                for (int temp = 0; temp <  nodelist_upload.getLength(); temp++) {

                    try {

                        Node nNode = nodelist_upload.item(temp);

                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element eElement = (Element) nNode;

                            // Both branches take the message text, so the toast shows the server's
                            // own wording for success and failure alike.
                            if (getNode("status", eElement).equals("SUCCESS")) {
                                cloud_msg = getNode("message", eElement);
                            } else {
                                cloud_msg = getNode("message", eElement);
                            }
                            Log.d("EmailReporting","Login Message: " + cloud_msg);

                        }

                    } catch (Exception e) {
                        Log.e("EmailReporting","XML Parsing Exception ",e);
                        e.printStackTrace();
                    }
                }



            } catch (MalformedURLException e) {
                Log.d("EmailReporting","URL Malformed ",e);
                e.printStackTrace();
                cloud_msg = "Email sending failed";
            } catch (ProtocolException e) {
                Log.d("EmailReporting","Protocal Exception ",e);
                e.printStackTrace();
                cloud_msg = "Email sending failed";
            } catch (IOException e) {
                Log.d("EmailReporting","IO Exception ",e);
                e.printStackTrace();
                cloud_msg = "Email sending failed";
            } catch (ParserConfigurationException e) {
                Log.d("EmailReporting","Configuration Exception ",e);
                e.printStackTrace();
                cloud_msg = "Email sending failed";
            } catch (SAXException e) {
                Log.d("EmailReporting","SAX Exception ",e);
                e.printStackTrace();
                cloud_msg = "Email sending failed";
            } finally {
                // Runs on every path, so the connection is released even after an exception.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;

        }

        @Override
        protected void onCancelled() {
            // Only the dialog is cleaned up here; no toast is shown for a cancelled send.
            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {

            // Runs on the UI thread after doInBackground, which makes it safe to touch the dialog
            // and show the toast here.
            pDialog.setProgress(1);
            pDialog.dismiss();

            Toast toast = Toast.makeText(getActivity(), "" + cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 10);
            toast.show();

        }
    }

    /**
     * Simple holder for a product name with its quantity and amount, all set through the
     * constructor.
     */
    public class report_row {

        public String product_name;
        public double product_quantity;
        public double product_amount;

        public report_row(String product_name, double product_quantity, double product_amount) {

            this.product_name = product_name;
            this.product_quantity = product_quantity;
            this.product_amount = product_amount;

        }

    }

    // md5 code
    public static final String md5(final String toEncrypt) {
        try {
            // The input's bytes use the platform default charset, so non-ASCII passwords hash
            // according to that charset.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two lowercase hex digits, with -1 giving "ff", so the result
                // is always 32 characters; "" is returned only if MD5 is unavailable.
                sb.append(String.format("%02x", bytes[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            return "";
        }
    }

    // check network connection
    private boolean isNetworkConnected() {
        // True whenever any active network exists; it does not prove that the mail server can be
        // reached, which is why doInBackground still handles IOException.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Needs an ArrayAdapter, selects the first item equal to value, and leaves the selection
     * unchanged when nothing matches.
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
     * Needs a LinkedHashMapAdapter whose items are Map.Entry; it matches on the entry key, picks
     * the first match, and changes nothing when no key matches.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter  adapter = (LinkedHashMapAdapter ) spnr.getAdapter();

        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String,String> item = (Map.Entry<String, String>) adapter.getItem(position);
            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
