/*
 * Runs the cash-closing screen of a point-of-sale: it loads any saved draft closing into twelve
 * inputs (initial cash plus eleven coin and note counts), lets the user save that draft or confirm
 * the closing, and opens a printer connection for the closing slip. Both buttons lead into
 * save_closing_entry. It zeroes blank fields, counts the drawer through count_money, and sums
 * posted invoices that have no closing batch yet. It then inserts or updates the one DRAFT row of
 * t_closing. On confirm, that row gets a timestamp batch number, per-payment-mode totals are
 * stored, and invoices and draft cash transactions are stamped with the batch, so the next closing
 * counts from zero. The databases and printer object are set up in onCreateView and released in
 * onDestroy, so saving depends on the view having been created first.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * A single instance keeps its database handles, input fields and printer helper as fields, because
 * the click handlers and save_closing_entry all reach them after onCreateView returns.
 */
public class f_closing  extends Fragment {

    /**
     * Handle used only to read the active user name from t_user_active.
     */
    SQLiteDatabase posDB;
    /**
     * Handle for every closing-related table: t_closing, t_closing_payment_mode, t_invoice_header,
     * t_invoice_payment and t_cash_transaction.
     */
    SQLiteDatabase tranDB;

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    /**
     * Created in onCreateView, connected in the background there, asked to print after a confirmed
     * closing, and closed in onDestroy.
     */
    print_closing MyPrintClosing;

    /**
     * Filled once from the first t_user_active row when the view is built and written into every
     * saved closing row; it stays an empty string if that table has no row.
     */
    String current_user_name ="";

