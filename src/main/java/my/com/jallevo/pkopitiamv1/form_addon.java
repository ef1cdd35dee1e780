/*
 * Form to create, edit or delete one add-on row in t_addon. When it is started with an AddonID
 * extra that matches a row, the fields are prefilled and the assign and delete buttons are shown.
 * Otherwise selected_addon_id stays empty and save inserts a new row. Save checks for a non-empty
 * code and name and for a code not used by another row, then inserts or updates with a timestamp
 * and closes. Delete asks first, removes the row and logs the code in t_sync_delete. When the
 * setting set_sunmi_t2_vice_screen is "YES", a customer display is shown on a second screen and
 * released in onDestroy.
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

public class form_addon extends AppCompatActivity {
    SQLiteDatabase posDB;

    EditText fadd_code;
    EditText fadd_name;
    EditText fadd_description;
    EditText fadd_price;
    EditText fadd_uom;
    EditText fadd_cost;
    Spinner fadd_status;

    /**
     * Calendar parts captured on save and delete, only to build this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Format "YYYY-MM-DD HH:MM:SS" with a trailing space, stored as created_date and
     * modified_date.
     */
    String this_time_stamp = "";
    /**
     * An empty value means new-entry mode. It decides the duplicate query, insert versus update,
     * and the update key.
     */
    String selected_addon_id = "";
    /**
     * The code as loaded from the database, kept for the delete log even if the code field is
     * edited.
     */
    String selected_addon_code = "";

    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay  = null;

    /**
     * Only the exact value "YES" turns on the second display.
     */
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_addon);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",
                null);
        // Only the first t_setting row is read. The value stays "" when the table is empty.
        if (cursor_setting != null && cursor_setting.moveToFirst())
        {
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        fadd_code = (EditText) findViewById(R.id.add_code);
        fadd_name = (EditText) findViewById(R.id.add_name);
        fadd_description = (EditText) findViewById(R.id.add_description);
        fadd_price = (EditText) findViewById(R.id.add_price);
        fadd_uom = (EditText) findViewById(R.id.add_uom);
        fadd_cost = (EditText) findViewById(R.id.add_cost);
        fadd_status = (Spinner) findViewById(R.id.add_status);

        // for status spinner
        ArrayList<String> status_list = new ArrayList<>();
        // SelectSpinnerItemByValue matches the stored add_status against these exact strings.
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter status_list_Adapter = new ArrayAdapter(this, R.layout.spinner_default, status_list);
        fadd_status.setAdapter(status_list_Adapter);

        ImageButton button_assign = (ImageButton) findViewById(R.id.btn_addon_assign);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_addon_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_addon_delete);

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            selected_addon_id = extras.getString("AddonID");
            Log.d("Got item id", " " + selected_addon_id);

            // The id is passed as a bound string argument, so it is compared as given in the
            // extra.
            Cursor cursor = posDB.rawQuery("select * from t_addon where add_id = ? " ,
                    new String[] {String.valueOf(selected_addon_id)});
            if (cursor != null && cursor.moveToFirst())
            {
                selected_addon_code         = cursor.getString(cursor.getColumnIndex("add_code"));
                fadd_code.setText(          cursor.getString(cursor.getColumnIndex("add_code")));
                fadd_name.setText(          cursor.getString(cursor.getColumnIndex("add_name")));
                fadd_description.setText(   cursor.getString(cursor.getColumnIndex("add_description")));
                fadd_cost.setText(          cursor.getString(cursor.getColumnIndex("add_cost")));
                fadd_price.setText(         cursor.getString(cursor.getColumnIndex("add_price")));
                fadd_uom.setText(           cursor.getString(cursor.getColumnIndex("add_uom")));

                // If the stored status matches neither entry, the spinner keeps its current
                // selection.
                SelectSpinnerItemByValue(fadd_status, cursor.getString(cursor.getColumnIndex("add_status")));

                button_assign.setVisibility(View.VISIBLE);
                button_delete.setVisibility(View.VISIBLE);
            }
            else
            {
                // No row for the id: the form falls back to new-entry mode by clearing the id and
                // hiding the buttons, so save inserts.
                button_assign.setVisibility(View.GONE);
                button_delete.setVisibility(View.GONE);
                selected_addon_id = "";
            }
            cursor.close();
        }

        button_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                boolean entry_error = false;

                // All checks run before deciding, so several error toasts can appear at once.
                if (String.valueOf(fadd_code.getText().toString()).equals(""))
                {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty",Toast.LENGTH_SHORT).show();
                }


                if (String.valueOf(fadd_name.getText().toString()).equals(""))
                {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty",Toast.LENGTH_SHORT).show();
                }

                // In new mode, any existing row with this code is a duplicate.
                if (selected_addon_id.equals(""))
                {
                    Cursor cursor = posDB.rawQuery("select * from t_addon    where add_code = ? " ,
                            new String[] {fadd_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst())
                    {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fadd_code.getText().toString() + " ",Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }
                else
                {
                    // In edit mode, the form's own row is excluded, so saving with an unchanged
                    // code passes.
                    Cursor cursor = posDB.rawQuery("select * from t_addon    where add_code = ?   and not add_id = ?    " ,
                            new String[] {fadd_code.getText().toString(), selected_addon_id});
                    if (cursor != null && cursor.moveToFirst())
                    {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fadd_code.getText().toString() + " ",Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }

                if (!entry_error)
                {

                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH is zero-based, hence the +1. For example, month index 2
                    // becomes "03" and hour 9 becomes "09".
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min+0)  + ":" + String.format("%02d", sec) + " ";

                    // An empty price or cost is stored as "0". Other text is passed through as
                    // typed.
                    String entry_price = "0";
                    if (fadd_price.getText().toString().equals("")) { entry_price = "0"; }
                    else { entry_price = String.valueOf(fadd_price.getText().toString());}

                    String entry_cost = "0";
                    if (fadd_cost.getText().toString().equals("")) { entry_cost = "0"; }
                    else { entry_cost = String.valueOf(fadd_cost.getText().toString());}

                    if (selected_addon_id.equals(""))
                    {


                        // On insert, created_date and modified_date get the same stamp. The id is
                        // not supplied here.
                        posDB.execSQL("insert into t_addon (   add_code ,   add_name ,   add_description ,   add_price,    add_cost,    add_uom ," +
                                "    add_status,    created_date,    modified_date    ) " +
                                "values (  ?,   ?,   ?,   ?,  ?,  ?,  ?,  ?,  ?  );",
                                new Object[] {fadd_code.getText().toString(), fadd_name.getText().toString(), fadd_description.getText().toString(), entry_price, entry_cost, fadd_uom.getText().toString(), fadd_status.getSelectedItem().toString(), this_time_stamp, this_time_stamp});

                    }
                    else
                    {

                        // The update leaves created_date untouched. Here add_uom comes before
                        // add_cost, and the argument array follows that order.
                        posDB.execSQL("update t_addon set add_code = ?,       " +
                                "add_name = ?,      " +
                                "add_description = ?,      " +
                                "add_price = ?,      " +
                                "add_uom = ?,      " +
                                "add_cost = ?,      " +
                                "add_status = ?,       " +
                                "modified_date = ?  where add_id =?  ;",
                                new Object[] {fadd_code.getText().toString(), fadd_name.getText().toString(), fadd_description.getText().toString(), entry_price, fadd_uom.getText().toString(), entry_cost, fadd_status.getSelectedItem().toString(), this_time_stamp, selected_addon_id});

                    }

                    // The form closes only after a successful write. Any error keeps it open for
                    // correction.
                    finish();
                }

            }});

        button_assign.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The add-on id is passed on under the key "add_id", not "AddonID".
                Intent act_open_entry = new Intent(v.getContext(),assign_addon_product.class);
                act_open_entry.putExtra("add_id", selected_addon_id.toString());
                startActivity(act_open_entry);
            }});

        button_delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {

                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_addon.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                                // Runs only after the user confirms in the dialog.
                                posDB.execSQL("delete from  t_addon where add_id =?  ;", new Object[] {selected_addon_id});


                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                                // Logs the deletion under module 'ADDON' with the code loaded when
                                // the form opened and an empty second code.
                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date ) " +
                                        "values (  'ADDON',   ?,   '',   ?,  ?  );",
                                        new Object[] {String.valueOf(selected_addon_code), this_time_stamp, this_time_stamp});

                                dialog.dismiss();

                                finish();
                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                        .create();

                delete_confirmation_DialogBox.show();

                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            }});

        // The customer display is set up only after all listeners are attached, and only when the
        // setting says "YES".
        if (set_sunmi_t2_vice_screen.equals("YES")) { initScreens(); }

    }

    /**
     * Uses the display at index 1 only when more than one display exists. Otherwise
     * customerDisplay stays null and onDestroy skips releasing it.
     */
    private void initScreens()
    {

        screenManager.init(this);

        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1)
        {
            customerDisplay = new CustomerDisplay(this, displays[1]);

            if (customerDisplay != null)
            {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();

            }
        }
    }

    /**
     * Rounds half-up to at most two decimals through a formatted string. For example, 3.14159
     * becomes 3.14, and 2.0 formats as "2" and parses back to 2.0.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the adapter from position 0 and selects the first item equal to value. With no match,
     * the selection is left as is. The spinner must hold an ArrayAdapter.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closed only if still open.
        if (posDB.isOpen()) { posDB.close(); }

        // Non-null only when initScreens found a second display. The media player is released
        // before the display is hidden.
        if (customerDisplay != null)
        {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }

}
