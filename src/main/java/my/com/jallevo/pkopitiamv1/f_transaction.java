/*
 * Shows one trading day of invoices from the transaction database, where the day starts at the
 * cut-off time read from the settings table rather than at midnight. onCreateView opens both
 * databases, loads the cut-off, sets the day to today, and wires the list, search box, refresh
 * gesture and date picker. Each of these, and onResume, goes through display_transaction with a
 * yyyy-MM-dd date and a search word. display_transaction turns that date into a start and end
 * timestamp, sums the posted invoices into the top total, and rebinds the list with the matching
 * invoices. The database handles stay open from onCreateView until onDestroy.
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

public class f_transaction extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    ListView transactionList;
    TextView textview_total_amount_top;
    TextView textview_selected_date;
    TextView textView_report_period;

    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    CalendarView cal;

    /**
     * report_selected_date holds the chosen day as yyyy-MM-dd; the two datetime strings are the
     * window bounds last computed by display_transaction.
     */
    String report_selected_date, report_selected_datetime_start = "", report_selected_datetime_end = "";
    /**
     * Last submitted search text, reapplied by onResume and by a date change; null after the
     * search box is closed.
     */
    String entered_search_word;
    Calendar selectedDate;

    //initialize variable
    private int yr, mon, dy,hr,min,sec;
    /**
     * Scratch fields for display_transaction: the 1 set holds the parsed selected date with a
     * 1-based month, the 2 set the window start and the 3 set the window end, both with Calendar's
     * 0-based month.
     */
    private int yr1, mon1, dy1,hr1,min1,sec1;
    private int yr2, mon2, dy2,hr2,min2,sec2;
    private int yr3, mon3, dy3,hr3,min3,sec3;

    /**
     * Cut-off in HH:mm form; the default 00:00 makes the window run from midnight to 23:59:59 when
     * the settings table has no row.
     */
    String set_cut_off_time = "00:00";
    Integer cut_off_hour = 0, cut_off_min =0;

    public static Fragment newInstance(Context context) {
        return new f_transaction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_transaction, null);

        // Both handles are kept for the fragment's life and closed in onDestroy.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first settings row is read; its set_cut_off_time must be HH:mm because
        // display_transaction takes the hour and minute by fixed character positions.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null && c_setting.moveToFirst()) {
            set_cut_off_time = c_setting.getString(c_setting.getColumnIndex("set_cut_off_time"));
        }
        c_setting.close();

        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);

        textview_selected_date = (TextView) view.findViewById(R.id.txt_selected_date);
        textView_report_period = (TextView) view.findViewById(R.id.report_period);

        transactionList = (ListView) view.findViewById(R.id.transactionList);

        final Calendar c = Calendar.getInstance();

        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Calendar months are 0-based, so one is added: 16 April 2019 gives 2019-04-16.
        report_selected_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        // An empty search word is not null, so it takes the LIKE branch of display_transaction
        // with the pattern %%.
        display_transaction(report_selected_date,"");

        textview_selected_date.setText(report_selected_date);

        ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's invoice number text is the ivh_doc_no value bound by the adapter, so
                // it is passed on as the document number to open.
                TextView txt = view.findViewById(R.id.list_inv_no);
                String ivh_doc_no_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), transaction_detail.class);
                act_open_entry.putExtra("ivh_doc_no",ivh_doc_no_selected.toString());
                startActivity(act_open_entry);
            }

        };
        transactionList.setOnItemClickListener(itemClickListener);

        SearchView searchView = view.findViewById(R.id.transactionSearch);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the stored word makes onResume and later date changes use the
                // unfiltered query.
                entered_search_word = null;
                display_transaction(report_selected_date,"");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Kept so the filter survives a date change or a return to this screen.
                entered_search_word = search_word;
                display_transaction(report_selected_date,entered_search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering happens only on submit, not while typing.
                return false;
            }
        });

        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is dismissed at once; the list is not reloaded here.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });

        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);

        // The picker opens on the last chosen date held in yr, mon and dy.
        btn_choose_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //open date picker
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });
        return view;
    }


    /**
     * Builds the reporting window for selected_date (yyyy-MM-dd) and the cut-off, then refreshes
     * the total and the list. A null search_word lists every invoice in the window; any other
     * value, even empty, filters ivh_id or ivh_total_amount with a LIKE on %word%.
     */
    public void display_transaction(String selected_date,String search_word){
        // 2019-04-16 02:00:00
        //initial parameter
        yr1 = Integer.valueOf(selected_date.substring( 0, 4 ));
        mon1 = Integer.valueOf(selected_date.substring( 5, 7 ));
        dy1 = Integer.valueOf(selected_date.substring( 8, 10 ));


        // Fixed positions assume HH:mm, so 02:00 gives hour 2 and minute 0.
        cut_off_hour = Integer.valueOf(set_cut_off_time.substring( 0, 2 ));
        cut_off_min = Integer.valueOf(set_cut_off_time.substring( 3, 5 ));

        Calendar c_start = Calendar.getInstance();
        // The month goes back to 0-based for Calendar, and seconds are zeroed so the window starts
        // exactly at the cut-off.
        c_start.set(yr1, mon1 - 1, dy1,cut_off_hour ,cut_off_min , 0);
        yr2 = c_start.get(Calendar.YEAR);
        mon2 = c_start.get(Calendar.MONTH);
        dy2 = c_start.get(Calendar.DAY_OF_MONTH);
        hr2 = c_start.get(Calendar.HOUR_OF_DAY);
        min2 = c_start.get(Calendar.MINUTE);
        sec2 = c_start.get(Calendar.SECOND);

        report_selected_datetime_start  = yr2 + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", (dy2)); // 2017-06-01
        report_selected_datetime_start  += " ";
        // With 2019-04-16 and cut-off 02:00 this builds 2019-04-16 02:00:00 followed by a space.
        report_selected_datetime_start  += String.format("%02d", (hr2 + 0)) + ":" + String.format("%02d", (min2 + 0)) + ":" + String.format("%02d", sec2) + " "; // 11:07:07

        Calendar c_end = Calendar.getInstance();
        // c_end refers to the same Calendar as c_start, so the start string has to be built before
        // the adds below move it.
        c_end = c_start;
        // Adding 23:59:59 rolls across day, month and year as needed: a start of 2019-04-16
        // 02:00:00 ends at 2019-04-17 01:59:59, and a 00:00 cut-off ends at 23:59:59 on the same
        // day.
        c_end.add(Calendar.HOUR, 23);
        c_end.add(Calendar.MINUTE,59);
        c_end.add(Calendar.SECOND,59);

        yr3 = c_end.get(Calendar.YEAR);
        mon3 = c_end.get(Calendar.MONTH);
        dy3 = c_end.get(Calendar.DAY_OF_MONTH);
        hr3 = c_end.get(Calendar.HOUR_OF_DAY);
        min3 = c_end.get(Calendar.MINUTE);
        sec3 = c_end.get(Calendar.SECOND);

        report_selected_datetime_end  = yr3 + "-" + String.format("%02d", (mon3 + 1)) + "-" + String.format("%02d", (dy3)); // 2017-06-01
        report_selected_datetime_end  += " ";
        report_selected_datetime_end  += String.format("%02d", (hr3 + 0)) + ":" + String.format("%02d", (min3 + 0)) + ":" + String.format("%02d", sec3) + " "; // 11:07:07

        textView_report_period.setText(report_selected_datetime_start+ " ~ "+report_selected_datetime_end);

        // The bounds are compared as text, so the window matches only while created_date is stored
        // in the same yyyy-MM-dd HH:mm:ss layout. The total counts only POSTED invoices, while the
        // list below shows every status.
        Cursor cursor = tranDB.rawQuery("Select  sum(ivh_total_amount_rounded) as total_rounded   " +
                "  from t_invoice_header  " +
                " where ivh_status  = 'POSTED'  " +
                " and  created_date >=  '" + report_selected_datetime_start + "'" +
                " and created_date  <= '" + report_selected_datetime_end + "'  ; "
                ,null);

       if (cursor != null  && cursor.moveToFirst()) {
           textview_total_amount_top.setText(String.valueOf(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
           // The date label is set here because a date picked in the dialog reaches the screen
           // only through this method.
           textview_selected_date.setText(selected_date);
        }
        cursor.close();

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c;
        if(search_word != null) {
            c = tranDB.rawQuery("SELECT *  " +
                    "FROM t_invoice_header  " +
                    " where  created_date >=  '"+report_selected_datetime_start+"'" +
                    " and created_date  <= '"+report_selected_datetime_end+"'" +
                    " and (  ivh_id like ? or ivh_total_amount like ?    )   "  ,
                    new String[]{"%" + search_word + "%", "%" + search_word + "%"});

        }else {
            c = tranDB.rawQuery("SELECT * FROM t_invoice_header  " +
                    " where created_date >=  '"+report_selected_datetime_start+"'" +
                    " and created_date  <= '"+report_selected_datetime_end+"'",null);
        }
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            map = new HashMap<String, String>();
            if (c != null) {
                do {
                    // A new map per row keeps each list entry separate; the adapter reads them by
                    // key.
                    map = new HashMap<String, String>();
                    map.put("invoice_no", c.getString(c.getColumnIndex("ivh_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("ivh_customer_name")));
                    map.put("invoice_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("ivh_status")));
                    map.put("invoice_amount", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("ivh_total_amount")))));
                    mylist.add(map);
                }while (c.moveToNext());
            }
        }
        c.close();

        // Keys map in order onto the row views, so invoice_no lands in list_inv_no, which the
        // click listener reads back.
        SimpleAdapter transactionListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_transaction,
                new String[]{"invoice_no", "invoice_date", "invoice_amount","customer_name","status"},
                new int[]{R.id.list_inv_no, R.id.list_inv_date, R.id.list_inv_amount,R.id.list_inv_cus_name,R.id.list_inv_status});
        transactionList.setAdapter(transactionListAdapter);


    }

    @Override
    public void onResume() {

        // Reloads after returning from the detail screen, keeping the chosen date and the last
        // submitted search.
        display_transaction(report_selected_date,entered_search_word);

        super.onResume();
    }

    /**
     * Rounds half up to at most two decimals by formatting and reparsing, so 3.14159 gives 3.14
     * and 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    //create an onDateSetListener
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // Storing the picked date makes the next dialog open on it and lets onResume reload
            // the same day.
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
            display_transaction(report_selected_date,entered_search_word);

        }
    };



    @Override
    public void onDestroy() {

        super.onDestroy();
        // Closes the handles opened in onCreateView, skipping any already closed.
        if(posDB.isOpen()) posDB.close();
        if(tranDB.isOpen()) tranDB.close();

    }

}
