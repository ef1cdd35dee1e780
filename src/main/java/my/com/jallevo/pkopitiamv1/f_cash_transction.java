/*
 * Lists the cash-in and cash-out entries of one business day and lets the user add new ones.
 * onCreateView opens the two databases, reads the active user name and the cut-off time from
 * settings, and calls display_transaction for today; the date picker calls it again for a picked
 * day. display_transaction turns a yyyy-MM-dd date into a period that runs from that day's cut-off
 * time to one second before the next day's cut-off, and lists the t_cash_transaction rows whose
 * created_date falls inside it. The PLUS and MINUS buttons open a full-screen dialog whose confirm
 * handler inserts a row and reloads the list. cut_off_hour and cut_off_min are set only by
 * display_transaction, so it must run before any entry is confirmed.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class f_cash_transction extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    TextView textView_report_period;
    TextView textview_selected_date;
    /**
     * Day shown in the list and the date label, as yyyy-MM-dd; onCreateView and the date picker
     * set it.
     */
    String report_selected_date;
    /**
     * Bounds of the shown period as "yyyy-MM-dd HH:mm:ss " with a trailing space, rebuilt by each
     * display_transaction call and compared as text against created_date.
     */
    String report_selected_datetime_start = "";
    String report_selected_datetime_end = "";

    /**
     * Business-day cut-off as "HH:mm", read from t_setting; "00:00" stays when that table has no
     * row, which makes the period a plain calendar day.
     */
    String set_cut_off_time = "00:00";
    /**
     * Parsed from set_cut_off_time inside display_transaction; the confirm handler reads them to
     * find the business date of a new entry.
     */
    Integer cut_off_hour = 0, cut_off_min = 0;
    CalendarView cal;

    /**
     * aur_name of the first row in t_user_active, stored with each new entry; stays empty when
     * that table has no row.
     */
    String current_user_name = "";
    /**
     * PLUS or MINUS, set when a dialog opens and written to csh_type when it is confirmed.
     */
    String selected_cash_type = "";

    Calendar selectedDate;



    String entered_search_word;
    ListView transactionList;

    /**
     * The context is ignored; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new f_cash_transction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Both handles stay open for the life of the fragment and are closed in onDestroy.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_cash_transaction, null);

        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        current_user_name = "";
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        //CHECK IF CURSOR EXISTS AND HAS VALUE
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name")));
        }
        cursor_active.close();

        //=================== SET UP SETTING OPTIONS=========================
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null && c_setting.moveToFirst()) {
            set_cut_off_time = c_setting.getString(c_setting.getColumnIndex("set_cut_off_time"));
        }
        c_setting.close();
        textview_selected_date = (TextView) view.findViewById(R.id.txt_selected_date);
        textView_report_period = (TextView) view.findViewById(R.id.report_period);
        transactionList = (ListView) view.findViewById(R.id.transactionList);

        //get today date
        Calendar c = Calendar.getInstance();

        // The current_* fields hold the date the picker opens on; here they start at today.
        current_year = c.get(Calendar.YEAR);
        current_month = c.get(Calendar.MONTH);
        current_day = c.get(Calendar.DAY_OF_MONTH);
        current_hour = c.get(Calendar.HOUR_OF_DAY);
        current_minute = c.get(Calendar.MINUTE);
        current_second = c.get(Calendar.SECOND);


        // Calendar months are 0-based, so 1 is added; month 0 and day 5 become "01" and "05".
        report_selected_date = current_year + "-" + String.format("%02d", current_month+1) + "-" + String.format("%02d", current_day);
        // This call also sets cut_off_hour and cut_off_min, which the confirm handler needs before
        // any entry is saved.
        display_transaction( report_selected_date    );


        textview_selected_date.setText( report_selected_date );

        // The listener has an empty body, so tapping a row has no effect.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {

            }
        };
        transactionList.setOnItemClickListener(itemClickListener);

        //CHOOSE DATE BUTTON
        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens on current_year, current_month and current_day, which both the picker and
                // the confirm handler update.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, current_year, current_month, current_day).show();
            }
        }); //DATE PICKER BUTTON END

        //PLUS
        ImageButton btn_plus = (ImageButton) view.findViewById(R.id.btn_plus);
        btn_plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop_cash_transaction_entry("PLUS");
            }
        }); //PLUS END

        //MINUS
        ImageButton btn_minus = (ImageButton) view.findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop_cash_transaction_entry("MINUS");
            }
        }); //MINUS END

        return view;
    }

    /**
     * Builds and shows the entry dialog for one cash type; the entry itself is saved by
     * CustomListener when the confirm button is pressed.
     */
    public void pop_cash_transaction_entry(String cash_type   )
    {
        // Kept in a field so the confirm handler can read it after this method has returned.
        selected_cash_type = cash_type;
        //inflate the cash transaction prompt view
        View promptView = LayoutInflater.from( getActivity() ).inflate(R.layout.prompt_cash_transaction, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );
        alertDialogBuilder.setView(promptView);

        TextView promptview_title = (TextView) promptView.findViewById(R.id.textView_title);
        EditText text = (EditText) promptView.findViewById(R.id.cash_amount);
        promptview_title.setText(cash_type);




        // setup a dialog window
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the EditTexts inside an AlertDialog take focus and raise the
        // soft keyboard, which SOFT_INPUT_STATE_ALWAYS_VISIBLE then keeps shown.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        // Starts from the window's current attributes so that only width and height change.
        lp.copyFrom(window.getAttributes());
//This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        alertD.show();


        // The buttons are found on promptView, the same inflated layout the dialog shows, so both
        // listeners read the fields the user typed into.
        Button button_confirm = (Button) promptView.findViewById(R.id.button_confirm);
        // One listener class serves both buttons and tells them apart by view id.
        button_confirm.setOnClickListener(new CustomListener( alertD,  promptView ));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener( alertD,  promptView ));

    } //pop_cash_transaction_entry()  END

    /**
     * Click handler for the entry dialog; holds the dialog to close and the inflated view from
     * which amount and reason are read.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;



        public CustomListener(Dialog dialog, View promptView )
        {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.button_close:
                    // cancel closes the dialog without saving anything.
                    dialog.cancel();
                    break;


                case R.id.button_confirm:

                    EditText user_amount = (EditText) promptView.findViewById(R.id.cash_amount);
                    EditText user_reason = (EditText) promptView.findViewById(R.id.reason);
                    boolean field_error_found = false;
                    // Only emptiness is checked; the amount text is stored exactly as typed.
                    if ( user_amount.getText().toString().equals("") ){ field_error_found = true; }
                    if (user_reason.getText().toString().equals("")){ field_error_found = true; }


                    if (field_error_found == false)
                    {
                        // The timestamp is taken at confirm time and used as both created_date and
                        // modified_date, in the same "yyyy-MM-dd HH:mm:ss " layout that
                        // display_transaction compares against.
                        Calendar c = Calendar.getInstance();
                        // This also moves the picker's starting date back to today.
                        current_year = c.get(Calendar.YEAR);
                        current_month = c.get(Calendar.MONTH);
                        current_day = c.get(Calendar.DAY_OF_MONTH);
                        current_hour = c.get(Calendar.HOUR_OF_DAY);
                        current_minute = c.get(Calendar.MINUTE);
                        current_second = c.get(Calendar.SECOND);
                        String this_time_stamp = current_year + "-" + String.format("%02d", current_month + 1) + "-" + String.format("%02d", current_day) + " ";
                        this_time_stamp += String.format("%02d", current_hour + 0) + ":" + String.format("%02d", current_minute + 0) + ":" + String.format("%02d", current_second) + " ";

                        // Subtracting the cut-off gives the business date: with cut-off 06:00, an
                        // entry at 02:30 goes back 360 minutes to 20:30 of the previous day, so it
                        // belongs to that day's period, which ends at 05:59:59.
                        c.add(Calendar.MINUTE, -(cut_off_hour * 60 + cut_off_min));
                        String this_time_stamp_date = c.get(Calendar.YEAR) + "-"
                                + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-"
                                + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));


                        // Each new row gets the closing batch 'DRAFT'; the placeholders take, in
                        // order, reason, type, amount, user and the same timestamp twice.
                        tranDB.execSQL("insert into t_cash_transaction (" +
                                "   csh_closing_batch ," +
                                "   csh_reason ," +
                                "   csh_type ," +
                                "   csh_amount ," +
                                "   csh_user_name ," +
                                "   created_date ," +
                                "   modified_date   " +
                                ") values (" +
                                " 'DRAFT'," +
                                "   ?," +
                                "   ?," +
                                "   ?," +
                                "   ?," +
                                "   ? ," +
                                "   ?   " +
                                ");", new Object[]{
                                user_reason.getText().toString(),
                                selected_cash_type,
                                user_amount.getText().toString(),
                                current_user_name,
                                this_time_stamp,
                                this_time_stamp});



                        // The list is reloaded for the business day holding the entry, not for
                        // the date chosen in the picker.
                        display_transaction(this_time_stamp_date);

                        // Dismissed only after an insert; on a validation error the dialog stays
                        // open with its input kept.
                        dialog.dismiss();
                    }else{

                        Toast toast = Toast.makeText(getActivity(), "Please input valid Amount and Reason cannot be empty", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 00, 10);
                        toast.show();


                    }

                    break;
                default:
                    break;
            }
        }
    } //CLASS




    /**
     * Stores the picked day in current_* so the picker reopens on it, then shows that day's period
     * and updates the label.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            current_year = year;
            current_month  = monthOfYear;
            current_day = dayOfMonth;

            //monthOfYear = month_id from 0 to 11, display as month 01 to 12 use monthOfYear+1

            report_selected_date = current_year + "-" + String.format("%02d", current_month+1)  + "-" + String.format("%02d", current_day);
            display_transaction(report_selected_date);
            textview_selected_date.setText(report_selected_date);


        }
    }; //DATE PICK LISTENER



    //==============================================FUNCTION DISPLAY transaction  ===================================================================================
    private int end_day;
    private int end_hour;
    private int end_minute;
    private int end_second;
    private int end_month;
    private int end_year;
    private int start_day;
    private int start_hour;
    private int start_minute;
    private int start_second;
    private int current_year;
    private int sel_year;
    private int current_month;
    private int sel_month;
    private int current_day;
    private int sel_day;
    private int start_month;
    private int start_year;
    private int current_hour;
    private int current_minute;
    private int current_second;


    /**
     * Expects selected_date to start with yyyy-MM-dd, read at fixed offsets, and set_cut_off_time
     * to be HH:mm; any other layout gives wrong numbers or throws NumberFormatException.
     */
    public void display_transaction(String selected_date)
    {

        sel_year = Integer.valueOf( selected_date.substring(0, 4) );
        sel_month = Integer.valueOf( selected_date.substring(5,7 ));
        sel_day = Integer.valueOf( selected_date.substring(8, 10 ));

        // Parsed again on every call, and this is the only place the cut-off fields are set.
        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0,2));
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3, 5 ));

        Calendar c_start =  Calendar.getInstance();
        // The month goes back to 0-based for Calendar; milliseconds stay those of the current
        // moment but are not part of the string.
        c_start.set(sel_year, sel_month-1, sel_day,cut_off_hour,cut_off_min,0);

