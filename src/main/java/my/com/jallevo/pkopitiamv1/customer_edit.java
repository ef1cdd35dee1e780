/*
 * Edits the customer details stored on one invoice header row in t_invoice_header of the
 * transaction database. The row id arrives as the "ivh_id" intent extra. onCreate loads the
 * customer name, GST number, delivery address and billing address into edit fields, and shows the
 * clear button only when the row exists. Save writes the four fields back to that row, and clear,
 * after a confirmation dialog, sets them to empty strings. Both paths return RESULT_OK and finish.
 * onDestroy closes both databases.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.Context;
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
import java.util.Calendar;

/**
 * Holds the selected invoice header id, the edit fields, and the calendar fields filled on each
 * save.
 */
public class customer_edit extends AppCompatActivity {

    SQLiteDatabase posDB ;
    SQLiteDatabase tranDB ;

    String this_time_stamp = "" ;

    EditText fcus_code;
    EditText fcus_name;
    EditText fcus_gst_no;
    EditText fcus_address_delivery;
    EditText fcus_address_billing;

    Spinner fcus_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_edit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        fcus_name = (EditText)findViewById(R.id.cus_name);
        fcus_gst_no = (EditText)findViewById(R.id.cus_gst_no);
        fcus_address_delivery = (EditText)findViewById(R.id.cus_address_delivery);
        fcus_address_billing = (EditText)findViewById(R.id.cus_address_billing);

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_customer_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_customer_delete);

        Bundle extras = getIntent().getExtras();
        // Without extras no row is read, selected_ivh_id stays "", and the clear button keeps its
        // layout visibility.
        if(extras !=null)
        {
            selected_ivh_id =extras.getString("ivh_id");
            // The id is bound as a query argument. Only the first matching row's customer columns
            // are loaded.
            Cursor cursor = tranDB.rawQuery("select * from t_invoice_header where ivh_id " +
                    " = ? "  , new String[]{String.valueOf(selected_ivh_id)});
            if (cursor != null) {
                // Hiding the clear button when no header matches keeps clearing available only for
                // an existing row.
                if  (cursor.moveToFirst()) {

                    fcus_name.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
                    fcus_gst_no.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_gst_no")));
                    fcus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_delivery")));
                    fcus_address_billing.setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_billing")));

                    button_delete.setVisibility(View.VISIBLE);

                }else{
                    button_delete.setVisibility(View.GONE);
                }
            }
            cursor.close();
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each save reads the current time into the yr/mon/dy/hr/min/sec fields.
                final Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Builds "yyyy-MM-dd HH:mm:ss " with a trailing space. Calendar.MONTH counts from
                // 0, so mon+1 turns month index 0 into "01". Each part is zero-padded, so hour 9,
                // minute 5 and second 7 give "09:05:07 ".
                this_time_stamp = ""+
                        yr + "-"
                        + String.format("%02d", (mon+1)) + "-"
                        + String.format("%02d", dy) +" "  ;

                this_time_stamp = this_time_stamp+
                        String.format("%02d", hr+0) + ":"
                        + String.format("%02d", min+0) + ":"
                        + String.format("%02d", sec) +" "  ;


                // All values are bound as parameters, so quotes in user text cannot alter the SQL.
                // If no row has this ivh_id, nothing is updated and the activity still returns
                // RESULT_OK.
                tranDB.execSQL("update t_invoice_header   set " +
                        "        ivh_customer_name = ?,"+
                        "      ivh_customer_gst_no = ?,"+
                        "      ivh_customer_address_delivery = ?,"+
                        "      ivh_customer_address_billing = ?"+
                        "  where ivh_id = ?  ;",
                        new Object[]{
                                fcus_name.getText().toString(),
                                fcus_gst_no.getText().toString(),
                                fcus_address_delivery.getText().toString(),
                                fcus_address_billing.getText().toString(),
                                selected_ivh_id});

                // Tells the activity that started this one for a result that the save path
                // completed.
                setResult(RESULT_OK);
                finish();
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clearing needs explicit confirmation. Cancel only dismisses the dialog and the
                // fields stay stored.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(customer_edit.this)
                        .setTitle("Clear")
                        .setMessage("Do you want to clear this customer info for this Document?")
                        .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Writes empty strings rather than NULL, so later reads of these
                                // columns get "" for a cleared invoice.
                                tranDB.execSQL("update t_invoice_header   set " +
                                        "        ivh_customer_name = ''," +
                                        "      ivh_customer_gst_no = ''," +
                                        "      ivh_customer_address_delivery = ''," +
                                        "      ivh_customer_address_billing = ''" +
                                        "  where ivh_id = ?  ;",
                                        new Object[]{selected_ivh_id});


                                dialog.dismiss();

                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // getButton returns null until the dialog is shown, so the button colors can only
                // be applied after show().
                delete_confirmation_DialogBox.show();

                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(customer_edit.this.getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(customer_edit.this.getApplicationContext(), R.color.colorPrimary));

            }

        });
    }

    /**
     * Same half-up, two-decimal rounding by format-and-parse, for example 0.125 becomes 0.13. It
     * throws NumberFormatException if the default locale formats with ','.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Comes from the "ivh_id" extra and selects the row for load, save and clear.
     */
    String selected_ivh_id = "" ;

    /**
     * Selects the first adapter item equal to value by a linear scan and leaves the selection
     * unchanged when none matches. It needs an ArrayAdapter whose items are not null.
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

    /**
     * Calendar parts overwritten by every save click before the timestamp is built.
     */
    private int dy;
    private int mon;
    private int yr;
    private int hr;
    private int min;
    private int sec;

    /**
     * Closes each database only if it is still open, so a handle already closed elsewhere is not
     * closed twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()){
            posDB.close();
        }
        if (tranDB.isOpen()){
            tranDB.close();
        }
    }
}
