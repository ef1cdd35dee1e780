/*
 * Edits the customer details stored on one row of t_table, the row whose tbl_name comes from the
 * launching intent's "table_name" extra. onCreate opens the local database and loads that row into
 * the name, GST number, delivery and billing address fields and the pax spinner. It shows the
 * clear button only when the row exists. Save writes the five fields back to the row, and clear
 * blanks them after a confirmation dialog. Both set RESULT_OK and finish so the caller can reload,
 * and the database handle opened in onCreate is closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class customer_input extends AppCompatActivity {

    /**
     * Opened in onCreate and used by both button handlers, so it must stay open until onDestroy
     * closes it.
     */
    SQLiteDatabase posDB;
    /**
     * Rebuilt on every save as year-month-day hour:minute:second plus a trailing space, with each
     * part after the year zero-padded to two digits.
     */
    String this_time_stamp="";

    EditText fcus_code;
    EditText fcus_name;
    Spinner fcus_no_of_pax;

    Spinner fcus_status;

    EditText fcus_gst_no;

    EditText fcus_address_delivery;
    EditText fcus_address_billing;

    /**
     * Filled from Calendar on each save; mon holds Calendar's zero-based month, so it is printed
     * as mon+1 (March is 2 and prints as 03).
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Key for every read and write on t_table; stays "" when the activity is started without
     * extras.
     */
    String  selected_table_name="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_input);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opens the shared app database in private mode, creating an empty file if none exists
        // yet.
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        fcus_name =  (EditText)findViewById(R.id.cus_name);
        fcus_gst_no=(EditText)findViewById(R.id.cus_gst_no);
        fcus_address_delivery=(EditText)findViewById(R.id.cus_address_delivery);
        fcus_address_billing=(EditText)findViewById(R.id.cus_address_billing);
        fcus_no_of_pax=(Spinner)findViewById(R.id.cus_no_of_pax);

        // Index 0 is an empty entry so a row whose pax was cleared to '' still matches an item;
        // the values 1 to 20 sit at indices 1 to 20.
        ArrayList<String> no_pax_list=new ArrayList<>();
        no_pax_list.add("");
        no_pax_list.add("1");
        no_pax_list.add("2");
        no_pax_list.add("3");
        no_pax_list.add("4");
        no_pax_list.add("5");
        no_pax_list.add("6");
        no_pax_list.add("7");
        no_pax_list.add("8");
        no_pax_list.add("9");
        no_pax_list.add("10");
        no_pax_list.add("11");
        no_pax_list.add("12");
        no_pax_list.add("13");
        no_pax_list.add("14");
        no_pax_list.add("15");
        no_pax_list.add("16");
        no_pax_list.add("17");
        no_pax_list.add("18");
        no_pax_list.add("19");
        no_pax_list.add("20");

        // Must stay an ArrayAdapter because SelectSpinnerItemByValue casts the spinner's adapter
        // to that type.
        ArrayAdapter no_pax_list_Adapter=new ArrayAdapter<>(this,R.layout.spinner_default,no_pax_list);
        fcus_no_of_pax.setAdapter(no_pax_list_Adapter);


        ImageButton button_save =(ImageButton)findViewById(R.id.btn_customer_save);
        ImageButton button_delete=(ImageButton)findViewById(R.id.btn_customer_delete);

        // With no extras the form stays blank and the clear button keeps the visibility set in the
        // layout.
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            selected_table_name = extras.getString("table_name");

            // Exact match on the table name; only the first matching row fills the form.
            Cursor cursor_i = posDB.rawQuery("select * from t_table where tbl_name = ? ", new String[]{String.valueOf(selected_table_name)});
            if (cursor_i!=null && cursor_i.moveToFirst()) {
                fcus_name.setText(cursor_i.getString(cursor_i.getColumnIndex("tbl_customer_name")) );
                fcus_gst_no.setText(cursor_i.getString(cursor_i.getColumnIndex("tbl_customer_gst_no")) );
                fcus_address_delivery.setText(cursor_i.getString(cursor_i.getColumnIndex("tbl_customer_address_delivery")) );
                fcus_address_billing.setText(cursor_i.getString(cursor_i.getColumnIndex("tbl_customer_address_billing")) );
                fcus_address_billing.setText(cursor_i.getString(cursor_i.getColumnIndex("tbl_customer_address_billing")) );

                // Selects the stored pax text; a value outside "" to "20" matches nothing and
                // leaves the spinner at its default first entry.
                SelectSpinnerItemByValue(fcus_no_of_pax, cursor_i.getString(cursor_i.getColumnIndex("tbl_no_of_pax")) );

                button_delete.setVisibility(View.VISIBLE);
            } else {
                // No row for this name means there is nothing to clear; a later save then updates
                // zero rows, since the statement never inserts.
                button_delete.setVisibility(View.GONE);
            }
            cursor_i.close();
        }




        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance();
                yr=c.get(c.YEAR);
                mon=c.get(c.MONTH);
                dy=c.get(c.DAY_OF_MONTH);
                hr=c.get(c.HOUR_OF_DAY);
                min=c.get(c.MINUTE);
                sec=c.get(c.SECOND);
                this_time_stamp=""+yr+ '-'+String.format("%02d",(mon+1))+'-'+String.format("%02d",(dy))+' '+String.format("%02d",hr+0)+":"+String.format("%02d",min+0)+":"+String.format("%02d",sec)+" ";

                // Values bind to the placeholders in order. Pax is stored as the spinner's text,
                // so the empty first entry stores ''. Every row with this tbl_name is updated.
                posDB.execSQL(  "update t_table" +
                                "   set        " +
                                "tbl_no_of_pax = ?," +
                                "       tbl_customer_name = ?," +
                                "      tbl_customer_gst_no = ?," +
                                "      tbl_customer_address_delivery = ?," +
                                "      tbl_customer_address_billing = ? " +
                                " where tbl_name = ? " +
                                " ;",
                        new Object[]{
                                fcus_no_of_pax.getSelectedItem().toString(),
                                fcus_name.getText().toString(),
                                fcus_gst_no.getText().toString(),
                                fcus_address_delivery.getText().toString(),
                                fcus_address_billing.getText().toString(),
                                String.valueOf(selected_table_name)});
                // RESULT_OK tells the calling activity that the table's customer data may have
                // changed.
                setResult(RESULT_OK);
                finish();
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog delete_confirmation_DialogBox;
                // Only the positive button changes data; the dialog is built first so its buttons
                // can be recoloured after show.
                delete_confirmation_DialogBox = new AlertDialog.Builder(customer_input.this)
                        .setTitle("Clear")
                        .setMessage("Do you want to clear this info for this table?")
                        .setPositiveButton("Clear", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Blanks the same five columns that save writes, using '' rather
                                // than NULL so the pax value matches the spinner's empty entry on
                                // the next load.
                                posDB.execSQL(  "update t_table" +
                                        "   set        " +
                                        "tbl_no_of_pax = '',"+
                                        "      tbl_customer_name = '',"+
                                        "      tbl_customer_gst_no = '',"+
                                        "      tbl_customer_address_delivery = '',"+
                                        "      tbl_customer_address_billing = '' " +
                                        " where tbl_name = ? " +
                                        " ;",
                                        new Object[]{String.valueOf(selected_table_name)});

                                dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();


                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel only closes the dialog and leaves the activity open with
                                // its fields unchanged.
                                dialog.dismiss();

                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();

                // getButton returns the buttons only once the dialog is shown, so the recolouring
                // has to come after show().
                delete_confirmation_DialogBox.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));




            }
        });

    }

    /**
     * Formats to at most two decimals with halves rounded up, then parses the text back to a
     * double; 3.14159 gives "3.14" and 0.125 gives "0.13".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Scans the adapter from index 0 and selects the first item equal to value, then stops. When
     * nothing matches, including a null value, the selection is left as it was.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checked so a handle that is already closed is not closed a second time.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }


}
