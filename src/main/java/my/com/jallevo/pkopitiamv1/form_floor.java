/*
 * Edits one row of t_floor, named by the "floorID" extra, or creates one when no matching id is
 * given. onCreate reads the first t_setting row and loads the floor name. It then locks the form
 * by hiding save and delete when any t_table row refers to this floor. Save checks for an empty or
 * duplicate name and repeats the linked-table check before inserting or updating; delete asks for
 * confirmation, removes the row and records its name in t_sync_delete. selected_floor_id switches
 * between insert and edit mode, and a second screen, once initScreens has set one up, is released
 * in onDestroy.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class form_floor extends AppCompatActivity
{
    /**
     * Single handle opened in onCreate and shared by the save and delete handlers until onDestroy
     * closes it.
     */
    SQLiteDatabase posDB;

    /**
     * Last timestamp built by save or delete, with a trailing space, written to the date columns.
     */
    String this_time_stamp = "";
    private int yr,mon,dy,hr,min,sec;

    /**
     * Empty means insert mode; it is cleared when the passed id matches no row.
     */
    String selected_floor_id = "";
    /**
     * Name as loaded, not as edited. Tables refer to a floor by this name, so the linked-table
     * count and the delete log both use it.
     */
    String original_floor_name = "";
    EditText ffloor_name;
    /**
     * Shared display manager; customerDisplay stays null until initScreens finds a second display,
     * which is why onDestroy checks for null.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    /**
     * Taken from the first t_setting row; it stays empty when that table has no rows.
     */
    String set_sunmi_t2_vice_screen = "";


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_floor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Create or Open the Database that will be used for any operations
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read; any further rows are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if  (cursor_setting != null && cursor_setting.moveToFirst()) {

            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));

        }

        cursor_setting.close();


        ffloor_name  = (EditText)findViewById(R.id.floor_name);
        ImageButton button_save = (ImageButton)findViewById(R.id.btn_floor_save);
        ImageButton button_delete = (ImageButton)findViewById(R.id.btn_floor_delete);


        final Bundle extras = getIntent().getExtras();
        if (extras != null) {

            selected_floor_id = extras.getString("floorID");
            Log.d("Got item id"," "+selected_floor_id);

            Cursor cursor = posDB.rawQuery("select * from t_floor where flr_id = ? ", new String[]{String.valueOf(selected_floor_id)});

            // Row found: delete is shown and the loaded name is remembered for the later checks.
            if (cursor != null && cursor.moveToFirst())      {

                ffloor_name.setText(cursor.getString(cursor.getColumnIndex("flr_name")));
                original_floor_name = cursor.getString(cursor.getColumnIndex("flr_name"));
                button_delete.setVisibility(View.VISIBLE);

            } else {

                // No row for that id: delete is hidden and the form switches to insert mode.
                button_delete.setVisibility(View.GONE);
                selected_floor_id = "";
            }

            cursor.close();
        }

        // The linked-table lock applies only in edit mode.
        if (selected_floor_id.equals(""))        {
        } else {

            // Counts tables whose tbl_floor equals the loaded name. Any count above zero hides
            // both save and delete, so such a floor can be neither renamed nor removed from this
            // form.
            Cursor cursor = posDB.rawQuery("select count(tbl_id) as total  from t_table     where tbl_floor = ? " , new String[]{String.valueOf(original_floor_name)});

            if  (cursor != null && cursor.moveToFirst())    {

                if  ( cursor.getInt(cursor.getColumnIndex("total")) > 0  )     {

                    button_save.setVisibility(View.GONE);
                    button_delete.setVisibility(View.GONE);

                }
            }
            cursor.close();
        }


        button_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                boolean entry_error = false;


                // All checks run, each failure shows its own toast, and any one of them blocks the
                // write.
                if (String.valueOf(ffloor_name.getText().toString()).equals(""))		{
                    entry_error = true;
                    Toast.makeText(getApplicationContext(),"Name is empty", Toast.LENGTH_SHORT).show();
                }


                // New floor: any row with the same name counts as a duplicate.
                if (selected_floor_id.equals("")){
                    Cursor cursor = posDB.rawQuery("select * from t_floor    where flr_name = ? ", new String[]{ffloor_name.getText().toString()});
                    if (cursor != null && cursor.moveToFirst())

                    {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(),"Duplicate Name Found for "+ffloor_name.getText().toString()+" ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();


                } else {

                    // Edited floor: only other rows count, so keeping the row's own name is
                    // allowed.
                    Cursor cursor = posDB.rawQuery("select * from t_floor    where flr_name = ?   and not flr_id = ?    ", new String[]{ffloor_name.getText().toString(), selected_floor_id});
                    if  (cursor != null && cursor.moveToFirst())     {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(),"Duplicate Name Found for "+ffloor_name.getText().toString()+" ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }

                if (selected_floor_id.equals(""))        {
                } else {

                    // Repeats the lock check at save time. For example, with 3 linked tables the
                    // toast reads "there are total of 3 table linked" and nothing is written.
                    Cursor cursor = posDB.rawQuery("select count(tbl_id) as total  from t_table     where tbl_floor = ? " , new String[]{String.valueOf(original_floor_name)});

                    if ( cursor != null && cursor.moveToFirst())     {

                        if ( cursor.getInt(cursor.getColumnIndex("total")) > 0){
                            Toast.makeText(getApplicationContext(),"You cannot amend this floor, there are total of "+ String.valueOf(cursor.getInt(cursor.getColumnIndex("total")))+" table linked to this floor." , Toast.LENGTH_SHORT).show();
                            entry_error = true;
                        }
                    }
                    cursor.close();
                }



                if (! entry_error)
                {
                    // Timestamp from the device clock; Calendar.MONTH counts from zero, hence
                    // mon+1, and each part is padded to two digits.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                    if (selected_floor_id.equals(""))
                    {

                        // On insert both date columns receive the same timestamp.
                        posDB.execSQL(
                                "insert into t_floor" +
                                        " (   flr_name ,   created_date,    modified_date    " +
                                        ") values (  " +
                                        "?,   " +
                                        "?,  " +
                                        "?  " +
                                        ");",
                                new Object[]{ffloor_name.getText().toString(), this_time_stamp, this_time_stamp}
                        );
                    }
                    else		        {
                        // Update changes only the name and modified_date; created_date keeps its
                        // first value.
                        posDB.execSQL(
                                "update t_floor" +
                                        " set flr_name = ?," +
                                        "       modified_date = ?" +
                                        "  where flr_id =?  ;",
                                new Object[]{ffloor_name.getText().toString(), this_time_stamp, selected_floor_id}
                        );

                    }
                    // The activity closes only after a write; on an error it stays open with the
                    // entered name.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Deleting needs an explicit confirmation; Cancel only dismisses the dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_floor.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)  {

                                // The row is removed by id, and then t_sync_delete records module
                                // FLOOR with the loaded name as del_code1 and an empty del_code2.
                                posDB.execSQL(
                                        "delete from  t_floor where flr_id =?  ;",
                                        new Object[]{selected_floor_id}
                                );

                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                                posDB.execSQL(
                                        "insert into t_sync_delete" +
                                                " (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date    " +
                                                ") values (  " +
                                                "'"+"FLOOR"+"',   " +
                                                "?,   " +
                                                "''"+",   " +
                                                "?,  " +
                                                "?  " +
                                                ");",
                                        new Object[]{original_floor_name, this_time_stamp, this_time_stamp}
                                );

                                dialog.dismiss();
                                finish();

                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                delete_confirmation_DialogBox.show();
                // Button colours are set after show(), because getButton only returns the buttons
                // once the dialog has been shown.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));

            }
        });
if (set_sunmi_t2_vice_screen.equals("YES"))       {
}


 }


    /**
     * Sets up the customer screen. When the manager reports more than one display, the second one
     * (index 1) gets a CustomerDisplay, which is shown and started on display_blank_with_video.
     */
    private void initScreens() {
        screenManager.init(this);
        // Get displays list
        Display[] displays = screenManager.getDisplays();
        // If secondary display is found
        if (displays.length > 1) {
            this.customerDisplay = new CustomerDisplay(this, displays[1]);

            // If custom display is not null
            if (this.customerDisplay != null) {
                // Show second screen
                this.customerDisplay.show();
                this.customerDisplay.display_blank_with_video();
            }

        }
    }

    /**
     * Formats with at most two decimals and half-up rounding, then parses the text back; for
     * example, 3.14159 becomes 3.14, and 2.5 stays 2.5 because trailing zeros are dropped.
     */
    double roundTwoDecimals(double d)   {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops; with no match the selection is left
     * unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)   {
            if(adapter.getItem(position).equals(value))   {
                spnr.setSelection(position);
                return;
            }
        }
    }


    @Override
    public void onDestroy()   {
        super.onDestroy();

        // Closes the shared handle only if it is still open.
        if(posDB.isOpen())  {
            posDB.close();
        }

        // The media player is released before the second screen is hidden; both steps are skipped
        // when no second display was set up.
        if (customerDisplay != null) {
            // Release media player
            customerDisplay.releaseMediaPlayer();
            // Hide second screen
            customerDisplay.hide();
        }


    }


}
