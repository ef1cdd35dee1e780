/*
 * onCreate loads the row named by selected_printer_id into the text fields and the three spinners,
 * and whether a row comes back decides between add and edit mode. Save checks the fields, checks
 * the code against the other rows, stamps the time, then inserts or updates according to
 * selected_printer_id and finishes. Delete asks for confirmation first. Both handlers use posDB,
 * which opens in onCreate and closes in onDestroy, and both rely on selected_printer_id as
 * onCreate left it.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Edit screen for one t_printer row, opened by f_printer with a "PrinterID" extra: "" adds a
 * printer, a prt_id edits that row. Code and name are required and the code must be unique.
 * Printers are not synced, so a delete writes no t_sync_delete row.
 */
public class form_printer extends AppCompatActivity {

    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";

    SQLiteDatabase posDB;

    /**
     * The prt_id being edited. Empty text means a new printer, and the save handler chooses
     * between insert and update from it.
     */
    String selected_printer_id = "";

    EditText fprt_code, fprt_name, fprt_ip, fprt_port;
    Spinner fprt_job_order_mode, fprt_job_order_text_size, fprt_red_word_addon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_printer);

        // Keeps the display awake while this form is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        fprt_code = findViewById(R.id.prt_code);
        fprt_name = findViewById(R.id.prt_name);
        fprt_ip = findViewById(R.id.prt_ip);
        fprt_port = findViewById(R.id.prt_port);
        fprt_job_order_mode = findViewById(R.id.prt_job_order_mode);
        fprt_job_order_text_size = findViewById(R.id.prt_job_order_text_size);
        fprt_red_word_addon = findViewById(R.id.prt_red_word_addon);

        // The values print_job_order_network reads: "ITEM" prints one slip per item, "BIG" large
        // text, "YES" add-ons in red.
        ArrayList<String> mode_list = new ArrayList<String>();
        mode_list.add("ORDER");
        mode_list.add("ITEM");
        fprt_job_order_mode.setAdapter(new ArrayAdapter(this, R.layout.spinner_default, mode_list));

        ArrayList<String> size_list = new ArrayList<String>();
        size_list.add("SMALL");
        size_list.add("BIG");
        fprt_job_order_text_size.setAdapter(new ArrayAdapter(this, R.layout.spinner_default, size_list));

        ArrayList<String> red_word_list = new ArrayList<String>();
        red_word_list.add("NO");
        red_word_list.add("YES");
        fprt_red_word_addon.setAdapter(new ArrayAdapter(this, R.layout.spinner_default, red_word_list));

        ImageButton button_save = findViewById(R.id.btn_printer_save);
        ImageButton button_delete = findViewById(R.id.btn_printer_delete);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_printer_id = extras.getString("PrinterID");
        }

        // Whether this finds a row decides edit or add mode for the rest of the screen.
        Cursor PrinterDetailCursor = posDB.rawQuery("select * from t_printer where prt_id = ? ", new String[]{selected_printer_id});
        if (PrinterDetailCursor.moveToFirst()) {
            fprt_code.setText(PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_code")));
            fprt_name.setText(PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_name")));
            fprt_ip.setText(PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_ip")));
            fprt_port.setText(PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_port")));
            // The stored text for each spinner is passed to
            // form_payment_mode.SelectSpinnerItemByValue together with the spinner it belongs to.
            form_payment_mode.SelectSpinnerItemByValue(fprt_job_order_mode, PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_job_order_mode")));
            form_payment_mode.SelectSpinnerItemByValue(fprt_job_order_text_size, PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_job_order_text_size")));
            form_payment_mode.SelectSpinnerItemByValue(fprt_red_word_addon, PrinterDetailCursor.getString(PrinterDetailCursor.getColumnIndex("prt_red_word_addon")));
            button_delete.setVisibility(View.VISIBLE);
        } else {
            // Printing always uses port 9100.
            fprt_port.setText("9100");
            button_delete.setVisibility(View.GONE);
            // Cleared so that an id matching no row, for example one deleted meanwhile, leads the
            // save to an insert instead of an update that changes nothing.
            selected_printer_id = "";
        }
        PrinterDetailCursor.close();

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three checks run before the decision, so an empty code and an empty name
                // each raise their own toast in one click.
                boolean entry_error = false;

                if (fprt_code.getText().toString().equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if (fprt_name.getText().toString().equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }
                // The row's own id is left out, so saving an unchanged code is no duplicate.
                Cursor duplicateCursor = posDB.rawQuery("select * from t_printer " +
                        " where prt_code = ? " +
                        " and not prt_id = ? ", new String[]{fprt_code.getText().toString(), selected_printer_id});
                // A code already held by another printer blocks the save. For example, saving code
                // K1 fails while a different row has K1.
                if (duplicateCursor.moveToFirst()) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fprt_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                }
                duplicateCursor.close();

                if (!entry_error) {
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    // Month is 0-based in Calendar, so index 2 is written as 03. The stamp ends
                    // with a space and goes into both created_date and modified_date on insert.
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

                    String code = fprt_code.getText().toString();
                    String name = fprt_name.getText().toString();
                    String ip = fprt_ip.getText().toString();
                    // The port is stored as typed, with no check that it is a number.
                    String port = fprt_port.getText().toString();
                    // Each spinner has a fixed list, so a selection exists and its text is one of
                    // the values set up in onCreate.
                    String mode = fprt_job_order_mode.getSelectedItem().toString();
                    String text_size = fprt_job_order_text_size.getSelectedItem().toString();
                    String red_word_addon = fprt_red_word_addon.getSelectedItem().toString();

                    // Add mode inserts without a prt_id value. Edit mode rewrites every column
                    // except created_date.
                    if (selected_printer_id.equals("")) {
                        posDB.execSQL("insert into t_printer ( prt_code, prt_name, prt_ip, prt_port, prt_job_order_mode, " +
                                " prt_job_order_text_size, prt_red_word_addon, created_date, modified_date " +
                                " ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ? );",
                                new Object[]{code, name, ip, port, mode, text_size, red_word_addon, this_time_stamp, this_time_stamp});
                    } else {
                        posDB.execSQL("update t_printer set prt_code = ?, prt_name = ?, prt_ip = ?, prt_port = ?, " +
                                " prt_job_order_mode = ?, prt_job_order_text_size = ?, prt_red_word_addon = ?, " +
                                " modified_date = ? where prt_id = ? ;",
                                new Object[]{code, name, ip, port, mode, text_size, red_word_addon, this_time_stamp, selected_printer_id});
                    }
                    // Closing the form returns to the screen that opened it, and no result is set.
                    finish();
                }
            }
        });

        // The delete button is visible only in edit mode, so selected_printer_id here names a row
        // that was loaded.
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_printer.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is removed only after Delete is confirmed. Cancel just
                                // closes the dialog.
                                posDB.execSQL("delete from t_printer where prt_id = ? ;", new Object[]{selected_printer_id});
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

                // AlertDialog hands out its buttons only once it has been shown, so the colours
                // are set after show().
                delete_confirmation_DialogBox.show();
                delete_confirmation_DialogBox
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox
                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });
    }

    @Override
    public void onDestroy() {
        // This closes the database that the click handlers use, so they must not run after this
        // point.
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