    /**
     * The date fields are shared by dateListener and save_closing_entry, which overwrites all six
     * with the current time on every save.
     */
    private int yr, mon, dy, hr, min, sec;

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    /**
     * Held as yyyy-MM-dd text built by the matching date listener.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    private int yr2, mon2, dy2;

    EditText editText_initial_cash;

    EditText editText_cents_1;
    EditText editText_cents_5;
    EditText editText_cents_10;
    EditText editText_cents_20;
    EditText editText_cents_50;

    EditText editText_note_1;
    EditText editText_note_5;
    EditText editText_note_10;
    EditText editText_note_20;
    EditText editText_note_50;
    EditText editText_note_100;

    /**
     * Keeps the picked start date and rebuilds report_selected_date_start from it; for year Y,
     * month index 0 and day 5 the text becomes Y-01-05.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            // DatePicker months are zero-based, so one is added; %02d pads month and day to two
            // digits, which keeps the text sortable as a string.
            report_selected_date_start = (yr)+"-"+ String.format("%02d", mon+1 ) +"-"+ String.format("%02d", dy);
        }
    };

    /**
     * Same as dateListener but for the end date, kept in the separate yr2, mon2 and dy2 fields so
     * the two picks do not overwrite each other.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = (yr2)+"-"+ String.format("%02d", mon2+1 ) +"-"+ String.format("%02d", dy2);
        }
    };

    /**
     * The context argument is not used; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new f_closing();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        //open db
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        // Both databases are opened here on every view creation and closed in onDestroy, so all
        // queries in this class rely on onCreateView having run.
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.f_closing, null);

        editText_initial_cash = (EditText) view.findViewById(R.id.cls_initial_cash);

        editText_cents_1 = (EditText) view.findViewById(R.id.cls_1c);
        editText_cents_5 = (EditText) view.findViewById(R.id.cls_5c);
        editText_cents_10 = (EditText) view.findViewById(R.id.cls_10c);
        editText_cents_20 = (EditText) view.findViewById(R.id.cls_20c);
        editText_cents_50 = (EditText) view.findViewById(R.id.cls_50c);

        editText_note_1 = (EditText) view.findViewById(R.id.cls_1d);
        editText_note_5 = (EditText) view.findViewById(R.id.cls_5d);
        editText_note_10 = (EditText) view.findViewById(R.id.cls_10d);
        editText_note_20 = (EditText) view.findViewById(R.id.cls_20d);
        editText_note_50 = (EditText) view.findViewById(R.id.cls_50d);
        editText_note_100 = (EditText) view.findViewById(R.id.cls_100d);

        //-----------------------------------------------------------------------
        //open the closing in draft mode
        //-----------------------------------------------------------------------
        Cursor cursor_closing = tranDB.rawQuery("select * from t_closing        " +
                "where cls_batch = 'DRAFT' ", null);
        // save_closing_entry inserts a DRAFT row only when none exists, so the first DRAFT row is
        // the saved draft. Its stored counts are copied back into the inputs. With no draft, the
        // fields keep their layout values until init_field_zero runs below.
        if ((cursor_closing != null) && (cursor_closing.moveToFirst())) {
            editText_initial_cash.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_initial_cash")) );
            editText_cents_1.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_1")) );
            editText_cents_5.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_5")) );
            editText_cents_10.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_10")) );
            editText_cents_20.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_20")) );
            editText_cents_50.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_cents_50")) );
            editText_note_1.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_1")) );
            editText_note_5.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_5")) );
            editText_note_10.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_10")) );
            editText_note_20.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_20")) );
            editText_note_50.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_50")) );
            editText_note_100.setText( cursor_closing.getString(cursor_closing.getColumnIndex("cls_money_notes_100")) );

        }
        // Closed right after the single read so the cursor does not outlive view creation.
        cursor_closing.close();

        //-----------------------------------------------------------------------
        //load the currently active user name for the closing record
        //-----------------------------------------------------------------------
        current_user_name="";
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            // Only the first row is read; any further rows in t_user_active are ignored.
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name")));
        }
        cursor_active.close();

        //-----------------------------------------------------------------------
        //save/draft function
        //-----------------------------------------------------------------------
        Button button_save = (Button) view.findViewById(R.id.btn_save);
        // Saving a draft needs no confirmation and no sales check; it just writes the current
        // field values with batch DRAFT.
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_closing_entry("DRAFT");
            }
        });

        //-----------------------------------------------------------------------
        //confirmation function
        //-----------------------------------------------------------------------
        Button button_confirm = (Button) view.findViewById(R.id.btn_confirm);
        // The sales total is recomputed on every tap, so sales posted after the screen opened are
        // included in the check.
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //-----------------------------------------------------------------------
                //calc summary for verification
                //-----------------------------------------------------------------------
                double total_sales = 0.0;
                // An invoice is counted as not yet closed when ivh_closing_batch is NULL or empty;
                // ifnull makes both cases compare equal to the empty string.
                Cursor cursor_sales = tranDB.rawQuery("Select " +
                        "  sum(ivh_total_amount_rounded) as total_rounded  " +
                        " from t_invoice_header " +
                        " where ivh_status  = 'POSTED' " +
                        " and  ifnull(ivh_closing_batch,'') = '' ; ", null);

                if ((cursor_sales != null) && (cursor_sales.moveToFirst())) {
                    total_sales = cursor_sales.getDouble(cursor_sales.getColumnIndex("total_rounded"));
                }
                // The confirmation dialog appears only when unclosed posted sales add up to more
                // than zero; otherwise a No Sales toast is shown and nothing is saved.
                cursor_sales.close();

                //-----------------------------------------------------------------------
                //if total_sales > 0
                //-----------------------------------------------------------------------
                if(total_sales > 0) {
                    //-----------------------------------------------------------------------
                    //confirmation response handler
                    //-----------------------------------------------------------------------
                    AlertDialog closing_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                            //set title and message
                            .setTitle("Closing")
                            .setMessage("Are you sure?")
                            .setPositiveButton("Perform Closing", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The closing is written only from this positive button.
                                    // Cancel just dismisses, leaving the database and fields
                                    // unchanged.
                                    save_closing_entry("CONFIRM");
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    closing_confirmation_DialogBox.show();

                    // AlertDialog creates its buttons when shown, so the button colours can only
                    // be set after show().
                    Button positiveButton = closing_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    Button negativeButton = closing_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                    //-----------------------------------------------------------------------
                    //no sales have been registered
                    //-----------------------------------------------------------------------
                }else{
                    // Centred toast; no closing row is written on this path.
                    Toast toast = Toast.makeText(getActivity(), "No Sales", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }

            }
        });

        //-----------------------------------------------------------------------
        //set the field to 0 when found an empty
        //-----------------------------------------------------------------------
        init_field_zero();

        //-----------------------------------------------------------------------
        //create the print object
        //-----------------------------------------------------------------------
        MyPrintClosing = new print_closing(getContext());
        // By this point init_field_zero has turned any blank input, such as one left blank by the
        // draft load, into "0". The printer connection opens on a background thread so
        // onCreateView does not wait for it. Any exception there is only printed, and the view is
        // still returned.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyPrintClosing.openBT();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Replaces each exactly empty field with "0" so the stored counts and later parses see a
     * number. Text containing only spaces is not empty and is left as is. Called from onCreateView
     * and again at the start of save_closing_entry.
     */
    public void init_field_zero(){
        if(editText_initial_cash.getText().toString().equals(""))  {
            editText_initial_cash.setText("0");
        }

        if(editText_cents_1.getText().toString().equals(""))  {
            editText_cents_1.setText("0");
        }

        if(editText_cents_5.getText().toString().equals(""))  {
            editText_cents_5.setText("0");
        }

        if(editText_cents_10.getText().toString().equals(""))  {
            editText_cents_10.setText("0");
        }

        if(editText_cents_20.getText().toString().equals(""))  {
            editText_cents_20.setText("0");
        }

        if(editText_cents_50.getText().toString().equals(""))  {
            editText_cents_50.setText("0");
        }

        if(editText_note_1.getText().toString().equals(""))  {
            editText_note_1.setText("0");
        }

        if(editText_note_5.getText().toString().equals(""))  {
            editText_note_5.setText("0");
        }

        if(editText_note_10.getText().toString().equals(""))  {
            editText_note_10.setText("0");
        }

        if(editText_note_20.getText().toString().equals(""))  {
            editText_note_20.setText("0");
        }

        if(editText_note_50.getText().toString().equals(""))  {
            editText_note_50.setText("0");
        }

        if(editText_note_100.getText().toString().equals(""))  {
            editText_note_100.setText("0");
        }

    }

