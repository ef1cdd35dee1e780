/*
 * An Android screen for editing one invoice line item that is already stored in the transaction
 * database. onCreate reads the shop settings from the POS database, binds the views and calls
 * load_item_data, which fills the fields from the t_invoice_item row named by the "ivi_id" extra.
 * onResume calls load_item_data again, so edits made in the add-on or instruction screens show on
 * return. The save button checks the quantity's decimal places against the product's
 * pdt_decimal_quantity setting, then writes the edited numbers back, passes the item id to
 * calculate_order_item and finishes with a "SAVED" result.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class form_order_item extends AppCompatActivity {

    /**
     * posDB holds the t_setting and t_product tables and tranDB holds t_invoice_item. Both are
     * opened in onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB, tranDB;

    /**
     * this_product_id is empty until load_item_data finds the item row. The save handler uses it
     * to look up the product's decimal-quantity rule.
     */
    String this_product_id = "", this_time_stamp = "";
    /**
     * selected_ivi_id comes from the launching intent and is the key for every read and write of
     * the item row. selected_orh_id is read from the row's ivi_order_id.
     */
    String selected_ivi_id = "", selected_orh_id =  "";

    String  set_gst = "", set_gst_computation = "";
    /**
     * Starts at 0 so that adding the setting's value in onCreate leaves exactly that value.
     */
    float set_gst_percentage = 0;

    float set_service_charge_percentage = 0;
    String set_service_charge_subjected_to_tax = "", set_service_charge_computation = "";

    private int yr, mon, dy, hr, min, sec;


    TextView
            fpdt_code,
            fpdt_name,
            fpdt_uom,
            fpdt_addon_amount,
            fpdt_service_charge_amount,
            fpdt_gst_mode,
            fpdt_gst_code,
            fpdt_gst_amount,
            fpdt_total_amount,
            fpdt_gst_percentage
            ;

    EditText fpdt_service_charge_percentage, fpdt_price, fpdt_quantity, fpdt_discount_value, fpdt_discount_percentage;

    /**
     * The second display found here is the one initScreens uses for the customer-facing view.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;

    String  set_sunmi_t2_vice_screen = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_order_item);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        posDB = this.openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        Cursor c;
        // Only the first t_setting row is read. If the table is empty, every setting keeps its
        // default, so the string comparisons below still work.
        c = posDB.rawQuery("select * from t_setting ", null);
        if ((c != null)  && c.moveToFirst()) {
            set_gst = c.getString(c.getColumnIndex("set_gst"));
            set_gst_computation = c.getString(c.getColumnIndex("set_gst_computation"));
            set_service_charge_subjected_to_tax = c.getString(c.getColumnIndex("set_service_charge_subjected_to_tax"));

            set_gst_percentage = set_gst_percentage + c.getFloat(c.getColumnIndex("set_gst_percentage"));
            set_service_charge_percentage = set_service_charge_percentage + c.getFloat(c.getColumnIndex("set_service_charge_percentage"));

            set_sunmi_t2_vice_screen =  c.getString(c.getColumnIndex("set_sunmi_t2_vice_screen"));
            set_service_charge_computation = c.getString(c.getColumnIndex("set_service_charge_computation"));

        }
        c.close();

        fpdt_code = (TextView)findViewById(R.id.pdt_code);
        fpdt_name = (TextView)findViewById(R.id.pdt_name);
        fpdt_uom = (TextView)findViewById(R.id.pdt_uom);

        fpdt_addon_amount = (TextView)findViewById(R.id.pdt_addon_amount);
        fpdt_service_charge_amount = (TextView)findViewById(R.id.pdt_service_charge_amount);
        fpdt_service_charge_percentage = (EditText)findViewById(R.id.pdt_service_charge_percentage);
        // The service charge percentage can be edited only when the computation setting is exactly
        // "ITEM". With any other value the loaded percentage is shown read-only.
        if (set_service_charge_computation.equals("ITEM")) {
            fpdt_service_charge_percentage.setEnabled(true);
        } else {
            fpdt_service_charge_percentage.setEnabled(false);
        }

        fpdt_gst_mode = (TextView)findViewById(R.id.pdt_gst_mode);
        fpdt_gst_code = (TextView)findViewById(R.id.pdt_gst_code);
        fpdt_gst_percentage = (TextView)findViewById(R.id.pdt_gst_percentage);

        fpdt_price = (EditText)findViewById(R.id.pdt_price);
        fpdt_quantity = (EditText)findViewById(R.id.pdt_quantity);

        fpdt_discount_percentage = (EditText)findViewById(R.id.pdt_discount_percentage);
        fpdt_discount_value = (EditText)findViewById(R.id.pdt_discount_value);

        fpdt_gst_amount = (TextView)findViewById(R.id.pdt_gst_amount);
        fpdt_total_amount = (TextView)findViewById(R.id.pdt_total_amount);

        final ImageButton button_instruction = (ImageButton) findViewById(R.id.btn_product_instruction);
        final ImageButton button_flavor = (ImageButton) findViewById(R.id.btn_product_flavor);
        final ImageButton button_drink = (ImageButton) findViewById(R.id.btn_product_drink);
        final ImageButton button_addon = (ImageButton) findViewById(R.id.btn_product_addon);
        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_product_save);

        Bundle extras = getIntent().getExtras();
        // Without extras, selected_ivi_id stays empty, no row matches it, and the form keeps its
        // layout defaults.
        if(extras != null){

            selected_ivi_id = extras.getString("ivi_id");
            Log.d("Got item id", " " + selected_ivi_id);

            load_item_data();
        }


          button_save.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  boolean field_error_found = false;
                  String this_string;
                  int indexOfDot;

                  // Only the quantity text is checked for decimal places. Example: "1.25" has its
                  // dot at index 1 and length 4, so decimalPlaces is 4 - 1 - 1 = 2.
                  this_string = String.valueOf(fpdt_quantity.getText().toString());
                  indexOfDot = this_string.indexOf('.');
                  int decimalPlaces = 0;
                  if (indexOfDot >= 0) {
                      decimalPlaces = this_string.length() - indexOfDot - 1;

                      // Inside this branch the index is at least 0, so this test means the dot is
                      // the first character. This turns "." into "0.", which Double.valueOf reads
                      // as 0, because the quantity parse below treats only the empty string as 0.
                      // decimalPlaces was taken from the original text, and the added '0' does not
                      // change it.
                      if (indexOfDot <= 0) {
                          // Decimal point occured in the 1st character of the string.  Redisplay with a '0' in front.
                          fpdt_quantity.setText("0" + this_string);
                      }
                  }

                  Cursor cursor_pdt;
                  // The rule is taken from the product row found through this_product_id. If no
                  // product matches, or pdt_decimal_quantity is not "0" to "3", no decimal limit
                  // applies.
                  cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[]{this_product_id});
                  if ((cursor_pdt != null)  && cursor_pdt.moveToFirst()) {

                      if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                          // check number is whole number (0 decimal place)
                          if (decimalPlaces > 0) {
                              Toast toast1 = Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number",Toast.LENGTH_SHORT);
                              toast1.setGravity(Gravity.CENTER,0,10);
                              toast1.show();

                              field_error_found = true;
                          }
                      } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                          // check number has at most 1 decimal place
                          if (decimalPlaces > 1) {
                              // With a setting of "1", quantity "1.25" (two places) fails here and
                              // a toast is shown. "1.5" passes.
                              Toast toast1 = Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number",Toast.LENGTH_SHORT);
                              toast1.setGravity(Gravity.CENTER,0,10);
                              toast1.show();

                              field_error_found = true;
                          }
                      } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                          // check number has at most 2 decimal places
                          if (decimalPlaces > 2) {
                              Toast toast1 = Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number",Toast.LENGTH_SHORT);
                              toast1.setGravity(Gravity.CENTER,0,10);
                              toast1.show();

                              field_error_found = true;
                          }
                      } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                          // check number has at most 3 decimal places
                          if (decimalPlaces > 3) {
                              Toast toast1 = Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number",Toast.LENGTH_SHORT);
                              toast1.setGravity(Gravity.CENTER,0,10);
                              toast1.show();

                              field_error_found = true;
                          }
                      }
                  }
                  cursor_pdt.close();


                  // Any failed check leaves the activity open with nothing written, so the user
                  // can correct the quantity.
                  if (field_error_found == false) {
                      Calendar c = Calendar.getInstance();
                      yr = c.get(Calendar.YEAR);
                      mon = c.get(Calendar.MONTH);
                      dy = c.get(Calendar.DAY_OF_MONTH);
                      hr = c.get(Calendar.HOUR_OF_DAY);
                      min = c.get(Calendar.MINUTE);
                      sec = c.get(Calendar.SECOND);
                      // Calendar months start at 0, so 1 is added; for example, index 2 becomes
                      // "03". The stamp ends up as "yyyy-MM-dd HH:mm:ss" plus a trailing space,
                      // and it is stored as modified_date.
                      this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                      this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


                      double  input_price = 0, input_quantity = 0;
                      double  input_discount_value = 0, input_discount_percentage = 0, this_item_service_charge_percentage;

                      // Empty or lone "." in price or discount fields count as 0, so
                      // Double.valueOf never sees text it cannot parse.
                      if (fpdt_price.getText().toString().equals("") || fpdt_price.getText().toString().equals(".")) {
                          input_price = 0;
                      } else {
                          input_price = Double.valueOf(fpdt_price.getText().toString());
                      }
                      if (fpdt_quantity.getText().toString().equals("")) {
                          input_quantity = 0;
                      } else {
                          input_quantity = Double.valueOf(fpdt_quantity.getText().toString());
                      }

                      if (fpdt_discount_percentage.getText().toString().equals("") || fpdt_discount_percentage.getText().toString().equals(".")) {
                          input_discount_percentage = 0;
                      } else {
                          input_discount_percentage = Double.valueOf(fpdt_discount_percentage.getText().toString());
                      }
                      if (fpdt_discount_value.getText().toString().equals("") || fpdt_discount_value.getText().toString().equals(".")) {
                          input_discount_value = 0;
                      } else {
                          input_discount_value = Double.valueOf(fpdt_discount_value.getText().toString());
                      }

                      // An empty service charge box is set to "0", so the parse on the next line
                      // succeeds and 0 is what gets stored.
                      if (fpdt_service_charge_percentage.getText().toString().equals("")) {
                          fpdt_service_charge_percentage.setText("0");
                      }
                      this_item_service_charge_percentage = Double.valueOf(fpdt_service_charge_percentage.getText().toString());

                      // parsed only as a check; the value itself is not used
                      if (!fpdt_gst_percentage.getText().toString().equals("")) {
                          Double.valueOf(fpdt_gst_percentage.getText().toString());
                      }


                      // Each number is written as String.valueOf(double), "2.0" for a quantity
                      // typed as "2". The REAL column keeps 2.0, which the cursor reads back as "2".
                      tranDB.execSQL("update t_invoice_item set " +
                              "ivi_quantity = ?, " +
                              "      ivi_price = ?, " +
                              "      ivi_total_service_charge_percentage = ?, " +
                              "      ivi_discount_percentage = ?, " +
                              "      ivi_discount_value = ?, " +
                              "      modified_date = ? " +
                              " where ivi_id = ?  ;",
                              new Object[]{
                                      String.valueOf(input_quantity),
                                      String.valueOf(input_price),
                                      String.valueOf(this_item_service_charge_percentage),
                                      String.valueOf(input_discount_percentage),
                                      String.valueOf(input_discount_value),
                                      this_time_stamp,
                                      selected_ivi_id});


                      // Runs only after the update above, so calculate_order_item works from the
                      // new quantity, price, service charge and discount values for this item.
                      calculation Mycalculation = new calculation(getApplicationContext());
                      Mycalculation.calculate_order_item(selected_ivi_id);

                      // The caller gets RESULT_OK with result "SAVED" to tell this exit apart from
                      // leaving without saving.
                      Intent returnIntent = new Intent();
                      returnIntent.putExtra("result","SAVED");
                      setResult(Activity.RESULT_OK,returnIntent);

                      finish();

                  }

            }
        });


        button_addon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The add-on screen gets the item id under the key "IviID". When it closes,
                // onResume reloads this item's fields.
                Intent act_open_entry = new Intent(getApplicationContext(), form_order_item_addon.class);
                act_open_entry.putExtra("IviID",selected_ivi_id);
                startActivity(act_open_entry);

            }
        });
        button_instruction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the instruction screen with the same "IviID" extra as the add-on screen.
                Intent act_open_entry = new Intent(getApplicationContext(), form_order_item_instruction.class);
                act_open_entry.putExtra("IviID",selected_ivi_id);
                startActivity(act_open_entry);


            }
        });
        button_drink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        button_flavor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });


        if (set_sunmi_t2_vice_screen.equals("YES")) {
        }


    }

    /**
     * Only a second display (index 1) gets a CustomerDisplay. With a single display,
     * customerDisplay stays null and onDestroy skips releasing it.
     */
    private void initScreens() {
        // initialize the screen manager.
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
     * Copies the stored item row into the views and sets this_product_id for the save check.
     * Called from onCreate and again from onResume, so on first start it runs twice.
     */
    public void load_item_data() {

        Cursor c;
        c = tranDB.rawQuery("select * from t_invoice_item where ivi_id = ? ", new String[]{selected_ivi_id});
        // If the id matches no row, every field and this_product_id keep their earlier values.
        if ((c != null)  && c.moveToFirst()) {

            selected_orh_id = c.getString(c.getColumnIndex("ivi_order_id"));

            fpdt_code.setText(c.getString(c.getColumnIndex("ivi_product_code")));
            fpdt_name.setText(c.getString(c.getColumnIndex("ivi_product_name")));
            fpdt_uom.setText(c.getString(c.getColumnIndex("ivi_uom")));

            fpdt_addon_amount.setText(c.getString(c.getColumnIndex("ivi_total_addon")));

            fpdt_service_charge_amount.setText(c.getString(c.getColumnIndex("ivi_total_service_charge")));
            // The stored percentage fills the editable box even when onCreate has disabled it, so
            // saving writes it back unchanged.
            fpdt_service_charge_percentage.setText(c.getString(c.getColumnIndex("ivi_total_service_charge_percentage")));

            fpdt_gst_mode.setText(c.getString(c.getColumnIndex("ivi_gst_mode")));
            fpdt_gst_code.setText(c.getString(c.getColumnIndex("ivi_gst_code")));
            fpdt_gst_percentage.setText(c.getString(c.getColumnIndex("ivi_gst_percentage")));

            fpdt_price.setText(c.getString(c.getColumnIndex("ivi_price")));
            // The quantity shown here is what the save handler checks for decimal places, so the
            // stored value's text form decides the count.
            fpdt_quantity.setText(c.getString(c.getColumnIndex("ivi_quantity")));

            fpdt_discount_percentage.setText(c.getString(c.getColumnIndex("ivi_discount_percentage")));
            fpdt_discount_value.setText(c.getString(c.getColumnIndex("ivi_discount_value")));

            fpdt_gst_amount.setText(c.getString(c.getColumnIndex("ivi_gst_amount")));
            fpdt_total_amount.setText(c.getString(c.getColumnIndex("ivi_total_amount")));

            this_product_id = c.getString(c.getColumnIndex("ivi_product_id"));
        }
        c.close();

    }

    @Override
    public void onResume() {
        super.onResume();

        load_item_data();

    }

    /**
     * Formats with at most two fraction digits, rounding half up, then parses the text back to a
     * double. Example: 0.125 becomes "0.13" and so 0.13. The "#" pattern drops trailing zeros, so
     * 3.10 becomes 3.1.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the adapter from position 0 and selects the first item whose equals matches the value.
     * If nothing matches, the current selection is left as it is.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The isOpen checks guard the close calls on both databases.
        if (posDB.isOpen()){
            posDB.close();
        }

        if (tranDB.isOpen()){
            tranDB.close();
        }

        // Set only when initScreens found a second display. The media player is released before
        // the display is hidden.
        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }


        // RESULT_CANCELED is set here while the activity is being destroyed.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED,returnIntent);

    }
}
