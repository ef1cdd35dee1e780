/*
 * Edits one row of the t_payment_mode table in the local SQLite database pkopitiam_db, opened in
 * onCreate and closed in onDestroy. onCreate loads the row named by the "PayID" extra into the
 * code and name fields. Save checks both fields and the uniqueness of the code, then inserts or
 * updates the row with a text timestamp. Delete asks for confirmation, removes the row and adds a
 * 'PAYMENT_MODE' row to t_sync_delete. selected_pay_id is the state shared by these handlers:
 * empty means a new record, otherwise the id of the loaded row.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class form_payment_mode extends AppCompatActivity {

    /**
     * Filled from Calendar on each save or delete; mon keeps Calendar's zero-based month, so the
     * timestamp code adds 1 to it.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Built as year-MM-dd HH:mm:ss with a trailing space; the same value goes into created_date
     * and modified_date on insert.
     */
    String this_time_stamp = "";

    SQLiteDatabase posDB;

    /**
     * Stays "" when no extra is given or when no row matches the given id, and then save inserts
     * instead of updating.
     */
    String selected_pay_id = "";
    /**
     * Code as loaded from the database, not as edited, so the delete log records the code the row
     * had when the screen opened.
     */
    String selected_pay_code = "";

    EditText fpay_code, fpay_name;


    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    String set_sunmi_t2_vice_screen = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_payment_mode);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        // Only the first row of t_setting is read; with no rows the flag stays "" and no second
        // screen is used.
        final Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        fpay_code = findViewById(R.id.pay_code);
        fpay_name = findViewById(R.id.pay_name);

        ImageButton button_save = findViewById(R.id.btn_pay_save);
        ImageButton button_delete = findViewById(R.id.btn_pay_delete);

        // Without extras the form is for a new entry, and this block, which sets the delete
        // button's visibility, is skipped.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_pay_id = extras.getString("PayID");
            Log.d("Got item id", " " + selected_pay_id);

            Cursor PaymentDetailCursor      = posDB.rawQuery("select * from t_payment_mode where pym_id = ? ", new String[]{String.valueOf(selected_pay_id)});
            // A matching row switches the form to edit mode and shows the delete button. An
            // unknown id hides it and clears the id, so the form falls back to insert.
            if (PaymentDetailCursor != null && PaymentDetailCursor.moveToFirst()) {
                selected_pay_code = PaymentDetailCursor.getString(    PaymentDetailCursor.getColumnIndex("pym_code"));
                fpay_code.setText(PaymentDetailCursor.getString(    PaymentDetailCursor.getColumnIndex("pym_code")));
                fpay_name.setText(PaymentDetailCursor.getString(    PaymentDetailCursor.getColumnIndex("pym_name")));
                button_delete.setVisibility(View.VISIBLE);
            }else{
                button_delete.setVisibility(View.GONE);
                selected_pay_id = "";
            }
            PaymentDetailCursor.close();

        }




        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so several toasts can appear together;
                // the write happens only when none failed.
                boolean entry_error = false;

                if (String.valueOf(fpay_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty",     Toast.LENGTH_SHORT).show();
                }
                if (String.valueOf(fpay_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty",    Toast.LENGTH_SHORT).show();
                }
                // For a new record any row with the same code is a clash. For an edit the query
                // skips the row's own id, so saving id 5 with its unchanged code "CASH" passes
                // unless another row also uses "CASH".
                if (selected_pay_id.equals("")) {
                    Cursor duplicateCursor = posDB.rawQuery("select * from t_payment_mode   " +
                            " where pym_code = ? ", new String[]{fpay_code.getText().toString()});
                    if (duplicateCursor != null && duplicateCursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpay_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    duplicateCursor.close();
                } else {
                    Cursor duplicateCursor = posDB.rawQuery("select * from t_payment_mode   " +
                            " where pym_code = ?  " +
                            " and not pym_id = ?    ", new String[]{fpay_code.getText().toString(), selected_pay_id});
                    if (duplicateCursor != null && duplicateCursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpay_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    duplicateCursor.close();
                }


                if (!entry_error) {
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    // Example: Calendar.MONTH 0 gives "01" and hour 7 gives "07", since each part
                    // is padded to two digits.
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                    // Insert stamps both dates; update below changes only modified_date, so
                    // created_date keeps its first value.
                    if (selected_pay_id.equals("")) {
                        posDB.execSQL("insert into t_payment_mode ( " +
                                "  pym_code ," +
                                "   pym_name ," +
                                "   created_date, " + "   modified_date " +
                                "   ) values ( " +
                                "  ?," +
                                "   ?," +
                                "   ?, " + "  ? " + " );",
                                new Object[]{fpay_code.getText().toString(), fpay_name.getText().toString(), this_time_stamp, this_time_stamp});
                    } else {
                        posDB.execSQL("update t_payment_mode set " +
                                "pym_code = ?, " +
                                "      pym_name = ?, " +
                                "     modified_date = ? " +
                                " where pym_id = ? " +
                                " ;",
                                new Object[]{fpay_code.getText().toString(), fpay_name.getText().toString(), this_time_stamp, selected_pay_id});
                    }
                    // Reached only when all checks pass; on an error the screen stays open with
                    // the typed values.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_payment_mode.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {


                                // Deletes by id; the t_sync_delete row written next stores the
                                // code, since the id of a deleted row can no longer be looked up.
                                posDB.execSQL("delete from  t_payment_mode where pym_id = ? " +        " ;",
                                        new Object[]{String.valueOf(selected_pay_id)});
                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";



                                // del_code2 is written as an empty string because a payment mode
                                // is keyed by one code; both dates get the same delete-time stamp.
                                posDB.execSQL("insert into t_sync_delete ( " +
                                        "  del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date, " + "   modified_date " +
                                        "   ) values ( " +
                                        "  'PAYMENT_MODE'," +
                                        "   ?," +
                                        "   '', " +
                                        "   ?, " + "  ? " + " );",
                                        new Object[]{String.valueOf(selected_pay_code), this_time_stamp, this_time_stamp});

                                // The dialog is dismissed before finish() so it is not left
                                // attached to the closing activity.
                                dialog.dismiss();
                                finish();
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                        .create();


                // The dialog's buttons are only available once it is shown, so the colours are set
                // after show().
                delete_confirmation_DialogBox.show();
                delete_confirmation_DialogBox
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox
                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });


        // Compared exactly with "YES"; any other value, including "" from an empty t_setting,
        // leaves customerDisplay null.
        if (set_sunmi_t2_vice_screen.equals("YES")) {
            initScreens();
        }


    }


    /**
     * Uses the second display returned by ScreenManager when there is more than one, shows the
     * customer display on it and starts its blank video screen; with one display nothing is
     * created.
     */
    private void initScreens() {
        screenManager.init(this);

        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if (customerDisplay != null) {
                customerDisplay.show();

                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Rounds by formatting with at most two decimals using HALF_UP and parsing the text back. For
     * example 3.14159 becomes "3.14" and then 3.14, and 2.0 becomes "2" and then 2.0.
     */
    double roundTwoDecimals(double d) {

        DecimalFormat twoDForm = new DecimalFormat("#.##");

        twoDForm.setRoundingMode(RoundingMode.HALF_UP);

        return Double.valueOf(twoDForm.format(d));

    }

    /**
     * Walks the spinner's ArrayAdapter in order and selects the first item equal to value, then
     * stops. If no item matches, the current selection is left unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Closes the database opened in onCreate and, if a customer display was created, releases its
     * media player before hiding it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }

        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }
    }


}
