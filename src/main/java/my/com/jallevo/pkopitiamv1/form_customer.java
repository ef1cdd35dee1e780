/*
 * Shows a form for adding, editing or deleting one customer row in the local SQLite database
 * pkopitiam_db. onCreate opens the database, reads the first t_setting row, binds the fields and
 * fills the status spinner. If a "CustomerID" extra matches a row, it preloads that row and shows
 * the delete button. The save handler inserts when selected_customer_id is empty and updates
 * otherwise. The delete handler, after confirmation, removes the row and logs its code in
 * t_sync_delete. All handlers share the posDB handle, which onDestroy closes.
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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class form_customer extends AppCompatActivity {


    /**
     * Rebuilt from the clock on every save or delete click, so it always holds the time of the
     * latest write and is shared by both handlers.
     */
    String this_time_stamp = "";
    /**
     * Empty means insert mode. It is set from the "CustomerID" extra and reset to empty when no
     * row has that id, so a later save inserts instead of updating.
     */
    String selected_customer_id = "";
    /**
     * The code as stored when the form opened, captured before the user can edit the field, so the
     * delete log records the code the row really had.
     */
    String selected_customer_code = "";
    SQLiteDatabase posDB;


    EditText fcus_code ;
    EditText fcus_name ;
    EditText fcus_gst_no ;
    EditText fcus_address_delivery ;
    EditText fcus_address_billing ;
    Spinner fcus_status ;



    /**
     * Calendar parts used only to build this_time_stamp; mon holds the zero-based Calendar month,
     * so 0 means January.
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
     * Copied from the set_sunmi_t2_vice_screen column of the first t_setting row; stays empty when
     * the table has no rows.
     */
    String set_sunmi_t2_vice_screen = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_customer);
        // Keeps the display from sleeping while this form is in the foreground.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) ;

        // One handle per activity instance, opened here and closed in onDestroy; every query and
        // write below goes through it.
        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);



        // Only the first row is read, so t_setting is treated as a single-row settings table.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                set_sunmi_t2_vice_screen  = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            }}
        cursor_setting.close();


        fcus_code = findViewById(R.id.cus_code) ;
        fcus_name = findViewById(R.id.cus_name) ;
        fcus_gst_no = findViewById(R.id.cus_gst_no) ;
        fcus_status = findViewById(R.id.cus_status) ;
        fcus_address_delivery = findViewById(R.id.cus_address_delivery) ;
        fcus_address_billing = findViewById(R.id.cus_address_billing) ;


        // status spinner - start
        ArrayList<String> status_list = new ArrayList<String>();
        // These strings must match the stored cus_status values exactly, because
        // SelectSpinnerItemByValue compares with equals; any other stored value leaves the first
        // item, ACTIVE, selected.
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");

        ArrayAdapter status_list_Adapter=new ArrayAdapter(this,R.layout.spinner_default,status_list);
        fcus_status.setAdapter(status_list_Adapter);
        // status spinner - end



        ImageButton button_save = (ImageButton) findViewById(R.id.btn_customer_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_customer_delete);

        // With no extras the form starts empty in insert mode, and the delete button keeps
        // whatever visibility the layout gives it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_customer_id = extras.getString("CustomerID");
            Log.d("Got item id", " " + selected_customer_id);


            // The id string is bound as a query parameter; at most the first matching row is used.
            Cursor cursor = posDB.rawQuery("select * from t_customer where cus_id = ? ", new String[]{String.valueOf(selected_customer_id)});
            if(cursor != null) {
                if (cursor.moveToFirst()) {

                    // Kept separately from the text field so that later edits to the code box do
                    // not change what the delete handler logs.
                    selected_customer_code = cursor.getString(cursor.getColumnIndex("cus_code"));

                    fcus_code.setText(cursor.getString(cursor.getColumnIndex("cus_code")) );
                    fcus_name.setText(cursor.getString(cursor.getColumnIndex("cus_name")) );
                    fcus_gst_no.setText(cursor.getString(cursor.getColumnIndex("cus_gst_no")));
                    // The spinner is set by matching the stored text against the adapter items
                    // rather than by index.
                    SelectSpinnerItemByValue(fcus_status, cursor.getString(cursor.getColumnIndex("cus_status"))  );
                    fcus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("cus_address_delivery")) );
                    fcus_address_billing.setText(cursor.getString(cursor.getColumnIndex("cus_address_billing")) );

                    // The delete button is shown only when an existing row was found, since
                    // deleting needs a real cus_id.
                    button_delete.setVisibility(View.VISIBLE);


                }
                else {
                    // An id with no matching row is treated like a new customer: delete is hidden
                    // and the id cleared so save inserts.
                    button_delete.setVisibility(View.GONE);
                    selected_customer_id = "";
                }
            }

            cursor.close() ;

        }




        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Timestamp format is yyyy-MM-dd HH:mm:ss with a trailing space. For example,
                // Calendar month 0 plus one gives 01, and hour 9 padded by %02d gives 09.
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = "";
                this_time_stamp += yr + "-" + String.format("%02d",  mon + 1)  + "-"   +    String.format("%02d", dy) + " " ;
                this_time_stamp += String.format("%02d", hr+0) + ":"   +    String.format("%02d", min+0) + ":"   +    String.format("%02d", sec) + " " ;

                // Insert mode. cus_id is not supplied here, and created_date and modified_date
                // both get the same timestamp. Field text is written as entered, empty strings
                // included.
                if (selected_customer_id.equals("")) {
                    posDB.execSQL("insert into t_customer (" +
                            "   cus_code ," +
                            "   cus_name ," +
                            "   cus_gst_no ," +
                            "    cus_address_delivery ," +
                            "    cus_address_billing ," +
                            "    cus_status," +
                            "    created_date," +
                            "    modified_date" +
                            "    ) values (" +
                            "  ?," +
                            "   ?," +
                            "   ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?" +
                            "  );",
                            new Object[]{
                                    fcus_code.getText().toString(),
                                    fcus_name.getText().toString(),
                                    fcus_gst_no.getText().toString(),
                                    fcus_address_delivery.getText().toString(),
                                    fcus_address_billing.getText().toString(),
                                    fcus_status.getSelectedItem().toString(),
                                    this_time_stamp,
                                    this_time_stamp
                            });

                } else {
                    // Update mode rewrites every edited column but leaves created_date untouched,
                    // so only modified_date moves forward.
                    posDB.execSQL("update t_customer  set " +
                            "cus_code = ?," +
                            "       cus_name = ?," +
                            "      cus_gst_no = ?," +
                            "      cus_address_delivery = ?," +
                            "      cus_address_billing = ?," +
                            "      cus_status = ?," +
                            "       modified_date = ?" +
                            "  where cus_id = ?  ;",
                            new Object[]{
                                    fcus_code.getText().toString(),
                                    fcus_name.getText().toString(),
                                    fcus_gst_no.getText().toString(),
                                    fcus_address_delivery.getText().toString(),
                                    fcus_address_billing.getText().toString(),
                                    fcus_status.getSelectedItem().toString(),
                                    this_time_stamp,
                                    selected_customer_id
                            });
                }


                // Closes the form right after the write; the activity that opened it sees the
                // change on its own next read.
                finish();
            }
        });



        // Deletion goes through a confirmation dialog; nothing is written unless the Delete button
        // is pressed.
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_customer.this)

                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is removed by id first; the sync record below then uses
                                // selected_customer_code, since the row itself is gone.
                                posDB.execSQL("delete from  t_customer where cus_id = ?  ;", new Object[]{selected_customer_id});


                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = "";
                                this_time_stamp += yr + "-" + String.format("%02d",  mon + 1)  + "-"   +    String.format("%02d", dy) + " " ;
                                this_time_stamp += String.format("%02d", hr+0) + ":"   +    String.format("%02d", min+0) + ":"   +    String.format("%02d", sec) + " ";

                                // Records the deletion as module CUSTOMER, with del_code1 holding
                                // the customer code and del_code2 left as an empty string; both
                                // date columns get the delete time.
                                posDB.execSQL("insert into t_sync_delete (" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "    modified_date" +
                                        "    ) values (" +
                                        "  'CUSTOMER'," +
                                        "   ?," +
                                        "   ''," +
                                        "   ?," +
                                        "  ?" +
                                        "  );",
                                        new Object[]{selected_customer_code, this_time_stamp, this_time_stamp});


                                dialog.dismiss();
                                finish();
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Cancel only closes the dialog, so the form stays open with its
                                // data unchanged.
                                dialog.dismiss();
                            }
                        }).create();
                delete_confirmation_DialogBox.show();
                // Button colours are set after show(), once the dialog has created its buttons.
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
            customerDisplay = new CustomerDisplay(form_customer.this, displays[1]);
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



    /**
     * Scans the adapter items in order and selects the first one equal to value. If none match,
     * the current selection is kept. The cast requires the spinner's adapter to be an ArrayAdapter
     * of strings, as the status spinner's is.
     */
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
     * Closes the shared database handle if it is still open, and releases the customer display
     * only when one was created.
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
