/*
 * Shows the stored closing record for one batch and lets the user print it. onCreate reads the
 * batch number from the launching intent and looks it up in t_closing in the transaction database.
 * It copies the first matching row into the on-screen text views, and on a background thread it
 * opens the printer connection held by MyPrintClosing. The print button later hands the same batch
 * number to that object on another background runnable. onDestroy closes both databases and the
 * printer connection.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Screen for one closing batch. Its state is the two database handles, the text views it fills,
 * the selected batch and closing ids, and the shared print_closing instance.
 */
public class closing_transaction_detail extends AppCompatActivity  {

    /**
     * Opened and closed with the activity, but the queries in this class read only tranDB.
     */
    SQLiteDatabase posDB ;
    SQLiteDatabase tranDB ;

    String this_time_stamp = "" ;

    TextView fcls_batch_no;
    TextView fcls_created_date;

    TextView fcls_initial_cash;

    /**
     * The cent and note views below each show the cls_money_* column of the same name, formatted
     * to two decimals.
     */
    TextView fcls_money_cents_1;
    TextView fcls_money_cents_5;
    TextView fcls_money_cents_10;
    TextView fcls_money_cents_20;
    TextView fcls_money_cents_50;
    TextView fcls_money_notes_1;
    TextView fcls_money_notes_5;
    TextView fcls_money_notes_10;
    TextView fcls_money_notes_20;
    TextView fcls_money_notes_50;
    TextView fcls_money_notes_100;

    TextView fcls_closing_cash;

    TextView fcls_total_sales;
    TextView fcls_total_sales_cash;
    TextView fcls_total_sales_non_cash;

    TextView fcls_total_different;


