/*
 * Lists the closing batches saved in t_closing for one business day, which starts on the selected
 * date at the cut-off time from t_setting and ends 23:59:59 later. onCreateView opens both
 * databases, reads the cut-off, picks today's date and draws the list. The date picker, search
 * submit and search close each call display_transaction again with the current date and search
 * word, and each call rebuilds the list adapter. Tapping a row opens closing_transaction_detail
 * with that row's batch number. Both databases stay open until onDestroy.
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

// Page closing - Main transaction display
public class f_closing_transaction extends Fragment {

    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    ListView transactionList;
    TextView textview_total_amount_top, textview_selected_date;
    TextView textView_report_period;
    String entered_search_word;
    String report_selected_date;
    /**
     * Set by display_transaction as "yyyy-MM-dd HH:mm:ss" text, which the query compares against
     * modified_date as strings.
     */
    String report_selected_datetime_start = "";
    String report_selected_datetime_end = "";
    Calendar selectedDate;
    CalendarView cal;
    private int yr2, mon2, dy2,  hr2, min2, sec2;
    private int yr, mon, dy, hr, min, sec;
    private int yr1, mon1, dy1, hr1, min1, sec1;
    private int yr3, mon3, dy3, hr3, min3, sec3;

    /**
     * Kept when t_setting has no row; it must stay in "HH:mm" form because display_transaction
     * reads characters 0-2 as the hour and 3-5 as the minute.
     */
    String set_cut_off_time = "00:00";
    /**
     * The chained assignment sets both fields to 0; display_transaction overwrites them from
     * set_cut_off_time on each call.
     */
    Integer cut_off_hour, cut_off_min = cut_off_hour = 0;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;


    //Page closing - selection Date picker
    //Date picker dialog in Closing page
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picked date is stored so the next dialog opens on it, and the 0-based month gets
            // +1 when formatted, so monthOfYear 0 becomes "01".
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date  =  yr +"-" + String.format("%02d", mon+ 1)   + "-" +  String.format("%02d", dy );
            textview_selected_date.setText(report_selected_date);

            // Passes the last submitted search word, which is null when no search is active, so
            // the list shows every batch for the new date.
            display_transaction(report_selected_date, entered_search_word);

        }
    };


    //Page closing - factory method
    public static Fragment newInstance(Context context) {
        return new f_closing_transaction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_closing_transaction, null);

        //Open all database here, closed in onDestroy
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        // Only the first row of t_setting is read; with no rows, set_cut_off_time keeps its
        // "00:00" default.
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

        // Initialize with todays date////////////////////////////////////////////////////////////////////////////////////
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);



        // Same "yyyy-MM-dd" format as dateListener, which display_transaction relies on when it
        // cuts the string by position.
        report_selected_date  =  yr +"-" + String.format("%02d", mon+ 1) + "-" +  String.format("%02d", dy );


        // An empty word takes the search branch, where like '%%' matches every cls_batch after
        // ifnull, so it lists the same rows as a null word.
        display_transaction(report_selected_date,"");
        textview_selected_date.setText(report_selected_date);  // display today date


        //When user select batch in closing list
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The batch number comes from the tapped row's text view, which SimpleAdapter
                // filled from the "batch_no" key.
                TextView txt = (TextView) view.findViewById(R.id.list_batch_no);

                String cls_batch_no_selected = txt.getText().toString();



                Intent act_open_entry = new Intent(view.getContext(), closing_transaction_detail.class);
                act_open_entry.putExtra("batch_no", cls_batch_no_selected.toString());
                startActivity(act_open_entry);

            }
        };
        transactionList.setOnItemClickListener(itemClickListener);


        //Search batch
        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);

        //When search view is closed
        searchView.setOnCloseListener( new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Cleared to null so that later date changes list all batches instead of
                // reapplying the old search.
                entered_search_word = null;
                display_transaction(report_selected_date,"");
                return false;
            }
        });

        //When click search under search view
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                entered_search_word = search_word;
                display_transaction(report_selected_date, entered_search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false without querying means typing alone does not filter; only a
                // submit reloads.
                return false;
            }
        });


        //Swipe down to refresh //
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only stops the refresh spinner; the list is not reloaded here.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });


        //When pick date on top

        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens on the stored yr/mon/dy, which is today at first and then the last picked
                // date.
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy);
                dpDialog.show();

            }
        });



        return view;
    }


    //Display list of batch when enter closing page
    public void display_transaction(final String selected_date, String search_word) {



        //1) Calculate report period


        yr1 = Integer.valueOf(selected_date.substring(0,4)); //2017-12-08
        // selected_date must be "yyyy-MM-dd": year at 0-4, month at 5-7, day at 8-10.
        mon1 = Integer.valueOf(selected_date.substring(5,7));
        dy1 = Integer.valueOf(selected_date.substring(8,10));

        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0,2)); //21:01
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3,5));

        //Start time is the selected date at the cut-off time
        Calendar c_start = Calendar.getInstance();
        // Calendar months are 0-based, hence mon1-1; the cut-off hour and minute become the start
        // of the business day.
        c_start.set(yr1, mon1-1, dy1, cut_off_hour, cut_off_min, 0);

        // Reading the fields back gives normalised values for formatting.
        yr2 = c_start.get(Calendar.YEAR);
        mon2 = c_start.get(Calendar.MONTH);
        dy2 = c_start.get(Calendar.DAY_OF_MONTH);
        hr2 = c_start.get(Calendar.HOUR_OF_DAY);
        min2 = c_start.get(Calendar.MINUTE);
        sec2 = c_start.get(Calendar.SECOND);


        report_selected_datetime_start  =  yr2 +"-" + String.format("%02d", mon2+ 1)   + "-" +  String.format("%02d", dy2 ) + " " ;
        report_selected_datetime_start =  report_selected_datetime_start+ String.format("%02d", hr2 +0 )   + ":" +  String.format("%02d", min2 +0)   + ":" +  String.format("%02d", sec2)+ " " ;

        //End time is start time + 23:59:59
        Calendar c_end = Calendar.getInstance();
        // c_start itself is moved forward, so these fields give the end time and roll over day,
        // month and year as needed. With cut-off "21:01" the period runs from 21:01:00 on the
        // selected day to 21:00:59 on the next; with "00:00" it is 00:00:00 to 23:59:59 on the
        // same day.
        c_start.add(Calendar.HOUR, 23);
        c_start.add(Calendar.MINUTE, 59);
        c_start.add(Calendar.SECOND, 59);

        yr3 = c_start.get(Calendar.YEAR);
        mon3 = c_start.get(Calendar.MONTH);
        dy3 = c_start.get(Calendar.DAY_OF_MONTH);
        hr3 = c_start.get(Calendar.HOUR_OF_DAY);
        min3 = c_start.get(Calendar.MINUTE);
        sec3 = c_start.get(Calendar.SECOND);

        report_selected_datetime_end  =  yr3 +"-" + String.format("%02d", mon3+ 1)   + "-" +  String.format("%02d", dy3 ) + " " ;
        report_selected_datetime_end =  report_selected_datetime_end+ String.format("%02d", hr3 +0 )   + ":" +  String.format("%02d", min3 + 0)   + ":" +  String.format("%02d", sec3)+ " " ;

        textView_report_period.setText(report_selected_datetime_start + " ~ " + report_selected_datetime_end);



        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;


        // Both branches drop batches named DRAFT and keep only rows whose modified_date text falls
        // inside the period; the search word is bound as a parameter with % on both sides.
        if (search_word != null) {
            //Search batch
            c = tranDB.rawQuery("SELECT *  " +
                    " FROM t_closing  where modified_date >=  '" +  report_selected_datetime_start +  "'   " +
                    " and   modified_date <=  '" +  report_selected_datetime_end + "'   " +
                    " and not ifnull(cls_batch,'')  = 'DRAFT'   " +
                    " and ifnull(cls_batch,'') like ?   ", new String[] {"%" + search_word + "%"});
        }
        else {

            //List all batch
            c = tranDB.rawQuery("SELECT *  " +
                    " FROM t_closing  where modified_date >=  '" +  report_selected_datetime_start +  "'   " +
                    " and   modified_date <=  '" +  report_selected_datetime_end + "'   " +
                    " and not ifnull(cls_batch,'')  = 'DRAFT'   ", null);

        }

        // With no rows the list stays empty, but the adapter below is still set, so rows from the
        // previous date or search disappear.
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();

            if (c != null) {
                do {


                    map = new HashMap<String, String>();
                    map.put("batch_no", c.getString(c.getColumnIndex("cls_batch")));
                    map.put("created_date", c.getString(c.getColumnIndex("modified_date")));
                    // Amounts are read as floats and formatted with two decimals for display.
                    map.put("total_cash_sales", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("cls_total_sales_cash")))));
                    map.put("total_different", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("cls_total_different")))));
                    map.put("user_name", c.getString(c.getColumnIndex("cls_user_name")));

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        //Refresh listview of closing list here
        final SimpleAdapter transactionListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_closing,
                new String[] {"batch_no", "total_cash_sales","total_different", "created_date", "user_name"},
                new int[] {R.id.list_batch_no,R.id.list_total_sales, R.id.list_different, R.id.list_created_date, R.id.list_user_name}
        );

        transactionList.setAdapter(transactionListAdapter);
    }



    //2 decimal places
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP); // round half up
        return Double.valueOf(twoDForm.format(d));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();



        // Each database opened in onCreateView is closed only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }

    }


}
