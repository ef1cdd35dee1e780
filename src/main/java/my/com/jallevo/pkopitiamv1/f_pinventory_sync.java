/*
 * Lists, per day, the invoice items in the transaction database that have no inventory batch yet,
 * and lets the user send one day's items as an XML message. The settings row decides whether the
 * list is shown at all. A row's send button checks for a network, then send_inventory opens a
 * confirmation dialog whose send button, through CustomListener, calls send_inventory_now. That
 * method builds the message from the day's summed quantities, stamps a new batch number and hands
 * the message to send_inventory_data, and mark_items_sent later writes that batch onto the day's
 * rows and reloads the list. The chosen day and the batch number pass between these steps in
 * fields, so the steps must run in this order.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class f_pinventory_sync extends Fragment {


    ListView transactionList;
    /**
     * Settings database, opened in onCreateView and closed in onDestroy.
     */
    SQLiteDatabase posDB;
    /**
     * Transaction database holding t_invoice_item; it is queried for pending days and updated with
     * batch numbers.
     */
    SQLiteDatabase tranDB;


    /**
     * Copy of the set_pinventory setting; it stays empty when t_setting has no row, which counts
     * as off.
     */
    String pinventory_status = "";
    TextView textview_pinventory_status;

    String date_selected;
    /**
     * The day chosen for sending, in the yyyy-mm-dd form produced by the grouping query;
     * send_inventory sets it, and both the message query and mark_items_sent filter on it.
     */
    String item_date_selected;
    /**
     * Fourteen-digit batch number built in send_inventory_now and later written to each sent row,
     * so it has to stay the same between building the message and marking the rows.
     */
    String batch_no;
    String this_time_stamp;
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    SwipeRefreshLayout TransactionSwipeRefreshLayout ;
    /**
     * These time parts are filled from the current time by send_inventory_now, and dateListener
     * also writes yr, mon and dy; mon holds Calendar's zero-based month.
     */
    private int yr;
    private int mon;
    private int hr;
    private int min;
    private int sec;
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    private int yr2;
    private int mon2;
    private int dy2;
    String report_selected_date_start;
    String report_selected_date_end;
    /**
     * Holds the sender started by send_inventory_now; each send replaces it with a new one.
     */
    send_inventory_data MySendData;

    public static Fragment newInstance(Context context) {
        return new f_pinventory_sync();
    }

    private int dy;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both databases are opened before the settings query and before any list load needs
        // tranDB.
        posDB = this.getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE, null);
        tranDB = this.getActivity().openOrCreateDatabase("pkopitiam_transaction_db", android.content.Context.MODE_PRIVATE, null);


        final View view = inflater.inflate(R.layout.f_pinventory_sync, null);


        // Only the first row of t_setting is read; an empty table leaves the status empty.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst())
        {
            pinventory_status = cursor.getString(cursor.getColumnIndex("set_pinventory"));

        }
        if (cursor != null) cursor.close();



        textview_pinventory_status=(TextView)view.findViewById(R.id.textView_status);
        transactionList=(ListView)view.findViewById(R.id.transactionList);
        TransactionSwipeRefreshLayout=( SwipeRefreshLayout)view.findViewById(R.id.transaction_swipe_refresh_layout);

        // Pulling down reloads the pending list synchronously, then stops the spinner right away.
        TransactionSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        display_pending_send_item();

                        TransactionSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );




        // Only the exact string "YES" enables the list; empty or any other text, including "yes",
        // hides the list and the refresh layout and shows the off message instead.
        if ("YES".equals(pinventory_status))
        {
            display_pending_send_item();

        }
        else
        {
            transactionList.setVisibility(View.GONE);
            TransactionSwipeRefreshLayout.setVisibility(View.GONE);
            textview_pinventory_status.setText("PInventory Integration Currently Off");
        }


        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover a fragment that is destroyed before onCreateView has opened the
        // databases.
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }

    /**
     * Escapes the three characters that would break element text. The ampersand is replaced first
     * so the ampersands in the new entities are not escaped again. Example: "A<B & C" becomes
     * "A&lt;B &amp; C". Null comes back as null, which string concatenation then appends as the
     * text null.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Rebuilds the adapter from scratch on each call, so the same method serves first display,
     * pull-to-refresh and the reload after marking.
     */
    public void display_pending_send_item ()
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map=new HashMap<String, String>();




        // A row counts as pending when its batch is null or empty. Items are grouped by the
        // calendar day of created_date, and days are sorted oldest first. Example: three unsent
        // items on one day and one on the next give two rows, "3 document item(s)" then "1
        // document item(s)".
        Cursor c=tranDB.rawQuery("SELECT count(ivi_id) as total ,  strftime('%Y-%m-%d', created_date) as data_date  FROM t_invoice_item  where ifnull(ivi_pinventory_batch,'')  = ''  group by strftime('%Y-%m-%d', created_date)  order by data_date ; ",null);

        // With no pending rows the adapter gets an empty list, which clears whatever was shown
        // before.
        if (c!=null && c.getCount()>0)
        {

            c.moveToFirst();

            if (c != null) {

                do {
                    map=new HashMap<String, String>();
                    map.put("data_date",c.getString(c.getColumnIndex("data_date")));
                    map.put("total", c.getString(c.getColumnIndex("total"))  + " document item(s)");

                    mylist.add(map);

                } while (c.moveToNext());
            }

        }

        c.close();

        // MySimpleAdapter is used instead of a plain SimpleAdapter so that each row's send button
        // gets a click handler.
        MySimpleAdapter transactionListAdapter=new MySimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_pinventory_sync,
                // Array of the table columns we will show
                new String[]{"data_date","total"},
                // Corresponding XML element IDs
                new int[]{R.id.list_date,R.id.list_total}
        );

        // Setting the adapter to the listView
        transactionList.setAdapter(transactionListAdapter);
    }


    /**
     * Stores the day first, because the dialog's send button leads to send_inventory_now, which
     * reads the day from the field rather than taking a parameter.
     */
    public void send_inventory (String selected_date)
    {
        item_date_selected = selected_date;

        LayoutInflater li = LayoutInflater.from(getContext());
        View promptView = li.inflate(R.layout.prompt_send_inventory, null);

        AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(getContext() );
        alertDialogBuilder.setView(promptView);


        TextView textView_title = (TextView)  promptView.findViewById(R.id.textView_title1) ;
        textView_title.setText("Send to PInventory?");


        // Not cancelable, so back presses and outside taps do nothing; only the send and close
        // buttons end the dialog.
        alertDialogBuilder.setCancelable(false);


        final AlertDialog alertD = alertDialogBuilder.create();

        // Clearing these flags lets the dialog window take focus and keyboard input; the
        // soft-input mode then keeps the keyboard shown and resizes the layout.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);


        // The full-size window attributes are set before show, so the dialog opens at that size.
        alertD.show();




        // Both buttons use the same CustomListener type, which tells them apart by view id.
        Button button_confirm = (Button)  promptView.findViewById(R.id.button_send) ;
        button_confirm.setOnClickListener(new CustomListener(alertD,promptView) );



        ImageButton  button_close = (ImageButton) promptView.findViewById(R.id.button_close) ;


        button_close.setOnClickListener(new CustomListener(alertD,promptView) );

    }


    /**
     * Builds the whole message in memory by string concatenation and hands it off; the day's items
     * are not marked here.
     */
    public void send_inventory_now () throws InterruptedException, ExecutionException, TimeoutException
    {


        // One Calendar reading feeds both the timestamp and the batch number, so the two agree to
        // the second.
        Calendar c = Calendar.getInstance();
        yr= c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);

        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);



        // Calendar.MONTH is zero-based, hence the plus one; every field except the year is padded
        // to two digits, and the timestamp ends with a trailing space.
        this_time_stamp = yr  + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", (dy)) + " ";
        this_time_stamp = this_time_stamp  + String.format("%02d", hr + 0) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";

        // The year followed by five two-digit fields gives fourteen digits; for example, month
        // index 2 becomes "03" and hour 9 becomes "09".
        batch_no = yr  + String.format("%02d", (mon+1)) + String.format("%02d", (dy)) ;
        batch_no = batch_no + String.format("%02d", hr+0) + String.format("%02d", (min + 0)) + String.format("%02d", sec);


        String msgSend = "<inventory_to_send>";
        msgSend = msgSend + "<batch_info>";
        msgSend = msgSend + "<device_id>";
        // The device's Settings.Secure ANDROID_ID identifies the sender inside batch_info.
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        msgSend = msgSend + android_id;
        msgSend = msgSend + "</device_id>";
        msgSend = msgSend + "<batch>";
        msgSend = msgSend + batch_no ;
        msgSend = msgSend + "</batch>";
        msgSend = msgSend + "<date>";
        msgSend = msgSend + item_date_selected ;
        msgSend = msgSend + "</date>";
        msgSend = msgSend + "</batch_info>";


        // Sums quantities per product code, name and unit, so one product sold in two units gives
        // two items. The LIKE prefix matches rows whose stored created_date text begins with the
        // chosen day, and only rows with no batch are included.
        Cursor cursor_ivi  = tranDB.rawQuery("SELECT sum(ivi_quantity) as total_quantity, ivi_product_code ,  ivi_uom ,  ivi_product_name   FROM t_invoice_item  where ifnull(ivi_pinventory_batch,'')  = ''  and created_date like ?  group by ivi_product_code, ivi_product_name, ivi_uom ;  ", new String[]{item_date_selected + "%"});
        // If nothing matches, the message carries batch_info and no item elements.
        if (cursor_ivi  != null && cursor_ivi.getCount() > 0) {
            cursor_ivi.moveToFirst();


            do {
                msgSend = msgSend + "<item>";
                msgSend = msgSend + "<type>";
                msgSend = msgSend + "PRODUCT";
                msgSend = msgSend + "</type>";
                msgSend = msgSend + "<code>";
                msgSend = msgSend + escapeXml(cursor_ivi .getString(cursor_ivi .getColumnIndex("ivi_product_code")));
                msgSend = msgSend + "</code>";
                msgSend = msgSend + "<name>";
                msgSend = msgSend + escapeXml(cursor_ivi .getString(cursor_ivi .getColumnIndex("ivi_product_name")));
                msgSend = msgSend + "</name>";

                msgSend = msgSend + "<qty>";
                // The quantity is the SQL sum and is appended without escaping.
                msgSend = msgSend + cursor_ivi .getString(cursor_ivi .getColumnIndex("total_quantity"));
                msgSend = msgSend + "</qty>";

                msgSend = msgSend + "<uom>";
                msgSend = msgSend + escapeXml(cursor_ivi .getString(cursor_ivi .getColumnIndex("ivi_uom")));
                msgSend = msgSend + "</uom>";

                msgSend = msgSend + "</item>";
            } while (cursor_ivi .moveToNext());
        }
        cursor_ivi .close();

        msgSend = msgSend + "</inventory_to_send>";




        // The fragment itself is passed in so the sender can call back into it.
        MySendData = new send_inventory_data(this,getContext(),msgSend) ;
        MySendData.execute();


    }

    // Marks the sent items of the selected date with this batch. send_inventory_data calls it only
    // when the send succeeded, so a failed send leaves the day pending.
    public void mark_items_sent () {
        // Uses the same pending filter and day prefix as the message query, together with the
        // batch_no of the last built message; the reload then drops that day from the list.
        tranDB.execSQL("update t_invoice_item  set ivi_pinventory_batch  = ?  where ifnull(ivi_pinventory_batch,'')  = ''  and created_date like ?  ;", new Object[]{batch_no, item_date_selected + "%"});
        display_pending_send_item ();
    }






    /**
     * Adds a per-row send button on top of SimpleAdapter's binding of the date and total.
     */
    public class MySimpleAdapter extends SimpleAdapter {


        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // The superclass binds the row first, so the date TextView already holds this row's
            // date when it is read.
            View view = super.getView(position, convertView, parent);

            TextView txt=(TextView)view.findViewById(R.id.list_date);
            // date_selected is overwritten each time any row is bound, so the click handler uses
            // the final local copy to keep each button tied to its own row's date.
            date_selected =txt.getText().toString();
            final String row_date = date_selected;



            Button row_send_button = (Button) view.findViewById(R.id.btn_send);
            row_send_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {


                    // Without a network only a toast is shown and no dialog opens.
                    if (!isNetworkConnected()) {
                        Toast.makeText((MainActivity)getActivity(), "Please check your Internet connection." , Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        send_inventory(row_date);
                    }


                }
            });



            return view;
        }
    }






    /**
     * Shared click handler for the dialog's close and send buttons; it keeps the dialog so that
     * either path can close it.
     */
    class CustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }


        @Override
        public void onClick(View viewButton) {




            int id = viewButton.getId();
            if (id == R.id.button_close)
            {
                // Close cancels the dialog without sending anything.
                dialog.cancel();
            }
            else if (id == R.id.button_send)
            {
                try {
                    // Each declared exception type gets its own centred toast, and none is
                    // rethrown.
                    send_inventory_now ();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Toast toast =  Toast.makeText(getActivity(), "Sending has been interupted",   Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    Toast toast =  Toast.makeText(getActivity(), "Send Execution Fail", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } catch (TimeoutException e) {
                    Toast toast =  Toast.makeText(getActivity(), "Fail to Send",   Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    e.printStackTrace();
                }

                // The dialog is dismissed after the send attempt whether or not it threw.
                dialog.dismiss();
            }

        }


    }




    /**
     * Rounds half up to at most two decimals by formatting and parsing back: 3.14159 gives "3.14",
     * 7.126 gives 7.13, and 2.0 formats as "2" and parses back to 2.0.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }




    /**
     * Turns a picked date into yyyy-mm-dd as the report start date; it writes the same yr, mon and
     * dy fields that send_inventory_now fills.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date_start = yr + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", (dy));

        }
    };



    /**
     * Works like dateListener, but writes its own fields and sets the report end date.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2+1)) + "-" + String.format("%02d", (dy2));

        }
    };




    /**
     * Counts as connected whenever the system reports an active network, and returns false only
     * when there is none.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }






}
