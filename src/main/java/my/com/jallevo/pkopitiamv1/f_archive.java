/*
 * Manages archiving and restoring of the transaction database from one screen. On creation it
 * opens both app databases, shows the size, document count and date range of
 * pkopitiam_transaction_db, lists every day that has transaction data, and lists the archive files
 * found beside it in the database folder. Tapping days toggles them in selected_date_list. The
 * archive button then hands those days to archive_data_v2 one at a time, and refresh_screen
 * restarts the loop after each finished pass. Tapping an archive file stores its name in
 * restore_database_file_name and opens a confirmation dialog, whose confirm button passes that
 * name to restore_data_v2.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f_archive extends Fragment {

    /**
     * Both handles are opened in onCreateView and closed in onDestroyView, so they are only usable
     * while the view exists.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    TextView textView_current_database_size;
    TextView textView_current_database_document_count;
    TextView textView_current_database_first_date;
    TextView textView_current_database_last_date;

    ListView transaction_db_list;
    ListView archive_db_list;

    /**
     * The day currently being handed to archive_data_v2, taken from the head of
     * selected_date_list.
     */
    String selected_year_month = "";
    String selected_year_month2 = "";

    /**
     * Set by the archive-list click just before the restore dialog opens; CustomListener reads it
     * when confirm is pressed.
     */
    String restore_database_file_name = "";

    private int yr, mon, dy, hr, min, sec;
    private int yr2, mon2, dy2;

    /**
     * Directory that holds the app databases, derived in onCreateView and scanned by
     * display_archive_database for archive files.
     */
    String database_folder = "";

    /**
     * Days ticked in the transaction list, in tap order; start_perform_archive consumes them from
     * the front.
     */
    ArrayList<String> selected_date_list = new ArrayList<>();

    /**
     * The context argument is not used; each call returns a fresh fragment.
     */
    public static Fragment newInstance(Context context) {
        return new f_archive();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_archive, null);
        textView_current_database_size = view.findViewById(R.id.textView_current_database_size);
        textView_current_database_document_count = view.findViewById(R.id.textView_current_database_document_count);
        textView_current_database_first_date = view.findViewById(R.id.textView_current_database_first_date);
        textView_current_database_last_date = view.findViewById(R.id.textView_current_database_last_date);

        transaction_db_list = view.findViewById(R.id.list_transaction);
        archive_db_list = view.findViewById((R.id.list_archive));

        Button button_archive = view.findViewById(R.id.btn_archive);
        button_archive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start_perform_archive();
            }
        });

        AdapterView.OnItemClickListener itemClickListener_selection = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Toggles the tapped day: a second tap removes it from the selection and clears
                // the label, a first tap adds it and marks the row.
                TextView tv_date_name = (TextView) view.findViewById(R.id.list_name);
                TextView tv_date_selected = (TextView) view.findViewById(R.id.list_selected);

                String date_selected = tv_date_name.getText().toString();

                if(selected_date_list.contains(date_selected)){
                    selected_date_list = remove_array_item(selected_date_list, date_selected);
                    tv_date_selected.setText("");
                }else{
                    tv_date_selected.setText("Selected");
                    selected_date_list.add(date_selected);
                }

            }
        };
        transaction_db_list.setOnItemClickListener(itemClickListener_selection);


        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView tv_file_name = (TextView) view.findViewById(R.id.list_name);

                String file_selected = tv_file_name.getText().toString();

                restore_database_file_name = file_selected;

                pop_restore_transaction(file_selected);

            }
        };
        archive_db_list.setOnItemClickListener(itemClickListener);


        Log.d("PKopitiamArchive", String.valueOf(getActivity().getDatabasePath("pkopitiam_db")));
        // Strips the "/pkopitiam_db" file name from the database path, leaving its parent folder,
        // e.g. ".../databases/pkopitiam_db" becomes ".../databases".
        database_folder = String.valueOf(getActivity().getDatabasePath("pkopitiam_db")).replace("/pkopitiam_db", "");

        // These depend on database_folder being set above, so the order matters.
        get_current_db_info();
        display_transaction_database();
        display_archive_database();

        return view;
    }


    /**
     * Takes the first selected day, removes every copy of it from the list, and starts archiving
     * it. A blank entry is skipped by recursing to the next one. With an empty list nothing
     * happens, which ends the chain that refresh_screen restarts after each "DONE_ARCHIVE".
     */
    public void start_perform_archive(){

        if(selected_date_list.size() > 0){
            selected_year_month = selected_date_list.get(0);
            selected_date_list = remove_array_item(selected_date_list, selected_year_month);

            if(!selected_year_month.equals("")) {
                archive_data_v2 MyArchiveData = new archive_data_v2(getContext(), getActivity());
                MyArchiveData.archive_now(selected_year_month);
            } else {
                start_perform_archive();
            }
        }


    }

    /**
     * Always reloads the header figures. On "DONE_ARCHIVE" it also reloads both lists and
     * continues with the next selected day. On "DONE_RESTORE" it only reloads. Any other value
     * just updates the header.
     */
    public void refresh_screen(String result){
        get_current_db_info();

        if(result.equals("DONE_ARCHIVE")) {
            Toast.makeText(getContext(), "Archive Done", Toast.LENGTH_LONG).show();
            display_transaction_database();
            display_archive_database();

            start_perform_archive();

        }
        if(result.equals("DONE_RESTORE")) {
            Toast.makeText(getContext(), "Restore Done", Toast.LENGTH_LONG).show();
            display_transaction_database();
            display_archive_database();
        }

    }

    public void get_current_db_info(){
        try {
            FileChannel source1 = new FileInputStream(getActivity().getDatabasePath("pkopitiam_transaction_db")).getChannel();

            double file_size1 = source1.size();
            source1.close();
            // Bytes are divided by 1,000,000, not 1,048,576, so a 2,500,000-byte file shows as
            // "2.5mb".
            textView_current_database_size.setText(""+String.valueOf(file_size1/(1000*1000))+"mb");

        }

        catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch  (IOException ex){
            ex.printStackTrace();
        }

        // Get document count and first and latest document date
        Cursor c1 = tranDB.rawQuery("SELECT min(created_date) as min_date, max(created_date) as max_date , count(ivh_id) as total_doc FROM t_invoice_header   ", null);
        if(c1!=null && c1.getCount() > 0) {
            c1.moveToFirst();
            if (c1 != null) {
                do {
                    String total_doc = c1.getString(c1.getColumnIndex("total_doc"));
                    String min_date = c1.getString(c1.getColumnIndex("min_date"));
                    String max_date = c1.getString(c1.getColumnIndex("max_date"));

                    textView_current_database_document_count.setText(total_doc+" documents");
                    textView_current_database_first_date.setText("First Document Date: "+min_date);
                    textView_current_database_last_date.setText("Last Document Date: "+ max_date);


                } while (c1.moveToNext());
            }
        }
        c1.close();
    }


    /**
     * Rows are recycled as the list scrolls, so the "Selected" label is recomputed from
     * selected_date_list on every bind instead of trusting text set by the click listener.
     */
    public class SelectiveSimpleAdapter extends SimpleAdapter {

        public SelectiveSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView tv_date_name = (TextView) view.findViewById(R.id.list_name);
            TextView tv_date_selected = (TextView) view.findViewById(R.id.list_selected);

            String date_selected = tv_date_name.getText().toString();

            if(selected_date_list.contains(date_selected)){

                tv_date_selected.setText("Selected");
            }else{
                tv_date_selected.setText("");
            }

            return view;
        }
    }
    /**
     * Builds the list of days that hold any transaction data. Invoice days come first, sorted and
     * paired with their invoice count. Days that appear only in posted or rejected orders,
     * non-draft closings or stock transactions follow in query order with an empty count.
     * year_month_list and year_month_list_info are parallel lists and must stay the same length.
     */
    public void display_transaction_database(){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        ArrayList<String> year_month_list = new ArrayList<String>();  // List of dates found in the transaction data
        ArrayList<String> year_month_list_info = new ArrayList<String>();  // Sales document count per date

        // Although the column is named year_month, '%Y-%m-%d' yields a full day such as
        // "2021-03-05", so each row is one day.
        Cursor c2 =  tranDB.rawQuery("SELECT count(ivh_id) as total , " +
                " strftime('%Y-%m-%d', ivh_date)  as year_month    " +
                " FROM t_invoice_header " +
                "group by year_month " +
                "order by year_month " +
                "  ", null);

        if(c2!=null && c2.getCount() > 0) {
            c2.moveToFirst();
            if (c2 != null) {
                do {
                    String year_month = c2.getString(c2.getColumnIndex("year_month"));
                    String total = c2.getString(c2.getColumnIndex("total"));

                    year_month_list.add(year_month);
                    year_month_list_info.add(total);


                    Log.d("CheckArchiveList","Year_Month: "+year_month);

                } while (c2.moveToNext());
            }
        }
        c2.close();


        Cursor c3 =  tranDB.rawQuery("SELECT distinct strftime('%Y-%m-%d', orh_date) as year_month " +
                "FROM t_order_header where ( orh_status = 'POSTED'  or orh_status = 'REJECTED'     )  ", null);

        if(c3!=null && c3.getCount() > 0) {
            c3.moveToFirst();
            if (c3 != null) {
                do {
                    String year_month = c3.getString(c3.getColumnIndex("year_month"));


                    // check if already in the list
                    if (!year_month_list.contains(year_month)) {

                        // An empty info string marks a day with no invoices; the drawing loop
                        // below relies on that to pick its label.
                        year_month_list.add(year_month);
                        year_month_list_info.add("");
                    }


                } while (c3.moveToNext());
            }
        }
        c3.close();


        Cursor c4 =  tranDB.rawQuery("SELECT distinct strftime('%Y-%m-%d', created_date) as year_month " +
                "FROM t_closing where  ( NOT cls_batch = 'DRAFT'  )   ", null);

        if(c4!=null && c4.getCount() > 0) {
            c4.moveToFirst();
            if (c4 != null) {
                do {
                    String year_month = c4.getString(c4.getColumnIndex("year_month"));


                    // check if already in the list
                    if (!year_month_list.contains(year_month)) {

                        year_month_list.add(year_month);
                        year_month_list_info.add("");
                    }


                } while (c4.moveToNext());
            }
        }
        c4.close();


        Cursor c5 =  tranDB.rawQuery("SELECT distinct strftime('%Y-%m-%d', tra_date) as year_month " +
                "FROM t_stock_transaction   ", null);

        if(c5!=null && c5.getCount() > 0) {
            c5.moveToFirst();
            if (c5 != null) {
                do {
                    String year_month = c5.getString(c5.getColumnIndex("year_month"));


                    // check if already in the list
                    if (!year_month_list.contains(year_month)) {

                        year_month_list.add(year_month);
                        year_month_list_info.add("");
                    }


                } while (c5.moveToNext());
            }
        }
        c5.close();


        // draw the dates and other info
        if(year_month_list.size() > 0){
            for(int i=0;i<year_month_list.size();i++){

                // For example, a day with 4 invoices shows "4 Sales Document(s)", while a day with
                // only closing data shows the "No Sales Document(s)" text.
                if(year_month_list_info.get(i).isEmpty()){
                    map = new HashMap<String, String>();
                    map.put("name", year_month_list.get(i));
                    map.put("size","No Sales Document(s) but with other data");
                    map.put("count", "");
                    mylist.add(map);
                }else{
                    map = new HashMap<String, String>();
                    map.put("name", year_month_list.get(i));
                    map.put("size", year_month_list_info.get(i)+" Sales Document(s)");
                    map.put("count", "");
                    mylist.add(map);
                }



            }



        }



        // Binds name, size and count to the row. The "selected" key has no map entry, and the
        // label is set by SelectiveSimpleAdapter.getView instead.
        SelectiveSimpleAdapter dbListAdapter = new SelectiveSimpleAdapter(getActivity(),mylist,R.layout.row_transaction_database,new String[]{"name","size","count","selected"},new int[]{R.id.list_name,R.id.list_file_size, R.id.list_doc_count, R.id.list_selected});
        transaction_db_list.setAdapter(dbListAdapter);



    }

    /**
     * Lists the archive database files in database_folder with their size in mb. Files of any
     * other kind are left out of the list.
     */
    public void display_archive_database(){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        String path=database_folder;
        Log.d("PKopitiamArchive", "Path: " + path);
        File directory = new File(path);
        File[] files = directory.listFiles();
        Log.d("PKopitiamArchive", "Folder Size: "+ files.length);


        for( int i=0; i<files.length; i++){

            Log.d("PKopitiamArchive", "FileName:" + files[i].getName());

            try {



                // "pkopitiam_archive" is exactly 17 characters, so the length test drops a file
                // with that bare name and guarantees both substrings below are in range.
                if(files[i].getName().length() > 17){

                    Log.d("PKopitiamArchive", "1: "+files[i].getName());

                    if(files[i].getName().substring(0,17).equals("pkopitiam_archive")) {  // check only archive files

                        Log.d("PKopitiamArchive", "2: "+files[i].getName());
                        Log.d("PKopitiamArchive", "substr: "+files[i].getName().substring(files[i].getName().length() - 8));

                        // SQLite rollback journals sit beside each database with a "-journal"
                        // suffix; they are skipped so only the database files themselves are
                        // offered for restore.
                        if (files[i].getName().substring(files[i].getName().length() - 8).equals("-journal")) {


                            Log.d("PKopitiamArchive", "3a: "+files[i].getName());

                        } else { // only allow archived sqlite db file

                            Log.d("PKopitiamArchive", "3b: "+files[i].getName());

                            try {

                                Log.d("PKopitiamArchive", "4: "+files[i].getName());

                                // A file whose size cannot be read is logged and left out, while
                                // the remaining files are still listed.
                                FileChannel this_file = new FileInputStream(database_folder + "/" + files[i].getName()).getChannel();

                                double this_file_size = this_file.size();
                                this_file.close();
                                map = new HashMap<String, String>();
                                map.put("name", files[i].getName());
                                map.put("size", String.valueOf(this_file_size / (1000 * 1000)) + "mb");
                                map.put("count", "");
                                mylist.add(map);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                        }

                    }
                }


            }catch (Exception e){

            }
        }

        SimpleAdapter dbListAdapter = new SimpleAdapter(getActivity(),mylist,R.layout.row_archive_database,new String[]{"name","size","count"},new int[]{R.id.list_name,R.id.list_file_size, R.id.list_doc_count});
        archive_db_list.setAdapter(dbListAdapter);

    }

    /**
     * Rounds half-up to at most two decimals by formatting and parsing back, e.g. 3.14159 gives
     * "3.14" and then 3.14. Because "#.##" drops trailing zeros, 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d){
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Shows a full-screen confirmation for restoring file_name. It cannot be dismissed by tapping
     * outside, so only the confirm or close button ends it.
     */
    public void pop_restore_transaction(String file_name){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptView = li.inflate(R.layout.prompt_restore_transaction, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set the prompt view to alertdialog builder
        alertDialogBuilder.setView(promptView);
        TextView promptview_description = promptView.findViewById(R.id.textView_description);
        promptview_description.setText("Restore data from "+ file_name +"?");

        alertDialogBuilder.setCancelable(false);


        final AlertDialog alertD = alertDialogBuilder.create();

        // allow keyboard to show for the dialog
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        // MATCH_PARENT on both axes stretches the dialog window over the whole screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);


        alertD.show();

        Button button_confirm = promptView.findViewById(R.id.button_confirm);
        // Both buttons share one listener that tells them apart by view id.
        button_confirm.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));

    }

    /**
     * Returns a new list without any entry equal to remove_item, so duplicates are all removed and
     * the passed list is left unchanged.
     */
    public ArrayList<String> remove_array_item(ArrayList<String> array_list, String remove_item){
        ArrayList<String> new_array_list = new ArrayList<>();

        for(String this_array_id : array_list){
            if(this_array_id.equals(remove_item)){

            }else{
                new_array_list.add(this_array_id);
            }
        }

        return new_array_list;
    }

    /**
     * The databases are closed with the view, matching onCreateView, which reopens them whenever
     * the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }

    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_confirm:
                    // Restore runs only when a file was picked from the archive list; the dialog
                    // is dismissed either way.
                    if(!restore_database_file_name.equals("")) {
                        restore_data_v2 MyRestoreData = new restore_data_v2(getContext(), getActivity());
                        MyRestoreData.restore_db_file(restore_database_file_name);

                    }
                    dialog.dismiss();
                    break;

                case R.id.button_close:
                    dialog.cancel();
                    break;

                default:
                    break;
            }
        }
    }
}
