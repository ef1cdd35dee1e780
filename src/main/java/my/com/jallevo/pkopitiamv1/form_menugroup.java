/*
 * Edits one row of the t_menu_group table in the pkopitiam_db SQLite database. onCreate opens the
 * database, reads the first t_setting row and, when the intent's menu group id matches a row,
 * loads its code, name and status into the form. The save handler checks for an empty code or name
 * and for a code already held by another row, then inserts or updates with a formatted timestamp
 * and closes the screen. The delete handler confirms through a dialog, removes the row, logs it in
 * t_sync_delete and closes. selected_menugroup_id selects insert or update, and onDestroy closes
 * the shared database handle.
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
import java.util.ArrayList;
import java.util.Calendar;

public class form_menugroup extends AppCompatActivity {

    EditText fmng_code, fmng_name;
    Spinner fmng_status;
    SQLiteDatabase posDB;
    String this_time_stamp = "";
    /**
     * An empty id marks a new menu group. It comes from the "menugroupID" extra and is reset when
     * no row matches, so save then inserts.
     */
    String selected_menugroup_id = "", selected_menugroup_code = "";
    /**
     * Shared by the save and delete handlers, each of which refills them from Calendar before
     * formatting this_time_stamp.
     */
    private int  yr, mon, dy, hr, min, sec;

    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    /**
     * Copied from the first t_setting row; it keeps its empty default when that table is empty.
     */
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_menugroup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// set screen to always on

        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        // Only the first row of the settings table is read.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        fmng_code = (EditText)findViewById(R.id.mng_code);
        fmng_name = (EditText)findViewById(R.id.mng_name);
        fmng_status = (Spinner)findViewById(R.id.mng_status);

        // Stored mng_status values are matched against exactly these two strings, so any other
        // stored text leaves the spinner on ACTIVE, its first entry.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fmng_status.setAdapter(status_list_Adapter);

        ImageButton button_save = (ImageButton)findViewById(R.id.btn_menugroup_save);
        ImageButton button_delete = (ImageButton)findViewById(R.id.btn_menugroup_delete);

        Bundle extras = getIntent().getExtras();
        // Without extras the form starts blank and saving creates a new menu group.
        if (extras != null) {
            selected_menugroup_id = extras.getString("menugroupID");
            Log.d("Got item id" , " " + selected_menugroup_id);

            Cursor cursor = posDB.rawQuery("select * from t_menu_group where mng_id = ? ", new String[]{String.valueOf(selected_menugroup_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_menugroup_code = cursor.getString(cursor.getColumnIndex("mng_code"));
                fmng_code.setText(cursor.getString(cursor.getColumnIndex("mng_code")));
                fmng_name.setText(cursor.getString(cursor.getColumnIndex("mng_name")));
                form_menugroup.SelectSpinnerItemByValue(fmng_status, cursor.getString(cursor.getColumnIndex("mng_status")));

                button_delete.setVisibility(View.VISIBLE);
            } else {
                // No matching row: the id is cleared so save inserts, and the delete button is
                // hidden because there is nothing to remove.
                button_delete.setVisibility(View.GONE);
                selected_menugroup_id = "";
            }
            cursor.close();
        }

        // Add a click listener to handle button click for save
        button_save.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if no error start saving
                boolean entry_error = false;
                // Every failed check adds its own toast instead of returning early, so several
                // messages can appear at once. The duplicate query still runs on an empty code.
                if (String.valueOf(fmng_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(form_menugroup.this.getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fmng_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(form_menugroup.this.getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                // A new menu group may not take any code already in the table. When editing, the
                // group's own row is left out by "not mng_id = ?", so re-saving unchanged code B
                // only fails if another row also has B.
                if (selected_menugroup_id.equals("")) {
                    Cursor cursor2 = posDB.rawQuery("select * from t_menu_group    where mng_code = ? ", new String[]{fmng_code.getText().toString()});
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(form_menugroup.this.getApplicationContext(), "Duplicate Code Found for " + fmng_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor2.close();
                } else {
                    Cursor cursor2 = posDB.rawQuery("select * from t_menu_group    where mng_code = ?   and not mng_id = ?    ", new String[]{fmng_code.getText().toString(), selected_menugroup_id});
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(form_menugroup.this.getApplicationContext(), "Duplicate Code Found for " + fmng_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor2.close();
                }

                // If any check failed, the form stays open and the table is untouched.
                if (entry_error == false) {
                    Calendar c = Calendar.getInstance();

                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);

                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // MONTH starts at zero, so mon+1 is used, and all parts are padded to two
                    // digits. Month index 10, day 1, hour 23, minute 0 and second 7 give "-11-01
                    // 23:00:07 " after the year, with a trailing space.
                    this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0)+":"+String.format("%02d",sec)+" ";

                    // An insert stamps both created_date and modified_date with the same text; an
                    // update sets only modified_date.
                    if (selected_menugroup_id.equals("")) {
                        posDB.execSQL("insert into t_menu_group (   mng_code ,   mng_name ,   mng_status,    created_date,    modified_date    ) values (  ?,   ?,   ?,  ?,  ?  );", new Object[]{fmng_code.getText().toString(), fmng_name.getText().toString(), fmng_status.getSelectedItem().toString(), this_time_stamp, this_time_stamp});
                    } else {
                        posDB.execSQL("update t_menu_group  set mng_code = ?,       mng_name = ?,      mng_status = ?,       modified_date = ?  where mng_id = ?  ;", new Object[]{fmng_code.getText().toString(), fmng_name.getText().toString(), fmng_status.getSelectedItem().toString(), this_time_stamp, selected_menugroup_id});
                    }
                    form_menugroup.this.finish();
                }
            }
        });

        // Add a click listener to handle button click for delete
        button_delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_menugroup.this)
                        //set message and title
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        //set two option buttons
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {// the delete button
                            // Removes the row by id, then adds a t_sync_delete entry with module
                            // MENUGROUP, selected_menugroup_id as del_code1 and an empty
                            // del_code2, stamped with the time built below.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // when the delete button is pressed
                                posDB.execSQL("delete from  t_menu_group  where mng_id = ?  ;", new Object[]{selected_menugroup_id});

                                Calendar c = Calendar.getInstance();

                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);

                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0)+":"+String.format("%02d",sec)+" ";

                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date    ) values (  'MENUGROUP',   ?,   '',   ?,  ?  );", new Object[]{selected_menugroup_id, this_time_stamp, this_time_stamp});

                                dialog.dismiss();
                                form_menugroup.this.finish();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {// cancel delete button
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss(); // dismiss dialog box
                            }
                        })
                        .create();

                // change the button text to colorPrimary
                delete_confirmation_DialogBox.show();
                // The dialog buttons exist only once show() has run, so recolouring must follow
                // that call.
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });

        if(set_sunmi_t2_vice_screen.equals("YES")) {

        }
    }

    /**
     * Creates a CustomerDisplay only when screenManager lists at least two displays, and uses the
     * second one. Otherwise customerDisplay remains null and onDestroy skips it.
     */
    private void initScreens() {
        screenManager.init(form_menugroup.this);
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
     * Formats with "#.##" and HALF_UP rounding, then parses the text back to a double. For
     * example, 0.125 gives "0.13" and 0.13, and 4.5 stays 4.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Walks the adapter from position 0 and selects the first item equal to value. If none is
     * equal, or value is null, the spinner keeps its current selection.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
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
        // Closes the database opened in onCreate. Any customer display that was shown has its
        // media player released and is then hidden.
        if (posDB.isOpen()) {
            posDB.close();
        }

        if(customerDisplay != null){
            // stop video playback
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }
    }
}
