/*
 * Shows the stock movements of one product between two dates and lets the user print them.
 * onCreate opens two SQLite databases and reads settings. It then loads the product whose id
 * arrives in the "ProductID" extra, sets the range to the first of the current month through
 * today, and calls display_transaction. Each date picker listener replaces its end of the range
 * and calls display_transaction again, which queries t_stock_transaction and binds the rows to the
 * list. Printing and the printer connection run on background threads through
 * print_stock_transaction, whose connection is opened in onCreate and closed on back press and in
 * onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class stock_transaction_detail extends AppCompatActivity {

    ListView itemList;
    TextView fpdt_code,fpdt_name;
    /**
     * Stays empty when the activity starts without extras; every stock query binds it as the
     * product id.
     */
    String selected_pdt_id = "";

    /**
     * posDB holds t_setting and t_product, while tranDB holds t_stock_transaction; onDestroy
     * closes both.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String set_special_password="";
    String this_time_stamp="";
    String device_type;

    //for display on T2
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    String set_sunmi_t2_vice_screen="";

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    /**
     * Kept as zero-padded yyyy-MM-dd text and compared as text against tra_date, so the padding
     * keeps text order the same as date order.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    /**
     * The first triple is the start date and the "2" triple is the end date; months are
     * zero-based, as Calendar and DatePickerDialog use them.
     */
    private int yr,yr2, mon, mon2, dy, dy2;
    private int hr,min,sec;

    //-- print stuff--//
    print_stock_transaction MyPrintStockTransaction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_transaction_detail);

        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        // read settings
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is read. If the table is empty, set_sunmi_t2_vice_screen
        // stays "", so the later "YES" test is false rather than throwing.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_sunmi_t2_vice_screen= cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            set_special_password=cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));

        }
        cursor_setting.close();

        itemList = (ListView) findViewById(R.id.itemList);

        fpdt_code = (TextView) findViewById(R.id.txt_product_code);
        fpdt_name = (TextView) findViewById(R.id.txt_product_name);

        textview_selected_date_start = (TextView) findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) findViewById(R.id.txt_selected_date_end);
        final ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);

        final ImageButton btn_choose_date_start = (ImageButton) findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current start date, and dateListener receives the
                // choice.
                new DatePickerDialog(stock_transaction_detail.this, R.style.datepicker,dateListener, yr, mon, dy).show();
            }
        });

        final ImageButton btn_choose_date_end = (ImageButton) findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(stock_transaction_detail.this,R.style.datepicker, dateListener2, yr2, mon2, dy2).show();
            }
        });



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The id arrives as a string from stock_transaction_tab_content's row click.
            selected_pdt_id = extras.getString("ProductID");

            Log.d("Got Doc No: ", " " + selected_pdt_id);

            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[]{String.valueOf(selected_pdt_id)});
            // The date range is set and the list loaded only when the product row exists;
            // otherwise the list stays empty and the date text views are not filled.
            if (cursor != null && cursor.moveToFirst()) {
                fpdt_code.setText(cursor.getString(cursor.getColumnIndex("pdt_code")));
                fpdt_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));

                // Default range is day 1 of this month through today; for example, on the 15th of
                // month index 2 the range becomes yr-03-01 to yr-03-15.
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon= c.get(Calendar.MONTH);
                dy = 1;

                yr2 = c.get(Calendar.YEAR);
                mon2= c.get(Calendar.MONTH);
                dy2 = c.get(Calendar.DAY_OF_MONTH);

                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // mon is zero-based, so 1 is added; %02d pads single digits, so month index 2 and
                // day 1 give "03" and "01".
                report_selected_date_start = (yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy) );
                report_selected_date_end = (yr2 + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2) );

                display_transaction(report_selected_date_start,report_selected_date_end);

            }
            cursor.close();

        }



        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing runs off the UI thread and reads the date fields at the moment it runs,
                // so it prints the range shown when the button was pressed.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                            MyPrintStockTransaction.print(selected_pdt_id,report_selected_date_start,report_selected_date_end);


                    }
                });
            }
        });


        // Assigned after the print listener is registered; that is fine because the listener only
        // uses it on click, after onCreate has returned.
        MyPrintStockTransaction = new print_stock_transaction(getApplicationContext());

        // The printer connects in the background; an IOException is only logged, so the screen
        // still works without a printer.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyPrintStockTransaction.openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });




        if(set_sunmi_t2_vice_screen.equals("YES")){

        }





    }


    /**
     * Changes only the start date and reloads. There is no check that start is not after end; if
     * it is, the query matches no rows and the list empties.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            yr= year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date_start = (yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy) );

            display_transaction(report_selected_date_start,report_selected_date_end);


        }

    };


    /**
     * Mirror of dateListener for the end date; the start date is kept as it is.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            yr2= year;
            mon2= monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = (yr2 + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2) );
            display_transaction(report_selected_date_start,report_selected_date_end);


        }

    };



    /**
     * Uses the second entry of the display list as the customer screen, and only when there is
     * more than one display; with a single display nothing is created.
     */
    private void initScreens() {
        // init the screen
        screenManager.init(this);
        // get the available screens
        Display[] displays = screenManager.getDisplays();

        // if available, init the second screen.
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if (customerDisplay != null) {

                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Both bounds are inclusive, and rows come back ordered by created_date. The header text views
     * are set from the report_ fields rather than the parameters; every shown caller passes those
     * same fields.
     */
    public void display_transaction(String start_date, String end_date ) {

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Cursor c = tranDB.rawQuery("SELECT * FROM t_stock_transaction " +
                " where tra_product_id = ? " +
                " and tra_date >= ? " +
                " and tra_date <= ? " +
                " order by created_date  "  , new String[]{String.valueOf(selected_pdt_id), String.valueOf(start_date), String.valueOf(end_date)});

        // With no rows the empty list still reaches the adapter below, so the previous result is
        // cleared from view.
        if (null != c && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();

                    map.put("id", c.getString(c
                            .getColumnIndex("tra_id")));
                    map.put("date", c.getString(c
                            .getColumnIndex("created_date")));
                    map.put("desc", c.getString(c
                            .getColumnIndex("tra_description")));
                    map.put("before", c.getString(c
                            .getColumnIndex("tra_balance_before")));
                    map.put("plus", c.getString(c
                            .getColumnIndex("tra_quantity_plus")));
                    map.put("minus", c.getString(c
                            .getColumnIndex("tra_quantity_minus")));
                    map.put("after", c.getString(c
                            .getColumnIndex("tra_balance_after")));

                    mylist.add(map);
                } while (c.moveToNext());
            }

        }
        c.close();




        // Keys and view ids pair up by position: "id" goes to list_tran_id and "after" goes to
        // list_balance_after.
        SimpleAdapter itemListAdapter = new SimpleAdapter(this, mylist,
                R.layout.row_stock_transaction_item, new String[]{"id",
                "date", "desc", "before", "plus", "minus", "after"}, new int[]{
                R.id.list_tran_id, R.id.list_date, R.id.list_desc,
                R.id.list_balance_before, R.id.list_plus, R.id.list_minus,R.id.list_balance_after});


        itemList.setAdapter(itemListAdapter);

    }




    @Override
    public void onBackPressed() {
        try {
            // Closing here and again in onDestroy means closeBT runs twice on a back press.
            MyPrintStockTransaction.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            MyPrintStockTransaction.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The isOpen checks make closing safe when a database is already closed.
        if (posDB.isOpen()){
            posDB.close();
        }
        if (tranDB.isOpen()){
            tranDB.close();
        }
    }



    // Rounding to 2 decimal places
    double roundTwoDecimals(double d) {
        // HALF_UP rounds to at most two decimals and drops trailing zeros, so 3.14159 becomes
        // "3.14" and then 3.14, and 7.0 becomes "7".
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);

        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value by a linear scan; if nothing matches, the
     * selection is left unchanged. The spinner's adapter must be an ArrayAdapter or the cast
     * throws.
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



}
