/*
 * Shows one saved invoice, chosen by the document number passed in the launching intent, and lets
 * the user reject it, edit its customer, open a PDF view or reprint it. onCreate reads the active
 * user and settings from the POS database, then reads from the transaction database the invoice
 * header, its payments and its items with their add-ons and instructions, and fills the text views
 * and item list. Rejecting goes through a password-and-reason dialog when a special password is
 * set, or a reason-only dialog otherwise. reject_invoice then marks the header rejected, returns
 * tracked item quantities to product stock with one log row each, and relaunches this screen. A
 * successful customer edit also relaunches the screen, so each refresh is a fresh onCreate that
 * rereads both databases, while a Bluetooth printer link is opened in the background at start and
 * closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class transaction_detail extends AppCompatActivity  {
    /**
     * posDB holds users, settings and products; tranDB holds invoice headers, items, payments,
     * add-ons, instructions and stock transactions. Both are opened at the start of onCreate and
     * closed in onDestroy only if still open.
     */
    SQLiteDatabase posDB, tranDB;
    /**
     * selected_ivh_doc_no keys every invoice query and every relaunch of this screen, and
     * selected_ivh_id is handed to the customer editor. An empty set_special_password lets the
     * reject button skip the password prompt. this_time_stamp is rebuilt each time a rejection is
     * recorded.
     */
    String current_user_name, this_time_stamp = "", selected_ivh_id = "", selected_ivh_doc_no = "", set_special_password ="", set_open_drawer ="" ;
    String set_gst,  set_gst_computation ;
    float set_gst_percentage = 0 ;
    /**
     * Calendar parts of the moment a rejection is recorded, filled in reject_invoice just before
     * the timestamp strings are built from them.
     */
    private int sec, min, hr, yr, mon, dy;
    /**
     * Shared screen manager used by initScreens to find a second display; customerDisplay stays
     * null unless such a display was found, which onDestroy checks before releasing it.
     */
    private ScreenManager screenManager = ScreenManager.getInstance();
    private CustomerDisplay customerDisplay = null;
    String set_sunmi_t2_vice_screen = "" ;

    TextView  fivh_doc_no,    fivh_reason, fivh_payment_mode ,  fivh_payment,fivh_gst,fivh_total ,   fivh_cus_name ,      fivh_cus_address_billing ,   fivh_cus_address_delivery ,   fivh_cus_gst_no ,   fivh_status ,   fivh_card_no ,   fivh_order_doc_no ,   fivh_pax ,fivh_total_rounded ,   fivh_user_name ,   fivh_date,      fivh_id , fivh_discount ,fivh_forfeit,    fivh_change,      fivh_before_gst ,    fivh_service_charge,     fivh_rounding ;
    ListView itemList;


    /**
     * Request code for the customer editor, matched in onActivityResult to decide whether this
     * screen must reload.
     */
    public static final int CUSTOMER_INPUT_CODE = 2;
    /**
     * Printer helper created at the end of onCreate; its Bluetooth link is opened on a background
     * thread and then used by the print button.
     */
    print_invoice MyPrintInvoice ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", MODE_PRIVATE, null);
        current_user_name = "";
        // Only the first active-user row is read; if the table is empty the name stays blank, and
        // stock log rows written on rejection then carry an empty user.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ",null);
        if (cursor_active != null && (cursor_active.moveToFirst())) {
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name"))) ;
        }
        cursor_active.close();

        // The first settings row supplies the password, drawer and GST options and the
        // second-screen flag; with no row the string fields keep their declared defaults and the
        // GST strings stay null.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst())
        {
            set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            set_open_drawer = cursor_setting.getString(cursor_setting.getColumnIndex("set_open_drawer"));
            set_gst  = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation  = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage  = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage")) + 0 ;
            set_sunmi_t2_vice_screen =  cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }


        cursor_setting.close();


        itemList = findViewById(R.id.itemList);

        fivh_doc_no  = (TextView) findViewById(R.id.txt_ivh_doc_no);
        fivh_reason  = (TextView) findViewById(R.id.txt_ivh_reason);
        fivh_cus_name = (TextView) findViewById(R.id.txt_ivh_customer_name);
        fivh_cus_address_billing = (TextView) findViewById(R.id.txt_ivh_customer_billing_address);
        fivh_cus_address_delivery   = (TextView) findViewById(R.id.txt_ivh_customer_delivery_address);
        fivh_cus_gst_no = (TextView) findViewById(R.id.txt_ivh_customer_gst_no);

        fivh_pax  = (TextView) findViewById(R.id.txt_ivh_pax);
        fivh_order_doc_no  = (TextView) findViewById(R.id.txt_ivh_order_doc_no);
        fivh_user_name = (TextView) findViewById(R.id.txt_ivh_user_name);
        fivh_status = (TextView) findViewById(R.id.txt_ivh_status);
        fivh_date = (TextView) findViewById(R.id.txt_ivh_date);
        fivh_discount = (TextView) findViewById(R.id.txt_ivh_discount) ;
        fivh_service_charge = (TextView) findViewById(R.id.txt_ivh_service_charge)  ;
        fivh_before_gst = (TextView) findViewById(R.id.txt_ivh_before_gst)    ;
        fivh_gst = (TextView) findViewById(R.id.txt_ivh_gst)    ;
        fivh_total = (TextView) findViewById(R.id.txt_ivh_total)     ;
        fivh_rounding  = (TextView) findViewById(R.id.txt_ivh_rounding);
        fivh_total_rounded  = (TextView) findViewById(R.id.txt_ivh_total_rounded);
        fivh_payment = (TextView) findViewById(R.id.txt_ivh_payment);
        fivh_change = (TextView) findViewById(R.id.txt_ivh_change);
        fivh_forfeit = (TextView) findViewById(R.id.txt_ivh_forfeit);
        fivh_payment_mode = (TextView) findViewById(R.id.txt_ivh_payment_mode);



        // The action buttons read selected_ivh_doc_no and selected_ivh_id when clicked, not when
        // their listeners are created, so they act on whatever the header lookup below stored.
        ImageButton button_edit_customer = (ImageButton) findViewById(R.id.btn_transaction_customer);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_transaction_delete);
        ImageButton button_print   = (ImageButton) findViewById(R.id.btn_transaction_print);
        ImageButton button_pdf   = (ImageButton) findViewById(R.id.btn_pdf);

        // get extras from previous page
        Bundle extras = getIntent().getExtras();

        // Without extras no invoice is queried, the document number stays empty and the text views
        // and item list stay unfilled.
        if (extras != null) {

            selected_ivh_doc_no  = extras.getString("ivh_doc_no") ;
            Log.d("Got Doc No: " , " " + selected_ivh_doc_no);

            // The header is matched by document number and only its first row is used; its id is
            // kept for the customer editor.
            Cursor cursor = tranDB.rawQuery("select * from t_invoice_header where ivh_doc_no = ? ", new String[]{selected_ivh_doc_no});
            if (cursor != null && (cursor.moveToFirst())) {

                selected_ivh_id = cursor.getString(cursor.getColumnIndex("ivh_id"));
                fivh_doc_no.setText(cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                fivh_cus_name .setText(cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
                fivh_cus_address_billing  .setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_billing")));
                fivh_cus_address_delivery    .setText(cursor.getString(cursor.getColumnIndex("ivh_customer_address_delivery")));
                fivh_cus_gst_no  .setText(cursor.getString(cursor.getColumnIndex("ivh_customer_gst_no")));
                fivh_pax .setText(cursor.getString(cursor.getColumnIndex("ivh_pax")));
                fivh_order_doc_no  .setText(cursor.getString(cursor.getColumnIndex("ivh_order_no")));
                fivh_user_name  .setText(cursor.getString(cursor.getColumnIndex("ivh_user_name")));
                fivh_status  .setText(cursor.getString(cursor.getColumnIndex("ivh_status")));
                fivh_date  .setText(cursor.getString(cursor.getColumnIndex("ivh_date")));

                // Money columns are read as floats and shown with two decimals, so a stored 12.5
                // appears as 12.50.
                fivh_discount  .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_discount_total"))));
                fivh_service_charge   .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_service_charge_total"))));
                fivh_before_gst        .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_before_gst"))));
                fivh_gst   .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_gst_amount"))));
                fivh_total  .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount"))));
                fivh_rounding  .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_rounding_amount"))));
                fivh_total_rounded  .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount_rounded"))));
                fivh_payment   .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_payment_amount"))));
                fivh_change   .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_change_amount"))) );
                fivh_forfeit   .setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_forfeit"))) );

                // A blank reason hides the reason view; otherwise the stored reason, such as the
                // one written by reject_invoice, is shown.
                if (cursor.getString(cursor.getColumnIndex("ivh_reason"))  .equals("")){
                    fivh_reason.setVisibility (View.GONE);
                }
                else{
                    fivh_reason.setText(cursor.getString(cursor.getColumnIndex("ivh_reason")));
                }

                String payment_mode_text = "";

                // Each payment row adds one line with its code in brackets and the net amount,
                // computed in SQL as amount minus change minus forfeit; for example amount 50.00,
                // change 3.50 and forfeit 0 shows 46.50. With no payment rows the label is set to
                // an empty string.
                Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code ,        ivp_amount - ivp_change - ivp_forfeit as total        FROM t_invoice_payment        where ivp_doc_no  = ?  ", new String[]{selected_ivh_doc_no});
                if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                    c_payment_mode.moveToFirst();

                    if (c_payment_mode != null) {


                        do {
                            payment_mode_text = payment_mode_text + "(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") ";
                            payment_mode_text = payment_mode_text + String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")) );
                            payment_mode_text = payment_mode_text + "\n";

                        } while (c_payment_mode.moveToNext());
                    }
                }
                c_payment_mode.close();
                fivh_payment_mode .setText(payment_mode_text);


                // One map per item row; in the adapter below each key is paired with the view id
                // at the same position in the row layout.
                ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();


                Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item    where ivi_doc_no = ?  ", new String[]{selected_ivh_doc_no});
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();

                    if (c != null) {


                        do {
                            String ivi_id = c.getString(c.getColumnIndex("ivi_id"));
                            String ivi_name = c.getString(c.getColumnIndex("ivi_product_name"));
                            String ivi_code = c.getString(c.getColumnIndex("ivi_product_code"));
                            String ivi_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                            String ivi_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                            String ivi_unit_price = c.getString(c.getColumnIndex("ivi_price"));
                            String ivi_item_service_charge = c.getString(c.getColumnIndex("ivi_total_service_charge"));
                            String ivi_uom = c.getString(c.getColumnIndex("ivi_uom"));
                            String ivi_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                            String ivi_status = c.getString(c.getColumnIndex("ivi_status"));


                            // A new map is made for every row so the list holds separate entries
                            // rather than one map overwritten each time.
                            map = new HashMap<String, String>();
                            map.put("id", ivi_id);
                            map.put("code", ivi_code);
                            map.put("name",  ivi_name);
                            map.put("other",  "");
                            // Quantity and unit of measure are joined with a space into one label.
                            map.put("quantity" , ivi_quantity +" " + ivi_uom );
                            // Price and amount are read as text and parsed with Float.valueOf
                            // before being formatted to two decimals.
                            map.put("unit_price", String.format("%.2f", Float.valueOf(ivi_unit_price)));
                            map.put("amount", String.format("%.2f", Float.valueOf(ivi_amount)));
                            map.put("status", ivi_status);

                            String printer1 = c.getString(c.getColumnIndex("ivi_printer1"));
                            String printer2 = c.getString(c.getColumnIndex("ivi_printer2"));
                            String printer3 = c.getString(c.getColumnIndex("ivi_printer3"));
                            String printer4 = c.getString(c.getColumnIndex("ivi_printer4"));
                            String printer5 = c.getString(c.getColumnIndex("ivi_printer5"));

                            // The five printer columns are joined with spaces; the "Printer(s):"
                            // label is added only when the joined text is non-blank after
                            // trimming.
                            String printer_list = printer1 + " " + printer2 + " " + printer3 + " " + printer4 + " " + printer5;
                            if (!(printer_list.trim().equals(""))) {
                                printer_list = "Printer(s): " + printer_list;
                            }

                            String this_addon_name = "";

                            // Add-ons of this item are found by its item id, and each becomes a
                            // line of the form " + name x quantity".
                            Cursor c_cart_addon = tranDB.rawQuery("select * from t_invoice_item_addon where ivd_ivi_id = ? ; ", new String[]{ivi_id});
                            if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                                c_cart_addon.moveToFirst();

                                if (c_cart_addon != null) {



                                    do {
                                        String ivd_addon_name = c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_addon_name"));
                                        String ivd_quantity = c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_quantity"));

                                        this_addon_name = this_addon_name + " + " + ivd_addon_name + " x " + ivd_quantity + "\n";



                                    } while (c_cart_addon.moveToNext());
                                }
                            }
                            c_cart_addon.close();

                            String this_instruction_name = "";

                            // Instructions follow the same pattern, each becoming a line " *
                            // name".
                            Cursor c_cart_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction where  ivt_ivi_id = ? ; ", new String[]{ivi_id});
                            if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {
                                c_cart_instruction.moveToFirst();

                                if (c_cart_instruction != null) {



                                    do {
                                        String ivt_instruction_name = c_cart_instruction.getString(c_cart_instruction.getColumnIndex("ivt_instruction_name"));

                                        this_instruction_name = this_instruction_name +  " * " + ivt_instruction_name + "\n";


                                    } while (c_cart_instruction.moveToNext());
                                }
                            }
                            c_cart_instruction.close();

                            // The "other" text stacks add-ons, instructions and printers, with a
                            // service charge line appended only when the item charge is above
                            // zero.
                            if ( c.getFloat(c.getColumnIndex("ivi_total_service_charge"))  > 0 ){
                                map.put("other",    this_addon_name + this_instruction_name + printer_list + "\nService Charge: " + String.format("%.2f",  c.getFloat(c.getColumnIndex("ivi_total_service_charge")) ));
                            }
                            else{
                                map.put("other",    this_addon_name + this_instruction_name + printer_list );
                            }


                            map.put("item_service_charge", String.format("%.2f", Float.valueOf(ivi_item_service_charge)) );

                            mylist.add(map);

                        } while (c.moveToNext());


                    }
                }

                c.close();


                SimpleAdapter itemListAdapter = new SimpleAdapter(this, mylist ,
                        R.layout.row_invoice_item,
                        new String[]{ "id" , "code"  , "name" , "amount"  , "quantity",  "other"  , "status"  , "unit_price" , "item_service_charge" },
                        new int[]{ R.id.list_pdt_id , R.id.list_pdt_code,   R.id.list_pdt_name, R.id.list_pdt_amount ,  R.id.list_pdt_quantity, R.id.list_other, R.id.list_status, R.id.list_pdt_unit_price, R.id.list_pdt_service_charge });
                itemList.setAdapter(itemListAdapter);


            }

            cursor.close();
        }


        // Rejection is refused when the displayed status already reads REJECTED, which is what the
        // relaunch after reject_invoice shows. Otherwise the dialog used depends on whether a
        // special password is configured.
        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (fivh_status.getText().toString().equals("REJECTED")) {
                    Toast.makeText(getApplicationContext(), "Document is already rejected", Toast.LENGTH_SHORT).show();
                    return;
                }

                // access special module
                if (set_special_password.equals("")){
                    reject_invoice_ask();
                }
                else{
                    access_special_module(v);
                }



            }
        });

        // Opens the customer editor for this header id and waits for its result, which
        // onActivityResult handles.
        button_edit_customer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent act_open_entry;

                act_open_entry = new Intent(getApplicationContext(), customer_edit.class);

                act_open_entry.putExtra("ivh_id", selected_ivh_id );

                startActivityForResult(act_open_entry, CUSTOMER_INPUT_CODE);

            }
        });

        // The PDF screen loads the same invoice by document number, and this screen stays open
        // underneath it.
        button_pdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent act_open_pdf;

                act_open_pdf = new Intent(getApplicationContext(), transaction_detail_pdf.class);

                act_open_pdf.putExtra("ivh_doc_no", selected_ivh_doc_no  );

                startActivity(act_open_pdf);

            }
        });


        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Printing runs off the UI thread; AsyncTask.execute uses the serial executor, so
                // this job runs after the openBT job started in onCreate.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintInvoice.print(selected_ivh_doc_no, 1, "NO" );
                    }
                });




            }
        });


        // Creating the helper after the listeners are set is enough, because clicks are only
        // delivered once onCreate has returned.
        MyPrintInvoice = new print_invoice(getApplicationContext() );

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // A failed connection is only printed as a stack trace; the screen still opens and
                // shows the invoice.
                try {
                    MyPrintInvoice.openBT();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });


        if ( set_sunmi_t2_vice_screen.equals("YES")){
        }


    }



    /**
     * When more than one display is reported, shows the customer display on the second one and
     * starts it blank with video; with a single display customerDisplay stays null.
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
     * When the customer editor returns RESULT_OK, this screen relaunches itself with the same
     * document number and finishes, so the new customer details are reread from the database. Any
     * other result leaves the screen as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CUSTOMER_INPUT_CODE) {
            if (resultCode == RESULT_OK) {

                Intent act_open_refresh = null;
                act_open_refresh = new Intent(this, transaction_detail.class);
                act_open_refresh.putExtra("ivh_doc_no", selected_ivh_doc_no );
                startActivity(act_open_refresh);
                finish();

            }
        }
    }


    /**
     * Prompts for the special password and a reason. reject_invoice runs only when the password is
     * non-empty, equals the configured one and the reason is non-blank, and each failed check
     * shows a centred toast instead.
     */
    public void access_special_module(View view) {

        // 1. Instantiate an AlertDialog.Builder with its constructor

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptPassword = layoutInflater.inflate(R.layout.prompt_special_password_and_reason, null);



        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                //set message, title, and view
                .setTitle("Reject")
                .setMessage("Enter Special Password and Reason to Proceed")
                .setView(promptPassword)
                .setPositiveButton("Reject Document", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The inflated fields are looked up through the dialog, because the
                        // listener receives only the dialog interface.
                        Dialog dlg = (Dialog) dialog;
                        final EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                        final EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);

                        Toast toast ;

                        if (etxtPassword.getText().toString().length() > 0){

                            String input_pwd = etxtPassword.getText().toString() ;

                            // The comparison is exact, case-sensitive equality with the configured
                            // password.
                            if (input_pwd.equals(set_special_password)) {

                                if (etxtReason.getText().toString().equals("")) {
                                    toast = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                                    toast.show();
                                }
                                else{

                                    // The dialog is dismissed before reject_invoice, which
                                    // relaunches and finishes this activity.
                                    dlg.dismiss();
                                    reject_invoice(etxtReason.getText().toString());

                                }


                            }
                            else{

                                toast = Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                                toast.show();
                            }

                        }
                        else{

                            toast = Toast.makeText(getApplicationContext(), "Password is empty", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                            toast.show();

                        }





                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                })
                .create();
        myAdminDialogBox.show();
        // The buttons can only be recoloured after show(), because the dialog creates them when it
        // is shown.
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary) );
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary) );




    }

    /**
     * Used when no special password is configured: asks only for a reason, and rejects only when
     * that reason is non-blank.
     */
    public void reject_invoice_ask() {

        // 1. Instantiate an AlertDialog.Builder with its constructor

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptPassword = layoutInflater.inflate(R.layout.prompt_delete_reason, null);

        AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(this)
                //set message, title, and view
                .setTitle("Reject")
                .setMessage("Do you want to reject this document ?")
                .setView(promptPassword)
                .setPositiveButton("Reject Document", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Dialog dlg = (Dialog) dialog;

                        final EditText etxtReason = (EditText) dlg.findViewById(R.id.reason);


                        // An empty reason stops the rejection and shows a centred toast.
                        if ( etxtReason .getText().toString().equals("") ) {

                            Toast toast;

                            toast = Toast.makeText(getApplicationContext(), "Reason is empty", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                            toast.show();

                        } else {

                            reject_invoice(etxtReason.getText().toString() );

                            dialog.dismiss();

                        }


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                })
                .create();

        delete_confirmation_DialogBox.show();
        delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }


    /**
     * Marks the header REJECTED with the reason and a PENDING sync value, then returns stock for
     * each item of the document, then relaunches this screen so the new status and reason show.
     */
    public void reject_invoice(String reject_reason ) {


        tranDB.execSQL("update   t_invoice_header  set ivh_status = 'REJECTED' ,      ivh_reason = ?,       ivh_sync = 'PENDING'  where ivh_doc_no = ?  ;", new Object[]{reject_reason, selected_ivh_doc_no});

        // reverse stock

        // get timestamp
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 below. Each part is zero-padded, so a time of
        // 9:05:07 becomes 09:05:07.
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        this_time_stamp = yr + "-" + String.format("%02d", mon  + 1) + "-" + String.format("%02d", dy) + " ";
        // The full timestamp ends with a trailing space and is stored as the modified and created
        // dates; the date-only form is used as the stock transaction date.
        this_time_stamp = this_time_stamp + String.format("%02d", hr  + 0) + ":" + String.format("%02d", min  + 0) + ":" + String.format("%02d", sec) + " ";

        String this_time_stamp_date = yr + "-" + String.format("%02d", mon  + 1) + "-" + String.format("%02d", dy) ;

        // update inventory
        Cursor cursor_ivi = tranDB.rawQuery("SELECT * FROM t_invoice_item   where ivi_doc_no = ?  ", new String[]{selected_ivh_doc_no});
        if (cursor_ivi != null && cursor_ivi.getCount() > 0) {
            cursor_ivi.moveToFirst();

            if (cursor_ivi != null) {


                do {
                    // Each item's product is looked up in the POS database by its product id;
                    // items whose product is not found are skipped.
                    Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product        where pdt_id = ? ", new String[]{cursor_ivi.getString(cursor_ivi.getColumnIndex("ivi_product_id"))});
                    if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {

                        // Only products whose inventory tracking is set to YES get stock back.
                        if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking" )).equals("YES")) {
                            // if item is tracking inventory

                            double user_minus = 0;
                            // The whole sold quantity is added back and nothing is subtracted; for
                            // a balance of 10 and an item quantity of 3, balance_after is 13,
                            // logged with plus 3 and minus 0.
                            double user_plus = cursor_ivi.getDouble(cursor_ivi.getColumnIndex("ivi_quantity"));
                            double balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                            double balance_after = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) + user_plus ;

                            // Because user_minus is zero, only items with a positive quantity
                            // change the balance and write a log row.
                            if (user_plus > 0 || user_minus  > 0   ){
                                posDB.execSQL("update t_product set pdt_balance = ?,       modified_date = ?  where pdt_id = ?  ;",
                                        new Object[]{String.valueOf( balance_after), this_time_stamp,
                                                cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))});

                                // Each stock change is logged as a POSTED row whose description
                                // names this document, recording the balances before and after.
                                tranDB.execSQL("insert into t_stock_transaction (   tra_date ,   tra_user ,   tra_description ,   tra_product_id ,   tra_product_code ,   tra_balance_before ,   tra_quantity_plus ,   tra_quantity_minus ,   tra_balance_after ,   tra_status ,   created_date ,   modified_date    ) values (  ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   'POSTED',   ? ,   ?    );",
                                        new Object[]{this_time_stamp_date,
                                                current_user_name,
                                                String.valueOf( "Reject: " + selected_ivh_doc_no),
                                                cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")),
                                                cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")), String.valueOf(balance_before), String.valueOf(user_plus), String.valueOf(user_minus), String.valueOf( balance_after), this_time_stamp, this_time_stamp});


                            }





                        }


                    }

                    cursor_pdt_balance.close();

                } while (cursor_ivi.moveToNext());

            }
        }

        cursor_ivi.close();



        // Relaunching with the same document number reloads the header, so the status reads
        // REJECTED, the reason is shown, and the delete button then refuses a second rejection.
        Intent act_open_refresh = null;
        act_open_refresh = new Intent(this, transaction_detail.class);
        act_open_refresh.putExtra("ivh_doc_no", selected_ivh_doc_no );
        startActivity(act_open_refresh);
        finish();


    }


    @Override
    public void onBackPressed() {

        // Closes this screen; onDestroy then releases the databases, the printer link and any
        // customer display.
        finish(); // back button
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Both databases are closed only if still open, any exception from closing the printer
        // link is ignored, and the customer display is released only if it was created.
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }

        if (tranDB.isOpen()) {
            tranDB.close();
        }

        // release the printer connection
        try {
            MyPrintInvoice.closeBT();
        } catch (Exception ex) {
        }

        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }






    /**
     * Rounds half up to at most two decimals by formatting and parsing the text back, so 3.14159
     * gives 3.14, and 7.0 formats as "7" and returns 7.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Searches the adapter in order and selects the first entry equal to value; if none matches,
     * the current selection is left unchanged. The spinner's adapter must be an ArrayAdapter.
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







}
