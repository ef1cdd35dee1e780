/*
 * Provides an add, edit and delete form for one tax-code row of t_gst in the local SQLite database
 * pkopitiam_db. onCreate opens the database, reads the second-screen flag from t_setting and, when
 * a "GstID" extra arrives, loads that row into the three inputs and shows the delete and
 * apply-to-all buttons. Save checks the code and name, rejects a duplicate code, then inserts or
 * updates and closes the form. Delete removes the row and records it in t_sync_delete, and
 * apply-to-all writes the code into every t_product row. An empty selected_gst_id marks a new
 * entry, and the database stays open until onDestroy.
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
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class form_gst  extends AppCompatActivity {

    /**
     * These inputs are filled from the loaded row when editing. The save handler reads them again
     * on every click, so it always uses the current text.
     */
    EditText fgst_code;
    EditText fgst_name;
    EditText fgst_percentage;

    /**
     * The save and delete handlers both overwrite these shared fields just before building
     * this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";
    /**
     * An empty selected_gst_id means a new tax code; otherwise it is the "GstID" extra.
     * selected_gst_code keeps the code as loaded, so delete and apply-to-all use the stored code
     * even if the code field was edited and not saved.
     */
    String selected_gst_id = "";
    String selected_gst_code = "";

    /**
     * Opened in onCreate and used by every handler; it is closed only in onDestroy.
     */
    SQLiteDatabase posDB;

    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Stays null unless initScreens finds a second display, which onDestroy relies on before
     * releasing it.
     */
    private CustomerDisplay customerDisplay = null;

   // !!!!!!! for Sunmi T2 dual screen !!!!!!!!!
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_gst);

        // this code is to prevent screen go to sleep, put underneath  setContentView
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The database must be open before the settings and tax-code queries below, and before any
        // button handler runs.
        posDB = openOrCreateDatabase  ("pkopitiam_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read. If the table is empty, the flag stays empty and
        // the second screen is never started.
        Cursor setting_c = posDB.rawQuery("select * from t_setting ",null);
        if (setting_c  != null  && setting_c.moveToFirst()) {

            set_sunmi_t2_vice_screen = setting_c.getString(setting_c.getColumnIndex("set_sunmi_t2_vice_screen"));

        }
        setting_c.close();

        fgst_code = (EditText)findViewById(R.id.gst_code);
        fgst_name = (EditText)findViewById(R.id.gst_name);
        fgst_percentage = (EditText)findViewById(R.id.gst_percentage);

        ImageButton btn_gst_save = (ImageButton)findViewById(R.id.btn_gst_save);
        ImageButton btn_gst_delete = (ImageButton)findViewById(R.id.btn_gst_delete);
        Button btn_set_to_all = (Button)findViewById(R.id.btn_set_to_all);

        // Without extras the form starts as a new entry and the button visibility set below is
        // skipped.
        Bundle data_from_prev_activity = getIntent().getExtras();
        if (data_from_prev_activity != null) {
            selected_gst_id = data_from_prev_activity.getString("GstID");
            Log.d("Got item id", " " + selected_gst_id);

            // The id is bound as a query argument. If no row matches, the delete and apply-to-all
            // buttons are hidden, but selected_gst_id keeps the passed value, so a later save
            // takes the update path.
            Cursor c_this_gst = posDB.rawQuery("select * from t_gst where gst_id = ? ", new String[]{String.valueOf(selected_gst_id)});
            if (c_this_gst  != null  && c_this_gst.moveToFirst()) {

                selected_gst_code = c_this_gst.getString(c_this_gst.getColumnIndex("gst_code"));

                fgst_code.setText(c_this_gst.getString(c_this_gst.getColumnIndex("gst_code")));
                fgst_name.setText(c_this_gst.getString(c_this_gst.getColumnIndex("gst_name")));

                fgst_percentage.setText(c_this_gst.getString(c_this_gst.getColumnIndex("gst_percentage")));

                btn_gst_delete.setVisibility(View.VISIBLE);
                btn_set_to_all.setVisibility(View.VISIBLE);
                

            } else {

                btn_gst_delete.setVisibility(View.GONE);
                btn_set_to_all.setVisibility(View.GONE);
            }
            c_this_gst.close();

        }

        btn_gst_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {



                // Every check runs before the result is used, so an empty code and an empty name
                // each show their own toast in one click.
                boolean entry_error = false;

                if (String.valueOf(fgst_code.getText().toString()).equals("")){
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fgst_name.getText().toString()).equals("")){
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }


                // For a new entry, any row with the same code is a duplicate. For an edit, the
                // current row is excluded by gst_id, so saving an unchanged code is not flagged.
                if (selected_gst_id.equals("")) {

                    Cursor c_gst_entry = posDB.rawQuery("select * from t_gst    " +
                            "where gst_code = ? ", new String[]{fgst_code.getText().toString()});

                    if (c_gst_entry   != null  && c_gst_entry.moveToFirst()) {

                        entry_error = true ;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fgst_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();

                    }
                    c_gst_entry.close();

                } else {

                    Cursor c_gst_entry = posDB.rawQuery("select * from t_gst    " +
                            "where gst_code = ?   " +
                            "and not gst_id = ?    ", new String[]{fgst_code.getText().toString(), selected_gst_id});

                    if (c_gst_entry   != null  && c_gst_entry.moveToFirst()) {

                        entry_error = true ;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fgst_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();

                    }
                    c_gst_entry.close();

                }

                if (!entry_error) {

                    // Builds a "yyyy-MM-dd HH:mm:ss " text stamp with a trailing space.
                    // Calendar.MONTH counts from 0, hence mon+1, and each part is zero-padded, so
                    // hour 9, minute 5 and second 7 become 09:05:07.
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);

                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp =  yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " " ;
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " " ;

                    String entry_percentage = "";
                    // A blank percentage is stored as "0". Any other text is stored as typed,
                    // without a numeric check.
                    if ((fgst_percentage.getText().toString()).equals("")) {
                        entry_percentage = "0";
                    } else {
                        entry_percentage = String.valueOf(fgst_percentage.getText().toString());
                    }

                    if (selected_gst_id.equals("")) {

                        // gst_id is not supplied here. created_date and modified_date both get the
                        // same stamp.
                        posDB.execSQL("insert into t_gst (   " +
                                "gst_code ,   " +
                                "gst_name ,   " +
                                "gst_percentage,   " +
                                " created_date,   " +
                                " modified_date   " +
                                ") values (  " +
                                "?,   " +
                                "?,   " +
                                "?,  " +
                                "?,  " +
                                "?  " +
                                ");", new Object[]{fgst_code.getText().toString(), fgst_name.getText().toString(), entry_percentage, this_time_stamp, this_time_stamp});

                    } else {

                        // Updates by gst_id and may change the code itself. Only modified_date is
                        // refreshed, so created_date stays as inserted.
                        posDB.execSQL("update t_gst " +
                                "set gst_code = ?,   " +
                                "    gst_name = ?,   " +
                                "    gst_percentage = ?,   " +
                                "     modified_date = ?  " +
                                "where gst_id = ?  " +
                                ";", new Object[]{fgst_code.getText().toString(), fgst_name.getText().toString(), entry_percentage, this_time_stamp, selected_gst_id});

                    }

                    // The form closes only when every check passed. On an error it stays open with
                    // the toasts shown.
                    finish();
                }
            }
        });

        btn_gst_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The row is deleted only after the Delete button in this dialog is confirmed.
                // Cancel just dismisses the dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_gst.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Removes the row by id. The timestamp is built afterwards for the
                                // sync record that follows.
                                posDB.execSQL("delete from  t_gst " +
                                        "where gst_id = ?  " +
                                        ";", new Object[]{selected_gst_id});

                                final Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);

                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp =  yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " " ;
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " " ;

                                // Records the deletion under module 'GST' with the code as loaded,
                                // leaves del_code2 blank, and uses one stamp for both dates.
                                posDB.execSQL("insert into t_sync_delete (   " +
                                        "del_module ,   " +
                                        "del_code1 ,   " +
                                        "del_code2 ,   " +
                                        " created_date,   " +
                                        " modified_date   " +
                                        ") values (  " +
                                        "'GST',   " +
                                        "?,   " +
                                        "'',   " +
                                        "?,  " +
                                        "?  " +
                                        ");", new Object[]{selected_gst_code, this_time_stamp, this_time_stamp});

                                dialog.dismiss();
                                // Closes the form after the delete, since the row it showed no
                                // longer exists.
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

                // AlertDialog buttons exist only after show(), so the text colours below are set
                // after this call.
                delete_confirmation_DialogBox.show();

                Button nbutton = delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                Button pbutton = delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            }
        });

        btn_set_to_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AlertDialog set_all_confirmation_DialogBox = new AlertDialog.Builder(form_gst.this)
                        .setTitle("Set to All Product")
                        .setMessage("Are you sure applying this Tax Code to all Product ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // This update has no where clause, so every t_product row gets
                                // this code, including rows that had another code. The form stays
                                // open afterwards.
                                posDB.execSQL("update  t_product    " +
                                        "set  pdt_gst_code = ?  " +
                                        ";", new Object[]{selected_gst_code});

                                Toast.makeText(getApplicationContext(), "Tax Code " + selected_gst_code + " has been applied to all product(s)", Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                set_all_confirmation_DialogBox.show();

                Button nbutton = set_all_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                Button pbutton = set_all_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });

        selected_gst_id.equals("");
        // The second screen is started only when the setting text is exactly "YES".
        if (set_sunmi_t2_vice_screen.equals("YES")) {
            initScreens();
        }

    }

    /**
     * ScreenManager must be initialised before getDisplays. The customer display is placed on
     * displays[1], the first display after the main one, and only when more than one display is
     * reported.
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
     * Formats with "#.##" and HALF_UP, then parses the text back to a double. For example, 0.125
     * gives "0.13" and then 0.13, and 2.0 gives "2" and then 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the spinner's ArrayAdapter from position 0 and selects the first item equal to the
     * value. If none matches, the current selection is left unchanged.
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

        // Closes the shared database only if it is still open.
        if(posDB.isOpen()) {
            posDB.close();
        }

        // Runs only if initScreens created a customer display. Its media player is released before
        // the display is hidden.
        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }


    }

}
