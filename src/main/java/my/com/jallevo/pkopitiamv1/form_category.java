/*
 * Edits one row of the t_category table, or creates a new one, in a form screen. onCreate opens
 * the local database and fills the spinners: the menu group spinner comes from t_menu_group and
 * the sorting and status spinners from fixed lists. If a CategoryID extra is passed, it loads that
 * row into the fields. The save listener checks the fields and looks for a duplicate code, then
 * inserts or updates the row. The delete listener asks for confirmation, removes the row and logs
 * its code in t_sync_delete. The database handle stays open until onDestroy, because both
 * listeners run later and use it.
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
import java.util.LinkedHashMap;
import java.util.Map;

public class form_category extends AppCompatActivity {


    /**
     * Opened in onCreate and closed in onDestroy. The save and delete listeners use it between
     * those two points, so it must stay open while the form is showing.
     */
    SQLiteDatabase posDB;
    EditText fcat_code;
    EditText fcat_name;
    Spinner fcat_menugroup_code;
    Spinner fcat_item_sorting;
    EditText fcat_sorting;
    Spinner fcat_status;

    /**
     * Maps menu group code to menu group name. It is a LinkedHashMap so the spinner shows entries
     * in insertion order, with the blank entry first.
     */
    LinkedHashMap mapData;

    /**
     * Scratch fields that both listeners overwrite each time they build this_time_stamp. They are
     * not read anywhere else.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String this_time_stamp = "";
    /**
     * An empty string means the form is in insert mode. It holds a cat_id only when the row for
     * the passed CategoryID was found.
     */
    String selected_category_id = "";
    /**
     * The code as it was loaded, before any edit. The delete listener records this value in
     * t_sync_delete, not the text currently in the code field.
     */
    String selected_category_code = "";

    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_category);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        // Only the first row of t_setting is read. The value stays an empty string if the table
        // has no rows.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);

        if (cursor_setting != null) {

            if (cursor_setting.moveToFirst()) {
                set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            }
        }
        cursor_setting.close();

        fcat_code = (EditText) findViewById(R.id.cat_code);
        fcat_name = (EditText) findViewById(R.id.cat_name);
        fcat_menugroup_code = (Spinner) findViewById(R.id.cat_menugroup_code);
        fcat_item_sorting = (Spinner) findViewById(R.id.cat_item_sorting);
        fcat_status = (Spinner) findViewById(R.id.cat_status);

        Cursor c2;
        mapData = new LinkedHashMap();
        // Blank key "" shown as "-". Selecting it saves an empty menu group code, and it is the
        // default position 0 when no stored code matches.
        mapData.put("", "-");

        //for menu group code list
        c2 = posDB.rawQuery("SELECT * FROM t_menu_group   ", null);

        if (c2 != null && c2.getCount() > 0) {
            c2.moveToFirst();

            if (c2 != null) {
                do {
                    // A code that appears twice keeps its first position in the map, but takes the
                    // name of the later row.
                    mapData.put(c2.getString(c2.getColumnIndex("mng_code")), c2.getString(c2.getColumnIndex("mng_name")));
                } while (c2.moveToNext());
            }

        }
        c2.close();


        LinkedHashMapAdapter Menugroup_adapter = new LinkedHashMapAdapter(this, R.layout.simple_spinner_item_my, mapData);
        Menugroup_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        fcat_menugroup_code.setAdapter(Menugroup_adapter);

        //for sorting field
        ArrayList<String> item_sorting_list = new ArrayList<String>();
        // These strings are stored as they are in cat_item_sorting. SelectSpinnerItemByValue later
        // matches the stored text against them exactly.
        item_sorting_list.add("CODE");
        item_sorting_list.add("NAME");
        item_sorting_list.add("PRICE");

        ArrayAdapter<String> item_sorting_list_Adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_default, item_sorting_list);

        fcat_item_sorting.setAdapter(item_sorting_list_Adapter);

        //for status field
        ArrayList<String> status_list = new ArrayList<String>();
        // Stored as they are in cat_status and matched back the same way when a row is loaded.
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");

        ArrayAdapter<String> status_list_Adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);

        fcat_status.setAdapter(status_list_Adapter);


        ImageButton button_save = (ImageButton) findViewById(R.id.btn_category_save);
        final ImageButton button_delete = (ImageButton) findViewById(R.id.btn_category_delete);

        // With no extras the form stays in insert mode, and the delete button keeps the visibility
        // set by the layout.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            selected_category_id = extras.getString("CategoryID");
            Log.d("Got item id", " " + selected_category_id);

            Cursor cursor = posDB.rawQuery("select * from t_category where cat_id = ? ",
                    new String[]{selected_category_id});

            if (cursor != null) {

                // If no row has that id, the form falls back to insert mode and hides delete, so
                // saving creates a new category.
                if (cursor.moveToFirst()) {
                    selected_category_code = cursor.getString(cursor.getColumnIndex("cat_code"));

                    fcat_code.setText(cursor.getString(cursor.getColumnIndex("cat_code")));
                    fcat_name.setText(cursor.getString(cursor.getColumnIndex("cat_name")));
                    // The stored cat_menu_group_code is matched against map keys, not names. An
                    // unknown code leaves the spinner on "-".
                    SelectSpinnerItemByKey(fcat_menugroup_code, cursor.getString(cursor.getColumnIndex("cat_menu_group_code")));
                    SelectSpinnerItemByValue(fcat_item_sorting, cursor.getString(cursor.getColumnIndex("cat_item_sorting")));
                    SelectSpinnerItemByValue(fcat_status, cursor.getString(cursor.getColumnIndex("cat_status")));

                    button_delete.setVisibility(View.VISIBLE);

                } else {
                    button_delete.setVisibility(View.GONE);
                    selected_category_id = "";
                }
            }

            cursor.close();

        }




        button_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Every check runs even after one fails, so an empty code and an empty name
                // produce two toasts.
                boolean entry_error = false;

                if (String.valueOf(fcat_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty",
                            Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fcat_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty",
                            Toast.LENGTH_SHORT).show();
                }
                                // to check for duplicate code
                if ( selected_category_id.equals("")) {

                    // In insert mode, any existing row with the same code blocks the save.
                    Cursor cursor = posDB.rawQuery("select * from t_category    where cat_code = ? ",
                            new String[]{fcat_code.getText().toString()});

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " +
                                            fcat_code.getText().toString() + " ",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();


                } else {

                    // In edit mode the row's own cat_id is excluded. Saving with the code
                    // unchanged therefore passes, while taking another row's code fails.
                    Cursor cursor = posDB.rawQuery("select * from t_category    where cat_code = ?   and not cat_id = ?    ",
                            new String[]{fcat_code.getText().toString(), selected_category_id});

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " +
                                            fcat_code.getText().toString() + " ",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    cursor.close();

                }


                // On any error the form stays open with the user's input in place.
                if (!entry_error) {

                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH is zero-based, hence the +1; a month index of 2 becomes "03".
                    // Each part is padded to two digits, so 9 o'clock becomes "09". The string
                    // ends with a trailing space.
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";


                    // The selected item is a Map.Entry from the LinkedHashMapAdapter. Its key is
                    // the menu group code, which is "" for "-".
                    Map.Entry<String, String> item_menugroup = (Map.Entry<String, String>) fcat_menugroup_code.getSelectedItem();
                    String menugroup_code = item_menugroup.getKey();

                    // On insert, cat_sorting is fixed at '999' and created_date and modified_date
                    // get the same stamp. The update branch changes neither cat_sorting nor
                    // created_date.
                    if (selected_category_id.equals("")) {
                        //insert
                        posDB.execSQL("insert into t_category (   cat_code ,   cat_name ,   cat_menu_group_code ,   cat_sorting,    cat_item_sorting,    cat_status,    created_date,    modified_date    ) values (  ?,   ?,   ?,   '999',  ?,  ?,  ?,  ?  );",
                                new Object[]{fcat_code.getText().toString(), fcat_name.getText().toString(), menugroup_code, fcat_item_sorting.getSelectedItem().toString(), fcat_status.getSelectedItem().toString(), this_time_stamp, this_time_stamp});
                    } else {
                        //update
                        posDB.execSQL("update t_category set " +
                                "cat_code = ?, " +
                                "      cat_name = ?, " +
                                "     cat_menu_group_code = ?, " +
                                "     cat_item_sorting = ?, " +
                                "      cat_status = ?, " +
                                "      modified_date = ?  " +
                                " where cat_id =?  ;",
                                new Object[]{fcat_code.getText().toString(), fcat_name.getText().toString(), menugroup_code, fcat_item_sorting.getSelectedItem().toString(), fcat_status.getSelectedItem().toString(), this_time_stamp, selected_category_id});
                    }
                    // Closes the form only after a successful insert or update.
                    finish();
                }

            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing is deleted until the positive button is pressed. Cancel only closes the
                // dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_category.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Removes the row by cat_id, the id passed in through the intent
                                // extras.
                                posDB.execSQL("delete from  t_category where cat_id =?  ;", new Object[]{selected_category_id});

                                final Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp += String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";

                                // Adds a deletion log row with module 'CATEGORY', the code as it
                                // was loaded and an empty second code, for a later sync to pick
                                // up.
                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date    ) values (  'CATEGORY',   ?,   '',   ?,  ?  );",
                                        new Object[]{selected_category_code, this_time_stamp, this_time_stamp});

                                dialog.dismiss();
                                // Closes the form, since the row it was editing no longer exists.
                                finish();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // show() comes first because an AlertDialog's buttons are only created when it is
                // shown. getButton before that would return null.
                delete_confirmation_DialogBox.show();
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            }
        });


        if (set_sunmi_t2_vice_screen.equals("YES")) {
        }


    }

    /**
     * Uses the display list from screenManager. When more than one display exists, it shows a
     * CustomerDisplay on the second one, at index 1, and starts its blank-with-video view.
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
     * Searches the adapter's entries in order and selects the first whose key equals value. If
     * none matches, including when value is null, the selection is left unchanged. The spinner
     * must use a LinkedHashMapAdapter or the cast fails.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);
            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Formats with at most two decimals using HALF_UP rounding, then parses the text back to a
     * double. For example, 3.14159 becomes "3.14" and then 3.14, and 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Compares each adapter string with value and selects the first equal one. An unmatched or
     * null value leaves the current selection unchanged. The spinner must use an ArrayAdapter of
     * strings.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {

        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Closes the shared database only if it is still open. If a CustomerDisplay was created, its
     * media player is released and it is hidden.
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
