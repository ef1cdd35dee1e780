/*
 * Backs up the app's two SQLite databases and any archive databases, and lets a user who enters
 * the client key wipe transaction data. onCreateView opens both databases and reads the client key
 * and folder root from the first t_setting row. It then wires the four buttons, labels them with
 * file sizes, builds the hourly export path and lists the archive files found beside pkopitiam_db.
 * display_archive_database and backup_all_archive_db walk that folder with the same name filter,
 * so database_folder must be set before either runs. prompt_license_key_reset_data gates
 * reset_data, and onDestroy closes the handles opened in onCreateView.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Calendar;
import java.util.HashMap;

public class f_backup extends Fragment {
    Button button_backup_system,button_backup_transaction ,button_reset_data , button_backup_archive ;
    ListView archive_db_list;
    SQLiteDatabase posDB,tranDB;
    /**
     * Compared with the typed key in the reset prompt; it stays empty when t_setting has no row,
     * and since the prompt acts only on non-empty input, an empty key can never match.
     */
    String set_client_key="";
    /**
     * Directory that holds pkopitiam_db, derived in onCreateView by stripping the file name from
     * its path; both archive methods scan it.
     */
    String database_folder="";
    TextView textview_export_path1,textview_export_path2;
    /**
     * Captured once in onCreateView; hr picks the hourly folder, so the shown path reflects when
     * the screen was opened, not when a button is pressed.
     */
    private int yr, mon, dy,hr,min,sec;
    /**
     * Folder names relative to set_folder_path, and the full paths built from them in
     * onCreateView.
     */
    String BackupFolder="",BackupFolder_Archived="",backupDBPath="",backupDBPath_Archive="";
    /**
     * Root for the backup paths; it defaults to "/storage" and is replaced by the settings row's
     * set_folder_path when one exists.
     */
    String set_folder_path;
    /**
     * Returns a new fragment with no arguments; the context parameter is not read.
     */
    public static Fragment newInstance(Context context) {
        return new f_backup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both handles are held for the fragment's life; reset_data writes through them and
        // onDestroy closes them.
        posDB = this.getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE,null);
        tranDB = this.getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE,null);

        set_folder_path = "/storage";
        // Only the first row of t_setting is read; with no rows the defaults above stay in place.
        Cursor cursor = posDB.rawQuery("select * from t_setting " , null);
        if (cursor != null  ) {
            if  (cursor.moveToFirst()) {
                set_client_key = cursor.getString(cursor.getColumnIndex("set_client_key"));
                set_folder_path = cursor.getString(cursor.getColumnIndex("set_folder_path"));
            }
        }
        cursor.close();

        View rootView = inflater.inflate(R.layout.f_backup, null);
        button_backup_system=(Button) rootView.findViewById(R.id.btn_backup_system);
        button_backup_transaction=(Button) rootView.findViewById(R.id.btn_backup_transaction);
        button_backup_archive=(Button) rootView.findViewById(R.id.btn_backup_archive);
        button_reset_data=(Button) rootView.findViewById(R.id.btn_reset_data);

        archive_db_list = (ListView) rootView.findViewById(R.id.list_archive);


        // The system backup is delegated entirely to export_db, built with the fragment's context.
        button_backup_system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export_db MyExportDB = new export_db(f_backup.this.getContext());
                MyExportDB.exportDB() ;
            }
        });

        button_backup_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export_tran_db MyExportTranDB = new export_tran_db(f_backup.this.getContext());
                MyExportTranDB.exportDB() ;
            }
        });

        button_backup_archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup_all_archive_db();
            }
        });

        // A reset always goes through the license key prompt first and never calls reset_data
        // directly.
        button_reset_data.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prompt_license_key_reset_data(v) ;
            }
        });

        // Labels the button with the database size in decimal megabytes, for example 2,500,000
        // bytes gives "(2.5mb)"; if the file cannot be opened, the layout's own label is kept.
        try{
            FileChannel file = new FileInputStream(getActivity().getDatabasePath("pkopitiam_db")).getChannel();
            double file_size = file.size();
            file.close();
            this.button_backup_system.setText("Backup System Data ("+String.valueOf((file_size/1000000))+"mb)");
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        // Same size label for the transaction database.
        try{
            FileChannel file = new FileInputStream(getActivity().getDatabasePath("pkopitiam_transaction_db")).getChannel();
            double file_size = file.size();
            file.close();
            this.button_backup_transaction.setText("Backup Transaction Data ("+String.valueOf((file_size/1000000))+"mb)");
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        this.textview_export_path1 = (TextView) rootView.findViewById(R.id.textview_export_path1);
        this.textview_export_path2 = (TextView) rootView.findViewById(R.id.textview_export_path2);
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Zero-pads the hour, so hr 9 gives "/PKopitiamBackUp/Hour09" and, with the default root,
        // "/storage/PKopitiamBackUp/Hour09"; the path names one of 24 hourly folders.
        BackupFolder = "/PKopitiamBackUp/Hour"+ String.format("%02d",(hr+ 0))  ;
        backupDBPath = set_folder_path + BackupFolder;

        // This archive path is only shown, in the toast after an archive backup.
        BackupFolder_Archived = "/PKopitiamBackUp/Archived_DBs";
        backupDBPath_Archive = set_folder_path  + BackupFolder_Archived;

        this.textview_export_path1.setText(backupDBPath);

        // getExternalFilesDirs lists primary storage first and any removable volume at index 1,
        // which may be null when unmounted; the second label shows that volume's app folder plus
        // the hourly folder, or stays blank.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] extMounts = getActivity().getExternalFilesDirs(null);
            if(extMounts.length >= 2 && extMounts[1] != null) {
                File sdRoot = extMounts[1];
                this.textview_export_path2.setText(sdRoot.getAbsolutePath() +BackupFolder) ;
            }
            else{
                this.textview_export_path2.setText("")  ;
            }
        }
        else{
            this.textview_export_path2.setText("")  ;
        }

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                TextView tv_file_name = (TextView) view.findViewById(R.id.list_name);
                String file_name =  tv_file_name.getText().toString();
            }
        };
        archive_db_list.setOnItemClickListener(itemClickListener);

        Log.d("PKopitiamArchive",String.valueOf(getActivity().getDatabasePath("pkopitiam_db")));
        // For example ".../databases/pkopitiam_db" becomes ".../databases", the folder where
        // archive databases sit beside the main ones.
        database_folder=String.valueOf(getActivity().getDatabasePath("pkopitiam_db"));
        database_folder=database_folder.replace("/pkopitiam_db","");
        // Must follow the assignment above, because the listing scans database_folder.
        display_archive_database();
        return rootView;
    }


    /**
     * Lists files whose names are longer than 17 characters, start with "pkopitiam_archive" and do
     * not end in "-journal". For example "pkopitiam_archive_a" is listed,
     * "pkopitiam_archive_a-journal" is skipped, and a file named exactly "pkopitiam_archive" fails
     * the length check. Each match becomes a row of name, size and blank count; the archive button
     * is then relabelled with the row total.
     */
    public void display_archive_database(){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        String path =database_folder;
        Log.d("PKopitiamArchive", "Path: " + path);
        File f = new File(path);
        File   file[] = f.listFiles();
        Log.d("PKopitiamArchive", "Folder Size: "+file.length);
        for (int i=0; i < file.length; i++)
        {
            Log.d("PKopitiamArchive", "FileName:" + file[i].getName());

            try{
                // The length check keeps both substring calls in range; SQLite rollback journals
                // sit beside each database with a "-journal" suffix and are excluded.
                if ( file[i].getName().length() > 17){
                    Log.d("PKopitiamArchive", "1: " +file[i].getName());

                    if(file[i].getName().substring(0,17).equals("pkopitiam_archive")){
                        Log.d("PKopitiamArchive", "2: " +file[i].getName());
                        Log.d("PKopitiamArchive", "substr: " +file[i].getName().substring(file[i].getName().length() - 8));

                        if(file[i].getName().substring(file[i].getName().length() - 8).equals("-journal")) {
                            Log.d("PKopitiamArchive", "3a: " +file[i].getName());
                        }
                        else{
                            Log.d("PKopitiamArchive", "3b: " +file[i].getName());
                            try{
                                Log.d("PKopitiamArchive", "4: " +file[i].getName());
                                FileChannel file1 = new FileInputStream(database_folder+"/"+file[i].getName()).getChannel();
                                double file_size = file1.size();
                                file1.close();
                                // A new map per row is needed because the list stores references;
                                // reusing one map would make every row show the last file.
                                map  = new HashMap<>();
                                map.put("name",  file[i].getName());
                                map.put("size", String.valueOf((file_size/1000000))+"mb"  );
                                // Left empty, so the row's doc-count view shows nothing.
                                map.put("count", ""  );
                                mylist.add(map);

                            }catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }}catch (Exception e){
            }

        }

        // Keys and view ids pair up by order: name to list_name, size to list_file_size, count to
        // list_doc_count.
        SimpleAdapter archiveListAdapter = new SimpleAdapter( this.getActivity(),
                mylist ,R.layout.row_archive_database,
                new String[] {"name", "size","count"},
                new int[] { R.id.list_name,R.id.list_file_size, R.id.list_doc_count } );
        archive_db_list.setAdapter(archiveListAdapter );
        // For example three listed files give "Backup Archive Data (3 file)".
        button_backup_archive.setText("Backup Archive Data ("+String.valueOf( mylist.size())+" file)")  ;

    }

    /**
     * Applies the same name filter as display_archive_database and hands each matching name to a
     * new export_archive_db_v2. The per-file try means a failure on one file skips only that file.
     * The toast is shown after the loop whether or not any file matched.
     */
    public void backup_all_archive_db(){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        String path =database_folder;
        Log.d("PKopitiamArchive", "Path: " + path);
        File f = new File(path);
        File   file[] = f.listFiles();
        Log.d("PKopitiamArchive", "Folder Size: "+file.length);
        for (int i=0; i < file.length; i++)
        {
            Log.d("PKopitiamArchive", "FileName:" + file[i].getName());

            try{

            if ( file[i].getName().length() > 17){
                Log.d("PKopitiamArchive", "1: " +file[i].getName());

                if(file[i].getName().substring(0,17).equals("pkopitiam_archive")){
                    Log.d("PKopitiamArchive", "2: " +file[i].getName());
                    Log.d("PKopitiamArchive", "substr: " +file[i].getName().substring(file[i].getName().length() - 8));

                    if(file[i].getName().substring(file[i].getName().length() - 8).equals("-journal")) {
                        Log.d("PKopitiamArchive", "3a: " +file[i].getName());
                    }
                    else{
                        Log.d("PKopitiamArchive", "3b: " +file[i].getName());

                        // export the files

                        export_archive_db_v2 MyExportArchiveDB_v2 = new export_archive_db_v2(getContext());
                        MyExportArchiveDB_v2.exportDB(file[i].getName()) ;

                    }

                }
            }}catch (Exception e){
            }

        }

        // A custom green layout replaces the toast's default view.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layouttoast = inflater.inflate(R.layout.toast_layout_green, null);
        TextView text = (TextView) layouttoast.findViewById(R.id.texttoast);
        text.setText("Backup(User Defined) saved to "+ backupDBPath_Archive);
        Toast toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
        toast.setView(layouttoast);
        toast.show();

    }

    /**
     * The positive button compares the typed text with set_client_key exactly, case included. A
     * match calls reset_data, a mismatch shows "Invalid License Key", and empty input does
     * nothing. The built-in button closes the dialog after the click either way, so a wrong key
     * means opening the prompt again.
     */
    public void prompt_license_key_reset_data( View v ) {
        View promptPassword = LayoutInflater.from(getContext()).inflate(R.layout.prompt_license_key, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Reset Data")
                .setMessage("Enter License Key for reset data")
                .setView(promptPassword)
                .setPositiveButton("Confirm Reset", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){

                        Dialog dlg = (Dialog) dialog;
                        EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);

                        if (etxtPassword.getText().toString().length() > 0   ){
                            String input_pwd =etxtPassword.getText().toString() ;
                            if ( input_pwd.equals(set_client_key)  ){
                                dlg.dismiss();
                                reset_data() ;
                            }
                            else{
                                Toast toast = Toast.makeText(f_backup.this.getActivity(), "Invalid License Key", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }

                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                })
                .create();
        // The dialog's buttons exist only once it is shown, so their colours are set after show().
        myAdminDialogBox.show();
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

    }

    /**
     * Empties ten transaction tables, compacts the file, sets every product balance to '0' and
     * restarts both number counters at 10001. The statements run one by one with no enclosing
     * transaction, so a failure partway leaves the earlier ones applied.
     */
    public void reset_data(){
        tranDB.execSQL("delete from  t_order_header ;")  ;
        tranDB.execSQL("delete from  t_invoice_header ;")  ;
        tranDB.execSQL("delete from  t_invoice_item ;")  ;
        tranDB.execSQL("delete from  t_invoice_item_addon ;")  ;
        tranDB.execSQL("delete from  t_invoice_item_flavor ;")  ;
        tranDB.execSQL("delete from  t_invoice_item_drink ;")  ;
        tranDB.execSQL("delete from  t_invoice_item_instruction ;")  ;
        tranDB.execSQL("delete from  t_invoice_payment ;")  ;
        tranDB.execSQL("delete from  t_closing ;")  ;
        tranDB.execSQL("delete from  t_stock_transaction ;")  ;
        // VACUUM rebuilds the database file so the space freed by the deletes is returned; SQLite
        // refuses it inside a transaction.
        tranDB.execSQL("VACUUM ;")  ;
        posDB.execSQL("update t_product set pdt_balance = '0' ;")  ;
        posDB.execSQL("update  t_setting set  set_next_no = '10001' " +
                ",  set_next_order_no  = '10001'  " +
                " ;")  ;

        Toast toast = Toast.makeText(getActivity(), "Data has been reset", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 10);
        toast.show();


    }

    /**
     * Formats with "#.##" using half-up rounding and parses the text back, so 3.14159 becomes 3.14
     * and 1.999 becomes 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Closes only the handles that are still open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    private static String FILE = Environment.getExternalStorageDirectory()
            + "/HelloWorld.pdf";

}