//SELECTED DATE FIRST TIME

        start_year = c_start.get(Calendar.YEAR);
        start_month = c_start.get(Calendar.MONTH);
        start_day = c_start.get(Calendar.DAY_OF_MONTH);
        start_hour = c_start.get(Calendar.HOUR_OF_DAY);
        start_minute = c_start.get(Calendar.MINUTE);
        start_second = c_start.get(Calendar.SECOND);

        report_selected_datetime_start = start_year + "-" + String.format("%02d", start_month + 1) + "-" + String.format("%02d", start_day) + " ";
        report_selected_datetime_start += String.format("%02d", start_hour + 0) + ":" + String.format("%02d", start_minute + 0) + ":" + String.format("%02d", start_second) + " ";

//END OF PERIOD: START TIME PLUS 23:59:59


        Calendar c_end =  Calendar.getInstance();

        //use the same date of c_start to add hour minute and second
        c_end = c_start;
        // c_end is the same object as c_start, not a copy, so this moves c_start too; the start
        // fields were already read above, so the start string is unaffected. With cut-off 06:00
        // the period runs from 06:00:00 on the chosen day to 05:59:59 on the next.
        c_end.add(Calendar.HOUR, 23);
        c_end.add(Calendar.MINUTE, 59 );
        c_end.add(Calendar.SECOND, 59);



        end_year = c_end.get(Calendar.YEAR);
        end_month = c_end.get(Calendar.MONTH);
        end_day = c_end.get(Calendar.DAY_OF_MONTH);
        end_hour = c_end.get(Calendar.HOUR_OF_DAY);
        end_minute = c_end.get(Calendar.MINUTE);
        end_second = c_end.get(Calendar.SECOND);

        report_selected_datetime_end = end_year + "-" + String.format("%02d", end_month + 1) + "-" + String.format("%02d", end_day) + " ";
        report_selected_datetime_end += String.format("%02d", end_hour + 0) + ":" + String.format("%02d", end_minute + 0) + ":" + String.format("%02d", end_second) + " ";

        textView_report_period.setText( report_selected_datetime_start + " ~ " + report_selected_datetime_end);

        //==============DISPLAY CASH TRANSACTIONS===================================
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        // created_date is compared as text, which orders correctly because both sides use the same
        // zero-padded "yyyy-MM-dd HH:mm:ss " layout; both bounds are inclusive.
        Cursor c = tranDB.rawQuery("SELECT *  FROM t_cash_transaction where created_date >=  '" + report_selected_datetime_start + "'   and   created_date <=  '" + report_selected_datetime_end + "'    ", null);

        // With no rows the list stays empty and an empty adapter is still set, which clears rows
        // from the earlier day.
        if (  c != null && c.getCount() > 0  ) {

            c.moveToFirst();

            if (c != null) {

                //DO FOR EVERY ROWS STARTED FROM FIRST ROW
                do {
                    //get column value type
                    String this_reason = c.getString(c.getColumnIndex("csh_reason"  ));
                    String this_user_name = c.getString(c.getColumnIndex("csh_user_name"  ));
                    String this_created_date = c.getString(c.getColumnIndex("created_date"  ));
                    String this_type = c.getString(c.getColumnIndex("csh_type"  ));
                    // The amount is read as a float and shown with two decimals, so a stored
                    // "12.5" is shown as "12.50".
                    String this_amount = String.valueOf(String.format("%.2f",c.getFloat(c.getColumnIndex("csh_amount"  ))));

                    String this_id = c.getString(c.getColumnIndex("csh_id"  ));
                    String this_closing_batch = c.getString(c.getColumnIndex("csh_closing_batch"  ));

                    map = new HashMap<String, String>();
                    map.put("reason", this_reason); //column name and value
                    map.put("user", this_user_name); //column name and value
                    map.put("date", this_created_date); //column name and value
                    map.put("type", this_type); //column name and value
                    map.put("amount", this_amount); //column name and value
                    map.put("id", this_id); //column name and value
                    map.put("closing", this_closing_batch); //column name and value

                    mylist.add(map);
                } //DO FOR EVERY ROWS STARTED FROM FIRST ROW
                while (c.moveToNext());//==== REPEAT TILL END OF ROWS

            }

        }//if cursor c end
        c.close();

        // Keys and view ids pair by position, so both arrays must keep the same order.
        SimpleAdapter transactionListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_cash_transaction,
                new String[]{"reason", "user", "date", "amount",   "id", "closing", "type" },
                new int[]{R.id.list_reason, R.id.list_user, R.id.list_date, R.id.list_amount, R.id.list_id, R.id.list_closing_batch, R.id.list_type}
        );

        // Each call replaces the whole adapter instead of updating the old one.
        transactionList.setAdapter( transactionListAdapter );


    } //==============DISPLAY CASH TRANSACTIONS===================================

    //==============================================FUNCTION DISPLAY transaction  ===================================================================================

    double roundTwoDecimals(double d)
    {
        // Rounds half up to at most two decimals by way of text: 3.14159 becomes "3.14" and then
        // 3.14, while a whole number loses its decimals in the text but comes back as a double.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each handle is closed only if it is still open.
        if( posDB.isOpen()  ) { posDB.close(); }
        if( tranDB.isOpen()  ) { tranDB.close(); }

    } //onDestroyed



} //CLASS END
