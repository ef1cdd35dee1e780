/*
 * Edits one row of t_flavor in the local pkopitiam_db database, or creates a new row when no
 * existing id is passed in. onCreate opens the database and fills the fields from the row named by
 * the "FlavorID" extra. It then wires three buttons: save validates and then inserts or updates,
 * assign opens assign_flavor_product for the same id, and delete removes the row after
 * confirmation and logs it to t_sync_delete. selected_flavor_id is the shared switch: empty means
 * insert mode, anything else means edit mode, and every handler reads it. The database handle
 * stays open for all handlers until onDestroy closes it.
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

public class form_flavor extends AppCompatActivity
{
    /**
     * Single handle opened in onCreate and used by every click handler; the handlers rely on it
     * staying open until onDestroy closes it.
     */
    SQLiteDatabase posDB;
    /**
     * Last timestamp built by save or delete, shaped as year-month-day hour:minute:second followed
     * by a space, and written to created_date and modified_date.
     */
    String this_time_stamp = "";
    /**
     * Scratch fields for the current date and time parts, overwritten each time a timestamp is
     * built.
     */
    private int yr,mon,dy,hr,min,sec;
    /**
     * Row id of the flavor being edited; empty means the form creates a new row. It is reset to
     * empty when the passed id matches no row.
     */
    String selected_flavor_id = "";
    /**
     * Code as it was when the row was loaded, not as edited in the form; delete sends this value
     * to t_sync_delete.
     */
    String selected_flavor_code = "";


    EditText ffav_code;
    EditText ffav_name;
    EditText ffav_price;
    EditText ffav_cost;
    Spinner ffav_gst_code;
    Spinner ffav_status;
    EditText ffav_uom;


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_flavor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Create or Open the Database that will be used for any operations
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        ffav_code  = (EditText)findViewById(R.id.fav_code);
        ffav_name  = (EditText)findViewById(R.id.fav_name);
        ffav_price  = (EditText)findViewById(R.id.fav_price);
        ffav_uom  = (EditText)findViewById(R.id.fav_uom);
        ffav_cost  = (EditText)findViewById(R.id.fav_cost);

        // Status choices are fixed to ACTIVE and INACTIVE, and the chosen text is stored verbatim
        // in fav_status, so a stored value must equal one of these to be preselected.
        ffav_status = (Spinner)findViewById(R.id.fav_status);
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add ("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(form_flavor.this,R.layout.spinner_default,status_list);
        ffav_status.setAdapter(status_list_Adapter);


        ImageButton button_assign = (ImageButton)findViewById(R.id.btn_flavor_assign);
        ImageButton button_save = (ImageButton)findViewById(R.id.btn_flavor_save);
        ImageButton button_delete = (ImageButton)findViewById(R.id.btn_flavor_delete);


        // Extras being present means the caller asked to edit a row; the id is looked up and, if
        // it is found, the row's columns fill the form.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {

            selected_flavor_id = extras.getString("FlavorID");
            Log.d("Got item id"," "+selected_flavor_id);

            Cursor cursor = posDB.rawQuery("select * from t_flavor where fav_id = ? ", new String[]{String.valueOf(selected_flavor_id)});

            // Row found: assign and delete are shown because both act on an existing id.
            if (cursor != null && cursor.moveToFirst())      {
                // The loaded code is kept apart from the text field so that a later delete logs
                // the code the row actually had.
                selected_flavor_code = cursor.getString(cursor.getColumnIndex("fav_code"));

                ffav_code.setText(cursor.getString(cursor.getColumnIndex("fav_code")));
                ffav_name.setText(cursor.getString(cursor.getColumnIndex("fav_name")));
                ffav_cost.setText(cursor.getString(cursor.getColumnIndex("fav_cost")));
                ffav_price.setText(cursor.getString(cursor.getColumnIndex("fav_price")));
                ffav_uom.setText(cursor.getString(cursor.getColumnIndex("fav_uom")));

                // If the stored status matches neither choice, the spinner keeps its first item,
                // ACTIVE.
                SelectSpinnerItemByValue(ffav_status,cursor.getString(cursor.getColumnIndex("fav_status")) );

                button_assign.setVisibility(View.VISIBLE);
                button_delete.setVisibility(View.VISIBLE);



            } else {
                // No row for that id: the buttons that need one are hidden, and clearing the id
                // falls back to insert mode.
                button_assign.setVisibility(View.GONE);
                button_delete.setVisibility(View.GONE);
                selected_flavor_id = "";
            }

            cursor.close();
        }


        button_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Every check runs even after one fails, so several toasts can show at once; any
                // single failure blocks saving.
                boolean entry_error = false;


                if (String.valueOf(ffav_code.getText().toString()).equals(""))		{
                    entry_error = true;
                    Toast.makeText(getApplicationContext(),"Code is empty", Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(ffav_name.getText().toString()).equals(""))		{
                    entry_error = true;
                    Toast.makeText(getApplicationContext(),"Name is empty", Toast.LENGTH_SHORT).show();
                }


                // New row: any existing row with the same code counts as a duplicate.
                if (selected_flavor_id.equals("")){
                    Cursor cursor = posDB.rawQuery("select * from t_flavor    where fav_code = ? ", new String[]{ffav_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst())
                    {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(),"Duplicate Code Found for "+ffav_code.getText().toString()+" ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();


                } else {

                    // Edited row: only other rows count, so keeping the row's own code is allowed.
                    Cursor cursor = posDB.rawQuery("select * from t_flavor    where fav_code = ?   and not fav_id = ?    ", new String[]{ffav_code.getText().toString(), selected_flavor_id});
                    if  (cursor != null && cursor.moveToFirst())     {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(),"Duplicate Code Found for "+ffav_code.getText().toString()+" ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }


                if (! entry_error)
                {
                    // Timestamp from the device clock. Calendar.MONTH counts from zero, hence
                    // mon+1; for example, month index 0, day 5 and hour 9 give "-01-05 09:" in the
                    // middle, with every part padded to two digits.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                    String entry_price = "";
                    String entry_cost = "";

                    // A blank price or cost is stored as "0"; any other text is bound exactly as
                    // entered, with no numeric check.
                    if (ffav_price.getText().toString().equals("")) {
                                entry_price = "0";
                    } else {
                                entry_price = String.valueOf(ffav_price.getText().toString());
                    }

                    if (ffav_cost.getText().toString().equals("")) {
                                entry_cost = "0";
                    } else {
                                entry_cost = String.valueOf(ffav_cost.getText().toString());
                    }


                    // An empty id chooses insert; otherwise the loaded row is updated.
                    if (selected_flavor_id.equals(""))
                    {

                        // On insert both date columns receive the same timestamp.
                        posDB.execSQL(
                                "insert into t_flavor" +
                                        " (   fav_code ,   fav_name ,   fav_price,    fav_cost,    fav_uom ,    fav_status,    created_date,    modified_date    " +
                                        ") values (  " +
                                        "?,   " +
                                        "?,   " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?,  " +
                                        "?  " +
                                        ");",
                                new Object[]{
                                        ffav_code.getText().toString(),
                                        ffav_name.getText().toString(),
                                        entry_price,
                                        entry_cost,
                                        ffav_uom.getText().toString(),
                                        ffav_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        this_time_stamp
                                }
                        );



                    }
                    else		        {
                        // Update leaves created_date untouched. The bind values follow the SET
                        // order of price, uom, cost, which differs from the insert's column order,
                        // so the SQL and the value list must change together.
                        posDB.execSQL(
                                "update t_flavor " +
                                        " set fav_code = ?," +
                                        "       fav_name = ?," +
                                        "      fav_price = ?," +
                                        "      fav_uom = ?," +
                                        "      fav_cost = ?," +
                                        "      fav_status = ?," +
                                        "       modified_date = ?" +
                                        "  where fav_id =?  ;",
                                new Object[]{
                                        ffav_code.getText().toString(),
                                        ffav_name.getText().toString(),
                                        entry_price,
                                        ffav_uom.getText().toString(),
                                        entry_cost,
                                        ffav_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        selected_flavor_id
                                }
                        );

                    }
                    // The activity closes only after a write; on any validation error it stays
                    // open with the entered values.
                    finish();
                }
            }
        });



        button_assign.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent act_open_entry = new Intent(v.getContext(), assign_flavor_product.class);
                // Passes the row id under the key fav_id; onCreate makes assign visible only when
                // a row was loaded.
                act_open_entry.putExtra("fav_id",  selected_flavor_id.toString() );
                startActivity(act_open_entry);
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Deleting needs an explicit confirmation; Cancel only dismisses the dialog and
                // leaves the row in place.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_flavor.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)  {

                                // The row is removed by id first, and then a t_sync_delete entry
                                // records module FLAVOR with the loaded code as del_code1 and an
                                // empty del_code2.
                                posDB.execSQL(
                                        "delete from  t_flavor where fav_id =?  ;",
                                        new Object[]{selected_flavor_id}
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

                                // FLAVOR and the empty second code are literals in the SQL; only
                                // the code and the two timestamps are bound.
                                posDB.execSQL(
                                        "insert into t_sync_delete" +
                                                " (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date    " +
                                                ") values (  " +
                                                "'"+"FLAVOR"+"',   " +
                                                "?,   " +
                                                "''"+",   " +
                                                "?,  " +
                                                "?  " +
                                                ");",
                                        new Object[]{selected_flavor_code, this_time_stamp, this_time_stamp}
                                );

                                dialog.dismiss();
                                // Returns to the caller once the delete and its log entry are
                                // written.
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




    }


    /**
     * Formats with at most two decimals and half-up rounding, then parses the text back; for
     * example, 3.14159 becomes "3.14" and then 3.14, while 2.5 stays 2.5 because the pattern drops
     * trailing zeros.
     */
    double roundTwoDecimals(double d)   {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops; with no match, or a null value, the
     * current selection is left as it is.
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

    }


}
