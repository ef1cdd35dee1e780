/*
 * Shows one cart line from the local pkopitiam_db database, chosen by the "crt_id" intent extra,
 * with its product, price, quantity, discount, service-charge and tax fields. When a special
 * password is configured, the editable fields start locked, and access_special_module unlocks them
 * once the password matches. Save checks the quantity's decimal places against the product's
 * pdt_decimal_quantity, writes the inputs back to t_cart and then calls calculate_cart_item on a
 * new calculation for the same id. Void copies the cart row into t_cart_void in the separate
 * transaction database, then deletes the row and its addon, flavor, drink and instruction rows.
 * The four sub-item buttons open child screens for the same id, and onResume reloads the row so
 * their changes appear on return.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class form_cart extends AppCompatActivity {

    /**
     * posDB holds settings, the active user, products and the live cart, while tranDB only
     * receives void records here; both are opened in onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    TextView fpdt_code, fpdt_name, fpdt_uom;
    TextView fpdt_addon_amount, fpdt_drink_amount, fpdt_flavor_amount;
    TextView fpdt_service_charge_amount;
    EditText fpdt_service_charge_percentage;
    TextView fpdt_gst_amount, fpdt_total_amount;
    ImageButton button_edit, button_save, button_delete;

    EditText fpdt_price, fpdt_quantity, fpdt_discount_percentage,fpdt_discount_value;

    /**
     * Id of the cart row on screen; every query, update, delete and child-screen launch in this
     * activity uses it, and it stays empty when the intent carries no extras.
     */
    String selected_crt_id = "";

    /**
     * Filled from the first t_setting row in onCreate; set_special_password decides whether fields
     * start locked, and an empty value leaves them editable with the edit button hidden.
     */
    String set_gst = "", set_gst_computation = "";
    String set_special_password = "";
    String current_user_name = "";

    /**
     * Only set_service_charge_computation is read in this activity: the value "ITEM" lets the
     * unlocked screen edit the per-item service-charge percentage.
     */
    String set_service_charge_computation = "" ;
    double set_service_charge_percentage = 0  ;
    String set_service_charge_subjected_to_tax = ""  ;

    TextView fpdt_barcode;
    TextView fpdt_gst_code, fpdt_gst_mode, fpdt_gst_percentage;
    /**
     * Scratch date parts shared by save and void; both overwrite them from a fresh Calendar just
     * before building this_time_stamp.
     */
    private int mon;
    private int yr;
    private int dy;
    private int sec;
    private int min;
    private int hr;

    /**
     * Built as year-MM-dd HH:mm:ss with a trailing space, zero-padded to two digits, and stored as
     * modified_date on save or crt_void_datetime on void.
     */
    String this_time_stamp = "" ;

    /**
     * Exactly "YES" gives a plain confirm dialog for voiding; any other value, including empty,
     * requires the special password and a reason.
     */
    String set_void_item_without_password_reason = "";

    /**
     * customerDisplay stays null unless the vice-screen setting is "YES" and a second display
     * exists, so onDestroy must check it before releasing.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    /**
     * Compared with "YES" at the end of onCreate to decide whether initScreens runs.
     */
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart);

        // Keeps the screen awake while this item is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        //load setting
        Cursor cursor =  posDB.rawQuery("select * from t_setting " , null);
        // Only the first t_setting row is read; if there is none, every setting keeps its empty or
        // zero default, which leaves the fields unlocked.
        if(cursor != null && cursor.moveToFirst()) {
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_special_password = cursor.getString(cursor.getColumnIndex("set_special_password"));
            set_service_charge_computation =  cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
            set_service_charge_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"));
            set_service_charge_subjected_to_tax =  cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax"));
            set_sunmi_t2_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));

            set_void_item_without_password_reason = cursor.getString(cursor.getColumnIndex("set_void_item_without_password_reason"));
        }
        cursor.close();

        current_user_name = "";
        // The first t_user_active row names the user stamped on void records; the "" prefix turns
        // a null aur_name into the text "null" rather than a null value.
        Cursor cursor_active =  posDB.rawQuery("select * from t_user_active     " , null);
        if(cursor_active != null && cursor_active.moveToFirst()) {
            current_user_name = "" + cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // Binds the display-only fields; price, quantity, discounts and service-charge percentage
        // are EditTexts because they can be unlocked for editing.
        fpdt_code = (TextView) findViewById(R.id.pdt_code);
        fpdt_name = (TextView) findViewById(R.id.pdt_name);
        fpdt_uom = (TextView) findViewById(R.id.pdt_uom);

        fpdt_addon_amount = (TextView) findViewById(R.id.pdt_addon_amount);
        fpdt_service_charge_amount = (TextView) findViewById(R.id.pdt_service_charge_amount);
        fpdt_service_charge_percentage = (EditText) findViewById(R.id.pdt_service_charge_percentage);

        fpdt_gst_mode = (TextView) findViewById(R.id.pdt_gst_mode);
        fpdt_gst_code = (TextView) findViewById(R.id.pdt_gst_code);
        fpdt_gst_percentage = (TextView) findViewById(R.id.pdt_gst_percentage);

        fpdt_price = (EditText) findViewById(R.id.pdt_price);
        fpdt_quantity = (EditText) findViewById(R.id.pdt_quantity);
        fpdt_discount_percentage = (EditText) findViewById(R.id.pdt_discount_percentage);
        fpdt_discount_value = (EditText) findViewById(R.id.pdt_discount_value);
        fpdt_gst_amount = (TextView) findViewById(R.id.pdt_gst_amount);
        fpdt_total_amount = (TextView) findViewById(R.id.pdt_total_amount);

        final ImageButton button_instruction = (ImageButton) findViewById(R.id.btn_product_instruction);
        final ImageButton button_flavor = (ImageButton) findViewById(R.id.btn_product_flavor);
        final ImageButton button_drink = (ImageButton) findViewById(R.id.btn_product_drink);
        final ImageButton button_addon = (ImageButton) findViewById(R.id.btn_product_addon);

        button_edit = (ImageButton) findViewById(R.id.btn_product_edit);
        button_save= (ImageButton) findViewById(R.id.btn_product_save);
        button_delete= (ImageButton) findViewById(R.id.btn_product_delete);


        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // The incoming key is "crt_id", while child screens are launched with "CrtID"; each
            // side must keep its own key.
            selected_crt_id = extras.getString("crt_id");
            //The key argument here must match that used in the other activity

            Log.d("Got item id"," " + selected_crt_id);

            // Loading here fills the fields before the lock decision below; onResume reloads them
            // again, both right after creation and on every return from a child screen.
            load_item_data();

        }

        // With no special password, editing is open from the start, so only the edit button is
        // hidden; otherwise the editable fields are disabled and save is hidden until
        // access_special_module succeeds.
        if ( set_special_password.equals("")){
            button_edit.setVisibility(View.GONE);
        }
        else{
            //close these fields
            fpdt_price.setEnabled(false);
            fpdt_quantity.setEnabled(false);
            fpdt_discount_percentage.setEnabled(false);
            fpdt_discount_value.setEnabled(false);
            fpdt_service_charge_percentage.setEnabled(false);

            button_save.setVisibility(View.GONE);
        }

        // Edit only opens the password prompt; the actual unlocking and button swap happen in
        // access_special_module.
        button_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                access_special_module();

            }
        });

        // save

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Any failed check sets this flag, which skips the update and leaves the screen
                // open so the user can correct the quantity.
                boolean field_error_found = false;

                // check decimal places
                String txt_quantity = String.valueOf(fpdt_quantity.getText().toString());
                // Counts digits after the first dot, for example "2.50" has its dot at index 1, so
                // decimalPlaces = 4 - 1 - 1 = 2; no dot leaves it at 0.
                int integerPlaces = txt_quantity.indexOf('.');
                int decimalPlaces =0 ;
                if (integerPlaces >= 0) {
                    decimalPlaces = txt_quantity.length() - integerPlaces - 1;
                    // A leading dot such as ".5" is rewritten in the field as "0.5"; a lone "."
                    // becomes "0.", which Double.valueOf later reads as 0.
                    if(integerPlaces <=0){
                        fpdt_quantity.setText("0"+txt_quantity);
                    }
                }

                // this_product_id was set by load_item_data; if no product row matches, no decimal
                // rule is applied and the save goes ahead.
                Cursor cursor_pdt =  posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[]{ String.valueOf(this_product_id) });
                if(cursor_pdt != null && cursor_pdt.moveToFirst()){

                    // pdt_decimal_quantity "0" to "3" is the maximum number of decimals allowed,
                    // so "1" accepts 1.5 and rejects 1.25; any other value skips the check.
                    if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")){
                        if ( decimalPlaces > 0 ){
                            Toast err_msg = Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                            err_msg.setGravity(Gravity.CENTER, 0, 10);
                            err_msg.show();
                            field_error_found = true;
                        }
                    }
                    else if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")){
                        if ( decimalPlaces > 1 ){
                            Toast err_msg = Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                            err_msg.setGravity(Gravity.CENTER, 0, 10);
                            err_msg.show();
                            field_error_found = true;
                        }
                    }
                    else if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")){
                        if ( decimalPlaces > 2 ){
                            Toast err_msg = Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                            err_msg.setGravity(Gravity.CENTER, 0, 10);
                            err_msg.show();
                            field_error_found = true;
                        }
                    }
                    else if ( cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")){
                        if ( decimalPlaces > 3 ){
                            Toast err_msg = Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                            err_msg.setGravity(Gravity.CENTER, 0, 10);
                            err_msg.show();
                            field_error_found = true;
                        }
                    }
                }
                cursor_pdt.close();

                if ( field_error_found == false ) {

                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH counts from zero, so one is added; for example, month index 2
                    // is written as "03".
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", (hr+0)) + ":" + String.format("%02d", (min+0)) + ":" + String.format("%02d", (sec)) + " ";

                    double input_price = 0;
                    // Empty text or a lone "." would make Double.valueOf throw, so these inputs
                    // fall back to 0 instead.
                    if(fpdt_price.getText().toString().equals("") || fpdt_price.getText().toString().equals(".")){
                    }
                    else{
                        input_price = Double.valueOf(fpdt_price.getText().toString());
                    }

                    double input_quantity = 0;
                    // Quantity only guards against empty text, because a lone dot was already
                    // rewritten to "0." above.
                    if(fpdt_quantity.getText().toString().equals("")){
                    }
                    else{
                        input_quantity = Double.valueOf(fpdt_quantity.getText().toString());
                    }

                    double input_discount_percentage = 0;
                    if(fpdt_discount_percentage.getText().toString().equals("") || fpdt_discount_percentage.getText().toString().equals(".")){
                    }
                    else{
                        input_discount_percentage = Double.valueOf(fpdt_discount_percentage.getText().toString());
                    }

                    double input_discount_value = 0;
                    if(fpdt_discount_value.getText().toString().equals("") || fpdt_discount_value.getText().toString().equals(".")){
                    }
                    else{
                        input_discount_value = Double.valueOf(fpdt_discount_value.getText().toString());
                    }

                    // An empty percentage is written back as "0" so that the parse on the next
                    // line succeeds and the stored value is 0.
                    if( fpdt_service_charge_percentage.getText().toString().equals("")){
                        fpdt_service_charge_percentage.setText("0");
                    }

                    double this_item_service_charge_percentage = Double.valueOf(fpdt_service_charge_percentage.getText().toString());


                    // Only the raw inputs are written, as String.valueOf of doubles, for example a
                    // quantity of 2 is stored as "2.0"; totals, tax and service-charge amounts are
                    // left to the calculation call that follows.
                    posDB.execSQL("update t_cart set " +
                            " crt_quantity = ?," +
                            "       crt_price = ?,"+

                            "      crt_total_service_charge_percentage = ?,"+

                            "      crt_discount_percentage = ?,"+
                            "      crt_discount_value = ?,"+

                            "      modified_date = ?  " +
                            "where crt_id = ?  ;",
                            new Object[]{
                                    String.valueOf(input_quantity),
                                    String.valueOf(input_price),
                                    String.valueOf(this_item_service_charge_percentage),
                                    String.valueOf(input_discount_percentage),
                                    String.valueOf(input_discount_value),
                                    this_time_stamp,
                                    String.valueOf(selected_crt_id)
                            });



                    // Runs after the update, so calculate_cart_item reads the new inputs for this
                    // crt_id; the activity then finishes and control returns to the calling
                    // screen.
                    calculation Mycalculation = new calculation(getApplicationContext());
                    Mycalculation.calculate_cart_item(selected_crt_id);

                    form_cart.this.finish();
                }

            }
        });

        // delete

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // void with or without password

                if (set_void_item_without_password_reason.equals("YES") ){

                    AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_cart.this)

                            // set message and title
                            .setTitle("Void Cart Item")
                            .setMessage( "Are you sure?" )


                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // An empty reason is archived in crt_reason when no password
                                    // is required.
                                    delete_cart_item("");
                                    dialog.dismiss();
                                    form_cart.this.finish();

                                }

                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .create();

                    delete_confirmation_DialogBox.show();

                    // The buttons are coloured after show() because an AlertDialog's buttons are
                    // only available once the dialog is shown.
                    Button b = delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    Button c = delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
                    c.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                }
                else {

                    // The inflated layout supplies the special_password and reason fields read in
                    // the Delete handler below.
                    LayoutInflater factory = LayoutInflater.from(form_cart.this);
                    final View promptPassword = factory.inflate(R.layout.prompt_special_password_and_reason, null);

                    AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_cart.this)

                            // set message and title
                            .setTitle("Void Cart Item")
                            .setMessage( "Please enter Special Password and Reason to proceed" )
                            .setView(promptPassword)

                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                // Checks run in order: a non-empty password, an exact match with
                                // set_special_password, then a non-empty reason; only when all
                                // three pass is the item voided and the screen closed, and each
                                // failure shows its own toast.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The listener receives a DialogInterface, so it is cast to
                                    // Dialog to look up views inside the inflated layout.
                                    Dialog dlg = (Dialog) dialog;

                                    final EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                                    final EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);

                                    if ( etxtPassword.getText().toString().length() > 0){
                                        String input_pwd  = etxtPassword.getText().toString();

                                        if (input_pwd.equals(set_special_password)){

                                            // void
                                            if (  etxtReason.getText().toString().equals("") ){

                                                Toast err_msg = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                                                err_msg.setGravity(Gravity.CENTER, 0, 10);
                                                err_msg.show();

                                            }
                                            else{

                                                // The reason is archived with the copied row;
                                                // delete_cart_item runs before finish so that both
                                                // writes complete while this activity still holds
                                                // the databases.
                                                delete_cart_item(etxtReason.getText().toString());

                                                dialog.dismiss();
                                                form_cart.this.finish();
                                            }
                                        }
                                        else{
                                            Toast err_msg = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                            err_msg.setGravity(Gravity.CENTER, 0, 10);
                                            err_msg.show();
                                        }

                                    }
                                    else{
                                        Toast err_msg = Toast.makeText(getApplicationContext(), "Password is empty", Toast.LENGTH_SHORT);
                                        err_msg.setGravity(Gravity.CENTER, 0, 10);
                                        err_msg.show();

                                    }

                                }


                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .create();

                    delete_confirmation_DialogBox.show();

                    Button b = delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    Button c = delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
                    c.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

                }







            }
        });

        button_instruction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each sub-item screen receives the same cart id under "CrtID"; when it closes,
                // onResume reloads this row so changed totals appear.
                Intent act_open_entry = new Intent(getApplicationContext(), form_cart_instruction.class);
                act_open_entry.putExtra("CrtID", selected_crt_id); //Optional parameters

                startActivity(act_open_entry);

            }
        });

        button_drink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent act_open_entry = new Intent(getApplicationContext(), form_cart_drink.class);
                act_open_entry.putExtra("CrtID", selected_crt_id); //Optional parameters

                startActivity(act_open_entry);

            }
        });


        button_flavor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent act_open_entry = new Intent(getApplicationContext(), form_cart_flavor.class);
                act_open_entry.putExtra("CrtID", selected_crt_id); //Optional parameters

                startActivity(act_open_entry);

            }
        });


        button_addon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent act_open_entry = new Intent(getApplicationContext(), form_cart_addon.class);
                act_open_entry.putExtra("CrtID", selected_crt_id); //Optional parameters

                startActivity(act_open_entry);

            }
        });

        // The customer display is set up last, after all views and listeners are bound.
        if (set_sunmi_t2_vice_screen.equals("YES")) {
            initScreens();
        }


    }

    /**
     * Uses the second entry of the display list, index 1, for the customer-facing screen; with a
     * single display, customerDisplay stays null and nothing is shown.
     */
    private void initScreens() {

        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();

        if(displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);

            if (customerDisplay != null) {

                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }

        }
    }

    /**
     * Archives the cart row with the voiding user, time and reason into tranDB, then removes the
     * row and its child rows from posDB; when no cart row matches, nothing is archived but the
     * deletes still run.
     */
    public void delete_cart_item(String this_reason){

        Cursor cursor =  posDB.rawQuery("select * from t_cart where crt_id = ? " , new String[]{ String.valueOf(selected_crt_id) });
        if(cursor != null && cursor.moveToFirst()) {

            // Builds the same timestamp format as save, so void times and modified dates compare
            // as text.
            final Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
            this_time_stamp = this_time_stamp + String.format("%02d", (hr+0)) + ":" + String.format("%02d", (min+0)) + ":" + String.format("%02d", (sec)) + " ";


            // The 35 columns, 35 placeholders and 35 values must stay in the same order: the user
            // and time first, 32 copied cart columns, the reason, then the row's original
            // created_date and modified_date.
            tranDB.execSQL("insert into t_cart_void " +
                    " ( crt_void_user_name, " +
                    "   crt_void_datetime, " +

                    " crt_cart_id, crt_customer_code, crt_customer_name " +
                    " , crt_customer_address_billing " +
                    " , crt_customer_address_delivery " +
                    " , crt_customer_gst_no " +
                    " , crt_customer_discount " +

                    " , crt_product_id " +
                    " , crt_product_code " +
                    " , crt_product_barcode " +
                    " , crt_product_name " +
                    " , crt_product_description  " +

                    " , crt_price " +
                    " ,  crt_cost " +

                    " ,  crt_quantity " +
                    " ,  crt_uom " +
                    " ,  crt_total_addon " +
                    " ,  crt_total_drink " +
                    " ,  crt_total_flavor " +
                    " ,  crt_attribute " +
                    " ,  crt_size " +

                    " ,  crt_discount_percentage " +
                    " ,  crt_discount_value " +
                    " ,  crt_discount_total " +

                    " ,  crt_total_before_gst " +

                    " ,  crt_gst_mode " +
                    " ,  crt_gst_code " +
                    " ,  crt_gst_percentage " +
                    " ,  crt_gst_amount " +

                    " ,  crt_total_amount " +
                    " ,  crt_reason" +

                    " ,  created_date " +
                    " ,  modified_date " +
                    "   ) " +
                    " values ( " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ? " +

                    ");",
                    new Object[]{
                            current_user_name,
                            this_time_stamp,

                            column_text(cursor, "crt_cart_id"),
                            column_text(cursor, "crt_customer_code"),
                            column_text(cursor, "crt_customer_name"),
                            column_text(cursor, "crt_customer_address_billing"),
                            column_text(cursor, "crt_customer_address_delivery"),
                            column_text(cursor, "crt_customer_gst_no"),
                            column_text(cursor, "crt_customer_discount"),

                            column_text(cursor, "crt_product_id"),
                            column_text(cursor, "crt_product_code"),
                            column_text(cursor, "crt_product_barcode"),
                            column_text(cursor, "crt_product_name"),
                            column_text(cursor, "crt_product_description"),

                            column_text(cursor, "crt_price"),
                            column_text(cursor, "crt_cost"),

                            column_text(cursor, "crt_quantity"),
                            column_text(cursor, "crt_uom"),
                            column_text(cursor, "crt_total_addon"),
                            column_text(cursor, "crt_total_drink"),
                            column_text(cursor, "crt_total_flavor"),
                            column_text(cursor, "crt_attribute"),
                            column_text(cursor, "crt_size"),

                            column_text(cursor, "crt_discount_percentage"),
                            column_text(cursor, "crt_discount_value"),
                            column_text(cursor, "crt_discount_total"),

                            column_text(cursor, "crt_total_before_gst"),

                            column_text(cursor, "crt_gst_mode"),
                            column_text(cursor, "crt_gst_code"),
                            column_text(cursor, "crt_gst_percentage"),
                            column_text(cursor, "crt_gst_amount"),

                            column_text(cursor, "crt_total_amount"),
                            String.valueOf(this_reason),
                            column_text(cursor, "created_date"),
                            column_text(cursor, "modified_date")
                    });

        }

        cursor.close();

        // The cart row is removed first, and then the addon, flavor, drink and instruction rows
        // keyed by the same crt_id, so that no child rows are left behind.
        posDB.execSQL("delete from  t_cart where crt_id = ?  ;", new Object[]{ String.valueOf(selected_crt_id) });

        posDB.execSQL("delete from  t_cart_addon where crd_crt_id = ?  ;", new Object[]{ String.valueOf(selected_crt_id) });
        posDB.execSQL("delete from  t_cart_flavor where crf_crt_id = ?  ;", new Object[]{ String.valueOf(selected_crt_id) });
        posDB.execSQL("delete from  t_cart_drink where crd_crt_id = ?  ;", new Object[]{ String.valueOf(selected_crt_id) });
        posDB.execSQL("delete from  t_cart_instruction where cri_crt_id = ?  ;", new Object[]{ String.valueOf(selected_crt_id) });


    }

    /**
     * Reads a column by name as text; String.valueOf turns a null cell into the string "null", so
     * voided copies never store SQL NULL for these fields.
     */
    private String column_text(Cursor cursor, String column) {
        return String.valueOf(cursor.getString(cursor.getColumnIndex(column)));
    }

    /**
     * Shows a password prompt; on a match, it re-enables the same fields that onCreate disabled
     * and swaps the edit button for save.
     */
    public void access_special_module(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View promptPassword = factory.inflate(R.layout.prompt_special_password, null);

        // prompt admin password
        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)

                .setTitle("Edit Item")

                .setMessage("Enter Special Password to Proceed")

                .setView(promptPassword)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        Dialog dlg = (Dialog) dialog;
                        final EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);

                        // An empty password does nothing, with no toast, and the dialog simply
                        // closes.
                        if ( etxtPassword.getText().toString().length() > 0 ){

                            String input_pwd  = etxtPassword.getText().toString();

                            if (input_pwd.equals(set_special_password)) {
                                // access granted...

                                dlg.dismiss();

                                fpdt_price.setEnabled(true);
                                fpdt_quantity.setEnabled(true);
                                fpdt_discount_percentage.setEnabled(true);
                                fpdt_discount_value.setEnabled(true);

                                // The service-charge percentage stays locked unless
                                // set_service_charge_computation is "ITEM", so under other modes
                                // its stored value is saved back unchanged.
                                if ( set_service_charge_computation.equals("ITEM") ){
                                    fpdt_service_charge_percentage.setEnabled(true);
                                }


                                // show and hide buttons
                                button_edit.setVisibility(View.GONE);
                                // Save becomes visible only here or when no special password
                                // exists, so saving always follows a successful unlock when
                                // locking is on.
                                button_save.setVisibility(View.VISIBLE);



                            }
                            else{

                                Toast err_msg = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                err_msg.setGravity(Gravity.CENTER, 0, 10);
                                err_msg.show();

                            }

                        }

                    }

                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create();

        myAdminDialogBox.show();

        Button b = myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        Button c = myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
        c.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    /**
     * Copies one t_cart row into the fields and remembers its product id for save's decimal check;
     * if no row matches, the fields keep whatever text they held.
     */
    public void load_item_data(){
        Cursor cursor =  posDB.rawQuery("select * from t_cart where crt_id = ? " , new String[]{ String.valueOf(selected_crt_id) });
        if(cursor != null && cursor.moveToFirst()) {
            fpdt_code.setText(cursor.getString(cursor.getColumnIndex("crt_product_code")));
            fpdt_name.setText(cursor.getString(cursor.getColumnIndex("crt_product_name")));
            fpdt_uom.setText(cursor.getString(cursor.getColumnIndex("crt_uom")));

            fpdt_addon_amount.setText(cursor.getString(cursor.getColumnIndex("crt_total_addon")));
            // sc
            fpdt_service_charge_amount.setText(cursor.getString(cursor.getColumnIndex("crt_total_service_charge")));


            fpdt_service_charge_percentage.setText(cursor.getString(cursor.getColumnIndex("crt_total_service_charge_percentage")));

            fpdt_gst_mode.setText(cursor.getString(cursor.getColumnIndex("crt_gst_mode")));
            fpdt_gst_code.setText(cursor.getString(cursor.getColumnIndex("crt_gst_code")));
            fpdt_gst_percentage.setText(cursor.getString(cursor.getColumnIndex("crt_gst_percentage")));

            fpdt_price.setText(cursor.getString(cursor.getColumnIndex("crt_price")));
            fpdt_quantity.setText(cursor.getString(cursor.getColumnIndex("crt_quantity")));
            fpdt_discount_percentage.setText(cursor.getString(cursor.getColumnIndex("crt_discount_percentage")));
            fpdt_discount_value.setText(cursor.getString(cursor.getColumnIndex("crt_discount_value")));
            fpdt_gst_amount.setText(cursor.getString(cursor.getColumnIndex("crt_gst_amount")));
            fpdt_total_amount.setText(cursor.getString(cursor.getColumnIndex("crt_total_amount")));

            // Stored for the decimal-quantity lookup in the save handler.
            this_product_id = cursor.getString(cursor.getColumnIndex("crt_product_id"));

        }
        cursor.close();


    }

    @Override
    public void onResume() {
        // Reloading on every resume shows totals changed by the addon, drink, flavor or
        // instruction screens.
        super.onResume();

        load_item_data();

    }


    /**
     * Empty until load_item_data finds the cart row; save queries t_product with this value.
     */
    String this_product_id = "";

    /**
     * Formats with "#.##" and half-up rounding, then parses back, for example 3.14159 becomes
     * "3.14" and then 3.14, while 12.0 becomes "12" because the pattern drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the spinner's adapter from the start and selects the first item equal to value; with
     * no match, the current selection is kept, and the cast assumes an ArrayAdapter of String.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value))    {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Closes both databases and, if a customer display was created, releases its media player
     * before hiding it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        // The isOpen checks keep close from running on a database that is already closed.
        if (posDB.isOpen() ){
            posDB.close();
        }

        if (tranDB.isOpen() ){
            tranDB.close();
        }

        // release mediaplayer
        if (customerDisplay != null) {
            // The media player is released before the display is hidden.
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }

}