    ListView itemList ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.closing_transaction_detail);

        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        itemList = (ListView)findViewById(R.id.itemList);

        fcls_batch_no = (TextView)findViewById(R.id.txt_batch_no);
        fcls_created_date = (TextView)findViewById(R.id.txt_created_date);

        fcls_initial_cash = (TextView)findViewById(R.id.txt_initial_cash);

        fcls_money_cents_1 = (TextView)findViewById(R.id.txt_cents_1);
        fcls_money_cents_5 = (TextView)findViewById(R.id.txt_cents_5);
        fcls_money_cents_10 = (TextView)findViewById(R.id.txt_cents_10);
        fcls_money_cents_20 = (TextView)findViewById(R.id.txt_cents_20);
        fcls_money_cents_50 = (TextView)findViewById(R.id.txt_cents_50);

        fcls_money_notes_1 = (TextView)findViewById(R.id.txt_notes_1);
        fcls_money_notes_5 = (TextView)findViewById(R.id.txt_notes_5);
        fcls_money_notes_10 = (TextView)findViewById(R.id.txt_notes_10);
        fcls_money_notes_20 = (TextView)findViewById(R.id.txt_notes_20);
        fcls_money_notes_50 = (TextView)findViewById(R.id.txt_notes_50);
        fcls_money_notes_100 = (TextView)findViewById(R.id.txt_notes_100);

        fcls_closing_cash = (TextView)findViewById(R.id.txt_closing_cash);

        fcls_total_sales = (TextView)findViewById(R.id.txt_sales);
        fcls_total_sales_cash = (TextView)findViewById(R.id.txt_sales_cash);
        fcls_total_sales_non_cash = (TextView)findViewById(R.id.txt_sales_non_cash);

        fcls_total_different = (TextView)findViewById(R.id.txt_different);

        ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);


        // Without extras no query runs, so every view keeps its layout text and selected_batch_no
        // stays "".
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // getString gives null when the key is absent, and String.valueOf on that null String
            // turns it into the text "null", which is then used as the query value.
            selected_batch_no =extras.getString("batch_no");
            Log.d("Got Doc No: ", " " + selected_batch_no);

            // The batch number is passed as a bound argument, not spliced into the SQL. If several
            // rows share a batch, only the first is read.
            Cursor cursor = tranDB.rawQuery("select * from t_closing where cls_batch = ? "  , new String[]{String.valueOf(selected_batch_no)});
            if (cursor != null) {
                // With no matching row the views are left untouched and selected_cls_id stays "".
                if  (cursor.moveToFirst()) {
                    selected_cls_id = cursor.getString(cursor.getColumnIndex("cls_id"));

                    fcls_created_date = (TextView) findViewById(R.id.txt_created_date);

                    fcls_initial_cash = (TextView) findViewById(R.id.txt_initial_cash);

                    fcls_money_cents_1 = (TextView) findViewById(R.id.txt_cents_1);
                    fcls_money_cents_5 = (TextView) findViewById(R.id.txt_cents_5);
                    fcls_money_cents_10 = (TextView) findViewById(R.id.txt_cents_10);
                    fcls_money_cents_20 = (TextView) findViewById(R.id.txt_cents_20);
                    fcls_money_cents_50 = (TextView) findViewById(R.id.txt_cents_50);

                    fcls_money_notes_1 = (TextView) findViewById(R.id.txt_notes_1);
                    fcls_money_notes_5 = (TextView) findViewById(R.id.txt_notes_5);
                    fcls_money_notes_10 = (TextView) findViewById(R.id.txt_notes_10);
                    fcls_money_notes_20 = (TextView) findViewById(R.id.txt_notes_20);
                    fcls_money_notes_50 = (TextView) findViewById(R.id.txt_notes_50);
                    fcls_money_notes_100 = (TextView) findViewById(R.id.txt_notes_100);

                    fcls_closing_cash = (TextView) findViewById(R.id.txt_closing_cash);

                    fcls_total_sales = (TextView) findViewById(R.id.txt_sales);
                    fcls_total_different = (TextView) findViewById(R.id.txt_different);

                    fcls_total_sales_cash = (TextView) findViewById(R.id.txt_sales_cash);
                    fcls_total_sales_non_cash = (TextView) findViewById(R.id.txt_sales_non_cash);



                    fcls_batch_no.setText(selected_batch_no);
                    fcls_created_date.setText(cursor.getString(cursor.getColumnIndex("created_date")));

                    // %.2f formats with the default locale, so 12.5 shows as "12.50", or as
                    // "12,50" on a locale that uses a decimal comma.
                    fcls_money_cents_1.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_cents_1"))));
                    fcls_money_cents_5.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_cents_5"))));
                    fcls_money_cents_10.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_cents_10"))));
                    fcls_money_cents_20.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_cents_20"))));
                    fcls_money_cents_50.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_cents_50"))));
                    fcls_money_notes_1.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_notes_1"))));
                    fcls_money_notes_5.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_notes_5"))));
                    fcls_money_notes_10.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_notes_10"))));
                    fcls_money_notes_20.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_notes_20"))));
                    fcls_money_notes_50.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_notes_50"))));
                    fcls_money_notes_100.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_money_notes_100"))));

                    // Shown as the stored text with no two-decimal formatting, unlike the other
                    // amounts.
                    fcls_initial_cash.setText(cursor.getString(cursor.getColumnIndex("cls_initial_cash")));
                    fcls_closing_cash.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_closing_cash"))));
                    fcls_total_sales.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_total_sales"))));

                    fcls_total_sales_cash.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_total_sales_cash"))));
                    fcls_total_sales_non_cash.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_total_sales_non_cash"))));

                    fcls_total_different.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("cls_total_different"))));

                }
            }
            cursor.close();
        }


        // The print runs off the UI thread. AsyncTask.execute queues runnables on the default
        // serial executor, so a print queued after the openBT runnable waits until that runnable
        // finishes.
        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View argo) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // MyPrintClosing is assigned later in onCreate, but clicks are only
                        // delivered after onCreate returns, so the field is set by the time this
                        // runs.
                        MyPrintClosing.print(selected_batch_no);
                    }
                });
            }
        });

        // Must be assigned before the connect runnable below is queued, because that runnable
        // reads this field.
        MyPrintClosing = new print_closing(getApplicationContext());

        // Connect to the printer in the background
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // A failed connection is only logged. The activity stays usable and a later
                    // print call must cope with the unopened connection.
                    MyPrintClosing.openBT();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });




    }

    /**
     * Shared between the UI thread, which creates and closes it, and the background runnables that
     * open it and print with it.
     */
    print_closing MyPrintClosing;

    @Override
    public void onBackPressed() {
        // Ends the activity directly, so onDestroy releases the databases and the printer.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isOpen checks avoid closing a handle twice.
        if (posDB.isOpen()){
            posDB.close();
        }

        if (tranDB.isOpen()){
            tranDB.close();
        }

        try
        {
            // Any exception from closing the printer is swallowed so that teardown always
            // finishes.
            MyPrintClosing.closeBT();
        }
        catch(Exception ex){}
    }

    /**
     * Rounds half-up to at most two decimals by formatting with "#.##" and parsing the text back.
     * For example, 0.125 becomes "0.13" and then 0.13, and 3.1 stays 3.1. Double.valueOf accepts
     * only '.', so a default locale that formats with ',' makes this throw NumberFormatException.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Set from the query row. Stays "" when the batch has no row.
     */
    String selected_cls_id = "" ;
    /**
     * Set from the intent extra and read again by the print click handler.
     */
    String selected_batch_no = "" ;

    /**
     * Selects the first adapter item equal to value by a linear scan, and leaves the selection
     * unchanged if none matches. The spinner's adapter must be an ArrayAdapter or the cast throws,
     * and a null item throws when equals is called on it.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter myAdap = (ArrayAdapter) spnr.getAdapter();
        for (int i = 0; i < myAdap.getCount(); i++) {
            if (myAdap.getItem(i).equals(value)) {
                spnr.setSelection(i);
                break;
            }
        }
    }
}
