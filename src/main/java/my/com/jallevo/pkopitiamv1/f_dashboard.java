/*
 * Builds a read-only daily summary screen: onCreateView opens the settings database and the
 * transaction database, runs a series of count queries, and writes each result into its own text
 * view. A date string for today in yyyy-MM-dd form is built once from the device calendar. Each
 * date-filtered query reuses it, either as an exact match on a date column or as a prefix match on
 * a created_date column. Three info lines report the latest non-draft shift closing, the users who
 * sent orders today, and the transaction database file size with the total invoice count. Both
 * database handles stay open for the view's lifetime and are closed in onDestroyView.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class f_dashboard extends Fragment {



    /**
     * Filled from the current clock each time onCreateView runs; yr, mon and dy form the query
     * date string.
     */
    private int yr,mon,dy;

    private int hr,min,sec;

    /**
     * Opened in onCreateView and closed in onDestroyView, so each view creation pairs one open
     * with one close.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Holds set_company_name from the first t_setting row, or stays empty when the table has no
     * rows.
     */
    String set_company_name="";

    ImageButton MenuButton;


    TextView company_name;

    TextView display_order;
    TextView display_sales;
    TextView display_count;
    TextView display_unsync;
    TextView display_rejected;
    TextView display_void;

    TextView info_1_text;
    TextView info_2_text;
    TextView info_3_text;


    /**
     * The context argument is not used; all setup happens in onCreateView.
     */
    public static Fragment newInstance(Context context )
    {

        return new f_dashboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        final View view = inflater.inflate( R.layout.f_dashboard, null);

        // Only the first settings row is read; if there is none, the empty default name is kept.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null && c_setting.moveToFirst() )
        {

            set_company_name = c_setting.getString( c_setting.getColumnIndex("set_company_name") );

        }

        c_setting.close();

        MenuButton = view.findViewById(R.id.MenuButton);

        company_name = view.findViewById(R.id.company_name);

        display_order = view.findViewById(R.id.display_order);
        display_sales = view.findViewById(R.id.display_sales);
        display_count = view.findViewById(R.id.display_count);
        display_unsync = view.findViewById(R.id.display_unsync);
        display_rejected = view.findViewById(R.id.display_rejected);
        display_void = view.findViewById(R.id.display_void);


        // The header always shows the fixed label "Today", not the company name read above.
        company_name.setText("Today");

        info_1_text = view.findViewById(R.id.info_1_text);

        info_2_text = view.findViewById(R.id.info_2_text);

        info_3_text = view.findViewById(R.id.info_3_text);

        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Calendar.MONTH is zero-based, so 1 is added, and %02d pads single digits: month index 0
        // becomes "01" and day 7 becomes "07".
        String today_date = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy);

        // Defaults shown if a query yields no row; an aggregate count without GROUP BY returns one
        // row, so each query below overwrites its default.
        String total_order = "0";
        String total_sales = "0";
        String total_count = "0";
        String total_unsync = "0";
        String total_rejected = "0";
        String total_void = "0";

        // Today's orders are matched by exact equality on orh_date, so that column must hold
        // exactly the yyyy-MM-dd string.
        Cursor cursor_order_count = tranDB.rawQuery("select count(orh_id) as total " +
                "    from t_order_header where orh_date = '"+ today_date + "'  "
                , null);
        if (cursor_order_count != null && cursor_order_count.getCount() > 0)
        {
            cursor_order_count.moveToFirst();
            if (cursor_order_count != null ) { total_order = cursor_order_count.getString(cursor_order_count.getColumnIndex("total"));  }
        }
        cursor_order_count.close();

        // Shown under the sales view, but this value is the number of today's invoice headers, not
        // a monetary total.
        Cursor cursor_sales = tranDB.rawQuery("select count(ivh_id) as total " +
                "    from t_invoice_header where ivh_date = '"+ today_date + "'  "
                , null);
        if (cursor_sales != null && cursor_sales.getCount() > 0)
        {
            cursor_sales.moveToFirst();
            if (cursor_sales != null ) { total_sales = cursor_sales.getString(cursor_sales.getColumnIndex("total"));  }
        }
        cursor_sales.close();

        // LIKE with a trailing % is a prefix match, so any created_date that starts with today's
        // date string counts, whatever time text follows.
        Cursor cursor_item = tranDB.rawQuery("select count(ivi_id) as total " +
                "    from t_invoice_item where created_date like '"+ today_date + "%'  "
                , null);
        if (cursor_item != null && cursor_item.getCount() > 0)
        {
            cursor_item.moveToFirst();
            if (cursor_item != null ) { total_count = cursor_item.getString(cursor_item.getColumnIndex("total"));  }
        }
        cursor_item.close();

        // Has no date filter: it counts every invoice item still marked PENDING, from any day.
        Cursor cursor_item_unsync = tranDB.rawQuery("select count(ivi_id) as total " +
                "    from t_invoice_item  " +
                " where ivi_sync ='PENDING'   "
                , null);
        if (cursor_item_unsync != null && cursor_item_unsync.getCount() > 0)
        {
            cursor_item_unsync.moveToFirst();
            if (cursor_item_unsync != null ) { total_unsync = cursor_item_unsync.getString(cursor_item_unsync.getColumnIndex("total"));  }
        }
        cursor_item_unsync.close();

        // Counts only invoice headers created today whose status is REJECTED.
        Cursor cursor_item_rejected = tranDB.rawQuery("select count(ivh_id) as total " +
                "    from t_invoice_header   " +
                " where created_date like '" + today_date + "%'  "+
                " and ivh_status ='REJECTED'   "
                , null);
        if (cursor_item_rejected != null && cursor_item_rejected.getCount() > 0)
        {
            cursor_item_rejected.moveToFirst();
            if (cursor_item_rejected != null ) { total_rejected = cursor_item_rejected.getString(cursor_item_rejected.getColumnIndex("total"));  }
        }
        cursor_item_rejected.close();

        // Counts void cart entries created today; the trailing string piece adds only whitespace
        // to the SQL.
        Cursor cursor_item_void = tranDB.rawQuery("select count(crt_id) as total " +
                "    from t_cart_void   " +
                " where created_date like '"+ today_date + "%'  " +
                "    "
                , null);
        if (cursor_item_void != null && cursor_item_void.getCount() > 0)
        {
            cursor_item_void.moveToFirst();
            if (cursor_item_void != null ) {
                total_void = cursor_item_void.getString(cursor_item_void.getColumnIndex("total"));
            }
        }
        cursor_item_void.close();


        display_order.setText(total_order);
        display_sales.setText(total_sales);
        display_count.setText(total_count);
        display_unsync.setText(total_unsync);
        display_rejected.setText(total_rejected);
        display_void.setText(total_void);

        // Fallback text, replaced only when a non-draft closing row exists.
        String closing_text = "No shift closing found";
        // Drafts are excluded, and the highest cls_id is taken as the latest closing. Rows with a
        // NULL cls_batch are also left out, because NOT NULL = 'DRAFT' evaluates to NULL.
        Cursor cursor_closing = tranDB.rawQuery("select * " +
                "     from t_closing " +
                " where not cls_batch = 'DRAFT' " +
                " order by cls_id desc limit 0, 1 ", null);
        if (cursor_closing != null && cursor_closing.getCount() > 0 )
        {
            cursor_closing.moveToFirst();
            if (cursor_item != null )
            {
                // Builds the sentence "Last shift closing was performed on <modified_date> with
                // batch# <cls_batch>", with " by <user>" added below.
                closing_text = "Last shift closing was performed on " + cursor_closing.getString(cursor_closing.getColumnIndex("modified_date")) ;

                closing_text +=  " with batch# " + cursor_closing.getString(cursor_closing.getColumnIndex("cls_batch")) ;

                // The " by" clause is added only when cls_user_name is not an empty string.
                if ( cursor_closing.getString(cursor_closing.getColumnIndex("cls_user_name")).equals("") == false )
                {
                    closing_text +=  " by " + cursor_closing.getString(cursor_closing.getColumnIndex("cls_user_name")) ;
                }

            }
        }
        cursor_closing.close();


        info_1_text.setText(closing_text);

        String user_text = "No user activity found today";
        // DISTINCT lists each user once; each name goes on its own line with a leading space under
        // the header line.
        Cursor cursor_user = tranDB.rawQuery("select distinct orh_user_name " +
                "    from t_order_header  where  orh_date = '"+ today_date + "'  "

                , null);
        if (cursor_user != null && cursor_user.getCount() > 0 )
        {
            user_text = "User(s) sending order today: \n";

            cursor_user.moveToFirst();
            if (cursor_user != null ) {
                do {
                    user_text += " " + cursor_user.getString(cursor_user.getColumnIndex("orh_user_name")) + "\n";
                } while (cursor_user.moveToNext());
            }

        }
        cursor_user.close();

        info_2_text.setText(user_text);



        String total_doc = "";
        String total_size = "";

        // Has no date filter, so this is the total number of invoice headers ever stored, appended
        // after the size text.
        Cursor cursor_total_doc = tranDB.rawQuery("select count(ivh_id) as total " +
                "    from t_invoice_header   "

                , null);
        if (cursor_total_doc != null && cursor_total_doc.getCount() > 0)
        {
            cursor_total_doc.moveToFirst();
            if (cursor_sales != null )
            {
                total_doc = " with total of " + cursor_total_doc.getString(cursor_total_doc.getColumnIndex("total")) + " document(s)";
            }
        }
        cursor_total_doc.close();



        try {


            // Opens the transaction database file directly. FileChannel.size gives its length in
            // bytes, and the finally block closes the stream even if size throws.
            FileInputStream inputStream = new FileInputStream(getActivity().getDatabasePath("pkopitiam_transaction_db"));
            FileChannel source = inputStream.getChannel();

            double file_size;
            try {
                file_size = source.size();
            } finally {
                inputStream.close();
            }
            // Divides by 1,000,000, giving decimal megabytes: 2,500,000 bytes shows as 2.5.
            // String.valueOf prints the full double, not a rounded figure.
            double file_size_mb = file_size/1000000;

            total_size = "Transaction Database file size is now " + String.valueOf( file_size_mb ) + "mb ";
            } catch (FileNotFoundException e) {


            // If the size cannot be read, total_size stays empty, so info_3_text shows only the
            // document-count text.
            e.printStackTrace();
        } catch (IOException e) {


            e.printStackTrace();
        }

        info_3_text.setText(total_size + total_doc);




        // The cast means a click only works while the host activity is a MainActivity; any other
        // host throws ClassCastException.
        MenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openNaviDrawer();
            }
        });

        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);


        return view;



    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The null checks cover the case where onCreateView never assigned the handles.
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }

}
