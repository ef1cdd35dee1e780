/*
 * Edits one account row of the t_user table in the app's local SQLite database: login fields, a
 * role chosen from a two-entry spinner, and thirteen permission checkboxes. onCreate opens the
 * database and reads one setting. When the screen is launched with a "UserID" extra that matches a
 * row, onCreate fills the form from that row and shows the delete button. selected_user_id is the
 * state both click listeners share: empty means save inserts a new row, otherwise save updates
 * that row and delete removes it. Save validates the name fields and username uniqueness before
 * writing, both actions close the screen when they succeed, and onDestroy closes the database.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class form_user extends AppCompatActivity {

    /**
     * Holds the "yyyy-MM-dd HH:mm:ss " stamp rebuilt on each successful save and written to
     * created_date, modified_date or both.
     */
    String this_time_stamp = "";
    /**
     * Text inputs whose contents are saved exactly as typed, with no trimming.
     */
    EditText fuser_username;
    EditText fuser_full_name;
    EditText fuser_password;
    Spinner fuser_group;

    /**
     * Permission checkboxes, each loaded from and saved to its matching usr_ column of t_user.
     */
    CheckBox fview_today_sales;
    CheckBox fview_daily_sales;
    CheckBox fview_monthly_sales;
    CheckBox fview_product_analysis;
    CheckBox fview_gst_document;

    CheckBox fview_order_history;
    CheckBox fview_sales_transaction;
    CheckBox fview_closing_transaction;

    CheckBox fview_inventory_balance;
    CheckBox fview_stock_count;
    CheckBox fview_stock_transaction;

    CheckBox fview_orderapp_order;
    CheckBox fview_orderapp_inventory;

    SQLiteDatabase posDB;
    /**
     * Refilled from the current clock on each save and used only to build this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Empty for a new user; otherwise the usr_id of the row loaded in onCreate, which decides
     * insert versus update on save and names the row to delete.
     */
    String selected_user_id = "";
    String set_sunmi_t2_vice_screen = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_user);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opens, or creates if absent, the app-private database file; the handle stays open for
        // the listeners below and is closed in onDestroy.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);//create/open posDB
        // Only the first row of t_setting is read; if the table has no rows the setting keeps its
        // empty default.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);

        if (cursor_setting != null && cursor_setting.moveToFirst())
        {
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        fuser_username = (EditText) findViewById(R.id.user_name);
        fuser_full_name = (EditText) findViewById(R.id.user_full_name);
        fuser_password = (EditText) findViewById(R.id.user_password);
        fuser_group = (Spinner) findViewById(R.id.user_group);

        fview_today_sales = (CheckBox) findViewById(R.id.user_view_today_sales);
        fview_daily_sales = (CheckBox) findViewById(R.id.user_view_daily_sales);
        fview_monthly_sales = (CheckBox) findViewById(R.id.user_view_monthly_sales);
        fview_product_analysis = (CheckBox) findViewById(R.id.user_view_product_analysis);
        fview_gst_document = (CheckBox) findViewById(R.id.user_view_gst_document);

        fview_order_history = (CheckBox) findViewById(R.id.user_view_order_history);
        fview_sales_transaction = (CheckBox) findViewById(R.id.user_view_sales_transaction);
        fview_closing_transaction = (CheckBox) findViewById(R.id.user_view_closing_transaction);

        fview_inventory_balance = (CheckBox) findViewById(R.id.usr_view_inventory_balance);
        fview_stock_count = (CheckBox) findViewById(R.id.usr_view_stock_count);
        fview_stock_transaction = (CheckBox) findViewById(R.id.usr_view_stock_transaction);

        fview_orderapp_order = (CheckBox) findViewById(R.id.user_orderapp_order);
        fview_orderapp_inventory = (CheckBox) findViewById(R.id.user_orderapp_inventory);

        // These two entries are the only values a saved user can get for usr_group, since save
        // stores the selected item's text.
        ArrayList<String> group_list = new ArrayList<String>();
        group_list.add("Admin");
        group_list.add("User");

        ArrayAdapter<String> group_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, group_list);
        fuser_group.setAdapter(group_list_Adapter);

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_user_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_user_delete);

        // Without extras the form starts blank for a new user, and the delete button keeps the
        // visibility set by the layout.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            selected_user_id = extras.getString("UserID");
            Log.d("Got item id", " " + selected_user_id);

            // The id is bound as a parameter, so it is matched as a value rather than spliced into
            // the SQL text.
            Cursor cursor =
            posDB.rawQuery("select *    from t_user     where usr_id = ? ", new String[]{String.valueOf(selected_user_id)});

            if (cursor != null && cursor.moveToFirst())
            {
                fuser_username.setText(cursor.getString(cursor.getColumnIndex("usr_name")));
                fuser_full_name.setText(cursor.getString(cursor.getColumnIndex("usr_full_name")));
                fuser_password.setText(cursor.getString(cursor.getColumnIndex("usr_password")));

                // Selects the spinner entry whose text equals the stored group; a stored group
                // matching neither entry leaves the spinner on its first entry, "Admin".
                SelectSpinnerItemByValue(fuser_group, cursor.getString(cursor.getColumnIndex("usr_group")));

                // Each flag column holds "YES" when the permission is granted; any other stored
                // text, including empty, leaves the box unchecked.
                if(cursor.getString(cursor.getColumnIndex("usr_view_today_sales")).equals("YES")) {fview_today_sales.setChecked(true);} else {fview_today_sales.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_daily_sales")).equals("YES")) {fview_daily_sales.setChecked(true);} else {fview_daily_sales.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_monthly_sales")).equals("YES")) {fview_monthly_sales.setChecked(true);} else {fview_monthly_sales.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_gst_document")).equals("YES")) {fview_gst_document.setChecked(true);} else {fview_gst_document.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_product_analysis")).equals("YES")) {fview_product_analysis.setChecked(true);} else {fview_product_analysis.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_order_history")).equals("YES")) {fview_order_history.setChecked(true);} else {fview_order_history.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_sales_transaction")).equals("YES")) {fview_sales_transaction.setChecked(true);} else {fview_sales_transaction.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_closing_transaction")).equals("YES")) {fview_closing_transaction.setChecked(true);} else {fview_closing_transaction.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_orderapp_order")).equals("YES")) {fview_orderapp_order.setChecked(true);} else {fview_orderapp_order.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_orderapp_inventory")).equals("YES")) {fview_orderapp_inventory.setChecked(true);} else {fview_orderapp_inventory.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_inventory_balance")).equals("YES")) {fview_inventory_balance.setChecked(true);} else {fview_inventory_balance.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_stock_count")).equals("YES")) {fview_stock_count.setChecked(true);} else {fview_stock_count.setChecked(false);}
                if(cursor.getString(cursor.getColumnIndex("usr_view_stock_transaction")).equals("YES")) {fview_stock_transaction.setChecked(true);} else {fview_stock_transaction.setChecked(false);}

                // Delete is offered only when an existing row was actually loaded.
                button_delete.setVisibility(View.VISIBLE);

            } else {
                // If the id matched no row, it is cleared so a later save inserts a new user
                // instead of updating a row that does not exist.
                button_delete.setVisibility(View.GONE);
                selected_user_id = "";
            }
            cursor.close();
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            // Both empty-field checks always run, so a toast appears for each missing field; the
            // password field is not checked and may be saved empty.
            boolean entry_error = false;

            // The check compares only with the empty string, so a username made of spaces passes.
            if(String.valueOf(fuser_username.getText().toString()).equals(""))
                {entry_error = true; Toast.makeText(getApplicationContext(), "Username is empty", Toast.LENGTH_SHORT).show();}
            if(String.valueOf(fuser_full_name.getText().toString()).equals(""))
                {entry_error = true; Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();}

            // For a new user, any existing row with the same name counts as a clash.
            if(selected_user_id.equals(""))
            {
                Cursor cursor =
                posDB.rawQuery("select * from t_user    where usr_name = ? ", new String[]{fuser_username.getText().toString()});

                if (cursor != null && cursor.moveToFirst())
                {entry_error = true; Toast.makeText(getApplicationContext(), "Duplicate Username Found for " + fuser_username.getText().toString() + " ", Toast.LENGTH_SHORT).show();}
                cursor.close();
            }
            else
            {
                // When editing, the row's own id is excluded so saving without renaming passes;
                // for example, editing id 7 while keeping its name finds only row 7, which the
                // not-usr_id condition drops, so no duplicate is reported.
                Cursor cursor =
                posDB.rawQuery("select * from t_user    where usr_name = ?   and not usr_id = ?    ", new String[]{fuser_username.getText().toString(), selected_user_id});

                if (cursor != null && cursor.moveToFirst())
                {entry_error = true; Toast.makeText(getApplicationContext(), "Duplicate Username Found for " + fuser_username.getText().toString() + " ", Toast.LENGTH_SHORT).show();}
                cursor.close();
            }

            // On any error nothing is written and the screen stays open with the entered values.
            if (!entry_error)
            {
                // The clock is read only after validation passes, so the stamp marks the moment of
                // the write.
                Calendar c = Calendar.getInstance();

                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                // Calendar.MONTH is zero-based, hence the +1: a raw month of 2 is written as "03".
                // Every part is zero-padded to two digits, and the finished stamp ends with a
                // trailing space.
                this_time_stamp =  String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", (hr + 00)) + ":" + String.format("%02d", (min + 00)) +  ":" + String.format("%02d", sec) + " ";

                // permission flags are stored as "YES" or empty
                String usr_view_today_sales = "";
                String usr_view_daily_sales = "";
                String usr_view_monthly_sales = "";
                String usr_view_gst_document = "";
                String usr_view_product_analysis = "";
                String usr_view_order_history = "";
                String usr_view_sales_transaction = "";
                String usr_view_closing_transaction = "";

                String usr_orderapp_order = "";
                String usr_orderapp_inventory = "";
                String usr_view_inventory_balance = "";
                String usr_view_stock_count = "";
                String usr_view_stock_transaction = "";

                // A checked box becomes "YES" and an unchecked one an empty string, matching the
                // load in onCreate, where only "YES" checks a box.
                if(fview_today_sales.isChecked()) {usr_view_today_sales = "YES";} else {usr_view_today_sales = "";}
                if(fview_daily_sales.isChecked()) {usr_view_daily_sales = "YES";} else {usr_view_daily_sales = "";}
                if(fview_monthly_sales.isChecked()) {usr_view_monthly_sales = "YES";} else {usr_view_monthly_sales = "";}
                if(fview_gst_document.isChecked()) {usr_view_gst_document = "YES";} else {usr_view_gst_document = "";}
                if(fview_product_analysis.isChecked()) {usr_view_product_analysis = "YES";} else {usr_view_product_analysis = "";}
                if(fview_order_history.isChecked()) {usr_view_order_history = "YES";} else {usr_view_order_history = "";}
                if(fview_sales_transaction.isChecked()) {usr_view_sales_transaction = "YES";} else {usr_view_sales_transaction = "";}
                if(fview_closing_transaction.isChecked()) {usr_view_closing_transaction = "YES";} else {usr_view_closing_transaction = "";}

                if(fview_orderapp_order.isChecked()) {usr_orderapp_order = "YES";} else {usr_orderapp_order = "";}
                if(fview_orderapp_inventory.isChecked()) {usr_orderapp_inventory = "YES";} else {usr_orderapp_inventory = "";}
                if(fview_inventory_balance.isChecked()) {usr_view_inventory_balance = "YES";} else {usr_view_inventory_balance = "";}
                if(fview_stock_count.isChecked()) {usr_view_stock_count = "YES";} else {usr_view_stock_count = "";}
                if(fview_stock_transaction.isChecked()) {usr_view_stock_transaction = "YES";} else {usr_view_stock_transaction = "";}


                if(selected_user_id.equals(""))
                {
                    // The 19 placeholders are bound in the order of the column list, which puts
                    // the inventory and stock flags before the order-app flags, so the array below
                    // must keep that same order; created_date and modified_date both receive the
                    // same stamp.
                    posDB.execSQL("insert into t_user (" +
                    "   usr_name ," +
                    "   usr_full_name ," +
                    "   usr_password ," +
                    "   usr_group ," +
                    "   usr_view_today_sales ," +
                    "   usr_view_daily_sales ," +
                    "   usr_view_monthly_sales ," +
                    "   usr_view_gst_document ," +
                    "   usr_view_product_analysis ," +
                    "   usr_view_order_history ," +
                    "   usr_view_sales_transaction ," +
                    "   usr_view_closing_transaction ," +
                    "   usr_view_inventory_balance ," +
                    "   usr_view_stock_count ," +
                    "   usr_view_stock_transaction ," +
                    "   usr_orderapp_order ," +
                    "   usr_orderapp_inventory ," +
                    "   created_date," +
                    "   modified_date" +
                    "   ) values (" +
                    " ?," +
                    "   ?," +
                    "   ?," +
                    "   ?," +

                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?," +
                    "  ?" +
                    " );",
                    new Object[]{
                    fuser_username.getText().toString(),
                    fuser_full_name.getText().toString(),
                    fuser_password.getText().toString(),
                    fuser_group.getSelectedItem().toString(),

                    usr_view_today_sales,
                    usr_view_daily_sales,
                    usr_view_monthly_sales,
                    usr_view_gst_document,
                    usr_view_product_analysis,
                    usr_view_order_history,
                    usr_view_sales_transaction,
                    usr_view_closing_transaction,
                    usr_view_inventory_balance,
                    usr_view_stock_count,
                    usr_view_stock_transaction,
                    usr_orderapp_order,
                    usr_orderapp_inventory,
                    this_time_stamp,
                    this_time_stamp});
                }
                else
                {
                   // created_date is left unchanged and only modified_date is refreshed; the last
                   // array element binds the where clause's usr_id, after the 18 set values.
                   posDB.execSQL("update t_user set" +
                    " usr_name = ?, " +
                    "      usr_full_name = ?, " +
                    "      usr_password = ?, " +
                    "      usr_group = ?, " +

                    "      usr_view_today_sales = ?, " +
                    "      usr_view_daily_sales = ?, " +
                    "      usr_view_monthly_sales = ?, " +
                    "      usr_view_gst_document = ?, " +
                    "      usr_view_product_analysis = ?, " +
                    "      usr_view_order_history = ?, " +
                    "      usr_view_sales_transaction = ?, " +
                    "      usr_view_closing_transaction = ?, " +
                    "      usr_view_inventory_balance = ?, " +
                    "      usr_view_stock_count = ?, " +
                    "      usr_view_stock_transaction = ?, " +
                    "      usr_orderapp_order = ?, " +
                    "      usr_orderapp_inventory = ?, " +

                    "      modified_date = ?" +

                    "  where usr_id = ?  ;",
                    new Object[]{
                    fuser_username.getText().toString(),
                    fuser_full_name.getText().toString(),
                    fuser_password.getText().toString(),
                    fuser_group.getSelectedItem().toString(),

                    usr_view_today_sales,
                    usr_view_daily_sales,
                    usr_view_monthly_sales,
                    usr_view_gst_document,
                    usr_view_product_analysis,
                    usr_view_order_history,
                    usr_view_sales_transaction,
                    usr_view_closing_transaction,
                    usr_view_inventory_balance,
                    usr_view_stock_count,
                    usr_view_stock_transaction,
                    usr_orderapp_order,
                    usr_orderapp_inventory,

                    this_time_stamp,

                    selected_user_id});
                }
                // Reached only after a successful insert or update, returning to the previous
                // screen.
                finish();
            }
            }
        });

        // The button is made visible only after onCreate loaded an existing row, so
        // selected_user_id then holds that row's id.
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The row is removed only after the user confirms in this dialog; the negative button
            // just closes it.
            AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_user.this)
            .setTitle("Delete")
            .setMessage("Do you want to Delete this item?")
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Deletes by id alone; whatever is currently typed in the form is ignored.
                    posDB.execSQL("delete from  t_user  where usr_id = ?  ;", new Object[]{selected_user_id});
                    dialog.dismiss();
                    // Closes the screen after the delete, since the form now shows a row that no
                    // longer exists.
                    finish();
                }})
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
            delete_confirmation_DialogBox.show();
            // getButton is called after show() because the dialog's buttons exist only once it has
            // been shown; both buttons are then tinted with the app's primary color.
            delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });

        if (set_sunmi_t2_vice_screen.equals("YES")){
        }
    }

    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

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

    double roundTwoDecimals(double d){
        DecimalFormat twoDForm = new DecimalFormat("#.##"); twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d)); }

    /**
     * Scans the spinner's adapter from the top and selects the first item equal to value, then
     * stops; with no match, or a null value, the current selection is left unchanged. For example,
     * "User" in the Admin/User list selects position 1. The spinner's adapter must be an
     * ArrayAdapter, or the cast fails.
     */
    public  static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++){
            if(adapter.getItem(position).equals(value)){
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The open check keeps close from being called on a handle that is already closed.
        if (posDB.isOpen()) {posDB.close();}
        if (customerDisplay != null) {customerDisplay.releaseMediaPlayer();customerDisplay.hide();}
    }
}
