/*
 * Edits one row of the t_instruction table in the local pkopitiam_db SQLite database. onCreate
 * opens the database and reads the t_setting row. When the launching intent carries an instruction
 * id that matches a row, it fills the form; it then wires the save, assign and delete buttons.
 * Save checks the code and name, rejects a code already held by another row, then inserts or
 * updates with a timestamp and closes the screen. Delete asks for confirmation, removes the row
 * and records it in t_sync_delete. selected_instruction_id decides between insert and update, and
 * onDestroy closes the database handle that onCreate opened.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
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

public class form_instruction extends AppCompatActivity {

    EditText fins_code, fins_name, fins_description;
    Spinner fins_status;
    SQLiteDatabase posDB;
    String this_time_stamp = "";
    /**
     * An empty id means a new record. It is set from the intent extra and cleared again when no
     * row matches, so save inserts instead of updating. The code is kept so the delete handler can
     * write it into t_sync_delete after the row is gone.
     */
    String selected_instruction_id = "", selected_instruction_code = "";
    /**
     * These Calendar parts are filled by both the save and the delete handlers just before they
     * build this_time_stamp.
     */
    private int  yr, mon, dy, hr, min, sec;

    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    /**
     * Holds the set_sunmi_t2_vice_screen column of the first t_setting row; it stays empty when
     * that table has no rows.
     */
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_instruction);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// set screen to always on

        // The same database file is opened by name on each onCreate and closed again in onDestroy.
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        // Only the first settings row is read.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        fins_code = (EditText)findViewById(R.id.ins_code);
        fins_name = (EditText)findViewById(R.id.ins_name);
        fins_description = (EditText)findViewById(R.id.ins_description);
        fins_status = (Spinner)findViewById(R.id.ins_status);

        // The spinner offers exactly these two values. SelectSpinnerItemByValue matches the stored
        // ins_status text against them, so a stored value outside this list leaves the spinner on
        // its first entry, ACTIVE.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fins_status.setAdapter(status_list_Adapter);

        ImageButton button_assign = (ImageButton)findViewById(R.id.btn_instruction_assign);

        ImageButton button_save = (ImageButton)findViewById(R.id.btn_instruction_save);
        ImageButton button_delete = (ImageButton)findViewById(R.id.btn_instruction_delete);

        Bundle extras = getIntent().getExtras();
        // With no extras the form opens blank for a new instruction.
        if (extras != null) {
            selected_instruction_id = extras.getString("instructionID");
            Log.d("Got item id" , " " + selected_instruction_id);

            Cursor cursor = posDB.rawQuery("select * from t_instruction where ins_id = ? ", new String[]{String.valueOf(selected_instruction_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_instruction_code = cursor.getString(cursor.getColumnIndex("ins_code"));
                fins_code.setText(cursor.getString(cursor.getColumnIndex("ins_code")));
                fins_name.setText(cursor.getString(cursor.getColumnIndex("ins_name")));
                fins_description.setText(cursor.getString(cursor.getColumnIndex("ins_description")));
                form_instruction.SelectSpinnerItemByValue(fins_status, cursor.getString(cursor.getColumnIndex("ins_status")));

                button_assign.setVisibility(View.VISIBLE);
                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_assign.setVisibility(View.GONE);
                button_delete.setVisibility(View.GONE);
                selected_instruction_id = "";
            }
            cursor.close();
        }

        // Add a click listener to handle button click for save
        button_save.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if no error start saving
                boolean entry_error = false;
                // Each check shows its own toast and does not stop the others, so an empty code
                // and an empty name give two messages. The duplicate lookup below still runs when
                // the code is empty.
                if (String.valueOf(fins_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(form_instruction.this.getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fins_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(form_instruction.this.getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                // A new record must not reuse any existing ins_code. An edited record may keep its
                // own code, so its own row is excluded by "not ins_id = ?". For example, editing
                // id 7 with code A clashes only if some other row holds A.
                if (selected_instruction_id.equals("")) {
                    Cursor cursor2 = posDB.rawQuery("select * from t_instruction    where ins_code = ? ", new String[]{fins_code.getText().toString()});
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(form_instruction.this.getApplicationContext(), "Duplicate Code Found for " + fins_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor2.close();
                } else {
                    Cursor cursor2 = posDB.rawQuery("select * from t_instruction    where ins_code = ?   and not ins_id = ?    ", new String[]{fins_code.getText().toString(), selected_instruction_id});
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(form_instruction.this.getApplicationContext(), "Duplicate Code Found for " + fins_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor2.close();
                }

                // While any check has failed, nothing is written and the screen stays open so the
                // user can correct the entry.
                if (entry_error == false) {
                    Calendar c = Calendar.getInstance();

                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);

                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH is zero-based, hence mon+1, and every part is zero-padded.
                    // Month index 2, day 5, hour 9, minute 4 and second 30 give "-03-05 09:04:30 "
                    // after the year, ending with a trailing space.
                    this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0)+":"+String.format("%02d",sec)+" ";

                    // On insert the same timestamp goes into both created_date and modified_date;
                    // an update refreshes only modified_date.
                    if (selected_instruction_id.equals("")) {
                        posDB.execSQL("insert into t_instruction (   ins_code ,   ins_name ,   ins_description ,   ins_status,    created_date,    modified_date    ) values (  ?,   ?,   ?,   ?,  ?,  ?  );", new Object[]{fins_code.getText().toString(), fins_name.getText().toString(), fins_description.getText().toString(), fins_status.getSelectedItem().toString(), this_time_stamp, this_time_stamp});
                    } else {
                        posDB.execSQL("update t_instruction set ins_code = ?,       ins_name = ?,      ins_description = ?,      ins_status = ?,       modified_date = ?  where ins_id = ?  ;", new Object[]{fins_code.getText().toString(), fins_name.getText().toString(), fins_description.getText().toString(), fins_status.getSelectedItem().toString(), this_time_stamp, selected_instruction_id});
                    }
                    form_instruction.this.finish();
                }
            }
        });

        // Add a click listener to handle button click for assign
        button_assign.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current id as "ins_id" to assign_instruction_product. This button is
                // only made visible when that id matched a row in onCreate.
                Intent act_open_entry = new Intent(view.getContext(), assign_instruction_product.class);
                act_open_entry.putExtra("ins_id", selected_instruction_id.toString());
                startActivity(act_open_entry);
            }
        });

        // Add a click listener to handle button click for delete
        button_delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_instruction.this)
                        //set message and title
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        //set two option buttons
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {// the delete button
                            // Deletes the row by id, then logs the deletion in t_sync_delete under
                            // module INSTRUCTION, using the code captured in onCreate and a fresh
                            // timestamp built the same way as on save.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // when the delete button is pressed
                                posDB.execSQL("delete from  t_instruction where ins_id = ?  ;", new Object[]{selected_instruction_id});

                                Calendar c = Calendar.getInstance();

                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);

                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0)+":"+String.format("%02d",sec)+" ";

                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date    ) values (  'INSTRUCTION',   ?,   '',   ?,  ?  );", new Object[]{selected_instruction_code, this_time_stamp, this_time_stamp});

                                dialog.dismiss();
                                form_instruction.this.finish();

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
                // AlertDialog.getButton returns the buttons only after show() has built the
                // dialog, so the colours are applied after the call to show.
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });

        if(set_sunmi_t2_vice_screen.equals("YES")) {

        }
    }

    /**
     * Shows a CustomerDisplay on the second display when screenManager reports more than one. With
     * a single display nothing is created and customerDisplay stays null, which onDestroy checks
     * before releasing it.
     */
    private void initScreens() {
        screenManager.init(form_instruction.this);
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
     * Rounds half up to at most two decimals by formatting and parsing the text back. For example,
     * 2.125 becomes "2.13" and then 2.13, while 3.0 formats as "3" and parses back to 3.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the spinner's adapter and selects the first position whose item equals value, then
     * stops. When no item matches, including a null value, the current selection is left
     * unchanged.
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
        // Closes the handle opened in onCreate. A customer display, if one was created, has its
        // media player released before it is hidden.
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
