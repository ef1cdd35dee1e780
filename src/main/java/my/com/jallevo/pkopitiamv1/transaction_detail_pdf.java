/*
 * Shows one invoice's header, payments and line items from the local transaction database, and
 * saves the shown layout as a one-page PDF on external storage. onCreate reads company settings
 * from the POS database, finds the invoice header by the document number passed in the launch
 * intent, fills the header views, builds a payment summary, then calls display_invoice_item to
 * build the item table. The PDF button runs createPdfDocument on a background thread; it draws the
 * laid-out content area onto a page, so the screen must already show the invoice when it is
 * pressed. Both databases stay open for the activity's life and are closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class transaction_detail_pdf extends AppCompatActivity {

    /**
     * posDB supplies the t_setting row and tranDB holds the invoice tables; both are opened in
     * onCreate and closed in onDestroy only when still open.
     */
    SQLiteDatabase posDB,tranDB;

    /**
     * Only referenced in onDestroy, where its closeBT call sits inside a try that ignores any
     * exception.
     */
    print_invoice MyPrintInvoice;

    String this_time_stamp ="";
    /**
     * selected_ivh_doc_no comes from the intent extra and is reused for the payment query, the
     * item table and the PDF file name; selected_ivh_id is taken from the matched header row.
     */
    String selected_ivh_id = "";
    String selected_ivh_doc_no = "";

    /**
     * Filled from the first t_setting row; they stay null when that table has no rows.
     */
    String setting_company_name;
    String setting_company_address;
    String setting_document_title;

    /**
     * Shared singleton that initScreens initialises with this activity to list the attached
     * displays.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();

    /**
     * Stays null unless initScreens finds a second display, which is why onDestroy checks it
     * before releasing.
     */
    private CustomerDisplay customerDisplay = null;

    /**
     * Starts as an empty string so the "YES" comparison at the end of onCreate has a non-null
     * receiver when t_setting has no rows.
     */
    String set_sunmi_t2_vice_screen = "";

    /**
     * Header views bound once in onCreate and filled from the matched t_invoice_header row.
     */
    TextView fcompany_name,
             fcompany_address,
             fdocument_title,
             fivh_doc_no,
             fivh_invoice_no,
             fivh_cus_code,
             fivh_cus_name,
             fivh_cus_address_billing,
             fivh_cus_address_delivery,
             fivh_status,
             fivh_date,
             fivh_discount,
             fivh_service_charge,
             fivh_before_gst,
             fivh_gst,
             fivh_total,
             fivh_rounding,
             fivh_total_rounded,
             fivh_payment,
             fivh_change,
             fivh_payment_mode,
             fivh_id;

    ListView itemList;

    /**
     * Rebuilt from scratch by display_invoice_item each time it runs.
     */
    TableLayout item_table;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_pdf);
        // Keeps the display awake while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);

        // Only the first row is read; any further rows in t_setting are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                setting_company_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_name"));
                setting_company_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_address"));
                setting_document_title = cursor_setting.getString(cursor_setting.getColumnIndex("set_document_title"));
                set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));

            }//end if
        }//end if
        cursor_setting.close();


        item_table = findViewById(R.id.item_table);

        fcompany_name = findViewById(R.id.txt_company_name);
        fcompany_address = findViewById(R.id.txt_company_address);
        fdocument_title = findViewById(R.id.txt_doc_title);
        // Set from settings first; a rejected invoice overwrites it below with a suffix.
        fdocument_title.setText(setting_document_title);

        fivh_doc_no = findViewById(R.id.txt_ivh_doc_no);
        fivh_invoice_no = findViewById(R.id.txt_ivh_invoice_no);
        fivh_cus_code = findViewById(R.id.txt_ivh_customer_code);
        fivh_cus_name = findViewById(R.id.txt_ivh_customer_name);
        fivh_cus_address_billing = findViewById(R.id.txt_ivh_customer_billing_address);
        fivh_cus_address_delivery = findViewById(R.id.txt_ivh_customer_delivery_address);
        fivh_status = findViewById(R.id.txt_ivh_status);
        fivh_date = findViewById(R.id.txt_ivh_date);
        fivh_discount = findViewById(R.id.txt_ivh_discount);
        fivh_before_gst= findViewById(R.id.txt_ivh_before_gst);
        fivh_service_charge = findViewById(R.id.txt_ivh_service_charge);
        fivh_gst = findViewById(R.id.txt_ivh_gst);
        fivh_total= findViewById(R.id.txt_ivh_total);
        fivh_rounding= findViewById(R.id.txt_ivh_rounding);
        fivh_total_rounded= findViewById(R.id.txt_ivh_total_rounded);
        fivh_payment= findViewById(R.id.txt_ivh_payment);
        fivh_change= findViewById(R.id.txt_ivh_change);
        fivh_payment_mode= findViewById(R.id.txt_ivh_payment_mode);
        fcompany_name.setText(setting_company_name);
        fcompany_address.setText(setting_company_address);


        final ImageButton button_pdf = findViewById(R.id.btn_pdf);


        // Without extras no header is looked up, the views keep their layout text and no item
        // table is built; the PDF file name then has an empty document number, e.g.
        // "invoice__<timestamp>.pdf".
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            selected_ivh_doc_no = extras.getString("ivh_doc_no");
            Log.d("Got Doc No: " , " " + selected_ivh_doc_no);

            // The document number is bound as a parameter, and only the first matching header row
            // is used.
            Cursor cursor_invoice = tranDB.rawQuery("select * from t_invoice_header where ivh_doc_no = ? ",
                    new String[]{String.valueOf(selected_ivh_doc_no)});
            if (cursor_invoice  != null) {
                if (cursor_invoice.moveToFirst()) {

                    // The status must equal "REJECTED" exactly, including case, for the title to
                    // get the suffix.
                    if ( cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_status")).equals("REJECTED")) {
                        fdocument_title.setText(setting_document_title + " - [Rejected]");
                    }

                    selected_ivh_id = cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_id"));

                    fivh_doc_no.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_doc_no")));
                    // Both the document-number and invoice-number views show the ivh_doc_no
                    // column.
                    fivh_invoice_no.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_doc_no")));

                    fivh_cus_code.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_customer_code")));
                    fivh_cus_name.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_customer_name")));
                    fivh_cus_address_billing.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_customer_address_billing")));
                    fivh_cus_address_delivery.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_customer_address_delivery")));

                    fivh_status.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_status")));
                    fivh_date.setText(cursor_invoice.getString(cursor_invoice.getColumnIndex("ivh_date")));
                    // Amounts are read as float and shown with two decimals, so a stored 5 shows
                    // as "5.00"; String.format uses the default locale, so the decimal separator
                    // follows the device settings.
                    fivh_discount.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_discount_total"))));
                    fivh_service_charge.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_service_charge_total"))));
                    fivh_before_gst.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_total_before_gst"))));
                    fivh_gst.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_gst_amount"))));
                    fivh_total.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_total_amount"))));
                    fivh_rounding.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_rounding_amount"))));
                    fivh_total_rounded.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_total_amount_rounded"))));
                    fivh_payment.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_payment_amount"))));
                    fivh_change.setText(String.format("%.2f", cursor_invoice.getFloat(cursor_invoice.getColumnIndex("ivh_change_amount"))));


                    String payment_mode_text = "";
                    //get payment mode
                    Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code , " +
                            "       ivp_amount - ivp_change - ivp_forfeit as total " +
                            "       FROM t_invoice_payment " +
                            "       where ivp_doc_no  = ?  ", new String[]{String.valueOf(selected_ivh_doc_no)});
                    // With no payment rows the text stays empty and the payment view is cleared;
                    // otherwise each row adds one line ending in a newline.
                    if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                        c_payment_mode.moveToFirst();
                        if (c_payment_mode != null) {

                            do {
                                payment_mode_text += "("+ c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") ";
                                payment_mode_text += String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                                payment_mode_text += "\n";
                            } while (c_payment_mode.moveToNext());

                        }//end if
                    }//end if
                    c_payment_mode.close();

                    fivh_payment_mode.setText(payment_mode_text);

                    // The item table is built only when a header row was found for the document
                    // number.
                    display_invoice_item(selected_ivh_doc_no);

                }
            }
            cursor_invoice.close();
        }

        button_pdf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The PDF is written off the UI thread. The toast tells whether the file was
                // written, once the write has ended.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // createPdfDocument returns false only when writing the file raises an
                        // IOException; the result is handed back to the UI thread because the
                        // toast must be shown there.
                        final boolean saved = createPdfDocument();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), saved ? "PDF saved to /storage folder" : "Fail to save PDF", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                });//end async

            }//end onclick

        });

        if(set_sunmi_t2_vice_screen.equals("YES")){
        }


    }//end onCreate

    private void initScreens() {
        // The manager must be initialised before getDisplays is asked for the list of attached
        // screens.
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        // With only one display no customer screen is created and customerDisplay stays null.
        if (displays.length > 1) {
            // the second display is the customer screen
            customerDisplay = new CustomerDisplay(this,displays[1]);
            if (customerDisplay != null) {
                customerDisplay.show();
                // The customer screen is shown first and then told to play its idle video.
                customerDisplay.display_blank_with_video();

            }
        }
    }


    @Override
    public void onBackPressed(){

        // Back only finishes the activity; all cleanup happens in onDestroy.
        finish();

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // isOpen guards keep a second close from running on a database that is already closed.
        if(posDB.isOpen()){ posDB.close(); }
        if(tranDB.isOpen()){ tranDB.close(); }
        // Any exception from closeBT is swallowed so the customer display below is still released.
        try{
            MyPrintInvoice.closeBT();
        }catch (Exception e){
        }

        //release customer's screen
        if (customerDisplay != null) {
            // Media playback resources are released before the customer screen is hidden.
            customerDisplay.releaseMediaPlayer();//clean video playback resources
            customerDisplay.hide();
        }
    }//end destroy


    /**
     * Formats with pattern "#.##" using HALF_UP, then parses the text back to a double. For
     * example, 3.14159 becomes "3.14" and so 3.14, and 2.50 becomes "2.5" because trailing zeros
     * are dropped.
     */
    double roundTwoDecimals(double d) {

        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));

    }


        /**
         * Scans the spinner's adapter from position 0 and selects the first item equal to value,
         * then returns. When nothing matches, the selection is left unchanged. The adapter must be
         * an ArrayAdapter of strings, or the cast fails.
         */
        public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                if(adapter.getItem(position).equals(value)) {
                    spnr.setSelection(position);
                    return;
                }
            }

    }//end spinner selection

    /**
     * Clears the table and adds a bold header row, then one row per item of the given document
     * with the newest ivi_id first, then a bold totals row. Each item row shows the wrapped
     * product name with its addons, flavors, drinks and instructions, the raw quantity, and the
     * amount before GST.
     */
    public void display_invoice_item(String ivh_doc_no){
        item_table.removeAllViews();
        item_table.setStretchAllColumns(true);
        // The grey table background shows through the 1 px cell margins below and appears as grid
        // lines between the white cells.
        item_table.setBackgroundColor(Color.rgb(189,195,199));

        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        // Used for the first two columns: 1 px gaps at left and bottom only.
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        // Used for the last column, adding a 1 px right margin so the grid line also closes the
        // table's right edge.
        layout_param_row2.setMargins(1, 0, 1, 1);

        TableRow rowh = new TableRow(this);
        rowh.setGravity(Gravity.LEFT);

        /*** LEFT ***/
        LinearLayout cell1h = new LinearLayout(this);
        cell1h.setBackgroundColor(Color.rgb(218,223,225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);

        TextView text1h = new TextView(this);
        text1h.setText("Product");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

       LinearLayout cell2h = new LinearLayout(this);
       cell2h.setBackgroundColor(Color.rgb(218,223,225));
       cell2h.setLayoutParams(layout_param_row1);
       cell2h.setPadding(5, 5, 5, 5);
       cell2h.setGravity(Gravity.RIGHT);

       TextView text2h = new TextView(this);
       text2h.setText("Quantity");
       text2h.setTypeface(null, Typeface.BOLD);
       text2h.setGravity(Gravity.RIGHT);
       cell2h.addView(text2h);

       LinearLayout cell3h = new LinearLayout(this);
       cell3h.setBackgroundColor(Color.rgb(218,223,225));
       cell3h.setLayoutParams(layout_param_row2);
       cell3h.setPadding(5, 5, 5, 5);
       cell3h.setGravity(Gravity.RIGHT);

       TextView text3h = new TextView(this);
       text3h.setText("Amount");
       text3h.setTypeface(null, Typeface.BOLD);
       text3h.setGravity(Gravity.RIGHT);
       cell3h.addView(text3h);

       rowh.addView(cell1h);
       rowh.addView(cell2h);
       rowh.addView(cell3h);

       item_table.addView(rowh);//add to table

        // Running totals summed from each item row and shown in the final row; they stay 0 when
        // the document has no items.
        Double sum_quantity = 0.0;
        Double sum_amount = 0.0;

        // Sorted by ivi_id descending, so the most recently added item is listed first.
        Cursor c = tranDB.rawQuery( "Select *  from t_invoice_item  "+
                "where  ivi_doc_no  = ?  "+
                "order by ivi_id desc  ; ", new String[]{String.valueOf(ivh_doc_no)});

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {

                do {

                    TableRow row = new TableRow(this);
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(this);
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);

                    TextView text1 = new TextView(this);
                    // Product names are wrapped at 50 characters so long names break into lines
                    // inside the narrow first column.
                    String this_product_text =  wrapString(c.getString(c.getColumnIndex("ivi_product_name")),"\n",50);

                    //for addon
                    Cursor cursor_get_addon = tranDB.rawQuery("select * from t_invoice_item_addon " +
                                                              "   where ivd_ivi_id = ? ;", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (cursor_get_addon != null && cursor_get_addon.getCount() > 0) {
                        cursor_get_addon.moveToFirst();
                        if (cursor_get_addon != null) {
                            do {
                                this_product_text = this_product_text + "\n";
                                this_product_text = this_product_text + wrapString("Addon: " +  cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")) +
                                                                                   " x " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) +
                                                                                   " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")),"\n",50);
                            } while (cursor_get_addon.moveToNext());
                        }
                    }
                    //end loop to shows addon

                    //for flavor
                    Cursor cursor_get_flavor = tranDB.rawQuery("select * from t_invoice_item_flavor " +
                            "   where ivf_ivi_id = ? ;", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (cursor_get_flavor != null && cursor_get_flavor.getCount() > 0) {
                        cursor_get_flavor.moveToFirst();
                        if (cursor_get_flavor != null) {
                            do {
                                this_product_text = this_product_text + "\n";
                                this_product_text = this_product_text + wrapString("Flavor: " +  cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_flavor_name")) +
                                        " x " + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_quantity")) +
                                        " " + cursor_get_flavor.getString(cursor_get_flavor.getColumnIndex("ivf_uom")),"\n",50);
                            } while (cursor_get_flavor.moveToNext());
                        }
                    }
                    //end loop to shows flavor

                    //for Drinks
                    Cursor cursor_get_drink = tranDB.rawQuery("select * from t_invoice_item_drink " +
                            "   where ivk_ivi_id = ? ;", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (cursor_get_drink != null && cursor_get_drink.getCount() > 0) {
                        cursor_get_drink.moveToFirst();
                        if (cursor_get_drink != null) {
                            do {
                                this_product_text = this_product_text + "\n";
                                this_product_text = this_product_text + wrapString("Drink: " +  cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_drink_name")) +
                                        " x " + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_quantity")) +
                                        " " + cursor_get_drink.getString(cursor_get_drink.getColumnIndex("ivk_uom")),"\n",50);
                            } while (cursor_get_drink.moveToNext());
                        }
                    }
                    //end loop to shows drink

                    //for instruction
                    Cursor cursor_get_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction " +
                            "   where ivt_ivi_id = ? ;", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (cursor_get_instruction != null && cursor_get_instruction.getCount() > 0) {
                        cursor_get_instruction.moveToFirst();
                        if (cursor_get_instruction != null) {
                            do {
                                this_product_text = this_product_text + "\n";
                                this_product_text = this_product_text + wrapString("Instruction: " +  cursor_get_instruction.getString(cursor_get_instruction.getColumnIndex("ivt_instruction_name")) ,"\n",50);
                            } while (cursor_get_instruction.moveToNext());
                        }
                    }
                    //end loop to shows instruction

                    text1.setText( this_product_text);
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(this);
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);

                    TextView text2 = new TextView(this);
                    // Quantity is shown exactly as stored, with no formatting.
                    text2.setText(  c.getString(c.getColumnIndex("ivi_quantity"))    );
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(this);
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);

                    TextView text3 = new TextView(this);
                    // The per-row amount is formatted from a float, while the total below is
                    // summed from the same column read as a double.
                    text3.setText(String.valueOf( String.format("%.2f", c.getFloat(c.getColumnIndex("ivi_total_before_gst")))    ));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    item_table.addView(row);//add to table

                    // Both sums read the columns as doubles, so fractional quantities are added
                    // exactly as stored.
                    sum_quantity = sum_quantity +  c.getDouble(c.getColumnIndex("ivi_quantity")) ;
                    sum_amount = sum_amount  + c.getDouble(c.getColumnIndex("ivi_total_before_gst")) ;


                } while (c.moveToNext());

            }//end if
        }//end if

        //final row
        TableRow rowf = new TableRow(this);
        rowf.setGravity(Gravity.LEFT);

        LinearLayout cell1f = new LinearLayout(this);
        cell1f.setBackgroundColor(Color.WHITE);
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5, 5, 5, 5);

        TextView text1f = new TextView(this);
        text1f.setText( "Total"   );
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(this);
        cell2f.setBackgroundColor(Color.WHITE);
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5, 5, 5, 5);
        cell2f.setGravity(Gravity.RIGHT);

        TextView text2f = new TextView(this);
        // The total quantity is shown with no decimals and Formatter rounds half up, so quantities
        // 1.5 and 1 give 2.5, shown as "3".
        text2f.setText(String.valueOf( String.format("%.0f", sum_quantity)   ));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(this);
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);

        TextView text3f = new TextView(this);
        // The amount total is shown with two decimals, e.g. 4.5 plus 3.25 gives "7.75".
        text3f.setText(String.valueOf( String.format("%.2f", sum_amount)  ));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        item_table.addView(rowf);//add to table
        //end final row

    }//end display invoice data

    /**
     * Draws the content area as it is currently laid out onto a single page sized to the view,
     * with the height reduced by 20 px. A view of 800 by 1220 gives an 800 by 1200 page, so the
     * bottom 20 px are cut off, and content beyond one page is not split across pages. The view
     * must be laid out, because a zero width or height gives no valid page size.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean createPdfDocument() {
        PdfDocument document = new PdfDocument();

        View content  = findViewById(R.id.pdf_content_area);
        int pageNumber = 1;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(content.getWidth(), (content.getHeight() - 20) , pageNumber).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        content.draw(page.getCanvas());

        document.finishPage(page);

        String PDF_FILE_NAME ="";
        // The pattern uses hh, a 12-hour clock with no AM/PM marker, so the same clock time in the
        // morning and the afternoon gives the same digits.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyhhmmss");
        PDF_FILE_NAME = "invoice_" + selected_ivh_doc_no + "_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf";
        File sd = Environment.getExternalStorageDirectory();
        // The file goes straight into the root of the external storage directory; the leading "/"
        // is still resolved under sd.
        File outputFile = new File(sd, "/" +PDF_FILE_NAME);
        try {
            // The boolean result is ignored; when the file already exists, FileOutputStream
            // truncates it and the new PDF replaces the old contents.
            outputFile.createNewFile();
            OutputStream out = new FileOutputStream(outputFile);
            // The document is written completely before it is closed, then the stream is closed,
            // and only then is true returned.
            document.writeTo(out);
            document.close();
            out.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Splits s on single spaces, keeping empty tokens, and tracks in lastdelimPos where the
     * current line starts. When the current line length plus the next word would exceed length,
     * the word starts a new line after deliminator. With length 10, "aaaa bbbb cccc" gives "aaaa
     * bbbb" (9 chars), then 9+4=13>10 gives "aaaa bbbb\ncccc". The joining space is not counted,
     * so a line can reach length+1. A first word longer than length gets a leading deliminator.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        for (String token : s.split(" ", -1)) {
            if (result.length() - lastdelimPos + token.length() > length) {
                result += deliminator + token;
                // Points at the first character of the word just moved down, which is the start of
                // the new line.
                lastdelimPos = result.length() - token.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

}//end
