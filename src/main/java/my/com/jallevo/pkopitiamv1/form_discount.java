/*
 * Shows a form for adding, editing or deleting one discount row in the local SQLite database
 * pkopitiam_db. onCreate opens the database, reads the first t_setting row and, if an "ID" extra
 * matches a t_discount row, preloads code, name and percentage and shows delete. The save handler
 * runs every field check and a duplicate-code check before choosing insert or update by whether
 * selected_id is empty. The delete handler, after confirmation, removes the row and logs its code
 * in t_sync_delete. All handlers share posDB, which onDestroy closes.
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

public class form_discount extends AppCompatActivity {


    /**
     * Rebuilt from the clock on every save or delete click and shared by both handlers, so it
     * holds the time of the latest write.
     */
    String this_time_stamp = "";
    /**
     * Empty means insert mode. It is filled from the "ID" extra and reset to empty if no
     * t_discount row has that id, which also changes how the duplicate-code check runs.
     */
    String selected_id = "";
    /**
     * The dis_code as stored when the form opened, captured before any edits, so the delete log
     * records the code the row actually had.
     */
    String selected_code = "";
    SQLiteDatabase posDB;


    EditText f_code ;
    EditText f_name ;
    EditText f_percentage ;


    /**
     * Calendar parts used only to build this_time_stamp; mon is the zero-based Calendar month.
     */
    private       int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;



    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    /**
     * Copied from the set_sunmi_t2_vice_screen column of the first t_setting row; stays empty if
     * t_setting has no rows.
     */
    String set_sunmi_t2_vice_screen = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_discount);
        // Keeps the display awake while this form is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) ;

        // One handle per activity instance, used by every query and write here and closed in
        // onDestroy.
        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);



        // Only the first row of t_setting is read.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                set_sunmi_t2_vice_screen  = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            }}
        cursor_setting.close();


        f_code = findViewById(R.id.input_code) ;
        f_name = findViewById(R.id.input_name) ;
        f_percentage = findViewById(R.id.input_percentage) ;




        ImageButton button_save = (ImageButton) findViewById(R.id.btn_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_delete);

        // Without extras the form starts empty in insert mode, and the delete button keeps the
        // visibility set by the layout.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_id = extras.getString("ID");
            Log.d("Got item id", " " + selected_id);


            // Loads the row to edit by its id; only the first match is used.
            Cursor cursor = posDB.rawQuery("select * from t_discount where dis_id = ? ", new String[]{String.valueOf(selected_id)});
            if(cursor != null) {
                if (cursor.moveToFirst()) {

                    // Kept apart from the editable code box so the delete log uses the stored code
                    // even if the user has typed over it.
                    selected_code = cursor.getString(cursor.getColumnIndex("dis_code"));

                    f_code.setText(cursor.getString(cursor.getColumnIndex("dis_code")) );
                    f_name.setText(cursor.getString(cursor.getColumnIndex("dis_name")) );
                    // The percentage is shown as the stored text, and save writes the box's text
                    // back unchanged.
                    f_percentage.setText(cursor.getString(cursor.getColumnIndex("dis_percentage"))  );

                    // Delete is offered only when a matching row exists.
                    button_delete.setVisibility(View.VISIBLE);


                }
                else {
                    // An unknown id falls back to insert mode: delete is hidden and the id
                    // cleared.
                    button_delete.setVisibility(View.GONE);
                    selected_id = "";
                }
            }

            cursor.close() ;

        }




        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Collects every failure instead of stopping at the first, so several toasts can
                // appear for one click. Any failure blocks the write and keeps the form open.
                boolean entry_error = false;



                // Each required field is checked only for being empty; whitespace or a non-numeric
                // percentage passes.
                if(String.valueOf(f_code.getText().toString()).equals("")    ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }

                if(String.valueOf(f_name.getText().toString()).equals("")    ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }
                if(String.valueOf(f_percentage.getText().toString()).equals("")    ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Percentage is empty", Toast.LENGTH_SHORT).show();
                }





                // The duplicate check still runs when the code is empty; any stored row with an
                // empty dis_code then adds a duplicate message.
                if (selected_id.equals("")) {

                    // In insert mode, any existing row with the same dis_code is a duplicate.
                    Cursor cursor = posDB.rawQuery("select * from t_discount  " +
                            "  where dis_code = ? ", new String[]{f_code.getText().toString()});
                    if(cursor != null ) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + f_code.getText().toString() + " ",Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();
                }
                else {
                    // In edit mode the row being edited is excluded. For example, while editing id
                    // 7 with code D1, row 7's own D1 does not count, but a row 9 with D1 does.
                    Cursor cursor = posDB.rawQuery("select * from t_discount  " +
                            "  where dis_code = ?" +
                            "   and not dis_id = ?" +
                            "    " , new String[]{f_code.getText().toString(), selected_id});
                    if(cursor != null ) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + f_code.getText().toString() + " ",Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();
                }



                // Writes happen only after all checks pass, so an error never leaves a partial
                // row.
                if (!entry_error) {



                    // Timestamp format is yyyy-MM-dd HH:mm:ss with a trailing space. For example,
                    // Calendar month 11 plus one gives 12, and minute 5 padded by %02d gives 05.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = "";
                    this_time_stamp += yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    if (selected_id.equals("")) {
                        // New rows get the same time in created_date and modified_date; dis_id is
                        // not supplied here.
                        posDB.execSQL("insert into t_discount (" +
                                "   dis_code ," +
                                "   dis_name ," +
                                "   dis_percentage ," +
                                "   created_date," +
                                "    modified_date" +
                                "    ) values (" +
                                "  ?," +
                                "   ?," +
                                "   ?," +
                                "   ?," +
                                "  ?" +
                                "  );",
                                new Object[]{
                                        f_code.getText().toString(),
                                        f_name.getText().toString(),
                                        f_percentage.getText().toString(),
                                        this_time_stamp,
                                        this_time_stamp
                                });

                    } else {
                        // Updates change modified_date but leave created_date as first written.
                        posDB.execSQL("update t_discount set " +
                                "dis_code = ?," +
                                "       dis_name = ?," +
                                "      dis_percentage = ?," +
                                "      modified_date = ?" +
                                "  where dis_id = ?  ;",
                                new Object[]{
                                        f_code.getText().toString(),
                                        f_name.getText().toString(),
                                        f_percentage.getText().toString(),
                                        this_time_stamp,
                                        selected_id
                                });
                    }


                    // Closes the form only after a successful write; on validation errors this
                    // line is not reached.
                    finish();
                }
            }
        });



        // Deletion needs confirmation in a dialog; Cancel writes nothing.
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_discount.this)

                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is removed by id, and the sync log below then uses
                                // selected_code because the row no longer exists to read from.
                                posDB.execSQL("delete from  t_discount where dis_id = ?  ;", new Object[]{selected_id});


                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = "";
                                this_time_stamp += yr + "-" + String.format("%02d",  mon + 1)  + "-"   +    String.format("%02d", dy) + " ";
                                this_time_stamp += String.format("%02d", hr+0) + ":"   +    String.format("%02d", min+0) + ":"   +    String.format("%02d", sec) + " ";


                                // Logs the deletion as module DISCOUNT, with del_code1 set to the
                                // discount code, del_code2 set to an empty string, and both dates
                                // set to the delete time.
                                posDB.execSQL("insert into t_sync_delete (" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "    modified_date" +
                                        "    ) values (" +
                                        "  'DISCOUNT'," +
                                        "   ?," +
                                        "   ''," +
                                        "   ?," +
                                        "  ?" +
                                        "  );",
                                        new Object[]{selected_code, this_time_stamp, this_time_stamp});

                                dialog.dismiss();
                                finish();
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Cancel just closes the dialog and leaves the form open.
                                dialog.dismiss();
                            }
                        }).create();
                delete_confirmation_DialogBox.show();
                // Colours are applied after show(), once the dialog's buttons exist.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });




        if (set_sunmi_t2_vice_screen.equals("YES")) {
        }

    }



    private void  initScreens()  {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(form_discount.this, displays[1]);
            if(customerDisplay != null ) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }









    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }



    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }




    /**
     * Closes the shared database handle if still open, and releases the customer display only when
     * one was created.
     */
    @Override
    public void onDestroy()
    {   super.onDestroy();
        if (posDB.isOpen())
            posDB.close();


        if(customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }


}
