/*
 * Provides a form for creating, editing and deleting a drink record in the local SQLite table
 * t_drink. On start it opens the database and fills the status spinner. If a DrinkID extra names
 * an existing row, it loads that row into the form and shows the assign and delete buttons; if the
 * row is not found, it hides them. Save validates the fields, rejects duplicate codes, then
 * inserts or updates with a timestamp and closes. Delete asks for confirmation, removes the row,
 * records it in t_sync_delete and closes. selected_drink_id is shared by all handlers: an empty
 * value means a new record.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.Calendar;

public class form_drink extends AppCompatActivity {

    EditText fdrk_code;
    EditText fdrk_name;
    EditText fdrk_uom;
    EditText fdrk_price;
    EditText fdrk_cost;
    Spinner fdrk_gst_code;
    Spinner fdrk_status;

    /**
     * Opened in onCreate and closed in onDestroy, so each handler relies on it staying open while
     * the activity lives.
     */
    SQLiteDatabase posDB;

    /**
     * Written by both the save and delete handlers just before they build this_time_stamp, which
     * then stamps the rows written.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "" ;

    /**
     * Empty means the form is creating a new drink; otherwise it holds the drk_id being edited and
     * selects the update and delete paths.
     */
    String selected_drink_id = "" ;
    /**
     * Holds the code as loaded from the database, not the edited text, so the delete log records
     * the stored code even if the user changed the field.
     */
    String selected_drink_code = "" ;

    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    String set_sunmi_t2_vice_screen = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_drink);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Returns the existing database of this name if present, otherwise creates it, private to
        // the app.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        fdrk_code = (EditText) findViewById(R.id.drk_code);
        fdrk_name = (EditText) findViewById(R.id.drk_name);
        fdrk_price = (EditText) findViewById(R.id.drk_price);
        fdrk_uom = (EditText) findViewById(R.id.drk_uom);
        fdrk_cost = (EditText) findViewById(R.id.drk_cost);
        fdrk_status = (Spinner) findViewById(R.id.drk_status);

        // These strings must match the stored drk_status values exactly, or
        // SelectSpinnerItemByValue finds no match and leaves the default selection.
        ArrayList<String> status_list = new ArrayList<String>() ;
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fdrk_status.setAdapter(status_list_Adapter);

        ImageButton button_assign = (ImageButton) findViewById(R.id.btn_drink_assign);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_drink_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_drink_delete);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_drink_id = extras.getString("DrinkID");

            Log.d("Got item id", " " + selected_drink_id);

            Cursor cursor = posDB.rawQuery("select * from t_drink where drk_id = ? ", new String[]{String.valueOf(selected_drink_id)});
            if (cursor != null && cursor.moveToFirst()) {

                // Kept apart from the field so a later delete logs the saved code.
                selected_drink_code = cursor.getString(cursor.getColumnIndex("drk_code"));
                // fill the form from the stored record
                fdrk_code.setText(cursor.getString(cursor.getColumnIndex("drk_code")));
                fdrk_name.setText(cursor.getString(cursor.getColumnIndex("drk_name")));
                fdrk_cost.setText(cursor.getString(cursor.getColumnIndex("drk_cost")));
                fdrk_price.setText(cursor.getString(cursor.getColumnIndex("drk_price")));
                fdrk_uom.setText(cursor.getString(cursor.getColumnIndex("drk_uom")));

                // Shows the assign and delete buttons only for a record that actually exists.
                SelectSpinnerItemByValue(fdrk_status, cursor.getString(cursor.getColumnIndex("drk_status")));
                button_assign.setVisibility(View.VISIBLE);
                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_assign.setVisibility(View.GONE);
                button_delete.setVisibility(View.GONE);
                // Reset to empty so a save inserts a new row instead of updating an id that has no
                // row.
                selected_drink_id = "";
            }
            cursor.close();
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every check runs even after one fails, so the user can get several toasts at
                // once, and nothing is written unless all pass.
                boolean entry_error = false ;

                if (String.valueOf(fdrk_code.getText().toString()).equals("")) {
                    entry_error = true ;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if (String.valueOf(fdrk_name.getText().toString()).equals("")) {
                    entry_error = true ;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }
                // For a new record, any row with the same code is a duplicate.
                if (selected_drink_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_drink    where drk_code = ? ", new String[]{fdrk_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true ;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for "+fdrk_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                } else {
                    // When editing, the record's own row is excluded, so saving without changing
                    // the code is not flagged, while taking another drink's code is.
                    Cursor cursor = posDB.rawQuery("select * from t_drink    where drk_code = ?   and not drk_id = ?    ", new String[]{fdrk_code.getText().toString(), selected_drink_id});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true ;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for "+fdrk_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }

                if (!entry_error){

                    // Builds a text stamp of the form yyyy-MM-dd HH:mm:ss followed by a trailing
                    // space. Calendar.MONTH is zero-based, so a value of 2 is written as "03".
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" +  String.format( "%02d", mon+1 )  +"-"+  String.format( "%02d", dy )  +" ";
                    this_time_stamp = this_time_stamp+ String.format( "%02d", hr +(0) )  + ":" +  String.format( "%02d", min +(0) ) + ":" + String.format( "%02d", sec ) + " ";

                    // An empty price field is stored as "0" rather than an empty string; any other
                    // text is stored as typed, without checking that it is numeric.
                    String entry_price ;
                    if (fdrk_price.getText().toString().equals("")) {
                        entry_price ="0";
                    } else {
                        entry_price = String.valueOf(fdrk_price.getText().toString());
                    }


                    String entry_cost ;
                    if (fdrk_cost.getText().toString().equals("")) {
                        entry_cost ="0";
                    } else {
                        entry_cost = String.valueOf(fdrk_cost.getText().toString());
                    }

                    // An insert gives created_date and modified_date the same stamp, while an
                    // update changes only modified_date.
                    if (selected_drink_id.equals("")) {
                        posDB.execSQL("insert into t_drink (" +
                                "   drk_code ," +
                                "   drk_name ," +
                                "   drk_price," +
                                "    drk_cost," +
                                "    drk_uom ," +
                                "    drk_status," +
                                "    created_date," +
                                "    modified_date" +
                                "    " +
                                ") values (  ?,   ?,   ?,  ?,  ?,  ?,  ?,  ?  );",
                                new Object[]{
                                        fdrk_code.getText().toString(),
                                        fdrk_name.getText().toString(),
                                        entry_price,
                                        entry_cost,
                                        fdrk_uom.getText().toString(),
                                        fdrk_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        this_time_stamp});
                    }
                    else {
                        // The update lists drk_uom before drk_cost, unlike the insert, and the
                        // argument array follows the same order, so the two must be changed
                        // together.
                        posDB.execSQL("update t_drink set " +
                                "drk_code = ?,      " +
                                " drk_name = ?,     " +
                                " drk_price = ?,     " +
                                " drk_uom = ?,     " +
                                " drk_cost = ?,     " +
                                " drk_status = ?,      " +
                                " modified_date = ? " +
                                " where drk_id = ?  ;",
                                new Object[]{
                                        fdrk_code.getText().toString(),
                                        fdrk_name.getText().toString(),
                                        entry_price,
                                        fdrk_uom.getText().toString(),
                                        entry_cost,
                                        fdrk_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        selected_drink_id});
                    }
                    // The form closes only after a successful write. On a validation error it
                    // stays open with the user's input intact.
                    finish();
                }

            }
        });

        button_assign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the current id under the key drk_id, which differs from the DrinkID key
                // this screen reads.
                Intent act_open_entry = new Intent(v.getContext(), assign_drink_product.class);
                act_open_entry.putExtra("drk_id",selected_drink_id.toString());
                startActivity(act_open_entry);
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Deletion happens only if the user confirms with the positive button. Cancel just
                // closes the dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_drink.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is removed first, then a t_sync_delete entry records
                                // module DRINK with the stored code and an empty second code.
                                posDB.execSQL("delete from  t_drink where drk_id = ?  ;", new Object[]{selected_drink_id});

                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                                // Same stamp format as in save, built again here because the
                                // dialog can be confirmed at any later time.
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + (0)) + ":" + String.format("%02d", min + (0)) + ":" + String.format("%02d", sec) + " ";

                                posDB.execSQL("insert into t_sync_delete (" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "    modified_date" +
                                        "    ) values (  'DRINK',   ?,   '',   ?,  ?  );",
                                        new Object[]{
                                                selected_drink_code,
                                                this_time_stamp,
                                                this_time_stamp});


                                dialog.dismiss();

                                // Closes the form, because the record it showed no longer exists.
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();
                // The dialog's buttons are taken after show(), since AlertDialog creates them only
                // once it is displayed.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });

        if (set_sunmi_t2_vice_screen.equals("YES")) {
        }

    }

    /**
     * Sets up the screen manager for this activity. When more than one display is reported, it
     * builds a CustomerDisplay on the second display, shows it and starts its blank-with-video
     * content.
     */
    private void initScreens() {
        screenManager.init(this);

        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if(customerDisplay!=null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }


    /**
     * Formats the value with at most two decimals using half-up rounding, then parses the text
     * back into a double. For example, 3.14159 becomes "3.14" and then 3.14, and 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Searches the adapter linearly and selects the first item equal to the value. The match is
     * exact and case-sensitive, and if nothing matches the current selection is left unchanged.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
