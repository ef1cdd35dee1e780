/*
 * Shows a sales summary for a date range split by a cut-off time, and can send it by email or
 * print it over Bluetooth. Each time a range is picked, display_report sums the posted invoices
 * and the per-payment-code totals, then display_daily_sales_report builds the per-day table. Both
 * methods also store HTML fragments in fields, which the send_email task later puts together and
 * sends as the query string of a GET request. The settings and invoice databases are opened in
 * onCreateView and closed in onDestroy, and every query and the email task use them in between.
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.util.Calendar;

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

/**
 * Fragment that owns the report screen, its two databases and the Bluetooth report printer, all
 * tied to the view lifecycle.
 */
public class f_summary_month extends Fragment {

    // variable declare
    SQLiteDatabase posDB;
    /**
     * Invoice data is read from this database; posDB above holds t_setting, read for the cut-off
     * time, email address and cloud credentials.
     */
    SQLiteDatabase tranDB;

    /**
     * The cut-off is kept as "HH:MM" and parsed by fixed character positions in display_report;
     * "00:00" is used when t_setting has no row.
     */
    String set_cut_off_time = "00:00";
    /**
     * Hour and minute of the cut-off, parsed anew from set_cut_off_time on each display_report
     * call.
     */
    Integer cut_off_hour = 0, cut_off_min = 0;

    /**
     * Holds the per-day rows; it is cleared and rebuilt on every display_daily_sales_report call.
     */
    TableLayout report_table;
    /**
     * Summary fields on screen; display_report fills them.
     */
    TextView textview_total_amount_top,
            textview_selected_date_start,
            textview_selected_date_end,
            textview_total_discount,
            textview_total_before_gst,
            textview_total_gst,
            textview_total_before_rounding,
            textview_total_rounding,
            textview_total_rounded,
            textview_payment_mode,
            textView_report_period;

    Calendar selectedDate;

    /**
     * Start of the range as last picked, with a zero-based month, as DatePickerDialog expects; hr,
     * min and sec are only set at startup.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * End of the range as last picked, also with a zero-based month.
     */
    private int yr2, mon2, dy2;
    /**
     * Scratch fields for display_report: first the parsed start date, then the values read back
     * from the Calendar, so the month becomes zero-based.
     */
    private int yr_1, mon_1, dy_1, hr_1, min_1, sec_1;
    /**
     * Same scratch use for the end of the range after the cut-off shift.
     */
    private int yr_2, mon_2, dy_2, hr_2, min_2, sec_2;

    /**
     * Picked day strings in "yyyy-MM-dd" form; display_report cuts them by fixed offsets, so they
     * must keep exactly this layout.
     */
    String report_selected_date_start;
    String report_selected_date_end;
    /**
     * Query bounds "yyyy-MM-dd HH:mm:ss " (with a trailing space) set by display_report;
     * display_daily_sales_report reads these fields, not its own arguments.
     */
    String report_selected_datetime_start="" , report_selected_datetime_end="";

    /**
     * Bluetooth printer helper, created after the print button listener is attached; the listener
     * reads the field only when it is clicked.
     */
    print_month_summary_report MyPrintReport;

    // declare variable for email report
    ProgressDialog pDialog;
    /**
     * Endpoint built in send_email.onPreExecute from a string resource plus a fixed path.
     */
    String URL_send_mail = "";
    String cloud_username = "";
    String cloud_password = "";
    /**
     * Plain password from t_setting; cloud_password holds its md5 hex, which is what gets sent.
     */
    String cloud_password_raw = "";
    /**
     * Preformatted "%.2f" totals kept by display_report for the email body; they keep their old
     * values if that query returns no row.
     */
    String email_data_total_discount = "";
    String email_data_before_gst = "";
    String email_data_gst = "";
    String email_data_before_rounding = "";
    String email_data_rounding = "";
    String email_data_rounded = "";
    String email_data_payment_mode = "";
    /**
     * Parsed <email> elements from the last send result.
     */
    NodeList nodelist_upload;
    CalendarView cal;
    /**
     * HTML <tr> rows for the daily table plus a totals row, rebuilt by each
     * display_daily_sales_report call.
     */
    String email_data_day_sale_list = "";