    /**
     * Adds count times face value for the five coin and six note fields in float arithmetic;
     * initial cash is not included. Example: 3 in the 20-cent field and 2 in the 10-note field
     * give 0.60 + 20 = 20.6, subject to float rounding. Blank fields are skipped. Non-numeric text
     * makes Float.valueOf throw NumberFormatException, and decimals in a count field are
     * multiplied as given.
     */
    public float count_money(){

        float total_money = 0f;

        //initial cash is not part of the counted money
        if(editText_initial_cash.getText().toString().equals(""))  {
        }

        // Each blank check lets the method also work on fields that init_field_zero has not yet
        // filled.
        if(!editText_cents_1.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_cents_1.getText().toString() ) *0.01f );
        }

        if(!editText_cents_5.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_cents_5.getText().toString() )   *0.05f );
        }

        if(!editText_cents_10.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_cents_10.getText().toString() ) *0.10f );
        }

        if(!editText_cents_20.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_cents_20.getText().toString() ) *0.20f );
        }

        if(!editText_cents_50.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_cents_50.getText().toString() ) *0.50f );
        }

        if(!editText_note_1.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_note_1.getText().toString() )   *1f );
        }

        if(!editText_note_5.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_note_5.getText().toString() )   *5f );
        }

        if(!editText_note_10.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_note_10.getText().toString() )   *10f );
        }

        if(!editText_note_20.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_note_20.getText().toString() )   *20f );
        }

        if(!editText_note_50.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_note_50.getText().toString() )   *50f );
        }

        if(!editText_note_100.getText().toString().equals(""))  {
            total_money += ( Float.valueOf( editText_note_100.getText().toString() )   *100f );
        }

        return total_money;
    }

    /**
     * Pass "DRAFT" to save the draft or "CONFIRM" to close the batch. It builds a timestamp and
     * batch number, totals drawer cash, sales, cash sales, voucher forfeits and net cash
     * transactions, then inserts or updates the single DRAFT row. On confirm it also stores
     * per-payment-mode totals, stamps invoices and draft cash transactions with the batch, clears
     * the inputs and prints.
     */
    public void save_closing_entry(String action_status){

        //variable
        double total_sales = 0.0;
        // The sums below stay 0.0 when no row matches.
        double total_sales_cash = 0.0;
        double total_sales_non_cash = 0.0;
        double total_forfeit = 0.0;
        double total_cash_transaction = 0.0;
        double closing_cash = 0.0;
        double total_expected = 0.0;
        double total_different = 0.0;

        //-----------------------------------------------------------------------
        //date timer to set the batch number
        //-----------------------------------------------------------------------
        Calendar calendar = Calendar.getInstance();

        // These overwrite the date fields the date listeners set, so a picked start date does not
        // survive a save.
        yr = calendar.get(Calendar.YEAR);
        mon = calendar.get(Calendar.MONTH);
        dy = calendar.get(Calendar.DAY_OF_MONTH);
        hr = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        sec = calendar.get(Calendar.SECOND);

        // Builds yyyy-MM-dd HH:mm:ss plus a trailing space; for year Y, month index 2, day 7 at
        // 9:05:03 this gives Y-03-07 09:05:03 followed by a space.
        String this_time_stamp = "";
        this_time_stamp = (yr)+"-"+ String.format("%02d", mon+1 ) +"-"+ String.format("%02d", dy)+" ";
        this_time_stamp +=  String.format("%02d", hr+0 ) +":"+ String.format("%02d", min+0 ) +":"+ String.format("%02d", sec) +" ";

        //closing batch no
        String batch_no = (yr)+ String.format("%02d", mon+1 ) + String.format("%02d", dy);
        // The batch number is the same moment as digits only, 14 characters for a four-digit year;
        // the example above gives Y0307090503. Two confirms within the same second would produce
        // the same number.
        batch_no += String.format("%02d", hr+0 ) + String.format("%02d", min+0 ) + String.format("%02d", sec);

        // Any call other than a confirm keeps the row under the DRAFT batch so it can be reloaded
        // and updated later.
        String this_batch_no = "DRAFT";
        if(action_status == "CONFIRM"){
            this_batch_no=batch_no;
        }

        //-----------------------------------------------------------------------
        //set the field to 0 when found an empty
        //-----------------------------------------------------------------------
        init_field_zero();

        //capture closing amount
        closing_cash = count_money();

        //capture total sales
        Cursor cursor_sales = tranDB.rawQuery("Select " +
                "  sum(ivh_total_amount_rounded) as total_rounded  " +
                " from t_invoice_header " +
                " where ivh_status  = 'POSTED' " +
                " and  ifnull(ivh_closing_batch,'') = '' ; ", null);

        // Same unclosed-posted-invoice filter as the confirm check, so the stored total matches
        // what the user was shown.
        if ((cursor_sales != null) && (cursor_sales.moveToFirst())) {
            total_sales = cursor_sales.getDouble(cursor_sales.getColumnIndex("total_rounded"));
        }
        cursor_sales.close();

        //capture sales - cash
        Cursor c_payment_mode = tranDB.rawQuery("SELECT " +
                "    sum(ivp_amount - ivp_change - ivp_forfeit) as total  " +
                "  FROM t_invoice_header , t_invoice_payment " +
                "  where ivh_id = ivp_ivh_id " +
                "  and ifnull(ivh_closing_batch,'') = '' " +
                "  and ivh_status  = 'POSTED' " +
                "  and ivp_payment_code = 'CASH' ", null);
        // The aggregate returns one row, so the loop body runs once; the net cash per payment is
        // amount minus change minus forfeit, e.g. 50 paid with 7.50 change and no forfeit counts
        // as 42.50.
        if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
            c_payment_mode.moveToFirst();
            if (c_payment_mode != null) {
                do {
                    total_sales_cash = c_payment_mode.getDouble(c_payment_mode.getColumnIndex("total"));
                } while (c_payment_mode.moveToNext());
            }
        }
        c_payment_mode.close();

        // Non-cash sales are derived rather than queried: total 120 with 80 in cash gives 40, so
        // any payment code other than CASH lands here.
        total_sales_non_cash =  total_sales - total_sales_cash;

        //capture sales - voucher
        Cursor c_payment_voucher = tranDB.rawQuery("SELECT " +
                "    sum(ivp_forfeit) as total  " +
                "  FROM t_invoice_header , t_invoice_payment " +
                "  where ivh_id = ivp_ivh_id " +
                "  and ifnull(ivh_closing_batch,'') = '' " +
                "  and ivh_status  = 'POSTED' " +
                "  and ivp_payment_code = 'SYSTEM_VOUCHER' ", null);
        // Only forfeits on SYSTEM_VOUCHER payments are summed, and for unclosed posted invoices
        // only.
        if (c_payment_voucher != null && c_payment_voucher.getCount() > 0) {
            c_payment_voucher.moveToFirst();
            if (c_payment_voucher != null) {
                do {
                    total_forfeit = c_payment_voucher.getDouble(c_payment_voucher.getColumnIndex("total"));
                } while (c_payment_voucher.moveToNext());
            }
        }
        c_payment_voucher.close();

        //capture total cash transaction
        Cursor c_cash_transaction = tranDB.rawQuery("SELECT " +
                "    * " +
                "  FROM t_cash_transaction " +
                "  where  ifnull(csh_closing_batch,'') = 'DRAFT' " +
                " ", null);
        // Cash transactions still marked DRAFT are netted: PLUS rows add their amount, MINUS rows
        // subtract it, and any other type is ignored. Adding 20 and removing 5 gives 15.
        if (c_cash_transaction != null && c_cash_transaction.getCount() > 0) {
            c_cash_transaction.moveToFirst();
            if (c_cash_transaction != null) {
                do {
                    if(c_cash_transaction.getString(c_cash_transaction.getColumnIndex("csh_type")).equals("PLUS")) {
                        total_cash_transaction += c_cash_transaction.getDouble(c_cash_transaction.getColumnIndex("csh_amount"));
                    }

                    if(c_cash_transaction.getString(c_cash_transaction.getColumnIndex("csh_type")).equals("MINUS")) {
                        total_cash_transaction -= c_cash_transaction.getDouble(c_cash_transaction.getColumnIndex("csh_amount"));
                    }

                } while (c_cash_transaction.moveToNext());
            }
        }
        c_cash_transaction.close();

        //declare
        double initial_cash = 0.0;
        if(!editText_initial_cash.getText().toString().equals(""))  {
            // Parsed as float and widened to double, so the value carries float precision.
            initial_cash = Float.valueOf( editText_initial_cash.getText().toString() );
        }

        // Expected drawer cash is the opening float plus net cash sales plus net cash movements:
        // 100 + 42.50 + 15 = 157.50.
        total_expected = total_sales_cash + initial_cash + total_cash_transaction;

        //calculate different
        total_different =  closing_cash - total_expected;

        //-----------------------------------------------------------------------
        //is there any existing batch?
        //-----------------------------------------------------------------------
        Cursor cursor_closing = tranDB.rawQuery("select * from t_closing " +
                "       where cls_batch = 'DRAFT' ", null);
        // At most one DRAFT row is kept: an existing draft is updated in place, otherwise a new
        // row is inserted. On confirm the update rewrites cls_batch from DRAFT to the batch
        // number, so the next save starts a fresh draft row. The bind array order must match the
        // 22 placeholders here and the 23 in the insert.
        if ((cursor_closing != null) && (cursor_closing.moveToFirst())) {

            //if yes just update
            tranDB.execSQL("update   t_closing" +
                    "  set  " +
                    "  cls_batch = ?, " +
                    "  cls_user_name = ?, " +
                    "  cls_initial_cash = ?, " +
                    "  cls_money_cents_1 = ?, " +
                    "  cls_money_cents_5 = ?, " +
                    "  cls_money_cents_10 = ?, " +
                    "  cls_money_cents_20 = ?, " +
                    "  cls_money_cents_50 = ?, " +
                    "  cls_money_notes_1 = ?, " +
                    "  cls_money_notes_5 = ?, " +
                    "  cls_money_notes_10 = ?, " +
                    "  cls_money_notes_20 = ?, " +
                    "  cls_money_notes_50 = ?, " +
                    "  cls_money_notes_100 = ?, " +
                    "  cls_closing_cash = ?, " +
                    "   cls_total_sales = ?, " +
                    "   cls_total_different = ?, " +
                    "   cls_total_sales_cash = ?, " +
                    "   cls_total_sales_non_cash = ?, " +
                    "   cls_total_cash_transaction = ?, " +
                    "   cls_forfeit = ?, " +
                    "   modified_date = ? " +
                    "   where cls_batch = 'DRAFT' " +
                    "   ;", new Object[]{
                    this_batch_no,
                    current_user_name,
                    editText_initial_cash.getText().toString(),
                    editText_cents_1.getText().toString(),
                    editText_cents_5.getText().toString(),
                    editText_cents_10.getText().toString(),
                    editText_cents_20.getText().toString(),
                    editText_cents_50.getText().toString(),
                    editText_note_1.getText().toString(),
                    editText_note_5.getText().toString(),
                    editText_note_10.getText().toString(),
                    editText_note_20.getText().toString(),
                    editText_note_50.getText().toString(),
                    editText_note_100.getText().toString(),
                    String.valueOf(closing_cash),
                    String.valueOf(total_sales),
                    String.valueOf(total_different),
                    String.valueOf(total_sales_cash),
                    String.valueOf(total_sales_non_cash),
                    String.valueOf(total_cash_transaction),
                    String.valueOf(total_forfeit),
                    this_time_stamp });

            //if no just insert
        } else {
            // The insert path sets created_date and modified_date to the same timestamp; a confirm
            // with no saved draft writes the numbered batch directly.
            tranDB.execSQL("INSERT INTO t_closing " +
                    "(cls_batch," +
                    "cls_user_name," +
                    "cls_initial_cash," +
                    "cls_money_cents_1," +
                    "cls_money_cents_5," +
                    "cls_money_cents_10," +
                    "cls_money_cents_20," +
                    "cls_money_cents_50," +
                    "cls_money_notes_1," +
                    "cls_money_notes_5," +
                    "cls_money_notes_10," +
                    "cls_money_notes_20," +
                    "cls_money_notes_50," +
                    "cls_money_notes_100," +
                    "cls_closing_cash," +
                    "cls_total_sales," +
                    "cls_total_different," +
                    "cls_total_sales_cash," +
                    "cls_total_sales_non_cash," +
                    "cls_total_cash_transaction ," +
                    "  cls_forfeit,"+
                    "created_date,modified_date)  VALUES " +
                    " (?,?,?, " +
                    " ?, ?, ?, ?, ?, " +
                    " ?, ?, ?, ?, ?, ?, " +
                    " ?, ?, ?, ?, ?, ?, ?, " +
                    " ?, ? " +
                    " );", new Object[]{
                    this_batch_no,
                    current_user_name,
                    editText_initial_cash.getText().toString(),
                    editText_cents_1.getText().toString(),
                    editText_cents_5.getText().toString(),
                    editText_cents_10.getText().toString(),
                    editText_cents_20.getText().toString(),
                    editText_cents_50.getText().toString(),
                    editText_note_1.getText().toString(),
                    editText_note_5.getText().toString(),
                    editText_note_10.getText().toString(),
                    editText_note_20.getText().toString(),
                    editText_note_50.getText().toString(),
                    editText_note_100.getText().toString(),
                    String.valueOf(closing_cash),
                    String.valueOf(total_sales),
                    String.valueOf(total_different),
                    String.valueOf(total_sales_cash),
                    String.valueOf(total_sales_non_cash),
                    String.valueOf(total_cash_transaction),
                    String.valueOf(total_forfeit),
                    this_time_stamp,
                    this_time_stamp });
        }
        // The draft lookup cursor stays open until after the write and is closed on both paths.
        cursor_closing.close();

        //-----------------------------------------------------------------------
        //confirmed closing: store the payment mode summary and mark the batch
        //-----------------------------------------------------------------------
        if(action_status == "CONFIRM"){

            //capture sales - payment mode
            Cursor c_payment_mode_sum = tranDB.rawQuery("SELECT " +
                    "ivp_payment_code , " +
                    "   sum(ivp_amount - ivp_change - ivp_forfeit) as total  " +
                    "  FROM t_invoice_header , t_invoice_payment " +
                    "  where ivh_id = ivp_ivh_id " +
                    "  and ifnull(ivh_closing_batch,'') = '' " +
                    "  and ivh_status  = 'POSTED' " +
                    "  group by ivp_payment_code  ", null);
            // This grouped query, like the totals above, selects invoices with an empty closing
            // batch, so it must run before the invoices are stamped below or it would find
            // nothing.
            if (c_payment_mode_sum != null && c_payment_mode_sum.getCount() > 0) {
                c_payment_mode_sum.moveToFirst();
                if (c_payment_mode_sum != null) {
                    do {
                        // One summary row is written per payment code under the new batch number,
                        // with the amount read as float and stored as text next to the same
                        // timestamp in both date columns.
                        tranDB.execSQL("insert into t_closing_payment_mode (" +
                                "   cpm_batch ," +
                                "   cpm_payment_mode ," +
                                "   cpm_amount ," +
                                "   created_date ," +
                                "   modified_date   " +
                                " ) values ( " +
                                " '" + this_batch_no + "', " +
                                "  '" + c_payment_mode_sum.getString(c_payment_mode_sum.getColumnIndex("ivp_payment_code")) + "', " +
                                "  '" + String.valueOf(c_payment_mode_sum.getFloat(c_payment_mode_sum.getColumnIndex("total")))  + "', " +
                                " '" + this_time_stamp + "', " +
                                " '" + this_time_stamp + "' " +
                                " );");
                    } while (c_payment_mode_sum.moveToNext());
                }
            }
            // After this, the posted invoices and the DRAFT cash transactions are stamped with the
            // batch number. From then on they fail the empty-batch and DRAFT filters, so the next
            // closing starts from zero.
            c_payment_mode_sum.close();

            //-----------------------------------------------------------------------
            //mark the closing batch
            //-----------------------------------------------------------------------
            tranDB.execSQL("update t_invoice_header   " +
                    " set ivh_closing_batch = '" + this_batch_no + "'  " +
                    "    where ivh_status  = 'POSTED' " +
                    " and ifnull(ivh_closing_batch,'') = '' ;   ;");

            //-----------------------------------------------------------------------
            //mark the draft cash transactions with the closing batch
            //-----------------------------------------------------------------------
            tranDB.execSQL("update t_cash_transaction   " +
                    " set csh_closing_batch = '" + this_batch_no + "'  " +
                    "    where  ifnull(csh_closing_batch,'') = 'DRAFT' " +
                    " ;   ;");

            //-----------------------------------------------------------------------
            //reset the screen
            //-----------------------------------------------------------------------
            editText_initial_cash.setText("0");
            // The inputs are reset to "0" only after a confirm; a draft save leaves them as typed.
            editText_cents_1.setText("0");
            editText_cents_5.setText("0");
            editText_cents_10.setText("0");
            editText_cents_20.setText("0");
            editText_cents_50.setText("0");
            editText_note_1.setText("0");
            editText_note_5.setText("0");
            editText_note_10.setText("0");
            editText_note_20.setText("0");
            editText_note_50.setText("0");
            editText_note_100.setText("0");

            //auto toast
            Toast toast = Toast.makeText(getContext(), "Closing Completed with #" + this_batch_no, Toast.LENGTH_SHORT);
            // The toast shows the batch number just assigned, the same value passed to the printer
            // next.
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();

            //-----------------------------------------------------------------------
            //print the closing slip
            //-----------------------------------------------------------------------
            MyPrintClosing.print(this_batch_no);

            //-----------------------------------------------------------------------
            //it's on a draft mode
            //-----------------------------------------------------------------------
        }else{
            //auto toast
            Toast toast = Toast.makeText(getContext(), "Draft has been Saved", Toast.LENGTH_SHORT);
            // Draft saves give this toast only; nothing is printed and no invoice is stamped.
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * Releases what onCreateView opened: the printer connection first, then each database only if
     * it is still open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //-----------------------------------------------------------------------
        //bluetooth disconnection
        //-----------------------------------------------------------------------
        try {
            // Only IOException is caught here; it is printed and the database closing below still
            // runs.
            MyPrintClosing.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //close db
        if(posDB.isOpen())  {
            posDB.close();
        }

        //close db
        if(tranDB.isOpen())  {
            tranDB.close();
        }
    }

    /**
     * Formats with at most two decimals using HALF_UP and parses the text back, e.g. 3.14159
     * becomes 3.14 and 12.0 becomes "12" then 12.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }
}
