/*
 * Shows the orders of one business day from the transaction database, with a total of posted
 * amounts and an optional search filter. onCreateView opens both databases, reads the cut-off time
 * from the settings table and starts on today's date. It also wires the list, the search box, the
 * refresh gesture and the date picker. Every change of date or search word, and every onResume,
 * ends in display_transaction, which turns the date and cut-off into start and end timestamps,
 * queries the total and the rows, and rebuilds the list adapter. The fields report_selected_date
 * and entered_search_word carry the current selection between these callbacks.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class f_order_history extends Fragment {

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    CalendarView cal;

    /**
     * yr, mon and dy hold the last chosen date, with a zero-based month as both Calendar and
     * DatePicker use, and they seed the date picker.
     */
    private int yr, mon, dy, hr, min, sec;
    private int start_year, start_month, start_day, start_hour, start_min, start_sec;
    private int end_year, end_month, end_day, end_hour, end_min, end_sec;
    private int selected_year, selected_month, selected_day, selected_hour, selected_min, selected_sec;

    /**
     * display_transaction fills these as "yyyy-MM-dd HH:mm:ss " with zero-padded fields and a
     * trailing space, and both queries use them as bounds.
     */
    String report_selected_datetime_start = "", report_selected_datetime_end = "";

    /**
     * Stays null until a search is submitted; null makes display_transaction skip the LIKE filter.
     */
    String entered_search_word;

    TextView textview_selected_date;
    TextView textview_total_amount_top;
    TextView textView_report_period;

    ListView transactionList;

    String report_selected_date;

    Calendar selectedDate;

    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    /**
     * Expected as "HH:mm", since display_transaction reads hours and minutes at fixed offsets; the
     * default keeps that parse working when t_setting has no row.
     */
    String set_cut_off_time = "00:00";
    Integer cut_off_hour = 0, cut_off_min = 0;

    public static Fragment newInstance(Context context) {
        return new f_order_history();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_order_history, null);

        // Both handles stay open for the fragment's life and are closed in onDestroy.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);

        if (c_setting != null) {
            if (c_setting.moveToFirst()) {
                set_cut_off_time = c_setting.getString(c_setting.getColumnIndex("set_cut_off_time"));
            }
        }
        c_setting.close();

        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_selected_date = (TextView) view.findViewById(R.id.txt_selected_date);
        textView_report_period = (TextView) view.findViewById(R.id.report_period);

        transactionList = (ListView) view.findViewById(R.id.transactionList);

        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Built as "yyyy-MM-dd" with the month shifted to one-based, e.g. MONTH 0 and day 5 give
        // "-01-05"; display_transaction depends on this exact layout.
        report_selected_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);

        // An empty string, unlike null, takes the LIKE branch with pattern "%%".
        display_transaction(report_selected_date, "");
        textview_selected_date.setText(report_selected_date);

        //click transaction item

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order number is read back from the row's own view, which the adapter filled
                // from orh_doc_no.
                TextView txt = (TextView) view.findViewById(R.id.list_orh_no);
                String orh_doc_no_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), order_detail.class);
                act_open_entry.putExtra("orh_doc_no", orh_doc_no_selected.toString());
                startActivity(act_open_entry);

            }
        };

        transactionList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // The list and entered_search_word are reset, so a later date change or resume
                // lists every order again.
                entered_search_word = null;
                display_transaction(report_selected_date, "");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {


                entered_search_word = search_word;
                display_transaction(report_selected_date, entered_search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        //Swipe to refresh
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);

        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only stops the spinner; the list reloads on resume, search or date change, not
                // here.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });


        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);

        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on yr/mon/dy, so the picker shows the last chosen date.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        return view;
    }

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);

            // Passes the current search word, so a submitted filter stays applied across a date
            // change.
            display_transaction(report_selected_date, entered_search_word);
        }
    };

    /**
     * The date must be "yyyy-MM-dd", or the fixed substrings fail to parse. The period runs from
     * the cut-off on that day to 23:59:59 later. For example, cut-off 06:30 gives day D 06:30:00
     * to day D+1 06:29:59, and cut-off 00:00 covers the calendar day. A non-null search_word
     * narrows the list with LIKE on orh_id or orh_total_amount.
     */
    public void display_transaction(String selected_date, String search_word) {
        selected_year = Integer.valueOf(selected_date.substring(0, 4));
        selected_month = Integer.valueOf(selected_date.substring(5, 7));
        selected_day = Integer.valueOf(selected_date.substring(8, 10));

        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0, 2));
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3, 5));

        //report period starts at the cut off time of the selected day
        Calendar c_start = Calendar.getInstance();
        // The month goes back to zero-based for Calendar; milliseconds keep the current value but
        // are not part of the formatted string.
        c_start.set(selected_year, (selected_month - 1), selected_day, cut_off_hour, cut_off_min, 0);

        start_year = c_start.get(Calendar.YEAR);
        start_month = c_start.get(Calendar.MONTH);
        start_day = c_start.get(Calendar.DAY_OF_MONTH);
        start_hour = c_start.get(Calendar.HOUR_OF_DAY);
        start_min = c_start.get(Calendar.MINUTE);
        start_sec = c_start.get(Calendar.SECOND);

        report_selected_datetime_start = start_year + "-" + String.format("%02d", (start_month + 1)) + "-" + String.format("%02d", start_day) + " ";
        report_selected_datetime_start = report_selected_datetime_start +
                String.format("%02d", (start_hour + 0)) + ":" + String.format("%02d", (start_min + 0)) + ":" + String.format("%02d", start_sec) + " ";

        Calendar c_end = Calendar.getInstance();
        // c_end refers to the same Calendar as c_start, so the start fields above must be read
        // before the adds below move it.
        c_end = c_start;

        // The adds roll the date over as needed, so a cut-off after midnight puts the end on the
        // next day.
        c_end.add(Calendar.HOUR, 23);
        c_end.add(Calendar.MINUTE, 59);
        c_end.add(Calendar.SECOND, 59);

        end_year = c_end.get(Calendar.YEAR);
        end_month = c_end.get(Calendar.MONTH);
        end_day = c_end.get(Calendar.DAY_OF_MONTH);
        end_hour = c_end.get(Calendar.HOUR_OF_DAY);
        end_min = c_end.get(Calendar.MINUTE);
        end_sec = c_end.get(Calendar.SECOND);

        report_selected_datetime_end = end_year + "-" + String.format("%02d", (end_month + 1)) + "-" + String.format("%02d", end_day) + " ";
        report_selected_datetime_end = report_selected_datetime_end +
                String.format("%02d", (end_hour + 0)) + ":" + String.format("%02d", (end_min + 0)) + ":" + String.format("%02d", end_sec) + " ";

        textView_report_period.setText(report_selected_datetime_start + " ~ " + report_selected_datetime_end);

        // Only POSTED orders count toward the total, and the search word does not narrow it, while
        // the list below shows every status.
        Cursor cursor = tranDB.rawQuery("Select  sum(orh_total_amount_rounded) as total_rounded " +
                "  from t_order_header  where orh_status  = 'POSTED'" +
                "      and created_date  >= '" + report_selected_datetime_start + "'" +
                "      and created_date  <= '" + report_selected_datetime_end + "'" +
                "      ; ", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // The sum is shown with two decimals, and the selected-date label is updated only
                // when the query returns a row.
                textview_total_amount_top.setText(String.valueOf(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
                textview_selected_date.setText(selected_date);
            }
        }
        cursor.close();


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;

        if (search_word != null) {
            // The word is bound as a parameter wrapped in % so it matches anywhere in orh_id or
            // orh_total_amount.
            String like_word = "%" + search_word + "%";
            c = tranDB.rawQuery("SELECT *  FROM t_order_header  where  created_date  >= '" + report_selected_datetime_start + "'" +
                    "      and created_date  <= '" + report_selected_datetime_end + "'" +
                    "      and (  orh_id like ?" +
                    " or orh_total_amount like ?   " +
                    " )   ", new String[]{like_word, like_word});
        } else {
            c = tranDB.rawQuery("SELECT * FROM t_order_header  where  created_date  >= '" + report_selected_datetime_start + "'" +
                    "      and created_date  <= '" + report_selected_datetime_end + "'" +
                    "     ", null);
        }

        // When nothing matches, mylist stays empty, and the empty adapter still replaces the
        // previous list.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    map.put("order_no", c.getString(c.getColumnIndex("orh_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("orh_customer_name")));
                    map.put("order_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("orh_status")));
                    // The amount is read as a float and shown with two decimals, so a stored 12.5
                    // appears as "12.50".
                    map.put("order_amount", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("orh_total_amount")))));

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        c.close();
        // Keys map by position to views in row_order_history, so order_no lands in list_orh_no,
        // which the click handler reads.
        SimpleAdapter transactionListAdapter = new SimpleAdapter(getActivity(), mylist,
                R.layout.row_order_history,
                new String[]{"order_no", "order_date", "order_amount", "customer_name", "status"},
                new int[]{R.id.list_orh_no, R.id.list_orh_date, R.id.list_orh_amount, R.id.list_orh_cus_name, R.id.list_orh_status});
        transactionList.setAdapter(transactionListAdapter);
    }


    public void onDestroy() {
        super.onDestroy();
        // Each database is closed only if still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }

    }

    public void onResume() {
        // Reloads with the current date and search word, so returning from order_detail shows
        // fresh data.
        display_transaction(report_selected_date, entered_search_word);
        super.onResume();

    }

    /**
     * Rounds half up to at most two decimals and parses the text back: 3.14159 becomes "3.14" then
     * 3.14, and 2.0 becomes "2" because # drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }
}