    /**
     * Subject, recipient and HTML body of the email; email_to comes from t_setting and an empty
     * value blocks sending.
     */
    String email_title = "";
    String email_to = "";
    String email_data = "";

    /**
     * Factory that ignores the context and returns a fresh fragment.
     */
    public static Fragment newInstance(Context context) {
        return new f_summary_month();
    }

    /**
     * Opens both databases, loads settings, binds the views, shows the current month to date,
     * wires the date, print and email buttons, and opens the Bluetooth link in the background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // open database
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db",Context.MODE_PRIVATE,null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db",Context.MODE_PRIVATE,null);

        // create the view from a layout resource
        View view = inflater.inflate(R.layout.f_summary_month, null);

        // get settings
        Cursor c_setting = posDB.rawQuery("select * from t_setting ",null);
        // Only the first t_setting row is read; without a row the default cut-off and an empty
        // email address are kept.
        if (c_setting != null && c_setting.moveToFirst()) {
            set_cut_off_time = c_setting.getString(c_setting.getColumnIndex("set_cut_off_time"));
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }
        c_setting.close();

        // report table
        report_table = (TableLayout)view.findViewById(R.id.report_table);
        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);
        textview_total_discount = (TextView) view.findViewById(R.id.total_discount);
        textview_total_before_gst = (TextView) view.findViewById(R.id.total_before_gst);
        textview_total_gst = (TextView) view.findViewById(R.id.total_gst);
        textview_total_before_rounding = (TextView) view.findViewById(R.id.total_before_rounding);
        textview_total_rounding = (TextView) view.findViewById(R.id.total_rounding);
        textview_total_rounded = (TextView) view.findViewById(R.id.total_rounded);
        textview_payment_mode = (TextView) view.findViewById(R.id.total_by_payment_mode);
        textView_report_period = (TextView) view.findViewById(R.id.report_period);

        // get current year, month, date
        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        // The default start is always the first day of the current month.
        dy = 1;

        // get current year, month, date 2
        yr2 = c.get(Calendar.YEAR);
        // The default end is today, so the first report covers month-to-date.
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // display month summary
        report_selected_date_start = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy);
        // display_report must run before display_daily_sales_report, because it sets the datetime
        // bounds that the daily query reads.
        report_selected_date_end = yr2 + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2);
        display_report(report_selected_date_start , report_selected_date_end);
        display_daily_sales_report(report_selected_date_start , report_selected_date_end);

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = (ImageButton)view.findViewById(R.id.btn_choose_date_start);
        // Opens the picker at the current start date; dateListener stores the result and refreshes
        // the report.
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), R.style.datepicker , dateListener, yr, mon, dy).show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton)view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the picker at the current end date, handled by dateListener2.
                new DatePickerDialog(getActivity(), R.style.datepicker , dateListener2, yr2, mon2, dy2).show();
            }
        });

        ImageButton button_print = (ImageButton)view.findViewById(R.id.btn_print);
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Printing runs off the UI thread and passes the day strings, not the cut-off
                // datetimes, to the printer helper.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintReport.print(report_selected_date_start , report_selected_date_end);
                    }
                });
            }
        });

        // open bluetooth connection
        MyPrintReport = new print_month_summary_report(getContext());
        // The Bluetooth link is opened on a background thread so the view appears without waiting;
        // a failure is only logged.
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

        ImageButton button_email = (ImageButton)view.findViewById(R.id.btn_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty address in settings stops sending and shows a hint instead.
                if (email_to.equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }else {
                    // to do if internet is available
                    if (isNetworkConnected()) {

                        // format email title
                        email_title = "PKopitiam: Monthly Sales Summary (" + report_selected_date_start + " to " + report_selected_date_end + ")";

                        // The task reads credentials on the UI thread, sends in the background and
                        // reports the server message in a toast.
                        send_email mySend_Email = new send_email();
                        mySend_Email.execute();

                    } else {
                        Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                }

            }
        });

        return view;
    }

    /**
     * Turns the two day strings into a cut-off-shifted window, shows it, and fills the summary
     * fields and the email totals from POSTED invoices whose created_date falls inside it.
     */
    public void display_report(String selected_date_start , String selected_date_end){

        // split date for checking and comparing
        yr_1 = Integer.valueOf(selected_date_start.substring(0, 4));
        // Month and day are taken at positions 5–7 and 8–10, so the input must be zero-padded
        // "yyyy-MM-dd".
        mon_1 = Integer.valueOf(selected_date_start.substring(5, 7));
        dy_1 = Integer.valueOf(selected_date_start.substring(8, 10));

        // Cut-off "HH:MM" is cut at 0–2 and 3–5; for example "06:30" gives hour 6 and minute 30.
        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0, 2));
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3, 5));

        // format month and year
        Calendar c_start = Calendar.getInstance();
        // Calendar months are zero-based, hence mon_1 - 1; the window starts at the cut-off time
        // on the start day.
        c_start.set(yr_1, (mon_1 - 1), dy_1, cut_off_hour, cut_off_min, 0);

        // get start year, month, date and time
        yr_1 = c_start.get(Calendar.YEAR);
        // Reading back from the Calendar makes the month zero-based again, which is why the string
        // adds 1.
        mon_1 = c_start.get(Calendar.MONTH);
        dy_1 = c_start.get(Calendar.DAY_OF_MONTH);
        hr_1 = c_start.get(Calendar.HOUR_OF_DAY);
        min_1 = c_start.get(Calendar.MINUTE);
        sec_1 = c_start.get(Calendar.SECOND);

        // get selected datetime
        report_selected_datetime_start = yr_1 + "-" + String.format("%02d", (mon_1 + 1)) + "-" + String.format("%02d", dy_1) + " ";
        // The bound ends in a space and is compared with created_date as quoted text, so it only
        // selects correctly when created_date uses the same zero-padded date-time layout.
        report_selected_datetime_start += String.format("%02d", (hr_1 + 00)) + ":" + String.format("%02d", (min_1 + 00)) + ":" + String.format("%02d", sec_1) + " ";


        // split date for checking and comparing
        yr_2 = Integer.valueOf(selected_date_end.substring(0, 4));
        // The end day string is parsed in the same way as the start.
        mon_2 = Integer.valueOf(selected_date_end.substring(5, 7));
        dy_2 = Integer.valueOf(selected_date_end.substring(8, 10));

        // format month and year
        Calendar c_end = Calendar.getInstance();
        // The end day is also anchored at the cut-off time before it is pushed forward.
        c_end.set(yr_2, (mon_2 - 1), dy_2, cut_off_hour, cut_off_min, 0);

        // Adding 23:59:59 ends the window one second before the next cut-off: with cut-off 06:00
        // and end day D the bound is D+1 05:59:59; with 00:00 it is D 23:59:59.
        c_end.add(Calendar.HOUR,23);
        c_end.add(Calendar.MINUTE,59);
        c_end.add(Calendar.SECOND,59);


        // get end year, month, date and time
        yr_2 = c_end.get(Calendar.YEAR);
        // These values are read after the additions, so a day, month or year rollover from the
        // shift is already applied.
        mon_2 = c_end.get(Calendar.MONTH);
        dy_2 = c_end.get(Calendar.DAY_OF_MONTH);
        hr_2 = c_end.get(Calendar.HOUR_OF_DAY);
        min_2 = c_end.get(Calendar.MINUTE);
        sec_2 = c_end.get(Calendar.SECOND);

        // get selected datetime
        report_selected_datetime_end = yr_2 + "-" + String.format("%02d", (mon_2 + 1)) + "-" + String.format("%02d", dy_2) + " ";
        // With a start day later than the end day, the window is empty and every total below shows
        // 0.00.
        report_selected_datetime_end += String.format("%02d", (hr_2 + 00)) + ":" + String.format("%02d", (min_2 + 00)) + ":" + String.format("%02d", sec_2) + " ";


        // display report period
        textView_report_period.setText(report_selected_datetime_start + " ~ " + report_selected_datetime_end);


        // find total for all transactions
        Cursor cursor = tranDB.rawQuery(
                "Select sum(ivh_discount_total) as total_discount, " +
                        "  sum(ivh_total_before_gst) as total_before_gst ," +
                        " sum(ivh_gst_amount) as total_gst, " +
                        "  sum(ivh_total_amount) as total_amount," +
                        " sum(ivh_rounding_amount) as total_rounding," +
                        " sum(ivh_total_amount_rounded) as total_rounded " +
                        "  from t_invoice_header " +
                        " where ivh_status  = 'POSTED'" +
                        " and created_date >= '" + report_selected_datetime_start + "'" +
                        " and created_date <= '" + report_selected_datetime_end + "'; "
                ,null);
        // An aggregate with no GROUP BY returns one row even with no matches; its NULL sums are
        // read by getFloat as 0, so the fields show 0.00.
        if (cursor != null && cursor.moveToFirst()){

            // The headline amount is the rounded total, the same value as the rounded field below.
            textview_total_amount_top.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
            textview_selected_date_start.setText(selected_date_start);
            textview_selected_date_end.setText(selected_date_end);
            textview_total_discount.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_discount")))));
            textview_total_before_gst.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_before_gst")))));
            textview_total_gst.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_gst")))));
            textview_total_before_rounding.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_amount")))));
            textview_total_rounding.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_rounding")))));
            textview_total_rounded.setText(String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_rounded")))));


            // The email copies hold the same "%.2f" strings as the screen, stored for send_email
            // to use later.
            email_data_total_discount = String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_discount"))));
            email_data_before_gst = String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_before_gst"))));
            email_data_gst = String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_gst"))));
            email_data_before_rounding = String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_amount"))));
            email_data_rounding = String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_rounding"))));
            email_data_rounded = String.valueOf(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("total_rounded"))));

        }
        cursor.close();

        // find total by payment mode
        String payment_mode_text = "";
        // Reset on each call so payment lines from an earlier range are not carried over.
        email_data_payment_mode = "";
        // Net takings per payment code are amount minus change minus forfeit; for example, a
        // payment of 50.00 with 5.00 change and no forfeit counts as 45.00.
        Cursor c_payment_mode = tranDB.rawQuery(
                "SELECT ivp_payment_code ," +
                        "   sum(ivp_amount - ivp_change - ivp_forfeit) as total" +
                        "  FROM t_invoice_header a , t_invoice_payment b " +
                        "   where ivh_id = ivp_ivh_id " +
                        "   and ivh_status  = 'POSTED' " +
                        "   and a.created_date  >= '" + report_selected_datetime_start + "' " +
                        "   and a.created_date  <= '" + report_selected_datetime_end + "' " +
                        "   group by ivp_payment_code  "
                ,null);
        // When no payments match, the text stays empty and the payment field is cleared.
        if (c_payment_mode != null && c_payment_mode.getCount() > 0){

            c_payment_mode.moveToFirst();
            if (c_payment_mode != null ) {
                do {
                    // Screen lines look like "(CODE) 45.00", each followed by a newline.
                    payment_mode_text  += "(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") ";
                    payment_mode_text  += String.format("%.2f",c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                    payment_mode_text += "\n";

                    // The email copy uses <br> so the lines break inside the HTML table cell.
                    email_data_payment_mode += "(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") ";
                    email_data_payment_mode += String.format("%.2f",c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                    email_data_payment_mode += "<br>";
                } while (c_payment_mode.moveToNext());
            }
        }
        // The cursor is closed before the text is set, because every value has already been copied
        // into strings.
        c_payment_mode.close();
        // set total by payment mode text
        textview_payment_mode.setText(payment_mode_text);

    }

    /**
     * Rebuilds the per-day table and its email rows from the datetime window last computed by
     * display_report; both arguments are ignored.
     */
    public void display_daily_sales_report(String selected_date_start , String selected_date_end) {

        // Views and email rows are both cleared first, so picking a date again replaces the table
        // instead of adding to it.
        report_table.removeAllViews();
        email_data_day_sale_list = "";
        report_table.setStretchAllColumns(true);
        // Cells are white with 1-pixel margins on this grey background, so the gaps show as grid
        // lines.
        report_table.setBackgroundColor(Color.rgb(189, 195, 199));

        // format layout parameter
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        // Left and bottom margins for the first two columns; the last column uses row2, which adds
        // a right margin to close the grid.
        layout_param_row1.setMargins(1,0,0,1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1,0,1,1);

        // heading row
        TableRow rowh= new TableRow(getActivity());
        // Header row with bold labels on a lighter grey background.
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5,5,5,5);

        TextView text1h = new TextView(getActivity());
        text1h.setText("Date");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5,5,5,5);
        cell2h.setGravity(Gravity.RIGHT);

        TextView text2h = new TextView(getActivity());
        text2h.setText("Transaction");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell3h.setLayoutParams(layout_param_row2);
        cell3h.setPadding(5,5,5,5);
        cell3h.setGravity(Gravity.RIGHT);

        TextView text3h = new TextView(getActivity());
        text3h.setText("Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        // add cells to row
        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);

        // add row to table
        report_table.addView(rowh);

        // variable for calculating total
        Double sum_quantity = 0.0;
        // Running totals for the footer; counts are added as doubles and printed with "%.0f".
        Double sum_amount = 0.0;

        // find daily totals
        Cursor c = tranDB.rawQuery(
                "Select sum(ivh_total_amount_rounded) as total_amount,  " +
                        " count(ivh_id) as total_transaction , " +
                        " ivh_date as vdate " +
                        " from t_invoice_header  " +
                        " where ivh_status  = 'POSTED' " +
                        "   and created_date  >= '" + report_selected_datetime_start + "' " +
                        "   and created_date  <= '" + report_selected_datetime_end + "' " +
                        " group by vdate " +
                        " order by vdate " +
                        "  ; ",
                null);
        // Invoices are filtered by created_date in the window but grouped and sorted by ivh_date,
        // one row per distinct ivh_date.
        if (c != null && c.getCount() > 0){

            // With no matching days, only the header and a zero footer are shown.
            c.moveToFirst();
            if (c != null ) {
                do {

                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);

                    TextView text1 = new TextView(getActivity());
                    // Date column: the grouped ivh_date value as stored.
                    text1.setText(c.getString(c.getColumnIndex("vdate")));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);

                    TextView text2 = new TextView(getActivity());
                    // Number of posted invoices on that date.
                    text2.setText(c.getString(c.getColumnIndex("total_transaction")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);

                    TextView text3 = new TextView(getActivity());
                    // Sum of rounded invoice totals on that date, to two decimals.
                    text3.setText(String.valueOf(String.format("%.2f",c.getFloat(c.getColumnIndex("total_amount")))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);


                    // The same three values are added as an HTML row for the email body.
                    email_data_day_sale_list += "<tr>";
                        email_data_day_sale_list += "<td>" + c.getString(c.getColumnIndex("vdate")) + "</td>";
                        email_data_day_sale_list += "<td>" + c.getString(c.getColumnIndex("total_transaction")) + "</td>";
                        email_data_day_sale_list += "<td>" + String.format("%.2f",c.getFloat(c.getColumnIndex("total_amount")))+ "</td>";
                    email_data_day_sale_list += "</tr>";


                    // add cells to row
                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    // add row to table
                    report_table.addView(row);

                    // sum total
                    sum_quantity += c.getDouble(c.getColumnIndex("total_transaction"));
                    // For example, days of 3 and 5 transactions with 10.00 and 12.50 give a footer
                    // of 8 and 22.50.
                    sum_amount += c.getDouble(c.getColumnIndex("total_amount"));

                } while (c.moveToNext());
            }


        }
        // The footer row is added even when no day rows exist.
        c.close();

        // footer row with totals
        TableRow rowf= new TableRow(getActivity());
        // The footer repeats the column layout and shows the summed count and amount in bold.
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
        // "%.0f" prints the summed count without decimals.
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
        // The footer amount is the sum of the per-day figures, each already a rounded invoice
        // total.
        text3f.setText(String.valueOf(String.format("%.2f",sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        // add cells to row
        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        // add row to table
        report_table.addView(rowf);


        // The email totals row is added last, so it follows all day rows in the body.
        email_data_day_sale_list += "<tr>";
            email_data_day_sale_list += "<td>Total</td>";
            email_data_day_sale_list += "<td>" + String.format("%.0f",sum_quantity) + "</td>";
            email_data_day_sale_list += "<td>" + String.format("%.2f",sum_amount)+ "</td>";
        email_data_day_sale_list += "</tr>";

    }

    /**
     * Nothing extra is done on pause; the databases and Bluetooth stay open until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Start-date picker callback: it stores the new start and recomputes both the summary and the
     * daily table using the current end.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the date in the dialog
        public void onDateSet(DatePicker view, int year, int monthOfYear , int dayOfMonth) {

            // report date start
            yr = year;
            // The picker month is zero-based; it is stored as given and 1 is added only when
            // formatting.
            mon = monthOfYear;
            dy = dayOfMonth;

            // get selected date
            report_selected_date_start = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy);

            // call display report
            display_report(report_selected_date_start,report_selected_date_end);
            // This call runs second because it relies on the datetime bounds display_report just
            // set.
            display_daily_sales_report(report_selected_date_start,report_selected_date_end);

        }
    };

    /**
     * End-date picker callback: it stores the new end and recomputes both views using the current
     * start.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the date in the dialog
        public void onDateSet(DatePicker view, int year, int monthOfYear , int dayOfMonth) {

            // report date 2
            yr2 = year;
            // Zero-based month from the picker, stored as given.
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            // get selected date
            report_selected_date_end = yr2 + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2);

            // call display report
            display_report(report_selected_date_start,report_selected_date_end);
            // Order matters here too: the daily table reads the bounds set by display_report.
            display_daily_sales_report(report_selected_date_start,report_selected_date_end);

        }
    };

    /**
     * Releases what onCreateView acquired: both databases and the Bluetooth link.
     */
    public void onDestroy(){
        super.onDestroy();
        // isOpen is checked before each close, so only a database that is still open gets closed.
        if(posDB.isOpen()){posDB.close();}
        if(tranDB.isOpen()){tranDB.close();}

        try {
            // A failure to close the Bluetooth link is only logged.
            MyPrintReport.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to at most two decimals, half up, and parses the text back into a double; for example
     * 1.236 becomes 1.24 and 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        // "#.##" drops trailing zeros, so 3.10 is formatted as "3.1".
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        // setting to round half up (if number scale more than 2)
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        // The formatted text is turned back into a number.
        return Double.valueOf(twoDForm.format(d));
    }


    // getNode function
    private static String getNode(String sTag, Element eElement) {

        // Takes the first element named sTag under eElement; if there is none, item(0) is null and
        // this line throws, which the caller's catch handles.
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        // to cater empty value
        if (nlList.item(0) == null){
            return "";
        }else{
            // Only the first child node's value is returned, which for a plain text element is its
            // text.
            Node nValue = nlList.item(0);

            return nValue.getNodeValue();
        }

    }

    // md5 function
    public static final String md5(final String s){
        // Returns the lowercase hex MD5 of the string's bytes, 32 characters, or "" if MD5 is
        // unavailable.
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes without a charset uses the platform default encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF makes negative bytes positive, so -1 gives "ff" and not a
                // sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads one-digit values, so byte 10 gives "0a" and not "a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    /**
     * Reports true when the system has an active network; it does not check that the server can be
     * reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection, and the email is not sent.
        return cm.getActiveNetworkInfo() != null;
    }

    // class for monthly summary email
    public class send_email extends AsyncTask <String, Integer, Void> {

        // define variable
        String cloud_msg;
        /**
         * Text of the server's <message>; if it is still empty when the task ends, the toast
         * reports a failure.
         */
        String send_result = "";

        /**
         * Runs on the UI thread before the background work: builds the endpoint, loads credentials
         * and shows the progress dialog.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Server base URL from resources, with the send-mail script path appended.
            URL_send_mail = getString(R.string.system_sync_server_url);
            URL_send_mail = URL_send_mail + "/sendmail/sendmail.php";

            // get settings
            Cursor cursor = posDB.rawQuery("select * from t_setting ",null);
            // Credentials come from the first t_setting row; with no row, the values from an
            // earlier send, or empty strings, are used.
            if (cursor != null && cursor.moveToFirst()) {
                cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
                cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                // Only the MD5 hex of the password is sent.
                cloud_password = md5(cloud_password_raw);
            }
            cursor.close();

            // assign blank to message
            cloud_msg = "";

            // create progress bar
            pDialog = new ProgressDialog(getActivity());

            // Progress has only two states, 0 and 1, since the send is one request.
            pDialog.setTitle("Email Reporting");

            pDialog.setMessage("Sending..." );
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(pDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // A maximum of 1 lets onPostExecute mark completion with setProgress(1).
            pDialog.setMax(1);
            pDialog.show();


        }

        /**
         * No progress is published, so this only calls the superclass.
         */
        protected void onProgressUpdate(Integer...progress)
        {
            super.onProgressUpdate(progress);

        }

        /**
         * Builds the HTML body from fields set by the last display_report and
         * display_daily_sales_report calls, sends it as query parameters, and reads the status
         * message from the XML reply.
         */
        @Override
        protected Void doInBackground(String...Url)
        {

            // reset
            email_data = "";

            // Cleared first so a repeated send does not add to the previous body.
            email_data += "<br>";

            // display report
            email_data += "<table>";

            // row header
            email_data += "<tr>";
            email_data += "<td><b>Description</b></td>";
            email_data += "<td><b>Amount</b></td>";
            email_data += "</tr>";

            // discount
            email_data += "<tr>";
            email_data += "<td>Discount</td>";
            email_data += "<td>" + email_data_total_discount + "</td>";
            email_data += "</tr>";

            // before gst
            email_data += "<tr>";
            email_data += "<td>Before GST</td>";
            email_data += "<td>" + email_data_before_gst + "</td>";
            email_data += "</tr>";

            // total gst
            email_data += "<tr>";
            email_data += "<td>GST Amount</td>";
            email_data += "<td>" + email_data_gst + "</td>";
            email_data += "</tr>";

            // total before rounding
            email_data += "<tr>";
            email_data += "<td>Before Rounding</td>";
            email_data += "<td>" + email_data_before_rounding + "</td>";
            email_data += "</tr>";

            // total after rounding
            email_data += "<tr>";
            email_data += "<td>Amount Rounded</td>";
            email_data += "<td>" + email_data_rounded + "</td>";
            email_data += "</tr>";

            // total by payment mode
            email_data += "<tr>";
            email_data += "<td>Total by Payment Mode</td>";
            email_data += "<td>" + email_data_payment_mode + "</td>";
            email_data += "</tr>";

            // The rounding adjustment stored by display_report is not among these rows.
            email_data += "</table>";

            // breakline
            email_data += "<br>";

            // table start
            email_data += "<table>";

            // daily sales list
            email_data += "<tr>";
            email_data += "<td>Date</td>";
            email_data += "<td>Transaction</td>";
            email_data += "<td>Amount</td>";
            email_data += "</tr>";
            // Rows from display_daily_sales_report, including its totals row, go straight into
            // this table.
            email_data += email_data_day_sale_list;
            // table end
            email_data += "</table>";


            // Each value is URI-encoded, so the HTML tags, spaces and symbols in the body and
            // title survive as query parameters u, p, t, r and c.
            String upload_link = URL_send_mail + "?u=" + Uri.encode(String.valueOf(cloud_username)) +
                    "&p=" +  Uri.encode(String.valueOf(cloud_password)) +
                    "&t=" +  Uri.encode(String.valueOf(email_title)) +
                    "&r=" +  Uri.encode(String.valueOf(email_to)) +
                    "&c=" +  Uri.encode(String.valueOf(email_data));

                // Kept outside the try block so finally can disconnect after any outcome.
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(upload_link);
                    // log only the endpoint, the query carries the credentials
                    Log.d("EmailReporting", "Connect: " + URL_send_mail);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Everything travels in the URL, so the request is a plain GET.
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(true);

                    // Opens the connection; getInputStream below waits for the server's reply.
                    urlConnection.connect();
                    Log.d("EmailReporting", "Connected");

                    // input stream to read the response
                    InputStream inputStream = urlConnection.getInputStream();


                    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                    // processing xml
                    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // do not resolve external entities
                    db.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    // The reply is expected as XML; any external entity it declares resolves to
                    // empty input, so parsing reads nothing from outside the reply.
                    Document doc = db.parse(new InputSource(inputStream));

                    // get <email>
                    doc.getDocumentElement().normalize();
                    // Each <email> element carries the status and message of the send.
                    nodelist_upload = doc.getElementsByTagName("email");

                    Log.d("EmailReporting", "Getting Send Mail Result");

                    // read the result
                    for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                        try {
                            // A failure on one element is caught inside the loop, so the rest are
                            // still read.
                            Node nNode = nodelist_upload.item(temp);

                            // Only element nodes are read; text and comment nodes are skipped.
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                                Element eElement = (Element) nNode;

                                // set status
                                if (getNode("status",eElement).equals("SUCCESS")){
                                    // The message is kept whatever the status, and a later <email>
                                    // overwrites an earlier one.
                                    cloud_msg = getNode("message",eElement);
                                }else{
                                    cloud_msg = getNode("message",eElement);
                                }

                                Log.d("EmailReporting", "Login Message: " + cloud_msg);
                            }

                        }
                        catch (Exception e) {
                            // A missing <status> or <message> tag ends up here, and cloud_msg
                            // keeps its earlier value.
                            Log.e("EmailReporting", "XML Parsing Exception ", e);
                            e.printStackTrace();
                        }

                    }



                } catch (MalformedURLException e) {
                    // Network and parser errors are logged and leave cloud_msg empty, which the
                    // toast reports as a failure.
                    Log.d("EmailReporting", "URL Malformed ", e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.d("EmailReporting", "Protocal Exception ", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d("EmailReporting", "IO Exception ", e);
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    Log.d("EmailReporting", "Configuration Exception ", e);
                    e.printStackTrace();
                } catch (SAXException e) {
                    Log.d("EmailReporting", "SAX Exception ", e);
                    e.printStackTrace();
                } finally {
                    // The connection is released whether the request succeeded or threw.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }


            // The result travels through cloud_msg, so there is nothing to return.
            return null;
        }

        /**
         * Only the dialog is closed when the task is cancelled; no toast is shown.
         */
        protected void onCancelled()
        {
            pDialog.dismiss();
        }

        /**
         * Back on the UI thread: it completes and closes the dialog, then shows the outcome.
         */
        protected void onPostExecute(Void args)
        {
            // close progress dialog
            pDialog.setProgress(1);
            pDialog.dismiss();

            // The server's message is shown when there is one; an empty message, from an error or
            // a reply without text, shows "Email sending failed".
            Toast toast = Toast.makeText(getActivity(), cloud_msg.equals("") ? "Email sending failed" : cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

        }
    }



}
