/*
 * Provides a support screen with three jobs: it labels two send buttons with their database file
 * sizes, lists `t_log` entries newest first with pull-to-refresh, and offers confirm dialogs to
 * clear the log or send a database. `onCreateView` opens three databases, wires the buttons and
 * then calls `get_current_db_info` and `display_log`. Those two run only after the views they
 * write to are found. The send dialogs hand the work to `send_db_to_support` with "MAIN" or
 * "TRAN". The three databases are closed in `onDestroyView`.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class f_support extends Fragment {

    /**
     * A path under the external storage root, computed once when the class loads.
     */
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    SwipeRefreshLayout SwipeRefreshLayout;
    Button button_clear_log, button_send_main_db, button_send_tran_db;
    ListView  listview_log;

    /**
     * Opened in `onCreateView` and closed in `onDestroyView`, so they are only usable while the
     * view exists.
     */
    SQLiteDatabase posDB, tranDB,logDB;


    private int yr, mon, dy, hr, min, sec;
    private int yr2, mon2, dy2 ;


    public static Fragment newInstance(Context context) {
        return new f_support();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        logDB = getActivity().openOrCreateDatabase("pkopitiam_log", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_support, null);


        button_send_main_db = (Button) view.findViewById(R.id.btn_send_main_database);
        button_send_main_db.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                prompt_ask_to_send_main_db();

            }
        });

        button_send_tran_db = (Button) view.findViewById(R.id.btn_send_tran_database);
        button_send_tran_db.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                prompt_ask_to_send_tran_db();

            }
        });

        button_clear_log = (Button) view.findViewById(R.id.btn_clear_log);
        button_clear_log.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                prompt_ask_to_clear_log();

            }
        });

        // Runs after both send buttons are assigned because it rewrites their labels.
        get_current_db_info();


        SwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A pull-down gesture calls `refresh_log`, which reloads the list and then stops the
        // spinner.
        SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_log();
            }
        });



        listview_log = (ListView) view.findViewById(R.id.listview_log);
        // An empty search word matches every row, since the LIKE pattern becomes "%%".
        display_log("");

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        posDB.close();
        tranDB.close();
        logDB.close();
    }


    private void refresh_log() {
        // Acts only while the spinner is showing; turning it off after reloading stops it spinning
        // indefinitely.
        if(SwipeRefreshLayout.isRefreshing()) {

            display_log("");

            SwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Reloads the whole list from `t_log` ordered by `log_id` descending and builds one map per
     * row keyed "id", "datetime" and "remark". A non-null word filters `log_remark` by substring,
     * e.g. "sync" becomes "%sync%"; null loads every row. A new `SimpleAdapter` replaces the old
     * one on each call.
     */
    public void display_log(String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = null;
        if(search_word!=null) {
            // The word is passed as a bound argument rather than concatenated into the SQL, though
            // any % or _ inside it still act as LIKE wildcards.
            c = logDB.rawQuery("SELECT *   " +
                            "FROM t_log where " +
                            " ( " +
                            " log_remark like ? " +
                            " )  " +
                            " order by log_id desc   "
                    , new String[]{"%" + search_word + "%"});
        }else{
            c = logDB.rawQuery("SELECT *   " +
                            "FROM t_log order by log_id desc  "
                    , null);
        }


        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
                if (c != null) {
                    do {
                    map = new HashMap<String, String>();
                    map.put("datetime", c.getString(c.getColumnIndex("log_datetime")));
                    map.put("remark", c.getString(c.getColumnIndex("log_remark")));
                    map.put("id", c.getString(c.getColumnIndex("log_id")));
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }

        c.close();

        // The key array and view id array pair up by position: "id" goes to `list_id`, "datetime"
        // to `list_datetime` and "remark" to `list_remark`.
        SimpleAdapter logListAdapter = new SimpleAdapter(getActivity(),
                mylist, R.layout.row_log,
                new String[]{"id", "datetime","remark"},
                new int[]{R.id.list_id, R.id.list_datetime, R.id.list_remark});

        listview_log.setAdapter(logListAdapter);
    }


    public void prompt_ask_to_clear_log() {

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Clear all Log?")
                .setMessage("Are you sure ?")
                // Set text for the positive button and the corresponding
                //  OnClickListener when it is clicked
                .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // With no WHERE clause this removes every log row, and the reload that
                        // follows shows an empty list.
                        logDB.execSQL("delete from t_log ;  ");

                        display_log("");

                    }
                })

                // Set text for the negative button and the corresponding
                //  OnClickListener when it is clicked
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .create();

        // The buttons are fetched only after `show()`, because the dialog builds its views when it
        // is shown.
        myAdminDialogBox.show();

        Button PositiveButton = myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
        PositiveButton.setTextColor(ContextCompat.getColor(getContext() , R.color.colorPrimary));

        Button NegativeButton = myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
        NegativeButton.setTextColor(ContextCompat.getColor(getContext() , R.color.colorPrimary));

   }


    public void prompt_ask_to_send_main_db() {

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Send Setting Database")
                .setMessage("Are you sure ?")
                // Set text for the positive button and the corresponding
                //  OnClickListener when it is clicked
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();


                        send_db_to_support sendDB = new send_db_to_support(getContext());
                        // "MAIN" is the only difference from the transaction dialog, which passes
                        // "TRAN" to the same helper.
                        sendDB.sendNow("MAIN");



                    }
                })

                // Set text for the negative button and the corresponding
                //  OnClickListener when it is clicked
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .create();

        myAdminDialogBox.show();

        Button PositiveButton = myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
        PositiveButton.setTextColor(ContextCompat.getColor(getContext() , R.color.colorPrimary));

        Button NegativeButton = myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
        NegativeButton.setTextColor(ContextCompat.getColor(getContext() , R.color.colorPrimary));

    }


    public void prompt_ask_to_send_tran_db() {

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Send Transaction Database")
                .setMessage("Are you sure ?")
                // Set text for the positive button and the corresponding
                //  OnClickListener when it is clicked
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();


                        send_db_to_support sendDB = new send_db_to_support(getContext());
                        // Created with the fragment's context at click time; "TRAN" selects the
                        // transaction database.
                        sendDB.sendNow("TRAN");



                    }
                })

                // Set text for the negative button and the corresponding
                //  OnClickListener when it is clicked
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .create();

        myAdminDialogBox.show();

        Button PositiveButton = myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
        PositiveButton.setTextColor(ContextCompat.getColor(getContext() , R.color.colorPrimary));

        Button NegativeButton = myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
        NegativeButton.setTextColor(ContextCompat.getColor(getContext() , R.color.colorPrimary));

    }

    // show the database file sizes (in mb) on the send buttons
    public void get_current_db_info(){
        // Each database is measured in its own try block, so a missing or unreadable file leaves
        // that button's layout text and only prints a stack trace, while the other label still
        // updates.
        try {

            FileChannel source;

            // `getDatabasePath` resolves the same name passed to `openOrCreateDatabase`, so this
            // measures the file this fragment has open.
            source = new FileInputStream(
                    getActivity().getDatabasePath("pkopitiam_db")
            ).getChannel();

            // Bytes are divided by 1E06 (decimal megabytes) and printed unrounded, e.g. 2,500,000
            // bytes shows "(2.5mb)" and 1,234,567 shows "(1.234567mb)".
            double size = source.size() / 1E06;
            // Closed as soon as the size is read, before the label is set.
            source.close();


            button_send_main_db.setText("Send Setting Database to Support " + "(" + String.valueOf(size) + "mb)");

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {

            FileChannel source;

            source = new FileInputStream(
                    getActivity().getDatabasePath("pkopitiam_transaction_db")
            ).getChannel();

            double size = source.size() / 1E06;
            source.close();


            button_send_tran_db.setText("Send Transaction Database to Support " + "(" + String.valueOf(size) + "mb)");

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }



}
