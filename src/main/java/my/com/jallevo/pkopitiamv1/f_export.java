/*
 * Lets the user pick a start and end date, shows the CSV path the export will be named after, and
 * starts an async_export_csv task for that date range. onCreateView opens two SQLite databases and
 * defaults the range to the first of the current month through today. It also reads the export
 * folder from t_setting and wires the date pickers and buttons. The two OnDateSetListener fields
 * update the shared date fields and rebuild the displayed path. The dialog shown in onPreExecute
 * is the one onPostExecute and onDestroy dismiss.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 */
public class f_export extends Fragment implements async_export_csv.async_export_csv_Callback {

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    /**
     * Created anew in each onPreExecute; null until the first export starts, which is why
     * onDestroy checks it.
     */
    ProgressDialog pDialog;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Rebuilt from set_folder_path and both report dates whenever either date changes; it is only
     * shown in textview_export_path, not passed to the task.
     */
    String csv_file_path = "";
    /**
     * Folder read once from t_setting in onCreateView; empty when that table has no row.
     */
    String set_folder_path="";
    TextView textview_export_path;

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    /**
     * Both report dates are kept as zero-padded yyyy-MM-dd strings; these exact strings go to the
     * task and, with hyphens removed, into the file name.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    /**
     * Last chosen start date, so reopening the start picker opens on it; mon is zero-based as
     * Calendar and DatePicker give it.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Same role as yr/mon/dy, for the end date and its picker.
     */
    private int yr2;
    private int mon2;
    private int dy2;


    public static Fragment newInstance(Context context) {
        return new f_export();
    }
    /**
     * Implements the export callback: builds a spinner dialog on this fragment's context and keeps
     * it in pDialog so onPostExecute and onDestroy can close it.
     */
    @Override
    public void onPreExecute() {
        pDialog = new ProgressDialog(getContext());
        pDialog.setTitle("Export Data");
        pDialog.setMessage("Writing to csv file...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();
    }

    @Override
    public void onPostExecute(String result) {
        pDialog.dismiss();
    }

    /**
     * Hands the task the current date strings at click time, so each press exports the range then
     * on screen; a new task object is made per call.
     */
    public void call_async_task()
    {

        async_export_csv backoffice_process = new async_export_csv(getContext(),this, report_selected_date_start,report_selected_date_end);
        backoffice_process.execute();

    }

    public View onCreateView(LayoutInflater Inflater,
                             ViewGroup container, Bundle savedInstanceState) {



        // Both databases stay open for the fragment's life and are closed in onDestroy.
        this.posDB  = getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE,null);
        this.tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", android.content.Context.MODE_PRIVATE,null);

        View view =Inflater.inflate(R.layout.f_export,null);


        textview_selected_date_start  = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);
        textview_export_path = (TextView) view.findViewById(R.id.textview_export_path);

        // start date defaults to the first day of the current month
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy=1;

        // End date defaults to today; only the start date's day is forced to 1.
        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min =c.get(Calendar.MINUTE);
        sec =c.get(Calendar.SECOND);


        // Calendar months run 0 to 11, hence mon+1; January (0) is written as "01" and the day is
        // padded the same way.
        report_selected_date_start = String.valueOf(yr)+"-"+String.format("%02d", (mon+1))+"-"+String.format("%02d", (dy));
        report_selected_date_end = String.valueOf(yr2)+"-"+String.format("%02d", (mon2+1))+"-"+String.format("%02d", (dy2));
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);

        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(getActivity(),R.style.datepicker,dateListener,yr,mon,dy);
                dp.show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(getActivity(),R.style.datepicker,dateListener2,yr2,mon2,dy2);
                dp.show();
            }
        });



        Button button_export_csv = (Button) view.findViewById(R.id.btn_export_transaction_csv);
        button_export_csv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                call_async_task();

            }
        });


        Button button_edit_format = (Button) view.findViewById(R.id.btn_export_edit);
        button_edit_format.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                Intent act_edit_layout = new Intent(view.getContext(), export_layout_edit.class);
                startActivity(act_edit_layout);

            }
        });

        // This default is always replaced: by the stored folder when t_setting has a row,
        // otherwise by an empty string, giving a path that starts with "/".
        set_folder_path ="/storage";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting != null  && cursor_setting.moveToFirst()) {
            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
        }else {
            set_folder_path = "";
        }
        cursor_setting.close();

        // Hyphens are stripped so the name reads pkopitiam_ followed by the start digits, "to",
        // the end digits and .csv.
        csv_file_path = set_folder_path+"/pkopitiam_"+report_selected_date_start.replaceAll("-","")+"to"+report_selected_date_end.replaceAll("-","")+".csv";
        textview_export_path.setText(csv_file_path);


        return view;
    }


    /**
     * Start-date picker result: stores the chosen date so the next picker opens on it, then
     * reformats the start string and rebuilds the path with the current end date.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datepicker, int year, int monthOfYear, int dayOfMonth) {

            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;


            report_selected_date_start = String.valueOf(yr)+"-"+String.format("%02d", (mon+1))+"-"+String.format("%02d", (dy));
            textview_selected_date_start.setText(report_selected_date_start);
            csv_file_path = set_folder_path+"/pkopitiam_"+report_selected_date_start.replaceAll("-","")+"to"+report_selected_date_end.replaceAll("-","")+".csv";
            textview_export_path.setText(csv_file_path);

        }
    };

    /**
     * End-date counterpart of dateListener, leaving the start date as it is.
     */
    private  DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datepicker, int year, int monthOfYear, int dayOfMonth) {

            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = String.valueOf(yr2)+"-"+String.format("%02d", (mon2+1))+"-"+String.format("%02d", (dy2));
            textview_selected_date_end.setText(report_selected_date_end);

            csv_file_path = set_folder_path+"/pkopitiam_"+report_selected_date_start.replaceAll("-","")+"to"+report_selected_date_end.replaceAll("-","")+".csv";
            textview_export_path.setText(csv_file_path);

        }
    };

    /**
     * Formats to at most two decimals with half-up rounding and parses the text back, so 3.14159
     * becomes 3.14 and 2.5 stays 2.5 because "#" drops trailing zeros.
     */
    double roundTwoDecimals(double d) {

        DecimalFormat twoDForm = new DecimalFormat("#.##");


        twoDForm.setRoundingMode(RoundingMode.HALF_UP);


        return Double.valueOf(twoDForm.format(d));

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // A dialog still up when the screen goes is closed here, while its window exists, so the
        // task's later dismiss has nothing left to close.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        // isOpen guards keep close from running on a database that is already closed.
        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }

    }



}
